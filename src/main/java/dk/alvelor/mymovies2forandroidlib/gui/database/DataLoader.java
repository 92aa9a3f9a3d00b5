/*
 * Fills the app's movie, disc, TV series and episode model objects from two sources: local
 * MovieDatabase cursors, and server DOM documents from DiscDataClient, ParsedCommandRequest and
 * ResponseParser. Most load methods change a passed-in item in place. A fill step copies the
 * scalar fields, helper loaders replace the item's lists (categories, persons, audio tracks,
 * studios, cached files), and setType records DataSource.DB or DataSource.SERVER at the end.
 * Server paths hand a caller-owned StringBuffer to the request classes and mostly stop once it
 * holds text. The parse methods turn one response document into a string map, and
 * missingDiscFields and missingMovieFields list the InfoField entries an item lacks.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import app.movies.model.DiscItem;
import app.movies.model.Edition;
import app.movies.model.ImageUrls;
import app.movies.model.MediaItem;
import app.movies.model.MediaProperties;
import app.movies.model.MovieItem;
import app.movies.model.RequestParams;
import app.movies.model.SeriesItem;
import app.movies.model.SortOption;
import app.movies.model.Trailer;
import app.movies.model.TvEpisode;
import app.movies.model.ViewState;
import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.AudioChannels;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.AudioFormat;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.AudioType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DataSource;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DiscType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImageSize;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImageType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Language;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.PersonRole;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.TrailerStatus;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.File;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Static helpers that load media items from the local database and from the server, and parse server
 * responses (DOM documents) into maps or media item entities.
 */
public class DataLoader {

    /**
     * Loads the category names of an item from the local database
     */
    private static List<String> loadItemNames(ItemKind category, String recordId) {
        // Picks the foreign-key column name for getCategories from the item kind. Any other kind,
        // such as TV_SERIES_EPISODE or TRAILER, leaves the name empty, and the method returns an
        // empty list at the isEmpty check without querying the database.
        ArrayList<String> result = new ArrayList<String>();
        String localTableName = "";
        switch (category) {
            case DISC:
                localTableName = "disc_item_id";
                break;
            case MOVIE:
                localTableName = "movie_item_id";
                break;
            case TV_SERIES:
                localTableName = "serie_item_id";
                break;
            default:
                break;
        }
        if (TextUtils.isEmpty(localTableName)) {
            return result;
        }
        Cursor cursor = null;
        // Every caller in this class passes the item's server id as a string, not its base name.
        // Each row adds its name column to the list in cursor order.
        cursor = MovieDatabase.getInstance().getCategories(localTableName, recordId);
        if (cursor != null) {
            // The column index is looked up once before the loop because it is the same for every
            // row of the cursor.
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                result.add(cursor.getString(nameIndex));
            }
            // The cursor is closed after all rows are read. A null cursor skips this block and the
            // empty list is returned.
            cursor.close();
        }
        return result;
    }

    /**
     * Loads a series from the local database
     */
    public static void loadSeries(SeriesItem series) {
        // The series row is looked up by base name, while the tags and persons below are keyed by
        // the server id.
        Cursor cursor = MovieDatabase.getInstance().querySerieItem(series.getBaseName());
        if (cursor != null) {
            // Only the first row is used because the body breaks after one fill, so the loop works
            // as an if on moveToNext. With no rows the series keeps the field values it already
            // had.
            while (cursor.moveToNext()) {
                fillSeriesFromCursor(series, cursor);
                break;
            }
            cursor.close();
        }
        // Tags and persons are cleared and refilled even when no series row was found, so entries
        // from an earlier load do not survive this call.
        series.getTags().clear();
        series.getTags().addAll(loadItemNames(ItemKind.TV_SERIES, String.valueOf(series.getServerId())));
        series.getPersons().clear();
        series.getPersons().addAll(loadPersonsForItem(String.valueOf(series.getServerId()), ItemKind.TV_SERIES));

        // The season and episode counters come from a separate countEpisodes query, not from the
        // series row read above.
        loadEpisodeCounts(series);
        // The DB source tag is set last, after every list on the series has been replaced.
        series.setType(DataSource.DB);
    }

    /**
     * Loads a movie from the local database
     */
    public static void loadMovie(MovieItem item) {
        Cursor cursor = null;
        // Movies are found by base name through findMovieByServerId. As in loadSeries, only the
        // first row fills the item.
        cursor = MovieDatabase.getInstance().findMovieByServerId(item.getBaseName());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                fillMovieFromCursor(item, cursor);
                break;
            }
            cursor.close();
        }
        item.getCategories().clear();
        // Categories and persons use the server id, matching loadItemNames and loadPersonsForItem
        // in the disc and series loaders.
        item.getCategories().addAll(loadItemNames(ItemKind.MOVIE, String.valueOf(item.getServerId())));
        item.getPersons().clear();
        item.getPersons().addAll(loadPersonsForItem(String.valueOf(item.getServerId()), ItemKind.MOVIE));
        item.getProductionCompanies().clear();
        // Production companies, writers and cast lists are keyed by item id, unlike genres and persons, which
        // use the server id.
        item.getProductionCompanies().addAll(loadFirstColumn(String.valueOf(item.getBaseName())));

        item.getWriters().clear();
        // The writers list is filled from loadRowValuesSecond, which reads
        // findProductionCountries. missingMovieFields therefore reports an empty writers list as
        // PRODUCTION_COUNTRIES.
        item.getWriters().addAll(loadRowValuesSecond(String.valueOf(item.getBaseName())));

        item.getCast().clear();
        // The cast list is filled from loadFirstColumnAlt, which reads findSpokenLanguages, so an
        // empty cast is reported as SPOKEN_LANGUAGES by missingMovieFields.
        item.getCast().addAll(loadFirstColumnAlt(String.valueOf(item.getBaseName())));

        // listCachedFiles returns bare file names that start with the base name, while
        // findMovieFile returns the full path of <collection number>.mp4 when that file exists.
        item.setFiles(listCachedFiles(item.getBaseName()));
        item.setLocalFiles(findMovieFile(item.getCollectionNumber()));
        item.setType(DataSource.DB);
    }

    /**
     * Loads a disc title from the local database
     */
    public static void loadDisc(DiscItem item) {
        Cursor cursor = null;
        // The disc row is found by base name. Only its first row is copied, by fillDiscFromCursor,
        // which also loads watched events.
        cursor = MovieDatabase.getInstance().queryDiscItem(item.getBaseName());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                fillDiscFromCursor(item, cursor);
                break;
            }
            cursor.close();
        }
        item.getCategories().clear();
        item.getCategories().addAll(loadItemNames(ItemKind.DISC, String.valueOf(item.getServerId())));
        item.getCreditGroups().clear();
        // The credit groups map is keyed by each disc's sort value, as built by loadDiscMap. It is
        // cleared first so discs from an earlier load are dropped.
        item.getCreditGroups().putAll(loadDiscMap(String.valueOf(item.getServerId())));
        item.setStudios(loadNameValueArray(String.valueOf(item.getServerId())));
        item.getPersons().clear();
        item.getPersons().addAll(loadPersonsForItem(String.valueOf(item.getServerId()), ItemKind.DISC));
        item.getAudioTracks().clear();
        // Audio tracks are rebuilt from the database rows, and each row's name is resolved to an
        // audio type or a language by loadAudioTracks.
        item.getAudioTracks().addAll(loadAudioTracks(String.valueOf(item.getServerId())));
        item.setSubtitles(loadNameValues(String.valueOf(item.getServerId())));
        // Child disc titles are the rows whose parent_id_on_server equals this item's base name.
        // Each one is filled by the same fillDiscFromCursor used for the parent.
        item.setSubItems(loadDiscsForParent(item.getBaseName()));
        item.setExtras(loadNameValuesOther(String.valueOf(item.getServerId())));
        item.setExtras(MovieDatabase.getInstance().getDigitalCopyNames(String.valueOf(item.getServerId())));
        item.setFiles(listCachedFiles(item.getBaseName()));
        item.setLocalFiles(findMovieFile(item.getCollectionNumber()));
        item.setType(DataSource.DB);
    }

    /**
     * Parses the newsletter settings of a server response
     */
    public static HashMap<String, String> parseNewsletter(Document dom) {
        // Expects a Newsletter element that has both attributes. If the element or an attribute is
        // missing, item(0) or getNamedItem returns null and the method throws NullPointerException
        // instead of returning a partial map.
        HashMap<String, String> params = new HashMap<String, String>(2);
        NodeList elements = dom.getElementsByTagName("Newsletter");
        Node node = elements.item(0);
        NamedNodeMap namedNodeMap = node.getAttributes();
        params.put("Newsletter", namedNodeMap.getNamedItem("Newsletter").getNodeValue());
        params.put("ReleaseNotification",
                namedNodeMap.getNamedItem("ReleaseNotification").getNodeValue());
        return params;
    }

    /**
     * Parses the episode list of a server response
     */
    public static ArrayList<TvEpisode> parseEpisodes(Document dom) {
        // Builds one TvEpisode per Episode element in document order, constructed from its Id
        // attribute. The whole loop is inside the try, so any failure, such as a missing Id or a
        // non-numeric SeasonNumber, ends parsing and returns the episodes collected so far.
        ArrayList<TvEpisode> result = new ArrayList<TvEpisode>();
        try {
            NodeList elements = dom.getElementsByTagName("Episode");
            for (int i = 0; i < elements.getLength(); i++) {
                String id = elements.item(i).getAttributes().getNamedItem("Id").getNodeValue();
                TvEpisode item = new TvEpisode(id);
                // Attribute names are compared without regard to case. Only SeasonNumber,
                // EpisodeNumber, Name, FirstAired and EnglishName assign a field on the episode.
                for (int j = 0; j < elements.item(i).getAttributes().getLength(); j++) {
                    Node attr = elements.item(i).getAttributes().item(j);
                    if (attr.getNodeName().equalsIgnoreCase("SeasonNumber")) {
                        // Integer.parseInt throws on empty or non-numeric text. The outer catch
                        // stops the whole parse, so that episode and all later ones are missing
                        // from the result.
                        item.seasonNumber = Integer.parseInt(attr.getNodeValue());
                    } else if (attr.getNodeName().equalsIgnoreCase("EpisodeNumber")) {
                        item.episodeNumber = Integer.parseInt(attr.getNodeValue());
                    } else if (attr.getNodeName().equalsIgnoreCase("Name")) {
                        item.episodeTitle = attr.getNodeValue();
                    } else if (attr.getNodeName().equalsIgnoreCase("SortName")) {
                        String sortName = attr.getNodeValue();
                    } else if (attr.getNodeName().equalsIgnoreCase("InDatabase")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("Online")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("GlobalDataChanged")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("PersonalDataChanged")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("LanguageDataChanged")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("CountryDataChanged")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("LanguageCode")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("Watched")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("CountryFirstAired")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("InCollection")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("FirstAired")) {
                        // FirstAired is converted to milliseconds by AppUtils.parseDateMillis, not
                        // by the MM-dd-yyyy parser of this class.
                        item.firstAiredMillis = AppUtils.parseDateMillis(attr.getNodeValue());
                    } else if (attr.getNodeName().equalsIgnoreCase("FirstAiredCountry")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("EnglishName")) {
                        item.englishName = attr.getNodeValue();
                    } else if (attr.getNodeName().equalsIgnoreCase("EnglishSortName")) {
                        String name = attr.getNodeValue();
                    } else if (attr.getNodeName().equalsIgnoreCase("EnglishPartChanged")) {
                    } else if (attr.getNodeName().equalsIgnoreCase("Country")) {
                    }
                }
                // The title prefers the localized Name, then EnglishName. If both are empty,
                // setTitle is not called and the title stays as the TvEpisode constructor set it.
                if (!TextUtils.isEmpty(item.episodeTitle)) {
                    item.setTitle(item.episodeTitle);
                } else {
                    if (!TextUtils.isEmpty(item.englishName)) {
                        item.setTitle(item.englishName);
                    }
                }
                result.add(item);
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Parses the trailer data of a server response
     */
    public static HashMap<String, String> parseTrailers(Document dom) {
        // Joins the values of all child nodes of the first Trailer element, so text split over
        // several text or CDATA nodes is put back together. The Trailer key is present only when
        // the element has at least one child.
        HashMap<String, String> result = new HashMap<String, String>(2);
        // The Trailer and YouTubeTrailerId elements must both exist; a missing one makes item(0)
        // null and the next call throws NullPointerException.
        Node trailerNode = dom.getElementsByTagName("Trailer").item(0);
        NodeList childNodes = trailerNode.getChildNodes();
        if (childNodes.getLength() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < childNodes.getLength(); i++) {
                sb.append(childNodes.item(i).getNodeValue());
            }
            result.put("Trailer", sb.toString());
        }
        // An empty YouTubeTrailerId element has no first child, and the key is then left out of
        // the map. loadDiscTrailer checks Trailer before YouTubeTrailerId.
        Node nYouTube = dom.getElementsByTagName("YouTubeTrailerId").item(0).getFirstChild();
        if (nYouTube != null) {
            result.put("YouTubeTrailerId", nYouTube.getNodeValue());
        }
        return result;
    }

    /**
     * Parses the cover or poster urls of a server response
     */
    public static HashMap<String, String> parseCoverUrls(Document dom) {
        // The result stays null when none of the Title, Serie, Episode, Movie or Cover checks
        // finds its image element, so callers must handle a null map.
        HashMap<String, String> result = null;
        Node titleNode = dom.getElementsByTagName("Title").item(0);
        // Disc layout: front sizes are stored under the attribute names and back sizes under the
        // same names with a Back suffix, for example Thumb and ThumbBack. These are the keys
        // loadItemImages reads for DISC items.
        if (titleNode != null) {
            List<String> keys = Arrays.asList(new String[]{"Thumb", "BigThumb", "Medium"});
            result = new HashMap<String, String>(2);
            Node frontNode = dom.getElementsByTagName("Front").item(0);
            if (frontNode != null) {
                for (String key : keys) {
                    // Every listed attribute must be present on Front. getNamedItem returns null
                    // for a missing one, and getNodeValue then throws NullPointerException.
                    String nodeValue = frontNode.getAttributes().getNamedItem(key).getNodeValue();
                    result.put(key, nodeValue);
                }
            }
            if (frontNode != null) {
                // The first child of Front is its text, which is stored as Zoomable.
                // loadItemImages maps Zoomable to the FULL_SIZE front image.
                Node firstChild = frontNode.getFirstChild();
                if (firstChild != null) {
                    // Zoomable cover
                    String nodeValue = firstChild.getNodeValue();
                    result.put("Zoomable", nodeValue);
                }
            }

            Node backNode = dom.getElementsByTagName("Back").item(0);
            if (backNode != null) {
                for (String key : keys) {
                    String nodeValue = backNode.getAttributes().getNamedItem(key).getNodeValue();
                    result.put(key + "Back", nodeValue);
                }
            }
            if (backNode != null) {
                Node firstChild = backNode.getFirstChild();
                if (firstChild != null) {
                    // Zoomable cover
                    String nodeValue = firstChild.getNodeValue();
                    result.put("ZoomableBack", nodeValue);
                }
            }
        }
        // The later branches assign a new map instead of adding to the current one. When a
        // document matches several branches, only the last match survives, checked in the order
        // Serie, Episode, Movie, Cover. For example, a document with Title/Front and Movie/Poster
        // returns only the poster keys.
        Node serierNode = dom.getElementsByTagName("Serie").item(0);
        if (serierNode != null) {
            // File, ThumbFile, BigThumbFile and MediumFile are the poster keys that loadItemImages
            // maps to FULL_SIZE, THUMB, BIG_THUMB and MEDIUM for series and movies.
            List<String> keys = Arrays.asList(new String[]{"File", "ThumbFile", "BigThumbFile", "MediumFile"});
            Node posterNode = dom.getElementsByTagName("Poster").item(0);
            if (posterNode != null) {
                result = new HashMap<String, String>();
                for (String key : keys) {
                    String nodeValue = posterNode.getAttributes().getNamedItem(key).getNodeValue();
                    result.put(key, nodeValue);
                }
            }
        }
        Node episodeNode = dom.getElementsByTagName("Episode").item(0);
        if (episodeNode != null) {
            // Episode images carry only a File attribute, so this map holds a single key.
            List<String> keys = Collections.singletonList("File");
            Node imageNode = dom.getElementsByTagName("Image").item(0);
            if (imageNode != null) {
                result = new HashMap<String, String>();
                for (String key : keys) {
                    String nodeValue = imageNode.getAttributes().getNamedItem(key).getNodeValue();
                    result.put(key, nodeValue);
                }
            }
        }
        Node movieNode = dom.getElementsByTagName("Movie").item(0);
        if (movieNode != null) {
            List<String> keys = Arrays.asList(new String[]{"File", "ThumbFile", "BigThumbFile", "MediumFile"});
            Node posterNode = dom.getElementsByTagName("Poster").item(0);
            if (posterNode != null) {
                result = new HashMap<String, String>();
                for (String key : keys) {
                    String nodeValue = posterNode.getAttributes().getNamedItem(key).getNodeValue();
                    result.put(key, nodeValue);
                }
            }
        }
        // Disc covers under a Cover element use the same four file keys as posters. They replace
        // any map built by the earlier branches.
        Node discNode = dom.getElementsByTagName("Cover").item(0);
        if (discNode != null) {
            List<String> keys = Arrays.asList(new String[]{"File", "ThumbFile", "BigThumbFile", "MediumFile"});
            Node coverNode = dom.getElementsByTagName("Cover").item(0);
            if (coverNode != null) {
                result = new HashMap<String, String>();
                for (String key : keys) {
                    String nodeValue = coverNode.getAttributes().getNamedItem(key).getNodeValue();
                    result.put(key, nodeValue);
                }
            }
        }
        return result;
    }

    /**
     * Parses the biography and photo of a server response
     */
    public static HashMap<String, String> parseBiography(Document dom) {
        // Joins every child value of Biography in the same way parseTrailers does. Photo falls
        // back to an empty string when the element has no text, so a successful call always
        // returns both keys.
        HashMap<String, String> result = new HashMap<String, String>(2);
        // The Biography and Photo elements must exist; if either is missing, item(0) is null and
        // the call throws NullPointerException.
        NodeList biographyChildNodes = dom.getElementsByTagName("Biography").item(0).getChildNodes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < biographyChildNodes.getLength(); i++) {
            sb.append(biographyChildNodes.item(i).getNodeValue());
        }
        result.put("Biography", sb.toString());
        Node p = dom.getElementsByTagName("Photo").item(0).getFirstChild();
        if (p != null) {
            result.put("Photo", p.getNodeValue());
        } else {
            result.put("Photo", "");
        }
        return result;
    }

    /**
     * Parses the title id and synchronization date of a server response
     */
    public static HashMap<String, String> parseSyncResponse(Document dom) {
        // titleId comes from the first child node of Response, which is its text, and
        // SynchronizedDate comes from its attribute. A Response with no children makes
        // getFirstChild null and throws.
        HashMap<String, String> result = new HashMap<String, String>(1);
        Node syncResponse = dom.getElementsByTagName("Response").item(0);
        result.put("titleId", syncResponse.getFirstChild().getNodeValue());
        result.put("SynchronizedDate", syncResponse.getAttributes().getNamedItem("SynchronizedDate")
                .getNodeValue());
        return result;
    }

    /**
     * Loads name values from the local database
     */
    private static ArrayList<String> loadNameValues(String key) {
        // Collects the name column of each subtitle row. getColumnIndex is looked up again for
        // every row, which gives the same result as loadItemNames.
        ArrayList<String> result = new ArrayList<String>();
        Cursor cursor = MovieDatabase.getInstance().findSubtitles(key);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Loads name values from the local database
     */
    private static List<String> loadNameValuesOther(String key) {
        // Uses the same row-to-name pattern as loadNameValues, applied to the rows returned by
        // getDiscItemTypes.
        List<String> result = new ArrayList<String>();
        Cursor cursor = MovieDatabase.getInstance().getDiscItemTypes(key);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Parses a date in MM-dd-yyyy format, returns -1 if it can't be parsed
     */
    private static long parseDateMillis(String value) {
        // Uses the default locale and time zone and SimpleDateFormat's lenient default, so an
        // out-of-range part rolls over instead of failing; for example, month 13 becomes January
        // of the next year. A null or unparsable value gives -1, which missingMovieFields reads as
        // a missing release date.
        String format = "MM-dd-yyyy";
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = formatter.parse(value);
        } catch (Exception e) {
        }
        return date == null ? -1 : date.getTime();
    }

    /**
     * Loads the child disc titles of a parent from the local database
     */
    private static List<DiscItem> loadDiscsForParent(String seriesId) {
        // Builds the query parameters as a single column-to-value pair. queryDiscItems returns the
        // child rows of the given parent id, and each row becomes a new, fully filled DiscItem.
        List<DiscItem> result = new ArrayList<DiscItem>();
        Cursor cursor = null;
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("parent_id_on_server", seriesId);
        cursor = MovieDatabase.getInstance().queryDiscItems(parameters);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                DiscItem discItem = new DiscItem(seriesId);
                fillDiscFromCursor(discItem, cursor);
                result.add(discItem);
            }
            cursor.close();
        }
        return result;
    }


    /**
     * Loads name values from the local database
     */
    private static ArrayList<String> loadNameValueArray(String key) {
        // Collects the name column of each studio row for the disc's studios list.
        ArrayList<String> result = new ArrayList<String>();
        Cursor cursor = MovieDatabase.getInstance().findStudios(key);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Loads an episode from the local database
     */
    public static void loadEpisode(TvEpisode item, String seasonItemId) {
        Cursor cursor = null;
        // Episode details need the season item id as well as the episode's base name. Only the
        // first row fills the episode, and the DB tag is set even when no row was found.
        cursor = MovieDatabase.getInstance().getEpisodeDetails(seasonItemId, item.getBaseName());

        if (cursor != null) {
            while (cursor.moveToNext()) {
                fillEpisodeFromCursor(item, cursor);
                break;
            }
            cursor.close();
        }
        item.setType(DataSource.DB);
    }

    /**
     * Loads the first column values from the local database
     */
    private static List<String> loadFirstColumn(String id) {
        // Reads column 0 by position, not by name, so the result depends on the first column
        // selected by getProductionCompanies.
        Cursor cursor = MovieDatabase.getInstance().getProductionCompanies(id);
        List<String> result = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Loads the first column values from the local database
     */
    private static List<String> loadFirstColumnAlt(String key) {
        // Reads column 0 of the spoken-language rows. loadMovie stores these values in the movie's
        // cast list.
        Cursor cursor = MovieDatabase.getInstance().findSpokenLanguages(key);
        List<String> result = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Loads movie data from the server
     */
    public static void loadMovieFromServer(MovieItem item, String country, String languageCode, StringBuffer error,
                                                         String serverOrder) {
        // The getActorsCount value is passed as the last fetchDocument argument, as in every
        // DiscDataClient call in this class.
        AppSettings settings = AppSettings.getInstance();
        int locale = settings.getActorsCount();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("movieid", item.getBaseName());
        params.put("client_version", MyMoviesApp.versionName);
        params.put("languagecode", languageCode);
        String countryParam = country;
        // An empty or null country is sent to the server as Neutral, but fillMovieFromDocument
        // still receives the raw country argument.
        if (TextUtils.isEmpty(country)) {
            countryParam = "Neutral";
        }

        params.put("country", countryParam);

        DiscDataClient dataClient = new DiscDataClient();
        Document dom = dataClient.fetchDocument(DiscDataClient.Command.CommandLoadMovie,
                params, error, String.valueOf(locale));

        // Parsing runs only when a document arrived and no error text was appended. A null error
        // buffer counts as no error.
        if (dom != null && (error == null || error.length() <= 0)) {
            fillMovieFromDocument(item, dom, country, languageCode, error, serverOrder);

            // The poster lookup inside fillMovieFromDocument can append error text. The item then
            // keeps its parsed fields, but its file lists and SERVER tag are not set.
            if (error != null && error.length() > 0) {
                return;
            }

            item.setFiles(listCachedFiles(item.getBaseName()));
            item.setLocalFiles(findMovieFile(item.getCollectionNumber()));
            item.setType(DataSource.SERVER);

        }
    }

    /**
     * Writes the personal data of a server response into the movie
     */
    public static void applyCollectionNode(MovieItem item, Node node) {
        // Takes any node and searches its subtree depth-first for the first element named
        // Personal. Each direct child of that element is matched by exact, case-sensitive name,
        // and its text content is copied into the item.
        if (node == null) {
            return;
        }

        node = findPersonalNode(node);
        if (node == null) {
            return;
        }
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n == null) {
                continue;
            }
            String name = n.getNodeName();
            String value = n.getTextContent();
            // The Id child is recognized but not stored.
            if (name.equals("Id")) {
            } else if (name.equals("CollectionNumber")) {
                // An empty or non-numeric CollectionNumber throws NumberFormatException. Nothing
                // here catches it, so later children are not applied.
                item.setCollectionNumber(Integer.parseInt(value));
            } else if (name.equals("Group")) {
                item.setGroupName(value);
            } else if (name.equals("LentTo")) {
                item.setLentTo(value);
            } else if (name.equals("LentDue")) {
                item.setLentDue(AppUtils.parseDateMillis(value));
            } else if (name.equals("Added")) {
                item.setAddedDate(AppUtils.parseDateMillis(value));
            } else if (name.equals("Online")) {
                // Boolean.valueOf returns true only for the text true, ignoring case. Any other
                // text, including empty, gives false, and the same rule applies to the other flags
                // below.
                item.setSeen(Boolean.valueOf(value));
            } else if (name.equals("Title")) {
                item.setPersonalTitle(value);
            } else if (name.equals("SortTitle")) {
                item.setPersonalSortTitle(value);
            } else if (name.equals("Rating")) {
                // Rating, Price and Value store -1 for empty text. Text that is not empty must
                // parse, or a NumberFormatException leaves this method.
                item.setRatingValue(TextUtils.isEmpty(value) ? -1 : Integer.parseInt(value));
            } else if (name.equals("Location")) {
                item.setLocation(value);
            } else if (name.equals("PurchasedDate")) {
                item.setPurchaseDate(AppUtils.parseDateMillis(value));
            } else if (name.equals("Price")) {
                item.setPurchasePrice(TextUtils.isEmpty(value) ? -1 : Double.parseDouble(value));
                // Price and Value also need a Currency attribute; if it is missing, getNamedItem
                // returns null and the call throws.
                item.setPurchaseCurrency(n.getAttributes().getNamedItem("Currency").getTextContent());
            } else if (name.equals("PurchasePlace")) {
                item.setPurchasePlace(value);
            } else if (name.equals("ValuePerDate")) {
                item.setValueDate(AppUtils.parseDateMillis(value));
            } else if (name.equals("Value")) {
                item.setValuePrice(TextUtils.isEmpty(value) ? -1 : Double.parseDouble(value));
                item.setValueCurrency(n.getAttributes().getNamedItem("Currency").getTextContent());
            } else if (name.equals("Condition")) {
                item.setCondition(value);
            } else if (name.equals("Notes")) {
                item.setNotes(value);
            } else if (name.equals("Tags")) {
                item.setTags(value);
            } else if (name.equals("ExcludeOnline")) {
                item.setExcludedFromOnline(Boolean.valueOf(value));
            } else if (name.equals("ExcludeMobile")) {
                item.setLocked(Boolean.valueOf(value));
            } else if (name.equals("InvisibleToFriends")) {
                item.setInvisibleToFriends(Boolean.valueOf(value));
            } else if (name.equals("DunePaths")) {
                // The setter that receives each element is fixed by this chain. For example,
                // DunePaths goes to setSubtitleLanguage, and Path goes to setCountry plus
                // setPathType, which reads a required PathType attribute.
                item.setSubtitleLanguage(value);
            } else if (name.equals("Path")) {
                item.setCountry(value);
                item.setPathType(n.getAttributes().getNamedItem("PathType").getTextContent());
            } else if (name.equals("Type")) {
                item.type = value;
            } else if (name.equals("LocalTrailer")) {
                item.setLocalTrailer(value);
            } else if (name.equals("OnlyDiscConnected")) {
                item.setSpecial(Boolean.valueOf(value));
            } else if (name.equals("DiscConnected")) {
                item.setDiscConnected(Boolean.valueOf(value));
            } else if (name.equals("Poster")) {
                item.setPosterHash(n.getAttributes().getNamedItem("Hash").getTextContent());
            } else if (name.equals("DataChanged")) {
                item.setPersonalDataChanged(AppUtils.parseDateMillis(value));
            } else if (name.equals("Categories")) {
                // Category texts are appended to the existing categories, not used to replace
                // them. Every child node of Categories adds its text content.
                for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                    Node categoryItem = n.getChildNodes().item(j);
                    item.getCategories().add(categoryItem.getTextContent());
                }
            } else if (name.equals("Watched")) {

            } else if (name.equals("WatchedEvents")) {
                // Each WatchedEvents child becomes an Edition: order holds the parsed Date in
                // milliseconds, title holds Name and subtitle holds Notes. All three attributes
                // must exist. Events are appended to the current list.
                for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                    Node watchedEventNode = n.getChildNodes().item(j);
                    Edition edition = new Edition();
                    edition.order = AppUtils.parseDateMillis(watchedEventNode.getAttributes().getNamedItem("Date")
                            .getNodeValue());
                    edition.title = watchedEventNode.getAttributes().getNamedItem("Name").getTextContent();
                    edition.subtitle = watchedEventNode.getAttributes().getNamedItem("Notes").getTextContent();
                    item.getWatchedEvents().add(edition);
                }
            }
        }
    }

    /**
     * Parses the coupon code of a server response
     */
    public static HashMap<String, String> parseCouponCode(Document dom) {
        // Returns an empty map unless Response has the status ok, compared without regard to case.
        // In that case CouponCode is the element's whole text content. Any exception, such as a
        // missing Response element, is swallowed and also gives an empty map.
        HashMap<String, String> result = new HashMap<String, String>(1);
        try {
            Node response = dom.getElementsByTagName("Response").item(0);
            String status = response.getAttributes().getNamedItem("status").getNodeValue();
            if ("ok".equalsIgnoreCase(status)) {
                result.put("CouponCode", response.getTextContent());
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Walks the node tree recursively and writes every element into the movie
     */
    private static void applyMovieNodes(MovieItem item, Node node) {

        // Recurses through the whole subtree. For each element child it calls applyMovieField with
        // the current node as the parent, so the parent's name (Global, CountrySpecific, Genres
        // and so on) chooses the setter group. For example, a Genre inside Genres is added through
        // the Genres branch.
        NodeList nodes = node.getChildNodes();
        if (nodes.getLength() > 0) {
            for (int i = 0; i < nodes.getLength(); i++) {
                // Node type 1 is Node.ELEMENT_NODE. Text and comment children are not passed to
                // applyMovieField but are still visited by the recursion, where they have no
                // children.
                if (nodes.item(i).getNodeType() == 1) {
                    applyMovieField(item, node, nodes.item(i));
                }
                // Every child is visited after its own field is applied. Nested groups such as
                // ParentalRating/Value are therefore reached twice: once by their parent's branch,
                // and once as children of ParentalRating, which no branch matches.
                applyMovieNodes(item, nodes.item(i));
            }
        }
    }

    /**
     * Parses the node and writes the resulting values into the movie
     */
    public static void applyMovieNode(MovieItem item, Node node) {
        // Only the descendants of the given node are applied, each with its own parent as context;
        // the node itself is never passed as a value node. Unlike loadMovieFromServer, no cover or
        // language step follows.
        applyMovieNodes(item, node);
    }

    /**
     * Loads disc data from the server
     */
    public static void loadDiscFromServer(DiscItem item, StringBuffer error) {
        // A null document is the only early exit here. Error text that fetchDocument appends
        // together with a non-null document does not stop parsing.
        AppSettings settings = AppSettings.getInstance();
        int locale = settings.getActorsCount();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("TitleId", item.getBaseName());

        DiscDataClient dataClient = new DiscDataClient();
        Document dom = dataClient.fetchDocument(DiscDataClient.Command.CommandLoadDiscTitleById,
                params, error, String.valueOf(locale));
        if (dom == null) {
            return;
        }

        // fillDiscFromXml needs a complete title document. Any element it reads without a null
        // check throws out of this method before the file lists and the SERVER tag are set.
        fillDiscFromXml(item, dom);

        item.setFiles(listCachedFiles(item.getBaseName()));
        item.setLocalFiles(findMovieFile(item.getCollectionNumber()));
        item.setType(DataSource.SERVER);
    }

    /**
     * Loads a bitmap from the given url
     */
    public static Bitmap loadPosterBitmap(String coverUrl2) {
        // An empty or null url returns null without a fetch. Otherwise CoverBitmaps.fetchBitmap is
        // called with false and zero sizes, whose meaning is defined in that class.
        if (TextUtils.isEmpty(coverUrl2)) {
            return null;
        }
        Bitmap bitmap = CoverBitmaps.fetchBitmap(coverUrl2, false, 0, 0);
        return bitmap;
    }

    /**
     * Loads series data and its episodes from the server
     */
    public static void loadSeriesFromServer(SeriesItem series, String country, String locale, StringBuffer error) {
        // Sends two requests in order: the series with personal data, then the user's episode
        // list. Each one stops the method on a null document or appended error. If the second
        // request fails, the series keeps the fields and cover from the first, but its episode
        // counters are not refreshed.
        AppSettings settings = AppSettings.getInstance();
        int localeCountryCode = settings.getActorsCount();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("seriesid", series.getBaseName());
        params.put("client_version", MyMoviesApp.versionName);
        params.put("languagecode", locale);
        String countryParam = country;
        if (TextUtils.isEmpty(country)) {
            countryParam = "Neutral";
        }
        params.put("country", countryParam);

        DiscDataClient dataClient = new DiscDataClient();
        Document dom = dataClient.fetchDocument(DiscDataClient.Command.CommandLoadSeriesWithPersonalData, params,
                error, String.valueOf(localeCountryCode));
        if (dom == null || (error != null && error.length() > 0)) {
            return;
        }

        fillSeriesFromXml(series, dom);

        // checkHash is false, so fetchInheritedCover always runs. It first tries the document's
        // own Poster element and requests the inherited cover only when the series still has no
        // media info.
        applyInheritedCoverIfMissing(dom, series, country, locale, error, false);

        if (error != null && error.length() > 0) {
            return;
        }

        // This class clears the loaded flag after server fills (here and in fillDiscFromXml), and
        // the cursor fillers set it.
        series.setLoaded(false);

        DiscDataClient dataClient2 = new DiscDataClient();
        HashMap<String, String> params2 = new HashMap<String, String>();
        params2.put("seriesid", series.getBaseName());
        // The episode request carries the stored username preference, read with getString and an
        // empty-string default.
        params2.put("user", settings.getAppPreferences().getString("username", ""));
        Document dom2 = dataClient2.fetchDocument(DiscDataClient.Command.CommandGetUserTVSeriesEpisodesWithTitles,
                params2, error, String.valueOf(localeCountryCode));

        if (dom2 == null || (error != null && error.length() > 0)) {
            return;
        }

        // The counters are set from the episode document, replacing any values that
        // loadEpisodeCounts took from the database.
        fillSeriesEpisodes(series, dom2);

        series.setType(DataSource.SERVER);
    }

    /**
     * Loads the discs of a disc title and their episodes from the local database, keyed by sort index
     */
    private static HashMap<Integer, ViewState> loadDiscMap(String discItemId) {
        // Maps each disc's sort value to a ViewState whose fields hold the disc columns: min count
        // = rowid, title = name, visible = double_sided, max count = sort, loading = bonusdisc and
        // expanded = digitalcopy. The bonusdisc and digitalcopy flags are true only for the value
        // 1.
        HashMap<Integer, ViewState> mapResult = new HashMap<Integer, ViewState>();
        Cursor cursor = MovieDatabase.getInstance().getDiscsByDiscItem(discItemId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ViewState item = new ViewState();
                item.setMinCount(cursor.getInt(cursor.getColumnIndex("rowid")));
                item.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                item.setVisible(cursor.getInt(cursor.getColumnIndex("double_sided")) == 1);
                item.setMaxCount(cursor.getInt(cursor.getColumnIndex("sort")));
                item.setLoading(cursor.getInt(cursor.getColumnIndex("bonusdisc")) == 1);
                item.setExpanded(cursor.getInt(cursor.getColumnIndex("digitalcopy")) == 1);
                // Sort values must be unique within one disc item. A later disc with the same sort
                // is logged and dropped, and the first row seen is kept.
                if (mapResult.containsKey(item.getMaxCount())) {
                    Log.e("MyMoviesDebug",
                            String.format("There are several discs for disc item with row index %s with equal sort index %d",
                                    discItemId, item.getMaxCount()));
                } else {
                    mapResult.put(item.getMaxCount(), item);
                }
            }
            cursor.close();
        }
        // Episodes are attached by matching their disc_id to a disc's rowid, which is held in min
        // count. A match adds Bounds with end = season_number and start = episode_number. An
        // episode whose disc was dropped as a duplicate is not attached.
        Cursor cursor2 = MovieDatabase.getInstance().getDiscEpisodes(discItemId);
        if (cursor2 != null) {
            while (cursor2.moveToNext()) {
                int episodeIndex = cursor2.getInt(cursor2.getColumnIndex("disc_id"));
                // The whole map is scanned for every episode row, so the work grows with the
                // number of discs times the number of episodes.
                for (Map.Entry<Integer, ViewState> entry : mapResult.entrySet()) {
                    if (entry.getValue().getMinCount() == episodeIndex) {
                        ViewState object = entry.getValue();
                        ViewState.Bounds episode = new ViewState.Bounds();
                        episode.setEnd(cursor2.getInt(cursor2.getColumnIndex("season_number")));
                        episode.setStart(cursor2.getInt(cursor2.getColumnIndex("episode_number")));
                        object.getItems().add(episode);
                    }
                }
            }
            cursor2.close();
        }

        return mapResult;
    }

    private static List<String> loadRowValuesSecond(String key) {
        // Reads column 0 of the production-country rows. loadMovie stores these values in the
        // movie's writers list.
        Cursor cursor = MovieDatabase.getInstance().findProductionCountries(key);
        List<String> result = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Loads episode data from the server and stores it locally when the episode is in the collection
     */
    public static void loadEpisodeFromServer(TvEpisode episode, String country, String locale,
                                                           StringBuffer error) {
        // After parsing, the response document and its image are saved locally only when
        // isEpisodeInCollection reports true for this episode. The episode is tagged DB in both
        // cases.
        AppSettings settings = AppSettings.getInstance();
        int localeId = settings.getActorsCount();
        DiscDataClient dataClient = new DiscDataClient();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("episodeid", episode.getBaseName());
        params.put("languagecode", locale);
        String countryParam = country;
        if (TextUtils.isEmpty(country)) {
            countryParam = "Neutral";
        }
        params.put("country", countryParam);

        Document dom = dataClient.fetchDocument(DiscDataClient.Command.CommandLoadEpisodeWithPersonalDataAndImage,
                params, error, String.valueOf(localeId));
        // Any appended error text, or a missing document, leaves the episode untouched.
        if (dom == null || (error != null && error.length() != 0)) {
            return;
        }
        fillEpisodeFromXml(episode, dom);
        if (MovieDatabase.getInstance().isEpisodeInCollection(episode.getBaseName())) {
            MovieDatabase.getInstance().saveEpisode(dom, true);
            MovieDatabase.getInstance().downloadEpisodeImage(dom, null, true);
        }
        episode.setType(DataSource.DB);
    }

    /**
     * Fills show entity by map of show attributes String values
     */
    public static void fillShowFromMap(Trailer item, HashMap<String, String> map) {

        // Copies a flat string map into a Trailer. Splitting on a comma keeps the spaces, so
        // "Drama, Comedy" gives "Drama" and " Comedy", and an empty or missing genres value clears
        // the genres.
        String genreList = map.get("genres");
        String[] genreStrings = {};
        if (!TextUtils.isEmpty(genreList)) {
            genreStrings = genreList.split(",");
        }

        item.setTitle(map.get("title"));
        // Keys and fields are paired exactly as written here. For example, releasedate is kept in
        // language, production_year in productionCompanies and the backdrop values in format and
        // size, so code reading Trailer must use these fields.
        item.language = map.get("releasedate");
        item.getGenres().clear();
        item.getGenres().addAll(Arrays.asList(genreStrings));
        item.countries = map.get("countries");
        // A missing or non-numeric running_time stores -1 instead of failing. parseLong(null)
        // throws NumberFormatException, which this catch handles.
        try {
            item.setRunningTime(Long.parseLong(map.get("running_time")));
        } catch (Exception e) {
            item.setRunningTime(-1L);
        }

        item.productionCompanies = map.get("production_year");
        item.setImdbId(map.get("imdb_id"));
        item.setDescription(map.get("description"));
        item.actors = map.get("actors");
        ImageUrls coverUrls = new ImageUrls();
        coverUrls.medium = map.get("image");
        coverUrls.bigThumb = map.get("image_large");
        item.setMediaInfo(coverUrls);
        item.format = map.get("backdrop");
        item.size = map.get("backdrop_large");

        item.clipCountText = map.get("clipscount");

        // clipscount must be numeric when present, because this parseInt is not caught. For a
        // count of 2 the loop reads clip_name0, clip_url0, clip_size0 and then the names ending in
        // 1. A missing key adds null, so the three lists stay the same length.
        if (!TextUtils.isEmpty(item.clipCountText)) {
            item.clipCount = Integer.parseInt(item.clipCountText);

            for (int i = 0; i < item.clipCount; i++) {
                item.clipNames.add(map.get("clip_name" + i));
                item.clipUrls.add(map.get("clip_url" + i));
                item.clipSizes.add(map.get("clip_size" + i));
            }
        }

        item.setType(DataSource.PARAMETERS_MAP);
    }

    /**
     * Loads the disc trailer from the server
     */
    public static void loadDiscTrailer(DiscItem disk, StringBuffer error) {
        // On success, the first non-empty value wins in the order Trailer, then YouTubeTrailerId,
        // and the status records which one it was. On failure the request's error text is appended
        // when a buffer is given, and the disc is reset to NO_TRAILER_EXISTS with an empty url.
        ParsedCommandRequest request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadDiscTitleMobileTrailer);
        request.addParameter("titleid", disk.getBaseName());
        request.execute();
        if (request.isSuccessful()) {
            HashMap<String, String> params = request.getResult();

            if (!TextUtils.isEmpty(params.get("Trailer"))) {
                disk.setTrailerStatus(TrailerStatus.EXISTS_MP4_TRAILER);
                disk.setTrailerUrlText(params.get("Trailer"));
            } else if (!TextUtils.isEmpty(params.get("YouTubeTrailerId"))) {
                disk.setTrailerStatus(TrailerStatus.EXISTS_YOUTUBE_TRAILER);
                disk.setTrailerUrlText(params.get("YouTubeTrailerId"));
            } else {
                disk.setTrailerStatus(TrailerStatus.NO_TRAILER_EXISTS);
                disk.setTrailerUrlText("");
            }
        } else {
            if (error != null) {
                error.append(request.getErrorText());
            }
            disk.setTrailerStatus(TrailerStatus.NO_TRAILER_EXISTS);
            disk.setTrailerUrlText("");
        }
    }

    /**
     * Loads the disc title covers from the server
     */
    public static HashMap<String, String> loadDiscCovers(String titleId, StringBuffer error) {
        // Returns null on failure. loadItemImages treats a null result with an empty error buffer
        // as a connection failure.
        HashMap<String, String> result = null;
        ParsedCommandRequest request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadDiscTitleCovers);
        request.addParameter("titleid", titleId);
        request.execute();
        if (request.isSuccessful()) {
            result = request.getResult();
        } else {
            if (error != null) {
                error.append(request.getErrorText());
            }
        }
        return result;
    }

    /**
     * Loads the movie poster from the server, falls back to the inherited cover
     */
    public static HashMap<String, String> loadMoviePoster(String guid, String locale, StringBuffer error) {
        // Falls back to the inherited-cover request when the poster request fails or succeeds with
        // a null result. Only a failed fallback writes error text, so the buffer stays empty when
        // just the first request fails.
        HashMap<String, String> result = null;
        ParsedCommandRequest request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadMoviePoster);
        request.addParameter("movieid", guid);
        request.addParameter("languageCode", locale);
        request.execute();
        if (request.isSuccessful() && request.getResult() != null) {
            result = request.getResult();
        } else {
            request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadMovieInheritedCover);
            request.addParameter("movieid", guid);
            request.addParameter("languageCode", locale);
            request.execute();
            if (request.isSuccessful()) {
                result = request.getResult();
            } else {
                if (error != null) {
                    error.append(request.getErrorText());
                }
            }
        }
        return result;
    }

    /**
     * Loads the series poster from the server
     */
    public static HashMap<String, String> loadSeriesPoster(String seriesId, String locale, StringBuffer error) {
        // Returns the parsed poster map, or null after appending the request's error text when a
        // buffer is given.
        HashMap<String, String> result = null;
        ParsedCommandRequest request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadSeriesPoster);
        request.addParameter("seriesid", seriesId);
        request.addParameter("languageCode", locale);
        request.execute();
        if (request.isSuccessful()) {
            result = request.getResult();
        } else {
            if (error != null) {
                error.append(request.getErrorText());
            }
        }
        return result;
    }

    /**
     * Loads the backdrop from the server into the local backdrop cache and decodes it
     */
    public static Bitmap loadBackdrop(String imdbId, int requiredWidth, int requiredHeight, StringBuffer error,
                                                    boolean loadingSerie) {

        // Returns null for an empty id, a missing document or a missing Backdrop element.
        // Otherwise it returns the cached or newly downloaded backdrop, decoded to about the
        // requested size.
        Bitmap overlayBitmap = null;
        if (TextUtils.isEmpty(imdbId)) {
            return null;
        }
        AppSettings settings = AppSettings.getInstance();

        HashMap<String, String> params = new HashMap<String, String>();
        // Series send serieguid with the series backdrop search command, and movies send imdbid
        // with the backdrop command.
        if (loadingSerie) {
            params.put("serieguid", imdbId);
        } else {
            params.put("imdbid", imdbId);
        }
        DiscDataClient dataClient = new DiscDataClient();
        StringBuffer error2 = new StringBuffer();
        int localeId = settings.getActorsCount();

        Document dom = dataClient.fetchDocument(
                loadingSerie ? DiscDataClient.Command.CommandSearchSerieBackdrop : DiscDataClient.Command.CommandLoadBackdrop,
                params, error2, String.valueOf(localeId));
        if (dom == null) {
            return null;
        }

        Node backdrop = dom.getElementsByTagName("Backdrop").item(0);
        if (backdrop == null) {
            return null;
        }
        // File720p is the default, and a non-empty File1080p replaces it. Both attributes must
        // exist on the Backdrop element.
        String fullPath = backdrop.getAttributes().getNamedItem("File720p").getNodeValue();

        if (backdrop.getAttributes().getNamedItem("File1080p").getNodeValue().length() > 0) {
            fullPath = backdrop.getAttributes().getNamedItem("File1080p").getNodeValue();
        }

        // The cache file name is the last path segment of the url; for example, a/b/c.jpg becomes
        // c.jpg. Two urls that end in the same file name therefore share one cache entry.
        int index = fullPath.lastIndexOf('/');
        String fileName = fullPath.substring(index + 1);

        String localPath = settings.getBackdropsPath() + File.separator + fileName;

        // listFiles returns null when the backdrops folder does not exist, and the trimming step
        // is then skipped.
        File[] list2 = new File(settings.getBackdropsPath()).listFiles();

        // Keeps the backdrop cache small by deleting a random file when it holds more than 300
        if (list2 != null && list2.length > 300) {
            Random generator = new Random();
            int randomFile = generator.nextInt(list2.length - 1) + 0;

            list2[randomFile].delete();
        }

        // The file is downloaded only when it is not cached. The second exists() check covers a
        // failed download, which leaves the result null.
        if (!new File(localPath).exists()) {
            CoverBitmaps.downloadFile(fullPath, localPath);
        }

        if (new File(localPath).exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode pass only reads the image size into options and allocates no
            // pixels, so calculateInSampleSize can choose a power-of-two reduction before the real
            // decode.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(localPath, options);

            // Calculate inSampleSize
            options.inSampleSize = AppUtils.calculateInSampleSize(options, requiredWidth, requiredHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, which halves bitmap
            // memory but drops transparency. inDither smooths the reduced colour depth.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            Bitmap bmp = null;

            // A decode exception is swallowed, and decodeFile also returns null for data it cannot
            // decode, so the caller gets null in both cases.
            try {
                bmp = BitmapFactory.decodeFile(localPath, options);
            } catch (Exception e) {

            }

            overlayBitmap = bmp;
        }

        return overlayBitmap;
    }

    /**
     * Wraps one InfoField so the missing-field checks can return a list of entries. type starts as
     * UNDEFINED and the constructor always sets it.
     */
    public static class MissingField {
        public InfoField type = InfoField.UNDEFINED;

        public MissingField(InfoField missingType) {
            this.type = missingType;
        }
    }

    /**
     * Each constant holds a title string resource, the XML tag and an optional second tag or
     * attribute name, description resources for discs and for movies, and flags for whether the
     * value is country specific and language specific. R.string.empty_string is passed for the
     * item kind that has no matching description.
     */
    public static enum InfoField {
        /**
         * UNDEFINED is the only constant with a -1 title resource, so getTitle returns an empty
         * string for it.
         */
        UNDEFINED(-1, "", "", -1, -1, false, false),
        COVER_TYPE(/*typeLabel=*/R.string.cover_type, "CoverType",
                "SlipCover", R.string.contribute_disc_parameter_description_covertype,
                R.string.empty_string, false, false),
        MEDIA_TYPE(/*typeLabel=*/R.string.sort_by_media_type, "MediaType", "",
                R.string.contribute_disc_parameter_description_mediatype, R.string.empty_string, false, false),
        PRODUCTION_YEAR(/*typeLabel=*/R.string.sort_by_production_year, "ProductionYear",
                "", R.string.contribute_disc_parameter_description_productionyear,
                R.string.contribute_movie_parameter_description_productionyear,
                false, false),
        DIGITAL_COPY(/*typeLabel=*/R.string.digital_copy, "DigitalCopy",
                "", R.string.contribute_disc_parameter_description_digitalcopy,
                R.string.empty_string, false, false),
        GENRES(/*typeLabel=*/R.string.details_genres, "Genres", "",
                R.string.contribute_disc_parameter_description_genres, R.string.contribute_movie_parameter_description_genres, false, false),
        STUDIOS(/*typeLabel=*/R.string.details_studios, "Studios", "",
                R.string.contribute_disc_parameter_description_studios,
                R.string.empty_string, false, false),
        IS_BLU_RAY_3D(/*typeLabel=*/R.string.blu_ray_3d,
                "BluRay3D", "", R.string.contribute_disc_parameter_description_isbluray3d,
                R.string.empty_string, false, false),
        VIDEO_FORMAT(/*typeLabel=*/R.string.video_format, "VideoStandard",
                "MasteredIn4K", R.string.contribute_disc_parameter_description_format, R.string.empty_string, false, false),
        RUNNING_TIME(/*typeLabel=*/R.string.details_running_time, "RunningTime", "",
                R.string.contribute_disc_parameter_description_runningtime, R.string.contribute_movie_parameter_description_runningtime, false, false),
        ASPECT_RATIO(/*typeLabel=*/R.string.details_aspect_ratio, "AspectRatio",
                "", R.string.contribute_disc_parameter_description_aspectratio, R.string.empty_string, false, false),
        RELEASE_DATE(/*typeLabel=*/R.string.details_release_date, "ReleaseDate",
                "", R.string.contribute_disc_parameter_description_releasedate, R.string.contribute_movie_parameter_description_releasedate, true, false),
        PARENTAL_RATING(/*typeLabel=*/R.string.details_parental_rating, "ParentalRating",
                "ParentalRatingDescription", R.string.contribute_disc_parameter_description_parentalrating, R.string.contribute_movie_parameter_description_parentalrating, true, false),
        COVERS(/*typeLabel=*/R.string.covers, "", "",
                R.string.contribute_disc_parameter_description_covers, R.string.empty_string, false, false),
        DESCRIPTION(/*typeLabel=*/R.string.details_description, "Description",
                "DescriptionSource", R.string.contribute_disc_parameter_description_description, R.string.contribute_movie_parameter_description_description, false, true),
        STATUS(/*typeLabel=*/R.string.status, "Status", "", R.string.empty_string, R.string.contribute_movie_parameter_description_status, false, false),
        BUDGET(/*typeLabel=*/R.string.details_budget, "Budget", "", R.string.empty_string, R.string.contribute_movie_parameter_description_budget, false, false),
        REVENUE(/*typeLabel=*/R.string.details_revenue, "Revenue", "", R.string.empty_string, R.string.contribute_movie_parameter_description_revenue, false, false),
        ORIGINAL_TITLE(/*typeLabel=*/R.string.details_original_title,
                "OriginalTitle", "", R.string.empty_string, R.string.contribute_movie_parameter_description_original_title, false, false),
        PRODUCTION_COMPANIES(
                /*typeLabel=*/R.string.details_production_companies,
                "ProductionCompanies", "", R.string.empty_string, R.string.contribute_movie_parameter_description_production_companies, false, false),
        PRODUCTION_COUNTRIES(
                /*typeLabel=*/R.string.details_production_countries,
                "ProductionCountries", "", R.string.empty_string, R.string.contribute_movie_parameter_description_production_countries, false, false),
        SPOKEN_LANGUAGES(/*typeLabel=*/R.string.details_spoken_languages, "SpokenLanguages", "", R.string.empty_string, R.string.contribute_movie_parameter_description_spoken_languages, false, false),
        WEBSITE(/*typeLabel=*/R.string.details_website, "Website", "", R.string.empty_string, R.string.contribute_movie_parameter_description_website, true, false),
        TITLE(/*typeLabel=*/R.string.title, "Title", "SortTitle",
                R.string.empty_string, R.string.contribute_movie_parameter_description_title_and_sort_title, false, true),
        TAGLINE(/*typeLabel=*/R.string.details_tagline, "Tagline", "", R.string.empty_string, R.string.contribute_movie_parameter_description_tagline, false, true),
        YOUTUBE_TRAILER_ID(/*typeLabel=*/R.string.youtube_trailer_id, "YoutubeTrailerId",
                "", R.string.empty_string, R.string.contribute_movie_parameter_description_youtube_trailer_id, false, true),
        POSTER(/*typeLabel=*/R.string.add_poster, "", "", R.string.empty_string, R.string.contribute_movie_parameter_description_poster, false, false),
        BACKDROP(/*typeLabel=*/R.string.add_backdrop, "", "",
                R.string.empty_string, R.string.contribute_movie_parameter_description_backdrop, false, false),
        AUDIO_TRACKS(/*typeLabel=*/R.string.details_audio_tracks, "AudioTracks", "", R.string.contribute_disc_parameter_description_audio_tracks, R.string.empty_string, false, false),
        SUBTITLES(/*typeLabel=*/R.string.details_subtitles, "Subtitles", "SubtitlesNotPresent", R.string.contribute_disc_parameter_description_subtitles, R.string.empty_string, false, false),
        DISCS(/*typeLabel=*/R.string.details_discs, "Discs", "",
                R.string.contribute_disc_parameter_discs, R.string.empty_string, false, false),
        CAST(/*typeLabel=*/R.string.details_cast, "", "",
                R.string.empty_string, R.string.empty_string, false, false),
        CREW(/*typeLabel=*/R.string.crew, "", "",
                R.string.empty_string, R.string.empty_string, false, false);

        /**
         * These defaults are always overwritten by the constructor, which every constant calls.
         */
        private int titleRes = -1;
        private int discDescriptionRes = -1;
        private int movieDescriptionRes = -1;
        private String xmlTag = "";
        private String xmlAttribute = "";
        private boolean countrySpecific = false;
        private boolean languageSpecific = false;

        private InfoField(int label, String tag, String name, int discRes, int movieRes, boolean forCountry,
                          boolean forLanguage) {
            titleRes = label;
            xmlTag = tag;
            xmlAttribute = name;
            discDescriptionRes = discRes;
            movieDescriptionRes = movieRes;
            countrySpecific = forCountry;
            languageSpecific = forLanguage;
        }

        public int getDiscDescriptionRes() {
            return discDescriptionRes;
        }

        public int getMovieDescriptionRes() {
            return movieDescriptionRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public String getXmlTag() {
            return xmlTag;
        }

        public String getXmlAttribute() {
            return xmlAttribute;
        }

        public boolean isCountrySpecific() {
            return countrySpecific;
        }

        public boolean isLanguageSpecific() {
            return languageSpecific;
        }

        /**
         * Returns an empty string for a null context or a -1 title resource. Otherwise the
         * resource is resolved through the given context.
         */
        public String getTitle(Context contextRef) {
            String fieldTitle = "";
            if (contextRef != null && titleRes != -1) {
                fieldTitle = contextRef.getString(titleRes);
            }
            return fieldTitle;
        }
    }

    /**
     * Lists the fields of the disc title that have no value
     */
    public static ArrayList<MissingField> missingDiscFields(DiscItem disc) {
        // Checks run in a fixed order, so the list order is stable: general fields first, then a
        // group that is skipped for special discs.
        ArrayList<MissingField> missingList = new ArrayList<MissingField>();

        if (TextUtils.isEmpty(disc.getCoverType())) {
            missingList.add(new MissingField(InfoField.COVER_TYPE));
        }
        if (TextUtils.isEmpty(disc.getMediaType())) {
            missingList.add(new MissingField(InfoField.MEDIA_TYPE));
        }
        // A null or empty extras list reports DIGITAL_COPY.
        if (disc.getExtras() == null || disc.getExtras().size() == 0) {
            missingList.add(new MissingField(InfoField.DIGITAL_COPY));
        }

        // The 3D flag is requested only for Blu-ray discs that are not special discs.
        if (disc.getMediaStatus() == DiscType.BLU_RAY) {
            if (!disc.isSpecialDisc()) {
                missingList.add(new MissingField(InfoField.IS_BLU_RAY_3D));
            }
        }

        // A release date of zero or less counts as missing. fillDiscFromXml stores 0 when the
        // ReleaseDate element is empty.
        if (disc.getReleaseDate() <= 0) {
            missingList.add(new MissingField(InfoField.RELEASE_DATE));
        }

        if (TextUtils.isEmpty(disc.getDescription())) {
            missingList.add(new MissingField(InfoField.DESCRIPTION));
        }

        // Check if has valid covers
        if (!disc.hasImageFile(true, -1) || !disc.hasImageFile(false, -1)) {
            missingList.add(new MissingField(InfoField.COVERS));
        }

        // Special discs skip every check in this block, so for them only the general fields above
        // can be reported.
        if (!disc.isSpecialDisc()) {
            if (!disc.hasValidYear()) {
                missingList.add(new MissingField(InfoField.PRODUCTION_YEAR));
            }

            if (disc.getRunningTime() <= 0) {
                missingList.add(new MissingField(InfoField.RUNNING_TIME));
            }

            if (disc.getGenres().size() == 0) {
                missingList.add(new MissingField(InfoField.GENRES));
            }

            if (TextUtils.isEmpty(disc.getAspectRatio())) {
                missingList.add(new MissingField(InfoField.ASPECT_RATIO));
            }
            // A parental rating of zero or less counts as missing. fillDiscFromXml stores 0 for an
            // empty Value element.
            if (disc.getParentalRating() <= 0) {
                missingList.add(new MissingField(InfoField.PARENTAL_RATING));
            }

            if (disc.getStudios() == null || disc.getStudios().size() == 0) {
                missingList.add(new MissingField(InfoField.STUDIOS));
            }

            if (TextUtils.isEmpty(disc.getVideoStandard())) {
                missingList.add(new MissingField(InfoField.VIDEO_FORMAT));
            }

            if (disc.getAudioTracks() == null || disc.getAudioTracks().isEmpty()) {
                missingList.add(new MissingField(InfoField.AUDIO_TRACKS));
            }

            if (disc.getSubtitles() == null || disc.getSubtitles().isEmpty()) {
                missingList.add(new MissingField(InfoField.SUBTITLES));
            }
        }

        return missingList;
    }

    /**
     * Lists the fields of the movie that have no value
     */
    public static ArrayList<MissingField> missingMovieFields(MovieItem movie) {
        // Like missingDiscFields, each failed check adds one entry in a fixed order. Movies have
        // no special-item group.
        ArrayList<MissingField> missingList = new ArrayList<MissingField>();

        if (TextUtils.isEmpty(movie.getStatus())) {
            missingList.add(new MissingField(InfoField.STATUS));
        }
        if (movie.getBudget() <= 0) {
            missingList.add(new MissingField(InfoField.BUDGET));
        }

        if (movie.getRevenue() <= 0) {
            missingList.add(new MissingField(InfoField.REVENUE));
        }
        if (movie.getRuntime() <= 0) {
            missingList.add(new MissingField(InfoField.RUNNING_TIME));
        }
        // Four year values count as unset: 1900, -1, 0 and 1753. applyMovieField stores -1 for any
        // value that is not a four-digit year.
        if (movie.getProductionYear() == 1900 || movie.getProductionYear() == -1 || movie.getProductionYear() == 0
                || movie.getProductionYear() == 1753) {
            missingList.add(new MissingField(InfoField.PRODUCTION_YEAR));
        }
        if (TextUtils.isEmpty(movie.getOriginalTitle())) {
            missingList.add(new MissingField(InfoField.ORIGINAL_TITLE));
        }

        if (movie.getGenres().size() == 0) {
            missingList.add(new MissingField(InfoField.GENRES));
        }

        if (movie.getProductionCompanies() == null || movie.getProductionCompanies().size() == 0) {
            missingList.add(new MissingField(InfoField.PRODUCTION_COMPANIES));
        }

        // The writers list holds production countries, since it is filled from ProductionCountries
        // elements or findProductionCountries rows, so an empty list reports PRODUCTION_COUNTRIES.
        if (movie.getWriters() == null || movie.getWriters().size() == 0) {
            missingList.add(new MissingField(InfoField.PRODUCTION_COUNTRIES));
        }

        // The cast list holds spoken languages, filled from SpokenLanguages elements or
        // findSpokenLanguages rows, so an empty list reports SPOKEN_LANGUAGES.
        if (movie.getCast() == null || movie.getCast().size() == 0) {
            missingList.add(new MissingField(InfoField.SPOKEN_LANGUAGES));
        }

        if (movie.getParentalRating() <= 0) {
            missingList.add(new MissingField(InfoField.PARENTAL_RATING));
        }

        if (TextUtils.isEmpty(movie.getWebsite())) {
            missingList.add(new MissingField(InfoField.WEBSITE));
        }

        // Only exactly -1 counts as missing, which is what parseDateMillis returns for text it
        // cannot parse. A value of 0 is accepted here.
        if (movie.getReleaseDate() == -1) {
            missingList.add(new MissingField(InfoField.RELEASE_DATE));
        }

        // The description and tagline also count as missing when movie.hasLanguage returns true
        // for their text.
        if (TextUtils.isEmpty(movie.getDescription()) || movie.hasLanguage(movie.getDescription())) {
            missingList.add(new MissingField(InfoField.DESCRIPTION));
        }

        if (TextUtils.isEmpty(movie.getTitle()) || TextUtils.isEmpty(movie.getSortTitle())) {
            missingList.add(new MissingField(InfoField.TITLE));
        }

        if (TextUtils.isEmpty(movie.getTagline()) || movie.hasLanguage(movie.getTagline())) {
            missingList.add(new MissingField(InfoField.TAGLINE));
        }

        if (TextUtils.isEmpty(movie.getYoutubeTrailerId())) {
            missingList.add(new MissingField(InfoField.YOUTUBE_TRAILER_ID));
        }

        return missingList;
    }

    /**
     * Parses the collection settings and groups of a server response
     */
    public static HashMap<String, String> parseCollection(Document dom) {
        // Copies seven Collection attributes, then adds one entry per Groups child, keyed by its
        // Name with its Include value, into the same map. A group named like a setting, such as
        // SortBy, overwrites that setting.
        HashMap<String, String> result = new HashMap<String, String>(2);
        NodeList elements = dom.getElementsByTagName("Collection");
        Node node = elements.item(0);
        NamedNodeMap namedNodeMap = node.getAttributes();
        result.put("Active", namedNodeMap.getNamedItem("Active").getNodeValue());
        result.put("Password", namedNodeMap.getNamedItem("Password").getNodeValue());
        result.put("SortBy", namedNodeMap.getNamedItem("SortBy").getNodeValue());
        result.put("SortOrder", namedNodeMap.getNamedItem("SortOrder").getNodeValue());
        result.put("ShowCategories", namedNodeMap.getNamedItem("ShowCategories").getNodeValue());
        result.put("TVSeriesEpisodes", namedNodeMap.getNamedItem("TVSeriesEpisodes").getNodeValue());
        result.put("TVSeriesOnDisc", namedNodeMap.getNamedItem("TVSeriesOnDisc").getNodeValue());
        Node nodeGroups = dom.getElementsByTagName("Groups").item(0);
        // Every child node of Groups must have Name and Include attributes. A text node between
        // groups has null attributes, and the lookup then throws NullPointerException.
        NodeList nodeList = nodeGroups.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node gNode = nodeList.item(i);
            NamedNodeMap namedNodeMap2 = gNode.getAttributes();
            result.put(namedNodeMap2.getNamedItem("Name").getNodeValue(), namedNodeMap2.getNamedItem("Include")
                    .getNodeValue());
        }
        return result;
    }

    /**
     * Loads the season and episode counters of a series from the local database
     */
    private static void loadEpisodeCounts(SeriesItem item) {
        // The counters come back as an array of four: in order collected season count,
        // collected episode count, total season count and total episode count.
        int[] result = MovieDatabase.getInstance().countEpisodes(item.getBaseName(),
                (String) null);
        // The four counters are copied by position from the array, so the order described above
        // must match countEpisodes.
        item.setCollectedSeasonCount(result[0]);
        item.setCollectedEpisodeCount(result[1]);
        item.setTotalSeasonCount(result[2]);
        item.setTotalEpisodeCount(result[3]);
    }

    /**
     * Counts the seasons and episodes of a series from the episode list of a server response
     */
    private static void fillSeriesEpisodes(SeriesItem item, Document dom) {
        // Counts, per season, how many children of the first Episodes element are in the
        // collection. For example, season 1 with 3 of 10 collected and season 2 with 0 of 8 give 1
        // collected season, 3 collected episodes, 2 total seasons and 18 total episodes.
        try {
            int episodesSeasonTotal = 0;
            int episodesTotal = 0;
            NodeList elements = dom.getElementsByTagName("Episodes");
            Node node = elements.item(0);
            HashMap<Integer, Integer> seasonlist = new HashMap<Integer, Integer>();
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                Node episodeNode = node.getChildNodes().item(i);
                int seasonNumber = Integer
                        .parseInt(episodeNode.getAttributes().getNamedItem("SeasonNumber").getNodeValue());
                // A season is added with 0 so that seasons without collected episodes still count
                // toward the total season count.
                if (!seasonlist.containsKey(seasonNumber)) {
                    seasonlist.put(seasonNumber, 0);
                }
                String inCollection = episodeNode.getAttributes().getNamedItem("InCollection").getNodeValue();
                // InCollection is lowercased before the comparison, so True and TRUE both count.
                // The attribute must be present on every child.
                if ("true".equals(inCollection.toLowerCase())) {
                    seasonlist.put(seasonNumber, seasonlist.get(seasonNumber) + 1);
                }
            }
            // Only seasons with at least one collected episode add to the collected season count
            // and the collected episode sum.
            for (Map.Entry<Integer, Integer> pair : seasonlist.entrySet()) {
                if (pair.getValue().intValue() > 0) {
                    episodesSeasonTotal++;
                    episodesTotal += pair.getValue().intValue();
                }
            }

            item.setCollectedSeasonCount(episodesSeasonTotal);
            item.setCollectedEpisodeCount(episodesTotal);
            // The total season count holds the number of distinct seasons, collected or not.
            item.setTotalSeasonCount(seasonlist.keySet().size());

            // The total episode count holds the number of child nodes, which is the full episode
            // count when no text nodes sit between them.
            item.setTotalEpisodeCount(node.getChildNodes().getLength());

            // episodeRows is built by parseEpisodeList from the same Episodes element. If that
            // throws, the counters set above are kept, but episodeRows is not updated.
            item.episodeRows = (parseEpisodeList(dom));
        } catch (Exception e) {

        }
    }

    /**
     * Builds the XML with the disc data that is uploaded to the server
     */
    public static String buildDiscXml(DiscItem sourceInfo) {
        // Serializes the disc into a single Title document with a fixed element order. The
        // serializer writes in call order, so each startTag must be closed by its endTag before
        // the next sibling starts.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set to true.
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "Title");
            serializer.startTag("", "Barcode");
            serializer.text(sourceInfo.getEan());
            serializer.endTag("", "Barcode");
            serializer.startTag("", "CollectionNumber");
            serializer.text(String.valueOf(sourceInfo.getCollectionNumber()));
            serializer.endTag("", "CollectionNumber");
            serializer.startTag("", "Group");
            serializer.text(sourceInfo.getGroupName());
            serializer.endTag("", "Group");
            serializer.startTag("", "Type");
            serializer.text(sourceInfo.getMediaStatus().getLabel());
            serializer.endTag("", "Type");
            serializer.startTag("", "Country");
            serializer.text(sourceInfo.getCountryName());
            serializer.endTag("", "Country");
            serializer.startTag("", "LocalTitle");
            serializer.text(sourceInfo.getTitle());
            serializer.endTag("", "LocalTitle");
            serializer.startTag("", "OriginalTitle");

            // OriginalTitle is read from getBarcode, matching fillDiscFromXml and
            // fillDiscFromCursor, which store the original title with setBarcode. When it is
            // empty, the local title is written again.
            String orTitle = sourceInfo.getBarcode();

            if (TextUtils.isEmpty(orTitle)) {
                serializer.text(sourceInfo.getTitle());
            } else {
                serializer.text(orTitle);
            }

            serializer.endTag("", "OriginalTitle");
            serializer.startTag("", "SortTitle");
            serializer.text(sourceInfo.getSortTitle());
            serializer.endTag("", "SortTitle");
            serializer.startTag("", "Edition");

            serializer.text(String.valueOf(sourceInfo.getEdition()));

            serializer.endTag("", "Edition");

            serializer.startTag("", "AspectRatio");
            serializer.text(sourceInfo.getAspectRatio());
            serializer.endTag("", "AspectRatio");

            serializer.startTag("", "VideoStandard");
            String videoStandard = sourceInfo.getVideoStandard();
            serializer.text(videoStandard);
            serializer.endTag("", "VideoStandard");

            serializer.startTag("", "ProductionYear");

            serializer.text(String.valueOf(sourceInfo.getProductionYear()));

            serializer.endTag("", "ProductionYear");

            serializer.startTag("", "ReleaseDate");
            long releaseDate = sourceInfo.getReleaseDate();
            // A release date of 0 writes an empty element. Other values use the US-locale pattern
            // M/d/yyyy h:m:ss a in the device time zone: month and day are not padded, and the
            // clock is 12-hour with AM/PM.
            if (releaseDate != 0) {
                String format = "M/d/yyyy h:m:ss a";
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
                String dateResult = formatter.format(releaseDate);
                serializer.text(dateResult);
            } else {
                serializer.text("");
            }

            serializer.endTag("", "ReleaseDate");

            serializer.startTag("", "RunningTime");
            serializer.text(String.valueOf(sourceInfo.getRunningTime()));
            serializer.endTag("", "RunningTime");

            serializer.startTag("", "Description");
            if (sourceInfo.getDescription() != null) {
                // Description and ExtraFeatures are written as CDATA sections, so their markup
                // characters are not escaped. A null value becomes an empty section.
                serializer.cdsect(sourceInfo.getDescription());
            } else {
                serializer.cdsect("");
            }
            serializer.endTag("", "Description");

            serializer.startTag("", "ExtraFeatures");
            if (sourceInfo.getExtraFeatures() != null) {
                serializer.cdsect(sourceInfo.getExtraFeatures());
            } else {
                serializer.cdsect("");
            }
            serializer.endTag("", "ExtraFeatures");

            serializer.startTag("", "ParentalRating");
            serializer.startTag("", "Value");
            serializer.text(String.valueOf(sourceInfo.getParentalRating()));
            serializer.endTag("", "Value");
            serializer.endTag("", "ParentalRating");

            serializer.startTag("", "IMDB");
            serializer.text(sourceInfo.getImdbId());
            serializer.endTag("", "IMDB");

            serializer.startTag("", "Discs");
            // Only the disc count is sent. For three credit groups it writes Disc 1, Disc 2 and
            // Disc 3, each with only a Name element.
            for (int i = 1; i <= sourceInfo.getCreditGroups().size(); i++) {
                serializer.startTag("", "Disc");

                serializer.startTag("", "Name");
                serializer.text("Disc " + i);
                serializer.endTag("", "Name");

                serializer.endTag("", "Disc");
            }
            serializer.endTag("", "Discs");

            serializer.startTag("", "Covers");
            serializer.startTag("", "Front");
            serializer.cdsect("dummy");
            serializer.endTag("", "Front");
            serializer.startTag("", "Back");
            serializer.cdsect("dummy");
            serializer.endTag("", "Back");
            serializer.endTag("", "Covers");

            serializer.endTag("", "Title");

            serializer.endDocument();
        } catch (Exception e) {
            // Serializer errors are rethrown unchecked, so callers get a RuntimeException instead
            // of a partial string.
            throw new RuntimeException(e);
        }

        return writer.toString();
    }

    /**
     * Reads the image urls of the given element and sets them on the item when its hash differs from the old one.
     * Returns the quoted hash, an empty string when the element is missing, or null when it has no url.
     */
    private static String applyPosterImage(Document dom, MediaItem item, String oldCoverHash, String elementName) {

        Node frontNode = dom.getElementsByTagName(elementName).item(0);
        String readCoverHash = "";
        if (frontNode != null) {
            NamedNodeMap namedNodeMap = frontNode.getAttributes();
            // The Hash attribute is required on the element; if it is missing, getNamedItem
            // returns null and the call throws.
            readCoverHash = namedNodeMap.getNamedItem("Hash").getNodeValue();

            if (readCoverHash.length() > 0) {
                // The hash is wrapped in single quotes, so abc becomes 'abc'. That quoted form is
                // what gets compared with oldCoverHash and what is returned.
                readCoverHash = "'" + readCoverHash + "'";
            }

            // Only set the cover when the hash differs from the old one
            if (!readCoverHash.equals(oldCoverHash)) {
                String coverPath = namedNodeMap.getNamedItem("File").getNodeValue();
                // File is preferred. A null or empty File falls back to ThumbFile, which is
                // trimmed, and the chosen path is stored as thumb.
                if (coverPath == null || coverPath.equals("")) {
                    coverPath = namedNodeMap.getNamedItem("ThumbFile").getNodeValue();
                    if (coverPath != null && !coverPath.equals("")) {
                        coverPath = coverPath.trim();
                    }
                }

                ImageUrls coverUrls = null;
                if (!TextUtils.isEmpty(coverPath)) {
                    coverUrls = new ImageUrls();
                    coverUrls.thumb = coverPath;
                }
                // BigThumbFile alone is enough to create the urls object, even when neither File
                // nor ThumbFile gave a path.
                if (namedNodeMap.getNamedItem("BigThumbFile") != null
                        && !TextUtils.isEmpty(namedNodeMap.getNamedItem("BigThumbFile").getNodeValue())) {
                    if (coverUrls == null) {
                        coverUrls = new ImageUrls();
                    }
                    coverUrls.bigThumb = namedNodeMap.getNamedItem("BigThumbFile").getNodeValue();

                }
                if (coverUrls == null) {
                    // must have a cover url
                    return null;
                }
                // MediumFile is optional and is added only after at least one of the thumbnails
                // was found.
                if (namedNodeMap.getNamedItem("MediumFile") != null
                        && !TextUtils.isEmpty(namedNodeMap.getNamedItem("MediumFile").getNodeValue())) {
                    coverUrls.medium = namedNodeMap.getNamedItem("MediumFile").getNodeValue();
                }
                item.setMediaInfo(coverUrls);
            } else {
                // An unchanged hash returns early and leaves the item's media info as it was.
                return readCoverHash;
            }
        }
        return readCoverHash;
    }

    private static ArrayList<MediaProperties> loadAudioTracks(String discItemId) {
        // The name column holds either an audio type label or a language name. AudioType.fromLabel
        // is tried first. Unless it gives COMMENTARY, MUSIC or OTHER, the same text is looked up
        // as a Language, and a known language switches the type to LANGUAGE.
        ArrayList<MediaProperties> list = new ArrayList<MediaProperties>();
        Cursor cursor = MovieDatabase.getInstance().getAudioTracks(discItemId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MediaProperties audioTrack = new MediaProperties();
                audioTrack.audioFormat = AudioFormat.fromLabel(cursor.getString(cursor.getColumnIndex("type")));
                audioTrack.audioChannels = AudioChannels.fromLabel(cursor.getString(cursor.getColumnIndex("channels")));

                String codeStr = cursor.getString(cursor.getColumnIndex("name"));
                audioTrack.audioType = AudioType.fromLabel(codeStr);
                if (audioTrack.audioType != AudioType.COMMENTARY
                        && audioTrack.audioType != AudioType.MUSIC && audioTrack.audioType != AudioType.OTHER) {
                    audioTrack.language = Language.fromName(codeStr);
                    if (audioTrack.language != Language.UNDEFINED) {
                        audioTrack.audioType = AudioType.LANGUAGE;
                    }
                }
                list.add(audioTrack);
            }
            cursor.close();
        }
        return list;
    }

    public static void loadItemImages(MediaItem item, StringBuffer error) {
        // The item's image attributes are cleared first, so a failed request leaves it with none.
        item.clearAttributes();
        if (item.getCategoryType() == ItemKind.DISC) {
            HashMap<String, String> result = loadDiscCovers(item.getBaseName(), error);

            // error must be non-null here because its length is read directly. Text from the
            // request stops processing, and a null result with no text is reported as
            // ServerRequest.connectionFailedMessage.
            if (error.length() > 0) {
                return;
            }
            if (result == null) {
                error.append(ServerRequest.connectionFailedMessage);
            } else {
                // A size is set only when its key holds a non-empty value. Front keys Thumb,
                // BigThumb, Medium and Zoomable map to THUMB, BIG_THUMB, MEDIUM and FULL_SIZE, and
                // the Back-suffixed keys do the same for BACK_COVER.
                if (result.containsKey("Thumb") && !TextUtils.isEmpty(result.get("Thumb"))) {
                    item.setAttribute(ImageType.FRONT_COVER, ImageSize.THUMB, result.get("Thumb"));
                }
                if (result.containsKey("BigThumb") && !TextUtils.isEmpty(result.get("BigThumb"))) {
                    item.setAttribute(ImageType.FRONT_COVER, ImageSize.BIG_THUMB, result.get("BigThumb"));
                }
                if (result.containsKey("Medium") && !TextUtils.isEmpty(result.get("Medium"))) {
                    item.setAttribute(ImageType.FRONT_COVER, ImageSize.MEDIUM, result.get("Medium"));
                }
                if (result.containsKey("Zoomable") && !TextUtils.isEmpty(result.get("Zoomable"))) {
                    item.setAttribute(ImageType.FRONT_COVER, ImageSize.FULL_SIZE, result.get("Zoomable"));
                }

                if (result.containsKey("ThumbBack") && !TextUtils.isEmpty(result.get("ThumbBack"))) {
                    item.setAttribute(ImageType.BACK_COVER, ImageSize.THUMB, result.get("ThumbBack"));
                }
                if (result.containsKey("BigThumbBack") && !TextUtils.isEmpty(result.get("BigThumbBack"))) {
                    item.setAttribute(ImageType.BACK_COVER, ImageSize.BIG_THUMB, result.get("BigThumbBack"));
                }
                if (result.containsKey("MediumBack") && !TextUtils.isEmpty(result.get("MediumBack"))) {
                    item.setAttribute(ImageType.BACK_COVER, ImageSize.MEDIUM, result.get("MediumBack"));
                }
                if (result.containsKey("ZoomableBack") && !TextUtils.isEmpty(result.get("ZoomableBack"))) {
                    item.setAttribute(ImageType.BACK_COVER, ImageSize.FULL_SIZE, result.get("ZoomableBack"));
                }
            }
        } else {
            if (item.getCategoryType() == ItemKind.TV_SERIES) {
                // Series posters are requested with the item's language name as the locale. Their
                // keys ThumbFile, BigThumbFile, MediumFile and File map to the four POSTER sizes.
                HashMap<String, String> result = loadSeriesPoster(item.getBaseName(), item.getLanguageName(), error);

                if (error.length() > 0) {
                    return;
                }
                if (result == null) {
                    error.append(ServerRequest.connectionFailedMessage);
                } else {
                    if (result.containsKey("ThumbFile") && !TextUtils.isEmpty(result.get("ThumbFile"))) {
                        item.setAttribute(ImageType.POSTER, ImageSize.THUMB, result.get("ThumbFile"));
                    }
                    if (result.containsKey("BigThumbFile") && !TextUtils.isEmpty(result.get("BigThumbFile"))) {
                        item.setAttribute(ImageType.POSTER, ImageSize.BIG_THUMB, result.get("BigThumbFile"));
                    }
                    if (result.containsKey("MediumFile") && !TextUtils.isEmpty(result.get("MediumFile"))) {
                        item.setAttribute(ImageType.POSTER, ImageSize.MEDIUM, result.get("MediumFile"));
                    }

                    if (result.containsKey("File") && !TextUtils.isEmpty(result.get("File"))) {
                        item.setAttribute(ImageType.POSTER, ImageSize.FULL_SIZE, result.get("File"));
                    }
                }
            } else if (item.getCategoryType() == ItemKind.MOVIE) {
                // Movies read the same four poster keys as series. loadMoviePoster may return the
                // inherited cover when the poster request fails.
                HashMap<String, String> result = loadMoviePoster(item.getBaseName(), item.getLanguageName(), error);

                if (error.length() > 0) {
                    return;
                }
                if (result == null) {
                    error.append(ServerRequest.connectionFailedMessage);
                } else {
                    if (result.containsKey("ThumbFile") && !TextUtils.isEmpty(result.get("ThumbFile"))) {
                        item.setAttribute(ImageType.POSTER, ImageSize.THUMB, result.get("ThumbFile"));
                    }
                    if (result.containsKey("BigThumbFile") && !TextUtils.isEmpty(result.get("BigThumbFile"))) {
                        item.setAttribute(ImageType.POSTER, ImageSize.BIG_THUMB, result.get("BigThumbFile"));
                    }
                    if (result.containsKey("MediumFile") && !TextUtils.isEmpty(result.get("MediumFile"))) {
                        item.setAttribute(ImageType.POSTER, ImageSize.MEDIUM, result.get("MediumFile"));
                    }

                    if (result.containsKey("File") && !TextUtils.isEmpty(result.get("File"))) {
                        item.setAttribute(ImageType.POSTER, ImageSize.FULL_SIZE, result.get("File"));
                    }
                }
            } else if (item.getCategoryType() == ItemKind.TV_SERIES_EPISODE) {

            } else if (item.getCategoryType() == ItemKind.TRAILER) {

            }
        }
    }

    /**
     * Depth-first, pre-order search that returns the first node named Personal. A node is checked
     * before its children, and earlier children before later ones.
     */
    private static Node findPersonalNode(Node node) {
        if (node != null && "Personal".equals(node.getNodeName())) {
            return node;
        }
        // Only reached with non-null nodes: applyCollectionNode checks before calling, and the
        // recursion passes children within the list length.
        if (node.getChildNodes().getLength() > 0) {
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                Node forward = findPersonalNode(node.getChildNodes().item(i));
                if (forward != null) {
                    return forward;
                }
            }
        }
        return null;
    }

    private static void fillMovieFromDocument(MovieItem movie, Document dom, String moviePage, String locale,
                                              StringBuffer error, String serverOrder) {

        // Fields are applied only when a Movie element exists. The cover and language steps below
        // run in either case.
        Node movieNode = dom.getElementsByTagName("Movie").item(0);
        if (movieNode == null) {
            Node response = dom.getElementsByTagName("Response").item(0);
            String status = response.getAttributes().getNamedItem("status").getTextContent();
            if (status.equals("notFound")) {
            }
        } else {
            applyMovieNodes(movie, movieNode);
        }

        // With checkHash true, posters are looked up only when the movie has no media info yet.
        // moviePage carries the country argument from loadMovieFromServer.
        applyCoverImages(dom, movie, moviePage, locale, error, true, serverOrder);

        // This runs after the fields are applied, so the requested locale replaces any
        // LanguageCode that applyMovieField took from the document.
        movie.setLanguageName(locale);

    }

    /**
     * Each lookup reads the first element with that name anywhere in the document, so the response
     * layout decides which of several same-named elements is read; for example, Description also
     * appears under ParentalRating. Most elements are required, and a missing one throws
     * NullPointerException.
     */
    private static void fillDiscFromXml(DiscItem disc, Document dom) {
        Node localTitle = dom.getElementsByTagName("LocalTitle").item(0);
        NodeList localTitleDom = localTitle.getChildNodes();
        {

            // Set local title
            {
                StringBuilder sb = new StringBuilder();
                // The local title is joined from all child node values, so text split over several
                // nodes is kept whole.
                for (int i = 0; i < localTitleDom.getLength(); i++) {
                    sb.append(localTitleDom.item(i).getNodeValue());
                }
                disc.setTitle(sb.toString());
            }

            // Set original title
            Node originalTitle = dom.getElementsByTagName("OriginalTitle").item(0);
            NodeList originalTitleDom = originalTitle.getChildNodes();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < originalTitleDom.getLength(); i++) {
                sb.append(originalTitleDom.item(i).getNodeValue());
            }
            // The original title is stored with setBarcode, and buildDiscXml reads it back with
            // getBarcode.
            disc.setBarcode(sb.toString());

            // Set sort title
            String value = "";
            Node sortTitle = dom.getElementsByTagName("SortTitle").item(0);
            // SortTitle must contain text. An empty element has no first child, and getNodeValue
            // then throws.
            value = sortTitle.getFirstChild().getNodeValue();
            disc.setSortTitle(value);

            // Set country
            value = dom.getElementsByTagName("Country").item(0).getFirstChild().getNodeValue();
            disc.setCountryName(value);

            // Set type (Blu-ray, DVD etc)
            if (dom.getElementsByTagName("Type").getLength() > 0) {
                // Type is optional: when no Type element exists, the media status is left
                // unchanged.
                value = dom.getElementsByTagName("Type").item(0).getFirstChild().getNodeValue();
                disc.setMediaStatus(DiscType.fromLabel(value));
            }

            // Set barcode and running time
            value = dom.getElementsByTagName("Barcode").item(0).getFirstChild().getNodeValue();
            // The Barcode text is stored with setEan, which buildDiscXml writes back into its
            // Barcode element.
            disc.setEan(value);
            // RunningTime must contain digits; empty or non-numeric text throws
            // NumberFormatException out of the whole fill.
            disc.setRunningTime(Long.parseLong(dom.getElementsByTagName("RunningTime").item(0).getFirstChild()
                    .getNodeValue()));

            if (dom.getElementsByTagName("ProductionYear").getLength() > 0) {
                disc.setProductionYear(Integer.parseInt(dom.getElementsByTagName("ProductionYear").item(0).getFirstChild()
                        .getNodeValue()));
            }

            // Set box set parent flag
            Node boxset = dom.getElementsByTagName("BoxSetInfo").item(0);
            // The box set IsParent flag is stored with setRated, the same setter
            // fillDiscFromCursor uses for is_box_set_on_server. parseBoolean gives false for
            // anything other than true, ignoring case.
            boolean isParent = Boolean.parseBoolean(boxset.getAttributes().getNamedItem("IsParent").getNodeValue());
            disc.setRated(isParent);

            // Set description
            NodeList descriptionDom = dom.getElementsByTagName("Description").item(0).getChildNodes();
            sb = new StringBuilder();
            for (int i = 0; i < descriptionDom.getLength(); i++) {
                sb.append(descriptionDom.item(i).getNodeValue());
            }
            disc.setDescription(sb.toString());

            // Set cover urls
            NodeList childNodes = dom.getElementsByTagName("Covers").item(0).getChildNodes();
            // A new ImageUrls replaces the old one before Front and Back fill it, so urls from an
            // earlier load do not carry over. Back sets only the back big-thumb, medium and
            // zoomable urls.
            disc.setMediaInfo(new ImageUrls());
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if (node.getNodeName().equalsIgnoreCase("Front")) {
                    {
                        String nodeValue = node.getAttributes().getNamedItem("Thumb").getNodeValue();
                        disc.getMediaInfo().thumb = nodeValue;
                    }
                    {
                        String nodeValue = node.getAttributes().getNamedItem("BigThumb").getNodeValue();
                        disc.getMediaInfo().bigThumb = nodeValue;
                    }
                    {
                        String nodeValue = node.getAttributes().getNamedItem("Medium").getNodeValue();
                        disc.getMediaInfo().medium = nodeValue;
                    }
                    Node firstChild = node.getFirstChild();
                    if (firstChild != null) {
                        String value2 = firstChild.getNodeValue();
                        disc.getMediaInfo().zoomable = value2;
                    }
                } else if (node.getNodeName().equalsIgnoreCase("Back")) {
                    String nodeValue2 = node.getAttributes().getNamedItem("BigThumb").getNodeValue();
                    disc.getMediaInfo().bigThumbBack = nodeValue2;
                    nodeValue2 = node.getAttributes().getNamedItem("Medium").getNodeValue();
                    disc.getMediaInfo().mediumBack = nodeValue2;
                    Node firstChild = node.getFirstChild();
                    if (firstChild != null) {
                        String value2 = firstChild.getNodeValue();
                        disc.getMediaInfo().zoomableBack = value2;
                    }
                }
            }

            // Set Data changed
            {
                String value2 = dom.getElementsByTagName("DataChanged").item(0).getFirstChild().getNodeValue();
                // DataChanged must have text; it is converted by AppUtils.parseDateMillis.
                disc.setDataChanged(AppUtils.parseDateMillis(value2));
            }

            // Set genres
            {
                childNodes = dom.getElementsByTagName("Genres").item(0).getChildNodes();
                disc.getGenres().clear();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node node = childNodes.item(i);
                    // Genres are cleared first, and only Genre children add an entry, so text
                    // nodes between them are skipped.
                    if (node.getNodeName().equalsIgnoreCase("Genre")) {
                        disc.getGenres().add(node.getFirstChild().getNodeValue());
                    }
                }
            }

            // Set persons
            {
                childNodes = dom.getElementsByTagName("Persons").item(0).getChildNodes();
                disc.getPersons().clear();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node node = childNodes.item(i);
                    if (node.getNodeName().equalsIgnoreCase("Person")) {
                        SortOption option = new SortOption();
                        // The person's Type attribute is parsed as an integer and mapped to a
                        // PersonRole.
                        int personGroup = Integer.parseInt(node.getAttributes().getNamedItem("Type").getNodeValue());
                        option.setOrder(PersonRole.fromValue(personGroup));
                        NodeList childNodes2 = node.getChildNodes();
                        for (int j = 0; j < childNodes2.getLength(); j++) {
                            Node personDataNode = childNodes2.item(j);
                            // Name must have text. An empty Role is stored as an empty sort key
                            // instead of failing.
                            if (personDataNode.getNodeName().equalsIgnoreCase("Name")) {
                                option.setLabel(personDataNode.getFirstChild().getNodeValue());
                            } else if (personDataNode.getNodeName().equalsIgnoreCase("Role")) {
                                if (personDataNode.getFirstChild() != null) {
                                    option.setSortKey(personDataNode.getFirstChild().getNodeValue());
                                } else {
                                    option.setSortKey("");
                                }
                            }
                        }
                        disc.getPersons().add(option);
                    }
                }

            }

            {
                // Set release date
                Node releaseDate = dom.getElementsByTagName("ReleaseDate").item(0).getFirstChild();
                if (releaseDate != null) {
                    // Parsed as US-locale MM-dd-yyyy. A parse failure only prints the stack trace
                    // and keeps the previous release date, while an empty element stores 0.
                    SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
                    try {
                        disc.setReleaseDate(format.parse(releaseDate.getNodeValue()).getTime());
                    } catch (DOMException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    disc.setReleaseDate(0L);
                }
            }

            // Set parental rating
            NodeList parentalRating = dom.getElementsByTagName("ParentalRating").item(0).getChildNodes();

            for (int i = 0; i < parentalRating.getLength(); i++) {
                Node node = parentalRating.item(i);

                // The parental rating value goes through setParentalRating; an empty value
                // stores 0.
                if (node.getNodeName().equalsIgnoreCase("Value")) {
                    if (node.getFirstChild() != null) {
                        disc.setParentalRating(Integer.parseInt(node.getFirstChild().getNodeValue()));
                    } else {
                        disc.setParentalRating(0);
                    }
                } else if (node.getNodeName().equalsIgnoreCase("Description")) {
                    Node firstChild = node.getFirstChild();
                    if (firstChild != null) {
                        disc.setParentalDescription(firstChild.getNodeValue());
                    } else {
                        disc.setParentalDescription("");
                    }
                }
            }
            {
                // Set aspect ratio
                Node edition = dom.getElementsByTagName("AspectRatio").item(0).getFirstChild();
                if (edition != null) {
                    disc.setAspectRatio(edition.getNodeValue());
                } else {
                    disc.setAspectRatio("");
                }
            }

            {
                // Set video standard
                Node genre = dom.getElementsByTagName("VideoStandard").item(0).getFirstChild();
                if (genre != null) {
                    disc.setVideoStandard(genre.getNodeValue());
                } else {
                    disc.setVideoStandard("");
                }
            }

            {
                // Set IMDB
                Node imdb = dom.getElementsByTagName("IMDB").item(0).getFirstChild();
                if (imdb != null) {
                    disc.setImdbId(imdb.getNodeValue());
                } else {
                    disc.setImdbId("");
                }
            }
            // Set extra features
            {
                Node extra = dom.getElementsByTagName("ExtraFeatures").item(0).getFirstChild();
                if (extra != null) {
                    disc.setExtraFeatures(extra.getNodeValue());
                } else {
                    disc.setExtraFeatures("");
                }
            }

            {

                Node rating = dom.getElementsByTagName("Rating").item(0);
                // The Rating element must exist. Its Decimal attribute is optional, and 0.0 is
                // stored when it is missing.
                if (rating.getAttributes() != null && rating.getAttributes().getNamedItem("Decimal") != null) {
                    disc.setRating(Double.parseDouble(rating.getAttributes().getNamedItem("Decimal").getNodeValue()));
                } else {
                    disc.setRating(0.0);
                }

            }
            {

                // Set edition
                Node edition = dom.getElementsByTagName("Edition").item(0).getFirstChild();
                if (edition != null) {
                    disc.setEdition(edition.getNodeValue());
                } else {
                    disc.setEdition("");
                }
            }
            {

                NamedNodeMap attributes = dom.getElementsByTagName("Title").item(0).getAttributes();
                // Set 3D
                if (attributes.getNamedItem("BluRay3D") != null) {
                    // BluRay3D is compared with True, ignoring case. When the attribute is
                    // missing, the 3D flag is left as it was.
                    disc.set3D("True".equalsIgnoreCase(attributes.getNamedItem("BluRay3D").getNodeValue()));
                }

            }
            // Set media type
            {

                Node mediaType = dom.getElementsByTagName("MediaType").item(0).getFirstChild();
                if (mediaType != null) {
                    disc.setMediaType(mediaType.getNodeValue());
                } else {
                    // An empty media type is stored as null, which missingDiscFields reports as
                    // MEDIA_TYPE.
                    disc.setMediaType(null);
                }

            }

            {

                Node seriesId = dom.getElementsByTagName("TVSeriesID").item(0);
                NamedNodeMap seriesAttributes = seriesId.getAttributes();
                Node seriesNode = seriesId.getFirstChild();
                if (seriesNode != null) {
                    // An empty TVSeriesID or MovieID element stores null, so an empty id never
                    // remains as text.
                    disc.setSeriesId(seriesNode.getNodeValue());
                } else {
                    disc.setSeriesId(null);
                }

            }

            {
                // Set movie id
                Node movieId = dom.getElementsByTagName("MovieID").item(0).getFirstChild();
                if (movieId != null) {
                    disc.setMovieId(movieId.getNodeValue());
                } else {
                    disc.setMovieId(null);
                }
            }

            // Mastered in 4K
            disc.setMasteredIn4K(
                    "True".equalsIgnoreCase(
                            dom.getElementsByTagName("Title").item(0).getAttributes().getNamedItem("MasteredIn4K")
                                    .getNodeValue()) ? 1
                            : 0);

            // Cover type
            {

                Node coverType = dom.getElementsByTagName("CoverType").item(0).getFirstChild();
                if (coverType != null) {
                    disc.setCoverType(coverType.getNodeValue());
                    // The slip cover flag is an attribute of the CoverType element, which is the
                    // parent of this text node.
                    NamedNodeMap coverTypeAtributes = coverType.getParentNode().getAttributes();
                    if (coverTypeAtributes != null && coverTypeAtributes.getNamedItem("SlipCover") != null) {
                        boolean slipCover = "True".equalsIgnoreCase(
                                coverTypeAtributes.getNamedItem("SlipCover").getNodeValue());
                        disc.setSlipCover(slipCover);
                    }
                } else {
                    disc.setCoverType(null);
                }
            }

            {

                // Set audio tracks
                disc.getAudioTracks().clear();
                // Audio tracks are cleared and rebuilt from AudioTrack children only. Language,
                // Type and Channels are optional attributes.
                Node subtitles = dom.getElementsByTagName("AudioTracks").item(0);
                childNodes = subtitles.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {

                    Node node = childNodes.item(i);
                    if (node.getNodeName().equalsIgnoreCase("AudioTrack")) {
                        MediaProperties item = new MediaProperties();
                        {
                            Node attribute = node.getAttributes().getNamedItem("Language");
                            if (attribute != null) {
                                // The Language attribute uses the same rule as loadAudioTracks: a
                                // type label first, otherwise a language name that switches the
                                // type to LANGUAGE.
                                item.audioType = AudioType.fromLabel(attribute.getNodeValue());
                                if (item.audioType != AudioType.COMMENTARY && item.audioType != AudioType.MUSIC
                                        && item.audioType != AudioType.OTHER) {
                                    item.language = Language.fromName(attribute.getNodeValue());
                                    if (item.language != Language.UNDEFINED) {
                                        item.audioType = AudioType.LANGUAGE;
                                    }
                                }
                            }
                        }
                        {
                            Node attribute = node.getAttributes().getNamedItem("Type");
                            if (attribute != null) {
                                item.audioFormat = AudioFormat.fromLabel(attribute.getNodeValue());
                            }
                        }
                        {
                            Node attribute = node.getAttributes().getNamedItem("Channels");
                            if (attribute != null) {
                                item.audioChannels = AudioChannels.fromLabel(attribute.getNodeValue());
                            }
                        }
                        {
                            Node attribute = node.getAttributes().getNamedItem("Sort");
                            if (attribute != null) {
                                // Sort is optional and defaults to position 0. The Integer from
                                // valueOf is unboxed into the field.
                                item.position = Integer.valueOf(attribute.getNodeValue());
                            } else {
                                item.position = 0;
                            }
                        }

                        disc.getAudioTracks().add(item);
                    }
                }
            }

            {

                // Set subtitles
                Node subtitles = dom.getElementsByTagName("Subtitles").item(0);
                childNodes = subtitles.getChildNodes();
                ArrayList<String> result = new ArrayList<String>();
                for (int i = 0; i < childNodes.getLength(); i++) {

                    Node node = childNodes.item(i);
                    if (node.getNodeName().equalsIgnoreCase("Subtitle")) {
                        Node attribute = node.getAttributes().getNamedItem("Language");
                        if (attribute != null) {
                            // A Subtitle without a Language attribute still adds an empty entry,
                            // so the list length equals the number of Subtitle elements.
                            result.add(attribute.getNodeValue());
                        } else {
                            result.add("");
                        }
                    }
                }
                disc.setSubtitles(result);
            }

            // Credit groups are cleared before the Discs children fill them again, so discs from
            // an earlier load are dropped.
            disc.getCreditGroups().clear();

            NodeList discsNodeList = dom.getElementsByTagName("Discs");
            if (discsNodeList.getLength() > 0) {
                NodeList discNodeList = discsNodeList.item(0).getChildNodes();
                for (int i = 0; i < discNodeList.getLength(); i++) {

                    Node discNode = discNodeList.item(i);
                    if (discNode.getNodeName().equalsIgnoreCase("Disc")) {
                        ViewState item = new ViewState();
                        // The map key is the child node index within Discs, counting any non-Disc
                        // nodes too. When discs are the only children they get 0, 1 and 2; with
                        // text nodes between them they get 1, 3 and 5.
                        item.setMaxCount(i);
                        for (int j = 0; j < discNode.getAttributes().getLength(); j++) {
                            Node attributeItem = discNode.getAttributes().item(j);
                            // Attributes are matched without regard to case and stored in the
                            // ViewState fields used here. For example, TitleMode goes to selected,
                            // BonusDisc to loading and DigitalCopy to expanded, the same fields
                            // loadDiscMap fills from bonusdisc and digitalcopy.
                            if (attributeItem.getNodeName().equalsIgnoreCase("TitleMode")) {
                                boolean isTitleMode = "true".equalsIgnoreCase(attributeItem.getNodeValue());
                                item.setSelected(isTitleMode);
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("BonusDisc")) {
                                boolean isBonus = "true".equalsIgnoreCase(attributeItem.getNodeValue());
                                item.setLoading(isBonus);
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("DigitalCopy")) {
                                boolean isDigitalCopy = "true".equalsIgnoreCase(attributeItem.getNodeValue());
                                item.setExpanded(isDigitalCopy);
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("CreditsStartSideA")) {
                                item.setHeader(attributeItem.getNodeValue());
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("CreditsStartSideB")) {
                                item.setFooter(attributeItem.getNodeValue());
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("SecondCreditsStartSideA")) {
                                item.setCaption(attributeItem.getNodeValue());
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("SecondCreditsStartSideB")) {
                                item.setLabel(attributeItem.getNodeValue());
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("MainMovieLabelSideA")) {
                                item.setNote(attributeItem.getNodeValue());
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("MainMovieLabelSideB")) {
                                item.setHint(attributeItem.getNodeValue());
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("SecondMainMovieLabelSideA")) {
                                item.setSummary(attributeItem.getNodeValue());
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("SecondMainMovieLabelSideB")) {
                                item.setMessage(attributeItem.getNodeValue());
                            } else if (attributeItem.getNodeName().equalsIgnoreCase("ChapterNamesNotIncluded")) {
                                item.setEnabled("true".equalsIgnoreCase(attributeItem.getNodeValue()));
                            }
                        }

                        for (int j = 0; j < discNode.getChildNodes().getLength(); j++) {
                            Node secondLevelNode = discNode.getChildNodes().item(j);

                            // These children are elements, so their values are read from their text
                            // content.
                            if (secondLevelNode.getNodeName().equalsIgnoreCase("DoubleSided")) {
                                boolean doubleSided = "true".equalsIgnoreCase(secondLevelNode.getTextContent());
                                item.setVisible(doubleSided);
                            } else if (secondLevelNode.getNodeName().equalsIgnoreCase("DiscIdSideA")) {
                                String site = secondLevelNode.getTextContent();
                                item.setHint(site);
                            } else if (secondLevelNode.getNodeName().equalsIgnoreCase("DiscIdSideB")) {
                                String imdb = secondLevelNode.getTextContent();
                                item.setCaption(imdb);
                            } else if (secondLevelNode.getNodeName().equalsIgnoreCase("Name")) {
                                String name = secondLevelNode.getTextContent();
                                item.setTitle(name);
                            } else if (secondLevelNode.getNodeName().equalsIgnoreCase("Episodes")) {
                                NodeList episodesList = secondLevelNode.getChildNodes();
                                // Each Episode child becomes a Bounds with end = Season and start
                                // = Episode, the same layout loadDiscMap uses for season_number
                                // and episode_number.
                                for (int k = 0; k < episodesList.getLength(); k++) {
                                    if (episodesList.item(k).getNodeName().equalsIgnoreCase("Episode")) {
                                        int season = 0;
                                        int episode = 0;
                                        ViewState.Bounds bounds = new ViewState.Bounds();
                                        for (int m = 0; m < episodesList.item(k).getAttributes().getLength(); m++) {
                                            Node seasonOrEpisode = episodesList.item(k).getAttributes().item(m);
                                            if (seasonOrEpisode.getNodeName().equalsIgnoreCase("Season")) {
                                                season = Integer.parseInt(seasonOrEpisode.getNodeValue());
                                                bounds.setEnd(season);
                                            } else if (seasonOrEpisode.getNodeName().equalsIgnoreCase("Episode")) {
                                                episode = Integer.parseInt(seasonOrEpisode.getNodeValue());
                                                bounds.setStart(episode);
                                            }
                                        }
                                        item.getItems().add(bounds);
                                    }
                                }
                            }
                        }

                        disc.getCreditGroups().put(item.getMaxCount(), item);

                    }
                }
            }

            {
                // Studios
                ArrayList<String> result = new ArrayList<String>();

                Node studios = dom.getElementsByTagName("Studios").item(0);
                // A Studio element without text still adds an empty entry, and non-Studio children
                // are skipped.
                childNodes = studios.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node node = childNodes.item(i);
                    if (node.getNodeName().equalsIgnoreCase("Studio")) {
                        Node firstChild = node.getFirstChild();
                        if (firstChild != null) {
                            result.add(firstChild.getNodeValue());
                        } else {
                            result.add("");
                        }
                    }
                }
                disc.setStudios(result);
            }
            {
                // Types
                List<String> result = new ArrayList<String>();

                Node studios = dom.getElementsByTagName("Types").item(0);
                childNodes = studios.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node node = childNodes.item(i);
                    if (node.getNodeName().equalsIgnoreCase("Type")) {
                        Node firstChild = node.getFirstChild();
                        if (firstChild != null) {
                            result.add(firstChild.getNodeValue());
                        } else {
                            result.add("");
                        }
                    }
                }
                disc.setExtras(result);

            }
            {
                // Digital copies
                ArrayList<String> result = new ArrayList<String>();

                Node digitalCopies = dom.getElementsByTagName("DigitalCopies").item(0);
                childNodes = digitalCopies.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node node = childNodes.item(i);
                    if (node.getNodeName().equalsIgnoreCase("DigitalCopy")) {
                        Node firstChild = node.getFirstChild();
                        if (firstChild != null) {
                            result.add(firstChild.getNodeValue());
                        } else {
                            result.add("");
                        }
                    }
                }
                disc.setExtras(result);
            }

            // The loaded flag is cleared after a server fill. fillDiscFromCursor sets it for local
            // fills.
            disc.setLoaded(false);
        }
    }

    private static void fillSeriesFromXml(SeriesItem series, Document dom) {
        // Reads the first Serie element's attributes as the localized part and falls back to the
        // EnglishPart and NeutralPart elements for blank values. Serie, EnglishPart, NeutralPart,
        // Genres, RemoteIds and Persons must all exist, and every attribute read below must be
        // present.
        NodeList elements = dom.getElementsByTagName("Serie");
        Node node = elements.item(0);
        NamedNodeMap attributes = node.getAttributes();
        Node en_part = dom.getElementsByTagName("EnglishPart").item(0);
        NamedNodeMap en_attributes = en_part.getAttributes();

        String nodeValue2 = attributes.getNamedItem("Name").getNodeValue();
        // An empty localized Name falls back to the English part's Name.
        if (nodeValue2.length() == 0) {
            nodeValue2 = en_attributes.getNamedItem("Name").getNodeValue();
        }
        series.setTitle(nodeValue2);

        nodeValue2 = attributes.getNamedItem("Rating").getNodeValue();
        // Rating must parse as a double, or a NumberFormatException leaves the method.
        series.setRating(Double.parseDouble(nodeValue2));

        nodeValue2 = attributes.getNamedItem("Country").getNodeValue();
        series.setSelectedCountry(nodeValue2);

        nodeValue2 = attributes.getNamedItem("LanguageCode").getNodeValue();
        // An empty LanguageCode is stored as en.
        if (nodeValue2.length() == 0) {
            nodeValue2 = "en";
        }
        series.setLanguageName(nodeValue2);
        nodeValue2 = attributes.getNamedItem("OriginalStatus").getNodeValue();
        series.setStatusText(nodeValue2);

        nodeValue2 = attributes.getNamedItem("OriginalCountry").getNodeValue();
        series.setCountryName(nodeValue2);

        nodeValue2 = attributes.getNamedItem("OriginalNetwork").getNodeValue();
        series.setNetwork(nodeValue2);

        nodeValue2 = attributes.getNamedItem("Runningtime").getNodeValue();
        // An empty running time is stored as a null Long, not 0, and the disc running time below
        // follows the same rule.
        Long runningTime = TextUtils.isEmpty(nodeValue2) ? null : Long.parseLong(nodeValue2);
        series.setRunningTime(runningTime);
        nodeValue2 = attributes.getNamedItem("DiscRunningtime").getNodeValue();
        Long discRunningTime = TextUtils.isEmpty(nodeValue2) ? null : Long.parseLong(nodeValue2);
        series.setDiscRunningTime(discRunningTime);
        // Names of the fields taken from the neutral part
        StringBuilder sb = new StringBuilder();

        Node neutralPart = dom.getElementsByTagName("NeutralPart").item(0);
        NamedNodeMap neutralAttributes = neutralPart.getAttributes();

        Long longToSet = null;
        Integer intToSet = null;
        String stringToSet = null;
        // Each fallback to the neutral part appends the field's name to sb with no separator. For
        // example, falling back for both status and network gives statusnetwork.
        stringToSet = attributes.getNamedItem("CountryStatus").getNodeValue();
        if (TextUtils.isEmpty(stringToSet)) {
            stringToSet = neutralAttributes.getNamedItem("CountryStatus").getNodeValue();
            sb.append("status");
        }
        series.ignoreSubtitle(stringToSet);

        stringToSet = attributes.getNamedItem("CountryNetwork").getNodeValue();
        if (TextUtils.isEmpty(stringToSet)) {
            stringToSet = neutralAttributes.getNamedItem("CountryNetwork").getNodeValue();
            sb.append("network");
        }
        series.ignoreTitle(stringToSet);

        nodeValue2 = attributes.getNamedItem("CountryRunningtime").getNodeValue();
        longToSet = TextUtils.isEmpty(nodeValue2) ? null : Long.parseLong(nodeValue2);
        // running_time is added to the neutral list when the country value is empty or negative
        // and the neutral attribute value is not null.
        if ((longToSet == null || longToSet.longValue() < 0)
                && neutralAttributes.getNamedItem("CountryRunningtime").getNodeValue() != null) {
            sb.append("running_time");
        }
        nodeValue2 = attributes.getNamedItem("CountryParentalRating").getNodeValue();
        intToSet = TextUtils.isEmpty(nodeValue2) ? null : Integer.parseInt(nodeValue2);
        // A parental rating below 1 falls back to the neutral value. It is recorded in the list
        // only when the neutral value is not empty.
        if (intToSet == null || intToSet.intValue() < 1) {
            nodeValue2 = neutralAttributes.getNamedItem("CountryParentalRating").getNodeValue();
            if (!TextUtils.isEmpty(nodeValue2)) {
                intToSet = Integer.parseInt(nodeValue2);
                sb.append("parental_rating");
            }
        }
        // If both parts have no parental rating the value is still null here and is not set.
        if (intToSet != null) {
            series.ignoreIntAlt(intToSet.intValue());
        }
        // The neutral field list is stored with ignoreNote, the same setter fillSeriesFromCursor
        // fills from the neutral_fields column.
        series.ignoreNote(sb.toString());

        // Names of the fields taken from the English part
        sb = new StringBuilder();

        // An empty localized description falls back to the English part, and its name starts a
        // second list, which is passed to setEnglishFields.
        nodeValue2 = attributes.getNamedItem("Description").getNodeValue();
        if (nodeValue2.length() == 0) {
            nodeValue2 = en_attributes.getNamedItem("Description").getNodeValue();
            sb.append("description");
        }
        series.setDescription(nodeValue2);

        NodeList childNodes = dom.getElementsByTagName("Genres").item(0).getChildNodes();
        series.getGenres().clear();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            if (n.getNodeName().equalsIgnoreCase("Genre")) {
                NamedNodeMap gerneMap = n.getAttributes();
                // Genre names come from each Genre's Name attribute, after the list is cleared.
                series.getGenres().add(gerneMap.getNamedItem("Name").getNodeValue());
            }

        }
        childNodes = dom.getElementsByTagName("RemoteIds").item(0).getChildNodes();
        String remoteId = null;
        // The first RemoteId whose RemoteName is exactly IMDB supplies the id. Without one, the
        // IMDB id is set to null.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            if (n.getNodeName().equalsIgnoreCase("RemoteId")) {
                NamedNodeMap gerneMap = n.getAttributes();
                String siteName = gerneMap.getNamedItem("RemoteName").getNodeValue();
                if ("IMDB".equals(siteName)) {
                    remoteId = gerneMap.getNamedItem("Id").getNodeValue();
                    break;
                }
            }

        }
        series.setImdbId(remoteId);

        series.setEnglishFields(sb.toString());

        childNodes = dom.getElementsByTagName("Persons").item(0).getChildNodes();
        List<SortOption> personsList = new ArrayList<SortOption>();
        // Persons are collected into a new list and then replace the series' persons, so a failure
        // halfway leaves the old persons in place.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            if (n.getNodeName().equalsIgnoreCase("Person")) {
                SortOption item = new SortOption();
                NamedNodeMap gerneMap = n.getAttributes();
                PersonRole personType = PersonRole.fromValue(
                        Integer.parseInt(gerneMap.getNamedItem("Type").getNodeValue()));
                String fullName = gerneMap.getNamedItem("Name").getNodeValue();
                String role = gerneMap.getNamedItem("Role").getNodeValue();

                item.setOrder(personType);
                item.setLabel(fullName);
                item.setSortKey(role);
                personsList.add(item);

            }
        }
        series.getPersons().clear();
        series.getPersons().addAll(personsList);

        series.setType(DataSource.SERVER);
    }

    /**
     * globalNode is the parent of valueNode. The parent's name chooses a group and the child's
     * name chooses the setter, both by exact, case-sensitive match, and pairs that match nothing
     * are ignored. value is the child's full text content, including the text of its descendants.
     */
    private static void applyMovieField(MovieItem item, Node globalNode, Node valueNode) {
        String nodeName = globalNode.getNodeName();
        String value = valueNode.getTextContent();
        if (nodeName.equals("Global")) {
            if (valueNode.getNodeName().equals("Id")) {
            } else if (valueNode.getNodeName().equals("Adult")) {
                item.setFavorite(Boolean.valueOf(value));
            } else if (valueNode.getNodeName().equals("DataChanged")) {
                item.setDataChanged(AppUtils.parseDateMillis(value));
            } else if (valueNode.getNodeName().equals("Status")) {
                item.setRecordStatus(value);
            } else if (valueNode.getNodeName().equals("Budget")) {
                // Budget, Revenue and Runningtime must be numeric. Empty text throws
                // NumberFormatException, which nothing in applyMovieNodes or loadMovieFromServer
                // catches.
                item.setBudget(Long.parseLong(value));
            } else if (valueNode.getNodeName().equals("Revenue")) {
                item.setRevenue(Long.parseLong(value));
            } else if (valueNode.getNodeName().equals("Runningtime")) {
                item.setRuntime(Long.parseLong(value));
            } else if (valueNode.getNodeName().equals("ProductionYear")) {
                int year = -1;
                // A value that is not a four-digit year stores -1, which missingMovieFields
                // reports as PRODUCTION_YEAR.
                if (AppUtils.isFourDigitYear(value)) {
                    year = Integer.parseInt(value);
                }
                item.setProductionYear(year);
            } else if (valueNode.getNodeName().equals("Rating")) {
                item.setRating(Double.parseDouble(value));
            } else if (valueNode.getNodeName().equals("OriginalTitle")) {
                item.setOriginalTitle(value);
            }
        } else if (nodeName.equals("CountrySpecific")) {
            if (valueNode.getNodeName().equals("ReleaseDate")) {
                // The release date uses this class's MM-dd-yyyy parseDateMillis, while the
                // DataChanged values use AppUtils.parseDateMillis.
                item.setReleaseDate(parseDateMillis(value));
            } else if (valueNode.getNodeName().equals("DataChanged")) {
                item.setCountryDataChanged(AppUtils.parseDateMillis(value));
            } else if (valueNode.getNodeName().equals("ParentalRating")) {
                NodeList nodeList = valueNode.getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeName().equals("Value")) {
                        // The ParentalRating Value child must be an integer; its Description child
                        // is stored as text.
                        item.setParentalRating(Integer.parseInt(nodeList.item(i).getTextContent()));
                    } else if (nodeList.item(i).getNodeName().equals("Description")) {
                        item.setParentalDescription(nodeList.item(i).getTextContent());
                    }
                }
            } else if (valueNode.getNodeName().equals("Website")) {
                item.setWebsite(value);
            } else if (valueNode.getNodeName().equals("Country")) {
                // An empty Country is stored as Neutral, which matches the value
                // loadMovieFromServer sends for an empty country.
                item.setSelectedCountry(TextUtils.isEmpty(value) ? "Neutral" : value);
            }
        } else if (nodeName.equals("LanguageSpecific")) {
            if (valueNode.getNodeName().equals("DataChanged")) {
                item.setReleaseTimestamp(AppUtils.parseDateMillis(value));
            } else if (valueNode.getNodeName().equals("Description")) {
                item.setDescription(value);
            } else if (valueNode.getNodeName().equals("SortTitle")) {
                item.setSortTitle(value);
            } else if (valueNode.getNodeName().equals("Title")) {
                item.setTitle(value);
            } else if (valueNode.getNodeName().equals("Tagline")) {
                item.setTagline(value);
            } else if (valueNode.getNodeName().equals("YoutubeTrailerId")) {
                item.setYoutubeTrailerId(value);
            } else if (valueNode.getNodeName().equals("LanguageCode")) {
                // The document's LanguageCode is set here, but fillMovieFromDocument later
                // replaces it with the requested locale.
                item.setLanguageName(value);
            }
        } else if (nodeName.equals("AlternativeLanguagePart")) {
            // Values from the alternative language part go to the setters listed in this branch;
            // for example, the alternative Title goes to setCodec. A non-empty Description or
            // Tagline is also appended to the languages list.
            if (valueNode.getNodeName().equals("DataChanged")) {
                item.setSizeBytes(AppUtils.parseDateMillis(value));
            } else if (valueNode.getNodeName().equals("Description")) {
                if (!TextUtils.isEmpty(value)) {
                    item.getLanguagesList().add(value);
                }
                item.setEan(value);
            } else if (valueNode.getNodeName().equals("SortTitle")) {
                item.setAlternativeSortTitle(value);
            } else if (valueNode.getNodeName().equals("Title")) {
                item.setCodec(value);
            } else if (valueNode.getNodeName().equals("Tagline")) {
                if (!TextUtils.isEmpty(value)) {
                    item.getLanguagesList().add(value);
                }
                item.setContainer(value);
            } else if (valueNode.getNodeName().equals("YoutubeTrailerId")) {
                item.reserveName(value);
            } else if (valueNode.getNodeName().equals("LanguageCode")) {
                item.setEdition(value);
            }
        } else if (nodeName.equals("NeutralPart")) {
            // Values from the neutral part are stored through their own setters; for example, the
            // neutral ReleaseDate goes to setDurationMs and Website to setSpokenLanguage.
            if (valueNode.getNodeName().equals("ReleaseDate")) {
                item.setDurationMs(AppUtils.parseDateMillis(value));
            } else if (valueNode.getNodeName().equals("DataChanged")) {
                item.setSampleRate(AppUtils.parseDateMillis(value));
            } else if (valueNode.getNodeName().equals("ParentalRating")) {
                NodeList nodeList = valueNode.getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeName().equals("Value")) {
                        item.setTrackCount(Integer.parseInt(nodeList.item(i).getTextContent()));
                    } else if (nodeList.item(i).getNodeName().equals("Description")) {
                        item.setEncoding(nodeList.item(i).getTextContent());
                    }
                }

            } else if (valueNode.getNodeName().equals("Website")) {
                item.setSpokenLanguage(value);
            } else if (valueNode.getNodeName().equals("Country")) {
                item.setBitrate(TextUtils.isEmpty(value) ? "Neutral" : value);
            }
        } else if (nodeName.equals("Genres")) {
            if (valueNode.getNodeName().equals("Genre")) {
                // Genres are appended to the existing list. Nothing on this path clears the list
                // first.
                item.getGenres().add(value);
            }
        } else if (nodeName.equals("RemoteIDs")) {
            if (valueNode.getNodeName().equals("RemoteID")) {
                // Every RemoteID is stored in the extra fields, keyed by its required SiteName
                // attribute. The one named IMDB is also set as the IMDB id.
                item.getExtraFields().put(valueNode.getAttributes().getNamedItem("SiteName").getTextContent(), value);

                if ("IMDB".equals(valueNode.getAttributes().getNamedItem("SiteName").getTextContent())) {
                    item.setImdbId(value);
                }
            }
        } else if (nodeName.equals("Persons")) {

            if (valueNode.getNodeName().equals("Person")) {

                NodeList nodeList = valueNode.getChildNodes();
                PersonRole type = PersonRole
                        .fromValue(Integer.valueOf(valueNode.getAttributes().getNamedItem("Type").getTextContent()));
                // Person children are read by position: item(0) is the full name and item(2) the
                // role, so the Person element must have exactly this child layout. The Type
                // attribute gives the PersonRole.
                String fullname = nodeList.item(0).getTextContent();
                String roleName = nodeList.item(2).getTextContent();

                SortOption option = new SortOption(type, roleName, fullname);
                item.getPersons().add(option);

            }
        } else if (nodeName.equals("Studios")) {
        } else if (nodeName.equals("Posters")) {

            if (valueNode.getNodeName().equals("Poster")) {

                NamedNodeMap attributeNodes = valueNode.getAttributes();
                // The poster attributes are taken by position in the NamedNodeMap (2, 3, 4 and 8),
                // so the set of attributes on Poster must match that layout.
                RequestParams request = new RequestParams(attributeNodes.item(2).getTextContent(),
                        attributeNodes.item(3).getTextContent(), attributeNodes.item(4).getTextContent(),
                        attributeNodes.item(8).getTextContent());

                item.ignoreRequestParams(request);
            }
        } else if (nodeName.equals("ProductionCompanies")) {

            if (valueNode.getNodeName().equals("Company")) {

                item.getProductionCompanies().add(value);
            }
        } else if (nodeName.equals("ProductionCountries")) {
            if (valueNode.getNodeName().equals("Country")) {

                // ProductionCountries entries go to the writers list, and SpokenLanguages entries
                // below go to the cast list, matching loadMovie and missingMovieFields.
                item.getWriters().add(value);
            }
        } else if (nodeName.equals("SpokenLanguages")) {
            if (valueNode.getNodeName().equals("Language")) {

                item.getCast().add(value);
            }
        }

    }

    private static void fillSeriesFromCursor(SeriesItem item, Cursor cursor) {

        // Copies one series row into the item. The comma-joined genres column is split back into a
        // list, so Drama,Comedy gives two entries, and an empty column clears the genres.
        String title = cursor.getString(cursor.getColumnIndex("title"));

        String genreList = cursor.getString(cursor.getColumnIndex("genres"));
        String[] genreStrings = {};
        if (!TextUtils.isEmpty(genreList)) {
            genreStrings = genreList.split(",");
        }
        item.setTitle(title);
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setRating(cursor.getDouble(cursor.getColumnIndex("rating")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("description")));

        item.setRunningTime(cursor.getLong(cursor.getColumnIndex("running_time")));
        item.setCollectionNumber(cursor.getInt(cursor.getColumnIndex("_collection_num")));
        item.setRatingValue(cursor.getInt(cursor.getColumnIndex("_rating")));

        item.setStatusText(cursor.getString(cursor.getColumnIndex("status")));
        item.setNetwork((cursor.getString(cursor.getColumnIndex("network"))));
        item.setDiscRunningTime(cursor.getLong(cursor.getColumnIndex("disc_running_time")));
        item.setLanguageName(cursor.getString(cursor.getColumnIndex("language")));
        item.setCountryName(cursor.getString(cursor.getColumnIndex("country_name")));
        item.setSelectedCountry(cursor.getString(cursor.getColumnIndex("country_country_name")));
        item.setFirstAired(cursor.getLong(cursor.getColumnIndex("first_aired")));
        item.setAirTime(cursor.getLong(cursor.getColumnIndex("air_time")));

        // neutral_fields and en_fields hold the same kind of field-name lists that
        // fillSeriesFromXml passes to ignoreNote and setEnglishFields.
        item.ignoreNote(cursor.getString(cursor.getColumnIndex("neutral_fields")));
        item.setEnglishFields(cursor.getString(cursor.getColumnIndex("en_fields")));

        // country part
        item.ignoreSubtitle(cursor.getString(cursor.getColumnIndex("country_status")));
        item.ignoreTitle(cursor.getString(cursor.getColumnIndex("country_network")));
        item.ignoreLongAlt(cursor.getLong(cursor.getColumnIndex("country_first_aired")));
        item.ignoreLong(cursor.getLong(cursor.getColumnIndex("country_air_time")));
        item.ignoreInt(cursor.getInt(cursor.getColumnIndex("country_air_day")));
        item.ignoreIntAlt(cursor.getInt(cursor.getColumnIndex("country_parental_rating")));



        item.getGenres().clear();
        item.getGenres().addAll(Arrays.asList(genreStrings));
        item.setImdbId(cursor.getString(cursor.getColumnIndex("imdb_id")));
        item.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));


        // The loaded flag is set for cursor fills. The server fillers clear it.
        item.setLoaded(true);

        item.notes = cursor.getString(cursor.getColumnIndex("_notes"));
        item.personalTags = cursor.getString(cursor.getColumnIndex("_tags"));
        item.personalTitle = cursor.getString(cursor.getColumnIndex("_title"));

        item.personalSortTitle = cursor.getString(cursor.getColumnIndex("_sort_title"));
        item.personalType = cursor.getString(cursor.getColumnIndex("_type"));

        // Integer flag columns count as true only for the value 1.
        item.excludedFromOnline = cursor.getInt(cursor.getColumnIndex("_exclude_online_collection")) == 1;

        item.invisibleToFriends = cursor.getInt(cursor.getColumnIndex("_invisible_to_friends")) == 1;
        item.setType(DataSource.DB);

    }

    private static void fillDiscFromCursor(DiscItem item, Cursor cursor) {
        // Genres use the same comma-joined column format as series and movies.
        String genreList = cursor.getString(cursor.getColumnIndex("genres"));
        String[] genreStrings = {};
        if (!TextUtils.isEmpty(genreList)) {
            genreStrings = genreList.split(",");
        }
        item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        item.setSeriesId(cursor.getString(cursor.getColumnIndex("serie_item_id_on_server")));
        item.setSortTitle(cursor.getString(cursor.getColumnIndex("sort_title")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        item.setCollectionNumber(cursor.getInt(cursor.getColumnIndex("_collection_num")));
        item.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
        item.setCountryName(cursor.getString(cursor.getColumnIndex("country_name")));
        String diskType = cursor.getString(cursor.getColumnIndex("disk_type"));
        item.setMediaStatus(DiscType.fromLabel(diskType));
        item.setEan(cursor.getString(cursor.getColumnIndex("barcode")));
        // The original_title column goes to setBarcode and the barcode column to setEan, matching
        // the way fillDiscFromXml stores these two values.
        item.setBarcode(cursor.getString(cursor.getColumnIndex("original_title")));
        item.setProductionYear(cursor.getInt(cursor.getColumnIndex("production_year")));
        item.setRunningTime(cursor.getLong(cursor.getColumnIndex("running_time")));
        item.setRating(cursor.getDouble(cursor.getColumnIndex("rating")));
        item.getGenres().clear();
        item.getGenres().addAll(Arrays.asList(genreStrings));
        item.setReleaseDate(cursor.getLong(cursor.getColumnIndex("release_date")));
        item.setAspectRatio(cursor.getString(cursor.getColumnIndex("aspect_ratio")));
        item.setVideoStandard(cursor.getString(cursor.getColumnIndex("video_standard")));
        item.setParentalRating(cursor.getInt(cursor.getColumnIndex("parental_rating")));
        item.setParentalDescription(cursor.getString(cursor.getColumnIndex("parental_description")));

        item.setImdbId(cursor.getString(cursor.getColumnIndex("imdb_id")));

        item.setExtraFeatures(cursor.getString(cursor.getColumnIndex("extra_features")));

        item.setLoaded(true);

        item.setInCollection(cursor.getInt(cursor.getColumnIndex("_personal")) == 1);
        item.setLentTo(cursor.getString(cursor.getColumnIndex("_lent_to")));
        item.setLentDue(cursor.getLong(cursor.getColumnIndex("_lent_due")));
        item.setPersonalTitle(cursor.getString(cursor.getColumnIndex("_title")));
        item.setPersonalSortTitle(cursor.getString(cursor.getColumnIndex("_sort_title")));
        item.setCondition(cursor.getString(cursor.getColumnIndex("_condition")));
        item.setLocation(cursor.getString(cursor.getColumnIndex("_location")));
        item.setRatingValue(cursor.getInt(cursor.getColumnIndex("_rating")));
        item.setTagsText(cursor.getString(cursor.getColumnIndex("_tags")));
        item.setExcludedFromOnline(cursor.getInt(cursor.getColumnIndex("_exclude_online_collection")) == 1);
        item.setInvisibleToFriends(cursor.getInt(cursor.getColumnIndex("_invisible_to_friends")) == 1);
        item.setNotes(cursor.getString(cursor.getColumnIndex("_notes")));
        item.setPurchaseDate(cursor.getLong(cursor.getColumnIndex("_purchase_date")));
        item.setPurchasePrice(cursor.getDouble(cursor.getColumnIndex("_purchase_price")));
        item.setPurchaseCurrency(cursor.getString(cursor.getColumnIndex("_purchase_curr")));
        item.setPurchasePlace(cursor.getString(cursor.getColumnIndex("_purchase_place")));
        item.setValueDate(cursor.getLong(cursor.getColumnIndex("_value_date")));
        item.setValuePrice(cursor.getDouble(cursor.getColumnIndex("_value_price")));
        item.setValueCurrency(cursor.getString(cursor.getColumnIndex("_value_curr")));
        item.getWatchedEvents().clear();
        // Watched events are loaded with the row's id column as a string, before the id is also
        // set on the item.
        item.getWatchedEvents().addAll(MovieDatabase.getInstance().getDiscItems(cursor.getString(cursor.getColumnIndex("id"))));
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));

        item.setEdition(cursor.getString(cursor.getColumnIndex("edition")));
        item.set3D(cursor.getInt(cursor.getColumnIndex("is3D")) == 1);
        item.setMediaType(cursor.getString(cursor.getColumnIndex("media_type")));
        // is_box_set_on_server feeds setRated, the same flag fillDiscFromXml reads from BoxSetInfo
        // IsParent.
        item.setRated(cursor.getInt(cursor.getColumnIndex("is_box_set_on_server")) == 1);
        item.ignoreFlag(cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1);
        item.setMasteredIn4K(cursor.getInt(cursor.getColumnIndex("mastered_in_4K")));
        item.setCoverType(cursor.getString(cursor.getColumnIndex("cover_type")));
        item.setSlipCover(cursor.getInt(cursor.getColumnIndex("slip_cover")) == 1);
        item.setMovieId(cursor.getString(cursor.getColumnIndex("movie_item_id_on_server")));
        item.setWorkAsTvSeries(cursor.getInt(cursor.getColumnIndex("work_as_tvseries")) == 1);
        item.setSpecialDisc(cursor.getInt(cursor.getColumnIndex("_personal")) == 1);


    }

    private static void fillMovieFromCursor(MovieItem item, Cursor cursor) {

        // Genres are split on commas, and an empty column leaves an empty list.
        String genreList = cursor.getString(cursor.getColumnIndex("genres"));
        String[] genreStrings = {};
        if (!TextUtils.isEmpty(genreList)) {
            genreStrings = genreList.split(",");
        }
        ArrayList<String> languageCodes = new ArrayList<String>();
        // The en_fields column here holds entries joined with the literal separator -=-, so a-=-b
        // splits into a and b. split takes a regex, and -=- contains no regex metacharacters.
        String languageCodeList = cursor.getString(cursor.getColumnIndex("en_fields"));
        if (!TextUtils.isEmpty(languageCodeList)) {
            languageCodes.addAll(Arrays.asList(languageCodeList.split("-=-")));
        }

        item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setOriginalTitle(cursor.getString(cursor.getColumnIndex("original_title")));

        item.setRuntime(cursor.getLong(cursor.getColumnIndex("running_time")));
        item.setRating(cursor.getDouble(cursor.getColumnIndex("rating")));
        item.setBudget(cursor.getLong(cursor.getColumnIndex("budget")));
        item.setRevenue(cursor.getLong(cursor.getColumnIndex("revenue")));
        item.setProductionYear(cursor.getInt(cursor.getColumnIndex("production_year")));
        item.setRecordStatus(cursor.getString(cursor.getColumnIndex("status")));
        item.setFavorite(cursor.getInt(cursor.getColumnIndex("adult")) == 1);
        // Data changed is read as a long, so millisecond values keep their full range.
        item.setDataChanged(cursor.getLong(cursor.getColumnIndex("data_changed")));
        item.setReleaseDate(cursor.getLong(cursor.getColumnIndex("country_release_date")));
        item.setWebsite(cursor.getString(cursor.getColumnIndex("country_website")));
        item.setParentalRating(cursor.getInt(cursor.getColumnIndex("country_parental_rating")));
        item.setParentalDescription(cursor.getString(cursor.getColumnIndex("country_parental_description")));

        item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        item.setSortTitle(cursor.getString(cursor.getColumnIndex("sort_title")));
        item.setTagline(cursor.getString(cursor.getColumnIndex("tagline")));
        item.setYoutubeTrailerId(cursor.getString(cursor.getColumnIndex("youtube_trailer_id")));
        item.setLanguageName(cursor.getString(cursor.getColumnIndex("language")));
        item.getLanguagesList().clear();
        item.getLanguagesList().addAll(languageCodes);

        // Personal columns start with an underscore and are read in the same way as the disc
        // personal fields in fillDiscFromCursor.
        item.setCollectionNumber(cursor.getInt(cursor.getColumnIndex("_collection_num")));
        item.setLentTo(cursor.getString(cursor.getColumnIndex("_lent_to")));
        item.setLentDue(cursor.getLong(cursor.getColumnIndex("_lent_due")));
        item.setAddedDate(cursor.getLong(cursor.getColumnIndex("_added_date")));
        item.setSeen(cursor.getInt(cursor.getColumnIndex("_online")) == 1);

        item.setPersonalTitle(cursor.getString(cursor.getColumnIndex("_title")));
        item.setPersonalSortTitle(cursor.getString(cursor.getColumnIndex("_sort_title")));
        item.setRatingValue(cursor.getInt(cursor.getColumnIndex("_rating")));
        item.setLocation(cursor.getString(cursor.getColumnIndex("_location")));

        item.setPurchaseDate(cursor.getLong(cursor.getColumnIndex("_purchase_date")));

        item.setPurchasePrice(cursor.getDouble(cursor.getColumnIndex("_purchase_price")));
        item.setPurchaseCurrency(cursor.getString(cursor.getColumnIndex("_purchase_curr")));

        item.setPurchasePlace(cursor.getString(cursor.getColumnIndex("_purchase_place")));
        item.setValueDate(cursor.getLong(cursor.getColumnIndex("_value_date")));
        item.setValuePrice(cursor.getDouble(cursor.getColumnIndex("_value_price")));
        item.setValueCurrency(cursor.getString(cursor.getColumnIndex("_value_curr")));
        item.setCondition(cursor.getString(cursor.getColumnIndex("_condition")));
        item.setNotes(cursor.getString(cursor.getColumnIndex("_notes")));
        item.setTags(cursor.getString(cursor.getColumnIndex("_tags")));
        item.setExcludedFromOnline(cursor.getInt(cursor.getColumnIndex("_exclude_online_collection")) == 1);
        item.setInvisibleToFriends(cursor.getInt(cursor.getColumnIndex("_invisible_to_friends")) == 1);
        item.type = (cursor.getString(cursor.getColumnIndex("_type")));
        item.setDiscConnected(cursor.getInt(cursor.getColumnIndex("_disc_connected")) == 1);
        item.setSpecial(cursor.getInt(cursor.getColumnIndex("_only_on_disc_item")) == 1);

        item.setCountryName(cursor.getString(cursor.getColumnIndex("country_name")));
        item.setSelectedCountry((cursor.getString(cursor.getColumnIndex("country_country_name"))));

        item.getGenres().clear();
        item.getGenres().addAll(Arrays.asList(genreStrings));
        item.setImdbId(cursor.getString(cursor.getColumnIndex("imdb_id")));
        item.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
        item.getWatchedEvents().clear();
        // Watched events are replaced from getMovieWatchedEvents, keyed by the row's id column.
        item.getWatchedEvents().addAll(MovieDatabase.getInstance().getMovieWatchedEvents(cursor.getString(cursor.getColumnIndex("id"))));

        item.setLoaded(true);

    }

    private static void fillEpisodeFromCursor(TvEpisode item, Cursor cursor) {
        item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        item.rowId = (cursor.getString(cursor.getColumnIndex("rowid")));
        // rowid is read as a string and then parsed into the numeric id; a non-numeric value
        // throws.
        item.setId(Integer.parseInt(item.rowId));
        item.seriesItemId = (cursor.getString(cursor.getColumnIndex("serie_item_id")));
        item.seriesId = (cursor.getString(cursor.getColumnIndex("serie_item_id_on_server")));

        String value = cursor.getString(cursor.getColumnIndex("rating"));
        // An empty rating column stores -1 instead of failing to parse.
        item.setRating(TextUtils.isEmpty(value) ? -1D : Double.parseDouble(value));

        item.seasonNumber = cursor.getInt(cursor.getColumnIndex("season_number"));
        item.episodeNumber = cursor.getInt(cursor.getColumnIndex("episode_number"));
        item.thumbnailUrl = (cursor.getString(cursor.getColumnIndex("production_code")));

        item.absoluteNumber = (cursor.getString(cursor.getColumnIndex("absolut_number")));
        item.dvdDiscId = (cursor.getString(cursor.getColumnIndex("dvddisc_id")));
        item.dvdSeason = (cursor.getString(cursor.getColumnIndex("dvdseason")));
        item.dvdEpisodeNumber = (cursor.getString(cursor.getColumnIndex("dvdepisode_number")));
        item.dvdChapter = (cursor.getString(cursor.getColumnIndex("dvdchater")));

        item.globalDataChanged = (cursor.getString(cursor.getColumnIndex("data_changed")));

        // first_aired is stored either as a date string or as milliseconds
        try {
            // AppUtils.parseDateMillis is tried first. When it returns -1, the same text is parsed
            // as a millisecond count, and text that is neither gives -1 through the catch.
            item.firstAiredMillis = AppUtils.parseDateMillis(cursor.getString(cursor.getColumnIndex("first_aired")));
            if (item.firstAiredMillis == -1) {
                item.firstAiredMillis = Long.parseLong(cursor.getString(cursor.getColumnIndex("first_aired")));
            }
        } catch (Exception e) {
            item.firstAiredMillis = (-1L);
        }

        item.firstAiredCountry = (cursor.getString(cursor.getColumnIndex("first_aired_country")));

        item.dataLoadedFlag = (cursor.getString(cursor.getColumnIndex("data_loaded")));
        item.coverLoadedFlag = (cursor.getString(cursor.getColumnIndex("cover_loaded")));

        item.countryFirstAired = (cursor.getString(cursor.getColumnIndex("country_first_aired")));
        item.firstAired = (cursor.getString(cursor.getColumnIndex("country_country_id")));
        item.countryDataChanged = (cursor.getString(cursor.getColumnIndex("country_data_changed")));

        item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        item.setSortTitle(cursor.getString(cursor.getColumnIndex("sort_title")));

        item.languageCode = (cursor.getString(cursor.getColumnIndex("language")));
        item.languageDataChanged = (cursor.getString(cursor.getColumnIndex("language_data_changed")));
        item.languageDataChangedEn = (cursor.getString(cursor.getColumnIndex("language_data_changed_en")));
        item.englishFields = (cursor.getString(cursor.getColumnIndex("en_fields")));

        value = cursor.getString(cursor.getColumnIndex("_rating"));
        // An empty personal rating stores -1, as the episode rating above does.
        item.setRatingValue(TextUtils.isEmpty(value) ? -1 : Integer.parseInt(value));

        item.inCollectionFlag = (cursor.getString(cursor.getColumnIndex("_is_in_collection")));
        item.inDatabaseFlag = (cursor.getString(cursor.getColumnIndex("_is_in_database")));
        item.onlineFlag = (cursor.getString(cursor.getColumnIndex("_online")));

        item.addedDate = (cursor.getString(cursor.getColumnIndex("_added_date")));
        item.dataChangedText = (cursor.getString(cursor.getColumnIndex("_data_changed")));
        item.location = (cursor.getString(cursor.getColumnIndex("_title_locations")));

        item.dunePaths = (cursor.getString(cursor.getColumnIndex("_dune_paths")));
        item.imageHash = (cursor.getString(cursor.getColumnIndex("_imageHash")));

        item.countryFirstAiredName = (cursor.getString(cursor.getColumnIndex("country_first_aired_name")));
        item.selectedCountry = (cursor.getString(cursor.getColumnIndex("country_country_name")));

        item.setImdbId(cursor.getString(cursor.getColumnIndex("imdb")));
        item.onlyOnDisc = (cursor.getString(cursor.getColumnIndex("_only_on_disc_item")));

        item.getVersions().clear();
        // Versions are replaced with the findEpisodes rows for this row id.
        item.getVersions().addAll(MovieDatabase.getInstance().findEpisodes(item.rowId));
        item.setLoaded(true);

        List<SortOption> personsList = new ArrayList<SortOption>();
        String rowId = cursor.getString(cursor.getColumnIndex("rowid"));
        String idColumnName = "episode_item_id";

        // Persons are loaded by the episode_item_id column with this row id, and -1 is passed as
        // the third argument, as in loadPersonsForItem.
        Cursor cursor2 = MovieDatabase.getInstance().getPersons(rowId, idColumnName, -1);
        if (cursor2 != null) {

            // Column indices are looked up once before the loop because they are the same for
            // every person row.
            int nameIndex = cursor2.getColumnIndex("name");
            int typeId = cursor2.getColumnIndex("type");
            int roleNameIndex = cursor2.getColumnIndex("role");
            while (cursor2.moveToNext()) {
                String fullName = cursor2.getString(nameIndex);
                String roleName = cursor2.getString(roleNameIndex);
                PersonRole personRole = PersonRole.fromValue(cursor2.getInt(typeId));
                SortOption option = new SortOption();
                option.setLabel(fullName);
                option.setSortKey(roleName);
                option.setOrder(personRole);
                personsList.add(option);
            }
            cursor2.close();
        }
        item.getPersons().clear();
        item.getPersons().addAll(personsList);
    }

    private static void fillEpisodeFromXml(TvEpisode item, Document dom) {

        // Get name from EnglishPart
        String englishName = "";
        // Reads the first Episode element. The EnglishPart Name is set as the title first and is
        // then replaced by the EpisodeName attribute further down.
        Node rootNode = dom.getElementsByTagName("Episode").item(0);
        NamedNodeMap attributes = rootNode.getAttributes();
        NodeList nodeList = rootNode.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n.getNodeName().toLowerCase().equals("englishpart")) {
                NamedNodeMap namedItem = n.getAttributes();
                englishName = namedItem.getNamedItem("Name").getNodeValue();
            }
        }
        item.setTitle(englishName);

        // Every attribute read in this block must exist on the Episode element. Rating and the
        // season and episode numbers must also parse as numbers.
        item.seriesId = (attributes.getNamedItem("SeriesId").getNodeValue());
        item.setRating(Double.parseDouble(attributes.getNamedItem("Rating").getNodeValue()));

        item.seasonNumber = (Integer.parseInt(attributes.getNamedItem("SeasonNumber").getNodeValue()));
        item.episodeNumber = (Integer.parseInt(attributes.getNamedItem("EpisodeNumber").getNodeValue()));
        item.thumbnailUrl = (attributes.getNamedItem("ProductionCode").getNodeValue());

        item.absoluteNumber = (attributes.getNamedItem("AbsoluteNumber").getNodeValue());
        item.dvdDiscId = (attributes.getNamedItem("DVDDiscId").getNodeValue());
        item.dvdSeason = (attributes.getNamedItem("DVDSeason").getNodeValue());
        item.dvdEpisodeNumber = (attributes.getNamedItem("DVDEpisodeNumber").getNodeValue());
        item.dvdChapter = (attributes.getNamedItem("DVDChapter").getNodeValue());

        item.globalDataChanged = (attributes.getNamedItem("GlobalDataChanged").getNodeValue());

        // FirstAired is converted by AppUtils.parseDateMillis, while the other date attributes are
        // kept as text.
        item.firstAiredMillis = (AppUtils.parseDateMillis(attributes.getNamedItem("FirstAired").getNodeValue()));
        item.firstAiredCountry = (attributes.getNamedItem("FirstAiredCountry").getNodeValue());
        item.countryFirstAired = (attributes.getNamedItem("CountryFirstAired").getNodeValue());
        item.firstAired = (attributes.getNamedItem("Country").getNodeValue());

        item.countryDataChanged = (attributes.getNamedItem("CountryDataChanged").getNodeValue());
        item.languageDataChanged = (attributes.getNamedItem("LanguageDataChanged").getNodeValue());
        item.selectedCountry = (attributes.getNamedItem("Country").getNodeValue());
        item.setDescription(attributes.getNamedItem("Description").getNodeValue());
        item.setTitle(attributes.getNamedItem("EpisodeName").getNodeValue());
        item.setSortTitle(attributes.getNamedItem("EpisodeSortName").getNodeValue());
        item.languageCode = (attributes.getNamedItem("LanguageCode").getNodeValue());

        // Persons and images are cleared before the child loop fills them again.
        item.getPersons().clear();
        item.getImages().clear();

        for (int i = 0; i < rootNode.getChildNodes().getLength(); i++) {
            Node n = rootNode.getChildNodes().item(i);

            if (n.getNodeName().toLowerCase().equals("persons")) {
                // Every child of Persons is read as a Person with Name, Role and Type attributes.
                // A child without attributes, such as a text node, would throw.
                for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                    Node en = n.getChildNodes().item(j);
                    SortOption person = new SortOption();
                    person.setLabel(en.getAttributes().getNamedItem("Name").getNodeValue());
                    person.setSortKey(en.getAttributes().getNamedItem("Role").getNodeValue());
                    person.setOrder(PersonRole.fromValue(Integer.parseInt(en.getAttributes().getNamedItem("Type").getNodeValue())));
                    item.getPersons().add(person);
                }
            } else {
                if (n.getNodeName().toLowerCase().equals("englishpart")) {

                    // The English part fills the values missing in the localized part
                    if (TextUtils.isEmpty(item.getDescription())) {
                        item.setDescription(n.getAttributes().getNamedItem("Description").getNodeValue());
                    }

                    if (TextUtils.isEmpty(item.getSortTitle())) {
                        // The English fallback reads the attribute Sortname, while the localized
                        // part uses EpisodeSortName.
                        item.setSortTitle(n.getAttributes().getNamedItem("Sortname").getNodeValue());
                    }

                    if (TextUtils.isEmpty(item.languageCode)) {
                        item.languageCode = n.getAttributes().getNamedItem("LanguageCode").getNodeValue();
                    }
                    item.languageDataChangedEn = (n.getAttributes().getNamedItem("LanguageDataChanged").getNodeValue());
                } else {

                    if (n.getNodeName().toLowerCase().equals("remoteids")) {
                        for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                            Node en = n.getChildNodes().item(j);
                            String siteName = en.getAttributes().getNamedItem("RemoteName").getNodeValue();

                            // The first remote id named IMDB wins, and the loop stops there.
                            if ("IMDB".equals(siteName)) {
                                String value = en.getAttributes().getNamedItem("Id").getNodeValue();
                                item.setImdbId(value);
                                break;
                            }
                        }
                    } else if (n.getNodeName().toLowerCase().equals("images")) {
                        for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                            Node en = n.getChildNodes().item(j);
                            // Each image becomes a Link whose value is the File attribute and
                            // whose key is the Hash attribute.
                            TvEpisode.Link link = new TvEpisode.Link();
                            link.value = (en.getAttributes().getNamedItem("File").getNodeValue());
                            link.key = (en.getAttributes().getNamedItem("Hash").getNodeValue());
                            item.getImages().add(link);
                        }
                    }
                }

            }

        }

        item.setType(DataSource.SERVER);

    }

    /**
     * Makes one map per child of the first Episodes element, copying Id, SeasonNumber,
     * EpisodeNumber, Name and FirstAired as strings. IsInCollection and Watched are added only
     * with the value true, so a missing key means false.
     */
    private static ArrayList<HashMap<String, String>> parseEpisodeList(Document dom) {
        ArrayList<HashMap<String, String>> trailers = new ArrayList<HashMap<String, String>>();
        Node elements = dom.getElementsByTagName("Episodes").item(0);
        for (int i = 0; i < elements.getChildNodes().getLength(); i++) {
            Node node = elements.getChildNodes().item(i);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Id", node.getAttributes().getNamedItem("Id").getNodeValue());
            map.put("SeasonNumber", node.getAttributes().getNamedItem("SeasonNumber").getNodeValue());
            map.put("EpisodeNumber", node.getAttributes().getNamedItem("EpisodeNumber").getNodeValue());
            map.put("Name", node.getAttributes().getNamedItem("Name").getNodeValue());
            map.put("FirstAired", node.getAttributes().getNamedItem("FirstAired").getNodeValue());
            String inCollection = node.getAttributes().getNamedItem("InCollection").getNodeValue();
            if ("true".equals(inCollection.toLowerCase())) {
                map.put("IsInCollection", "true");
            }
            String watched = node.getAttributes().getNamedItem("Watched").getNodeValue();
            if ("true".equals(watched.toLowerCase())) {
                map.put("Watched", "true");
            }
            trailers.add(map);

        }
        return trailers;
    }

    /**
     * Loads the movie posters; when checkHash is set only if the item has no image yet
     */
    private static void applyCoverImages(Document dom, MediaItem item, String moviePage, String locale,
                                                       StringBuffer error, boolean checkHash, String serverOrder) {

        // With checkHash true, posters are looked up only when the item has no media info yet.
        // With false, the lookup always runs.
        if (checkHash) {
            if (item.getMediaInfo() == null) {
                applyMoviePosters(dom, item, moviePage, locale, error, serverOrder);

            }
        } else {

            applyMoviePosters(dom, item, moviePage, locale, error, serverOrder);

        }

    }

    /**
     * Takes the poster from the document, or loads the movie posters from the server when there is none
     */
    private static void applyMoviePosters(Document dom, MediaItem item, String moviePage, String locale, StringBuffer error, String serverOrder) {
        // The document's own Poster element is tried first. Only when the item still has no media
        // info is a CommandLoadMoviePosters request sent, with serverOrder as locale, and its
        // Poster applied. A null second document ends the method, leaving any error text in error.
        applyCoverImage(dom, item, "", "Poster");
        if (item.getMediaInfo() == null) {

            HashMap<String, String> params2 = new HashMap<String, String>();
            params2.put("movieid", item.getBaseName());
            params2.put("locale", serverOrder);
            ResponseParser dataClient2 = new ResponseParser();
            Document dom2 = dataClient2.requestDocument(ResponseParser.Command.CommandLoadMoviePosters,
                    params2, error);
            if (dom2 == null) {
                return;
            }

            applyPosterImage(dom2, item, "", "Poster");
        }
    }

    /**
     * Loads the inherited cover; when checkHash is set only if the item has no image yet
     */
    private static void applyInheritedCoverIfMissing(Document dom, MediaItem item, String moviePage, String locale,
                                                                   StringBuffer error, boolean checkHash) {

        // Works like applyCoverImages but with the inherited-cover fallback. loadSeriesFromServer
        // calls it with checkHash false.
        if (checkHash) {
            if (item.getMediaInfo() == null) {
                fetchInheritedCover(dom, item, moviePage, locale, error);

            }
        } else {

            fetchInheritedCover(dom, item, moviePage, locale, error);

        }
    }

    /**
     * Takes the poster from the document, or loads the inherited cover from the server when there is none
     */
    private static void fetchInheritedCover(Document dom, MediaItem item, String moviePage, String locale,
                                                          StringBuffer error) {
        // The fallback request asks for the inherited cover, and its image is read from a Cover
        // element instead of Poster.
        applyCoverImage(dom, item, "", "Poster");

        if (item.getMediaInfo() == null) {

            AppSettings settings = AppSettings.getInstance();
            int localeId = settings.getActorsCount();
            DiscDataClient dataClient = new DiscDataClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("movieid", item.getBaseName());
            params.put("languageCode", locale);
            Document dom2 = dataClient.fetchDocument(DiscDataClient.Command.CommandLoadMovieInheritedCover, params,
                    error, String.valueOf(localeId));
            if (dom2 == null) {
                return;
            }

            applyPosterImage(dom2, item, "", "Cover");
        }
    }

    /**
     * Reads the image urls of the given element and sets them on the item when its hash differs from the old one.
     * Returns the quoted hash, an empty string when the element is missing, or null when it has no url.
     */
    private static String applyCoverImage(Document dom, MediaItem item, String oldCoverHash, String posterSource) {

        String coverPath;

        Node frontPoster = dom.getElementsByTagName(posterSource).item(0);
        String cHash = "";
        if (frontPoster != null) {
            NamedNodeMap coverHash = frontPoster.getAttributes();
            // The Hash attribute is required; the hash is quoted in the same way as in
            // applyPosterImage before the comparison.
            cHash = coverHash.getNamedItem("Hash").getNodeValue();

            if (cHash.length() > 0) {
                cHash = "'" + cHash + "'";
            }

            // Only a changed hash rewrites the media info. An unchanged one returns the quoted
            // hash and leaves the item as it is.
            if (!cHash.equals(oldCoverHash)) {

                // File is preferred, with a trimmed ThumbFile as the fallback. Either one becomes
                // the thumb url.
                coverPath = coverHash.getNamedItem("File").getNodeValue();
                if (coverPath == null || coverPath.equals("")) {
                    coverPath = coverHash.getNamedItem("ThumbFile").getNodeValue();
                    if (coverPath != null && !coverPath.equals("")) {
                        coverPath = coverPath.trim();
                    }
                }

                ImageUrls coverUrls = null;
                if (!TextUtils.isEmpty(coverPath)) {
                    coverUrls = new ImageUrls();
                    coverUrls.thumb = coverPath;
                }
                if (coverHash.getNamedItem("BigThumbFile") != null
                        && !TextUtils.isEmpty(coverHash.getNamedItem("BigThumbFile").getNodeValue())) {
                    if (coverUrls == null) {
                        coverUrls = new ImageUrls();
                    }
                    coverUrls.bigThumb = coverHash.getNamedItem("BigThumbFile").getNodeValue();

                }
                if (coverUrls == null) {
                    // must have a cover url
                    return null;
                } else {
                    // MediumFile is added only when a thumb or big-thumb url already exists.
                    if (coverHash.getNamedItem("MediumFile") != null
                            && !TextUtils.isEmpty(coverHash.getNamedItem("MediumFile").getNodeValue())) {
                        coverUrls.medium = coverHash.getNamedItem("MediumFile").getNodeValue();
                    }
                }

                item.setMediaInfo(coverUrls);
            }
        }
        return cHash;
    }

    private static List<SortOption> loadPersonsForItem(String id, ItemKind category) {
        // Maps the item kind to the id column for getPersons. Other kinds pass an empty column
        // name to getPersons, unlike loadItemNames, which returns early for them.
        String localTableName = "";
        switch (category) {
            case DISC:
                localTableName = "disc_item_id";
                break;
            case MOVIE:
                localTableName = "movie_item_id";
                break;
            case TV_SERIES:
                localTableName = "serie_item_id";
                break;
            default:
                localTableName = "";
                break;
        }

        List<SortOption> result = new ArrayList<SortOption>();
        Cursor cursor = null;
        cursor = MovieDatabase.getInstance().getPersons(id, localTableName, -1);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                SortOption item = new SortOption();
                // Each row becomes a SortOption with label = name, sortKey = role and order = the
                // PersonRole for the integer type column.
                item.setLabel(cursor.getString(cursor.getColumnIndex("name")));
                item.setSortKey(cursor.getString(cursor.getColumnIndex("role")));
                item.setOrder(PersonRole.fromValue(cursor.getInt(cursor.getColumnIndex("type"))));
                result.add(item);
            }
            cursor.close();
        }
        return result;
    }



    /**
     * Scans the movies folder for mp4 and temporary files whose names start with the given id
     *
     * @return names of the matching files
     */
    private static ArrayList<String> listCachedFiles(String localServerIdLive) {
        ArrayList<String> result = new ArrayList<String>();
        AppSettings settings = AppSettings.getInstance();
        File dir = new File(settings.getMoviesPath());
        if (dir.exists()) {
            for (String item : dir.list()) {
                // Matching uses a plain name prefix plus one of three suffixes; for example, for
                // id 12 both 12.mp4 and 12_part.tmp match.
                if (item.startsWith(localServerIdLive)
                        && (item.endsWith(".mp4") || item.endsWith(".tmp") || item.endsWith(".tmpp"))) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Looks only for <movies path>/<id>.mp4 and returns its full path, while listCachedFiles
     * returns bare names. A null id returns an empty list.
     */
    private static ArrayList<String> findMovieFile(Integer id) {

        ArrayList<String> cachedFiles = new ArrayList<String>();
        if (id == null) {
            return cachedFiles;
        }

        AppSettings settings = AppSettings.getInstance();
        String fileName = settings.getMoviesPath() + File.separator + id + ".mp4";
        if (new File(fileName).exists()) {
            cachedFiles.add(fileName);
        }
        return cachedFiles;
    }

}
