package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import java.util.ArrayList;

public class Database {
	private static String serieTypeName = "TVSerie";
	private static String movieTypeName = "MovieTitle";

	private final ArrayList<ListenerEntry> listeners = new ArrayList<Database.ListenerEntry>();
	private SQLiteDatabase database = null;
	
	private Cursor queryItems(boolean boxSetSearch, String filter) {
		// A null filter is treated as empty, which adds no LIKE conditions.
		if (filter == null)
			filter = "";
		
		int sortOrderInt = AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.SortSettings.defaultPosition);
		SortOption sort = SortOption.fromId(sortOrderInt);
		
		// Each COALESCE treats an empty string the same as a missing value, so a blank user
		// override (_title, _sort_title) falls back to the server value. Example: _title '' and
		// title 'Alien' give 'Alien'.
		String baseSelect = "SELECT disc_items.ROWID, _collection_num, id_on_server as _id," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN title='' OR title=null THEN NULL ELSE title END, " +
				"   title) as title," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
				"   title) as original_title," +
				" COALESCE(" +
				"   CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
				"   CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
				"   title) as sort_title," +
			" production_year, disc_item_type_id, is3D, mastered_in_4K, cover_type," +
			" _checked, null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, ifnull(_rating, rating) as rating, running_time, release_date," +
			" 0 as first_aired, 0 as country_first_aired, parental_rating," +
			" _added_date, _lent_to, _lent_due, _notes, _tags, countries.name as country_name" +
			", edition, _location, is_local, local_id, 0 as is_serie, covers_locked, disc_item_types.name as type_name, is_box_set" +
			", '' as language"; 

		// Under the category sort, an empty or missing category is replaced by 'zzzzzzzzzz' so
		// those rows compare after named categories. The other two branches use the same
		// placeholder so the union orders consistently.
		baseSelect += sort == SortOption.CATEGORY ? ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end) as categories_string" : ", group_concat(categories.name) as categories_string";
		
		StringBuilder whereSerieBase = FilterManager.getInstance().buildSecondaryQuery();
		StringBuilder sqlMovie = FilterManager.getInstance().buildListQuery();
		StringBuilder whereMovieBase = FilterManager.getInstance().buildQuery();
		
		// Every condition appended to these builders checks the length first so the first one is
		// prefixed with WHERE and later ones with AND. This depends on the FilterManager builders
		// returning either an empty string or one that already starts with WHERE.
		if (!TextUtils.isEmpty(filter)) {
			whereSerieBase.append(whereSerieBase.length() == 0 ? " WHERE " : " AND ");
			whereSerieBase.append("(original_title LIKE '%" + escapeSql(filter) + "%' OR ");
			whereSerieBase.append("_title LIKE '%" + escapeSql(filter) + "%' OR ");
			whereSerieBase.append("_notes LIKE '%" + escapeSql(filter) + "%' OR ");
			whereSerieBase.append("_tags LIKE '%" + escapeSql(filter) + "%' OR ");
			whereSerieBase.append("title LIKE '%" + escapeSql(filter) + "%')");
			sqlMovie.append(sqlMovie.length() == 0 ? " WHERE " : " AND ");
			sqlMovie.append("title LIKE '%" + escapeSql(filter) + "%'");
		}
		
		StringBuffer querySerie = new StringBuffer();
		StringBuffer fromSerie = new StringBuffer(" FROM serie_items" +
				" LEFT JOIN groups ON serie_items._group_id = groups.ROWID" +
				" LEFT JOIN countries ON countries.ROWID = CASE WHEN country_id IS NOT NULL THEN country_id ELSE country_country_id END" +
				" LEFT JOIN items_genres ON serie_items.ROWID = items_genres.serie_item_id " +
				" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
				" LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID");
		StringBuffer fromMovie = new StringBuffer(" FROM movie_items" +
				" LEFT JOIN groups ON movie_items._group_id = groups.ROWID" +
				" LEFT JOIN production_countries ON movie_items.ROWID = CASE WHEN production_countries.movie_item_id IS NOT NULL THEN production_countries.movie_item_id ELSE country_country_id END" +
				" LEFT JOIN countries ON countries.ROWID = country_country_id" +
				" LEFT JOIN production_companies ON production_companies.movie_item_id = movie_items.ROWID" +
				" LEFT JOIN spoken_languages ON spoken_languages.movie_item_id = movie_items.ROWID" +
				" LEFT JOIN items_genres ON movie_items.ROWID = items_genres.movie_item_id" +
				" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
				" LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID" +
				" LEFT JOIN categories ON categories.movie_item_id = movie_items.ROWID");

		// The "TVSeriesOnDisc" preference defaults to "DiscTitles". In that mode the series branch
		// excludes titles only on a disc item; otherwise the disc branch excludes entries marked
		// work_as_tvseries.
		boolean discTitles = "DiscTitles".equals(AppSettings.getInstance().getPreferences().getString("TVSeriesOnDisc", "DiscTitles"));
		if (discTitles) {
			sqlMovie.append(sqlMovie.length() == 0 ? " WHERE " : " AND ");
			sqlMovie.append("_only_on_disc_item = 0");
		} else {
			whereSerieBase.append(whereSerieBase.length() == 0 ? " WHERE " : " AND ");
			whereSerieBase.append("work_as_tvseries = 0");
		}
			
		{
			boolean nestBoxSets = AppSettings.getInstance().getPreferences().getBoolean("NestDiscTitleBoxSetsSetting", true);
			boolean displayBoxSetItself = AppSettings.getInstance().getPreferences().getBoolean("DisplayBoxSetContainerSetting", true);
			
			// Only the two agreeing combinations of the box-set settings add a condition; when
			// exactly one setting is on, the disc branch is not filtered by box-set state.
			if (nestBoxSets && displayBoxSetItself) { // nested and shown as containers: display the main box set item
				whereSerieBase.append(whereSerieBase.length() == 0 ? " WHERE " : " AND ");
				whereSerieBase.append("(parent_id_on_server = NULL OR is_box_set_parent_in_collection = 0)");
			} else if (!nestBoxSets && !displayBoxSetItself) { // neither nested nor shown as containers: hide all box sets
				whereSerieBase.append(whereSerieBase.length() == 0 ? " WHERE " : " AND ");
				whereSerieBase.append("is_box_set = 0");
			}
		}
			
		StringBuffer queryMovie = new StringBuffer();
		// Movie rows are grouped per movie_items.ROWID because the production_countries,
		// companies, languages, genres and categories joins repeat one movie for each matching
		// row.
		StringBuffer localQuery = new StringBuffer(" GROUP BY movie_items.ROWID ");
		String query;
		if (boxSetSearch) {
			query = buildQuery(querySerie, fromSerie, baseSelect,
					" FROM disc_items" +
					" LEFT JOIN groups ON disc_items._group_id = groups.ROWID" +
					" LEFT JOIN items_genres ON disc_items.ROWID = items_genres.disc_item_id" +
					" LEFT JOIN countries ON countries.ROWID = disc_items.country_id" +
					" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
					" LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID" +
					" LEFT JOIN categories ON categories.disc_item_id = disc_items.ROWID"
					, queryMovie, fromMovie, localQuery, whereSerieBase.toString());
		} else {
			query = baseSelect + " FROM disc_items" +
					" LEFT JOIN groups ON disc_items._group_id = groups.ROWID" +
					" LEFT JOIN items_genres ON disc_items.ROWID = items_genres.disc_item_id" +
					" LEFT JOIN countries ON countries.ROWID = disc_items.country_id" +
					" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
					" LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID" +
					" LEFT JOIN categories ON categories.disc_item_id = disc_items.ROWID"
					+ whereSerieBase + " GROUP BY disc_items.ROWID " + FilterManager.getInstance().buildCategoryHaving();
		}
		
		// With series not shown as disc titles and a box-set search, sort positions 2 to 5, 26 and
		// 27 also restrict the series branch's condition to _only_on_disc_item = 0. This must be
		// appended before selectSerie is built below, because that string reads sqlMovie at the
		// moment it is concatenated.
		if (!discTitles && boxSetSearch && (sortOrderInt >= 2 && sortOrderInt <= 5 || sortOrderInt == 26 || sortOrderInt == 27)) {
			sqlMovie.append(sqlMovie.length() == 0 ? " WHERE " : " AND ");
			sqlMovie.append("_only_on_disc_item = 0");
		}
		
		String selectSerie = "SELECT null, _collection_num, id_on_server as _id," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN title='' OR title=null THEN NULL ELSE title END, " +
				"   title) as title," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN title='' OR title=null THEN NULL ELSE title END, " +
				"   title) as original_title," +
				" COALESCE(" +
				"   CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
				"   CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
				"   title) as sort_title, 0 as production_year," +
				" 10 as disc_item_type_id, 0 as is3D, 0 as mastered_in_4K, null as cover_type," +
				" _checked, null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, ifnull(ifnull(_rating, rating), -1) as rating, running_time," +
				" null as release_date," +
				" first_aired, country_first_aired, country_parental_rating as parental_rating," +
				" _added_date, null as _lent_to, null as _lent_due, null as _notes, null as _tags, countries.name as country_name" +
				", null as edition, null as _location, null as is_local, null as local_id, 1 as is_serie, 0 as covers_locked, '" + serieTypeName + "' as type_name, 0 as is_box_set" +
				", language"
				+ (sort == SortOption.CATEGORY ? ", 'zzzzzzzzzz' as categories_string" : ", '' as categories_string")
				+ querySerie + fromSerie + sqlMovie
				+ " GROUP BY serie_items.ROWID " + FilterManager.getInstance().buildCategoryHavingSummary() + " UNION ALL ";
		
		// The free-text filter is applied to the movie branch only here, after selectSerie has
		// been built, so it does not change the series WHERE clause built from sqlMovie.
		if (!TextUtils.isEmpty(filter)) {
			whereMovieBase.append(whereMovieBase.length() == 0 ? " WHERE " : " AND ");
			whereMovieBase.append("(original_title LIKE '%" + escapeSql(filter) + "%' OR ");
			whereMovieBase.append("_title LIKE '%" + escapeSql(filter) + "%' OR ");
			whereMovieBase.append("_notes LIKE '%" + escapeSql(filter) + "%' OR ");
			whereMovieBase.append("_tags LIKE '%" + escapeSql(filter) + "%' OR ");
			whereMovieBase.append("title LIKE '%" + escapeSql(filter) + "%')");
		}
		
		// Movie rows always get the _only_on_disc_item = 0 condition, whatever the filter or
		// settings, so this branch never returns movie titles flagged as only on a disc item.
		StringBuilder whereMovie = whereMovieBase.append(whereMovieBase.length() == 0 ? " WHERE " : " AND ")
				.append("_only_on_disc_item = 0");
		
		// The final statement is three SELECTs joined by UNION ALL in a fixed order: series first,
		// then movie titles, then disc items. All three must list the same columns in the same
		// order, so a column added to one branch has to be added to the other two at the same
		// position.
		String sql = selectSerie + "SELECT null, _collection_num, id_on_server as _id," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN title='' OR title=null THEN NULL ELSE title END, " +
				"   title) as title," +
				" COALESCE(" +
				"   CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
				"   CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
				"   title) as original_title," +
				" COALESCE(" +
				"   CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
				"   CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
				"   title) as sort_title," +
				" production_year, 11 as disc_item_type_id, 0 as is3D, 0 as mastered_in_4K, null as cover_type, _checked, _type, groups.name_internal as groups, replace(group_concat(DISTINCT genres.name), ',', ', ') as genres, ifnull(ifnull(_rating, rating), -1) as rating, running_time, country_release_date as release_date," +
				" 0 as first_aired, 0 as country_first_aired, country_parental_rating as parental_rating, _added_date, _lent_to, _lent_due, _notes, _tags, CASE WHEN production_countries.name IS NOT NULL THEN replace(group_concat(DISTINCT production_countries.name), ',', ', ') ELSE countries.name END as country_name, null as edition, _location, null as is_local, null as local_id, 0 as is_serie, 0 as covers_locked, '" + movieTypeName + "' as type_name, 0 as is_box_set" +
				", language"
				+ (sort == SortOption.CATEGORY ? ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end) as categories_string" : ", group_concat(case when categories.name = '' then '' else ifnull(categories.name, '') end) as categories_string")
				+ queryMovie + fromMovie + whereMovie + localQuery
				+ " " + FilterManager.getInstance().buildCategoryHavingSummary() + " UNION ALL " + query;

		// The query runs under this object's lock so a concurrent change to database cannot swap
		// it mid-call; when database is null the method returns null rather than a cursor, so
		// callers must handle null.
		synchronized (this) {
			Cursor cursor = null;
			if (database != null) {
				cursor = database.rawQuery(sql, null);
			}
			return cursor;
		}
	}
	
}
