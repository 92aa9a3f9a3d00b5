/*
 * Viewfinder variant that draws a horizontal scan-line bitmap instead of a shape: the blue line
 * while animated, the white one otherwise, each tinted to the configured colors. Its viewfinder
 * rect is a thin band around the base rect's vertical centre, and the line is turned 270 degrees
 * in portrait.
 */
package com.belritra.barcodepicker.viewfinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import app.display.DensityResources;
import app.image.filter.BitmapDrawer;
import app.widget.CachedLogo;

public class ScanLineOverlay extends ViewfinderBase {
	private final CachedLogo blueLineBitmap;
	private final CachedLogo whiteLineBitmap;

	public ScanLineOverlay(Context context, boolean isDark, ViewfinderBase previous) {
		super(context, isDark, previous);

		this.blueLineBitmap = new CachedLogo(DensityResources.getResourceId(context, "scan_line_blue", "raw"));
		this.whiteLineBitmap = new CachedLogo(DensityResources.getResourceId(context, "scan_line_white", "raw"));
	}

	@Override
	void drawShape(Context context, Canvas canvas, Rect rect) {
		Bitmap bitmap;
		int overlayColor = 0;
		// The blue line is tinted with the stroke color and the white line with the base color;
		// passing 0 keeps the bitmap's own color when the color already matches it.
		if (this.isAnimated()) {
			bitmap = this.blueLineBitmap.getBitmap(context);
			if (this.getStrokeColor() != Color.rgb(57, 192, 204)) {
				overlayColor = this.getStrokeColor();
			}
		} else {
			bitmap = this.whiteLineBitmap.getBitmap(context);
			if (this.getColor() != Color.WHITE) {
				overlayColor = this.getColor();
			}
		}
		// The line spans the rect's full width with a height of toPixels(14), centred on the
		// rect's vertical middle.
		BitmapDrawer.drawFiltered(context, canvas, bitmap, rect.left, rect.centerY() - this.toPixels(7),
				rect.right - rect.left, this.toPixels(14), false, this.isPortrait() ? 270 : 0, overlayColor);
	}

	@Override
	protected Rect getViewfinderRect() {
		Rect rect = super.getViewfinderRect();
		// Keeps the base rect's width and centre but cuts it to 2 * toPixels(15) tall: if
		// toPixels(15) is 30 and the centre is at 500, the band runs from 470 to 530.
		int height = this.toPixels(15);
		return new Rect(rect.left, rect.centerY() - height, rect.right, rect.centerY() + height);
	}
}
