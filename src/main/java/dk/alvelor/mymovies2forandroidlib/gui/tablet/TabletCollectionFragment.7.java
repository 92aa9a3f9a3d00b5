package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.OverflowMenuLayout;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import app.movies.model.MediaItem;
import app.util.AppUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TabletCollectionFragment extends BaseListFragment implements MovieDatabase.CursorKeyListener, ShakeDetector.OnShakeListener,
        MovieDatabase.ProgressListener2, MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener,
        PersonalDataManager.RefreshListener, PersonalDataManager.DataChangeListener, DrawerLayout.DrawerListener, AddToQueueManager.QueueListener,
        FloatingButtonsGroupView.OnFloatingButtonClickListener, CollectionItemDetailsFragment.ContentListener {

    public enum ViewMode {
        LIST,
        WALL,
        TABLET_BIG_LIST,
        TABLET_SPLIT_SCREEN
    }

	// Action to run once the current sync has finished
    private enum PendingAction {

    	DO_NOTHING,
    	LAUNCH_SEARCH_TITLE,
    	LAUNCH_BARCODE_SCANNER
    }

    private CollectionData collectionData = null;
    private boolean loading = false;

    private FloatingButtonsGroupView floatingButtons = null;

    private SearchView searchView = null;
    private String query = "";
	
    private PendingAction pendingAction = PendingAction.DO_NOTHING;
    private OverflowMenuLayout overflowMenu = null;
    
    private TextView lentCountView = null;
    private Menu optionsMenu = null;

    private boolean collectionNumberReset = false;

    private String collectionTitle = "";

    private int columnCount = 3;
    private boolean reloadPending = false;

    /**
     * Holds one loaded cursor together with the lists and section index built from it; the lists
     * are sized to the cursor's row count up front.
     */
    private class CollectionData {

        public Cursor cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        public HashMap<String, ArrayList<Integer>> indexMap = null;

        public CollectionData(Cursor cursor) {

            this.cursor = cursor;
            this.items = new ArrayList<>(this.cursor.getCount());
            this.titles = new ArrayList<>(this.cursor.getCount());
            this.sections = new ArrayList<>();
            this.indexMap = new HashMap<>();
        }
    }

	@Override
	public void onMessage2(final String message, boolean show, boolean cancelled) {
		
		// No need to run this if the operation has been cancelled
		if (cancelled)
			return;
		
		// No need to run this if the activity is no longer active
		if (isUnavailable())
			return;
		
		// Listener calls may arrive on a worker thread, so the UI work is posted to the UI thread
		// and the availability check is repeated once it runs.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// No need to run this if the activity is no longer active
				if (isUnavailable())
					return;

				updateEmptyState();
				
				// Any pending search or scan is dropped once a message has been shown.
				pendingAction = PendingAction.DO_NOTHING;
			}
		});
	}

    @Override
    public void onSyncFinished(final MovieDatabase.SyncResult result) {

        if (result.cancelled)
            return;

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;

                // A queued search or scan starts only after a sync that succeeded; if the sync
                // failed, the pending action is simply cleared below.
                if (!result.failed && pendingAction == PendingAction.LAUNCH_SEARCH_TITLE) {

                    AppSettings.getInstance().dismissProgress();
                    // Without an unlocked passcode the passcode screen is shown first; request
                    // code 28 marks the add title flow and 30 the barcode flow.
                    if (((MyMoviesApp) getActivity().getApplication()).isPasscodeUnlocked()) {

                        ((MainBaseActivity) getActivity()).openSection(NavigationFragment.Section.ADD_TITLE);
                    } else {

                        Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                        intent.setAction("check_passcode");
                        startActivityForResult(intent, 28);
                    }
                } else if (!result.failed && pendingAction == PendingAction.LAUNCH_BARCODE_SCANNER) {

                    AppSettings.getInstance().dismissProgress();
                    if (((MyMoviesApp) getActivity().getApplication()).isPasscodeUnlocked()) {

                        launchBarcodeScanner();
                    } else {

                        Intent intent = new Intent(getActivity(), PasscodeActivity.class);
                        intent.setAction("check_passcode");
                        startActivityForResult(intent, 30);
                    }
                }

                updateEmptyState();

                pendingAction = PendingAction.DO_NOTHING;
            }
        });
    }

    @Override
    public void onProgressChanged(final int max, final int value) {

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;

                updateProgress(value, max);
            }
        });
    }

    @Override
    public void onRefreshFinished(int result) {

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;

                applyQuery(query);

                // A collection number reset reported through onChange is only acted on here, after
                // the refresh, and the flag is cleared so the collection reloads once.
                if (collectionNumberReset) {

                    collectionNumberReset = false;
                    reloadCollection();
                }
            }
        });
    }

    @Override
    public void onCursorLoaded(final Cursor cursor, String key) {

        if (AppSettings.getInstance().getPreferences().getBoolean("ShowPersonsCountSetting", false))
            MovieDatabase.getInstance().refreshPersonsCount();

        // Remember to reload once the fragment is available again
        if (isUnavailable()) {

            // Clearing loading and setting reloadPending lets the collection load again once the
            // fragment becomes available.
            loading = false;
            reloadPending = true;
            return;
        }

        // Retry a limited number of times when no usable cursor was delivered
        if (cursor == null) {

            // columnCount also serves as the retry budget here, so each failed load lowers it and
            // querying stops once it reaches zero.
            columnCount--;
            if (columnCount > 0)
                MovieDatabase.getInstance().queryCollection(key);
            return;
        }

        if (cursor.isClosed()) {

            columnCount--;
            if (columnCount > 0)
                MovieDatabase.getInstance().queryCollection(key);
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isUnavailable()) {

                    loading = false;
                    reloadPending = true;
                    return;
                }

                final boolean largeScreen = isLargeScreen(getActivity());
                final int gridColumns = AppUtils.getGridColumnCount(getActivity());

                // Building the section data walks the whole cursor, so it runs off the UI thread;
                // the screen size and grid column count are read before the task starts because
                // they need the activity.
                new AsyncTask<Void, Void, CollectionData>() {

                    @Override
                    protected CollectionData doInBackground(Void... params) {

                        CollectionData data;
                        try {

                            data = buildCollectionData(cursor, largeScreen, gridColumns);
                        } catch (Exception ex) {

                            ex.printStackTrace();
                            data = null;
                        }
                        return data;
                    }

                    @Override
                    protected void onPostExecute(CollectionData data) {

                        super.onPostExecute(data);

                        loading = false;

                        // The fragment may have gone away while the task ran, so the result is
                        // dropped; loading is cleared first either way.
                        if (isUnavailable())
                            return;

                        // A build failure leaves the current collection on screen.
                        if (data == null)
                            return;

                        collectionData = data;
                        showCollectionData(AppSettings.getInstance().getViewMode(), data);
                        updateEmptyState();
                        AppSettings.getInstance().hideProgress();

                        if (searchView != null && searchView.getVisibility() == View.VISIBLE)
                            searchView.requestFocus();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
    }

    @Override
    public void onStatusChanged(AddToQueueManager.QueueStatus queueStatus, String baseName, String text) {

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;

                updateEmptyState();
                applyQuery(query);
            }
        });
    }

    @Override
    public void onItemUpdated(MediaItem item) {

        ViewMode viewMode = AppSettings.getInstance().getViewMode();

        // Only the split screen mode has a details pane to refresh.
        if (item != null && !isUnavailable() && viewMode == ViewMode.TABLET_SPLIT_SCREEN) {

            // Refresh the details pane when it shows the updated item
            if (!TextUtils.isEmpty(collectionTitle) && collectionTitle.equals(item.getTitle()))
                refreshDetails(item);

            updateEmptyState();
        }
    }

    /**
     * Returns true when the row at the cursor's current position starts a new section, judged by
     * comparing it with the previous row for the given sort option; the first row always starts a
     * section. The cursor is left on the position it had on entry.
     */
    private boolean isGroupBoundary(Cursor c, MovieDatabase.SortOption category, boolean ignoreThe, boolean ignoreA) {

        boolean groupBoundary = false;
        
        if (c.getPosition() == 0) {
        	
            groupBoundary = true;
        } else {
        	
            int currentPos = c.getPosition();
            String title, origTitle;
            
            switch (category) {
                
            case TITLE:
                
            	title = c.getString(c.getColumnIndex("title"));
                String sortTitle = c.getString(c.getColumnIndex("sort_title"));
                origTitle = c.getString(c.getColumnIndex("original_title"));

                // The cursor is moved back one row to read the previous title and must be restored
                // to currentPos before leaving, since the caller keeps iterating from it.
                c.moveToPosition(currentPos - 1);
                String title1 = c.getString(c.getColumnIndex("title"));
                String sortTitle1 = c.getString(c.getColumnIndex("sort_title"));
                String origTitle1 = c.getString(c.getColumnIndex("original_title"));
                if (ignoreThe) {
                	
                    // Use the original title when it is set, else the sort title
                    if (!TextUtils.isEmpty(origTitle)) {
                    	
                        title = origTitle;
                        title1 = origTitle1;
                    } else {
                    	
                        title = sortTitle;
                        title1 = sortTitle1;
                    }
                } else {
                	
                    if (ignoreA) {
                    	
                        // The item has no title - we use the sort title
                        if (TextUtils.isEmpty(title)) {
                        	
                            title = sortTitle;
                            title1 = sortTitle1;
                        }
                    } else {
                    	
                        // Use the sort title whenever it is set
                        if (!TextUtils.isEmpty(sortTitle)) {
                        	
                            title = sortTitle;
                            title1 = sortTitle1;
                        }
                    }
                }
                // An empty or null title becomes a single space so charAt(0) cannot fail.
                title = AppUtils.stripAccents(title);
                if (TextUtils.isEmpty(title))
                    title = " ";
                title1 = AppUtils.stripAccents(title1);
                if (TextUtils.isEmpty(title1))
                    title1 = " ";
                
                char ch0 = Character.toUpperCase(title.charAt(0));
                char ch1 = Character.toUpperCase(title1.charAt(0));
                
                // Each letter starts its own group; all other characters share one group
                if (ch0 != ch1) {
                	
                    // Letters split groups whenever they differ, while any two non-letters
                    // (digits, symbols, a blank title) fall into the same group; a letter next to
                    // a non-letter is always a boundary.
                    if (Character.isLetter(ch1) && !Character.isLetter(ch0) ||
                        !Character.isLetter(ch1) && Character.isLetter(ch0) ||
                        Character.isLetter(ch1) && Character.isLetter(ch0))
                        groupBoundary = true;
                }
                
                c.moveToPosition(currentPos);
                break;

            case RELEASE_DATE:
                
                String month0 = formatMonthYear(c.getLong(c.getColumnIndex("release_date")));
                c.moveToPosition(currentPos - 1);
                groupBoundary = !month0.equals(formatMonthYear(c.getLong(c.getColumnIndex("release_date"))));
                c.moveToPosition(currentPos);
                break;
                
            case ADDED_DATE:
                
                month0 = formatMonthYear(c.getLong(c.getColumnIndex("_added_date")));
                c.moveToPosition(currentPos - 1);
                groupBoundary = !month0.equals(formatMonthYear(c.getLong(c.getColumnIndex("_added_date"))));
                c.moveToPosition(currentPos);
                break;
                
            case WATCHED_DATE:
                
                String month = watchedDateLabel(c.getLong(c.getColumnIndex("watched_date")));
                c.moveToPosition(currentPos - 1);
                groupBoundary = !month.equals(watchedDateLabel(c.getLong(c.getColumnIndex("watched_date"))));
                c.moveToPosition(currentPos);
                break;
                
            case PRODUCTION_YEAR:
                
                String year0 = c.getString(c.getColumnIndex("production_year"));
                c.moveToPosition(currentPos - 1);
                String year1 = c.getString(c.getColumnIndex("production_year"));
                
                // An empty year, 0 and 1900 are all treated as one unknown year so they share a
                // group.
                if (year0 == null || year0.equals("1900") || year0.equals("0"))
                    year0 = "0";
                if (year1 == null || year1.equals("1900") || year1.equals("0"))
                    year1 = "0";
                
                groupBoundary = !year0.equals(year1);
                
                c.moveToPosition(currentPos);
                break;
                
            case PARENTAL_RATING:
            	
            	// Also groups on country and on series versus single titles
                int rating0 = c.getInt(c.getColumnIndex("parental_rating"));
                String code0 = c.getString(c.getColumnIndex("country_name"));
                int containerSize0 = c.getInt(c.getColumnIndex("is_serie")) == 1 ? 1 : 0;
                c.moveToPosition(currentPos - 1);
                int rating1 = c.getInt(c.getColumnIndex("parental_rating"));
                String code1 = c.getString(c.getColumnIndex("country_name"));
                int containerSize1 = c.getInt(c.getColumnIndex("is_serie")) == 1 ? 1 : 0;
                
                // Country and series versus single titles only split groups among titles with a
                // positive rating; unrated titles stay together whatever their country.
                if (rating0 != rating1 ||
                	(code0 != null && code1 != null && !code0.equals(code1) && rating0 > 0) ||
                	containerSize0 != containerSize1 && rating0 > 0)
                    groupBoundary = true;
                
                c.moveToPosition(currentPos);
                break;
                
            case RATING:
                
                double rating01 = Math.round(c.getDouble(c.getColumnIndex("rating"))) / 2.0f;
                c.moveToPosition(currentPos - 1);
                double rating11 = Math.round(c.getDouble(c.getColumnIndex("rating"))) / 2.0f;
                // The stored rating is rounded and halved, so 7 becomes 3.5 and 8 becomes 4.0;
                // every value at or below zero is folded into one group.
                groupBoundary = (rating01 <= 0.0 ? 0.0 : rating01) != (rating11 <= 0.0 ? 0.0 : rating11);
                c.moveToPosition(currentPos);
                break;
                
            case RUNNING_TIME:
            	
                int time = c.getInt(c.getColumnIndex("running_time"));
                c.moveToPosition(currentPos - 1);
                int time1 = c.getInt(c.getColumnIndex("running_time"));
                // Running times are bucketed in steps of ten minutes, so 95 and 99 share a group
                // while 99 and 100 do not.
                groupBoundary = time / 10 * 10 != time1 / 10 * 10;
                c.moveToPosition(currentPos);
                break;
                
            case GENRES:
            	
                String genre = c.getString(c.getColumnIndex("localized_genre"));
                c.moveToPosition(currentPos - 1);
                String genre1 = c.getString(c.getColumnIndex("localized_genre"));
                // A null value groups with a following null but starts a new group after a
                // non-null value.
                groupBoundary = (genre != null && !genre.equals(genre1)) || (genre == null && genre1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case DISC_TYPE:
                
                int disctype = c.getInt(c.getColumnIndex("disc_item_type_id"));
                c.moveToPosition(currentPos - 1);
                groupBoundary = disctype != c.getInt(c.getColumnIndex("disc_item_type_id"));
                c.moveToPosition(currentPos);
                break;
                
            case CATEGORY:
                
                String category0 = c.getString(c.getColumnIndex("category"));
                c.moveToPosition(currentPos - 1);
                String category1 = c.getString(c.getColumnIndex("category"));
                groupBoundary = (category0 != null && !category0.equals(category1)) || (category0 == null && category1 != null);
                c.moveToPosition(currentPos);
                break;

            case GROUPS:
                
                String group0 = c.getString(c.getColumnIndex("localized_group"));
                c.moveToPosition(currentPos - 1);
                String group1 = c.getString(c.getColumnIndex("localized_group"));
                groupBoundary = (group0 != null && !group0.equals(group1)) || (group0 == null && group1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case COUNTRY:
                
                String country0 = c.getString(c.getColumnIndex("localized_country"));
                c.moveToPosition(currentPos - 1);
                String country1 = c.getString(c.getColumnIndex("localized_country"));
                groupBoundary = (country0 != null && !country0.equals(country1)) || (country0 == null && country1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case MEDIA_TYPES:
                
                String media0 = c.getString(c.getColumnIndex("localized_media_type"));
                c.moveToPosition(currentPos - 1);
                String media1 = c.getString(c.getColumnIndex("localized_media_type"));
                groupBoundary = (media0 != null && !media0.equals(media1)) || (media0 == null && media1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case STUDIOS:
                
                String studio0 = c.getString(c.getColumnIndex("studio"));
                c.moveToPosition(currentPos - 1);
                String studio1 = c.getString(c.getColumnIndex("studio"));
                groupBoundary = (studio0 != null && !studio0.equals(studio1)) || (studio0 == null && studio1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case DIRECTOR:
                
                String director0 = c.getString(c.getColumnIndex("director"));
                c.moveToPosition(currentPos - 1);
                String director1 = c.getString(c.getColumnIndex("director"));
                groupBoundary = (director0 != null && !director0.equals(director1)) || (director0 == null && director1 != null);
                c.moveToPosition(currentPos);
                break;
                
            case COLLECTION_NUM:
                
                String collNo0 = c.getString(c.getColumnIndex("_collection_num"));
                int coll0 = -1;
                try {
                	
                    coll0 = Integer.parseInt(collNo0);
                } catch (Exception ex) {
                }
                
                c.moveToPosition(currentPos - 1);
                String collNo1 = c.getString(c.getColumnIndex("_collection_num"));
                int coll1 = -1;
                try {
                	
                    coll1 = Integer.parseInt(collNo1);
                } catch (Exception ex) {
                }
                // Groups numbers by tens, so 23 and 27 share a group while 29 and 30 do not; any
                // number that failed to parse or is zero or negative stays apart from every other
                // value.
                groupBoundary = (coll0 / 10 * 10 != coll1 / 10 * 10) || (coll0 != coll1 && (coll0 <= 0 || coll1 <= 0));
                c.moveToPosition(currentPos);
                break;

            default:
                break;
            }
        }

        return groupBoundary;
    }

    /**
     * Maps a watched date to a section key: NW for not watched, IF for a future date, T for today,
     * PW, P2W, PM and P3M for the past 7, 14, 31 and 92 days, and the year as text for anything
     * older.
     */
    private String watchedDateLabel(long d) {
    	
    	String watched;
        // 0 and 4102434000000 mark a title that has not been watched
        if (d == 0L || d == 4102434000000L) {
        	
            watched = "NW";
        } else {
        	
            Calendar now = Calendar.getInstance();
            Calendar date = Calendar.getInstance();
            
            date.setTime(new Date(d));
            
            if (date.get(Calendar.YEAR) > now.get(Calendar.YEAR)) {
            	
            	watched = "IF";
            } else if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            
            	if (date.get(Calendar.DAY_OF_YEAR) > now.get(Calendar.DAY_OF_YEAR)) {
            		
            		watched = "IF";
            	} else {

            		// Only valid within the same calendar year; the branch above catches dates
            		// later this year, so this difference is never negative.
            		int days = now.get(Calendar.DAY_OF_YEAR) - date.get(Calendar.DAY_OF_YEAR);
            		if (days == 0)
            			watched = "T";
            		else if (days <= 7)
            			watched = "PW";
            		else if (days <= 14)
            			watched = "P2W";
            		else if (days <= 31)
            			watched = "PM";
            		else if (days <= 92)
            			watched = "P3M";
            		else
            			watched = "" + date.get(Calendar.YEAR);
            	}
            } else if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR) - 1) {
            	
            	// Assumes the previous year had 365 days, so across a leap year the count can be
            	// off by one day; a date 60 days back from early February lands in the P3M group.
            	int days = now.get(Calendar.DAY_OF_YEAR) + 365 - date.get(Calendar.DAY_OF_YEAR);
            	if (days <= 92)
        			watched = "P3M";
            	else
        			watched = "" + date.get(Calendar.YEAR);
            } else {
            	
            	watched = "" + date.get(Calendar.YEAR);
            }
        }
        
        return watched;
    }

    @Override
    public void onSyncStarted() {
    	
        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;
        
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // No need to run this if the activity is no longer active
                if (isUnavailable())
                    return;
                updateEmptyState();
            }
        });
    }

    @Override
    public void onChange(PersonalDataManager.PersonalDataChange change) {

        // No need to run this if the activity is no longer active
        if (isUnavailable())
            return;
        
        // Only a successful reset of collection numbers sets the flag that onRefreshFinished later
        // uses to trigger a reload.
        if (change.action == PersonalDataManager.ChangeType.COLLECTION_NUMBER && !TextUtils.isEmpty(change.message) &&
            "ResetCollectionNumber".equals(change.message) && change.success) {
        	
            collectionNumberReset = true;
        }
    }

    @Override
    public void hideFloatingButtons(View view) {

    	if (floatingButtons != null)
    		floatingButtons.collapse();
    }

    @Override
    public void onProgress(final int value, final int max, String message) {

    	// No need to run this if the activity is no longer active
    	if (getActivity() == null)
    		return;
    	
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	
                // No need to run this if the fragment is no longer visible!
                if (!isVisible())
                    return;

                updateProgress(value, max);
            }
        });
    }
}
