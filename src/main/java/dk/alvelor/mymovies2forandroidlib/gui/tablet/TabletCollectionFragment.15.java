package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader;
import dk.alvelor.mymovies2forandroidlib.gui.common.collection.CollectionFilterListener;
import dk.alvelor.mymovies2forandroidlib.gui.common.collection.CollectionItemListener;
import dk.alvelor.mymovies2forandroidlib.gui.common.collection.CollectionSortListener;
import dk.alvelor.mymovies2forandroidlib.gui.common.collection.CollectionSyncListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.Country;
import dk.alvelor.mymovies2forandroidlib.gui.common.details.DetailsChangedListener;
import dk.alvelor.mymovies2forandroidlib.gui.common.details.DetailsClosedListener;
import dk.alvelor.mymovies2forandroidlib.gui.common.menu.MenuActionListener;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TabletCollectionFragment extends BaseListFragment implements CollectionItemListener, ShakeDetector.OnShakeListener, CollectionSortListener, CollectionFilterListener, CollectionSyncListener, DetailsChangedListener, DetailsClosedListener, DrawerLayout.DrawerListener, MenuActionListener, FloatingButtonsGroupView.OnButtonClickListener, TabletContentFragment.ContentListener {

    private boolean loading = false;

    private HorizontalListView horizontalList = null;
    private FloatingButtonsGroupView floatingButtons = null;
    private ProgressBar progressBar = null;
    private Menu optionsMenu = null;

    public enum ViewMode {
        LIST,
        WALL,
        TABLET_BIG_LIST,
        TABLET_SPLIT_SCREEN
    }

    private class CollectionData {
        public Cursor cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        public HashMap<String, ArrayList<Integer>> indexMap = null;

        /**
         * Lists are presized to the row count. Sections and indexMap start empty and are filled
         * separately.
         */
        public CollectionData(Cursor cursor) {
            this.cursor = cursor;
            this.items = new ArrayList<>(cursor.getCount());
            this.titles = new ArrayList<>(cursor.getCount());
            this.sections = new ArrayList<>();
            this.indexMap = new HashMap<>();
        }
    }

    private class CollectionCursorAdapter extends CursorAdapter  implements CoverLoader.CoverCallback, SectionIndexer {
        private Context context = null;
        private HashMap<String, String> genreNames = null;
        private HashMap<String, String> groupNames = null;
        private final boolean bigItems;
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

        private class ViewHolder {
            public TextView titleView = null;
            public TextView subtitleView = null;
            public ImageView posterView = null;
            public View rowView = null;

            /**
             * Reused buffer for copying the title out of the cursor, which avoids a new String for
             * each bound row.
             */
            public CharArrayBuffer titleBuffer = new CharArrayBuffer(128);
            public ImageView diskTypeView = null;
            public ImageView iconView = null;
            public String cachedText = "";

            public TextView countryView = null;
            public TextView genreView = null;
            public TextView durationView = null;
            public TextView collectionNumView = null;
            public View itemShadowView = null;
            public View contentView = null;
            public View detailView = null;
        }

        /**
         * Makes the content and detail views visible and removes the item shadow.
         */
        private void hideShadows(ViewHolder holder) {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.detailView.setVisibility(View.VISIBLE);
            holder.itemShadowView.setVisibility(View.GONE);
        }

        /**
         * Builds the display text for one configurable field of the current cursor row, chosen by
         * its label. Unknown labels and "None" give an empty string.
         */
        private String formatColumn(String name, Cursor cursor) {
            String result = "";

            if ("None".equals(name)) {
                // Do nothing, return empty string
            } else if ("Edition".equals(name)) {
                result = cursor.getString(cursor.getColumnIndex("edition"));
            } else if ("Release Date".equals(name)) {
                // A stored value of 0 means no release date, so the field stays empty rather than
                // showing the epoch date.
                long time = cursor.getLong(cursor.getColumnIndex("release_date"));
                if (time != 0) {
                    Date date = new Date(time);
                    String str = dateFormat.format(date);
                    result = str;
                }
            } else if ("Year".equals(name)) {
                String year = cursor.getString(cursor.getColumnIndex("production_year"));
                // Both "1900" and "0" are treated as placeholder years and shown as empty.
                if (!"1900".equals(year) && !"0".equals(year)) {
                    result = year;
                }
            } else if ("Genres".equals(name)) {
                int allGenresIndex = cursor.getColumnIndex("all_genres");
                // The "all_genres" column is preferred when the cursor has it; otherwise the
                // "genres" column is read.
                int index = allGenresIndex == -1 ? cursor.getColumnIndex("genres") : allGenresIndex;
                String genreList = cursor.getString(index);

                StringBuilder genres = new StringBuilder();
                if (genreList != null) {
                    // The stored list holds genre ids joined by ", "; each id is looked up in
                    // genreNames, so an id with no entry is appended as the text "null".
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
                // A list holding a single unknown id builds exactly "null"; that case is shown as
                // empty. Mixed lists such as "Drama, null" are kept as built.
                if (!genreStr.equals("null")) {
                    result = genreStr;
                }

            } else if ("Running Time".equals(name)) {
                int runningTime = cursor.getInt(cursor.getColumnIndex("running_time"));
                // Running time is in minutes, split into hours and zero-padded minutes: 135
                // becomes "2:15", 65 becomes "1:05".
                int hours = runningTime / 60;
                int minutes = runningTime % 60;
                String sup = String.format("%02d", minutes);

                // Zero or negative running times give an empty string instead of "0:00".
                result = runningTime > 0 ? hours + ":" + sup : "";
            } else if ("Country".equals(name)) {
                Country country = Country.fromName(cursor.getString(cursor.getColumnIndex("country_name")));
                result = context.getString(country.nameResId);
            } else if ("Group".equals(name)) {
                String group = groupNames.get(cursor.getString(cursor.getColumnIndex("groups")));
                result = group == null ? "" : group;
            } else if ("Collection Number".equals(name)) {
                String collectionNum = cursor.getString(cursor.getColumnIndex("_collection_num"));

                // -1 stays in place when the text is null or not a number, so such values fail the
                // num > 0 check below.
                int num = -1;
                try {
                    num = Integer.parseInt(collectionNum);
                } catch (Exception e) {
                    //just skip
                }

                // Only positive numeric collection numbers are shown, prefixed with "#": "12"
                // gives "#12", while "0" or "abc" give "".
                if (!TextUtils.isEmpty(collectionNum) && num > 0) {
                    result = "#" + collectionNum;
                }
            } else if ("Notes".equals(name)) {
                result = cursor.getString(cursor.getColumnIndex("_notes"));
                // Line breaks are replaced by spaces so the text stays on one row. The same is
                // done for location and tags.
                result = result.replace("\n", " ");
            } else if ("Lent".equals(name)) {
                String to = cursor.getString(cursor.getColumnIndex("_lent_to"));
                // The due date is formatted only when a borrower name is present; an empty or null
                // name leaves the field empty.
                if (to != null && !to.equals("")) {
                    long time = cursor.getLong(cursor.getColumnIndex("_lent_due"));
                    Date date = new Date(time);
                    String due = dateFormat.format(date);
                    result = String.format(context.getString(R.string.lent_to_due), to, due);
                }
            } else if ("Location".equals(name)) {
                result = cursor.getString(cursor.getColumnIndex("_location"));
                result = result.replace("\n", " ");
            } else if ("Tags".equals(name)) {
                result = cursor.getString(cursor.getColumnIndex("_tags"));
                result = result.replace("\n", " ");
            }

            return result;
        }

        /**
         * Maps a separator token to the text placed between fields: "-" and "," get surrounding
         * spacing, and anything else becomes a single space.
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

    private interface Listener {
        void onOpen();

        void hide();
    }

    /**
     * One row of the collection list. Position is set at construction, and items holds the movies
     * grouped under this row.
     */
    public class CollectionItem {
        int position = 0;
        boolean expanded = false;
        public ArrayList<MovieRef> items = new ArrayList<>();
        CollectionItem(int p) {
            position = p;
        }
    }

    public class MovieRef {
        /**
         * -1 until set.
         */
        int index = -1;
    }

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

    public enum WallStyle {
        UNDEFINED("", false),
        /**
         * The second argument says whether the style uses a textured background. Only GLASS, GRAY
         * and WOODEN are textured.
         */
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
         * Labels are matched exactly. An unmatched or null label gives UNDEFINED; an empty label
         * also matches UNDEFINED through its own "" label.
         */
        public static WallStyle fromLabel(String label) {
            for (WallStyle style : WallStyle.values()) {
                if (TextUtils.equals(style.getLabel(), label)) {
                    return style;
                }
            }
            return UNDEFINED;
        }
    }

    public static enum ShelfTheme {
        UNDEFINED,
        GLASS,
        GRAY,
        WOODEN;

        /**
         * FLAT has no shelf theme and maps to UNDEFINED, as does UNDEFINED itself.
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

    private enum PendingAction {
        DO_NOTHING,
        LAUNCH_SEARCH_TITLE,
        LAUNCH_BARCODE_SCANNER;
    }
}
