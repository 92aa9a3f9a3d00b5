/*
 * Describes one TV series episode as a MediaItem of kind TV_SERIES_EPISODE, built from a media
 * URL. Most data are public string fields read and written directly, and several flags are strings
 * tested for the exact value "1". Versions and images are private lists created in the constructor
 * with no setter, so getVersions and getImages never return null and hasVersions can call size()
 * safely.
 */
package app.movies.model;

import java.util.ArrayList;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

public class TvEpisode extends MediaItem {
    private ArrayList<Edition> versions;
    private ArrayList<Link> images;

    public String absoluteNumber;
    public String tvdbId;
    public String imdbId;
    public String showId;
    public String seriesItemId;
    public String episodeTitle;
    public String globalDataChanged;
    /**
     * Both start at -1 instead of Java's default 0, so an episode whose numbers were never set
     * does not read as season 0, episode 0.
     */
    public int seasonNumber = -1;
    public int episodeNumber = -1;
    public String thumbnailUrl;
    public String seasonTitle;
    public String posterPath = "";
    public String bannerPath = "";
    public String stillUrl;
    public String dvdDiscId;
    public String dvdSeason;
    public String dvdChapter;
    public String dvdEpisodeNumber;
    /**
     * -1 means no first-aired time has been set.
     */
    public long firstAiredMillis = -1;
    public String languageDataChangedEn;
    public String inDatabaseFlag;
    public String firstAired;
    public String countryDataChanged;
    public String coverLoadedFlag;
    public String writerName;
    public String guestStars;
    public String productionCode;
    public String englishFields;
    public String onlineFlag;
    /**
     * Unlike most string fields above, apart from posterPath and bannerPath, these start as ""
     * rather than null; englishName is the exception and starts null.
     */
    public String rowId = "";

    public String seriesId = "";
    public String firstAiredCountry = "";
    public String dataLoadedFlag = "";
    public String countryFirstAired = "";
    public String ratingText = "";
    public String languageDataChanged = "";
    public String languageCode = "";
    public String inCollectionFlag = "";
    public String selectedCountry = "";
    public String englishName;
    public String addedDate = "";
    public String dataChangedText = "";
    public String location = "";
    public String dunePaths = "";
    public String imageHash = "";
    public String countryFirstAiredName = "";
    public String onlyOnDisc = "";

    /**
     * Passes mediaUrl straight to MediaItem with the episode kind, then creates both lists empty.
     */
    public TvEpisode(String mediaUrl) {
        super(mediaUrl, MovieDatabase.ItemKind.TV_SERIES_EPISODE);

        versions = new ArrayList<Edition>();
        images = new ArrayList<Link>();
    }


    /**
     * Returns the images list, the live list of Link entries (file URL and hash); callers can change
     * it in place.
     */
    public ArrayList<Link> getImages() { return images; }


    public ArrayList<Edition> getVersions() {
        return versions;
    }


    /**
     * Only the exact string "1" counts as loaded; "", "0", "true" or any other value gives false.
     */
    public boolean isDataLoaded() { return "1".equals(dataLoadedFlag); }
    /**
     * Applies the same exact "1" test to inCollectionFlag.
     */
    public boolean isInCollection() { return "1".equals(inCollectionFlag); }

    public boolean hasVersions() {
        return getVersions().size() > 0;
    }


    /**
     * A static nested class, so a Link can be created without a TvEpisode; both strings start as
     * "" rather than null.
     */
    public static class Link {
        public String key = "";
        public String value = "";
    }
}
