package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import dk.alvelor.mymoviesforandroidfree.R;
import app.util.AppUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MovieDatabase
{	
	public static enum UpdateType
	{
		UPDATE_PERSONAL_DATA,
		UPDATE_ITEM_PROFILE_DATA,
		UPDATE_COVERS_DATA,
		UPDATE_TV_SERIES_EPISODES_DATA,
		ADD_ITEM,
		REMOVE_ITEM
	}
	
	public static enum ItemType
	{
		ANY(0),
		DISK_TITLES(1),
		TV_SERIES(2),
		MOVIE_TITLE(3);
		
		private int value;
		
		private ItemType(int value) 
		{
			this.value = value;
		}
		
		public int getValue() 
		{
			return value;
		}
		
		/**
		 * Unknown values map to ANY.
		 */
		public static ItemType fromValue(int value)
		{
			for (ItemType itemType : ItemType.values()) 
			{
				if (itemType.getValue() == value) 
				{
					return itemType;
				}
			}
			
			return ItemType.ANY;
		}
	}
	
	public static enum PersonRole 
	{
		ANY(0),
		ACTOR(1),
		DIRECTOR(2),
		SCREEN_WRITER(3),
		PRODUCER(4),
		CREW(5), 
		EDITOR(6), 
		MUSIC(7), 
		SOUND(8), 
		ART(9);
		
		private int value;
		
		private PersonRole(int value) 
		{
			this.value = value;
		}
		
		public int getValue() 
		{
			return value;
		}
		
		public static PersonRole fromValue(int value) 
		{
			for (PersonRole personRole : PersonRole.values()) 
			{
				if (personRole.getValue() == value) 
				{
					return personRole;
				}
			}
			
			return PersonRole.ANY;
		}
	}
	public static enum PersonSortOrder 
	{
		NAME_ASCENDING(0),
		NAME_DESCENDING(1),
		FEATURED_IN_ASCENDING(2),
		FEATURED_IN_DESCENDING(3);
		
		private int value;
		
		private PersonSortOrder(int value) 
		{
			this.value = value;
		}
		
		public int getValue() 
		{
			return value;
		}
		
		/**
		 * Unknown values map to NAME_ASCENDING.
		 */
		public static PersonSortOrder fromValue(int value) 
		{
			for (PersonSortOrder personSortOrder : PersonSortOrder.values()) 
			{
				if (personSortOrder.getValue() == value) 
				{
					return personSortOrder;
				}
			}
			
			return PersonSortOrder.NAME_ASCENDING;
		}
	}
	
	public static enum BackdropAlignment 
	{
		/**
		 * UNDEFINED has no string resource, so its id is -1.
		 */
		UNDEFINED("", -1),
		FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
		RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
		LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);
		
		private String label = "";
		private int resourceId = -1;
		
		private BackdropAlignment(String label, int resourceId)
		{
			this.label = label;
			this.resourceId = resourceId;
		}
		
		public String getLabel() 
		{
			return this.label;
		}
		
		public int getResourceId() 
		{
			return this.resourceId;
		}
		
		/**
		 * Labels are matched exactly. Unknown labels, and null, give UNDEFINED.
		 */
		public static BackdropAlignment fromLabel(String label) 
		{
			for (BackdropAlignment backdropAlignment : BackdropAlignment.values()) 
			{
				if (backdropAlignment.getLabel().equals(label)) 
				{
					return backdropAlignment;
				}
			}
			
			return BackdropAlignment.UNDEFINED;
		}
	}
	
	private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
	private class ListenerEntry
	{
		public BaseListener listener = null;
		public boolean enabled = true;
		
		public ListenerEntry(BaseListener l)
		{
			listener = l;
		}
	}
	private SQLiteDatabase database = null;
	private String filter = "";
	private boolean syncing = false;
	
	private static String notSpecified = "not_specified";
	
	public static class UpdateRequest
	{
		public final SocialShare type;
		public final String id;
		public final ArrayList<UpdateType> actions = new ArrayList<UpdateType>();
		public String title = "";
		public String languageCode = "";
		public String country = "";
		public boolean forced = false;
		public String notes = "";
		
		public UpdateRequest(SocialShare typeArg, String idArg)
		{
			type = typeArg;
			id = idArg;
		}
	}
	
	/**
	 * Queries the persons matching the given filters on a background thread
	 * and hands the resulting cursor to all enabled cursor listeners.
	 */
	public void fetchPersons(final String name, final PersonSortOrder sortOrder, final PersonRole role, final ItemType type) 
	{
		(new Thread(null, new Runnable() 
		{
			@Override
			public void run()
			{
				String sql = "";
				String countField = "";
				String orderBy = "";
				String where = "";
				
				if ((sortOrder == PersonSortOrder.FEATURED_IN_ASCENDING) || (sortOrder == PersonSortOrder.FEATURED_IN_DESCENDING))
				{
					// stars_in adds up the non-null item ids of each name group, which is how many
					// items a person is featured in. It is only selected when a FEATURED_IN order
					// needs it.
					countField = ", (count(disc_item_id) + count(serie_item_id)  + count(episode_item_id) + count(movie_item_id)) as stars_in";
				}
				
				sql = "SELECT LTRIM(name) as _id" + countField + " FROM persons";
				
				switch(sortOrder)
				{
					case NAME_ASCENDING: 		orderBy = " ORDER BY LTRIM(name) COLLATE LOCALIZED ASC"; break;
					case NAME_DESCENDING: 		orderBy = " ORDER BY LTRIM(name) COLLATE LOCALIZED DESC"; break;
					case FEATURED_IN_ASCENDING: orderBy = " ORDER BY stars_in ASC"; break;
					case FEATURED_IN_DESCENDING: orderBy = " ORDER BY stars_in DESC"; break;
				}
				
				if (!TextUtils.isEmpty(name))
				{
					where = " WHERE LTRIM(name) LIKE '%" + escapeSql(name) + "%'";
				}

				if (role != PersonRole.ANY)
				{					
					// Each filter adds " WHERE" when it is the first clause and " AND" otherwise,
					// so the filters can be combined in any mix.
					if (where.length() > 0)
					{
						where += " AND";
					}
					else
					{
						where += " WHERE";
					}
					
					// CREW is handled as every role except actor, not as an exact match on the
					// CREW value.
					if (role == PersonRole.CREW)
					{
						where += " type <> " + PersonRole.ACTOR.getValue();
					}
					else
					{
						where += " type = " + role.getValue();
					}
				}
				
				if (type != ItemType.ANY)
				{
					if (where.length() > 0)
					{
						where += " AND";
					}
					else
					{
						where += " WHERE";
					}
					
					switch(type)
					{
						case DISK_TITLES: where += " disc_item_id not null"; break;
						case TV_SERIES: where += " serie_item_id not null"; break;
						case MOVIE_TITLE: where += " movie_item_id not null"; break;
						default:
							break;
					}
					
				}
				
				sql += where;
				
				// Grouping on the trimmed name merges one person's rows across many items into a
				// single result row, and that row's _id is the name.
				sql += " GROUP BY LTRIM(name)";

				sql += orderBy;
				Cursor cursor = null;
				
				synchronized (this) 
				{
					if (database != null)
					{
						cursor = database.rawQuery(sql, null);
					}
				}
				
				// Every enabled cursor listener receives the same cursor. The cursor is null when
				// the database is already closed.
				synchronized (listeners)
				{
					for (ListenerEntry entry : listeners)
					{
						if (entry.enabled && (entry.listener instanceof CursorListener))
						{
							((CursorListener)entry.listener).onCursor(cursor);
						}
					}
				}
			}
		}, "FetchPersons")).start();
	}
	
	/**
	 * Get localized names of the stored genres. When sorting is requested the names
	 * are sorted, optionally preceded by the "any" entry.
	 * 
	 * @param context
	 * @return list of the localized genre names
	 */
	public ArrayList<String> getGenreNames(Context context, boolean addAny, boolean localized)
	{
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery("SELECT name FROM genres", null);
			}
		}
		
		ArrayList<String> data = new ArrayList<String>();
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String name = cursor.getString(0);
				// Spaces and the characters , - . / are removed from the stored name to form a
				// string resource name. For example, "Sci-Fi" becomes "SciFi".
				name = name.replaceAll("[ ,\\-./]", "");
				data.add(context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName())));
			}
			
			cursor.close();
		}
		
		// Sorting, and the "any" entry, only apply when localized is true. Otherwise addAny has no
		// effect and the names keep the order the query returned.
		if (localized)
		{
			Object[] collection = data.toArray();
			Arrays.sort(collection);
			data = new ArrayList<String>();
			
			if (addAny)
			{
				data.add(context.getString(R.string.any));
			}
			
			for (Object o : collection)
			{
				data.add((String)o);
			}
		}
		
		return data;
	}

	public void close()
	{
		// syncing is cleared before taking the lock, so a running sync sees the close request even
		// while another thread holds the database.
		this.syncing = false;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				database.close();
				database = null;
			}
		}
	}
	
	private boolean needsUpdate(ArrayList<HashMap<String, String>> items)
	{
		HashMap<String, HashMap<String, String>> discs = getDiscSyncStates();
		HashMap<String, HashMap<String, String>> movies = getMovieSyncStates();
		HashMap<String, String> server;
		HashMap<String, String> local;
		// Locale.US keeps the AM/PM marker in English whatever the device locale is, so the
		// formatted text stays comparable with the server's text.
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
		
		for (HashMap<String, String> item : items)
		{
			// The scan stops at the first stale or unknown item, and items of any type other than
			// "Title" or "Movie" are skipped.
			if ("Title".equals(item.get("Type")))
			{
				server = item;
				local = discs.get(server.get("ID"));
				
				if (local == null)
				{
					return true;
				}
				// A title counts as current only if its data part and its covers part each pass: a
				// part passes when it is locked locally (value other than "0") or when the
				// server's change stamp equals the local one.
				if ((!local.get("DataLocked").equals("0") || server.get("DataChanged").equals(local.get("DataChanged"))) &&
					(!local.get("CoversLocked").equals("0") || server.get("CoversChanged").equals(local.get("CoversChanged"))))
				{
					continue;
				}
				
				return true;
			}
			else if ("Movie".equals(item.get("Type")))
			{
				server = item;
				local = movies.get(server.get("ID"));
				
				// A movie with no local row or no stored "_data_changed" stamp has never been
				// synced, so it always needs an update.
				if  ((local == null) || (!local.containsKey("_data_changed") || TextUtils.isEmpty(local.get("_data_changed"))))
				{
					return true;
				}
				
				// The local stamp is stored as epoch milliseconds, so it is formatted with the
				// same US pattern the server uses before the two strings can be compared.
				String lastSync = sdf.format(new Date(Long.parseLong(local.get("_data_changed"))));
				if (server.get("PersonalDatachanged").equals(lastSync))
				{
					continue;
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	public ArrayList<String> getDigitalCopyNames(Context context, boolean addAny)
	{
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery("SELECT name_internal FROM digital_copies", null);
			}
		}
		
		ArrayList<String> data = new ArrayList<String>();
		
		if (addAny)
		{
			data.add(context.getString(R.string.any));
		}
		
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				data.add(cursor.getString(0));
			}
			
			cursor.close();
		}
		
		return data;
	}
	
	public boolean applyUpdate(UpdateRequest request, StringBuffer result)
	{
		boolean updateProfile = request.actions.contains(UpdateType.UPDATE_ITEM_PROFILE_DATA);
		boolean updatePersonal = request.actions.contains(UpdateType.UPDATE_PERSONAL_DATA);
		boolean updateEpisodes = request.actions.contains(UpdateType.UPDATE_TV_SERIES_EPISODES_DATA);
		boolean finished = false;
		
		// Profile data alone is downloaded; personal data alone is refreshed; both together delete
		// the local series and reload it. If neither is requested, nothing is done here.
		if (updateProfile && !updatePersonal)
		{
			if (!downloadSeries(request.id, request.languageCode, request.title, result))
			{
				return false;
			}
			
			finished = true;
		}
		else if (!updateProfile && updatePersonal)
		{
			// A failed refresh does not return early, unlike the other branches; it only leaves
			// finished false.
			if (refreshSeries(request.id, result))
			{
				finished = true;
			}
		}
		else if (updateProfile && updatePersonal)
		{
			// The old series row is removed before the reload. The false argument keeps its cover
			// files on disk.
			deleteSeriesItem(request.id, false);
			
			if (!reloadSeries(request.id, request.languageCode, request.title, result))
			{
				return false;
			}
			
			finished = true;
		}
		
		// Episode updates run after any profile or personal step and are followed by a refresh.
		// When both succeed, true is returned even if no earlier branch ran.
		if (updateEpisodes)
		{
			if (!updateEpisodes(request.id, result))
			{
				return false;
			}
			
			if (!refreshSeries(request.id, result))
			{
				return false;
			}
			
			return true;
		}
		
		return finished;
	}


	
	private void deleteSerie(String serverId, boolean deleteCoverFiles)
	{
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				try
				{
					// The local row id is looked up before the transaction begins. Dependent rows
					// are deleted first and the movie_items row last.
					String itemId = findRowIdOnServer("movie_items", serverId);
					database.beginTransaction();
					database.delete("items_genres", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("persons", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("remotes", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("production_companies", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("production_countries", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("spoken_languages", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("categories", "movie_item_id=\"" + itemId + "\"", null);
					database.delete("watched_events", "movie_item_id=\"" + itemId + "\"", null);
					if (deleteCoverFiles)
					{
						deleteCoverFiles(serverId);
					}
					database.delete("movie_items", "id_on_server=\"" + serverId + "\"", null);
					// Any SQLException skips this call, so endTransaction rolls back every delete
					// made so far.
					database.setTransactionSuccessful();
				}
				catch (SQLException e)
				{
					Log.e("SQL error: ", e.getMessage());
				}
				finally
				{
					database.endTransaction();
				}
			}
		}
	}

	public boolean existsByImdbId(String imdbId)
	{
		String sql = "SELECT title from disc_items where imdb_id=?";
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(sql, new String[] { String.valueOf(imdbId) });
			}
		}

		
		if (cursor != null)
		{
			boolean exists = cursor.moveToFirst();
			cursor.close();
			return exists;
		}
		
		return false;
	}
	
	public int[] getDistinctIds(String[] tableNames, String fieldName)
	{
		if (tableNames == null)
		{
			// A null table list gives an empty array and no query.
			return new int[0];
		}
		
		String sql = "";
		// Only positive, non-empty, non-null ids are kept. UNION also removes ids that appear in
		// more than one table.
		String tail = " WHERE " + fieldName + " IS NOT NULL AND " + fieldName + " IS NOT '' AND " + fieldName + " > 0 ";
		for (int i = 0; i < tableNames.length; i++)
		{
			if (i == 0)
			{
				sql += "SELECT DISTINCT " + fieldName + " from " + tableNames[i] + tail;
			}
			else
			{
				sql += " UNION SELECT DISTINCT " + fieldName + " from " + tableNames[i] + tail;
			}
		}
		
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(sql, null);
			}
		}
		
		int[] ids = new int[0];
		
		if (cursor != null)
		{
			if (!cursor.moveToFirst())
			{
				return ids;
			}
			
			// The array is sized from the row count, so each id fills exactly one slot.
			ids = new int[cursor.getCount()];
			
			int i = 0;
			
			do
			{
				ids[i++] = cursor.getInt(0);
			}
			while (cursor.moveToNext());
			
			cursor.close();
		}
		
		return ids;
	}

	private String[] parseEpisodeValues(Document xml)
	{
		// Slots: 0 in database, 1 rating, 2 added date, 3 local location, 4 online, 5 data
		// changed, 6 in collection, 7 id. The flags are "1" or "0".
		String[] data = new String[8];
		Node node = xml.getElementsByTagName("EpisodePersonal").item(0);
		
		data[0] = "True".equals(XmlUtils.getAttribute(node, "InDatabase", "False"))? "1" : "0";
		String rating = XmlUtils.getAttribute(node, "Rating", "-1");
		// A rating of "-1" means the episode is unrated and is stored as null.
		data[1] = ("-1".equals(rating))? null : rating;
		data[2] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "AddedDate", null));
		data[3] = XmlUtils.getAttribute(node, "LocalLocation", null);
		data[4] = "True".equals(XmlUtils.getAttribute(node, "Online", "False"))? "1" : "0";
		data[5] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "DataChanged", null));
		data[6] = ("True".equals(XmlUtils.getAttribute(node, "InCollection", "False")))? "1" : "0";
		data[7] = XmlUtils.getAttribute(node, "Id", null);
		
		return data;
	}

	private boolean downloadCovers(String serverId, String coversChanged, StringBuffer result)
	{
		// Existing cover files are removed before the download, so a failure leaves the item with
		// no covers.
		deleteCoverFiles(serverId);
		
		HashMap<String, String> covers = DataLoader.loadDiscCovers(serverId, result);
		if (covers == null)
		{
			notifyError(result.toString());
			return false;
		}
		// Cover size comes from preference "1" and defaults to thumbnail. Files are named
		// serverId_sizeId_front.jpg or serverId_sizeId_back.jpg.
		CoverSide side = CoverSide.fromId(AppSettings.getInstance().getAppPreferences().getInt("1", CoverSide.THUMBNAIL.getId()));
		String front, back;
		int id;
		if (side == CoverSide.MEDIUM)
		{
			front = covers.get("Medium");
			back = covers.get("MediumBack");
			id = side.getId();
		}
		else if (side == CoverSide.FULL_SIZE)
		{
			front = covers.get("Zoomable");
			back = covers.get("ZoomableBack");
			id = side.getId();
		}
		else
		{
			front = covers.get("BigThumb");
			back = covers.get("BigThumbBack");
			id = side.getId();
		}
		
		if ((front != null) && !front.equals(""))
		{
			CoverBitmaps.downloadFile(front, AppSettings.getInstance().getCoversPath() + File.separator + serverId + "_" + id + "_front.jpg");
		}
		
		if ((back != null) && !back.equals(""))
		{
			CoverBitmaps.downloadFile(back, AppSettings.getInstance().getCoversPath() + File.separator + serverId + "_" + id + "_back.jpg");
		}
		
		// covers_changed is stored only after the downloads so the next sync compares against it.
		// Any failure of this update is ignored.
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				String[] whereArgs = new String[] { serverId };
				ContentValues values = new ContentValues();
				values.put("covers_changed", coversChanged);
				try
				{
					database.update("disc_items", values, "id_on_server=?", whereArgs);
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return true;
	}

	public HashMap<String, String> getCollectionItem(int collectionNumber)
	{
		HashMap<String, String> data = null;
		
		String[] args = new String[] { Integer.toString(collectionNumber) };
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery("SELECT id_on_server, title, parental_rating FROM disc_items WHERE _collection_num=?", args);
			}
		}
		
		if (cursor.moveToNext())
		{
			data = new HashMap<String, String>(3);
			
			data.put("id", cursor.getString(0));
			data.put("title", cursor.getString(1));
			String cover = cursor.getString(2);
			data.put("cover", cover.substring(cover.lastIndexOf('/') + 1, cover.lastIndexOf('.')));
			data.put("parental_rating", cursor.getString(3));
		}
		
		cursor.close();
		return data;
	}
	
	public void setChecked(String tableName, String serverId, boolean value)
	{		
		// The flag is written into the SQL as 1 or 0, and only the server id is passed as a bound
		// argument.
		String sql = "UPDATE " + tableName + " SET _checked = " + (value? "1" : "0") + " WHERE id_on_server = ?";
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				try
				{
					database.execSQL(sql, new Object[] { String.valueOf(serverId) });
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	public void resetChecked()
	{
		String sql = "UPDATE disc_items SET _checked = 0";
		String sql2 = "UPDATE serie_items SET _checked = 0";
		String sql3 = "UPDATE movie_items SET _checked = 0";
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				try
				{
					database.execSQL(sql);
					database.execSQL(sql2);
					database.execSQL(sql3);
				}
				catch (Exception e)
				{

				}
			}
		}
	}
	
	private void localizeNames(Context context, String tableName, String columnName)
	{
		String sql = "SELECT " + columnName + " FROM " + tableName;
		final String insertSql = "UPDATE " + tableName + " SET localized_name = ? WHERE " + columnName + " = ?";
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(sql, null);
			}
		}
		
		// The same two-slot array is rebound for every row: the localized name first, the original
		// stored value second.
		String[] bindArgs = new String[2];
		if (cursor != null)
		{
			String name;
			synchronized (this) 
			{
				if (database != null)
				{
					database.beginTransaction();
					try
					{
						while (cursor.moveToNext())
						{
							name = cursor.getString(0);
							
							name = name.replaceAll("[ ,\\-./]", "");
							
							int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
							try
							{
								// A name with no matching string resource makes getString throw,
								// and that row gets "not_specified" instead.
								name = context.getString(id);
							}
							catch (Exception e) 
							{
								name = notSpecified;
							}
							
							bindArgs[0] = name;
							bindArgs[1] = cursor.getString(0);
							
							database.execSQL(insertSql, bindArgs);
						}
						
						// All rows are committed together; one unexpected exception rolls back the
						// whole batch.
						database.setTransactionSuccessful();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						database.endTransaction();
					}
				}
			}
			
			cursor.close();
		}
	}
	
	public ArrayList<String> getDistinctValues(Context context, String tableName, String field)
	{
		return getDistinctValues(context, tableName, field, (String[])null);
	}
	
	public ArrayList<String> getDistinctValues(Context context, String tableName, String field, boolean addAny)
	{
		return getDistinctValues(context, tableName, field, addAny, (String[])null);
	}
	
	public ArrayList<String> getDistinctValues(Context context, String tableName, String field, String... subselectTables)
	{
		return getDistinctValues(context, tableName, field, true, subselectTables);
	}

	public ArrayList<String> getDistinctValues(Context context, String tableName, String field, boolean addAny, String... subselectTables)
	{
		String sql;
		// With subselect tables, UNION ALL keeps values that appear in more than one table, and
		// sorting is case-insensitive.
		if (subselectTables != null)
		{
			sql = "SELECT DISTINCT " + field + " FROM " + tableName;
			for (String table : subselectTables)
			{
				sql += " UNION ALL SELECT DISTINCT " + field + " FROM " + table;
			}
			sql += " ORDER BY " + field + " COLLATE NOCASE ASC";
		}
		else
		{
			sql = "SELECT DISTINCT " + field + " FROM " + tableName + " ORDER BY UPPER(" + field + ") ASC";
		}
		
		Cursor cursor = null;
		synchronized (MovieDatabase.this)
		{
			if (database != null)
			{
				cursor = database.rawQuery(sql, null);
			}
		}
		
		ArrayList<String> data = new ArrayList<String>();
		
		if (addAny)
		{
			data.add(context.getString(R.string.any));
		}
		
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				// Null and empty values are left out of the returned list.
				if (cursor.getString(0) != null && !(cursor.getString(0).equals("")))
				{
					data.add(cursor.getString(0));
				}
			}
			
			cursor.close();
		}
		
		return data;
	}
	
	public static interface CursorListener extends BaseListener
	{
		public void onCursor(Cursor cursor);
	}
}
