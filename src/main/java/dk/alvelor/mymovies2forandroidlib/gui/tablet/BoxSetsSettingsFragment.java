/*
 * Runs the box-set settings screen. It inflates the preferences from XML and keeps the "display
 * container" checkbox checked and locked whenever disc titles are nested in box sets. A change to
 * either key enables auto sync. The change listener is registered in onResume and removed in
 * onPause, so changes made while paused are not handled here. The import preference starts a
 * background task that asks the server for the contents of each local box set and collects the
 * titles not held locally. It then opens the import screen with that result and the raw server
 * data.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BoxSetsSettingsFragment extends BaseSettingsFragment implements TabletFragmentMarker, SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.BOX_SETS_SETTINGS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.box_sets_settings);
        setupBoxSetPreferences();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener added in onResume, so the two calls always come in pairs across the
        // visible lifetime.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu leaves this settings screen with no options items of its own.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Toggling nesting forces the container setting. On means checked and locked; off means
        // unlocked and unchecked. Either way the value is also written to the shared preferences
        // explicitly.
        if ("NestDiscTitleBoxSetsSetting".equals(key)) {
            boolean checked = sharedPreferences.getBoolean(key, false);
            CheckBoxPreference box_set_container = (CheckBoxPreference) findPreference("DisplayBoxSetContainerSetting");

            if (checked) {
                // should be checked and non-editable
                box_set_container.setEnabled(false);
                box_set_container.setChecked(true);
                sharedPreferences.edit().putBoolean("DisplayBoxSetContainerSetting", true).apply();
            } else {
                // editable but not necessarily checked

                box_set_container.setEnabled(true);
                // Turning nesting off clears the container setting instead of restoring whatever
                // it held before nesting was turned on.
                box_set_container.setChecked(false);
                sharedPreferences.edit().putBoolean("DisplayBoxSetContainerSetting", false).apply();
            }

            // Both keys end in enableAutoSync, so any change to either setting marks the
            // collection for syncing.
            AppSettings.getInstance().enableAutoSync();
        } else if ("DisplayBoxSetContainerSetting".equals(key)) {
            AppSettings.getInstance().enableAutoSync();
        }

    }

    @Override
    public int getTitleResId() {
        return R.string.settings_boxsets;
    }

    private void setupBoxSetPreferences() {
        // Both settings default to true when never stored. On a fresh install the container box
        // therefore starts checked and disabled.
        final boolean nestDiscTitleInBoxSets = AppSettings.getInstance().getPreferences().getBoolean("NestDiscTitleBoxSetsSetting", true);
        final boolean showBoxsetContainer = AppSettings.getInstance().getPreferences().getBoolean("DisplayBoxSetContainerSetting", true);

        final CheckBoxPreference boxSetContainerCheckBox = (CheckBoxPreference) findPreference("DisplayBoxSetContainerSetting");
        final CheckBoxPreference nestDiscTitleInBoxSetsCheckBox = (CheckBoxPreference) findPreference("NestDiscTitleBoxSetsSetting");

        // The stored values are applied first, then overridden. For example, nesting true with
        // container stored false still shows the container box checked and disabled.
        boxSetContainerCheckBox.setChecked(showBoxsetContainer);
        nestDiscTitleInBoxSetsCheckBox.setChecked(nestDiscTitleInBoxSets);

        if (nestDiscTitleInBoxSets) {
            // should be checked and non-editable
            boxSetContainerCheckBox.setChecked(true);
            boxSetContainerCheckBox.setEnabled(false);
        } else {
            // editable
            boxSetContainerCheckBox.setEnabled(true);
        }

        final Preference boxSetPreference = (findPreference("ImportBoxSetsSetting"));
        boxSetPreference.setSelectable(true);
        // Clicking shows a wait dialog, and onPostExecute hides it on every outcome.
        boxSetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                ((MainBaseActivity) getActivity()).showWaitDialog();
                // The result maps each box set's server id to the ids of contained titles that are
                // missing locally. boxSetsData keeps every disc record returned per box set, for
                // the import screen.
                new AsyncTask<Void, Void, HashMap<String, ArrayList<String>>>() {

                    private StringBuffer errorText = new StringBuffer();
                    // Filled on the background thread and read in onPostExecute. It stays null if
                    // the cursor check fails before the loop.
                    private HashMap<String, ArrayList<HashMap<String, String>>> boxSetsData = null;

                    @Override
                    protected HashMap<String, ArrayList<String>> doInBackground(Void... params) {

                        Cursor boxSetCursor = MovieDatabase.getInstance().getBoxSetCursor();

                        // A missing or closed cursor returns null with no error text, so the user
                        // sees the generic connection-failed message.
                        if (boxSetCursor == null || boxSetCursor.isClosed()) {
                            return null;
                        }

                        HashMap<String, ArrayList<String>> nestedBoxSets = new HashMap<String, ArrayList<String>>();
                        boxSetsData = new HashMap<String, ArrayList<HashMap<String, String>>>();

                        int idOnServerColumn = boxSetCursor.getColumnIndex("id_on_server");

                        while (boxSetCursor.moveToNext()) {
                            String idOnServer = boxSetCursor.getString(idOnServerColumn);
                            // Each box set gets its own ResponseHandler and request, with a
                            // timeout value of 120000.
                            ResponseHandler responseHandler = new ResponseHandler(null);
                            responseHandler.setTimeout(120000);

                            HashMap<String, String> boxSetParameters = new HashMap<String, String>();
                            boxSetParameters.put("titleid", idOnServer);
                            ArrayList<HashMap<String, String>> boxSetDiscs = responseHandler.execute(ResponseHandler.ResponseCommand.CommandGetTitlesInBoxSet, boxSetParameters, errorText, null);
                            // The first error text ends the whole scan with null. Results already
                            // gathered for earlier box sets are not shown.
                            if (errorText.length() != 0) {
                                return null;

                            }
                            boxSetsData.put(idOnServer, boxSetDiscs);
                            for (HashMap<String, String> disc : boxSetDiscs) {
                                // A disc record without WebServiceID also aborts with null and no
                                // error text, which produces the generic error dialog.
                                if (!disc.containsKey("WebServiceID")) {
                                    return null;
                                }
                                String linkWebServiceId = disc.get("WebServiceID");
                                // The box set's own id in the list is skipped. A box set gets a
                                // map entry once it has another title, even if that list ends up
                                // empty. Example: box set A returns discs A, B and C, and B is
                                // owned locally, so the result is {A: [C]}.
                                if (!linkWebServiceId.equals(idOnServer)) {

                                    if (!nestedBoxSets.containsKey(idOnServer)) {
                                        nestedBoxSets.put(idOnServer, new ArrayList<String>());
                                    }

                                    if (!MovieDatabase.getInstance().hasDisc(linkWebServiceId)) {
                                        nestedBoxSets.get(idOnServer).add(linkWebServiceId);
                                    }
                                }

                            }
                        }

                        boxSetCursor.close();

                        return nestedBoxSets;

                    }

                    @Override
                    protected void onPostExecute(HashMap<String, ArrayList<String>> nestedBoxSets) {
                        super.onPostExecute(nestedBoxSets);
                        ((MainBaseActivity) getActivity()).hideProgressDialog();
                        // A null result means failure. Text gathered from the server is preferred
                        // over the generic title string.
                        if (nestedBoxSets == null) {
                            if (errorText.length() != 0) {

                                new ErrorDialog(getActivity(), errorText.toString());
                            } else {
                                new ErrorDialog(getActivity(), getString(R.string.error_connection_failed_title));
                            }
                        } else {
                            Bundle args = new Bundle();
                            // Both maps are passed as Serializable values under fixed keys for the
                            // BOX_SETS_IMPORT screen to read.
                            args.putSerializable("BOX_SETS_INFO", nestedBoxSets);
                            args.putSerializable("BOX_SETS_DATAS", boxSetsData);
                            ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.BOX_SETS_IMPORT, args);
                        }

                    }
                }.execute();
                // Returning true marks the click as handled.
                return true;
            }
        });

    }

}
