/*
 * Draws a bitmap scaled into a destination rectangle, optionally tinted toward a color and rotated
 * about the rectangle's top-left corner.
 */
package app.image.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

public class BitmapDrawer {
    public static void drawFiltered(Context context, Canvas canvas, Bitmap bitmap,
                                    int dstX, int dstY, int dstWidth, int dstHeight,
                                    boolean isAntiAlias, int rotation, int colorTag) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAntiAlias(isAntiAlias);
        // A zero colorTag skips tinting. Otherwise the gap in degrees between the tag's hue and
        // the reference hue becomes the hue shift, and saturation is raised by 20.
        if (colorTag != 0) {
            float[] hsv = new float[3];
            Color.RGBToHSV(57, 192, 204, hsv); // Reference color the hue shift is measured from
            float[] hsv2 = new float[3];
            Color.RGBToHSV(Color.red(colorTag), Color.green(colorTag), Color.blue(colorTag), hsv2);

            paint.setColorFilter(ColorFilters.createFilter(0, 0, 20, (int) (hsv2[0] - hsv[0])));
        }
        // save and restore bracket the rotation so that it does not affect later drawing on the
        // canvas.
        if (rotation != 0) {
            canvas.save();
            canvas.rotate(rotation, dstX, dstY);
        }

        canvas.drawBitmap(bitmap, null, new android.graphics.Rect(dstX, dstY, dstX + dstWidth, dstY + dstHeight), paint);

        if (rotation != 0) {
            canvas.restore();
        }
    }
}
