package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.FragmentTransaction;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import app.movies.model.MediaItem;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler.ResponseCallback;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler.ServerCommand;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.OverflowMenuLayout;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TabletCollectionFragment extends BaseListFragment
    implements MovieDatabase.CursorKeyListener, ShakeDetector.OnShakeListener, MovieDatabase.ProgressListener2, MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener, PersonalDataManager.RefreshListener, PersonalDataManager.DataChangeListener, DrawerLayout.DrawerListener, AddToQueueManager.QueueListener, FloatingButtonsGroupView.OnFloatingButtonClickListener, CollectionItemDetailsFragment.ContentListener
{
    private CollectionData      collectionData                  = null;
    private boolean             loading                         = false;
    private WallStyle           viewMode                        = WallStyle.UNDEFINED;
    private HorizontalListView  filterListView                  = null;
    private HorizontalListView  stripView                       = null;
    private FloatingButtonsGroupView floatingButtons            = null;
    private ProgressBar         progressBar                     = null;
    private SearchView          searchView                      = null;
    private boolean             pendingSearch                   = false;
    private TimerTask           pendingSearchTask               = null;
    private Timer               refreshTimer                    = new Timer();
    private String              query                           = "";
    private ItemClickHandler    clickHandler                    = new ItemClickHandler();
    private OverflowMenuLayout  overflowMenu                    = null;
    private TextView            countLabel                      = null;
    private TextView            changeViewItem                  = null;
    private TextView            filterLabel                     = null;
    private TextView            seriesCountView                 = null;
    private TextView            lentCountView                   = null;
    private TextView            countLabel2                     = null;
    private TextView            clearFavoritesItem              = null;
    private TextView            durationText                    = null;
    private TextView            durationLabel                   = null;
    private TextView            countView                       = null;
    private Menu                optionsMenu                     = null;
    private HashMap<String, ItemSelection> itemStates           = new HashMap<>();
    private boolean             collectionNumberReset           = false;
    private LinearLayout        actionButtonsBar                = null;
    private String              collectionTitle                 = "";
    private boolean             autoSelectSplit                 = false;
    private boolean             isLoading                       = false;
    private CollectionItemDetailsFragment   splitDetailsFragment = null;
    private int                 columnCount                     = 3;

    private class CollectionData
    {
        public Cursor                       cursor              = null;
        public ArrayList<CollectionItem>    items               = null;
        public ArrayList<String>            titles              = null;
        public ArrayList<String>            sections            = null;
        public HashMap<String, ArrayList<Integer>> indexMap     = null;

        public CollectionData(Cursor cursor)
        {
            this.cursor = cursor;
            this.items = new ArrayList<>(cursor.getCount());
            this.titles = new ArrayList<>(cursor.getCount());
            this.sections = new ArrayList<>();
            this.indexMap = new HashMap<>();
        }
    }

    public class ItemSelection
    {
        public boolean selected = false;
        public boolean active = true;
        public boolean visible = true;

        ItemSelection(boolean selected, boolean active, boolean visible)
        {
            this.selected = selected;
            this.active = active;
            this.visible = visible;
        }
    }

    public enum ViewMode
    {
        LIST,
        WALL,
        TABLET_BIG_LIST,
        TABLET_SPLIT_SCREEN
    }

    private void setupOverflowMenu()
    {
        overflowMenu = new OverflowMenuLayout(getActivity());
        View menu = overflowMenu.inflateMenu(R.layout.overflow_menu_layout_main, null, ((MainBaseActivity)getActivity()).getToolbar());
        if (null != menu)
        {
            countLabel = (TextView) menu.findViewById(R.id.menu_item_groups);
            changeViewItem = (TextView) menu.findViewById(R.id.menu_item_change_view);
            filterLabel = (TextView) menu.findViewById(R.id.menu_item_filters);
            seriesCountView = (TextView) menu.findViewById(R.id.menu_item_sort);
            lentCountView = (TextView) menu.findViewById(R.id.menu_item_sort_direction);
            countLabel2 = (TextView) menu.findViewById(R.id.menu_item_favorites);
            clearFavoritesItem = (TextView) menu.findViewById(R.id.menu_item_clear_favorites);
            durationText = (TextView) menu.findViewById(R.id.menu_item_select_all);
            durationLabel = (TextView) menu.findViewById(R.id.menu_item_reset_collection_numbers);

            filterLabel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openCollectionFilterList();
                    overflowMenu.hidePopup();
                }
            });

            seriesCountView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSortPicker();
                    overflowMenu.hidePopup();
                }
            });

            lentCountView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSortDirectionPicker();
                    overflowMenu.hidePopup();
                }
            });

            countLabel2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleHideOwned();
                    overflowMenu.hidePopup();
                }
            });

            clearFavoritesItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clearFilters();
                    overflowMenu.hidePopup();
                }
            });

            durationText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    applySelectedTitles();
                    overflowMenu.hidePopup();
                }
            });

            durationLabel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmResetCollectionNumber();
                    overflowMenu.hidePopup();
                }
            });

            // On tablets the group and view-change entries are hidden and get no click handlers;
            // each other entry performs its action and then closes the popup.
            if (getResources().getBoolean(R.bool.isTablet))
            {
                countLabel.setVisibility(View.GONE);
                changeViewItem.setVisibility(View.GONE);
            }
            else
            {
                countLabel.setVisibility(View.VISIBLE);
                changeViewItem.setVisibility(View.VISIBLE);

                countLabel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showGroupPicker();
                        overflowMenu.hidePopup();
                    }
                });

                changeViewItem.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        changeView();
                        overflowMenu.hidePopup();
                    }
                });
            }
        }

        // Sort labels are updated even when the menu failed to inflate.
        updateSortLabels();
    }

    private boolean allSelectedAreSeries()
    {
        // Items with no selected entry are skipped, so an empty or unselected map returns true.
        for (Map.Entry<String, ItemSelection> item : itemStates.entrySet())
        {
            if (item.getValue().selected)
            {
                if (MovieDatabase.getInstance().getMediaType(item.getKey()) != MovieDatabase.ItemType2.TV_SERIES)
                    return false;
            }
        }

        return true;
    }

    /**
     * Checks run in priority order: an item with a disc counts as DISC even if it is also a series
     * or movie.
     */
    private MovieDatabase.ItemType2 getItemType(String itemId)
    {
        if (MovieDatabase.getInstance().hasDisc(itemId))
            return MovieDatabase.ItemType2.DISC;
        else if (MovieDatabase.getInstance().isSerie(itemId))
            return MovieDatabase.ItemType2.TV_SERIES;
        else if (MovieDatabase.getInstance().isMovie(itemId))
            return MovieDatabase.ItemType2.MOVIE;

        return MovieDatabase.ItemType2.UNDEFINED;
    }

    private void scheduleSearch(String query)
    {
        // Only the latest query should run: cancelling the previous task means typing several
        // characters in quick succession triggers one search, 1000 ms after the last call.
        if (null != pendingSearchTask)
            pendingSearchTask.cancel();
        // Stored on the fragment, not captured, so the UI-thread runnable reads the newest query
        // even if another call lands before it runs.
        this.query = query;
        pendingSearchTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Cleared before posting to the UI thread so a later scheduleSearch does not
                // cancel a task that has already fired.
                pendingSearchTask = null;
                // The timer thread can outlive the fragment's attachment; without an activity
                // there is no UI thread to post to.
                if (null == getActivity()) return;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runSearch(TabletCollectionFragment.this.query);
                    }
                });
            }
        };
        // The delay is in milliseconds; the search itself always runs on the UI thread via
        // runOnUiThread.
        refreshTimer.schedule(pendingSearchTask, 1000);
    }

    private void openItemDetails(String imdbId)
    {
        if (null == getActivity()) return;
        // Details need the current title list, which is passed along so the details screen can
        // move between the collection's items.
        if (null == collectionData) return;

        // Records whether the search box was open so the search can be restored when returning.
        if (null != searchView)
            pendingSearch = !searchView.isIconified();

        Bundle arguments = new Bundle();
        arguments.putString("item_id", imdbId);
        arguments.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.DB.ordinal());
        arguments.putInt("COLLECTION_ITEM_TYPE", MovieDatabase.ItemType2.UNDEFINED.ordinal());
        // A clone is passed so later changes to collectionData.titles do not alter the list held
        // by the details screen.
        arguments.putSerializable("ITEM_IDS_COLLECTION", (ArrayList<String>)collectionData.titles.clone());
        arguments.putBoolean("allow_shaking", true);
        ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.COLLECTION_ITEM_DETAILS, arguments);
    }

    private void showSplitDetails(String itemId)
    {
        // Split details only exist when the layout contains the collection root view; otherwise
        // nothing is changed, including collectionTitle.
        if (null == getActivity().findViewById(R.id.collection_fragment_root_view))
            return;

        // Remembers which item the split pane shows so reloadCollection can pick a different one.
        collectionTitle = itemId;

        if (null != searchView)
            pendingSearch = !searchView.isIconified();

        // An empty id closes the pane: the current details fragment is detached from this listener
        // and removed, and the action buttons are reset to no item.
        if (TextUtils.isEmpty(itemId))
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (null != splitDetailsFragment)
            {
                // The listener is cleared before removal so the outgoing fragment cannot call back
                // into this fragment.
                splitDetailsFragment.setContentListener(null);
                transaction.remove(splitDetailsFragment);
            }
            transaction.commit();
            splitDetailsFragment = null;
            updateActionButtons((MediaItem)null);
        }
        else
        {
            CollectionItemDetailsFragment newFragment = new CollectionItemDetailsFragment();
            newFragment.setContentListener(this);

            Bundle arguments = new Bundle();
            arguments.putString("item_id", itemId);
            arguments.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.DB.ordinal());
            arguments.putInt("COLLECTION_ITEM_TYPE", MovieDatabase.ItemType2.UNDEFINED.ordinal());
            arguments.putBoolean("allow_shaking", false);
            arguments.putBoolean("ALLOW_SWIPE_COVERS", false);
            arguments.putBoolean("allow_shaking", true);
            arguments.putBoolean("TABLED_SPLIT_SCREEN_MODE", true);
            newFragment.setArguments(arguments);

            // Removal of the old fragment and addition of the new one share one transaction, so
            // the container never holds two details fragments.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (null != splitDetailsFragment)
            {
                splitDetailsFragment.setContentListener(null);
                transaction.remove(splitDetailsFragment);
            }
            transaction.add(R.id.item_details_for_split_view_container, newFragment);
            transaction.commit();
            splitDetailsFragment = newFragment;

            if (null != actionButtonsBar)
                actionButtonsBar.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Entries are kept but all flags are cleared, so getItemState returns the existing object
     * rather than a new one.
     */
    public void clearSelection()
    {
        for (Map.Entry<String, ItemSelection> item  : itemStates.entrySet())
        {
            item.getValue().selected = false;
            item.getValue().visible = false;
            item.getValue().active = false;
        }
        refreshSelectionViews();
    }

    public boolean hasSelection()
    {
        for (Map.Entry<String, ItemSelection> item  : itemStates.entrySet())
        {
            if (item.getValue().selected)
                return true;
        }

        return false;
    }

    @Override
    public void onShake()
    {
        // Ignores shakes while a random pick is in flight, when the fragment is unavailable, or
        // before any collection has loaded.
        if (isLoading || isUnavailable() || null == collectionData)
            return;

        AsyncTask<Void, Void, String> taskGet = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                return MovieDatabase.getInstance().getRandomDiscItemId();
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Set on the UI thread before the background lookup starts, so further shakes are
                // dropped until onPostExecute clears it.
                isLoading = true;
                ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);

                // The fragment may have become unavailable during the background lookup; the flag
                // is still cleared so later shakes are not blocked forever.
                if (isUnavailable())
                {
                    isLoading = false;
                    return;
                }

                ((MainBaseActivity)getActivity()).hideProgressDialog();

                // An empty result means no item was picked; the dialog is hidden and nothing is
                // opened.
                if (!TextUtils.isEmpty(s))
                {
                    // In split-screen mode the random item opens in the side pane instead of a
                    // separate details screen.
                    if (AppSettings.getInstance().getCollectionViewType() == ViewMode.TABLET_SPLIT_SCREEN)
                        showSplitDetails(s);
                    else
                        openItemDetails(s);
                }
                isLoading = false;
            }
        };

        // Runs on the thread pool so the lookup is not queued behind other AsyncTasks on the
        // serial executor.
        taskGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Screens.ScreenType getSettingType()
    {
        return Screens.ScreenType.COLLECTION_VIEW;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType()
    {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public void refresh()
    {
        if (null == getActivity())
            return;

        // Selection state is dropped before the reload because it is keyed by item id and may
        // refer to items that no longer exist.
        itemStates.clear();
        refreshSelectionViews();
        MovieDatabase.getInstance().reload(getActivity());
    }

    @Override
    public boolean shouldShowAddPrompt()
    {
        // The add prompt appears only when help is enabled, the collection is empty and no import
        // has reported a collection change.
        if (!AppSettings.getInstance().shouldShowAddItemHelp()) return false;
        if (!MovieDatabase.getInstance().hasNoItems()) return false;

        MovieDatabase.ImportFlags flags = MovieDatabase.getInstance().getFlags();
        // A null flags object counts as no change.
        if (null != flags && flags.collectionChanged) return false;

        return true;
    }

    @Override
    public void onAddByTitle()
    {
        // Each event is reported until the server answers once; the preference is set only in
        // onResponse, so errors leave it unset and the event is sent again next time.
        if (!AppSettings.getInstance().getAppPreferences().getBoolean("ADD_BY_TITLE_CLICKED_SENT", false))
        {
            ServerApi.reportUserEvent("AddByTitleClicked", new ResponseCallback()
            {
                @Override
                public void onResponse(ServerCommand command, String data)
                {
                    AppSettings.getInstance().getAppPreferences().edit().putBoolean("ADD_BY_TITLE_CLICKED_SENT", true).apply();
                }

                @Override
                public void onError(String errorMessage)
                {

                }
            });
        }

        launchSearchTitle();
    }

    @Override
    public void onAddClicked()
    {
        // Same once-only reporting as onAddByTitle; this action opens nothing itself.
        if (!AppSettings.getInstance().getAppPreferences().getBoolean("EVENT_ADD_CLICKED_SENT", false))
        {
            ServerApi.reportUserEvent("AddClicked", new ResponseCallback()
            {
                @Override
                public void onResponse(ServerCommand command, String data)
                {
                    AppSettings.getInstance().getAppPreferences().edit().putBoolean("EVENT_ADD_CLICKED_SENT", true).apply();
                }

                @Override
                public void onError(String errorMessage)
                {

                }
            });
        }
    }

    @Override
    public void reloadCollection()
    {
        if (isUnavailable())
            return;

        if (AppSettings.getInstance().getCollectionViewType() == ViewMode.TABLET_SPLIT_SCREEN)
        {
            // Needs at least two titles so there is an alternative when the first one is the item
            // currently shown in the split pane.
            if (null != collectionData && null != collectionData.titles && collectionData.titles.size() > 1)
            {
                // Picks the first title, or the second when the first equals collectionTitle, so
                // the split pane switches to a different item.
                String newId = collectionData.titles.get(0);
                if (newId.equals(collectionTitle))
                    newId = collectionData.titles.get(1);

                showSplitDetails(newId);
                // Tells the next runSearch to hide the wait dialog shown just below, which stays
                // up until the reload produces a search.
                autoSelectSplit = true;
                ((MainBaseActivity)getActivity()).showWaitDialog();
            }
        }

        MovieDatabase.getInstance().reload(getActivity());
    }

    @Override
    public void onAddByBarcode()
    {
        // Same once-only reporting as onAddByTitle, followed by the barcode scanner regardless of
        // the report's outcome.
        if (!AppSettings.getInstance().getAppPreferences().getBoolean("ADD_BY_BARCODE_CLICKED_SENT", false))
        {
            ServerApi.reportUserEvent("AddByBarcodeClicked", new ResponseCallback()
            {
                @Override
                public void onResponse(ServerCommand command, String data)
                {
                    AppSettings.getInstance().getAppPreferences().edit().putBoolean("ADD_BY_BARCODE_CLICKED_SENT", true).apply();
                }

                @Override
                public void onError(String errorMessage)
                {

                }
            });
        }

        launchBarcodeScanner();
    }

    private void runSearch(String query)
    {
        // Pairs with reloadCollection: the wait dialog shown there is dismissed on the first
        // search after the reload, then the flag is cleared so later searches leave dialogs alone.
        if (autoSelectSplit)
        {
            ((MainBaseActivity)getActivity()).hideProgressDialog();
            autoSelectSplit = false;
        }

        loading = true;
        // Existing adapters are released before the new search so results of the old cursor are
        // not shown while the new ones load.
        releaseAdapters(true);
        // Resets the retry budget that onError6 counts down, so every new search starts with a
        // full allowance of 3.
        columnCount = 3;
        MovieDatabase.getInstance().searchAndNotify(query);
    }

    /***********************************************************************************************
     * listener interface implementation and helpers
     **********************************************************************************************/

    @Override
    public void onWarning(String msg)
    {
        // Listener calls may arrive from background threads, so work is posted to the UI thread
        // and availability is checked again there, as it can change in between.
        if (isUnavailable()) return;

        getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isUnavailable()) return;

                    updateEmptyState();
                }
            }
        );
    }

    @Override
    public void onError2(String msg)
    {
        if (isUnavailable()) return;

        getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isUnavailable()) return;

                    runSearch(query);
                    // A finished run clears the reset-in-progress flag after the refreshing search
                    // is started.
                    collectionNumberReset = false;
                }
            }
        );
    }

    @Override
    public void onComplete()
    {
        // progressBar is touched on the UI thread because completion may be reported from another
        // thread.
        if (null == getActivity())
            return;
        getActivity().runOnUiThread(new Runnable()
            { @Override public void run()
                {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        );
    }

    @Override
    public void onError6(String error)
    {
        // Each call spends one retry from the budget of 3 that runSearch sets, so one search
        // triggers at most two extra searchAndNotify calls here; once columnCount reaches zero
        // further errors are ignored until the next runSearch.
        columnCount--;
        if (columnCount > 0)
        {
            MovieDatabase.getInstance().searchAndNotify(error);
        }
    }

    @Override
    public void onQueueIdle()
    {
        if (isUnavailable()) return;

        getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isUnavailable()) return;

                    updateEmptyState();
                }
            }
        );
    }

    public ItemSelection getItemState(String id)
    {
        // Unknown ids get an entry with every flag false, so the returned object is never null and
        // later edits go straight into the map.
        if (!itemStates.containsKey(id))
            itemStates.put(id, new ItemSelection(false, false, false));

        return itemStates.get(id);
    }

    private void updateProgress(int progress, int max)
    {
        // Max is set before progress so the progress value is not clamped against the previous
        // maximum.
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    @Override
    public void onSyncFinished()
    {
        if (isUnavailable()) return;

        getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isUnavailable()) return;

                    runSearch(query);
                    collectionNumberReset = false;
                }
            }
        );
    }

    @Override
    public void onCancel2()
    {
        // Runs directly on the calling thread and only while the fragment is visible; the bar
        // restarts at zero.
        if (!isVisible()) return;

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

}
