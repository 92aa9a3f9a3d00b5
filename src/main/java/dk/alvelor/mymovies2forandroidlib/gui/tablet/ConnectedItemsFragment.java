/*
 * Shows the disc items connected to one TV series, parent disc or movie from the local database,
 * as a list whose rows are bound from a database cursor. onCreate reads which id was given,
 * onActivityCreated runs the matching query, and MovieRowAdapter binds each row's title, cover
 * thumbnail, lent badge, type icon and four text slots chosen in preferences. MovieGrouper decides
 * where group headers fall and builds the section index for the current sort option, though this
 * fragment turns headers off. Creation, resume and scrolling all call refreshAdapter, which drives
 * the adapter's cover loader. The fragment owns the cursor and closes it in onDestroy; a row click
 * opens that item's details screen.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AnimationFactory;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ShelfImageCache;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;
import app.util.AppUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConnectedItemsFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
	/**
	 * Filled from the fragment arguments in onCreate; an empty string means the id was not given.
	 * onActivityCreated checks the series id first, then the disc id, then the movie id.
	 */
	private String tvSeriesItemId = "";
	private String discItemId = "";
	private String movieItemId = "";
	/**
	 * When false, onActivityCreated runs no query, the cursor stays null and the adapter gets no
	 * rows.
	 */
	private boolean fromLocalDb = true;

	/**
	 * Opened in onActivityCreated and closed in onDestroy. It is the same cursor object the
	 * adapter reads, so the adapter moves it when it binds rows or returns items.
	 */
	private Cursor cursor = null;
	
	public ConnectedItemsFragment() {
		
	}
	
	@Override
	public int getTitleResId() {
		return R.string.connected_items;
	}
	
	@Override
	public ScreenType getSettingType() {
		return ScreenType.MOVIE_DETAILS_CONNECTED_ITEMS;
	}
	
	/**
	 * A CursorAdapter for the rows. It implements CoverCallback so refreshAdapter can start, pause
	 * and delay its cover loader, and it implements SectionIndexer on top of the grouper's section
	 * keys.
	 */
	private class MovieRowAdapter extends CursorAdapter implements CoverLoader.CoverCallback, SectionIndexer {
		/**
		 * Reused on every bind to test the lent-to column; only sizeCopied is read, so no String
		 * is built for the check.
		 */
		private final CharArrayBuffer lentToBuffer = new CharArrayBuffer(128);

		private Context context = null;
		/**
		 * Holds every thumbnail view that newView creates, so onStop can recycle all of their
		 * bitmaps at once.
		 */
		private ArrayList<ImageView> thumbViews = new ArrayList<ImageView>();
		private CoverLoader coverLoader = null;
		private DateFormat dateFormat = null;
		private MovieGrouper grouper;
		private boolean preferOriginalTitle;
		/**
		 * formatField looks up each id from the comma-separated genres column in genreNames, and
		 * the raw groups column value in groupNames.
		 */
		private HashMap<String, String> genreNames;
		private HashMap<String, String> groupNames;
		
		// cursor binding indexes
		private int idColumn = -1;
		private int is3DColumn = -1;
		private int titleColumn = -1;
		private int discItemTypeColumn = -1;
		/**
		 * The only column index compared with -1 before use; bindView passes an empty label when
		 * the cursor has no _type column.
		 */
		private int typeColumn = -1;
		private int originalTitleColumn;
		private int lentToColumn;
		private int collectionNumColumn;
		private int groupsColumn;
		private int genresColumn;
		private int productionYearColumn;
		private int editionColumn;
		private int countryColumn;
		private int releaseDateColumn;
		private int runningTimeColumn;
		private int notesColumn;
		private int lentToStatusColumn;
		private int lentDueColumn;
		private int locationColumn;
		private int tagsColumn;
		private int isLocalColumn;
		private int localIdColumn;
		private int isSerieColumn;		
		private int isBoxSetColumn;
		
		/**
		 * One entry per cursor position: 0 means not yet computed, 1 means the row starts a group
		 * and 2 means it does not. The cache matters because startsNewGroup moves the cursor to
		 * the previous row and back on every call.
		 */
		private int[] separatorCache;
		
		/**
		 * When set, it supplies per-item selection state that bindView uses to animate the
		 * selection mark; when null, the mark stays invisible.
		 */
		private TabletCollectionFragment collectionFragment = null;

		/**
		 * Each distinct holder that has been bound at least once; onStop clears it.
		 */
		private ArrayList<ViewHolder> boundHolders = new ArrayList<ViewHolder>();
		
		/**
		 * Preference labels naming the field shown in each of the four text slots. The plain set
		 * serves items that are neither movies nor TV series, the serie set serves TV series and
		 * the movie set serves movies. The movie set has no separators of its own, so movie rows
		 * use separator1 and separator2 unless is_serie is "1".
		 */
		private String upperRow1;
		private String upperRow2;
		private String lowerRow1;
		private String lowerRow2;
		private String separator1;
		private String separator2;
		private String serieUpperRow1;
		private String serieUpperRow2;
		private String serieLowerRow1;
		private String serieLowerRow2;
		private String serieSeparator1;
		private String serieSeparator2;
		private String movieUpperRow1;
		private String movieUpperRow2;
		private String movieLowerRow1;
		private String movieLowerRow2;
		
		public MovieRowAdapter(Context ctx, Cursor c,
				HashMap<String,String> genreNames, HashMap<String,String> groupNames,
				boolean showSeparators)
		{
			// setCursor must run before the first bindView, which reads separatorCache.length.
			// This fragment passes showSeparators false, so buildGroups is skipped and the section
			// keys stay empty.
			super(ctx, c);

			this.context = ctx;			
			this.grouper = new MovieGrouper(context, showSeparators);
			
			// Passing columns 1 and limit -1 records every cursor position over the whole cursor.
			if (showSeparators)
				this.grouper.buildGroups(c, 1, -1);
			
			this.preferOriginalTitle = 
					AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);			
			this.genreNames = genreNames;
			this.groupNames = groupNames;
			this.dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
			
			setCursor(c);
			
			// The cover loader decodes thumbnails at the list thumbnail size taken from dimension
			// resources.
			int coverItemDefaultWidth = (int)context.getResources().getDimension(R.dimen.list_item_thumb_image_width);
			int coverItemDefaultHeight = (int)context.getResources().getDimension(R.dimen.list_item_thumb_image_height);
						
			this.coverLoader = new CoverLoader(CoverLoader.CoverMode.COVER_FOR_LIST_MODE, context, coverItemDefaultWidth, coverItemDefaultHeight);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// The fragment closes the cursor in onDestroy, and a bind may still arrive after that.
			if (cursor == null || cursor.isClosed())
				return;
			
			// The cursor can hold more rows than when setCursor sized the cache. A new array is
			// all zeros, so every decision is recomputed lazily.
			if (cursor.getCount() > separatorCache.length)
				separatorCache = new int[cursor.getCount()];
			
			ViewHolder holder = (ViewHolder)view.getTag();
			
			boolean startsNewGroup = false;
			
			int pos = cursor.getPosition();
			
			// A cached 1 or 2 is used as is. A 0 calls the grouper once and stores the result, so
			// later binds of the same position do not walk the cursor again.
			switch (separatorCache[pos])
			{
			case 1:
				startsNewGroup = true;
				break;
			case 2:
				startsNewGroup = false;
				break;
				
			default:
				startsNewGroup = grouper.startsNewGroup(cursor);
				separatorCache[pos] = (startsNewGroup) ? 1 : 2;
			}
			
			// Shows the group key in the separator when the row starts a group and sets the
			// separator to GONE otherwise. With grouping disabled it is always GONE.
			grouper.bindField(cursor, holder.separatorText, startsNewGroup);
			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)holder.separatorText.getLayoutParams();
			// Row 0 gets no top margin on its separator; every other row gets the
			// full_cover_divider dimension as its top margin.
			float shift = (pos == 0) ? 0 : context.getResources().getDimension(R.dimen.full_cover_divider);
			lp.setMargins(0, (int)shift, 0, 0);
			
			holder.separatorText.setLayoutParams(lp);
			
			// Copies into the holder's own buffer and sets the text from the char array, so no
			// String is made for the title. The original title is used when that preference is on.
			cursor.copyStringToBuffer((preferOriginalTitle) ? originalTitleColumn : titleColumn, holder.titleBuffer);
			holder.titleText.setText(holder.titleBuffer.data, 0, holder.titleBuffer.sizeCopied);
						
			String isLocalStr = cursor.getString(isLocalColumn);
			// Local items are identified by local_id when is_local is "1", otherwise by _id. The
			// same id drives the cover load and the selection lookup.
			String itemId = cursor.getString(("1".equals(isLocalStr)) ? localIdColumn : idColumn);
			
			// The view is recycled, so it is hidden and the bitmap left from its previous row is
			// recycled before the new cover is requested.
			holder.thumbView.setVisibility(View.INVISIBLE);
			CoverBitmaps.recycleViewBitmap(holder.thumbView);
			
			this.coverLoader.load(holder.thumbView, itemId);

			cursor.copyStringToBuffer(lentToColumn, lentToBuffer);
			
			// The out badge is visible when the _lent_to column holds any text and GONE otherwise,
			// so it takes no room when the item is not lent.
			if (lentToBuffer.sizeCopied > 0) {
				holder.outBadge.setVisibility(View.VISIBLE);
			} else {
				String lentTo = cursor.getString(lentToStatusColumn);
				
				if (!TextUtils.isEmpty(lentTo)) {
					holder.outBadge.setVisibility(View.VISIBLE);
				} else {
					holder.outBadge.setVisibility(View.GONE);
				}
			}

			// Both the item kind and the disc type are derived from the same disc_item_type_id
			// value.
			MovieDatabase.ItemKind itemType =
					MovieDatabase.getInstance().parseItemType(cursor.getString(discItemTypeColumn));
			MovieDatabase.DiscType discType =
					MovieDatabase.getInstance().toDiscType(cursor.getString(discItemTypeColumn));
			
			boolean is3D = cursor.getInt(is3DColumn) != 0;
			
			MovieDatabase.MediaFormat boxType =
					MovieDatabase.MediaFormat.fromLabel((typeColumn != -1) ? cursor.getString(typeColumn) : "");

			// is_box_set is compared as the text "1", so a null or any other value means it is not
			// a box set.
			boolean isBoxSet = "1".equals(cursor.getString(isBoxSetColumn));
			
			// The type icon is picked from the combination of kind, 3D flag, box-set flag, box
			// format and disc type.
			ShelfImageCache.setTypeIcon(holder.diskTypeIcon, itemType, is3D, isBoxSet, boxType, discType);
			
			String isSerieStr = cursor.getString(isSerieColumn);
			boolean isSerie = "1".equals(isSerieStr);

			String row1;
			String row2;
			String row3;
			String row4;
			
			// The set of slot labels is chosen by item kind, and formatField turns each label into
			// text for this row.
			if (itemType == MovieDatabase.ItemKind.MOVIE) {
				row1 = formatField(movieUpperRow1, cursor);
				row2 = formatField(movieUpperRow2, cursor);
				row3 = formatField(movieLowerRow1, cursor);
				row4 = formatField(movieLowerRow2, cursor);
			} else if (itemType == MovieDatabase.ItemKind.TV_SERIES) {
				row1 = formatField(serieUpperRow1, cursor);
				row2 = formatField(serieUpperRow2, cursor);
				row3 = formatField(serieLowerRow1, cursor);
				row4 = formatField(serieLowerRow2, cursor);
			} else {
				row1 = formatField(upperRow1, cursor);
				row2 = formatField(upperRow2, cursor);
				row3 = formatField(lowerRow1, cursor);
				row4 = formatField(lowerRow2, cursor);
			}
			
			// formatField can return null, for example when a text column is null, so each row
			// text is normalized to "" before its length is tested.
			if (TextUtils.isEmpty(row1))
				row1 = "";

			if (TextUtils.isEmpty(row2))
				row2 = "";
			
			if (TextUtils.isEmpty(row3))
				row3 = "";
			
			if (TextUtils.isEmpty(row4))
				row4 = "";
			
			// the separator closes the first text; the second value has its own view
			holder.collectionNumText.setText(row1 + (row1.length() > 0 && row2.length() > 0 ? 
					separatorFor(isSerie ? serieSeparator1 : separator1) : ""));
			
			holder.groupText.setText(row2);
			
			// The lower pair follows the same rule. With row3 "1999", row4 "Drama" and separator
			// "-", the views show "1999 - " and "Drama". If either text is empty, no separator is
			// added.
			holder.productionYearText.setText(row3 + (row3.length() > 0 && row4.length() > 0 ? 
					separatorFor(isSerie ? serieSeparator2 : separator2) : ""));
			
			holder.genresText.setText(row4);
			
			// Records which item this recycled view now shows.
			holder.itemId = itemId;
			
			// init selection mark
			holder.selectionMark.setVisibility(View.INVISIBLE);
			
            // There are four cases. Selected and active pops the mark in and clears active, so the
            // pop plays once. Selected and not active scales it in. Not selected but visible
            // scales it out and clears visible. Not selected and not active hides it at once. Not
            // selected, active and not visible keeps only the INVISIBLE set above.
            if (collectionFragment != null) {
            	TabletCollectionFragment.ItemSelection itemState = collectionFragment.getItemState(itemId);
            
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
			
			// contains is a linear scan that keeps each holder in the list once.
			if (!boundHolders.contains(holder))
				boundHolders.add(holder);
		}

		@Override
		public void onStop() {		
			// Recycles every thumbnail bitmap, then drops the list, then releases the cover loader
			// and forgets the bound holders.
			if (thumbViews != null) {
				for (ImageView iv : thumbViews) {					
					CoverBitmaps.recycleViewBitmap(iv);
				}
				
				thumbViews.clear();
				thumbViews = null;
			}
			
			if (coverLoader != null)
				coverLoader.release();
			
			if (boundHolders != null)
				boundHolders.clear();
		}

		@Override
		public void onFinish() {	
			// Lets the cover loader's worker continue after a pause.
			if (coverLoader != null)
				coverLoader.resumeWorker();
		}
		
		/**
		 * Reads which field each slot shows. Defaults give the plain and movie rows "#collection
		 * number", group, year and genres, and give series rows collection number, group and
		 * genres. A label must match a string tested in formatField; any other label shows
		 * nothing.
		 */
		public void loadLabels()
		{
			SharedPreferences preferences =
					AppSettings.getInstance().getPreferences();

			upperRow1 = preferences.getString("UpperRow1", "Collection Number");
			separator1 = preferences.getString("Separator1", "None");
			upperRow2 = preferences.getString("UpperRow2", "Group");
			lowerRow1 = preferences.getString("LowerRow1", "Year");
			separator2 = preferences.getString("Separator2", "None");
			lowerRow2 = preferences.getString("LowerRow2", "Genres");
			
			serieUpperRow1 = preferences.getString("SerieUpperRow1", "Collection Number");
			serieSeparator1 = preferences.getString("SerieSeparator1", "None");
			serieUpperRow2 = preferences.getString("SerieUpperRow2", "Group");
			serieLowerRow1 = preferences.getString("SerieLowerRow1", "Genres");
			serieSeparator2 = preferences.getString("SerieSeparator2", "None");
			serieLowerRow2 = preferences.getString("SerieLowerRow2", "None");

			movieUpperRow1 = preferences.getString("MovieUpperRow1", "Collection Number");
			movieUpperRow2 = preferences.getString("MovieUpperRow2", "Group");
			movieLowerRow1 = preferences.getString("MovieLowerRow1", "Year");
			movieLowerRow2 = preferences.getString("MovieLowerRow2", "Genres");
		}

		@Override
		public int getPositionForSection(int section) {
			// Returns the first recorded position of the section's group. A section past the end
			// is clamped to the last key: with keys [A, B], section 5 returns the first position
			// of B. With no groups it returns 0.
			if (grouper.getSectionKeys().size() == 0 || grouper.getGroupPositions().size() == 0)
				return 0;
			
			if (grouper.getSectionKeys().size() <= section) {				
				String key = grouper.getSectionKeys().get(grouper.getSectionKeys().size() - 1);
				
				return grouper.getGroupPositions().get(key).get(0);
			} else{
				String key = grouper.getSectionKeys().get(section);
				
				return grouper.getGroupPositions().get(key).get(0);
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			if (grouper.getSectionKeys().size() == 0 || grouper.getGroupPositions().size() == 0)
				return 0;

			// Scans each group's position list until one contains the position, so the cost grows
			// with the number of rows. A position found in no group maps to section 0.
			Iterator<Map.Entry<String, ArrayList<Integer>>> it = grouper.getGroupPositions().entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry<String, ArrayList<Integer>> entry = it.next();
				
				if (entry.getValue().contains(position)) {
					return grouper.getSectionKeys().indexOf(entry.getKey());
				}
			}
			
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Section keys are listed in the order their groups first appeared in the cursor.
			return grouper.getSectionKeys().toArray();
		}

		@Override
		public View newView(Context ctx, Cursor c, ViewGroup parent)
		{
			// Inflates the row and caches its child views in a ViewHolder stored as the view's
			// tag, so bindView does no view lookups. It also attaches the shared touch listener
			// and records the thumbnail view for onStop.
			LayoutInflater vi = LayoutInflater.from(ctx);
			View v = vi.inflate(R.layout.movie_row, parent, false);

			ViewHolder holder = new ViewHolder();
			
			holder.separatorText = (TextView)v.findViewById(R.id.separator);
			holder.titleText = (TextView)v.findViewById(com.facebook.R.id.title);
			holder.thumbView = (ImageView)v.findViewById(R.id.thumb);
			holder.outBadge = (View)v.findViewById(R.id.out);
			holder.diskTypeIcon = (ImageView)v.findViewById(R.id.disk_type);
			
			holder.collectionNumText = (TextView)v.findViewById(R.id.collection_num);
			holder.groupText = (TextView)v.findViewById(R.id.group);
			holder.genresText = (TextView)v.findViewById(R.id.genres);
			holder.productionYearText = (TextView)v.findViewById(R.id.production_year);

			holder.selectionMark = (ImageView)v.findViewById(R.id.selection_mark);
			holder.shadow = (View)v.findViewById(R.id.item_shadow);
			holder.pressedShadow = (View)v.findViewById(R.id.item_pressed_shadow);
			holder.pressedTopShift = (View)v.findViewById(R.id.item_pressed_top_shift);
						
			v.setOnTouchListener(touchListener);
			
			v.setTag(holder);
			
			thumbViews.add(holder.thumbView);
			
			return v;
		}

		@Override
		public void onStart() {
			// Puts the cover loader into its deferred state; refreshAdapter calls this first.
			if (coverLoader != null)
				coverLoader.defer();
		}

		@Override
		public void onPauseLoading() {
			// Pauses the cover loader's worker.
			if (coverLoader != null)
				coverLoader.pauseWorker();
		}

		private void bindColumns(Cursor c) {
			// getColumnIndex returns -1 for a column the cursor lacks, so fields read from a
			// missing column fail only when they are read.
			idColumn = c.getColumnIndex("_id");
			titleColumn = c.getColumnIndex("title");	
			originalTitleColumn = c.getColumnIndex("original_title");	
			lentToColumn = c.getColumnIndex("_lent_to");
			discItemTypeColumn = c.getColumnIndex("disc_item_type_id");
			typeColumn = c.getColumnIndex("_type");
			collectionNumColumn = c.getColumnIndex("_collection_num");
			groupsColumn = c.getColumnIndex("groups");
			is3DColumn = c.getColumnIndex("is3D");
			
			genresColumn = c.getColumnIndex("all_genres");

			// Uses all_genres when the cursor has it, otherwise genres.
			if (genresColumn == -1)
				genresColumn = c.getColumnIndex("genres");

			productionYearColumn = c.getColumnIndex("production_year");
			editionColumn = c.getColumnIndex("edition");
			notesColumn = c.getColumnIndex("_notes");
			countryColumn = c.getColumnIndex("country_name");
			releaseDateColumn = c.getColumnIndex("release_date");
			runningTimeColumn = c.getColumnIndex("running_time");
			// Reads the same _lent_to column as lentToColumn; bindView reads it through getString.
			lentToStatusColumn = c.getColumnIndex("_lent_to");
			lentDueColumn = c.getColumnIndex("_lent_due");
			locationColumn = c.getColumnIndex("_location");
			tagsColumn = c.getColumnIndex("_tags");
			isLocalColumn = c.getColumnIndex("is_local");
			localIdColumn = c.getColumnIndex("local_id");
			isSerieColumn = c.getColumnIndex("is_serie");
			isBoxSetColumn = c.getColumnIndex("is_box_set");
		}
		
		@Override
		public void onDelay(int delayMs) {
			// Suspends the cover loader for delayMs milliseconds; refreshAdapter passes 500.
			if (coverLoader != null)
				coverLoader.suspendFor(delayMs);
		}

		private void setCursor(Cursor c) {
			// A null or closed cursor leaves separatorCache null, and the column indexes and
			// labels are not loaded.
			if (c == null || c.isClosed()) {
				separatorCache = null;
				return;
			}
			
			separatorCache = new int[c.getCount()];
			
			bindColumns(c);

			loadLabels();
		}

		private String formatField(String field, Cursor c) {			
			// Maps a slot label to text for the current row. Worked cases: Running Time 135 gives
			// "2:15" and 65 gives "1:05"; Year "1900" or "0" gives ""; Collection Number "42"
			// gives "#42" and null gives ""; a release date of 0 gives "".
			if ("None".equals(field))
				return "";

			if ("Edition".equals(field)) {
				return c.getString(editionColumn);
			} else if ("Release Date".equals(field)) {
				long releaseDate = c.getLong(releaseDateColumn);
				String releaseDateString = "";

				if (releaseDate != 0) {
					Date origDate = new Date(releaseDate);
					releaseDateString = dateFormat.format(origDate);
				}

				return releaseDateString;
			} else if ("Year".equals(field)) {
				String productionYear = c.getString(productionYearColumn);

				if ("1900".equals(productionYear) || "0".equals(productionYear))
					productionYear = "";
				
				return productionYear;
			} else if ("Genres".equals(field)) {
				// Genre ids are split on ", " and each is looked up in genreNames; an id missing
				// from the map appends "null". The check below turns only the whole result "null"
				// into "", which is the case of a single unmapped id.
				String genres = c.getString(genresColumn);

				StringBuilder sb = new StringBuilder();

				if (genres != null) {

					String[] genreIds = genres.split(", ");

					boolean isFirst = true;

					for (String g : genreIds) {
						String genreName = genreNames.get(g);

						if (isFirst)
							isFirst = false;
						else
							sb.append(", ");

						sb.append(genreName);
					}
				}

				return (!sb.toString().equals("null")) ? sb.toString() : "";
			} else if ("Running Time".equals(field)) {
				int runningTime = c.getInt(runningTimeColumn);
				int hours = runningTime / 60;
				int minutes = runningTime % 60;

				// Minutes are zero-padded to two digits, and a running time of zero or less gives
				// "".
				return ((runningTime > 0) ? hours + ":" + String.format("%02d", minutes) : "");
			} else if ("Country".equals(field)) {
				// The stored country name is mapped to a Country and shown through its localized
				// string resource.
				MovieDatabase.Country country = MovieDatabase.Country.fromName(c.getString(countryColumn));

				return context.getString(country.nameResId);
			} else if ("Group".equals(field)) {
				String groups = groupNames.get(c.getString(groupsColumn));

				if (groups == null)
					groups = "";

				return groups;
			} else if ("Collection Number".equals(field)) {
				String collectionNumber = c.getString(collectionNumColumn);

				if (collectionNumber != null)
					collectionNumber = "#" + collectionNumber;

				return (collectionNumber != null) ? collectionNumber.toString() : "";
			} else if ("Notes".equals(field)) {
				// Newlines in notes, location and tags are replaced by spaces so each value stays
				// on one line.
				return c.getString(notesColumn).replace("\n", " ");
			} else if ("Lent".equals(field)) {
				String lentTo = c.getString(lentToStatusColumn);

				if (lentTo == null || lentTo.equals(""))
					return "";

				long lentDueInMillis = c.getLong(lentDueColumn);
				Date origDate = new Date(lentDueInMillis);
				String lentDue = dateFormat.format(origDate);

				// Formats the lent_to_due string with the borrower and the due date in the long
				// date format.
				return String.format(context.getString(R.string.lent_to_due), lentTo, lentDue);
			} else if ("Location".equals(field)) {
				return c.getString(locationColumn).replace("\n", " ");
			} else if ("Tags".equals(field)) {
				return c.getString(tagsColumn).replace("\n", " ");
			}
			
			return "";
		}

		private View.OnTouchListener touchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
                // Shows the pressed shadow while the finger is down or moving, and the normal
                // shadow on any other action, such as up or cancel. Returning false leaves the
                // event to the list, so item clicks still work.
                if (view.getTag() != null && view.getTag() instanceof ViewHolder) {					
                    ViewHolder holder = (ViewHolder)view.getTag();
                    
                    if ((holder.pressedShadow != null) && (holder.shadow != null)) {
	                    if ((event.getAction() == MotionEvent.ACTION_DOWN) || 
	                    		(event.getAction() == MotionEvent.ACTION_MOVE))
	                    {
	                    	showPressedShadow(holder);
	                    } else {
	                    	showNormalShadow(holder);
	                    }
                    }
                }
                
                return false;
			}
        };

        /**
         * The normal and pressed shadow states are exclusive: each one shows its own views and
         * hides the other's.
         */
        private void showNormalShadow(ViewHolder holder) {
        	holder.pressedShadow.setVisibility(View.GONE);
        	holder.pressedTopShift.setVisibility(View.GONE);
        	holder.shadow.setVisibility(View.VISIBLE);
        }
        
        private void showPressedShadow(ViewHolder holder) {
        	holder.pressedShadow.setVisibility(View.VISIBLE);
        	holder.pressedTopShift.setVisibility(View.VISIBLE);
        	holder.shadow.setVisibility(View.GONE);
        }

		private String separatorFor(String separator) {
			// A "-" gives " - " and a "," gives ", "; any other value, including "None", gives a
			// single space. The result is only added when both texts it joins are non-empty.
			if ("-".equals(separator)) {
				return " - ";
			} else if (",".equals(separator)) {
				return ", ";
			}
			
			return " ";
		}

		/**
		 * Cached per inflated row. Each holder has its own title buffer, so rows never share title
		 * storage.
		 */
		private class ViewHolder {
			public TextView separatorText;
			public TextView titleText;
			public ImageView thumbView;
			public View outBadge;
			public ImageView diskTypeIcon;
			public TextView collectionNumText;
			public TextView groupText;
			public TextView genresText;
			public TextView productionYearText;
			public String itemId;
			public CharArrayBuffer titleBuffer = new CharArrayBuffer(128);
			public ImageView selectionMark = null;
			public View shadow = null;
			public View pressedShadow = null;
			public View pressedTopShift = null;
		}
	}

	/**
	 * Decides where group headers fall for the sort option saved in app preferences, gives each
	 * group its label and records the section keys and group positions used by the adapter's
	 * section index.
	 */
	private class MovieGrouper {
		/**
		 * Receives the previous row's title chars during the title comparison, so no String is
		 * built for that row.
		 */
		private final CharArrayBuffer previousBuffer = new CharArrayBuffer(128);

		/**
		 * Read once in the constructor, so a sort change is seen only by a new grouper.
		 */
		private MovieDatabase.SortOption sortType = MovieDatabase.SortOption.UNDEFINED;
		private HashMap<String, ArrayList<Integer>> groupPositions = new HashMap<String, ArrayList<Integer>>();
		private ArrayList<String> sectionKeys = new ArrayList<String>();
		private Context context;
		/**
		 * When false, startsNewGroup always returns false, so no header is shown and buildGroups
		 * creates no keys.
		 */
		private boolean enabled;
		private boolean dontUseSortTitle;
		private boolean preferOriginalTitle;

		public MovieGrouper(Context ctx, boolean enabled)
		{
			this.context = ctx;
			this.enabled = enabled;

			this.sortType = MovieDatabase.SortOption.fromId(AppSettings.getInstance().getAppPreferences()
					.getInt("sort_item_position", AppSettings.defaultSortField.id));
			this.dontUseSortTitle =
					AppSettings.getInstance().getPreferences().getBoolean("DontUseSortTitleSetting", false);
			this.preferOriginalTitle =
					AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);

			String[] monthNames = new String[] {
					ctx.getString(R.string.January),
					ctx.getString(R.string.February),
					ctx.getString(R.string.March),
					ctx.getString(R.string.April),
					ctx.getString(R.string.May),
					ctx.getString(R.string.June),
					ctx.getString(R.string.July),
					ctx.getString(R.string.August),
					ctx.getString(R.string.September),
					ctx.getString(R.string.October),
					ctx.getString(R.string.November),
					ctx.getString(R.string.December) }.clone();
		}

		// columns == 1 records every cursor position; otherwise items are packed into rows of that size
		public void buildGroups(Cursor cursor, int columns, int limit)
		{
			// An empty, closed or null cursor returns early, before the old keys are cleared.
			if (cursor == null || cursor.isClosed() || cursor.getCount() == 0)
				return;

			int index = 0;
			// A limit of zero or less means the whole cursor.
			boolean limited = limit > 0;
			int count = limited ? Math.min(cursor.getCount(), limit) : cursor.getCount();
			// The caller's cursor position is restored at the end, since building walks every row.
			int savedPosition = cursor.getPosition();

			sectionKeys.clear();
			groupPositions.clear();

			String key = "";

			// Grid mode counts rows rather than positions, and each group starts a new row. With 3
			// columns, a group A of 4 items followed by a group B of 2 records A as rows [0, 1]
			// and B as row [2].
			if (columns != 1) {
				cursor.moveToPosition(0);

				ArrayList<Row> rows = new ArrayList<Row>();
				Row row = null;

				do {
					Cell cell = new Cell();

					if (startsNewGroup(cursor)) {
						if (row != null)
							rows.add(row);

						row = new Row(columns);
						key = getGroupKey(cursor);
						sectionKeys.add(key);
						groupPositions.put(key, new ArrayList<Integer>());
						groupPositions.get(key).add(index);
						// index counts the rows started so far, so it is the row number the next
						// group position refers to.
						index++;
					} else if (row == null) {
						row = new Row(columns);

						if (groupPositions.containsKey(key))
							groupPositions.get(key).add(index);

						index++;
					}

					if (row.freeSlots > 0) {
						row.cells.add(cell);
						row.freeSlots--;
					} else {
						rows.add(row);
						row = new Row(columns);
						row.cells.add(cell);
						row.freeSlots--;

						if (groupPositions.containsKey(key))
							groupPositions.get(key).add(index);

						index++;
					}

					if (!cursor.moveToNext()) {
						rows.add(row);
						break;
					}
				} while (!limited || --count > 0);
			} else {
				// List mode adds each cursor position to the current group's list. With grouping
				// disabled no key is made, so nothing is recorded.
				for (; index < count; index++) {
					cursor.moveToPosition(index);

					if (startsNewGroup(cursor)) {
						key = getGroupKey(cursor);
						sectionKeys.add(key);
						groupPositions.put(key, new ArrayList<Integer>());
					}

					if (groupPositions.containsKey(key))
						groupPositions.get(key).add(cursor.getPosition());
				}
			}

			cursor.moveToPosition(savedPosition);
		}

		public HashMap<String, ArrayList<Integer>> getGroupPositions() {
			return groupPositions;
		}

		/**
		 * Builds the header label for the current row from the active sort option. Sort options
		 * with no case here return "".
		 */
		private String getGroupKey(Cursor cursor)
		{
			String key = "";

			if (cursor == null || cursor.isClosed())
				return key;

			switch (sortType)
			{
			case TITLE:
			{
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String sortTitle = cursor.getString(cursor.getColumnIndex("sort_title"));
				String originalTitle = cursor.getString(cursor.getColumnIndex("original_title"));

				String normalizedTitle = AppUtils.normalizeTitle(title);
				String normalizedSortTitle = AppUtils.normalizeTitle(sortTitle);
				String keyTitle = AppUtils.normalizeTitle(originalTitle);

				String fallback = !TextUtils.isEmpty(normalizedSortTitle) ? normalizedSortTitle
						: !TextUtils.isEmpty(normalizedTitle) ? normalizedTitle : " ";

				if (preferOriginalTitle) {
					if (TextUtils.isEmpty(keyTitle))
						keyTitle = fallback;
				} else if (dontUseSortTitle ? !TextUtils.isEmpty(normalizedTitle) : TextUtils.isEmpty(normalizedSortTitle)) {
					keyTitle = normalizedTitle;
				} else {
					keyTitle = fallback;
				}

				key = (keyTitle != null && keyTitle.length() > 0) ? keyTitle.substring(0, 1).toUpperCase()
						: context.getString(R.string.not_specified);

				if (!Character.isLetter(key.charAt(0)))
					key = "#";
				break;
			}
			case COLLECTION_NUM:
			{
				int collectionNum = cursor.getInt(cursor.getColumnIndex("_collection_num"));

				if (collectionNum == 0) {
					key = context.getString(R.string.not_specified);
					break;
				}

				int tens = collectionNum / 10;
				int from = tens * 10;

				if (from == 0)
					from = from + 1;

				int to = (tens + 1) * 10 - 1;

				key = String.format(context.getString(R.string.x_to_y), String.valueOf(from), String.valueOf(to));
				break;
			}
			case RATING:
			{
				// The stored rating is rounded and halved, one filled star per whole point and an
				// outline star for a half. A stored 7 gives 3.5, shown as three filled stars and
				// one outline; 7.6 rounds to 8 and gives 4.0, four filled stars.
				double rating = Math.round(cursor.getDouble(cursor.getColumnIndex("rating"))) / 2.0F;

				if (rating <= 0.0) {
					key = context.getString(R.string.not_assigned);
					break;
				}

				StringBuilder sb = new StringBuilder();

				for (; rating >= 1.0; rating -= 1.0)
					sb.append("\u2605");

				if (rating > 0.0)
					sb.append("\u2606");

				key = sb.toString();
				break;
			}
			case PRODUCTION_YEAR:
				key = cursor.getString(cursor.getColumnIndex("production_year"));

				// 1900, 0 and 10000 all mean no year.
				if (key.equals("1900") || key.equals("0") || key.equals("10000"))
					key = context.getString(R.string.not_assigned);
				break;
			case RUNNING_TIME:
			{
				int runningTime = cursor.getInt(cursor.getColumnIndex("running_time"));

				// Minutes are not zero-padded here, so 65 gives "1:5".
				if (runningTime > 0)
					key = runningTime / 60 + ":" + runningTime % 60;
				else
					key = context.getString(R.string.not_specified);
				break;
			}
			case PARENTAL_RATING:
			{
				int parentalRating = cursor.getInt(cursor.getColumnIndex("parental_rating"));
				boolean isSerie = cursor.getInt(cursor.getColumnIndex("is_serie")) == 1;

				if (parentalRating == -1 || parentalRating == 10000) {
					key = context.getString(R.string.not_specified);
					break;
				}

				if (parentalRating == 0) {
					key = context.getString(R.string.unrated);
					break;
				}

				String countryName = cursor.getString(cursor.getColumnIndex("country_name"));
				String countryKey;

				if (countryName != null)
					countryKey = countryName.replaceAll("[ ,\\-./]", "");
				else
					countryKey = "Neutral";

				int identifier;

				if (isSerie) {
					identifier = context.getResources().getIdentifier(
							"serie_parent_rating_" + countryKey + parentalRating, "string", context.getPackageName());

					if (identifier == 0)
						identifier = context.getResources().getIdentifier(
								"serie_parent_rating_Default" + parentalRating, "string", context.getPackageName());
				} else {
					identifier = context.getResources().getIdentifier(
							"parent_rating_" + countryKey + parentalRating, "string", context.getPackageName());

					if (identifier == 0)
						identifier = context.getResources().getIdentifier(
								"parent_rating_Default" + parentalRating, "string", context.getPackageName());
				}

				key = context.getString(identifier) + " ("
						+ cursor.getString(cursor.getColumnIndex("country_name")) + ")";
				break;
			}
			case RELEASE_DATE:
			{
				long releaseDate = cursor.getLong(cursor.getColumnIndex("release_date"));

				// 0 and 4102434000000L both mean no date
				if (releaseDate != 0L && releaseDate != 4102434000000L)
					key = AppUtils.formatDateLabel(context, releaseDate);
				else
					key = context.getString(R.string.not_specified);
				break;
			}
			case ADDED_DATE:
				// Added dates have no placeholder check; every value is formatted.
				key = AppUtils.formatDateLabel(context, cursor.getLong(cursor.getColumnIndex("_added_date")));
				break;
			case WATCHED_DATE:
				key = watchedLabel(cursor.getLong(cursor.getColumnIndex("watched_date")));
				break;
			case GENRES:
				// A null, empty or "zzzzzzzzzz" value becomes "not specified"; the same rule is
				// used for category, director, country, media type and studio.
				key = cursor.getString(cursor.getColumnIndex("localized_genre"));

				if (key == null || key.length() == 0 || "zzzzzzzzzz".equals(key))
					key = context.getString(R.string.not_specified);
				break;
			case CATEGORY:
				key = cursor.getString(cursor.getColumnIndex("category"));

				if (key == null || key.length() == 0 || "zzzzzzzzzz".equals(key))
					key = context.getString(R.string.not_specified);
				break;
			case DIRECTOR:
				key = cursor.getString(cursor.getColumnIndex("director"));

				if (key == null || key.length() == 0 || "zzzzzzzzzz".equals(key))
					key = context.getString(R.string.not_specified);
				break;
			case DISC_TYPE:
				// Type ids 1, 2, 3, 4, 10 and 11 map to labels; any other id leaves the key "".
				switch (cursor.getInt(cursor.getColumnIndex("disc_item_type_id")))
				{
				case 1:
					key = context.getString(R.string.type_dvd);
					break;
				case 2:
					key = context.getString(R.string.type_hd_dvd);
					break;
				case 3:
					key = context.getString(R.string.type_blu_ray);
					break;
				case 4:
					key = context.getString(R.string.type_4k_ultra_hd);
					break;
				case 10:
					key = context.getString(R.string.TVSerie);
					break;
				case 11:
					key = context.getString(R.string.MovieTitle);
					break;
				default:
					break;
				}
				break;
			case GROUPS:
				// The localized group name is used as is, with no empty check.
				key = cursor.getString(cursor.getColumnIndex("localized_group"));
				break;
			case COUNTRY:
				key = cursor.getString(cursor.getColumnIndex("localized_country"));

				if (key == null || key.length() == 0 || "zzzzzzzzzz".equals(key))
					key = context.getString(R.string.not_specified);
				break;
			case MEDIA_TYPES:
				key = cursor.getString(cursor.getColumnIndex("localized_media_type"));

				if (key == null || key.length() == 0 || "zzzzzzzzzz".equals(key))
					key = context.getString(R.string.not_specified);
				break;
			case STUDIOS:
				key = cursor.getString(cursor.getColumnIndex("studio"));

				if (key == null || key.length() == 0 || "zzzzzzzzzz".equals(key))
					key = context.getString(R.string.not_specified);
				break;
			default:
				break;
			}

			return key;
		}

		public ArrayList<String> getSectionKeys() {
			return sectionKeys;
		}

		public void bindField(Cursor cursor, TextView view, boolean show)
		{
			// Shows the group key in the given view when show is true and sets the view to GONE
			// otherwise.
			if (cursor == null || cursor.isClosed())
				return;

			if (show) {
				view.setText(getGroupKey(cursor));
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}

		public boolean startsNewGroup(Cursor cursor)
		{
			int position = -1;

			try {
				if (cursor == null || cursor.isClosed())
					return false;

				position = cursor.getPosition();
				boolean newGroup;

				if (position == 0) {
					newGroup = true;
				} else {
					switch (sortType)
					{
					case TITLE:
					{
						// The column is chosen from the current row's values, and the same column
						// is read from the previous row. A new group starts when the first chars
						// differ and at least one is a letter, so "Alien" then "Brazil" splits,
						// while "12 Monkeys" then "2001" stays in one "#" group.
						int columnIndex = cursor.getColumnIndex("sort_title");
						String title = cursor.getString(cursor.getColumnIndex("title"));
						String sortTitle = cursor.getString(cursor.getColumnIndex("sort_title"));
						String originalTitle = cursor.getString(cursor.getColumnIndex("original_title"));

						if (preferOriginalTitle) {
							if (!TextUtils.isEmpty(originalTitle))
								columnIndex = cursor.getColumnIndex("original_title");
						} else if (dontUseSortTitle) {
							if (!TextUtils.isEmpty(title))
								columnIndex = cursor.getColumnIndex("title");
						} else if (TextUtils.isEmpty(sortTitle)) {
							columnIndex = cursor.getColumnIndex("title");
						}

						String current = AppUtils.normalizeTitle(cursor.getString(columnIndex));

						if (TextUtils.isEmpty(current))
							current = " ";

						cursor.moveToPosition(position - 1);
						cursor.copyStringToBuffer(columnIndex, previousBuffer);

						if (previousBuffer.sizeCopied > 0 && current.length() > 0) {
							char previousChar = Character.toUpperCase(previousBuffer.data[0]);
							char currentChar = Character.toUpperCase(current.charAt(0));

							newGroup = previousChar != currentChar
									&& (Character.isLetter(previousChar) && !Character.isLetter(currentChar)
									|| !Character.isLetter(previousChar) && Character.isLetter(currentChar)
									|| Character.isLetter(previousChar) && Character.isLetter(currentChar));
						} else {
							newGroup = false;
						}

						cursor.moveToPosition(position);
						break;
					}
					case COLLECTION_NUM:
					{
						int current = cursor.getInt(cursor.getColumnIndex("_collection_num"));
						cursor.moveToPosition(position - 1);
						int previous = cursor.getInt(cursor.getColumnIndex("_collection_num"));
						// Groups by tens, plus a split between 0 and any other value. For 5 after
						// 0, both fall in the same tens bucket, but 0 has its own label, so a
						// group starts.
						newGroup = current / 10 * 10 != previous / 10 * 10
								|| current != previous && (current == 0 || previous == 0);
						cursor.moveToPosition(position);
						break;
					}
					case RATING:
					{
						double current = Math.round(cursor.getDouble(cursor.getColumnIndex("rating"))) / 2.0F;
						cursor.moveToPosition(position - 1);
						double previous = Math.round(cursor.getDouble(cursor.getColumnIndex("rating"))) / 2.0F;
						// Compares halved, rounded ratings, with values of zero or less all
						// counted as 0.
						newGroup = (current <= 0.0 ? 0.0 : current) != (previous <= 0.0 ? 0.0 : previous);
						cursor.moveToPosition(position);
						break;
					}
					case PRODUCTION_YEAR:
					{
						String year = cursor.getString(cursor.getColumnIndex("production_year"));
						String current = (year == null || year.equals("1900") || year.equals("0"))
								? context.getString(R.string.not_assigned) : year;
						cursor.moveToPosition(position - 1);
						String previousYear = cursor.getString(cursor.getColumnIndex("production_year"));
						newGroup = !current.equals((previousYear.equals("1900") || previousYear.equals("0"))
								? context.getString(R.string.not_assigned) : previousYear);
						cursor.moveToPosition(position);
						break;
					}
					case RUNNING_TIME:
					{
						int current = cursor.getInt(cursor.getColumnIndex("running_time"));
						cursor.moveToPosition(position - 1);
						int previous = cursor.getInt(cursor.getColumnIndex("running_time"));
						// Groups running times in 10-minute buckets: 95 and 99 stay together and
						// 100 starts a group.
						newGroup = current / 10 * 10 != previous / 10 * 10;
						cursor.moveToPosition(position);
						break;
					}
					case PARENTAL_RATING:
					{
						int current = cursor.getInt(cursor.getColumnIndex("parental_rating"));
						String currentCountry = cursor.getString(cursor.getColumnIndex("country_name"));
						boolean currentIsSerie = cursor.getInt(cursor.getColumnIndex("is_serie")) == 1;
						cursor.moveToPosition(position - 1);
						int previous = cursor.getInt(cursor.getColumnIndex("parental_rating"));
						String previousCountry = cursor.getString(cursor.getColumnIndex("country_name"));
						boolean previousIsSerie = cursor.getInt(cursor.getColumnIndex("is_serie")) == 1;
						// A group starts when the rating differs. For rated items, a change of
						// country or of the series flag also starts one.
						newGroup = current != previous
								|| currentCountry != null && previousCountry != null
										&& !currentCountry.equals(previousCountry) && current > 0
								|| currentIsSerie != previousIsSerie && current > 0;
						cursor.moveToPosition(position);
						break;
					}
					case RELEASE_DATE:
					{
						// Comparing the formatted labels groups together all dates that share a
						// label.
						String current = AppUtils.formatDateLabel(context, cursor.getLong(cursor.getColumnIndex("release_date")));
						cursor.moveToPosition(position - 1);
						newGroup = !current.equals(AppUtils.formatDateLabel(context,
								cursor.getLong(cursor.getColumnIndex("release_date"))));
						cursor.moveToPosition(position);
						break;
					}
					case ADDED_DATE:
					{
						String current = AppUtils.formatDateLabel(context, cursor.getLong(cursor.getColumnIndex("_added_date")));
						cursor.moveToPosition(position - 1);
						newGroup = !current.equals(AppUtils.formatDateLabel(context,
								cursor.getLong(cursor.getColumnIndex("_added_date"))));
						cursor.moveToPosition(position);
						break;
					}
					case WATCHED_DATE:
					{
						String current = watchedLabel(cursor.getLong(cursor.getColumnIndex("watched_date")));
						cursor.moveToPosition(position - 1);
						newGroup = !current.equals(watchedLabel(cursor.getLong(cursor.getColumnIndex("watched_date"))));
						cursor.moveToPosition(position);
						break;
					}
					// The text sort columns use a null-aware compare of the raw value.
					case GENRES:
						newGroup = differsFromPrevious(cursor, position, "localized_genre");
						break;
					case CATEGORY:
						newGroup = differsFromPrevious(cursor, position, "category");
						break;
					case DIRECTOR:
						newGroup = differsFromPrevious(cursor, position, "director");
						break;
					case DISC_TYPE:
					{
						int current = cursor.getInt(cursor.getColumnIndex("disc_item_type_id"));
						cursor.moveToPosition(position - 1);
						newGroup = current != cursor.getInt(cursor.getColumnIndex("disc_item_type_id"));
						cursor.moveToPosition(position);
						break;
					}
					case GROUPS:
						newGroup = differsFromPrevious(cursor, position, "localized_group");
						break;
					case COUNTRY:
						newGroup = differsFromPrevious(cursor, position, "localized_country");
						break;
					case MEDIA_TYPES:
						newGroup = differsFromPrevious(cursor, position, "localized_media_type");
						break;
					case STUDIOS:
						newGroup = differsFromPrevious(cursor, position, "studio");
						break;
					default:
						newGroup = false;
						break;
					}
				}

				// The rows are compared even when grouping is disabled; enabled only gates the
				// result.
				return enabled && newGroup;
			} catch (Exception ex) {
				if (position >= 0 && cursor != null && !cursor.isClosed())
					cursor.moveToPosition(position);
				return false;
			}
		}

		private boolean differsFromPrevious(Cursor cursor, int position, String column)
		{
			String current = cursor.getString(cursor.getColumnIndex(column));
			cursor.moveToPosition(position - 1);
			String previous = cursor.getString(cursor.getColumnIndex(column));
			// Two nulls count as equal, while a null against a value, or two different values,
			// count as different.
			boolean differs = current != null && !current.equals(previous) || current == null && previous != null;
			cursor.moveToPosition(position);
			return differs;
		}

		private String watchedLabel(long watchedDate)
		{
			// 0 and 4102434000000L both mean not watched
			if (watchedDate == 0L || watchedDate == 4102434000000L)
				return context.getString(R.string.not_watched);

			Calendar now = Calendar.getInstance();
			Calendar watched = Calendar.getInstance();
			watched.setTime(new Date(watchedDate));

			if (watched.get(Calendar.YEAR) > now.get(Calendar.YEAR))
				return context.getString(R.string.in_future);

			if (watched.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
				if (watched.get(Calendar.DAY_OF_YEAR) > now.get(Calendar.DAY_OF_YEAR))
					return context.getString(R.string.in_future);

				int daysAgo = now.get(Calendar.DAY_OF_YEAR) - watched.get(Calendar.DAY_OF_YEAR);

				if (daysAgo == 0)
					return context.getString(R.string.this_day);

				if (daysAgo <= 7)
					return context.getString(R.string.past_week);

				if (daysAgo <= 14)
					return context.getString(R.string.past_2_weeks);

				if (daysAgo <= 31)
					return context.getString(R.string.past_month);

				if (daysAgo <= 92)
					return context.getString(R.string.past_3_months);

				return "" + watched.get(Calendar.YEAR);
			}

			// Dates late in the previous year count as "past 3 months". Now on day 20 and watched
			// on day 350 last year gives 20 + 365 - 350 = 35, which is within 92.
			if (watched.get(Calendar.YEAR) == now.get(Calendar.YEAR) - 1
					&& now.get(Calendar.DAY_OF_YEAR) + 365 - watched.get(Calendar.DAY_OF_YEAR) <= 92)
				return context.getString(R.string.past_3_months);

			return "" + watched.get(Calendar.YEAR);
		}

		/**
		 * One grid row in buildGroups; freeSlots counts the cells still open.
		 */
		private class Row {
			public int freeSlots = 0;
			public ArrayList<Cell> cells = new ArrayList<Cell>();

			public Row(int freeSlots) {
				this.freeSlots = freeSlots;
			}
		}

		/**
		 * An empty marker; buildGroups only counts cells.
		 */
		private class Cell {}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Runs one query, picked by which argument id is set. The adapter is built with
		// showSeparators false, so no headers are shown, then the scroll listener is attached and
		// the cover loader is started once.
		super.onActivityCreated(savedInstanceState);
		
		if (!TextUtils.isEmpty(tvSeriesItemId) && fromLocalDb) {
			cursor = MovieDatabase.getInstance().getDiscCursorForSerie(tvSeriesItemId);
		} else if (!TextUtils.isEmpty(discItemId) && fromLocalDb) {
			cursor = MovieDatabase.getInstance().getChildDiscs(discItemId);
		} else if (!TextUtils.isEmpty(movieItemId) && fromLocalDb) {
			cursor = MovieDatabase.getInstance().getDiscsForMovie(movieItemId);
		}
		
		getListView().setOnItemClickListener(this);
		
		MovieRowAdapter adapter = new MovieRowAdapter(	getActivity(), 
														cursor, 
														MovieDatabase.getInstance().getLocalizedGenres(getActivity()), 
														MovieDatabase.getInstance().getGroupNames(getActivity()), 
														false);
		
		getListView().setAdapter(adapter);
		getListView().setOnScrollListener(scrollListener);
		
		refreshAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    // getArguments must not be null. Missing keys default to "" for the ids and to true for
	    // the local flag, and all are read before super.onCreate.
	    setHasOptionsMenu(true);
	    
	    Bundle args = getArguments();
	    tvSeriesItemId = args.getString("TV_SERIES_ITEM_ID", "");
	    discItemId = args.getString("DISC_ITEM_ID", "");
	    movieItemId = args.getString("MOVIE_ITEM_ID", "");
	    
	    fromLocalDb = args.getBoolean("IS_FROM_LOCAL_DB", true);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates the fragment's list layout without attaching it to the container.
		return inflater.inflate(R.layout.connected_disc_items_list, container, false);
	}

	@Override
	public void onDestroy()
	{
		// Closes the cursor this fragment opened. bindView checks isClosed, so a late bind returns
		// early.
		if (cursor != null && !cursor.isClosed())
			cursor.close();		
		
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// getItemAtPosition on a CursorAdapter moves the shared cursor to the clicked row, so
		// reading the fragment's cursor field gets that row's values.
		Cursor c = (Cursor)list.getItemAtPosition(position);
		
		int idColumn = c.getColumnIndex("_id");
		int isLocalColumn = c.getColumnIndex("is_local");
		int localIdColumn = c.getColumnIndex("local_id");
		
		String isLocalStr = cursor.getString(isLocalColumn);
		// Resolves the id the same way bindView does. Adding the id to the screen tag gives each
		// item its own details screen tag.
		String itemId = cursor.getString(("1".equals(isLocalStr)) ? localIdColumn : idColumn);		
		
		Bundle bundle = new Bundle();
		bundle.putString("item_id", itemId);
		bundle.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.DB.ordinal());
		
		((MainBaseActivity)getActivity()).showScreenWithTag(ScreenType.COLLECTION_ITEM_DETAILS, ScreenType.COLLECTION_ITEM_DETAILS.fragmentTag() + "_" + itemId, bundle);
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.COLLECTION_ITEM;
	}	

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clears the menu so this screen shows no options menu items.
		menu.clear();
	}

	/**
	 * Restarts the cover loader on every scroll callback and again when scrolling comes to rest.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			refreshAdapter(getListAdapter());
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				refreshAdapter(getListAdapter());
			}
		}
	};
	
	private void refreshAdapter(Adapter adapter) {
		// Adapters that are not a CoverCallback are ignored. Otherwise the loader is deferred,
		// resumed and then suspended for 500 ms, in that order.
		if (adapter == null || !(adapter instanceof CoverLoader.CoverCallback)) {
			return;
		}
		
		CoverLoader.CoverCallback ca = (CoverLoader.CoverCallback)adapter;
		ca.onStart();
		ca.onFinish();
		ca.onDelay(500);
	}
	
    @Override
    public void onResume()
    {
    	// Restarts the cover loader before the base class resumes.
    	refreshAdapter(getListView().getAdapter());

    	super.onResume();
    }
}
