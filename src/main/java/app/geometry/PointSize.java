/*
 * Mutable holder pairing a float x and y position with an integer width and height.
 */
package app.geometry;

public class PointSize {
    public float x, y;
    public int width, height;

    public PointSize(float x, float y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
