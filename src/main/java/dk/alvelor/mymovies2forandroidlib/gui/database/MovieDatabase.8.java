package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import dk.alvelor.mymoviesforandroidfree.R;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import app.movies.model.MenuEntry;
import app.movies.model.MovieInfo;
import app.movies.model.MovieItem;
import app.movies.model.SortOption;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MovieDatabase {

	private static String loadCoverFailed = "load_cover_failed";
	private static String connectionFailedPrompt = "error_connection_failed_prompt";
	private static String loadSeriePosterFailed = "load_serie_poster_failed";
	private static String loadMoviePosterFailed = "load_movie_poster_failed";
	
	public enum ImageType
	{
		UNDEFINED(""),
		FRONT_COVER("front"),
		BACK_COVER("back"),
		POSTER("front"),
		BACKDROP("backdrop");

		public final String value;

		private ImageType(final String value)
		{
			this.value = value;
		}
	}
	
	public enum PersonRole {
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
	
		private PersonRole(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		public static PersonRole fromValue(int value) {
			PersonRole[] ps = PersonRole.values();
			for (PersonRole p : ps) {
				if (p.getValue() == value) {
					return p;
				}
			}
			
			return ANY;
		}
	}
	
	public enum BackdropAlignment {
		UNDEFINED("", -1),
		FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
		RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
		LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);

		private BackdropAlignment(String label, int resourceId) {
			this.label = label;
			this.resourceId = resourceId;
		}
		
		private String label = "";
		private int resourceId = -1;
		
		public String getLabel() {
			return label; 
		}
		
		public int getResourceId() {
			return resourceId;
		}
		
		public static BackdropAlignment fromLabel(String label) {
			BackdropAlignment[] aligns = BackdropAlignment.values();
			
			for (BackdropAlignment a : aligns) {
				if (a.getLabel().equals(label)) {
					return a;
				}
			}
			
			return UNDEFINED;
		} 
	}
	
	private static MovieDatabase instance = null;
	
	public enum ItemType2 {
		UNDEFINED,
		DISC,
		MOVIE,
		TV_SERIES,
		TV_SERIES_EPISODE,
		TRAILER
	}
	
	public interface BaseListener {
	}
	
	public static class ImportFlags {
		public boolean collectionChanged = false;
		public boolean cast = false;
		public boolean coversData = false;
		public boolean episodesData = false;
		public boolean addItem = false;
	}
	
	public interface MovieDatabaseListener extends BaseListener {
		void onProgress(int value, int total, boolean starting);
		void onFlags(ImportFlags flags);
		void onMessage2(String message, boolean keepOpened, boolean error);
		void onFinished(boolean cancelled);
	}
	
	public interface LoadingListener extends BaseListener {
		void onLoadingChanged(boolean status);
	}
	
	public interface ProgressListener2 extends BaseListener {
		void onSyncStarted();
		void onProgress(int total);
		void onPosterProgress(int total, int max);
		void onSyncFinished();
		void onError2(String message);
	}
	
	public interface ProgressListener extends BaseListener {
		void onProgress(int total, int max);
		void onComplete();
		void onError5(String message);
		void onCancel2();
	}

	public interface CursorListener extends BaseListener {
		void onCursor(Cursor cursor);
	}
	
	public interface CursorKeyListener extends BaseListener {
		void onCursorRow(Cursor cursor, String key);
		void onError6(String error);
		void onWarning(String warning);
	}
	
	public interface CountListener extends BaseListener {
		void onCountUpdated(int count);
	}
	
	public interface ResultCallback {
		void onResult(String results, String key); 
		void onError3(String error);
	}
	
	private class ListenerEntry {
		public ListenerEntry(BaseListener listener) {
			this.listener = listener;
		}
		
		public BaseListener listener = null;
		public boolean enabled = true;
	}

	private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
	private SQLiteDatabase database = null;
	private String filter = "";
	private Timer timer = null;

	private boolean syncing = false;

	private boolean busy = false;

	public void noOp() {
	}

	private boolean storePersons(HashMap<String, String> itemHash, StringBuffer error) {
		HashMap<String, String> parameters = new HashMap<String, String>();  
		MovieInfo diskItem=null;
		Document movieDoc=null;
		Document seriesDoc=null;
		Document episodeDoc=null;
		ArrayList<SortOption> actors = null;
		int actorsNum = AppSettings.getInstance().getActorsCount();
        
		if (itemHash.containsKey("titleId")) {
			parameters.put("TitleId", itemHash.get("titleId"));
			diskItem = new DiscDataClient().b(DiscDataClient.Command.CommandLoadDiscTitleById, parameters, error, String.valueOf(String.valueOf(actorsNum)));
			if (error.length() != 0) {
				return false;
			}
			
			if (diskItem == null) {
				return true;
			}
	
			actors = diskItem.getCovers();
		} else if (itemHash.containsKey("movieId")) {
			parameters.put("movieid", itemHash.get("movieId"));
			parameters.put("languagecode", itemHash.get("language"));
			parameters.put("country", !TextUtils.isEmpty(itemHash.get("country_inner_name")) ? itemHash.get("country_inner_name") : "Neutral");
			movieDoc = new DiscDataClient().a(DiscDataClient.Command.CommandLoadMovie, parameters, error, String.valueOf(String.valueOf(actorsNum)));
			if (error.length() != 0) {
				return false;
			}
			
			if (movieDoc == null) {
				return true;
			}
	
			actors = DiscDataClient.b(movieDoc);
		} else if (itemHash.containsKey("seriesId")) {
			parameters.put("seriesid", itemHash.get("seriesId"));
			parameters.put("languagecode", itemHash.get("language"));
			parameters.put("country", !TextUtils.isEmpty(itemHash.get("country_inner_name")) ? itemHash.get("country_inner_name") : "Neutral");
			seriesDoc = new DiscDataClient().a(DiscDataClient.Command.CommandLoadSeries, parameters, error, String.valueOf(String.valueOf(actorsNum)));
			if (error.length() != 0) {
				return false;
			}
			
			if (seriesDoc == null) {
				return true;
			}
	
			actors = DiscDataClient.b(seriesDoc);
		} else if (itemHash.containsKey("episodeId")) {
			parameters.put("episodeid", itemHash.get("episodeId"));
			parameters.put("languagecode", itemHash.get("language"));
			parameters.put("country", !TextUtils.isEmpty(itemHash.get("country_inner_name")) ? itemHash.get("country_inner_name") : "Neutral");
			episodeDoc = new DiscDataClient().a(DiscDataClient.Command.CommandLoadEpisodeWithImage, parameters, error, String.valueOf(String.valueOf(actorsNum)));
			if (error.length() != 0) {
				return false;
			}
			
			if (episodeDoc == null) {
				return true;
			}
	
			actors = DiscDataClient.b(episodeDoc);
		}
		
		if (error.length() != 0) {
			return false;
		}
		
		if (actors == null) {
			return true;
		}
		
		synchronized (this) {
			
			if (database != null) {
				database.beginTransaction();
				
				try {
			        for (SortOption actor : actors) {
			        	
			        	if (actor.getOrder() != PersonRole.ACTOR) {
			        		continue;
			        	}
			        	
			        	String itemId = String.valueOf(itemHash.get("id"));
			        	String name = escapeSql(actor.getLabel());
			        	String role = String.valueOf(actor.getOrder().getValue());
			        	String character = escapeSql(actor.getSortKey());
			        	
			        	String sql = null;
			        	
			        	if (itemHash.containsKey("titleId")) {
			        		sql = "INSERT INTO " +
			            			"persons (disc_item_id, name, type, role)" + " " +
			            			"SELECT '" + itemId + "', '" + name + "', '" + role + "', '" + character + "'" + " " + 
			            			"WHERE NOT EXISTS (SELECT 1 FROM persons WHERE disc_item_id='" + itemId + "' AND name = '" + name + "')";
			        	} else if (itemHash.containsKey("movieId")) {
			        		sql = "INSERT INTO " +
			            			"persons (movie_item_id, name, type, role)" + " " +
			            			"SELECT '" + itemId + "', '" + name + "', '" + role + "', '" + character + "'" + " " + 
			            			"WHERE NOT EXISTS (SELECT 1 FROM persons WHERE movie_item_id='" + itemId + "' AND name = '" + name + "')";
			        	} else if (itemHash.containsKey("seriesId")) {
			        		sql = "INSERT INTO " +
			            			"persons (serie_item_id, name, type, role)" + " " +
			            			"SELECT '" + itemId + "', '" + name + "', '" + role + "', '" + character + "'" + " " + 
			            			"WHERE NOT EXISTS (SELECT 1 FROM persons WHERE serie_item_id='" + itemId + "' AND name = '" + name + "')";
			        	} else if (itemHash.containsKey("episodeId")) {
			        		sql = "INSERT INTO " +
			            			"persons (episode_item_id, name, type, role)" + " " +
			            			"SELECT '" + itemId + "', '" + name + "', '" + role + "', '" + character + "'" + " " + 
			            			"WHERE NOT EXISTS (SELECT 1 FROM persons WHERE episode_item_id='" + itemId + "' AND name = '" + name + "')";
			        	}
			        	
			        	if (sql != null) {
			        		database.execSQL(sql);
			        	}
			        }
			        
			        database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
	        }
		}
        
		return true;
	}
	
	private void notifyProgress(int value, int total, boolean completed) {
		if (syncing) {
			synchronized (listeners) {
				for (ListenerEntry entry : listeners) {
					if (entry.enabled) {
						if (entry.listener instanceof MovieDatabase.ProgressListener2) {
							((MovieDatabase.ProgressListener2) entry.listener).onPosterProgress(value, total + 1);
						}
					}
				}
				
			}
		} else if (completed) {
			AppSettings.getInstance().getAppPreferences().edit().putBoolean("NeedDBProfilesUpgrade", false).apply();
			
			synchronized (listeners) {
				for (ListenerEntry entry : listeners) {
					if (entry.enabled) {
						if (entry.listener instanceof MovieDatabase.ProgressListener2) {
							((MovieDatabase.ProgressListener2) entry.listener).onProgress(total);
						}
					}
				}
				
			}

			syncing = false;
		}
	}

	private void reportResult(final String key, ResultCallback callback, final StringBuilder builder) {
		String result = builder != null && builder.length() > 1 ? builder.toString().substring(2) : null;

		if (callback != null) {
			callback.onResult(result, key);
		}
	}
	
	private String resolvePosterHash(Document movieXml, String hash, ItemType2 itemType, String posterFilename, String posterId, StringBuffer error) {
		if (TextUtils.isEmpty(posterFilename)) {
			posterFilename = "Poster";
		}

		Node posterNode = movieXml.getElementsByTagName(posterFilename).getLength() > 0 ? movieXml.getElementsByTagName(posterFilename).item(0) : null;
		String newHash = "";

		if (posterNode == null) {
			return newHash;
		}
		
		NamedNodeMap attributes = posterNode.getAttributes();
		
		newHash = attributes != null && attributes.getNamedItem("Hash") != null ? attributes.getNamedItem("Hash").getNodeValue() : "";
		
		if (!TextUtils.isEmpty(newHash)) {
			newHash = "'" + newHash + "'";
		}
		
		if (!newHash.equals(hash)) {
			// The hash differs, so fetch the poster in the configured cover size
			CoverSize coverSize = CoverSize.fromId(AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId()));
			int coverSizeId = coverSize.getId();
			String fileUrl = "";
			
			if (attributes != null) {
				if (coverSize == CoverSize.MEDIUM) {
					fileUrl = attributes.getNamedItem("MediumFile") != null ? attributes.getNamedItem("MediumFile").getNodeValue() : "";
				} else if (coverSize == CoverSize.FULL_SIZE) {
					fileUrl = attributes.getNamedItem("File") != null ? attributes.getNamedItem("File").getNodeValue() : "";
				} else {
					fileUrl = attributes.getNamedItem("BigThumbFile") != null ? attributes.getNamedItem("BigThumbFile").getNodeValue() : "";
				}
			}
			
			if (!TextUtils.isEmpty(fileUrl)) {
				String itemId = "";
				String errorMessage = "";
				
				if (itemType == ItemType2.TV_SERIES) {
					itemId = attributes != null && attributes.getNamedItem("SerieGuid") != null ? attributes.getNamedItem("SerieGuid").getNodeValue() : "";
					errorMessage = loadSeriePosterFailed;
				} else if (itemType == ItemType2.MOVIE) {
					if (TextUtils.isEmpty(posterId)) {
						// No id given: take it from the "Id" child of the "Global" element
						if ((movieXml != null) && (movieXml.getElementsByTagName("Global").getLength() > 0)) {
							NodeList globals = movieXml.getElementsByTagName("Global").item(0).getChildNodes();
							
							for (int i = 0; i < globals.getLength(); i++) {
								if (globals.item(i).getNodeName().equals("Id")) {
									itemId = globals.item(i).getTextContent();
									break;
								}
							}
						}
					} else {
						itemId = posterId;
					}
					
					errorMessage = loadMoviePosterFailed;
				}
				
				String coversPath = AppSettings.getInstance().getCoversPath();
				String coverFile = coversPath + File.separator + itemId + "_" + coverSizeId + "_" + "front" + ".jpg";
				
				if (!isInsideFolder(coversPath, new File(coverFile)) || !CoverBitmaps.downloadFile(fileUrl.trim(), coverFile)) {
					error.append(String.format(errorMessage, itemId));
					
					return null;
				}
			}
		} 
			
		return newHash;
	}
	
	private static boolean isInsideFolder(String folder, File file) {
		try {
			String base = new File(folder == null ? "" : folder).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private List<String> movieToFields(MovieItem item) {
		String languages = "";
		
		for (String language : item.getLanguages()) {
			languages += language + "-=-";
		}
		
		if (!TextUtils.isEmpty(languages)) {
			languages = languages.substring(0, languages.length() - 3);
		}
		
		List<String> values = new ArrayList<String>();
		
		values.add(item.getTitle());						//  0
		values.add(item.getPlot2());				//  1
		values.add(String.valueOf(item.getYear()));							//  2
		values.add(String.valueOf(item.getRuntime()));				//  3
		values.add(String.valueOf(item.getReleaseDate()));						//  4
		values.add(String.valueOf(item.getDuration()));						//  5
		values.add(String.valueOf(item.getAgeRating()));						//  6
		values.add(item.getStatus());	//  7
		values.add(item.hasMp4File() ? "1" : "0");			//  8
		values.add(String.valueOf(item.getPartCount()));			//  9
		values.add(String.valueOf(item.getFileSize3() != -1 ? item.getFileSize3() : item.getDurationMs()));			// 10
		values.add(!TextUtils.isEmpty(item.getCategory3()) ? item.getCategory3() : item.getSpokenLanguage());			// 11
		values.add(!TextUtils.isEmpty(item.getDescription3()) ? item.getDescription3() : (!TextUtils.isEmpty(item.getBitrate()) ? item.getBitrate() : "Neutral"));			// 12
		values.add(String.valueOf(item.getSortOrder() != -1 ? item.getSortOrder() : item.getTrackCount())); // 13
		values.add(!TextUtils.isEmpty(item.getLocation()) ? item.getLocation() : item.getEncoding()); // 14
		values.add(String.valueOf(item.getAddedDate()));	// 15
		values.add(String.valueOf(item.getSampleRate()));	// 16
		values.add("");	// 17
		values.add(item.getCredits());	// 18
		values.add(!TextUtils.isEmpty(item.getAspectRatio()) ? item.getAspectRatio() : item.getCodec());	// 19
		values.add(!TextUtils.isEmpty(item.getVideoFormat()) ? item.getVideoFormat() : item.getSubtitles2());	// 20
		values.add(!TextUtils.isEmpty(item.getResolution()) ? item.getResolution() : item.getContainer());	// 21
		values.add(item.getFrameRate());	// 22
		values.add(!TextUtils.isEmpty(item.getAudioFormat()) ? item.getAudioFormat() : (!TextUtils.isEmpty(item.getEdition()) ? item.getEdition() : "en"));	// 23
		values.add(String.valueOf(item.getReleaseTimestamp()));	// 24
		values.add(String.valueOf(item.getSizeBytes()));	// 25
		values.add(languages);	// 26
		
		return values;
	}
	
	private MenuEntry buildRecord(MovieInfo item) {
		MenuEntry record = new MenuEntry(item.getPath());
		
		record.setLabel(item.getSourcePath());
		record.setChecked(item.isLocked());
		record.setSelected(item.isLocked());
		record.setUrl(item.getStudio());
		
		item.isLocked();
		
		return record;
	}

}
