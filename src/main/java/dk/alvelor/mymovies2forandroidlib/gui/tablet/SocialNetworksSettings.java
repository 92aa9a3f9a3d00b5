/*
 * Preference screen for Facebook and Twitter sharing options, stored in the default shared
 * preferences. updateSocialSummaries rebuilds the choices of two list preferences from which
 * networks are switched on. It disables and clears both lists when neither network is on. The
 * Twitter checkbox mirrors TwitterPoster's authorization state. Turning it on without
 * authorization opens TwitterLoginActivity, and onResume re-syncs the checkbox and lists when the
 * user comes back. A change listener, registered only between onResume and onPause, handles the
 * changed key and then always refreshes the lists.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.twitter.TwitterLoginActivity;
import dk.alvelor.mymovies2forandroidlib.twitter.TwitterConnector;
import dk.alvelor.mymovies2forandroidlib.twitter.TwitterPoster;
import dk.alvelor.mymoviesforandroidfree.R;

public class SocialNetworksSettings extends BaseSettingsFragment implements TabletFragmentMarker, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * If Twitter is already authorized it is activated whatever the checkbox value is. Otherwise
     * the login screen opens only when the box was switched on. An unauthorized box switched off
     * does nothing.
     */
    private void handleTwitterSetting(SharedPreferences preferences, boolean enabled) {
        if (TwitterPoster.isAuthorized(preferences)) {
            TwitterConnector.activate(preferences);
        } else if (enabled) {
            getActivity().startActivity(new Intent(getActivity(), TwitterLoginActivity.class));
        }
    }

    /**
     * Picks the entry arrays from the two network flags. With both off, the lists are disabled and
     * emptied. With only Facebook on, they get the Facebook arrays. With only Twitter on, they get
     * the Twitter arrays. With both on, they get the combined arrays.
     */
    private void updateSocialSummaries() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean facebookEnabled = preferences.getBoolean("FacebookSetting", false);
        boolean twitterEnabled = preferences.getBoolean("TwitterSetting", false);

        ListPreference watchPref = (ListPreference)findPreference("WatchTitleSocialSetting");
        ListPreference addPref = (ListPreference)findPreference("AddTitleSocialSetting");

        if (!facebookEnabled && !twitterEnabled) {
            watchPref.setEntries(R.array.settings_social_networks);
            watchPref.setEntryValues(R.array.settings_social_networks_values);
            addPref.setEntries(R.array.settings_social_networks);
            addPref.setEntryValues(R.array.settings_social_networks_values);
            watchPref.setEnabled(false);
            addPref.setEnabled(false);
            //So we never get facebook or twitter settings when they're disabled
            watchPref.setValue("");
            addPref.setValue("");
        } else {
            watchPref.setEnabled(true);
            addPref.setEnabled(true);

            if (facebookEnabled && !twitterEnabled) {
                watchPref.setEntries(R.array.settings_facebook);
                watchPref.setEntryValues(R.array.settings_facebook_values);
                addPref.setEntries(R.array.settings_facebook);
                addPref.setEntryValues(R.array.settings_facebook_values);
            } else if (!facebookEnabled && twitterEnabled) {
                watchPref.setEntries(R.array.settings_twitter);
                watchPref.setEntryValues(R.array.settings_twitter_values);
                addPref.setEntries(R.array.settings_twitter);
                addPref.setEntryValues(R.array.settings_twitter_values);
            } else if (facebookEnabled && twitterEnabled) {
                watchPref.setEntries(R.array.settings_social_networks);
                watchPref.setEntryValues(R.array.settings_social_networks_values);
                addPref.setEntries(R.array.settings_social_networks);
                addPref.setEntryValues(R.array.settings_social_networks_values);
            }
        }

        //Here we check we have matching values in the (possible changed) lists
        CharSequence watchText = watchPref.getEntry();
        CharSequence addText = addPref.getEntry();

        if (watchText == null) {
            watchText = "";
            watchPref.setValue("");
        }

        if (addText == null) {
            addText = "";
            addPref.setValue("");
        }

        watchPref.setSummary(watchText);
        addPref.setSummary(addText);

    }

    private void syncTwitterCheckbox() {
        //Sync Twitter checkbox value with the authorization state
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        CheckBoxPreference twitterPreference = (CheckBoxPreference)findPreference("TwitterSetting");
        // The checkbox follows authorization, not the last stored choice, so it stays unchecked if
        // login was abandoned.
        twitterPreference.setChecked(TwitterPoster.isAuthorized(preferences));
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.SOCIAL_NETWORKS_SETTINGS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.social_networks);
        // The checkbox is synced before the lists are built, so updateSocialSummaries reads the
        // synced Twitter flag.
        syncTwitterCheckbox();
        setupPreferences();
        updateSocialSummaries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceScreen screen = getPreferenceScreen();
        SharedPreferences prefs = screen.getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen screen = getPreferenceScreen();
        SharedPreferences prefs = screen.getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        //We have to update twitter checkbox if returning
        syncTwitterCheckbox();

        updateSocialSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The checkbox keys are handled by their own methods. Every other key only refreshes its
        // list summary.
        if ("TwitterSetting".equals(key)) {
            //We handle logins inside this method
            handleTwitterSetting(sharedPreferences, sharedPreferences.getBoolean(key, false));
        } else if ("FacebookSetting".equals(key)) {
            handleFacebookSetting(sharedPreferences.getBoolean(key, false));
        } else {
            //If it's a list preference, we just change the summary to reflect the selected value
            Preference preference = findPreference(key);

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;
                preference.setSummary(listPreference.getEntry());
            }

        }

        //Always update summaries
        updateSocialSummaries();
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_social_networks;
    }

    private void setupPreferences() {
    }

    private void handleFacebookSetting(boolean value) {
    }
}
