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
    private long startTime;
    private String network;
    private long endTime;
    private String statusText;
    private long episodeLength;
    private String countryName;
    private String genre;
    private String airTime;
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

    public long getEpisodeLength() {
        return episodeLength;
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

    public long getStartTime() {
        return startTime;
    }

    public String getAirTime() {
        return airTime;
    }

    public long getEndTime() {
        return endTime;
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

    public void setEpisodeLength(long episodeLength) {
        this.episodeLength = episodeLength;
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

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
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
     * Returns true only when the day exactly matches one comma-separated entry of airTime. Entries
     * are not trimmed, so "Mon, Tue" matches "Mon" but not "Tue". An empty or null airTime gives
     * false.
     */
    public boolean hasAirDay(String day) {

        String airTimes = this.getAirTime();

        if (TextUtils.isEmpty(airTimes)) {
            return false;
        }

        // Any item whose language name is "en" never matches, even when the day appears in
        // airTime.
        if (getLanguageName().equals("en")) {
            return false;
        }

        String[] dayStr = airTimes.split(",");

        for(String d1 : dayStr) {

            if (d1.equals(day)) {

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
