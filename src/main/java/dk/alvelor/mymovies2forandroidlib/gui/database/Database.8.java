package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import app.movies.model.Edition;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Wrapper around the local SQLite database.
 */
public class Database {
    private final ArrayList<ListenerEntry> listeners = new ArrayList<>();
	private SQLiteDatabase database = null;
	private String filter = "";
	private boolean ready = false;
	private boolean busy = false;

	public interface ResultCallback {
        void onResult(String key, String value);
        void onError(String message);
	}

    public enum ImageType {
        UNDEFINED(""),
    	FRONT_COVER("front"),
    	BACK_COVER("back"),
    	/**
    	 * POSTER shares the "front" value with FRONT_COVER.
    	 */
    	POSTER("front"),
        BACKDROP("backdrop");
    	
    	public final String value;
    	ImageType(String value) {
    		this.value = value;
		}
    }

    public enum BackdropContentType {
        UNDEFINED("", -1),
        SCREEN_CAPTURE("ScreenCapture", R.string.backdrop_content_type_screen_capture),
        ARTWORK("ArtWork", R.string.backdrop_content_type_artwork);

        private String label = "";
        private int labelResId = -1;

        BackdropContentType(String label, int labelResId) {
            this.label = label;
            this.labelResId = labelResId;
        }
        public String getLabel() {
            return label;
        }
        public int getLabelResId() {
            return labelResId;
        }

        /** Returns the BackdropContentType equal to the parameter, UNDEFINED if nonexistent */
        public static BackdropContentType fromLabel(String label) {
            for(BackdropContentType type : values()) {
                if(type.getLabel().equals(label))
                    return type;
            }
            return UNDEFINED;
        }
    }

    public enum BackdropAlignment {
        UNDEFINED("", -1),
        FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
        RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
        LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);

        private String label = "";
        private int resourceId = -1;

        BackdropAlignment(String label, int resourceId) {
            this.label = label;
            this.resourceId = resourceId;
        }
        public String getLabel() {
            return label;
        }
        public int getResourceId() {
            return resourceId;
        }

        /** Returns the BackdropAlignment equal to the parameter, UNDEFINED if nonexistent */
        public static BackdropAlignment fromLabel(String label) {
            for(BackdropAlignment type : values()) {
                if(type.getLabel().equals(label))
                    return type;
            }
            return UNDEFINED;
        }
    }
    // <editor-fold defaultstate="collapsed" desc="Enums as audiotype">
    // Enum for audio types
    public enum AudioType {
        UNDEFINED ("", R.string.not_specified),
        COMMENTARY("Commentary", R.string.Commentary),
        MUSIC("Music", R.string.Music),
        OTHER("Other", R.string.Other),
        LANGUAGE("Language", R.string.empty_string);

        public final String label;
        public final int labelResId;

        private AudioType(String label, int labelResId){
            this.label = label;
            this.labelResId = labelResId;
        }

        /** Returns the AudioType equal to the parameter, UNDEFINED if nonexistent */
        public static AudioType fromLabel(String label){
            for(AudioType type : values()){
                if(type.label.equals(label)){
                    return type;
                }
            }
            return UNDEFINED;
        }
    }
	//</editor-fold>

	public Cursor queryDiscItems(HashMap<String, String> filter){
		String stmt = "";
		StringBuilder stmtFilter = new StringBuilder();
		// The placeholders are ordered by keySet() and the bound values by values(). For a HashMap
		// both views iterate in the same order, which keeps each key aligned with its value.
		Iterator<String> i = filter.keySet().iterator();
		String[] columnNames = filter.values().toArray(new String[filter.size()]);
		while (i.hasNext()) {
			if (stmtFilter.length() > 0) {
				stmtFilter.append(" AND ");
			}
			String key = i.next();
			String s = key + " = ?";
			stmtFilter.append(s);
		}
		stmt = "SELECT id_on_server, serie_item_id_on_server, movie_item_id_on_server, " +
                "title, sort_title, description, _collection_num, groups.name_internal as group_name," +
                " countries.name as country_name," +
				" disc_item_types.name as disk_type, barcode, original_title," +
				" production_year, running_time, rating, disc_items.ROWID as id," +
				" group_concat(genres.name, ', ') as genres, release_date," +
				" aspect_ratio, video_standard, parental_rating, parental_description, imdb_id," +
				" extra_features, _personal, _lent_to, _lent_due, _title, _sort_title, _condition," +
				" _location, _rating, _tags, _exclude_online_collection, _exclude_mobile_software," +
				" _invisible_to_friends, _notes, _purchase_date, _purchase_price, _purchase_curr," +
				" _purchase_place, _value_date, _value_price, _value_curr, edition, is3D, media_type, " +
				"is_local, local_id, work_as_tvseries, parent_id_on_server, is_box_set, " +
                "is_box_set_on_server, is_box_set_parent_in_collection, mastered_in_4K, cover_type, " +
                "_checked, slip_cover" +
				" FROM disc_items" +
				" LEFT JOIN items_genres ON items_genres.disc_item_id = disc_items.ROWID" +
				" LEFT JOIN groups ON groups.ROWID = disc_items._group_id" +
				" LEFT JOIN disc_item_types ON disc_item_types.ROWID = disc_items.disc_item_type_id" +
				" LEFT JOIN countries ON countries.ROWID = disc_items.country_id" +
				" LEFT JOIN genres ON items_genres.genre_id = genres.ROWID" +
				" WHERE " + stmtFilter +
				" GROUP BY disc_items.ROWID";

		// This returns null when no database is open. The caller owns the cursor and must close
		// it.
		synchronized(this){
			Cursor cursor = null;
			if (database != null) {
				cursor = database.rawQuery(stmt, columnNames);
			}
			return cursor;
		}
	}

    public String fetchCoverImage(String id, CoverSide coverSize, StringBuffer error, boolean force) {
		if (force) {
			deleteCoverFiles(id);
		}
		Cursor cursor = null;
		synchronized(this) {
			if (database != null) {
				String[] params = new String[]{id};
				String sql = "SELECT language FROM serie_items WHERE id_on_server = ?";
				cursor = database.rawQuery(sql, params);
			}
		}
		String language = "en";
		// This falls back to "en" when the series has no local row or no database is open. The
		// cursor is closed only when a row was read.
		if (cursor != null && cursor.moveToNext()) {
			language = cursor.getString(cursor.getColumnIndex("language"));
			cursor.close();
		}
		HashMap<String, String> result = DataLoader.loadSeriesPoster(id, language, error);
		// A null result from the poster loader means the load failed, and the reason is left in
		// error.
		if (result == null) return null;
		String fileName = null;
		int imageSize = coverSize.getSize();
		if (coverSize == CoverSide.MEDIUM) {
			fileName = firstNonEmpty(result.get("Medium"), result.get("MediumFile"));
		} else if (coverSize == CoverSide.FULL_SIZE) {
			fileName = result.get("File");
		} else {
			fileName = firstNonEmpty(result.get("BigThumb"), result.get("BigThumbFile"));
		}
		String outputFileName = "";
		// An empty string is returned, not null, when the response carries no file name for the
		// requested size.
		if (!TextUtils.isEmpty(fileName)) {
			// The output file is named "<id>_<size>_front.jpg", so each cover size is cached
			// separately.
			outputFileName = AppSettings.getInstance().getCoversPath() + File.separator + id + "_" + imageSize + "_front.jpg";
			CoverBitmaps.downloadFile(fileName, outputFileName);
		}
		return outputFileName;
	}

    public void saveEpisode(Document episode, boolean personal) {
		String[] contentValues = parseEpisodeFields(episode);
		// personalContentValues is only built and used when personal is true.
		String[] personalContentValues = personal ? parseEpisodeValues(episode) : null;
		ArrayList<String[]> remotes = parseRemoteIds(episode);
		ArrayList<String[]> persons = parsePersons(episode);
		synchronized(this) {
			if (database != null) {
				// The transaction is committed only if every statement succeeds. An SQLException
				// is logged and everything done so far is rolled back.
				database.beginTransaction();
				try {
					database.execSQL("UPDATE episode_items SET rating = ?, season_number = ?," +
							" episode_number = ?, production_code = ?, absolut_number = ?," +
							" dvddisc_id = ?, dvdseason = ?, dvdepisode_number = ?," +
							" dvdchater = ?, data_changed = ?, first_aired = ?," +
							" first_aired_country = ?, data_loaded = ?," +
							" country_first_aired = ?, country_country_id =" +
							" (SELECT ROWID FROM countries WHERE name=?)," +
							" country_data_changed = ?, description = ?, title = ?, " +
                            "sort_title = ?, language = ?, language_data_changed = ?, " +
                            "language_data_changed_en = ?, en_fields = ?, serie_item_id_on_server = ?" +
							" WHERE id_on_server = ?", contentValues);
					if (personal) {
						database.execSQL("UPDATE episode_items SET _is_in_database = ?, _rating = ?," +
								" _added_date = ?," +
								" _title_locations = ?, _online = ?, _data_changed = ?, _is_in_collection = ? " +
								" WHERE id_on_server = ?", personalContentValues);
					}
					// Index 24 of contentValues is the final WHERE argument, id_on_server, which
					// is used to look up the local ROWID for the child tables.
					String rowId = findRowIdOnServer("episode_items", contentValues[24]);
					// The remotes and persons rows for this episode are replaced wholesale:
					// deleted first, then re-inserted inside the same transaction, so a failure
					// rolls back both steps.
					database.delete("remotes", "episode_item_id=\"" + rowId + "\"", null);
					String remotesInsertSQL = "INSERT INTO remotes (episode_item_id, name, id) VALUES (" +
							rowId + ", ?, ?)";
					for (int i = 0; i < remotes.size(); i++) {
						database.execSQL(remotesInsertSQL, remotes.get(i));
					}
					database.delete("persons", "episode_item_id=\"" + rowId + "\"", null);
					String personsInsertSQL = "INSERT INTO persons (episode_item_id, name, type, role) VALUES (" +
							rowId + ", ?, ?, ?)";
					for (int i = 0; i < persons.size(); i++) {
						database.execSQL(personsInsertSQL, persons.get(i));
					}
					database.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("SQL error: ", e.getMessage());
				} finally {
					database.endTransaction();
				}
			}
		}
	}
    public StringBuilder syncWatchedEvents(String tableName, ArrayList<Edition> editions, String id, String server_id, ResultCallback listener) {
		ResponseParser.Command addCommand, removeCommand;
		String key_id, parameter;
		if (tableName.equals("disc_items")) {
			addCommand = ResponseParser.Command.CommandAddTitleWatched;
			removeCommand = ResponseParser.Command.CommandRemoveTitleWatched;
			key_id = "disc_item_id";
			parameter = "titleid";
		} else
		if (tableName.equals("movie_items")) {
			addCommand = ResponseParser.Command.CommandAddMovieWatched;
			removeCommand = ResponseParser.Command.CommandRemoveMovieWatched;
			key_id = "movie_item_id";
			parameter = "movieid";
		} else
		if (tableName.equals("episode_items")) {
			addCommand = ResponseParser.Command.CommandAddEpisodeWatched;
			removeCommand = ResponseParser.Command.CommandRemoveEpisodeWatched;
			key_id = "episode_item_id";
			parameter = "episodeid";
		} else {
			addCommand = null;
			removeCommand = null;
			key_id = null;
			parameter = null;
		}

		ArrayList<Edition> localEvents = getWatchedEvents(id, key_id);
		if (tableName.equals("episode_items")) {
			boolean loadPrivate = false;
			for (Edition e: localEvents) {
				if (TextUtils.isEmpty(e.title)) {
					loadPrivate = true;
					// Only one blank title is needed to trigger the reload, so the scan stops at
					// the first match.
					break;
				}
			}
			if (loadPrivate) {
				loadEpisodePersonalData(server_id, new StringBuffer());
			}
		}

		// The list is read again because the personal-data load above may have rewritten this
		// item's watched_events rows.
		localEvents = getWatchedEvents(id, key_id);
		ArrayList<Edition> remoteEvents = new ArrayList<>();
		// The remote list is reconciled against the local one. A local event that matches a remote
		// edition (compareTo == 0) is removed from localEvents, and each match consumes one local
		// entry, so duplicates pair up one to one. Whatever is left in localEvents is sent as a
		// removal, and the unmatched editions become additions.
		if (editions != null) {
			for (Edition e: editions) {
				boolean add = true;
				Iterator<Edition> it = localEvents.iterator();
				while (it.hasNext()) {
					if (e.compareTo(it.next()) == 0) {
						it.remove();
						add = false;
						break;
					}
				}
				if (add) {
					remoteEvents.add(e);
				}
			}
		}
		StringBuffer error = new StringBuffer();
		ResponseParser parser = new ResponseParser();
		SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
		HashMap<String, String> result = null;
		// Removals go to the server before additions. The first error reported in the shared error
		// buffer aborts the whole sync with null, and the local table is left untouched.
		for (Edition e: localEvents) {
			HashMap<String, String> params = new HashMap<>();
			params.put(parameter, server_id);
			// Event dates are held as epoch milliseconds in Edition.order and sent in US-locale
			// 12-hour form. For example, 0 becomes "1/1/1970 12:00:00 AM" in UTC, and the exact
			// text depends on the device time zone.
			params.put("datewatched", format.format(new Date(e.order)));
			params.put("name", e.title);
			result = parser.execute(removeCommand, params, error);
			if (error.length() != 0) {
				if (listener != null) {
					listener.onError(error.toString());
				}
				return null;
			}
		}
		for (Edition e: remoteEvents) {
			HashMap<String, String> params = new HashMap<>();
			params.put(parameter, server_id);
			params.put("datewatched", format.format(new Date(e.order)));
			params.put("name", e.title);
			params.put("notes", e.subtitle);
			params.put("how", e.filename);
			result = parser.execute(addCommand, params, error);
			if (error.length() != 0) {
				if (listener != null) {
					listener.onError(error.toString());
				}
				return null;
			}		
		}

		// This stays null when no database is open. Otherwise it collects each added title
		// prefixed by ", ", so adding "A" and "B" yields ", A, B".
		StringBuilder title = null;
		String insertSQL = "INSERT INTO watched_events (" + key_id + ", date, name, notes, how) VALUES (?, ?, ?, ?, ?)";		
		synchronized(this) {
			if (database != null) {
				database.beginTransaction();
				try {
					for (Edition e: localEvents) {
						// Local rows are deleted by owner id, name and the raw millisecond date,
						// which is the same value the add path stores in watched_events.date.
						database.delete("watched_events", key_id + "=? AND name=? AND date=?",
								new String[] {String.valueOf(id), String.valueOf(e.title), String.valueOf(e.order)});
					}
					title = new StringBuilder("");
					for (Edition e: remoteEvents) {
						title.append(", " + e.title);
						database.execSQL(insertSQL, new String[] {id, String.valueOf(e.order), e.title, e.subtitle, e.filename});
					}
					// result holds the response of the last server call that ran. It is null when
					// both lists were empty, and in that case _data_changed is not updated.
					if (result != null) {
						String date = result.get("PersonalDataChanged");
						// A missing PersonalDataChanged leaves date as the literal null, so the
						// UPDATE sets the column to SQL NULL rather than to a quoted string.
						if (date != null) {
							date = "'" + escapeSql(date) + "'";
						}
						database.execSQL("UPDATE " + tableName + " SET _data_changed=" + date + " WHERE id_on_server='" + escapeSql(server_id) + "'");
					}
					database.setTransactionSuccessful();
				} catch(Exception e) {
				} finally {
					database.endTransaction();
				}
			}
		}
		if (result != null) {
			String date = result.get("SynchronizedDate");
			AppSettings.getInstance().setSynchronizedDate(date);
		}
		return title;
	}

	public boolean downloadEpisodeImage(Document xml, String hash, boolean saveHash) {
		NodeList images = xml.getElementsByTagName("Image");
		// When there are no Image elements, nothing is downloaded and the call still counts as
		// success.
		if (images.getLength() > 0) {
			String file = XmlUtils.getAttribute(images.item(0), "File", "");
			String val = XmlUtils.getAttribute(images.item(0), "Hash", "");
			String base = XmlUtils.getAttribute(images.item(0), "EpisodeGuid", "");
			// The guid is used as a file name, so any path separator in it makes the method refuse
			// the image and return false.
			if (!isPlainFileName(base)) {
				return false;
			}
			String outputFile = AppSettings.getInstance().getCoversPath() + File.separator + base + "_2_front.jpg";
			// The image is only downloaded when its server hash differs from the known one. The
			// new hash is stored only after the download succeeds.
			if (!val.equals(hash)) {
				if (!CoverBitmaps.downloadFile(file, outputFile)) {
					return false;
				}
				if (saveHash) {
					setEpisodeImageHash(base, val);
				}
			}
		}
		return true;
	}

	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	public boolean loadEpisodePersonalData(String id, StringBuffer error) {
		// ActorsCount defaults to "10" and is passed through to the fetch.
		String count = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
		DiscDataClient client = new DiscDataClient();
		HashMap<String, String> params = new HashMap<>();
		params.put("episodeid", id);
		Document xml = client.fetchDocument(DiscDataClient.Command.CommandLoadEpisodePersonalData, params, error, count);
		if (error.length() != 0) {
			return false;
		}
		// A null document with no error is treated as success and leaves the local data as it is.
		if (xml == null) {
			return true;
		}
		String[] personalContentValues = parseEpisodeValues(xml);
		ArrayList<Edition> events = parsePersonalEvents(xml);
		String episodeId = id;
		synchronized(this) {
			if (database != null) {			
				database.beginTransaction();
				try {
					String rowId = findRowIdOnServer("episode_items", episodeId);
					database.execSQL("UPDATE episode_items SET _is_in_database = ?, _rating = ?," +
							" _added_date = ?," +
							" _title_locations = ?, _online = ?, _data_changed = ?, _is_in_collection = ? " +
							" WHERE id_on_server = ?", personalContentValues);
					// The episode's watched events are replaced wholesale with the server's list,
					// in the same transaction as the personal-field update.
					database.execSQL("DELETE FROM watched_events WHERE episode_item_id = ?", new String[]{rowId});
					for (Edition e: events) {
						String[] eventParams = new String[]{rowId, e.title, e.filename, e.subtitle, String.valueOf(e.order)};
						database.execSQL("INSERT INTO watched_events (episode_item_id, name, how, notes, date) VALUES (?, ?, ?, ?, ?)",
								eventParams);
					}
					database.setTransactionSuccessful();
				} catch (Exception e) {
                } finally {
					database.endTransaction();
				}
			}
		}
		return true;
	}
}
