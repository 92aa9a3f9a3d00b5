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
import java.util.HashSet;
import java.util.Set;

public class FilterManager
{
    private static FilterManager instance;

    private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);
    private final ArrayList<Filter> filters = new ArrayList<>();
    private Activity activity = null;

    public static class IntSelection implements Serializable
    {
        public  ArrayList<Integer> values = new ArrayList<>();
        public  boolean notSpecified = false;

    }

    public static class StringSelection implements Serializable
    {
        public  ArrayList<String> values = new ArrayList<>();
        public  boolean notSpecified = false;
    }

    public static class RangeFilter implements Serializable
    {
        public  long from = -1;
        public  long to = -1;
        public  boolean unbounded = true;
        public  boolean notSpecified = false;
    }

    public static class DateRange implements Serializable
    {
        public long from = -1, end = -1;
        public boolean unbounded = true;
    }

    public static class VideoFormatSelection implements Serializable
    {
        public ArrayList<VideoFormat> values = new ArrayList<>();
        public boolean notSpecified = false;

    }

    public static class MediaTypeSelection implements Serializable
    {
        public ArrayList<MediaType2> values = new ArrayList<>();
        public boolean notSpecified = false;

    }

    public enum VideoFormat
    {
        /**
         * The empty label lets fromLabel fall back to ANY for any label that matches no constant.
         */
        ANY(""),
        PAL("PAL"),
        NTSC("NTSC"),
        /**
         * The label text here is what getEntries shows and what fromLabel matches against, so
         * lookups must use exactly this string.
         */
        _480i( "408i" ),
        _480p("480p"),
        _720i("720i"),
        _720p("720p"),
        _1080i("1080i"),
        _1080p("1080p"),
        _2160i("2160i"),
        _2160p("2160p");

        private String label = "";

        VideoFormat(String label)
        {
            this.label = label;
        }


        public String getLabel()
        {
            return label;
        }

        /**
         * Compares labels case-sensitively and returns ANY for an unknown label. A null argument
         * also yields ANY because equals(null) is false.
         */
        public static VideoFormat fromLabel(String ratingLabel)
        {
            for (VideoFormat rating : values())
            {
                if (rating.label.equals(ratingLabel))
                    return rating;
            }

            return ANY;
        }

        /**
         * Each entry pairs a display label with its enum value. With includeAny false, ANY is
         * skipped, leaving ten entries.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(boolean includeAny)
        {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> m = new ArrayList<>();
            VideoFormat[] values = VideoFormat.values();
            for (VideoFormat value : values)
            {
                if (!includeAny && value == VideoFormat.ANY)
                    continue;

                m.add(new AbstractMap.SimpleEntry<>( value.getLabel(), value ));
            }

            return m;
        }

    }


    public enum TriState
    {
        ANY(R.string.any),
        YES(R.string.yes),
        NO(R.string.no);

        private int labelRes = R.string.empty_string;

        TriState(int labelRes)
        {
            this.labelRes = labelRes;
        }


        public int getLabelRes()
        {
            return labelRes;
        }

        /**
         * Labels come from string resources, so an Activity is needed to resolve them. Entries
         * keep declaration order: ANY, YES, NO.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity act, boolean includeAny)
        {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> m = new ArrayList<>();
            TriState[] values = TriState.values();
            for (TriState value : values)
            {
                if (!includeAny && value == TriState.ANY)
                    continue;

                m.add(new AbstractMap.SimpleEntry<>( act.getString(  value.getLabelRes() ), value ));
            }

            return m;
        }

    }

    public enum FilterKind
    {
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


    public enum FilterMode
    {
        NO_FILTER, QUICK_FILTER, FILTER
    }

    /**
     * Ranges are exchanged as "from:to" strings; the value "notspecified" marks
     * entries that have no value set.
     */
    public static class Filter implements Serializable
    {
        private FilterMode filterMode = FilterMode.NO_FILTER;
        public ArrayList<String> itemTypes = new ArrayList<>();
        public MediaTypeSelection mediaTypes = new MediaTypeSelection();

        public StringSelection digitalCopies = new StringSelection();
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

        public RangeFilter yearRange = new RangeFilter();
        public RangeFilter budgetRange = new RangeFilter();

        public VideoFormatSelection resolutions = new VideoFormatSelection();
        public StringSelection categoryFilter = new StringSelection();
        public StringSelection formats = new StringSelection();
        public StringSelection purchasePlaces = new StringSelection();
        public StringSelection audio = new StringSelection();
        public ArrayList<String> locations = new ArrayList<>();
        public DateRange purchaseDateRange =  new DateRange();
        public ArrayList<String> excludedNames = new ArrayList<>();
        public RangeFilter lastSeenRange = new RangeFilter();
        public StringSelection lentTo = new StringSelection();
        public StringSelection audioFormats = new StringSelection();
        public StringSelection audioTrackLanguages = new StringSelection();
        public StringSelection collections = new StringSelection();

        public RangeFilter budgetRangeAlt = new RangeFilter();

        public FilterMode getType()
        {
            return filterMode;
        }

        public Set<String> getResolutions() {
            if (resolutions == null) {
                return new HashSet<>();
            } else {
                // When notSpecified is set, the returned set holds only the marker and any stored
                // values are left out, so callers see either the marker or the values, never both.
                if (resolutions.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>();
                    for(VideoFormat format : resolutions.values) {
                        // Stores enum constant names, such as "_480i", not labels. setResolutions
                        // depends on names for valueOf.
                        asdf.add(format.toString());
                    }
                    return asdf;
                }
            }
        }

        public Set<String> getSubtitles() {
            if (purchasePlaces == null) {
                return new HashSet<>();
            } else {
                if (purchasePlaces.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(purchasePlaces.values);
                    return asdf;
                }
            }
        }

        /**
         * Returns "from:to" only when the range is bounded and both ends differ from -1. A
         * legitimately stored -1 at either end is indistinguishable from unset and gives "".
         */
        public String getRatingRange() {
            if (revenueRangeAlt == null) {
                return "";
            } else {
                // The setters always clear notSpecified when they mark a range bounded, so from
                // setter input alone the "notspecified" branch below is only reached if a field is
                // set directly.
                if (revenueRangeAlt.unbounded == false) {
                    if (revenueRangeAlt.to != -1 && revenueRangeAlt.from != -1) {
                        if (revenueRangeAlt.notSpecified == true) {
                            return "notspecified";
                        } else {
                            return String.valueOf(revenueRangeAlt.from) + ":" + String.valueOf(revenueRangeAlt.to);
                        }
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        public Set<String> getAudio() {
            if (audio == null) {
                return new HashSet<>();
            } else {
                if (audio.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(audio.values);
                    return asdf;
                }
            }
        }

        public Set<String> getSources() {
            if (audioTrackLanguages == null) {
                return new HashSet<>();
            } else {
                if (audioTrackLanguages.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(audioTrackLanguages.values);
                    return asdf;
                }
            }
        }

        /**
         * Reads budgetRange, the same range that setWatchedRange writes.
         */
        public String getWatchedRange() {
            if (budgetRange == null) {
                return "";
            } else {
                if (budgetRange.unbounded == false) {
                    if (budgetRange.to != -1 && budgetRange.from != -1) {
                        if (budgetRange.notSpecified == true) {
                            return "notspecified";
                        } else {
                            return String.valueOf(budgetRange.from) + ":" + String.valueOf(budgetRange.to);
                        }
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        public Set<String> getDiscs() {
            if (categoryFilter == null) {
                return new HashSet<>();
            } else {
                if (categoryFilter.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>();
                    for (String playtime : categoryFilter.values) {
                        asdf.add(playtime.toString());
                    }
                    return asdf;
                }
            }
        }

        public Set<String> getCollections() {
            if (collections == null) {
                return new HashSet<>();
            } else {
                if (collections.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(collections.values);
                    return asdf;
                }
            }
        }

        public Set<String> getRatings() {
            if (audioFormats == null) {
                return new HashSet<>();
            } else {
                if (audioFormats.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(audioFormats.values);
                    return asdf;
                }
            }
        }

        /**
         * Copies the plain locations list, which has no marker. Duplicate entries collapse in the
         * set.
         */
        public Set<String> getKeywords() {
            if (locations == null) {
                return new HashSet<>();
            } else {
                Set<String> asdf = new HashSet<>(locations);
                return asdf;
            }
        }

        /**
         * Reads yearRange. setYearRange writes releaseDateRange instead, so these two do not
         * round-trip.
         */
        public String getYearRange() {
            if (yearRange == null) {
                return "";
            } else {
                if (yearRange.unbounded == false) {
                    if (yearRange.to != -1 && yearRange.from != -1) {
                        if (yearRange.notSpecified == true) {
                            return "notspecified";
                        } else {
                            return String.valueOf(yearRange.from) + ":" + String.valueOf(yearRange.to);
                        }
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        /**
         * Reads personalRatingRange, the range that setReleaseRange writes.
         */
        public String getDateRange() {
            if (personalRatingRange == null) {
                return "";
            } else {
                if (personalRatingRange.unbounded == false) {
                    if (personalRatingRange.to != -1 && personalRatingRange.from != -1) {
                        if (personalRatingRange.notSpecified == true) {
                            return "notspecified";
                        } else {
                            return String.valueOf(personalRatingRange.from) + ":" + String.valueOf(personalRatingRange.to);
                        }
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        public String getLastSeenRange() {
            if (lastSeenRange == null) {
                return "";
            } else {
                if (lastSeenRange.unbounded == false) {
                    if (lastSeenRange.to != -1 && lastSeenRange.from != -1) {
                        if (lastSeenRange.notSpecified == true) {
                            return "notspecified";
                        } else {
                            return String.valueOf(lastSeenRange.from) + ":" + String.valueOf(lastSeenRange.to);
                        }
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        public Set<String> getLanguages() {
            if (addedDates == null) {
                return new HashSet<>();
            } else {
                if (addedDates.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(addedDates.values);
                    return asdf;
                }
            }
        }

        public Set<String> getDirectors() {
            if (digitalCopies == null) {
                return new HashSet<>();
            } else {
                if (digitalCopies.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(digitalCopies.values);
                    return asdf;
                }
            }
        }

        public void setRatingRange2(String ratingRange) {
            revenueRangeAlt.from = -1;
            revenueRangeAlt.to = -1;
            revenueRangeAlt.unbounded = true;

            // The "notspecified" flag is set before the empty check so that an early return keeps
            // it, but the flag only survives to the end when parsing succeeds. Parsing
            // "notspecified" fails on the colon split, so the catch clears the flag again.
            if (ratingRange.equals("notspecified")) {
                revenueRangeAlt.notSpecified = true;
            } else {
                revenueRangeAlt.notSpecified = false;
            }

            // An empty string leaves the range reset: from and to are -1 and unbounded is true.
            // The equals call above runs first, so a null argument throws there rather than
            // reaching this check.
            if (TextUtils.isEmpty(ratingRange)) {
                return;
            }
            try {
                // Expects "from:to", for example "3:8", which gives from 3, to 8 and bounded. A
                // missing colon makes index 1 throw, and a non-number makes parseLong throw.
                // Either one lands in the catch below.
                revenueRangeAlt.from = Long.parseLong(ratingRange.split(":")[0]);
                revenueRangeAlt.to = Long.parseLong(ratingRange.split(":")[1]);
                revenueRangeAlt.unbounded = false;
                revenueRangeAlt.notSpecified = false;
            } catch (Exception e) {
                revenueRangeAlt.from = -1;
                revenueRangeAlt.to = -1;
                revenueRangeAlt.unbounded = true;
                revenueRangeAlt.notSpecified = false;
            }
        }

        public void setAddedRange(String addedRange) {
            runningTimeRange.from = -1;
            runningTimeRange.to = -1;
            runningTimeRange.unbounded = true;

            // Same order as setRatingRange2: the flag is set first, then the text is parsed, and a
            // failed parse clears the flag again.
            if (addedRange.equals("notspecified")) {
                runningTimeRange.notSpecified = true;
            } else {
                runningTimeRange.notSpecified = false;
            }

            if (TextUtils.isEmpty(addedRange)) {
                return;
            }
            try {
                // Parses "from:to" into runningTimeRange. Extra segments after the second colon
                // are ignored, so "1:2:3" gives from 1, to 2.
                runningTimeRange.from = Long.parseLong(addedRange.split(":")[0]);
                runningTimeRange.to = Long.parseLong(addedRange.split(":")[1]);
                runningTimeRange.unbounded = false;
                runningTimeRange.notSpecified = false;
            } catch (Exception e) {
                runningTimeRange.from = -1;
                runningTimeRange.to = -1;
                runningTimeRange.unbounded = true;
                runningTimeRange.notSpecified = false;
            }
        }

        /**
         * Clears the values but not notSpecified before the null check. A null set therefore keeps
         * whatever notSpecified flag was set earlier.
         */
        public void setResolutions(Set<String> f) {
            resolutions.values.clear();
            if (f == null)
                return;

            resolutions.notSpecified = false;
            for(String s : f) {
                // "notspecified" is a marker entry and is never turned into an enum value. Any
                // other string must match a VideoFormat constant name exactly, such as "_1080p",
                // or valueOf throws IllegalArgumentException.
                if(s.equals("notspecified")) {
                    resolutions.notSpecified = true;
                } else {
                    // valueOf works on constant names, not labels. getResolutions writes
                    // toString(), which is also the name, so a get followed by a set gives back
                    // the same names.
                    resolutions.values.add(VideoFormat.valueOf(s));
                }
            }
        }

        /**
         * DateRange has no notSpecified flag, so this setter does not treat the "notspecified"
         * marker specially. That string fails to parse and leaves the range unbounded.
         */
        public void setDurationRange(String durationRange) {
            dateRange.from = -1;
            dateRange.end = -1;
            dateRange.unbounded = true;

            if (TextUtils.isEmpty(durationRange)) {
                return;
            }
            try {
                // Fills dateRange.from and dateRange.end from "from:to". For example, "100:200"
                // gives from 100, end 200 and bounded.
                dateRange.from = Long.parseLong(durationRange.split(":")[0]);
                dateRange.end = Long.parseLong(durationRange.split(":")[1]);
                dateRange.unbounded = false;
            } catch (Exception e) {
                dateRange.from = -1;
                dateRange.end = -1;
                dateRange.unbounded = true;
            }
        }

        public void setReleaseRange(String releaseRange) {
            personalRatingRange.from = -1;
            personalRatingRange.to = -1;
            personalRatingRange.unbounded = true;

            // Sets the flag first. A successful parse and a failed parse both clear it, so it is
            // only kept when the argument is the literal "notspecified"... then the failed split
            // still clears it in the catch.
            if (releaseRange.equals("notspecified")) {
                personalRatingRange.notSpecified = true;
            } else {
                personalRatingRange.notSpecified = false;
            }

            if (TextUtils.isEmpty(releaseRange)) {
                return;
            }
            try {
                personalRatingRange.from = Long.parseLong(releaseRange.split(":")[0]);
                personalRatingRange.to = Long.parseLong(releaseRange.split(":")[1]);
                personalRatingRange.unbounded = false;
                personalRatingRange.notSpecified = false;
            } catch (Exception e) {
                personalRatingRange.from = -1;
                personalRatingRange.to = -1;
                personalRatingRange.unbounded = true;
                personalRatingRange.notSpecified = false;
            }
        }

        /**
         * Writes into purchaseDateRange, the same field that getPurchaseDateRange reads.
         */
        public void setRuntimeRange(String runtimeRange) {
            purchaseDateRange.from = -1;
            purchaseDateRange.end = -1;
            purchaseDateRange.unbounded = true;

            if (TextUtils.isEmpty(runtimeRange)) {
                return;
            }
            try {
                purchaseDateRange.from = Long.parseLong(runtimeRange.split(":")[0]);
                purchaseDateRange.end = Long.parseLong(runtimeRange.split(":")[1]);
                purchaseDateRange.unbounded = false;
            } catch (Exception e) {
                purchaseDateRange.from = -1;
                purchaseDateRange.end = -1;
                purchaseDateRange.unbounded = true;
            }
        }

        public void setLastSeenRange(String lastSeenRange) {
            this.lastSeenRange.from = -1;
            this.lastSeenRange.to = -1;
            this.lastSeenRange.unbounded = true;

            // Same flag ordering as the other RangeFilter setters. The equals call throws on a
            // null argument before the empty check.
            if (lastSeenRange.equals("notspecified")) {
                this.lastSeenRange.notSpecified = true;
            } else {
                this.lastSeenRange.notSpecified = false;
            }

            if (TextUtils.isEmpty(lastSeenRange)) {
                return;
            }
            try {
                this.lastSeenRange.from = Long.parseLong(lastSeenRange.split(":")[0]);
                this.lastSeenRange.to = Long.parseLong(lastSeenRange.split(":")[1]);
                this.lastSeenRange.unbounded = false;
                this.lastSeenRange.notSpecified = false;
            } catch (Exception e) {
                this.lastSeenRange.from = -1;
                this.lastSeenRange.to = -1;
                this.lastSeenRange.unbounded = true;
                this.lastSeenRange.notSpecified = false;
            }
        }

        /**
         * Writes into budgetRange, which getWatchedRange reads, so the two form a round trip
         * through the "from:to" format.
         */
        public void setWatchedRange(String watchedRange) {
            budgetRange.from = -1;
            budgetRange.to = -1;
            budgetRange.unbounded = true;

            if (watchedRange.equals("notspecified")) {
                budgetRange.notSpecified = true;
            } else {
                budgetRange.notSpecified = false;
            }

            if (TextUtils.isEmpty(watchedRange)) {
                return;
            }
            try {
                budgetRange.from = Long.parseLong(watchedRange.split(":")[0]);
                budgetRange.to = Long.parseLong(watchedRange.split(":")[1]);
                budgetRange.unbounded = false;
                budgetRange.notSpecified = false;
            } catch (Exception e) {
                budgetRange.from = -1;
                budgetRange.to = -1;
                budgetRange.unbounded = true;
                budgetRange.notSpecified = false;
            }
        }

        /**
         * Writes into releaseDateRange, which getRuntimeRange reads back, not getYearRange.
         */
        public void setYearRange(String yearRange) {
            releaseDateRange.from = -1;
            releaseDateRange.end = -1;
            releaseDateRange.unbounded = true;

            if (TextUtils.isEmpty(yearRange)) {
                return;
            }
            try {
                releaseDateRange.from = Long.parseLong(yearRange.split(":")[0]);
                releaseDateRange.end = Long.parseLong(yearRange.split(":")[1]);
                releaseDateRange.unbounded = false;
            } catch (Exception e) {
                releaseDateRange.from = -1;
                releaseDateRange.end = -1;
                releaseDateRange.unbounded = true;
            }
        }

        /**
         * Fills audioTrackLanguages, which getSources reads, so this setter and that getter are
         * the matching pair.
         */
        public void setLocations(Set<String> f) {
            audioTrackLanguages.values.clear();
            if (f == null)
                return;

            audioTrackLanguages.notSpecified = false;
            for(String s : f) {
                if(s.equals("notspecified")) {
                    audioTrackLanguages.notSpecified = true;
                } else {
                    audioTrackLanguages.values.add(s);
                }
            }
        }

        /**
         * Unlike the other set-based setters, this one never resets notSpecified to false. Once it
         * is set, it stays set across later calls.
         */
        public void setTypes(Set<String> f) {
            mediaTypes.values.clear();
            if (f == null)
                return;

            for(String s : f) {
                if(s.equals("notspecified")) {
                    mediaTypes.notSpecified = true;
                    continue;
                } else {
                    // Each entry must be an exact MediaType2 constant name, otherwise valueOf
                    // throws and the remaining entries are not added.
                    mediaTypes.values.add(MediaType2.valueOf(s));
                }
            }
        }

        public void setTitles(Set<String> f) {
            titles.values.clear();
            if (f == null)
                return;

            titles.notSpecified = false;
            for(String s : f) {
                if(s.equals("notspecified")) {
                    titles.notSpecified = true;
                } else {
                    titles.values.add(s);
                }
            }
        }

        /**
         * Fills audioChannels, which getYears reads. Each non-marker entry must parse as an int,
         * otherwise NumberFormatException propagates after the earlier entries have already been
         * added.
         */
        public void setYears(Set<String> f) {
            audioChannels.values.clear();
            if (f == null)
                return;

            audioChannels.notSpecified = false;
            for(String s : f) {
                if(s.equals("notspecified")) {
                    audioChannels.notSpecified = true;
                } else {
                    audioChannels.values.add(Integer.valueOf(Integer.parseInt(s)));
                }
            }
        }

        public Set<String> getCountries() {
            if (this.categories == null) {
                return new HashSet<>();
            } else {
                return new HashSet<String>(this.categories);
            }
        }

        public Set<String> getYears() {
            if (audioChannels == null) {
                return new HashSet<>();
            } else {
                if (audioChannels.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>();
                    for(Integer audioChannel : audioChannels.values) {
                        asdf.add(audioChannel.toString());
                    }

                    return asdf;
                }
            }
        }

        public Set<String> getBitrates() {
            if (intValues == null) {
                return new HashSet<>();
            } else {
                if (intValues.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>();
                    for(Integer intValue : intValues.values) {
                        asdf.add(intValue.toString());
                    }

                    return asdf;
                }
            }
        }

        public Set<String> getActors() {
            if (actors == null) {
                return new HashSet<>();
            } else {
                if (actors.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(actors.values);
                    return asdf;
                }
            }
        }

        public Set<String> getFormats() {
            if (formats == null) {
                return new HashSet<>();
            } else {
                if (formats.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(formats.values);
                    return asdf;
                }
            }
        }

        public Set<String> getSearchTerms() {
            if (excludedNames == null) {
                return new HashSet<>();
            } else {
                Set<String> asdf = new HashSet<String>(excludedNames);
                return asdf;
            }
        }

        public Set<String> getStudios() {
            if (studioFilter == null) {
                return new HashSet<>();
            } else {
                if (studioFilter.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<String>(studioFilter.values);
                    return asdf;
                }
            }
        }

        /**
         * Reads budgetRangeAlt. No setter in this class writes it, so it only changes through
         * direct field access.
         */
        public String getReleaseRange() {
            if (budgetRangeAlt == null) {
                return "";
            } else {
                if (budgetRangeAlt.unbounded == false) {
                    if (budgetRangeAlt.to != -1 && budgetRangeAlt.from != -1) {
                        if (budgetRangeAlt.notSpecified == true) {
                            return "notspecified";
                        } else {
                            return String.valueOf(budgetRangeAlt.from) + ":" + String.valueOf(budgetRangeAlt.to);
                        }
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        /**
         * Reads releaseDateRange, the field that setYearRange fills. A DateRange has no
         * notSpecified, so the result is only "from:end" or "".
         */
        public String getRuntimeRange() {
            if (releaseDateRange == null) {
                return "";
            } else {
                if (releaseDateRange.unbounded == false) {
                    if (releaseDateRange.end != -1 && releaseDateRange.from != -1) {
                        return String.valueOf(releaseDateRange.from) + ":" + String.valueOf(releaseDateRange.end);
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        /**
         * The inverse of setDurationRange. For example, from 100 and end 200 give "100:200".
         */
        public String getDurationRange() {
            if (dateRange == null) {
                return "";
            } else {
                if (dateRange.unbounded == false) {
                    if (dateRange.end != -1 && dateRange.from != -1) {
                        return String.valueOf(dateRange.from) + ":" + String.valueOf(dateRange.end);
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        public String getPurchaseDateRange() {
            if (purchaseDateRange == null) {
                return "";
            } else {
                if (purchaseDateRange.unbounded == false) {
                    if (purchaseDateRange.end != -1 && purchaseDateRange.from != -1) {
                        return String.valueOf(purchaseDateRange.from) + ":" + String.valueOf(purchaseDateRange.end);
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        public Set<String> getLentTo() {
            if (lentTo == null) {
                return new HashSet<>();
            } else {
                if (lentTo.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(lentTo.values);
                    return asdf;
                }
            }
        }

        public Set<String> getAspectRatios() {
            if (aspectRatios == null) {
                return new HashSet<>();
            } else {
                return new HashSet<String>(aspectRatios);
            }
        }

        public Set<String> getTypes() {
            if (mediaTypes == null) {
                return new HashSet<>();
            } else {
                if (mediaTypes.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>();
                    for (MediaType2 mediaType2 : mediaTypes.values) {
                        asdf.add(mediaType2.toString());
                    }
                    return asdf;
                }
            }
        }

        public Set<String> getTags() {
            if (itemTypes == null) {
                return new HashSet<>();
            } else {
                return new HashSet<String>(itemTypes);
            }
        }

    }

    /**
     * Runs the remote filter check off the main thread. The context is held weakly so that a
     * finished Activity can still be garbage collected while the task runs.
     */
    public static class FilterCheckTask extends AsyncTask<Void, Void, Void>
    {
        private WeakReference<Context> contextRef = null;

        public FilterCheckTask(WeakReference<Context> contextRef)
        {
            this.contextRef = contextRef;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Checks remote filters only when the database is not syncing, not ready and the sync
            // status is not finished. The three calls are made in order and stop at the first one
            // that is false.
            if (   !Database.getInstance().getSyncing()
                    && !Database.getInstance().getReady()
                    && !Database.getInstance().checkSyncStatus(contextRef).finished
                    )
            {
                FilterManager.checkRemoteFilters();
            }

            return null;
        }
    }

}
