package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AnimationFactory;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabletCollectionFragment extends BaseListFragment implements
        MovieDatabase.CursorKeyListener,
        ShakeDetector.OnShakeListener,
        MovieDatabase.ProgressListener2,
        MovieDatabase.ProgressListener,
        MovieDatabase.MovieDatabaseListener,
        PersonalDataManager.RefreshListener,
        PersonalDataManager.DataChangeListener,
        DrawerLayout.DrawerListener,
        AddToQueueManager.QueueListener,
        FloatingButtonsGroupView.OnFloatingButtonClickListener,
        CollectionItemDetailsFragment.ContentListener {

    private boolean enabled = false;
    private HorizontalListView horizontalListView = null;
    private SearchView searchView = null;
    private Menu menu = null;

    public enum ShelfTheme {
        UNDEFINED,
        GLASS,
        GRAY,
        WOODEN;

        public static ShelfTheme fromStyle(WallStyle wallStyle){
            switch (wallStyle){
                case GLASS:
                    return ShelfTheme.GLASS;
                case GRAY:
                    return ShelfTheme.GRAY;
                case WOODEN:
                    return ShelfTheme.WOODEN;
            }
            return ShelfTheme.UNDEFINED;
        }
    }

    public class CollectionItem {

        CollectionItem(int position) {
            this.position = position;
        }

        int position = 0;
        boolean expanded = false;

        public ArrayList<MovieRef> items = new ArrayList<>();
    }

    private class CollectionData {

        public CollectionData(Cursor cursor){

            this.cursor = cursor;
            items = new ArrayList<>(cursor.getCount());
            titles = new ArrayList<>(cursor.getCount());
            sections = new ArrayList<>();
            indexMap = new HashMap<>();
        }

        public Cursor cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        public HashMap<String, ArrayList<Integer>> indexMap = null;
    }

    public class ItemSelection {
        ItemSelection(boolean selected, boolean active, boolean visible) {
            this.selected = selected;
            this.active = active;
            this.visible = visible;
        }

        public boolean selected = false;
        public boolean active = true;
        public boolean visible = true;
    }

    private class CoverWallAdapter extends CursorAdapter implements CoverLoader.CoverCallback, SectionIndexer {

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

        CoverWallAdapter(Context context,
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

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                this.columnCount = context.getResources().getBoolean(R.bool.isTablet)
                        ? 8
                        : 5;

                // Landscape lays the row across the longer screen side; columnCount + 1 dividers
                // are taken off, one before each cover plus one after the last. Example: endSize
                // 1280, 8 columns, divider 16 gives floor((1280 - 144) / 8) = 142 px per cover.
                coverWidth = (int)Math.floor((endSize - (columnCount + 1) * divider) / columnCount);
                // Covers keep a fixed 1.4 height-to-width ratio, so a 142 px wide cover is 198 px
                // tall after truncation.
                coverHeight = (int)(coverWidth * 1.4f);
            } else {
                columnCount = context.getResources().getBoolean(R.bool.isTablet) ? 5 : 4;
                // Portrait uses the shorter screen side, so the column count and cover size do not
                // depend on which way the metrics report width and height. Example: startSize 800,
                // 5 columns, divider 16 gives floor((800 - 96) / 5) = 140 px.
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
        public void onPause2(){
            if (coverDrawer != null) {
                coverDrawer.pauseWorker();
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (data == null || cursor == null || cursor.isClosed())
                return;

            // Each adapter row is one shelf, so the cursor position indexes data.items rather than
            // a single movie; data.items must hold one entry per row reported by getCount.
            int position = cursor.getPosition();
            CollectionItem row = data.items.get(position);

            for (int i = 0; i < columnCount; i++) {
                // Slot ids are 100500 + column index, matching the ids given in createCoverItem;
                // the range must not collide with other ids inside the row view.
                View slot = view.findViewById(100500 + i);
                // A shelf can hold fewer movies than columnCount, typically the last shelf of a
                // section; unused slots are hidden and made unclickable so a recycled view shows
                // no stale covers or taps.
                if (i < row.items.size()) {
                    bindCoverSlot(cursor, view, slot, row, i);
                    slot.findViewById(R.id.thumb_container).setClickable(true);
                    slot.setVisibility(View.VISIBLE);
                } else {
                    slot.findViewById(R.id.thumb_container).setClickable(false);
                    slot.setVisibility(View.GONE);
                }
            }

            ImageView shelfBottom = (ImageView)view.findViewById(R.id.shelf_bottom_view);
            if (shelfBottom != null) {
                // The background is cleared first so a recycled view never keeps a drawable when
                // the theme is GLASS or UNDEFINED, which set none.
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

        public void animateCovers() {
            if (owner == null)
                return;

            for (CoverViewHolder holder : holders) {

                // The state objects returned here are modified in place, so this animation pass
                // also advances the selection state seen by later binds.
                ItemSelection itemState = owner.getItemState(holder.coverId);
                // Selection runs as a small state machine: a newly selected item pops in once and
                // is then marked inactive, so later passes only scale it in; a deselected but
                // still visible item scales out once and is then marked invisible.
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
            // One count per shelf row, not per movie, so the list scrolls by shelves.
            return null == data ? 0 : data.items.size();
        }

        @Override
        public int getPositionForSection(int i) {
            if (data == null ||
                    data.sections.size() == 0 ||
                    data.indexMap.size() == 0)
                return 0;

            // Section indexes past the end are clamped to the last section, so the fast-scroll
            // thumb at the bottom still maps to a valid row.
            if (data.sections.size() <= i) {
                String key = data.sections.get(data.sections.size() - 1);
                // Each section key is expected to map to a non-empty list of row positions; its
                // first entry is the first shelf of that section.
                return data.indexMap.get(key).get(0);
            }

            String key = data.sections.get(i);
            return data.indexMap.get(key).get(0);
        }

        @Override
        public int getSectionForPosition(int i) {
            if (data == null ||
                    data.sections.size() == 0 ||
                    data.indexMap.size() == 0)
                return 0;

            // This is a linear search through every section's row list, so its cost grows with the
            // number of rows on each call.
            for (Map.Entry<String, ArrayList<Integer>> entry : data.indexMap.entrySet()) {
                if (entry.getValue().contains(i)) {
                    // Returns -1 if the key found in indexMap is not also listed in sections, so
                    // both structures must be filled together.
                    return data.sections.indexOf(entry.getKey());
                }
            }

            // A row that belongs to no section is reported as section 0.
            return 0;
        }

        @Override
        public Object[] getSections() {
            if (data == null)
                return new String[0];

            return data.sections.toArray();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

            int itemVerticalMargin = (int)context.getResources().getDimension(R.dimen.collection_wall_mode_shelf_style_items_vertical_margin);
            float divider = context.getResources().getDimension(R.dimen.full_cover_divider);
            float halfDivider = context.getResources().getDimension(R.dimen.half_full_cover_divider);

            LinearLayout layoutElement = new LinearLayout(context);
            // The row of covers is centred horizontally and keeps half a divider on each side;
            // together with the per-cover divider spacing this fills the width used in the cover
            // size calculation.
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

            // newView creates exactly columnCount slots; bindView then shows or hides them per row
            // and never adds or removes any.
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

            // The shelf bottom is added before the cover row so the covers draw on top where the
            // two overlap.
            shelfElement.addView(createShelfBottom(context));
            shelfElement.addView(layoutElement);

            // Every row carries a separator view; bindSortText decides its content when the first
            // cover of the row is bound.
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

            // The negative top margin pulls the shelf bottom up by the covers' vertical margin, so
            // the covers appear to stand on the shelf.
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

            int indexInCursor = root.items.get(index).position;
            // This moves the shared cursor to the movie's own position; bindView takes the row
            // position from the cursor before this loop, so nothing after this call should rely on
            // the cursor's original position.
            cursor.moveToPosition(indexInCursor);

            // The section text is taken from the first movie on the shelf only.
            if (index == 0) {
                TextView separator = (TextView)parent.findViewById(R.id.shelf_separator);
                TabletCollectionFragment.this.bindSortText(cursor, separator, root.expanded);
            }

            String diskTypeId = cursor.getString(cursor.getColumnIndex("disc_item_type_id"));
            MovieDatabase.DiscType diskType = MovieDatabase.getInstance().toDiscType(diskTypeId);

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
            // Local items load their cover by the "local_id" column, other items by "_id"; the
            // selection state and click tag always use "_id".
            String keyName = "1".equals(cursor.getString(cursor.getColumnIndex("is_local")))
                    ? "local_id"
                    : "_id";
            String coverId = cursor.getString(cursor.getColumnIndex(keyName));

            coverDrawer.load(cover, coverId, diskType);

            TextView title = (TextView)slot.findViewById(com.facebook.R.id.title);
            // Reads the PreferOriginalTitleSetting preference on every bind, so a change shows up
            // the next time the rows are rebound.
            String titleField =
                AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false) ?
                    "original_title" :
                    "title";
            title.setText(cursor.getString(cursor.getColumnIndex(titleField)));
            title.setVisibility(View.VISIBLE);

            CoverViewHolder holder = (CoverViewHolder)slot.getTag();
            // The mark is hidden before the selection state is checked so a recycled slot never
            // shows a mark left from another movie.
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
            // Holders are kept so animateCovers can reach every slot that has been bound; each
            // holder is added only once, so the list grows with the number of created views rather
            // than with each bind.
            if (!holders.contains(holder)){
                holders.add(holder);
            }
        }

        private class CoverViewHolder {
            private String coverId = "";
            private ImageView selectionMark = null;
        }
    }
}
