package app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

import app.geometry.PointSize;

/**
 * A subclass of ImageButton that draws its content rotated around an off-image origin.
 */
@SuppressLint("ViewConstructor")
public class RotatedLogoButton extends LogoImageButton {
    /**
     * In degrees; 0 leaves drawing and measuring unchanged.
     */
    private int rotation = 0;

    /**
     * Configure this image button so that it draws its content rotated by the given angle.
     *
     * @param context the context to use.
     * @param source the source passed on to the base class.
     * @param rotation the rotation in degrees; 0 disables the rotation.
     */
    public RotatedLogoButton(Context context , PointSize source, int rotation) {
        super(context, source);
        // Save the specified rotation.
        this.rotation = rotation;
    }

    @Override
    public void draw(Canvas canvas) {
        // Do something different when the rotation is non-zero.
        if (this.rotation != 0) {
            canvas.save();
            // Shifts the origin down by the width so that content rotated about the top-left
            // corner lands inside the view.
            canvas.translate(0, this.getWidth());
            canvas.rotate(rotation, 0, 0);
        }

        // Draw the image after the preparation has finished.
        super.draw(canvas);

        // Restore the canvas after a rotation.
        if (this.rotation != 0) {
            // Matches the save above; both run under the same rotation test, so save and restore
            // stay paired.
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Swap the measured width and height when the content is rotated.
        if (this.rotation != 0) {
            // Swapping after the base measurement makes the layout space match the rotated
            // drawing.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
    }
}
