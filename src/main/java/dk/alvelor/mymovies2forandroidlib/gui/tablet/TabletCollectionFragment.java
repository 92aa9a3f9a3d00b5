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
import dk.alvelor.mymovies2forandroidlib.gui.database.CollectionLoader;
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

public class TabletCollectionFragment extends BaseListFragment implements
        MovieDatabase.CursorKeyListener,
        ShakeDetector.OnShakeListener,
        MovieDatabase.ProgressListener2,
        MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener,
        PersonalDataManager.RefreshListener,
        PersonalDataManager.DataChangeListener,
        DrawerLayout.DrawerListener,
        AddToQueueManager.QueueListener,
        FloatingButtonsGroupView.OnFloatingButtonClickListener,
        CollectionItemDetailsFragment.ContentListener {

    /**
     * Holds one loaded result: the cursor plus item, title and section lists, with indexMap
     * linking a section key to list positions. The item and title lists are sized from the
     * cursor's row count.
     */
    private class CollectionData {
        public Cursor            cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        public HashMap<String, ArrayList<Integer>> indexMap = null;
        public CollectionData(Cursor cursor) {
            this.cursor = cursor;
            items = new ArrayList<CollectionItem>(cursor.getCount());
            titles = new ArrayList<String>(cursor.getCount());
            sections = new ArrayList<String>();
            indexMap = new HashMap<String, ArrayList<Integer>>();
        }
    }

    public class ItemSelection {
        public boolean selected = false;
        public boolean active   = true;
        public boolean visible  = true;

        ItemSelection(boolean selected, boolean active, boolean visible) {
            this.selected = selected;
            this.active   = active;
            this.visible  = visible;
        }
    }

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
         * An unknown or null label gives UNDEFINED instead of null. UNDEFINED's own label is the
         * empty string, so an empty label also matches it.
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

    public enum ViewMode { LIST, WALL, TABLET_BIG_LIST, TABLET_SPLIT_SCREEN }

    private enum PendingAction {
        DO_NOTHING,
        LAUNCH_SEARCH_TITLE,
        LAUNCH_BARCODE_SCANNER;
    }

    private CollectionData                      collectionData = null;
    private boolean                             loading = false;
    private ListView listView = null;
    private WallStyle                           wallStyle = WallStyle.UNDEFINED;
    private HorizontalListView filterListView = null;
    private HorizontalListView collectionList = null;
    private FloatingButtonsGroupView floatingButtons = null;
    private ProgressBar                         waitModal = null;
    private SearchView                          filterEdit = null;
    private boolean                             cancelledSearch = false;
    private TimerTask                           searchTask = null;
    private Timer                               searchTimer = new Timer();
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
    private HashMap<String, ItemSelection> itemStates = new HashMap<String, ItemSelection>();
    private boolean listInitialized = false;

     private TextView emptyText = null;
     private LinearLayout mainContent = null;
     private RelativeLayout emptyView = null;
     private RelativeLayout collectionContent = null;
     private RelativeLayout collectionWrapper = null;
     private LinearLayout imageViewLoan = null;
     private String collectionFolderId = "";
    private CollectionLoader                    collectionLoader = null;
    private boolean                             collectionNumberReset = false;
    private boolean                             refreshPending = false;
    private boolean                             splitScreenActive = false;
    private CollectionItemDetailsFragment       detailsFragment = null;
    /**
     * The default number of columns is 3.
     */
    private int                                 columnCount = 3;
    private boolean                             refreshScheduled = false;
    private Timer                               refreshTimer = null;

    private void lendSelectedItems() {
        ArrayList<PersonalDataManager.EditableItem> editedItems = new ArrayList<PersonalDataManager.EditableItem>();
        for (Map.Entry<String, ItemSelection> itemState : itemStates.entrySet()) {

            // Only selected entries are lent; entries kept in itemStates but not selected are
            // skipped.
            if (itemState.getValue().selected) {
                MovieDatabase.ItemType2 itemType = MovieDatabase.ItemType2.UNDEFINED;
                String tableName = "";
                MovieDatabase.ItemType2 mediaType = MovieDatabase.getInstance().getMediaType(itemState.getKey());
                if (mediaType == MovieDatabase.ItemType2.DISC) {
                    tableName = "disc_items";
                    itemType = MovieDatabase.ItemType2.DISC;
                } else if (mediaType == MovieDatabase.ItemType2.MOVIE) {
                    tableName = "movie_items";
                    itemType = MovieDatabase.ItemType2.MOVIE;
                } else if (mediaType == MovieDatabase.ItemType2.TV_SERIES) {
                    // TV series cannot be lent here and are skipped; any other unknown media type
                    // falls through with an empty table name and the UNDEFINED item type.
                    continue;
                }

                // An item is added only when isLentTo reports true for its table; the edit item is
                // then sent with an empty borrower and a zero date for the editor to fill in.
                if (MovieDatabase.getInstance().isLentTo(tableName, itemState.getKey())) {
                    PersonalDataManager.EditableItem item = new PersonalDataManager.EditableItem();
                    item.itemType = itemType;
                    item.key = itemState.getKey();
                    item.changeType = PersonalDataManager.ChangeType.LENT;
                    item.lending = true;
                    item.lentTo = "";
                    item.lentDate = 0L;
                    editedItems.add(item);
                 }
            }
        }
        // The fragment registers as a refresh listener before the edit starts so that it is told
        // when the edited items are saved.
        PersonalDataManager.getInstance().addRefreshListener((PersonalDataManager.RefreshListener) this);
        PersonalDataManager.getInstance().startEditSelectedItems(getActivity(), editedItems);
    }


    private void returnSelectedItems() {
        ArrayList<PersonalDataManager.EditableItem> editedItems = new ArrayList<PersonalDataManager.EditableItem>();
        for (Map.Entry<String, ItemSelection> temp : itemStates.entrySet()) {
            if (temp.getValue().selected) {
                MovieDatabase.ItemType2 itemType = MovieDatabase.ItemType2.UNDEFINED;
                MovieDatabase.ItemType2 mediaType = MovieDatabase.getInstance().getMediaType(temp.getKey());
                if (mediaType == MovieDatabase.ItemType2.DISC) {
                    itemType = MovieDatabase.ItemType2.DISC;
                } else if (mediaType == MovieDatabase.ItemType2.MOVIE) {
                    itemType = MovieDatabase.ItemType2.MOVIE;
                } else if (mediaType == MovieDatabase.ItemType2.TV_SERIES) {
                    // TV series are left out of returning; as with lending, an unknown type goes
                    // through with the UNDEFINED item type.
                    continue;
                }
                PersonalDataManager.EditableItem item = new PersonalDataManager.EditableItem();
                item.itemType = itemType;
                item.key = temp.getKey();
                // Returning is a LENT change with lending cleared, without checking whether the
                // item is currently lent.
                item.lending = false;
                item.changeType = PersonalDataManager.ChangeType.LENT;
                editedItems.add(item);
            }
        }
        PersonalDataManager.getInstance().addRefreshListener((PersonalDataManager.RefreshListener) this);
        PersonalDataManager.getInstance().startEditSelectedItems(getActivity(), editedItems);
    }

    private void updateWatchedSelected() {
        ArrayList<PersonalDataManager.EditableItem> editedItems = new ArrayList<PersonalDataManager.EditableItem>();
        for (Map.Entry<String, ItemSelection> itemState : itemStates.entrySet()) {
            if (itemState.getValue().selected) {
                MovieDatabase.ItemType2 itemType;
                String tableName;
                MovieDatabase.ItemType2 mediaType = MovieDatabase.getInstance().getMediaType(itemState.getKey());
                if (mediaType == MovieDatabase.ItemType2.DISC) {
                    tableName = "disc_items";
                    itemType = MovieDatabase.ItemType2.DISC;
                } else if (mediaType == MovieDatabase.ItemType2.MOVIE) {
                    tableName = "movie_items";
                    itemType = MovieDatabase.ItemType2.MOVIE;
                } else {
                    continue;
                }
                PersonalDataManager.EditableItem item = new PersonalDataManager.EditableItem();
                item.itemType = itemType;
                item.key = itemState.getKey();
                item.changeType = PersonalDataManager.ChangeType.WATCHED_STATUS;
                // The status field carries the row id found in the item's table, and watched is
                // set to false for every selected item.
                item.status = MovieDatabase.getInstance().findRowId(tableName, itemState.getKey());
                item.watched = false;
                editedItems.add(item);
            }
        }
        PersonalDataManager.getInstance().addRefreshListener((PersonalDataManager.RefreshListener) this);
        // Watched changes go through startEditMultiple, while the lending changes use
        // startEditSelectedItems.
        PersonalDataManager.getInstance().startEditMultiple(getActivity(), editedItems);
    }

    private void showGroupPicker() {
        SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
        // The stored group code falls back to the owned, rental and digital combination when
        // nothing has been saved.
        MovieDatabase.MovieGroup currentGroup = MovieDatabase.MovieGroup.fromCode(appPrefs.getInt("Group2", MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL.code));
        boolean acceptEmpty = true;
        boolean mixed = true;

        DialogHelper.showGroupDialog(getActivity(), currentGroup, acceptEmpty, mixed, new DialogHelper.GroupListener() {
            @Override
            public void onGroupSelected(MovieDatabase.MovieGroup group) {
                SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
                // The preference is read again when the dialog returns, so the comparison uses the
                // value current at that moment rather than the one when the dialog opened.
                MovieDatabase.MovieGroup currentGroup = MovieDatabase.MovieGroup.fromCode(appPrefs.getInt("Group2", MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL.code));
                if (currentGroup != group) {
                    appPrefs.edit().putInt("Group2", group.code).commit();
                    updateSortLabels();
                    // Changing the group clears the text query, unlike a sort change, which keeps
                    // it.
                    applyQuery("");
                }
            }

            @Override
            public void onCancel() { }
        });
    }

    private void showSortPicker() {
        ArrayList<MovieDatabase.SortOption> options = new ArrayList<MovieDatabase.SortOption>();
        for (MovieDatabase.SortOption item: MovieDatabase.SortOption.values()) {
            // UNDEFINED is left out of the sort choices, so the dialog only offers real sort
            // fields.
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
                    // Choosing a sort field also overwrites the sort direction with that field's
                    // default order, so any direction picked earlier is lost.
                    appPrefs.edit().putInt("sort_item_position", sortOption.id).commit();
                    appPrefs.edit().putInt("sort_direction_option", sortOption.sortOrder.id).commit();

                    updateSortLabels();
                    // The current query is reapplied so the search text survives a re-sort.
                    applyQuery(TabletCollectionFragment.this.query);
                }
            }

            @Override
            public void onCancel() { }
        });
    }

    private void cycleViewMode() {
        // A mode switch is ignored while either the database or this fragment is still loading,
        // and also when nothing has been loaded yet, because showContent needs collectionData.
        if (!MovieDatabase.getInstance().getLoading() && !loading) {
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
                        // An unknown stored mode falls back to the wall on tablets, so the cycle
                        // always restarts from a known state.
                        nextViewMode = ViewMode.WALL;
                    }
                } else {
                    if (viewMode == ViewMode.WALL) {
                        nextViewMode = ViewMode.LIST;
                    } else if (viewMode == ViewMode.LIST) {
                        nextViewMode = ViewMode.WALL;
                    } else {
                        // On phones the tablet-only modes are not part of the cycle; if one is
                        // stored, the next mode is the wall.
                        nextViewMode = ViewMode.WALL;
                    }
                }
                // The view mode is stored by enum ordinal, so reordering or inserting constants in
                // ViewMode changes which mode a saved value maps back to.
                AppSettings.getInstance().getPreferences().edit().putInt("SELECTED_COLLECTION_VIEW_TYPE", nextViewMode.ordinal()).apply();
                updateViewModeIcon(nextViewMode);
                boolean refresh = false;
                // Switching to the wall with no items loaded reruns the current query instead of
                // just redrawing, so the wall gets its data from a fresh load rather than from the
                // empty collectionData.
                if ((nextViewMode == ViewMode.WALL) && (collectionData.items.size() == 0)) refresh = true;
                if (!refresh) showContent(nextViewMode, collectionData);
                else applyQuery(query);
            }
        }
    }

    private void clearFilters() {
        // Clearing filters resets the checked state in the database, turns off the favorites
        // filter and drops the text query before the labels are updated.
        MovieDatabase.getInstance().resetChecked();
        AppSettings.getInstance().setFavoritesFilterActive(false);
        applyQuery("");
        updateFilterLabel();
        updateFavoritesLabel();
    }

    private void toggleHideOwned() {
        // This flips the favorites filter flag and then reloads with an empty query, so any text
        // search is cleared.
        if (AppSettings.getInstance().isFavoritesFilterActive()) {
            AppSettings.getInstance().setFavoritesFilterActive(false);
        } else {
            AppSettings.getInstance().setFavoritesFilterActive(true);
        }
        applyQuery("");
        updateFilterLabel();
        updateFavoritesLabel();
    }

    private void openCollectionFilterList() {
        ((MainBaseActivity)getActivity()).navigateTo(FragmentNavigator.FragmentType.COLLECTION_FILTER_LIST);
    }

    private void showSortDirectionPicker() {
        SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
        MovieDatabase.SortDirection currentOption = MovieDatabase.SortDirection.fromId(appPrefs.getInt("sort_direction_option", AppSettings.defaultSortOrder.id));
        // A stored id that maps to no direction falls back to the default order, so the dialog
        // always opens with a valid choice.
        if (currentOption == MovieDatabase.SortDirection.UNDEFINED) {
            currentOption = AppSettings.defaultSortOrder;
        }
        DialogHelper.showSortDirectionDialog(getActivity(), currentOption, new DialogHelper.SortDirectionListener() {
            @Override
            public void onSortDirectionSelected(MovieDatabase.SortDirection direction) {
                SharedPreferences appPrefs = AppSettings.getInstance().getAppPreferences();
                appPrefs.edit().putInt("sort_direction_option", direction.id).commit();

                updateSortLabels();
                applyQuery(TabletCollectionFragment.this.query);
            }

            @Override
            public void onCancel() { }
        });
    }

    private void launchBarcodeScanner() {
        // The pending action is recorded before the refresh, so that whatever handles the end of
        // the refresh can tell which screen to open.
        pendingAction = PendingAction.LAUNCH_BARCODE_SCANNER;
        MovieDatabase.DisplayOptions displayOptions = new MovieDatabase.DisplayOptions();
        displayOptions.showCovers = true;
        displayOptions.showRatings = false;
        displayOptions.checkForUpdates = true;
        displayOptions.compact = false;
        // Both launchers refresh the database with the same display options; only the pending
        // action tells them apart.
        MovieDatabase.getInstance().refresh(getActivity(), displayOptions);
    }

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
     * Clears the checked flag in the database for each selected item, then clears the local
     * selection.
     */
    private void clearSelectionState() {
        for (Map.Entry<String, ItemSelection> itemState : itemStates.entrySet()) {
            if (itemState.getValue().selected) {
                 String tableName = "";
                 MovieDatabase.ItemType2 itemType = MovieDatabase.getInstance().getMediaType(itemState.getKey());
                 if (itemType == MovieDatabase.ItemType2.DISC) {
                     tableName = "disc_items";
                 } else if (itemType == MovieDatabase.ItemType2.MOVIE) {
                     tableName = "movie_items";
                 } else if (itemType == MovieDatabase.ItemType2.TV_SERIES) {
                     // Series use their own table here, so every selected media type gets
                     // unchecked; an unknown type keeps the empty table name.
                     tableName = "serie_items";
                 }
                 MovieDatabase.getInstance().setChecked(tableName, itemState.getKey(), false);
             }
        }
        clearSelection();
        // The list is rebuilt only while the favorites filter is on, since that filter depends on
        // the selection just cleared.
        if (AppSettings.getInstance().isFavoritesFilterActive()) {
            applyQuery("");
        }
    }

    private void showLentList() {
        ArrayList<PersonalDataManager.EditableItem> editedItems = MovieDatabase.getInstance().listAllItems();
        PersonalDataManager.getInstance().addRefreshListener((PersonalDataManager.RefreshListener) this);
        PersonalDataManager.getInstance().startEditItems(getActivity(), editedItems);
    }

}
