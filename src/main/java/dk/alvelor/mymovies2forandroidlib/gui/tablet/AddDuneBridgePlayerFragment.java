/*
 * Collects a name, IP address and port for a bridge player, checks them, and asks the server for
 * the devices behind that address. setupPreferences configures the three text preferences with
 * input filters and with listeners that keep each summary in step with its value. Tapping Add runs
 * submitPlayer, which rejects an empty name, an invalid IP or an address already known, then
 * builds "ip:port" in playerIp and calls listRemoteBridgeDevices to send an asynchronous request.
 * onResults registers every returned device with ServerTracker, stores name and ip in resultBundle
 * for createArguments, and navigates back. onError only closes the wait dialog and shows the
 * message.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.Bundle;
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

import dk.alvelor.mymovies2forandroidlib.clientserver.WmcClient;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;
import app.movies.model.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

public class AddDuneBridgePlayerFragment extends BaseSettingsFragment implements WmcClient.WmcListener {

	/**
	 * Stays null until onResults succeeds, so createArguments returns null before then.
	 */
	private Bundle resultBundle = null;
	/**
	 * Both fields are written by submitPlayer and read later in onResults; playerIp holds the
	 * "ip:port" form once a port text exists.
	 */
	private String playerName = "";
	private String playerIp = "";
	
	@Override
	public Bundle createArguments() {
		return resultBundle;
	}

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.ADD_DUNE_BRIDGE_PLAYER_SETTINGS;
	}
	
	@Override
	public Drawer.DrawerItem getDrawerItemType() {
    	return Drawer.DrawerItem.SETTINGS_ITEM;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onPrepareOptionsMenu is never called and the Add button does not appear.
		setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.add_bridge_player_settings);
        
        setupPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings, container, false);
		
		return v;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first leaves the Add item as the only entry, and repeated preparation passes do
		// not stack duplicates.
		menu.clear();
		MenuItem saveMenu = menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getActivity().getString(R.string.menu_Add));
		saveMenu.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable)).setOnMenuItemClickListener(new SaveMenuItemListener()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.action_bar_btn_done).setVisible(true);
	}

	/**
	 * menu item for adding the player
	 *
	 */
	private class SaveMenuItemListener implements MenuItem.OnMenuItemClickListener {
		 @Override
		 public boolean onMenuItemClick(MenuItem item) {
			 // Returning true consumes the click, so no other handler also reacts to the item.
			 submitPlayer();
			 return true;
	     }
	}
	
	/**
	 * returns the title id for the fragment
	 * 
	 * @return id for the title
	 */
	@Override
	public int getTitleResId() {
		return R.string.add_player;
	}
	
	private void setupPreferences() {
			EditTextPreference   nameText = (EditTextPreference) findPreference("BridgePlayerServerName");
	        nameText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	        
	        findPreference("BridgePlayerServerName").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	        	
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                String value = (String) newValue;
	                // An empty name is still accepted (the listener returns true); the summary
	                // only shows the required text, and submitPlayer does the real rejection.
	                if (TextUtils.isEmpty(value))
	                {
	                	preference.setSummary(getActivity().getString(R.string.required));
	                }
	                else
	                {
	                	preference.setSummary(value);
	                }
	                return true;
	            }
	        });
	        
	        EditTextPreference ipText = (EditTextPreference) findPreference("BridgePlayerServerIp");
	        ipText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	        // If any character in the inserted chunk is not a digit or a dot, the whole chunk is
	        // dropped by returning ""; returning null keeps the input unchanged. Pasting
	        // "10.0.0.a" therefore inserts nothing, while "1..2" passes here and is caught later
	        // by isValidIp.
	        InputFilter filter = new InputFilter() { 
	            @Override
	            public CharSequence filter(CharSequence source, int start, int end,  
	                    Spanned dest, int dstart, int dend) { 
	                for (int i = start; i < end; i++) { 
	                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.') {     
	                        return ""; 
	                    } 
	                } 
	                return null; 
	            } 

	        };
	        ipText.getEditText().setFilters(new InputFilter[]{filter});
	        findPreference("BridgePlayerServerIp").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                String value = (String) newValue;
	                if (TextUtils.isEmpty(value))
	                {
	                	preference.setSummary(getActivity().getString(R.string.required));
	                }
	                else
	                {
	                	if (!isValidIp(value))
	                	{
	                		DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
	        				// Returning false keeps the previously stored value instead of the
	        				// invalid one.
	        				return false;
	                	}
	                	preference.setSummary(value);
	                }
	                return true;
	            }
	        });
	        
	        EditTextPreference portText = (EditTextPreference) findPreference("BridgePlayerServerPort");
	        portText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	        InputFilter portFilter = new InputFilter() { 
	            @Override
	            public CharSequence filter(CharSequence source, int start, int end,  
	                    Spanned dest, int dstart, int dend) { 
	                for (int i = start; i < end; i++) { 
	                    // The port filter works like the IP filter but also rejects dots, so only
	                    // digits can be typed.
	                    if (!Character.isDigit(source.charAt(i))) {     
	                        return ""; 
	                    } 
	                } 
	                return null; 
	            } 

	        };
	        portText.getEditText().setFilters(new InputFilter[]{portFilter});
	        findPreference("BridgePlayerServerPort").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                String value = (String) newValue;
	                if (TextUtils.isEmpty(value))
	                {
	                	preference.setSummary(getActivity().getString(R.string.required));
	                }
	                else
	                {
	                	preference.setSummary(value);
	                }
	                return true;
	            }
	        });
	        // The fields are reset each time the fragment is created, so values from an earlier
	        // session are not shown.
	        nameText.setText("");
	        ipText.setText("");
	        portText.setText(MyMoviesApp.buildNumberText);
		
	}

	/**
	 * validates an ip-address
	 * 
	 * @param ipString the address to validate
	 * @return True if the address is a valid ip-address
	 */
	private boolean isValidIp(String ipString){
	    if (TextUtils.isEmpty(ipString))
	    	return false;

	    // matches() requires the whole string to fit the pattern, not just a substring of it.
	    Matcher matcher = Patterns.IP_ADDRESS.matcher(ipString);
	    return matcher.matches();
	}
	
	private void listRemoteBridgeDevices(String playerloc)
	{
		((MainBaseActivity)getActivity()).showWaitDialog();
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("command", "listremotebridgedevices");
		payload.put("ip", playerloc.split(":")[0]);
		payload.put("port", playerloc.split(":")[1]);
		
		// Passing this fragment as listener routes the reply to onResults or onError.
		WmcClient client = new WmcClient(getActivity(), this);
		
		client.requestAsync(payload);		
	}

	@Override
	public void onResults(ArrayList<HashMap<String, String>> results) {
		// Each result map is one device behind the bridge; every device is stored with the full
		// playerIp address, which is what isPlayerAlreadyAdded later compares against.
		for (HashMap<String, String> item : results)
		{
			FileInfo info = new FileInfo();
			info.setAddress(playerIp);
			info.setName(item.get("Name"));
			info.setDuneType(item.get("Type"));
			
			ServerTracker.getInstance().addDuneBridgePlayer(info);
		}
		((MainBaseActivity)getActivity()).hideProgressDialog();
		// The bundle must be built before handleFragmentBack so createArguments can hand it to the
		// previous screen.
		resultBundle = new Bundle();
		resultBundle.putString("name", playerName);
		resultBundle.putString("ip", playerIp);
		((MainBaseActivity)getActivity()).handleFragmentBack(this);
	}

	@Override
	public void onError(String errorMessage, String unitId) {
		((MainBaseActivity)getActivity()).hideProgressDialog();
		// A null message closes the dialog without showing an error.
		if (errorMessage != null)
			new ErrorDialog(getActivity(), errorMessage);
	}

	/**
	 * checks if player already is added
	 * 
	 * @param playerloc The player location (ip or ip:port) to check if already added
	 * @return True if a player with this location already is added
	 */
	private boolean isPlayerAlreadyAdded(String playerloc)
	{
		if (TextUtils.isEmpty(playerloc))
			return false;
		
		for (FileInfo item : ServerTracker.getInstance().getDuneBridgePlayers())
		{
			if (item.getAddress().equals(playerloc))
				return true;
		}
		return false;
	}

	/**
	 * submits the info on the player
	 */
	private void submitPlayer() {
		playerName = ((EditTextPreference) findPreference("BridgePlayerServerName")).getText();
		playerIp = ((EditTextPreference) findPreference("BridgePlayerServerIp")).getText();
		String portString = ((EditTextPreference) findPreference("BridgePlayerServerPort")).getText();

		// An empty name stops here with a message; the else branch holds all further checks.
		if ("".equals(playerName))
		{
			DialogHelper.showMessageDialog(getActivity(), R.string.empty_player_name, R.string.ok);
		}
		else
		{
			if (!isValidIp(playerIp))
			{
				DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
				return;
			}
			
			// The key is built the same way playerIp is extended below, so a duplicate is found
			// before any network request is sent.
			if (isPlayerAlreadyAdded(portString == null ? playerIp : (playerIp + ":" + portString)))
			{
				DialogHelper.showMessageDialog(getActivity(), R.string.dune_already_have_player, R.string.ok);
				return;
			}
			
			if (portString != null)
			{
				if ("".equals(portString))
				{
					DialogHelper.showMessageDialog(getActivity(), R.string.empty_port, R.string.ok);
					return;
				}
				// This changes playerIp itself, and the combined value is what onResults stores in
				// FileInfo and in the result bundle.
				playerIp += ":" + portString;
			}
			
			listRemoteBridgeDevices(playerIp);
		}
	}

}
