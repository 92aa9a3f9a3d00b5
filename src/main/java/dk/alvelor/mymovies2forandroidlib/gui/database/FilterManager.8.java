package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FilterManager {
    private static FilterManager instance;
    private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);
    private final ArrayList<Filter> filters = new ArrayList<>();
    private Activity activity = null;

    public enum FilterMode { NO_FILTER, QUICK_FILTER, FILTER }

    /**
     * The activity is kept for resource and string lookups, such as localize and TriState labels.
     * It must be attached before optionsFor or localize runs, or those calls dereference null.
     */
    public void attach(Activity _activity) {
        activity = _activity;
        reloadFilters();
    }

    public void save() {
        // Every field of every filter goes into one editor, so the whole set is written in a
        // single commit.
        SharedPreferences.Editor editor = AppPaths.getInstance().getPreferences().edit();
        editor.putInt("collection_filters_count", filters.size());
        // The active index is stored next to the count so a reload can reselect the same filter.
        // It only stays meaningful while the list order saved below is the one read back.
        editor.putInt("collection_active_filter_index", selectedIndex());

        // The quick filter is written under index -1, apart from the saved filters at 0..size-1.
        // loadFilter relies on that same index to rebuild it as QUICK_FILTER.
        saveFilter(editor, -1, quickFilter);
        for(int i=0;i<filters.size();i++) {
            saveFilter(editor, i, filters.get(i));
        }

        // commit() writes synchronously, so save() returns only after the preferences are
        // persisted. It blocks the calling thread for that time.
        editor.commit();
    }

    /**
     * Never returns null. Fields with no option source (NOTES, TAGS) and any unlisted field yield
     * an empty list.
     */
    public ArrayList<AbstractMap.SimpleEntry<String, Object>> optionsFor(FilterField field) {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> options = null;
        switch(field) {
            case ITEM_TYPE:
                options = getNamedEntries();
                break;
            case MEDIA_TYPE:
                options = MediaType2.toEntries(activity, false);
                break;
            case DIGITALCOPY:
                options = getRegionOptions();
                break;
            case COVERTYPE:
                options = getCoverTypeOptions();
                break;
            case COUNTRY:
                options = getSortOptions();
                break;
            case GENRE:
                options = getPlainEntries();
                break;
            case CATEGORIES:
                options = getCategoryOptions();
                break;
            case ADDED_DATE:
                options = getDateOptions();
                break;
            case WATCHED:
                options = getWatchedOptions();
                break;
            case PARENTAL_RATING_FOR_MOVIES:
                options = getDiscItemOptions();
                break;
            case PARENTAL_RATING_FOR_TV_SERIES:
                options = getMovieItemOptions();
                break;
            case RATING:
                options = getRangeOptions();
                break;
            case PERSONAL_RATING:
                options = getRangeOptions();
                break;
            case RUNNING_TIME:
                options = getRunningTimeOptions();
                break;
            case YEAR:
                options = getProductionYearOptions();
                break;
            case RELEASE_DATE:
                options = getReleaseDateOptions();
                break;
            case STUDIO:
                options = getStudioOptions();
                break;
            case VIDEO_FORMAT:
                // The false argument leaves ANY, the entry with the empty label, out of the
                // choices.
                options = VideoFormat.getEntries(false);
                break;
            case IS_MASTEREDIN4K:
                // The false argument leaves ANY out, so only YES and NO are offered.
                options = TriState.getEntries(activity, false);
                break;
            case IS_3D:
                options = TriState.getEntries(activity, false);
                break;
            case ASPECT_RATIO:
                options = getAspectRatioOptions();
                break;
            case AUDIOTRACK_LANGUAGE:
                // audio tracks
                options = getAudioTrackNameOptions();
                break;
            case AUDIOFORMAT:
                // audio formats
                options = getAudioTypeOptions();
                break;
            case AUDIOCHANNELS:
                options = getAudioChannelOptions();
                break;
            case SUBTITLE_LANGUAGE:
                // subtitles
                options = getSubtitleOptions();
                break;
            case LOANED_OUT:
                options = TriState.getEntries(activity, false);
                break;
            case LENT_DUE:
                options = getDateRangeOptions();
                break;
            case LENT_TO:
                options = getLentToOptions();
                break;
            case PURCHASE_DATE:
                options = getPurchaseDateOptions();
                break;
            case PURCHASE_PLACE:
                options = getPurchasePlaceOptions();
                break;
            case CONDITION:
                options = getConditionOptions();
                break;
            case LOCATION:
                options = getLocationOptions();
                break;
            case NOTES:
                options = new ArrayList<>();
                break;
            case TAGS:
                options = new ArrayList<>();
                break;
            case ONLINE:
                options = TriState.getEntries(activity, false);
                break;
            case PRODUCTION_COMPANIES:
                options = getProductionCompanyOptions();
                break;
            case SPOKEN_LANGUAGES:
                options = getSpokenLanguageOptions();
                break;
            case BUDGET:
                options = getBudgetOptions();
                break;
            case REVENUE:
                options = getRevenueOptions();
                break;
            default:
                break;
        }
        return options == null ? new ArrayList<>() : options;
    }

    /**
     * A quick filter replaces the current one outright. A named filter is added only if the list
     * does not already contain an equal one. A filter in NO_FILTER mode is ignored.
     */
    public void addFilter(Filter filter) {
        if (filter.getType() == FilterMode.QUICK_FILTER) {
            quickFilter = filter;
        }
        else if (filter.getType() == FilterMode.FILTER) {
            // contains() uses equals(). Filter does not override it here, so this rejects only the
            // same instance being added twice.
            if (!filters.contains(filter)) {
                this.filters.add(filter);
            }
        }
    }

    /**
     * Builds the SQL WHERE fragments for three queries. Each append starts with " WHERE " on an
     * empty builder and " AND " otherwise, so a builder that already holds a WHERE clause is
     * extended rather than restarted. The hooks run first, so anything they append comes before
     * the preference-driven conditions.
     */
    public void appendWhereClauses(StringBuilder builder, StringBuilder discBuilder, StringBuilder discTitleBuilder) {
        appendCollectionHook(builder);
        appendTvHook(discBuilder);
        appendDiscHook(discTitleBuilder);
        // When the "TVSeriesOnDisc" preference is unset, it is treated as "DiscTitles". Only that
        // value constrains the disc query; every other value constrains the collection query
        // instead.
        String listingStrategy = AppPaths.getInstance().getPreferences().getString("TVSeriesOnDisc", "DiscTitles");
        if ("DiscTitles".equals(listingStrategy)) {
            if (discBuilder != null) {
                // A null discBuilder skips the disc-level exclusion here, but discTitleBuilder is
                // dereferenced unconditionally at the end of this method, so callers must always
                // pass a non-null discTitleBuilder.
                discBuilder.append(discBuilder.length() == 0 ? " WHERE " : " AND ");
                discBuilder.append("_only_on_disc_item = 0");
            }
        }
        else {
            builder.append(builder.length() == 0 ? " WHERE " : " AND ");
            builder.append("work_as_tvseries = 0");
        }
        boolean nestBoxSets = AppPaths.getInstance().getPreferences().getBoolean("NestDiscTitleBoxSetsSetting", true);
        boolean emptyBoxSetContainer = AppPaths.getInstance().getPreferences().getBoolean("DisplayBoxSetContainerSetting", true);
        // Only the two matching settings add a clause. With one setting on and the other off,
        // box-set rows are left unfiltered. Both settings default to true when unset.
        if (nestBoxSets && emptyBoxSetContainer) {
            builder.append(builder.length() == 0 ? " WHERE " : " AND ");
            builder.append("(parent_id_on_server IS NULL OR is_box_set_parent_in_collection = 0)");
        } else if (!nestBoxSets && !emptyBoxSetContainer) {
            builder.append(builder.length() == 0 ? " WHERE " : " AND ");
            builder.append("is_box_set = 0");
        }

        // This condition is always appended to the disc-title query, whatever the listing
        // strategy.
        discTitleBuilder.append(discTitleBuilder.length() == 0 ? " WHERE " : " AND ");
        discTitleBuilder.append("_only_on_disc_item = 0");
    }

    // Resolves a string resource named like the key with separators stripped; falls back to the key itself.
    private String localize(String key) {
        // Spaces, commas, hyphens, dots and slashes are stripped before the lookup. For example,
        // "Blu-ray 3D" is looked up as "Bluray3D".
        int identifier = activity.getResources().getIdentifier(key.replaceAll("[ ,\\-./]", ""), "string", activity.getPackageName());
        // getIdentifier returns 0 when no resource matches. The raw key is then shown unchanged.
        return identifier != 0 ? activity.getString(identifier) : key;
    }

    // Index -1 holds the quick filter, which has no name or sync metadata.
    private Filter loadFilter(SharedPreferences preferences, int index) {
        Filter filter;
        if (index == -1) {
            filter = new Filter(FilterMode.QUICK_FILTER);
        } else {
            filter = new Filter(FilterMode.FILTER);
            filter.name = preferences.getString(AppPaths.filterKey(index, FilterField.NAME), "");
            filter.placeholder = preferences.getString(AppPaths.filterKey(index, FilterField.PLACEHOLDER), "");
            filter.uuid = preferences.getString(AppPaths.filterKey(index, FilterField.UUID), "");
            filter.dataChanged = preferences.getLong(AppPaths.filterKey(index, FilterField.DATA_CHANGED), -1L);
            filter.uploaded = preferences.getBoolean(AppPaths.filterKey(index, FilterField.UPLOADED), false);
            filter.deleted = preferences.getBoolean(AppPaths.filterKey(index, FilterField.DELETED), false);
        }
        // A malformed stored value leaves the remaining criteria at their defaults.
        try {
            filter.setItemTypes(preferences.getStringSet(AppPaths.filterKey(index, FilterField.ITEM_TYPE), new HashSet<>()));
            filter.setMediaTypes(preferences.getStringSet(AppPaths.filterKey(index, FilterField.MEDIA_TYPE), new HashSet<>()));
            filter.setDigitalCopies(preferences.getStringSet(AppPaths.filterKey(index, FilterField.DIGITALCOPY), new HashSet<>()));
            filter.setCoverTypes(preferences.getStringSet(AppPaths.filterKey(index, FilterField.COVERTYPE), new HashSet<>()));
            filter.setCountries(preferences.getStringSet(AppPaths.filterKey(index, FilterField.COUNTRY), new HashSet<>()));
            filter.setGenres(preferences.getStringSet(AppPaths.filterKey(index, FilterField.GENRE), new HashSet<>()));
            filter.setCategories(preferences.getStringSet(AppPaths.filterKey(index, FilterField.CATEGORIES), new HashSet<>()));
            filter.setAddedDate(preferences.getString(AppPaths.filterKey(index, FilterField.ADDED_DATE), ""));
            filter.setWatched(preferences.getStringSet(AppPaths.filterKey(index, FilterField.WATCHED), new HashSet<>()));
            filter.setMovieParentalRatings(preferences.getStringSet(AppPaths.filterKey(index, FilterField.PARENTAL_RATING_FOR_MOVIES), new HashSet<>()));
            filter.setTvSeriesParentalRatings(preferences.getStringSet(AppPaths.filterKey(index, FilterField.PARENTAL_RATING_FOR_TV_SERIES), new HashSet<>()));
            filter.setRating(preferences.getString(AppPaths.filterKey(index, FilterField.RATING), ""));
            filter.setPersonalRating(preferences.getString(AppPaths.filterKey(index, FilterField.PERSONAL_RATING), ""));
            filter.setRunningTime(preferences.getString(AppPaths.filterKey(index, FilterField.RUNNING_TIME), ""));
            filter.setYear(preferences.getString(AppPaths.filterKey(index, FilterField.YEAR), ""));
            filter.setReleaseDate(preferences.getString(AppPaths.filterKey(index, FilterField.RELEASE_DATE), ""));
            filter.setStudios(preferences.getStringSet(AppPaths.filterKey(index, FilterField.STUDIO), new HashSet<>()));
            filter.setVideoFormats(preferences.getStringSet(AppPaths.filterKey(index, FilterField.VIDEO_FORMAT), new HashSet<>()));
            // TriState.valueOf throws on a stored string that is not an enum constant name.
            // Because it sits inside the try, every criterion after this one then keeps its
            // default.
            filter.masteredIn4k = TriState.valueOf(preferences.getString(AppPaths.filterKey(index, FilterField.IS_MASTEREDIN4K), TriState.ANY.toString()));
            filter.is3d = TriState.valueOf(preferences.getString(AppPaths.filterKey(index, FilterField.IS_3D), TriState.ANY.toString()));
            filter.setAspectRatios(preferences.getStringSet(AppPaths.filterKey(index, FilterField.ASPECT_RATIO), new HashSet<>()));
            filter.setAudioTrackLanguages(preferences.getStringSet(AppPaths.filterKey(index, FilterField.AUDIOTRACK_LANGUAGE), new HashSet<>()));
            filter.setAudioFormats(preferences.getStringSet(AppPaths.filterKey(index, FilterField.AUDIOFORMAT), new HashSet<>()));
            filter.setAudioChannels(preferences.getStringSet(AppPaths.filterKey(index, FilterField.AUDIOCHANNELS), new HashSet<>()));
            filter.setSubtitleLanguages(preferences.getStringSet(AppPaths.filterKey(index, FilterField.SUBTITLE_LANGUAGE), new HashSet<>()));
            filter.loanedOut = TriState.valueOf(preferences.getString(AppPaths.filterKey(index, FilterField.LOANED_OUT), TriState.ANY.toString()));
            filter.setLentTo(preferences.getStringSet(AppPaths.filterKey(index, FilterField.LENT_TO), new HashSet<>()));
            filter.setLentDue(preferences.getString(AppPaths.filterKey(index, FilterField.LENT_DUE), ""));
            filter.setPurchaseDate(preferences.getString(AppPaths.filterKey(index, FilterField.PURCHASE_DATE), ""));
            filter.setPurchasePlaces(preferences.getStringSet(AppPaths.filterKey(index, FilterField.PURCHASE_PLACE), new HashSet<>()));
            filter.setConditions(preferences.getStringSet(AppPaths.filterKey(index, FilterField.CONDITION), new HashSet<>()));
            filter.setLocations(preferences.getStringSet(AppPaths.filterKey(index, FilterField.LOCATION), new HashSet<>()));
            filter.notes = preferences.getString(AppPaths.filterKey(index, FilterField.NOTES), "");
            filter.tags = preferences.getString(AppPaths.filterKey(index, FilterField.TAGS), "");
            filter.online = TriState.valueOf(preferences.getString(AppPaths.filterKey(index, FilterField.ONLINE), TriState.ANY.toString()));
            filter.setProductionCompanies(preferences.getStringSet(AppPaths.filterKey(index, FilterField.PRODUCTION_COMPANIES), new HashSet<>()));
            filter.setSpokenLanguages(preferences.getStringSet(AppPaths.filterKey(index, FilterField.SPOKEN_LANGUAGES), new HashSet<>()));
            filter.setBudget(preferences.getString(AppPaths.filterKey(index, FilterField.BUDGET), ""));
            filter.setRevenue(preferences.getString(AppPaths.filterKey(index, FilterField.REVENUE), ""));
        } catch (Exception e) {}
        return filter;
    }

    /**
     * Writes the quick filter and named filters alike. For the quick filter, the name and sync
     * fields are stored too, though loadFilter never reads them back for index -1.
     */
    private void saveFilter(SharedPreferences.Editor editor, int index, Filter filter) {
        editor.putString(AppPaths.filterKey(index, FilterField.NAME), filter.name);
        editor.putString(AppPaths.filterKey(index, FilterField.PLACEHOLDER), filter.placeholder);
        editor.putString(AppPaths.filterKey(index, FilterField.UUID), filter.uuid);
        editor.putLong(AppPaths.filterKey(index, FilterField.DATA_CHANGED), filter.dataChanged);
        editor.putBoolean(AppPaths.filterKey(index, FilterField.UPLOADED), filter.uploaded);
        editor.putBoolean(AppPaths.filterKey(index, FilterField.DELETED), filter.deleted);
        editor.putStringSet(AppPaths.filterKey(index, FilterField.ITEM_TYPE), filter.itemTypeSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.MEDIA_TYPE), filter.mediaTypeSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.DIGITALCOPY), filter.digitalCopySet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.COVERTYPE), filter.coverTypeSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.COUNTRY), filter.countrySet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.GENRE), filter.genreSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.CATEGORIES), filter.categorySet());
        editor.putString(AppPaths.filterKey(index, FilterField.ADDED_DATE), filter.addedDateText());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.WATCHED), filter.watchedSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.PARENTAL_RATING_FOR_MOVIES), filter.movieParentalRatingSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.PARENTAL_RATING_FOR_TV_SERIES), filter.tvSeriesParentalRatingSet());
        editor.putString(AppPaths.filterKey(index, FilterField.RATING), filter.ratingText());
        editor.putString(AppPaths.filterKey(index, FilterField.PERSONAL_RATING), filter.personalRatingText());
        editor.putString(AppPaths.filterKey(index, FilterField.RUNNING_TIME), filter.runningTimeText());
        editor.putString(AppPaths.filterKey(index, FilterField.YEAR), filter.yearText());
        editor.putString(AppPaths.filterKey(index, FilterField.RELEASE_DATE), filter.releaseDateText());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.STUDIO), filter.studioSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.VIDEO_FORMAT), filter.videoFormatSet());
        editor.putString(AppPaths.filterKey(index, FilterField.IS_MASTEREDIN4K), filter.masteredIn4k.toString());
        editor.putString(AppPaths.filterKey(index, FilterField.IS_3D), filter.is3d.toString());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.ASPECT_RATIO), filter.aspectRatioSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.AUDIOTRACK_LANGUAGE), filter.audioTrackLanguageSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.AUDIOFORMAT), filter.audioFormatSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.AUDIOCHANNELS), filter.audioChannelSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.SUBTITLE_LANGUAGE), filter.subtitleLanguageSet());
        editor.putString(AppPaths.filterKey(index, FilterField.LOANED_OUT), filter.loanedOut.toString());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.LENT_TO), filter.lentToSet());
        editor.putString(AppPaths.filterKey(index, FilterField.LENT_DUE), filter.lentDueText());
        editor.putString(AppPaths.filterKey(index, FilterField.PURCHASE_DATE), filter.purchaseDateText());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.PURCHASE_PLACE), filter.purchasePlaceSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.CONDITION), filter.conditionSet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.LOCATION), filter.locationSet());
        editor.putString(AppPaths.filterKey(index, FilterField.NOTES), filter.notes);
        editor.putString(AppPaths.filterKey(index, FilterField.TAGS), filter.tags);
        editor.putString(AppPaths.filterKey(index, FilterField.ONLINE), filter.online.toString());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.PRODUCTION_COMPANIES), filter.productionCompanySet());
        editor.putStringSet(AppPaths.filterKey(index, FilterField.SPOKEN_LANGUAGES), filter.spokenLanguageSet());
        editor.putString(AppPaths.filterKey(index, FilterField.BUDGET), filter.budgetText());
        editor.putString(AppPaths.filterKey(index, FilterField.REVENUE), filter.revenueText());
    }

    private void appendCollectionHook(StringBuilder builder) {}

    private void appendDiscHook(StringBuilder builder) {}

    private void appendTvHook(StringBuilder builder) {}

    public void appendCollectionClause(StringBuilder builder) {}

    public void appendTitleClause(StringBuilder builder) {}

    public void appendDiscTitleClause(StringBuilder builder) {}

    public static class FilterCheckTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference so the background task does not keep the context alive after it is
         * gone.
         */
        private WeakReference<Context> contextRef = null;
        public FilterCheckTask(WeakReference<Context> _contextRef) {
            contextRef = _contextRef;
        }

        @Override
        protected Void doInBackground(Void... action) {
            // The remote check runs only when the database is neither syncing nor ready and the
            // sync status is not idle. Otherwise the task does nothing.
            if (!Database.getInstance().getSyncing() && !Database.getInstance().getReady() && !Database.getInstance().checkSyncStatus(contextRef).idle) {
                checkRemoteFilters();
            }
            return null;
        }

    }

    /**
     * Serializable, so every field type it holds must be Serializable too. New field types need to
     * keep that, or serializing a Filter throws.
     */
    public static class Filter implements Serializable {
        /**
         * Starts as NO_FILTER for any use before construction finishes. The constructor then
         * always overrides it.
         */
        private FilterMode filterMode = FilterMode.NO_FILTER;
        public String name = "";
        public String placeholder = "";
        public String uuid = "";
        public long dataChanged = -1L;
        public boolean deleted = false;
        public boolean uploaded = false;
        public ArrayList<String> itemTypes = new ArrayList<>();
        public MediaTypeSelection mediaTypes = new MediaTypeSelection();
        public StringSelection digitalCopies = new StringSelection();
        public StringSelection coverTypes = new StringSelection();
        public StringSelection countries = new StringSelection();
        public StringSelection actors = new StringSelection();
        public ArrayList<String> categories = new ArrayList<>();
        public StringSelection addedDates = new StringSelection();
        public StringSelection studioFilter = new StringSelection();

        public DateRange dateRange = new DateRange();
        public ArrayList<String> aspectRatios = new ArrayList<>();
        public IntSelection audioChannels = new IntSelection();
        public IntSelection intValues = new IntSelection();
        public DateRange releaseDateRange = new DateRange();
        public RangeFilter personalRatingRange = new RangeFilter();
        public RangeFilter runningTimeRange = new RangeFilter();
        public RangeFilter yearRange = new RangeFilter();
        public RangeFilter budgetRange = new RangeFilter();
        public StringSelection studios = new StringSelection();
        public VideoFormatSelection resolutions = new VideoFormatSelection();
        public TriState masteredIn4k = TriState.ANY;
        public TriState is3d = TriState.ANY;
        public StringSelection categoryFilter = new StringSelection();
        public StringSelection formats = new StringSelection();
        public StringSelection purchasePlaces = new StringSelection();
        public StringSelection audio = new StringSelection();
        public ArrayList<String> locations = new ArrayList<>();
        public TriState loanedOut = TriState.ANY;
        public DateRange purchaseDateRange = new DateRange();
        public ArrayList<String> excludedNames = new ArrayList<>();
        public RangeFilter lastSeenRange = new RangeFilter();
        public StringSelection lentTo = new StringSelection();
        public StringSelection audioFormats = new StringSelection();
        public StringSelection audioTrackLanguages = new StringSelection();
        public String notes = "";
        public String tags = "";
        public TriState online = TriState.ANY;
        public StringSelection collections = new StringSelection();
        public StringSelection onlineFilter = new StringSelection();
        public RangeFilter budgetRangeAlt = new RangeFilter();
        public RangeFilter revenueRangeAlt = new RangeFilter();

        public Filter(FilterMode _filterMode) {
            this.filterMode = _filterMode;
        }

        public String runningTimeText() {
            // An open or half-open range is saved as "", meaning no constraint. This check comes
            // before notSpecified, so a notSpecified flag on an unbounded range is never written.
            if (runningTimeRange == null || runningTimeRange.unbounded || runningTimeRange.to == -1 || runningTimeRange.from == -1) {
                return "";
            }
            if (runningTimeRange.notSpecified) {
                return "notspecified";
            }
            // Stored as "from:to". For example, from=90 and to=120 gives "90:120".
            return String.valueOf(runningTimeRange.from) + ":" + String.valueOf(runningTimeRange.to);
        }

        /**
         * Returns a fresh set each time, so the caller may modify it without touching the filter.
         */
        public Set<String> spokenLanguageSet() {
            if (onlineFilter == null) {
                return new HashSet<>();
            }
            // "notspecified" stands in for the whole selection. Any listed values are dropped from
            // the stored set.
            if (onlineFilter.notSpecified) {
                Set<String> set = new HashSet<>();
                set.add("notspecified");
                return set;
            }
            return new HashSet<>(onlineFilter.values);
        }

        public Set<String> studioSet() {
            if (studios == null) {
                return new HashSet<>();
            }
            // As with the other sets, notSpecified replaces all selected values with the single
            // "notspecified" marker.
            if (studios.notSpecified) {
                Set<String> set = new HashSet<>();
                set.add("notspecified");
                return set;
            }
            return new HashSet<>(studios.values);
        }
    }

    public static class IntSelection implements Serializable {
        public ArrayList<Integer> values = new ArrayList<>();
        public boolean notSpecified = false;
    }

    public static class StringSelection implements Serializable {
        public ArrayList<String> values = new ArrayList<>();
        public boolean notSpecified = false;
    }

    /**
     * -1 in from or to means that end is unset. unbounded starts true, so a new range places no
     * constraint.
     */
    public static class RangeFilter implements Serializable {
        public long from = -1L;
        public long to = -1L;
        public boolean unbounded = true;
        public boolean notSpecified = false;
    }

    /**
     * Same -1 convention as RangeFilter. The upper bound is named end here.
     */
    public static class DateRange implements Serializable {
        public long from = -1L;
        public long end = -1L;
        public boolean unbounded = true;
    }

    public static class VideoFormatSelection implements Serializable {
        public ArrayList<VideoFormat> values = new ArrayList<>();
        public boolean notSpecified = false;
    }

    public static class MediaTypeSelection implements Serializable {
        public ArrayList<MediaType2> values = new ArrayList<>();
        public boolean notSpecified = false;
    }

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

        VideoFormat(String _label) {
            this.label = _label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * An unknown label falls back to ANY instead of throwing. Both null and "" also map to
         * ANY.
         */
        public static VideoFormat fromLabel(String str) {
            for(VideoFormat vf : VideoFormat.values()) {
                if (vf.label.equals(str)) {
                    return vf;
                }
            }
            return ANY;
        }

        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(boolean showAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> result = new ArrayList<>();
            for(VideoFormat vf : VideoFormat.values()) {
                if (showAny || vf != VideoFormat.ANY) {
                    result.add(new AbstractMap.SimpleEntry<>(vf.getLabel(), vf));
                }
            }
            return result;
        }
    }

    public enum TriState {
        ANY(R.string.any),
        YES(R.string.yes),
        NO(R.string.no);

        /**
         * Overwritten by every constant's constructor, so the initial value is never seen.
         */
        private int labelRes = R.string.empty_string;

        TriState(int _labelRes) { this.labelRes = _labelRes; }

        public int getLabelRes() { return labelRes; }

        /**
         * Labels are resolved through owner, which must be non-null.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity owner, boolean showAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> result = new ArrayList<>();
            for(TriState vf : TriState.values()) {
                if (showAny || vf != TriState.ANY) {
                    result.add(new AbstractMap.SimpleEntry<>(owner.getString(vf.getLabelRes()), vf));
                }
            }
            return result;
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
        TEXT;
    }

}
