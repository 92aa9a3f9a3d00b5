package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AnimationFactory;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ShelfImageCache;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.OverflowMenuLayout;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TabletCollectionFragment extends BaseListFragment implements MovieDatabase.CursorKeyListener, ShakeDetector.OnShakeListener, MovieDatabase.ProgressListener2, MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener, PersonalDataManager.RefreshListener, PersonalDataManager.DataChangeListener, DrawerLayout.DrawerListener, AddToQueueManager.QueueListener, FloatingButtonsGroupView.OnFloatingButtonClickListener, CollectionItemDetailsFragment.ContentListener {

	/**
	 * Per-item selection mark state. active and visible record whether the show or hide animation
	 * has already been played for the current selected value.
	 */
	public class ItemSelection {
		public  boolean selected = false;
		public  boolean active = true;
		public  boolean visible = true;

		ItemSelection(boolean selected, boolean active, boolean visible) {
			this.selected = selected;
			this.active = active;
			this.visible = visible;
		}
	}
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
		private String upperRow1;
		private String separator1;
		private String upperRow2;
		private String lowerRow1;
		private String separator2;
		private String lowerRow2;
		private String serieUpperRow1;
		private String serieSeparator1;
		private String serieUpperRow2;
		private String serieLowerRow1;
		private String serieSeparator2;
		private String serieLowerRow2;
		private String movieUpperRow1;
		private String movieUpperRow2;
		private String movieLowerRow1;
		private String movieLowerRow2;
		private final CharArrayBuffer lentToBuffer = new CharArrayBuffer(128);
		private Context context = null;
		private ArrayList<ImageView> coverViews = new ArrayList<ImageView>();
		private CoverLoader coverDrawer = null;
		private CollectionData data = null;
		private TabletCollectionFragment owner = null;
		private ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
		private final boolean bigItems;
		private boolean preferOriginalTitle;
		private HashMap<String, String> titleNames;
		private HashMap<String, String> groupNames;

		CollectionCursorAdapter(Context context, CollectionData data, boolean bigItems, HashMap<String, String> titleNames, HashMap<String, String> groupNames) {
			super(context, data.cursor);
			this.context = context;
			this.data = data;
			this.bigItems = bigItems;
			preferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);
			this.titleNames = titleNames;
			this.groupNames = groupNames;
			resetCursor(data.cursor);
			int width = (int) (this.context.getResources().getDimension(bigItems ? R.dimen.tablet_big_list_item_thumb_image_width : R.dimen.list_item_thumb_image_width));
			int height = (int) (this.context.getResources().getDimension(bigItems ? R.dimen.tablet_big_list_item_thumb_image_height : R.dimen.list_item_thumb_image_height));
			this.coverDrawer = new CoverLoader(CoverLoader.CoverMode.COVER_FOR_LIST_MODE, this.context, width, height);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A null or closed cursor is skipped, because any column read below would fail on it.
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			// The cached flags array only ever grows. If the cursor now has more rows than the
			// array, it is replaced with a fresh zeroed array, so every row is computed again.
			if (cursor.getCount() > columnIndexes.length) {
				columnIndexes = new int[cursor.getCount()];
			}
			ViewHolder holder = (ViewHolder) (view.getTag());
			int pos = cursor.getPosition();
			final boolean isSectionHeader;
			final MovieDatabase.SortOption sortOption = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences().getInt("sort_item_position", AppSettings.SortSettings.defaultPosition));
			boolean dontUseSortTitle = AppSettings.getInstance().getPreferences().getBoolean("DontUseSortTitleSetting", false);
			boolean preferOriginal = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);
			// Section-start flags are cached per row in columnIndexes, so isGroupBoundary only
			// runs the first time a row is bound; later binds of the same position reuse the
			// stored 1 or 2.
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
			if (pos != 0) {
				top = (int) context.getResources().getDimension(R.dimen.full_cover_divider);
			}
			params.setMargins(0, top, 0, 0);
			holder.titleView.setLayoutParams(params);
			// The subtitle is copied into the holder's reusable char buffer instead of a new
			// String. The original_title column is used when the preference was on at construction
			// time.
			cursor.copyStringToBuffer(cursor.getColumnIndex(preferOriginalTitle ? "original_title" : "title"), holder.titleBuffer);
			holder.subtitleView.setText(holder.titleBuffer.data, 0, holder.titleBuffer.sizeCopied);
			// A row with is_local equal to "1" is keyed by local_id, any other row by _id. This
			// key drives the cover load, the holder's cachedText and the selection lookup.
			String rowId = cursor.getString(cursor.getColumnIndex("1".equals(cursor.getString(cursor.getColumnIndex("is_local"))) ? "local_id" : "_id"));
			// The poster is hidden and its old bitmap recycled before the new load. Without this,
			// a recycled row view could briefly show the previous item's cover.
			holder.posterView.setVisibility(View.INVISIBLE);
			CoverBitmaps.recycleViewBitmap(holder.posterView);
			coverDrawer.load(holder.posterView, rowId);
			cursor.copyStringToBuffer(cursor.getColumnIndex("_lent_to"), lentToBuffer);
			// The lent marker is shown if the _lent_to value copied into the buffer is non-empty.
			// The second check reads the same column as a String.
			if (lentToBuffer.sizeCopied > 0) {
				holder.rowView.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("_lent_to")))) {
				holder.rowView.setVisibility(View.VISIBLE);
			} else {
				holder.rowView.setVisibility(View.GONE);
			}
			MovieDatabase.ItemType2 discItemTypeId = MovieDatabase.getInstance().getItemType(cursor.getString(cursor.getColumnIndex("disc_item_type_id")));
			MovieDatabase.DiscType discTypeValue = MovieDatabase.getInstance().getDiscType(cursor.getString(cursor.getColumnIndex("disc_item_type_id")));
			boolean is3D = ((cursor.getInt(cursor.getColumnIndex("is3D")) == 0) ? false : true);
			// A cursor without a _type column falls back to an empty label rather than failing on
			// index -1.
			MovieDatabase.MediaFormat mediaFormatValue = MovieDatabase.MediaFormat.fromLabel(cursor.getColumnIndex("_type") != -1 ? cursor.getString(cursor.getColumnIndex("_type")) : "");
			boolean isBoxSet = "1".equals(cursor.getString(cursor.getColumnIndex("is_box_set")));
			ShelfImageCache.setTypeIcon(holder.diskTypeView, discItemTypeId, is3D, isBoxSet, mediaFormatValue, discTypeValue);
			boolean isSerie = "1".equals(cursor.getString(cursor.getColumnIndex("is_serie")));
			String upper1 = "";
			String upper2 = "";
			String lower1 = "";
			String lower2 = "";
			if (discItemTypeId == MovieDatabase.ItemType2.MOVIE) {
				upper1 = formatColumn(movieUpperRow1, cursor);
				upper2 = formatColumn(movieUpperRow2, cursor);
				lower1 = formatColumn(movieLowerRow1, cursor);
				lower2 = formatColumn(movieLowerRow2, cursor);
			} else if (discItemTypeId == MovieDatabase.ItemType2.TV_SERIES) {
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
			// Empty or null results are normalised to "", so the length checks below are safe.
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
			// A separator is only added when both neighbouring values are non-empty. For example,
			// "12" and "Drama" give "12" + separator, while "12" and "" give just "12".
			holder.collectionNumView.setText(new StringBuilder().append(upper1).append(upper1.length() > 0 && upper2.length() > 0 ? formatSeparator(isSerie ? serieSeparator1 : separator1) : "").toString());
			holder.durationView.setText(upper2);
			holder.countryView.setText(new StringBuilder().append(lower1).append(lower1.length() > 0 && lower2.length() > 0 ? formatSeparator(isSerie ? serieSeparator2 : separator2) : "").toString());
			holder.genreView.setText(lower2);
			holder.cachedText = rowId;
			holder.iconView.setVisibility(View.INVISIBLE);

			// The selection mark animation depends on the item's state. The first bind of a newly
			// selected item pops it in and clears active, so later binds only scale it in. The
			// first bind after deselection hides it with animation and clears visible, so later
			// binds hide it instantly.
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
			// Holders are tracked once each, so updateSelectionMarks and animateCovers can reach
			// every view that is currently inflated.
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

		public void animateCovers() {
			for (ViewHolder h : holders) {
				hideShadows(h);
			}
		}

		/**
		 * These read the row layout preferences for generic, series and movie items. Each row has
		 * a default column when the preference is unset.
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
		 * This re-applies the same selection animation rules as bindView to every tracked holder,
		 * without rebinding the cursor.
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
		public void onPause2() {
			if (coverDrawer != null) {
				coverDrawer.pauseWorker();
			}
		}

		private void hideShadows(ViewHolder h) {
			h.contentView.setVisibility(View.GONE);
			h.detailView.setVisibility(View.GONE);
			h.itemShadowView.setVisibility(View.VISIBLE);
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
		 * A closed cursor leaves columnIndexes null, and bindView would then fail on it. An open
		 * cursor gets fresh uncomputed flags and reloads the row label settings. A null cursor
		 * changes nothing.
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
	}
	/**
	 * Holds a cursor with its derived data. indexMap maps each section name to the cursor
	 * positions inside it, and sections keeps the section order used by the indexer.
	 */
	private class CollectionData {
		public Cursor cursor = null;
		public ArrayList<CollectionItem> items = null;
		public ArrayList<String> titles = null;
		public ArrayList<String> sections = null;
		public HashMap<String, ArrayList<Integer>> indexMap = null;

		/**
		 * Both lists are presized from the cursor's row count. The cursor must not be null.
		 */
		public CollectionData(Cursor cursor) {
			this.cursor = cursor;
			this.items = new ArrayList<CollectionItem>(cursor.getCount());
			this.titles = new ArrayList<String>(cursor.getCount());
			this.sections = new ArrayList<String>();
			this.indexMap =  new HashMap<String, ArrayList<Integer>>();
		}
	}
	private TabletCollectionFragment.CollectionData collectionData = null;
	private boolean loading = false;
	private ListView listView = null;
	private TabletCollectionFragment.WallStyle viewMode = TabletCollectionFragment.WallStyle.UNDEFINED;
	private HorizontalListView filterListView = null;
	private HorizontalListView stripListView = null;
	private FloatingButtonsGroupView floatingButtons = null;
	private SearchView searchView = null;
	private boolean pendingSearch = false;
	private TimerTask pendingSearchTask = null;
	private Timer refreshTimer = new Timer();
	private String query = "";
	private TabletCollectionFragment.PendingAction pendingAction = TabletCollectionFragment.PendingAction.DO_NOTHING;
	private TabletCollectionFragment.ItemClickHandler clickHandler = new TabletCollectionFragment.ItemClickHandler();
	private OverflowMenuLayout overflowMenu = null;
	private TextView countLabel = null;
	private TextView lentCountView = null;
	private TextView countLabel2 = null;
	private TextView clearFavoritesItem = null;
	private TextView durationText = null;
	private TextView durationLabel = null;
	private OverflowMenuLayout actionOverflowMenu = null;
	private TextView countWidthLabel = null;
	private TextView addToFavoritesItem = null;
	private TextView loanLabel = null;
	private Menu optionsMenu = null;
}
