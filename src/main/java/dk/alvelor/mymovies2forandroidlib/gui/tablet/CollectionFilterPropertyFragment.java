/*
 * A fragment where the user picks a value for one collection filter property and gets the choice
 * back as a bundle. onCreate reads the current values, current label, property, kind and ordered
 * key/value pairs from its arguments. onActivityCreated then either shows a text box for the TEXT
 * kind, or builds FilterItem rows with buildItems and shows them through FilterValueAdapter. Taps
 * on rows change the checked flags and values held in the shared items list, and range kinds open
 * a date or number picker. applySelection turns the checked rows into a value list and a label in
 * resultBundle, which createArguments returns, then calls the activity's handleFragmentBack.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager.FilterField;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager.FilterKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CollectionFilterPropertyFragment extends BaseListFragment {

	/**
	 * Chooses both the editor (text box or list) and the selection rules. It stays UNDEFINED until
	 * onCreate reads it from the arguments.
	 */
	private FilterKind valueType = FilterKind.UNDEFINED;
	/**
	 * Values chosen earlier, as passed in the arguments. This can be null if the argument is
	 * absent, so buildItems checks for null before reading it.
	 */
	private ArrayList<Object> currentValues = new ArrayList<Object>();
	/**
	 * Label chosen earlier. buildItems compares it with the "not specified" string to decide
	 * whether the Any row or the Not specified row starts checked.
	 */
	private String currentValueText = "";
	private FilterField propertyType = FilterField.UNDEFINED;
	/**
	 * Ordered pairs of display key and stored value. Range kinds take the first and last entries
	 * as bounds. getLimitedKeys stops at the first value above a limit, so it relies on the values
	 * rising in order.
	 */
	private ArrayList<SimpleEntry<String, Object>> localizedValues = new ArrayList<SimpleEntry<String, Object>>();
	/**
	 * Stays null until applySelection runs. If the user leaves without confirming, createArguments
	 * returns null.
	 */
	private Bundle resultBundle = null;

	/**
	 * Direct references to the Any and Not specified rows inside items, so click handlers can set
	 * or clear them without searching. Each stays null for kinds that never create it.
	 */
	private FilterItem anyItem = null;
	private FilterItem notSpecifiedItem = null;
	/**
	 * The same list object is passed to FilterValueAdapter. Row changes made by the adapter are
	 * therefore the ones applySelection reads here.
	 */
	private ArrayList<FilterItem> items = new ArrayList<FilterItem>();

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.COLLECTION_LIST_FILTER_PROPERTY_VALUE;
	}

	@Override
	public DrawerItem getDrawerItemType() {
		return DrawerItem.COLLECTION_ITEM;
	}

	/**
	 * titleResId comes from the base class. applySelection also uses it as the label prefix for
	 * single-select choices.
	 */
	@Override
	public int getTitleResId() {
		return titleResId;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The views are looked up on the activity, so this must run after the activity has
		// inflated this fragment's layout.
		super.onActivityCreated(savedInstanceState);

		// Text filters hide the list and use the edit box, with a hint matching notes or tags.
		// Every other kind goes through the row list.
		if (valueType == FilterKind.TEXT) {
			ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
			listView.setVisibility(View.GONE);
			EditText editText = ((EditText) getActivity().findViewById(R.id.edit_text_property));
			editText.setVisibility(View.VISIBLE);
			if (propertyType == FilterField.NOTES) {
				editText.setHint(R.string.notes);
			} else if (propertyType == FilterField.TAGS) {
				editText.setHint(R.string.tags);
			}
		} else { // Build list
			items = buildItems();
			FilterValueAdapter adapter = new FilterValueAdapter(items);
			getListView().setAdapter(adapter);
		}
	}

	/**
	 * Turns the current row state into three results: the value list, a display label and the
	 * property ordinal. It stores them in resultBundle and then asks the activity to go back, so
	 * it must run after buildItems has filled items.
	 */
	private void applySelection() {

		String label = "";
		ArrayList<Object> resultValues = new ArrayList<Object>();

		// Checked rows are visited in list order. The Any row sits at index 1, before the value
		// rows, so a checked Any stops the loop with no values added. For example, value rows "A"
		// and "B" both checked give "A, B, ", and the trailing separator is then cut off.
		if (valueType == FilterKind.ANY_AND_MULTI_SELECT || valueType == FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED) {
			for (FilterItem item : items) {
				if (item.checked) {
					if (item.type == ItemType.ANY_VALUE) {
						label = getString(R.string.any);
						break;
					} else if (item.type == ItemType.NOTSPECIFIED_VALUE) {
						label = getString(R.string.notspecified);
						break;
					}

					label += item.label.toString() + ", ";
					resultValues.add(item.value);
				}
			}

			// Guards the trim so that the Any and Not specified labels, and an empty label, are
			// left as they are.
			if (label.endsWith(", "))
				label = label.substring(0, label.length() - 2);
		} else if (valueType == FilterKind.ANY_AND_SINGLE_SELECT) {
			for (FilterItem item : items) {
				if (item.checked) {
					if (item.type == ItemType.ANY_VALUE) {
						label = getString(R.string.any);
						break;
					} else if (item.type == ItemType.NOTSPECIFIED_VALUE) {
						label = getString(R.string.notspecified);
						break;
					}

					// Watched values are shown bare. Every other property is prefixed with the
					// screen title, e.g. "Title: X".
					if (propertyType == FilterField.WATCHED) {
						label = item.label.toString();
					} else {
						label = getString(titleResId) + ": " + item.label.toString();
					}
					
					resultValues.add(item.value);
				}
			}
		} else if (valueType == FilterKind.ANY_AND_DATE_RANGE || valueType == FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
			// Any and Not specified take priority over the dates. The row fields are null-checked
			// because each row exists only for certain kinds.
			if (anyItem != null && anyItem.checked) {
				label = getString(R.string.any);
			} else if (notSpecifiedItem != null && notSpecifiedItem.checked) {
				label = getString(R.string.notspecified);
			} else {
				// Date rows normally sit at 3 and 4, after the leading space, the Any row and the
				// space below it. The code takes rows 3 and 4 when either holds a Date, and
				// otherwise takes rows 1 and 2.
				int fromIndex = 1, toIndex = 2;
				if (items.get(3).value instanceof Date || items.get(4).value instanceof Date) {
					fromIndex = 3;
					toIndex = 4;
				}

				Date dateFrom = (Date) items.get(fromIndex).value;
				Date dateTo = (Date) items.get(toIndex).value;
				
				// Remove time
				dateFrom.setHours(0);
				dateFrom.setMinutes(0);
				dateFrom.setSeconds(0);
				dateTo.setHours(0);
				dateTo.setMinutes(0);
				dateTo.setSeconds(0);
				
				resultValues.add(dateFrom);
				resultValues.add(dateTo);

				// formatDate gives month/day/year without leading zeros, joined by " - ".
				label = formatDate(dateFrom) + " - " + formatDate(dateTo);
			}
		}
		else if (valueType == FilterKind.ANY_AND_INT_RANGE || valueType == FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
			if (anyItem != null && anyItem.checked) {
				label = getString(R.string.any);
			} else if (notSpecifiedItem != null && notSpecifiedItem.checked) {
				label = getString(R.string.notspecified);
			} else {
				// Int range rows are always at 3 and 4 and hold Integer values. From 2 and to 8
				// give the values [2, 8] and the label "2 - 8".
				int from = (Integer) items.get(3).value;
				int to = (Integer) items.get(4).value;

				resultValues.add(from);
				resultValues.add(to);
				label = String.valueOf(from) + " - " + String.valueOf(to);
			}
		} else if (valueType == FilterKind.ANY_AND_INT_VALUES_RANGE || valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
			if (anyItem != null && anyItem.checked) {
				label = getString(R.string.any);
			} else if (notSpecifiedItem != null && notSpecifiedItem.checked) {
				label = getString(R.string.notspecified);
			} else {
				Object from = items.get(3).value;
				Object to = items.get(4).value;
				// If either row 3 or 4 has no value, the pair at rows 1 and 2 is used instead.
				if (from == null || to == null) {
					from = items.get(1).value;
					to = items.get(2).value;
				}

				resultValues.add(from);
				resultValues.add(to);
				// valueText is set only for running time, so the label shows the display key there
				// and the raw number otherwise.
				label = (TextUtils.isEmpty(items.get(3).valueText) ? String.valueOf(from) : items.get(3).valueText) +
						" - " +
						(TextUtils.isEmpty(items.get(4).valueText) ? String.valueOf(to) : items.get(4).valueText);
			}				
		} else if (valueType == FilterKind.TEXT) {
			label = ((EditText) getActivity().findViewById(R.id.edit_text_property)).getText().toString();

			// An empty text box means Any, which is sent with an empty value list rather than an
			// empty string.
			if (TextUtils.isEmpty(label)) {
				label = getString(R.string.any);
			} else {
				resultValues.add(label);
			}
		}

		resultBundle = new Bundle();
		// The property is sent as its enum ordinal. The receiver must map it back with the same
		// FilterField order.
		resultBundle.putInt("property_type", propertyType.ordinal());
		resultBundle.putSerializable("property_value", resultValues);
		resultBundle.putString("property_value_string", label);

		((MainBaseActivity) getActivity()).handleFragmentBack(this);
	}

	/**
	 * Builds the rows in a fixed order: a space, then Any with a space below it, then value rows,
	 * then a space with the Not specified row, then one trailing spacer. Row positions matter,
	 * because applySelection, onItemClick and getLimitedKeys reach the from and to rows by index 3
	 * and 4. This side effect also sets anyItem and notSpecifiedItem.
	 */
	private ArrayList<FilterItem> buildItems() {
		ArrayList<FilterItem> items = new ArrayList<FilterItem>();
		items.clear();

		FilterItem space = new FilterItem();
		space.type = ItemType.SPACE;
		items.add(space);

		FilterItem bottomSpace = null;
		
		// Any row for the select and range kinds
		if (valueType == FilterKind.ANY_AND_MULTI_SELECT || valueType == FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED
				|| valueType == FilterKind.ANY_AND_SINGLE_SELECT || valueType == FilterKind.ANY_AND_DATE_RANGE || valueType == FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED
				|| valueType == FilterKind.ANY_AND_INT_RANGE || valueType == FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED || valueType == FilterKind.ANY_AND_INT_VALUES_RANGE
				|| valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
			anyItem = new FilterItem();
			anyItem.type = ItemType.ANY_VALUE;
			// Any starts checked only when there are no current values and the current label is
			// present but is not the "not specified" text. For example, an empty value list with
			// label "" checks Any.
			anyItem.checked = (((currentValues == null || currentValues.size() == 0) && currentValueText != null
					&& !getString(R.string.notspecified).equals(currentValueText)))
						? true : false;

			anyItem.label = getString(R.string.any);
			anyItem.value = "";
			items.add(anyItem);

			// The space below Any is added only when value rows will follow, or for the int range
			// kind that has a not-specified row.
			if (localizedValues.size() > 0 || valueType == FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
				bottomSpace = new FilterItem();
				bottomSpace.type = ItemType.SPACE;
				items.add(bottomSpace);
			}
		}
		
		// Records whether any value row was added, which decides the trailing spacer at the end.
		boolean topSpace = false;
		
		// Values
		if (valueType == FilterKind.ANY_AND_MULTI_SELECT || valueType == FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED
				|| valueType == FilterKind.ANY_AND_SINGLE_SELECT) {
			for (int index = 0; index < localizedValues.size(); index++) {
				topSpace = true;
				FilterItem item = new FilterItem();
				item.type = ItemType.VALUE;
				item.label = localizedValues.get(index).getKey();
				item.value = localizedValues.get(index).getValue();
				// Membership uses equals on the stored values, so current values must be of the
				// same type as the localized values to show as checked.
				item.checked = currentValues == null ? false : currentValues.contains(localizedValues.get(index).getValue());
				items.add(item);

				// Only the last row of the group gets the full bottom border. The others get the
				// short one.
				if (index == localizedValues.size() - 1)
					item.lastInGroup = true;
			}
		} else if (valueType == FilterKind.ANY_AND_DATE_RANGE || valueType == FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
			for (int index = 0; index < localizedValues.size(); index++) {
				// Date range - default value
				if (anyItem.checked) {
					// Any
					FilterItem dateItem = new FilterItem();
					dateItem.type = ItemType.DATE_VALUE;
					dateItem.label = localizedValues.get(index).getKey();
					dateItem.value = new Date();
					items.add(dateItem);
				} else {
					Date defaultDate = (Date) localizedValues.get(index).getValue();
					
					// A default date at time 0 means this bound has no row at all. Later rows then
					// move up one position.
					if (defaultDate.getTime() == 0)
						continue;
					
					// A current value at the same index overrides the default: index 0 is the
					// start and index 1 is the end.
					if (currentValues != null && currentValues.size() > index) {
						defaultDate = (Date) currentValues.get(index);
					}
					
					FilterItem dateItem = new FilterItem();
					dateItem.type = ItemType.DATE_VALUE;
					dateItem.label = localizedValues.get(index).getKey();
					dateItem.value = defaultDate;
					items.add(dateItem);

					if (index == localizedValues.size() - 1)
						dateItem.lastInGroup = true;
				}
				topSpace = true;
			}
		} else if (valueType == FilterKind.ANY_AND_INT_RANGE || valueType == FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
			for (int index = 0; index < localizedValues.size(); index++) {
				topSpace = true;
				FilterItem item = new FilterItem();
				item.type = ItemType.NUMBER_VALUE;
				item.label = localizedValues.get(index).getKey();
				item.value = localizedValues.get(index).getValue();
				items.add(item);

				if (index == localizedValues.size() - 1)
					item.lastInGroup = true;
			}
		} else if (valueType == FilterKind.ANY_AND_INT_VALUES_RANGE || valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
			// Exactly two rows are made, from and to. Each uses the first and last current value
			// when current values exist, and otherwise the first and last localized entries. For
			// example, current [1990, 2000] gives from 1990 and to 2000.
			if (localizedValues != null && localizedValues.size() != 0) {
				topSpace = true;
				// just add 2 value items
				Object fromValue = currentValues != null && currentValues.size() != 0 ?
						currentValues.get(0) : localizedValues.get(0).getValue();
				Object toValue = currentValues != null && currentValues.size() != 0 ?
						currentValues.get(currentValues.size() - 1) :
						localizedValues.get(localizedValues.size() - 1).getValue();

				String fromValuetext = currentValues != null && currentValues.size() != 0 ?
						String.valueOf(currentValues.get(0)) : localizedValues.get(0).getKey();
				String toValuetext = currentValues != null && currentValues.size() != 0 ?
						String.valueOf(currentValues.get(currentValues.size() - 1)) :
						localizedValues.get(localizedValues.size() - 1).getKey();

				FilterItem fromItem = new FilterItem();
				fromItem.type = ItemType.NUMBER_VALUE;
				fromItem.label = getString(R.string.from);
				fromItem.value = fromValue;
				// Only running time keeps the display key, so the summary and the picker's indexOf
				// lookup work on keys rather than raw numbers.
				if (propertyType == FilterField.RUNNING_TIME) {
					fromItem.valueText = fromValuetext;
				}
				items.add(fromItem);

				FilterItem toItem = new FilterItem();
				toItem.type = ItemType.NUMBER_VALUE;
				toItem.label = getString(R.string.to);
				toItem.value = toValue;
				if (propertyType == FilterField.RUNNING_TIME) {
					toItem.valueText = toValuetext;
				}
				items.add(toItem);
			}
		}
		
		if (valueType == FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED || valueType == FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED
				|| valueType == FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED || valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
			// The separating space comes only when value rows exist. Otherwise Not specified
			// follows directly.
			if (localizedValues.size() > 0) {
				FilterItem notSpecifiedSpace = new FilterItem();
				notSpecifiedSpace.type = ItemType.SPACE;
				items.add(notSpecifiedSpace);
			}

			notSpecifiedItem = new FilterItem();
			notSpecifiedItem.type = ItemType.NOTSPECIFIED_VALUE;
			// Checked when the earlier label equals the "not specified" string.
			notSpecifiedItem.checked = getString(R.string.notspecified).equals(currentValueText);
			notSpecifiedItem.label = getString(R.string.notspecified);
			notSpecifiedItem.value = "";
			items.add(notSpecifiedItem);
		}

		// With value rows, a borderless spacer closes the list. Without them, the space after Any
		// is swapped for a bottom spacer, so that row 2 then holds a different item.
		if (topSpace) {
			FilterItem bottomShort = new FilterItem();
			bottomShort.type = ItemType.NO_BORDER_SPACE;
			items.add(bottomShort);
		} else {
			if (bottomSpace != null)
				items.remove(bottomSpace);
			bottomSpace = new FilterItem();
			bottomSpace.type = ItemType.BOTTOM_SPACE;
			items.add(bottomSpace);
		}

		return items;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// All arguments are read before super.onCreate. Each stored int ordinal indexes values(),
		// so an ordinal outside the enum's range would throw.
		setHasOptionsMenu(true);

		currentValues = (ArrayList<Object>) getArguments().getSerializable("property_current_value");
		currentValueText = (String) getArguments().getSerializable("property_current_valuestring");
		propertyType = FilterField.values()[getArguments().getInt("property_type", FilterField.UNDEFINED.ordinal())];
		valueType = FilterKind.values()[getArguments().getInt("property_value_type", FilterKind.ANY_AND_SINGLE_SELECT.ordinal())];
		localizedValues = (ArrayList<SimpleEntry<String, Object>>) getArguments().getSerializable("property_localized_values");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.collection_filter_property, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each prepare, which keeps one done button.
		menu.clear();

		MenuItem done = menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.done));
		done.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable));
		done.setOnMenuItemClickListener(new DoneClickListener());
		done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Single select applies on tap, so the done button is hidden for it.
		if (valueType == FilterKind.ANY_AND_SINGLE_SELECT) {
			menu.findItem(R.id.action_bar_btn_done).setVisible(false);
		}
	}

	/**
	 * Returning true marks the click as consumed after the selection is applied.
	 */
	private class DoneClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem arg0) {
			applySelection();
			return true;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Binds each FilterItem to a recycled row view and turns row taps into changes on the shared
	 * items list. It also opens the pickers.
	 */
	private class FilterValueAdapter extends BaseAdapter {

		private ArrayList<FilterItem> items = null;

		public FilterValueAdapter(ArrayList<FilterItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every bind method sets all sub-view visibilities and the click listener. A recycled row
		 * would otherwise keep the look or listener of its previous type.
		 */
		private void bindSpaceItem(View view) {
			view.findViewById(R.id.space).setVisibility(View.VISIBLE);
			view.findViewById(R.id.info_container).setVisibility(View.GONE);
			view.findViewById(R.id.edit_text).setVisibility(View.GONE);
			// A plain spacer draws the full bottom border. The bottom and borderless spacers hide
			// both borders.
			view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
			view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
			
			view.setOnClickListener(null);
		}
		
		private void bindNoBorderSpace(View view) {
			view.findViewById(R.id.space).setVisibility(View.VISIBLE);
			view.findViewById(R.id.info_container).setVisibility(View.GONE);
			view.findViewById(R.id.edit_text).setVisibility(View.GONE);
			view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
			view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
			
			view.setOnClickListener(null);
		}

		private void bindBottomSpace(View view) {
			view.findViewById(R.id.space).setVisibility(View.VISIBLE);
			view.findViewById(R.id.info_container).setVisibility(View.GONE);
			view.findViewById(R.id.edit_text).setVisibility(View.GONE);
			view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
			view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
			
			view.setOnClickListener(null);
		}

		private void bindAnyItem(View view, final FilterItem item) {
			view.findViewById(R.id.space).setVisibility(View.GONE);
			view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
			view.findViewById(R.id.edit_text).setVisibility(View.GONE);
			view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
			view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);

			if (item.checked) {
				view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.checked_icon).setVisibility(View.INVISIBLE);
			}

			((TextView) view.findViewById(R.id.summary)).setVisibility(View.GONE);
			
			((TextView) view.findViewById(R.id.value)).setText(item.label);
			// Tapping Any goes through selectSingleItem, which checks it and, for single select,
			// applies at once.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// select the row
					selectSingleItem(item);
				}
			});
		}

		private void bindValueItem(View view, final FilterItem item) {
			view.findViewById(R.id.space).setVisibility(View.GONE);
			view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
			view.findViewById(R.id.edit_text).setVisibility(View.GONE);
			// The full border closes a group, and the short border separates rows within it.
			if (item.lastInGroup) {
				view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
				view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
				view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
			}

			if (item.checked) {
				view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.checked_icon).setVisibility(View.INVISIBLE);
			}

			((TextView) view.findViewById(R.id.summary)).setVisibility(View.GONE);
			
			((TextView) view.findViewById(R.id.value)).setText(item.label);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// select the row
					onItemClick(item);
				}
			});
		}

		private void bindNotSpecifiedItem(View view, final FilterItem item) {
			view.findViewById(R.id.space).setVisibility(View.GONE);
			view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
			view.findViewById(R.id.edit_text).setVisibility(View.GONE);
			view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
			view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
			
			if (item.checked) {
				view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.checked_icon).setVisibility(View.INVISIBLE);
			}

			((TextView) view.findViewById(R.id.summary)).setVisibility(View.GONE);
			
			((TextView) view.findViewById(R.id.value)).setText(item.label);
			// Tapping this row routes to selectNotSpecifiedItem, which marks only Not specified as
			// checked.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// select the row
					selectNotSpecifiedItem(item);
				}
			});
		}

		private void bindDateItem(View view, final FilterItem item) {
			view.findViewById(R.id.space).setVisibility(View.GONE);
			view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
			view.findViewById(R.id.edit_text).setVisibility(View.GONE);
			if (item.lastInGroup) {
				view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
				view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
				view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
			}

			((TextView) view.findViewById(R.id.summary)).setVisibility(View.VISIBLE);
			// Date rows show their value as a summary instead of a check mark, and a tap opens the
			// date picker.
			view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.value)).setText(item.label);
			((TextView) view.findViewById(R.id.summary)).setText(formatDate((Date) item.value));
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// select the row
					onItemClick(item);
				}
			});
		}

		private void bindNumberItem(View view, final FilterItem item) {
			view.findViewById(R.id.space).setVisibility(View.GONE);
			view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
			view.findViewById(R.id.edit_text).setVisibility(View.GONE);
			if (item.lastInGroup) {
				view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
				view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
				view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
			}
			
			((TextView) view.findViewById(R.id.summary)).setVisibility(View.VISIBLE);
			view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.value)).setText(item.label);
			// Shows the stored display key when present, and otherwise the number itself.
			String text = TextUtils.isEmpty(item.valueText) ? String.valueOf(item.value) : item.valueText; 
			((TextView) view.findViewById(R.id.summary)).setText(text);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// select the row
					onItemClick(item);
				}
			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflated without a parent. A row of UNDEFINED type falls through every branch
				// and keeps its previous binding.
				view = getActivity().getLayoutInflater().inflate(R.layout.collection_filter_property_value_list_item, null);
			}

			final FilterItem item = items.get(position);

			if (item.type == ItemType.SPACE)
				bindSpaceItem(view);
			else if (item.type == ItemType.ANY_VALUE)
				bindAnyItem(view, item);
			else if (item.type == ItemType.NOTSPECIFIED_VALUE)
				bindNotSpecifiedItem(view, item);
			else if (item.type == ItemType.VALUE)
				bindValueItem(view, item);
			else if (item.type == ItemType.NUMBER_VALUE)
				bindNumberItem(view, item);
			else if (item.type == ItemType.DATE_VALUE)
				bindDateItem(view, item);
			else if (item.type == ItemType.BOTTOM_SPACE)
				bindBottomSpace(view);
			else if (item.type == ItemType.NO_BORDER_SPACE)
				bindNoBorderSpace(view);

			return view;
		}

		/**
		 * Used only by the Any row. For multi-select and range kinds, the condition at the loop
		 * holds for every row, so all flags are cleared and then the tapped row is checked.
		 */
		private void selectSingleItem(FilterItem item) {
			if (valueType == FilterKind.ANY_AND_MULTI_SELECT || valueType == FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED
					|| valueType == FilterKind.ANY_AND_DATE_RANGE || valueType == FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED
					|| valueType == FilterKind.ANY_AND_INT_RANGE || valueType == FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED
					|| valueType == FilterKind.ANY_AND_INT_VALUES_RANGE || valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
				for (FilterItem i : items) {
					if (i.type != ItemType.ANY_VALUE || i.type != ItemType.NOTSPECIFIED_VALUE) {
						i.checked = false;
					}
				}
				item.checked = true;
			} else if (valueType == FilterKind.ANY_AND_SINGLE_SELECT) {
				for (FilterItem i : items) {
					if (i.type != ItemType.ANY_VALUE) {
						i.checked = false;
					}
				}
				item.checked = true;
				applySelection();
			}

			notifyDataSetChanged();
		}

		/**
		 * Acts only for kinds that have a Not specified row. It clears the checks and then checks
		 * that row.
		 */
		private void selectNotSpecifiedItem(FilterItem item) {
			if (valueType == FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED || valueType == FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED
					|| valueType == FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED || valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
				for (FilterItem i : items) {
					if (i.type != ItemType.ANY_VALUE || i.type != ItemType.NOTSPECIFIED_VALUE) {
						i.checked = false;
					}
				}
				item.checked = true;
			}

			notifyDataSetChanged();
		}

		/**
		 * Handles taps on value, date and number rows according to the kind. Pickers write the new
		 * value into the row when confirmed, and then refresh the list.
		 */
		private void onItemClick(final FilterItem item) {
			if (valueType == FilterKind.ANY_AND_MULTI_SELECT || valueType == FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED) {
				// Add or remove checkmark
				item.checked = !item.checked;

				// After the toggle, checks whether any row other than Any is checked. If not, Any
				// is checked again, so unticking the last value falls back to Any.
				boolean checked = false;
				for (FilterItem i : items) {
					if (i.type != ItemType.ANY_VALUE && i.checked) {
						checked = true;
						break;
					}
				}

				if (checked) {
					// A value is selected, so remove ANY check mark
					if (anyItem != null)
						anyItem.checked = false;
					// notSpecifiedItem always exists for this kind, so it is not null-checked.
					if (valueType == FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED)
						notSpecifiedItem.checked = false;
				} else {
					if (anyItem != null)
						anyItem.checked = true;
				}
			} else if (valueType == FilterKind.ANY_AND_SINGLE_SELECT) {
				for (FilterItem i : items) {
					// Rows are compared by identity, because FilterItem does not override equals.
					if (!i.equals(item))
						i.checked = false;
				}
				item.checked = true;

				applySelection();
			} else if (valueType == FilterKind.ANY_AND_DATE_RANGE || valueType == FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
				// The picker opens on the row's current date. Date.getYear counts from 1900, and
				// its month is zero-based like DatePicker's.
				final Date currentDate = (Date) item.value;
				
				// Show date picker
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						// The calendar is built at local midnight, and picking a date also clears
						// Any and Not specified.
						GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
						item.value = cal.getTime();

						item.checked = true;
						if (anyItem != null)
							anyItem.checked = false;
						
						if (valueType == FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
							notSpecifiedItem.checked = false;
						}
						
						notifyDataSetChanged();
					}
				}, currentDate.getYear() + 1900, currentDate.getMonth(), currentDate.getDate());
				
				// The dialog title depends on whether the row is at the start position 3 or the
				// end position 4.
				if (items.get(3).equals(item))
					datePickerDialog.setTitle(R.string.start_date);
				else if (items.get(4).equals(item))
					datePickerDialog.setTitle(R.string.end_date);

				datePickerDialog.show();
			} else if (valueType == FilterKind.ANY_AND_INT_RANGE || valueType == FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
				
				// The range bounds are the first and last localized values, narrowed by the other
				// end so that from never passes to. For example, bounds 0 to 10 with to at 7 limit
				// the from picker to 0 to 7.
				int min = (Integer) localizedValues.get(0).getValue();
				int max = (Integer) localizedValues.get(localizedValues.size() - 1).getValue();
				
				if (items.get(3).equals(item))
					max = (Integer) items.get(4).value;
				else if (items.get(4).equals(item))
					min = (Integer) items.get(3).value;
				
				int value = (Integer) item.value;
				
				final NumberPicker picker = new NumberPicker(getActivity());
				picker.setMinValue(min);
				picker.setMaxValue(max);
				picker.setValue(value);
				// Ratings are forced to move one step and running time ten steps from the previous
				// value, whatever value the wheel landed on.
				picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

						if (propertyType == FilterField.RATING || propertyType == FilterField.PERSONAL_RATING) {
							// Step by 1 from the previous value
							numberPicker.setValue(newVal < oldVal ? oldVal - 1 : oldVal + 1);
						} else if (propertyType == FilterField.RUNNING_TIME) {
							numberPicker.setValue(newVal < oldVal ? oldVal - 10 : oldVal + 10);
						}

					}
				});
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setView(picker);
				dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Store value
						item.value = picker.getValue();

						item.checked = true;
						// anyItem is not null-checked here because buildItems always creates it
						// for range kinds.
						anyItem.checked = false;
						
						if (valueType == FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
							notSpecifiedItem.checked = false;
						}

						notifyDataSetChanged();
					}
				});
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog.create().show();
			}
			else if (valueType == FilterKind.ANY_AND_INT_VALUES_RANGE || valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {

				// The picker works on display keys. It starts at the index of the row's key or
				// number text within the allowed keys.
				String current = TextUtils.isEmpty(item.valueText) ? String.valueOf(item.value) : item.valueText;
				ArrayList<String> valuesList = getLimitedKeys(item);
				final String[] values = valuesList.toArray(new String[valuesList.size()]);

				final NumberPicker picker = new NumberPicker(getActivity());
				picker.setMinValue(0);
				// The maximum index is size minus one, or 0 when there are no keys.
				picker.setMaxValue(valuesList.size() == 0 ? valuesList.size() : valuesList.size() - 1);
				picker.setDisplayedValues(values);
				picker.setValue(valuesList.indexOf(current));

				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setView(picker);
				dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Store value
						if (propertyType == FilterField.BUDGET || propertyType == FilterField.REVENUE) {
							int newIndex = picker.getValue();
							item.value = Long.parseLong(values[newIndex]);

							item.checked = true;
							if (anyItem != null)
								anyItem.checked = false;

							if (valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
								notSpecifiedItem.checked = false;
							}

							notifyDataSetChanged();
						} else if (propertyType == FilterField.YEAR) {
							int newIndex = picker.getValue();
							item.value = Integer.parseInt(values[newIndex]);

							item.checked = true;
							if (anyItem != null)
								anyItem.checked = false;

							if (valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
								notSpecifiedItem.checked = false;
							}

							notifyDataSetChanged();
						} else if (propertyType == FilterField.RUNNING_TIME) {
							int newIndex = picker.getValue();
							item.value = getValueForKey(values[newIndex]);
							item.valueText = values[newIndex];

							item.checked = true;
							if (anyItem != null)
								anyItem.checked = false;

							if (valueType == FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
								notSpecifiedItem.checked = false;
							}

							notifyDataSetChanged();
						}

					}
				});
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog.create().show();
			}

			// This refresh runs as soon as a dialog opens. The confirm handlers refresh again
			// after they change values.
			notifyDataSetChanged();
		}

		/**
		 * Returns the display keys the tapped row may take. For the from row, these are keys up to
		 * the current to value. For the to row, they are keys from the current from value onwards.
		 * Rows 3 and 4 are used when the item is at either position, and otherwise rows 1 and 2.
		 */
		private ArrayList<String> getLimitedKeys(FilterItem item) {
			// The from and to rows sit at 3 and 4, otherwise at 1 and 2
			int fromIndex = 3;
			int toIndex = 4;

			if (!items.get(3).equals(item) && !items.get(4).equals(item)) {
				fromIndex = 1;
				toIndex = 2;
			}

			if (items.get(fromIndex).equals(item)) {
				// Keys up to the current "to" value
				Object maxValue = items.get(toIndex).value;
				// Whether comparisons use Long or Integer depends on the other row's value type.
				// For example, with values 1990, 1995, 2000, 2005 and to at 2000, the from keys
				// stop after 2000.
				boolean isLong = maxValue instanceof Long;

				ArrayList<String> list = new ArrayList<String>();
				for (SimpleEntry<String, Object> keyValue : localizedValues) {
					if (isLong ? (Long) keyValue.getValue() > (Long) maxValue : (Integer) keyValue.getValue() > (Integer) maxValue) {
						break;
					}
					list.add(keyValue.getKey());
				}

				return list;
			} else if (items.get(toIndex).equals(item)) {
				// Keys from the current "from" value on
				Object minValue = items.get(fromIndex).value;
				boolean isLong = minValue instanceof Long;

				ArrayList<String> list = new ArrayList<String>();
				boolean found = false;
				String lastKey = "";
				// Keys before the entry equal to the from value are skipped, and all later keys
				// are kept.
				for (SimpleEntry<String, Object> keyValue : localizedValues) {
					lastKey = keyValue.getKey();
					if (!found) {
						if (isLong ? valuesEqual((Long) keyValue.getValue(), (Long) minValue) : valuesEqual((Integer) keyValue.getValue(), (Integer) minValue)) {
							found = true;
						} else {
							continue;
						}
					}
					list.add(keyValue.getKey());
				}

				// If the from value is never matched, the list holds only the last key, so the
				// picker still has one entry.
				if (list.size() == 0)
					list.add(lastKey);

				return list;
			}

			// An empty list comes back when the item is neither the from row nor the to row.
			return new ArrayList<String>();
		}

		/**
		 * A null-safe equality test: two nulls count as equal.
		 */
		private boolean valuesEqual(Object first, Object second) {
			return first == null ? second == null : first.equals(second);
		}

		/**
		 * Returns the value of the first entry with this key, cast to Integer, or 0 when no key
		 * matches.
		 */
		private int getValueForKey(String key) {
			for (SimpleEntry<String, Object> keyValue : localizedValues) {
				if (key.equals(keyValue.getKey())) {
					return (Integer) keyValue.getValue();
				}
			}

			return 0;
		}
	}

	/**
	 * Uses a US-locale month/day/year pattern without zero padding. A new formatter is created on
	 * each call.
	 */
	private String formatDate(Date date) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d/yyyy", Locale.US);
		return dateFormatter.format(date);
	}

	/**
	 * One list row. The value holds "" for Any and Not specified, a Date for date rows, an Integer
	 * or Long for number rows, and the localized value for plain value rows. valueText overrides
	 * the shown number when it is set.
	 */
	private class FilterItem {
		public ItemType type = ItemType.UNDEFINED;
		public boolean lastInGroup = false;
		public Object value = null;
		public String valueText = null;
		public String label = "";
		public boolean checked = false;
	}

	/**
	 * The row types that getView uses to pick a bind method.
	 */
	private enum ItemType {
		UNDEFINED,
		SPACE,
		ANY_VALUE,
		NOTSPECIFIED_VALUE,
		VALUE,
		DATE_VALUE,
		NUMBER_VALUE,
		BOTTOM_SPACE,
		NO_BORDER_SPACE
	}

	/**
	 * Returns the bundle built by applySelection, or null if nothing was applied.
	 */
	@Override
	public Bundle createArguments() {
		return resultBundle;
	}
}
