package app.movies.model;

import java.util.ArrayList;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

public class TvEpisode extends MediaItem {
    private ArrayList<Edition> versions;
    private ArrayList<Link> images;

    public String videoPath;
    public String tvdbId;
    public String imdbId;
    public String showId;
    public String showTitle;
    public String episodeTitle;
    public String airDate;
    /**
     * -1 means the season or episode number has not been set yet; 0 can be a real value.
     */
    public int seasonNumber = -1;
    public int episodeNumber = -1;
    public String thumbnailUrl;
    public String seasonTitle;
    public String posterPath = "";
    public String bannerPath = "";
    public String stillUrl;
    public String videoCodec;
    public String audioCodec;
    public String containerFormat;
    public String subtitleCodec;
    /**
     * -1 means no modification time has been set.
     */
    public long lastModified = -1;
    public String network;
    public String runtimeText;
    public String firstAired;
    public String genreName;
    public String directorName;
    public String writerName;
    public String guestStars;
    public String productionCode;
    public String overview;
    public String airTime;
    public String fileName = "";

    /**
     * These text fields start as "" instead of null, so equals and length calls on them do not
     * throw before they are set.
     */
    public String sourceName = "";
    public String extraText = "";
    public String ownedFlag = "";
    public String notesText = "";
    public String ratingText = "";
    public String languageText = "";
    public String subtitleText = "";
    public String favoriteFlag = "";
    public String quality = "";
    public String englishName;
    public String addedDate = "";
    public String dataChangedText = "";
    public String location = "";
    public String dunePaths = "";
    public String imageHash = "";
    public String countryFirstAiredName = "";
    public String onlyOnDisc = "";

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
     * Only the exact string "1" counts as owned; "", "0", "true" or any other value gives false.
     */
    public boolean isOwned() { return "1".equals(ownedFlag); }
    public boolean isFavorite() { return "1".equals(favoriteFlag); }

    /**
     * Never null here, because the constructor always creates the list.
     */
    public boolean hasVersions() {
        return getVersions().size() > 0;
    }


    public static class Link {
        public String key = "";
        public String value = "";
    }
}
