/*
 * Draws a white outline around a group of remote control buttons, with the shape chosen by a
 * screen type read from the layout attributes. The constructor maps the first integer of
 * ResourceIds.chipAttrs to a ScreenType and prepares the stroke paint. onSizeChanged rebuilds the
 * shared path for the new size from dimension resources, and onDraw strokes that path. The path
 * exists only after a size change for a defined type, so an UNDEFINED container draws only its
 * normal content.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.ui.ResourceIds;
import dk.alvelor.mymoviesforandroidfree.R;

public class RemoteControlButtonsGroupContainer extends LinearLayout
{
	/**
	 * Created once in the constructor and shared by every draw: a white, 2 px, anti-aliased stroke
	 * with round caps.
	 */
	private Paint	strokePaint	= null;
	/**
	 * Stays null until onSizeChanged runs for a defined screen type; after that each builder
	 * reuses it and resets it in place.
	 */
	private Path	path		= null;

	/**
	 * The constructor values are the integers used in the layout attribute, not the enum ordinals,
	 * so UNDEFINED is -1 rather than 0.
	 */
	public enum ScreenType
	{
		UNDEFINED(-1), WMC_FIRST_SCREEN(0), WMC_SECOND_SCREEN(1), DUNE_SECOND_SCREEN(2), WMC_TABLET_NUM_PAD(3);

		private int value;

		private ScreenType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}

		/**
		 * Linear scan over all constants; an integer with no match, such as 7, falls back to
		 * UNDEFINED instead of throwing.
		 */
		public static ScreenType fromValue(int value)
		{
			for (ScreenType type : ScreenType.values())
			{
				if (type.getValue() == value)
					return type;
			}
			return UNDEFINED; // default
		}
	}

	private ScreenType screenType = ScreenType.UNDEFINED;

	public RemoteControlButtonsGroupContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// LinearLayout is a ViewGroup, which skips onDraw by default; without this call the
		// outline would never be painted.
		this.setWillNotDraw(false);

		final TypedArray array = this.getContext().obtainStyledAttributes(attrs, ResourceIds.chipAttrs);
		if (array != null)
		{
			try
			{
				// A missing attribute yields the default -1, which fromValue turns into UNDEFINED.
				final int ordinal = array.getInt(0, ScreenType.UNDEFINED.getValue());
				this.screenType = ScreenType.fromValue(ordinal);
			}
			finally
			{
				// Recycling in finally returns the TypedArray to the system even if reading the
				// value throws.
				array.recycle();
			}
		}
		this.initPaint();
	}

	/**
	 * Builds a rounded rectangle over the full view size, with each corner a quadratic curve whose
	 * control point is the corner itself. The radius is the resource doubled: with a 10 px
	 * resource, w=200 and h=100, the top edge runs from x=20 to x=180 and the right edge from y=20
	 * to y=80.
	 */
	private void buildDuneSecondScreenPath(int w, int h)
	{
		if (this.path == null)
			this.path = new Path();
		else
			this.path.reset();

		final float cornerRadius = this.getContext().getResources().getDimension(R.dimen.remote_control_dune_second_screen_buttons_corner_radius) * 2.0f;

		this.path.moveTo(cornerRadius, 0);
		this.path.lineTo(w - cornerRadius, 0);
		this.path.quadTo(w, 0, w, cornerRadius);
		this.path.lineTo(w, h - cornerRadius);
		this.path.quadTo(w, h, w - cornerRadius, h);
		this.path.lineTo(cornerRadius, h);
		this.path.quadTo(0, h, 0, h - cornerRadius);
		this.path.lineTo(0, cornerRadius);
		this.path.quadTo(0, 0, cornerRadius, 0);
		this.path.close();
	}

	/**
	 * Builds an outline three button rows tall with a rounded notch rising into the bottom edge
	 * between the two long buttons. The bottom is 3*buttonHeight + 2*verticalMargin +
	 * 2*borderPadding and does not depend on h. With buttonHeight 40, verticalMargin 10 and
	 * borderPadding 5, the bottom is at y=150. The notch apex is at y = 145 - 40 - 5 = 100 plus
	 * borderCurveFix.
	 */
	private void buildWmcFirstScreenPath(int w, int h)
	{
		if (this.path == null)
			this.path = new Path();
		else
			this.path.reset();

		final float longButtonWidth = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_long_buttons_width);
		final float buttonHeight = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_height);
		final float verticalMargin = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_vertical_margin);
		final float horizontalMargin = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_horizontal_margin);
		final float borderPadding = this.getContext().getResources().getDimension(R.dimen.remote_control_buttons_group_border_padding);
		final float cornerRadius = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_corner_radius) * 2.0f;
		// Added to the y of the notch apex, which moves the top of the notch down by this
		// dimension.
		final float borderCurveFix = this.getContext().getResources().getDimension(R.dimen.two);

		this.path.moveTo(cornerRadius, 0);
		this.path.lineTo(w - cornerRadius, 0);
		this.path.quadTo(w, 0, w, cornerRadius);

		// The right edge stops one corner radius above the computed bottom, not above h, so the
		// outline can be shorter or taller than the view.
		this.path.lineTo(w, ((3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding) - cornerRadius);
		this.path.quadTo(w, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding, w - cornerRadius, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding);

		// w - borderPadding - longButtonWidth is the left edge of the right-hand long button; the
		// notch begins half a horizontal margin to its left.
		this.path.lineTo((w - borderPadding - longButtonWidth) + cornerRadius, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding);
		this.path.quadTo((w - borderPadding - longButtonWidth) - (horizontalMargin / 2), (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding, (w - borderPadding - longButtonWidth) - (horizontalMargin / 2), ((3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding) - (cornerRadius / 2));
		// Curves up to the apex at the horizontal centre, which lies half a vertical margin above
		// the top of the bottom row.
		this.path.quadTo((w - borderPadding - longButtonWidth) - (horizontalMargin / 2), ((3 * buttonHeight) + (2 * verticalMargin) + borderPadding) - buttonHeight, w / 2, (((3 * buttonHeight) + (2 * verticalMargin) + borderPadding) - buttonHeight) - (verticalMargin / 2) + borderCurveFix);
		// Mirrors the right side: borderPadding + longButtonWidth + horizontalMargin/2 is half a
		// margin to the right of the left-hand long button.
		this.path.quadTo((horizontalMargin / 2) + (borderPadding + longButtonWidth), ((3 * buttonHeight) + (2 * verticalMargin) + borderPadding) - buttonHeight, (horizontalMargin / 2) + (borderPadding + longButtonWidth), ((3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding) - (cornerRadius / 2));
		this.path.quadTo((horizontalMargin / 2) + (borderPadding + longButtonWidth), (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding, (borderPadding + longButtonWidth) - cornerRadius, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding);

		this.path.lineTo(cornerRadius, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding);
		this.path.quadTo(0, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding, 0, ((3 * buttonHeight) + (2 * verticalMargin) + borderPadding + borderPadding) - cornerRadius);
		this.path.lineTo(0, cornerRadius);
		this.path.quadTo(0, 0, cornerRadius, 0);

		this.path.close();
	}

	/**
	 * The same notched outline, but five rows tall and sized from the second-screen dimensions,
	 * with no apex offset. With buttonHeight 40, verticalMargin 10 and borderPadding 5, the bottom
	 * is 200 + 40 + 10 = 250.
	 */
	private void buildWmcSecondScreenPath(int w, int h)
	{
		if (this.path == null)
			this.path = new Path();
		else
			this.path.reset();

		final float longButtonWidth = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_long_buttons_width);
		final float horizontalMargin = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_long_buttons_horizontal_margin);
		final float buttonHeight = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_buttons_height);
		final float verticalMargin = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_buttons_vertical_margin);
		final float borderPadding = this.getContext().getResources().getDimension(R.dimen.remote_control_buttons_group_border_padding);
		final float cornerRadius = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_buttons_corner_radius) * 2.0f;

		this.path.moveTo(cornerRadius, 0);
		this.path.lineTo(w - cornerRadius, 0);
		this.path.quadTo(w, 0, w, cornerRadius);

		this.path.lineTo(w, ((5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding) - cornerRadius);
		this.path.quadTo(w, (5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding, w - cornerRadius, (5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding);

		this.path.lineTo((w - borderPadding - longButtonWidth) + cornerRadius, (5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding);
		this.path.quadTo((w - borderPadding - longButtonWidth) - (horizontalMargin / 2), (5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding, (w - borderPadding - longButtonWidth) - (horizontalMargin / 2), ((5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding) - (cornerRadius / 2));
		this.path.quadTo((w - borderPadding - longButtonWidth) - (horizontalMargin / 2), ((5 * buttonHeight) + (4 * verticalMargin) + borderPadding) - buttonHeight, w / 2, (((5 * buttonHeight) + (4 * verticalMargin) + borderPadding) - buttonHeight) - (verticalMargin / 2));
		this.path.quadTo((horizontalMargin / 2) + (borderPadding + longButtonWidth), ((5 * buttonHeight) + (4 * verticalMargin) + borderPadding) - buttonHeight, (horizontalMargin / 2) + (borderPadding + longButtonWidth), ((5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding) - (cornerRadius / 2));
		this.path.quadTo((horizontalMargin / 2) + (borderPadding + longButtonWidth), (5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding, (borderPadding + longButtonWidth) - cornerRadius, (5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding);

		this.path.lineTo(cornerRadius, (5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding);
		this.path.quadTo(0, (5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding, 0, ((5 * buttonHeight) + (4 * verticalMargin) + borderPadding + borderPadding) - cornerRadius);
		this.path.lineTo(0, cornerRadius);
		this.path.quadTo(0, 0, cornerRadius, 0);

		this.path.close();
	}

	/**
	 * Uses the first-screen dimensions, but the bottom edge sits at 3*buttonHeight +
	 * 2*verticalMargin + borderPadding + cornerRadius. The side and notch curves therefore end at
	 * the row total plus one borderPadding, not one radius above the bottom.
	 */
	private void buildWmcTabletNumPadPath(int w, int h)
	{
		if (this.path == null)
			this.path = new Path();
		else
			this.path.reset();

		final float longButtonWidth = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_long_buttons_width);
		final float buttonHeight = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_height);
		final float verticalMargin = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_vertical_margin);
		final float horizontalMargin = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_horizontal_margin);
		final float borderPadding = this.getContext().getResources().getDimension(R.dimen.remote_control_buttons_group_border_padding);
		final float cornerRadius = this.getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_corner_radius) * 2.0f;
		final float borderCurveFix = this.getContext().getResources().getDimension(R.dimen.two);

		this.path.moveTo(cornerRadius, 0);
		this.path.lineTo(w - cornerRadius, 0);
		this.path.quadTo(w, 0, w, cornerRadius);

		this.path.lineTo(w, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding);
		this.path.quadTo(w, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + cornerRadius, w - cornerRadius, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + cornerRadius);

		this.path.lineTo((w - borderPadding - longButtonWidth) + cornerRadius, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + cornerRadius);
		this.path.quadTo((w - borderPadding - longButtonWidth) - (horizontalMargin / 2), (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + cornerRadius, (w - borderPadding - longButtonWidth) - (horizontalMargin / 2), (3 * buttonHeight) + (2 * verticalMargin) + borderPadding);
		this.path.quadTo((w - borderPadding - longButtonWidth) - (horizontalMargin / 2), ((3 * buttonHeight) + (2 * verticalMargin) + borderPadding) - buttonHeight, w / 2, (((3 * buttonHeight) + (2 * verticalMargin) + borderPadding) - buttonHeight) - (verticalMargin / 2) + borderCurveFix);
		this.path.quadTo((horizontalMargin / 2) + (borderPadding + longButtonWidth), ((3 * buttonHeight) + (2 * verticalMargin) + borderPadding) - buttonHeight, (horizontalMargin / 2) + (borderPadding + longButtonWidth), (3 * buttonHeight) + (2 * verticalMargin) + borderPadding);
		this.path.quadTo((horizontalMargin / 2) + (borderPadding + longButtonWidth), (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + cornerRadius, (borderPadding + longButtonWidth) - cornerRadius, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + cornerRadius);

		this.path.lineTo(cornerRadius, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + cornerRadius);
		this.path.quadTo(0, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding + cornerRadius, 0, (3 * buttonHeight) + (2 * verticalMargin) + borderPadding);
		this.path.lineTo(0, cornerRadius);
		this.path.quadTo(0, 0, cornerRadius, 0);

		this.path.close();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// View.draw calls onDraw before dispatching to the children, so the outline is painted
		// beneath the buttons.
		super.onDraw(canvas);
		// no path is built for an undefined screen type
		if (this.path != null)
			canvas.drawPath(this.path, this.strokePaint);
	}

	/**
	 * The screen type is fixed at construction, so every size change rebuilds the same kind of
	 * path at the new size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// UNDEFINED matches no case and leaves the path as it was, which is null because no
		// builder has ever run.
		switch (this.screenType)
		{
			case WMC_FIRST_SCREEN:
				this.buildWmcFirstScreenPath(w, h);
				break;
			case WMC_SECOND_SCREEN:
				this.buildWmcSecondScreenPath(w, h);
				break;
			case DUNE_SECOND_SCREEN:
				this.buildDuneSecondScreenPath(w, h);
				break;
			case WMC_TABLET_NUM_PAD:
				this.buildWmcTabletNumPadPath(w, h);
				break;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Stroke style draws only the outline; a fill style would cover the whole shape in white.
	 */
	private void initPaint()
	{
		this.strokePaint = new Paint();
		this.strokePaint.setStrokeWidth(2);
		this.strokePaint.setPathEffect(null);
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setColor(Color.WHITE);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
	}

}
