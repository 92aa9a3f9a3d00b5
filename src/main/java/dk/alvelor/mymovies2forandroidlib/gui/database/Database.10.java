package dk.alvelor.mymovies2forandroidlib.gui.database;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;

import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Database {

	public static class UpdateRequest {
		public final ItemType type;
		public final String id;
		public final ArrayList<UpdateType> actions = new ArrayList<Database.UpdateType>();
		public String title = "";
		public String languageCode = "";
		public String country = "";
		public boolean forced = false;
		public String notes = "";
		
		public UpdateRequest(ItemType type_, String id_) {
			type = type_;
			id = id_;
		}
	}
	
	public enum UpdateType {
		UPDATE_PERSONAL_DATA,
		UPDATE_ITEM_PROFILE_DATA,
		UPDATE_COVERS_DATA,
		UPDATE_TV_SERIES_EPISODES_DATA,
		ADD_ITEM,
		REMOVE_ITEM
	}
	
	public static class ImportFlags {
		public boolean collectionChanged = false;
		public boolean cast = false;
		public boolean coversData = false;
		public boolean episodesData = false;
		public boolean addItem = false;
	}
	
	public interface CursorKeyListener extends ItemFilter {
		void onCursorRow(Cursor cursor, String id);
		void onError(String message);
		void onWarning(String warningMessage);
	}

	private static String loadCoverFailed = "load_cover_failed";
	private static String connectionFailedPrompt = "error_connection_failed_prompt";
	private static String storageProblemKey = "problem_storage";
	private static String storageFullError = "problem_storage_full";
	
	public enum ImageSize {
		UNDEFINED(""),
		THUMB("0"),
		BIG_THUMB("3"),		
		MEDIUM("1"),
		FULL_SIZE("2");
		
		public final String value;
		
		ImageSize(String id) {value=id;}
	}
	
	public enum BackdropAlignment {
		UNDEFINED("", -1),
		FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
		RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
		LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned); 
		
		private String label = "";
		private int resourceId = -1;
		
		BackdropAlignment(String label_, int resourceId_) {
			label = label_;
			resourceId = resourceId_;
		}
		
		public String getLabel() { return label; }
		public int getResourceId() { return resourceId; }
		public static BackdropAlignment fromLabel(String label) {
			for (BackdropAlignment align: BackdropAlignment.values()) {
				if (align.getLabel().equals(label))
					return align;
			}
			return UNDEFINED;
		}
	}

	private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
	private SQLiteDatabase database = null;
	private Timer timer = null;

	private boolean addMovieToUser(UpdateRequest request) {
		StringBuffer errorMessage = new StringBuffer();
		// request.notes carries the disc title id. If no disc item row is found, nothing is sent
		// and the result is true.
		Cursor cursor = getInstance().queryDiscItem(request.notes);
		if (cursor != null && cursor.moveToNext()) {
			String languageCode = 
					AppSettings.getInstance().getLanguageCode();
			String country =
					AppSettings.getInstance().getCountry();
			String disctitleId = request.notes;
			String group = cursor.getString(cursor.getColumnIndex("group_name"));
			ResponseParser responseParser = new ResponseParser();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("movieid", request.id);
			params.put("titleid", disctitleId);
			params.put("group", group);
			params.put("country", country);
			params.put("languagecode", languageCode);
			responseParser.execute(ResponseParser.Command.CommandAddMovieFromDiscTitleToUser, 
					params, errorMessage);
			// A server error is reported only through errorMessage. When the message is non-empty,
			// the movie is not stored locally.
			if (!TextUtils.isEmpty(errorMessage.toString())) {
				return false;
			} else {
				return storeMovie(request.id, languageCode, country, errorMessage);
			}
		}
		return true;
	}

	/**	 
	 * Applies the update actions of the request to one item.
	 */
	public boolean processUpdate(UpdateRequest request, StringBuffer errorMessage) {
		boolean result;
		
		boolean updateItemProfileData = request.actions.contains(UpdateType.UPDATE_ITEM_PROFILE_DATA);
		boolean updatePersonalData = request.actions.contains(UpdateType.UPDATE_PERSONAL_DATA);
		boolean updateCoversData = request.actions.contains(UpdateType.UPDATE_COVERS_DATA);
		
		// Profile data alone is refreshed in place. Personal data alone is pulled from the server.
		// With both, the item is deleted and stored again. With neither, the result is false, but
		// covers may still download.
		if (updateItemProfileData && !updatePersonalData) {
			result = refreshMovie(request.id, request.languageCode, request.title, errorMessage);
			if (!result)
				return false;
		} else if (!updateItemProfileData && updatePersonalData) {
			result = updateMovieFromServer(request.id);
		} else if (updateItemProfileData && updatePersonalData) {			
			// request.title is passed as the third argument here, while addMovieToUser passes the
			// country in that position.
			deleteMovie(request.id, false);
			result = storeMovie(request.id, request.languageCode, request.title, errorMessage);
			if (!result)
				return false;
		} else {
			result = false;
		}
		
		if (updateCoversData) {
			// The cover size comes from the preference stored under key "1" and falls back to
			// THUMBNAIL. A cover download failure adds to errorMessage but does not change the
			// result.
			final CoverSize coverSize = CoverSize.fromId(AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId()));
			Database.getInstance().downloadFrontCover(request.id, coverSize, errorMessage, true);
		}

		return result;
	}
	
	private ArrayList<HashMap<String, String>> trimToLimit(
			ArrayList<HashMap<String, String>> elements, boolean loading, boolean applyLimit) {
		// Trimming happens only once the list has at least adLevel entries. Movies and series that
		// are only disc-connected are dropped from the kept set. Other types are dropped as well.
		if (applyLimit && elements.size() >= MyMoviesApp.adLevel) {
			// Count the entries of each type that may be kept
			int numTitles = 0, numMovies = 0, numSeries = 0;
			Iterator<HashMap<String, String>> i1 = elements.iterator();
			while (i1.hasNext()) {
				HashMap<String, String> element = i1.next();
				String type = element.get("Type");
				if ("Title".equals(type)) {
					++numTitles;
				} else if ("Movie".equals(type)) {
					if ("False".equals(element.get("OnlyDiscConnected")))
						++numMovies;
				} else if ("Serie".equals(type)) {
					if ("False".equals(element.get("OnlyDiscConnected")))
						++numSeries;
				}
			}
			// Series and movies are capped at 10 each. Titles fill the remaining room up to
			// adLevel. For example, with adLevel 50, 30 movies, 5 series and 60 titles, this gives
			// 10 movies, 5 series and 35 titles.
			if (numSeries > 10)
				numSeries = 10;
			int totalMovies = numMovies;
			if (numMovies > 10)
				numMovies = 10;
			
			if (numSeries + numMovies + numTitles > MyMoviesApp.adLevel) {
				numTitles = MyMoviesApp.adLevel - numSeries - numMovies;
			}
			// When the capped counts fall short of adLevel, movies take the rest. Because
			// numMovies is then at most adLevel, the limit is replaced by the full count of movies
			// that are not only disc-connected.
			if (numSeries + numMovies + numTitles < MyMoviesApp.adLevel) {
				numMovies = MyMoviesApp.adLevel - numTitles - numSeries;
				if (numMovies <= MyMoviesApp.adLevel)
					numMovies = totalMovies;
			}
			ArrayList<HashMap<String, String>> shortenedElements = new ArrayList<HashMap<String, String>>(MyMoviesApp.adLevel);
			Iterator<HashMap<String, String>> i2 = elements.iterator();
			while (i2.hasNext()) {
				HashMap<String, String> element = i2.next();
				String type = element.get("Type");
				if ("Title".equals(type)) {
					if (numTitles > 0) {
						shortenedElements.add(element);
						--numTitles;
					}
				} else if ("Movie".equals(type)) {
					if (numMovies > 0 && "False".equals(element.get("OnlyDiscConnected"))) {
						shortenedElements.add(element);
						--numMovies;
					}
				} else if ("Serie".equals(type)) {
					if (numSeries > 0 && "False".equals(element.get("OnlyDiscConnected"))) {
						shortenedElements.add(element);
						--numSeries;
					}
				}
			}
			// Listeners are notified only when the shortened list still reaches adLevel.
			if (shortenedElements.size() >= MyMoviesApp.adLevel) {
				notifyLoadingChanged(loading);
			}
			elements = shortenedElements;
		}
		return elements;
	}

	private ArrayList<HashMap<String, String>> fetchCollectionElements(StringBuffer error, StringBuffer warningMessage) {
		ResponseHandler dataClient = new ResponseHandler(null);
		// The timeout is 120000, which is two minutes if the unit is milliseconds.
		dataClient.setTimeout(120000);
		HashMap<String, String> params = new HashMap<String, String>(1);
		ArrayList<HashMap<String, String>> result = dataClient.execute(
				ResponseHandler.ResponseCommand.GetElementsInCollectionSimple, params, error, warningMessage);
		// A null return means the request failed and error explains why. Warnings alone do not
		// cause null.
		if (error.length() != 0)
			return null;

		return result;
	}

	private String[] parseEpisodeFields(Document doc) {
		// The array holds exactly 25 entries, and its order must match the column order of
		// whatever SQL binds it.
		String[] fields = new String[25];
		Node node = doc.getElementsByTagName("Episode").item(0);
		Node englishNode = doc.getElementsByTagName("EnglishPart").item(0);
		int index = 0;
		fields[index++] = XmlUtils.getAttribute(node, "Rating", null);
		fields[index++] = XmlUtils.getAttribute(node, "SeasonNumber", null);
		fields[index++] = XmlUtils.getAttribute(node, "EpisodeNumber", null);
		fields[index++] = XmlUtils.getAttribute(node, "ProductionCode", null);
		fields[index++] = XmlUtils.getAttribute(node, "AbsoluteNumber", null);
		fields[index++] = XmlUtils.getAttribute(node, "DVDDiscId", null);
		fields[index++] = XmlUtils.getAttribute(node, "DVDSeason", null);
		fields[index++] = XmlUtils.getAttribute(node, "DVDEpisodeNumber", null);
		fields[index++] = XmlUtils.getAttribute(node, "DVDChapter", null);
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "GlobalDataChanged", null));
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "FirstAired", null));
		fields[index++] = XmlUtils.getAttribute(node, "FirstAiredCountry", null);
		// This is a fixed value at position 12.
		fields[index++] = "1";
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "CountryFirstAired", null));
		String value = XmlUtils.getAttribute(node, "Country", null);
		// "Neutral" is stored as null, meaning no country.
		fields[index++] = "Neutral".equals(value) ? null : value;
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "CountryDataChanged", null));
		// Empty values fall back to the English part; the fields taken from it are listed in buf.
		StringBuilder buf = new StringBuilder();
		value = XmlUtils.getAttribute(node, "Description", null);
		// These calls use a null default, so a missing Description attribute throws here rather
		// than falling back.
		if (value.length() == 0) {
			value = XmlUtils.getAttribute(englishNode, "Description", null);
			if (value.length() != 0)
				buf.append("description");
			else 
				value = null;
		}
		fields[index++] = value;

		value = XmlUtils.getAttribute(node, "EpisodeName", null);
		if (value.length() == 0) {
			value = XmlUtils.getAttribute(englishNode, "Name", null);
			if (value.length() != 0)
				buf.append(buf.length() == 0 ? "title" : ",title");
			else 
				value = null;
		}
		fields[index++] = value;

		value = XmlUtils.getAttribute(node, "EpisodeSortName", null);
		if (value.length() == 0) {
			value = XmlUtils.getAttribute(englishNode, "Sortname", null);
			if (value.length() != 0)
				buf.append(buf.length() == 0 ? "sort_title" : ",sort_title");
			else 
				value = null;
		}
		fields[index++] = value;
		
		// The language defaults to "en" when the attribute is absent.
		fields[index++] = XmlUtils.getAttribute(node, "LanguageCode", "en");
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(node, "LanguageDataChanged", null));
		fields[index++] = AppUtils.parseToMillisString(XmlUtils.getAttribute(englishNode, "LanguageDataChanged", null));
		// The list is null when no field was taken from the English part, and "description,title"
		// when both of those were.
		fields[index++] = buf.length() == 0 ? null : buf.toString();

		fields[index++] = XmlUtils.getAttribute(node, "SeriesId", null);
		fields[index++] = XmlUtils.getAttribute(node, "Id", null);
		
		return fields;
	}

	private boolean saveSeriesEpisodes(String seriesRowId, String seriesOnServerRowId, StringBuffer errorMessage) {

		String actorsCount = AppSettings.getInstance().getPreferences()
				.getString("ActorsCount", "10");

		DiscDataClient dataClient = new DiscDataClient();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("seriesid", seriesOnServerRowId);

		Document doc = dataClient.fetchDocument(
				DiscDataClient.Command.CommandGetUserTVSeriesEpisodesWithTitles,
				params, errorMessage, actorsCount);
		if (errorMessage.length() != 0)
			return false;
		// A missing document with no error message counts as success with nothing to store.
		if (doc == null)
			return true;
		
		ArrayList<String[]> parsed = parseEpisodeNodes(seriesOnServerRowId, doc);
		// Watched flags are read by position from every "Episode" element in the document, while
		// parsed skips other child nodes of "Episodes". The two lists only line up when the
		// episodes come in the same order and no other "Episode" elements come before them.
		ArrayList<Boolean> seenEvents = readWatchedFlags(doc, parsed.size());

		synchronized (this) {
			if (database != null) {
				database.beginTransaction();
				try {
					// seriesRowId is joined into the SQL text rather than bound. The 20
					// placeholders must match the 20 entries of each parseEpisodeNodes array, in
					// the same order, with country_country_id resolved from the country name by a
					// subselect.
					String insertSeries = "INSERT INTO episode_items (serie_item_id, id_on_server, season_number, episode_number, data_changed, first_aired, first_aired_country, country_first_aired, country_country_id, country_data_changed, title, sort_title, language, language_data_changed, language_data_changed_en, en_fields, _is_in_collection, _is_in_database, _online, _data_changed, serie_item_id_on_server) VALUES ("
							+ seriesRowId
							+ ", ?, ?, ?, ?, ?, ?, ?, (SELECT ROWID FROM countries WHERE name=?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					for (int i = 0; i < parsed.size(); ++i) {
						// Each row is inserted before its watched event so findRowIdOnServer can
						// look up the new local row id by its server id, which is fields[0].
						// Reordering these steps would leave the event with no episode row to
						// point at.
						database.execSQL(insertSeries, parsed.get(i));
						String episodeRowId = findRowIdOnServer("episode_items", parsed.get(i)[0]);
						if (seenEvents.get(i)) {
							database.execSQL("INSERT INTO watched_events (episode_item_id, date) VALUES (?, 0)",
									new String[] {episodeRowId});
						}
						
					}
					// Without this call endTransaction rolls back. An SQLException is only logged,
					// so the method still returns true even though no episodes were stored.
					database.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("SQL error: ", e.getMessage());
				} finally {
					database.endTransaction();
				}
			}
		}
		// Personal data is loaded after the transaction and outside the lock, and only for watched
		// episodes. Its errors are added to errorMessage, but they do not change the return value.
		for (int i = 0; i < parsed.size(); ++i) {
			if (seenEvents.get(i))
				loadEpisodePersonalData(parsed.get(i)[0], errorMessage);
		}
		return true;
	}

	private ArrayList<String[]> parseEpisodeNodes(String seriesIdOnServer, Document doc) {
		ArrayList<String[]> parsed = new ArrayList<String[]>();
		NodeList episodes = doc.getElementsByTagName("Episodes")
				.item(0).getChildNodes();
		for (int i = 0; i < episodes.getLength(); ++i) {
			Node node = episodes.item(i);
			if (!node.getNodeName().equalsIgnoreCase("Episode"))
				continue;
			NamedNodeMap attributes = node.getAttributes();
			// The array holds 20 entries, one per "?" in the insert in saveSeriesEpisodes. Every
			// attribute read here must be present, or getNamedItem returns null and this throws.
			String[] fields = new String[20];
			int index = 0;
			fields[index++] = attributes.getNamedItem("Id").getNodeValue();
			fields[index++] = attributes.getNamedItem("SeasonNumber").getNodeValue();
			fields[index++] = attributes.getNamedItem("EpisodeNumber").getNodeValue();
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("GlobalDataChanged").getNodeValue());
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("FirstAired").getNodeValue());
			fields[index++] = attributes.getNamedItem("FirstAiredCountry").getNodeValue();
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("CountryFirstAired").getNodeValue());
			String value = attributes.getNamedItem("Country").getNodeValue();
			fields[index++] = "Neutral".equals(value) ? null : value;
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("CountryDataChanged").getNodeValue());
			// Empty values fall back to the English names; the fields taken from them are listed in buf.
			StringBuilder buf = new StringBuilder();
			value = attributes.getNamedItem("Name").getNodeValue();
			if (value.length() == 0) {
				value = attributes.getNamedItem("EnglishName").getNodeValue();
				if (value.length() != 0)
					buf.append("title");
				else 
					value = null;
			}
			fields[index++] = value;

			value = attributes.getNamedItem("SortName").getNodeValue();
			if (value.length() == 0) {
				value = attributes.getNamedItem("EnglishSortName").getNodeValue();
				if (value.length() != 0)
					buf.append(buf.length() == 0 ? "sort_title" : ",sort_title");
				else 
					value = null;
			}
			fields[index++] = value;
			
			fields[index++] = attributes.getNamedItem("LanguageCode").getNodeValue();
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("LanguageDataChanged").getNodeValue());
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("EnglishPartChanged").getNodeValue());
			fields[index++] = buf.length() == 0 ? null : buf.toString();

			// Personal attributes
			fields[index++] = attributes.getNamedItem("InCollection").getNodeValue().equals("True") ? "1" : "0";
			fields[index++] = attributes.getNamedItem("InDatabase").getNodeValue().equals("True") ? "1" : "0";
			fields[index++] = attributes.getNamedItem("Online").getNodeValue().equals("True") ? "1" : "0";
			fields[index++] = AppUtils.parseToMillisString(attributes.getNamedItem("PersonalDataChanged").getNodeValue());
			fields[index++] = seriesIdOnServer;
			parsed.add(fields);
		}
		return parsed;
	}

	private ArrayList<Boolean> readWatchedFlags(Document doc, int episodesCount) {
		ArrayList<Boolean> seenEvents = new ArrayList<Boolean>(episodesCount);
		NodeList episodes = doc.getElementsByTagName("Episode");
		for (int i = 0; i < episodesCount; ++i) {
			Node node = episodes.item(i);
			NamedNodeMap attributes = node.getAttributes();
			seenEvents.add("True".equals(attributes.getNamedItem("Watched").getNodeValue()));
		}
		return seenEvents;
	}

	/**
	 * The download is tried up to three times. An error is appended only on the third failure, so
	 * at most one message is added. The body is fully buffered in memory before the file is
	 * written, so an empty file can remain if the connection fails after createNewFile.
	 */
	private void downloadFile(String urlString, String filename, StringBuffer errorMessage, String filePrefix, String fileId) {
		URL url;
		int failCount = 0;
		do {
			try {
				url = new URL(urlString);
				String parentDir = "";
				// A name without '/' gives an empty parent path.
				int parentDirPos = filename.lastIndexOf('/');
				if (parentDirPos >= 0)
					parentDir = filename.substring(0, parentDirPos);
				File dir = new File(parentDir);
				if (!dir.exists())
					dir.mkdirs();
				File file = new File(filename);
				if (!file.exists())
					file.createNewFile();
				URLConnection c = url.openConnection();
				InputStream is = c.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, 8192);

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				byte[] b = new byte[50];
				int read = 0;
				while ((read = bis.read(b, 0, b.length)) != -1) {
					out.write(b, 0, read);
				}

				byte[] by = out.toByteArray();

				FileOutputStream fos = new FileOutputStream(file);
				fos.write(by);
				fos.close();
				// break leaves the loop only after the file has been written.
				break;
			} catch (FileNotFoundException ex) {
				++failCount;
				if (failCount == 3)
					errorMessage.append(String.format(loadCoverFailed, filePrefix, fileId));
				continue;
			} catch (UnknownHostException ex) {
				++failCount;
				if (failCount == 3)
					errorMessage.append(connectionFailedPrompt);
				continue;
			} catch (IOException ex) {
				++failCount;
				if (failCount == 3) {
					// IOException covers both network and disk failures, so free space is checked
					// to pick between a general storage error and a full-storage error.
					if (hasFreeSpace(filename)) {
						errorMessage.append(storageProblemKey);
					} else {
						errorMessage.append(storageFullError);
					}
				}
				continue;
			} catch (Exception ex) {
				++failCount;
				if (failCount == 3)
					errorMessage.append(connectionFailedPrompt);
				continue;
			}
		} while (failCount < 3);		
	}

}
