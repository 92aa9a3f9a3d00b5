/*
 * A plain mutable holder; the rectangles start empty and width and height start at 0 until a
 * caller sets them.
 */
package com.belritra.barcodepicker;

import android.graphics.RectF;

/**
 * Scan areas normalized to 0..1 of the frame: the whole area, its portrait and landscape forms,
 * and its width and height.
 */
public class ScanArea {
    public RectF full = new RectF();
    public RectF portrait = new RectF();
    public RectF landscape = new RectF();
    public float width;
    public float height;
}
