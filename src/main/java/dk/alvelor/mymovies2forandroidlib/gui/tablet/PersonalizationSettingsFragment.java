/*
 * Shows the personalization settings screen: three mutually exclusive prompt-mode checkboxes, plus
 * entries that open sub-screens for customizing the prompt dialog and the default personal values
 * for disc titles, movies and TV series. The chosen mode is stored as an int in the app's private
 * preferences, while every entry summary is built from values in the default shared preferences.
 * onCreate loads the preference XML and wires everything through setupPreferences. onResume
 * re-registers the change listener and refreshes any summary whose sub-screen the activity reports
 * as pending. onSharedPreferenceChanged keeps the three choices exclusive and shows the
 * dialog-customization category only in the enabled mode.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesSelectablePreference;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

public class PersonalizationSettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Private store named after the app, opened in onCreate; here it holds only the int prompt
     * mode under PromptForPersonalizationType.
     */
    private SharedPreferences appPreferences = null;
    /**
     * Default shared preferences, read by all four summary builders; it must be assigned before
     * setupPreferences runs, because that method calls them immediately.
     */
    private SharedPreferences defaultPreferences = null;

    /**
     * Kept as fields so that, once removed from the screen, they can be added back when the mode
     * switches to ENABLED; after removal findPreference can no longer reach them by key.
     */
    private PreferenceCategory personalizationSeparator = null;
    private PreferenceCategory customizeDialogCategory = null;

    /**
     * Pairs each prompt mode with the int persisted in appPreferences and the key of the checkbox
     * preference that selects it.
     */
    public enum PromptType {
        DISABLED(0, "PersonalizationDisabled"),
        GROUP_ONLY(1, "PersonalizationGroupOnly"),
        ENABLED(2, "PersonalizationEnabled");

        private int value;
        private String key;

        PromptType(int value, String key) {
            this.value = value;
            this.key = key;
        }

        public int getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        /**
         * Maps a stored int back to a mode, falling back to GROUP_ONLY. For example, 7 matches no
         * constant and yields GROUP_ONLY, the same result as a missing preference read with the
         * default of 1.
         */
        public static PromptType fromValue(int value) {
            for(PromptType promptType : values()) {
                if(promptType.getValue() == value)
                    return promptType;
            }
            return PromptType.GROUP_ONLY;
        }

        /**
         * Maps a checkbox key to its mode; a null, empty or unrecognized key gives GROUP_ONLY.
         */
        public static PromptType fromKey(String key) {
            if(TextUtils.isEmpty(key))
                return PromptType.GROUP_ONLY;

            for(PromptType promptType : values()) {
                if(!TextUtils.isEmpty(promptType.getKey()) && promptType.getKey().equals(key))
                    return promptType;
            }
            return PromptType.GROUP_ONLY;
        }

        /**
         * Returns the three checkbox keys in declaration order. onSharedPreferenceChanged uses
         * this list both to recognize a prompt checkbox and to uncheck the other two.
         */
        public static ArrayList<String> getAllKeys() {
            ArrayList<String> keys = new ArrayList<String>();

            for(PromptType promptType : values()) {
                if(!TextUtils.isEmpty(promptType.getKey())) {
                    keys.add(promptType.getKey());
                }
            }
            return keys;
        }
    }

    /**
     * Looks up the two categories, fills each entry summary, and attaches click handlers that ask
     * the hosting MainBaseActivity to show the matching sub-screen. It then syncs the three
     * checkboxes with the stored mode.
     */
    private void setupPreferences() {
        // must be called after addPreferencesFromResource
        personalizationSeparator = (PreferenceCategory) findPreference("PersonalizationPromptSeparator2");
        customizeDialogCategory = (PreferenceCategory) findPreference("CustomizePersonalizationDialogCategory");

        Preference customizePersonalizationDialogPreference = findPreference("CustomizePersonalizationDialog");
        // The summary is set here once; changes made later on the sub-screen reach it through
        // refreshCustomizeDialogSetting, which onResume calls.
        updateCustomizeDialogSummary();
        customizePersonalizationDialogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity)getActivity()).showScreen(ScreenType.CUSTOMIZE_PERSONALIZATION_DIALOG_SETTING, null);
                // Returning true marks the click as handled, so no further handling of it happens.
                return true;
            }
        });

        Preference discTitlesDefaultValuesPreference = findPreference("DiscTitlesPersonalDataDefaultValuesSetting");
        updateDiscTitlesDefaultsSummary();
        discTitlesDefaultValuesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity)getActivity()).showScreen(ScreenType.DISC_TITLES_PERSONAL_DATA_DEFAULT_VALUES_SETTING, null);
                return true;
            }
        });

        Preference moviesDefaultValuesPreference = findPreference("MoviePersonalDataDefaultValuesSetting");
        updateMovieDefaultsSummary();
        moviesDefaultValuesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity)getActivity()).showScreen(ScreenType.MOVIE_PERSONAL_DATA_DEFAULT_VALUES_SETTING, null);
                return true;
            }
        });

        Preference tvSeriesDefaultValuesPreference = findPreference("TVSeriesPersonalDataDefaultValuesSetting");
        updateTvSeriesDefaultsSummary();
        tvSeriesDefaultValuesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainBaseActivity)getActivity()).showScreen(ScreenType.TV_SERIES_PERSONAL_DATA_DEFAULT_VALUES_SETTING, null);
                return true;
            }
        });

        // A missing value defaults to GROUP_ONLY, so with nothing stored the group-only box is
        // checked and the customize category is hidden.
        PromptType promptType = PromptType.fromValue(appPreferences.getInt("PromptForPersonalizationType", PromptType.GROUP_ONLY.getValue()));
        // Each branch checks exactly one box and clears the other two, so the checkboxes reflect
        // the stored int even if their own persisted values disagree.
        switch(promptType) {
            case DISABLED:

                ((CheckBoxPreference)findPreference(PromptType.DISABLED.getKey())).setChecked(true);
                ((CheckBoxPreference)findPreference(PromptType.ENABLED.getKey())).setChecked(false);
                ((CheckBoxPreference)findPreference(PromptType.GROUP_ONLY.getKey())).setChecked(false);

                // Removed for DISABLED, as in the default branch; only ENABLED leaves the
                // separator and the customize category on screen. The field references stay valid,
                // so the listener can add them back.
                getPreferenceScreen().removePreference(personalizationSeparator);
                getPreferenceScreen().removePreference(customizeDialogCategory);

                break;
            case ENABLED:

                ((CheckBoxPreference)findPreference(PromptType.ENABLED.getKey())).setChecked(true);
                ((CheckBoxPreference)findPreference(PromptType.DISABLED.getKey())).setChecked(false);
                ((CheckBoxPreference)findPreference(PromptType.GROUP_ONLY.getKey())).setChecked(false);

                break;
            // Covers GROUP_ONLY, which is also what fromValue returns for any unknown int.
            default:

                ((CheckBoxPreference)findPreference(PromptType.GROUP_ONLY.getKey())).setChecked(true);
                ((CheckBoxPreference)findPreference(PromptType.ENABLED.getKey())).setChecked(false);
                ((CheckBoxPreference)findPreference(PromptType.DISABLED.getKey())).setChecked(false);

                getPreferenceScreen().removePreference(personalizationSeparator);
                getPreferenceScreen().removePreference(customizeDialogCategory);

                break;
        }
    }

    /**
     * Rebuilds the summary only when the activity's pending arguments match the customize-dialog
     * screen, consuming them before the update.
     */
    private void refreshCustomizeDialogSetting() {
        MainBaseActivity mainBaseActivity = (MainBaseActivity) getActivity();
        ScreenType customizePersonalizationDialogIfChangedScreen = ScreenType.CUSTOMIZE_PERSONALIZATION_DIALOG_SETTING;
        if (mainBaseActivity.matchesPendingArguments(customizePersonalizationDialogIfChangedScreen)) {
            mainBaseActivity.consumePendingArguments();
            updateCustomizeDialogSummary();
        }
    }

    /**
     * Same pattern as refreshCustomizeDialogSetting, keyed to the disc-titles defaults screen.
     */
    private void refreshDiscTitlesDefaultsSetting() {
        MainBaseActivity mainBaseActivity = (MainBaseActivity) getActivity();
        ScreenType discTitlesPersonalDataDefaultValuesSettingScreen = ScreenType.DISC_TITLES_PERSONAL_DATA_DEFAULT_VALUES_SETTING;
        if (mainBaseActivity.matchesPendingArguments(discTitlesPersonalDataDefaultValuesSettingScreen)) {
            mainBaseActivity.consumePendingArguments();
            updateDiscTitlesDefaultsSummary();
        }
    }

    /**
     * Same pattern, keyed to the movie defaults screen.
     */
    private void refreshMovieDefaultsSetting() {
        MainBaseActivity mainBaseActivity = (MainBaseActivity) getActivity();
        ScreenType moviePersonalDataDefaultValuesSettingScreen = ScreenType.MOVIE_PERSONAL_DATA_DEFAULT_VALUES_SETTING;
        if (mainBaseActivity.matchesPendingArguments(moviePersonalDataDefaultValuesSettingScreen)) {
            mainBaseActivity.consumePendingArguments();
            updateMovieDefaultsSummary();
        }
    }

    /**
     * Same pattern, keyed to the TV-series defaults screen.
     */
    private void refreshTvSeriesDefaultsSetting() {
        MainBaseActivity mainBaseActivity = (MainBaseActivity) getActivity();
        ScreenType tvSeriesPersonalDataDefaultValuesSettingScreen = ScreenType.TV_SERIES_PERSONAL_DATA_DEFAULT_VALUES_SETTING;
        if (mainBaseActivity.matchesPendingArguments(tvSeriesPersonalDataDefaultValuesSettingScreen)) {
            mainBaseActivity.consumePendingArguments();
            updateTvSeriesDefaultsSummary();
        }
    }

    /**
     * Lists the fields the personalization dialog will show. Each of the nine visibility flags
     * defaults to true, so with nothing stored all nine labels appear. Every label is appended
     * with a trailing comma and space, which is trimmed at the end.
     */
    private void updateCustomizeDialogSummary() {
        String customizeDialogSummary = "";

        boolean groupPromptGroupIsVisible = defaultPreferences.getBoolean("PersonalizationPromptGroupIsVisible", true);
        if (groupPromptGroupIsVisible) {
            customizeDialogSummary += getString(R.string.details_group) + ", ";
        }

        boolean promptCollectionNumberIsVisible = defaultPreferences.getBoolean("PersonalizationPromptCollectionNumberIsVisible", true);
        if (promptCollectionNumberIsVisible) {
            customizeDialogSummary += getString(R.string.details_columns) + ", ";
        }

        boolean promptPurchasedIsVisible = defaultPreferences.getBoolean("PersonalizationPromptPurchasedIsVisible", true);
        if (promptPurchasedIsVisible) {
            customizeDialogSummary += getString(R.string.purchased) + ", ";
        }

        boolean promptValueIsVisible = defaultPreferences.getBoolean("PersonalizationPromptValueIsVisible", true);
        if (promptValueIsVisible) {
            customizeDialogSummary += getString(R.string.value) + ", ";
        }

        boolean promptLocationIsVisible = defaultPreferences.getBoolean("PersonalizationPromptLocationIsVisible", true);
        if (promptLocationIsVisible) {
            customizeDialogSummary += getString(R.string.location) + ", ";
        }

        boolean promptNotesIsVisible = defaultPreferences.getBoolean("PersonalizationPromptNotesIsVisible", true);
        if (promptNotesIsVisible) {
            customizeDialogSummary += getString(R.string.notes) + ", ";
        }

        boolean promptInvisibleToFriendsIsVisible = defaultPreferences.getBoolean("PersonalizationPromptInvisibleToFriendsIsVisible", true);
        if (promptInvisibleToFriendsIsVisible) {
            customizeDialogSummary += getString(R.string.details_invisible_to_friends) + ", ";
        }

        boolean promptExcludeOnlineCollectionIsVisible = defaultPreferences.getBoolean("PersonalizationPromptExcludeOnlineCollectionIsVisible", true);
        if (promptExcludeOnlineCollectionIsVisible) {
            customizeDialogSummary += getString(R.string.details_exclude_online_collection) + ", ";
        }

        boolean promptRatingIsVisible = defaultPreferences.getBoolean("PersonalizationPromptRatingIsVisible", true);
        if (promptRatingIsVisible) {
            customizeDialogSummary += getString(R.string.rating) + ", ";
        }

        Preference customizePersonalizationDialogPreference = findPreference("CustomizePersonalizationDialog");
        // Empty only when every flag is false; in that case the separate empty-summary string is
        // used instead of formatting an empty list.
        if(TextUtils.isEmpty(customizeDialogSummary)) {
            customizePersonalizationDialogPreference.setSummary(getString(R.string.customize_personalization_dialog_summary_empty));
        } else {
            // Example: with only two labels visible, A and B, the text is "A, B, ", and cutting
            // the last two characters leaves "A, B", which is inserted into the summary format
            // string.
            customizeDialogSummary = customizeDialogSummary.substring(0, customizeDialogSummary.length() - 2); // remove last comma and space
            customizePersonalizationDialogPreference.setSummary(String.format(getString(R.string.customize_personalization_dialog_summary), customizeDialogSummary));
        }
    }

    /**
     * Lists only the fields whose default differs from the baseline: a group other than Owned, a
     * collection number other than NextNumber, a non-empty location, notes, invisible-to-friends
     * or exclude-online value, and a purchase date of CurrentDate.
     */
    private void updateDiscTitlesDefaultsSummary() {
        String discTitlesPersonalDataDefaultValuesSummary = "";

        String defaultGroupForDiscTitlesSetting = defaultPreferences.getString("DefaultGroupForDiscTitlesSetting", "Owned");
        if(!"Owned".equals(defaultGroupForDiscTitlesSetting)) {
            discTitlesPersonalDataDefaultValuesSummary += getString(R.string.details_group) + ", ";
        }

        String discTitlesCollectionNumberDefaultValue = defaultPreferences.getString("DiscTitlesCollectionNumberDefaultValue", "NextNumber");
        if(!"NextNumber".equals(discTitlesCollectionNumberDefaultValue)) {
            discTitlesPersonalDataDefaultValuesSummary += getString(R.string.details_columns) + ", ";
        }

        String discTitlesLocationDefaultValue = defaultPreferences.getString("DiscTitlesLocationDefaultValue", "");
        if(!TextUtils.isEmpty(discTitlesLocationDefaultValue)) {
            discTitlesPersonalDataDefaultValuesSummary += getString(R.string.location) + ", ";
        }

        String discTitlesNotesDefaultValue = defaultPreferences.getString("DiscTitlesNotesDefaultValue", "");
        if(!TextUtils.isEmpty(discTitlesNotesDefaultValue)) {
            discTitlesPersonalDataDefaultValuesSummary += getString(R.string.notes) + ", ";
        }

        String discTitlesInvisibleToFriendsDefaultValue = defaultPreferences.getString("DiscTitlesInvisibleToFriendsDefaultValue", "");
        if(!TextUtils.isEmpty(discTitlesInvisibleToFriendsDefaultValue)) {
            discTitlesPersonalDataDefaultValuesSummary += getString(R.string.details_invisible_to_friends) + ", ";
        }

        String discTitlesExcludeOnlineCollectionDefaultValue = defaultPreferences.getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "");
        if(!TextUtils.isEmpty(discTitlesExcludeOnlineCollectionDefaultValue)) {
            discTitlesPersonalDataDefaultValuesSummary += getString(R.string.details_exclude_online_collection) + ", ";
        }

        String discTitlesPurchaseDateDefaultValue = defaultPreferences.getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified");
        // Only the exact value CurrentDate adds the label; NotSpecified or any other value adds
        // nothing, unlike the checks above that react to any difference.
        if("CurrentDate".equals(discTitlesPurchaseDateDefaultValue)) {
            discTitlesPersonalDataDefaultValuesSummary += getString(R.string.purchase_date) + ", ";
        }

        Preference discTitlesDefaultValuesPreference = findPreference("DiscTitlesPersonalDataDefaultValuesSetting");
        // Empty when every value is still at its baseline, which selects the shared empty-summary
        // text.
        if(TextUtils.isEmpty(discTitlesPersonalDataDefaultValuesSummary)) {
            discTitlesDefaultValuesPreference.setSummary(getString(R.string.customize_personalization_default_values_summary_empty));
        } else {
            discTitlesPersonalDataDefaultValuesSummary = discTitlesPersonalDataDefaultValuesSummary.substring(0, discTitlesPersonalDataDefaultValuesSummary.length() - 2); // remove last comma and space
            discTitlesDefaultValuesPreference.setSummary(String.format(getString(R.string.customize_personalization_default_values_summary), discTitlesPersonalDataDefaultValuesSummary));
        }
    }

    /**
     * Same rules as the disc-titles summary, applied to the movie-specific keys.
     */
    private void updateMovieDefaultsSummary() {
        String moviePersonalDataDefaultValuesSummary = "";

        String defaultGroupForMovieTitlesSetting = defaultPreferences.getString("DefaultGroupForMovieTitlesSetting", "Owned");
        if(!"Owned".equals(defaultGroupForMovieTitlesSetting)) {
            moviePersonalDataDefaultValuesSummary += getString(R.string.details_group) + ", ";
        }

        String movieCollectionNumberDefaultValue = defaultPreferences.getString("MovieCollectionNumberDefaultValue", "NextNumber");
        if(!"NextNumber".equals(movieCollectionNumberDefaultValue)) {
            moviePersonalDataDefaultValuesSummary += getString(R.string.details_columns) + ", ";
        }

        String movieLocationDefaultValue = defaultPreferences.getString("MovieLocationDefaultValue", "");
        if(!TextUtils.isEmpty(movieLocationDefaultValue)) {
            moviePersonalDataDefaultValuesSummary += getString(R.string.location) + ", ";
        }

        String movieNotesDefaultValue = defaultPreferences.getString("MovieNotesDefaultValue", "");
        if(!TextUtils.isEmpty(movieNotesDefaultValue)) {
            moviePersonalDataDefaultValuesSummary += getString(R.string.notes) + ", ";
        }

        String movieInvisibleToFriendsDefaultValue = defaultPreferences.getString("MovieInvisibleToFriendsDefaultValue", "");
        if(!TextUtils.isEmpty(movieInvisibleToFriendsDefaultValue)) {
            moviePersonalDataDefaultValuesSummary += getString(R.string.details_invisible_to_friends) + ", ";
        }

        String movieExcludeOnlineCollectionDefaultValue = defaultPreferences.getString("MovieExcludeOnlineCollectionDefaultValue", "");
        if(!TextUtils.isEmpty(movieExcludeOnlineCollectionDefaultValue)) {
            moviePersonalDataDefaultValuesSummary += getString(R.string.details_exclude_online_collection) + ", ";
        }

        String moviePurchaseDateDefaultValue = defaultPreferences.getString("MoviePurchaseDateDefaultValue", "NotSpecified");
        if("CurrentDate".equals(moviePurchaseDateDefaultValue)) {
            moviePersonalDataDefaultValuesSummary += getString(R.string.purchase_date) + ", ";
        }

        Preference moviesDefaultValuesPreference = findPreference("MoviePersonalDataDefaultValuesSetting");
        if(TextUtils.isEmpty(moviePersonalDataDefaultValuesSummary)) {
            moviesDefaultValuesPreference.setSummary(getString(R.string.customize_personalization_default_values_summary_empty));
        } else {
            moviePersonalDataDefaultValuesSummary = moviePersonalDataDefaultValuesSummary.substring(0, moviePersonalDataDefaultValuesSummary.length() - 2); // remove last comma and space
            moviesDefaultValuesPreference.setSummary(String.format(getString(R.string.customize_personalization_default_values_summary), moviePersonalDataDefaultValuesSummary));
        }
    }

    /**
     * Checks five values; unlike the disc and movie summaries, it has no location or purchase-date
     * check.
     */
    private void updateTvSeriesDefaultsSummary() {
        String tvSeriesPersonalDataDefaultValuesSummary = "";

        String defaultGroupForTVSeriesSetting = defaultPreferences.getString("DefaultGroupForTVSeriesSetting", "Owned");
        if(!"Owned".equals(defaultGroupForTVSeriesSetting)) {
            tvSeriesPersonalDataDefaultValuesSummary += getString(R.string.details_group) + ", ";
        }

        String tvSeriesCollectionNumberDefaultValue = defaultPreferences.getString("TvSeriesCollectionNumberDefaultValue", "NextNumber");
        if(!"NextNumber".equals(tvSeriesCollectionNumberDefaultValue)) {
            tvSeriesPersonalDataDefaultValuesSummary += getString(R.string.details_columns) + ", ";
        }

        String tvSeriesNotesDefaultValue = defaultPreferences.getString("TvSeriesNotesDefaultValue", "");
        if(!TextUtils.isEmpty(tvSeriesNotesDefaultValue)) {
            tvSeriesPersonalDataDefaultValuesSummary += getString(R.string.notes) + ", ";
        }

        String tvSeriesInvisibleToFriendsDefaultValue = defaultPreferences.getString("TvSeriesInvisibleToFriendsDefaultValue", "");
        if(!TextUtils.isEmpty(tvSeriesInvisibleToFriendsDefaultValue)) {
            tvSeriesPersonalDataDefaultValuesSummary += getString(R.string.details_invisible_to_friends) + ", ";
        }

        String tvSeriesExcludeOnlineCollectionDefaultValue = defaultPreferences.getString("TvSeriesExcludeOnlineCollectionDefaultValue", "");
        if(!TextUtils.isEmpty(tvSeriesExcludeOnlineCollectionDefaultValue)) {
            tvSeriesPersonalDataDefaultValuesSummary += getString(R.string.details_exclude_online_collection) + ", ";
        }

        Preference tvSeriesDefaultValuesPreference = findPreference("TVSeriesPersonalDataDefaultValuesSetting");
        if(TextUtils.isEmpty(tvSeriesPersonalDataDefaultValuesSummary)) {
            tvSeriesDefaultValuesPreference.setSummary(getString(R.string.customize_personalization_default_values_summary_empty));
        } else {
            tvSeriesPersonalDataDefaultValuesSummary = tvSeriesPersonalDataDefaultValuesSummary.substring(0, tvSeriesPersonalDataDefaultValuesSummary.length() - 2); // remove last comma and space
            tvSeriesDefaultValuesPreference.setSummary(String.format(getString(R.string.customize_personalization_default_values_summary), tvSeriesPersonalDataDefaultValuesSummary));
        }
    }



    // ----------------------------------------------------------------------------------------------------
    // Customizable members
    // ----------------------------------------------------------------------------------------------------

    @Override
    public ScreenType getSettingType() {
        // Reports this fragment's screen type.
        return ScreenType.PERSONALIZATION_SETTINGS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }



    // ----------------------------------------------------------------------------------------------------
    // Fragment members
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both stores are assigned before addPreferencesFromResource and setupPreferences, since
        // setupPreferences reads them right away.
        appPreferences = getActivity().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Must come before setupPreferences, which looks up and casts preferences created from
        // this XML.
        addPreferencesFromResource(R.xml.prompt_for_personalization);

        setupPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the view is returned unattached and the fragment machinery
        // adds it to the container.
        View v = inflater.inflate(R.layout.settings, container, false);
        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item, so this screen contributes no options-menu actions.
        menu.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered while paused, so changes made elsewhere are not handled here until onResume
        // registers again and refreshes the summaries.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume, paired with the unregister in onPause so the listener is
        // never registered twice.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Runs on each resume, which includes returning from a sub-screen opened by the click
        // handlers; each summary updates only if its pending argument matches.
        refreshCustomizeDialogSetting();

        refreshDiscTitlesDefaultsSetting();
        refreshMovieDefaultsSetting();
        refreshTvSeriesDefaultsSetting();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Handles two kinds of key: the three prompt checkboxes, and any other key whose
        // preference is a ListPreference.
        ArrayList<String> allKeys = PromptType.getAllKeys();
        if(allKeys.contains(key)) {
            // Only the box that became checked drives the logic. A box turning false, including
            // the others cleared below if that write calls back here, changes nothing.
            if (sharedPreferences.getBoolean(key, false)) {
                for (int i = 0; i < allKeys.size(); i++) {
                    if (!allKeys.get(i).equals(key)) {
                        // All other preferences should be unchecked
                        ((MyMoviesSelectablePreference) findPreference(allKeys.get(i))).persistChecked(false);
                    }
                }

                // The key is known to be in allKeys here, so fromKey returns its exact mode rather
                // than the fallback.
                PromptType promptType = PromptType.fromKey(key);

                if(promptType == PromptType.DISABLED) {
                    // The null checks avoid removing a category that is already absent, or adding
                    // one twice, when the same mode is selected again.
                    if (findPreference("PersonalizationPromptSeparator2") != null) {
                        getPreferenceScreen().removePreference(personalizationSeparator);
                    }
                    if (findPreference("CustomizePersonalizationDialogCategory") != null) {
                        getPreferenceScreen().removePreference(customizeDialogCategory);
                    }
                } else if(promptType == PromptType.ENABLED) {
                    if (findPreference("PersonalizationPromptSeparator2") == null) {
                        // Re-adds the instances kept in the fields, because they can no longer be
                        // found by key after removal.
                        getPreferenceScreen().addItemFromInflater(personalizationSeparator);
                    }
                    if (findPreference("CustomizePersonalizationDialogCategory") == null) {
                        getPreferenceScreen().addItemFromInflater(customizeDialogCategory);
                    }
                } else {
                    if (findPreference("PersonalizationPromptSeparator2") != null) {
                        getPreferenceScreen().removePreference(personalizationSeparator);
                    }
                    if (findPreference("CustomizePersonalizationDialogCategory") != null) {
                        getPreferenceScreen().removePreference(customizeDialogCategory);
                    }
                }

                // Persists the int that setupPreferences reads on the next onCreate, so the same
                // mode is restored; apply writes in the background.
                appPreferences.edit().putInt("PromptForPersonalizationType", promptType.getValue()).apply();
            }
        } else {
            Preference preference = findPreference(key);
            // For a list setting, the summary is replaced by the label of its chosen entry.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            }
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.prompt_for_personalization;
    }

}
