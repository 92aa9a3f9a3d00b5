package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import app.billing.PurchaseManager;
import app.movies.model.Edition;
import app.movies.model.MenuEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Database {
	static public interface ProgressListener2 extends BaseListener {
		void onError2(String description);
		void onSyncStarted();
		void onProgress(int progress);
		void onPosterProgress(int current, int max);
		void onSyncFinished();
	}

	static public enum ItemType2 {
		UNDEFINED,
		DISC,
		MOVIE,
		TV_SERIES,
		TV_SERIES_EPISODE,
		TRAILER
	}

	static public enum ImageType {
		UNDEFINED(""),

		FRONT_COVER("front"),
		BACK_COVER("back"),
		/**
		 * POSTER shares the value "front" with FRONT_COVER, so the value alone cannot tell the two
		 * apart.
		 */
		POSTER("front"),
		BACKDROP("backdrop");

		private ImageType(String value) {
			this.value = value;
		}
		
		@SuppressWarnings("unused")
		public final String value;
	}

	static public enum ImageSize {
		UNDEFINED(""),

		/**
		 * Thumbnail image.
		 */
		THUMB("0"),

        /**
         * The size codes do not follow declaration order: BIG_THUMB is "3" though it comes before
         * MEDIUM ("1") and FULL_SIZE ("2").
         */
        BIG_THUMB("3"),

		/**
		 * Medium size image.
		 */
		MEDIUM("1"),

		/**
		 * Full size image.
		 */
		FULL_SIZE("2");

		private ImageSize(String value) {
			this.value = value;
		}

		public final String value;
	}

	static public enum AudioChannels {
		UNDEFINED(""),

		_1_0("1.0"),
		_2_0("2.0"),
		_2_0_MONO("2.0 (Mono)"),
		_3_0("3.0"),
		_3_0_MONO("3.0 (Mono)"),
		_4_0("4.0"),
		_5_1("5.1"),
		_6_1("6.1"),
		_7_1("7.1"),
		_8_0("8.0"),
		_8_1("8.1"),
		_9_0("9.0"),
		_9_1("9.1"),
		_10_0("10.0"),
		_10_1("10.1"),
		_11_0("11.0"),
		_11_1("11.1"),
		_13_0("13.0"),
		_13_1("13.1");

		private AudioChannels(String label) {
			this.label = label;;
		}


		public final String label;

		/**
		 * Labels are matched exactly and case-sensitively; an unknown or null label gives
		 * UNDEFINED, and a null never throws because equals is called on the constant's label.
		 */
		static public AudioChannels fromLabel(String label) {
			for (AudioChannels channels : AudioChannels.values()) {
				if (channels.label.equals(label)) {
					return channels;
				}
			}
			return UNDEFINED;
		}

	}

	static public class DisplayOptions {
		public boolean showCovers = true;
		public boolean checkForUpdates = true;
		public boolean showRatings = true;
		public boolean coverSizeChanged = false;
		public boolean compact = false;
		public boolean addItem = false;
		public boolean backgroundSync = false;
		public String errorMessage = "";
		public boolean showHidden = false;
	}

	private static String connectionFailedPrompt = "error_connection_failed_prompt";
	static private String storageProblemKey = "problem_storage";
	static private Database instance = null;

	private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
	private SQLiteDatabase database = null;
	private String filter = "";

	private boolean syncing = false;

	private boolean cancelled = false;
	private boolean busy = false;


	public Cursor querySerieItem(String idOnServer) {
		String sql = "SELECT " +
				"serie_items.ROWID as id, " +
				"id_on_server, " +
				"title, " +
				"description, " +
                "status, " +
                "network, " +
				"rating, " +
				"running_time, " +
                "disc_running_time, " +
				"language, " +
				"countries.name as country_name, " +
				"countries_countries.name as country_country_name, " +
				"first_aired, " +
				"air_time, " +
				"_rating, " +
				"_collection_num, " +
				"_notes, " +
				"_tags, " +
				"_title, " +
				"_sort_title, " +
				"_exclude_online_collection, " +
				"_invisible_to_friends, " +
				"_type, " +
				"neutral_fields, " +
				"en_fields, " +
				"country_running_time, " +
				"country_status, " +
				"country_network, " +
				"country_first_aired, " +
				"country_air_time, " +
				"country_air_day, " +
				"country_parental_rating, " +
				"group_concat(genres.name, ', ') as " + "genres, " +
				"remotes.id as imdb_id, " +
				"groups.name_internal as group_name, " +
				"_only_on_disc_item " +

				"FROM serie_items " +

				"LEFT JOIN groups ON groups.ROWID = serie_items._group_id " +
				"LEFT JOIN countries ON countries.ROWID = serie_items.country_id " +
				"LEFT JOIN countries countries_countries ON countries_countries.ROWID = serie_items.country_country_id " +
				"LEFT JOIN items_genres ON items_genres.serie_item_id = serie_items.ROWID " +
				"LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " +
				"LEFT JOIN remotes ON remotes.serie_item_id = serie_items.ROWID AND remotes.name = 'IMDB' " +
				"WHERE id_on_server = ?";

		String[] selectionArgs = new String[] {
			idOnServer
		};

		Cursor cursor = null;

		// The lock covers only the query call; the returned cursor is read outside it, and the
		// caller is responsible for closing it.
		synchronized (this) {
			if (null != database)
			{
				// Null is returned when no database is open, so callers must check before reading.
				cursor = database.rawQuery(sql, selectionArgs);
			}
		}

		return cursor;
	}

	/**
	 * The parameter is compared with studios.disc_item_id; despite its name it is matched against
	 * that column, not against a server id.
	 */
	public Cursor findStudios(String idOnServer) {
		String sql =
				"SELECT name " +
						"FROM studios " +
						"WHERE disc_item_id = ?";

		String[] selectionArgs = new String[] {
				idOnServer
		};

		Cursor cursor = null;

		synchronized (this) {
			if (null != database)
			{
				cursor = database.rawQuery(sql, selectionArgs);
			}
		}

		return cursor;
	}

	public Cursor findSubtitles(String idOnServer) {
		String sql =
				"SELECT name " +
						"FROM subtitles " +
						"WHERE disc_item_id = ?";

		String[] selectionArgs = new String[] {
				idOnServer
		};

		Cursor cursor = null;

		synchronized (this) {
			if (null != database)
			{
				cursor = database.rawQuery(sql, selectionArgs);
			}
		}

		return cursor;
	}

	private ArrayList<HashMap<String, String>> listDiscItems() {
		ArrayList<HashMap<String, String>> ret = new ArrayList<>();

		Cursor cursor = null;
		synchronized (this) {
			String query = "select _collection_num, title, barcode, disc_item_types.name as type, production_year, imdb_id, running_time, (select name from persons where persons.disc_item_id=disc_items.ROWID and type=2) as director, group_concat(persons.name) as actors from disc_items " +
					"left join disc_item_types on disc_item_type_id=disc_item_types.ROWID " +
					"left join persons on disc_items.ROWID=disc_item_id " +
					"group by disc_items.ROWID";
			cursor = database.rawQuery(query, null);
		}
		if (cursor != null) {
			int count = cursor.getColumnCount();

			while(cursor.moveToNext())
			{
				HashMap<String, String> item = new HashMap<>();
				for (int i = 0; i < count; i++) {
					item.put(cursor.getColumnName(i), cursor.getString(i));
				}
				// Fixed columns are added so disc, movie and serie rows share one set of keys,
				// with the values not shown left empty.
				item.put("collection_item_type", "Disc Title");
				item.put("episodes_count", "");
				ret.add(item);
			}
			cursor.close();
		}
		return ret;
	}

	private ArrayList<HashMap<String, String>> listMovieItems() {
		ArrayList<HashMap<String, String>> ret = new ArrayList<>();

		Cursor cursor = null;
		synchronized (this) {
			String query = "select _collection_num, title, production_year, (select id from remotes where remotes.movie_item_id=movie_items.ROWID and name='IMDB') as imdb_id, running_time, (select name from persons where persons.movie_item_id=movie_items.ROWID and type=2) as director, group_concat(persons.name) as actors from movie_items " +
					"left join persons on movie_items.ROWID=movie_item_id " +
					"where _only_on_disc_item=0 " +
					"group by movie_items.ROWID";
			cursor = database.rawQuery(query, null);
		}

		if (cursor != null) {
			int count = cursor.getColumnCount();

			while(cursor.moveToNext())
			{
				HashMap<String, String> item = new HashMap<>();
				for (int i = 0; i < count; i++) {
					item.put(cursor.getColumnName(i), cursor.getString(i));
				}

				item.put("collection_item_type", "Movie");
				// Movies have no barcode or disc type, so these keys are filled with empty strings
				// to match the disc rows.
				item.put("barcode", "");
				item.put("type", "");
				item.put("episodes_count", "");

				ret.add(item);
			}
			cursor.close();
		}
		return ret;
	}

	private String getLastSerieItemId() {
		// "0" is returned only when the query finds no row; on an empty table MAX gives NULL, so
		// the result is null rather than "0".
		String ret = "0";
		Cursor cursor = database.rawQuery(
				"SELECT Max(ROWID) as id from serie_items",
				null);

		if (cursor.moveToNext()) {
			ret = cursor.getString(cursor.getColumnIndex("id"));
			// The cursor is closed only when a row was read.
			cursor.close();
		}
		return ret;
	}

	private HashMap<String, HashMap<String, String>> getMovieSyncStates() {
		HashMap<String, HashMap<String, String>> ret = new HashMap<>();
		String query =
				"SELECT " +
				"id_on_server, " +
				"_data_changed, " +
				"data_changed, " +
				"country_data_changed, " +
				"country_data_changed_neutral, " +
				"language_data_changed, " +
				"language_data_changed_en, " +
				"en_fields, " +
                "language, " +
				"countries.name as country_country_name " +
				"FROM movie_items " +
				"LEFT JOIN countries ON countries.rowid = movie_items.country_country_id " +
		        "GROUP BY movie_items.rowid";

		Cursor cursor = null;
		synchronized (this) {
			if (null != database) {
				cursor = database.rawQuery(query, null);
			}
		}

		if (cursor != null) {
			int serverIdIndex = cursor.getColumnIndex("id_on_server");
			int personalIndex = cursor.getColumnIndex("_data_changed");
			int dataIndex = cursor.getColumnIndex("data_changed");
			int countryChangedIndex = cursor.getColumnIndex("country_data_changed");
			int neutralChangedIndex = cursor.getColumnIndex("country_data_changed_neutral");
			int languageChangedIndex = cursor.getColumnIndex("language_data_changed");
			int languageChangedEnIndex = cursor.getColumnIndex("language_data_changed_en");
			int enFieldsIndex = cursor.getColumnIndex("en_fields");
			int languageIndex = cursor.getColumnIndex("language");
			int countryNameIndex = cursor.getColumnIndex("country_country_name");

			while(cursor.moveToNext())
			{
				HashMap<String, String> item = new HashMap<>();
				item.put("id_on_server", cursor.getString(serverIdIndex));

				item.put("_data_changed", cursor.getString(personalIndex));
				item.put("data_changed", cursor.getString(dataIndex));
				item.put("country_data_changed", cursor.getString(countryChangedIndex));
				item.put("country_data_changed_neutral", cursor.getString(neutralChangedIndex));
				item.put("language_data_changed", cursor.getString(languageChangedIndex));
				item.put("language_data_changed_en", cursor.getString(languageChangedEnIndex));
				item.put("en_fields", cursor.getString(enFieldsIndex));
				item.put("language", cursor.getString(languageIndex));
				String countryName = cursor.getString(countryNameIndex);
				// Items without a linked country are reported under the label "Neutral", so a
				// country name is never null in the result.
				item.put("country_country_name",  countryName != null ? countryName : "Neutral");

				// The map is keyed by server id, so if two rows share an id only the last one read
				// is kept.
				ret.put(cursor.getString(serverIdIndex), item);
			}
			cursor.close();
		}
		return ret;
	}

	private HashMap<String, HashMap<String, String>> getDiscSyncStates() {
		HashMap<String, HashMap<String, String>> ret = new HashMap<>();
		String query =
				"SELECT " +
				"id_on_server, " +
				"_data_changed, " +
				"data_changed, " +
				"covers_changed, " +
				"data_locked, " +
				"covers_locked " +
				"FROM disc_items " +
				"WHERE is_local = 0"; // Only sync items from server

		Cursor cursor = null;
		synchronized (this) {
			if (null != database) {
				cursor = database.rawQuery(query, null);
			}
		}

		if (cursor != null) {
			int serverIdIndex = cursor.getColumnIndex("id_on_server");
			int personalIndex = cursor.getColumnIndex("_data_changed");
			int dataIndex = cursor.getColumnIndex("data_changed");
			int coversIndex = cursor.getColumnIndex("covers_changed");
			int dataLockedIndex = cursor.getColumnIndex("data_locked");
			int coversLockedIndex = cursor.getColumnIndex("covers_locked");

			while(cursor.moveToNext())
			{
				HashMap<String, String> item = new HashMap<>();
				// The disc states use different key names from the movie states, so callers cannot
				// read both with the same keys.
				item.put("ID", cursor.getString(serverIdIndex));
				item.put("PersonalDataChanged", cursor.getString(personalIndex));
				item.put("DataChanged", cursor.getString(dataIndex));
				item.put("CoversChanged", cursor.getString(coversIndex));
				item.put("DataLocked", cursor.getString(dataLockedIndex));
				item.put("CoversLocked", cursor.getString(coversLockedIndex));

				ret.put(cursor.getString(serverIdIndex), item);
			}
			cursor.close();
		}
		return ret;
	}

	public ArrayList<Edition> findEpisodes(String idOnServer) {
		return getWatchedEvents(idOnServer, "episode_item_id");
	}

	public void startSynchronizing(final Context context, final boolean fullSync) {
		syncing = true;
		cancelled = false;

		// Access is checked once on the calling thread and the result is passed into the sync as
		// the third argument.
		final boolean full = PurchaseManager.getInstance().checkAccess(context, true);

		// The sync runs on its own thread so the caller returns at once; listeners are told about
		// the start from that thread, not the caller's.
		Thread dbThread = new Thread(null, new Runnable() {
			@Override
			public void run() {
				// Listeners are iterated under the list's lock so the list cannot change during
				// the callbacks; disabled entries and listeners that are not ProgressListener2 are
				// skipped.
				synchronized (listeners) {
					for (ListenerEntry entry : listeners) {
						if (entry.enabled && (entry.listener instanceof ProgressListener2)) {
							((ProgressListener2)entry.listener).onSyncStarted();
						}
					}
				}

				try {
					syncAll(true, fullSync, full);

				} catch (Exception e) {
					syncing = false;
				}
			}
		}, "MyMoviesDbManager.startSynchronizingCollection()");
		dbThread.start();
	}

	public ArrayList<String> getDigitalCopyNames(String discItemId) {
		ArrayList<String> ret = new ArrayList<>();

		String query =
			"SELECT name_internal " +
			"FROM digital_copies " +
			"WHERE ROWID IN (SELECT digital_copy_id FROM disc_items_digital_copies WHERE disc_item_id = ?)";

		String[] selectionArgs = new String[] {
				discItemId
		};

		Cursor cursor = null;
		synchronized (this) {
			if (null != database) {
				cursor = database.rawQuery(query, selectionArgs);
			}
		}

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String copy = cursor.getString(cursor.getColumnIndex("name_internal"));
				ret.add(copy);
			}
			cursor.close();
		}

		return ret;
	}

	public MenuEntry findBoxSet(String idOnServer) {
		MenuEntry ret = null;
		Cursor cursor = queryDiscItem(idOnServer);

		if (cursor != null) {
			// An id with no matching row closes the cursor and returns null; a null cursor also
			// ends in null.
			if (cursor.moveToNext()) {
				ret = new MenuEntry(cursor.getString(cursor.getColumnIndex("id_on_server")));
				ret.setLabel(cursor.getString(cursor.getColumnIndex("parent_id_on_server")));
				ret.setSelected(cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1);
				ret.setChecked(cursor.getInt(cursor.getColumnIndex("is_box_set_on_server")) == 1);
				ret.setHidden(cursor.getInt(cursor.getColumnIndex("is_box_set_parent_in_collection")) == 1);
				ret.setUrl(cursor.getString(cursor.getColumnIndex("group_name")));
				// The parent cursor is closed before the variable is reused for the children
				// query, so both cursors are closed.
				cursor.close();

				HashMap<String, String> filters = new HashMap<>();
				// Children are the disc items whose parent_id_on_server equals this item's server
				// id, and they carry the same fields as the parent entry.
				filters.put("parent_id_on_server", ret.getKey());
				cursor = queryDiscItems(filters);

				if (cursor != null) {
					ArrayList<MenuEntry> children = new ArrayList<>();
					while (cursor.moveToNext()) {
						MenuEntry child = new MenuEntry(cursor.getString(cursor.getColumnIndex("id_on_server")));
						child.setLabel(cursor.getString(cursor.getColumnIndex("parent_id_on_server")));
						child.setSelected(cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1);
						child.setChecked(cursor.getInt(cursor.getColumnIndex("is_box_set_on_server")) == 1);
						child.setHidden(cursor.getInt(cursor.getColumnIndex("is_box_set_parent_in_collection")) == 1);
						child.setUrl(cursor.getString(cursor.getColumnIndex("group_name")));
						children.add(child);
					}

					ret.setChildren(children);

					cursor.close();
				}
			} else {
				cursor.close();
				return null;
			}
		}

		return ret;
	}

	public int getNextCollectionNumber() {
		int ret = 1;
		Cursor cursor = null;
		synchronized (this) {
			if (null != database) {
				String query =
						"SELECT  MAX(_collection_num) + 1 " +
								"FROM (" +
								"SELECT  _collection_num FROM disc_items " +
								"UNION " +
								"SELECT _collection_num FROM serie_items " +
								"UNION " +
								"SELECT _collection_num FROM movie_items)";

				cursor = database.rawQuery(query, null);
			}
		}

		if (cursor == null) {
			return ret;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return ret;
		}
		ret = cursor.getInt(0);
		cursor.close();
		// MAX over an empty union yields NULL, which getInt reads as 0, so an empty collection
		// still gives 1; the same clamp keeps any stored zero or negative numbers from producing a
		// number below 1.
		return ret >= 1 ? ret : 1;
	}

	public HashMap<MovieGroup, Integer> countItemsByGroup() {
		HashMap<MovieGroup, Integer> ret = new HashMap<>();
		MovieGroup[] groups = MovieGroup.values();
		for (MovieGroup group : groups) {
			ret.put(group, 0);
		}

		StringBuilder discWhere = new StringBuilder("");
		StringBuilder serieWhere = new StringBuilder("");
		StringBuilder movieWhere = new StringBuilder("");
		// Each builder receives the filter condition for its own table and is appended right after
		// the FROM clause, so the same filter applies to all three counts.
		FilterManager.getInstance().appendWhereClauses(discWhere, serieWhere, movieWhere);

		Cursor c = null;

		synchronized (this) {
			if (null != database) {
				String query = "SELECT _group_id, count(_group_id) FROM disc_items " + discWhere.toString() + " GROUP BY _group_id";
				c = database.rawQuery(query, null);
			}
		}

		if (c != null) {
			while (c.moveToNext()) {
				// Stored group ids are 1-based while MovieGroup.fromId takes a 0-based id, so a
				// row with _group_id 3 is counted under fromId(2).
				MovieGroup key = MovieGroup.fromId(c.getInt((0)) - 1);
				// Every MovieGroup was seeded with 0 above, so ret.get(key) has a value for any
				// key fromId returns and the addition does not unbox a null.
				ret.put(key, ret.get(key) + c.getInt(1));
			}
			c.close();
			c = null;
		}

		synchronized (this) {
			if (null != database) {
				String query = "SELECT _group_id, count(_group_id) FROM serie_items " + serieWhere.toString() + " GROUP BY _group_id";
				c = database.rawQuery(query, null);
			}
		}

		if (c != null) {
			while (c.moveToNext()) {
				MovieGroup key = MovieGroup.fromId(c.getInt((0)) - 1);
				ret.put(key, ret.get(key) + c.getInt(1));
			}
			c.close();
			c = null;
		}

		synchronized (this) {
			if (null != database) {
				String query = "SELECT _group_id, count(_group_id) FROM movie_items " + movieWhere.toString() + " GROUP BY _group_id";
				c = database.rawQuery(query, null);
			}
		}

		if (c != null) {
			while (c.moveToNext()) {
				MovieGroup key = MovieGroup.fromId(c.getInt((0)) - 1);
				ret.put(key, ret.get(key) + c.getInt(1));
			}
			c.close();
		}

		Integer count = 0;
		Integer total = 0;
		// UNDEFINED is left out of both totals; DUMMY_ALL sums every other group, and
		// DUMMY_OWNED_RENTAL_DIGITAL sums only the owned, digital and rented groups, e.g. 4
		// owned-for-keeps, 2 rented and 3 of another group give 9 and 6.
		for (Map.Entry<MovieGroup, Integer> entry : ret.entrySet()) {
			if (entry.getKey() == MovieGroup.UNDEFINED) {
				continue;
			}

			count += entry.getValue();
			if (entry.getKey() == MovieGroup.OWNED_FOR_KEEPS ||
					entry.getKey() == MovieGroup.OWNED_FOR_SALE ||
					entry.getKey() == MovieGroup.OWNED_FOR_TRADE ||
					entry.getKey() == MovieGroup.OWNED_FOR_TRADE_OR_SALE ||
					entry.getKey() == MovieGroup.DIGITAL ||
					entry.getKey() == MovieGroup.RENTED) {
				total += entry.getValue();
			}
		}

		// The two summary entries are written after the loop so their own values are not added
		// into the sums being built.
		ret.put(MovieGroup.DUMMY_ALL, count);
		ret.put(MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL, total);

		return ret;
	}

	public Cursor findMovieByServerId(String idOnServer) {
		Cursor ret = null;

		try {
			String query =
					"SELECT movie_items.ROWID as id, movie_items.*, " +
							"countries.name as country_name, " +
							"countries_countries.name as country_country_name, " +
							"group_concat(genres.name, ', ') as " + "genres, " +
							"remotes.id as imdb_id, " +
							"groups.name_internal as group_name " +

							"FROM movie_items " +

							"LEFT JOIN groups ON groups.ROWID = movie_items._group_id  " +
							"LEFT JOIN countries ON countries.ROWID = movie_items.country_country_id " +
							"LEFT JOIN countries countries_countries ON countries_countries.ROWID = movie_items.country_country_id " +
							"LEFT JOIN items_genres ON items_genres.movie_item_id = movie_items.ROWID " +
							"LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " +
							"LEFT JOIN remotes ON remotes.movie_item_id = movie_items.ROWID AND remotes.name = 'IMDB' " +

							"WHERE id_on_server = ?";
			String[] selectionArgs = new String[] {
					idOnServer
			};
			synchronized (this) {
				if (null != database)
				{
					ret = database.rawQuery(query, selectionArgs);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public Cursor findProductionCountries(String idOnServer) {
		Cursor ret = null;
		try {
			String query =
					"SELECT production_countries.name as name " +
							"FROM production_countries " +
							"LEFT JOIN movie_items ON movie_items.ROWID = production_countries.movie_item_id " +
							"WHERE id_on_server = ? "
							+
							"ORDER BY sort ASC";
			String[] selectionArgs = new String[] { idOnServer };
			synchronized (this) {
				if (null != database) {
					ret = database.rawQuery(query, selectionArgs);
				}
			}
		} catch (Exception e) {
			// Log.v is given e.getMessage(), which can be null for some exceptions.
			Log.v("Exception", e.getMessage());
		}
		return ret;
	}

	public Cursor findSpokenLanguages(String idOnServer) {
		Cursor ret = null;
		try {
			String query =
					"SELECT spoken_languages.name as name " +
							"FROM spoken_languages " +
							"LEFT JOIN movie_items ON movie_items.ROWID = spoken_languages.movie_item_id " +
							"WHERE id_on_server = ? "
							+
							"ORDER BY sort ASC";
			String[] selectionArgs = new String[] { idOnServer };
			synchronized (this) {
				if (null != database) {
					ret = database.rawQuery(query, selectionArgs);
				}
			}
		} catch (Exception e) {
			Log.v("Exception", e.getMessage());
		}
		return ret;
	}

	public boolean hasNoItems() {
		// Only a count of exactly zero counts as empty; the false argument is passed through to
		// countItems unchanged.
		return countItems(false) == 0;
	}

	public Cursor findItemsByPersonName(String name) {
		StringBuilder discItemHook = new StringBuilder("");
		StringBuilder movieItemHook = new StringBuilder("");
		StringBuilder serieItemHook = new StringBuilder("");

		FilterManager.getInstance().appendHookA(discItemHook);
		FilterManager.getInstance().appendHookB(movieItemHook);
		FilterManager.getInstance().appendHookC(serieItemHook);

		// One name per UNION part, in the order the placeholders appear: series, movies, discs.
		String[] selectionArgs = new String[] {name, name, name};
		Cursor ret = null;

		synchronized (this) {
			if (null != database) {
				// Each part of the UNION must return the same six columns in the same order;
				// series have no production year, so they use null there.
				String query =
						"SELECT DISTINCT id_on_server, serie_items.title as title, serie_items.title as original_title, persons.role as role, persons.type as type, null as production_year " +
								"FROM persons " +
								"LEFT JOIN serie_items ON persons.serie_item_id = serie_items.ROWID " +
								"WHERE persons.name = ? AND persons.serie_item_id IS NOT null AND serie_items._only_on_disc_item = 0 " + serieItemHook.toString() +

								" UNION " +

						/* Use _title if set */
								" SELECT DISTINCT id_on_server, " +
								"CASE WHEN movie_items._title IS NOT NULL AND LENGTH(movie_items._title) > 0 THEN movie_items._title ELSE movie_items.title END as title, " +
								"CASE WHEN movie_items._title IS NOT NULL AND LENGTH(movie_items._title) > 0 THEN movie_items._title ELSE movie_items.original_title END as original_title, " +
								"persons.role as role, persons.type as type, movie_items.production_year as production_year " +
								"FROM persons " +
								"LEFT JOIN movie_items ON persons.movie_item_id = movie_items.ROWID " +
								"WHERE persons.name = ? AND persons.movie_item_id IS NOT null AND movie_items._only_on_disc_item = 0 " + movieItemHook.toString() +
								" UNION " +
								" SELECT DISTINCT id_on_server, " +
								"CASE WHEN disc_items._title IS NOT NULL AND LENGTH(disc_items._title) > 0 THEN disc_items._title ELSE disc_items.title END as title, " +
								"CASE WHEN disc_items._title IS NOT NULL AND LENGTH(disc_items._title) > 0 THEN disc_items._title ELSE disc_items.original_title END as original_title, " +
								"persons.role as role, persons.type as type, disc_items.production_year as production_year " +
								"FROM persons " +
								"LEFT JOIN disc_items ON persons.disc_item_id = disc_items.ROWID " +
								"WHERE persons.name = ? AND persons.disc_item_id IS NOT null " + discItemHook.toString() +
								" ORDER BY production_year ASC";
				ret = database.rawQuery(query, selectionArgs);
			}
		}

		return ret;
	}

	private class ListenerEntry {
		public BaseListener listener = null;
		/**
		 * New entries start enabled; only enabled entries receive callbacks.
		 */
		public boolean enabled = true;

		public ListenerEntry(BaseListener listener) {
			this.listener = listener;
		}
	}

	static public interface CursorKeyListener extends BaseListener {
		void onError6(String description);
		void onWarning(String description);
		void onCursorRow(Cursor row, String key);
	}
}
