package dk.alvelor.mymovies2forandroidlib.gui.database;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import dk.alvelor.mymoviesforandroidfree.R;
import app.util.AppUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MovieDatabase
{
    public static enum UpdateStatus {UPDATED, DATA_OUTDATED, COVERS_OUTDATED, DATA_AND_COVERS_OUTDATED, LOCKED, GLOBAL_OUTDATED, COUNTRY_OUTDATED, NEUTRAL_COUNTRY_OUTDATED, LANGUAGE_OUTDATED, ENGLISH_LANGUAGE_OUTDATED, GLOBAL_AND_COUNTRY_AND_NEUTRAL_COUNTRY_OUTDATED_AND_LANGUAGE_AND_ENGLISH_LANGUAGE_OUTDATED}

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

    private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

    private SQLiteDatabase database = null;
    private String filter = "";

    private Timer timer = null;
    /**
     * syncing and cancelled are shared between the caller and the LoadActors thread. cancelled is
     * reset each time a new load starts.
     */
    private boolean syncing = false;
    private boolean cancelled = false;
    private boolean ready = false;

    public interface ProgressListener extends BaseListener
    {
        public void onProgress(int total, int current);
        void onComplete();
        void onLoadError(String message);
        void onLoadStarted();
    }

    public static enum AudioChannels
    {
        UNDEFINED(""), _1_0("1.0"), _2_0("2.0"), _2_0_MONO("2.0 (Mono)"), _3_0("3.0"), _3_0_MONO("3.0 (Mono)"), _4_0("4.0"), _5_1("5.1"), _6_1("6.1"), _7_1("7.1"), _8_0("8.0"), _8_1("8.1"), _9_0("9.0"), _9_1("9.1"), _10_0("10.0"), _10_1("10.1"), _11_0("11.0"), _11_1("11.1"), _13_0("13.0"), _13_1("13.1");

        public final String label;

        private AudioChannels(String text)
        {
            this.label = text;
        }

        /**
         * A null, empty or unknown label yields UNDEFINED. Matching is exact and case-sensitive,
         * for example "2.0 (Mono)".
         */
        public static AudioChannels fromLabel(String text)
        {
            for (AudioChannels e : AudioChannels.values())
            {
                if (e.label.equals(text))
                {
                    return e;
                }
            }
            return UNDEFINED;
        }
    }

    public static enum BackdropAlignment
    {
        UNDEFINED("", -1), FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen), RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned), LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);

        private String label = "";
        private int resourceId = -1;

        private BackdropAlignment(String text, int _resourceId)
        {
            this.label = text;
            this.resourceId = _resourceId;
        }

        public String getLabel()
        {
            return label;
        }

        public int getResourceId()
        {
            return resourceId;
        }

        /**
         * Unknown labels give UNDEFINED, whose resource id -1 is not a real string resource.
         */
        public static BackdropAlignment fromLabel(String text)
        {
            for (BackdropAlignment e : BackdropAlignment.values())
            {
                if (e.getLabel().equals(text))
                {
                    return e;
                }
            }
            return UNDEFINED;
        }
    }

    public static enum DiscType
    {
        UNDEFINED(""), DVD("DVD"), HD_DVD("HD DVD"), BLU_RAY("Blu-ray"), _4K_ULTRA_HD("4K Ultra HD");

        private String label;

        private DiscType(String text)
        {
            this.label = text;
        }

        public String getLabel()
        {
            return this.label;
        }

        public static DiscType fromLabel(String text)
        {
            // Empty or null input returns early. The loop below would only match it to UNDEFINED
            // anyway.
            if (TextUtils.isEmpty(text))
            {
                return UNDEFINED;
            }

            for (DiscType e : DiscType.values())
            {
                if (TextUtils.equals(e.getLabel(), text))
                {
                    return e;
                }
            }
            return UNDEFINED;
        }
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

    public static enum ImageType
    {
        /**
         * POSTER and FRONT_COVER share the value "front", so this value alone cannot tell them
         * apart.
         */
        UNDEFINED(""), FRONT_COVER("front"), BACK_COVER("back"), POSTER("front"), BACKDROP("backdrop");

        public final String value;

        private ImageType(String text)
        {
            this.value = text;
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

}
