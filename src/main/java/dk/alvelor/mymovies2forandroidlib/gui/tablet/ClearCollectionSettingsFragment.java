/*
 * Shows a single preference that, once confirmed in a dialog, sends the clear-collection command
 * to the server on a background task. The wait dialog is shown before the request and hidden
 * afterwards. Error text from the request opens an ErrorDialog and leaves the screen open. Only an
 * empty error text sets resultBundle and leaves the screen, and that is how createArguments tells
 * success apart from a plain back.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

/**
 * Clears the user's collection on the server after a confirmation. On success the screen closes
 * with a result, and SettingsFragment then empties the local copy and syncs again.
 */
public class ClearCollectionSettingsFragment extends BaseSettingsFragment {

    // Stays null until the server has cleared the collection, so going back without clearing
    // leaves no result.
    private Bundle resultBundle = null;

    @Override
    public Bundle createArguments() {
        return resultBundle;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.CLEAR_COLLECTION_SETTINGS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public int getTitleResId() {
        return R.string.clear_collection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.clear_collection_settings);
        // Tapping the confirm preference does not clear anything by itself; it only opens the
        // yes/no dialog.
        findPreference("ClearCollectionConfirmSetting").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                confirmClear();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    private void confirmClear() {
        // The dialog is cancelable and the No button has no listener, so any way of closing it
        // other than Yes leaves the collection untouched.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clear_collection)
                .setMessage(R.string.clear_collection_prompt)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCollection();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void clearCollection() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected String doInBackground(Void... params) {
                // The request's map result is ignored. The text left in errorText is the only
                // outcome passed to onPostExecute, and empty text counts as success.
                StringBuffer errorText = new StringBuffer();
                // The command is sent with no parameters.
                new ResponseParser().requestMap(ResponseParser.Command.CommandClearCollection, new HashMap<String, String>(), errorText);
                return errorText.toString();
            }

            @Override
            protected void onPostExecute(String error) {
                // The fragment may have been detached while the request ran. With no activity
                // there is nothing to update, so the outcome is dropped and resultBundle stays
                // null.
                if (getActivity() == null) {
                    return;
                }
                ((MainBaseActivity) getActivity()).hideProgressDialog();
                // Any non-empty text, even whitespace alone, is treated as an error.
                if (error.length() > 0) {
                    new ErrorDialog(getActivity(), error);
                } else {
                    // An empty bundle is enough here: its non-null value is the success signal.
                    resultBundle = new Bundle();
                    ((MainBaseActivity) getActivity()).handleFragmentBack(ClearCollectionSettingsFragment.this);
                }
            }
        }.execute();
    }
}
