package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import app.movies.model.Edition;
import app.util.AppUtils;
import dk.alvelor.mymoviesforandroidfree.R;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;

public class Database
{	
	private static final String TABLE_COUNTRIES = "countries";
	private static final String TABLE_DISCS = "discs";
	private static final String TABLE_CATEGORIES = "categories";
	private static final String TABLE_DISC_ITEMS = "disc_items";
	private static final String TABLE_ITEMS_GENRES = "items_genres";
	private static final String TABLE_MOVIE_ITEMS = "movie_items";
	private static final String TABLE_EPISODE_ITEMS = "episode_items";
	private static final String TABLE_PERSONS = "persons";
	private static final String TABLE_PRODUCTION_COMPANIES = "production_companies";
	private static final String TABLE_PRODUCTION_COUNTRIES = "production_countries";
	private static final String TABLE_REMOTES = "remotes";
	private static final String TABLE_SERIE_ITEMS = "serie_items";
	private static final String TABLE_SPOKEN_LANGUAGES = "spoken_languages";
	private static final String TABLE_WATCHED_EVENT = "watched_events";
	private static final String COL_ID_ON_SERVER = "id_on_server";
	private static final String COL_RUNNING_TIME = "running_time";
	private static final String COL_SORT_TITLE = "sort_title";
	
	private static final String COL_BARCODE = "barcode";
	private static final String COL_TITLE = "title";
	private static final String COL_COLLECTION_NUM = "_collection_num";
	private static final String COL_RATING = "rating";
	private static final String COL_COUNTRY_ID = "country_id";
		
	private static final String COL_SERIE_ITEM_ID_ON_SERVER = "serie_item_id_on_server";
	private static final String COL_SEASON_NUMBER = "season_number";
	private static final String COL_EPISODE_NUMBER = "episode_number";

	private class ListenerEntry
	{
		public ItemFilter listener = null;
		public boolean enabled = true;
		
		public ListenerEntry(ItemFilter listener)
		{
			this.listener = listener;		
		}
	}
	
	// The registered listeners
	private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
	
	private SQLiteDatabase database = null;
	
	private String filter = "";
		
	private Timer timer = null;
	
	private boolean ready = false;
	private boolean busy = false;
	
	private static String loadCoverFailed = "load_cover_failed";
	
	private static Database instance = null;
	
	public enum UpdateType
	{
		UNDEFINED,
		DISC,
		MOVIE,
		TV_SERIES,
		TV_SERIES_EPISODE,
		TRAILER
	}
	
	public interface CountListener extends ItemFilter
	{
		public void onCountUpdated(int n);
	}	

	public interface ProgressListener2 extends ItemFilter
	{
		public void onSyncStarted();
		public void onProgress(int progress);
		public void onPosterProgress(int posterIndex, int totalPosters);
		public void onSyncFinished();
		public void onError2(String error);
	}

	public static HashMap<String, String> getSignatureCheckParameters(WeakReference<Context> mContext)
	{
		HashMap<String, String> signatureCheckParameters = new HashMap<String, String>();
		
		if (mContext.get() != null)
		{
			Context appContext = mContext.get();
			
			try 
			{
				PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
				
				Signature[] signatures = info.signatures;
				
				// Only the first signing certificate is looked at; hashCode of a Signature is
				// taken from its bytes, so it stays the same across runs for the same certificate.
				int hash = signatures[0].hashCode();
				String packageName = appContext.getPackageName();

				// Signatures with these hash codes need no extra parameters
				
				if (hash != 13910893 && hash != 637595588 && hash != -222126008 && hash != 597195686)
				{
					// The lowercase package name is tested, so "amazon" matches in any case.
					if (!packageName.toLowerCase().contains("amazon"))
					{
						signatureCheckParameters.put("confirmed", "true");
					}
					else
					{
						// Amazon builds send the signature hash instead
						signatureCheckParameters.put("amazonid", Integer.toString(hash));						
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) 
			{
				// On lookup failure the map is returned empty, the same result as a null context.
				Log.d("MyMoviesDebug", "HIDDEN EXCEPTION IN CheckSynchronizationStateAsyncTask.provideCheckCollectionSyncDateSignatureCheckParameters() - NameNotFoundException");
			}
		}
		
		return signatureCheckParameters;
	}
	
	public int countDiscsForSerie(String serieItemIdOnServer)
	{
		Cursor discs = null;
		
		int count = 0;
		
		try
		{
			discs = getDiscCursorForSerie(serieItemIdOnServer);
			
			if (discs != null)
			{
				// Any query error is swallowed and counts as 0 discs; the cursor is closed in
				// every case.
				count = discs.getCount();
			}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			if (discs != null)
			{
				discs.close();
				
				discs = null;
			}
		}
		
		return count;
	}
	
	public ArrayList<String> getParentRatingLabels(Context context, boolean bAddAny, boolean bSerie)
	{
		ArrayList<String> stringArray = new ArrayList<String>();
		
		if (bAddAny) 
		{
			stringArray.add(context.getString(R.string.any));
		}
		
		String country = Locale.getDefault().getDisplayCountry(Locale.US);
		
		// Spaces, commas, hyphens, dots and slashes are stripped so the display name can be part
		// of a resource name.
		country = country.replaceAll("[ ,\\-./]", "");
		
		String concatText = "parent_rating_";
		
		if (bSerie)
		{
			concatText = "serie_parent_rating_";
		}

		for (int i = 1; i <= 8; i++)
		{
			// getIdentifier returns 0 when no such resource exists; the United States set is the
			// fallback. Example: locale country "United States" becomes "UnitedStates", giving
			// "parent_rating_UnitedStates1" up to 8.
			int id = context.getResources().getIdentifier(concatText + country + i, "string", context.getPackageName());
			
			if (id == 0)
			{
				id = context.getResources().getIdentifier(concatText + "UnitedStates" + i, "string", context.getPackageName());				
			}
						
			// Always adds 8 labels; if the United States fallback is missing too, getString(0)
			// throws.
			stringArray.add(context.getString(id));
		}
		
		return stringArray;
	}
	
	public Cursor getBoxSetCursor()
	{
		synchronized (this)
		{
			if (database != null)
			{
				// is_box_set_on_server is compared with 1, so only rows flagged exactly 1 are
				// returned. The caller must close the cursor.
				String queryString = "SELECT id_on_server FROM " + TABLE_DISC_ITEMS + " WHERE is_box_set_on_server = 1";
				
				return database.rawQuery(queryString, null);			
			}
			
			return null;
		}
	}
	
	public Cursor getDiscCursorForSerie(String serieItemIdOnServer)
	{
		// The table-qualified column avoids ambiguity in queryDiscItems; only disc items marked
		// work_as_tvseries = 1 count.
		return queryDiscItems(TABLE_DISC_ITEMS + ".serie_item_id_on_server = ? and work_as_tvseries = 1", serieItemIdOnServer);
	}
	
	public boolean isEpisodeOnDisc(String episodeItemIdOnServer)
	{
		// Look up the serie, season and episode number of the episode
		
		Cursor episode = null;
		
		String discSerieIdOnServer = "";
		String seasonNumber = "";
		String episodeNumber = "";
		
		ArrayList<String> params = new ArrayList<String>();
		
		params.add(episodeItemIdOnServer);
		
		synchronized (this)
		{
			if (database != null)
			{
				String queryString = "SELECT " + COL_SERIE_ITEM_ID_ON_SERVER + ", " + COL_SEASON_NUMBER + ", " + COL_EPISODE_NUMBER + " FROM " + TABLE_EPISODE_ITEMS + " WHERE id_on_server = ?";					
				
				episode = database.rawQuery(queryString, params.toArray(new String[params.size()]));
			}
		}
		
		// Stays -1 unless both the episode lookup and the disc-item lookup succeed; any failure
		// returns false.
		int rowId = -1;
		
		if (episode != null)
		{
			if (episode.moveToFirst())
			{
				discSerieIdOnServer = episode.getString(episode.getColumnIndex(COL_SERIE_ITEM_ID_ON_SERVER));

				seasonNumber = episode.getString(episode.getColumnIndex(COL_SEASON_NUMBER));

				episodeNumber = episode.getString(episode.getColumnIndex(COL_EPISODE_NUMBER));
			}

			episode.close();
			
			episode = null;
		}
		
		if (!TextUtils.isEmpty(discSerieIdOnServer))
		{
			// Find the disc item that holds the serie
			
			params.clear();
			
			params.add(discSerieIdOnServer);
			
			Cursor tvshow = null;
			
			synchronized (this)
			{
				if (database != null)
				{
					String queryString = "SELECT rowid FROM " + TABLE_DISC_ITEMS + " WHERE " + COL_SERIE_ITEM_ID_ON_SERVER + " = ?";				
					
					tvshow = database.rawQuery(queryString, params.toArray(new String[params.size()]));
				}
			}
			
			if (tvshow != null)
			{
				if (tvshow.moveToFirst())
				{
					int idColumnIndex = tvshow.getColumnIndex("rowid");
					
					if (idColumnIndex >= 0)
					{
						rowId = tvshow.getInt(idColumnIndex);
					}
				}
				
				tvshow.close();
				
				tvshow = null;
			}
		}
		
		// rowid values start at 1, so a rowId above 0 means a disc item holding the serie was
		// found. Blank season or episode numbers from a missing episode row reach the final query
		// as empty strings.
		if (rowId > 0)
		{
			// Check whether the disc item lists this episode
			
			params.clear();
			
			params.add(String.valueOf(rowId));
			
			params.add(seasonNumber);
			
			params.add(episodeNumber);
			
			Cursor discEpisodes = null;
			
			synchronized (this)
			{
				if (database != null)
				{
					String queryString = "SELECT * FROM disc_item_episodes WHERE disc_item_id = ? AND " + COL_SEASON_NUMBER + " = ? AND " + COL_EPISODE_NUMBER + " = ?";		
					
					discEpisodes = database.rawQuery(queryString, params.toArray(new String[params.size()]));
				}
			}
			
			if (discEpisodes != null)
			{				
				// Reset so the result reflects only the episode lookup; the earlier disc-item
				// rowid must not count as a match.
				rowId = -1;
				
				if (discEpisodes.moveToFirst())
				{
					int idColumnIndex = discEpisodes.getColumnIndex("disc_item_id");
					
					if (idColumnIndex >= 0)
					{
						rowId = discEpisodes.getInt(idColumnIndex);
					}
				}
				
				discEpisodes.close();
				
				discEpisodes = null;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}		
		
		// True only if disc_item_episodes has a row for this disc item, season and episode with a
		// positive disc_item_id.
		return rowId > 0;	
	}
	
	private void saveSyncTimestamp()
	{
		// Remember when the collection was last synchronized
		
		String syncTimestamp = AppUtils.currentTimestamp();
		
		if (syncTimestamp != null)		
		{
			// apply writes the preference in the background; a null timestamp leaves the old
			// value.
			AppSettings.getInstance().getAppPreferences().edit().putString("synchronized_timestamp", syncTimestamp).apply();
		}		
	}	
	
	private void notifySyncFinished()
	{
		synchronized (listeners)
		{
			for (ListenerEntry entry : listeners)
			{
				// Disabled entries and listeners that are not ProgressListener2 are skipped;
				// callbacks run while holding the listeners lock.
				if (entry.enabled && entry.listener instanceof ProgressListener2)
				{
					((ProgressListener2)entry.listener).onSyncFinished();
				}
			}
		}		
	}
	
	private void deleteOrphanMovies()
	{
		synchronized (this)
		{
			if (database != null)
			{
				try
				{
					database.beginTransaction();			
					// Remove genres
					database.delete(TABLE_ITEMS_GENRES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// The same genre delete runs twice; the second finds nothing left, so it is a
					// no-op and can be removed without changing the result.
					database.delete(TABLE_ITEMS_GENRES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove persons
					database.delete(TABLE_PERSONS, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove remotes
					database.delete(TABLE_REMOTES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove production companies
					database.delete(TABLE_PRODUCTION_COMPANIES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove production countries
					database.delete(TABLE_PRODUCTION_COUNTRIES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove spoken languages
					database.delete(TABLE_SPOKEN_LANGUAGES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					// Remove categories
					database.delete(TABLE_CATEGORIES, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					database.delete(TABLE_WATCHED_EVENT, "movie_item_id IN (SELECT ROWID as id from movie_items WHERE id_on_server IS NULL)", null);
					
					// Parents go last: every child delete above selects its rows through a
					// subquery on movie_items with id_on_server IS NULL, so deleting the movies
					// first would leave those subqueries empty and orphan the child rows.
					database.delete(TABLE_MOVIE_ITEMS, "id_on_server IS NULL", null);
					database.setTransactionSuccessful();
				} 
				catch (SQLException e)
				{
					Log.e("SQL error: ", e.getMessage());
				}
				finally
				{
					// endTransaction always runs; without setTransactionSuccessful (skipped when a
					// delete throws) every delete in the block is rolled back together.
					database.endTransaction();
				}
			}
		}
	}
	
	public static class ImportFlags
	{
		public boolean collectionChanged = false;
		public boolean cast = false;
		public boolean coversData = false;
		public boolean episodesData = false;
		public boolean addItem = false;
	}
	
	public ArrayList<Edition> getWatchedEvents(String rowId, String type)
	{
		if (TextUtils.isEmpty(rowId) || TextUtils.isEmpty(type))
		{
			return new ArrayList<Edition>();
		}
		
		// type is joined into the SQL as a column name, so it must be a column of watched_events
		// such as movie_item_id or episode_item_id; only rowId is bound. Returns an empty list for
		// empty input but null when no database is open.
		String queryString = "SELECT ROWID as _id, date, name, notes, how FROM " + TABLE_WATCHED_EVENT + " WHERE " + type  + " = ?";
		
		String[] params = new String[] { rowId };
		
		Cursor cursor = null;
	
		synchronized (this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(queryString, params);
			}
			else
			{
				return null;
			}
		}
		
		if (cursor != null)
		{
			ArrayList<Edition> after = new ArrayList<Edition>();
			
			Edition item;
	
			while (cursor.moveToNext())
			{
				item = new Edition();
				
				// Columns are read by position: 1 date, 2 name, 3 notes, 4 how; column 0, _id, is
				// skipped.
				item.order = cursor.getLong(1);
				
				item.title = cursor.getString(2);

				item.subtitle = cursor.getString(3);

				item.filename = cursor.getString(4);

				after.add(item);
			}
	
			cursor.close();
			
			return after;		
		}
		
		return null;		
	}
	
	public Cursor getDiscsByDiscItem(String id)
	{
		Cursor discs = null;
		
		String[] params = {id};
		
		synchronized (this)
		{
			if (database != null)
			{
				String queryString = "SELECT rowid, name, double_sided, sort, bonusdisc, digitalcopy FROM " + TABLE_DISCS +  " WHERE disc_item_id = ?";
				
				discs = database.rawQuery(queryString, params);
			}
				
			return discs;
		}
	}
	
	public void startAutoSyncTimer()
	{		
		if (timer != null)
		{
			return;
		}
		
		// Period is 1000*60*5 ms = 300000 ms, five minutes, first run at once. The null check
		// keeps a second call from starting another timer; the check is not synchronized.
		timer = new Timer();
		
		timer.schedule(new TimerTask() 
		{
			@Override
			public void run()
			{
				SharedPreferences preferences = AppSettings.getInstance().getPreferences();
				
				if (preferences.getBoolean("AutoSyncSetting", false))
				{
					// The setting is read, but no synchronization is started here
				}
			}
		}, 0, 1000 * 60 * 5);
	}
	
	public void countPersonsAsync()
	{
		new Thread(null, new Runnable() 
		{
			public void run()
			{
				int count = 0;
		
				String sql = "SELECT DISTINCT name as _id FROM " + TABLE_PERSONS;				
				
				// Names that differ only in leading spaces are counted once
				sql += " GROUP BY LTRIM(name)";
												
				Cursor cursor = null;
				
				// Inside this anonymous Runnable, "this" is the Runnable, not the Database, so
				// this block does not share the Database lock that other queries take.
				synchronized (this)
				{
					try
					{
						if (database != null)
						{
							cursor = database.rawQuery(sql, null);
						}
						
						if (cursor != null)
						{
							// The count stays 0 if no database is open or the query throws;
							// listeners are still told.
							count = cursor.getCount();

							cursor.close();
							
							cursor = null;
						}	
					}
					catch (Exception e){}
				}
				
				synchronized (listeners)
				{
					// Notify the listeners
					for (ListenerEntry entry : listeners)
					{	
						// Unlike notifySyncFinished, the enabled flag is not checked here, so
						// disabled CountListeners are still called.
						if (entry.listener instanceof CountListener)
						{
							((CountListener)entry.listener).onCountUpdated(count);
						}
					}										
				}
			}
		}, "getPersonsCount").start();
	}
	
	public boolean isCollectionEmpty()
	{
		synchronized (this)
		{
			long count = 0;
			
			if (database != null)
			{
				count += DatabaseUtils.queryNumEntries(database, TABLE_DISC_ITEMS);
				count += DatabaseUtils.queryNumEntries(database, TABLE_SERIE_ITEMS);
				count += DatabaseUtils.queryNumEntries(database, TABLE_MOVIE_ITEMS);
			}
			
			// With no open database the count stays 0, so a closed database reports an empty
			// collection.
			return count == 0;
		}
	}

	private boolean downloadSeries(String id_on_server, String languageCode, String country, StringBuffer error)
	{
		String maximumActors = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
		
		DiscDataClient clientThread = new DiscDataClient();

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("seriesid", id_on_server);
		parameters.put("languagecode", languageCode);
		// A null country is sent as "Neutral", the same default getSerieSyncData uses for a
		// missing country name.
		parameters.put("country", country == null ? "Neutral" : country);
		
		StringBuffer jsonError = new StringBuffer();
		
		Document result = clientThread.fetchDocument(DiscDataClient.Command.CommandLoadSeries, parameters, jsonError, maximumActors);
		
		// A server error stops the update and is passed back through error; a null document with
		// no error counts as success.
		if (jsonError.length() != 0)
		{
			error.append(jsonError.toString());
			
			return false;
		}
		
		// Treat no results as OK and return true
		
		if (result == null)
		{
			return true;
		}
		
		// jsonError is reused here for resolvePosterHash; any error it adds after this point is
		// never copied into error.
		String singlePosterHash = getPosterHash(id_on_server);
		
		String posterHash = resolvePosterHash(result, singlePosterHash, UpdateType.TV_SERIES, "", "", jsonError);
		
		ArrayList<String> params = parseSerie(result);
		
		params.add(posterHash);	
		
		params.add(id_on_server);
		
		synchronized (this)
		{
			if (database != null)
			{
				String sql = "UPDATE " + TABLE_SERIE_ITEMS + " SET "
				+ COL_ID_ON_SERVER + " = ?, "
				+ COL_RUNNING_TIME + " = ?, "
				+ "disc_running_time = ?, "
				+ COL_RATING + " = ?, "
				+ "network = ?, "
				+ "first_aired = ?, "
				+ "status = ?, "
				+ "air_time = ?, "
				+ COL_COUNTRY_ID + " = (SELECT ROWID FROM " + TABLE_COUNTRIES + " WHERE name=?), "
				+ "data_changed = ?, "

				// -- Country specific field
				
				+ "country_first_aired = ?, "
				+ "country_air_day = ?, "
				+ "country_air_time = ?, "
				+ "country_running_time = ?, "
				+ "country_parental_rating = ?, "
				+ "country_status = ?, "
				+ "country_network = ?, "
				+ "country_country_id = (SELECT ROWID FROM " + TABLE_COUNTRIES + " WHERE name=?), "
				+ "country_data_changed = ?, "
				
				// Neutral country fields
				
				+ "country_data_changed_neutral = ?, "
				
				// -- Language specific field
							
				+ "description = ?, "
				+ COL_TITLE + " = ?, "
				+ COL_SORT_TITLE + " = ?, "
				+ "language = ?, "
				+ "language_data_changed = ?, "					
				+ "language_data_changed_en = ?, "
				
				+ "neutral_fields = ?, "
				+ "en_fields = ?, "
				
				+ "_posterHash = ?"
				
				+ " WHERE " + COL_ID_ON_SERVER + " = ?";
	
				// The bind order must match the placeholders: parseSerie supplies every value up
				// to en_fields in the order of the SET list, then posterHash fills _posterHash and
				// id_on_server fills the WHERE clause. Adding a column means changing both places
				// in step.
				database.execSQL(sql, params.toArray());
			}
		}
		
		return true;
	}
	
	private String firstNonEmpty(String primary, String secondary)
	{
		// An empty string counts as missing, as does null.
		return TextUtils.isEmpty(primary) ? secondary : primary;
	}
	
	public Cursor getEpisodeDetails(String id_on_server, String episodeId)
	{	
		// Parameter order follows the placeholders: the first ? is in the _only_on_disc_item
		// subquery and the second in the WHERE clause. GROUP BY rowid folds the extra rows from
		// several watched events into one, so "watched" is a single rowid or null.
		String queryString = "SELECT episode_items.rowid, episode_items.*, countries.name as country_first_aired_name, countries2.name as country_country_name, remotes.id as imdb, watched_events.rowid as watched, (SELECT serie_items._only_on_disc_item FROM serie_items WHERE serie_items." + COL_ID_ON_SERVER + " = ?) as _only_on_disc_item FROM " + TABLE_EPISODE_ITEMS + " LEFT JOIN countries ON countries.rowid = episode_items.country_first_aired " 
				+ "LEFT JOIN countries countries2 ON countries2.rowid = episode_items.country_country_id "
				+ "LEFT JOIN remotes ON remotes.episode_item_id = episode_items.ROWID AND remotes.name = 'IMDB' " 
				+ "LEFT JOIN " + TABLE_WATCHED_EVENT + " ON episode_items.rowid = " + TABLE_WATCHED_EVENT + ".episode_item_id"
				+ " WHERE episode_items." + COL_ID_ON_SERVER + " = ? GROUP BY episode_items.rowid";
		
		String[] params = new String[] {id_on_server, episodeId};		
		
		synchronized (this)
		{
		
			if (database != null)
			{
				
				return database.rawQuery(queryString, params);		
			}
			
			return null;
		}	
	}

	private ArrayList<HashMap<String,String>> getSerieItemMaps()
	{
		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
	
		Cursor cursor;		
		synchronized (this)
		{
			// This query uses database without a null check, unlike the other queries; it must
			// only run while the database is open. Only serie items not limited to a disc item
			// (_only_on_disc_item=0) are listed; actors are joined into one comma-separated
			// string.
			cursor = database.rawQuery("select " + COL_COLLECTION_NUM + ", " + COL_TITLE + ", first_aired, (select id from remotes where remotes.serie_item_id=serie_items.ROWID and name='IMDB') as imdb_id, " + COL_RUNNING_TIME + ", " + "(select name from persons where persons.serie_item_id=serie_items.ROWID and type=2) as director" + ", group_concat(persons.name) as actors, (select count() from episode_items where serie_item_id=serie_items.ROWID and _is_in_collection=1) as episodes_count from serie_items left join persons on serie_items.ROWID=serie_item_id where _only_on_disc_item=0 group by serie_items.ROWID" , null);
		}
		
		if (cursor != null)
		{
			int length = cursor.getColumnCount();
			
			HashMap<String,String> map;
			
			while (cursor.moveToNext())
			{
				map = new HashMap<String,String>();
	
				for (int idx = 0; idx < length; idx++)
				{
					map.put(cursor.getColumnName(idx), cursor.getString(idx));
				}
				
				map.put("collection_item_type", "TV Series");
				map.put(COL_BARCODE, "");
				map.put("type", "");
				
				// first_aired holds epoch milliseconds; only the year in the device time zone is
				// kept, e.g. 946684800000 gives 2000 in UTC. A non-numeric value throws
				// NumberFormatException.
				String timestamp = map.get("first_aired");
				
				if (!TextUtils.isEmpty(timestamp))
				{
					Calendar calendar = Calendar.getInstance();

					calendar.setTimeInMillis(Long.parseLong(timestamp));
					
					map.put("production_year", String.valueOf(calendar.get(Calendar.YEAR)));
				}
				else
				{
					map.put("production_year", "");	
				}
				
				result.add(map);
			}
	
			cursor.close();
		}
	
		return result;
	}

	private String getMaxMovieItemId()
	{
		// Runs outside synchronized and without a null check; the caller must hold the lock and an
		// open database. On an empty table MAX gives NULL, so getString returns null, not the "0"
		// default.
		Cursor cursor = database.rawQuery("SELECT Max(ROWID) as id from movie_items", null);  

		String maxId = "0";
		
		if (cursor != null)
		{
			if (cursor.moveToNext())
			{
				maxId = cursor.getString(cursor.getColumnIndex("id"));
			}
			cursor.close();
			cursor = null;
		}
		
		
		return maxId;
	}

	private HashMap<String,HashMap<String,String>> getSerieSyncData()
	{
		HashMap<String,HashMap<String,String>> result = new HashMap<String,HashMap<String,String>>();
	
		Cursor cursor = null;
		
		synchronized (this)
		{
			if (database != null)
			{
				// The LEFT JOIN keeps series with no country; their name is null and becomes
				// "Neutral" below. GROUP BY rowid keeps one row per serie.
				cursor = database.rawQuery("SELECT serie_items.rowid, id_on_server, data_changed, _data_changed, country_data_changed, country_data_changed_neutral, language_data_changed, language_data_changed_en, neutral_fields, en_fields, _last_episode_added, _last_episode_personal_data_changed, language, countries.name as country_country_name, (SELECT  count() FROM episode_items WHERE episode_items.serie_item_id = serie_items.rowid AND _is_in_collection > 0) as number_of_episodes_in_collection FROM serie_items LEFT JOIN countries ON countries.rowid = serie_items.country_country_id GROUP BY serie_items.rowid", null);
			}
		}
		
		if (cursor != null)
		{
			String id_on_server;
			
			HashMap<String,String> rowData;
			
			int id_on_server_column = cursor.getColumnIndex("id_on_server");
			int data_changed_column = cursor.getColumnIndex("data_changed");	
			int _data_changed_column = cursor.getColumnIndex("_data_changed");
			int _country_data_changed_column = cursor.getColumnIndex("country_data_changed");
			int _country_data_changed_neutral_column = cursor.getColumnIndex("country_data_changed_neutral");			
			int _language_data_changed_column = cursor.getColumnIndex("language_data_changed");			
			int _language_data_changed_en_column = cursor.getColumnIndex("language_data_changed_en");		
			int neutral_fields_column = cursor.getColumnIndex("neutral_fields");		
			int en_fields = cursor.getColumnIndex("en_fields");		
			int _last_episode_added = cursor.getColumnIndex("_last_episode_added");		
			int _last_episode_personal_data_changed = cursor.getColumnIndex("_last_episode_personal_data_changed");		
			int _language = cursor.getColumnIndex("language");	
			int _country_name = cursor.getColumnIndex("country_country_name");	
			int _number_of_episodes_in_collection = cursor.getColumnIndex("number_of_episodes_in_collection");	
		
			while (cursor.moveToNext())
			{
				id_on_server = cursor.getString(id_on_server_column);
				
				rowData = new HashMap<String,String>();
				
				rowData.put("id_on_server", id_on_server);
				rowData.put("data_changed", cursor.getString(data_changed_column));
				rowData.put("_data_changed", cursor.getString(_data_changed_column));
				rowData.put("country_data_changed", cursor.getString(_country_data_changed_column));
				rowData.put("country_data_changed_neutral", cursor.getString(_country_data_changed_neutral_column));
				rowData.put("language_data_changed", cursor.getString(_language_data_changed_column));
				rowData.put("language_data_changed_en", cursor.getString(_language_data_changed_en_column));
				rowData.put("neutral_fields", cursor.getString(neutral_fields_column));
				rowData.put("en_fields", cursor.getString(en_fields));
				rowData.put("_last_episode_added", cursor.getString(_last_episode_added));
				rowData.put("_last_episode_personal_data_changed", cursor.getString(_last_episode_personal_data_changed));
				rowData.put("language", cursor.getString(_language));
				rowData.put("country_country_name", cursor.getString(_country_name) != null ? cursor.getString(_country_name) : "Neutral");
				rowData.put("number_of_episodes_in_collection", cursor.getString(_number_of_episodes_in_collection));
				
				// Keyed by id_on_server; rows sharing an id_on_server, including null, overwrite
				// each other, last row wins.
				result.put(id_on_server, rowData);
			}
			
			cursor.close();
		}
		
		return result;
	}
	
	public static String getOwnershipLabel(Activity activity, String label)
	{
		// Matching is exact and case-sensitive; an unknown or null label gives "".
		if ("Owned".equals(label))
		{
			return activity.getString(R.string.Owned);
		}
		else if ("Sale".equals(label))
		{
			return activity.getString(R.string.Sale);
		}
		else if ("Trade".equals(label))
		{
			return activity.getString(R.string.Trade);
		}
		else if ("SaleOrTrade".equals(label))
		{
			return activity.getString(R.string.SaleOrTrade);
		}
		else if ("PreOwned".equals(label))
		{
			return activity.getString(R.string.PreOwned);
		}
		else if ("Ordered".equals(label))
		{
			return activity.getString(R.string.Ordered);
		}
		else if ("Wished".equals(label))
		{
			return activity.getString(R.string.Wished);
		}
		else if ("Rented".equals(label))
		{
			return activity.getString(R.string.Rented);
		}
		else if ("PreRented".equals(label))
		{
			return activity.getString(R.string.PreRented);
		}
		else if ("Digital".equals(label))
		{
			return activity.getString(R.string.Digital);
		}
		else if ("Interested".equals(label))
		{
			return activity.getString(R.string.Interested);
		}
		else if ("Seen".equals(label))
		{
			return activity.getString(R.string.Seen);
		}
		
		return "";	
	}
}
