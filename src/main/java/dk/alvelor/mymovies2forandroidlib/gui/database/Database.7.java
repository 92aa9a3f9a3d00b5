package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.movies.model.Edition;
import app.movies.model.MenuEntry;
import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Database {
	public enum BackdropAlignment {
		UNDEFINED(				""                                    , -1),
		FULL_SCREEN(			"Full screen"                         , R.string.backdrop_alignment_type_full_screen), 
		RIGHT_ALIGNED(			"Right aligned"                       , R.string.backdrop_alignment_type_right_aligned), 
		LEFT_ALIGNED(			"Left aligned"                        , R.string.backdrop_alignment_left_aligned),

		;
		
		private String label       = "";
		private int    resourceId = -1;
		
		private BackdropAlignment(final String label, final int resource) {
			this.label       = label; 
			this.resourceId  = resource;
		}

		public String getLabel() {
			return label;
		}

		public int getResourceId() {
			return resourceId;
		}		

		public static BackdropAlignment fromLabel(final String label) {
			for (final BackdropAlignment alignment : BackdropAlignment.values()) {
				if (alignment.getLabel().equals(label))
					return alignment;
			}
			
			return BackdropAlignment.UNDEFINED;
		}
	}

	public enum UpdateType {
		UPDATE_PERSONAL_DATA,
		UPDATE_ITEM_PROFILE_DATA,
		UPDATE_COVERS_DATA,
		UPDATE_TV_SERIES_EPISODES_DATA,
		ADD_ITEM,
		REMOVE_ITEM,
	}
	
	public static class UpdateRequest {
		public final SocialShare type;
		public final String id;
		public final ArrayList<UpdateType> actions = new ArrayList<Database.UpdateType>();
		public String title = "";
		public String languageCode = "";
		public String country = "";
		public boolean forced = false;
		public String notes = "";

		public UpdateRequest(final SocialShare type, final String id) {
			super();
			this.type = type;
			this.id = id;
		}
	}
	private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
	private SQLiteDatabase database = null;
	private String filter = "";
	private Timer timer = null;
	
	private boolean syncing = false;
	
	private boolean cancelled = false;
	
	public boolean syncAll( final boolean callListener, final boolean sortAZ, final boolean localOnly ) {


		syncing = true;
		cancelled = false;
		final StringBuffer buffer = new StringBuffer();
		final StringBuffer dateBuffer = new StringBuffer();
		
		// Get entire collection from server
		final ArrayList<HashMap<String, String>> newCollectionElements = fetchCollectionElements(buffer, dateBuffer);
		
		// A non-empty error buffer fails the sync even when a list was returned.
		if (newCollectionElements == null || buffer.length()>0) {
			syncing = false;
			if ( callListener ) { // Show error
				notifyError( buffer.toString() );	
			}
			return false;
		}
		
		// Prepare items to work on filtered list
		final ArrayList<HashMap<String, String>> newCollectionElementsUpdRqst;
		newCollectionElementsUpdRqst = trimToLimit( newCollectionElements, sortAZ, localOnly );
		

		// Check updates needed
		final ArrayList<UpdateRequest> updateRequests;
		updateRequests = diffItems(newCollectionElementsUpdRqst, newCollectionElements);
		
		// Sync items
		for (int i = 0; i < updateRequests.size(); i++) {
			// Cancellation is checked before each request, so a request already in progress
			// completes first; cancelling reports the sync as finished, not as failed.
			if (cancelled) {
				syncing = false;
				if ( callListener ) {
					notifySyncFinished();
				}
				return false;
			}
			
			if ( callListener ) {
				notifyProgress( updateRequests.size(), i, false );	
			}
			
			final UpdateRequest updateRequest = updateRequests.get(i);
			
			final StringBuffer dbuffer = new StringBuffer();

			// The first failing request ends the whole sync; requests after it are not processed
			// and the sync date is not saved.
			if( !validatePerson( updateRequest, dbuffer ) ) {
				syncing = false;
				if ( callListener ) {
					notifyError( dbuffer.toString() );	
				}
				return false;
			}
			
		}
		
		// Missing covers are fetched only when the preferred cover size is full or medium; the
		// thumbnail size is the default.
		final int coverTypeId = AppSettings.getInstance().getAppPreferences().getInt("1", CoverSize.THUMBNAIL.getId());
		final CoverSize coverSize = CoverSize.fromId(coverTypeId);
		
		if (coverSize == CoverSize.FULL_SIZE || 
				coverSize == CoverSize.MEDIUM) {
			loadMissingCovers();
		}

		syncing = false;
		if ( callListener ) {

			// The sync date is stored only when the server returned one, whether or not listeners
			// are notified.
			if ( dateBuffer.length() > 0 ) {
				AppSettings.getInstance().setSynchronizedDate( dateBuffer.toString() );
				saveSyncTimestamp();
			}

			notifyProgress(updateRequests.size(), updateRequests.size(), true);
			
			final boolean hasLocalFilters = FilterManager.checkRemoteFilters();

			if (hasLocalFilters) {
				// With remote filters present and no updates, progress is reported as 1 of 0
				// rather than 0 of 0.
				if (updateRequests.size() == 0) {
					notifyProgress(updateRequests.size(), 1, true);
				}
				else {
					notifyProgress(updateRequests.size(), updateRequests.size(), true);
				}
			}
			else {
				notifyProgress(updateRequests.size(), updateRequests.size(), true);
			}
		}
		else if ( dateBuffer.length() > 0 ) {
			AppSettings.getInstance().setSynchronizedDate( dateBuffer.toString() );
			saveSyncTimestamp();
		}
		return true;
	}
	
	public boolean updateEpisodes(final String seriesItemId, final StringBuffer errorBuffer) {
		final DiscDataClient.Command command = DiscDataClient.Command.CommandGetUserTVSeriesEpisodesWithTitles;
		final String actorsCount = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
		final DiscDataClient client = new DiscDataClient();
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("seriesid", seriesItemId);
		final StringBuffer pbuffer = new StringBuffer();
		final Document doc = client.fetchDocument(command, params, pbuffer, actorsCount);
		
		// Any error text from the list fetch aborts before the local database is touched; a null
		// document with no error counts as success with nothing to change.
		if (pbuffer.length() != 0) {
			errorBuffer.append(pbuffer.toString());
			return false;
		}
		
		if (doc==null)
			return true;
		
		//Start parsing document
		final ArrayList<String[]> newFields = parseEpisodeNodes( seriesItemId, doc );
		
		final ArrayList<Boolean> newWatchedEvent = readWatchedFlags(doc, newFields.size());

		final ArrayList<String> onlineIds = new ArrayList<String>(newFields.size());
		for(final String[] ep:newFields)
			onlineIds.add(ep[0]);
		
		final Cursor cursor = queryEpisodes(seriesItemId, null, null);
		
		// All writes happen in one transaction under this object's lock; on SQLException nothing
		// is marked successful, so endTransaction rolls the whole episode sync back.
		synchronized(this) {
			if (database != null) {
				database.beginTransaction();
				
				try {
					final int seipositionIndex 					= cursor.getColumnIndex("id_on_server");
					final int seidatachangedIndex 				= cursor.getColumnIndex("_data_changed");
					final int sedatachangedIndex 				= cursor.getColumnIndex("data_loaded");
					final int secoverchangedIndex 				= cursor.getColumnIndex("cover_loaded");
					final int imageHashIndex        			= cursor.getColumnIndex("_imageHash");
					final int rowIdIndex = cursor.getColumnIndex("rowid");
					//
					// Handling of all previously saved items
					//

					int serEpPosition;
					
					while (cursor.moveToNext()) {
						final String epId = cursor.getString(seipositionIndex);
						final String rowId = cursor.getString(rowIdIndex);

						//
						// Delete previous watched events
						//
						String where = "episode_item_id = ?";
						String args [] = { rowId };
						// Watched events for every stored episode are deleted first and then
						// re-inserted only where the online data marks the episode watched, so
						// stale watched flags never survive a sync.
						database.delete("watched_events", where, args);

						serEpPosition = onlineIds.indexOf( epId );
						
						// An episode that is no longer in the online list is deleted, and the loop
						// skips the update and watched-event steps for it.
						if( serEpPosition == -1 ) { // Item doesn't exists anymore (on-line). REMOVE
							//
							// Delete previous episode items
							//
							where = "id_on_server = ?";
							args = new String[] { epId };
							database.delete("episode_items", where, args);
							continue;
						}
						
						//
						// Update existing episode items
						//
						String sql = "UPDATE episode_items SET id_on_server = ?, season_number = ?, episode_number = ?, data_changed = ?,"
								+ " first_aired = ?, first_aired_country = ?, country_first_aired = ?, country_country_id = (SELECT ROWID FROM countries WHERE name=?), country_data_changed = ?,"
								+ " title = ?, sort_title = ?,"
								+ " language = ?, language_data_changed = ?, language_data_changed_en = ?,"
								+ " en_fields = ?,"
								+ " _is_in_collection = ?, _is_in_database = ?, _online = ?, _data_changed = ?,"
								+ " serie_item_id_on_server = ?"
								+ " WHERE id_on_server = ?";
						final String[] epFields = newFields.get( serEpPosition );
						// The update SQL has one placeholder more than an episode row carries: the
						// trailing WHERE id_on_server = ? takes the local epId, appended as the
						// last argument.
						final String[] updateArgs = Arrays.copyOf( epFields, epFields.length + 1 );
						updateArgs[epFields.length] = epId;
						database.execSQL(sql, updateArgs );

						if (newWatchedEvent.get(serEpPosition))
						{
							//
							// Insert watched events need for episodes
							//
							final ContentValues values = new ContentValues();
							values.put("episode_item_id", rowId);
							values.put("date", 0);
							database.insert("watched_events", null, values);
						}
						//
						// Reload episode data and covers that were loaded before
						//
						
						
						final String epDataChanged = cursor.getString(sedatachangedIndex);
						
						// Only episodes whose full data was loaded before are fetched again; the
						// command includes personal data when _data_changed is set locally.
						if( "1".equals( epDataChanged ) ) { // Get episode with covers
							
							final boolean local = cursor.getString(seidatachangedIndex)!=null; 
							
							final DiscDataClient.Command ecommand = local?
									DiscDataClient.Command.CommandLoadEpisodeWithPersonalDataAndImage:
										DiscDataClient.Command.CommandLoadEpisodeWithImage;
							
							final DiscDataClient eclient = new DiscDataClient();
							final HashMap<String, String> eparams = new HashMap<String, String>();
							eparams.put("episodeid", epId);
							eparams.put("languagecode", newFields.get(serEpPosition)[11]);
							// Index 11 is the language code and index 7 is the country of the
							// episode row; a null country is sent to the server as "Neutral".
							eparams.put("country", newFields.get(serEpPosition)[7]!=null?newFields.get(serEpPosition)[7]:"Neutral");
							// Errors from this fetch go into pbuffer, which was checked only
							// before the transaction, so a failed episode fetch does not stop the
							// loop.
							final Document edoc = eclient.fetchDocument(ecommand, eparams, pbuffer, actorsCount);
							
							saveEpisode(edoc, local);
							
							final String epImage = cursor.getString(secoverchangedIndex);
							final String epImageHash = cursor.getString(imageHashIndex);

							// The image is downloaded again only if a cover was loaded earlier,
							// reusing the stored hash.
							if ("1".equals(epImage)) {
								downloadEpisodeImage(edoc, epImageHash, true);								
							}						
						}

						// drop the matched episode, so only new ones are left for inserting
						newFields.remove(serEpPosition);
						onlineIds.remove(serEpPosition);
						newWatchedEvent.remove(serEpPosition);
					}
					//
					// Insert some new episode items
					//
					String query = "INSERT INTO episode_items (serie_item_id, id_on_server, season_number, episode_number, data_changed,"
							+" first_aired, first_aired_country, country_first_aired, country_country_id, country_data_changed,"
							+ " title, sort_title,"
							+ " language, language_data_changed, language_data_changed_en,"
							+ " en_fields,"
							+ " _is_in_collection, _is_in_database, _online, _data_changed, serie_item_id_on_server) VALUES ("
							+ findRowIdOnServer("serie_items", seriesItemId)
							+ ", ?, ?, ?, ?, ?, ?, ?, (SELECT ROWID FROM countries WHERE name=?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				
					for( int i = 0; i < newFields.size(); i++ ) { 
						database.execSQL(query, newFields.get( i ) );

						// The row id is looked up by id_on_server after the insert, so the watched
						// event below links to the row just written.
						final String itemId = findRowIdOnServer("episode_items", newFields.get(i)[0]);
						if (newWatchedEvent.get(i)) {
							//
							// Insert watched events need for episodes
							//
							final ContentValues values = new ContentValues();
							values.put("episode_item_id", itemId);
							values.put("date", 0);
							database.insert("watched_events", null, values);
						}
					}
					database.setTransactionSuccessful();
				}
				
				catch (final SQLException e) {
					Log.e("SQL error: ", e.getMessage() );
				} finally {
					database.endTransaction();
				}
			}
		}

		// The cursor is closed outside the lock, after the transaction has ended.
		if (cursor != null)
			cursor.close();
		return true;
	}
	public ArrayList<HashMap<String, String>> getDunePaths(final String tableName, final String filename) {
		return readMediaFiles(tableName, filename, "_dune_paths");
	}

	public boolean dispatchUpdate(final UpdateRequest request, final StringBuffer errorBuffer) {
		final boolean updateCovers = request.actions.contains(UpdateType.UPDATE_ITEM_PROFILE_DATA);
		final boolean updateJaquetCovers = request.actions.contains(UpdateType.UPDATE_COVERS_DATA);
		final boolean updatePersonalDate = request.actions.contains(UpdateType.UPDATE_PERSONAL_DATA);
		
		
		if (updateCovers)
		{
			// When both profile and personal data change, the item is removed and inserted again
			// instead of updated in place; covers are removed only if cover data is also being
			// updated.
			if (updatePersonalDate)
			{
				removeDiscItem(request.id, updateJaquetCovers);
				boolean result = insertDiscTitle(request.id, updateJaquetCovers, errorBuffer);
				return result;
			}				

			// A failed title save returns before any cover download.
			boolean result = saveDiscTitle(request.id, errorBuffer);
			if (!result) {
				return false;
			}			
			if(updateJaquetCovers) {
				result = downloadCovers(request.id, request.country, errorBuffer);
				if (!result) {
					return false;
				}
			}
		}
		else 
		{
			if(updatePersonalDate) {
				boolean result = updateDiscFromServer(request.id, errorBuffer);
				if (!result) {
					return false;
				}
			}
			if(updateJaquetCovers) {
				boolean result = downloadCovers(request.id, request.country, errorBuffer);
				if (!result) {
					return false;
				}
			}
		}
		return true;
	}
	private ArrayList<Edition> parsePersonalEvents(Document doc) {
		final ArrayList<Edition> result = new ArrayList<Edition>();
		// A null document yields an empty list. Only the first EpisodePersonal element and its
		// first WatchedEvents child are read.
		if (doc == null) return result;
		final NodeList listOfPesonalInformation = doc.getElementsByTagName("EpisodePersonal");
		if (listOfPesonalInformation.getLength() > 0) {
			final NodeList listOfEvents = listOfPesonalInformation.item(0).getChildNodes();
			for (int i = 0; i < listOfEvents.getLength(); i++) {
				Node ev = listOfEvents.item(i);
				if (ev.getNodeName().equals("WatchedEvents"))
				{
					final NodeList evs = listOfEvents.item(i).getChildNodes();
					for (int j = 0; j < evs.getLength(); j++) {
						Node eventNode = evs.item(j);
						NamedNodeMap attrs = eventNode.getAttributes();
						// Child nodes without attributes, such as whitespace text, are skipped.
						if (attrs != null) {
							Edition edition = new Edition();
							edition.title = attrs.getNamedItem("Name").getTextContent();
							edition.subtitle = attrs.getNamedItem("Notes").getTextContent();
							edition.filename = attrs.getNamedItem("How").getTextContent();
							// The event date in milliseconds is stored in the order field.
							edition.order = AppUtils.parseDateMillis(attrs.getNamedItem("Date").getTextContent());
							result.add(edition);
						}
					}
					break;
				}
			}
		}
		return result;
	}
	private ArrayList<String> parseSerie(Document doc) {
		final ArrayList<String> fields = new ArrayList<String>();
		
		// The Serie, NeutralPart and EnglishPart elements and every attribute read below must be
		// present, or getNamedItem returns null and the read throws.
		NamedNodeMap sAttr = doc.getElementsByTagName("Serie").item(0).getAttributes(); 
		NamedNodeMap snAttr = doc.getElementsByTagName("NeutralPart").item(0).getAttributes();
		NamedNodeMap seAttr = doc.getElementsByTagName("EnglishPart").item(0).getAttributes();

		// Columns filled from the neutral part and from the English part
		final StringBuilder enFields = new StringBuilder();
		final StringBuilder enEnFields = new StringBuilder();
		
		String n;

		fields.add( sAttr.getNamedItem("Id").getNodeValue() );
		fields.add( sAttr.getNamedItem("Runningtime").getNodeValue() );

		n = sAttr.getNamedItem("DiscRunningtime").getNodeValue(); 
		// Values the server uses for "not set", such as -1 running time or 0 rating, are stored as
		// null.
		fields.add( "-1".equals( n ) ? null : n ); // RUNNING TIME

		n = sAttr.getNamedItem("Rating").getNodeValue();
		fields.add( "0".equals( n ) ? null : n ); // RATING
		fields.add( sAttr.getNamedItem("OriginalNetwork").getNodeValue() ); // ORIGINAL NETWORK

		n = AppUtils.parseToMillisString( sAttr.getNamedItem("OriginalFirstAired").getNodeValue() );
		fields.add( n ); // ORIGINAL FIRST AIRED

		n = sAttr.getNamedItem("OriginalStatus").getNodeValue();
		fields.add( n.length() == 0 ? null : n ); // ORIGINAL STATUS
		fields.add( AppUtils.parseToMillisString( sAttr.getNamedItem("OriginalAirTime").getNodeValue() ) ); // ORIGINAL AIR TIME
		fields.add( sAttr.getNamedItem("OriginalCountry").getNodeValue() ); // ORIGINAL COUNTRY
		fields.add( AppUtils.parseToMillisString( sAttr.getNamedItem("GlobalDataChanged").getNodeValue() ) ); // DATA CHANGED
		
		// SERIE COUNTRY FIRST AIRED
		n = AppUtils.parseToMillisString( sAttr.getNamedItem("CountryFirstAired").getNodeValue() );
		if ( TextUtils.isEmpty( n ) ) {
			n = AppUtils.parseToMillisString( snAttr.getNamedItem("CountryFirstAired").getNodeValue() );
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append("country_first_aired");
			}
		}
		fields.add( n );

		// SERIE COUNTRY AIR DAY 
		n = sAttr.getNamedItem("CountryAirDay").getNodeValue();
		if ( TextUtils.isEmpty( n ) || "-1".equals( n ) ) {
			n = snAttr.getNamedItem("CountryAirDay").getNodeValue();
			if ( !TextUtils.isEmpty( n ) && !"-1".equals( n ) ) {
				enFields.append( enFields.length() == 0 ? "country_air_day" : ",country_air_day" );
			} else {
				n = null;
			}
		}
		fields.add( n );

		// SERIE COUNTRY AIR TIME 
		n = AppUtils.parseToMillisString( sAttr.getNamedItem("CountryAirTime").getNodeValue() );
		if ( TextUtils.isEmpty( n ) ) {
			n = AppUtils.parseToMillisString( snAttr.getNamedItem("CountryAirTime").getNodeValue() );
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append( enFields.length() == 0 ? "country_air_time" : ",country_air_time" );
			}
		}
		fields.add( n );

		// SERIE COUNTRY RUNNING TIME
		n = sAttr.getNamedItem("CountryRunningtime").getNodeValue();
		if ( TextUtils.isEmpty( n ) || "-1".equals( n ) ) {
			n = snAttr.getNamedItem("CountryRunningtime").getNodeValue();
			if ( !TextUtils.isEmpty( n ) && !"-1".equals( n ) ) {
				enFields.append( enFields.length() == 0 ? "country_running_time" : ",country_running_time" );
			} else {
				n = null;
			}
		}
		fields.add( n );

		// SERIE COUNTRY PARENTAL RATING
		n = sAttr.getNamedItem("CountryParentalRating").getNodeValue();
		// A country parental rating below 1 falls back to the neutral part; a non-numeric value
		// makes Integer.valueOf throw.
		if ( TextUtils.isEmpty( n ) || Integer.valueOf( n ) < 1 ) {
			n = snAttr.getNamedItem("CountryParentalRating").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append( enFields.length() == 0 ? "country_parental_rating" : ",country_parental_rating" );
			}
		}
		fields.add( n );

		// SERIE COUNTRY STATUS
		n = sAttr.getNamedItem("CountryStatus").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = snAttr.getNamedItem("CountryStatus").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append( enFields.length() == 0 ? "country_status" : ",country_status" );
			}
		}
		fields.add( n );

		// SERIE COUNTRY NETWORK
		n = sAttr.getNamedItem("CountryNetwork").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = snAttr.getNamedItem("CountryNetwork").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enFields.append( enFields.length() == 0 ? "country_network" : ",country_network" );
			}
		}
		fields.add( n );

		n = sAttr.getNamedItem("Country").getNodeValue(); 
		fields.add( "Neutral".equals( n ) ? null : n ); // COUNTRY
				
		fields.add( AppUtils.parseToMillisString( sAttr.getNamedItem("CountryDataChanged").getNodeValue() ) );
		fields.add( AppUtils.parseToMillisString( snAttr.getNamedItem("CountryDataChanged").getNodeValue() ) );

		// SERIE DESCRIPTION
		n = sAttr.getNamedItem("Description").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = seAttr.getNamedItem("Description").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enEnFields.append( "description" );
			}
		}
		fields.add( n );	

		// SERIE NAME
		n = sAttr.getNamedItem("Name").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = seAttr.getNamedItem("Name").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enEnFields.append( enEnFields.length() == 0 ? "title" : ",title" );
			}
		}
		fields.add( n );	

		// SERIE SORT TITLE
		n = sAttr.getNamedItem("SortName").getNodeValue();
		if ( TextUtils.isEmpty( n ) ) {
			n = seAttr.getNamedItem("SortName").getNodeValue();
			if ( TextUtils.isEmpty( n ) ) {
				n = null;
			} else {
				enEnFields.append( enEnFields.length() == 0 ? "sort_title" : ",sort_title" );
			}
		}
		fields.add( n );	

		n = sAttr.getNamedItem("LanguageCode").getNodeValue(); 
		// An empty language code falls back to the English part, and this is not recorded in
		// enEnFields.
		fields.add( TextUtils.isEmpty( n ) ? seAttr.getNamedItem("LanguageCode").getNodeValue() : n ); // LANGUAGE CODE
						
		fields.add( AppUtils.parseToMillisString( sAttr.getNamedItem("LanguageDataChanged").getNodeValue() ) );
		fields.add( AppUtils.parseToMillisString( seAttr.getNamedItem("LanguageDataChanged").getNodeValue() ) );

		// The field order must match the column order of the statement that consumes this list.
		fields.add( enFields.length() == 0 ? null : enFields.toString() );
		fields.add( enEnFields.length() == 0 ? null : enEnFields.toString() );
		return fields;
	}

	private Document loadMovie(final String id, final String languageCode, final String country, final StringBuffer errorBuffer) {
		final DiscDataClient.Command command = DiscDataClient.Command.CommandLoadMovieWithPersonalData;
		final String actorsCount = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
		final DiscDataClient client = new DiscDataClient();
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("movieid", id);
		params.put("client_version", MyMoviesApp.versionName);
		params.put("languagecode", languageCode);
		params.put("country", TextUtils.isEmpty(country)?"Neutral":country);
		
		final Document doc = client.fetchDocument(command, params, errorBuffer, actorsCount);
		// A document is returned only when no error text was written; otherwise the result is
		// null.
		return doc!=null && errorBuffer.length() == 0?doc:null;
	}

	public void removeDiscItem(final String idOnServer, final boolean removeCover) {
		// get menu entry
		final MenuEntry entry = findBoxSet(idOnServer);
		// clear data
		synchronized(this){
			if (database != null) {
				try {
					String where;

					// get local id for disk
					final String discItemId = getDiscRowId(idOnServer);

					//
					//Start transaction
					//					
					database.beginTransaction();

					//
					// Delete disk information
					//
					where = "disc_item_id=?";
					final String[] discArgs = { String.valueOf(discItemId) };
					database.delete("items_genres", where, discArgs);
					database.delete("persons", where, discArgs);
					database.delete("discs", where, discArgs);
					database.delete("categories", where, discArgs);

					database.delete("audiotracks", where, discArgs);
					database.delete("studios", where, discArgs);
					database.delete("subtitles", where, discArgs);
					database.delete("watched_events", where, discArgs);
					database.delete("disc_item_episodes", where, discArgs);
					database.delete("disc_items_types", where, discArgs);
					database.delete("disc_items_digital_copies", where, discArgs);

					if (removeCover) {
						deleteCoverFiles(idOnServer);
					}

					//
					// Delete main disk item
					//
					final String[] idArgs = { String.valueOf(idOnServer) };
					where = "id_on_server=?";
					// The item is deleted both by its server id and by its local id, because the
					// given id may be either one.
					database.delete("disc_items", where, idArgs);
					
					
					where = "local_id=?";
					database.delete("disc_items", where, idArgs);

					//
					//End transaction
					//					
					database.setTransactionSuccessful();
				}
				catch (final SQLException e) {
				} 
				finally {
					database.endTransaction();
				}
			}
		}
		
		// The menu is updated even if the database was closed or the delete failed.
		removeEntry(entry);
		updateEntry(entry);
	}

}
