// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

import android.graphics.PointF;

/**
 * Outline of a code in frame pixels.
 */
public class Quadrilateral {
    public final PointF topLeft;
    public final PointF topRight;
    public final PointF bottomRight;
    public final PointF bottomLeft;

    public Quadrilateral(PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }
}
