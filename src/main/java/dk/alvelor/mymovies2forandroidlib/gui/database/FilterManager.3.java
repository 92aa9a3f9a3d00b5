package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.util.Log;
import app.util.DateParser;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the quick filter and an activity reference; parseFilters is static and uses neither, so
 * saved filters are parsed without an instance.
 */
public class FilterManager {
    private Filter quickFilter = new Filter(FilterManager.FilterMode.QUICK_FILTER);
    private Activity activity = null;

    /**
     * Range for a numeric or date predicate. A fresh instance, with unbounded true and from and to
     * both -1, means no constraint. Parsing a range predicate always clears unbounded.
     * notSpecified then marks the case where the stored range means "value not set".
     */
    public static class RangeFilter implements Serializable {
        public long from = -1;
        public long to = -1;
        public boolean unbounded = true;
        public boolean notSpecified = false;
    }


    /**
     * The labels are the exact strings found in filter XML and matched by fromLabel, so changing a
     * label changes which stored values are recognised. _480i's label is "408i", so the XML text
     * "480i" does not match it and falls back to ANY.
     */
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

        private VideoFormat(String pLabel) {
            label = pLabel;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Exact, case-sensitive lookup. Null, unknown or empty labels all yield ANY, because ANY's
         * label is the empty string and nothing else matches first.
         */
        public static VideoFormat fromLabel(String pLabel) {
            for (VideoFormat value : VideoFormat.values()) {
                if (value.label.equals(pLabel)) {
                    return value;
                }
            }
            return VideoFormat.ANY;

        }

        /**
         * Builds the label-to-value pairs for a picker in declaration order. When any is false,
         * ANY is left out so that a concrete format must be chosen.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(boolean any) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> items = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
            for (VideoFormat value : VideoFormat.values()) {
                if (any || (value != VideoFormat.ANY)) {
                    AbstractMap.SimpleEntry<String, Object> entry = new AbstractMap.SimpleEntry<String, Object>(value.getLabel(), value);
                    items.add(entry);
                }
            }

            return items;
        }
    }


    /**
     * Three-way flag for boolean predicates. ANY means no constraint, and it is what the parser
     * leaves when the value is neither "True" nor "False".
     */
    public enum TriState {
        ANY(R.string.any),
        YES(R.string.yes),
        NO(R.string.no);

        /**
         * Every constant passes its own resource to the constructor, so this initial value is
         * always replaced.
         */
        private int labelRes = R.string.empty_string;

        private TriState(int pLabelRes) {
            labelRes = pLabelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }

        /**
         * Same as VideoFormat.getEntries, but the keys are localised strings resolved through the
         * activity, so activity must be non-null.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity activity, boolean any) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> items = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
            for (TriState value : TriState.values()) {
                if (any || (value != TriState.ANY)) {
                    AbstractMap.SimpleEntry<String, Object> entry = new AbstractMap.SimpleEntry<String, Object>(activity.getString(value.getLabelRes()), value);
                    items.add(entry);
                }
            }

            return items;
        }
    }

    /**
     * QUICK_FILTER is used for the ad hoc filter held by this manager. Parsed saved filters are
     * always created as FILTER.
     */
    public enum FilterMode {
        NO_FILTER,
        QUICK_FILTER,
        FILTER,
    }

    /**
     * Reads every Filter under the first Filters element beneath pFiltersNode and returns them
     * keyed by UUID. Errors are isolated at three levels. A bad predicate is logged and skipped
     * while the rest of its filter still loads. A bad filter, for example one missing UUID,
     * DataChanged or Predicates, is logged and left out of the map. A failure to reach Filters at
     * all is logged and returns an empty map. The method never throws and never returns null. If
     * two filters share a UUID, the later one replaces the earlier one.
     */
    public static HashMap<String, Filter> parseFilters(Node pFiltersNode) {
        HashMap<String, Filter> filters = new HashMap<String, Filter>();

        try {
            // pFiltersNode must be an Element, and it must contain at least one Filters
            // descendant. Otherwise the cast or the null item(0) fails, and the outer catch
            // returns the empty map.
            Element filtersElement = (Element) pFiltersNode;
            NodeList filtersElementNodeList = filtersElement.getElementsByTagName("Filters");
            Element filtersNode = (Element) filtersElementNodeList.item(0);
            // getElementsByTagName searches all descendants, not only direct children, so Filter
            // elements nested at any depth under Filters are also collected.
            NodeList filterElementNodeList = filtersNode.getElementsByTagName("Filter");
            for (int filterIndex = 0; filterIndex < filterElementNodeList.getLength(); filterIndex++) {
                try {
                    Element filterElement = (Element) filterElementNodeList.item(filterIndex);
                    Filter filter = new Filter(FilterManager.FilterMode.FILTER);

                    // FilterName and FilterPlaceholder are optional, and they keep their defaults
                    // when absent. UUID, DataChanged and Predicates are required, because a
                    // missing one raises an exception that drops the whole filter.
                    NodeList filterNameElementNodeList = filterElement.getElementsByTagName("FilterName");
                    if (filterNameElementNodeList.getLength() > 0) {
                        Node filterNameElement = filterNameElementNodeList.item(0);
                        filter.name = filterNameElement.getTextContent();
                    }


                    NodeList filterPlaceholderElementNodeList = filterElement.getElementsByTagName("FilterPlaceholder");
                    if (filterPlaceholderElementNodeList.getLength() > 0) {
                        Node filterPlaceholdereElement = filterPlaceholderElementNodeList.item(0);
                        filter.placeholder = filterPlaceholdereElement.getTextContent();
                    }


                    Node filterUuidElement = filterElement.getElementsByTagName("UUID").item(0);
                    filter.uuid = filterUuidElement.getTextContent();
                    // DataChanged is parsed with DateParser's single-argument overload, while the
                    // predicate dates below are parsed explicitly as UTC.
                    filter.dataChanged = DateParser.INSTANCE.parseDate(filterElement.getElementsByTagName("DataChanged").item(0).getTextContent());

                    Element predicatesNode = (Element) filterElement.getElementsByTagName("Predicates").item(0);
                    NodeList predicateElementNodeList = predicatesNode.getElementsByTagName("Predicate");
                    for (int predicateIndex = 0; predicateIndex < predicateElementNodeList.getLength(); predicateIndex++) {
                        try {
                            Element predicateElement = (Element) predicateElementNodeList.item(predicateIndex);
                            Node typeElement = predicateElement.getElementsByTagName("Type").item(0);
                            String filterPropertyType = typeElement.getTextContent();
                            // The key text is kept in filterPropertyType because several keys can
                            // map to the same FilterField. The watched case below needs the raw
                            // key to tell them apart.
                            FilterField type = FilterField.fromKey(filterPropertyType);
                            // cases are FilterField ordinals
                            switch (type.ordinal()) {
                                case 7: {
                                    // List predicates share a shape: Predicate contains Values,
                                    // which contains one or more Value elements. Values appear in
                                    // document order, and duplicates are kept unless a branch
                                    // checks for them.
                                    Element titlesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList titleValueElementNodeList = titlesElement.getElementsByTagName("Value");
                                    for (int titleIndex = 0; titleIndex < titleValueElementNodeList.getLength(); titleIndex++) {
                                        Element element = (Element) titleValueElementNodeList.item(titleIndex);
                                        filter.titles.add(element.getTextContent());
                                    }
                                    break;
                                }
                                case 8: {
                                    Element mediaTypesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList mediaTypeValueElementNodeList = mediaTypesElement.getElementsByTagName("Value");
                                    for (int mediaTypeIndex = 0; mediaTypeIndex < mediaTypeValueElementNodeList.getLength(); mediaTypeIndex++) {
                                        Element element = (Element) mediaTypeValueElementNodeList.item(mediaTypeIndex);
                                        // "{[<not_spec>]}" marks a "not specified" selection
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.mediaTypes.values.clear();
                                            filter.mediaTypes.notSpecified = true;
                                            break;
                                        } else {
                                            MediaType2 mediaType = MediaType2.fromValue(element.getTextContent());
                                            filter.mediaTypes.values.add(mediaType);
                                        }
                                    }
                                    break;
                                }
                                case 9: {
                                    Element tagsElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList tagValueElementNodeList = tagsElement.getElementsByTagName("Value");
                                    for (int tagIndex = 0; tagIndex < tagValueElementNodeList.getLength(); tagIndex++) {
                                        Element element = (Element) tagValueElementNodeList.item(tagIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.tags.values.clear();
                                            filter.tags.notSpecified = true;
                                            break;
                                        } else {
                                            filter.tags.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 10: {
                                    Element taglinesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList taglineValueElementNodeList = taglinesElement.getElementsByTagName("Value");
                                    for (int taglineIndex = 0; taglineIndex < taglineValueElementNodeList.getLength(); taglineIndex++) {
                                        Element element = (Element) taglineValueElementNodeList.item(taglineIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.taglines.values.clear();
                                            filter.taglines.notSpecified = true;
                                            break;
                                        } else {
                                            filter.taglines.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 11: {
                                    Element personElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList personValueElementNodeList = personElement.getElementsByTagName("Value");
                                    for (int personIndex = 0; personIndex < personValueElementNodeList.getLength(); personIndex++) {
                                        Element element = (Element) personValueElementNodeList.item(personIndex);
                                        filter.persons.add(element.getTextContent());
                                    }
                                    break;
                                }
                                case 12: {
                                    Element rolesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList roleValueElementNodeList = rolesElement.getElementsByTagName("Value");
                                    for (int roleIndex = 0; roleIndex < roleValueElementNodeList.getLength(); roleIndex++) {
                                        Element element = (Element) roleValueElementNodeList.item(roleIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.roles.values.clear();
                                            filter.roles.notSpecified = true;
                                            break;
                                        } else {
                                            filter.roles.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 13: {
                                    Element genresElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList genreValueElementNodeList = genresElement.getElementsByTagName("Value");
                                    for (int genreIndex = 0; genreIndex < genreValueElementNodeList.getLength(); genreIndex++) {
                                        Element element = (Element) genreValueElementNodeList.item(genreIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.genres.values.clear();
                                            filter.genres.notSpecified = true;
                                            break;
                                        } else {
                                            filter.genres.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 14: {
                                    // From and To are parsed as UTC dates. Unlike the added and
                                    // loaned-out dates, this branch has no "-1" sentinel check.
                                    Element fromDateElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toDateElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    filter.lastWatchedDate.unbounded = false;
                                    filter.lastWatchedDate.from = DateParser.INSTANCE.parseDate(fromDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                    filter.lastWatchedDate.to = DateParser.INSTANCE.parseDate(toDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                    break;
                                }
                                case 15: {
                                    // Several keys share this ordinal, and the raw key picks the
                                    // state string. For example, key "WatchedBy" with Value "X"
                                    // adds "WatchedByX". Value text other than "True" or "False"
                                    // under "Watched" adds nothing.
                                    Element valueElement = (Element) predicateElement.getElementsByTagName("Value").item(0);
                                    if ("Watched".equals(filterPropertyType)) {
                                        if ("True".equals(valueElement.getTextContent())) {
                                            filter.watchedStates.add("Watched");
                                        } else if ("False".equals(valueElement.getTextContent())) {
                                            filter.watchedStates.add("NotWatched");
                                        }
                                    } else if ("NotWatchedBy".equals(filterPropertyType)) {
                                        filter.watchedStates.add("NotWatchedBy" + valueElement.getTextContent());
                                    } else if ("WatchedBy".equals(filterPropertyType)) {
                                        filter.watchedStates.add("WatchedBy" + valueElement.getTextContent());
                                    }

                                    break;
                                }
                                // Two ordinals share this year-range parsing. Each Value holds a
                                // From and a To year.
                                case 16:
                                case 17: {
                                    Element yearsElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList yearValueElementNodeList = yearsElement.getElementsByTagName("Value");
                                    for (int yearIndex = 0; yearIndex < yearValueElementNodeList.getLength(); yearIndex++) {
                                        Element element = (Element) yearValueElementNodeList.item(yearIndex);
                                        Element fromYearElement = (Element) element.getElementsByTagName("From").item(0);
                                        Element toYearElement = (Element) element.getElementsByTagName("To").item(0);
                                        int fromYear = Integer.parseInt(fromYearElement.getTextContent());
                                        int toYear = Integer.parseInt(toYearElement.getTextContent());
                                        // A pair of -1 and -1 means "not specified". It clears the
                                        // years collected so far and stops reading further pairs.
                                        if ((toYear == -1) && (fromYear == -1)) { // single predicate for not spec.
                                            filter.years.values.clear();
                                            filter.years.notSpecified = true;
                                            break;
                                        }
                                        // Ranges are flattened into a set of distinct endpoint
                                        // years rather than kept as pairs. For example, 1990–1995
                                        // and 1995–2000 become [1990, 1995, 2000], and the years
                                        // between the endpoints are not added.
                                        if (!filter.years.values.contains(fromYear)) {
                                            filter.years.values.add(fromYear);
                                        }
                                        if (!filter.years.values.contains(toYear)) {
                                            filter.years.values.add(toYear);
                                        }
                                    }
                                    break;
                                }
                                case 18: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    filter.collectionNumber.unbounded = false;
                                    // Integer.parseInt throws on non-numeric or out-of-range text.
                                    // The predicate catch then logs and skips the predicate, but
                                    // unbounded has already been set false by then.
                                    filter.collectionNumber.from = Integer.parseInt(fromNumberElement.getTextContent());
                                    filter.collectionNumber.to = Integer.parseInt(toNumberElement.getTextContent());
                                    break;
                                }
                                case 19: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    // Both numbers are parsed before any field is changed, so bad
                                    // input leaves viewCount untouched. A pair of -1 and -1 means
                                    // "not specified".
                                    int fromNumber = Integer.parseInt(fromNumberElement.getTextContent());
                                    int toNumber = Integer.parseInt(toNumberElement.getTextContent());

                                    filter.viewCount.unbounded = false;
                                    filter.viewCount.from = fromNumber;
                                    filter.viewCount.to = toNumber;
                                    filter.viewCount.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                case 20: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    int fromNumber = Integer.parseInt(fromNumberElement.getTextContent());
                                    int toNumber = Integer.parseInt(toNumberElement.getTextContent());

                                    filter.relatedMoviesCount.unbounded = false;
                                    filter.relatedMoviesCount.from = fromNumber;
                                    filter.relatedMoviesCount.to = toNumber;
                                    filter.relatedMoviesCount.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                case 21: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    int fromNumber = Integer.parseInt(fromNumberElement.getTextContent());
                                    int toNumber = Integer.parseInt(toNumberElement.getTextContent());

                                    filter.componentsCount.unbounded = false;
                                    filter.componentsCount.from = fromNumber;
                                    filter.componentsCount.to = toNumber;
                                    filter.componentsCount.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                case 22: {
                                    Element fromDateElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toDateElement = (Element) predicateElement.getElementsByTagName("To").item(0);

                                    filter.addedDate.unbounded = false;

                                    // The "-1" check happens on the raw text before date parsing,
                                    // because "-1" is a sentinel and not a date.
                                    if (("-1".equals(fromDateElement.getTextContent()) && ("-1".equals(toDateElement.getTextContent())))) {
                                        filter.addedDate.from = -1;
                                        filter.addedDate.to = -1;
                                        filter.addedDate.notSpecified = true;
                                    } else {
                                        filter.addedDate.from = DateParser.INSTANCE.parseDate(fromDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                        filter.addedDate.to = DateParser.INSTANCE.parseDate(toDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                        // A range whose two ends are both at or before
                                        // DateParser's minimum date is treated as not specified,
                                        // just like the "-1" sentinel.
                                        filter.addedDate.notSpecified = !(DateParser.INSTANCE.isAfterMinDate(filter.addedDate.from) || DateParser.INSTANCE.isAfterMinDate(filter.addedDate.to));
                                    }
                                    break;
                                }
                                case 23: {
                                    Element languagesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList languageValueElementNodeList = languagesElement.getElementsByTagName("Value");
                                    for (int languageIndex = 0; languageIndex < languageValueElementNodeList.getLength(); languageIndex++) {
                                        Element element = (Element) languageValueElementNodeList.item(languageIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.languages.values.clear();
                                            filter.languages.notSpecified = true;
                                            break;
                                        } else {
                                            filter.languages.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 24: {
                                    Element videoFormatsElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList videoFormatValueElementNodeList = videoFormatsElement.getElementsByTagName("Value");
                                    for (int videoFormatIndex = 0; videoFormatIndex < videoFormatValueElementNodeList.getLength(); videoFormatIndex++) {
                                        Element element = (Element) videoFormatValueElementNodeList.item(videoFormatIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.videoFormats.values.clear();
                                            filter.videoFormats.notSpecified = true;
                                            break;
                                        } else {
                                            // Unrecognised format labels become ANY and are still
                                            // added to the list, so the list can contain ANY.
                                            VideoFormat format = VideoFormat.fromLabel(element.getTextContent());
                                            filter.videoFormats.values.add(format);
                                        }
                                    }
                                    break;
                                }
                                case 25: {
                                    Node valueElement = predicateElement.getElementsByTagName("Value").item(0);
                                    // Only "True" and "False" change the flag. Any other text
                                    // leaves the field at its default.
                                    if ("True".equals(valueElement.getTextContent())) {
                                        filter.videoQuality = TriState.YES;
                                    } else if ("False".equals(predicateElement.getElementsByTagName("Value").item(0).getTextContent())) {
                                        filter.videoQuality = TriState.NO;
                                    }
                                    break;
                                }
                                case 26: {
                                    Node valueElement = predicateElement.getElementsByTagName("Value").item(0);
                                    if ("True".equals(valueElement.getTextContent())) {
                                        filter.isDvd = TriState.YES;
                                    } else if ("False".equals(predicateElement.getElementsByTagName("Value").item(0).getTextContent())) {
                                        filter.isDvd = TriState.NO;
                                    }
                                    break;
                                }
                                case 27: {
                                    Element commentValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList commentValueElementNodeList = commentValuesElement.getElementsByTagName("Value");
                                    for (int commentIndex = 0; commentIndex < commentValueElementNodeList.getLength(); commentIndex++) {
                                        Element element = (Element) commentValueElementNodeList.item(commentIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.comments.values.clear();
                                            filter.comments.notSpecified = true;
                                            break;
                                        } else {
                                            filter.comments.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 28: {
                                    Element mediasValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList mediaValueElementNodeList = mediasValuesElement.getElementsByTagName("Value");
                                    for (int mediaIndex = 0; mediaIndex < mediaValueElementNodeList.getLength(); mediaIndex++) {
                                        Element element = (Element) mediaValueElementNodeList.item(mediaIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.medias.values.clear();
                                            filter.medias.notSpecified = true;
                                            break;
                                        } else {
                                            filter.medias.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 29: {
                                    Element categoriesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList categoryValueElementNodeList = categoriesElement.getElementsByTagName("Value");
                                    for (int categoryIndex = 0; categoryIndex < categoryValueElementNodeList.getLength(); categoryIndex++) {
                                        Element element = (Element) categoryValueElementNodeList.item(categoryIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.categories.values.clear();
                                            filter.categories.notSpecified = true;
                                            break;
                                        } else {
                                            filter.categories.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 30: {
                                    Element alsoOnValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList alsoOnValueElementNodeList = alsoOnValuesElement.getElementsByTagName("Value");
                                    for (int alsoOnIndex = 0; alsoOnIndex < alsoOnValueElementNodeList.getLength(); alsoOnIndex++) {
                                        Element element = (Element) alsoOnValueElementNodeList.item(alsoOnIndex);
                                        filter.alsoOnMedia.add(element.getTextContent());
                                    }
                                    break;
                                }
                                case 31: {
                                    Element mediaNumbersFoundValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList mediaNumbersFoundValueElementNodeList = mediaNumbersFoundValuesElement.getElementsByTagName("Value");
                                    for (int numberIndex = 0; numberIndex < mediaNumbersFoundValueElementNodeList.getLength(); numberIndex++) {
                                        Element element = (Element) mediaNumbersFoundValueElementNodeList.item(numberIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.mediaNumbersFound.values.clear();
                                            filter.mediaNumbersFound.notSpecified = true;
                                            break;
                                        } else {
                                            filter.mediaNumbersFound.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 32: {
                                    Node valueElement = predicateElement.getElementsByTagName("Value").item(0);
                                    if ("True".equals(valueElement.getTextContent())) {
                                        filter.favorite = TriState.YES;
                                    } else if ("False".equals(predicateElement.getElementsByTagName("Value").item(0).getTextContent())) {
                                        filter.favorite = TriState.NO;
                                    }
                                    break;
                                }
                                case 33: {
                                    Element fromDateElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toDateElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    // No "-1" sentinel check here. Both ends are always parsed as
                                    // UTC dates.
                                    filter.dateRange.unbounded = false;
                                    filter.dateRange.from = DateParser.INSTANCE.parseDate(fromDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                    filter.dateRange.to = DateParser.INSTANCE.parseDate(toDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                    break;
                                }
                                case 34: {
                                    Element soundFormatsValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList soundFormatsValueElementNodeList = soundFormatsValuesElement.getElementsByTagName("Value");
                                    for (int soundFormatsIndex = 0; soundFormatsIndex < soundFormatsValueElementNodeList.getLength(); soundFormatsIndex++) {
                                        Element element = (Element) soundFormatsValueElementNodeList.item(soundFormatsIndex);
                                        filter.soundFormats.add(element.getTextContent());
                                    }
                                    break;
                                }
                                case 35: {
                                    Element fromLoanedOutDateElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toLoanedOutDateElement = (Element) predicateElement.getElementsByTagName("To").item(0);

                                    filter.loanedOutDate.unbounded = false;

                                    if (("-1".equals(fromLoanedOutDateElement.getTextContent()) && ("-1".equals(toLoanedOutDateElement.getTextContent())))) {
                                        filter.loanedOutDate.from = -1;
                                        filter.loanedOutDate.to = -1;
                                        filter.loanedOutDate.notSpecified = true;
                                    } else {
                                        filter.loanedOutDate.from = DateParser.INSTANCE.parseDate(fromLoanedOutDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                        filter.loanedOutDate.to = DateParser.INSTANCE.parseDate(toLoanedOutDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                        filter.loanedOutDate.notSpecified = !(DateParser.INSTANCE.isAfterMinDate(filter.loanedOutDate.from) || DateParser.INSTANCE.isAfterMinDate(filter.loanedOutDate.to));
                                    }

                                    break;
                                }
                                case 36: {
                                    Element relatedMoviesValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList relatedMoviesValueElementNodeList = relatedMoviesValuesElement.getElementsByTagName("Value");
                                    for (int relatedMoviesIndex = 0; relatedMoviesIndex < relatedMoviesValueElementNodeList.getLength(); relatedMoviesIndex++) {
                                        Element element = (Element) relatedMoviesValueElementNodeList.item(relatedMoviesIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.relatedMovies.values.clear();
                                            filter.relatedMovies.notSpecified = true;
                                            break;
                                        } else {
                                            filter.relatedMovies.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 37: {
                                    Element descriptionValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList descriptionValueElementNodeList = descriptionValuesElement.getElementsByTagName("Value");
                                    for (int descriptionIndex = 0; descriptionIndex < descriptionValueElementNodeList.getLength(); descriptionIndex++) {
                                        Element element = (Element) descriptionValueElementNodeList.item(descriptionIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.descriptions.values.clear();
                                            filter.descriptions.notSpecified = true;
                                            break;
                                        } else {
                                            filter.descriptions.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 38: {
                                    Element componentsValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList componentsValueElementNodeList = componentsValuesElement.getElementsByTagName("Value");
                                    for (int componentsIndex = 0; componentsIndex < componentsValueElementNodeList.getLength(); componentsIndex++) {
                                        Element element = (Element) componentsValueElementNodeList.item(componentsIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.components.values.clear();
                                            filter.components.notSpecified = true;
                                            break;
                                        } else {
                                            filter.components.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 39: {
                                    // A single Value whose text is stored as-is, with no list and
                                    // no not-specified marker.
                                    Element audioTrackElement = (Element) predicateElement.getElementsByTagName("Value").item(0);
                                    filter.audioTracks = audioTrackElement.getTextContent();
                                    break;
                                }
                                case 40: {
                                    Element colorElement = (Element) predicateElement.getElementsByTagName("Value").item(0);
                                    filter.colors = colorElement.getTextContent();
                                    break;
                                }
                                case 41: {
                                    Node valueElement = predicateElement.getElementsByTagName("Value").item(0);
                                    if ("True".equals(valueElement.getTextContent())) {
                                        filter.installStatus = TriState.YES;
                                    } else if ("False".equals(predicateElement.getElementsByTagName("Value").item(0).getTextContent())) {
                                        filter.installStatus = TriState.NO;
                                    }
                                    break;
                                }
                                case 42: {
                                    Element certificationElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList certificationValueElementNodeList = certificationElement.getElementsByTagName("Value");
                                    for (int certificationIndex = 0; certificationIndex < certificationValueElementNodeList.getLength(); certificationIndex++) {
                                        Element element = (Element) certificationValueElementNodeList.item(certificationIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.certifications.values.clear();
                                            filter.certifications.notSpecified = true;
                                            break;
                                        } else {
                                            filter.certifications.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 43: {
                                    Element countryOfOriginElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList countryOfOriginValueElementNodeList = countryOfOriginElement.getElementsByTagName("Value");
                                    for (int countryOfOriginIndex = 0; countryOfOriginIndex < countryOfOriginValueElementNodeList.getLength(); countryOfOriginIndex++) {
                                        Element element = (Element) countryOfOriginValueElementNodeList.item(countryOfOriginIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.countriesOfOrigin.values.clear();
                                            filter.countriesOfOrigin.notSpecified = true;
                                            break;
                                        } else {
                                            filter.countriesOfOrigin.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 44: {
                                    Element fromLoanedOutElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toLoanedOutElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    // Same pattern as viewCount: parse both numbers, then set the
                                    // range, with -1 and -1 meaning not specified.
                                    int fromNumber = Integer.parseInt(fromLoanedOutElement.getTextContent());
                                    int toNumber = Integer.parseInt(toLoanedOutElement.getTextContent());

                                    filter.loanedOut.unbounded = false;
                                    filter.loanedOut.from = fromNumber;
                                    filter.loanedOut.to = toNumber;
                                    filter.loanedOut.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                case 45: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    int fromNumber = Integer.parseInt(fromNumberElement.getTextContent());
                                    int toNumber = Integer.parseInt(toNumberElement.getTextContent());

                                    filter.numberRange.unbounded = false;
                                    filter.numberRange.from = fromNumber;
                                    filter.numberRange.to = toNumber;
                                    filter.numberRange.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                default: {
                                    // Reached for FilterField values this parser does not handle.
                                    // The predicate is ignored, but the filter is still stored.
                                    Log.d("MyMoviesDebug", "CollectionFiltersManager.parseFiltersFromXmlString(): parsing predicate " + predicateIndex + " got not implemented FilterPropertyType = " + type.name());
                                    break;
                                }
                            }
                        } catch (Exception pException) {
                            Log.d("MyMoviesDebug", "CollectionFiltersManager.parseFiltersFromXmlString(): parsing predicate " + predicateIndex + " error = " + pException.getMessage());
                        }
                    }

                    // The filter is stored even when some of its predicates failed, so it can be
                    // partially populated.
                    filters.put(filter.uuid, filter);
                } catch (Exception pException2) {
                    Log.d("MyMoviesDebug", "CollectionFiltersManager.parseFiltersFromXmlString(): parsing filter " + filterIndex + " error = " + pException2.getMessage());
                }
            }
        }
        catch (Exception pException) {
            Log.d("MyMoviesDebug", "CollectionFiltersManager.parseFiltersFromXmlString(): error = " + pException.getMessage());
        }

        return filters;
    }
}
