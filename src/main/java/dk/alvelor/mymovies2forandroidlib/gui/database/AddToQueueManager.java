/*
 * Queues titles, movies, TV series and episodes in a local SQLite file and submits them to the
 * server one at a time on a worker thread. queueItems checks for known titles through submitAll
 * and gathers personal data, then saveItemsToDatabase stores the rows and resumes the worker. The
 * worker takes the oldest row and waits for a sync check answered through the MovieDatabase
 * callbacks. It then deletes the row as already present, or submits it and deletes it on success.
 * Each status report pauses the worker until resumeWorker. attach must run first, since it sets
 * the activity, opens the database and starts the worker.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;

import app.billing.PurchaseManager;
import app.util.AppUtils;
import app.util.Signal;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonalizationSettingsFragment;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as its own MovieDatabase listener, so sync-check results reach the waiting worker through
 * onFlags and onSyncCheckFailed. It is also a SocialShare.MediaInfo, so shareAdded can hand this
 * instance to SocialShare as the source of the shared text.
 */
public class AddToQueueManager implements MovieDatabase.MovieDatabaseListener, SocialShare.MediaInfo {

    // Inner classes
    public enum QueueStatus {
        /**
         * Values reach listeners through onStatus, but ALL_IS_GOOD is used only inside the worker
         * and is not passed to onStatus by this class.
         */
        ALL_IS_GOOD,
        QUEUE_IS_EMPTY,
        USER_CANCELLED,
        /**
         * Chosen when MovieDatabase.canSync(activity) returns true for the item about to be sent;
         * the row stays queued and the worker pauses.
         */
        FREE_LIMIT_REACHED,
        /**
         * Set by onFlags when the import flags report a changed collection; the row stays queued
         * until the worker is resumed.
         */
        SYNCHRONIZATION_REQUIRED,
        /**
         * Preset by the worker before each sync check, so it remains when the wait is interrupted;
         * onSyncCheckFailed also sets it, along with syncErrorMessage.
         */
        CHECK_SYNCHRONIZATION_STATE_FAILED,
        /**
         * Set when submitItem returns error text; that text becomes the errorCode, and the row is
         * sent again on the next resume.
         */
        ITEM_ADDING_API_COMMAND_FAILED
    }

    /**
     * onItemCount, onProgress and onIdle run on the worker thread, and onStatus runs there or on
     * the thread that calls clearQueue. The rest run on the thread that queued or cancelled the
     * batch, so listeners that touch views must post to the UI thread.
     */
    public interface QueueListener {
        /**
         * Called after saveItemsToDatabase has written the batch and before the worker is resumed.
         */
        public void onItemsQueued(ArrayList<QueueItem> items);
        /**
         * Called with an empty error code when the user declines the duplicate prompt or cancels
         * the group dialog; nothing from that batch is stored.
         */
        public void onItemsFailed(ArrayList<QueueItem> items, String errorCode);
        /**
         * Reported once per run, when the worker loads the first row after being idle; the value
         * is the number of rows queued at that moment.
         */
        public void onItemCount(int count);
        /**
         * itemId is the item finished in the previous pass. With three rows A, B, C the sequence
         * is onItemCount(3), then onProgress(3, 1, A) when B loads and onProgress(3, 2, B) when C
         * loads. C is reported through onStatus with QUEUE_IS_EMPTY.
         */
        public void onProgress(int total, int processed, String itemId);
        /**
         * itemId is empty when no item applies, as with clearQueue; each onStatus call comes right
         * after the worker's gate has been reset.
         */
        public void onStatus(QueueStatus status, String errorCode, String itemId);
        /**
         * Sent by startWorkerThread with the result of hasItemsToAdd, just before a new worker is
         * created.
         */
        public void onHasItems(boolean hasItems);
        /**
         * Sent whenever a pass finds no row, after the worker's gate has been reset.
         */
        public void onIdle();
    }

    /**
     * One queued entry as written to items_to_add, item_personal_data, item_display_data and
     * item_children. Fields default to empty strings when built in code, but rows read back can
     * carry null where a joined row is missing.
     */
    public static class QueueItem {
        /**
         * Server id of the item; it ties the four tables together and is what isItemQueued and
         * deleteItem match on.
         */
        public String id = "";
        /**
         * Chooses the submit path in submitItem and the defaults in applyDefaults; stored in the
         * database as its ordinal.
         */
        public MovieDatabase.ItemKind type = MovieDatabase.ItemKind.DISC;
        public String imdbId = "";
        public String country = "";
        public String languageCode = "";
        /**
         * Sent as the type parameter and Type element for movies, and as the Type element for
         * series.
         */
        public String movieType = "";
        /**
         * Among the submit paths only addTvEpisode reads it, to refresh the series the episode
         * belongs to.
         */
        public String serieId = "";
        /**
         * Keys match the element names written by buildTitleXml, buildSeriesXml and buildMovieXml;
         * flag values are the strings True or False.
         */
        public HashMap<String, String> personalData = new HashMap<>();
        /**
         * Null until loadNextItem fills it with one map per item_children row; a non-empty list
         * makes addTitle send withchildren=true.
         */
        public ArrayList<HashMap<String, String>> children = null;
        /**
         * Set by queueItems when exactly one item is queued; the worker shares only after a
         * successful submit, not when the row is dropped as already present.
         */
        public boolean shareAfterAdd = false;

        // display data
        public String originalTitle = "";
        /**
         * Together with year, discType, languageCode and id, this feeds the share text in
         * shareAdded.
         */
        public String title = "";
        public boolean isBoxSet = false;
        public String year = "";
        public String localizedCountry = "";
        public String discType = "";
        public String thumbImageUrl = "";
        public String bigThumbImageUrl = "";
    }

    // Private members
    private SQLiteDatabase database = null;
    /**
     * Guarded by locking the list itself. Callbacks run while the lock is held and the list is
     * being iterated, so a callback must not add or remove listeners.
     */
    private final ArrayList<QueueListener> listeners = new ArrayList<QueueListener>();

    /**
     * Needed for the asset copy, dialogs, strings and runOnUiThread; set by attach and replaced by
     * queueItems.
     */
    private Activity activity = null;
    /**
     * The worker treats itself as live only while this field holds its own Thread, so clearing it
     * is how the worker is told to exit; it is volatile so that change is seen without a lock.
     */
    private volatile Thread workerThread = null;
    /**
     * Handoff between the worker and the MovieDatabase callbacks: reset before each sync check and
     * signalled by onFlags or onSyncCheckFailed.
     */
    private Signal syncLatch = new Signal(true);
    /**
     * Gate the worker waits on at the top of each pass. resumeWorker signals it, every status
     * report resets it, and isRunning reports its state.
     */
    private Signal workerSignal = new Signal(true);

    private String subtitle = null;     // til SocialShare
    private String title = null;     // til SocialShare
    private String type = null;     // til SocialShare
    private String description = null;     // til SocialShare
    private String posterUrl = null;     // til SocialShare
    private String header = null;     // til SocialShare
    private String footer = null;     // til SocialShare
    private String badge = null;     // til SocialShare

    /**
     * Batch waiting for the per-kind personal data screens; it is read when applyPersonalData
     * finds nothing missing.
     */
    private ArrayList<QueueItem> pendingItems = null;
    /**
     * A key mapped to null means that kind still needs its screen; applyPersonalData fills the
     * entries one screen at a time.
     */
    private HashMap<MovieDatabase.ItemKind, HashMap<String, String> > personalDataByType = null;
    /**
     * Kind whose screen was last opened by promptMissingData; applyPersonalData files the returned
     * data under it.
     */
    private MovieDatabase.ItemKind currentPersonalType = MovieDatabase.ItemKind.DISC;
    /**
     * Both counters are written only by the worker: totalCount is fixed when a run starts, and
     * processedCount grows by one per later pass.
     */
    private int processedCount = 0;
    private int totalCount = 0;
    /**
     * Shared between the worker and the MovieDatabase callbacks, which write it before signalling
     * syncLatch; the worker reads it after the latch returns.
     */
    private QueueStatus currentStatus = QueueStatus.QUEUE_IS_EMPTY;
    /**
     * Set from any thread by requestCancel and cleared by the worker when it acts on it.
     */
    private boolean cancelRequested = false;
    /**
     * Error text from the last onSyncCheckFailed; the worker passes it as errorCode with any
     * sync-check status other than ALL_IS_GOOD.
     */
    private String syncErrorMessage = "";
    /**
     * Next collection number handed out by applyDefaults. If queueItems reads 42 from
     * MovieDatabase and three discs use NextNumber, they get 42, 43 and 44, and the field ends at
     * 45.
     */
    private int nextCollectionNumber = -1;

    // Singleton
    private static AddToQueueManager instance = null;
    /**
     * Creates the shared instance on first use, so the database, worker and listeners outlive any
     * single activity.
     */
    public static AddToQueueManager getInstance() {
        if (instance == null) {
            instance = new AddToQueueManager();
        }
        return instance;
    }

    // Constructor
    private AddToQueueManager() {
    }

    // Private methods
    private boolean openDatabase() {

        // already open
        if (database != null) {
            // Reuses the open connection; stopWorkerThread sets the field back to null, so the
            // next attach or hasItemsToAdd reopens the file.
            return true;
        }

        // Read schema version from database
        String databasePath = AppSettings.getInstance().getDatabasePath() + File.separator + "addqueue.sqlite";
        try {
            // An open failure is swallowed and leaves database null, so the file is then treated
            // as missing and reseeded from assets.
            if (new File(databasePath).exists()) {
                synchronized (this) {
                    database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                }
            }
        } catch (SQLiteException localException) {
            // file does not exist?
        }

        // Null here means there was no file or it would not open, so a fresh copy is made from
        // assets; a failed copy just leaves database null.
        if (database == null) {

            // no database yet - copy from assets
            try {
                copyAssetDatabase(databasePath);
            } catch (IOException ex) {
                // failed to create file - disc full?
                // database is still null so we will handle this below
            }

            // try to open it now
            try {
                if (new File(databasePath).exists()) {
                    synchronized (this) {
                        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                    }
                }
            } catch (SQLiteException localException) {
                // give up - database remains null
            }

        } else {

            // existing file - check version and replace if needed
            int version = readSchemaVersion(database);
            // readSchemaVersion returns -1 when the db table can't be read, so such a file also
            // counts as old. A file reporting version 1 is replaced, dropping any rows queued in
            // it, while version 2 or higher is kept.
            if (version < 2) {

                // replace existing database with new one from assets
                database.close();
                // Cleared at once, so any failure below makes the method return false.
                database = null;

                // recreate file
                File dbFile = new File(databasePath);
                try {
                    // The delete result is not checked; the copy below writes through a
                    // FileOutputStream, which truncates whatever file is there.
                    dbFile.delete();
                    dbFile.createNewFile();
                } catch (IOException ex) {
                    return false;
                }

                // copy from assets
                try {
                    copyAssetDatabase(databasePath);
                } catch (IOException ex) {
                    // failed to create file - disc full?
                    // database is still null so we will handle this below
                }

                // try to open it now
                try {
                    if (new File(databasePath).exists()) {
                        synchronized (this) {
                            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                        }
                    }
                } catch (SQLiteException localException) {
                    // give up - database remains null
                }
            }
        }

        // True only when one of the open attempts succeeded.
        return database != null;
    }

    /**
     * Called by the worker right after it resets workerSignal on finding no row.
     */
    private void notifyListenersIdle() {
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.onIdle();
            }
        }
    }

    /**
     * Counts rows by the cursor's count; moveToFirst is false on an empty table, which leaves 0.
     * The worker calls this under the manager lock.
     */
    private int countItemsToAdd() {
        int ret = 0;
        Cursor cursor;
        String query = "SELECT id_on_server FROM items_to_add";
        synchronized (database) {
            cursor = database.rawQuery(query, null);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getCount();
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns the oldest queued item with its personal data, display data and children, or null
     * when the queue is empty.
     */
    private QueueItem loadNextItem() {

        QueueItem nextItem = null;

        // find next item
        Cursor cursor;
        // The LEFT JOINs keep the item even if its personal or display row is missing, and those
        // columns then read as null. Ordering by ROWID gives first-in, first-out order.
        String query = "SELECT * FROM items_to_add " +
                "LEFT JOIN item_personal_data on items_to_add.id_on_server=item_personal_data.parent_id_on_server " +
                "LEFT JOIN item_display_data on items_to_add.id_on_server=item_display_data.parent_id_on_server " +
                "ORDER BY items_to_add.ROWID ASC LIMIT 1";
        synchronized (database) {
            cursor = database.rawQuery(query, null);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                nextItem = readItem(cursor);
            }
            cursor.close();
        }

        // load children if any
        if (nextItem != null) {

            // Children are fetched separately because joining them above would repeat the parent
            // row once per child, and LIMIT 1 would keep only one of them.
            query = "SELECT * FROM item_children WHERE parent_id_on_server = ?";
            // Set to an empty list before the query, so an item returned by this method never has
            // null children.
            nextItem.children = new ArrayList<HashMap<String, String>>();
            synchronized (database) {
                cursor = database.rawQuery(query, new String[]{String.valueOf(nextItem.id)});
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    readChildRow(nextItem, cursor);
                }
                cursor.close();
            }
        }

        return nextItem;
    }

    /**
     * Returns at once when a worker already exists. Otherwise it tells listeners through
     * onHasItems whether rows are queued, which may open the database, and then starts a new
     * worker.
     */
    private void startWorkerThread() {

        if (workerThread != null) {
            return;
        }

        // tell listeners whether there is anything queued
        notifyListenersSync(hasItemsToAdd());

        // The worker runs while it is still the thread in workerThread. Each pass waits on
        // workerSignal, loads the oldest queued row, and reports on the item handled in the
        // previous pass. A row is deleted only when it succeeds or is already in the collection.
        // Any status report pauses the worker, so after a failure the same row is retried on the
        // next resume.
        workerThread = new Thread(null, new Runnable() {

            @Override
            public void run() {

                // Closes the gate before the first pass, so the new thread waits until
                // resumeWorker or saveItemsToDatabase signals it.
                workerSignal.reset();
                // Null marks the start of a run, so the next loaded row produces onItemCount
                // instead of onProgress.
                QueueItem previousItem = null;

                // Once stopWorkerThread clears workerThread, this thread leaves at its next check.
                while (workerThread == Thread.currentThread()) {

                    // reset if requested
                    if (cancelRequested) {
                        // A cancel is seen only here, after the current item has finished. It
                        // reports USER_CANCELLED with the previous item's id and pauses, leaving
                        // the rest of the queue in place.
                        cancelRequested = false;
                        currentStatus = QueueStatus.USER_CANCELLED;
                        notifyListenersStatus(previousItem, currentStatus, "");
                    }

                    // wait for all clear
                    try {
                        // An interrupt only prints the trace; the loop then goes on to the checks
                        // below as if it had been signalled.
                        workerSignal.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // if stop request instead of pause signal then we end the thread
                    if (workerThread != Thread.currentThread()) {
                        // stopWorkerThread wakes the thread after clearing workerThread, so waking
                        // into this state means exit rather than resume.
                        break;
                    }

                    // load next item from database
                    QueueItem item;
                    // Filled inside the lock only for the first row of a run, so the count and the
                    // load see the same table state.
                    int queuedCount = 0;
                    synchronized (AddToQueueManager.this) {
                        // stopWorkerThread closes the database under the same lock
                        if (workerThread != Thread.currentThread()) {
                            break;
                        }
                        item = loadNextItem();
                        // The total is taken once per run: with 5 rows queued at the start it
                        // stays 5, even if more rows are added before the run ends.
                        if (item != null && previousItem == null) {
                            queuedCount = countItemsToAdd();
                        }
                    }

                    // notify end or progress
                    if (item == null) {

                        // no more items to process
                        if (previousItem != null) {
                            // Reported only when this run handled an item; waking to an empty
                            // queue with no previous item goes straight to idle.
                            currentStatus = QueueStatus.QUEUE_IS_EMPTY;
                            notifyListenersStatus(previousItem, currentStatus, "");
                        }
                    } else if (previousItem == null) {

                        // first item - just count
                        processedCount = 0;
                        // Three rows queued at the start give onItemCount(3) here and reset the
                        // processed count to 0.
                        totalCount = queuedCount;
                        notifyListenersCount(totalCount);
                    } else {
                        // Counts the item handled in the previous pass, whether it was deleted or
                        // left for a retry.
                        ++processedCount;
                        notifyListenersProgress(previousItem, totalCount, processedCount);
                    }

                    if (item == null) {

                        // notify idle before we pause
                        workerSignal.reset();
                        // The gate was reset just above, so listeners hear onIdle only after the
                        // worker has been told to pause.
                        notifyListenersIdle();
                    } else {

                        // set status
                        if (MovieDatabase.getInstance().canSync(activity)) {
                            // When canSync is true, the worker reports this status and pauses
                            // without contacting the server; the row stays at the head of the
                            // queue.
                            currentStatus = QueueStatus.FREE_LIMIT_REACHED;
                        } else {
                            currentStatus = QueueStatus.ALL_IS_GOOD;
                        }

                        // if specific status then notify and pause
                        if (currentStatus != QueueStatus.ALL_IS_GOOD) {
                            // notifyListenersStatus resets the gate, so this pass ends with the
                            // row still queued.
                            notifyListenersStatus(item, currentStatus, "");
                        } else {

                            // all is still good - make sure mobile is synchronized
                            currentStatus = QueueStatus.CHECK_SYNCHRONIZATION_STATE_FAILED;
                            // The reset must come before the request: a signal left over from an
                            // earlier check would let the wait return at once, and a reset after a
                            // fast callback would lose it.
                            syncLatch.reset();
                            // MovieDatabase answers later through onFlags or onSyncCheckFailed,
                            // which set currentStatus before signalling.
                            requestSyncCheck();
                            try {
                                // Blocks the worker until onFlags or onSyncCheckFailed signals syncLatch
                                // from the MovieDatabase listener callbacks.
                                syncLatch.await();
                            } catch (InterruptedException e) {
                                currentStatus = QueueStatus.CHECK_SYNCHRONIZATION_STATE_FAILED;
                            }

                            // notify if still bad syncronization state
                            if (currentStatus != QueueStatus.ALL_IS_GOOD) {
                                // A sync problem pauses with the row still queued, passing
                                // syncErrorMessage as the error text. Below, the row is deleted
                                // without a request when hasDisc, isMovie without isOnlyOnDisc,
                                // isSerie or isEpisodeInCollection reports the id.
                                notifyListenersStatus(item, currentStatus, syncErrorMessage);
                            } else if (MovieDatabase.getInstance().hasDisc(item.id)
                                    || (MovieDatabase.getInstance().isMovie(item.id) && !MovieDatabase.getInstance().isOnlyOnDisc(item.id))
                                    || MovieDatabase.getInstance().isSerie(item.id)
                                    || MovieDatabase.getInstance().isEpisodeInCollection(item.id)) {

                                // item already in collection and not disc only - just delete it
                                deleteItemIfCurrent(item);

                            } else {
                                // Runs the blocking server call on this worker thread; null means
                                // success, and anything else is the error text.
                                String error = submitItem(item);
                                if (error != null) {

                                    // failed to add item - notify and pause
                                    currentStatus = QueueStatus.ITEM_ADDING_API_COMMAND_FAILED;
                                    // The row is kept, so the next resume sends it again.
                                    notifyListenersStatus(item, currentStatus, error);
                                } else {

                                    // item successfully added - delete it
                                    deleteItemIfCurrent(item);
                                    // Only a submitted item is shared; a row dropped as already
                                    // present is not.
                                    if (item.shareAfterAdd) {
                                        shareAdded(item);
                                    }
                                }
                            }
                        }
                    }

                    // next item
                    previousItem = item;
                }
            }
        });

        // start the thread - it will pause immediately
        workerThread.start();
    }

    /**
     * Asks MovieDatabase for a background refresh that checks for updates; the answer reaches the
     * waiting worker through onFlags or onSyncCheckFailed.
     */
    private void requestSyncCheck() {

        // Create display options
        MovieDatabase.DisplayOptions options = new MovieDatabase.DisplayOptions();
        options.compact = false;
        options.showCovers = false;
        options.checkForUpdates = true;
        options.showRatings = false;
        options.backgroundSync = true;

        // call refresh
        MovieDatabase.getInstance().refresh(activity, options);
    }

    // Output methods (SocialShare.MediaInfo)
    @Override
    public String getTitle() {
        // Set by shareAdded to the item's title; null until the first share.
        return title;
    }

    @Override
    public String getLanguageCode() {
        // Returns the subtitle field, which shareAdded fills with the item's language code.
        return subtitle;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getType() {
        // Holds the item's discType after shareAdded.
        return type;
    }

    @Override
    public String getSeriesLanguageCode() {
        // Returns the posterUrl field, which shareAdded also fills with the item's language code.
        return posterUrl;
    }

    @Override
    public String getAirDate() {
        // Returns the header field, set by shareAdded to the item's year.
        return header;
    }

    @Override
    public String getItemId() {
        // Returns the footer field, set by shareAdded to the item id.
        return footer;
    }

    @Override
    public String getYear() {
        // Returns the badge field, which shareAdded also sets to the item's year.
        return badge;
    }

    /** The added item is posted as the "When a title is added" setting says, from the UI thread. */
    private void shareAdded(final QueueItem item) {
        // The fields are filled on the worker before the runnable is posted, because SocialShare
        // reads them back through the getters of this instance.
        title = item.title;
        type = item.discType;
        subtitle = item.languageCode;
        posterUrl = item.languageCode;
        header = item.year;
        footer = item.id;
        badge = item.year;
        // The share UI is built from the activity, so it runs on the UI thread rather than on the
        // worker that calls this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SocialShare(activity, AddToQueueManager.this).shareWithAction(item.type, SocialShare.ShareAction.ADDED);
            }
        });
    }

    // Public methods
    public boolean hasItemsToAdd() {

        // Make sure database is open
        if (database == null) {
            // Opens the database lazily; if it can't be opened the answer is false, the same as
            // for an empty queue.
            if (!openDatabase()) {
                return false;
            }
        }

        // See if there are any items in database
        Cursor cursor;
        String query = "SELECT id_on_server FROM items_to_add";
        synchronized (database) {
            cursor = database.rawQuery(query, null);
        }
        boolean ret = false;
        if (cursor != null) {
            // moveToFirst is true exactly when at least one row exists.
            if (cursor.moveToFirst()) {
                ret = true;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Returns every queued row in insertion order for display. Children are not loaded, so each
     * item's children stays null. Requires an open database.
     */
    public ArrayList<QueueItem> loadAllItems() {

        ArrayList<QueueItem> ret = new ArrayList<QueueItem>();

        // find all items
        Cursor cursor;
        String query = "SELECT * FROM items_to_add " +
                "LEFT JOIN item_personal_data on items_to_add.id_on_server=item_personal_data.parent_id_on_server " +
                "LEFT JOIN item_display_data on items_to_add.id_on_server=item_display_data.parent_id_on_server " +
                "ORDER BY items_to_add.ROWID ASC";
        synchronized (database) {
            cursor = database.rawQuery(query, null);
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                QueueItem item = readItem(cursor);
                if (item != null) {
                    ret.add(item);
                }
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Resetting the gate first means a worker that returns to its wait stays there until resumed,
     * instead of starting another pass on the cleared tables.
     */
    public void clearQueue() {

        // pause the worker thread
        workerSignal.reset();

        // delete everything in the database (keep synchronization date)
        synchronized (database) {
            // The three deletes run in one transaction, so an SQLException rolls them all back and
            // the queue is left as it was.
            String deleteItems = "DELETE FROM items_to_add";
            String deletePersonalData = "DELETE FROM item_personal_data";
            String deleteDisplayData = "DELETE FROM item_display_data";
            database.beginTransaction();
            try {
                database.execSQL(deleteItems);
                database.execSQL(deletePersonalData);
                database.execSQL(deleteDisplayData);
                database.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }

        // notify GUI
        currentStatus = QueueStatus.USER_CANCELLED;
        // Reports USER_CANCELLED with an empty item id on the calling thread;
        // notifyListenersStatus also resets the gate and enables auto sync.
        notifyListenersStatus(null, currentStatus, "");
    }

    /**
     * Closes the database and wakes the worker only so it can see it is no longer the worker thread
     * and exit. It does nothing when the database was never opened.
     */
    public void stopWorkerThread() {
        if (database == null) {
            return;
        }
        // Takes this before database, the same order used by the worker's load and by
        // deleteItemIfCurrent, so neither can use the connection while it closes.
        synchronized (this) {
            synchronized (database) {
                database.close();
                // Null makes the next attach or hasItemsToAdd reopen the file.
                database = null;
            }
            // The signal may wake the worker before workerThread is cleared; the worker then
            // blocks on this lock and exits at the check inside it.
            workerSignal.signal();
            // Clearing the field also lets a later startWorkerThread create a new worker.
            workerThread = null;
        }
    }

    /**
     * Order matters: activity is set before openDatabase may copy the asset file, and the
     * MovieDatabase listener is added before the worker can request a sync check. Calling it again
     * keeps the running worker.
     */
    public void attach(Activity act) {
        activity = act;
        MovieDatabase.getInstance().addListener(this);
        openDatabase();
        startWorkerThread();
    }

    /**
     * Skips a listener already present by equals, so registering twice still yields one callback
     * per event.
     */
    public void addListener(QueueListener l) {
        boolean found = false;
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                if (listener.equals(l)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                listeners.add(l);
            }
        }
    }

    /**
     * Removes the first entry equal to l; a listener that is not registered is ignored.
     */
    public void removeListener(QueueListener l) {
        synchronized (listeners) {
            if (listeners.contains(l)) {
                listeners.remove(l);
            }
        }
    }

    /**
     * Opens the gate; a paused worker continues with the row at the head of the queue, retrying it
     * if a failure left it there.
     */
    public void resumeWorker() {
        workerSignal.signal();
    }

    /**
     * Status and message are written before the signal, so the worker sees them once its wait
     * returns.
     */
    @Override
    public void onSyncCheckFailed(String error, boolean serverConnected, boolean isDatabaseInvalid) {

        // sync was not possible
        currentStatus = QueueStatus.CHECK_SYNCHRONIZATION_STATE_FAILED;
        syncErrorMessage = error;
        syncLatch.signal();
    }

    @Override
    public void onFlags(MovieDatabase.ImportFlags importFlags) {

        // determine sync state on all items
        if (importFlags.collectionChanged) {
            // The worker reports this status and pauses; without a collection change it proceeds
            // to submit.
            currentStatus = QueueStatus.SYNCHRONIZATION_REQUIRED;
        } else {
            currentStatus = QueueStatus.ALL_IS_GOOD;
        }
        syncLatch.signal();
    }

    @Override
    public void onProgress(int importedItems, int localItems, boolean importingCollection) {
        // NOP
    }

    /**
     * Import progress and completion are not needed here; only onFlags and onSyncCheckFailed end
     * the worker's wait.
     */
    @Override
    public void onFinished(boolean success) {
        // NOP
    }

    /**
     * True only for an open, writable connection.
     */
    public boolean isDatabaseUsable() {
        return database != null && database.isOpen() && !database.isReadOnly();
    }

    /**
     * Matches the argument against id_on_server, the column holding QueueItem.id; a null argument
     * becomes the text null through String.valueOf. Requires an open database.
     */
    public boolean isItemQueued(String imdbId) {

        String query = "SELECT id_on_server FROM items_to_add WHERE id_on_server=?";
        Cursor cursor;
        Boolean ret = false;
        synchronized (database) {
            cursor = database.rawQuery(query, new String[]{String.valueOf(imdbId)});
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = true;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Reports the gate state, not whether a worker thread exists.
     */
    public boolean isRunning() {
        return workerSignal.isSignaled();
    }

    /**
     * The worker sees the flag at the start of its next pass, so the item being sent finishes
     * first.
     */
    public void requestCancel() {
        cancelRequested = true;
    }

    /**
     * Entry point for new items; it may show dialogs, so call it on the UI thread.
     */
    public void queueItems(Activity activity, ArrayList<QueueItem> items) {

        this.activity = activity;

        // Read once per batch; applyDefaults then counts up from this number.
        nextCollectionNumber = MovieDatabase.getInstance().getNextCollectionNumber();

        // check if we should report to social
        if (items.size() == 1) {
            // Share only when exactly one item is queued.
            items.get(0).shareAfterAdd = true;
        }

        // check if we already have any of these
        submitAll(items);
    }

    // Private methods
    private void applyDefaults(QueueItem item) {

        // add all items in default group
        SharedPreferences settings = AppSettings.getInstance().getPreferences();
        // Series get only a group and a collection number; episodes and any other kind get nothing
        // here.
        if (item.type == MovieDatabase.ItemKind.TV_SERIES) {

            item.personalData.put("Group", settings.getString("DefaultGroupForTVSeriesSetting", "Owned"));
            String useNumbers = settings.getString("TvSeriesCollectionNumberDefaultValue", "NextNumber");
            // NextNumber takes the next number and advances the counter. Any other value stores
            // -1, which is also what the XML builders send for an empty number.
            if ("NextNumber".equals(useNumbers)) {
                item.personalData.put("CollectionNumber", String.valueOf(nextCollectionNumber));
                ++nextCollectionNumber;
            } else {
                item.personalData.put("CollectionNumber", "-1");
            }

        } else if (item.type == MovieDatabase.ItemKind.DISC) {

            item.personalData.put("Group", settings.getString("DefaultGroupForDiscTitlesSetting", "Owned"));
            String useNumbers = settings.getString("DiscTitlesCollectionNumberDefaultValue", "NextNumber");
            if ("NextNumber".equals(useNumbers)) {
                item.personalData.put("CollectionNumber", String.valueOf(nextCollectionNumber));
                ++nextCollectionNumber;
            } else {
                item.personalData.put("CollectionNumber", "-1");
            }
            item.personalData.put("Location", settings.getString("DiscTitlesLocationDefaultValue", ""));
            item.personalData.put("Notes", settings.getString("DiscTitlesNotesDefaultValue", ""));
            String inv = settings.getString("DiscTitlesInvisibleToFriendsDefaultValue", "");
            // Only the setting value 1 gives True; an empty or missing setting gives False.
            item.personalData.put("InvisibleToFriends", "1".equals(inv) ? "True" : "False");
            String exc = settings.getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "");
            item.personalData.put("ExcludeOnline", "1".equals(exc) ? "True" : "False");
            String ins = settings.getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified");
            if ("CurrentDate".equals(ins)) {
                // US-locale month/day/year with a 12-hour clock and an AM/PM marker; the hour and
                // minute are not zero-padded.
                SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US);
                Date currentTime = new GregorianCalendar().getTime();
                item.personalData.put("PurchasedDate", sdf.format(currentTime));
            } else {
                // Any setting other than CurrentDate leaves the purchase date empty.
                item.personalData.put("PurchasedDate", "");
            }

        } else if (item.type == MovieDatabase.ItemKind.MOVIE) {

            // Same defaults as for disc titles, read from the movie settings.
            item.personalData.put("Group", settings.getString("DefaultGroupForMovieTitlesSetting", "Owned"));
            String useNumbers = settings.getString("MovieCollectionNumberDefaultValue", "NextNumber");
            if ("NextNumber".equals(useNumbers)) {
                item.personalData.put("CollectionNumber", String.valueOf(nextCollectionNumber));
                ++nextCollectionNumber;
            } else {
                item.personalData.put("CollectionNumber", "-1");
            }
            item.personalData.put("Location", settings.getString("MovieLocationDefaultValue", ""));
            item.personalData.put("Notes", settings.getString("MovieNotesDefaultValue", ""));
            String inv = settings.getString("MovieInvisibleToFriendsDefaultValue", "");
            item.personalData.put("InvisibleToFriends", "1".equals(inv) ? "True" : "False");
            String exc = settings.getString("MovieExcludeOnlineCollectionDefaultValue", "");
            item.personalData.put("ExcludeOnline", "1".equals(exc) ? "True" : "False");
            String ins = settings.getString("MoviePurchaseDateDefaultValue", "NotSpecified");
            if ("CurrentDate".equals(ins)) {
                SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US);
                Date currentTime = new GregorianCalendar().getTime();
                item.personalData.put("PurchasedDate", sdf.format(currentTime));
            } else {
                item.personalData.put("PurchasedDate", "");
            }
        }
    }

    /**
     * Adds a disc title using the device language and the saved country, not the item's own. The
     * response lists the titles, movies and series involved, and each is loaded into MovieDatabase
     * before the sync date is saved. Returns null on success or the first error text.
     */
    private String addTitle(final QueueItem item) {
        String language = AppSettings.getInstance().getDeviceLanguageCode();
        String country = AppSettings.getInstance().getCountry();

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("titleid", item.id);
        parameters.put("addmovies", "true");
        parameters.put("country", country);
        parameters.put("languagecode", language);

        ArrayList<HashMap<String, String>> children = item.children;
        // True only when loadNextItem found child rows for this item.
        final boolean hasChildrenToCheck = ( children != null && children.size() > 0 );
        parameters.put("withchildren", hasChildrenToCheck ? "true" : "false" );

        String personalDataXML = buildTitleXml(item.id, item.personalData);
        ResponseParser parser = new ResponseParser();
        StringBuffer errorText = new StringBuffer();
        // On failure the document is null and the error text is in errorText.
        Document document = parser.requestDocumentPost(ResponseParser.Command.CommandPostAddTitleToCollectionExtended, parameters, personalDataXML, errorText);
        if (document == null) {
            return errorText.toString();
        }

        Node node;

        // newly added personal disc titles...
        NodeList nodeList = document.getElementsByTagName("Title");
        // Each Title element's text is a title id; the first failing insert ends the method with
        // its error.
        for (int index = 0; index < nodeList.getLength(); ++index) {
            String titleId = nodeList.item(index).getFirstChild().getNodeValue();
            if (!MovieDatabase.getInstance().insertDiscTitle(titleId, true, errorText)) {
                return errorText.toString();
            }
        }

        // ...the associated movies
        errorText = new StringBuffer();
        // errorText was replaced just above, so the checks below see only text written by
        // storeMovie.
        nodeList = document.getElementsByTagName("Movie");
        for (int index = 0; index < nodeList.getLength(); ++index) {
            node = nodeList.item(index);
            String movieId = node.getFirstChild().getNodeValue();
            // storeMovie's return value is not used here; a failure is detected by text appearing
            // in errorText.
            MovieDatabase.getInstance().storeMovie(movieId, language, country, errorText);

            String error = errorText.toString();
            if(!TextUtils.isEmpty(error))
                return error;
        }

        // ...as well as associated TV-series
        errorText = new StringBuffer();
        // Same pattern for series; errorText was replaced again, so only refreshSeries output
        // counts.
        nodeList = document.getElementsByTagName("TVSeries");
        for (int index = 0; index < nodeList.getLength(); ++index) {
            node = nodeList.item(index);
            String seriesId = node.getFirstChild().getNodeValue();
            MovieDatabase.getInstance().refreshSeries(seriesId, language, country, errorText);
            String error = errorText.toString();
            if(!TextUtils.isEmpty(error))
                return error;

        }

        // Reached only after every step above succeeded, so the SynchronizedDate from the Response
        // element is stored only for a complete add.
        final String serverLastUpdated = document.getElementsByTagName("Response").item(0).getAttributes().getNamedItem("SynchronizedDate").getNodeValue();

        // store date only if the sync all was successful
        AppSettings.getInstance().setSynchronizedDate(serverLastUpdated);

        return null;
    }

    private void copyAssetDatabase(String databasePath) throws IOException {

        // Needs activity to be set, since the packaged asset is read through it.
        InputStream mInput = activity.getAssets().open("addqueue.sqlite");

        File dbFile = new File(databasePath);
        if (!dbFile.exists()) {
            dbFile.createNewFile();
        }

        // FileOutputStream truncates an existing file, so an old copy is fully replaced.
        OutputStream out = new FileOutputStream(databasePath);
        byte[] data = new byte[1024];
        int size;
        // read returns -1 at end of stream, which ends the loop; the buffer is 1024 bytes.
        while ((size = mInput.read(data)) > 0) {
            out.write(data, 0, size);
        }

        out.flush();
        out.close();
        mInput.close();
    }

    private void promptPersonalization(final ArrayList<QueueItem> items) {

        AppSettings settings = AppSettings.getInstance();
        // The stored int maps to a prompt mode; when it is unset the default is GROUP_ONLY.
        PersonalizationSettingsFragment.PromptType prompt = PersonalizationSettingsFragment.PromptType.fromValue(settings.getAppPreferences().getInt("PromptForPersonalizationType", PersonalizationSettingsFragment.PromptType.GROUP_ONLY.getValue()));
        // DISABLED uses settings defaults only and saves at once without any dialog.
        if (prompt == PersonalizationSettingsFragment.PromptType.DISABLED) {
            for (QueueItem queueItem : items) {
                applyDefaults(queueItem);
            }
            saveItemsToDatabase(items);
        } else if (prompt == PersonalizationSettingsFragment.PromptType.GROUP_ONLY) {
            // GROUP_ONLY asks for one group for the whole batch; the choice overrides the default
            // group.
            DialogHelper.showGroupDialog(activity, MovieDatabase.MovieGroup.UNDEFINED, false, false, new DialogHelper.GroupListener() {
                @Override
                public void onGroupSelected(MovieDatabase.MovieGroup group) {

                    for (QueueItem queueItem : items) {
                        applyDefaults(queueItem);
                        if (queueItem.personalData.containsKey("Group")) {
                            queueItem.personalData.remove("Group");
                        }
                        // group.label is stored as text and replaces the Group that applyDefaults
                        // put in.
                        queueItem.personalData.put("Group", String.valueOf(group.label));
                    }

                    // The warning appears while ShowGroupWarning is true, which is its default,
                    // and only for the six groups listed; otherwise the batch is saved directly.
                    if (AppSettings.getInstance().getAppPreferences().getBoolean("ShowGroupWarning", true)) {
                        if (group == MovieDatabase.MovieGroup.PREVIOUSLY_OWNED ||
                                group == MovieDatabase.MovieGroup.SEEN ||
                                group == MovieDatabase.MovieGroup.ORDERED ||
                                group == MovieDatabase.MovieGroup.WISHED ||
                                group == MovieDatabase.MovieGroup.INTERESTED ||
                                group == MovieDatabase.MovieGroup.PREVIOUSLY_RENTED) {

                            // Show warning on first encounter
                            String warnGroup = activity.getString(group.titleResId);
                            showGroupWarning(items, warnGroup);

                        } else {
                            saveItemsToDatabase(items);
                        }
                    } else {
                        saveItemsToDatabase(items);
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling stores nothing and reports the batch as failed with an empty
                    // error.
                    notifyListenersFailed(items, "");
                }
            });

        } else if (prompt == PersonalizationSettingsFragment.PromptType.ENABLED) {
            // ENABLED shows one personal data screen per kind, and saving waits for
            // applyPersonalData.
            sortByPersonalType(items);
        }
    }

    private boolean promptMissingData(HashMap<MovieDatabase.ItemKind, HashMap<String, String> > personalDataByType) {

        // Picks the first kind, in the order disc, movie, series, whose entry is still null, and
        // opens its screen. Returns true when a screen was opened and false when every entry has
        // data.
        String itemType = "";
        String title = "";

        if (personalDataByType.containsKey(MovieDatabase.ItemKind.DISC) && personalDataByType.get(MovieDatabase.ItemKind.DISC) == null) {

            // ask for disc data
            currentPersonalType = MovieDatabase.ItemKind.DISC;
            itemType = "ITEM_TYPE_DISC_TITLE";
            title = activity.getString(R.string.personal_data_for_disc_title);

        } else if (personalDataByType.containsKey(MovieDatabase.ItemKind.MOVIE) && personalDataByType.get(MovieDatabase.ItemKind.MOVIE) == null) {

            // ask for movie data
            currentPersonalType = MovieDatabase.ItemKind.MOVIE;
            itemType = "ITEM_TYPE_MOVIE";
            title = activity.getString(R.string.personal_data_for_movie);

        } else if (personalDataByType.containsKey(MovieDatabase.ItemKind.TV_SERIES) && personalDataByType.get(MovieDatabase.ItemKind.TV_SERIES) == null) {

            // ask for series data
            currentPersonalType = MovieDatabase.ItemKind.TV_SERIES;
            itemType = "ITEM_TYPE_TV_SERIES";
            title = activity.getString(R.string.personal_data_for_tv_series);
        }

        // With a single kind in the batch, the generic title replaces the per-kind one.
        if (personalDataByType.size() == 1) {
            title = activity.getString(R.string.personal_data);
        }

        // No kind was chosen above, so every entry is filled.
        if (TextUtils.isEmpty(itemType)) {
            // all types have data
            return false;
        }


        // ITEM_TYPE tells the screen which kind it edits; activity must be a MainBaseActivity for
        // the cast below.
        Bundle arguments = new Bundle();
        arguments.putString("ITEM_TYPE", itemType);
        arguments.putString("TITLE", title);
        ((MainBaseActivity)activity).showScreen(Screens.ScreenType.PERSONAL_DATA, arguments);

        return true;
    }

    @SuppressWarnings("ConstantConditions")
    private void sortByPersonalType(final ArrayList<QueueItem> items) {
        // Keeps the batch until the last screen returns through applyPersonalData.
        pendingItems = items;
        personalDataByType = new HashMap<>();

        // Find out what screens we need
        for (QueueItem item : items) {
            // Adds one null entry per kind present; episodes get no entry and keep their own
            // personal data. Two discs and a series give entries for disc and series, so the disc
            // screen opens first.
            if (item.type == MovieDatabase.ItemKind.DISC && !personalDataByType.containsKey(MovieDatabase.ItemKind.DISC)) {
                personalDataByType.put(MovieDatabase.ItemKind.DISC, null);
            } else if (item.type == MovieDatabase.ItemKind.MOVIE && !personalDataByType.containsKey(MovieDatabase.ItemKind.MOVIE)) {
                personalDataByType.put(MovieDatabase.ItemKind.MOVIE, null);
            } else if (item.type == MovieDatabase.ItemKind.TV_SERIES && !personalDataByType.containsKey(MovieDatabase.ItemKind.TV_SERIES)) {
                personalDataByType.put(MovieDatabase.ItemKind.TV_SERIES, null);
            }
        }

        promptMissingData(personalDataByType);
    }

    /**
     * Takes the values entered on the personal data screen; valid only after sortByPersonalType
     * has set pendingItems and personalDataByType.
     */
    public void applyPersonalData(Bundle personalData) {

        // Copies only the known keys; keys absent from the bundle stay absent and are later saved
        // as empty strings. applyDefaults is not run in this mode, so nothing else fills them.
        HashMap<String, String> personalDataMap = new HashMap<>();
        if (personalData.containsKey("Group")) {
            personalDataMap.put("Group", personalData.getString("Group"));
        }
        if (personalData.containsKey("CollectionNumber")) {
            personalDataMap.put("CollectionNumber", personalData.getString("CollectionNumber"));
        }
        if (personalData.containsKey("Rating")) {
            personalDataMap.put("Rating", personalData.getString("Rating"));
        }
        if (personalData.containsKey("Location")) {
            personalDataMap.put("Location", personalData.getString("Location"));
        }
        if (personalData.containsKey("Notes")) {
            personalDataMap.put("Notes", personalData.getString("Notes"));
        }
        if (personalData.containsKey("InvisibleToFriends")) {
            personalDataMap.put("InvisibleToFriends", personalData.getString("InvisibleToFriends"));
        }
        if (personalData.containsKey("ExcludeOnline")) {
            personalDataMap.put("ExcludeOnline", personalData.getString("ExcludeOnline"));
        }
        if (personalData.containsKey("PurchasedDate")) {
            personalDataMap.put("PurchasedDate", personalData.getString("PurchasedDate"));
        }
        if (personalData.containsKey("PurchasePrice")) {
            personalDataMap.put("PurchasePrice", personalData.getString("PurchasePrice"));
        }
        if (personalData.containsKey("PurchaseCurrency")) {
            personalDataMap.put("PurchaseCurrency", personalData.getString("PurchaseCurrency"));
        }
        if (personalData.containsKey("PurchasePlace")) {
            personalDataMap.put("PurchasePlace", personalData.getString("PurchasePlace"));
        }
        if (personalData.containsKey("ValuePerDate")) {
            personalDataMap.put("ValuePerDate", personalData.getString("ValuePerDate"));
        }
        if (personalData.containsKey("ValuePerAmount")) {
            personalDataMap.put("ValuePerAmount", personalData.getString("ValuePerAmount"));
        }
        if (personalData.containsKey("ValuePerCurrency")) {
            personalDataMap.put("ValuePerCurrency", personalData.getString("ValuePerCurrency"));
        }
        if (personalData.containsKey("Condition")) {
            personalDataMap.put("Condition", personalData.getString("Condition"));
        }

        // Filed under the kind whose screen was shown last.
        personalDataByType.put(currentPersonalType, personalDataMap);
        // Opens the next screen if a kind is still missing; otherwise the batch is complete and is
        // saved.
        if (!promptMissingData(personalDataByType)) {

            // we have all data
            for (QueueItem pendingItem : pendingItems) {
                // Every item of a type gets the same map instance. Editing one item's map would
                // change the others. Items with a type that has no entry keep their own map.
                if (personalDataByType.containsKey(pendingItem.type)) {
                    pendingItem.personalData = personalDataByType.get(pendingItem.type);
                }
            }
            saveItemsToDatabase(pendingItems);
        }
    }

    private HashMap<String, String> readPersonalData(Cursor cursor) {

        // Maps item_personal_data columns back to the keys saveItemsToDatabase wrote them from;
        // all fifteen keys are always present, holding null when the item had no personal row.
        HashMap<String, String> personalData = new HashMap<>();
        personalData.put("Group", cursor.getString(cursor.getColumnIndex("item_group")));
        personalData.put("CollectionNumber", cursor.getString(cursor.getColumnIndex("collection_number")));
        personalData.put("Rating", cursor.getString(cursor.getColumnIndex("rating")));
        personalData.put("Location", cursor.getString(cursor.getColumnIndex("location")));
        personalData.put("Notes", cursor.getString(cursor.getColumnIndex("notes")));
        personalData.put("InvisibleToFriends", cursor.getString(cursor.getColumnIndex("invisible_to_friends")));
        personalData.put("ExcludeOnline", cursor.getString(cursor.getColumnIndex("exclude_online")));
        personalData.put("PurchasedDate", cursor.getString(cursor.getColumnIndex("purchased_date")));
        personalData.put("PurchasePrice", cursor.getString(cursor.getColumnIndex("purchase_price")));
        personalData.put("PurchaseCurrency", cursor.getString(cursor.getColumnIndex("purchase_currency")));
        personalData.put("PurchasePlace", cursor.getString(cursor.getColumnIndex("purchase_place")));
        personalData.put("ValuePerDate", cursor.getString(cursor.getColumnIndex("value_per_date")));
        personalData.put("ValuePerAmount", cursor.getString(cursor.getColumnIndex("value_per_amount")));
        personalData.put("ValuePerCurrency", cursor.getString(cursor.getColumnIndex("value_per_currency")));
        personalData.put("Condition", cursor.getString(cursor.getColumnIndex("condition")));

        return personalData;
    }

    private void readChildRow(QueueItem parent, Cursor cursor) {
        // Reverse of the child insert in saveItemsToDatabase, mapping each column back to its
        // original map key.
        HashMap<String, String> item = new HashMap<>();

        item.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
        item.put("bigthumbnailwidth", cursor.getString(cursor.getColumnIndex("big_thumbnail_width")));
        item.put("sorttitle", cursor.getString(cursor.getColumnIndex("sort_title")));
        item.put("parentalRating", cursor.getString(cursor.getColumnIndex("parental_rating")));
        item.put("imdb", cursor.getString(cursor.getColumnIndex("imdb")));
        item.put("year", cursor.getString(cursor.getColumnIndex("year")));
        item.put("completepercentage", cursor.getString(cursor.getColumnIndex("complete_percentage")));
        item.put("edition", cursor.getString(cursor.getColumnIndex("edition")));
        item.put("title", cursor.getString(cursor.getColumnIndex("title")));
        item.put("country", cursor.getString(cursor.getColumnIndex("country")));
        item.put("id", cursor.getString(cursor.getColumnIndex("id")));
        item.put("bigthumbnailheight", cursor.getString(cursor.getColumnIndex("big_thumbnail_height")));
        item.put("thumbnailheight", cursor.getString(cursor.getColumnIndex("thumbnail_height")));
        item.put("thumbnailwidth", cursor.getString(cursor.getColumnIndex("thumbnail_width")));
        item.put("bigthumbnail", cursor.getString(cursor.getColumnIndex("big_thumbnail")));
        item.put("type", cursor.getString(cursor.getColumnIndex("type")));

        // Requires parent.children to be non-null, which loadNextItem ensures.
        parent.children.add(item);
    }

    private QueueItem readItem(Cursor cursor) {

        // Reads one joined row; values from a missing personal or display row come back as null,
        // and the boolean flags as false.
        QueueItem ret = new QueueItem();
        ret.id = cursor.getString(cursor.getColumnIndex("id_on_server"));
        // item_type holds the enum ordinal, as written by saveItemsToDatabase. Reordering
        // ItemKind would remap every queued row.
        ret.type = MovieDatabase.ItemKind.values()[cursor.getInt(cursor.getColumnIndex("item_type"))];
        ret.imdbId = cursor.getString(cursor.getColumnIndex("imdb_id"));
        ret.country = cursor.getString(cursor.getColumnIndex("country_inner_name"));
        ret.languageCode = cursor.getString(cursor.getColumnIndex("language_code"));
        ret.movieType = cursor.getString(cursor.getColumnIndex("movie_type"));
        ret.serieId = cursor.getString(cursor.getColumnIndex("serie_id"));
        ret.personalData = readPersonalData(cursor);
        // Flags are stored as 1 or 0, so any other value reads as false.
        ret.shareAfterAdd = cursor.getInt(cursor.getColumnIndex("do_social_sharing_after_added")) == 1;

        ret.originalTitle = cursor.getString(cursor.getColumnIndex("original_title"));
        ret.title = cursor.getString(cursor.getColumnIndex("title"));
        ret.isBoxSet = cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1;
        ret.year = cursor.getString(cursor.getColumnIndex("year"));
        ret.localizedCountry = cursor.getString(cursor.getColumnIndex("localized_country"));
        ret.discType = cursor.getString(cursor.getColumnIndex("disc_type"));
        ret.thumbImageUrl = cursor.getString(cursor.getColumnIndex("thumb_image_url"));
        ret.bigThumbImageUrl = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"));

        return ret;
    }

    private void saveItemsToDatabase(final ArrayList<QueueItem> items) {

        // put everything in database
        synchronized (database) {
            // One transaction for the whole batch, so an SQLException leaves none of it stored.
            database.beginTransaction();
            try {

                // Reused for each insert and cleared before it; the order of added values must
                // match the column list of the statement that follows.
                ArrayList<String> values = new ArrayList<>();
                for (QueueItem item : items) {

                    values.clear();
                    values.add(item.id);
                    // The ordinal is what readItem turns back into an ItemKind.
                    values.add(String.valueOf(item.type.ordinal()));
                    values.add(item.imdbId);
                    values.add(item.country);
                    values.add(item.languageCode);
                    values.add(item.movieType);
                    values.add(item.serieId);
                    values.add(item.shareAfterAdd ? "1" : "0");
                    String query = "INSERT INTO items_to_add (id_on_server, item_type, imdb_id, country_inner_name, language_code, movie_type, serie_id, do_social_sharing_after_added) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                    database.execSQL(query, values.toArray());

                    values.clear();
                    values.add(item.id);
                    // A missing key is stored as an empty string rather than null.
                    values.add(item.personalData.containsKey("Group") ? item.personalData.get("Group") : "");
                    values.add(item.personalData.containsKey("CollectionNumber") ? item.personalData.get("CollectionNumber") : "");
                    values.add(item.personalData.containsKey("Rating") ? item.personalData.get("Rating") : "");
                    values.add(item.personalData.containsKey("Location") ? item.personalData.get("Location") : "");
                    values.add(item.personalData.containsKey("Notes") ? item.personalData.get("Notes") : "");
                    values.add(item.personalData.containsKey("InvisibleToFriends") ? item.personalData.get("InvisibleToFriends") : "");
                    values.add(item.personalData.containsKey("ExcludeOnline") ? item.personalData.get("ExcludeOnline") : "");
                    values.add(item.personalData.containsKey("PurchasedDate") ? item.personalData.get("PurchasedDate") : "");
                    values.add(item.personalData.containsKey("PurchasePrice") ? item.personalData.get("PurchasePrice") : "");
                    values.add(item.personalData.containsKey("PurchaseCurrency") ? item.personalData.get("PurchaseCurrency") : "");
                    values.add(item.personalData.containsKey("PurchasePlace") ? item.personalData.get("PurchasePlace") : "");
                    values.add(item.personalData.containsKey("ValuePerDate") ? item.personalData.get("ValuePerDate") : "");
                    values.add(item.personalData.containsKey("ValuePerAmount") ? item.personalData.get("ValuePerAmount") : "");
                    values.add(item.personalData.containsKey("ValuePerCurrency") ? item.personalData.get("ValuePerCurrency") : "");
                    values.add(item.personalData.containsKey("Condition") ? item.personalData.get("Condition") : "");
                    query = "INSERT INTO item_personal_data (parent_id_on_server, item_group, collection_number, rating, location, notes, invisible_to_friends, exclude_online, purchased_date, purchase_price, purchase_currency, purchase_place, value_per_date, value_per_amount, value_per_currency, condition) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    database.execSQL(query, values.toArray());

                    values.clear();
                    values.add(item.id);
                    values.add(item.originalTitle);
                    values.add(item.title);
                    values.add(item.year);
                    values.add(item.localizedCountry);
                    values.add(item.discType);
                    values.add(item.thumbImageUrl);
                    values.add(item.bigThumbImageUrl);
                    values.add(item.isBoxSet ? "1" : "0");
                    query = "INSERT INTO item_display_data (parent_id_on_server, original_title, title, year, localized_country, disc_type, thumb_image_url, big_thumb_image_url, is_box_set) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    database.execSQL(query, values.toArray());

                    // Children may be null for items built by callers; such items get no child
                    // rows.
                    if (item.children != null) {
                        for (HashMap<String, String> child : item.children) {

                            values.clear();
                            values.add(item.id);
                            values.add(child.containsKey("thumbnail") ? child.get("thumbnail") : "");
                            values.add(child.containsKey("bigthumbnailwidth") ? child.get("bigthumbnailwidth") : "");
                            values.add(child.containsKey("sorttitle") ? child.get("sorttitle") : "");
                            values.add(child.containsKey("parentalRating") ? child.get("parentalRating") : "");
                            values.add(child.containsKey("imdb") ? child.get("imdb") : "");
                            values.add(child.containsKey("year") ? child.get("year") : "");
                            values.add(child.containsKey("completepercentage") ? child.get("completepercentage") : "");
                            values.add(child.containsKey("edition") ? child.get("edition") : "");
                            values.add(child.containsKey("title") ? child.get("title") : "");
                            values.add(child.containsKey("country") ? child.get("country") : "");
                            values.add(child.containsKey("id") ? child.get("id") : "");
                            values.add(child.containsKey("bigthumbnailheight") ? child.get("bigthumbnailheight") : "");
                            values.add(child.containsKey("thumbnailheight") ? child.get("thumbnailheight") : "");
                            values.add(child.containsKey("thumbnailwidth") ? child.get("thumbnailwidth") : "");
                            values.add(child.containsKey("bigthumbnail") ? child.get("bigthumbnail") : "");
                            values.add(child.containsKey("type") ? child.get("type") : "");
                            query = "INSERT INTO item_children (parent_id_on_server, thumbnail, big_thumbnail_width, sort_title, parental_rating, imdb, year, complete_percentage, edition, title, country, id, big_thumbnail_height, thumbnail_height, thumbnail_width, big_thumbnail, type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                            database.execSQL(query, values.toArray());
                        }
                    }
                }

                database.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }

        // notify listeners and resume processing
        notifyItemsQueued(items);
        // Once resumed, the worker picks up the new rows after any already queued.
        resumeWorker();
    }

    private void showGroupWarning(final ArrayList<QueueItem> items, String groupName) {

        // The dialog has only an OK button and setCancelable(false), so OK is the way out, and it
        // saves the batch.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The checkbox is the dialog's content view; checking it stops future warnings.
        final CheckBox doNotShowAgain = new CheckBox(activity);
        doNotShowAgain.setText(R.string.do_not_show_again);
        builder.setView(doNotShowAgain);

        builder.setTitle(R.string.details_group);
        builder.setMessage(activity.getString(R.string.add_to_group_warning, groupName))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // don't ask next time?
                if (doNotShowAgain.isChecked()) {
                    // The choice is persisted, so later batches skip the warning and save
                    // directly.
                    SharedPreferences.Editor editor = AppSettings.getInstance().getAppPreferences().edit();
                    editor.putBoolean("ShowGroupWarning", false);
                    editor.apply();
                }

                saveItemsToDatabase(items);
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    private void confirmExisting(final ArrayList<QueueItem> items, final int dupCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message;
        // Singular message for one conflict; otherwise the format string gets the count.
        if (dupCount == 1) {
            message = activity.getString(R.string.imdb_AlreadyExists);
        } else {
            message = String.format(activity.getString(R.string.multiple_imdb_AlreadyExists),
                    String.valueOf(dupCount));
        }

        builder.setTitle(activity.getString(R.string.adding_titles))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes continues to personal data for the whole batch, including the
                        // conflicting items.
                        promptPersonalization(items);
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // No stores nothing and reports the batch as failed.
                        notifyListenersFailed(items, "");
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void submitAll(final ArrayList<QueueItem> items) {

        // count duplicates
        int dupCount = 0;
        // After counting, a conflict count above zero goes to confirmExisting, a batch of only
        // episodes is saved with no personal data prompt, and anything else goes to
        // promptPersonalization. An empty batch matches the episode case, so it is saved as empty
        // and the worker resumed.
        int episodeCount = 0;
        // A conflict is a disc item whose IMDb id is reported by existsByImdbId but not by
        // hasDiscWithImdbId; series, episodes, items without an IMDb id and the one fixed id
        // tested below are not counted.
        for (QueueItem item : items) {

            // just count episodes so we know if there are only those
            if (item.type == MovieDatabase.ItemKind.TV_SERIES_EPISODE) {
                ++episodeCount;
                continue;
            }

            // count existing disc titles
            if (item.type != MovieDatabase.ItemKind.TV_SERIES && !TextUtils.isEmpty(item.imdbId) && !"tt0000000".equalsIgnoreCase(item.imdbId)) {

                if (MovieDatabase.getInstance().existsByImdbId(item.imdbId)) {

                    // Non-disc items, and discs whose IMDb id already has a disc, are skipped
                    // here.
                    if (item.type != MovieDatabase.ItemKind.DISC || MovieDatabase.getInstance().hasDiscWithImdbId(item.imdbId)) {
                        // not a conflict!
                        continue;
                    }

                    // found one!
                    ++dupCount;
                }
            }
        }

        // process any prompt events
        if (dupCount > 0) {
            // something is not new
            confirmExisting(items, dupCount);

        } else if (episodeCount == items.size()) {
            // only episodes - just save them
            saveItemsToDatabase(items);

        } else {
            // nothing is new - just prompt for personal data
            promptPersonalization(items);
        }
    }

    private String addTvSeries(final QueueItem item) {

        // Unlike addTitle, series use the item's own language code and country.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("seriesid", item.id);
        parameters.put("languagecode", item.languageCode);
        parameters.put("country", item.country);

        // The XML carries the series personal data, with movieType as its Type.
        String personalDataXML = buildSeriesXml(item.id, item.movieType, item.personalData);
        ResponseParser parser = new ResponseParser();
        StringBuffer errorText = new StringBuffer();
        Document document = parser.requestDocumentPost(ResponseParser.Command.CommandPostAddTVSeriesToUserCollectionExtended, parameters, personalDataXML, errorText);
        if (document == null) {
            return errorText.toString();
        }

        // The server add has succeeded by this point; a failed local refresh still returns its
        // error, so the row is kept and sent again on resume.
        if (!MovieDatabase.getInstance().refreshSeries(item.id, item.languageCode, item.country, errorText)) {
            return errorText.toString();
        }

        // Stored only after both the add and the refresh succeeded.
        String lastUpdated = document.getElementsByTagName("Response").item(0).getAttributes().getNamedItem("SynchronizedDate").getNodeValue();

        // store date only if the sync all was successful
        AppSettings.getInstance().setSynchronizedDate(lastUpdated);

        return null;
    }

    private String addTvEpisode(final QueueItem item) {

        // Episodes are sent without personal data, through requestDocument rather than a POST.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("episodeid", item.id);
        parameters.put("languagecode", item.languageCode);
        parameters.put("country", item.country);

        ResponseParser parser = new ResponseParser();
        StringBuffer errorText = new StringBuffer();
        Document document = parser.requestDocument(ResponseParser.Command.CommandAddTVEpisodeToUserCollection, parameters, errorText);
        if (document == null) {
            return errorText.toString();
        }

        // Both steps run even if the first fails, since each is assigned before the check.
        boolean personalDataLoaded = MovieDatabase.getInstance().loadEpisodePersonalData(item.id, errorText);
        boolean seriesUpdated = MovieDatabase.getInstance().refreshSeries(item.serieId, errorText);
        if (personalDataLoaded && seriesUpdated) {

            String lastUpdated = document.getElementsByTagName("Response").item(0).getAttributes().getNamedItem("SynchronizedDate").getNodeValue();

            // store date only if the sync all was successful
            AppSettings.getInstance().setSynchronizedDate(lastUpdated);

            return null;
        }

        // When either local step fails, the generic connection message is returned instead of
        // errorText.
        return activity.getString(R.string.error_connection_failed_prompt);
    }

    private String addMovie(final QueueItem item) {

        // A movie already present but marked as only on disc is changed in place rather than
        // added; other movies are added. The worker has already dropped movies that are present
        // and not disc-only.
        if (MovieDatabase.getInstance().isMovie(item.id) && MovieDatabase.getInstance().isOnlyOnDisc(item.id)) {

            // Modify the movie, marking it as having connected titles
            String personalData = buildMovieXml(item.id, item.movieType, item.personalData, true);

            // Call API
            ResponseParser parser = new ResponseParser();
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("movieid", item.id);
            StringBuffer errorText = new StringBuffer();
            // The XML includes OnlyDiscConnected=False because hasConnectedTitle is true for this
            // call.
            Document document = parser.requestDocumentPost(ResponseParser.Command.CommandChangeMovieInCollection, parameters, personalData, errorText);
            // Any error text counts as failure, even when a document came back.
            if (document == null || !TextUtils.isEmpty(errorText.toString())) {
                return errorText.toString();
            }

            // The purchase check supplies the last argument of syncAll; syncAll's result is not
            // checked, and no sync date is stored in this branch.
            boolean hasPurchase = PurchaseManager.getInstance().checkAccess(activity, true);
            MovieDatabase.getInstance().syncAll(false, true, hasPurchase);

        } else {

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("movieid", item.id);
            parameters.put("languagecode", item.languageCode);
            parameters.put("country", item.country);
            parameters.put("type", item.movieType);

            // Plain add, so no OnlyDiscConnected element is written.
            String personalDataXML = buildMovieXml(item.id, item.movieType, item.personalData, false);
            ResponseParser parser = new ResponseParser();
            StringBuffer errorText = new StringBuffer();
            Document document = parser.requestDocumentPost(ResponseParser.Command.CommandPostAddMovieToUserCollectionExtended, parameters, personalDataXML, errorText);
            if (document == null) {
                return errorText.toString();
            }
            // The movie is then loaded into MovieDatabase with the item's language and country.
            if (!MovieDatabase.getInstance().storeMovie(item.id, item.languageCode, item.country, errorText)) {
                return errorText.toString();
            }

            // Here the SynchronizedDate attribute may be absent, in which case no date is stored.
            Node lastUpdated = document.getElementsByTagName("Response").item(0).getAttributes().getNamedItem("SynchronizedDate");

            // store date only if the sync all was successful
            if (lastUpdated != null) {
                String lastUpdatedStr = lastUpdated.getNodeValue();
                AppSettings.getInstance().setSynchronizedDate(lastUpdatedStr);
            }
        }

        return null;
    }

    private void deleteItem(final QueueItem item) {

        synchronized (database) {
            // Removes the item's rows from all four tables in one transaction; on an SQLException
            // none are removed and the row stays queued.
            database.beginTransaction();
            try {
                String deleteItem = "DELETE FROM items_to_add WHERE id_on_server=?";
                String deletePersonalData = "DELETE FROM item_personal_data WHERE parent_id_on_server=?";
                String deleteDisplayData = "DELETE FROM item_display_data WHERE parent_id_on_server=?";
                String deleteChildren = "DELETE FROM item_children WHERE parent_id_on_server=?";
                Object[] args = new Object[]{String.valueOf(item.id)};

                database.execSQL(deleteItem, args);
                database.execSQL(deletePersonalData, args);
                database.execSQL(deleteDisplayData, args);
                database.execSQL(deleteChildren, args);

                database.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    private void deleteItemIfCurrent(final QueueItem item) {
        // Holds the manager lock, so stopWorkerThread can't close the database between the check
        // and the delete.
        synchronized (this) {
            // A worker that has been told to stop leaves its row in place for the next worker to
            // handle.
            if (workerThread == Thread.currentThread()) {
                deleteItem(item);
            }
        }
    }

    private String submitItem(final QueueItem item) {
        // Each path returns null on success or error text on failure.
        switch (item.type) {
            case TV_SERIES:
                return addTvSeries(item);
            case TV_SERIES_EPISODE:
                return addTvEpisode(item);
            case MOVIE:
                return addMovie(item);
            // DISC, and any other kind not listed, goes through addTitle.
            default:
                return addTitle(item);
        }
    }

    private String buildTitleXml(String titleId, HashMap<String, String> personalData) {

        // Returns the serialized XML, or an empty string if building it throws.
        String xml = "";
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentFactory.newDocumentBuilder();
            Document document = builder.newDocument();

            Element root = document.createElement("PersonalData");
            document.appendChild(root);
            root.setAttribute("TitleID", titleId);

            Element collectionNumberElement = document.createElement("CollectionNumber");
            // A missing or empty collection number becomes -1: an empty value is sent as -1, while
            // 42 is sent as 42.
            collectionNumberElement.setTextContent(TextUtils.isEmpty(personalData.get("CollectionNumber")) ? "-1" : personalData.get("CollectionNumber"));
            root.appendChild(collectionNumberElement);

            Element groupElement = document.createElement("Group");
            groupElement.setTextContent(personalData.get("Group"));
            root.appendChild(groupElement);

            // For queued rows readPersonalData puts all fifteen keys, so these optional elements
            // are written even when their value is empty.
            if (personalData.containsKey("Rating")) {
                Element ratingElement = document.createElement("Rating");
                ratingElement.setTextContent(personalData.get("Rating"));
                root.appendChild(ratingElement);
            }
            if (personalData.containsKey("Location")) {
                Element locationElement = document.createElement("Location");
                locationElement.setTextContent(personalData.get("Location"));
                root.appendChild(locationElement);
            }
            if (personalData.containsKey("Notes")) {
                Element notesElement = document.createElement("Notes");
                notesElement.setTextContent(personalData.get("Notes"));
                root.appendChild(notesElement);
            }
            if (personalData.containsKey("InvisibleToFriends")) {
                Element invisibleElement = document.createElement("InvisibleToFriends");
                invisibleElement.setTextContent(personalData.get("InvisibleToFriends"));
                root.appendChild(invisibleElement);
            }
            if (personalData.containsKey("ExcludeOnline")) {
                Element excludeOnlineElement = document.createElement("ExcludeOnline");
                excludeOnlineElement.setTextContent(personalData.get("ExcludeOnline"));
                root.appendChild(excludeOnlineElement);
            }

            if (personalData.containsKey("PurchasedDate")) {
                Element purchasedDateElement = document.createElement("PurchasedDate");
                purchasedDateElement.setTextContent(personalData.get("PurchasedDate"));
                root.appendChild(purchasedDateElement);
            }
            if (personalData.containsKey("PurchasePrice")) {
                Element purchasePriceElement = document.createElement("PurchasePrice");
                purchasePriceElement.setTextContent(personalData.get("PurchasePrice"));
                root.appendChild(purchasePriceElement);
            }
            if (personalData.containsKey("PurchaseCurrency")) {
                Element purchaseCurrencyElement = document.createElement("PurchaseCurrency");
                purchaseCurrencyElement.setTextContent(personalData.get("PurchaseCurrency"));
                root.appendChild(purchaseCurrencyElement);
            }
            if (personalData.containsKey("PurchasePlace")) {
                Element purchasePlaceElement = document.createElement("PurchasePlace");
                purchasePlaceElement.setTextContent(personalData.get("PurchasePlace"));
                root.appendChild(purchasePlaceElement);
            }
            if (personalData.containsKey("ValuePerDate")) {
                Element valuePerDateElement = document.createElement("ValuePerDate");
                valuePerDateElement.setTextContent(personalData.get("ValuePerDate"));
                root.appendChild(valuePerDateElement);
            }
            if (personalData.containsKey("ValuePerAmount")) {
                Element valuePerAmountElement = document.createElement("ValuePerAmount");
                valuePerAmountElement.setTextContent(personalData.get("ValuePerAmount"));
                root.appendChild(valuePerAmountElement);
            }
            if (personalData.containsKey("ValuePerCurrency")) {
                Element valuePerCurrencyElement = document.createElement("ValuePerCurrency");
                valuePerCurrencyElement.setTextContent(personalData.get("ValuePerCurrency"));
                root.appendChild(valuePerCurrencyElement);
            }
            if (personalData.containsKey("Condition")) {
                Element conditionElement = document.createElement("Condition");
                conditionElement.setTextContent(personalData.get("Condition"));
                root.appendChild(conditionElement);
            }

            // These are always blank
            Element titleElement = document.createElement("Title");
            titleElement.setTextContent("");
            root.appendChild(titleElement);
            Element sortTitleElement = document.createElement("SortTitle");
            sortTitleElement.setTextContent("");
            root.appendChild(sortTitleElement);
            Element lentToElement = document.createElement("LentTo");
            lentToElement.setTextContent("");
            root.appendChild(lentToElement);
            Element lentDueElement = document.createElement("LentDue");
            lentDueElement.setTextContent("");
            root.appendChild(lentDueElement);
            Element tagsElement = document.createElement("Tags");
            tagsElement.setTextContent("");
            root.appendChild(tagsElement);
            Element pathElement = document.createElement("Path");
            pathElement.setTextContent("");
            root.appendChild(pathElement);
            // Unlike the blank fields around it, ExcludeMobileSoftware and Online carry the text
            // False.
            Element excludeMobileElement = document.createElement("ExcludeMobileSoftware");
            excludeMobileElement.setTextContent("False");
            root.appendChild(excludeMobileElement);
            Element discLocationsElement = document.createElement("DiscLocations");
            discLocationsElement.setTextContent("");
            root.appendChild(discLocationsElement);
            Element onlineElement = document.createElement("Online");
            onlineElement.setTextContent("False");
            root.appendChild(onlineElement);

            // Serialized by AppUtils.documentToString; any exception in building or serializing
            // leaves xml empty, and the request then goes out with that empty body.
            xml = AppUtils.documentToString(document);

        } catch (Exception ignored) {
        }

        return xml;
    }

    private String buildSeriesXml(String seriesId, String mediaType, HashMap<String, String> personalData) {

        String xml = "";
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentFactory.newDocumentBuilder();
            Document document = builder.newDocument();

            Element root = document.createElement("PersonalData");
            document.appendChild(root);
            // Series XML sends fewer fields than titles or movies: no location, purchase or value
            // data.
            root.setAttribute("SerieID", seriesId);

            Element collectionNumberElement = document.createElement("CollectionNumber");
            collectionNumberElement.setTextContent(TextUtils.isEmpty(personalData.get("CollectionNumber")) ? "-1" : personalData.get("CollectionNumber"));
            root.appendChild(collectionNumberElement);

            Element groupElement = document.createElement("Group");
            groupElement.setTextContent(personalData.get("Group"));
            root.appendChild(groupElement);

            if (personalData.containsKey("Rating")) {
                Element ratingElement = document.createElement("Rating");
                ratingElement.setTextContent(personalData.get("Rating"));
                root.appendChild(ratingElement);
            }
            if (personalData.containsKey("Notes")) {
                Element notesElement = document.createElement("Notes");
                notesElement.setTextContent(personalData.get("Notes"));
                root.appendChild(notesElement);
            }
            if (personalData.containsKey("InvisibleToFriends")) {
                Element invisibleElement = document.createElement("InvisibleToFriends");
                String value = personalData.get("InvisibleToFriends");
                // An empty flag is sent as False rather than blank.
                if (TextUtils.isEmpty(value)) {
                    value = "False";
                }
                invisibleElement.setTextContent(value);
                root.appendChild(invisibleElement);
            }
            if (personalData.containsKey("ExcludeOnline")) {
                Element excludeOnlineElement = document.createElement("ExcludeOnline");
                String value = personalData.get("ExcludeOnline");
                if (TextUtils.isEmpty(value)) {
                    value = "False";
                }
                excludeOnlineElement.setTextContent(value);
                root.appendChild(excludeOnlineElement);
            }

            // movieType from the queued item becomes the Type element.
            Element typeElement = document.createElement("Type");
            typeElement.setTextContent(mediaType);
            root.appendChild(typeElement);

            xml = AppUtils.documentToString(document);

        } catch (Exception ignored) {

        }

        return xml;
    }

    private String buildMovieXml(String id, String mediaType, HashMap<String, String> personalData, boolean hasConnectedTitle) {

        String xml = "";
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentFactory.newDocumentBuilder();
            Document document = builder.newDocument();

            Element root = document.createElement("PersonalData");
            document.appendChild(root);
            // Same layout as buildTitleXml plus Type and Categories; the False defaults for the
            // two flags are not applied here, so empty values are sent blank.
            root.setAttribute("MovieID", id);

            Element collectionNumberElement = document.createElement("CollectionNumber");
            collectionNumberElement.setTextContent(TextUtils.isEmpty(personalData.get("CollectionNumber")) ? "-1" : personalData.get("CollectionNumber"));
            root.appendChild(collectionNumberElement);

            Element groupElement = document.createElement("Group");
            groupElement.setTextContent(personalData.get("Group"));
            root.appendChild(groupElement);

            if (personalData.containsKey("Rating")) {
                Element ratingElement = document.createElement("Rating");
                ratingElement.setTextContent(personalData.get("Rating"));
                root.appendChild(ratingElement);
            }
            if (personalData.containsKey("Location")) {
                Element locationElement = document.createElement("Location");
                locationElement.setTextContent(personalData.get("Location"));
                root.appendChild(locationElement);
            }
            if (personalData.containsKey("Notes")) {
                Element notesElement = document.createElement("Notes");
                notesElement.setTextContent(personalData.get("Notes"));
                root.appendChild(notesElement);
            }
            if (personalData.containsKey("InvisibleToFriends")) {
                Element invisibleElement = document.createElement("InvisibleToFriends");
                invisibleElement.setTextContent(personalData.get("InvisibleToFriends"));
                root.appendChild(invisibleElement);
            }
            if (personalData.containsKey("ExcludeOnline")) {
                Element excludeOnlineElement = document.createElement("ExcludeOnline");
                excludeOnlineElement.setTextContent(personalData.get("ExcludeOnline"));
                root.appendChild(excludeOnlineElement);
            }

            if (personalData.containsKey("PurchasedDate")) {
                Element purchasedDateElement = document.createElement("PurchasedDate");
                purchasedDateElement.setTextContent(personalData.get("PurchasedDate"));
                root.appendChild(purchasedDateElement);
            }
            if (personalData.containsKey("PurchasePrice")) {
                Element purchasePriceElement = document.createElement("PurchasePrice");
                purchasePriceElement.setTextContent(personalData.get("PurchasePrice"));
                root.appendChild(purchasePriceElement);
            }
            if (personalData.containsKey("PurchaseCurrency")) {
                Element purchaseCurrencyElement = document.createElement("PurchaseCurrency");
                purchaseCurrencyElement.setTextContent(personalData.get("PurchaseCurrency"));
                root.appendChild(purchaseCurrencyElement);
            }
            if (personalData.containsKey("PurchasePlace")) {
                Element purchasePlaceElement = document.createElement("PurchasePlace");
                purchasePlaceElement.setTextContent(personalData.get("PurchasePlace"));
                root.appendChild(purchasePlaceElement);
            }
            if (personalData.containsKey("ValuePerDate")) {
                Element valuePerDateElement = document.createElement("ValuePerDate");
                valuePerDateElement.setTextContent(personalData.get("ValuePerDate"));
                root.appendChild(valuePerDateElement);
            }
            if (personalData.containsKey("ValuePerAmount")) {
                Element valuePerAmountElement = document.createElement("ValuePerAmount");
                valuePerAmountElement.setTextContent(personalData.get("ValuePerAmount"));
                root.appendChild(valuePerAmountElement);
            }
            if (personalData.containsKey("ValuePerCurrency")) {
                Element valuePerCurrencyElement = document.createElement("ValuePerCurrency");
                valuePerCurrencyElement.setTextContent(personalData.get("ValuePerCurrency"));
                root.appendChild(valuePerCurrencyElement);
            }
            if (personalData.containsKey("Condition")) {
                Element conditionElement = document.createElement("Condition");
                conditionElement.setTextContent(personalData.get("Condition"));
                root.appendChild(conditionElement);
            }

            Element typeElement = document.createElement("Type");
            typeElement.setTextContent(mediaType);
            root.appendChild(typeElement);

            // These are always blank
            Element titleElement = document.createElement("Title");
            titleElement.setTextContent("");
            root.appendChild(titleElement);
            Element sortTitleElement = document.createElement("SortTitle");
            sortTitleElement.setTextContent("");
            root.appendChild(sortTitleElement);
            Element lentToElement = document.createElement("LentTo");
            lentToElement.setTextContent("");
            root.appendChild(lentToElement);
            Element lentDueElement = document.createElement("LentDue");
            lentDueElement.setTextContent("");
            root.appendChild(lentDueElement);
            Element tagsElement = document.createElement("Tags");
            tagsElement.setTextContent("");
            root.appendChild(tagsElement);
            Element categoriesElement = document.createElement("Categories");
            categoriesElement.setTextContent("");
            root.appendChild(categoriesElement);

            // Only the change-in-place call in addMovie passes true.
            if (hasConnectedTitle) {
                Element hasDiscElement = document.createElement("OnlyDiscConnected");
                hasDiscElement.setTextContent("False");
                root.appendChild(hasDiscElement);
            }

            // These always blank
            Element pathElement = document.createElement("Path");
            pathElement.setTextContent("");
            root.appendChild(pathElement);
            // Named ExcludeMobile here, while buildTitleXml writes ExcludeMobileSoftware.
            Element excludeMobileElement = document.createElement("ExcludeMobile");
            excludeMobileElement.setTextContent("False");
            root.appendChild(excludeMobileElement);
            Element onlineElement = document.createElement("Online");
            onlineElement.setTextContent("False");
            root.appendChild(onlineElement);

            xml = AppUtils.documentToString(document);

        } catch (Exception ignored) {

        }

        return xml;
    }

    // Reads the schema version stored in the db table, -1 if it can't be read
    private int readSchemaVersion(SQLiteDatabase database) {
        // The parameter shadows the field; openDatabase passes the freshly opened connection.
        if (database == null) {
            return -1;
        }
        try {
            String query = "SELECT version FROM db";
            Cursor cursor;
            synchronized (this) {
                cursor = database.rawQuery(query, null);
            }
            if (cursor != null) {
                int version = -1;
                // Only the first row is read; an empty table also yields -1.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("version");
                    version = cursor.getInt(index);
                }
                cursor.close();
                return version;
            }
            return -1;
        } catch (Exception localException) {
        }
        return -1;
    }

    private void notifyListenersSync(boolean hasItems) {

        // notify listeners
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.onHasItems(hasItems);
            }
        }
    }

    private void notifyListenersCount(int count) {

        // notify listeners
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.onItemCount(count);
            }
        }
    }

    /**
     * A null item is reported with an empty id.
     */
    private void notifyListenersProgress(QueueItem item, int totalCount, int processedCount) {

        // notify listeners
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.onProgress(totalCount, processedCount, item != null ? item.id : "");
            }
        }
    }

    /**
     * Every status report goes through here: it resets workerSignal so the worker waits at its
     * next pass, informs listeners, and then enables auto sync through AppSettings.
     */
    private void notifyListenersStatus(QueueItem item, QueueStatus status, String errorCode) {

        // pause the worker thread
        workerSignal.reset();

        // notify listeners
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.onStatus(status, errorCode, item != null ? item.id : "");
            }
        }

        // let autosync begin
        AppSettings.getInstance().enableAutoSync();
    }

    /**
     * Used by the two dialog cancel paths, both of which pass an empty error.
     */
    private void notifyListenersFailed(ArrayList<QueueItem> items, String error) {
        // notify listeners
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.onItemsFailed(items, error);
            }
        }
    }

    /**
     * Runs on whichever thread called saveItemsToDatabase, before the worker is resumed.
     */
    private void notifyItemsQueued(ArrayList<QueueItem> items) {

        // notify listeners
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.onItemsQueued(items);
            }
        }
    }
}
