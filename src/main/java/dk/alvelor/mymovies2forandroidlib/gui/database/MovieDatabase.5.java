package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import app.movies.model.DisplayDefaults;
import app.movies.model.Edition;
import app.movies.model.Language;
import app.movies.model.MediaProperties;
import app.movies.model.MenuEntry;
import app.movies.model.MovieInfo;
import app.movies.model.SortOption;
import app.movies.model.ViewState;
import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * Shared access point for the movie collection database. Reads and writes of the database field
 * are done under the instance lock, and listeners are kept in their own list guarded by a separate
 * lock.
 */
public class MovieDatabase {

    /**
     * Wraps a listener with an on/off switch. Disabled entries stay registered but are skipped
     * when notifying.
     */
    private class ListenerEntry {
        public BaseListener listener = null;
        public boolean enabled = true;
        public ListenerEntry(BaseListener listener) {
            this.listener = listener;
        }
    }
    private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

    static public interface CursorKeyListener extends BaseListener {
        public void onWarning(String message);
        public void onError6(String errorKey);
        public void onCursorRow(Cursor cursor, String key);
    }
    static public interface CursorListener extends BaseListener {
        public void onCursor(Cursor cursor);
    }

    static public interface LoadingListener extends BaseListener {
        public void onLoadingChanged(boolean isLoading);
    }
    static public enum AudioChannels {
        UNDEFINED(""),
        _1_0 ("1.0"),
        _2_0 ("2.0"),
        _2_0_MONO ("2.0 (Mono)"),
        _3_0 ("3.0"),
        _3_0_MONO ("3.0 (Mono)"),
        _4_0 ("4.0"),
        _5_1 ("5.1"),
        _6_1 ("6.1"),
        _7_1 ("7.1"),
        _8_0 ("8.0"),
        _8_1 ("8.1"),
        _9_0 ("9.0"),
        _9_1 ("9.1"),
        _10_0 ("10.0"),
        _10_1 ("10.1"),
        _11_0 ("11.0"),
        _11_1 ("11.1"),
        _13_0 ("13.0"),
        _13_1 ("13.1");

        public final String label;

        private AudioChannels(String label) {
            this.label = label;
        }

        /**
         * Matching is exact and case-sensitive. Null or an unknown label gives UNDEFINED, and so
         * does the empty string, because that is UNDEFINED's own label.
         */
        public static AudioChannels fromLabel(String label) {
            for (AudioChannels channels : AudioChannels.values()) {
                if (channels.label.equals(label)) {
                    return channels;
                }
            }
            return UNDEFINED;
        }
    }
    static public enum AudioType {
        UNDEFINED("", R.string.not_specified),
        COMMENTARY("Commentary", R.string.Commentary),
        MUSIC("Music", R.string.Music),
        OTHER("Other", R.string.Other),
        /**
         * LANGUAGE has an empty display string because such tracks are shown by their language
         * name instead.
         */
        LANGUAGE("Language", R.string.empty_string);

        public final String label;
        public final int labelResId;

        private AudioType(String label, int strId) {
            this.label = label;
            this.labelResId = strId;
        }

        public static AudioType fromLabel(String label) {
            for (AudioType type : AudioType.values()) {
                if (type.label.equals(label)) {
                    return type;
                }
            }
            return UNDEFINED;
        }
    }
    static public enum SubtitleType {
    	UNDEFINED("", R.string.not_specified),
        OTHER("Other", R.string.Other),
        /**
         * LANGUAGE subtitles are likewise shown by language name, so its display string is empty.
         */
        LANGUAGE("Language", R.string.empty_string);

    	public final String label;
        public final int labelResId;

    	private SubtitleType(String label, int strId) {
    		this.label = label;
    		this.labelResId = strId;
    	}

        public static SubtitleType fromLabel(String label) {
            for (SubtitleType type : SubtitleType.values()) {
                if (type.label.equals(label)) {
                    return type;
                }
            }
            return UNDEFINED;
        }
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
    public enum ImageType {
    	UNDEFINED(""),
    	FRONT_COVER ("front"),
    	BACK_COVER ("back"),
    	/**
    	 * POSTER uses the same "front" value as FRONT_COVER, so the value alone cannot tell them
    	 * apart.
    	 */
    	POSTER ("front"),
    	BACKDROP ("backdrop");
    	
    	public final String value;
    	
    	ImageType(String value) {
    		this.value = value;
    	}
    }
    public enum DataSource {
        UNDEFINED,
        DB,
        SERVER,
        PARAMETERS_MAP
    }
    static public interface ProgressListener2 extends BaseListener {
        public void onError2(String errorKey);
        public void onSyncStarted();
        public void onProgress(int total);
        public void onPosterProgress(int current, int total);
        public void onSyncFinished();
    }

    static private String storageErrorKey = "problem_storage_write_permissions";
    static private String loadCoverFailedKey = "load_cover_failed";
    static private String connectionFailedKey = "error_connection_failed_prompt";
    static private String storageProblemKey = "problem_storage";
    static private MovieDatabase instance = null;

    private SQLiteDatabase database = null;
    private String currentName = "";
    private Timer timer = null;
    private boolean isOpened = false;
    private boolean isBusy = false;
    private boolean isCancelled = false;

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
        valObjects.add(info.getWriter());
        valObjects.add(info.getProducer());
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
            coverFrontUrl = info.getSettings().mediumFrontUrl;
            coverBackUrl = info.getSettings().mediumBackUrl;
            coverSizeName = String.valueOf(settingsCoverSize.getId());
        }
        else if (settingsCoverSize == CoverSize.FULL_SIZE) {
            coverFrontUrl = info.getSettings().fullFrontUrl;
            coverBackUrl = info.getSettings().fullBackUrl;
            coverSizeName = String.valueOf(settingsCoverSize.getId());
        }
        else {
            coverFrontUrl = info.getSettings().thumbFrontUrl;
            coverBackUrl = info.getSettings().thumbBackUrl;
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

        String lentTo = info.getLentTo();
        // Lending details are stored only when a borrower name is present. Otherwise both the
        // borrower and due-date columns get empty strings, so the due date is never kept without a
        // borrower.
        if (lentTo != null && !"".equals(lentTo)) {
            valObjects.add(lentTo);
            valObjects.add(AppUtils.parseToMillisString(info.getLentDue()));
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
        valObjects.add(info.getExtraInfo());
        valObjects.add(info.getDataChanged());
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
        ArrayList<String> genreNames = info.getMediaInfo().getNames();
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
                    for (int a=0; a < info.watchedEvents.size(); a++) {
                        Edition event = info.watchedEvents.get(a);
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
                        SortOption entry = info.getCovers().get(a);
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(String.valueOf(discId));
                        values.add(entry.getLabel());
                        values.add(String.valueOf(entry.getOrder().getCode()));
                        values.add(entry.getSortKey());
                        database.execSQL("INSERT INTO persons ("
                                        + "disc_item_id"
                                        + ", name"
                                        + ", type"
                                        + ", role"
                                        + ") VALUES (?, ?, ?, ?)",
                                values.toArray());
                    }

                    for (int a=0; a<info.getCrew().size(); a++) {
                        MediaProperties entry = info.getCrew().get(a);
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(String.valueOf(discId));
                        // For language tracks, the language's name is stored in the name column.
                        // Other track types store the type label instead.
                        values.add(entry.mediaKind == AudioType.LANGUAGE ? entry.format.name : entry.mediaKind.label);
                        values.add(entry.quality.label);
                        values.add(entry.source.label);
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
                        values.add(entry.mediaKind == SubtitleType.LANGUAGE ? entry.sortMode.name : entry.mediaKind.label);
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
                        Language entry = info.getLanguages().get(a);
                        ArrayList<Object> values = new ArrayList<Object>();
                        values.add(String.valueOf(discId));
                        values.add(entry.getName());
                        values.add(String.valueOf(entry.getSort()));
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
        updateRecord(menuEntry);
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

}
