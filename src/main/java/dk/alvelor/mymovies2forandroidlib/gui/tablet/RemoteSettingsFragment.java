/*
 * Runs the remote control settings screen, where the user lists, adds and deletes media players
 * and switches remote control and automatic discovery on or off. ServerTracker is the shared
 * store: players are read from it in onCreate, written to it when an add screen leaves its
 * arguments, removed from it on delete, and its change callback rebuilds the discovered entries.
 * Each player appears as a Preference inside the remote category, and per-kind maps link those
 * preferences back to their player objects so a delete can find what to remove. setupPreferences
 * has to run before players are loaded, because it looks up the category they are added to.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import app.movies.model.FileInfo;
import app.movies.model.LabelEntry;
import app.movies.model.MediaSource;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker.PlayerKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker.ServerTrackerListener;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;
import java.util.Map.Entry;

public class RemoteSettingsFragment extends BaseSettingsFragment
      implements TabletFragmentMarker, SharedPreferences.OnSharedPreferenceChangeListener, ServerTrackerListener
{
   
   /**
    * Held as a field so the category can be removed from the screen and added back when remote
    * control is toggled. Every player entry is added to it, even while it is off the screen.
    */
   private PreferenceCategory remoteCategory = null;
   private CheckBoxPreference autoDetectPreference = null;
   private CheckBoxPreference playbackPreference = null;
   /**
    * Manually added WMC players keyed by their entry. confirmDeletePlayer checks these maps one
    * after another to find which kind a tapped entry belongs to.
    */
   private HashMap<Preference, LabelEntry> wmcPlayerPreferences = new HashMap<Preference, LabelEntry>();
   /**
    * Discovered entries are kept apart from manual ones because refreshPlayerPreferences removes
    * all of them and rebuilds them on every refresh.
    */
   private HashMap<Preference, LabelEntry> discoveredWmcPreferences = new HashMap<Preference, LabelEntry>();
   private HashMap<Preference, FileInfo> xbmcPlayerPreferences = new HashMap<Preference, FileInfo>();
   private HashMap<Preference, FileInfo> discoveredXbmcPreferences = new HashMap<Preference, FileInfo>();
   private HashMap<Preference, FileInfo> dunePlayerPreferences = new HashMap<Preference, FileInfo>();
   /**
    * Each bridge entry maps to a FileInfo whose address is used on delete to remove every bridge
    * player at that IP.
    */
   private HashMap<Preference, FileInfo> duneBridgePreferences = new HashMap<Preference, FileInfo>();
   
   /**
    * Wires up the add-player entry and finds both checkboxes. When remote control is off, the
    * category is taken off the screen and both checkboxes are disabled, which is the same state
    * onSharedPreferenceChanged sets when the switch is turned off.
    */
   private void setupPreferences()
   {
      remoteCategory = (PreferenceCategory)findPreference("key_remote_root");

      Preference addPlayerPreference = findPreference("key_add_player");
      addPlayerPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
      {
         
         @Override
         public boolean onPreferenceClick(Preference preference)
         {

            Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.add_player);
            // The tapped position chooses the add screen, so the settings_remote_control array
            // must list its items in this order: 0 WMC, 1 Dune, 2 XBMC, 3 bridge. Any other
            // position does nothing.
            builder.setItems(R.array.settings_remote_control, new DialogInterface.OnClickListener()
            {
               
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case 3:
                        ((MainBaseActivity)getActivity()).showScreen(ScreenType.ADD_DUNE_BRIDGE_PLAYER_SETTINGS, null);
                        break;
                     case 2:
                        ((MainBaseActivity)getActivity()).showScreen(ScreenType.ADD_XBMC_PLAYER_SETTINGS, null);
                        break;
                     case 1:
                        ((MainBaseActivity)getActivity()).showScreen(ScreenType.ADD_DUNE_PLAYER_SETTINGS, null);
                        break;
                     case 0:
                        ((MainBaseActivity)getActivity()).showScreen(ScreenType.ADD_WMC_PLAYER_SETTINGS, null);
                        break;
                  }
               }
            });
            builder.create().show();
            
            return true;
         }
      });

      autoDetectPreference = (CheckBoxPreference)findPreference("key_automatically_detect_players");
      playbackPreference = (CheckBoxPreference)findPreference("RemoteOnPlaybackSetting");
      
      // Removing the category only detaches it from the screen. The field still refers to it, so
      // loadPlayers can keep filling it and onSharedPreferenceChanged can add it back.
      boolean isRemoteEnabled = ((CheckBoxPreference)findPreference("key_remote_enable")).isChecked();
      if (!isRemoteEnabled)
      {
         getPreferenceScreen().removePreference(remoteCategory);
         playbackPreference.setEnabled(false);
         autoDetectPreference.setEnabled(false);
      }
   }
   
   /**
    * Applies the result of an add screen. The activity holds pending arguments tagged with a
    * screen type, and whichever branch matches consumes them. The new player is saved in
    * ServerTracker and shown as a manual entry. Discovered entries are then rebuilt, which drops
    * any discovered WMC server that now has the same address and port as the new manual one.
    */
   private void addPendingPlayer()
   {
      MainBaseActivity activity = (MainBaseActivity)getActivity();
      if (activity.matchesPendingArguments(ScreenType.ADD_WMC_PLAYER_SETTINGS))
      {
         Bundle args = activity.consumePendingArguments();
         LabelEntry wmcPlayer = new LabelEntry();
         wmcPlayer.setName(args.getString("name"));
         wmcPlayer.setAddress(args.getString("ip"));
         // If the arguments hold no port, MyMoviesApp.buildNumber is used instead.
         wmcPlayer.setPort(args.getInt("port", MyMoviesApp.buildNumber));
         // The MAC address goes into the password field and the wake-after-WOL value into the
         // username field of LabelEntry, so any code that reads these players must use the same
         // mapping.
         wmcPlayer.setPassword(args.getString("mac address"));
         wmcPlayer.setUsername(args.getString("wake after wol"));
         ServerTracker.getInstance().addManualServer(wmcPlayer);
         addPlayerPreference(PlayerKind.WMC, false, wmcPlayer);
      }
      else if (activity.matchesPendingArguments(ScreenType.ADD_DUNE_PLAYER_SETTINGS))
      {
         Bundle args = activity.consumePendingArguments();
         FileInfo dunePlayer = new FileInfo();

         dunePlayer.setName(args.getString("name"));
         dunePlayer.setAddress(args.getString("ip"));
         dunePlayer.setDuneType(args.getString("type"));

         ServerTracker.getInstance().addDunePlayer(dunePlayer);
         addPlayerPreference(PlayerKind.DUNE, false, dunePlayer);
      }
      else if (activity.matchesPendingArguments(ScreenType.ADD_XBMC_PLAYER_SETTINGS))
      {
         Bundle args = activity.consumePendingArguments();
         FileInfo xbmcPlayer = new FileInfo();

         xbmcPlayer.setName(args.getString("name"));
         xbmcPlayer.setAddress(args.getString("ip"));
         xbmcPlayer.setUsername(args.getString("username"));
         xbmcPlayer.setPassword(args.getString("password"));

         ServerTracker.getInstance().addXbmcPlayer(xbmcPlayer);
         addPlayerPreference(PlayerKind.XBMC, false, xbmcPlayer);
      }
      else if (activity.matchesPendingArguments(ScreenType.ADD_DUNE_BRIDGE_PLAYER_SETTINGS))
      {
         Bundle args = activity.consumePendingArguments();
         FileInfo duneBridgePlayer = new FileInfo();

         duneBridgePlayer.setName(args.getString("name"));
         duneBridgePlayer.setAddress(args.getString("ip"));

         ServerTracker.getInstance().addDuneBridgePlayer(duneBridgePlayer);
         addPlayerPreference(PlayerKind.DUNE_BRIDGE, false, duneBridgePlayer);
      }
      // Runs even when no player was pending, so every resume also rebuilds the discovered
      // entries.
      this.refreshPlayerPreferences();
   }
   
   /**
    * Adds an entry for each stored manual player of each kind, then the discovered ones. It is
    * called only from onCreate.
    */
   private void loadPlayers()
   {
      for (LabelEntry wmcServer : ServerTracker.getInstance().getManualServers())
      {
         addPlayerPreference(PlayerKind.WMC, false, wmcServer);
      }
      
      for (FileInfo dunePlayer : ServerTracker.getInstance().getDunePlayers())
      {
         addPlayerPreference(PlayerKind.DUNE, false, dunePlayer);
      }
      
      for (FileInfo xbmcPlayer : ServerTracker.getInstance().getXbmcPlayers())
      {
         addPlayerPreference(PlayerKind.XBMC, false, xbmcPlayer);
      }
      
      // All bridge players are shown as a single entry using the first one's address
      if (ServerTracker.getInstance().getDuneBridgePlayers().size() > 0)
      {
         // The combined entry is a new FileInfo that carries only the first player's address.
         // Deleting it therefore removes bridge players by that IP, not by object, and bridge
         // players at other addresses stay stored.
         FileInfo duneBridgePlayer = new FileInfo();
         duneBridgePlayer.setName(this.getString(R.string.compatible_remote_bridge));
         duneBridgePlayer.setAddress(ServerTracker.getInstance().getDuneBridgePlayers().get(0).getAddress());
         addPlayerPreference(PlayerKind.DUNE_BRIDGE, false, duneBridgePlayer);
      }
      
      refreshPlayerPreferences();
   }
   
   /**
    * Removes every discovered WMC and XBMC entry from the category and clears their maps, then
    * adds a discovered WMC entry for each server ServerTracker reports. A discovered server whose
    * address and port both equal a manual server's is skipped, so a server at the same address and
    * port as one added by hand gets no second entry.
    */
   private void refreshPlayerPreferences()
   {
      for(Entry<Preference, LabelEntry> entry : discoveredWmcPreferences.entrySet())
      {
         remoteCategory.removePreference(entry.getKey());
      }
      discoveredWmcPreferences.clear();
      for (LabelEntry discoveredWmcServer : ServerTracker.getInstance().getDiscoveredWmcServers())
      {
         boolean found = false;
         for (LabelEntry manualWmcServers : ServerTracker.getInstance().getManualServers())
         {
            if (manualWmcServers.getAddress().equals(discoveredWmcServer.getAddress()) && manualWmcServers.getPort() == discoveredWmcServer.getPort())
            {
               found = true;
               break;
            }
         }
         
         if (!found)
         {
            addPlayerPreference(PlayerKind.WMC, true, discoveredWmcServer);
         }
      }
      
      for(Entry<Preference, FileInfo> entry : discoveredXbmcPreferences.entrySet())
      {
         remoteCategory.removePreference(entry.getKey());
      }
      discoveredXbmcPreferences.clear();
   }

   @Override
   public ScreenType getSettingType()
   {
      return ScreenType.REMOTE_SETTINGS;
   }

   @Override
   public DrawerItem getDrawerItemType()
   {
      return DrawerItem.SETTINGS_ITEM;
   }

   @Override
   public int getTitleResId()
   {
      return R.string.remote_control;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // ServerTracker's listener is added here and removed in onDestroy, so server change
      // callbacks arrive for the fragment's whole life, including while it is paused.
      super.onCreate(savedInstanceState);
      
      setHasOptionsMenu(true);

      addPreferencesFromResource(R.xml.remote_control);
      ServerTracker.getInstance().addListener(this);
      // setupPreferences must come before loadPlayers so that remoteCategory is set when entries
      // are added to it.
      setupPreferences();
      this.loadPlayers();
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.settings, container, false);
   }
   
   @Override
   public void onDestroy()
   {
      ServerTracker.getInstance().removeListener(this);
      super.onDestroy();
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
      super.onPrepareOptionsMenu(menu);
      menu.clear();
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
      
      // Checked on every resume, so arguments left by an add screen are applied when this screen
      // shows again.
      addPendingPlayer();
   }
   
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      // Turning remote control on ticks both checkboxes, resumes discovery and shows the category
      // again. Turning it off only hides the category and does not touch discovery. In both cases
      // the checkboxes end up enabled exactly when remote control is on.
      if (key.equals("key_remote_enable"))
      {
         boolean isRemoteEnabled = sharedPreferences.getBoolean(key, false);
         if (isRemoteEnabled)
         {
            playbackPreference.setChecked(true);
            autoDetectPreference.setChecked(true);
            ServerTracker.getInstance().resumeDiscovery();
            getPreferenceScreen().addPreference(remoteCategory);
         } else
         {
            getPreferenceScreen().removePreference(remoteCategory);
         }
         playbackPreference.setEnabled(isRemoteEnabled);
         autoDetectPreference.setEnabled(isRemoteEnabled);
         ((MainBaseActivity)getActivity()).refreshDrawer();
      }
      else if (key.equals("key_automatically_detect_players"))
      {
         boolean autoDetect = sharedPreferences.getBoolean(key, false);
         if (autoDetect)
         {
            ServerTracker.getInstance().resumeDiscovery();
         }
         else
         {
            // After the tracker stops, the entries are refreshed straight away so the list matches
            // the tracker without waiting for a callback.
            ServerTracker.getInstance().stop();
            refreshPlayerPreferences();
         }
      }
   }
   
   /**
    * Called by ServerTracker when its server lists change. Only discovered entries are rebuilt;
    * manual ones stay as they are.
    */
   @Override
   public void onServersChanged()
   {
      refreshPlayerPreferences();
   }
   
   /**
    * Creates one entry, records it in the map for its kind and discovery state, and adds it to the
    * category. Only manual entries get the delete click listener, so tapping a discovered one does
    * nothing. If the object is the wrong class for its kind, for example WMC with a FileInfo, the
    * method returns before anything is recorded or added. Dune and bridge have no discovered map,
    * so for them isDiscovered only decides the click listener.
    */
   private void addPlayerPreference(PlayerKind kind, boolean isDiscovered, MediaSource playerSource)
   {
      Preference preference = new Preference(getActivity());
      preference.setLayoutResource(R.layout.preference_item);
      preference.setTitle(playerSource.getName());
      if (!isDiscovered)
      {
         preference.setOnPreferenceClickListener(itemClickListener);
      }
      
      if (kind == PlayerKind.WMC && (playerSource instanceof LabelEntry))
      {
         if(isDiscovered)
         {
            discoveredWmcPreferences.put(preference, (LabelEntry)playerSource);
         }
         else
         {
            wmcPlayerPreferences.put(preference, (LabelEntry)playerSource);
         }
         
      }
      else if (kind == PlayerKind.DUNE && (playerSource instanceof FileInfo))
      {
         dunePlayerPreferences.put(preference, (FileInfo)playerSource);
      }
      else if (kind == PlayerKind.XBMC && (playerSource instanceof FileInfo))
      {
         if(isDiscovered)
         {
            discoveredXbmcPreferences.put(preference, (FileInfo)playerSource);
         }
         else
         {
            xbmcPlayerPreferences.put(preference, (FileInfo)playerSource);
         }
      }
      else if (kind == PlayerKind.DUNE_BRIDGE && (playerSource instanceof FileInfo))
      {
         duneBridgePreferences.put(preference, (FileInfo)playerSource);
      }
      else
      {
         return;
      }
      remoteCategory.addPreference(preference);
   }
   
   /**
    * Assigned when the object is constructed, so it is already set before onCreate adds any
    * entries that use it. A tap on any manual entry asks before deleting.
    */
   private OnPreferenceClickListener itemClickListener = new OnPreferenceClickListener()
   {
      
      @Override
      public boolean onPreferenceClick(Preference preference)
      {
         confirmDeletePlayer(preference);
         return true;
      }
   };

   /**
    * Asks for confirmation, then looks for the entry in the WMC, Dune, XBMC and bridge maps in
    * that order. The first map that holds it decides which ServerTracker removal runs.
    */
   private void confirmDeletePlayer(final Preference preference)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(preference.getTitle());
      builder.setMessage(R.string.ask_delete_player);
      builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
      {

         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // The entry leaves the screen even if none of the maps holds it.
            remoteCategory.removePreference(preference);
            LabelEntry wmcServer = wmcPlayerPreferences.get(preference);
            if (wmcServer != null)
            {
               ServerTracker.getInstance().removeManualServer(wmcServer);
               wmcPlayerPreferences.remove(preference);
            }
            else
            {
               FileInfo dunePlayer = dunePlayerPreferences.get(preference);
               if (dunePlayer != null)
               {
                  ServerTracker.getInstance().removeDunePlayer(dunePlayer);
                  dunePlayerPreferences.remove(preference);
               }
               else
               {
                  FileInfo xbmcPlayer = xbmcPlayerPreferences.get(preference);
                  if (xbmcPlayer != null)
                  {
                     ServerTracker.getInstance().removeXbmcPlayer(xbmcPlayer);
                     xbmcPlayerPreferences.remove(preference);
                  }
                  else
                  {
                     FileInfo duneBridge = duneBridgePreferences.get(preference);
                     if (duneBridge != null)
                     {
                        // Removes every bridge player at this address, in line with how
                        // loadPlayers merged them into one entry.
                        ServerTracker.getInstance().removeDuneBridgePlayersByIp(duneBridge.getAddress());
                        duneBridgePreferences.remove(preference);
                     }
                  }
               }
            }
            
            // Refreshing after the delete lets a discovered WMC server that matched the deleted
            // manual one appear again.
            refreshPlayerPreferences();
         }
      });
      // Cancel does nothing more, since the dialog closes by itself when a button is pressed.
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
         }
      });
      builder.show();
   }
}
