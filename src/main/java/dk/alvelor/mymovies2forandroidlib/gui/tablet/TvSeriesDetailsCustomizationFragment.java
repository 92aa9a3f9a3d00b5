/*
 * Settings screen of checkbox rows choosing which prompts appear on a details page. Most rows get
 * a summary describing default values read from the default shared preferences. The summaries are
 * built once in onCreate, after the preference XML is inflated. A shared preference listener is
 * registered between onResume and onPause, but its callback is empty, so stored changes show up
 * only when the fragment is created again.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

public class TvSeriesDetailsCustomizationFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in onCreate before updateSummaries; every update method reads through it, so it
     * must be set first.
     */
    private SharedPreferences preferences = null;

    private void updateSummaries() {
        updateCollectionNumberSummary();
        updateLocationSummary();
        updateNotesSummary();
        updateInvisibleToFriendsSummary();
        updateExcludeOnlineSummary();
        updateGroupSummary();
        updatePurchasedSummary();
        hideRating();
    }

    /**
     * For each of the three keys, a stored "NextNumber" or a missing key (the default is
     * "NextNumber") shows the next-number text. Any other stored value shows not specified. For
     * example, disc "NextNumber", movie set to something else, and TV missing gives next number,
     * not specified, next number.
     */
    private void updateCollectionNumberSummary() {
        Preference p = findPreference("PersonalizationPromptCollectionNumberIsVisible");
        p.setSummary(String.format(getString(R.string.default_value_disc_titles_movie_tv_series),
                "NextNumber".equals(preferences.getString("DiscTitlesCollectionNumberDefaultValue", "NextNumber")) ? getString(R.string.next_number) : getString(R.string.not_specified),
                "NextNumber".equals(preferences.getString("MovieCollectionNumberDefaultValue", "NextNumber")) ? getString(R.string.next_number) : getString(R.string.not_specified),
                "NextNumber".equals(preferences.getString("TvSeriesCollectionNumberDefaultValue", "NextNumber")) ? getString(R.string.next_number) : getString(R.string.not_specified)
        ));
    }

    /**
     * Each of the two keys maps to three states: missing or empty gives not specified, "1" gives
     * yes, and any other value, such as "0", gives no.
     */
    private void updateExcludeOnlineSummary() {
        Preference p = findPreference("PersonalizationPromptExcludeOnlineCollectionIsVisible");
        p.setSummary(String.format(getString(R.string.default_value_disc_titles_movie),
                TextUtils.isEmpty(preferences.getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "")) ? getString(R.string.not_specified) : "1".equals(preferences.getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no),
                TextUtils.isEmpty(preferences.getString("MovieExcludeOnlineCollectionDefaultValue", "")) ? getString(R.string.not_specified) : "1".equals(preferences.getString("MovieExcludeOnlineCollectionDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no)
        ));
    }

    /**
     * Each stored group key, "Owned" when missing, is looked up in the map from getGroupNames. A
     * key absent from the map yields null, which String.format prints as the text null.
     */
    private void updateGroupSummary() {
        CheckBoxPreference p = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptGroupIsVisible");
        HashMap<String, String> ht = MovieDatabase.getInstance().getGroupNames(getActivity());
        p.setSummary(String.format(getString(R.string.default_value_disc_titles_movie_tv_series),
                ht.get(preferences.getString("DefaultGroupForDiscTitlesSetting", "Owned")),
                ht.get(preferences.getString("DefaultGroupForMovieTitlesSetting", "Owned")),
                ht.get(preferences.getString("DefaultGroupForTVSeriesSetting", "Owned"))));
    }

    /**
     * Same three-state mapping as the exclude-online summary: empty is not specified, "1" is yes,
     * anything else is no.
     */
    private void updateInvisibleToFriendsSummary() {
        Preference p = findPreference("PersonalizationPromptInvisibleToFriendsIsVisible");
        p.setSummary(String.format(getString(R.string.default_value_disc_titles_movie),
                TextUtils.isEmpty(preferences.getString("DiscTitlesInvisibleToFriendsDefaultValue", "")) ? getString(R.string.not_specified) : "1".equals(preferences.getString("DiscTitlesInvisibleToFriendsDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no),
                TextUtils.isEmpty(preferences.getString("MovieInvisibleToFriendsDefaultValue", "")) ? getString(R.string.not_specified) : "1".equals(preferences.getString("MovieInvisibleToFriendsDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no)
        ));
    }

    /**
     * The stored location text is shown as is, and an empty or missing value shows not specified.
     */
    private void updateLocationSummary() {
        Preference p = findPreference("PersonalizationPromptLocationIsVisible");
        p.setSummary(String.format(getString(R.string.default_value_disc_titles_movie),
                TextUtils.isEmpty(preferences.getString("DiscTitlesLocationDefaultValue", "")) ? getString(R.string.not_specified) : preferences.getString("DiscTitlesLocationDefaultValue", ""),
                TextUtils.isEmpty(preferences.getString("MovieLocationDefaultValue", "")) ? getString(R.string.not_specified) : preferences.getString("MovieLocationDefaultValue", "")));
    }

    /**
     * Same rule as the location summary, applied to the two notes defaults.
     */
    private void updateNotesSummary() {
        Preference p = findPreference("PersonalizationPromptNotesIsVisible");
        p.setSummary(String.format(getString(R.string.default_value_disc_titles_movie),
                TextUtils.isEmpty(preferences.getString("DiscTitlesNotesDefaultValue", "")) ? getString(R.string.not_specified) : preferences.getString("DiscTitlesNotesDefaultValue", ""),
                TextUtils.isEmpty(preferences.getString("MovieNotesDefaultValue", "")) ? getString(R.string.not_specified) : preferences.getString("MovieNotesDefaultValue", "")));
    }

    /**
     * A stored "NotSpecified" or a missing key shows not specified. Any other value shows the
     * current-date label, so the stored value itself is never displayed.
     */
    private void updatePurchasedSummary() {
        MyMoviesCheckBoxPreference p = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptPurchasedIsVisible");
        p.setSummary(String.format(getString(R.string.purchase_date_default_value_disc_titles_movie),
                "NotSpecified".equals(preferences.getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified")) ? getString(R.string.not_specified) : getString(R.string.current_date),
                "NotSpecified".equals(preferences.getString("MoviePurchaseDateDefaultValue", "NotSpecified")) ? getString(R.string.not_specified) : getString(R.string.current_date)));
    }

    /**
     * The rating prompt row is shown without its rating bar.
     */
    private void hideRating() {
        MyMoviesCheckBoxPreference p = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptRatingIsVisible");
        // GONE removes the bar from the layout, so no space is left where it would be.
        p.setRatingVisibility(View.GONE);
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.TV_SERIES_DETAILS_PAGE_CUSTOMIZATION_SETTING;
    }

    @Override
	public int getTitleResId() {
        return R.string.tv_series_details_page_customization_setting;
    }

	@Override
	public Bundle createArguments() {
		// A new empty bundle is returned on each call; this screen passes no data back.
		return new Bundle();
	}

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The XML must be inflated before updateSummaries, because the summary methods look up
        // rows by key.
        addPreferencesFromResource(R.xml.tv_series_details_page_customization);
        updateSummaries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu leaves this screen with no option items.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Left empty, so changes made while the screen is visible do not refresh the summaries.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String s) {
    }
}
