/*
 * Strokes a fixed, closed, curved black outline that is built once in pixel coordinates and does
 * not change with the view size. initPaint prepares the paint and the path together at
 * construction, and onDraw draws that same path every time.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class RemoteControlComplexShapeButton extends View
{
	private Paint	strokePaint	= null;
	private Path	path		= null;

	public RemoteControlComplexShapeButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initPaint();
	}

	private void initPaint()
	{
		this.strokePaint = new Paint();
		this.strokePaint.setColor(Color.RED);
		this.strokePaint.setStrokeWidth(3);
		this.strokePaint.setPathEffect(null);
		this.strokePaint.setColor(Color.BLACK);
		this.strokePaint.setStyle(Paint.Style.STROKE);

		this.path = new Path();

		// The coordinates are absolute and span roughly 0–50 px across and 0–70 px down, so a
		// smaller view clips the shape.
		this.path.moveTo(0, 0);
		this.path.quadTo(25, 5, 50, 70);
		this.path.quadTo(45, 65, 40, 60);
		this.path.quadTo(5, 25, 0, 0);
		this.path.close();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawPath(this.path, this.strokePaint);
	}
}
