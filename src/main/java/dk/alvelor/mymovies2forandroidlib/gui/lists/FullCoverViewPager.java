/*
 * ViewPager whose paging can be switched off. While swipeEnabled is false, both touch callbacks
 * return false without reaching ViewPager, so touches are neither intercepted from children nor
 * consumed. Paging starts enabled.
 */
package dk.alvelor.mymovies2forandroidlib.gui.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class FullCoverViewPager extends ViewPager {
	
	private boolean swipeEnabled;
	
	public FullCoverViewPager(Context context) {
		super(context);
		swipeEnabled = true;
	}
	
	public FullCoverViewPager(Context context, AttributeSet attributes) {
		super(context, attributes);
		swipeEnabled = true;
	}
	
	/**
	 * Takes effect from the next touch event the pager receives.
	 */
	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!swipeEnabled) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!swipeEnabled) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
