package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;

public class MovieDatabase
{
	static private String serieTypeName = "TVSerie";
	static private String movieLabel = "Movie";

	private final ArrayList<ListenerEntry> listeners = new ArrayList<>();
	
	public enum SortDirection {
		/**
		 * UNDEFINED is what fromId returns for unknown ids. It has no icon and an empty keyword,
		 * and buildQuery adds no ORDER BY clause for it.
		 */
		UNDEFINED(-1, -1, -1, ""),
		ASCENDING(0, R.attr.ic_sort_asc_drawable, 0, "asc"), 
		DESCENDING(1, R.attr.ic_sort_desc_drawable, 1, "desc");
		
		public final int id;
		public final String keyword;
		public final int iconRes;
		public final int directionCode;

		SortDirection(int id, int iconRes, int directionCode, String keyword) {
			this.id = id;
			this.keyword = keyword;
			this.iconRes = iconRes;
			this.directionCode = directionCode;
		}

		/**
		 * Linear scan over the three values; any id other than 0 or 1 yields UNDEFINED, never
		 * null.
		 */
		public static SortDirection fromId(int intSortOrder) {
			for (SortDirection sortType : values()) {
				if (sortType.id == intSortOrder) {
					return sortType;
				}
			}
			return UNDEFINED;
		}
	}

	@SuppressWarnings("StringBufferReplaceableByString")
	private String buildQuery(StringBuffer serieFullQuery, StringBuffer serieSubQuery, String discSerieColumns, String discSerieJoins, StringBuffer discTitleColumns, StringBuffer tList, StringBuffer pList, String whereClause)
	{
		SharedPreferences sharedPref = AppSettings.getInstance().getPreferences();
		boolean dontUseSortTitle = sharedPref.getBoolean("DontUseSortTitleSetting", false);		
		boolean preferOriginalTitle = sharedPref.getBoolean("PreferOriginalTitleSetting", false);

		SortOption sortType = SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));
		// An unknown stored id maps to UNDEFINED; in that case the app's default sort field is
		// used.
		if (sortType == SortOption.UNDEFINED) {
			// If user has not set a preference, use best selection for default
			sortType = AppSettings.defaultSortField;
		}
		SortDirection sortOrder = SortDirection.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_direction_option", AppSettings.defaultSortOrder.id));
		// Without a valid stored direction, the chosen field's own default direction is used, so
		// different fields can default to different directions.
		if (sortOrder == SortDirection.UNDEFINED) {
			// If User has not set a preference, use default
			sortOrder = sortType.sortOrder;
		}

		String selectionQuery = "";
		// Grouping by disc row collapses the many rows that one-to-many joins produce. Sorts that
		// add such joins extend this grouping with the joined ROWID.
		String groupBy = " GROUP BY disc_items.ROWID";
		String sortTitle = "sort_title";
		switch (sortOrder) {
			case ASCENDING:
				switch (sortType) {
					case TITLE:
						if (preferOriginalTitle) {
							selectionQuery = " ORDER BY original_title COLLATE LOCALIZED ASC";
						} else {
							if (dontUseSortTitle) {
								sortTitle = "title";
							}
							selectionQuery = " ORDER BY " + sortTitle + " COLLATE LOCALIZED ASC";
						}
						break;
					case COLLECTION_NUM:
						selectionQuery = " ORDER BY _collection_num ASC";
						break;
					case RATING:
						// Unrated rows (rating 0 or missing) get '10000', so in ascending order
						// they come after every rated row instead of first. The same expression
						// goes into all three column lists so each part of the combined query
						// exposes a sort_rating column.
						serieFullQuery.append(", case when ifnull(_rating, rating) > 0.0 then ifnull(_rating, rating) else '10000' end as sort_rating");
						discSerieColumns += ", case when ifnull(_rating, rating) > 0.0 then ifnull(_rating, rating) else  '10000' end as sort_rating";
						discTitleColumns.append(", case when ifnull(_rating, rating) > 0.0 then ifnull(_rating, rating) else '10000' end as sort_rating");
						selectionQuery = " ORDER BY sort_rating ASC";
						break;
					case PRODUCTION_YEAR:
						serieFullQuery.append(", '10000' as sort_production_year");
						// Years of 0 or 1900 count as unknown and get '10000', so they sort after
						// real years in ascending order. Series rows have no year and always get
						// '10000'.
						discSerieColumns += ", case when production_year = '0' or production_year = '1900' then '10000' else production_year end as sort_production_year";
						discTitleColumns.append(", case when production_year = '0' or production_year = '1900' then '10000' else production_year end as sort_production_year");
						selectionQuery = " ORDER BY sort_production_year ASC";
						break;
					case RUNNING_TIME:
						serieFullQuery.append(", case when running_time = '0' then '10000' else running_time end as sort_running_time");
						discSerieColumns += ", case when running_time = '0' then '10000' else running_time end as sort_running_time";
						discTitleColumns.append(", case when running_time <= '0' then '10000' else running_time end as sort_running_time");
						selectionQuery = " ORDER BY sort_running_time ASC";
						break;
					case PARENTAL_RATING:
						// For -1 or 0, '10000' + value stays near 10000 (for example -1 gives 9999
						// and 0 gives 10000), so unset ratings go last while keeping -1 ahead of
						// 0.
						serieFullQuery.append(", case when country_parental_rating = '-1' or country_parental_rating = '0' then '10000' + country_parental_rating else country_parental_rating end as sort_parental_rating");
						discSerieColumns += ", case when parental_rating = '-1' or parental_rating = '0' then '10000' + parental_rating else parental_rating end as sort_parental_rating";
						discTitleColumns.append(", case when country_parental_rating = '-1' or country_parental_rating = '0' then '10000' + country_parental_rating else country_parental_rating end as sort_parental_rating");
						selectionQuery = " ORDER BY sort_parental_rating ASC, country_name ASC";
						break;
					case RELEASE_DATE:
						// Series rows and undated discs or titles get this large constant, so in
						// ascending order they come after every real release date.
						serieFullQuery.append(", '4102434000000' as sort_release_date");
						discSerieColumns += ", case when release_date = 0 then '4102434000000' else release_date end as sort_release_date";
						// Title dates can also be an empty string, so both 0 and '' count as
						// missing here.
						discTitleColumns.append(", case when country_release_date = 0 or country_release_date = '' then '4102434000000' else country_release_date end as sort_release_date");
						selectionQuery = " ORDER BY sort_release_date ASC";
						break;
					case ADDED_DATE:
						selectionQuery = " ORDER BY _added_date ASC";
						break;
					case WATCHED_DATE:
						// Each watched event adds its own row through the LEFT JOIN. Adding
						// watched_events.ROWID to the grouping keeps one output row per event
						// instead of folding all of an item's events into one.
						serieFullQuery.append(", '4102434000000' as watched_date");
						discSerieColumns += ", ifnull(watched_events.date, '4102434000000') as watched_date";
						// The watched_events join is only added for this sort, so watched_date
						// exists only when sorting by watched date.
						discSerieJoins += " LEFT JOIN watched_events ON watched_events.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", ifnull(watched_events.date, '4102434000000') as watched_date");
						tList.append(" LEFT JOIN watched_events ON watched_events.movie_item_id = movie_items.ROWID");
						pList.append(", watched_events.ROWID");
						groupBy += ", watched_events.ROWID";
						selectionQuery = " ORDER BY watched_date ASC";
						break;
					case GENRES:
						// 'zzzzzzzzzz' stands in for a missing name so that, with LOCALIZED
						// collation, items without a genre come after named ones in ascending
						// order. The same filler is used for category, director, country, media
						// type and studio.
						serieFullQuery.append(", all_genres, ifnull(genres.localized_name, 'zzzzzzzzzz') as localized_genre");
						// The subquery builds one comma-separated all_genres string per series.
						// The outer join to items_genres still yields one row per genre, which is
						// kept by grouping on items_genres.ROWID.
						serieSubQuery.append(" LEFT JOIN (SELECT serie_item_id as si, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY si)  ON si = serie_items.ROWID");
						discSerieColumns += ", all_genres, ifnull(genres.localized_name, 'zzzzzzzzzz') as localized_genre";
						discSerieJoins += " LEFT JOIN (SELECT disc_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY ti)  ON ti = disc_items.ROWID";
						discTitleColumns.append(", all_genres, ifnull(genres.localized_name, 'zzzzzzzzzz') as localized_genre");
						tList.append(" LEFT JOIN (SELECT movie_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY ti)  ON ti = movie_items.ROWID");
						pList.append(", items_genres.ROWID");
						groupBy += ", items_genres.ROWID";
						selectionQuery = " ORDER BY localized_genre COLLATE LOCALIZED ASC";
						break;
					case CATEGORY:
						serieFullQuery.append(", 'zzzzzzzzzz' as category");
						discSerieColumns += ", case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end as category";
						discTitleColumns.append(", case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end as category");
						pList.append(", categories.ROWID");
						groupBy += ", categories.ROWID";
						selectionQuery = " ORDER BY category COLLATE LOCALIZED ASC";
						break;
					case DIRECTOR:
						serieFullQuery.append(", ifnull(persons.name, 'zzzzzzzzzz') as director");
						// Only persons with type '2' are joined, so this sort uses that person
						// type alone.
						serieSubQuery.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.serie_item_id = serie_items.ROWID");
						discSerieColumns += ", ifnull(persons.name, 'zzzzzzzzzz') as director";
						discSerieJoins += " LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", ifnull(persons.name, 'zzzzzzzzzz') as director");
						tList.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.movie_item_id = movie_items.ROWID");
						// This replaces the disc_items.ROWID grouping rather than extending it, so
						// output rows follow director rows from persons.
						groupBy = " GROUP BY persons.ROWID";
						selectionQuery = " ORDER BY director COLLATE LOCALIZED ASC";
						break;
					case DISC_TYPE:
						selectionQuery = " ORDER BY disc_item_types.name ASC";
						break;
					case GROUPS:
						serieFullQuery.append(", groups.localized_name as localized_group");
						discSerieColumns += ", groups.localized_name as localized_group";
						discTitleColumns.append(", groups.localized_name as localized_group");
						selectionQuery = " ORDER BY localized_group COLLATE LOCALIZED ASC";
						break;
					case COUNTRY:
						serieFullQuery.append(", ifnull(countries.localized_name, 'zzzzzzzzzz') as localized_country");
						discSerieColumns += ", ifnull(countries.localized_name, 'zzzzzzzzzz') as localized_country";
						discTitleColumns.append(", ifnull(countries.localized_name, 'zzzzzzzzzz') as localized_country");
						selectionQuery = " ORDER BY localized_country COLLATE LOCALIZED ASC";
						break;
					case MEDIA_TYPES:
						// Series and titles get fixed labels from serieTypeName and movieLabel.
						// Only discs take their localized name from the media_types join.
						serieFullQuery.append(", '" + serieTypeName + "' as localized_media_type");
						discSerieColumns += ", ifnull(media_types.localized_name, 'zzzzzzzzzz') as localized_media_type";
						discSerieJoins += " LEFT JOIN media_types ON media_type = media_types.name";
						discTitleColumns.append(", '" + movieLabel + "' as localized_media_type");
						selectionQuery = " ORDER BY localized_media_type COLLATE LOCALIZED ASC";
						break;
					case STUDIOS:
						serieFullQuery.append(", 'zzzzzzzzzz' as studio");
						discSerieColumns += ", ifnull(studios.name, 'zzzzzzzzzz') as studio";
						discSerieJoins += " LEFT JOIN studios ON studios.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", 'zzzzzzzzzz' as studio");
						groupBy += ", studios.ROWID";
						selectionQuery = " ORDER BY studio COLLATE LOCALIZED ASC";
						break;
					default:
						break;
				}
				break;
			case DESCENDING:
				switch (sortType) {
					case TITLE:
						if (preferOriginalTitle) {
							selectionQuery = " ORDER BY original_title COLLATE LOCALIZED DESC";
						} else {
							if (dontUseSortTitle) {
								sortTitle = "title";
							}
							selectionQuery = " ORDER BY " + sortTitle + " COLLATE LOCALIZED DESC";
						}
						break;
					case COLLECTION_NUM:
						selectionQuery = " ORDER BY _collection_num DESC";
						break;
					case RATING:
						// Descending sorts mostly order on the raw column without filler values.
						// Rows with missing values then fall wherever SQLite places those values
						// for DESC.
						selectionQuery = " ORDER BY rating DESC";
						break;
					case PRODUCTION_YEAR:
						selectionQuery = " ORDER BY production_year DESC";
						break;
					case RUNNING_TIME:
						selectionQuery = " ORDER BY running_time DESC";
						break;
					case PARENTAL_RATING:
						selectionQuery = " ORDER BY parental_rating DESC, country_name ASC";
						break;
					case RELEASE_DATE:
						// In descending order, undated rows get null instead of the large
						// constant, so they are not placed first.
						serieFullQuery.append(", " + "null" + " as sort_release_date");
						discSerieColumns += ", case when release_date = 0 then " + "null" + " else release_date end as sort_release_date";
						discTitleColumns.append(", case when country_release_date = 0 or country_release_date = '' then " + "null" + " else country_release_date end as sort_release_date");
						selectionQuery = " ORDER BY sort_release_date DESC";
						break;
					case ADDED_DATE:
						selectionQuery = " ORDER BY _added_date DESC";
						break;
					case WATCHED_DATE:
						serieFullQuery.append(", null as watched_date");
						discSerieColumns += ", watched_events.date as watched_date";
						discSerieJoins += " LEFT JOIN watched_events ON watched_events.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", watched_events.date as watched_date");
						tList.append(" LEFT JOIN watched_events ON watched_events.movie_item_id = movie_items.ROWID");
						pList.append(", watched_events.ROWID");
						groupBy += ", watched_events.ROWID";
						selectionQuery = " ORDER BY watched_events.date DESC";
						break;
					case GENRES:
						serieFullQuery.append(", all_genres, genres.localized_name as localized_genre");
						serieSubQuery.append(" LEFT JOIN (SELECT serie_item_id as si, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY si)  ON si = serie_items.ROWID");
						discSerieColumns += ", all_genres, genres.localized_name as localized_genre";
						discSerieJoins += " LEFT JOIN (SELECT disc_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY ti)  ON ti = disc_items.ROWID";
						discTitleColumns.append(", all_genres, genres.localized_name as localized_genre");
						tList.append(" LEFT JOIN (SELECT movie_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres LEFT JOIN genres ON items_genres.genre_id = genres.ROWID GROUP BY ti)  ON ti = movie_items.ROWID");
						pList.append(", items_genres.ROWID");
						groupBy += ", items_genres.ROWID";
						selectionQuery = " ORDER BY localized_genre COLLATE LOCALIZED DESC";
						break;
					case CATEGORY:
						serieFullQuery.append(", '' as category");
						// In this branch the disc column list adds categories.name without the
						// "category" alias, and the ORDER BY uses categories.name.
						discSerieColumns += ", categories.name";
						discTitleColumns.append(", case when categories.name = '' then '' else ifnull(categories.name, '') end as category");
						pList.append(", categories.ROWID");
						groupBy += ", categories.ROWID";
						selectionQuery = " ORDER BY categories.name COLLATE LOCALIZED DESC";
						break;
					case DIRECTOR:
						serieFullQuery.append(", persons.name as director");
						serieSubQuery.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.serie_item_id = serie_items.ROWID");
						discSerieColumns += ", persons.name as director";
						discSerieJoins += " LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", persons.name as director");
						tList.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons ON persons.movie_item_id = movie_items.ROWID");
						groupBy = " GROUP BY persons.ROWID";
						selectionQuery = " ORDER BY director COLLATE LOCALIZED DESC";
						break;
					case DISC_TYPE:
						selectionQuery = " ORDER BY disc_item_types.name DESC";
						break;
					case GROUPS:
						serieFullQuery.append(", groups.localized_name as localized_group");
						discSerieColumns += ", groups.localized_name as localized_group";
						discTitleColumns.append(", groups.localized_name as localized_group");
						selectionQuery = " ORDER BY localized_group COLLATE LOCALIZED DESC";
						break;
					case COUNTRY:
						serieFullQuery.append(", countries.localized_name as localized_country");
						discSerieColumns += ", countries.localized_name as localized_country";
						discTitleColumns.append(", countries.localized_name as localized_country");
						selectionQuery = " ORDER BY localized_country COLLATE LOCALIZED DESC";
						break;
					case MEDIA_TYPES:
						serieFullQuery.append(", '" + serieTypeName + "' as localized_media_type");
						discSerieColumns += ", media_types.localized_name as localized_media_type";
						discSerieJoins += " LEFT JOIN media_types ON media_type = media_types.name";
						discTitleColumns.append(", '" + movieLabel + "' as localized_media_type");
						selectionQuery = " ORDER BY localized_media_type COLLATE LOCALIZED DESC";
						break;
					case STUDIOS:
						serieFullQuery.append(", null as studio");
						discSerieColumns += ", studios.name as studio";
						discSerieJoins += " LEFT JOIN studios ON studios.disc_item_id = disc_items.ROWID";
						discTitleColumns.append(", null as studio");
						groupBy += ", studios.ROWID";
						selectionQuery = " ORDER BY studio COLLATE LOCALIZED DESC";
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		String finalSelectionQuery;
		// Title sorts already order by the title column. Every other sort adds an ascending title
		// tiebreak, so items with equal keys keep a stable order.
		if (sortType == SortOption.TITLE) {
			finalSelectionQuery = selectionQuery;
		} else {
			// Secondary ordering by title for every other sort field
			finalSelectionQuery = selectionQuery + ", " + (dontUseSortTitle ? "title" : sortTitle) + " COLLATE LOCALIZED ASC";
		}
		// The pieces join in a fixed order: columns, joins, where clause, GROUP BY, the category
		// HAVING from FilterManager, then ORDER BY. The HAVING must follow the GROUP BY, and ORDER
		// BY must come last, or the SQL is invalid.
		return discSerieColumns + discSerieJoins + whereClause + groupBy + " " + FilterManager.getInstance().buildCategoryHaving() + " " + finalSelectionQuery;
	}

	/**
	 * Runs every statement in the string-array resource inside one transaction, under this
	 * object's lock, so concurrent calls do not interleave. When db is null nothing is run.
	 */
	private void executeSqlResource(Context context, SQLiteDatabase db, int id)
	{
		String[] reset_queries = context.getResources().getStringArray(id);
		synchronized (this) {
			if (db != null) {
				db.beginTransaction();
				try {
					for (String query : reset_queries) {
						db.execSQL(query);
					}
					// The transaction is marked successful only after every statement has run. If
					// any statement throws, endTransaction rolls back all of them.
					db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					db.endTransaction();
				}
			}
		}
	}
}
