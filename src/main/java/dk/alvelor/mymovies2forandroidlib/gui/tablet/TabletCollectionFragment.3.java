package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.OverflowMenuLayout;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TabletCollectionFragment extends BaseListFragment implements MovieDatabase.CursorKeyListener, ShakeDetector.OnShakeListener,
        MovieDatabase.ProgressListener2, MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener, PersonalDataManager.RefreshListener,
        PersonalDataManager.DataChangeListener, DrawerLayout.DrawerListener,
        AddToQueueManager.QueueListener, FloatingButtonsGroupView.OnFloatingButtonClickListener, CollectionItemDetailsFragment.ContentListener {
    private CollectionData collectionData = null;
    private boolean loading = false;
    private ListView listView = null;
	private WallStyle viewMode = WallStyle.UNDEFINED;
	private HorizontalListView filterListView = null;
	private HorizontalListView splitViewFlow = null;
	private FloatingButtonsGroupView floatingButtons = null;
	private ProgressBar progressBar = null;
    private SearchView searchView = null;
    private boolean pendingSearch = false;
    private String query = "";
    private OverflowMenuLayout overflowMenu = null;
    private TextView countLabel = null;
    private TextView changeViewItem = null;
    private TextView filterLabel = null;
    private TextView seriesCountView = null;
    private TextView lentCountView = null;
    private TextView countLabel2 = null;
    private TextView clearFavoritesItem = null;
    private TextView durationText = null;
    private TextView durationLabel = null;
    private OverflowMenuLayout actionOverflowMenu = null;
    private TextView countWidthLabel = null;
    private TextView addToFavoritesItem = null;
    private TextView loanLabel = null;
    private TextView genreView = null;
    private TextView countView = null;
    private Menu optionsMenu = null;
    private boolean filtersActive = false;
    private TextView emptyView = null;
    private LinearLayout contentLayout = null;
	private RelativeLayout contentPanel = null;
	private RelativeLayout emptyPanel = null;
	private RelativeLayout headerPanel = null;
	private LinearLayout actionButtonsBar = null;
	private String collectionTitle = "";
    private boolean searchExpanded = false;
    private boolean reloadPending = false;
	private Timer autoRefreshTimer = null;

    private class CollectionData {
		public Cursor cursor = null;
		public ArrayList<CollectionItem> items = null;
		public ArrayList<String> titles = null;
		public ArrayList<String> sections = null;
		public HashMap<String, ArrayList<Integer>> indexMap = null;

		/**
		 * Lists are sized from the cursor count to avoid regrowth while they are filled from the
		 * cursor; sections and indexMap start empty.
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
	 * Marks the overflow icon when filters or a non-default group narrow the list, and otherwise
	 * when parental controls are on in tablet or landscape mode. Filter state wins over the
	 * parental-control icon. Returns early when the menu has no overflow item, so it needs a
	 * prepared optionsMenu.
	 */
	private void updateOverflowIcon() {
        if (optionsMenu.findItem(R.id.menu_overflow) == null) {
            return;
        }
        // The fallback here is the DUMMY_OWNED_RENTAL_DIGITAL code, while updateSortLabels falls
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
	 * Sizes the collection overflow menu to its widest entry: each label is refreshed, measured
	 * unconstrained, and the running maximum is passed to setMenuWidth. Labels must get their
	 * final text and icons before they are measured, or the width comes out short.
	 */
	private void updateSortLabels() {
		if (getActivity() == null)
			return;
		MovieDatabase.SortOption sortOption = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));
		// An unknown stored sort id falls back to the app default sort field.
		if (sortOption == MovieDatabase.SortOption.UNDEFINED) {
			sortOption = AppSettings.defaultSortField;
		}
		seriesCountView.setText(getString(sortOption.titleResId));
		seriesCountView.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_sort_drawable), null, null, null);
		// measure(0, 0) is an unspecified measure, so the width is the label's natural size, not
		// clipped by a parent.
		seriesCountView.measure(0, 0);
		int maxWidth = seriesCountView.getMeasuredWidth();
		if (maxWidth <= 0) {
			maxWidth = 0;
		}
		MovieDatabase.SortDirection sortDirection = MovieDatabase.SortDirection.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_direction_option", AppSettings.defaultSortOrder.id));
		// An unset or unknown direction falls back to the default order of the chosen sort field,
		// not to the global default order.
		if (sortDirection == MovieDatabase.SortDirection.UNDEFINED) {
			sortDirection = sortOption.sortOrder;
		}
		// The stored direction code indexes the settings_sort_direction array; a code past its end
		// falls back to entry 0 instead of throwing.
		String string = getResources().getStringArray(R.array.settings_sort_direction).length > sortDirection.directionCode ?
		                getResources().getStringArray(R.array.settings_sort_direction)[sortDirection.directionCode] :
		                getResources().getStringArray(R.array.settings_sort_direction)[0];
		lentCountView.setText(string);
		lentCountView.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), sortDirection.iconRes), null, null, null);
		lentCountView.measure(0, 0);
		int maxWidth2 = lentCountView.getMeasuredWidth();
		if (maxWidth2 <= maxWidth) {
			maxWidth2 = maxWidth;
		}
		// Clearing favorites is offered only while that filter is on and it still matches some
		// titles; a GONE view measures as zero width here.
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
		// Tablets show the group as an action bar icon; other devices show it as a labelled row in
		// the overflow menu, and only that row adds to the width.
		if (getResources().getBoolean(R.bool.isTablet)) {
			MenuItem groupsMenu = optionsMenu.findItem(R.id.action_bar_btn_groups_filter);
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
			countLabel.setText(getString(movieGroup.titleResId));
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
			countLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			countLabel.measure(0, 0);
			int w2 = countLabel.getMeasuredWidth();
			if (w2 > maxWidth2) {
				maxWidth2 = w2;
			}
		}
		// The change-view row only counts on non-tablets, because tablets have a separate action
		// bar button for it.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			changeViewItem.measure(0, 0);
			int w3 = changeViewItem.getMeasuredWidth();
			if (w3 > maxWidth2) {
				maxWidth2 = w3;
			}
		}
		updateViewModeIcon(AppSettings.getInstance().getCollectionViewType());
		filterLabel.measure(0, 0);
		int w4 = filterLabel.getMeasuredWidth();
		if (w4 > maxWidth2) {
			maxWidth2 = w4;
		}
		countLabel2.measure(0, 0);
		int w5 = countLabel2.getMeasuredWidth();
		if (w5 > maxWidth2) {
			maxWidth2 = w5;
		}
		durationLabel.measure(0, 0);
		int w6 = durationLabel.getMeasuredWidth();
		if (w6 > maxWidth2) {
			maxWidth2 = w6;
		}
		durationText.measure(0, 0);
		int w7 = durationText.getMeasuredWidth();
		if (w7 > maxWidth2) {
			maxWidth2 = w7;
		}
		overflowMenu.setMenuWidth(maxWidth2);
		overflowMenu.refreshLayout();
		updateOverflowIcon();
	}

	/**
	 * Decides between the wait placeholder, the "filtered list is empty" placeholder and the
	 * content. The filtered placeholder appears only when the collection has items, the filters
	 * hide them all, and there is no search text; an empty search result keeps the placeholder
	 * hidden.
	 */
	private void updateEmptyState() {
		if (MovieDatabase.getInstance().getLoading() || loading) {
			emptyView.setText(R.string.wait);
			emptyView.setVisibility(View.VISIBLE);
			contentPanel.setVisibility(View.GONE);
			emptyPanel.setVisibility(View.GONE);
		} else if (collectionData != null && collectionData.titles.size() == 0 && !MovieDatabase.getInstance().isCollectionEmpty() && TextUtils.isEmpty(query)) {
			emptyView.setText(R.string.empty_filtered_collection_list_placeholder);
			emptyView.setVisibility(View.VISIBLE);
			contentPanel.setVisibility(View.GONE);
			emptyPanel.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		// The progress bar shows while the database is ready, syncing, or the add queue is paused.
		// It stays INVISIBLE rather than GONE, so the header layout does not shift.
		if (MovieDatabase.getInstance().getReady() || MovieDatabase.getInstance().getSyncing() || AddToQueueManager.getInstance().isPaused()) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
		// The add buttons stay hidden during any load or sync, so new items are not added while
		// the list is rebuilt.
		if (loading || MovieDatabase.getInstance().getLoading() || MovieDatabase.getInstance().getReady() || MovieDatabase.getInstance().getSyncing()) {
			floatingButtons.hide();
		} else {
			floatingButtons.show();
		}
	}

	// Retries loading when the wait placeholder is still shown after 8 seconds.
	private void scheduleWaitTimer() {
		// Only one pending timer at a time; repeated calls while one is pending do nothing.
		if (autoRefreshTimer == null) {
			autoRefreshTimer = new Timer();
			autoRefreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The TimerTask runs on a background thread. It acts only if this fragment is
					// still attached and on screen and the wait text is still shown, and then
					// reopens settings and the database if needed before querying again.
					if ((getActivity() != null) && (MainBaseActivity.getActiveScreen() == getCurrentScreen()) && (emptyView != null) && (emptyView.getVisibility() == View.VISIBLE) && (emptyView.getText().equals(getString(R.string.wait)))) {
						Log.d("TEST", "Please wait.. Controller timer WORKING");
						if (!AppSettings.getInstance().isInitialized()) {
							AppSettings.getInstance().init(getActivity());
						}
						if (!MovieDatabase.getInstance().isOpen()) {
							MovieDatabase.getInstance().openDatabase(getActivity());
						}
						applyQuery(query);
					}
					// Cleared in every case, so a later call can schedule a fresh one-shot timer.
					autoRefreshTimer = null;
				}
			}, 8000L);
		}
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // floatingButtons is set in onCreateView; the null check covers a fragment whose view was
        // never created.
        if (floatingButtons != null) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			floatingButtons.setScreenSize(display.getWidth(), display.getHeight());
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Auto sync is enabled both on create and on destroy.
		AppSettings.getInstance().enableAutoSync();
	}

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
		emptyPanel = (RelativeLayout) rootView.findViewById(R.id.items_flow_view_container);
		filterListView = (HorizontalListView) rootView.findViewById(R.id.items_flow_list_view);
		emptyView = (TextView) rootView.findViewById(R.id.placeholder);
		floatingButtons = (FloatingButtonsGroupView) rootView.findViewById(R.id.add_item_floating_buttons_group);
		floatingButtons.setOnButtonClickListener(this);
		floatingButtons.hide();
		if (savedInstanceState != null) {
			// Restores the split-screen selection key saved under this name; it defaults to ""
			// when no state was saved.
			collectionTitle = savedInstanceState.getString("mLatestSplitScreenSelectedItemId", "");
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		releaseAdapters(true);
		AppSettings.getInstance().enableAutoSync();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With items selected, the action overflow menu is shown; otherwise the collection menu is
		// shown after its labels and width are refreshed.
		if (item.getItemId() == R.id.menu_overflow) {
			if (hasSelection()) {
				updateOverflowMenu();
				actionOverflowMenu.show();
			} else {
				updateSortLabels();
				overflowMenu.show();
			}
		}
		// Returns true for every item, so the event is consumed even for ids not handled here.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners are removed on pause so callbacks do not reach a fragment that is off screen.
		MovieDatabase.getInstance().removeListener(this);
		AddToQueueManager.getInstance().removeListener(this);
		PersonalDataManager.getInstance().removeListener(this);
		if (floatingButtons != null) {
			floatingButtons.collapse();
		}
		if (getActivity() != null) {
			((MainBaseActivity) getActivity()).removeListener(this);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		optionsMenu = menu;
		// The menu is rebuilt from scratch each time; optionsMenu is kept for the later icon
		// updates in updateOverflowIcon and updateSortLabels.
		optionsMenu.clear();
		if (getActivity() == null) {
			return;
		}
		// A reload deferred until the menu exists is run here once, and the flag is cleared before
		// applyQuery.
		if (reloadPending) {
			reloadPending = false;
			applyQuery(query);
		}
		if (shouldSkipOptionsMenu(getActivity())) {
			return;
		}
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
					showViewModePicker();
					return true;
				}
			}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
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
		// The overflow menus are set up after inflation, since the label and icon updates that
		// follow look up items in the inflated menu.
		setupOverflowMenu2();
		setupOverflowMenu();
		updateFilterLabel();
		updateFavoritesLabel();
		updateOverflowIcon();
		// Reopens a search that was active before the menu was rebuilt; setQuery with true submits
		// the saved query again.
		if (pendingSearch) {
			searchView.setIconified(false);
			searchExpanded = true;
			searchView.setQuery(query, true);
		}
	}

}
