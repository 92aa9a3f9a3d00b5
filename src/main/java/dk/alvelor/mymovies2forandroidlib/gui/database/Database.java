package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import app.movies.model.Edition;
import app.movies.model.MovieItem;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.w3c.dom.Document;

public class Database {

    private Database() {}

    private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

    private SQLiteDatabase database = null;
    private String filter = "";
    private Timer timer = null;

    private boolean syncing = false;
    private boolean cancelled = false;
    private boolean ready = false;
    private boolean busy = false;

    private ImportFlags flags = null;

    private static Database instance = null;

    /**
     * Lazy creation without locking; this assumes the first call happens on a single thread.
     */
    public static Database getInstance() {
        if (instance == null) {
            instance = new Database();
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

    private class ListenerEntry {
        public BaseListener listener = null;
        public boolean enabled = true;

        public ListenerEntry(final BaseListener listener) {
            this.listener = listener;
        }
    }

    public interface SyncListener extends BaseListener {
        public void onSyncStarted();
        public void onProgress(final int progress);
        public void onPosterProgress(final int progress, final int total);
        public void onSyncFinished();
        public void onError(final String error);
    }

    public interface CursorKeyListener extends BaseListener {
        public void onCursorRow(final Cursor cursor, final String key);
        public void onWarning(final String message);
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
                    ((SyncListener) listenerEntry.listener).onError(message);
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

    public enum ItemType {
        ANY(0),
        DISC_TITLES(1),
        TV_SERIES(2),
        MOVIE_TITLE(3);

        private int value = 0;

        private ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ItemType fromValue(int value) {
            for (ItemType type : ItemType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return ANY;
        }
    }
    
    public static final ItemType defaultSearchScope = ItemType.ANY;
    
    public enum MediaType {
        UNDEFINED, 
        DISC, 
        MOVIE, 
        TV_SERIES, 
        TV_SERIES_EPISODE, 
        TRAILER
    }

    public enum ImageSize {
        UNDEFINED(""),
        THUMB("0"),
        BIG_THUMB("3"),
        MEDIUM("1"),
        FULL_SIZE("2");

        public final String value;

        private ImageSize(final String value) {
            this.value = value;
        }
    }

    public enum BackdropAlignment {
        UNDEFINED("", -1),
        FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
        RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
        LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);

        private String label = "";
        private int resourceId = -1;

        private BackdropAlignment(String label, int resourceId) {
            this.label = label;
            this.resourceId = resourceId;
        }

        public String getLabel() {
            return label;
        }

        public int getResourceId() {
            return resourceId;
        }

        /**
         * The match is exact and case-sensitive, and unknown labels give UNDEFINED. The same holds
         * for the other fromLabel methods.
         */
        public static BackdropAlignment fromLabel(final String label) {
            for (BackdropAlignment value: BackdropAlignment.values()) {
                if (value.getLabel().equals(label)) {
                    return value;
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

        private BackdropContentType(String label, int labelResId) {
            this.label = label;
            this.labelResId = labelResId;
        }

        public String getLabel() {
            return label;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public static BackdropContentType fromLabel(final String label) {
            for (BackdropContentType value: BackdropContentType.values()) {
                if (value.getLabel().equals(label)) {
                    return value;
                }
            }
            return UNDEFINED;
        }
    }

    public enum AudioType {
        UNDEFINED("", R.string.not_specified),
        COMMENTARY("Commentary", R.string.Commentary),
        MUSIC("Music", R.string.Music),
        OTHER("Other", R.string.Other),
        LANGUAGE("Language", R.string.empty_string);

        public final String label;
        public final int labelResId;

        private AudioType(final String label, final int labelResId) {
            this.label = label;
            this.labelResId = labelResId;
        }

        public static AudioType fromLabel(final String label) {
            for (final AudioType value: AudioType.values()) {
                if (value.label.equals(label)) {
                    return value;
                }
            }
            return UNDEFINED;
        }
    }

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

        private AudioChannels(final String label) {
            this.label = label;
        }

        public static AudioChannels fromLabel(final String label) {
            for (final AudioChannels value: AudioChannels.values()) {
                if (value.label.equals(label)) {
                    return value;
                }
            }
            return UNDEFINED;
        }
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
        public boolean showRatings = true;
        public boolean checkForUpdates = true;
        public boolean compact = false;
        public boolean addItem = false;
        public boolean backgroundSync = false;
        public boolean coverSizeChanged = false;
        public String errorMessage = "";
        public boolean showHidden = false;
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
            if (MyMoviesApp.sdkVersion >= 18) {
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

            List<String> myList = Database.movieValues(movie);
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
    private static String loadCoverFailed = "load_cover_failed";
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
    	final MediaType knownType = getMediaType(id);
    	return (knownType != MediaType.UNDEFINED);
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
                if (!downloadCoverImage(newID, true, errorMessage)) {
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
                    Cursor cursor = getSearchCursor(true, Database.this.filter);
                    busy = false;
                    synchronized (listeners) {
                        for (ListenerEntry listenerEntry : listeners) {
                            if (!listenerEntry.enabled || !(listenerEntry.listener instanceof CursorKeyListener)) {
                                continue;
                            }
                            ((CursorKeyListener) listenerEntry.listener).onCursorRow(cursor, Database.this.filter);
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
                            ((CursorKeyListener) listenerEntry.listener).onWarning(Database.this.filter);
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

    public MediaType getMediaType(final String id) {
        // The checks run in this order, so an id present in several tables reports the first
        // match: disc, then series, then episode, then movie.
        if (hasDisc(id)) {
            return MediaType.DISC;
        }
        if (isSerie(id)) {
            return MediaType.TV_SERIES;
        }
        if (isEpisodeInCollection(id)) {
            return MediaType.TV_SERIES_EPISODE;
        }
        if (isMovie(id)) {
            return MediaType.MOVIE;
        }
        return MediaType.UNDEFINED;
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
            startAutoSync();
        }
    }
}
