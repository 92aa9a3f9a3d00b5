package dk.alvelor.mymovies2forandroidlib.gui.database;
import android.text.TextUtils;
import java.util.ArrayList;

public class Database {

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

    public enum ItemType2 {
        UNDEFINED,
        DISC,
        MOVIE,
        TV_SERIES,
        TV_SERIES_EPISODE,
        TRAILER
    }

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
        public final ItemType2 type;
        public final String id;
        public String notes = "";

        public UpdateRequest(ItemType2 type, String id) {
            this.type = type;
            this.id = id;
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

    private final ArrayList<ListenerEntry> listeners = new ArrayList<>();
    /**
     * Shared by all instances because it is static.
     */
    private static String loadCoverFailed = "load_cover_failed";
    private String filter = "";

}
