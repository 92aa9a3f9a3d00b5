/*
 * Draws a row of dot images, one per page of the attached ViewPager's adapter. The current page's
 * dot uses the "on" drawable and the rest "off", in black or white variants chosen by the
 * "ApplicationTheme" preference. setViewPager registers this view for page changes,
 * buildIndicators creates the dots, and each page selection redraws them before being passed on to
 * pageListener when it is non-null. Tapping a dot moves the pager to the page stored in its tag.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener
{
	private Context context;
	private ViewPager viewPager;
	private LinearLayout indicatorContainer;
	/**
	 * Dot views in page order; index i belongs to page i.
	 */
	private List<ImageView> indicatorViews;
	
	private ViewPager.OnPageChangeListener pageListener;

	public SimpleViewPagerIndicator(Context context)
	{
		super(context);
		this.context = context;
		initViews();
	}

	/**
	 * Reads indicatorViews by page index, so buildIndicators must already have made a dot for
	 * every current adapter page.
	 */
	private void refreshIndicators(int selectedPosition)
	{
		if (viewPager != null && viewPager.getAdapter() != null)
		{
			int indicatorCount = viewPager.getAdapter().getCount();
			// Get settings
		    final SharedPreferences preferences = AppSettings.getInstance().getPreferences();
		    // A missing setting counts as "Black"; any other value selects the white drawables.
		    final String applicationTheme = preferences.getString("ApplicationTheme","Black");
		    boolean isBlackTheme = applicationTheme.equals("Black");
			
			for (int i = 0; i < indicatorCount; i++)
			{
				ImageView indicator = indicatorViews.get(i);
				if (indicator != null)
				{
					if (i == selectedPosition)
					{
						if (isBlackTheme)
							indicator.setImageResource(R.drawable.page_mark_on_black);
						else
							indicator.setImageResource(R.drawable.page_mark_on_white);
					}
					else
					{
						if (isBlackTheme)
							indicator.setImageResource(R.drawable.page_mark_off_black);
						else
							indicator.setImageResource(R.drawable.page_mark_off_white);
					}
				}
			}
		}
	}
	
	@Override
	public void onPageSelected(int position)
	{
		refreshIndicators(position);
		if (pageListener != null)
			pageListener.onPageSelected(position);
	}
	
	public void buildIndicators()
	{
		if (viewPager != null && viewPager.getAdapter() != null)
		{
			// Clearing both the container and the list lets this run again after the adapter
			// changes without duplicating dots.
			indicatorContainer.removeAllViews();
			indicatorViews.removeAll(indicatorViews);
			// getDimension returns pixels as a float; the cast drops the fraction.
			int size = (int) getContext().getResources().getDimension(R.dimen.pager_indicator_icon_size);

			// The first dot has no left margin and each later one is spaced by one dot size.
			// Example: size 12 gives 12-pixel gaps and a 6-pixel bottom margin.
			LinearLayout.LayoutParams layoutParams1 = new LayoutParams(size, size);
			layoutParams1.setMargins(0, 0, 0, size/2);
			LinearLayout.LayoutParams layoutParams2 = new LayoutParams(size, size);
			layoutParams2.setMargins(size, 0, 0, size/2);
			// Get settings
		    final SharedPreferences preferences = AppSettings.getInstance().getPreferences();
		    final String applicationTheme = preferences.getString("ApplicationTheme","Black");
		    boolean isBlackTheme = applicationTheme.equals("Black");
			
			for (int i = 0; i < viewPager.getAdapter().getCount(); i++)
			{
				ImageView imageView = new ImageView(context);
				if (i == 0)
					imageView.setLayoutParams(layoutParams1);
				else
					imageView.setLayoutParams(layoutParams2);
				
				if (i == viewPager.getCurrentItem())
				{
					if (isBlackTheme)
						imageView.setImageResource(R.drawable.page_mark_on_black);
					else
						imageView.setImageResource(R.drawable.page_mark_on_white);
				}
				else
				{
					if (isBlackTheme)
						imageView.setImageResource(R.drawable.page_mark_off_black);
					else
						imageView.setImageResource(R.drawable.page_mark_off_white);
				}
				
				// The page index that itemClickListener reads back.
				imageView.setTag(i);
				imageView.setOnClickListener(itemClickListener);
				indicatorViews.add(imageView);
				indicatorContainer.addView(imageView);
			}
		}
	}

	/**
	 * Recolours the dots for the current "ApplicationTheme".
	 */
	public void updateTheme()
	{
		// Only recolors existing dots; the count changes only through buildIndicators.
		if (viewPager != null)
			refreshIndicators(viewPager.getCurrentItem());
	}

	private void initViews()
	{
		// Every constructor calls this, so the container and the list exist before any other
		// method runs.
		indicatorContainer = new LinearLayout(context);
		addView(indicatorContainer);
		indicatorViews = new ArrayList<ImageView>();
	}

	public SimpleViewPagerIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initViews();		
	}

	public SimpleViewPagerIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	
	/**
	 * Attaches the indicator to the given pager and listens for its page changes
	 * @param viewPager
	 */
	public void setViewPager(ViewPager viewPager)
	{
		this.viewPager = viewPager;
		// Each call adds this view as a page change listener on the given pager.
		this.viewPager.addOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (pageListener != null)
			pageListener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if (pageListener != null)
			pageListener.onPageScrolled(position, positionOffset,positionOffsetPixels);
	}

	private OnClickListener itemClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// The page index set on the dot in buildIndicators.
			int position = (Integer) v.getTag();
			viewPager.setCurrentItem(position);
		}
	};
}
