package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.clientserver.CommandRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedResponse;
import dk.alvelor.mymovies2forandroidlib.clientserver.RequestCommand;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Database {

    public static final String SYNCHRONIZED_ITEM_DATE = "synchronized_date";
    public static final String FLAG_COVER_SIZE_SETTING_CHANGED = "FlagCoverSizeSettingChanged";

    private final static String XML_TAG_SERIE_PERSONAL = "SeriesPersonal";
    private final static String XML_TAG_CATEGORY = "Category";

    private final static String FLAG_CHECKED = "_checked";


    private final ArrayList<ListenerEntry> listeners = new ArrayList<>();
    private SQLiteDatabase database = null;

    private String filter = "";

    private Timer timer = null;
    private boolean syncing = false;
    private boolean cancelled = false;
    private boolean ready = false;


    private class ListenerEntry {
        public ItemFilter listener = null;
        public boolean enabled = true;

        public ListenerEntry(ItemFilter listener) {
            this.listener = listener;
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

        /**
         * An unknown or null label returns UNDEFINED. Because UNDEFINED's label is "", an empty
         * label also gives UNDEFINED.
         */
        public static BackdropAlignment fromLabel(String label) {
            for (BackdropAlignment item : BackdropAlignment.values()) {
                if (item.getLabel().equals(label))
                    return item;
            }
            return UNDEFINED;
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

    public enum ItemType {
        UNDEFINED,
        DISC,
        MOVIE,
        TV_SERIES,
        TV_SERIES_EPISODE,
        TRAILER
    }

    public interface ItemFilter {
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

    public static class UpdateRequest {
        public final ArrayList<UpdateType> actions = new ArrayList<>();
        public final String id;
        public final ItemType type;
        public String title = "";
        public String languageCode = "";
        public String country = "";
        public boolean forced = false;
        public String notes = "";

        public UpdateRequest(ItemType type, String id) {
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

            commandRequest.buildParams();

            if (commandRequest.performRequest()) {
                ParsedResponse response = (ParsedResponse) commandRequest.buildHandshakeParams();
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
                displayMode.errorMessage = commandRequest.ensureHandshake();
                displayMode.showHidden = true;
            }
        } else {
            // While ready or syncing, no request is sent and the result always reports that a sync
            // is needed.
            displayMode.showHidden = true;
        }

        return displayMode;
    }

    public ItemType parseItemType(String itemType) {
        if (TextUtils.isEmpty(itemType)) {
            return ItemType.UNDEFINED;
        }

        int value = 0;
        try {
            value = Integer.parseInt(itemType);
        } catch (Exception ignored) {
            // NumberFormatExceptions
            return ItemType.UNDEFINED;
        }

        // Codes 1 to 4 all map to DISC. Every other number, including 0 and negatives, maps to
        // UNDEFINED, and so does text that is not a number.
        switch (value) {
            case 1:
            case 2:
            case 3:
            case 4:
                return ItemType.DISC;
            case 10:
                return ItemType.TV_SERIES;
            case 11:
                return ItemType.MOVIE;
            default:
                return ItemType.UNDEFINED;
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
        if (request.type == ItemType.TV_SERIES) {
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
        } else if (request.type == ItemType.MOVIE) {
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
        } else if (request.type == ItemType.DISC) {
            if (request.actions.contains(UpdateType.REMOVE_ITEM)) {
                removeDiscItem(request.id, true);
                return true;
            } else if (request.actions.contains(UpdateType.ADD_ITEM)) {
                return insertDiscTitle(request.id, true, parsedData);
            } else {
                return processDiscUpdate(request, parsedData);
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

    public void addListener(ItemFilter listener) {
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
}
