/*
 * Shows the user's movie collection as a list, a cover wall, a tablet split screen with a details
 * pane, or, on a phone turned to landscape, a horizontal cover flow, and hosts the overflow menus
 * that filter, sort, group and act on a multi-selection. Every reload goes through runSearch,
 * which drops the old adapters and asks MovieDatabase to search. onSearchResult then builds a
 * CollectionData off the UI thread with buildSections, and showContent picks an adapter for the
 * current view mode. Selection lives in itemStates, whose one-shot flags the adapters read and
 * clear while binding.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.OverflowMenuLayout;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.core.content.ContextCompat;
import dk.alvelor.mymovies2forandroidlib.general.CrashHandler;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import app.movies.model.MenuEntry;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import app.movies.model.MediaItem;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler.ResponseCallback;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler.ServerCommand;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import app.movies.model.DiscItem;
import app.movies.model.MovieItem;
import app.movies.model.SeriesItem;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.SocialShare;
import java.text.SimpleDateFormat;
import java.util.Locale;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import app.util.AppUtils;
import java.util.Calendar;
import java.util.Date;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.Adapter;
import dk.alvelor.mymovies2forandroidlib.gui.database.ShelfImageCache;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.SearchViewWithoutSuggestions;
import android.widget.AbsListView;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueItem;
import android.content.Context;
import android.graphics.Rect;
import android.view.Window;
import android.widget.AdapterView;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import android.widget.SectionIndexer;
import dk.alvelor.mymovies2forandroidlib.gui.database.AnimationFactory;
import android.database.CharArrayBuffer;
import android.view.MotionEvent;
import java.text.DateFormat;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;

/**
 * Implements the listener interfaces of MovieDatabase, PersonalDataManager, AddToQueueManager, the
 * drawer, the floating buttons and the details fragment, so one instance receives all of their
 * callbacks. onResume registers it with the three managers and onPause unregisters it. Manager
 * callbacks can arrive on other threads, so most of them check isUnavailable, post to the UI
 * thread and check again there.
 */
public class TabletCollectionFragment extends BaseListFragment implements
        MovieDatabase.CursorKeyListener,
        ShakeDetector.OnShakeListener,
        MovieDatabase.SyncListener,
        MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener,
        PersonalDataManager.RefreshListener,
        PersonalDataManager.DataChangeListener,
        DrawerLayout.DrawerListener,
        AddToQueueManager.QueueListener,
        FloatingButtonsGroupView.OnFloatingButtonClickListener,
        CollectionItemDetailsFragment.ContentListener {

    /**
     * Result of one search, built by buildSections and shared by whichever adapter showContent
     * creates. titles holds item ids in cursor order. items holds rows of cursor positions for the
     * wall and cover-flow adapters. sections lists header labels in display order, and indexMap
     * maps each label to the positions that belong to it: cursor positions in list mode, row
     * indices in wall mode. The cursor is closed only by releaseAdapters(true).
     */
    private class CollectionData {
        public Cursor            cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        public HashMap<String, ArrayList<Integer>> indexMap = null;
        /**
         * The lists are pre-sized to the cursor count, so the cursor must be non-null;
         * buildSections checks it before constructing.
         */
        public CollectionData(Cursor cursor) {
            this.cursor = cursor;
            items = new ArrayList<CollectionItem>(cursor.getCount());
            titles = new ArrayList<String>(cursor.getCount());
            sections = new ArrayList<String>();
            indexMap = new HashMap<String, ArrayList<Integer>>();
        }
    }


    /**
     * Per-item selection state. selected is the real choice, while active and visible are one-shot
     * animation flags. Binding code that finds an item selected and active clears active and plays
     * a pop-in. Binding code that finds it unselected and visible clears visible and plays a
     * scale-out. Each transition therefore animates once, and later binds show the steady state.
     */
    public class ItemSelection {
        public boolean selected = false;
        public boolean active   = true;
        public boolean visible  = true;

        /**
         * Arguments go in the order selected, active, visible. The long-press handlers create new
         * entries as (true, true, false), so the first bind pops the mark in.
         */
        ItemSelection(boolean selected, boolean active, boolean visible) {
            this.selected = selected;
            this.active   = active;
            this.visible  = visible;
        }
    }


    /**
     * Wall looks chosen by the WallStyle preference and matched by label. Textured styles are
     * drawn by TexturedCoverWallAdapter and FLAT by CoverWallAdapter. refreshAdapter and
     * buildSections both branch on isTextured, so they must agree with the adapter showContent
     * built.
     */
    public enum WallStyle {
        UNDEFINED   ("", false),
        FLAT        ("Flat", false),
        GLASS       ("Glass", true),
        GRAY        ("Gray", true),
        WOODEN      ("Wooden", true);

        private String  label = "";
        private boolean textured = false;
        WallStyle(String labelText, boolean textured) {
            this.label = labelText;
            this.textured = textured;
        }

        public String getLabel() {
            return label;
        }

        public boolean isTextured() {
            return textured;
        }

        /**
         * Matches the stored preference string exactly. Any other text yields UNDEFINED, including
         * null or a different letter case. UNDEFINED is not textured and so takes the flat wall
         * path.
         */
        public static WallStyle fromLabel(String label) {
            for (WallStyle wallStyle : WallStyle.values()) {
                if (TextUtils.equals(wallStyle.getLabel(), label)) {
                    return wallStyle;
                }
            }
            return UNDEFINED;
        }
    }


    /**
     * cycleViewMode stores the ordinal of the chosen mode under SELECTED_COLLECTION_VIEW_TYPE, so
     * reordering these constants changes what a saved preference means. TABLET_BIG_LIST and
     * TABLET_SPLIT_SCREEN are only reached through the tablet branch of cycleViewMode.
     */
    public enum ViewMode {
        LIST, WALL, TABLET_BIG_LIST, TABLET_SPLIT_SCREEN;
    }


    /**
     * What to do once the MovieDatabase refresh started by launchSearchTitle or
     * launchBarcodeScanner reports back. onFlags performs the action and onSyncCheckFailed drops
     * it, and both reset the field to DO_NOTHING.
     */
    private enum PendingAction {
        DO_NOTHING,
        LAUNCH_SEARCH_TITLE,
        LAUNCH_BARCODE_SCANNER;
    }


    /**
     * Null until the first search result is installed, and null again after releaseAdapters(true).
     * Many menu, click and shake paths return early while it is null.
     */
    private CollectionData                      collectionData = null;

    /**
     * Set by runSearch and cleared when the built result is delivered or when a result arrives
     * while the fragment is detached. While it is set, updateEmptyState shows the wait text and
     * cycleViewMode does nothing.
     */
    private boolean                             loading = false;

    private ListView listView = null;

    private WallStyle                           wallStyle = WallStyle.UNDEFINED;

    private HorizontalListView coverFlowView = null;

    private HorizontalListView collectionList = null;

    private FloatingButtonsGroupView floatingButtons = null;

    private ProgressBar                         waitModal = null;

    private SearchView                          filterEdit = null;

    private boolean                             cancelledSearch = false;

    private TimerTask                           searchTask = null;

    private Timer                               searchTimer = new Timer();

    /**
     * The last text typed in the search box. runSearch does not store its argument; only
     * scheduleSearch writes this field. So a search started with an empty string for a group,
     * filter or favorites change leaves it unchanged for the next reload.
     */
    private String                              query = "";

    private PendingAction                       pendingAction = PendingAction.DO_NOTHING;


    private ItemClickHandler                    clickHandler = new ItemClickHandler();


    private OverflowMenuLayout layoutLoanMenu = null;

    private TextView imageViewList = null;

    private TextView imageViewWall = null;

    private TextView viewFilterPopupMenu = null;

    private TextView viewFilterTitles = null;

    private TextView textViewTitles = null;

    private TextView viewFilterLending = null;

    private TextView viewFilterNotReturned = null;

    private TextView textViewLoaned = null;

    private TextView textViewReturnedToday = null;

    private OverflowMenuLayout layoutSortMenu = null;

    private TextView imageViewDateWidth = null;

    private TextView viewSortPopupMenu = null;

    private TextView textViewSortDate = null;

    private TextView textViewSortName = null;

    private TextView textViewSortCount = null;

    private Menu optionsMenu = null;


    private boolean searchLoading = false;

    /**
     * Selection state keyed by the item id string that the click or binding code uses. Entries are
     * created on demand by getItemState and stay in the map after deselection; only refresh clears
     * the map. Every selection query walks the whole map.
     */
    private HashMap<String, ItemSelection> itemStates = new HashMap<String, ItemSelection>();

    private boolean listInitialized = false;


     private TextView emptyText = null;

     private LinearLayout mainContent = null;

     private TextView emptyView = null;

     private RelativeLayout collectionContent = null;

     private RelativeLayout collectionWrapper = null;

     private LinearLayout imageViewLoan = null;

     private String collectionFolderId = "";


    /**
     * Set by onChange when a collection-number reset succeeds. The next onProgress(int) clears it
     * and calls reopenItem, while a finished or failed sync clears it without reopening.
     */
    private boolean                             collectionNumberReset = false;

    private boolean                             refreshPending = false;

    private boolean                             splitScreenActive = false;

    private CollectionItemDetailsFragment       detailsFragment = null;

    /**
     * Holds the search retries left. Starting from the value 3 that runSearch sets, a first
     * failure leaves 2 and retries, and a second leaves 1 and retries. A third failure leaves 0
     * and stops, so at most two retries follow one search.
     */
    private int                                 columnCount = 3;

    private boolean                             refreshScheduled = false;

    /**
     * Timer that scheduleSearch uses for its one-second debounce task.
     */
    private Timer                               refreshTimer = new Timer();


    /**
     * Collects the selected discs and movies that isLentTo reports as lent, each as a LENT change
     * with an empty borrower and a zero due date, and opens PersonalDataManager's editor on them.
     * Series are skipped. The fragment registers as refresh listener first so it hears when the
     * edit ends. The selection menu calls this when its loan label reads lent_returned.
     */
    private void lendSelectedItems() {
        ArrayList<PersonalDataManager.EditableItem> editedItems = new ArrayList<PersonalDataManager.EditableItem>();
        for (Map.Entry<String, ItemSelection> itemState : itemStates.entrySet()) {

            if (itemState.getValue().selected) {
                MovieDatabase.ItemKind itemType = MovieDatabase.ItemKind.UNDEFINED;
                String tableName = "";
                // Kinds other than disc, movie and series fall through with an UNDEFINED type and
                // an empty table name, and isLentTo is asked with that empty name.
                MovieDatabase.ItemKind mediaType = MovieDatabase.getInstance().getMediaType(itemState.getKey());
                if (mediaType == MovieDatabase.ItemKind.DISC) {
                    tableName = "disc_items";
                    itemType = MovieDatabase.ItemKind.DISC;
                } else if (mediaType == MovieDatabase.ItemKind.MOVIE) {
                    tableName = "movie_items";
                    itemType = MovieDatabase.ItemKind.MOVIE;
                } else if (mediaType == MovieDatabase.ItemKind.TV_SERIES) {
                    continue;
                }

                if (MovieDatabase.getInstance().isLentTo(tableName, itemState.getKey())) {
                    PersonalDataManager.EditableItem item = new PersonalDataManager.EditableItem();
                    item.itemType = itemType;
                    item.itemId = itemState.getKey();
                    item.changeType = PersonalDataManager.ChangeType.LENT;
                    item.skipLoanPrompt = false;
                    item.lentTo = "";
                    item.lentDue = 0L;
                    editedItems.add(item);
                 }
            }
        }
        PersonalDataManager.getInstance().setRefreshListener((PersonalDataManager.RefreshListener) this);
        PersonalDataManager.getInstance().startEditSelectedItems(getActivity(), editedItems);
    }



    /**
     * Builds a LENT change for every selected disc and movie and passes the list to
     * startEditSelectedItems with this fragment as refresh listener. Series are skipped, and other
     * kinds keep an UNDEFINED type. The selection menu calls this when no selected item is lent.
     */
    private void returnSelectedItems() {
        ArrayList<PersonalDataManager.EditableItem> editedItems = new ArrayList<PersonalDataManager.EditableItem>();
        for (Map.Entry<String, ItemSelection> temp : itemStates.entrySet()) {
            if (temp.getValue().selected) {
                MovieDatabase.ItemKind itemType = MovieDatabase.ItemKind.UNDEFINED;
                MovieDatabase.ItemKind mediaType = MovieDatabase.getInstance().getMediaType(temp.getKey());
                if (mediaType == MovieDatabase.ItemKind.DISC) {
                    itemType = MovieDatabase.ItemKind.DISC;
                } else if (mediaType == MovieDatabase.ItemKind.MOVIE) {
                    itemType = MovieDatabase.ItemKind.MOVIE;
                } else if (mediaType == MovieDatabase.ItemKind.TV_SERIES) {
                    continue;
                }
                PersonalDataManager.EditableItem item = new PersonalDataManager.EditableItem();
                item.itemType = itemType;
                item.itemId = temp.getKey();
                // Returning is a LENT change that skips the loan prompt, without checking whether
                // the item is currently lent.
                item.skipLoanPrompt = true;
                item.changeType = PersonalDataManager.ChangeType.LENT;
                editedItems.add(item);
            }
        }
        PersonalDataManager.getInstance().setRefreshListener((PersonalDataManager.RefreshListener) this);
        PersonalDataManager.getInstance().startEditSelectedItems(getActivity(), editedItems);
    }


    /**
     * Creates one WATCHED_STATUS change per selected disc or movie, with the row id looked up by
     * table and watched set to false. All changes are submitted together through
     * startEditMultiple. Series and every other kind are skipped by the else branch.
     */
    private void markSelectedItemsWatched() {
        ArrayList<PersonalDataManager.EditableItem> editedItems = new ArrayList<PersonalDataManager.EditableItem>();
        for (Map.Entry<String, ItemSelection> itemState : itemStates.entrySet()) {
            if (itemState.getValue().selected) {
                MovieDatabase.ItemKind itemType;
                String tableName;
                MovieDatabase.ItemKind mediaType = MovieDatabase.getInstance().getMediaType(itemState.getKey());
                if (mediaType == MovieDatabase.ItemKind.DISC) {
                    tableName = "disc_items";
                    itemType = MovieDatabase.ItemKind.DISC;
                } else if (mediaType == MovieDatabase.ItemKind.MOVIE) {
                    tableName = "movie_items";
                    itemType = MovieDatabase.ItemKind.MOVIE;
                } else {
                    continue;
                }
                PersonalDataManager.EditableItem item = new PersonalDataManager.EditableItem();
                item.itemType = itemType;
                item.itemId = itemState.getKey();
                item.changeType = PersonalDataManager.ChangeType.WATCHED_STATUS;
                item.rowId = MovieDatabase.getInstance().findRowId(tableName, itemState.getKey());
                item.watched = false;
                editedItems.add(item);
            }
        }
        PersonalDataManager.getInstance().setRefreshListener((PersonalDataManager.RefreshListener) this);
        PersonalDataManager.getInstance().startEditMultiple(getActivity(), editedItems);
    }


    /**
     * Opens the group dialog on the group stored under Group2, falling back to the
     * DUMMY_OWNED_RENTAL_DIGITAL code, with empty and mixed selections allowed.
     */
    private void showGroupPicker() {
        SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
        MovieDatabase.MovieGroup currentGroup = MovieDatabase.MovieGroup.fromCode(appPrefs.getInt("Group2", MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL.code));
        boolean acceptEmpty = true;
        boolean mixed = true;

        DialogHelper.showGroupDialog(getActivity(), currentGroup, acceptEmpty, mixed, new DialogHelper.GroupListener() {
            @Override
            public void onGroupSelected(MovieDatabase.MovieGroup group) {
                // The preference is read again at selection time, and the search reruns only when
                // the group differs, so choosing the current group does nothing. The new search
                // uses an empty query.
                SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
                MovieDatabase.MovieGroup currentGroup = MovieDatabase.MovieGroup.fromCode(appPrefs.getInt("Group2", MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL.code));
                if (currentGroup != group) {
                    appPrefs.edit().putInt("Group2", group.code).commit();
                    updateMainOverflowMenu();
                    runSearch("");
                }
            }

            @Override
            public void onCancel() { }
        });
    }


    /**
     * Offers every sort option except UNDEFINED, preselecting the stored option or the default
     * field.
     */
    private void showSortPicker() {
        ArrayList<MovieDatabase.SortOption> options = new ArrayList<MovieDatabase.SortOption>();
        for (MovieDatabase.SortOption item: MovieDatabase.SortOption.values()) {
            if (item != MovieDatabase.SortOption.UNDEFINED) {
                options.add(item);
            }
        }
        SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
        MovieDatabase.SortOption currentOption = MovieDatabase.SortOption.fromId(appPrefs.getInt("sort_item_position", AppSettings.defaultSortField.id));

        DialogHelper.showSortDialog(getActivity(), options, currentOption, new DialogHelper.SortListener() {
            @Override
            public void onSortSelected(MovieDatabase.SortOption sortOption) {
                SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
                MovieDatabase.SortOption currentSort = MovieDatabase.SortOption.fromId(appPrefs.getInt("sort_item_position", AppSettings.defaultSortField.id));

                if (currentSort != sortOption) {
                    // A new sort field also resets the stored direction to that option's own
                    // default order, so a direction chosen for another field does not carry over.
                    // Both writes use commit, so they are on disk before the search reads them.
                    appPrefs.edit().putInt("sort_item_position", sortOption.id).commit();
                    appPrefs.edit().putInt("sort_direction_option", sortOption.sortOrder.id).commit();

                    updateMainOverflowMenu();
                    runSearch(TabletCollectionFragment.this.query);
                }
            }

            @Override
            public void onCancel() { }
        });
    }


    /**
     * Moves to the next view mode, stores it and redisplays the current data, searching again only
     * when needed. Nothing happens while the database is busy, while a search is loading, or
     * before any data exists.
     */
    private void cycleViewMode() {
        if (!MovieDatabase.getInstance().isBusy() && !loading) {
            if ((collectionData != null)) {
                ViewMode viewMode = AppSettings.getInstance().getCollectionViewType();
                ViewMode nextViewMode = null;

                // Tablets cycle through four view modes, phones only switch between wall and list
                if (getResources().getBoolean(R.bool.isTablet)) {
                    if (viewMode == ViewMode.WALL) {
                        nextViewMode = ViewMode.LIST;
                    } else if (viewMode == ViewMode.LIST) {
                        nextViewMode = ViewMode.TABLET_BIG_LIST;
                    } else if (viewMode == ViewMode.TABLET_BIG_LIST) {
                        nextViewMode = ViewMode.TABLET_SPLIT_SCREEN;
                    } else if (viewMode == ViewMode.TABLET_SPLIT_SCREEN) {
                        nextViewMode = ViewMode.WALL;
                    } else {
                        nextViewMode = ViewMode.WALL;
                    }
                } else {
                    if (viewMode == ViewMode.WALL) {
                        nextViewMode = ViewMode.LIST;
                    } else if (viewMode == ViewMode.LIST) {
                        nextViewMode = ViewMode.WALL;
                    } else {
                        nextViewMode = ViewMode.WALL;
                    }
                }
                AppSettings.getInstance().getPreferences().edit().putInt("SELECTED_COLLECTION_VIEW_TYPE", nextViewMode.ordinal()).apply();
                updateViewModeIcon(nextViewMode);
                // Wall rows are built only when buildSections runs in wall mode. Data loaded in a
                // list or split mode has an empty items list, so switching to WALL then needs a
                // fresh search instead of showContent.
                boolean refresh = false;
                if ((nextViewMode == ViewMode.WALL) && (collectionData.items.size() == 0)) refresh = true;
                if (!refresh) showContent(nextViewMode, collectionData);
                else runSearch(query);
            }
        }
    }


    /**
     * Calls MovieDatabase.resetChecked, turns the favorites filter off and reloads with an empty
     * query. The two labels are updated right away, before the result arrives.
     */
    private void clearFilters() {
        MovieDatabase.getInstance().resetChecked();
        AppSettings.getInstance().setFavoritesFilterActive(false);
        runSearch("");
        updateFilterLabel();
        updateFavoritesLabel();
    }


    /**
     * Flips the favorites filter and reloads with an empty query. The filter and favorites labels
     * change immediately, while the list changes when the search result comes back.
     */
    private void toggleFavoritesFilter() {
        if (AppSettings.getInstance().isFavoritesFilterActive()) {
            AppSettings.getInstance().setFavoritesFilterActive(false);
        } else {
            AppSettings.getInstance().setFavoritesFilterActive(true);
        }
        runSearch("");
        updateFilterLabel();
        updateFavoritesLabel();
    }


    private void openCollectionFilterList() {
        ((MainBaseActivity)getActivity()).navigateTo(Screens.ScreenType.COLLECTION_FILTER_LIST);
    }


    /**
     * Falls back to the default order when the stored id maps to UNDEFINED. Unlike the sort
     * picker, the choice is always written and the search always reruns, even when the same
     * direction is picked again.
     */
    private void showSortDirectionPicker() {
        SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
        MovieDatabase.SortDirection currentOption = MovieDatabase.SortDirection.fromId(appPrefs.getInt("sort_direction_option", AppSettings.defaultSortOrder.id));
        if (currentOption == MovieDatabase.SortDirection.UNDEFINED) {
            currentOption = AppSettings.defaultSortOrder;
        }
        DialogHelper.showSortDirectionDialog(getActivity(), currentOption, new DialogHelper.SortDirectionListener() {
            @Override
            public void onSortDirectionSelected(MovieDatabase.SortDirection direction) {
                SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
                appPrefs.edit().putInt("sort_direction_option", direction.id).commit();

                updateMainOverflowMenu();
                runSearch(TabletCollectionFragment.this.query);
            }

            @Override
            public void onCancel() { }
        });
    }


    /**
     * Does not open the scanner directly. It records LAUNCH_BARCODE_SCANNER and starts a database
     * refresh with covers and update checks on. Once that refresh reports its flags, onFlags opens
     * the scanner or asks for the passcode with request code 30.
     */
    private void launchBarcodeScanner() {
        pendingAction = PendingAction.LAUNCH_BARCODE_SCANNER;
        MovieDatabase.DisplayOptions displayOptions = new MovieDatabase.DisplayOptions();
        displayOptions.showCovers = true;
        displayOptions.showRatings = false;
        displayOptions.checkForUpdates = true;
        displayOptions.compact = false;
        MovieDatabase.getInstance().refresh(getActivity(), displayOptions);
    }


    /**
     * Same two-step path as launchBarcodeScanner: onFlags later navigates to the add-by-title
     * screen, or opens a passcode check with request code 28 when content is not allowed.
     */
    private void launchSearchTitle() {
        pendingAction = PendingAction.LAUNCH_SEARCH_TITLE;
        MovieDatabase.DisplayOptions displayOptions = new MovieDatabase.DisplayOptions();
        displayOptions.showCovers = true;
        displayOptions.showRatings = false;
        displayOptions.checkForUpdates = true;
        displayOptions.compact = false;
        MovieDatabase.getInstance().refresh(getActivity(), displayOptions);
    }


    /**
     * Clears the favorite mark on each selected item in the table for its kind, then clears the
     * selection. A reload happens only while the favorites filter is on, because only then can the
     * shown list change.
     */
    private void removeSelectedFromFavorites() {
        for (Map.Entry<String, ItemSelection> itemState : itemStates.entrySet()) {
            if (itemState.getValue().selected) {
                 String tableName = "";
                 MovieDatabase.ItemKind itemType = MovieDatabase.getInstance().getMediaType(itemState.getKey());
                 if (itemType == MovieDatabase.ItemKind.DISC) {
                     tableName = "disc_items";
                 } else if (itemType == MovieDatabase.ItemKind.MOVIE) {
                     tableName = "movie_items";
                 } else if (itemType == MovieDatabase.ItemKind.TV_SERIES) {
                     tableName = "serie_items";
                 }
                 MovieDatabase.getInstance().setChecked(tableName, itemState.getKey(), false);
             }
        }
        clearSelection();
        if (AppSettings.getInstance().isFavoritesFilterActive()) {
            runSearch("");
        }
    }


    /**
     * Hands every item from listAllItems to startEditItems with this fragment as refresh listener.
     * confirmResetCollectionNumber reaches it when no filter is active and no other group has
     * items.
     */
    private void showLentList() {
        ArrayList<PersonalDataManager.EditableItem> editedItems = MovieDatabase.getInstance().listAllItems();
        PersonalDataManager.getInstance().setRefreshListener((PersonalDataManager.RefreshListener) this);
        PersonalDataManager.getInstance().startEditItems(getActivity(), editedItems);
    }

	private HorizontalListView stripView = null;

	private OverflowMenuLayout overflowMenu = null;

	private TextView groupsItem = null;

	private TextView filterLabel = null;

	private TextView sortDirectionItem = null;

	private TextView favoritesItem = null;

	private TextView clearFavoritesItem = null;

	private TextView selectAllItem = null;

	private TextView resetCollectionNumbersItem = null;

	private OverflowMenuLayout actionOverflowMenu = null;

	private TextView selectionSelectAllItem = null;

	private TextView addToFavoritesItem = null;

	private TextView loanLabel = null;

	private TextView watchedItem = null;

	private TextView deleteItem = null;

	private boolean filtersActive = false;


	/**
	 * Marks every title of the current result as selected with both animation flags off, so
	 * binding shows the marks with the steady scale-in rather than the one-shot pop-in. Ids not
	 * yet in itemStates are added. Returns early when there is no result or it is empty.
	 */
	private void selectAllTitles() {
		if (collectionData == null || collectionData.titles == null || collectionData.titles.size() == 0) {
			return;
		}
		for (String title : collectionData.titles) {
			if (itemStates.containsKey(title)) {
				itemStates.get(title).selected = true;
				itemStates.get(title).visible = false;
				itemStates.get(title).active = false;
			} else {
				itemStates.put(title, new ItemSelection(true, false /* active */, false /* visible */));
			}
		}
		refreshSelectionViews();
	}


	/**
	 * Navigates to the scanner when the camera permission is held. Otherwise, on API 23 and later,
	 * it requests the permission with code 10, which onRequestPermissionsResult handles by
	 * navigating on success or showing an error.
	 */
	private void openBarcodeScanner() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
            }
        } else {
            ((MainBaseActivity) getActivity()).navigateTo(Screens.ScreenType.BARCODE_SCANNER);
        }
	}


	/**
	 * Shown by confirmResetCollectionNumber when a filter is active; its only button dismisses it.
	 */
	private void showFilterActiveResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.dialog_cant_reset_collection_number_because_filter_active))
		.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Shown by confirmResetCollectionNumber when hasVisibleGroups finds items in a group outside
	 * the current selection.
	 */
	private void showInvisibleGroupResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.dialog_cant_reset_collection_number_because_invisible_items_from_group))
		.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Shown from onResume when the arguments carry SHOWING_AFTER_CLEAR_COLLECTION; the flag is
	 * removed before this runs, so it appears once.
	 */
	private void showCollectionClearedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.clear_collection)
				.setMessage(R.string.collection_was_cleared_successfully)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Offers to send a crash report, but only when the default uncaught-exception handler is a
	 * CrashHandler that holds a report for the current version. Yes opens a second dialog for a
	 * comment, and No deletes the report. The first dialog cannot be cancelled, so one of the two
	 * is always chosen.
	 */
	private void showCrashReportDialog() {
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			return;
		}
		final CrashHandler crashHandler = (CrashHandler)Thread.getDefaultUncaughtExceptionHandler();
		if (crashHandler.hasReportForCurrentVersion()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.crash_detected_title)
					.setMessage(R.string.crash_detected_prompt)
					.setCancelable(false)
					.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder commentDialog = new AlertDialog.Builder(getActivity());
							commentDialog.setTitle(R.string.report_crash_title);
							commentDialog.setMessage(R.string.report_crash_promt);
							final EditText input = new EditText(getActivity());
							input.setHint(R.string.report_crash_hint);
							commentDialog.setView(input);
							commentDialog.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									String userComment = input.getText().toString();
									((MainBaseActivity) getActivity()).showWaitDialog();
									// The wait dialog shown before sending is hidden in the
									// callback only if the fragment still has an activity, since
									// the report may finish after the user has left this screen.
									crashHandler.sendReport(new CrashHandler.CrashReportCallback() {
										@Override
										public void onReportSent() {
											if (getActivity() != null) {
												((MainBaseActivity) getActivity()).hideProgressDialog();
											}
										}
									}, userComment);
								}
							});
							commentDialog.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							// show() must run before getButton can return the button. The button
							// is disabled at once because the comment field starts empty, and the
							// watcher enables it only while the text is non-empty.
							final Button OKButton = commentDialog.show().getButton(AlertDialog.BUTTON_POSITIVE);
							OKButton.setEnabled(false);
							input.addTextChangedListener(new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									if (s.length() == 0) {
										OKButton.setEnabled(false);
									} else {
										OKButton.setEnabled(true);
									}
								}
								@Override
								public void afterTextChanged(Editable s) {}
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count,
										int after) {}
							});
						}
					})
					.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							crashHandler.deleteReport();
						}

					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}


	private void showResetDoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.dialog_reset_collection_number_done))
		.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Shows the pre-owned notice where the isItalian resource is true and the PREVIOUSLY_OWNED
	 * group has items, and stores the flag when OK is pressed. Elsewhere the flag is stored at
	 * once, so later calls skip the check. If no pre-owned items exist yet, nothing is stored and
	 * the check repeats on the next resume.
	 */
	private void showPreOwnedWarning() {
		boolean isItalian = getActivity().getResources().getBoolean(R.bool.isItalian);
		boolean warnedAboutItalianIssue = AppSettings.getInstance().getAppPreferences().getBoolean("WarnedAboutPreOwnedItalianIssue", false);

		if (isItalian && !warnedAboutItalianIssue) {
			boolean hasPreowned = MovieDatabase.getInstance().countItemsByGroup().get(MovieDatabase.MovieGroup.PREVIOUSLY_OWNED) > 0;
			if (hasPreowned) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.pre_owned_issue_title)
						.setMessage(R.string.pre_owned_issue_message)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppSettings.getInstance().getAppPreferences().edit().putBoolean("WarnedAboutPreOwnedItalianIssue", true).apply();
							}

						})
						.create().show();
			}
		} else {
			AppSettings.getInstance().getAppPreferences().edit().putBoolean("WarnedAboutPreOwnedItalianIssue", true).apply();
		}
	}


	/**
	 * After a yes, the reset is refused with an explanation when any filter is active, or when
	 * hasVisibleGroups reports items in a group outside the current selection. Otherwise
	 * showLentList starts the edit over every item.
	 */
	private void confirmResetCollectionNumber() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getActivity().getString(R.string.dialog_sure_reset_collection_number));
		builder.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (FilterManager.getInstance().getCurrentFilter().getType() != FilterManager.FilterMode.NO_FILTER) {
					showFilterActiveResetDialog();
				} else if (hasVisibleGroups()) {
                    showInvisibleGroupResetDialog();
                } else {
					showLentList();
				}
			}
		});
		builder.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}


	/**
	 * Redraws selection marks through the adapter of the current view mode. Walls redraw through
	 * notifyDataSetChanged, and list modes call updateSelectionMarks. onResume rebuilds the wall
	 * whenever the stored style differs from the one recorded in viewMode, which keeps the casts
	 * below in step with the adapter.
	 */
	private void refreshAdapter() {
		ViewMode currentViewMode = AppSettings.getInstance().getCollectionViewType();
		if (currentViewMode == null) {
			return;
		}
		switch (currentViewMode) {
			case WALL:
                // The textured wall styles use a TexturedCoverWallAdapter and flat uses a
                // CoverWallAdapter; the cast must match the style that built the adapter, or a
                // ClassCastException is thrown.
                if (WallStyle.fromLabel(AppSettings.getInstance().getPreferences().getString("WallStyle", AppSettings.defaultGroupMode.getLabel())).isTextured()) {
                    TexturedCoverWallAdapter coverAdapter = (TexturedCoverWallAdapter) listView.getAdapter();
                    if (coverAdapter != null) {
                        coverAdapter.notifyDataSetChanged();
                    }
                } else {
                    CoverWallAdapter coverWallAdapter = (CoverWallAdapter) listView.getAdapter();
                    if (coverWallAdapter != null) {
                        coverWallAdapter.notifyDataSetChanged();
                    }
				}
				break;
			case LIST:
			case TABLET_BIG_LIST:
				// Both list modes use CollectionCursorAdapter and differ only in its bigItems
				// flag.
				CollectionCursorAdapter adapter = (CollectionCursorAdapter) listView.getAdapter();
				if (adapter != null) {
					adapter.updateSelectionMarks();
				}
				break;
			case TABLET_SPLIT_SCREEN:
				CoverGridAdapter coverGridAdapter = (CoverGridAdapter) splitViewFlow.getAdapter();
				break;
		}
	}


	/**
	 * With a selection, the toolbar shows the count followed by the selected label and the drawer
	 * toggle is disabled. With none, the screen title returns and the toggle is re-enabled.
	 * Example: three selected items give a title that starts with 3 and a space.
	 */
	private void updateActionBarTitle() {
		int selectedNum = countSelectedItems();
		if (selectedNum == 0) {
			((MainBaseActivity) getActivity()).getSupportActionBar().setTitle(getString(getTitleResId()));
			((MainBaseActivity)getActivity()).setToggleEnabled(true);
		} else {
			((MainBaseActivity) getActivity()).getSupportActionBar().setTitle(String.valueOf(selectedNum) + " " + getString(R.string.tab_collection_titles_selected));
			((MainBaseActivity)getActivity()).setToggleEnabled(false);
		}
	}


	/**
	 * Called after every selection change: the title and toggle first, then the marks.
	 */
	private void refreshSelectionViews() {
		updateActionBarTitle();
		refreshAdapter();
	}


	/**
	 * Green text and the active icon show that the favorites filter is on; otherwise theme colors
	 * and the theme icon are used.
	 */
	private void updateFavoritesLabel() {
		if (AppSettings.getInstance().isFavoritesFilterActive()) {
			favoritesItem.setTextColor(getResources().getColor(R.color.active_green));
			favoritesItem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_favorites_active),null, null, null);
		} else {
			favoritesItem.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			favoritesItem.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_favorites_drawable), null, null, null);
		}
	}


	/**
	 * Sets the filter row's text, color and icon from the current FilterManager filter, and
	 * records in filtersActive whether anything narrows the list; updateOverflowIcon reads that
	 * flag at the end. With no filter, parental controls in tablet or landscape mode take over the
	 * label but do not count as an active filter, while the favorites filter does count.
	 */
	private void updateFilterLabel() {
		final FilterManager.Filter filter = FilterManager.getInstance().getCurrentFilter();
		if (filter.getType() == FilterManager.FilterMode.NO_FILTER) {
			if (AppSettings.getInstance().isParentalControlsEnabled() && (AppSettings.getInstance().isTabletModeEnabled() || AppSettings.getInstance().isLandscapeModeEnabled())) {
				filterLabel.setText(R.string.parental_active);
				filterLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.parental_control_activeColor));
				filterLabel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.parental_active_lock), null, null, null);
				filtersActive = false;

			} else {
				filterLabel.setText(R.string.filters);
				if (AppSettings.getInstance().isFavoritesFilterActive()) {
					filterLabel.setTextColor(getResources().getColor(R.color.active_green));
					filterLabel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_filter_active),null, null, null);
					filtersActive = true;
				} else {
					filterLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
					filterLabel.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_filter_unactive_drawable), null, null, null);
					filtersActive = false;
				}
			}
		} else if (filter.getType() == FilterManager.FilterMode.QUICK_FILTER) {
			filterLabel.setText(R.string.filters_active);
			filterLabel.setTextColor(getResources().getColor(R.color.active_green));
			filterLabel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_filter_active),null, null, null);
			filtersActive = true;
		} else if (filter.getType() == FilterManager.FilterMode.FILTER) {
			// A named filter shows its name, an unnamed one its placeholder.
			if (TextUtils.isEmpty(filter.name)) {
				filterLabel.setText(filter.placeholder);
			} else {
				filterLabel.setText(filter.name);
			}
			filterLabel.setTextColor(getResources().getColor(R.color.active_green));
			filterLabel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_filter_active),null, null, null);
			filtersActive = true;
		}
		updateOverflowIcon();
	}


	/**
	 * Prepares the selection popup just before it shows. Texts depend on the selected items; then
	 * the popup width is set to the widest row and its height is recomputed.
	 */
	private void updateSelectionOverflowMenu() {
		// Loan and watched actions are hidden when every selected item is a series; otherwise the
		// loan action switches between returning and lending, depending on whether any selected
		// item is lent.
		if (allSelectedAreSeries()) {
			loanLabel.setVisibility(View.GONE);
			watchedItem.setVisibility(View.GONE);
		} else {
			loanLabel.setVisibility(View.VISIBLE);
			watchedItem.setVisibility(View.VISIBLE);

			if (anySelectedItemLent()) {
				loanLabel.setText(R.string.lent_returned);
			} else {
				loanLabel.setText(R.string.loan_to);
			}
		}

		if (allSelectedItemsChecked()) {
			addToFavoritesItem.setText(R.string.remove_from_favorites);
		} else {
			addToFavoritesItem.setText(R.string.add_to_favorites);
		}

		// Update menu width
		selectionSelectAllItem.measure(0, 0);
		addToFavoritesItem.measure(0, 0);
		loanLabel.measure(0, 0);
		watchedItem.measure(0, 0);
		deleteItem.measure(0, 0);

		// measure(0, 0) measures each row unconstrained, so the popup is as wide as its longest
		// label. Example: rows measuring 180, 240, 200, 150 and 120 pixels give a width of 240.
		int width = 0;
		int selectAllItemWidth = selectionSelectAllItem.getMeasuredWidth();
		if (selectAllItemWidth > 0) {
			width = selectAllItemWidth;
		}
		int favItemWidth = addToFavoritesItem.getMeasuredWidth();
		if (favItemWidth > width) {
			width = favItemWidth;
		}
		int loanLabelWidth = loanLabel.getMeasuredWidth();
		if (loanLabelWidth > width) {
			width = loanLabelWidth;
		}
		int watchedItemWidth = watchedItem.getMeasuredWidth();
		if (watchedItemWidth > width) {
			width = watchedItemWidth;
		}
		int deleteItemWidth = deleteItem.getMeasuredWidth();
		if (deleteItemWidth > width) {
			width = deleteItemWidth;
		}

		// The width is applied before the select-all row is shown or hidden, so a hidden select-all row
		// still counts toward the width.
		actionOverflowMenu.updateWidth(width);

		// Hide the select-all row if all items are selected
		if (collectionData != null && countSelectedItems() == collectionData.titles.size()) {
			selectionSelectAllItem.setVisibility(View.GONE);
		} else {
			selectionSelectAllItem.setVisibility(View.VISIBLE);
		}
		// Height is recomputed after the visibility change, so a hidden select-all row takes no
		// vertical space.
		actionOverflowMenu.updateHeight();
	}

	/**
	 * The wall style last built by showContent. onResume compares it with the stored WallStyle and
	 * rebuilds the wall after that setting changes.
	 */
	private WallStyle viewMode = WallStyle.UNDEFINED;

	private HorizontalListView splitViewFlow = null;

	private ProgressBar progressBar = null;

    private SearchView searchView = null;

    /**
     * Whether the search box was open when a details view was opened. onPrepareOptionsMenu then
     * reopens the box with the last query.
     */
    private boolean pendingSearch = false;

    private TextView changeViewItem = null;

    private TextView sortItem = null;

    private LinearLayout contentLayout = null;

	private RelativeLayout contentPanel = null;

	private RelativeLayout coverFlowPanel = null;

	private RelativeLayout headerPanel = null;

	private LinearLayout actionButtonsBar = null;

	/**
	 * Id of the item shown in the split-screen details pane. It is saved and restored through the
	 * instance state, so the pane reopens on the same item, and reopenItem uses it to pick a
	 * different one.
	 */
	private String collectionTitle = "";

    /**
     * Set just before the search box is given the saved query, so the text-change callback that
     * setQuery causes is swallowed instead of scheduling another search.
     */
    private boolean searchExpanded = false;

    /**
     * Set when a search result arrives while the fragment is detached. onPrepareOptionsMenu then
     * runs the search again once, after the menu is rebuilt.
     */
    private boolean reloadPending = false;

	/**
	 * Non-null while a wait retry is scheduled, which keeps scheduleWaitTimer to one pending
	 * timer.
	 */
	private Timer autoRefreshTimer = null;


	/**
	 * Picks the overflow icon. It is active when filtersActive is set or a group other than
	 * DUMMY_OWNED_RENTAL_DIGITAL is chosen; otherwise it is the parental icon when parental
	 * controls apply, and the theme icon if not. It returns when the menu has no overflow item, as
	 * in landscape phone mode, where onPrepareOptionsMenu leaves the menu empty.
	 */
	private void updateOverflowIcon() {
        if (optionsMenu.findItem(R.id.menu_overflow) == null) {
            return;
        }
        // The fallback here is the DUMMY_OWNED_RENTAL_DIGITAL code, while updateMainOverflowMenu falls
        // back to AppSettings.defaultMediaType for the same key.
        MovieDatabase.MovieGroup group = MovieDatabase.MovieGroup.fromCode(AppSettings.getInstance().getAppPreferences().getInt("Group2", MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL.code));
        boolean isDefaultMediaType = (group == MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL);
        if (filtersActive || !isDefaultMediaType) {
            optionsMenu.findItem(R.id.menu_overflow).setIcon(R.drawable.ic_overflow_menu_active);
        } else if (AppSettings.getInstance().isParentalControlsEnabled() && (AppSettings.getInstance().isTabletModeEnabled() || AppSettings.getInstance().isLandscapeModeEnabled())) {
            optionsMenu.findItem(R.id.menu_overflow).setIcon(R.drawable.ic_overflow_menu_parental_control_active);
        } else {
            optionsMenu.findItem(R.id.menu_overflow).setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_overflow_menu_drawable));
        }
    }


	/**
	 * Refreshes the main popup's labels from the stored settings and sizes the popup to its widest
	 * row, measuring each candidate unconstrained. On tablets the group shows as a toolbar icon
	 * instead of a row. Returns while detached, since it reads resources and the activity.
	 */
	private void updateMainOverflowMenu() {
		if (getActivity() == null)
			return;
		MovieDatabase.SortOption sortOption = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));
		if (sortOption == MovieDatabase.SortOption.UNDEFINED) {
			sortOption = AppSettings.defaultSortField;
		}
		sortItem.setText(getString(sortOption.titleResId));
		sortItem.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_sort_drawable), null, null, null);
		sortItem.measure(0, 0);
		int maxWidth = sortItem.getMeasuredWidth();
		if (maxWidth <= 0) {
			maxWidth = 0;
		}
		MovieDatabase.SortDirection sortDirection = MovieDatabase.SortDirection.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_direction_option", AppSettings.defaultSortOrder.id));
		if (sortDirection == MovieDatabase.SortDirection.UNDEFINED) {
			sortDirection = sortOption.sortOrder;
		}
		// Guards the lookup of the direction label: a directionCode beyond the array falls back to
		// the first entry. Example: with a two-entry array, code 1 gives the second label and code
		// 2 gives the first.
		String string = getResources().getStringArray(R.array.settings_sort_direction).length > sortDirection.directionCode ?
		                getResources().getStringArray(R.array.settings_sort_direction)[sortDirection.directionCode] :
		                getResources().getStringArray(R.array.settings_sort_direction)[0];
		sortDirectionItem.setText(string);
		sortDirectionItem.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), sortDirection.iconRes), null, null, null);
		sortDirectionItem.measure(0, 0);
		int maxWidth2 = sortDirectionItem.getMeasuredWidth();
		if (maxWidth2 <= maxWidth) {
			maxWidth2 = maxWidth;
		}
		// The clear-favorites row appears only while the favorites filter is on and the current
		// result is non-empty. Its width is measured either way and counted in the popup width.
		if (AppSettings.getInstance().isFavoritesFilterActive() && collectionData != null && collectionData.titles.size() > 0) {
			clearFavoritesItem.setVisibility(View.VISIBLE);
		} else {
			clearFavoritesItem.setVisibility(View.GONE);
		}
		clearFavoritesItem.measure(0, 0);
		int w = clearFavoritesItem.getMeasuredWidth();
		if (w > maxWidth2) {
			maxWidth2 = w;
		}
        MovieDatabase.MovieGroup movieGroup = MovieDatabase.MovieGroup.fromCode(AppSettings.getInstance().getAppPreferences().getInt("Group2", AppSettings.defaultMediaType.code));
		if (getResources().getBoolean(R.bool.isTablet)) {
			MenuItem groupsMenu = optionsMenu.findItem(R.id.action_bar_btn_groups_filter);
			// The default group uses a light icon chosen by theme, and any other group uses its
			// own icon, so the icon shows when grouping is narrowed.
			if (movieGroup == AppSettings.defaultMediaType) {
				if (AppSettings.getInstance().getTheme() == AppSettings.Theme.WHITE) {
					groupsMenu.setIcon(movieGroup.lightWhiteIconResId);
				} else {
					groupsMenu.setIcon(movieGroup.lightIconResId);
				}
			} else {
				groupsMenu.setIcon(movieGroup.iconResId);
			}
		} else {
			groupsItem.setText(getString(movieGroup.titleResId));
			Drawable drawable;
			if (movieGroup == AppSettings.defaultMediaType) {
				if (AppSettings.getInstance().getTheme() == AppSettings.Theme.WHITE) {
					drawable = getResources().getDrawable(movieGroup.lightWhiteIconResId);
				} else {
					drawable = getResources().getDrawable(movieGroup.lightIconResId);
				}
			} else {
				drawable = getResources().getDrawable(movieGroup.iconResId);
			}
			groupsItem.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			groupsItem.measure(0, 0);
			int w2 = groupsItem.getMeasuredWidth();
			if (w2 > maxWidth2) {
				maxWidth2 = w2;
			}
		}
		// The change-view row exists only on phones; tablets switch modes from the toolbar icon.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			changeViewItem.measure(0, 0);
			int w3 = changeViewItem.getMeasuredWidth();
			if (w3 > maxWidth2) {
				maxWidth2 = w3;
			}
		}
		// Keeps the view-mode label in step with the stored mode each time the popup is prepared.
		updateViewModeIcon(AppSettings.getInstance().getCollectionViewType());
		filterLabel.measure(0, 0);
		int w4 = filterLabel.getMeasuredWidth();
		if (w4 > maxWidth2) {
			maxWidth2 = w4;
		}
		favoritesItem.measure(0, 0);
		int w5 = favoritesItem.getMeasuredWidth();
		if (w5 > maxWidth2) {
			maxWidth2 = w5;
		}
		resetCollectionNumbersItem.measure(0, 0);
		int w6 = resetCollectionNumbersItem.getMeasuredWidth();
		if (w6 > maxWidth2) {
			maxWidth2 = w6;
		}
		selectAllItem.measure(0, 0);
		int w7 = selectAllItem.getMeasuredWidth();
		if (w7 > maxWidth2) {
			maxWidth2 = w7;
		}
		overflowMenu.updateWidth(maxWidth2);
		overflowMenu.updateHeight();
		updateOverflowIcon();
	}


	/**
	 * Chooses between the wait text, the filtered-empty text and the content, and syncs the
	 * progress bar and floating buttons with the database state. The filtered-empty text needs a
	 * loaded but empty result, a non-empty collection and no query, so a typed query with no
	 * matches hides the placeholder instead. The last branch only hides the placeholder;
	 * showContent makes the panels visible again.
	 */
	private void updateEmptyState() {
		if (MovieDatabase.getInstance().isBusy() || loading) {
			emptyView.setText(R.string.wait);
			emptyView.setVisibility(View.VISIBLE);
			contentPanel.setVisibility(View.GONE);
			coverFlowPanel.setVisibility(View.GONE);
		} else if (collectionData != null && collectionData.titles.size() == 0 && !MovieDatabase.getInstance().isCollectionEmpty() && TextUtils.isEmpty(query)) {
			emptyView.setText(R.string.empty_filtered_collection_list_placeholder);
			emptyView.setVisibility(View.VISIBLE);
			contentPanel.setVisibility(View.GONE);
			coverFlowPanel.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		// The progress bar shows while the database is ready, syncing, or the add queue is running.
		// It stays INVISIBLE rather than GONE, so the header layout does not shift.
		if (MovieDatabase.getInstance().isReady() || MovieDatabase.getInstance().isSyncing() || AddToQueueManager.getInstance().isRunning()) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
		// Floating buttons stay hidden while a search is loading or while the database reports
		// busy, ready or syncing, so add actions cannot start during a refresh.
		if (loading || MovieDatabase.getInstance().isBusy() || MovieDatabase.getInstance().isReady() || MovieDatabase.getInstance().isSyncing()) {
			floatingButtons.hide();
		} else {
			floatingButtons.show();
		}
	}


	// Retries loading when the wait placeholder is still shown after 8 seconds.
	private void scheduleWaitTimer() {
		// onResume calls this every time, and the null check keeps a single pending retry. The
		// field is cleared inside the task, on the timer thread, so a later resume can schedule
		// again. The retry fires after 8000 ms.
		if (autoRefreshTimer == null) {
			autoRefreshTimer = new Timer();
			autoRefreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					autoRefreshTimer = null;
					final Activity activity = getActivity();
					if (activity == null) {
						return;
					}
					// The TimerTask runs on a background thread, so the work is posted to the UI
					// thread. It acts only if this fragment is still attached and on screen and
					// the wait text is still shown, and then reopens settings and the database if
					// needed before querying again.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if ((getActivity() != null) && (MainBaseActivity.getCurrentScreen() == getSettingType()) && (emptyView != null) && (emptyView.getVisibility() == View.VISIBLE) && (emptyView.getText().equals(getString(R.string.wait)))) {
								Log.d("TEST", "Please wait.. Controller timer WORKING");
								if (!AppSettings.getInstance().isInitialized()) {
									AppSettings.getInstance().init(getActivity());
								}
								if (!MovieDatabase.getInstance().isOpen()) {
									MovieDatabase.getInstance().openDatabase(getActivity());
								}
								runSearch(query);
							}
						}
					});
				}
			}, 8000L);
		}
	}


    /**
     * Hands the default display's size to the floating buttons, as reported by getWidth and
     * getHeight at this moment.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (floatingButtons != null) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			floatingButtons.setMeasureSpecs(display.getWidth(), display.getHeight());
		}
    }


	/**
	 * All results go through handleActivityResult, which serves request codes 1, 28 and 30 and
	 * then forwards to SocialShare.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleActivityResult(requestCode, resultCode, data);
	}


	/**
	 * setHasOptionsMenu(true) makes the host call onPrepareOptionsMenu, where this fragment builds
	 * its whole toolbar.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		AppSettings.getInstance().enableAutoSync();
	}


	/**
	 * Binds the panels of the layout once. releaseAdapters and showContent rely on listView,
	 * splitViewFlow and coverFlowView being set here. The floating buttons start hidden until
	 * updateEmptyState shows them. The split-screen item id is restored from the key written in
	 * onSaveInstanceState.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.collection_view_fragment, container, false);
		headerPanel = (RelativeLayout) rootView.findViewById(R.id.views_container_with_progress_bar_and_shadow);
		contentPanel = (RelativeLayout) rootView.findViewById(R.id.list_and_split_view_container);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.items_split_view_container);
		splitViewFlow = (HorizontalListView) rootView.findViewById(R.id.items_flow_for_split_view);
		actionButtonsBar = (LinearLayout) rootView.findViewById(R.id.item_details_toolbar_for_split_view_container);
		progressBar = (ProgressBar) rootView.findViewById(com.facebook.R.id.progress_bar);
		coverFlowPanel = (RelativeLayout) rootView.findViewById(R.id.items_flow_view_container);
		coverFlowView = (HorizontalListView) rootView.findViewById(R.id.items_flow_list_view);
		emptyView = (TextView) rootView.findViewById(R.id.placeholder);
		floatingButtons = (FloatingButtonsGroupView) rootView.findViewById(R.id.add_item_floating_buttons_group);
		floatingButtons.setActionListener(this);
		floatingButtons.hide();
		if (savedInstanceState != null) {
			collectionTitle = savedInstanceState.getString("mLatestSplitScreenSelectedItemId", "");
		}
		return rootView;
	}


	/**
	 * Detaches all adapters and closes the result cursor before the fragment goes away.
	 */
	@Override
	public void onDestroy() {
		releaseAdapters(true);
		AppSettings.getInstance().enableAutoSync();
		super.onDestroy();
	}


	/**
	 * The overflow button opens the selection popup when anything is selected and the main popup
	 * otherwise. Each popup is refreshed right before showing, so its labels match the current
	 * state. Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_overflow) {
			if (hasSelection()) {
				updateSelectionOverflowMenu();
				actionOverflowMenu.showPopup();
			} else {
				updateMainOverflowMenu();
				overflowMenu.showPopup();
			}
		}
		return true;
	}


	/**
	 * Mirrors onResume: unregisters from the three managers and the shake detector so callbacks
	 * stop while the fragment is off screen, and folds the floating menu.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MovieDatabase.getInstance().removeListener(this);
		AddToQueueManager.getInstance().removeListener(this);
		PersonalDataManager.getInstance().removeListener(this);
		if (floatingButtons != null) {
			floatingButtons.collapseMenu();
		}
		if (getActivity() != null) {
			((MainBaseActivity) getActivity()).removeShakeListener(this);
		}
	}


	/**
	 * Rebuilds the toolbar whenever the host prepares the menu, and the order matters. optionsMenu
	 * is stored first, and the tablet items and search view are added before the popups are set
	 * up. setupOverflowMenu ends in updateMainOverflowMenu, which looks up the groups and
	 * change-view items in this menu. The filter labels exist only once the popups have been
	 * built.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		optionsMenu = menu;
		// The menu is rebuilt from scratch each time; optionsMenu is kept for the later icon
		// updates in updateOverflowIcon and updateMainOverflowMenu.
		optionsMenu.clear();
		if (getActivity() == null) {
			return;
		}
		// A reload deferred until the menu exists is run here once, and the flag is cleared before
		// runSearch.
		if (reloadPending) {
			reloadPending = false;
			runSearch(query);
		}
		// In landscape phone mode the cover flow takes the whole screen and the toolbar is hidden,
		// so no items are added and the popups are not rebuilt.
		if (isLandscapePhone(getActivity())) {
			return;
		}
		// Tablets get groups and change view as toolbar icons. The change-view icon set here is
		// replaced through updateViewModeIcon when setupOverflowMenu refreshes the popup.
		if (getResources().getBoolean(R.bool.isTablet)) {
			optionsMenu.add(0, R.id.action_bar_btn_groups_filter, 0, getActivity().getString(R.string.groups)).setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_group_owned_rented_digital_light_drawable)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showGroupPicker();
					return true;
				}
			}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			optionsMenu.add(0, R.id.action_bar_btn_change_view, 0, getActivity().getString(R.string.change_view)).setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_search_drawable)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					cycleViewMode();
					return true;
				}
			}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		// A new search view is created on every menu build, so the searchView field and its text
		// listener always belong to the current menu.
		searchView = (SearchView) createSearchView(optionsMenu);
		optionsMenu.add(0, R.id.action_bar_btn_search, 0, getActivity().getString(R.string.menu_Search)).setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_search_drawable)).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuInflater inflater = getActivity().getMenuInflater();
		switch (AppSettings.getInstance().getTheme()) {
			case WHITE:
				inflater.inflate(R.menu.toolbar_menu_white, optionsMenu);
				break;
			default:
				inflater.inflate(R.menu.toolbar_menu_black, optionsMenu);
				break;
		}
		setupSelectionOverflowMenu();
		setupOverflowMenu();
		updateFilterLabel();
		updateFavoritesLabel();
		updateOverflowIcon();
		// Restores the search box that was open when a details screen was opened; searchExpanded
		// swallows the text change that setQuery causes.
		if (pendingSearch) {
			searchView.setIconified(false);
			searchExpanded = true;
			searchView.setQuery(query, true);
		}
	}

	private boolean contentReady = false;

	private HorizontalListView horizontalListView = null;

	private TextView headerTitleView = null;

	private TextView headerSubtitleView = null;

	private boolean menuVisible = false;


	/**
	 * Validate permission demands
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 10 is the camera request made by openBarcodeScanner; other codes go to the
		// superclass.
		switch (requestCode) {
		case 10:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted!
				((MainBaseActivity) getActivity()).navigateTo(Screens.ScreenType.BARCODE_SCANNER);
			} else {
				// Permission denied
				new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}


	/**
	 * Call-back when returning to this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Make sure the application settings are restored
		if (!AppSettings.getInstance().isInitialized()) {
			AppSettings.getInstance().init(getActivity());
		}
		// Make sure the database is open before accessing it
		if (!MovieDatabase.getInstance().isOpen()) {
			MovieDatabase.getInstance().openDatabase(getActivity());
		}
		// Listen for updates to the database
		MovieDatabase.getInstance().addListener(this);
		AddToQueueManager.getInstance().addListener(this);
		// Listen for updates to the personal data
		PersonalDataManager.getInstance().addListener((PersonalDataManager.DataChangeListener) this);
		// Everything below runs only when this fragment is the screen in front, since the activity
		// may resume it while another screen is shown. The scheduleWaitTimer call at the end runs
		// in either case.
		if (getActivity() != null && MainBaseActivity.getCurrentScreen() == getSettingType()) {
			// Listen for shake events
			if (AppSettings.getInstance().isShakeToRandomEnabled()) {
				((MainBaseActivity) getActivity()).addShakeListener((ShakeDetector.OnShakeListener) this);
			}
			if (getArguments() != null) {
				if (getArguments().getBoolean("APPLICATION_JUST_LAUNCHED", false)) {
					getArguments().remove("APPLICATION_JUST_LAUNCHED");
					// Display any crash report
					showCrashReportDialog();
				}
				if (getArguments().getBoolean("SHOWING_AFTER_CLEAR_COLLECTION", false)) {
					getArguments().remove("SHOWING_AFTER_CLEAR_COLLECTION");
					// Display notification about cleared collection
					showCollectionClearedDialog();
				}
			}
			// Display warning for pre-owned movies
			showPreOwnedWarning();
			// Apply any pending filter
			applyFilterBundle();
			// Update main screen
			if (!AppSettings.getInstance().isAutoSyncEnabled() && collectionData != null) {
				// Rebuild the wall if its style has changed
				if (AppSettings.getInstance().getCollectionViewType() == ViewMode.WALL) {
					WallStyle newWallMode = WallStyle.fromLabel(AppSettings.getInstance().getPreferences().getString("WallStyle", AppSettings.defaultGroupMode.getLabel()));
					if (this.viewMode != newWallMode) {
						showContent(AppSettings.getInstance().getCollectionViewType(), collectionData);
					}
				}
				// Without auto sync and with data in hand, the existing result is kept and only
				// the placeholder state is refreshed; in every other case the last query runs
				// again.
				updateEmptyState();
			} else {
				// Apply the current query
				runSearch(query);
			}
			// Update the title on the toolbar if an item is selected
			if (hasSelection()) {
				updateActionBarTitle();
			}
		}
		// Update the waiting timer state
		scheduleWaitTimer();
	}


	/**
	 * This callback is called to ask the fragment to save its current dynamic state, so it can later be reconstructed in a new instance if its process is restarted. If a new instance of the fragment
	 * later needs to be created, the data you place in the Bundle here will be available in the Bundle given to {@link #onCreate(Bundle)}, {@link #onCreateView} and
	 * {@link #onActivityCreated(Bundle)}.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Write out the primary key of the latest selected item
		outState.putString("mLatestSplitScreenSelectedItemId", this.collectionTitle);
		// call superclass to save any view hierarchy
		super.onSaveInstanceState(outState);
	}


	/**
	 * Updates the state of selected items to favorites
	 */
	private void addSelectedToFavorites() {
		// Marks each selected item in its kind's table, clears the selection, then turns the
		// favorites filter on and reloads with an empty query, so the list shows the favorites.
		// itemTable stays empty for an unknown kind.
		String itemTable = null;
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				MovieDatabase.ItemKind itemType = MovieDatabase.getInstance().getMediaType(entry.getKey());
				itemTable = "";
				if (itemType == MovieDatabase.ItemKind.DISC) {
					itemTable = "disc_items";
				} else if (itemType == MovieDatabase.ItemKind.MOVIE) {
					itemTable = "movie_items";
				} else if (itemType == MovieDatabase.ItemKind.TV_SERIES) {
					itemTable = "serie_items";
				}
				MovieDatabase.getInstance().setChecked(itemTable, entry.getKey(), true);
			}
		}
		this.clearSelection();
		// Set the filter accordingly
		AppSettings.getInstance().setFavoritesFilterActive(true);
		this.runSearch("");
		this.updateFilterLabel();
		this.updateFavoritesLabel();
	}


	/**
	 * Passes the selected items to the personal data manager for processing
	 */
	private void deleteSelectedItems() {
		// Each selected item becomes a delete entry carrying its kind, its collection number and,
		// for a box set whose entry is checked, the keys of its children. Items whose kind cannot
		// be resolved by either lookup are left out.
		ArrayList<PersonalDataManager.EditableItem> itemList = new ArrayList<>();
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				// Get the collection code
				MovieDatabase.ItemKind itemType = MovieDatabase.ItemKind.UNDEFINED;
				MovieDatabase.ItemKind mediaType = MovieDatabase.getInstance().getMediaType(entry.getKey());
				String itemTable = "";
				// If the item is a box set, gather the keys of all its items
				ArrayList<String> children = new ArrayList<>();
				if (mediaType == MovieDatabase.ItemKind.DISC) {
					itemTable = "disc_items";
					MenuEntry boxSetItem = MovieDatabase.getInstance().findBoxSet(entry.getKey());
					if (boxSetItem.isChecked()) {
						for (MenuEntry childItem : boxSetItem.getChildren()) {
							children.add(childItem.getKey());
						}
					}
					itemType = MovieDatabase.ItemKind.DISC;
				} else if (mediaType == MovieDatabase.ItemKind.MOVIE) {
					itemTable = "movie_items";
					itemType = MovieDatabase.ItemKind.MOVIE;
				} else if (mediaType == MovieDatabase.ItemKind.TV_SERIES) {
					itemTable = "serie_items";
					itemType = MovieDatabase.ItemKind.TV_SERIES;
				}
				// If the mediaType is unknown, determine it from the key
				if (TextUtils.isEmpty(itemTable)) {
					itemType = this.getItemType(entry.getKey());
					if (itemType == MovieDatabase.ItemKind.DISC) {
						itemTable = "disc_items";
					} else if (itemType == MovieDatabase.ItemKind.MOVIE) {
						itemTable = "movie_items";
					} else if (itemType == MovieDatabase.ItemKind.TV_SERIES) {
						itemTable = "serie_items";
					}
				}
				if (!TextUtils.isEmpty(itemTable)) {
					// Add the item to the list
					PersonalDataManager.EditableItem listItem = new PersonalDataManager.EditableItem();
					listItem.itemType = itemType;
					listItem.itemId = entry.getKey();
					listItem.deleteMode = true;
					listItem.collectionNumber = MovieDatabase.getInstance().getCollectionNumber(itemTable, entry.getKey());
					listItem.titleIds = children;
					itemList.add(listItem);
				}
			}
		}
		// Nothing starts when no selected item resolved to a table.
		if (itemList.size() > 0) {
			// Detect when the information is updated
			PersonalDataManager.getInstance().setRefreshListener((PersonalDataManager.RefreshListener) this);
			// Process the selected items
			PersonalDataManager.getInstance().startEditMultiple(getActivity(), itemList);
		}
	}


	/**
	 * @return Returns the number of items currently selected
	 */
	private int countSelectedItems() {
		// Walks the whole map, so the cost grows with every id that was ever bound, not only with
		// the selection.
		int selectedCount = 0;
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				selectedCount++;
			}
		}
		return selectedCount;
	}


	/**
	 * Applies the filter bundle if any
	 */
	private void applyFilterBundle() {
		// Consumes the arguments the activity holds for this screen once. Arguments that match the
		// filter list are discarded and the list reloads with an empty query. Any other bundle
		// goes to PersonalDataManager.onFragmentResult to apply its criteria.
		if (getActivity() == null) {
			return;
		} else {
			if (((MainBaseActivity) getActivity()).matchesPendingArguments(Screens.ScreenType.COLLECTION_FILTER_LIST)) {
				// Empty the bundle
				((MainBaseActivity) getActivity()).consumePendingArguments();
				// Reset the data
				this.runSearch("");
			} else {
				Bundle filterBundle = ((MainBaseActivity) getActivity()).consumePendingArguments();
				if (filterBundle != null) {
					// Apply the filter criteria
					PersonalDataManager.getInstance().onFragmentResult(getActivity(), filterBundle);
				}
			}
		}
	}


	/**
	 * @return Returns true if a group other than the current one has items
	 */
	private boolean hasVisibleGroups() {
		// Get the current selection
		int selectionCode = AppSettings.getInstance().getAppPreferences().getInt("Group2", AppSettings.defaultMediaType.code);
		// Nothing to check when all groups are selected
		if (MovieDatabase.MovieGroup.fromCode(selectionCode) == MovieDatabase.MovieGroup.DUMMY_ALL) {
			return false;
		} else {
			// Get the number of items in each group
			HashMap<MovieDatabase.MovieGroup, Integer> groupCounts = MovieDatabase.getInstance().countItemsByGroup();
			// For the combined owned, rental and digital selection, the six groups it covers are
			// excluded along with the two dummies. Example: counts with PREVIOUSLY_OWNED at 2
			// return true, while counts only in OWNED_FOR_KEEPS and RENTED return false.
			if (MovieDatabase.MovieGroup.fromCode(selectionCode) == MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL) {
				// We need to test if some other tab than rental and owned collections have items
				for (Map.Entry<MovieDatabase.MovieGroup, Integer> item : groupCounts.entrySet()) {
					if (item.getKey() != MovieDatabase.MovieGroup.DUMMY_ALL && item.getKey() != MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL && item.getKey() != MovieDatabase.MovieGroup.OWNED_FOR_KEEPS
							&& item.getKey() != MovieDatabase.MovieGroup.OWNED_FOR_SALE && item.getKey() != MovieDatabase.MovieGroup.OWNED_FOR_TRADE && item.getKey() != MovieDatabase.MovieGroup.OWNED_FOR_TRADE_OR_SALE && item.getKey() != MovieDatabase.MovieGroup.DIGITAL && item.getKey() != MovieDatabase.MovieGroup.RENTED) {
						// If it contains items, we know we can navigate
						if (item.getValue() > 0) {
							return true;
						}
					}
				}
			} else {
				// We need to test if some other tab than the current has items
				for (Map.Entry<MovieDatabase.MovieGroup, Integer> item : groupCounts.entrySet()) {
					if (item.getKey() != MovieDatabase.MovieGroup.DUMMY_ALL && item.getKey() != MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL && item.getKey() != MovieDatabase.MovieGroup.fromCode(selectionCode)) {
						// If it contains items, we know we can navigate
						if (item.getValue() > 0) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}


	/**
	 * @return Returns true if any of the selected items have loans attached
	 */
	private boolean anySelectedItemLent() {
		// Stops at the first lent item. Series are skipped, and any other unknown kind is checked
		// with an empty table name.
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				// Get the collection code
				MovieDatabase.ItemKind mediaType = MovieDatabase.getInstance().getMediaType(entry.getKey());
				String itemTable = "";
				if (mediaType == MovieDatabase.ItemKind.DISC) {
					itemTable = "disc_items";
				} else if (mediaType == MovieDatabase.ItemKind.MOVIE) {
					itemTable = "movie_items";
				} else if (mediaType == MovieDatabase.ItemKind.TV_SERIES) {
					// Can't lend a serie
					continue;
				}
				// Check whether the item is lent out
				if (MovieDatabase.getInstance().isLentTo(itemTable, entry.getKey())) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * @return Returns true if all of the selected items are checked
	 */
	private boolean allSelectedItemsChecked() {
		// With nothing selected the loop never runs and true is returned. Example: two selected
		// items, one not checked, return false when the loop reaches that item.
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				// Get the collection code
				MovieDatabase.ItemKind mediaType = MovieDatabase.getInstance().getMediaType(entry.getKey());
				String itemTable = "";
				if (mediaType == MovieDatabase.ItemKind.DISC) {
					itemTable = "disc_items";
				} else if (mediaType == MovieDatabase.ItemKind.MOVIE) {
					itemTable = "movie_items";
				} else if (mediaType == MovieDatabase.ItemKind.TV_SERIES) {
					itemTable = "serie_items";
				} else {
					// Not a searchable item
					return false;
				}
				// Check the item's flag
				if (!MovieDatabase.getInstance().isChecked(itemTable, entry.getKey())) {
					// Found an unchecked item
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Creates the custom overflow menu
	 */
	private void setupSelectionOverflowMenu() {
		// Inflate a custom popup layout
		this.actionOverflowMenu = new OverflowMenuLayout(getActivity());
		// Builds the selection popup anchored on the activity toolbar; when inflation yields no
		// view, the item fields stay unset and nothing is wired.
		View popupLayout = this.actionOverflowMenu.inflateMenu(R.layout.overflow_menu_layout_for_selected_items, null, ((MainBaseActivity) getActivity()).getToolbar());
		if (popupLayout != null) {
			// Determine the set of available menu items
			this.selectionSelectAllItem = (TextView) popupLayout.findViewById(R.id.menu_item_select_all);
			this.addToFavoritesItem = (TextView) popupLayout.findViewById(R.id.menu_item_add_to_favorites);
			this.loanLabel = (TextView) popupLayout.findViewById(R.id.menu_item_loan_to);
			this.watchedItem = (TextView) popupLayout.findViewById(R.id.menu_item_watched);
			this.deleteItem = (TextView) popupLayout.findViewById(R.id.menu_item_delete);
			// Add click listener
			this.selectionSelectAllItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectAllTitles();
					actionOverflowMenu.hidePopup();
				}
			});
			// Add click listener
			this.addToFavoritesItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The action follows the label text that updateSelectionOverflowMenu set from
					// allSelectedItemsChecked, so the label must be refreshed before the popup
					// shows, as onOptionsItemSelected does.
					if (addToFavoritesItem.getText().equals(getString(R.string.add_to_favorites))) {
						addSelectedToFavorites();
					} else {
						removeSelectedFromFavorites();
					}
					actionOverflowMenu.hidePopup();
				}
			});
			// Add click listener
			this.loanLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The label reads lent_returned when any selected item is lent, and then
					// lendSelectedItems runs; otherwise returnSelectedItems runs.
					if (loanLabel.getText().equals(getString(R.string.lent_returned))) {
						lendSelectedItems();
					} else {
						returnSelectedItems();
					}
					actionOverflowMenu.hidePopup();
				}
			});
			// Add click listener
			this.watchedItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					markSelectedItemsWatched();
					actionOverflowMenu.hidePopup();
				}
			});
			// Add click listener
			this.deleteItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					deleteSelectedItems();
					actionOverflowMenu.hidePopup();
				}
			});
		}
	}

    /**
     * The debounce task scheduleSearch has queued but not yet run; it is cancelled when newer text
     * arrives.
     */
    private TimerTask           pendingSearchTask               = null;

    /**
     * Set by reopenItem after it shows a wait dialog; the next runSearch hides the dialog and
     * clears the flag.
     */
    private boolean             autoSelectSplit                 = false;

    /**
     * Guards onShake so only one random pick runs at a time.
     */
    private boolean             isLoading                       = false;

    /**
     * The details fragment now in the split-screen pane, or null. showSplitDetails removes it
     * before adding the next one.
     */
    private CollectionItemDetailsFragment   splitDetailsFragment = null;


    /**
     * Builds the main popup and wires each row to its action, closing the popup after each tap.
     * Groups and change view are rows only on phones; tablets hide them here because
     * onPrepareOptionsMenu puts them in the toolbar. The method ends by filling in labels and
     * sizes.
     */
    private void setupOverflowMenu()
    {
        overflowMenu = new OverflowMenuLayout(getActivity());
        View menu = overflowMenu.inflateMenu(R.layout.overflow_menu_layout_main, null, ((MainBaseActivity)getActivity()).getToolbar());
        if (null != menu)
        {
            groupsItem = (TextView) menu.findViewById(R.id.menu_item_groups);
            changeViewItem = (TextView) menu.findViewById(R.id.menu_item_change_view);
            filterLabel = (TextView) menu.findViewById(R.id.menu_item_filters);
            sortItem = (TextView) menu.findViewById(R.id.menu_item_sort);
            sortDirectionItem = (TextView) menu.findViewById(R.id.menu_item_sort_direction);
            favoritesItem = (TextView) menu.findViewById(R.id.menu_item_favorites);
            clearFavoritesItem = (TextView) menu.findViewById(R.id.menu_item_clear_favorites);
            selectAllItem = (TextView) menu.findViewById(R.id.menu_item_select_all);
            resetCollectionNumbersItem = (TextView) menu.findViewById(R.id.menu_item_reset_collection_numbers);

            filterLabel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openCollectionFilterList();
                    overflowMenu.hidePopup();
                }
            });

            sortItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSortPicker();
                    overflowMenu.hidePopup();
                }
            });

            sortDirectionItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSortDirectionPicker();
                    overflowMenu.hidePopup();
                }
            });

            favoritesItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleFavoritesFilter();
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

            selectAllItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectAllTitles();
                    overflowMenu.hidePopup();
                }
            });

            resetCollectionNumbersItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmResetCollectionNumber();
                    overflowMenu.hidePopup();
                }
            });

            if (getResources().getBoolean(R.bool.isTablet))
            {
                groupsItem.setVisibility(View.GONE);
                changeViewItem.setVisibility(View.GONE);
            }
            else
            {
                groupsItem.setVisibility(View.VISIBLE);
                changeViewItem.setVisibility(View.VISIBLE);

                groupsItem.setOnClickListener(new View.OnClickListener()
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
                        cycleViewMode();
                        overflowMenu.hidePopup();
                    }
                });
            }
        }

        updateMainOverflowMenu();
    }


    /**
     * True when every selected item is a series, and also when nothing is selected.
     */
    private boolean allSelectedAreSeries()
    {
        for (Map.Entry<String, ItemSelection> item : itemStates.entrySet())
        {
            if (item.getValue().selected)
            {
                if (MovieDatabase.getInstance().getMediaType(item.getKey()) != MovieDatabase.ItemKind.TV_SERIES)
                    return false;
            }
        }

        return true;
    }


    /**
     * Fallback kind lookup by key. It probes discs, then series, then movies, and the first match
     * wins.
     */
    private MovieDatabase.ItemKind getItemType(String itemId)
    {
        if (MovieDatabase.getInstance().hasDisc(itemId))
            return MovieDatabase.ItemKind.DISC;
        else if (MovieDatabase.getInstance().isSerie(itemId))
            return MovieDatabase.ItemKind.TV_SERIES;
        else if (MovieDatabase.getInstance().isMovie(itemId))
            return MovieDatabase.ItemKind.MOVIE;

        return MovieDatabase.ItemKind.UNDEFINED;
    }


    /**
     * Debounces typing. Each change cancels the queued task and queues a new one, so the search
     * runs one second after the last keystroke. this.query is updated at once, and the task reads
     * the field when it fires. Example: three letters typed 300 ms apart give one search about a
     * second after the third.
     */
    private void scheduleSearch(String query)
    {
        if (null != pendingSearchTask)
            pendingSearchTask.cancel();
        this.query = query;
        pendingSearchTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The field is cleared on the timer thread once the task fires. The work is posted
                // to the UI thread because runSearch touches views.
                pendingSearchTask = null;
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
        refreshTimer.schedule(pendingSearchTask, 1000);
    }


    /**
     * Opens the full details screen and passes a copy of the current titles list under
     * ITEM_IDS_COLLECTION, so later changes to this result do not reach it. Does nothing without
     * an activity or a result.
     */
    private void openItemDetails(String imdbId)
    {
        if (null == getActivity()) return;
        if (null == collectionData) return;

        // Remembers whether the search box was open, so onPrepareOptionsMenu can restore it when
        // this screen's menu is rebuilt.
        if (null != searchView)
            pendingSearch = !searchView.isIconified();

        Bundle arguments = new Bundle();
        arguments.putString("item_id", imdbId);
        arguments.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.DB.ordinal());
        arguments.putInt("COLLECTION_ITEM_TYPE", MovieDatabase.ItemKind.UNDEFINED.ordinal());
        arguments.putSerializable("ITEM_IDS_COLLECTION", (ArrayList<String>)collectionData.titles.clone());
        arguments.putBoolean("allow_shaking", true);
        ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.COLLECTION_ITEM_DETAILS, arguments);
    }


    /**
     * Replaces the split-screen details fragment with one for itemId, or removes it for an empty
     * id and hides the action bar. Returns when the collection root view is not in the activity's
     * hierarchy.
     */
    private void showSplitDetails(String itemId)
    {
        if (null == getActivity().findViewById(R.id.collection_fragment_root_view))
            return;

        // Remembers which item the split pane shows so reopenItem can pick a different one.
        collectionTitle = itemId;

        if (null != searchView)
            pendingSearch = !searchView.isIconified();

        if (TextUtils.isEmpty(itemId))
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (null != splitDetailsFragment)
            {
                // The old fragment's content listener is cleared before removal, so its late
                // callbacks no longer reach this fragment.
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
            arguments.putInt("COLLECTION_ITEM_TYPE", MovieDatabase.ItemKind.UNDEFINED.ordinal());
            arguments.putBoolean("allow_shaking", false);
            arguments.putBoolean("ALLOW_SWIPE_COVERS", false);
            arguments.putBoolean("allow_shaking", true);
            arguments.putBoolean("TABLED_SPLIT_SCREEN_MODE", true);
            newFragment.setArguments(arguments);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (null != splitDetailsFragment)
            {
                splitDetailsFragment.setContentListener(null);
                transaction.remove(splitDetailsFragment);
            }
            transaction.add(R.id.item_details_for_split_view_container, newFragment);
            transaction.commit();
            splitDetailsFragment = newFragment;

            // The bar becomes visible here; its buttons are bound when onCurrentItemUpdated
            // reports the loaded item.
            if (null != actionButtonsBar)
                actionButtonsBar.setVisibility(LinearLayout.VISIBLE);
        }
    }


    /**
     * All flags are cleared without removing entries, so bound marks hide instantly rather than
     * animating out.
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


    /**
     * Opens a random disc. The id is fetched on a worker thread, and the result opens in the split
     * pane or on the full details screen depending on the view mode. isLoading drops shakes that
     * arrive while a pick is running, and an empty id just ends the wait.
     */
    @Override
    public void onShake()
    {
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
                isLoading = true;
                ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);

                // The fragment may have left its activity by the time the pick returns, so nothing
                // is shown then; the flag is still reset so a later shake can run.
                if (isUnavailable())
                {
                    isLoading = false;
                    return;
                }

                ((MainBaseActivity)getActivity()).hideProgressDialog();

                if (!TextUtils.isEmpty(s))
                {
                    if (AppSettings.getInstance().getCollectionViewType() == ViewMode.TABLET_SPLIT_SCREEN)
                        showSplitDetails(s);
                    else
                        openItemDetails(s);
                }
                isLoading = false;
            }
        };

        // The thread pool lets this pick run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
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


    /**
     * Forgets every selection and starts a full sync; onSyncFinished then reruns the last query.
     */
    @Override
    public void refresh()
    {
        if (null == getActivity())
            return;

        itemStates.clear();
        refreshSelectionViews();
        MovieDatabase.getInstance().startSync(getActivity());
    }


    /**
     * True only when the add-item help should show, the database has no items, and the import
     * flags, if present, report no collection change. Any one of these failing returns false.
     */
    @Override
    public boolean isReady()
    {
        if (!AppSettings.getInstance().shouldShowAddItemHelp()) return false;
        if (!MovieDatabase.getInstance().hasNoItems()) return false;

        MovieDatabase.ImportFlags flags = MovieDatabase.getInstance().getImportFlags();
        if (null != flags && flags.collectionChanged) return false;

        return true;
    }


    /**
     * Reports the AddByTitleClicked event until one report succeeds. The flag is written only in
     * onResponse, so a failed report is tried again on the next tap. The title search starts
     * regardless.
     */
    @Override
    public void onSearchItem()
    {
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
                public void onResult(String errorMessage)
                {

                }
            });
        }

        launchSearchTitle();
    }


    @Override
    public void onAddItem()
    {
        // Same once-only reporting as onSearchItem; this action opens nothing itself.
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
                public void onResult(String errorMessage)
                {

                }
            });
        }
    }


    /**
     * In split-screen mode with at least two titles, shows the first title in the pane, or the
     * second when the first is already shown, and sets autoSelectSplit behind a wait dialog. A
     * sync follows in every mode. Example: titles a, b, c with a shown open b.
     */
    @Override
    public void reopenItem()
    {
        if (isUnavailable())
            return;

        if (AppSettings.getInstance().getCollectionViewType() == ViewMode.TABLET_SPLIT_SCREEN)
        {
            if (null != collectionData && null != collectionData.titles && collectionData.titles.size() > 1)
            {
                String newId = collectionData.titles.get(0);
                if (newId.equals(collectionTitle))
                    newId = collectionData.titles.get(1);

                showSplitDetails(newId);
                autoSelectSplit = true;
                ((MainBaseActivity)getActivity()).showWaitDialog();
            }
        }

        MovieDatabase.getInstance().startSync(getActivity());
    }


    @Override
    public void onBatchScan()
    {
        // Same once-only reporting as onSearchItem, followed by the barcode scanner regardless of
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
                public void onResult(String errorMessage)
                {

                }
            });
        }

        launchBarcodeScanner();
    }


    /**
     * Starts a new search. The adapters are released and the previous cursor closed before
     * MovieDatabase is asked, so nothing keeps reading the old result. The argument goes straight
     * to search and is not stored in query.
     */
    private void runSearch(String query)
    {
        // Pairs with reopenItem: the wait dialog shown there is dismissed on the first
        // search after the reload, then the flag is cleared so later searches leave dialogs alone.
        if (autoSelectSplit)
        {
            ((MainBaseActivity)getActivity()).hideProgressDialog();
            autoSelectSplit = false;
        }

        loading = true;
        releaseAdapters(true);
        // Resets the retry budget that onSearchError counts down, so every new search starts with a
        // full allowance of 3.
        columnCount = 3;
        MovieDatabase.getInstance().search(query);
    }


    /***********************************************************************************************
     * listener interface implementation and helpers
     **********************************************************************************************/

    @Override
    public void onSearchStarted(String filter)
    {
        // runSearch has already marked the fragment as loading before the search was started.
    }


    /**
     * isUnavailable is checked on the calling thread and again on the UI thread, because the
     * fragment may detach between the post and the run; the other manager callbacks below follow
     * the same pattern.
     */
    @Override
    public void onSearchFailed(String msg)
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


    /**
     * A failed sync is still followed by a search, so the screen shows what the database holds,
     * and the pending collection-number reset is dropped.
     */
    @Override
    public void onSyncFailed(String msg)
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


    /**
     * Only hides the progress bar; content is refreshed by the search callbacks.
     */
    @Override
    public void onComplete()
    {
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


    /**
     * Retries with the received string while the budget set by runSearch lasts. At zero nothing
     * more happens and loading is not cleared here, so the wait text stays until the wait timer or
     * another search acts.
     */
    @Override
    public void onSearchError(String error)
    {
        columnCount--;
        if (columnCount > 0)
        {
            MovieDatabase.getInstance().search(error);
        }
    }


    @Override
    public void onIdle()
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


    /**
     * Never returns null: an unknown id is added with all flags false, which binding shows as an
     * instantly hidden mark. Adapters call this for every bound item, so the map grows with each
     * id shown.
     */
    public ItemSelection getItemState(String id)
    {
        if (!itemStates.containsKey(id))
            itemStates.put(id, new ItemSelection(false, false, false));

        return itemStates.get(id);
    }


    /**
     * max is set before progress, so the new value is not clamped against the previous maximum.
     */
    private void updateProgress(int progress, int max)
    {
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }


    /**
     * Reruns the last query to show the synced data and drops the pending collection-number reset
     * flag.
     */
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


    /**
     * Restarts the progress bar at zero on the calling thread; it is skipped while the fragment is
     * not visible.
     */
    @Override
    public void onLoadStarted()
    {
        if (!isVisible()) return;

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    private SocialShare socialShare = null;


    /**
     * Detaches the adapters from the list, the split strip and the cover flow. Each cover loader
     * is stopped and the cursor is unhooked with swapCursor(null), which returns it without
     * closing it. With bResetCollection the cursor is then closed and CollectionData emptied and
     * dropped. showContent passes false because the new adapter reuses the same cursor.
     */
    private void releaseAdapters(boolean bResetCollection) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            if (adapter instanceof CoverLoader.CoverCallback) {
                ((CoverLoader.CoverCallback) adapter).onStop();
            }
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).swapCursor(null);
            }
            listView.setAdapter(null);
        }
        adapter = splitViewFlow.getAdapter();
        if (adapter != null) {
            if (adapter instanceof CoverLoader.CoverCallback) {
                ((CoverLoader.CoverCallback) adapter).onStop();
            }
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).swapCursor(null);
            }
            splitViewFlow.setAdapter(null);
        }
        adapter = coverFlowView.getAdapter();
        if (adapter != null) {
            if (adapter instanceof CoverLoader.CoverCallback) {
                ((CoverLoader.CoverCallback) adapter).onStop();
            }
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).swapCursor(null);
            }
            coverFlowView.setAdapter(null);
        }
        if (bResetCollection) {
            if (collectionData != null) {
                if (collectionData.cursor != null && !collectionData.cursor.isClosed()) {
                    collectionData.cursor.close();
                }
                collectionData.titles.clear();
                collectionData.indexMap.clear();
                collectionData.sections.clear();
                collectionData.items.clear();
                collectionData = null;
            }
        }
    }


    /**
     * Posted to the UI thread and skipped while the fragment is not visible.
     */
    @Override
    public void onProgress(final int count, final int total) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }
                updateProgress(count, total);
            }
        });

    }


    /**
     * Calls with bActivityNotSelected set are ignored; otherwise the placeholder state is
     * refreshed on the UI thread.
     */
    @Override
    public void onFinished(boolean bActivityNotSelected) {
        if (bActivityNotSelected) {
            return;
        }
        if (isUnavailable()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isUnavailable()) {
                    return;
                }
                updateEmptyState();
            }
        });
    }


    /**
     * Refreshes the placeholder on the UI thread when the drawer state changes, if the fragment is
     * visible.
     */
    @Override
    public void onDrawerStateChanged(final int count) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }
                updateEmptyState();
            }
        });
    }



    @Override
    public void onProgress(final int count, final int total, boolean bActivityNotSelected) {
        if (bActivityNotSelected) {
            return;
        }
        if (isUnavailable()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isUnavailable()) {
                    return;
                }
                updateProgress(count, total);
            }
        });
    }


    @Override
    public void onDrawerOpened(View v) {
        // Opening the drawer collapses the floating button group.
        if (floatingButtons != null) {
            floatingButtons.collapseMenu();
        }
    }


    /**
     * Opens the passcode check for the given request code; the result returns through
     * onActivityResult and handleActivityResult.
     */
    @Override
    public void showError(int requestCode) {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), PasscodeActivity.class);
        intent.setAction("check_passcode");
        startActivityForResult(intent, requestCode);
    }


    /**
     * Fills the split-screen toolbar for the item in the details pane: watched and loan toggles
     * for discs and movies, share, a friends-collection check and delete. A null item, a missing
     * bar or a detached fragment hides the bar instead. Each listener captures this item, so the
     * bar is rebound whenever the pane changes item.
     */
    private void updateActionButtons(final MediaItem item) {
        if (item == null || actionButtonsBar == null || isUnavailable()) {
            if (actionButtonsBar != null) {
                actionButtonsBar.setVisibility(View.INVISIBLE);
            }
            return;
        }
        boolean isWatched = false;
        boolean isLoaned = false;
        boolean isSeries = false;
        if (item.getCategoryType() == ItemKind.DISC) {
            DiscItem disc = (DiscItem)item;
            isWatched = disc.hasWatchedEvents();
            isLoaned = disc.isLent();
        } else if (item.getCategoryType() == ItemKind.MOVIE) {
            MovieItem movie = (MovieItem)item;
            isWatched = movie.hasWatchedEvents();
            isLoaned = movie.isLent();
        } else if (item.getCategoryType() == ItemKind.TV_SERIES) {
            isSeries = true;
        }
        // Show watched
        if (isSeries) {
            RelativeLayout watchedButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.watched_button);
            watchedButton.setVisibility(View.INVISIBLE);
        } else {
            RelativeLayout watchedButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.watched_button);
            watchedButton.setVisibility(View.VISIBLE);
            TextView watchedText = (TextView) actionButtonsBar.findViewById(R.id.watched_text);
            // A watched item gets the checked background and toolbar-colored text; otherwise the
            // background is removed and the details text color used.
            if (isWatched) {
                watchedText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));
                watchedText.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.split_screen_toolbar_text_button_checked_drawable));
            } else {
                watchedText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.detailspage_textColor));
                watchedText.setBackground(null);
            }
            watchedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PersonalDataManager pdManager = PersonalDataManager.getInstance();
                    if (item.getCategoryType() == ItemKind.DISC) {
                        DiscItem disc = (DiscItem)item;
                        // The current watched state is passed so the editor can toggle it. It is
                        // read through hasWatchedEvents at tap time, not taken from the value
                        // computed during binding.
                        pdManager.startEditWatched(getActivity(), item.getCategoryType(), item.getBaseName(), String.valueOf(item.getServerId()), disc.hasWatchedEvents());
                    } else if (item.getCategoryType() == ItemKind.MOVIE) {
                        MovieItem movie = (MovieItem)item;
                        pdManager.startEditWatched(getActivity(), item.getCategoryType(), item.getBaseName(), String.valueOf(item.getServerId()), movie.hasWatchedEvents());
                    }
                }
            });
        }

        // Show loan
        if (isSeries) {
            RelativeLayout loanButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.loan_to_button);
            loanButton.setVisibility(View.INVISIBLE);
        } else {
            RelativeLayout loanedButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.loan_to_button);
            loanedButton.setVisibility(View.VISIBLE);
            TextView loanToText = (TextView) actionButtonsBar.findViewById(R.id.loan_to_text);
            if (isLoaned) {
                loanToText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));
                loanToText.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.split_screen_toolbar_text_button_checked_drawable));
            } else {
                loanToText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.detailspage_textColor));
                loanToText.setBackground(null);
            }
            loanedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PersonalDataManager pdManager = PersonalDataManager.getInstance();
                    if (item.getCategoryType() == ItemKind.DISC) {
                        DiscItem disc = (DiscItem)item;
                        // The loan editor receives the current borrower, read at tap time.
                        pdManager.startEditLent(getActivity(), item.getCategoryType(), item.getBaseName(), disc.getLentTo());
                    } else if (item.getCategoryType() == ItemKind.MOVIE) {
                        MovieItem movie = (MovieItem)item;
                        pdManager.startEditLent(getActivity(), item.getCategoryType(), item.getBaseName(), movie.getLentTo());
                    }
                }
            });
        }
        // Show share
        RelativeLayout shareButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new SocialShare is created on each tap and kept in a field, because
                // handleActivityResult forwards activity results to it.
                socialShare = new SocialShare(getActivity(), new SocialShare.MediaInfo() {
                    @Override
                    public String getTitle() {
                        return item.getOriginalTitle();
                    }

                    @Override
                    public String getType() {
                        return "";
                    }

                    @Override
                    public String getYear() {
                        // -1 marks a missing year and becomes an empty string. Series never set
                        // it, so their year is always empty.
                        int year = -1;
                        if (item instanceof DiscItem) {
                            year = ((DiscItem) item).getProductionYear();
                        } else if (item instanceof MovieItem) {
                            year = ((MovieItem) item).getProductionYear();
                        } else if (item instanceof SeriesItem) {
                        }
                        if (year == -1) {
                            return "";
                        }
                        return String.valueOf(year);
                    }

                    @Override
                    public String getItemId() {
                        return item.getBaseName();
                    }

                    @Override
                    public String getDescription() {
                        return item.getDescription();
                    }

                    @Override
                    public String getLanguageCode() {
                        String languageCode = "";
                        if (item instanceof DiscItem) {
                        } else if (item instanceof MovieItem) {
                        } else if (item instanceof SeriesItem) {
                        }
                        return languageCode;
                    }

                    @Override
                    public String getSeriesLanguageCode() {
                        String languageCode = "";
                        if (item instanceof DiscItem) {
                        } else if (item instanceof MovieItem) {
                        } else if (item instanceof SeriesItem) {
                        }
                        return languageCode;
                    }

                    @Override
                    public String getAirDate() {
                        if (item instanceof SeriesItem && ((SeriesItem) item).getFirstAired() > 0) {
                            // Uses English month names regardless of the device locale, in the
                            // form of the full month name, the day and a four-digit year.
                            SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);

                            return formatter.format(((SeriesItem) item).getFirstAired());
                        }

                        return "";
                    }
                });


                AlertDialog.Builder dialogBuilder;

                // Creates the UI elements of the dialog
                LayoutInflater dialogInflater = getActivity().getLayoutInflater();
                View dialogView = dialogInflater.inflate(R.layout.dialog_share, null);
                Button facebookButton = (Button) dialogView.findViewById(R.id.share_facebook);
                Button twitterButton = (Button) dialogView.findViewById(R.id.share_twitter);
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.share);
                dialogBuilder.setView(dialogView);
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = dialogBuilder.create();
                // Each share button dismisses the dialog after handing off; the final dialog
                // variable lets both listeners reach it.
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        socialShare.shareOnFacebook(item.getCategoryType());
                        dialog.dismiss();
                    }
                });
                twitterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        socialShare.shareOnTwitter(item.getCategoryType());
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });
        // Show In Friends Collection
        final RelativeLayout inFriendsButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.in_friends_collection_button);
        final ImageView view = (ImageView) actionButtonsBar.findViewById(R.id.in_friends_collection_icon);
        // Checks off the UI thread whether friends own this title. The icon starts inactive, and
        // it turns active with a click that opens the friends screen only when the server returns
        // a non-empty statuses list.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            private ArrayList<HashMap<String, String>> statuses = null;
            @Override
            protected void onPreExecute() {
                if (view != null) {
                    view.setImageDrawable(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_in_friends_collections_inactive_drawable));
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Series are not checked. Discs are asked by titleid and movies by movieid.
                if (getActivity() == null || item instanceof SeriesItem) {
                    return false;
                }
                StringBuffer errorOutput = new StringBuffer();
                ResponseParser parser = new ResponseParser();
                HashMap<String, ArrayList<HashMap<String, String>>> result = null;
                HashMap<String, String> postData = new HashMap<String, String>();
                if (item instanceof DiscItem) {
                    postData.put("titleid", item.getBaseName());
                    result = parser.requestLists(ResponseParser.Command.CommandGetTitleStatusOfFriends, postData, errorOutput);
                } else if (item instanceof MovieItem) {
                    postData.put("movieid", item.getBaseName());
                    result = parser.requestLists(ResponseParser.Command.CommandGetMovieStatusOfFriends, postData, errorOutput);
                }
                // Any text in errorOutput counts as failure, whatever result holds.
                if (!TextUtils.isEmpty(errorOutput.toString())) {
                    return false;
                }
                if (result != null && result.containsKey("statuses") && result.get("statuses").size() > 0) {
                    statuses = result.get("statuses");
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean status) {
                if (getActivity() == null) {
                    return;
                }
                // Without statuses no listener is attached here, and the inactive icon set in
                // onPreExecute remains.
                if (status) {
                    Drawable drawable = ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_in_friends_collections_active_drawable);
                    view.setImageDrawable(drawable);
                    inFriendsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() == null) {
                                return;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("STATUSES", statuses);
                            ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.IN_FRIENDS_COLLECTIONS, bundle);
                        }
                    });
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        // Show delete
        RelativeLayout deleteButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the delete request. Discs also list the base names of their sub-items,
                // and every kind sends its collection number as text. An item of any other class
                // is ignored.
                boolean isDisc = item instanceof DiscItem;
                boolean isMovie = item instanceof MovieItem;
                boolean isSeries = item instanceof SeriesItem;
                if (!isDisc && !isMovie && !isSeries) {
                    return;
                }
                ItemKind category = ItemKind.UNDEFINED;
                ArrayList<String> containedTitles = new ArrayList<String>();
                String baseName = "";
                String discId = "";
                if (isDisc) {
                    DiscItem disc = (DiscItem) item;
                    category = ItemKind.DISC;
                    for (DiscItem contained : disc.getSubItems()) {
                        containedTitles.add(contained.getBaseName());
                    }
                    baseName = item.getBaseName();
                    discId = String.valueOf(item.getCollectionNumber());
                } else if (isMovie) {
                    category = ItemKind.MOVIE;
                    baseName = item.getBaseName();
                    discId = String.valueOf(item.getCollectionNumber());
                } else if (isSeries) {
                    category = ItemKind.TV_SERIES;
                    baseName = item.getBaseName();
                    discId = String.valueOf(item.getCollectionNumber());
                }

                PersonalDataManager pdManager = PersonalDataManager.getInstance();
                pdManager.startDelete(getActivity(), category, baseName, discId, containedTitles);
            }
        });
    }


	/**
	 * A cancelled check changes nothing. Otherwise the pending search or scan is dropped, so
	 * onFlags will not start it later.
	 */
	@Override
	public void onSyncCheckFailed(final String message, boolean show, boolean cancelled) {
		
		// No need to run this if the operation has been cancelled
		if (cancelled)
			return;
		
		// No need to run this if the activity is no longer active
		if (isUnavailable())
			return;
		
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// No need to run this if the activity is no longer active
				if (isUnavailable())
					return;

				updateEmptyState();
				
				pendingAction = PendingAction.DO_NOTHING;
			}
		});
	}


    /**
     * Completes the action recorded by launchSearchTitle or launchBarcodeScanner once the refresh
     * reports flags. When content is not allowed, a passcode check opens with request code 28 for
     * the title search or 30 for the scanner, and handleActivityResult continues after an OK. The
     * pending action is reset in every case.
     */
    @Override
    public void onFlags(final MovieDatabase.ImportFlags flags) {

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;

                // A queued search or scan starts only after a sync that succeeded; a failed sync
                // reports through onSyncCheckFailed instead, which clears the pending action.
                if (pendingAction == PendingAction.LAUNCH_SEARCH_TITLE) {

                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                    if (((MyMoviesApp) getActivity().getApplication()).isContentAllowed()) {

                        ((MainBaseActivity) getActivity()).navigateTo(Screens.ScreenType.ADD_TITLE);
                    } else {

                        Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                        intent.setAction("check_passcode");
                        startActivityForResult(intent, 28);
                    }
                } else if (pendingAction == PendingAction.LAUNCH_BARCODE_SCANNER) {

                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                    if (((MyMoviesApp) getActivity().getApplication()).isContentAllowed()) {

                        openBarcodeScanner();
                    } else {

                        Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                        intent.setAction("check_passcode");
                        startActivityForResult(intent, 30);
                    }
                }

                updateEmptyState();

                pendingAction = PendingAction.DO_NOTHING;
            }
        });
    }


    /**
     * The poster callback gives max first while updateProgress takes the value first, hence the
     * swapped order in the call below.
     */
    @Override
    public void onPosterProgress(final int max, final int value) {

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;

                updateProgress(value, max);
            }
        });
    }


    /**
     * Reruns the last query. When onChange flagged a successful collection-number reset, the flag
     * is cleared before reopenItem runs.
     */
    @Override
    public void onProgress(int result) {

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;

                runSearch(query);

                if (collectionNumberReset) {

                    collectionNumberReset = false;
                    reopenItem();
                }
            }
        });
    }


    /**
     * Receives the cursor from MovieDatabase, possibly off the UI thread, and turns it into shown
     * content in three hops. This thread counts the cursor, the UI thread checks the fragment and
     * reads layout facts, and a worker task runs buildSections before onPostExecute installs the
     * data.
     */
    @Override
    public void onSearchResult(final Cursor cursor, String key) {

        // Person counting starts whether or not the fragment can use this result.
        if (AppSettings.getInstance().getPreferences().getBoolean("ShowPersonsCountSetting", false))
            MovieDatabase.getInstance().countPersonsAsync();

        // Remember to reload once the fragment is available again
        if (isUnavailable()) {

            loading = false;
            reloadPending = true;
            return;
        }

        // Retry a limited number of times when no usable cursor was delivered
        if (cursor == null) {

            columnCount--;
            if (columnCount > 0)
                MovieDatabase.getInstance().search(key);
            return;
        }

        if (cursor.isClosed()) {

            columnCount--;
            if (columnCount > 0)
                MovieDatabase.getInstance().search(key);
            return;
        }

        // The same cursor goes on to the other listeners (the drawer counts it) on this thread
        // while buildSections walks it on another: it is counted, and so filled, here first.
        cursor.getCount();

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isUnavailable()) {

                    loading = false;
                    reloadPending = true;
                    return;
                }

                // Layout facts are read here on the UI thread because buildSections runs on a
                // worker: largeScreen becomes its phoneLayout flag and gridColumns its gridSwitch
                // value.
                final boolean largeScreen = isLandscapePhone(getActivity());
                final int gridColumns = AppUtils.getGridColumnCount(getActivity());

                // Like the shake task, this runs on the thread pool so it does not wait behind
                // other AsyncTasks.
                new AsyncTask<Void, Void, CollectionData>() {

                    @Override
                    protected CollectionData doInBackground(Void... params) {

                        CollectionData data;
                        try {

                            // An exception while building leaves data null; onPostExecute then
                            // clears loading and installs nothing.
                            data = buildSections(cursor, largeScreen, gridColumns);
                        } catch (Exception ex) {

                            ex.printStackTrace();
                            data = null;
                        }
                        return data;
                    }

                    @Override
                    protected void onPostExecute(CollectionData data) {

                        super.onPostExecute(data);

                        // loading is cleared before the availability check, so a detached fragment
                        // does not stay marked as loading.
                        loading = false;

                        if (isUnavailable())
                            return;

                        if (data == null)
                            return;

                        // collectionData is replaced only here, on the UI thread, so menus and
                        // click handlers never see a half-built result.
                        collectionData = data;
                        showContent(AppSettings.getInstance().getCollectionViewType(), data);
                        updateEmptyState();
                        ((MainBaseActivity) getActivity()).hideProgressDialog();

                        // Focus returns to the search view after the content is replaced, so
                        // typing can continue while results update.
                        if (searchView != null && searchView.getVisibility() == View.VISIBLE)
                            searchView.requestFocus();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
    }


    /**
     * Any queue status change refreshes the placeholder and reloads the last query, so items added
     * through the queue appear in the list.
     */
    @Override
    public void onStatus(AddToQueueManager.QueueStatus queueStatus, String baseName, String text) {

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;

                updateEmptyState();
                runSearch(query);
            }
        });
    }


    /**
     * Only acts in split-screen mode: the action bar is rebound when collectionTitle equals the
     * item's getTitle(), and the placeholder state is refreshed.
     */
    @Override
    public void onCurrentItemUpdated(MediaItem item) {

        ViewMode viewMode = AppSettings.getInstance().getCollectionViewType();

        if (item != null && !isUnavailable() && viewMode == ViewMode.TABLET_SPLIT_SCREEN) {

            // Refresh the details pane when it shows the updated item
            if (!TextUtils.isEmpty(collectionTitle) && collectionTitle.equals(item.getTitle()))
                updateActionButtons(item);

            updateEmptyState();
        }
    }


    /**
     * Decides whether the cursor row starts a new section under the given sort by comparing it
     * with the previous row; row 0 always does. Each branch moves the cursor back one row and then
     * restores it, so callers iterating the cursor keep their place. Every caller passes the
     * prefer-original-title setting as ignoreThe and the don't-use-sort-title setting as ignoreA.
     */
    private boolean isGroupBoundary(Cursor c, MovieDatabase.SortOption category, boolean ignoreThe, boolean ignoreA) {

        boolean groupBoundary = false;
        
        if (c.getPosition() == 0) {
        	
            groupBoundary = true;
        } else {
        	
            int currentPos = c.getPosition();
            String title, origTitle;
            
            switch (category) {
                
            case TITLE:
                
            	title = c.getString(c.getColumnIndex("title"));
                String sortTitle = c.getString(c.getColumnIndex("sort_title"));
                origTitle = c.getString(c.getColumnIndex("original_title"));

                c.moveToPosition(currentPos - 1);
                String title1 = c.getString(c.getColumnIndex("title"));
                String sortTitle1 = c.getString(c.getColumnIndex("sort_title"));
                String origTitle1 = c.getString(c.getColumnIndex("original_title"));
                if (ignoreThe) {
                	
                    // Use the original title when it is set, else the sort title
                    if (!TextUtils.isEmpty(origTitle)) {
                    	
                        title = origTitle;
                        title1 = origTitle1;
                    } else {
                    	
                        title = sortTitle;
                        title1 = sortTitle1;
                    }
                } else {
                	
                    if (ignoreA) {
                    	
                        // The item has no title - we use the sort title
                        if (TextUtils.isEmpty(title)) {
                        	
                            title = sortTitle;
                            title1 = sortTitle1;
                        }
                    } else {
                    	
                        // Use the sort title whenever it is set
                        if (!TextUtils.isEmpty(sortTitle)) {
                        	
                            title = sortTitle;
                            title1 = sortTitle1;
                        }
                    }
                }
                title = AppUtils.stripAccents(title);
                if (TextUtils.isEmpty(title))
                    title = " ";
                title1 = AppUtils.stripAccents(title1);
                if (TextUtils.isEmpty(title1))
                    title1 = " ";
                
                // Only the first character of the chosen title counts, upper-cased after accents
                // are stripped. Example: Aliens after Alien is no boundary; 300 after 1917 is none
                // either; Alien after 300 is a boundary.
                char ch0 = Character.toUpperCase(title.charAt(0));
                char ch1 = Character.toUpperCase(title1.charAt(0));
                
                // Each letter starts its own group; all other characters share one group
                if (ch0 != ch1) {
                	
                    if (Character.isLetter(ch1) && !Character.isLetter(ch0) ||
                        !Character.isLetter(ch1) && Character.isLetter(ch0) ||
                        Character.isLetter(ch1) && Character.isLetter(ch0))
                        groupBoundary = true;
                }
                
                c.moveToPosition(currentPos);
                break;

            case RELEASE_DATE:
                
                // Release and added dates group by the month and year key from formatMonthYear, so
                // items in the same calendar month share a section.
                String month0 = formatMonthYear(c.getLong(c.getColumnIndex("release_date")));
                c.moveToPosition(currentPos - 1);
                groupBoundary = !month0.equals(formatMonthYear(c.getLong(c.getColumnIndex("release_date"))));
                c.moveToPosition(currentPos);
                break;
                
            case ADDED_DATE:
                
                month0 = formatMonthYear(c.getLong(c.getColumnIndex("_added_date")));
                c.moveToPosition(currentPos - 1);
                groupBoundary = !month0.equals(formatMonthYear(c.getLong(c.getColumnIndex("_added_date"))));
                c.moveToPosition(currentPos);
                break;
                
            case WATCHED_DATE:
                
                // Watched dates group by the bucket codes from watchedDateLabel rather than by
                // exact date.
                String month = watchedDateLabel(c.getLong(c.getColumnIndex("watched_date")));
                c.moveToPosition(currentPos - 1);
                groupBoundary = !month.equals(watchedDateLabel(c.getLong(c.getColumnIndex("watched_date"))));
                c.moveToPosition(currentPos);
                break;
                
            case PRODUCTION_YEAR:
                
                String year0 = c.getString(c.getColumnIndex("production_year"));
                c.moveToPosition(currentPos - 1);
                String year1 = c.getString(c.getColumnIndex("production_year"));
                
                // A missing year, 1900 and 0 all collapse into one unknown-year group.
                if (year0 == null || year0.equals("1900") || year0.equals("0"))
                    year0 = "0";
                if (year1 == null || year1.equals("1900") || year1.equals("0"))
                    year1 = "0";
                
                groupBoundary = !year0.equals(year1);
                
                c.moveToPosition(currentPos);
                break;
                
            case PARENTAL_RATING:
            	
            	// Also groups on country and on series versus single titles
                int rating0 = c.getInt(c.getColumnIndex("parental_rating"));
                String code0 = c.getString(c.getColumnIndex("country_name"));
                int containerSize0 = c.getInt(c.getColumnIndex("is_serie")) == 1 ? 1 : 0;
                c.moveToPosition(currentPos - 1);
                int rating1 = c.getInt(c.getColumnIndex("parental_rating"));
                String code1 = c.getString(c.getColumnIndex("country_name"));
                int containerSize1 = c.getInt(c.getColumnIndex("is_serie")) == 1 ? 1 : 0;
                
                // A different rating always splits. For rated items a different country, or a
                // switch between series and single titles, splits too, matching the country and
                // series-specific labels getSectionTitle builds. Items rated zero or less stay
                // together across countries.
                if (rating0 != rating1 ||
                	(code0 != null && code1 != null && !code0.equals(code1) && rating0 > 0) ||
                	containerSize0 != containerSize1 && rating0 > 0)
                    groupBoundary = true;
                
                c.moveToPosition(currentPos);
                break;
                
            case RATING:
                
                // Ratings are rounded and halved into half-point steps. Example: 7.4 rounds to 7
                // and becomes 3.5, and 7.6 rounds to 8 and becomes 4.0, so those rows split.
                // Values at or below zero count as 0.
                double rating01 = Math.round(c.getDouble(c.getColumnIndex("rating"))) / 2.0f;
                c.moveToPosition(currentPos - 1);
                double rating11 = Math.round(c.getDouble(c.getColumnIndex("rating"))) / 2.0f;
                groupBoundary = (rating01 <= 0.0 ? 0.0 : rating01) != (rating11 <= 0.0 ? 0.0 : rating11);
                c.moveToPosition(currentPos);
                break;
                
            case RUNNING_TIME:
            	
                int time = c.getInt(c.getColumnIndex("running_time"));
                c.moveToPosition(currentPos - 1);
                int time1 = c.getInt(c.getColumnIndex("running_time"));
                // Running times group in ten-minute bands. Example: 95 and 99 both give 90 and
                // stay together, while 99 and 100 split.
                groupBoundary = time / 10 * 10 != time1 / 10 * 10;
                c.moveToPosition(currentPos);
                break;
                
            case GENRES:
            	
                String genre = c.getString(c.getColumnIndex("localized_genre"));
                c.moveToPosition(currentPos - 1);
                String genre1 = c.getString(c.getColumnIndex("localized_genre"));
                // Null-safe comparison: two nulls are equal, and a null next to a non-null splits.
                // The same rule is used for category, group, country, media type, studio and
                // director.
                groupBoundary = (genre != null && !genre.equals(genre1)) || (genre == null && genre1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case DISC_TYPE:
                
                int disctype = c.getInt(c.getColumnIndex("disc_item_type_id"));
                c.moveToPosition(currentPos - 1);
                groupBoundary = disctype != c.getInt(c.getColumnIndex("disc_item_type_id"));
                c.moveToPosition(currentPos);
                break;
                
            case CATEGORY:
                
                String category0 = c.getString(c.getColumnIndex("category"));
                c.moveToPosition(currentPos - 1);
                String category1 = c.getString(c.getColumnIndex("category"));
                groupBoundary = (category0 != null && !category0.equals(category1)) || (category0 == null && category1 != null);
                c.moveToPosition(currentPos);
                break;

            case GROUPS:
                
                String group0 = c.getString(c.getColumnIndex("localized_group"));
                c.moveToPosition(currentPos - 1);
                String group1 = c.getString(c.getColumnIndex("localized_group"));
                groupBoundary = (group0 != null && !group0.equals(group1)) || (group0 == null && group1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case COUNTRY:
                
                String country0 = c.getString(c.getColumnIndex("localized_country"));
                c.moveToPosition(currentPos - 1);
                String country1 = c.getString(c.getColumnIndex("localized_country"));
                groupBoundary = (country0 != null && !country0.equals(country1)) || (country0 == null && country1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case MEDIA_TYPES:
                
                String media0 = c.getString(c.getColumnIndex("localized_media_type"));
                c.moveToPosition(currentPos - 1);
                String media1 = c.getString(c.getColumnIndex("localized_media_type"));
                groupBoundary = (media0 != null && !media0.equals(media1)) || (media0 == null && media1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case STUDIOS:
                
                String studio0 = c.getString(c.getColumnIndex("studio"));
                c.moveToPosition(currentPos - 1);
                String studio1 = c.getString(c.getColumnIndex("studio"));
                groupBoundary = (studio0 != null && !studio0.equals(studio1)) || (studio0 == null && studio1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case DIRECTOR:
                
                String director0 = c.getString(c.getColumnIndex("director"));
                c.moveToPosition(currentPos - 1);
                String director1 = c.getString(c.getColumnIndex("director"));
                groupBoundary = (director0 != null && !director0.equals(director1)) || (director0 == null && director1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case COLLECTION_NUM:
                
                String collNo0 = c.getString(c.getColumnIndex("_collection_num"));
                int coll0 = -1;
                try {
                	
                    coll0 = Integer.parseInt(collNo0);
                } catch (Exception ex) {
                }
                
                c.moveToPosition(currentPos - 1);
                String collNo1 = c.getString(c.getColumnIndex("_collection_num"));
                int coll1 = -1;
                try {
                	
                    coll1 = Integer.parseInt(collNo1);
                } catch (Exception ex) {
                }
                // Collection numbers group by tens, and a non-positive or unparsed number splits
                // from any different neighbour. Example: 15 and 19 share band 10; 19 and 20 split;
                // 5 and a value that fails to parse, read as -1, both land in band 0 but split
                // through the second clause.
                groupBoundary = (coll0 / 10 * 10 != coll1 / 10 * 10) || (coll0 != coll1 && (coll0 <= 0 || coll1 <= 0));
                c.moveToPosition(currentPos);
                break;

            default:
                break;
            }
        }

        return groupBoundary;
    }


    /**
     * Returns a grouping key for a watched date: NW for not watched, IF for a date after today,
     * and T for today. PW, P2W, PM and P3M cover up to 7, 14, 31 and 92 days ago, and anything
     * older gives the year. The keys are only compared, never shown; formatWatchedDate produces
     * the shown text with the same buckets.
     */
    private String watchedDateLabel(long d) {
    	
    	String watched;
        // 0 and 4102434000000 mark a title that has not been watched
        if (d == 0L || d == 4102434000000L) {
        	
            watched = "NW";
        } else {
        	
            Calendar now = Calendar.getInstance();
            Calendar date = Calendar.getInstance();
            
            date.setTime(new Date(d));
            
            if (date.get(Calendar.YEAR) > now.get(Calendar.YEAR)) {
            	
            	watched = "IF";
            } else if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            
            	if (date.get(Calendar.DAY_OF_YEAR) > now.get(Calendar.DAY_OF_YEAR)) {
            		
            		watched = "IF";
            	} else {

            		int days = now.get(Calendar.DAY_OF_YEAR) - date.get(Calendar.DAY_OF_YEAR);
            		if (days == 0)
            			watched = "T";
            		else if (days <= 7)
            			watched = "PW";
            		else if (days <= 14)
            			watched = "P2W";
            		else if (days <= 31)
            			watched = "PM";
            		else if (days <= 92)
            			watched = "P3M";
            		else
            			watched = "" + date.get(Calendar.YEAR);
            	}
            } else if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR) - 1) {
            	
            	// A date from last year counts days across the year end with a fixed 365. Example:
            	// day 10 of this year and day 340 of last year give 10 + 365 - 340 = 35, so P3M.
            	int days = now.get(Calendar.DAY_OF_YEAR) + 365 - date.get(Calendar.DAY_OF_YEAR);
            	if (days <= 92)
        			watched = "P3M";
            	else
        			watched = "" + date.get(Calendar.YEAR);
            } else {
            	
            	watched = "" + date.get(Calendar.YEAR);
            }
        }
        
        return watched;
    }


    @Override
    public void onSyncStarted() {
    	
        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;
        
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;
                updateEmptyState();
            }
        });
    }


    /**
     * Only records that a collection-number reset succeeded; the reload and reopen happen in
     * onProgress(int).
     */
    @Override
    public void onChange(PersonalDataManager.PersonalDataChange change) {

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;
        
        if (change.action == PersonalDataManager.ChangeType.COLLECTION_NUMBER && !TextUtils.isEmpty(change.message) &&
            "ResetCollectionNumber".equals(change.message) && change.success) {
        	
            collectionNumberReset = true;
        }
    }


    /**
     * Closing the drawer, like opening it, folds the floating button group.
     */
    @Override
    public void onDrawerClosed(View view) {

    	if (floatingButtons != null)
    		floatingButtons.collapseMenu();
    }


    @Override
    public void onProgress(final int value, final int max, String message) {

    	// No need to run this if the activity is no longer active
    	if (getActivity() == null)
    		return;
    	
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	
                // No need to run this if the fragment is no longer visible!
                if (!isVisible())
                    return;

                updateProgress(value, max);
            }
        });
    }

    private HorizontalListView splitGridView = null;


    /**
     * Callback from GridScrollListener: onOpen when the user scrolls back up, and hide when
     * scrolling down. showContent uses it to show or hide the floating buttons.
     */
    private interface Listener {
        void onOpen();

        void hide();
    }


    /**
     * Shelf artwork for textured walls. TexturedCoverWallAdapter sets shelf and separator images
     * only for GRAY and WOODEN; other values leave them empty, and the list background set in
     * showContent supplies the rest.
     */
    public enum ShelfTheme {
        UNDEFINED,
        GLASS,
        GRAY,
        WOODEN;

        public static ShelfTheme fromStyle(WallStyle style) {
            switch (style) {
                case GLASS:
                    return GLASS;
                case GRAY:
                    return GRAY;
                case WOODEN:
                    return WOODEN;
            }
            return UNDEFINED;
        }
    }


    /**
     * Request codes 30 and 28 mark parental control as unlocked on success before going on. Code 1
     * reapplies the current query. socialShare then receives every result, whatever the
     * code and outcome.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30) {
            if (resultCode == Activity.RESULT_OK) {
                ((MyMoviesApp) getActivity().getApplication()).setParentalUnlocked(true);
                openBarcodeScanner();
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK)
                runSearch(query);
        } else if (requestCode == 28) {
            if (resultCode == Activity.RESULT_OK) {
                ((MyMoviesApp) getActivity().getApplication()).setParentalUnlocked(true);
                ((MainBaseActivity) getActivity()).navigateTo(Screens.ScreenType.ADD_TITLE);
            }
        }
        if (socialShare != null) {
            socialShare.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Tablets label the toolbar button with the current mode. Phones label the overflow row with
     * the mode a tap switches to, so LIST shows the wall label and WALL the list label.
     */
    private void updateViewModeIcon(ViewMode viewMode) {
        if (getResources().getBoolean(R.bool.isTablet)) {
            MenuItem changeViewItem = optionsMenu.findItem(R.id.action_bar_btn_change_view);
            if (viewMode == ViewMode.WALL) {
                changeViewItem.setTitle(getString(R.string.wall_mode));
                changeViewItem.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_wall_mode_drawable));
            } else if (viewMode == ViewMode.LIST) {
                changeViewItem.setTitle(getString(R.string.list_mode));
                changeViewItem.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_small_list_mode_drawable));
            } else if (viewMode == ViewMode.TABLET_BIG_LIST) {
                changeViewItem.setTitle(getString(R.string.list_mode));
                changeViewItem.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_list_mode_drawable));
            } else if (viewMode == ViewMode.TABLET_SPLIT_SCREEN) {
                changeViewItem.setTitle("Split Screen");
                changeViewItem.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_coverflow_mode_drawable));
            }
        } else {
            if (viewMode == ViewMode.LIST) {
                changeViewItem.setText(getString(R.string.wall_mode));
                changeViewItem.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_wall_mode_drawable), null, null, null);
            } else if (viewMode == ViewMode.WALL) {
                changeViewItem.setText(getString(R.string.list_mode));
                changeViewItem.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_small_list_mode_drawable), null, null, null);
            } else {
                changeViewItem.setText(getString(R.string.change_view));
                changeViewItem.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_wall_mode_drawable), null, null, null);
            }
        }
    }


    /**
     * Builds the toolbar search view. Opening it calls refreshAdapter on the current list adapter,
     * submit falls to the default handling by returning false, and text changes go through
     * scheduleSearch.
     */
    private View createSearchView(Menu menu) {
        SearchView searchView = new SearchViewWithoutSuggestions(getActivity(), menu);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshAdapter(getListAdapter());
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryText) {
                if (searchExpanded) {
                    searchExpanded = false;
                    return true;
                }
                scheduleSearch(queryText);
                return true;
            }
        });
        return searchView;
    }


    /**
     * Listener calls can arrive after the fragment has left its activity; then no view is touched.
     */
    private boolean isUnavailable() {
        return getActivity() == null || !isAdded();
    }


    /**
     * True only on phones held in landscape with the title-flow setting on. In this layout the
     * cover flow is used, fed by the three-per-column rows of buildSections' phone path.
     */
    private boolean isLandscapePhone(Activity activity) {
        if (getResources().getBoolean(R.bool.isTablet))
            return false;
        return (AppUtils.getScreenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) && AppSettings.getInstance().isTitleFlowOnTurnEnabled();
    }


    /**
     * Installs an adapter for result under viewMode and shows the matching panels. The old
     * adapters are detached but the cursor is kept, because the new adapter takes it over. The
     * landscape-phone cover flow overrides viewMode.
     */
    private void showContent(ViewMode viewMode, CollectionData result) {
        if (isUnavailable() == true) return;

        // The favorites hint appears once, the first time the favorites filter yields an empty
        // result.
        if (result.titles.size() == 0 && AppSettings.getInstance().isFavoritesFilterActive() && !AppSettings.getInstance().getPreferences().getBoolean("FAVORITES_HINT_WAS_SHOWN", false)) {
            new ErrorDialog(getActivity(), getString(R.string.dialog_favorites_hint_message), getString(R.string.favorites));
            SharedPreferences.Editor editor = AppSettings.getInstance().getPreferences().edit();
            editor.putBoolean("FAVORITES_HINT_WAS_SHOWN", true);
            editor.apply();
        }
        releaseAdapters(false);

        // Cover flow mode opens the drawer and hides the toolbar to give the covers the screen. A
        // tap brings the toolbar back before opening the details.
        if (isLandscapePhone(getActivity())) {
            ((MainBaseActivity) getActivity()).openDrawer();
            ((MainBaseActivity) getActivity()).hideToolbar();
            final CoverFlowAdapter adapter = new CoverFlowAdapter(getActivity(), result);
            coverFlowView.setAdapter(adapter);
            coverFlowView.setItemListener(new StripScrollListener());
            coverFlowView.setItemClickListener(new HorizontalListView.OnItemClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof RelativeLayout) {
                        RelativeLayout layout = (RelativeLayout) v;

                        if (layout.getChildCount() > 0 && layout.getChildAt(0) instanceof RelativeLayout) {
                            RelativeLayout child = (RelativeLayout) layout.getChildAt(0);
                            String title = "";
                            if (child.getTag() instanceof String) {
                                title = (String) child.getTag();
                            }

                            if (!TextUtils.isEmpty(title)) {
                                ((MainBaseActivity) getActivity()).showToolbar();
                                openItemDetails(title);
                            }
                        }
                    }
                }
            });
            coverFlowView.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.backgroundColor));
            headerPanel.setVisibility(View.GONE);
            coverFlowPanel.setVisibility(View.VISIBLE);
        } else {
            ((MainBaseActivity) getActivity()).closeDrawer();
            ((MainBaseActivity) getActivity()).showToolbar();

            if (viewMode == ViewMode.TABLET_SPLIT_SCREEN) {
                final CoverGridAdapter adapter = new CoverGridAdapter(getActivity(), result);
                splitViewFlow.setAdapter(adapter);
                splitViewFlow.setItemListener(new StripClickListener());
                splitViewFlow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, adapter.coverHeight));
                splitViewFlow.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.backgroundColor));
                // The pane keeps its current item across reloads. Without one it takes the first
                // title, and an empty result clears it.
                if (result.titles.size() > 0 && TextUtils.isEmpty(collectionTitle))
                    showSplitDetails(result.titles.get(0));
                else if (result.titles.size() == 0)
                    showSplitDetails("");
                else
                    showSplitDetails(collectionTitle);

                headerPanel.setVisibility(View.VISIBLE);
                contentPanel.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                coverFlowPanel.setVisibility(View.GONE);
            } else if (viewMode == ViewMode.LIST) {
                final CollectionCursorAdapter adapter = new CollectionCursorAdapter(getActivity(), result, false, MovieDatabase.getInstance().getLocalizedGenres(getActivity()), MovieDatabase.getInstance().getGroupNames(getActivity()));
                adapter.setListFragment(this);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(clickHandler);
                listView.setOnItemLongClickListener(clickHandler);
                listView.setDividerHeight(0);
                listView.setSelector(android.R.color.transparent);
                listView.setCacheColorHint(Color.TRANSPARENT);
                listView.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.backgroundColor));
                listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        refreshAdapter(adapter);
                    }
                });
                // Scrolling further than the fab_scroll_threshold distance hides the floating
                // buttons going down and shows them going up, unless a sync is running.
                GridScrollListener listener = new GridScrollListener(adapter, getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold));
                listener.setScrollCallback(new Listener() {
                    @Override
                    public void onOpen() {
                        if (!MovieDatabase.getInstance().isSyncing())
                            floatingButtons.show();
                    }

                    @Override
                    public void hide() {
                        floatingButtons.hide();
                    }
                });
                listView.setOnScrollListener(listener);

                // Calls the adapter's start, finish and two-second delay hooks right after
                // attaching it.
                refreshAdapter(adapter);

                headerPanel.setVisibility(View.VISIBLE);
                contentPanel.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                coverFlowPanel.setVisibility(View.GONE);
            } else if (viewMode == ViewMode.TABLET_BIG_LIST) {
                final CollectionCursorAdapter adapter = new CollectionCursorAdapter(getActivity(), result, true, MovieDatabase.getInstance().getLocalizedGenres(getActivity()), MovieDatabase.getInstance().getGroupNames(getActivity()));
                adapter.setListFragment(this);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(clickHandler);
                listView.setOnItemLongClickListener(clickHandler);
                listView.setDividerHeight(0);
                listView.setSelector(android.R.color.transparent);
                listView.setCacheColorHint(Color.TRANSPARENT);
                listView.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.backgroundColor));
                listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        refreshAdapter(adapter);
                    }
                });
                GridScrollListener listener = new GridScrollListener(adapter, getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold));
                listener.setScrollCallback(new Listener() {
                    @Override
                    public void onOpen() {
                        if (!MovieDatabase.getInstance().isSyncing())
                            floatingButtons.show();
                    }

                    @Override
                    public void hide() {
                        floatingButtons.hide();
                    }
                });
                listView.setOnScrollListener(listener);

                refreshAdapter(adapter);

                headerPanel.setVisibility(View.VISIBLE);
                contentPanel.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                coverFlowPanel.setVisibility(View.GONE);
            } else if (viewMode == ViewMode.WALL) {
                // The style used is recorded in viewMode, so onResume can tell when the preference
                // has changed.
                this.viewMode = WallStyle.fromLabel(AppSettings.getInstance().getPreferences().getString("WallStyle", AppSettings.defaultGroupMode.getLabel()));

                if (this.viewMode.isTextured()) {
                    ShelfTheme shelfTheme = ShelfTheme.fromStyle(this.viewMode);
                    final TexturedCoverWallAdapter coverWallAdapter = new TexturedCoverWallAdapter(getActivity(), result, clickHandler, shelfTheme, AppUtils.getScreenOrientation(getActivity()));
                    coverWallAdapter.setOwner(this);
                    listView.setAdapter(coverWallAdapter);

                    // Walls handle taps per cover through clickHandler on each cover container, so
                    // the row-level listeners are cleared.
                    listView.setOnItemClickListener(null);
                    listView.setOnItemLongClickListener(null);
                    listView.setDividerHeight(0);
                    listView.setSelector(android.R.color.transparent);
                    listView.setCacheColorHint(Color.TRANSPARENT);
                    listView.setBackground(ShelfImageCache.getInstance().getShelfBackground(getActivity(), this.viewMode));
                    listView.setCacheColorHint(Color.TRANSPARENT);
                    listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            refreshAdapter(coverWallAdapter);
                        }
                    });
                    GridScrollListener listener = new GridScrollListener(coverWallAdapter, getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold));
                    listener.setScrollCallback(new Listener() {
                        @Override
                        public void onOpen() {
                            if (!MovieDatabase.getInstance().isSyncing())
                                floatingButtons.show();
                        }

                        @Override
                        public void hide() {
                            floatingButtons.hide();
                        }
                    });
                    listView.setOnScrollListener(listener);

                    refreshAdapter(coverWallAdapter);
                } else {
                    final CoverWallAdapter coverWallAdapter = new CoverWallAdapter(getActivity(), result, clickHandler, AppUtils.getScreenOrientation(getActivity()));
                    coverWallAdapter.setOwner(this);
                    listView.setAdapter(coverWallAdapter);

                    listView.setOnItemClickListener(null);
                    listView.setOnItemLongClickListener(null);
                    listView.setDividerHeight(0);
                    listView.setSelector(android.R.color.transparent);
                    listView.setCacheColorHint(Color.TRANSPARENT);
                    listView.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.backgroundColor));
                    listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            refreshAdapter(coverWallAdapter);
                        }
                    });
                    GridScrollListener listener = new GridScrollListener(coverWallAdapter, getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold));
                    listener.setScrollCallback(new Listener() {
                        @Override
                        public void onOpen() {
                            if (!MovieDatabase.getInstance().isSyncing())
                                floatingButtons.show();
                        }

                        @Override
                        public void hide() {
                            floatingButtons.hide();
                        }
                    });
                    listView.setOnScrollListener(listener);

                    refreshAdapter(coverWallAdapter);
                }

                headerPanel.setVisibility(View.VISIBLE);
                contentPanel.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                coverFlowPanel.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shown text for the watched-date header, using the same buckets as watchedDateLabel: not
     * watched, in the future, today, past week, past two weeks, past month, past three months, or
     * the year. Example: a date 20 days before today in the same year gives the past-month text.
     */
    private String formatWatchedDate(long date) {
        String text = "";

        if (date == 0 || date == 4102434000000L) // is not watched?
            text = getString(R.string.not_watched);
        else {
            Calendar today = Calendar.getInstance();
            Calendar d = Calendar.getInstance();
            d.setTime(new Date(date));

            if (d.get(Calendar.YEAR) > today.get(Calendar.YEAR))
                text = getString(R.string.in_future);
            else if (d.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                if (d.get(Calendar.DAY_OF_YEAR) > today.get(Calendar.DAY_OF_YEAR))
                    text = getString(R.string.in_future);
                else {
                    int diff = today.get(Calendar.DAY_OF_YEAR) - d.get(Calendar.DAY_OF_YEAR);

                    if (diff == 0)
                        text = getString(R.string.this_day);
                    else if (diff <= 7)
                        text = getString(R.string.past_week);
                    else if (diff <= 14)
                        text = getString(R.string.past_2_weeks);
                    else if (diff <= 31)
                        text = getString(R.string.past_month);
                    else if (diff <= 92)
                        text = getString(R.string.past_3_months);
                    else
                        text = "" + d.get(Calendar.YEAR);
                }
            } else {
                // A date in last year within 92 days, counted with a fixed 365-day year, still
                // shows as past three months; anything older shows its year.
                if ((d.get(Calendar.YEAR) == today.get(Calendar.YEAR) - 1) && today.get(Calendar.DAY_OF_YEAR) + 365 - d.get(Calendar.DAY_OF_YEAR) <= 92)
                    text = getString(R.string.past_3_months);
                else
                    text = "" + d.get(Calendar.YEAR);
            }
        }

        return text;
    }


    /**
     * For cover-loading adapters, calls onStart, onFinish and onDelay(2000) in that order; the
     * adapters forward these to their CoverLoader's defer, resumeWorker and suspendFor. Other
     * adapters, and null, are skipped by the instanceof check.
     */
    private void refreshAdapter(Adapter adapter) {
        if (adapter instanceof CoverLoader.CoverCallback) {
            ((CoverLoader.CoverCallback) adapter).onStart();
            ((CoverLoader.CoverCallback) adapter).onFinish();
            ((CoverLoader.CoverCallback) adapter).onDelay(2000);
        }
    }


    /**
     * Builds a comparison key of month index and year joined by a comma. Calendar months count
     * from 0, and the key is never shown, so only equality matters.
     */
    private String formatMonthYear(long date) {
        String text = "";
        Date d = new Date(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        text = "" + calendar.get(Calendar.MONTH) + "," + calendar.get(Calendar.YEAR);
        return text;
    }


    /**
     * Builds the header text for the cursor's row under the given sort option. It reads the same
     * columns that isGroupBoundary compares, so the text stays constant within a group. Empty or
     * placeholder values become the not-specified or not-assigned strings.
     */
    private String getSectionTitle(Cursor current, MovieDatabase.SortOption sortOption,
                                   boolean preferOriginalTitle, boolean noSortTitleSetting) {
        String sectionTitle = "";
        int collectionNum = -1;
        boolean multiSerie;
        switch (sortOption) {
            case TITLE:
                String filmTitle = current.getString(current.getColumnIndex("title"));
                String filmSortTitle = current.getString(current.getColumnIndex("sort_title"));
                String filmOriginalTitle = current.getString(current.getColumnIndex("original_title"));

                filmTitle = AppUtils.stripAccents(filmTitle);
                filmSortTitle = AppUtils.stripAccents(filmSortTitle);
                filmOriginalTitle = AppUtils.stripAccents(filmOriginalTitle);

                // The base title is the sort title, else the title, else a space; the
                // original-title preference or the don't-use-sort-title setting can then replace
                // it.
                String sortTitle = !TextUtils.isEmpty(filmSortTitle) ?
                        filmSortTitle : !TextUtils.isEmpty(filmTitle) ? filmTitle : " ";

                if (preferOriginalTitle) {
                    sortTitle = !TextUtils.isEmpty(filmOriginalTitle) ? filmOriginalTitle : sortTitle;
                } else {
                    boolean b = noSortTitleSetting ? !TextUtils.isEmpty(filmTitle) : TextUtils.isEmpty(filmSortTitle);
                    sortTitle = b ? filmTitle : sortTitle;
                }
                sectionTitle = sortTitle != null && sortTitle.length() > 0 ? sortTitle.substring(0, 1).toUpperCase() :
                        getString(R.string.not_specified);
                // Headers are one upper-case letter, and any first character that is not a letter
                // gives #. Example: a sort title of Matrix gives M, and 2001 gives #.
                if (!Character.isLetter(sectionTitle.charAt(0))) {
                    sectionTitle = "#";
                }
                break;
            case COLLECTION_NUM:
                String collectionNumStr = current.getString(current.getColumnIndex("_collection_num"));

                try {
                    collectionNum = Integer.parseInt(collectionNumStr);
                } catch (Exception e) {
                    // Do nothing
                }

                if (TextUtils.isEmpty(collectionNumStr) || collectionNum <= 0) {
                    sectionTitle = getString(R.string.not_specified);
                } else {
                    // Collection numbers are shown in bands of ten. Example: 15 gives offset 1 and
                    // the range 10 to 19; 5 gives offset 0, whose start is raised to 1, so 1 to 9.
                    int offset = collectionNum / 10;
                    int first = offset * 10;
                    int last = (offset + 1) * 10 - 1;
                    first = first == 0 ? first + 1 : first;
                    sectionTitle = String.format(getString(R.string.x_to_y), String.valueOf(first),
                            String.valueOf(last));
                }
                break;
            case RATING:
                double filmRating = current.getDouble(current.getColumnIndex("rating"));
                // The 0 to 10 rating becomes 0 to 5 in half steps and is drawn with the first
                // character once per whole point and the second once for a remaining half.
                // Example: 7 becomes 3.5, giving three of the first and one of the second.
                double filmRating5 = Math.round(filmRating) / 2.0f;
                if (filmRating5 <= 0) {
                    sectionTitle = getString(R.string.not_assigned);
                } else {
                    StringBuilder stars = new StringBuilder();
                    while (filmRating5 >= 1.0) {
                        stars.append("\u2605");
                        --filmRating5;
                    }
                    if (filmRating5 > 0) {
                        stars.append("\u2606");
                    }
                    sectionTitle = stars.toString();
                }
                break;
            case PRODUCTION_YEAR:
                sectionTitle = current.getString(current.getColumnIndex("production_year"));

                // A missing year and the values 1900, 0 and 10000 count as not assigned.
                if (sectionTitle == null || sectionTitle.equals("1900") || sectionTitle.equals("0") || sectionTitle.equals("10000")) {
                    sectionTitle = getString(R.string.not_assigned);
                }
                break;
            case RUNNING_TIME:
                int filmRunningTime = current.getInt(current.getColumnIndex("running_time"));
                if (filmRunningTime > 0) {
                    // Example: 95 minutes gives 1:35.
                    sectionTitle = filmRunningTime / 60 + ":" + filmRunningTime % 60;
                } else {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case PARENTAL_RATING:
                int filmParentalRating = current.getInt(current.getColumnIndex("parental_rating"));
                multiSerie = current.getInt(current.getColumnIndex("is_serie")) == 1;

                // -1 and 10000 mean no rating, and 0 means unrated.
                if ((filmParentalRating == -1) || (filmParentalRating == 10000)) {
                    sectionTitle = getString(R.string.not_specified);
                } else if (filmParentalRating == 0) {
                    sectionTitle = getString(R.string.unrated);
                } else {
                    String inst = current.getString(current.getColumnIndex("country_name"));
                    if (inst != null) {
                        // The country name, stripped of spaces, commas, hyphens, dots and slashes,
                        // becomes part of a string resource name, with a serie_ variant for
                        // series. A missing country uses Neutral, and a missing resource falls
                        // back to the Default name. Example: United States with rating 3 looks up
                        // parent_rating_UnitedStates3.
                        inst = inst.replaceAll("[ ,\\-./]", "");
                    } else {
                        inst = "Neutral";
                    }
                    int id;
                    if (multiSerie) {
                        id = getResources().getIdentifier("serie_parent_rating_" + inst + filmParentalRating,
                                "string", getActivity().getPackageName());
                        if (id == 0) {
                            // If country is not found, fall back to the default rating
                            id = getResources().getIdentifier("serie_parent_rating_Default" + filmParentalRating,
                                    "string", getActivity().getPackageName());
                        }
                    } else {
                        id = getResources().getIdentifier("parent_rating_" + inst + filmParentalRating,
                                "string", getActivity().getPackageName());
                        if (id == 0) {
                            // If country is not found, fall back to the default rating
                            id = getResources().getIdentifier("parent_rating_Default" + filmParentalRating,
                                    "string", getActivity().getPackageName());
                        }
                    }
                    // The header is the rating label followed by the raw country name in
                    // parentheses.
                    sectionTitle = getString(id) + " (" + current.getString(current.getColumnIndex("country_name")) + ")";
                }
                break;
            case RELEASE_DATE:
                long releaseDate = current.getLong(current.getColumnIndex("release_date"));
                if (releaseDate == 0 || releaseDate == 4102434000000L) {
                    sectionTitle = getString(R.string.not_specified);
                } else {
                    sectionTitle = AppUtils.formatMonthYear(getActivity(), releaseDate);
                }
                break;

            case ADDED_DATE:
                // Added dates have no empty case; a zero value is formatted like any other.
                sectionTitle = AppUtils.formatMonthYear(getActivity(),
                        current.getLong(current.getColumnIndex("_added_date")));
                break;
            case WATCHED_DATE:
                sectionTitle = formatWatchedDate(current.getLong(current.getColumnIndex("watched_date")));
                break;
            case GENRES:
                sectionTitle = current.getString(current.getColumnIndex("localized_genre"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case CATEGORY:
                sectionTitle = current.getString(current.getColumnIndex("category"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case DIRECTOR:
                sectionTitle = current.getString(current.getColumnIndex("director"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case DISC_TYPE:
                int disctypeId = current.getInt(current.getColumnIndex("disc_item_type_id"));
                // Type ids without a case here leave the header empty.
                switch (disctypeId) {
                    case 10:
                        sectionTitle = getString(R.string.TVSerie);
                        break;
                    case 11:
                        sectionTitle = getString(R.string.MovieTitle);
                        break;
                    case 1:
                        sectionTitle = getString(R.string.type_dvd);
                        break;
                    case 2:
                        sectionTitle = getString(R.string.type_hd_dvd);
                        break;
                    case 3:
                        sectionTitle = getString(R.string.type_blu_ray);
                        break;
                    case 4:
                        sectionTitle = getString(R.string.type_4k_ultra_hd);
                        break;
                }
                break;
            case GROUPS:
                sectionTitle = current.getString(current.getColumnIndex("localized_group"));
                break;
            case COUNTRY:
                sectionTitle = current.getString(current.getColumnIndex("localized_country"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case MEDIA_TYPES:
                sectionTitle = current.getString(current.getColumnIndex("localized_media_type"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            case STUDIOS:
                sectionTitle = current.getString(current.getColumnIndex("studio"));
                if (sectionTitle == null || sectionTitle.length() == 0 || "zzzzzzzzzz".equals(sectionTitle)) {
                    sectionTitle = getString(R.string.not_specified);
                }
                break;
            default:
                break;
        }
        return sectionTitle;
    }


    /**
     * Shows the section header for the cursor's row when enabled is true, using the stored sort
     * and title settings, and hides the view otherwise. A null or closed cursor leaves the view as
     * it was.
     */
    public void bindSortText(Cursor cursor, TextView text, boolean enabled) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        if (enabled) {
            MovieDatabase.SortOption currentSortOption = MovieDatabase.SortOption.fromId(AppSettings.getInstance()
                    .getAppPreferences().getInt("sort_item_position",
                            AppSettings.defaultSortField.id));
            boolean noSortTitleSetting = AppSettings.getInstance().getPreferences().getBoolean(
                    "DontUseSortTitleSetting", false);

            String title = getSectionTitle(cursor, currentSortOption,
                    AppSettings.getInstance().getPreferences().getBoolean(
                            "PreferOriginalTitleSetting", false), noSortTitleSetting);

            text.setText(title);
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
    }

    /**
     * Scroll listener shared by the list and wall layouts. It throttles cover loading by scroll
     * speed and reports scroll direction to the Listener callback, which showContent uses for the
     * floating buttons.
     */
    private class GridScrollListener implements AbsListView.OnScrollListener {
        private final int threshold;
        private Listener callback = null;
        private int firstVisibleItem = 0;
        private long lastScrollTime = 0;
        private double scrollSpeed = 0;
        private int lastTop = 0;
        private int lastFirstVisibleItem = 0;
        private dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback adapter = null;
        
        public GridScrollListener(dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback adap, int threshold) {
            this.threshold = threshold;
            adapter = adap;
        }

        public void setScrollCallback(Listener listener) {
            this.callback = listener;
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalItemCount) {          
            // An empty adapter reports nothing and leaves the tracking state unchanged.
            if(totalItemCount == 0) {
                return;
            }
            if(firstVisibleItem != firstVisible) {
                long now = System.currentTimeMillis();
                double elapsedSeconds = now - lastScrollTime;
                // The speed is the inverse of the milliseconds since the first visible item last
                // changed, scaled to changes per second. Example: 5 ms gives 200, which pauses
                // loading; 10 ms gives 100, which resumes it. The first change measures from time
                // 0 and so reads as slow.
                scrollSpeed = 1 / elapsedSeconds * 1000;
                firstVisibleItem = firstVisible;
                lastScrollTime = now;
                // Covers keep loading while scrolling slowly and pause while scrolling fast
                if(adapter != null) {
                    if(scrollSpeed < 150) {
                        adapter.onFinish();
                    } else {
                        adapter.onPauseLoading();
                    }
                }
            }
            // Direction comes from the first child's top while the first visible item stays the
            // same, and from the change of first item otherwise. A top that drops by more than
            // threshold pixels means scrolling down and hides; a rise shows.
            if(isSameFirstItem(firstVisible)) {
                int newTop = getFirstChildTop(view);
                boolean isSignificantDelta = Math.abs(lastTop - newTop) > threshold;
                if(isSignificantDelta) {
                    if(lastTop > newTop) {
                        if(callback != null)
                            callback.hide();
                    } else {
                        if(callback != null)
                            callback.onOpen();
                    }
                }
                lastTop = newTop;
            } else {
                if(firstVisible > lastFirstVisibleItem) {
                    if(callback != null)
                        callback.hide();
                } else {
                    if(callback != null)
                        callback.onOpen();
                }
                lastTop = getFirstChildTop(view);
                lastFirstVisibleItem = firstVisible;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // State 0 is idle, so covers resume when scrolling stops. While scrolling, a list
            // adapter clears its pressed highlights.
            if (scrollState == 0) {
                if (view.getAdapter() != null) {
                    ListAdapter adap = view.getAdapter();
                    if (adap instanceof dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) {
                        dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback coverCallback = (dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) adap;
                        coverCallback.onFinish();
                    }
                }
            } else {
                if(view.getAdapter() != null) {
                    ListAdapter adap = view.getAdapter();
                    if (adap instanceof CollectionCursorAdapter) {
                        CollectionCursorAdapter adapter = (CollectionCursorAdapter) adap;
                        adapter.animateCovers();
                    }
                }
            }
        }

        private boolean isSameFirstItem(int firstVisibleItem) {
            return firstVisibleItem == lastFirstVisibleItem;
        }

        /**
         * A missing first child reads as top 0.
         */
        private int getFirstChildTop(AbsListView listView) {
            if(listView == null || listView.getChildAt(0) == null) {
                return 0;
            } else {
                return listView.getChildAt(0).getTop();
            }
        }
    }


    /**
     * Cover-flow listener. It only throttles cover loading by scroll speed, with the same 150 per
     * second limit as GridScrollListener, and resumes loading when scrolling ends; taps are
     * handled by the flow's own item click listener.
     */
    private class StripScrollListener implements HorizontalListView.OnItemInteractionListener {
        private int lastPosition = 0;
        private long lastScrollTime = 0;
        private double scrollSpeed = 0;

        @Override
        public void onScrolled(HorizontalListView view, int firstVisiblePosition, int visibleCount, int totalItemCount) {
            if(lastPosition != firstVisiblePosition) {
                long now = System.currentTimeMillis();
                double elapsedSeconds = now - lastScrollTime;
                scrollSpeed = (1 / elapsedSeconds) * 1000;
                lastPosition = firstVisiblePosition;
                lastScrollTime = now;
                if(view.getAdapter() != null) {
                    ListAdapter adap = view.getAdapter();
                    if (adap instanceof dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) {
                        dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback coverCallback = (dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) adap;
                        if(scrollSpeed < 150) {
                            coverCallback.onFinish();
                        } else {
                            coverCallback.onPauseLoading();
                        }
                    }
                }
            }
        }

        @Override
        public void onScrollFinished(HorizontalListView listView, int scrollState) {
            if(listView.getAdapter() != null) {
                ListAdapter adap = listView.getAdapter();
                if (adap instanceof dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) {
                    dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback coverCallback = (dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) adap;
                    coverCallback.onFinish();
                }
            }
        }

        @Override
        public void onItemDown(View view) {
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public void onLongClick(View view) {
        }
    }


    /**
     * Split-screen strip listener: the same speed-based throttling, plus a tap handler that shows
     * the tapped cover in the details pane.
     */
    private class StripClickListener implements HorizontalListView.OnItemInteractionListener {
        private int lastPosition = 0;
        private long lastScrollTime = 0;
        private double scrollSpeed = 0;

        @Override
        public void onItemDown(View view) {}

        @Override
        public void onScrolled(HorizontalListView view, int firstVisiblePosition, int visibleCount, int totalItemCount) {
            if(lastPosition != firstVisiblePosition) {
                long now = System.currentTimeMillis();
                double elapsedSeconds = now - lastScrollTime;
                scrollSpeed = (1 / elapsedSeconds) * 1000;
                lastPosition = firstVisiblePosition;
                lastScrollTime = now;
                if(view.getAdapter() != null) {
                    ListAdapter adap = view.getAdapter();
                    if (adap instanceof dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) {
                        dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback coverCallback = (dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) adap;
                        if(scrollSpeed < 150) {
                            coverCallback.onFinish();
                        } else {
                            coverCallback.onPauseLoading();
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The tapped view is the cover cell whose first child carries the item id as its tag;
            // other views are ignored.
            if(view instanceof RelativeLayout) {
                RelativeLayout layout = (RelativeLayout) view;
                if(layout.getChildCount() > 0 && layout.getChildAt(0) instanceof RelativeLayout) {
                    RelativeLayout child = (RelativeLayout) layout.getChildAt(0);
                    String id = "";
                    if(child.getTag() instanceof String) {
                        id = (String) child.getTag();
                    }
                    if(!TextUtils.isEmpty(id)) {
                        showSplitDetails(id);
                    }
                }
            }
        }

        @Override
        public void onLongClick(View view) {}

        @Override
        public void onScrollFinished(HorizontalListView listView, int scrollState) {
            if(listView.getAdapter() != null) {
                ListAdapter adap = listView.getAdapter();
                if (adap instanceof dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) {
                    dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback coverCallback = (dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) adap;
                    coverCallback.onFinish();
                }
            }
        }
    }


    /**
     * One row of covers for the wall and cover-flow adapters. position starts at the row width and
     * counts down as items are added, and buildSections begins a new row when it reaches zero.
     * expanded marks a row that opens a section, so the adapter shows a header above it.
     */
    public class CollectionItem {
        int position = 0;
        boolean expanded = false;
        public ArrayList<MovieRef> items = new ArrayList<>();

        CollectionItem(int numItems) {
            this.position = numItems;
        }
    }


    /**
     * Cursor position of one cover within a row; binding moves the cursor there.
     */
    public class MovieRef {
        int index = -1;
    }


    /**
     * Builds CollectionData shaped for the layout that will show it: columns of three for the
     * cover flow, plain ids for split screen, ids with sections for list modes, and sectioned rows
     * for walls. It runs on a worker and reads settings directly. A null or closed cursor gives
     * null and an empty one an empty result.
     */
    private CollectionData buildSections(Cursor cursor, boolean phoneLayout, int gridSwitch) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        
        CollectionData data = new CollectionData(cursor);

        if (cursor.getCount() == 0) {
            return data;
        }

        int positionCounter = 0;
        CollectionItem section = null;

        // Example for the cover flow: seven items give rows of positions 0-2, 3-5 and 6.
        if (phoneLayout) {
            // Fixed rows of three items, no section headers
            cursor.moveToPosition(0);
            do {
                data.titles.add(cursor.getString(cursor.getColumnIndex("_id")));

                MovieRef movie = new MovieRef();
                movie.index = positionCounter;
                if (null == section) {
                    section = new CollectionItem(3);
                }
                if (section.position > 0) {
                    section.items.add(movie);
                    section.position--;
                } else {
                    data.items.add(section);
                    section = new CollectionItem(3);
                    section.items.add(movie);
                    section.position--;
                }
                positionCounter++;
            } while (cursor.moveToNext());
            data.items.add(section);
        } else {
            ViewMode collectionViewType = AppSettings.getInstance().getCollectionViewType();
            if(collectionViewType == ViewMode.TABLET_SPLIT_SCREEN) {
                cursor.moveToPosition(0);
                do {
                    data.titles.add(cursor.getString(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            } else if(collectionViewType == ViewMode.LIST || collectionViewType == ViewMode.TABLET_BIG_LIST) {

                //Get view info
                MovieDatabase.SortOption currentSort = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));
                boolean DontUseSortTitle = AppSettings.getInstance().getPreferences().getBoolean("DontUseSortTitleSetting", false);
                boolean PreferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);

                //Build list
                cursor.moveToPosition(0);
                String currentSectionTitle = "";
                do {
                    data.titles.add(cursor.getString(cursor.getColumnIndex("_id")));
                    // In list modes indexMap stores cursor positions. A label met again in a later
                    // group gets a fresh list from put and appears twice in sections.
                    if (isGroupBoundary(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle)) {
                        currentSectionTitle = getSectionTitle(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle);
                        data.sections.add(currentSectionTitle);
                        data.indexMap.put(currentSectionTitle, new ArrayList<>());
                    }
                    if (data.indexMap.containsKey(currentSectionTitle)) {
                        data.indexMap.get(currentSectionTitle).add(positionCounter);
                    }
                    positionCounter++;
                } while (cursor.moveToNext());
            } else if(collectionViewType == ViewMode.WALL) {
                WallStyle wallStyle = WallStyle.fromLabel(AppSettings.getInstance().getPreferences().getString("WallStyle", AppSettings.defaultGroupMode.getLabel()));

                if(wallStyle.isTextured()) {
                    // Textured wall: rows start anew at each section header
                    MovieDatabase.SortOption currentSort = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));
                    boolean DontUseSortTitle = AppSettings.getInstance().getPreferences().getBoolean("DontUseSortTitleSetting", false);
                    boolean PreferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);

                    // Row width: 5 by default; with gridSwitch 2 it is 8 on tablets and 4 on
                    // phones; otherwise phones use 4.
                    int threshold = 5;
                    String currentSectionTitle = "";
                    if(gridSwitch == 2) {
                        if (getResources().getBoolean(R.bool.isTablet)) {
                            threshold = 8;
                        } else {
                            threshold = 4;
                        }
                    } else {
                        if (!getResources().getBoolean(R.bool.isTablet)) {
                            threshold = 4;
                        }
                    }
                    // sectionPositionCounter counts rows, so wall indexMap values are row indices
                    // for the adapter's SectionIndexer. Example with width 3, four items under A
                    // and then one under B: rows hold 0-2, 3 and 4, with A at rows 0 and 1 and B
                    // at row 2.
                    int sectionPositionCounter = 0;

                    cursor.moveToPosition(0);
                    do {
                        data.titles.add(cursor.getString(cursor.getColumnIndex("_id")));

                        MovieRef movie = new MovieRef();
                        movie.index = positionCounter;

                        // A new section always closes the open row, even when it is not full, so
                        // each section starts on a fresh row with its header.
                        if (isGroupBoundary(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle)) {
                            if(section != null) {
                                data.items.add(section);
                            }
                            section = new CollectionItem(threshold);
                            section.expanded = true;
                            currentSectionTitle = getSectionTitle(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle);
                            data.sections.add(currentSectionTitle);
                            data.indexMap.put(currentSectionTitle, new ArrayList<>());
                            data.indexMap.get(currentSectionTitle).add(sectionPositionCounter);
                            sectionPositionCounter++;
                        } else if(null == section) {
                            section = new CollectionItem(threshold);
                            if (data.indexMap.containsKey(currentSectionTitle)) {
                                data.indexMap.get(currentSectionTitle).add(sectionPositionCounter);
                            }
                            sectionPositionCounter++;
                        }
                        // A full row is stored and a new one begun, and the new row's index is
                        // added to the current section's positions.
                        if (section.position > 0) {
                            section.items.add(movie);
                            section.position--;
                        } else {
                            data.items.add(section);
                            section = new CollectionItem(threshold);
                            section.items.add(movie);
                            section.position--;
                            if (data.indexMap.containsKey(currentSectionTitle)) {
                                data.indexMap.get(currentSectionTitle).add(sectionPositionCounter);
                            }
                            sectionPositionCounter++;
                        }
                        positionCounter++;
                    } while (cursor.moveToNext());
                    // The last open row is stored after the loop; with a non-empty cursor it holds
                    // at least one item.
                    data.items.add(section);
                } else {
                    // Untextured wall
                    MovieDatabase.SortOption currentSort = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));
                    boolean DontUseSortTitle = AppSettings.getInstance().getPreferences().getBoolean("DontUseSortTitleSetting", false);
                    boolean PreferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);

                    // Untextured row width: 3 by default, 5 on tablets; with gridSwitch 2 it is 8
                    // on tablets and 3 on phones.
                    int threshold = 3;
                    String currentSectionTitle = "";
                    if(gridSwitch == 2) {
                        if (getResources().getBoolean(R.bool.isTablet)) {
                            threshold = 8;
                        } else {
                            threshold = 3;
                        }
                    } else {
                        if (getResources().getBoolean(R.bool.isTablet)) {
                            threshold = 5;
                        }
                    }
                    int sectionPositionCounter = 0;

                    cursor.moveToPosition(0);
                    do {
                        data.titles.add(cursor.getString(cursor.getColumnIndex("_id")));

                        MovieRef movie = new MovieRef();
                        movie.index = positionCounter;

                        if (isGroupBoundary(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle)) {
                            if(section != null) {
                                data.items.add(section);
                            }
                            section = new CollectionItem(threshold);
                            section.expanded = true;
                            currentSectionTitle = getSectionTitle(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle);
                            data.sections.add(currentSectionTitle);
                            data.indexMap.put(currentSectionTitle, new ArrayList<>());
                            data.indexMap.get(currentSectionTitle).add(sectionPositionCounter);
                            sectionPositionCounter++;
                        } else if(null == section) {
                            section = new CollectionItem(threshold);
                            if (data.indexMap.containsKey(currentSectionTitle)) {
                                data.indexMap.get(currentSectionTitle).add(sectionPositionCounter);
                            }
                            sectionPositionCounter++;
                        }

                        if (section.position > 0) {
                            section.items.add(movie);
                            section.position--;
                        } else {
                            data.items.add(section);
                            section = new CollectionItem(threshold);
                            section.items.add(movie);
                            section.position--;
                            if (data.indexMap.containsKey(currentSectionTitle)) {
                                data.indexMap.get(currentSectionTitle).add(sectionPositionCounter);
                            }
                            sectionPositionCounter++;
                        }
                        positionCounter++;
                    } while (cursor.moveToNext());
                    data.items.add(section);
                }
            }
        }
        // The walk leaves the cursor on the last row; it is moved back before the first row before
        // the data is handed on.
        cursor.moveToPosition(-1);
        return data;
    }

    @Override
    public int getTitleResId() {
        return R.string.tab_collection;
    }

    @Override
    public boolean isVisibleInDrawer() {
        return true;
    }

    @Override
    public boolean isCustomizable() {
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onItemsQueued(ArrayList<QueueItem> items) {
    }

    @Override
    public void onItemsFailed(ArrayList<QueueItem> items, String message) {
    }

    @Override
    public void onHasItems(boolean isSyncing) {
    }

    @Override
    public void onItemCount(int progress) {
    }

    @Override
    public void onLoadError(String message) {
    }


  /**
   * Click handling for list rows and wall covers. Taps open the details screen, and long presses
   * toggle the item in itemStates and redraw the selection marks. List rows identify the item by
   * cursor columns, wall covers by the id stored in the cover's tag.
   */
  private class ItemClickHandler implements 
      View.OnClickListener,
      android.widget.AdapterView.OnItemClickListener, 
      android.widget.AdapterView.OnItemLongClickListener,
      View.OnLongClickListener {

    @Override
    public void onClick(
        final View view) {
      String movieId = "";
      if (view.getTag() instanceof String) {
        movieId = (String) view.getTag();
      }
      if (!TextUtils.isEmpty(movieId)) {
        openItemDetails(movieId);
      }
    }

    @Override
    public void onItemClick(
        final AdapterView<?> parent,
        final View view,
        final int position,
        final long id) {
      final Cursor c = (Cursor) parent.getItemAtPosition(position);
      final int columnIndex_idIndex = c.getColumnIndex("_id");
      final int columnIndex_is_localIndex = c.getColumnIndex("is_local");
      final int columnIndex_local_idIndex = c.getColumnIndex("local_id");

      final String is_local = c.getString(columnIndex_is_localIndex);
      String movieId;
      // Local rows are keyed by local_id and others by _id.
      if ("1".equals(is_local) ) {
        movieId = c.getString(columnIndex_local_idIndex);
      } else {
        movieId = c.getString(columnIndex_idIndex);
      }
      openItemDetails(movieId);
    }

    @Override
    public boolean onItemLongClick(
        final AdapterView<?> parent,
        final View view,
        final int position,
        final long id) {
      final Cursor c = (Cursor) parent.getItemAtPosition(position);
      final int columnIndex_idIndex = c.getColumnIndex("_id");
      final int columnIndex_is_localIndex = c.getColumnIndex("is_local");
      final int columnIndex_local_idIndex = c.getColumnIndex("local_id");

      final String[] columnNames = c.getColumnNames();

      final HashMap<String,String> item = new HashMap<String,String>();
      for (final String columnName : columnNames) {
        item.put(columnName, c.getString(c.getColumnIndex(columnName)));
      }
      final String is_local = c.getString(columnIndex_is_localIndex);
      String movieId;
      if ("1".equals(is_local) ) {
        movieId = c.getString(columnIndex_local_idIndex);
      } else {
        movieId = c.getString(columnIndex_idIndex);
      }
      // Toggle the selection state of the long-pressed item
      if (TabletCollectionFragment.this.itemStates.containsKey(movieId)) {
        // Deselecting sets visible so the next bind plays the scale-out once; selecting sets
        // active so it pops in once.
        if (TabletCollectionFragment.this.itemStates.get(movieId).selected) {
  	      TabletCollectionFragment.this.itemStates.get(movieId).selected = false;
  	      TabletCollectionFragment.this.itemStates.get(movieId).visible = true;
  	      TabletCollectionFragment.this.itemStates.get(movieId).active = false;
        } else {
  	      TabletCollectionFragment.this.itemStates.get(movieId).selected = true;
  	      TabletCollectionFragment.this.itemStates.get(movieId).visible = false;
  	      TabletCollectionFragment.this.itemStates.get(movieId).active = true;
        }
      } else {
        TabletCollectionFragment.this.itemStates.put(movieId, new ItemSelection(true, true, false));
      }
      refreshSelectionViews();
      return true;
    }

    @Override
    public boolean onLongClick(View view) {
      String movieId = "";
      if (view.getTag() instanceof String) {
        movieId = (String) view.getTag();
      }
      if (TabletCollectionFragment.this.itemStates.containsKey(movieId)) {
        if (TabletCollectionFragment.this.itemStates.get(movieId).selected) {
          TabletCollectionFragment.this.itemStates.get(movieId).selected = false; 
          TabletCollectionFragment.this.itemStates.get(movieId).visible = true;
          TabletCollectionFragment.this.itemStates.get(movieId).active = false;
        } else {
          TabletCollectionFragment.this.itemStates.get(movieId).selected = true; 
          TabletCollectionFragment.this.itemStates.get(movieId).visible = false;
          TabletCollectionFragment.this.itemStates.get(movieId).active = true;
        } 
      } else {
        TabletCollectionFragment.this.itemStates.put(movieId, new ItemSelection(true, true, false));
      }
      refreshSelectionViews();
      return true;
    }

  }

  /**
   * Adapter for the split-screen strip: one cover per cursor row, sized from the shorter screen
   * side so it fits either orientation, with the count taken from titles.
   */
  private class CoverGridAdapter extends CursorAdapter implements CoverLoader.CoverCallback {

    private final int coverWidth;
    private final int coverHeight;

    private final CoverLoader loader;
    private final CollectionData data;

    CoverGridAdapter(Context context, CollectionData data) {
      super(context, data.cursor);
      // Four covers fit across the shorter screen side, with five dividers
      int width = (int)Math.floor((Math.min(
          context.getResources().getDisplayMetrics().widthPixels,
          context.getResources().getDisplayMetrics().heightPixels) -
          context.getResources().getDimension(R.dimen.full_cover_divider) * 5) / 4);
      this.coverWidth = width;
      // Covers are 1.4 times as tall as wide. Example: a shorter side of 800 pixels and a divider
      // of 8 give (800 - 40) / 4 = 190 wide and 266 tall.
      this.coverHeight = (int)(this.coverWidth * 1.4f);
      this.loader = new CoverLoader(CoverLoader.CoverMode.COVER_FOR_WALL_MODE_FLAT_STYLE, context,
                                    this.coverWidth, this.coverHeight);
      this.data = data;
    }

    @Override
    public int getCount() {
      return (this.data == null ? 0 : this.data.titles.size());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      if (cursor == null || cursor.isClosed()) return;
      RelativeLayout container = (RelativeLayout)view.findViewById(R.id.thumb_container);
      int idx = cursor.getColumnIndex("disc_item_type_id");
      String discTypeIdString = cursor.getString(idx);
      MovieDatabase.DiscType discType = MovieDatabase.getInstance().toDiscType(discTypeIdString);
      View backgroundView = container.findViewById(R.id.empty_cover_background);
      RelativeLayout.LayoutParams backLayoutParams = (RelativeLayout.LayoutParams)backgroundView.getLayoutParams();
      backLayoutParams.width = this.coverWidth;
      backLayoutParams.height = this.coverHeight;
      backgroundView.setLayoutParams(backLayoutParams);
      ImageView imageView = (ImageView)container.findViewById(R.id.thumb);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
      layoutParams.width = this.coverWidth;
      // The image fills about 86 percent of the cover height below a top margin of about 12
      // percent. Example: a 266-pixel cover gives an image 229 tall with a 32-pixel margin.
      layoutParams.height = (int)(this.coverHeight * 0.8643);
      layoutParams.setMargins(0, (int)(this.coverHeight * 0.1214), 0, 0);
      imageView.setLayoutParams(layoutParams);
      imageView.setTag(discType);
      imageView.setVisibility(View.INVISIBLE);
      ImageView backView = (ImageView)container.findViewById(R.id.thumb_background);
      RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams)backView.getLayoutParams();
      backParams.width = this.coverWidth;
      backParams.height = this.coverHeight;
      backParams.setMargins(0, 0, 0, 0);
      backView.setLayoutParams(backParams);
      backView.setImageBitmap(null);
      backView.setVisibility(View.INVISIBLE);
      // The previous bitmap is recycled before the loader fills the reused view, and the image is
      // left invisible here.
      CoverBitmaps.recycleViewBitmap(imageView);
      idx = cursor.getColumnIndex("_id");
      String _id = cursor.getString(idx);
      RelativeLayout.LayoutParams containerParams =
          new RelativeLayout.LayoutParams(this.coverWidth, this.coverHeight);
      container.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.backgroundColor));
      container.setLayoutParams(containerParams);
      container.setTag(_id);
      int padding = (int)getResources().getDimension(R.dimen.content_horizontal_tiny_margin);
      container.setPadding(padding, padding, padding, padding);
      container.setClickable(true);
      idx = cursor.getColumnIndex("is_local");
      String is_local = cursor.getString(idx);
      String movieId;
      // The cover loads by local_id for local rows and by _id otherwise, while the container tag
      // always holds _id.
      if ("1".equals(is_local)) {
        idx = cursor.getColumnIndex("local_id");
      } else {
        idx = cursor.getColumnIndex("_id");
      }
      movieId = cursor.getString(idx);
      this.loader.load(container, movieId);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return LayoutInflater.from(context).inflate(R.layout.collection_item_split_view, parent, false);
    }

    @Override
    public void onStart() {
      if (this.loader != null) this.loader.defer();
    }

    @Override
    public void onFinish() {
      if (this.loader != null) this.loader.resumeWorker();
    }

    @Override
    public void onDelay(int millis) {
      if (this.loader != null) this.loader.suspendFor(millis);
    }

    @Override
    public void onPauseLoading() {
      if (this.loader != null) this.loader.pauseWorker();
    }

    @Override
    public void onStop() {
      if (this.loader != null) this.loader.release();
    }

  }
 // CoverGridAdapter

  private class CoverFlowAdapter extends CursorAdapter implements CoverLoader.CoverCallback {

    /**
     * CoverFlowAdapter draws the landscape phone cover flow: each list item is a column of up to
     * three covers taken from one CollectionItem of the phone layout in buildSections.
     */
    private final int coverWidth;
    private final int coverHeight;

    private final CoverLoader loader;
    private final CollectionData data;

    CoverFlowAdapter(Context context, CollectionData data) {
      super(context, data.cursor);
      // Cover height is a third of the shorter screen side, adjusted by the window's status bar
      // and content top. Example: a side of 720, a status bar of 24 and a content top of 80 give
      // top = -56 and a height of (720 + 56) / 3 = 258, so covers 184 wide.
      int bestSize = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
      Rect r = new Rect();
      Window window = ((Activity)context).getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(r);
      int statusBarHeight = r.top;
      int actionBarHeight = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
      int top = (actionBarHeight - statusBarHeight) * -1;
      // Three covers are stacked in each column
      int height = (int)Math.floor((bestSize - top) / 3);
      this.coverHeight = height;
      this.coverWidth = (int)(this.coverHeight / 1.4f);
      this.loader = new CoverLoader(CoverLoader.CoverMode.COVER_FOR_TITLES_FLOW_STYLE, context, this.coverWidth, this.coverHeight);
      this.data = data;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      if (this.data == null || cursor == null || cursor.isClosed()) return;
      // The cursor position is used as the row index into data.items, and bindCoverItem then moves
      // the cursor to each cover's own row.
      int position = cursor.getPosition();
      CollectionItem item = this.data.items.get(position);
      for (int i = 0; i < 3; i++) {
        View innerView = view.findViewById(100500 + i);
        if (i < item.items.size()) {
          this.bindCoverItem(context, cursor, innerView, item, i);
          View container = innerView.findViewById(R.id.thumb_container);
          container.setClickable(true);
          innerView.setVisibility(View.VISIBLE);
        } else {
          View container = innerView.findViewById(R.id.thumb_container);
          container.setClickable(false);
          innerView.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public int getCount() {
      return (this.data == null ? 0 : this.data.items.size());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LinearLayout view = new LinearLayout(context);
      LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
      viewParams.setMargins(0, 0, 0, 0);
      view.setLayoutParams(viewParams);
      view.setOrientation(LinearLayout.VERTICAL);
      view.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.transparentColor));
      for (int i = 0; i < 3; i++) {
        View innerView = newCoverItemView(context, view, i);
        view.addView(innerView);
      }
      LinearLayout innerLayout = new LinearLayout(context);
      innerLayout.setOrientation(LinearLayout.VERTICAL);
      AbsListView.LayoutParams innerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
      innerLayout.setLayoutParams(innerParams);
      innerLayout.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.transparentColor));
      return view;
    }

    @Override
    public void onStart() {
      if (this.loader != null) this.loader.defer();
    }

    @Override
    public void onFinish() {
      if (this.loader != null) this.loader.resumeWorker();
    }

    @Override
    public void onDelay(int millis) {
      if (this.loader != null) this.loader.suspendFor(millis);
    }

    @Override
    public void onPauseLoading() {
      if (this.loader != null) this.loader.pauseWorker();
    }

    @Override
    public void onStop() {
      if (this.loader != null) this.loader.release();
    }

    // Each cover of a column gets the id 100500 + its index, so bindView can find it
    private View newCoverItemView(Context context, ViewGroup parent, int id) {
      LayoutInflater inflater = LayoutInflater.from(context);
      View innerView = inflater.inflate(R.layout.collection_item_titleflow, parent, false);
      View view = innerView.findViewById(R.id.item);
      view.setId(100500 + id);
      return innerView;
    }

    /**
     * Same sizing, recycling and loading as the split-screen cover, for the cover at index id of
     * the column.
     */
    private void bindCoverItem(Context context, Cursor cursor, View view, CollectionItem item, int id) {
      RelativeLayout container = (RelativeLayout)view.findViewById(R.id.thumb_container);
      if (container == null) return;
      MovieRef ref = item.items.get(id);
      cursor.moveToPosition(ref.index);

      int idx = cursor.getColumnIndex("disc_item_type_id");
      String discTypeIdString = cursor.getString(idx);
      MovieDatabase.DiscType discType = MovieDatabase.getInstance().toDiscType(discTypeIdString);
      ImageView imageView = (ImageView)container.findViewById(R.id.thumb);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
      layoutParams.width = this.coverWidth;
      layoutParams.height = (int)(this.coverHeight * 0.8643);
      layoutParams.setMargins(0, (int)(this.coverHeight * 0.1214), 0, 0);
      imageView.setLayoutParams(layoutParams);
      imageView.setTag(discType);
      imageView.setVisibility(View.INVISIBLE);

      ImageView backView = (ImageView)container.findViewById(R.id.thumb_background);
      RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams)backView.getLayoutParams();
      backParams.width = this.coverWidth;
      backParams.height = this.coverHeight;
      backParams.setMargins(0, 0, 0, 0);
      backView.setLayoutParams(backParams);
      backView.setImageBitmap(null);
      backView.setVisibility(View.INVISIBLE);
      CoverBitmaps.recycleViewBitmap(imageView);

      idx = cursor.getColumnIndex("_id");
      String _id = cursor.getString(idx);
      RelativeLayout.LayoutParams containerParams =
          new RelativeLayout.LayoutParams(this.coverWidth, this.coverHeight);
      container.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.toolbarColor));
      container.setLayoutParams(containerParams);
      container.setTag(_id);
      container.setClickable(true);
      idx = cursor.getColumnIndex("is_local");
      String movieId;
      String is_local = cursor.getString(idx);
      if ("1".equals(is_local)) {
        idx = cursor.getColumnIndex("local_id");
      } else {
        idx = cursor.getColumnIndex("_id");
      }
      movieId = cursor.getString(idx);
      loader.load(container, movieId);
    }

  }

    private boolean enabled = false;

    private Menu menu = null;


    /**
     * Adapter for textured walls: each list item is one CollectionItem row drawn on a shelf, with
     * a section header above rows that open a section. It also answers SectionIndexer queries from
     * CollectionData, whose positions here are row indices.
     */
    private class TexturedCoverWallAdapter extends CursorAdapter implements CoverLoader.CoverCallback, SectionIndexer {

        private TabletCollectionFragment owner = null;

        private final Context context;
        private final CollectionData data;
        private final ShelfTheme theme;
        private final ItemClickHandler clickHandler;
        private final int columnCount;
        private final int coverWidth;
        private final int coverHeight;

        private ArrayList<CoverViewHolder> holders = new ArrayList<>();

        private final CoverLoader coverDrawer;

        TexturedCoverWallAdapter(Context context,
                         CollectionData data,
                         ItemClickHandler clickHandler,
                         ShelfTheme theme,
                         int orientation){
            super(context, data.cursor);
            this.context = context;
            this.data = data;
            this.theme = theme;
            this.clickHandler = clickHandler;

            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

            int startSize = Math.min(screenWidth, screenHeight);
            int endSize = Math.max(screenWidth, screenHeight);
            float divider = context.getResources().getDimension(R.dimen.full_cover_divider);

            // Columns and cover size depend on orientation, and in landscape the longer side is
            // divided. Example: a tablet in landscape with a longer side of 1280 and a divider of
            // 10 gives (1280 - 90) / 8 = 148 wide and 207 tall.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                this.columnCount = context.getResources().getBoolean(R.bool.isTablet)
                        ? 8
                        : 5;

                coverWidth = (int)Math.floor((endSize - (columnCount + 1) * divider) / columnCount);
                coverHeight = (int)(coverWidth * 1.4f);
            } else {
                columnCount = context.getResources().getBoolean(R.bool.isTablet) ? 5 : 4;
                coverWidth = (int)Math.floor((startSize - (columnCount + 1) * divider) / columnCount);
                coverHeight = (int)(coverWidth * 1.4f);
            }

            coverDrawer = new CoverLoader(
                    CoverLoader.CoverMode.COVER_FOR_WALL_MODE_SHELF_STYLE,
                    context,
                    coverWidth,
                    coverHeight);

        }

        @Override
        public void onStart(){
            if (coverDrawer != null) {
                coverDrawer.defer();
            }
        }

        @Override
        public void onPauseLoading(){
            if (coverDrawer != null) {
                coverDrawer.pauseWorker();
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (data == null || cursor == null || cursor.isClosed())
                return;

            int position = cursor.getPosition();
            // The cursor position is the row index. The row may hold fewer items than columnCount,
            // and empty slots are hidden and made unclickable.
            CollectionItem row = data.items.get(position);

            for (int i = 0; i < columnCount; i++) {
                View slot = view.findViewById(100500 + i);
                if (i < row.items.size()) {
                    bindCoverSlot(cursor, view, slot, row, i);
                    slot.findViewById(R.id.thumb_container).setClickable(true);
                    slot.setVisibility(View.VISIBLE);
                } else {
                    slot.findViewById(R.id.thumb_container).setClickable(false);
                    slot.setVisibility(View.GONE);
                }
            }

            // Shelf images are cleared before being set, so reused views of other themes keep
            // none.
            ImageView shelfBottom = (ImageView)view.findViewById(R.id.shelf_bottom_view);
            if (shelfBottom != null) {
                shelfBottom.setBackground(null);
                switch (theme) {
                    case GRAY:
                        shelfBottom.setBackgroundResource(R.drawable.shelf_buttom);
                        break;
                    case WOODEN:
                        shelfBottom.setBackgroundResource(R.drawable.wooden_shelf_buttom);
                        break;
                    default:
                        break;
                }
            }

            TextView separator = (TextView)view.findViewById(R.id.shelf_separator);
            if (separator != null) {
                separator.setBackground(null);
                switch (theme) {
                    case GRAY:
                        separator.setBackgroundResource(R.drawable.shelf_section);
                        break;
                    case WOODEN:
                        separator.setBackgroundResource(R.drawable.wooden_shelf_section);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStop(){
            if (coverDrawer != null) {
                coverDrawer.release();
            }
        }

        @Override
        public void onFinish() {
            if (coverDrawer != null) {
                coverDrawer.resumeWorker();
            }
        }

        /**
         * Replays the selection state on every cover bound so far, consuming the one-shot flags as
         * bindCoverSlot does.
         */
        public void animateCovers() {
            if (owner == null)
                return;

            for (CoverViewHolder holder : holders) {

                ItemSelection itemState = owner.getItemState(holder.coverId);
                if (itemState.selected && itemState.active) {
                    itemState.active = false;

                    holder.selectionMark.startAnimation(AnimationFactory.popIn(holder.selectionMark));
                } else if (itemState.selected && !itemState.active) {
                    holder.selectionMark.startAnimation(AnimationFactory.scaleInShow(holder.selectionMark));
                } else if (!itemState.selected && itemState.visible) {
                    itemState.visible = false;

                    holder.selectionMark.startAnimation(AnimationFactory.scaleOutHide(holder.selectionMark));
                } else if (!itemState.selected && !itemState.active) {
                    holder.selectionMark.startAnimation(AnimationFactory.hideInstantly(holder.selectionMark));
                }
            }
        }

        @Override
        public int getCount(){
            return null == data ? 0 : data.items.size();
        }

        /**
         * Sections past the end map to the last one; the result is the first row of the section.
         */
        @Override
        public int getPositionForSection(int i) {
            if (data == null ||
                    data.sections.size() == 0 ||
                    data.indexMap.size() == 0)
                return 0;

            if (data.sections.size() <= i) {
                String key = data.sections.get(data.sections.size() - 1);
                return data.indexMap.get(key).get(0);
            }

            String key = data.sections.get(i);
            return data.indexMap.get(key).get(0);
        }

        /**
         * Searches every section's row list, so each call is linear in the number of rows; a row
         * in no list maps to section 0.
         */
        @Override
        public int getSectionForPosition(int i) {
            if (data == null ||
                    data.sections.size() == 0 ||
                    data.indexMap.size() == 0)
                return 0;

            for (Map.Entry<String, ArrayList<Integer>> entry : data.indexMap.entrySet()) {
                if (entry.getValue().contains(i)) {
                    return data.sections.indexOf(entry.getKey());
                }
            }

            return 0;
        }

        @Override
        public Object[] getSections() {
            if (data == null)
                return new String[0];

            return data.sections.toArray();
        }

        /**
         * Builds a vertical item with a section separator on top, then a shelf layout holding the
         * row of covers and the shelf bottom image placed below the row.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

            // The row sits half a divider in from each side and a vertical margin down from the
            // top of the shelf.
            int itemVerticalMargin = (int)context.getResources().getDimension(R.dimen.collection_wall_mode_shelf_style_items_vertical_margin);
            float divider = context.getResources().getDimension(R.dimen.full_cover_divider);
            float halfDivider = context.getResources().getDimension(R.dimen.half_full_cover_divider);

            LinearLayout layoutElement = new LinearLayout(context);
            RelativeLayout.LayoutParams layoutElementLP = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutElementLP.setMargins(
                    (int)halfDivider,
                    itemVerticalMargin,
                    (int)halfDivider,
                    0);
            layoutElementLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutElementLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutElement.setLayoutParams(layoutElementLP);
            layoutElement.setId(R.id.items_row_view);
            layoutElement.setOrientation(LinearLayout.HORIZONTAL);
            layoutElement.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.transparentColor));

            for(int i=0; i<columnCount; i++){
                View coverItem = createCoverItem(context, layoutElement, i);
                layoutElement.addView(coverItem);
            }

            ViewGroup adapterElement = new LinearLayout(context);
            ((LinearLayout)adapterElement).setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adapterElement.setLayoutParams(params);
            adapterElement.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.transparentColor));

            RelativeLayout shelfElement = new RelativeLayout(context);
            LinearLayout.LayoutParams shelfElementLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            shelfElement.setLayoutParams(shelfElementLP);

            shelfElement.addView(createShelfBottom(context));
            shelfElement.addView(layoutElement);

            adapterElement.addView(createSectionSeparator(adapterElement));
            adapterElement.addView(shelfElement);

            return adapterElement;
        }

        @Override
        public void onDelay(int milliseconds) {
            if (coverDrawer != null) {
                coverDrawer.suspendFor(milliseconds);
            }
        }

        public void setOwner(TabletCollectionFragment owner) {
            this.owner = owner;
        }

        private View createCoverItem(Context context, ViewGroup parent, int idx){

            LayoutInflater inflater = LayoutInflater.from(context);
            View result = inflater.inflate(R.layout.collection_item_shelf_wall, parent, false);
            // slot ids are offset by index so bindView can find each slot
            result.findViewById(R.id.item)
                    .setId(100500 + idx);
            result.findViewById(R.id.thumb_container)
                    .setOnClickListener(clickHandler);
            result.findViewById(R.id.thumb_container)
                    .setOnLongClickListener(clickHandler);

            // Each slot's tag holds its holder, so bindCoverSlot can reach the selection mark.
            CoverViewHolder holder = new CoverViewHolder();
            holder.selectionMark = (ImageView)result.findViewById(R.id.selection_mark);
            result.setTag(holder);

            return result;
        }

        private View createShelfBottom(Context context){
            ImageView shelfBottom = new ImageView(this.context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.BELOW, R.id.items_row_view);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            int itemVerticalMargin = (int)context.getResources().getDimension(R.dimen.collection_wall_mode_shelf_style_items_vertical_margin);

            // The negative top margin pulls the shelf bottom up by the items' vertical margin,
            // under the covers.
            params.setMargins(0, -1 * itemVerticalMargin, 0, 0);
            shelfBottom.setLayoutParams(params);
            shelfBottom.setId(R.id.shelf_bottom_view);

            return shelfBottom;
        }

        private View createSectionSeparator(ViewGroup parent){
            LayoutInflater inflater = LayoutInflater.from(context);
            TextView sectionSeparator = (TextView)inflater.inflate(R.layout.collection_shelf_wall_section_separator, parent, false);
            sectionSeparator.setId(R.id.shelf_separator);

            return sectionSeparator;
        }

        private void bindCoverSlot(Cursor cursor, View parent, View slot, CollectionItem root, int index){
            RelativeLayout cover = (RelativeLayout)slot.findViewById(R.id.thumb_container);
            if (null == cover)
                return;

            int indexInCursor = root.items.get(index).index;
            cursor.moveToPosition(indexInCursor);

            // The first slot binds the row's header; bindSortText hides it unless the row opens a
            // section.
            if (index == 0) {
                TextView separator = (TextView)parent.findViewById(R.id.shelf_separator);
                TabletCollectionFragment.this.bindSortText(cursor, separator, root.expanded);
            }

            String diskTypeId = cursor.getString(cursor.getColumnIndex("disc_item_type_id"));
            MovieDatabase.DiscType diskType = MovieDatabase.getInstance().toDiscType(diskTypeId);

            // The cover frame follows the disc type, with DVD as the default.
            switch(diskType){
                case HD_DVD:
                    cover.setBackground(coverDrawer.getHdDvdDrawable());
                    break;
                case BLU_RAY:
                    cover.setBackground(coverDrawer.getBlurayDrawable());
                    break;
                case _4K_ULTRA_HD:
                    cover.setBackground(coverDrawer.getUltraHdDrawable());
                    break;
                default:
                    cover.setBackground(coverDrawer.getDvdDrawable());
                    break;
            }

            String lent = cursor.getString(cursor.getColumnIndex("_lent_to"));
            slot.findViewById(R.id.out_mark)
                    .setVisibility(TextUtils.isEmpty(lent) ? View.INVISIBLE : View.VISIBLE);

            String id = cursor.getString(cursor.getColumnIndex("_id"));

            cover.setLayoutParams(new RelativeLayout.LayoutParams(coverWidth, coverHeight));
            cover.setTag(id);
            cover.setClickable(true);
            cover.setVisibility(View.VISIBLE);
            // Covers load by local_id for local rows, while the tag keeps _id, which the
            // long-press handler uses as the selection key.
            String keyName = "1".equals(cursor.getString(cursor.getColumnIndex("is_local")))
                    ? "local_id"
                    : "_id";
            String coverId = cursor.getString(cursor.getColumnIndex(keyName));

            coverDrawer.load(cover, coverId, diskType);

            TextView title = (TextView)slot.findViewById(com.facebook.R.id.title);
            String titleField =
                AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false) ?
                    "original_title" :
                    "title";
            title.setText(cursor.getString(cursor.getColumnIndex(titleField)));
            title.setVisibility(View.VISIBLE);

            CoverViewHolder holder = (CoverViewHolder)slot.getTag();
            // The mark starts invisible and then follows the item's state; ItemSelection describes
            // which flags are consumed.
            holder.selectionMark.setVisibility(View.INVISIBLE);
            holder.coverId = id;

            if (owner != null) {

                ItemSelection itemState = owner.getItemState(id);
                if (itemState.selected && itemState.active) {
                    itemState.active = false;

                    holder.selectionMark.startAnimation(AnimationFactory.popIn(holder.selectionMark));
                } else if (itemState.selected && !itemState.active) {
                    holder.selectionMark.startAnimation(AnimationFactory.scaleInShow(holder.selectionMark));
                } else if (!itemState.selected && itemState.visible) {
                    itemState.visible = false;

                    holder.selectionMark.startAnimation(AnimationFactory.scaleOutHide(holder.selectionMark));
                } else if (!itemState.selected && !itemState.active) {
                    holder.selectionMark.startAnimation(AnimationFactory.hideInstantly(holder.selectionMark));
                }
            }
            // Each holder is kept once, so animateCovers can reach every bound slot; the list is
            // not cleared when views are reused.
            if (!holders.contains(holder)){
                holders.add(holder);
            }
        }

        private class CoverViewHolder {
            private String coverId = "";
            private ImageView selectionMark = null;
        }
    }

    private TextView messageView = null;


    /**
     * Adapter for the flat wall: like the textured wall but with plain rows, box-set shadows and a
     * separator whose top margin depends on the position.
     */
    private class CoverWallAdapter extends CursorAdapter implements CoverLoader.CoverCallback, SectionIndexer {

        private TabletCollectionFragment parentView = null;
        private ArrayList<CoverViewHolder> holders = new ArrayList<>();

        private final Context context;
        private final CollectionData data;
        private final ItemClickHandler clickHandler;
        private final int columnCount;
        private final int coverWidth;
        private final int coverHeight;
        private final CoverLoader coverDrawer;

        CoverWallAdapter(Context _context, CollectionData _data, ItemClickHandler _clickHandler, int orientation) {
            super(_context, _data.cursor);
            context = _context;
            data = _data;
            clickHandler = _clickHandler;

            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
            int screenWidth = Math.min(widthPixels, heightPixels);
            int screenHeight = Math.max(widthPixels, heightPixels);
            float coverDividerSize = context.getResources().getDimension(R.dimen.full_cover_divider);
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columnCount = context.getResources().getBoolean(R.bool.isTablet) ? 8 : 3;
                // Example: a phone in portrait with a shorter side of 720 and a divider of 12
                // gives (720 - 48) / 3 = 224 wide and 313 tall.
                coverWidth = (int)Math.floor((screenHeight - coverDividerSize * ((float) (columnCount + 1))) / columnCount);
                coverHeight = (int)(1.4F * coverWidth);
            } else {
                columnCount = context.getResources().getBoolean(R.bool.isTablet) ? 5 : 3;
                coverWidth = (int)Math.floor((screenWidth - coverDividerSize * ((float) (columnCount + 1))) / columnCount);
                coverHeight = (int)(1.4F * coverWidth);
            }
            coverDrawer = new CoverLoader(CoverLoader.CoverMode.COVER_FOR_WALL_MODE_FLAT_STYLE, context, coverWidth, coverHeight);
        }

        @Override
        public void onStart() {
            if(coverDrawer != null) coverDrawer.defer();
        }

        @Override
        public void onPauseLoading() {
            if(coverDrawer != null) coverDrawer.pauseWorker();
        }

        @Override
        public void bindView(View itemView, Context context, Cursor cursor) {
            if (data == null || cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
                return;
            }
            CollectionItem item = data.items.get(cursor.getPosition());
            for (int i = 0; i < columnCount; i ++) {
                View childItem = itemView.findViewById(100500 + i);
                if (i < item.items.size()) {
                    bindCoverItem(context, cursor, itemView, childItem, item, i);
                    childItem.findViewById(R.id.thumb_container).setClickable(true);
                    childItem.setVisibility(View.VISIBLE);
                } else {
                    childItem.findViewById(R.id.thumb_container).setClickable(false);
                    childItem.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFinish() {
            if(coverDrawer != null) coverDrawer.resumeWorker();
        }

        @Override
        public void onStop() {
            if(coverDrawer != null) coverDrawer.release();
        }

        public void animateCovers() {
            if (parentView == null) {
                return;
            }
            for (CoverViewHolder holder : holders) {
                ItemSelection state = parentView.getItemState(holder.coverId);
                if (state.selected && state.active) {
                    state.active = false;
                    holder.selectionMark.startAnimation(AnimationFactory.popIn(holder.selectionMark));
                } else if (state.selected && !state.active) {
                    holder.selectionMark.startAnimation(AnimationFactory.scaleInShow(holder.selectionMark));
                } else if (!state.selected && state.visible) {
                    state.visible = false;
                    holder.selectionMark.startAnimation(AnimationFactory.scaleOutHide(holder.selectionMark));
                } else if (!state.selected && !state.active) {
                    holder.selectionMark.startAnimation(AnimationFactory.hideInstantly(holder.selectionMark));
                }
            }
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.items.size();
        }

        @Override
        public int getPositionForSection(int section) {
            if (data == null || data.sections.size() == 0 || data.indexMap.size() == 0) {
                return 0;
            }
            if (data.sections.size() <= section) {
                String sectionName = data.sections.get(data.sections.size() - 1);
                return data.indexMap.get(sectionName).get(0);
            } else {
                String sectionName = data.sections.get(section);
                return data.indexMap.get(sectionName).get(0);
            }
        }

        @Override
        public int getSectionForPosition(int position) {
            if (data == null || data.sections.size() == 0 || data.indexMap.size() == 0) {
                return 0;
            }
            for (Map.Entry<String, ArrayList<Integer>> e : data.indexMap.entrySet()) {
                ArrayList<Integer> list = e.getValue();
                if (list.contains(position)) {
                    return data.sections.indexOf(e.getKey());
                }
            }
            return 0;
        }

        @Override
        public Object[] getSections() {
            if (data == null) {
                return new String[] {};
            } else {
                return data.sections.toArray();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            int coverDividerSize = (int)context.getResources().getDimension(R.dimen.full_cover_divider);
            int halfCoverDividerSize = (int)context.getResources().getDimension(R.dimen.half_full_cover_divider);
            LinearLayout resultView = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(halfCoverDividerSize, 0, halfCoverDividerSize, coverDividerSize);
            resultView.setLayoutParams(params);
            resultView.setOrientation(LinearLayout.HORIZONTAL);
            resultView.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.transparentColor));
            for (int i = 0; i < columnCount; i ++) {
                resultView.addView(createCoverItem(context, resultView, i));
            }
            LinearLayout vertLayout = new LinearLayout(context);
            vertLayout.setOrientation(LinearLayout.VERTICAL);
            vertLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            vertLayout.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.transparentColor));
            vertLayout.addView(createSectionSeparator(vertLayout));
            vertLayout.addView(resultView);
            return vertLayout;
        }

        @Override
        public void onDelay(int delay) {
            if(coverDrawer != null) coverDrawer.suspendFor(delay);
        }

        public void setOwner(TabletCollectionFragment _owner) {
            parentView = _owner;
        }

        private View createCoverItem(Context context, ViewGroup root, int offset) {
            View resultView = LayoutInflater.from(context).inflate(R.layout.collection_item_flat_wall, root, false);
            // Each cover in a row gets id 100500 + column so bindView can find it again
            resultView.findViewById(R.id.item).setId(100500 + offset);
            resultView.findViewById(R.id.thumb_container).setOnClickListener(clickHandler);
            resultView.findViewById(R.id.thumb_container).setOnLongClickListener(clickHandler);

            CoverViewHolder holder = new CoverViewHolder();
            holder.selectionMark = (ImageView)resultView.findViewById(R.id.selection_mark);
            resultView.setTag(holder);

            float coverDividerSize = this.context.getResources().getDimension(R.dimen.full_cover_divider);
            float coverShadowWidth = this.context.getResources().getDimension(R.dimen.collection_list_item_flat_mode_box_sets_shadow_width);
            // Covers after the first get a left margin equal to the divider minus the box-set
            // shadow width.
            if (offset > 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins((int)(coverDividerSize - coverShadowWidth), 0, 0, 0);
                resultView.setLayoutParams(params);
            }
            return resultView;
        }

        private View createSectionSeparator(ViewGroup root) {
            TextView separator = (TextView) LayoutInflater.from(context).inflate(R.layout.collection_section_separator, root, false);
            separator.setId(R.id.shelf_separator);
            return separator;
        }

        private void bindCoverItem(Context context, Cursor cursor, View itemView, View rowView, CollectionItem item, int offset) {
            RelativeLayout containerView = (RelativeLayout) rowView.findViewById(R.id.thumb_container);
            if (containerView == null) {
                return;
            }

            cursor.moveToPosition(item.items.get(offset).index);
            String discTypeKey = cursor.getString(cursor.getColumnIndex("disc_item_type_id"));
            MovieDatabase.DiscType discType = MovieDatabase.getInstance().toDiscType(discTypeKey);

            ImageView thumbView = (ImageView) containerView.findViewById(R.id.thumb);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
            params.width = coverWidth;
            params.height = (int)(coverHeight * 0.8643);
            params.setMargins(0, (int)(coverHeight * 0.1214), 0, 0);
            thumbView.setLayoutParams(params);

            thumbView.setTag(discType);
            thumbView.setVisibility(View.INVISIBLE);

            ImageView backView = (ImageView) containerView.findViewById(R.id.thumb_background);
            params = (RelativeLayout.LayoutParams) backView.getLayoutParams();
            params.width = coverWidth;
            params.height = coverHeight;
            params.setMargins(0, 0, 0, 0);
            backView.setLayoutParams(params);
            backView.setImageBitmap(null);
            backView.setVisibility(View.INVISIBLE);

            CoverBitmaps.recycleViewBitmap(thumbView);

            String id = cursor.getString(cursor.getColumnIndex("_id"));

            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(coverWidth, coverHeight);
            containerView.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.toolbarColor));
            containerView.setLayoutParams(rowLayoutParams);
            containerView.setTag(id);
            containerView.setClickable(true);

            String coverId = "1".equals(cursor.getString(cursor.getColumnIndex("is_local"))) ? cursor.getString(cursor.getColumnIndex("local_id")) : cursor.getString(cursor.getColumnIndex("_id"));
            coverDrawer.load(containerView, coverId);

            // The shadow is sized to the cover in both branches, so a reused view has the right
            // height when it later shows one.
            ImageView boxSetShadow = (ImageView) rowView.findViewById(R.id.box_set_shadow);
            if ("1".equals(cursor.getString(cursor.getColumnIndex("is_box_set")))) {
                boxSetShadow.getLayoutParams().height = coverHeight;
                boxSetShadow.setVisibility(View.VISIBLE);
            } else {
                boxSetShadow.getLayoutParams().height = coverHeight;
                boxSetShadow.setVisibility(View.INVISIBLE);
            }

            String lentTo = cursor.getString(cursor.getColumnIndex("_lent_to"));
            rowView.findViewById(R.id.out_mark).setVisibility(!TextUtils.isEmpty(lentTo) ? View.VISIBLE : View.INVISIBLE);

            if (offset == 0) {
                TextView textView = (TextView) itemView.findViewById(R.id.shelf_separator);

                ViewGroup.MarginLayoutParams separatorParams = (ViewGroup.MarginLayoutParams)textView.getLayoutParams();
                // The header gets no top margin when the cover's cursor row is 0, the top of the
                // list, and a divider elsewhere; a divider always sits below it.
                separatorParams.setMargins(0,
                    (int)((cursor.getPosition() == 0 ? 1 : 0) != 0 ? 0 : context.getResources().getDimension(R.dimen.full_cover_divider)),
                    0,
                    (int)context.getResources().getDimension(R.dimen.full_cover_divider)
                );
                textView.setLayoutParams(separatorParams);

                bindSortText(cursor, textView, item.expanded);
            }

            boolean preferOriginal = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);
            String title = cursor.getString(cursor.getColumnIndex(preferOriginal ? "original_title" : "title"));
            TextView titleView = (TextView)rowView.findViewById(R.id.full_cover_title);
            titleView.getLayoutParams().width = coverWidth;
            titleView.setText(title);

            CoverViewHolder holder = (CoverViewHolder) rowView.getTag();
            holder.selectionMark.setVisibility(View.INVISIBLE);
            holder.coverId = id;
            if (parentView != null) {
                ItemSelection state = parentView.getItemState(id);
                // Same selection-mark rules as the other adapters, written with shorter
                // conditions.
                if (state.selected && state.active) {
                    state.active = false;
                    holder.selectionMark.startAnimation(AnimationFactory.popIn(holder.selectionMark));
                } else if (state.selected) {
                    holder.selectionMark.startAnimation(AnimationFactory.scaleInShow(holder.selectionMark));
                } else if (state.visible) {
                    state.visible = false;
                    holder.selectionMark.startAnimation(AnimationFactory.scaleOutHide(holder.selectionMark));
                } else if (!state.active) {
                    holder.selectionMark.startAnimation(AnimationFactory.hideInstantly(holder.selectionMark));
                }
            }
            if (!holders.contains(holder)) {
                holders.add(holder);
            }
        }

        private class CoverViewHolder {
            private String coverId = "";
            private ImageView selectionMark = null;
        }
    } // End of CoverWallAdapter

	/**
	 * Adapter for both list modes: one row per cursor row with a poster, a header when the row
	 * starts a group, and four text fields chosen by settings for movies, series and other items.
	 * bigItems selects the tablet big-list layout and poster size.
	 */
	private class CollectionCursorAdapter extends CursorAdapter implements CoverLoader.CoverCallback, SectionIndexer {
		private  class ViewHolder {
			public  TextView titleView;
			public  TextView subtitleView;
			public ImageView posterView;
			public View rowView;
			public ImageView diskTypeView;
			public TextView collectionNumView;
			public TextView durationView;
			public TextView genreView;
			public TextView countryView;
			public CharArrayBuffer titleBuffer = new CharArrayBuffer(128);
			public ImageView iconView = null;
			public String cachedText = "";
			public View itemShadowView = null;
			public View contentView = null;
			public View detailView = null;
		}

		// Per row: 1 = starts a section, 2 = does not, 0 = not yet computed
		private int[] columnIndexes;

		/**
		 * Setting names for the four text fields and their separators for items that are neither
		 * movies nor series; loadRowLabels fills them.
		 */
		private String upperRow1;

		private String separator1;

		private String upperRow2;

		private String lowerRow1;

		private String separator2;

		private String lowerRow2;

		/**
		 * The same settings for series.
		 */
		private String serieUpperRow1;

		private String serieSeparator1;

		private String serieUpperRow2;

		private String serieLowerRow1;

		private String serieSeparator2;

		private String serieLowerRow2;

		/**
		 * The same for movies, which have no separator settings of their own and use separator1
		 * and separator2.
		 */
		private String movieUpperRow1;

		private String movieUpperRow2;

		private String movieLowerRow1;

		private String movieLowerRow2;

		private final CharArrayBuffer lentToBuffer = new CharArrayBuffer(128);

		private Context context = null;

		/**
		 * Every poster view created by newView, so onStop can recycle their bitmaps.
		 */
		private ArrayList<ImageView> coverViews = new ArrayList<ImageView>();

		private CoverLoader coverDrawer = null;

		private CollectionData data = null;

		private TabletCollectionFragment owner = null;

		/**
		 * Holders bound so far, walked by updateSelectionMarks and animateCovers.
		 */
		private ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();

		private final boolean bigItems;

		private boolean preferOriginalTitle;

		private HashMap<String, String> groupNames;


		CollectionCursorAdapter(Context context, CollectionData data, boolean bigItems, HashMap<String, String> genreNames, HashMap<String, String> groupNames) {
			super(context, data.cursor);
			this.context = context;
			this.data = data;
			this.bigItems = bigItems;
			preferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);
			this.genreNames = genreNames;
			this.groupNames = groupNames;
			// Sizes the header cache to the cursor and loads the row settings; both need an open
			// cursor.
			resetCursor(data.cursor);
			int width = (int) (this.context.getResources().getDimension(bigItems ? R.dimen.tablet_big_list_item_thumb_image_width : R.dimen.list_item_thumb_image_width));
			int height = (int) (this.context.getResources().getDimension(bigItems ? R.dimen.tablet_big_list_item_thumb_image_height : R.dimen.list_item_thumb_image_height));
			this.coverDrawer = new CoverLoader(CoverLoader.CoverMode.COVER_FOR_LIST_MODE, this.context, width, height);
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			// The cache grows when the cursor has more rows than when it was sized, discarding its
			// entries.
			if (cursor.getCount() > columnIndexes.length) {
				columnIndexes = new int[cursor.getCount()];
			}
			ViewHolder holder = (ViewHolder) (view.getTag());
			int pos = cursor.getPosition();
			final boolean isSectionHeader;
			final MovieDatabase.SortOption sortOption = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));
			boolean dontUseSortTitle = AppSettings.getInstance().getPreferences().getBoolean("DontUseSortTitleSetting", false);
			boolean preferOriginal = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);
			// The boundary check is cached per row, so rebinding a row does not step the cursor
			// again.
			switch (columnIndexes[pos]) {
				case 1: {
					isSectionHeader = true;
					break;
				}
				case 2: {
					isSectionHeader = false;
					break;
				}
				default: {
					isSectionHeader = isGroupBoundary(cursor, sortOption, preferOriginal, dontUseSortTitle);
					columnIndexes[pos] = isSectionHeader ? 1 : 2;
				}
			}
			bindSortText(cursor, holder.titleView, isSectionHeader);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.titleView.getLayoutParams();
			int top = 0;
			// Every row except the first gets a divider above its header.
			if (pos != 0) {
				top = (int) context.getResources().getDimension(R.dimen.full_cover_divider);
			}
			params.setMargins(0, top, 0, 0);
			holder.titleView.setLayoutParams(params);
			// Copying into the holder's buffer reuses its storage instead of creating a string per
			// bind.
			cursor.copyStringToBuffer(cursor.getColumnIndex(preferOriginalTitle ? "original_title" : "title"), holder.titleBuffer);
			holder.subtitleView.setText(holder.titleBuffer.data, 0, holder.titleBuffer.sizeCopied);
			String rowId = cursor.getString(cursor.getColumnIndex("1".equals(cursor.getString(cursor.getColumnIndex("is_local"))) ? "local_id" : "_id"));
			holder.posterView.setVisibility(View.INVISIBLE);
			CoverBitmaps.recycleViewBitmap(holder.posterView);
			coverDrawer.load(holder.posterView, rowId);
			cursor.copyStringToBuffer(cursor.getColumnIndex("_lent_to"), lentToBuffer);
			// The lent marker, the view with id out, shows when _lent_to holds text.
			if (lentToBuffer.sizeCopied > 0) {
				holder.rowView.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("_lent_to")))) {
				holder.rowView.setVisibility(View.VISIBLE);
			} else {
				holder.rowView.setVisibility(View.GONE);
			}
			MovieDatabase.ItemKind discItemTypeId = MovieDatabase.getInstance().parseItemType(cursor.getString(cursor.getColumnIndex("disc_item_type_id")));
			MovieDatabase.DiscType discTypeValue = MovieDatabase.getInstance().toDiscType(cursor.getString(cursor.getColumnIndex("disc_item_type_id")));
			// The type icon is chosen from item kind, disc type, the 3D flag, the box-set flag and
			// the media format; an absent _type column is read as an empty label.
			boolean is3D = ((cursor.getInt(cursor.getColumnIndex("is3D")) == 0) ? false : true);
			MovieDatabase.MediaFormat mediaFormatValue = MovieDatabase.MediaFormat.fromLabel(cursor.getColumnIndex("_type") != -1 ? cursor.getString(cursor.getColumnIndex("_type")) : "");
			boolean isBoxSet = "1".equals(cursor.getString(cursor.getColumnIndex("is_box_set")));
			ShelfImageCache.setTypeIcon(holder.diskTypeView, discItemTypeId, is3D, isBoxSet, mediaFormatValue, discTypeValue);
			boolean isSerie = "1".equals(cursor.getString(cursor.getColumnIndex("is_serie")));
			String upper1 = "";
			String upper2 = "";
			String lower1 = "";
			String lower2 = "";
			// Movies, series and other items each use their own field settings.
			if (discItemTypeId == MovieDatabase.ItemKind.MOVIE) {
				upper1 = formatColumn(movieUpperRow1, cursor);
				upper2 = formatColumn(movieUpperRow2, cursor);
				lower1 = formatColumn(movieLowerRow1, cursor);
				lower2 = formatColumn(movieLowerRow2, cursor);
			} else if (discItemTypeId == MovieDatabase.ItemKind.TV_SERIES) {
				upper1 = formatColumn(serieUpperRow1, cursor);
				upper2 = formatColumn(serieUpperRow2, cursor);
				lower1 = formatColumn(serieLowerRow1, cursor);
				lower2 = formatColumn(serieLowerRow2, cursor);
			} else {
				upper1 = formatColumn(upperRow1, cursor);
				upper2 = formatColumn(upperRow2, cursor);
				lower1 = formatColumn(lowerRow1, cursor);
				lower2 = formatColumn(lowerRow2, cursor);
			}
			if (TextUtils.isEmpty(upper1)) {
				upper1 = "";
			}
			if (TextUtils.isEmpty(upper2)) {
				upper2 = "";
			}
			if (TextUtils.isEmpty(lower1)) {
				lower1 = "";
			}
			if (TextUtils.isEmpty(lower2)) {
				lower2 = "";
			}
			// The first value of each pair carries the separator when both values are present.
			// Example: #12 and Owned with separator1 set to - show #12 -  in the first view and
			// Owned in the second; with None the separator is one space.
			holder.collectionNumView.setText(new StringBuilder().append(upper1).append(upper1.length() > 0 && upper2.length() > 0 ? separatorFor(isSerie ? serieSeparator1 : separator1) : "").toString());
			holder.durationView.setText(upper2);
			holder.countryView.setText(new StringBuilder().append(lower1).append(lower1.length() > 0 && lower2.length() > 0 ? separatorFor(isSerie ? serieSeparator2 : separator2) : "").toString());
			holder.genreView.setText(lower2);
			holder.cachedText = rowId;
			holder.iconView.setVisibility(View.INVISIBLE);

			if (owner != null) {
				ItemSelection selection = owner.getItemState(rowId);
				if (selection.selected && selection.active) {
					selection.active = false;
					holder.iconView.startAnimation(AnimationFactory.popIn(holder.iconView));
				} else if (selection.selected && !selection.active) {
					holder.iconView.startAnimation(AnimationFactory.scaleInShow(holder.iconView));
				} else if (!selection.selected && selection.visible) {
					selection.visible = false;
					holder.iconView.startAnimation(AnimationFactory.scaleOutHide(holder.iconView));
				} else if (!selection.selected && !selection.active) {
					holder.iconView.startAnimation(AnimationFactory.hideInstantly(holder.iconView));
				}
			}
			if (!holders.contains(holder)) {
				holders.add(holder);
			}
		}


		@Override
		public void onStop() {
			if (coverViews != null) {
				for (ImageView v : coverViews) {
					CoverBitmaps.recycleViewBitmap(v);
				}
				coverViews.clear();
				coverViews = null;
			}
			if (coverDrawer != null) {
				coverDrawer.release();
			}

			if (holders != null) {
				holders.clear();
			}
		}


		@Override
		public void onFinish() {
			if (coverDrawer != null) {
				coverDrawer.resumeWorker();
			}
		}


		/**
		 * Returns every bound row to its resting look by hiding the pressed layers and showing the
		 * shadow; GridScrollListener calls this when scrolling starts.
		 */
		public void animateCovers() {
			for (ViewHolder h : holders) {
				hideShadows(h);
			}
		}

		private void hideShadows(ViewHolder h) {
			h.contentView.setVisibility(View.GONE);
			h.detailView.setVisibility(View.GONE);
			h.itemShadowView.setVisibility(View.VISIBLE);
		}


		/**
		 * Reads the field settings. The defaults show the collection number and group on top and
		 * year and genres below, with genres and nothing below for series.
		 */
		public void loadRowLabels() {
			SharedPreferences settings = AppSettings.getInstance().getPreferences();
			upperRow1 = settings.getString("UpperRow1", "Collection Number");
			separator1 = settings.getString("Separator1", "None");
			upperRow2 = settings.getString("UpperRow2", "Group");
			lowerRow1 = settings.getString("LowerRow1", "Year");
			separator2 = settings.getString("Separator2", "None");
			lowerRow2 = settings.getString("LowerRow2", "Genres");
			serieUpperRow1 = settings.getString("SerieUpperRow1", "Collection Number");
			serieSeparator1 = settings.getString("SerieSeparator1", "None");
			serieUpperRow2 = settings.getString("SerieUpperRow2", "Group");
			serieLowerRow1 = settings.getString("SerieLowerRow1", "Genres");
			serieSeparator2 = settings.getString("SerieSeparator2", "None");
			serieLowerRow2 = settings.getString("SerieLowerRow2", "None");
			movieUpperRow1 = settings.getString("MovieUpperRow1", "Collection Number");
			movieUpperRow2 = settings.getString("MovieUpperRow2", "Group");
			movieLowerRow1 = settings.getString("MovieLowerRow1", "Year");
			movieLowerRow2 = settings.getString("MovieLowerRow2", "Genres");
		}


		/**
		 * Applies the current selection to every bound row without rebinding, consuming the
		 * one-shot flags as bindView does.
		 */
		public void updateSelectionMarks() {
			if (owner == null) {
				return;
			}
			for (ViewHolder h : holders) {
				ItemSelection selection = owner.getItemState(h.cachedText);
				if (selection.selected && selection.active) {
					selection.active = false;
					h.iconView.startAnimation(AnimationFactory.popIn(h.iconView));
				} else if (selection.selected && !selection.active) {
					h.iconView.startAnimation(AnimationFactory.scaleInShow(h.iconView));
				} else if (!selection.selected && selection.visible) {
					selection.visible = false;
					h.iconView.startAnimation(AnimationFactory.scaleOutHide(h.iconView));
				} else if (!selection.selected && !selection.active) {
					h.iconView.startAnimation(AnimationFactory.hideInstantly(h.iconView));
				}
			}
		}


		@Override
		public int getPositionForSection(int sectionIndex) {
			if (data == null || data.sections.size() == 0 || data.indexMap.size() == 0) {
				return 0;
			}
			if (data.sections.size() <= sectionIndex) {
				return data.indexMap.get(data.sections.get(data.sections.size() - 1)).get(0);
			}
			return data.indexMap.get(data.sections.get(sectionIndex)).get(0);
		}


		@Override
		public int getSectionForPosition(int position) {
			if (data == null || data.sections.size() == 0 || data.indexMap.size() == 0) {
				return 0;
			}
			for (Map.Entry<String, ArrayList<Integer>> entry : data.indexMap.entrySet()) {
				if (entry.getValue().contains(position)) {
					return data.sections.indexOf(entry.getKey());
				}
			}
			return 0;
		}


		@Override
		public Object[] getSections() {
			return data == null ? new String[0] : data.sections.toArray();
		}


		/**
		 * Looks up every child once into a holder kept as the view's tag, attaches the press
		 * listener, and records the poster for recycling.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(bigItems ? R.layout.collection_view_tablet_big_list_item : R.layout.movie_row, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.titleView = view.findViewById(R.id.separator);
			holder.subtitleView = view.findViewById(com.facebook.R.id.title);
			holder.posterView = view.findViewById(R.id.thumb);
			holder.rowView = view.findViewById(R.id.out);
			holder.diskTypeView = view.findViewById(R.id.disk_type);
			holder.collectionNumView = view.findViewById(R.id.collection_num);
			holder.durationView = view.findViewById(R.id.group);
			holder.genreView = view.findViewById(R.id.genres);
			holder.countryView = view.findViewById(R.id.production_year);
			holder.iconView = view.findViewById(R.id.selection_mark);
			holder.itemShadowView = view.findViewById(R.id.item_shadow);
			holder.contentView = view.findViewById(R.id.item_pressed_shadow);
			holder.detailView = view.findViewById(R.id.item_pressed_top_shift);
			view.setOnTouchListener(touchListener);
			view.setTag(holder);
			coverViews.add(holder.posterView);
			return view;
		}


		@Override
		public void onStart() {
			if(coverDrawer != null) {
				coverDrawer.defer();
			}
		}


		@Override
		public void onPauseLoading() {
			if (coverDrawer != null) {
				coverDrawer.pauseWorker();
			}
		}


        /**
         * Shows the pressed layers and hides the resting shadow; hideShadows undoes it.
         */
        private void pressItem(ViewHolder holder) {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.detailView.setVisibility(View.VISIBLE);
            holder.itemShadowView.setVisibility(View.GONE);
        }


		@Override
		public void onDelay(int delayTime) {
			if (coverDrawer != null) {
				coverDrawer.suspendFor(delayTime);
			}
		}


		public void setListFragment(TabletCollectionFragment fragment) {
			owner = fragment;
		}


		/**
		 * A closed cursor leaves columnIndexes null, and a null cursor leaves it untouched.
		 */
		private void resetCursor(Cursor cursor) {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					columnIndexes = new int[cursor.getCount()];
					loadRowLabels();
				} else {
					columnIndexes = null;
				}
			}
		}


        private boolean showPosters;


        private HashMap<String, String> localizedNames;

        /**
         * Long date format of the default locale, used for release and due dates.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);


        // Shows the pressed state while a row is touched and clears it when the touch ends
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder.contentView != null && holder.itemShadowView != null) {
                        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                            CollectionCursorAdapter.this.hideShadows(holder);
                        } else {
                            CollectionCursorAdapter.this.pressItem(holder);
                        }
                    }
                }
                // Returning false lets the row's click and long-click handlers still run.
                return false;
            }
        };

        private HashMap<String, String> genreNames = null;


        /**
         * Returns the text for one configured field of the cursor's row. None and unknown names
         * give an empty string, and a null column value is passed through; bindView turns null
         * into an empty string.
         */
        private String formatColumn(String name, Cursor cursor) {
            String result = "";

            if ("None".equals(name)) {
                // Do nothing, return empty string
            } else if ("Edition".equals(name)) {
                result = cursor.getString(cursor.getColumnIndex("edition"));
            } else if ("Release Date".equals(name)) {
                // A zero release date gives an empty string; other values are formatted with
                // dateFormat.
                long time = cursor.getLong(cursor.getColumnIndex("release_date"));
                if (time != 0) {
                    Date date = new Date(time);
                    String str = dateFormat.format(date);
                    result = str;
                }
            } else if ("Year".equals(name)) {
                String year = cursor.getString(cursor.getColumnIndex("production_year"));
                if (!"1900".equals(year) && !"0".equals(year)) {
                    result = year;
                }
            } else if ("Genres".equals(name)) {
                // The all_genres column is preferred when the cursor has it. Ids are split on
                // comma-space and mapped through genreNames, and a lone id with no name yields
                // null, which is dropped. Example: 3, 7 becomes the two names joined by
                // comma-space.
                int allGenresIndex = cursor.getColumnIndex("all_genres");
                int index = allGenresIndex == -1 ? cursor.getColumnIndex("genres") : allGenresIndex;
                String genreList = cursor.getString(index);

                StringBuilder genres = new StringBuilder();
                if (genreList != null) {
                    String[] genreIds = genreList.split(", ");
                    boolean first = true;
                    for (String id : genreIds) {
                        String genre = genreNames.get(id);
                        if (first) {
                            first = false;
                        } else {
                            genres.append(", ");
                        }
                        genres.append(genre);
                    }
                }

                String genreStr = genres.toString();
                if (!genreStr.equals("null")) {
                    result = genreStr;
                }

            } else if ("Running Time".equals(name)) {
                int runningTime = cursor.getInt(cursor.getColumnIndex("running_time"));
                int hours = runningTime / 60;
                int minutes = runningTime % 60;
                // Minutes are zero-padded. Example: 65 gives 1:05, and 0 or less gives an empty
                // string.
                String sup = String.format("%02d", minutes);

                result = runningTime > 0 ? hours + ":" + sup : "";
            } else if ("Country".equals(name)) {
                // The country is shown through its string resource from Country.fromName.
                Country country = Country.fromName(cursor.getString(cursor.getColumnIndex("country_name")));
                result = context.getString(country.nameResId);
            } else if ("Group".equals(name)) {
                // Group ids map to localized names, and an unknown id shows nothing.
                String group = groupNames.get(cursor.getString(cursor.getColumnIndex("groups")));
                result = group == null ? "" : group;
            } else if ("Collection Number".equals(name)) {
                String collectionNum = cursor.getString(cursor.getColumnIndex("_collection_num"));

                int num = -1;
                try {
                    num = Integer.parseInt(collectionNum);
                } catch (Exception e) {
                    //just skip
                }

                // Example: 12 gives #12, while 0, a negative value or an unparsable number gives
                // nothing.
                if (!TextUtils.isEmpty(collectionNum) && num > 0) {
                    result = "#" + collectionNum;
                }
            } else if ("Notes".equals(name)) {
                result = cursor.getString(cursor.getColumnIndex("_notes"));
                result = result == null ? "" : result.replace("\n", " ");
            } else if ("Lent".equals(name)) {
                String to = cursor.getString(cursor.getColumnIndex("_lent_to"));
                // Lent items show the borrower and due date through the lent_to_due format.
                if (to != null && !to.equals("")) {
                    long time = cursor.getLong(cursor.getColumnIndex("_lent_due"));
                    Date date = new Date(time);
                    String due = dateFormat.format(date);
                    result = String.format(context.getString(R.string.lent_to_due), to, due);
                }
            } else if ("Location".equals(name)) {
                result = cursor.getString(cursor.getColumnIndex("_location"));
                result = result == null ? "" : result.replace("\n", " ");
            } else if ("Tags".equals(name)) {
                result = cursor.getString(cursor.getColumnIndex("_tags"));
                result = result == null ? "" : result.replace("\n", " ");
            }

            return result;
        }


        /**
         * Maps a separator setting to shown text: - and , get spaced forms, and anything else,
         * None included, becomes one space.
         */
        private String separatorFor(String element) {
            if ("-".equals(element)) {
                return " - ";
            } else if (",".equals(element)) {
                return ", ";
            }
            return " ";
        }
	}

	private HorizontalListView stripListView = null;


    private HorizontalListView horizontalList = null;
}
