package app.movies.model;

import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Model for a TV series entry. The int and long fields default to 0 and the Strings to null, apart
 * from the public personal text fields, which the constructor sets to "".
 */
public class SeriesItem extends MediaItem {

    private int collectedSeasonCount;
    private long discRunningTime;
    private String network;
    private long firstAired;
    private String statusText;
    private long airTime;
    private String countryName;
    private String genre;
    private String englishFields;
    private int totalSeasonCount;
    private int collectedEpisodeCount;
    private int totalEpisodeCount;
    private String selectedCountry;

    /**
     * These public fields are accessed directly. There are no getters or setters.
     */
    public boolean hasFinished;

    public ArrayList<HashMap<String, String>> episodeRows;

    private ArrayList<String> tags;

    public String notes;
    public String personalTags;
    public String personalTitle;
    public String personalSortTitle;
    public String personalType;

    public boolean invisibleToFriends;
    public boolean excludedFromOnline;

    public SeriesItem(String mediaName) {

        super(mediaName, MovieDatabase.ItemKind.TV_SERIES);

        this.hasFinished = false;
        this.tags = new ArrayList<String>();

        this.notes = "";
        this.personalTags = "";
        this.personalTitle = "";
        this.personalSortTitle = "";
        this.personalType = "";

        this.invisibleToFriends = false;
        this.excludedFromOnline = false;

    }

    public long getAirTime() {
        return airTime;
    }

    public int getCollectedSeasonCount() {
        return collectedSeasonCount;
    }

    public int getTotalEpisodeCount() {
        return totalEpisodeCount;
    }

    public int getCollectedEpisodeCount() {
        return collectedEpisodeCount;
    }

    public int getTotalSeasonCount() {
        return totalSeasonCount;
    }

    public String getGenre() {
        return genre;
    }

    public long getDiscRunningTime() {
        return discRunningTime;
    }

    public String getEnglishFields() {
        return englishFields;
    }

    public long getFirstAired() {
        return firstAired;
    }

    public String getNetwork() {
        return network;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    /**
     * Stores the value in this class's own field rather than through the parent, so getCountryName
     * here returns only what this setter stored.
     */
    @Override
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCollectedSeasonCount(int collectedSeasonCount) {
        this.collectedSeasonCount = collectedSeasonCount;
    }

    public void setAirTime(long airTime) {
        this.airTime = airTime;
    }

    public void setCollectedEpisodeCount(int collectedEpisodeCount) {
        this.collectedEpisodeCount = collectedEpisodeCount;
    }

    /**
     * The number of seasons of the series, with or without collected episodes.
     */
    public void setTotalSeasonCount(int totalSeasonCount) {
        this.totalSeasonCount = totalSeasonCount;
    }

    @Override
    public String getCountryName() {
        return countryName;
    }

    public String getStatus() {
        return statusText;
    }

    /**
     * The country the series' data was loaded for (Country, column country_country_name).
     */
    public String getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(String selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    public void setDiscRunningTime(long discRunningTime) {
        this.discRunningTime = discRunningTime;
    }

    public void setFirstAired(long firstAired) {
        this.firstAired = firstAired;
    }

    public void setEnglishFields(String englishFields) {
        this.englishFields = englishFields;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setTotalEpisodeCount(int totalEpisodeCount) {
        this.totalEpisodeCount = totalEpisodeCount;
    }

    /**
     * Returns true only when the field name exactly matches one comma-separated entry of
     * englishFields (the names of the fields taken from the English part). Entries are not trimmed,
     * so "title, description" matches "title" but not "description". An empty or null
     * englishFields gives false.
     */
    public boolean isFromEnglishPart(String fieldName) {

        String airTimes = this.getEnglishFields();

        if (TextUtils.isEmpty(airTimes)) {
            return false;
        }

        // Any item whose language name is "en" never matches, even when the field name appears in
        // englishFields.
        if ("en".equals(getLanguageName())) {
            return false;
        }

        String[] dayStr = airTimes.split(",");

        for(String d1 : dayStr) {

            if (d1.equals(fieldName)) {

                return true;

            }
        }

        return false;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * The ignore* methods accept a value and discard it.
     */
    public void ignoreLong(long value) {
    }

    public void ignoreLongAlt(long valueAlt) {
    }

    public void ignoreInt(int numValue) {
    }

    public void ignoreIntAlt(int numValueAlt) {
    }

    public void ignoreTitle(String title) {
    }

    public void ignoreSubtitle(String subtitle) {
    }

    public void ignoreNote(String note) {
    }
}
