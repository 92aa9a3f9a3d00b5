/*
 * Shows a friend's movie collection, fetched from a server, as a text list or as a wall of covers,
 * plus a horizontal tab strip that switches between the collection, recently added and recently
 * watched lists. A reload first fetches only the per-letter section counts, and parseSections
 * turns them into empty placeholder items. As rows are bound, the adapters ask for details around
 * each unloaded item and for missing covers. A range thread and an image thread do that work,
 * using Signals so that loadCollection waits until no fetch is still writing into the old items.
 * Scroll speed gates all background loading. The tab strip is kept endless by adding ten tabs at
 * whichever end the selection nears. View mode, sort field, sort direction and list type are
 * stored in preferences and read back in onCreate.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import dk.alvelor.mymoviesforandroidfree.R;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser.Command;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.database.AnimationFactory;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper.SortListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DiscType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.MediaFormat;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.SortDirection;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.SortOption;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.OverflowMenuLayout;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.SearchViewWithoutSuggestions;

import app.util.Signal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Stack;
import java.util.TimerTask;

public class FriendCollectionFragment extends BaseFragment {
	
	/**
	 * Created on the thread that builds the fragment, so both loader threads and the search timer
	 * post their UI updates through it.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Set once a range load fails. startRangeLoader then refuses to start again, so the user sees
	 * at most one range error.
	 */
	private boolean errorShown = false;
	private ViewMode viewMode = ViewMode.WALL;
	private MovieDatabase.SortDirection sortDirection = AppSettings.defaultSortOrder;
	private MovieDatabase.SortOption sortType = AppSettings.defaultSortField;
	private ListType listType = ListType.COLLECTION;
	private String username = "";
	private String friendKey = "";
	private String friendName = "";
	private String avatarUrl = "";
	
	/**
	 * Every entry starts as a placeholder from parseSections. Position i holds the item whose
	 * 1-based index is i + 1, which is how ItemRange bounds map onto this list.
	 */
	private ArrayList<CollectionItem> items = new ArrayList<CollectionItem>();

	private ListView listView = null;
	private BaseAdapter adapter = null;
	/**
	 * Together with lastScrollTime, this lets onScroll measure how long it took to move past one
	 * row.
	 */
	private int firstVisible = 0;
	private long lastScrollTime = 0;
	private double scrollSpeed = 0;
	/**
	 * While false, the adapters bind only what is already loaded and queue no range or cover
	 * fetches.
	 */
	private boolean loadImages = true;
	/**
	 * Checked by the range thread after each pop, so it exits once the fragment is destroyed.
	 */
	private boolean destroyed = false;

	private Thread rangeThread = null;
	/**
	 * The range thread waits on this when rangeStack is empty. queueRangeLoad signals it to wake
	 * the thread.
	 */
	private Signal rangeSignal = new Signal(true);
	/**
	 * Reset while the image thread handles one queued item and signalled afterwards.
	 * loadCollection waits on it so no cover fetch is still running against the old item list.
	 */
	private Signal imageSignal = new Signal(true);
	/**
	 * Same handshake as imageSignal for the range thread. On success it is signalled only inside
	 * the posted UI runnable, after the adapter refresh has been scheduled.
	 */
	private Signal rangeDoneSignal = new Signal(true);
	/**
	 * Raised by loadCollection before a reload and cleared in its background step. While raised,
	 * both loader threads drop their results and post no refresh.
	 */
	private boolean loadCancelled = false;
	/**
	 * A stack because the range thread pops only the newest request and clears the rest. The
	 * latest bound row therefore wins over older ones scrolled past.
	 */
	private Stack<ItemRange> rangeStack = new Stack<ItemRange>();

	// Image loading variables
	private boolean finished = false;
	private Thread imageThread = null;
	private Signal itemSignal = new Signal(true);
	/**
	 * FIFO queue of items whose covers should be fetched. It holds at most 15 entries (see
	 * queueCoverLoad) and is locked on itself, because both the UI thread and the image thread
	 * change it.
	 */
	private Queue<CollectionItem> pendingItems = new LinkedList<CollectionItem>();
	/**
	 * The item the image thread is working on. queueCoverLoad reads it so the same item is not
	 * queued again while its cover loads.
	 */
	private CollectionItem currentItem = null;
	private OverflowMenuLayout overflowMenu = null;
	private TextView listModeView = null;
	private TextView sortModeView = null;
	private TextView sortDirectionView = null;

	private MenuItem menuItem = null;
	private RelativeLayout toolbar = null;
	private SearchViewWithoutSuggestions searchView = null;
	private LinearLayout toolbarContainer = null;
	private View actionView = null;
	private AsyncTask<Void, Void, Bitmap> avatarTask = null;

	/**
	 * Backing list for the tab strip. Each tab is a distinct object even when types repeat, and
	 * highlighting relies on that identity.
	 */
	private List<ListTypeTab> listTypeTabs = new ArrayList<ListTypeTab>();
	private ListTypeTabAdapter tabAdapter = null;
	private HorizontalListView listTypeSelector = null;
	/**
	 * The list type read from preferences in onCreate. buildTabs uses it to choose a pattern that
	 * puts this type at centerIndex.
	 */
	private ListType initialListType = ListType.COLLECTION;
	/**
	 * Width of the widest label, applied to every tab. All scroll offsets below assume this
	 * uniform width.
	 */
	private float tabWidth = 0;
	private float tabHalfWidth = 0;
	/**
	 * Scroll position in pixels at which the tab at centerIndex sits in the middle of the screen.
	 * For tab i, the centred position is tabScrollOffset - (centerIndex - i) * tabWidth.
	 */
	private float tabScrollOffset = 0;
	private int centerIndex = 0;
	private int selectedTab = 0;
	/**
	 * Starts at 0 while selectedTab starts at centerIndex. The first click or finished scroll
	 * therefore sees a difference and calls setListType, which is the only path to loadCollection.
	 */
	private int lastSelectedTab = 0;
	/**
	 * Set after a programmatic jump or a tab insertion, so the next onScrolled does not
	 * immediately add tabs again. One end check consumes it.
	 */
	private boolean skipScroll = false;
	private SearchTask searchTask = null;
	/**
	 * Single timer for debouncing searches. It is cancelled in onDestroy, after which no more
	 * tasks can be scheduled on it.
	 */
	private java.util.Timer searchTimer = new java.util.Timer();
	private String searchFilter = "";

	// Stops background loading while the list is scrolled quickly
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		// Speed is measured in rows per second from the time between changes of the first visible
		// row. For example, 50 ms per row gives 20 rows/s, which stops loading and empties both
		// queues, while 200 ms per row gives 5 rows/s, which allows loading. An elapsed time of 0
		// makes the double division yield infinity, which counts as fast.
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			if (firstVisible != firstVisibleItem) {
				long now = System.currentTimeMillis();
				long elapsed = now - lastScrollTime;

				// Items per second
				scrollSpeed = 1.0 / elapsed * 1000.0;
				firstVisible = firstVisibleItem;
				lastScrollTime = now;

				if (scrollSpeed < 10.0) {
					loadImages = true;
				} else {
					loadImages = false;
					clearRangeStack();
					clearImageQueue();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Fast flinging can turn loading off. Coming to rest turns it back on, and the next
			// bind, for example on resume, queues the work again.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadImages = true;
			}
		}
	};

	/**
	 * The tab strip lives in the activity's layout and is found through
	 * getActivity().findViewById, so it is set up here rather than in onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		setupListTypeSelector();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The arguments bundle must carry these four keys. A missing key leaves the field null
		// rather than its empty default.
		username = getArguments().getString("USERNAME");
		friendKey = getArguments().getString("FRIEND_KEY");
		friendName = getArguments().getString("NAME");
		avatarUrl = getArguments().getString("AVATAR_URL");

		// Stored values are enum ordinals, so reordering ViewMode or ListType would remap saved
		// preferences.
		viewMode = ViewMode.values()[AppSettings.getInstance().getPreferences().getInt("FRIENDS_COLLECTION_LIST_MODE", ViewMode.WALL.ordinal())];
		sortDirection = MovieDatabase.SortDirection.fromId(AppSettings.getInstance().getPreferences().getInt(
				"FRIENDS_COLLECTION_SORT_ORDER", AppSettings.defaultSortOrder.id));
		sortType = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getPreferences().getInt("FRIENDS_COLLECTION_SORT_TYPE", AppSettings.defaultSortField.id));
		listType = ListType.values()[AppSettings.getInstance().getPreferences().getInt(
				"FRIENDS_COLLECTION_LIST_TYPE", ListType.COLLECTION.ordinal())];
		
		// Fall back to the default sort field
		if (sortType == MovieDatabase.SortOption.UNDEFINED) {
			sortType = AppSettings.defaultSortField;
		}
		
		// Remembered before any tab change, because buildTabs orders the tab pattern around it.
		initialListType = listType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.friend_collection_fragment, container, false);
		
		bindListView(view);

		return view;
	}

	/**
	 * Raising both flags and then signalling the waits lets each loader thread wake, see the flag
	 * and leave its loop instead of blocking forever.
	 */
	@Override
	public void onDestroy() {
		destroyed = true;
		finished = true;

		// Wake the loader threads so they can see the fragment is gone
		rangeSignal.signal();
		itemSignal.signal();
		// Pending debounced searches are dropped, so no reload is posted to a destroyed fragment.
		searchTimer.cancel();

		// Covers are recycled and the list emptied, so the bitmaps are not held after the fragment
		// goes.
		clearItems();
		super.onDestroy();
	}

	/**
	 * Covers are recycled on pause. onResume then refreshes the adapter, and the rebind finds null
	 * covers and queues them again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Recycle all the cover bitmaps
		recycleBitmaps();
	}

	/**
	 * The whole menu is rebuilt each time: one always-shown item whose expanded action view is the
	 * custom toolbar. The overflow popup is recreated alongside it.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		if (getActivity() == null) {
			return;
		}

		// Clearing first keeps repeated calls from stacking duplicate menu items.
		menu.clear();

		actionView = createToolbar();
		menuItem = menu.add(0, R.id.menu_item, 0, getActivity().getString(R.string.menu));
		menuItem.setActionView(actionView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Expand the action view
		menuItem.expandActionView();
		
		setupOverflowMenu();
	}

	/**
	 * Calling notifyDataSetChanged makes visible rows rebind, which re-queues covers recycled in
	 * onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();

		syncActivityState();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * If the activity holds pending arguments aimed at the profile screen and consuming them
	 * returns something, the activity is asked to handle back navigation for this fragment.
	 */
	private void syncActivityState() {

		MainBaseActivity activity = (MainBaseActivity) getActivity();
		if (activity.matchesPendingArguments(ScreenType.PROFILE)) {
			if (activity.consumePendingArguments() != null) {
				activity.handleFragmentBack(this);
			}
		}
	}

	/**
	 * Builds 21 tabs from three types repeated seven times, ordered so that index 10 (centerIndex)
	 * is initialListType. For COLLECTION the pattern is RECENTLY_WATCHED, COLLECTION,
	 * RECENTLY_ADDED, and 10 mod 3 = 1 selects COLLECTION. Each pattern follows the same cycle
	 * that appendTabs and prependTabs extend.
	 */
	private void buildTabs() {

		ArrayList<ListType> types = new ArrayList<ListType>();
		if (initialListType == ListType.COLLECTION) {
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
		} else if (initialListType == ListType.RECENTLY_WATCHED) {
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
			
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			types.add(ListType.COLLECTION);
		} else if (initialListType == ListType.RECENTLY_ADDED) {
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
			
			types.add(ListType.COLLECTION);
			types.add(ListType.RECENTLY_ADDED);
			types.add(ListType.RECENTLY_WATCHED);
		}

		centerIndex = 10;
		// Reads exactly 21 entries. Each of the three branches adds 21, and ListType has only
		// these three values.
		for (int i = 0; i < 21; i++) {
			ListTypeTab item = new ListTypeTab(types.get(i));
			listTypeTabs.add(item);
		}
		
		// The screen side along the tab strip depends on orientation: the short side in portrait,
		// the long side otherwise.
		int sideWidth = MyMoviesApp.screenShortSide;
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			sideWidth = MyMoviesApp.screenShortSide;
		} else {
			sideWidth = MyMoviesApp.screenLongSide;
		}
		
		// Centres the middle tab on screen. With a tabWidth of 200 and a sideWidth of 800, 21 tabs
		// give 2100 - 400 = 1700, so the visible span is 1700..2500, with centre 2100, which is
		// the centre of tab 10 (2000..2200).
		tabScrollOffset = (listTypeTabs.size() * tabWidth) / 2 - (sideWidth / 2.0f);
	}

	/**
	 * measureTabWidths must run before buildTabs, because the scroll offset computed there uses
	 * tabWidth.
	 */
	private void setupListTypeSelector() {

		listTypeTabs = new ArrayList<ListTypeTab>();
		listTypeSelector = (HorizontalListView) getActivity().findViewById(R.id.list_type_selector);
		tabAdapter = new ListTypeTabAdapter();

		measureTabWidths();
		buildTabs();

		selectedTab = centerIndex;
		listTypeSelector.setAdapter(tabAdapter);
		listTypeSelector.setItemListener(new ListTypeSelectorListener());
		
		// The initial position is set without animation. skipScroll stops the resulting onScrolled
		// from adding tabs at once.
		listTypeSelector.jumpTo((int)tabScrollOffset);
		skipScroll = true;
	}

	/**
	 * Inflated into a popup anchored to the activity toolbar. The three entries share
	 * menuClickListener, which branches on view id.
	 */
	private void setupOverflowMenu() {
		overflowMenu = new OverflowMenuLayout(getActivity());
		View view = overflowMenu.inflateMenu(R.layout.overflow_menu_layout_friends_collection_fragment, null, ((MainBaseActivity) getActivity()).getToolbar());
		if (view != null) {
			listModeView = (TextView) view.findViewById(R.id.menu_item_list_mode);
			sortModeView = (TextView) view.findViewById(R.id.menu_item_sort_mode);
			sortDirectionView = (TextView) view.findViewById(R.id.menu_item_sort_direction);
			
			listModeView.setOnClickListener(menuClickListener);
			sortModeView.setOnClickListener(menuClickListener);
			sortDirectionView.setOnClickListener(menuClickListener);
		}
	}

	/**
	 * Runs the whole reload sequence. It raises loadCancelled, detaches the adapter, and in the
	 * background waits on imageSignal and rangeDoneSignal until the loader threads are idle. It
	 * then lowers the flag, fetches the section counts, and empties the old items. On the UI
	 * thread the placeholders become the new items and a fresh adapter is built.
	 */
	private void loadCollection() {

		if (getActivity() == null) {
			return;
		}

		((MainBaseActivity) getActivity()).showWaitDialog();

		// Raised before the waits, so a loader thread that finishes its fetch now skips its
		// refresh and signals right away.
		loadCancelled = true;

		// Detaching the list first keeps rows from binding against items that the background step
		// is about to clear.
		listView.setAdapter(null);
		adapter = null;

		new AsyncTask<Void, Void, ArrayList<CollectionItem>>() {

			private StringBuffer errorText = new StringBuffer();

			@Override
			protected ArrayList<CollectionItem> doInBackground(Void... params) {

				// If the wait is interrupted, the result is an empty list, which onPostExecute
				// installs like any other result.
				try {
					imageSignal.await();
					rangeDoneSignal.await();
				} catch (InterruptedException e) {
					return new ArrayList<CollectionItem>();
				}

				loadCancelled = false;

				ResponseParser parser = new ResponseParser();
				HashMap<String, String> parameters = new HashMap<String, String>();

				parameters.put("user", username);
				if (!TextUtils.isEmpty(searchFilter)) {
					parameters.put("searchfilter", searchFilter);
				}

				// The collection view sends the chosen direction and asks to combine unless
				// sorting by title. The two recent lists always use descending with combine.
				if (listType == ListType.COLLECTION) {
					parameters.put("sortdirection", sortDirection.keyword);
					
					if (sortType != MovieDatabase.SortOption.TITLE) {
						parameters.put("combine", "true");
					}
				} else {
					parameters.put("sortdirection", MovieDatabase.SortDirection.DESCENDING.keyword);
					parameters.put("combine", "true");
				}

				// Returns the section list used by parseSections, or writes into errorText on
				// failure.
				HashMap<String, ArrayList<HashMap<String, String>>> sections = parser.requestLists(Command.CommandGetFriendUserCollectionSections, parameters, errorText);

				// Loose old images and the elements they're attached to
				clearItems();

				// A null response yields an empty list rather than an exception.
				return parseSections(sections);
			}

			protected void onPostExecute(ArrayList<CollectionItem> result) {

				super.onPostExecute(result);

				if (getActivity() == null) {
					return;
				}

				((MainBaseActivity) getActivity()).hideProgressDialog();

				// On error the previous adapter stays detached, so the list remains empty until
				// the next reload.
				if (!TextUtils.isEmpty(errorText.toString())) {
					new ErrorDialog(getActivity(), errorText.toString());
				} else {
					// Loose old images and the elements they're attached to
					clearItems();

					// The placeholder list replaces the old one, and setViewMode builds an adapter
					// over it. The rows then trigger range loads as they bind.
					items = result;
					setViewMode(viewMode);
				}
			}

		}.execute();
	}

	/**
	 * Offers seven sort fields. Choosing the current one does nothing, while a different one is
	 * stored and triggers a full reload through setListType.
	 */
	private void showSortDialog() {

		ArrayList<SortOption> options = new ArrayList<SortOption>();
		options.add(MovieDatabase.SortOption.TITLE);
		options.add(MovieDatabase.SortOption.RATING);
		options.add(MovieDatabase.SortOption.PRODUCTION_YEAR);
		options.add(MovieDatabase.SortOption.RUNNING_TIME);
		options.add(MovieDatabase.SortOption.RELEASE_DATE);
		options.add(MovieDatabase.SortOption.ADDED_DATE);
		options.add(MovieDatabase.SortOption.WATCHED_DATE);

		SortOption currentSort = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.defaultSortField.id));

		DialogHelper.showSortDialog(getActivity(), options, currentSort, new SortListener() {

			@Override
			public void onSortSelected(SortOption which) {

				if (sortType != which) {
					sortType = which;
					AppSettings.getInstance().getPreferences().edit().putInt("FRIENDS_COLLECTION_SORT_TYPE", sortType.id).apply();
					setListType(listType);
				}
			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * At most one image thread exists per fragment. It loops until finished, waiting on itemSignal
	 * when the queue is empty. It takes the oldest queued item, fetches its cover, and posts an
	 * adapter refresh, or an error dialog if loadCover reports one.
	 */
	private void startImageLoader() {

		// Asynchronously download covers, one by one
		if (imageThread != null) {
			return;
		}

		imageThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Take in a queue and keep the covers loading according to order
				// and availability
				do {
					// Nothing to do, reset and wait
					if (pendingItems.isEmpty()) {
						itemSignal.reset();

						try {
							itemSignal.await();
						} catch (InterruptedException e) {
							// The thread was killed
							return;
						}
					}

					// Marks this thread as busy, so loadCollection cannot pass its wait while an
					// item is being processed.
					imageSignal.reset();

					// The queue is shared with the UI thread, so the poll takes the same lock as
					// queueCoverLoad.
					synchronized (pendingItems) {
						currentItem = pendingItems.poll();
					}

					// A null poll, an empty cover URL or a cover already present all finish the
					// turn at once, releasing imageSignal.
					if (currentItem == null || TextUtils.isEmpty(currentItem.coverUrl) || currentItem.cover != null) {
						// Nothing to load, already loaded or no cover URL
						imageSignal.signal();
						continue;
					}

					// Releases imageSignal before leaving, so a waiting loadCollection is not left
					// blocked.
					if (getActivity() == null || finished) {
						imageSignal.signal();
						return;
					}

					// Load an element, then render it on the GUI thread
					final String error = loadCover(currentItem);

					// A reload started during the fetch, so the rest of the queue belongs to the
					// old list and is dropped.
					if (loadCancelled) {
						// Needs to reload
						synchronized (pendingItems) {
							pendingItems.clear();
						}

						// Re-signal so other threads won't stick around
						imageSignal.signal();

						continue;
					}

					// Signalled before posting the refresh, so a pending reload can proceed while
					// the UI update is still queued.
					imageSignal.signal();

					if (!TextUtils.isEmpty(error)) {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {

								if (getActivity() == null) {
									return;
								}

								new ErrorDialog(getActivity(), error);
							}
						});
					} else {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								// Save us more crashes when leaving the
								// collection early
								if (getActivity() == null || adapter == null) {
									return;
								}

								// Rechecked on the UI thread, because a reload may have begun
								// after the post.
								if (loadCancelled) {
									return;
								}

								adapter.notifyDataSetChanged();
							}
						});
					}

				} while (finished == false);
			}

		});

		imageThread.start();
	}

	/**
	 * At most one range thread exists, and none starts after an error. Each turn it takes the
	 * newest requested range, trims the already loaded ends with expandRange, fetches the details
	 * through loadRange, and posts a refresh. After an error it posts a dialog, marks errorShown
	 * and ends. rangeThread stays set, so no new thread starts.
	 */
	private void startRangeLoader() {

		// Asynchronously download the data for a range of items
		if (rangeThread != null) {
			return;
		}

		if (errorShown) {
			// Only show one error to the user
			return;
		}

		rangeThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Take in a range and keep the data loading according to order
				// and availability
				do {
					// Nothing to do, reset and wait
					if (rangeStack.isEmpty()) {
						rangeSignal.reset();

						try {
							rangeSignal.await();
						} catch (InterruptedException e) {
							// The thread was killed
							return;
						}
					}

					// Holds off loadCollection until this turn finishes. Every exit path below
					// signals it again, except leaving on destroy.
					rangeDoneSignal.reset();

					ItemRange range = null;

					// The stack may have been emptied by clearRangeStack between the check above
					// and here, so it is checked again under the lock.
					synchronized (rangeStack) {
						if (rangeStack.isEmpty()) {
							rangeDoneSignal.signal();
							continue;
						}
						range = rangeStack.pop();
						// Older requests are thrown away. With rows around 100 and then 400
						// queued, only the range around 400 is fetched.
						rangeStack.clear();
					}

					if (getActivity() == null || destroyed) {
						// The fragment is gone, stop the thread
						return;
					}

					// Load an element, then render it on the GUI thread
					expandRange(range);
					final String error = loadRange(range);

					// The fetched data belongs to the list being replaced, so it is not shown and
					// the wait is released at once.
					if (loadCancelled) {
						// Needs to reload
						rangeDoneSignal.signal();
					} else {
						if (!TextUtils.isEmpty(error)) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {

									if (getActivity() == null) {
										return;
									}

									rangeDoneSignal.signal();
									new ErrorDialog(getActivity(), error);
								}
							});

							// Set on the loader thread right after posting. startRangeLoader reads
							// it to avoid creating another thread.
							errorShown = true;
							return;
						} else {
							// rangeDoneSignal is signalled on the UI thread here, so a reload can
							// only proceed after this refresh has been dequeued.
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									// Save us more crashes when leaving the
									// collection
									// early
									rangeDoneSignal.signal();

									if (getActivity() == null || adapter == null) {
										return;
									}

									if (loadCancelled) {
										return;
									}

									adapter.notifyDataSetChanged();
								}
							});
						}
					}

				} while (destroyed == false);
			}

		});

		rangeThread.start();
	}

	/**
	 * Handles the three overflow entries. Switching list mode only rebuilds the adapter over the
	 * current items. Changing sort direction is stored and reloads from the server. The popup
	 * closes in every case.
	 */
	private OnClickListener menuClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			if (id == R.id.menu_item_list_mode) {
				switch (viewMode) {

				case LIST:
					viewMode = ViewMode.WALL;
					break;
				case WALL:
				default:
					viewMode = ViewMode.LIST;
				}

				// The mode is stored as an ordinal, matching how onCreate reads it back.
				AppSettings.getInstance().getPreferences().edit().putInt("FRIENDS_COLLECTION_LIST_MODE", viewMode.ordinal()).apply();
				setViewMode(viewMode);
			} else if (id == R.id.menu_item_sort_mode) {
				showSortDialog();
			} else if (id == R.id.menu_item_sort_direction) {
				switch (sortDirection) {

				case ASCENDING:
					sortDirection = SortDirection.DESCENDING;
					break;

				default:
					sortDirection = SortDirection.ASCENDING;
					break;
				}

				AppSettings.getInstance().getPreferences().edit().putInt("FRIENDS_COLLECTION_SORT_ORDER", sortDirection.ordinal()).apply();
				setListType(listType);
			}

			// Reached after every click, including ids that match no branch.
			overflowMenu.hidePopup();
		}
	};

	/**
	 * Refreshes the popup before it is shown. Sort entries are hidden outside the collection list,
	 * because the recent lists use a fixed order. Each toggle shows the mode or direction it would
	 * switch to, and the popup width is the widest entry plus a margin.
	 */
	private void updateOverflowMenu() {

		if (listType == ListType.COLLECTION) {
			sortModeView.setVisibility(View.VISIBLE);
			sortDirectionView.setVisibility(View.VISIBLE);
		} else {
			sortModeView.setVisibility(View.GONE);
			sortDirectionView.setVisibility(View.GONE);
		}

		if (viewMode == ViewMode.LIST) {
			listModeView.setText(getString(R.string.wall_mode));
			listModeView.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_wall_mode_drawable), null, null, null);
		} else {
			listModeView.setText(getString(R.string.list_mode));
			listModeView.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_list_mode_drawable), null, null, null);
		}

		sortModeView.setText(getResources().getString(sortType.titleResId));

		// When ascending, the entry offers the other direction, so it uses array index 1 and the
		// descending icon.
		if (sortDirection == SortDirection.ASCENDING) {
			sortDirectionView.setText(getResources().getStringArray(R.array.settings_sort_direction)[1]);
			sortDirectionView.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_sort_desc_drawable), null, null, null);
		} else {
			sortDirectionView.setText(getResources().getStringArray(R.array.settings_sort_direction)[0]);
			sortDirectionView.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_sort_asc_drawable), null, null, null);
		}

		// Measuring with UNSPECIFIED gives each entry's natural width. Entries set to GONE still
		// report their last measured size here.
		listModeView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		sortModeView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		sortDirectionView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		int width = listModeView.getMeasuredWidth() > 0 ? listModeView.getMeasuredWidth() : 0;

		if (sortModeView.getMeasuredWidth() > width) {
			width = sortModeView.getMeasuredWidth();
		}

		if (sortDirectionView.getMeasuredWidth() > width) {
			width = sortDirectionView.getMeasuredWidth();
		}

		width += getResources().getDimension(R.dimen.content_horizontal_bigger_margin);

		overflowMenu.updateWidth(width);
		overflowMenu.updateHeight();
	}

	/**
	 * Debounces typing by 1 second. Each keystroke cancels the pending task and schedules a new
	 * one, so typing three letters quickly reloads only once, 1 s after the last letter, using the
	 * stored filter.
	 */
	private void scheduleSearch(String filter) {

		cancelSearchTask();

		searchFilter = filter;

		searchTask = new SearchTask();
		searchTimer.schedule(searchTask, 1000);
	}

	/**
	 * Measures one tab layout with each of the three labels and keeps the widest. Every tab then
	 * gets that width, so label lengths cannot break the offset arithmetic. Passing 0 to measure
	 * is the UNSPECIFIED spec, giving the natural size.
	 */
	private void measureTabWidths() {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.releases_list_week_selector_item, listTypeSelector, false);
		TextView title = (TextView) view.findViewById(R.id.week_label);

		title.setText(new ListTypeTab(ListType.COLLECTION).getLabel());

		// tabHalfWidth is updated alongside tabWidth, because onScrolled uses it for the selection
		// window.
		view.measure(0, 0);

		tabWidth = view.getMeasuredWidth();
		tabHalfWidth = tabWidth / 2;

		title.setText(new ListTypeTab(ListType.RECENTLY_ADDED).getLabel());

		view.measure(0, 0);

		if (view.getMeasuredWidth() > tabWidth) {
			tabWidth = view.getMeasuredWidth();
			tabHalfWidth = tabWidth / 2;
		}

		title.setText(new ListTypeTab(ListType.RECENTLY_WATCHED).getLabel());
		
		view.measure(0, 0);

		if (view.getMeasuredWidth() > tabWidth) {
			tabWidth = view.getMeasuredWidth();
			tabHalfWidth = tabWidth / 2;
		}
	}

	/**
	 * Cancelling a TimerTask that has already run has no effect. SearchTask also clears the field
	 * itself when it fires.
	 */
	private void cancelSearchTask() {

		if (searchTask != null) {
			searchTask.cancel();
		}
	}

	/**
	 * Recycles covers but keeps the items and their loaded data, so a later bind only refetches
	 * images.
	 */
	private void recycleBitmaps() {
		
		if (items != null) {
			for (CollectionItem item : items) {
				if (item.cover != null && !item.cover.isRecycled()) {
					item.cover.recycle();
					item.cover = null;
				}
			}
		}
	}
	
	/**
	 * Covers are recycled before the list is emptied. Called from both the background and UI steps
	 * of loadCollection and from onDestroy.
	 */
	private void clearItems() {

		if (items != null) {
			for (CollectionItem item : items) {
				// Views may still reference the item, so release its cover
				if (item.cover != null && !item.cover.isRecycled()) {
					item.cover.recycle();
					item.cover = null;
				}
			}

			items.clear();
		}
	}

	/**
	 * Resetting itemSignal lets the image thread go back to waiting after its current item instead
	 * of spinning.
	 */
	private void clearImageQueue() {

		synchronized (pendingItems) {
			pendingItems.clear();
		}

		itemSignal.reset();
	}

	/**
	 * Same pattern as clearImageQueue for range requests. Both run when scrolling becomes fast.
	 */
	private void clearRangeStack() {

		synchronized (rangeStack) {
			rangeStack.clear();
		}

		rangeSignal.reset();
	}

	/**
	 * An empty due value or either of the two fixed date strings means the item is at home. Any
	 * other non-empty value counts as lent out.
	 */
	private boolean isLentOut(CollectionItem item) {

		// Not lent out
		if (TextUtils.isEmpty(item.lentDue)) {
			return false;
		}

		// Placeholder dates mean not lent out
		if ("1/1/1753 12:00:00 AM".equals(item.lentDue)) {
			return false;
		}

		if ("1/1/1970 1:00:00 AM".equals(item.lentDue)) {
			return false;
		}

		// The date was supplied and then we must be lending it out
		return true;
	}

	/**
	 * The scroll listener attached here is what throttles loading while the list moves fast.
	 */
	private void bindListView(View view) {

		listView = (ListView) view.findViewById(R.id.collection_list);
		listView.setFastScrollEnabled(true);
		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * Every reload goes through here. The type is stored, then loadCollection refetches from
	 * scratch, so a search or sort change also lands here.
	 */
	private void setListType(ListType type) {

		listType = type;
		AppSettings.getInstance().getPreferences().edit().putInt("FRIENDS_COLLECTION_LIST_TYPE", listType.ordinal()).apply();
		loadCollection();
	}

	/**
	 * A new adapter is built on every call, so WallModeAdapter regroups the current items into
	 * rows for the current orientation.
	 */
	private void setViewMode(ViewMode mode) {

		switch (mode) {

		case LIST:
			adapter = new ListModeAdapter();
			listView.setAdapter(adapter);
			break;

		case WALL:
		default:
			adapter = new WallModeAdapter();
			listView.setAdapter(adapter);
			break;
		}

	}

	/**
	 * Builds one empty item per counted element, numbered from 1 across all sections, with the
	 * first of each section flagged. Sections A with 3 and B with 2 give indexes 1 to 5, where
	 * items 1 and 4 start a section. Sections missing either key add nothing.
	 */
	private ArrayList<CollectionItem> parseSections(HashMap<String, ArrayList<HashMap<String, String>>> content) {

		ArrayList<CollectionItem> items = new ArrayList<CollectionItem>();

		if (content == null) {
			return items;
		}

		int itemIndex = 1;

		for (HashMap<String, String> section : content.get("sections")) {
			if (section.containsKey("StartingLetter") && section.containsKey("ElementCount")) {
				// The count comes from server text and is parsed with Integer.parseInt, so a
				// non-numeric value throws.
				int elementCount = Integer.parseInt(section.get("ElementCount"));

				// Add a placeholder item for each element of this section
				for (int i = 0; i < elementCount; i++) {
					CollectionItem newItem = new CollectionItem();

					if (i == 0) {
						newItem.sectionStart = true;
					} else {
						newItem.sectionStart = false;
					}

					newItem.index = itemIndex;
					newItem.sectionLetter = section.get("StartingLetter");
					itemIndex++;

					items.add(newItem);
				}
			}
		}

		return items;
	}

	/**
	 * Asks for up to 50 items on each side of the bound one, clamped to 1..items.size(). Index 30
	 * in a 60-item list gives from -20, raised to 1, and to 80, lowered to 60, so 1..60.
	 */
	private ItemRange rangeAround(CollectionItem item) {

		ItemRange range = new ItemRange();
		range.from = item.index - 50;

		if (range.from <= 0) {
			range.from = 1;
		}

		range.to = item.index + 50;

		if (range.to > items.size()) {
			range.to = items.size();
		}

		return range;
	}

	/**
	 * Fetches item details for a 1-based inclusive range, with the sort matching the current list
	 * type and any search filter. Returns the server error text, or an empty string after the
	 * items have been filled.
	 */
	private String loadRange(ItemRange range) {

		StringBuffer errorText = new StringBuffer();

		ResponseParser parser = new ResponseParser();
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("user", username);
		parameters.put("from", String.valueOf(range.from));
		parameters.put("to", String.valueOf(range.to));

		if (!TextUtils.isEmpty(searchFilter)) {
			parameters.put("searchfilter", searchFilter);
		}

		// The recent lists override the user's sort settings: added date or watched date,
		// descending.
		if (listType == ListType.COLLECTION) {
			parameters.put("sortdirection", sortDirection.keyword);
			parameters.put("sortby", sortType.queryKey);
		} else if (listType == ListType.RECENTLY_ADDED) {
			parameters.put("sortdirection", MovieDatabase.SortDirection.DESCENDING.keyword);
			parameters.put("sortby", MovieDatabase.SortOption.ADDED_DATE.queryKey);
		} else if (listType == ListType.RECENTLY_WATCHED) {
			parameters.put("sortdirection", MovieDatabase.SortDirection.DESCENDING.keyword);
			parameters.put("sortby", MovieDatabase.SortOption.WATCHED_DATE.queryKey);
		}

		HashMap<String, ArrayList<HashMap<String, String>>> result = parser.requestLists(Command.CommandGetFriendUserCollection, parameters, errorText);

		if (!TextUtils.isEmpty(errorText.toString())) {
			return errorText.toString();
		}

		// Runs on the range thread and writes into items that the UI thread also reads. The
		// adapters pick up the changes on the posted refresh.
		applyElements(result, range.from, range.to);

		return "";
	}

	/**
	 * Copies the returned elements in order into items from-1 through to-1. It stops at whichever
	 * runs out first: the range, the item list or the element list. A range of 11..60 with 30
	 * elements fills indexes 10..39 only. Keys absent from an element leave that field as it was.
	 */
	private void applyElements(HashMap<String, ArrayList<HashMap<String, String>>> content, int from, int to) {

		if (content == null || !content.containsKey("elements")) {
			return;
		}

		ArrayList<HashMap<String, String>> elements = content.get("elements");
		int elementIndex = 0;

		// Fill the placeholder items from "from" to "to" (1-based) with the loaded data
		for (int i = from - 1; i <= to - 1 && i >= 0 && items.size() > i && elements.size() > elementIndex; i++, elementIndex++) {
			CollectionItem item = items.get(i);
			HashMap<String, String> element = elements.get(elementIndex);

			// Marked loaded even if the element has none of the keys, so the item will not be
			// requested again.
			item.loaded = true;

			if (element.containsKey("Title")) {
				item.title = element.get("Title");
			}

			if (element.containsKey("LentDue")) {
				item.lentDue = element.get("LentDue");
			}

			if (element.containsKey("Cover")) {
				item.coverUrl = element.get("Cover");
			}

			if (element.containsKey("Type")) {
				item.diskTypeCode = element.get("Type");
			}

			if (element.containsKey("Group")) {
				item.group = element.get("Group");
			}

			if (element.containsKey("CollectionNumber")) {
				item.collectionNumber = element.get("CollectionNumber");
			}

			if (element.containsKey("ProductionYear")) {
				item.productionYear = element.get("ProductionYear");
			}

			if (element.containsKey("Genres")) {
				item.genres = element.get("Genres");
			}

			if (element.containsKey("ElementType")) {
				item.mediaTypeCode = element.get("ElementType");
			}

			if (element.containsKey("ID")) {
				item.itemId = element.get("ID");
			}

			if (element.containsKey("AddedDate")) {
				item.addedDate = element.get("AddedDate");
				// The display text is derived once here, so binding rows does no date parsing.
				item.addedDateText = formatDate(item.addedDate);
			}

			if (element.containsKey("LastWatched")) {
				item.lastWatched = element.get("LastWatched");
				item.lastWatchedText = formatDate(item.lastWatched);
			}

			if (element.containsKey("Country")) {
				item.country = element.get("Country");
			}

			if (element.containsKey("LanguageCode")) {
				item.languageCode = element.get("LanguageCode");
			}
		}
	}

	/**
	 * Runs on the image thread and stores the fetched bitmap straight into the item. Size
	 * arguments of 0 are passed to CoverBitmaps as given.
	 */
	private String loadCover(CollectionItem item) {

		if (getActivity() == null) {
			return "";
		}

		item.cover = CoverBitmaps.fetchBitmap(item.coverUrl, false, 0, 0);

		return "";
	}

	/**
	 * Queues a cover fetch, starting the image thread on first use. The queue keeps the 15 most
	 * recent requests by dropping the oldest: with 15 pending, a new item removes the head and
	 * joins the tail. Items already queued or currently loading are ignored.
	 */
	private void queueCoverLoad(CollectionItem item) {

		startImageLoader();

		synchronized (pendingItems) {

			// Nothing to do, this cover is already pending or loading
			if (pendingItems.contains(item) || currentItem != null && currentItem.equals(item)) {
				return;
			}

			// Limit queue
			while (pendingItems.size() >= 15) {
				((LinkedList<CollectionItem>) pendingItems).remove(0);
			}

			pendingItems.add(item);
		}

		// Signalled outside the lock, waking the image thread if it was waiting on an empty queue.
		itemSignal.signal();
	}

	/**
	 * Narrows the range in place by skipping loaded items at both ends, so only the unloaded
	 * middle is fetched. With items 1..10 loaded and a range of 1..60, from becomes 11. Loaded
	 * items inside the remaining span are still refetched.
	 */
	private void expandRange(ItemRange range) {

		// Shave off the loaded ones before them
		for (int i = range.from - 1; i < range.to - 1; i++) {
			if (i < 0 || items.size() < i) {
				break;
			}

			if (items.get(i).loaded == false) {
				break;
			}

			// The loop walks forward by i, not by range.from, so each loaded leading item moves
			// from up by one.
			range.from++;
		}

		// Shave off the loaded ones at the end
		for (int i = range.to - 1; i >= range.from - 1; i--) {
			if (i < 0 || items.size() < i) {
				break;
			}

			if (items.get(i).loaded == false) {
				break;
			}

			// Trims backward from the end and stops before passing the already raised start.
			range.to--;
		}
	}

	/**
	 * Pushes the request and wakes the range thread, starting it if needed. Only the newest pushed
	 * range is acted on.
	 */
	private void queueRangeLoad(ItemRange range) {

		startRangeLoader();

		synchronized (rangeStack) {
			rangeStack.push(range);
		}

		rangeSignal.signal();
	}

	/**
	 * Tries the full timestamp pattern first, then the dash-separated date, both parsed with US
	 * rules. Parse failures are printed and swallowed. An unparseable input, or one that lands
	 * exactly on the epoch, is returned unchanged. Otherwise the result is a long date in the
	 * device's default locale.
	 */
	private String formatDate(String date) {

		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		Date newDate = null;

		try {
			newDate = format.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (newDate == null) {
			// Fall back to the dash-separated format
			format = new SimpleDateFormat("MM-dd-yyyy", Locale.US);

			try {
				newDate = format.parse(date);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (newDate == null) {
				return date;
			}
		}

		long newDateMillis = newDate.getTime();

		if (newDateMillis == 0) {
			return date;
		}

		// Formatted with the default locale, unlike parsing, so the text follows the device
		// language.
		return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(newDateMillis));
	}

	/**
	 * Maps the three server type names; anything else, including null, is UNDEFINED.
	 */
	private ItemKind parseMediaType(String typeString) {

		if ("DiscTitle".equals(typeString)) {
			return ItemKind.DISC;
		} else if ("TVSeries".equals(typeString)) {
			return ItemKind.TV_SERIES;
		} else if ("Movie".equals(typeString)) {
			return ItemKind.MOVIE;
		}

		return ItemKind.UNDEFINED;
	}

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.FRIEND_COLLECTION;
	}

	@Override
	public int getTitleResId() {
		// An empty title string, because the toolbar action view shows the friend's name instead.
		return dk.alvelor.mymoviesforandroidfree.R.string.empty_string;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.FRIENDS_ITEM;
	}

	/**
	 * Opens the server-side details screen for an item. TV series and movies fall back to the
	 * neutral language and country when these are empty, while other kinds send only the country.
	 * Covers are recycled first, and onResume re-queues them later.
	 */
	private void openItemDetails(CollectionItem item) {

		ItemKind type = parseMediaType(item.mediaTypeCode);

		Bundle args = new Bundle();
		args.putString("item_id", item.itemId);
		args.putInt("COLLECTION_ITEM_TYPE", type.ordinal());
		args.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.SERVER.ordinal());

		if (type == ItemKind.TV_SERIES) {
			args.putString("ITEM_LANGUAGE_CODE", !TextUtils.isEmpty(item.languageCode) ? item.languageCode : "neu");
			args.putString("ITEM_COUNTRY_INNER_NAME", !TextUtils.isEmpty(item.country) ? item.country : "Neutral");
		} else if (type == ItemKind.MOVIE) {
			args.putString("ITEM_LANGUAGE_CODE", !TextUtils.isEmpty(item.languageCode) ? item.languageCode : "neu");
			args.putString("ITEM_COUNTRY_INNER_NAME", !TextUtils.isEmpty(item.country) ? item.country : "Neutral");
		} else {
			args.putString("ITEM_COUNTRY_INNER_NAME", !TextUtils.isEmpty(item.country) ? item.country : "Neutral");
		}

		args.putBoolean("CLEAR_MENU", true);
		args.putString("USER_NAME", username);
		
		// Kill images
		recycleBitmaps();

		((MainBaseActivity) getActivity()).showScreen(ScreenType.COLLECTION_ITEM_DETAILS, args);
	}

	/**
	 * Both bounds are 1-based and inclusive, matching the server's from and to parameters. The -1
	 * defaults are always overwritten by rangeAround.
	 */
	private class ItemRange {

		int from = -1;
		int to = -1;
	}

	private enum ViewMode {
		LIST, WALL
	}

	private enum ListType {
		COLLECTION, RECENTLY_WATCHED, RECENTLY_ADDED
	}

	/**
	 * Starts as a placeholder with only index and section data. applyElements fills the rest and
	 * sets loaded, and the image thread sets cover.
	 */
	private class CollectionItem {

		// Only a minimum of data is available at first, load the rest in the
		// background
		boolean loaded = false;
		/**
		 * 1-based position within the current list, assigned by parseSections.
		 */
		int index = -1;
		boolean sectionStart = false;
		String sectionLetter = "";

		public String title = "";
		String coverUrl = "";
		Bitmap cover = null;
		String lentDue = "";
		public String diskTypeCode = "";
		String mediaTypeCode = "";
		String itemId = "";
		String genres = "";
		String productionYear = "";
		String group = "";
		String addedDate = "";
		String addedDateText = "";
		String collectionNumber = "";
		String lastWatched = "";
		String lastWatchedText = "";
		String country = "";
		public String languageCode = "";
	}

	/**
	 * Binds one item per row. Rows for unloaded placeholders request a range load, and loaded rows
	 * without a cover request a cover. Clicks open the item via the tag set during binding.
	 */
	private class ListModeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Views are recycled, so every bound field is either filled or cleared; otherwise a
		 * recycled row would show stale data.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.friend_collection_list_list_mode_item, null);
				view.setOnClickListener(clickListener);
			}

			if (items.size() < position) {
				return view;
			}

			CollectionItem data = items.get(position);
			view.setTag(data);

			RelativeLayout item = (RelativeLayout) view.findViewById(R.id.section_title_container);
			TextView title = (TextView) view.findViewById(R.id.section_title);

			// Letter headers appear only in the title-sorted collection, the only case where
			// sections are alphabetical groups.
			if (data.sectionStart) {
				if (listType == ListType.COLLECTION && sortType == SortOption.TITLE) {
					title.setText(data.sectionLetter.toUpperCase());
					item.setVisibility(View.VISIBLE);
				} else {
					item.setVisibility(View.GONE);
				}
			} else {
				item.setVisibility(View.GONE);
			}

			bindListItem(view, data);

			return view;
		}

		/**
		 * One listener per adapter, reading the item from the row's tag, so it always reflects the
		 * latest binding.
		 */
		private OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				CollectionItem clickItem = (CollectionItem) v.getTag();

				if (clickItem == null) {
					return;
				}
				
				openItemDetails(clickItem);
			}
		};

		/**
		 * Chooses between three states: loaded with a cover, loaded without one, and not loaded.
		 * Fetches are requested only while loadImages is true, so a fast fling binds empty rows
		 * without flooding the queues.
		 */
		private void bindListItem(View view, CollectionItem item) {
			
			// It's properly loaded
			if (item.loaded == true) {
				// Fill data and a dummy cover
				fillListItem(view, item);

				// Actually load cover or set image gone until it's available
				if (item.cover == null) {
					clearListCover(view);

					if (loadImages) {
						queueCoverLoad(item);
					}
				} else {
					bindListCover(view, item);
				}
			}
			// Make room, this is not properly loaded
			else {
				clearListItem(view);
				clearListCover(view);

				// Clear the queue and reload a smaller batch
				if (loadImages) {
					ItemRange range = rangeAround(item);
					queueRangeLoad(range);
				}
			}

			// The tag is set after binding. bindListCover compares the old tag with the item to
			// decide whether this is a rebind.
			view.setTag(item);
		}

		private void clearListItem(View view) {

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText("");
			
			TextView collectionNumber = (TextView) view.findViewById(R.id.collection_number);
			collectionNumber.setText("");
			
			TextView ownership = (TextView) view.findViewById(R.id.group);
			ownership.setText("");

			TextView productionYear = (TextView) view.findViewById(R.id.production_year);
			productionYear.setText("");

			TextView subtitle = (TextView) view.findViewById(R.id.genres);
			subtitle.setText("");

			view.findViewById(R.id.out_mark).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.disk_type).setVisibility(View.INVISIBLE);
		}

		/**
		 * Fills the row text from loaded fields. The collection number shows as "#N " unless it is
		 * "-1" or empty, and placeholder production years are blanked. The subtitle depends on the
		 * list: genres with "|" replaced by ", " (so "Drama|Comedy" becomes "Drama, Comedy"), the
		 * added date, or the last watched date.
		 */
		private void fillListItem(View view, CollectionItem item) {

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.title);
			
			TextView collectionNumber = (TextView) view.findViewById(R.id.collection_number);
			collectionNumber.setText("-1".equals(item.collectionNumber) || TextUtils.isEmpty(item.collectionNumber)? "" : "#" + item.collectionNumber + " ");
			
			TextView ownership = (TextView) view.findViewById(R.id.group);
			ownership.setText(MovieDatabase.getOwnershipLabel(getActivity(), item.group));

			TextView productionYear = (TextView) view.findViewById(R.id.production_year);

			if ("1753".equals(item.productionYear) || "1900".equals(item.productionYear) || "0".equals(item.productionYear) || "-1".equals(item.productionYear) || TextUtils.isEmpty(item.productionYear)) {
				// Placeholder years are not shown
				productionYear.setText("");
			} else {
				productionYear.setText(item.productionYear + " ");
			}

			TextView subtitle = (TextView) view.findViewById(R.id.genres);

			if (listType == ListType.COLLECTION) {
				// Display genres
				subtitle.setText(item.genres.replace("|", ", "));
			} else if (listType == ListType.RECENTLY_ADDED) {
				// Display adding date
				subtitle.setText(item.addedDateText);
			} else if (listType == ListType.RECENTLY_WATCHED) {
				// Display last watching date
				if (TextUtils.isEmpty(item.lastWatched)) {
					subtitle.setText(getString(R.string.not_watched));
				} else {
					subtitle.setText(String.format(getString(R.string.last_watched_on), item.lastWatchedText));
				}
			}

			boolean isLentOut = isLentOut(item);
			view.findViewById(R.id.out_mark).setVisibility(isLentOut ? View.VISIBLE : View.INVISIBLE);

			ImageView diskType = (ImageView) view.findViewById(R.id.disk_type);
			// The flags for 3D and box-set variants are passed as false and the format as
			// UNDEFINED, so only the item kind and disc type pick the icon.
			setDiskTypeIcon(diskType, parseMediaType(item.mediaTypeCode), DiscType.fromLabel(item.diskTypeCode), false, false, MediaFormat.UNDEFINED);
			view.findViewById(R.id.disk_type).setVisibility(View.VISIBLE);
		}

		private void clearListCover(View view) {

			ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
			thumb.setImageBitmap(null);
			thumb.setVisibility(View.INVISIBLE);
		}

		/**
		 * If the row already showed this item, the cover is set visible without animation. If the
		 * row was showing another item, it fades in over 150 ms. This relies on bindListItem
		 * setting the tag only after this call.
		 */
		private void bindListCover(View view, CollectionItem item) {

			if (view == null) {
				return;
			}

			ImageView thumb = (ImageView) view.findViewById(R.id.thumb);

			if (item.cover != null) {
				CollectionItem tag = (CollectionItem) view.getTag();

				if (tag != null && tag.equals(item)) {
					thumb.setVisibility(View.VISIBLE);
				} else {
					thumb.setVisibility(View.INVISIBLE);
				}

				thumb.setImageBitmap(item.cover);

				if (tag == null || !tag.equals(item)) {
					// Only fade in once
					Animation myFadeInAnimation = AnimationFactory.fadeInShow(thumb, 150L);
					thumb.startAnimation(myFadeInAnimation);
				}
			} else {
				thumb.setVisibility(View.INVISIBLE);
				thumb.setImageBitmap(null);
			}
		}

		/**
		 * Picks an icon by item kind. Movies use the media format, discs use the disc type plus
		 * the box-set flag, and for Blu-ray the trailer flag selects the 3D drawables. Undefined
		 * kinds clear the image.
		 */
		private void setDiskTypeIcon(View view, ItemKind type, DiscType discType, boolean trailer, boolean boxSet, MediaFormat mediaFormat) {

			ImageView image = (ImageView) view;

			switch (type) {

			case MOVIE:
				switch (mediaFormat) {

				case AMAZON_INSTANT_VIDEO:
					image.setImageResource(R.drawable.collection_item_type_amazon_instant_video);
					break;

				case GOOGLE_PLAY:
					image.setImageResource(R.drawable.collection_item_type_google_play);
					break;

				case ITUNES:
					image.setImageResource(R.drawable.collection_item_type_itunes);
					break;

				case LASER_DISC:
					image.setImageResource(R.drawable.collection_item_type_laser_disc);
					break;

				case NETFLIX:
					image.setImageResource(R.drawable.collection_item_type_netflix);
					break;

				case ULTRA_VIOLET:
					image.setImageResource(R.drawable.collection_item_type_ultraviolet);
					break;

				case UMD:
					image.setImageResource(R.drawable.collection_item_type_umd);
					break;

				case VHS:
					image.setImageResource(R.drawable.collection_item_type_vhs);
					break;

				case DIGITAL_COPY:
					image.setImageResource(R.drawable.collection_item_type_digital_copy);
					break;

				case VIDEO_CD:
					image.setImageResource(R.drawable.collection_item_type_vcd);
					break;

				case VUDU:
					image.setImageResource(R.drawable.collection_item_type_vudu);
					break;

				case UNDEFINED:
				default:
					image.setImageResource(R.drawable.collection_item_type_movie);
				}

				break;

			case TV_SERIES:
				image.setImageResource(R.drawable.collection_item_type_tvseries);
				break;

			case DISC:
				switch (discType) {

				// The trailer flag is checked before boxSet, so both true gives the 3D box
				// drawable.
				case BLU_RAY:
					if (trailer == true) {
						if (boxSet == true) {
							image.setImageResource(R.drawable.collection_item_type_bluray_3d_box);
						} else {
							image.setImageResource(R.drawable.collection_item_type_bluray3d);
						}
					} else if (boxSet == true) {
						image.setImageResource(R.drawable.collection_item_type_bluray_box);
					} else {
						image.setImageResource(R.drawable.collection_item_type_bluray);
					}
					break;

				case DVD:
					if (boxSet == true) {
						image.setImageResource(R.drawable.collection_item_type_dvd_box);
					} else {
						image.setImageResource(R.drawable.collection_item_type_dvd);
					}
					break;

				case HD_DVD:
					if (boxSet == true) {
						image.setImageResource(R.drawable.collection_item_type_hddvd_box);
					} else {
						image.setImageResource(R.drawable.collection_item_type_hddvd);
					}
					break;

				case _4K_ULTRA_HD:
					if (boxSet == true) {
						image.setImageResource(R.drawable.collection_item_type_4k_ultra_hd_box);
					} else {
						image.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
					}
					break;

				case UNDEFINED:
				default:
					image.setImageResource(R.drawable.collection_item_type_dvd);
				}

				break;

			case UNDEFINED:
			default:
				image.setImageBitmap(null);
				break;
			}

		}

	}

	/**
	 * Lays items out as rows of columnCount covers, with each letter section starting a new row.
	 * getCount is the number of rows, not items. Each row view holds a fixed set of cells with ids
	 * 123456 + column, which getView looks up to bind or hide.
	 */
	private class WallModeAdapter extends BaseAdapter {

		/**
		 * Cover cell size in pixels, computed once in the constructor from the screen size and
		 * column count.
		 */
		private int itemWidth = 0;
		private int itemHeight = 0;

		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				CollectionItem clickItem = (CollectionItem) view.getTag();

				if (clickItem == null) {
					return;
				}

				openItemDetails(clickItem);
			}
		};

		private int columnCount = 0;
		/**
		 * Rows computed from items at construction time. A new adapter is created after each
		 * reload, so this list is not updated when items change.
		 */
		private ArrayList<WallSection> sections = new ArrayList<WallModeAdapter.WallSection>();

		/**
		 * Width divides the screen side along the rows, in landscape the long one, minus a divider
		 * before, between and after the columns. Five columns on an 800 px side with a 10 px
		 * divider give floor((800 - 60) / 5) = 148 px wide and int(148 * 1.4) = 207 px high.
		 */
		WallModeAdapter() {

			int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
			int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
			int screenShortSide = Math.min(screenWidth, screenHeight);
			int screenLongSide = Math.max(screenWidth, screenHeight);
			float divider = getActivity().getResources().getDimension(R.dimen.full_cover_divider);

			// Tablets get 8 columns in landscape and 5 in portrait. Other devices always get 3.
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				columnCount = getActivity().getResources().getBoolean(R.bool.isTablet) ? 8 : 3;
			} else {
				columnCount = getActivity().getResources().getBoolean(R.bool.isTablet) ? 5 : 3;
			}

			itemWidth = (int) Math.floor((screenShortSide - (columnCount + 1) * divider) / columnCount);
			itemHeight = (int) (itemWidth * 1.4f);

			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				itemWidth = (int) Math.floor((screenLongSide - (columnCount + 1) * divider) / columnCount);
				itemHeight = (int) (itemWidth * 1.4f);
			}

			buildSections();
		}

		/**
		 * Gives the cell a predictable id so getView can find column i in a recycled row. From the
		 * second column on, the left margin is the divider minus the shadow width, so the shadows
		 * overlap the gap.
		 */
		private View createWallItem(Context context, ViewGroup root, int index) {

			View item = (View) LayoutInflater.from(context).inflate(R.layout.collection_item_flat_wall, root, false);
			item.findViewById(R.id.item).setId(new Integer(123456 + index).intValue());
			item.findViewById(R.id.thumb_container).setOnClickListener(clickListener);

			float divider = getResources().getDimension(R.dimen.full_cover_divider);
			float shadowWidth = getResources().getDimension(R.dimen.collection_list_item_flat_mode_box_sets_shadow_width);

			if (index > 0) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins((int) (divider - shadowWidth), 0, 0, 0);
				item.setLayoutParams(layoutParams);
			}

			View container = item.findViewById(R.id.thumb_container_with_shadow);
			// Fixes the cell height, so rows stay uniform before any cover arrives.
			container.getLayoutParams().height = itemHeight;

			return item;
		}

		/**
		 * Restores full-size, margin-free cover params, because bindWallCover may have shrunk and
		 * offset them for a previous item in this recycled cell.
		 */
		private void resetCoverView(View view) {

			ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
			ImageView bg = (ImageView) view.findViewById(R.id.thumb_background);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
			params.width = itemWidth;
			params.height = itemHeight;
			params.setMargins(0, 0, 0, 0);
			thumb.setLayoutParams(params);
			thumb.setImageBitmap(null);
			thumb.setVisibility(View.INVISIBLE);
			bg.setImageBitmap(null);
			bg.setVisibility(View.INVISIBLE);
		}

		private void clearWallItem(View view) {

			TextView title = (TextView) view.findViewById(R.id.full_cover_title);
			title.getLayoutParams().width = itemWidth;
			title.setText("");

			View out = view.findViewById(R.id.out_mark);
			out.setVisibility(View.INVISIBLE);
		}

		/**
		 * Same three-state logic as the list rows. The tag must be set after the cover binding,
		 * because bindWallCover uses the old tag to tell a rebind from a new item.
		 */
		private void bindWallItem(View view, CollectionItem item) {

			if (item.loaded == true) {
				bindWallTitle(view, item);

				if (item.cover == null) {
					resetCoverView(view);

					// Fire off cover load
					if (loadImages) {
						queueCoverLoad(item);
					}
				} else {
					bindWallCover(view, item);
				}
			} else {
				clearWallItem(view);
				resetCoverView(view);

				// Clear the queue and reload a smaller batch
				if (loadImages) {
					ItemRange range = rangeAround(item);
					queueRangeLoad(range);
				}
			}

			// Yes this is neccessary or we'll get problems with the clicklistener
			view.setTag(item);
		}

		private void bindWallTitle(View view, CollectionItem item) {

			TextView title = (TextView) view.findViewById(R.id.full_cover_title);
			title.getLayoutParams().width = itemWidth;
			title.setText(item.title);

			boolean isLentOut = isLentOut(item);
			View out = view.findViewById(R.id.out_mark);
			out.setVisibility(isLentOut ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * Blu-ray, HD DVD and 4K covers with the cover aspect ratio are drawn smaller, leaving a
		 * band at the top. With a 207 px cell the cover becomes 178 px high with a 25 px top
		 * margin, while the full-size background image behind it shows the format-specific
		 * drawable. Other covers fill the cell and get no background.
		 */
		private void bindWallCover(View view, CollectionItem item) {
			
			if (view == null) {
				return;
			}

			ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
			ImageView bg = (ImageView) view.findViewById(R.id.thumb_background);

			RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
			DiscType discCoverType = DiscType.fromLabel(item.diskTypeCode);
			Bitmap cover = item.cover;
			// Only these three disc types can get the framed layout. A missing cover rules it out,
			// and isCoverAspectRatio then decides.
			boolean releaseDateCheck = (discCoverType == DiscType.BLU_RAY || discCoverType == DiscType.HD_DVD || discCoverType == DiscType._4K_ULTRA_HD) && cover != null;
			boolean fullBackgroundCheck = releaseDateCheck ? CoverBitmaps.isCoverAspectRatio(cover) : false;

			if (fullBackgroundCheck == true) {
				thumbParams.width = itemWidth;
				thumbParams.height = (int) (itemHeight * 0.8643);
				thumbParams.setMargins(0, (int) (itemHeight * 0.1214), 0, 0);
			} else {
				thumbParams.width = itemWidth;
				thumbParams.height = itemHeight;
				thumbParams.setMargins(0, 0, 0, 0);
			}

			thumb.setLayoutParams(thumbParams);

			RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) bg.getLayoutParams();
			bgParams.width = itemWidth;
			bgParams.height = itemHeight;
			bgParams.setMargins(0, 0, 0, 0);
			bg.setLayoutParams(bgParams);

			if (item.cover != null) {
				CollectionItem tag = (CollectionItem) view.getTag();

				// Same rebind test as the list: the same item shows instantly, while a new one
				// fades in, cover and background together.
				if (tag != null && tag.equals(item)) {
					thumb.setVisibility(View.VISIBLE);
					bg.setVisibility(View.VISIBLE);
				} else {
					thumb.setVisibility(View.INVISIBLE);
					bg.setImageBitmap(null);
					bg.setVisibility(View.INVISIBLE);
				}

				if (CoverBitmaps.isCoverAspectRatio(item.cover)) {

					if (discCoverType == DiscType.HD_DVD) {
						bg.setImageResource(R.drawable.bg_hddvd);
					} else if (discCoverType == DiscType.BLU_RAY) {
						bg.setImageResource(R.drawable.bg_blu_ray);
					} else if (discCoverType == DiscType._4K_ULTRA_HD) {
						bg.setImageResource(R.drawable.bg_4k_ultra_hd);
					} else {
						bg.setImageBitmap(null);
					}

				} else {
					bg.setImageBitmap(null);
				}

				thumb.setImageBitmap(item.cover);

				if (tag == null || !tag.equals(item)) {
					// Only fade in once
					Animation myFadeInAnimation = AnimationFactory.fadeInShow(thumb, 150L);
					thumb.startAnimation(myFadeInAnimation);
					myFadeInAnimation = AnimationFactory.fadeInShow(bg, 150L);
					bg.startAnimation(myFadeInAnimation);
				}
			} else {
				thumb.setVisibility(View.INVISIBLE);
				bg.setImageBitmap(null);
				bg.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		public int getCount() {
			return sections.size();
		}

		@Override
		public Object getItem(int position) {
			return sections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a row with columnCount cells once, then reuses it. Cells past the row's item
		 * count are hidden, made unclickable and untagged, so a short last row neither shows nor
		 * opens stale items.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout itemContainer = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View item = inflater.inflate(R.layout.friend_collection_list_wall_mode_item, null);
				itemContainer = (LinearLayout) item.findViewById(R.id.items_container);

				// Set up the row
				for (int i = 0; i < columnCount; i++) {
					View cellItem = createWallItem(getActivity(), itemContainer, i);
					itemContainer.addView(cellItem);
				}

				convertView = item;
			} else {
				itemContainer = (LinearLayout) convertView.findViewById(R.id.items_container);
			}

			RelativeLayout item = (RelativeLayout) convertView.findViewById(R.id.section_title_container);
			TextView title = (TextView) convertView.findViewById(R.id.section_title);
			WallSection section = sections.get(position);

			// The header shows only for rows that start a section, and only in the title-sorted
			// collection.
			if (section.hasHeader && sortType == SortOption.TITLE && listType == ListType.COLLECTION) {
				title.setText(section.sectionTitle.toUpperCase());
				item.setVisibility(View.VISIBLE);
			} else {
				item.setVisibility(View.GONE);
			}

			for (int i = 0; i < columnCount; i++) {

				View childView = itemContainer.findViewById(Integer.valueOf(123456 + i));

				if (i < section.items.size()) {
					bindWallItem(childView, section.items.get(i));
					childView.findViewById(R.id.thumb_container).setClickable(true);
					childView.setVisibility(View.VISIBLE);
					// The click listener sits on thumb_container and reads this tag, separate from
					// the cell tag set in bindWallItem.
					childView.findViewById(R.id.thumb_container).setTag(section.items.get(i));
				} else {
					childView.findViewById(R.id.thumb_container).setClickable(false);
					childView.setVisibility(View.GONE);
					childView.findViewById(R.id.thumb_container).setTag(null);
				}
			}

			return convertView;
		}

		/**
		 * Splits items into rows, starting a new row whenever a row is full or a new section
		 * begins. With 3 columns, section A of 4 items and section B of 2, the rows are [A1 A2 A3]
		 * with a header, [A4], and [B1 B2] with a header.
		 */
		private void buildSections() {
			sections.clear();

			if (items.size() == 0) {
				return;
			}

			WallSection section = null;
			for (int i = 0; i != items.size(); i++) {
				// A section start closes the current row even when it still has free slots.
				if (items.get(i).sectionStart) {
					if (section != null) {
						sections.add(section);
					}

					section = new WallSection(columnCount);
					section.hasHeader = true;

					section.sectionTitle = items.get(i).sectionLetter;
				} else if (section == null) {
					section = new WallSection(columnCount);

				}

				// A full row is closed and the item opens a row without a header, since only the
				// first row of a section carries the letter.
				if (section.slotsLeft > 0) {
					section.items.add(items.get(i));
					section.slotsLeft--;
				} else {
					sections.add(section);

					section = new WallSection(columnCount);
					section.items.add(items.get(i));
					section.slotsLeft--;
				}
			}

			// The last open row is added after the loop. The empty-list early return keeps this
			// from adding null.
			sections.add(section);
		}

		/**
		 * One row of the wall. slotsLeft counts down from columnCount as items are added.
		 */
		private class WallSection {

			int slotsLeft = 0;
			boolean hasHeader = false;
			String sectionTitle = "";
			ArrayList<CollectionItem> items = new ArrayList<CollectionItem>();

			WallSection(int slots) {
				super();
				this.slotsLeft = slots;
			}
		}
	}

	/**
	 * Runs on the Timer thread, so it only clears the pending reference and posts the reload to
	 * the UI handler.
	 */
	private class SearchTask extends TimerTask {

		@Override
		public void run() {

			searchTask = null;
			uiHandler.post(reloadRunnable);
		}
	}

	/**
	 * Reloads the current list type, which picks up the latest searchFilter.
	 */
	private Runnable reloadRunnable = new Runnable() {

		@Override
		public void run() {

			setListType(listType);
		}
	};

	/**
	 * Builds the action view that replaces the title: the friend's name or, if it is empty, the
	 * username, an avatar, and buttons for profile, search and overflow. Search hides the name
	 * area and shows the search field. Closing with an empty query swaps them back.
	 */
	private RelativeLayout createToolbar() {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		toolbar = (RelativeLayout) inflater.inflate(R.layout.friend_collection_fragment_toolbar, null);
		toolbarContainer = (LinearLayout) toolbar.findViewById(R.id.toolbar_container);
		searchView = (SearchViewWithoutSuggestions) toolbar.findViewById(R.id.search_container);

		searchView.setOnCloseClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closing with text still entered leaves the search field visible.
				if (TextUtils.isEmpty(searchView.getQuery())) {
					toolbarContainer.setVisibility(View.VISIBLE);
					searchView.setVisibility(View.GONE);
				}
			}
		});

		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				// Returning false leaves submit to the default handling. Searching happens on text
				// change through the debounce.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				scheduleSearch(newText);

				// After the query is cleared, the close button is shown again so the user can
				// leave search mode.
				if (TextUtils.isEmpty(newText)) {
					searchView.showCloseButton();
				}

				return true;
			}
		});

		// if user supplied his own name to display
		if (TextUtils.isEmpty(friendName)) {
			((TextView) toolbar.findViewById(R.id.name)).setText(username);
		} else {
			((TextView) toolbar.findViewById(R.id.name)).setText(friendName);
		}

		toolbar.findViewById(R.id.friend_profile_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				Bundle args = new Bundle();
				args.putString("FRIEND_USERNAME", username);
				args.putString("FRIEND_KEY", friendKey);

				MainBaseActivity activity = (MainBaseActivity) getActivity();
				activity.showScreen(ScreenType.PROFILE, args);
			}
		});

		toolbar.findViewById(R.id.search_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				toolbarContainer.setVisibility(View.GONE);
				searchView.setVisibility(View.VISIBLE);

				searchView.setIconified(false);
				searchView.hookCloseButton();
			}
		});

		// The popup is refreshed just before showing, so its labels and width match the current
		// mode, sort and list type.
		toolbar.findViewById(R.id.overflow_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				updateOverflowMenu();
				overflowMenu.showPopup();
			}
		});

		// Without an avatar URL nothing is fetched. The URL itself is never used for the fetch,
		// which asks the server again for the user's avatar.
		if (!TextUtils.isEmpty(avatarUrl)) {
			loadAvatar((ImageView) toolbar.findViewById(R.id.avatar));
		}

		return toolbar;
	}

	/**
	 * Only one avatar fetch runs at a time. The server is queried for the user's collection
	 * record, and its avatar, if present, is fetched at the side-menu avatar size.
	 */
	private void loadAvatar(final ImageView avatar) {

		if (avatarTask != null || avatar == null) {
			return;
		}

		avatarTask = new AsyncTask<Void, Void, Bitmap>() {

			private StringBuffer errorText = new StringBuffer();

			@Override
			protected Bitmap doInBackground(Void... params) {

				if (getActivity() == null) {
					return null;
				}

				ResponseParser parser = new ResponseParser();
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("user", username);

				HashMap<String, String> result = parser.requestMap(ResponseParser.Command.CommandCheckUserCollection, parameters, errorText);

				if (result != null && result.containsKey("Avatar")) {
					if (!TextUtils.isEmpty(result.get("Avatar"))) {
						return CoverBitmaps.fetchBitmap(result.get("Avatar"), true, (int) getResources().getDimension(R.dimen.side_menu_avatar_size),
								(int) getResources().getDimension(R.dimen.side_menu_avatar_size));
					}
				}

				return null;
			}

			protected void onPostExecute(Bitmap result) {

				super.onPostExecute(result);

				// If the fragment left while fetching, the bitmap is recycled instead of being
				// shown. avatarTask is cleared on every path, so a later toolbar rebuild can try
				// again.
				if (getActivity() == null) {
					if (result != null && !result.isRecycled()) {
						result.recycle();
					}

					avatarTask = null;
					return;
				}

				if (result == null) {
					avatarTask = null;
					return;
				}

				if (avatar != null) {
					// The bitmap the view held is recycled before the new one is set.
					CoverBitmaps.recycleViewBitmap(avatar);
					avatar.setImageBitmap(result);
				}

				avatarTask = null;
			}
		};

		avatarTask.execute();
	}

	/**
	 * One tab of the strip. Its label is resolved from resources on first use and cached.
	 */
	private class ListTypeTab {

		private ListType type = ListType.COLLECTION;
		private String label = null;

		ListTypeTab(ListType type) {

			this.type = type;
		}

		public String getLabel() {

			if (label == null) {
				switch (type) {

				case COLLECTION:
					label = getString(R.string.tab_collection);
					break;

				case RECENTLY_ADDED:
					label = getString(R.string.recently_added);
					break;

				case RECENTLY_WATCHED:
					label = getString(R.string.recently_watched);
					break;

				default:
					label = getString(R.string.tab_collection);
					break;
				}
			}

			return label;
		}

		public ListType getType() {

			return type;
		}
	}

	/**
	 * Supplies fixed-width tab views. Items are never enabled, so taps are handled by the
	 * HorizontalListView listener. The tab at selectedTab is drawn in the highlight colour, and
	 * all others in the normal colour.
	 */
	private class ListTypeTabAdapter extends BaseAdapter {

		@Override
		public boolean isEnabled(int position) {

			return false;
		}

		@Override
		public int getCount() {

			return listTypeTabs.size();
		}

		@Override
		public Object getItem(int position) {

			return listTypeTabs.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ListTypeTab tab = listTypeTabs.get(position);
			View view = null;
			TextView title = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.releases_list_week_selector_item, parent, false);
				// Every tab uses the measured common width, which the scroll arithmetic depends
				// on.
				view.setLayoutParams(new AbsListView.LayoutParams((int) tabWidth, (int) getResources().getDimension(
						R.dimen.toolbar_height)));
				view.setPadding(0, 0, 0, 0);

				title = (TextView) view.findViewById(R.id.week_label);
			} else {
				view = convertView;
				title = (TextView) view.findViewById(R.id.week_label);
			}

			title.setText(tab.getLabel());
			// The tag holds the tab object itself. onScrolled compares it to find the highlighted
			// view.
			title.setTag(tab);

			title.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_8Color));

			if (selectedTab == position) {
				title.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			}

			return view;
		}
	}

	/**
	 * Translates the strip's scroll position into a selected tab, recolours visible labels, and
	 * grows the tab list near either end. When a scroll ends, it snaps to the selected tab and
	 * switches the list if the selection changed.
	 */
	class ListTypeSelectorListener implements HorizontalListView.OnItemInteractionListener {

		@Override
		public void onScrolled(HorizontalListView selectorView, int firstItemIndex, int lastItemIndex, int xpos) {

			// A tab is selected when xpos lies within half a tab of its centred position. With
			// tabScrollOffset 1700 and tabWidth 200, tab 11's position is 1900, so xpos 1900
			// selects tab 11. If no visible tab matches, selectedTab keeps its old value.
			for (int i = firstItemIndex; i < lastItemIndex; i++) {
				if (i < 0 || i >= listTypeTabs.size()) {
					break;
				}

				float offset = (float) tabScrollOffset - ((centerIndex - i) * tabWidth);

				if (((float) xpos) < offset + tabHalfWidth) {
					if (((float) xpos) >= offset - tabHalfWidth) {
						selectedTab = i;
						break;
					}
				}
			}

			// Highlight the selected item
			ListTypeTab tab = listTypeTabs.get(selectedTab);

			for (int i = 0; i <= listTypeSelector.getLastVisiblePosition() - listTypeSelector.getFirstVisiblePosition(); i++) {
				TextView title = (TextView) listTypeSelector.getChildAt(i).findViewById(R.id.week_label);

				// ListTypeTab does not override equals, so this is an identity test. Other tabs of
				// the same type stay unhighlighted.
				if (title.getTag().equals(tab)) {
					title.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
				} else {
					title.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_8Color));
				}
			}

			// Within 3 tabs of either end, 10 more are added. skipScroll cancels one such
			// extension right after a jump or a previous extension.
			if (selectedTab <= 3) {
				if (!skipScroll) {
					// Prepend and refresh
					prependTabs();
				} else {
					skipScroll = false;
				}
			}

			if (selectedTab >= listTypeTabs.size() - 3) {
				if (!skipScroll) {
					// Append and refresh
					appendTabs();
				} else {
					skipScroll = false;
				}
			}
		}

		/**
		 * A tap always recentres on centerIndex, whichever tab was tapped, and loads that tab's
		 * list if it differs from the last loaded tab.
		 */
		@Override
		public void onClick(final View view) {

			// No matter where we clicked, go back to the center item
			selectedTab = centerIndex;
			listTypeSelector.smoothScrollTo((int)tabScrollOffset);

			if (lastSelectedTab != selectedTab) {
				setListType(listTypeTabs.get(selectedTab).getType());
				lastSelectedTab = selectedTab;
			}
		}

		@Override
		public void onLongClick(final View view) {

			// No longclick here
		}

		@Override
		public void onItemDown(View view) {

		}

		/**
		 * Snaps to the selected tab's centred position when it is more than 3 px off, then loads
		 * the selected tab's list if it differs from the last loaded tab.
		 */
		@Override
		public void onScrollFinished(HorizontalListView selectorView, int offset) {

			float scrollPos = (float) tabScrollOffset - ((centerIndex - selectedTab) * tabWidth);
			if (Math.abs(scrollPos - offset) > 3.0f) {
				// Snap back to the selected item
				listTypeSelector.smoothScrollTo((int)scrollPos);
			}

			if (lastSelectedTab != selectedTab) {
				setListType(listTypeTabs.get(selectedTab).getType());
				lastSelectedTab = selectedTab;
			}
		}
	}

	/**
	 * Continues the cycle COLLECTION, RECENTLY_ADDED, RECENTLY_WATCHED from the last tab, so the
	 * pattern stays unbroken. Nothing ahead of the end moves, so no index or offset needs
	 * adjusting.
	 */
	private void appendTabs() {

		ListTypeTab last = listTypeTabs.get(listTypeTabs.size() - 1);

		List<ListTypeTab> addition = new ArrayList<ListTypeTab>(10);

		for (int i = 0; i < 10; i++) {
			if (last.getType() == ListType.COLLECTION) {
				last = new ListTypeTab(ListType.RECENTLY_ADDED);
			} else if (last.getType() == ListType.RECENTLY_ADDED) {
				last = new ListTypeTab(ListType.RECENTLY_WATCHED);
			} else if (last.getType() == ListType.RECENTLY_WATCHED) {
				last = new ListTypeTab(ListType.COLLECTION);
			} else {
				last = null;
			}

			addition.add(last);
		}

		skipScroll = true;
		listTypeTabs.addAll(addition);

		tabAdapter.notifyDataSetChanged();
	}

	/**
	 * Inserts 10 tabs before the first, cycling backward. Every index and offset then shifts by 10
	 * tabs: centerIndex, selectedTab and tabScrollOffset (by 10 * tabWidth). The view is told the
	 * inserted count and pixel width so the visible tab stays in place.
	 */
	private void prependTabs() {

		ListTypeTab first = listTypeTabs.get(0);

		List<ListTypeTab> addition = new ArrayList<ListTypeTab>(10);

		for (int i = 0; i < 10; i++) {
			if (first.getType() == ListType.COLLECTION) {
				first = new ListTypeTab(ListType.RECENTLY_WATCHED);
			} else if (first.getType() == ListType.RECENTLY_ADDED) {
				first = new ListTypeTab(ListType.COLLECTION);
			} else if (first.getType() == ListType.RECENTLY_WATCHED) {
				first = new ListTypeTab(ListType.RECENTLY_ADDED);
			} else {
				first = null;
			}

			addition.add(0, first);
		}
		
		// The insertion moves every existing tab 10 places right. Without these shifts, onScrolled
		// and onScrollFinished would select the wrong tab.
		centerIndex += addition.size();
		tabScrollOffset += addition.size() * tabWidth;
		selectedTab += addition.size();

		// Stay on the same item
		skipScroll = true;
		listTypeTabs.addAll(0, addition);

		listTypeSelector.queueScroll(addition.size(), (int) (addition.size() * tabWidth));
	}
}
