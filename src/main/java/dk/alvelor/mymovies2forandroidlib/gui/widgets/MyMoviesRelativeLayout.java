/*
 * Passes each size change of this RelativeLayout to one optional listener as a single flag, true
 * only when the new height is greater than the old one, before the normal size handling runs.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyMoviesRelativeLayout extends RelativeLayout {

    public interface HeightChangeListener {
        void onTallerChanged(boolean taller);
    }

    private HeightChangeListener heightListener = null;

    public MyMoviesRelativeLayout(final Context context) {
        super(context);
    }

    public void setHeightListener(final HeightChangeListener heightListener) {
        this.heightListener = heightListener;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        if (heightListener != null) {
            // Equal heights and width-only changes report false; on the first layout oldh is 0, so
            // any positive height reports true.
            heightListener.onTallerChanged(oldh < h);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public MyMoviesRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMoviesRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}
