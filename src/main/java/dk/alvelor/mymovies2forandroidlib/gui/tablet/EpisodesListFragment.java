/*
 * Shows the episodes of one TV series, optionally narrowed to a season and a disc row, and lets
 * the user open an episode's details, queue missing episodes for adding and toggle watched status.
 * onCreate reads the arguments, and the later lifecycle methods rely on those fields being set.
 * onActivityCreated fills the raw `episodes` list from one of three sources. filterAndSortEpisodes
 * then turns that list into the season-ordered, optionally filtered list that EpisodesAdapter
 * displays. Most changes follow the same path: the toggle, queue callbacks, sync callbacks and
 * personal data changes re-read or re-filter `episodes` and hand the result to
 * adapter.setEpisodeMaps. On tablets a backdrop image loads in the background above the list.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueStatus;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DataSource;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.SyncListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.DataChangeListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.PersonalDataChange;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.RefreshListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;
import app.movies.model.TvEpisode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

// Lists the episodes of a TV series
public class EpisodesListFragment extends BaseListFragment implements
        OnItemClickListener, QueueListener, RefreshListener, DataChangeListener,
        SyncListener
{
    /**
     * Series item ID from the "serie_item_id" argument; it is used for database lookups, backdrop
     * loading, queue items and the details screen arguments.
     */
    private String seriesItemId = "";
    /**
     * -1 means no disc filter: listEpisodes then gets "" as its disc argument, otherwise the row
     * ID as text, e.g. 42 becomes "42".
     */
    private int discItemDbRowId = -1;
    private String seasonNumber = "";
    /**
     * When false, only episodes that are disc-connected or in the collection are listed; the
     * action-bar toggle flips it.
     */
    private boolean showAll = false;
    private boolean hideButtonsInListItems = false;
    private TextView showAllToggle = null;
    private boolean hideShowAllButton = false;
    /**
     * Unfiltered episode maps as loaded; filterAndSortEpisodes iterates this field, so it must be
     * set before the first call to it.
     */
    private ArrayList<HashMap<String, String>> episodes = null;
    private EpisodesAdapter adapter = null;
    private ImageView backdrop = null;
    private View backdropPlaceholder = null;
    private View backdropProgress = null;
    /**
     * Both measurements stay -1 on phones; they are only set when the isTablet resource is true.
     */
    private int backdropHeight = -1;
    private int screenWidth = -1;

    /**
     * Collects IDs in the order the adapter currently shows them, so index i matches list position
     * i; only the filtered, displayed episodes are included, not every loaded one.
     */
    private ArrayList<String> getEpisodeIds()
    {
        ArrayList<String> result = new ArrayList<String>();

        ArrayList<HashMap<String, String>> episodeMaps = adapter
                .getEpisodeMaps();

        for (HashMap<String, String> map : episodeMaps)
        {
            result.add(map.get("Id"));
        }

        return result;
    }

    /**
     * Builds a list parallel to getEpisodeIds, so the same index refers to the same episode in
     * both lists passed to the details screen.
     */
    private ArrayList<Boolean> getDiscConnectedStatuses()
    {
        ArrayList<Boolean> result = new ArrayList<Boolean>();

        ArrayList<HashMap<String, String>> episodeMaps = adapter
                .getEpisodeMaps();

        for (HashMap<String, String> map : episodeMaps)
        {
            result.add("true".equals(map.get("DiscConnected")));
        }

        return result;
    }

    /**
     * Builds the action view for the menu item and stores the TextView in showAllToggle, which
     * updateShowAllLabel writes to, so this must run before the first label update.
     */
    private LinearLayout createShowAllToggle()
    {
        LinearLayout showAllToggleContainer = new LinearLayout(getActivity());
        showAllToggleContainer.setOrientation(LinearLayout.HORIZONTAL);
        showAllToggleContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        // Create the show in collection / show all toggle
        showAllToggle = new TextView(getActivity());
        showAllToggle.setGravity(Gravity.CENTER);
        showAllToggle.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        showAllToggle.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toggle only re-filters the episodes already in memory; it does not query the
                // database again.
                showAll = !showAll;

                // Update list to reflect the new settings.
                ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);

                adapter
                        .setEpisodeMaps(episodeMaps);

                updateShowAllLabel();
            }
        });
        showAllToggle
                .setTextColor(ThemeAttributes.getThemeColor(getActivity(),
                        R.attr.text_1Color));

        // Create the space that separates the toggle button from the right side
        Space spacer = new Space(getActivity());
        // The spacer's width comes from a dimension resource, keeping the label away from the
        // right edge of the action bar.
        spacer.setLayoutParams(new LinearLayout.LayoutParams((int) getActivity()
                .getResources().getDimension(
                        R.dimen.collection_item_content_margin),
                LinearLayout.LayoutParams.FILL_PARENT));

        showAllToggleContainer.addView(showAllToggle);
        showAllToggleContainer.addView(spacer);

        return showAllToggleContainer;
    }

    // Used to create the spacer at the top for tablets that shows the backdrop image
    private View createTabletSpacer()
    {
        View topSpace = getActivity().getLayoutInflater().inflate(
                R.layout.seasons_list_item, null);

        topSpace.findViewById(R.id.top_border).setVisibility(View.GONE);
        topSpace.findViewById(R.id.info_container).setVisibility(View.GONE);
        topSpace.findViewById(R.id.bottom_border).setVisibility(View.GONE);
        topSpace.findViewById(R.id.tablet_top_space).setVisibility(
                View.VISIBLE);

        return topSpace;
    }

    /**
     * Runs the load off the UI thread with screenWidth and backdropHeight, which onCreateView sets
     * just before calling this.
     */
    private void loadBackdrop()
    {
        new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                // Buffer handed to the loader as an output parameter; nothing here reads it
                // afterwards.
                StringBuffer imageFileName = new StringBuffer();

                return DataLoader.loadBackdrop(seriesItemId, screenWidth,
                        backdropHeight, imageFileName, true);
            }

            @Override
            protected void onPostExecute(Bitmap result)
            {
                super.onPostExecute(result);

                // The fragment is no longer attached, so no view will ever hold the bitmap; it is
                // recycled here instead of being left for the views.
                if (getActivity() == null)
                {
                    if (result != null && !result.isRecycled())
                    {
                        result.recycle();
                    }

                    return;
                }

                if (backdropProgress != null)
                {
                    backdropProgress.setVisibility(View.GONE);
                }

                // A bitmap shows the image and hides the placeholder; a null result hides the
                // image view and shows the placeholder instead.
                if (result != null)
                {
                    if (backdrop != null)
                    {
                        backdrop.setVisibility(View.VISIBLE);
                        backdrop.setImageBitmap(result);
                    }

                    if (backdropPlaceholder != null)
                    {
                        backdropPlaceholder.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (backdrop != null)
                    {
                        backdrop.setVisibility(View.GONE);
                    }

                    if (backdropPlaceholder != null)
                    {
                        backdropPlaceholder.setVisibility(View.VISIBLE);
                    }
                }
            }

        }.execute();
    }

    /**
     * Called from onDestroy on tablets to let CoverBitmaps release the bitmap held by the backdrop
     * view.
     */
    private void releaseBackdrop()
    {
        CoverBitmaps.recycleViewBitmap(backdrop);
    }

    private void updateShowAllLabel()
    {
        // When the button is hidden, onPrepareOptionsMenu never creates showAllToggle, so
        // returning here keeps the null field untouched.
        if (hideShowAllButton)
        {
            return;
        }

        // The label names the view the next click switches to: while all episodes are shown it
        // offers the in-collection view, and the reverse.
        if (showAll)
        {
            showAllToggle.setText(R.string.show_in_collection);
        }
        else
        {
            showAllToggle.setText(R.string.show_all);
        }
    }

    /**
     * Re-reads the episodes from the database with the same series, season and disc filters, then
     * re-applies the current showAll filter; used by onChange and by the pending-arguments path in
     * onResume.
     */
    private void reloadEpisodes()
    {
        episodes = MovieDatabase.getInstance().listEpisodes(seriesItemId, seasonNumber, discItemDbRowId == -1 ? "" : String.valueOf(discItemDbRowId));

        // Update list to reflect the new serie episodes info
        ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);

        adapter
                .setEpisodeMaps(episodeMaps);
    }

    @Override
    public int getTitleResId()
    {
        return R.string.episodes;
    }

    @Override
    public ScreenType getSettingType()
    {
        return ScreenType.MOVIE_DETAILS_EPISODES_LIST;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType()
    {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Three sources in priority order: a TvEpisode list under "EPISODES" converted by
        // toEpisodeMaps, ready-made maps under "episodes_info", or the database. Maps from the
        // first source are all marked disc-connected, so they pass the filter even when showAll is
        // false.
        if (getArguments().containsKey("EPISODES"))
        {
            ArrayList<TvEpisode> serieEpisodesInfo = (ArrayList<TvEpisode>) getArguments().getSerializable("EPISODES");
            episodes = toEpisodeMaps(serieEpisodesInfo);
        }
        else
        {
            // Was the episodes info sent as a part of the Bundle
            if (getArguments().containsKey("episodes_info"))
            {
                // Yes
                episodes = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("episodes_info");
            }
            else
            {
                // Look up the episodes info in the database
                episodes = MovieDatabase.getInstance().listEpisodes(seriesItemId, seasonNumber, discItemDbRowId == -1 ? "" : String.valueOf(discItemDbRowId));
            }
        }

        // Initial display
        ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);

        // The adapter is created only after `episodes` is filled and filtered; its click listeners
        // are attached right after and used by getView for every row.
        adapter = new EpisodesAdapter(getActivity(), episodeMaps, hideButtonsInListItems);

        adapter
                .setAddClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The add button's tag is the episode Id, set for each row in getView.
                        String episodeId = (String) v.getTag();

                        // If earlier episodes are missing from the collection, ask whether these should also be added.
                        ArrayList<String> unwatchedEpisodeIds = getUnwatchedIdsBefore(episodeId);

                        if (unwatchedEpisodeIds.size() == 0)
                        {
                            ArrayList<QueueItem> items = new ArrayList<QueueItem>();

                            QueueItem item = new QueueItem();
                            item.id = episodeId;
                            item.imdbId = "";
                            item.type = ItemKind.TV_SERIES_EPISODE;
                            item.country = getArguments().getString("episodes_country");
                            item.languageCode = getArguments().getString("episodes_language");
                            item.movieType = "";
                            item.children = null;
                            item.serieId = seriesItemId;
                            item.originalTitle = "";
                            item.title = "";
                            item.isBoxSet = false;
                            item.year = "";
                            item.localizedCountry = "";
                            item.discType = "";
                            item.thumbImageUrl = "";
                            item.bigThumbImageUrl = "";

                            items.add(item);

                            // Country and language come from the fragment arguments; every other
                            // descriptive field is blank because only the episode ID and series ID
                            // identify the item.
                            AddToQueueManager.getInstance().queueItems(getActivity(), items);

                            // Update the UI
                            ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);

                            adapter
                                    .setEpisodeMaps(episodeMaps);
                        }
                        else
                        {
                            showAddPreviousDialog(episodeId, unwatchedEpisodeIds);
                        }
                    }
                });

        adapter
                .setWatchedClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The watched button's tag is the row position stored in getView, which
                        // indexes the adapter's filtered list.
                        int position = (Integer) v.getTag();

                        HashMap<String, String> episodeMap = (HashMap<String, String>) adapter.getItem(position);

                        // The current watched flag is passed so the manager can offer the opposite
                        // state; the list itself is not changed here, and onChange reloads it when
                        // a personal data change is reported.
                        PersonalDataManager.getInstance().startEditWatched(getActivity(), ItemKind.TV_SERIES_EPISODE,
                                episodeMap.get("Id"),
                                episodeMap.get("RowId"),
                                "true".equals(episodeMap.get("Watched")));
                    }
                });

        // The header is added before setListAdapter, which ListView on older platform versions
        // requires.
        if (getActivity().getResources().getBoolean(R.bool.isTablet))
        {
            getListView().addHeaderView(createTabletSpacer());
        }

        setListAdapter(adapter);

        getListView().setFastScrollEnabled(true);

        // Scrolls to the first episode not marked watched; firstUnwatchedPosition returns 0 when
        // the list is empty or every episode is watched.
        getListView().setSelection(adapter.firstUnwatchedPosition());
        getListView().setOnItemClickListener(this);

        // Repeats the measurements taken in onCreateView so both fields are set on tablets
        // regardless of which method ran first.
        if (getResources().getBoolean(R.bool.isTablet))
        {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            backdropHeight = (int) getResources().getDimension(R.dimen.item_details_backdrop_height);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Forwards results such as the passcode check started by showError to the personal data
        // manager.
        PersonalDataManager.getInstance().handleActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Arguments are read here because onCreateView and onActivityCreated, which run later, use
        // these fields.
        setHasOptionsMenu(true);

        seriesItemId = getArguments().getString("serie_item_id");
        showAll = getArguments().getBoolean("show_all", false);
        seasonNumber = getArguments().getString("season_number", "");
        discItemDbRowId = getArguments().getInt("disc_item_db_row_id", -1);
        hideShowAllButton = getArguments().getBoolean("hide_show_all_button", false);
        hideButtonsInListItems = getArguments().getBoolean("HIDE_BUTTONS_IN_LIST_ITEMS", false);

        // The queue listener stays registered from here until onDestroy, unlike the database and
        // personal data listeners, which are tied to onResume and onPause; its callbacks therefore
        // check getActivity first.
        AddToQueueManager.getInstance().addListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.episodes_list, container, false);

        // Backdrop views exist only in the tablet layout; on phones these fields stay null, which
        // is why loadBackdrop checks each one before use.
        if (getActivity().getResources().getBoolean(R.bool.isTablet))
        {
            backdrop = (ImageView) v.findViewById(R.id.backdrop);
            backdropPlaceholder = v.findViewById(R.id.backdrop_placeholder);
            backdropProgress = v.findViewById(R.id.backdrop_placeholder_progress_container);

            screenWidth = getResources().getDisplayMetrics().widthPixels;
            backdropHeight = (int) getResources().getDimension(R.dimen.item_details_backdrop_height);

            loadBackdrop();
        }

        return v;
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onCreate.
        AddToQueueManager.getInstance().removeListener(this);

        if (getActivity().getResources().getBoolean(R.bool.isTablet))
        {
            releaseBackdrop();
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id)
    {
        // The row id comes from getItemId, which is the position in the filtered episode list;
        // values out of range are clamped, e.g. -1 becomes 0 and a value equal to the count
        // becomes count - 1.
        int correctedPosition = (int) id;

        if (correctedPosition < 0)
        {
            correctedPosition = 0;
        }
        else
            if (correctedPosition >= adapter.getCount())
            {
                correctedPosition = adapter.getCount() - 1;
            }

        String episodeId = (String) ((HashMap<String, String>) adapter.getItem(correctedPosition)).get("Id");

        boolean episodeIsDiscConnected = "true".equals(((HashMap<String, String>) adapter.getItem(correctedPosition)).get("DiscConnected"));

        // IDs of all listed episodes
        ArrayList<String> itemIds = getEpisodeIds();

        // Collection with the items disc-connected status
        ArrayList<Boolean> discConnectedStatuses = getDiscConnectedStatuses();

        // Argument set for the details screen: the item, its kind and data source, and the
        // displayed episode IDs with their matching disc-connected flags.
        Bundle collectionItemDetailsArgs = new Bundle();
        collectionItemDetailsArgs.putString("item_id", episodeId);
        collectionItemDetailsArgs.putInt("COLLECTION_ITEM_TYPE", ItemKind.TV_SERIES_EPISODE.ordinal());
        collectionItemDetailsArgs.putInt("ITEM_DATA_LOCATION", DataSource.DB.ordinal());
        collectionItemDetailsArgs.putSerializable("ITEM_IDS_COLLECTION", itemIds);

        collectionItemDetailsArgs.putString("episode_parent_tv_series_item_id", seriesItemId);
        collectionItemDetailsArgs.putString("ITEM_COUNTRY_INNER_NAME", getArguments().getString("episodes_country"));
        collectionItemDetailsArgs.putString("ITEM_LANGUAGE_CODE", getArguments().getString("episodes_language"));
        collectionItemDetailsArgs.putBoolean("episode_is_disc_connected", episodeIsDiscConnected);
        collectionItemDetailsArgs.putSerializable("episodes_list_disc_connected_statuses", discConnectedStatuses);

        // CLEAR_MENU is only added when list buttons are hidden, so the details screen can drop
        // its menu in the same mode.
        if (hideButtonsInListItems)
        {
            collectionItemDetailsArgs.putBoolean("CLEAR_MENU", true);
        }

        ((MainBaseActivity) getActivity()).showScreenWithTag(ScreenType.COLLECTION_ITEM_DETAILS,
                ScreenType.COLLECTION_ITEM_DETAILS.fragmentTag() + "_" + episodeId, collectionItemDetailsArgs);
    }

    @Override
    public void onPause()
    {
        // Removes the listeners added in onResume, so database and personal data callbacks only
        // reach a resumed fragment.
        MovieDatabase.getInstance().removeListener(this);
        PersonalDataManager.getInstance().removeListener(this);

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Without an activity the toggle cannot be built, since it needs a context and theme
        // colours.
        if (getActivity() == null)
        {
            return;
        }

        // The menu is cleared and rebuilt on every prepare, so the toggle item is never added
        // twice.
        menu.clear();

        if (!hideShowAllButton)
        {
            MenuItem showAllToggleMenuItem = menu.add(0, R.id.menu_item, 0, "");

            // Adding action menu item
            showAllToggleMenuItem.setActionView(createShowAllToggle())
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Expanding the item makes its action view, the toggle, visible in place of a plain
            // menu entry.
            showAllToggleMenuItem.expandActionView();

            // Runs after createShowAllToggle has set showAllToggle.
            updateShowAllLabel();
        }
    }

    @Override
    public void onResume()
    {
        // Register with the database
        MovieDatabase.getInstance().addListener(this);

        // Ask to be notified about personal data changes
        PersonalDataManager.getInstance().setRefreshListener(this);
        // The refresh listener is set, replacing any earlier one, while the change listener is
        // added alongside others.
        PersonalDataManager.getInstance().addListener(this);

        if (getActivity() != null)
        {
            // Pending arguments are consumed once: "UpdateEpisodesWatchedStatus" triggers a
            // database reload, and any other bundle goes to the personal data manager as a
            // fragment result.
            Bundle pendingArguments = ((MainBaseActivity) getActivity()).consumePendingArguments();

            if (pendingArguments != null)
            {
                if (pendingArguments.containsKey("UpdateEpisodesWatchedStatus"))
                {
                    reloadEpisodes();
                }
                else
                {
                    PersonalDataManager.getInstance().onFragmentResult(getActivity(), pendingArguments);
                }
            }
        }

        super.onResume();
    }

    // Converts episode objects to episode maps.
    private ArrayList<HashMap<String, String>> toEpisodeMaps(ArrayList<TvEpisode> serieEpisodesInfo)
    {
        // Each converted episode is marked disc-connected, not in the collection and not watched,
        // so it passes the in-collection filter, shows the disc icon and a not-watched button.
        ArrayList<HashMap<String, String>> episodeMaps = new ArrayList<HashMap<String, String>>();

        for (TvEpisode episodeInfo : serieEpisodesInfo)
        {
            HashMap<String, String> episodeMap = new HashMap<String, String>();

            episodeMap.put("Id", episodeInfo.getBaseName());
            episodeMap.put("SeasonNumber", String.valueOf(episodeInfo.seasonNumber));
            episodeMap.put("EpisodeNumber", String.valueOf(episodeInfo.episodeNumber));
            episodeMap.put("Name", episodeInfo.getOriginalTitle());
            // FirstAired is stored as epoch milliseconds in text, the first format parseAirDate
            // tries.
            episodeMap.put("FirstAired", String.valueOf(episodeInfo.firstAiredMillis));

            episodeMap.put("DiscConnected", "true");
            episodeMap.put("IsInCollection", "false");
            episodeMap.put("Watched", "false");

            episodeMaps.add(episodeMap);
        }

        return episodeMaps;
    }

    // Returns the IDs of the episodes not in the collection that appear before the specified episode ID.
    private ArrayList<String> getUnwatchedIdsBefore(String episodeId)
    {
        // Walks the same filtered, season-ordered list the user sees, stopping at the given ID and
        // collecting entries whose IsInCollection is not "true"; DiscConnected is not consulted
        // here. Example: A (in collection), B (not), clicked C gives [B]. If the ID is absent, the
        // whole list is scanned.
        ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);

        ArrayList<String> result = new ArrayList<String>();

        for (HashMap<String, String> map : episodeMaps)
        {
            // Stop when the specified episode is reached
            if (episodeId.equals(map.get("Id")))
            {
                break;
            }

            // Skip all that is already in the collection
            if (!"true".equals(map.get("IsInCollection")))
            {
                result.add(map.get("Id"));
            }
        }

        return result;
    }

    @Override
    public void showError(int requestCode)
    {
        // Starts a passcode check with the caller's request code; the result comes back through
        // onActivityResult.
        Intent checkPasscode = new Intent(getActivity(), PasscodeActivity.class);
        checkPasscode.setAction("check_passcode");

        startActivityForResult(checkPasscode, requestCode);
    }

    @Override
    public Bundle createArguments()
    {
        // Returns an empty bundle; this screen's state comes from the arguments read in onCreate.
        return new Bundle();
    }

    @Override
    public void onStatus(QueueStatus status, String itemId, String message)
    {
        if (getActivity() == null)
        {
            return;
        }

        // The reload is posted to the UI thread because it resets the adapter, which must happen
        // where the list view is drawn.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                episodes = MovieDatabase.getInstance().listEpisodes(seriesItemId, seasonNumber, discItemDbRowId == -1 ? "" : String.valueOf(discItemDbRowId));

                // Update list to reflect the new series info
                ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);
                adapter.setEpisodeMaps(episodeMaps);
            }
        });
    }

    @Override
    public void onProgress(int current, int total, String message)
    {
        if (getActivity() == null)
        {
            return;
        }

        // Same reload as onStatus, so progress updates also refresh the queued and added states of
        // the rows.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                episodes = MovieDatabase.getInstance().listEpisodes(seriesItemId, seasonNumber, discItemDbRowId == -1 ? "" : String.valueOf(discItemDbRowId));

                // Update list to reflect the new series info
                ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);
                adapter.setEpisodeMaps(episodeMaps);
            }
        });
    }

    @Override
    public void refresh()
    {
        // Not used
    }

    @Override
    public void onItemsQueued(ArrayList<QueueItem> items)
    {
        // Not used
    }

    @Override
    public void onPosterProgress(int finished, int count)
    {
        // Not used
    }

    @Override
    public void onItemsFailed(ArrayList<QueueItem> items, String message)
    {
        // Not used
    }

    @Override
    public void onIdle()
    {
        // Not used
    }

    /**
     * Pairs an episode map with its filter flag, true when the episode is disc-connected or in the
     * collection.
     */
    private class EpisodeEntry
    {
        boolean inCollection = false;
        HashMap<String, String> episodeMap = null;
    }

    /**
     * Groups episodes by season in a TreeMap so seasons come out in ascending order while episodes
     * keep their loaded order within a season. Integer.parseInt throws if a SeasonNumber is
     * missing or not numeric. The parameter and the local seasonNumber shadow the fields of the
     * same names.
     */
    private ArrayList<HashMap<String, String>> filterAndSortEpisodes(boolean showAll)
    {
        // Use a map to sort by season number
        SortedMap<Integer, ArrayList<EpisodeEntry>> seasonsToEpisodes = new TreeMap<Integer, ArrayList<EpisodeEntry>>();

        for (HashMap<String, String> map : episodes)
        {
            int seasonNumber = Integer.parseInt(map.get("SeasonNumber"));

            if (seasonNumber == 0)
            {
                // Keying season 0 at Integer.MAX_VALUE puts specials after every numbered season:
                // seasons 0, 2, 1 come out as 1, 2, 0.
                seasonNumber = Integer.MAX_VALUE; // Season 0 is sorted last
            }

            if (!seasonsToEpisodes.containsKey(seasonNumber))
            {
                seasonsToEpisodes.put(seasonNumber, new ArrayList<EpisodeEntry>());
            }

            // Inside the loop, `episodes` refers to the per-season list, not the field.
            ArrayList<EpisodeEntry> episodes = seasonsToEpisodes.get(seasonNumber);

            EpisodeEntry episodeEntry = new EpisodeEntry();
            episodeEntry.inCollection = "true".equals(map.get("DiscConnected")) || "true".equals(map.get("IsInCollection"));
            episodeEntry.episodeMap = map;

            episodes.add(episodeEntry);
        }

        // Building the final episodes setup
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

        for (Entry<Integer, ArrayList<EpisodeEntry>> seasonEpisodes : seasonsToEpisodes.entrySet())
        {
            ArrayList<EpisodeEntry> episodeEntries = (ArrayList<EpisodeEntry>) seasonEpisodes.getValue();

            for (EpisodeEntry episodeEntry : episodeEntries)
            {
                // Show all or in collection episode entries
                if (showAll || episodeEntry.inCollection)
                {
                    result.add(episodeEntry.episodeMap);
                }
            }
        }

        return result;
    }

    /**
     * Adapter over the filtered episode maps; the two click listeners are stored after
     * construction and attached to every row in getView.
     */
    private class EpisodesAdapter extends BaseAdapter
    {
        private Context context = null;
        private ArrayList<HashMap<String, String>> episodeMaps = null;
        private OnClickListener addClickListener = null;
        private OnClickListener watchedClickListener = null;
        private boolean hideListItemButtons = false;

        public EpisodesAdapter(Context context, ArrayList<HashMap<String, String>> episodeMaps, boolean hideListItemButtons)
        {
            this.context = context;
            this.episodeMaps = episodeMaps;
            this.hideListItemButtons = hideListItemButtons;
        }

        /**
         * Replaces the list reference and notifies the ListView, which redraws rows through
         * getView.
         */
        public void setEpisodeMaps(ArrayList<HashMap<String, String>> episodeMaps)
        {
            this.episodeMaps = episodeMaps;

            notifyDataSetChanged();
        }

        public ArrayList<HashMap<String, String>> getEpisodeMaps()
        {
            return episodeMaps;
        }

        @Override
        public int getCount()
        {
            return episodeMaps.size();
        }

        @Override
        public Object getItem(int position)
        {
            return episodeMaps.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id, which onItemClick reads back as an index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v;

            // A recycled row keeps the settings of the row it last showed, so the code below sets
            // each button's visibility again.
            if (convertView == null)
            {
                v = inflater.inflate(R.layout.episodes_list_item, parent, false);
            }
            else
            {
                v = convertView;
            }

            TextView title = (TextView) v.findViewById(com.facebook.R.id.title);
            TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
            LinearLayout infoContainer = (LinearLayout) v
                    .findViewById(R.id.info_container);
            View topBorder = v.findViewById(R.id.top_border);
            View bottomBorder = v.findViewById(R.id.bottom_border);
            View bottomShortBorder = v
                    .findViewById(R.id.bottom_short_border);
            Space bottomSpace = (Space) v.findViewById(R.id.bottom_space);
            Space topSpace = (Space) v.findViewById(R.id.top_space);
            ImageView watchedStatus = (ImageView) v
                    .findViewById(R.id.watched_status_button_icon);
            RelativeLayout watchedStatusButton = (RelativeLayout) v
                    .findViewById(R.id.watched_status_button);
            ImageView discConnectedStatus = (ImageView) v
                    .findViewById(R.id.disc_connected_status);
            RelativeLayout addItemButton = (RelativeLayout) v
                    .findViewById(R.id.add_item_button);
            TextView seasonLabel = (TextView) v.findViewById(R.id.season_label);
            ProgressBar addingProgress = (ProgressBar) v
                    .findViewById(R.id.adding_progress);

            // One listener instance serves every row; the tags set below tell it which episode or
            // position was clicked.
            addItemButton.setOnClickListener(addClickListener);
            watchedStatusButton.setOnClickListener(watchedClickListener);

            HashMap<String, String> episodeMap = (HashMap<String, String>) getItem(position);

            String thisItemSeasonNumber = episodeMap.get("SeasonNumber");
            String previousItemSeasonNumber = "";
            // Position 0 compares against "", so the first row always gets a season label; later
            // rows get one only when the season changes.
            if (position != 0)
            {
                previousItemSeasonNumber = ((HashMap<String, String>) getItem(position - 1)).get("SeasonNumber");
            }
            addItemButton.setTag(episodeMap.get("Id"));
            watchedStatusButton.setTag(position);

            // Create the season label when needed
            if (!thisItemSeasonNumber.equals(previousItemSeasonNumber))
            {
                topSpace.setVisibility(View.VISIBLE);
                seasonLabel.setVisibility(View.VISIBLE);

                // Season "0" is labelled as specials instead of a numbered season.
                if (!"0".equals(thisItemSeasonNumber))
                {
                    seasonLabel.setText(context.getString(R.string.season) + " " + thisItemSeasonNumber);
                }
                else
                {
                    seasonLabel.setText(context.getString(R.string.specials));
                }
            }
            else
            {
                topSpace.setVisibility(View.GONE);
                seasonLabel.setVisibility(View.GONE);
            }

            // Update UI elements
            String episodeNumber = (String) episodeMap.get("EpisodeNumber");
            String episodeName = (String) episodeMap.get("Name");
            // An episode with number 3 and name Pilot shows "3. Pilot"; an empty name shows the
            // unnamed-episode string.
            title.setText(episodeNumber + ". " + (TextUtils.isEmpty(episodeName) ? context.getString(R.string.unnamed_episode) : episodeName));

            Date firstAired = null;

            String firstAiredString = (String) episodeMap.get("FirstAired");

            if (!TextUtils.isEmpty(firstAiredString))
            {
                firstAired = parseAirDate(firstAiredString);

                if (firstAired != null)
                {
                    // Uses the long date style of the default locale for the aired line.
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

                    subtitle.setText(context
                            .getString(R.string.aired) + " " + dateFormat
                            .format(firstAired));

                }
            }

            // Episodes neither in the collection nor disc-connected get the not-in-collection
            // colours and only the add button.
            if (!"true".equals(episodeMap.get("IsInCollection"))
                    && !"true".equals(episodeMap.get("DiscConnected")))
            {
                title
                        .setTextColor(ThemeAttributes
                                .getThemeColor(context,
                                        R.attr.season_or_episode_not_in_collection_title_textColor));
                subtitle
                        .setTextColor(ThemeAttributes
                                .getThemeColor(context,
                                        R.attr.season_or_episode_not_in_collection_subtitle_textColor));
                infoContainer
                        .setBackgroundColor(ThemeAttributes.getThemeColor(
                                context, R.attr.backgroundColor));

                watchedStatusButton.setVisibility(View.GONE);
                addItemButton.setVisibility(View.VISIBLE);
                addingProgress.setVisibility(View.GONE);
                discConnectedStatus.setVisibility(View.GONE);
            }
            else
            {
                // In-collection or disc-connected episodes get the watched button and, when
                // disc-connected, the disc icon.
                title
                        .setTextColor(ThemeAttributes
                                .getThemeColor(context,
                                        R.attr.season_or_episode_in_collection_title_textColor));
                subtitle
                        .setTextColor(ThemeAttributes
                                .getThemeColor(context,
                                        R.attr.season_or_episode_in_collection_subtitle_textColor));
                infoContainer.setBackgroundColor(ThemeAttributes
                        .getThemeColor(context, R.attr.toolbarColor));

                watchedStatusButton.setVisibility(View.VISIBLE);

                if ("true".equals(episodeMap.get("Watched")))
                {
                    watchedStatus
                            .setImageResource(R.drawable.mark_watched_in_list_icon);
                }
                else
                {
                    watchedStatus
                            .setImageResource(R.drawable.mark_not_watched_in_list_icon);
                }

                addItemButton.setVisibility(View.GONE);
                addingProgress.setVisibility(View.GONE);

                if ("true".equals(episodeMap.get("DiscConnected")))
                {
                    discConnectedStatus
                            .setImageResource(R.drawable.disc_connected);
                    discConnectedStatus.setVisibility(View.VISIBLE);
                }
                else
                {
                    discConnectedStatus.setVisibility(View.GONE);
                }
            }

            // A queued episode shows the progress spinner in place of both buttons, whatever its
            // collection state.
            if (AddToQueueManager.getInstance()
                    .isItemQueued(episodeMap.get("Id")))
            {
                addingProgress.setVisibility(View.VISIBLE);
                addItemButton.setVisibility(View.GONE);
                watchedStatusButton.setVisibility(View.GONE);
            }

            // Top and bottom divider
            if ((position == 0) && position == episodeMaps.size() - 1)
            {
                // If only item in the list, then show both top and bottom divider, and use bottomBorder height
                topBorder.setVisibility(View.VISIBLE);
                bottomBorder.setVisibility(View.VISIBLE);
                bottomShortBorder.setVisibility(View.GONE);
                bottomSpace.setVisibility(View.VISIBLE);
            }
            else
                if (position == 0)
                {
                    topBorder.setVisibility(View.VISIBLE);
                    bottomBorder.setVisibility(View.GONE);
                    bottomShortBorder.setVisibility(View.VISIBLE);
                    bottomSpace.setVisibility(View.GONE);
                }
                else
                    if (position == episodeMaps.size() - 1)
                    {
                        // Last item, so make the bottom divider full width
                        topBorder.setVisibility(View.GONE);
                        bottomBorder.setVisibility(View.VISIBLE);
                        bottomShortBorder.setVisibility(View.GONE);
                        bottomSpace.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        topBorder.setVisibility(View.GONE);
                        bottomBorder.setVisibility(View.GONE);
                        bottomShortBorder.setVisibility(View.VISIBLE);
                        bottomSpace.setVisibility(View.GONE);
                    }

            // A row that starts a new season also gets a top border, overriding the choice above.
            if (!thisItemSeasonNumber.equals(previousItemSeasonNumber))
            {
                topBorder.setVisibility(View.VISIBLE);
            }

            // Applied last, so hidden-button mode wins over both the collection and queued states;
            // the disc icon is left as set.
            if (hideListItemButtons)
            {
                addItemButton.setVisibility(View.GONE);
                addingProgress.setVisibility(View.GONE);
                watchedStatusButton.setVisibility(View.GONE);
            }

            return v;
        }

        public void setWatchedClickListener(OnClickListener watchedClickListener)
        {
            this.watchedClickListener = watchedClickListener;
        }

        // Returns the position of the first episode that is not watched yet.
        public int firstUnwatchedPosition()
        {
            // Returns 0 when the list is empty or every episode is watched; Watched flags true,
            // true, false give 2.
            int position = 0;

            int count = episodeMaps.size();

            for (int i = 0; i < count; i++)
            {
                HashMap<String, String> episodeMap = (HashMap<String, String>) getItem(i);

                if (!"true".equals(episodeMap.get("Watched")))
                {
                    position = i;

                    break;
                }
            }

            return position;
        }

        public void setAddClickListener(View.OnClickListener addClickListener)
        {
            this.addClickListener = addClickListener;
        }

        /**
         * Tries each format in order and returns the first that parses, or null if none does.
         * Long.parseLong fails on the slash and dash forms, so they fall through to the later
         * attempts.
         */
        private Date parseAirDate(String firstAired)
        {
            // The first aired information can come in different formats

            // First, try milliseconds, e.g.
            // 1375048800000
            try
            {
                return new Date(Long.parseLong(firstAired));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // OK, no luck. Lets try
            // 10/01/2001 12:00:00 AM
            try
            {
                SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                return inputFormat.parse(firstAired);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // OK, no luck. Lets try
            // 07-08-2013
            try
            {
                SimpleDateFormat inputFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
                return inputFormat.parse(firstAired);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }

    @Override
    public void onProgress(int payload)
    {
        if (getActivity() == null)
        {
            return;
        }

        // Hides the progress dialog and reloads, as onSyncFinished does.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ((MainBaseActivity) getActivity()).hideProgressDialog();

                episodes = MovieDatabase.getInstance().listEpisodes(seriesItemId, seasonNumber, discItemDbRowId == -1 ? "" : String.valueOf(discItemDbRowId));

                // Update list to reflect the new episode content
                ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);
                adapter.setEpisodeMaps(episodeMaps);
            }
        });
    }

    @Override
    public void onSyncStarted()
    {
        if (getActivity() == null)
        {
            return;
        }

        // getActivity is checked again inside the runnable because the fragment can detach between
        // posting and running.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null)
                {
                    return;
                }

                ((MainBaseActivity) getActivity()).showWaitDialog();
            }
        });
    }

    @Override
    public void onSyncFinished()
    {
        if (getActivity() == null)
        {
            return;
        }

        // Once a sync finishes, the dialog is hidden and the episodes are re-read so the list
        // shows the synced data.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ((MainBaseActivity) getActivity()).hideProgressDialog();

                episodes = MovieDatabase.getInstance().listEpisodes(seriesItemId, seasonNumber, discItemDbRowId == -1 ? "" : String.valueOf(discItemDbRowId));

                // Update list to reflect the new series info
                ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);
                adapter.setEpisodeMaps(episodeMaps);
            }
        });
    }

    @Override
    public void onSyncFailed(String message)
    {
        if (getActivity() == null)
        {
            return;
        }

        // A failed sync also reloads, so the list shows whatever the database holds afterwards.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ((MainBaseActivity) getActivity()).hideProgressDialog();

                episodes = MovieDatabase.getInstance().listEpisodes(seriesItemId, seasonNumber, discItemDbRowId == -1 ? "" : String.valueOf(discItemDbRowId));

                // Update list to reflect the new series info
                ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);
                adapter.setEpisodeMaps(episodeMaps);
            }
        });
    }

    @Override
    public void onChange(PersonalDataChange change)
    {
        // Any personal data change, such as a watched-status edit, reloads the episodes from the
        // database.
        reloadEpisodes();
    }

    @Override
    public void onItemCount(int size)
    {
        // Not used
    }

    @Override
    public void onHasItems(boolean syncing)
    {
        // Not used
    }

    // Shows the add previous episodes dialog
    private void showAddPreviousDialog(final String episodeId, final ArrayList<String> ids)
    {
        // The dialog cannot be cancelled, so the user must choose: Yes queues the earlier missing
        // episodes plus the clicked one, No queues only the clicked one.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_previous)
                .setMessage(
                        R.string.add_previous_episodes_message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Include the selected episode too
                                ids.add(episodeId);

                                for (String id1 : ids)
                                {
                                    // Queue each episode
                                    ArrayList<QueueItem> items = new ArrayList<QueueItem>();

                                    QueueItem item = new QueueItem();
                                    item.id = id1;
                                    item.imdbId = "";
                                    item.type = ItemKind.TV_SERIES_EPISODE;
                                    item.country = getArguments().getString("episodes_country");
                                    item.languageCode = getArguments().getString("episodes_language");
                                    item.movieType = "";
                                    item.children = null;
                                    item.serieId = seriesItemId;
                                    item.originalTitle = "";
                                    item.title = "";
                                    item.isBoxSet = false;
                                    item.year = "";
                                    item.localizedCountry = "";
                                    item.discType = "";
                                    item.thumbImageUrl = "";
                                    item.bigThumbImageUrl = "";

                                    items.add(item);

                                    AddToQueueManager.getInstance().queueItems(getActivity(), items);
                                }

                                // Update the UI
                                ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);

                                adapter
                                        .setEpisodeMaps(episodeMaps);
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // No, only add the currently specified episode
                                ArrayList<QueueItem> items = new ArrayList<QueueItem>();

                                QueueItem item = new QueueItem();
                                item.id = episodeId;
                                item.imdbId = "";
                                item.type = ItemKind.TV_SERIES_EPISODE;
                                item.country = getArguments().getString("episodes_country");
                                item.languageCode = getArguments().getString("episodes_language");
                                item.movieType = "";
                                item.children = null;
                                item.serieId = seriesItemId;
                                item.originalTitle = "";
                                item.title = "";
                                item.isBoxSet = false;
                                item.year = "";
                                item.localizedCountry = "";
                                item.discType = "";
                                item.thumbImageUrl = "";
                                item.bigThumbImageUrl = "";

                                items.add(item);

                                AddToQueueManager.getInstance().queueItems(getActivity(), items);

                                // Update the UI
                                ArrayList<HashMap<String, String>> episodeMaps = filterAndSortEpisodes(showAll);

                                adapter
                                        .setEpisodeMaps(episodeMaps);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
