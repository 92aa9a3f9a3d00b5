/*
 * Adds a media-center player: a preference screen collects a name, IP address and port, and the
 * Add menu item validates them and then pings the new player. While the ping runs, the new player
 * is put in ServerTracker.defaultPlayer and the client is rebuilt for it. Either the ping reply or
 * onError restores the player that was default before. On a "pong" reply the details are stored in
 * a Bundle that createArguments returns, and the fragment goes back. A 401 error opens a
 * credentials dialog whose OK button retries the ping with the same address and name.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.EditText;

import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;
import app.movies.model.FileInfo;

import java.util.List;

import org.apache.http.HttpException;
import org.xbmc.android.remote.business.ControlManager;
import org.xbmc.android.remote.business.ManagerFactory;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

public class AddXbmcPlayerFragment extends BaseSettingsFragment implements INotifiableController {

	/**
	 * Stays null until a ping answers "pong", so createArguments returns null after a failed or
	 * abandoned attempt.
	 */
	private Bundle settingsBundle = null;
	private String username = "";
	private String password = "";
	private String playerName = "";
	private String playerIp = "";
	/**
	 * Set by addPlayer before each ping, and read back by pingResponse and onError to put the old
	 * default player back.
	 */
	private FileInfo previousPlayer = null;
	/**
	 * Created in setDefaultPlayerName during onCreate, so addPlayer must not run before onCreate.
	 */
	private ControlManager controlManager = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; runOnUI posts the library's
	 * callbacks through it.
	 */
	private Handler handler = new Handler();
	private DataResponse<String> pingResponse = new DataResponse<String>() {
		public void run() {
			// Restores the player that was the default before the ping, whatever the reply,
			// because the new player was made default only so the ping could reach it.
			ServerTracker.defaultPlayer = previousPlayer;
			ClientFactory.resetClient(previousPlayer);
			// Only a "pong" reply keeps the new player; any other value just closes the progress
			// dialog.
			if ("pong".equals(this.value)) {
				// The keys "name", "ip", "username" and "password" are what the caller receives
				// through createArguments; "ip" already carries the ":port" suffix.
				settingsBundle = new Bundle();
				settingsBundle.putString("name", playerName);
				settingsBundle.putString("ip", playerIp);
				settingsBundle.putString("username", username);
				settingsBundle.putString("password", password);
				((MainBaseActivity) getActivity()).handleFragmentBack(AddXbmcPlayerFragment.this);
			}
			((MainBaseActivity) getActivity()).hideProgressDialog();
		}
	};

	/**
	 * Prefills the fields with the last credentials tried, so a retry after a second 401 shows
	 * what was entered before.
	 */
	private void showCredentialsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.xbmc_credentials, null);
		final EditText usernameEdit = (EditText)view.findViewById(R.id.username);
		final EditText passwordEdit = (EditText)view.findViewById(R.id.password);
		usernameEdit.setText(username);
		passwordEdit.setText(password);
		builder.setTitle(R.string.xbmc);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				username = usernameEdit.getText().toString();
				password = passwordEdit.getText().toString();
				addPlayer(playerIp, playerName);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Linear scan over the known players; returns false at once for a null or empty argument.
	 */
	private boolean hasPlayerAt(String ip) {
		String playerName2 = null;
		boolean found = false;
		if (TextUtils.isEmpty(ip)) return false;

		for (FileInfo fileInfo : ServerTracker.getInstance().getXbmcPlayers()) {
			playerName2 = fileInfo.getAddress();
			// Player entries are compared by getAddress() against the whole "ip:port" string; an empty
			// address never matches.
			if (playerName2.equals(ip)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Patterns.IP_ADDRESS accepts only a bare address, so this must be checked before the ":port"
	 * suffix is added.
	 */
	private boolean isValidIp(String ip) {
		if (TextUtils.isEmpty(ip)) return false;
		return Patterns.IP_ADDRESS.matcher(ip).matches();
	}

	private class AddPlayerMenuClickListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			onAddPlayerClicked();
			return true;
		}
	}

	/**
	 * Each check shows a message and returns early, so addPlayer runs only when the name is
	 * non-empty, the IP is valid and no known player has the same address.
	 */
	private void onAddPlayerClicked() {
		playerName = ((EditTextPreference)findPreference("XbmcPlayerServerName")).getText();
		playerIp = ((EditTextPreference)findPreference("XbmcPlayerServerIp")).getText();
		String port = ((EditTextPreference)findPreference("XbmcPlayerServerPort")).getText();

		if (TextUtils.isEmpty(playerName)) {
			DialogHelper.showMessageDialog(getActivity(), R.string.empty_player_name, R.string.ok);
			return;
		}
		if (!isValidIp(playerIp)) {
			DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
			return;
		}
		if (hasPlayerAt(port != null ? playerIp + ":" + port : playerIp)) {
			DialogHelper.showMessageDialog(getActivity(), R.string.dune_already_have_player, R.string.ok);
			return;
		}
		// A null port is skipped, but an empty string is rejected; setupPreferences seeds the port
		// with "8080".
		if (port != null) {
			if (TextUtils.isEmpty(port)) {
				DialogHelper.showMessageDialog(getActivity(), R.string.empty_port, R.string.ok);
				return;
			}
			// Overwrites the field, so later retries from the credentials dialog reuse the
			// combined "ip:port" value.
			playerIp = playerIp + ":" + port;
		}
		addPlayer(playerIp, playerName);
	}

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.ADD_XBMC_PLAYER_SETTINGS;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.SETTINGS_ITEM;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onPrepareOptionsMenu to be called, which is where the Add item is created.
		setHasOptionsMenu(true);
		addPreferencesFromResource(R.xml.add_xbmc_player_settings);
		setupPreferences();
		// Must follow setupPreferences, which clears the name field that this then fills.
		setDefaultPlayerName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings, container, false/* attachToRoot */);
	}

	/**
	 * Read by the caller after handleFragmentBack; null unless the last ping answered "pong".
	 */
	@Override
	public Bundle createArguments() {
		return settingsBundle;
	}

	@Override
	public void onError(Exception e) {

		// Only an HttpException whose message is exactly "401" counts as an authentication
		// failure; every other error shows the generic connection-failure dialog.
		if (e instanceof HttpException && "401".equals(e.getMessage())) {
			showCredentialsDialog();
		} else {
			new ErrorDialog(getActivity(), getString(R.string.error_connection_xbmc_failed_prompt));
		};

		// Restores the saved default player and rebuilds its client in one statement, so a retry
		// from the credentials dialog saves the right previous player again.
		ClientFactory.resetClient(ServerTracker.defaultPlayer = previousPlayer);
		((MainBaseActivity) getActivity()).hideProgressDialog();
	}

	@Override
	public void onMessage(String message) {
		// NOP
	}

	/**
	 * Passes library callbacks to the Handler instead of running them on the calling thread.
	 */
	@Override
	public void runOnUI(Runnable runnable) {
		handler.post(runnable);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is prepared again on each invalidation, so clearing first keeps the Add item
		// from being added twice.
		menu.clear();
		menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.menu_Add))
		.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
		.setOnMenuItemClickListener(new AddPlayerMenuClickListener()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.action_bar_btn_done).setVisible(true);
	}

	@Override
	public int getTitleResId() {
		return R.string.add_player;
	}

	/**
	 * The parameters shadow the fields of the same names; username and password are still read
	 * from the fields.
	 */
	private void addPlayer(String playerIp, String playerName) {
		((MainBaseActivity) getActivity()).showWaitDialog();
		FileInfo fileInfo = new FileInfo();
		fileInfo.setAddress(playerIp);
		fileInfo.setName(playerName);
		fileInfo.setUsername(username);
		fileInfo.setPassword(password);
		// The old default must be saved before it is overwritten, because the ping needs the new
		// player as the default to reach it.
		previousPlayer = ServerTracker.defaultPlayer;
		ServerTracker.defaultPlayer = fileInfo;
		// Rebuilds the client for the new address before the ping; without it the ping would go to
		// the previous player.
		ClientFactory.resetClient(fileInfo);
		// The reply arrives in pingResponse, and a failure goes to onError, so the wait dialog is
		// closed on both paths.
		controlManager.ping(pingResponse, getActivity());
	}


	/**
	 * Sets the input rules and change listeners for the three fields, then resets their values so
	 * each visit starts empty, with the port set to 8080.
	 */
	private void setupPreferences() {
		(((EditTextPreference)findPreference("XbmcPlayerServerName")).getEditText()).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		findPreference("XbmcPlayerServerName").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (TextUtils.isEmpty((String) newValue)) {
					preference.setSummary(getActivity().getString(R.string.required));
				} else
					preference.setSummary((String) newValue);
				return true;
			}
		});

		(((EditTextPreference)findPreference("XbmcPlayerServerIp")).getEditText()).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Allows only digits and dots in the IP field.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.') {
						// Returning "" drops the whole inserted chunk, so pasting "12a3" inserts
						// nothing rather than "123".
						return "";
					}
				}
				// Returning null accepts the typed text unchanged.
				return null;
			}

		};
		(((EditTextPreference)findPreference("XbmcPlayerServerIp")).getEditText()).setFilters(new InputFilter[] { filter });

		findPreference("XbmcPlayerServerIp").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (TextUtils.isEmpty((String) newValue)) {
					preference.setSummary(getActivity().getString(R.string.required));
					return true;
				} else
					if (!isValidIp((String) newValue)) {
						DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
						// Returning false rejects the edit, so the preference keeps its previous
						// value.
						return false;
					} else {
						preference.setSummary((String) newValue);
						return true;
					}
			}
		});

		(((EditTextPreference)findPreference("XbmcPlayerServerPort")).getEditText()).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Same all-or-nothing rule as the IP filter, but only digits are allowed, so the port
		// cannot contain a colon or a sign.
		InputFilter filter1 = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (!Character.isDigit(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}

		};
		(((EditTextPreference)findPreference("XbmcPlayerServerPort")).getEditText()).setFilters(new InputFilter[] { filter1 });

		// An empty port is accepted here and only marked as required; onAddPlayerClicked rejects
		// it later.
		findPreference("XbmcPlayerServerPort").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (TextUtils.isEmpty((String) newValue)) {
					preference.setSummary(getActivity().getString(R.string.required));
				} else
					preference.setSummary((String) newValue);
				return true;
			}
		});

		(((EditTextPreference)findPreference("XbmcPlayerServerName"))).setText("");
		(((EditTextPreference)findPreference("XbmcPlayerServerIp"))).setText("");
		(((EditTextPreference)findPreference("XbmcPlayerServerPort"))).setText("8080");
	}

	/**
	 * Also creates controlManager, registering this fragment as the controller that receives
	 * onError and runOnUI calls.
	 */
	private void setDefaultPlayerName() {
		controlManager = ManagerFactory.getControlManager(this);
		String mediaCenterName = getString(R.string.media_center);
		List<FileInfo> players = ServerTracker.getInstance().getXbmcPlayers();
		String defaultPlayerName = null;
		int i = 1;
		// Tries suffixes 1, 2, 3 and so on until one is free; if players named with suffixes 1 and
		// 2 exist, it picks suffix 3.
		while (true) {
			defaultPlayerName = mediaCenterName + " " + i;
			boolean found = false;
			for (FileInfo fileInfo : players) {
				// Names are compared exactly, so the same text with different case or spacing does
				// not count as taken.
				if (fileInfo.getName().equals(defaultPlayerName)) {
					found = true;
					break;
				}
			}
			if(!found)
			{
				((EditTextPreference)findPreference("XbmcPlayerServerName")).setText(defaultPlayerName);
				((EditTextPreference)findPreference("XbmcPlayerServerName")).setSummary(defaultPlayerName);
				return;
			}
			i++;
		}
	}

}
