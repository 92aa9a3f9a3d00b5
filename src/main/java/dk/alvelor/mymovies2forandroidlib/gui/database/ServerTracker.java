/*
 * Keeps the media players the app can control: user-entered WMC servers and Dune, Dune bridge and
 * XBMC players saved in SharedPreferences as delimited strings, plus WMC servers and XBMC players
 * found on the Wi-Fi network by JmDNS multicast DNS discovery. startTracking must come first: it
 * stores the Activity that the preference, Wi-Fi and controller calls use, loads the saved lists
 * and starts JmDNS creation on a worker thread. Discovery callbacks change the discovered lists
 * under the instance lock and post a task to the Handler that calls each registered listener's
 * onServersChanged. getAllPlayers merges the lists, and getPlayerView caches one remote controller
 * per source until it is released or reset runs.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.movies.model.FileInfo;
import app.movies.model.LabelEntry;
import app.movies.model.MediaSource;
import app.movies.model.MediaSource.SourceType;
import dk.alvelor.mymovies2forandroidlib.clientserver.WmcClient;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.details.DuneRemoteController;
import dk.alvelor.mymovies2forandroidlib.gui.details.DeviceRemoteController;
import dk.alvelor.mymovies2forandroidlib.gui.details.WmcRemoteController;
import dk.alvelor.mymovies2forandroidlib.gui.details.XbmcRemoteController;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Singleton that keeps the saved player lists and the players found by service discovery, and
 * hands out one remote controller per media source. It is also the discovery listener; that
 * callback interface is implemented through serviceAdded, serviceRemoved and serviceResolved below.
 */
public class ServerTracker implements ServiceListener {
	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that first
	 * calls getInstance; listener notification and the discovery start after JmDNS creation both
	 * run there.
	 */
	private Handler handler = new Handler();
	private WifiManager wifiManager = null;
	private JmDNS jmDns = null;
	/**
	 * Set by callers of startJmdnsAsync and cleared by the creation thread in its finally block,
	 * hence volatile; it stops a second creation thread from starting while one is running.
	 */
	private volatile boolean creatingJmdns = false;
	private WifiManager.MulticastLock multicastLock = null;
	private ArrayList<ServerTrackerListener> listeners = new ArrayList<ServerTracker.ServerTrackerListener>();
	private Activity activity = null;
	/**
	 * Filled by getPlayerView and emptied by releasePlayerView and reset; each removal clears the
	 * controller's listener first.
	 */
	private HashMap<MediaSource,DeviceRemoteController> controllers = new HashMap<MediaSource,DeviceRemoteController>();

	/**
	 * The two discovered lists are changed only by the discovery callbacks and stop, each time
	 * with the instance lock held.
	 */
	private ArrayList<LabelEntry> discoveredWmcServers = new ArrayList<LabelEntry>();
	/**
	 * The next four lists mirror preference strings; each add or remove method rewrites the
	 * matching preference at once.
	 */
	private ArrayList<LabelEntry> manualServers = new ArrayList<LabelEntry>();
	private ArrayList<FileInfo> dunePlayers = new ArrayList<FileInfo>();
	private ArrayList<FileInfo> duneBridgePlayers = new ArrayList<FileInfo>();
	private ArrayList<FileInfo> discoveredXbmcPlayers = new ArrayList<FileInfo>();
	private ArrayList<FileInfo> xbmcPlayers = new ArrayList<FileInfo>();
	public static FileInfo defaultPlayer;
	
	private static ServerTracker instance = null;
	
	private ServerTracker() {
		
	}

	public enum WmcPlayerType{
        UNDEFINED(-1, MyMoviesApp.previousBuildNumber, null),
        HOST_PC(0, MyMoviesApp.buildNumber, "WmcPlayerTypeHostPc"),
        MEDIA_CENTER_EXTENDER_1(1, MyMoviesApp.buildNumber + 1, "WmcPlayerTypeExtender1"),
        MEDIA_CENTER_EXTENDER_2(2, MyMoviesApp.buildNumber + 2, "WmcPlayerTypeExtender2"),
        MEDIA_CENTER_EXTENDER_3(3, MyMoviesApp.buildNumber + 3, "WmcPlayerTypeExtender3"),
        MEDIA_CENTER_EXTENDER_4(4, MyMoviesApp.buildNumber + 4, "WmcPlayerTypeExtender4"),
        MEDIA_CENTER_EXTENDER_5(5, MyMoviesApp.buildNumber + 5, "WmcPlayerTypeExtender5");

        private int id = -1;
        private String key = null;

        /**
         * The port is what gets stored in id, so getId returns the port and the first argument is
         * not kept. Example: HOST_PC stores MyMoviesApp.buildNumber and MEDIA_CENTER_EXTENDER_3
         * stores serverPort + 3.
         */
        private WmcPlayerType(int id, int port, String key) {
            this.id = port;
            this.key = key;
        }

        public static ArrayList<String> getKeys() {
            ArrayList<String> keys = new ArrayList<String>();
            for(WmcPlayerType playerType : WmcPlayerType.values()){
                if(!TextUtils.isEmpty(playerType.getKey())){
                    keys.add(playerType.getKey());
                }
            }
            return keys;
        }

        /**
         *
         * @return the port assigned to this player type
         */
        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        /**
         * Null or empty keys and keys with no match both give UNDEFINED; the comparison is exact
         * and case-sensitive.
         */
        public static WmcPlayerType fromKey(String key){
            if(TextUtils.isEmpty(key)){
                return UNDEFINED;
            }

            for(WmcPlayerType playerType : WmcPlayerType.values()){
                if(!TextUtils.isEmpty(playerType.getKey()) && playerType.getKey().equals(key)){
                    return playerType;
                }
            }

            return UNDEFINED;
        }
    }

    public enum DunePlayerType{
        UNDEFINED(-1, "Full", null),
        FULL(0, "Full", "DunePlayerTypeFull"),
        MEDIUM(1, "Medium", "DunePlayerTypeMedium"),
        SIMPLE(2, "Simple", "DunePlayerTypeSimple");

        private int id = -1;
        private String key = null;
        private String type = null;

        private DunePlayerType(int id, String type, String key){
            this.id = id;
            this.type = type;
            this.key = key;
        }

        /**
         * @return The list of the keys of all elements that have one.
         */
        public static ArrayList<String> getKeys() {
            ArrayList<String> keys = new ArrayList<String>();
            for(DunePlayerType playerType : DunePlayerType.values()){
                if(!TextUtils.isEmpty(playerType.getKey())){
                    keys.add(playerType.getKey());
                }
            }
            return keys;
        }

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        /**
         * Any id outside 0 to 2 gives UNDEFINED, and so does -1, which is UNDEFINED's own id.
         */
        public static DunePlayerType fromId(int id){
            for(DunePlayerType playerType : DunePlayerType.values()){
                if(playerType.getId() == id){
                    return playerType;
                }
            }

            return DunePlayerType.UNDEFINED;
        }

        /**
         * values() runs in declaration order and UNDEFINED shares the type "Full" with FULL, so
         * fromType("Full") returns UNDEFINED.
         */
        public static DunePlayerType fromType(String type){
            if(TextUtils.isEmpty(type)){
                return DunePlayerType.UNDEFINED;
            }

            for(DunePlayerType playerType : DunePlayerType.values()){
                if(!TextUtils.isEmpty(playerType.getType()) && playerType.getType().equals(type)){
                    return playerType;
                }
            }
            return DunePlayerType.UNDEFINED;
        }
	}

    public enum PlayerKind{UNDEFINED, WMC, DUNE, DUNE_BRIDGE, XBMC}

	/**
	 * Posted by the JmDNS creation thread, so discovery starts on the handler's thread.
	 */
	private Runnable startDiscoveryTask = new Runnable() {
		
		@Override
		public void run() {
			startDiscovery();
		}
	};
	
	/**
	 * Adding or removing a listener from inside onServersChanged would change the list during this
	 * loop and throw ConcurrentModificationException.
	 */
	private Runnable notifyListenersTask = new Runnable() {
		
		@Override
		public void run() {
			for (ServerTrackerListener listener : listeners) {
				listener.onServersChanged();
			}
		}
	};
	
	/**
	 * Returns true for every player, so every resolved XBMC service is kept.
	 */
	private boolean isAcceptedXbmcPlayer(FileInfo player)
	{
        return true;
	}

	/**
	 * Needs activity to be set by startTracking first. Each call creates and acquires a new
	 * reference-counted lock and overwrites the field, so stopDiscovery releases only the most
	 * recent lock. Service listeners are registered only once jmDns exists; if it is still null,
	 * startJmdnsAsync posts this task later when auto detection is on.
	 */
	private void startDiscovery() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		}
		multicastLock = wifiManager.createMulticastLock("serverTrackerLock");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
		if (jmDns != null) {
			jmDns.addServiceListener("_xbmc-jsonrpc-h._tcp.local.", this);
			jmDns.addServiceListener("_mymoviesremote._tcp.local.", this);
			jmDns.addServiceListener("_mymoviesdata._tcp.local.", this);
		}
	}

	/**
	 * If startDiscovery never ran, multicastLock is null and only the JmDNS part runs; nulling
	 * jmDns makes the next resumeDiscovery build a new instance.
	 */
	private void stopDiscovery() {
		if (multicastLock != null) {
			multicastLock.release();
		}
		if (jmDns != null) {
			jmDns.removeServiceListener("_xbmc-jsonrpc-h._tcp.local.", this);
			jmDns.removeServiceListener("_mymoviesremote._tcp.local.", this);
			jmDns.removeServiceListener("_mymoviesdata._tcp.local.", this);
			// A failed close is only logged; jmDns is still dropped below.
			try {
				jmDns.close();
			} catch (IOException e) {
				Log.e("ServerTracker", "" + e);
			}
			jmDns = null;
		}
	}

	private void saveDuneBridgePlayers() {
		StringBuilder sb = new StringBuilder();
		for (FileInfo fileInfo : duneBridgePlayers) {
			sb.append("sEpArAtOr");
			sb.append(fileInfo.getName());
			sb.append("iNnEr");
			sb.append(fileInfo.getAddress());
			sb.append("iNnEr");
			sb.append(fileInfo.getDuneType());
		}

		String data = "";
		// Cutting the first separator matters because split keeps a leading empty string, which
		// would become an empty first record when read back; an empty list stores the empty
		// string, which the readers skip.
		if (sb.length() > 0)
			data = sb.substring("sEpArAtOr".length()).toString();
		
		SharedPreferences.Editor editor = activity.getSharedPreferences(MyMoviesApp.appName, 0).edit();
		editor.putString(activity.getString(R.string.key_dune_bridge_players), data);
		editor.commit();
	}

	private void saveDunePlayers() {
		StringBuilder sb = new StringBuilder();
		for (FileInfo fileInfo : dunePlayers) {
			sb.append("sEpArAtOr");
			sb.append(fileInfo.getName());
			sb.append("iNnEr");
			sb.append(fileInfo.getAddress());
			sb.append("iNnEr");
			sb.append(fileInfo.getDuneType());
		}

		String data = "";
		if (sb.length() > 0)
			data = sb.substring("sEpArAtOr".length()).toString();
		
		SharedPreferences.Editor editor = activity.getSharedPreferences(MyMoviesApp.appName, 0).edit();
		editor.putString(activity.getString(R.string.key_dune_players), data);
		editor.commit();
	}

	/**
	 * Writes five fields: name, address, port, password, username. The reader treats the last two
	 * as optional because split drops trailing empty strings, such as an empty username.
	 */
	private void saveManualServers() {
		StringBuilder sb = new StringBuilder();
		for (LabelEntry entry : manualServers) {
			sb.append("sEpArAtOr");
			sb.append(entry.getName());
			sb.append("iNnEr");
			sb.append(entry.getAddress());
			sb.append("iNnEr");
			sb.append(entry.getPort());
			sb.append("iNnEr");
			sb.append(entry.getPassword());
			sb.append("iNnEr");
			sb.append(entry.getUsername());
		}

		String data = "";
		if (sb.length() > 0)
			data = sb.substring("sEpArAtOr".length()).toString();
		
		SharedPreferences.Editor editor = activity.getSharedPreferences(MyMoviesApp.appName, 0).edit();
		editor.putString("ManuallyAddedServers", data);
		editor.commit();
	}

	private void saveXbmcPlayers() {
		StringBuilder sb = new StringBuilder();
		for (FileInfo fileInfo : xbmcPlayers) {
			sb.append("sEpArAtOr");
			sb.append(fileInfo.getName());
			sb.append("iNnEr");
			sb.append(fileInfo.getAddress());
			sb.append("iNnEr");
			
			// Empty or null username and password are written as a single space so split still
			// yields four fields on load, where index 3 is read unconditionally; the loaded value
			// is then the space, not an empty string.
			String username = fileInfo.getUsername();
			if(username != null && username.length() > 0)
			{
				sb.append(username);
			}
			else
			{
				sb.append(" ");
			}
			sb.append("iNnEr");
			
			String password = fileInfo.getPassword();
			if(password != null && password.length() > 0)
			{
				sb.append(password);
			}
			else
			{
				sb.append(" ");
			}
		}

		String data = "";
		if (sb.length() > 0)
			data = sb.substring("sEpArAtOr".length()).toString();
		
		SharedPreferences.Editor editor = activity.getSharedPreferences(MyMoviesApp.appName, 0).edit();
		editor.putString(activity.getString(R.string.key_xbmc_players), data);
		editor.commit();
	}
	
	public static ServerTracker getInstance() {
		if (instance == null) {
			instance = new ServerTracker();
		}
		return instance;
	}

	/**
	 * WifiManager reports the IPv4 address as an int with the first octet in the low byte, so
	 * bytes are taken from low to high. Example: 0x0101A8C0 gives C0, A8, 01, 01, i.e.
	 * 192.168.1.1. Masking each shift with 0xff makes the sign of the arithmetic shift irrelevant.
	 */
	private InetAddress getWifiAddress() throws Exception {
		if (wifiManager == null) {
			wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		}			
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

		byte[] addr = new byte[] { (byte) (ipAddress & 0xff), (byte) (ipAddress >> 8 & 0xff), (byte) (ipAddress >> 16 & 0xff),
				(byte) (ipAddress >> 24 & 0xff) };
		
        return InetAddress.getByAddress(addr);
	}

	/**
	 * JmDNS.create does network work, so it runs on a worker thread. On any exception the error is
	 * logged and discovery is not started; the finally block clears the flag either way, so a
	 * later call can retry. After success, discovery is posted only when the automatic-detection
	 * preference is on.
	 */
	private void startJmdnsAsync() {
		if (creatingJmdns)
			return;
		creatingJmdns = true;
		Thread thread = new Thread(null, new Runnable() {
			@Override
			public void run() {
				try {
					InetAddress inetAddress = getWifiAddress();
					jmDns = JmDNS.create(inetAddress);
				} catch (Exception e) {
					Log.e("ServerTracker", "" + e);
					return;
				} finally {
					creatingJmdns = false;
				}
				if (AppSettings.getInstance().getPreferences().getBoolean("key_automatically_detect_players", false))
					handler.post(startDiscoveryTask);
			}
		}, "CreatingJmdns");
		thread.start();
	}
	
	private boolean isJmdnsReady() {
		return jmDns != null;
	}
	
	/**
	 * Parses the preference string on each call and returns a new, modifiable list separate from
	 * duneBridgePlayers; entries get name, address and, when a third field exists, the dune type,
	 * but no source type or bridge flag.
	 */
	public ArrayList<FileInfo> getDuneBridgePlayers() {
		ArrayList<FileInfo> playerList = new ArrayList<FileInfo>();

		SharedPreferences preferences = activity.getSharedPreferences(MyMoviesApp.appName, 0);
		String data = preferences.getString(activity.getString(R.string.key_dune_bridge_players), "");

		if (!TextUtils.isEmpty(data)) {
			String[] entries = data.split("sEpArAtOr");
			for (String server : entries) {
				FileInfo movieFile = new FileInfo();
				String[] serverData = server.split("iNnEr");
				movieFile.setName(serverData[0]);
				movieFile.setAddress(serverData[1]);
				if (serverData.length > 2) {
					movieFile.setDuneType(serverData[2]);
				}
				playerList.add(movieFile);
			}
		}
		return playerList;
	}

	/**
	 * These getters return read-only views of the live lists: later adds and removes show through,
	 * and changing a view throws UnsupportedOperationException.
	 */
	public List<FileInfo> getDunePlayers() {
		return Collections.unmodifiableList(dunePlayers);
	}

	public List<LabelEntry> getManualServers() {
		return Collections.unmodifiableList(manualServers);
	}

	public List<FileInfo> getXbmcPlayers() {
		return Collections.unmodifiableList(xbmcPlayers);
	}

	/**
	 * Drops cached controllers after clearing their listeners, forgets the Activity and empties
	 * the four saved lists, but leaves the discovered lists, listeners and JmDNS as they are.
	 * loadSavedPlayers appends, so emptying here lets a later startTracking reload without
	 * duplicates.
	 */
	public void reset() {
		for (Map.Entry<MediaSource, DeviceRemoteController> entry : controllers.entrySet()) {
			entry.getValue().clearListener();
		}
		controllers.clear();
		activity = null;
		manualServers.clear();
		dunePlayers.clear();
		xbmcPlayers.clear();
		duneBridgePlayers.clear();
	}

	/**
	 * Matches by name only: the XBMC service type removes from the discovered XBMC list, any other
	 * type from the discovered WMC list. Breaking right after the remove limits removal to the
	 * first match and avoids a ConcurrentModificationException from continuing the loop. Listeners
	 * are notified even when nothing matched.
	 */
	@Override
	public synchronized void serviceRemoved(ServiceEvent event) {
		String name = event.getName();
		if ("_xbmc-jsonrpc-h._tcp.local.".equals(event.getType())) {
			for (FileInfo server : discoveredXbmcPlayers) {
				if (server.getName().equals(name)) {
					discoveredXbmcPlayers.remove(server);
					break;
				}
			}
		} else {
			for (LabelEntry server : discoveredWmcServers) {
				if (server.getName().equals(name)) {
					discoveredWmcServers.remove(server);
					break;
				}
			}
		}
		handler.post(notifyListenersTask);
	}

	/**
	 * Follows the add path, so a resolved XBMC service replaces the entry with the same name, and
	 * a WMC service already listed with the same address and port fails the uniqueness check.
	 */
	@Override
	public void serviceResolved(ServiceEvent event) {
		serviceAdded(event);
	}

	public List<LabelEntry> getDiscoveredWmcServers() {
		return Collections.unmodifiableList(discoveredWmcServers);
	}

	public List<FileInfo> getDiscoveredXbmcPlayers() {
		return Collections.unmodifiableList(discoveredXbmcPlayers);
	}

	/**
	 * Saved players load synchronously here, while JmDNS is created in the background.
	 */
	public void startTracking(Activity activity) {
		this.activity = activity;
		
		loadSavedPlayers(this.activity);

		startJmdnsAsync();
    }

	public synchronized List<MediaSource> getAllPlayers() {
		ArrayList<MediaSource> sources = new ArrayList<MediaSource>();
		for (MediaSource s : manualServers) {
			sources.add(s);
		}
		for (MediaSource s : dunePlayers) {
			sources.add(s);
		}
		for (MediaSource s : xbmcPlayers) {
			sources.add(s);
		}
		for (MediaSource s : duneBridgePlayers) {
			sources.add(s);
		}
		for (LabelEntry s : discoveredWmcServers) {
			if(isUniqueServer(s.getAddress(), s.getPort(), true, false))
			{
				sources.add(s);
			}
		}
		return Collections.unmodifiableList(sources);
	}

	/**
	 * The controller is released and the list saved even when the player was not in the list.
	 */
	public void removeDunePlayer(FileInfo fileInfo) {
		if (dunePlayers.contains(fileInfo)) {
			dunePlayers.remove(fileInfo);
		}
		releasePlayerView(fileInfo);
		saveDunePlayers();
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		// Only the first IPv4 address of the resolved service is used.
		ServiceInfo serviceInfo = event.getDNS().getServiceInfo(event.getType(), event.getName());

		String address = null;
		Inet4Address[] addresses = serviceInfo.getInet4Addresses();
		if (addresses.length > 0) {
			String str = addresses[0].toString();
			if (str.length() > 0) {
				address = str.substring(1);
			}
		}

		if ("_xbmc-jsonrpc-h._tcp.local.".equals(event.getType())) {
			FileInfo mediaSource = new FileInfo();
			mediaSource.setAddress(address + ":" + serviceInfo.getPort());
			mediaSource.setName(event.getName());
			mediaSource.setSourceType(SourceType.XBMC);
			if (isAcceptedXbmcPlayer(mediaSource)) {
				// The earlier entry with the same name is dropped before adding, so re-resolving a
				// service leaves one entry with the latest address.
				synchronized (this) {
					for (FileInfo player : discoveredXbmcPlayers) {
						if (player.getName().equals(mediaSource.getName())) {
							discoveredXbmcPlayers.remove(player);
							break;
						}
					}
					discoveredXbmcPlayers.add(mediaSource);
				}
			}
		} else {
			LabelEntry mediaSource = new LabelEntry();
			mediaSource.setAddress(address);
			mediaSource.setName(event.getName());
			// For the data service type the port is MyMoviesApp.buildNumber rather than the
			// advertised one; the remote service type keeps the advertised port.
			mediaSource.setPort("_mymoviesdata._tcp.local.".equals(event.getType()) ? MyMoviesApp.buildNumber : serviceInfo.getPort());
			mediaSource.setDiscovered(true);
			mediaSource.setSourceType(SourceType.WMC);
			// Short-circuit order matters: the ping in verifyWmcServer runs only when an address
			// exists and no discovered server has the same address and port. It is a blocking
			// request made on the callback's thread, outside the lock.
			if (address != null && isUniqueServer(mediaSource.getAddress(), mediaSource.getPort(), false, true) && verifyWmcServer(mediaSource))
			{
				synchronized (this) {
					discoveredWmcServers.add(mediaSource);
				}
			}
		}
		handler.post(notifyListenersTask);
	}

	/**
	 * Marks the player as a non-bridge Dune source before storing; duplicates are not checked.
	 */
	public void addDunePlayer(FileInfo fileInfo) {
		fileInfo.setDuneBridge(false);
		fileInfo.setSourceType(SourceType.DUNE);
		dunePlayers.add(fileInfo);
		saveDunePlayers();
	}

	public void removeXbmcPlayer(FileInfo fileInfo) {
		if (xbmcPlayers.contains(fileInfo)) {
			xbmcPlayers.remove(fileInfo);
		}
		releasePlayerView(fileInfo);
		saveXbmcPlayers();
	}

	public void removeManualServer(LabelEntry labelEntry) {
		if (manualServers.contains(labelEntry)) {
			manualServers.remove(labelEntry);
		}
		releasePlayerView(labelEntry);
		saveManualServers();
	}

	public void addXbmcPlayer(FileInfo fileInfo) {
		fileInfo.setSourceType(SourceType.XBMC);
		xbmcPlayers.add(fileInfo);
		saveXbmcPlayers();
	}

	/**
	 * Sends a synchronous ping to the server's address with port MyMoviesApp.buildNumberText and
	 * accepts the server only when the first response row's product field exactly equals one of
	 * the two names below; a null response gives false.
	 */
	private boolean verifyWmcServer(LabelEntry mediaSource) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("command", "ping");
		map.put("ip", mediaSource.getAddress());
		map.put("port", MyMoviesApp.buildNumberText);
		WmcClient client = new WmcClient(activity);
		ArrayList<HashMap<String, String>> response = client.requestSync(map);
		if (response != null) {
			String product = response.get(0).get("product");
			if ("My Movies for Windows".equals(product) || "My Movies for Windows Media Center".equals(product))
				return true;
		}
		return false;
	}

	/**
	 * startDiscovery runs at once even while JmDNS is still being created; then only the multicast
	 * lock is taken now, and the service listeners are added when the creation thread posts
	 * discovery again, which it does only if automatic detection is on.
	 */
	public void resumeDiscovery () {
		if (!isJmdnsReady()) {
			startJmdnsAsync();
		}
		
		startDiscovery();
	}

	/**
	 * A listener equal to a registered one is ignored, so each is notified once per change.
	 */
	public void addListener(ServerTrackerListener listener) {
		for (ServerTrackerListener l : listeners) {
			if (l.equals(listener))
				return;
		}
		listeners.add(listener);
	}

	public void removeListener(ServerTrackerListener listener) {
		if (listeners == null || listener == null)
			return;

		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public interface ServerTrackerListener {
		public void onServersChanged();
	}
	
	/**
	 * Parses the four preference strings back into the lists, appending to whatever they already
	 * hold.
	 */
	private void loadSavedPlayers(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(MyMoviesApp.appName, 0);

		String data = preferences.getString("ManuallyAddedServers", "");
		if (!TextUtils.isEmpty(data)) {
			String[] entries = data.split("sEpArAtOr");
			for (String server : entries) {
				String[] serverData = server.split("iNnEr");				
				LabelEntry folder = new LabelEntry();
				folder.setName(serverData[0]);
				folder.setAddress(serverData[1]);
				// The port field must parse as an int, otherwise Integer.valueOf throws
				// NumberFormatException and loading stops there.
				folder.setPort(Integer.valueOf(serverData[2]).intValue());
				folder.setSourceType(SourceType.WMC);
				// Shorter records lack password and username: with four fields only the password
				// is read, and with three both become empty.
				if (serverData.length > 3) {
					folder.setPassword(serverData[3]);
					folder.setUsername(serverData.length > 4 ? serverData[4] : "");
				} else {
					folder.setPassword("");
					folder.setUsername("");
				}
				manualServers.add(folder);
			}
		}

		data = preferences.getString(activity.getString(R.string.key_dune_players), "");
		if (!TextUtils.isEmpty(data)) {
			String[] entries = data.split("sEpArAtOr");
			for (String server : entries) {
				String[] serverData = server.split("iNnEr");
				FileInfo movieFile = new FileInfo();
				movieFile.setName(serverData[0]);
				movieFile.setAddress(serverData[1]);
				// Dune and Dune bridge records must have three fields and XBMC records four, or
				// the array access throws ArrayIndexOutOfBoundsException.
				movieFile.setDuneType(serverData[2]);
				movieFile.setDuneBridge(false);
				movieFile.setSourceType(SourceType.DUNE);
				dunePlayers.add(movieFile);
			}
		}

		
		data = preferences.getString(activity.getString(R.string.key_xbmc_players), "");
		if (!TextUtils.isEmpty(data)) {
			String[] entries = data.split("sEpArAtOr");
			for (String server : entries) {
				String[] serverData = server.split("iNnEr");
				FileInfo movieFile = new FileInfo();
				movieFile.setName(serverData[0]);
				movieFile.setAddress(serverData[1]);
				movieFile.setUsername(serverData[2]);
				movieFile.setPassword(serverData[3]);
				movieFile.setSourceType(SourceType.XBMC);
				xbmcPlayers.add(movieFile);
			}
		}

		data = preferences.getString(activity.getString(R.string.key_dune_bridge_players), "");
		if (!TextUtils.isEmpty(data)) {
			String[] entries = data.split("sEpArAtOr");
			for (String server : entries) {
				String[] serverData = server.split("iNnEr");
				FileInfo movieFile = new FileInfo();
				movieFile.setName(serverData[0]);
				movieFile.setAddress(serverData[1]);
				movieFile.setDuneType(serverData[2]);
				// Same record format as Dune players, told apart only by the preference key and
				// the bridge flag set here.
				movieFile.setDuneBridge(true);
				movieFile.setSourceType(SourceType.DUNE);
				duneBridgePlayers.add(movieFile);
			}
		}
	}
	
	public void addDuneBridgePlayer(FileInfo fileInfo) {
		fileInfo.setDuneBridge(true);
		fileInfo.setSourceType(SourceType.DUNE);
		duneBridgePlayers.add(fileInfo);
		saveDuneBridgePlayers();
	}

	public void addManualServer(LabelEntry labelEntry) {
		labelEntry.setSourceType(SourceType.WMC);
		manualServers.add(labelEntry);
		saveManualServers();
	}

	/**
	 * Matches are gathered first and removed in a second loop because removing from
	 * duneBridgePlayers while iterating it would throw ConcurrentModificationException. Every
	 * player whose address string equals the argument exactly is removed, and the preference is
	 * rewritten even when none matched.
	 */
	public void removeDuneBridgePlayersByIp(String iPAddress) {
		ArrayList<FileInfo> toRemove = new ArrayList<FileInfo>();
		for (FileInfo fileInfo : duneBridgePlayers) {
			if(fileInfo.getAddress().equals(iPAddress))
			{
				toRemove.add(fileInfo);
			}
		}
		
		for (FileInfo fileInfo : toRemove) {
			duneBridgePlayers.remove(fileInfo);
			releasePlayerView(fileInfo);
		}
		saveDuneBridgePlayers();
	}

	/**
	 * Ends discovery first, then empties both discovered lists under the same lock the callbacks
	 * use; the saved lists stay, and listeners are not notified.
	 */
	public void stop() {
		stopDiscovery();
		synchronized (this) {
			discoveredWmcServers.clear();
			discoveredXbmcPlayers.clear();
		}
	}

	/**
	 * Returns false when a checked server has exactly this address and port. skipWmc leaves out
	 * the manual server list and skipXbmc leaves out the discovered WMC list; the Dune and XBMC
	 * lists are never checked. ip must be non-null, since equals is called on it.
	 */
	public synchronized boolean isUniqueServer(String ip, int port, boolean skipXbmc, boolean skipWmc) {
		if(!skipWmc)
		{
			for (LabelEntry s : manualServers) {
				if(ip.equals(s.getAddress()) && port == s.getPort())
				{
					return false;
				}
			}
		}
		if(!skipXbmc)
		{
			for (LabelEntry s : discoveredWmcServers) {
				if(ip.equals(s.getAddress()) && port == s.getPort())
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The controller class follows the source type, and the casts match what the add and load
	 * paths store: LabelEntry for WMC, FileInfo for XBMC and Dune. A source of any other type gets
	 * no controller and null is returned; repeated calls return the same controller until it is
	 * released.
	 */
	public DeviceRemoteController getPlayerView(MediaSource source) {
		if (!controllers.containsKey(source)) {
			if (source.getSourceType() == MediaSource.SourceType.WMC) {
				controllers.put(source, new WmcRemoteController(activity, (LabelEntry)source));
			} else if (source.getSourceType() == MediaSource.SourceType.XBMC) {
				controllers.put(source, new XbmcRemoteController(activity, (FileInfo)source));
			} else if (source.getSourceType() == MediaSource.SourceType.DUNE) {
				controllers.put(source, new DuneRemoteController(activity, (FileInfo)source));
			}
		}
		return controllers.get(source);
	}
	
	private void releasePlayerView(MediaSource source) {
		if (controllers.containsKey(source)) {
			controllers.get(source).clearListener();
			controllers.remove(source);
		}
	}

	/**
	 * Returns false for every player.
	 */
	public boolean isDuneSupported(FileInfo duneServer) {
        return false;
	}
}
