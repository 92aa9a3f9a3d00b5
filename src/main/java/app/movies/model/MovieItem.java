package app.movies.model;

import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Model for a movie entry. Numeric fields default to -1 to mean unset, strings to "", and
 * collections to empty, so getters return null only for originalTitle2 and country2.
 */
public class MovieItem extends MediaItem {

    private String originalTitle2;
    private String country2;
    private boolean excludedFromOnline = false;
    private String recordStatus = "";
    /**
     * releaseDate and releaseTimestamp are separate fields with their own setters. Nothing here
     * keeps them in sync.
     */
    private long releaseDate = -1L;
    private long releaseTimestamp = -1L;
    private int ageRating = -1;
    private String subtitleLanguage = "";
    private Map<String, String> extraFields = new HashMap<>();
    private ArrayList<String> productionCompanies = new ArrayList<>();
    private ArrayList<String> writers = new ArrayList<>();
    private ArrayList<String> cast = new ArrayList<>();
    private String tagline2 = "";
    private String trailerUrl = "";
    /**
     * duration, runtimeSeconds and durationMs are three independent fields, and each defaults to
     * -1. Setting one does not update the others.
     */
    private long duration = -1L;
    private String website = "";
    private String director = "";
    private boolean locked = false;
    private boolean owned = false;
    private boolean invisibleToFriends = false;
    private boolean special = false;
    private boolean favorite = false;
    private String notes = "";
    private String location = "";
    private String category3 = "";
    private long runtimeSeconds = -1L;
    /**
     * Both ratings use -1.0 for unrated, so a real rating of 0 stays distinct from unset.
     */
    private double purchasePrice = -1.0;
    private String audioFormat = "";
    private String videoFormat = "";
    private long sizeBytes = -1L;
    private double userRating = -1.0;
    private String plot2 = "";
    private String spokenLanguage = "";
    /**
     * Public and has no accessor, so callers read and write it directly.
     */
    public String resolution = "";
    private String aspectRatio = "";
    private String frameRate = "";
    private String codec = "";
    private String container = "";
    private ArrayList<String> categories = new ArrayList<>();
    private ArrayList<Edition> watchedEvents = new ArrayList<>();
    private String bitrate = "";
    private long durationMs = -1L;
    private long sampleRate = -1L;
    private int trackCount = -1;
    private String encoding = "";
    private String purchaseCurrency = "";
    private String distributor = "";
    private long boxOffice = -1L;
    private String dubbing = "";
    private String language = "";
    private String imdbId = "";
    private String edition = "";
    private String selectedCountry = "";
    private String sourceUrl = "";
    private long addedDate = -1L;
    private String valueCurrency = "";
    private String posterUrl = "";
    private String ean = "";
    private String studio = "";
    private long budget = -1L;
    private long fileSize3 = -1L;
    /**
     * Defaults to -1 here, unlike DiscItem, which starts at 0.
     */
    private int sortOrder = -1;
    private String country = "";
    private String backdropUrl = "";
    private ArrayList<String> languages = new ArrayList<>();
    private boolean adult = false;
    private String personalSortTitle = "";
    private long purchaseDate = -1L;
    private String pathType = "";
    /**
     * The personal type text of the movie (Personal/Type, column _type).
     */
    public String type = "";
    private String posterHash = "";
    private long personalDataChanged = -1L;
    private boolean checked = false;
    private boolean discConnected = false;
    private String parentalDescription = "";
    private long countryDataChanged = -1L;
    private String alternativeSortTitle = "";
    private String localTrailer = "";

    public MovieItem(String mediaName) {

        super(mediaName, MovieDatabase.ItemKind.MOVIE);

    }

    public void setSubtitleLanguage(String subtitleLanguage) {
        this.subtitleLanguage = subtitleLanguage;
    }

    public String getLocation() {
        return location;
    }

    public void setSpokenLanguage(String spokenLanguage) {
        this.spokenLanguage = spokenLanguage;
    }

    public String getTagline2() {
        return tagline2;
    }

    public boolean isExcludedFromOnline() {
        return excludedFromOnline;
    }

    public String getPlot2() {
        return plot2;
    }

    public void setTrailerUrl(String trailerUrl) {
        this.trailerUrl = trailerUrl;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public double getUserRating() {
        return userRating;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public ArrayList<Edition> getWatchedEvents() {
        return watchedEvents;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public ArrayList<String> getProductionCompanies() {
        return productionCompanies;
    }

    public void setFrameRate(String frameRate) {
        this.frameRate = frameRate;
    }

    public ArrayList<String> getWriters() {
        return writers;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public int getAgeRating() {
        return ageRating;
    }

    public void setCategory3(String category3) {
        this.category3 = category3;
    }

    public Map<String, String> getExtraFields() {
        return extraFields;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public long getReleaseTimestamp() {
        return releaseTimestamp;
    }

    public void setVideoFormat(String videoFormat) {
        this.videoFormat = videoFormat;
    }

    public ArrayList<String> getCast() {
        return cast;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getOriginalTitle2() {
        return originalTitle2;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getCountry2() {
        return country2;
    }

    public void setTagline2(String tagline2) {
        this.tagline2 = tagline2;
    }

    /**
     * Null and "" both count as no trailer.
     */
    public boolean hasTrailerUrl() {
        if (TextUtils.isEmpty(trailerUrl)) {
            return false;
        } else {
            return true;
        }
    }

    public void setPlot2(String plot2) {
        this.plot2 = plot2;
    }

    /**
     * Relies on watchedEvents never being null. It is initialised at declaration and has no setter.
     */
    public boolean hasWatchedEvents() {
        return watchedEvents.size() > 0;
    }

    public void setRecordStatus(String recordStatus) {
        this.recordStatus = recordStatus;
    }

    public String getDubbing() {
        return dubbing;
    }

    public String getDistributor() {
        return distributor;
    }

    public String getLanguage() {
        return language;
    }

    public String getEdition() {
        return edition;
    }

    public String getImdbId() {
        return imdbId;
    }

    public String getSelectedCountry() {
        return selectedCountry;
    }

    public String getStudio() {
        return studio;
    }

    public long getFileSize3() {
        return fileSize3;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getCountry() {
        return country;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public long getBudget() {
        return budget;
    }

    public void setExcludedFromOnline(boolean excludedFromOnline) {
        this.excludedFromOnline = excludedFromOnline;
    }

    public String getBackdropUrl() {
        return backdropUrl;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public String getSubtitleLanguage() {
        return subtitleLanguage;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public String getContainer() {
        return container;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public void setInvisibleToFriends(boolean invisibleToFriends) {
        this.invisibleToFriends = invisibleToFriends;
    }

    public boolean isAdult() {
        return adult;
    }

    /**
     * Returns the recordStatus field. The getter name differs from the field name.
     */
    public String getStatus() {
        return recordStatus;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public String getSpokenLanguage() {
        return spokenLanguage;
    }

    public void setBoxOffice(long boxOffice) {
        this.boxOffice = boxOffice;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setValueCurrency(String valueCurrency) {
        this.valueCurrency = valueCurrency;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setRuntimeSeconds(long runtimeSeconds) {
        this.runtimeSeconds = runtimeSeconds;
    }

    public boolean isInvisibleToFriends() {
        return invisibleToFriends;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public long getDuration() {
        return duration;
    }

    public void setReleaseTimestamp(long releaseTimestamp) {
        this.releaseTimestamp = releaseTimestamp;
    }

    public String getTrailerUrl() {
        return trailerUrl;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getDirector() {
        return director;
    }

    public void setPurchaseCurrency(String purchaseCurrency) {
        this.purchaseCurrency = purchaseCurrency;
    }

    public String getNotes() {
        return notes;
    }

    public void setDubbing(String dubbing) {
        this.dubbing = dubbing;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setDistributor(String distributor) {
        this.distributor = distributor;
    }

    public String getFrameRate() {
        return frameRate;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCodec() {
        return codec;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getCategory3() {
        return category3;
    }

    public void setImdbId(String imdbId) {
        this.imdbId = imdbId;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    public void setSelectedCountry(String selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    public long getRuntimeSeconds() {
        return runtimeSeconds;
    }

    public void setStudio(String studio) {
        this.studio = studio;
    }

    public String getVideoFormat() {
        return videoFormat;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setBackdropUrl(String backdropUrl) {
        this.backdropUrl = backdropUrl;
    }

    public String getWebsite() {
        return website;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public long getAddedDate() {
        return addedDate;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getValueCurrency() {
        return valueCurrency;
    }

    public String getEan() {
        return ean;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    /**
     * Writes the same frameRate field as setFrameRate. The two setters are interchangeable.
     */
    public void setFrameRate2(String frameRate) {
        this.frameRate = frameRate;
    }

    public String getBitrate() {
        return bitrate;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPurchaseCurrency() {
        return purchaseCurrency;
    }

    /**
     * Returns the live list, so additions made by the caller are seen by hasLanguage.
     */
    public ArrayList<String> getLanguagesList() {
        return this.languages;
    }

    public long getBoxOffice() {
        return boxOffice;
    }

    public void setOriginalTitle2(String originalTitle2) {
        this.originalTitle2 = originalTitle2;
    }

    public void setCountry2(String country2) {
        this.country2 = country2;
    }

    public void setUserRating(double userRating) {
        this.userRating = userRating;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public void setAddedDate(long addedDate) {
        this.addedDate = addedDate;
    }

    public void setAgeRating(int ageRating) {
        this.ageRating = ageRating;
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setFileSize3(long fileSize3) {
        this.fileSize3 = fileSize3;
    }

    public void setBudget(long budget) {
        this.budget = budget;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Returns false whenever the inherited language name is "en", whatever the argument is.
     * Otherwise it does an exact, case-sensitive lookup in the languages list. Throws if
     * getLanguageName() returns null.
     */
    public boolean hasLanguage(String s) {
        if (getLanguageName().equals("en")) {
            return false;
        }
        return getLanguagesList().contains(s);
    }

    /**
     * Accepts and discards the params. Nothing is stored.
     */
    public void ignoreRequestParams(RequestParams params) {
    }

    public void reserveText(String r) {
    }

    public void reserveName(String r) {
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getPersonalSortTitle() {
        return personalSortTitle;
    }

    public void setPersonalSortTitle(String personalSortTitle) {
        this.personalSortTitle = personalSortTitle;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public String getPosterHash() {
        return posterHash;
    }

    public void setPosterHash(String posterHash) {
        this.posterHash = posterHash;
    }

    public long getPersonalDataChanged() {
        return personalDataChanged;
    }

    public void setPersonalDataChanged(long personalDataChanged) {
        this.personalDataChanged = personalDataChanged;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isDiscConnected() {
        return discConnected;
    }

    public void setDiscConnected(boolean discConnected) {
        this.discConnected = discConnected;
    }

    public String getParentalDescription() {
        return parentalDescription;
    }

    public void setParentalDescription(String parentalDescription) {
        this.parentalDescription = parentalDescription;
    }

    public long getCountryDataChanged() {
        return countryDataChanged;
    }

    public void setCountryDataChanged(long countryDataChanged) {
        this.countryDataChanged = countryDataChanged;
    }

    public String getAlternativeSortTitle() {
        return alternativeSortTitle;
    }

    public void setAlternativeSortTitle(String alternativeSortTitle) {
        this.alternativeSortTitle = alternativeSortTitle;
    }

    public String getLocalTrailer() {
        return localTrailer;
    }

    public void setLocalTrailer(String localTrailer) {
        this.localTrailer = localTrailer;
    }
}
