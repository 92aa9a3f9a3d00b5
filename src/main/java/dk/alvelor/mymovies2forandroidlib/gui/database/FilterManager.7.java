package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Xml;
import app.util.AppUtils;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the XML export of saved filters. Each filter field becomes at most one Predicate element,
 * and fields that are null, empty, unbounded or ANY are left out entirely.
 */
public class FilterManager {

    /**
     * The quick filter is its own instance, kept apart from the saved list.
     */
    private Filter quickFilter = new Filter(FilterType.QUICK_FILTER);
    /**
     * Final, so the list reference never changes. Callers change its contents instead of replacing
     * it.
     */
    private final ArrayList<Filter> filters = new ArrayList<>();
    private Activity activity = null;

    /**
     * Holds integer choices plus a flag for "not specified". In toXml the flag wins over the
     * values: when it is set, the values are ignored.
     */
    public static class IntegerSelection implements Serializable {
        public ArrayList<Integer> values = new ArrayList<>();
        public boolean notSpecified = false;
    }

    /**
     * Holds string choices with the same rule: notSpecified takes priority over the values when
     * serialized.
     */
    public static class StringSelection implements Serializable {
        public ArrayList<String> values = new ArrayList<>();
        public boolean notSpecified = false;
    }

    /**
     * Holds media type choices with the same rule. toXml writes each entry's value field, not its
     * name.
     */
    public static class MediaTypeSelection implements Serializable {
        public ArrayList<MediaType2> values = new ArrayList<>();
        public boolean notSpecified = false;
    }

    /**
     * Each constant carries the label that toXml writes as a Value for the video format predicate.
     * ANY has an empty label, so it should not be written as a real choice.
     */
    public enum VideoFormat {
        ANY(""),
        PAL("PAL"),
        NTSC("NTSC"),
        _480i("480i"),
        _480p("480p"),
        _720i("720i"),
        _720p("720p"),
        _1080i("1080i"),
        _1080p("1080p"),
        _2160i("2160i"),
        _2160p("2160p");

        /**
         * The empty default is overwritten by every constructor call, so each constant ends up
         * with exactly the label given above.
         */
        private String label = "";

        VideoFormat(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        // Falls back to ANY when no format has the given label
        public static VideoFormat fromLabel(String label) {
            // Searches in declaration order and returns the first exact, case sensitive match. An
            // empty label matches ANY. A null label never matches and also falls back to ANY.
            for (VideoFormat format : values()) {
                if (format.label.equals(label)) {
                    return format;
                }
            }
            return ANY;
        }

        /**
         * Builds (label, constant) pairs in declaration order for selection lists. Without ANY,
         * the list holds the ten concrete formats.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<>();
            for (VideoFormat format : values()) {
                // ANY is only left out when includeAny is false. Every other constant is always
                // added.
                if (includeAny || format != ANY) {
                    list.add(new AbstractMap.SimpleEntry<>(format.getLabel(), format));
                }
            }
            return list;
        }
    }

    /**
     * A three-way choice. In toXml, ANY means the predicate is left out, YES is written as "True"
     * and NO as "False".
     */
    public enum TriState {
        ANY(R.string.any),
        YES(R.string.yes),
        NO(R.string.no);

        /**
         * The default resource is always replaced by the constructor argument.
         */
        private int labelRes = R.string.empty_string;

        TriState(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }

        /**
         * The labels are resolved through the given activity, so it must not be null. They come
         * out in the current locale, which means the text is for display only, not for matching.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity activity, boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<>();
            for (TriState state : values()) {
                if (includeAny || state != ANY) {
                    list.add(new AbstractMap.SimpleEntry<>(activity.getString(state.getLabelRes()), state));
                }
            }
            return list;
        }
    }

    /**
     * Serializes the given filters and their predicates into an XML string.
     */
    public static String toXml(Collection<Filter> _filters) {
        // Every element uses an empty namespace. Tag names and nesting here make up the format
        // that readers of this XML expect, so renaming a tag or moving it changes the format.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // Declared as UTF-8 without a standalone flag. The encoding only labels the output:
            // the writer collects characters, and the result is returned as a String.
            serializer.startDocument("UTF-8", false);

            serializer.startTag("", "Data");

            serializer.startTag("", "Filters");
            // One Filter element per entry, in the collection's iteration order. A null entry in
            // the collection would fail on the first field access.
            for (Filter f : _filters) {
                serializer.startTag("", "Filter");

                // Name and placeholder are left out when they are null or empty, so a reader must
                // treat both as optional.
                if (!TextUtils.isEmpty(f.name)) {
                    serializer.startTag("", "FilterName");
                    serializer.text(f.name);
                    serializer.endTag("", "FilterName");

                }
                if (!TextUtils.isEmpty(f.placeholder)) {
                    serializer.startTag("", "FilterPlaceholder");
                    serializer.text(f.placeholder);
                    serializer.endTag("", "FilterPlaceholder");
                }

                // DataChanged and UUID are always written. The UUID is passed to text() as it is.
                serializer.startTag("", "DataChanged");
                serializer.text(AppUtils.parseDateMillis(f.dataChanged));
                serializer.endTag("", "DataChanged");

                serializer.startTag("", "UUID");
                serializer.text(f.uuid);
                serializer.endTag("", "UUID");

                serializer.startTag("", "Predicates");

                // Item types are a plain list with no notSpecified flag. An empty or null list
                // writes nothing.
                if (f.itemTypes != null && f.itemTypes.size() > 0) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.ITEM_TYPE.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "Values");      //predicate.values start
                    for (String value : f.itemTypes) {
                        serializer.startTag("", "Value");
                        serializer.text(value);
                        serializer.endTag("", "Value");
                    }
                    serializer.endTag("", "Values");        //predicate.values end

                    serializer.endTag("", "Predicate");     //predicate end
                }


                // Selection fields follow one pattern. notSpecified writes a single marker value.
                // Otherwise, a non-empty list writes one Value per entry. An empty list with the
                // flag off writes no predicate.
                if (f.mediaTypes != null) {
                    if(f.mediaTypes.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.MEDIA_TYPE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start

                        serializer.startTag("", "Value");
                        // The marker string stands in place of real values. It must match exactly
                        // what the reader expects, so keep it character for character.
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");

                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if(f.mediaTypes.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.MEDIA_TYPE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (MediaType2 value : f.mediaTypes.values) {
                            serializer.startTag("", "Value");
                            // Writes the value field of each media type, not the enum name.
                            serializer.text(value.value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.digitalCopies != null) {
                    if(f.digitalCopies.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.DIGITALCOPY.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start

                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");

                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if(f.digitalCopies.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.DIGITALCOPY.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.digitalCopies.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.coverTypes != null) {
                    if(f.coverTypes.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.COVERTYPE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start

                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");

                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.coverTypes.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.COVERTYPE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.coverTypes.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // Countries are a plain list. An empty list is skipped, and there is no
                // notSpecified form.
                if (f.countries != null && f.countries.size() > 0) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.COUNTRY.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "Values");      //predicate.values start
                    for (String value : f.countries) {
                        serializer.startTag("", "Value");
                        serializer.text(value);
                        serializer.endTag("", "Value");
                    }
                    serializer.endTag("", "Values");        //predicate.values end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (f.genres != null) {
                    if(f.genres.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.GENRE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start

                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");

                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.genres.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.GENRE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.genres.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.categories != null) {
                    if(f.categories.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.CATEGORIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start

                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");

                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.categories.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.CATEGORIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.categories.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // Date ranges are only written when bounded. An unbounded range leaves out the
                // whole predicate, including From and To.
                if (f.addedDates != null && !f.addedDates.unbounded) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.ADDED_DATE.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "From");        //predicate.from start
                    try{
                        // The pattern uses a 12-hour clock with an AM/PM marker and English month
                        // parsing. The output keeps the same text shape, so only the wall-clock
                        // time moves. With a local zone of UTC+2, "03/15/2020 02:00:00 PM" becomes
                        // "03/15/2020 12:00:00 PM".
                        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        // The string from parseDateMillis must match the pattern above, or parse
                        // throws and the catch block writes the text without converting it.
                        String tmp = AppUtils.parseDateMillis (f.addedDates.from);

                        // read the date in the local time zone and write it out in UTC
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date from = dateFormat.parse (tmp);
                        // Switching the zone on the same formatter means format renders the parsed
                        // instant in UTC. Without this step the output would equal the input.
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        String tmpFinal = dateFormat.format(from);
                        serializer.text(tmpFinal);
                    }catch (Exception e){
                        serializer.text(AppUtils.parseDateMillis(f.addedDates.from));
                    }
                    serializer.endTag("", "From");          //predicate.from end

                    serializer.startTag("", "To");          //predicate.to start
                    try{
                        // A new formatter for To, so the zone switch made for From has no effect
                        // here.
                        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String tmp = AppUtils.parseDateMillis (f.addedDates.to);

                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date end = dateFormat.parse (tmp);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        String tmpFinal = dateFormat.format(end);
                        serializer.text(tmpFinal);
                    }catch (Exception e){
                        serializer.text(AppUtils.parseDateMillis(f.addedDates.to));
                    }
                    serializer.endTag("", "To");            //predicate.to end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                // Only the first entry of watchedBy is read. Any later entries are never written.
                if (f.watchedBy != null && f.watchedBy.size() > 0) {
                    serializer.startTag("", "Predicate");   //predicate start

                    // Both the plain word and the placeholder form map to a Watched predicate with
                    // a single Value of "True".
                    if("Watched".equals(f.watchedBy.get(0)) ||
                       "_WATCHED_VALUE_".equals(f.watchedBy.get(0))){
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("Watched");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        serializer.text("True");
                        serializer.endTag("", "Value");     //predicate.value end
                    }else if("NotWatched".equals(f.watchedBy.get(0)) ||
                             "_NOT_WATCHED_VALUE_".equals(f.watchedBy.get(0))){
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("Watched");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        serializer.text("False");
                        serializer.endTag("", "Value");     //predicate.value end
                    }else if(f.watchedBy.get(0).startsWith("NotWatchedBy")){
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("NotWatchedBy");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        // If the entry is exactly the prefix, the substring is empty and an empty
                        // Value is written.
                        serializer.text(f.watchedBy.get(0).substring("NotWatchedBy".length()));
                        serializer.endTag("", "Value");     //predicate.value end
                    }else if(f.watchedBy.get(0).startsWith("WatchedBy")){
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("WatchedBy");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        // "WatchedByAnna" is written as "Anna".
                        serializer.text(f.watchedBy.get(0).substring("WatchedBy".length()));
                        serializer.endTag("", "Value");     //predicate.value end
                    }else{
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("WatchedBy");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        serializer.text(f.watchedBy.get(0));
                        serializer.endTag("", "Value");     //predicate.value end
                    }

                    serializer.endTag("", "Predicate");     //predicate end
                }

                // Parental ratings use From and To inside each Value, not plain text.
                if (f.parentalRatingMovies != null) {
                    if(f.parentalRatingMovies.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PARENTAL_RATING_FOR_MOVIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        // When notSpecified, a single Value with -1 as both bounds takes the place
                        // of the marker string used by the string selections.
                        serializer.startTag("", "From");
                        serializer.text("-1");
                        serializer.endTag("", "From");
                        serializer.startTag("", "To");
                        serializer.text("-1");
                        serializer.endTag("", "To");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.parentalRatingMovies.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PARENTAL_RATING_FOR_MOVIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        // Each selected rating becomes a range of width zero, so 3 is written as
                        // From 3, To 3.
                        for (Integer value : f.parentalRatingMovies.values) {
                            serializer.startTag("", "Value");
                            serializer.startTag("", "From");
                            serializer.text(String.valueOf(value));
                            serializer.endTag("", "From");
                            serializer.startTag("", "To");
                            serializer.text(String.valueOf(value));
                            serializer.endTag("", "To");
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.parentalRatingTvSeries != null) {
                    if(f.parentalRatingTvSeries.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PARENTAL_RATING_FOR_TV_SERIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.startTag("", "From");
                        serializer.text("-1");
                        serializer.endTag("", "From");
                        serializer.startTag("", "To");
                        serializer.text("-1");
                        serializer.endTag("", "To");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.parentalRatingTvSeries.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PARENTAL_RATING_FOR_TV_SERIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (Integer value : f.parentalRatingTvSeries.values) {
                            serializer.startTag("", "Value");
                            serializer.startTag("", "From");
                            serializer.text(String.valueOf(value));
                            serializer.endTag("", "From");
                            serializer.startTag("", "To");
                            serializer.text(String.valueOf(value));
                            serializer.endTag("", "To");
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // The rating range has no notSpecified branch. Only bounded ranges are written,
                // using the numbers as they stand.
                if (f.ratingRange != null && !f.ratingRange.unbounded) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.RATING.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "From");        //predicate.from start
                    serializer.text(String.valueOf(f.ratingRange.from));
                    serializer.endTag("", "From");          //predicate.from end

                    serializer.startTag("", "To");          //predicate.to start
                    serializer.text(String.valueOf(f.ratingRange.to));
                    serializer.endTag("", "To");            //predicate.to end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                // notSpecified is only checked inside the bounded case. An unbounded range is
                // skipped even when the flag is set.
                if (f.personalRatingRange != null && !f.personalRatingRange.unbounded) {
                    if(f.personalRatingRange.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PERSONAL_RATING.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        // -1 for both bounds signals "not specified" for numeric ranges.
                        serializer.text("-1");
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text("-1");
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else{
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PERSONAL_RATING.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        serializer.text(String.valueOf(f.personalRatingRange.from));
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text(String.valueOf(f.personalRatingRange.to));
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // Running time, year, budget and revenue follow the same bounded, then
                // notSpecified, then -1 pattern as personal rating.
                if (f.runningTimeRange != null && !f.runningTimeRange.unbounded) {
                    if(f.runningTimeRange.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.RUNNING_TIME.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                            serializer.text("-1");
                            serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text("-1");
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else{
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.RUNNING_TIME.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        serializer.text(String.valueOf(f.runningTimeRange.from));
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text(String.valueOf(f.runningTimeRange.to));
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.yearRange != null && !f.yearRange.unbounded) {
                    if(f.yearRange.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.YEAR.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        serializer.text("-1");
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text("-1");
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else{
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.YEAR.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        serializer.text(String.valueOf(f.yearRange.from));
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text(String.valueOf(f.yearRange.to));
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.releaseDateRange != null && !f.releaseDateRange.unbounded) {
                    if(f.releaseDateRange.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.RELEASE_DATE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        // For date ranges, notSpecified writes this fixed date as both bounds
                        // instead of -1. Keep the exact text, because it is not passed through the
                        // UTC conversion.
                        serializer.text("1/1/1753 12:00:00 AM");
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text("1/1/1753 12:00:00 AM");
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else{
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.RELEASE_DATE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        // tmp is computed outside the try, so the catch block can write the same
                        // string without calling parseDateMillis again.
                        String tmp = AppUtils.parseDateMillis(f.releaseDateRange.from);
                        try{
                            SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);

                            dateFormat.setTimeZone(TimeZone.getDefault());
                            Date from = dateFormat.parse (tmp);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                            String tmpFinal = dateFormat.format(from);
                            serializer.text(tmpFinal);
                        }catch (Exception de){
                            serializer.text(tmp);
                        }
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        // tmp is reused for To. The From value has already been written by this
                        // point.
                        tmp = AppUtils.parseDateMillis(f.releaseDateRange.to);
                        try{
                            SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                            dateFormat.setTimeZone(TimeZone.getDefault());
                            Date end = dateFormat.parse (tmp);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                            String tmpFinal = dateFormat.format(end);
                            serializer.text(tmpFinal);
                        }catch (Exception de){
                            serializer.text(tmp);
                        }
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.studios != null) {
                    if(f.studios.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.STUDIO.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.studios.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.STUDIO.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.studios.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.resolutions != null) {
                    if(f.resolutions.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.VIDEO_FORMAT.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.resolutions.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.VIDEO_FORMAT.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        // Writes each format's label. If ANY were in the list, it would produce an
                        // empty Value.
                        for (VideoFormat value : f.resolutions.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value.getLabel());
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // TriState fields are skipped when they are null or ANY, so a missing predicate
                // means "any" when the data is read back.
                if (f.masteredIn4k != null && f.masteredIn4k != TriState.ANY) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.IS_MASTEREDIN4K.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "Value");      //predicate.value start
                    serializer.text(f.masteredIn4k == TriState.YES ? "True" : "False");
                    serializer.endTag("", "Value");        //predicate.value end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (f.is3d != null && f.is3d != TriState.ANY) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.IS_3D.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "Value");      //predicate.value start
                    serializer.text(f.is3d == TriState.YES ? "True" : "False");
                    serializer.endTag("", "Value");        //predicate.value end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (f.aspectRatios != null) {
                    if (f.aspectRatios.notSpecified) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.ASPECT_RATIO.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.aspectRatios.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.ASPECT_RATIO.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.aspectRatios.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.audioTrackLanguages != null) {
                    if (f.audioTrackLanguages.notSpecified) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.AUDIOTRACK_LANGUAGE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.audioTrackLanguages.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.AUDIOTRACK_LANGUAGE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.audioTrackLanguages.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.subtitleLanguages != null) {
                    if (f.subtitleLanguages.notSpecified) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.SUBTITLE_LANGUAGE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.subtitleLanguages.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.SUBTITLE_LANGUAGE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.subtitleLanguages.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.audioFormats != null) {
                    if (f.audioFormats.notSpecified) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.AUDIOFORMAT.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.audioFormats.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.AUDIOFORMAT.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.audioFormats.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // Audio channels are a plain list with no notSpecified form.
                if (f.audioChannels != null && f.audioChannels.size() > 0) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.AUDIOCHANNELS.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "Values");      //predicate.values start
                    for (String value : f.audioChannels) {
                        serializer.startTag("", "Value");
                        serializer.text(value);
                        serializer.endTag("", "Value");
                    }

                    serializer.endTag("", "Values");        //predicate.values end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (f.loanedOut != null && f.loanedOut != TriState.ANY) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.LOANED_OUT.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "Value");      //predicate.value start
                    serializer.text(f.loanedOut == TriState.YES ? "True" : "False");
                    serializer.endTag("", "Value");        //predicate.value end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                // The lent due range uses the same local-to-UTC conversion and raw-text fallback
                // as the added date range.
                if (f.lentDue != null && !f.lentDue.unbounded) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.LENT_DUE.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "From");        //predicate.from start
                    try{
                        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);

                        String tmp = AppUtils.parseDateMillis (f.lentDue.from);

                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date from = dateFormat.parse (tmp);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        String tmpFinal = dateFormat.format(from);
                        serializer.text(tmpFinal);
                    }catch (Exception e){
                        serializer.text(AppUtils.parseDateMillis(f.lentDue.from));
                    }
                    serializer.endTag("", "From");          //predicate.from end

                    serializer.startTag("", "To");          //predicate.to start
                    try{
                        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String tmp = AppUtils.parseDateMillis(f.lentDue.to);

                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date end = dateFormat.parse (tmp);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        String tmpFinal = dateFormat.format(end);
                        serializer.text(tmpFinal);
                    }catch (Exception e){
                        serializer.text(AppUtils.parseDateMillis(f.lentDue.to));
                    }
                    serializer.endTag("", "To");            //predicate.to end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                // The lent-to list is written value by value. An empty list is skipped.
                if (f.lentTo != null && f.lentTo.size() > 0) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.LENT_TO.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "Values");      //predicate.values start
                    for (String value : f.lentTo) {
                        serializer.startTag("", "Value");
                        serializer.text(value);
                        serializer.endTag("", "Value");
                    }
                    serializer.endTag("", "Values");        //predicate.values end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                // The purchase date range mirrors the release date range: the fixed date when
                // notSpecified, otherwise the converted bounds.
                if (f.purchaseDateRange != null && !f.purchaseDateRange.unbounded) {
                    if(f.purchaseDateRange.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PURCHASE_DATE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        serializer.text("1/1/1753 12:00:00 AM");
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text("1/1/1753 12:00:00 AM");
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else{
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PURCHASE_DATE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        try{
                            SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);

                            String tmp = AppUtils.parseDateMillis (f.purchaseDateRange.from);

                            dateFormat.setTimeZone(TimeZone.getDefault());
                            Date from = dateFormat.parse (tmp);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                            String tmpFinal = dateFormat.format(from);
                            serializer.text(tmpFinal);
                        }catch (Exception e){
                            serializer.text(AppUtils.parseDateMillis(f.purchaseDateRange.from));
                        }
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        try{
                            SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                            String tmp = AppUtils.parseDateMillis(f.purchaseDateRange.to);

                            dateFormat.setTimeZone(TimeZone.getDefault());
                            Date end = dateFormat.parse (tmp);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                            String tmpFinal = dateFormat.format(end);
                            serializer.text(tmpFinal);
                        }catch (Exception e){
                            serializer.text(AppUtils.parseDateMillis(f.purchaseDateRange.to));
                        }
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.purchasePlaces != null) {
                    if(f.purchasePlaces.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PURCHASE_PLACE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.purchasePlaces.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PURCHASE_PLACE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.purchasePlaces.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.conditions != null) {
                    if (f.conditions.notSpecified) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.CONDITION.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.conditions.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.CONDITION.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.conditions.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.locations != null) {
                    if(f.locations.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.LOCATION.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else if (f.locations.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.LOCATION.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.locations.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // Notes and tags are free text. They are left out when null or empty, and
                // otherwise written as one Value that the serializer escapes.
                if (!TextUtils.isEmpty(f.notes)) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.NOTES.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("","Value");      //predicate.value start
                    serializer.text(f.notes);
                    serializer.endTag("", "Value");        //predicate.value end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (!TextUtils.isEmpty(f.tags)) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.TAGS.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("","Value");      //predicate.value start
                    serializer.text(f.tags);
                    serializer.endTag("", "Value");        //predicate.value end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (f.online != null && f.online != TriState.ANY) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.ONLINE.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("","Value");      //predicate.value start
                    serializer.text(f.online == TriState.YES ? "True" : "False");
                    serializer.endTag("", "Value");        //predicate.value end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (f.productionCompanies != null){
                    if (f.productionCompanies.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PRODUCTION_COMPANIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    } else if (f.productionCompanies.values.size() > 0){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PRODUCTION_COMPANIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.productionCompanies.values){
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.spokenLanguages != null){
                    if (f.spokenLanguages.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.SPOKEN_LANGUAGES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        serializer.startTag("", "Value");
                        serializer.text("{[<not_spec>]}");
                        serializer.endTag("", "Value");
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    } else if (f.spokenLanguages.values.size() > 0){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.SPOKEN_LANGUAGES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.spokenLanguages.values){
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.budgetRange != null && !f.budgetRange.unbounded) {
                    if(f.budgetRange.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.BUDGET.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        serializer.text("-1");
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text("-1");
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else{
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.BUDGET.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        serializer.text(String.valueOf(f.budgetRange.from));
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text(String.valueOf(f.budgetRange.to));
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                if (f.revenueRange != null && !f.revenueRange.unbounded) {
                    if(f.revenueRange.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.REVENUE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        serializer.text("-1");
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text("-1");
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }else{
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.REVENUE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        serializer.text(String.valueOf(f.revenueRange.from));
                        serializer.endTag("", "From");          //predicate.from end

                        serializer.startTag("", "To");          //predicate.to start
                        serializer.text(String.valueOf(f.revenueRange.to));
                        serializer.endTag("", "To");            //predicate.to end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // Predicates is always opened and closed, so a filter with no active fields still
                // has an empty Predicates element.
                serializer.endTag("", "Predicates");
                serializer.endTag("", "Filter");
            }

            serializer.endTag("", "Filters");

            serializer.endTag("", "Data");

            serializer.endDocument();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns whatever was collected, even after a failure. An empty collection still produces
        // the Data and empty Filters elements.
        return writer.toString();
    }

}
