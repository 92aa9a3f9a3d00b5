package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.w3c.dom.Document;

// SQL query helpers and cover-image bookkeeping for the local collection database.
public class Database {

    public static enum AudioType {
        UNDEFINED("", R.string.not_specified),
        COMMENTARY("Commentary", R.string.Commentary),
        MUSIC("Music", R.string.Music),
        OTHER("Other", R.string.Other),
        /**
         * LANGUAGE maps to the empty_string resource rather than a descriptive one.
         */
        LANGUAGE("Language", R.string.empty_string);
        public final String label;
        public final int labelResId;
        private AudioType(String label, int resId) {
            this.label = label;
            this.labelResId = resId;
        }
        /**
         * Matching is exact and case-sensitive. An unknown or null label yields UNDEFINED.
         */
        public static AudioType fromLabel(String label) {
            for (AudioType v : values()) {
                if (v.label.equals(label)) return v;
            }
            return UNDEFINED;
        }
    }

    public static enum AudioChannels {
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
        private AudioChannels(String label) {
            this.label = label;
        }
        /**
         * Labels must match exactly, including the "(Mono)" suffix. Anything else, including null,
         * yields UNDEFINED.
         */
        public static AudioChannels fromLabel(String label) {
            for (AudioChannels v : values()) {
                if (v.label.equals(label)) return v;
            }
            return UNDEFINED;
        }
    }

    public static enum BackdropContentType {
        /**
         * A resource id of -1 marks that UNDEFINED has no display string.
         */
        UNDEFINED("", -1),
        SCREEN_CAPTURE("ScreenCapture", R.string.backdrop_content_type_screen_capture),
        ARTWORK("ArtWork", R.string.backdrop_content_type_artwork);
        private String label = "";
        private int labelResId = -1;
        private BackdropContentType(String label, int resId) {
            this.label = label;
            this.labelResId = resId;
        }
        public String getLabel() {
            return label;
        }
        public int getLabelResId() {
            return labelResId;
        }
        /**
         * An exact, case-sensitive match against labels such as "ArtWork". Unmatched or null
         * labels yield UNDEFINED.
         */
        public static BackdropContentType fromLabel(String label) {
            for (BackdropContentType v : values()) {
                if (v.getLabel().equals(label)) return v;
            }
            return UNDEFINED;
        }
    }

    public static enum ItemType2 {
        UNDEFINED,
        DISC,
        MOVIE,
        TV_SERIES,
        TV_SERIES_EPISODE,
        TRAILER
    }

    private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
    private SQLiteDatabase database = null;
    private String filter = "";
    private Timer timer = null;
    private boolean cancelled = false;
    private boolean ready = false;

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

        String seriesKey = seriesKey(seriesId);
        String posterHash = resolvePosterHash(doc, seriesKey, ItemType2.TV_SERIES, "", "", errorMsg);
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

}
