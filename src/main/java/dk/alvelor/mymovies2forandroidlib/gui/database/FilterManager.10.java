package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Set;

public class FilterManager {
    private static FilterManager instance = null;

    public enum TriState {
        ANY(R.string.any),
        YES(R.string.yes),
        NO(R.string.no);

        private int labelRes = R.string.empty_string;
        TriState(int labelRes) {
            this.labelRes = labelRes;
        }
        public int getLabelRes() {
            return this.labelRes;
        }
        /**
         * Builds label/value pairs in declaration order for selection lists. When withAny is
         * false, ANY is omitted so only YES and NO remain.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity activity, boolean withAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            for(TriState e: TriState.values()) {
                if(withAny || e != ANY)
                    entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(e.getLabelRes()), e));
            }
            return entries;
        }
    }


    public enum MediaType2 {
        ANY(R.string.any, ""),
        MOVIE(R.string.Movie, "Movie"),
        TV_SERIES(R.string.TVSerie, "TV Serie"),
        MUSIC(R.string.Music, "Music"),
        DOCUMENTARY(R.string.Documentary, "Documentary"),
        OTHER(R.string.Other, "Other");

        private int labelRes = R.string.empty_string;
        private String value = "";
        MediaType2(int labelRes, String value) {
            this.labelRes = labelRes;
            this.value = value;
        }
        public String getValue() {
            return this.value;
        }
        public int getLabelRes() {
            return this.labelRes;
        }
        /**
         * Returns the first constant whose value matches. Unknown values and null fall back to
         * ANY, and "" also matches ANY.
         */
        public static MediaType2 fromValue(String value) {
            MediaType2 result = MediaType2.ANY;
            for(MediaType2 e: MediaType2.values()) {
                if(e.value.equals(value)) {
                    result = e;
                    break;
                }
            }
            return result;
        }
        /**
         * Pairs each media type's localized label with the constant itself, in declaration order.
         * ANY is skipped when withAny is false.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(Activity activity, boolean withAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            for(MediaType2 e: MediaType2.values()) {
                if(withAny || e != ANY)
                    entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(e.getLabelRes()), e));
            }
            return entries;
        }
    }


    public enum FilterKind {
        UNDEFINED,
        ANY_AND_SINGLE_SELECT,
        ANY_AND_MULTI_SELECT,
        ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED,
        CUSTOM_STRING_AND_SINGLE_SELECT,
        ANY_AND_DATE_RANGE,
        ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED,
        ANY_AND_INT_RANGE,
        ANY_AND_INT_RANGE_WITH_NOTSPECIFIED,
        ANY_AND_INT_VALUES_RANGE,
        ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED,
        TEXT
    }


    /**
     * Each field pairs a label resource, the kind of filter editor it uses and the key read by
     * fromKey. Fields declared with FilterKind.UNDEFINED carry an empty key.
     */
    public enum FilterField {
        UNDEFINED(R.string.empty_string, FilterKind.UNDEFINED, ""),
        NAME(R.string.empty_string, FilterKind.UNDEFINED, ""),
        PLACEHOLDER(R.string.empty_string, FilterKind.UNDEFINED, ""),
        UUID(R.string.empty_string, FilterKind.UNDEFINED, ""),
        DATA_CHANGED(R.string.empty_string, FilterKind.UNDEFINED, ""),
        UPLOADED(R.string.empty_string, FilterKind.UNDEFINED, ""),
        DELETED(R.string.empty_string, FilterKind.UNDEFINED, ""),
        ITEM_TYPE(R.string.filter_Type, FilterKind.ANY_AND_MULTI_SELECT, "Type"),
        MEDIA_TYPE(R.string.media_type, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "MediaType"),
        DIGITALCOPY(R.string.digital_copy, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "DigitalCopy"),
        COVERTYPE(R.string.cover_type, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "CoverType"),
        COUNTRY(R.string.details_country, FilterKind.ANY_AND_MULTI_SELECT, "Country"),
        GENRE(R.string.filter_Genre, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Genre"),
        CATEGORIES(R.string.filter_Categories, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "InCategories"),
        ADDED_DATE(R.string.added_date, FilterKind.ANY_AND_DATE_RANGE, "AddedDate"),
        WATCHED(R.string.filter_Watched, FilterKind.ANY_AND_SINGLE_SELECT, ""),
        PARENTAL_RATING_FOR_MOVIES(R.string.filter_Titles_Parental_Rating, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "ParentalRating"),
        PARENTAL_RATING_FOR_TV_SERIES(R.string.filter_Series_Parental_Rating, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "ParentalRating"),
        RATING(R.string.rating, FilterKind.ANY_AND_INT_RANGE, "Rating"),
        PERSONAL_RATING(R.string.personal_rating, FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED, "PersonalRating"),
        RUNNING_TIME(R.string.filter_Running_Time, FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Runtime"),
        YEAR(R.string.filter_Year, FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Year"),
        RELEASE_DATE(R.string.details_release_date, FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED, "ReleaseDate"),
        STUDIO(R.string.studio, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Studio"),
        VIDEO_FORMAT(R.string.video_format, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "VideoStandart"),
        IS_MASTEREDIN4K(R.string.is_MasteredIn4K, FilterKind.ANY_AND_SINGLE_SELECT, "MasteredIn4K"),
        IS_3D(R.string.is_3D, FilterKind.ANY_AND_SINGLE_SELECT, "Is3D"),
        ASPECT_RATIO(R.string.details_aspect_ratio, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "AspectRatio"),
        AUDIOTRACK_LANGUAGE(R.string.audiotrack_language, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "AudioTrackLanguage"),
        AUDIOFORMAT(R.string.audioformat, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "AudioFormat"),
        AUDIOCHANNELS(R.string.audiochannels, FilterKind.ANY_AND_MULTI_SELECT, "AudioChannels"),
        SUBTITLE_LANGUAGE(R.string.subtitle_language, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "SubtitleLanguage"),
        LOANED_OUT(R.string.filter_loaned_out, FilterKind.ANY_AND_SINGLE_SELECT, "Loaned"),
        LENT_DUE(R.string.lent_due, FilterKind.ANY_AND_DATE_RANGE, "LentDue"),
        LENT_TO(R.string.lent_to, FilterKind.ANY_AND_MULTI_SELECT, "LentTo"),
        PURCHASE_DATE(R.string.purchase_date, FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED, "PurchaseDate"),
        PURCHASE_PLACE(R.string.purchase_place, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "PurchasePlace"),
        CONDITION(R.string.condition, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Condition"),
        LOCATION(R.string.location, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Location"),
        NOTES(R.string.notes, FilterKind.TEXT, "Notes"),
        TAGS(R.string.tags, FilterKind.TEXT, "Tags"),
        ONLINE(R.string.filter_Online, FilterKind.ANY_AND_SINGLE_SELECT, "Online"),
        PRODUCTION_COMPANIES(R.string.filter_production_companies, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "ProductionCompany"),
        SPOKEN_LANGUAGES(R.string.filter_spoken_languages, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "SpokenLanguage"),
        BUDGET(R.string.filter_budget, FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Budget"),
        REVENUE(R.string.filter_revenue, FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Revenue");

        private int labelRes = -1;
        private FilterKind kind = FilterKind.UNDEFINED;
        private String key = "";

        FilterField(int labelRes, FilterKind kind, String key) {
            this.labelRes = labelRes;
            this.kind = kind;
            this.key = key;
        }

        public FilterKind getKind() {
            return this.kind;
        }

        public int getLabelRes() {
            return this.labelRes;
        }

        /**
         * Returns the first field whose key equals the argument. Because
         * PARENTAL_RATING_FOR_MOVIES is declared before PARENTAL_RATING_FOR_TV_SERIES,
         * "ParentalRating" always maps to the movies field. Fields with an empty key, such as
         * UNDEFINED, match "" first.
         */
        public static FilterField fromKey(String key) {
            FilterField result = FilterField.UNDEFINED;
            for(FilterField e: FilterField.values()) {
                if(e.key.equals(key)) {
                    return e;
                }
            }
            // All watched-state keys map to the single WATCHED field
            if ("Watched".equals(key) || "NotWatchedBy".equals(key) || "WatchedBy".equals(key)) {
                result = FilterField.WATCHED;
            }
            return result;
        }
    }

    /**
     * A value of -1 marks an unset bound, and unbounded stays true until both bounds are set.
     */
    public static class DateRange
            implements Serializable {
        public long from = -1L;
        public long end = -1L;
        public boolean unbounded = true;
    }


    /**
     * from and to are -1 while unbounded is true. notSpecified is set independently of the bounds
     * by the string setters.
     */
    public static class RangeFilter
            implements Serializable {
        public long from = -1L;
        public long to = -1L;
        public boolean unbounded = true;
        public boolean notSpecified = false;
    }


    /**
     * The notSpecified flag carries the "notspecified" marker separately from the real values.
     */
    public static class StringSelection
            implements Serializable {
        public ArrayList<String> values = new ArrayList();
        public boolean notSpecified = false;
    }


    public static class IntSelection
            implements Serializable {
        public ArrayList<Integer> values = new ArrayList();
        public boolean notSpecified = false;
    }


    public static class MediaTypeSelection
            implements Serializable {
        public ArrayList<MediaType2> values = new ArrayList();
        public boolean notSpecified = false;
    }


    public static class VideoFormatSelection
            implements Serializable {
        public ArrayList<FilterManager.VideoFormat> values = new ArrayList();
        public boolean notSpecified = false;
    }


    public static class Filter implements Serializable {
        private FilterManager.FilterMode filterMode = FilterManager.FilterMode.NO_FILTER;
        public ArrayList<String> itemTypes = new ArrayList();
        public StringSelection digitalCopies = new StringSelection();
        public StringSelection actors = new StringSelection();
        public ArrayList<String> categories = new ArrayList<>();
        public StringSelection addedDates = new StringSelection();
        public StringSelection studioFilter = new StringSelection();
        public ArrayList<String> aspectRatios = new ArrayList<>();
        public IntSelection intValues = new IntSelection();
        public RangeFilter yearRange = new RangeFilter();
        public StringSelection categoryFilter = new StringSelection();
        public StringSelection formats = new StringSelection();
        public StringSelection purchasePlaces = new StringSelection();
        public StringSelection audio = new StringSelection();
        public ArrayList<String> locations = new ArrayList<>();
        public ArrayList<String> excludedNames = new ArrayList<>();
        public StringSelection lentTo = new StringSelection();
        public StringSelection audioFormats = new StringSelection();
        public StringSelection collections = new StringSelection();
        public StringSelection onlineFilter = new StringSelection();
        public RangeFilter budgetRangeAlt = new RangeFilter();

        /**
         * The mode is fixed at construction and has no setter in this class.
         */
        public Filter(FilterManager.FilterMode filterMode) {
            this.filterMode = filterMode;
        }

        // Parses a "from:to" range; "notspecified" marks the range as not specified
        public void setYearRange2(String yearRangeString) {
            this.yearRange.from = -1L;
            this.yearRange.to = -1L;
            this.yearRange.unbounded = true;
            if (yearRangeString.equals("notspecified")) {
                this.yearRange.notSpecified = true;
            } else {
                this.yearRange.notSpecified = false;
            }
            if (TextUtils.isEmpty(yearRangeString) || this.yearRange.notSpecified) {
                return;
            }
            // For example "1990:2000" gives from 1990, to 2000 and bounded. A string with no colon
            // fails on index 1 and a non-number fails to parse; both fall back to unbounded -1/-1.
            try {
                this.yearRange.from = Long.parseLong(yearRangeString.split(":")[0]);
                this.yearRange.to = Long.parseLong(yearRangeString.split(":")[1]);
                this.yearRange.unbounded = false;
                this.yearRange.notSpecified = false;
            } catch (Exception e) {
                this.yearRange.from = -1L;
                this.yearRange.to = -1L;
                this.yearRange.unbounded = true;
                this.yearRange.notSpecified = false;
            }
        }

        /**
         * Replaces itemTypes with the set's contents, and a null set leaves the list empty. Order
         * follows the set's iteration order, with no "notspecified" handling.
         */
        public void setSelectedTitles(Set<String> stringSet) {
            this.itemTypes.clear();
            if (stringSet == null) {
                return;
            }
            for(String s: stringSet) {
                this.itemTypes.add(s);
            }
        }

        /**
         * Replaces excludedNames, and a null set leaves the list empty.
         */
        public void setExcludedNames(Set<String> stringSet) {
            this.excludedNames.clear();
            if (stringSet == null) {
                return;
            }
            for(String s: stringSet) {
                this.excludedNames.add(s);
            }
        }

        /**
         * A null set clears the values but leaves notSpecified at its previous value. Every other
         * entry must parse as an int, or NumberFormatException propagates with the list partly
         * filled.
         */
        public void setIntValues2(Set<String> stringSet) {
            this.intValues.values.clear();
            if (stringSet == null) {
                return;
            }
            // Reset only after the null check, so a set without "notspecified" clears a flag that
            // an earlier call had set.
            this.intValues.notSpecified = false;
            for(String s: stringSet) {
                if (s.equals("notspecified")) {
                    this.intValues.notSpecified = true;
                } else {
                    this.intValues.values.add(Integer.parseInt(s));
                }
            }
        }

        /**
         * Each tri-part setter follows one pattern. It clears the target list, returns on null
         * leaving notSpecified untouched, and turns a "notspecified" entry into the flag instead
         * of a list value. Here the target is purchasePlaces.
         */
        public void setTagFilter(Set<String> stringSet) {
            this.purchasePlaces.values.clear();
            if (stringSet == null) {
                return;
            }
            this.purchasePlaces.notSpecified = false;
            for(String language: stringSet) {
                if (language.equals("notspecified")) {
                    this.purchasePlaces.notSpecified = true;
                } else {
                    this.purchasePlaces.values.add(language);
                }
            }
        }

        /**
         * Replaces aspectRatios with the given strings, and a null set leaves the list empty.
         */
        public void setLanguageNames(Set<String> stringSet) {
            this.aspectRatios.clear();
            if (stringSet == null) {
                return;
            }
            for(String language: stringSet) {
                this.aspectRatios.add(language);
            }
        }

        // Parses a "from:to" range; "notspecified" marks the range as not specified
        public void setRatingRange(String ratingRangeString) {
            this.budgetRangeAlt.from = -1L;
            this.budgetRangeAlt.to = -1L;
            this.budgetRangeAlt.unbounded = true;
            if (ratingRangeString.equals("notspecified")) {
                this.budgetRangeAlt.notSpecified = true;
            } else {
                this.budgetRangeAlt.notSpecified = false;
            }
            if (TextUtils.isEmpty(ratingRangeString) || this.budgetRangeAlt.notSpecified) {
                return;
            }
            // Only the first two colon-separated parts are read, so "1:5:9" yields from 1 and to
            // 5. Any parse failure resets the range to unbounded.
            try {
                this.budgetRangeAlt.from = Long.parseLong(ratingRangeString.split(":")[0]);
                this.budgetRangeAlt.to = Long.parseLong(ratingRangeString.split(":")[1]);
                this.budgetRangeAlt.unbounded = false;
                this.budgetRangeAlt.notSpecified = false;
            } catch (Exception e) {
                this.budgetRangeAlt.from = -1L;
                this.budgetRangeAlt.to = -1L;
                this.budgetRangeAlt.unbounded = true;
                this.budgetRangeAlt.notSpecified = false;
            }
        }

        /**
         * Writes into collections and follows the same "notspecified" handling as setTagFilter.
         */
        public void setLoanedFilter(Set<String> stringSet) {
            this.collections.values.clear();
            if (stringSet == null) {
                return;
            }
            this.collections.notSpecified = false;
            for(String loanType: stringSet) {
                if (loanType.equals("notspecified")) {
                    this.collections.notSpecified = true;
                } else {
                    this.collections.values.add(loanType);
                }
            }
        }

        /**
         * Writes into lentTo, and the "notspecified" marker sets lentTo.notSpecified.
         */
        public void setPersonalFilter(Set<String> stringSet) {
            this.lentTo.values.clear();
            if (stringSet == null) {
                return;
            }
            this.lentTo.notSpecified = false;
            for(String personName: stringSet) {
                if (personName.equals("notspecified")) {
                    this.lentTo.notSpecified = true;
                } else {
                    this.lentTo.values.add(personName);
                }
            }
        }

        /**
         * Writes into onlineFilter, with "notspecified" handled as a flag.
         */
        public void setOnlineFilter(Set<String> stringSet) {
            this.onlineFilter.values.clear();
            if (stringSet == null) {
                return;
            }
            this.onlineFilter.notSpecified = false;
            for(String loanType: stringSet) {
                if (loanType.equals("notspecified")) {
                    this.onlineFilter.notSpecified = true;
                } else {
                    this.onlineFilter.values.add(loanType);
                }
            }
        }

        /**
         * Writes into categoryFilter, with "notspecified" handled as a flag.
         */
        public void setCategoryFilter(Set<String> stringSet) {
            this.categoryFilter.values.clear();
            if (stringSet == null) {
                return;
            }
            this.categoryFilter.notSpecified = false;
            for(String category: stringSet) {
                if (category.equals("notspecified")) {
                    this.categoryFilter.notSpecified = true;
                } else {
                    this.categoryFilter.values.add(category);
                }
            }
        }

        /**
         * Writes into audio, with "notspecified" handled as a flag.
         */
        public void setMediaFilter(Set<String> stringSet) {
            this.audio.values.clear();
            if (stringSet == null) {
                return;
            }
            this.audio.notSpecified = false;
            for(String s: stringSet) {
                if (s.equals("notspecified")) {
                    this.audio.notSpecified = true;
                } else {
                    this.audio.values.add(s);
                }
            }
        }

        /**
         * Writes into audioFormats, with "notspecified" handled as a flag.
         */
        public void setWatchedFilter(Set<String> stringSet) {
            this.audioFormats.values.clear();
            if (stringSet == null) {
                return;
            }
            this.audioFormats.notSpecified = false;
            for(String watchedMode: stringSet) {
                if (watchedMode.equals("notspecified")) {
                    this.audioFormats.notSpecified = true;
                } else {
                    this.audioFormats.values.add(watchedMode);
                }
            }
        }

        /**
         * Writes into digitalCopies, with "notspecified" handled as a flag.
         */
        public void setMediaTypeFilter(Set<String> stringSet) {
            this.digitalCopies.values.clear();
            if (stringSet == null) {
                return;
            }
            this.digitalCopies.notSpecified = false;
            for(String digitalCopy: stringSet) {
                if (digitalCopy.equals("notspecified")) {
                    this.digitalCopies.notSpecified = true;
                } else {
                    this.digitalCopies.values.add(digitalCopy);
                }
            }
        }

        /**
         * Writes into formats, with "notspecified" handled as a flag.
         */
        public void setVideoFormatFilter(Set<String> stringSet) {
            this.formats.values.clear();
            if (stringSet == null) {
                return;
            }
            this.formats.notSpecified = false;
            for(String format: stringSet) {
                if (format.equals("notspecified")) {
                    this.formats.notSpecified = true;
                } else {
                    this.formats.values.add(format);
                }
            }
        }

        /**
         * Writes into studioFilter, with "notspecified" handled as a flag.
         */
        public void setStudioFilter(Set<String> stringSet) {
            this.studioFilter.values.clear();
            if (stringSet == null) {
                return;
            }
            this.studioFilter.notSpecified = false;
            for(String studio: stringSet) {
                if (studio.equals("notspecified")) {
                    this.studioFilter.notSpecified = true;
                } else {
                    this.studioFilter.values.add(studio);
                }
            }
        }

        /**
         * Replaces categories with the given strings, and a null set leaves the list empty.
         */
        public void setFormatNames(Set<String> stringSet) {
            this.categories.clear();
            if (stringSet == null) {
                return;
            }
            for(String format: stringSet) {
                this.categories.add(format);
            }
        }

        /**
         * Writes into actors, with "notspecified" handled as a flag.
         */
        public void setGenreFilter(Set<String> stringSet) {
            this.actors.values.clear();
            if (stringSet == null) {
                return;
            }
            this.actors.notSpecified = false;
            for(String genre: stringSet) {
                if (genre.equals("notspecified")) {
                    this.actors.notSpecified = true;
                } else {
                    this.actors.values.add(genre);
                }
            }
        }

        /**
         * Writes into addedDates, with "notspecified" handled as a flag.
         */
        public void setCountryFilter(Set<String> stringSet) {
            this.addedDates.values.clear();
            if (stringSet == null) {
                return;
            }
            this.addedDates.notSpecified = false;
            for(String countries: stringSet) {
                if (countries.equals("notspecified")) {
                    this.addedDates.notSpecified = true;
                } else {
                    this.addedDates.values.add(countries);
                }
            }
        }

        /**
         * Replaces locations with the given strings, and a null set leaves the list empty.
         */
        public void setRatingNames(Set<String> stringSet) {
            this.locations.clear();
            if (stringSet == null) {
                return;
            }
            for(String rating: stringSet) {
                this.locations.add(rating);
            }
        }
    }

    public enum FilterMode {
        NO_FILTER,
        QUICK_FILTER,
        FILTER;

    }
    /**
     * The quick filter is held separately from the filters list and is created with QUICK_FILTER
     * mode.
     */
    private Filter quickFilter = new Filter(FilterManager.FilterMode.QUICK_FILTER);
    private final ArrayList<Filter> filters = new ArrayList<>();
    private Activity activity = null;


    public enum VideoFormat {
        ANY(""),
        PAL("PAL"),
        NTSC("NTSC"),
        _480i("408i"),
        _480p("480p"),
        _720i("720i"),
        _720p("720p"),
        _1080i("1080i"),
        _1080p("1080p"),
        _2160i("2160i"),
        _2160p("2160p");
        private String label = "";

        private VideoFormat(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * Matches on the exact label text; unknown labels and null fall back to ANY. The label
         * "408i" belongs to _480i, so the string "480i" resolves to ANY.
         */
        public static VideoFormat fromLabel(String label) {
            VideoFormat value = VideoFormat.ANY;
            for(VideoFormat vf: VideoFormat.values()) {
                if(vf.label.equals(label)) {
                    value = vf;
                    break;
                }
            }
            return value;
        }

        /**
         * Uses the raw label as display text, so ANY appears with an empty label when included.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(boolean withAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            for(VideoFormat pt: VideoFormat.values()) {
                if(withAny || pt != ANY) {
                    entries.add(new AbstractMap.SimpleEntry<String, Object>(pt.getLabel(), pt));
                }
            }
            return entries;
        }
    }


    /**
     * Holds only a weak reference to the context so a pending task does not keep it alive.
     */
    public static class FilterCheckTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef = null;

        public FilterCheckTask(WeakReference<Context> contextRef) {
            this.contextRef = contextRef;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Remote filters are checked only when the database is not syncing, not ready and
            // reports no sync in progress. If any of these is true, the task does nothing.
            if(!Database.getInstance().getSyncing() && !Database.getInstance().getReady() && !Database.getInstance().checkSyncStatus(this.contextRef).inProgress) {
                FilterManager.checkRemoteFilters();
            }
            return null;
        }
    }
}
