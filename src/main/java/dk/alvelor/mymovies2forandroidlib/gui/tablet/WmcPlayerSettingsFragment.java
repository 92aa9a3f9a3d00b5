/*
 * Presents a preference screen for adding a media-center player: a name, an IP address, one of
 * several player-type checkboxes that exclude each other, and an optional wake-on-LAN MAC address
 * and timeout. Pressing the Add menu item validates the inputs and checks with ServerTracker that
 * the IP and type pair is unique. It then pings the player asynchronously through WmcClient, with
 * this fragment as the listener. onResults checks the product name and version in the reply, and
 * only when both pass does it fill serverBundle, which createArguments hands back when the
 * activity goes back. initPreferences resets every widget on each onCreate, and the change
 * listener that keeps a single type checked runs only between onResume and onPause.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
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
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker.WmcPlayerType;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.xbmc.android.util.WakeOnLan;

public class WmcPlayerSettingsFragment extends BaseSettingsFragment implements WmcClient.WmcListener, OnSharedPreferenceChangeListener
{
	/**
	 * Held in a field because the wake-on-LAN rows are removed from their category and re-added
	 * later. While they are removed, findPreference can no longer reach them.
	 */
	private Preference macAddressPreference = null;
	private Preference wakeTimeoutPreference = null;
	/**
	 * Stays null until a ping reply passes both checks in onResults. If the user backs out before
	 * that, createArguments returns null.
	 */
	private Bundle serverBundle = null;
	
	@Override
	public Bundle createArguments()
	{
		return serverBundle;
	}
	
	@Override
	public Screens.ScreenType getSettingType()
	{
		return Screens.ScreenType.ADD_WMC_PLAYER_SETTINGS;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType()
	{
		return Drawer.DrawerItem.SETTINGS_ITEM;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without this, onPrepareOptionsMenu is never called and the Add action does not appear.
		setHasOptionsMenu(true); 
		
		addPreferencesFromResource(R.xml.add_wmc_player_settings);
		
		initPreferences();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		return inflater.inflate(R.layout.settings, container, false);
	}
	
	@Override
    public void onPause() 
	{
       super.onPause();
       getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// Clearing first drops items left by the activity or by an earlier call, so the menu holds
		// only the one Add item.
		menu.clear();
		menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.menu_Add)).setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable)).setOnMenuItemClickListener(new SettingsMenuClickListener()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.action_bar_btn_done).setVisible(true);
	}
	
	@Override
	public void onResume() 
	{
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String pKey) 
	{		
		ArrayList<String> allKeys = ServerTracker.WmcPlayerType.getKeys();

		// Only a type key that has just become checked is acted on, and unchecking does nothing.
		// The user can therefore end with no type checked, and getSelectedServerType then gives
		// UNDEFINED. Example: with keys A, B and C, checking B unchecks A and C.
		if(allKeys.contains(pKey) && pSharedPreferences.getBoolean(pKey, false))
		{
			for(int i = 0;i < allKeys.size();i++)
			{
				if(allKeys.get(i).equals(pKey) == false)
					((MyMoviesCheckBoxPreference) findPreference(allKeys.get(i))).applyChecked(false);
			}
		}
	}
	
	private class SettingsMenuClickListener implements MenuItem.OnMenuItemClickListener 
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) 
		{
			validateAndAddServer();
			
			return true;
		}
	}
	
	@Override
	public void onError(String aCommand, String aException) 
	{		
		((MainBaseActivity) getActivity()).hideProgressDialog();
		
		// Only the command name reaches the dialog; the exception text is not shown.
		new ErrorDialog(getActivity(), aCommand);
	}

	@Override
	public void onResults(ArrayList<HashMap<String, String>> pData) 
	{
		((MainBaseActivity) getActivity()).hideProgressDialog();
		
		// A reply counts only if its first row has a "ping" entry. Any other reply just hides the
		// progress dialog and shows no message.
		if(pData != null && pData.get(0).get("ping") != null)
		{
			String product = pData.get(0).get("product");
			
			// The product must equal one of two exact names. A missing product fails both equals
			// calls and gets the same message.
			if("My Movies for Windows".equals(product) != true && "My Movies for Windows Media Center".equals(product) != true)
			{
				DialogHelper.showMessageDialog(getActivity(), R.string.require_wmc, R.string.ok);
			}
			else if(WmcClient.isVersionAtLeast(pData.get(0).get("version"), "4.0.5.107") == false)
			{
				// Reached when the product matches but WmcClient.isVersionAtLeast reports the
				// version in the reply as lower than 4.0.5.107.
				DialogHelper.showMessageDialog(getActivity(), R.string.require_wmc_update, R.string.ok);
			}
			else
		 	{
				//Saving all server info in a bundle
				WmcPlayerType playerType = getSelectedServerType();
				boolean wakeOnLanEnabled = ((CheckBoxPreference) findPreference("WmcPlayerWakeOnLanEnabled")).isChecked();
				
				serverBundle = new Bundle();
				serverBundle.putString("name", ((EditTextPreference) findPreference("WmcPlayerServerName")).getText());
				serverBundle.putString("ip", ((EditTextPreference) findPreference("WmcPlayerServerIp")).getText());
				// The "port" key holds the player type id, not the port that was pinged. For
				// HOST_PC the ping went to MyMoviesApp.previousBuildNumber instead.
				serverBundle.putInt("port", playerType.getId());
				// When wake-on-LAN is off, a single space is stored for both the MAC address and
				// the timeout, so these keys are always present in the bundle.
				serverBundle.putString("mac address", wakeOnLanEnabled ? ((EditTextPreference) macAddressPreference).getText().toString() : " ");
				serverBundle.putString("wake after wol", wakeOnLanEnabled ? ((EditTextPreference) wakeTimeoutPreference).getText().toString() : " ");
				
				//Return to the previous fragment
				((MainBaseActivity) getActivity()).handleFragmentBack(this);
			}
		}
	}
	
	/**
	 * The checks run in a fixed order: name, then IP, then MAC address, and the MAC address only
	 * when wake-on-LAN is enabled. The first failure shows its own dialog and stops, so the user
	 * sees one error at a time. The ping is sent only when every check passes.
	 */
	private void validateAndAddServer()
	{
		//Getting all the text
		String serverName = ((EditTextPreference) findPreference("WmcPlayerServerName")).getText();
		String serverIp = ((EditTextPreference) findPreference("WmcPlayerServerIp")).getText();
		boolean wakeOnLanEnabled = ((MyMoviesCheckBoxPreference) findPreference("WmcPlayerWakeOnLanEnabled")).getStoredChecked();
		
		if(serverName.length() <= 0)
		{
			DialogHelper.showMessageDialog(getActivity(), R.string.empty_server_name, R.string.ok);
		}
		else if(isValidIp(serverIp) == false)
		{
			DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
		}
		else
		{
			if(wakeOnLanEnabled)
			{
				try
				{
					// The returned bytes are thrown away. The call serves only as a format check
					// that throws on a malformed address.
					WakeOnLan.getMacBytes(((EditTextPreference) findPreference("WmcPlayerWakeOnLanMacAddress")).getText());
				}
				catch(Exception e)
				{
					DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_mac_address, R.string.ok);
					
					return;
				}
			}
			
			//Pinging the server for more info
			WmcPlayerType playerType = getSelectedServerType();
			
			if(playerType == WmcPlayerType.UNDEFINED)
			{
				//Do nothing
			}
			else
				pingPlayer(serverIp, playerType); 
		}
	}
	
	private boolean isValidIp(String pIp)
	{
		if(TextUtils.isEmpty(pIp))
			return false;
		return Patterns.IP_ADDRESS.matcher(pIp).matches();
	}
	
	private void initPreferences()
	{
		//Setup server types checkboxes
		ArrayList<String> allKeys = ServerTracker.WmcPlayerType.getKeys();
		
		//Default server type is the first in the list.
		MyMoviesCheckBoxPreference hostPcCheckBoxPreference = ((MyMoviesCheckBoxPreference) findPreference(allKeys.get(0)));
		// Because onCreate runs this every time, any state stored from an earlier visit is
		// overwritten, and the first key becomes the default type.
		hostPcCheckBoxPreference.applyChecked(true);
		
		// Starting at index 1 leaves the first title as it is. If every key were titled T, the
		// titles would become T, T 1 and T 2.
		for(int i = 1;i < allKeys.size();i++)
		{
			//Change title to have number at the end instead of all named the same.
			findPreference(allKeys.get(i)).setTitle(findPreference(allKeys.get(i)).getTitle() + " " + i);
			((MyMoviesCheckBoxPreference) findPreference(allKeys.get(i))).applyChecked(false);
		}
		
		//Setup enable wake on lan with show preferences
		macAddressPreference = findPreference("WmcPlayerWakeOnLanMacAddress");
		wakeTimeoutPreference = findPreference("WmcPlayerWakeOnLanTimeout");
		
		MyMoviesCheckBoxPreference wakeOnLanCb = ((MyMoviesCheckBoxPreference) findPreference("WmcPlayerWakeOnLanEnabled"));
		// Each add call appends its row, so after re-adding, the MAC address row comes before the
		// timeout row, as it did at first.
		wakeOnLanCb.setChangeListener(new MyMoviesCheckBoxPreference.CheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(boolean pChecked) 
			{
				if(pChecked == true)
				{
					((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).addItemFromInflater(macAddressPreference);
					((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).addItemFromInflater(wakeTimeoutPreference);
				}
				else
				{
					((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(macAddressPreference);
					((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(wakeTimeoutPreference);
				}
			}
		});
		
		//Setup input types
		((EditTextPreference) findPreference("WmcPlayerServerName")).getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The summary shows either the value or the "required" prompt. Returning true always lets
		// the value be stored, even when it is empty.
		findPreference("WmcPlayerServerName").setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pPreference, Object pNewValue) 
			{
				String value = (String) pNewValue;
				
				if (TextUtils.isEmpty(value)) 
					pPreference.setSummary(getActivity().getString(R.string.required));
				else
					pPreference.setSummary(value);
				
				return true;
			}
		});
		
		((EditTextPreference) findPreference("WmcPlayerServerIp")).getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		// One bad character rejects the whole insertion. Pasting "1a" inserts nothing, because the
		// empty result replaces the inserted range. A null result keeps the text as typed.
		InputFilter ipFilter = new InputFilter() 
		{ 
			@Override
			public CharSequence filter(CharSequence pSource, int pStart, int pEnd, Spanned pDest, int pDStart, int pDEnd) 
			{ 
				for (int i = pStart; i < pEnd; i++) 
				{ 
					if (!Character.isDigit(pSource.charAt(i)) && pSource.charAt(i) != '.') 
					{ 
						return ""; 
					} 
				} 
				
				return null; 
			}
		};
		
		((EditTextPreference) findPreference("WmcPlayerServerIp")).getEditText().setFilters(new InputFilter[]{ ipFilter });
		
		findPreference("WmcPlayerServerIp").setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pPreference, Object pNewValue) 
			{
				String value = (String) pNewValue;
				
				if (TextUtils.isEmpty(value)) 
					pPreference.setSummary(getActivity().getString(R.string.required));
				else
				{
					// Returning false after the dialog rejects the edit, so the stored IP and its
					// summary keep their previous values.
					if(isValidIp(value) == false)
					{
						DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
						
						return false;
					}
					else
						pPreference.setSummary(value);
				}
				
				return true;
			}
		});
		
		((EditTextPreference) findPreference("WmcPlayerWakeOnLanMacAddress")).getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		findPreference("WmcPlayerWakeOnLanMacAddress").setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pPreference, Object pNewValue) 
			{
				String value = (String) pNewValue;
				
				if (TextUtils.isEmpty(value)) 
					pPreference.setSummary(getActivity().getString(R.string.required));
				else
				{
					try
					{
						// Again used only as a validator: a throw means the text is not a MAC
						// address, and the edit is refused.
						WakeOnLan.getMacBytes(value);
					}
					catch(Exception e)
					{
						DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_mac_address, R.string.ok);
						
						return false;
					}
					
					pPreference.setSummary(value);
				}
				
				return true;
			}
		});
		
		((EditTextPreference) findPreference("WmcPlayerWakeOnLanTimeout")).getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Allows digits only, which blocks signs and decimal points. Clearing the field is still
		// possible, and the change listener below then shows the "required" prompt.
		InputFilter timeOutFilter = new InputFilter() 
		{ 
			@Override
			public CharSequence filter(CharSequence pSource, int pStart, int pEnd, Spanned pDest, int pDStart, int pDEnd) 
			{ 
				for (int i = pStart; i < pEnd; i++) 
				{ 
					if (!Character.isDigit(pSource.charAt(i))) 
					{
						return ""; // Only digits allowed
					}
				} 
				
				return null; 
			}
	    };
		
		((EditTextPreference) findPreference("WmcPlayerWakeOnLanTimeout")).getEditText().setFilters(new InputFilter[]{ timeOutFilter });
		findPreference("WmcPlayerWakeOnLanTimeout").setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pPreference, Object pNewValue) 
			{
				String value = (String) pNewValue;
				
				if (TextUtils.isEmpty(value)) 
					pPreference.setSummary(getActivity().getString(R.string.required));
				else
					pPreference.setSummary(value);
				
				return true;
			}
		});
		
		//Setup default values: empty name and ip, wake on lan disabled.
		((EditTextPreference) findPreference("WmcPlayerServerName")).setText("");
		((EditTextPreference) findPreference("WmcPlayerServerIp")).setText("");
		((MyMoviesCheckBoxPreference) findPreference("WmcPlayerWakeOnLanEnabled")).applyChecked(false);
		//Setup default values for the macaddress and the time
		((EditTextPreference) macAddressPreference).setText("");
		((EditTextPreference) wakeTimeoutPreference).setText("120");
		
		((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(macAddressPreference);
		((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(wakeTimeoutPreference);
	}
	
	@Override
	public int getTitleResId() 
	{
		return R.string.add_server;
	}
	
	/**
	 * Scans the keys in order and returns the type of the first checked one, so the earlier key
	 * wins if more than one is checked. If none is checked, it returns UNDEFINED, and
	 * validateAndAddServer then sends no ping.
	 */
	private WmcPlayerType getSelectedServerType()
	{
		ArrayList<String> allKeys = ServerTracker.WmcPlayerType.getKeys();
		
		for(int i = 0;i < allKeys.size();i++)
		{
			if(((MyMoviesCheckBoxPreference) findPreference(allKeys.get(i))).getStoredChecked())
				return WmcPlayerType.fromKey(allKeys.get(i));
		}
		
		return WmcPlayerType.UNDEFINED;
	}
	
	private void pingPlayer(String pIp, WmcPlayerType pType) 
	{
		// If ServerTracker reports that the IP and type id already exist, no request is sent and
		// only the dialog appears.
		if(ServerTracker.getInstance().isUniqueServer(pIp, pType.getId(), true, false))
		{
			HashMap<String, String> params = new HashMap<String, String>();
			// Only the command is set here; sendCommand adds "ip" and "port" to this same map
			// before the request.
			params.put("command", "ping");		
			
			//Host PC type is pinged on the app's own port
			sendCommand(pIp, pType == WmcPlayerType.HOST_PC ? MyMoviesApp.previousBuildNumber : pType.getId(), params);
		}
		else
			DialogHelper.showMessageDialog(getActivity(), R.string.server_not_unique, R.string.ok);
	}
	
	/**
	 * The IP and port go into the same map as the command. The wait dialog is shown after the
	 * async request starts and is hidden in onResults or onError.
	 */
	private void sendCommand(String pIp, int pPort, HashMap<String, String> pParams)
    {
		pParams.put("ip", pIp);
		// The port travels as a decimal string inside the parameter map, alongside the command.
		pParams.put("port", String.valueOf(pPort));
		
		new WmcClient(getActivity().getApplicationContext(), this).requestAsync(pParams);
		((MainBaseActivity) getActivity()).showWaitDialog();
    }
}
