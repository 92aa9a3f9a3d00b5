/*
 * Settings screen built from an XML preference resource. Two integer levels get a custom click
 * handler: the row summary shows the stored int, and a click opens a SeekBar dialog. The dialog
 * writes the chosen level through AppSettings' SharedPreferences under the same key and refreshes
 * the summary. Each level passes its own key, default and dialog title to bindLevelPreference.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Settings of the mouse and keyboard remote: tap to click ("TapToClick"), and the tap speed
 * ("TapSpeed", default 100) and mouse sensitivity ("MouseSensitivity", default 25), both 0 to
 * 100 and stored as ints, as RemoteMouseFragment reads them.
 */
public class RemoteMouseSettingsFragment extends BaseSettingsFragment {

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.REMOTE_MOUSE_AND_KEYBOARD_SETTINGS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.REMOTE_ITEM;
    }

    @Override
    public int getTitleResId() {
        return R.string.remote_mouse_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the two bind calls, because findPreference searches the hierarchy this
        // inflates.
        addPreferencesFromResource(R.xml.remote_mouse_settings);
        // The default is what the summary and slider show until the user saves a level.
        bindLevelPreference("TapSpeed", 100, R.string.remote_mouse_tap_speed);
        bindLevelPreference("MouseSensitivity", 25, R.string.remote_mouse_sensitivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the app's own settings layout instead of the default preference view.
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    /**
     * The row shows the stored level; a click opens a slider from 0 to 100 that stores the level
     * on OK.
     */
    private void bindLevelPreference(final String key, final int defaultValue, final int titleResId) {
        final Preference preference = findPreference(key);
        // Read once at bind time; for an unset TapSpeed this shows "100".
        preference.setSummary(String.valueOf(AppSettings.getInstance().getPreferences().getInt(key, defaultValue)));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                final SeekBar seekBar = new SeekBar(getActivity());
                seekBar.setMax(100);
                // A new SeekBar is made on each click, starting at the stored level or the
                // default.
                seekBar.setProgress(AppSettings.getInstance().getPreferences().getInt(key, defaultValue));
                new AlertDialog.Builder(getActivity())
                        .setTitle(titleResId)
                        .setView(seekBar)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A SeekBar's progress runs from 0 to its max of 100, so the
                                // stored value is always within 0 to 100. apply writes in the
                                // background.
                                AppSettings.getInstance().getPreferences().edit().putInt(key, seekBar.getProgress()).apply();
                                // The summary is set from the slider directly instead of reading
                                // the preference back, because apply may not have finished.
                                preference.setSummary(String.valueOf(seekBar.getProgress()));
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
