/*
 * Shows the settings screen that controls which fields the personalization prompt displays, and
 * labels each field's checkbox with the default values stored for disc titles, movies and TV
 * series. onCreate loads the preference layout from XML and then fills every summary once through
 * updateSummaries. Each helper reads keys from the AppSettings preferences and formats them into a
 * localized template. The shared-preference listener is registered in onResume and unregistered in
 * onPause, so it is attached only while the fragment is resumed.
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

public class CustomizePersonalizationFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.CUSTOMIZE_PERSONALIZATION_DIALOG_SETTING;
    }

    @Override
    public int getTitleResId() {
        return R.string.customize_personalization_dialog;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public Bundle createArguments() {
        // No arguments are needed, because the screen reads everything it shows from stored
        // preferences.
        Bundle args = new Bundle();
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be loaded before updateSummaries runs, because every helper looks up its
        // preference with findPreference and uses the result directly. A key absent from the XML
        // would give null and a NullPointerException.
        addPreferencesFromResource(R.xml.customize_personalization_dialog);
        updateSummaries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so the preference store holds no reference
        // to this fragment as a listener while it is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the prepared menu removes every item, including any contributed by the host
        // activity, so this screen shows no option items.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * For each of the three types, the summary shows the next-number label when the stored value
     * is "NextNumber", which is also the fallback for a missing key. Any other stored string shows
     * the not-specified label. For example, a missing movie key yields the next-number text, while
     * an empty string yields not specified.
     */
    private void setCollectionNumberSummary() {
        Preference preference = findPreference("PersonalizationPromptCollectionNumberIsVisible");
        preference.setSummary(String.format(getString(R.string.default_value_disc_titles_movie_tv_series),
                "NextNumber".equals(AppSettings.getInstance().getPreferences().getString("DiscTitlesCollectionNumberDefaultValue", "NextNumber")) ?
                        getString(R.string.next_number) : getString(R.string.not_specified),
                "NextNumber".equals(AppSettings.getInstance().getPreferences().getString("MovieCollectionNumberDefaultValue", "NextNumber")) ?
                        getString(R.string.next_number) : getString(R.string.not_specified),
                "NextNumber".equals(AppSettings.getInstance().getPreferences().getString("TvSeriesCollectionNumberDefaultValue", "NextNumber")) ?
                        getString(R.string.next_number) : getString(R.string.not_specified)));
    }

    /**
     * Each type's exclude-online default has three outcomes: a missing or empty value shows not
     * specified, exactly "1" shows yes, and any other non-empty value, such as "0", shows no. The
     * key is read twice per type, once for the empty check and once for the comparison.
     */
    private void setExcludeOnlineSummary() {
        Preference preference = findPreference("PersonalizationPromptExcludeOnlineCollectionIsVisible");
        preference.setSummary(String.format(getString(R.string.default_value_disc_titles_movie_tv_series),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "")) ?
                        getString(R.string.not_specified) :
                        "1".equals(AppSettings.getInstance().getPreferences().getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "")) ?
                                getString(R.string.yes) :
                                getString(R.string.no),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("MovieExcludeOnlineCollectionDefaultValue", "")) ?
                        getString(R.string.not_specified) :
                        "1".equals(AppSettings.getInstance().getPreferences().getString("MovieExcludeOnlineCollectionDefaultValue", "")) ?
                                getString(R.string.yes) :
                                getString(R.string.no),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("TvSeriesExcludeOnlineCollectionDefaultValue", "")) ?
                        getString(R.string.not_specified) :
                        "1".equals(AppSettings.getInstance().getPreferences().getString("TvSeriesExcludeOnlineCollectionDefaultValue", "")) ?
                                getString(R.string.yes) :
                                getString(R.string.no)));
    }

    /**
     * Stored group keys default to "Owned" and are turned into display names through the map
     * returned by MovieDatabase.getGroupNames. The summary therefore shows each type's group name
     * rather than its key.
     */
    private void setGroupSummary() {
        CheckBoxPreference preference = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptGroupIsVisible");
        HashMap<String, String> values = MovieDatabase.getInstance().getGroupNames(getActivity());
        preference.setSummary(String.format(getString(R.string.default_value_disc_titles_movie_tv_series), values.get(AppSettings.getInstance().getPreferences().getString("DefaultGroupForDiscTitlesSetting", "Owned")),
                values.get(AppSettings.getInstance().getPreferences().getString("DefaultGroupForMovieTitlesSetting", "Owned")),
                values.get(AppSettings.getInstance().getPreferences().getString("DefaultGroupForTVSeriesSetting", "Owned"))));
    }

    /**
     * This follows the same three-way rule as the exclude-online summary: empty or missing gives
     * not specified, "1" gives yes, and anything else gives no.
     */
    private void setInvisibleToFriendsSummary() {
        Preference preference = findPreference("PersonalizationPromptInvisibleToFriendsIsVisible");
        preference.setSummary(String.format(getString(R.string.default_value_disc_titles_movie_tv_series),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("DiscTitlesInvisibleToFriendsDefaultValue", "")) ?
                        getString(R.string.not_specified) :
                        "1".equals(AppSettings.getInstance().getPreferences().getString("DiscTitlesInvisibleToFriendsDefaultValue", "")) ?
                                getString(R.string.yes) :
                                getString(R.string.no),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("MovieInvisibleToFriendsDefaultValue", "")) ?
                        getString(R.string.not_specified) :
                        "1".equals(AppSettings.getInstance().getPreferences().getString("MovieInvisibleToFriendsDefaultValue", "")) ?
                                getString(R.string.yes) :
                                getString(R.string.no),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("TvSeriesInvisibleToFriendsDefaultValue", "")) ?
                        getString(R.string.not_specified) :
                        "1".equals(AppSettings.getInstance().getPreferences().getString("TvSeriesInvisibleToFriendsDefaultValue", "")) ?
                                getString(R.string.yes) :
                                getString(R.string.no)));
    }

    /**
     * Only disc titles and movies are covered here, so this uses the two-value template. It shows
     * the stored location text itself, or the not-specified label when the value is missing or
     * empty.
     */
    private void setLocationSummary() {
        Preference preference = findPreference("PersonalizationPromptLocationIsVisible");
        preference.setSummary(String.format(getString(R.string.default_value_disc_titles_movie),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("DiscTitlesLocationDefaultValue", "")) ?
                        getString(R.string.not_specified) : AppSettings.getInstance().getPreferences().getString("DiscTitlesLocationDefaultValue", ""),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("MovieLocationDefaultValue", "")) ?
                        getString(R.string.not_specified) :	AppSettings.getInstance().getPreferences().getString("MovieLocationDefaultValue", "")));
    }

    /**
     * Notes defaults are free text, shown verbatim for each of the three types, with the
     * not-specified label used when a value is empty or missing.
     */
    private void setNotesSummary() {
        Preference preference = findPreference("PersonalizationPromptNotesIsVisible");
        preference.setSummary(String.format(getString(R.string.default_value_disc_titles_movie_tv_series),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("DiscTitlesNotesDefaultValue", "")) ?
                        getString(R.string.not_specified) : AppSettings.getInstance().getPreferences().getString("DiscTitlesNotesDefaultValue", ""),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("MovieNotesDefaultValue", "")) ?
                        getString(R.string.not_specified) :	AppSettings.getInstance().getPreferences().getString("MovieNotesDefaultValue", ""),
                TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("TvSeriesNotesDefaultValue", "")) ?
                        getString(R.string.not_specified) :	AppSettings.getInstance().getPreferences().getString("TvSeriesNotesDefaultValue", "")));
    }

    /**
     * Purchase date covers disc titles and movies only. A value of "NotSpecified", which is also
     * the fallback for a missing key, shows not specified. Any other stored value shows the
     * current-date label, so the summary names the rule rather than a concrete date.
     */
    private void setPurchasedSummary() {
        MyMoviesCheckBoxPreference preference = (MyMoviesCheckBoxPreference)findPreference("PersonalizationPromptPurchasedIsVisible");
        preference.setSummary(String.format(getString(R.string.purchase_date_default_value_disc_titles_movie),
                "NotSpecified".equals(AppSettings.getInstance().getPreferences().
                        getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified")) ?
                        getString(R.string.not_specified) : getString(R.string.current_date),
                "NotSpecified".equals(AppSettings.getInstance().getPreferences().
                        getString("MoviePurchaseDateDefaultValue", "NotSpecified")) ?
                        getString(R.string.not_specified) : getString(R.string.current_date)));
    }

    /**
     * This is called once from onCreate, after the XML is loaded. Each helper sets one preference
     * independently, so their order does not change the result.
     */
    private void updateSummaries() {
        setCollectionNumberSummary();
        setLocationSummary();
        setNotesSummary();
        setInvisibleToFriendsSummary();
        setExcludeOnlineSummary();
        setGroupSummary();
        setPurchasedSummary();
        hideRatingPreference();
    }

    private void hideRatingPreference() {
        // The rating preference uses the custom checkbox type. Its rating control is hidden with
        // View.GONE, which also frees the space it would take and leaves only the checkbox.
        MyMoviesCheckBoxPreference preference = (MyMoviesCheckBoxPreference)findPreference("PersonalizationPromptRatingIsVisible");
        preference.setRatingVisibility(View.GONE);
    }
}
