package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Plain View that serves only as the anchor for a popup. Its context is cast to Activity, so it
 * must be created with one.
 */
public class DropDownMenu extends View
{
	private PopupWindow popupWindow;
	private View contentView;
	private int menuPadding = 0;
	private int topOffset = 0;
	private int toolbarHeight = 0;

	public DropDownMenu(Context context)
	{
		super(context);
	}

	/**
	 * Must run before any other method here, since they all use popupWindow. Returns the inflated
	 * content so callers can fill it.
	 */
	public View inflateContent(int menuResource, ViewGroup root)
	{
		popupWindow = new PopupWindow(getContext());

		// Inflate the content of the popup window
		contentView = View.inflate(getContext(), menuResource, root);

		Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);

		// Measure the content view against the display size
		contentView.measure(outSize.x, outSize.y);

		// Check the measured size of the popup window
		final int sizeX = contentView.getMeasuredWidth();
		final int sizeY = contentView.getMeasuredHeight();
		popupWindow.setContentView(contentView);

		// Size the popup to its measured content
		popupWindow.setWidth(sizeX);
		popupWindow.setHeight(sizeY);

		// Focusable so the popup receives key events while shown.
		popupWindow.setFocusable(true);

		// Offsets used when showing the menu
		menuPadding = getResources().getDimensionPixelSize(R.dimen.overflow_menu_padding);
		toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);

		Rect windowRect = new Rect();
		Window window = ((Activity) getContext()).getWindow();
		final View decorView = window.getDecorView();
		// Obtain the DecorView's visible window frame i.e. the
		// AVAILABLE AREA where contents of the activity will appear
		decorView.getWindowVisibleDisplayFrame(windowRect);
		// Extract the top of the visible window frame
		final int top = windowRect.top;
		// Obtain the top of the contents in the window
		final int contentViewTop = window.findViewById(android.R.id.content).getTop();
		// Extract the offset due to title
		topOffset = contentViewTop - top;

		return contentView;
	}

	public void setPopupWidth(int width)
	{
		popupWindow.setWidth(width);
	}

	/**
	 * Rounds up to a multiple of the minimum width. Example, min 56: 56 stays 56, 100 becomes 112,
	 * 112 becomes 168. Only a width equal to the minimum is kept as is.
	 */
	public void setSnappedWidth(int width)
	{
		int minWidth = getResources().getDimensionPixelSize(R.dimen.overflow_menu_min_width);
		int sections = width / minWidth;
		if (width == minWidth)
			popupWindow.setWidth(sections * minWidth);
		else
			popupWindow.setWidth((sections + 1) * minWidth);
	}

	public void show()
	{
		// Anchored to the top end corner, below the toolbar
		popupWindow.showAtLocation(this, Gravity.TOP | Gravity.END, menuPadding, Math.abs(topOffset) + toolbarHeight);
	}

	public void setPopupHeight(int height)
	{
		popupWindow.setHeight(height);
	}

	/**
	 * Here menuPadding is the caller's x offset, not the field.
	 */
	public void showAtLocation(int gravity, int menuPadding, int yPos)
	{
		popupWindow.showAtLocation(this, gravity, menuPadding, yPos);
	}

	public void dismiss()
	{
		popupWindow.dismiss();
	}
}
