package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;
import app.billing.PurchaseManager;
import app.movies.model.Edition;
import app.util.AppUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TreeMap;

public class MovieDatabase {

    public static enum ImageType {
        UNDEFINED(""),
        FRONT_COVER("front"),
        BACK_COVER("back"),
        POSTER("front"),
        BACKDROP("backdrop");

        ImageType(String value) {
            this.value = value;
        }

        public final String value;
    }

    public interface BaseListener {
    }

    private class ListenerEntry {
        public ListenerEntry(BaseListener listener) {
            this.listener = listener;
        }

        public BaseListener listener = null;
        public boolean enabled = true;
    }

    public interface MovieDatabaseListener extends BaseListener {
        public void onProgress(int numberOfTasksTotal, int taskNumber, boolean indeterminate);

        public void onFlags(ImportFlags flags);

        public void onMessage2(String message, boolean checkForUpdates, boolean backgroundSync);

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

        AudioType(String name, int resId) {
            this.label = name;
            this.labelResId = resId;
        }

        public static AudioType fromLabel(String label) {
            for (AudioType at : AudioType.values()) {
                if (at.label.equals(label)) {
                    return at;
                }
            }
            return UNDEFINED;
        }
    }

    public enum BackdropAlignment {

        UNDEFINED("", -1),
        FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
        RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
        LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);

        private String label = "";
        private int resourceId = -1;

        BackdropAlignment(String label, int resourceId) {
            this.label = label;
            this.resourceId = resourceId;
        }

        public String getLabel() {
            return label;
        }

        public int getResourceId() {
            return resourceId;
        }

        public static BackdropAlignment fromLabel(String label) {
            for (BackdropAlignment bat : BackdropAlignment.values()) {
                if (bat.getLabel().equals(label)) {
                    return bat;
                }
            }
            return UNDEFINED;
        }
    }

    public enum BackdropContentType {

        UNDEFINED("", -1),
        SCREEN_CAPTURE("ScreenCapture", R.string.backdrop_content_type_screen_capture),
        ARTWORK("ArtWork", R.string.backdrop_content_type_artwork);

        private String label = "";
        private int labelResId = -1;

        BackdropContentType(String name, int resId) {
            this.label = name;
            this.labelResId = resId;
        }

        public String getLabel() {
            return label;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public static BackdropContentType fromLabel(String label) {
            for (BackdropContentType bct : BackdropContentType.values()) {
                if (bct.getLabel().equals(label)) {
                    return bct;
                }
            }
            return UNDEFINED;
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
                                    PurchaseManager.getInstance().refreshAndNotify(new AppUtils.Callback() {
                                        @Override
                                        public void onComplete() {
                                            // The purchase is posted only when PPWC is set and
                                            // PPWR is not.
                                            boolean ppwr = AppSettings.getInstance().getAppPreferences().getBoolean("PPWR", false);
                                            boolean needToPostPurchases = AppSettings.getInstance().getAppPreferences().getBoolean("PPWC", false);
                                            if (!ppwr && needToPostPurchases) {
                                                PurchaseManager.getInstance().postPurchaseRegistration(false);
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
                                ((MovieDatabaseListener) entry.listener).onMessage2(options.errorMessage, displayOptions.checkForUpdates, displayOptions.backgroundSync);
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
                // getIdentifier returns 0 and getString throws.
                String key = context.getString(context.getResources().getIdentifier((groupName), "string", context.getPackageName()));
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
        loadLocalizedStrings(context);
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
                ((MyMoviesApp) context.getApplicationContext()).setKeepScreenOn(true);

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
}
