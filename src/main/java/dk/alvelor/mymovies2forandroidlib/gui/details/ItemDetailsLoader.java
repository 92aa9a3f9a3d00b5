/*
 * Loads a media item's detail page as a fixed chain of background steps: rows, then thumbnails,
 * then the large image, then info. Each step is started from the previous one's onPostExecute on
 * the main thread. Every abstract method is called only from doInBackground, on the AsyncTask
 * thread pool, and the step-loading ones may write error text into a StringBuffer. The listener
 * hears about each step on the main thread. The row list kept here backs getCount and getRow, can
 * be shrunk by key, and is searched by performAction to run a change in the background.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import app.movies.model.DiscItem;
import app.movies.model.MediaItem;
import app.movies.model.MovieItem;
import app.movies.model.SeriesItem;

import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps.CoverType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DataSource;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Language;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.ChangeType;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class ItemDetailsLoader {

	public interface Callback {
		public void run();
	}
	
	// Row types for building details rows
	public enum RowType { UNDEFINED, TITLE, KEY_VALUE, TEXT, DETAILED_TEXT, BUTTON, LINK, RATING, INFO_HINT };
	
	public enum RowAnimation { NONE, ANIMATE_COLLAPSE_AND_REMOVE, ANIMATE_EXPAND_AND_ADD };
	
	/**
	 * rowType is fixed at construction. performAction looks rows up by type and removeRowByKey by
	 * key, and an empty key is never matched because removeRowByKey ignores it.
	 */
	public static class DetailRow {
		public final RowType rowType;
		public PersonalDataManager.ChangeType type = PersonalDataManager.ChangeType.UNDEFINED;
		public RowDataSource dataSource = null;
		public IntValueSource valueSource = null;
		public boolean clickable = false;
		public boolean highlighted = false;
		public View.OnClickListener clickListener = null;
		public RowAnimation animation = RowAnimation.NONE;
		public String key = "";
		
		public interface RowDataSource {
			public String getTitle(Context context, MediaItem item);
			public String getSubtitle(Context context, MediaItem item);
			public int getNumber(Context context, MediaItem item);
			public ArrayList<Integer> getNumbers(Context context, MediaItem item);
		}

		public interface IntValueSource {
			public int getIntValue(Context context, MediaItem item);
		}

		public DetailRow(RowType rowType) { this.rowType = rowType; }
	}

	/**
	 * type is passed to every creating method as its data source, and the four sizes are passed as
	 * they are, so their -1 defaults reach the subclass unchanged.
	 */
	public static class LoadParams {
		public DataSource type = DataSource.UNDEFINED;
		public String title = "";
		public String subtitle = "";
		public boolean visible = true;
		public boolean enabled = true;
		public HashMap<String, String> options = null;
		public String label = "";
		public String hint = "";
		public int thumbWidth = -1;
		public int thumbHeight = -1;
		public int imageWidth = -1;
		public int imageHeight = -1;
	}

	/**
	 * This class calls onRowsCreated, onContentReady, onThumbnailsLoaded, onImageLoaded,
	 * onInfoLoaded, onItemLoaded and onItemRated, each from an onPostExecute on the main thread.
	 */
	public interface DetailsListener {
		public void onEpisodesUnavailableClicked();
		public void onItemLoaded(MediaItem item);
		public void onItemUpdated(MediaItem item);
		public void onItemDeleted(MediaItem item);
		public void onThumbnailsLoaded(HashMap<CoverBitmaps.CoverType, Bitmap> allCoverBitmaps);
		public void onOpenScreenWithTag(ScreenType type, String tag, Bundle bundle);
		public void onOpenScreen(ScreenType type, Bundle bundle);
		public void onItemChanged(MediaItem item);
		public void onMovieLanguageSelected(MovieItem movie, Language language);
		public void onSeriesLanguageSelected(SeriesItem series, Language language);
		public void onSeriesCountrySelected(SeriesItem series, Country country);
		public void onPersonSelected(String name);
		public void onMovieCountrySelected(MovieItem movie, Country country);
		public void onGroupSelected(DiscItem disc);
		public void onAddMissingDataRequested(DiscItem disc);
		public void onActionPerformed(ChangeType changeType, MediaItem item);
		public void onItemRated(MediaItem item);
		public void onContentReady();
		public void onImageLoaded(Bitmap bitmap);
		public void onInfoLoaded(MediaItem item);
		public void onRowsCreated(MediaItem item);
		public void onRefreshRequested();
		public void onOpenUri(Uri uri);
	}
	
	protected final DetailsListener listener;
	protected final MediaItem item;

	protected final LoadParams params;
	/**
	 * Empty until the first load finishes; loadRows then replaces the whole list instead of adding
	 * to it.
	 */
	private ArrayList<DetailRow> rows = new ArrayList<ItemDetailsLoader.DetailRow>();

	/**
	 * Rejects a null item, listener or params, so later code never checks them. Loading starts
	 * once the construction has ended: createRows hands the subclass's click listener fields to
	 * the rows, and those are assigned only after super() returns.
	 */
	public ItemDetailsLoader(final Context context, MediaItem item, DetailsListener listener, LoadParams params) {
		super();
		
		if (item == null) {
			throw new IllegalArgumentException("MyMovies - item is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("MyMovies - listener is null");
		}
		if (params == null) {
			throw new IllegalArgumentException("MyMovies - parameters is null");
		}
		
		this.item = item;
		this.params = params;
		this.listener = listener;
		
		// Start loading
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loadRows(context);
			}
		});
	}
	
	protected abstract HashMap<CoverType, Bitmap> createThumbnails(Context context, MediaItem item, DataSource dataSource, int i, int offset, StringBuffer error);
	
	protected abstract void fillInfo(MediaItem item, StringBuffer error);
	
	protected abstract ArrayList<DetailRow> createRows(Context context, MediaItem item, DataSource dataSource, StringBuffer error);
	
	protected abstract void fillRows(MediaItem item, ArrayList<DetailRow> rows);
	
	protected abstract void executeAction(Context context, MediaItem item, ChangeType changeType, DetailRow row);
	
	protected abstract Bitmap createImage(Context context, MediaItem item, DataSource type, int imgHeight, int imgWidth, StringBuffer error);

	/**
	 * Last step of the load chain; the listener hears onInfoLoaded and then onItemLoaded for the
	 * same item, in that order, on the main thread.
	 */
	private void loadInfo() {
		new AsyncTask<Void, Void, Void>() {
			
			private StringBuffer buffer = new StringBuffer();
			
			@Override
			protected Void doInBackground(Void... params) {
				fillInfo(item, buffer);
				return null;
			}
		
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);				
				listener.onInfoLoaded(item);
				listener.onItemLoaded(item);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Lets the subclass refill the rows through a copy of the row list on a worker thread, then
	 * signals onContentReady; the list itself stays the one the rows' listeners change.
	 */
	public final void refresh() {
		new AsyncTask<Void, Void, Void>() {
			
			// The copy is taken when the task is built on the caller's thread. It shares the same
			// DetailRow objects, so changes fillRows makes to a row show through rows, while
			// adding or removing entries does not.
			private final ArrayList<DetailRow> copy = new ArrayList<DetailRow>(rows);

			@Override
			protected Void doInBackground(Void... params) {
				fillRows(item, copy);
				return null;
			}
		
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				listener.onContentReady();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
	}

	private void loadRows(final Context context) {
		new AsyncTask<Void, Void, ArrayList<DetailRow>>() {
			
			private StringBuffer buffer = new StringBuffer();
			
			@Override
			protected ArrayList<DetailRow> doInBackground(Void... v) {
				return createRows(context, item, params.type, buffer);
			}
		
			@Override
			protected void onPostExecute(ArrayList<DetailRow> rows) {
				super.onPostExecute(rows);

				// This fires even when the result is then discarded below.
				listener.onRowsCreated(item);
				
				// Rows are kept when non-null, or when no error text was written; a null result
				// with an empty buffer therefore stores an empty list into rows.
				if (rows != null || TextUtils.isEmpty(buffer.toString())) {
					// Populate rows
					ItemDetailsLoader.this.rows = rows != null ? rows : new ArrayList<DetailRow>();
					
					// Inform listener
					listener.onContentReady();
				}

				// Thumbnails load whether or not rows were kept. Worked example: createRows
				// returns null and writes "failed" into the buffer; rows keeps its old list,
				// onContentReady is skipped, and the chain still goes on.
				loadThumbnails(context);
			} 
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public final MediaItem getItem() { return item; }

	private void loadThumbnails(final Context context) {
		new AsyncTask<Void, Void, HashMap<CoverType, Bitmap>>() {
			
			private StringBuffer buffer = new StringBuffer();
			
			@Override
			protected HashMap<CoverType, Bitmap> doInBackground(Void... v) {
				// thumbHeight is passed as i and thumbWidth as offset.
				return createThumbnails(context, item, params.type, params.thumbHeight, params.thumbWidth, buffer);
			}
		
			@Override
			protected void onPostExecute(HashMap<CoverType, Bitmap> bitmaps) {
				super.onPostExecute(bitmaps);

				// Inform listener
				listener.onThumbnailsLoaded(bitmaps);
				
				// Load the image
				loadImage(context);
			} 
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Worked example: with no rows this reports 1, so a list shows one position, and getRow(0)
	 * then returns null.
	 */
	public final int getCount() { return rows.size() == 0 ? 1 : rows.size(); }

	public final DetailRow getRow(int position) { 
		// Any position at or past the end returns null instead of throwing; a negative position
		// still throws from ArrayList.get.
		if (position >= rows.size()) {
			return null;
		} else {
			return rows.get(position);
		}
	}

	public final void removeRowByKey(String key) {
		// Only the first row with a matching key is removed, and the listener is told only when a
		// row was actually removed.
		if (TextUtils.isEmpty(key)) return;
		for (Iterator<DetailRow> i = rows.iterator(); i.hasNext();) {
			if (key.equals(i.next().key)) {
				i.remove();
				listener.onContentReady();
				return;
			}
		}
	}

	public final void performAction(final Context context, final ChangeType changeType) {
  		DetailRow row = null;
		// The first row whose ChangeType matches is used.
		for (Iterator<DetailRow> i = rows.iterator(); i.hasNext();) {
			DetailRow r = i.next();
			if (r.type == changeType) {
				row = r;
				break;
			}
   		}
		if (row != null) {
			// Execute the action in the background and inform the view of the changed data
			final DetailRow row1 = row;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... v) {
					executeAction(context, item, changeType, row1);
					return null;
				}
			
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					listener.onContentReady();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Without a matching row, only RATING and LENT still run, with a null row passed to
			// executeAction, and they report onItemRated instead of onContentReady; any other type
			// does nothing.
			if (changeType == ChangeType.RATING || changeType == ChangeType.LENT) {
				// Rate or lend the movie in the background and inform the view once it was done
				new AsyncTask<Void, Void, Void>() {
					
					@Override
					protected Void doInBackground(Void... v) {
						executeAction(context, item, changeType, null);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						listener.onItemRated(item);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	
	}
	
	private void loadImage(final Context context) {
		new AsyncTask<Void, Void, Bitmap>() {
			
			private StringBuffer buffer = new StringBuffer();
			
			@Override
			protected Bitmap doInBackground(Void... v) {
				// The height is passed before the width, matching the order of createImage's
				// parameters.
				return createImage(context, item, params.type, params.imageHeight, params.imageWidth, buffer);
			}
		
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);

				// Inform listener
				listener.onImageLoaded(bitmap);
				
				// Refresh page
				loadInfo();
			} 
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
