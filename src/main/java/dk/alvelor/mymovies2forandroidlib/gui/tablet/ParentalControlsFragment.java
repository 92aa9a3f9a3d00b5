/*
 * Builds the parental controls settings screen, where a master check box governs eight dependent
 * preferences. Turning the box on starts PasscodeActivity for a result, and onActivityResult then
 * enables the settings or rolls the box back; turning it off disables them at once. The title and
 * series rating lists are filled from the movie database, and the choice is stored as an integer
 * in the app's shared preferences. The two category lists keep their own string values. Changes
 * handled here also call enableAutoSync.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

/**
 * The preference fields stay null until bindPreferences runs in onCreate; the listeners and
 * setSettingsEnabled then use them without null checks.
 */
public class ParentalControlsFragment extends BaseSettingsFragment implements TabletFragmentMarker {
	/**
	 * Master switch; its checked state decides whether the other preferences can be edited.
	 */
	private MyMoviesCheckBoxPreference parentalControlsEnable = null;
	private ListPreference allowedRatingForTitles = null;
	private ListPreference allowedRatingForSeries = null;
	private MyMoviesCheckBoxPreference allowUnratedPreference = null;
	private ListPreference blockInsideCategory = null;
	private ListPreference blockOutsideCategory = null;
	private MyMoviesCheckBoxPreference disallowCollectionEditing = null;
	private MyMoviesCheckBoxPreference disallowWatchedMarking = null;
	private MyMoviesCheckBoxPreference disallowSettings = null;

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.PARENTAL_CONTROL_SETTINGS;
	}

	/**
	 * Rating labels for titles as read from the database; position n-1 holds stored rating n, and
	 * the title listener searches this list to turn a chosen value into that number.
	 */
	private ArrayList<String> titleCategories = null;

	/**
	 * Must run after the preference XML is loaded, because each lookup here is cast and then used
	 * directly.
	 */
	private void bindPreferences() {

		parentalControlsEnable = (MyMoviesCheckBoxPreference) findPreference("key_parental_controls_enable");
		parentalControlsEnable.setChangeListener(new MyMoviesCheckBoxPreference.CheckedChangeListener() {
			@Override
			public void onCheckedChanged(boolean isChecked) {
				if (isChecked) {
					// Request code 0 is the one onActivityResult checks; the box stays checked
					// until that result arrives.
					Intent intent = new Intent(getActivity(), PasscodeActivity.class);
					intent.setAction("create_passcode");
					ParentalControlsFragment.this.startActivityForResult(intent, 0);
				} else {
					// Turning off needs no passcode, so the dependent settings are disabled right
					// away.
					setSettingsEnabled(false);
					AppSettings.getInstance().enableAutoSync();
				}
			}
		});

		allowedRatingForTitles = (ListPreference) findPreference(getActivity().getString(R.string.key_allowed_rating_for_titles));
		allowedRatingForSeries = (ListPreference) findPreference(getActivity().getString(R.string.key_allowed_rating_for_series));
		allowUnratedPreference = (MyMoviesCheckBoxPreference) findPreference("key_parental_controls_allow_unrated");
		blockInsideCategory = (ListPreference) findPreference(getActivity().getString(R.string.key_block_items_inside_category));
		blockOutsideCategory = (ListPreference) findPreference(getActivity().getString(R.string.key_block_items_outside_category));
		disallowCollectionEditing = (MyMoviesCheckBoxPreference) findPreference(getActivity().getString(R.string.key_disallow_collection_editing));
		disallowWatchedMarking = (MyMoviesCheckBoxPreference) findPreference(getActivity().getString(R.string.key_disallow_watched_marking));
		disallowSettings = (MyMoviesCheckBoxPreference) findPreference(getActivity().getString(R.string.key_disallow_settings));

		// The list setups fill entries and summaries, then the enabled state is restored from the
		// saved check box so a reopened screen matches what was stored.
		setupTitleRatingPreference();
		setupSeriesRatingPreference();
		setupCategoryPreferences();

		setSettingsEnabled(parentalControlsEnable.isChecked());
	}

	private void setupCategoryPreferences() {
		// Labels shown to the user are the database category names with the localized "any" entry
		// removed and the localized "none" label put first. The removal drops only the first match
		// and changes nothing if that entry is absent.
		final ArrayList<String> categoryNames = MovieDatabase.getInstance().getDistinctValues(getActivity(), "categories", "name");
		categoryNames.remove(getActivity().getString(dk.alvelor.mymoviesforandroidfree.R.string.any));
		categoryNames.add(0, getActivity().getString(dk.alvelor.mymoviesforandroidfree.R.string.none));

		// Values come from a second query so that index 0 can hold the literal "None" instead of
		// the localized label. Labels and values are matched by index, which holds only while both
		// queries return the same order; for example, categories Kids and Horror give the values
		// None, Kids, Horror.
		final ArrayList<String> categoryValues = MovieDatabase.getInstance().getDistinctValues(getActivity(), "categories", "name");
		categoryValues.remove(getActivity().getString(dk.alvelor.mymoviesforandroidfree.R.string.any));
		categoryValues.add(0, "None");

		String[] labelsList = new String[categoryNames.size()];
		String[] valuesList = new String[categoryValues.size()];
		labelsList = categoryNames.toArray(labelsList);
		valuesList = categoryValues.toArray(valuesList);
		blockInsideCategory.setEntries(labelsList);
		blockInsideCategory.setEntryValues(valuesList);
		String selectedCategoryInside = blockInsideCategory.getValue();
		// If there is no stored value, or the stored category is no longer in the list, the value
		// falls back to index 0 (None), so the summary lookup below finds an index.
		if (!categoryValues.contains(selectedCategoryInside)) {
			selectedCategoryInside = categoryValues.get(0);
			blockInsideCategory.setValue(selectedCategoryInside);
		}
		blockInsideCategory.setSummary(categoryNames.get(categoryValues.indexOf(selectedCategoryInside)));
		blockInsideCategory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// The summary shows the label at the same index as the new value in
				// categoryValues.
				if (newValue instanceof String)
				{
					blockInsideCategory.setSummary(categoryNames.get(categoryValues.indexOf(newValue)));
					AppSettings.getInstance().enableAutoSync();
				}
				// Returning true lets the list preference save the new value.
				return true;
			}
		});

		// Same entries, fallback and summary handling as the inside list, applied to the outside
		// list.
		blockOutsideCategory.setEntries(labelsList);
		blockOutsideCategory.setEntryValues(valuesList);
		String selectedCategoryOutside = blockOutsideCategory.getValue();
		if (!categoryValues.contains(selectedCategoryOutside)) {
			selectedCategoryOutside = categoryValues.get(0);
			blockOutsideCategory.setValue(selectedCategoryOutside);
		}
		blockOutsideCategory.setSummary(categoryNames.get(categoryValues.indexOf(selectedCategoryOutside)));
		blockOutsideCategory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				if (newValue instanceof String)
				{
					blockOutsideCategory.setSummary(categoryNames.get(categoryValues.indexOf(newValue)));
					AppSettings.getInstance().enableAutoSync();
				}
				return true;
			}
		});
	}

	private void setupTitleRatingPreference() {
		// The stored rating is an integer in the app's shared preferences, read separately from
		// this ListPreference's own saved value.
		titleCategories = MovieDatabase.getInstance().getParentRatingLabels(getActivity(), false, false);
		ArrayList<String> labels = MovieDatabase.getInstance().getRatingNames(titleCategories);

		labels.add(0, getActivity().getString(R.string.none));

		String[] labelsList = new String[labels.size()];
		String selectedCategory;
		// With nothing stored, the default 7 selects titleCategories.get(6), so the list needs at
		// least seven labels. Any stored value other than 8 must lie between 1 and the list size,
		// or get throws.
		int selectedCategoryIndex = getActivity().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE)
				.getInt("key_parental_controls_rating_for_titles", 7);
		// 8 is the stored marker for "None" (saveRating writes it for any label not in the list);
		// any other stored value is a 1-based rating, label n at position n-1 of titleCategories.
		if (selectedCategoryIndex == 8) {
			selectedCategory = getString(R.string.none);
		} else {
			selectedCategory = titleCategories.get(selectedCategoryIndex - 1);
		}

		labelsList = labels.toArray(labelsList);
		allowedRatingForTitles.setEntries(labelsList);
		// Labels serve as both entries and entry values, so the change listener receives a label
		// string.
		allowedRatingForTitles.setEntryValues(labelsList);

		// Value and summary are rebuilt from the stored integer each time the screen is created.
		allowedRatingForTitles.setValue(selectedCategory);
		allowedRatingForTitles.setSummary(selectedCategory);
		allowedRatingForTitles.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				if (newValue instanceof String)
				{
					// The chosen entry value is a label string; saveRating stores its position
					// in titleCategories as the 1-based rating. The "None" label is not in that
					// list, which gives -1, and saveRating turns that into 8.
					int rating = titleCategories.lastIndexOf(newValue);
					saveRating(rating, "key_parental_controls_rating_for_titles");
					allowedRatingForTitles.setSummary((CharSequence) newValue);
					AppSettings.getInstance().enableAutoSync();
				}
				return true;
			}
		});
	}

	/**
	 * Series counterpart of titleCategories, filled with the last flag set to true.
	 */
	private ArrayList<String> seriesCategories = null;

	private void setupSeriesRatingPreference() {
		seriesCategories = MovieDatabase.getInstance().getParentRatingLabels(getActivity(), false, true);
		ArrayList<String> labels = MovieDatabase.getInstance().getRatingNames(seriesCategories);

		labels.add(0, getActivity().getString(R.string.none));

		String[] labelsList = new String[labels.size()];
		String selectedCategory;
		// With nothing stored, the default 7 selects seriesCategories.get(6).
		int selectedCategoryIndex = getActivity().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE)
				.getInt("key_parental_controls_rating_for_series", 7);
		// As for titles: 8 marks "None", any other value is a 1-based rating.
		if (selectedCategoryIndex == 8) {
			selectedCategory = getString(R.string.none);
		} else {
			selectedCategory = seriesCategories.get(selectedCategoryIndex - 1);
		}

		labelsList = labels.toArray(labelsList);
		allowedRatingForSeries.setEntries(labelsList);
		allowedRatingForSeries.setEntryValues(labelsList);

		allowedRatingForSeries.setValue(selectedCategory);
		allowedRatingForSeries.setSummary(selectedCategory);
		allowedRatingForSeries.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				if (newValue instanceof String)
				{
					// Same mapping as for titles: the position in seriesCategories, or -1 for a
					// value not in it, is passed to saveRating.
					int rating = seriesCategories.lastIndexOf(newValue);
					saveRating(rating, "key_parental_controls_rating_for_series");
					allowedRatingForSeries.setSummary((CharSequence) newValue);
					AppSettings.getInstance().enableAutoSync();
				}
				return true;
			}
		});
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.SETTINGS_ITEM;
	}

	/**
	 * Only request code 0 is handled, which is the passcode creation started from the master
	 * switch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				setSettingsEnabled(true);
				AppSettings.getInstance().enableAutoSync();
			} else {
				// A result other than RESULT_OK unchecks the master switch, so it matches the
				// disabled settings.
				parentalControlsEnable.setChecked(false);
				setSettingsEnabled(false);
				AppSettings.getInstance().enableAutoSync();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// The preference XML must be loaded before bindPreferences, because findPreference would
		// otherwise return null.
		addPreferencesFromResource(dk.alvelor.mymoviesforandroidfree.R.xml.parental_controls);

		bindPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings, container, false);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// Clearing the menu on each prepare leaves this screen with no options menu items,
		// whatever the activity added.
		menu.clear();
	}

	/**
	 * Toggles the eight dependent preferences together; the master switch itself is left enabled.
	 */
	private void setSettingsEnabled(boolean enabled) {
		allowedRatingForTitles.setEnabled(enabled);
		allowedRatingForSeries.setEnabled(enabled);
		allowUnratedPreference.setEnabled(enabled);
		blockInsideCategory.setEnabled(enabled);
		blockOutsideCategory.setEnabled(enabled);
		disallowCollectionEditing.setEnabled(enabled);
		disallowWatchedMarking.setEnabled(enabled);
		disallowSettings.setEnabled(enabled);

		// The same flag is also passed to the tablet mode and landscape mode setters of
		// AppSettings.
		AppSettings.getInstance().setTabletModeEnabled(enabled);
		AppSettings.getInstance().setLandscapeModeEnabled(enabled);
	}

	/**
	 * For example, position 2 in the list is stored as 3, and a label not found (position -1) is
	 * stored as 8.
	 */
	private void saveRating(int selectedCategory, String key) {
		SharedPreferences prefs = getActivity().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();
		// A value not found in the rating list is stored as 8, read back as "None"; a position in
		// the list is stored as the rating it stands for, 1-based as parental_rating is (G = 1)
		prefsEditor.putInt(key, selectedCategory == -1 ? 8 : selectedCategory + 1);
		// apply writes to disk in the background, but the in-memory preferences already hold the
		// new value for the next getInt.
		prefsEditor.apply();
	}

	@Override
	public int getTitleResId() {
		return R.string.parental_controls;
	}
}
