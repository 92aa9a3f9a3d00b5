/*
 * Edits the stored default values used for disc titles (group, collection number, purchase date,
 * location, notes, invisible-to-friends and exclude-online flags) and shows each as its row's
 * summary. onCreate loads the preference XML, then fills the group arrays, then binds every row.
 * Most rows open a DialogHelper dialog whose callback writes the chosen string into AppSettings
 * preferences with apply() and then refreshes that row's summary. Notes instead open the
 * MOVIE_DETAILS_EDITTEXT screen, and its result is read back from the activity's pending arguments
 * in onResume. The shared-preference listener is registered in onResume and removed in onPause, so
 * it only refreshes the group summary while the screen is resumed.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

public class DiscTitlesDefaultsSettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Group keys stored as ListPreference values, filled by loadGroupLists. ListPreference pairs
     * values with entries by index, so this array and entries must have the same length and order.
     */
    private String[] entryValues = null;
    private String[] entries = null;

    /**
     * Bind the current preferences to the ui elements
     */
    private void bindPreferences() {

        // Default group
        ListPreference defaultGroup = (ListPreference) findPreference("DefaultGroupForDiscTitlesSetting");
        // The arrays are only set here, so loadGroupLists has to run before bindPreferences.
        defaultGroup.setEntries(entries);
        defaultGroup.setEntryValues(entryValues);
        // With no stored group, the first key is selected and persisted. This assumes the database
        // returned at least one group key.
        if (defaultGroup.getValue() == null) {
            defaultGroup.setValueIndex(0);
        }
        defaultGroup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the ListPreference store newValue. onSharedPreferenceChanged
                // also calls updateDefaultGroupSummary once a ListPreference key changes in the
                // screen's shared preferences.
                updateDefaultGroupSummary();
                return true;
            }
        });
        updateDefaultGroupSummary();

        Preference collectionNumber = (Preference) findPreference("DiscTitlesCollectionNumberDefaultValue");
        collectionNumber.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Labels and stored codes are paired by position: "NextNumber" shows next_number
                // and "NotSpecified" shows not_specified. The currently stored code, defaulting to
                // "NextNumber", is passed in as the current choice.
                DialogHelper.showSingleChoiceDialog(getActivity(),
                        getString(R.string.details_columns),
                        new CharSequence[] { getString(R.string.next_number), getString(R.string.not_specified) },
                        new String[] { "NextNumber", "NotSpecified" },
                        AppSettings.getInstance().getPreferences().getString("DiscTitlesCollectionNumberDefaultValue", "NextNumber"), new DialogHelper.SingleChoiceListener() {

                            @Override
                            public void onSingleChoiceSelected(String value) {

                                // Save new value
                                AppSettings.getInstance().getPreferences().edit().putString("DiscTitlesCollectionNumberDefaultValue", value).apply();

                                // Visual feedback
                                updateCollectionNumberSummary();
                            }
                        });
                return true;
            }
        });
        updateCollectionNumberSummary();

        Preference purchaseDate = (Preference) findPreference("DiscTitlesPurchaseDateDefaultValue");
        purchaseDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same pattern as the collection number row, but with the default "NotSpecified".
                // Only "CurrentDate" is shown as current_date in the summary.
                DialogHelper.showSingleChoiceDialog(getActivity(), getString(R.string.purchase_date),
                        new CharSequence[] { getString(R.string.not_specified), getString(R.string.current_date) },
                        new String[] { "NotSpecified", "CurrentDate" },
                        AppSettings.getInstance().getPreferences().getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified"), new DialogHelper.SingleChoiceListener() {

                            @Override
                            public void onSingleChoiceSelected(String value) {

                                // Save new value
                                AppSettings.getInstance().getPreferences().edit().putString("DiscTitlesPurchaseDateDefaultValue", value).apply();

                                // Visual feedback
                                updatePurchaseDateSummary();
                            }
                        });
                return true;
            }
        });
        updatePurchaseDateSummary();

        Preference location = (Preference) findPreference("DiscTitlesLocationDefaultValue");
        location.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The argument 1 and the two empty strings are passed as they stand. The stored
                // location, or "" when none is stored, is passed as the current text. A Reset
                // button is added beside the text callback.
                DialogHelper.showInputDialog(getActivity(), 1, getString(R.string.location), "", "",
                        AppSettings.getInstance().getPreferences().getString("DiscTitlesLocationDefaultValue", ""), new DialogHelper.TextInputListener() {

                            @Override
                            public void onTextEntered(String value) {

                                // Save new value
                                AppSettings.getInstance().getPreferences().edit().putString("DiscTitlesLocationDefaultValue", value).apply();

                                // Visual feedback
                                updateLocationSummary();
                            }
                        }, new DialogHelper.ButtonSpec(getString(R.string.reset), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Reset stores an empty string, which updateLocationSummary shows
                                // as not_specified.
                                AppSettings.getInstance().getPreferences().edit().putString("DiscTitlesLocationDefaultValue", "").apply();

                                updateLocationSummary();

                                // The reset button's listener closes the dialog itself after
                                // saving and refreshing the summary.
                                dialog.dismiss();
                            }

                        }));
                return true;
            }
        });
        updateLocationSummary();

        Preference notes = (Preference) findPreference("DiscTitlesNotesDefaultValue");
        notes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Notes are edited on another screen, and no result comes back through this
                // listener. The edited text is picked up by applyNotesFromActivity when this
                // fragment resumes. The bundle carries the current notes, type 3 and a request for
                // a reset button.
                Bundle args = new Bundle();
                args.putString("text", AppSettings.getInstance().getPreferences().getString("DiscTitlesNotesDefaultValue", ""));
                args.putInt("type", 3);
                args.putBoolean("ADD_RESET_BUTTON", true);

                ((MainBaseActivity) getActivity()).showScreen(ScreenType.MOVIE_DETAILS_EDITTEXT, args);

                return true;
            }
        });
        updateNotesSummary();

        Preference invisibleToFriends = (Preference) findPreference("DiscTitlesInvisibleToFriendsDefaultValue");
        invisibleToFriends.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The flag has three states: "1" is true, "0" is false and "" is unset. The dialog
                // gets whether the value is "1" and, separately, whether it is unset, so both
                // false and unset can be told apart.
                DialogHelper.showChoiceDialog(getActivity(), new CharSequence[] {}, "1".equals(AppSettings.getInstance().getPreferences()
                        .getString("DiscTitlesInvisibleToFriendsDefaultValue", "")),
                        TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("DiscTitlesInvisibleToFriendsDefaultValue", "")),
                        getString(R.string.details_invisible_to_friends), new DialogHelper.BooleanListener() {

                            @Override
                            public void onBooleanSelected(boolean value) {

                                // Save the new value
                                AppSettings.getInstance().getPreferences().edit().putString("DiscTitlesInvisibleToFriendsDefaultValue", value ? "1" : "0").apply();

                                // Visual feedback
                                updateInvisibleToFriendsSummary();
                            }

                        }, new DialogHelper.ButtonSpec(getString(R.string.reset), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Reset returns the flag to the unset state ("") instead of false.
                                AppSettings.getInstance().getPreferences().edit().putString("DiscTitlesInvisibleToFriendsDefaultValue", "").apply();

                                updateInvisibleToFriendsSummary();

                                dialog.dismiss();
                            }

                        }));

                return true;
            }
        });
        updateInvisibleToFriendsSummary();

        Preference excludeOnline = (Preference) findPreference("DiscTitlesExcludeOnlineCollectionDefaultValue");
        excludeOnline.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Same three-state handling as the invisible-to-friends row, but under the
                // exclude-online key.
                DialogHelper.showChoiceDialog(getActivity(), new CharSequence[] {}, "1".equals(AppSettings.getInstance().getPreferences()
                        .getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "")),
                        TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "")),
                        getString(R.string.details_exclude_online_collection), new DialogHelper.BooleanListener() {

                            @Override
                            public void onBooleanSelected(boolean value) {

                                // Save the new value
                                AppSettings.getInstance().getPreferences().edit().putString("DiscTitlesExcludeOnlineCollectionDefaultValue", value ? "1" : "0")
                                        .apply();

                                // Visual feedback
                                updateExcludeOnlineSummary();
                            }

                        }, new DialogHelper.ButtonSpec(getString(R.string.reset), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                AppSettings.getInstance().getPreferences().edit().putString("DiscTitlesExcludeOnlineCollectionDefaultValue", "").apply();

                                updateExcludeOnlineSummary();

                                dialog.dismiss();
                            }

                        }));

                return true;
            }
        });
        updateExcludeOnlineSummary();
    }

    @Override
    public int getTitleResId() {
        // Title string resource shown for this settings screen.
        return R.string.disc_titles_default_values;
    }

    /**
     * Take action with the results from the notes dialog
     */
    private void applyNotesFromActivity() {
        // Without an attached activity there is nothing to read, so nothing is applied.
        if (getActivity() == null) {
            return;
        }
        MainBaseActivity activity = (MainBaseActivity) getActivity();
        // The check runs first so that pending arguments meant for another screen are not taken
        // here.
        if (activity.matchesPendingArguments(ScreenType.MOVIE_DETAILS_EDITTEXT)) {
            Bundle output = activity.consumePendingArguments();

            // If the key is missing, getString returns null. SharedPreferences.Editor.putString
            // with null removes the key, and the summary then falls back to "" and shows
            // not_specified.
            String notes = output.getString("output text");

            AppSettings.getInstance().getPreferences().edit().putString("DiscTitlesNotesDefaultValue", notes).apply();

            updateNotesSummary();
        }
    }

    /**
     * Load the group lists
     */
    private void loadGroupLists() {
        // Keys and display titles come from two separate database calls, and they are assumed to
        // be in the same order. The destination arrays are sized exactly, so toArray fills and
        // returns them.
        ArrayList values = MovieDatabase.getInstance().getGroupKeys();
        entryValues = new String[values.size()];
        entryValues = (String[]) values.toArray(entryValues);

        // Titles for the ListPreference entries, resolved with the activity context.
        ArrayList entriesList = MovieDatabase.getInstance().getMappedTitles(getActivity());
        entries = new String[entriesList.size()];
        entries = (String[]) entriesList.toArray(entries);
    }

    /**
     * Update collection number summary
     */
    private void updateCollectionNumberSummary() {
        Preference collectionNumber = (Preference) findPreference("DiscTitlesCollectionNumberDefaultValue");
        String value = AppSettings.getInstance().getPreferences().getString("DiscTitlesCollectionNumberDefaultValue", "NextNumber");
        // Any stored value other than "NextNumber", including "NotSpecified", is shown as
        // not_specified.
        if ("NextNumber".equals(value)) {
            collectionNumber.setSummary(getString(R.string.next_number));
        } else {
            collectionNumber.setSummary(getString(R.string.not_specified));
        }
    }

    /**
     * Update exclude online summary
     */
    private void updateExcludeOnlineSummary() {
        Preference excludeOnline = (Preference) findPreference("DiscTitlesExcludeOnlineCollectionDefaultValue");
        String value = AppSettings.getInstance().getPreferences().getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "");
        // Empty shows not_specified, "1" shows yes and any other non-empty value shows no. For
        // example, "0" shows no.
        if (TextUtils.isEmpty(value)) {
            excludeOnline.setSummary(getString(R.string.not_specified));
        } else {
            excludeOnline.setSummary(getString("1".equals(value) ? R.string.yes : R.string.no));
        }
    }

    /**
     * Update default group summary
     */
    private void updateDefaultGroupSummary() {
        ListPreference defaultGroup = (ListPreference) findPreference("DefaultGroupForDiscTitlesSetting");
        // "Owned" is used when no group is stored. The summary is the display name that
        // getGroupNames maps to the stored key.
        String value = AppSettings.getInstance().getPreferences().getString("DefaultGroupForDiscTitlesSetting", "Owned");
        defaultGroup.setSummary((CharSequence) MovieDatabase.getInstance().getGroupNames(getActivity()).get(value));
    }

    /**
     * Update invisible to friends summary
     */
    private void updateInvisibleToFriendsSummary() {
        // Same three-state summary as the exclude-online row: empty shows not_specified, "1" shows
        // yes and anything else shows no.
        Preference invisibleToFriends = (Preference) findPreference("DiscTitlesInvisibleToFriendsDefaultValue");
        String value = AppSettings.getInstance().getPreferences().getString("DiscTitlesInvisibleToFriendsDefaultValue", "");
        if (TextUtils.isEmpty(value)) {
            invisibleToFriends.setSummary(getString(R.string.not_specified));
        } else {
            invisibleToFriends.setSummary(getString("1".equals(value) ? R.string.yes : R.string.no));
        }
    }

    /**
     * Update location summary
     */
    private void updateLocationSummary() {
        Preference location = (Preference) findPreference("DiscTitlesLocationDefaultValue");
        String value = AppSettings.getInstance().getPreferences().getString("DiscTitlesLocationDefaultValue", "");
        if (TextUtils.isEmpty(value)) {
            location.setSummary(getString(R.string.not_specified));
        } else {
            // A non-empty location is shown verbatim.
            location.setSummary(value);
        }
    }

    /**
     * Update notes summary
     */
    private void updateNotesSummary() {
        Preference notes = (Preference) findPreference("DiscTitlesNotesDefaultValue");
        String value = AppSettings.getInstance().getPreferences().getString("DiscTitlesNotesDefaultValue", "");
        if (TextUtils.isEmpty(value)) {
            notes.setSummary(getString(R.string.not_specified));
        } else {
            // Notes longer than 20 characters are cut to their first 20 characters plus "...". For
            // example, a 25-character note shows characters 0 to 19 followed by "...", while a
            // note of exactly 20 characters is shown unchanged.
            notes.setSummary(value.length() > 20 ? value.substring(0, 20) + "..." : value);
        }
    }

    /**
     * Update purchase date summary
     */
    private void updatePurchaseDateSummary() {
        Preference purchaseDate = (Preference) findPreference("DiscTitlesPurchaseDateDefaultValue");
        String value = AppSettings.getInstance().getPreferences().getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified");
        // Only "CurrentDate" selects current_date. "NotSpecified" and any unknown value show
        // not_specified.
        if ("CurrentDate".equals(value)) {
            purchaseDate.setSummary(getString(R.string.current_date));
        } else {
            purchaseDate.setSummary(getString(R.string.not_specified));
        }
    }

    @Override
    public ScreenType getSettingType() {
        // Screen type that identifies this settings page to the host activity.
        return ScreenType.DISC_TITLES_PERSONAL_DATA_DEFAULT_VALUES_SETTING;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        // Drawer entry highlighted while this screen is shown.
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before the findPreference calls in bindPreferences, since each
        // bound row is looked up by key and used without a null check.
        addPreferencesFromResource(R.xml.disct_titles_personal_data_default_values);

        // Runs before binding because bindPreferences hands entries and entryValues to the group
        // ListPreference.
        loadGroupLists();

        bindPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container.
        View layout = inflater.inflate(R.layout.settings, container, false);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so summary refreshes from the listener stop
        // while the screen is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every menu item, so this screen shows no options menu entries.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the notes edit screen resumes this fragment, so the edited text is stored
        // and summarized here before the listener is re-registered.
        applyNotesFromActivity();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key whose preference is a ListPreference triggers the group refresh. A key
        // with no matching preference gives null, which fails instanceof. The other rows refresh
        // from their own dialog callbacks.
        if (findPreference(key) instanceof ListPreference) {
            updateDefaultGroupSummary();
        }
    }

    @Override
    public Bundle createArguments() {
        // This screen needs no arguments, so an empty bundle is returned.
        return new Bundle();
    }

}
