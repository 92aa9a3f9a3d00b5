/*
 * Settings screen where the user enters a name and an IP address for a new Dune player and picks
 * one of three player types. Tapping the Add menu item validates the input. An empty name, a
 * malformed address, or an address ServerTracker already lists each show a message and stop.
 * Otherwise a "status" command goes to that address through a RequestQueue while a wait dialog is
 * up. On a response, the entered name, address and selected type are stored in savedArgs, which
 * createArguments returns, and the activity is asked to go back; on error only an error dialog
 * appears.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.movies.model.FileInfo;
import dk.alvelor.mymovies2forandroidlib.clientserver.RequestQueue;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker.DunePlayerType;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddDunePlayerFragment extends BaseSettingsFragment implements RequestQueue.ResponseListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * One listener instance is shared by all three player type checkboxes, so they behave as a
     * single-choice group.
     */
    private SingleChoiceListener selectionListener = new SingleChoiceListener();
    /**
     * Filled in setupPreferences in the order Full, Medium, Simple. The list index is the id
     * passed to DunePlayerType.fromId in selectedPlayerType, so reordering the adds changes which
     * type is reported.
     */
    private ArrayList<Preference> playerTypePrefs = new ArrayList<Preference>();
    /**
     * Stays null until a status response arrives, so createArguments returns null before that.
     */
    private Bundle savedArgs = null;

    private class SingleChoiceListener implements Preference.OnPreferenceChangeListener {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Checking a box clears every other type box. Returning true lets the framework store
            // the new checked state for the clicked box itself.
            if ((Boolean) newValue) {
                for (int i=0; i<playerTypePrefs.size(); i++) {
                    if (!playerTypePrefs.get(i).equals(preference)) {
                        ((CheckBoxPreference) playerTypePrefs.get(i)).setChecked(false);
                    }
                }
                return true;
            } else {
                /* it doesn't make sense to toggle off any option, as at least one must be always checked. */
                return false;
            }
        }
    }

    /**
     * The request runs asynchronously: this fragment is passed as the listener, so the outcome
     * arrives later in onResponse or onError.
     */
    private void checkPlayerStatus(String ip) {
        ((MainBaseActivity) getActivity()).showWaitDialog();
        HashMap<String, String> data = new HashMap<String, String>(1);
        data.put("cmd", "status");
        RequestQueue queue = new RequestQueue(getActivity(), this);
        queue.setHost(ip);
        queue.enqueue(data);
    }

    /**
     * A null or empty address is reported as not existing without consulting the tracker.
     */
    private boolean playerExists(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        } else {
            List<FileInfo> server = ServerTracker.getInstance().getDunePlayers();
            // Players are matched by the value from getAddress, compared with the entered address.
            for (FileInfo f : server)
                if (f.getAddress().equals(ip))
                    return true;
            return false;
        }
    }

    /**
     * Checks run in a fixed order: name, address format, duplicate address. Only the first failure
     * is reported, and the network check starts only when all three pass.
     */
    private void validateAndAdd() {
        EditTextPreference etp = (EditTextPreference) findPreference("DunePlayerServerName");
        String name = etp.getText();
        etp = (EditTextPreference) findPreference("DunePlayerServerIp");
        String address = etp.getText();
        if ("".equals(name)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.empty_player_name, R.string.ok);
        } else if (!isValidIp(address)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
        } else if (playerExists(address)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.dune_already_have_player, R.string.ok);
        } else {
            checkPlayerStatus(address);
        }
    }

    private boolean isValidIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        } else {
            return Patterns.IP_ADDRESS.matcher(ip).matches();
        }
    }

	/**
	 * Must run after addPreferencesFromResource, since every findPreference call here needs the
	 * inflated rows.
	 */
	private void setupPreferences() {
        playerTypePrefs.add(findPreference("DunePlayerTypeFull"));
        playerTypePrefs.add(findPreference("DunePlayerTypeMedium"));
        playerTypePrefs.add(findPreference("DunePlayerTypeSimple"));

        // All type boxes are cleared and then the first one is checked, so the screen always opens
        // with the Full type selected, whatever was stored before.
        for (int i=0; i<playerTypePrefs.size(); i++) {
            playerTypePrefs.get(i).setOnPreferenceChangeListener(selectionListener);
            ((CheckBoxPreference)playerTypePrefs.get(i)).setChecked(false);
        }
        ((CheckBoxPreference) playerTypePrefs.get(0)).setChecked(true);

        final EditTextPreference serverNameEtp = (EditTextPreference) findPreference("DunePlayerServerName");
        serverNameEtp.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The name is always accepted; the summary shows either the name or the "required" text
        // when it is empty.
        serverNameEtp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String serverName = (String) newValue;
                if (TextUtils.isEmpty(serverName)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    preference.setSummary(serverName);
                }
                return true;
            }
        });

        final EditTextPreference serverIpEtp = (EditTextPreference) findPreference("DunePlayerServerIp");
        serverIpEtp.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The filter looks at the whole inserted span at once. One character that is not a digit
        // or a dot drops the entire insertion, so pasting "10.0.0.x" adds nothing.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i=start; i<end; i++) {
                    if (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.') {
                        // keep original
                    } else {
                        return ""; // reject the whole change
                    }
                }
                return null; // put the new character in input field
            }
        };
        serverIpEtp.getEditText().setFilters(new InputFilter[] { filter });
        // An empty value is accepted and marked as required. A non-empty value that fails
        // isValidIp, for example "10.0.0", shows the message and returns false, which keeps the
        // previously stored text.
        serverIpEtp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String serverName = (String) newValue;
                if (TextUtils.isEmpty(serverName)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    if (isValidIp(serverName)) {
                        preference.setSummary(serverName);
                    } else {
                        DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
                        return false;
                    }
                }
                return true;
            }
        });

        // clear edit text fields
        ((EditTextPreference)findPreference("DunePlayerServerName")).setText("");
        ((EditTextPreference)findPreference("DunePlayerServerIp")).setText("");
    }

    /**
     * Boxes are read in list order, and the index of the first one whose stored state is checked
     * becomes the type id. If none is checked, id 0 is used.
     */
    private DunePlayerType selectedPlayerType() {
        for (int i=0; i<playerTypePrefs.size(); i++) {
            MyMoviesCheckBoxPreference playerPreference = (MyMoviesCheckBoxPreference)playerTypePrefs.get(i);
            if (playerPreference.getStoredChecked()) {
                return DunePlayerType.fromId(i);
            }
        }
        return DunePlayerType.fromId(0);
    }

    private class AddMenuClickListener implements MenuItem.OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem arg0) {
            validateAndAdd();
            // Returning true marks the click as handled.
            return true;
        }
    }

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.ADD_DUNE_PLAYER_SETTINGS;
	}

	@Override
	public int getTitleResId() {
		return R.string.add_player;
	}

	@Override
	public Bundle createArguments() {
		return savedArgs;
	}

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called and the Add item appears.
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.add_dune_player_settings);
        setupPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so change callbacks arrive only while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared on every prepare so Add is the only item and is never added twice.
        menu.clear();
        menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.menu_Add))
                .setIcon(ThemeAttributes.getThemeDrawable(getActivity(),R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new AddMenuClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String s) {
        // This uses the key list from DunePlayerType rather than playerTypePrefs, so each of those
        // keys must name a MyMoviesCheckBoxPreference on this screen. It acts only when a type key
        // turns true, and then clears the others.
        ArrayList<String> keys = DunePlayerType.getKeys();
        if (keys.contains(s) && sp.getBoolean(s, false)) {
            for (int i=0; i<keys.size(); i++) {
                if (!keys.get(i).equals(s)) {
                    ((MyMoviesCheckBoxPreference) findPreference(keys.get(i))).applyChecked(false);
                }
            }
        }
    }

    @Override
    public void onResponse(RequestQueue.QueuedRequest queuedRequest) {
        ((MainBaseActivity) getActivity()).hideProgressDialog();
        // The response body is not read: any successful reply counts as a reachable player. The
        // selected type is taken before the bundle is built.
        DunePlayerType playerType = selectedPlayerType();
        savedArgs = new Bundle();
        savedArgs.putString("name", ((EditTextPreference) findPreference("DunePlayerServerName")).getText());
        savedArgs.putString("ip", ((EditTextPreference) findPreference("DunePlayerServerIp")).getText());
        savedArgs.putString("type", playerType.getType());
        ((MainBaseActivity) getActivity()).handleFragmentBack(this);
    }

    @Override
    public void onError(RequestQueue.QueuedRequest queuedRequest, String errorMessage) {
        ((MainBaseActivity) getActivity()).hideProgressDialog();
        // With a null message, the progress dialog is closed and nothing else is shown.
        if (errorMessage != null) {
            new ErrorDialog(getActivity(), errorMessage);
        }
    }

}
