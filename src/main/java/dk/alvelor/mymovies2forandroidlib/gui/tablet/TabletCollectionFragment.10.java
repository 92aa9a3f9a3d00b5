package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.HashMap;

// Collection fragment: groups cursor rows into sections and rows, and listens to
// list and strip scrolling.
public class TabletCollectionFragment extends BaseListFragment implements
        dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.CursorKeyListener,
        ShakeDetector.OnShakeListener,
        dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ProgressListener2,
        dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ProgressListener,
        dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.MovieDatabaseListener,
        dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.RefreshListener,
        dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.DataChangeListener,
        DrawerLayout.DrawerListener,
        dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueListener,
        FloatingButtonsGroupView.OnFloatingButtonClickListener,
        CollectionItemDetailsFragment.ContentListener {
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
            if(totalItemCount == 0) {
                return;
            }
            if(firstVisibleItem != firstVisible) {
                long now = System.currentTimeMillis();
                double elapsedSeconds = now - lastScrollTime;
                // elapsedSeconds actually holds milliseconds, so this yields items per second;
                // e.g. a 20 ms gap gives 1/20*1000 = 50, a 5 ms gap gives 200. The first call
                // measures against lastScrollTime 0, so the speed is near zero and covers resume.
                scrollSpeed = 1 / elapsedSeconds * 1000;
                firstVisibleItem = firstVisible;
                lastScrollTime = now;
                // Covers keep loading while scrolling slowly and pause while scrolling fast
                if(adapter != null) {
                    // Below 150 items per second covers load; at or above it loading pauses until
                    // the speed drops or scrolling stops.
                    if(scrollSpeed < 150) {
                        adapter.onFinish();
                    } else {
                        adapter.onPause();
                    }
                }
            }
            // While the first visible item stays the same, direction comes from the pixel movement
            // of the first child's top edge; once it changes, direction comes from the item index
            // instead.
            if(isSameFirstItem(firstVisible)) {
                int newTop = getFirstChildTop(view);
                // Movements of threshold pixels or less are ignored so small jitters neither hide
                // nor show the floating controls.
                boolean isSignificantDelta = Math.abs(lastTop - newTop) > threshold;
                if(isSignificantDelta) {
                    // The top moving up (smaller value) means content scrolls toward later items,
                    // so the controls hide; moving down shows them.
                    if(lastTop > newTop) {
                        if(callback != null)
                            callback.hide();
                    } else {
                        if(callback != null)
                            callback.onOpen();
                    }
                }
                // lastTop is updated even for small deltas, so slow drift in one direction never
                // adds up to a hide or show.
                lastTop = newTop;
            } else {
                // A higher first index means scrolling forward, which hides the controls; equal or
                // lower shows them.
                if(firstVisible > lastFirstVisibleItem) {
                    if(callback != null)
                        callback.hide();
                } else {
                    if(callback != null)
                        callback.onOpen();
                }
                // The baseline top is re-read for the new first child so the next pixel comparison
                // is made against the same view.
                lastTop = getFirstChildTop(view);
                lastFirstVisibleItem = firstVisible;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Zero is the idle scroll state: covers load again once scrolling stops, whatever
            // speed was last measured.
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
                    // During any non-idle state the collection adapter's item shadows are reset.
                    if (adap instanceof CollectionCursorAdapter) {
                        CollectionCursorAdapter adapter = (CollectionCursorAdapter) adap;
                        adapter.resetItemShadows();
                    }
                }
            }
        }

        private boolean isSameFirstItem(int firstVisibleItem) {
            return firstVisibleItem == lastFirstVisibleItem;
        }

        private int getFirstChildTop(AbsListView listView) {
            // An empty list has no child 0; top 0 is used then so the delta logic still has a
            // number.
            if(listView == null || listView.getChildAt(0) == null) {
                return 0;
            } else {
                return listView.getChildAt(0).getTop();
            }
        }
    }

    /**
     * Strip listener that only throttles cover loading by scroll speed; clicks, long clicks and
     * focus are ignored.
     */
    private class StripScrollListener implements HorizontalListView.StripListener {
        private int lastPosition = 0;
        private long lastScrollTime = 0;
        private double scrollSpeed = 0;

        @Override
        public void onScroll(HorizontalListView view, int firstVisiblePosition, int visibleCount, int totalItemCount) {
            if(lastPosition != firstVisiblePosition) {
                long now = System.currentTimeMillis();
                // Same items-per-second estimate as the grid listener: a gap in milliseconds
                // turned into a rate, compared against 150.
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
                            coverCallback.onPause();
                        }
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(HorizontalListView listView, int scrollState) {
            // Covers resume on every strip scroll state change, not only on idle.
            if(listView.getAdapter() != null) {
                ListAdapter adap = listView.getAdapter();
                if (adap instanceof dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) {
                    dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback coverCallback = (dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader.CoverCallback) adap;
                    coverCallback.onFinish();
                }
            }
        }

        @Override
        public void onFocus(View view) {
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public void onLongClick(View view) {
        }
    }

    /**
     * Strip listener that throttles covers like StripScrollListener and also opens split details
     * on click.
     */
    private class StripClickListener implements HorizontalListView.StripListener {
        private int lastPosition = 0;
        private long lastScrollTime = 0;
        private double scrollSpeed = 0;

        @Override
        public void onFocus(View view) {}

        @Override
        public void onScroll(HorizontalListView view, int firstVisiblePosition, int visibleCount, int totalItemCount) {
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
                            coverCallback.onPause();
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The id is read from the tag of the clicked layout's first child; any other view
            // shape, a non-String tag or an empty id does nothing.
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
        public void onScrollStateChanged(HorizontalListView listView, int scrollState) {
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
     * Grouped result of one cursor pass. titles holds one _id per row in cursor order; items holds
     * the rows of a grid layout; sections and indexMap are filled only for sectioned layouts.
     */
    private class CollectionData {
        public Cursor cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        /**
         * Maps a section title to positions: row numbers in the items list for wall layouts,
         * cursor positions for list layouts.
         */
        public HashMap<String, ArrayList<Integer>> indexMap = null;

        public CollectionData(Cursor cursor) {
            this.cursor = cursor;
            // Capacity is sized to the row count; items never exceed that since each grid row
            // holds at least one movie.
            this.items = new ArrayList<>(cursor.getCount());
            this.titles = new ArrayList<>(cursor.getCount());
            this.sections = new ArrayList<>();
            this.indexMap = new HashMap<>();
        }
    }

    /**
     * One grid row. position starts as the row capacity and counts down the free slots left, so 0
     * means full.
     */
    public class CollectionItem {
        int position = 0;
        boolean expanded = false;
        public ArrayList<MovieRef> items = new ArrayList<>();

        CollectionItem(int numItems) {
            this.position = numItems;
        }
    }

    public class MovieRef {
        /**
         * Cursor position of the movie; -1 until assigned.
         */
        int index = -1;
    }

    private Menu optionsMenu = null;

    private interface Listener {
        void onOpen();
        void hide();
    }

    public enum WallStyle {
        UNDEFINED("", false),
        FLAT("Flat", false),
        GLASS("Glass", true),
        GRAY("Gray", true),
        WOODEN("Wooden", true);

        private String label = "";
        private boolean textured = false;

        WallStyle(String label, boolean textured)  {
            this.label = label;
            this.textured = textured;
        }
        public String getLabel() {
            return label;
        }
        public boolean isTextured() {
            return textured;
        }
        /**
         * Unknown or null labels fall back to UNDEFINED, which is untextured, so the wall builds
         * as untextured.
         */
        public static WallStyle fromLabel(String label) {
            for(WallStyle wallStyle : WallStyle.values()) {
                if(TextUtils.equals(wallStyle.getLabel(), label)) {
                    return wallStyle;
                }
            }
            return WallStyle.UNDEFINED;
        }
    }

    public enum ViewMode {
        LIST, WALL, TABLET_BIG_LIST, TABLET_SPLIT_SCREEN;
    }

    /**
     * Walks the whole cursor once and groups it for the current layout. Returns null for a null or
     * closed cursor and an empty CollectionData for zero rows. The cursor is left before the first
     * row, so callers can iterate with moveToNext.
     */
    private CollectionData buildSections(Cursor cursor, boolean phoneLayout, int gridSwitch) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        
        CollectionData data = new CollectionData(cursor);

        // Returning here skips the do-while loops below, which would otherwise read a row from an
        // empty cursor.
        if (cursor.getCount() == 0) {
            return data;
        }

        int positionCounter = 0;
        CollectionItem section = null;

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
                // Each row holds three movies. When the current row is full it is stored and a new
                // row starts with this movie; e.g. 7 movies give rows of 3, 3 and 1.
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
            // The last row is added even when partly filled.
            data.items.add(section);
        } else {
            ViewMode collectionViewType = AppSettings.getInstance().getCollectionViewType();
            // Split screen needs only the ordered ids, so no rows or sections are built.
            if(collectionViewType == ViewMode.TABLET_SPLIT_SCREEN) {
                cursor.moveToPosition(0);
                do {
                    data.titles.add(cursor.getString(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            } else if(collectionViewType == ViewMode.LIST || collectionViewType == ViewMode.TABLET_BIG_LIST) {

                //Get view info
                MovieDatabase.SortOption currentSort = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortOption.position));
                boolean DontUseSortTitle = AppSettings.getInstance().getPreferences().getBoolean("DontUseSortTitleSetting", false);
                boolean PreferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);

                //Build list
                cursor.moveToPosition(0);
                String currentSectionTitle = "";
                do {
                    data.titles.add(cursor.getString(cursor.getColumnIndex("_id")));
                    // A new section starts whenever the row begins a new group for the current
                    // sort. Rows seen before the first boundary belong to no section, since their
                    // title "" is never a key.
                    if (isGroupBoundary(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle)) {
                        currentSectionTitle = getSectionTitle(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle);
                        data.sections.add(currentSectionTitle);
                        // A repeated section title replaces the earlier position list, so only the
                        // latest run of that title is kept.
                        data.indexMap.put(currentSectionTitle, new ArrayList<>());
                    }
                    if (data.indexMap.containsKey(currentSectionTitle)) {
                        data.indexMap.get(currentSectionTitle).add(positionCounter);
                    }
                    positionCounter++;
                } while (cursor.moveToNext());
            } else if(collectionViewType == ViewMode.WALL) {
                WallStyle wallStyle = WallStyle.fromLabel(AppSettings.getInstance().getPreferences().getString("WallStyle", AppSettings.defaultGroupMode.getLabel()));

                // Textured walls close the current row at each section boundary, so every section
                // begins on a new row marked expanded.
                if(wallStyle.isTextured()) {
                    // Textured wall: rows start anew at each section header
                    MovieDatabase.SortOption currentSort = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortOption.position));
                    boolean DontUseSortTitle = AppSettings.getInstance().getPreferences().getBoolean("DontUseSortTitleSetting", false);
                    boolean PreferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);

                    // Row width: 5 by default; with gridSwitch 2 it is 8 on tablets; otherwise
                    // phones use 4. Phones with gridSwitch 2 keep 5.
                    int threshold = 5;
                    String currentSectionTitle = "";
                    if(gridSwitch == 2) {
                        if (getResources().getBoolean(R.bool.isTablet)) {
                            threshold = 8;
                        }
                    } else {
                        if (!getResources().getBoolean(R.bool.isTablet)) {
                            threshold = 4;
                        }
                    }
                    int sectionPositionCounter = 0;

                    cursor.moveToPosition(0);
                    do {
                        data.titles.add(cursor.getString(cursor.getColumnIndex("_id")));

                        MovieRef movie = new MovieRef();
                        movie.index = positionCounter;

                        // The boundary check runs before slot filling, so a movie that opens a
                        // section always lands in the fresh row.
                        if (isGroupBoundary(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle)) {
                            if(section != null) {
                                data.items.add(section);
                            }
                            section = new CollectionItem(threshold);
                            section.expanded = true;
                            currentSectionTitle = getSectionTitle(cursor, currentSort, PreferOriginalTitle, DontUseSortTitle);
                            data.sections.add(currentSectionTitle);
                            data.indexMap.put(currentSectionTitle, new ArrayList<>());
                            // For wall layouts indexMap records row numbers in items, not cursor
                            // positions: sectionPositionCounter counts rows created.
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
                    // The final row is added even when partly filled.
                    data.items.add(section);
                } else {
                    // Untextured wall
                    MovieDatabase.SortOption currentSort = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortOption.position));
                    boolean DontUseSortTitle = AppSettings.getInstance().getPreferences().getBoolean("DontUseSortTitleSetting", false);
                    boolean PreferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);

                    // Untextured row width: 3 by default, 5 on tablets; with gridSwitch 2 it is 8
                    // on tablets and 4 on phones.
                    int threshold = 3;
                    String currentSectionTitle = "";
                    if(gridSwitch == 2) {
                        if (getResources().getBoolean(R.bool.isTablet)) {
                            threshold = 8;
                        } else {
                            threshold = 4;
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

                        // Untextured walls use the same section and row handling as textured ones;
                        // only the row widths differ.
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
        // Rewinds before the first row so later readers start from a known position.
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
    public void onSyncChanged(boolean isSyncing) {
    }
    @Override
    public void onPositionChanged(int progress) {
    }
    @Override
    public void onError(String message) {
    }
}
