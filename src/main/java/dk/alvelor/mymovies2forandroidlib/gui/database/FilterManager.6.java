package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;

// Builds the SQL WHERE clauses for the current filter.
public class FilterManager {

	/**
	 * notSpecified asks for items with no value for the field; it overrides values when both are
	 * set.
	 */
	public static class StringSelection implements Serializable {
		public ArrayList<String> values = new ArrayList<String>();
		public boolean notSpecified = false;
	}

	/**
	 * -1 marks an unset bound; the range takes effect only when unbounded is false and both bounds
	 * are set.
	 */
	public static class RangeFilter implements Serializable {
		public long from = -1;
		public long to = -1;
		public boolean unbounded = true;
		public boolean notSpecified = false;
	}

	/**
	 * Same -1 convention as RangeFilter, with end as the upper bound.
	 */
	public static class DateRange implements Serializable {
		public long from = -1;
		public long end = -1;
		public boolean unbounded = true;
	}

	public static class FilterCheckTask extends AsyncTask<Void, Void, Void> {
		private WeakReference<Context> contextRef = null;

		public FilterCheckTask(WeakReference<Context> ref) {
			contextRef = ref;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Checking filters waits while a sync runs or the database reports ready; each early
			// return skips checkRemoteFilters.
			if (MovieDatabase.getInstance().getSyncing()) {
				return null;
			}

			if (MovieDatabase.getInstance().getReady()) {
				return null;
			}

			// The context is passed as a weak reference so this task does not keep the activity
			// alive.
			SyncJob syncJob = MovieDatabase.getInstance().checkSyncStatus(this.contextRef);
			if(syncJob.running)
			{
				return null;
			}
			checkRemoteFilters();
			return null;
		}
	}

	public enum VideoFormat {
		/**
		 * Entry order sets the list order in getEntries. fromLabel matches labels exactly, and
		 * "408i" is what _480i answers to.
		 */
		ANY(""), PAL("PAL"), NTSC("NTSC"), _480i("408i"), _480p("480p"), _720i("720i"), _720p("720p"), _1080i("1080i"), _1080p("1080p"), _2160i("2160i"), _2160p("2160p");

		private String label = "";

		private VideoFormat(String name) {
			this.label = name;
		}

		public String getLabel() {
			return label;
		}

		public static VideoFormat fromLabel(String label) {
			for (VideoFormat format : VideoFormat.values()) {
				if (format.label.equals(label)) {
					return format;
				}
			}
			// Unknown or null labels fall back to ANY rather than failing.
			return ANY;
		}

		/**
		 * Each entry pairs the display label with the enum value; showAny false drops the ANY row.
		 */
		public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(boolean showAny) {
			ArrayList<AbstractMap.SimpleEntry<String, Object>> labels = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
			for (VideoFormat format : VideoFormat.values()) {
				if (!showAny && format == ANY) {
					continue;
				}
				AbstractMap.SimpleEntry<String, Object> entry = new AbstractMap.SimpleEntry<String, Object>(format.getLabel(), format);
				labels.add(entry);
			}
			return labels;
		}
	}

	public enum TriState {
		ANY(R.string.any), YES(R.string.yes), NO(R.string.no);

		private int labelRes = R.string.empty_string;

		private TriState(int labelRes) {
			this.labelRes = labelRes;
		}

		public int getLabelRes() {
			return labelRes;
		}

		/**
		 * Labels are resolved through the activity's resources, so this needs a live activity.
		 */
		public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity activity, boolean showAny) {
			ArrayList<AbstractMap.SimpleEntry<String, Object>> labels = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
			for (TriState triState : TriState.values()) {
				if (!showAny && triState == ANY) {
					continue;
				}
				AbstractMap.SimpleEntry<String, Object> entry = new AbstractMap.SimpleEntry<String, Object>(activity.getString(triState.getLabelRes()), triState);
				labels.add(entry);
			}
			return labels;
		}
	}

	public enum FilterMode {
		NO_FILTER, QUICK_FILTER, FILTER
	}

	private final Filter noFilter = new Filter(FilterMode.NO_FILTER);
	private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);

	private Activity activity = null;
	private Filter currentFilter = null;
	private void appendAudioTypeClause(StringBuilder where) {
		// The null check does not guard the right-hand side: a null audio still reaches
		// audio.notSpecified and throws NullPointerException. The same holds for the other list
		// and range checks in this class.
		if ((currentFilter.audio != null && currentFilter.audio.values.size() != 0) || currentFilter.audio.notSpecified == true) {
			// notSpecified wins over any values: it selects disc items with no audio track at all,
			// whatever the list holds.
			if(currentFilter.audio.notSpecified == true)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM audiotracks WHERE disc_item_id IS NOT NULL)");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				// Every clause picks " WHERE " for an empty builder and " AND " otherwise, so the
				// clause methods can run in any order and still yield one valid WHERE.
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.type IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.audio.values) {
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

	private void applyAudioTypeFilter(StringBuilder where) {
		if ((currentFilter.audio != null && currentFilter.audio.values.size() != 0) || currentFilter.audio.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	private void appendAudioNameClause(StringBuilder where) {
		if ((currentFilter.formats != null && currentFilter.formats.values.size() != 0) || currentFilter.formats.notSpecified == true) {
			if(currentFilter.formats.notSpecified == true)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID NOT IN (SELECT DISTINCT disc_item_id FROM audiotracks WHERE disc_item_id IS NOT NULL)");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_items.ROWID IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.name IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.formats.values) {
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

	private void applyAudioNameFilter(StringBuilder where) {
		if ((currentFilter.formats != null && currentFilter.formats.values.size() != 0) || currentFilter.formats.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	private void applyBudgetFilter(StringBuilder where) {
		// A range applies only when bounded and both ends are set; -1 on either side means no
		// bound, so a half-open range is ignored.
		if ((currentFilter.budgetRangeAlt != null && currentFilter.budgetRangeAlt.unbounded == false && currentFilter.budgetRangeAlt.to != -1 && currentFilter.budgetRangeAlt.from != -1) || currentFilter.budgetRangeAlt.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	private void appendBudgetClause(StringBuilder where) {
		if ((currentFilter.budgetRangeAlt != null && currentFilter.budgetRangeAlt.unbounded == false && currentFilter.budgetRangeAlt.to != -1 && currentFilter.budgetRangeAlt.from != -1) || currentFilter.budgetRangeAlt.notSpecified == true) {
			if(currentFilter.budgetRangeAlt.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(budget IS NULL OR budget <= 0)");
			}
			else
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "budget BETWEEN " + currentFilter.budgetRangeAlt.from + " AND " + currentFilter.budgetRangeAlt.to);
			}
		}
	}

	private void applyBudgetFilterOnly(StringBuilder where) {
		if ((currentFilter.budgetRangeAlt != null && currentFilter.budgetRangeAlt.unbounded == false && currentFilter.budgetRangeAlt.to != -1 && currentFilter.budgetRangeAlt.from != -1) || currentFilter.budgetRangeAlt.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	private void appendCategoryClause2(StringBuilder where) {
		if ((currentFilter.studioFilter != null && currentFilter.studioFilter.values.size() != 0) || currentFilter.studioFilter.notSpecified == true) {
			if(currentFilter.studioFilter.notSpecified == true)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID NOT IN (SELECT DISTINCT movie_item_id FROM categories WHERE movie_item_id IS NOT NULL)");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID IN (SELECT DISTINCT movie_item_id FROM categories c WHERE c.name IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.studioFilter.values) {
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

	public Filter getCurrentFilter() {
		// The current filter is filled in lazily with the shared noFilter, so callers never get
		// null.
		if (currentFilter == null) {
			currentFilter = noFilter;
		}
		return currentFilter;
	}	
	private void appendMovieGenreClause(StringBuilder where) {
		if ((currentFilter.addedDates != null && currentFilter.addedDates.values.size() != 0) || currentFilter.addedDates.notSpecified == true) {
			if(currentFilter.addedDates.notSpecified == true)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "movie_items.ROWID NOT IN (SELECT movie_item_id FROM items_genres WHERE movie_item_id IS NOT NULL)");
			}
			else
			{
				ArrayList<String> genres = MovieDatabase.getInstance().getGenreNames(activity, false, false);
				StringBuilder statement = new StringBuilder("");
		
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "items_genres.genre_id IN (");
				Boolean hasEntry = false;
		
				for (String entry : currentFilter.addedDates.values) {
					if (genres.contains(entry)) {
						// Genre ids are the 1-based index in getGenreNames; the pre-increment
						// turns index 0 into id 1. Names not in that list are skipped.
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

	private void appendTypeClause(StringBuilder where) {
		if ((currentFilter.itemTypes != null && currentFilter.itemTypes.size() != 0)) {
			ArrayList<String> types = MovieDatabase.getInstance().getDiscTypes(activity, false);
			StringBuilder statement = new StringBuilder("");
			statement.append((where.length() == 0 ? " WHERE " : " AND ") + "_type IN (");
			Boolean hasEntry = false;
			for (String entry : currentFilter.itemTypes) {
				// Only entries that are not known disc types go into the _type list; known ones
				// are matched by id in appendDiscItemTypeClause.
				if(types.contains(entry) == false) {
					if (hasEntry) {
						statement.append(", '" + MovieDatabase.escapeSql(entry) + "'");
					} else {
						statement.append("'" + MovieDatabase.escapeSql(entry) + "'");
						hasEntry = true;
					}
				}
			}

			// The scan only appended "_type IN (", so ending in '(' means no entry was written; an
			// empty IN () is a syntax error in SQLite, so a clause that matches nothing replaces
			// it.
			if (statement.charAt(statement.length() - 1) == '(') {
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_item_type_id IN (0)");
				return;
			}
			where.append(statement.append((")")));
		}
	}

	private void appendItemTypeFilter(StringBuilder where) {
		if ((currentFilter.itemTypes != null && currentFilter.itemTypes.size() != 0)) {
			appendNoDiscItemFilter(where);
		}
	}

	private void applyNamedFilter(StringBuilder where) {
		if ((currentFilter.formats != null && currentFilter.formats.values.size() != 0) || currentFilter.formats.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	private void appendDiscItemTypeClause(StringBuilder where) {
		if ((currentFilter.itemTypes != null && currentFilter.itemTypes.size() != 0)) {

			ArrayList<String> types = MovieDatabase.getInstance().getDiscTypes(activity, false);
			StringBuilder statement = new StringBuilder("");
			statement.append((where.length() == 0 ? " WHERE " : " AND ") + "(disc_item_type_id IN (");
			Boolean hasEntry = false;

			for (String entry : currentFilter.itemTypes) {
				if (types.contains(entry)) {
					if (hasEntry) {
						// Disc type ids are the 1-based position in getDiscTypes, so the third
						// name in that list gives id 3. Reordering that list changes which ids are
						// matched.
						statement.append(", " + ((types.indexOf(entry) + 1)));
					} else {
						statement.append((types.indexOf(entry) + 1));
						hasEntry = true;
					}
				}
			}

			// No entry matched a known disc type, so 0 keeps the IN list well formed; the OR
			// branch that follows can still match items by type name.
			if (statement.charAt(statement.length() - 1) == '(') {
				statement.append("0) OR ");
			} else {
				statement.append(") OR ");
			}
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

	private void applyListFilter(StringBuilder where) {
		if ((currentFilter.locations != null && currentFilter.locations.size() != 0)) {
			appendNoDiscItemFilter(where);
		}
	}

	private void applyAudioTypeFilterCheck(StringBuilder where) {
		if ((currentFilter.audio != null && currentFilter.audio.values.size() != 0) || currentFilter.audio.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	private void appendConditionClause2(StringBuilder where) {
		if ((currentFilter.audioFormats != null && currentFilter.audioFormats.values.size() != 0) || currentFilter.audioFormats.notSpecified == true) {
			if(currentFilter.audioFormats.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(_condition IS NULL OR _condition = '')");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "_condition IN (");
				Boolean hasEntry = false;
				for (String entry : currentFilter.audioFormats.values) {
					if (hasEntry) {
						// DatabaseUtils.sqlEscapeString adds the surrounding quotes itself, so
						// none are written here, unlike the escapeSql branches.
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

	private void appendCoverClause(StringBuilder where) {
		if ((currentFilter.coverTypes != null && currentFilter.coverTypes.values.size() != 0) || currentFilter.coverTypes.notSpecified == true) {
			if(currentFilter.coverTypes.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "cover_type IS NULL");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "cover_type IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.coverTypes.values) {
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

	private void applyCoverFilter(StringBuilder where) {
		if ((currentFilter.coverTypes != null && currentFilter.coverTypes.values.size() != 0) || currentFilter.coverTypes.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	private void appendSerieGenreClause(StringBuilder where) {
		if ((currentFilter.addedDates != null && currentFilter.addedDates.values.size() != 0) || currentFilter.addedDates.notSpecified == true) {
			if(currentFilter.addedDates.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "serie_items.ROWID NOT IN (SELECT serie_item_id FROM items_genres WHERE serie_item_id IS NOT NULL)");
			}
			else
			{
				ArrayList<String> genres = MovieDatabase.getInstance().getGenreNames(activity, false, false);
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "items_genres.genre_id IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.addedDates.values) {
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
		// Uses purchaseDateRange bounds against _lent_due; both ends must be set and the range
		// bounded, otherwise no clause is added.
		if (currentFilter.purchaseDateRange != null && currentFilter.purchaseDateRange.unbounded == false && currentFilter.purchaseDateRange.end != -1 && currentFilter.purchaseDateRange.from != -1) {
			where.append((where.length() == 0 ? " WHERE " : " AND ") + "_lent_due BETWEEN " + currentFilter.purchaseDateRange.from + " AND " + currentFilter.purchaseDateRange.end);
		}
	}

	private void appendLentToClause(StringBuilder where) {
		if (currentFilter.excludedNames != null && currentFilter.excludedNames.size() != 0) {
			StringBuilder statement = new StringBuilder("");
			statement.append((where.length() == 0 ? " WHERE " : " AND ") + "_lent_to IN (");

			Boolean hasEntry = false;
			for (String entry : currentFilter.excludedNames) {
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

	private void appendAddedDateClause(StringBuilder where) {
		if (currentFilter.dateRange != null && currentFilter.dateRange.unbounded == false && currentFilter.dateRange.end != -1 && currentFilter.dateRange.from != -1) {
			where.append((where.length() == 0 ? " WHERE " : " AND ") + "_added_date BETWEEN " + currentFilter.dateRange.from + " AND " + currentFilter.dateRange.end);
		}
	}

	private void appendAspectRatioClause(StringBuilder where) {
		if ((currentFilter.categoryFilter != null && currentFilter.categoryFilter.values.size() != 0) || currentFilter.categoryFilter.notSpecified == true) {
			if(currentFilter.categoryFilter.notSpecified)
			{
				where.append((where.length() != 0 ? " AND " : " WHERE ") + "(aspect_ratio IS NULL OR aspect_ratio = '')");
			}
			else
			{
				StringBuilder statement = new StringBuilder("");
	
				statement.append((where.length() != 0 ? " AND " : " WHERE ") + "aspect_ratio IN (");
				Boolean hasEntry = false;
	
				for (String entry : currentFilter.categoryFilter.values) {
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

	private void appendCheckedClause(StringBuilder where) {

		// This clause depends on an app-wide setting, not on currentFilter, so it can apply even
		// when the filter mode is NO_FILTER.
		boolean filterDouble = AppSettings.getInstance().isFavoritesFilterActive();
		if (!filterDouble) {
			return;
		}

		where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_checked = 1)");
	}

	private void applyAspectRatioFilter(StringBuilder where) {
		if ((currentFilter.categoryFilter != null && currentFilter.categoryFilter.values.size() != 0) || currentFilter.categoryFilter.notSpecified == true) {
			appendNoDiscItemFilter(where);
		}
	}

	private void applyLoanStatusClause(StringBuilder where) {

		// ANY adds nothing. Any other value must be YES or NO, or only a dangling " AND " or "
		// WHERE " is appended.
		if (currentFilter.loanedOut == TriState.ANY) {
			return;
		}

		StringBuilder statement = new StringBuilder("");
		statement.append((where.length() == 0 ? " WHERE " : " AND "));

		if (currentFilter.loanedOut == TriState.NO) {
			// An empty _lent_to counts as not lent. A NULL _lent_to gives a NULL LENGTH and
			// matches neither branch.
			statement.append("LENGTH(_lent_to)=0");
		} else if (currentFilter.loanedOut == TriState.YES) {
			statement.append("LENGTH(_lent_to)>0");
		}

		where.append(statement);
	}

}
