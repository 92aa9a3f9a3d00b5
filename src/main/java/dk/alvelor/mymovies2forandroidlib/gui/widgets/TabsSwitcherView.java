/*
 * Builds a horizontal row of equal-width tab buttons, one inflated per TabItem, and tracks each
 * tab's selection and option index in a TabState. setTabs adds the tabs with consecutive view ids
 * and positions 0..n-1. A tap calls selectTab, which either flips the option icon of an already
 * selected cyclable tab or makes the tapped tab the only selected one. Both cases are reported to
 * the TabSelectListener with the tab's position and option index.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

public class TabsSwitcherView extends LinearLayout
{
	private ArrayList<TabState> tabs;
	private TabSelectListener listener;

	public interface TabSelectListener
	{
		// If the tab was cycled through its optional options this will return true otherwise false
		public void onTabChanged(TabsSwitcherView view, int position, boolean cycledSameTab, int optionIndex);
	}

	// State kept for each tab in the current instance
	private class TabState
	{
		/**
		 * The id given to the inflated button, so selectTab can find it again with findViewById.
		 */
		public int viewId = -1;
		public int position = -1;
		public boolean selected = false;
		/**
		 * Index into item.optionDrawables of the icon currently shown.
		 */
		public int selectedOption = 0;
		public TabItem item = null;
	};

	public static class TabItem
	{
		public boolean selectedByDefault = false;
		public CharSequence label = "";
		public boolean hasOptions = false;
		public int[] optionDrawables = null;
		public int currentOption = 0;
		public boolean cyclable = false;
	}

	public TabsSwitcherView(Context context)
	{
		super(context);
		listener = null;
		tabs = new ArrayList<TabState>();
		init();
	}

	public void setTabs(Context context, TabItem[] items, TabSelectListener listener)
	{
		int numberOfTabs = items.length;
		// Example: four items give a weight of 0.25 each, which fills the weight sum of 1 set in
		// init.
		float weight = (1.0f / numberOfTabs);

		// Ids start at this fixed value and rise by one per tab, so the tab at position n gets id
		// 121212 + n.
		int lastViewId = 121212;
		int position = 0;

		for (TabItem currentItem : items)
		{
			// Add new view and update the states list
			addTab(context, currentItem, weight, lastViewId,	position);
			position++;
			lastViewId++;
		}
		this.listener = listener;
	}

	public TabsSwitcherView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		listener = null;
		tabs = new ArrayList<TabState>();
		init();
	}

	private void init()
	{
		setWeightSum(1.0f);
	}

	private void selectTab(int position)
	{
		// A tap on the tab that is already selected only matters for cyclable tabs; other tabs
		// ignore it.
		if (tabs.get(position).selected)
		{
			TabState tabState = tabs.get(position);
			
			if(tabState.item.cyclable)
			{
				View currentButton = findViewById(tabState.viewId);
				TextView label = (TextView) currentButton.findViewById(R.id.button_label);
				
				// Alternates between options 0 and 1, so only the first two optionDrawables are
				// used and at least two must exist.
				tabState.selectedOption = tabState.selectedOption == 0 ? 1 : 0;
				label.setCompoundDrawablesWithIntrinsicBounds(0, 0, tabState.item.optionDrawables[tabState.selectedOption], 0);
				
				// Send feedback
				if (listener != null)
					listener.onTabChanged(this, position, true, tabState.selectedOption);
			}
		}
		else
		{
			// The tapped tab's stored option is reported, so returning to a tab keeps its last
			// option.
			int selectedDrawableIndex = 0;
			for(TabState currentTab : tabs)
			{
				View currentButton = findViewById(currentTab.viewId);
				View selectionMark = currentButton.findViewById(R.id.selection_mark);
				TextView label = (TextView) currentButton.findViewById(R.id.button_label);
				
				// Every tab is visited, so the previously selected one loses its mark and its
				// highlight color.
				if(currentTab.position != position)
				{
					// Deselect this one
					selectionMark.setVisibility(View.INVISIBLE);
					label.setTextColor(ThemeAttributes.getThemeColor(getContext(), R.attr.text_8Color));
					currentTab.selected = false;
				}
				else
				{
					// Select this one
					selectionMark.setVisibility(View.VISIBLE);					
					label.setTextColor(ThemeAttributes.getThemeColor(getContext(), R.attr.text_1Color));
					currentTab.selected = true;
					selectedDrawableIndex = currentTab.selectedOption; 
				}
			}
			
			// Send feedback
			if (listener != null)
				listener.onTabChanged(this, position, false, selectedDrawableIndex);
		}
	}

	private void addTab(Context context, TabItem item, float weight, int viewId, int position)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View currentView = inflater.inflate(R.layout.tabs_switcher_button, this, false);
		currentView.setId(viewId);
		
		// Make the tab button tappable
		currentView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The click is ignored unless a TabState exists at this tab's position.
				if(tabs.size() > position)
					selectTab(position);
			}
		});

		// Label and optional option icon
		TextView label = (TextView) currentView.findViewById(R.id.button_label);
		label.setText(item.label);
		
		// optionDrawables must hold an entry at currentOption.
		if(item.hasOptions)
			label.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.optionDrawables[item.currentOption], 0);

		// Initial selection state for the tab
		if (item.selectedByDefault)
		{
			View selection_mark = currentView.findViewById(R.id.selection_mark);
			label.setTextColor(ThemeAttributes.getThemeColor(getContext(), R.attr.text_1Color));
			selection_mark.setVisibility(View.VISIBLE);
		}

		// Set proper layout params for the tab
		LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		params.weight = weight;
		currentView.setLayoutParams(params);

		// Set state information default values
		TabState state = new TabState();
		state.viewId = viewId;
		state.selected = item.selectedByDefault;
		state.position = position;
		state.item = item;
		state.selectedOption = item.currentOption;

		tabs.add(state);
		this.addView(currentView);
	}
}
