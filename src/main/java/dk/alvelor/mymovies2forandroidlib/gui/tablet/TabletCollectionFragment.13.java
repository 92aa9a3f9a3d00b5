package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabletCollectionFragment extends BaseListFragment implements
    MovieDatabase.CursorKeyListener,
    ShakeDetector.OnShakeListener,
    MovieDatabase.ProgressListener2,
    MovieDatabase.MovieDatabaseListener,
    MovieDatabase.SyncListener,
    PersonalDataManager.RefreshListener,
    PersonalDataManager.DataChangeListener,
    DrawerLayout.DrawerListener,
    AddToQueueManager.QueueListener,
    FloatingButtonsGroupView.OnFloatingButtonClickListener,
    CollectionItemDetailsFragment.ContentListener {

    private boolean loading = false;
    private ListView listView = null;
    private ViewMode viewMode = ViewMode.UNDEFINED;
    private HorizontalListView horizontalListView = null;
    private FloatingButtonsGroupView floatingButtons = null;
    private ProgressBar progressBar = null;
    private TextView messageView = null;
    private Menu menu = null;

    /**
     * Holds one loaded collection: the cursor plus the grouping built from it. Items and titles
     * are presized to the cursor row count. Sections and indexMap start empty until they are
     * filled.
     */
    private class CollectionData {
        public Cursor cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        public HashMap<String, ArrayList<Integer>> indexMap = null;
        public CollectionData(Cursor _cursor) {
            cursor = _cursor;
            items = new ArrayList<>(cursor.getCount());
            titles = new ArrayList<>(cursor.getCount());
            sections = new ArrayList<>();
            indexMap = new HashMap<>();
        }
    }

    /**
     * One row of the cover wall. Its items list holds the movies shown side by side in that row.
     */
    public class CollectionItem {
        int position = 0;
        boolean expanded = false;
        public ArrayList<MovieRef> items = new ArrayList<>();
        CollectionItem(int _position) {
            position = _position;
        }
    }

    /**
     * Selection state for one cover. The active and visible flags are cleared once their animation
     * has played, so it does not replay on every bind.
     */
    public class ItemSelection {
        public boolean selected = false;
        public boolean active = true;
        public boolean visible = true;
        ItemSelection(boolean _selected, boolean _active, boolean _visible) {
            selected = _selected;
            active = _active;
            visible = _visible;
        }
    }

    /**
     * Lays the collection out as rows of covers. One adapter position is one CollectionItem row,
     * not one cursor row.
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
            // Taking min and max makes screenWidth the short side and screenHeight the long side,
            // whatever the current rotation.
            int screenWidth = Math.min(widthPixels, heightPixels);
            int screenHeight = Math.max(widthPixels, heightPixels);
            float coverDividerSize = context.getResources().getDimension(R.dimen.full_cover_divider);
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columnCount = context.getResources().getBoolean(R.bool.isTablet) ? 8 : 3;
                // Width is the long side minus (columns + 1) dividers, split evenly. For example,
                // 1280 px with an 8 px divider and 8 columns gives (1280 - 72) / 8 = 151, and the
                // height is (int)(1.4 * 151) = 211.
                coverWidth = (int)Math.floor((screenHeight - coverDividerSize * ((float) (columnCount + 1))) / columnCount);
                coverHeight = (int)(1.4F * coverWidth);
            } else {
                columnCount = context.getResources().getBoolean(R.bool.isTablet) ? 5 : 3;
                // Portrait uses the short side. For example, 800 px with an 8 px divider and 5
                // columns gives (800 - 48) / 5 = 150.4, floored to 150.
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
        public void onPause2() {
            if(coverDrawer != null) coverDrawer.pauseWorker();
        }

        @Override
        public void bindView(View itemView, Context context, Cursor cursor) {
            // Returns without binding when there is no data or the cursor is closed or empty.
            if (data == null || cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
                return;
            }
            // data.items is indexed by adapter row, which is the cursor position passed in here.
            CollectionItem item = data.items.get(cursor.getPosition());
            for (int i = 0; i < columnCount; i ++) {
                // These ids are assigned in createCoverItem, so columnCount must match the number
                // of covers built in newView.
                View childItem = itemView.findViewById(100500 + i);
                // A short row, usually the last, hides and disables its unused slots. Otherwise
                // views recycled from a full row would show stale covers.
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
            // The count is the number of rows in data.items, not cursor.getCount().
            return data == null ? 0 : data.items.size();
        }

        @Override
        public int getPositionForSection(int section) {
            if (data == null || data.sections.size() == 0 || data.indexMap.size() == 0) {
                return 0;
            }
            // A section index past the end is clamped to the last section.
            if (data.sections.size() <= section) {
                String sectionName = data.sections.get(data.sections.size() - 1);
                // Gives the first row listed under that section.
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
            // This is a linear scan over every section's row list, so it costs O(rows) per call.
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
                // Returns an empty array so the fast scroller gets no sections when there is no
                // data.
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
            // Half a divider on each side of a row, plus the inner cover margins, spaces the
            // covers along the row.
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
            // The separator is added before the covers, so it sits above the row. bindCoverItem
            // finds it by R.id.shelf_separator.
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
            // The first cover has no left margin. Each later cover is pushed right by the divider
            // minus the box-set shadow width, so the shadow fills part of the gap.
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

            // This moves the shared cursor to the movie's own row, so every later getString in
            // this method reads that movie.
            cursor.moveToPosition(item.items.get(offset).index);
            String discTypeKey = cursor.getString(cursor.getColumnIndex("disc_item_type_id"));
            MovieDatabase.DiscType discType = MovieDatabase.getInstance().toDiscType(discTypeKey);

            ImageView thumbView = (ImageView) containerView.findViewById(R.id.thumb);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
            params.width = coverWidth;
            // The thumb takes 0.8643 of the cover height, below a top margin of 0.1214 of it. With
            // a height of 211 that is 182 px of image and a 25 px margin.
            params.height = (int)(coverHeight * 0.8643);
            params.setMargins(0, (int)(coverHeight * 0.1214), 0, 0);
            thumbView.setLayoutParams(params);

            thumbView.setTag(discType);
            // The thumb and background stay hidden until the cover loader fills them.
            thumbView.setVisibility(View.INVISIBLE);

            ImageView backView = (ImageView) containerView.findViewById(R.id.thumb_background);
            params = (RelativeLayout.LayoutParams) backView.getLayoutParams();
            params.width = coverWidth;
            params.height = coverHeight;
            params.setMargins(0, 0, 0, 0);
            backView.setLayoutParams(params);
            backView.setImageBitmap(null);
            backView.setVisibility(View.INVISIBLE);

            // Recycles any bitmap left on a reused view before a new cover is loaded into it.
            CoverBitmaps.recycleViewBitmap(thumbView);

            String id = cursor.getString(cursor.getColumnIndex("_id"));

            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(coverWidth, coverHeight);
            containerView.setBackgroundColor(ThemeAttributes.getThemeColor(context, R.attr.toolbarColor));
            containerView.setLayoutParams(rowLayoutParams);
            containerView.setTag(id);
            containerView.setClickable(true);

            // Local items load their cover by local_id. Every other item uses _id.
            String coverId = "1".equals(cursor.getString(cursor.getColumnIndex("is_local"))) ? cursor.getString(cursor.getColumnIndex("local_id")) : cursor.getString(cursor.getColumnIndex("_id"));
            coverDrawer.load(containerView, coverId);

            ImageView boxSetShadow = (ImageView) rowView.findViewById(R.id.box_set_shadow);
            if ("1".equals(cursor.getString(cursor.getColumnIndex("is_box_set")))) {
                // The shadow height is set in both branches, so a recycled row keeps the same size
                // whether or not it is a box set.
                boxSetShadow.getLayoutParams().height = coverHeight;
                boxSetShadow.setVisibility(View.VISIBLE);
            } else {
                boxSetShadow.getLayoutParams().height = coverHeight;
                boxSetShadow.setVisibility(View.INVISIBLE);
            }

            String lentTo = cursor.getString(cursor.getColumnIndex("_lent_to"));
            // The out mark is shown only when _lent_to is not empty.
            rowView.findViewById(R.id.out_mark).setVisibility(!TextUtils.isEmpty(lentTo) ? View.VISIBLE : View.INVISIBLE);

            // Only the first cover in a row updates that row's shelf separator.
            if (offset == 0) {
                TextView textView = (TextView) itemView.findViewById(R.id.shelf_separator);

                ViewGroup.MarginLayoutParams separatorParams = (ViewGroup.MarginLayoutParams)textView.getLayoutParams();
                // The separator gets no top margin at cursor position 0 and a full divider
                // otherwise. It always gets a full divider below.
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
            // animateCovers uses coverId to look up this holder's selection state again.
            holder.coverId = id;
            if (parentView != null) {
                ItemSelection state = parentView.getItemState(id);
                // A cover that was just selected pops in once, and active is cleared so later
                // binds only scale it in. A deselected cover scales out once, and visible is
                // cleared so later binds hide it instantly.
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
            // Each holder is recorded once, so animateCovers can reach every cover view created so
            // far.
            if (!holders.contains(holder)) {
                holders.add(holder);
            }
        }

        private class CoverViewHolder {
            private String coverId = "";
            private ImageView selectionMark = null;
        }
    } // End of CoverWallAdapter

    private class CollectionCursorAdapter extends CursorAdapter implements CoverLoader.CoverCallback, SectionIndexer {
        private class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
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

        private final CharArrayBuffer lentToBuffer = new CharArrayBuffer(128);

        private Context context = null;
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

        private boolean showPosters;
        private final boolean bigItems;

        private HashMap<String, String> localizedNames;
        private HashMap<String, String> groupNames;

        private ArrayList<ImageView> coverViews = new ArrayList<>();
        private CoverLoader coverDrawer = null;
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

        private CollectionData data = null;
        private TabletCollectionFragment owner = null;
        private ArrayList<ViewHolder> holders = new ArrayList<>();

        // Shows the pressed state while a row is touched and clears it when the touch ends
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder.contentView != null && holder.itemShadowView != null) {
                        // Any action other than DOWN or MOVE releases the item, which covers UP
                        // and CANCEL. Returning false lets the normal click and long-click
                        // handling run.
                        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                            CollectionCursorAdapter.this.releaseItem(holder);
                        } else {
                            CollectionCursorAdapter.this.pressItem(holder);
                        }
                    }
                }
                return false;
            }
        };
    }
}
