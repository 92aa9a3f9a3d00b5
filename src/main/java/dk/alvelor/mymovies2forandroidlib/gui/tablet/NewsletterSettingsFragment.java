/*
 * Shows a two-checkbox settings screen whose values are loaded from and saved to a server through
 * ParsedCommandRequest. onCreate installs an empty preference resource and starts a background
 * load. Only after a successful load are the real preferences added and bound, the server values
 * applied, and the Done action made visible. onPrepareOptionsMenu rebuilds that action each time
 * and keeps it hidden while newsletterPref is still null. Saving reads the stored checked states,
 * sends them as "True"/"False" parameters, and reports the outcome with a toast or an error
 * dialog.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

public class NewsletterSettingsFragment extends BaseSettingsFragment implements TabletFragmentMarker {

    // Layout preferences
    private MyMoviesCheckBoxPreference newsletterPref = null;
    private MyMoviesCheckBoxPreference releasePref = null;

    // ActionBar
    private Menu optionsMenu = null;

    /**
     * Must run after addPreferencesFromResource(R.xml.newsletter), because the keys only exist in
     * that resource. Called earlier, findPreference returns null for both fields.
     */
    private void bindPreferences() {
        newsletterPref = (MyMoviesCheckBoxPreference)findPreference("NewsletterSetting");
        releasePref = (MyMoviesCheckBoxPreference)findPreference("ReleasesSetting");
    }

    @Override
    public ScreenType getSettingType() {
        return ScreenType.NEWS_SELLER_SETTINGS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    /**
     * Load the newsletter settings from the server.
     */
    private void loadNewsletterSettings() {
        // The wait dialog is shown on the UI thread and the request runs in doInBackground. All
        // view work happens in onPostExecute, back on the UI thread.
        AsyncTask<Void, Void, ParsedCommandRequest> newsletterTask = new AsyncTask<Void, Void, ParsedCommandRequest>() {
            @Override
            protected ParsedCommandRequest doInBackground(Void... params) {
                ParsedCommandRequest serverRequest = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.GetNewsletterSettings);
                serverRequest.execute();
                return serverRequest;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(ParsedCommandRequest serverRequest) {
                super.onPostExecute(serverRequest);
                // The fragment may have been detached or its activity closed while the request
                // ran. In that case the method returns before touching any UI.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                ((MainBaseActivity)getActivity()).hideProgressDialog();

                if (serverRequest.isSuccessful()) {
                    // The real preferences replace nothing; they are added only on success, so
                    // after a failed load the screen stays on the empty placeholder.
                    addPreferencesFromResource(R.xml.newsletter);
                    bindPreferences();
                    // Relies on onPrepareOptionsMenu having already stored the menu in
                    // optionsMenu.
                    optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(true);

                    applyNewsletterSettings(serverRequest.getResult());
                } else {
                    new ErrorDialog(getActivity(), serverRequest.getErrorText());
                }
            }

        };
        newsletterTask.execute();
    }

    /**
     * Save the newsletter settings to the server.
     */
    private void saveNewsletterSettings() {
        // The checked states are read on the UI thread and captured as finals, so the background
        // thread never touches the preference objects.
        final boolean newsletterChecked = newsletterPref.getStoredChecked();
        final boolean releaseChecked = releasePref.getStoredChecked();

        AsyncTask<Void, Void, ParsedCommandRequest> saveNewsletterTask = new AsyncTask<Void, Void, ParsedCommandRequest>() {
            @Override
            protected ParsedCommandRequest doInBackground(Void... params) {
                ParsedCommandRequest serverRequest = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.SetNewsletterSettings);
                // For example, a checked newsletter box and an unchecked release box send
                // newsletter=True and releasenotification=False.
                serverRequest.addParameter("newsletter", newsletterChecked ? "True" : "False");
                serverRequest.addParameter("releasenotification", releaseChecked ? "True" : "False");
                serverRequest.execute();
                return serverRequest;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(ParsedCommandRequest serverRequest) {
                super.onPostExecute(serverRequest);
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                ((MainBaseActivity)getActivity()).hideProgressDialog();

                if (serverRequest.isSuccessful()) {
                    Toast.makeText(getActivity(), getString(R.string.settings_updated_successfully), Toast.LENGTH_SHORT).show();
                } else {
                    new ErrorDialog(getActivity(), serverRequest.getErrorText());
                }
            }

        };

        saveNewsletterTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Gives the fragment an empty preference hierarchy to display while the asynchronous load
        // is still running.
        addPreferencesFromResource(R.xml.empty);

        loadNewsletterSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_newsletter;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Kept so the load callback can later make the Done item visible.
        optionsMenu = menu;

        // Clearing first means repeated prepare calls rebuild one Done item instead of adding
        // another.
        optionsMenu.clear();

        optionsMenu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.save)).setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable)).setOnMenuItemClickListener(new SaveClickListener()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Hidden until the settings have loaded and the preferences are bound;
        // loadNewsletterSettings makes it visible on success.
        optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(newsletterPref != null);
    }

    /**
     * Applies the newsletter settings received from the server to the preferences.
     * @param params The parameters received from the server.
     */
    private void applyNewsletterSettings(HashMap<String, String> params) {
        // The comparison is case-sensitive, and a missing key yields null. So "True" checks the
        // box, while "true", "False" or an absent entry all leave it unchecked. The response keys
        // are capitalised differently from the parameter names used when saving.
        newsletterPref.applyChecked("True".equals(params.get("Newsletter")));
        releasePref.applyChecked("True".equals(params.get("ReleaseNotification")));
    }

    private class SaveClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            saveNewsletterSettings();

            // Returning true marks the click as handled.
            return true;
        }
    }

}
