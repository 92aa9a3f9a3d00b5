/*
 * Holds the data of one disc entry on top of MediaItem, created with the DISC item kind. The
 * constructor gives most flags, collections and enum fields a starting value, while the other
 * Strings, longs and doubles keep Java defaults until their setters run. A few derived queries
 * read the fields: the credit methods walk the creditGroups map, and hasValidYear, isLent,
 * hasTitle and hasSubItems each test a single value. Getters return the stored lists and map
 * themselves, so a caller that adds to them changes this item and what those queries report. The
 * barcode is kept in the inherited originalTitle field.
 */
package app.movies.model;

import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Model for a disc entry. Collections such as categories, watched events, studios, audioTracks and
 * credit groups start empty, but subItems, tags and extras start null until set.
 */
public class DiscItem extends MediaItem {

    private String personalSortTitle;
    private String ean;
    /**
     * The constructor sets none of purchaseDate, valueDate, releaseDate, lentDue, purchasePrice
     * and valuePrice, so they read 0 until their setters run.
     */
    private long purchaseDate;
    private String valueCurrency;
    private String aspectRatio;
    private String parentalDescription;
    private String videoStandard;
    /**
     * tagsText and the tags list are separate fields with separate setters; setting one does not
     * update the other.
     */
    private String tagsText;
    private long lentDue;
    private String purchaseCurrency;
    private String notes;
    private long valueDate;
    private double purchasePrice;
    private String condition;
    private String edition;
    private long releaseDate;
    private double valuePrice;
    private String extraFeatures;
    private String purchasePlace;
    private String location;
    private List<String> tags;
    private List<DiscItem> subItems;
    private List<String> extras;
    private boolean excludedFromOnline;
    private MovieDatabase.DiscType mediaStatus;
    private int productionYear;
    private String personalTitle;
    private MovieDatabase.TrailerStatus trailerStatus;
    private String mediaType;
    private String lentTo;
    private ArrayList<String> categories;
    private ArrayList<Edition> watchedEvents;
    private boolean invisibleToFriends;
    private boolean rated;
    private boolean workAsTvSeries;
    private String subtitle;
    private boolean slipCover;
    private ArrayList<String> studios;
    private String coverType;
    private boolean inCollection;
    private List<String> alternateTitles;
    private boolean threeD;
    private ArrayList<MediaProperties> audioTracks;
    /**
     * Keyed by Integer, each value a ViewState whose getItems() holds ViewState.Bounds entries;
     * countCreditEntries adds up the sizes of these item lists, and countDistinctPersons counts
     * the distinct getEnd() values across all groups.
     */
    private HashMap<Integer, ViewState> creditGroups;
    private int parentalRating;
    /**
     * An int, not a boolean; the constructor sets 0 and setMasteredIn4K stores any value
     * unchecked.
     */
    private int masteredIn4K;
    private String seriesId;
    private String movieId;
    /**
     * Starts as "" rather than null, so getTrailerUrlText returns a non-null String until a setter
     * stores null.
     */
    private String trailerUrlText = "";
    /**
     * Has no initializer and the constructor leaves it alone, so it starts false.
     */
    private boolean specialDisc;

    /**
     * Passes the name and the DISC kind to MediaItem, then sets the starting values; fields it
     * does not touch, such as ean, notes, location and the dates and prices, keep Java defaults.
     */
    public DiscItem(String mediaName) {

        super(mediaName, MovieDatabase.ItemKind.DISC);

        // -1 keeps hasValidYear false until setProductionYear stores a positive year other than
        // the two placeholders.
        this.productionYear = -1;
        this.personalTitle = "";

        // Together with trailerUrlText starting as "", a new disc reports no trailer.
        this.trailerStatus = MovieDatabase.TrailerStatus.NO_TRAILER_EXISTS;
        this.subtitle = "";
        this.lentTo = "";
        // categories, watchedEvents, studios, alternateTitles, audioTracks and creditGroups are
        // created here so their getters and the has and count queries can read them without null
        // checks; setStudios and setAlternateTitles can still replace two of them with whatever
        // list they are given.
        this.categories = new ArrayList<>();
        this.watchedEvents = new ArrayList<>();
        this.excludedFromOnline = false;
        this.invisibleToFriends = false;
        this.rated = false;
        this.mediaType = "";
        this.inCollection = false;

        this.studios = new ArrayList<>();

        this.threeD = false;
        // Set to null explicitly; getCoverType returns null until setCoverType runs.
        this.coverType = null;
        this.mediaStatus = MovieDatabase.DiscType.UNDEFINED;

        this.slipCover = false;

        this.alternateTitles = new ArrayList<>();

        this.workAsTvSeries = false;

        this.audioTracks = new ArrayList<>();
        this.creditGroups = new HashMap<>();

        // -1 marks an unset rating; getParentalRating returns it until setParentalRating stores a
        // value.
        parentalRating = -1;

        masteredIn4K = 0;

    }

    /**
     * Null and empty both give false, so a disc whose subItems was set to an empty list still
     * reports no sub-items.
     */
    public boolean hasSubItems() {
        if ((subItems != null) && (subItems.size() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Sets the flag when any group has at least one item and keeps scanning to the end; an empty
     * map, or groups that are all empty, give false. Each value in creditGroups must be non-null,
     * since getItems() is called on it.
     */
    public boolean hasCredits() {
        boolean hasCredits = false;
        Iterator it = creditGroups.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();

            ViewState group = (ViewState)pair.getValue();

            // For groups holding 0, 0 and 2 items, only the third sets hasCredits, and the result
            // is true.
            if (group.getItems().size() > 0) {
                hasCredits = true;
            }

        }
        return hasCredits;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Null and "" both count as no personal sort title.
     */
    public boolean hasPersonalSortTitle() {
        if (TextUtils.isEmpty(personalSortTitle)) {
            return false;
        } else {
            return true;
        }
    }

    public ArrayList<MediaProperties> getAudioTracks() {
        return audioTracks;
    }

    /**
     * Reads the title through the inherited getTitle(); null and "" both count as no title.
     */
    public boolean hasTitle() {
        if (TextUtils.isEmpty(getTitle())) {
            return false;
        } else {
            return true;
        }
    }

    public String getEan() {
        return ean;
    }

    /**
     * Derived from lentTo alone; lentDue is not consulted, so a due date without a borrower name
     * still gives false. Since the constructor sets lentTo to "", a new disc is not lent.
     */
    public boolean isLent() {
        if (TextUtils.isEmpty(lentTo)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null until setSubItems runs; hasSubItems handles that case.
     */
    public List<DiscItem> getSubItems() {
        return subItems;
    }

    public boolean hasSlipCover() {
        return slipCover;
    }

    /**
     * Adds up the sizes of all groups, so an entry repeated in two groups counts twice: groups of
     * 2 and 3 items give 5.
     */
    public int countCreditEntries() {
        int numberOfCredits = 0;
        Iterator it = creditGroups.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();

            ViewState group = (ViewState)pair.getValue();

            numberOfCredits = numberOfCredits + group.getItems().size();

        }
        return numberOfCredits;
    }

    // 1900 and 1753 are placeholder years, not real release years
    public boolean hasValidYear() {
        // For example 1999 gives true, while the constructor's -1, 0 and any negative year give
        // false.
        if ((productionYear > 0) && (productionYear != 1900) && (productionYear != 1753)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gathers each bound's getEnd() value into a list, adding a value only if the list does not
     * hold it yet, and returns how many distinct values were found. For groups whose bounds end at
     * 7 and 9, and at 9, the result is 2, while countCreditEntries gives 3 for the same groups. An
     * empty map gives 0.
     */
    public int countDistinctPersons() {
        ArrayList<Integer> uniques = new ArrayList<Integer>();
        Iterator<Map.Entry<Integer, ViewState>> it = creditGroups.entrySet().iterator();
        while (it.hasNext()) {
            ViewState group = it.next().getValue();

            for (ViewState.Bounds bounds : group.getItems()) {
                // contains compares boxed Integers with equals, so equal ends from different
                // groups match; each lookup walks the whole list, so the work grows with the
                // square of the number of distinct ends.
                if (!uniques.contains(bounds.getEnd())) {
                    uniques.add(bounds.getEnd());
                }
            }

        }
        return uniques.size();
    }

    /**
     * Safe without a null check only while watchedEvents is non-null. The constructor sets it, and no
     * setter replaces it.
     */
    public boolean hasWatchedEvents() {
        if (watchedEvents.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public String getCoverType() {
        return coverType;
    }

    public List<String> getAlternateTitles() {
        return alternateTitles;
    }

    public MovieDatabase.DiscType getMediaStatus() {
        return mediaStatus;
    }

    /**
     * Returns the map itself; groups the caller adds or removes change what hasCredits,
     * countCreditEntries and countDistinctPersons report.
     */
    public HashMap<Integer, ViewState> getCreditGroups() {
        return creditGroups;
    }

    public String getTagsText() {
        return tagsText;
    }

    public String getVideoStandard() {
        return videoStandard;
    }

    public boolean isExcludedFromOnline() {
        return excludedFromOnline;
    }

    public boolean isWorkAsTvSeries() {
        return workAsTvSeries;
    }

    public int getMasteredIn4K() {
        return masteredIn4K;
    }

    public boolean isInCollection() {
        return inCollection;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPersonalSortTitle() {
        return personalSortTitle;
    }

    public String getValueCurrency() {
        return valueCurrency;
    }

    public int getParentalRating() {
        return parentalRating;
    }

    /**
     * Returns the live list; categories are added through it, since there is no setter for them.
     */
    public ArrayList<String> getCategories() {
        return categories;
    }

    public String getExtraFeatures() {
        return extraFeatures;
    }

    public boolean isInvisibleToFriends() {
        return invisibleToFriends;
    }

    public void setMediaStatus(MovieDatabase.DiscType mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public boolean isRated() {
        return rated;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public long getLentDue() {
        return lentDue;
    }

    public void setExcludedFromOnline(boolean excludedFromOnline) {
        this.excludedFromOnline = excludedFromOnline;
    }

    public String getLentTo() {
        return lentTo;
    }

    /**
     * Replaces the list created by the constructor; passing null makes getStudios return null.
     */
    public void setStudios(ArrayList<String> studios) {
        this.studios = studios;
    }

    public String getNotes() {
        return notes;
    }

    public void setWorkAsTvSeries(boolean workAsTvSeries) {
        this.workAsTvSeries = workAsTvSeries;
    }

    public String getPurchasePlace() {
        return purchasePlace;
    }

    public void setProductionYear(int productionYear) {
        this.productionYear = productionYear;
    }

    public String getCondition() {
        return condition;
    }

    public void setInCollection(boolean inCollection) {
        this.inCollection = inCollection;
    }

    public long getValueDate() {
        return valueDate;
    }

    public void setInvisibleToFriends(boolean invisibleToFriends) {
        this.invisibleToFriends = invisibleToFriends;
    }

    public String getEdition() {
        return edition;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setCoverType(String coverType) {
        this.coverType = coverType;
    }

    public String getPurchaseCurrency() {
        return purchaseCurrency;
    }

    public void setTagsText(String tagsText) {
        this.tagsText = tagsText;
    }

    public String getLocation() {
        return location;
    }

    public void setVideoStandard(String videoStandard) {
        this.videoStandard = videoStandard;
    }

    public String getPersonalTitle() {
        return personalTitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The barcode has no field of its own: it is read from the inherited originalTitle field, so
     * it shares storage with whatever MediaItem keeps there.
     */
    public String getBarcode() {
        return originalTitle;
    }

    public void setPersonalSortTitle(String personalSortTitle) {
        this.personalSortTitle = personalSortTitle;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public double getValuePrice() {
        return valuePrice;
    }

    public void setValueCurrency(String valueCurrency) {
        this.valueCurrency = valueCurrency;
    }

    /**
     * Returns the live list; watched events are added through it, since there is no setter for
     * them.
     */
    public ArrayList<Edition> getWatchedEvents() {
        return watchedEvents;
    }

    public void setExtraFeatures(String extraFeatures) {
        this.extraFeatures = extraFeatures;
    }

    public int getProductionYear() {
        return productionYear;
    }

    public void setLentTo(String lentTo) {
        this.lentTo = lentTo;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPurchasePlace(String purchasePlace) {
        this.purchasePlace = purchasePlace;
    }

    public ArrayList<String> getStudios() {
        return studios;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public MovieDatabase.TrailerStatus getTrailerStatus() {
        return trailerStatus;
    }

    public void setPurchaseCurrency(String purchaseCurrency) {
        this.purchaseCurrency = purchaseCurrency;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public List<String> getExtras() {
        return extras;
    }

    public void setPersonalTitle(String personalTitle) {
        this.personalTitle = personalTitle;
    }

    public String getParentalDescription() {
        return parentalDescription;
    }

    /**
     * Overwrites the inherited originalTitle field; any code reading originalTitle afterwards sees
     * the barcode.
     */
    public void setBarcode(String barcode) {
        this.originalTitle = barcode;
    }

    public boolean is3D() {
        return threeD;
    }

    public void setParentalDescription(String parentalDescription) {
        this.parentalDescription = parentalDescription;
    }

    public void setTrailerStatus(MovieDatabase.TrailerStatus trailerStatus) {
        this.trailerStatus = trailerStatus;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Stores the given ArrayList in place of the constructor's empty list; null makes
     * getAlternateTitles return null.
     */
    public void setAlternateTitles(ArrayList<String> strings) {
        this.alternateTitles = strings;
    }

    public void setMasteredIn4K(int masteredIn4K) {
        this.masteredIn4K = masteredIn4K;
    }

    public void setParentalRating(int parentalRating) {
        this.parentalRating = parentalRating;
    }

    public void setSlipCover(boolean slipCover) {
        this.slipCover = slipCover;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public void set3D(boolean threeD) {
        this.threeD = threeD;
    }

    /**
     * Stores the list as given; an empty list still leaves hasSubItems false.
     */
    public void setSubItems(List<DiscItem> subItems) {
        this.subItems = subItems;
    }

    public void setValuePrice(double valuePrice) {
        this.valuePrice = valuePrice;
    }

    public void setLentDue(long lentDue) {
        this.lentDue = lentDue;
    }

    public void setValueDate(long valueDate) {
        this.valueDate = valueDate;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setExtras(List<String> extras) {
        this.extras = extras;
    }

    /**
     * Has an empty body; the flag is neither stored nor used.
     */
    public void ignoreFlag(boolean flag) {
    }

    /**
     * The server id of the TV series this disc belongs to (null when none).
     */
    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    /**
     * The server id of the movie on this disc (null when none).
     */
    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    /**
     * The disc's trailer: an mp4 url or a YouTube id, as getTrailerStatus() tells.
     */
    public String getTrailerUrlText() {
        return trailerUrlText;
    }

    /**
     * Does not change trailerStatus, so the status and the text are set separately.
     */
    public void setTrailerUrlText(String trailerUrlText) {
        this.trailerUrlText = trailerUrlText;
    }

    /**
     * A personal title (the service's Personal flag, column _personal): made by the user, not a title of the global database.
     */
    public boolean isSpecialDisc() {
        return specialDisc;
    }

    public void setSpecialDisc(boolean specialDisc) {
        this.specialDisc = specialDisc;
    }
}
