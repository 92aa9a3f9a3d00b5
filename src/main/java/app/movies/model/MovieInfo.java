/*
 * Holds one movie's catalogue data as plain state: private fields reached through getters and
 * setters, plus a few public fields read and written directly. The constructor gives the media
 * info and each list field a fresh empty object, so a new instance returns non-null lists until a
 * setter replaces one. Getters hand back the stored list itself, not a copy, so a caller that adds
 * to or clears it changes this object. Setters store what they are given with no checks. Scalar
 * fields start at Java defaults: null strings, zero numbers and false flags.
 */
package app.movies.model;

import java.util.ArrayList;

public class MovieInfo {

    private String name;
    private String url;
    private String director;
    private String plot;
    private String title;
    private String displayName;
    private String copyright;
    private ArrayList<SortOption> covers;
    private int sequence;
    private String releaseDate;
    private String language;
    private String summary;
    private String country;
    private double rating;
    private long fileSize;
    private int duration;
    private ArrayList<Language> languages;
    private ArrayList<DisplayDefaults> genres;
    private String keyword;
    private int runtime;
    private ArrayList<String> keywords;
    private int episodeCount;
    private String tagline;
    private String subtitle;
    private boolean locked;
    private String originalName;
    private String shortName;
    private String originalTitle;
    private String sortTitle;
    private String path;
    private String category;
    private String extraInfo;
    /**
     * Read through isNew() and written through setNew(); the getter has the same name as the
     * field.
     */
    private boolean isNew;
    private boolean watched;
    private boolean hidden;
    private String description;
    private String author;
    private String summaryShort;
    private boolean downloaded;
    private boolean owned;
    private String originalLanguage;
    private String sourcePath;
    private String mediaPath;
    private String code;
    private String studio;
    private String writer;
    private String producer;
    private String certification;
    private String coverUrl;
    private String posterUrl;
    private String genre;
    /**
     * Assigned only through the private setMediaInfo, which in this class only the constructor
     * calls, so it stays the instance created there; callers can still change that object's
     * contents through getMediaInfo.
     */
    private MediaInfo mediaInfo;
    private String label;
    private ArrayList<MediaProperties> audioTracks;
    private ArrayList<ViewState> actors;
    private ArrayList<String> tags;
    private String actorsText;

    /**
     * Unlike the private fields above, these public fields have no accessors and are read and
     * written directly.
     */
    public String flag;
    /**
     * Edition implements Comparable, so Collections.sort on this list orders entries by order,
     * then title, subtitle and filename.
     */
    public ArrayList<Edition> editions;
    public boolean selected;
    public String notes;
    public boolean cached;
    public boolean enabled;
    public boolean hasPoster;
    /**
     * Private with getSourceUrl and setSourceUrl, even though it sits among the public fields.
     */
    private String sourceUrl;
    public String homepage;
    /**
     * Created once here, with no setter, so getSettings always returns this same object and never
     * null.
     */
    private ImageUrls settings = new ImageUrls();
    public String tmdbKey;
    public String imageUrl;

    /**
     * Allocating every list up front lets callers add to getCovers(), getTags() and the like on a
     * fresh object without a null check; a later setter call with null removes that guarantee for
     * that field only.
     */
    public MovieInfo() {
        setMediaInfo(new MediaInfo());
        setCovers(new ArrayList<SortOption>());
        setAudioTracks(new ArrayList<MediaProperties>());
        setGenres(new ArrayList<DisplayDefaults>());
        setActors(new ArrayList<ViewState>());
        setLanguages(new ArrayList<Language>());
        setKeywords(new ArrayList<String>());
        setTags(new ArrayList<String>());
        // editions has no setter, so it is assigned directly; being public, callers can still
        // replace it.
        editions = new ArrayList<Edition>();
    }

    public void setLanguage(String value) { this.language = value; }

    public boolean isOwned() { return owned; }

    public String getCode() { return code; }

    public void setName(String value) { this.name = value; }

    public String getMediaPath() { return mediaPath; }

    public void setUrl(String value) { this.url = value; }

    public void setDirector(String value) { this.director = value; }

    public void setPlot(String value) { this.plot = value; }

    /**
     * title, name, displayName, shortName, originalTitle and sortTitle are independent fields;
     * none is derived from another here, so each must be set on its own.
     */
    public String getTitle() { return title; }

    public String getDisplayName() { return displayName; }

    public void setCopyright(String value) { this.copyright = value; }

    /**
     * Returns the stored list, so changes made through it show up in later getCovers() calls.
     */
    public ArrayList<SortOption> getCovers() { return covers; }

    public int getSequence() { return sequence; }

    public String getReleaseDate() { return releaseDate; }

    public String getLanguage() { return language; }

    public String getSummary() { return summary; }

    public String getCountry() { return country; }

    public double getRating() { return rating; }

    public long getFileSize() { return fileSize; }

    public int getDuration() { return duration; }

    public String getName() { return name; }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public ArrayList<DisplayDefaults> getGenres() {
        return genres;
    }

    /**
     * The single keyword string is kept apart from the keywords list; setting one does not change
     * the other.
     */
    public String getKeyword() {
        return keyword;
    }

    public String getUrl() {
        return url;
    }

    public String getDirector() {
        return director;
    }

    /**
     * runtime and duration are separate int fields; setting one leaves the other unchanged.
     */
    public void setRuntime(int value) {
        this.runtime = value;
    }

    public ArrayList<String> getKeywords() {
        return keywords;
    }

    public void setEpisodeCount(int value) {
        this.episodeCount = value;
    }

    public String getPlot() {
        return plot;
    }

    public void setActorsText(String value) { this.actorsText = value; }

    public String getTagline() {
        return tagline;
    }

    /**
     * actorsText is a plain string kept apart from the actors list; neither setter updates the
     * other.
     */
    public String getActorsText() { return actorsText; }

    public String getSubtitle() { return subtitle; }

    /**
     * Replaces the list reference; the old list is not merged or copied, and null is stored as
     * given.
     */
    public void setLanguages(ArrayList<Language> value) {
        this.languages = value;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getRuntime() {
        return runtime;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setKeywords(ArrayList<String> value) {
        this.keywords = value;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getShortName() {
        return shortName;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public void setSummaryShort(String value) {
        this.summaryShort = value;
    }

    public String getDescription() { return description; }

    public void setAuthor(String value) {
        this.author = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setProducer(String value) {
        this.producer = value;
    }

    public void setWriter(String value) {
        this.writer = value;
    }

    public boolean isDownloaded() { return downloaded; }

    public String getSummaryShort() {
        return summaryShort;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getStudio() {
        return studio;
    }

    public void setMediaPath(String value) {
        this.mediaPath = value;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getProducer() {
        return producer;
    }

    public String getWriter() {
        return writer;
    }

    public void setReleaseDate(String value) {
        this.releaseDate = value;
    }

    /**
     * Private, so outside code cannot swap the MediaInfo object, only change the one getMediaInfo
     * returns.
     */
    private void setMediaInfo(MediaInfo value) {
        this.mediaInfo = value;
    }

    public String getCategory() {
        return category;
    }

    public void setSummary(String value) {
        this.summary = value;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setKeyword(String value) {
        this.keyword = value;
    }

    public int getEpisodeCount() {
        return episodeCount;
    }

    public boolean isWatched() {
        return watched;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setTagline(String value) {
        this.tagline = value;
    }

    public void setSubtitle(String value) {
        this.subtitle = value;
    }

    public String getGenre() {
        return genre;
    }

    public void setOriginalName(String value) {
        this.originalName = value;
    }

    public String getSourceUrl() { return sourceUrl; }

    public void setSequence(int value) {
        this.sequence = value;
    }

    public void setDuration(int value) {
        this.duration = value;
    }

    public void setOwned(boolean value) { this.owned = value; }

    public void setShortName(String value) {
        this.shortName = value;
    }

    public void setOriginalTitle(String value) {
        this.originalTitle = value;
    }

    /**
     * posterUrl, coverUrl and the public imageUrl are separate fields, and setting one does not
     * change hasPoster.
     */
    public void setPosterUrl(String value) {
        this.posterUrl = value;
    }

    /**
     * Returns the live ImageUrls object, so changes made through it persist on this movie.
     */
    public ImageUrls getSettings() { return settings; }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setStudio(String value) {
        this.studio = value;
    }

    /**
     * Like the other list getters, returns the stored list; it is null only after setTags(null).
     */
    public ArrayList<String> getTags() { return tags; }

    public ArrayList<ViewState> getActors() {
        return actors;
    }

    public String getLabel() {
        return label;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setCertification(String value) {
        this.certification = value;
    }

    public void setCategory(String value) {
        this.category = value;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setSourcePath(String value) {
        this.sourcePath = value;
    }

    public String getAuthor() {
        return author;
    }

    public void setExtraInfo(String value) {
        this.extraInfo = value;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public void setGenre(String value) {
        this.genre = value;
    }

    public String getCertification() {
        return certification;
    }

    /**
     * Stores the value without range checks; any double, including a negative value or NaN, is
     * kept.
     */
    public void setRating(double value) {
        this.rating = value;
    }

    public void setSourceUrl(String value) {
        this.sourceUrl = value;
    }

    /**
     * Returns the list stored by setAudioTracks; getAudioTracks and setAudioTracks are the getter and setter for the
     * same field.
     */
    public ArrayList<MediaProperties> getAudioTracks() {
        return audioTracks;
    }

    public void setCovers(ArrayList<SortOption> value) {
        this.covers = value;
    }

    public String getSortTitle() {
        return sortTitle;
    }

    public void setGenres(ArrayList<DisplayDefaults> value) {
        this.genres = value;
    }

    public String getOriginalLanguage() {
        return originalLanguage;
    }

    /**
     * Accepts any list, including null; after setAudioTracks(null), getAudioTracks() returns null.
     */
    public void setAudioTracks(ArrayList<MediaProperties> value) {
        this.audioTracks = value;
    }

    public void setTags(ArrayList<String> value) {
        this.tags = value;
    }

    public void setActors(ArrayList<ViewState> value) {
        this.actors = value;
    }

    public void setSortTitle(String value) {
        this.sortTitle = value;
    }

    public void setOriginalLanguage(String value) {
        this.originalLanguage = value;
    }

    public void setWatched(boolean value) {
        this.watched = value;
    }

    /**
     * Takes a long, so sizes above Integer.MAX_VALUE fit without overflow; no check rejects
     * negative values.
     */
    public void setFileSize(long value) {
        this.fileSize = value;
    }

    public void setHidden(boolean value) {
        this.hidden = value;
    }

    public void setDownloaded(boolean value) {
        this.downloaded = value;
    }

    /**
     * Sets the field read by isNew(); the setter name drops the "is" prefix.
     */
    public void setNew(boolean value) {
        this.isNew = value;
    }

    public void setCoverUrl(String value) {
        this.coverUrl = value;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * locked is only a flag: no setter here checks it, so a locked movie's fields can still be
     * changed.
     */
    public void setLocked(boolean value) {
        this.locked = value;
    }
}
