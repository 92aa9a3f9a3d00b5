/*
 * Shows an inflated menu layout in a focusable PopupWindow anchored to the top right of the host
 * window. inflateMenu must run first: it creates the popup and the menu view, sizes the popup to
 * the menu's measured size and computes the vertical offset that showPopup later uses. Every other
 * method reads that state. The context is cast to Activity throughout, so this view has to live in
 * an activity.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.alvelor.mymoviesforandroidfree.R;

public class OverflowMenuLayout extends LinearLayout {

    private int topOffset;
    private int menuPadding;
    private PopupWindow popupWindow;
    private View menuView;

    public OverflowMenuLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View inflateMenu(final int menuId, final ViewGroup container, final Toolbar mToolbar) {
        popupWindow = new PopupWindow(getContext());
        menuView = LinearLayout.inflate(getContext(), menuId, container);
        final Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        Point displayPoint = new Point();
        display.getSize(displayPoint);
        menuView.measure(displayPoint.x, displayPoint.y);

        final int menuWidth = menuView.getMeasuredWidth();
        final int menuHeight = menuView.getMeasuredHeight();

        popupWindow.setContentView(menuView);
        popupWindow.setWidth(menuWidth);
        popupWindow.setHeight(menuHeight);
        popupWindow.setFocusable(true);

        // Used for both the right gap and the top gap in showPopup.
        menuPadding = getResources().getDimensionPixelSize(R.dimen.overflow_menu_padding);

        // Find offset
        Rect r = new Rect();
        Window window = ((Activity)getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        // topOffset is the content top minus the visible frame top. Example: content top 0 and
        // frame top 63 give -63; showPopup uses the absolute value, so the menu lands 63 px plus
        // padding below the window top.
        int statusBarHeight = r.top;
        View contentView = window.findViewById(Window.ID_ANDROID_CONTENT);
        int contentTop = contentView.getTop();
        //statusBarHeight is the height of status bar indicator view
        topOffset = contentTop - statusBarHeight;

        return menuView;
    }

    public void showPopup() {
        // Both showing and dismissing are skipped while the activity is finishing.
        if (((Activity)getContext()).isFinishing()) {
            return;
        }

        TextView menu_item_groups = (TextView) menuView.findViewById(R.id.menu_item_groups);
        // Present only in some menu layouts; its compound drawables lose any colour filter before
        // each show.
        if (menu_item_groups != null) {
            final Drawable[] drawables = menu_item_groups.getCompoundDrawables();
            for (int i = 0; i < drawables.length; ++i) {
                if (drawables[i] != null) {
                    drawables[i].setColorFilter(null);
                }
            }
        }

        popupWindow.showAtLocation(this, Gravity.TOP | Gravity.RIGHT, menuPadding, menuPadding + Math.abs(topOffset));
    }

    /**
     * Re-measures the current menu so the popup height follows changes to its contents; the width
     * is left alone.
     */
    public void updateHeight() {
        final Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        Point displayPoint = new Point();
        display.getSize(displayPoint);
        menuView.measure(displayPoint.x, displayPoint.y);
        final int menuHeight = menuView.getMeasuredHeight();

        popupWindow.setHeight(menuHeight);
    }

    public void updateWidth(int actionBarWidth) {
        final int minimumMenuWidth = getResources().getDimensionPixelSize(R.dimen.overflow_menu_min_width);
        // Rounds the popup width up to a multiple of the minimum width. Example with a 112 px
        // minimum: 300 gives 300/112 = 2 and a width of 3 × 112 = 336; 112 equals the minimum and
        // stays 112; 224 is not equal to it and becomes 336.
        int numMinActionBarWidths = actionBarWidth / minimumMenuWidth;
        if (actionBarWidth == minimumMenuWidth) {
            popupWindow.setWidth(numMinActionBarWidths * minimumMenuWidth);
        } else {
            popupWindow.setWidth((numMinActionBarWidths + 1) * minimumMenuWidth);
        }
    }

    public void hidePopup() {
        if (((Activity)getContext()).isFinishing()) {
            return;
        }
        popupWindow.dismiss();
    }

    public OverflowMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverflowMenuLayout(Context context) {
        super(context);
    }
}
