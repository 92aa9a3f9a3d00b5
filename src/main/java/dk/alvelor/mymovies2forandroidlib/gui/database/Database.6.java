package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import dk.alvelor.mymoviesforandroidfree.R;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import app.movies.model.DisplayDefaults;
import app.movies.core.model.Language;
import app.movies.model.MediaProperties;
import app.movies.model.MenuEntry;
import app.movies.model.MovieInfo;
import app.movies.core.model.SortOption;
import app.movies.model.ViewState;
import app.util.AppUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// ----------------------------------------------------------------------
// Adapter for SQLite database
// ----------------------------------------------------------------------
public class Database {
	private final ArrayList<ChangeListener> listeners = new ArrayList<>();
	private SQLiteDatabase _database = null;
	private String databasePath = "";
	private Timer timer = null;
	private boolean initialized = false;
	private boolean updating = false;

	public enum AudioType {
		UNDEFINED( "", R.string.not_specified ),
		COMMENTARY( "Commentary", R.string.Commentary ),
		MUSIC( "Music", R.string.Music ),
		OTHER( "Other", R.string.Other ),
		LANGUAGE( "Language", R.string.empty_string );

		public final String label;
		public final int labelResId;

		AudioType( String label, int labelResId ) {
			this.label = label;
			this.labelResId = labelResId;
		}

		/**
		 * Labels that match no entry map to UNDEFINED, whose label is the empty string.
		 */
		public static AudioType fromLabel( String label ) {
			for ( AudioType type : values() ) {
				if ( type.label.equals( label ) )
					return type;
			}
			return UNDEFINED;
		}
	}

	public enum SubtitleType {
		UNDEFINED( "", R.string.not_specified ),
		OTHER( "Other", R.string.Other ),
		LANGUAGE( "Language", R.string.empty_string );

		public final String label;
		public final int labelResId;

		SubtitleType( String label, int labelResId ) {
			this.label = label;
			this.labelResId = labelResId;
		}

		public static SubtitleType fromLabel( String label ) {
			for ( SubtitleType type : values() ) {
				if ( type.label.equals( label ) )
					return type;
			}
			return UNDEFINED;
		}
	}

	public enum UpdateStatus {
		UPDATED,
		DATA_OUTDATED,
		COVERS_OUTDATED,
		DATA_AND_COVERS_OUTDATED,
		LOCKED,
		GLOBAL_OUTDATED,
		COUNTRY_OUTDATED,
		NEUTRAL_COUNTRY_OUTDATED,
		LANGUAGE_OUTDATED,
		ENGLISH_LANGUAGE_OUTDATED,
		GLOBAL_AND_COUNTRY_AND_NEUTRAL_COUNTRY_OUTDATED_AND_LANGUAGE_AND_ENGLISH_LANGUAGE_OUTDATED
	}

	public UpdateStatus getDiscUpdateStatus( String id_on_server, String data_changed, String covers_changed ) {

		UpdateStatus retval = UpdateStatus.UPDATED;

		Cursor cursor;
		String sqlQuery;

		String disc_data_changed;
		String disc_covers_changed;
		String disc_data_locked;
		String disc_covers_locked;

		String params[] = { id_on_server };

		sqlQuery = "SELECT data_changed, covers_changed, data_locked, covers_locked FROM disc_items WHERE id_on_server = ?";

		cursor = _database.rawQuery( sqlQuery, params );

		if( cursor != null ) {
			if( cursor.moveToNext() ) {
				disc_data_changed = cursor.getString( cursor.getColumnIndex( "data_changed" ) );
				disc_covers_changed = cursor.getString( cursor.getColumnIndex( "covers_changed" ) );
				disc_data_locked = cursor.getString( cursor.getColumnIndex( "data_locked" ) );
				disc_covers_locked = cursor.getString( cursor.getColumnIndex( "covers_locked" ) );

				// Any lock flag other than "0" returns LOCKED before any timestamps are compared,
				// so a locked disc is never reported as outdated.
				if( !(disc_data_locked.equals( "0" ) && disc_covers_locked.equals( "0" )) ) {
					retval = UpdateStatus.LOCKED;
				} else {
					// Timestamps are compared as plain strings, so any difference counts as
					// outdated, whichever side is newer.
					boolean data_outdated = !data_changed.equals( disc_data_changed );
					boolean covers_outdated = !covers_changed.equals( disc_covers_changed );

					if( data_outdated && covers_outdated )
						retval = UpdateStatus.DATA_AND_COVERS_OUTDATED;
					else if( data_outdated )
						retval = UpdateStatus.DATA_OUTDATED;
					else if( covers_outdated )
						retval = UpdateStatus.COVERS_OUTDATED;
				}
			}
			cursor.close();
		}

		return retval;
	}

	public ArrayList<String> loadGroupNames( Context context ) {
		return getDiscTypes( context, true );
	}

	public ArrayList<String> loadGroupNamesWithAny( Context context, boolean showAny ) {
		Cursor result;

		synchronized( this ) {
			result = _database != null ? _database.rawQuery( "SELECT name_internal FROM groups", null ) : null;
		}

		ArrayList<String> list = new ArrayList<String>();

		// The "any" entry, when requested, is always the first item in the list.
		if( showAny ) {
			list.add( context.getString( R.string.any ) );
		}

		if( result != null ) {
			while( result.moveToNext() ) {
				String str = result.getString( 0 );
				Resources res = context.getResources();

				// Each name_internal value is used as a string resource name; the visible text
				// comes from the app's resources.
				int resId = res.getIdentifier( str, "string", context.getPackageName() );
				list.add( context.getString( resId ) );
			}

			result.close();
		}
		return list;
	}

	private Cursor queryEpisodes( String itemId, String sessionNo, String discId ) {
		String episodesQuery = "SELECT episode_items.rowid, episode_items.id_on_server, episode_items.season_number, episode_items.episode_number, episode_items.title, episode_items.first_aired, episode_items._is_in_collection, episode_items.data_loaded, episode_items.cover_loaded, episode_items._imageHash, episode_items._data_changed, te.rowid as is_disc_connected, watched_events.rowid as watched " +
				"FROM episode_items " +
				"LEFT JOIN " +
				"(SELECT * FROM disc_item_episodes " +
				"WHERE disc_item_id IN " +
				"(SELECT disc_items.rowid FROM disc_items WHERE serie_item_id_on_server = ? AND work_as_tvseries = 1)) " +
				"AS te ON episode_items.season_number = te.season_number AND episode_items.episode_number = te.episode_number " +
				"LEFT JOIN watched_events ON episode_items.rowid = watched_events.episode_item_id " +
				"WHERE serie_item_id = " +
				"(SELECT serie_items.rowid FROM serie_items WHERE id_on_server = ?)";

		ArrayList<String> parsList = new ArrayList<String>();
		// The item id is added twice because the query uses it for both the
		// serie_item_id_on_server and the serie id_on_server placeholders.
		parsList.add( itemId );
		parsList.add( itemId );

		// Optional filters add their placeholders in the same order as their values, so the two
		// must stay in step.
		if( !TextUtils.isEmpty( sessionNo ) ) {
			episodesQuery += " AND episode_items.season_number = ?";
			parsList.add( sessionNo );
		}
		if( !TextUtils.isEmpty( discId ) ) {
			episodesQuery += " AND te.disc_item_id = ?";
			parsList.add( discId );
		}

		// The episode row is grouped so that several matching disc or watched rows give only one
		// result row per episode.
		episodesQuery += " GROUP BY episode_items.rowid";

		String[] pars = new String[parsList.size()];
		parsList.toArray( pars );

		Cursor result;
		// Returns null when the database is not open; the caller has to close the cursor.
		synchronized( this ) {
			result = _database != null ? _database.rawQuery( episodesQuery, pars ) : null;
		}

		return result;
	}

	public UpdateStatus getMovieUpdateStatus( String id_on_server, String data_changed, String data_changed_country, String data_changed_country_neutral, String data_changed_lang, String data_changed_lang_en ) {

		UpdateStatus retval = UpdateStatus.UPDATED;

		Cursor cursor;
		String sqlQuery;

		String disc_data_changed_global;
		String disc_data_changed_country;
		String disc_data_changed_country_neutral;
		String disc_data_changed_lang;
		String disc_data_changed_lang_en;

		String params[] = { id_on_server };

		sqlQuery = "SELECT data_changed, country_data_changed, country_data_changed_neutral, language_data_changed, language_data_changed_en FROM movie_items WHERE id_on_server = ?";

		cursor = _database.rawQuery( sqlQuery, params );

		if( cursor != null ) {
			if( cursor.moveToNext() ) {
				disc_data_changed_global = cursor.getString( cursor.getColumnIndex( "data_changed" ) );
				disc_data_changed_country = cursor.getString( cursor.getColumnIndex( "country_data_changed" ) );
				disc_data_changed_country_neutral = cursor.getString( cursor.getColumnIndex( "country_data_changed_neutral" ) );
				disc_data_changed_lang = cursor.getString( cursor.getColumnIndex( "language_data_changed" ) );
				disc_data_changed_lang_en = cursor.getString( cursor.getColumnIndex( "language_data_changed_en" ) );

				data_changed = AppUtils.parseToMillisString( data_changed );
				data_changed_country = AppUtils.parseToMillisString( data_changed_country );
				data_changed_country_neutral = AppUtils.parseToMillisString( data_changed_country_neutral );
				data_changed_lang = AppUtils.parseToMillisString( data_changed_lang );
				data_changed_lang_en = AppUtils.parseToMillisString( data_changed_lang_en );

				// A null incoming timestamp counts as not changed, so a field the server leaves
				// out never marks the movie as outdated.
				boolean data_outdated_global_changed = (data_changed != null) ? !data_changed.equals( disc_data_changed_global ) : false;
				boolean data_outdated_country_changed = (data_changed_country != null) ? !data_changed_country.equals( disc_data_changed_country ) : false;
				boolean data_outdated_neutral_country_changed = (data_changed_country_neutral != null) ? !data_changed_country_neutral.equals( disc_data_changed_country_neutral ) : false;
				boolean data_outdated_lang_changed = (data_changed_lang != null) ? !data_changed_lang.equals( disc_data_changed_lang ) : false;
				boolean data_outdated_lang_en_changed = (data_changed_lang_en != null) ? !data_changed_lang_en.equals( disc_data_changed_lang_en ) : false;

				// The combined status is chosen only when global, country, language and English
				// language all differ; the neutral country flag is not part of that test, so it is
				// reached only as a single-flag result below.
				if( data_outdated_global_changed && data_outdated_country_changed && data_outdated_lang_changed && data_outdated_lang_en_changed )
					retval = UpdateStatus.GLOBAL_AND_COUNTRY_AND_NEUTRAL_COUNTRY_OUTDATED_AND_LANGUAGE_AND_ENGLISH_LANGUAGE_OUTDATED;
				else if( data_outdated_global_changed )
					retval = UpdateStatus.GLOBAL_OUTDATED;
				else if( data_outdated_country_changed )
					retval = UpdateStatus.COUNTRY_OUTDATED;
				else if( data_outdated_neutral_country_changed )
					retval = UpdateStatus.NEUTRAL_COUNTRY_OUTDATED;
				else if( data_outdated_lang_changed )
					retval = UpdateStatus.LANGUAGE_OUTDATED;
				else if( data_outdated_lang_en_changed )
					retval = UpdateStatus.ENGLISH_LANGUAGE_OUTDATED;
			}
			cursor.close();
		}

		return retval;
	}

	public void exportMovieList() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		list.addAll( listDiscItems() );
		list.addAll( getSerieItemMaps() );
		list.addAll( listMovieItems() );

		StringBuilder txtSb = new StringBuilder( "" );
		StringBuilder csvSb = new StringBuilder( "" );
		HashMap<String, String> item;
		String row;
		String annotationRow;
		String annotationCSVRow;

		String num;
		String collectionItemType;
		String barcode;
		String title;
		String type;
		String production_year;
		String imdb_id;
		String running_time;
		String director;
		String actors;
		String episodes_count;

		for( int i = 0, numItems = list.size(); i < numItems; i++ ) {
			item = list.get( i );

			num = item.get( "_collection_num" );
			collectionItemType = item.get( "collection_item_type" );
			title = item.get( "title" );
			barcode = item.get( "barcode" );
			type = item.get( "type" );
			production_year = item.get( "production_year" );
			imdb_id = item.get( "imdb_id" );
			running_time = item.get( "running_time" );
			director = item.get( "director" );
			actors = item.get( "actors" );
			episodes_count = item.get( "episodes_count" );

			// When the type is empty, the text line falls back to the collection item type.
			annotationRow = String.format( "%1$s - %2$s, %3$s\n", title, type.length() > 0 ? type : collectionItemType, production_year );
			// The CSV quotes the text fields but does not escape quotes inside them; the numeric
			// fields are written without quotes.
			annotationCSVRow = String.format( "%1$s,\"%2$s\",\"%3$s\",%4$s,\"%5$s\",%6$s,%7$s,%8$s,\"%9$s\",\"%10$s\",%11$s\n", num, collectionItemType, title, barcode, type, production_year, imdb_id, running_time, director, actors, episodes_count );
			txtSb.append( annotationRow );
			csvSb.append( annotationCSVRow );
		}
		AppSettings appSettings = AppSettings.getInstance();
		String tempPath = appSettings.getTempPath();

		row = csvSb.toString();
		// Both exports go to the app temp folder and replace the files of the same name on each
		// run.
		writeFile( row, tempPath + File.separator, "My Movies.csv" );
		row = txtSb.toString();
		writeFile( row, tempPath + File.separator, "My Movies.txt" );
	}

	public Cursor getAudioTracks( String id ) {
		final String sqlQuery = "SELECT name, type, channels FROM audiotracks WHERE disc_item_id = ?";

		String params[] = { id };

		synchronized( this ) {
			return _database != null ? _database.rawQuery( sqlQuery, params ) : null;
		}
	}

	private ArrayList<String[]> parseRemoteIds( Document xmlProcessorDoc ) {
		NodeList remoteIdsList = xmlProcessorDoc.getElementsByTagName( "RemoteIds" );
		// Only the first RemoteIds element is read; only RemoteId children are taken, compared
		// without regard to case.
		Node remoteIdsNode = remoteIdsList.item( 0 );
		NodeList remoteList = remoteIdsNode.getChildNodes();
		String remoteName, remoteId;
		ArrayList<String[]> remoteIdsList2 = new ArrayList<String[]>();
		for( int ii = 0; ii < remoteList.getLength(); ii++ ) {
			Node item = remoteList.item( ii );
			if( item.getNodeName().equalsIgnoreCase( "RemoteId" ) ) {
				NamedNodeMap nnMap = item.getAttributes();
				remoteName = nnMap.getNamedItem( "RemoteName" ).getNodeValue();
				remoteId = nnMap.getNamedItem( "Id" ).getNodeValue();
				remoteIdsList2.add( new String[]{ remoteName, remoteId } );
			}
		}

		return remoteIdsList2;
	}

	public void syncItemLinks( MenuEntry item ) {
		if( item == null )
			return;
		// Unchecked entries with an empty label have nothing to sync.
		if( (!item.isChecked() && TextUtils.isEmpty( item.getLabel() )) )
			return;
		if( item.isChecked() ) {
			MenuEntry boxSet = findBoxSet( item.getKey() );
			if( boxSet == null )
				return;
			if( boxSet.getChildren() != null ) {
				for( MenuEntry child : boxSet.getChildren() ) {
					MenuEntry boxSetChild = findBoxSet( child.getKey() );
					// A box set child is hidden exactly when its url matches the parent box set's
					// url; a flag is saved only when it actually changes.
					if( boxSetChild != null && boxSet.getUrl() != null && boxSetChild.getUrl() != null && boxSetChild.isHidden() != boxSet.getUrl().equals( boxSetChild.getUrl() ) ) {
						boxSetChild.setHidden( boxSet.getUrl().equals( boxSetChild.getUrl() ) );
						saveItemFlags( boxSetChild );
					}
				}
			}
		} else if( !TextUtils.isEmpty( item.getLabel() ) ) {
			MenuEntry boxSet = findBoxSet( item.getKey() );
			if( boxSet == null )
				return;
			// The parent box set is looked up through a MenuEntry built from this box set's label;
			// if there is no parent, the box set is always shown.
			MenuEntry parentBoxSet = findBoxSet( new MenuEntry( boxSet.getLabel() ).getKey() );
			if( parentBoxSet != null ) {
				if( boxSet.getUrl() != null && parentBoxSet.getUrl() != null && boxSet.isHidden() != (boxSet.getUrl().equals( parentBoxSet.getUrl() ) && parentBoxSet.isSelected()) ) {
					boxSet.setHidden( boxSet.getUrl().equals( parentBoxSet.getUrl() ) && parentBoxSet.isSelected() );
					saveItemFlags( boxSet );
				}
			} else {
				boxSet.setHidden( false );
				saveItemFlags( boxSet );
			}
		}
	}

	private static String storageErrorKey = "problem_storage_write_permissions";

	private boolean saveDiscTitle( String discId, StringBuffer errors ) {
		DiscDataClient processor = new DiscDataClient();

		// The number of actors to request comes from preferences, defaulting to "10".
		String actorsCount = AppSettings.getInstance().getPreferences().getString( "ActorsCount", "10" );

		HashMap<String, String> params = new HashMap<String, String>();
		params.put( "TitleId", discId );
		MovieInfo titlesMap = processor.requestDisc( DiscDataClient.Command.CommandLoadDiscTitleById,
				params, errors, actorsCount );

		// A non-empty errors buffer after the request makes this return false; no returned data
		// counts as success with nothing written.
		if( errors.length() == 0 ) {
			if( titlesMap == null ) {
				return true;
			}

			ArrayList<Object> values = new ArrayList<Object>();
			values.add( titlesMap.getUrl() );
			values.add( titlesMap.getCode() );
			values.add( titlesMap.getName() );
			values.add( titlesMap.getShortName() );
			values.add( titlesMap.getDirector() );
			values.add( titlesMap.getActorsText() );
			values.add( String.valueOf( titlesMap.getDuration() ) );
			values.add( String.valueOf( titlesMap.getSequence() ) );
			values.add( titlesMap.getDescription() );
			values.add( String.valueOf( titlesMap.getFileSize() ) );
			values.add( String.valueOf( titlesMap.getEpisodeCount() ) );
			values.add( titlesMap.getMediaPath() );
			values.add( titlesMap.getSourceUrl() );
			values.add( titlesMap.getCopyright() );
			values.add( titlesMap.getAuthor() );
			values.add( titlesMap.getSummaryShort() );
			values.add( String.valueOf( titlesMap.getRating() ) );
			values.add( titlesMap.getPosterUrl() );
			values.add( titlesMap.getOriginalTitle() );
			values.add( titlesMap.flag );
			values.add( titlesMap.hasPoster ? "1" : "0" );
			values.add( titlesMap.tmdbKey );
			values.add( titlesMap.enabled ? "1" : "0" );
			values.add( titlesMap.notes );
			values.add( titlesMap.homepage );
			values.add( titlesMap.selected ? "1" : "0" );
			values.add( titlesMap.imageUrl );
			values.add( titlesMap.cached ? "1" : "0" );
			values.add( discId );

			StringBuilder gen = new StringBuilder();
			ArrayList<String> genreNames = titlesMap.getMediaInfo().getGenreNames();

			int size = genreNames.size(), i;

			for( i = 0; i < size; i++ ) {
				String name = genreNames.get( i );
				// Genre names are quoted and joined for an IN list, for example "Drama" and "War"
				// give 'Drama', 'War'; they go into the SQL text, so each name is passed through
				// escapeSql first.
				gen.append( "'" ).append( escapeSql( name ) ).append( "'" ).append( i < size - 1 ? ", " : "" );
			}

			synchronized( this ) {
				if( _database != null ) {
					_database.beginTransaction();

					try {

						String sqlQueryExec = "UPDATE disc_items SET " +
								"title = ?, " +
								"original_title = ?, " +
								"sort_title = ?, " +
								"country_id = (SELECT ROWID FROM countries WHERE name=?), " +
								"disc_item_type_id = (SELECT ROWID FROM disc_item_types WHERE name=?), " +
								"barcode = ?, " +
								"running_time = ?, " +
								"production_year = ?, " +
								"description = ?, " +
								"release_date = ?, " +
								"parental_rating = ?, " +
								"parental_description = ?, " +
								"aspect_ratio = ?, " +
								"video_standard = ?, " +
								"imdb_id = ?, " +
								"extra_features = ?, " +
								"rating = ?, " +
								"data_changed = ?, " +
								"covers_changed = ?, " +
								"data_locked = 0, " +
								"covers_locked = 0, " +
								"edition = ?, " +
								"is3D = ?, " +
								"media_type = ?, " +
								"is_local = 0, " +
								"local_id = 0, " +
								"work_as_tvseries = ?, " +
								"serie_item_id_on_server = ?, " +
								"movie_item_id_on_server = ?, " +
								"mastered_in_4K = ?, " +
								"cover_type = ?, " +
								"slip_cover = ? " +
								"WHERE id_on_server = ?";

						String sqlQuery;

						// The values list is bound positionally, so its order and count must match
						// the ? placeholders in this UPDATE; the last value, discId, fills the
						// WHERE id_on_server clause.
						_database.execSQL( sqlQueryExec, values.toArray() );
						final String discRowId = getDiscRowId( discId );

						// Genres
						sqlQuery = "DELETE from items_genres WHERE disc_item_id = " + discRowId;
						_database.execSQL( sqlQuery );

						sqlQuery = "INSERT INTO " +
								"items_genres ( disc_item_id, serie_item_id, genre_id ) " +
								"SELECT " +
								discRowId +
								", null, ROWID FROM genres WHERE name IN (" + gen.toString() + ")";

						_database.execSQL( sqlQuery );

						// People
						sqlQuery = "DELETE from persons WHERE disc_item_id = " + discRowId;
						_database.execSQL( sqlQuery );

						// Every child table is cleared for this disc row and then filled again, so
						// a reload replaces the old rows instead of adding to them.
						for( int idx = 0; idx < titlesMap.getCovers().size(); idx++ ) {
							SortOption sortInfo = titlesMap.getCovers().get( idx );

							ArrayList<String> itemsData = new ArrayList<String>();
							itemsData.add( String.valueOf( discRowId ) );
							itemsData.add( sortInfo.getLabel() );
							itemsData.add( String.valueOf( sortInfo.getOrder().getValue() ) );
							itemsData.add( sortInfo.getSortKey() );
							_database.execSQL( "INSERT INTO persons (disc_item_id, name, type, role) VALUES (?, ?, ?, ?)",
									itemsData.toArray() );
						}

						// Audio tracks
						sqlQuery = "DELETE from audiotracks WHERE disc_item_id = " + discRowId;
						_database.execSQL( sqlQuery );

						for( int idx = 0; idx < titlesMap.getCrew().size(); idx++ ) {
							MediaProperties audioInfo = titlesMap.getCrew().get( idx );

							ArrayList<String> aData = new ArrayList<String>();
							aData.add( String.valueOf( discRowId ) );
							aData.add( audioInfo.mediaKind == AudioType.LANGUAGE ?
									audioInfo.format.name :
									audioInfo.mediaKind.label );
							aData.add( audioInfo.quality.label );
							aData.add( audioInfo.source.label );
							aData.add( String.valueOf( audioInfo.position ) );
							_database.execSQL( "INSERT INTO audiotracks (disc_item_id, name, type, channels, sort) VALUES (?, ?, ?, ?, ?)",
									aData.toArray() );
						}

						// Subtitles
						sqlQuery = "DELETE from subtitles WHERE disc_item_id = " + discRowId;
						_database.execSQL( sqlQuery );

						for( int idx = 0; idx < titlesMap.getGenres().size(); idx++ ) {
							DisplayDefaults subtitleInfo = titlesMap.getGenres().get( idx );

							ArrayList<String> subData = new ArrayList<String>();
							subData.add( String.valueOf( discRowId ) );
							subData.add( subtitleInfo.mediaKind == SubtitleType.LANGUAGE ?
									subtitleInfo.sortMode.name :
									subtitleInfo.mediaKind.label );
							subData.add( String.valueOf( subtitleInfo.priority ) );
							_database.execSQL( "INSERT INTO subtitles (disc_item_id, name, sort) VALUES (?, ?, ?)",
									subData.toArray() );
						}

						// Discs and their episodes
						ContentValues cValues = new ContentValues();

						sqlQuery = "DELETE from discs WHERE disc_item_id = " + discRowId;
						_database.execSQL( sqlQuery );

						sqlQuery = "DELETE from disc_item_episodes WHERE disc_item_id = " + discRowId;
						_database.execSQL( sqlQuery );

						// cValues is reused for every disc; each pass puts every key again, so no
						// value from the previous disc is carried over.
						for( int idx = 0, size2 = titlesMap.getActors().size(); idx < size2; idx++ ) {

							ViewState seasonInfo = titlesMap.getActors().get( idx );
							cValues.put( "disc_item_id", discRowId );
							cValues.put( "name", seasonInfo.getTitle() );
							cValues.put( "double_sided", seasonInfo.isVisible() );
							cValues.put( "bonusdisc", seasonInfo.isLoading() );
							cValues.put( "digitalcopy", seasonInfo.isExpanded() );
							cValues.put( "sort", idx );

							// The new discs rowid links each episode row to its disc, so the disc
							// has to be inserted before its episodes.
							long rowId = _database.insert( "discs", null, cValues );

							// Slots 0 and 1 stay fixed for the disc; slots 2 and 3 are overwritten
							// for each episode, with getEnd stored as the season number and
							// getStart as the episode number.
							final String[] tmpStringValues = { String.valueOf( discRowId ), String.valueOf( rowId ), "0", "0" };

							for( int idx2 = 0, size3 = seasonInfo.getItems().size(); idx2 < size3; idx2++ ) {
								tmpStringValues[2] = String.valueOf( seasonInfo.getItems().get( idx2 ).getEnd() );
								tmpStringValues[3] = String.valueOf( seasonInfo.getItems().get( idx2 ).getStart() );

								_database.execSQL( "INSERT INTO " +
										"disc_item_episodes (disc_item_id, disc_id, season_number, episode_number) " +
										"VALUES (?, ?, ?, ?)", tmpStringValues );
							}
						}

						// Studios
						sqlQuery = "DELETE from studios WHERE disc_item_id = " + discRowId;
						_database.execSQL( sqlQuery );

						for( int idx = 0, size2 = titlesMap.getLanguages().size(); idx < size2; idx++ ) {
							Language languageInfo = titlesMap.getLanguages().get( idx );

							ArrayList<String> lData = new ArrayList<String>();
							lData.add( String.valueOf( discRowId ) );
							lData.add( languageInfo.getName() );
							lData.add( String.valueOf( languageInfo.getSortOrder() ) );
							_database.execSQL( "INSERT INTO studios (disc_item_id, name, sort) VALUES (?, ?, ?)",
									lData.toArray() );
						}

						// Disc item types
						sqlQuery = "DELETE from disc_items_types WHERE disc_item_id = " + discRowId;
						_database.execSQL( sqlQuery );

						for( int idx = 0, size2 = titlesMap.getKeywords().size(); idx < size2; idx++ ) {
							String keyword = titlesMap.getKeywords().get( idx );

							ArrayList<String> lData = new ArrayList<String>();
							lData.add( String.valueOf( discRowId ) );
							lData.add( keyword );
							_database.execSQL( "INSERT INTO disc_items_types (disc_item_id, disc_item_type_id) VALUES (?, (SELECT ROWID FROM disc_item_types WHERE name = ?))",
									lData.toArray() );
						}

						// Digital copies
						sqlQuery = "DELETE from disc_items_digital_copies WHERE disc_item_id = " + discRowId;
						_database.execSQL( sqlQuery );

						for( int idx = 0, size2 = titlesMap.getTags().size(); idx < size2; idx++ ) {
							String tag = titlesMap.getTags().get( idx );

							ArrayList<String> lData = new ArrayList<String>();
							lData.add( String.valueOf( discRowId ) );
							lData.add( tag );
							_database.execSQL( "INSERT INTO disc_items_digital_copies (disc_item_id, digital_copy_id) VALUES (?, (SELECT ROWID FROM digital_copies WHERE name_internal = ?))",
									lData.toArray() );
						}

						_database.setTransactionSuccessful();
					} catch( SQLException e ) {
						Log.e( "SQL error: ", e.getMessage() );
					} finally {
						try {
							// A failing endTransaction is reported as a storage problem through
							// the errors buffer and makes the method return false; an SQLException
							// inside the block is only logged, so the transaction rolls back but
							// the method goes on to update the collection and return true.
							_database.endTransaction();
						} catch( Exception ex ) {
							errors.append( storageErrorKey );
							return false;
						}
					}
				}
			}

			// Update collection
			final MenuEntry disc = buildRecord( titlesMap );
			updateRecord( disc );

			syncItemLinks( disc );

			return true;
		}

		return false;
	}

}
