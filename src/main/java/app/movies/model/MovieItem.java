/*
 * Holds the data of one movie entry on top of MediaItem, created with the MOVIE item kind. Nearly
 * every field gets its starting value at declaration: -1 for unknown numbers and dates, "" for
 * text, false for flags and empty collections, so getters return those values until setters run.
 * The collections have no setters; callers fill the lists and the map that the getters return.
 * isLent, hasWatchedEvents and hasLanguage derive their answers from the stored fields, and a few
 * methods accept arguments and do nothing with them.
 */
package app.movies.model;

import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MovieItem extends MediaItem {

    /**
     * originalTitle2 and country2 are the only fields without an initializer, so getOriginalTitle2
     * and getCountry2 return null until set.
     */
    private String originalTitle2;
    private String country2;
    /**
     * All boolean flags start false, so a new movie is not excluded, locked, owned, hidden from
     * friends, special, favorite, adult, checked or disc-connected.
     */
    private boolean excludedFromOnline = false;
    private String recordStatus = "";
    /**
     * releaseDate and releaseTimestamp are separate values with separate setters; setting one
     * leaves the other at -1.
     */
    private long releaseDate = -1L;
    private long releaseTimestamp = -1L;
    private int productionYear = -1;
    private String subtitleLanguage = "";
    /**
     * Has no setter; callers put entries into the map returned by getExtraFields.
     */
    private Map<String, String> extraFields = new HashMap<>();
    /**
     * productionCompanies, writers and cast have getters only, so they are filled by adding to the
     * returned lists.
     */
    private ArrayList<String> productionCompanies = new ArrayList<>();
    private ArrayList<String> writers = new ArrayList<>();
    private ArrayList<String> cast = new ArrayList<>();
    private String tagline2 = "";
    /**
     * "" means not lent: isLent tests this field with TextUtils.isEmpty.
     */
    private String lentTo = "";
    private long revenue = -1L;
    private String website = "";
    private String personalTitle = "";
    private boolean locked = false;
    private boolean owned = false;
    private boolean invisibleToFriends = false;
    private boolean special = false;
    private boolean favorite = false;
    private String notes = "";
    private String location = "";
    private String category3 = "";
    private long lentDue = -1L;
    /**
     * Prices start at -1.0 rather than 0, so a stored price of 0 stays distinct from no price at
     * all.
     */
    private double purchasePrice = -1.0;
    private String audioFormat = "";
    private String videoFormat = "";
    private long sizeBytes = -1L;
    private double valuePrice = -1.0;
    private String plot2 = "";
    private String spokenLanguage = "";
    /**
     * Public and without accessors; code reads and writes it directly.
     */
    public String resolution = "";
    private String aspectRatio = "";
    private String youtubeTrailerId = "";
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
    private String purchasePlace = "";
    private long valueDate = -1L;
    private String dubbing = "";
    /**
     * tags is one String here, not a list; setTags stores the text as given.
     */
    private String tags = "";
    private String imdbId = "";
    private String edition = "";
    private String selectedCountry = "";
    private String sourceUrl = "";
    private long addedDate = -1L;
    private String valueCurrency = "";
    private String condition = "";
    private String ean = "";
    private String studio = "";
    private long budget = -1L;
    /**
     * fileSize3 and sizeBytes are independent fields, each -1 until its own setter runs.
     */
    private long fileSize3 = -1L;
    private int parentalRating = -1;
    private String country = "";
    private String backdropUrl = "";
    /**
     * hasLanguage searches this list; it starts empty and is filled through getLanguagesList().
     */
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
    /**
     * personalDataChanged and countryDataChanged start at -1 until set, like the other long
     * values.
     */
    private long personalDataChanged = -1L;
    private boolean checked = false;
    private boolean discConnected = false;
    private String parentalDescription = "";
    private long countryDataChanged = -1L;
    private String alternativeSortTitle = "";
    private String localTrailer = "";

    /**
     * Only calls the MediaItem constructor; the field initializers above run after that call
     * returns and supply every starting value.
     */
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

    public void setLentTo(String lentTo) {
        this.lentTo = lentTo;
    }

    /**
     * Returns -1 until setSizeBytes runs.
     */
    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public double getValuePrice() {
        return valuePrice;
    }

    public void setPersonalTitle(String personalTitle) {
        this.personalTitle = personalTitle;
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

    public void setYoutubeTrailerId(String youtubeTrailerId) {
        this.youtubeTrailerId = youtubeTrailerId;
    }

    public ArrayList<String> getWriters() {
        return writers;
    }

    /**
     * Returns -1 until setReleaseDate runs; getReleaseTimestamp reads a different field.
     */
    public long getReleaseDate() {
        return releaseDate;
    }

    /**
     * Returns -1 until setProductionYear runs; whatever year is stored comes back as is, with no
     * range check.
     */
    public int getProductionYear() {
        return productionYear;
    }

    public void setCategory3(String category3) {
        this.category3 = category3;
    }

    /**
     * Returns the live map, the only way to add extra fields.
     */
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
     * lentDue plays no part; a null or "" lentTo gives false, so a new movie is not lent.
     */
    public boolean isLent() {
        if (TextUtils.isEmpty(lentTo)) {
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

    public String getPurchasePlace() {
        return purchasePlace;
    }

    public String getTags() {
        return tags;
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

    /**
     * Returns -1 until setParentalRating runs.
     */
    public int getParentalRating() {
        return parentalRating;
    }

    public String getCountry() {
        return country;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    /**
     * Budget and revenue read -1 until set, so 0 remains a real amount.
     */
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
     * Returns the field written by setRecordStatus; there is no getRecordStatus, and recordStatus
     * starts as "".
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

    public void setValueDate(long valueDate) {
        this.valueDate = valueDate;
    }

    /**
     * Reads the flag written by setSpecial, which starts false.
     */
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

    public void setRevenue(long revenue) {
        this.revenue = revenue;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLentDue(long lentDue) {
        this.lentDue = lentDue;
    }

    public boolean isInvisibleToFriends() {
        return invisibleToFriends;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public long getRevenue() {
        return revenue;
    }

    public void setReleaseTimestamp(long releaseTimestamp) {
        this.releaseTimestamp = releaseTimestamp;
    }

    public String getLentTo() {
        return lentTo;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getPersonalTitle() {
        return personalTitle;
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

    public void setPurchasePlace(String purchasePlace) {
        this.purchasePlace = purchasePlace;
    }

    /**
     * Returns the value from whichever of setYoutubeTrailerId and setFrameRate2 ran last.
     */
    public String getYoutubeTrailerId() {
        return youtubeTrailerId;
    }

    public void setTags(String tags) {
        this.tags = tags;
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

    public long getLentDue() {
        return lentDue;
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

    public String getCondition() {
        return condition;
    }

    /**
     * Writes the same youtubeTrailerId field as setYoutubeTrailerId. The two setters are interchangeable.
     */
    public void setFrameRate2(String youtubeTrailerId) {
        this.youtubeTrailerId = youtubeTrailerId;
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
     * Returns the list itself, so callers add languages here; hasLanguage reads the same list.
     */
    public ArrayList<String> getLanguagesList() {
        return this.languages;
    }

    public long getValueDate() {
        return valueDate;
    }

    public void setOriginalTitle2(String originalTitle2) {
        this.originalTitle2 = originalTitle2;
    }

    public void setCountry2(String country2) {
        this.country2 = country2;
    }

    public void setValuePrice(double valuePrice) {
        this.valuePrice = valuePrice;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public void setAddedDate(long addedDate) {
        this.addedDate = addedDate;
    }

    public void setProductionYear(int productionYear) {
        this.productionYear = productionYear;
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

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setParentalRating(int parentalRating) {
        this.parentalRating = parentalRating;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Returns false whenever the inherited language name is "en", whatever the argument is.
     * Otherwise it does an exact, case-sensitive lookup in the languages list.
     */
    public boolean hasLanguage(String s) {
        if ("en".equals(getLanguageName())) {
            return false;
        }
        // With languages ["de", "fr"] and a language name other than "en", hasLanguage("fr") gives
        // true and hasLanguage("it") false; while the list is still empty, every argument gives
        // false.
        return getLanguagesList().contains(s);
    }

    /**
     * Empty body; the params object is neither read nor stored.
     */
    public void ignoreRequestParams(RequestParams params) {
    }

    /**
     * Empty body; the text is discarded.
     */
    public void reserveText(String r) {
    }

    /**
     * Empty body; the name is discarded.
     */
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

    /**
     * Starts as "" and is stored as given by setPathType.
     */
    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    /**
     * Starts as "" until setPosterHash runs.
     */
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

    /**
     * Separate from personalSortTitle; each has its own setter and starts as "".
     */
    public String getAlternativeSortTitle() {
        return alternativeSortTitle;
    }

    public void setAlternativeSortTitle(String alternativeSortTitle) {
        this.alternativeSortTitle = alternativeSortTitle;
    }

    /**
     * Separate from youtubeTrailerId; both start as "" and are set independently.
     */
    public String getLocalTrailer() {
        return localTrailer;
    }

    public void setLocalTrailer(String localTrailer) {
        this.localTrailer = localTrailer;
    }
}
