/*
 * Gives a RelativeLayout a background shaped as a 90-degree pie wedge that points in a direction
 * read from the layout attributes. The constructor reads index 1 of ResourceIds.badgeAttrs as the
 * direction value and index 0 as the colour, then builds the wedge once.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.ui.ResourceIds;

public class RemoteControlDirectionButton extends RelativeLayout
{
	private ButtonDirection	direction	= ButtonDirection.UNDEFINED;
	/**
	 * Default 0 is the ARGB value for fully transparent, so a missing colour gives an invisible
	 * wedge.
	 */
	private int				color		= 0;

	public enum ButtonDirection
	{
		UNDEFINED(-1), UP(0), RIGHT(1), DOWN(2), LEFT(3);

		private int value;

		private ButtonDirection(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}

		public static ButtonDirection fromValue(int value)
		{
			for (ButtonDirection direction : ButtonDirection.values())
			{
				if (direction.getValue() == value)
					return direction;
			}
			return UNDEFINED; // default
		}
	}

	public RemoteControlDirectionButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		final TypedArray array = this.getContext().obtainStyledAttributes(attrs, ResourceIds.badgeAttrs);
		if (array != null)
		{
			try
			{
				// A missing value gives -1, and fromValue maps it to UNDEFINED.
				final int ordinal = array.getInt(1, ButtonDirection.UNDEFINED.getValue());
				this.direction = ButtonDirection.fromValue(ordinal);
				this.color = array.getColor(0, 0);
			}
			finally
			{
				array.recycle();
			}
		}

		this.initArcBackground();
	}

	private void initArcBackground()
	{
		// ArcShape angles run clockwise from the 3 o'clock position. Each start angle is the wedge
		// centre minus 45, so RIGHT covers 315 to 45, centred on 0, and UP covers 225 to 315,
		// centred on 270 (straight up). UNDEFINED keeps 0 and gets a wedge centred on 45, toward
		// the lower right.
		float startAngle = 0.0f;
		switch (this.direction)
		{
			case RIGHT:
				startAngle = 315.0f;
				break;
			case LEFT:
				startAngle = 135.0f;
				break;
			case UP:
				startAngle = 225.0f;
				break;
			case DOWN:
				startAngle = 45.0f;
				break;
		}
		ArcShape arc = new ArcShape(startAngle, 90.0f);

		// The wedge fills whatever bounds the view gives its background, so its size follows the
		// view.
		ShapeDrawable shape = new ShapeDrawable(arc);
		shape.getPaint().setColor(this.color);
		this.setBackground(shape);
	}
}
