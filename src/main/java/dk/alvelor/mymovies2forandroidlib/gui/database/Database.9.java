package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.movies.model.Edition;
import app.movies.model.MenuEntry;
import app.movies.model.MovieItem;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Database
{

    /**
     * POSTER and FRONT_COVER share the value "front", so a value alone does not tell them apart.
     */
    public enum ImageType
    {
        UNDEFINED(""),
        FRONT_COVER("front"),
        BACK_COVER("back"),
        POSTER("front"),
        BACKDROP("backdrop");

        public final String value;

        ImageType(String sValue)
        {
            this.value = sValue;
        }
    }


    private final ArrayList<ListItem> listeners = new ArrayList<ListItem>();
    private SQLiteDatabase database = null;
    private Timer timer = null;
    private boolean cancelled = false;
    private boolean ready = false;
    private boolean busy = false;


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

                            for (int i = 0; i < movieItem.getGenreList().size(); i++)
                            {
                                sel += ("'" + escapeSql(movieItem.getGenreList().get(i)) + "'");

                                if (i < movieItem.getGenreList().size() - 1)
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

                            for (int i = 0; i < movieItem.getPersonList().size(); i++)
                            {
                                database.execSQL(personIns, new String[]{
                                        movieItem.getPersonList().get(i).getName(),
                                        String.valueOf(movieItem.getPersonList().get(i).getType().getId()),
                                        movieItem.getPersonList().get(i).getRole()});
                            }

                            String categoryIns = "INSERT INTO categories (movie_item_id, name) VALUES (" + movieRowid + ", ?)";

                            for (int i = 0; i < movieItem.getGenres3().size(); i++)
                            {
                                database.execSQL(categoryIns, new String[]{movieItem.getGenres3().get(i)});
                            }

                            String watchedIns = "INSERT INTO watched_events (movie_item_id, date, name, notes) VALUES (" + movieRowid + ", ?, ?, ?)";

                            for (int i = 0; i < movieItem.getFiles3().size(); i++)
                            {
                                database.execSQL(watchedIns, new String[]{String.valueOf(movieItem.getFiles3().get(i).order),
                                        movieItem.getFiles3().get(i).title, movieItem.getFiles3().get(i).subtitle});
                            }

                            // The list index is stored as "sort", so rows can be read back in
                            // server order. For example, the first entry gets sort "0".
                            String companyIns = "INSERT INTO production_companies (movie_item_id, name, sort) VALUES (" + movieRowid + ", ?, ?)";

                            for (int i = 0; i < movieItem.getDirectors2().size(); i++)
                            {
                                database.execSQL(companyIns, new String[]{movieItem.getDirectors2().get(i), String.valueOf(i)});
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
    public String downloadCover(String movieId, CoverSide coverSide, boolean bIsFront, StringBuffer errorMessage, boolean deleteOld)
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
            if (coverSide == CoverSide.MEDIUM)
            {
                coverUrl = coverFiles.get("Medium");
                url2 = coverFiles.get("MediumBack");

                coverSize = coverSide.getSize();
            } else if (coverSide == CoverSide.FULL_SIZE)
            {
                coverUrl = coverFiles.get("Zoomable");
                url2 = coverFiles.get("ZoomableBack");

                coverSize = coverSide.getSize();
            } else
            {
                coverUrl = coverFiles.get("BigThumb");
                url2 = coverFiles.get("BigThumbBack");

                coverSize = coverSide.getSize();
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
    public long[] getDistinctIds2(String[] sTableNames, String sColumnName)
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
        String poserHash = resolvePosterHash(document, getSerieRowId(seriesId), ItemType2.TV_SERIES, "", "", errorMessage);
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
            loadEpisodes(serieRowid, seriesId, errorMessage);
        }


        return true;
    }


    /**
     * Downloads only the front poster, in the language stored for this id. Returns the local file
     * path, or null when there is no URL or the poster list could not be loaded. MEDIUM and
     * thumbnail sizes fall back to the "...File" key when the first key is empty.
     */
    public String downloadFrontCover(String sIDOnServer, CoverSide coverSide, StringBuffer errorMessage, boolean deleteOld)
    {
        String url = null;

        String coverUrl;
        int coverSize;

        if (deleteOld)
        {
            deleteCoverFiles(sIDOnServer);
        }

        HashMap<String, String> coverFiles = DataLoader.loadMoviePoster(sIDOnServer, getLanguage(sIDOnServer), errorMessage);

        if (coverFiles != null)
        {
            if (coverSide == CoverSide.MEDIUM)
            {
                coverUrl = firstNonEmpty(coverFiles.get("Medium"), coverFiles.get("MediumFile"));
            } else if (coverSide == CoverSide.FULL_SIZE)
            {
                coverUrl = coverFiles.get("File");
            } else
            {
                coverUrl = firstNonEmpty(coverFiles.get("BigThumb"), coverFiles.get("BigThumbFile"));
            }

            if (!TextUtils.isEmpty(coverUrl))
            {
                coverSize = coverSide.getSize();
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



    public enum BackdropAlignment
    {
        UNDEFINED("", -1),
        FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
        RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
        LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);


        private String label = "";
        private int resourceId = -1;


        BackdropAlignment(String label, int resourceId)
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
         * Returns UNDEFINED when no label matches exactly. The comparison is case-sensitive.
         */
        public static BackdropAlignment fromLabel(String label)
        {
            BackdropAlignment result = UNDEFINED;

            for (BackdropAlignment c : BackdropAlignment.values())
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


    public enum ItemType2
    {
        UNDEFINED,
        DISC,
        MOVIE,
        TV_SERIES,
        TV_SERIES_EPISODE,
        TRAILER
    }

    public interface ResultCallback
    {
        void onResult(String rowid, String revision);

        void onError3(String errorMessage);
    }
}
