package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.billing.PurchaseManager;
import app.movies.model.Edition;
import app.movies.model.MovieItem;
import app.movies.core.model.SortOption;
import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MovieDatabase {
    private final ArrayList<ListenerEntry> listeners = new ArrayList();

    private SQLiteDatabase database = null;

    private String filter = "";

    // ***** Inner Classes ***********************************************************************************************

    public enum ItemType2
	{
		UNDEFINED,
		DISC,
		MOVIE,
		TV_SERIES,
		TV_SERIES_EPISODE,
		TRAILER
	}

    public static class UpdateRequest {
        public final ItemType2 type;
        public final String id;
        public final ArrayList<UpdateType> actions = new ArrayList<>();
        public String title = "";
        public String languageCode = "";
		public String country = "";
		public boolean forced = false;
		public String notes = "";

        public UpdateRequest(ItemType2 type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    public enum UpdateType {

        UPDATE_PERSONAL_DATA,

        UPDATE_ITEM_PROFILE_DATA,

        UPDATE_COVERS_DATA,


        UPDATE_TV_SERIES_EPISODES_DATA,

        ADD_ITEM,

        REMOVE_ITEM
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
        values.add(movie.isOnline() ? "1" : "0");
        // An empty personal title or sort title is stored as SQL NULL, not as an empty string.
        values.add(TextUtils.isEmpty(movie.getPersonalTitle()) ? null : movie.getPersonalTitle());
        values.add(!TextUtils.isEmpty(movie.getPersonalSortTitle()) ? movie.getPersonalSortTitle() : null);
        values.add(String.valueOf(movie.getPersonalRating()));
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
        values.add(movie.isExcludedFromOnlineCollection() ? "1" : "0");
        values.add(movie.isExcludedFromMobileSoftware() ? "1" : "0");
        values.add(movie.isInvisibleToFriends() ? "1" : "0");
        values.add(movie.getDunePaths());
        values.add(movie.getPath());
        //25
        values.add(movie.getPathType());
        values.add(movie.type);
        values.add(movie.getLocalTrailer());
        values.add(movie.isOnlyOnDiscItem() ? "1" : "0");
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
        if (TextUtils.isEmpty(resolvePosterHash(doc, "", ItemType2.MOVIE, null, "", error))) {
            String actorsCount = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
            DiscDataClient client = new DiscDataClient();
            HashMap<String, String> queryParams = new HashMap<String, String>();

            queryParams.put("movieid", id);
            queryParams.put("languageCode", languageCode);

            Document prodInfo = client.loadDocument(DiscDataClient.Command.CommandLoadMovieInheritedCover, queryParams, error, actorsCount);
            if (prodInfo != null) {
                if (error.length() == 0) {
                    resolvePosterHash(prodInfo, "", ItemType2.MOVIE, "Cover", id, error);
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
                    for (HashMap.Entry<String, String> e : movie.getRemotes().entrySet()) {
                        String[] args = new String[2];
                        args[0] = (String) e.getKey();
                        args[1] = (String) e.getValue();
                        database.execSQL(sql, args);
                    }

                    sql = "INSERT INTO persons (movie_item_id, name, type, role) VALUES (" + movieId + ", ?, ?, ?)";
                    for (int i = 0; i < movie.getPersons().size(); i++) {
                        String[] args = new String[3];
                        args[0] = ((SortOption) movie.getPersons().get(i)).getName();
                        args[1] = String.valueOf(((SortOption) movie.getPersons().get(i)).getType().getId());
                        args[2] = ((SortOption) movie.getPersons().get(i)).getRole();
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
                        args[0] = String.valueOf(edition.date);
                        args[1] = ((Edition) movie.getWatchedEvents().get(i)).name;
                        args[2] = ((Edition) movie.getWatchedEvents().get(i)).notes;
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
                    for (int i = 0; i < movie.getProductionCountries().size(); i++) {
                        String[] args = new String[2];
                        args[0] = (String) movie.getProductionCountries().get(i);
                        args[1] = String.valueOf(i);
                        database.execSQL(sql, args);
                    }

                    sql = "INSERT INTO spoken_languages (movie_item_id, name, sort) VALUES (" + movieId + ", ?, ?)";
                    for (int i = 0; i < movie.getSpokenLanguages().size(); i++) {
                        String[] args = new String[2];
                        args[0] = (String) movie.getSpokenLanguages().get(i);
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

    public String translateList(Context context, ArrayList<String> data) {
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
        // MyMoviesApp.adLevel.
        if (!PurchaseManager.getInstance().isAccessAllowed(context) || MovieDatabase.getInstance().countItems(true) < MyMoviesApp.adLevel) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    // ***** Private methods **********************************************************************************************

    private HashMap<String, String> sendCommand(Context context, ResponseParser.Command command, StringBuffer errorMessage) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client", MyMoviesApp.analyticsVersion);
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
        return parser.execute(command, params, errorMessage);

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

                    UpdateRequest request = new UpdateRequest(ItemType2.TV_SERIES, id);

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
					UpdateRequest request = new UpdateRequest(ItemType2.TV_SERIES, id);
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

                    UpdateRequest request = new UpdateRequest(ItemType2.MOVIE, id);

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
					UpdateRequest request = new UpdateRequest(ItemType2.MOVIE, id);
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
                    UpdateRequest request = new UpdateRequest(ItemType2.DISC, id);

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
                    UpdateRequest request = new UpdateRequest(ItemType2.DISC, id);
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
            UpdateRequest request = new UpdateRequest(ItemType2.DISC, id);
            request.actions.add(UpdateType.REMOVE_ITEM);
            updateRequests.add(request);
        }

        // Series not on server remove them from db
        for (String id : seriesIds) {
            UpdateRequest request = new UpdateRequest(ItemType2.TV_SERIES, id);
            request.actions.add(UpdateType.REMOVE_ITEM);
            updateRequests.add(request);
        }

        // Movies not on server remove them from db
        for (String id : movieIds) {
            UpdateRequest request = new UpdateRequest(ItemType2.MOVIE, id);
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
                UpdateRequest request = new UpdateRequest(ItemType2.MOVIE, id);
                request.forced = true;
                request.notes = e.getValue();
                updateRequests.add(request);

            }
        }

        return updateRequests;
    }
}
