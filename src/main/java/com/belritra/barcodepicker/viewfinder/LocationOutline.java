/*
 * Draws a barcode's four-corner location as a closed stroked path in the canvas's current
 * coordinates, which BarcodePickerView sets to frame coordinates through its display matrix.
 * setLocation rebuilds the path, draw paints it only while visible, and stroke widths are
 * multiplied by a factor from ScreenUtils.dpToPx.
 */
package com.belritra.barcodepicker.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.belritra.recognition.Quadrilateral;

import app.display.ScreenUtils;

class LocationOutline {
	private float scale = 0;
	private boolean visible;

	private Paint paint;
	Quadrilateral location;
	private int strokeWidth;
	private Path path;

	public LocationOutline(Context context) {
		// scale is pixels per unit: if dpToPx(context, 100) returns 200, scale is 2 and the
		// default stroke width of 1 becomes 2 pixels.
		this.scale = ScreenUtils.dpToPx(context,100) * 0.01f;
		this.visible = true;

		this.paint = new Paint();
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setAntiAlias(true);
		this.paint.setFilterBitmap(true);
		this.paint.setAntiAlias(true);
		this.paint.setFilterBitmap(true);

		this.path = new Path();

		this.updatePath();
		this.applyDefaultStyle();
	}

	protected int scaleValue(int value) {
		return Math.round(this.scale * value);
	}

	public void setStrokeWidth(int i) {
		this.strokeWidth = this.scaleValue(i);
		this.paint.setStrokeWidth(this.strokeWidth);
	}

	public void setColor(int i) {
		this.paint.setColor(i);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	private void updatePath() {
		this.path.reset();

		// A null location leaves an empty path, so draw paints nothing.
		if (this.location == null) {
			return;
		}

		Path path = this.path;
		// Corners are joined clockwise from top left and the path closed back to it.
		path.moveTo(this.location.topLeft.x, this.location.topLeft.y);
		path.lineTo(this.location.topRight.x, this.location.topRight.y);
		path.lineTo(this.location.bottomRight.x, this.location.bottomRight.y);
		path.lineTo(this.location.bottomLeft.x, this.location.bottomLeft.y);
		path.close();
	}

	public void applyDefaultStyle() {
		this.setColor(Color.rgb(57, 192, 204));
		this.setStrokeWidth(1);
	}

	public void setLocation(Quadrilateral location) {
		this.location = location;
		this.updatePath();
	}

	public final void draw(Canvas canvas) {
		if (!this.visible) {
			return;
		}
		canvas.drawPath(this.path, this.paint);
	}
}
