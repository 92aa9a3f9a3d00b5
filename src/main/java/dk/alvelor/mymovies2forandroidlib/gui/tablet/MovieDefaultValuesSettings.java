/*
 * Builds a preference screen for the default values given to new movies, stored in the shared
 * preferences from AppSettings. onCreate loads the XML, fills the group arrays from MovieDatabase
 * and then wires each preference. loadGroupOptions must run before setupPreferences because the
 * group ListPreference takes those arrays. Most values are edited in DialogHelper dialogs whose
 * callbacks write the preference with apply() and then refresh that row's summary. Notes are
 * edited on a separate edit-text screen instead and are read back in onResume through the
 * activity's pending arguments. The two yes/no defaults store "1", "0", or an empty string meaning
 * not specified.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

public class MovieDefaultValuesSettings extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Group keys saved as the preference value. setEntryValues pairs them by index with
     * groupEntries, so both arrays need the same length and order.
     */
    private String[] groupValues = null;
    /**
     * Group titles shown to the user, index-matched to groupValues.
     */
    private String[] groupEntries = null;

    /**
     * Attaches a listener to each preference and sets its first summary. It relies on groupEntries
     * and groupValues being filled already.
     */
    private void setupPreferences() {
        ListPreference groupPreference = (ListPreference) findPreference("DefaultGroupForMovieTitlesSetting");
        groupPreference.setEntries(groupEntries);
        groupPreference.setEntryValues(groupValues);

        //If no value is set yet, we fall back to the first group
        if (groupPreference.getValue() == null) {
            // Selects the first group key, so at least one group must exist.
            groupPreference.setValueIndex(0);
        }

        // Returning true lets the new value be saved. Once it is stored, onSharedPreferenceChanged
        // refreshes the summary again.
        groupPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                updateGroupSummary();
                return true;
            }
        });

        updateGroupSummary();

        Preference collectionPreference = findPreference("MovieCollectionNumberDefaultValue");
        collectionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The two choices map to the stored strings "NextNumber" and "NotSpecified". An
                // unset preference preselects "NextNumber".
                DialogHelper.showSingleChoiceDialog(
                        getActivity(),
                        getString(R.string.details_columns),
                        new CharSequence[]{
                                getString(R.string.next_number), getString(R.string.not_specified)
                        },
                        new String[]{
                                "NextNumber", "NotSpecified"
                        },
                        AppSettings.getInstance().getPreferences().getString("MovieCollectionNumberDefaultValue", "NextNumber"),
                        new DialogHelper.SingleChoiceListener() {
                            @Override
                            public void onSingleChoiceSelected(String selected) {
                                // apply() updates the in-memory preferences at once, so the
                                // summary refresh that follows already reads the new choice.
                                AppSettings.getInstance().getPreferences().edit().putString("MovieCollectionNumberDefaultValue", selected).apply();
                                updateCollectionNumberSummary();
                            }
                        });
                return true;
            }
        });

        updateCollectionNumberSummary();

        Preference purchaseDatePreference = findPreference("MoviePurchaseDateDefaultValue");
        purchaseDatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The stored strings are "NotSpecified" and "CurrentDate". An unset preference
                // preselects "NotSpecified".
                DialogHelper.showSingleChoiceDialog(
                        getActivity(),
                        getString(R.string.purchase_date),
                        new CharSequence[]{
                                getString(R.string.not_specified), getString(R.string.current_date)
                        },
                        new String[]{
                                "NotSpecified", "CurrentDate"
                        },
                        AppSettings.getInstance().getPreferences().getString("MoviePurchaseDateDefaultValue", "NotSpecified"),
                        new DialogHelper.SingleChoiceListener() {
                            @Override
                            public void onSingleChoiceSelected(String selected) {
                                AppSettings.getInstance().getPreferences().edit().putString("MoviePurchaseDateDefaultValue", selected).apply();
                                updatePurchaseDateSummary();
                            }
                        });
                return true;
            }
        });

        updatePurchaseDateSummary();

        Preference locationPreference = findPreference("MovieLocationDefaultValue");
        locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The input starts with the stored location, or empty if none is set. Confirming
                // stores whatever was typed, including an empty string.
                DialogHelper.showInputDialog(getActivity(), InputType.TYPE_CLASS_TEXT,
                        getString(R.string.location), "", "",
                        AppSettings.getInstance().getPreferences().getString("MovieLocationDefaultValue", ""),
                        new DialogHelper.TextInputListener() {
                            @Override
                            public void onTextEntered(String selected) {
                                AppSettings.getInstance().getPreferences().edit().putString("MovieLocationDefaultValue", selected).apply();
                                updateLocationSummary();
                            }
                        },
                        new DialogHelper.ButtonSpec(getString(R.string.reset), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reset stores an empty string, which updateLocationSummary shows
                                // as not specified.
                                AppSettings.getInstance().getPreferences().edit().putString("MovieLocationDefaultValue", "").apply();
                                updateLocationSummary();
                                // The reset button is an extra button passed in, so it closes the
                                // dialog itself after saving.
                                dialog.dismiss();
                            }
                        }));
                return true;
            }
        });

        updateLocationSummary();

        Preference notesPreference = findPreference("MovieNotesDefaultValue");
        notesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Notes are not edited in a dialog here. The current text is sent to the edit-text
                // screen, and saveNotesFromEditor stores the result when this fragment resumes.
                Bundle b = new Bundle();
                String currentNotes = AppSettings.getInstance().getPreferences().getString("MovieNotesDefaultValue", "");
                //Current notes
                b.putString("text", currentNotes);
                b.putInt("type", 3);
                //We enable the reset button
                b.putBoolean("ADD_RESET_BUTTON", true);
                ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.MOVIE_DETAILS_EDITTEXT, b);
                return true;
            }
        });

        updateNotesSummary();

        Preference invisiblePreference = findPreference("MovieInvisibleToFriendsDefaultValue");
        invisiblePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The first flag is true when the stored value is "1". The second is true when
                // nothing is set, so the dialog can show the unspecified state.
                DialogHelper.showChoiceDialog(getActivity(), new CharSequence[]{
                                },
                        "1".equals(AppSettings.getInstance().getPreferences().getString("MovieInvisibleToFriendsDefaultValue", "")),
                        TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("MovieInvisibleToFriendsDefaultValue", "")),
                        getString(R.string.details_invisible_to_friends), new DialogHelper.BooleanListener() {
                    @Override
                    public void onBooleanSelected(boolean selected) {
                        // true is stored as "1" and false as "0", leaving "" for the reset button.
                        AppSettings.getInstance().getPreferences().edit().putString("MovieInvisibleToFriendsDefaultValue", selected ? "1" : "0").apply();
                        updateInvisibleSummary();
                    }
                },
                        new DialogHelper.ButtonSpec(getString(R.string.reset), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //An empty value means not specified
                                AppSettings.getInstance().getPreferences().edit().putString("MovieInvisibleToFriendsDefaultValue", "").apply();
                                updateInvisibleSummary();
                                dialog.dismiss();
                            }
                        }));
                return true;
            }
        });

        updateInvisibleSummary();

        Preference excludePreference = findPreference("MovieExcludeOnlineCollectionDefaultValue");
        excludePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same three-state handling as the invisible-to-friends default, but stored under
                // its own key.
                DialogHelper.showChoiceDialog(getActivity(), new CharSequence[]{
                                },
                        "1".equals(AppSettings.getInstance().getPreferences().getString("MovieExcludeOnlineCollectionDefaultValue", "")),
                        TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("MovieExcludeOnlineCollectionDefaultValue", "")),
                        getString(R.string.details_exclude_online_collection), new DialogHelper.BooleanListener() {
                    @Override
                    public void onBooleanSelected(boolean selected) {
                        AppSettings.getInstance().getPreferences().edit().putString("MovieExcludeOnlineCollectionDefaultValue", selected ? "1" : "0").apply();
                        updateExcludeOnlineSummary();
                    }
                },
                        new DialogHelper.ButtonSpec(getString(R.string.reset), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //An empty value means not specified
                                AppSettings.getInstance().getPreferences().edit().putString("MovieExcludeOnlineCollectionDefaultValue", "").apply();
                                updateExcludeOnlineSummary();
                                dialog.dismiss();
                            }
                        }));
                return true;
            }
        });

        updateExcludeOnlineSummary();
    }

    /**
     * Picks up text returned from the notes editor. It only acts when the activity's pending
     * arguments belong to MOVIE_DETAILS_EDITTEXT, so resuming for any other reason leaves the
     * notes unchanged.
     */
    private void saveNotesFromEditor() {
        //We make sure the fragment is still attached to an activity
        if (getActivity() == null) {
            return;
        }
        MainBaseActivity activity = (MainBaseActivity) getActivity();
        if (activity.matchesPendingArguments(Screens.ScreenType.MOVIE_DETAILS_EDITTEXT)) {
            Bundle b = activity.consumePendingArguments();
            // If "output text" is missing, putString with null removes the key, and the summary
            // then falls back to not specified.
            final String value = b.getString("output text");
            //If the user entered new notes in the editor we save them
            AppSettings.getInstance().getPreferences().edit().putString("MovieNotesDefaultValue", value).apply();
            updateNotesSummary();
        }
    }

    private void loadGroupOptions() {
        //We get the keys of the groups for saving in preferences
        ArrayList<String> groupKeysTemp = MovieDatabase.getInstance().getGroupKeys();
        // The array is presized, so toArray fills it in place.
        groupValues = new String[groupKeysTemp.size()];
        groupValues = groupKeysTemp.toArray(groupValues);

        //We get the names of the groups (title) for displaying in UI
        ArrayList<String> groupTitlesTemp = MovieDatabase.getInstance().getMappedTitles(getActivity());
        // Titles are read in the order getMappedTitles returns them, which the ListPreference
        // pairs index by index with groupValues.
        groupEntries = new String[groupTitlesTemp.size()];
        groupEntries = groupTitlesTemp.toArray(groupEntries);
    }

    private void updateCollectionNumberSummary() {
        Preference collectionPreference = findPreference("MovieCollectionNumberDefaultValue");
        // An unset value counts as "NextNumber". Any other stored value shows as not specified.
        String number = AppSettings.getInstance().getPreferences().getString("MovieCollectionNumberDefaultValue", "NextNumber");

        if ("NextNumber".equals(number)) {
            collectionPreference.setSummary(getString(R.string.next_number));
        } else {
            collectionPreference.setSummary(getString(R.string.not_specified));
        }
    }

    private void updateExcludeOnlineSummary() {
        Preference excludePreference = findPreference("MovieExcludeOnlineCollectionDefaultValue");
        // The summary shows not specified for an empty or unset value, Yes for "1", and No for any
        // other text.
        String value = AppSettings.getInstance().getPreferences().getString("MovieExcludeOnlineCollectionDefaultValue", "");
        if (TextUtils.isEmpty(value)) {
            excludePreference.setSummary(getString(R.string.not_specified));
        } else {
            excludePreference.setSummary(getString("1".equals(value) ? R.string.yes : R.string.no));
        }
    }

    private void updateGroupSummary() {
        ListPreference groupPreference = (ListPreference) findPreference("DefaultGroupForMovieTitlesSetting");
        // An unset preference counts as the "Owned" key. The summary is that key's display name
        // from getGroupNames, so a key missing from that map gives no summary text.
        String currentValue = AppSettings.getInstance().getPreferences().getString("DefaultGroupForMovieTitlesSetting", "Owned");
        groupPreference.setSummary((CharSequence) MovieDatabase.getInstance().getGroupNames(getActivity()).get(currentValue));
    }

    private void updateInvisibleSummary() {
        Preference invisiblePreference = findPreference("MovieInvisibleToFriendsDefaultValue");
        // Uses the same three-state mapping as updateExcludeOnlineSummary: empty means not
        // specified, "1" means Yes, anything else means No.
        String value = AppSettings.getInstance().getPreferences().getString("MovieInvisibleToFriendsDefaultValue", "");
        if (TextUtils.isEmpty(value)) {
            invisiblePreference.setSummary(getString(R.string.not_specified));
        } else {
            invisiblePreference.setSummary(getString("1".equals(value) ? R.string.yes : R.string.no));
        }
    }

    private void updateLocationSummary() {
        Preference locationPreference = findPreference("MovieLocationDefaultValue");
        // Unlike the other summaries, a set location is shown as typed, not as a label.
        String location = AppSettings.getInstance().getPreferences().getString("MovieLocationDefaultValue", "");
        if (TextUtils.isEmpty(location)) {
            locationPreference.setSummary(getString(R.string.not_specified));
        } else {
            locationPreference.setSummary(location);
        }

    }

    private void updateNotesSummary() {
        Preference notesPreference = findPreference("MovieNotesDefaultValue");
        String notes = AppSettings.getInstance().getPreferences().getString("MovieNotesDefaultValue", "");
        if (TextUtils.isEmpty(notes)) {
            notesPreference.setSummary(getString(R.string.not_specified));
        } else {
            //If the length is longer than 20 chars we cut it off and add '...'
            notesPreference.setSummary(notes.length() > 20 ? notes.substring(0, 20) + "..." : notes);
        }

    }

    private void updatePurchaseDateSummary() {
        Preference purchaseDatePreference = findPreference("MoviePurchaseDateDefaultValue");
        // Only "CurrentDate" shows the current-date label. An unset value or any other value shows
        // not specified.
        String number = AppSettings.getInstance().getPreferences().getString("MoviePurchaseDateDefaultValue", "NotSpecified");

        if ("CurrentDate".equals(number)) {
            purchaseDatePreference.setSummary(getString(R.string.current_date));
        } else {
            purchaseDatePreference.setSummary(getString(R.string.not_specified));
        }
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.MOVIE_PERSONAL_DATA_DEFAULT_VALUES_SETTING;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before setupPreferences, because findPreference returns
        // preferences from it.
        addPreferencesFromResource(R.xml.movie_personal_data_default_values);
        loadGroupOptions();
        setupPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters what onResume registered, so changes made while the screen is paused do not
        // refresh its summaries.
        PreferenceScreen screen = getPreferenceScreen();
        SharedPreferences prefs = screen.getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //Remove the inherited menu items
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. This is when text coming back from the notes editor gets saved.
        saveNotesFromEditor();

        PreferenceScreen screen = getPreferenceScreen();
        SharedPreferences prefs = screen.getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //If it's a list preference, we update the group summary
        Preference preference = findPreference(key);
        // Only keys bound to a ListPreference trigger a refresh here. The other rows refresh their
        // own summaries in their dialog callbacks.
        if (preference instanceof ListPreference) {
            updateGroupSummary();
        }
    }

    @Override
    public Bundle createArguments() {
        //Return an empty bundle
        return new Bundle();
    }

    @Override
    public int getTitleResId() {
        return R.string.movie_default_values;
    }
}
