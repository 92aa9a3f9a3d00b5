package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Builds SQL WHERE fragments from the active filter and lists the choices offered for each filter
 * field. Every append helper is written to be chained on one StringBuilder, so each one opens with
 * " WHERE " when the builder is still empty and with " AND " otherwise.
 */
public class FilterManager {

    private final Filter noFilter = new Filter(FilterMode.NO_FILTER);

    private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);

    private final ArrayList<Filter> filters = new ArrayList<Filter>();

    private Activity activity = null;

    private Filter currentFilter = null;

    private void appendNotesFilter(StringBuilder where) {
        if (TextUtils.isEmpty(currentFilter.notes)) return;
        where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_notes LIKE '%" + Database.escapeSql(currentFilter.notes) + "%')");
    }

    private void appendOnlineFilter(StringBuilder where) {
        if (currentFilter.online == TriState.ANY)
            return;
        where.append(where.length() == 0 ? " WHERE " : " AND ");
        if (currentFilter.online == TriState.YES)
            where.append("(_online = 1)");
        else if (currentFilter.online == TriState.NO) where.append("(_online = 0)");
    }

    private void appendParentalRatingFilter(StringBuilder where) {
        // The right side of the || still dereferences audioChannels, so the null check on the left
        // only decides between the two branches; a null audioChannels ends in a
        // NullPointerException either way. notSpecified wins over any listed values.
        if ((currentFilter.audioChannels != null && currentFilter.audioChannels.values.size() != 0) || currentFilter.audioChannels.notSpecified) {
            if (currentFilter.audioChannels.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(parental_rating IS NULL OR parental_rating = -1)");
            } else {
                // The prefix goes into a separate builder so that where.length() is read before
                // anything of this clause is added, which keeps the WHERE/AND choice right.
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("parental_rating IN (");
                boolean first = true;

                // Each selected value can expand to several ids, and every id from every value is
                // flattened into one IN list, duplicates included. For example, values [2, 6]
                // giving ids [3, 4] and [7] produce "parental_rating IN (3, 4, 7)".
                for (Integer channel : currentFilter.audioChannels.values)
                    for (Integer rating : Database.getInstance().findMatchingIds(activity, false, channel)) {
                        if (first == false) {
                            sub_query.append(", " + rating);
                        } else {
                            sub_query.append(rating);
                            first = false;
                        }
                    }

                // If no id was found the list ends right after "(", and "IN ()" is not valid SQL,
                // so a single 0 is put in. The clause then matches only rows whose rating is 0.
                if (sub_query.charAt(sub_query.length() - 1) == '(')
                    sub_query.append("0)");
                else
                    sub_query.append(")");
                where.append(sub_query);
            }
        }
    }

    private void appendCountryParentalRatingFilter(StringBuilder where) {
        // This uses the same audioChannels selection and the same lookup flag (false) as the
        // parental rating clause, but tests country_parental_rating instead.
        if ((currentFilter.audioChannels != null && currentFilter.audioChannels.values.size() != 0) || currentFilter.audioChannels.notSpecified) {
            if (currentFilter.audioChannels.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(country_parental_rating IS NULL OR country_parental_rating = -1)");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("country_parental_rating IN (");
                boolean first = true;

                for (Integer channel : currentFilter.audioChannels.values)
                    for (Integer rating : Database.getInstance().findMatchingIds(activity, false, channel)) {
                        if (first == false) {
                            sub_query.append(", " + rating);
                        } else {
                            sub_query.append(rating);
                            first = false;
                        }
                    }

                // This works like the parental rating clause: an empty lookup result becomes "IN
                // (0)" so that the SQL stays valid.
                if (sub_query.charAt(sub_query.length() - 1) == '(')
                    sub_query.append("0)");
                else
                    sub_query.append(")");
                where.append(sub_query);
            }
        }
    }

    private void appendParentalRatingDefault(StringBuilder where) {
        // This only delegates to appendNoDiscItemFilter when a selection is active, under the same
        // condition as the matching filter.
        if ((currentFilter.audioChannels != null && currentFilter.audioChannels.values.size() != 0) || currentFilter.audioChannels.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    private void appendCountryRatingDefault(StringBuilder where) {
        if ((currentFilter.intValues != null && currentFilter.intValues.values.size() != 0) || currentFilter.intValues.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    private void appendCountryRatingFallback(StringBuilder where) {
        if ((currentFilter.intValues != null && currentFilter.intValues.values.size() != 0) || currentFilter.intValues.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    private void appendCountryRatingFilter(StringBuilder where) {
        // The lookup flag is true here, where the audioChannels variants pass false, so the same
        // numbers can give a different set of ids.
        if ((currentFilter.intValues != null && currentFilter.intValues.values.size() != 0) || currentFilter.intValues.notSpecified) {
            if (currentFilter.intValues.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(country_parental_rating IS NULL OR country_parental_rating = -1)");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("country_parental_rating IN (");
                boolean first = true;

                // The ids are flattened into one list. An empty result turns into "IN (0)" below.
                for (Integer channel : currentFilter.intValues.values)
                    for (Integer rating : Database.getInstance().findMatchingIds(activity, true, channel)) {
                        if (first == false) {
                            sub_query.append(", " + rating);
                        } else {
                            sub_query.append(rating);
                            first = false;
                        }
                    }

                if (sub_query.charAt(sub_query.length() - 1) == '(')
                    sub_query.append("0)");
                else
                    sub_query.append(")");
                where.append(sub_query);
            }
        }
    }

    private void appendRatingFilter(StringBuilder where) {
        // A range takes part only when it is bounded and both ends are set; -1 means an end is
        // unset. The right side of the || reads the field without the null check, so a null range
        // throws.
        if ((currentFilter.personalRatingRange != null && !currentFilter.personalRatingRange.unbounded && currentFilter.personalRatingRange.to != -1 && currentFilter.personalRatingRange.from != -1) || currentFilter.personalRatingRange.notSpecified) {
            // "Not specified" stands for a missing rating or one of 0 or below. BETWEEN includes
            // both ends, so from=3 and to=5 matches 3, 4 and 5.
            if (currentFilter.personalRatingRange.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_rating IS NULL OR _rating <= 0)");
            } else {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "_rating BETWEEN " + currentFilter.personalRatingRange.from + " AND " + currentFilter.personalRatingRange.to);
            }
        }
    }

    private void appendProductionCompanyDefault(StringBuilder where) {
        if ((currentFilter.collections != null && currentFilter.collections.values.size() != 0) || currentFilter.collections.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    private void appendProductionCompanyFilter(StringBuilder where) {
        if ((currentFilter.collections != null && currentFilter.collections.values.size() != 0) || currentFilter.collections.notSpecified) {
            // With "not specified", this keeps the movies that have no production_companies row.
            // The IS NOT NULL in the subquery matters because NOT IN against a set that holds NULL
            // matches no row at all in SQL.
            if (currentFilter.collections.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "movie_items.ROWID NOT IN (SELECT DISTINCT movie_item_id FROM production_companies WHERE movie_item_id IS NOT NULL)");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM production_companies c WHERE c.name IN (");
                boolean first = true;

                // Each name is escaped and wrapped in single quotes. The two closing parentheses
                // end both the IN list and the subquery. If values is empty and notSpecified is
                // false, the clause is skipped, so "IN ()" can never be produced.
                for (String channel : currentFilter.collections.values)
                    if (first == false) {
                        sub_query.append(", '" + Database.escapeSql(channel) + "'");
                    } else {
                        sub_query.append("'" + Database.escapeSql(channel) + "'");
                        first = false;
                    }
                where.append(sub_query.append("))"));
            }
        }
    }

    private void appendProductionCompanyFallback(StringBuilder where) {
        if ((currentFilter.collections != null && currentFilter.collections.values.size() != 0) || currentFilter.collections.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getDateRangeEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        // Both entries start at the current time and act as placeholders that the user then edits.
        entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.start_date), new Date()));
        entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.end_date), new Date()));
        return entries;
    }

    private void appendProductionYearFilter(StringBuilder where) {
        // Years of 1900 or below count the same as no year, so "not specified" covers both.
        if ((currentFilter.yearRange != null && !currentFilter.yearRange.unbounded && currentFilter.yearRange.to != -1 && currentFilter.yearRange.from != -1) || currentFilter.yearRange.notSpecified) {
            if (currentFilter.yearRange.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(production_year IS NULL OR production_year <= 1900)");
            } else {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "production_year BETWEEN " + currentFilter.yearRange.from + " AND " + currentFilter.yearRange.to);
            }
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAspectRatioEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : Database.getInstance().getDistinctValues(activity, "disc_items", "aspect_ratio", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    private void appendPurchaseDateFilter(StringBuilder where) {
        // Purchase dates are compared as plain numbers. A value of 0 or below, like NULL, counts
        // as unset.
        if ((currentFilter.purchaseDateRange != null && !currentFilter.purchaseDateRange.unbounded && currentFilter.purchaseDateRange.to != -1 && currentFilter.purchaseDateRange.from != -1) || currentFilter.purchaseDateRange.notSpecified) {
            if (currentFilter.purchaseDateRange.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_purchase_date IS NULL OR _purchase_date <= 0)");
            } else {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "_purchase_date BETWEEN " + currentFilter.purchaseDateRange.from + " AND " + currentFilter.purchaseDateRange.to);
            }
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAudioChannelEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : Database.getInstance().getDistinctValues(activity, "audiotracks", "channels", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    private void appendPurchaseDateCondition(StringBuilder where) {
        // This builds the same clause as appendPurchaseDateFilter.
        if ((currentFilter.purchaseDateRange != null && !currentFilter.purchaseDateRange.unbounded && currentFilter.purchaseDateRange.to != -1 && currentFilter.purchaseDateRange.from != -1) || currentFilter.purchaseDateRange.notSpecified) {
            if (currentFilter.purchaseDateRange.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_purchase_date IS NULL OR _purchase_date <= 0)");
            } else {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "_purchase_date BETWEEN " + currentFilter.purchaseDateRange.from + " AND " + currentFilter.purchaseDateRange.to);
            }
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAudioTypeEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : Database.getInstance().getDistinctValues(activity, "audiotracks", "type", false)) {
            // The stored value "Other" keeps its raw text as the value used for matching and only
            // gets a localized label. Every other value is shown as it is.
            if ("Other".equals(value)) {
                entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.Other), value));
                continue;
            }
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    private void appendPurchaseDateDefault(StringBuilder where) {
        if ((currentFilter.purchaseDateRange != null && !currentFilter.purchaseDateRange.unbounded && currentFilter.purchaseDateRange.to != -1 && currentFilter.purchaseDateRange.from != -1) || currentFilter.purchaseDateRange.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAudioNameEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        // The label goes through translateLabel, while the value stays untranslated so it still
        // matches the database text.
        for (String value : Database.getInstance().getDistinctValues(activity, "audiotracks", "name", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(translateLabel(value), value));
        }
        return entries;
    }

    private void appendPurchasePlaceFilter(StringBuilder where) {
        // A place is unset if it is NULL or an empty string. Places are escaped with
        // DatabaseUtils.sqlEscapeString, which also adds the surrounding quotes, so no extra
        // quotes are appended here.
        if ((currentFilter.purchasePlaces != null && currentFilter.purchasePlaces.values.size() != 0) || currentFilter.purchasePlaces.notSpecified) {
            if (currentFilter.purchasePlaces.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_purchase_place IS NULL OR _purchase_place = '')");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("_purchase_place IN (");
                boolean first = true;

                for (String place : currentFilter.purchasePlaces.values)
                    if (first == false) {
                        sub_query.append(", " + DatabaseUtils.sqlEscapeString(place));
                    } else {
                        sub_query.append(DatabaseUtils.sqlEscapeString(place));
                        first = false;
                    }
                where.append(sub_query.append(")"));
            }
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getBudgetEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        Database database = Database.getInstance();
        String[] tables = new String[1];
        tables[0] = "movie_items";
        // The values are sorted ascending so the list reads in numeric order. Each label is the
        // raw number, and the value is boxed as a Long.
        long[] budgets = database.getDistinctLongValues(tables, "budget");
        Arrays.sort(budgets);
        for (long budget : budgets) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(String.valueOf(budget), Long.valueOf(budget)));
        }
        return entries;
    }

    private void appendPurchasePlaceCondition(StringBuilder where) {
        // This builds the same clause as appendPurchasePlaceFilter.
        if ((currentFilter.purchasePlaces != null && currentFilter.purchasePlaces.values.size() != 0) || currentFilter.purchasePlaces.notSpecified) {
            if (currentFilter.purchasePlaces.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_purchase_place IS NULL OR _purchase_place = '')");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("_purchase_place IN (");
                boolean first = true;

                for (String place : currentFilter.purchasePlaces.values)
                    if (first == false) {
                        sub_query.append(", " + DatabaseUtils.sqlEscapeString(place));
                    } else {
                        sub_query.append(DatabaseUtils.sqlEscapeString(place));
                        first = false;
                    }
                where.append(sub_query.append(")"));
            }
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getCategoryEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : Database.getInstance().getDistinctValues(activity, "categories", "name", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    private void appendPurchasePlaceDefault(StringBuilder where) {
        if ((currentFilter.purchasePlaces != null && currentFilter.purchasePlaces.values.size() != 0) || currentFilter.purchasePlaces.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getConditionEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        // Only conditions of disc items joined to movie_items are listed.
        for (String value : Database.getInstance().getDistinctValuesJoined(activity, "disc_items", "_condition", false, new String[]{"movie_items"})) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    private void appendDiscRatingFilter(StringBuilder where) {
        // Unlike the other range filters, this one has no "not specified" branch, and it reads the
        // end field instead of to. A null ratingRange skips the clause.
        if (currentFilter.ratingRange != null && !currentFilter.ratingRange.unbounded && currentFilter.ratingRange.end != -1 && currentFilter.ratingRange.from != -1) {
            where.append((where.length() == 0 ? " WHERE " : " AND ") + "rating BETWEEN " + currentFilter.ratingRange.from + " AND " + currentFilter.ratingRange.end);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getOptionEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (Database.Option option : Database.Option.getAll(activity)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(option.labelRes), option.value));
        }
        return entries;
    }

    private void appendRegionCodeFilter(StringBuilder where) {
        if ((currentFilter.regionCodes != null && currentFilter.regionCodes.values.size() != 0) || currentFilter.regionCodes.notSpecified) {
            // With "not specified", this keeps the discs that have no region code row. The IS NOT
            // NULL stops NOT IN from matching nothing when the subquery returns NULL.
            if (currentFilter.regionCodes.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM disc_items_region_codes WHERE disc_item_id IS NOT NULL)");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                // The codes are matched on name_internal through two nested subqueries. The three
                // closing parentheses below end the IN list and both subqueries.
                sub_query.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM disc_items_region_codes WHERE region_code_id IN (SELECT region_codes.ROWID FROM region_codes WHERE name_internal IN (");
                boolean first = true;

                for (String code : currentFilter.regionCodes.values)
                    if (first == false) {
                        sub_query.append(", '" + Database.escapeSql(code) + "'");
                    } else {
                        sub_query.append("'" + Database.escapeSql(code) + "'");
                        first = false;
                    }
                where.append(sub_query.append(")))"));
            }
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getCoverTypeEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : Database.getInstance().getDistinctValues(activity, "disc_items", "cover_type", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(Database.CoverType.getLabel(activity, value), value));
        }
        return entries;
    }

    private void appendRegionCodeDefault(StringBuilder where) {
        if ((currentFilter.regionCodes != null && currentFilter.regionCodes.values.size() != 0) || currentFilter.regionCodes.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getStoredValueEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : Database.getInstance().getStoredValues(activity, false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(Database.StoredValue.getLabel(activity, value), value));
        }
        return entries;
    }

    /**
     * -1 on either end means unset. While unbounded stays true, the range is ignored whatever its
     * ends hold.
     */
    public static class DateRange implements Serializable {

        public long from = -1;

        public long end = -1;

        public boolean unbounded = true;
    }

    // -2 for no filter, -1 for the quick filter, otherwise the index among the saved filters
    private int selectedIndex() {
        // The order of checks matters: noFilter and quickFilter are tested before the saved list,
        // so a saved filter that equals one of them is reported as -2 or -1 and not by its index.
        // A filter that is not found at all also falls back to -2.
        if (currentFilter == null) {
            return -2;
        }

        if (currentFilter.equals(noFilter))
            return -2;

        if (currentFilter.equals(quickFilter))
            return -1;

        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).equals(currentFilter)) {
                return i;
            }
        }

        return -2;
    }

    /**
     * A range is used only when unbounded is false and neither end is -1. notSpecified instead
     * asks for rows where the field is missing, and it applies whatever the ends hold.
     */
    public static class RangeFilter implements Serializable {

        public long from = -1;

        public long to = -1;

        public boolean unbounded = true;

        public boolean notSpecified = false;
    }

    /**
     * An empty values list with notSpecified false means no restriction at all.
     */
    public static class IntSelection implements Serializable {

        public ArrayList<Integer> values = new ArrayList<Integer>();

        public boolean notSpecified = false;
    }

    public static class StringSelection implements Serializable {

        public ArrayList<String> values = new ArrayList<String>();

        public boolean notSpecified = false;
    }

    /**
     * The context is held through a WeakReference, so this task does not keep an Activity alive.
     * The remote check runs only when the database is neither syncing nor ready and no sync is
     * busy.
     */
    public static class FilterCheckTask extends AsyncTask<Void, Void, Void> {

        public FilterCheckTask(WeakReference<Context> contextRef) {
            this.contextRef = contextRef;
        }

        private WeakReference<Context> contextRef = null;

        @Override
        protected Void doInBackground(Void... params) {
            if (!Database.getInstance().getSyncing() && !Database.getInstance().getReady() && !Database.getInstance().checkSyncStatus(contextRef).busy) {
                FilterManager.checkRemoteFilters();
            }
            return null;
        }
    }

    public enum FilterMode {
        NO_FILTER, QUICK_FILTER, FILTER
    }

    public enum TriState {

        ANY(R.string.any), YES(R.string.yes), NO(R.string.no);

        private TriState(int labelRes) {
            this.labelRes = labelRes;
        }

        private int labelRes = R.string.empty_string;

        public int getLabelRes() {
            return labelRes;
        }

        /**
         * The label shown for each item is its localized string, and the enum constant itself is
         * stored as the value. ANY is left out unless includeAny is set.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity activity, boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
            for (TriState item : values()) {
                if (includeAny || item != ANY) {
                    entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(item.getLabelRes()), item));
                }
            }
            return entries;
        }
    }

    public enum VideoFormat {

        ANY(""), PAL("PAL"), NTSC("NTSC"),

        /**
         * The label of _480i is "408i", so fromLabel("480i") gives ANY and never _480i.
         */
        _480i("408i"), _480p("480p"),
        _720i("720i"), _720p("720p"),
        _1080i("1080i"), _1080p("1080p"),
        _2160i("2160i"), _2160p("2160p");

        private VideoFormat(String label) {
            this.label = label;
        }

        private String label = "";

        public String getLabel() {
            return label;
        }

        /**
         * An unknown label, and the empty string too, falls back to ANY. The comparison is exact
         * and case-sensitive.
         */
        public static VideoFormat fromLabel(String label) {
            for (VideoFormat format : values())
                if (format.label.equals(label))
                    return format;
            return ANY;
        }

        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
            for (VideoFormat item : values()) {
                if (includeAny || item != ANY) {
                    entries.add(new AbstractMap.SimpleEntry<String, Object>(item.getLabel(), item));
                }
            }
            return entries;
        }
    }
}
