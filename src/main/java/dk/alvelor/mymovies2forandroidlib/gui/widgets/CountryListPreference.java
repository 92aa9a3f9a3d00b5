/*
 * A list preference that opens a country picker in which each row shows a flag icon and a country
 * name, built from parallel code and name lists passed in through setters. Picking a row saves
 * that country's code under "country" in the app's shared preferences, records the row index and
 * closes the dialog as if confirmed. onDialogClosed then stores the entry value at the same index
 * via setValue. The country lists and the selected index must be set before the dialog opens.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.lists.CheckedItemBinder;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CountryListPreference extends MyMoviesListPreference {

	CharSequence[] entries;
	CharSequence[] entryValues;
	Context context;
	SharedPreferences preferences;
	
	/**
	 * Index shared by countryCodes, countryNames and entryValueArray; it starts the dialog on this
	 * row and is updated by a row click.
	 */
	private int selectedIndex;

	private ArrayList<String> countryNames;
	private ArrayList<String> countryCodes;

	/**
	 * Held here so onDialogClosed can turn the chosen index into a value; while null, closing the
	 * dialog stores nothing.
	 */
	private CharSequence[] entryValueArray;
	private CheckedItemBinder flagBinder;

	public CountryListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		new ArrayList<String>();

		preferences = AppSettings.getInstance().getPreferences();
		preferences.edit();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A value is written only on a confirmed close with entry values set, and the change
		// listener can still reject it.
		if (positiveResult && selectedIndex >= 0 && entryValueArray != null) {
			String value = entryValueArray[selectedIndex].toString();
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		entries = getEntries();
		entryValues = getEntryValues();

		if (entries == null || entryValues == null
				|| entries.length != entryValues.length) {
			throw new IllegalStateException(
					"ListPreference requires an entries array "
							+ "and an entryValues array which are both the same length");
		}

		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		// The loop runs over countryCodes, so countryNames must be at least as long; the entries
		// check above does not cover these two lists.
		for (int i = 0; i < countryCodes.size(); i++) {

			Map<String, Object> item = new HashMap<String, Object>();
			int flagId = MovieDatabase.Country.fromName(countryCodes.get(i)).flagResId;
			// Resource id 0 is never a valid drawable, so the empty flag is used instead.
			if (flagId == 0) {
				flagId = R.drawable.empty_flag;
			}
			item.put("icon", flagId);
			item.put("value", countryNames.get(i));

			items.add(item);
		}

		SimpleAdapter arrayAdapter = new SimpleAdapter(context, items,
				R.layout.checked_text_with_icon, new String[] { "icon", "value" },
				new int[] { com.facebook.R.id.icon, R.id.value });

		// Seeded with the current name, so selectedIndex must be a valid index into countryNames.
		flagBinder = new CheckedItemBinder(countryNames.get(selectedIndex));
		flagBinder.setTextColor("#FFFFFF");

		arrayAdapter.setViewBinder(flagBinder);

		ListView listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(arrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int which, long arg3) {

				// Store the chosen country code, then close the dialog as if confirmed
				SharedPreferences settings = context.getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = settings.edit();
				// The adapter rows follow list order, so the clicked position indexes countryCodes
				// directly.
				prefEditor.putString("country", countryCodes.get(which));
				prefEditor.commit();

				flagBinder.setSelectedValue(countryNames.get(which));
				selectedIndex = which;

				// Marking the positive button before dismissing makes the dismissal call
				// onDialogClosed with positiveResult true.
				onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
				getDialog().dismiss();
			}
		});
		listView.setSelection(selectedIndex);

		builder.setTitle(R.string.details_country);
		builder.setInverseBackgroundForced(true);
		builder.setView(listView);
		builder.create();
	}

	@Override
    public void setEntryValues(CharSequence[] entryValues) {
		this.entryValueArray = entryValues;
		super.setEntryValues(entryValueArray);
	}
	
	public void setCountryCodes(ArrayList<String> countryCodes) {
		this.countryCodes = countryCodes;
	}

	public void setCountryNames(ArrayList<String> countryNames) {
		this.countryNames = countryNames;
	}

	public void setSelectedIndex(int selectedIndex) {
		// Negative input is clamped, so -1 becomes 0, the first country.
		if (selectedIndex < 0) selectedIndex = 0;
		this.selectedIndex = selectedIndex;
	}

}
