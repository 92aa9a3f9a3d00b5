/*
 * Keeps a single shared list of movie files in the app's movies folder and downloads the waiting
 * ones, one at a time, on a background thread. initialize rebuilds the list from the files on
 * disk, where each file's extension gives its state, and then starts a refresh that relaunches the
 * worker every 30 seconds; enqueue adds an entry and starts the worker right away. The worker
 * takes a waiting item and fetches it, trying the local host first and then the remote host, with
 * retries and resume. After a successful run it chains to the next waiting item. Listener
 * callbacks are posted through a Handler, and pause, cancel and shutdown reach a running download
 * through shared flags that are checked on every read.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient;
import dk.alvelor.mymoviesforandroidfree.R;

import app.util.Signal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class DownloadManager {

	/**
	 * restoreFiles maps .mp4 files to COMPLETED, .tmp to WAITING and .tmpp to PAUSED. DOWNLOADING
	 * is set only by the worker, and UNKNOWN marks placeholder rows.
	 */
	public enum DownloadStatus {
		UNKNOWN,
		WAITING,
		DOWNLOADING,
		PAUSING,
		PAUSED,
		COMPLETED
	}

	/**
	 * One row of the download list. The worker thread writes the progress fields, and listeners
	 * read them after a progress notification.
	 */
	public class DownloadItem {
		public String title = "";
		public Bitmap thumbnail = null;
		public String fileName = "";
		public String titleId = "";
		public String playOption = "";
		public DownloadStatus status = DownloadStatus.UNKNOWN;
		public long totalBytes = 0;
		public long downloadedBytes = 0;
		/**
		 * Bytes per millisecond, blended with earlier samples in downloadFile.
		 */
		public float speed = 0;
		/**
		 * Set by pauseCurrentDownload together with the manager's stop flag. downloadFile looks at
		 * it only after it sees that flag, and clears it when it acts on it.
		 */
		public boolean pauseRequested = false;
		/**
		 * Set by cancelCurrentDownload together with the stop flag. It is handled after a pause
		 * request if both are set.
		 */
		public boolean cancelRequested = false;

		/**
		 * List position that removeItem records when it cancels a running download. -1 makes
		 * downloadFile look the item up by titleId instead.
		 */
		public int index = -1;
	}

	/**
	 * Every method is called through mainHandler, so it runs on the thread that created the
	 * manager.
	 */
	public interface DownloadListener {
		void onProgressUpdated();
		void onStatusChanged(String title, DownloadStatus status);
		void onItemAdded();
		void onItemRemoved();
		void onDownloadStarted(String title);
	}

	/**
	 * Supplied by initialize. The worker and downloadFile call it without a null check, so it must
	 * be set before start or enqueue.
	 */
	public interface DownloadHost {
		void showMessage(int stringId);
		boolean isUnrestricted();
		boolean isOnline();
		String getDeviceType();
	}

	/**
	 * Weight kept by the previous speed when a new sample is blended in, so each sample moves the
	 * shown speed by 5%.
	 */
	private static float smoothingFactor = 0.95f;
	/**
	 * Attempts per host in downloadFile. A missing or zero Content-Length also uses up an attempt.
	 */
	private static int maxRetries = 3;
	/**
	 * Delay between refresh runs. Each run starts a worker if none is running, so waiting items
	 * get retried.
	 */
	private static int refreshIntervalMs = 30000;

	private static DownloadManager instance = null;

	/**
	 * Title for placeholder rows made for completed files that match no database entry. It is set
	 * from initialize's template.
	 */
	private String title = "";
	DownloadHost callbacks = null;

	private ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
	/**
	 * Created without a Looper argument, so it binds to the thread that first builds the
	 * singleton; all listener callbacks and messages run there.
	 */
	Handler mainHandler = new Handler();

	/**
	 * Waiting and paused items are inserted at the front and completed ones at the end. Additions,
	 * getItemCount and getItem synchronize on the manager.
	 */
	private ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

	/**
	 * Polled by downloadFile on every read. requestStop sets it and the read loop clears it.
	 */
	private boolean stopRequested = false;
	/**
	 * Non-null while a worker runs. startWorker uses it to keep at most one worker, and the worker
	 * clears it on every exit path.
	 */
	Thread downloadThread = null;
	/**
	 * The item the worker is handling. pause and cancel act on it, and downloadFile writes
	 * progress into it.
	 */
	DownloadItem currentItem = null;
	/**
	 * Chosen by downloadFromHost and turned off when downloadFile falls back to the remote host.
	 * It decides the protocol and port.
	 */
	private boolean useLocalHost = false;
	private Handler refreshHandler = new Handler();
	/**
	 * Set by shutdown so an interrupted download returns false without renaming or deleting its
	 * temp file.
	 */
	private boolean stopped = false;
	private Context context = null;
	/**
	 * Every worker exit path signals it. requestStop also signals it when no worker is running, so
	 * the wait in shutdown has a signal to end on.
	 */
	Signal workGate = new Signal(true);

	/**
	 * Reposts itself after each run, so once scheduleRefresh posts it, it keeps running until
	 * cancelRefresh removes it. These background attempts never show error messages.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			startWorker(context, false);
			refreshHandler.postDelayed(refreshTask, refreshIntervalMs);
		}
	};

	/**
	 * Handles one item per thread. After a download that completes, pauses or cancels, it posts a
	 * new startWorker call, which starts a fresh thread for the next waiting item.
	 */
	private class DownloadWorker implements Runnable {

		final DownloadManager manager;
		final boolean showErrors;
		final Context context;

		DownloadWorker(final DownloadManager manager, final boolean showErrors, final Context context) {
			this.manager = manager;
			this.showErrors = showErrors;
			this.context = context;
		}

		@Override
		public void run() {
			manager.currentItem = manager.findNextWaiting();
			if (manager.currentItem == null) {
				manager.downloadThread = null;
				manager.workGate.signal();
				return;
			}

			// Offline: the item goes back to WAITING so a later refresh retries it. A message
			// appears only for runs started by start or enqueue.
			if (!manager.callbacks.isOnline()) {
				manager.currentItem.status = DownloadStatus.WAITING;
				manager.notifyStatusChanged(manager.currentItem.title, manager.currentItem.status);

				if (showErrors) {

					manager.mainHandler.post(new Runnable() {
						@Override
						public void run() {

							manager.callbacks.showMessage(R.string.downloading_error);
						}
					});

				}

				manager.currentItem = null;
				manager.downloadThread = null;
				manager.workGate.signal();
				return;
			}

			manager.currentItem.status = DownloadStatus.DOWNLOADING;
			manager.notifyStatusChanged(manager.currentItem.title, manager.currentItem.status);

			// Username and password come from app preferences and are URL-encoded. Play option,
			// device type and title id are appended as they are.
			String username = AppSettings.getInstance().getAppPreferences().getString("username", "");
			String password = AppSettings.getInstance().getAppPreferences().getString("password", "");
			String devicetype = manager.callbacks.getDeviceType();

			String resourceString = "/MyMovies/?command=GetPlayOptionFile"
					+ "&password="
					+ Uri.encode(password)
					+ "&username="
					+ Uri.encode(username)
					+ "&playoption="
					+ manager.currentItem.playOption
					+ "&devicetype="
					+ devicetype
					+ "&titleid="
					+ manager.currentItem.titleId;

			// The target path has no extension. downloadFile writes to it plus .tmp and renames
			// the result to .mp4 when it completes.
			boolean success = manager.downloadFromHost(resourceString, AppSettings.getInstance().getMoviesPath() + File.separator + manager.currentItem.fileName);

			// On failure no follow-up run is posted, so the item stays WAITING until the refresh
			// task starts another worker.
			manager.workGate.signal();
			manager.downloadThread = null;

			if (success) {

				manager.currentItem = null;

				// Posted only after downloadThread was cleared above, so this startWorker call is
				// not refused as a duplicate.
				manager.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						manager.startWorker(context, false);
					}
				});
			}
		}

	}

	private void notifyProgress() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onProgressUpdated();
				}
			}
		});
	}

	private void notifyDownloadStarted(final String title) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onDownloadStarted(title);
				}
			}
		});

	}

	/**
	 * Removing the task first keeps only one pending refresh chain; the new run starts at once.
	 */
	private void scheduleRefresh() {
		this.refreshHandler.removeCallbacks(this.refreshTask);
		this.refreshHandler.post(this.refreshTask);
	}

	private void cancelRefresh() {
		this.refreshHandler.removeCallbacks(this.refreshTask);
	}

	/**
	 * With no worker running, nothing else would signal the gate, so it is signalled here.
	 * Otherwise the running download sees stopRequested and its worker signals on exit.
	 */
	private void requestStop() {
		if (downloadThread == null) {
			workGate.signal();
		}
		stopRequested = true;
	}

	private DownloadManager() {

	}

	/**
	 * Created lazily without synchronization. The first call also fixes the thread of both
	 * Handlers, since they are built with the instance.
	 */
	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}

		return instance;
	}

	/**
	 * Scans the whole list and keeps the last WAITING match, so it returns the waiting item that
	 * was added first. Returns null when nothing is waiting.
	 */
	final DownloadItem findNextWaiting() {
		DownloadItem res = null;

		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			DownloadItem item = items.get(i);
			if (item.status == DownloadStatus.WAITING) {
				res = item;
			}
		}

		return res;

	}

	private void notifyItemAdded() {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onItemAdded();
				}
			}
		});
	}

	private void notifyItemRemoved() {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onItemRemoved();
				}
			}
		});
	}

	/**
	 * Starts a worker that shows error messages. Does nothing if a worker is already running.
	 */
	public void start(Context context) {
		this.startWorker(context, true);
	}

	/**
	 * Clears the callbacks, listeners and items and stops the refresh. It then waits on workGate
	 * until a worker exit or requestStop signals it. A running read loop sees stopped on its next
	 * read and returns false.
	 */
	public void shutdown() {
		this.stopped = true;
		this.callbacks = null;
		this.listeners.clear();
		this.items.clear();

		this.cancelRefresh();

		this.workGate.reset();
		this.requestStop();
		try {
			this.workGate.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing if there is no current item. Deleting the file and removing the row happen
	 * later, in downloadFile's read loop.
	 */
	public void cancelCurrentDownload() {
		if (currentItem == null) {
			return;
		}
		currentItem.cancelRequested = true;
		requestStop();
	}

	/**
	 * With no host configured nothing can be downloaded, so only .mp4 files are listed. Otherwise
	 * partial .tmp and .tmpp files come back as waiting or paused rows.
	 */
	private void loadLibrary(Context context) {
		String remoteHostName = AppSettings.getInstance().getAppPreferences().getString("whs_host", "");
		String localhostName = AppSettings.getInstance().getAppPreferences().getString("whs_local_host", "");

		if (remoteHostName.equals("") && localhostName.equals("")) {
			this.loadCompletedFiles(context);
		}
		else {

			this.loadAllFiles(context);

		}

		this.scheduleRefresh();
	}

	public void pauseCurrentDownload() {
		if (currentItem == null) {
			return;
		}
		currentItem.pauseRequested = true;
		requestStop();
	}

	/**
	 * File.list returns null when the folder cannot be read, and then the list stays as it was.
	 */
	private void loadCompletedFiles(Context context) {

		File moviesPath = new File(AppSettings.getInstance().getMoviesPath());

		if (!moviesPath.exists()) {
			moviesPath.mkdirs();
		}

		String[] file_names = moviesPath.list();
		if (file_names == null) return;

		List<String> mp4_files = new ArrayList<String>();
		for (String file : file_names) {
			if (file.endsWith(".mp4")) {
				mp4_files.add(file);
			}

		}
		this.restoreFiles(context, mp4_files.toArray(new String[0]));
	}

	public void removeListener(DownloadListener listener) {
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	/**
	 * Clears the flags left by shutdown, stores the host and template, and rebuilds the list. It
	 * then starts the refresh cycle, whose first run starts a worker.
	 */
	public void initialize(Context context, DownloadHost callbacks, String template) {
		this.stopped = false;
		this.stopRequested = false;
		this.context = context;
		this.callbacks = callbacks;
		this.title = template;
		this.loadLibrary(context);
	}

	/**
	 * Deletes titleId.mp4 and every file whose name starts with collectionName followed by "(",
	 * including partial files. The items list and listeners are not updated.
	 */
	public void deleteDownloads(final Context context, final String collectionName, final String titleId) {

		File moviesPath = new File(AppSettings.getInstance().getMoviesPath());

		if (!moviesPath.exists()) {
			moviesPath.mkdirs();
		}

		String[] file_names = moviesPath.list();
		if (file_names == null) return;

		for (String file : file_names) {
			if (file.equals(titleId + ".mp4") || file.startsWith(collectionName + "(")) {				
				File titleFile = new File(AppSettings.getInstance().getMoviesPath() + File.separator + file);				
				if (titleFile.exists()) {
					titleFile.delete();
				}
			}
		}

	}

	private void loadAllFiles(Context context) {		

		File moviesPath = new File(AppSettings.getInstance().getMoviesPath());

		if (!moviesPath.exists()) {
			moviesPath.mkdirs();
		}

		String[] file_names = moviesPath.list();

		if (file_names == null) {
			return;

		}
		this.restoreFiles(context, file_names);

	}

	public int getItemCount() {
		int res = 0;

		synchronized (this) {

			res = this.items.size();
		}

		return res;
	}

	/**
	 * Returns null for an index out of range instead of throwing.
	 */
	public DownloadItem getItem(int index) {
		DownloadItem res = null;

		synchronized (this) {
			if (index < 0 || items.size() <= index) {
				res = null;
			} else {
				res = items.get(index);
			}
		}

		return res;
	}

	/**
	 * A listener equal to one already registered is ignored, so each gets one callback per event.
	 */
	public void addListener(DownloadListener listener) {
		for (DownloadListener item : this.listeners) {
			if (item.equals(listener)) {
				return;
			}
		}

		this.listeners.add(listener);
	}

	private void notifyStatusChanged(final String title, final DownloadStatus status) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onStatusChanged(title, status);
				}
			}
		});
	}

	/**
	 * Replaces the whole list. Each name loses its extension in the array itself, and the
	 * extension sets the status: "A(2).tmpp" becomes "A(2)" as PAUSED. Other extensions, and names
	 * without a dot, are skipped.
	 */
	private void restoreFiles(final Context context, final String[] file_names) {	

		synchronized (this) {
			this.items.clear();
		}

		for (int i = 0; i < file_names.length; i++) {
			int index = file_names[i].lastIndexOf('.');
			int length = file_names[i].length();
			if (index != -1) {
				String type = file_names[i].substring(index, length);
				file_names[i] = file_names[i].substring(0,index);

				if (".mp4".equals(type)) {					
					this.addItem(context, file_names[i], DownloadStatus.COMPLETED);
				}
				else if (".tmp"	.equals(type)) {					
					this.addItem(context, file_names[i], DownloadStatus.WAITING);
				}
				else if (".tmpp".equals(type)) {					
					this.addItem(context, file_names[i], DownloadStatus.PAUSED);
				}
			}
		}

	}

	/**
	 * Always allows when parental controls are off or the host reports unrestricted mode. The
	 * rating comes from parental_rating, checked against the titles limit; if that is absent, from
	 * country_parental_rating, checked against the series limit. Both limits default to 8.
	 */
	private boolean isAllowedByParentalControl(HashMap<String, String> discInfo)
	{
		boolean parential_control_allow_unrated = AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_allow_unrated", true);
		boolean parential_control_enabled = AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_enable", false);
		boolean unrestricted_mode = callbacks.isUnrestricted();

		if (parential_control_enabled && !unrestricted_mode) {
			int title_rating = 0;
			int max_rating = 0;
			try {
				String parental_rating = discInfo.get("parental_rating");
				String parental_rating_country = discInfo.get("country_parental_rating");

				if (parental_rating != null) {
					title_rating = Integer.parseInt(parental_rating);
					max_rating = AppSettings.getInstance().getAppPreferences().getInt("key_parental_controls_rating_for_titles", 8);
				} else if (parental_rating_country != null) {
					title_rating = Integer.parseInt(parental_rating_country);
					max_rating = AppSettings.getInstance().getAppPreferences().getInt("key_parental_controls_rating_for_series", 8);
				}
			} catch (Exception ex)
			{
				// a rating or limit that cannot be read stays 0
			}

			// && binds before ||. A title is blocked when its rating is 0 or -1 and unrated titles
			// are not allowed, or when the rating exceeds the limit: rating 10 with limit 8 is
			// blocked. If neither key exists, both values stay 0, which counts as unrated.
			if ((title_rating == 0 || title_rating == -1) && !parential_control_allow_unrated || title_rating > max_rating) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A name with "(" is looked up as disc info, and a name without one as a numeric collection
	 * id. Anything unmatched becomes a placeholder, but only when its status is COMPLETED. Titles
	 * blocked by parental control are left out entirely.
	 */
	private void addItem(final Context context, final String file_name, final DownloadStatus status) {

		int index = file_name.lastIndexOf('(');		

		if (index != -1) {

			HashMap<String, String> discInfo = MovieDatabase.getInstance().getDiscInfo(file_name.substring(0, index));

			if (discInfo != null) {
				if (!isAllowedByParentalControl(discInfo)) {
					return;
				}

				DownloadItem item = new DownloadItem();

				item.fileName = file_name;
				int posOfOpeningBracket = file_name.lastIndexOf('(');
				// The text between the last "(" and the last ")" is the play option, and the text
				// before "(" is the titleId. "A(2)" gives titleId "A", play option "2" and " (2)"
				// appended to the title; play option "1" appends nothing.
				item.playOption = file_name.substring(posOfOpeningBracket + 1, file_name.lastIndexOf(')'));
				item.titleId = file_name.substring(0, posOfOpeningBracket);
				String playOptionPostFix = "1".equals(item.playOption)?"":" (" + item.playOption + ")";
				item.title = discInfo.get("title") + playOptionPostFix;
				item.thumbnail = BitmapFactory.decodeFile(CoverBitmaps.findFrontCover(item.titleId));
				item.status = status;

				if (status == DownloadStatus.COMPLETED) {					

					synchronized (this) {
						this.items.add(item);
					}
					this.notifyItemAdded();
				}					
				else {

					// Pending rows go to the front, so downloads in progress or waiting appear
					// above finished ones.
					synchronized (this) {
						this.items.add(0, item);
					}
					this.notifyItemAdded();
				}

				return;
			}
		}
		else {

			// The name must parse as an int. A parse or lookup exception is swallowed and falls
			// through to the placeholder below. Rows found here are always COMPLETED, whatever
			// status was passed.
			try {
				int id = Integer.parseInt(file_name);
				HashMap<String, String> collectionInfo = MovieDatabase.getInstance().getCollectionItem(id);
				if (collectionInfo != null) {

					if (!isAllowedByParentalControl(collectionInfo)) {
						return;
					}

					DownloadItem item = new DownloadItem();
					item.titleId = collectionInfo.get("id");
					item.title = collectionInfo.get("title");
					item.fileName = file_name;
					item.thumbnail = BitmapFactory.decodeFile(CoverBitmaps.findFrontCover(item.titleId));
					item.status = DownloadStatus.COMPLETED;					

					synchronized (this) {
						this.items.add(item);
					}
					this.notifyItemAdded();
					return;
				}

			} catch (Exception e) {
			}
		}

		// Placeholders get the template title, no thumbnail and UNKNOWN status. Unmatched waiting
		// or paused files are not listed.
		if (status == DownloadStatus.COMPLETED) {
			DownloadItem item = new DownloadItem();
			item.fileName = file_name;
			item.title = this.title;
			item.thumbnail = null;
			item.status = DownloadStatus.UNKNOWN;					

			synchronized (this) {
				this.items.add(item);
			}

			this.notifyItemAdded();
		}

	}

	/**
	 * Prefers the local host and falls back to the remote one only when no local host is set. The
	 * chosen name is passed through ServerClient.resolveHost.
	 */
	private boolean downloadFromHost(final String resourceString, final String fileName) {	
		this.useLocalHost  = true;
		String hostName = AppSettings.getInstance().getAppPreferences().getString("whs_local_host", "");

		if (hostName.equals("")) {
			this.useLocalHost = false;
			hostName = AppSettings.getInstance().getAppPreferences().getString("whs_host", "");
		}

		hostName = ServerClient.resolveHost(hostName);

		return this.downloadFile(hostName, resourceString, fileName);
	}

	/**
	 * Returns true when the download completes, pauses or cancels. It returns false on shutdown or
	 * after every host has failed.
	 */
	private boolean downloadFile(String hostName, final String resourceString, final String fileName) {
		// The local host uses plain HTTP on its own port; the remote host uses HTTPS on 443.
		String protocol = this.useLocalHost ? "http://" : "https://";
		String port = this.useLocalHost ? "51414" : "443";

		URL url = null;	
		String urlstring;

		urlstring = protocol + hostName + ":" + port + resourceString;	

		int retryCount = 0;

		boolean progressAdded = false;

		while (retryCount < maxRetries) {
			try {
				url = new URL(urlstring);				

				long count = 0;
				HttpURLConnection conn;

				if (url.getProtocol().toLowerCase().equals("https")) {
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					conn = https;
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				// getHeaderField ignores the case of the name (the header map of getHeaderFields
				// does so only on Android).
				String length = conn.getHeaderField("Content-Length");
				if (!TextUtils.isEmpty(length)) {
					currentItem.totalBytes = Long.parseLong(length); 
				}

				if (currentItem.totalBytes == 0) {
					retryCount++;
					continue;
				}

				// Bytes already in the temp file mark where to resume. enqueue creates this file
				// empty, so a fresh download starts at 0.
				File tempFile = new File(fileName + ".tmp");

				currentItem.downloadedBytes = count = tempFile.length();				
				currentItem.speed = 0;

				// Reading the header has already connected, and a Range header can only be set
				// before connecting. So a new connection asks for the rest: a 5000-byte temp file
				// sends "bytes=5000-".
				if (count > 0) {	
					//опять соединяемся

					conn.disconnect();

					if (url.getProtocol().toLowerCase().equals("https")) {
						HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
						conn = https;
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}


					conn.setDoInput(true);
					conn.setDoOutput(false);					

					conn.setRequestProperty("Range", "bytes=" + count + "-");
				}

				currentItem.downloadedBytes = count; 

				InputStream in = conn.getInputStream();

				// Appends when resuming, so the bytes written earlier are kept.
				FileOutputStream outstream = new FileOutputStream(fileName + ".tmp", count > 0);

				byte buf[] = new byte[1024];
				int len;							

				int refreshCounter = 1;

				long startTime = System.currentTimeMillis();	

				while((len = in.read(buf)) != -1) 
				{
					// Checked before the chunk just read is written, so that chunk is dropped.
					// Resuming is still correct because the Range request starts at the file
					// length.
					if (stopRequested) {
						stopRequested = false;						
						in.close();
						outstream.close();

						if (stopped) {
							return false;
						}

						if (currentItem.pauseRequested) {
							currentItem.pauseRequested = false;
							// The .tmpp name makes restoreFiles list the file as PAUSED, and
							// findNextWaiting skips it.
							tempFile.renameTo(new File(fileName + ".tmpp"));
							currentItem.status = DownloadStatus.PAUSED;	
							notifyStatusChanged(currentItem.title, currentItem.status);
						}
						else if (currentItem.cancelRequested) {
							currentItem.cancelRequested = false;
							tempFile.delete();

							// Uses the index from removeItem when set, else the first row with the
							// same titleId.
							if (currentItem.index == -1) {
								currentItem.index = this.indexOfItem(currentItem);
							}

							if (currentItem.index != -1) {
								items.remove(currentItem.index);
							}
							notifyItemRemoved();							
						}

						return true;
					}

					if (!progressAdded) {
						progressAdded = true;
						notifyDownloadStarted(currentItem.title);
					}

					count += len;

					// refreshCounter starts at 1, so an update fires every 100 reads. Speed is
					// bytes since the last update divided by elapsed ms. The first sample is used
					// as it is; later ones are blended: a previous 200 and a new 100 give 0.95·200
					// + 0.05·100 = 195.
					refreshCounter++;
					if (refreshCounter > 100) {
						refreshCounter = 1;	

						long now = System.currentTimeMillis();
						float lastSpeed = currentItem.speed;
						currentItem.speed = (float)(count - currentItem.downloadedBytes) / (now - startTime);
						if (lastSpeed == 0) {
							lastSpeed = currentItem.speed;
						}
						lastSpeed = smoothingFactor * lastSpeed + (1f-smoothingFactor) * currentItem.speed;
						currentItem.speed = lastSpeed;
						currentItem.downloadedBytes = count;
						notifyProgress();	
						startTime = now;

					}

					outstream.write(buf, 0, len);
				}				

				in.close();
				outstream.close();					

				tempFile = new File(fileName + ".tmp");

				// The .mp4 name is what restoreFiles, isDownloaded and hasCompletedFiles treat as
				// finished.
				tempFile.renameTo(new File(fileName + ".mp4"));

				currentItem.status =  DownloadStatus.COMPLETED;
				this.notifyStatusChanged(currentItem.title, currentItem.status);
				return true;
			} catch (Exception e) {

				e.printStackTrace();
				retryCount++;
			}

		}

		// Falls back to the remote host once. The recursive call starts with fresh retries, and
		// because useLocalHost is now false it cannot fall back again.
		if (this.useLocalHost) {
			hostName = AppSettings.getInstance().getAppPreferences().getString("whs_host", "");			
			if (!hostName.equals("")) {
				this.useLocalHost = false;
				hostName = ServerClient.resolveHost(hostName);
				return this.downloadFile(hostName, resourceString, fileName);
			}
		}

		// Posted whether or not the run was started with showErrors.
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callbacks.showMessage(R.string.downloading_error);
			}
		});

		//Если дошли до сюда не удалось скачать... с любых ресурсов
		currentItem.status = DownloadStatus.WAITING;
		this.notifyStatusChanged(currentItem.title, currentItem.status);

		return false;
	}

	/**
	 * Returns the first row whose titleId matches, or -1.
	 */
	private int indexOfItem(DownloadItem item) {
		for (int i = 0; i < this.items.size(); i++) {
			if(item.titleId.equals(this.items.get(i).titleId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * At most one worker exists at a time; later calls do nothing until the running worker clears
	 * downloadThread.
	 */
	private void startWorker(final Context context, final boolean showErrors) {

		if (this.downloadThread != null) {			
			return;
		}

		this.downloadThread = new Thread(null, new DownloadWorker(this, showErrors, context), "Downloading");

		this.downloadThread.start();		
	}

	/**
	 * Creates the movies folder if needed and returns true if it holds any .mp4 file.
	 */
	public boolean hasCompletedFiles(Context context) {
		File moviesPath = new File(AppSettings.getInstance().getMoviesPath());

		if (!moviesPath.exists()) {
			moviesPath.mkdirs();
		}

		String[] file_names = moviesPath.list();
		if (file_names == null) return false;

		for (String file : file_names) {
			if (file.endsWith(".mp4")) {
				return true;
			}	
		}

		return false;
	}

	public void checkCurrentItem(String coverFileName) {
		if(currentItem != null){
			if(currentItem.status == DownloadStatus.DOWNLOADING) {
				if(currentItem.fileName.startsWith(coverFileName)) {
				}
			}
		}
	}

	/**
	 * Skips the title if its .mp4, .tmp or .tmpp file already exists. The empty .tmp created here
	 * is what restoreFiles later lists as WAITING. Any exception is swallowed, so a failed create
	 * adds no row.
	 */
	public void enqueue(Context context, String collectionName, String titleId) {
		String fileName = collectionName + "(" + titleId + ")";

		try {
			File file = new File(AppSettings.getInstance().getMoviesPath() + File.separator + fileName + ".mp4");
			if (file.exists()) {
				return;
			}

			file = new File(AppSettings.getInstance().getMoviesPath()	+ File.separator + fileName + ".tmp");
			File tempFile = new File(AppSettings.getInstance().getMoviesPath() + File.separator + fileName + ".tmpp");
			if (file.exists() || tempFile.exists()) {
				return;
			}
			else {
				file.createNewFile();
				this.addItem(context, fileName, DownloadStatus.WAITING);
				this.startWorker(context, true);
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Partial files also count, since any name starting with mainTitle matches.
	 */
	public boolean isDownloaded(Context context, String mainTitle, String titleId) {
		File moviesPath = new File(AppSettings.getInstance().getMoviesPath());

		if (!moviesPath.exists()) {
			moviesPath.mkdirs();			
		}

		String[] file_names = moviesPath.list();
		if (file_names == null) {
			return false;
		}

		for (String file : file_names) {

			if (file.equals(titleId + ".mp4") || file.startsWith(mainTitle)) {
				return true;
			}		
		}		

		return false;

	}

	/**
	 * Removing a row that is downloading is left to downloadFile through the recorded index. Other
	 * rows have all three files deleted and are removed from the list at once.
	 */
	public void removeItem(Context context, DownloadItem item, int index) {
		if (item.status == DownloadStatus.DOWNLOADING) {

			item.index = index;
			this.cancelCurrentDownload();
		}
		else {			
			File file = new File(AppSettings.getInstance().getMoviesPath() + File.separator + item.fileName + ".mp4");
			if (file.exists()) {
				file.delete();
			}
			file = new File(AppSettings.getInstance().getMoviesPath() + File.separator + item.fileName + ".tmp");
			if (file.exists()) {
				file.delete();
			}
			file = new File(AppSettings.getInstance().getMoviesPath() + File.separator + item.fileName + ".tmpp");
			if (file.exists()) {
				file.delete();
			}

			this.items.remove(index);
			this.notifyItemRemoved();
		}

	}

}
