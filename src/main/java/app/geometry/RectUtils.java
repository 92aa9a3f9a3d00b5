/*
 * Returns a new RectF with the same width and height as the given one, moved so its midpoint sits
 * on the given point.
 */
package app.geometry;

import android.graphics.PointF;
import android.graphics.RectF;

public class RectUtils {
    public static RectF centerRectAt(RectF rect, PointF center) {
        float halfWidth = (rect.right - rect.left) / 2;
        float halfHeight = (rect.bottom - rect.top) / 2;
        return new RectF(center.x - halfWidth, center.y - halfHeight,
                center.x + halfWidth, center.y + halfHeight);
    }
}
