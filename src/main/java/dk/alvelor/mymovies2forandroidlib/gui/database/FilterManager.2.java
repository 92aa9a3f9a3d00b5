package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import common.sync.data.model.PreferenceEntry;
import common.sync.data.util.DateConverter;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerCommand;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponse;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// This file is one part of the FilterManager class, which is split across ten files.
// It covers the SQL clause builders for the filter options, the sync of filters with
// the server, and the nested selection and enum types.
public class FilterManager {
	
	public enum FilterMode {
		NO_FILTER,
		QUICK_FILTER,
		FILTER
	}
	
	public enum TriState {
		ANY(R.string.any),
		YES(R.string.yes),
		NO(R.string.no);
		
		private int labelRes = R.string.empty_string;
		
		private TriState(int labelRes) {
			this.labelRes = labelRes;
		}
		
		public int getLabelRes() {
			return labelRes;
		}
		
		public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity activity, boolean addAll) {
			ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
			for (TriState item : TriState.values()) {
				// Passing addAll as false leaves out ANY, so only YES and NO are offered.
				if (addAll || item != ANY)
					entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(item.getLabelRes()), item));
			}
			return entries;
		}
	}

	private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);
	private final ArrayList<Filter> filters = new ArrayList<Filter>();
	
	public static class StringSelection implements Serializable {
		public ArrayList<String> values = new ArrayList<String>();
		public boolean notSpecified = false;
	}
	
	public static class MediaTypeSelection implements Serializable {
		public ArrayList<MediaType2> values = new ArrayList<MediaType2>();
		public boolean notSpecified = false;
	}
	
	// Runs the filter sync in the background unless the database reports it must be skipped.
	public static class SyncFiltersTask extends AsyncTask<Void, Void, Void> {
		private WeakReference<Context> contextRef = null;
		
		public SyncFiltersTask(WeakReference<Context> contextRef) {
			this.contextRef = contextRef;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The database's login-state lookup needs the context reference; if that context has
			// been collected, what the lookup does depends on MovieDatabase.
			if (!MovieDatabase.getInstance().isUpdating() && !MovieDatabase.getInstance().isImporting()
					&& !MovieDatabase.getInstance().getLoginState(contextRef).offline) {
				FilterManager.syncFiltersIfChanged();
			}
			return null;
		}
	}
	
	private Activity activity = null;
	private Filter currentFilter = null;

	private void appendTitleRatingFilterAlt(StringBuilder where) {
		if (!AppSettings.getInstance().isParentalControlsEnabled())
			return;
		if (AppSettings.getInstance().isTabletModeEnabled()) {
			// The stored rating limit defaults to 7. A value of 8 adds no clause. Otherwise the
			// limit is raised by one so that "<" includes it; for example, 7 becomes
			// parental_rating < 8.
			int max =  
					activity.getSharedPreferences(MyMoviesApp.appName, 0).getInt("key_parental_controls_rating_for_titles", 7);
			if (max != 8) {
				max++;
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
				newWhere.append("parental_rating < " + max);
				// When unrated titles are not allowed, a rating of 0 is excluded as well.
				if (!AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_allow_unrated", true)) {
					newWhere.append(" AND parental_rating > 0");
				}
				where.append(newWhere);
			}
		}
	}
	
	// Asks the server whether the saved filters changed and synchronizes them if so.
	// Returns true when a synchronization was run for a reported change.
	public static boolean syncFiltersIfChanged() {
		ServerRequest request = new ServerRequest(ServerCommand.CheckPreferences);
		request.addParameter("type", "CrossPlatformFiltersV1");
		request.addParameter("returncontent", "False");
		request.execute();
		boolean success = request.isSuccessful();
		boolean synced = false;
		if (success) {
			ArrayList<PreferenceEntry> entries = (ArrayList<PreferenceEntry>) ((ServerResponse) request.getResponse()).getData();
			for (PreferenceEntry entry : entries) {
				switch (entry.getType()) {
				case CrossPlatformFiltersV1: {
					long lastChanged = AppSettings.getInstance().getServicePreferences()
							.getLong(ServicePreference.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(), -1L);
					// A filter is skipped only when the server's change date equals the stored one
					// and nothing local is pending; the stored default of -1 means the first check
					// always syncs.
					if (entry.getChangedDate() == lastChanged && !hasUnsyncedFilters())
						break;
					synchronizeFilters();
					synced = true;
					break;
				}
				default:
					break;
				}
			}
			// With no preference entry on the server, a full synchronization still runs so that
			// local filters get uploaded, but synced stays false.
			if (entries.isEmpty()) {
				synchronizeFilters();
			}
		}
		return synced;
	}
	
	private void appendTitleRatingFilter(StringBuilder where) {
		if (!AppSettings.getInstance().isParentalControlsEnabled())
			return;
		if (AppSettings.getInstance().isTabletModeEnabled()) {
			// The limit is handled like the alternate title version: 8 adds no clause, and any
			// other value n gives parental_rating < n+1.
			int max =  
					activity.getSharedPreferences(MyMoviesApp.appName, 0).getInt("key_parental_controls_rating_for_titles", 7);
			if (max != 8) {
				max++;
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
				newWhere.append("parental_rating < " + max);
				if (!AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_allow_unrated", true)) {
					newWhere.append(" AND parental_rating > 0");
				}
				where.append(newWhere);
			}
		}
	}
	
	// Merges the server's filters with the local ones, uploads local changes and stores the result.
	private static void synchronizeFilters() {
		ServerRequest request = new ServerRequest(ServerCommand.CheckPreferences);
		request.addParameter("type", "CrossPlatformFiltersV1");
		request.addParameter("returncontent", "True");
		request.execute();
		if (request.isSuccessful()) {
			ArrayList<PreferenceEntry> entries = (ArrayList<PreferenceEntry>) ((ServerResponse) request.getResponse()).getData();
			for (PreferenceEntry entry : entries) {
				switch (entry.getType()) {
				case CrossPlatformFiltersV1: {
					HashMap<String, Filter> serverFilters = parseFilters(entry.getContent());
					ArrayList<Filter> localFilters = getInstance().getFilters();
					Date now = new Date();
					ArrayList<Filter> changed = new ArrayList<Filter>();
					ArrayList<Filter> deleted = new ArrayList<Filter>();
					for (Filter filter : localFilters) {
						// Quick filters and the no-filter entry are local only and are never sent
						// to the server.
						if (filter.getType() != FilterMode.QUICK_FILTER && filter.getType() != FilterMode.NO_FILTER) {
							// A filter without a guid has never been uploaded. It gets a new guid
							// and timestamp here, which also changes the live local object.
							if (TextUtils.isEmpty(filter.guid)) {
								filter.guid = UUID.randomUUID().toString();
								filter.timestamp = now.getTime();
								changed.add(filter);
							} else if (filter.deleted) {
								deleted.add(filter);
							} else if (!filter.synced) {
								changed.add(filter);
							}
						}
					}
					// Server filters are keyed by their own guid rather than the map key. Local
					// changes are applied after them, so a local edit replaces the server copy for
					// the same guid, and deletions are applied last.
					HashMap<String, Filter> merged = new HashMap<String, Filter>();
					for (Map.Entry<String, Filter> serverEntry : serverFilters.entrySet()) {
						merged.put(serverEntry.getValue().guid, serverEntry.getValue());
					}
					for (Filter filter : changed) {
						merged.put(filter.guid, filter);
					}
					for (Filter filter : deleted) {
						if (merged.containsKey(filter.guid)) {
							merged.remove(filter.guid);
						}
					}
					// When nothing changed locally, the server set is accepted as it is and
					// nothing is posted.
					if (changed.size() <= 0 && deleted.size() <= 0) {
						for (Filter filter : merged.values()) {
							filter.synced = true;
						}
					} else {
						String xml = toXml(merged.values());
						ServerRequest postRequest = new ServerRequest(ServerCommand.PostSetPreference);
						postRequest.addParameter("type", "CrossPlatformFiltersV1");
						postRequest.post(xml);
						// If the post fails, the merged filters stay unsynced and the stored
						// change date is left as it was, so the next check retries them.
						if (postRequest.isSuccessful()) {
							for (Filter filter : merged.values()) {
								filter.synced = true;
							}
							HashMap<String, Object> result = (HashMap<String, Object>) ((ServerResponse) postRequest.getResponse()).getData();
							if (result.containsKey("SynchronizedDate")) {
								String synchronizedDate = (String) result.get("SynchronizedDate");
								AppSettings.getInstance().setSynchronizedDate(synchronizedDate);
							}
							if (result.containsKey("Changed")) {
								String changedText = (String) result.get("Changed");
								// The stored change date is what syncFiltersIfChanged compares
								// against. Without it, every check would trigger a full sync.
								long changedDate = DateConverter.Server.toMillis(changedText);
								AppSettings.getInstance().getServicePreferences().edit()
										.putLong(ServicePreference.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(),
										changedDate).commit();
							}
						}
					}
					// The local list is replaced by the merged set even after a failed post.
					// Filters removed as deleted, and local quick or no-filter entries, are not
					// kept in it.
					getInstance().getFilters().clear();
					getInstance().getFilters().addAll(merged.values());
					getInstance().save();
					break;
				}
				default:
					break;
				}
			}
			// This repeats the merge above with an empty server set: only new or unsynced local
			// filters end up in the result and are posted.
			if (entries.isEmpty()) {
				HashMap<String, Filter> serverFilters = new HashMap<String, Filter>();
				ArrayList<Filter> localFilters = getInstance().getFilters();
				Date now = new Date();
				ArrayList<Filter> changed = new ArrayList<Filter>();
				ArrayList<Filter> deleted = new ArrayList<Filter>();
				for (Filter filter : localFilters) {
					if (filter.getType() != FilterMode.QUICK_FILTER && filter.getType() != FilterMode.NO_FILTER) {
						if (TextUtils.isEmpty(filter.guid)) {
							filter.guid = UUID.randomUUID().toString();
							filter.timestamp = now.getTime();
							changed.add(filter);
						} else if (filter.deleted) {
							deleted.add(filter);
						} else if (!filter.synced) {
							changed.add(filter);
						}
					}
				}
				HashMap<String, Filter> merged = new HashMap<String, Filter>();
				for (Map.Entry<String, Filter> serverEntry : serverFilters.entrySet()) {
					merged.put(serverEntry.getValue().guid, serverEntry.getValue());
				}
				for (Filter filter : changed) {
					merged.put(filter.guid, filter);
				}
				for (Filter filter : deleted) {
					if (merged.containsKey(filter.guid)) {
						merged.remove(filter.guid);
					}
				}
				if (changed.size() <= 0 && deleted.size() <= 0) {
					for (Filter filter : merged.values()) {
						filter.synced = true;
					}
				} else {
					String xml = toXml(merged.values());
					ServerRequest postRequest = new ServerRequest(ServerCommand.PostSetPreference);
					postRequest.addParameter("type", "CrossPlatformFiltersV1");
					postRequest.post(xml);
					if (postRequest.isSuccessful()) {
						for (Filter filter : merged.values()) {
							filter.synced = true;
						}
						HashMap<String, Object> result = (HashMap<String, Object>) ((ServerResponse) postRequest.getResponse()).getData();
						if (result.containsKey("SynchronizedDate")) {
							String synchronizedDate = (String) result.get("SynchronizedDate");
							AppSettings.getInstance().setSynchronizedDate(synchronizedDate);
						}
						if (result.containsKey("Changed")) {
							String changedText = (String) result.get("Changed");
							long changedDate = DateConverter.Server.toMillis(changedText);
							AppSettings.getInstance().getServicePreferences().edit()
									.putLong(ServicePreference.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(), changedDate)
									.commit();
						}
					}
				}
				getInstance().getFilters().clear();
				getInstance().getFilters().addAll(merged.values());
				getInstance().save();
			}
		}
	}
	
	private void appendSeriesRatingFilter(StringBuilder where) {
		if (!AppSettings.getInstance().isParentalControlsEnabled())
			return;
		if (AppSettings.getInstance().isLandscapeModeEnabled()) {
			// Series use their own rating key but the same limit rule as titles.
			int max =  
					activity.getSharedPreferences(MyMoviesApp.appName, 0).getInt("key_parental_controls_rating_for_series", 7);
			if (max != 8) {
				max++;
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
				newWhere.append("parental_rating < " + max);
				if (!AppSettings.getInstance().getPreferences().getBoolean("key_parental_controls_allow_unrated", true)) {
					newWhere.append(" AND parental_rating > 0");
				}
				where.append(newWhere);
			}
		}
	}
	
	private void appendLocationFilter(StringBuilder where) {
		// The location clause is built from audioTrackLanguages. The notSpecified flag takes
		// priority over any listed values.
		if ((currentFilter.audioTrackLanguages != null && currentFilter.audioTrackLanguages.values.size() != 0) ||
				currentFilter.audioTrackLanguages.notSpecified) {
			if (currentFilter.audioTrackLanguages.notSpecified) {
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() != 0 ? " AND " : " WHERE ");
				// Both NULL and the empty string count as an unset location.
				newWhere.append("(_location IS NULL OR _location = '')");
				where.append(newWhere);
			} else {
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() != 0 ? " AND " : " WHERE ");
				newWhere.append("_location IN (");
				boolean first = true;
				for (String fileNameTrans : currentFilter.audioTrackLanguages.values) {
					if (!first) {
						// Each value is quoted and escaped by sqlEscapeString, so it needs no
						// quotes of its own.
						newWhere.append(", " + DatabaseUtils.sqlEscapeString(fileNameTrans));
					} else {
						newWhere.append(DatabaseUtils.sqlEscapeString(fileNameTrans));
						first = false;
					}
				}
				newWhere.append(")");
				where.append(newWhere);
			}
		}
	}
	
	private void appendMastered4kFilter(StringBuilder where) {
		// ANY adds no clause; YES and NO map to stored values 1 and 0.
		if (currentFilter.masteredIn4k == TriState.ANY)
			return;
		StringBuilder newWhere = new StringBuilder("");
		newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
		if (currentFilter.masteredIn4k == TriState.YES)
			newWhere.append("(mastered_in_4K = 1)");
		else if (currentFilter.masteredIn4k == TriState.NO)
			newWhere.append("(mastered_in_4K = 0)");
		where.append(newWhere);
	}
	
	private void appendMediaTypeFilter(StringBuilder where) {
		// notSpecified takes priority over the listed types and matches only rows where media_type
		// is NULL.
		if ((currentFilter.mediaTypes != null && currentFilter.mediaTypes.values.size() != 0) ||
				currentFilter.mediaTypes.notSpecified) {
			if (currentFilter.mediaTypes.notSpecified) {
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() != 0 ? " AND " : " WHERE ");
				newWhere.append("media_type IS NULL");
				where.append(newWhere);
			} else {
				StringBuilder newWhere = new StringBuilder("");
				newWhere.append(where.length() != 0 ? " AND " : " WHERE ");
				newWhere.append("media_type IN (");
				boolean first = true;
				for (MediaType2 media : currentFilter.mediaTypes.values) {
					if (!first) {
						// Here the quotes are added by hand around the value returned by
						// escapeSql.
						newWhere.append(", '" + MovieDatabase.escapeSql(media.getValue()) + "'");
					} else {
						newWhere.append("'" + MovieDatabase.escapeSql(media.getValue()) + "'");
						first = false;
					}
				}
				newWhere.append(")");
				where.append(newWhere);
			}
		}
	}
	
	private void appendExcludeMoviesFilter(StringBuilder where) {	
		// The disc-item restriction is added only when a media-type filter is active and does not
		// include movies.
		if ((currentFilter.mediaTypes != null && currentFilter.mediaTypes.values.size() != 0) ||
				currentFilter.mediaTypes.notSpecified) {
			if (!currentFilter.mediaTypes.values.contains(MediaType2.MOVIE)) {
				appendNoDiscItemFilter(where);
			}
		}
	}
	
	private void appendNoDiscItemFilter(StringBuilder where) {
		StringBuilder newWhere = new StringBuilder("");
		newWhere.append(where.length() == 0 ? " WHERE " : " AND ");
		// This restricts rows to disc_item_type_id 0. Like the other builders, it starts with
		// WHERE on an empty clause and AND otherwise.
		newWhere.append("disc_item_type_id IN (0)");
		where.append(newWhere);
	}
	
	private void appendExcludeSeriesFilter(StringBuilder where) {	
		// This mirrors the movie exclusion, using TV_SERIES.
		if ((currentFilter.mediaTypes != null && currentFilter.mediaTypes.values.size() != 0) ||
				currentFilter.mediaTypes.notSpecified) {
			if (!currentFilter.mediaTypes.values.contains(MediaType2.TV_SERIES)) {
				appendNoDiscItemFilter(where);
			}
		}
	}

}
