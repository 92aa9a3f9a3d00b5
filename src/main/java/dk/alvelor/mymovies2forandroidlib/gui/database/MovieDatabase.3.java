package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import app.movies.model.Edition;
import app.movies.model.MenuEntry;
import app.movies.model.MovieInfo;
import app.util.AppUtils;
import dk.alvelor.mymoviesforandroidfree.R;
import dk.alvelor.mymovies2forandroidlib.clientserver.DiscDataClient;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;

public class MovieDatabase {

  /**
   * Written into the type_name column of the series part of the collection query.
   */
  private static String serieTypeName = "TVSerie";
  /**
   * Written into the type_name column of the movie part of the collection query.
   */
  private static String movieTypeName = "MovieTitle";
  /**
   * Guarded by synchronizing on the list itself while it is walked to notify listeners.
   */
  private final ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
  /**
   * Stays null until a database is opened; every query and write checks for null under the
   * instance lock and then does nothing.
   */
  private SQLiteDatabase database = null;
  private String filter = "";
  private Timer timer = null;
  private boolean ready = false;


  //****************************************************************************
  // Listeners
  //****************************************************************************

  private class ListenerEntry {

    public BaseListener listener = null;
    public boolean enabled = true;

    public ListenerEntry(BaseListener a_listener) {
      listener = a_listener;
    }
  }

  public interface MovieDatabaseListener extends BaseListener {
    public void onProgress(int progress, int max, boolean a_pause);

    public void onFlags(ImportFlags flags);

    public void onMessage2(String text, boolean init, boolean enabled);

    public void onFinished(boolean success);
  }

  public enum ItemType2 {
    UNDEFINED, DISC, MOVIE, TV_SERIES, TV_SERIES_EPISODE, TRAILER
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

    public static BackdropAlignment fromLabel(String label) {
      for (BackdropAlignment backdropAlignment : BackdropAlignment.values()) {
        if (backdropAlignment.getLabel().equals(label)) {
          return backdropAlignment;
        }
      }
      return UNDEFINED;
    }
  }

  public static class DisplayOptions {

    public boolean showCovers = true;
    public boolean showRatings = true;
    public boolean checkForUpdates = true;
    public boolean compact = false;
    public boolean addItem = false;
    public boolean backgroundSync = false;
    public boolean coverSizeChanged = false;
    public String errorMessage = "";
    public boolean showHidden = false;
  }

  public ArrayList<CollectionList.CollectionItem> listAllItems() {

    // make the DISC query part
    SortOption so = SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.DEFAULT_SORT_FIELD.value));

    // The select list is the shared column layout for all three UNION ALL parts; the series and
    // movie parts must return the same columns in the same order, using null or constant
    // placeholders where a table lacks a field.
    String query = "SELECT " +
        "disc_items.ROWID as _rowId, _collection_num, id_on_server as _id, ifnull(_title, title) as title, ifnull(_title, original_title) as original_title, ifnull(_sort_title, sort_title) as sort_title, production_year, disc_item_type_id, is3D, " +
        "mastered_in_4K, cover_type, _checked, null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, ifnull(_rating, rating) as rating, running_time, release_date, 0 as first_aired, 0 as country_first_aired, " +
        "parental_rating, _added_date, _lent_to, _lent_due, _notes, _tags, countries.name as country_name, edition, _location, is_local, local_id, 0 as is_serie, covers_locked, disc_item_types.name as type_name, " +
        "is_box_set, '' as language" + ((so == SortOption.CATEGORY) ? ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end) as categories_string" : // Put Unclassified last
        ", group_concat(categories.name) as categories_string");

    //WHERE
    StringBuilder discQueryWhere = new StringBuilder("");
    StringBuilder serieQueryWhere = new StringBuilder("");
    StringBuilder movieQueryWhere = new StringBuilder("");

    //FROM
    StringBuffer serieQueryFields = new StringBuffer();
    StringBuffer serieQueryFrom = new StringBuffer(" FROM serie_items LEFT JOIN groups ON serie_items._group_id = groups.ROWID LEFT JOIN countries ON countries.ROWID = CASE WHEN country_id IS NOT NULL THEN country_id ELSE country_country_id END " +
        "LEFT JOIN items_genres ON serie_items.ROWID = items_genres.serie_item_id " + " LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " + "LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID");
    StringBuffer movieQueryFrom = new StringBuffer(" FROM movie_items LEFT JOIN groups ON movie_items._group_id = groups.ROWID " +
        "LEFT JOIN production_countries ON movie_items.ROWID = CASE WHEN production_countries.movie_item_id IS NOT NULL THEN production_countries.movie_item_id ELSE country_country_id END " +
        "LEFT JOIN countries ON countries.ROWID = country_country_id " +
        "LEFT JOIN production_companies ON production_companies.movie_item_id = movie_items.ROWID " +
        "LEFT JOIN spoken_languages ON spoken_languages.movie_item_id = movie_items.ROWID " +
        "LEFT JOIN items_genres ON movie_items.ROWID = items_genres.movie_item_id " +
        "LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " +
        "LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID " +
        "LEFT JOIN categories ON categories.movie_item_id = movie_items.ROWID");

    // Series only shown as part of a disc item are left out here, so they are not listed a second
    // time.
    serieQueryWhere.append((serieQueryWhere.length() == 0 ? " WHERE " : " AND ")).append("_only_on_disc_item = 0");

    StringBuffer movieQueryFields = new StringBuffer();

    // GROUP BY
    StringBuffer movieQueryGroupBy = new StringBuffer(" GROUP BY movie_items.ROWID ");

    // The FROM text and the WHERE text are passed separately to discPart, along with the series
    // and movie buffers.
    String discQuery = discPart(
        serieQueryFields,
        serieQueryFrom,
        query,
        " FROM " +
            "disc_items LEFT JOIN groups ON disc_items._group_id = groups.ROWID " +
            "LEFT JOIN items_genres ON disc_items.ROWID = items_genres.disc_item_id " +
            "LEFT JOIN countries ON countries.ROWID = disc_items.country_id LEFT JOIN genres ON items_genres.genre_id = genres.ROWID " +
            "LEFT JOIN disc_item_types ON disc_item_type_id = disc_item_types.ROWID " +
            "LEFT JOIN categories ON categories.disc_item_id = disc_items.ROWID",
        movieQueryFields,
        movieQueryFrom,
        movieQueryGroupBy,
        discQueryWhere.toString());

    // make the SERIES query part
    query = new StringBuilder(
        "SELECT " +
            "serie_items.ROWID as _rowId, _collection_num, id_on_server as _id, title, title as original_title, sort_title, 0 as production_year, 10 as disc_item_type_id, 0 as is3D, 0 as mastered_in_4K, null as cover_type, _checked, " +
            "null as _type, groups.name_internal as groups, group_concat(genres.name, ', ') as genres, ifnull(ifnull(_rating, rating), -1) as rating, running_time, null as release_date, first_aired, country_first_aired, " +
            "country_parental_rating as parental_rating, _added_date, null as _lent_to, null as _lent_due, null as _notes, null as _tags, countries.name as country_name, null as edition, null as _location, " +
            "null as is_local, null as local_id, 1 as is_serie, 0 as covers_locked, '" + serieTypeName + "' as type_name, 0 as is_box_set, language" +
            ((so == SortOption.CATEGORY) ? ", 'zzzzzzzzzz' as categories_string" : ", '' as categories_string"))
        .append(serieQueryFields)
        .append(serieQueryFrom)
        .append(serieQueryWhere)
        .append(" GROUP BY serie_items.ROWID ")
        .append(FilterManager.getInstance().buildCategoryHavingSummary())
        .append(" UNION ALL ")
        .toString();

    // don't add local movies twice
    movieQueryWhere.append((movieQueryWhere.length() == 0 ? " WHERE " : " AND ")).append("_only_on_disc_item = 0");

    // make the MOVIES query part, followed by the DISC query part
    query += new StringBuilder(
        "SELECT " +
            "movie_items.ROWID as _rowId, _collection_num, id_on_server as _id, ifnull(_title, title) as title, ifnull(_title, original_title) as original_title, " +
            "COALESCE(   CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
            "   CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
            "   title) as sort_title, production_year, 11 as disc_item_type_id, 0 as is3D, 0 as mastered_in_4K, " +
            "null as cover_type, _checked, _type, groups.name_internal as groups, " +
            "replace(group_concat(DISTINCT genres.name), ',', ', ') as genres, " + // Replace , by , + space
            "ifnull(ifnull(_rating, rating), -1) as rating, running_time, country_release_date as release_date, 0 as first_aired, 0 as country_first_aired, " +
            "country_parental_rating as parental_rating, _added_date, _lent_to, _lent_due, _notes, _tags, " +
            "CASE WHEN production_countries.name IS NOT NULL THEN replace(group_concat(DISTINCT production_countries.name), ',', ', ') ELSE countries.name END as country_name, " + // Replace , by , + space
            "null as edition, _location, null as is_local, null as local_id, 0 as is_serie, " +
            "0 as covers_locked, '" + movieTypeName + "' as type_name, 0 as is_box_set, language" +
            ((so == SortOption.CATEGORY) ? ", group_concat(case when categories.name = '' then 'zzzzzzzzzz' else ifnull(categories.name, 'zzzzzzzzzz') end) as categories_string" : // Put Unclassified last
                ", group_concat(case when categories.name = '' then '' else ifnull(categories.name, '') end) as categories_string"))
        .append(movieQueryFields)
        .append(movieQueryFrom)
        .append(movieQueryWhere)
        .append(movieQueryGroupBy)
        .append(" ")
        .append(FilterManager.getInstance().buildCategoryHavingSummary())
        .append(" UNION ALL ")
        .toString() + discQuery;

    // get the results
    Cursor resultsList = null;
    // Only the raw query runs under the lock; the cursor is read after the lock is released.
    synchronized (this) {
      if (database != null) {
        resultsList = database.rawQuery(query, null);
      }
    }

    ArrayList<CollectionList.CollectionItem> list = new ArrayList<CollectionList.CollectionItem>();
    if (resultsList != null) {
      // These ids must match the constants 11 and 10 that the movie and series parts put in
      // disc_item_type_id; any other value is read as a disc.
      int movieTypeId = Integer.parseInt("11");
      int serieTypeId = Integer.parseInt("10");

      if (resultsList.moveToFirst()) {
        // Positions are 1-based and follow the order the rows come back from the UNION, with no
        // ORDER BY in the query.
        int count = 1;
        do {
          // in SQL the rowid column should be specified as [table].[rowid] or alias..., so the receiving name _rowId
          String id = resultsList.getString(resultsList.getColumnIndex("_id"));

          int discTypeId = resultsList.getInt(resultsList.getColumnIndex("disc_item_type_id"));
          ItemType2 type;
          if (discTypeId == movieTypeId) {
            type = ItemType2.MOVIE;
          } else if (discTypeId == serieTypeId) {
            type = ItemType2.TV_SERIES;
          } else {
            type = ItemType2.DISC;
          }

          // The row id is read from the _rowId alias, because a bare rowid cannot be read reliably
          // across the UNION.
          int aColumnIndex = resultsList.getInt(resultsList.getColumnIndex("_rowId"));
          String rowId = String.valueOf(aColumnIndex);

          CollectionList.CollectionItem i = new CollectionList.CollectionItem();
          i.type = type;
          i.id = id;
          i.changeType = CollectionList.ChangeType.COLLECTION_NUMBER;
          i.rowId = rowId;
          i.position = String.valueOf(count);
          list.add(i);
          count++;
        }
        while (resultsList.moveToNext());
      }
      resultsList.close();
    }
    return list;
  }

  // An empty value and "-1" count as the same value
  private boolean sameValue(String value1, String value2) {

    if ((TextUtils.isEmpty(value1) && "-1".equals(value2)) || TextUtils.isEmpty(value2) && "-1".equals(value1)) {
      return true;
    } else if (value1 == null) {
      return value2 == null;
    } else {
      return value1.equals(value2);
    }
  }

  /**
   * Returns {seasons with an owned or disc-connected episode, owned-or-connected episodes,
   * seasons, episodes}. A null cursor gives {0,0,0,0}.
   */
  public int[] countEpisodes(String serieId, String menuItemId) {

    // Count episodes per season, so use a map
    HashMap<String, Integer> seasonsWithEpisodes = new HashMap<String, Integer>();
    HashSet<String> seasonsWithConnectedOwned = new HashSet<String>();
    int episodesCount = 0;
    int connectedCount = 0;

    Cursor episodes = queryEpisodes(serieId, null, menuItemId);
    if (episodes != null) {
      while (episodes.moveToNext()) {
        String season = episodes.getString(episodes.getColumnIndex("season_number"));
        // Any non-null value counts as connected, even "0".
        boolean disc = episodes.getString(episodes.getColumnIndex("is_disc_connected")) != null;
        boolean owned = "1".equals(episodes.getString(episodes.getColumnIndex("_is_in_collection")));
        Integer count = seasonsWithEpisodes.get(season);
        if (count == null) {
          count = 0;
        }
        seasonsWithEpisodes.put(season, count + 1);
        episodesCount++;
        if (owned || disc) {
          connectedCount++;
          seasonsWithConnectedOwned.add(season);
        }
      }
      episodes.close();
    }
    return new int[]{seasonsWithConnectedOwned.size(), connectedCount, seasonsWithEpisodes.keySet().size(), episodesCount};
  }

  /**
   * Runs only once. The first call marks the database ready and reports onFinished with the
   * backgroundSync flag before starting the sync; later calls return at once.
   */
  public void refresh(Context context, DisplayOptions displayOptions) {

    if (!ready) {
      ready = true;
      synchronized (listeners) {
        for (ListenerEntry e : listeners) {
          if (e.listener instanceof MovieDatabaseListener) {
            ((MovieDatabaseListener) e.listener).onFinished(displayOptions.backgroundSync);
          }
        }
      }
    } else {
      return;
    }

    startSync(context, displayOptions);
  }

  /**
   * Child rows are matched by the local row id, since server ids may repeat. The serie_items row
   * itself is deleted by server id. A SQLException rolls the whole transaction back and is not
   * reported.
   */
  private void deleteSerie(String serieId, boolean checkCovers) {

    synchronized (this) {
      if (database != null) {
        try {
          // The row id is looked up before the transaction begins.
          String rowId = findRowIdOnServer("serie_items", serieId);
          database.beginTransaction();

          //IDs can be the same, so double check we are deleteing the right row: check RowId
          database.delete("items_genres", "serie_item_id=?", new String[]{String.valueOf(rowId)});
          database.delete("persons", "serie_item_id=?", new String[]{String.valueOf(rowId)});
          database.delete("remotes", "serie_item_id=?", new String[]{String.valueOf(rowId)});
          database.delete("episode_items", "serie_item_id=?", new String[]{String.valueOf(rowId)});
          if (checkCovers) {
            deleteCoverFiles(serieId);
          }
          database.delete("serie_items", "id_on_server=?", new String[]{String.valueOf(serieId)});

          database.setTransactionSuccessful();
        } catch (SQLException e) {

        } finally {
          // Always end the transaction
          database.endTransaction();
        }
      }
    }
  }

  /**
   * Returns false when the client fills in message. It returns true both when there is no data and
   * when the update ran. Double.parseDouble throws on a null or non-numeric value before anything
   * is written.
   */
  private boolean updateDiscFromServer(String id, StringBuffer message) {

    final String actorsCount = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");

    HashMap<String, String> parameters = new HashMap<String, String>();
    parameters.put("TitleId", id);
    DiscDataClient client = new DiscDataClient();
    MovieInfo i = client.requestDisc(DiscDataClient.Command.CommandLoadDiscTitlePersonalData, parameters, message, actorsCount);
    if (message.length() != 0) {
      return false;
    } else if (i == null) {
      return true;
    }

    // Values for the disc_items update, in column order
    List<String> updateValues = new ArrayList<String>();
    int duration = i.getRuntime();
    updateValues.add(duration > -1 ? String.valueOf(duration) : null);
    updateValues.add(i.getStudio());
    String writer = i.getWriter();
    // Both the writer slot and the producer slot are filled in each branch, so the value count
    // stays the same.
    if (writer == null || "".equals(writer)) {
      updateValues.add("");
      updateValues.add("");
    } else {

      updateValues.add(writer);
      String producer = i.getProducer();
      updateValues.add(AppUtils.parseToMillisString(producer));
    }
    updateValues.add(i.getGenre());
    updateValues.add(i.getDisplayName());
    updateValues.add(i.getTitle());
    String url = i.getCertification();
    updateValues.add(url);
    String col = AppUtils.parseToMillisString(i.getReleaseDate());
    updateValues.add(col);
    double rating = Double.parseDouble(i.getCountry());
    updateValues.add(String.valueOf(rating));
    updateValues.add(i.getLanguage());
    updateValues.add(i.getSummary());
    col = AppUtils.parseToMillisString(i.getPlot());
    updateValues.add(col);
    rating = Double.parseDouble(i.getTagline());
    updateValues.add(String.valueOf(rating));
    updateValues.add(i.getSubtitle());
    updateValues.add(i.getOriginalLanguage());
    updateValues.add(i.getCategory());
    updateValues.add(i.getKeyword());
    updateValues.add(i.isDownloaded() ? "1" : "0");
    updateValues.add(i.isHidden() ? "1" : "0");
    updateValues.add(i.isNew() ? "1" : "0");
    updateValues.add(i.isOwned() ? "1" : "0");
    url = i.getCoverUrl();
    col = AppUtils.parseToMillisString(url);
    updateValues.add(col);
    updateValues.add(i.isWatched() ? "1" : "0");
    updateValues.add(i.getLabel());
    updateValues.add(i.getOriginalName());
    updateValues.add(i.getExtraInfo());
    updateValues.add(id);

    ArrayList<String> categories = new ArrayList<String>();

    // The pipe-separated list is split, and empty entries and repeats are dropped, so "a||b|a"
    // gives [a, b].
    String orgCategories = i.getSortTitle();
    if (orgCategories != null && orgCategories.length() > 0) {
      String[] categoryArray = orgCategories.split("\\|");
      for (String string : categoryArray) {
        if (string.length() > 0 && !categories.contains(string)) {
          categories.add(string);
        }
      }
    }

    // Process categories
    synchronized (this) {

      if (database != null) {
        String rowId = getDiscRowId(id);
        // Categories and watched events are deleted and reinserted in one transaction with the row
        // update; any exception rolls back all three without being reported.
        database.beginTransaction();
        try {
          database.execSQL("DELETE FROM categories WHERE disc_item_id = ?", new String[]{rowId});
          database.execSQL("DELETE FROM watched_events WHERE disc_item_id = ?", new String[]{rowId});
          database.execSQL("UPDATE disc_items SET _collection_num = ?, _group_id = (SELECT ROWID FROM groups WHERE name_internal = ?), _lent_to = ?, _lent_due = ?, _title=?, _sort_title = ?, _rating = ?, _location = ?, _purchase_date = ?, _purchase_price = ?, _purchase_curr = ?, _purchase_place = ?, _value_date = ?, _value_price = ?, _value_curr = ?, _condition = ?, _notes = ?, _tags = ?, _exclude_online_collection = ?, _exclude_mobile_software = ?, _invisible_to_friends = ?, _online = ?, _added_date = ?, _personal = ?, _dune_paths = ?, _xbmc_paths = ?, _data_changed = ? WHERE id_on_server = ?",
              updateValues.toArray());

          for (String f : categories) {
            database.execSQL("INSERT INTO categories (disc_item_id, name) VALUES (?, ?)", new String[]{rowId, f});
          }

          for (int j = 0; j < i.editions.size(); j++) {
            Edition e = i.editions.get(j);
            database.execSQL("INSERT INTO watched_events (disc_item_id, date, name, notes) VALUES (?, ?, ?, ?)", new String[]{rowId, String.valueOf(e.order), e.title, e.subtitle});
          }
          database.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
          // Always end the transaction
          database.endTransaction();
        }
      }
    }

    // After the local update, the parent box set is synced, if there is one.
    MenuEntry e = findBoxSet(id);
    if (e != null) {
      updateParentSelection(e);
      syncItemLinks(e);
    }
    return true;
  }

  /**
   * Turns ratingId into its label, then returns the ids of every option with that label, each
   * listed once in option order. An unknown id or an empty label gives an empty list.
   */
  public ArrayList<Integer> findMatchingIds(Context a_context, boolean showRatings, int ratingId) {

    ArrayList<AbstractMap.SimpleEntry<String, Integer>> ratingOptions = getRatingOptions(a_context, false, showRatings);

    //First get string representation
    String rating = "";
    for (AbstractMap.SimpleEntry<String, Integer> e : ratingOptions) {
      if (ratingId == e.getValue()) {
        rating = e.getKey();
        break;
      }
    }

    ArrayList<Integer> filteredIds = new ArrayList<Integer>();

    if (TextUtils.isEmpty(rating)) {
      return filteredIds;
    }

    //Now collect all ids with the same rating, each once
    for (AbstractMap.SimpleEntry<String, Integer> e : ratingOptions) {
      if (rating.equals(e.getKey()) && !filteredIds.contains(e.getValue())) {
        filteredIds.add(e.getValue());
      }
    }

    return filteredIds;
  }

  /**
   * Assumes queryEpisodes returns a non-null cursor. The flag keys are added only when true, so
   * callers must treat a missing key as false.
   */
  public ArrayList<HashMap<String, String>> listEpisodes(String serieId, String season, String selection) {

    ArrayList<HashMap<String, String>> episodes = new ArrayList<HashMap<String, String>>();
    Cursor c = queryEpisodes(serieId, season, selection);
    int indexSeason = c.getColumnIndex("season_number");
    int indexIsDisc = c.getColumnIndex("is_disc_connected");
    int indexIsInCollection = c.getColumnIndex("_is_in_collection");
    int indexEpisode = c.getColumnIndex("episode_number");
    int indexTitle = c.getColumnIndex("title");
    int indexDate = c.getColumnIndex("first_aired");
    int indexId = c.getColumnIndex("id_on_server");
    int indexWatched = c.getColumnIndex("watched");
    int rowIdIndex = c.getColumnIndex("rowid");

    while (c.moveToNext()) {
      String season2 = c.getString(indexSeason);
      String episode = c.getString(indexEpisode);
      String title = c.getString(indexTitle);
      String firstAired = c.getString(indexDate);
      String episodeId = c.getString(indexId);
      String rowId = c.getString(rowIdIndex);

      HashMap<String, String> episodeMap = new HashMap<String, String>();
      episodeMap.put("Id", episodeId);
      episodeMap.put("SeasonNumber", season2);
      episodeMap.put("EpisodeNumber", episode);
      episodeMap.put("Name", title);
      episodeMap.put("FirstAired", firstAired);
      episodeMap.put("RowId", rowId);

      boolean disc = c.getString(indexIsDisc) != null;
      if (disc) {
        episodeMap.put("DiscConnected", "true");
      }

      String isInCollection = c.getString(indexIsInCollection);
      if ("1".equals(isInCollection)) {
        episodeMap.put("IsInCollection", "true");
      }
      boolean watched = c.getString(indexWatched) != null;
      if (watched) {
        episodeMap.put("Watched", "true");
      }

      episodes.add(episodeMap);
    }
    c.close();
    return episodes;
  }

  /**
   * Keeps the first occurrence of each entry in order. The check is a substring test on a running
   * string, so an entry contained in one already added, like "1" after "10", is also dropped.
   */
  public ArrayList<String> removeDuplicates(ArrayList<String> seasons) {

    ArrayList<String> s = new ArrayList<String>();
    String added = "";
    for (int i = 0; i < seasons.size(); i++) {
      String f = seasons.get(i);
      if (!added.contains(f)) {
        added += f + ", ";
        s.add(f);
      }
    }
    return s;
  }

  // Get all disc items for a given box set
  public Cursor getChildDiscs(String id) {

    return queryDiscItems("disc_items.parent_id_on_server = ?", id);
  }

  // Sync the state of the parent box set
  public void updateParentSelection(MenuEntry menuEntry) {

    if (menuEntry == null) {
      return;
    }

    if (!menuEntry.isChecked() && TextUtils.isEmpty(menuEntry.getLabel())) {
      return;
    }

    MenuEntry e = (menuEntry.isChecked() ? menuEntry : new MenuEntry(menuEntry.getLabel()));
    MenuEntry parent = findBoxSet(e.getKey());
    if (parent == null) {
      return;
    }

    boolean selected = parent.isSelected();
    int size = parent.getChildren().size();

    // A box set should be selected exactly when it has children; the flags are written only when
    // the stored state differs from that.
    boolean selectionCheck = (size > 0);
    boolean defaultCheck = selectionCheck;
    if (selected != defaultCheck) {
      defaultCheck = (parent.getChildren().size() <= 0 ? false : true);
      parent.setSelected(defaultCheck);
      updateDiscFlags(parent);
    }
  }
}
