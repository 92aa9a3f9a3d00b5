/*
 * Holds one item's metadata as an abstract, Serializable base that getPlayOptions casts to
 * DiscItem, MovieItem or Trailer depending on its category. Most members are plain getters and
 * setters over fields that use -1 or an empty string to mean unset. Image paths live in a map
 * nested by image type and then size, and cover files are looked up on disk under the covers path
 * from AppSettings. A map from language code to name is built lazily from string array resources
 * on the first getLanguageCode call. getPlayOptions combines the file lists, the category,
 * subclass data and app preferences into the ways the item can be played.
 */
package app.movies.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymoviesforandroidfree.R;

public abstract class MediaItem implements Serializable {

    /**
     * Set only in the constructor; getPlayOptions branches on it and casts this to DiscItem,
     * MovieItem or Trailer to match, so a subclass must pass the category of its own type or those
     * casts throw ClassCastException.
     */
    private final MovieDatabase.ItemKind category;
    protected String originalTitle = "";
    private MovieDatabase.DataSource type = MovieDatabase.DataSource.UNDEFINED;
    private String baseName = "";
    private String countryName;
    private double rating = -1;
    private int year;
    private int partCount = -1;
    private boolean loaded = false;
    private long fileSize = -1;
    private long playPosition = -1;
    private String languageName = "";
    private ArrayList<String> genres = new ArrayList<>();
    private ArrayList<SortOption> persons = new ArrayList<>();
    private String tagline = "";
    private String description = "";
    private String plot = "";
    /**
     * May be replaced with null through setFiles; hasMp4File checks for that, but getFiles then
     * returns null to its callers.
     */
    private ArrayList<String> files = new ArrayList<>();
    /**
     * Must stay non-null: getPlayOptions calls size() on it without a null check.
     */
    private ArrayList<String> localFiles = new ArrayList<>();
    private ArrayList<String> subtitles = new ArrayList<>();
    private int discNumber = -1;
    private long runtime = -1;
    private boolean seen = false;
    private long addedTime = -1;
    private String coverPath = "";
    private ImageUrls mediaInfo = null;
    private String title;
    private String imdbId;
    private int id = -1;
    private int collectionNumber = -1;
    private String groupName = "";
    private String sortTitle = "";
    private int ratingValue = -1;
    private long runningTime = -1;
    private long dataChanged = -1;
    /**
     * Image paths keyed first by image type and then by size; setAttribute creates each inner map
     * on first use, and clearAttributes drops every type at once.
     */
    private HashMap<MovieDatabase.ImageType, HashMap<MovieDatabase.ImageSize, String>> attributeMap = new HashMap<>();
    /**
     * Null until the first getLanguageCode call builds it; after that it is reused, so the Context
     * passed to later calls is ignored.
     */
    private HashMap<String, String> languageMap = null;

    /**
     * baseName becomes the stem of cover file names; for example abc gives abc_2_front.jpg in the
     * covers folder.
     */
    protected MediaItem(String baseName, MovieDatabase.ItemKind category) {
        this.baseName = baseName;
        this.category = category;
    }

    /**
     * The suffix match is case-sensitive, so movie.mp4 counts but MOVIE.MP4 does not; a null list
     * gives false.
     */
    private boolean hasMp4File() {
        if (files == null)
            return false;
        for (String file : files) {
            if (file.endsWith(".mp4"))
                return true;
        }
        return false;
    }

    /**
     * Only values above zero count, so both the -1 default and an explicit 0.0 read as unrated.
     */
    public boolean hasRating() {
        return rating > 0.0;
    }

    public void clearAttributes() {
        this.attributeMap.clear();
    }

    public void setType(MovieDatabase.DataSource type) {
        this.type = type;
    }

    public void setPartCount(int partCount) {
        this.partCount = partCount;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public MovieDatabase.DataSource getType() {
        return type;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDescription() {
        return description;
    }

    public String getPlot() {
        return plot;
    }

    public String getBaseName() {
        return baseName;
    }

    public MovieDatabase.ItemKind getCategoryType() {
        return category;
    }

    public String getLanguageName() {
        return languageName;
    }

    public ArrayList<String> getSubtitles() {
        return subtitles;
    }

    public long getRuntime() {
        return runtime;
    }

    public int getDiscNumber() {
        return discNumber;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public boolean isSeen() {
        return seen;
    }

    public int getPartCount() {
        return partCount;
    }

    public ArrayList<SortOption> getPersons() {
        return persons;
    }

    /**
     * Builds the options in a fixed order: DOWNLOADED, DIRECT, then TRAILER or TRAILER_CLIPS, then
     * ADD_REMOTE_PLAYER. For example a MOVIE with an .mp4 file, a whs_host value, a YouTube
     * trailer id and remote play enabled yields all four of DOWNLOADED, DIRECT, TRAILER and
     * ADD_REMOTE_PLAYER, while a TRAILER item can only ever get TRAILER_CLIPS. The list is new on
     * each call and may be empty.
     */
    public List<PlayOption> getPlayOptions() {
        List<PlayOption> options = new ArrayList<>();
        // The movie file kept under the collection number is enough to offer the downloaded option.
        if (hasMp4File() || getLocalFiles().size() > 0) {
            // Trailers and series episodes never get the downloaded option, even when they have
            // matching files.
            if ((category != MovieDatabase.ItemKind.TRAILER) && (category != MovieDatabase.ItemKind.TV_SERIES_EPISODE)) {
                options.add(PlayOption.DOWNLOADED);
            }
        }
        // check if there are any configured WHS hosts
        if (!TextUtils.isEmpty(AppSettings.getInstance().getAppPreferences().getString("whs_host", "")) ||
                !TextUtils.isEmpty(AppSettings.getInstance().getAppPreferences().getString("whs_local_host", ""))) {
            // Either host preference being non-empty is enough, and the same trailer and episode
            // exclusion applies.
            if ((category != MovieDatabase.ItemKind.TRAILER) && (category != MovieDatabase.ItemKind.TV_SERIES_EPISODE)) {
                options.add(PlayOption.DIRECT);
            }
        }
        if (category == MovieDatabase.ItemKind.DISC) {
            // Any status other than NO_TRAILER_EXISTS offers the trailer.
            if (((DiscItem) this).getTrailerStatus() != MovieDatabase.TrailerStatus.NO_TRAILER_EXISTS) {
                options.add(PlayOption.TRAILER);
            }
        } else if (category == MovieDatabase.ItemKind.MOVIE) {
            // A null or empty trailer id leaves the option out.
            if (!TextUtils.isEmpty(((MovieItem) this).getYoutubeTrailerId())) {
                options.add(PlayOption.TRAILER);
            }
        } else if (category == MovieDatabase.ItemKind.TRAILER) {
            Trailer trailer = (Trailer) this;
            // Clips are offered only when clipCount is positive and equals the size of clipUrls, for
            // example clipCount 3 with three entries.
            if (trailer.clipCount > 0 && trailer.clipUrls.size() == trailer.clipCount) {
                options.add(PlayOption.TRAILER_CLIPS);
            }
        }
        // Reads key_remote_enable through getPreferences(), not the getAppPreferences() used for
        // the host keys; it defaults to false and never applies to trailers.
        if (AppSettings.getInstance().getPreferences().getBoolean("key_remote_enable", false) && category != MovieDatabase.ItemKind.TRAILER) {
            options.add(PlayOption.ADD_REMOTE_PLAYER);
        }
        return options;
    }

    public double getRating() {
        return rating;
    }

    public int getYear() {
        return year;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public String getTagline() {
        return tagline;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public boolean hasMultipleParts() {
        return partCount > 1;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setRuntime(long runtime) {
        this.runtime = runtime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public ArrayList<String> getFiles() {
        return files;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public void setOriginalTitle(String originalTitle) {
        this.originalTitle = originalTitle;
    }

    public void setWatched(boolean watched) {
        this.loaded = watched;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public ArrayList<String> getGenres() {
        return genres;
    }

    /**
     * Returns a new list on each call that keeps the order of persons; changing it does not change
     * persons.
     */
    public ArrayList<SortOption> getDirectors() {
        ArrayList<SortOption> result = new ArrayList<>();
        for (SortOption person : getPersons()) {
            if (person.getOrder() == MovieDatabase.PersonRole.DIRECTOR) result.add(person);
        }
        return result;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setDiscNumber(int discNumber) {
        this.discNumber = discNumber;
    }

    public void setSubtitles(ArrayList<String> subtitles) {
        this.subtitles = subtitles;
    }

    /**
     * Same filter as getDirectors but for the ACTOR role; a person whose role is neither of these
     * appears in neither list.
     */
    public ArrayList<SortOption> getActors() {
        ArrayList<SortOption> result = new ArrayList<>();
        for (SortOption person : getPersons()) {
            if (person.getOrder() == MovieDatabase.PersonRole.ACTOR) result.add(person);
        }
        return result;
    }

    public ImageUrls getMediaInfo() {
        return mediaInfo;
    }

    /**
     * True whenever a value is stored for the pair, even if that value is an empty string.
     */
    public boolean hasAttribute(MovieDatabase.ImageType type, MovieDatabase.ImageSize size) {
        if (this.attributeMap.containsKey(type))
            return this.attributeMap.get(type).containsKey(size);
        return false;
    }

    /**
     * With year -1 it tries the numbers 2, 1 and 0, in that order, between baseName and the
     * suffix, and stops at the first file that exists; any other value checks only that one
     * number. For example baseName abc, front true and year -1 check abc_2_front.jpg, then
     * abc_1_front.jpg, then abc_0_front.jpg under the covers path.
     */
    public boolean hasImageFile(boolean front, int year) {
        String template = front ? "_front.jpg" : "_back.jpg";
        if (year == -1) { // full scan
            for (int i = 2; i >= 0; i--) {
                String path = AppSettings.getInstance().getCoversPath() + File.separator + baseName + "_" + i + template;
                File file = new File(path);
                if (file.exists()) return true;
            }
        } else {
            String path = AppSettings.getInstance().getCoversPath() + File.separator + baseName + "_" + year + template;
            File file = new File(path);
            if (file.exists()) return true;
        }
        return false;
    }

    public void setMediaInfo(ImageUrls mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /**
     * Returns an empty string, never null from a missing key, when either the type or the size has
     * no entry; a stored null is returned as is.
     */
    public String getAttribute(MovieDatabase.ImageType type, MovieDatabase.ImageSize size) {
        if (this.attributeMap.containsKey(type)) {
            if (this.attributeMap.get(type).containsKey(size))
                return this.attributeMap.get(type).get(size);
        }
        return "";
    }

    /**
     * Pairs codes[i] with languages[i] by index, so the two resource arrays must line up and codes
     * must be at least as long as languages; a repeated code keeps the last language.
     */
    private void buildLanguageMap(Context context) {
        String[] codes = context.getResources().getStringArray(R.array.languages_codes);
        String[] languages = context.getResources().getStringArray(R.array.languages);
        languageMap = new HashMap<>(languages.length);
        for (int i = 0; i < languages.length; i++) {
            languageMap.put(codes[i], languages[i]);
        }
    }

    /**
     * Overwrites any path already stored for the same type and size.
     */
    public void setAttribute(MovieDatabase.ImageType type, MovieDatabase.ImageSize size, String path) {
        if (!this.attributeMap.containsKey(type))
            this.attributeMap.put(type, new HashMap<MovieDatabase.ImageSize, String>());
        this.attributeMap.get(type).put(size, path);
    }

    public void setFiles(ArrayList<String> files) {
        this.files = files;
    }

    /**
     * The movie file kept under the item's collection number in the movies folder (full paths).
     */
    public ArrayList<String> getLocalFiles() {
        return localFiles;
    }

    public void setLocalFiles(ArrayList<String> localFiles) {
        this.localFiles = localFiles;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * A reverse lookup: scans the map for a language name equal to languageName and returns its
     * code, or an empty string when nothing matches or languageName is null. If two codes share a
     * name, which one is returned depends on HashMap iteration order.
     */
    public String getLanguageCode(Context context) {
        if (languageMap == null) {
            buildLanguageMap(context);
        }
        for (Map.Entry<String, String> entry : languageMap.entrySet()) {
            if (entry.getValue().equals(languageName))
                return entry.getKey();
        }
        return "";
    }

    /**
     * Tries the same candidates in the same order as hasImageFile but returns the first existing
     * path, or an empty string; keep the two methods in step when the naming scheme changes.
     */
    public String getImageFilePath(boolean front, int year) {
        String template = front ? "_front.jpg" : "_back.jpg";
        if (year == -1) { // full scan
            for (int i = 2; i >= 0; i--) {
                String path = AppSettings.getInstance().getCoversPath() + File.separator + baseName + "_" + i + template;
                File file = new File(path);
                if (file.exists()) return path;
            }
        } else {
            String path = AppSettings.getInstance().getCoversPath() + File.separator + baseName + "_" + year + template;
            File file = new File(path);
            if (file.exists()) return path;
        }
        return "";
    }

    /**
     * TRAILER and TRAILER_CLIPS pass the same string resource, so that id cannot tell them apart.
     */
    public enum PlayOption {

        DIRECT(R.string.play_directly),
        DOWNLOADED(R.string.play_downloaded),
        TRAILER(R.string.play_trailer),
        ADD_REMOTE_PLAYER(R.string.add_player),
        TRAILER_CLIPS(R.string.play_trailer);

        PlayOption(int labelId) {

        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getImdbId() {
        return imdbId;
    }

    public void setImdbId(String imdbId) {
        this.imdbId = imdbId;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The item's row id in the local database (-1 until loaded from it).
     */
    public int getServerId() {
        return id;
    }

    public int getCollectionNumber() {
        return collectionNumber;
    }

    public void setCollectionNumber(int collectionNumber) {
        this.collectionNumber = collectionNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSortTitle() {
        return sortTitle;
    }

    public void setSortTitle(String sortTitle) {
        this.sortTitle = sortTitle;
    }

    public int getRatingValue() {
        return ratingValue;
    }

    public void setRatingValue(int ratingValue) {
        this.ratingValue = ratingValue;
    }

    public long getRunningTime() {
        return runningTime;
    }

    public void setRunningTime(long runningTime) {
        this.runningTime = runningTime;
    }

    public long getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(long dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** Filled from the local database, that is in the collection: the details read it as isLoaded() and show personal data. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
