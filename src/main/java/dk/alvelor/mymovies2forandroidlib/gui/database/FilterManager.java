/*
 * Keeps the app's collection filters as one shared instance: a built-in empty filter, a quick
 * filter and a list of saved filters, with one of them current. attach stores the Activity and
 * reloads everything from AppSettings preferences, and save writes it all back; the option lists,
 * the name generator and several SQL helpers need that Activity. buildQuery, buildListQuery and
 * buildDiscItemQuery each read the current filter and chain append helpers on one StringBuilder,
 * while buildCategoryHaving and appendWhereClauses add clauses that depend only on preferences.
 * The background tasks call checkRemoteFilters, which asks the server for a change stamp and, when
 * needed, runs synchronizeFilters to merge the server's filters (read by parseFilters) with local
 * edits, post the merge as XML built by toXml, and store the result through save.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import app.util.AppUtils;
import app.util.DateParser;
import app.movies.model.NodeHolder;
import dk.alvelor.mymovies2forandroidlib.clientserver.CommandRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedResponse;
import dk.alvelor.mymovies2forandroidlib.clientserver.RequestCommand;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds SQL WHERE fragments from the active filter and lists the choices offered for each filter
 * field. Every append helper is written to be chained on one StringBuilder, so each one opens with
 * " WHERE " when the builder is still empty and with " AND " otherwise.
 * <p>
 * Builds the XML export of saved filters. Each filter field becomes at most one Predicate element,
 * and fields that are null, empty, unbounded or ANY are left out entirely.
 * <p>
 * Holds the quick filter and an activity reference; parseFilters is static and uses neither, so
 * saved filters are parsed without an instance.
 */
public class FilterManager {
	
	/**
	 * Created on the first getInstance call and reused afterwards. The static sync helpers and
	 * hasActiveFilter reach the filter list only through this instance, so they work on the same
	 * objects the UI edits.
	 */
	private static FilterManager instance;

	/**
	 * Tags each Filter. NO_FILTER marks the built-in empty filter, QUICK_FILTER the single quick
	 * filter stored at preference index -1, and FILTER the saved filters. The sync code and
	 * hasActiveFilter skip the first two kinds, and addFilter replaces the quick filter for
	 * QUICK_FILTER, appends for FILTER and ignores NO_FILTER.
	 */
	public enum FilterMode {
		NO_FILTER, QUICK_FILTER, FILTER;
	}
	
	/**
	 * Three-way choice for yes/no criteria. ANY adds no SQL clause and no XML predicate. YES and
	 * NO become "= 1" and "= 0" column tests in SQL and "True" or "False" in XML. Preferences
	 * store the constant name through toString, and loadFilter reads it back with valueOf, so
	 * renaming a constant breaks stored filters.
	 */
	public static enum TriState {
		ANY(R.string.any), YES(R.string.yes), NO(R.string.no);
		
		private int labelRes = R.string.empty_string;
		private TriState(int labelRes) {
			this.labelRes = labelRes;
		}
		
		public int getLabelRes() {
			return this.labelRes;
		}
		
		/**
		 * Builds the choice list for a tri-state field. Each entry pairs the label text, resolved
		 * from the activity's resources, with the constant itself as the value. With includeAny
		 * false ANY is skipped, so the result is YES then NO in declaration order. optionsFor
		 * always passes false.
		 */
		public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity activity, boolean includeAny) {
			ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
			for (TriState f : TriState.values()) {
				if (includeAny || f != ANY) {
					ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(f.getLabelRes()), f));
				}
			}
			return ret;
		}
	}

	/**
	 * Video standards, each with the label text used in two places: the video_standard SQL test
	 * and the XML Value elements. Preferences store the constant name instead, for example _720p,
	 * which setResolutions reads back with valueOf. The two spellings must therefore stay in step
	 * with their own readers.
	 */
	public static enum VideoFormat {
		ANY(""), PAL("PAL"), NTSC("NTSC"), _480i("480i"), _480p("480p"), _720i("720i"), _720p("720p"), _1080i("1080i"), _1080p("1080p"), _2160i("2160i"), _2160p("2160p");
		private String label = "";
		private VideoFormat(String label) {
			this.label = label;
		}
		public String getLabel() {
			return label;
		}
		/**
		 * Maps XML label text back to a constant by exact, case-sensitive comparison over all
		 * values. Unknown text such as "720P" does not throw and does not return null. It falls
		 * through to ANY, so a mistyped label silently becomes the ANY constant inside the
		 * selection list.
		 */
		public static VideoFormat fromLabel(String label) {
			for (VideoFormat f : VideoFormat.values()) {
				if (f.label.equals(label))
					return f;
			}
			return ANY;
		}
		
		/**
		 * Options for the video format field: the label is both the shown text and the entry key,
		 * and the constant is the value. ANY is left out when includeAny is false, which is what
		 * optionsFor passes, so the list starts with PAL.
		 */
		public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(boolean includeAny) {
			ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
			for (VideoFormat f : VideoFormat.values()) {
				if (includeAny || f != ANY) {
					ret.add(new AbstractMap.SimpleEntry<String, Object>(f.getLabel(), f));
				}
			}
			return ret;
		}
	}
	
	/**
	 * Long range with an explicit "not specified" state. from and to of -1 mean the bound is
	 * unset. The clause builders add a BETWEEN test only when unbounded is false and neither end
	 * is -1, and notSpecified on its own switches to an IS NULL style test that ignores both
	 * bounds.
	 */
	public static class RangeFilter implements Serializable {
		public long from = -1;
		public long to = -1;
		public boolean unbounded = true;
		public boolean notSpecified = false;
	}
	
	/**
	 * Chosen string values plus a flag for "items that have no value". When notSpecified is true
	 * the clause builders ignore values and test for missing data. An empty list with the flag off
	 * means the criterion is inactive and adds nothing to SQL or XML.
	 */
	public static class StringSelection implements Serializable {
		public ArrayList<String> values = new ArrayList<String>();
		public boolean notSpecified = false;
	}

	/**
	 * Same shape as StringSelection but holding VideoFormat constants. SQL and XML use each
	 * constant's label, and preferences use the constant name.
	 */
	public static class VideoFormatSelection implements Serializable {
		public ArrayList<VideoFormat> values = new ArrayList<VideoFormat>();
		public boolean notSpecified = false;
	}

	/**
	 * The built-in empty filter. currentFilter points here when nothing is chosen, and
	 * selectedIndex maps it to -2. It is never put into filters, so save does not write its
	 * criteria anywhere.
	 */
	private final Filter noFilter = new Filter(FilterMode.NO_FILTER); 
	
	/**
	 * Quick filter, saved under preference index -1. resetQuickFilter and addFilter replace the
	 * object rather than editing it. A currentFilter that still points at the old object then
	 * matches neither quickFilter nor any saved filter, so selectedIndex reports -2 for it.
	 */
	private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);

	/**
	 * Saved filters in preference order; a filter's position in this list is its preference index.
	 * Filters marked deleted stay here until synchronizeFilters rebuilds the list. getFilters
	 * hands out this same object, and the sync code clears and refills it in place.
	 */
	private final ArrayList<Filter> filters = new ArrayList<Filter>();
	
	/**
	 * Set by attach. The option builders, localize, newFilterName, the genre and type lookups, the
	 * parental rating lookups, the title rating clauses and the category HAVING builders all
	 * dereference it, so they must not run before attach.
	 */
	private Activity activity = null;
	
	/**
	 * The filter that every append helper reads. The constructor and resetCurrentFilter point it
	 * at noFilter, and reloadFilters picks a filter from the stored active index.
	 */
	private Filter currentFilter = null;
	
	/**
	 * Private, so getInstance is the only way to obtain the manager. Starting on noFilter lets the
	 * query builders run before any filter is chosen.
	 */
	private FilterManager() {
		currentFilter = noFilter;
	}

	/**
	 * Two labelled entries, start date and end date, each holding the current time at the call.
	 * optionsFor uses this list for the LENT_DUE field.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getDateRangeOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.start_date), new Date()));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.end_date), new Date()));
		return ret;
	}
	
	/**
	 * Used by buildListQuery for the revenue criterion. When the revenue range is bounded with
	 * both ends set, or is marked not specified, it adds the fixed disc_item_type_id IN (0) test
	 * instead of a revenue comparison.
	 */
	private void appendExtraRangeIfSet(StringBuilder where) {
		if ((this.currentFilter.revenueRange != null && !this.currentFilter.revenueRange.unbounded && this.currentFilter.revenueRange.to != -1 && this.currentFilter.revenueRange.from != -1) || this.currentFilter.revenueRange.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Distinct _lent_to values read from disc_items, with movie_items passed as the extra table
	 * argument. Each value serves as both label and stored value, and the list backs the LENT_TO
	 * field.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getLentToOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : MovieDatabase.getInstance().getDistinctValues(activity, "disc_items", "_lent_to", false, new String[] { "movie_items" })) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}
	
	/**
	 * Running time test used by all three query builders. Example: from 90 and to 120 with
	 * unbounded false, on an empty builder, give " WHERE running_time BETWEEN 90 AND 120". With
	 * notSpecified set the bounds are ignored, and items whose running time is NULL or not above
	 * zero match instead.
	 */
	private void appendRunningTimeSql(StringBuilder where) {
		if ((this.currentFilter.runningTimeRange != null && !this.currentFilter.runningTimeRange.unbounded && this.currentFilter.runningTimeRange.to != -1 && this.currentFilter.runningTimeRange.from != -1) || this.currentFilter.runningTimeRange.notSpecified) {
			if (this.currentFilter.runningTimeRange.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(running_time IS NULL OR running_time <= 0)");
			}
			else {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "running_time BETWEEN " + this.currentFilter.runningTimeRange.from + " AND " + this.currentFilter.runningTimeRange.to);
			}
		}		
	}

	/**
	 * Distinct _location values from disc_items, again with movie_items as the extra table. Label
	 * and value are the same text, and the list backs the LOCATION field.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getLocationOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : MovieDatabase.getInstance().getDistinctValues(activity, "disc_items", "_location", false, new String[] { "movie_items" })) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}

	/**
	 * Disc query counterpart of the spoken language clause. An active spokenLanguages selection,
	 * meaning values present or notSpecified set, only adds the fixed disc_item_type_id IN (0)
	 * test here.
	 */
	private void appendSpokenLanguageIfSet(StringBuilder where) {
		if ((this.currentFilter.spokenLanguages != null && this.currentFilter.spokenLanguages.values.size() != 0) || this.currentFilter.spokenLanguages.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Parental rating choices for PARENTAL_RATING_FOR_MOVIES, taken from getRatingOptions with its
	 * last flag false. Labels can repeat in that list, and the tracker keeps only the first entry
	 * per label. Example: ("12", 4) followed by ("12", 7) becomes the single entry ("12", 4).
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getDiscItemOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ArrayList<AbstractMap.SimpleEntry<String, Integer>> list = MovieDatabase.getInstance().getRatingOptions(activity, false, false);
		ArrayList<String> tracker = new ArrayList<String>();
		for (AbstractMap.SimpleEntry<String, Integer> entry : list) {
			if (!tracker.contains(entry.getKey())) {
				ret.add(new AbstractMap.SimpleEntry<String, Object>(entry.getKey(), entry.getValue()));
				tracker.add(entry.getKey());
			}
		}
		return ret;
	}

	/**
	 * Matches movie_items by row id against spoken_languages.movie_item_id. With notSpecified set
	 * it keeps movies that have no spoken language row at all. Otherwise each chosen name passes
	 * through MovieDatabase.escapeSql and is wrapped in single quotes by hand. Example: English
	 * and French give "movie_items.ROWID IN (SELECT ... WHERE c.name IN ('English', 'French'))".
	 */
	private void appendSpokenLanguageSql(StringBuilder where) {
		if ((this.currentFilter.spokenLanguages != null && this.currentFilter.spokenLanguages.values.size() != 0) || this.currentFilter.spokenLanguages.notSpecified) {
			if (this.currentFilter.spokenLanguages.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID NOT IN (SELECT DISTINCT movie_item_id FROM spoken_languages WHERE movie_item_id IS NOT NULL)");
			}
			else {
				// The IN list is built in a separate builder so that the WHERE or AND prefix can
				// be decided from the outer builder's length before anything is appended to it.
				int index;
				StringBuilder where2 = new StringBuilder("");
				where2.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM spoken_languages c WHERE c.name IN (");
				index = 0;
				// index only decides whether a comma goes in front of a value. The first value
				// gets none and every later one gets ", ", so two values read 'a', 'b'.
				for (String s : this.currentFilter.spokenLanguages.values) {
					if (index == 0) where2.append("'" + MovieDatabase.escapeSql(s) + "'");
					else            where2.append(", '" + MovieDatabase.escapeSql(s) + "'");
					++index;
				}
				// The two closing parentheses end the IN list and the sub-select that was opened
				// before it.
				where2.append("))");
				where.append(where2);
			}
		}		
	}

	/**
	 * Parental rating choices for PARENTAL_RATING_FOR_TV_SERIES. The code is the same as for the
	 * movies field, but getRatingOptions is called with its last flag true, and duplicate labels
	 * are again reduced to their first entry.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getMovieItemOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ArrayList<AbstractMap.SimpleEntry<String, Integer>> list = MovieDatabase.getInstance().getRatingOptions(activity, false, true);
		ArrayList<String> tracker = new ArrayList<String>();
		for (AbstractMap.SimpleEntry<String, Integer> entry : list) {
			if (!tracker.contains(entry.getKey())) {
				ret.add(new AbstractMap.SimpleEntry<String, Object>(entry.getKey(), entry.getValue()));
				tracker.add(entry.getKey());
			}
		}
		return ret;
	}

	/**
	 * buildListQuery counterpart of the spoken language clause. An active selection only adds the
	 * fixed disc_item_type_id IN (0) test.
	 */
	private void appendSpokenLanguageFilterIfSet(StringBuilder where) {
		if ((this.currentFilter.spokenLanguages != null && this.currentFilter.spokenLanguages.values.size() != 0) || this.currentFilter.spokenLanguages.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Distinct names from the production_companies table. Label and value are the same, and the
	 * list backs PRODUCTION_COMPANIES.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getProductionCompanyOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : MovieDatabase.getInstance().getDistinctValues(activity, "production_companies", "name", false)) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}

	/**
	 * Disc query clause for the studios selection, which parseFilters fills from the Studio
	 * predicate. It matches disc_items by row id against the studios table. notSpecified keeps
	 * discs with no studios row at all, and otherwise the escaped names form the IN list.
	 */
	private void appendStudiosSql(StringBuilder where) {
		if ((this.currentFilter.studios != null && this.currentFilter.studios.values.size() != 0) || this.currentFilter.studios.notSpecified) {
			if (this.currentFilter.studios.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM studios WHERE disc_item_id IS NOT NULL)");
			}
			else {
				int index;
				StringBuilder where2 = new StringBuilder("");
				// Same quoting pattern as the spoken language clause: each name goes through
				// escapeSql and is wrapped in single quotes, and the sub-select is closed with two
				// parentheses after the loop.
				where2.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM studios c WHERE c.name IN (");
				index = 0;
				for (String s : this.currentFilter.studios.values) {
					if (index == 0) where2.append("'" + MovieDatabase.escapeSql(s) + "'");
					else            where2.append(", '" + MovieDatabase.escapeSql(s) + "'");
					++index;
				}
				where2.append("))");
				where.append(where2);
			}
		}		
	}

	/**
	 * Start and end entries, each holding the current time at the call. They back RELEASE_DATE.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getReleaseDateOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.start_date), new Date()));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.end_date), new Date()));
		return ret;
	}
	
	/**
	 * buildQuery counterpart of the studios clause. An active studios selection only adds the
	 * fixed disc_item_type_id IN (0) test.
	 */
	private void appendStudiosIfSet(StringBuilder where) {
		if ((this.currentFilter.studios != null && this.currentFilter.studios.values.size() != 0) || this.currentFilter.studios.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Distinct _purchase_place values from disc_items, with movie_items as the extra table
	 * argument. The list backs PURCHASE_PLACE.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getPurchasePlaceOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : MovieDatabase.getInstance().getDistinctValues(activity, "disc_items", "_purchase_place", false, new String[] { "movie_items" })) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}
	
	/**
	 * buildListQuery counterpart of the studios clause, with the same fixed test as
	 * appendStudiosIfSet.
	 */
	private void appendStudiosFilterIfSet(StringBuilder where) {
		if ((this.currentFilter.studios != null && this.currentFilter.studios.values.size() != 0) || this.currentFilter.studios.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Fixed "from" 0 and "to" 10 entries, boxed as Integer. optionsFor offers this same pair for
	 * both RATING and PERSONAL_RATING.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getRangeOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.from), (int) 0));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.to), (int) 10));
		return ret;
	}
	
	/**
	 * Disc query clause for subtitleLanguages, matched against the subtitles table by
	 * disc_item_id. notSpecified keeps discs with no subtitles row, and otherwise each escaped
	 * language name goes into the IN list.
	 */
	private void appendSubtitlesSql(StringBuilder where) {
		if ((this.currentFilter.subtitleLanguages != null && this.currentFilter.subtitleLanguages.values.size() != 0) || this.currentFilter.subtitleLanguages.notSpecified) {
			if (this.currentFilter.subtitleLanguages.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM subtitles WHERE disc_item_id IS NOT NULL)");
			}
			else {
				int index;
				StringBuilder where2 = new StringBuilder("");
				// The inner alias c names the subtitles table for the name test. The outer test
				// stays on disc_items.ROWID, so the enclosing query must expose disc_items under
				// that name.
				where2.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM subtitles c WHERE c.name IN (");
				index = 0;
				for (String s : this.currentFilter.subtitleLanguages.values) {
					if (index == 0) where2.append("'" + MovieDatabase.escapeSql(s) + "'");
					else            where2.append(", '" + MovieDatabase.escapeSql(s) + "'");
					++index;
				}
				where2.append("))");
				where.append(where2);
			}
		}		
	}

	/**
	 * Start and end entries holding the current time at the call. They back ADDED_DATE.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAddedDateOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.start_date), new Date()));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.end_date), new Date()));
		return ret;
	}
	
	/**
	 * buildQuery counterpart of the subtitles clause, adding only the fixed disc_item_type_id IN
	 * (0) test when subtitles are selected or marked not specified.
	 */
	private void appendSubtitlesIfSet(StringBuilder where) {
		if ((this.currentFilter.subtitleLanguages != null && this.currentFilter.subtitleLanguages.values.size() != 0) || this.currentFilter.subtitleLanguages.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}
	
	/**
	 * Distinct revenue values of movie_items, sorted ascending before the list is built. The label
	 * is the decimal text and the value the long. Example: 250000 becomes the entry ("250000",
	 * 250000L).
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getRevenueOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		long[] list = MovieDatabase.getInstance().getDistinctLongValues(new String[] { "movie_items" }, "revenue");
		java.util.Arrays.sort(list);
		for (long i : list) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(String.valueOf(i), i));
		}
		return ret;
	}

	/**
	 * buildListQuery counterpart of the subtitles clause, with the same fixed test.
	 */
	private void appendSubtitlesFilterIfSet(StringBuilder where) {
		if ((this.currentFilter.subtitleLanguages != null && this.currentFilter.subtitleLanguages.values.size() != 0) || this.currentFilter.subtitleLanguages.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Distinct running times collected across disc_items, movie_items and serie_items, sorted
	 * ascending and shown as hours and minutes. The entry value stays the raw minute count, which
	 * is what the running time range stores.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getRunningTimeOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		int[] list = MovieDatabase.getInstance().getDistinctIds(new String[] { "disc_items", "movie_items", "serie_items" }, "running_time");
		java.util.Arrays.sort(list);
		for (Integer i : list) {
			// Splits minutes into whole hours and the remainder. Example: 95 gives hours 1 and
			// minutes 35, shown as "1:35". 5 gives "0:05" because %02d pads the minutes to two
			// digits.
			int hours = i / 60;
			int minutes = i - (hours * 60);
			ret.add(new AbstractMap.SimpleEntry<String, Object>(String.valueOf(hours) + ":" + String.format("%02d", minutes), i));
		}
		return ret;
	}

	/**
	 * Substring match on _tags; empty or null tags add nothing. The text goes through
	 * MovieDatabase.escapeSql and is wrapped in % wildcards, so "kids" matches any _tags value
	 * containing that word anywhere.
	 */
	private void appendTagsFilter(StringBuilder where) {
		if (TextUtils.isEmpty(this.currentFilter.tags)) {
			return;
		}

		where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_tags LIKE '%" + MovieDatabase.escapeSql(this.currentFilter.tags) + "%')");
	}

	/**
	 * Spoken language options: the value is the raw name stored in spoken_languages, while the
	 * label is the display name that MovieDatabase.Language produces for the name after fromName
	 * resolves it.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getSpokenLanguageOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : MovieDatabase.getInstance().getDistinctValues(activity, "spoken_languages", "name", false)) {
			MovieDatabase.Language lang = MovieDatabase.Language.fromName(s);
			ret.add(new AbstractMap.SimpleEntry<String, Object>(MovieDatabase.Language.getDisplayName(activity, lang), s));
		}
		return ret;
	}

	/**
	 * Disc query clause for resolutions. Each chosen format contributes its label, not its enum
	 * name, so _720p is written as '720p'. notSpecified matches a NULL or empty video_standard.
	 */
	private void appendVideoStandardSql(StringBuilder where) {
		if ((this.currentFilter.resolutions != null && this.currentFilter.resolutions.values.size() != 0) || this.currentFilter.resolutions.notSpecified) {
			if (this.currentFilter.resolutions.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(video_standard IS NULL OR video_standard = '')");
			}
			else {
				int index;
				StringBuilder where2 = new StringBuilder("");
				where2.append((where.length() != 0 ? " AND " : " WHERE ") + "video_standard IN (");
				index = 0;
				for (VideoFormat f : this.currentFilter.resolutions.values) {
					if (index == 0) where2.append("'" + MovieDatabase.escapeSql(f.getLabel()) + "'");
					else            where2.append(", '" + MovieDatabase.escapeSql(f.getLabel()) + "'");
					++index;
				}
				// Only one closing parenthesis is needed here, because this IN list tests a column
				// directly instead of opening a sub-select.
				where2.append(")");
				where.append(where2);
			}
		}		
	}

	/**
	 * Distinct names from the studios table, each used as both label and value for the STUDIO
	 * field.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getStudioOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : MovieDatabase.getInstance().getDistinctValues(activity, "studios", "name", false)) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}
	
	/**
	 * buildQuery counterpart of the video standard clause, adding only the fixed disc_item_type_id
	 * IN (0) test when formats are chosen or marked not specified.
	 */
	private void appendVideoStandardIfSet(StringBuilder where) {
		if ((this.currentFilter.resolutions != null && this.currentFilter.resolutions.values.size() != 0) || this.currentFilter.resolutions.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Subtitle options from the subtitles table. The value is the raw name, and the label goes
	 * through localize, which looks for a string resource named after the stripped name.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getSubtitleOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : MovieDatabase.getInstance().getDistinctValues(activity, "subtitles", "name", false)) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(localize(s), s));
		}
		return ret;
	}

	/**
	 * buildListQuery counterpart of the video standard clause, with the same fixed test.
	 */
	private void appendVideoStandardFilterIfSet(StringBuilder where) {
		if ((this.currentFilter.resolutions != null && this.currentFilter.resolutions.values.size() != 0) || this.currentFilter.resolutions.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Option values are the strings the watched clauses and toXml recognise: "NotWatched",
	 * "Watched", and "WatchedBy" followed by a viewer name from watched_events. Example: a viewer
	 * X yields the label "<watched_by text> X" and the value "WatchedByX".
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getWatchedOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.not_watched), "NotWatched"));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.watched), "Watched"));
		for (String s : MovieDatabase.getInstance().getDistinctValues(activity, "watched_events", "name", false)) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.watched_by) + " " + s, "WatchedBy" + s));
		}
		return ret;
	}

	/**
	 * Disc query clause for watchedStates. Only the first entry is used, so any further entries
	 * have no effect on the SQL.
	 */
	private void appendWatchedDiscSql(StringBuilder where) {
		if (this.currentFilter.watchedStates == null || this.currentFilter.watchedStates.size() == 0) {
			return;
		}

		String who = this.currentFilter.watchedStates.get(0);
		// Both the option value and the underscored spelling count, so "Watched" and
		// "_WATCHED_VALUE_" both select discs that have any watched event.
		boolean isAny = "Watched".equals(who) || "_WATCHED_VALUE_".equals(who);
		boolean isNotAny = "NotWatched".equals(who) || "_NOT_WATCHED_VALUE_".equals(who);		
		
		StringBuilder where2 = new StringBuilder("");
		where2.append((where.length() == 0 ? " WHERE " : " AND "));
		if (isAny) {
			where2.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM watched_events)");
		} else if (isNotAny) {
			// The NOT NULL guard keeps NULL disc_item_id rows out of the sub-select; SQL's NOT IN
			// gives no match at all when its list contains NULL.
			where2.append("disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE disc_item_id NOT NULL)");
		} else {
			// Any other value names a viewer. A "WatchedBy" prefix is stripped and
			// DatabaseUtils.sqlEscapeString quotes the rest, so "WatchedByX" becomes name IN
			// ('X'). A value such as "NotWatchedByX" does not start with "WatchedBy" and is
			// therefore used whole.
			where2.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(who.startsWith("WatchedBy") ? who.substring("WatchedBy".length()) : who) + "))");
		}
		where.append(where2);
	}

	/**
	 * Distinct production years from disc_items and movie_items, sorted ascending, with each
	 * year's text as the label and the Integer as the value.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getProductionYearOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		int[] list = MovieDatabase.getInstance().getDistinctIds(new String[] { "disc_items", "movie_items" }, "production_year");
		java.util.Arrays.sort(list);
		for (Integer i : list) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(String.valueOf(i), i));
		}
		return ret;
	}

	/**
	 * Same three cases as the disc variant but keyed on movie_items.ROWID and
	 * watched_events.movie_item_id. Again only the first watchedStates entry is read.
	 */
	private void appendWatchedMovieSql(StringBuilder where) {
		if (this.currentFilter.watchedStates == null || this.currentFilter.watchedStates.size() == 0) {
			return;
		}

		String who = this.currentFilter.watchedStates.get(0);
		boolean isAny = "Watched".equals(who) || "_WATCHED_VALUE_".equals(who);
		boolean isNotAny = "NotWatched".equals(who) || "_NOT_WATCHED_VALUE_".equals(who);
		
		StringBuilder where2 = new StringBuilder("");
		where2.append((where.length() == 0 ? " WHERE " : " AND "));
		if (isAny) {
			where2.append("movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM watched_events)");
		} else if (isNotAny) {
			// The movie_item_id NOT NULL guard has the same purpose as in the disc variant: a NULL
			// in the NOT IN list would leave no rows at all.
			where2.append("movie_items.ROWID NOT IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE movie_item_id NOT NULL)");
		} else {
			where2.append("movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(who.startsWith("WatchedBy") ? who.substring("WatchedBy".length()) : who) + "))");
		}
		where.append(where2);
	}

	/**
	 * True when a saved filter still has to reach the server: it has no uuid yet, is not marked
	 * uploaded, or is marked deleted. checkRemoteFilters uses this to sync even when the server's
	 * change stamp matches the stored one. The local variable filters shadows the field of the
	 * same name.
	 */
	private static boolean hasActiveFilter(){
		ArrayList<Filter> filters = getInstance().getFilters();
		for (Filter f:filters){
			if((f.getType()!=(FilterMode.QUICK_FILTER)) && 
			   (f.getType()!=(FilterMode.NO_FILTER)) ){
				if(TextUtils.isEmpty(f.uuid) || !f.uploaded || f.deleted){
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * buildListQuery form of the watched criterion. Any non-empty watchedStates only adds the
	 * fixed disc_item_type_id IN (0) test, whatever the first state is.
	 */
	private void appendWatchedIfSet(StringBuilder where) {
		if (this.currentFilter.watchedStates != null && this.currentFilter.watchedStates.size() != 0) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Rebuilds the state from AppSettings preferences. The quick filter comes from index -1, then
	 * collection_filters_count saved filters are read from index 0 upward, then currentFilter is
	 * chosen from the stored active index that save writes through selectedIndex.
	 */
	private void reloadFilters() {
		// The list is cleared first so that a second attach does not append the saved filters a
		// second time.
		this.filters.clear();
		// Reserved for quick filter in pos -1
		this.quickFilter = loadFilter(AppSettings.getInstance().getPreferences(), -1);
		// With no stored count the default of 0 leaves the saved list empty, and only the quick
		// filter is loaded.
		int filterCount = AppSettings.getInstance().getPreferences().getInt("collection_filters_count", 0);
		for (int i = 0; i < filterCount; ++i) {
			Filter filter =  loadFilter(AppSettings.getInstance().getPreferences(), i);
			this.filters.add(filter);
		}
		// -2 selects no filter, -1 the quick filter, anything else a saved filter
		int index =  AppSettings.getInstance().getPreferences().getInt("collection_active_filter_index", -2);
		// An index at or past the list end, for example 5 with three saved filters, also falls
		// back to noFilter in the last branch.
		if (index == -2) {
			this.currentFilter = this.noFilter;
		} else if (index == -1) {
			this.currentFilter = this.quickFilter;
		} else if (index < this.filters.size()) {
			this.currentFilter = this.filters.get(index);
		} else {
			this.currentFilter = this.noFilter;
		}
	}
	
	/**
	 * Same shape as StringSelection, holding FilterMediaType constants. SQL and XML write each
	 * constant's value text, and preferences store the constant name.
	 */
	public static class MediaTypeSelection implements Serializable {
		public ArrayList<FilterMediaType> values = new ArrayList<FilterMediaType>();
		public boolean notSpecified = false;
	}
	
	// Runs the filter sync in the background unless the database reports it must be skipped.
	public static class SyncFiltersTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Kept as a WeakReference and handed unchanged to checkSyncStatus.
		 */
		private WeakReference<Context> contextRef = null;
		
		public SyncFiltersTask(WeakReference<Context> contextRef) {
			this.contextRef = contextRef;
		}
		
		/**
		 * Runs checkRemoteFilters and everything it calls on the AsyncTask background thread. The
		 * sync is skipped while the database reports syncing or ready, or while checkSyncStatus
		 * returns a result whose showHidden is true.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (!MovieDatabase.getInstance().isSyncing() && !MovieDatabase.getInstance().isReady()
					&& !MovieDatabase.getInstance().checkSyncStatus(contextRef).showHidden) {
				FilterManager.checkRemoteFilters();
			}
			return null;
		}
	}

	/**
	 * Title rating limit used by buildQuery; its code is the same as appendTitleRatingFilter,
	 * which serves buildDiscItemQuery. It runs only when parental controls and tablet mode are
	 * both enabled. The limit comes from the activity's preferences file named by the app name
	 * constant, while the unrated switch is read from AppSettings preferences.
	 */
	private void appendTitleRatingFilterAlt(StringBuilder where) {
		if (!AppSettings.getInstance().isParentalControlsEnabled())
			return;
		if (AppSettings.getInstance().isTabletModeEnabled()) {
			int max =  
					activity.getSharedPreferences(MyMoviesApp.appName, 0).getInt("key_parental_controls_rating_for_titles", 7);
			// A stored 8 adds no clause. Any other value n becomes parental_rating < n + 1, which
			// admits ratings up to n. With the default 7 the clause reads "parental_rating < 8".
			if (max != 8) {
				max++;
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
				newWhere.append("parental_rating < " + max);
				// When unrated items are not allowed, a zero or negative parental_rating is
				// excluded by the added "> 0" test.
				if (!AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_allow_unrated", true)) {
					newWhere.append(" AND parental_rating > 0");
				}
				where.append(newWhere);
			}
		}
	}
	
	// Asks the server whether the saved filters changed and synchronizes them if so.
	// Returns true when a synchronization was run for a reported change.
	public static boolean checkRemoteFilters() {
		// Asks only for metadata, because returncontent is False. The returned entry's offset is
		// the server's change stamp for the shared filters.
		CommandRequest request = new CommandRequest(RequestCommand.CheckPreferences);
		request.addParam("type", "CrossPlatformFiltersV1");
		request.addParam("returncontent", "False");
		request.execute();
		boolean success = request.isSuccessful();
		boolean synced = false;
		if (success) {
			// The parser's result is cast to a list of NodeHolder. Entries of any other type are
			// ignored by the default branch.
			ArrayList<NodeHolder> entries = (ArrayList<NodeHolder>) ((ParsedResponse) request.getResponseParser()).parse();
			for (NodeHolder entry : entries) {
				switch (entry.getType()) {
				case CrossPlatformFiltersV1: {
					long lastChanged = AppSettings.getInstance().getAppPreferences()
							.getLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(), -1L);
					// Sync is skipped only when the server stamp equals the one stored after the
					// last successful post and no local filter awaits upload. Example: the default
					// stored value -1 never equals a real stamp, so the first check always syncs.
					if (entry.getOffset() == lastChanged && !hasActiveFilter())
						break;
					synchronizeFilters();
					synced = true;
					break;
				}
				default:
					break;
				}
			}
			// An empty response also triggers a sync, but synced stays false in that case, so the
			// caller receives false even though synchronizeFilters ran.
			if (entries.isEmpty()) {
				synchronizeFilters();
			}
		}
		return synced;
	}
	
	/**
	 * Title rating limit used by buildDiscItemQuery, with the same rules as
	 * appendTitleRatingFilterAlt: tablet mode must be on, a stored 8 adds nothing, and any other
	 * value n gives parental_rating < n + 1.
	 */
	private void appendTitleRatingFilter(StringBuilder where) {
		if (!AppSettings.getInstance().isParentalControlsEnabled())
			return;
		if (AppSettings.getInstance().isTabletModeEnabled()) {
			int max =  
					activity.getSharedPreferences(MyMoviesApp.appName, 0).getInt("key_parental_controls_rating_for_titles", 7);
			if (max != 8) {
				max++;
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
				newWhere.append("parental_rating < " + max);
				if (!AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_allow_unrated", true)) {
					newWhere.append(" AND parental_rating > 0");
				}
				where.append(newWhere);
			}
		}
	}
	
	// Merges the server's filters with the local ones, uploads local changes and stores the result.
	private static void synchronizeFilters() {
		// Same request as the check but with returncontent True, so the entry's node carries the
		// Filters XML that parseFilters reads.
		CommandRequest request = new CommandRequest(RequestCommand.CheckPreferences);
		request.addParam("type", "CrossPlatformFiltersV1");
		request.addParam("returncontent", "True");
		request.execute();
		if (request.isSuccessful()) {
			ArrayList<NodeHolder> entries = (ArrayList<NodeHolder>) ((ParsedResponse) request.getResponseParser()).parse();
			for (NodeHolder entry : entries) {
				switch (entry.getType()) {
				case CrossPlatformFiltersV1: {
					// Server filters keyed by UUID. Each has type FILTER and uploaded false,
					// because parseFilters builds fresh Filter objects.
					HashMap<String, Filter> serverFilters = parseFilters(entry.getNode());
					ArrayList<Filter> localFilters = getInstance().getFilters();
					Date now = new Date();
					ArrayList<Filter> changed = new ArrayList<Filter>();
					ArrayList<Filter> deleted = new ArrayList<Filter>();
					// Sorts the local saved filters into new or changed ones and deleted ones. The
					// quick filter and the empty filter never take part in the sync.
					for (Filter filter : localFilters) {
						if (filter.getType() != FilterMode.QUICK_FILTER && filter.getType() != FilterMode.NO_FILTER) {
							// A filter without a uuid has never been synced. It gets a random UUID
							// and the current time as dataChanged, and is sent as changed. Both
							// values are written onto the local object, so they are kept by the
							// save at the end.
							if (TextUtils.isEmpty(filter.uuid)) {
								filter.uuid = UUID.randomUUID().toString();
								filter.dataChanged = now.getTime();
								changed.add(filter);
							} else if (filter.deleted) {
								deleted.add(filter);
							} else if (!filter.uploaded) {
								changed.add(filter);
							}
						}
					}
					// Starts from the server's copies, then local changes overwrite entries with
					// the same uuid, then local deletions remove theirs. Local filters that are
					// uploaded and unchanged add nothing, so only their server copies remain.
					// Example: server {A, B}, local A edited, B deleted and a new C give merged
					// {local A, C}.
					HashMap<String, Filter> merged = new HashMap<String, Filter>();
					for (Map.Entry<String, Filter> serverEntry : serverFilters.entrySet()) {
						merged.put(serverEntry.getValue().uuid, serverEntry.getValue());
					}
					for (Filter filter : changed) {
						merged.put(filter.uuid, filter);
					}
					for (Filter filter : deleted) {
						if (merged.containsKey(filter.uuid)) {
							merged.remove(filter.uuid);
						}
					}
					// With nothing local to send, no post is made and every merged filter,
					// including copies freshly parsed from the server, is marked uploaded.
					if (changed.size() <= 0 && deleted.size() <= 0) {
						for (Filter filter : merged.values()) {
							filter.uploaded = true;
						}
					} else {
						// The whole merged set is serialized and posted, not only the changed
						// filters, so the server always receives the complete list.
						String xml = toXml(merged.values());
						CommandRequest postRequest = new CommandRequest(RequestCommand.PostSetPreference);
						postRequest.addParam("type", "CrossPlatformFiltersV1");
						postRequest.post(xml);
						// The uploaded flags and the stored stamps change only when the post
						// succeeds. On failure the filters keep uploaded false, so hasActiveFilter
						// makes the next check sync again.
						if (postRequest.isSuccessful()) {
							for (Filter filter : merged.values()) {
								filter.uploaded = true;
							}
							HashMap<String, String> result = (HashMap<String, String>) ((ParsedResponse) postRequest.getResponseParser()).parse();
							if (result.containsKey("SynchronizedDate")) {
								String synchronizedDate = result.get("SynchronizedDate");
								AppSettings.getInstance().setSynchronizedDate(synchronizedDate);
							}
							if (result.containsKey("Changed")) {
								String changedText = result.get("Changed");
								// The server's Changed text is parsed by DateParser into the same
								// long that checkRemoteFilters later compares with the entry
								// offset.
								long changedDate = DateParser.INSTANCE.parseDate(changedText);
								AppSettings.getInstance().getAppPreferences().edit()
										.putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(),
										changedDate).commit();
							}
						}
					}
					// Replaces the shared list in place and saves it. Deleted filters and local
					// filters missing from merged are gone afterwards. If currentFilter was a
					// replaced object, save stores -2 as the active index because selectedIndex no
					// longer finds it.
					getInstance().getFilters().clear();
					getInstance().getFilters().addAll(merged.values());
					getInstance().save();
					break;
				}
				default:
					break;
				}
			}
			// With no entry in the response, the same merge runs against an empty server map.
			// merged then holds only the new and not-uploaded local filters minus deletions, and
			// that set becomes the stored list.
			if (entries.isEmpty()) {
				HashMap<String, Filter> serverFilters = new HashMap<String, Filter>();
				ArrayList<Filter> localFilters = getInstance().getFilters();
				Date now = new Date();
				ArrayList<Filter> changed = new ArrayList<Filter>();
				ArrayList<Filter> deleted = new ArrayList<Filter>();
				for (Filter filter : localFilters) {
					if (filter.getType() != FilterMode.QUICK_FILTER && filter.getType() != FilterMode.NO_FILTER) {
						if (TextUtils.isEmpty(filter.uuid)) {
							filter.uuid = UUID.randomUUID().toString();
							filter.dataChanged = now.getTime();
							changed.add(filter);
						} else if (filter.deleted) {
							deleted.add(filter);
						} else if (!filter.uploaded) {
							changed.add(filter);
						}
					}
				}
				HashMap<String, Filter> merged = new HashMap<String, Filter>();
				for (Map.Entry<String, Filter> serverEntry : serverFilters.entrySet()) {
					merged.put(serverEntry.getValue().uuid, serverEntry.getValue());
				}
				for (Filter filter : changed) {
					merged.put(filter.uuid, filter);
				}
				for (Filter filter : deleted) {
					if (merged.containsKey(filter.uuid)) {
						merged.remove(filter.uuid);
					}
				}
				if (changed.size() <= 0 && deleted.size() <= 0) {
					for (Filter filter : merged.values()) {
						filter.uploaded = true;
					}
				} else {
					// This branch posts the same way as the main one, so a successful post here
					// also stores the SynchronizedDate and Changed values from the response.
					String xml = toXml(merged.values());
					CommandRequest postRequest = new CommandRequest(RequestCommand.PostSetPreference);
					postRequest.addParam("type", "CrossPlatformFiltersV1");
					postRequest.post(xml);
					if (postRequest.isSuccessful()) {
						for (Filter filter : merged.values()) {
							filter.uploaded = true;
						}
						HashMap<String, String> result = (HashMap<String, String>) ((ParsedResponse) postRequest.getResponseParser()).parse();
						if (result.containsKey("SynchronizedDate")) {
							String synchronizedDate = result.get("SynchronizedDate");
							AppSettings.getInstance().setSynchronizedDate(synchronizedDate);
						}
						if (result.containsKey("Changed")) {
							String changedText = result.get("Changed");
							long changedDate = DateParser.INSTANCE.parseDate(changedText);
							AppSettings.getInstance().getAppPreferences().edit()
									.putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(), changedDate)
									.commit();
						}
					}
				}
				getInstance().getFilters().clear();
				getInstance().getFilters().addAll(merged.values());
				getInstance().save();
			}
		}
	}
	
	/**
	 * Series rating limit used by buildListQuery. It is gated by landscape mode rather than tablet
	 * mode and reads the key_parental_controls_rating_for_series value. The arithmetic is the
	 * same: a stored 8 adds nothing, and a stored 6 gives parental_rating < 7.
	 */
	private void appendSeriesRatingFilter(StringBuilder where) {
		if (!AppSettings.getInstance().isParentalControlsEnabled())
			return;
		if (AppSettings.getInstance().isLandscapeModeEnabled()) {
			int max =  
					activity.getSharedPreferences(MyMoviesApp.appName, 0).getInt("key_parental_controls_rating_for_series", 7);
			if (max != 8) {
				max++;
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
				newWhere.append("parental_rating < " + max);
				if (!AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_allow_unrated", true)) {
					newWhere.append(" AND parental_rating > 0");
				}
				where.append(newWhere);
			}
		}
	}
	
	private void appendLocationFilter(StringBuilder where) {
		// The location clause is built from locations. The notSpecified flag takes
		// priority over any listed values.
		if ((currentFilter.locations != null && currentFilter.locations.values.size() != 0) ||
				currentFilter.locations.notSpecified) {
			// In the notSpecified branch, both NULL and empty _location values count as having no
			// location.
			if (currentFilter.locations.notSpecified) {
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() != 0 ? " AND " : " WHERE ");
				newWhere.append("(_location IS NULL OR _location = '')");
				where.append(newWhere);
			} else {
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() != 0 ? " AND " : " WHERE ");
				newWhere.append("_location IN (");
				boolean first = true;
				for (String fileNameTrans : currentFilter.locations.values) {
					if (!first) {
						// DatabaseUtils.sqlEscapeString adds the surrounding single quotes itself
						// and doubles embedded quotes, which is why no quotes are written by hand
						// here, unlike the escapeSql calls elsewhere.
						newWhere.append(", " + DatabaseUtils.sqlEscapeString(fileNameTrans));
					} else {
						newWhere.append(DatabaseUtils.sqlEscapeString(fileNameTrans));
						first = false;
					}
				}
				newWhere.append(")");
				where.append(newWhere);
			}
		}
	}
	
	/**
	 * 4K mastering test shared by all three builders. ANY returns at once, YES adds
	 * "(mastered_in_4K = 1)" and NO adds "(mastered_in_4K = 0)".
	 */
	private void appendMastered4kFilter(StringBuilder where) {
		if (currentFilter.masteredIn4k == TriState.ANY)
			return;
		StringBuilder newWhere = new StringBuilder("");
		newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
		if (currentFilter.masteredIn4k == TriState.YES)
			newWhere.append("(mastered_in_4K = 1)");
		else if (currentFilter.masteredIn4k == TriState.NO)
			newWhere.append("(mastered_in_4K = 0)");
		where.append(newWhere);
	}
	
	/**
	 * Disc query clause for media types. Each constant contributes its value text, so TV_SERIES
	 * becomes 'TV Serie'. notSpecified matches only a NULL media_type, not an empty string.
	 */
	private void appendMediaTypeFilter(StringBuilder where) {
		if ((currentFilter.mediaTypes != null && currentFilter.mediaTypes.values.size() != 0) ||
				currentFilter.mediaTypes.notSpecified) {
			if (currentFilter.mediaTypes.notSpecified) {
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() != 0 ? " AND " : " WHERE ");
				newWhere.append("media_type IS NULL");
				where.append(newWhere);
			} else {
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() != 0 ? " AND " : " WHERE ");
				newWhere.append("media_type IN (");
				boolean first = true;
				for (FilterMediaType media : currentFilter.mediaTypes.values) {
					if (!first) {
						newWhere.append(", '" + MovieDatabase.escapeSql(media.getValue()) + "'");
					} else {
						newWhere.append("'" + MovieDatabase.escapeSql(media.getValue()) + "'");
						first = false;
					}
				}
				newWhere.append(")");
				where.append(newWhere);
			}
		}
	}
	
	/**
	 * buildQuery form of the media type criterion. When a selection is active and values lacks
	 * MOVIE, the fixed disc_item_type_id IN (0) test is added. A notSpecified selection parsed
	 * from XML has its values cleared, so it always adds the test.
	 */
	private void appendExcludeMoviesFilter(StringBuilder where) {	
		if ((currentFilter.mediaTypes != null && currentFilter.mediaTypes.values.size() != 0) ||
				currentFilter.mediaTypes.notSpecified) {
			if (!currentFilter.mediaTypes.values.contains(FilterMediaType.MOVIE)) {
				appendNoDiscItemFilter(where);
			}
		}
	}
	
	/**
	 * Shared by every IfSet, Default, Fallback and optional helper. It appends the same fixed
	 * disc_item_type_id IN (0) clause whatever criterion triggered it, so several active criteria
	 * repeat it, joined with AND.
	 */
	private void appendNoDiscItemFilter(StringBuilder where) {
		StringBuilder newWhere = new StringBuilder("");
		newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
		newWhere.append("disc_item_type_id IN (0)");
		where.append(newWhere);
	}
	
	/**
	 * buildListQuery form of the media type criterion. The fixed test is added unless TV_SERIES is
	 * among the chosen values.
	 */
	private void appendExcludeSeriesFilter(StringBuilder where) {	
		if ((currentFilter.mediaTypes != null && currentFilter.mediaTypes.values.size() != 0) ||
				currentFilter.mediaTypes.notSpecified) {
			if (!currentFilter.mediaTypes.values.contains(FilterMediaType.TV_SERIES)) {
				appendNoDiscItemFilter(where);
			}
		}
	}

    /**
     * Reads a response node holding Data, Filters and Filter elements into filters keyed by UUID.
     * Errors are caught at three levels: a bad predicate is logged and skipped, a bad filter is
     * logged and dropped, and a missing Filters element returns an empty map. Every parsed filter
     * has type FILTER.
     */
    public static HashMap<String, Filter> parseFilters(Node pFiltersNode) {
        HashMap<String, Filter> filters = new HashMap<String, Filter>();

        try {
            Element filtersElement = (Element) pFiltersNode;
            NodeList filtersElementNodeList = filtersElement.getElementsByTagName("Filters");
            // Only the first Filters element is read. getElementsByTagName searches all
            // descendants, so the element need not be a direct child of the node.
            Element filtersNode = (Element) filtersElementNodeList.item(0);
            NodeList filterElementNodeList = filtersNode.getElementsByTagName("Filter");
            for (int filterIndex = 0; filterIndex < filterElementNodeList.getLength(); filterIndex++) {
                try {
                    Element filterElement = (Element) filterElementNodeList.item(filterIndex);
                    Filter filter = new Filter(FilterManager.FilterMode.FILTER);

                    // FilterName and FilterPlaceholder are optional; when they are absent, the
                    // fields keep their empty defaults.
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


                    // UUID and DataChanged are required. A missing one makes item(0) null, and the
                    // resulting exception drops this whole filter.
                    Node filterUuidElement = filterElement.getElementsByTagName("UUID").item(0);
                    filter.uuid = filterUuidElement.getTextContent();
                    filter.dataChanged = DateParser.INSTANCE.parseDate(filterElement.getElementsByTagName("DataChanged").item(0).getTextContent());

                    Element predicatesNode = (Element) filterElement.getElementsByTagName("Predicates").item(0);
                    NodeList predicateElementNodeList = predicatesNode.getElementsByTagName("Predicate");
                    for (int predicateIndex = 0; predicateIndex < predicateElementNodeList.getLength(); predicateIndex++) {
                        try {
                            Element predicateElement = (Element) predicateElementNodeList.item(predicateIndex);
                            Node typeElement = predicateElement.getElementsByTagName("Type").item(0);
                            String filterPropertyType = typeElement.getTextContent();
                            // fromKey maps the Type text to a FilterField.
                            // PARENTAL_RATING_FOR_MOVIES and PARENTAL_RATING_FOR_TV_SERIES share
                            // the key ParentalRating and fromKey returns the first match, so such
                            // predicates resolve to the movies field. Unknown keys give UNDEFINED
                            // and reach the default branch.
                            FilterField type = FilterField.fromKey(filterPropertyType);
                            // cases are FilterField ordinals
                            switch (type.ordinal()) {
                                // Item types are a plain list with no not-specified marker; every
                                // Value text is appended as given.
                                case 7: {
                                    Element titlesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList titleValueElementNodeList = titlesElement.getElementsByTagName("Value");
                                    for (int titleIndex = 0; titleIndex < titleValueElementNodeList.getLength(); titleIndex++) {
                                        Element element = (Element) titleValueElementNodeList.item(titleIndex);
                                        filter.itemTypes.add(element.getTextContent());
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
                                            // Once the marker is seen, any earlier values are
                                            // discarded and the loop stops, so values after the
                                            // marker in the same predicate are never read.
                                            filter.mediaTypes.values.clear();
                                            filter.mediaTypes.notSpecified = true;
                                            break;
                                        } else {
                                            FilterMediaType mediaType = FilterMediaType.fromValue(element.getTextContent());
                                            filter.mediaTypes.values.add(mediaType);
                                        }
                                    }
                                    break;
                                }
                                // The DigitalCopy predicate fills digitalCopies; the local
                                // variable names here do not reflect the field.
                                case 9: {
                                    Element tagsElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList tagValueElementNodeList = tagsElement.getElementsByTagName("Value");
                                    for (int tagIndex = 0; tagIndex < tagValueElementNodeList.getLength(); tagIndex++) {
                                        Element element = (Element) tagValueElementNodeList.item(tagIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.digitalCopies.values.clear();
                                            filter.digitalCopies.notSpecified = true;
                                            break;
                                        } else {
                                            filter.digitalCopies.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                // The CoverType predicate fills coverTypeSelection, the selection
                                // that getCoverTypes, appendCoverClause and toXml all use.
                                case 10: {
                                    Element taglinesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList taglineValueElementNodeList = taglinesElement.getElementsByTagName("Value");
                                    for (int taglineIndex = 0; taglineIndex < taglineValueElementNodeList.getLength(); taglineIndex++) {
                                        Element element = (Element) taglineValueElementNodeList.item(taglineIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.coverTypeSelection.values.clear();
                                            filter.coverTypeSelection.notSpecified = true;
                                            break;
                                        } else {
                                            filter.coverTypeSelection.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                // The Country predicate fills the plain countryNames list, which
                                // has no marker, and countryNames is what appendCountryClause
                                // turns into the countries.name test.
                                case 11: {
                                    Element personElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList personValueElementNodeList = personElement.getElementsByTagName("Value");
                                    for (int personIndex = 0; personIndex < personValueElementNodeList.getLength(); personIndex++) {
                                        Element element = (Element) personValueElementNodeList.item(personIndex);
                                        filter.countryNames.add(element.getTextContent());
                                    }
                                    break;
                                }
                                // The Genre predicate fills genres. The marker clears the list and
                                // sets the flag, as in the other multi-select cases.
                                case 12: {
                                    Element rolesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList roleValueElementNodeList = rolesElement.getElementsByTagName("Value");
                                    for (int roleIndex = 0; roleIndex < roleValueElementNodeList.getLength(); roleIndex++) {
                                        Element element = (Element) roleValueElementNodeList.item(roleIndex);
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
                                // The InCategories predicate fills categorySelection.
                                case 13: {
                                    Element genresElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList genreValueElementNodeList = genresElement.getElementsByTagName("Value");
                                    for (int genreIndex = 0; genreIndex < genreValueElementNodeList.getLength(); genreIndex++) {
                                        Element element = (Element) genreValueElementNodeList.item(genreIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            filter.categorySelection.values.clear();
                                            filter.categorySelection.notSpecified = true;
                                            break;
                                        } else {
                                            filter.categorySelection.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 14: {
                                    Element fromDateElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toDateElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    // Added date: From and To are parsed as UTC dates into from
                                    // and end. This DateRange has no not-specified form, so no -1
                                    // check is made.
                                    filter.addedDateRange.unbounded = false;
                                    filter.addedDateRange.from = DateParser.INSTANCE.parseDate(fromDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                    filter.addedDateRange.end = DateParser.INSTANCE.parseDate(toDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                    break;
                                }
                                case 15: {
                                    Element valueElement = (Element) predicateElement.getElementsByTagName("Value").item(0);
                                    // filterPropertyType is the raw Type text, so the Watched,
                                    // WatchedBy and NotWatchedBy keys that fromKey folded into
                                    // WATCHED are told apart here. Example: Type WatchedBy with
                                    // Value X adds "WatchedByX", and Type Watched with Value False
                                    // adds "NotWatched".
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
                                case 16:
                                case 17: {
                                    // The same loop fills either the movies or the series
                                    // selection, chosen from the resolved field. The variable
                                    // names mention years but hold parental ratings.
                                    IntSelection years = (type == FilterField.PARENTAL_RATING_FOR_MOVIES) ? filter.movieParentalRatings : filter.seriesParentalRatings;
                                    Element yearsElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList yearValueElementNodeList = yearsElement.getElementsByTagName("Value");
                                    for (int yearIndex = 0; yearIndex < yearValueElementNodeList.getLength(); yearIndex++) {
                                        Element element = (Element) yearValueElementNodeList.item(yearIndex);
                                        Element fromYearElement = (Element) element.getElementsByTagName("From").item(0);
                                        Element toYearElement = (Element) element.getElementsByTagName("To").item(0);
                                        int fromYear = Integer.parseInt(fromYearElement.getTextContent());
                                        int toYear = Integer.parseInt(toYearElement.getTextContent());
                                        if ((toYear == -1) && (fromYear == -1)) { // single predicate for not spec.
                                            years.values.clear();
                                            years.notSpecified = true;
                                            break;
                                        }
                                        // Each Value carries a From and To pair, and each end is
                                        // added once. toXml writes the same number in both, so one
                                        // Value yields one rating: From 12 and To 12 add 12 once.
                                        if (!years.values.contains(fromYear)) {
                                            years.values.add(fromYear);
                                        }
                                        if (!years.values.contains(toYear)) {
                                            years.values.add(toYear);
                                        }
                                    }
                                    break;
                                }
                                case 18: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    // The rating range keeps its upper bound in end.
                                    // Integer.parseInt on bad text throws, and only this predicate
                                    // is dropped.
                                    filter.ratingRange.unbounded = false;
                                    filter.ratingRange.from = Integer.parseInt(fromNumberElement.getTextContent());
                                    filter.ratingRange.end = Integer.parseInt(toNumberElement.getTextContent());
                                    break;
                                }
                                case 19: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    int fromNumber = Integer.parseInt(fromNumberElement.getTextContent());
                                    int toNumber = Integer.parseInt(toNumberElement.getTextContent());

                                    filter.personalRatingRange.unbounded = false;
                                    filter.personalRatingRange.from = fromNumber;
                                    filter.personalRatingRange.to = toNumber;
                                    // -1 for both ends, which toXml writes for a not-specified
                                    // personal rating, sets notSpecified while unbounded is
                                    // already false; from and to stay -1.
                                    filter.personalRatingRange.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                case 20: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    int fromNumber = Integer.parseInt(fromNumberElement.getTextContent());
                                    int toNumber = Integer.parseInt(toNumberElement.getTextContent());

                                    // Running time uses the same rule: both ends -1 mean not
                                    // specified; otherwise the two minute counts become the
                                    // bounds.
                                    filter.runningTimeRange.unbounded = false;
                                    filter.runningTimeRange.from = fromNumber;
                                    filter.runningTimeRange.to = toNumber;
                                    filter.runningTimeRange.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                case 21: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    int fromNumber = Integer.parseInt(fromNumberElement.getTextContent());
                                    int toNumber = Integer.parseInt(toNumberElement.getTextContent());

                                    // Production year uses the same -1 pair rule; for example From
                                    // 1990 and To 1999 become a bounded range.
                                    filter.yearRange.unbounded = false;
                                    filter.yearRange.from = fromNumber;
                                    filter.yearRange.to = toNumber;
                                    filter.yearRange.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                case 22: {
                                    Element fromDateElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toDateElement = (Element) predicateElement.getElementsByTagName("To").item(0);

                                    filter.releaseDateRange.unbounded = false;

                                    // Release date: a literal "-1" in both ends marks not
                                    // specified without any date parsing.
                                    if (("-1".equals(fromDateElement.getTextContent()) && ("-1".equals(toDateElement.getTextContent())))) {
                                        filter.releaseDateRange.from = -1;
                                        filter.releaseDateRange.to = -1;
                                        filter.releaseDateRange.notSpecified = true;
                                    } else {
                                        filter.releaseDateRange.from = DateParser.INSTANCE.parseDate(fromDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                        filter.releaseDateRange.to = DateParser.INSTANCE.parseDate(toDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                        // notSpecified is true only when neither parsed bound
                                        // passes DateParser.isAfterMinDate. toXml writes a fixed
                                        // date text rather than -1 for a not-specified release
                                        // date, so that form comes back through this branch.
                                        filter.releaseDateRange.notSpecified = !(DateParser.INSTANCE.isAfterMinDate(filter.releaseDateRange.from) || DateParser.INSTANCE.isAfterMinDate(filter.releaseDateRange.to));
                                    }
                                    break;
                                }
                                case 23: {
                                    Element languagesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList languageValueElementNodeList = languagesElement.getElementsByTagName("Value");
                                    for (int languageIndex = 0; languageIndex < languageValueElementNodeList.getLength(); languageIndex++) {
                                        Element element = (Element) languageValueElementNodeList.item(languageIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            // The Studio predicate fills studios; the local
                                            // variable names mention languages but the target is
                                            // the studios selection.
                                            filter.studios.values.clear();
                                            filter.studios.notSpecified = true;
                                            break;
                                        } else {
                                            filter.studios.values.add(element.getTextContent());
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
                                            filter.resolutions.values.clear();
                                            filter.resolutions.notSpecified = true;
                                            break;
                                        } else {
                                            // Labels are mapped back through fromLabel, so an
                                            // unknown label is stored as ANY instead of failing.
                                            VideoFormat format = VideoFormat.fromLabel(element.getTextContent());
                                            filter.resolutions.values.add(format);
                                        }
                                    }
                                    break;
                                }
                                case 25: {
                                    Node valueElement = predicateElement.getElementsByTagName("Value").item(0);
                                    // Only "True" or "False" change the value; any other text
                                    // leaves the default ANY, which later adds no clause and no
                                    // predicate.
                                    if ("True".equals(valueElement.getTextContent())) {
                                        filter.masteredIn4k = TriState.YES;
                                    } else if ("False".equals(predicateElement.getElementsByTagName("Value").item(0).getTextContent())) {
                                        filter.masteredIn4k = TriState.NO;
                                    }
                                    break;
                                }
                                case 26: {
                                    Node valueElement = predicateElement.getElementsByTagName("Value").item(0);
                                    if ("True".equals(valueElement.getTextContent())) {
                                        filter.is3d = TriState.YES;
                                    } else if ("False".equals(predicateElement.getElementsByTagName("Value").item(0).getTextContent())) {
                                        filter.is3d = TriState.NO;
                                    }
                                    break;
                                }
                                case 27: {
                                    Element commentValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList commentValueElementNodeList = commentValuesElement.getElementsByTagName("Value");
                                    for (int commentIndex = 0; commentIndex < commentValueElementNodeList.getLength(); commentIndex++) {
                                        Element element = (Element) commentValueElementNodeList.item(commentIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            // The AspectRatio predicate fills aspectRatios.
                                            filter.aspectRatios.values.clear();
                                            filter.aspectRatios.notSpecified = true;
                                            break;
                                        } else {
                                            filter.aspectRatios.values.add(element.getTextContent());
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
                                            // The AudioTrackLanguage predicate fills
                                            // audioTrackLanguages.
                                            filter.audioTrackLanguages.values.clear();
                                            filter.audioTrackLanguages.notSpecified = true;
                                            break;
                                        } else {
                                            filter.audioTrackLanguages.values.add(element.getTextContent());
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
                                            // The AudioFormat predicate fills audioFormats, which
                                            // the SQL matches against the audiotracks type column.
                                            filter.audioFormats.values.clear();
                                            filter.audioFormats.notSpecified = true;
                                            break;
                                        } else {
                                            filter.audioFormats.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 30: {
                                    Element alsoOnValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList alsoOnValueElementNodeList = alsoOnValuesElement.getElementsByTagName("Value");
                                    for (int alsoOnIndex = 0; alsoOnIndex < alsoOnValueElementNodeList.getLength(); alsoOnIndex++) {
                                        Element element = (Element) alsoOnValueElementNodeList.item(alsoOnIndex);
                                        // Audio channels are a plain list without a marker.
                                        filter.audioChannels.add(element.getTextContent());
                                    }
                                    break;
                                }
                                case 31: {
                                    Element mediaNumbersFoundValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList mediaNumbersFoundValueElementNodeList = mediaNumbersFoundValuesElement.getElementsByTagName("Value");
                                    for (int numberIndex = 0; numberIndex < mediaNumbersFoundValueElementNodeList.getLength(); numberIndex++) {
                                        Element element = (Element) mediaNumbersFoundValueElementNodeList.item(numberIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            // The SubtitleLanguage predicate fills
                                            // subtitleLanguages.
                                            filter.subtitleLanguages.values.clear();
                                            filter.subtitleLanguages.notSpecified = true;
                                            break;
                                        } else {
                                            filter.subtitleLanguages.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 32: {
                                    Node valueElement = predicateElement.getElementsByTagName("Value").item(0);
                                    if ("True".equals(valueElement.getTextContent())) {
                                        filter.loanedOut = TriState.YES;
                                    } else if ("False".equals(predicateElement.getElementsByTagName("Value").item(0).getTextContent())) {
                                        filter.loanedOut = TriState.NO;
                                    }
                                    break;
                                }
                                case 33: {
                                    Element fromDateElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toDateElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    // Lent due is another DateRange: UTC dates into from and end,
                                    // with no not-specified form.
                                    filter.lentDueRange.unbounded = false;
                                    filter.lentDueRange.from = DateParser.INSTANCE.parseDate(fromDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                    filter.lentDueRange.end = DateParser.INSTANCE.parseDate(toDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                    break;
                                }
                                case 34: {
                                    Element soundFormatsValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList soundFormatsValueElementNodeList = soundFormatsValuesElement.getElementsByTagName("Value");
                                    for (int soundFormatsIndex = 0; soundFormatsIndex < soundFormatsValueElementNodeList.getLength(); soundFormatsIndex++) {
                                        Element element = (Element) soundFormatsValueElementNodeList.item(soundFormatsIndex);
                                        // The LentTo predicate fills the plain lentTo list; the
                                        // local variable names do not describe it.
                                        filter.lentTo.add(element.getTextContent());
                                    }
                                    break;
                                }
                                case 35: {
                                    Element fromLoanedOutDateElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toLoanedOutDateElement = (Element) predicateElement.getElementsByTagName("To").item(0);

                                    filter.purchaseDateRange.unbounded = false;

                                    // Purchase date follows the release date rules: "-1" in both
                                    // ends marks not specified, and otherwise the dates are parsed
                                    // and checked with isAfterMinDate.
                                    if (("-1".equals(fromLoanedOutDateElement.getTextContent()) && ("-1".equals(toLoanedOutDateElement.getTextContent())))) {
                                        filter.purchaseDateRange.from = -1;
                                        filter.purchaseDateRange.to = -1;
                                        filter.purchaseDateRange.notSpecified = true;
                                    } else {
                                        filter.purchaseDateRange.from = DateParser.INSTANCE.parseDate(fromLoanedOutDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                        filter.purchaseDateRange.to = DateParser.INSTANCE.parseDate(toLoanedOutDateElement.getTextContent(), TimeZone.getTimeZone("UTC"));
                                        filter.purchaseDateRange.notSpecified = !(DateParser.INSTANCE.isAfterMinDate(filter.purchaseDateRange.from) || DateParser.INSTANCE.isAfterMinDate(filter.purchaseDateRange.to));
                                    }

                                    break;
                                }
                                case 36: {
                                    Element relatedMoviesValuesElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList relatedMoviesValueElementNodeList = relatedMoviesValuesElement.getElementsByTagName("Value");
                                    for (int relatedMoviesIndex = 0; relatedMoviesIndex < relatedMoviesValueElementNodeList.getLength(); relatedMoviesIndex++) {
                                        Element element = (Element) relatedMoviesValueElementNodeList.item(relatedMoviesIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            // The PurchasePlace predicate fills purchasePlaces.
                                            filter.purchasePlaces.values.clear();
                                            filter.purchasePlaces.notSpecified = true;
                                            break;
                                        } else {
                                            filter.purchasePlaces.values.add(element.getTextContent());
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
                                            // The Condition predicate fills conditions.
                                            filter.conditions.values.clear();
                                            filter.conditions.notSpecified = true;
                                            break;
                                        } else {
                                            filter.conditions.values.add(element.getTextContent());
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
                                            // The Location predicate fills locations.
                                            filter.locations.values.clear();
                                            filter.locations.notSpecified = true;
                                            break;
                                        } else {
                                            filter.locations.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 39: {
                                    // Notes and tags take the single Value text as they are; the
                                    // clause builders later turn them into substring matches.
                                    Element audioTrackElement = (Element) predicateElement.getElementsByTagName("Value").item(0);
                                    filter.notes = audioTrackElement.getTextContent();
                                    break;
                                }
                                case 40: {
                                    Element colorElement = (Element) predicateElement.getElementsByTagName("Value").item(0);
                                    filter.tags = colorElement.getTextContent();
                                    break;
                                }
                                case 41: {
                                    Node valueElement = predicateElement.getElementsByTagName("Value").item(0);
                                    // Online follows the same True or False rule as the other
                                    // tri-state predicates.
                                    if ("True".equals(valueElement.getTextContent())) {
                                        filter.online = TriState.YES;
                                    } else if ("False".equals(predicateElement.getElementsByTagName("Value").item(0).getTextContent())) {
                                        filter.online = TriState.NO;
                                    }
                                    break;
                                }
                                case 42: {
                                    Element certificationElement = (Element) predicateElement.getElementsByTagName("Values").item(0);
                                    NodeList certificationValueElementNodeList = certificationElement.getElementsByTagName("Value");
                                    for (int certificationIndex = 0; certificationIndex < certificationValueElementNodeList.getLength(); certificationIndex++) {
                                        Element element = (Element) certificationValueElementNodeList.item(certificationIndex);
                                        if ("{[<not_spec>]}".equals(element.getTextContent())) {
                                            // The ProductionCompany predicate fills
                                            // productionCompanies.
                                            filter.productionCompanies.values.clear();
                                            filter.productionCompanies.notSpecified = true;
                                            break;
                                        } else {
                                            filter.productionCompanies.values.add(element.getTextContent());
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
                                            // The SpokenLanguage predicate fills spokenLanguages.
                                            filter.spokenLanguages.values.clear();
                                            filter.spokenLanguages.notSpecified = true;
                                            break;
                                        } else {
                                            filter.spokenLanguages.values.add(element.getTextContent());
                                        }
                                    }
                                    break;
                                }
                                case 44: {
                                    Element fromLoanedOutElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toLoanedOutElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    int fromNumber = Integer.parseInt(fromLoanedOutElement.getTextContent());
                                    int toNumber = Integer.parseInt(toLoanedOutElement.getTextContent());

                                    // Budget uses the -1 pair rule for not specified; the local
                                    // variable names mention loans but the target is budgetRange.
                                    filter.budgetRange.unbounded = false;
                                    filter.budgetRange.from = fromNumber;
                                    filter.budgetRange.to = toNumber;
                                    filter.budgetRange.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                case 45: {
                                    Element fromNumberElement = (Element) predicateElement.getElementsByTagName("From").item(0);
                                    Element toNumberElement = (Element) predicateElement.getElementsByTagName("To").item(0);
                                    int fromNumber = Integer.parseInt(fromNumberElement.getTextContent());
                                    int toNumber = Integer.parseInt(toNumberElement.getTextContent());

                                    filter.revenueRange.unbounded = false;
                                    filter.revenueRange.from = fromNumber;
                                    filter.revenueRange.to = toNumber;
                                    filter.revenueRange.notSpecified = ((fromNumber == -1) && (toNumber == -1));
                                    break;
                                }
                                // Reached for UNDEFINED and the bookkeeping fields. The predicate
                                // is logged by name and skipped, and the rest of the filter is
                                // still parsed.
                                default: {
                                    Log.d("MyMoviesDebug", "CollectionFiltersManager.parseFiltersFromXmlString(): parsing predicate " + predicateIndex + " got not implemented FilterPropertyType = " + type.name());
                                    break;
                                }
                            }
                        } catch (Exception pException) {
                            Log.d("MyMoviesDebug", "CollectionFiltersManager.parseFiltersFromXmlString(): parsing predicate " + predicateIndex + " error = " + pException.getMessage());
                        }
                    }

                    // A later filter with the same UUID replaces an earlier one in the map.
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

    /**
     * Substring match on _notes built the same way as the tags clause. Empty or null notes add
     * nothing.
     */
    private void appendNotesFilter(StringBuilder where) {
        if (TextUtils.isEmpty(currentFilter.notes)) return;
        where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_notes LIKE '%" + MovieDatabase.escapeSql(currentFilter.notes) + "%')");
    }

    /**
     * The prefix is written straight into where before the test is chosen. Since ANY has already
     * returned, one of the two tests always follows it.
     */
    private void appendOnlineFilter(StringBuilder where) {
        if (currentFilter.online == TriState.ANY)
            return;
        where.append(where.length() == 0 ? " WHERE " : " AND ");
        if (currentFilter.online == TriState.YES)
            where.append("(_online = 1)");
        else if (currentFilter.online == TriState.NO) where.append("(_online = 0)");
    }

    private void appendParentalRatingFilter(StringBuilder where) {
        // The right side of the || still dereferences movieParentalRatings, so the null check on the left
        // only decides between the two branches; a null movieParentalRatings ends in a
        // NullPointerException either way. notSpecified wins over any listed values.
        if ((currentFilter.movieParentalRatings != null && currentFilter.movieParentalRatings.values.size() != 0) || currentFilter.movieParentalRatings.notSpecified) {
            if (currentFilter.movieParentalRatings.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(parental_rating IS NULL OR parental_rating = -1)");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("parental_rating IN (");
                boolean first = true;

                // Each stored rating is expanded through findMatchingIds, with flag false, into
                // the ids that go into the IN list. Example: rating 3 mapping to ids 5 and 6 gives
                // "parental_rating IN (5, 6)".
                for (Integer channel : currentFilter.movieParentalRatings.values)
                    for (Integer rating : MovieDatabase.getInstance().findMatchingIds(activity, false, channel)) {
                        if (first == false) {
                            sub_query.append(", " + rating);
                        } else {
                            sub_query.append(rating);
                            first = false;
                        }
                    }

                // If no rating mapped to any id, the text still ends in "(" and becomes IN (0); an
                // empty IN list would not be valid SQL.
                if (sub_query.charAt(sub_query.length() - 1) == '(')
                    sub_query.append("0)");
                else
                    sub_query.append(")");
                where.append(sub_query);
            }
        }
    }

    private void appendCountryParentalRatingFilter(StringBuilder where) {
        // This uses the same movieParentalRatings selection and the same lookup flag (false) as the
        // parental rating clause, but tests country_parental_rating instead.
        if ((currentFilter.movieParentalRatings != null && currentFilter.movieParentalRatings.values.size() != 0) || currentFilter.movieParentalRatings.notSpecified) {
            if (currentFilter.movieParentalRatings.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(country_parental_rating IS NULL OR country_parental_rating = -1)");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("country_parental_rating IN (");
                boolean first = true;

                for (Integer channel : currentFilter.movieParentalRatings.values)
                    for (Integer rating : MovieDatabase.getInstance().findMatchingIds(activity, false, channel)) {
                        if (first == false) {
                            sub_query.append(", " + rating);
                        } else {
                            sub_query.append(rating);
                            first = false;
                        }
                    }

                // Same empty-list guard: with no matching ids the clause reads
                // "country_parental_rating IN (0)".
                if (sub_query.charAt(sub_query.length() - 1) == '(')
                    sub_query.append("0)");
                else
                    sub_query.append(")");
                where.append(sub_query);
            }
        }
    }

    /**
     * buildListQuery form of the movies parental rating criterion. It only adds the fixed
     * disc_item_type_id IN (0) test, while appendCountryRatingFilter supplies the real series
     * test.
     */
    private void appendParentalRatingDefault(StringBuilder where) {
        if ((currentFilter.movieParentalRatings != null && currentFilter.movieParentalRatings.values.size() != 0) || currentFilter.movieParentalRatings.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    /**
     * buildDiscItemQuery form of the series parental rating criterion; an active
     * seriesParentalRatings only adds the fixed test.
     */
    private void appendCountryRatingDefault(StringBuilder where) {
        if ((currentFilter.seriesParentalRatings != null && currentFilter.seriesParentalRatings.values.size() != 0) || currentFilter.seriesParentalRatings.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    /**
     * buildQuery form of the series parental rating criterion, with the same fixed test as
     * appendCountryRatingDefault.
     */
    private void appendCountryRatingFallback(StringBuilder where) {
        if ((currentFilter.seriesParentalRatings != null && currentFilter.seriesParentalRatings.values.size() != 0) || currentFilter.seriesParentalRatings.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    private void appendCountryRatingFilter(StringBuilder where) {
        // The lookup flag is true here, where the movieParentalRatings variants pass false, so the same
        // numbers can give a different set of ids.
        if ((currentFilter.seriesParentalRatings != null && currentFilter.seriesParentalRatings.values.size() != 0) || currentFilter.seriesParentalRatings.notSpecified) {
            if (currentFilter.seriesParentalRatings.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(country_parental_rating IS NULL OR country_parental_rating = -1)");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("country_parental_rating IN (");
                boolean first = true;

                for (Integer channel : currentFilter.seriesParentalRatings.values)
                    for (Integer rating : MovieDatabase.getInstance().findMatchingIds(activity, true, channel)) {
                        if (first == false) {
                            sub_query.append(", " + rating);
                        } else {
                            sub_query.append(rating);
                            first = false;
                        }
                    }

                // With no matching ids the list ends as IN (0), as in the movie variants.
                if (sub_query.charAt(sub_query.length() - 1) == '(')
                    sub_query.append("0)");
                else
                    sub_query.append(")");
                where.append(sub_query);
            }
        }
    }

    /**
     * Personal rating test on the _rating column. Example: from 3 to 5, bounded, gives "_rating
     * BETWEEN 3 AND 5". With notSpecified set, a NULL or non-positive _rating matches instead.
     */
    private void appendRatingFilter(StringBuilder where) {
        if ((currentFilter.personalRatingRange != null && !currentFilter.personalRatingRange.unbounded && currentFilter.personalRatingRange.to != -1 && currentFilter.personalRatingRange.from != -1) || currentFilter.personalRatingRange.notSpecified) {
            if (currentFilter.personalRatingRange.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_rating IS NULL OR _rating <= 0)");
            } else {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "_rating BETWEEN " + currentFilter.personalRatingRange.from + " AND " + currentFilter.personalRatingRange.to);
            }
        }
    }

    /**
     * buildDiscItemQuery form of the production company criterion; an active selection only adds
     * the fixed test.
     */
    private void appendProductionCompanyDefault(StringBuilder where) {
        if ((currentFilter.productionCompanies != null && currentFilter.productionCompanies.values.size() != 0) || currentFilter.productionCompanies.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    /**
     * Matches movie_items against production_companies by movie_item_id. notSpecified keeps movies
     * without any company row. Otherwise each escaped name is quoted by hand. Example: two
     * companies give "c.name IN ('A', 'B'))".
     */
    private void appendProductionCompanyFilter(StringBuilder where) {
        if ((currentFilter.productionCompanies != null && currentFilter.productionCompanies.values.size() != 0) || currentFilter.productionCompanies.notSpecified) {
            if (currentFilter.productionCompanies.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "movie_items.ROWID NOT IN (SELECT DISTINCT movie_item_id FROM production_companies WHERE movie_item_id IS NOT NULL)");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM production_companies c WHERE c.name IN (");
                boolean first = true;

                // The for statement has no braces; its body is the whole if/else, so each name is
                // appended exactly once.
                for (String channel : currentFilter.productionCompanies.values)
                    if (first == false) {
                        sub_query.append(", '" + MovieDatabase.escapeSql(channel) + "'");
                    } else {
                        sub_query.append("'" + MovieDatabase.escapeSql(channel) + "'");
                        first = false;
                    }
                where.append(sub_query.append("))"));
            }
        }
    }

    /**
     * buildListQuery form of the production company criterion, with the same fixed test.
     */
    private void appendProductionCompanyFallback(StringBuilder where) {
        if ((currentFilter.productionCompanies != null && currentFilter.productionCompanies.values.size() != 0) || currentFilter.productionCompanies.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    /**
     * Start and end entries holding the current time at the call; optionsFor uses them for
     * PURCHASE_DATE.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getDateRangeEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.start_date), new Date()));
        entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.end_date), new Date()));
        return entries;
    }

    /**
     * Production year test. Example: 1990 to 1999 gives "production_year BETWEEN 1990 AND 1999".
     * With notSpecified set, a NULL year or one of 1900 or earlier matches instead.
     */
    private void appendProductionYearFilter(StringBuilder where) {
        if ((currentFilter.yearRange != null && !currentFilter.yearRange.unbounded && currentFilter.yearRange.to != -1 && currentFilter.yearRange.from != -1) || currentFilter.yearRange.notSpecified) {
            if (currentFilter.yearRange.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(production_year IS NULL OR production_year <= 1900)");
            } else {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "production_year BETWEEN " + currentFilter.yearRange.from + " AND " + currentFilter.yearRange.to);
            }
        }
    }

    /**
     * Distinct aspect_ratio values from disc_items, each used as both label and value.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAspectRatioEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : MovieDatabase.getInstance().getDistinctValues(activity, "disc_items", "aspect_ratio", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    /**
     * Purchase date test used by buildQuery. The bounds are written as stored longs, the same
     * values that parseFilters produces with DateParser.
     */
    private void appendPurchaseDateFilter(StringBuilder where) {
        if ((currentFilter.purchaseDateRange != null && !currentFilter.purchaseDateRange.unbounded && currentFilter.purchaseDateRange.to != -1 && currentFilter.purchaseDateRange.from != -1) || currentFilter.purchaseDateRange.notSpecified) {
            if (currentFilter.purchaseDateRange.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_purchase_date IS NULL OR _purchase_date <= 0)");
            } else {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "_purchase_date BETWEEN " + currentFilter.purchaseDateRange.from + " AND " + currentFilter.purchaseDateRange.to);
            }
        }
    }

    /**
     * Distinct channel values from the audiotracks table, used as both label and value for
     * AUDIOCHANNELS.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAudioChannelEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : MovieDatabase.getInstance().getDistinctValues(activity, "audiotracks", "channels", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    /**
     * buildDiscItemQuery copy of the purchase date test, with identical SQL.
     */
    private void appendPurchaseDateCondition(StringBuilder where) {
        if ((currentFilter.purchaseDateRange != null && !currentFilter.purchaseDateRange.unbounded && currentFilter.purchaseDateRange.to != -1 && currentFilter.purchaseDateRange.from != -1) || currentFilter.purchaseDateRange.notSpecified) {
            if (currentFilter.purchaseDateRange.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_purchase_date IS NULL OR _purchase_date <= 0)");
            } else {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "_purchase_date BETWEEN " + currentFilter.purchaseDateRange.from + " AND " + currentFilter.purchaseDateRange.to);
            }
        }
    }

    /**
     * Distinct audio track types. Only the exact value "Other" gets a localized label; every other
     * type shows its raw text.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAudioTypeEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : MovieDatabase.getInstance().getDistinctValues(activity, "audiotracks", "type", false)) {
            if ("Other".equals(value)) {
                entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.Other), value));
                continue;
            }
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    /**
     * buildListQuery form of the purchase date criterion; it only adds the fixed test.
     */
    private void appendPurchaseDateDefault(StringBuilder where) {
        if ((currentFilter.purchaseDateRange != null && !currentFilter.purchaseDateRange.unbounded && currentFilter.purchaseDateRange.to != -1 && currentFilter.purchaseDateRange.from != -1) || currentFilter.purchaseDateRange.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    /**
     * Distinct audio track names. The label goes through localize, and the value stays raw so that
     * it matches audiotracks.name in SQL.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAudioNameEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : MovieDatabase.getInstance().getDistinctValues(activity, "audiotracks", "name", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(localize(value), value));
        }
        return entries;
    }

    /**
     * Purchase place test used by buildQuery. notSpecified matches a NULL or empty
     * _purchase_place. Otherwise the places are quoted by sqlEscapeString and listed.
     */
    private void appendPurchasePlaceFilter(StringBuilder where) {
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

    /**
     * Distinct budgets of movie_items, sorted ascending. The value is boxed as a Long, and the
     * label is the decimal text of the number.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getBudgetEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        MovieDatabase database = MovieDatabase.getInstance();
        String[] tables = new String[1];
        tables[0] = "movie_items";
        long[] budgets = database.getDistinctLongValues(tables, "budget");
        Arrays.sort(budgets);
        for (long budget : budgets) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(String.valueOf(budget), Long.valueOf(budget)));
        }
        return entries;
    }

    /**
     * buildDiscItemQuery copy of the purchase place test.
     */
    private void appendPurchasePlaceCondition(StringBuilder where) {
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

    /**
     * Distinct names from the categories table, used as both label and value.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getCategoryEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : MovieDatabase.getInstance().getDistinctValues(activity, "categories", "name", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    /**
     * buildListQuery form of the purchase place criterion; it only adds the fixed test.
     */
    private void appendPurchasePlaceDefault(StringBuilder where) {
        if ((currentFilter.purchasePlaces != null && currentFilter.purchasePlaces.values.size() != 0) || currentFilter.purchasePlaces.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    /**
     * Distinct _condition values from disc_items, with movie_items as the extra table argument.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getConditionEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : MovieDatabase.getInstance().getDistinctValues(activity, "disc_items", "_condition", false, new String[]{"movie_items"})) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(value, value));
        }
        return entries;
    }

    /**
     * Rating range test on the rating column. It has no not-specified form; for example from 2 and
     * end 4 give "rating BETWEEN 2 AND 4".
     */
    private void appendDiscRatingFilter(StringBuilder where) {
        if (currentFilter.ratingRange != null && !currentFilter.ratingRange.unbounded && currentFilter.ratingRange.end != -1 && currentFilter.ratingRange.from != -1) {
            where.append((where.length() == 0 ? " WHERE " : " AND ") + "rating BETWEEN " + currentFilter.ratingRange.from + " AND " + currentFilter.ratingRange.end);
        }
    }

    /**
     * Countries in the order getSortedCountries returns. The label is the country's string
     * resource and the value its name field.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getOptionEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (MovieDatabase.Country option : MovieDatabase.Country.getSortedCountries(activity)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(option.nameResId), option.name));
        }
        return entries;
    }

    /**
     * Disc query clause for regionCodes. The names are matched against region_codes.name_internal
     * through two nested sub-selects, which is why three closing parentheses follow the list.
     */
    private void appendRegionCodeFilter(StringBuilder where) {
        if ((currentFilter.regionCodes != null && currentFilter.regionCodes.values.size() != 0) || currentFilter.regionCodes.notSpecified) {
            if (currentFilter.regionCodes.notSpecified) {
                where.append((where.length() == 0 ? " WHERE " : " AND ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM disc_items_region_codes WHERE disc_item_id IS NOT NULL)");
            } else {
                StringBuilder sub_query = new StringBuilder();
                sub_query.append(where.length() == 0 ? " WHERE " : " AND ");
                sub_query.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM disc_items_region_codes WHERE region_code_id IN (SELECT region_codes.ROWID FROM region_codes WHERE name_internal IN (");
                boolean first = true;

                for (String code : currentFilter.regionCodes.values)
                    if (first == false) {
                        sub_query.append(", '" + MovieDatabase.escapeSql(code) + "'");
                    } else {
                        sub_query.append("'" + MovieDatabase.escapeSql(code) + "'");
                        first = false;
                    }
                where.append(sub_query.append(")))"));
            }
        }
    }

    /**
     * Distinct cover_type values. The label is the CoverType localization and the value the raw
     * text.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getCoverTypeEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : MovieDatabase.getInstance().getDistinctValues(activity, "disc_items", "cover_type", false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(MovieDatabase.CoverType.localize(activity, value), value));
        }
        return entries;
    }

    /**
     * buildDiscItemQuery builds its own region code clause, but this helper, called from
     * buildQuery, only adds the fixed test.
     */
    private void appendRegionCodeDefault(StringBuilder where) {
        if ((currentFilter.regionCodes != null && currentFilter.regionCodes.values.size() != 0) || currentFilter.regionCodes.notSpecified) {
            appendNoDiscItemFilter(where);
        }
    }

    /**
     * Digital copy names. The label is the DigitalCopyType localization and the value the raw
     * name.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getStoredValueEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
        for (String value : MovieDatabase.getInstance().getDigitalCopyNames(activity, false)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(MovieDatabase.DigitalCopyType.localize(activity, value), value));
        }
        return entries;
    }

    /**
     * Range variant whose upper bound is named end and which has no notSpecified flag. It is used
     * for the added date, rating and lent due ranges, and their clauses appear only when the range
     * is bounded and neither end is -1.
     */
    public static class DateRange implements Serializable {

        public long from = -1;

        public long end = -1;

        public boolean unbounded = true;
    }

    // -2 for no filter, -1 for the quick filter, otherwise the index among the saved filters
    private int selectedIndex() {
        if (currentFilter == null) {
            return -2;
        }

        // Filter does not override equals, so these are identity tests. A copy with the same
        // content as a saved filter is not found and yields -2.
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
     * Integer values plus a not-specified flag, used for the parental rating selections. Values
     * are rating numbers that the SQL builders expand through findMatchingIds.
     */
    public static class IntSelection implements Serializable {

        public ArrayList<Integer> values = new ArrayList<Integer>();

        public boolean notSpecified = false;
    }

    /**
     * Performs the same gated call to checkRemoteFilters as SyncFiltersTask, with the same three
     * database conditions.
     */
    public static class FilterCheckTask extends AsyncTask<Void, Void, Void> {

        public FilterCheckTask(WeakReference<Context> contextRef) {
            this.contextRef = contextRef;
        }

        private WeakReference<Context> contextRef = null;

        @Override
        protected Void doInBackground(Void... params) {
            if (!MovieDatabase.getInstance().isSyncing() && !MovieDatabase.getInstance().isReady() && !MovieDatabase.getInstance().checkSyncStatus(contextRef).showHidden) {
                FilterManager.checkRemoteFilters();
            }
            return null;
        }
    }


	/**
	 * Editor kind carried by each FilterField through getKind, telling callers whether the field
	 * takes a single choice, a multi-choice, a date or number range, or free text, and whether a
	 * not-specified choice is offered.
	 */
	public static enum FilterKind {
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
	 * buildListQuery form of the region code criterion; it only adds the fixed test.
	 */
	private void appendOptionalRegionCode(StringBuilder query) {
		// Region codes
		if ((currentFilter.regionCodes != null && currentFilter.regionCodes.values.size() != 0) || currentFilter.regionCodes.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Each string from MovieDatabase.getTitles becomes both label and value. optionsFor uses this
	 * list for GENRE.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getPlainEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> tags = new ArrayList<>();
		for (String tag : MovieDatabase.getInstance().getTitles(activity, false)) {
			tags.add(new AbstractMap.SimpleEntry<String, Object>(tag, tag));
		}

		return tags;
	}

	/**
	 * Release date test on the stored long bounds. Example: from 100 and to 200 give "release_date
	 * BETWEEN 100 AND 200". notSpecified matches a NULL or non-positive release_date.
	 */
	private void appendReleaseDateClause(StringBuilder query) {
		// Release date filter
		if ((currentFilter.releaseDateRange != null && !currentFilter.releaseDateRange.unbounded && currentFilter.releaseDateRange.to != -1 && currentFilter.releaseDateRange.from != -1) || currentFilter.releaseDateRange.notSpecified) {
			if (currentFilter.releaseDateRange.notSpecified) {
				query.append(new StringBuilder("").append((query.length() != 0) ? " AND " : " WHERE ").append("(release_date IS NULL OR release_date <= 0)"));				
			}
			else {
				query
				.append(new StringBuilder("")
						.append((query.length() != 0) ? " AND " : " WHERE ")
						.append("release_date BETWEEN " + currentFilter.releaseDateRange.from + " AND " + currentFilter.releaseDateRange.to));
			}
		}
	}	

	/**
	 * Creates the instance on first use. attach must still be called before anything that needs
	 * the Activity.
	 */
	public static FilterManager getInstance() {
		if (instance == null) {
			instance = new FilterManager();
		}

		return instance;
	}

	/**
	 * Disc query form of the revenue criterion; it only adds the fixed test.
	 */
	private void appendOptionalRevenue(StringBuilder query) {
		// revenue
		if ((currentFilter.revenueRange != null && !currentFilter.revenueRange.unbounded && currentFilter.revenueRange.to != -1 && currentFilter.revenueRange.from != -1) || currentFilter.revenueRange.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Disc type names first, then movie types with empty names skipped. A name present in both
	 * lists appears twice.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getNamedEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> tags = new ArrayList<>();
		for (String tag : MovieDatabase.getInstance().getDiscTypes(activity, false)) {
			tags.add(new AbstractMap.SimpleEntry<String, Object>(tag, tag));
		}

		for (String tag : MovieDatabase.getInstance().getMovieTypes()) {
			if (TextUtils.isEmpty(tag)) {
				continue;
			}
			tags.add(new AbstractMap.SimpleEntry<String, Object>(tag, tag));
		}

		return tags;
	}
	
	/**
	 * Revenue test used by buildQuery. Example: from 1000 to 5000 gives "revenue BETWEEN 1000 AND
	 * 5000". notSpecified matches a NULL or non-positive revenue.
	 */
	private void appendRevenueClause(StringBuilder query) {
		if ((currentFilter.revenueRange != null && !currentFilter.revenueRange.unbounded && currentFilter.revenueRange.to != -1 && currentFilter.revenueRange.from != -1) || currentFilter.revenueRange.notSpecified) {
			if (currentFilter.revenueRange.notSpecified) {
				query.append(new StringBuilder("").append((query.length() != 0) ? " AND " : " WHERE ").append("(revenue IS NULL OR revenue <= 0)"));				
			}
			else {
				query
				.append(new StringBuilder("")
						.append((query.length() != 0) ? " AND " : " WHERE ")
						.append("revenue BETWEEN " + currentFilter.revenueRange.from + " AND " + currentFilter.revenueRange.to));
			}
		}
	}

	/**
	 * Despite its name, this marks the first saved filter with the same non-empty uuid as deleted.
	 * It neither changes currentFilter nor removes anything; the next synchronizeFilters drops the
	 * filter, and a filter without a uuid is never matched.
	 */
	public void selectFilter(Filter filter) {
		for (Filter someFilter : filters) {
			if (!TextUtils.isEmpty(someFilter.uuid) && someFilter.uuid.equals(filter.uuid)) {
				someFilter.deleted = true;
				break;
			}
		}
	}

	/**
	 * Stores the reference as given. If it is not noFilter, quickFilter or an element of filters,
	 * the queries still use it, but selectedIndex returns -2, so save records no active filter.
	 */
	public void setCurrentFilter(Filter filter) {
		this.currentFilter = filter;
	}
	

	/**
	 * Returns the live list, not a copy, so callers and the sync code edit the same list that save
	 * writes.
	 */
	public ArrayList<Filter> getFilters() {
		return filters;
	}
	

	/**
	 * WHERE text for queries that reach movie_items. Movie-level criteria become real tests, while
	 * criteria that only apply to disc items are reduced to the fixed disc_item_type_id IN (0)
	 * test. The order decides only which clause gets " WHERE"; all the others join with AND.
	 */
	public StringBuilder buildQuery() {
		StringBuilder result = new StringBuilder("");

		// Include all videos, audios and movies types?
		appendTypeClause(result);

		// Exclude movies
		appendExcludeMoviesFilter(result);

		// Digital copies
		appendOptionalDigitalCopies(result);
		
		// Region codes
		appendRegionCodeDefault(result);

		// Countries
		appendOptionalOriginCountry(result);

		// Cover types
		applyCoverFilter(result);

		// ----- countries
		appendCountryClause(result);

		// ----- Genres
		appendMovieGenreClause(result);

		// ----- categories
		appendMovieCategoryClause(result);

		//added dates
		appendAddedDateClause(result);

		// Watched
		appendWatchedMovieSql(result);

		//Certification texts
		appendCountryParentalRatingFilter(result);
		// Certification uses movieParentalRatings against country_parental_rating, while an active
		// series selection only adds the fixed test.
		appendCountryRatingFallback(result);

		// Ratings
		appendDiscRatingFilter(result);

		// ----- Ratings
		appendRatingFilter(result);

		// Running time
		appendRunningTimeSql(result);

		// Production year
		appendProductionYearFilter(result);

		// Release dates
		appendReleaseDateClause(result);

		// ----- Studios
		appendStudiosIfSet(result);

		// video standard
		appendVideoStandardIfSet(result);

		// 4k mastered
		appendMastered4kFilter(result);
		
		// is 3D
		appendIs3DClause(result);

		// Video formats
		applyAspectRatioFilter(result);

		// ------ Images
		applyNamedFilter(result);

		// Audio formats (Movies have no audio formats)
		applyAudioTypeFilter(result);

		// Audio channels
		applyListFilter(result);

		// Subtitles
		appendSubtitlesIfSet(result);

		// Lent filter(s)
		applyLoanStatusClause(result);
		// Loan status, due date and borrower clauses are shared unchanged by all three builders.
		appendLentDueClause(result);
		appendLentToClause(result);

		// Purchase date
		appendPurchaseDateFilter(result);

		// Purchase places
		appendPurchasePlaceFilter(result);

		// ----- Activate condition
		appendConditionClause(result);

		// ----- locations
		appendLocationFilter(result);

		// Notes
		appendNotesFilter(result);

		// Tags
		appendTagsFilter(result);

		// Online
		appendOnlineFilter(result);

		// Production company
		appendProductionCompanyFilter(result);

		// Spoken language
		appendSpokenLanguageSql(result);

		// Budget
		appendBudgetClause(result);

		// Revenue
		appendRevenueClause(result);
		
		// Add the grouping clause
		appendGroupClause(result);

		// title rating
		appendTitleRatingFilterAlt(result);

		// Filter for the fields that has been checked
		appendCheckedClause(result);

		// With the default empty filter, no group restriction, parental controls off and no
		// favorites filter, the result is an empty builder.
		return result;
	}

	/**
	 * Finds the lowest number not yet used in a "<label> n" name among the saved filters. Example:
	 * "<label> 1" and "<label> 2" taken give "<label> 3". Filters marked deleted still count, and
	 * every name must be non-null.
	 */
	public String newFilterName() {
		int seq = 1;
		while (true) {
			String name = activity.getString(R.string.menu_Filter) + " " + seq;
			boolean exists = false;
			for (Filter filter : filters) {
				if (filter.name.equals(name)) {
					exists = true;
					break;
				}
			}

			if (!exists) {
				break;
			}

			++seq;
		}

		return activity.getString(R.string.menu_Filter) + " " + seq;
	}

	/**
	 * HAVING clause from two parental-control category settings, whose default is "None". An
	 * include category alone gives a LIKE test, an exclude category alone gives a NOT LIKE test,
	 * and both together give both tests joined with AND. Both left at "None", or controls off,
	 * give empty text.
	 */
	public StringBuilder buildCategoryHaving() {
		final StringBuilder result = new StringBuilder("");

		// Build parental controls
		if (AppSettings.getInstance().isParentalControlsEnabled()) {
			String includeCategory = AppSettings.getInstance().getPreferences().getString(activity.getString(R.string.key_block_items_outside_category), "None");
			String excludeCategory = AppSettings.getInstance().getPreferences().getString(activity.getString(R.string.key_block_items_inside_category), "None");

			if (!"None".equals(includeCategory) && "None".equals(excludeCategory)) {
				result.append(new StringBuilder("")
						.append(" HAVING categories_string LIKE " + DatabaseUtils.sqlEscapeString("%" + includeCategory + "%")));
			} 
			else if ("None".equals(includeCategory) && !"None".equals(excludeCategory)) {
				result.append(new StringBuilder("")
						.append(" HAVING categories_string NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + excludeCategory + "%")));
			} 
			else if (!"None".equals(includeCategory) && !"None".equals(excludeCategory)) {
				result.append(new StringBuilder("")
						.append(" HAVING categories_string LIKE " + DatabaseUtils.sqlEscapeString("%" + includeCategory + "%"))
						.append(" AND categories_string NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + excludeCategory + "%")));
			}
		}

		return result;
	}

	/**
	 * Produces the same text as buildCategoryHaving.
	 */
	public StringBuilder buildCategoryHavingSummary() {
		final StringBuilder result = new StringBuilder("");

		// Build parental controls
		if (AppSettings.getInstance().isParentalControlsEnabled()) {
			String includeCategory = AppSettings.getInstance().getPreferences().getString(activity.getString(R.string.key_block_items_outside_category), "None");
			String excludeCategory = AppSettings.getInstance().getPreferences().getString(activity.getString(R.string.key_block_items_inside_category), "None");

			if (!"None".equals(includeCategory) && "None".equals(excludeCategory)) {
				result.append(new StringBuilder("")
						.append(" HAVING categories_string LIKE " + DatabaseUtils.sqlEscapeString("%" + includeCategory + "%")));
			} 
			else if ("None".equals(includeCategory) && !"None".equals(excludeCategory)) {
				result.append(new StringBuilder("")
						.append(" HAVING categories_string NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + excludeCategory + "%")));
			} 
			else if (!"None".equals(includeCategory) && !"None".equals(excludeCategory)) {
				result.append(new StringBuilder("")
						.append(" HAVING categories_string LIKE " + DatabaseUtils.sqlEscapeString("%" + includeCategory + "%"))
						.append(" AND categories_string NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + excludeCategory + "%")));
			}
		}

		return result;
	}

	/**
	 * Restricts _group_id from the Group2 setting. DUMMY_ALL adds nothing, the stored value 1
	 * selects the fixed list 1,2,3,4,5,11, and any other value n selects n - 1. Example: a stored
	 * 4 gives "_group_id IN (3)".
	 */
	private void appendGroupClause(StringBuilder query) {
		// Media type
		int mediaType = AppSettings.getInstance().getAppPreferences().getInt("Group2", AppSettings.defaultMediaType.code);

		String selection = "";

		if (mediaType == MovieDatabase.MovieGroup.DUMMY_ALL.code) {
			selection = "";
		} else if (mediaType == 1) {
			selection = "1,2,3,4,5,11";
		} 
		else {
			selection = String.valueOf(mediaType - 1);
		}

		if (!TextUtils.isEmpty(selection)) {
			query.append(new StringBuilder("").append((query.length() == 0) ? " WHERE " : " AND ").append("_group_id IN ("+selection+")"));
		}
	}

	/**
	 * WHERE text for the series listing. Genres test serie_items rows, the series parental ratings
	 * use findMatchingIds with flag true, and the series limit from parental controls applies.
	 * Most disc-specific criteria collapse to the fixed disc_item_type_id IN (0) test.
	 */
	public StringBuilder buildListQuery() {
		StringBuilder result = new StringBuilder("");

		// Series type
		appendItemTypeFilter(result);

		// Exclude series
		appendExcludeSeriesFilter(result);

		// Digital copies
		appendOptionalDigitalCopy(result);

		// Region codes
		appendOptionalRegionCode(result);

		// Countries
		appendOptionalOriginCountryCheck(result);

		// Cover types
		appendOptionalCoverType(result);

		// ----- countries
		appendCountryClause(result);

		// ----- Genres
		appendSerieGenreClause(result);

		// Categories
		appendOptionalCategory(result);

		// added dates
		appendAddedDateClause(result);

		// Collections
		appendWatchedIfSet(result);

		// Ratings
		appendParentalRatingDefault(result);
		// appendParentalRatingDefault only adds the fixed test for movie ratings, and
		// appendCountryRatingFilter adds the real series test.
		appendCountryRatingFilter(result);

		// Ratings
		appendDiscRatingFilter(result);
		appendRatingFilter(result);

		// Running time
		appendRunningTimeSql(result);

		// Production year
		appendProductionYearFilter(result);

		// Release dates
		appendReleaseDateClause(result);

		// ----- Studios
		appendStudiosFilterIfSet(result);

		// video standard
		appendVideoStandardFilterIfSet(result);

		// 4k mastered
		appendMastered4kFilter(result);

		// is 3D
		appendIs3DClause(result);

		// Aspect ratios
		appendOptionalAspectRatio(result);

		// Audio formats
		applyAudioNameFilter(result);
		applyAudioTypeFilterCheck(result);

		// Audio channels
		appendOptionalAudio(result);

		// Subtitles
		appendSubtitlesFilterIfSet(result);

		// Lent filter(s)
		applyLoanStatusClause(result);
		appendLentDueClause(result);
		appendLentToClause(result);

		// Purchase date
		appendPurchaseDateDefault(result);

		// Purchase places
		appendPurchasePlaceDefault(result);

		// Conditions
		appendOptionalCondition(result);

		// Locations
		appendLocationFilter(result);

		// Notes
		appendNotesFilter(result);

		// Tags
		appendTagsFilter(result);

		// Online
		appendOnlineFilter(result);

		// Production company
		appendProductionCompanyFallback(result);

		// Spoken language
		appendSpokenLanguageFilterIfSet(result);

		// Budget
		applyBudgetFilterOnly(result);

		// Revenue
		appendExtraRangeIfSet(result);
		
		// Add the grouping clause
		appendGroupClause(result);

		// ----- title rating
		appendSeriesRatingFilter(result);
		
		// -- Add a list of checks based on the user criteria
		appendCheckedClause(result);
		
		
		// Like the other builders, an all-default filter leaves only the group, series rating and
		// favorites clauses, any of which may be empty.
		return result;
	}	
	
	/**
	 * Replaces the object instead of clearing it. A currentFilter still pointing at the old quick
	 * filter keeps its criteria until it is changed.
	 */
	public void resetQuickFilter() {
		quickFilter = new Filter(FilterMode.QUICK_FILTER);
	}

	/**
	 * Points currentFilter back at noFilter; the next save then stores -2 as the active index.
	 */
	public void resetCurrentFilter() {
		this.currentFilter = noFilter;
	}

	/**
	 * buildListQuery form of the aspect ratio criterion; it only adds the fixed test.
	 */
	private void appendOptionalAspectRatio(StringBuilder query) {
		// Aspect ratios
		if ((currentFilter.aspectRatios != null && currentFilter.aspectRatios.values.size() != 0) || currentFilter.aspectRatios.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Channel values are quoted through MovieDatabase.escapeQuotes and joined with commas. The first
	 * flag keeps a comma from preceding the first value.
	 */
	private void appendAudioChannelsClause(StringBuilder query) {
		// Audio channels
		if (currentFilter.audioChannels != null && currentFilter.audioChannels.size() != 0) {
			// Matches disc_items against audiotracks.channels. The plain audioChannels list has no
			// not-specified form.
			StringBuilder predicate = new StringBuilder("");
			predicate.append((query.length() == 0) ? " WHERE " : " AND ");
			predicate.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.channels IN (");
			boolean first = true;
			for (String channels : currentFilter.audioChannels) {
				if (!first) {
					predicate.append(", '" + MovieDatabase.escapeSql(channels) + "'");
					continue;
				}
				predicate.append("'" + MovieDatabase.escapeSql(channels) + "'");
				first = false;
			}
			// The two closing parentheses end the IN list and the sub-select.
			query.append(predicate.append("))"));
		}
	}

	/**
	 * WHERE text for queries over disc_items. Here every criterion becomes its own clause,
	 * including disc item types, media types, region codes, digital copies, the high dynamic range
	 * test fed by countries, and audio details.
	 */
	public StringBuilder buildDiscItemQuery() {
		StringBuilder result = new StringBuilder("");

		// Disc types
		appendDiscItemTypeClause(result);

		// Exclude discs
		appendMediaTypeFilter(result);

		// Digital copies
		appendDigitalCopyClause(result);

		// Region codes
		appendRegionCodeFilter(result);

		// Countries
		appendHdrClause(result);

		// Cover types
		appendCoverClause(result);

		// ----- countries
		appendCountryClause(result);

		// ----- Genres
		appendDiscGenreClause(result);

		// ----- categories
		appendDiscCategoryClause(result);

		// added dates
		appendAddedDateClause(result);

		// Watched
		appendWatchedDiscSql(result);

		// Certification texts
		appendParentalRatingFilter(result);
		// appendParentalRatingFilter tests movie ratings on parental_rating, and an active series
		// selection only adds the fixed test.
		appendCountryRatingDefault(result);

		// Ratings
		appendDiscRatingFilter(result);
		appendRatingFilter(result);

		// Running time
		appendRunningTimeSql(result);

		// Production year
		appendProductionYearFilter(result);

		// Release dates
		appendReleaseDateClause(result);

		// ----- Studios
		appendStudiosSql(result);

		// video standard
		appendVideoStandardSql(result);

		// 4k mastered
		appendMastered4kFilter(result);

		// is 3D
		appendIs3DClause(result);

		// Aspect ratios
		appendAspectRatioClause(result);

		// Audio formats
		appendAudioNameClause(result);
		appendAudioTypeClause(result);

		// Audio channels
		appendAudioChannelsClause(result);

		// Subtitles
		appendSubtitlesSql(result);

		// Lent filter(s)
		applyLoanStatusClause(result);
		appendLentDueClause(result);
		appendLentToClause(result);

		// Purchase date
		appendPurchaseDateCondition(result);

		// Purchase places
		appendPurchasePlaceCondition(result);

		// Conditions
		appendDiscItemConditionClause(result);

		// Locations
		appendLocationFilter(result);

		// Notes
		appendNotesFilter(result);

		// Tags
		appendTagsFilter(result);

		// Online
		appendOnlineFilter(result);

		// Production company
		appendProductionCompanyDefault(result);

		// Spoken language
		appendSpokenLanguageIfSet(result);

		// Budget
		applyBudgetFilter(result);

		// Revenue
		appendOptionalRevenue(result);

		// Add the grouping clause
		appendGroupClause(result);

		// title rating
		appendTitleRatingFilter(result);

		// Filter for the fields that has been checked
		appendCheckedClause(result);

		// The order again decides only which clause gets " WHERE"; all the clauses are ANDed.
		return result;
	}

	/**
	 * Condition test used by buildQuery. notSpecified matches a NULL or empty _condition, and
	 * otherwise sqlEscapeString quotes each value.
	 */
	private void appendConditionClause(StringBuilder query) {
		// Conditions
		if ((currentFilter.conditions != null && currentFilter.conditions.values.size() != 0) || currentFilter.conditions.notSpecified) {
			if (currentFilter.conditions.notSpecified) {
				query.append(new StringBuilder("").append((query.length() != 0) ? " AND " : " WHERE ").append("(_condition IS NULL OR _condition = '')"));
			}
			else {
				StringBuilder predicate = new StringBuilder("");
				predicate.append((query.length() != 0) ? " AND " : " WHERE ");
				predicate.append("_condition IN (");
				boolean first = true;
				for (String condition : currentFilter.conditions.values) {
					if (!first) {
						predicate.append(", " + DatabaseUtils.sqlEscapeString(condition));
						continue;
					}
					predicate.append(DatabaseUtils.sqlEscapeString(condition));
					first = false;
				}
				query.append(predicate.append(")"));
			}
		}
	}

	/**
	 * Disc query clause for digitalCopies, matched by name_internal through
	 * disc_items_digital_copies and digital_copies. notSpecified keeps discs with no digital copy
	 * row.
	 */
	private void appendDigitalCopyClause(StringBuilder query) {
		// Digital copies
		if ((currentFilter.digitalCopies != null && currentFilter.digitalCopies.values.size() != 0) || currentFilter.digitalCopies.notSpecified) {
			if (currentFilter.digitalCopies.notSpecified) {
				query.append(new StringBuilder("").append((query.length() != 0) ? " AND " : " WHERE ").append("disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM disc_items_digital_copies WHERE disc_item_id IS NOT NULL)"));
			}
			else {
				StringBuilder predicate = new StringBuilder("");
				predicate.append((query.length() != 0) ? " AND " : " WHERE ");
				predicate.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM disc_items_digital_copies WHERE digital_copy_id IN (SELECT digital_copies.ROWID FROM digital_copies WHERE name_internal IN (");
				boolean first = true;
				for (String digitalCopy : currentFilter.digitalCopies.values) {
					if (!first) {
						predicate.append(", '" + MovieDatabase.escapeSql(digitalCopy) + "'");
						continue;
					}
					predicate.append("'" + MovieDatabase.escapeSql(digitalCopy) + "'");
					first = false;
				}
				// The three closing parentheses end the name list and the two nested sub-selects.
				query.append(predicate.append(")))"));
			}
		}
	}

	/**
	 * buildListQuery form of the digital copy criterion; it only adds the fixed test.
	 */
	private void appendOptionalDigitalCopy(StringBuilder query) {
		// Digital copies
		if ((currentFilter.digitalCopies != null && currentFilter.digitalCopies.values.size() != 0) || currentFilter.digitalCopies.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Disc query genre clause. notSpecified keeps discs without any items_genres row. Otherwise
	 * each chosen name is turned into a numeric id, and names missing from the genre list are
	 * skipped.
	 */
	private void appendDiscGenreClause(StringBuilder query) {
		// Genres
		if ((currentFilter.genres != null && currentFilter.genres.values.size() != 0) || currentFilter.genres.notSpecified) {
			if (currentFilter.genres.notSpecified) {
				query.append(new StringBuilder("").append((query.length() != 0) ? " AND " : " WHERE ").append("disc_items.ROWID NOT IN (SELECT disc_item_id FROM items_genres WHERE disc_item_id IS NOT NULL)"));
			}
			else {
				boolean first = true;
				ArrayList<String> allGenres = MovieDatabase.getInstance().getGenreNames(activity, false, false);
				StringBuilder predicate = new StringBuilder("");
				predicate.append((query.length() != 0) ? " AND " : " WHERE ");
				predicate.append("items_genres.genre_id IN (");
				for (String genre : currentFilter.genres.values) {
					if (allGenres.contains(genre)) {
						// genre ids are the 1-based positions in the genre list
						int genreId = allGenres.indexOf(genre) + 1;
						// Example: genre list [Action, Drama, Comedy] with Drama and Comedy chosen
						// gives "items_genres.genre_id IN (2, 3)".
						if (!first) {
							predicate.append(", " + genreId);
							continue;
						}
						predicate.append(genreId);
						first = false;
					}
				}
				query.append(predicate.append(")"));
			}
		}
	}

	/**
	 * buildListQuery form of the audio channel criterion; it only adds the fixed test.
	 */
	private void appendOptionalAudio(StringBuilder query) {
		// Audio channels
		if (currentFilter.audioChannels != null && currentFilter.audioChannels.size() != 0) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Disc query category clause. notSpecified keeps discs with no category row whose name is
	 * non-empty, so an empty category name counts as none.
	 */
	private void appendDiscCategoryClause(StringBuilder query) {
		// Categories
		if ((currentFilter.categorySelection != null && currentFilter.categorySelection.values.size() != 0) || currentFilter.categorySelection.notSpecified) {
			if (currentFilter.categorySelection.notSpecified) {
				query.append(new StringBuilder("").append((query.length() != 0) ? " AND " : " WHERE ").append("disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM categories WHERE disc_item_id IS NOT NULL AND name <> '')"));
			}
			else {
				StringBuilder predicate = new StringBuilder("");
				predicate.append((query.length() != 0) ? " AND " : " WHERE ");
				predicate.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM categories c WHERE c.name IN (");
				boolean first = true;
				for (String category : currentFilter.categorySelection.values) {
					if (!first) {
						predicate.append(", '" + MovieDatabase.escapeSql(category) + "'");
						continue;
					}
					predicate.append("'" + MovieDatabase.escapeSql(category) + "'");
					first = false;
				}
				query.append(predicate.append("))"));
			}
		}
	}

	/**
	 * buildListQuery form of the category criterion; it only adds the fixed test.
	 */
	private void appendOptionalCategory(StringBuilder query) {
		// Categories
		if ((currentFilter.categorySelection != null && currentFilter.categorySelection.values.size() != 0) || currentFilter.categorySelection.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * buildListQuery form of the condition criterion; it only adds the fixed test.
	 */
	private void appendOptionalCondition(StringBuilder query) {
		// Conditions
		if ((currentFilter.conditions != null && currentFilter.conditions.values.size() != 0) || currentFilter.conditions.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Country test shared by all three builders, on countries.name, from the plain countryNames
	 * list. It has no not-specified form. Example: two countries give "countries.name IN ('A',
	 * 'B')" with quoting by sqlEscapeString.
	 */
	private void appendCountryClause(StringBuilder query) {
		// Countries
		if (currentFilter.countryNames != null && currentFilter.countryNames.size() != 0) {
			StringBuilder predicate = new StringBuilder("");
			predicate.append((query.length() == 0) ? " WHERE " : " AND ");
			predicate.append("countries.name IN (");
			boolean first = true;
			for (String country : currentFilter.countryNames) {
				if (!first) {
					predicate.append(", " + DatabaseUtils.sqlEscapeString(country));
					continue;
				}
				predicate.append(DatabaseUtils.sqlEscapeString(country));
				first = false;
			}
			query.append(predicate.append(")"));
		}
	}

	/**
	 * buildListQuery form of the cover type criterion; it only adds the fixed test.
	 */
	private void appendOptionalCoverType(StringBuilder query) {
		// Cover types
		if ((currentFilter.coverTypeSelection != null && currentFilter.coverTypeSelection.values.size() != 0) || currentFilter.coverTypeSelection.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * buildQuery form of the digital copy criterion; it only adds the fixed test.
	 */
	private void appendOptionalDigitalCopies(StringBuilder query) {
		// Digital copies
		if ((currentFilter.digitalCopies != null && currentFilter.digitalCopies.values.size() != 0) || currentFilter.digitalCopies.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * buildQuery form of the countries selection, the one appendHdrClause uses; it only adds the
	 * fixed test.
	 */
	private void appendOptionalOriginCountry(StringBuilder query) {
		// Countries
		if ((currentFilter.countries != null && currentFilter.countries.values.size() != 0) || currentFilter.countries.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * buildListQuery form of the same countries selection, with the same fixed test.
	 */
	private void appendOptionalOriginCountryCheck(StringBuilder query) {
		// Countries
		if ((currentFilter.countries != null && currentFilter.countries.values.size() != 0) || currentFilter.countries.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * 3D test shared by all three builders. ANY returns early, YES adds "(is3D = 1)" and NO adds
	 * "(is3D = 0)".
	 */
	private void appendIs3DClause(StringBuilder query) {
		if (currentFilter.is3d == TriState.ANY) {
			return;
		}

		StringBuilder predicate = new StringBuilder("");
		predicate.append((query.length() == 0) ? " WHERE " : " AND ");
		TriState is3d = currentFilter.is3d;
		if (is3d == TriState.YES) {
			predicate.append("(is3D = 1)");
		}
		else if (is3d == TriState.NO) {
			predicate.append("(is3D = 0)");
		}
		query.append(predicate);
	}
	private void appendAudioTypeClause(StringBuilder where) {
		// The null check does not guard the right-hand side: a null audioFormats still reaches
		// audioFormats.notSpecified and throws NullPointerException. The same holds for the other list
		// and range checks in this class.
		if ((currentFilter.audioFormats != null && currentFilter.audioFormats.values.size() != 0) || currentFilter.audioFormats.notSpecified == true) {
			if(currentFilter.audioFormats.notSpecified == true)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM audiotracks WHERE disc_item_id IS NOT NULL)");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				// Matches disc_items against audiotracks.type using the audioFormats values, each
				// escaped and quoted by hand.
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.type IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.audioFormats.values) {
					if (hasEntry) {
						statement.append(", '" + MovieDatabase.escapeSql(entry) + "'");
					} else {
						statement.append("'" + MovieDatabase.escapeSql(entry) + "'");
						hasEntry = true;
					}
				}
				where.append(statement.append(("))")));
			}
		}
	}

	/**
	 * buildQuery form of the audio format criterion; it only adds the fixed test.
	 */
	private void applyAudioTypeFilter(StringBuilder where) {
		if ((currentFilter.audioFormats != null && currentFilter.audioFormats.values.size() != 0) || currentFilter.audioFormats.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * Same shape as the audio format clause but on audiotracks.name with audioTrackLanguages.
	 * notSpecified keeps discs that have no audiotracks row at all.
	 */
	private void appendAudioNameClause(StringBuilder where) {
		if ((currentFilter.audioTrackLanguages != null && currentFilter.audioTrackLanguages.values.size() != 0) || currentFilter.audioTrackLanguages.notSpecified == true) {
			if(currentFilter.audioTrackLanguages.notSpecified == true)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM audiotracks WHERE disc_item_id IS NOT NULL)");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.name IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.audioTrackLanguages.values) {
					if (hasEntry) {
						statement.append(", '" + MovieDatabase.escapeSql(entry) + "'");
					} else {
						statement.append("'" + MovieDatabase.escapeSql(entry) + "'");
						hasEntry = true;
					}
				}
				where.append(statement.append(("))")));
			}
		}
	}

	/**
	 * buildListQuery form of the audio track language criterion; it only adds the fixed test.
	 */
	private void applyAudioNameFilter(StringBuilder where) {
		if ((currentFilter.audioTrackLanguages != null && currentFilter.audioTrackLanguages.values.size() != 0) || currentFilter.audioTrackLanguages.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * buildDiscItemQuery form of the budget criterion; it only adds the fixed test when the range
	 * is bounded with both ends set or is marked not specified.
	 */
	private void applyBudgetFilter(StringBuilder where) {
		if ((currentFilter.budgetRange != null && currentFilter.budgetRange.unbounded == false && currentFilter.budgetRange.to != -1 && currentFilter.budgetRange.from != -1) || currentFilter.budgetRange.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * Budget test used by buildQuery. Example: from 1000000 to 5000000 gives "budget BETWEEN
	 * 1000000 AND 5000000". notSpecified matches a NULL or non-positive budget.
	 */
	private void appendBudgetClause(StringBuilder where) {
		if ((currentFilter.budgetRange != null && currentFilter.budgetRange.unbounded == false && currentFilter.budgetRange.to != -1 && currentFilter.budgetRange.from != -1) || currentFilter.budgetRange.notSpecified == true) {
			if(currentFilter.budgetRange.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(budget IS NULL OR budget <= 0)");
			}
			else
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "budget BETWEEN " + currentFilter.budgetRange.from + " AND " + currentFilter.budgetRange.to);
			}
		}
	}

	/**
	 * buildListQuery form of the budget criterion, with the same fixed test as applyBudgetFilter.
	 */
	private void applyBudgetFilterOnly(StringBuilder where) {
		if ((currentFilter.budgetRange != null && currentFilter.budgetRange.unbounded == false && currentFilter.budgetRange.to != -1 && currentFilter.budgetRange.from != -1) || currentFilter.budgetRange.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * Movie category clause on movie_items and categories.movie_item_id. Unlike the disc variant,
	 * its notSpecified test does not exclude empty category names.
	 */
	private void appendMovieCategoryClause(StringBuilder where) {
		if ((currentFilter.categorySelection != null && currentFilter.categorySelection.values.size() != 0) || currentFilter.categorySelection.notSpecified == true) {
			if(currentFilter.categorySelection.notSpecified == true)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID NOT IN (SELECT DISTINCT movie_item_id FROM categories WHERE movie_item_id IS NOT NULL)");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM categories c WHERE c.name IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.categorySelection.values) {
					if (hasEntry) {
						statement.append(", '" + MovieDatabase.escapeSql(entry) + "'");
					} else {
						statement.append("'" + MovieDatabase.escapeSql(entry) + "'");
						hasEntry = true;
					}
				}
				where.append(statement.append(("))")));
			}
		}
	}

	/**
	 * Never returns null: a null currentFilter is reset to noFilter before it is returned.
	 */
	public Filter getCurrentFilter() {
		if (currentFilter == null) {
			currentFilter = noFilter;
		}
		return currentFilter;
	}	
	/**
	 * Movie genre clause. Ids are the same 1-based positions in getGenreNames as in the disc
	 * variant, and notSpecified keeps movies without any items_genres row.
	 */
	private void appendMovieGenreClause(StringBuilder where) {
		if ((currentFilter.genres != null && currentFilter.genres.values.size() != 0) || currentFilter.genres.notSpecified == true) {
			if(currentFilter.genres.notSpecified == true)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID NOT IN (SELECT movie_item_id FROM items_genres WHERE movie_item_id IS NOT NULL)");
			}
			else
			{
				ArrayList<String> genres = MovieDatabase.getInstance().getGenreNames(activity, false, false);
				StringBuilder statement = new StringBuilder("");
		
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "items_genres.genre_id IN (");
				Boolean hasEntry = false;
		
				for (String entry : currentFilter.genres.values) {
					if (genres.contains(entry)) {
						// indexOf gives the 0-based position and the pre-increment turns it into
						// the id, so index 0 becomes 1.
						int id = genres.indexOf(entry);
						if (hasEntry) {
							statement.append(", " + ++id);
						} else {
							statement.append(++id);
							hasEntry = true;
						}
					}
				}
				where.append(statement.append((")")));
			}
		}
	}

	/**
	 * Disc query clause driven by the countries selection. It matches disc_items through
	 * disc_items_high_dynamic_ranges and high_dynamic_ranges.name_internal, with notSpecified
	 * keeping discs without such a row.
	 */
	private void appendHdrClause(StringBuilder where) {
		if ((currentFilter.countries != null && currentFilter.countries.values.size() != 0) || currentFilter.countries.notSpecified == true) {
			if (currentFilter.countries.notSpecified == true) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM disc_items_high_dynamic_ranges WHERE disc_item_id IS NOT NULL)");
			} else {
				StringBuilder statement = new StringBuilder("");

				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM disc_items_high_dynamic_ranges WHERE high_dynamic_range_id IN (SELECT high_dynamic_ranges.ROWID FROM high_dynamic_ranges WHERE name_internal IN (");
				Boolean hasEntry = false;

				for (String entry : currentFilter.countries.values) {
					if (hasEntry) {
						statement.append(", '" + MovieDatabase.escapeSql(entry) + "'");
					} else {
						statement.append("'" + MovieDatabase.escapeSql(entry) + "'");
						hasEntry = true;
					}
				}
				where.append(statement.append((")))")));
			}
		}
	}

	/**
	 * buildQuery item type clause. Only entries that are not disc type names go into the _type
	 * list. Example: disc types [A, B] with itemTypes [B, X] give "_type IN ('X')". When every
	 * entry is a disc type, the fixed disc_item_type_id IN (0) test is used instead.
	 */
	private void appendTypeClause(StringBuilder where) {
		if ((currentFilter.itemTypes != null && currentFilter.itemTypes.size() != 0)) {
			ArrayList<String> types = MovieDatabase.getInstance().getDiscTypes(activity, false);
			StringBuilder statement = new StringBuilder("");
			statement.append((where.length() == 0 ? " WHERE " : " AND ") + "_type IN (");
			Boolean hasEntry = false;
			for (String entry : currentFilter.itemTypes) {
				if(types.contains(entry) == false) {
					if (hasEntry) {
						statement.append(", '" + MovieDatabase.escapeSql(entry) + "'");
					} else {
						statement.append("'" + MovieDatabase.escapeSql(entry) + "'");
						hasEntry = true;
					}
				}
			}

			// A trailing "(" means no entry was written, so the IN list is replaced by the fixed
			// test and nothing from statement is appended.
			if (statement.charAt(statement.length() - 1) == '(') {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_item_type_id IN (0)");
				return;
			}
			where.append(statement.append((")")));
		}
	}

	/**
	 * buildListQuery form of the item type criterion; any non-empty itemTypes only adds the fixed
	 * test.
	 */
	private void appendItemTypeFilter(StringBuilder where) {
		if ((currentFilter.itemTypes != null && currentFilter.itemTypes.size() != 0)) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * buildQuery form of the audio track language criterion; it only adds the fixed test.
	 */
	private void applyNamedFilter(StringBuilder where) {
		if ((currentFilter.audioTrackLanguages != null && currentFilter.audioTrackLanguages.values.size() != 0) || currentFilter.audioTrackLanguages.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * Disc query type clause: known disc type names become 1-based ids, ORed with a sub-select on
	 * disc_item_types.name for all entries. Example: types [A, B, C] with itemTypes [B, Z] give
	 * "(disc_item_type_id IN (2) OR disc_items.ROWID IN (... name IN ('B', 'Z'))))".
	 */
	private void appendDiscItemTypeClause(StringBuilder where) {
		if ((currentFilter.itemTypes != null && currentFilter.itemTypes.size() != 0)) {

			ArrayList<String> types = MovieDatabase.getInstance().getDiscTypes(activity, false);
			StringBuilder statement = new StringBuilder("");
			statement.append((where.length() == 0 ? " WHERE " : " AND ") + "(disc_item_type_id IN (");
			Boolean hasEntry = false;

			for (String entry : currentFilter.itemTypes) {
				if (types.contains(entry)) {
					if (hasEntry) {
						statement.append(", " + ((types.indexOf(entry) + 1)));
					} else {
						statement.append((types.indexOf(entry) + 1));
						hasEntry = true;
					}
				}
			}

			// With no known type the id list becomes IN (0), so the name sub-select alone decides
			// the match.
			if (statement.charAt(statement.length() - 1) == '(') {
				statement.append("0) OR ");
			} else {
				statement.append(") OR ");
			}
			// hasEntry is reset so that the name list starts without a comma.
			hasEntry = false;
			statement.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM disc_items_types WHERE disc_item_type_id IN (SELECT disc_item_types.ROWID FROM disc_item_types WHERE name IN (");
			for (String entry : currentFilter.itemTypes) {
				if (hasEntry) {
					statement.append(", '" + MovieDatabase.escapeSql(entry) + "'");
				} else {
					statement.append("'" + MovieDatabase.escapeSql(entry) + "'");
					hasEntry = true;
				}
			}

			where.append(statement.append("))))"));
		}
	}

	/**
	 * buildQuery form of the audio channel criterion; it only adds the fixed test.
	 */
	private void applyListFilter(StringBuilder where) {
		if ((currentFilter.audioChannels != null && currentFilter.audioChannels.size() != 0)) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * buildListQuery form of the audio format criterion; it only adds the fixed test.
	 */
	private void applyAudioTypeFilterCheck(StringBuilder where) {
		if ((currentFilter.audioFormats != null && currentFilter.audioFormats.values.size() != 0) || currentFilter.audioFormats.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * Disc query condition test with the same SQL as appendConditionClause: NULL or empty for
	 * notSpecified, and otherwise values quoted by sqlEscapeString.
	 */
	private void appendDiscItemConditionClause(StringBuilder where) {
		if ((currentFilter.conditions != null && currentFilter.conditions.values.size() != 0) || currentFilter.conditions.notSpecified == true) {
			if(currentFilter.conditions.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(_condition IS NULL OR _condition = '')");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "_condition IN (");
				Boolean hasEntry = false;
				for (String entry : currentFilter.conditions.values) {
					if (hasEntry) {
						statement.append(", " + DatabaseUtils.sqlEscapeString(entry));
					} else {
						statement.append(DatabaseUtils.sqlEscapeString(entry));
						hasEntry = true;
					}
				}
				where.append(statement.append((")")));
			}
		}
	}

	/**
	 * Disc query cover type clause. notSpecified matches only a NULL cover_type; otherwise the
	 * escaped values are listed.
	 */
	private void appendCoverClause(StringBuilder where) {
		if ((currentFilter.coverTypeSelection != null && currentFilter.coverTypeSelection.values.size() != 0) || currentFilter.coverTypeSelection.notSpecified == true) {
			if(currentFilter.coverTypeSelection.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "cover_type IS NULL");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "cover_type IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.coverTypeSelection.values) {
					if (hasEntry) {
						statement.append(", '" + MovieDatabase.escapeSql(entry) + "'");
					} else {
						statement.append("'" + MovieDatabase.escapeSql(entry) + "'");
						hasEntry = true;
					}
				}
				where.append(statement.append((")")));
			}
		}
	}

	/**
	 * buildQuery form of the cover type criterion; it only adds the fixed test.
	 */
	private void applyCoverFilter(StringBuilder where) {
		if ((currentFilter.coverTypeSelection != null && currentFilter.coverTypeSelection.values.size() != 0) || currentFilter.coverTypeSelection.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * Series genre clause on serie_items, with ids as 1-based positions in getGenreNames, the same
	 * list the movie and disc variants use.
	 */
	private void appendSerieGenreClause(StringBuilder where) {
		if ((currentFilter.genres != null && currentFilter.genres.values.size() != 0) || currentFilter.genres.notSpecified == true) {
			if(currentFilter.genres.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "serie_items.ROWID NOT IN (SELECT serie_item_id FROM items_genres WHERE serie_item_id IS NOT NULL)");
			}
			else
			{
				ArrayList<String> genres = MovieDatabase.getInstance().getGenreNames(activity, false, false);
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "items_genres.genre_id IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.genres.values) {
					if (genres.contains(entry)) {
						int id = genres.indexOf(entry);
						if (hasEntry) {
							statement.append(", " + ++id);
						} else {
							statement.append(++id);
							hasEntry = true;
						}
					}
				}
				where.append(statement.append((")")));
			}
		}
	}

	private void appendLentDueClause(StringBuilder where) {
		// Uses lentDueRange bounds against _lent_due; both ends must be set and the range
		// bounded, otherwise no clause is added.
		if (currentFilter.lentDueRange != null && currentFilter.lentDueRange.unbounded == false && currentFilter.lentDueRange.end != -1 && currentFilter.lentDueRange.from != -1) {
			where.append((where.length() == 0 ? " WHERE " : " AND ") + "_lent_due BETWEEN " + currentFilter.lentDueRange.from + " AND " + currentFilter.lentDueRange.end);
		}
	}

	/**
	 * Borrower test shared by all three builders, on _lent_to from the plain lentTo list, with
	 * each name quoted by sqlEscapeString.
	 */
	private void appendLentToClause(StringBuilder where) {
		if (currentFilter.lentTo != null && currentFilter.lentTo.size() != 0) {
			StringBuilder statement = new StringBuilder("");
			statement.append((where.length() == 0 ? " WHERE " : " AND ") + "_lent_to IN (");

			Boolean hasEntry = false;
			for (String entry : currentFilter.lentTo) {
				if (hasEntry) {
					statement.append(", " + DatabaseUtils.sqlEscapeString(entry));
				} else {
					statement.append(DatabaseUtils.sqlEscapeString(entry));
					hasEntry = true;
				}
			}
			where.append(statement.append((")")));
		}
	}

	/**
	 * Added date test on _added_date using from and end. Example: from 100 and end 200 give
	 * "_added_date BETWEEN 100 AND 200".
	 */
	private void appendAddedDateClause(StringBuilder where) {
		if (currentFilter.addedDateRange != null && currentFilter.addedDateRange.unbounded == false && currentFilter.addedDateRange.end != -1 && currentFilter.addedDateRange.from != -1) {
			where.append((where.length() == 0 ? " WHERE " : " AND ") + "_added_date BETWEEN " + currentFilter.addedDateRange.from + " AND " + currentFilter.addedDateRange.end);
		}
	}

	/**
	 * Disc query aspect ratio clause. notSpecified matches a NULL or empty aspect_ratio.
	 */
	private void appendAspectRatioClause(StringBuilder where) {
		if ((currentFilter.aspectRatios != null && currentFilter.aspectRatios.values.size() != 0) || currentFilter.aspectRatios.notSpecified == true) {
			if(currentFilter.aspectRatios.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(aspect_ratio IS NULL OR aspect_ratio = '')");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "aspect_ratio IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.aspectRatios.values) {
					if (hasEntry) {
						statement.append(", '" + MovieDatabase.escapeSql(entry) + "'");
					} else {
						statement.append("'" + MovieDatabase.escapeSql(entry) + "'");
						hasEntry = true;
					}
				}
				where.append(statement.append((")")));
			}
		}
	}

	/**
	 * Added last by all three builders. When the favorites filter setting is active, only rows
	 * with _checked = 1 remain.
	 */
	private void appendCheckedClause(StringBuilder where) {

		boolean filterDouble = AppSettings.getInstance().isFavoritesFilterActive();
		if (!filterDouble) {
			return;
		}

		where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_checked = 1)");
	}

	/**
	 * buildQuery form of the aspect ratio criterion; it only adds the fixed test.
	 */
	private void applyAspectRatioFilter(StringBuilder where) {
		if ((currentFilter.aspectRatios != null && currentFilter.aspectRatios.values.size() != 0) || currentFilter.aspectRatios.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	/**
	 * Loan status shared by all three builders. NO keeps rows with an empty _lent_to and YES rows
	 * with a non-empty one. A NULL _lent_to satisfies neither test, because LENGTH(NULL) is NULL
	 * in SQL.
	 */
	private void applyLoanStatusClause(StringBuilder where) {

		if (currentFilter.loanedOut == TriState.ANY) {
			return;
		}

		StringBuilder statement = new StringBuilder("");
		statement.append((where.length() == 0 ? " WHERE " : " AND "));

		if (currentFilter.loanedOut == TriState.NO) {
			statement.append("LENGTH(_lent_to)=0");
		} else if (currentFilter.loanedOut == TriState.YES) {
			statement.append("LENGTH(_lent_to)>0");
		}

		where.append(statement);
	}

    /**
     * Serializes the given filters and their predicates into an XML string.
     */
    public static String toXml(Collection<Filter> _filters) {
        // Writes to a StringWriter through Android's XmlSerializer. An IOException is only
        // printed, and whatever was written up to that point is still returned.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", false);

            serializer.startTag("", "Data");

            serializer.startTag("", "Filters");
            for (Filter f : _filters) {
                serializer.startTag("", "Filter");

                // Name and placeholder are optional and omitted when empty, which parseFilters
                // accepts by leaving its defaults.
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

                // DataChanged and UUID are always written, since parseFilters drops a filter that
                // lacks either one.
                serializer.startTag("", "DataChanged");
                serializer.text(AppUtils.parseDateMillis(f.dataChanged));
                serializer.endTag("", "DataChanged");

                serializer.startTag("", "UUID");
                serializer.text(f.uuid);
                serializer.endTag("", "UUID");

                serializer.startTag("", "Predicates");

                // Item types are written only when present; they have no not-specified form.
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


                if (f.mediaTypes != null) {
                    // notSpecified wins: the predicate carries only the marker Value even if
                    // values is non-empty, which matches parseFilters clearing the values when it
                    // meets the marker.
                    if(f.mediaTypes.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.MEDIA_TYPE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start

                        serializer.startTag("", "Value");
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
                        for (FilterMediaType value : f.mediaTypes.values) {
                            serializer.startTag("", "Value");
                            // Each media type is written as its value text, for example TV_SERIES
                            // as "TV Serie", which parseFilters maps back with fromValue.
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

                if (f.coverTypeSelection != null) {
                    if(f.coverTypeSelection.notSpecified){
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
                    }else if (f.coverTypeSelection.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.COVERTYPE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.coverTypeSelection.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // Countries come from the plain countryNames list and have no not-specified form.
                if (f.countryNames != null && f.countryNames.size() > 0) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.COUNTRY.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "Values");      //predicate.values start
                    for (String value : f.countryNames) {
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

                if (f.categorySelection != null) {
                    if(f.categorySelection.notSpecified){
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
                    }else if (f.categorySelection.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.CATEGORIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (String value : f.categorySelection.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value);
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // The added date is written only when the range is bounded; the unbounded default
                // adds no predicate.
                if (f.addedDateRange != null && !f.addedDateRange.unbounded) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.ADDED_DATE.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "From");        //predicate.from start
                    try{
                        // The millis are formatted by AppUtils.parseDateMillis, read back with
                        // this pattern in the device zone and formatted again in UTC. Example: in
                        // a zone two hours ahead of UTC, a local 09:00:00 PM is written as
                        // 07:00:00 PM.
                        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String tmp = AppUtils.parseDateMillis (f.addedDateRange.from);

                        // read the date in the local time zone and write it out in UTC
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date from = dateFormat.parse (tmp);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        String tmpFinal = dateFormat.format(from);
                        serializer.text(tmpFinal);
                    }catch (Exception e){
                        // If the text does not match the pattern, the unconverted text is written
                        // instead, so the predicate is never left empty.
                        serializer.text(AppUtils.parseDateMillis(f.addedDateRange.from));
                    }
                    serializer.endTag("", "From");          //predicate.from end

                    serializer.startTag("", "To");          //predicate.to start
                    try{
                        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String tmp = AppUtils.parseDateMillis (f.addedDateRange.end);

                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date end = dateFormat.parse (tmp);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        String tmpFinal = dateFormat.format(end);
                        serializer.text(tmpFinal);
                    }catch (Exception e){
                        serializer.text(AppUtils.parseDateMillis(f.addedDateRange.end));
                    }
                    serializer.endTag("", "To");            //predicate.to end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (f.watchedStates != null && f.watchedStates.size() > 0) {
                    serializer.startTag("", "Predicate");   //predicate start

                    // Only the first watched state is written. "Watched" and "_WATCHED_VALUE_"
                    // both become Type Watched with Value True.
                    if("Watched".equals(f.watchedStates.get(0)) ||
                       "_WATCHED_VALUE_".equals(f.watchedStates.get(0))){
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("Watched");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        serializer.text("True");
                        serializer.endTag("", "Value");     //predicate.value end
                    }else if("NotWatched".equals(f.watchedStates.get(0)) ||
                             "_NOT_WATCHED_VALUE_".equals(f.watchedStates.get(0))){
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("Watched");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        serializer.text("False");
                        serializer.endTag("", "Value");     //predicate.value end
                    }else if(f.watchedStates.get(0).startsWith("NotWatchedBy")){
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("NotWatchedBy");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        serializer.text(f.watchedStates.get(0).substring("NotWatchedBy".length()));
                        serializer.endTag("", "Value");     //predicate.value end
                    }else if(f.watchedStates.get(0).startsWith("WatchedBy")){
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("WatchedBy");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        serializer.text(f.watchedStates.get(0).substring("WatchedBy".length()));
                        serializer.endTag("", "Value");     //predicate.value end
                    }else{
                        // Any other text is written whole as a WatchedBy value, and parseFilters
                        // then reads it back with a "WatchedBy" prefix added.
                        serializer.startTag("", "Type");    //predicate.type start
                        serializer.text("WatchedBy");
                        serializer.endTag("", "Type");      //predicate.type end

                        serializer.startTag("", "Value");   //predicate.value start
                        serializer.text(f.watchedStates.get(0));
                        serializer.endTag("", "Value");     //predicate.value end
                    }

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (f.movieParentalRatings != null) {
                    // Not specified is written as one Value whose From and To are both -1, the
                    // pair that parseFilters recognises.
                    if(f.movieParentalRatings.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PARENTAL_RATING_FOR_MOVIES.key);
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
                    }else if (f.movieParentalRatings.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PARENTAL_RATING_FOR_MOVIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        // Each rating becomes one Value with equal From and To, for example From
                        // 12 and To 12.
                        for (Integer value : f.movieParentalRatings.values) {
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

                if (f.seriesParentalRatings != null) {
                    if(f.seriesParentalRatings.notSpecified){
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
                    }else if (f.seriesParentalRatings.values.size() > 0) {
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PARENTAL_RATING_FOR_TV_SERIES.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "Values");      //predicate.values start
                        for (Integer value : f.seriesParentalRatings.values) {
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

                // The rating range is written whenever it is bounded, with from and end as plain
                // numbers.
                if (f.ratingRange != null && !f.ratingRange.unbounded) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.RATING.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "From");        //predicate.from start
                    serializer.text(String.valueOf(f.ratingRange.from));
                    serializer.endTag("", "From");          //predicate.from end

                    serializer.startTag("", "To");          //predicate.to start
                    serializer.text(String.valueOf(f.ratingRange.end));
                    serializer.endTag("", "To");            //predicate.to end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                if (f.personalRatingRange != null && !f.personalRatingRange.unbounded) {
                    // A not-specified personal rating is written as a -1 pair, and otherwise the
                    // stored bounds are written.
                    if(f.personalRatingRange.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.PERSONAL_RATING.key);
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
                    // A not-specified release date is written as a fixed date text in both ends,
                    // which parseFilters reads back through its isAfterMinDate check rather than
                    // its "-1" branch.
                    if(f.releaseDateRange.notSpecified){
                        serializer.startTag("", "Predicate");   //predicate start

                        serializer.startTag("", "Type");        //predicate.type start
                        serializer.text(FilterField.RELEASE_DATE.key);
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
                        serializer.text(FilterField.RELEASE_DATE.key);
                        serializer.endTag("", "Type");          //predicate.type end

                        serializer.startTag("", "From");        //predicate.from start
                        // tmp keeps the unconverted text so that the catch block can write it when
                        // parsing fails.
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

                // Studios are written under the STUDIO key and read back into studios by
                // parseFilters.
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
                        // Formats are written as labels, for example _1080p as "1080p", which
                        // fromLabel maps back.
                        for (VideoFormat value : f.resolutions.values) {
                            serializer.startTag("", "Value");
                            serializer.text(value.getLabel());
                            serializer.endTag("", "Value");
                        }
                        serializer.endTag("", "Values");        //predicate.values end

                        serializer.endTag("", "Predicate");     //predicate end
                    }
                }

                // Tri-state fields are written only for YES or NO; null and ANY produce no
                // predicate.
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

                // Audio channels are a plain list without a marker.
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

                // Loan status follows the same True or False rule as the other tri-state fields.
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

                // Lent due dates are converted to UTC the same way as the added date.
                if (f.lentDueRange != null && !f.lentDueRange.unbounded) {
                    serializer.startTag("", "Predicate");   //predicate start

                    serializer.startTag("", "Type");        //predicate.type start
                    serializer.text(FilterField.LENT_DUE.key);
                    serializer.endTag("", "Type");          //predicate.type end

                    serializer.startTag("", "From");        //predicate.from start
                    try{
                        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);

                        String tmp = AppUtils.parseDateMillis (f.lentDueRange.from);

                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date from = dateFormat.parse (tmp);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        String tmpFinal = dateFormat.format(from);
                        serializer.text(tmpFinal);
                    }catch (Exception e){
                        serializer.text(AppUtils.parseDateMillis(f.lentDueRange.from));
                    }
                    serializer.endTag("", "From");          //predicate.from end

                    serializer.startTag("", "To");          //predicate.to start
                    try{
                        SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String tmp = AppUtils.parseDateMillis(f.lentDueRange.end);

                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date end = dateFormat.parse (tmp);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        String tmpFinal = dateFormat.format(end);
                        serializer.text(tmpFinal);
                    }catch (Exception e){
                        serializer.text(AppUtils.parseDateMillis(f.lentDueRange.end));
                    }
                    serializer.endTag("", "To");            //predicate.to end

                    serializer.endTag("", "Predicate");     //predicate end
                }

                // Borrower names are written as given, one Value each.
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

                if (f.purchaseDateRange != null && !f.purchaseDateRange.unbounded) {
                    // A not-specified purchase date uses the same fixed date text as the release
                    // date.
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

                // Notes and tags are single Value predicates written only when non-empty.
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

                // A not-specified budget is written as a -1 pair and otherwise as its bounds, the
                // same form the revenue range uses below.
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

                // Predicates and Filter are closed per filter, and the outer Filters and Data
                // elements are closed once after the loop.
                serializer.endTag("", "Predicates");
                serializer.endTag("", "Filter");
            }

            serializer.endTag("", "Filters");

            serializer.endTag("", "Data");

            serializer.endDocument();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    /**
     * Must run before anything that needs the Activity. It also reloads from preferences,
     * replacing filters, quickFilter and currentFilter, so in-memory edits not yet saved are lost.
     */
    public void attach(Activity _activity) {
        activity = _activity;
        reloadFilters();
    }

    /**
     * Writes the count, the active index, the quick filter at -1 and each saved filter at its list
     * position, then commits synchronously. The active index comes from selectedIndex, so it is
     * correct only while currentFilter is one of the stored objects.
     */
    public void save() {
        SharedPreferences.Editor editor = AppSettings.getInstance().getPreferences().edit();
        editor.putInt("collection_filters_count", filters.size());
        editor.putInt("collection_active_filter_index", selectedIndex());

        saveFilter(editor, -1, quickFilter);
        for(int i=0;i<filters.size();i++) {
            saveFilter(editor, i, filters.get(i));
        }

        editor.commit();
    }

    /**
     * Choices for one field, chosen by the field constant. Every case builds a new list. NOTES and
     * TAGS get empty lists, and any unlisted field falls to the empty list at the end, so callers
     * never receive null.
     */
    public ArrayList<AbstractMap.SimpleEntry<String, Object>> optionsFor(FilterField field) {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> options = null;
        switch(field) {
            case ITEM_TYPE:
                options = getNamedEntries();
                break;
            case MEDIA_TYPE:
                options = FilterMediaType.toEntries(activity, false);
                break;
            case DIGITALCOPY:
                options = getStoredValueEntries();
                break;
            case COVERTYPE:
                options = getCoverTypeEntries();
                break;
            case COUNTRY:
                options = getOptionEntries();
                break;
            case GENRE:
                options = getPlainEntries();
                break;
            case CATEGORIES:
                options = getCategoryEntries();
                break;
            case ADDED_DATE:
                options = getAddedDateOptions();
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
            // RATING and PERSONAL_RATING share the fixed 0 and 10 pair from getRangeOptions.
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
                options = VideoFormat.getEntries(false);
                break;
            case IS_MASTEREDIN4K:
                options = TriState.getEntries(activity, false);
                break;
            case IS_3D:
                options = TriState.getEntries(activity, false);
                break;
            case ASPECT_RATIO:
                options = getAspectRatioEntries();
                break;
            case AUDIOTRACK_LANGUAGE:
                // audio tracks
                options = getAudioNameEntries();
                break;
            case AUDIOFORMAT:
                // audio formats
                options = getAudioTypeEntries();
                break;
            case AUDIOCHANNELS:
                options = getAudioChannelEntries();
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
                options = getDateRangeEntries();
                break;
            case PURCHASE_PLACE:
                options = getPurchasePlaceOptions();
                break;
            case CONDITION:
                options = getConditionEntries();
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
                options = getBudgetEntries();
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
     * The quick filter is replaced, a saved filter is appended only if the same object is not
     * already listed, and NO_FILTER filters are ignored. Nothing is saved until save is called.
     */
    public void addFilter(Filter filter) {
        if (filter.getType() == FilterMode.QUICK_FILTER) {
            quickFilter = filter;
        }
        else if (filter.getType() == FilterMode.FILTER) {
            if (!filters.contains(filter)) {
                this.filters.add(filter);
            }
        }
    }

    /**
     * Adds clauses that depend on settings only. discTitleBuilder is always written to and must
     * not be null, and builder is written whenever a branch below targets it.
     */
    public void appendWhereClauses(StringBuilder builder, StringBuilder discBuilder, StringBuilder discTitleBuilder) {
        appendCollectionHook(builder);
        appendTvHook(discBuilder);
        appendDiscHook(discTitleBuilder);
        // With the default "DiscTitles" strategy, discBuilder, when given, excludes rows where
        // _only_on_disc_item is set; any other strategy restricts builder to work_as_tvseries = 0
        // instead.
        String listingStrategy = AppSettings.getInstance().getPreferences().getString("TVSeriesOnDisc", "DiscTitles");
        if ("DiscTitles".equals(listingStrategy)) {
            if (discBuilder != null) {
                discBuilder.append(discBuilder.length() == 0 ? " WHERE " : " AND ");
                discBuilder.append("_only_on_disc_item = 0");
            }
        }
        else {
            builder.append(builder.length() == 0 ? " WHERE " : " AND ");
            builder.append("work_as_tvseries = 0");
        }
        // Both box-set settings on hide children of box sets in the collection, both off hide box
        // sets themselves, and mixed settings add nothing.
        boolean nestBoxSets = AppSettings.getInstance().getPreferences().getBoolean("NestDiscTitleBoxSetsSetting", true);
        boolean emptyBoxSetContainer = AppSettings.getInstance().getPreferences().getBoolean("DisplayBoxSetContainerSetting", true);
        if (nestBoxSets && emptyBoxSetContainer) {
            builder.append(builder.length() == 0 ? " WHERE " : " AND ");
            builder.append("(parent_id_on_server IS NULL OR is_box_set_parent_in_collection = 0)");
        } else if (!nestBoxSets && !emptyBoxSetContainer) {
            builder.append(builder.length() == 0 ? " WHERE " : " AND ");
            builder.append("is_box_set = 0");
        }

        discTitleBuilder.append(discTitleBuilder.length() == 0 ? " WHERE " : " AND ");
        discTitleBuilder.append("_only_on_disc_item = 0");
    }

    // Resolves a string resource named like the key with separators stripped; falls back to the key itself.
    private String localize(String key) {
        // The regex strips spaces, commas, hyphens, dots and slashes before the lookup. Example:
        // "Stereo 2.0" looks for a string resource named "Stereo20".
        int identifier = activity.getResources().getIdentifier(key.replaceAll("[ ,\\-./]", ""), "string", activity.getPackageName());
        return identifier != 0 ? activity.getString(identifier) : key;
    }

    // Index -1 holds the quick filter, which has no name or sync metadata.
    private Filter loadFilter(SharedPreferences preferences, int index) {
        Filter filter;
        if (index == -1) {
            filter = new Filter(FilterMode.QUICK_FILTER);
        } else {
            filter = new Filter(FilterMode.FILTER);
            // Each value is read from a key built by AppSettings.getCollectionFilterKey from the
            // index and the field, the same keys saveFilter writes.
            filter.name = preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.NAME), "");
            filter.placeholder = preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.PLACEHOLDER), "");
            filter.uuid = preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.UUID), "");
            filter.dataChanged = preferences.getLong(AppSettings.getCollectionFilterKey(index, FilterField.DATA_CHANGED), -1L);
            filter.uploaded = preferences.getBoolean(AppSettings.getCollectionFilterKey(index, FilterField.UPLOADED), false);
            filter.deleted = preferences.getBoolean(AppSettings.getCollectionFilterKey(index, FilterField.DELETED), false);
        }
        // A malformed stored value leaves the remaining criteria at their defaults.
        try {
            // Sets come back in HashSet order, so list fields such as watchedStates do not keep
            // the order they had before saving.
            filter.setItemTypes(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.ITEM_TYPE), new HashSet<>()));
            filter.setTypes(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.MEDIA_TYPE), new HashSet<>()));
            filter.setDigitalCopies(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.DIGITALCOPY), new HashSet<>()));
            filter.setCoverTypes(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.COVERTYPE), new HashSet<>()));
            filter.setCountries(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.COUNTRY), new HashSet<>()));
            filter.setGenres(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.GENRE), new HashSet<>()));
            filter.setCategories(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.CATEGORIES), new HashSet<>()));
            filter.setAddedDateRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.ADDED_DATE), ""));
            filter.setWatchedStates(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.WATCHED), new HashSet<>()));
            filter.setMovieParentalRatings(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.PARENTAL_RATING_FOR_MOVIES), new HashSet<>()));
            filter.setSeriesParentalRatings(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.PARENTAL_RATING_FOR_TV_SERIES), new HashSet<>()));
            filter.setRatingRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.RATING), ""));
            filter.setPersonalRatingRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.PERSONAL_RATING), ""));
            filter.setRunningTimeRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.RUNNING_TIME), ""));
            filter.setYearRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.YEAR), ""));
            filter.setReleaseDateRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.RELEASE_DATE), ""));
            filter.setStudios(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.STUDIO), new HashSet<>()));
            filter.setResolutions(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.VIDEO_FORMAT), new HashSet<>()));
            filter.masteredIn4k = TriState.valueOf(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.IS_MASTEREDIN4K), TriState.ANY.toString()));
            filter.is3d = TriState.valueOf(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.IS_3D), TriState.ANY.toString()));
            filter.setAspectRatios(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.ASPECT_RATIO), new HashSet<>()));
            filter.setAudioTrackLanguages(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.AUDIOTRACK_LANGUAGE), new HashSet<>()));
            filter.setAudioFormats(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.AUDIOFORMAT), new HashSet<>()));
            filter.setAudioChannels(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.AUDIOCHANNELS), new HashSet<>()));
            filter.setSubtitleLanguages(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.SUBTITLE_LANGUAGE), new HashSet<>()));
            filter.loanedOut = TriState.valueOf(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.LOANED_OUT), TriState.ANY.toString()));
            filter.setLentTo(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.LENT_TO), new HashSet<>()));
            filter.setLentDueRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.LENT_DUE), ""));
            filter.setPurchaseDateRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.PURCHASE_DATE), ""));
            filter.setPurchasePlaces(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.PURCHASE_PLACE), new HashSet<>()));
            filter.setConditions(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.CONDITION), new HashSet<>()));
            filter.setLocations(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.LOCATION), new HashSet<>()));
            filter.notes = preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.NOTES), "");
            filter.tags = preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.TAGS), "");
            filter.online = TriState.valueOf(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.ONLINE), TriState.ANY.toString()));
            filter.setProductionCompanies(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.PRODUCTION_COMPANIES), new HashSet<>()));
            filter.setSpokenLanguages(preferences.getStringSet(AppSettings.getCollectionFilterKey(index, FilterField.SPOKEN_LANGUAGES), new HashSet<>()));
            filter.setBudgetRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.BUDGET), ""));
            filter.setRevenueRange(preferences.getString(AppSettings.getCollectionFilterKey(index, FilterField.REVENUE), ""));
        } catch (Exception e) {}
        return filter;
    }

    /**
     * Mirror of loadFilter field by field. Every criterion goes through a Filter getter that turns
     * it into text or a string set, with "notspecified" marking selections that test for missing
     * data. Name, uuid and flags are written for the quick filter too, though loadFilter ignores
     * them at index -1.
     */
    private void saveFilter(SharedPreferences.Editor editor, int index, Filter filter) {
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.NAME), filter.name);
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.PLACEHOLDER), filter.placeholder);
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.UUID), filter.uuid);
        editor.putLong(AppSettings.getCollectionFilterKey(index, FilterField.DATA_CHANGED), filter.dataChanged);
        editor.putBoolean(AppSettings.getCollectionFilterKey(index, FilterField.UPLOADED), filter.uploaded);
        editor.putBoolean(AppSettings.getCollectionFilterKey(index, FilterField.DELETED), filter.deleted);
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.ITEM_TYPE), filter.getItemTypes());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.MEDIA_TYPE), filter.getTypes());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.DIGITALCOPY), filter.getDigitalCopies());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.COVERTYPE), filter.getCoverTypes());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.COUNTRY), filter.getCountries());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.GENRE), filter.getGenres());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.CATEGORIES), filter.getCategories());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.ADDED_DATE), filter.getAddedDateRange());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.WATCHED), filter.getWatchedStates());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.PARENTAL_RATING_FOR_MOVIES), filter.getMovieParentalRatings());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.PARENTAL_RATING_FOR_TV_SERIES), filter.getSeriesParentalRatings());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.RATING), filter.getRatingRange());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.PERSONAL_RATING), filter.getPersonalRatingRange());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.RUNNING_TIME), filter.runningTimeText());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.YEAR), filter.getYearRange());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.RELEASE_DATE), filter.getReleaseDateRange());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.STUDIO), filter.studioSet());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.VIDEO_FORMAT), filter.getResolutions());
        // Tri-state fields are written as constant names, which loadFilter reads back with
        // TriState.valueOf.
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.IS_MASTEREDIN4K), filter.masteredIn4k.toString());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.IS_3D), filter.is3d.toString());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.ASPECT_RATIO), filter.getAspectRatios());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.AUDIOTRACK_LANGUAGE), filter.getAudioTrackLanguages());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.AUDIOFORMAT), filter.getAudioFormats());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.AUDIOCHANNELS), filter.getAudioChannels());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.SUBTITLE_LANGUAGE), filter.getSubtitleLanguages());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.LOANED_OUT), filter.loanedOut.toString());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.LENT_TO), filter.getLentTo());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.LENT_DUE), filter.getLentDueRange());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.PURCHASE_DATE), filter.getPurchaseDateRange());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.PURCHASE_PLACE), filter.getPurchasePlaces());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.CONDITION), filter.getConditions());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.LOCATION), filter.getLocations());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.NOTES), filter.notes);
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.TAGS), filter.tags);
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.ONLINE), filter.online.toString());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.PRODUCTION_COMPANIES), filter.getProductionCompanies());
        editor.putStringSet(AppSettings.getCollectionFilterKey(index, FilterField.SPOKEN_LANGUAGES), filter.spokenLanguageSet());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.BUDGET), filter.getBudgetRange());
        editor.putString(AppSettings.getCollectionFilterKey(index, FilterField.REVENUE), filter.getRevenueRange());
    }

    private void appendCollectionHook(StringBuilder builder) {}

    private void appendDiscHook(StringBuilder builder) {}

    private void appendTvHook(StringBuilder builder) {}

    public void appendCollectionClause(StringBuilder builder) {}

    public void appendTitleClause(StringBuilder builder) {}

    public void appendDiscTitleClause(StringBuilder builder) {}

    /**
     * Data holder for one filter. Every criterion is a public field read directly by the clause
     * builders and toXml. The getters and setters translate the fields to and from the string
     * forms that saveFilter and loadFilter store.
     */
    public static class Filter implements Serializable {
        /**
         * Fixed at construction; getType exposes it, and the sync and add code branch on it.
         */
        private FilterMode filterMode = FilterMode.NO_FILTER;
        public String name = "";
        public String placeholder = "";
        /**
         * An empty uuid marks a filter the server has never seen; synchronizeFilters assigns one.
         */
        public String uuid = "";
        /**
         * Change time in millis, written to XML through AppUtils.parseDateMillis; -1 until a sync
         * or a parse sets it.
         */
        public long dataChanged = -1L;
        /**
         * Set by selectFilter. Such filters stay in the list until synchronizeFilters removes
         * them.
         */
        public boolean deleted = false;
        /**
         * True once the filter has been posted, or has arrived with nothing local to send; false
         * makes hasActiveFilter request a sync.
         */
        public boolean uploaded = false;
        public ArrayList<String> itemTypes = new ArrayList<>();
        public MediaTypeSelection mediaTypes = new MediaTypeSelection();
        public StringSelection digitalCopies = new StringSelection();
        public StringSelection coverTypes = new StringSelection();
        /**
         * The selection that appendHdrClause tests against high dynamic range names, while
         * countryNames feeds the countries.name clause and the COUNTRY predicate.
         */
        public StringSelection countries = new StringSelection();
        /**
         * The cover type selection that getCoverTypes, setCoverTypes, the cover clauses and toXml
         * all use.
         */
        public StringSelection coverTypeSelection = new StringSelection();
        public ArrayList<String> countryNames = new ArrayList<>();
        public StringSelection genres = new StringSelection();
        public StringSelection categorySelection = new StringSelection();

        public DateRange addedDateRange = new DateRange();
        public ArrayList<String> watchedStates = new ArrayList<>();
        public IntSelection movieParentalRatings = new IntSelection();
        public IntSelection seriesParentalRatings = new IntSelection();
        /**
         * A DateRange, so its bounds are from and end and it has no not-specified form.
         */
        public DateRange ratingRange = new DateRange();
        public RangeFilter personalRatingRange = new RangeFilter();
        public RangeFilter runningTimeRange = new RangeFilter();
        public RangeFilter yearRange = new RangeFilter();
        /**
         * Stores millis; parseFilters fills it with DateParser results, and SQL compares them with
         * release_date.
         */
        public RangeFilter releaseDateRange = new RangeFilter();
        public StringSelection studios = new StringSelection();
        public VideoFormatSelection resolutions = new VideoFormatSelection();
        public TriState masteredIn4k = TriState.ANY;
        public TriState is3d = TriState.ANY;
        public StringSelection aspectRatios = new StringSelection();
        public StringSelection audioTrackLanguages = new StringSelection();
        public StringSelection subtitleLanguages = new StringSelection();
        public StringSelection audioFormats = new StringSelection();
        public ArrayList<String> audioChannels = new ArrayList<>();
        public TriState loanedOut = TriState.ANY;
        public DateRange lentDueRange = new DateRange();
        public ArrayList<String> lentTo = new ArrayList<>();
        public RangeFilter purchaseDateRange = new RangeFilter();
        public StringSelection purchasePlaces = new StringSelection();
        public StringSelection conditions = new StringSelection();
        public StringSelection locations = new StringSelection();
        public String notes = "";
        public String tags = "";
        public TriState online = TriState.ANY;
        public StringSelection productionCompanies = new StringSelection();
        public StringSelection spokenLanguages = new StringSelection();
        public RangeFilter budgetRange = new RangeFilter();
        public RangeFilter revenueRange = new RangeFilter();
        public StringSelection regionCodes = new StringSelection();

        public Filter(FilterMode _filterMode) {
            this.filterMode = _filterMode;
        }

        /**
         * "from:to" text for preferences. Example: 90 and 120 give "90:120". "notspecified" is
         * returned only when the range is also bounded with both ends set; otherwise the result is
         * empty text.
         */
        public String runningTimeText() {
            if (runningTimeRange == null || runningTimeRange.unbounded || runningTimeRange.to == -1 || runningTimeRange.from == -1) {
                return "";
            }
            if (runningTimeRange.notSpecified) {
                return "notspecified";
            }
            return String.valueOf(runningTimeRange.from) + ":" + String.valueOf(runningTimeRange.to);
        }

        /**
         * "notspecified" alone stands for the flag; otherwise the values are copied into a new
         * set, which drops duplicates.
         */
        public Set<String> spokenLanguageSet() {
            if (spokenLanguages == null) {
                return new HashSet<>();
            }
            if (spokenLanguages.notSpecified) {
                Set<String> set = new HashSet<>();
                set.add("notspecified");
                return set;
            }
            return new HashSet<>(spokenLanguages.values);
        }

        public Set<String> studioSet() {
            if (studios == null) {
                return new HashSet<>();
            }
            if (studios.notSpecified) {
                Set<String> set = new HashSet<>();
                set.add("notspecified");
                return set;
            }
            return new HashSet<>(studios.values);
        }

        public FilterMode getType()
        {
            return filterMode;
        }

        /**
         * Stores enum names, for example _720p, not labels, since setResolutions reads them back
         * with valueOf.
         */
        public Set<String> getResolutions() {
            if (resolutions == null) {
                return new HashSet<>();
            } else {
                if (resolutions.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>();
                    for(VideoFormat format : resolutions.values) {
                        asdf.add(format.toString());
                    }
                    return asdf;
                }
            }
        }

        public Set<String> getSubtitleLanguages() {
            if (subtitleLanguages == null) {
                return new HashSet<>();
            } else {
                if (subtitleLanguages.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(subtitleLanguages.values);
                    return asdf;
                }
            }
        }

        /**
         * Example: a bounded range with from 1000 and to 5000 gives "1000:5000"; an unbounded
         * range, or one with a -1 end, gives empty text.
         */
        public String getRevenueRange() {
            if (revenueRange == null) {
                return "";
            } else {
                if (revenueRange.unbounded == false) {
                    if (revenueRange.to != -1 && revenueRange.from != -1) {
                        if (revenueRange.notSpecified == true) {
                            return "notspecified";
                        } else {
                            return String.valueOf(revenueRange.from) + ":" + String.valueOf(revenueRange.to);
                        }
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        public Set<String> getAudioFormats() {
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

        public Set<String> getLocations() {
            if (locations == null) {
                return new HashSet<>();
            } else {
                if (locations.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(locations.values);
                    return asdf;
                }
            }
        }

        /**
         * Reads releaseDateRange, the same range that setReleaseDateRange writes.
         */
        public String getReleaseDateRange() {
            if (releaseDateRange == null) {
                return "";
            } else {
                if (releaseDateRange.unbounded == false) {
                    if (releaseDateRange.to != -1 && releaseDateRange.from != -1) {
                        if (releaseDateRange.notSpecified == true) {
                            return "notspecified";
                        } else {
                            return String.valueOf(releaseDateRange.from) + ":" + String.valueOf(releaseDateRange.to);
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
         * Values are copied one by one; the result equals the plain copy made for the other string
         * selections.
         */
        public Set<String> getAspectRatios() {
            if (aspectRatios == null) {
                return new HashSet<>();
            } else {
                if (aspectRatios.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>();
                    for (String playtime : aspectRatios.values) {
                        asdf.add(playtime.toString());
                    }
                    return asdf;
                }
            }
        }

        public Set<String> getProductionCompanies() {
            if (productionCompanies == null) {
                return new HashSet<>();
            } else {
                if (productionCompanies.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(productionCompanies.values);
                    return asdf;
                }
            }
        }

        public Set<String> getConditions() {
            if (conditions == null) {
                return new HashSet<>();
            } else {
                if (conditions.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(conditions.values);
                    return asdf;
                }
            }
        }

        /**
         * Copies the plain audioChannels list, which has no marker. Duplicate entries collapse in the
         * set.
         */
        public Set<String> getAudioChannels() {
            if (audioChannels == null) {
                return new HashSet<>();
            } else {
                Set<String> asdf = new HashSet<>(audioChannels);
                return asdf;
            }
        }

        /**
         * Reads yearRange, the field that setYearRange fills, so these two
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
         * Reads personalRatingRange, the range that setPersonalRatingRange writes.
         */
        public String getPersonalRatingRange() {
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

        /**
         * Same rules as getRevenueRange, applied to purchaseDateRange.
         */
        public String getPurchaseDateRange() {
            if (purchaseDateRange == null) {
                return "";
            } else {
                if (purchaseDateRange.unbounded == false) {
                    if (purchaseDateRange.to != -1 && purchaseDateRange.from != -1) {
                        if (purchaseDateRange.notSpecified == true) {
                            return "notspecified";
                        } else {
                            return String.valueOf(purchaseDateRange.from) + ":" + String.valueOf(purchaseDateRange.to);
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
         * "notspecified" alone stands for the flag; otherwise the genre names are copied.
         */
        public Set<String> getGenres() {
            if (genres == null) {
                return new HashSet<>();
            } else {
                if (genres.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(genres.values);
                    return asdf;
                }
            }
        }

        public Set<String> getDigitalCopies() {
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

        /**
         * The text must not be null, because equals is called on it first. Example: "1000:5000"
         * gives a bounded range from 1000 to 5000. "abc" or "notspecified" fail to parse, and the
         * catch resets the range with notSpecified false.
         */
        public void setRevenueRange(String revenueRangeString) {
            revenueRange.from = -1;
            revenueRange.to = -1;
            revenueRange.unbounded = true;

            if (revenueRangeString.equals("notspecified")) {
                revenueRange.notSpecified = true;
            } else {
                revenueRange.notSpecified = false;
            }

            if (TextUtils.isEmpty(revenueRangeString)) {
                return;
            }
            try {
                revenueRange.from = Long.parseLong(revenueRangeString.split(":")[0]);
                revenueRange.to = Long.parseLong(revenueRangeString.split(":")[1]);
                revenueRange.unbounded = false;
                revenueRange.notSpecified = false;
            } catch (Exception e) {
                revenueRange.from = -1;
                revenueRange.to = -1;
                revenueRange.unbounded = true;
                revenueRange.notSpecified = false;
            }
        }

        public void setRunningTimeRange(String runningTimeRangeString) {
            runningTimeRange.from = -1;
            runningTimeRange.to = -1;
            runningTimeRange.unbounded = true;

            // Same order as setRevenueRange: the flag is set first, then the text is parsed, and a
            // failed parse clears the flag again.
            if (runningTimeRangeString.equals("notspecified")) {
                runningTimeRange.notSpecified = true;
            } else {
                runningTimeRange.notSpecified = false;
            }

            if (TextUtils.isEmpty(runningTimeRangeString)) {
                return;
            }
            try {
                runningTimeRange.from = Long.parseLong(runningTimeRangeString.split(":")[0]);
                runningTimeRange.to = Long.parseLong(runningTimeRangeString.split(":")[1]);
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
         * Names must be exact VideoFormat constant names. An unknown name throws
         * IllegalArgumentException after values were already cleared, and loadFilter then stops
         * reading further fields.
         */
        public void setResolutions(Set<String> f) {
            resolutions.values.clear();
            if (f == null)
                return;

            resolutions.notSpecified = false;
            for(String s : f) {
                if(s.equals("notspecified")) {
                    resolutions.notSpecified = true;
                } else {
                    resolutions.values.add(VideoFormat.valueOf(s));
                }
            }
        }

        /**
         * No "notspecified" handling here, since DateRange has no such flag; empty text leaves the
         * range unbounded.
         */
        public void setAddedDateRange(String addedDateRangeString) {
            addedDateRange.from = -1;
            addedDateRange.end = -1;
            addedDateRange.unbounded = true;

            if (TextUtils.isEmpty(addedDateRangeString)) {
                return;
            }
            try {
                // Fills addedDateRange.from and addedDateRange.end from "from:to". For example, "100:200"
                // gives from 100, end 200 and bounded.
                addedDateRange.from = Long.parseLong(addedDateRangeString.split(":")[0]);
                addedDateRange.end = Long.parseLong(addedDateRangeString.split(":")[1]);
                addedDateRange.unbounded = false;
            } catch (Exception e) {
                addedDateRange.from = -1;
                addedDateRange.end = -1;
                addedDateRange.unbounded = true;
            }
        }

        /**
         * Same steps as setRevenueRange. Example: "3:5" gives a bounded range from 3 to 5.
         */
        public void setPersonalRatingRange(String personalRatingRangeString) {
            personalRatingRange.from = -1;
            personalRatingRange.to = -1;
            personalRatingRange.unbounded = true;

            if (personalRatingRangeString.equals("notspecified")) {
                personalRatingRange.notSpecified = true;
            } else {
                personalRatingRange.notSpecified = false;
            }

            if (TextUtils.isEmpty(personalRatingRangeString)) {
                return;
            }
            try {
                personalRatingRange.from = Long.parseLong(personalRatingRangeString.split(":")[0]);
                personalRatingRange.to = Long.parseLong(personalRatingRangeString.split(":")[1]);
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
         * Writes into lentDueRange, the same field that getLentDueRange reads.
         */
        public void setLentDueRange(String lentDueRangeString) {
            lentDueRange.from = -1;
            lentDueRange.end = -1;
            lentDueRange.unbounded = true;

            if (TextUtils.isEmpty(lentDueRangeString)) {
                return;
            }
            try {
                lentDueRange.from = Long.parseLong(lentDueRangeString.split(":")[0]);
                lentDueRange.end = Long.parseLong(lentDueRangeString.split(":")[1]);
                lentDueRange.unbounded = false;
            } catch (Exception e) {
                lentDueRange.from = -1;
                lentDueRange.end = -1;
                lentDueRange.unbounded = true;
            }
        }

        /**
         * The parameter shadows the field, so every write goes through this. Example: "100:200"
         * gives a bounded purchase range from 100 to 200.
         */
        public void setPurchaseDateRange(String purchaseDateRange) {
            this.purchaseDateRange.from = -1;
            this.purchaseDateRange.to = -1;
            this.purchaseDateRange.unbounded = true;

            if (purchaseDateRange.equals("notspecified")) {
                this.purchaseDateRange.notSpecified = true;
            } else {
                this.purchaseDateRange.notSpecified = false;
            }

            if (TextUtils.isEmpty(purchaseDateRange)) {
                return;
            }
            try {
                this.purchaseDateRange.from = Long.parseLong(purchaseDateRange.split(":")[0]);
                this.purchaseDateRange.to = Long.parseLong(purchaseDateRange.split(":")[1]);
                this.purchaseDateRange.unbounded = false;
                this.purchaseDateRange.notSpecified = false;
            } catch (Exception e) {
                this.purchaseDateRange.from = -1;
                this.purchaseDateRange.to = -1;
                this.purchaseDateRange.unbounded = true;
                this.purchaseDateRange.notSpecified = false;
            }
        }

        /**
         * Writes into releaseDateRange, which getReleaseDateRange reads, so the two form a round trip
         * through the "from:to" format.
         */
        public void setReleaseDateRange(String releaseDateRangeString) {
            releaseDateRange.from = -1;
            releaseDateRange.to = -1;
            releaseDateRange.unbounded = true;

            if (releaseDateRangeString.equals("notspecified")) {
                releaseDateRange.notSpecified = true;
            } else {
                releaseDateRange.notSpecified = false;
            }

            if (TextUtils.isEmpty(releaseDateRangeString)) {
                return;
            }
            try {
                releaseDateRange.from = Long.parseLong(releaseDateRangeString.split(":")[0]);
                releaseDateRange.to = Long.parseLong(releaseDateRangeString.split(":")[1]);
                releaseDateRange.unbounded = false;
                releaseDateRange.notSpecified = false;
            } catch (Exception e) {
                releaseDateRange.from = -1;
                releaseDateRange.to = -1;
                releaseDateRange.unbounded = true;
                releaseDateRange.notSpecified = false;
            }
        }

        /**
         * Writes into ratingRange, which getRatingRange reads back, not getYearRange.
         */
        public void setRatingRange(String ratingRangeString) {
            ratingRange.from = -1;
            ratingRange.end = -1;
            ratingRange.unbounded = true;

            if (TextUtils.isEmpty(ratingRangeString)) {
                return;
            }
            try {
                ratingRange.from = Long.parseLong(ratingRangeString.split(":")[0]);
                ratingRange.end = Long.parseLong(ratingRangeString.split(":")[1]);
                ratingRange.unbounded = false;
            } catch (Exception e) {
                ratingRange.from = -1;
                ratingRange.end = -1;
                ratingRange.unbounded = true;
            }
        }

        /**
         * Fills locations, which getLocations reads, so this setter and that getter are
         * the matching pair.
         */
        public void setLocations(Set<String> f) {
            locations.values.clear();
            if (f == null)
                return;

            locations.notSpecified = false;
            for(String s : f) {
                if(s.equals("notspecified")) {
                    locations.notSpecified = true;
                } else {
                    locations.values.add(s);
                }
            }
        }

        /**
         * Names must be exact FilterMediaType constant names, as getTypes writes them.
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
                    // Each entry must be an exact FilterMediaType constant name, otherwise valueOf
                    // throws and the remaining entries are not added.
                    mediaTypes.values.add(FilterMediaType.valueOf(s));
                }
            }
        }

        /**
         * studioSet produces the strings read here; "notspecified" sets the flag instead of adding
         * a value.
         */
        public void setStudios(Set<String> f) {
            studios.values.clear();
            if (f == null)
                return;

            studios.notSpecified = false;
            for(String s : f) {
                if(s.equals("notspecified")) {
                    studios.notSpecified = true;
                } else {
                    studios.values.add(s);
                }
            }
        }

        /**
         * Fills movieParentalRatings, which getMovieParentalRatings reads. Each non-marker entry must parse as an int,
         * otherwise NumberFormatException propagates after the earlier entries have already been
         * added.
         */
        public void setMovieParentalRatings(Set<String> f) {
            movieParentalRatings.values.clear();
            if (f == null)
                return;

            movieParentalRatings.notSpecified = false;
            for(String s : f) {
                if(s.equals("notspecified")) {
                    movieParentalRatings.notSpecified = true;
                } else {
                    movieParentalRatings.values.add(Integer.valueOf(Integer.parseInt(s)));
                }
            }
        }

        /**
         * Copies countryNames into a new set; the list has no marker form.
         */
        public Set<String> getCountries() {
            if (this.countryNames == null) {
                return new HashSet<>();
            } else {
                return new HashSet<String>(this.countryNames);
            }
        }

        /**
         * Example: values [7, 12] give the set {"7", "12"}, and the flag alone gives
         * {"notspecified"}.
         */
        public Set<String> getMovieParentalRatings() {
            if (movieParentalRatings == null) {
                return new HashSet<>();
            } else {
                if (movieParentalRatings.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>();
                    for(Integer audioChannel : movieParentalRatings.values) {
                        asdf.add(audioChannel.toString());
                    }

                    return asdf;
                }
            }
        }

        /**
         * Same conversion as getMovieParentalRatings, for seriesParentalRatings.
         */
        public Set<String> getSeriesParentalRatings() {
            if (seriesParentalRatings == null) {
                return new HashSet<>();
            } else {
                if (seriesParentalRatings.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>();
                    for(Integer intValue : seriesParentalRatings.values) {
                        asdf.add(intValue.toString());
                    }

                    return asdf;
                }
            }
        }

        /**
         * Reads coverTypeSelection, the selection that setCoverTypes fills.
         */
        public Set<String> getCoverTypes() {
            if (coverTypeSelection == null) {
                return new HashSet<>();
            } else {
                if (coverTypeSelection.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<>(coverTypeSelection.values);
                    return asdf;
                }
            }
        }

        public Set<String> getAudioTrackLanguages() {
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
         * Copies the borrower list into a new set.
         */
        public Set<String> getLentTo() {
            if (lentTo == null) {
                return new HashSet<>();
            } else {
                Set<String> asdf = new HashSet<String>(lentTo);
                return asdf;
            }
        }

        /**
         * "notspecified" alone stands for the flag; otherwise the category names are copied.
         */
        public Set<String> getCategories() {
            if (categorySelection == null) {
                return new HashSet<>();
            } else {
                if (categorySelection.notSpecified == true) {
                    Set<String> asdf = new HashSet<>();
                    asdf.add("notspecified");
                    return asdf;
                } else {
                    Set<String> asdf = new HashSet<String>(categorySelection.values);
                    return asdf;
                }
            }
        }

        /**
         * Reads budgetRange, the field that setBudgetRange fills.
         */
        public String getBudgetRange() {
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

        /**
         * Reads ratingRange, the field that setRatingRange fills. A DateRange has no
         * notSpecified, so the result is only "from:end" or "".
         */
        public String getRatingRange() {
            if (ratingRange == null) {
                return "";
            } else {
                if (ratingRange.unbounded == false) {
                    if (ratingRange.end != -1 && ratingRange.from != -1) {
                        return String.valueOf(ratingRange.from) + ":" + String.valueOf(ratingRange.end);
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        /**
         * The inverse of setAddedDateRange. For example, from 100 and end 200 give "100:200".
         */
        public String getAddedDateRange() {
            if (addedDateRange == null) {
                return "";
            } else {
                if (addedDateRange.unbounded == false) {
                    if (addedDateRange.end != -1 && addedDateRange.from != -1) {
                        return String.valueOf(addedDateRange.from) + ":" + String.valueOf(addedDateRange.end);
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        /**
         * Example: from 100 and end 200, bounded, give "100:200".
         */
        public String getLentDueRange() {
            if (lentDueRange == null) {
                return "";
            } else {
                if (lentDueRange.unbounded == false) {
                    if (lentDueRange.end != -1 && lentDueRange.from != -1) {
                        return String.valueOf(lentDueRange.from) + ":" + String.valueOf(lentDueRange.end);
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }

        /**
         * "notspecified" alone stands for the flag; otherwise the places are copied.
         */
        public Set<String> getPurchasePlaces() {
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
         * Order is not kept. With more than one state, which one setWatchedStates puts first, and
         * so which one the watched clauses read, depends on HashSet iteration.
         */
        public Set<String> getWatchedStates() {
            if (watchedStates == null) {
                return new HashSet<>();
            } else {
                return new HashSet<String>(watchedStates);
            }
        }

        /**
         * Enum names such as TV_SERIES are stored, not the value text, because setTypes reads them
         * with valueOf.
         */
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
                    for (FilterMediaType mediaType2 : mediaTypes.values) {
                        asdf.add(mediaType2.toString());
                    }
                    return asdf;
                }
            }
        }

        /**
         * Copies the item type list into a new set.
         */
        public Set<String> getItemTypes() {
            if (itemTypes == null) {
                return new HashSet<>();
            } else {
                return new HashSet<String>(itemTypes);
            }
        }

        // Parses a "from:to" range; "notspecified" marks the range as not specified
        public void setYearRange(String yearRangeString) {
            this.yearRange.from = -1L;
            this.yearRange.to = -1L;
            this.yearRange.unbounded = true;
            if (yearRangeString.equals("notspecified")) {
                this.yearRange.notSpecified = true;
            } else {
                this.yearRange.notSpecified = false;
            }
            // Unlike setRevenueRange, this returns early, so "notspecified" keeps notSpecified
            // true with unbounded true and both ends -1. Example: "1990:1999" gives a bounded
            // range from 1990 to 1999.
            if (TextUtils.isEmpty(yearRangeString) || this.yearRange.notSpecified) {
                return;
            }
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
         * Copies every entry as given; item types have no marker form.
         */
        public void setItemTypes(Set<String> stringSet) {
            this.itemTypes.clear();
            if (stringSet == null) {
                return;
            }
            for(String s: stringSet) {
                this.itemTypes.add(s);
            }
        }

        /**
         * Replaces lentTo, and a null set leaves the list empty.
         */
        public void setLentTo(Set<String> stringSet) {
            this.lentTo.clear();
            if (stringSet == null) {
                return;
            }
            for(String s: stringSet) {
                this.lentTo.add(s);
            }
        }

        /**
         * Example: {"7", "notspecified"} gives values [7] with the flag true. An entry that is not
         * a number throws NumberFormatException.
         */
        public void setSeriesParentalRatings(Set<String> stringSet) {
            this.seriesParentalRatings.values.clear();
            if (stringSet == null) {
                return;
            }
            this.seriesParentalRatings.notSpecified = false;
            for(String s: stringSet) {
                if (s.equals("notspecified")) {
                    this.seriesParentalRatings.notSpecified = true;
                } else {
                    this.seriesParentalRatings.values.add(Integer.parseInt(s));
                }
            }
        }

        /**
         * Each tri-part setter follows one pattern. It clears the target list, returns on null
         * leaving notSpecified untouched, and turns a "notspecified" entry into the flag instead
         * of a list value. Here the target is subtitleLanguages.
         */
        public void setSubtitleLanguages(Set<String> stringSet) {
            this.subtitleLanguages.values.clear();
            if (stringSet == null) {
                return;
            }
            this.subtitleLanguages.notSpecified = false;
            for(String language: stringSet) {
                if (language.equals("notspecified")) {
                    this.subtitleLanguages.notSpecified = true;
                } else {
                    this.subtitleLanguages.values.add(language);
                }
            }
        }

        /**
         * Replaces watchedStates with the given strings, and a null set leaves the list empty.
         */
        public void setWatchedStates(Set<String> stringSet) {
            this.watchedStates.clear();
            if (stringSet == null) {
                return;
            }
            for(String language: stringSet) {
                this.watchedStates.add(language);
            }
        }

        // Parses a "from:to" range; "notspecified" marks the range as not specified
        public void setBudgetRange(String budgetRangeString) {
            this.budgetRange.from = -1L;
            this.budgetRange.to = -1L;
            this.budgetRange.unbounded = true;
            if (budgetRangeString.equals("notspecified")) {
                this.budgetRange.notSpecified = true;
            } else {
                this.budgetRange.notSpecified = false;
            }
            // Same early return as setYearRange: "notspecified" keeps the flag set and leaves the
            // range unbounded.
            if (TextUtils.isEmpty(budgetRangeString) || this.budgetRange.notSpecified) {
                return;
            }
            try {
                this.budgetRange.from = Long.parseLong(budgetRangeString.split(":")[0]);
                this.budgetRange.to = Long.parseLong(budgetRangeString.split(":")[1]);
                this.budgetRange.unbounded = false;
                this.budgetRange.notSpecified = false;
            } catch (Exception e) {
                this.budgetRange.from = -1L;
                this.budgetRange.to = -1L;
                this.budgetRange.unbounded = true;
                this.budgetRange.notSpecified = false;
            }
        }

        /**
         * Writes into productionCompanies and follows the same "notspecified" handling as setSubtitleLanguages.
         */
        public void setProductionCompanies(Set<String> stringSet) {
            this.productionCompanies.values.clear();
            if (stringSet == null) {
                return;
            }
            this.productionCompanies.notSpecified = false;
            for(String loanType: stringSet) {
                if (loanType.equals("notspecified")) {
                    this.productionCompanies.notSpecified = true;
                } else {
                    this.productionCompanies.values.add(loanType);
                }
            }
        }

        /**
         * Writes into purchasePlaces, and the "notspecified" marker sets purchasePlaces.notSpecified.
         */
        public void setPurchasePlaces(Set<String> stringSet) {
            this.purchasePlaces.values.clear();
            if (stringSet == null) {
                return;
            }
            this.purchasePlaces.notSpecified = false;
            for(String personName: stringSet) {
                if (personName.equals("notspecified")) {
                    this.purchasePlaces.notSpecified = true;
                } else {
                    this.purchasePlaces.values.add(personName);
                }
            }
        }

        /**
         * Writes into spokenLanguages, with "notspecified" handled as a flag.
         */
        public void setSpokenLanguages(Set<String> stringSet) {
            this.spokenLanguages.values.clear();
            if (stringSet == null) {
                return;
            }
            this.spokenLanguages.notSpecified = false;
            for(String loanType: stringSet) {
                if (loanType.equals("notspecified")) {
                    this.spokenLanguages.notSpecified = true;
                } else {
                    this.spokenLanguages.values.add(loanType);
                }
            }
        }

        /**
         * Writes into aspectRatios, with "notspecified" handled as a flag.
         */
        public void setAspectRatios(Set<String> stringSet) {
            this.aspectRatios.values.clear();
            if (stringSet == null) {
                return;
            }
            this.aspectRatios.notSpecified = false;
            for(String category: stringSet) {
                if (category.equals("notspecified")) {
                    this.aspectRatios.notSpecified = true;
                } else {
                    this.aspectRatios.values.add(category);
                }
            }
        }

        /**
         * Same pattern as setSubtitleLanguages, filling audioFormats.
         */
        public void setAudioFormats(Set<String> stringSet) {
            this.audioFormats.values.clear();
            if (stringSet == null) {
                return;
            }
            this.audioFormats.notSpecified = false;
            for(String s: stringSet) {
                if (s.equals("notspecified")) {
                    this.audioFormats.notSpecified = true;
                } else {
                    this.audioFormats.values.add(s);
                }
            }
        }

        /**
         * Writes into conditions, with "notspecified" handled as a flag.
         */
        public void setConditions(Set<String> stringSet) {
            this.conditions.values.clear();
            if (stringSet == null) {
                return;
            }
            this.conditions.notSpecified = false;
            for(String watchedMode: stringSet) {
                if (watchedMode.equals("notspecified")) {
                    this.conditions.notSpecified = true;
                } else {
                    this.conditions.values.add(watchedMode);
                }
            }
        }

        /**
         * Same pattern as setSubtitleLanguages, filling digitalCopies.
         */
        public void setDigitalCopies(Set<String> stringSet) {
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
         * Writes into audioTrackLanguages, with "notspecified" handled as a flag.
         */
        public void setAudioTrackLanguages(Set<String> stringSet) {
            this.audioTrackLanguages.values.clear();
            if (stringSet == null) {
                return;
            }
            this.audioTrackLanguages.notSpecified = false;
            for(String format: stringSet) {
                if (format.equals("notspecified")) {
                    this.audioTrackLanguages.notSpecified = true;
                } else {
                    this.audioTrackLanguages.values.add(format);
                }
            }
        }

        /**
         * Writes into categorySelection, with "notspecified" handled as a flag.
         */
        public void setCategories(Set<String> stringSet) {
            this.categorySelection.values.clear();
            if (stringSet == null) {
                return;
            }
            this.categorySelection.notSpecified = false;
            for(String studio: stringSet) {
                if (studio.equals("notspecified")) {
                    this.categorySelection.notSpecified = true;
                } else {
                    this.categorySelection.values.add(studio);
                }
            }
        }

        /**
         * Replaces countryNames with the given strings, and a null set leaves the list empty.
         */
        public void setCountries(Set<String> stringSet) {
            this.countryNames.clear();
            if (stringSet == null) {
                return;
            }
            for(String format: stringSet) {
                this.countryNames.add(format);
            }
        }

        /**
         * Writes into coverTypeSelection, with "notspecified" handled as a flag.
         */
        public void setCoverTypes(Set<String> stringSet) {
            this.coverTypeSelection.values.clear();
            if (stringSet == null) {
                return;
            }
            this.coverTypeSelection.notSpecified = false;
            for(String genre: stringSet) {
                if (genre.equals("notspecified")) {
                    this.coverTypeSelection.notSpecified = true;
                } else {
                    this.coverTypeSelection.values.add(genre);
                }
            }
        }

        /**
         * Writes into genres, with "notspecified" handled as a flag.
         */
        public void setGenres(Set<String> stringSet) {
            this.genres.values.clear();
            if (stringSet == null) {
                return;
            }
            this.genres.notSpecified = false;
            for(String countries: stringSet) {
                if (countries.equals("notspecified")) {
                    this.genres.notSpecified = true;
                } else {
                    this.genres.values.add(countries);
                }
            }
        }

        /**
         * Replaces audioChannels with the given strings, and a null set leaves the list empty.
         */
        public void setAudioChannels(Set<String> stringSet) {
            this.audioChannels.clear();
            if (stringSet == null) {
                return;
            }
            for(String rating: stringSet) {
                this.audioChannels.add(rating);
            }
        }
    }


    /**
     * Media types with the value text used in SQL media_type tests and in XML. Preferences store
     * constant names instead. fromValue falls back to ANY for unknown text.
     */
    public enum FilterMediaType {
        ANY(R.string.any, ""),
        MOVIE(R.string.Movie, "Movie"),
        TV_SERIES(R.string.TVSerie, "TV Serie"),
        MUSIC(R.string.Music, "Music"),
        DOCUMENTARY(R.string.Documentary, "Documentary"),
        OTHER(R.string.Other, "Other");

        private int labelRes = R.string.empty_string;
        private String value = "";
        FilterMediaType(int labelRes, String value) {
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
         * Exact, case-sensitive match on the value text. Example: "TV Serie" gives TV_SERIES, and
         * "tv serie" gives ANY.
         */
        public static FilterMediaType fromValue(String value) {
            FilterMediaType result = FilterMediaType.ANY;
            for(FilterMediaType e: FilterMediaType.values()) {
                if(e.value.equals(value)) {
                    result = e;
                    break;
                }
            }
            return result;
        }
        /**
         * Label from the activity's resources, with the constant as the value; ANY is skipped
         * unless withAny is true.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(Activity activity, boolean withAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            for(FilterMediaType e: FilterMediaType.values()) {
                if(withAny || e != ANY)
                    entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(e.getLabelRes()), e));
            }
            return entries;
        }
    }


    /**
     * Each field carries a label resource, an editor kind and the key used as the predicate Type
     * in XML. parseFilters switches on ordinal positions, so inserting or reordering constants
     * shifts its case numbers. The first seven constants serve as preference key parts.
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

        /**
         * Replaced by the constructor argument for every constant.
         */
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
         * Returns the first constant whose key matches exactly. Example: "Studio" gives STUDIO,
         * "ParentalRating" gives PARENTAL_RATING_FOR_MOVIES, and "NotWatchedBy" matches no key and
         * falls to the check below, giving WATCHED.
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
}
