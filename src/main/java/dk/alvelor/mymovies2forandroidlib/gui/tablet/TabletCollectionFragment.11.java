package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collection screen for tablets. It shows the user's titles either as a grid of covers or as a
 * flow of three-cover columns, and it keeps a per-movie selection state that long presses toggle.
 */
public class TabletCollectionFragment extends BaseListFragment implements MovieDatabase.CursorKeyListener,
                                                                           ShakeDetector.OnShakeListener, MovieDatabase.ProgressListener2, MovieDatabase.ProgressListener,
                                                                           MovieDatabase.MovieDatabaseListener, PersonalDataManager.RefreshListener, PersonalDataManager.DataChangeListener,
                                                                           DrawerLayout.DrawerListener, AddToQueueManager.QueueListener, FloatingButtonsGroupView.OnFloatingButtonClickListener,
                                                                           CollectionItemDetailsFragment.ContentListener {

  private HorizontalListView stripView = null;
  private Menu optionsMenu = null;
  /**
   * Selection state per movie id. The key is local_id for rows whose is_local is "1" and _id
   * otherwise, matching what the click handlers and adapters use. Entries are only added or
   * flipped here and never removed.
   */
  private HashMap<String,ItemSelection> itemStates = new HashMap<String,ItemSelection>();

  // Type definitions:
  private class CollectionData {

    public Cursor cursor = null;
    public ArrayList<CollectionItem> items = null;
    public ArrayList<String> titles = null;
    public ArrayList<String> sections = null;
    public HashMap<String,ArrayList<Integer>> indexMap = null;

    public CollectionData(Cursor cursor) {
      this.cursor = cursor;
      // Sized to the row count only as a capacity hint; both lists start empty.
      this.items = new ArrayList<CollectionItem>(cursor.getCount());
      this.titles = new ArrayList<String>(cursor.getCount());
      this.sections = new ArrayList<String>();
      this.indexMap = new HashMap<String,ArrayList<Integer>>();
    }

  };

  /**
   * One flow column. It holds references to the rows shown in that column; the flow adapter shows
   * at most the first three of them.
   */
  public class CollectionItem {

    public ArrayList<MovieRef> items = new ArrayList<MovieRef>();
    int position = 0;
    boolean expanded = false;

    CollectionItem(int position) {
      this.position = position;
    }

  }

  /**
   * A new entry created by a long press is selected, active and not visible. Each later long press
   * flips all three flags together.
   */
  public class ItemSelection {

    public boolean selected = false;
    public boolean active = true;
    public boolean visible = true;

    ItemSelection(boolean selected, boolean active, boolean visible) {
      this.selected = selected;
      this.active = active;
      this.visible = visible;
    }

  }

  /**
   * One handler shared by the cover views, whose tag holds a movie id, and by the list rows, which
   * are read back from the cursor.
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
      // Views whose tag is not a String leave the id empty, so a plain click on them opens
      // nothing.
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
      // The adapter item is the cursor moved to this row. The id is taken from local_id when
      // is_local is "1", otherwise from _id, so a local copy opens its own details.
      final Cursor c = (Cursor) parent.getItemAtPosition(position);
      final int columnIndex_idIndex = c.getColumnIndex("_id");
      final int columnIndex_is_localIndex = c.getColumnIndex("is_local");
      final int columnIndex_local_idIndex = c.getColumnIndex("local_id");

      final String is_local = c.getString(columnIndex_is_localIndex);
      String movieId;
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

      // Copies every column of the row as a string, keyed by column name.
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
        // Deselecting makes the entry visible and inactive again; selecting hides it and marks it
        // active. refreshSelectionViews then redraws with the new flags.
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

  };

  /**
   * Grid adapter, with one cursor row per cell. Cover size is fixed at construction from the
   * screen size, so a later rotation keeps the old size.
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
      // Example: on a 1200 x 1920 screen with a 10 px divider, (1200 - 50) / 4 = 287.5, which
      // floors to 287. The height is then 287 * 1.4 = 401.
      this.coverWidth = width;
      this.coverHeight = (int)(this.coverWidth * 1.4f);
      this.loader = new CoverLoader(CoverLoader.CoverMode.COVER_FOR_WALL_MODE_FLAT_STYLE, context,
                                    this.coverWidth, this.coverHeight);
      this.data = data;
    }

    @Override
    public int getCount() {
      // The count comes from titles, not from the cursor. With null data the grid is empty, and
      // rows beyond the titles list are never bound.
      return (this.data == null ? 0 : this.data.titles.size());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // A closed cursor can still reach binding during teardown; such views are left as they are.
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
      // The image is shorter than the cell and pushed down by a fixed share of the height, while
      // the background keeps the full cell size. Both images start hidden, and the background's
      // old bitmap is cleared so a reused view does not show the previous title.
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
      // Releases the bitmap left in the recycled view before a new cover is loaded into it.
      CoverBitmaps.recycleViewBitmap(imageView);
      idx = cursor.getColumnIndex("_id");
      String _id = cursor.getString(idx);
      RelativeLayout.LayoutParams containerParams =
          new RelativeLayout.LayoutParams(this.coverWidth, this.coverHeight);
      container.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.backgroundColor));
      container.setLayoutParams(containerParams);
      // The container tag is _id, while the cover is loaded by movieId, which can be local_id. The
      // click handlers read this tag.
      container.setTag(_id);
      int padding = (int)getResources().getDimension(R.dimen.content_horizontal_tiny_margin);
      container.setPadding(padding, padding, padding, padding);
      container.setClickable(true);
      idx = cursor.getColumnIndex("is_local");
      String is_local = cursor.getString(idx);
      String movieId;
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

    /**
     * Loader lifecycle callbacks: defer on start, resume on finish, suspend for the given delay,
     * pause, and release on stop. All of them do nothing if no loader exists.
     */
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
    public void onPause2() {
      if (this.loader != null) this.loader.pauseWorker();
    }

    @Override
    public void onStop() {
      if (this.loader != null) this.loader.release();
    }

  }; // CoverGridAdapter

  /**
   * Flow adapter. Each adapter position is one CollectionItem column of up to three covers, so
   * positions follow data.items rather than cursor rows.
   */
  private class CoverFlowAdapter extends CursorAdapter implements CoverLoader.CoverCallback {

    private final int coverWidth;
    private final int coverHeight;

    private final CoverLoader loader;
    private final CollectionData data;

    CoverFlowAdapter(Context context, CollectionData data) {
      super(context, data.cursor);
      int bestSize = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
      Rect r = new Rect();
      // The context must be an Activity; any other context fails this cast.
      Window window = ((Activity)context).getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(r);
      int statusBarHeight = r.top;
      int actionBarHeight = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
      // top is the status bar height minus the content top. It is negative when the content starts
      // below the status bar, so subtracting it enlarges the space.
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
      // The cursor position is used as the column index into data.items. bindCoverItem then moves
      // the cursor to each referenced row, so the position does not stay where it was on entry.
      int position = cursor.getPosition();
      CollectionItem item = this.data.items.get(position);
      // There are always three slots. Unused slots are hidden with GONE and made unclickable, so a
      // short last column neither takes space nor reacts to taps.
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
      // The count is the number of columns, not the number of rows.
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
      // The three slots are created once here. bindView finds them by the ids set in
      // newCoverItemView, which must stay in step with the 100500 + i lookup.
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
    public void onPause2() {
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

    private void bindCoverItem(Context context, Cursor cursor, View view, CollectionItem item, int id) {
      RelativeLayout container = (RelativeLayout)view.findViewById(R.id.thumb_container);
      if (container == null) return;
      MovieRef ref = item.items.get(id);
      // Repositions the shared cursor to the referenced row; every read below depends on this
      // move.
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
      // The flow uses the toolbar color for the cover container, whereas the grid uses the
      // background color.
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

  }; // CoverFlowAdapter

}
