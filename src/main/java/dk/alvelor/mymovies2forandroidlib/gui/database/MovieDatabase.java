package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import app.billing.PurchaseManager;
import app.movies.model.DisplayDefaults;
import app.movies.model.Edition;
import app.movies.model.MediaProperties;
import app.movies.model.MenuEntry;
import app.movies.model.MovieInfo;
import app.movies.model.MovieItem;
import app.movies.model.ViewState;
import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.clientserver.CommandRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedResponse;
import dk.alvelor.mymovies2forandroidlib.clientserver.RequestCommand;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wrapper around the local SQLite database.
 */
public class MovieDatabase {
	
	public enum ImageType
	{
		UNDEFINED(""),
		FRONT_COVER("front"),
		BACK_COVER("back"),
		POSTER("front"),
		BACKDROP("backdrop");

		public final String value;

		private ImageType(final String value)
		{
			this.value = value;
		}
	}

    public interface BaseListener {
    }

    private class ListenerEntry
    {
        public BaseListener listener = null;
        /**
         * New listeners start enabled. Disabled entries stay in the list but are skipped by the
         * progress, error and complete callbacks.
         */
        public boolean enabled = true;
        public ListenerEntry(BaseListener listener)
        {
            this.listener = listener;
        }
    }

    public interface MovieDatabaseListener extends BaseListener {
        public void onProgress(int numberOfTasksTotal, int taskNumber, boolean indeterminate);

        public void onFlags(ImportFlags flags);

        public void onSyncCheckFailed(String message, boolean checkForUpdates, boolean backgroundSync);

        public void onFinished(boolean success);
    }

    public static class ImportFlags {
        public boolean collectionChanged = false;
        public boolean cast = false;
        public boolean coversData = false;
        public boolean episodesData = false;
        public boolean addItem = false;
    }

    public static class DisplayOptions {
        public boolean showCovers = true;
        public boolean showRatings = true;  // Load cover data (cast and crew)
        public boolean checkForUpdates = true;
        public boolean compact = false;   // Load episodes data
        public boolean addItem = false;
        public boolean backgroundSync = false;
        public boolean coverSizeChanged = false;

        public String errorMessage = "";
        public boolean showHidden = false;
    }

    public enum AudioType {
        UNDEFINED("", R.string.not_specified),
        COMMENTARY("Commentary", R.string.Commentary),
        MUSIC("Music", R.string.Music),
        OTHER("Other", R.string.Other),
        LANGUAGE("Language", R.string.empty_string);

        public final String label;
        public final int labelResId;

        AudioType(final String _label, final int _labelResId) {
            label = _label;
            labelResId = _labelResId;
        }

        /**
         * Matching is exact and case-sensitive on the stored label. UNDEFINED's label is "", so
         * both "" and any unknown label give UNDEFINED, and a null label also gives UNDEFINED.
         * LANGUAGE displays with the empty string resource, so its visible text has to come from
         * elsewhere.
         */
        public static AudioType fromLabel(final String _label) {
            for (AudioType audioType : AudioType.values()) {
                if (audioType.label.equals(_label)) {
                    return audioType;
                }
            }
            return AudioType.UNDEFINED;
        }
    }
	
	public static enum BackdropAlignment 
	{
		/**
		 * UNDEFINED has no string resource, so its id is -1.
		 */
		UNDEFINED("", -1),
		FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
		RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
		LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);
		
		private String label = "";
		private int resourceId = -1;
		
		private BackdropAlignment(String label, int resourceId)
		{
			this.label = label;
			this.resourceId = resourceId;
		}
		
		public String getLabel() 
		{
			return this.label;
		}
		
		public int getResourceId() 
		{
			return this.resourceId;
		}
		
		/**
		 * Labels are matched exactly. Unknown labels, and null, give UNDEFINED.
		 */
		public static BackdropAlignment fromLabel(String label) 
		{
			for (BackdropAlignment backdropAlignment : BackdropAlignment.values()) 
			{
				if (backdropAlignment.getLabel().equals(label)) 
				{
					return backdropAlignment;
				}
			}
			
			return BackdropAlignment.UNDEFINED;
		}
	}

    public enum BackdropContentType
    {
        UNDEFINED("", -1),
        SCREEN_CAPTURE("ScreenCapture", R.string.backdrop_content_type_screen_capture),
        ARTWORK("ArtWork", R.string.backdrop_content_type_artwork);

        private String label = "";
        private int labelResId = -1;


        BackdropContentType(String label, int labelResId)
        {
            this.label = label;
            this.labelResId = labelResId;
        }

        public String getLabel()
        {
            return this.label;
        }


        public int getLabelResId()
        {
            return this.labelResId;
        }

        /**
         * Returns UNDEFINED when no label matches exactly. The comparison is case-sensitive.
         */
        public static BackdropContentType fromLabel(String label)
        {
            BackdropContentType result = UNDEFINED;

            for (BackdropContentType c : BackdropContentType.values())
            {
                if (c.getLabel().equals(label))
                {
                    result = c;
                    break;
                }
            }

            return result;
        }
    }

    private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
    private SQLiteDatabase database = null;
    private String filter = "";

    private Timer timer = null;

    private boolean syncing = false;
    private boolean cancelled = false;

    private boolean ready = false;

    private boolean busy = false;

    private ImportFlags flags = null;

    private static String loadCoverFailed = "load_cover_failed";


    /**
     * Runs the collection sync check on an AsyncTask; only one check runs while syncing is true,
     * and a second call just clears ready and returns without starting a task.
     */
    private void startSync(final Context context, final DisplayOptions displayOptions) {
        if (syncing) {
            ready = false;
            return;
        }
        // Copied into finals before the task starts so the UI-thread callbacks read the values the
        // caller passed, even though doInBackground overwrites errorMessage and showHidden on the
        // same object.
        final boolean background = displayOptions.backgroundSync;
        final boolean addItem = displayOptions.addItem;
        AsyncTask<DisplayOptions, Integer, DisplayOptions> task = new AsyncTask<DisplayOptions, Integer, DisplayOptions>() {
            @Override
            protected DisplayOptions doInBackground(DisplayOptions... params) {
                DisplayOptions options = params[0];
                options.errorMessage = "";
                options.showHidden = false;
                StringBuffer errorMessageBuffer = new StringBuffer();

                // Progress steps run 0 to 20 and are reported against a fixed total of 20 in
                // onProgressUpdate, so a new step must keep its number within that range.
                publishProgress(0);

                // Default is the cheaper sync-date check; adding an item asks for the full
                // collection check, which also returns the title, series and movie counts read
                // below.
                ResponseParser.Command cmd = ResponseParser.Command.CommandCheckCollectionSyncDate;
                if (options.addItem) {
                    cmd = ResponseParser.Command.CommandCheckCollection;
                }
                HashMap<String, String> values = sendCommand(context, cmd, errorMessageBuffer);
                publishProgress(1);

                // Either a non-empty error buffer or a null reply ends the check early; the error
                // text travels back in options.errorMessage and onPostExecute reports it to
                // listeners.
                if (errorMessageBuffer.length() > 0 || values == null) {
                    publishProgress(2);
                    options.errorMessage = errorMessageBuffer.toString();
                    return options;
                }

                if (values.containsKey("GracePeriodEnd")) {
                    PurchaseManager.saveExpiryTime(values.get("GracePeriodEnd"));
                }

                publishProgress(3);

                String synchronizedDate = values.get("SynchronizedDate");
                SharedPreferences preferences = AppSettings.getInstance().getAppPreferences();
                // An empty stored date means this phone has never finished a sync.
                String phoneSynchronizedDate = preferences.getString("synchronized_date", "");
                publishProgress(4);
                int numberOfHiddenItems = 0;
                // Counts are only summed on a first sync with the full check. For example,
                // TitleCount 3, SeriesCount 1 and MovieCount 0 give 4, so showHidden is set. Empty
                // values count as 0, but a non-numeric value throws NumberFormatException.
                if (TextUtils.isEmpty(phoneSynchronizedDate) && cmd == ResponseParser.Command.CommandCheckCollection) {
                    publishProgress(5);
                    if (!TextUtils.isEmpty(values.get("TitleCount")))
                        numberOfHiddenItems = Integer.valueOf(values.get("TitleCount"));
                    if (!TextUtils.isEmpty(values.get("SeriesCount")))
                        numberOfHiddenItems += Integer.valueOf(values.get("SeriesCount"));
                    if (!TextUtils.isEmpty(values.get("MovieCount")))
                        numberOfHiddenItems += Integer.valueOf(values.get("MovieCount"));
                    publishProgress(6);
                    // A first sync against an empty server collection stores the server date right
                    // away, because there is nothing to import.
                    if (numberOfHiddenItems == 0) {
                        publishProgress(7);
                        AppSettings.getInstance().setSynchronizedDate(synchronizedDate);
                        publishProgress(8);
                        options.showHidden = false;
                    } else {
                        options.showHidden = true;
                    }

                } else {
                    publishProgress(9);
                    // synchronizedDate comes from the server reply and is not checked for null; a
                    // reply without SynchronizedDate makes this call throw.
                    if (!synchronizedDate.equalsIgnoreCase(phoneSynchronizedDate)) {
                        options.showHidden = true;
                    } else if (AppSettings.getInstance().getAppPreferences().getBoolean("FlagCoverSizeSettingChanged", false)) {
                        options.showHidden = true;
                        AppSettings.getInstance().getAppPreferences().edit()
                                .putBoolean("FlagCoverSizeSettingChanged", false)
                                .apply();
                    }
                }

                publishProgress(10);
                // This mirrors the empty-server case above, so that case counts as up to date.
                boolean emptyFirstSync = options.addItem && TextUtils.isEmpty(phoneSynchronizedDate) && numberOfHiddenItems == 0;

                // Nothing is imported when the local store has no items and the dates match, or
                // when this is an empty first sync.
                boolean upToDate = hasNoItems() && (emptyFirstSync || synchronizedDate.equalsIgnoreCase(phoneSynchronizedDate));
                if (upToDate) {
                    publishProgress(11);
                    options.showHidden = false;
                }
                publishProgress(12);
                if (!upToDate) {
                    if (!options.showHidden) {
                        publishProgress(13);
                        SharedPreferences pref = AppSettings.getInstance().getPreferences();
                        boolean updateSetting = pref.getBoolean("UpdateSetting", false);
                        long currentTimeMillis = System.currentTimeMillis();
                        // The default is one hour and 1 ms in the past, so the first check ever is
                        // never throttled. Later checks run at most once per hour, since 60 *
                        // 60000 ms is 3,600,000 ms.
                        long req = pref.getLong("LATEST_GET_ELEMENTS_FOR_SYNC_CALL_MILLIS", currentTimeMillis - (60 * 60000) - 1);
                        long ms = (currentTimeMillis - req);
                        if (updateSetting && ms >= (60 * 60000)) {
                            publishProgress(14);
                            StringBuffer stringBuffer = new StringBuffer();
                            ResponseHandler r = new ResponseHandler(null);
                            // The full element listing can be slow, so it gets a 2-minute timeout
                            // (120,000 ms).
                            r.setTimeout(2 * 60 * 1000);
                            HashMap<String, String> requestParams = new HashMap<String, String>(1);

                            ArrayList<HashMap<String, String>> l = r.execute(ResponseHandler.ResponseCommand.GetElementsInCollectionSimple,
                                    requestParams,
                                    stringBuffer, null);
                            publishProgress(15);
                            // The timestamp is saved before the error check, so a failed listing
                            // still waits a full hour before the next try.
                            AppSettings.getInstance().getPreferences().edit().putLong("LATEST_GET_ELEMENTS_FOR_SYNC_CALL_MILLIS", currentTimeMillis).apply();
                            if (stringBuffer.length() != 0) {
                                publishProgress(16);
                                options.errorMessage = stringBuffer.toString();
                                return options;
                            }

                            publishProgress(17);
                            // The result replaces showHidden, so the listing decides on its own
                            // whether an import is needed.
                            options.showHidden = needsUpdate(l);
                            publishProgress(18);
                        }
                    }
                    publishProgress(19);
                    // A cover size change forces an import whenever the collection was not judged
                    // up to date.
                    if (options.coverSizeChanged) {
                        options.showHidden = true;
                    }
                }
                // Remote filters are checked only when no import follows.
                if (!options.showHidden) {
                    FilterManager.checkRemoteFilters();
                }

                publishProgress(20);
                return options;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Progress is always shown as a step out of 20, and the background flag is passed
                // along so listeners can treat quiet syncs differently.
                notifyProgressChanged(20, values[0], background);
            }

            @Override
            protected void onPostExecute(DisplayOptions options) {
                super.onPostExecute(options);

                // Purchase registration is only attempted on builds that are neither Amazon nor
                // paid, and only when the sync was started to add an item.
                boolean purchased = PurchaseManager.isAmazonBuild(context) || PurchaseManager.isPaidBuild(context);
                if (!purchased) {
                    if (addItem) {
                        try {
                            PurchaseManager.getInstance().querySkuDetails(new AppUtils.Callback() {
                                @Override
                                public void onComplete() {
                                    PurchaseManager.getInstance().verifyPurchasesWithServer(new AppUtils.Callback() {
                                        @Override
                                        public void onComplete() {
                                            // The purchase is posted only when PPWC is set and
                                            // PPWR is not.
                                            boolean ppwr = AppSettings.getInstance().getAppPreferences().getBoolean("PPWR", false);
                                            boolean needToPostPurchases = AppSettings.getInstance().getAppPreferences().getBoolean("PPWC", false);
                                            if (!ppwr && needToPostPurchases) {
                                                PurchaseManager.markRegistered(false);
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (Exception ex) {
                        }


                    }
                }
                // ready is cleared on every completion, whether the sync failed or succeeded.
                ready = false;
                if (!TextUtils.isEmpty(options.errorMessage)) {
                    // Listeners are read under the listeners lock. Disabled entries stay in the
                    // list and are skipped here.
                    synchronized (listeners) {
                        for (ListenerEntry entry : listeners) {
                            if (entry.enabled && entry.listener instanceof MovieDatabaseListener) {
                                ((MovieDatabaseListener) entry.listener).onSyncCheckFailed(options.errorMessage, displayOptions.checkForUpdates, displayOptions.backgroundSync);
                            }
                        }
                    }
                } else {
                    // The sync timestamp is saved only when no import is pending; otherwise the
                    // import that follows is expected to record it.
                    if (!options.showHidden) {
                        saveSyncTimestamp();
                    }

                    // These flags are filled from DisplayOptions fields whose names do not match;
                    // the mapping is kept exactly as the listeners read it.
                    flags = new ImportFlags();
                    flags.collectionChanged = options.showHidden;
                    flags.cast = displayOptions.showCovers;
                    flags.coversData = displayOptions.showRatings;
                    flags.episodesData = displayOptions.compact;
                    flags.addItem = displayOptions.backgroundSync;

                    synchronized (listeners) {
                        for (ListenerEntry entry : listeners) {
                            if (entry.enabled && entry.listener instanceof MovieDatabaseListener) {
                                ((MovieDatabaseListener) entry.listener).onFlags(flags);
                            }
                        }
                    }
                }
            }
        };
        task.execute(displayOptions);
    }

    public String getRandomDiscItemId() {
        Cursor cursor = queryItems(false, filter);

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        Random random = new Random();
        // moveToFirst has already succeeded, so getCount is at least 1 and nextInt gets a valid
        // positive bound.
        cursor.moveToPosition(random.nextInt(cursor.getCount()));

        int idColumnIndex = cursor.getColumnIndex("_id");
        int isLocalColumnIndex = cursor.getColumnIndex("is_local");
        int localIdColumnIndex = cursor.getColumnIndex("local_id");
        // For local items (is_local "1") local_id is returned instead of the server id.
        String itemID = cursor.getString(("1".equals(cursor.getString(isLocalColumnIndex)) ? localIdColumnIndex : idColumnIndex));
        cursor.close();

        return itemID;
    }

    public ArrayList<Edition> getDiscItems(String discID) {
        return getWatchedEvents(discID, "disc_item_id");
    }

    public ArrayList<String> getMediaTypes() {
        Cursor cursor;
        synchronized (this) {
            cursor = database != null ? database.rawQuery("SELECT name FROM media_types", null) : null;
        }

        ArrayList<String> list = new ArrayList<String>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }

        return list;
    }

    private boolean existsOnServer(String id, String table) {
        Cursor cursor;
        synchronized (this) {
            // The id is passed through escapeSql, but the table name is joined into the SQL as
            // given, so callers must pass a known table name.
            cursor = database != null ? database.rawQuery("SELECT id_on_server from " + table + " where id_on_server='" + escapeSql(id) + "'", null) : null;
        }
        if (cursor != null) {
            boolean result = cursor.moveToFirst();
            cursor.close();
            return result;
        }
        return false;
    }


    /**
     * The listener is disabled, not removed, so that loops running under the same lock are never
     * changed mid-iteration. Only the first match is disabled.
     */
    public void removeListener(BaseListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            for (ListenerEntry entry : listeners) {
                if (entry.listener.equals(listener)) {
                    entry.enabled = false;
                    break;
                }
            }
        }
    }

    public HashMap<String, String> getGroupNames(Context context) {
        Cursor cursor;
        synchronized (this) {
            cursor = database != null ? database.rawQuery("SELECT name_internal FROM groups", null) : null;
        }

        HashMap<String, String> list = new HashMap<String, String>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String groupName = cursor.getString(0);
                // Each group name is used as a string resource name. If no resource has that name,
                // getIdentifier returns 0 and the group is named blank.
                int resId = context.getResources().getIdentifier((groupName), "string", context.getPackageName());
                String key = resId == 0? "": context.getString(resId);
                list.put(groupName, key);
            }
            cursor.close();
        }

        return list;
    }

    /**
     * condition is placed into the WHERE clause as given and must hold exactly one '?' placeholder
     * for itemID. GROUP BY collapses the genre joins into one row per disc item, with genres
     * joined by commas.
     */
    private Cursor queryDiscItems(String condition, String itemID) {
        final String sql = "SELECT disc_items.ROWID, _collection_num, id_on_server as _id, ifnull(_title, title) as title, "
                + "ifnull(_title, original_title)"
                + " as original_title , "
                + "ifnull(_sort_title, sort_title) as sort_title, "
                + "production_year, disc_item_type_id, "
                + "groups.name_internal as groups, group_concat(genres.name, ', ') as genres, "
                + "ifnull(_rating, rating)"
                + " as rating, running_time, release_date, parental_rating, _added_date, "
                + "_lent_to, _lent_due, _notes, _tags, countries.name as country_name, "
                + "edition, _location, is_local, local_id, 0 as is_serie, disc_item_types.name as type_name, covers_locked, is3D, is_box_set FROM disc_items "
                + "LEFT JOIN groups ON disc_items._group_id = groups.ROWID "
                + "LEFT JOIN items_genres ON disc_items.ROWID = items_genres.disc_item_id "
                + " LEFT JOIN countries ON countries.ROWID = disc_items.country_id "
                + " LEFT JOIN genres ON items_genres.genre_id = genres.ROWID "
                + "LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID "
                + "WHERE (" + condition + ") "
                + "GROUP BY disc_items.ROWID";

        final String[] args = {itemID};
        synchronized (this) {
            return database != null ? database.rawQuery(sql, args) : null;
        }
    }

    public SortedMap<String, String> getDigitalCopies(Context context) {
        Cursor cursor;
        synchronized (this) {
            cursor = database != null ? database.rawQuery("SELECT name, name_internal FROM digital_copies", null) : null;
        }

        SortedMap<String, String> list = new TreeMap<String, String>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The map is keyed by the localized display name, so entries come out sorted by
                // that text; two types with the same localized name would overwrite each other.
                DigitalCopyType digitalCopyType = DigitalCopyType.fromLabel(cursor.getString(1));
                String key = context.getString(digitalCopyType.nameResId);
                list.put(key, cursor.getString(1));
            }
            cursor.close();
        }

        return list;
    }

    public Cursor queryAllDiscItems() {
        return queryItems(true, filter);
    }

    public void openDatabase(Context context) throws SQLException {
        loadStrings(context);
        String path = AppSettings.getInstance().getDatabasePath() + File.separator + "movies.sqlite";
        File databaseFile = new File(path);

        // The bundled database from assets is used when the file is missing, cannot be opened, or
        // lacks the disc_items table, the media_type column or the serie_items table.
        boolean copyDbFromAssets = !databaseFile.exists();
        if (!copyDbFromAssets) {
            /*
             * Try to open the database, will throw a 'SQLiteException' if the
             * database doesn't exist and then copy the database from 'assets'
             */
            copyDbFromAssets = true;
            try {
                database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                copyDbFromAssets = false;
            } catch (SQLiteException e) {
            }
            // Check that all tables exists. if not, copy database from assets
            if (database == null) {
                copyDbFromAssets = true;
            }
            if (!copyDbFromAssets) {
                synchronized (this) {
                    Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE name='disc_items'", null);
                    if (cursor != null) {
                        boolean hasNextTable = cursor.moveToNext();
                        cursor.close();
                        copyDbFromAssets = !hasNextTable;
                    } else {
                        copyDbFromAssets = true;
                    }
                }
            }
            if (!copyDbFromAssets) {
                synchronized (this) {
                    Cursor cursor = database.rawQuery("SELECT * FROM disc_items LIMIT 0,1", null);
                    if (cursor != null) {
                        copyDbFromAssets = cursor.getColumnIndex("media_type") == -1;
                        cursor.close();
                    } else {
                        copyDbFromAssets = true;
                    }
                }
            }
            if (!copyDbFromAssets) {
                synchronized (this) {
                    Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE name='serie_items'", null);
                    if (cursor != null) {
                        boolean hasNextTable = cursor.moveToNext();
                        cursor.close();
                        copyDbFromAssets = !hasNextTable;
                    } else {
                        copyDbFromAssets = true;
                    }
                }
            }

        }

        if (copyDbFromAssets) {
            if (database != null && database.isOpen()) {
                database.close();
            }

            // Remove database file if it exists
            if (databaseFile.exists()) {
                databaseFile.delete();
            }

            try {
                copyDatabaseFromAssets(context);
                // A fresh copy holds no synced data, so the stored sync date is cleared to force a
                // full import.
                AppSettings.getInstance().clearSynchronizedDate();
                database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception ex) {
                ((MyMoviesApp) context.getApplicationContext()).setDatabaseCopyFailed(true);

                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
                return;
            }
        }

        //Check for upgrades
        boolean needUpgrade = false;
        boolean needUpgrade2 = false;
        Cursor cursor;
        synchronized (this) {
            cursor = database.rawQuery("SELECT * FROM disc_items LIMIT 0,1", null);
        }
        if (cursor != null) {
            needUpgrade = cursor.getColumnIndex("_xbmc_paths") == -1;
            needUpgrade2 = cursor.getColumnIndex("is_local") == -1;
            cursor.close();
        }
        if (needUpgrade) {
            // This upgrade changes synced data, so it clears the sync date to force a full resync.
            executeSqlResource(context, database, R.array.db_upgrade);
            AppSettings.getInstance().clearSynchronizedDate();
        }

        if (needUpgrade2) {
            executeSqlResource(context, database, R.array.db_upgrade2);
        }

        boolean needUpgrade3 = false;
        synchronized (this) {
            cursor = database.rawQuery("SELECT * FROM serie_items LIMIT 0,1", null);
        }
        if (cursor != null) {
            needUpgrade3 = cursor.getColumnIndex("country_data_changed_neutral") == -1;
            cursor.close();
        }

        if (needUpgrade3) {
            executeSqlResource(context, database, R.array.db_upgrade3);
        }

        //Missing media type
        synchronized (this) {
            cursor = database.rawQuery("SELECT name FROM disc_item_types WHERE name = '4K Ultra HD'", null);
        }

        boolean needUpgrade4 = false;
        if (cursor != null) {
            needUpgrade4 = cursor.getCount() == 0;
            cursor.close();
        }

        if (needUpgrade4) {
            executeSqlResource(context, database, R.array.db_upgrade4);
        }

        boolean needUpgrade5 = false;
        synchronized (this) {
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE name='digital_copies'", null);
        }
        if (cursor != null) {
            needUpgrade5 = cursor.getCount() == 0;
            cursor.close();
        }

        if (needUpgrade5) {
            // After this upgrade the change markers are cleared, a full resync is forced, and a
            // profile upgrade is flagged for later.
            executeSqlResource(context, database, R.array.db_upgrade5);
            clearDataChanged(database);
            AppSettings.getInstance().clearSynchronizedDate();
            AppSettings.getInstance().getAppPreferences().edit().putBoolean("NeedDBProfilesUpgrade", true).apply();
        }

        boolean needUpgrade6 = false;
        synchronized (this) {
            cursor = database.rawQuery("SELECT * FROM serie_items LIMIT 0,1", null);
        }
        if (cursor != null) {
            needUpgrade6 = cursor.getColumnIndex("_notes") == -1;
            cursor.close();
        }

        if (needUpgrade6) {
            executeSqlResource(context, database, R.array.db_upgrade6);
        }

        //Static lists - always get newest localized strings
        localizeNames(context, "genres", "name");
        localizeNames(context, "countries", "name");
        localizeNames(context, "media_types", "name");
        localizeNames(context, "groups", "name_internal");
    }

    public ArrayList<String> getGroupKeys() {
        Cursor cursor;
        synchronized (this) {
            cursor = database != null ? database.rawQuery("SELECT name_internal FROM groups", null) : null;
        }

        ArrayList<String> list = new ArrayList<String>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }

        return list;
    }

    private MovieDatabase() {}

    private static MovieDatabase instance = null;

    /**
     * Lazy creation without locking; this assumes the first call happens on a single thread.
     */
    public static MovieDatabase getInstance() {
        if (instance == null) {
            instance = new MovieDatabase();
        }
        return instance;
    }

    public boolean isOpen() {
        // A read-only handle counts as not open, because the sync writes need a writable database.
        return ((database != null) && (database.isOpen()) && (!database.isReadOnly()));
    }

    public void markReloadPending() {
        // This only raises the cancelled flag; code that reads it acts on the request.
        this.cancelled = true;
    }

    static public interface CursorKeyListener extends BaseListener {
        public void onSearchFailed(String query);
        public void onSearchError(String errorKey);
        public void onSearchResult(Cursor cursor, String query);
        public void onSearchStarted(final String filter);
    }

    private void notifyError(final String error) {
        String message   = error;
        // An empty message is replaced with a placeholder so that listeners never receive empty
        // text.
        if (TextUtils.isEmpty(error)) {
        	message = "<error string is empty>";
        }
        synchronized (this.listeners) {
            for (ListenerEntry listenerEntry : this.listeners) {
                if (!listenerEntry.enabled) {
                    continue;
                }
                if (listenerEntry.listener instanceof SyncListener) {
                    ((SyncListener) listenerEntry.listener).onSyncFailed(message);
                }
            }
        }
    }

    public enum PersonRole {
        ANY(0),
        ACTOR(1),
        DIRECTOR(2),
        SCREEN_WRITER(3),
        PRODUCER(4),
        CREW(5), 
        EDITOR(6), 
        MUSIC(7), 
        SOUND(8), 
        ART(9);

        private int value = 0;

        private PersonRole(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any unknown value maps to ANY instead of failing, and ItemType.fromValue below does the
         * same.
         */
        public static PersonRole fromValue(int value) {
            for (PersonRole role : PersonRole.values()) {
                if (role.getValue() == value) {
                    return role;
                }
            }
            return ANY;
        }
    }

    public static final PersonRole defaultCrewRole = PersonRole.ANY;
	
	public static enum ItemType
	{
		ANY(0),
		DISK_TITLES(1),
		TV_SERIES(2),
		MOVIE_TITLE(3);
		
		private int value;
		
		private ItemType(int value) 
		{
			this.value = value;
		}
		
		public int getValue() 
		{
			return value;
		}
		
		/**
		 * Unknown values map to ANY.
		 */
		public static ItemType fromValue(int value)
		{
			for (ItemType itemType : ItemType.values()) 
			{
				if (itemType.getValue() == value) 
				{
					return itemType;
				}
			}
			
			return ItemType.ANY;
		}
	}
    
    public static final ItemType defaultSearchScope = ItemType.ANY;
    

	static public enum ImageSize {
		UNDEFINED(""),

		/**
		 * Thumbnail image.
		 */
		THUMB("0"),

        /**
         * The size codes do not follow declaration order: BIG_THUMB is "3" though it comes before
         * MEDIUM ("1") and FULL_SIZE ("2").
         */
        BIG_THUMB("3"),

		/**
		 * Medium size image.
		 */
		MEDIUM("1"),

		/**
		 * Full size image.
		 */
		FULL_SIZE("2");

		private ImageSize(String value) {
			this.value = value;
		}

		public final String value;
	}

    /**
     * Labels are the stored text of each layout. _3_0 has a label but no AudioFormat lists it, so
     * it can still be reached through fromLabel("3.0").
     */
    public enum AudioChannels {
        UNDEFINED(""),
        _1_0("1.0"),
        _2_0("2.0"),
        _2_0_MONO("2.0 (Mono)"),
        _3_0("3.0"),
        _3_0_MONO("3.0 (Mono)"),
        _4_0("4.0"),
        _5_1("5.1"),
        _6_1("6.1"),
        _7_1("7.1"),
        _8_0("8.0"),
        _8_1("8.1"),
        _9_0("9.0"),
        _9_1("9.1"),
        _10_0("10.0"),
        _10_1("10.1"),
        _11_0("11.0"),
        _11_1("11.1"),
        _13_0("13.0"),
        _13_1("13.1");

        public final String label;

        AudioChannels(final String _label) {
            label = _label;
        }

        /**
         * Exact string match, so "5.1" gives _5_1 but "5.1 " does not. Empty, unknown or null
         * input gives UNDEFINED.
         */
        public static AudioChannels fromLabel(final String _label) {
            for (AudioChannels channels : AudioChannels.values()) {
                if (channels.label.equals(_label)) {
                    return channels;
                }
            }
            return AudioChannels.UNDEFINED;
        }
    }

    /**
     * Doubling single quotes keeps text safe inside a quoted SQL literal. The pipe is replaced by
     * a slash as well, so the stored text can differ from the input. Null in gives null out.
     */
    public static String escapeSql(final String text) {
        if (text != null) {
            return text.replace("'", "''").replace('|', '/');
        }
        else {
            return null;
        }
    }

    /**
     * Tests whether the phone has more than 10 MB free at the given path.
     */
    @TargetApi(18)
    private boolean hasFreeSpace(final String path) {
        // Starts as true so that any failure to stat the path reports free space instead of
        // blocking the caller.
        boolean freeSpace = true;
        try {
            File file = new File(path);
            StatFs stat = new StatFs(file.getPath());
            // Starts from block size times available blocks, which is the only figure StatFs gives
            // on older platforms; the product is cast to long first so that large volumes do not
            // overflow int arithmetic.
            long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            // From API 18 the single getFreeBytes call replaces the computed figure, and the
            // TargetApi annotation on the method covers that newer call.
            if (MyMoviesApp.SDK_VERSION >= 18) {
                bytesAvailable = stat.getFreeBytes();
            }
            // The threshold is 10 * 1024 * 1024 = 10,485,760 bytes, and exactly that amount still
            // counts as not enough.
            freeSpace = (bytesAvailable > (10 * 1024 * 1024));
        }
        catch (Exception e) {
            // assume there is enough space
        }
        return freeSpace;
    }

    private void deleteCoverFiles(final String itemId) {
        // Front and back files are removed for every cover size; a file that is missing is
        // skipped.
        for (final CoverSize size : CoverSize.values()) {
            final String fileName = AppSettings.getInstance().getCoversPath() + File.separator + itemId + "_" + size.getId() + "_front.jpg";
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
            final String backFileName = AppSettings.getInstance().getCoversPath() + File.separator + itemId + "_" + size.getId() + "_back.jpg";
            File backFile = new File(backFileName);
            if (backFile.exists()) {
                backFile.delete();
            }
        }
    }

    private String getMovieLanguage(final String movieId) {
        Cursor cursor;
        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT language FROM movie_items WHERE id_on_server = ?", new String[] { movieId });
            }
            else {
                cursor = null;
            }
        }
        String language;
        if (cursor != null && cursor.moveToNext()) {
            // The cursor is closed only when it has a row. An empty but non-null cursor is left
            // open.
            language = cursor.getString(cursor.getColumnIndex("language"));
            cursor.close();
        }
        else {
            // With no database, or no matching row, this falls back to "en".
            language = "en";
        }
        return language;
    }

    private boolean updateMovieFromServer(final String movieId) {
        final int actorsLimit = AppSettings.getInstance().getActorsCount();
        final DiscDataClient client = new DiscDataClient();
        HashMap<String, String> arguments = new HashMap<String, String>();
        arguments.put("movieid", movieId);

        final StringBuffer errorMessage = new StringBuffer();
        final Document xmlDocument = client.fetchDocument(DiscDataClient.Command.CommandLoadMoviePersonalData, arguments, errorMessage, String.valueOf(actorsLimit));
        if (xmlDocument != null && errorMessage.length() == 0) {
            final MovieItem movie = new MovieItem(movieId);
            DataLoader.applyCollectionNode(movie, xmlDocument);

            List<String> myList = movieValues(movie);
            myList.add(movieId);

            final SQLiteDatabase db = database;
            if (db != null) {
                try {
                    // The placeholder order must match the order of the list from movieValues
                    // exactly, with movieId appended last for the WHERE clause; reordering either
                    // side writes values into the wrong columns.
                    db.execSQL("UPDATE movie_items SET _collection_num = ?, _group_id = (SELECT ROWID FROM groups WHERE name_internal=?), _lent_to = ?, _lent_due = ?, _added_date = ?, _online = ?, _title = ?, _sort_title = ?, _rating = ?, _location = ?, _purchase_date = ?, _purchase_price = ?, _purchase_curr = ?, _purchase_place = ?, _value_date = ?, _value_price = ?, _value_curr = ?, _condition = ?, _notes = ?, _tags = ?, _exclude_online_collection = ?, _exclude_mobile_software = ?, _invisible_to_friends = ?, _dune_paths = ?, _path = ?, _path_type = ?, _type = ?, _local_trailer = ?, _only_on_disc_item = ?, _disc_connected = ?, _posterHash = ?, _data_changed = ?, _checked = ? WHERE id_on_server = ?", myList.toArray());
                }
                catch (Exception e) {
                    // A failed update returns before categories and watched events are touched, so
                    // the child rows stay as they were.
                    return false;
                }

                // Child tables key on the local ROWID, not the server id, so it is looked up after
                // the update; getMovieRowId yields "0" when no row matches.
                String movieRowId = getMovieRowId(movieId);

                try {
                    // Both deletes share one transaction, so the old categories and watched events
                    // go together or stay together. The inserts below run outside it, so a failure
                    // between the steps can leave the movie with no child rows.
                    db.beginTransaction();
                    db.delete("categories", "movie_item_id=\"" + movieRowId + "\"", null);
                    db.delete("watched_events", "movie_item_id=\"" + movieRowId + "\"", null);
                    db.setTransactionSuccessful();
                }
                catch (SQLException e) {
                    Log.e("SQL error: ", e.getMessage());
                }
                finally {
                    db.endTransaction();
                }
                
                String single_row_statement = "";
                try {
                    // Categories
                    single_row_statement = "INSERT INTO categories (movie_item_id, name) VALUES (" + movieRowId + ", ?)";
                    for (int i = 0; i < movie.getGenres().size(); i++) {
                    	// A new list is built for each row because execSQL takes its bind
                    	// arguments from the array, and each row needs its own values.
                    	myList = new ArrayList<String>();
                        myList.add(movie.getGenres().get(i));
                        db.execSQL(single_row_statement, myList.toArray());
                    }
                    
                    // Watched events
                    single_row_statement = "INSERT INTO watched_events (movie_item_id, date, name, notes) VALUES (" + movieRowId + ", ?, ?, ?)";
                    for (int i = 0; i < movie.getWatchedEvents().size(); i++) {
                        myList = new ArrayList<String>();
                        // The order value of each event is stored in the date column.
                        myList.add(String.valueOf(movie.getWatchedEvents().get(i).order));
                        myList.add(movie.getWatchedEvents().get(i).title);
                        myList.add(movie.getWatchedEvents().get(i).subtitle);
                        db.execSQL(single_row_statement, myList.toArray());
                    }                    

                }
                catch(Exception e) {
                	
                }
            }
            // Returns true once the server document was applied, even when the database is closed
            // or the child inserts failed.
            return true;
        }
        else {
            return false;
        }
    }

    private String getMovieRowId(final String movieId) {
        String result = "0";
        // This query runs outside the synchronized block and does not check for a null database,
        // unlike the other lookups, so callers must know the database is open.
        Cursor cursor = database.rawQuery("SELECT ROWID as id from movie_items WHERE id_on_server = ?", new String[] { movieId });

        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex("id"));
            }
            cursor.close();
        }
        return result;
    }

    private String getSerieImageHash(final String serieItemId) {
        String result = null;
        Cursor cursor = null;
        synchronized (this) {
			if (database != null) {
	            cursor = database.rawQuery("SELECT _posterHash FROM serie_items WHERE id_on_server = ?", new String[] { serieItemId });
			}
		}
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    private String getDiscRowId(final String discId) {
        String result = "0";
        // A disc can match either by its server id or by its local id, and the same value is bound
        // to both.
        Cursor cursor = database.rawQuery("SELECT ROWID as id from disc_items WHERE id_on_server = ? OR local_id = ?", new String[] { discId, discId });
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex("id"));
            }
            cursor.close();
        }
        return result;
    }


	/**
	 * These hold resource keys as defaults until loadStrings replaces them with localized text
	 * from the given Context.
	 */
	private static String serieTypeName = "TVSerie";
    private static String movieTypeName = "MovieTitle";
    private static String movieLabel	= "Movie";
    private static String notSpecified = "not_specified";
    private static String storageErrorKey = "problem_storage_write_permissions";
    private static String storageFullError = "problem_storage_full";
    private static String connectionFailedPrompt = "error_connection_failed_prompt";
    private static String storageProblemKey = "problem_storage";
    private static String loadSeriePosterFailed = "load_serie_poster_failed";
    private static String loadMoviePosterFailed = "load_movie_poster_failed";
    
    /**
     * Must be called with a Context before any message built from these fields is shown, or the
     * raw keys appear instead.
     */
    public static void loadStrings(Context context) {
	    serieTypeName = context.getString(R.string.TVSerie);
	    movieTypeName = context.getString(R.string.MovieTitle);
	    movieLabel	  = context.getString(R.string.Movie);
	    notSpecified = context.getString(R.string.not_specified);
	    storageErrorKey = context.getString(R.string.problem_storage_write_permissions);
	    loadCoverFailed = context.getString(R.string.load_cover_failed);
	    storageProblemKey = context.getString(R.string.problem_storage);
	    storageFullError = context.getString(R.string.problem_storage_full);
	    connectionFailedPrompt = context.getString(R.string.error_connection_failed_prompt);
	    loadSeriePosterFailed = context.getString(R.string.load_serie_poster_failed);
	    loadMoviePosterFailed = context.getString(R.string.load_movie_poster_failed);
    }
    public Cursor getDiscItemTypes(final String discId) {
    	final String query = "SELECT name FROM disc_item_types WHERE ROWID IN (SELECT disc_item_type_id FROM disc_items_types WHERE disc_item_id = ?)";
    	final String[] args = { discId };
    	
    	synchronized (this) {
    		if (database != null) {
    			return database.rawQuery(query, args);
    		}
    	}
    	return null;
    }

    public ArrayList<HashMap<String, String>> getDiscXbmcPaths(String discId) {
        return readMediaFiles("disc_items", discId, "_xbmc_paths");
    }
    
    public boolean hasDisc(final String id) {
    	return existsOnServer(id, "disc_items");
    }

    public boolean isEpisodeInCollection(final String id) {
        // The id is escaped because it is inlined into the query. Only episodes flagged as being
        // in the collection count.
        final String query = "SELECT id_on_server FROM episode_items WHERE id_on_server='" + escapeSql(id) + "' AND _is_in_collection > 0";
        Cursor cursor = null;
        
        synchronized (this) {
            if (this.database != null) {
                cursor = this.database.rawQuery(query, null);
            }
        }

        boolean result = false;
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        }
        return result;
    }

    public boolean hasDiscWithImdbId(final String imdbId) {
        // Only discs tied to a series match, because serie_item_id_on_server must be present.
        final String query = "SELECT id_on_server from disc_items where imdb_id='" + escapeSql(imdbId) + "' and serie_item_id_on_server NOT NULL";
        Cursor cursor = null;

        synchronized (this) {
            if (this.database != null) {
                cursor = this.database.rawQuery(query, null);
            }
        }

        boolean result = false;
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        }
        return result;
    }

    public boolean isKnown(final String id) {
    	// Any table match counts, including an episode that is in the collection.
    	final ItemKind knownType = getMediaType(id);
    	return (knownType != ItemKind.UNDEFINED);
    }
    
    public boolean isMovie(final String id) {
    	return existsOnServer(id, "movie_items");
    }    
    
    public boolean isOnlyOnDisc(final String id) {
        final String query = "SELECT _only_on_disc_item FROM movie_items WHERE id_on_server = ?";
        Cursor cursor = null;

        synchronized (this) {
            if (this.database != null) {
                cursor = this.database.rawQuery(query, new String[] { id });
            }
        }

        if (cursor != null) {
            // Zero rows means the movie is unknown, which is reported the same way as not being
            // only on disc.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
        }
        else {
            return false;
        }

        try {
            // Only the stored value 1 counts as true, so any other number reads as false.
            boolean result = (cursor.getInt(cursor.getColumnIndex("_only_on_disc_item")) == 1) ? true : false;
            cursor.close();
            return result;

        } catch (Exception e) {
            return false;
        }

    }

    public boolean isSerie(final String id) {
    	return existsOnServer(id, "serie_items");
    }

    /**
     * Looks the specified ID up in the collection on the server, and fetches its cover if it is there.
     * @param id The ID to look up
     * @return Returns null on success, otherwise a message describing the error.
     */
    public String verifyInCollection(final String id) {
        final ResponseHandler client = new ResponseHandler(null);
        // The timeout is 120000 ms, which is two minutes, because the whole collection list is
        // fetched at once.
        client.setTimeout(120000);
        final StringBuffer errorMessage = new StringBuffer();
        // No parameters are sent, so the request returns every element and the loop searches it
        // here.
        final HashMap<String, String> parameters = new HashMap<String, String>(1);

        final ArrayList<HashMap<String, String>> items = client.execute(ResponseHandler.ResponseCommand.GetElementsInCollectionSimple, parameters, errorMessage, null);
        if (errorMessage.length() != 0) {
            return errorMessage.toString();
        }

        for (final HashMap<String, String> item : items) {
            final String newID = item.get("ID");
            if (id.equals(newID)) {
                // The cover is fetched only for the matching item. An id not in the collection
                // still returns null, the same as success.
                if (!insertDiscTitle(newID, true, errorMessage)) {
                    return errorMessage.toString();
                }
                break;
            }
        }

        return null; 
    }

    public void search(final String filter) {
        // The filter field is read again inside the task, so a later search can change which
        // filter the earlier task uses and reports.
        this.filter = filter;
        // busy is cleared on both the success path and the failure path once the cursor attempt
        // ends.
        this.busy = true;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                synchronized (listeners) {
                    for (ListenerEntry listenerEntry : listeners) {
                        if (!listenerEntry.enabled || !(listenerEntry.listener instanceof CursorKeyListener)) {
                            continue;
                        }
                        ((CursorKeyListener) listenerEntry.listener).onSearchStarted(filter);
                    }
                }
                try {
                    // Listeners are notified while the listener list is locked, so a listener must
                    // not add or remove listeners from inside its callback.
                    Cursor cursor = queryItems(true, MovieDatabase.this.filter);
                    busy = false;
                    synchronized (listeners) {
                        for (ListenerEntry listenerEntry : listeners) {
                            if (!listenerEntry.enabled || !(listenerEntry.listener instanceof CursorKeyListener)) {
                                continue;
                            }
                            ((CursorKeyListener) listenerEntry.listener).onSearchResult(cursor, MovieDatabase.this.filter);
                        }
                    }
                }
                catch (Exception e) {
                    busy = false;
                    synchronized (listeners) {
                        for (ListenerEntry listenerEntry : listeners) {
                            if (!listenerEntry.enabled || !(listenerEntry.listener instanceof CursorKeyListener)) {
                                continue;
                            }
                            ((CursorKeyListener) listenerEntry.listener).onSearchFailed(MovieDatabase.this.filter);
                        }
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * @return Returns an empty string on success, otherwise the error message.
     */
    public String trySaveDiscTitle(final String id) {
        final StringBuffer errorMessage = new StringBuffer();
        if (!saveDiscTitle(id, errorMessage)) {
            return errorMessage.toString();
        }
        return "";
    }

    public Cursor getPurchaseInfo(final String table, final String id) {
        final String query = "SELECT _purchase_date, _purchase_price, _purchase_curr, _purchase_place, _value_date, _value_price, _value_curr, _condition FROM "
                + table + " WHERE id_on_server = ? GROUP BY " + table + ".ROWID";
        final String[] args = { id };
        synchronized (this) {
            if (database != null) {
                return database.rawQuery(query, args);
            }
        }
        return null;
    }

    public Cursor getDiscEpisodes(final String discId) {
        final String[] args = { discId };
        synchronized (this) {
            if (database != null) {
                return database.rawQuery("SELECT disc_id, season_number, episode_number FROM disc_item_episodes WHERE disc_item_id = ?", args);
            }
        }
        return null;
    }

    public ImportFlags getImportFlags() {
        return flags;
    }

    public void startSync(Context context) {
        startSynchronizing(context, false);
    }

    public ArrayList<String> getProductionCompanyNames() {
        Cursor cursor = null;
        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT name FROM production_companies", null);
            }
        }
        final ArrayList<String> names = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
            cursor.close();
        }
        return names;
    }

    public String getDiscTitle(final String discId) {
        // Which column is read depends on the PreferOriginalTitleSetting preference, which is off
        // by default.
        final String query = !AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false)
                ? "SELECT title FROM disc_items WHERE id_on_server = '" + escapeSql(discId) + "'"
                : "SELECT original_title  FROM disc_items WHERE id_on_server = '" + escapeSql(discId) + "'";
        Cursor cursor = null;
        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery(query, null);
            }
        }
        // An empty string stands for a missing database, a closed cursor or no matching disc.
        final String title = (cursor != null && !cursor.isClosed() && cursor.moveToNext()) ? cursor.getString(0) : "";
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return title;
    }

    public ItemKind getMediaType(final String id) {
        // The checks run in this order, so an id present in several tables reports the first
        // match: disc, then series, then episode, then movie.
        if (hasDisc(id)) {
            return ItemKind.DISC;
        }
        if (isSerie(id)) {
            return ItemKind.TV_SERIES;
        }
        if (isEpisodeInCollection(id)) {
            return ItemKind.TV_SERIES_EPISODE;
        }
        if (isMovie(id)) {
            return ItemKind.MOVIE;
        }
        return ItemKind.UNDEFINED;
    }

    public Cursor getDiscsForMovie(final String movieId) {
        return queryDiscItems("disc_items.movie_item_id_on_server = ?", movieId);
    }

    public boolean isReady() {
        return ready;
    }

    public Cursor getProductionCompanies(final String movieId) {
        final String[] args = { movieId };
        Cursor cursor = null;
        try {
            synchronized (this) {
                if (database != null) {
                    cursor = database.rawQuery("SELECT production_companies.name as name FROM production_companies LEFT JOIN movie_items ON movie_items.ROWID = production_companies.movie_item_id WHERE id_on_server = ? ORDER BY sort ASC", args);
                }
            }
        }
        catch (Exception e) {
            Log.v("Exception", e.getMessage());
        }
        return cursor;
    }

    public boolean isBusy() {
        return busy;
    }

    public ArrayList<Edition> getMovieWatchedEvents(final String movieId) {
        return getWatchedEvents(movieId, "movie_item_id");
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void stop() {
        stopTimer();
    }

    public void checkAutoSync() {
        if (AppSettings.getInstance().getAppPreferences().getBoolean("AutoSyncSetting", false)) {
            startAutoSyncTimer();
        }
    }
	
	public interface SyncListener extends BaseListener {
		void onSyncStarted();
		void onProgress(int total);
		void onPosterProgress(int total, int max);
		void onSyncFinished();
		void onSyncFailed(String message);
	}

    // ***** Inner Classes ***********************************************************************************************

    public enum ItemKind
	{
		UNDEFINED,
		DISC,
		MOVIE,
		TV_SERIES,
		TV_SERIES_EPISODE,
		TRAILER
	}


	public Cursor querySerieItem(String idOnServer) {
		String sql = "SELECT " +
				"serie_items.ROWID as id, " +
				"id_on_server, " +
				"title, " +
				"description, " +
                "status, " +
                "network, " +
				"rating, " +
				"running_time, " +
                "disc_running_time, " +
				"language, " +
				"countries.name as country_name, " +
				"countries_countries.name as country_country_name, " +
				"first_aired, " +
				"air_time, " +
				"_rating, " +
				"_collection_num, " +
				"_notes, " +
				"_tags, " +
				"_title, " +
				"_sort_title, " +
				"_exclude_online_collection, " +
				"_invisible_to_friends, " +
				"_type, " +
				"neutral_fields, " +
				"en_fields, " +
				"country_running_time, " +
				"country_status, " +
				"country_network, " +
				"country_first_aired, " +
				"country_air_time, " +
				"country_air_day, " +
				"country_parental_rating, " +
				"group_concat(genres.name, ', ') as " + "genres, " +
				"remotes.id as imdb_id, " +
				"groups.name_internal as group_name, " +
				"_only_on_disc_item " +

				"FROM serie_items " +

				"LEFT JOIN groups ON groups.ROWID = serie_items._group_id " +
				"LEFT JOIN countries ON countries.ROWID = serie_items.country_id " +
				"LEFT JOIN countries countries_countries ON countries_countries.ROWID = serie_items.country_country_id " +
				"LEFT JOIN items_genres ON items_genres.serie_item_id = serie_items.ROWID " +
				"LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " +
				"LEFT JOIN remotes ON remotes.serie_item_id = serie_items.ROWID AND remotes.name = 'IMDB' " +
				"WHERE id_on_server = ?";

		String[] selectionArgs = new String[] {
			idOnServer
		};

		Cursor cursor = null;

		// The lock covers only the query call; the returned cursor is read outside it, and the
		// caller is responsible for closing it.
		synchronized (this) {
			if (null != database)
			{
				// Null is returned when no database is open, so callers must check before reading.
				cursor = database.rawQuery(sql, selectionArgs);
			}
		}

		return cursor;
	}

	/**
	 * The parameter is compared with studios.disc_item_id; despite its name it is matched against
	 * that column, not against a server id.
	 */
	public Cursor findStudios(String idOnServer) {
		String sql =
				"SELECT name " +
						"FROM studios " +
						"WHERE disc_item_id = ?";

		String[] selectionArgs = new String[] {
				idOnServer
		};

		Cursor cursor = null;

		synchronized (this) {
			if (null != database)
			{
				cursor = database.rawQuery(sql, selectionArgs);
			}
		}

		return cursor;
	}

	public Cursor findSubtitles(String idOnServer) {
		String sql =
				"SELECT name " +
						"FROM subtitles " +
						"WHERE disc_item_id = ?";

		String[] selectionArgs = new String[] {
				idOnServer
		};

		Cursor cursor = null;

		synchronized (this) {
			if (null != database)
			{
				cursor = database.rawQuery(sql, selectionArgs);
			}
		}

		return cursor;
	}

	private ArrayList<HashMap<String, String>> listDiscItems() {
		ArrayList<HashMap<String, String>> ret = new ArrayList<>();

		Cursor cursor = null;
		synchronized (this) {
			String query = "select _collection_num, title, barcode, disc_item_types.name as type, production_year, imdb_id, running_time, (select name from persons where persons.disc_item_id=disc_items.ROWID and type=2) as director, group_concat(persons.name) as actors from disc_items " +
					"left join disc_item_types on disc_item_type_id=disc_item_types.ROWID " +
					"left join persons on disc_items.ROWID=disc_item_id " +
					"group by disc_items.ROWID";
			cursor = database.rawQuery(query, null);
		}
		if (cursor != null) {
			int count = cursor.getColumnCount();

			while(cursor.moveToNext())
			{
				HashMap<String, String> item = new HashMap<>();
				for (int i = 0; i < count; i++) {
					item.put(cursor.getColumnName(i), cursor.getString(i));
				}
				// Fixed columns are added so disc, movie and serie rows share one set of keys,
				// with the values not shown left empty.
				item.put("collection_item_type", "Disc Title");
				item.put("episodes_count", "");
				ret.add(item);
			}
			cursor.close();
		}
		return ret;
	}

	private ArrayList<HashMap<String, String>> listMovieItems() {
		ArrayList<HashMap<String, String>> ret = new ArrayList<>();

		Cursor cursor = null;
		synchronized (this) {
			String query = "select _collection_num, title, production_year, (select id from remotes where remotes.movie_item_id=movie_items.ROWID and name='IMDB') as imdb_id, running_time, (select name from persons where persons.movie_item_id=movie_items.ROWID and type=2) as director, group_concat(persons.name) as actors from movie_items " +
					"left join persons on movie_items.ROWID=movie_item_id " +
					"where _only_on_disc_item=0 " +
					"group by movie_items.ROWID";
			cursor = database.rawQuery(query, null);
		}

		if (cursor != null) {
			int count = cursor.getColumnCount();

			while(cursor.moveToNext())
			{
				HashMap<String, String> item = new HashMap<>();
				for (int i = 0; i < count; i++) {
					item.put(cursor.getColumnName(i), cursor.getString(i));
				}

				item.put("collection_item_type", "Movie");
				// Movies have no barcode or disc type, so these keys are filled with empty strings
				// to match the disc rows.
				item.put("barcode", "");
				item.put("type", "");
				item.put("episodes_count", "");

				ret.add(item);
			}
			cursor.close();
		}
		return ret;
	}

	private String getLastSerieItemId() {
		// "0" is returned only when the query finds no row; on an empty table MAX gives NULL, so
		// the result is null rather than "0".
		String ret = "0";
		Cursor cursor = database.rawQuery(
				"SELECT Max(ROWID) as id from serie_items",
				null);

		if (cursor.moveToNext()) {
			ret = cursor.getString(cursor.getColumnIndex("id"));
			// The cursor is closed only when a row was read.
			cursor.close();
		}
		return ret;
	}

	private HashMap<String, HashMap<String, String>> getMovieSyncStates() {
		HashMap<String, HashMap<String, String>> ret = new HashMap<>();
		String query =
				"SELECT " +
				"id_on_server, " +
				"_data_changed, " +
				"data_changed, " +
				"country_data_changed, " +
				"country_data_changed_neutral, " +
				"language_data_changed, " +
				"language_data_changed_en, " +
				"en_fields, " +
                "language, " +
				"countries.name as country_country_name " +
				"FROM movie_items " +
				"LEFT JOIN countries ON countries.rowid = movie_items.country_country_id " +
		        "GROUP BY movie_items.rowid";

		Cursor cursor = null;
		synchronized (this) {
			if (null != database) {
				cursor = database.rawQuery(query, null);
			}
		}

		if (cursor != null) {
			int serverIdIndex = cursor.getColumnIndex("id_on_server");
			int personalIndex = cursor.getColumnIndex("_data_changed");
			int dataIndex = cursor.getColumnIndex("data_changed");
			int countryChangedIndex = cursor.getColumnIndex("country_data_changed");
			int neutralChangedIndex = cursor.getColumnIndex("country_data_changed_neutral");
			int languageChangedIndex = cursor.getColumnIndex("language_data_changed");
			int languageChangedEnIndex = cursor.getColumnIndex("language_data_changed_en");
			int enFieldsIndex = cursor.getColumnIndex("en_fields");
			int languageIndex = cursor.getColumnIndex("language");
			int countryNameIndex = cursor.getColumnIndex("country_country_name");

			while(cursor.moveToNext())
			{
				HashMap<String, String> item = new HashMap<>();
				item.put("id_on_server", cursor.getString(serverIdIndex));

				item.put("_data_changed", cursor.getString(personalIndex));
				item.put("data_changed", cursor.getString(dataIndex));
				item.put("country_data_changed", cursor.getString(countryChangedIndex));
				item.put("country_data_changed_neutral", cursor.getString(neutralChangedIndex));
				item.put("language_data_changed", cursor.getString(languageChangedIndex));
				item.put("language_data_changed_en", cursor.getString(languageChangedEnIndex));
				item.put("en_fields", cursor.getString(enFieldsIndex));
				item.put("language", cursor.getString(languageIndex));
				String countryName = cursor.getString(countryNameIndex);
				// Items without a linked country are reported under the label "Neutral", so a
				// country name is never null in the result.
				item.put("country_country_name",  countryName != null ? countryName : "Neutral");

				// The map is keyed by server id, so if two rows share an id only the last one read
				// is kept.
				ret.put(cursor.getString(serverIdIndex), item);
			}
			cursor.close();
		}
		return ret;
	}

	private HashMap<String, HashMap<String, String>> getDiscSyncStates() {
		HashMap<String, HashMap<String, String>> ret = new HashMap<>();
		String query =
				"SELECT " +
				"id_on_server, " +
				"_data_changed, " +
				"data_changed, " +
				"covers_changed, " +
				"data_locked, " +
				"covers_locked " +
				"FROM disc_items " +
				"WHERE is_local = 0"; // Only sync items from server

		Cursor cursor = null;
		synchronized (this) {
			if (null != database) {
				cursor = database.rawQuery(query, null);
			}
		}

		if (cursor != null) {
			int serverIdIndex = cursor.getColumnIndex("id_on_server");
			int personalIndex = cursor.getColumnIndex("_data_changed");
			int dataIndex = cursor.getColumnIndex("data_changed");
			int coversIndex = cursor.getColumnIndex("covers_changed");
			int dataLockedIndex = cursor.getColumnIndex("data_locked");
			int coversLockedIndex = cursor.getColumnIndex("covers_locked");

			while(cursor.moveToNext())
			{
				HashMap<String, String> item = new HashMap<>();
				// The disc states use different key names from the movie states, so callers cannot
				// read both with the same keys.
				item.put("ID", cursor.getString(serverIdIndex));
				item.put("PersonalDataChanged", cursor.getString(personalIndex));
				item.put("DataChanged", cursor.getString(dataIndex));
				item.put("CoversChanged", cursor.getString(coversIndex));
				item.put("DataLocked", cursor.getString(dataLockedIndex));
				item.put("CoversLocked", cursor.getString(coversLockedIndex));

				ret.put(cursor.getString(serverIdIndex), item);
			}
			cursor.close();
		}
		return ret;
	}

	public ArrayList<Edition> findEpisodes(String idOnServer) {
		return getWatchedEvents(idOnServer, "episode_item_id");
	}

	public void startSynchronizing(final Context context, final boolean fullSync) {
		syncing = true;
		cancelled = false;

		// Access is checked once on the calling thread and the result is passed into the sync as
		// the third argument.
		final boolean full = PurchaseManager.getInstance().checkAccess(context, true);

		// The sync runs on its own thread so the caller returns at once; listeners are told about
		// the start from that thread, not the caller's.
		Thread dbThread = new Thread(null, new Runnable() {
			@Override
			public void run() {
				// Listeners are iterated under the list's lock so the list cannot change during
				// the callbacks; disabled entries and listeners that are not SyncListener are
				// skipped.
				synchronized (listeners) {
					for (ListenerEntry entry : listeners) {
						if (entry.enabled && (entry.listener instanceof SyncListener)) {
							((SyncListener)entry.listener).onSyncStarted();
						}
					}
				}

				try {
					syncAll(true, fullSync, full);

				} catch (Exception e) {
					syncing = false;
				}
			}
		}, "MyMoviesDbManager.startSynchronizingCollection()");
		dbThread.start();
	}

	public ArrayList<String> getDigitalCopyNames(String discItemId) {
		ArrayList<String> ret = new ArrayList<>();

		String query =
			"SELECT name_internal " +
			"FROM digital_copies " +
			"WHERE ROWID IN (SELECT digital_copy_id FROM disc_items_digital_copies WHERE disc_item_id = ?)";

		String[] selectionArgs = new String[] {
				discItemId
		};

		Cursor cursor = null;
		synchronized (this) {
			if (null != database) {
				cursor = database.rawQuery(query, selectionArgs);
			}
		}

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String copy = cursor.getString(cursor.getColumnIndex("name_internal"));
				ret.add(copy);
			}
			cursor.close();
		}

		return ret;
	}

	public MenuEntry findBoxSet(String idOnServer) {
		MenuEntry ret = null;
		Cursor cursor = queryDiscItem(idOnServer);

		if (cursor != null) {
			// An id with no matching row closes the cursor and returns null; a null cursor also
			// ends in null.
			if (cursor.moveToNext()) {
				ret = new MenuEntry(cursor.getString(cursor.getColumnIndex("id_on_server")));
				ret.setLabel(cursor.getString(cursor.getColumnIndex("parent_id_on_server")));
				ret.setSelected(cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1);
				ret.setChecked(cursor.getInt(cursor.getColumnIndex("is_box_set_on_server")) == 1);
				ret.setHidden(cursor.getInt(cursor.getColumnIndex("is_box_set_parent_in_collection")) == 1);
				ret.setUrl(cursor.getString(cursor.getColumnIndex("group_name")));
				// The parent cursor is closed before the variable is reused for the children
				// query, so both cursors are closed.
				cursor.close();

				HashMap<String, String> filters = new HashMap<>();
				// Children are the disc items whose parent_id_on_server equals this item's server
				// id, and they carry the same fields as the parent entry.
				filters.put("parent_id_on_server", ret.getKey());
				cursor = queryDiscItems(filters);

				if (cursor != null) {
					ArrayList<MenuEntry> children = new ArrayList<>();
					while (cursor.moveToNext()) {
						MenuEntry child = new MenuEntry(cursor.getString(cursor.getColumnIndex("id_on_server")));
						child.setLabel(cursor.getString(cursor.getColumnIndex("parent_id_on_server")));
						child.setSelected(cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1);
						child.setChecked(cursor.getInt(cursor.getColumnIndex("is_box_set_on_server")) == 1);
						child.setHidden(cursor.getInt(cursor.getColumnIndex("is_box_set_parent_in_collection")) == 1);
						child.setUrl(cursor.getString(cursor.getColumnIndex("group_name")));
						children.add(child);
					}

					ret.setChildren(children);

					cursor.close();
				}
			} else {
				cursor.close();
				return null;
			}
		}

		return ret;
	}

	public int getNextCollectionNumber() {
		int ret = 1;
		Cursor cursor = null;
		synchronized (this) {
			if (null != database) {
				String query =
						"SELECT  MAX(_collection_num) + 1 " +
								"FROM (" +
								"SELECT  _collection_num FROM disc_items " +
								"UNION " +
								"SELECT _collection_num FROM serie_items " +
								"UNION " +
								"SELECT _collection_num FROM movie_items)";

				cursor = database.rawQuery(query, null);
			}
		}

		if (cursor == null) {
			return ret;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return ret;
		}
		ret = cursor.getInt(0);
		cursor.close();
		// MAX over an empty union yields NULL, which getInt reads as 0, so an empty collection
		// still gives 1; the same clamp keeps any stored zero or negative numbers from producing a
		// number below 1.
		return ret >= 1 ? ret : 1;
	}

	public HashMap<MovieGroup, Integer> countItemsByGroup() {
		HashMap<MovieGroup, Integer> ret = new HashMap<>();
		MovieGroup[] groups = MovieGroup.values();
		for (MovieGroup group : groups) {
			ret.put(group, 0);
		}

		StringBuilder discWhere = new StringBuilder("");
		StringBuilder serieWhere = new StringBuilder("");
		StringBuilder movieWhere = new StringBuilder("");
		// Each builder receives the filter condition for its own table and is appended right after
		// the FROM clause, so the same filter applies to all three counts.
		FilterManager.getInstance().appendWhereClauses(discWhere, serieWhere, movieWhere);

		Cursor c = null;

		synchronized (this) {
			if (null != database) {
				String query = "SELECT _group_id, count(_group_id) FROM disc_items " + discWhere.toString() + " GROUP BY _group_id";
				c = database.rawQuery(query, null);
			}
		}

		if (c != null) {
			while (c.moveToNext()) {
				// Stored group ids are 1-based while MovieGroup.fromId takes a 0-based id, so a
				// row with _group_id 3 is counted under fromId(2).
				MovieGroup key = MovieGroup.fromId(c.getInt((0)) - 1);
				// Every MovieGroup was seeded with 0 above, so ret.get(key) has a value for any
				// key fromId returns and the addition does not unbox a null.
				ret.put(key, ret.get(key) + c.getInt(1));
			}
			c.close();
			c = null;
		}

		synchronized (this) {
			if (null != database) {
				String query = "SELECT _group_id, count(_group_id) FROM serie_items " + serieWhere.toString() + " GROUP BY _group_id";
				c = database.rawQuery(query, null);
			}
		}

		if (c != null) {
			while (c.moveToNext()) {
				MovieGroup key = MovieGroup.fromId(c.getInt((0)) - 1);
				ret.put(key, ret.get(key) + c.getInt(1));
			}
			c.close();
			c = null;
		}

		synchronized (this) {
			if (null != database) {
				String query = "SELECT _group_id, count(_group_id) FROM movie_items " + movieWhere.toString() + " GROUP BY _group_id";
				c = database.rawQuery(query, null);
			}
		}

		if (c != null) {
			while (c.moveToNext()) {
				MovieGroup key = MovieGroup.fromId(c.getInt((0)) - 1);
				ret.put(key, ret.get(key) + c.getInt(1));
			}
			c.close();
		}

		Integer count = 0;
		Integer total = 0;
		// UNDEFINED is left out of both totals; DUMMY_ALL sums every other group, and
		// DUMMY_OWNED_RENTAL_DIGITAL sums only the owned, digital and rented groups, e.g. 4
		// owned-for-keeps, 2 rented and 3 of another group give 9 and 6.
		for (Map.Entry<MovieGroup, Integer> entry : ret.entrySet()) {
			if (entry.getKey() == MovieGroup.UNDEFINED) {
				continue;
			}

			count += entry.getValue();
			if (entry.getKey() == MovieGroup.OWNED_FOR_KEEPS ||
					entry.getKey() == MovieGroup.OWNED_FOR_SALE ||
					entry.getKey() == MovieGroup.OWNED_FOR_TRADE ||
					entry.getKey() == MovieGroup.OWNED_FOR_TRADE_OR_SALE ||
					entry.getKey() == MovieGroup.DIGITAL ||
					entry.getKey() == MovieGroup.RENTED) {
				total += entry.getValue();
			}
		}

		// The two summary entries are written after the loop so their own values are not added
		// into the sums being built.
		ret.put(MovieGroup.DUMMY_ALL, count);
		ret.put(MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL, total);

		return ret;
	}

	public Cursor findMovieByServerId(String idOnServer) {
		Cursor ret = null;

		try {
			String query =
					"SELECT movie_items.ROWID as id, movie_items.*, " +
							"countries.name as country_name, " +
							"countries_countries.name as country_country_name, " +
							"group_concat(genres.name, ', ') as " + "genres, " +
							"remotes.id as imdb_id, " +
							"groups.name_internal as group_name " +

							"FROM movie_items " +

							"LEFT JOIN groups ON groups.ROWID = movie_items._group_id  " +
							"LEFT JOIN countries ON countries.ROWID = movie_items.country_country_id " +
							"LEFT JOIN countries countries_countries ON countries_countries.ROWID = movie_items.country_country_id " +
							"LEFT JOIN items_genres ON items_genres.movie_item_id = movie_items.ROWID " +
							"LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " +
							"LEFT JOIN remotes ON remotes.movie_item_id = movie_items.ROWID AND remotes.name = 'IMDB' " +

							"WHERE id_on_server = ?";
			String[] selectionArgs = new String[] {
					idOnServer
			};
			synchronized (this) {
				if (null != database)
				{
					ret = database.rawQuery(query, selectionArgs);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public Cursor findProductionCountries(String idOnServer) {
		Cursor ret = null;
		try {
			String query =
					"SELECT production_countries.name as name " +
							"FROM production_countries " +
							"LEFT JOIN movie_items ON movie_items.ROWID = production_countries.movie_item_id " +
							"WHERE id_on_server = ? "
							+
							"ORDER BY sort ASC";
			String[] selectionArgs = new String[] { idOnServer };
			synchronized (this) {
				if (null != database) {
					ret = database.rawQuery(query, selectionArgs);
				}
			}
		} catch (Exception e) {
			// Log.v is given e.getMessage(), which can be null for some exceptions.
			Log.v("Exception", e.getMessage());
		}
		return ret;
	}

	public Cursor findSpokenLanguages(String idOnServer) {
		Cursor ret = null;
		try {
			String query =
					"SELECT spoken_languages.name as name " +
							"FROM spoken_languages " +
							"LEFT JOIN movie_items ON movie_items.ROWID = spoken_languages.movie_item_id " +
							"WHERE id_on_server = ? "
							+
							"ORDER BY sort ASC";
			String[] selectionArgs = new String[] { idOnServer };
			synchronized (this) {
				if (null != database) {
					ret = database.rawQuery(query, selectionArgs);
				}
			}
		} catch (Exception e) {
			Log.v("Exception", e.getMessage());
		}
		return ret;
	}

	public boolean hasNoItems() {
		// Only a count of exactly zero counts as empty; the false argument is passed through to
		// countItems unchanged.
		return countItems(false) == 0;
	}

	public Cursor findItemsByPersonName(String name) {
		StringBuilder discItemHook = new StringBuilder("");
		StringBuilder movieItemHook = new StringBuilder("");
		StringBuilder serieItemHook = new StringBuilder("");

		FilterManager.getInstance().appendDiscTitleClause(discItemHook);
		FilterManager.getInstance().appendTitleClause(movieItemHook);
		FilterManager.getInstance().appendCollectionClause(serieItemHook);

		// One name per UNION part, in the order the placeholders appear: series, movies, discs.
		String[] selectionArgs = new String[] {name, name, name};
		Cursor ret = null;

		synchronized (this) {
			if (null != database) {
				// Each part of the UNION must return the same six columns in the same order;
				// series have no production year, so they use null there.
				String query =
						"SELECT DISTINCT id_on_server, serie_items.title as title, serie_items.title as original_title, persons.role as role, persons.type as type, null as production_year " +
								"FROM persons " +
								"LEFT JOIN serie_items ON persons.serie_item_id = serie_items.ROWID " +
								"WHERE persons.name = ? AND persons.serie_item_id IS NOT null AND serie_items._only_on_disc_item = 0 " + serieItemHook.toString() +

								" UNION " +

						/* Use _title if set */
								" SELECT DISTINCT id_on_server, " +
								"CASE WHEN movie_items._title IS NOT NULL AND LENGTH(movie_items._title) > 0 THEN movie_items._title ELSE movie_items.title END as title, " +
								"CASE WHEN movie_items._title IS NOT NULL AND LENGTH(movie_items._title) > 0 THEN movie_items._title ELSE movie_items.original_title END as original_title, " +
								"persons.role as role, persons.type as type, movie_items.production_year as production_year " +
								"FROM persons " +
								"LEFT JOIN movie_items ON persons.movie_item_id = movie_items.ROWID " +
								"WHERE persons.name = ? AND persons.movie_item_id IS NOT null AND movie_items._only_on_disc_item = 0 " + movieItemHook.toString() +
								" UNION " +
								" SELECT DISTINCT id_on_server, " +
								"CASE WHEN disc_items._title IS NOT NULL AND LENGTH(disc_items._title) > 0 THEN disc_items._title ELSE disc_items.title END as title, " +
								"CASE WHEN disc_items._title IS NOT NULL AND LENGTH(disc_items._title) > 0 THEN disc_items._title ELSE disc_items.original_title END as original_title, " +
								"persons.role as role, persons.type as type, disc_items.production_year as production_year " +
								"FROM persons " +
								"LEFT JOIN disc_items ON persons.disc_item_id = disc_items.ROWID " +
								"WHERE persons.name = ? AND persons.disc_item_id IS NOT null " + discItemHook.toString() +
								" ORDER BY production_year ASC";
				ret = database.rawQuery(query, selectionArgs);
			}
		}

		return ret;
	}	
	private static final String TABLE_COUNTRIES = "countries";
	private static final String TABLE_DISCS = "discs";
	private static final String TABLE_CATEGORIES = "categories";
	private static final String TABLE_DISC_ITEMS = "disc_items";
	private static final String TABLE_ITEMS_GENRES = "items_genres";
	private static final String TABLE_MOVIE_ITEMS = "movie_items";
	private static final String TABLE_EPISODE_ITEMS = "episode_items";
	private static final String TABLE_PERSONS = "persons";
	private static final String TABLE_PRODUCTION_COMPANIES = "production_companies";
	private static final String TABLE_PRODUCTION_COUNTRIES = "production_countries";
	private static final String TABLE_REMOTES = "remotes";
	private static final String TABLE_SERIE_ITEMS = "serie_items";
	private static final String TABLE_SPOKEN_LANGUAGES = "spoken_languages";
	private static final String TABLE_WATCHED_EVENT = "watched_events";
	private static final String COL_ID_ON_SERVER = "id_on_server";
	private static final String COL_RUNNING_TIME = "running_time";
	private static final String COL_SORT_TITLE = "sort_title";
	
	private static final String COL_BARCODE = "barcode";
	private static final String COL_TITLE = "title";
	private static final String COL_COLLECTION_NUM = "_collection_num";
	private static final String COL_RATING = "rating";
	private static final String COL_COUNTRY_ID = "country_id";
		
	private static final String COL_SERIE_ITEM_ID_ON_SERVER = "serie_item_id_on_server";
	private static final String COL_SEASON_NUMBER = "season_number";
	private static final String COL_EPISODE_NUMBER = "episode_number";
	
	public interface CountListener extends BaseListener {
		void onCountUpdated(int count);
	}

	public static HashMap<String, String> getSignatureCheckParameters(WeakReference<Context> mContext)
	{
		HashMap<String, String> signatureCheckParameters = new HashMap<String, String>();
		
		if (mContext.get() != null)
		{
			Context appContext = mContext.get();
			
			try 
			{
				PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
				
				Signature[] signatures = info.signatures;
				
				// Only the first signing certificate is looked at; hashCode of a Signature is
				// taken from its bytes, so it stays the same across runs for the same certificate.
				int hash = signatures[0].hashCode();
				String packageName = appContext.getPackageName();

				// Signatures with these hash codes need no extra parameters
				
				if (hash != 13910893 && hash != 637595588 && hash != -222126008 && hash != 597195686)
				{
					// The lowercase package name is tested, so "amazon" matches in any case.
					if (!packageName.toLowerCase().contains("amazon"))
					{
						signatureCheckParameters.put("confirmed", "true");
					}
					else
					{
						// Amazon builds send the signature hash instead
						signatureCheckParameters.put("amazonid", Integer.toString(hash));						
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) 
			{
				// On lookup failure the map is returned empty, the same result as a null context.
				Log.d("MyMoviesDebug", "HIDDEN EXCEPTION IN CheckSynchronizationStateAsyncTask.provideCheckCollectionSyncDateSignatureCheckParameters() - NameNotFoundException");
			}
		}
		
		return signatureCheckParameters;
	}
	
	public int countDiscsForSerie(String serieItemIdOnServer)
	{
		Cursor discs = null;
		
		int count = 0;
		
		try
		{
			discs = getDiscCursorForSerie(serieItemIdOnServer);
			
			if (discs != null)
			{
				// Any query error is swallowed and counts as 0 discs; the cursor is closed in
				// every case.
				count = discs.getCount();
			}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			if (discs != null)
			{
				discs.close();
				
				discs = null;
			}
		}
		
		return count;
	}
	
	/**
	 * The rating labels are already display names; a new list is returned so the caller can add
	 * entries without changing the list it passed in.
	 */
	public ArrayList<String> getRatingNames(ArrayList<String> ratings)
	{
		return new ArrayList<String>(ratings);
	}

	public ArrayList<String> getParentRatingLabels(Context context, boolean bAddAny, boolean bSerie)
	{
		ArrayList<String> stringArray = new ArrayList<String>();
		
		if (bAddAny) 
		{
			stringArray.add(context.getString(R.string.any));
		}
		
		String country = Locale.getDefault().getDisplayCountry(Locale.US);
		
		// Spaces, commas, hyphens, dots and slashes are stripped so the display name can be part
		// of a resource name.
		country = country.replaceAll("[ ,\\-./]", "");
		
		String concatText = "parent_rating_";
		
		if (bSerie)
		{
			concatText = "serie_parent_rating_";
		}

		for (int i = 1; i <= 8; i++)
		{
			// getIdentifier returns 0 when no such resource exists; the United States set is the
			// fallback. Example: locale country "United States" becomes "UnitedStates", giving
			// "parent_rating_UnitedStates1" up to 8.
			int id = context.getResources().getIdentifier(concatText + country + i, "string", context.getPackageName());
			
			if (id == 0)
			{
				id = context.getResources().getIdentifier(concatText + "UnitedStates" + i, "string", context.getPackageName());				
			}
						
			// Always adds 8 labels; if the United States fallback is missing too, getString(0)
			// throws.
			stringArray.add(context.getString(id));
		}
		
		return stringArray;
	}
	
	public Cursor getBoxSetCursor()
	{
		synchronized (this)
		{
			if (database != null)
			{
				// is_box_set_on_server is compared with 1, so only rows flagged exactly 1 are
				// returned. The caller must close the cursor.
				String queryString = "SELECT id_on_server FROM " + TABLE_DISC_ITEMS + " WHERE is_box_set_on_server = 1";
				
				return database.rawQuery(queryString, null);			
			}
			
			return null;
		}
	}
	
	public Cursor getDiscCursorForSerie(String serieItemIdOnServer)
	{
		// The table-qualified column avoids ambiguity in queryDiscItems; only disc items marked
		// work_as_tvseries = 1 count.
		return queryDiscItems(TABLE_DISC_ITEMS + ".serie_item_id_on_server = ? and work_as_tvseries = 1", serieItemIdOnServer);
	}
	
	public boolean isEpisodeOnDisc(String episodeItemIdOnServer)
	{
		// Look up the serie, season and episode number of the episode
		
		Cursor episode = null;
		
		String discSerieIdOnServer = "";
		String seasonNumber = "";
		String episodeNumber = "";
		
		ArrayList<String> params = new ArrayList<String>();
		
		params.add(episodeItemIdOnServer);
		
		synchronized (this)
		{
			if (database != null)
			{
				String queryString = "SELECT " + COL_SERIE_ITEM_ID_ON_SERVER + ", " + COL_SEASON_NUMBER + ", " + COL_EPISODE_NUMBER + " FROM " + TABLE_EPISODE_ITEMS + " WHERE id_on_server = ?";					
				
				episode = database.rawQuery(queryString, params.toArray(new String[params.size()]));
			}
		}
		
		// Stays -1 unless both the episode lookup and the disc-item lookup succeed; any failure
		// returns false.
		int rowId = -1;
		
		if (episode != null)
		{
			if (episode.moveToFirst())
			{
				discSerieIdOnServer = episode.getString(episode.getColumnIndex(COL_SERIE_ITEM_ID_ON_SERVER));

				seasonNumber = episode.getString(episode.getColumnIndex(COL_SEASON_NUMBER));

				episodeNumber = episode.getString(episode.getColumnIndex(COL_EPISODE_NUMBER));
			}

			episode.close();
			
			episode = null;
		}
		
		if (!TextUtils.isEmpty(discSerieIdOnServer))
		{
			// Find the disc item that holds the serie
			
			params.clear();
			
			params.add(discSerieIdOnServer);
			
			Cursor tvshow = null;
			
			synchronized (this)
			{
				if (database != null)
				{
					String queryString = "SELECT rowid FROM " + TABLE_DISC_ITEMS + " WHERE " + COL_SERIE_ITEM_ID_ON_SERVER + " = ?";				
					
					tvshow = database.rawQuery(queryString, params.toArray(new String[params.size()]));
				}
			}
			
			if (tvshow != null)
			{
				if (tvshow.moveToFirst())
				{
					int idColumnIndex = tvshow.getColumnIndex("rowid");
					
					if (idColumnIndex >= 0)
					{
						rowId = tvshow.getInt(idColumnIndex);
					}
				}
				
				tvshow.close();
				
				tvshow = null;
			}
		}
		
		// rowid values start at 1, so a rowId above 0 means a disc item holding the serie was
		// found. Blank season or episode numbers from a missing episode row reach the final query
		// as empty strings.
		if (rowId > 0)
		{
			// Check whether the disc item lists this episode
			
			params.clear();
			
			params.add(String.valueOf(rowId));
			
			params.add(seasonNumber);
			
			params.add(episodeNumber);
			
			Cursor discEpisodes = null;
			
			synchronized (this)
			{
				if (database != null)
				{
					String queryString = "SELECT * FROM disc_item_episodes WHERE disc_item_id = ? AND " + COL_SEASON_NUMBER + " = ? AND " + COL_EPISODE_NUMBER + " = ?";		
					
					discEpisodes = database.rawQuery(queryString, params.toArray(new String[params.size()]));
				}
			}
			
			if (discEpisodes != null)
			{				
				// Reset so the result reflects only the episode lookup; the earlier disc-item
				// rowid must not count as a match.
				rowId = -1;
				
				if (discEpisodes.moveToFirst())
				{
					int idColumnIndex = discEpisodes.getColumnIndex("disc_item_id");
					
					if (idColumnIndex >= 0)
					{
						rowId = discEpisodes.getInt(idColumnIndex);
					}
				}
				
				discEpisodes.close();
				
				discEpisodes = null;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}		
		
		// True only if disc_item_episodes has a row for this disc item, season and episode with a
		// positive disc_item_id.
		return rowId > 0;	
	}
	
	private void saveSyncTimestamp()
	{
		// Remember when the collection was last synchronized
		
		String syncTimestamp = AppUtils.currentTimestamp();
		
		if (syncTimestamp != null)		
		{
			// apply writes the preference in the background; a null timestamp leaves the old
			// value.
			AppSettings.getInstance().getAppPreferences().edit().putString("synchronized_timestamp", syncTimestamp).apply();
		}		
	}	
	
	private void notifySyncFinished()
	{
		synchronized (listeners)
		{
			for (ListenerEntry entry : listeners)
			{
				// Disabled entries and listeners that are not SyncListener are skipped;
				// callbacks run while holding the listeners lock.
				if (entry.enabled && entry.listener instanceof SyncListener)
				{
					((SyncListener)entry.listener).onSyncFinished();
				}
			}
		}		
	}
	
	private void deleteOrphanMovies()
	{
		synchronized (this)
		{
			if (database != null)
			{
				try
				{
					database.beginTransaction();			
					// Remove genres
					database.delete(TABLE_ITEMS_GENRES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// The same genre delete runs twice; the second finds nothing left, so it is a
					// no-op and can be removed without changing the result.
					database.delete(TABLE_ITEMS_GENRES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove persons
					database.delete(TABLE_PERSONS, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove remotes
					database.delete(TABLE_REMOTES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove production companies
					database.delete(TABLE_PRODUCTION_COMPANIES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove production countries
					database.delete(TABLE_PRODUCTION_COUNTRIES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove spoken languages
					database.delete(TABLE_SPOKEN_LANGUAGES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove categories
					database.delete(TABLE_CATEGORIES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					database.delete(TABLE_WATCHED_EVENT, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					
					// Parents go last: every child delete above selects its rows through a
					// subquery on movie_items with id_on_server IS NULL, so deleting the movies
					// first would leave those subqueries empty and orphan the child rows.
					database.delete(TABLE_MOVIE_ITEMS, "id_on_server IS NULL", null);
					database.setTransactionSuccessful();
				} 
				catch (SQLException e)
				{
					Log.e("SQL error: ", e.getMessage());
				}
				finally
				{
					// endTransaction always runs; without setTransactionSuccessful (skipped when a
					// delete throws) every delete in the block is rolled back together.
					database.endTransaction();
				}
			}
		}
	}
	
	public ArrayList<Edition> getWatchedEvents(String rowId, String type)
	{
		if (TextUtils.isEmpty(rowId) || TextUtils.isEmpty(type))
		{
			return new ArrayList<Edition>();
		}
		
		// type is joined into the SQL as a column name, so it must be a column of watched_events
		// such as movie_item_id or episode_item_id; only rowId is bound. Returns an empty list for
		// empty input but null when no database is open.
		String queryString = "SELECT ROWID as _id, date, name, notes, how FROM " + TABLE_WATCHED_EVENT + " WHERE " + type  + " = ?";
		
		String[] params = new String[] { rowId };
		
		Cursor cursor = null;
	
		synchronized (this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(queryString, params);
			}
			else
			{
				return null;
			}
		}
		
		if (cursor != null)
		{
			ArrayList<Edition> after = new ArrayList<Edition>();
			
			Edition item;
	
			while (cursor.moveToNext())
			{
				item = new Edition();
				
				// Columns are read by position: 1 date, 2 name, 3 notes, 4 how; column 0, _id, is
				// skipped.
				item.order = cursor.getLong(1);
				
				item.title = cursor.getString(2);

				item.subtitle = cursor.getString(3);

				item.filename = cursor.getString(4);

				after.add(item);
			}
	
			cursor.close();
			
			return after;		
		}
		
		return null;		
	}
	
	public Cursor getDiscsByDiscItem(String id)
	{
		Cursor discs = null;
		
		String[] params = {id};
		
		synchronized (this)
		{
			if (database != null)
			{
				String queryString = "SELECT rowid, name, double_sided, sort, bonusdisc, digitalcopy FROM " + TABLE_DISCS +  " WHERE disc_item_id = ?";
				
				discs = database.rawQuery(queryString, params);
			}
				
			return discs;
		}
	}
	
	public void startAutoSyncTimer()
	{		
		if (timer != null)
		{
			return;
		}
		
		// Period is 1000*60*5 ms = 300000 ms, five minutes, first run at once. The null check
		// keeps a second call from starting another timer; the check is not synchronized.
		timer = new Timer();
		
		timer.schedule(new TimerTask() 
		{
			@Override
			public void run()
			{
				SharedPreferences preferences = AppSettings.getInstance().getPreferences();
				
				if (preferences.getBoolean("AutoSyncSetting", false))
				{
					// The setting is read, but no synchronization is started here
				}
			}
		}, 0, 1000 * 60 * 5);
	}
	
	private void stopTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	public void countPersonsAsync()
	{
		new Thread(null, new Runnable() 
		{
			public void run()
			{
				int count = 0;
		
				String sql = "SELECT DISTINCT name as _id FROM " + TABLE_PERSONS;				
				
				// Names that differ only in leading spaces are counted once
				sql += " GROUP BY LTRIM(name)";
												
				Cursor cursor = null;
				
				// Inside this anonymous Runnable, "this" is the Runnable, not the Database, so
				// this block does not share the Database lock that other queries take.
				synchronized (this)
				{
					try
					{
						if (database != null)
						{
							cursor = database.rawQuery(sql, null);
						}
						
						if (cursor != null)
						{
							// The count stays 0 if no database is open or the query throws;
							// listeners are still told.
							count = cursor.getCount();

							cursor.close();
							
							cursor = null;
						}	
					}
					catch (Exception e){}
				}
				
				synchronized (listeners)
				{
					// Notify the listeners
					for (ListenerEntry entry : listeners)
					{	
						// Unlike notifySyncFinished, the enabled flag is not checked here, so
						// disabled CountListeners are still called.
						if (entry.listener instanceof CountListener)
						{
							((CountListener)entry.listener).onCountUpdated(count);
						}
					}										
				}
			}
		}, "getPersonsCount").start();
	}
	
	public boolean isCollectionEmpty()
	{
		synchronized (this)
		{
			long count = 0;
			
			if (database != null)
			{
				count += DatabaseUtils.queryNumEntries(database, TABLE_DISC_ITEMS);
				count += DatabaseUtils.queryNumEntries(database, TABLE_SERIE_ITEMS);
				count += DatabaseUtils.queryNumEntries(database, TABLE_MOVIE_ITEMS);
			}
			
			// With no open database the count stays 0, so a closed database reports an empty
			// collection.
			return count == 0;
		}
	}

	private boolean downloadSeries(String id_on_server, String languageCode, String country, StringBuffer error)
	{
		String maximumActors = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
		
		DiscDataClient clientThread = new DiscDataClient();

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("seriesid", id_on_server);
		parameters.put("languagecode", languageCode);
		// A null country is sent as "Neutral", the same default getSerieSyncData uses for a
		// missing country name.
		parameters.put("country", country == null ? "Neutral" : country);
		
		StringBuffer jsonError = new StringBuffer();
		
		Document result = clientThread.fetchDocument(DiscDataClient.Command.CommandLoadSeries, parameters, jsonError, maximumActors);
		
		// A server error stops the update and is passed back through error; a null document with
		// no error counts as success.
		if (jsonError.length() != 0)
		{
			error.append(jsonError.toString());
			
			return false;
		}
		
		// Treat no results as OK and return true
		
		if (result == null)
		{
			return true;
		}
		
		// jsonError is reused here for resolvePosterHash; any error it adds after this point is
		// never copied into error.
		String singlePosterHash = getSerieImageHash(id_on_server);
		
		String posterHash = resolvePosterHash(result, singlePosterHash, ItemKind.TV_SERIES, "", "", jsonError);
		
		ArrayList<String> params = parseSerie(result);
		
		params.add(posterHash);	
		
		params.add(id_on_server);
		
		synchronized (this)
		{
			if (database != null)
			{
				String sql = "UPDATE " + TABLE_SERIE_ITEMS + " SET "
				+ COL_ID_ON_SERVER + " = ?, "
				+ COL_RUNNING_TIME + " = ?, "
				+ "disc_running_time = ?, "
				+ COL_RATING + " = ?, "
				+ "network = ?, "
				+ "first_aired = ?, "
				+ "status = ?, "
				+ "air_time = ?, "
				+ COL_COUNTRY_ID + " = (SELECT ROWID FROM " + TABLE_COUNTRIES + " WHERE name=?), "
				+ "data_changed = ?, "

				// -- Country specific field
				
				+ "country_first_aired = ?, "
				+ "country_air_day = ?, "
				+ "country_air_time = ?, "
				+ "country_running_time = ?, "
				+ "country_parental_rating = ?, "
				+ "country_status = ?, "
				+ "country_network = ?, "
				+ "country_country_id = (SELECT ROWID FROM " + TABLE_COUNTRIES + " WHERE name=?), "
				+ "country_data_changed = ?, "
				
				// Neutral country fields
				
				+ "country_data_changed_neutral = ?, "
				
				// -- Language specific field
							
				+ "description = ?, "
				+ COL_TITLE + " = ?, "
				+ COL_SORT_TITLE + " = ?, "
				+ "language = ?, "
				+ "language_data_changed = ?, "					
				+ "language_data_changed_en = ?, "
				
				+ "neutral_fields = ?, "
				+ "en_fields = ?, "
				
				+ "_posterHash = ?"
				
				+ " WHERE " + COL_ID_ON_SERVER + " = ?";
	
				// The bind order must match the placeholders: parseSerie supplies every value up
				// to en_fields in the order of the SET list, then posterHash fills _posterHash and
				// id_on_server fills the WHERE clause. Adding a column means changing both places
				// in step.
				database.execSQL(sql, params.toArray());
			}
		}
		
		return true;
	}
	
	private String firstNonEmpty(String primary, String secondary)
	{
		// An empty string counts as missing, as does null.
		return TextUtils.isEmpty(primary) ? secondary : primary;
	}
	
	public Cursor getEpisodeDetails(String id_on_server, String episodeId)
	{	
		// Parameter order follows the placeholders: the first ? is in the _only_on_disc_item
		// subquery and the second in the WHERE clause. GROUP BY rowid folds the extra rows from
		// several watched events into one, so "watched" is a single rowid or null.
		String queryString = "SELECT episode_items.rowid, episode_items.*, countries.name as country_first_aired_name, countries2.name as country_country_name, remotes.id as imdb, watched_events.rowid as watched, (SELECT serie_items._only_on_disc_item FROM serie_items WHERE serie_items." + COL_ID_ON_SERVER + " = ?) as _only_on_disc_item FROM " + TABLE_EPISODE_ITEMS + " LEFT JOIN countries ON countries.rowid = episode_items.country_first_aired " 
				+ "LEFT JOIN countries countries2 ON countries2.rowid = episode_items.country_country_id "
				+ "LEFT JOIN remotes ON remotes.episode_item_id = episode_items.ROWID AND remotes.name = 'IMDB' " 
				+ "LEFT JOIN " + TABLE_WATCHED_EVENT + " ON episode_items.rowid = " + TABLE_WATCHED_EVENT + ".episode_item_id"
				+ " WHERE episode_items." + COL_ID_ON_SERVER + " = ? GROUP BY episode_items.rowid";
		
		String[] params = new String[] {id_on_server, episodeId};		
		
		synchronized (this)
		{
		
			if (database != null)
			{
				
				return database.rawQuery(queryString, params);		
			}
			
			return null;
		}	
	}

	private ArrayList<HashMap<String,String>> getSerieItemMaps()
	{
		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
	
		Cursor cursor;		
		synchronized (this)
		{
			// This query uses database without a null check, unlike the other queries; it must
			// only run while the database is open. Only serie items not limited to a disc item
			// (_only_on_disc_item=0) are listed; actors are joined into one comma-separated
			// string.
			cursor = database.rawQuery("select " + COL_COLLECTION_NUM + ", " + COL_TITLE + ", first_aired, (select id from remotes where remotes.serie_item_id=serie_items.ROWID and name='IMDB') as imdb_id, " + COL_RUNNING_TIME + ", " + "(select name from persons where persons.serie_item_id=serie_items.ROWID and type=2) as director" + ", group_concat(persons.name) as actors, (select count() from episode_items where serie_item_id=serie_items.ROWID and _is_in_collection=1) as episodes_count from serie_items left join persons on serie_items.ROWID=serie_item_id where _only_on_disc_item=0 group by serie_items.ROWID" , null);
		}
		
		if (cursor != null)
		{
			int length = cursor.getColumnCount();
			
			HashMap<String,String> map;
			
			while (cursor.moveToNext())
			{
				map = new HashMap<String,String>();
	
				for (int idx = 0; idx < length; idx++)
				{
					map.put(cursor.getColumnName(idx), cursor.getString(idx));
				}
				
				map.put("collection_item_type", "TV Series");
				map.put(COL_BARCODE, "");
				map.put("type", "");
				
				// first_aired holds epoch milliseconds; only the year in the device time zone is
				// kept, e.g. 946684800000 gives 2000 in UTC. A non-numeric value throws
				// NumberFormatException.
				String timestamp = map.get("first_aired");
				
				if (!TextUtils.isEmpty(timestamp))
				{
					Calendar calendar = Calendar.getInstance();

					calendar.setTimeInMillis(Long.parseLong(timestamp));
					
					map.put("production_year", String.valueOf(calendar.get(Calendar.YEAR)));
				}
				else
				{
					map.put("production_year", "");	
				}
				
				result.add(map);
			}
	
			cursor.close();
		}
	
		return result;
	}

	private String getMaxMovieItemId()
	{
		// Runs outside synchronized and without a null check; the caller must hold the lock and an
		// open database. On an empty table MAX gives NULL, so getString returns null, not the "0"
		// default.
		Cursor cursor = database.rawQuery("SELECT Max(ROWID) as id from movie_items", null);  

		String maxId = "0";
		
		if (cursor != null)
		{
			if (cursor.moveToNext())
			{
				maxId = cursor.getString(cursor.getColumnIndex("id"));
			}
			cursor.close();
			cursor = null;
		}
		
		
		return maxId;
	}

	private HashMap<String,HashMap<String,String>> getSerieSyncData()
	{
		HashMap<String,HashMap<String,String>> result = new HashMap<String,HashMap<String,String>>();
	
		Cursor cursor = null;
		
		synchronized (this)
		{
			if (database != null)
			{
				// The LEFT JOIN keeps series with no country; their name is null and becomes
				// "Neutral" below. GROUP BY rowid keeps one row per serie.
				cursor = database.rawQuery("SELECT serie_items.rowid, id_on_server, data_changed, _data_changed, country_data_changed, country_data_changed_neutral, language_data_changed, language_data_changed_en, neutral_fields, en_fields, _last_episode_added, _last_episode_personal_data_changed, language, countries.name as country_country_name, (SELECT  count() FROM episode_items WHERE episode_items.serie_item_id = serie_items.rowid AND _is_in_collection > 0) as number_of_episodes_in_collection FROM serie_items LEFT JOIN countries ON countries.rowid = serie_items.country_country_id GROUP BY serie_items.rowid", null);
			}
		}
		
		if (cursor != null)
		{
			String id_on_server;
			
			HashMap<String,String> rowData;
			
			int id_on_server_column = cursor.getColumnIndex("id_on_server");
			int data_changed_column = cursor.getColumnIndex("data_changed");	
			int _data_changed_column = cursor.getColumnIndex("_data_changed");
			int _country_data_changed_column = cursor.getColumnIndex("country_data_changed");
			int _country_data_changed_neutral_column = cursor.getColumnIndex("country_data_changed_neutral");			
			int _language_data_changed_column = cursor.getColumnIndex("language_data_changed");			
			int _language_data_changed_en_column = cursor.getColumnIndex("language_data_changed_en");		
			int neutral_fields_column = cursor.getColumnIndex("neutral_fields");		
			int en_fields = cursor.getColumnIndex("en_fields");		
			int _last_episode_added = cursor.getColumnIndex("_last_episode_added");		
			int _last_episode_personal_data_changed = cursor.getColumnIndex("_last_episode_personal_data_changed");		
			int _language = cursor.getColumnIndex("language");	
			int _country_name = cursor.getColumnIndex("country_country_name");	
			int _number_of_episodes_in_collection = cursor.getColumnIndex("number_of_episodes_in_collection");	
		
			while (cursor.moveToNext())
			{
				id_on_server = cursor.getString(id_on_server_column);
				
				rowData = new HashMap<String,String>();
				
				rowData.put("id_on_server", id_on_server);
				rowData.put("data_changed", cursor.getString(data_changed_column));
				rowData.put("_data_changed", cursor.getString(_data_changed_column));
				rowData.put("country_data_changed", cursor.getString(_country_data_changed_column));
				rowData.put("country_data_changed_neutral", cursor.getString(_country_data_changed_neutral_column));
				rowData.put("language_data_changed", cursor.getString(_language_data_changed_column));
				rowData.put("language_data_changed_en", cursor.getString(_language_data_changed_en_column));
				rowData.put("neutral_fields", cursor.getString(neutral_fields_column));
				rowData.put("en_fields", cursor.getString(en_fields));
				rowData.put("_last_episode_added", cursor.getString(_last_episode_added));
				rowData.put("_last_episode_personal_data_changed", cursor.getString(_last_episode_personal_data_changed));
				rowData.put("language", cursor.getString(_language));
				rowData.put("country_country_name", cursor.getString(_country_name) != null ? cursor.getString(_country_name) : "Neutral");
				rowData.put("number_of_episodes_in_collection", cursor.getString(_number_of_episodes_in_collection));
				
				// Keyed by id_on_server; rows sharing an id_on_server, including null, overwrite
				// each other, last row wins.
				result.put(id_on_server, rowData);
			}
			
			cursor.close();
		}
		
		return result;
	}
	
	public static String getOwnershipLabel(Activity activity, String label)
	{
		// Matching is exact and case-sensitive; an unknown or null label gives "".
		if ("Owned".equals(label))
		{
			return activity.getString(R.string.Owned);
		}
		else if ("Sale".equals(label))
		{
			return activity.getString(R.string.Sale);
		}
		else if ("Trade".equals(label))
		{
			return activity.getString(R.string.Trade);
		}
		else if ("SaleOrTrade".equals(label))
		{
			return activity.getString(R.string.SaleOrTrade);
		}
		else if ("PreOwned".equals(label))
		{
			return activity.getString(R.string.PreOwned);
		}
		else if ("Ordered".equals(label))
		{
			return activity.getString(R.string.Ordered);
		}
		else if ("Wished".equals(label))
		{
			return activity.getString(R.string.Wished);
		}
		else if ("Rented".equals(label))
		{
			return activity.getString(R.string.Rented);
		}
		else if ("PreRented".equals(label))
		{
			return activity.getString(R.string.PreRented);
		}
		else if ("Digital".equals(label))
		{
			return activity.getString(R.string.Digital);
		}
		else if ("Interested".equals(label))
		{
			return activity.getString(R.string.Interested);
		}
		else if ("Seen".equals(label))
		{
			return activity.getString(R.string.Seen);
		}
		
		return "";	
	}

    public boolean refreshSeries(String seriesId, StringBuffer errorMsg) {
        String actorCount = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
        DiscDataClient discDataClient = new DiscDataClient();
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("seriesid", seriesId);

        Document doc = discDataClient.fetchDocument(DiscDataClient.Command.CommandLoadSeriesPersonalData, fields, errorMsg, actorCount);

        // A non-empty error message means the fetch failed. A null document with no error returns
        // true and leaves the row untouched.
        if (errorMsg.length() != 0) {
            return false;
        } else if (doc == null) {
            return true;
        }

        String seriesKey = getSerieImageHash(seriesId);
        String posterHash = resolvePosterHash(doc, seriesKey, ItemKind.TV_SERIES, "", "", errorMsg);
        ArrayList<String> categories = readCategories(doc);
        ArrayList<String> values = parseSeriesPersonal(doc);

        if (values.size() <= 0) {
            return false;
        } else {
            // These two values are appended last because they bind to the final two placeholders,
            // _posterHash and the WHERE id_on_server. The list from parseSeriesPersonal must
            // supply the earlier columns in exactly the order the UPDATE lists them.
            values.add(posterHash);
            values.add(seriesId);

            synchronized (this) {
                if (database != null) {
                    // The group is resolved from its internal name by a subquery. If no group
                    // matches, _group_id is set to NULL.
                    database.execSQL(
                            "UPDATE serie_items SET _rating = ?, _disc_connected = ?, _online = ?, _added_date = ?, _group_id = (SELECT ROWID FROM groups WHERE name_internal = ?), _collection_num = ?, " +
                                    "_only_on_disc_item = ?, _last_episode_added = ?, _last_episode_personal_data_changed = ?, _data_changed = ?, _notes = ?, _tags = ?, _title = ?, _sort_title = ?, " +
                                    "_exclude_online_collection = ?, _invisible_to_friends = ?, _type = ?, _posterHash = ? WHERE id_on_server = ?",
                            values.toArray()
                    );
                    // Read back after the UPDATE to get the local ROWID that links the categories
                    // rows to this series.
                    Cursor cursor = database.rawQuery("SELECT ROWID as id FROM serie_items WHERE id_on_server = ?", new String[]{seriesId});
                    // Stays "0" when no row matches seriesId, so the category delete and inserts
                    // below then target serie_item_id 0.
                    String itemId = "0";

                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            itemId = cursor.getString(cursor.getColumnIndex("id"));
                        }

                        cursor.close();
                    }

                    // The delete runs in its own transaction. If it throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls the delete
                    // back.
                    try {
                        database.beginTransaction();
                        database.delete("categories", "serie_item_id=\"" + itemId + "\"", null);
                        database.setTransactionSuccessful();
                    } catch (SQLException e) {
                    } finally {
                        database.endTransaction();
                    }
                    // The first failing insert ends the loop, so any categories after it are not
                    // written.
                    try {
                        // itemId is concatenated into the SQL text; only the category name is
                        // bound.
                        String insertOrIgnore = "INSERT INTO categories (serie_item_id, name) VALUES (" + itemId + ", ?)";
                        for (int i = 0; i < categories.size(); i++) {
                            String[] bindArgs = new String[]{
                                    categories.get(i)
                            };
                            database.execSQL(insertOrIgnore, bindArgs);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return true;
    }

    public ArrayList<String> getMovieTypes() {
        Cursor cursor = null;

        // The lock covers only the query. The cursor is read after the lock is released.
        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT DISTINCT _type FROM movie_items", null);
            }
        }
        ArrayList<String> list = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }

        return list;
    }

    public HashMap<String, String> getDiscInfo(String discId) {
        HashMap<String, String> result = null;
        String[] selectionArgs = new String[]{
                discId
        };
        Cursor cursor = null;

        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT title, parental_rating FROM disc_items WHERE id_on_server=?", selectionArgs);
            }
        }
        if (cursor == null) {
            return null;
        }
        // Only the first matching row is used. The result is null when no disc matches or no
        // database is open.
        if (cursor.moveToNext()) {
            result = new HashMap<String, String>(2);
            result.put("title", cursor.getString(0));
            result.put("parental_rating", cursor.getString(1));
        }
        cursor.close();
        return result;
    }

    private void loadMissingCovers() {
        // The wanted cover size is read from preference key "1" and defaults to the THUMBNAIL id.
        CoverSize coverSize = CoverSize.fromId(AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId()));
        Cursor cursor = null;

        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT id_on_server, covers_locked FROM disc_items", null);
            }
        }
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> seriesIds = new ArrayList<String>();
        ArrayList<String> movieIds = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String discId = cursor.getString(cursor.getColumnIndex("id_on_server"));
                int coversLocked = cursor.getInt(cursor.getColumnIndex("covers_locked"));
                // Discs with covers_locked = 1 are never queued for a new cover.
                if (coversLocked == 1) continue;
                boolean hasSufficientCover = false;
                boolean hasAnyCover = false;
                // Checks the size-0 cover once per known cover size
                for (CoverSize size : CoverSize.reversedValues()) {
                    File file = new File(AppSettings.getInstance().getCoversPath() + File.separator, discId + "_0_front.jpg");
                    if (file.exists()) {
                        hasAnyCover = true;
                        if (coverSize.getId() <= 0) {
                            hasSufficientCover = true;
                            break;
                        }
                    }
                }
                // Cover files are indexed 0 to 2. Any file whose index is at least the configured
                // size id counts as sufficient. For example, with a size id of 1 and only
                // "<id>_0_front.jpg" present, the item has a cover but not a sufficient one, so it
                // is queued.
                for (int i = 0; i <= 2; i++) {
                    File file = new File(AppSettings.getInstance().getCoversPath() + File.separator, discId + "_" + i + "_front.jpg");
                    if (file.exists()) {
                        hasAnyCover = true;
                        if (i >= coverSize.getId()) {
                            hasSufficientCover = true;
                            break;
                        }
                    }
                }
                // Only items that already have some cover are queued, as an upgrade to a larger
                // size. Items with no cover file at all are skipped here.
                if (!hasSufficientCover && hasAnyCover) {
                    ids.add(discId);
                }
            }
            cursor.close();
        }
        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT id_on_server FROM serie_items", null);
            }
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String seriesId = cursor.getString(cursor.getColumnIndex("id_on_server"));
                boolean hasSufficientCover = false;
                boolean hasAnyCover = false;
                for (int i = 0; i <= 2; i++) {
                    File file = new File(AppSettings.getInstance().getCoversPath() + File.separator, seriesId + "_" + i + "_front.jpg");
                    if (file.exists()) {
                        hasAnyCover = true;
                        if (i >= coverSize.getId()) {
                            hasSufficientCover = true;
                            break;
                        }
                    }
                }
                if (!hasSufficientCover && hasAnyCover) {
                    seriesIds.add(seriesId);
                }
            }
            cursor.close();
        }
        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT id_on_server FROM movie_items", null);
            }
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String movieId = cursor.getString(cursor.getColumnIndex("id_on_server"));
                boolean hasSufficientCover = false;
                boolean hasAnyCover = false;
                for (int i = 0; i <= 2; i++) {
                    File file = new File(AppSettings.getInstance().getCoversPath() + File.separator, movieId + "_" + i + "_front.jpg");
                    if (file.exists()) {
                        hasAnyCover = true;
                        if (i >= coverSize.getId()) {
                            hasSufficientCover = true;
                            break;
                        }
                    }
                }
                if (!hasSufficientCover && hasAnyCover) {
                    movieIds.add(movieId);
                }
            }
            cursor.close();
        }
        // This is the total for the progress callbacks across all three lists. Progress is
        // reported before each download, so the last value reported is itemCount - 1.
        int itemCount = ids.size() + seriesIds.size() + movieIds.size();
        StringBuffer errMsg = new StringBuffer();
        int progress = 0;
        for (int i = 0; i < ids.size(); i++) {
            // Cancelling returns before the preference flag at the end is cleared, so the
            // size-change flag stays set.
            if (cancelled) return;
            notifyProgress(itemCount, progress, false);
            downloadCover(ids.get(i), coverSize, true, errMsg, true);
            ++progress;
        }
        for (int i = 0; i < seriesIds.size(); i++) {
            if (cancelled) return;
            notifyProgress(itemCount, progress, false);
            fetchCoverImage(seriesIds.get(i), coverSize, errMsg, true);
            ++progress;
        }
        for (int i = 0; i < movieIds.size(); i++) {
            if (cancelled) return;
            notifyProgress(itemCount, progress, false);
            downloadFrontCover(movieIds.get(i), coverSize, errMsg, true);
            ++progress;
        }
        // Cleared only after every disc, series and movie in the three lists has been processed.
        AppSettings.getInstance().getAppPreferences().edit().putBoolean("FlagCoverSizeSettingChanged", false).apply();
    }

    public ArrayList<String> getStudioNames() {
        Cursor cursor = null;

        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT name FROM studios", null);
            }
        }
        ArrayList<String> studios = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                studios.add(name);
            }
            cursor.close();
        }
        return studios;
    }

    public ArrayList<String> getDiscTypes(Context context, boolean addAny) {
        Cursor cursor = null;

        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT name FROM disc_item_types", null);
            }
        }
        ArrayList<String> types = new ArrayList<String>();
        if (addAny) {
            // When requested, the localized "any" entry comes first, ahead of the database types.
            types.add(context.getString(R.string.any));
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                types.add(name);
            }
            cursor.close();
        }
        return types;
    }

    public HashMap<String, String> getGenres(Context context) {
        Cursor cursor = null;

        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery("SELECT name FROM genres", null);
            }
        }
        HashMap<String, String> allGenres = new HashMap<String, String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String genreEnglish = cursor.getString(0);
                // Strips spaces, commas, hyphens, dots and slashes to form a string resource name.
                // For example, "Sci-Fi" becomes "SciFi".
                String genreRaw = genreEnglish.replaceAll("[ ,\\-./]", "");
                // getIdentifier returns 0 when no resource has that name, and getString(0) then
                // throws Resources.NotFoundException.
                String genreStr = context.getString(context.getResources().getIdentifier(genreRaw, "string", context.getPackageName()));
                // Keyed by the localized name, with the stored English name as the value. If two
                // genres localize to the same text, only the later one is kept.
                allGenres.put(genreStr, genreEnglish);
            }
            cursor.close();
        }
        return allGenres;
    }

    public boolean isLentTo(String tableName, String discID) {
        // An empty table name or id returns false without querying.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(discID))
            return false;
        // The table name is placed directly into the SQL. It must name a table that has both
        // _lent_to and id_on_server columns.
        String query = "SELECT _lent_to FROM " + tableName + " WHERE id_on_server = ?";
        Cursor cursor = null;

        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery(query, new String[]{discID});
            }
        }

        if (cursor == null) return false;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        try {
            // Any non-empty _lent_to value counts as lent. Both NULL and an empty string count as
            // not lent.
            String isLentTo = cursor.getString(cursor.getColumnIndex("_lent_to"));
            cursor.close();
            return !TextUtils.isEmpty(isLentTo);
        } catch (Exception ignored) {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    public void setEpisodeImageHash(String episodeId, String hash) {
        synchronized (this) {
            if (database != null) {
                // Storing the hash also marks the episode's cover as loaded.
                database.execSQL("UPDATE episode_items SET _imageHash = ?, cover_loaded = 1 WHERE id_on_server = ?", new Object[]{hash, episodeId});
            }
        }
    }

    public static final String SYNCHRONIZED_ITEM_DATE = "synchronized_date";
    public static final String FLAG_COVER_SIZE_SETTING_CHANGED = "FlagCoverSizeSettingChanged";

    private final static String XML_TAG_SERIE_PERSONAL = "SeriesPersonal";
    private final static String XML_TAG_CATEGORY = "Category";

    private final static String FLAG_CHECKED = "_checked";

    public enum UpdateType {
        UPDATE_PERSONAL_DATA,
        UPDATE_ITEM_PROFILE_DATA,
        UPDATE_COVERS_DATA,
        UPDATE_TV_SERIES_EPISODES_DATA,
        ADD_ITEM,
        REMOVE_ITEM
    }

    /**
     * Type and id are fixed at construction; actions is a final list that callers fill in, so one
     * request can carry several update types.
     */
    public static class UpdateRequest {
        public final ArrayList<UpdateType> actions = new ArrayList<>();
        /**
         * Text fields start empty rather than null.
         */
        public String title = "";
        public String languageCode = "";
        public String country = "";
        public boolean forced = false;
        public final ItemKind type;
        public final String id;
        public String notes = "";

        public UpdateRequest(ItemKind type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    /**
     * Asks the server for the collection's sync date and compares it with the stored one.
     * The result's showHidden flag is set when a synchronization is needed; errorMessage
     * holds the request's error if the request failed.
     */
    public DisplayOptions checkSyncStatus(WeakReference<Context> ctx) {
        DisplayOptions displayMode = new DisplayOptions();

        if (!ready && !syncing) {
            HashMap<String, String> signatureParams = getSignatureCheckParameters(ctx);

            CommandRequest commandRequest = new CommandRequest(
                    RequestCommand.CheckCollectionSyncDate);

            for (Map.Entry<String, String> entry : signatureParams.entrySet()) {
                commandRequest.addParam(entry.getKey(), entry.getValue());
            }

            commandRequest.execute();

            if (commandRequest.isSuccessful()) {
                ParsedResponse response = (ParsedResponse) commandRequest.getResponseParser();
                // This assumes parse() returns a non-null String; a null would throw on
                // equalsIgnoreCase.
                String synchronized_date = (String) response.parse();

                // A stored date that is missing defaults to "", so a first run always differs from
                // the server date and asks for a sync. The comparison ignores case.
                if (!synchronized_date.equalsIgnoreCase(AppSettings.getInstance()
                        .getAppPreferences().getString(SYNCHRONIZED_ITEM_DATE, ""))) {
                    // Synchronized date has changed start sync operation
                    displayMode.showHidden = true;
                } else if (AppSettings.getInstance().getAppPreferences()
                        .getBoolean(FLAG_COVER_SIZE_SETTING_CHANGED, false)) {
                    // Cover size setting has changed, start sync operation
                    displayMode.showHidden = true;

                    // Reset the flag
                    AppSettings.getInstance().getAppPreferences().edit()
                            .putBoolean(FLAG_COVER_SIZE_SETTING_CHANGED, false).apply();
                }
            } else {
                // A failed request still sets showHidden, so the caller treats an error the same
                // as a needed sync and must check errorMessage to tell them apart.
                displayMode.errorMessage = commandRequest.getErrorText();
                displayMode.showHidden = true;
            }
        } else {
            // While ready or syncing, no request is sent and the result always reports that a sync
            // is needed.
            displayMode.showHidden = true;
        }

        return displayMode;
    }

    public ItemKind parseItemType(String itemType) {
        if (TextUtils.isEmpty(itemType)) {
            return ItemKind.UNDEFINED;
        }

        int value = 0;
        try {
            value = Integer.parseInt(itemType);
        } catch (Exception ignored) {
            // NumberFormatExceptions
            return ItemKind.UNDEFINED;
        }

        // Codes 1 to 4 all map to DISC. Every other number, including 0 and negatives, maps to
        // UNDEFINED, and so does text that is not a number.
        switch (value) {
            case 1:
            case 2:
            case 3:
            case 4:
                return ItemKind.DISC;
            case 10:
                return ItemKind.TV_SERIES;
            case 11:
                return ItemKind.MOVIE;
            default:
                return ItemKind.UNDEFINED;
        }
    }

    public boolean isChecked(String tableName, String id) {
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }

        String query = "SELECT " + FLAG_CHECKED + " FROM " + tableName +
                " WHERE id_on_server = ?";

        Cursor cursor = null;
        // The lock is held only while the query is issued; the cursor is read and closed outside
        // it.
        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery(query, new String[]{id});
            }
        }
        if (cursor == null) {
            return false;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        try {
            // Only the value 1 counts as checked. A missing row, a null database, or a failed
            // cursor read all give false.
            boolean isChecked = (cursor.getInt(cursor.getColumnIndex(FLAG_CHECKED)) ==
                    1);
            cursor.close();
            return isChecked;
        } catch (Exception ignored) {
            // CursorExceptions
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private void writeFile(String content, String dir, String fileName) {
        try {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }

            // dir must end with a separator, because the path is built by plain string
            // concatenation.
            file = new File(dir + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // FileWriter truncates the file, so its content is replaced rather than appended. Any
            // error, including a failed mkdirs, is only printed.
            BufferedWriter writer = new BufferedWriter(new FileWriter(dir + fileName));
            writer.write(content);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void replaceCategories(String tableName, String sourceTag, String categoriesTag) {
        if (TextUtils.isEmpty(tableName)) {
            return;
        }

        String fieldName = "";
        // Only these three tables have a link column in categories; any other name returns without
        // touching the database.
        if ("disc_items".equals(tableName)) {
            fieldName = "disc_item_id";
        } else if ("movie_items".equals(tableName)) {
            fieldName = "movie_item_id";
        } else if ("serie_items".equals(tableName)) {
            fieldName = "serie_item_id";
        }

        if (TextUtils.isEmpty(fieldName)) {
            return;
        }

        String deleteQuery = "DELETE FROM categories WHERE " + fieldName + " = ?";
        String insertQuery = "INSERT INTO categories (" + fieldName + ", name) VALUES (?, ?)";
        synchronized (this) {
            if (database != null) {
                // The row is looked up inside the lock, so its id and the rewrite are consistent
                // with the same database instance.
                String id_on_server = findRowIdOnServer(tableName, sourceTag);

                String[] categories = null;

                // categoriesTag must be non-null. An empty string deletes the existing categories
                // and inserts none.
                if (categoriesTag.length() > 0) {
                    // The split is on a literal pipe character. Trailing empty names are dropped
                    // by split, but empty names between two pipes are inserted.
                    categories = categoriesTag.split("\\|");
                }

                // start a transaction
                database.beginTransaction();
                try {
                    database.execSQL(deleteQuery, new String[]{id_on_server});

                    if (categories != null) {
                        for (String category : categories) {
                            database.execSQL(insertQuery, new String[]{id_on_server, category});
                        }
                    }

                    database.setTransactionSuccessful();
                } catch (Exception ignored) {
                    //Error in between database transaction
                } finally {
                    database.endTransaction();
                }
            }
        }
    }

    private boolean validatePerson(UpdateRequest request, StringBuffer parsedData) {
        if (request.type == ItemKind.TV_SERIES) {
            if (request.actions.contains(UpdateType.REMOVE_ITEM)) {
                // A removal takes priority over an addition when both actions are present.
                // Requests with neither action are treated as data updates.
                deleteSerie(request.id, true);
                return true;
            } else if (request.actions.contains(UpdateType.ADD_ITEM)) {
                return refreshSeries(request.id, request.languageCode, request.title, parsedData);
            } else {
                return applyUpdate(request, parsedData);
            }
        } else if (request.type == ItemKind.MOVIE) {
            // For movies, forced skips every action check, including a removal.
            if (request.forced) {
                return addMovieToUser(request);
            }

            if (request.actions.contains(UpdateType.REMOVE_ITEM)) {
                // A removal without an id deletes orphan movies instead of a single movie.
                if (!TextUtils.isEmpty(request.id)) {
                    deleteMovie(request.id, true);
                } else {
                    deleteOrphanMovies();
                }
                return true;
            } else if (request.actions.contains(UpdateType.ADD_ITEM)) {
                return storeMovie(request.id, request.languageCode, request.title, parsedData);
            } else {
                return processUpdate(request, parsedData);
            }
        } else if (request.type == ItemKind.DISC) {
            if (request.actions.contains(UpdateType.REMOVE_ITEM)) {
                removeDiscItem(request.id, true);
                return true;
            } else if (request.actions.contains(UpdateType.ADD_ITEM)) {
                return insertDiscTitle(request.id, true, parsedData);
            } else {
                return dispatchUpdate(request, parsedData);
            }
        }

        // UNDEFINED, TV_SERIES_EPISODE and TRAILER requests are not handled and return false.
        return false;
    }

    private ArrayList<String> readCategories(Document dom) {
        ArrayList<String> categories = new ArrayList<>();

        // The wrapper element is the plural tag "Categories". Only its first occurrence is read.
        NodeList categoriesListList = dom.getElementsByTagName(XML_TAG_CATEGORY +
                "s");
        if ((categoriesListList == null) || (categoriesListList.getLength() == 0)) {
            return categories;
        }

        NodeList categoriesList = categoriesListList.item(0).getChildNodes();

        // Every child node is added, including whitespace text nodes between elements, so the list
        // can contain blank entries.
        for (int i = 0; i < categoriesList.getLength(); i++) {
            Node category = categoriesList.item(i);
            categories.add(category.getTextContent());
        }

        return categories;
    }

    public String getCollectionNumber(String tableName, String id) {
        String query = "SELECT _collection_num" + " FROM " + tableName + " WHERE id_on_server = ?";

        Cursor cursor = null;
        synchronized (this) {
            if (database != null) {
                cursor = database.rawQuery(query, new String[]{id});
            }
        }

        if (cursor == null) {
            // "-1" means not found; it is also returned when the database is null or the column
            // cannot be read.
            return "-1";
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return "-1";
        }

        try {
            // getInt turns a NULL column into 0, so a row with no number gives "0" rather than
            // "-1".
            String collectionNumber = String.valueOf(cursor.getInt(cursor.getColumnIndex("_collection_num")));
            cursor.close();
            return collectionNumber;
        } catch (Exception ignored) {
            // CursorExceptions
            if (cursor != null) {
                cursor.close();
            }
        }
        return "-1";
    }

    private ArrayList<HashMap<String, String>> readMediaFiles(
            String tableName, String itemId, String rowName) {

        int i = 0;
        ArrayList<HashMap<String, String>> mediaFiles = new ArrayList<>();

        Cursor cursor = null;
        synchronized (this) {
            if (database != null) {
                String query = "SELECT " + rowName +
                        " FROM " + tableName +
                        " WHERE id_on_server = ?";

                cursor = database.rawQuery(query, new String[]{itemId});
            }
        }

        if (cursor != null) {
            if (cursor.moveToNext()) {
                String filesAsString =
                        cursor.getString(cursor.getColumnIndex(rowName));
                if (filesAsString != null) {
                    // entries are stored as name##type##path triples
                    String[] mediaFilesArray = filesAsString.split("##", -1);

                    // Entries are read in groups of three; the bound stops before a trailing
                    // partial group, so "a##b##c##d" yields one entry and "d" is dropped. The -1
                    // limit keeps trailing empty fields, so "a##b##" still gives a full entry with
                    // an empty path.
                    for (i = 0; i < mediaFilesArray.length - 2; i += 3) {
                        HashMap<String, String> mediaFileItem = new HashMap<>();

                        mediaFileItem.put("name", mediaFilesArray[i]);
                        mediaFileItem.put("type", mediaFilesArray[i + 1]);
                        mediaFileItem.put("path", mediaFilesArray[i + 2]);

                        mediaFiles.add(mediaFileItem);
                    }
                }
            }
            cursor.close();
        }

        return mediaFiles;
    }

    public void addListener(BaseListener listener) {
        synchronized (listeners) {
            for (ListenerEntry entry : listeners) {
                // Adding a listener that is already registered re-enables its entry instead of
                // adding a duplicate. equals is called on the stored listener, so a null listener
                // is still added.
                if (entry.listener.equals(listener)) {
                    entry.enabled = true;
                    return;
                }
            }
            listeners.add(new ListenerEntry(listener));
        }
    }

    private ArrayList<String> parseSeriesPersonal(Document dom) {
        ArrayList<String> row = new ArrayList<>(12);
        // The row's position is its meaning: ten attribute values first, then seven values from
        // the Personal element, seventeen in all. Callers get either all seventeen or an empty
        // list.
        if ((dom == null) || (dom.getElementsByTagName(XML_TAG_SERIE_PERSONAL).getLength() <= 0)) {
            return row;
        }
        NodeList seriesPersonalList = dom.getElementsByTagName(XML_TAG_SERIE_PERSONAL);
        NamedNodeMap attributes = seriesPersonalList.item(0).getAttributes();

        if (attributes == null) {
            return row;
        }

        try {
            // A missing attribute makes getNamedItem return null and throws here; the catch below
            // then clears the row, so a partial row is never returned.
            String state = attributes.getNamedItem("Rating").getNodeValue();
            // "-1" marks an unset rating and is stored as null rather than as the string.
            row.add(("-1".equals(state)) ? null : state);
            state = attributes.getNamedItem("DiscConnected").getNodeValue();
            // Only the exact string "True" maps to "1"; any other value, including "true", maps to
            // "0".
            row.add((state.equals("True")) ? "1" : "0");
            state = attributes.getNamedItem("Online").getNodeValue();
            row.add((state.equals("True")) ? "1" : "0");
            row.add(AppUtils.parseToMillisString(attributes.getNamedItem("AddedDate").getNodeValue()));
            state = attributes.getNamedItem("Group").getNodeValue();
            row.add(state);
            state = attributes.getNamedItem("CollectionNumber").getNodeValue();
            row.add(("-1".equals(state)) ? null : state);
            state = attributes.getNamedItem("OnlyOnDiscTitle").getNodeValue();
            row.add((state.equals("True")) ? "1" : "0");
            row.add(AppUtils.parseToMillisString(attributes.getNamedItem("LastEpisodeAdded").getNodeValue()));
            row.add(AppUtils.parseToMillisString(attributes.getNamedItem("LastEpisodePersonalDataChanged").getNodeValue()));
            row.add(AppUtils.parseToMillisString(attributes.getNamedItem("DataChanged").getNodeValue()));

            String notes = "";
            String tags = "";
            String title = "";
            String excludeOnline = "";
            String sortTitle = "";
            String invisibleToFriends = "";
            String type = "";

            // The first Personal element in the whole document is used, not one nested under
            // SeriesPersonal. If there is none, personalNode is null and the loop throws, which
            // clears the row.
            NodeList personalList = dom.getElementsByTagName("Personal");
            Node personalNode = personalList.item(0);
            for (int x = 0; x < personalNode.getChildNodes().getLength(); x++) {
                Node tmpNode = personalNode.getChildNodes().item(x);
                if (tmpNode.getNodeName().equalsIgnoreCase("Notes")) {
                    notes = tmpNode.getTextContent();
                } else if (tmpNode.getNodeName().equalsIgnoreCase("Tags")) {
                    tags = tmpNode.getTextContent();
                } else if (tmpNode.getNodeName().equalsIgnoreCase("Title")) {
                    title = tmpNode.getTextContent();
                } else if (tmpNode.getNodeName().equalsIgnoreCase("SortTitle")) {
                    sortTitle = tmpNode.getTextContent();
                } else if (tmpNode.getNodeName().equalsIgnoreCase("ExcludeOnline")) {
                    // An empty ExcludeOnline element leaves the value as "" rather than "0", so
                    // the column can hold "", "0" or "1".
                    if (!TextUtils.isEmpty(tmpNode.getTextContent())) {
                        // Unlike the attribute flags above, this comparison ignores case.
                        excludeOnline = tmpNode.getTextContent().toLowerCase().equals("true") ? "1" : "0";
                    }
                } else if (tmpNode.getNodeName().equalsIgnoreCase("InvisibleToFriends")) {
                    if (!TextUtils.isEmpty(tmpNode.getTextContent())) {
                        invisibleToFriends = tmpNode.getTextContent().toLowerCase().equals("true") ? "1" : "0";
                    }
                } else if (tmpNode.getNodeName().equalsIgnoreCase("Type")) {
                    type = tmpNode.getTextContent();
                }
            }
            // Elements that are absent or empty are stored as "", never null, so the seven
            // trailing positions are always filled.
            row.add(TextUtils.isEmpty(notes) ? "" : notes);
            row.add(TextUtils.isEmpty(tags) ? "" : tags);
            row.add(TextUtils.isEmpty(title) ? "" : title);
            row.add(TextUtils.isEmpty(sortTitle) ? "" : sortTitle);
            row.add(TextUtils.isEmpty(excludeOnline) ? "" : excludeOnline);
            row.add(TextUtils.isEmpty(invisibleToFriends) ? "" : invisibleToFriends);
            row.add(TextUtils.isEmpty(type) ? "" : type);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards every value added so far, so callers can test for an empty
            // list.
            row.clear();
        }

        return row;
    }

    public enum SubtitleType {
        UNDEFINED("", R.string.not_specified),
        OTHER("Other", R.string.Other),
        LANGUAGE("Language", R.string.empty_string);

        public final String label;
        public final int labelResId;

        SubtitleType(final String _label, final int _labelResId) {
            label = _label;
            labelResId = _labelResId;
        }

        /**
         * Exact, case-sensitive match on the label. Empty, unknown and null input all give
         * UNDEFINED.
         */
        public static SubtitleType fromLabel(final String _label) {
            for (SubtitleType subtitleType : SubtitleType.values()) {
                if (subtitleType.label.equals(_label)) {
                    return subtitleType;
                }
            }
            return SubtitleType.UNDEFINED;
        }
    }

	/**
	 * Plain status values with no stored number. If they are persisted by ordinal, reordering or
	 * inserting entries changes their meaning.
	 */
	public enum UpdateStatus {
		UPDATED,
		DATA_OUTDATED,
		COVERS_OUTDATED,
		DATA_AND_COVERS_OUTDATED,
		LOCKED,
		GLOBAL_OUTDATED,
		COUNTRY_OUTDATED,
		NEUTRAL_COUNTRY_OUTDATED,
		LANGUAGE_OUTDATED,
		ENGLISH_LANGUAGE_OUTDATED,
		GLOBAL_AND_COUNTRY_AND_NEUTRAL_COUNTRY_OUTDATED_AND_LANGUAGE_AND_ENGLISH_LANGUAGE_OUTDATED,
	}

	public UpdateStatus getDiscUpdateStatus( String id_on_server, String data_changed, String covers_changed ) {

		UpdateStatus retval = UpdateStatus.UPDATED;

		Cursor cursor;
		String sqlQuery;

		String disc_data_changed;
		String disc_covers_changed;
		String disc_data_locked;
		String disc_covers_locked;

		String params[] = { id_on_server };

		sqlQuery = "SELECT data_changed, covers_changed, data_locked, covers_locked FROM disc_items WHERE id_on_server = ?";

		cursor = database.rawQuery( sqlQuery, params );

		if( cursor != null ) {
			if( cursor.moveToNext() ) {
				disc_data_changed = cursor.getString( cursor.getColumnIndex( "data_changed" ) );
				disc_covers_changed = cursor.getString( cursor.getColumnIndex( "covers_changed" ) );
				disc_data_locked = cursor.getString( cursor.getColumnIndex( "data_locked" ) );
				disc_covers_locked = cursor.getString( cursor.getColumnIndex( "covers_locked" ) );

				// Any lock flag other than "0" returns LOCKED before any timestamps are compared,
				// so a locked disc is never reported as outdated.
				if( !(disc_data_locked.equals( "0" ) && disc_covers_locked.equals( "0" )) ) {
					retval = UpdateStatus.LOCKED;
				} else {
					// Timestamps are compared as plain strings, so any difference counts as
					// outdated, whichever side is newer.
					boolean data_outdated = !data_changed.equals( disc_data_changed );
					boolean covers_outdated = !covers_changed.equals( disc_covers_changed );

					if( data_outdated && covers_outdated )
						retval = UpdateStatus.DATA_AND_COVERS_OUTDATED;
					else if( data_outdated )
						retval = UpdateStatus.DATA_OUTDATED;
					else if( covers_outdated )
						retval = UpdateStatus.COVERS_OUTDATED;
				}
			}
			cursor.close();
		}

		return retval;
	}

	public ArrayList<String> loadGroupNames( Context context ) {
		return getDiscTypes( context, true );
	}

	public ArrayList<String> loadGroupNamesWithAny( Context context, boolean showAny ) {
		Cursor result;

		synchronized( this ) {
			result = database != null ? database.rawQuery( "SELECT name_internal FROM groups", null ) : null;
		}

		ArrayList<String> list = new ArrayList<String>();

		// The "any" entry, when requested, is always the first item in the list.
		if( showAny ) {
			list.add( context.getString( R.string.any ) );
		}

		if( result != null ) {
			while( result.moveToNext() ) {
				String str = result.getString( 0 );
				Resources res = context.getResources();

				// Each name_internal value is used as a string resource name; the visible text
				// comes from the app's resources.
				int resId = res.getIdentifier( str, "string", context.getPackageName() );
				list.add( context.getString( resId ) );
			}

			result.close();
		}
		return list;
	}

	private Cursor queryEpisodes( String itemId, String sessionNo, String discId ) {
		String episodesQuery = "SELECT episode_items.rowid, episode_items.id_on_server, episode_items.season_number, episode_items.episode_number, episode_items.title, episode_items.first_aired, episode_items._is_in_collection, episode_items.data_loaded, episode_items.cover_loaded, episode_items._imageHash, episode_items._data_changed, te.rowid as is_disc_connected, watched_events.rowid as watched " +
				"FROM episode_items " +
				"LEFT JOIN " +
				"(SELECT * FROM disc_item_episodes " +
				"WHERE disc_item_id IN " +
				"(SELECT disc_items.rowid FROM disc_items WHERE serie_item_id_on_server = ? AND work_as_tvseries = 1)) " +
				"AS te ON episode_items.season_number = te.season_number AND episode_items.episode_number = te.episode_number " +
				"LEFT JOIN watched_events ON episode_items.rowid = watched_events.episode_item_id " +
				"WHERE serie_item_id = " +
				"(SELECT serie_items.rowid FROM serie_items WHERE id_on_server = ?)";

		ArrayList<String> parsList = new ArrayList<String>();
		// The item id is added twice because the query uses it for both the
		// serie_item_id_on_server and the serie id_on_server placeholders.
		parsList.add( itemId );
		parsList.add( itemId );

		// Optional filters add their placeholders in the same order as their values, so the two
		// must stay in step.
		if( !TextUtils.isEmpty( sessionNo ) ) {
			episodesQuery += " AND episode_items.season_number = ?";
			parsList.add( sessionNo );
		}
		if( !TextUtils.isEmpty( discId ) ) {
			episodesQuery += " AND te.disc_item_id = ?";
			parsList.add( discId );
		}

		// The episode row is grouped so that several matching disc or watched rows give only one
		// result row per episode.
		episodesQuery += " GROUP BY episode_items.rowid";

		String[] pars = new String[parsList.size()];
		parsList.toArray( pars );

		Cursor result;
		// Returns null when the database is not open; the caller has to close the cursor.
		synchronized( this ) {
			result = database != null ? database.rawQuery( episodesQuery, pars ) : null;
		}

		return result;
	}

	public UpdateStatus getMovieUpdateStatus( String id_on_server, String data_changed, String data_changed_country, String data_changed_country_neutral, String data_changed_lang, String data_changed_lang_en ) {

		UpdateStatus retval = UpdateStatus.UPDATED;

		Cursor cursor;
		String sqlQuery;

		String disc_data_changed_global;
		String disc_data_changed_country;
		String disc_data_changed_country_neutral;
		String disc_data_changed_lang;
		String disc_data_changed_lang_en;

		String params[] = { id_on_server };

		sqlQuery = "SELECT data_changed, country_data_changed, country_data_changed_neutral, language_data_changed, language_data_changed_en FROM movie_items WHERE id_on_server = ?";

		cursor = database.rawQuery( sqlQuery, params );

		if( cursor != null ) {
			if( cursor.moveToNext() ) {
				disc_data_changed_global = cursor.getString( cursor.getColumnIndex( "data_changed" ) );
				disc_data_changed_country = cursor.getString( cursor.getColumnIndex( "country_data_changed" ) );
				disc_data_changed_country_neutral = cursor.getString( cursor.getColumnIndex( "country_data_changed_neutral" ) );
				disc_data_changed_lang = cursor.getString( cursor.getColumnIndex( "language_data_changed" ) );
				disc_data_changed_lang_en = cursor.getString( cursor.getColumnIndex( "language_data_changed_en" ) );

				data_changed = AppUtils.parseToMillisString( data_changed );
				data_changed_country = AppUtils.parseToMillisString( data_changed_country );
				data_changed_country_neutral = AppUtils.parseToMillisString( data_changed_country_neutral );
				data_changed_lang = AppUtils.parseToMillisString( data_changed_lang );
				data_changed_lang_en = AppUtils.parseToMillisString( data_changed_lang_en );

				// A null incoming timestamp counts as not changed, so a field the server leaves
				// out never marks the movie as outdated.
				boolean data_outdated_global_changed = (data_changed != null) ? !data_changed.equals( disc_data_changed_global ) : false;
				boolean data_outdated_country_changed = (data_changed_country != null) ? !data_changed_country.equals( disc_data_changed_country ) : false;
				boolean data_outdated_neutral_country_changed = (data_changed_country_neutral != null) ? !data_changed_country_neutral.equals( disc_data_changed_country_neutral ) : false;
				boolean data_outdated_lang_changed = (data_changed_lang != null) ? !data_changed_lang.equals( disc_data_changed_lang ) : false;
				boolean data_outdated_lang_en_changed = (data_changed_lang_en != null) ? !data_changed_lang_en.equals( disc_data_changed_lang_en ) : false;

				// The combined status is chosen only when global, country, language and English
				// language all differ; the neutral country flag is not part of that test, so it is
				// reached only as a single-flag result below.
				if( data_outdated_global_changed && data_outdated_country_changed && data_outdated_lang_changed && data_outdated_lang_en_changed )
					retval = UpdateStatus.GLOBAL_AND_COUNTRY_AND_NEUTRAL_COUNTRY_OUTDATED_AND_LANGUAGE_AND_ENGLISH_LANGUAGE_OUTDATED;
				else if( data_outdated_global_changed )
					retval = UpdateStatus.GLOBAL_OUTDATED;
				else if( data_outdated_country_changed )
					retval = UpdateStatus.COUNTRY_OUTDATED;
				else if( data_outdated_neutral_country_changed )
					retval = UpdateStatus.NEUTRAL_COUNTRY_OUTDATED;
				else if( data_outdated_lang_changed )
					retval = UpdateStatus.LANGUAGE_OUTDATED;
				else if( data_outdated_lang_en_changed )
					retval = UpdateStatus.ENGLISH_LANGUAGE_OUTDATED;
			}
			cursor.close();
		}

		return retval;
	}

	public void exportMovieList() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		list.addAll( listDiscItems() );
		list.addAll( getSerieItemMaps() );
		list.addAll( listMovieItems() );

		StringBuilder txtSb = new StringBuilder( "" );
		StringBuilder csvSb = new StringBuilder( "" );
		HashMap<String, String> item;
		String row;
		String annotationRow;
		String annotationCSVRow;

		String num;
		String collectionItemType;
		String barcode;
		String title;
		String type;
		String production_year;
		String imdb_id;
		String running_time;
		String director;
		String actors;
		String episodes_count;

		for( int i = 0, numItems = list.size(); i < numItems; i++ ) {
			item = list.get( i );

			num = item.get( "_collection_num" );
			collectionItemType = item.get( "collection_item_type" );
			title = item.get( "title" );
			barcode = item.get( "barcode" );
			type = item.get( "type" );
			production_year = item.get( "production_year" );
			imdb_id = item.get( "imdb_id" );
			running_time = item.get( "running_time" );
			director = item.get( "director" );
			actors = item.get( "actors" );
			episodes_count = item.get( "episodes_count" );

			// When the type is empty, the text line falls back to the collection item type.
			annotationRow = String.format( "%1$s - %2$s, %3$s\n", title, type.length() > 0 ? type : collectionItemType, production_year );
			// The CSV quotes the text fields but does not escape quotes inside them; the numeric
			// fields are written without quotes.
			annotationCSVRow = String.format( "%1$s,\"%2$s\",\"%3$s\",%4$s,\"%5$s\",%6$s,%7$s,%8$s,\"%9$s\",\"%10$s\",%11$s\n", num, collectionItemType, title, barcode, type, production_year, imdb_id, running_time, director, actors, episodes_count );
			txtSb.append( annotationRow );
			csvSb.append( annotationCSVRow );
		}
		AppSettings appSettings = AppSettings.getInstance();
		String tempPath = appSettings.getTempPath();

		row = csvSb.toString();
		// Both exports go to the app temp folder and replace the files of the same name on each
		// run.
		writeFile( row, tempPath + File.separator, "My Movies.csv" );
		row = txtSb.toString();
		writeFile( row, tempPath + File.separator, "My Movies.txt" );
	}

	public Cursor getAudioTracks( String id ) {
		final String sqlQuery = "SELECT name, type, channels FROM audiotracks WHERE disc_item_id = ?";

		String params[] = { id };

		synchronized( this ) {
			return database != null ? database.rawQuery( sqlQuery, params ) : null;
		}
	}

	private ArrayList<String[]> parseRemoteIds( Document xmlProcessorDoc ) {
		NodeList remoteIdsList = xmlProcessorDoc.getElementsByTagName( "RemoteIds" );
		// Only the first RemoteIds element is read; only RemoteId children are taken, compared
		// without regard to case.
		Node remoteIdsNode = remoteIdsList.item( 0 );
		NodeList remoteList = remoteIdsNode.getChildNodes();
		String remoteName, remoteId;
		ArrayList<String[]> remoteIdsList2 = new ArrayList<String[]>();
		for( int ii = 0; ii < remoteList.getLength(); ii++ ) {
			Node item = remoteList.item( ii );
			if( item.getNodeName().equalsIgnoreCase( "RemoteId" ) ) {
				NamedNodeMap nnMap = item.getAttributes();
				remoteName = nnMap.getNamedItem( "RemoteName" ).getNodeValue();
				remoteId = nnMap.getNamedItem( "Id" ).getNodeValue();
				remoteIdsList2.add( new String[]{ remoteName, remoteId } );
			}
		}

		return remoteIdsList2;
	}

	public void syncItemLinks( MenuEntry item ) {
		if( item == null )
			return;
		// Unchecked entries with an empty label have nothing to sync.
		if( (!item.isChecked() && TextUtils.isEmpty( item.getLabel() )) )
			return;
		if( item.isChecked() ) {
			MenuEntry boxSet = findBoxSet( item.getKey() );
			if( boxSet == null )
				return;
			if( boxSet.getChildren() != null ) {
				for( MenuEntry child : boxSet.getChildren() ) {
					MenuEntry boxSetChild = findBoxSet( child.getKey() );
					// A box set child is hidden exactly when its url matches the parent box set's
					// url; a flag is saved only when it actually changes.
					if( boxSetChild != null && boxSet.getUrl() != null && boxSetChild.getUrl() != null && boxSetChild.isHidden() != boxSet.getUrl().equals( boxSetChild.getUrl() ) ) {
						boxSetChild.setHidden( boxSet.getUrl().equals( boxSetChild.getUrl() ) );
						updateDiscFlags( boxSetChild );
					}
				}
			}
		} else if( !TextUtils.isEmpty( item.getLabel() ) ) {
			MenuEntry boxSet = findBoxSet( item.getKey() );
			if( boxSet == null )
				return;
			// The parent box set is looked up through a MenuEntry built from this box set's label;
			// if there is no parent, the box set is always shown.
			MenuEntry parentBoxSet = findBoxSet( new MenuEntry( boxSet.getLabel() ).getKey() );
			if( parentBoxSet != null ) {
				if( boxSet.getUrl() != null && parentBoxSet.getUrl() != null && boxSet.isHidden() != (boxSet.getUrl().equals( parentBoxSet.getUrl() ) && parentBoxSet.isSelected()) ) {
					boxSet.setHidden( boxSet.getUrl().equals( parentBoxSet.getUrl() ) && parentBoxSet.isSelected() );
					updateDiscFlags( boxSet );
				}
			} else {
				boxSet.setHidden( false );
				updateDiscFlags( boxSet );
			}
		}
	}

	private boolean saveDiscTitle( String discId, StringBuffer errors ) {
		DiscDataClient processor = new DiscDataClient();

		// The number of actors to request comes from preferences, defaulting to "10".
		String actorsCount = AppSettings.getInstance().getPreferences().getString( "ActorsCount", "10" );

		HashMap<String, String> params = new HashMap<String, String>();
		params.put( "TitleId", discId );
		MovieInfo titlesMap = processor.requestDisc( DiscDataClient.Command.CommandLoadDiscTitleById,
				params, errors, actorsCount );

		// A non-empty errors buffer after the request makes this return false; no returned data
		// counts as success with nothing written.
		if( errors.length() == 0 ) {
			if( titlesMap == null ) {
				return true;
			}

			ArrayList<Object> values = new ArrayList<Object>();
			values.add( titlesMap.getUrl() );
			values.add( titlesMap.getCode() );
			values.add( titlesMap.getName() );
			values.add( titlesMap.getShortName() );
			values.add( titlesMap.getDirector() );
			values.add( titlesMap.getActorsText() );
			values.add( String.valueOf( titlesMap.getDuration() ) );
			values.add( String.valueOf( titlesMap.getSequence() ) );
			values.add( titlesMap.getDescription() );
			values.add( String.valueOf( titlesMap.getFileSize() ) );
			values.add( String.valueOf( titlesMap.getEpisodeCount() ) );
			values.add( titlesMap.getMediaPath() );
			values.add( titlesMap.getSourceUrl() );
			values.add( titlesMap.getCopyright() );
			values.add( titlesMap.getAuthor() );
			values.add( titlesMap.getSummaryShort() );
			values.add( String.valueOf( titlesMap.getRating() ) );
			values.add( titlesMap.getPosterUrl() );
			values.add( titlesMap.getOriginalTitle() );
			values.add( titlesMap.flag );
			values.add( titlesMap.hasPoster ? "1" : "0" );
			values.add( titlesMap.tmdbKey );
			values.add( titlesMap.enabled ? "1" : "0" );
			values.add( titlesMap.notes );
			values.add( titlesMap.homepage );
			values.add( titlesMap.selected ? "1" : "0" );
			values.add( titlesMap.imageUrl );
			values.add( titlesMap.cached ? "1" : "0" );
			values.add( discId );

			StringBuilder gen = new StringBuilder();
			ArrayList<String> genreNames = titlesMap.getMediaInfo().getGenreNames();

			int size = genreNames.size(), i;

			for( i = 0; i < size; i++ ) {
				String name = genreNames.get( i );
				// Genre names are quoted and joined for an IN list, for example "Drama" and "War"
				// give 'Drama', 'War'; they go into the SQL text, so each name is passed through
				// escapeSql first.
				gen.append( "'" ).append( escapeSql( name ) ).append( "'" ).append( i < size - 1 ? ", " : "" );
			}

			synchronized( this ) {
				if( database != null ) {
					database.beginTransaction();

					try {

						String sqlQueryExec = "UPDATE disc_items SET " +
								"title = ?, " +
								"original_title = ?, " +
								"sort_title = ?, " +
								"country_id = (SELECT ROWID FROM countries WHERE name=?), " +
								"disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name=?), " +
								"barcode = ?, " +
								"running_time = ?, " +
								"production_year = ?, " +
								"description = ?, " +
								"release_date = ?, " +
								"parental_rating = ?, " +
								"parental_description = ?, " +
								"aspect_ratio = ?, " +
								"video_standard = ?, " +
								"imdb_id = ?, " +
								"extra_features = ?, " +
								"rating = ?, " +
								"data_changed = ?, " +
								"covers_changed = ?, " +
								"data_locked = 0, " +
								"covers_locked = 0, " +
								"edition = ?, " +
								"is3D = ?, " +
								"media_type = ?, " +
								"is_local = 0, " +
								"local_id = 0, " +
								"work_as_tvseries = ?, " +
								"serie_item_id_on_server = ?, " +
								"movie_item_id_on_server = ?, " +
								"mastered_in_4K = ?, " +
								"cover_type = ?, " +
								"slip_cover = ? " +
								"WHERE id_on_server = ?";

						String sqlQuery;

						// The values list is bound positionally, so its order and count must match
						// the ? placeholders in this UPDATE; the last value, discId, fills the
						// WHERE id_on_server clause.
						database.execSQL( sqlQueryExec, values.toArray() );
						final String discRowId = getDiscRowId( discId );

						// Genres
						sqlQuery = "DELETE from items_genres WHERE disc_item_id = " + discRowId;
						database.execSQL( sqlQuery );

						sqlQuery = "INSERT INTO " +
								"items_genres ( disc_item_id, serie_item_id, genre_id ) " +
								"SELECT " +
								discRowId +
								", null, ROWID FROM genres WHERE name IN (" + gen.toString() + ")";

						database.execSQL( sqlQuery );

						// People
						sqlQuery = "DELETE from persons WHERE disc_item_id = " + discRowId;
						database.execSQL( sqlQuery );

						// Every child table is cleared for this disc row and then filled again, so
						// a reload replaces the old rows instead of adding to them.
						for( int idx = 0; idx < titlesMap.getCovers().size(); idx++ ) {
							app.movies.model.SortOption sortInfo = titlesMap.getCovers().get( idx );

							ArrayList<String> itemsData = new ArrayList<String>();
							itemsData.add( String.valueOf( discRowId ) );
							itemsData.add( sortInfo.getLabel() );
							itemsData.add( String.valueOf( sortInfo.getOrder().getValue() ) );
							itemsData.add( sortInfo.getSortKey() );
							database.execSQL( "INSERT INTO persons (disc_item_id, name, type, role) VALUES (?, ?, ?, ?)",
									itemsData.toArray() );
						}

						// Audio tracks
						sqlQuery = "DELETE from audiotracks WHERE disc_item_id = " + discRowId;
						database.execSQL( sqlQuery );

						for( int idx = 0; idx < titlesMap.getAudioTracks().size(); idx++ ) {
							MediaProperties audioInfo = titlesMap.getAudioTracks().get( idx );

							ArrayList<String> aData = new ArrayList<String>();
							aData.add( String.valueOf( discRowId ) );
							aData.add( audioInfo.audioType == AudioType.LANGUAGE ?
									audioInfo.language.name :
									audioInfo.audioType.label );
							aData.add( audioInfo.audioFormat.label );
							aData.add( audioInfo.audioChannels.label );
							aData.add( String.valueOf( audioInfo.position ) );
							database.execSQL( "INSERT INTO audiotracks (disc_item_id, name, type, channels, sort) VALUES (?, ?, ?, ?, ?)",
									aData.toArray() );
						}

						// Subtitles
						sqlQuery = "DELETE from subtitles WHERE disc_item_id = " + discRowId;
						database.execSQL( sqlQuery );

						for( int idx = 0; idx < titlesMap.getGenres().size(); idx++ ) {
							DisplayDefaults subtitleInfo = titlesMap.getGenres().get( idx );

							ArrayList<String> subData = new ArrayList<String>();
							subData.add( String.valueOf( discRowId ) );
							subData.add( subtitleInfo.subtitleType == SubtitleType.LANGUAGE ?
									subtitleInfo.language.name :
									subtitleInfo.subtitleType.label );
							subData.add( String.valueOf( subtitleInfo.priority ) );
							database.execSQL( "INSERT INTO subtitles (disc_item_id, name, sort) VALUES (?, ?, ?)",
									subData.toArray() );
						}

						// Discs and their episodes
						ContentValues cValues = new ContentValues();

						sqlQuery = "DELETE from discs WHERE disc_item_id = " + discRowId;
						database.execSQL( sqlQuery );

						sqlQuery = "DELETE from disc_item_episodes WHERE disc_item_id = " + discRowId;
						database.execSQL( sqlQuery );

						// cValues is reused for every disc; each pass puts every key again, so no
						// value from the previous disc is carried over.
						for( int idx = 0, size2 = titlesMap.getActors().size(); idx < size2; idx++ ) {

							ViewState seasonInfo = titlesMap.getActors().get( idx );
							cValues.put( "disc_item_id", discRowId );
							cValues.put( "name", seasonInfo.getTitle() );
							cValues.put( "double_sided", seasonInfo.isVisible() );
							cValues.put( "bonusdisc", seasonInfo.isLoading() );
							cValues.put( "digitalcopy", seasonInfo.isExpanded() );
							cValues.put( "sort", idx );

							// The new discs rowid links each episode row to its disc, so the disc
							// has to be inserted before its episodes.
							long rowId = database.insert( "discs", null, cValues );

							// Slots 0 and 1 stay fixed for the disc; slots 2 and 3 are overwritten
							// for each episode, with getEnd stored as the season number and
							// getStart as the episode number.
							final String[] tmpStringValues = { String.valueOf( discRowId ), String.valueOf( rowId ), "0", "0" };

							for( int idx2 = 0, size3 = seasonInfo.getItems().size(); idx2 < size3; idx2++ ) {
								tmpStringValues[2] = String.valueOf( seasonInfo.getItems().get( idx2 ).getEnd() );
								tmpStringValues[3] = String.valueOf( seasonInfo.getItems().get( idx2 ).getStart() );

								database.execSQL( "INSERT INTO " +
										"disc_item_episodes (disc_item_id, disc_id, season_number, episode_number) " +
										"VALUES (?, ?, ?, ?)", tmpStringValues );
							}
						}

						// Studios
						sqlQuery = "DELETE from studios WHERE disc_item_id = " + discRowId;
						database.execSQL( sqlQuery );

						for( int idx = 0, size2 = titlesMap.getLanguages().size(); idx < size2; idx++ ) {
							app.movies.model.Language languageInfo = titlesMap.getLanguages().get( idx );

							ArrayList<String> lData = new ArrayList<String>();
							lData.add( String.valueOf( discRowId ) );
							lData.add( languageInfo.getName() );
							lData.add( String.valueOf( languageInfo.getSortOrder() ) );
							database.execSQL( "INSERT INTO studios (disc_item_id, name, sort) VALUES (?, ?, ?)",
									lData.toArray() );
						}

						// Disc item types
						sqlQuery = "DELETE from disc_items_types WHERE disc_item_id = " + discRowId;
						database.execSQL( sqlQuery );

						for( int idx = 0, size2 = titlesMap.getKeywords().size(); idx < size2; idx++ ) {
							String keyword = titlesMap.getKeywords().get( idx );

							ArrayList<String> lData = new ArrayList<String>();
							lData.add( String.valueOf( discRowId ) );
							lData.add( keyword );
							database.execSQL( "INSERT INTO disc_items_types (disc_item_id, disc_item_type_id) VALUES (?, (SELECT ROWID FROM disc_item_types WHERE name = ?))",
									lData.toArray() );
						}

						// Digital copies
						sqlQuery = "DELETE from disc_items_digital_copies WHERE disc_item_id = " + discRowId;
						database.execSQL( sqlQuery );

						for( int idx = 0, size2 = titlesMap.getTags().size(); idx < size2; idx++ ) {
							String tag = titlesMap.getTags().get( idx );

							ArrayList<String> lData = new ArrayList<String>();
							lData.add( String.valueOf( discRowId ) );
							lData.add( tag );
							database.execSQL( "INSERT INTO disc_items_digital_copies (disc_item_id, digital_copy_id) VALUES (?, (SELECT ROWID FROM digital_copies WHERE name_internal = ?))",
									lData.toArray() );
						}

						database.setTransactionSuccessful();
					} catch( SQLException e ) {
						Log.e( "SQL error: ", e.getMessage() );
					} finally {
						try {
							// A failing endTransaction is reported as a storage problem through
							// the errors buffer and makes the method return false; an SQLException
							// inside the block is only logged, so the transaction rolls back but
							// the method goes on to update the collection and return true.
							database.endTransaction();
						} catch( Exception ex ) {
							errors.append( storageErrorKey );
							return false;
						}
					}
				}
			}

			// Update collection
			final MenuEntry disc = buildRecord( titlesMap );
			updateDiscFlags( disc );

			syncItemLinks( disc );

			return true;
		}

		return false;
	}
	
	public boolean syncAll( final boolean callListener, final boolean sortAZ, final boolean localOnly ) {


		syncing = true;
		cancelled = false;
		final StringBuffer buffer = new StringBuffer();
		final StringBuffer dateBuffer = new StringBuffer();
		
		// Get entire collection from server
		final ArrayList<HashMap<String, String>> newCollectionElements = fetchCollectionElements(buffer, dateBuffer);
		
		// A non-empty error buffer fails the sync even when a list was returned.
		if (newCollectionElements == null || buffer.length()>0) {
			syncing = false;
			if ( callListener ) { // Show error
				notifyError( buffer.toString() );	
			}
			return false;
		}
		
		// Prepare items to work on filtered list
		final ArrayList<HashMap<String, String>> newCollectionElementsUpdRqst;
		newCollectionElementsUpdRqst = trimToLimit( newCollectionElements, sortAZ, localOnly );
		

		// Check updates needed
		final ArrayList<UpdateRequest> updateRequests;
		updateRequests = diffItems(newCollectionElementsUpdRqst, newCollectionElements);
		
		// Sync items
		for (int i = 0; i < updateRequests.size(); i++) {
			// Cancellation is checked before each request, so a request already in progress
			// completes first; cancelling reports the sync as finished, not as failed.
			if (cancelled) {
				syncing = false;
				if ( callListener ) {
					notifySyncFinished();
				}
				return false;
			}
			
			if ( callListener ) {
				notifyProgress( updateRequests.size(), i, false );	
			}
			
			final UpdateRequest updateRequest = updateRequests.get(i);
			
			final StringBuffer dbuffer = new StringBuffer();

			// The first failing request ends the whole sync; requests after it are not processed
			// and the sync date is not saved.
			if( !validatePerson( updateRequest, dbuffer ) ) {
				syncing = false;
				if ( callListener ) {
					notifyError( dbuffer.toString() );	
				}
				return false;
			}
			
		}
		
		// Missing covers are fetched only when the preferred cover size is full or medium; the
		// thumbnail size is the default.
		final int coverTypeId = AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId());
		final CoverSize coverSize = CoverSize.fromId(coverTypeId);
		
		if (coverSize == CoverSize.FULL_SIZE || 
				coverSize == CoverSize.MEDIUM) {
			loadMissingCovers();
		}

		syncing = false;
		if ( callListener ) {

			// The sync date is stored only when the server returned one, whether or not listeners
			// are notified.
			if ( dateBuffer.length() > 0 ) {
				AppSettings.getInstance().setSynchronizedDate( dateBuffer.toString() );
				saveSyncTimestamp();
			}

			notifyProgress(updateRequests.size(), updateRequests.size(), true);
			
			final boolean hasLocalFilters = FilterManager.checkRemoteFilters();

			if (hasLocalFilters) {
				// With remote filters present and no updates, progress is reported as 1 of 0
				// rather than 0 of 0.
				if (updateRequests.size() == 0) {
					notifyProgress(updateRequests.size(), 1, true);
				}
				else {
					notifyProgress(updateRequests.size(), updateRequests.size(), true);
				}
			}
			else {
				notifyProgress(updateRequests.size(), updateRequests.size(), true);
			}
		}
		else if ( dateBuffer.length() > 0 ) {
			AppSettings.getInstance().setSynchronizedDate( dateBuffer.toString() );
			saveSyncTimestamp();
		}
		return true;
	}
	
	public boolean updateEpisodes(final String seriesItemId, final StringBuffer errorBuffer) {
		final DiscDataClient.Command command = DiscDataClient.Command.CommandGetUserTVSeriesEpisodesWithTitles;
		final String actorsCount = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
		final DiscDataClient client = new DiscDataClient();
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("seriesid", seriesItemId);
		final StringBuffer pbuffer = new StringBuffer();
		final Document doc = client.fetchDocument(command, params, pbuffer, actorsCount);
		
		// Any error text from the list fetch aborts before the local database is touched; a null
		// document with no error counts as success with nothing to change.
		if (pbuffer.length() != 0) {
			errorBuffer.append(pbuffer.toString());
			return false;
		}
		
		if (doc==null)
			return true;
		
		//Start parsing document
		final ArrayList<String[]> newFields = parseEpisodeNodes( seriesItemId, doc );
		
		final ArrayList<Boolean> newWatchedEvent = readWatchedFlags(doc, newFields.size());

		final ArrayList<String> onlineIds = new ArrayList<String>(newFields.size());
		for(final String[] ep:newFields)
			onlineIds.add(ep[0]);
		
		final Cursor cursor = queryEpisodes(seriesItemId, null, null);
		
		// All writes happen in one transaction under this object's lock; on SQLException nothing
		// is marked successful, so endTransaction rolls the whole episode sync back.
		synchronized(this) {
			if (database != null) {
				database.beginTransaction();
				
				try {
					final int seipositionIndex 					= cursor.getColumnIndex("id_on_server");
					final int seidatachangedIndex 				= cursor.getColumnIndex("_data_changed");
					final int sedatachangedIndex 				= cursor.getColumnIndex("data_loaded");
					final int secoverchangedIndex 				= cursor.getColumnIndex("cover_loaded");
					final int imageHashIndex        			= cursor.getColumnIndex("_imageHash");
					final int rowIdIndex = cursor.getColumnIndex("rowid");
					//
					// Handling of all previously saved items
					//

					int serEpPosition;
					
					while (cursor.moveToNext()) {
						final String epId = cursor.getString(seipositionIndex);
						final String rowId = cursor.getString(rowIdIndex);

						//
						// Delete previous watched events
						//
						String where = "episode_item_id = ?";
						String args [] = { rowId };
						// Watched events for every stored episode are deleted first and then
						// re-inserted only where the online data marks the episode watched, so
						// stale watched flags never survive a sync.
						database.delete("watched_events", where, args);

						serEpPosition = onlineIds.indexOf( epId );
						
						// An episode that is no longer in the online list is deleted, and the loop
						// skips the update and watched-event steps for it.
						if( serEpPosition == -1 ) { // Item doesn't exists anymore (on-line). REMOVE
							//
							// Delete previous episode items
							//
							where = "id_on_server = ?";
							args = new String[] { epId };
							database.delete("episode_items", where, args);
							continue;
						}
						
						//
						// Update existing episode items
						//
						String sql = "UPDATE episode_items SET id_on_server = ?, season_number = ?, episode_number = ?, data_changed = ?,"
								+ " first_aired = ?, first_aired_country = ?, country_first_aired = ?, country_country_id = (SELECT ROWID FROM countries WHERE name=?), country_data_changed = ?,"
								+ " title = ?, sort_title = ?,"
								+ " language = ?, language_data_changed = ?, language_data_changed_en = ?,"
								+ " en_fields = ?,"
								+ " _is_in_collection = ?, _is_in_database = ?, _online = ?, _data_changed = ?,"
								+ " serie_item_id_on_server = ?"
								+ " WHERE id_on_server = ?";
						final String[] epFields = newFields.get( serEpPosition );
						// The update SQL has one placeholder more than an episode row carries: the
						// trailing WHERE id_on_server = ? takes the local epId, appended as the
						// last argument.
						final String[] updateArgs = Arrays.copyOf( epFields, epFields.length + 1 );
						updateArgs[epFields.length] = epId;
						database.execSQL(sql, updateArgs );

						if (newWatchedEvent.get(serEpPosition))
						{
							//
							// Insert watched events need for episodes
							//
							final ContentValues values = new ContentValues();
							values.put("episode_item_id", rowId);
							values.put("date", 0);
							database.insert("watched_events", null, values);
						}
						//
						// Reload episode data and covers that were loaded before
						//
						
						
						final String epDataChanged = cursor.getString(sedatachangedIndex);
						
						// Only episodes whose full data was loaded before are fetched again; the
						// command includes personal data when _data_changed is set locally.
						if( "1".equals( epDataChanged ) ) { // Get episode with covers
							
							final boolean local = cursor.getString(seidatachangedIndex)!=null; 
							
							final DiscDataClient.Command ecommand = local?
									DiscDataClient.Command.CommandLoadEpisodeWithPersonalDataAndImage:
										DiscDataClient.Command.CommandLoadEpisodeWithImage;
							
							final DiscDataClient eclient = new DiscDataClient();
							final HashMap<String, String> eparams = new HashMap<String, String>();
							eparams.put("episodeid", epId);
							eparams.put("languagecode", newFields.get(serEpPosition)[11]);
							// Index 11 is the language code and index 7 is the country of the
							// episode row; a null country is sent to the server as "Neutral".
							eparams.put("country", newFields.get(serEpPosition)[7]!=null?newFields.get(serEpPosition)[7]:"Neutral");
							// Errors from this fetch go into pbuffer, which was checked only
							// before the transaction, so a failed episode fetch does not stop the
							// loop.
							final Document edoc = eclient.fetchDocument(ecommand, eparams, pbuffer, actorsCount);
							
							saveEpisode(edoc, local);
							
							final String epImage = cursor.getString(secoverchangedIndex);
							final String epImageHash = cursor.getString(imageHashIndex);

							// The image is downloaded again only if a cover was loaded earlier,
							// reusing the stored hash.
							if ("1".equals(epImage)) {
								downloadEpisodeImage(edoc, epImageHash, true);								
							}						
						}

						// drop the matched episode, so only new ones are left for inserting
						newFields.remove(serEpPosition);
						onlineIds.remove(serEpPosition);
						newWatchedEvent.remove(serEpPosition);
					}
					//
					// Insert some new episode items
					//
					String query = "INSERT INTO episode_items (serie_item_id, id_on_server, season_number, episode_number, data_changed,"
							+" first_aired, first_aired_country, country_first_aired, country_country_id, country_data_changed,"
							+ " title, sort_title,"
							+ " language, language_data_changed, language_data_changed_en,"
							+ " en_fields,"
							+ " _is_in_collection, _is_in_database, _online, _data_changed, serie_item_id_on_server) VALUES ("
							+ findRowIdOnServer("serie_items", seriesItemId)
							+ ", ?, ?, ?, ?, ?, ?, ?, (SELECT ROWID FROM countries WHERE name=?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				
					for( int i = 0; i < newFields.size(); i++ ) { 
						database.execSQL(query, newFields.get( i ) );

						// The row id is looked up by id_on_server after the insert, so the watched
						// event below links to the row just written.
						final String itemId = findRowIdOnServer("episode_items", newFields.get(i)[0]);
						if (newWatchedEvent.get(i)) {
							//
							// Insert watched events need for episodes
							//
							final ContentValues values = new ContentValues();
							values.put("episode_item_id", itemId);
							values.put("date", 0);
							database.insert("watched_events", null, values);
						}
					}
					database.setTransactionSuccessful();
				}
				
				catch (final SQLException e) {
					Log.e("SQL error: ", e.getMessage() );
				} finally {
					database.endTransaction();
				}
			}
		}

		// The cursor is closed outside the lock, after the transaction has ended.
		if (cursor != null)
			cursor.close();
		return true;
	}
	public ArrayList<HashMap<String, String>> getDunePaths(final String tableName, final String filename) {
		return readMediaFiles(tableName, filename, "_dune_paths");
	}

	public boolean dispatchUpdate(final UpdateRequest request, final StringBuffer errorBuffer) {
		final boolean updateCovers = request.actions.contains(UpdateType.UPDATE_ITEM_PROFILE_DATA);
		final boolean updateJaquetCovers = request.actions.contains(UpdateType.UPDATE_COVERS_DATA);
		final boolean updatePersonalDate = request.actions.contains(UpdateType.UPDATE_PERSONAL_DATA);
		
		
		if (updateCovers)
		{
			// When both profile and personal data change, the item is removed and inserted again
			// instead of updated in place; covers are removed only if cover data is also being
			// updated.
			if (updatePersonalDate)
			{
				removeDiscItem(request.id, updateJaquetCovers);
				boolean result = insertDiscTitle(request.id, updateJaquetCovers, errorBuffer);
				return result;
			}				

			// A failed title save returns before any cover download.
			boolean result = saveDiscTitle(request.id, errorBuffer);
			if (!result) {
				return false;
			}			
			if(updateJaquetCovers) {
				result = downloadCovers(request.id, request.country, errorBuffer);
				if (!result) {
					return false;
				}
			}
		}
		else 
		{
			if(updatePersonalDate) {
				boolean result = updateDiscFromServer(request.id, errorBuffer);
				if (!result) {
					return false;
				}
			}
			if(updateJaquetCovers) {
				boolean result = downloadCovers(request.id, request.country, errorBuffer);
				if (!result) {
					return false;
				}
			}
		}
		return true;
	}
	private ArrayList<Edition> parsePersonalEvents(Document doc) {
		final ArrayList<Edition> result = new ArrayList<Edition>();
		// A null document yields an empty list. Only the first EpisodePersonal element and its
		// first WatchedEvents child are read.
		if (doc == null) return result;
		final NodeList listOfPesonalInformation = doc.getElementsByTagName("EpisodePersonal");
		if (listOfPesonalInformation.getLength() > 0) {
			final NodeList listOfEvents = listOfPesonalInformation.item(0).getChildNodes();
			for (int i = 0; i < listOfEvents.getLength(); i++) {
				Node ev = listOfEvents.item(i);
				if (ev.getNodeName().equals("WatchedEvents"))
				{
					final NodeList evs = listOfEvents.item(i).getChildNodes();
					for (int j = 0; j < evs.getLength(); j++) {
						Node eventNode = evs.item(j);
						NamedNodeMap attrs = eventNode.getAttributes();
						// Child nodes without attributes, such as whitespace text, are skipped.
						if (attrs != null) {
							Edition edition = new Edition();
							edition.title = attrs.getNamedItem("Name").getTextContent();
							edition.subtitle = attrs.getNamedItem("Notes").getTextContent();
							edition.filename = attrs.getNamedItem("How").getTextContent();
							// The event date in milliseconds is stored in the order field.
							edition.order = AppUtils.parseDateMillis(attrs.getNamedItem("Date").getTextContent());
							result.add(edition);
						}
					}
					break;
				}
			}
		}
		return result;
	}
	private ArrayList<String> parseSerie(Document doc) {
		final ArrayList<String> fields = new ArrayList<String>();
		
		// The Serie, NeutralPart and EnglishPart elements and every attribute read below must be
		// present, or getNamedItem returns null and the read throws.
		NamedNodeMap sAttr = doc.getElementsByTagName("Serie").item(0).getAttributes(); 
		NamedNodeMap snAttr = doc.getElementsByTagName("NeutralPart").item(0).getAttributes();
		NamedNodeMap seAttr = doc.getElementsByTagName("EnglishPart").item(0).getAttributes();

		// Columns filled from the neutral part and from the English part
		final StringBuilder enFields = new StringBuilder();
		final StringBuilder enEnFields = new StringBuilder();
		
		String n;

		fields.add( sAttr.getNamedItem("Id").getNodeValue() );
		fields.add( sAttr.getNamedItem("Runningtime").getNodeValue() );

		n = sAttr.getNamedItem("DiscRunningtime").getNodeValue(); 
		// Values the server uses for "not set", such as -1 running time or 0 rating, are stored as
		// null.
		fields.add( "-1".equals( n ) ? null : n ); // RUNNING TIME

		n = sAttr.getNamedItem("Rating").getNodeValue();
		fields.add( "0".equals( n ) ? null : n ); // RATING
		fields.add( sAttr.getNamedItem("OriginalNetwork").getNodeValue() ); // ORIGINAL NETWORK

		n = AppUtils.parseToMillisString( sAttr.getNamedItem("OriginalFirstAired").getNodeValue() );
		fields.add( n ); // ORIGINAL FIRST AIRED

		n = sAttr.getNamedItem("OriginalStatus").getNodeValue();
		fields.add( n.length() == 0 ? null : n ); // ORIGINAL STATUS
		fields.add( AppUtils.parseToMillisString( sAttr.getNamedItem("OriginalAirTime").getNodeValue() ) ); // ORIGINAL AIR TIME
		fields.add( sAttr.getNamedItem("OriginalCountry").getNodeValue() ); // ORIGINAL COUNTRY
		fields.add( AppUtils.parseToMillisString( sAttr.getNamedItem("GlobalDataChanged").getNodeValue() ) ); // DATA CHANGED
		
		// SERIE COUNTRY FIRST AIRED
		n = AppUtils.parseToMillisString( sAttr.getNamedItem("CountryFirstAired").getNodeValue() );
		if ( TextUtils.isEmpty( n ) ) {
			n = AppUtils.parseToMillisString( snAttr.getNamedItem("CountryFirstAired").getNodeValue() );
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append("country_first_aired");
			}
		}
		fields.add( n );

		// SERIE COUNTRY AIR DAY 
		n = sAttr.getNamedItem("CountryAirDay").getNodeValue();
		if ( TextUtils.isEmpty( n ) || "-1".equals( n ) ) {
			n = snAttr.getNamedItem("CountryAirDay").getNodeValue();
			if ( !TextUtils.isEmpty( n ) && !"-1".equals( n ) ) {
				enFields.append( enFields.length() == 0 ? "country_air_day" : ",country_air_day" );
			} else {
				n = null;
			}
		}
		fields.add( n );

		// SERIE COUNTRY AIR TIME 
		n = AppUtils.parseToMillisString( sAttr.getNamedItem("CountryAirTime").getNodeValue() );
		if ( TextUtils.isEmpty( n ) ) {
			n = AppUtils.parseToMillisString( snAttr.getNamedItem("CountryAirTime").getNodeValue() );
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append( enFields.length() == 0 ? "country_air_time" : ",country_air_time" );
			}
		}
		fields.add( n );

		// SERIE COUNTRY RUNNING TIME
		n = sAttr.getNamedItem("CountryRunningtime").getNodeValue();
		if ( TextUtils.isEmpty( n ) || "-1".equals( n ) ) {
			n = snAttr.getNamedItem("CountryRunningtime").getNodeValue();
			if ( !TextUtils.isEmpty( n ) && !"-1".equals( n ) ) {
				enFields.append( enFields.length() == 0 ? "country_running_time" : ",country_running_time" );
			} else {
				n = null;
			}
		}
		fields.add( n );

		// SERIE COUNTRY PARENTAL RATING
		n = sAttr.getNamedItem("CountryParentalRating").getNodeValue();
		// A country parental rating below 1 falls back to the neutral part; a non-numeric value
		// makes Integer.valueOf throw.
		if ( TextUtils.isEmpty( n ) || Integer.valueOf( n ) < 1 ) {
			n = snAttr.getNamedItem("CountryParentalRating").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append( enFields.length() == 0 ? "country_parental_rating" : ",country_parental_rating" );
			}
		}
		fields.add( n );

		// SERIE COUNTRY STATUS
		n = sAttr.getNamedItem("CountryStatus").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = snAttr.getNamedItem("CountryStatus").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append( enFields.length() == 0 ? "country_status" : ",country_status" );
			}
		}
		fields.add( n );

		// SERIE COUNTRY NETWORK
		n = sAttr.getNamedItem("CountryNetwork").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = snAttr.getNamedItem("CountryNetwork").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append( enFields.length() == 0 ? "country_network" : ",country_network" );
			}
		}
		fields.add( n );

		n = sAttr.getNamedItem("Country").getNodeValue(); 
		fields.add( "Neutral".equals( n ) ? null : n ); // COUNTRY
				
		fields.add( AppUtils.parseToMillisString( sAttr.getNamedItem("CountryDataChanged").getNodeValue() ) );
		fields.add( AppUtils.parseToMillisString( snAttr.getNamedItem("CountryDataChanged").getNodeValue() ) );

		// SERIE DESCRIPTION
		n = sAttr.getNamedItem("Description").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = seAttr.getNamedItem("Description").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enEnFields.append( "description" );
			}
		}
		fields.add( n );	

		// SERIE NAME
		n = sAttr.getNamedItem("Name").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = seAttr.getNamedItem("Name").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enEnFields.append( enEnFields.length() == 0 ? "title" : ",title" );
			}
		}
		fields.add( n );	

		// SERIE SORT TITLE
		n = sAttr.getNamedItem("SortName").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = seAttr.getNamedItem("SortName").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enEnFields.append( enEnFields.length() == 0 ? "sort_title" : ",sort_title" );
			}
		}
		fields.add( n );	

		n = sAttr.getNamedItem("LanguageCode").getNodeValue(); 
		// An empty language code falls back to the English part, and this is not recorded in
		// enEnFields.
		fields.add( TextUtils.isEmpty( n ) ? seAttr.getNamedItem("LanguageCode").getNodeValue() : n ); // LANGUAGE CODE
						
		fields.add( AppUtils.parseToMillisString( sAttr.getNamedItem("LanguageDataChanged").getNodeValue() ) );
		fields.add( AppUtils.parseToMillisString( seAttr.getNamedItem("LanguageDataChanged").getNodeValue() ) );

		// The field order must match the column order of the statement that consumes this list.
		fields.add( enFields.length() == 0 ? null : enFields.toString() );
		fields.add( enEnFields.length() == 0 ? null : enEnFields.toString() );
		return fields;
	}

	private Document loadMovie(final String id, final String languageCode, final String country, final StringBuffer errorBuffer) {
		final DiscDataClient.Command command = DiscDataClient.Command.CommandLoadMovieWithPersonalData;
		final String actorsCount = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
		final DiscDataClient client = new DiscDataClient();
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("movieid", id);
		params.put("client_version", MyMoviesApp.versionName);
		params.put("languagecode", languageCode);
		params.put("country", TextUtils.isEmpty(country)?"Neutral":country);
		
		final Document doc = client.fetchDocument(command, params, errorBuffer, actorsCount);
		// A document is returned only when no error text was written; otherwise the result is
		// null.
		return doc!=null && errorBuffer.length() == 0?doc:null;
	}

	public void removeDiscItem(final String idOnServer, final boolean removeCover) {
		// get menu entry
		final MenuEntry entry = findBoxSet(idOnServer);
		// clear data
		synchronized(this){
			if (database != null) {
				try {
					String where;

					// get local id for disk
					final String discItemId = getDiscRowId(idOnServer);

					//
					//Start transaction
					//					
					database.beginTransaction();

					//
					// Delete disk information
					//
					where = "disc_item_id=?";
					final String[] discArgs = { String.valueOf(discItemId) };
					database.delete("items_genres", where, discArgs);
					database.delete("persons", where, discArgs);
					database.delete("discs", where, discArgs);
					database.delete("categories", where, discArgs);

					database.delete("audiotracks", where, discArgs);
					database.delete("studios", where, discArgs);
					database.delete("subtitles", where, discArgs);
					database.delete("watched_events", where, discArgs);
					database.delete("disc_item_episodes", where, discArgs);
					database.delete("disc_items_types", where, discArgs);
					database.delete("disc_items_digital_copies", where, discArgs);

					if (removeCover) {
						deleteCoverFiles(idOnServer);
					}

					//
					// Delete main disk item
					//
					final String[] idArgs = { String.valueOf(idOnServer) };
					where = "id_on_server=?";
					// The item is deleted both by its server id and by its local id, because the
					// given id may be either one.
					database.delete("disc_items", where, idArgs);
					
					
					where = "local_id=?";
					database.delete("disc_items", where, idArgs);

					//
					//End transaction
					//					
					database.setTransactionSuccessful();
				}
				catch (final SQLException e) {
				} 
				finally {
					database.endTransaction();
				}
			}
		}
		
		// The menu is updated even if the database was closed or the delete failed.
		syncItemLinks(entry);
		updateParentSelection(entry);
	}
	
	public interface ResultCallback {
		void onResult(String results, String key); 
		void onWatchedEventsSyncFailed(String error);
	}
	//</editor-fold>

	public Cursor queryDiscItems(HashMap<String, String> filter){
		String stmt = "";
		StringBuilder stmtFilter = new StringBuilder();
		// The placeholders are ordered by keySet() and the bound values by values(). For a HashMap
		// both views iterate in the same order, which keeps each key aligned with its value.
		Iterator<String> i = filter.keySet().iterator();
		String[] columnNames = filter.values().toArray(new String[filter.size()]);
		while (i.hasNext()) {
			if (stmtFilter.length() > 0) {
				stmtFilter.append(" AND ");
			}
			String key = i.next();
			String s = key + " = ?";
			stmtFilter.append(s);
		}
		stmt = "SELECT id_on_server, serie_item_id_on_server, movie_item_id_on_server, " +
                "title, sort_title, description, _collection_num, groups.name_internal as group_name," +
                " countries.name as country_name," +
				" disc_item_types.name as disk_type, barcode, original_title," +
				" production_year, running_time, rating, disc_items.ROWID as id," +
				" group_concat(genres.name, ', ') as genres, release_date," +
				" aspect_ratio, video_standard, parental_rating, parental_description, imdb_id," +
				" extra_features, _personal, _lent_to, _lent_due, _title, _sort_title, _condition," +
				" _location, _rating, _tags, _exclude_online_collection, _exclude_mobile_software," +
				" _invisible_to_friends, _notes, _purchase_date, _purchase_price, _purchase_curr," +
				" _purchase_place, _value_date, _value_price, _value_curr, edition, is3D, media_type, " +
				"is_local, local_id, work_as_tvseries, parent_id_on_server, is_box_set, " +
                "is_box_set_on_server, is_box_set_parent_in_collection, mastered_in_4K, cover_type, " +
                "_checked, slip_cover" +
				" FROM disc_items" +
				" LEFT JOIN items_genres ON items_genres.disc_item_id = disc_items.ROWID" +
				" LEFT JOIN groups ON groups.ROWID = disc_items._group_id" +
				" LEFT JOIN disc_item_types ON disc_item_types.ROWID = disc_items.disc_item_type_id" +
				" LEFT JOIN countries ON countries.ROWID = disc_items.country_id" +
				" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
				" WHERE " + stmtFilter +
				" GROUP BY disc_items.ROWID";

		// This returns null when no database is open. The caller owns the cursor and must close
		// it.
		synchronized(this){
			Cursor cursor = null;
			if (database != null) {
				cursor = database.rawQuery(stmt, columnNames);
			}
			return cursor;
		}
	}

    public String fetchCoverImage(String id, CoverSize coverSize, StringBuffer error, boolean force) {
		if (force) {
			deleteCoverFiles(id);
		}
		Cursor cursor = null;
		synchronized(this) {
			if (database != null) {
				String[] params = new String[]{id};
				String sql = "SELECT language FROM serie_items WHERE id_on_server = ?";
				cursor = database.rawQuery(sql, params);
			}
		}
		String language = "en";
		// This falls back to "en" when the series has no local row or no database is open. The
		// cursor is closed only when a row was read.
		if (cursor != null && cursor.moveToNext()) {
			language = cursor.getString(cursor.getColumnIndex("language"));
			cursor.close();
		}
		HashMap<String, String> result = DataLoader.loadSeriesPoster(id, language, error);
		// A null result from the poster loader means the load failed, and the reason is left in
		// error.
		if (result == null) return null;
		String fileName = null;
		int imageSize = coverSize.getId();
		if (coverSize == CoverSize.MEDIUM) {
			fileName = firstNonEmpty(result.get("Medium"), result.get("MediumFile"));
		} else if (coverSize == CoverSize.FULL_SIZE) {
			fileName = result.get("File");
		} else {
			fileName = firstNonEmpty(result.get("BigThumb"), result.get("BigThumbFile"));
		}
		String outputFileName = "";
		// An empty string is returned, not null, when the response carries no file name for the
		// requested size.
		if (!TextUtils.isEmpty(fileName)) {
			// The output file is named "<id>_<size>_front.jpg", so each cover size is cached
			// separately.
			outputFileName = AppSettings.getInstance().getCoversPath() + File.separator + id + "_" + imageSize + "_front.jpg";
			CoverBitmaps.downloadFile(fileName, outputFileName);
		}
		return outputFileName;
	}

    public void saveEpisode(Document episode, boolean personal) {
		String[] contentValues = parseEpisodeFields(episode);
		// personalContentValues is only built and used when personal is true.
		String[] personalContentValues = personal ? parseEpisodeValues(episode) : null;
		ArrayList<String[]> remotes = parseRemoteIds(episode);
		ArrayList<String[]> persons = parsePersons(episode);
		synchronized(this) {
			if (database != null) {
				// The transaction is committed only if every statement succeeds. An SQLException
				// is logged and everything done so far is rolled back.
				database.beginTransaction();
				try {
					database.execSQL("UPDATE episode_items SET rating = ?, season_number = ?," +
							" episode_number = ?, production_code = ?, absolut_number = ?," +
							" dvddisc_id = ?, dvdseason = ?, dvdepisode_number = ?," +
							" dvdchater = ?, data_changed = ?, first_aired = ?," +
							" first_aired_country = ?, data_loaded = ?," +
							" country_first_aired = ?, country_country_id =" +
							" (SELECT ROWID FROM countries WHERE name=?)," +
							" country_data_changed = ?, description = ?, title = ?, " +
                            "sort_title = ?, language = ?, language_data_changed = ?, " +
                            "language_data_changed_en = ?, en_fields = ?, serie_item_id_on_server = ?" +
							" WHERE id_on_server = ?", contentValues);
					if (personal) {
						database.execSQL("UPDATE episode_items SET _is_in_database = ?, _rating = ?," +
								" _added_date = ?," +
								" _title_locations = ?, _online = ?, _data_changed = ?, _is_in_collection = ? " +
								" WHERE id_on_server = ?", personalContentValues);
					}
					// Index 24 of contentValues is the final WHERE argument, id_on_server, which
					// is used to look up the local ROWID for the child tables.
					String rowId = findRowIdOnServer("episode_items", contentValues[24]);
					// The remotes and persons rows for this episode are replaced wholesale:
					// deleted first, then re-inserted inside the same transaction, so a failure
					// rolls back both steps.
					database.delete("remotes", "episode_item_id=\"" + rowId + "\"", null);
					String remotesInsertSQL = "INSERT INTO remotes (episode_item_id, name, id) VALUES (" +
							rowId + ", ?, ?)";
					for (int i = 0; i < remotes.size(); i++) {
						database.execSQL(remotesInsertSQL, remotes.get(i));
					}
					database.delete("persons", "episode_item_id=\"" + rowId + "\"", null);
					String personsInsertSQL = "INSERT INTO persons (episode_item_id, name, type, role) VALUES (" +
							rowId + ", ?, ?, ?)";
					for (int i = 0; i < persons.size(); i++) {
						database.execSQL(personsInsertSQL, persons.get(i));
					}
					database.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("SQL error: ", e.getMessage());
				} finally {
					database.endTransaction();
				}
			}
		}
	}
    public StringBuilder syncWatchedEvents(String tableName, ArrayList<Edition> editions, String id, String server_id, ResultCallback listener) {
		ResponseParser.Command addCommand, removeCommand;
		String key_id, parameter;
		if (tableName.equals("disc_items")) {
			addCommand = ResponseParser.Command.CommandAddTitleWatched;
			removeCommand = ResponseParser.Command.CommandRemoveTitleWatched;
			key_id = "disc_item_id";
			parameter = "titleid";
		} else
		if (tableName.equals("movie_items")) {
			addCommand = ResponseParser.Command.CommandAddMovieWatched;
			removeCommand = ResponseParser.Command.CommandRemoveMovieWatched;
			key_id = "movie_item_id";
			parameter = "movieid";
		} else
		if (tableName.equals("episode_items")) {
			addCommand = ResponseParser.Command.CommandAddEpisodeWatched;
			removeCommand = ResponseParser.Command.CommandRemoveEpisodeWatched;
			key_id = "episode_item_id";
			parameter = "episodeid";
		} else {
			addCommand = null;
			removeCommand = null;
			key_id = null;
			parameter = null;
		}

		ArrayList<Edition> localEvents = getWatchedEvents(id, key_id);
		if (tableName.equals("episode_items")) {
			boolean loadPrivate = false;
			for (Edition e: localEvents) {
				if (TextUtils.isEmpty(e.title)) {
					loadPrivate = true;
					// Only one blank title is needed to trigger the reload, so the scan stops at
					// the first match.
					break;
				}
			}
			if (loadPrivate) {
				loadEpisodePersonalData(server_id, new StringBuffer());
			}
		}

		// The list is read again because the personal-data load above may have rewritten this
		// item's watched_events rows.
		localEvents = getWatchedEvents(id, key_id);
		ArrayList<Edition> remoteEvents = new ArrayList<>();
		// The remote list is reconciled against the local one. A local event that matches a remote
		// edition (compareTo == 0) is removed from localEvents, and each match consumes one local
		// entry, so duplicates pair up one to one. Whatever is left in localEvents is sent as a
		// removal, and the unmatched editions become additions.
		if (editions != null) {
			for (Edition e: editions) {
				boolean add = true;
				Iterator<Edition> it = localEvents.iterator();
				while (it.hasNext()) {
					if (e.compareTo(it.next()) == 0) {
						it.remove();
						add = false;
						break;
					}
				}
				if (add) {
					remoteEvents.add(e);
				}
			}
		}
		StringBuffer error = new StringBuffer();
		ResponseParser parser = new ResponseParser();
		SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
		HashMap<String, String> result = null;
		// Removals go to the server before additions. The first error reported in the shared error
		// buffer aborts the whole sync with null, and the local table is left untouched.
		for (Edition e: localEvents) {
			HashMap<String, String> params = new HashMap<>();
			params.put(parameter, server_id);
			// Event dates are held as epoch milliseconds in Edition.order and sent in US-locale
			// 12-hour form. For example, 0 becomes "1/1/1970 12:00:00 AM" in UTC, and the exact
			// text depends on the device time zone.
			params.put("datewatched", format.format(new Date(e.order)));
			params.put("name", e.title);
			result = parser.requestMap(removeCommand, params, error);
			if (error.length() != 0) {
				if (listener != null) {
					listener.onWatchedEventsSyncFailed(error.toString());
				}
				return null;
			}
		}
		for (Edition e: remoteEvents) {
			HashMap<String, String> params = new HashMap<>();
			params.put(parameter, server_id);
			params.put("datewatched", format.format(new Date(e.order)));
			params.put("name", e.title);
			params.put("notes", e.subtitle);
			params.put("how", e.filename);
			result = parser.requestMap(addCommand, params, error);
			if (error.length() != 0) {
				if (listener != null) {
					listener.onWatchedEventsSyncFailed(error.toString());
				}
				return null;
			}		
		}

		// This stays null when no database is open. Otherwise it collects each added title
		// prefixed by ", ", so adding "A" and "B" yields ", A, B".
		StringBuilder title = null;
		String insertSQL = "INSERT INTO watched_events (" + key_id + ", date, name, notes, how) VALUES (?, ?, ?, ?, ?)";		
		synchronized(this) {
			if (database != null) {
				database.beginTransaction();
				try {
					for (Edition e: localEvents) {
						// Local rows are deleted by owner id, name and the raw millisecond date,
						// which is the same value the add path stores in watched_events.date.
						database.delete("watched_events", key_id + "=? AND name=? AND date=?",
								new String[] {String.valueOf(id), String.valueOf(e.title), String.valueOf(e.order)});
					}
					title = new StringBuilder("");
					for (Edition e: remoteEvents) {
						title.append(", " + e.title);
						database.execSQL(insertSQL, new String[] {id, String.valueOf(e.order), e.title, e.subtitle, e.filename});
					}
					// result holds the response of the last server call that ran. It is null when
					// both lists were empty, and in that case _data_changed is not updated.
					if (result != null) {
						String date = result.get("PersonalDataChanged");
						// A missing PersonalDataChanged leaves date as the literal null, so the
						// UPDATE sets the column to SQL NULL rather than to a quoted string.
						if (date != null) {
							date = "'" + escapeSql(date) + "'";
						}
						database.execSQL("UPDATE " + tableName + " SET _data_changed=" + date + " WHERE id_on_server='" + escapeSql(server_id) + "'");
					}
					database.setTransactionSuccessful();
				} catch(Exception e) {
				} finally {
					database.endTransaction();
				}
			}
		}
		if (result != null) {
			String date = result.get("SynchronizedDate");
			AppSettings.getInstance().setSynchronizedDate(date);
		}
		return title;
	}

	public boolean downloadEpisodeImage(Document xml, String hash, boolean saveHash) {
		NodeList images = xml.getElementsByTagName("Image");
		// When there are no Image elements, nothing is downloaded and the call still counts as
		// success.
		if (images.getLength() > 0) {
			String file = XmlUtils.getAttribute(images.item(0), "File", "");
			String val = XmlUtils.getAttribute(images.item(0), "Hash", "");
			String base = XmlUtils.getAttribute(images.item(0), "EpisodeGuid", "");
			// The guid is used as a file name, so any path separator in it makes the method refuse
			// the image and return false.
			if (!isPlainFileName(base)) {
				return false;
			}
			String outputFile = AppSettings.getInstance().getCoversPath() + File.separator + base + "_2_front.jpg";
			// The image is only downloaded when its server hash differs from the known one. The
			// new hash is stored only after the download succeeds.
			if (!val.equals(hash)) {
				if (!CoverBitmaps.downloadFile(file, outputFile)) {
					return false;
				}
				if (saveHash) {
					setEpisodeImageHash(base, val);
				}
			}
		}
		return true;
	}

	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	public boolean loadEpisodePersonalData(String id, StringBuffer error) {
		// ActorsCount defaults to "10" and is passed through to the fetch.
		String count = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
		DiscDataClient client = new DiscDataClient();
		HashMap<String, String> params = new HashMap<>();
		params.put("episodeid", id);
		Document xml = client.fetchDocument(DiscDataClient.Command.CommandLoadEpisodePersonalData, params, error, count);
		if (error.length() != 0) {
			return false;
		}
		// A null document with no error is treated as success and leaves the local data as it is.
		if (xml == null) {
			return true;
		}
		String[] personalContentValues = parseEpisodeValues(xml);
		ArrayList<Edition> events = parsePersonalEvents(xml);
		String episodeId = id;
		synchronized(this) {
			if (database != null) {			
				database.beginTransaction();
				try {
					String rowId = findRowIdOnServer("episode_items", episodeId);
					database.execSQL("UPDATE episode_items SET _is_in_database = ?, _rating = ?," +
							" _added_date = ?," +
							" _title_locations = ?, _online = ?, _data_changed = ?, _is_in_collection = ? " +
							" WHERE id_on_server = ?", personalContentValues);
					// The episode's watched events are replaced wholesale with the server's list,
					// in the same transaction as the personal-field update.
					database.execSQL("DELETE FROM watched_events WHERE episode_item_id = ?", new String[]{rowId});
					for (Edition e: events) {
						String[] eventParams = new String[]{rowId, e.title, e.filename, e.subtitle, String.valueOf(e.order)};
						database.execSQL("INSERT INTO watched_events (episode_item_id, name, how, notes, date) VALUES (?, ?, ?, ?, ?)",
								eventParams);
					}
					database.setTransactionSuccessful();
				} catch (Exception e) {
                } finally {
					database.endTransaction();
				}
			}
		}
		return true;
	}


    /**
     * Fetches one movie from the server and rewrites its local row and child rows. Returns false
     * only when the server reports an error, and appends that error to errorMessage. Returns true
     * when no document comes back, and also after a write attempt, whatever that attempt's
     * outcome.
     */
    private boolean refreshMovie(String movieId, String languageCode, String country, StringBuffer errorMessage)
    {
        List<String> fields;

        int actorLimit = AppSettings.getInstance().getActorsCount();
        boolean result = false;

        StringBuffer stringBuffer = new StringBuffer();
        DiscDataClient discDataClient = new DiscDataClient();

        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("movieid", movieId);
        parameters.put("client_version", MyMoviesApp.versionName);
        parameters.put("languagecode", languageCode);

        // A missing or empty country is sent as "Neutral", so the server always receives a country
        // value.
        if (TextUtils.isEmpty(country))
        {
            country = "Neutral";
        }

        parameters.put("country", country);

        // The request always sends an actor limit of "0". The configured actor count goes to
        // fetchDocument as a separate argument.
        parameters.put("actorlimit", "0");


        Document document = discDataClient.fetchDocument(DiscDataClient.Command.CommandLoadMovie, parameters, stringBuffer, String.valueOf(actorLimit));

        // The error buffer is checked before the document. Any error text wins, even if a document
        // was also returned.
        if (stringBuffer.length() != 0)
        {
            errorMessage.append(stringBuffer.toString());
            result = false;
        } else
        {
            // A null document with no error text counts as success, and the database is left
            // untouched.
            if (document == null)
            {
                result = true;
            } else
            {
                NodeList list = document.getElementsByTagName("Movie");
                Node movie = list.item(0);

                MovieItem movieItem = new MovieItem(movieId);
                DataLoader.applyMovieNode(movieItem, movie);

                // The order of movieToFields must match the placeholders in the UPDATE below.
                // movieId is appended last so it binds to "WHERE id_on_server = ?".
                fields = movieToFields(movieItem);
                fields.add(movieId);

                // Every use of the database handle is guarded by this object's lock. A null handle
                // means every write is skipped silently.
                synchronized (this)
                {
                    if (database != null)
                    {
                        // The local rowid is looked up before any deletion. The child tables are
                        // keyed by movie_item_id, not by the server id.
                        String movieRowid = getMovieRowId(movieId);

                        try
                        {
                            // All child rows of the movie are cleared in one transaction. The
                            // inserts further down can then rebuild them without duplicating old
                            // rows.
                            database.beginTransaction();

                            database.delete("items_genres", "movie_item_id=\"" + movieRowid + "\"", null);
                            database.delete("persons", "movie_item_id=\"" + movieRowid + "\"", null);
                            database.delete("remotes", "movie_item_id=\"" + movieRowid + "\"", null);
                            database.delete("production_companies", "movie_item_id=\"" + movieRowid + "\"", null);
                            database.delete("production_countries", "movie_item_id=\"" + movieRowid + "\"", null);
                            database.delete("spoken_languages", "movie_item_id=\"" + movieRowid + "\"", null);
                            database.delete("categories", "movie_item_id=\"" + movieRowid + "\"", null);
                            database.delete("watched_events", "movie_item_id=\"" + movieRowid + "\"", null);

                            database.setTransactionSuccessful();
                        } catch (SQLException ex)
                        {
                            Log.e("SQL error: ", ex.getMessage());
                        } finally
                        {
                            database.endTransaction();
                        }
                        try
                        {
                            // The row is updated in place, so the rowid stays stable. Child rows
                            // deleted above are re-linked to it by movieRowid.
                            database.execSQL(
                                    "UPDATE movie_items SET id_on_server = ?, original_title = ?, " +
                                            "running_time = ?, rating = ?, " +
                                            "budget = ?, revenue = ?, " +
                                            "production_year = ?, status = ?, " +
                                            "adult = ?, data_changed = ?, " +
                                            "country_release_date = ?, country_website = ?, " +
                                            "country_country_id = (SELECT ROWID FROM countries WHERE name=?), country_parental_rating = ?, " +
                                            "country_parental_description = ?, country_data_changed = ?, " +
                                            "country_data_changed_neutral = ?, neutral_fields = ?, " +
                                            "description = ?, title = ?, " +
                                            "sort_title = ?, tagline = ?, " +
                                            "youtube_trailer_id = ?, language = ?, " +
                                            "language_data_changed = ?, language_data_changed_en = ?, " +
                                            "en_fields = ? WHERE id_on_server = ?", fields.toArray());



                            // Builds a comma-separated list of quoted, escaped genre names for the
                            // IN clause. For genres A and B this gives 'A','B'. With no genres the
                            // list is empty.
                            String sel = "";

                            for (int i = 0; i < movieItem.getGenres().size(); i++)
                            {
                                sel += ("'" + escapeSql(movieItem.getGenres().get(i)) + "'");

                                if (i < movieItem.getGenres().size() - 1)
                                {
                                    sel += ",";
                                }
                            }

                            // Genres are linked by name lookup. Names that have no match in the
                            // genres table are dropped without notice.
                            String genreIns = "INSERT INTO items_genres (disc_item_id, " +
                                    "serie_item_id, " +
                                    "movie_item_id, " +
                                    "genre_id ) SELECT null, null, " +
                                    "" + movieRowid + ", " +
                                    "ROWID FROM genres WHERE name IN (" + sel + ")";

                            database.execSQL(genreIns);

                            genreIns = "INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (null, " +
                                    "null, " + movieRowid + ", ?, ?)";


                            // Each extra-field entry is stored as a remote id, with the key as the
                            // name and the value as the id.
                            for (Map.Entry<String, String> entry : movieItem.getExtraFields().entrySet())
                            {
                                database.execSQL(genreIns, new String[]{entry.getKey(), entry.getValue()});
                            }

                            String personIns = "INSERT INTO persons (movie_item_id, name, type, role) VALUES (" + movieRowid + ", ?, ?, ?)";

                            for (int i = 0; i < movieItem.getPersons().size(); i++)
                            {
                                database.execSQL(personIns, new String[]{
                                        movieItem.getPersons().get(i).getLabel(),
                                        String.valueOf(movieItem.getPersons().get(i).getOrder().getValue()),
                                        movieItem.getPersons().get(i).getSortKey()});
                            }

                            String categoryIns = "INSERT INTO categories (movie_item_id, name) VALUES (" + movieRowid + ", ?)";

                            for (int i = 0; i < movieItem.getCategories().size(); i++)
                            {
                                database.execSQL(categoryIns, new String[]{movieItem.getCategories().get(i)});
                            }

                            String watchedIns = "INSERT INTO watched_events (movie_item_id, date, name, notes) VALUES (" + movieRowid + ", ?, ?, ?)";

                            for (int i = 0; i < movieItem.getWatchedEvents().size(); i++)
                            {
                                database.execSQL(watchedIns, new String[]{String.valueOf(movieItem.getWatchedEvents().get(i).order),
                                        movieItem.getWatchedEvents().get(i).title, movieItem.getWatchedEvents().get(i).subtitle});
                            }

                            // The list index is stored as "sort", so rows can be read back in
                            // server order. For example, the first entry gets sort "0".
                            String companyIns = "INSERT INTO production_companies (movie_item_id, name, sort) VALUES (" + movieRowid + ", ?, ?)";

                            for (int i = 0; i < movieItem.getProductionCompanies().size(); i++)
                            {
                                database.execSQL(companyIns, new String[]{movieItem.getProductionCompanies().get(i), String.valueOf(i)});
                            }

                            String countryIns = "INSERT INTO production_countries (movie_item_id, name, sort) VALUES (" + movieRowid + ", ?, ?)";

                            for (int i = 0; i < movieItem.getWriters().size(); i++)
                            {
                                database.execSQL(countryIns, new String[]{movieItem.getWriters().get(i), String.valueOf(i)});
                            }

                            String languageIns = "INSERT INTO spoken_languages (movie_item_id, name, sort) VALUES (" + movieRowid + ", ?, ?)";

                            for (int i = 0; i < movieItem.getCast().size(); i++)
                            {
                                database.execSQL(languageIns, new String[]{movieItem.getCast().get(i), String.valueOf(i)});
                            }


                        } catch (Exception ignored)
                        {
                        }
                    }
                }

                result = true;
            }
        }

        return result;
    }



    /**
     * Returns the Genre names under the first Genres element as a quoted, escaped list for use in
     * an IN clause. For example, Drama and War give 'Drama', 'War'. If the element has no Genre
     * children, the result is an empty string.
     */
    private String buildGenreList(Document document)
    {
        StringBuilder sel = new StringBuilder("");
        NodeList list = document.getElementsByTagName("Genres");
        Node parentNode = list.item(0);
        NodeList childNodes = parentNode.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++)
        {
            Node node = childNodes.item(i);

            if (node.getNodeName().equalsIgnoreCase("Genre"))
            {
                NamedNodeMap attributes = node.getAttributes();
                sel.append((sel.length() > 0 ? ", " : "") + "'" + escapeSql(attributes.getNamedItem("Name").getNodeValue()) + "'");
            }
        }


        return sel.toString();
    }


    /**
     * Returns person rows for one item, or null when there is no database. A personType of -1
     * means all types. idName is placed into the SQL as a column name, so it must be a real
     * persons column such as movie_item_id or serie_item_id.
     */
    public Cursor getPersons(String itemId, String idName, int personType)
    {
        Cursor persons = null;

        String sql = "";
        String[] params;

        if (personType == -1)
        {
            params = new String[1];
        } else
        {
            params = new String[2];
        }

        params[0] = itemId;

        if (personType == -1)
        {
            sql = "SELECT name, type, role FROM persons WHERE " + idName + " = ?";
        } else
        {
            sql = "SELECT name, type, role FROM persons WHERE " + idName + " = ? AND type = ?";

            params[1] = String.valueOf(personType);
        }

        synchronized (this)
        {
            if (database != null)
            {
                persons = database.rawQuery(sql, params);
            }
        }

        return persons;
    }

    /**
     * Returns category names for one item, or null when there is no database. idname is placed
     * into the SQL as a column name.
     */
    public Cursor getCategories(String idname, String itemId)
    {
        Cursor categories;

        String sql = "SELECT name FROM categories WHERE " + idname + " = ?";

        synchronized (this)
        {
            if (database != null)
            {
                categories = database.rawQuery(sql, new String[]{itemId});
            } else
            {
                categories = null;
            }
        }

        return categories;
    }

    /**
     * Writes the selected, checked and hidden flags as "1" or "0". They go into the columns
     * is_box_set, is_box_set_on_server and is_box_set_parent_in_collection, in that order. The key
     * must be last because it binds the WHERE clause.
     */
    public boolean updateDiscFlags(MenuEntry movieItem)
    {
        boolean result = false;

        ArrayList<String> fields = new ArrayList<>();

        fields.add((movieItem.isSelected() ? "1" : "0"));
        fields.add((movieItem.isChecked() ? "1" : "0"));
        fields.add((movieItem.isHidden() ? "1" : "0"));
        fields.add(movieItem.getKey());



        synchronized (this)
        {
            if (database != null)
            {
                database.beginTransaction();
                try
                {
                    database.execSQL("UPDATE disc_items SET is_box_set = ?, is_box_set_on_server = ?, is_box_set_parent_in_collection = ? WHERE id_on_server = ?", fields.toArray());
                    database.setTransactionSuccessful();
                } catch (SQLException ex)
                {
                    Log.e("SQL error: ", ex.getMessage());
                } finally
                {
                    // Only a failure to close the transaction is reported as false
                    try
                    {
                        database.endTransaction();
                        result = true;
                    } catch (Exception e)
                    {
                        return false;
                    }
                }
            } else
            {
                // With no open database, the call still reports success.
                result = true;
            }
        }

        return result;
    }



    public ArrayList<String> getTitles(Context context, boolean ucfirst)
    {
        return getGenreNames(context, ucfirst, true);
    }


    /**
     * Returns the display names of group keys that have an entry in the name map. The output
     * follows the order of getGroupKeys. Keys with no name are dropped.
     */
    public ArrayList<String> getMappedTitles(Context context)
    {
        HashMap<String, String> groupsMap;

        groupsMap = getGroupNames(context);

        ArrayList<String> keys = getGroupKeys();
        ArrayList<String> mappedGroups = new ArrayList<>();

        // Keep only the keys that have a name in the map
        for (String key : keys)
        {
            if (groupsMap.containsKey(key))
            {
                mappedGroups.add(groupsMap.get(key));
            }
        }

        return mappedGroups;
    }

    /**
     * Downloads front and back covers at the size for coverSide. Returns null when the cover list
     * could not be loaded. Files are named <id>_<size>_front.jpg and <id>_<size>_back.jpg. For
     * example, id 42 at size 300 gives 42_300_front.jpg.
     */
    public String downloadCover(String movieId, CoverSize coverSide, boolean bIsFront, StringBuffer errorMessage, boolean deleteOld)
    {
        String url = "";

        if (deleteOld)
        {
            // Old cover files are removed before the download, so a failed fetch leaves no cover
            // files for this id.
            deleteCoverFiles(movieId);
        }

        String fileName = "";

        HashMap<String, String> coverFiles = DataLoader.loadDiscCovers(movieId, errorMessage);

        String coverUrl;
        String url2;
        int coverSize;

        if (coverFiles == null)
        {
            url = null;
        } else
        {
            if (coverSide == CoverSize.MEDIUM)
            {
                coverUrl = coverFiles.get("Medium");
                url2 = coverFiles.get("MediumBack");

                coverSize = coverSide.getId();
            } else if (coverSide == CoverSize.FULL_SIZE)
            {
                coverUrl = coverFiles.get("Zoomable");
                url2 = coverFiles.get("ZoomableBack");

                coverSize = coverSide.getId();
            } else
            {
                coverUrl = coverFiles.get("BigThumb");
                url2 = coverFiles.get("BigThumbBack");

                coverSize = coverSide.getId();
            }

            if (coverUrl != null && !coverUrl.equals(""))
            {
                fileName = AppSettings.getInstance().getCoversPath() + File.separator + movieId + "_" + coverSize + "_front.jpg";
                CoverBitmaps.downloadFile(coverUrl, fileName);
            }


            // When there is no back URL, url keeps its starting value of "", not null.
            if (url2 != null && !url2.equals(""))
            {
                url = AppSettings.getInstance().getCoversPath() + File.separator + movieId + "_" + coverSize + "_back.jpg";
                CoverBitmaps.downloadFile(url2, url);
            }

            // true returns the back cover path, false the front cover path
            if (!bIsFront)
            {
                url = fileName;
            }
        }

        return url;
    }

    /**
     * Returns the distinct positive, non-empty values of one column across several tables. The
     * UNION removes values that appear in more than one table. For example, tables a and b holding
     * {1,2} and {2,3} give three ids. The result is empty for null table names, an empty query
     * result, or no database.
     */
    public long[] getDistinctLongValues(String[] sTableNames, String sColumnName)
    {
        String sql = "";
        long[] ret = new long[0];
        long[] bs;
        Cursor cursor;

        if (sTableNames == null)
        {
            bs = new long[0];
        } else
        {
            // Column and table names are placed into the SQL directly. Only the filter values are
            // fixed here.
            String sWhere = " WHERE " + sColumnName + " IS NOT NULL AND " + sColumnName + " IS NOT '' AND " + sColumnName + " > 0 ";

            for (int i = 0; i < sTableNames.length; i++)
            {
                if (i == 0)
                {
                    sql += "SELECT DISTINCT " + sColumnName + " from " + sTableNames[i] + sWhere;
                } else
                {
                    sql += " UNION SELECT DISTINCT " + sColumnName + " from " + sTableNames[i] + sWhere;
                }
            }

            synchronized (this)
            {
                if (database != null)
                {
                    cursor = database.rawQuery(sql, null);
                } else
                {
                    cursor = null;
                }
            }

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {

                    ret = new long[cursor.getCount()];
                    int index = 0;

                    do
                    {
                        ret[index] = cursor.getLong(0);
                        index++;
                    } while (cursor.moveToNext());

                    cursor.close();
                }
            }

            bs = ret;
        }

        return bs;
    }


    /**
     * Loads a series with personal data and inserts it, along with its genres, remotes, persons,
     * categories and episodes. If the series is already stored, the method returns true at once
     * and makes no request.
     */
    public boolean refreshSeries(String seriesId, String languageCode, String country, StringBuffer errorMessage)
    {
        if (isSerie(seriesId))
        {
            return true;
        }

        ArrayList<String> fields;
        String vales = "";

        String actors_count = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");

        DiscDataClient discDataClient = new DiscDataClient();

        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("seriesid", seriesId);
        parameters.put("client_version", MyMoviesApp.versionName);
        parameters.put("languagecode", languageCode);
        parameters.put("country", country);

        Document document = discDataClient.fetchDocument(DiscDataClient.Command.CommandLoadSeriesWithPersonalData, parameters, errorMessage, actors_count);

        if (errorMessage.length() != 0)
        {
            return false;
        }

        if (document == null)
        {
            return true;
        }


        // A null poster hash means failure, and the error is already in errorMessage. An empty
        // hash is stored as SQL NULL instead of an empty string.
        String poserHash = resolvePosterHash(document, getSerieImageHash(seriesId), ItemKind.TV_SERIES, "", "", errorMessage);
        if (poserHash == null)
        {
            return false;
        } else
        {
            if (poserHash.length() == 0)
            {
                poserHash = null;
            }
        }

        fields = parseSerie(document);
        fields.addAll(parseSeriesPersonal(document));
        // _posterHash follows the 37 values bound before it in the INSERT below
        fields.add(37, poserHash);

        vales = buildGenreList(document);
        ArrayList<String[]> remotes = parseRemoteIds(document);
        ArrayList<String[]> persons = parsePersons(document);
        ArrayList<String> categories = readCategories(document);

        String serieRowid = null;

        synchronized (this)
        {
            if (database != null)
            {
                database.beginTransaction();
                try
                {
                    // The parsed series fields plus the personal fields must line up one-to-one
                    // with these placeholders. Three of the placeholders are subqueries that turn
                    // a country or group name into a rowid.
                    database.execSQL(
                            "INSERT INTO serie_items (id_on_server, running_time, disc_running_time, " +
                                    "rating, network, first_aired, " +
                                    "status, air_time, country_id, " +
                                    "data_changed, country_first_aired, country_air_day, " +
                                    "country_air_time, country_running_time, country_parental_rating, " +
                                    "country_status, country_network, country_country_id, " +
                                    "country_data_changed, country_data_changed_neutral, description, " +
                                    "title, sort_title, language, " +
                                    "language_data_changed, language_data_changed_en, neutral_fields, " +
                                    "en_fields, _rating, _disc_connected, " +
                                    "_online, _added_date, _group_id, " +
                                    "_collection_num, _only_on_disc_item, _last_episode_added, " +
                                    "_last_episode_personal_data_changed, _posterHash, _data_changed," +
                                    "_notes, _tags, _title, " +
                                    "_sort_title, _exclude_online_collection, _invisible_to_friends, " +
                                    "_type) " +
                                    "VALUES (?, ?, ?, " +
                                    "?, ?, ?, " +
                                    "?, ?, (SELECT ROWID FROM countries WHERE name=?), " +
                                    "?, ?, ?, " +
                                    "?, ?, ?, " +
                                    "?, ?, (SELECT ROWID FROM countries WHERE name=?), " +
                                    "?, ?, ?, " +
                                    "?, ?, ?, " +
                                    "?, ?, ?, " +
                                    "?, ?, ?, " +
                                    "?, ?, (SELECT ROWID FROM groups WHERE name_internal=?), " +
                                    "?, ?, ?, " +
                                    "?, ?, ?, " +
                                    "?, ?, ?, " +
                                    "?, ?, ?, " +
                                    "?)", fields.toArray());
                    // The new rowid is read inside the same transaction and lock, so it belongs to
                    // the row that was just inserted.
                    serieRowid = getLastSerieItemId();
                    String genreIns = "INSERT INTO items_genres (disc_item_id, serie_item_id, genre_id ) SELECT null, " + serieRowid + ", ROWID FROM genres WHERE name IN (" + vales + ")";
                    database.execSQL(genreIns);
                    genreIns = "INSERT INTO remotes (serie_item_id, episode_item_id, name, id) VALUES (" + serieRowid + ", null, ?, ?)";

                    for (int i = 0; i < remotes.size(); i++)
                    {
                        database.execSQL(genreIns, remotes.get(i));
                    }

                    String personIns = "INSERT INTO persons (serie_item_id, name, type, role) VALUES (" + serieRowid + ", ?, ?, ?)";

                    for (int i = 0; i < persons.size(); i++)
                    {
                        database.execSQL(personIns, persons.get(i));
                    }

                    String categoryIns = "INSERT INTO categories (serie_item_id, name) VALUES (" + serieRowid + ", ?)";

                    for (int i = 0; i < categories.size(); i++)
                    {
                        database.execSQL(categoryIns, new String[]{categories.get(i)});
                    }

                    database.setTransactionSuccessful();
                } catch (SQLException ex)
                {
                    Log.e("SQL error: ", ex.getMessage());
                } finally
                {
                    database.endTransaction();
                }
            }
        }

        // Episodes are loaded only after a successful insert, and outside the lock. If the
        // transaction failed, serieRowid is still null and episode loading is skipped.
        if (serieRowid != null)
        {
            saveSeriesEpisodes(serieRowid, seriesId, errorMessage);
        }


        return true;
    }


    /**
     * Downloads only the front poster, in the language stored for this id. Returns the local file
     * path, or null when there is no URL or the poster list could not be loaded. MEDIUM and
     * thumbnail sizes fall back to the "...File" key when the first key is empty.
     */
    public String downloadFrontCover(String sIDOnServer, CoverSize coverSide, StringBuffer errorMessage, boolean deleteOld)
    {
        String url = null;

        String coverUrl;
        int coverSize;

        if (deleteOld)
        {
            deleteCoverFiles(sIDOnServer);
        }

        HashMap<String, String> coverFiles = DataLoader.loadMoviePoster(sIDOnServer, getMovieLanguage(sIDOnServer), errorMessage);

        if (coverFiles != null)
        {
            if (coverSide == CoverSize.MEDIUM)
            {
                coverUrl = firstNonEmpty(coverFiles.get("Medium"), coverFiles.get("MediumFile"));
            } else if (coverSide == CoverSize.FULL_SIZE)
            {
                coverUrl = coverFiles.get("File");
            } else
            {
                coverUrl = firstNonEmpty(coverFiles.get("BigThumb"), coverFiles.get("BigThumbFile"));
            }

            if (!TextUtils.isEmpty(coverUrl))
            {
                coverSize = coverSide.getId();
                url = AppSettings.getInstance().getCoversPath() + File.separator + sIDOnServer + "_" + coverSize + "_front.jpg";
                CoverBitmaps.downloadFile(coverUrl, url);
            }
        }


        return url;

    }

    /**
     * A null table means disc_items. A dueDate of 0 is stored as an empty string, not as "0".
     */
    public void setLentTo(String table, String item_id, String whom, long dueDate)
    {
        if (table == null)
        {
            table = "disc_items";
        }

        String due = "";

        if (dueDate != 0)
        {
            due += dueDate;

        }

        synchronized (this)
        {
            if (database != null)
            {
                database.execSQL("Update " + table + " Set _lent_to='" + escapeSql(whom) + "', _lent_due='" + due + "' Where id_on_server='" + escapeSql(item_id) + "'");
            }
        }
    }

    /**
     * Runs the sync on its own named thread, so the caller returns at once. The result is reported
     * through the callback from that thread, not the caller's thread.
     */
    public void updateWatchedEvents(final String rowid, final ArrayList<Edition> events, final String diaryEntryUrl, final String revision, final ResultCallback callback)
    {
        Thread t = new Thread(null, new Runnable()
        {
            @Override
            public void run()
            {
                StringBuilder result = null;

                result = syncWatchedEvents(rowid, events, diaryEntryUrl, revision, callback);

                reportResult(rowid, callback, result);
            }
        }, "Update watched events");

        t.start();
    }

    /**
     * A null value leaves the text "null" in the SQL, so the column is set to SQL NULL. Any other
     * value is escaped and quoted. The field and table names are placed into the SQL directly.
     */
    public void updateField(String table, String item_id, String field, String value)
    {
        if (table == null)
        {
            table = "disc_items";
        }

        synchronized (this)
        {
            if (database != null)
            {
                if (value != null)
                {
                    value = "'" + escapeSql(value) + "'";
                }

                database.execSQL("Update " + table + " Set " + field + "=" + value + " Where id_on_server='" + escapeSql(item_id) + "'");
            }
        }
    }



    /**
     * Each key=value pair is written followed by a comma, and the last comma is cut off before the
     * WHERE clause. A null value becomes SQL NULL, as in updateField.
     */
    public void updateFields(String table, String item_id, HashMap<String, String> values)
    {
        if (table == null)
        {
            table = "disc_items";
        }

        synchronized (this)
        {
            if (database != null)
            {
                StringBuilder sVal = new StringBuilder("Update " + table + " Set");

                for (String key : values.keySet())
                {
                    String val = escapeSql(values.get(key));

                    if (val != null)
                    {
                        val = "'" + val + "'";
                    }

                    sVal.append(" " + key + "=" + val + ",");

                }

                database.execSQL("" + sVal.substring(0, sVal.length() - 1) + " WHERE id_on_server='" + escapeSql(item_id) + "'");
            }
        }
    }

	private boolean addMovieToUser(UpdateRequest request) {
		StringBuffer errorMessage = new StringBuffer();
		// request.notes carries the disc title id. If no disc item row is found, nothing is sent
		// and the result is true.
		Cursor cursor = getInstance().queryDiscItem(request.notes);
		if (cursor != null && cursor.moveToNext()) {
			String languageCode = 
					AppSettings.getInstance().getDeviceLanguageCode();
			String country =
					AppSettings.getInstance().getCountry();
			String disctitleId = request.notes;
			String group = cursor.getString(cursor.getColumnIndex("group_name"));
			ResponseParser responseParser = new ResponseParser();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("movieid", request.id);
			params.put("titleid", disctitleId);
			params.put("group", group);
			params.put("country", country);
			params.put("languagecode", languageCode);
			responseParser.requestDocument(ResponseParser.Command.CommandAddMovieFromDiscTitleToUser, 
					params, errorMessage);
			// A server error is reported only through errorMessage. When the message is non-empty,
			// the movie is not stored locally.
			if (!TextUtils.isEmpty(errorMessage.toString())) {
				return false;
			} else {
				return storeMovie(request.id, languageCode, country, errorMessage);
			}
		}
		return true;
	}

	/**	 
	 * Applies the update actions of the request to one item.
	 */
	public boolean processUpdate(UpdateRequest request, StringBuffer errorMessage) {
		boolean result;
		
		boolean updateItemProfileData = request.actions.contains(UpdateType.UPDATE_ITEM_PROFILE_DATA);
		boolean updatePersonalData = request.actions.contains(UpdateType.UPDATE_PERSONAL_DATA);
		boolean updateCoversData = request.actions.contains(UpdateType.UPDATE_COVERS_DATA);
		
		// Profile data alone is refreshed in place. Personal data alone is pulled from the server.
		// With both, the item is deleted and stored again. With neither, the result is false, but
		// covers may still download.
		if (updateItemProfileData && !updatePersonalData) {
			result = refreshMovie(request.id, request.languageCode, request.title, errorMessage);
			if (!result)
				return false;
		} else if (!updateItemProfileData && updatePersonalData) {
			result = updateMovieFromServer(request.id);
		} else if (updateItemProfileData && updatePersonalData) {			
			// request.title is passed as the third argument here, while addMovieToUser passes the
			// country in that position.
			deleteMovie(request.id, false);
			result = storeMovie(request.id, request.languageCode, request.title, errorMessage);
			if (!result)
				return false;
		} else {
			result = false;
		}
		
		if (updateCoversData) {
			// The cover size comes from the preference stored under key "1" and falls back to
			// THUMBNAIL. A cover download failure adds to errorMessage but does not change the
			// result.
			final CoverSize coverSize = CoverSize.fromId(AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId()));
			MovieDatabase.getInstance().downloadFrontCover(request.id, coverSize, errorMessage, true);
		}

		return result;
	}
	
	private ArrayList<HashMap<String, String>> trimToLimit(
			ArrayList<HashMap<String, String>> elements, boolean loading, boolean applyLimit) {
		// Trimming happens only once the list has at least adLevel entries. Movies and series that
		// are only disc-connected are dropped from the kept set. Other types are dropped as well.
		if (applyLimit && elements.size() >= MyMoviesApp.editionLimit) {
			// Count the entries of each type that may be kept
			int numTitles = 0, numMovies = 0, numSeries = 0;
			Iterator<HashMap<String, String>> i1 = elements.iterator();
			while (i1.hasNext()) {
				HashMap<String, String> element = i1.next();
				String type = element.get("Type");
				if ("Title".equals(type)) {
					++numTitles;
				} else if ("Movie".equals(type)) {
					if ("False".equals(element.get("OnlyDiscConnected")))
						++numMovies;
				} else if ("Serie".equals(type)) {
					if ("False".equals(element.get("OnlyDiscConnected")))
						++numSeries;
				}
			}
			// Series and movies are capped at 10 each. Titles fill the remaining room up to
			// adLevel. For example, with adLevel 50, 30 movies, 5 series and 60 titles, this gives
			// 10 movies, 5 series and 35 titles.
			if (numSeries > 10)
				numSeries = 10;
			int totalMovies = numMovies;
			if (numMovies > 10)
				numMovies = 10;
			
			if (numSeries + numMovies + numTitles > MyMoviesApp.editionLimit) {
				numTitles = MyMoviesApp.editionLimit - numSeries - numMovies;
			}
			// When the capped counts fall short of adLevel, movies take the rest. Because
			// numMovies is then at most adLevel, the limit is replaced by the full count of movies
			// that are not only disc-connected.
			if (numSeries + numMovies + numTitles < MyMoviesApp.editionLimit) {
				numMovies = MyMoviesApp.editionLimit - numTitles - numSeries;
				if (numMovies <= MyMoviesApp.editionLimit)
					numMovies = totalMovies;
			}
			ArrayList<HashMap<String, String>> shortenedElements = new ArrayList<HashMap<String, String>>(MyMoviesApp.editionLimit);
			Iterator<HashMap<String, String>> i2 = elements.iterator();
			while (i2.hasNext()) {
				HashMap<String, String> element = i2.next();
				String type = element.get("Type");
				if ("Title".equals(type)) {
					if (numTitles > 0) {
						shortenedElements.add(element);
						--numTitles;
					}
				} else if ("Movie".equals(type)) {
					if (numMovies > 0 && "False".equals(element.get("OnlyDiscConnected"))) {
						shortenedElements.add(element);
						--numMovies;
					}
				} else if ("Serie".equals(type)) {
					if (numSeries > 0 && "False".equals(element.get("OnlyDiscConnected"))) {
						shortenedElements.add(element);
						--numSeries;
					}
				}
			}
			// Listeners are notified only when the shortened list still reaches adLevel.
			if (shortenedElements.size() >= MyMoviesApp.editionLimit) {
				notifyLoadingChanged(loading);
			}
			elements = shortenedElements;
		}
		return elements;
	}

	private ArrayList<HashMap<String, String>> fetchCollectionElements(StringBuffer error, StringBuffer warningMessage) {
		ResponseHandler dataClient = new ResponseHandler(null);
		// The timeout is 120000, which is two minutes if the unit is milliseconds.
		dataClient.setTimeout(120000);
		HashMap<String, String> params = new HashMap<String, String>(1);
		ArrayList<HashMap<String, String>> result = dataClient.execute(
				ResponseHandler.ResponseCommand.GetElementsInCollectionSimple, params, error, warningMessage);
		// A null return means the request failed and error explains why. Warnings alone do not
		// cause null.
		if (error.length() != 0)
			return null;

		return result;
	}

	private String[] parseEpisodeFields(Document doc) {
		// The array holds exactly 25 entries, and its order must match the column order of
		// whatever SQL binds it.
		String[] fields = new String[25];
		Node node = doc.getElementsByTagName("Episode").item(0);
		Node englishNode = doc.getElementsByTagName("EnglishPart").item(0);
		int index = 0;
		fields[index++] = XmlUtils.getAttribute(node, "Rating", null);
		fields[index++] = XmlUtils.getAttribute(node, "SeasonNumber", null);
		fields[index++] = XmlUtils.getAttribute(node, "EpisodeNumber", null);
		fields[index++] = XmlUtils.getAttribute(node, "ProductionCode", null);
		fields[index++] = XmlUtils.getAttribute(node, "AbsoluteNumber", null);
		fields[index++] = XmlUtils.getAttribute(node, "DVDDiscId", null);
		fields[index++] = XmlUtils.getAttribute(node, "DVDSeason", null);
		fields[index++] = XmlUtils.getAttribute(node, "DVDEpisodeNumber", null);
		fields[index++] = XmlUtils.getAttribute(node, "DVDChapter", null);
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "GlobalDataChanged", null));
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "FirstAired", null));
		fields[index++] = XmlUtils.getAttribute(node, "FirstAiredCountry", null);
		// This is a fixed value at position 12.
		fields[index++] = "1";
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "CountryFirstAired", null));
		String value = XmlUtils.getAttribute(node, "Country", null);
		// "Neutral" is stored as null, meaning no country.
		fields[index++] = "Neutral".equals(value) ? null : value;
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "CountryDataChanged", null));
		// Empty values fall back to the English part; the fields taken from it are listed in buf.
		StringBuilder buf = new StringBuilder();
		value = XmlUtils.getAttribute(node, "Description", null);
		// These calls use a null default, so a missing Description attribute throws here rather
		// than falling back.
		if (value.length() == 0) {
			value = XmlUtils.getAttribute(englishNode, "Description", null);
			if (value.length() != 0)
				buf.append("description");
			else 
				value = null;
		}
		fields[index++] = value;

		value = XmlUtils.getAttribute(node, "EpisodeName", null);
		if (value.length() == 0) {
			value = XmlUtils.getAttribute(englishNode, "Name", null);
			if (value.length() != 0)
				buf.append(buf.length() == 0 ? "title" : ",title");
			else 
				value = null;
		}
		fields[index++] = value;

		value = XmlUtils.getAttribute(node, "EpisodeSortName", null);
		if (value.length() == 0) {
			value = XmlUtils.getAttribute(englishNode, "Sortname", null);
			if (value.length() != 0)
				buf.append(buf.length() == 0 ? "sort_title" : ",sort_title");
			else 
				value = null;
		}
		fields[index++] = value;
		
		// The language defaults to "en" when the attribute is absent.
		fields[index++] = XmlUtils.getAttribute(node, "LanguageCode", "en");
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "LanguageDataChanged", null));
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(englishNode, "LanguageDataChanged", null));
		// The list is null when no field was taken from the English part, and "description,title"
		// when both of those were.
		fields[index++] = buf.length() == 0 ? null : buf.toString();

		fields[index++] = XmlUtils.getAttribute(node, "SeriesId", null);
		fields[index++] = XmlUtils.getAttribute(node, "Id", null);
		
		return fields;
	}

	private boolean saveSeriesEpisodes(String seriesRowId, String seriesOnServerRowId, StringBuffer errorMessage) {

		String actorsCount = AppSettings.getInstance().getPreferences()
				.getString("ActorsCount", "10");

		DiscDataClient dataClient = new DiscDataClient();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("seriesid", seriesOnServerRowId);

		Document doc = dataClient.fetchDocument(
				DiscDataClient.Command.CommandGetUserTVSeriesEpisodesWithTitles,
				params, errorMessage, actorsCount);
		if (errorMessage.length() != 0)
			return false;
		// A missing document with no error message counts as success with nothing to store.
		if (doc == null)
			return true;
		
		ArrayList<String[]> parsed = parseEpisodeNodes(seriesOnServerRowId, doc);
		// Watched flags are read by position from every "Episode" element in the document, while
		// parsed skips other child nodes of "Episodes". The two lists only line up when the
		// episodes come in the same order and no other "Episode" elements come before them.
		ArrayList<Boolean> seenEvents = readWatchedFlags(doc, parsed.size());

		synchronized (this) {
			if (database != null) {
				database.beginTransaction();
				try {
					// seriesRowId is joined into the SQL text rather than bound. The 20
					// placeholders must match the 20 entries of each parseEpisodeNodes array, in
					// the same order, with country_country_id resolved from the country name by a
					// subselect.
					String insertSeries = "INSERT INTO episode_items (serie_item_id, id_on_server, season_number, episode_number, data_changed, first_aired, first_aired_country, country_first_aired, country_country_id, country_data_changed, title, sort_title, language, language_data_changed, language_data_changed_en, en_fields, _is_in_collection, _is_in_database, _online, _data_changed, serie_item_id_on_server) VALUES ("
							+ seriesRowId
							+ ", ?, ?, ?, ?, ?, ?, ?, (SELECT ROWID FROM countries WHERE name=?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					for (int i = 0; i < parsed.size(); ++i) {
						// Each row is inserted before its watched event so findRowIdOnServer can
						// look up the new local row id by its server id, which is fields[0].
						// Reordering these steps would leave the event with no episode row to
						// point at.
						database.execSQL(insertSeries, parsed.get(i));
						String episodeRowId = findRowIdOnServer("episode_items", parsed.get(i)[0]);
						if (seenEvents.get(i)) {
							database.execSQL("INSERT INTO watched_events (episode_item_id, date) VALUES (?, 0)",
									new String[] {episodeRowId});
						}
						
					}
					// Without this call endTransaction rolls back. An SQLException is only logged,
					// so the method still returns true even though no episodes were stored.
					database.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("SQL error: ", e.getMessage());
				} finally {
					database.endTransaction();
				}
			}
		}
		// Personal data is loaded after the transaction and outside the lock, and only for watched
		// episodes. Its errors are added to errorMessage, but they do not change the return value.
		for (int i = 0; i < parsed.size(); ++i) {
			if (seenEvents.get(i))
				loadEpisodePersonalData(parsed.get(i)[0], errorMessage);
		}
		return true;
	}

	private ArrayList<String[]> parseEpisodeNodes(String seriesIdOnServer, Document doc) {
		ArrayList<String[]> parsed = new ArrayList<String[]>();
		NodeList episodes = doc.getElementsByTagName("Episodes")
				.item(0).getChildNodes();
		for (int i = 0; i < episodes.getLength(); ++i) {
			Node node = episodes.item(i);
			if (!node.getNodeName().equalsIgnoreCase("Episode"))
				continue;
			NamedNodeMap attributes = node.getAttributes();
			// The array holds 20 entries, one per "?" in the insert in saveSeriesEpisodes. Every
			// attribute read here must be present, or getNamedItem returns null and this throws.
			String[] fields = new String[20];
			int index = 0;
			fields[index++] = attributes.getNamedItem("Id").getNodeValue();
			fields[index++] = attributes.getNamedItem("SeasonNumber").getNodeValue();
			fields[index++] = attributes.getNamedItem("EpisodeNumber").getNodeValue();
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("GlobalDataChanged").getNodeValue());
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("FirstAired").getNodeValue());
			fields[index++] = attributes.getNamedItem("FirstAiredCountry").getNodeValue();
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("CountryFirstAired").getNodeValue());
			String value = attributes.getNamedItem("Country").getNodeValue();
			fields[index++] = "Neutral".equals(value) ? null : value;
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("CountryDataChanged").getNodeValue());
			// Empty values fall back to the English names; the fields taken from them are listed in buf.
			StringBuilder buf = new StringBuilder();
			value = attributes.getNamedItem("Name").getNodeValue();
			if (value.length() == 0) {
				value = attributes.getNamedItem("EnglishName").getNodeValue();
				if (value.length() != 0)
					buf.append("title");
				else 
					value = null;
			}
			fields[index++] = value;

			value = attributes.getNamedItem("SortName").getNodeValue();
			if (value.length() == 0) {
				value = attributes.getNamedItem("EnglishSortName").getNodeValue();
				if (value.length() != 0)
					buf.append(buf.length() == 0 ? "sort_title" : ",sort_title");
				else 
					value = null;
			}
			fields[index++] = value;
			
			fields[index++] = attributes.getNamedItem("LanguageCode").getNodeValue();
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("LanguageDataChanged").getNodeValue());
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("EnglishPartChanged").getNodeValue());
			fields[index++] = buf.length() == 0 ? null : buf.toString();

			// Personal attributes
			fields[index++] = attributes.getNamedItem("InCollection").getNodeValue().equals("True") ? "1" : "0";
			fields[index++] = attributes.getNamedItem("InDatabase").getNodeValue().equals("True") ? "1" : "0";
			fields[index++] = attributes.getNamedItem("Online").getNodeValue().equals("True") ? "1" : "0";
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("PersonalDataChanged").getNodeValue());
			fields[index++] = seriesIdOnServer;
			parsed.add(fields);
		}
		return parsed;
	}

	private ArrayList<Boolean> readWatchedFlags(Document doc, int episodesCount) {
		ArrayList<Boolean> seenEvents = new ArrayList<Boolean>(episodesCount);
		NodeList episodes = doc.getElementsByTagName("Episode");
		for (int i = 0; i < episodesCount; ++i) {
			Node node = episodes.item(i);
			NamedNodeMap attributes = node.getAttributes();
			seenEvents.add("True".equals(attributes.getNamedItem("Watched").getNodeValue()));
		}
		return seenEvents;
	}

	/**
	 * The download is tried up to three times. An error is appended only on the third failure, so
	 * at most one message is added. The body is fully buffered in memory before the file is
	 * written, so an empty file can remain if the connection fails after createNewFile.
	 */
	private void downloadFile(String urlString, String filename, StringBuffer errorMessage, String filePrefix, String fileId) {
		URL url;
		int failCount = 0;
		do {
			try {
				url = new URL(urlString);
				String parentDir = "";
				// A name without '/' gives an empty parent path.
				int parentDirPos = filename.lastIndexOf('/');
				if (parentDirPos >= 0)
					parentDir = filename.substring(0, parentDirPos);
				File dir = new File(parentDir);
				if (!dir.exists())
					dir.mkdirs();
				File file = new File(filename);
				if (!file.exists())
					file.createNewFile();
				URLConnection c = url.openConnection();
				InputStream is = c.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, 8192);

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				byte[] b = new byte[50];
				int read = 0;
				while ((read = bis.read(b, 0, b.length)) != -1) {
					out.write(b, 0, read);
				}

				byte[] by = out.toByteArray();

				FileOutputStream fos = new FileOutputStream(file);
				fos.write(by);
				fos.close();
				// break leaves the loop only after the file has been written.
				break;
			} catch (FileNotFoundException ex) {
				++failCount;
				if (failCount == 3)
					errorMessage.append(String.format(loadCoverFailed, filePrefix, fileId));
				continue;
			} catch (UnknownHostException ex) {
				++failCount;
				if (failCount == 3)
					errorMessage.append(connectionFailedPrompt);
				continue;
			} catch (IOException ex) {
				++failCount;
				if (failCount == 3) {
					// IOException covers both network and disk failures, so free space is checked
					// to pick between a general storage error and a full-storage error.
					if (hasFreeSpace(filename)) {
						errorMessage.append(storageProblemKey);
					} else {
						errorMessage.append(storageFullError);
					}
				}
				continue;
			} catch (Exception ex) {
				++failCount;
				if (failCount == 3)
					errorMessage.append(connectionFailedPrompt);
				continue;
			}
		} while (failCount < 3);		
	}
	
	private Cursor queryItems(boolean boxSetSearch, String filter) {
		// A null filter is treated as empty, which adds no LIKE conditions.
		if (filter == null)
			filter = "";
		
		int sortOrderInt = AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id);
		SortOption sort = SortOption.fromId(sortOrderInt);
		
		// Each COALESCE treats an empty string the same as a missing value, so a blank user
		// override (_title, _sort_title) falls back to the server value. Example: _title '' and
		// title 'Alien' give 'Alien'.
		String baseSelect = "SELECT disc_items.ROWID, _collection_num, id_on_server as _id," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN title='' OR title=null THEN NULL ELSE title END, " +
				"   title) as title," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
				"   title) as original_title," +
				" COALESCE(" +
				"   CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
				"   CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
				"   title) as sort_title," +
			" production_year, disc_item_type_id, is3D, mastered_in_4K, cover_type," +
			" _checked, null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, ifnull(_rating, rating) as rating, running_time, release_date," +
			" 0 as first_aired, 0 as country_first_aired, parental_rating," +
			" _added_date, _lent_to, _lent_due, _notes, _tags, countries.name as country_name" +
			", edition, _location, is_local, local_id, 0 as is_serie, covers_locked, disc_item_types.name as type_name, is_box_set" +
			", '' as language"; 

		// Under the category sort, an empty or missing category is replaced by 'zzzzzzzzzz' so
		// those rows compare after named categories. The other two branches use the same
		// placeholder so the union orders consistently.
		baseSelect += sort == SortOption.CATEGORY ? ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end) as categories_string" : ", group_concat(categories.name) as categories_string";
		
		StringBuilder whereSerieBase = FilterManager.getInstance().buildDiscItemQuery();
		StringBuilder sqlMovie = FilterManager.getInstance().buildListQuery();
		StringBuilder whereMovieBase = FilterManager.getInstance().buildQuery();
		
		// Every condition appended to these builders checks the length first so the first one is
		// prefixed with WHERE and later ones with AND. This depends on the FilterManager builders
		// returning either an empty string or one that already starts with WHERE.
		if (!TextUtils.isEmpty(filter)) {
			whereSerieBase.append(whereSerieBase.length() == 0 ? " WHERE " : " AND ");
			whereSerieBase.append("(original_title LIKE '%" + escapeSql(filter) + "%' OR ");
			whereSerieBase.append("_title LIKE '%" + escapeSql(filter) + "%' OR ");
			whereSerieBase.append("_notes LIKE '%" + escapeSql(filter) + "%' OR ");
			whereSerieBase.append("_tags LIKE '%" + escapeSql(filter) + "%' OR ");
			whereSerieBase.append("title LIKE '%" + escapeSql(filter) + "%')");
			sqlMovie.append(sqlMovie.length() == 0 ? " WHERE " : " AND ");
			sqlMovie.append("title LIKE '%" + escapeSql(filter) + "%'");
		}
		
		StringBuffer querySerie = new StringBuffer();
		StringBuffer fromSerie = new StringBuffer(" FROM serie_items" +
				" LEFT JOIN groups ON serie_items._group_id = groups.ROWID" +
				" LEFT JOIN countries ON countries.ROWID = CASE WHEN country_id IS NOT NULL THEN country_id ELSE country_country_id END" +
				" LEFT JOIN items_genres ON serie_items.ROWID = items_genres.serie_item_id " +
				" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
				" LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID");
		StringBuffer fromMovie = new StringBuffer(" FROM movie_items" +
				" LEFT JOIN groups ON movie_items._group_id = groups.ROWID" +
				" LEFT JOIN production_countries ON movie_items.ROWID = CASE WHEN production_countries.movie_item_id IS NOT NULL THEN production_countries.movie_item_id ELSE country_country_id END" +
				" LEFT JOIN countries ON countries.ROWID = country_country_id" +
				" LEFT JOIN production_companies ON production_companies.movie_item_id = movie_items.ROWID" +
				" LEFT JOIN spoken_languages ON spoken_languages.movie_item_id = movie_items.ROWID" +
				" LEFT JOIN items_genres ON movie_items.ROWID = items_genres.movie_item_id" +
				" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
				" LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID" +
				" LEFT JOIN categories ON categories.movie_item_id = movie_items.ROWID");

		// The "TVSeriesOnDisc" preference defaults to "DiscTitles". In that mode the series branch
		// excludes titles only on a disc item; otherwise the disc branch excludes entries marked
		// work_as_tvseries.
		boolean discTitles = "DiscTitles".equals(AppSettings.getInstance().getPreferences().getString("TVSeriesOnDisc", "DiscTitles"));
		if (discTitles) {
			sqlMovie.append(sqlMovie.length() == 0 ? " WHERE " : " AND ");
			sqlMovie.append("_only_on_disc_item = 0");
		} else {
			whereSerieBase.append(whereSerieBase.length() == 0 ? " WHERE " : " AND ");
			whereSerieBase.append("work_as_tvseries = 0");
		}
			
		{
			boolean nestBoxSets = AppSettings.getInstance().getPreferences().getBoolean("NestDiscTitleBoxSetsSetting", true);
			boolean displayBoxSetItself = AppSettings.getInstance().getPreferences().getBoolean("DisplayBoxSetContainerSetting", true);
			
			// Only the two agreeing combinations of the box-set settings add a condition; when
			// exactly one setting is on, the disc branch is not filtered by box-set state.
			if (nestBoxSets && displayBoxSetItself) { // nested and shown as containers: display the main box set item
				whereSerieBase.append(whereSerieBase.length() == 0 ? " WHERE " : " AND ");
				whereSerieBase.append("(parent_id_on_server = NULL OR is_box_set_parent_in_collection = 0)");
			} else if (!nestBoxSets && !displayBoxSetItself) { // neither nested nor shown as containers: hide all box sets
				whereSerieBase.append(whereSerieBase.length() == 0 ? " WHERE " : " AND ");
				whereSerieBase.append("is_box_set = 0");
			}
		}
			
		StringBuffer queryMovie = new StringBuffer();
		// Movie rows are grouped per movie_items.ROWID because the production_countries,
		// companies, languages, genres and categories joins repeat one movie for each matching
		// row.
		StringBuffer localQuery = new StringBuffer(" GROUP BY movie_items.ROWID ");
		String query;
		if (boxSetSearch) {
			query = buildQuery(querySerie, fromSerie, baseSelect,
					" FROM disc_items" +
					" LEFT JOIN groups ON disc_items._group_id = groups.ROWID" +
					" LEFT JOIN items_genres ON disc_items.ROWID = items_genres.disc_item_id" +
					" LEFT JOIN countries ON countries.ROWID = disc_items.country_id" +
					" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
					" LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID" +
					" LEFT JOIN categories ON categories.disc_item_id = disc_items.ROWID"
					, queryMovie, fromMovie, localQuery, whereSerieBase.toString());
		} else {
			query = baseSelect + " FROM disc_items" +
					" LEFT JOIN groups ON disc_items._group_id = groups.ROWID" +
					" LEFT JOIN items_genres ON disc_items.ROWID = items_genres.disc_item_id" +
					" LEFT JOIN countries ON countries.ROWID = disc_items.country_id" +
					" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
					" LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID" +
					" LEFT JOIN categories ON categories.disc_item_id = disc_items.ROWID"
					+ whereSerieBase + " GROUP BY disc_items.ROWID " + FilterManager.getInstance().buildCategoryHaving();
		}
		
		// With series not shown as disc titles and a box-set search, sort positions 2 to 5, 26 and
		// 27 also restrict the series branch's condition to _only_on_disc_item = 0. This must be
		// appended before selectSerie is built below, because that string reads sqlMovie at the
		// moment it is concatenated.
		if (!discTitles && boxSetSearch && (sortOrderInt >= 2 && sortOrderInt <= 5 || sortOrderInt == 26 || sortOrderInt == 27)) {
			sqlMovie.append(sqlMovie.length() == 0 ? " WHERE " : " AND ");
			sqlMovie.append("_only_on_disc_item = 0");
		}
		
		String selectSerie = "SELECT null, _collection_num, id_on_server as _id," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN title='' OR title=null THEN NULL ELSE title END, " +
				"   title) as title," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN title='' OR title=null THEN NULL ELSE title END, " +
				"   title) as original_title," +
				" COALESCE(" +
				"   CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
				"   CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
				"   title) as sort_title, 0 as production_year," +
				" 10 as disc_item_type_id, 0 as is3D, 0 as mastered_in_4K, null as cover_type," +
				" _checked, null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, ifnull(ifnull(_rating, rating), -1) as rating, running_time," +
				" null as release_date," +
				" first_aired, country_first_aired, country_parental_rating as parental_rating," +
				" _added_date, null as _lent_to, null as _lent_due, null as _notes, null as _tags, countries.name as country_name" +
				", null as edition, null as _location, null as is_local, null as local_id, 1 as is_serie, 0 as covers_locked, '" + serieTypeName + "' as type_name, 0 as is_box_set" +
				", language"
				+ (sort == SortOption.CATEGORY ? ", 'zzzzzzzzzz' as categories_string" : ", '' as categories_string")
				+ querySerie + fromSerie + sqlMovie
				+ " GROUP BY serie_items.ROWID " + FilterManager.getInstance().buildCategoryHavingSummary() + " UNION ALL ";
		
		// The free-text filter is applied to the movie branch only here, after selectSerie has
		// been built, so it does not change the series WHERE clause built from sqlMovie.
		if (!TextUtils.isEmpty(filter)) {
			whereMovieBase.append(whereMovieBase.length() == 0 ? " WHERE " : " AND ");
			whereMovieBase.append("(original_title LIKE '%" + escapeSql(filter) + "%' OR ");
			whereMovieBase.append("_title LIKE '%" + escapeSql(filter) + "%' OR ");
			whereMovieBase.append("_notes LIKE '%" + escapeSql(filter) + "%' OR ");
			whereMovieBase.append("_tags LIKE '%" + escapeSql(filter) + "%' OR ");
			whereMovieBase.append("title LIKE '%" + escapeSql(filter) + "%')");
		}
		
		// Movie rows always get the _only_on_disc_item = 0 condition, whatever the filter or
		// settings, so this branch never returns movie titles flagged as only on a disc item.
		StringBuilder whereMovie = whereMovieBase.append(whereMovieBase.length() == 0 ? " WHERE " : " AND ")
				.append("_only_on_disc_item = 0");
		
		// The final statement is three SELECTs joined by UNION ALL in a fixed order: series first,
		// then movie titles, then disc items. All three must list the same columns in the same
		// order, so a column added to one branch has to be added to the other two at the same
		// position.
		String sql = selectSerie + "SELECT null, _collection_num, id_on_server as _id," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN title='' OR title=null THEN NULL ELSE title END, " +
				"   title) as title," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
				"   title) as original_title," +
				" COALESCE(" +
				"   CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
				"   CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
				"   title) as sort_title," +
				" production_year, 11 as disc_item_type_id, 0 as is3D, 0 as mastered_in_4K, null as cover_type, _checked, _type, groups.name_internal as groups, replace(group_concat(DISTINCT genres.name), ',', ', ') as genres, ifnull(ifnull(_rating, rating), -1) as rating, running_time, country_release_date as release_date," +
				" 0 as first_aired, 0 as country_first_aired, country_parental_rating as parental_rating, _added_date, _lent_to, _lent_due, _notes, _tags, CASE WHEN production_countries.name IS NOT NULL THEN replace(group_concat(DISTINCT production_countries.name), ',', ', ') ELSE countries.name END as country_name, null as edition, _location, null as is_local, null as local_id, 0 as is_serie, 0 as covers_locked, '" + movieTypeName + "' as type_name, 0 as is_box_set" +
				", language"
				+ (sort == SortOption.CATEGORY ? ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end) as categories_string" : ", group_concat(case when categories.name = '' then '' else ifnull(categories.name, '') end) as categories_string")
				+ queryMovie + fromMovie + whereMovie + localQuery
				+ " " + FilterManager.getInstance().buildCategoryHavingSummary() + " UNION ALL " + query;

		// The query runs under this object's lock so a concurrent change to database cannot swap
		// it mid-call; when database is null the method returns null rather than a cursor, so
		// callers must handle null.
		synchronized (this) {
			Cursor cursor = null;
			if (database != null) {
				cursor = database.rawQuery(sql, null);
			}
			return cursor;
		}
	}

    /**
     * Each country carries three values: the stored English name, used by fromName; a string
     * resource for display; and a flag drawable. UNDEFINED and ANY both have an empty name and are
     * left out of the sorted list.
     */
    public enum Country {
        UNDEFINED("", R.string.empty_string, R.drawable.other),
        ANY("", R.string.any, R.drawable.other),
        ALBANIA("Albania", R.string.Albania, R.drawable.albania),
        ANDORRA("Andorra", R.string.Andorra, R.drawable.andorra),
        ARGENTINA("Argentina", R.string.Argentina, R.drawable.argentina),
        AUSTRALIA("Australia", R.string.Australia, R.drawable.australia),
        AUSTRIA("Austria", R.string.Austria, R.drawable.austria),
        BAHRAIN("Bahrain", R.string.Bahrain, R.drawable.bahrain),
        BELARUS("Belarus", R.string.Belarus, R.drawable.belarus),
        BELGIUM("Belgium", R.string.Belgium, R.drawable.belgium),
        BOSNIA_AND_HERZEGOVINA("Bosnia and Herzegovina", R.string.BosniaandHerzegovina, R.drawable.bosniaandherzegovina),
        BRAZIL("Brazil", R.string.Brazil, R.drawable.brazil),
        BULGARIA("Bulgaria", R.string.Bulgaria, R.drawable.bulgaria),
        CANADA("Canada", R.string.Canada, R.drawable.canada),
        CHINA("China", R.string.China, R.drawable.china),
        CROATIA("Croatia", R.string.Croatia, R.drawable.croatia),
        CYPRUS("Cyprus", R.string.Cyprus, R.drawable.cyprus),
        CZECH_REPUBLIC("Czech Republic", R.string.CzechRepublic, R.drawable.czechrepublic),
        DENMARK("Denmark", R.string.Denmark, R.drawable.denmark),
        EL_SALVADOR("El Salvador", R.string.ElSalvador, R.drawable.elsalvador),
        ESTONIA("Estonia", R.string.Estonia, R.drawable.estonia),
        FAROE_ISLANDS("Faroe Islands", R.string.FaroeIslands, R.drawable.faroeislands),
        FINLAND("Finland", R.string.Finland, R.drawable.finland),
        FRANCE("France", R.string.France, R.drawable.france),
        GEORGIA("Georgia", R.string.Georgia, R.drawable.georgia),
        GERMANY("Germany", R.string.Germany, R.drawable.germany),
        GIBRALTAR("Gibraltar", R.string.Gibraltar, R.drawable.gibraltar),
        GREECE("Greece", R.string.Greece, R.drawable.greece),
        GREENLAND("Greenland", R.string.Greenland, R.drawable.greenland),
        HONG_KONG_SAR("Hong Kong SAR", R.string.HongKongSAR, R.drawable.hongkongsar),
        HUNGARY("Hungary", R.string.Hungary, R.drawable.hungary),
        ICELAND("Iceland", R.string.Iceland, R.drawable.iceland),
        INDIA("India", R.string.India, R.drawable.india),
        INDONESIA("Indonesia", R.string.Indonesia, R.drawable.indonesia),
        IRAN("Iran", R.string.Iran, R.drawable.iran),
        IRAQ("Iraq", R.string.Iraq, R.drawable.iraq),
        IRELAND("Ireland", R.string.Ireland, R.drawable.ireland),
        ISRAEL("Israel", R.string.Israel, R.drawable.israel),
        ITALY("Italy", R.string.Italy, R.drawable.italy),
        JAPAN("Japan", R.string.Japan, R.drawable.japan),
        JORDAN("Jordan", R.string.Jordan, R.drawable.jordan),
        KOREA("Korea", R.string.Korea, R.drawable.korea),
        KOREA_NORTH("Korea, North", R.string.KoreaNorth, R.drawable.koreanorth),
        KUWAIT("Kuwait", R.string.Kuwait, R.drawable.kuwait),
        LATVIA("Latvia", R.string.Latvia, R.drawable.latvia),
        LEBANON("Lebanon", R.string.Lebanon, R.drawable.lebanon),
        LIECHTENSTEIN("Liechtenstein", R.string.Liechtenstein, R.drawable.liechtenstein),
        LITHUANIA("Lithuania", R.string.Lithuania, R.drawable.lithuania),
        LUXEMBOURG("Luxembourg", R.string.Luxembourg, R.drawable.luxembourg),
        MACEDONIA_F_Y_R_O("Macedonia, F.Y.R.O.", R.string.MacedoniaFYRO, R.drawable.macedoniafyro),
        MALTA("Malta", R.string.Malta, R.drawable.malta),
        MEXICO("Mexico", R.string.Mexico, R.drawable.mexico),
        MOLDOVA("Moldova", R.string.Moldova, R.drawable.moldova),
        MONACO("Monaco", R.string.Monaco, R.drawable.monaco),
        MONGOLIA("Mongolia", R.string.Mongolia, R.drawable.mongolia),
        NETHERLANDS("Netherlands", R.string.Netherlands, R.drawable.netherlands),
        NEW_ZEALAND("New Zealand", R.string.NewZealand, R.drawable.newzealand),
        NORWAY("Norway", R.string.Norway, R.drawable.norway),
        OMAN("Oman", R.string.Oman, R.drawable.oman),
        POLAND("Poland", R.string.Poland, R.drawable.poland),
        PORTUGAL("Portugal", R.string.Portugal, R.drawable.portugal),
        QATAR("Qatar", R.string.Qatar, R.drawable.qatar),
        ROMANIA("Romania", R.string.Romania, R.drawable.romania),
        RUSSIA("Russia", R.string.Russia, R.drawable.russia),
        SAN_MARINO("San Marino", R.string.SanMarino, R.drawable.sanmarino),
        SAUDI_ARABIA("Saudi Arabia", R.string.SaudiArabia, R.drawable.saudiarabia),
        SLOVAKIA("Slovakia", R.string.Slovakia, R.drawable.slovakia),
        SLOVENIA("Slovenia", R.string.Slovenia, R.drawable.slovenia),
        SOUTH_AFRICA("South Africa", R.string.SouthAfrica, R.drawable.southafrica),
        SPAIN("Spain", R.string.Spain, R.drawable.spain),
        SWEDEN("Sweden", R.string.Sweden, R.drawable.sweden),
        SWITZERLAND("Switzerland", R.string.Switzerland, R.drawable.switzerland),
        SYRIA("Syria", R.string.Syria, R.drawable.syria),
        TAIWAN("Taiwan", R.string.Taiwan, R.drawable.taiwan),
        TURKEY("Turkey", R.string.Turkey, R.drawable.turkey),
        UKRAINE("Ukraine", R.string.Ukraine, R.drawable.ukraine),
        UNITED_ARAB_EMIRATES("United Arab Emirates", R.string.UnitedArabEmirates, R.drawable.unitedarabemirates),
        UNITED_KINGDOM("United Kingdom", R.string.UnitedKingdom, R.drawable.unitedkingdom),
        UNITED_STATES("United States", R.string.UnitedStates, R.drawable.unitedstates),
        VATICAN_CITY("Vatican City", R.string.VaticanCity, R.drawable.vaticancity),
        YEMEN("Yemen", R.string.Yemen, R.drawable.yemen);

        public final int nameResId;
        public final int flagResId;
        public final String name;

        Country(final String _name, final int _nameResId, final int _flagResId) {
            nameResId = _nameResId;
            flagResId = _flagResId;
            name = _name;
        }

        /**
         * Compares ignoring case and skips UNDEFINED. Otherwise the empty input "" would match
         * UNDEFINED only by position, while ANY (whose name is also "") comes next. As a result,
         * "" returns ANY, and anything unknown returns UNDEFINED. A null argument never matches,
         * since equalsIgnoreCase is false for null, so null also gives UNDEFINED.
         */
        public static Country fromName(final String _name) {
            for (Country country : Country.values()) {
                if (country != Country.UNDEFINED && country.name.equalsIgnoreCase(_name)) {
                    return country;
                }
            }
            return Country.UNDEFINED;
        }

        /**
         * Returns every country except UNDEFINED and ANY, ordered by the localized name from the
         * given Context. It keys a TreeMap on that name, so two countries that translate to the
         * same string would leave only the later one in the list. The order is plain String
         * comparison, not locale-aware collation.
         */
        public static ArrayList<Country> getSortedCountries(final Context context) {
            final ArrayList<Country> sortedCountries = new ArrayList<>();
            final SortedMap<String, Country> sortedMap = new TreeMap<>();
            for (Country country : Country.values()) {
                if (country == Country.UNDEFINED || country == Country.ANY) {
                    // do nothing
                }
                else {
                    final String name = context.getString(country.nameResId);
                    sortedMap.put(name, country);
                }
            }
            for (final Map.Entry<String, Country> entry : sortedMap.entrySet()) {
                sortedCountries.add(entry.getValue());
            }
            return sortedCountries;
        }
    }

    /**
     * Each language carries a stored lower-case name, a short code, a display resource and a flag
     * drawable. Entries in the "Others" group use the generic flag. UNDEFINED has an empty name
     * and code, so lookups of "" resolve to it.
     */
    public enum Language {
        UNDEFINED("", "", R.string.empty_string, R.drawable.other),
        NEUTRAL("neutral", "neu", R.string.Neutral, R.drawable.other),
        ARABIC("arabic", "ar", R.string.Arabic, R.drawable.arabic),
        BULGARIAN("bulgarian", "bg", R.string.Bulgarian, R.drawable.bulgarian),
        MANDARIN("mandarin", "zh", R.string.Mandarin, R.drawable.mandarin),
        CZECH("czech", "cs", R.string.Czech, R.drawable.czech),
        CROATIAN("croatian", "hr", R.string.Croatian, R.drawable.croatian),
        DANISH("danish", "da", R.string.Danish, R.drawable.danish),
        DUTCH("dutch", "nl", R.string.Dutch, R.drawable.dutch),
        ENGLISH("english", "en", R.string.English, R.drawable.english),
        ESTONIAN("estonian", "et", R.string.Estonian, R.drawable.other),
        FAROESE("faroese", "fo", R.string.Faroese, R.drawable.other),
        FINNISH("finnish", "fi", R.string.Finnish, R.drawable.finnish),
        FRENCH("french", "fr", R.string.French, R.drawable.french),
        GERMAN("german", "de", R.string.German, R.drawable.german),
        GREEK("greek", "el", R.string.Greek, R.drawable.greek),
        /**
         * HEBREW_HE and HEBREW_IW share a name and a string resource, so showCode is set on both.
         * That way getDisplayName can tell them apart and getSortedLanguages does not collapse
         * them into one key.
         */
        HEBREW_HE("hebrew", "he", R.string.Hebrew, R.drawable.hebrew, true),
        HEBREW_IW("hebrew", "iw", R.string.Hebrew, R.drawable.hebrew, true),
        HINDI("hindi", "hi", R.string.Hindi, R.drawable.hindi),
        HUNGARIAN("hungarian", "hu", R.string.Hungarian, R.drawable.hungarian),
        ICELANDIC("icelandic", "is", R.string.Icelandic, R.drawable.icelandic),
        /**
         * Same pairing as the Hebrew entries: one shared name with two codes, so both entries set
         * showCode to keep their display names distinct.
         */
        INDONESIAN_ID("indonesian", "id", R.string.Indonesian, R.drawable.other, true),
        INDONESIAN_IN("indonesian", "in", R.string.Indonesian, R.drawable.other, true),
        ITALIAN("italian", "it", R.string.Italian, R.drawable.italian),
        JAPANESE("japanese", "ja", R.string.Japanese, R.drawable.japanese),
        KOREAN("korean", "ko", R.string.Korean, R.drawable.korean),
        LITHUANIAN("lithuanian", "lt", R.string.Lithuanian, R.drawable.other),
        NORWEGIAN("norwegian", "no", R.string.Norwegian, R.drawable.norwegian),
        POLISH("polish", "pl", R.string.Polish, R.drawable.polish),
        PORTUGUESE("portuguese", "pt", R.string.Portuguese, R.drawable.portuguese),
        ROMANIAN("romanian", "ro", R.string.Romanian, R.drawable.romanian),
        RUSSIAN("russian", "ru", R.string.Russian, R.drawable.russian),
        SERBIAN("serbian", "sr", R.string.Serbian, R.drawable.other),
        SLOVAKIAN("slovakian", "sk", R.string.Slovakian, R.drawable.other),
        SLOVENE("slovene", "sl", R.string.Slovene, R.drawable.slovene),
        SPANISH("spanish", "es", R.string.Spanish, R.drawable.spanish),
        SWEDISH("swedish", "sv", R.string.Swedish, R.drawable.swedish),
        TAGALOG("tagalog", "tl", R.string.Tagalog, R.drawable.tagalog),
        THAI("thai", "th", R.string.Thai, R.drawable.thai),
        TURKISH("turkish", "tr", R.string.Turkish, R.drawable.turkish),

        // Others
        MALAY("malay", "ms", R.string.Malay, R.drawable.other),
        LATVIAN("latvian", "lv", R.string.Latvian, R.drawable.other),
        UKRAINIAN("ukrainian", "uk", R.string.Ukrainian, R.drawable.other),
        TAMIL("tamil", "ta", R.string.Tamil, R.drawable.other),
        CATALAN("catalan", "ca", R.string.Catalan, R.drawable.other),
        TELUGU("telugu", "te", R.string.Telugu, R.drawable.other),
        MALAYALAM("malayalam", "ml", R.string.Malayalam, R.drawable.other),
        KANNADA("kannada", "kn", R.string.Kannada, R.drawable.other),
        BENGALI("bengali", "bn", R.string.Bengali, R.drawable.other),
        SERBOCROATIAN("serbocroatian", "sh", R.string.SerboCroatian, R.drawable.other),
        GUJARATI("gujarati", "gu", R.string.Gujarati, R.drawable.other),
        ESPERANTO("esperanto", "eo", R.string.Esperanto, R.drawable.other),
        VIETNAMESE("vietnamese", "vi", R.string.Vietnamese, R.drawable.other),
        KAZAKH("kazakh", "kk", R.string.Kazakh, R.drawable.other),
        MACEDONIAN("macedonian", "mk", R.string.Macedonian, R.drawable.other),
        ZULU("zulu", "zu", R.string.Zulu, R.drawable.other),
        TWI("twi", "tw", R.string.Twi, R.drawable.other),
        VOLAPUK("volapuk", "vo", R.string.Volapuk, R.drawable.other),
        ALBANIAN("albanian", "sq", R.string.Albanian, R.drawable.other),
        KHMER("khmer", "km", R.string.Khmer, R.drawable.other),
        BASQUE("basque", "eu", R.string.Basque, R.drawable.other),
        FARSI("farsi", "fa", R.string.Farsi, R.drawable.farsi),
        ;

        public final int nameResId;
        public final int flagResId;
        public final String name;
        public final String code;
        public final boolean showCode;

        Language(final String _name, final String _code, final int _nameResId, final int _flagResId) {
            this(_name, _code, _nameResId, _flagResId, false);
        }

        /**
         * Matches by name after lower-casing the input, so the match ignores case only because
         * every stored name is lower case. A null argument throws a NullPointerException rather
         * than returning UNDEFINED. The empty input "" matches UNDEFINED, which comes first in
         * declaration order. For names shared by two constants, such as "hebrew" or "indonesian",
         * the earlier one always wins: HEBREW_HE and INDONESIAN_ID.
         */
        public static Language fromName(final String _name) {
            for (Language language : Language.values()) {
                if (language.name.equals(_name.toLowerCase())) {
                    return language;
                }
            }
            return Language.UNDEFINED;
        }

        /**
         * Lower-cases the input before comparing, so "EN" and "en" both give ENGLISH. Both "he"
         * and "iw" resolve to Hebrew, and both "id" and "in" to Indonesian, each to its own
         * constant. A null code throws; an unknown code gives UNDEFINED.
         */
        public static Language fromCode(final String _code) {
            for (Language language : Language.values()) {
                if (language.code.equals(_code.toLowerCase())) {
                    return language;
                }
            }
            return Language.UNDEFINED;
        }

        Language(final String _name, final String _code, final int _nameResId, final int _flagResId, final boolean _showCode) {
            nameResId = _nameResId;
            flagResId = _flagResId;
            name = _name;
            code = _code;
            showCode = _showCode;
        }

        /**
         * Returns every language except UNDEFINED and NEUTRAL, ordered by the localized display
         * name. The map is keyed on that name, so two constants whose display names are equal keep
         * only the later one. This is why the paired Hebrew and Indonesian entries carry showCode:
         * "Hebrew (he)" and "Hebrew (iw)" stay separate keys. The ordering is TreeMap's natural
         * String order, which compares by character code, not by locale collation, so accented or
         * lower-case first letters can sort after "Z".
         */
        public static ArrayList<Language> getSortedLanguages(final Context context) {
            final ArrayList<Language> sortedLanguages = new ArrayList<>();
            final SortedMap<String, Language> sortedMap = new TreeMap<>();
            for (Language language : Language.values()) {
                if (language == Language.UNDEFINED || language == Language.NEUTRAL) {
                    // do nothing
                }
                else {
                    final String name = getDisplayName(context, language);
                    sortedMap.put(name, language);
                }
            }
            for (final Map.Entry<String, Language> entry : sortedMap.entrySet()) {
                sortedLanguages.add(entry.getValue());
            }
            return sortedLanguages;
        }

        /**
         * Appends the code only for entries with showCode set. For example, with an English name
         * resource, HEBREW_IW gives "Hebrew (iw)" while ENGLISH gives just "English".
         */
        public static String getDisplayName(final Context context, final Language language) {
            if (language.showCode) {
                return context.getString(language.nameResId) + " (" + language.code + ")";
            }
            else {
                return context.getString(language.nameResId);
            }
        }
    }

    /**
     * Audio formats, each with the channel layouts it can carry.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public enum AudioFormat {
        UNDEFINED("", new AudioChannels[]{}),
        DOLBY_DIGITAL("Dolby Digital",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1}),
        DOLBY_DIGITAL_SURROUND_EX("Dolby Digital Surround EX",
                new AudioChannels[]{AudioChannels._5_1, AudioChannels._6_1}),
        DOLBY_DIGITAL_PLUS("Dolby Digital Plus",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1, AudioChannels._7_1}),
        DOLBY_TRUE_HD("Dolby TrueHD",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._7_1}),
        DOLBY_ATMOS("Dolby Atmos",
                new AudioChannels[]{}),
        DOLBY_SURROUND("Dolby Surround",
                new AudioChannels[]{AudioChannels._3_0_MONO, AudioChannels._4_0}),
        DTS("DTS",
                new AudioChannels[] {AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1}),
        DTS_ES_MATRIX("DTS-ES Matrix",
                new AudioChannels[] {AudioChannels._6_1}),
        DTS_ES_DISCRETE("DTS-ES Discrete",
                new AudioChannels[] {AudioChannels._6_1}),
        DTS_HD_MASTER("DTS-HD Master",
                new AudioChannels[] {AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1,
                        AudioChannels._7_1}),
        DTS_HD_HIGH_RES("DTS-HD High Resolution",
                new AudioChannels[] {AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1,
                        AudioChannels._7_1}),
        DTS_X("DTS:X",
                new AudioChannels[] {}),
        DTS_HEADPHONE_X("DTS Headphone:X",
                new AudioChannels[] {}),
        AURO("Auro",
                new AudioChannels[] {AudioChannels._8_0, AudioChannels._8_1, AudioChannels._9_0, AudioChannels._9_1, AudioChannels._10_0, AudioChannels._10_1, AudioChannels._11_0,
                        AudioChannels._11_1, AudioChannels._13_0, AudioChannels._13_1}),
        MPEG_AUDIO("MPEG Audio",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO}),
        PCM_UNCOMPRESSED("PCM",
                new AudioChannels[]{AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1, AudioChannels._7_1}),
        OTHER("Other",
                new AudioChannels[] {AudioChannels._1_0, AudioChannels._2_0, AudioChannels._2_0_MONO, AudioChannels._3_0_MONO, AudioChannels._4_0, AudioChannels._5_1, AudioChannels._6_1, AudioChannels._7_1});

        public final List<AudioChannels> channels;
        public final String label;

        AudioFormat(final String _label, final AudioChannels[] _channels) {
            // The list is wrapped as unmodifiable because these enum constants are shared across
            // the whole process. If a caller changed the list, every later user would see the
            // change.
            channels = Collections.unmodifiableList(Arrays.asList(_channels));
            label = _label;
        }

        /**
         * Exact, case-sensitive match on the display label, for example "DTS:X" gives DTS_X.
         * Unknown, empty or null labels give UNDEFINED.
         */
        public static AudioFormat fromLabel(final String _label) {
            for (AudioFormat audioFormat : AudioFormat.values()) {
                if (audioFormat.label.equals(_label)) {
                    return audioFormat;
                }
            }
            return AudioFormat.UNDEFINED;
        }
    }

    /**
     * Each constant carries an explicit int so the stored value stays stable even if the constants
     * are reordered.
     */
    public enum PersonSortOrder {
        NAME_ASCENDING(0),
        NAME_DESCENDING(1),
        FEATURED_IN_ASCENDING(2),
        FEATURED_IN_DESCENDING(3);

        private int value;

        private PersonSortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to NAME_ASCENDING rather than failing, so any stored int maps
         * to a sort order.
         */
        public static PersonSortOrder fromValue(int value) {
            for (PersonSortOrder m : PersonSortOrder.values()) {
                if (m.getValue() == value)
                    return m;
            }
            return NAME_ASCENDING;
        }
    }

    public enum MediaFormat {
        /**
         * The empty label lets an empty or unknown format string round-trip to UNDEFINED.
         */
        UNDEFINED(""),
        AMAZON_INSTANT_VIDEO("Amazon Instant Video"),
        DIGITAL_COPY("Digital Copy"),
        GOOGLE_PLAY("Google Play"),
        ITUNES("iTunes"),
        LASER_DISC("LaserDisc"),
        NETFLIX("Netflix"),
        ULTRA_VIOLET("UltraViolet"),
        UMD("UMD"),
        VHS("VHS"),
        VIDEO_CD("Video CD"),
        VUDU("Vudu");

        private String label;

        private MediaFormat(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Matching is exact and case-sensitive; any label not listed, including null, yields
         * UNDEFINED. An empty label matches UNDEFINED itself through its "" label.
         */
        public static MediaFormat fromLabel(String label) {
            for (MediaFormat m : MediaFormat.values()) {
                if (TextUtils.equals(m.getLabel(), label))
                    return m;
            }
            return UNDEFINED;
        }
    }

    public enum DiscType {
        UNDEFINED(""),
        DVD("DVD"),
        HD_DVD("HD DVD"),
        BLU_RAY("Blu-ray"),
        /**
         * The leading underscore is needed because a Java identifier cannot start with a digit.
         */
        _4K_ULTRA_HD("4K Ultra HD");

        private String label;

        private DiscType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public static DiscType fromLabel(String label) {
            // Null and empty labels short-circuit to UNDEFINED before the loop; other unmatched
            // labels also end as UNDEFINED.
            if (TextUtils.isEmpty(label)) return UNDEFINED;
            for (DiscType m : DiscType.values()) {
                if (TextUtils.equals(m.getLabel(), label))
                    return m;
            }
            return UNDEFINED;
        }
    }

    public enum DataSource {
        UNDEFINED,
        DB,
        SERVER,
        PARAMETERS_MAP
    }

    public enum TrailerStatus {
        NO_TRAILER_EXISTS,
        EXISTS_MP4_TRAILER,
        EXISTS_YOUTUBE_TRAILER
    }
	
	public interface ProgressListener extends BaseListener {
		void onProgress(int total, int max);
		void onComplete();
		void onLoadError(String message);
		void onLoadStarted();
	}

    /**
     * Maps the numeric disc type code kept as text: 1 DVD, 2 HD DVD, 3 Blu-ray, 4 4K Ultra HD.
     * Empty, non-numeric or other values give UNDEFINED.
     */
    public DiscType toDiscType(String discItemDiscType)
    {
        if (TextUtils.isEmpty(discItemDiscType))
        {
            return DiscType.UNDEFINED;
        }

        int discItemDiscTypeInt = 0;

        try
        {
            discItemDiscTypeInt = Integer.parseInt(discItemDiscType);
        }
        catch (Exception ex)
        {
            return DiscType.UNDEFINED;
        }

        switch (discItemDiscTypeInt)
        {
            case 1:
                return DiscType.DVD;
            case 2:
                return DiscType.HD_DVD;
            case 3:
                return DiscType.BLU_RAY;
            case 4:
                return DiscType._4K_ULTRA_HD;
            default:
                return DiscType.UNDEFINED;
        }
    }

    /**
     * Any existing movies.sqlite at the database path is overwritten with the bundled asset. The
     * directory and file are created first if they are missing.
     */
    private void copyDatabaseFromAssets(Context context) throws IOException
    {
        File moviesDir = new File(AppSettings.getInstance().getDatabasePath());
        if (!moviesDir.exists())
        {
            moviesDir.mkdirs();
        }

        String outFileName = AppSettings.getInstance().getDatabasePath() + File.separator + "movies.sqlite";

        File moviesDb = new File(outFileName);
        if (!moviesDb.exists())
        {
            moviesDb.createNewFile();
        }

        InputStream myInput = context.getAssets().open("movies.sqlite");
        OutputStream myOutput = new FileOutputStream(outFileName);

        int length;
        byte[] buffer = new byte[1024];
        // Copies in 1 KB chunks until read returns no more bytes.
        while ((length = myInput.read(buffer)) > 0)
        {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    private String findRowIdOnServer(String tableName, String idOnServer)
    {
        // Returns "0" when no row matches, unlike findRowId, which returns "-1". The database must
        // already be open, because it is not checked for null here.
        String rowId = "0";
        // tableName is placed directly into the SQL. Only idOnServer is bound.
        String query = "SELECT ROWID as id from " + tableName + " WHERE id_on_server = ?";
        Cursor c = database.rawQuery(query, new String[]{idOnServer});
        if (c != null)
        {
            if (c.moveToNext())
            {
                rowId = c.getString(c.getColumnIndex("id"));
            }
            c.close();
        }
        return rowId;
    }

    public ArrayList<AbstractMap.SimpleEntry<String, Integer>> getRatingOptions(Context context, boolean isIncludeAny, boolean isTvSeries)
    {
        final ArrayList<AbstractMap.SimpleEntry<String, Integer>> ratings = new ArrayList<>();
        if (isIncludeAny)
        {
            // The "any" entry carries -1, so it cannot be confused with the rating values 1 to 8.
            ratings.add(new AbstractMap.SimpleEntry<String, Integer>(context.getString(R.string.any), -1));
        }
        // The country name is taken in US English and stripped of spaces and punctuation to build
        // a resource name. For example, "United States" becomes "UnitedStates", giving
        // parent_rating_UnitedStates1.
        String localeCode = Locale.getDefault().getDisplayCountry(Locale.US).replaceAll("[ ,\\-./]", "");

        String resourceCore = (isTvSeries) ? "serie_parent_rating_" : "parent_rating_";
        // There are always eight rating levels, valued 1 to 8. Any country without its own
        // resource for a level uses the United States string for that level.
        for (int i = 1; i <= 8; i++)
        {
            int resId = context.getResources().getIdentifier(resourceCore + localeCode + i, "string", context.getPackageName());
            if (resId == 0)
            {
                resId = context.getResources().getIdentifier(resourceCore + "UnitedStates" + i, "string", context.getPackageName());
            }

            ratings.add(new AbstractMap.SimpleEntry<String, Integer>(context.getString(resId), i));
        }

        return ratings;
    }

    public Cursor queryDiscItem(String itemKey)
    {
        // One row per disc item. The genre join yields a row per genre, and GROUP BY with
        // group_concat merges them into a comma-separated "genres" column.
        String query = "SELECT id_on_server, serie_item_id_on_server, movie_item_id_on_server, title, sort_title, description, _collection_num, " + "groups.name_internal as group_name, countries.name as country_name, disc_item_types.name as disk_type, barcode, " + "original_title, production_year, running_time, rating, disc_items.ROWID as id, group_concat(genres.name, ', ') as genres, " + "release_date, aspect_ratio, video_standard, parental_rating, parental_description, imdb_id, extra_features, " + "_personal, _lent_to, _lent_due, _title, _sort_title, _condition, _location, _rating, _tags, " + "_exclude_online_collection, _exclude_mobile_software, _invisible_to_friends, _notes, _purchase_date, _purchase_price, _purchase_curr, _purchase_place, " + "_value_date, _value_price, _value_curr, " + "edition, is3D, media_type, is_local, local_id, work_as_tvseries, parent_id_on_server, is_box_set, " + "is_box_set_on_server, is_box_set_parent_in_collection, " + "mastered_in_4K, cover_type, _checked, slip_cover " + "FROM disc_items LEFT JOIN items_genres ON items_genres.disc_item_id = disc_items.ROWID " + "LEFT JOIN groups ON groups.ROWID = disc_items._group_id " + "LEFT JOIN disc_item_types ON disc_item_types.ROWID = disc_items.disc_item_type_id " + "LEFT JOIN countries ON countries.ROWID = disc_items.country_id " + "LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " + "WHERE (local_id = ? AND is_local = 1) OR (id_on_server = ? AND is_local = 0) GROUP BY disc_items.ROWID";

        // The same key is matched against local_id for local items (is_local = 1) and against
        // id_on_server for synced items (is_local = 0).
        String[] params = new String[]{itemKey, itemKey};
        synchronized (this)
        {
            // The caller owns the returned cursor and must close it. The result is null when no
            // database is open.
            return database != null ? database.rawQuery(query, params) : null;
        }
    }

    private ArrayList<String[]> parsePersons(Document document)
    {
        ArrayList<String[]> personInfo = new ArrayList<String[]>();

        // Only the first Persons element is read. Child nodes other than Person, such as text
        // nodes, are skipped. Each Person must carry Name, Type and Role attributes.
        Node personsNode = document.getElementsByTagName("Persons").item(0);
        NodeList children = personsNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node person = children.item(i);
            if (person.getNodeName().equalsIgnoreCase("Person"))
            {
                NamedNodeMap params = person.getAttributes();
                String name = params.getNamedItem("Name").getNodeValue();
                String type = params.getNamedItem("Type").getNodeValue();
                String role = params.getNamedItem("Role").getNodeValue();
                // Each entry is {name, type, role}, in that order.
                personInfo.add(new String[]{name, type, role});
            }
        }
        return personInfo;
    }

    public String getPersonsError(String episodeId, String itemType, String itemId)
    {
        StringBuffer errorMessage = new StringBuffer();

        AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");

        // An empty return value means the refresh succeeded. Otherwise the message collected by
        // refreshMovie is returned.
        if (!refreshMovie(episodeId, itemType, itemId, errorMessage))
        {
            return errorMessage.toString();
        }

        return "";
    }

    public HashMap<String, String> getLocalizedGenres(Context context)
    {
        Cursor cursor = null;
        synchronized (this)
        {
            if (database != null)
            {
                cursor = database.rawQuery("SELECT name FROM genres", null);
            }
        }
        final HashMap<String, String> genres = new HashMap<>();

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String genre = cursor.getString(0);

                // The stored genre name, stripped of spaces and punctuation, is used as the string
                // resource name. For example, "Science-Fiction" looks up ScienceFiction. The map
                // goes from the stored name to the localized text.
                String localeCode = genre.replaceAll("[ ,\\-./]", "");
                int resId = context.getResources().getIdentifier(localeCode, "string", context.getPackageName());

                genres.put(genre, context.getString(resId));
            }
            cursor.close();
        }
        return genres;
    }

    public UpdateStatus getUpdateStatus(String id, String updateTimestamp, String countryInnerName, String countryInnerNameNeutral, String countryId, String countryIdNeutral)
    {
        // The status comes from the serie_items row for this id_on_server only. If there is no
        // such row, or the cursor is null, UPDATED is returned.
        UpdateStatus status = UpdateStatus.UPDATED;
        final String query = "SELECT data_changed, country_data_changed, country_data_changed_neutral, " + "language_data_changed, language_data_changed_en " + "FROM serie_items WHERE id_on_server = ?";
        final Cursor cursorSerie = database.rawQuery(query, new String[]{id});
        if (cursorSerie != null)
        {
            if (cursorSerie.moveToNext())
            {
                final String dataChanged = cursorSerie.getString(cursorSerie.getColumnIndex("data_changed"));
                final String countryDataChanged = cursorSerie.getString(cursorSerie.getColumnIndex("country_data_changed"));
                final String countryDataChangedNeutral = cursorSerie.getString(cursorSerie.getColumnIndex("country_data_changed_neutral"));
                final String languageDataChanged = cursorSerie.getString(cursorSerie.getColumnIndex("language_data_changed"));
                final String languageDataChangedEn = cursorSerie.getString(cursorSerie.getColumnIndex("language_data_changed_en"));

                // Each incoming value is turned into a millisecond string and compared as text
                // with the stored column. A value that parses to null never counts as outdated, so
                // a missing timestamp cannot trigger a refresh.
                final String updateTimestampString = AppUtils.parseToMillisString(updateTimestamp);
                final String countryInnerNameTimestampString = AppUtils.parseToMillisString(countryInnerName);
                final String countryInnerNameNeutralTimestampString = AppUtils.parseToMillisString(countryInnerNameNeutral);
                final String countryIdTimestampString = AppUtils.parseToMillisString(countryId);
                final String countryIdNeutralTimestampString = AppUtils.parseToMillisString(countryIdNeutral);

                final boolean updateOutdated = (updateTimestampString != null && !updateTimestampString.equals(dataChanged));
                final boolean countryInnerNameOutdated = (countryInnerNameTimestampString != null && !countryInnerNameTimestampString.equals(countryDataChanged));
                final boolean countryInnerNameNeutralOutdated = (countryInnerNameNeutralTimestampString != null && !countryInnerNameNeutralTimestampString.equals(countryDataChangedNeutral));
                // countryId is compared with language_data_changed, and countryIdNeutral with
                // language_data_changed_en. These pairings drive the LANGUAGE and ENGLISH_LANGUAGE
                // results below.
                final boolean countryIdOutdated = (countryIdTimestampString != null && !countryIdTimestampString.equals(languageDataChanged));
                final boolean countryIdNeutralOutdated = (countryIdNeutralTimestampString != null && !countryIdNeutralTimestampString.equals(languageDataChangedEn));

                // The combined status needs the global, country, language and English-language
                // flags all set. The neutral-country flag is not part of this test. Otherwise only
                // the first outdated flag is reported, in this order: global, country, neutral
                // country, language, English language.
                if (updateOutdated && countryInnerNameOutdated && countryIdOutdated && countryIdNeutralOutdated)
                {
                    status = UpdateStatus.GLOBAL_AND_COUNTRY_AND_NEUTRAL_COUNTRY_OUTDATED_AND_LANGUAGE_AND_ENGLISH_LANGUAGE_OUTDATED;
                }
                else if (updateOutdated)
                {
                    status = UpdateStatus.GLOBAL_OUTDATED;
                }
                else if (countryInnerNameOutdated)
                {
                    status = UpdateStatus.COUNTRY_OUTDATED;
                }
                else if (countryInnerNameNeutralOutdated)
                {
                    status = UpdateStatus.NEUTRAL_COUNTRY_OUTDATED;
                }
                else if (countryIdOutdated)
                {
                    status = UpdateStatus.LANGUAGE_OUTDATED;
                }
                else if (countryIdNeutralOutdated)
                {
                    status = UpdateStatus.ENGLISH_LANGUAGE_OUTDATED;
                }
            }
            cursorSerie.close();
        }
        return status;
    }

    public void loadActors(final Context context)
    {
        // This guard only stops a new load once a running thread has set syncing. The flag is set
        // inside the worker thread, not here.
        if (syncing)
        {
            return;
        }

        // onLoadStarted goes to every ProgressListener, whether enabled or not. Later callbacks
        // skip disabled entries.
        synchronized (listeners)
        {
            for (ListenerEntry entry : listeners)
            {
                if (entry.listener instanceof ProgressListener)
                {
                    ((ProgressListener) entry.listener).onLoadStarted();
                }
            }
        }

        final Thread thread = new Thread(null, new Runnable()
        {
            public void run()
            {
                syncing = true;
                cancelled = false;

                int actorsCount = AppSettings.getInstance().getActorsCount();
                ArrayList<HashMap<String, String>> itemsWithoutActors = new ArrayList<HashMap<String, String>>();

                // The INNER JOIN on persons means an item with no person rows never appears in
                // these lists. The HAVING limit applies only when actorsCount is positive. With a
                // count of zero or less, every item that has persons is listed.
                String discQuery = "SELECT disc_items.ROWID, disc_items.id_on_server, COUNT(persons.ROWID) AS persons_count FROM disc_items INNER JOIN persons ON disc_items.ROWID = persons.disc_item_id GROUP BY disc_items.ROWID";
                if (actorsCount > 0)
                {
                    discQuery = "SELECT disc_items.ROWID, disc_items.id_on_server, COUNT(persons.ROWID) AS persons_count FROM disc_items INNER JOIN persons ON disc_items.ROWID = persons.disc_item_id GROUP BY disc_items.ROWID HAVING persons_count < " + actorsCount;
                }

                String movieQuery = "SELECT movie_items.ROWID, movie_items.id_on_server, movie_items.language, (SELECT name FROM countries WHERE ROWID=movie_items.country_country_id) as country_inner_name, COUNT(persons.ROWID) AS persons_count FROM movie_items INNER JOIN persons ON movie_items.ROWID = persons.movie_item_id GROUP BY movie_items.ROWID";
                if (actorsCount > 0)
                {
                    movieQuery = "SELECT movie_items.ROWID, movie_items.id_on_server, movie_items.language, (SELECT name FROM countries WHERE ROWID=movie_items.country_country_id) as country_inner_name, COUNT(persons.ROWID) AS persons_count FROM movie_items INNER JOIN persons ON movie_items.ROWID = persons.movie_item_id GROUP BY movie_items.ROWID HAVING persons_count < " + actorsCount;
                }

                String serieQuery = "SELECT serie_items.ROWID, serie_items.id_on_server, serie_items.language, (SELECT name FROM countries WHERE ROWID=serie_items.country_id) as country_inner_name, COUNT(persons.ROWID) AS persons_count FROM serie_items INNER JOIN persons ON serie_items.ROWID = persons.serie_item_id GROUP BY serie_items.ROWID";
                if (actorsCount > 0)
                {
                    serieQuery = "SELECT serie_items.ROWID, serie_items.id_on_server, serie_items.language, (SELECT name FROM countries WHERE ROWID=serie_items.country_id) as country_inner_name, COUNT(persons.ROWID) AS persons_count FROM serie_items INNER JOIN persons ON serie_items.ROWID = persons.serie_item_id GROUP BY serie_items.ROWID HAVING persons_count < " + actorsCount;
                }

                String episodeQuery = "SELECT episode_items.ROWID, episode_items.id_on_server, episode_items.language, (SELECT name FROM countries WHERE ROWID=episode_items.country_country_id) as country_inner_name, COUNT(persons.ROWID) AS persons_count FROM episode_items INNER JOIN persons ON episode_items.ROWID = persons.episode_item_id GROUP BY episode_items.ROWID";
                if (actorsCount > 0)
                {
                    episodeQuery = "SELECT episode_items.ROWID, episode_items.id_on_server, episode_items.language, (SELECT name FROM countries WHERE ROWID=episode_items.country_country_id) as country_inner_name, COUNT(persons.ROWID) AS persons_count FROM episode_items INNER JOIN persons ON episode_items.ROWID = persons.episode_item_id GROUP BY episode_items.ROWID HAVING persons_count < " + actorsCount;
                }

                Cursor discCursor = null, movieCursor = null, serieCursor = null, episodeCursor = null;
                synchronized (this)
                {
                    if (database != null)
                    {
                        discCursor = database.rawQuery(discQuery, null);
                        movieCursor = database.rawQuery(movieQuery, null);
                        serieCursor = database.rawQuery(serieQuery, null);
                        episodeCursor = database.rawQuery(episodeQuery, null);
                    }
                }
                if (discCursor != null)
                {
                    while (discCursor.moveToNext())
                    {
                        // Each map's id key names its item kind: titleId, movieId, seriesId or
                        // episodeId. Together with the ROWID in "id", this tells storePersons
                        // which kind of item it is handling.
                        HashMap<String, String> movie = new HashMap<String, String>();
                        String titleId = discCursor.getString(1);
                        movie.put("id", discCursor.getString(0));
                        movie.put("titleId", titleId);
                        itemsWithoutActors.add(movie);
                    }
                    discCursor.close();
                }

                if (movieCursor != null)
                {
                    while (movieCursor.moveToNext())
                    {
                        HashMap<String, String> movie = new HashMap<String, String>();
                        String movieId = movieCursor.getString(1);

                        movie.put("id", movieCursor.getString(0));
                        movie.put("movieId", movieId);
                        movie.put("language", movieCursor.getString(2));
                        movie.put("country_inner_name", movieCursor.getString(3));

                        itemsWithoutActors.add(movie);
                    }
                    movieCursor.close();
                }

                if (serieCursor != null)
                {
                    while (serieCursor.moveToNext())
                    {
                        HashMap<String, String> movie = new HashMap<String, String>();
                        String seriesId = serieCursor.getString(1);

                        movie.put("id", serieCursor.getString(0));
                        movie.put("seriesId", seriesId);
                        movie.put("language", serieCursor.getString(2));
                        movie.put("country_inner_name", serieCursor.getString(3));

                        itemsWithoutActors.add(movie);
                    }
                    serieCursor.close();
                }

                if (episodeCursor != null)
                {
                    while (episodeCursor.moveToNext())
                    {
                        HashMap<String, String> movie = new HashMap<String, String>();
                        String episodeId = episodeCursor.getString(1);

                        movie.put("id", episodeCursor.getString(0));
                        movie.put("language", episodeCursor.getString(2));
                        movie.put("country_inner_name", episodeCursor.getString(3));
                        movie.put("episodeId", episodeId);

                        itemsWithoutActors.add(movie);
                    }
                    episodeCursor.close();
                }

                int itemsSize = itemsWithoutActors.size();
                for (int i = 0; i < itemsSize; i++)
                {
                    // Cancelling ends the run early without sending onComplete or a final
                    // onProgress.
                    if (cancelled)
                    {
                        syncing = false;
                        return;
                    }

                    StringBuffer errorMessage = new StringBuffer();
                    // The first failure stops the whole run. Listeners get onLoadError, then
                    // onComplete, and the remaining items are not processed. If storePersons gave
                    // no message, the generic error string is used.
                    if (!storePersons(itemsWithoutActors.get(i), errorMessage))
                    {
                        synchronized (listeners)
                        {
                            if (TextUtils.isEmpty(errorMessage.toString()))
                            {
                                errorMessage.append(context.getString(R.string.error));
                            }

                            for (ListenerEntry entry : listeners)
                            {
                                if (!entry.enabled || !(entry.listener instanceof ProgressListener))
                                {
                                    continue;
                                }
                                ((ProgressListener) entry.listener).onLoadError(errorMessage.toString());
                            }
                        }

                        synchronized (listeners)
                        {
                            for (ListenerEntry entry : listeners)
                            {
                                if (!entry.enabled || !(entry.listener instanceof ProgressListener))
                                {
                                    continue;
                                }
                                ((ProgressListener) entry.listener).onComplete();
                            }
                        }
                        syncing = false;
                        return;
                    }

                    synchronized (listeners)
                    {
                        for (ListenerEntry entry : listeners)
                        {
                            if (!entry.enabled || !(entry.listener instanceof ProgressListener))
                            {
                                continue;
                            }
                            ((ProgressListener) entry.listener).onProgress(itemsWithoutActors.size(), i);
                        }
                    }
                }

                // syncing is cleared before the final callbacks, so a listener may start another
                // load from onComplete.
                syncing = false;
                synchronized (listeners)
                {
                    for (ListenerEntry entry : listeners)
                    {
                        if (!entry.enabled || !(entry.listener instanceof ProgressListener))
                        {
                            continue;
                        }
                        ((ProgressListener) entry.listener).onProgress(itemsWithoutActors.size(), itemsWithoutActors.size());
                    }
                }

                synchronized (listeners)
                {
                    for (ListenerEntry entry : listeners)
                    {
                        if (!entry.enabled || !(entry.listener instanceof ProgressListener))
                        {
                            continue;
                        }
                        ((ProgressListener) entry.listener).onComplete();
                    }
                }
            }
        }, "LoadActors");
        thread.start();
    }

    /**
     * Finds the ROWID for the row with the given itemKey and returns it as a
     * string
     *
     * @param tableName The table name to search in
     * @param itemKey   The id_on_server value of the row
     * @return The ROWID for the row represented by the item key, or "-1" if
     * no row with the given key was found
     */
    public String findRowId(String tableName, String itemKey)
    {
        // tableName is concatenated into the SQL, so it must be a known table name. Only itemKey
        // is bound as a parameter.
        String query = "SELECT ROWID FROM " + tableName + " WHERE id_on_server = ?";
        Cursor cursor = null;
        int rowId = -1;
        synchronized (this)
        {
            if (database != null)
            {
                cursor = database.rawQuery(query, new String[]{itemKey});
            }
        }
        if (cursor == null)
        {
            return "-1";
        }
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return "-1";
        }
        try
        {
            // ROWID is read as an int and turned back into a string. The value "-1" stands for no
            // database, no row, or a read error.
            rowId = cursor.getInt(0);
            cursor.close();
        }
        catch (Exception ex)
        {
            if (cursor != null)
            {
                cursor.close();
            }
            return "-1";
        }

        return String.valueOf(rowId);
    }

  public ArrayList<PersonalDataManager.EditableItem> listAllItems() {

    // make the DISC query part
    SortOption so = SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));

    // The select list is the shared column layout for all three UNION ALL parts; the series and
    // movie parts must return the same columns in the same order, using null or constant
    // placeholders where a table lacks a field.
    String query = "SELECT " +
        "disc_items.ROWID as _rowId, _collection_num, id_on_server as _id, ifnull(_title, title) as title, ifnull(_title, original_title) as original_title, ifnull(_sort_title, sort_title) as sort_title, production_year, disc_item_type_id, is3D, " +
        "mastered_in_4K, cover_type, _checked, null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, ifnull(_rating, rating) as rating, running_time, release_date, 0 as first_aired, 0 as country_first_aired, " +
        "parental_rating, _added_date, _lent_to, _lent_due, _notes, _tags, countries.name as country_name, edition, _location, is_local, local_id, 0 as is_serie, covers_locked, disc_item_types.name as type_name, " +
        "is_box_set, '' as language" + ((so == SortOption.CATEGORY) ? ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end) as categories_string" : // Put Unclassified last
        ", group_concat(categories.name) as categories_string");

    //WHERE
    StringBuilder discQueryWhere = new StringBuilder("");
    StringBuilder serieQueryWhere = new StringBuilder("");
    StringBuilder movieQueryWhere = new StringBuilder("");

    //FROM
    StringBuffer serieQueryFields = new StringBuffer();
    StringBuffer serieQueryFrom = new StringBuffer(" FROM serie_items LEFT JOIN groups ON serie_items._group_id = groups.ROWID LEFT JOIN countries ON countries.ROWID = CASE WHEN country_id IS NOT NULL THEN country_id ELSE country_country_id END " +
        "LEFT JOIN items_genres ON serie_items.ROWID = items_genres.serie_item_id " + " LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " + "LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID");
    StringBuffer movieQueryFrom = new StringBuffer(" FROM movie_items LEFT JOIN groups ON movie_items._group_id = groups.ROWID " +
        "LEFT JOIN production_countries ON movie_items.ROWID = CASE WHEN production_countries.movie_item_id IS NOT NULL THEN production_countries.movie_item_id ELSE country_country_id END " +
        "LEFT JOIN countries ON countries.ROWID = country_country_id " +
        "LEFT JOIN production_companies ON production_companies.movie_item_id = movie_items.ROWID " +
        "LEFT JOIN spoken_languages ON spoken_languages.movie_item_id = movie_items.ROWID " +
        "LEFT JOIN items_genres ON movie_items.ROWID = items_genres.movie_item_id " +
        "LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " +
        "LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID " +
        "LEFT JOIN categories ON categories.movie_item_id = movie_items.ROWID");

    // Series only shown as part of a disc item are left out here, so they are not listed a second
    // time.
    serieQueryWhere.append((serieQueryWhere.length() == 0 ? " WHERE " : " AND ")).append("_only_on_disc_item = 0");

    StringBuffer movieQueryFields = new StringBuffer();

    // GROUP BY
    StringBuffer movieQueryGroupBy = new StringBuffer(" GROUP BY movie_items.ROWID ");

    // The FROM text and the WHERE text are passed separately to discPart, along with the series
    // and movie buffers.
    String discQuery = buildQuery(
        serieQueryFields,
        serieQueryFrom,
        query,
        " FROM " +
            "disc_items LEFT JOIN groups ON disc_items._group_id = groups.ROWID " +
            "LEFT JOIN items_genres ON disc_items.ROWID = items_genres.disc_item_id " +
            "LEFT JOIN countries ON countries.ROWID = disc_items.country_id LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " +
            "LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID " +
            "LEFT JOIN categories ON categories.disc_item_id = disc_items.ROWID",
        movieQueryFields,
        movieQueryFrom,
        movieQueryGroupBy,
        discQueryWhere.toString());

    // make the SERIES query part
    query = new StringBuilder(
        "SELECT " +
            "serie_items.ROWID as _rowId, _collection_num, id_on_server as _id, title, title as original_title, sort_title, 0 as production_year, 10 as disc_item_type_id, 0 as is3D, 0 as mastered_in_4K, null as cover_type, _checked, " +
            "null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, ifnull(ifnull(_rating, rating), -1) as rating, running_time, null as release_date, first_aired, country_first_aired, " +
            "country_parental_rating as parental_rating, _added_date, null as _lent_to, null as _lent_due, null as _notes, null as _tags, countries.name as country_name, null as edition, null as _location, " +
            "null as is_local, null as local_id, 1 as is_serie, 0 as covers_locked, '" + serieTypeName + "' as type_name, 0 as is_box_set, language" +
            ((so == SortOption.CATEGORY) ? ", 'zzzzzzzzzz' as categories_string" : ", '' as categories_string"))
        .append(serieQueryFields)
        .append(serieQueryFrom)
        .append(serieQueryWhere)
        .append(" GROUP BY serie_items.ROWID ")
        .append(FilterManager.getInstance().buildCategoryHavingSummary())
        .append(" UNION ALL ")
        .toString();

    // don't add local movies twice
    movieQueryWhere.append((movieQueryWhere.length() == 0 ? " WHERE " : " AND ")).append("_only_on_disc_item = 0");

    // make the MOVIES query part, followed by the DISC query part
    query += new StringBuilder(
        "SELECT " +
            "movie_items.ROWID as _rowId, _collection_num, id_on_server as _id, ifnull(_title, title) as title, ifnull(_title, original_title) as original_title, " +
            "COALESCE(   CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
            "   CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
            "   title) as sort_title, production_year, 11 as disc_item_type_id, 0 as is3D, 0 as mastered_in_4K, " +
            "null as cover_type, _checked, _type, groups.name_internal as groups, " +
            "replace(group_concat(DISTINCT genres.name), ',', ', ') as genres, " + // Replace , by , + space
            "ifnull(ifnull(_rating, rating), -1) as rating, running_time, country_release_date as release_date, 0 as first_aired, 0 as country_first_aired, " +
            "country_parental_rating as parental_rating, _added_date, _lent_to, _lent_due, _notes, _tags, " +
            "CASE WHEN production_countries.name IS NOT NULL THEN replace(group_concat(DISTINCT production_countries.name), ',', ', ') ELSE countries.name END as country_name, " + // Replace , by , + space
            "null as edition, _location, null as is_local, null as local_id, 0 as is_serie, " +
            "0 as covers_locked, '" + movieTypeName + "' as type_name, 0 as is_box_set, language" +
            ((so == SortOption.CATEGORY) ? ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end) as categories_string" : // Put Unclassified last
                ", group_concat(case when categories.name = '' then '' else ifnull(categories.name, '') end) as categories_string"))
        .append(movieQueryFields)
        .append(movieQueryFrom)
        .append(movieQueryWhere)
        .append(movieQueryGroupBy)
        .append(" ")
        .append(FilterManager.getInstance().buildCategoryHavingSummary())
        .append(" UNION ALL ")
        .toString() + discQuery;

    // get the results
    Cursor resultsList = null;
    // Only the raw query runs under the lock; the cursor is read after the lock is released.
    synchronized (this) {
      if (database != null) {
        resultsList = database.rawQuery(query, null);
      }
    }

    ArrayList<PersonalDataManager.EditableItem> list = new ArrayList<PersonalDataManager.EditableItem>();
    if (resultsList != null) {
      // These ids must match the constants 11 and 10 that the movie and series parts put in
      // disc_item_type_id; any other value is read as a disc.
      int movieTypeId = Integer.parseInt("11");
      int serieTypeId = Integer.parseInt("10");

      if (resultsList.moveToFirst()) {
        // Positions are 1-based and follow the order the rows come back from the UNION, with no
        // ORDER BY in the query.
        int count = 1;
        do {
          // in SQL the rowid column should be specified as [table].[rowid] or alias..., so the receiving name _rowId
          String id = resultsList.getString(resultsList.getColumnIndex("_id"));

          int discTypeId = resultsList.getInt(resultsList.getColumnIndex("disc_item_type_id"));
          ItemKind type;
          if (discTypeId == movieTypeId) {
            type = ItemKind.MOVIE;
          } else if (discTypeId == serieTypeId) {
            type = ItemKind.TV_SERIES;
          } else {
            type = ItemKind.DISC;
          }

          // The row id is read from the _rowId alias, because a bare rowid cannot be read reliably
          // across the UNION.
          int aColumnIndex = resultsList.getInt(resultsList.getColumnIndex("_rowId"));
          String rowId = String.valueOf(aColumnIndex);

          PersonalDataManager.EditableItem i = new PersonalDataManager.EditableItem();
          i.itemType = type;
          i.itemId = id;
          i.changeType = PersonalDataManager.ChangeType.COLLECTION_NUMBER;
          i.rowId = rowId;
          i.collectionNumber = String.valueOf(count);
          list.add(i);
          count++;
        }
        while (resultsList.moveToNext());
      }
      resultsList.close();
    }
    return list;
  }

  // An empty value and "-1" count as the same value
  private boolean sameValue(String value1, String value2) {

    if ((TextUtils.isEmpty(value1) && "-1".equals(value2)) || TextUtils.isEmpty(value2) && "-1".equals(value1)) {
      return true;
    } else if (value1 == null) {
      return value2 == null;
    } else {
      return value1.equals(value2);
    }
  }

  /**
   * Returns {seasons with an owned or disc-connected episode, owned-or-connected episodes,
   * seasons, episodes}. A null cursor gives {0,0,0,0}.
   */
  public int[] countEpisodes(String serieId, String menuItemId) {

    // Count episodes per season, so use a map
    HashMap<String, Integer> seasonsWithEpisodes = new HashMap<String, Integer>();
    HashSet<String> seasonsWithConnectedOwned = new HashSet<String>();
    int episodesCount = 0;
    int connectedCount = 0;

    Cursor episodes = queryEpisodes(serieId, null, menuItemId);
    if (episodes != null) {
      while (episodes.moveToNext()) {
        String season = episodes.getString(episodes.getColumnIndex("season_number"));
        // Any non-null value counts as connected, even "0".
        boolean disc = episodes.getString(episodes.getColumnIndex("is_disc_connected")) != null;
        boolean owned = "1".equals(episodes.getString(episodes.getColumnIndex("_is_in_collection")));
        Integer count = seasonsWithEpisodes.get(season);
        if (count == null) {
          count = 0;
        }
        seasonsWithEpisodes.put(season, count + 1);
        episodesCount++;
        if (owned || disc) {
          connectedCount++;
          seasonsWithConnectedOwned.add(season);
        }
      }
      episodes.close();
    }
    return new int[]{seasonsWithConnectedOwned.size(), connectedCount, seasonsWithEpisodes.keySet().size(), episodesCount};
  }

  /**
   * Runs only once. The first call marks the database ready and reports onFinished with the
   * backgroundSync flag before starting the sync; later calls return at once.
   */
  public void refresh(Context context, DisplayOptions displayOptions) {

    if (!ready) {
      ready = true;
      synchronized (listeners) {
        for (ListenerEntry e : listeners) {
          if (e.listener instanceof MovieDatabaseListener) {
            ((MovieDatabaseListener) e.listener).onFinished(displayOptions.backgroundSync);
          }
        }
      }
    } else {
      return;
    }

    startSync(context, displayOptions);
  }

  /**
   * Child rows are matched by the local row id, since server ids may repeat. The serie_items row
   * itself is deleted by server id. A SQLException rolls the whole transaction back and is not
   * reported.
   */
  private void deleteSerie(String serieId, boolean checkCovers) {

    synchronized (this) {
      if (database != null) {
        try {
          // The row id is looked up before the transaction begins.
          String rowId = findRowIdOnServer("serie_items", serieId);
          database.beginTransaction();

          //IDs can be the same, so double check we are deleteing the right row: check RowId
          database.delete("items_genres", "serie_item_id=?", new String[]{String.valueOf(rowId)});
          database.delete("persons", "serie_item_id=?", new String[]{String.valueOf(rowId)});
          database.delete("remotes", "serie_item_id=?", new String[]{String.valueOf(rowId)});
          database.delete("episode_items", "serie_item_id=?", new String[]{String.valueOf(rowId)});
          if (checkCovers) {
            deleteCoverFiles(serieId);
          }
          database.delete("serie_items", "id_on_server=?", new String[]{String.valueOf(serieId)});

          database.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
          // Always end the transaction
          database.endTransaction();
        }
      }
    }
  }

  /**
   * Returns false when the client fills in message. It returns true both when there is no data and
   * when the update ran. Double.parseDouble throws on a null or non-numeric value before anything
   * is written.
   */
  private boolean updateDiscFromServer(String id, StringBuffer message) {

    final String actorsCount = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");

    HashMap<String, String> parameters = new HashMap<String, String>();
    parameters.put("TitleId", id);
    DiscDataClient client = new DiscDataClient();
    MovieInfo i = client.requestDisc(DiscDataClient.Command.CommandLoadDiscTitlePersonalData, parameters, message, actorsCount);
    if (message.length() != 0) {
      return false;
    } else if (i == null) {
      return true;
    }

    // Values for the disc_items update, in column order
    List<String> updateValues = new ArrayList<String>();
    int duration = i.getRuntime();
    updateValues.add(duration > -1 ? String.valueOf(duration) : null);
    updateValues.add(i.getStudio());
    String writer = i.getWriter();
    // Both the writer slot and the producer slot are filled in each branch, so the value count
    // stays the same.
    if (writer == null || "".equals(writer)) {
      updateValues.add("");
      updateValues.add("");
    } else {

      updateValues.add(writer);
      String producer = i.getProducer();
      updateValues.add(AppUtils.parseToMillisString(producer));
    }
    updateValues.add(i.getGenre());
    updateValues.add(i.getDisplayName());
    updateValues.add(i.getTitle());
    String url = i.getCertification();
    updateValues.add(url);
    String col = AppUtils.parseToMillisString(i.getReleaseDate());
    updateValues.add(col);
    double rating = Double.parseDouble(i.getCountry());
    updateValues.add(String.valueOf(rating));
    updateValues.add(i.getLanguage());
    updateValues.add(i.getSummary());
    col = AppUtils.parseToMillisString(i.getPlot());
    updateValues.add(col);
    rating = Double.parseDouble(i.getTagline());
    updateValues.add(String.valueOf(rating));
    updateValues.add(i.getSubtitle());
    updateValues.add(i.getOriginalLanguage());
    updateValues.add(i.getCategory());
    updateValues.add(i.getKeyword());
    updateValues.add(i.isDownloaded() ? "1" : "0");
    updateValues.add(i.isHidden() ? "1" : "0");
    updateValues.add(i.isNew() ? "1" : "0");
    updateValues.add(i.isOwned() ? "1" : "0");
    url = i.getCoverUrl();
    col = AppUtils.parseToMillisString(url);
    updateValues.add(col);
    updateValues.add(i.isWatched() ? "1" : "0");
    updateValues.add(i.getLabel());
    updateValues.add(i.getOriginalName());
    updateValues.add(i.getExtraInfo());
    updateValues.add(id);

    ArrayList<String> categories = new ArrayList<String>();

    // The pipe-separated list is split, and empty entries and repeats are dropped, so "a||b|a"
    // gives [a, b].
    String orgCategories = i.getSortTitle();
    if (orgCategories != null && orgCategories.length() > 0) {
      String[] categoryArray = orgCategories.split("\\|");
      for (String string : categoryArray) {
        if (string.length() > 0 && !categories.contains(string)) {
          categories.add(string);
        }
      }
    }

    // Process categories
    synchronized (this) {

      if (database != null) {
        String rowId = getDiscRowId(id);
        // Categories and watched events are deleted and reinserted in one transaction with the row
        // update; any exception rolls back all three without being reported.
        database.beginTransaction();
        try {
          database.execSQL("DELETE FROM categories WHERE disc_item_id = ?", new String[]{rowId});
          database.execSQL("DELETE FROM watched_events WHERE disc_item_id = ?", new String[]{rowId});
          database.execSQL("UPDATE disc_items SET _collection_num = ?, _group_id = (SELECT ROWID FROM groups WHERE name_internal = ?), _lent_to = ?, _lent_due = ?, _title=?, _sort_title = ?, _rating = ?, _location = ?, _purchase_date = ?, _purchase_price = ?, _purchase_curr = ?, _purchase_place = ?, _value_date = ?, _value_price = ?, _value_curr = ?, _condition = ?, _notes = ?, _tags = ?, _exclude_online_collection = ?, _exclude_mobile_software = ?, _invisible_to_friends = ?, _online = ?, _added_date = ?, _personal = ?, _dune_paths = ?, _xbmc_paths = ?, _data_changed = ? WHERE id_on_server = ?",
              updateValues.toArray());

          for (String f : categories) {
            database.execSQL("INSERT INTO categories (disc_item_id, name) VALUES (?, ?)", new String[]{rowId, f});
          }

          for (int j = 0; j < i.editions.size(); j++) {
            Edition e = i.editions.get(j);
            database.execSQL("INSERT INTO watched_events (disc_item_id, date, name, notes) VALUES (?, ?, ?, ?)", new String[]{rowId, String.valueOf(e.order), e.title, e.subtitle});
          }
          database.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
          // Always end the transaction
          database.endTransaction();
        }
      }
    }

    // After the local update, the parent box set is synced, if there is one.
    MenuEntry e = findBoxSet(id);
    if (e != null) {
      updateParentSelection(e);
      syncItemLinks(e);
    }
    return true;
  }

  /**
   * Turns ratingId into its label, then returns the ids of every option with that label, each
   * listed once in option order. An unknown id or an empty label gives an empty list.
   */
  public ArrayList<Integer> findMatchingIds(Context a_context, boolean showRatings, int ratingId) {

    ArrayList<AbstractMap.SimpleEntry<String, Integer>> ratingOptions = getRatingOptions(a_context, false, showRatings);

    //First get string representation
    String rating = "";
    for (AbstractMap.SimpleEntry<String, Integer> e : ratingOptions) {
      if (ratingId == e.getValue()) {
        rating = e.getKey();
        break;
      }
    }

    ArrayList<Integer> filteredIds = new ArrayList<Integer>();

    if (TextUtils.isEmpty(rating)) {
      return filteredIds;
    }

    //Now collect all ids with the same rating, each once
    for (AbstractMap.SimpleEntry<String, Integer> e : ratingOptions) {
      if (rating.equals(e.getKey()) && !filteredIds.contains(e.getValue())) {
        filteredIds.add(e.getValue());
      }
    }

    return filteredIds;
  }

  /**
   * Assumes queryEpisodes returns a non-null cursor. The flag keys are added only when true, so
   * callers must treat a missing key as false.
   */
  public ArrayList<HashMap<String, String>> listEpisodes(String serieId, String season, String selection) {

    ArrayList<HashMap<String, String>> episodes = new ArrayList<HashMap<String, String>>();
    Cursor c = queryEpisodes(serieId, season, selection);
    int indexSeason = c.getColumnIndex("season_number");
    int indexIsDisc = c.getColumnIndex("is_disc_connected");
    int indexIsInCollection = c.getColumnIndex("_is_in_collection");
    int indexEpisode = c.getColumnIndex("episode_number");
    int indexTitle = c.getColumnIndex("title");
    int indexDate = c.getColumnIndex("first_aired");
    int indexId = c.getColumnIndex("id_on_server");
    int indexWatched = c.getColumnIndex("watched");
    int rowIdIndex = c.getColumnIndex("rowid");

    while (c.moveToNext()) {
      String season2 = c.getString(indexSeason);
      String episode = c.getString(indexEpisode);
      String title = c.getString(indexTitle);
      String firstAired = c.getString(indexDate);
      String episodeId = c.getString(indexId);
      String rowId = c.getString(rowIdIndex);

      HashMap<String, String> episodeMap = new HashMap<String, String>();
      episodeMap.put("Id", episodeId);
      episodeMap.put("SeasonNumber", season2);
      episodeMap.put("EpisodeNumber", episode);
      episodeMap.put("Name", title);
      episodeMap.put("FirstAired", firstAired);
      episodeMap.put("RowId", rowId);

      boolean disc = c.getString(indexIsDisc) != null;
      if (disc) {
        episodeMap.put("DiscConnected", "true");
      }

      String isInCollection = c.getString(indexIsInCollection);
      if ("1".equals(isInCollection)) {
        episodeMap.put("IsInCollection", "true");
      }
      boolean watched = c.getString(indexWatched) != null;
      if (watched) {
        episodeMap.put("Watched", "true");
      }

      episodes.add(episodeMap);
    }
    c.close();
    return episodes;
  }

  /**
   * Keeps the first occurrence of each entry in order. The check is a substring test on a running
   * string, so an entry contained in one already added, like "1" after "10", is also dropped.
   */
  public ArrayList<String> removeDuplicates(ArrayList<String> seasons) {

    ArrayList<String> s = new ArrayList<String>();
    String added = "";
    for (int i = 0; i < seasons.size(); i++) {
      String f = seasons.get(i);
      if (!added.contains(f)) {
        added += f + ", ";
        s.add(f);
      }
    }
    return s;
  }

  // Get all disc items for a given box set
  public Cursor getChildDiscs(String id) {

    return queryDiscItems("disc_items.parent_id_on_server = ?", id);
  }

  // Sync the state of the parent box set
  public void updateParentSelection(MenuEntry menuEntry) {

    if (menuEntry == null) {
      return;
    }

    if (!menuEntry.isChecked() && TextUtils.isEmpty(menuEntry.getLabel())) {
      return;
    }

    MenuEntry e = (menuEntry.isChecked() ? menuEntry : new MenuEntry(menuEntry.getLabel()));
    MenuEntry parent = findBoxSet(e.getKey());
    if (parent == null) {
      return;
    }

    boolean selected = parent.isSelected();
    int size = parent.getChildren().size();

    // A box set should be selected exactly when it has children; the flags are written only when
    // the stored state differs from that.
    boolean selectionCheck = (size > 0);
    boolean defaultCheck = selectionCheck;
    if (selected != defaultCheck) {
      defaultCheck = (parent.getChildren().size() <= 0 ? false : true);
      parent.setSelected(defaultCheck);
      updateDiscFlags(parent);
    }
  }
	
	/**
	 * Queries the persons matching the given filters on a background thread
	 * and hands the resulting cursor to all enabled cursor listeners.
	 */
	public void fetchPersons(final String name, final PersonSortOrder sortOrder, final PersonRole role, final ItemType type) 
	{
		(new Thread(null, new Runnable() 
		{
			@Override
			public void run()
			{
				String sql = "";
				String countField = "";
				String orderBy = "";
				String where = "";
				
				if ((sortOrder == PersonSortOrder.FEATURED_IN_ASCENDING) || (sortOrder == PersonSortOrder.FEATURED_IN_DESCENDING))
				{
					// stars_in adds up the non-null item ids of each name group, which is how many
					// items a person is featured in. It is only selected when a FEATURED_IN order
					// needs it.
					countField = ", (count(disc_item_id) + count(serie_item_id)  + count(episode_item_id) + count(movie_item_id)) as stars_in";
				}
				
				sql = "SELECT LTRIM(name) as _id" + countField + " FROM persons";
				
				switch(sortOrder)
				{
					case NAME_ASCENDING: 		orderBy = " ORDER BY LTRIM(name) COLLATE LOCALIZED ASC"; break;
					case NAME_DESCENDING: 		orderBy = " ORDER BY LTRIM(name) COLLATE LOCALIZED DESC"; break;
					case FEATURED_IN_ASCENDING: orderBy = " ORDER BY stars_in ASC"; break;
					case FEATURED_IN_DESCENDING: orderBy = " ORDER BY stars_in DESC"; break;
				}
				
				if (!TextUtils.isEmpty(name))
				{
					where = " WHERE LTRIM(name) LIKE '%" + escapeSql(name) + "%'";
				}

				if (role != PersonRole.ANY)
				{					
					// Each filter adds " WHERE" when it is the first clause and " AND" otherwise,
					// so the filters can be combined in any mix.
					if (where.length() > 0)
					{
						where += " AND";
					}
					else
					{
						where += " WHERE";
					}
					
					// CREW is handled as every role except actor, not as an exact match on the
					// CREW value.
					if (role == PersonRole.CREW)
					{
						where += " type <> " + PersonRole.ACTOR.getValue();
					}
					else
					{
						where += " type = " + role.getValue();
					}
				}
				
				if (type != ItemType.ANY)
				{
					if (where.length() > 0)
					{
						where += " AND";
					}
					else
					{
						where += " WHERE";
					}
					
					switch(type)
					{
						case DISK_TITLES: where += " disc_item_id not null"; break;
						case TV_SERIES: where += " serie_item_id not null"; break;
						case MOVIE_TITLE: where += " movie_item_id not null"; break;
						default:
							break;
					}
					
				}
				
				sql += where;
				
				// Grouping on the trimmed name merges one person's rows across many items into a
				// single result row, and that row's _id is the name.
				sql += " GROUP BY LTRIM(name)";

				sql += orderBy;
				Cursor cursor = null;
				
				synchronized (this) 
				{
					if (database != null)
					{
						cursor = database.rawQuery(sql, null);
					}
				}
				
				// Every enabled cursor listener receives the same cursor. The cursor is null when
				// the database is already closed.
				synchronized (listeners)
				{
					for (ListenerEntry entry : listeners)
					{
						if (entry.enabled && (entry.listener instanceof CursorListener))
						{
							((CursorListener)entry.listener).onCursor(cursor);
						}
					}
				}
			}
		}, "FetchPersons")).start();
	}
	
	/**
	 * Get localized names of the stored genres. When sorting is requested the names
	 * are sorted, optionally preceded by the "any" entry.
	 * 
	 * @param context
	 * @return list of the localized genre names
	 */
	public ArrayList<String> getGenreNames(Context context, boolean addAny, boolean localized)
	{
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery("SELECT name FROM genres", null);
			}
		}
		
		ArrayList<String> data = new ArrayList<String>();
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String name = cursor.getString(0);
				// Spaces and the characters , - . / are removed from the stored name to form a
				// string resource name. For example, "Sci-Fi" becomes "SciFi".
				name = name.replaceAll("[ ,\\-./]", "");
				data.add(context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName())));
			}
			
			cursor.close();
		}
		
		// Sorting, and the "any" entry, only apply when localized is true. Otherwise addAny has no
		// effect and the names keep the order the query returned.
		if (localized)
		{
			Object[] collection = data.toArray();
			Arrays.sort(collection);
			data = new ArrayList<String>();
			
			if (addAny)
			{
				data.add(context.getString(R.string.any));
			}
			
			for (Object o : collection)
			{
				data.add((String)o);
			}
		}
		
		return data;
	}

	public void close()
	{
		// syncing is cleared before taking the lock, so a running sync sees the close request even
		// while another thread holds the database.
		this.syncing = false;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				database.close();
				database = null;
			}
		}
	}
	
	private boolean needsUpdate(ArrayList<HashMap<String, String>> items)
	{
		HashMap<String, HashMap<String, String>> discs = getDiscSyncStates();
		HashMap<String, HashMap<String, String>> movies = getMovieSyncStates();
		HashMap<String, String> server;
		HashMap<String, String> local;
		// Locale.US keeps the AM/PM marker in English whatever the device locale is, so the
		// formatted text stays comparable with the server's text.
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
		
		for (HashMap<String, String> item : items)
		{
			// The scan stops at the first stale or unknown item, and items of any type other than
			// "Title" or "Movie" are skipped.
			if ("Title".equals(item.get("Type")))
			{
				server = item;
				local = discs.get(server.get("ID"));
				
				if (local == null)
				{
					return true;
				}
				// A title counts as current only if its data part and its covers part each pass: a
				// part passes when it is locked locally (value other than "0") or when the
				// server's change stamp equals the local one.
				if ((!local.get("DataLocked").equals("0") || server.get("DataChanged").equals(local.get("DataChanged"))) &&
					(!local.get("CoversLocked").equals("0") || server.get("CoversChanged").equals(local.get("CoversChanged"))))
				{
					continue;
				}
				
				return true;
			}
			else if ("Movie".equals(item.get("Type")))
			{
				server = item;
				local = movies.get(server.get("ID"));
				
				// A movie with no local row or no stored "_data_changed" stamp has never been
				// synced, so it always needs an update.
				if  ((local == null) || (!local.containsKey("_data_changed") || TextUtils.isEmpty(local.get("_data_changed"))))
				{
					return true;
				}
				
				// The local stamp is stored as epoch milliseconds, so it is formatted with the
				// same US pattern the server uses before the two strings can be compared.
				String lastSync = sdf.format(new Date(Long.parseLong(local.get("_data_changed"))));
				if (server.get("PersonalDatachanged").equals(lastSync))
				{
					continue;
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	public ArrayList<String> getDigitalCopyNames(Context context, boolean addAny)
	{
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery("SELECT name_internal FROM digital_copies", null);
			}
		}
		
		ArrayList<String> data = new ArrayList<String>();
		
		if (addAny)
		{
			data.add(context.getString(R.string.any));
		}
		
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				data.add(cursor.getString(0));
			}
			
			cursor.close();
		}
		
		return data;
	}
	
	public boolean applyUpdate(UpdateRequest request, StringBuffer result)
	{
		boolean updateProfile = request.actions.contains(UpdateType.UPDATE_ITEM_PROFILE_DATA);
		boolean updatePersonal = request.actions.contains(UpdateType.UPDATE_PERSONAL_DATA);
		boolean updateEpisodes = request.actions.contains(UpdateType.UPDATE_TV_SERIES_EPISODES_DATA);
		boolean finished = false;
		
		// Profile data alone is downloaded; personal data alone is refreshed; both together delete
		// the local series and reload it. If neither is requested, nothing is done here.
		if (updateProfile && !updatePersonal)
		{
			if (!downloadSeries(request.id, request.languageCode, request.title, result))
			{
				return false;
			}
			
			finished = true;
		}
		else if (!updateProfile && updatePersonal)
		{
			// A failed refresh does not return early, unlike the other branches; it only leaves
			// finished false.
			if (refreshSeries(request.id, result))
			{
				finished = true;
			}
		}
		else if (updateProfile && updatePersonal)
		{
			// The old series row is removed before the reload. The false argument keeps its cover
			// files on disk.
			deleteSerie(request.id, false);
			
			if (!refreshSeries(request.id, request.languageCode, request.title, result))
			{
				return false;
			}
			
			finished = true;
		}
		
		// Episode updates run after any profile or personal step and are followed by a refresh.
		// When both succeed, true is returned even if no earlier branch ran.
		if (updateEpisodes)
		{
			if (!updateEpisodes(request.id, result))
			{
				return false;
			}
			
			if (!refreshSeries(request.id, result))
			{
				return false;
			}
			
			return true;
		}
		
		return finished;
	}


	
	private void deleteMovie(String serverId, boolean deleteCoverFiles)
	{
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				try
				{
					// The local row id is looked up before the transaction begins. Dependent rows
					// are deleted first and the movie_items row last.
					String itemId = findRowIdOnServer("movie_items", serverId);
					database.beginTransaction();
					database.delete("items_genres", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("persons", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("remotes", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("production_companies", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("production_countries", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("spoken_languages", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("categories", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("watched_events", "movie_item_id=\"" + itemId + "\"", null);
					if (deleteCoverFiles)
					{
						deleteCoverFiles(serverId);
					}
					database.delete("movie_items", "id_on_server=\"" + serverId + "\"", null);
					// Any SQLException skips this call, so endTransaction rolls back every delete
					// made so far.
					database.setTransactionSuccessful();
				}
				catch (SQLException e)
				{
					Log.e("SQL error: ", e.getMessage());
				}
				finally
				{
					database.endTransaction();
				}
			}
		}
	}

	public boolean existsByImdbId(String imdbId)
	{
		String sql = "SELECT title from disc_items where imdb_id=?";
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(sql, new String[] { String.valueOf(imdbId) });
			}
		}

		
		if (cursor != null)
		{
			boolean exists = cursor.moveToFirst();
			cursor.close();
			return exists;
		}
		
		return false;
	}
	
	public int[] getDistinctIds(String[] tableNames, String fieldName)
	{
		if (tableNames == null)
		{
			// A null table list gives an empty array and no query.
			return new int[0];
		}
		
		String sql = "";
		// Only positive, non-empty, non-null ids are kept. UNION also removes ids that appear in
		// more than one table.
		String tail = " WHERE " + fieldName + " IS NOT NULL AND " + fieldName + " IS NOT '' AND " + fieldName + " > 0 ";
		for (int i = 0; i < tableNames.length; i++)
		{
			if (i == 0)
			{
				sql += "SELECT DISTINCT " + fieldName + " from " + tableNames[i] + tail;
			}
			else
			{
				sql += " UNION SELECT DISTINCT " + fieldName + " from " + tableNames[i] + tail;
			}
		}
		
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(sql, null);
			}
		}
		
		int[] ids = new int[0];
		
		if (cursor != null)
		{
			if (!cursor.moveToFirst())
			{
				return ids;
			}
			
			// The array is sized from the row count, so each id fills exactly one slot.
			ids = new int[cursor.getCount()];
			
			int i = 0;
			
			do
			{
				ids[i++] = cursor.getInt(0);
			}
			while (cursor.moveToNext());
			
			cursor.close();
		}
		
		return ids;
	}

	private String[] parseEpisodeValues(Document xml)
	{
		// Slots: 0 in database, 1 rating, 2 added date, 3 local location, 4 online, 5 data
		// changed, 6 in collection, 7 id. The flags are "1" or "0".
		String[] data = new String[8];
		Node node = xml.getElementsByTagName("EpisodePersonal").item(0);
		
		data[0] = "True".equals(XmlUtils.getAttribute(node, "InDatabase", "False"))? "1" : "0";
		String rating = XmlUtils.getAttribute(node, "Rating", "-1");
		// A rating of "-1" means the episode is unrated and is stored as null.
		data[1] = ("-1".equals(rating))? null : rating;
		data[2] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "AddedDate", null));
		data[3] = XmlUtils.getAttribute(node, "LocalLocation", null);
		data[4] = "True".equals(XmlUtils.getAttribute(node, "Online", "False"))? "1" : "0";
		data[5] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "DataChanged", null));
		data[6] = ("True".equals(XmlUtils.getAttribute(node, "InCollection", "False")))? "1" : "0";
		data[7] = XmlUtils.getAttribute(node, "Id", null);
		
		return data;
	}

	private boolean downloadCovers(String serverId, String coversChanged, StringBuffer result)
	{
		// Existing cover files are removed before the download, so a failure leaves the item with
		// no covers.
		deleteCoverFiles(serverId);
		
		HashMap<String, String> covers = DataLoader.loadDiscCovers(serverId, result);
		if (covers == null)
		{
			notifyError(result.toString());
			return false;
		}
		// Cover size comes from preference "1" and defaults to thumbnail. Files are named
		// serverId_sizeId_front.jpg or serverId_sizeId_back.jpg.
		CoverSize side = CoverSize.fromId(AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId()));
		String front, back;
		int id;
		if (side == CoverSize.MEDIUM)
		{
			front = covers.get("Medium");
			back = covers.get("MediumBack");
			id = side.getId();
		}
		else if (side == CoverSize.FULL_SIZE)
		{
			front = covers.get("Zoomable");
			back = covers.get("ZoomableBack");
			id = side.getId();
		}
		else
		{
			front = covers.get("BigThumb");
			back = covers.get("BigThumbBack");
			id = side.getId();
		}
		
		if ((front != null) && !front.equals(""))
		{
			CoverBitmaps.downloadFile(front, AppSettings.getInstance().getCoversPath() + File.separator + serverId + "_" + id + "_front.jpg");
		}
		
		if ((back != null) && !back.equals(""))
		{
			CoverBitmaps.downloadFile(back, AppSettings.getInstance().getCoversPath() + File.separator + serverId + "_" + id + "_back.jpg");
		}
		
		// covers_changed is stored only after the downloads so the next sync compares against it.
		// Any failure of this update is ignored.
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				String[] whereArgs = new String[] { serverId };
				ContentValues values = new ContentValues();
				values.put("covers_changed", coversChanged);
				try
				{
					database.update("disc_items", values, "id_on_server=?", whereArgs);
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return true;
	}

	public HashMap<String, String> getCollectionItem(int collectionNumber)
	{
		HashMap<String, String> data = null;
		
		String[] args = new String[] { Integer.toString(collectionNumber) };
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery("SELECT id_on_server, title, parental_rating FROM disc_items WHERE _collection_num=?", args);
			}
		}
		
		if (cursor.moveToNext())
		{
			data = new HashMap<String, String>(3);
			
			data.put("id", cursor.getString(0));
			data.put("title", cursor.getString(1));
			String cover = cursor.getString(2);
			data.put("cover", cover.substring(cover.lastIndexOf('/') + 1, cover.lastIndexOf('.')));
			data.put("parental_rating", cursor.getString(3));
		}
		
		cursor.close();
		return data;
	}
	
	public void setChecked(String tableName, String serverId, boolean value)
	{		
		// The flag is written into the SQL as 1 or 0, and only the server id is passed as a bound
		// argument.
		String sql = "UPDATE " + tableName + " SET _checked = " + (value? "1" : "0") + " WHERE id_on_server = ?";
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				try
				{
					database.execSQL(sql, new Object[] { String.valueOf(serverId) });
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	public void resetChecked()
	{
		String sql = "UPDATE disc_items SET _checked = 0";
		String sql2 = "UPDATE serie_items SET _checked = 0";
		String sql3 = "UPDATE movie_items SET _checked = 0";
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				try
				{
					database.execSQL(sql);
					database.execSQL(sql2);
					database.execSQL(sql3);
				}
				catch (Exception e)
				{

				}
			}
		}
	}
	
	private void localizeNames(Context context, String tableName, String columnName)
	{
		String sql = "SELECT " + columnName + " FROM " + tableName;
		final String insertSql = "UPDATE " + tableName + " SET localized_name = ? WHERE " + columnName + " = ?";
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(sql, null);
			}
		}
		
		// The same two-slot array is rebound for every row: the localized name first, the original
		// stored value second.
		String[] bindArgs = new String[2];
		if (cursor != null)
		{
			String name;
			synchronized (this) 
			{
				if (database != null)
				{
					database.beginTransaction();
					try
					{
						while (cursor.moveToNext())
						{
							name = cursor.getString(0);
							
							name = name.replaceAll("[ ,\\-./]", "");
							
							int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
							try
							{
								// A name with no matching string resource makes getString throw,
								// and that row gets "not_specified" instead.
								name = context.getString(id);
							}
							catch (Exception e) 
							{
								name = notSpecified;
							}
							
							bindArgs[0] = name;
							bindArgs[1] = cursor.getString(0);
							
							database.execSQL(insertSql, bindArgs);
						}
						
						// All rows are committed together; one unexpected exception rolls back the
						// whole batch.
						database.setTransactionSuccessful();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						database.endTransaction();
					}
				}
			}
			
			cursor.close();
		}
	}
	
	public ArrayList<String> getDistinctValues(Context context, String tableName, String field)
	{
		return getDistinctValues(context, tableName, field, (String[])null);
	}
	
	public ArrayList<String> getDistinctValues(Context context, String tableName, String field, boolean addAny)
	{
		return getDistinctValues(context, tableName, field, addAny, (String[])null);
	}
	
	public ArrayList<String> getDistinctValues(Context context, String tableName, String field, String... subselectTables)
	{
		return getDistinctValues(context, tableName, field, true, subselectTables);
	}

	public ArrayList<String> getDistinctValues(Context context, String tableName, String field, boolean addAny, String... subselectTables)
	{
		String sql;
		// With subselect tables, UNION ALL keeps values that appear in more than one table, and
		// sorting is case-insensitive.
		if (subselectTables != null)
		{
			sql = "SELECT DISTINCT " + field + " FROM " + tableName;
			for (String table : subselectTables)
			{
				sql += " UNION ALL SELECT DISTINCT " + field + " FROM " + table;
			}
			sql += " ORDER BY " + field + " COLLATE NOCASE ASC";
		}
		else
		{
			sql = "SELECT DISTINCT " + field + " FROM " + tableName + " ORDER BY UPPER(" + field + ") ASC";
		}
		
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(sql, null);
			}
		}
		
		ArrayList<String> data = new ArrayList<String>();
		
		if (addAny)
		{
			data.add(context.getString(R.string.any));
		}
		
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				// Null and empty values are left out of the returned list.
				if (cursor.getString(0) != null && !(cursor.getString(0).equals("")))
				{
					data.add(cursor.getString(0));
				}
			}
			
			cursor.close();
		}
		
		return data;
	}
    static public interface CursorListener extends BaseListener {
        public void onCursor(Cursor cursor);
    }

    static public interface LoadingListener extends BaseListener {
        public void onLoadingChanged(boolean isLoading);
    }
    public enum MetadataSource {
    	/**
    	 * A nameResId of -1 means there is no display string for this entry.
    	 */
    	UNDEFINED("", -1),
    	BLURAY_DVD_HDDVD_COVER("Cover", R.string.bluray_dvd_or_hddvd_cover),
    	IMDB("IMDB", R.string.imdb),
    	MANUAL_TEXT_ENTRY("Manual", R.string.manual_text_entry),
    	THE_MOVIE_DB("MovieDB", R.string.the_movie_db),
    	STUDIO_WEBSITE("Studio", R.string.studio_website),
    	WIKIPEDIA("Wikipedia", R.string.wikipedia),
    	TRANSLATION_OF_EXISTING_ENGLISH("Translation", R.string.translation_of_existing_english);
    	
    	private String label = "";
    	private int nameResId = -1;
    	
    	MetadataSource(String label, int nameResId) {
    		this.label = label;
    		this.nameResId = nameResId;
    	}
    	
    	public String getLabel() {
    		return this.label;
    	}
    	
    	public int getNameResId() {
    		return this.nameResId;
    	}    	
    }
    public enum ProductionStatus {
    	/**
    	 * UNDEFINED has no display string (-1) and is the result for any label not listed.
    	 */
    	UNDEFINED("", -1),
    	IN_PRODUCTION("In Production", R.string.in_production),
    	CANCELLED ("Cancelled", R.string.cancelled),
    	PLANNED ("Planned", R.string.planned),
    	RUMORED ("Rumored", R.string.rumored),
    	POST_PRODUCTION ("Post Production", R.string.post_production),
    	RELEASED ("Released", R.string.released);
    	
    	private String label = "";
    	private int nameResId = -1;
    	
    	ProductionStatus(String label, int nameResId) {
    		this.label = label;
    		this.nameResId = nameResId;
    	}
    	
    	public String getLabel() {
    		return this.label;
    	}
    	
    	public int getNameResId() {
    		return this.nameResId;
    	}
    	
    	/**
    	 * Case-sensitive exact match. Null or an unknown status gives UNDEFINED.
    	 */
    	public static ProductionStatus fromLabel(String label) {
    		for (ProductionStatus status : ProductionStatus.values()) {
    			if (status.getLabel().equals(label)) {
    				return status;
    			}
    		}
    		return UNDEFINED;
    	}
    	
    }

    /**
     * Adds together the row counts of disc, movie and series items. Each query takes the lock
     * separately, so the database can close between them, and a missing database adds 0 for that
     * table.
     */
    public int countItems(boolean onlyOnDisc) {
        int totalCount = 0;

        Cursor c = null;
        synchronized (this) {
            if (database != null) {
                c = database.rawQuery("SELECT id_on_server FROM disc_items", null);
            }
        }
        // The count is taken from the cursor and the cursor is closed outside the lock.
        if (c != null) {
            totalCount += c.getCount();
            c.close();
        }

        synchronized (this) {
            if (database != null) {
                // The onlyOnDisc flag filters movie and series items on _only_on_disc_item=0. Disc
                // items are always counted in full.
                if (onlyOnDisc) {
                    c = database.rawQuery("SELECT id_on_server FROM movie_items WHERE _only_on_disc_item=0", null);
                }
                else {
                    c = database.rawQuery("SELECT id_on_server FROM movie_items", null);
                }
            }
        }
        if (c != null) {
            totalCount += c.getCount();
            c.close();
        }

        synchronized (this) {
            if (database != null) {
                if (onlyOnDisc) {
                    c = database.rawQuery("SELECT id_on_server FROM serie_items WHERE _only_on_disc_item=0", null);
                }
                else {
                    c = database.rawQuery("SELECT id_on_server FROM serie_items", null);
                }
            }
        }
        if (c != null) {
            totalCount += c.getCount();
            c.close();
        }

        return totalCount;
    }

    public boolean insertDiscTitle(String titleId, boolean downloadCovers, StringBuffer errorKey) {
        // A title that is already stored counts as success, and nothing is fetched or written
        // again.
        if (hasDisc(titleId)) {
            return true;
        }

        SharedPreferences prefs = AppSettings.getInstance().getPreferences();
        String actorsCountKey = "ActorsCount";
        // The actor count is passed to the server as a string, defaulting to "10" when the
        // preference is unset.
        String actorsCount = prefs.getString(actorsCountKey, "10");

        DiscDataClient client = new DiscDataClient();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("TitleId", titleId);
        MovieInfo info = client.requestDisc(DiscDataClient.Command.CommandLoadDiscTitleAndPersonalDataById, params, errorKey, actorsCount);

        // A non-empty errorKey means the request failed. A null result with no error is treated as
        // success with nothing to store.
        if (errorKey.length() != 0) {
            return false;
        }
        else if (info == null) {
            return true;
        }

        ArrayList<Object> valObjects = new ArrayList<Object>();
        valObjects.add(info.getPath());

        int runningTime = info.getRuntime();
        // A runtime of -1 or less means unknown and is stored as NULL, not as a number.
        if (runningTime > -1) {
            valObjects.add(String.valueOf(runningTime));
        }
        else {
            valObjects.add(null);
        }
        valObjects.add(info.getUrl());
        valObjects.add(info.getCode());
        valObjects.add(info.getName());
        valObjects.add(info.getShortName());
        valObjects.add(info.getDirector());
        valObjects.add(info.getStudio());
        valObjects.add(info.getActorsText());
        valObjects.add(String.valueOf(info.getDuration()));
        valObjects.add(String.valueOf(info.getSequence()));
        valObjects.add(info.getDescription());

        // The cover size is read from the app preference stored under key "1", defaulting to
        // thumbnail. Any value other than medium or full size also falls back to the thumbnail
        // URLs.
        CoverSize settingsCoverSize = CoverSize.fromId(AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId()));
        String coverFrontUrl;
        String coverBackUrl;
        String coverSizeName;
        if (settingsCoverSize == CoverSize.MEDIUM) {
            coverFrontUrl = info.getSettings().medium;
            coverBackUrl = info.getSettings().mediumBack;
            coverSizeName = String.valueOf(settingsCoverSize.getId());
        }
        else if (settingsCoverSize == CoverSize.FULL_SIZE) {
            coverFrontUrl = info.getSettings().zoomable;
            coverBackUrl = info.getSettings().zoomableBack;
            coverSizeName = String.valueOf(settingsCoverSize.getId());
        }
        else {
            coverFrontUrl = info.getSettings().thumb;
            coverBackUrl = info.getSettings().bigThumbBack;
            coverSizeName = String.valueOf(settingsCoverSize.getId());
        }
        // Covers are downloaded before any row is written. A failed download returns false with
        // the database untouched. The file name combines the title id, the numeric cover size id
        // and the side. For example, title "42" at size id 2 gives `42_2_front.jpg`.
        if (downloadCovers) {
            if (!TextUtils.isEmpty(coverFrontUrl)) {
                downloadFile(coverFrontUrl.trim(), AppSettings.getInstance().getCoversPath() + File.separator + titleId + "_" + coverSizeName + "_front" + ".jpg", errorKey, info.getWriter(), info.getActorsText());
                if (errorKey.length() != 0) {
                    return false;
                }
            }
            if (!TextUtils.isEmpty(coverBackUrl)) {
                downloadFile(coverBackUrl.trim(), AppSettings.getInstance().getCoversPath() + File.separator + titleId + "_" + coverSizeName + "_back" + ".jpg", errorKey, info.getWriter(), info.getActorsText());
                if (errorKey.length() != 0) {
                    return false;
                }
            }
        }

        valObjects.add(String.valueOf(info.getFileSize()));
        valObjects.add(String.valueOf(info.getEpisodeCount()));
        valObjects.add(info.getMediaPath());
        valObjects.add(info.getSourceUrl());
        valObjects.add(info.getCopyright());
        valObjects.add(info.getAuthor());
        valObjects.add(info.getSummaryShort());
        valObjects.add(String.valueOf(info.getRating()));

        String lentTo = info.getWriter();
        // Lending details are stored only when a borrower name is present. Otherwise both the
        // borrower and due-date columns get empty strings, so the due date is never kept without a
        // borrower.
        if (lentTo != null && !"".equals(lentTo)) {
            valObjects.add(lentTo);
            valObjects.add(AppUtils.parseToMillisString(info.getProducer()));
        }
        else {
            valObjects.add("");
            valObjects.add("");
        }

        valObjects.add(info.getPosterUrl());
        valObjects.add(info.getOriginalTitle());
        valObjects.add(info.isOwned() ? "1" : "0");
        valObjects.add(AppUtils.parseToMillisString(info.getCoverUrl()));
        valObjects.add(info.isWatched() ? "1" : "0");
        valObjects.add(info.getGenre());
        valObjects.add(info.getDisplayName());
        valObjects.add(info.getTitle());
        valObjects.add(info.getCertification());
        valObjects.add(AppUtils.parseToMillisString(info.getReleaseDate()));

        // Double.parseDouble throws NullPointerException or NumberFormatException on a null or
        // non-numeric value. Such an exception escapes before the transaction starts, so nothing
        // is written.
        double countryDouble = Double.parseDouble(info.getCountry());
        valObjects.add(String.valueOf(countryDouble));
        valObjects.add(info.getLanguage());
        valObjects.add(info.getSummary());
        valObjects.add(AppUtils.parseToMillisString(info.getPlot()));

        double ratingDouble = Double.parseDouble(info.getTagline());
        valObjects.add(String.valueOf(ratingDouble));
        valObjects.add(info.getSubtitle());
        valObjects.add(info.getOriginalLanguage());
        valObjects.add(info.getCategory());
        valObjects.add(info.getKeyword());
        valObjects.add(info.isDownloaded() ? "1" : "0");
        valObjects.add(info.isHidden() ? "1" : "0");
        valObjects.add(info.isNew() ? "1" : "0");
        valObjects.add(info.getLabel());
        valObjects.add(info.getOriginalName());
        valObjects.add(info.getExtraInfo());
        valObjects.add(info.flag);
        valObjects.add(info.hasPoster ? "1" : "0");
        valObjects.add(info.tmdbKey);
        valObjects.add(info.enabled ? "1" : "0");
        valObjects.add(info.notes);
        valObjects.add(info.homepage);
        valObjects.add(info.getSourcePath());
        valObjects.add("0");
        valObjects.add(info.isLocked() ? "1" : "0");
        valObjects.add(TextUtils.isEmpty(info.getSourcePath()) ? "0" : "1");
        valObjects.add(info.selected ? "1" : "0");
        valObjects.add(info.imageUrl);
        valObjects.add(info.cached ? "1" : "0");

        // Builds a comma-separated list of quoted genre names for the IN clause, for example
        // `'Drama', 'Comedy'`. The separator is added after every name except the last.
        StringBuilder nameBuilder = new StringBuilder();
        ArrayList<String> genreNames = info.getMediaInfo().getGenreNames();
        for (int a = 0; a < genreNames.size(); a++) {
            nameBuilder.append("'" + escapeSql(genreNames.get(a)) + "'" + ( (a < genreNames.size() - 1) ? ", " : ""));
        }

        // Everything from here to the end of the lock block runs while holding the instance lock.
        // Other database users wait until the whole multi-table insert has finished. If the
        // database is not open, nothing is written, but the record is still built and synced
        // below.
        synchronized (this) {
            if (database == null) {
                // do nothing
            }
            else {
                database.beginTransaction();

                // The column list, the order of values added to valObjects, and the placeholders
                // must stay in step. Each `?` takes the next list element in order. The literal 0
                // values fill fixed columns without consuming an element. The three sub-selects
                // turn names into ROWIDs, and a name with no match stores NULL. Adding or moving a
                // column means changing all three together.
                String insertSql = "INSERT INTO disc_items (" +
                        "id_on_server, " +
                        "_collection_num, " +
                        "title, " +
                        "original_title, " +
                        "sort_title, " +
                        "country_id, " +		// country_id
                        "disc_item_type_id, " +	// disc_item_type_id
                        "_group_id, " + 		// group_id
                        "barcode, " + 			// barcode
                        "running_time, " +
                        "production_year, " +	// production_year
                        "description, " +		// description
                        "release_date, " +		// release_date
                        "parental_rating, " +
                        "parental_description, " +
                        "aspect_ratio, " +
                        "video_standard, " +
                        "imdb_id, " +
                        "extra_features, " +
                        "rating, " +
                        "_lent_to, " +
                        "_lent_due, " +
                        "data_changed, " +
                        "covers_changed, " +
                        "data_locked, " +
                        "covers_locked, " +
                        "_online, " +
                        "_added_date, " +
                        "_personal, " +
                        "_title, " +
                        "_sort_title, " +
                        "_rating, " +
                        "_location, " +
                        "_purchase_date, " +
                        "_purchase_price, " +
                        "_purchase_curr, " +
                        "_purchase_place, " +
                        "_value_date, " +
                        "_value_price, " +
                        "_value_curr, " +
                        "_condition, " +
                        "_notes, " +
                        "_tags, " +
                        "_exclude_online_collection, " +
                        "_exclude_mobile_software, " +
                        "_invisible_to_friends, " +
                        "_dune_paths, " +
                        "_xbmc_paths, " +
                        "_data_changed, " +
                        "edition, " +
                        "is3D, " +
                        "media_type, " +
                        "is_local, " +
                        "local_id, " +
                        "work_as_tvseries, " +
                        "serie_item_id_on_server, " +
                        "movie_item_id_on_server, " +
                        "parent_id_on_server, " +
                        "is_box_set, " +
                        "is_box_set_on_server, " +
                        "is_box_set_parent_in_collection, " +
                        "mastered_in_4K, " +
                        "cover_type, " +
                        "slip_cover" +
                        ")" +
                        " VALUES (?, ?, ?, ?, ?, " +
                        "(SELECT ROWID FROM countries WHERE name=?), " +
                        "(SELECT ROWID FROM disc_item_types WHERE name=?), " +
                        "(SELECT ROWID FROM groups WHERE name_internal=?), " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                        " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try {
                    database.execSQL(insertSql, valObjects.toArray());

                    // The new row's id is read back as the largest ROWID. This is only reliable
                    // because the insert and this query run in the same transaction under the
                    // instance lock. If no row is returned, discId stays 0 and every child row
                    // below is linked to 0.
                    Cursor c = database.rawQuery("SELECT Max(ROWID) as id from disc_items", null);
                    int discId = 0;
                    if (c.moveToNext()) {
                        int col = c.getColumnIndex("id");
                        discId = c.getInt(col);

                        c.close();
                    }
                    for (int a=0; a < info.editions.size(); a++) {
                        Edition event = info.editions.get(a);
                        ArrayList<Object> watchedEventArgs = new ArrayList<Object>();
                        watchedEventArgs.add(String.valueOf(discId));
                        watchedEventArgs.add(String.valueOf(event.order));
                        watchedEventArgs.add(event.title);
                        watchedEventArgs.add(event.subtitle);
                        watchedEventArgs.add(event.filename);
                        database.execSQL("INSERT INTO watched_events ("
                                        + "disc_item_id"
                                        + ", date"
                                        + ", name"
                                        + ", notes"
                                        + ", how"
                                        + ") VALUES (?, ?, ?, ?, ?)",
                                watchedEventArgs.toArray());
                    }

                    // Categories arrive as one `|`-separated string, for example "A|B" becomes two
                    // rows. A null string still writes one row with an empty name. categoryAsgs is
                    // reused and only the name slot is replaced on each pass.
                    ArrayList<Object> categoryAsgs = new ArrayList<Object>();
                    categoryAsgs.add(String.valueOf(discId));
                    categoryAsgs.add("");
                    String categories = info.getSortTitle();
                    if (categories != null) {
                        String[] splitCategories = categories.split("\\|");
                        for (String category : splitCategories) {
                            categoryAsgs.set(1, category);
                            database.execSQL("INSERT INTO categories (disc_item_id, name) VALUES (?, ?)", categoryAsgs.toArray());
                        }
                    }
                    else {
                        database.execSQL("INSERT INTO categories (disc_item_id, name) VALUES (?, ?)", categoryAsgs.toArray());
                    }

                    // Genre names are spliced into the SQL as quoted literals, not bound
                    // parameters. That is why each name goes through escapeSql when the list is
                    // built. With no genre names the list is `IN ()`, which SQLite accepts and
                    // which matches nothing, so no genre links are written.
                    String insertGenresSql =
                            "INSERT INTO items_genres ( " +
                                    "disc_item_id, " +
                                    "serie_item_id, " +
                                    "genre_id " +
                                    ") SELECT " +
                                    discId +
                                    ", null, " +
                                    "ROWID FROM genres WHERE name IN (" + nameBuilder.toString() + ")";
                    database.execSQL(insertGenresSql);

                    for (int a=0; a<info.getCovers().size(); a++) {
                        app.movies.model.SortOption entry = info.getCovers().get(a);
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(String.valueOf(discId));
                        values.add(entry.getLabel());
                        values.add(String.valueOf(entry.getOrder().getValue()));
                        values.add(entry.getSortKey());
                        database.execSQL("INSERT INTO persons ("
                                        + "disc_item_id"
                                        + ", name"
                                        + ", type"
                                        + ", role"
                                        + ") VALUES (?, ?, ?, ?)",
                                values.toArray());
                    }

                    for (int a=0; a<info.getAudioTracks().size(); a++) {
                        MediaProperties entry = info.getAudioTracks().get(a);
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(String.valueOf(discId));
                        // For language tracks, the language's name is stored in the name column.
                        // Other track types store the type label instead.
                        values.add(entry.audioType == AudioType.LANGUAGE ? entry.language.name : entry.audioType.label);
                        values.add(entry.audioFormat.label);
                        values.add(entry.audioChannels.label);
                        values.add(String.valueOf(entry.position));
                        database.execSQL("INSERT INTO audiotracks ("
                                        + "disc_item_id"
                                        + ", name"
                                        + ", type"
                                        + ", channels"
                                        + ", sort) VALUES (?, ?, ?, ?, ?)",
                                values.toArray());
                    }
                    for (int a=0; a<info.getGenres().size(); a++) {
                        DisplayDefaults entry = info.getGenres().get(a);
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(String.valueOf(discId));
                        // As with audio tracks, language subtitles store the language name and
                        // other kinds store their type label.
                        values.add(entry.subtitleType == SubtitleType.LANGUAGE ? entry.language.name : entry.subtitleType.label);
                        values.add(String.valueOf(entry.priority));
                        database.execSQL("INSERT INTO subtitles ("
                                        + "disc_item_id"
                                        + ", name"
                                        + ", sort"
                                        + ") VALUES (?, ?, ?)",
                                values.toArray());
                    }
                    for (int a=0; a<info.getActors().size(); a++) {
                        ViewState entry = info.getActors().get(a);
                        ContentValues values = new ContentValues();
                        values.put("disc_item_id", discId);
                        values.put("name", entry.getTitle());
                        values.put("double_sided", entry.isVisible());
                        values.put("bonusdisc", entry.isLoading());
                        values.put("digitalcopy", entry.isExpanded());
                        values.put("sort", a);
                        // insert returns the new discs row id, or -1 on failure. The episode rows
                        // are linked to that id. sort is the list index, so disc order is
                        // preserved.
                        long discRecordId = database.insert("discs", null, values);
                        for (int i=0; i<entry.getItems().size(); i++) {
                            ContentValues episodesValues = new ContentValues();
                            episodesValues.put("disc_item_id", discId);
                            episodesValues.put("disc_id", discRecordId);
                            // season_number takes getEnd and episode_number takes getStart from
                            // each item.
                            episodesValues.put("season_number", entry.getItems().get(i).getEnd());
                            episodesValues.put("episode_number", entry.getItems().get(i).getStart());
                            database.insert("disc_item_episodes", null, episodesValues);
                        }
                    }
                    for (int a=0; a<info.getLanguages().size(); a++) {
                        app.movies.model.Language entry = info.getLanguages().get(a);
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(String.valueOf(discId));
                        values.add(entry.getName());
                        values.add(String.valueOf(entry.getSortOrder()));
                        database.execSQL("INSERT INTO studios ("
                                        + "disc_item_id"
                                        + ", name"
                                        + ", sort"
                                        + ") VALUES (?, ?, ?)",
                                values.toArray());
                    }
                    for (int a=0; a<info.getKeywords().size(); a++) {
                        String entry = info.getKeywords().get(a);
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(String.valueOf(discId));
                        values.add(entry);
                        // Each keyword is resolved to a disc item type ROWID by exact name. A name
                        // with no match inserts a NULL type id.
                        database.execSQL("INSERT INTO disc_items_types ("	+
                                        "disc_item_id" +
                                        ", disc_item_type_id" +
                                        ") VALUES (?, " + "(SELECT ROWID FROM disc_item_types WHERE name = ?))",
                                values.toArray());
                    }
                    for (int a=0; a<info.getTags().size(); a++) {
                        String entry = info.getTags().get(a);
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(String.valueOf(discId));
                        values.add(entry);
                        // Digital copies are matched on name_internal, not on the display name.
                        database.execSQL("INSERT INTO disc_items_digital_copies (" +
                                        "disc_item_id" +
                                        ", digital_copy_id" +
                                        ") VALUES (?, " + "(SELECT ROWID FROM digital_copies WHERE name_internal = ?))",
                                values.toArray());
                    }

                    database.setTransactionSuccessful();
                }
                catch (SQLException e) {
                    Log.e("SQL error: ", e.getMessage());
                }
                finally {
                    // Only a failure while ending the transaction is reported to the caller, as
                    // the storage-permission error key.
                    try {
                        database.endTransaction();
                    }
                    catch (Exception exception) {
                        errorKey.append(storageErrorKey);
                    }
                }

                if (errorKey.length() != 0) {
                    return false;
                }
            }
        }

        // These steps run after the lock is released, and also when the database was not open.
        MenuEntry menuEntry = buildRecord(info);
        updateDiscFlags(menuEntry);
        syncItemLinks(menuEntry);
        return true;
    }

    /**
     * Iterates while holding the listeners lock, so registering or removing a listener waits until
     * notification finishes. Only enabled MovieDatabaseListener entries are called.
     */
    private void notifyProgressChanged(int progress, int total, boolean isLoadingNext) {
        synchronized (listeners) {
            for (ListenerEntry entry : listeners) {
                if (!entry.enabled) {
                    continue;
                }
                if (entry.listener instanceof MovieDatabaseListener) {
                    ((MovieDatabaseListener) entry.listener).onProgress(progress, total, isLoadingNext);
                }
            }
        }
    }
    /**
     * Same locking as progress notification. Only enabled LoadingListener entries receive the
     * change.
     */
    private void notifyLoadingChanged(boolean isLoading) {
        synchronized (listeners) {
            for (ListenerEntry entry : listeners) {
                if (!entry.enabled) {
                    continue;
                }
                if (entry.listener instanceof LoadingListener) {
                    ((LoadingListener) entry.listener).onLoadingChanged(isLoading);
                }
            }
        }
    }

    // ***** Utillity functions *******************************************************************************************

		
	// ================================================
	// Utilities
	// ================================================

    private List<String> movieValues(MovieItem movie) {
        List<String> values = new ArrayList<String>();
        //0
        values.add(String.valueOf(movie.getCollectionNumber()));
        values.add(movie.getGroupName());
        values.add(movie.getLentTo());
        values.add(String.valueOf(movie.getLentDue()));
        values.add(String.valueOf(movie.getAddedDate()));
        //5
        values.add(movie.isSeen() ? "1" : "0");
        // An empty personal title or sort title is stored as SQL NULL, not as an empty string.
        values.add(TextUtils.isEmpty(movie.getPersonalTitle()) ? null : movie.getPersonalTitle());
        values.add(!TextUtils.isEmpty(movie.getPersonalSortTitle()) ? movie.getPersonalSortTitle() : null);
        values.add(String.valueOf(movie.getRatingValue()));
        values.add(movie.getLocation());
        //10
        values.add(String.valueOf(movie.getPurchaseDate()));
        values.add(String.valueOf(movie.getPurchasePrice()));
        values.add(movie.getPurchaseCurrency());
        values.add(movie.getPurchasePlace());
        values.add(String.valueOf(movie.getValueDate()));
        //15
        values.add(String.valueOf(movie.getValuePrice()));
        values.add(movie.getValueCurrency());
        values.add(movie.getCondition());
        values.add(movie.getNotes());
        values.add(movie.getTags());
        //20
        values.add(movie.isExcludedFromOnline() ? "1" : "0");
        values.add(movie.isLocked() ? "1" : "0");
        values.add(movie.isInvisibleToFriends() ? "1" : "0");
        values.add(movie.getSubtitleLanguage());
        values.add(movie.getCountry());
        //25
        values.add(movie.getPathType());
        values.add(movie.type);
        values.add(movie.getLocalTrailer());
        values.add(movie.isSpecial() ? "1" : "0");
        values.add(movie.isDiscConnected() ? "1" : "0");
        //30
        values.add(movie.getPosterHash());
        values.add(String.valueOf(movie.getPersonalDataChanged()));
        values.add(movie.isChecked() ? "1" : "0");
        return values;
    }

    public boolean storeMovie(String id, String languageCode, String country, StringBuffer error) {
        // A movie that is already stored is not fetched again and counts as success.
        if (isMovie(id)) {
            return true;
        }

        Document doc = loadMovie(id, languageCode, country, error);
        // The error buffer being non-empty is the failure signal here, not a null document.
        if (!TextUtils.isEmpty(error.toString()))
            return false;

        // With no poster hash in the movie document, the inherited cover is fetched and its hash
        // is resolved against this movie id.
        if (TextUtils.isEmpty(resolvePosterHash(doc, "", ItemKind.MOVIE, null, "", error))) {
            String actorsCount = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
            DiscDataClient client = new DiscDataClient();
            HashMap<String, String> queryParams = new HashMap<String, String>();

            queryParams.put("movieid", id);
            queryParams.put("languageCode", languageCode);

            Document prodInfo = client.fetchDocument(DiscDataClient.Command.CommandLoadMovieInheritedCover, queryParams, error, actorsCount);
            if (prodInfo != null) {
                if (error.length() == 0) {
                    resolvePosterHash(prodInfo, "", ItemKind.MOVIE, "Cover", id, error);
                }

            }

        }

        Node movieNode = doc.getElementsByTagName("Movie").item(0);
        NodeList personalList = doc.getElementsByTagName("Personal");

        Node collectionNode = null;
        // The Personal node is optional, so collection data is applied from null when it is
        // absent.
        if (personalList != null && personalList.getLength() != 0) {
            collectionNode = personalList.item(0);
        }
        MovieItem movie = new MovieItem(id);

        DataLoader.applyMovieNode(movie, movieNode);
        DataLoader.applyCollectionNode(movie, collectionNode);


        // movieToFields comes first and movieValues second, because that order matches the column
        // list of the INSERT below.
        List<String> bindArgs = new ArrayList<String>();
        bindArgs.addAll(movieToFields(movie));
        bindArgs.addAll(movieValues(movie));

        // Inserts are serialised on this instance, and nothing is written while the database is
        // null.
        synchronized (this) {
            if (database != null) {
                database.beginTransaction();
                try {
                    // The column list and the bind arguments must stay in the same order.
                    // movieToFields must supply the first 27 values, and its 13th value is a
                    // country name resolved by the countries subquery. movieValues supplies the
                    // other 33, starting at _collection_num.
                    database.execSQL("INSERT INTO movie_items (id_on_server, original_title, running_time, rating, budget, revenue, production_year, status, adult, data_changed, " +
                                    "country_release_date, country_website, country_country_id, country_parental_rating, country_parental_description, country_data_changed, country_data_changed_neutral, " +
                                    "neutral_fields, description, title, sort_title, tagline, youtube_trailer_id, language, language_data_changed, language_data_changed_en, en_fields, " +
                                    "_collection_num, _group_id, _lent_to, _lent_due, _added_date, _online, _title, _sort_title, _rating, _location, _purchase_date, _purchase_price, " +
                                    "_purchase_curr, _purchase_place, _value_date, _value_price, _value_curr, _condition, _notes, _tags, _exclude_online_collection, _exclude_mobile_software, " +
                                    "_invisible_to_friends, _dune_paths, _path, _path_type, _type, _local_trailer, _only_on_disc_item, _disc_connected, _posterHash, _data_changed, _checked) VALUES " +
                                    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "(SELECT ROWID FROM countries WHERE name=?), " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "(SELECT ROWID FROM groups WHERE name_internal=?), " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            bindArgs.toArray());

                    // The new row's id is read as the largest movie item id. This holds only while
                    // the insert above and this read run in the same transaction under the lock on
                    // this.
                    String movieId = getMaxMovieItemId();
                    String join = "";
                    // One "?" is built per genre, so three genres give "?,?,?". Genre names are
                    // matched to genres rows; names with no row insert nothing.
                    String[] genreArgs = new String[movie.getGenres().size()];
                    for (int i = 0; i < movie.getGenres().size(); i++) {
                        join += "?";
                        genreArgs[i] = (String) movie.getGenres().get(i);
                        if (i < movie.getGenres().size() - 1) {
                            join += ",";
                        }
                    }
                    // movieId is concatenated into the SQL, and only the genre names are bound.
                    database.execSQL("INSERT INTO items_genres (disc_item_id, serie_item_id, movie_item_id, genre_id) " +
                            "SELECT null, null, " + movieId + ", ROWID FROM genres WHERE name IN (" + join + ")", genreArgs);

                    String sql = "INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (null, null, " + movieId + ", ?, ?)";
                    for (HashMap.Entry<String, String> e : movie.getExtraFields().entrySet()) {
                        String[] args = new String[2];
                        args[0] = (String) e.getKey();
                        args[1] = (String) e.getValue();
                        database.execSQL(sql, args);
                    }

                    sql = "INSERT INTO persons (movie_item_id, name, type, role) VALUES (" + movieId + ", ?, ?, ?)";
                    for (int i = 0; i < movie.getPersons().size(); i++) {
                        String[] args = new String[3];
                        args[0] = ((app.movies.model.SortOption) movie.getPersons().get(i)).getLabel();
                        args[1] = String.valueOf(((app.movies.model.SortOption) movie.getPersons().get(i)).getOrder().getValue());
                        args[2] = ((app.movies.model.SortOption) movie.getPersons().get(i)).getSortKey();
                        database.execSQL(sql, args);
                    }

                    sql = "INSERT INTO categories (movie_item_id, name) VALUES (" + movieId + ", ?)";
                    for (int i = 0; i < movie.getCategories().size(); i++) {
                        String[] args = new String[1];
                        args[0] = (String) movie.getCategories().get(i);
                        database.execSQL(sql, args);
                    }

                    sql = "INSERT INTO watched_events (movie_item_id, date, name, notes) VALUES (" + movieId + ", ?, ?, ?)";
                    Edition edition;
                    for (int i = 0; i < movie.getWatchedEvents().size(); i++) {
                        String[] args = new String[3];
                        edition = (Edition) movie.getWatchedEvents().get(i);
                        args[0] = String.valueOf(edition.order);
                        args[1] = ((Edition) movie.getWatchedEvents().get(i)).title;
                        args[2] = ((Edition) movie.getWatchedEvents().get(i)).subtitle;
                        database.execSQL(sql, args);
                    }

                    sql = "INSERT INTO production_companies (movie_item_id, name, sort) VALUES (" + movieId + ", ?, ?)";
                    for (int i = 0; i < movie.getProductionCompanies().size(); i++) {
                        String[] args = new String[2];
                        args[0] = (String) movie.getProductionCompanies().get(i);
                        // The loop index is stored as sort so the server order of companies,
                        // countries and languages can be restored.
                        args[1] = String.valueOf(i);
                        database.execSQL(sql, args);
                    }

                    sql = "INSERT INTO production_countries (movie_item_id, name, sort) VALUES (" + movieId + ", ?, ?)";
                    for (int i = 0; i < movie.getWriters().size(); i++) {
                        String[] args = new String[2];
                        args[0] = (String) movie.getWriters().get(i);
                        args[1] = String.valueOf(i);
                        database.execSQL(sql, args);
                    }

                    sql = "INSERT INTO spoken_languages (movie_item_id, name, sort) VALUES (" + movieId + ", ?, ?)";
                    for (int i = 0; i < movie.getCast().size(); i++) {
                        String[] args = new String[2];
                        args[0] = (String) movie.getCast().get(i);
                        args[1] = String.valueOf(i);
                        database.execSQL(sql, args);
                    }
                    // The transaction is marked successful only after all child rows are in. Any
                    // SQLException rolls back the movie row and its child rows together.
                    database.setTransactionSuccessful();
                } catch (SQLException e) {
                    // The failure is only logged here. The method still reaches its final return
                    // true.
                    Log.e("MyMoviesDebug", String.format("Error adding movie item to DB: %s", e.getMessage()));
                } finally {
                    database.endTransaction();
                }
            }
        }

        return true;
    }

    // ***** Public methods ***********************************************************************************************

    public String translateList(Context context, List<String> data) {
        if (data == null) {
            return "";
        }
        String tempValue, value;
        value = "";
        for (String itemValue : data) {
            // Spaces, commas, hyphens, dots and slashes are removed to form a string resource
            // name, so "Sci-Fi" looks up "SciFi". If there is no such resource, the untranslated
            // item is used.
            tempValue = itemValue.replaceAll("[ ,\\-./]", "");
            int resId = context.getResources().getIdentifier(tempValue, "string", context.getPackageName());
            if (resId != 0) {
                tempValue = context.getString(resId);
            } else {
                tempValue = itemValue;
            }
            value += tempValue + ", ";
        }
        // The trailing ", " is removed. An empty list gives "".
        return value.endsWith(", ") ? value.substring(0, value.lastIndexOf(", ")) : value;
    }

    public String translateGenres(Context context, List<String> list) {
        String value = "";
        if (list == null) {
            return "";
        }
        for (String genre : list) {
            // Labels without a known entry are kept as they are.
            DigitalCopyType genreEnum = DigitalCopyType.fromLabel(genre);
            if (genreEnum != DigitalCopyType.UNDEFINED) {
                genre = context.getString(genreEnum.getNameResId());
            }
            value += genre + ", ";
        }
        return value.endsWith(", ") ? value.substring(0, value.lastIndexOf(", ")) : value;
    }


    public boolean canSync(Context context) {
        boolean result;
        // Sync is refused without purchase access, or while the collection holds fewer items than
        // MyMoviesApp.editionLimit.
        if (!PurchaseManager.getInstance().isAccessAllowed(context) || MovieDatabase.getInstance().countItems(true) < MyMoviesApp.editionLimit) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    // ***** Private methods **********************************************************************************************

    private HashMap<String, String> sendCommand(Context context, ResponseParser.Command command, StringBuffer errorMessage) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client", MyMoviesApp.productVersion);
        params.put("client_version", MyMoviesApp.versionName);

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            int sigHash = pi.signatures[0].hashCode();

            // The hash of the first signing certificate picks the extra parameters. The four
            // listed values add none. Any other value adds "confirmed", or "amazonid" with the
            // hash itself when the package name contains "amazon" in any case.
            switch (sigHash) {
                case 13910893:
                case 637595588:
                case -222126008:
                case 597195686:
                    break;
                default:
                    if (!context.getPackageName().toLowerCase().contains("amazon")) {
                        params.put("confirmed", "true");

                    } else {
                        params.put("amazonid", Integer.toString(sigHash));
                    }

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ResponseParser parser = new ResponseParser();
        // The sync-date check gets a 5000 ms timeout and every other command gets 10000 ms.
        parser.setTimeout(ResponseParser.Command.CommandCheckCollectionSyncDate == command ? 5000 : 10000);
        return parser.requestMap(command, params, errorMessage);

    }

    // ***** Synchronization Methods **************************************************************************************
    private void clearDataChanged(SQLiteDatabase db) {
        // Only disc_items flags are reset. Exceptions are swallowed, so a failure leaves the flags
        // unchanged and the transaction rolled back.
        synchronized (this) {
            if (db != null) {
                try {
                    db.beginTransaction();
                    db.execSQL("UPDATE disc_items SET data_changed = 0");
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Builds one request per item that needs work. Local ids that are never matched by a remote
     * item become REMOVE_ITEM requests, and movies referenced by discs but missing from
     * collectionItems become forced requests.
     */
    private ArrayList<UpdateRequest> diffItems(ArrayList<HashMap<String, String>> remoteItems, ArrayList<HashMap<String, String>> collectionItems) {
        ArrayList<UpdateRequest> updateRequests = new ArrayList();
        HashMap<String, HashMap<String, String>> discs = getDiscSyncStates();
        HashMap<String, HashMap<String, String>> series = getSerieSyncData();
        HashMap<String, HashMap<String, String>> movies = getMovieSyncStates();

        ArrayList<String> discIds = new ArrayList<String>(discs.keySet());
        ArrayList<String> seriesIds = new ArrayList<String>(series.keySet());
        ArrayList<String> movieIds = new ArrayList<String>(movies.keySet());
        // Profile, cover and episode checks run only when the update setting is on or a profile
        // upgrade is pending. Personal data is always compared.
        boolean needSync = AppSettings.getInstance().getPreferences().getBoolean("UpdateSetting", false);

        boolean needProfilesUpdate = AppSettings.getInstance().getAppPreferences().getBoolean("NeedDBProfilesUpgrade", false);
		if (needProfilesUpdate)
		{
			needSync = true;
		}

        // Find out which movies should be added to the collection
        HashMap<String, String> collectMovies = new HashMap<String, String>();
        for (HashMap<String, String> item : remoteItems) {
            String type = item.get("Type");
            String id = item.get("ID");

            // This item is a TV Series
            if ("Serie".equals(type)) {

                // The loop removes every copy of the id, so the id cannot be left over and later
                // be removed as missing.
                while (seriesIds.contains(id)) {
                    seriesIds.remove(id);
                }

                if (series.keySet().contains(id)) {
                    HashMap<String, String> localSerie = series.get(id);

                    UpdateRequest request = new UpdateRequest(ItemKind.TV_SERIES, id);

                    String remotePersonalDataChanged = AppUtils.parseToMillisString(item.get("PersonalDatachanged"));
                    String localPersonalDataChanged = localSerie.get("_data_changed");

                    if (!sameValue(remotePersonalDataChanged, localPersonalDataChanged)) {
                        request.actions.add(UpdateType.UPDATE_PERSONAL_DATA);

                    }

                    if (needSync) {

                        String remoteGlobalDataChanged = AppUtils.parseToMillisString(item.get("GlobalDataChanged"));
                        String localGlobalDataChanged = localSerie.get("data_changed");

                        String remoteCountryDataChanged = AppUtils.parseToMillisString(item.get("CountrySpecificDataChanged"));
                        String localCountryDataChanged = localSerie.get("country_data_changed");

                        String remoteEnglishDataChanged = AppUtils.parseToMillisString(item.get("EnglishPartDataChanged"));
                        String localEnglishDataChanged = localSerie.get("language_data_changed_en");

                        String remoteLanguageDataChanged = AppUtils.parseToMillisString(item.get("LanguageSpecifiedDataChanged"));
                        String localLanguageDataChanged = localSerie.get("language_data_changed");

                        String remoteCountryNeutralDataChanged = AppUtils.parseToMillisString(item.get("NeutralCountrySpecificDataChanged"));
                        String localCountryNeutralDataChanged = localSerie.get("country_data_changed_neutral");

                        String remoteCountry = item.get("Country");
                        String localCountry = localSerie.get("country_country_name");

                        String remoteLanguage = item.get("LanguageCode");
                        String localLanguage = localSerie.get("language");


                        // Neutral and English timestamps count only when the serie has
                        // neutral_fields or en_fields stored locally. A change in language or
                        // country alone also forces a profile update.
                        if (!sameValue(remoteGlobalDataChanged, localGlobalDataChanged) ||
                                !sameValue(remoteCountryDataChanged, localCountryDataChanged) ||
                                !sameValue(remoteCountryNeutralDataChanged, localCountryNeutralDataChanged) && !TextUtils.isEmpty(localSerie.get("neutral_fields")) ||
                                !sameValue(remoteEnglishDataChanged, localEnglishDataChanged) && !TextUtils.isEmpty(localSerie.get("en_fields")) ||
                                !sameValue(remoteLanguageDataChanged, localLanguageDataChanged) ||
                                !(sameValue(remoteLanguage, localLanguage)) ||
                                !(sameValue(remoteCountry, localCountry))) {

                            request.languageCode = item.get("LanguageCode");
                            // title carries the remote country, not a title. The profile and add
                            // handlers read it from here.
                            request.title = item.get("Country");
                            request.actions.add(UpdateType.UPDATE_ITEM_PROFILE_DATA);
                        }

                        // Serie covers are refreshed only when the language differs.
                        if (!sameValue(item.get("LanguageCode"), localSerie.get("language"))) {
                            request.actions.add(UpdateType.UPDATE_COVERS_DATA);
                        }


                        String lastEpisodeAdded = AppUtils.parseToMillisString(item.get("LastEpisodeAdded"));
                        String lastEpisodePersonalDataChanged = AppUtils.parseToMillisString(item.get("LastEpisodePersonalDataChanged"));
                        String numberOfEpisodes = item.get("NumberOfEpisodesInCollection");

                        // Episodes are refreshed when the last episode timestamps, the global
                        // change time or the episode count differ.
                        if (!sameValue(lastEpisodePersonalDataChanged, localSerie.get("_last_episode_personal_data_changed")) ||
                                !sameValue(lastEpisodeAdded, localSerie.get("_last_episode_added")) ||
                                !sameValue(remoteGlobalDataChanged, localSerie.get("data_changed")) ||
                                !sameValue(numberOfEpisodes, localSerie.get("number_of_episodes_in_collection"))) {
                            request.actions.add(UpdateType.UPDATE_TV_SERIES_EPISODES_DATA);
                        }
					}

					if (request.actions.size() > 0)	{
						updateRequests.add(request);
					}

				} else {
					UpdateRequest request = new UpdateRequest(ItemKind.TV_SERIES, id);
					request.languageCode = item.get("LanguageCode");
					request.title = item.get("Country");
					request.actions.add(UpdateType.ADD_ITEM);
					updateRequests.add(request);
				}

			} else if ("Movie".equals(type)) {

                while (movieIds.contains(id)) {
                    movieIds.remove(id);
                }

                if (movies.keySet().contains(id)) {
                    HashMap<String, String> localMovie = movies.get(id);

                    UpdateRequest request = new UpdateRequest(ItemKind.MOVIE, id);

                    String remotePersonalDataChanged = AppUtils.parseToMillisString(item.get("PersonalDatachanged"));
                    String localPersonalDataChanged = localMovie.get("_data_changed");

                    // For movies, a personal data change also refreshes the covers.
                    if (!sameValue(remotePersonalDataChanged, localPersonalDataChanged)) {
                        request.actions.add(UpdateType.UPDATE_PERSONAL_DATA);
                        request.actions.add(UpdateType.UPDATE_COVERS_DATA);
                    }

                    if (needSync) {

                        String remoteGlobalDataChanged = AppUtils.parseToMillisString(item.get("GlobalDataChanged"));
                        String localGlobalDataChanged = localMovie.get("data_changed");

                        String remoteCountryDataChanged = AppUtils.parseToMillisString(item.get("CountrySpecificDataChanged"));
                        String localCountryDataChanged = localMovie.get("country_data_changed");

                        String remoteCountryNeutralDataChanged = AppUtils.parseToMillisString(item.get("NeutralCountrySpecificDataChanged"));
                        String localCountryNeutralDataChanged = localMovie.get("country_data_changed_neutral");

                        String remoteEnglishDataChanged = AppUtils.parseToMillisString(item.get("EnglishPartDataChanged"));
                        String localEnglishDataChanged = localMovie.get("language_data_changed_en");

                        String remoteLanguageDataChanged = AppUtils.parseToMillisString(item.get("LanguageSpecifiedDataChanged"));
                        String localLanguageDataChanged = localMovie.get("language_data_changed");

                        String remoteCountry = item.get("Country");
                        String localCountry = localMovie.get("country_country_name");

                        String remoteLanguage = item.get("LanguageCode");
                        String localLanguage = localMovie.get("language");

                        // Unlike series, a movie's neutral timestamp counts even when no neutral
                        // fields are stored. Only the English timestamp is gated, by en_fields.
                        if (!sameValue(remoteGlobalDataChanged, localGlobalDataChanged) ||
                                !sameValue(remoteCountryDataChanged, localCountryDataChanged) ||
                                !sameValue(remoteCountryNeutralDataChanged, localCountryNeutralDataChanged) ||
                                (!sameValue(remoteEnglishDataChanged, localEnglishDataChanged) && !TextUtils.isEmpty(localMovie.get("en_fields"))) ||
                                !sameValue(remoteLanguageDataChanged, localLanguageDataChanged) ||
                                (!sameValue(remoteLanguage, localLanguage)) ||
                                (!sameValue(remoteCountry, localCountry))) {

                            request.languageCode = item.get("LanguageCode");
                            request.title = item.get("Country");
                            request.actions.add(UpdateType.UPDATE_ITEM_PROFILE_DATA);
                        }

                        if (!(sameValue(item.get("LanguageCode"), localMovie.get("language")))) {
                            request.actions.add(UpdateType.UPDATE_COVERS_DATA);
                        }
					}

					if (request.actions.size() > 0) {
						updateRequests.add(request);
					}

				} else {
					UpdateRequest request = new UpdateRequest(ItemKind.MOVIE, id);
					request.languageCode = item.get("LanguageCode");
					request.title = item.get("Country");
					request.actions.add(UpdateType.ADD_ITEM);
					updateRequests.add(request);
				}

			} else if ("Title".equals(type)) {				//Disc

                while (discIds.contains(id)) {
                    discIds.remove(id);
                }


                if (discs.keySet().contains(id)) {
                    HashMap<String, String> localDisc = discs.get(id);
                    UpdateRequest request = new UpdateRequest(ItemKind.DISC, id);

                    // Disc states are compared as raw strings, with no millisecond conversion.
                    // These keys must be present in both maps.
                    if (!item.get("PersonalDataChanged").equals(localDisc.get("PersonalDataChanged"))) {
                        request.actions.add(UpdateType.UPDATE_PERSONAL_DATA);
                    }
                    if (needSync) {
                        // A lock value of "0" means unlocked. Locked data or covers are never
                        // queued for update.
                        if (localDisc.get("DataLocked").equals("0")) {
                            if (!item.get("DataChanged").equals(localDisc.get("DataChanged"))) {
                                request.actions.add(UpdateType.UPDATE_ITEM_PROFILE_DATA);
                            }
                        }
                        if (localDisc.get("CoversLocked").equals("0")) {
                            if (!item.get("CoversChanged").equals(localDisc.get("CoversChanged"))) {
                                // For discs, country carries the remote CoversChanged value.
                                request.country = item.get("CoversChanged");
                                request.actions.add(UpdateType.UPDATE_COVERS_DATA);
                            }

                        }
                    }
                    if (request.actions.size() > 0) {
                        updateRequests.add(request);
                    }
                } else {
                    UpdateRequest request = new UpdateRequest(ItemKind.DISC, id);
                    request.actions.add(UpdateType.ADD_ITEM);
                    updateRequests.add(request);
                }
                // This records which disc references each movie. If several discs share a movie,
                // the last one wins.
                if (item.containsKey("MovieID")) {
                    if (!TextUtils.isEmpty(item.get("MovieID"))) {
                        collectMovies.put(item.get("MovieID"), id);
                    }
                }

            }

        }


        // Titles not on server remove them from db
        for (String id : discIds) {
            UpdateRequest request = new UpdateRequest(ItemKind.DISC, id);
            request.actions.add(UpdateType.REMOVE_ITEM);
            updateRequests.add(request);
        }

        // Series not on server remove them from db
        for (String id : seriesIds) {
            UpdateRequest request = new UpdateRequest(ItemKind.TV_SERIES, id);
            request.actions.add(UpdateType.REMOVE_ITEM);
            updateRequests.add(request);
        }

        // Movies not on server remove them from db
        for (String id : movieIds) {
            UpdateRequest request = new UpdateRequest(ItemKind.MOVIE, id);
            request.actions.add(UpdateType.REMOVE_ITEM);
            updateRequests.add(request);
        }

        // add movies to collection that only exists in collection on disc.
        ArrayList<String> movieIdsOnServer = new ArrayList<String>();
        for (HashMap<String, String> item : collectionItems) {
            String type = item.get("Type");
            String id = item.get("ID");

            // This item is a movie
            if ("Movie".equals(type)) {
                movieIdsOnServer.add(id);
            }
        }
        // These requests have no actions but are forced. notes holds the referencing disc id.
        for (Map.Entry<String, String> e : collectMovies.entrySet()) {
            String id = e.getKey();
            if (!movieIdsOnServer.contains(id)) {
                UpdateRequest request = new UpdateRequest(ItemKind.MOVIE, id);
                request.forced = true;
                request.notes = e.getValue();
                updateRequests.add(request);

            }
        }

        return updateRequests;
    }
	
	public enum SortDirection {
		/**
		 * UNDEFINED is what fromId returns for unknown ids. It has no icon and an empty keyword,
		 * and buildQuery adds no ORDER BY clause for it.
		 */
		UNDEFINED(-1, -1, -1, ""),
		ASCENDING(0, R.attr.ic_sort_asc_drawable, 0, "asc"), 
		DESCENDING(1, R.attr.ic_sort_desc_drawable, 1, "desc");
		
		public final int id;
		public final String keyword;
		public final int iconRes;
		public final int directionCode;

		SortDirection(int id, int iconRes, int directionCode, String keyword) {
			this.id = id;
			this.keyword = keyword;
			this.iconRes = iconRes;
			this.directionCode = directionCode;
		}

		/**
		 * Linear scan over the three values; any id other than 0 or 1 yields UNDEFINED, never
		 * null.
		 */
		public static SortDirection fromId(int intSortOrder) {
			for (SortDirection sortType : values()) {
				if (sortType.id == intSortOrder) {
					return sortType;
				}
			}
			return UNDEFINED;
		}
	}

	@SuppressWarnings("StringBufferReplaceableByString")
	private String buildQuery(StringBuffer serieFullQuery, StringBuffer serieSubQuery, String discSerieColumns, String discSerieJoins, StringBuffer discTitleColumns, StringBuffer tList, StringBuffer pList, String whereClause)
	{
		SharedPreferences sharedPref = AppSettings.getInstance().getPreferences();
		boolean dontUseSortTitle = sharedPref.getBoolean("DontUseSortTitleSetting", false);		
		boolean preferOriginalTitle = sharedPref.getBoolean("PreferOriginalTitleSetting", false);

		SortOption sortType = SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));
		// An unknown stored id maps to UNDEFINED; in that case the app's default sort field is
		// used.
		if (sortType == SortOption.UNDEFINED) {
			// If user has not set a preference, use best selection for default
			sortType = AppSettings.defaultSortField;
		}
		SortDirection sortOrder = SortDirection.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_direction_option", AppSettings.defaultSortOrder.id));
		// Without a valid stored direction, the chosen field's own default direction is used, so
		// different fields can default to different directions.
		if (sortOrder == SortDirection.UNDEFINED) {
			// If User has not set a preference, use default
			sortOrder = sortType.sortOrder;
		}

		String selectionQuery = "";
		// Grouping by disc row collapses the many rows that one-to-many joins produce. Sorts that
		// add such joins extend this grouping with the joined ROWID.
		String groupBy = " GROUP BY disc_items.ROWID";
		String sortTitle = "sort_title";
		switch (sortOrder) {
			case ASCENDING:
				switch (sortType) {
					case TITLE:
						if (preferOriginalTitle) {
							selectionQuery = " ORDER BY original_title COLLATE LOCALIZED ASC";
						} else {
							if (dontUseSortTitle) {
								sortTitle = "title";
							}
							selectionQuery = " ORDER BY " + sortTitle + " COLLATE LOCALIZED ASC";
						}
						break;
					case COLLECTION_NUM:
						selectionQuery = " ORDER BY _collection_num ASC";
						break;
					case RATING:
						// Unrated rows (rating 0 or missing) get '10000', so in ascending order
						// they come after every rated row instead of first. The same expression
						// goes into all three column lists so each part of the combined query
						// exposes a sort_rating column.
						serieFullQuery.append(", case when ifnull(_rating, rating) > 0.0 then ifnull(_rating, rating) else '10000' end as sort_rating");
						discSerieColumns += ", case when ifnull(_rating, rating) > 0.0 then ifnull(_rating, rating) else  '10000' end as sort_rating";
						discTitleColumns.append(", case when ifnull(_rating, rating) > 0.0 then ifnull(_rating, rating) else '10000' end as sort_rating");
						selectionQuery = " ORDER BY sort_rating ASC";
						break;
					case PRODUCTION_YEAR:
						serieFullQuery.append(", '10000' as sort_production_year");
						// Years of 0 or 1900 count as unknown and get '10000', so they sort after
						// real years in ascending order. Series rows have no year and always get
						// '10000'.
						discSerieColumns += ", case when production_year = '0' or production_year = '1900' then '10000' else production_year end as sort_production_year";
						discTitleColumns.append(", case when production_year = '0' or production_year = '1900' then '10000' else production_year end as sort_production_year");
						selectionQuery = " ORDER BY sort_production_year ASC";
						break;
					case RUNNING_TIME:
						serieFullQuery.append(", case when running_time = '0' then '10000' else running_time end as sort_running_time");
						discSerieColumns += ", case when running_time = '0' then '10000' else running_time end as sort_running_time";
						discTitleColumns.append(", case when running_time <= '0' then '10000' else running_time end as sort_running_time");
						selectionQuery = " ORDER BY sort_running_time ASC";
						break;
					case PARENTAL_RATING:
						// For -1 or 0, '10000' + value stays near 10000 (for example -1 gives 9999
						// and 0 gives 10000), so unset ratings go last while keeping -1 ahead of
						// 0.
						serieFullQuery.append(", case when country_parental_rating = '-1' or country_parental_rating = '0' then '10000' + country_parental_rating else country_parental_rating end as sort_parental_rating");
						discSerieColumns += ", case when parental_rating = '-1' or parental_rating = '0' then '10000' + parental_rating else parental_rating end as sort_parental_rating";
						discTitleColumns.append(", case when country_parental_rating = '-1' or country_parental_rating = '0' then '10000' + country_parental_rating else country_parental_rating end as sort_parental_rating");
						selectionQuery = " ORDER BY sort_parental_rating ASC, country_name ASC";
						break;
					case RELEASE_DATE:
						// Series rows and undated discs or titles get this large constant, so in
						// ascending order they come after every real release date.
						serieFullQuery.append(", '4102434000000' as sort_release_date");
						discSerieColumns += ", case when release_date = 0 then '4102434000000' else release_date end as sort_release_date";
						// Title dates can also be an empty string, so both 0 and '' count as
						// missing here.
						discTitleColumns.append(", case when country_release_date = 0 or country_release_date = '' then '4102434000000' else country_release_date end as sort_release_date");
						selectionQuery = " ORDER BY sort_release_date ASC";
						break;
					case ADDED_DATE:
						selectionQuery = " ORDER BY _added_date ASC";
						break;
					case WATCHED_DATE:
						// Each watched event adds its own row through the LEFT JOIN. Adding
						// watched_events.ROWID to the grouping keeps one output row per event
						// instead of folding all of an item's events into one.
						serieFullQuery.append(", '4102434000000' as watched_date");
						discSerieColumns += ", ifnull(watched_events.date, '4102434000000') as watched_date";
						// The watched_events join is only added for this sort, so watched_date
						// exists only when sorting by watched date.
						discSerieJoins += " LEFT JOIN watched_events ON watched_events.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", ifnull(watched_events.date, '4102434000000') as watched_date");
						tList.append(" LEFT JOIN watched_events ON watched_events.movie_item_id = movie_items.ROWID");
						pList.append(", watched_events.ROWID");
						groupBy += ", watched_events.ROWID";
						selectionQuery = " ORDER BY watched_date ASC";
						break;
					case GENRES:
						// 'zzzzzzzzzz' stands in for a missing name so that, with LOCALIZED
						// collation, items without a genre come after named ones in ascending
						// order. The same filler is used for category, director, country, media
						// type and studio.
						serieFullQuery.append(", all_genres, ifnull(genres.localized_name, 'zzzzzzzzzz') as localized_genre");
						// The subquery builds one comma-separated all_genres string per series.
						// The outer join to items_genres still yields one row per genre, which is
						// kept by grouping on items_genres.ROWID.
						serieSubQuery.append(" LEFT JOIN (SELECT serie_item_id as si, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY si)  ON si = serie_items.ROWID");
						discSerieColumns += ", all_genres, ifnull(genres.localized_name, 'zzzzzzzzzz') as localized_genre";
						discSerieJoins += " LEFT JOIN (SELECT disc_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY ti)  ON ti = disc_items.ROWID";
						discTitleColumns.append(", all_genres, ifnull(genres.localized_name, 'zzzzzzzzzz') as localized_genre");
						tList.append(" LEFT JOIN (SELECT movie_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY ti)  ON ti = movie_items.ROWID");
						pList.append(", items_genres.ROWID");
						groupBy += ", items_genres.ROWID";
						selectionQuery = " ORDER BY localized_genre COLLATE LOCALIZED ASC";
						break;
					case CATEGORY:
						serieFullQuery.append(", 'zzzzzzzzzz' as category");
						discSerieColumns += ", case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end as category";
						discTitleColumns.append(", case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end as category");
						pList.append(", categories.ROWID");
						groupBy += ", categories.ROWID";
						selectionQuery = " ORDER BY category COLLATE LOCALIZED ASC";
						break;
					case DIRECTOR:
						serieFullQuery.append(", ifnull(persons.name, 'zzzzzzzzzz') as director");
						// Only persons with type '2' are joined, so this sort uses that person
						// type alone.
						serieSubQuery.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.serie_item_id = serie_items.ROWID");
						discSerieColumns += ", ifnull(persons.name, 'zzzzzzzzzz') as director";
						discSerieJoins += " LEFT JOIN (SELECT ROWID, * From persons where persons.type = '2') persons ON persons.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", ifnull(persons.name, 'zzzzzzzzzz') as director");
						tList.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.movie_item_id = movie_items.ROWID");
						// This replaces the disc_items.ROWID grouping rather than extending it, so
						// output rows follow director rows from persons.
						groupBy = " GROUP BY persons.ROWID";
						selectionQuery = " ORDER BY director COLLATE LOCALIZED ASC";
						break;
					case DISC_TYPE:
						selectionQuery = " ORDER BY disc_item_types.name ASC";
						break;
					case GROUPS:
						serieFullQuery.append(", groups.localized_name as localized_group");
						discSerieColumns += ", groups.localized_name as localized_group";
						discTitleColumns.append(", groups.localized_name as localized_group");
						selectionQuery = " ORDER BY localized_group COLLATE LOCALIZED ASC";
						break;
					case COUNTRY:
						serieFullQuery.append(", ifnull(countries.localized_name, 'zzzzzzzzzz') as localized_country");
						discSerieColumns += ", ifnull(countries.localized_name, 'zzzzzzzzzz') as localized_country";
						discTitleColumns.append(", ifnull(countries.localized_name, 'zzzzzzzzzz') as localized_country");
						selectionQuery = " ORDER BY localized_country COLLATE LOCALIZED ASC";
						break;
					case MEDIA_TYPES:
						// Series and titles get fixed labels from serieTypeName and movieLabel.
						// Only discs take their localized name from the media_types join.
						serieFullQuery.append(", '" + serieTypeName + "' as localized_media_type");
						discSerieColumns += ", ifnull(media_types.localized_name, 'zzzzzzzzzz') as localized_media_type";
						discSerieJoins += " LEFT JOIN media_types ON media_type = media_types.name";
						discTitleColumns.append(", '" + movieLabel + "' as localized_media_type");
						selectionQuery = " ORDER BY localized_media_type COLLATE LOCALIZED ASC";
						break;
					case STUDIOS:
						serieFullQuery.append(", 'zzzzzzzzzz' as studio");
						discSerieColumns += ", ifnull(studios.name, 'zzzzzzzzzz') as studio";
						discSerieJoins += " LEFT JOIN studios ON studios.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", 'zzzzzzzzzz' as studio");
						groupBy += ", studios.ROWID";
						selectionQuery = " ORDER BY studio COLLATE LOCALIZED ASC";
						break;
					default:
						break;
				}
				break;
			case DESCENDING:
				switch (sortType) {
					case TITLE:
						if (preferOriginalTitle) {
							selectionQuery = " ORDER BY original_title COLLATE LOCALIZED DESC";
						} else {
							if (dontUseSortTitle) {
								sortTitle = "title";
							}
							selectionQuery = " ORDER BY " + sortTitle + " COLLATE LOCALIZED DESC";
						}
						break;
					case COLLECTION_NUM:
						selectionQuery = " ORDER BY _collection_num DESC";
						break;
					case RATING:
						// Descending sorts mostly order on the raw column without filler values.
						// Rows with missing values then fall wherever SQLite places those values
						// for DESC.
						selectionQuery = " ORDER BY rating DESC";
						break;
					case PRODUCTION_YEAR:
						selectionQuery = " ORDER BY production_year DESC";
						break;
					case RUNNING_TIME:
						selectionQuery = " ORDER BY running_time DESC";
						break;
					case PARENTAL_RATING:
						selectionQuery = " ORDER BY parental_rating DESC, country_name ASC";
						break;
					case RELEASE_DATE:
						// In descending order, undated rows get null instead of the large
						// constant, so they are not placed first.
						serieFullQuery.append(", " + "null" + " as sort_release_date");
						discSerieColumns += ", case when release_date = 0 then " + "null" + " else release_date end as sort_release_date";
						discTitleColumns.append(", case when country_release_date = 0 or country_release_date = '' then " + "null" + " else country_release_date end as sort_release_date");
						selectionQuery = " ORDER BY sort_release_date DESC";
						break;
					case ADDED_DATE:
						selectionQuery = " ORDER BY _added_date DESC";
						break;
					case WATCHED_DATE:
						serieFullQuery.append(", null as watched_date");
						discSerieColumns += ", watched_events.date as watched_date";
						discSerieJoins += " LEFT JOIN watched_events ON watched_events.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", watched_events.date as watched_date");
						tList.append(" LEFT JOIN watched_events ON watched_events.movie_item_id = movie_items.ROWID");
						pList.append(", watched_events.ROWID");
						groupBy += ", watched_events.ROWID";
						selectionQuery = " ORDER BY watched_events.date DESC";
						break;
					case GENRES:
						serieFullQuery.append(", all_genres, genres.localized_name as localized_genre");
						serieSubQuery.append(" LEFT JOIN (SELECT serie_item_id as si, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY si)  ON si = serie_items.ROWID");
						discSerieColumns += ", all_genres, genres.localized_name as localized_genre";
						discSerieJoins += " LEFT JOIN (SELECT disc_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY ti)  ON ti = disc_items.ROWID";
						discTitleColumns.append(", all_genres, genres.localized_name as localized_genre");
						tList.append(" LEFT JOIN (SELECT movie_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY ti)  ON ti = movie_items.ROWID");
						pList.append(", items_genres.ROWID");
						groupBy += ", items_genres.ROWID";
						selectionQuery = " ORDER BY localized_genre COLLATE LOCALIZED DESC";
						break;
					case CATEGORY:
						serieFullQuery.append(", '' as category");
						// In this branch the disc column list adds categories.name without the
						// "category" alias, and the ORDER BY uses categories.name.
						discSerieColumns += ", categories.name";
						discTitleColumns.append(", case when categories.name = '' then '' else ifnull(categories.name, '') end as category");
						pList.append(", categories.ROWID");
						groupBy += ", categories.ROWID";
						selectionQuery = " ORDER BY categories.name COLLATE LOCALIZED DESC";
						break;
					case DIRECTOR:
						serieFullQuery.append(", persons.name as director");
						serieSubQuery.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.serie_item_id = serie_items.ROWID");
						discSerieColumns += ", persons.name as director";
						discSerieJoins += " LEFT JOIN (SELECT ROWID, * From persons where persons.type = '2') persons ON persons.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", persons.name as director");
						tList.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.movie_item_id = movie_items.ROWID");
						groupBy = " GROUP BY persons.ROWID";
						selectionQuery = " ORDER BY director COLLATE LOCALIZED DESC";
						break;
					case DISC_TYPE:
						selectionQuery = " ORDER BY disc_item_types.name DESC";
						break;
					case GROUPS:
						serieFullQuery.append(", groups.localized_name as localized_group");
						discSerieColumns += ", groups.localized_name as localized_group";
						discTitleColumns.append(", groups.localized_name as localized_group");
						selectionQuery = " ORDER BY localized_group COLLATE LOCALIZED DESC";
						break;
					case COUNTRY:
						serieFullQuery.append(", countries.localized_name as localized_country");
						discSerieColumns += ", countries.localized_name as localized_country";
						discTitleColumns.append(", countries.localized_name as localized_country");
						selectionQuery = " ORDER BY localized_country COLLATE LOCALIZED DESC";
						break;
					case MEDIA_TYPES:
						serieFullQuery.append(", '" + serieTypeName + "' as localized_media_type");
						discSerieColumns += ", media_types.localized_name as localized_media_type";
						discSerieJoins += " LEFT JOIN media_types ON media_type = media_types.name";
						discTitleColumns.append(", '" + movieLabel + "' as localized_media_type");
						selectionQuery = " ORDER BY localized_media_type COLLATE LOCALIZED DESC";
						break;
					case STUDIOS:
						serieFullQuery.append(", null as studio");
						discSerieColumns += ", studios.name as studio";
						discSerieJoins += " LEFT JOIN studios ON studios.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", null as studio");
						groupBy += ", studios.ROWID";
						selectionQuery = " ORDER BY studio COLLATE LOCALIZED DESC";
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		String finalSelectionQuery;
		// Title sorts already order by the title column. Every other sort adds an ascending title
		// tiebreak, so items with equal keys keep a stable order.
		if (sortType == SortOption.TITLE) {
			finalSelectionQuery = selectionQuery;
		} else {
			// Secondary ordering by title for every other sort field
			finalSelectionQuery = selectionQuery + ", " + (dontUseSortTitle ? "title" : sortTitle) + " COLLATE LOCALIZED ASC";
		}
		// The pieces join in a fixed order: columns, joins, where clause, GROUP BY, the category
		// HAVING from FilterManager, then ORDER BY. The HAVING must follow the GROUP BY, and ORDER
		// BY must come last, or the SQL is invalid.
		return discSerieColumns + discSerieJoins + whereClause + groupBy + " " + FilterManager.getInstance().buildCategoryHaving() + " " + finalSelectionQuery;
	}

	/**
	 * Runs every statement in the string-array resource inside one transaction, under this
	 * object's lock, so concurrent calls do not interleave. When db is null nothing is run.
	 */
	private void executeSqlResource(Context context, SQLiteDatabase db, int id)
	{
		String[] reset_queries = context.getResources().getStringArray(id);
		synchronized (this) {
			if (db != null) {
				db.beginTransaction();
				try {
					for (String query : reset_queries) {
						db.execSQL(query);
					}
					// The transaction is marked successful only after every statement has run. If
					// any statement throws, endTransaction rolls back all of them.
					db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	public void noOp() {
	}

	private boolean storePersons(HashMap<String, String> itemHash, StringBuffer error) {
		HashMap<String, String> parameters = new HashMap<String, String>();  
		MovieInfo diskItem=null;
		Document movieDoc=null;
		Document seriesDoc=null;
		Document episodeDoc=null;
		ArrayList<app.movies.model.SortOption> actors = null;
		int actorsNum = AppSettings.getInstance().getActorsCount();
        
		if (itemHash.containsKey("titleId")) {
			parameters.put("TitleId", itemHash.get("titleId"));
			diskItem = new DiscDataClient().requestDisc(DiscDataClient.Command.CommandLoadDiscTitleById, parameters, error, String.valueOf(String.valueOf(actorsNum)));
			if (error.length() != 0) {
				return false;
			}
			
			if (diskItem == null) {
				return true;
			}
	
			actors = diskItem.getCovers();
		} else if (itemHash.containsKey("movieId")) {
			parameters.put("movieid", itemHash.get("movieId"));
			parameters.put("languagecode", itemHash.get("language"));
			parameters.put("country", !TextUtils.isEmpty(itemHash.get("country_inner_name")) ? itemHash.get("country_inner_name") : "Neutral");
			movieDoc = new DiscDataClient().fetchDocument(DiscDataClient.Command.CommandLoadMovie, parameters, error, String.valueOf(String.valueOf(actorsNum)));
			if (error.length() != 0) {
				return false;
			}
			
			if (movieDoc == null) {
				return true;
			}
	
			actors = DiscDataClient.parsePersons(movieDoc);
		} else if (itemHash.containsKey("seriesId")) {
			parameters.put("seriesid", itemHash.get("seriesId"));
			parameters.put("languagecode", itemHash.get("language"));
			parameters.put("country", !TextUtils.isEmpty(itemHash.get("country_inner_name")) ? itemHash.get("country_inner_name") : "Neutral");
			seriesDoc = new DiscDataClient().fetchDocument(DiscDataClient.Command.CommandLoadSeries, parameters, error, String.valueOf(String.valueOf(actorsNum)));
			if (error.length() != 0) {
				return false;
			}
			
			if (seriesDoc == null) {
				return true;
			}
	
			actors = DiscDataClient.parsePersons(seriesDoc);
		} else if (itemHash.containsKey("episodeId")) {
			parameters.put("episodeid", itemHash.get("episodeId"));
			parameters.put("languagecode", itemHash.get("language"));
			parameters.put("country", !TextUtils.isEmpty(itemHash.get("country_inner_name")) ? itemHash.get("country_inner_name") : "Neutral");
			episodeDoc = new DiscDataClient().fetchDocument(DiscDataClient.Command.CommandLoadEpisodeWithImage, parameters, error, String.valueOf(String.valueOf(actorsNum)));
			if (error.length() != 0) {
				return false;
			}
			
			if (episodeDoc == null) {
				return true;
			}
	
			actors = DiscDataClient.parsePersons(episodeDoc);
		}
		
		if (error.length() != 0) {
			return false;
		}
		
		if (actors == null) {
			return true;
		}
		
		synchronized (this) {
			
			if (database != null) {
				database.beginTransaction();
				
				try {
			        for (app.movies.model.SortOption actor : actors) {
			        	
			        	if (actor.getOrder() != PersonRole.ACTOR) {
			        		continue;
			        	}
			        	
			        	String itemId = String.valueOf(itemHash.get("id"));
			        	String name = escapeSql(actor.getLabel());
			        	String role = String.valueOf(actor.getOrder().getValue());
			        	String character = escapeSql(actor.getSortKey());
			        	
			        	String sql = null;
			        	
			        	if (itemHash.containsKey("titleId")) {
			        		sql = "INSERT INTO " +
			            			"persons (disc_item_id, name, type, role)" + " " +
			            			"SELECT '" + itemId + "', '" + name + "', '" + role + "', '" + character + "'" + " " + 
			            			"WHERE NOT EXISTS (SELECT 1 FROM persons WHERE disc_item_id='" + itemId + "' AND name = '" + name + "')";
			        	} else if (itemHash.containsKey("movieId")) {
			        		sql = "INSERT INTO " +
			            			"persons (movie_item_id, name, type, role)" + " " +
			            			"SELECT '" + itemId + "', '" + name + "', '" + role + "', '" + character + "'" + " " + 
			            			"WHERE NOT EXISTS (SELECT 1 FROM persons WHERE movie_item_id='" + itemId + "' AND name = '" + name + "')";
			        	} else if (itemHash.containsKey("seriesId")) {
			        		sql = "INSERT INTO " +
			            			"persons (serie_item_id, name, type, role)" + " " +
			            			"SELECT '" + itemId + "', '" + name + "', '" + role + "', '" + character + "'" + " " + 
			            			"WHERE NOT EXISTS (SELECT 1 FROM persons WHERE serie_item_id='" + itemId + "' AND name = '" + name + "')";
			        	} else if (itemHash.containsKey("episodeId")) {
			        		sql = "INSERT INTO " +
			            			"persons (episode_item_id, name, type, role)" + " " +
			            			"SELECT '" + itemId + "', '" + name + "', '" + role + "', '" + character + "'" + " " + 
			            			"WHERE NOT EXISTS (SELECT 1 FROM persons WHERE episode_item_id='" + itemId + "' AND name = '" + name + "')";
			        	}
			        	
			        	if (sql != null) {
			        		database.execSQL(sql);
			        	}
			        }
			        
			        database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
	        }
		}
        
		return true;
	}
	
	private void notifyProgress(int value, int total, boolean completed) {
		if (syncing) {
			synchronized (listeners) {
				for (ListenerEntry entry : listeners) {
					if (entry.enabled) {
						if (entry.listener instanceof MovieDatabase.SyncListener) {
							((MovieDatabase.SyncListener) entry.listener).onPosterProgress(value, total + 1);
						}
					}
				}
				
			}
		} else if (completed) {
			AppSettings.getInstance().getAppPreferences().edit().putBoolean("NeedDBProfilesUpgrade", false).apply();
			
			synchronized (listeners) {
				for (ListenerEntry entry : listeners) {
					if (entry.enabled) {
						if (entry.listener instanceof MovieDatabase.SyncListener) {
							((MovieDatabase.SyncListener) entry.listener).onProgress(total);
						}
					}
				}
				
			}

			syncing = false;
		}
	}

	private void reportResult(final String key, ResultCallback callback, final StringBuilder builder) {
		String result = builder != null && builder.length() > 1 ? builder.toString().substring(2) : null;

		if (callback != null) {
			callback.onResult(result, key);
		}
	}
	
	private String resolvePosterHash(Document movieXml, String hash, ItemKind itemType, String posterFilename, String posterId, StringBuffer error) {
		if (TextUtils.isEmpty(posterFilename)) {
			posterFilename = "Poster";
		}

		Node posterNode = movieXml.getElementsByTagName(posterFilename).getLength() > 0 ? movieXml.getElementsByTagName(posterFilename).item(0) : null;
		String newHash = "";

		if (posterNode == null) {
			return newHash;
		}
		
		NamedNodeMap attributes = posterNode.getAttributes();
		
		newHash = attributes != null && attributes.getNamedItem("Hash") != null ? attributes.getNamedItem("Hash").getNodeValue() : "";
		
		if (!TextUtils.isEmpty(newHash)) {
			newHash = "'" + newHash + "'";
		}
		
		if (!newHash.equals(hash)) {
			// The hash differs, so fetch the poster in the configured cover size
			CoverSize coverSize = CoverSize.fromId(AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId()));
			int coverSizeId = coverSize.getId();
			String fileUrl = "";
			
			if (attributes != null) {
				if (coverSize == CoverSize.MEDIUM) {
					fileUrl = attributes.getNamedItem("MediumFile") != null ? attributes.getNamedItem("MediumFile").getNodeValue() : "";
				} else if (coverSize == CoverSize.FULL_SIZE) {
					fileUrl = attributes.getNamedItem("File") != null ? attributes.getNamedItem("File").getNodeValue() : "";
				} else {
					fileUrl = attributes.getNamedItem("BigThumbFile") != null ? attributes.getNamedItem("BigThumbFile").getNodeValue() : "";
				}
			}
			
			if (!TextUtils.isEmpty(fileUrl)) {
				String itemId = "";
				String errorMessage = "";
				
				if (itemType == ItemKind.TV_SERIES) {
					itemId = attributes != null && attributes.getNamedItem("SerieGuid") != null ? attributes.getNamedItem("SerieGuid").getNodeValue() : "";
					errorMessage = loadSeriePosterFailed;
				} else if (itemType == ItemKind.MOVIE) {
					if (TextUtils.isEmpty(posterId)) {
						// No id given: take it from the "Id" child of the "Global" element
						if ((movieXml != null) && (movieXml.getElementsByTagName("Global").getLength() > 0)) {
							NodeList globals = movieXml.getElementsByTagName("Global").item(0).getChildNodes();
							
							for (int i = 0; i < globals.getLength(); i++) {
								if (globals.item(i).getNodeName().equals("Id")) {
									itemId = globals.item(i).getTextContent();
									break;
								}
							}
						}
					} else {
						itemId = posterId;
					}
					
					errorMessage = loadMoviePosterFailed;
				}
				
				String coversPath = AppSettings.getInstance().getCoversPath();
				String coverFile = coversPath + File.separator + itemId + "_" + coverSizeId + "_" + "front" + ".jpg";
				
				if (!isInsideFolder(coversPath, new File(coverFile)) || !CoverBitmaps.downloadFile(fileUrl.trim(), coverFile)) {
					error.append(String.format(errorMessage, itemId));
					
					return null;
				}
			}
		} 
			
		return newHash;
	}
	
	private static boolean isInsideFolder(String folder, File file) {
		try {
			String base = new File(folder == null ? "" : folder).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private List<String> movieToFields(MovieItem item) {
		String languages = "";
		
		for (String language : item.getLanguagesList()) {
			languages += language + "-=-";
		}
		
		if (!TextUtils.isEmpty(languages)) {
			languages = languages.substring(0, languages.length() - 3);
		}
		
		List<String> values = new ArrayList<String>();
		
		values.add(item.getBaseName());						//  0
		values.add(item.getOriginalTitle());				//  1
		values.add(String.valueOf(item.getRuntime()));							//  2
		values.add(String.valueOf(item.getRating()));				//  3
		values.add(String.valueOf(item.getBudget()));						//  4
		values.add(String.valueOf(item.getRevenue()));						//  5
		values.add(String.valueOf(item.getProductionYear()));						//  6
		values.add(item.getStatus());	//  7
		values.add(item.isFavorite() ? "1" : "0");			//  8
		values.add(String.valueOf(item.getDataChanged()));			//  9
		values.add(String.valueOf(item.getReleaseDate() != -1 ? item.getReleaseDate() : item.getDurationMs()));			// 10
		values.add(!TextUtils.isEmpty(item.getWebsite()) ? item.getWebsite() : item.getSpokenLanguage());			// 11
		values.add(!TextUtils.isEmpty(item.getSelectedCountry()) ? item.getSelectedCountry() : (!TextUtils.isEmpty(item.getBitrate()) ? item.getBitrate() : "Neutral"));			// 12
		values.add(String.valueOf(item.getParentalRating() != -1 ? item.getParentalRating() : item.getTrackCount())); // 13
		values.add(!TextUtils.isEmpty(item.getParentalDescription()) ? item.getParentalDescription() : item.getEncoding()); // 14
		values.add(String.valueOf(item.getCountryDataChanged()));	// 15
		values.add(String.valueOf(item.getSampleRate()));	// 16
		values.add("");	// 17
		values.add(item.getDescription());	// 18
		values.add(!TextUtils.isEmpty(item.getTitle()) ? item.getTitle() : item.getCodec());	// 19
		values.add(!TextUtils.isEmpty(item.getSortTitle()) ? item.getSortTitle() : item.getAlternativeSortTitle());	// 20
		values.add(!TextUtils.isEmpty(item.getTagline()) ? item.getTagline() : item.getContainer());	// 21
		values.add(item.getYoutubeTrailerId());	// 22
		values.add(!TextUtils.isEmpty(item.getLanguageName()) ? item.getLanguageName() : (!TextUtils.isEmpty(item.getEdition()) ? item.getEdition() : "en"));	// 23
		values.add(String.valueOf(item.getReleaseTimestamp()));	// 24
		values.add(String.valueOf(item.getSizeBytes()));	// 25
		values.add(languages);	// 26
		
		return values;
	}
	
	private MenuEntry buildRecord(MovieInfo item) {
		MenuEntry record = new MenuEntry(item.getPath());
		
		record.setLabel(item.getSourcePath());
		record.setChecked(item.isLocked());
		record.setSelected(item.isLocked());
		record.setUrl(item.getStudio());
		
		item.isLocked();
		
		return record;
	}

	/**
	 * Sort choices; id is the stored value, titleResId labels the choice, sortOrder is the default
	 * direction and an empty queryKey means the option has no query key.
	 */
	public enum SortOption {
		UNDEFINED(-1, -1, SortDirection.UNDEFINED, ""),
		TITLE(100, R.string.sort_by_title, SortDirection.ASCENDING, "title"),
		COLLECTION_NUM(101, R.string.sort_by_collection_number, SortDirection.DESCENDING, ""),
		RATING(102, R.string.sort_by_rating, SortDirection.DESCENDING, "rating"),
		PRODUCTION_YEAR(103, R.string.sort_by_production_year, SortDirection.DESCENDING, "productionyear"),
		RUNNING_TIME(104, R.string.sort_by_running_time, SortDirection.ASCENDING, "runningtime"),
		PARENTAL_RATING(105, R.string.sort_by_parental_level, SortDirection.ASCENDING, ""),
		RELEASE_DATE(106, R.string.sort_by_release_date, SortDirection.DESCENDING, "releasedate"),
		ADDED_DATE(107, R.string.sort_by_added_date, SortDirection.DESCENDING, "addeddate"),
		WATCHED_DATE(108, R.string.sort_by_watched, SortDirection.ASCENDING, "lastwatched"),
		GENRES(109, R.string.sort_by_genre, SortDirection.ASCENDING, ""),
		CATEGORY(110, R.string.sort_by_category, SortDirection.ASCENDING, ""),
		DIRECTOR(111, R.string.sort_by_director, SortDirection.ASCENDING, ""),
		DISC_TYPE(112, R.string.sort_by_type, SortDirection.ASCENDING, ""),
		GROUPS(113, R.string.sort_by_group, SortDirection.ASCENDING, ""),
		COUNTRY(114, R.string.sort_by_country, SortDirection.ASCENDING, ""),
		MEDIA_TYPES(115, R.string.sort_by_media_type, SortDirection.ASCENDING, ""),
		STUDIOS(116, R.string.sort_by_company, SortDirection.ASCENDING, ""),
		;

		public final int id;
		public final int titleResId;
		public final SortDirection sortOrder;
		public final String queryKey;

		SortOption(final int id, final int titleResId, final SortDirection sortOrder, final String queryKey) {
			this.id = id;
			this.titleResId = titleResId;
			this.sortOrder = sortOrder;
			this.queryKey = queryKey;
		}

		/**
		 * Current ids (100-116, and -1) are matched first. Ids 0-33 are then mapped in pairs, so
		 * id / 2 picks the option in declaration order after UNDEFINED. For example, 4 and 5 both
		 * give RATING, and 32 and 33 give STUDIOS. Any other id gives UNDEFINED.
		 */
		public static SortOption fromId(final int id) {
			for (final SortOption value : values()) {
				if (value.id == id) {
					return value;
				}
			}
			// Reached only when no current id matched, so ranges must not overlap. A new option
			// needs an id outside 0-33 or it will shadow this fallback.
			switch (id) {
				case 0:
				case 1:
					return TITLE;
				case 2:
				case 3:
					return COLLECTION_NUM;
				case 4:
				case 5:
					return RATING;
				case 6:
				case 7:
					return PRODUCTION_YEAR;
				case 8:
				case 9:
					return RUNNING_TIME;
				case 10:
				case 11:
					return PARENTAL_RATING;
				case 12:
				case 13:
					return RELEASE_DATE;
				case 14:
				case 15:
					return ADDED_DATE;
				case 16:
				case 17:
					return WATCHED_DATE;
				case 18:
				case 19:
					return GENRES;
				case 20:
				case 21:
					return CATEGORY;
				case 22:
				case 23:
					return DIRECTOR;
				case 24:
				case 25:
					return DISC_TYPE;
				case 26:
				case 27:
					return GROUPS;
				case 28:
				case 29:
					return COUNTRY;
				case 30:
				case 31:
					return MEDIA_TYPES;
				case 32:
				case 33:
					return STUDIOS;
				default:
					return UNDEFINED;
			}
		}
	}

	/**
	 * id is the group number and -1 means the entry has none. code is a separate index that starts
	 * at 0 with the two DUMMY entries, so for real groups code = id + 2 (e.g. SEEN: id 6, code 8).
	 * label is the stored text.
	 */
	public enum MovieGroup {
		UNDEFINED(-1, -1, "", -1, -1, -1, -1),
		DUMMY_ALL(-1, 0, "", R.string.all_groups, R.drawable.ic_group_all_groups_light, R.drawable.ic_group_all_groups_light_white, R.drawable.ic_group_all_groups),
		/**
		 * This entry has no plain icon, so iconResId is -1 and callers must check it before using
		 * it.
		 */
		DUMMY_OWNED_RENTAL_DIGITAL(-1, 1, "", R.string.owned_rental_and_digital, R.drawable.ic_group_owned_rented_digital_light, R.drawable.ic_group_owned_rented_digital_light_white, -1),
		OWNED_FOR_KEEPS(0, 2, "Owned", R.string.Owned, R.drawable.ic_group_owned_light, R.drawable.ic_group_owned_light_white, R.drawable.ic_group_owned),
		OWNED_FOR_SALE(1, 3, "Sale", R.string.Sale, R.drawable.ic_group_sale_light, R.drawable.ic_group_sale_light_white, R.drawable.ic_group_sale),
		OWNED_FOR_TRADE(2, 4, "Trade", R.string.Trade, R.drawable.ic_group_trade_light, R.drawable.ic_group_trade_light_white, R.drawable.ic_group_trade),
		OWNED_FOR_TRADE_OR_SALE(3, 5, "SaleOrTrade", R.string.SaleOrTrade, R.drawable.ic_group_saleortrade_light, R.drawable.ic_group_saleortrade_light_white, R.drawable.ic_group_saleortrade),
		DIGITAL(4, 6, "Digital", R.string.Digital, R.drawable.ic_group_digital_light, R.drawable.ic_group_digital_light_white, R.drawable.ic_group_digital),
		PREVIOUSLY_OWNED(5, 7, "PreOwned", R.string.PreOwned, R.drawable.ic_group_preowned_light, R.drawable.ic_group_preowned_light_white, R.drawable.ic_group_preowned),
		SEEN(6, 8, "Seen", R.string.Seen, R.drawable.ic_group_seen_light, R.drawable.ic_group_seen_light_white, R.drawable.ic_group_seen),
		ORDERED(7, 9, "Ordered", R.string.Ordered, R.drawable.ic_group_ordered_light, R.drawable.ic_group_ordered_light_white, R.drawable.ic_group_ordered),
		WISHED(8, 10, "Wished", R.string.Wished, R.drawable.ic_group_wished_light, R.drawable.ic_group_wished_light_white, R.drawable.ic_group_wished),
		INTERESTED(9, 11, "Interested", R.string.Interested, R.drawable.ic_group_interested_light, R.drawable.ic_group_interested_light_white, R.drawable.ic_group_interested),
		RENTED(10, 12, "Rented", R.string.Rented, R.drawable.ic_group_rented_light, R.drawable.ic_group_rented_light_white, R.drawable.ic_group_rented),
		PREVIOUSLY_RENTED(11, 13, "PreRented", R.string.PreRented, R.drawable.ic_group_prerented_light, R.drawable.ic_group_prerented_light_white, R.drawable.ic_group_prerented),
		;

		public final int id;
		public final int code;
		public final String label;
		public final int titleResId;
		public final int lightIconResId;
		public final int lightWhiteIconResId;
		public final int iconResId;

		MovieGroup(final int id, final int code, final String label, final int titleResId, final int lightIconResId, final int lightWhiteIconResId, final int iconResId) {
			this.id = id;
			this.code = code;
			this.label = label;
			this.titleResId = titleResId;
			this.lightIconResId = lightIconResId;
			this.lightWhiteIconResId = lightWhiteIconResId;
			this.iconResId = iconResId;
		}

		/**
		 * UNDEFINED, DUMMY_ALL and DUMMY_OWNED_RENTAL_DIGITAL all have id -1. Because UNDEFINED is
		 * declared first, fromId(-1) always returns UNDEFINED and never a DUMMY entry. Use
		 * fromCode to reach those.
		 */
		public static MovieGroup fromId(final int id) {
			for (final MovieGroup group : values()) {
				if (group.id == id) {
					return group;
				}
			}
			return UNDEFINED;
		}

		/**
		 * Codes 0 and 1 give the DUMMY entries. -1 gives UNDEFINED, as does any unknown code.
		 */
		public static MovieGroup fromCode(final int code) {
			for (final MovieGroup group : values()) {
				if (group.code == code) {
					return group;
				}
			}
			return UNDEFINED;
		}

		/**
		 * The three entries with empty labels are tried in order, so "" gives UNDEFINED. A null
		 * label matches nothing, because equals(null) is false, and also gives UNDEFINED.
		 */
		public static MovieGroup fromLabel(final String label) {
			for (final MovieGroup group : values()) {
				if (group.label.equals(label)) {
					return group;
				}
			}
			return UNDEFINED;
		}
	}

	/**
	 * label is the display text for each format. An empty label means UNDEFINED.
	 */
	public enum VideoFormat {
		UNDEFINED(""),
		PAL("PAL"),
		NTSC("NTSC"),
		_480i("408i"),
		_480p("480p"),
		_720i("720i"),
		_720p("720p"),
		_1080i("1080i"),
		_1080p("1080p"),
		_2160i("2160i"),
		_2160p("2160p"),
		;

		private String label = "";

		VideoFormat(final String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	public enum SeriesStatus {
		UNDEFINED("", -1),
		ENDED("Ended", R.string.tv_series_status_ended),
		CONTINUING("Continuing", R.string.tv_series_status_continuing),
		;

		private String label = "";
		private int nameResId = -1;

		SeriesStatus(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		public String getLabel() {
			return label;
		}

		public int getNameResId() {
			return nameResId;
		}

		/**
		 * Unmatched or null labels give UNDEFINED, and "" matches UNDEFINED itself. The same holds
		 * for every fromLabel below.
		 */
		public static SeriesStatus fromLabel(final String label) {
			for (final SeriesStatus value : values()) {
				if (value.getLabel().equals(label)) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}

	public enum DigitalCopyType {
		UNDEFINED("", -1),
		NOT_INCLUDED("Not Included", R.string.digital_copy_type_not_included),
		DIGITAL_COPY_CODE("Digital Copy (Code)", R.string.digital_copy_type_digital_copy_code),
		DIGITAL_COPY_DISC("Digital Copy (Disc)", R.string.digital_copy_type_digital_copy_disc),
		DIGITAL_COPY_PLUS("Digital Copy Plus", R.string.digital_copy_type_digital_copy_plus),
		DIGITAL_HD("Digital HD", R.string.digital_copy_type_digital_hd),
		DISNEY_DIGITAL_COPY("Disney Digital Copy", R.string.digital_copy_type_disney_digital_copy),
		DISNEY_E_COPY("Disney e-copy", R.string.digital_copy_type_disney_e_copy),
		ITUNES_DIGITAL_COPY("iTunes Digital Copy", R.string.digital_copy_type_itunes_digital_copy),
		ULTRA_VIOLET("UltraViolet", R.string.digital_copy_type_ultra_violet),
		ULTRA_VIOLET_HD("UltraViolet HD", R.string.digital_copy_type_ultra_violet_hd),
		OTHER("Other", R.string.digital_copy_type_other),
		;

		private String label = "";
		private int nameResId = -1;

		DigitalCopyType(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		public int getNameResId() {
			return nameResId;
		}

		public String getLabel() {
			return label;
		}

		public static DigitalCopyType fromLabel(final String label) {
			for (final DigitalCopyType value : values()) {
				if (value.getLabel().equals(label)) {
					return value;
				}
			}
			return UNDEFINED;
		}

		/**
		 * Maps a stored label to its localized string. Null or empty input is returned as is, so
		 * UNDEFINED's -1 resource id is never passed to getString. An unknown keyword is returned
		 * unchanged rather than failing.
		 */
		public static String localize(final Context context, final String keyword) {
			if (TextUtils.isEmpty(keyword)) {
				return keyword;
			}

			for (final DigitalCopyType value : values()) {
				if (keyword.equals(value.label)) {
					return context.getString(value.nameResId);
				}
			}

			return keyword;
		}
	}

	public enum CoverType {
		UNDEFINED("", -1),
		BOX("Box", R.string.cover_type_Box),
		CLAMSHELL("Clamshell", R.string.cover_type_Clamshell),
		DIGIBOOK("Digibook", R.string.cover_type_Digibook),
		DIGIPACK("Digipack", R.string.cover_type_Digipack),
		DRAWER("Drawer", R.string.cover_type_Drawer),
		ENVELOPE("Envelope", R.string.cover_type_Envelope),
		JEWEL_CASE("Jewel Case", R.string.cover_type_JewelCase),
		KEEP_CASE_HD_LOW("Keep Case (HD, Low)", R.string.cover_type_KeepCaseHDLow),
		KEEP_CASE_HD_SLIM_LOW("Keep Case (HD Slim, Low)", R.string.cover_type_KeepCaseHDSlimLow),
		KEEP_CASE_SDT("Keep Case (Std.)", R.string.cover_type_KeepCaseStd),
		METAL_CASE("Metal Case", R.string.cover_type_MetalCase),
		SLIP_CASE("Slip Case", R.string.cover_type_SlipCase),
		SNAPPER("Snapper", R.string.cover_type_Snapper),
		STEELBOOK("SteelBook", R.string.cover_type_SteelBook),
		THINPAK("THINpak", R.string.cover_type_THINpak),
		OTHER("Other", R.string.cover_type_Other),
		;

		public final String label;
		public final int nameResId;

		CoverType(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		/**
		 * Same rules as DigitalCopyType.localize: null or empty input comes back as is, and
		 * unknown keywords pass through untranslated.
		 */
		public static String localize(final Context context, final String keyword) {
			if (TextUtils.isEmpty(keyword)) {
				return keyword;
			}

			for (final CoverType value : values()) {
				if (keyword.equals(value.label)) {
					return context.getString(value.nameResId);
				}
			}

			return keyword;
		}
	}

	public enum MediaType {
		UNDEFINED("", -1),
		MOVIE("Movie", R.string.Movie),
		TV_SERIE("TV Serie", R.string.TVSerie),
		MUSIC("Music", R.string.Music),
		DOCUMENTARY("Documentary", R.string.Documentary),
		OTHER("Other", R.string.Other),
		;

		private String label = "";
		private int nameResId = -1;

		MediaType(final String label, final int nameResId) {
			this.label = label;
			this.nameResId = nameResId;
		}

		public String getLabel() {
			return label;
		}

		public int getNameResId() {
			return nameResId;
		}

		public static MediaType fromLabel(final String label) {
			for (final MediaType value : values()) {
				if (value.getLabel().equals(label)) {
					return value;
				}
			}

			return UNDEFINED;
		}
	}

	/**
	 * id is the numeric form and key is the string form. Both fromId and fromKey fall back to
	 * THUMBNAIL, never null.
	 */
	public enum CoverSize {
		THUMBNAIL(0, "CoverSizeThumbnail"),
		MEDIUM(1, "CoverSizeMedium"),
		FULL_SIZE(2, "CoverSizeFullsize");

		private int id;
		private String key;

		CoverSize(final int id, final String key) {
			this.id = id;
			this.key = key;
		}

		/**
		 * Largest size first, the reverse of declaration order. A new size must be added here by
		 * hand.
		 */
		public static CoverSize[] reversedValues() {
			return new CoverSize[]{
					FULL_SIZE,
					MEDIUM,
					THUMBNAIL
			};
		}

		/**
		 * Keys are returned in declaration order (thumbnail, medium, full size). Empty keys would
		 * be skipped.
		 */
		public static ArrayList<String> getKeys() {
			final ArrayList<String> array = new ArrayList<>();
			for (final CoverSize coverSize : CoverSize.values()) {
				if (!TextUtils.isEmpty(coverSize.getKey())) {
					array.add(coverSize.getKey());
				}
			}

			return array;
		}

		public String getKey() {
			return key;
		}

		public int getId() {
			return id;
		}

		public static CoverSize fromId(final int id) {
			for (final CoverSize value : CoverSize.values()) {
				if (value.getId() == id) {
					return value;
				}
			}

			return CoverSize.THUMBNAIL;
		}

		/**
		 * Null, empty or unknown keys all give THUMBNAIL.
		 */
		public static CoverSize fromKey(final String key) {
			if (TextUtils.isEmpty(key)) {
				return CoverSize.THUMBNAIL;
			}
			for (final CoverSize value : CoverSize.values()) {
				if (!TextUtils.isEmpty(value.getKey()) && value.getKey().equals(key)) {
					return value;
				}
			}

			return CoverSize.THUMBNAIL;
		}
	}
}
