/*
 * Shows a settings screen that turns on or off which fields the details page prompts for, each
 * checkbox summarising the default value that currently applies. The preferences come from an XML
 * resource in onCreate, and updateSummaries then fills every summary once by reading stored
 * defaults from AppSettings. Each summary formats the disc-title, movie and sometimes TV-series
 * defaults into one string resource, turning empty or unknown stored values into "not specified".
 * The fragment listens for preference changes while resumed, registering in onResume and
 * unregistering in onPause.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

public class MovieDetailsCustomizationFragment extends BaseSettingsFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.MOVIE_DETAILS_PAGE_CUSTOMIZATION_SETTING;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.SETTINGS_ITEM;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before updateSummaries, since findPreference returns nothing until these
		// preferences are loaded.
		addPreferencesFromResource(R.xml.movie_details_page_customization);

		// Summaries are computed here only, from the values stored when the screen is created.
		updateSummaries();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached to the container here (attachToRoot false); the fragment
		// framework adds it.
		return inflater.inflate(R.layout.settings, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so no listener remains after the screen leaves
		// the foreground.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing the menu removes every options-menu item while this screen is shown.
		menu.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The body is empty, so a change seen while resumed does not alter any summary.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	/**
	 * Each setter looks up its preference by key and sets its summary; the rating part of the
	 * rating preference is hidden last.
	 */
	private void updateSummaries() {
		setCollectionNumberSummary();
		setLocationSummary();
		setNotesSummary();
		setInvisibleToFriendsSummary();
		setExcludeOnlineSummary();
		setGroupSummary();
		setPurchasedSummary();
		// Hide rating
		hideRatingPreference();
	}

	@Override
	public int getTitleResId() {
		return R.string.movie_details_page_customization_setting;
	}

	private void setCollectionNumberSummary() {
		Preference pref = findPreference("PersonalizationPromptCollectionNumberIsVisible");
		// Each of the three keys defaults to "NextNumber" when unset; that value shows next_number
		// and any other stored value shows not_specified.
		pref.setSummary(String
				.format(getString(R.string.default_value_disc_titles_movie_tv_series),
						"NextNumber"
								.equals(AppSettings
										.getInstance()
										.getPreferences()
										.getString(
												"DiscTitlesCollectionNumberDefaultValue",
												"NextNumber")) ? getString(R.string.next_number) : getString(R.string.not_specified),
						"NextNumber"
								.equals(AppSettings
										.getInstance()
										.getPreferences()
										.getString(
												"MovieCollectionNumberDefaultValue",
												"NextNumber")) ? getString(R.string.next_number) : getString(R.string.not_specified),
						"NextNumber".equals(AppSettings
								.getInstance()
								.getPreferences()
								.getString(
										"TvSeriesCollectionNumberDefaultValue",
										"NextNumber")) ? getString(R.string.next_number) : getString(R.string.not_specified)));
	}

	/**
	 * Each default is tri-state: empty or unset shows not_specified, "1" shows yes and any other
	 * value shows no; for example "0" shows no.
	 */
	private void setExcludeOnlineSummary() {
		Preference pref = findPreference("PersonalizationPromptExcludeOnlineCollectionIsVisible");
		// The ternaries nest right to left, so the isEmpty test runs first and the "1" comparison
		// only applies to non-empty values.
		pref.setSummary(String
				.format(
						getString(R.string.default_value_disc_titles_movie),
						TextUtils.isEmpty(AppSettings.getInstance().getPreferences()
								.getString(
										"DiscTitlesExcludeOnlineCollectionDefaultValue",
										"")) ? getString(R.string.not_specified) : "1"
								.equals(AppSettings
										.getInstance()
										.getPreferences()
										.getString(
												"DiscTitlesExcludeOnlineCollectionDefaultValue",
												"")) ? getString(R.string.yes) : getString(R.string.no),
						TextUtils.isEmpty(AppSettings.getInstance().getPreferences()
								.getString("MovieExcludeOnlineCollectionDefaultValue",
										"")) ? getString(R.string.not_specified) : "1"
								.equals(AppSettings
										.getInstance()
										.getPreferences()
										.getString(
												"MovieExcludeOnlineCollectionDefaultValue",
												"")) ? getString(R.string.yes) : getString(R.string.no)));
	}

	private void setGroupSummary() {
		CheckBoxPreference pref = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptGroupIsVisible");
		// Maps stored group keys to display names; every default key falls back to "Owned" when
		// unset.
		HashMap<String, String> groupsNames = MovieDatabase.getInstance()
				.getGroupNames(this.getActivity());
		// A key missing from the name map gives null, which String.format renders as the text
		// "null".
		pref.setSummary(String
				.format(getString(R.string.default_value_disc_titles_movie_tv_series),
						groupsNames
								.get(AppSettings
										.getInstance()
										.getPreferences()
										.getString(
												"DefaultGroupForDiscTitlesSetting",
												"Owned")),
						groupsNames
								.get(AppSettings
										.getInstance()
										.getPreferences()
										.getString(
												"DefaultGroupForMovieTitlesSetting",
												"Owned")),
						groupsNames.get(AppSettings
								.getInstance()
								.getPreferences()
								.getString("DefaultGroupForTVSeriesSetting",
										"Owned"))));
	}

	/**
	 * Uses the same tri-state rule as the exclude-online summary: empty shows not_specified, "1"
	 * yes, anything else no.
	 */
	private void setInvisibleToFriendsSummary() {
		Preference pref = findPreference("PersonalizationPromptInvisibleToFriendsIsVisible");
		pref.setSummary(String
				.format(
						getString(R.string.default_value_disc_titles_movie),
						TextUtils.isEmpty(AppSettings.getInstance().getPreferences()
								.getString(
										"DiscTitlesInvisibleToFriendsDefaultValue",
										"")) ? getString(R.string.not_specified) : "1"
								.equals(AppSettings
										.getInstance()
										.getPreferences()
										.getString(
												"DiscTitlesInvisibleToFriendsDefaultValue",
												"")) ? getString(R.string.yes) : getString(R.string.no),
						TextUtils.isEmpty(AppSettings.getInstance().getPreferences()
								.getString("MovieInvisibleToFriendsDefaultValue",
										"")) ? getString(R.string.not_specified) : "1"
								.equals(AppSettings
										.getInstance()
										.getPreferences()
										.getString(
												"MovieInvisibleToFriendsDefaultValue",
												"")) ? getString(R.string.yes) : getString(R.string.no)));
	}

	/**
	 * The stored location text is shown as-is, or not_specified when it is empty or unset.
	 */
	private void setLocationSummary() {
		Preference pref = findPreference("PersonalizationPromptLocationIsVisible");
		pref.setSummary(String
				.format(
						getString(R.string.default_value_disc_titles_movie),
						TextUtils.isEmpty(AppSettings.getInstance().getPreferences()
								.getString("DiscTitlesLocationDefaultValue",
										"")) ? getString(R.string.not_specified) : AppSettings
								.getInstance().getPreferences()
								.getString("DiscTitlesLocationDefaultValue", ""),
						TextUtils.isEmpty(AppSettings.getInstance().getPreferences()
								.getString("MovieLocationDefaultValue", "")) ? getString(R.string.not_specified) : AppSettings
								.getInstance().getPreferences()
								.getString("MovieLocationDefaultValue", "")));
	}

	/**
	 * The stored note text is shown as-is, or not_specified when it is empty or unset.
	 */
	private void setNotesSummary() {
		Preference pref = findPreference("PersonalizationPromptNotesIsVisible");
		pref.setSummary(String
				.format(
						getString(R.string.default_value_disc_titles_movie),
						TextUtils.isEmpty(AppSettings.getInstance().getPreferences()
								.getString("DiscTitlesNotesDefaultValue", "")) ? getString(R.string.not_specified) : AppSettings
								.getInstance().getPreferences()
								.getString("DiscTitlesNotesDefaultValue", ""),
						TextUtils.isEmpty(AppSettings.getInstance().getPreferences()
								.getString("MovieNotesDefaultValue", "")) ? getString(R.string.not_specified) : AppSettings
								.getInstance().getPreferences()
								.getString("MovieNotesDefaultValue", "")));
	}

	/**
	 * Both defaults fall back to "NotSpecified"; that value shows not_specified and any other
	 * value shows current_date.
	 */
	private void setPurchasedSummary() {
		MyMoviesCheckBoxPreference pref = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptPurchasedIsVisible");
		String purchaseDateDefaultValue = AppSettings
				.getInstance()
				.getPreferences()
				.getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified");
		// Starts as current_date and is replaced only when the stored value equals "NotSpecified".
		String discTitlesPurchaseDateSummary = getString(R.string.current_date);
		if ("NotSpecified".equals(purchaseDateDefaultValue)) {
			discTitlesPurchaseDateSummary = getString(R.string.not_specified);
		}
		purchaseDateDefaultValue = AppSettings.getInstance().getPreferences()
				.getString("MoviePurchaseDateDefaultValue", "NotSpecified");
		String movieTitlesPurchaseDateSummary = getString(R.string.current_date);
		if ("NotSpecified".equals(purchaseDateDefaultValue)) {
			movieTitlesPurchaseDateSummary = getString(R.string.not_specified);
		}
		pref.setSummary(String.format(
				getString(R.string.purchase_date_default_value_disc_titles_movie),
				discTitlesPurchaseDateSummary, movieTitlesPurchaseDateSummary));
	}

	/**
	 * Uses the custom checkbox preference's own setter to hide its rating view while keeping the
	 * checkbox.
	 */
	private void hideRatingPreference() {
		MyMoviesCheckBoxPreference pref = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptRatingIsVisible");
		pref.setRatingVisibility(View.GONE);
	}
	
	@Override
	public Bundle createArguments() {
		// Returns an empty Bundle, so this screen needs no arguments.
		return new Bundle();
	}
}
