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

public class FilterManager {
	private static FilterManager instance = null;

	/**
	 * An empty values list with notSpecified false means no restriction. notSpecified true selects
	 * items lacking the field and takes precedence over values.
	 */
	public static class StringSelection implements Serializable {
		public ArrayList<String> values = new ArrayList<>();
		public boolean notSpecified = false;
	}

	/**
	 * -1 in from or to means that end is unset. A range is only turned into SQL when both ends are
	 * set and unbounded is false.
	 */
	public static class RangeFilter implements Serializable {
		public long from = -1;
		public long to = -1;
		public boolean unbounded = true;
		public boolean notSpecified = false;
	}

	/**
	 * Background check that runs checkRemoteFilters. It returns early while the database is
	 * syncing, is ready, or reports a sync in progress.
	 */
	public static class FilterCheckTask extends AsyncTask<Void, Void, Void> {
		private WeakReference<Context> _context = null;

		public FilterCheckTask(WeakReference<Context> context) {
			_context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The checks are made in this order, and checkSyncStatus is only reached when neither
			// flag is set.
			if (Database.getInstance().getSyncing() || Database.getInstance().getReady() || Database.getInstance().checkSyncStatus(_context).inProgress) {
				return null;
			}

			checkRemoteFilters();
			return null;
		}
	}

	public static enum FilterMode {
		NO_FILTER,
		QUICK_FILTER,
		FILTER	
	} 

	private final Filter noFilter = new Filter(FilterMode.NO_FILTER);

	private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);

	private final ArrayList<Filter> filters = new ArrayList<>();

	private Activity activity = null;

	private Filter currentFilter = null;

	public static enum VideoFormat {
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
		_2160p("2160p"),
		;

		private VideoFormat(String label) {
			this.label = label;
		}

		private String label = "";

		public String getLabel() {
			return label;
		}

		/**
		 * Returns ANY when no label matches, which includes null input. Because ANY's label is "",
		 * an empty string also gives ANY.
		 */
		public static VideoFormat fromLabel(String label) {
			for (final VideoFormat videoFormat : VideoFormat.values()) {
				if (videoFormat.label.equals(label))
					return videoFormat;
			}

			return ANY;
		}

		/**
		 * Each entry pairs the display label with the enum constant. includeAny false leaves out
		 * ANY, the empty-label choice.
		 */
		public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(boolean includeAny) {
			ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
			for (final VideoFormat videoFormat : VideoFormat.values()) {
				if (includeAny || videoFormat != ANY)
					entries.add(new AbstractMap.SimpleEntry<>(videoFormat.getLabel(), (Object) videoFormat));
			}

			return entries;
		}
	}

	public static enum TriState {
		ANY(R.string.any),
		YES(R.string.yes),
		NO(R.string.no)
		;

		private TriState(int labelRes) {
			this.labelRes = labelRes;
		}

		private int labelRes = R.string.empty_string;

		public int getLabelRes() {
			return labelRes;
		}

		/**
		 * Labels are resolved through the activity, so the result is in the current locale.
		 * includeAny false omits ANY.
		 */
		public static ArrayList<AbstractMap.SimpleEntry<String,Object>> getEntries(Activity activity, boolean includeAny) {
			ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
			for (final TriState triState : TriState.values()) {
				if (includeAny || triState != ANY)
					entries.add(new AbstractMap.SimpleEntry<>(activity.getString(triState.getLabelRes()), (Object) triState));
			}

			return entries;
		} 
	}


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
	 * The list query has no disc-level columns. When a region code filter is active, it is handed
	 * to appendNoDiscItemFilter instead of being written as a clause.
	 */
	private void appendOptionalRegionCode(StringBuilder query) {
		// Region codes
		if ((currentFilter.regionCodes != null && currentFilter.regionCodes.values.size() != 0) || currentFilter.regionCodes.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Each title serves as both the display text and the value.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getPlainEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> tags = new ArrayList<>();
		for (String tag : Database.getInstance().getTitles(activity, false)) {
			tags.add(new AbstractMap.SimpleEntry<String, Object>(tag, tag));
		}

		return tags;
	}

	/**
	 * A bounded range is applied only when unbounded is false and both ends differ from -1.
	 * notSpecified overrides the range and selects rows with no release date or one of 0 or below.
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
	 * Created lazily on the first call. Later calls return the same object.
	 */
	public static FilterManager getInstance() {
		if (instance == null) {
			instance = new FilterManager();
		}

		return instance;
	}

	private void appendOptionalRevenue(StringBuilder query) {
		// revenue
		if ((currentFilter.revenueRangeAlt != null && !currentFilter.revenueRangeAlt.unbounded && currentFilter.revenueRangeAlt.to != -1 && currentFilter.revenueRangeAlt.from != -1) || currentFilter.revenueRangeAlt.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Disc types are added as they are. Movie types that are empty are skipped so no blank entry
	 * appears.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> getNamedEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> tags = new ArrayList<>();
		for (String tag : Database.getInstance().getDiscTypes(activity, false)) {
			tags.add(new AbstractMap.SimpleEntry<String, Object>(tag, tag));
		}

		for (String tag : Database.getInstance().getMovieTypes()) {
			if (TextUtils.isEmpty(tag)) {
				continue;
			}
			tags.add(new AbstractMap.SimpleEntry<String, Object>(tag, tag));
		}

		return tags;
	}
	
	/**
	 * Same rules as the release date clause, applied to revenue. notSpecified matches a revenue
	 * that is NULL or 0 or below.
	 */
	private void appendRevenueClause(StringBuilder query) {
		if ((currentFilter.revenueRangeAlt != null && !currentFilter.revenueRangeAlt.unbounded && currentFilter.revenueRangeAlt.to != -1 && currentFilter.revenueRangeAlt.from != -1) || currentFilter.revenueRangeAlt.notSpecified) {
			if (currentFilter.revenueRangeAlt.notSpecified) {
				query.append(new StringBuilder("").append((query.length() != 0) ? " AND " : " WHERE ").append("(revenue IS NULL OR revenue <= 0)"));				
			}
			else {
				query
				.append(new StringBuilder("")
						.append((query.length() != 0) ? " AND " : " WHERE ")
						.append("revenue BETWEEN " + currentFilter.revenueRangeAlt.from + " AND " + currentFilter.revenueRangeAlt.to));
			}
		}
	}

	/**
	 * Marks the first filter whose non-empty uuid equals the given one as deleted. A filter with
	 * an empty uuid never matches.
	 */
	public void selectFilter(Filter filter) {
		for (Filter someFilter : filters) {
			if (!TextUtils.isEmpty(someFilter.uuid) && someFilter.uuid.equals(filter.uuid)) {
				someFilter.deleted = true;
				break;
			}
		}
	}

	public void setCurrentFilter(Filter filter) {
		this.currentFilter = filter;
	}
	

	/**
	 * Returns the live list, so changes made by callers affect the manager directly.
	 */
	public ArrayList<Filter> getFilters() {
		return filters;
	}
	

	/**
	 * Every append step picks " WHERE " when the builder is still empty and " AND " otherwise, so
	 * whichever step emits the first clause opens the WHERE. New steps must follow the same rule
	 * and must only append, never rewrite earlier text.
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
		appendCategoryClause2(result);

		//added dates
		appendAddedDateClause(result);

		// Watched
		appendWatchedMovieSql(result);

		//Certification texts
		appendCountryParentalRatingFilter(result);
		appendCountryRatingFallback(result);

		// Ratings
		appendRatingRangeFilter(result);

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
		appendLoanStatusClause(result);
		appendLentDueClause(result);
		appendLentToClause(result);

		// Purchase date
		appendPurchaseDateRangeFilter(result);

		// Purchase places
		appendPurchasePlaceListFilter(result);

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

		return result;
	}

	/**
	 * Returns the first "<Filter label> N", counting from 1, that no existing filter uses. With
	 * "Filter 1" and "Filter 2" taken, it yields "Filter 3". The label is localized through the
	 * activity, so activity must be set.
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
	 * Parental control HAVING clause. "None" is the preference default and means no rule on that
	 * side. If both sides are "None", the result stays empty.
	 */
	public StringBuilder buildCategoryHaving() {
		final StringBuilder result = new StringBuilder("");

		// Build parental controls
		if (AppPaths.getInstance().isParentalControlsEnabled()) {
			String includeCategory = AppPaths.getInstance().getPreferences().getString(activity.getString(R.string.key_block_items_outside_category), "None");
			String excludeCategory = AppPaths.getInstance().getPreferences().getString(activity.getString(R.string.key_block_items_inside_category), "None");

			if (!"None".equals(includeCategory) && "None".equals(excludeCategory)) {
				// The category is wrapped in % for a substring match and quoted with
				// sqlEscapeString. Any % or _ inside the category name still acts as a LIKE
				// wildcard.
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
	 * Builds the same clause as buildCategoryHaving. Changes to one need repeating in the other.
	 */
	public StringBuilder buildCategoryHavingSummary() {
		final StringBuilder result = new StringBuilder("");

		// Build parental controls
		if (AppPaths.getInstance().isParentalControlsEnabled()) {
			String includeCategory = AppPaths.getInstance().getPreferences().getString(activity.getString(R.string.key_block_items_outside_category), "None");
			String excludeCategory = AppPaths.getInstance().getPreferences().getString(activity.getString(R.string.key_block_items_inside_category), "None");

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
	 * Maps the stored "Group2" preference to _group_id values. DUMMY_ALL adds no clause, 1 expands
	 * to a fixed set of ids, and any other code n selects group n - 1. For example, a preference
	 * of 3 appends "_group_id IN (2)".
	 */
	private void appendGroupClause(StringBuilder query) {
		// Media type
		int mediaType = AppPaths.getInstance().getAppPreferences().getInt("Group2", AppPaths.defaultMediaType.code);

		String selection = "";

		if (mediaType == Database.MovieGroup.DUMMY_ALL.code) {
			selection = "";
		} else if (mediaType == 1) {
			selection = "1,2,3,4,5,11";
		} 
		else {
			selection = String.valueOf(mediaType - 1);
		}

		// An empty selection means all groups, so no predicate is added.
		if (!TextUtils.isEmpty(selection)) {
			query.append(new StringBuilder("").append((query.length() == 0) ? " WHERE " : " AND ").append("_group_id IN ("+selection+")"));
		}
	}

	/**
	 * Series variant of buildQuery. It follows the same WHERE/AND rule, and disc-level criteria
	 * are routed to appendNoDiscItemFilter.
	 */
	public StringBuilder buildListQuery() {
		StringBuilder result = new StringBuilder("");

		// Series type
		appendSeriesTypeClause(result);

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
		appendCollectionIfSet(result);

		// Ratings
		appendParentalRatingDefault(result);
		appendCountryRatingFilter(result);

		// Ratings
		appendRatingRangeFilter(result);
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
		appendLoanStatusClause(result);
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
		appendSeriesRevenueClause(result);
		
		// Add the grouping clause
		appendGroupClause(result);

		// ----- title rating
		appendSeriesRatingFilter(result);
		
		// -- Add a list of checks based on the user criteria
		appendCheckedClause(result);
		
		
		return result;
	}	
	
	/**
	 * Replaces the quick filter with a fresh one, discarding all its settings.
	 */
	public void resetQuickFilter() {
		quickFilter = new Filter(FilterMode.QUICK_FILTER);
	}

	/**
	 * Falls back to the shared noFilter object instead of null.
	 */
	public void resetCurrentFilter() {
		this.currentFilter = noFilter;
	}

	/**
	 * Aspect ratios are disc-level, so an active selection goes to appendNoDiscItemFilter in the
	 * list query.
	 */
	private void appendOptionalAspectRatio(StringBuilder query) {
		// Aspect ratios
		if ((currentFilter.aspectRatios != null && currentFilter.aspectRatios.values.size() != 0) || currentFilter.aspectRatios.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Channel values are quoted through Database.escapeQuotes and joined with commas. The first
	 * flag keeps a comma from preceding the first value.
	 */
	private void appendAudioChannelsClause(StringBuilder query) {
		// Audio channels
		if (currentFilter.audioChannels != null && currentFilter.audioChannels.size() != 0) {
			StringBuilder predicate = new StringBuilder("");
			predicate.append((query.length() == 0) ? " WHERE " : " AND ");
			predicate.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.channels IN (");
			boolean first = true;
			for (String channels : currentFilter.audioChannels) {
				if (!first) {
					predicate.append(", '" + Database.escapeQuotes(channels) + "'");
					continue;
				}
				predicate.append("'" + Database.escapeQuotes(channels) + "'");
				first = false;
			}
			// The two closing parentheses end the IN list and the subselect.
			query.append(predicate.append("))"));
		}
	}

	/**
	 * Disc item variant. Disc-level criteria here become real clauses against disc_items.
	 */
	public StringBuilder buildDiscItemQuery() {
		StringBuilder result = new StringBuilder("");

		// Disc types
		appendDiscTypeClause(result);

		// Exclude discs
		appendExcludeDiscsFilter(result);

		// Digital copies
		appendDigitalCopyClause(result);

		// Region codes
		appendRegionCodeClause(result);

		// Countries
		appendOriginCountryClause(result);

		// Cover types
		appendCoverTypeClause(result);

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
		appendDiscParentalRatingFilter(result);
		appendDiscCountryRatingFilter(result);

		// Ratings
		appendRatingRangeFilter(result);
		appendRatingFilter(result);

		// Running time
		appendRunningTimeSql(result);

		// Production year
		appendProductionYearFilter(result);

		// Release dates
		appendReleaseDateClause(result);

		// ----- Studios
		appendDiscStudiosIfSet(result);

		// video standard
		appendDiscVideoStandardIfSet(result);

		// 4k mastered
		appendMastered4kFilter(result);

		// is 3D
		appendIs3DClause(result);

		// Aspect ratios
		appendDiscAspectRatioFilter(result);

		// Audio formats
		applyDiscAudioNameFilter(result);
		applyDiscAudioTypeFilter(result);

		// Audio channels
		appendAudioChannelsClause(result);

		// Subtitles
		appendDiscSubtitlesIfSet(result);

		// Lent filter(s)
		appendLoanStatusClause(result);
		appendLentDueClause(result);
		appendLentToClause(result);

		// Purchase date
		appendDiscPurchaseDateFilter(result);

		// Purchase places
		appendDiscPurchasePlaceFilter(result);

		// Conditions
		appendDiscConditionClause(result);

		// Locations
		appendLocationFilter(result);

		// Notes
		appendNotesFilter(result);

		// Tags
		appendTagsFilter(result);

		// Online
		appendOnlineFilter(result);

		// Production company
		appendDiscProductionCompanyFilter(result);

		// Spoken language
		appendDiscSpokenLanguageFilter(result);

		// Budget
		appendDiscBudgetFilter(result);

		// Revenue
		appendOptionalRevenue(result);

		// Add the grouping clause
		appendGroupClause(result);

		// title rating
		appendDiscTitleRatingFilter(result);

		// Filter for the fields that has been checked
		appendCheckedClause(result);

		return result;
	}

	/**
	 * notSpecified matches a condition that is NULL or an empty string. Otherwise the chosen
	 * values are quoted with sqlEscapeString.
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
	 * notSpecified keeps disc items that have no row in disc_items_digital_copies. Otherwise it
	 * matches items linked to a digital copy whose name_internal is in the selection.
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
						predicate.append(", '" + Database.escapeQuotes(digitalCopy) + "'");
						continue;
					}
					predicate.append("'" + Database.escapeQuotes(digitalCopy) + "'");
					first = false;
				}
				// Three closing parentheses end the name list and the two nested subselects.
				query.append(predicate.append(")))"));
			}
		}
	}

	private void appendOptionalDigitalCopy(StringBuilder query) {
		// Digital copies
		if ((currentFilter.digitalCopies != null && currentFilter.digitalCopies.values.size() != 0) || currentFilter.digitalCopies.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	private void appendDiscGenreClause(StringBuilder query) {
		// Genres
		if ((currentFilter.genres != null && currentFilter.genres.values.size() != 0) || currentFilter.genres.notSpecified) {
			if (currentFilter.genres.notSpecified) {
				query.append(new StringBuilder("").append((query.length() != 0) ? " AND " : " WHERE ").append("disc_items.ROWID NOT IN (SELECT disc_item_id FROM items_genres WHERE disc_item_id IS NOT NULL)"));
			}
			else {
				boolean first = true;
				ArrayList<String> allGenres = Database.getInstance().getGenres(activity, false, false);
				StringBuilder predicate = new StringBuilder("");
				predicate.append((query.length() != 0) ? " AND " : " WHERE ");
				predicate.append("items_genres.genre_id IN (");
				for (String genre : currentFilter.genres.values) {
					if (allGenres.contains(genre)) {
						// genre ids are the 1-based positions in the genre list
						int genreId = allGenres.indexOf(genre) + 1;
						if (!first) {
							predicate.append(", " + genreId);
							continue;
						}
						predicate.append(genreId);
						first = false;
					}
				}
				// If none of the selected genres is found, this closes an empty "IN ()" list.
				query.append(predicate.append(")"));
			}
		}
	}

	private void appendOptionalAudio(StringBuilder query) {
		// Audio channels
		if (currentFilter.audioChannels != null && currentFilter.audioChannels.size() != 0) {
			appendNoDiscItemFilter(query);
		}
	}

	private void appendDiscCategoryClause(StringBuilder query) {
		// Categories
		if ((currentFilter.categories != null && currentFilter.categories.values.size() != 0) || currentFilter.categories.notSpecified) {
			if (currentFilter.categories.notSpecified) {
				// Categories with an empty name do not count, so items whose only category is
				// blank still match notSpecified.
				query.append(new StringBuilder("").append((query.length() != 0) ? " AND " : " WHERE ").append("disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM categories WHERE disc_item_id IS NOT NULL AND name <> '')"));
			}
			else {
				StringBuilder predicate = new StringBuilder("");
				predicate.append((query.length() != 0) ? " AND " : " WHERE ");
				predicate.append("disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM categories c WHERE c.name IN (");
				boolean first = true;
				for (String category : currentFilter.categories.values) {
					if (!first) {
						predicate.append(", '" + Database.escapeQuotes(category) + "'");
						continue;
					}
					predicate.append("'" + Database.escapeQuotes(category) + "'");
					first = false;
				}
				query.append(predicate.append("))"));
			}
		}
	}

	private void appendOptionalCategory(StringBuilder query) {
		// Categories
		if ((currentFilter.categories != null && currentFilter.categories.values.size() != 0) || currentFilter.categories.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	private void appendOptionalCondition(StringBuilder query) {
		// Conditions
		if ((currentFilter.conditions != null && currentFilter.conditions.values.size() != 0) || currentFilter.conditions.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * Countries use a plain list with no notSpecified option. An empty list adds nothing.
	 */
	private void appendCountryClause(StringBuilder query) {
		// Countries
		if (currentFilter.countries != null && currentFilter.countries.size() != 0) {
			StringBuilder predicate = new StringBuilder("");
			predicate.append((query.length() == 0) ? " WHERE " : " AND ");
			predicate.append("countries.name IN (");
			boolean first = true;
			for (String country : currentFilter.countries) {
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

	private void appendOptionalCoverType(StringBuilder query) {
		// Cover types
		if ((currentFilter.coverTypes != null && currentFilter.coverTypes.values.size() != 0) || currentFilter.coverTypes.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	private void appendOptionalDigitalCopies(StringBuilder query) {
		// Digital copies
		if ((currentFilter.digitalCopies != null && currentFilter.digitalCopies.values.size() != 0) || currentFilter.digitalCopies.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	private void appendOptionalOriginCountry(StringBuilder query) {
		// Countries
		if ((currentFilter.originCountries != null && currentFilter.originCountries.values.size() != 0) || currentFilter.originCountries.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	private void appendOptionalOriginCountryCheck(StringBuilder query) {
		// Countries
		if ((currentFilter.originCountries != null && currentFilter.originCountries.values.size() != 0) || currentFilter.originCountries.notSpecified) {
			appendNoDiscItemFilter(query);
		}
	}

	/**
	 * ANY adds no predicate. YES and NO compare is3D with 1 and 0.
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

}
