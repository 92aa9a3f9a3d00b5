package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ShelfImageCache;
import dk.alvelor.mymovies2forandroidlib.gui.database.SocialShare;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.OverflowMenuLayout;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.SearchViewWithoutSuggestions;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TabletCollectionFragment extends BaseListFragment implements MovieDatabase.CursorKeyListener, ShakeDetector.OnShakeListener, MovieDatabase.ProgressListener2, MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener, PersonalDataManager.RefreshListener, PersonalDataManager.DataChangeListener, DrawerLayout.DrawerListener, AddToQueueManager.QueueListener, FloatingButtonsGroupView.OnFloatingButtonClickListener, CollectionItemDetailsFragment.ContentListener {
    private CollectionData collectionData = null;
    private boolean loading = false;
    private ListView listView = null;
    private WallStyle viewMode = WallStyle.UNDEFINED;
    private HorizontalListView filterListView = null;
    private HorizontalListView splitGridView = null;
    private FloatingButtonsGroupView floatingButtons = null;
    private String query = "";
    private ItemClickHandler clickHandler = new ItemClickHandler();
    private OverflowMenuLayout overflowMenu = null;
    private TextView changeViewItem = null;
    private Menu optionsMenu = null;
    private LinearLayout contentLayout = null;
    private RelativeLayout contentPanel = null;
    private RelativeLayout emptyPanel = null;
    private RelativeLayout headerPanel = null;
    private String collectionTitle = "";
    private SocialShare collectionSettings = null;
    private boolean searchExpanded = false;

    /**
     * Scroll callback for the floating buttons. onOpen shows them only while no sync is running,
     * and hide always hides them.
     */
    private interface Listener {
        void onOpen();

        void hide();
    }

    /**
     * The label is the value stored in the WallStyle preference. The textured flag selects the
     * shelf adapter and shelf background in wall mode.
     */
    public enum WallStyle {
        UNDEFINED("", false),
        FLAT("Flat", false),
        GLASS("Glass", true),
        GRAY("Gray", true),
        WOODEN("Wooden", true);

        private String label = "";
        private boolean textured = false;

        WallStyle(String label, boolean textured) {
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
         * Matches on the exact label and returns UNDEFINED when no style matches, including for
         * null. Because UNDEFINED has an empty label, an empty string maps to UNDEFINED.
         */
        public static WallStyle fromLabel(String label) {
            for (WallStyle style : values()) {
                if (TextUtils.equals(style.getLabel(), label)) return style;
            }
            return UNDEFINED;
        }
    }

    public enum ShelfTheme {
        UNDEFINED,
        GLASS,
        GRAY,
        WOODEN;

        /**
         * FLAT and UNDEFINED both map to UNDEFINED.
         */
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

    public enum ViewMode {
        LIST,
        WALL,
        TABLET_BIG_LIST,
        TABLET_SPLIT_SCREEN
    }

    /**
     * Holds one loaded cursor with its derived lists. items and titles are sized from the cursor
     * row count, while sections and indexMap start empty and grow as they are filled.
     */
    private class CollectionData {
        public Cursor cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        public HashMap<String, ArrayList<Integer>> indexMap = null;

        public CollectionData(Cursor cursor) {
            this.cursor = cursor;
            items = new ArrayList<>(cursor.getCount());
            titles = new ArrayList<>(cursor.getCount());
            sections = new ArrayList<>();
            indexMap = new HashMap<>();
        }
    }

    /**
     * Request codes 30 and 28 mark parental control as unlocked on success before going on. Code 1
     * reapplies the current query. collectionSettings then receives every result, whatever the
     * code and outcome.
     */
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30) {
            if (resultCode == Activity.RESULT_OK) {
                ((MyMoviesApp) getActivity().getApplication()).setParentalUnlocked(true);
                openBarcodeScanner();
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK)
                applyQuery(query);
        } else if (requestCode == 28) {
            if (resultCode == Activity.RESULT_OK) {
                ((MyMoviesApp) getActivity().getApplication()).setParentalUnlocked(true);
                ((MainBaseActivity) getActivity()).navigateTo(Screens.ScreenType.ADD_TITLE);
            }
        }
        if (collectionSettings != null) {
            collectionSettings.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On tablets this updates the action bar item and needs optionsMenu to have been created
     * already. On phones it updates the changeViewItem text view instead. The phone labels name
     * the mode a tap switches to, so LIST shows the wall label, while the tablet labels name the
     * current mode.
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
            // Any phone mode other than LIST or WALL falls back to the generic change view label.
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

    private View createSearchView(Menu menu) {
        SearchView searchView = new SearchViewWithoutSuggestions(getActivity(), menu);
        // Opening the search field refreshes covers on the current list adapter.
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

            // The first text change after searchExpanded is set is swallowed and the flag is
            // cleared, so that change starts no search. Every later change schedules a search.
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
     * Tablets never use the landscape layout. On phones it needs both landscape orientation and
     * the title-flow-on-turn setting.
     */
    private boolean isLandscapePhone(Activity activity) {
        if (getResources().getBoolean(R.bool.isTablet))
            return false;
        return (AppUtils.getScreenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) && AppSettings.getInstance().isTitleFlowOnTurnEnabled();
    }

    /**
     * Rebuilds the visible collection for the given mode from a freshly loaded result. The
     * landscape-phone check runs before the mode switch, so on a phone in landscape with title
     * flow enabled the cover strip is shown whatever mode is passed. Modes not matched below leave
     * the panels as they were, after the old adapters have been released.
     */
    private void showContent(ViewMode viewMode, CollectionData result) {
        if (isUnavailable() == true) return;

        // The favorites hint is shown at most once: it needs an empty result while the favorites
        // filter is on, and the preference flag is then set so later empty results stay silent.
        if (result.titles.size() == 0 && AppSettings.getInstance().isFavoritesFilterActive() && !AppSettings.getInstance().getPreferences().getBoolean("FAVORITES_HINT_WAS_SHOWN", false)) {
            new ErrorDialog(getActivity(), getString(R.string.dialog_favorites_hint_message), getString(R.string.favorites));
            SharedPreferences.Editor editor = AppSettings.getInstance().getPreferences().edit();
            editor.putBoolean("FAVORITES_HINT_WAS_SHOWN", true);
            editor.apply();
        }
        // Old adapters are released before any new adapter is attached, so each branch below
        // starts from an empty view.
        releaseAdapters(false);

        if (isLandscapePhone(getActivity())) {
            ((MainBaseActivity) getActivity()).openDrawer();
            ((MainBaseActivity) getActivity()).hideToolbar();
            final CoverFlowAdapter adapter = new CoverFlowAdapter(getActivity(), result);
            filterListView.setAdapter(adapter);
            filterListView.setScrollListener(new StripScrollListener());
            // A strip item yields a title only when its first child is a RelativeLayout whose tag
            // is a non-empty String. Any other tap does nothing and leaves the toolbar hidden.
            filterListView.setItemClickListener(new HorizontalListView.ItemClickListener() {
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
            filterListView.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.backgroundColor));
            headerPanel.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.VISIBLE);
        } else {
            ((MainBaseActivity) getActivity()).closeDrawer();
            ((MainBaseActivity) getActivity()).showToolbar();

            if (viewMode == ViewMode.TABLET_SPLIT_SCREEN) {
                final CoverGridAdapter adapter = new CoverGridAdapter(getActivity(), result);
                splitGridView.setAdapter(adapter);
                splitGridView.setScrollListener(new StripClickListener());
                splitGridView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, adapter.coverHeight));
                splitGridView.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.backgroundColor));
                // Picks the title for the detail pane: the first title when none is remembered, an
                // empty title when the result is empty, otherwise the remembered collectionTitle.
                // An empty result is checked by size, so get(0) is never reached on an empty list.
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
                emptyPanel.setVisibility(View.GONE);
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
                // Each focus change refreshes covers on this adapter.
                listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        refreshAdapter(adapter);
                    }
                });
                // The threshold dimension is the scroll distance the listener works with before it
                // shows or hides the floating buttons.
                GridScrollListener listener = new GridScrollListener(adapter, getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold));
                listener.setScrollCallback(new Listener() {
                    @Override
                    public void onOpen() {
                        if (!MovieDatabase.getInstance().getSyncing())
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
                emptyPanel.setVisibility(View.GONE);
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
                        if (!MovieDatabase.getInstance().getSyncing())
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
                emptyPanel.setVisibility(View.GONE);
            } else if (viewMode == ViewMode.WALL) {
                // In wall mode the field viewMode holds the chosen WallStyle, not the ViewMode
                // passed in. An unknown or missing stored label resolves to UNDEFINED, which is
                // not textured and so takes the plain cover wall branch.
                this.viewMode = WallStyle.fromLabel(AppSettings.getInstance().getPreferences().getString("WallStyle", AppSettings.defaultGroupMode.getLabel()));

                if (this.viewMode.isTextured()) {
                    // Only textured styles reach this line, so fromStyle yields GLASS, GRAY or
                    // WOODEN here and never UNDEFINED.
                    ShelfTheme shelfTheme = ShelfTheme.fromStyle(this.viewMode);
                    final TexturedCoverWallAdapter coverWallAdapter = new TexturedCoverWallAdapter(getActivity(), result, clickHandler, shelfTheme, AppUtils.getScreenOrientation(getActivity()));
                    coverWallAdapter.setOwner(this);
                    listView.setAdapter(coverWallAdapter);

                    // The wall adapters get clickHandler directly, so the item click listeners on
                    // the list are cleared to avoid handling the same tap twice.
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
                            if (!MovieDatabase.getInstance().getSyncing())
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
                            if (!MovieDatabase.getInstance().getSyncing())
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
                emptyPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns a watched timestamp in milliseconds into a coarse bucket label. Both 0 and
     * 4102434000000L are treated as not watched. Dates in a later year, or later in the current
     * year, read as in the future.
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
                    // Same-year distance in days, for example today on day 100 and watched on day
                    // 90 gives 10, which lands in past 2 weeks. A distance over 92 days within the
                    // year falls back to the plain year number.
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
                // A date in the previous year still counts as past 3 months when it is within 92
                // days, with that year taken as 365 days long. For example, today on day 20 and
                // watched on day 300 of last year gives 20 + 365 - 300 = 85. Anything older shows
                // only its year.
                if ((d.get(Calendar.YEAR) == today.get(Calendar.YEAR) - 1) && today.get(Calendar.DAY_OF_YEAR) + 365 - d.get(Calendar.DAY_OF_YEAR) <= 92)
                    text = getString(R.string.past_3_months);
                else
                    text = "" + d.get(Calendar.YEAR);
            }
        }

        return text;
    }

    /**
     * Only adapters that implement CoverCallback are touched; any other adapter is ignored. The
     * calls run in a fixed order: onStart, then onFinish, then onDelay with 2000.
     */
    private void refreshAdapter(Adapter adapter) {
        if (adapter instanceof CoverLoader.CoverCallback) {
            ((CoverLoader.CoverCallback) adapter).onStart();
            ((CoverLoader.CoverCallback) adapter).onFinish();
            ((CoverLoader.CoverCallback) adapter).onDelay(2000);
        }
    }

    /**
     * Builds "month,year" from a millisecond timestamp. Calendar.MONTH is zero based, so a date in
     * March 2021 yields "2,2021".
     */
    private String formatMonthYear(long date) {
        String text = "";
        Date d = new Date(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        text = "" + calendar.get(Calendar.MONTH) + "," + calendar.get(Calendar.YEAR);
        return text;
    }

}
