package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;

public class FilterManager {
	
	private static FilterManager instance;

	public enum FilterMode {
		NO_FILTER, QUICK_FILTER, FILTER;
	}
	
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
		 * Labels come from string resources through the given activity. Each entry value is the
		 * enum constant itself, and ANY is skipped unless includeAny is true.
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

	public static enum VideoFormat {
		ANY(""), PAL("PAL"), NTSC("NTSC"), _480i("408i"), _480p("480p"), _720i("720i"), _720p("720p"), _1080i("1080i"), _1080p("1080p"), _2160i("2160i"), _2160p("2160p");
		private String label = "";
		private VideoFormat(String label) {
			this.label = label;
		}
		public String getLabel() {
			return label;
		}
		/**
		 * Any label with no matching constant yields ANY, never null.
		 */
		public static VideoFormat fromLabel(String label) {
			for (VideoFormat f : VideoFormat.values()) {
				if (f.label.equals(label))
					return f;
			}
			return ANY;
		}
		
		/**
		 * With includeAny false, ANY is left out. The entry label is the raw format text, not a
		 * localized string.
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
	 * -1 marks an unset end. Since unbounded starts true, a fresh range adds no SQL.
	 */
	public static class RangeFilter implements Serializable {
		public long from = -1;
		public long to = -1;
		public boolean unbounded = true;
		public boolean notSpecified = false;
	}
	
	/**
	 * An empty values list with notSpecified false means this selection is not filtering.
	 */
	public static class StringSelection implements Serializable {
		public ArrayList<String> values = new ArrayList<String>();
		public boolean notSpecified = false;
	}

	public static class VideoFormatSelection implements Serializable {
		public ArrayList<VideoFormat> values = new ArrayList<VideoFormat>();
		public boolean notSpecified = false;
	}

	/**
	 * The no-filter entry is fixed. The quick filter is not final because reloadFilters replaces
	 * it.
	 */
	private final Filter noFilter = new Filter(FilterMode.NO_FILTER); 
	
	private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);

	private final ArrayList<Filter> filters = new ArrayList<Filter>();
	
	private Activity activity = null;
	
	private Filter currentFilter = null;
	
	/**
	 * Starts with the no-filter entry as current, so currentFilter is never null before a reload.
	 */
	private FilterManager() {
		currentFilter = noFilter;
	}

	/**
	 * Both entries start at the current time and differ only in label.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getDateRangeOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.start_date), new Date()));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.end_date), new Date()));
		return ret;
	}
	
	private void appendExtraRangeIfSet(StringBuilder where) {
		// A clause is added only when the range has both ends set and is bounded, or when
		// notSpecified is true. The -1 defaults in RangeFilter alone never trigger it.
		if ((this.currentFilter.extraRange != null && !this.currentFilter.extraRange.unbounded && this.currentFilter.extraRange.to != -1 && this.currentFilter.extraRange.from != -1) || this.currentFilter.extraRange.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getLentToOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : Database.getInstance().getDistinctJoinedValues(activity, "disc_items", "_lent_to", false, new String[] { "movie_items" })) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}
	
	private void appendRunningTimeSql(StringBuilder where) {
		// notSpecified wins over any from/to values. A missing or non-positive running time counts
		// as unspecified. BETWEEN is inclusive, so from=90, to=120 keeps both 90 and 120.
		if ((this.currentFilter.runningTimeRange != null && !this.currentFilter.runningTimeRange.unbounded && this.currentFilter.runningTimeRange.to != -1 && this.currentFilter.runningTimeRange.from != -1) || this.currentFilter.runningTimeRange.notSpecified) {
			if (this.currentFilter.runningTimeRange.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(running_time IS NULL OR running_time <= 0)");
			}
			else {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "running_time BETWEEN " + this.currentFilter.runningTimeRange.from + " AND " + this.currentFilter.runningTimeRange.to);
			}
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getLocationOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : Database.getInstance().getDistinctJoinedValues(activity, "disc_items", "_location", false, new String[] { "movie_items" })) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}

	private void appendSpokenLanguageIfSet(StringBuilder where) {
		if ((this.currentFilter.spokenLanguages != null && this.currentFilter.spokenLanguages.values.size() != 0) || this.currentFilter.spokenLanguages.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getDiscItemOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ArrayList<AbstractMap.SimpleEntry<String, Integer>> list = Database.getInstance().getRatingOptions(activity, false, false);
		// Keeps the first value seen for each label and skips later duplicates. Lookups in the
		// list are linear, so the cost grows with the square of the option count.
		ArrayList<String> tracker = new ArrayList<String>();
		for (AbstractMap.SimpleEntry<String, Integer> entry : list) {
			if (!tracker.contains(entry.getKey())) {
				ret.add(new AbstractMap.SimpleEntry<String, Object>(entry.getKey(), entry.getValue()));
				tracker.add(entry.getKey());
			}
		}
		return ret;
	}

	private void appendSpokenLanguageSql(StringBuilder where) {
		if ((this.currentFilter.spokenLanguages != null && this.currentFilter.spokenLanguages.values.size() != 0) || this.currentFilter.spokenLanguages.notSpecified) {
			if (this.currentFilter.spokenLanguages.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID NOT IN (SELECT DISTINCT movie_item_id FROM spoken_languages WHERE movie_item_id IS NOT NULL)");
			}
			else {
				int index;
				StringBuilder where2 = new StringBuilder("");
				// Builds a single IN list. Values ["en", "da"] give c.name IN ('en', 'da'). Each
				// value is passed through escapeSql before quoting.
				where2.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM spoken_languages c WHERE c.name IN (");
				index = 0;
				for (String s : this.currentFilter.spokenLanguages.values) {
					// Only the first value goes in without a leading comma, so the list never
					// starts with a separator.
					if (index == 0) where2.append("'" + Database.escapeSql(s) + "'");
					else            where2.append(", '" + Database.escapeSql(s) + "'");
					++index;
				}
				where2.append("))");
				where.append(where2);
			}
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getMovieItemOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ArrayList<AbstractMap.SimpleEntry<String, Integer>> list = Database.getInstance().getRatingOptions(activity, false, true);
		ArrayList<String> tracker = new ArrayList<String>();
		for (AbstractMap.SimpleEntry<String, Integer> entry : list) {
			if (!tracker.contains(entry.getKey())) {
				ret.add(new AbstractMap.SimpleEntry<String, Object>(entry.getKey(), entry.getValue()));
				tracker.add(entry.getKey());
			}
		}
		return ret;
	}

	private void appendSpokenLanguageFilterIfSet(StringBuilder where) {
		if ((this.currentFilter.spokenLanguages != null && this.currentFilter.spokenLanguages.values.size() != 0) || this.currentFilter.spokenLanguages.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getProductionCompanyOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : Database.getInstance().getDistinctValues(activity, "production_companies", "name", false)) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}

	private void appendStudiosSql(StringBuilder where) {
		if ((this.currentFilter.studios != null && this.currentFilter.studios.values.size() != 0) || this.currentFilter.studios.notSpecified) {
			if (this.currentFilter.studios.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM studios WHERE disc_item_id IS NOT NULL)");
			}
			else {
				int index;
				StringBuilder where2 = new StringBuilder("");
				// Matches discs having at least one studio in the list. DISTINCT in the subquery
				// does not change the IN result.
				where2.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM studios c WHERE c.name IN (");
				index = 0;
				for (String s : this.currentFilter.studios.values) {
					if (index == 0) where2.append("'" + Database.escapeSql(s) + "'");
					else            where2.append(", '" + Database.escapeSql(s) + "'");
					++index;
				}
				where2.append("))");
				where.append(where2);
			}
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getReleaseDateOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.start_date), new Date()));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.end_date), new Date()));
		return ret;
	}
	
	private void appendStudiosIfSet(StringBuilder where) {
		if ((this.currentFilter.studios != null && this.currentFilter.studios.values.size() != 0) || this.currentFilter.studios.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getPurchasePlaceOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : Database.getInstance().getDistinctJoinedValues(activity, "disc_items", "_purchase_place", false, new String[] { "movie_items" })) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}
	
	private void appendStudiosFilterIfSet(StringBuilder where) {
		if ((this.currentFilter.studios != null && this.currentFilter.studios.values.size() != 0) || this.currentFilter.studios.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getRangeOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		// The default span offered is 0 to 10.
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.from), (int) 0));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.to), (int) 10));
		return ret;
	}
	
	private void appendSubtitlesSql(StringBuilder where) {
		if ((this.currentFilter.subtitles != null && this.currentFilter.subtitles.values.size() != 0) || this.currentFilter.subtitles.notSpecified) {
			if (this.currentFilter.subtitles.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM subtitles WHERE disc_item_id IS NOT NULL)");
			}
			else {
				int index;
				StringBuilder where2 = new StringBuilder("");
				where2.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM subtitles c WHERE c.name IN (");
				index = 0;
				for (String s : this.currentFilter.subtitles.values) {
					if (index == 0) where2.append("'" + Database.escapeSql(s) + "'");
					else            where2.append(", '" + Database.escapeSql(s) + "'");
					++index;
				}
				where2.append("))");
				where.append(where2);
			}
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAddedDateOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.start_date), new Date()));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.end_date), new Date()));
		return ret;
	}
	
	private void appendSubtitlesIfSet(StringBuilder where) {
		if ((this.currentFilter.subtitles != null && this.currentFilter.subtitles.values.size() != 0) || this.currentFilter.subtitles.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}
	
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getRevenueOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		long[] list = Database.getInstance().getDistinctIds2(new String[] { "movie_items" }, "revenue");
		// Ascending order, so the smallest revenue is listed first.
		java.util.Arrays.sort(list);
		for (long i : list) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(String.valueOf(i), i));
		}
		return ret;
	}

	private void appendSubtitlesFilterIfSet(StringBuilder where) {
		if ((this.currentFilter.subtitles != null && this.currentFilter.subtitles.values.size() != 0) || this.currentFilter.subtitles.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getRunningTimeOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		int[] list = Database.getInstance().getDistinctIds(new String[] { "disc_items", "movie_items", "serie_items" }, "running_time");
		java.util.Arrays.sort(list);
		// The sort above makes the options run from shortest to longest.
		for (Integer i : list) {
			int hours = i / 60;
			int minutes = i - (hours * 60);
			// Minutes become h:mm with zero-padded minutes, so 125 shows as "2:05" and 60 as
			// "1:00". The raw minute count stays as the entry value.
			ret.add(new AbstractMap.SimpleEntry<String, Object>(String.valueOf(hours) + ":" + String.format("%02d", minutes), i));
		}
		return ret;
	}

	private void appendTagsFilter(StringBuilder where) {
		// An empty or null tag string adds no clause. Otherwise the tag text is matched as a
		// substring anywhere in _tags.
		if (TextUtils.isEmpty(this.currentFilter.tags)) {
			return;
		}

		where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_tags LIKE '%" + Database.escapeSql(this.currentFilter.tags) + "%')");
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getSpokenLanguageOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : Database.getInstance().getDistinctValues(activity, "spoken_languages", "name", false)) {
			Database.SpokenLanguage lang = Database.SpokenLanguage.fromName(s);
			// The label shown is the localized display name, while the value kept is the raw
			// stored name, which is what the SQL filters compare against.
			ret.add(new AbstractMap.SimpleEntry<String, Object>(Database.SpokenLanguage.getDisplayName(activity, lang), s));
		}
		return ret;
	}

	private void appendVideoStandardSql(StringBuilder where) {
		if ((this.currentFilter.resolutions != null && this.currentFilter.resolutions.values.size() != 0) || this.currentFilter.resolutions.notSpecified) {
			if (this.currentFilter.resolutions.notSpecified) {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(video_standard IS NULL OR video_standard = '')");
			}
			else {
				int index;
				StringBuilder where2 = new StringBuilder("");
				// Matches on each format's label text, so the stored video_standard must equal the
				// label exactly.
				where2.append((where.length() != 0 ? " AND " : " WHERE ") + "video_standard IN (");
				index = 0;
				for (VideoFormat f : this.currentFilter.resolutions.values) {
					if (index == 0) where2.append("'" + Database.escapeSql(f.getLabel()) + "'");
					else            where2.append(", '" + Database.escapeSql(f.getLabel()) + "'");
					++index;
				}
				where2.append(")");
				where.append(where2);
			}
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getStudioOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : Database.getInstance().getDistinctValues(activity, "studios", "name", false)) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(s, s));
		}
		return ret;
	}
	
	private void appendVideoStandardIfSet(StringBuilder where) {
		if ((this.currentFilter.resolutions != null && this.currentFilter.resolutions.values.size() != 0) || this.currentFilter.resolutions.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getSubtitleOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		for (String s : Database.getInstance().getDistinctValues(activity, "subtitles", "name", false)) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(translateLabel(s), s));
		}
		return ret;
	}

	private void appendVideoStandardFilterIfSet(StringBuilder where) {
		if ((this.currentFilter.resolutions != null && this.currentFilter.resolutions.values.size() != 0) || this.currentFilter.resolutions.notSpecified) {
			appendNoDiscItemFilter(where);
		}		
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getWatchedOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.not_watched), "NotWatched"));
		ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.watched), "Watched"));
		for (String s : Database.getInstance().getDistinctValues(activity, "watched_events", "name", false)) {
			// The value carries a "WatchedBy" prefix ahead of the viewer name, so it differs from
			// the plain Watched and NotWatched markers added above.
			ret.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.watched_by) + " " + s, "WatchedBy" + s));
		}
		return ret;
	}

	private void appendWatchedDiscSql(StringBuilder where) {
		if (this.currentFilter.watchedBy == null || this.currentFilter.watchedBy.size() == 0) {
			return;
		}

		// Only the first watchedBy entry is used. Both the plain and the underscored spellings
		// select the "any watched" and "not watched" cases; anything else is taken as a viewer
		// name.
		String who = this.currentFilter.watchedBy.get(0);
		boolean isAny = "Watched".equals(who) || "_WATCHED_VALUE_".equals(who);
		boolean isNotAny = "NotWatched".equals(who) || "_NOT_WATCHED_VALUE_".equals(who);		
		
		StringBuilder where2 = new StringBuilder("");
		// The keyword depends only on whether anything has been written yet. The first clause gets
		// WHERE, and every later clause gets AND.
		where2.append((where.length() == 0 ? " WHERE " : " AND "));
		if (isAny) {
			where2.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM watched_events)");
		} else if (isNotAny) {
			// The subquery drops NULL ids because in SQL, NOT IN over a list containing NULL
			// matches no rows. Without it, every disc would be excluded once any event lacked a
			// disc id.
			where2.append("disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE disc_item_id NOT NULL)");
		} else {
			// sqlEscapeString supplies the surrounding quotes itself, so none are added here.
			where2.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(who) + "))");
		}
		where.append(where2);
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getProductionYearOptions() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> ret = new ArrayList<AbstractMap.SimpleEntry<String,Object>>();
		int[] list = Database.getInstance().getDistinctIds(new String[] { "disc_items", "movie_items" }, "production_year");
		java.util.Arrays.sort(list);
		for (Integer i : list) {
			ret.add(new AbstractMap.SimpleEntry<String, Object>(String.valueOf(i), i));
		}
		return ret;
	}

	private void appendWatchedMovieSql(StringBuilder where) {
		if (this.currentFilter.watchedBy == null || this.currentFilter.watchedBy.size() == 0) {
			return;
		}

		String who = this.currentFilter.watchedBy.get(0);
		boolean isAny = "Watched".equals(who) || "_WATCHED_VALUE_".equals(who);
		boolean isNotAny = "NotWatched".equals(who) || "_NOT_WATCHED_VALUE_".equals(who);
		
		StringBuilder where2 = new StringBuilder("");
		where2.append((where.length() == 0 ? " WHERE " : " AND "));
		if (isAny) {
			where2.append("movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM watched_events)");
		} else if (isNotAny) {
			// NULL ids are dropped for the same reason as in the disc variant: one NULL in the NOT
			// IN list would empty the result.
			where2.append("movie_items.ROWID NOT IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE movie_item_id NOT NULL)");
		} else {
			where2.append("movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(who) + "))");
		}
		where.append(where2);
	}

	/**
	 * Returns true as soon as any regular filter (not quick, not none) has no uuid, is unsaved, or
	 * is marked deleted. Quick and no-filter entries never count, so a list of only saved,
	 * undeleted filters returns false.
	 */
	private static boolean hasActiveFilter(){
		ArrayList<Filter> filters = getInstance().getFilters();
		for (Filter f:filters){
			if((f.getType()!=(FilterMode.QUICK_FILTER)) && 
			   (f.getType()!=(FilterMode.NO_FILTER)) ){
				if(TextUtils.isEmpty(f.uuid) || !f.saved || f.deleted){
					return true;
				}
			}
		}
		return false;

	}

	private void appendWatchedIfSet(StringBuilder where) {
		if (this.currentFilter.watchedBy != null && this.currentFilter.watchedBy.size() != 0) {
			appendNoDiscItemFilter(where);
		}		
	}

	/**
	 * Rebuilds all filter state from preferences. The quick filter sits at slot -1, apart from the
	 * numbered list, so it is loaded on its own before the saved filters at slots 0 to count-1.
	 */
	private void reloadFilters() {
		this.filters.clear();
		// Reserved for quick filter in pos -1
		this.quickFilter = loadFilter(AppPaths.getInstance().getPreferences(), -1);
		// With no count stored, no saved filters are loaded.
		int filterCount = AppPaths.getInstance().getPreferences().getInt("collection_filters_count", 0);
		for (int i = 0; i < filterCount; ++i) {
			Filter filter =  loadFilter(AppPaths.getInstance().getPreferences(), i);
			this.filters.add(filter);
		}
		// -2 selects no filter, -1 the quick filter, anything else a saved filter
		int index =  AppPaths.getInstance().getPreferences().getInt("collection_active_filter_index", -2);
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
	
	
}
