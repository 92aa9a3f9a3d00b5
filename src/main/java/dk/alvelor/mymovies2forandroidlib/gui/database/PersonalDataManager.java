/*
 * Runs the edit, delete, report and contribute flows for the personal data a user keeps on
 * collection items (discs, movies, TV series and episodes), all through one shared singleton. A
 * start method stores the activity and either a fresh EditableItem or a list of selected items.
 * checkEditPermission then either asks the RefreshListener to unlock editing or calls editField,
 * which opens the matching dialog or detail screen. Confirming an edit calls startSync, which
 * refreshes MovieDatabase and waits for onFlags before applyChanges posts the change. Server
 * replies reach onCommandResult, which writes the fields into the local database and notifies the
 * DataChangeListeners.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import app.movies.model.DiscItem;
import app.movies.model.Edition;
import app.movies.model.MediaItem;
import app.movies.model.MovieItem;
import app.movies.model.SeriesItem;
import app.util.AppUtils;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one editing session at a time. Each start method overwrites the activity and the item
 * state, so an edit begun before the previous one finishes replaces the earlier data. Callbacks
 * from MovieDatabase, ResponseParser and SocialShare all come back to this one object, and they
 * read whatever session is current when they arrive.
 */
public class PersonalDataManager implements MovieDatabase.MovieDatabaseListener, MovieDatabase.ResultCallback, ResponseParser.ResultListener, SocialShare.MediaInfo {

    /**
     * Request code handed to the refresh listener when collection editing is locked.
     */
    private static final int EDIT_PERMISSION_REQUEST_CODE = 10100;

    /**
     * Created lazily by getInstance and never cleared, so the listeners, the activity and the
     * session state outlive the screen that started an edit.
     */
    private static PersonalDataManager instance;

    /**
     * Activity passed to the latest start call. Every dialog, every runOnUiThread post and every
     * screen change goes through it. It is cast to MainBaseActivity for the wait dialog and for
     * screen navigation, so callers must pass that kind of activity.
     */
    Activity activity = null;

    /**
     * A saved change, passed to the data change listeners.
     */
    public static class PersonalDataChange
    {
        /**
         * Defaults to a successful change of undefined type with no message.
         */
        public PersonalDataChange()
        {
            success = true;
            action = ChangeType.UNDEFINED;
            message = null;
        }
        /**
         * Most notifications in this class use this constructor with the change type of
         * currentItem, or UNDEFINED when there is none. success stays true even when the
         * notification follows a cancel or a failure.
         */
        public PersonalDataChange(ChangeType changeType)
        {
            success = true;
            action = changeType;
            message = null;
        }

        /**
         * the type of change that was saved.
         */
        public ChangeType action;

        /**
         * Only the multi-item collection number reset sets this to false, and only when one of its
         * requests fails.
         */
        public boolean success;

        /**
         * Set only by the multi-item collection number reset, to "ResetCollectionNumber"; every
         * other notification leaves it null.
         */
        public String message;
    }

    /**
     * Carries the editable personal data of an item.
     */
    public static class EditableItem
    {
        /**
         * Every string starts empty rather than null, so the XML builders and the local updates
         * can use values that were never set. groupId starts at 1 and rating at 0. titleIds and
         * categoryList start null.
         */
        public EditableItem()
        {
            itemType = MovieDatabase.ItemKind.UNDEFINED;
            itemId = "";
            rowId = "";
            changeType = ChangeType.UNDEFINED;
            skipLoanPrompt = false;
            deleteMode = false;
            titleIds = null;
            languageCode = "";
            language = "";
            country = "";
            watched = false;
            watchedEvents = new ArrayList<>();
            collectionNumber = "";
            groupName = "";
            groupId = 1;
            rating = 0;
            lentTo = "";
            lentDue = 0L;
            purchasePlace = "";
            purchasePrice = "";
            purchaseDate = "";
            purchaseCurrency = "";
            valueDate = "";
            valueCurrency = "";
            valuePrice = "";
            movieType = "";
            condition = "";
            location = "";
            categories = "";
            description = "";
            year = "";
            airDate = "";
            categoryList = null;
            sortTitle = "";
            currentSortTitle = "";
            newTitle = "";
            currentTitle = "";
            discType = MovieDatabase.DiscType.UNDEFINED;
            tags = "";
            notes = "";
            invisibleToFriends = false;
            excludeOnline = false;
            online = false;
        }

        public boolean contribute;

        public boolean checkUpdates;

        /**
         * Chooses the local table, the id column, the request command and the XML builder used for
         * the item.
         */
        public MovieDatabase.ItemKind itemType;

        /**
         * Server-side id of the item. Depending on itemType it is sent as movieid, seriesid,
         * episodeid or titleid, and it is also the key for the local field updates and the
         * download lookups.
         */
        public String itemId;

        /**
         * Row id of the item for watched events. It is passed together with tableName to the
         * watched-event update and sync calls and to the watched screen.
         */
        public String rowId;

        public ChangeType changeType;

        /**
         * Read from the first selected item only. When it is true, a multi-item lend edit skips
         * the loan screen and syncs with the lentTo values already on the items.
         */
        public boolean skipLoanPrompt;

        /**
         * Marks a removal rather than a field edit. editField and the save methods check it before
         * they look at changeType.
         */
        public boolean deleteMode;

        /**
         * Extra title ids that a disc delete removes before itemId. Each one is also dropped from
         * the local disc items once the server accepts its removal.
         */
        public ArrayList<String> titleIds;

        public String languageCode;

        public String language;

        public String country;

        /**
         * Watched state the item had when the edit began. In quick (non-extended) watched mode,
         * only an item that is not yet watched gets a new watched event.
         */
        public boolean watched;

        /**
         * Watched events to be written. The watched screen result replaces the whole list, while
         * quick mode appends one event to it.
         */
        public ArrayList<Edition> watchedEvents;

        public String collectionNumber;

        public String groupName;

        /**
         * Group number written to the local database. editGroup stores the chosen group's id plus
         * one, so a group with id 0 is stored as 1.
         */
        public int groupId;

        /**
         * Rating on a scale of twice the star count shown in the rating bar; for example, 3.5
         * stars is stored as 7. A value of -1 marks a cleared rating, and 0 leaves the bar at its
         * default.
         */
        public int rating;

        public String lentTo;

        /**
         * Due time in epoch milliseconds, formatted by lentDueText; 0 is used for no due time.
         */
        public long lentDue;

        public String purchasePlace;

        public String purchasePrice;

        /**
         * Purchase and value dates are held as text. onCommandResult turns them into milliseconds
         * with AppUtils.parseToMillisString before it stores them locally.
         */
        public String purchaseDate;

        public String purchaseCurrency;

        public String valueDate;

        public String valueCurrency;

        public String valuePrice;

        public String movieType;

        public String condition;

        public String location;

        /**
         * Comma-and-space text of the categories, built by applyCategories or startEditCategories.
         * The XML builders and the local category update do not use this text. They use
         * categoryList instead.
         */
        public String categories;

        public String description;

        public String year;

        public String airDate;

        /**
         * Category names as a list. The XML builders write one Category element per entry, and
         * joinCategories turns the list into the pipe form used for the category request and the
         * local replacement.
         */
        public ArrayList<String> categoryList;

        /**
         * Personal sort title being edited. currentSortTitle is only shown as the hint of the edit
         * box.
         */
        public String sortTitle;

        public String currentSortTitle;

        /**
         * newTitle is the personal title that is written out. currentTitle is shown as the edit
         * box hint and is also returned by getTitle for sharing.
         */
        public String newTitle;

        public String currentTitle;

        /**
         * Filled only by buildItemFromSource for discs and read by getType. For other kinds it
         * stays UNDEFINED.
         */
        public MovieDatabase.DiscType discType;

        public String tags;

        public String notes;

        public boolean invisibleToFriends;

        public boolean excludeOnline;

        /**
         * Copied from the seen flag of the loaded item. The XML builders always send it from the
         * stored original, never from the edit.
         */
        public boolean online;

        /**
         * Joins categoryList with pipes; for example, [Drama, Comedy] gives "Drama|Comedy". A null
         * or empty list returns an empty string before the loop runs. Otherwise the loop leaves
         * one trailing pipe, which the substring removes.
         */
        public String joinCategories() {
            if((categoryList == null) || (categoryList.size() == 0))
            {
                return "";
            }

            String result = "";

            for(String c : categoryList)
            {
                result += c + "|";
            }

            if(!TextUtils.isEmpty(result))
            {
                result = result.substring(0, result.length() - 1);
            }

            return result;
        }

        /**
         * Returns the capitalised True or False text that goes into the ExcludeOnline element.
         */
        public String excludeOnlineText()
        {
            if(excludeOnline)
            {
                return "True";
            }

            return "False";
        }

        /**
         * Returns the capitalised True or False text that goes into the InvisibleToFriends
         * element.
         */
        public String invisibleText()
        {
            if(invisibleToFriends)
            {
                return "True";
            }

            return "False";
        }

        /**
         * Maps itemType to its local table. Any other kind gets an empty name, and onCommandResult
         * then stops before any local update.
         */
        public String tableName()
        {
            switch(itemType) {
                case MOVIE:
                    return "movie_items";
                case TV_SERIES:
                    return "serie_items";
                case TV_SERIES_EPISODE:
                    return "episode_items";
                case DISC:
                    return "disc_items";
                default:
                    return "";
            }
        }

        /**
         * Formats lentDue as month/day/year with hour, minute, second and AM/PM in US locale,
         * using the device time zone. The minute is not padded, so five past three shows as 3:5
         * rather than 3:05. A lentDue of 0 formats the epoch instant instead of giving an empty
         * text.
         */
        public String lentDueText()
        {
            return new SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US).format(lentDue);
        }

        public String onlineText()
        {
            if(online)
            {
                return "True";
            }

            return "False";
        }

        /**
         * Gives the rating as plain digits; for example, 7, or -1 after a cleared rating.
         */
        public String ratingText()
        {
            return "" + this.rating;
        }

        /**
         * Passed as row_title to the watched screen. TV series and undefined kinds have no case
         * here and get an empty name.
         */
        public String idColumn() {
            switch(itemType) {
                case MOVIE:
                    return "movie_item_id";
                case TV_SERIES_EPISODE:
                    return "episode_item_id";
                case DISC:
                    return "disc_item_id";
                default:
                    return "";
            }
        }
    }

    /**
     * The change type chooses which editor editField opens. It also decides which XML element
     * takes the edited value instead of the stored one, and which local column onCommandResult
     * writes.
     */
    public enum ChangeType {
        UNDEFINED,
        WATCHED_STATUS,
        COLLECTION_NUMBER,
        GROUP,
        LENT,
        PURCHASED,
        EST_VALUE,
        CONDITION,
        LOCATION,
        TYPE,
        RATING,
        CATEGORIES,
        TITLE,
        SORT_TITLE,
        TAGS,
        NOTES,
        INVISIBLE_TO_FRIENDS,
        EXCLUDE_ONLINE_COLLECTION
    }

    /**
     * Interface for listeners to know when data has been changed
     */
    public interface DataChangeListener
    {
        /**
         * @param change what changed.
         */
        void onChange(PersonalDataChange change);
    }

    /**
     * Must be set before anything else: every start method returns at once while it is null, and
     * checkEditPermission calls it without a null check.
     */
    public interface RefreshListener
    {
        /**
         * Called when collection editing is locked; the code comes back
         * as the request code in handleActivityResult.
         */
        void showError(int errorMessageCode);

        /**
         * All data has been changed and must be refreshed.
         */
        void refresh();
    }

    /**
     * Notified after saves, after cancelled dialogs, after failed requests and after refreshes
     * that find the collection changed. Views can use this to leave their editing state.
     */
    private ArrayList<DataChangeListener> listeners = new ArrayList<>();

    private RefreshListener refreshListener = null;

    /**
     * The item of a single-item session, replaced by each single-item start method. Multi-item
     * start methods leave it as it was.
     */
    private EditableItem currentItem = null;

    /**
     * A non-null value marks a multi-item session. editField, applyChanges, editWatched,
     * editLentTo, editCollectionNumber and applyLentTo branch on it, and onResult does nothing
     * while it is set. Single-item start methods reset it to null.
     */
    private ArrayList<EditableItem> selectedItems = null;

    /**
     * Created in onResult after a single-item save. Activity results with request codes other than
     * the permission code are forwarded to it.
     */
    private SocialShare syncTask = null;

    private PersonalDataManager()
    {

    }

    /**
     * Creates the shared manager on the first call and returns the same one afterwards.
     */
    public static PersonalDataManager getInstance()
    {
        if(instance == null)
        {
            instance = new PersonalDataManager();
        }

        return instance;
    }

    /**
     * A delete removes the series. Otherwise a full series XML is posted, but only for the change
     * types listed. Watched, lent, purchase, value, condition and location changes stop here, with
     * no request and no listener notification. The reply arrives in onCommandResult.
     */
    private void saveTvSeries() {
        if (currentItem.deleteMode) {
            removeSeriesFromCollection();
            return;
        }
        switch(currentItem.changeType) {
            case COLLECTION_NUMBER:
            case CATEGORIES:
            case EXCLUDE_ONLINE_COLLECTION:
            case INVISIBLE_TO_FRIENDS:
            case NOTES:
            case GROUP:
            case RATING:
            case SORT_TITLE:
            case TAGS:
            case TITLE:
            case TYPE:
                break;
            default:
                return;
        }
        // Loads the stored values, so every element the edit did not touch is sent back with its
        // current content.
        EditableItem original = new EditableItem();
        buildItemFromSource(currentItem.itemId, currentItem.itemType, original);
        String xml = buildSeriesPersonalDataXml(currentItem, original);
        ResponseParser parser = new ResponseParser(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("seriesid", currentItem.itemId);
        // The buffer is not read afterwards. The reply comes back through this object, which was
        // given to the parser as its listener.
        StringBuffer result = new StringBuffer();
        parser.requestDocumentBackground(ResponseParser.Command.CommandPostChangeTVSeriesInCollectionExtendedV2, params, xml, result);
    }

    /**
     * Any stored limit other than "0" shows the warning, including the default of "10" when the
     * preference was never set.
     */
    private void checkActorLimit() {
        // don't show the actors limit dialog if user set it to 0 (unlimited)
        String limit = AppSettings.getInstance().getPreferences().getString("ActorsCount", "10");
        if ( !limit.equals("0")) {
            showActorLimitWarning();
        }
    }

    /**
     * The extra title ids are removed one at a time on a worker thread before the main title is
     * removed on the same thread. A failed id shows an error and keeps its local row, but the loop
     * still continues.
     */
    private void removeCollectionItems() {
        ((MainBaseActivity) activity).showWaitDialog();


        // The removal requests block, so they run on a worker thread named DeletingItem. Every
        // dialog change is posted back with runOnUiThread.
        new Thread(null, new Runnable() {
            public void run() {
                if ( (currentItem.titleIds != null) && (currentItem.titleIds.size() > 0) ) {
                    ResponseParser parser = new ResponseParser();
                    for (String id : currentItem.titleIds) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("titleid", id);
                        final StringBuffer result = new StringBuffer();
                        parser.requestDocument(ResponseParser.Command.CommandRemoveTitleFromCollection, params, result);
                        if (result.length() > 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorMessage(result.toString());
                                }
                            });
                        } else {
                            // An extra title is dropped from local data only after the server has
                            // accepted its removal; an empty result buffer means acceptance.
                            MovieDatabase.getInstance().removeDiscItem(id, true);
                        }
                    }
                }
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> params = new HashMap<>();
                params.put("titleid", currentItem.itemId);
                final StringBuffer result = new StringBuffer();
                parser.requestDocument(ResponseParser.Command.CommandRemoveTitleFromCollection, params, result);

                // Only the outcome for the main title decides how the wait dialog closes: with the
                // server's error text, or followed by a full refresh through refreshListener.
                if (result.length() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainBaseActivity)activity).hideProgressDialog();
                            showErrorMessage(result.toString());
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainBaseActivity)activity).hideProgressDialog();
                            if (refreshListener != null) {
                                refreshListener.refresh();
                            }
                        }
                    });
                }
            }
        }, "DeletingItem").start();
    }

    /**
     * Removes the movie on a worker thread. An empty result buffer means success and calls
     * refreshListener.refresh. Any text in the buffer is shown as the error. No local row is
     * removed here.
     */
    private void removeMovieFromCollection() {
        ((MainBaseActivity) activity).showWaitDialog();

        new Thread(null, new Runnable() {
            public void run() {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> params = new HashMap<>();
                params.put("movieid", currentItem.itemId);
                final StringBuffer result = new StringBuffer();
                parser.requestDocument(ResponseParser.Command.CommandRemoveMovieFromUserCollection, params, result);
                if (result.length() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainBaseActivity)activity).hideProgressDialog();
                            showErrorMessage(result.toString());
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainBaseActivity)activity).hideProgressDialog();
                            if (refreshListener != null) {
                                refreshListener.refresh();
                            }
                        }
                    });
                }
            }
        }, "DeletingItem").start();
    }

    /**
     * Same flow as the movie removal, with the episode command and the episodeid parameter.
     */
    private void removeEpisodeFromCollection() {
        ((MainBaseActivity) activity).showWaitDialog();

        new Thread(null, new Runnable() {
            public void run() {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> params = new HashMap<>();
                params.put("episodeid", currentItem.itemId);
                final StringBuffer result = new StringBuffer();
                parser.requestDocument(ResponseParser.Command.CommandRemoveTVEpisodeFromUserCollection, params, result);
                if (result.length() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainBaseActivity)activity).hideProgressDialog();
                            showErrorMessage(result.toString());
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainBaseActivity)activity).hideProgressDialog();
                            if (refreshListener != null) {
                                refreshListener.refresh();
                            }
                        }
                    });
                }
            }
        }, "DeletingItem").start();
    }

    /**
     * Same flow as the movie removal, with the series command and the seriesid parameter.
     */
    private void removeSeriesFromCollection() {
        ((MainBaseActivity) activity).showWaitDialog();

        new Thread(null, new Runnable() {
            public void run() {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> params = new HashMap<>();
                params.put("seriesid", currentItem.itemId);
                final StringBuffer result = new StringBuffer();
                parser.requestDocument(ResponseParser.Command.CommandRemoveTVSeriesFromUserCollection, params, result);
                if (result.length() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainBaseActivity)activity).hideProgressDialog();
                            showErrorMessage(result.toString());
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainBaseActivity)activity).hideProgressDialog();
                            if (refreshListener != null) {
                                refreshListener.refresh();
                            }
                        }
                    });
                }
            }
        }, "DeletingItem").start();
    }

    /**
     * Editing is blocked only when the disallow-editing preference is on and the app reports that
     * content is not allowed. In that case the RefreshListener receives the request code, and
     * handleActivityResult later resumes with editField on RESULT_OK.
     */
    private void checkEditPermission() {
        MyMoviesApp appState = ((MyMoviesApp) activity.getApplication());
        if((AppSettings.getInstance().getPreferences().getBoolean(activity.getString(R.string.key_disallow_collection_editing), false)) && !appState.isContentAllowed()) {
            refreshListener.showError(EDIT_PERMISSION_REQUEST_CODE);
       } else {
            // go ahead and edit, we have permission.
            editField();
        }
    }

    /**
     * Routes to the editor for the change type. A multi-item session looks only at the first
     * selected item and supports only delete, watched, lent and collection number; other types
     * open nothing and notify no one. A null or empty selection falls through to currentItem.
     */
    private void editField() {
        if ((selectedItems != null)  && (selectedItems.size() > 0)){
            if (selectedItems.get(0).deleteMode) {
                showDeleteConfirmation();
                return;
            }
            switch (selectedItems.get(0).changeType) {
                case WATCHED_STATUS:
                    editWatched();
                    break;
                case LENT:
                    editLentTo();
                    break;
                case COLLECTION_NUMBER:
                    editCollectionNumber();
                    break;
                default:
                    break;
            }
        } else if (currentItem != null) {
            if (currentItem.deleteMode) {
                showDeleteConfirmation();
                return;
            }
            switch (currentItem.changeType) {
                case WATCHED_STATUS:
                    editWatched();
                    break;
                case LENT:
                    editLentTo();
                    break;
                case CATEGORIES:
                    editCategories();
                    break;
                case COLLECTION_NUMBER:
                    editCollectionNumber();
                    break;
                case CONDITION:
                    editCondition();
                    break;
                case LOCATION:
                    editLocation();
                    break;
                case PURCHASED:
                    editPurchased();
                    break;
                case TYPE:
                    editType();
                    break;
                case RATING:
                    editRating();
                    break;
                case GROUP:
                    editGroup();
                    break;
                case TITLE:
                    editTitle();
                    break;
                case SORT_TITLE:
                    editSortTitle();
                    break;
                case TAGS:
                    editTags();
                    break;
                case NOTES:
                    editNotes();
                    break;
                case INVISIBLE_TO_FRIENDS:
                    editInvisibleToFriends();
                    break;
                case EXCLUDE_ONLINE_COLLECTION:
                    editExcludeOnline();
                    break;
                case EST_VALUE:
                    editPurchasedDetails();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every confirmed edit goes through a full database refresh first; the changes are applied
     * only in onFlags, and a refresh that finds the collection changed on the server drops them.
     */
    private void startSync() {
        // Registering first means that onFlags or onSyncCheckFailed reaches this object, and both
        // of them remove the registration again.
        MovieDatabase.getInstance().addListener(this);

        MovieDatabase.DisplayOptions options = new MovieDatabase.DisplayOptions();
        options.showCovers = true;
        options.showRatings = false;
        options.checkForUpdates = true;
        options.compact = false;
        // The refresh runs with covers shown and updates checked. Its outcome comes back through
        // the MovieDatabase listener callbacks implemented below.
        MovieDatabase.getInstance().refresh(activity, options);
    }

    /**
     * Called from onFlags once the refresh found no change on the server. A multi-item session is
     * dispatched on the first item's deleteMode and changeType and handled on a worker thread. A
     * single item is saved by the method for its kind. The multi-item path needs a non-empty list,
     * which editField checks before any dialog opens.
     */
    private void applyChanges() {
        if (selectedItems != null) {
            // confirmed to delete the selected items
            if (selectedItems.get(0).deleteMode) {
                ((MainBaseActivity) activity).showWaitDialog();

                // Removes each selected item in turn. A failure posts its error, but the loop goes
                // on, and episodes or undefined kinds are skipped. After the loop, the wait dialog
                // closes and a full refresh runs, whatever the failures were.
                new Thread(null, new Runnable() {
                    public void run() {
                        for (EditableItem anItem : selectedItems) {
                            switch (anItem.itemType) {
                                case DISC:
                                    removeDiscFromSelection(anItem);
                                    break;
                                case MOVIE:
                                    removeMovieFromSelection(anItem);
                                    break;
                                case TV_SERIES:
                                    removeSeriesFromSelection(anItem);
                                    break;
                                default:
                                    break;
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainBaseActivity) activity).hideProgressDialog();
                                if (refreshListener != null) {
                                    refreshListener.refresh();
                                }
                            }
                        });
                    }
                }, "DeletingItems").start();
                return;
            }
            // not in delete mode, handle selected items individually
            switch (selectedItems.get(0).changeType) {
                case COLLECTION_NUMBER:
                    ((MainBaseActivity) activity).showWaitDialog();

                    // Sends the collection number of each item and stops at the first failure.
                    // Listeners then receive success false and the ResetCollectionNumber message,
                    // together with a reset-failed dialog.
                    new Thread(null, new Runnable() {
                        public void run() {
                            final PersonalDataChange change = new PersonalDataChange();
                            change.action = ChangeType.COLLECTION_NUMBER;
                            change.message = "ResetCollectionNumber";
                            for (EditableItem editable : selectedItems) {
                                String error = sendCollectionNumber(editable);
                                if (TextUtils.isEmpty(error)) {
                                    continue;
                                }
                                change.success = false;
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorMessage(activity.getString(R.string.dialog_reset_collection_number_failed));
                                        }
                                    });
                                }
                                break;
                            }


                            // The final notification and refresh also run after a failure. They
                            // are skipped only when no activity is set.
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainBaseActivity) activity).hideProgressDialog();
                                        for (DataChangeListener listener : listeners) {
                                            listener.onChange(change);
                                        }
                                        refreshListener.refresh();
                                    }
                                });
                            }
                        }
                    }, "ChangingItemsPersonalData").start();
                    break;
                case WATCHED_STATUS:
                    // send changes to server, update local ...
                    ((MainBaseActivity) activity).showWaitDialog();

                    // Syncs watched events only for movies and discs; series and other kinds in
                    // the selection are skipped. The calls run one after another on this worker
                    // thread.
                    new Thread(null, new Runnable() {
                        public void run() {
                            for (EditableItem editable : selectedItems) {
                                switch (editable.itemType) {
                                    case MOVIE:
                                    case DISC:
                                        MovieDatabase.getInstance().syncWatchedEvents(editable.tableName(), editable.watchedEvents, editable.rowId, editable.itemId, PersonalDataManager.this);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainBaseActivity) activity).hideProgressDialog();
                                    for (DataChangeListener listener : listeners) {
                                        // The change type comes from currentItem, not from the
                                        // selection, so it is UNDEFINED when no single item has
                                        // been edited yet.
                                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                                    }
                                    refreshListener.refresh();
                                }
                            });
                        }
                    }, "ChangingItemsWatchedStatus").start();
                    break;
                case LENT:
                    // send changes to server, update local ...
                    ((MainBaseActivity) activity).showWaitDialog();

                    // Movies and discs post their full personal data with the new lent values.
                    // Each failure posts an error while the loop continues, and the closing
                    // refresh runs in any case.
                    new Thread(null, new Runnable() {
                        public void run() {
                            for (EditableItem anItem : selectedItems) {
                                switch (anItem.itemType) {
                                    case MOVIE:
                                        sendMovieLentChange(anItem);
                                        break;
                                    case DISC:
                                        sendLentChange(anItem);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainBaseActivity) activity).hideProgressDialog();
                                    for (DataChangeListener listener : listeners) {
                                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                                    }
                                    refreshListener.refresh();
                                }
                            });
                        }
                    }, "ChangingItemsPersonalData").start();
                    break;
                default:
                    break;
            }
        } else {
            // editing current item, handle it
            switch (currentItem.itemType) {
                case MOVIE:
                    saveMovie();
                    break;
                case DISC:
                    saveDisc();
                    break;
                case TV_SERIES:
                    saveTvSeries();
                    break;
                case TV_SERIES_EPISODE:
                    saveEpisode();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shown when at least one selected item has downloads. Yes deletes the downloads of each
     * downloaded item, and No keeps them. Both answers continue with startSync, so the collection
     * delete goes ahead either way.
     */
    private void confirmDeleteDownload() {
        AlertDialog ad = new AlertDialog.Builder(activity).create();

        ad.setTitle(R.string.delete_title);
        ad.setMessage(activity.getString(R.string.ask_delete_multiple_download));
        ad.setCancelable(false);
        ad.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every downloaded item in the selection has its downloads deleted.
                for (EditableItem anItem : selectedItems) {
                    if (DownloadManager.getInstance().isDownloaded(activity,
                            anItem.itemId,
                            anItem.collectionNumber)) {
                        DownloadManager.getInstance().deleteDownloads(activity, anItem.itemId, anItem.collectionNumber);
                        DownloadManager.getInstance().checkCurrentItem(anItem.itemId);
                    }
                }
                dialog.dismiss();
                startSync();
            }
        });
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startSync();
            }
        });
        ad.show();

    }

    /**
     * Shown when the update check reports that the item is locked.
     */
    private void showLockedMessage() {
        new ErrorDialog(activity, activity.getString(R.string.incorrect_report_locked), activity.getString(R.string.title_locked));
    }

    /**
     * Shown after a report dialog opens, unless the actor limit preference is "0".
     */
    private void showActorLimitWarning() {
        new ErrorDialog(activity, activity.getString(R.string.not_all_actors_warning), activity.getString(R.string.actor_limit));
    }

    /**
     * Collects a free-text report about wrong catalogue data and sends it with the command for the
     * item's kind. Series and episodes share one command and differ only in the type parameter.
     * The reply reaches onCommandResult, whose non-save branch shows the thank-you dialog and
     * closes the wait dialog.
     */
    private void showReportDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(activity.getString(R.string.report_incorrect_title));
        alert.setMessage(activity.getString(R.string.report_incorrect_promt));

        final EditText input = new EditText(activity);
        input.setHint(activity.getString(R.string.report_incorrect_hint));
        alert.setView(input);

        final ResponseParser.Command cmd;
        switch (currentItem.itemType) {
            case MOVIE:
                cmd = ResponseParser.Command.CommandReportMovieIncorrectData;
                break;
            case TV_SERIES:
                cmd = ResponseParser.Command.CommandReportTVElementIncorrectData;
                break;
            case TV_SERIES_EPISODE:
                cmd = ResponseParser.Command.CommandReportTVElementIncorrectData;
                break;
            // Discs and any other kind report as a disc title.
            default:
                cmd = ResponseParser.Command.CommandReportDiscTitleIncorrectData;
                break;
        }

        alert.setPositiveButton(activity.getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String text = input.getText().toString();
                ResponseParser parser = new ResponseParser(PersonalDataManager.this);
                HashMap<String, String> params = new HashMap<>();
                switch (currentItem.itemType) {
                    case MOVIE:
                        params.put("type", "Movie");
                        params.put("movieid", currentItem.itemId);
                        params.put("country", currentItem.country);
                        params.put("language", currentItem.language);
                        break;
                    case TV_SERIES:
                        params.put("type", "TVSerie");
                        params.put("id", currentItem.itemId);
                        params.put("country", currentItem.country);
                        params.put("language", currentItem.language);
                        break;
                    case TV_SERIES_EPISODE:
                        params.put("type", "TVEpisode");
                        params.put("id", currentItem.itemId);
                        params.put("country", currentItem.country);
                        params.put("language", currentItem.language);
                        break;
                    // Disc reports send only the title id, with no country or language.
                    default:
                        params.put("titleid", currentItem.itemId);
                        break;
                }
                // The client name and version are sent with every report.
                params.put("client", MyMoviesApp.productVersion);
                params.put("client_version", MyMoviesApp.versionName);
                params.put("description", text);
                parser.request(cmd, params);
                ((MainBaseActivity) activity).showWaitDialog();
            }
        });

        alert.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        // The send button can only be fetched once the dialog is shown. It starts disabled, so an
        // empty report cannot be sent.
        AlertDialog alertDialog = alert.show();
        final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked on every text change: any character enables sending, and clearing the
                // box disables it again.
                if (s.length() == 0) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Offers enabled and disabled, where index 0 means invisible; for example, a visible item
     * opens with index 1 checked. OK stores the checked choice and syncs. Dismissing with back
     * only notifies the listeners.
     */
    private void editInvisibleToFriends() {
        CharSequence[] choices = new CharSequence[2];
        choices[0] = activity.getString(R.string.enabled);
        choices[1] = activity.getString(R.string.disabled);
        int state = 1;
        if (currentItem.invisibleToFriends) {
            state = 0;
        }

        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(choices, state, null)
                .setTitle(R.string.details_invisible_to_friends)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        int choice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // Position 0 is the enabled entry, so only that position sets the flag.
                        currentItem.invisibleToFriends = (choice == 0);

                        startSync();
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        }).show();
    }

    /**
     * For a selection, the first item's skipLoanPrompt decides between syncing at once and opening
     * the loan screen. A single item with no borrower goes to the loan screen. An item already
     * lent gets a returned prompt: yes clears the borrower and the due time and syncs, and no only
     * cancels the dialog.
     */
    private void editLentTo() {
        if (selectedItems != null) {
            if (selectedItems.get(0).skipLoanPrompt) {
                startSync();
            } else {
                Bundle extras = new Bundle();
                // onFragmentResult looks for this caller tag. A loan screen reply carrying any
                // other tag counts as a cancelled edit.
                String caller = "ChangingItemPersonalDataManager_get_loan_to";
                extras.putString("MyMoviesFragmentHelper_tag", caller);
                ((MainBaseActivity) activity).showScreen(Screens.ScreenType.MOVIE_DETAILS_LOAN_TO, extras);
            }
        } else {
            if (TextUtils.isEmpty(currentItem.lentTo)) {
                Bundle extras = new Bundle();
                String caller = "ChangingItemPersonalDataManager_get_loan_to";
                extras.putString("MyMoviesFragmentHelper_tag", caller);
                ((MainBaseActivity) activity).showScreen(Screens.ScreenType.MOVIE_DETAILS_LOAN_TO, extras);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.ask_lent_returned));
                builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        currentItem.lentTo = "";
                        // A due time of 0 is also what buildItemFromSource uses when there is no
                        // valid due time.
                        currentItem.lentDue = 0L;
                        startSync();
                    }
                });

                builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Edits the free-text location in a small dialog. OK stores the text and syncs, while cancel
     * or back only notify the listeners.
     */
    private void editLocation() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.location);
        final EditText input = (EditText) View.inflate(activity, R.layout.personal_edit_text, null);
        input.setText(currentItem.location);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                // An empty box is saved as an empty location.
                currentItem.location = TextUtils.isEmpty(text) ? "" : text;
                startSync();
                dialog.dismiss();
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }

        });
        builder.create().show();
    }

    /**
     * Opens the shared text-editing screen with the current notes. The reply comes back through
     * onFragmentResult, where the notes tag sends it to applyNotes. The type extra is 3 here and 2
     * for tags.
     */
    private void editNotes() {
        Bundle extras = new Bundle();
        String caller = "ChangingItemPersonalDataManager_get_notes";
        extras.putString("MyMoviesFragmentHelper_tag", caller);
        extras.putString("text", currentItem.notes);
        extras.putInt("type", 3);
        ((MainBaseActivity) activity).showScreen(Screens.ScreenType.MOVIE_DETAILS_EDITTEXT, extras);
    }

    /**
     * Opens the purchase screen with the item id and its table. Its reply goes to applyPurchased,
     * which fills the purchase fields, the value fields and the condition together.
     */
    private void editPurchased() {
        Bundle extras = new Bundle();
        String caller = "ChangingItemPersonalDataManager_get_purchased";
        extras.putString("MyMoviesFragmentHelper_tag", caller);
        extras.putString("title id", currentItem.itemId);
        extras.putString("title_table_name", currentItem.tableName());
        ((MainBaseActivity) activity).showScreen(Screens.ScreenType.MOVIE_DETAILS_PURCHASED, extras);
    }

    /**
     * Opens the same purchase screen with the same extras. Only the stored change type differs,
     * EST_VALUE here, and the XML builders treat EST_VALUE the same as PURCHASED.
     */
    private void editPurchasedDetails() {
        Bundle extras = new Bundle();
        String caller = "ChangingItemPersonalDataManager_get_purchased";
        extras.putString("MyMoviesFragmentHelper_tag", caller);
        extras.putString("title id", currentItem.itemId);
        extras.putString("title_table_name", currentItem.tableName());
        ((MainBaseActivity) activity).showScreen(Screens.ScreenType.MOVIE_DETAILS_PURCHASED, extras);
    }

    /**
     * Offers every category name stored locally, minus the localised "any" entry, together with
     * the item's current category text. The chosen list comes back through applyCategories.
     */
    private void editCategories() {
        ArrayList<String> existingCategories = MovieDatabase.getInstance().getDistinctValues(activity, "categories", "name");
        existingCategories.remove(activity.getString(R.string.any));
        Bundle extras = new Bundle();
        String caller = "ChangingItemPersonalDataManager_get_categories";
        extras.putString("MyMoviesFragmentHelper_tag", caller);
        extras.putString("title_id", currentItem.itemId);
        extras.putString("categories", currentItem.categories);
        extras.putStringArrayList("existing categories", existingCategories);
        ((MainBaseActivity) activity).showScreen(Screens.ScreenType.MOVIE_DETAILS_CATEGORIES, extras);
    }

    /**
     * Returns without a dialog when the activity is missing, finishing or destroyed, because a
     * dialog cannot be shown on it; isDestroyed exists only from API 17 on. The bar works in stars
     * and the item in twice the stars. No rating stores -1 and syncs, and back only notifies the
     * listeners.
     */
    private void editRating() {
        if ((activity == null) || activity.isFinishing()) return;
        if (Build.VERSION.SDK_INT >= 17) {
            if (activity.isDestroyed()) {
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final RatingBar rating = (RatingBar) View.inflate(activity, R.layout.personal_rating_bar, null);
        // A rating of 0 or -1 leaves the bar at its layout default.
        if (currentItem.rating > 0) {
            rating.setRating(((float) currentItem.rating) / 2.0f);
        }
        LinearLayout ratingLayout = new LinearLayout(activity);
        ratingLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ratingLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ratingLayout.addView(rating);

        builder.setTitle(R.string.rating);
        builder.setView(ratingLayout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Doubles the star value; for example, 3.5 stars gives 7 and 4.5 gives 9. The cast
                // truncates any finer fraction.
                currentItem.rating = (int) (rating.getRating() * 2.0f);
                startSync();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no_rating, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentItem.rating = -1;
                startSync();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        });
        builder.create().show();
    }

    /**
     * Shows the stored personal sort title for editing, with the current sort title as the hint.
     * OK saves the text, with an empty box saved as an empty string, and syncs. Cancel and back
     * only notify the listeners.
     */
    private void editSortTitle() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sort_title);
        final EditText input = (EditText) View.inflate(activity, R.layout.personal_edit_text, null);
        input.setText(currentItem.sortTitle);
        input.setHint(currentItem.currentSortTitle);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                currentItem.sortTitle = TextUtils.isEmpty(text) ? "" : text;
                startSync();
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }

        });
        builder.create().show();
    }

    /**
     * Same text screen as the notes, loaded with the tags text. The tags caller tag sends the
     * reply to applyTags.
     */
    private void editTags() {
        Bundle extras = new Bundle();
        String caller = "ChangingItemPersonalDataManager_get_tags";
        extras.putString("MyMoviesFragmentHelper_tag", caller);
        extras.putString("text", currentItem.tags);
        extras.putInt("type", 2);
        ((MainBaseActivity) activity).showScreen(Screens.ScreenType.MOVIE_DETAILS_EDITTEXT, extras);
    }

    /**
     * Shows the personal title for editing, with the current title as the hint. OK saves the text
     * and syncs, and cancel or back only notify the listeners.
     */
    private void editTitle() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title);
        final EditText input = (EditText) View.inflate(activity, R.layout.personal_edit_text, null);
        input.setText(currentItem.newTitle);
        input.setHint(currentItem.currentTitle);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                currentItem.newTitle = TextUtils.isEmpty(text) ? "" : text;
                startSync();
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }

        });
        builder.create().show();
    }

    /**
     * Combines a list of preset types with a free-text box. Tapping a preset copies it into the
     * box, saves it and closes the dialog at once. Done saves whatever is typed, and back only
     * notifies the listeners.
     */
    private void editType() {
        final View customConditionLayout = View.inflate(activity, R.layout.condition, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String[] types = activity.getResources().getStringArray(R.array.movie_type_array);
        final EditText input = (EditText) customConditionLayout.findViewById(R.id.custom_condition);
        input.setText(currentItem.movieType);
        input.setHint(R.string.custom_type);

        final ListView listView = (ListView) customConditionLayout.findViewById(R.id.condition_list);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, types));
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        builder.setInverseBackgroundForced(true);
        builder.setView(customConditionLayout);
        builder.setTitle(R.string.type);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentItem.movieType = input.getText().toString();
                startSync();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        });

        // The dialog is created before the item click listener is set, so the listener can dismiss
        // it.
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                input.setText(types[i]);
                currentItem.movieType = input.getText().toString();
                startSync();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * In extended mode, the watched screen collects full events; a selection sends an empty row id
     * and title because it spans many rows. In quick mode, a "watched by me" event stamped with
     * the current time is added to each item not yet watched, and then the sync starts.
     */
    private void editWatched() {
        boolean extendedWatchedSetting = AppSettings.getInstance().getPreferences().getBoolean("ExtendedWatchedSetting", false);
        if (selectedItems != null) {
            if (extendedWatchedSetting) {
                Bundle extras = new Bundle();
                String caller = "ChangingItemPersonalDataManager_get_watched_event";
                extras.putString("MyMoviesFragmentHelper_tag", caller);
                extras.putString("row_id", "");
                extras.putString("row_title", "");
                ((MainBaseActivity) activity).showScreen(Screens.ScreenType.MOVIE_DETAILS_WATCHED, extras);
            } else {
                // update local database
                for (EditableItem anItem : selectedItems) {
                    if (!anItem.watched) {
                        Edition newEdition = new Edition();
                        newEdition.title = activity.getString(R.string.watched_by_me);
                        // The event order is the current time in milliseconds, so a newer event
                        // gets a larger order.
                        newEdition.order = System.currentTimeMillis();
                        newEdition.subtitle = "";
                        newEdition.filename = "";
                        anItem.watchedEvents.add(newEdition);
                    }
                }

                startSync();
            }
        } else {
            if (extendedWatchedSetting) {
                Bundle extras = new Bundle();
                String caller = "ChangingItemPersonalDataManager_get_watched_event";
                extras.putString("MyMoviesFragmentHelper_tag", caller);
                extras.putString("ITEM_ID", currentItem.itemId);
                extras.putString("row_id", currentItem.rowId);
                extras.putString("row_title", currentItem.idColumn());
                ((MainBaseActivity) activity).showScreen(Screens.ScreenType.MOVIE_DETAILS_WATCHED, extras);
            } else {
                // update local database
                if (!currentItem.watched) {
                    Edition newEdition = new Edition();
                    newEdition.title = activity.getString(R.string.watched_by_me);
                    newEdition.order = System.currentTimeMillis();
                    newEdition.subtitle = "";
                    newEdition.filename = "";
                    currentItem.watchedEvents.add(newEdition);
                }

                startSync();
            }
        }
    }

    /**
     * A delete removes the extra titles and then the main title. Most field changes post a full
     * disc XML. Watched changes go only through MovieDatabase, with this object as the callback.
     * Categories go as their own request carrying the pipe-joined list. TYPE and undefined changes
     * send nothing.
     */
    private void saveDisc() {
        if (currentItem.deleteMode) {
            removeCollectionItems();
            return;
        }
        switch(currentItem.changeType) {
            case COLLECTION_NUMBER:
            case INVISIBLE_TO_FRIENDS:
            case EXCLUDE_ONLINE_COLLECTION:
            case SORT_TITLE:
            case NOTES:
            case TAGS:
            case TITLE:
            case LOCATION:
            case CONDITION:
            case RATING:
            case GROUP:
            case PURCHASED:
            case EST_VALUE:
            case LENT:
            {
                EditableItem original = new EditableItem();
                buildItemFromSource(currentItem.itemId, currentItem.itemType, original);
                String xml = buildPersonalDataXml(currentItem, original);
                ResponseParser parser = new ResponseParser(this);
                HashMap<String, String> params = new HashMap<>();
                params.put("titleid", currentItem.itemId);
                StringBuffer result = new StringBuffer();
                parser.requestDocumentBackground(ResponseParser.Command.CommandPostChangeTitleInCollectionExtended, params, xml, result);
                break;
            }
            case WATCHED_STATUS:
            { // save to local database
                // No server request is made here; MovieDatabase writes the watched events for the
                // row and the item.
                MovieDatabase.getInstance().updateWatchedEvents(currentItem.tableName(), currentItem.watchedEvents, currentItem.rowId, currentItem.itemId, this);
                break;
            }
            case CATEGORIES:
            {
                ResponseParser parser = new ResponseParser(this);
                HashMap<String, String> params = new HashMap<>();
                params.put("titleid", currentItem.itemId);
                // For example, [Drama, Comedy] is sent as Drama|Comedy.
                params.put("categories", currentItem.joinCategories());
                parser.request(ResponseParser.Command.CommandChangeTitleCategories, params);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Like saveDisc, but with the movie XML and the movieid parameter. One command covers every
     * field change, including TYPE and CATEGORIES.
     */
    private void saveMovie() {
        if (currentItem.deleteMode) {
            removeMovieFromCollection();
            return;
        }
        switch(currentItem.changeType) {
            case COLLECTION_NUMBER:
            case INVISIBLE_TO_FRIENDS:
            case EXCLUDE_ONLINE_COLLECTION:
            case SORT_TITLE:
            case NOTES:
            case TAGS:
            case TITLE:
            case TYPE:
            case LOCATION:
            case CONDITION:
            case CATEGORIES:
            case RATING:
            case GROUP:
            case PURCHASED:
            case EST_VALUE:
            case LENT:
            {
                EditableItem original = new EditableItem();
                buildItemFromSource(currentItem.itemId, currentItem.itemType, original);
                String xml = buildMoviePersonalDataXml(currentItem, original);
                ResponseParser parser = new ResponseParser(this);
                HashMap<String, String> params = new HashMap<>();
                params.put("movieid", currentItem.itemId);
                StringBuffer result = new StringBuffer();
                parser.requestDocumentBackground(ResponseParser.Command.CommandChangeMovieInCollection, params, xml, result);
                break;
            }
            case WATCHED_STATUS:
            { // save to local database
                MovieDatabase.getInstance().updateWatchedEvents(currentItem.tableName(), currentItem.watchedEvents, currentItem.rowId, currentItem.itemId, this);
                break;
            }
            default:
                break;
         }
    }

    /**
     * Episodes accept only a rating, watched events or a delete; any other change type sends
     * nothing.
     */
    private void saveEpisode() {
        if (currentItem.deleteMode) {
            removeEpisodeFromCollection();
            return;
        }
        switch(currentItem.changeType) {
            case RATING:
            {
                EditableItem original = new EditableItem();
                // buildItemFromSource loads nothing for episodes, so the original keeps its
                // defaults. That does not matter here, because the rating is taken from the edit.
                buildItemFromSource(currentItem.itemId, currentItem.itemType, original);
                String xml = buildEpisodePersonalDataXml(currentItem, original);
                ResponseParser parser = new ResponseParser(this);
                HashMap<String, String> params = new HashMap<>();
                params.put("episodeid", currentItem.itemId);
                StringBuffer result = new StringBuffer();
                parser.requestDocumentBackground(ResponseParser.Command.CommandPostChangeTVEpisodeInCollectionExtended, params, xml, result);
                break;
            }
            case WATCHED_STATUS:
            { // save to local database
                MovieDatabase.getInstance().updateWatchedEvents(currentItem.tableName(), currentItem.watchedEvents, currentItem.rowId, currentItem.itemId, this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * These getters feed SocialShare from the current item. They require currentItem to be set, as
     * it is after a single-item save.
     */
    @Override
    public String getDescription() {
        return currentItem.description;
    }

    @Override
    public String getTitle() {
        return currentItem.currentTitle;
    }

    @Override
    public String getType() {
        return currentItem.discType.getLabel();
    }

    @Override
    public String getAirDate() {
        return currentItem.airDate;
    }

    @Override
    public String getItemId() {
        return currentItem.itemId;
    }

    @Override
    public String getYear() {
        return currentItem.year;
    }

    /**
     * Returns the language field, not languageCode.
     */
    @Override
    public String getSeriesLanguageCode() {
        return currentItem.language;
    }

    @Override
    public String getLanguageCode() {
        return currentItem.languageCode;
    }

    /**
     * Posts the error to the UI thread, because it may arrive from the worker that ran the sync. A
     * missing, finishing or destroyed activity drops the error.
     */
    @Override
    public void onWatchedEventsSyncFailed(final String error) {
        if ((activity == null) || activity.isFinishing()) return;
        if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorMessage(error);
            }
        });
    }

    /**
     * Acts only in single-item sessions. It re-enables auto sync and tells the listeners about the
     * change. It then reloads currentItem from local data, so sharing sees the stored values, and
     * starts a SocialShare with the text. The extra argument is not read.
     */
    @Override
    public void onResult(final String text, String extra) {
        if ((activity == null) || activity.isFinishing()) return;
        if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectedItems == null) {
                    AppSettings.getInstance().enableAutoSync();
                    for (DataChangeListener listener : listeners) {
                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                    }
                    buildItemFromSource(currentItem.itemId, currentItem.itemType, currentItem);
                    syncTask = new SocialShare(activity, PersonalDataManager.this);
                    syncTask.shareWithSender(currentItem.itemType, text);
                }
            }
        });
    }

    /**
     * The refresh failed, so the pending edit is dropped. The registration made by startSync is
     * removed, and the listeners are told the edit ended.
     */
    @Override
    public void onSyncCheckFailed(String error, boolean notify, boolean retry) {
        MovieDatabase.getInstance().removeListener(this);
        for (DataChangeListener listener : listeners) {
            listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
        }
    }

    /**
     * End of the refresh started by startSync. On the UI thread the registration is removed. An
     * unchanged collection then lets applyChanges send the edit, while a changed one drops the
     * edit and only notifies. When the activity is missing, finishing or destroyed, nothing runs
     * and the registration stays in place.
     */
    @Override
    public void onFlags(final MovieDatabase.ImportFlags flags) {
        if ((activity == null) || activity.isFinishing()) return;
        if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MovieDatabase.getInstance().removeListener(PersonalDataManager.this);
                if (!flags.collectionChanged) {
                    applyChanges();
                } else {
                    for (DataChangeListener listener : listeners) {
                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                    }
                }
            }
        });
    }

    /**
     * Refresh progress and completion are not shown by this class.
     */
    @Override
    public void onProgress(int current, int total, boolean indeterminate) {
    }

    @Override
    public void onFinished(boolean loading) {
    }

    /**
     * Builds an episode XML that holds only the rating. The rating comes from the edit for a
     * rating change and from the original otherwise; for example, a rating of 7 gives a single
     * Rating element with the text 7. Any XML failure is caught and yields an empty string.
     */
    private String buildEpisodePersonalDataXml(EditableItem editableItem1, EditableItem editableItem2) {
        String xml = "";
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            // create the root element and add it to the document
            Element root = doc.createElement("PersonalData");
            doc.appendChild(root);

            root.setAttribute("EpisodeID", editableItem1.itemId);

            Element child = doc.createElement("Rating");
            String value = "";
            if(editableItem1.changeType == ChangeType.RATING)
            {
                value = editableItem1.ratingText();
            }
            else
            {
                value = editableItem2.ratingText();
            }
            child.setTextContent(value);
            root.appendChild(child);
            xml = AppUtils.documentToString(doc);
        }
        catch(Exception ignore){}

        return xml;
    }

    /**
     * Error text from a parser request is shown through showErrorMessage, which also closes the
     * wait dialog and notifies the listeners.
     */
    @Override
    public void onResult(String result) {
        showErrorMessage(result);
    }

        /**
         * Save replies store the server's synchronized date and then write the PersonalDataChanged
         * value and the edited field into the local row of currentItem. Any other command ends
         * with the thank-you dialog for a report.
         */
        @Override
        public void onCommandResult(HashMap<String, String> response, ResponseParser.Command command) {
            if(command == ResponseParser.Command.CommandPostChangeTitleInCollectionExtended
                    || command == ResponseParser.Command.CommandChangeTitleCategories
                    || command == ResponseParser.Command.CommandChangeMovieInCollection
                    || command == ResponseParser.Command.CommandPostChangeTVSeriesInCollectionExtended
                    || command == ResponseParser.Command.CommandPostChangeTVEpisodeInCollectionExtended
                    || command == ResponseParser.Command.CommandPostChangeTVSeriesInCollectionExtendedV2) {
                String synchronizedDate = response.get("SynchronizedDate");
                AppSettings.getInstance().setSynchronizedDate(synchronizedDate);
                String tableName = currentItem.tableName();
                // For an empty table name, as with an undefined kind, the method ends here after
                // saving the date, with no local update and no listener notification.
                if (TextUtils.isEmpty(tableName)) {
                    return;
                }
                String dataChangedValue = response.get("PersonalDataChanged");
                // The server's PersonalDataChanged value goes into the _data_changed column before
                // the edited field is written.
                MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_data_changed", dataChangedValue);
                switch (currentItem.changeType) {
                    case COLLECTION_NUMBER:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_collection_num", currentItem.collectionNumber);
                        break;
                    }
                    case TITLE:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_title", currentItem.newTitle);
                        break;
                    }

                    case SORT_TITLE:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_sort_title", currentItem.sortTitle);
                        break;
                    }

                    // Stored as the doubled number; for example, 7, or -1 after a cleared rating.
                    case RATING:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_rating", String.valueOf(currentItem.rating));
                        break;
                    }

                    case GROUP:
                    {
                         // Stored as the group id plus one, as set by editGroup.
                         MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_group_id", String.valueOf(currentItem.groupId));
                        break;
                    }

                    case LENT:
                    {

                        // The borrower and the due time in milliseconds are written together; an
                        // empty borrower with due time 0 records a return.
                        MovieDatabase.getInstance().setLentTo(tableName, currentItem.itemId, currentItem.lentTo, currentItem.lentDue);
                        break;
                    }

                    case PURCHASED:
                    case EST_VALUE:
                    {
                        // Dates are stored locally as millisecond text. Prices are rewritten
                        // through double, so "12" becomes "12.0", and a price that does not parse,
                        // including an empty one, is stored as empty. The condition from the
                        // purchase screen is saved together with these fields.
                        String pd = AppUtils.parseToMillisString(currentItem.purchaseDate);
                        String vd = AppUtils.parseToMillisString(currentItem.valueDate);
                        String pp = "";
                        try {
                            pp = String.valueOf(Double.parseDouble(currentItem.purchasePrice));
                        } catch(Exception ignored) {
                        }
                        String vp = "";
                        try {
                            vp = String.valueOf(Double.parseDouble(currentItem.valuePrice));
                        } catch(Exception ignored) {
                        }
                        HashMap<String, String> changes = new HashMap<>();
                        changes.put("_purchase_date", pd);
                        changes.put("_purchase_price", pp);
                        changes.put("_purchase_curr", currentItem.purchaseCurrency);
                        changes.put("_purchase_place", currentItem.purchasePlace);
                        changes.put("_value_date", vd);
                        changes.put("_value_price", vp);
                        changes.put("_value_curr", currentItem.valueCurrency);
                        changes.put("_condition", currentItem.condition);

                        MovieDatabase.getInstance().updateFields(tableName, currentItem.itemId, changes);
                        break;
                    }

                    case TYPE:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_type", currentItem.movieType);
                        break;
                    }

                    case CONDITION:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_condition", currentItem.condition);
                        break;
                    }

                    case LOCATION:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_location", currentItem.location);
                        break;
                    }

                    case TAGS:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_tags", currentItem.tags);
                        break;
                    }

                    case NOTES:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_notes", currentItem.notes);
                        break;
                    }

                    case INVISIBLE_TO_FRIENDS:
                    {
                        // Booleans are stored as 1 or 0.
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_invisible_to_friends", currentItem.invisibleToFriends ? "1" : "0");
                        break;
                    }

                    case EXCLUDE_ONLINE_COLLECTION:
                    {
                        MovieDatabase.getInstance().updateField(tableName, currentItem.itemId, "_exclude_online_collection", currentItem.excludeOnline ? "1" : "0");
                        break;
                    }

                    case CATEGORIES:
                    {
                        // The stored categories are replaced with the pipe-joined list; for
                        // example, Drama|Comedy.
                        MovieDatabase.getInstance().replaceCategories(tableName, currentItem.itemId, currentItem.joinCategories());
                        break;
                    }

                default:
                    break;
                }

                // Once the local row holds the saved value, auto sync is switched back on and the
                // listeners hear about the change.
                AppSettings.getInstance().enableAutoSync();
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            } else {
                // Reached for report replies. OK closes this dialog and the wait dialog opened by
                // the send button.
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.thank_for_report_promt))
                        .setTitle(activity.getString(R.string.thank_for_report_title))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                ((MainBaseActivity) activity).hideProgressDialog();
                            }
                        }).create().show();
            }
        }

    /**
     * Common failure exit: it closes the wait dialog, shows the message, re-enables auto sync and
     * notifies the listeners. It touches views and dialogs, so worker threads post to it with
     * runOnUiThread.
     */
    private void showErrorMessage(String msg) {
        ((MainBaseActivity) activity).hideProgressDialog();
        new ErrorDialog(activity, msg);

        AppSettings.getInstance().enableAutoSync();
        for (DataChangeListener listener : listeners) {
            listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
        }
    }

    /**
     * Blocking removal used inside the bulk delete thread. It returns false and posts the error
     * when the server answers with text, and true on an empty answer.
     */
    private boolean removeMovieFromSelection(EditableItem anItem) {
        ResponseParser parser = new ResponseParser();
        HashMap<String, String> params = new HashMap<>();
        params.put("movieid", anItem.itemId);
        final StringBuffer result = new StringBuffer();
        parser.requestDocument(ResponseParser.Command.CommandRemoveMovieFromUserCollection, params, result);
        if (result.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainBaseActivity)activity).hideProgressDialog();
                    showErrorMessage(result.toString());
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Blocking series removal for the bulk delete thread, with the same result rules as the movie
     * variant.
     */
    private boolean removeSeriesFromSelection(EditableItem anItem) {
        ResponseParser parser = new ResponseParser();
        HashMap<String, String> params = new HashMap<>();
        params.put("seriesid", anItem.itemId);
        final StringBuffer result = new StringBuffer();
        parser.requestDocument(ResponseParser.Command.CommandRemoveTVSeriesFromUserCollection, params, result);
        if (result.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainBaseActivity)activity).hideProgressDialog();
                    showErrorMessage(result.toString());
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Stops at the first extra title that fails and returns false, so later extras and the main
     * title stay in the collection. Each extra title the server accepts is dropped from local disc
     * data right away.
     */
    private boolean removeDiscFromSelection(EditableItem anItem) {
        if ((anItem.titleIds != null) && (anItem.titleIds.size() > 0)) {
            ResponseParser parser = new ResponseParser();
            for (String id : anItem.titleIds) {
                HashMap<String, String> params = new HashMap<>();
                params.put("titleid", id);
                final StringBuffer result = new StringBuffer();
                parser.requestDocument(ResponseParser.Command.CommandRemoveTitleFromCollection, params, result);
                if (result.length() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainBaseActivity)activity).hideProgressDialog();
                            showErrorMessage(result.toString());
                        }
                    });
                    return false;
                }
                MovieDatabase.getInstance().removeDiscItem(id, true);
            }
        }
        ResponseParser parser = new ResponseParser();
        HashMap<String, String> params = new HashMap<>();
        params.put("titleid", anItem.itemId);
        final StringBuffer result = new StringBuffer();
        parser.requestDocument(ResponseParser.Command.CommandRemoveTitleFromCollection, params, result);
        if (result.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainBaseActivity)activity).hideProgressDialog();
                    showErrorMessage(result.toString());
                }
            });
            return false;
        }
        return true;
    }

    /**
     * A selection syncs at once with the numbers already on the items. A single item gets a
     * numeric edit box: an empty box is saved as "-1", and a typed 42 is sent as "42". Cancel and
     * back only notify the listeners.
     */
    private void editCollectionNumber() {
        if (selectedItems != null) {
            startSync();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.collection_number);
            final EditText input = (EditText) View.inflate(activity, R.layout.personal_edit_text, null);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(currentItem.collectionNumber);
            builder.setView(input);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = input.getText().toString();
                    currentItem.collectionNumber = TextUtils.isEmpty(text) ? "-1" : text;
                    startSync();
                }

            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            for (DataChangeListener listener : listeners) {
                                listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                            }
                        }

            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    for (DataChangeListener listener : listeners) {
                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Like editType, but it fills the condition from the preset conditions array or from the typed
     * text. Tapping a preset saves it at once, and back only notifies the listeners.
     */
    private void editCondition() {
        final View customConditionLayout = View.inflate(activity, R.layout.condition, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String[] conditions = activity.getResources().getStringArray(R.array.conditions);
        final EditText input = (EditText) customConditionLayout.findViewById(R.id.custom_condition);
        input.setText(currentItem.condition);

        final ListView listView = (ListView) customConditionLayout.findViewById(R.id.condition_list);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, conditions));
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        builder.setInverseBackgroundForced(true);
        builder.setView(customConditionLayout);
        builder.setTitle(R.string.condition);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentItem.condition = input.getText().toString();
                startSync();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        });

        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                input.setText(conditions[i]);
                currentItem.condition = input.getText().toString();
                startSync();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Works like the invisible-to-friends dialog: index 0, enabled, excludes the item from the
     * online collection. An item not yet excluded opens with index 1 checked.
     */
    private void editExcludeOnline() {

        CharSequence[] choices = new CharSequence[2];
        choices[0] = activity.getString(R.string.enabled);
        choices[1] = activity.getString(R.string.disabled);
        int state = 1;
        if (currentItem.excludeOnline) {
            state = 0;
        }
        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(choices, state, null)
                .setTitle(R.string.details_exclude_online_collection)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        int choice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        currentItem.excludeOnline = (choice == 0);
                        startSync();
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        }).show();
    }

    /**
     * Picking the group already set only notifies the listeners. Any other group stores its label
     * and its id plus one, so id 2 is stored as 3, and then syncs.
     */
    private void editGroup() {
        final MovieDatabase.MovieGroup group = MovieDatabase.MovieGroup.fromLabel(currentItem.groupName);
        DialogHelper.showGroupDialog(activity, group, false, false, new DialogHelper.GroupListener() {
            @Override
            public void onGroupSelected(MovieDatabase.MovieGroup grp) {
                if (grp == group) {
                    for (DataChangeListener listener : listeners) {
                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                    }
                } else {
                    currentItem.groupId = grp.id + 1;
                    currentItem.groupName = grp.label;
                    startSync();
                }
            }

            @Override
            public void onCancel() {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        });
    }

    /**
     * Each single-item start method follows the same order. It requires a RefreshListener,
     * remembers the activity and leaves multi-item mode. It then builds a fresh EditableItem with
     * the id, the kind, the change type and the starting value, and finally goes through
     * checkEditPermission.
     */
    public void startEditTags(Activity activity, MovieDatabase.ItemKind itemType, String itemId, String tags) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = itemId;
        currentItem.tags = tags;
        currentItem.changeType = ChangeType.TAGS;

        checkEditPermission();
    }

    /**
     * Starts a type edit; currentType fills the edit box of the type dialog.
     */
    public void startEditType(Activity activity, MovieDatabase.ItemKind type, String itemId, String currentType) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = type;
        currentItem.itemId = itemId;
        currentItem.changeType = ChangeType.TYPE;
        currentItem.movieType = currentType;

        checkEditPermission();
    }

    public void startEditNotes(Activity activity, MovieDatabase.ItemKind itemType, String itemId, String notes) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = itemId;
        currentItem.notes = notes;
        currentItem.changeType = ChangeType.NOTES;

        checkEditPermission();
    }

    /**
     * Multi-item start: the list is kept as given, and its first item decides between delete and
     * the change type. currentItem is not reset.
     */
    public void startEditItems(Activity activity, ArrayList<EditableItem> selectedItems) {
        if (refreshListener == null) return;
        this.activity = activity;
        this.selectedItems = selectedItems;

        checkEditPermission();
    }

    /**
     * The starting borrower decides whether editLentTo opens the loan screen or asks about a
     * return.
     */
    public void startEditLent(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, String lentTo) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.changeType = ChangeType.LENT;
        currentItem.lentTo = lentTo;

        checkEditPermission();
    }

    public void startEditLocation(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, String location) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.location = location;
        currentItem.changeType = ChangeType.LOCATION;

        checkEditPermission();
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(DataChangeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void startEditGroup(Activity activity, MovieDatabase.ItemKind type, String itemId, String groupLabel) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = type;
        currentItem.itemId = itemId;
        currentItem.changeType = ChangeType.GROUP;
        currentItem.groupName = groupLabel;

        checkEditPermission();
    }

    /**
     * Same multi-item start as startEditItems.
     */
    public void startEditSelectedItems(Activity activity, ArrayList<EditableItem> selectedItems) {
        if (refreshListener == null) return;
        this.activity = activity;
        this.selectedItems = selectedItems;

        checkEditPermission();
    }

    /**
     * Turns the parallel arrays from the watched screen into events: entry i takes its name, date,
     * note and how from index i. All four arrays must be at least as long as names. The same event
     * objects then replace the events of every selected item, or those of the current item.
     */
    private void applyWatchedEvents(Bundle extras) {
        String[] titles = extras.getStringArray("names");
        long[] dates = extras.getLongArray("dates");
        String[] notes = extras.getStringArray("notes");
        String[] type = extras.getStringArray("hows");

        ArrayList<Edition> editionList = new ArrayList<>();
        for (int i=0; i<titles.length; i++) {
            Edition wi = new Edition();
            wi.title = titles[i];
            wi.order = dates[i];
            wi.subtitle = notes[i];
            wi.filename = type[i];
            editionList.add(wi);

        }
        if (selectedItems != null) {
            for (EditableItem anItem : selectedItems) {
                anItem.watchedEvents.clear();
                anItem.watchedEvents.addAll(editionList);
            }
        } else {
            currentItem.watchedEvents.clear();
            currentItem.watchedEvents.addAll(editionList);
        }
    }

    /**
     * The text screen returns its edited text under "output text".
     */
    private void applyTags(Bundle extras) {
        currentItem.tags = extras.getString("output text");
    }

    /**
     * Same multi-item start as startEditItems.
     */
    public void startEditSelection(Activity activity, ArrayList<EditableItem> selectedItems) {
        if (refreshListener == null) return;
        this.activity = activity;
        this.selectedItems = selectedItems;

        checkEditPermission();
    }

    /**
     * The purchase values are left empty here and are filled by applyPurchased from the purchase
     * screen.
     */
    public void startEditPurchased(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.changeType = ChangeType.PURCHASED;

        checkEditPermission();
    }

    private void applyNotes(Bundle extras) {
        currentItem.notes = extras.getString("output text");
    }

    /**
     * The purchase screen reports all eight values together, so both PURCHASED and EST_VALUE edits
     * update all of them. The value date arrives under the key "value period".
     */
    private void applyPurchased(Bundle extras) {
        currentItem.purchaseCurrency = extras.getString("purchase currency");
        currentItem.purchaseDate = extras.getString("purchase date");
        currentItem.purchasePlace = extras.getString("purchase place");
        currentItem.purchasePrice = extras.getString("purchase price");
        currentItem.valuePrice = extras.getString("value price");
        currentItem.valueCurrency = extras.getString("value currency");
        currentItem.valueDate = extras.getString("value period");
        currentItem.condition = extras.getString("condition");
    }

    /**
     * Starts a condition edit; the current condition fills the custom box of the condition dialog.
     */
    public void startEditCondition(Activity activity, MovieDatabase.ItemKind itemType, String itemId, String condition) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = itemId;
        currentItem.changeType = ChangeType.CONDITION;
        currentItem.condition = condition;

        checkEditPermission();
    }

    /**
     * Builds the series XML. Each element comes from the edited item when the change type matches
     * it and from the stored original otherwise, so only the edited field can differ from what is
     * stored. Series carry no lent, purchase, value, condition or location elements. Any failure
     * returns an empty string.
     */
    private String buildSeriesPersonalDataXml(EditableItem editableItem1, EditableItem editableItem2) {
        String xml = "";
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            // create the root element and add it to the document
            Element root = doc.createElement("PersonalData");
            doc.appendChild(root);

            root.setAttribute("SerieID", editableItem1.itemId);

            String value = "";
            Element child = doc.createElement("CollectionNumber");
            if(editableItem1.changeType == ChangeType.COLLECTION_NUMBER)
            {
                value = editableItem1.collectionNumber;
            }
            else
            {
                value = editableItem2.collectionNumber;
            }

            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Group");
            value = "";
            if(editableItem1.changeType == ChangeType.GROUP)
            {
                value = editableItem1.groupName;
            }
            else
            {
                value = editableItem2.groupName;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Rating");
            if(editableItem1.changeType == ChangeType.RATING)
            {
                value = editableItem1.ratingText();
            }
            else
            {
                value = editableItem2.ratingText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Categories");
            // A null list writes an empty Categories element.
            ArrayList<String> categories = null;
            if(editableItem1.changeType == ChangeType.CATEGORIES)
            {
                categories = editableItem1.categoryList;
            }
            else
            {
                categories = editableItem2.categoryList;
            }

            if(categories != null) {
                for (String category : categories) {
                    Element child2 = doc.createElement("Category");
                    child2.setTextContent(category);

                    child.appendChild(child2);
                }
            }

            root.appendChild(child);

            child = doc.createElement("Type");

            if(editableItem1.changeType == ChangeType.TYPE)
            {
                value = editableItem1.movieType;
            }
            else
            {
                value = editableItem2.movieType;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Title");
            if(editableItem1.changeType == ChangeType.TITLE)
            {
                value = editableItem1.newTitle;
            }
            else
            {
                value = editableItem2.newTitle;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("SortTitle");
            if(editableItem1.changeType == ChangeType.SORT_TITLE)
            {
                value = editableItem1.sortTitle;
            }
            else
            {
                value = editableItem2.sortTitle;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Tags");
            if(editableItem1.changeType == ChangeType.TAGS)
            {
                value = editableItem1.tags;
            }
            else
            {
                value = editableItem2.tags;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Notes");
            if(editableItem1.changeType == ChangeType.NOTES)
            {
                value = editableItem1.notes;
            }
            else
            {
                value = editableItem2.notes;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("InvisibleToFriends");
            if(editableItem1.changeType == ChangeType.INVISIBLE_TO_FRIENDS)
            {
                value = editableItem1.invisibleText();
            }
            else
            {
                value = editableItem2.invisibleText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("ExcludeOnline");
            if(editableItem1.changeType == ChangeType.EXCLUDE_ONLINE_COLLECTION)
            {
                value = editableItem1.excludeOnlineText();
            }
            else
            {
                value = editableItem2.excludeOnlineText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            xml = AppUtils.documentToString(doc);
        }
        catch(Exception ignore){}

        return xml;
    }

    /**
     * Blocking post of the movie XML with the new lent values, used from the bulk lend thread. It
     * returns false and posts the error when the server answers with text.
     */
    private boolean sendMovieLentChange(final EditableItem tempItem) {
        EditableItem original = new EditableItem();
        buildItemFromSource(tempItem.itemId, tempItem.itemType, original);
        String xml = buildMoviePersonalDataXml(tempItem, original);
        ResponseParser parser = new ResponseParser(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("movieid", tempItem.itemId);
        final StringBuffer result = new StringBuffer();
        parser.requestDocumentPost(ResponseParser.Command.CommandChangeMovieInCollection, params, xml, result);
        if (result.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainBaseActivity)activity).hideProgressDialog();
                    showErrorMessage(result.toString());
                }
            });
            return false;
        }
        return true;
    }

    /**
     * The current title is kept only for the hint and for getTitle.
     */
    public void startEditTitle(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, String currentTitle, String newTitle) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.currentTitle = currentTitle;
        currentItem.newTitle = newTitle;
        currentItem.changeType = ChangeType.TITLE;

        checkEditPermission();
    }

    /**
     * The starting flag decides which choice the dialog opens with.
     */
    public void startEditInvisibleToFriends(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, boolean invisibleToFriends) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.changeType = ChangeType.INVISIBLE_TO_FRIENDS;
        currentItem.invisibleToFriends = invisibleToFriends;

        checkEditPermission();
    }

    /**
     * Before a report, checks whether the local copy is current. The server's change markers are
     * compared by MovieDatabase according to the item's kind. A locked item shows a message, an
     * outdated one offers an update that ends in the report dialog, and a current one goes
     * straight to that dialog. Episodes skip the check.
     */
    public void checkItemUpdates(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, String languageCode, String language, String country) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.checkUpdates = true;
        currentItem.languageCode = languageCode;
        currentItem.language = language;
        currentItem.country = country;

        ((MainBaseActivity)this.activity).showWaitDialog();

        final AppUtils.Callback showDialogCallback = new AppUtils.Callback() {
            @Override
            public void onComplete() {
                showReportDialog();
                checkActorLimit();
            }
        };

        HashMap<String, String> params = new HashMap<>();
        final ResponseHandler responseHandler = new ResponseHandler(new ResponseHandler.ResultListener() {
            @Override
            public void onResult(ArrayList<HashMap<String, String>> map, ResponseHandler.ResponseCommand responseCommand) {
                if ((PersonalDataManager.this.activity == null) || PersonalDataManager.this.activity.isFinishing()) return;
                // Requires the reply to hold at least one row; only the first row is read.
                HashMap<String, String> updateValueMap = map.get(0);
                MovieDatabase.UpdateStatus status;
                // Series and movies compare the global, country, neutral-country, language and
                // English-language markers. Any other kind compares the data and cover markers.
                if (currentItem.itemType == MovieDatabase.ItemKind.TV_SERIES) {
                    status = MovieDatabase.getInstance().getUpdateStatus(currentItem.itemId, updateValueMap.get("GlobalChanged"), updateValueMap.get("CountryChanged"), updateValueMap.get("NeutralCountryChanged"), updateValueMap.get("LanguageChanged"), updateValueMap.get("EnglishLanguageChanged"));
                } else if (currentItem.itemType == MovieDatabase.ItemKind.MOVIE) {
                    status = MovieDatabase.getInstance().getMovieUpdateStatus(currentItem.itemId, updateValueMap.get("GlobalChanged"), updateValueMap.get("CountryChanged"), updateValueMap.get("NeutralCountryChanged"), updateValueMap.get("LanguageChanged"), updateValueMap.get("EnglishLanguageChanged"));
                } else {
                    status = MovieDatabase.getInstance().getDiscUpdateStatus(currentItem.itemId, updateValueMap.get("DataChanged"), updateValueMap.get("CoverChanged"));
                }

                // A status not listed here only leads to the wait dialog closing.
                switch (status) {
                    case LOCKED:
                        showLockedMessage();
                        break;
                    case COVERS_OUTDATED:
                    case DATA_OUTDATED:
                    case DATA_AND_COVERS_OUTDATED:
                    case GLOBAL_AND_COUNTRY_AND_NEUTRAL_COUNTRY_OUTDATED_AND_LANGUAGE_AND_ENGLISH_LANGUAGE_OUTDATED:
                    case COUNTRY_OUTDATED:
                    case NEUTRAL_COUNTRY_OUTDATED:
                    case LANGUAGE_OUTDATED:
                    case ENGLISH_LANGUAGE_OUTDATED:
                    case GLOBAL_OUTDATED:
                        // The callback runs the report dialog and the actor limit check once the
                        // update flow completes.
                        showUpdateRequiredDialog(status, currentItem.itemType, currentItem.itemId, updateValueMap.get("CoverChanged"), currentItem.languageCode, currentItem.country, showDialogCallback);
                        break;
                    case UPDATED:
                        showDialogCallback.onComplete();
                        break;
                    default:
                        break;
                }

                ((MainBaseActivity)PersonalDataManager.this.activity).hideProgressDialog();
            }

            @Override
            public void onResult(String errorMessage) {
                showErrorMessage(errorMessage);
            }
        });

        // Each kind sends its own id parameter; movies also send an actor limit of 0. Episodes
        // close the wait dialog and open the report dialog without asking the server.
        switch (currentItem.itemType) {
            case MOVIE:
                params.put("movieid", currentItem.itemId);
                params.put("client_version", MyMoviesApp.versionName);
                params.put("languagecode", currentItem.languageCode);
                params.put("country", currentItem.country);
                params.put("actorlimit", "0");
                responseHandler.executeAndNotify(ResponseHandler.ResponseCommand.CommandCheckMovieDates, params);
                break;
            case TV_SERIES:
                params.put("seriesid", currentItem.itemId);
                params.put("languagecode", currentItem.languageCode);
                params.put("country", currentItem.country);
                responseHandler.executeAndNotify(ResponseHandler.ResponseCommand.CommandCheckTVSeriesDates, params);
                break;
            case TV_SERIES_EPISODE:
                ((MainBaseActivity)this.activity).hideProgressDialog();
                showReportDialog();
                break;
            default:
                params.put("TitleId", currentItem.itemId);
                responseHandler.executeAndNotify(ResponseHandler.ResponseCommand.CommandCheckDiscTitleDates, params);
                break;
        }
    }

    /**
     * None of the start methods does anything until this is set.
     */
    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * A listener equal to one already registered is not added again, so registering twice still
     * gives one notification.
     */
    public void addListener(DataChangeListener listener) {
        for (DataChangeListener changeListener : listeners) {
            if (changeListener.equals(listener)) {
                return;
            }
        }
        listeners.add(listener);
    }

    /**
     * RESULT_OK for the permission code resumes the pending edit, and any other result for that
     * code ends the edit with a notification. Other codes go to the SocialShare created by the
     * last save, if there is one.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_PERMISSION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                editField();
            } else {
                for (DataChangeListener listener : listeners) {
                    listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                }
            }
        } else if (syncTask != null) {
            syncTask.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Routes a finished detail screen by its type and its caller tag. A tag set by this class
     * applies the returned values and syncs, while any other tag counts as an abandoned edit and
     * only notifies. Screen types not handled here are ignored.
     */
    public void onFragmentResult(Activity activity, Bundle extras) {
        Screens.ScreenType type = Screens.ScreenType.fromOrdinal(extras.getInt("MyMoviesFragmentHelper_fragment_type"));
        String caller = extras.getString("MyMoviesFragmentHelper_tag");

        switch (type) {
            case MOVIE_DETAILS_WATCHED:
                if ("ChangingItemPersonalDataManager_get_watched_event".equals(caller)) {
                    applyWatchedEvents(extras);
                    startSync();
                } else {
                    for (DataChangeListener listener : listeners) {
                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                    }
                }
                break;
            case MOVIE_DETAILS_LOAN_TO:
                if ("ChangingItemPersonalDataManager_get_loan_to".equals(caller)) {
                    applyLentTo(extras);
                    startSync();
                } else {
                    for (DataChangeListener listener : listeners) {
                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                    }
                }
                break;
            case MOVIE_DETAILS_PURCHASED:
                if ("ChangingItemPersonalDataManager_get_purchased".equals(caller)) {
                    applyPurchased(extras);
                    startSync();
                } else {
                    for (DataChangeListener listener : listeners) {
                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                    }
                }
                break;
            case MOVIE_DETAILS_CATEGORIES:
                if ("ChangingItemPersonalDataManager_get_categories".equals(caller)) {
                    applyCategories(extras);
                    startSync();
                } else {
                    for (DataChangeListener listener : listeners) {
                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                    }
                }
                break;
            case MOVIE_DETAILS_EDITTEXT:
                if ("ChangingItemPersonalDataManager_get_tags".equals(caller)) {
                    applyTags(extras);
                    startSync();
                } else if ("ChangingItemPersonalDataManager_get_notes".equals(caller)) {
                    applyNotes(extras);
                    startSync();
                } else {
                    for (DataChangeListener listener : listeners) {
                        listener.onChange(new PersonalDataChange((currentItem != null) ? currentItem.changeType : ChangeType.UNDEFINED));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The same borrower and due time go to every selected item, or to the current item.
     */
    private void applyLentTo(Bundle extras) {
        if ((selectedItems != null)) {
            for (EditableItem anItem : selectedItems) {
                anItem.lentTo = extras.getString("lent_to");
                anItem.lentDue = extras.getLong("lent_due");
            }
        } else {
            currentItem.lentTo = extras.getString("lent_to");
            currentItem.lentDue = extras.getLong("lent_due");
        }
    }

    /**
     * Builds the movie XML by the same merge as the disc builder, adding the movie Type and using
     * MovieID. Path is always empty, ExcludeMobile always False, and Online always comes from the
     * original. Any failure returns an empty string.
     */
    private String buildMoviePersonalDataXml(EditableItem editableItem1, EditableItem editableItem2) {
        String xml = "";
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            // create the root element and add it to the document
            Element root = doc.createElement("PersonalData");
            doc.appendChild(root);

            root.setAttribute("MovieID", editableItem1.itemId);

            Element child = doc.createElement("CollectionNumber");
            String value = "";
            if(editableItem1.changeType == ChangeType.COLLECTION_NUMBER)
            {
                value = editableItem1.collectionNumber;
            }
            else
            {
                value = editableItem2.collectionNumber;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Title");
            if(editableItem1.changeType == ChangeType.TITLE)
            {
                value = editableItem1.newTitle;
            }
            else
            {
                value = editableItem2.newTitle;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("SortTitle");
            if(editableItem1.changeType == ChangeType.SORT_TITLE)
            {
                value = editableItem1.sortTitle;
            }
            else
            {
                value = editableItem2.sortTitle;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Group");
            if(editableItem1.changeType == ChangeType.GROUP)
            {
                value = editableItem1.groupName;
            }
            else
            {
                value = editableItem2.groupName;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Rating");
            if(editableItem1.changeType == ChangeType.RATING)
            {
                value = editableItem1.ratingText();
            }
            else
            {
                value = editableItem2.ratingText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("LentTo");
            if(editableItem1.changeType == ChangeType.LENT)
            {
                value = editableItem1.lentTo;
            }
            else
            {
                value = editableItem2.lentTo;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("LentDue");
            if(editableItem1.changeType == ChangeType.LENT)
            {
                value = editableItem1.lentDueText();
            }
            else
            {
                value = editableItem2.lentDueText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("PurchasePlace");
            // PURCHASED and EST_VALUE both come from the purchase screen, which fills the purchase
            // and value fields together, so either change sends all of them from the edit.
            if((editableItem1.changeType == ChangeType.PURCHASED) || (editableItem1.changeType == ChangeType.EST_VALUE))
            {
                value = editableItem1.purchasePlace;
            }
            else
            {
                value = editableItem2.purchasePlace;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("PurchasePrice");
            if((editableItem1.changeType == ChangeType.PURCHASED) || (editableItem1.changeType == ChangeType.EST_VALUE))
            {
                value = editableItem1.purchasePrice;
            }
            else
            {
                value = editableItem2.purchasePrice;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("PurchasedDate");
            if((editableItem1.changeType == ChangeType.PURCHASED) || (editableItem1.changeType == ChangeType.EST_VALUE))
            {
                value = editableItem1.purchaseDate;
            }
            else
            {
                value = editableItem2.purchaseDate;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("PurchaseCurrency");
            if((editableItem1.changeType == ChangeType.PURCHASED) || (editableItem1.changeType == ChangeType.EST_VALUE))
            {
                value = editableItem1.purchaseCurrency;
            }
            else
            {
                value = editableItem2.purchaseCurrency;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("ValuePerDate");
            if((editableItem1.changeType == ChangeType.EST_VALUE) || (editableItem1.changeType == ChangeType.PURCHASED))
            {
                value = editableItem1.valueDate;
            }
            else
            {
                value = editableItem2.valueDate;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("ValuePerCurrency");
            if((editableItem1.changeType == ChangeType.EST_VALUE) || (editableItem1.changeType == ChangeType.PURCHASED))
            {
                value = editableItem1.valueCurrency;
            }
            else
            {
                value = editableItem2.valueCurrency;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("ValuePerAmount");
            if((editableItem1.changeType == ChangeType.EST_VALUE) || (editableItem1.changeType == ChangeType.PURCHASED))
            {
                value = editableItem1.valuePrice;
            }
            else
            {
                value = editableItem2.valuePrice;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Condition");
            // Condition also comes from the edit for purchase changes, because applyPurchased sets
            // it.
            if((editableItem1.changeType == ChangeType.CONDITION) || (editableItem1.changeType == ChangeType.PURCHASED) || (editableItem1.changeType == ChangeType.EST_VALUE))
            {
                value = editableItem1.condition;
            }
            else
            {
                value = editableItem2.condition;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Notes");
            if(editableItem1.changeType == ChangeType.NOTES)
            {
                value = editableItem1.notes;
            }
            else
            {
                value = editableItem2.notes;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Location");
            if(editableItem1.changeType == ChangeType.LOCATION)
            {
                value = editableItem1.location;
            }
            else
            {
                value = editableItem2.location;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Type");
            if(editableItem1.changeType == ChangeType.TYPE)
            {
                value = editableItem1.movieType;
            }
            else
            {
                value = editableItem2.movieType;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("InvisibleToFriends");
            if(editableItem1.changeType == ChangeType.INVISIBLE_TO_FRIENDS)
            {
                value = editableItem1.invisibleText();
            }
            else
            {
                value = editableItem2.invisibleText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Tags");
            if(editableItem1.changeType == ChangeType.TAGS)
            {
                value = editableItem1.tags;
            }
            else
            {
                value = editableItem2.tags;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("ExcludeOnline");
            if(editableItem1.changeType == ChangeType.EXCLUDE_ONLINE_COLLECTION)
            {
                value = editableItem1.excludeOnlineText();
            }
            else
            {
                value = editableItem2.excludeOnlineText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Categories");
            ArrayList<String> categories = null;
            if(editableItem1.changeType == ChangeType.CATEGORIES)
            {
                categories = editableItem1.categoryList;
            }
            else
            {
                categories = editableItem2.categoryList;
            }

            if(categories != null) {
                for (String category : categories) {
                    Element child2 = doc.createElement("Category");
                    child2.setTextContent(category);

                    child.appendChild(child2);
                }
            }

            root.appendChild(child);

            child = doc.createElement("Path");
            child.setTextContent("");
            root.appendChild(child);

            child = doc.createElement("ExcludeMobile");
            child.setTextContent("False");
            root.appendChild(child);

            child = doc.createElement("Online");
            child.setTextContent(editableItem2.onlineText());
            root.appendChild(child);

            xml = AppUtils.documentToString(doc);
        }
        catch(Exception ignore){}

        return xml;
    }

    /**
     * watched records the state at the start, so quick mode knows whether to add an event.
     */
    public void startEditWatched(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, String rowId, boolean watched) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.rowId = rowId;
        currentItem.changeType = ChangeType.WATCHED_STATUS;
        currentItem.watched = watched;

        checkEditPermission();
    }

    /**
     * The starting number fills the numeric box; an empty box later becomes "-1".
     */
    public void startEditCollectionNumber(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, String collectionNumber) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.changeType = ChangeType.COLLECTION_NUMBER;
        currentItem.collectionNumber = collectionNumber;

        checkEditPermission();
    }

    /**
     * Same multi-item start as startEditItems.
     */
    public void startEditMultiple(Activity activity, ArrayList<EditableItem> selectedItems) {
        if (refreshListener == null) return;
        this.activity = activity;
        this.selectedItems = selectedItems;

        checkEditPermission();
    }

    /**
     * The starting rating uses the doubled scale, so 7 opens the bar at 3.5 stars.
     */
    public void startEditRating(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, int rating) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.changeType = ChangeType.RATING;
        currentItem.rating = rating;

        checkEditPermission();
    }

    /**
     * Like startEditPurchased, but the change type is EST_VALUE.
     */
    public void startEditEstValue(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.changeType = ChangeType.EST_VALUE;

        checkEditPermission();
    }

    /**
     * Joins the checked names with a comma and a space; for example, [Drama, Comedy] gives "Drama,
     * Comedy", and the last two characters of the trailing separator are cut. The list itself is
     * not kept, so categoryList stays null until applyCategories.
     */
    public void startEditCategories(Activity activity, MovieDatabase.ItemKind type, String itemId, ArrayList<String> checkedItems) {
        if (refreshListener == null) return;
        this.activity = activity;
        String result = "";
        for(String s : checkedItems)
        {
            result += s + ", ";
        }

        if(result.length() > 0)
        {
            result = result.substring(0, result.length() - 2);
        }
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = type;
        currentItem.itemId = itemId;
        currentItem.changeType = ChangeType.CATEGORIES;
        currentItem.categories = result;

        checkEditPermission();
    }

    public void startEditSortTitle(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, String currentSortTitle, String sortTitle) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.currentSortTitle = currentSortTitle;
        currentItem.sortTitle = sortTitle;
        currentItem.changeType = ChangeType.SORT_TITLE;

        checkEditPermission();
    }

    /**
     * The starting flag decides which choice the dialog opens with.
     */
    public void startEditExcludeOnline(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, boolean excludeOnline) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.changeType = ChangeType.EXCLUDE_ONLINE_COLLECTION;
        currentItem.excludeOnline = excludeOnline;

        checkEditPermission();
    }

    /**
     * Asks whether to delete the downloads of a single item. Yes deletes them and refreshes the
     * download state of the item, and No keeps them. Both answers continue with startSync, so the
     * collection delete goes ahead.
     */
    private void showDeleteDownloadConfirmation(final String itemId, final String key) {
        AlertDialog ad = new AlertDialog.Builder(activity).create();
        ad.setTitle(R.string.delete_title);
        ad.setMessage(activity.getString(R.string.ask_delete_donwload));
        ad.setCancelable(false);
        ad.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadManager.getInstance().deleteDownloads(activity, itemId, key);
                DownloadManager.getInstance().checkCurrentItem(itemId);
                dialog.dismiss();
                startSync();
            }
        });
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startSync();
            }
        });
        ad.show();
    }

    /**
     * Blocking post of the disc XML with the new lent values, used from the bulk lend thread. It
     * returns false and posts the error when the server answers with text.
     */
    private boolean sendLentChange(final EditableItem tempItem) {
        EditableItem original = new EditableItem();
        buildItemFromSource(tempItem.itemId, tempItem.itemType, original);
        String xml = buildPersonalDataXml(tempItem, original);
        ResponseParser parser = new ResponseParser(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("titleid", tempItem.itemId);
        final StringBuffer result = new StringBuffer();
        parser.requestDocumentPost(ResponseParser.Command.CommandPostChangeTitleInCollectionExtended, params, xml, result);
        if (result.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainBaseActivity)activity).hideProgressDialog();
                    showErrorMessage(result.toString());
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Delete sessions use UNDEFINED as the change type with deleteMode set. collectionNumber is
     * used for the download lookup, and titleIds lists the extra titles of a disc.
     */
    public void startDelete(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, String collectionNumber, ArrayList<String> titleIds) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.changeType = ChangeType.UNDEFINED;
        currentItem.deleteMode = true;
        currentItem.collectionNumber = collectionNumber;
        currentItem.titleIds = titleIds;

        checkEditPermission();
    }

    /**
     * Runs the same update check as checkItemUpdates, but a current item opens the contribute
     * screen with a disc or movie id; series get no id extra. Episodes show the report dialog
     * instead. Here the wait dialog closes as soon as the reply arrives.
     */
    public void startContribute(Activity activity, MovieDatabase.ItemKind itemType, String localTitleId, String languageCode, String language, String country) {
        if (refreshListener == null) return;
        this.activity = activity;
        selectedItems = null;
        currentItem = new EditableItem();
        currentItem.itemType = itemType;
        currentItem.itemId = localTitleId;
        currentItem.contribute = true;
        currentItem.languageCode = languageCode;
        currentItem.language = language;
        currentItem.country = country;

        ((MainBaseActivity)this.activity).showWaitDialog();

        final AppUtils.Callback contributeCallback = new AppUtils.Callback() {
            @Override
            public void onComplete() {
                Bundle extras = new Bundle();
                if (currentItem.itemType == MovieDatabase.ItemKind.DISC) {
                    extras.putString("DISC_ITEM_ID", currentItem.itemId);
                } else if (currentItem.itemType == MovieDatabase.ItemKind.MOVIE) {
                    extras.putString("MOVIE_ITEM_ID", currentItem.itemId);
                }
                ((MainBaseActivity) PersonalDataManager.this.activity).showScreen(Screens.ScreenType.CONTRIBUTE, extras);
            }
        };

        HashMap<String, String> params = new HashMap<>();
        final ResponseHandler responseHandler = new ResponseHandler(new ResponseHandler.ResultListener() {
            @Override
            public void onResult(ArrayList<HashMap<String, String>> map, ResponseHandler.ResponseCommand responseCommand) {
                // Requires the reply to hold at least one row; only the first row is read.
                if ((PersonalDataManager.this.activity == null) || PersonalDataManager.this.activity.isFinishing()) return;
                ((MainBaseActivity)PersonalDataManager.this.activity).hideProgressDialog();
                HashMap<String, String> updateValueMap = map.get(0);
                MovieDatabase.UpdateStatus status;
                if (currentItem.itemType == MovieDatabase.ItemKind.TV_SERIES) {
                    status = MovieDatabase.getInstance().getUpdateStatus(currentItem.itemId, updateValueMap.get("GlobalChanged"), updateValueMap.get("CountryChanged"), updateValueMap.get("NeutralCountryChanged"), updateValueMap.get("LanguageChanged"), updateValueMap.get("EnglishLanguageChanged"));
                } else if (currentItem.itemType == MovieDatabase.ItemKind.MOVIE) {
                    status = MovieDatabase.getInstance().getMovieUpdateStatus(currentItem.itemId, updateValueMap.get("GlobalChanged"), updateValueMap.get("CountryChanged"), updateValueMap.get("NeutralCountryChanged"), updateValueMap.get("LanguageChanged"), updateValueMap.get("EnglishLanguageChanged"));
                } else {
                    status = MovieDatabase.getInstance().getDiscUpdateStatus(currentItem.itemId, updateValueMap.get("DataChanged"), updateValueMap.get("CoverChanged"));
                }

                switch (status) {
                    case LOCKED:
                        showLockedMessage();
                        break;
                    case COVERS_OUTDATED:
                    case DATA_OUTDATED:
                    case DATA_AND_COVERS_OUTDATED:
                    case GLOBAL_AND_COUNTRY_AND_NEUTRAL_COUNTRY_OUTDATED_AND_LANGUAGE_AND_ENGLISH_LANGUAGE_OUTDATED:
                    case COUNTRY_OUTDATED:
                    case NEUTRAL_COUNTRY_OUTDATED:
                    case LANGUAGE_OUTDATED:
                    case ENGLISH_LANGUAGE_OUTDATED:
                    case GLOBAL_OUTDATED:
                        showUpdateRequiredDialog(status, currentItem.itemType, currentItem.itemId, updateValueMap.get("CoverChanged"), currentItem.languageCode, currentItem.country, contributeCallback);
                        break;
                    case UPDATED:
                        contributeCallback.onComplete();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onResult(String errorMessage) {
                showErrorMessage(errorMessage);
            }
        });

        switch (currentItem.itemType) {
            case MOVIE:
                params.put("movieid", currentItem.itemId);
                params.put("client_version", MyMoviesApp.versionName);
                params.put("languagecode", currentItem.languageCode);
                params.put("country", currentItem.country);
                params.put("actorlimit", "0");
                responseHandler.executeAndNotify(ResponseHandler.ResponseCommand.CommandCheckMovieDates, params);
                break;
            case TV_SERIES:
                params.put("seriesid", currentItem.itemId);
                params.put("languagecode", currentItem.languageCode);
                params.put("country", currentItem.country);
                responseHandler.executeAndNotify(ResponseHandler.ResponseCommand.CommandCheckTVSeriesDates, params);
                break;
            case TV_SERIES_EPISODE:
                ((MainBaseActivity)this.activity).hideProgressDialog();
                showReportDialog();
                break;
            default:
                params.put("TitleId", currentItem.itemId);
                responseHandler.executeAndNotify(ResponseHandler.ResponseCommand.CommandCheckDiscTitleDates, params);
                break;
        }
    }

    /**
     * Keeps the returned list for the XML and the local update, and rebuilds the comma text from
     * it. An empty list leaves the text empty. The list must not be null.
     */
    private void applyCategories(Bundle extras) {
        currentItem.categoryList = extras.getStringArrayList("output categories");
        currentItem.categories = "";
        for(String category : currentItem.categoryList)
        {
            currentItem.categories += category + ", ";
        }
        if (!TextUtils.isEmpty(currentItem.categories)) {
            currentItem.categories = currentItem.categories.substring(0, (currentItem.categories.length() - 2));
        }
    }

    /**
     * Builds the disc title XML used for disc saves and bulk lends. Each element takes the edited
     * value only when the change type matches it, and the stored original otherwise. Path and
     * DiscLocations are empty, ExcludeMobileSoftware is False, and Online comes from the original.
     * Any failure returns an empty string.
     */
    private String buildPersonalDataXml(EditableItem editableItem1, EditableItem editableItem2) {
        String xml = "";
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            // create the root element and add it to the document
            Element root = doc.createElement("PersonalData");
            doc.appendChild(root);

            root.setAttribute("TitleID", editableItem1.itemId);

            Element child = doc.createElement("CollectionNumber");
            String value = "";
            if(editableItem1.changeType == ChangeType.COLLECTION_NUMBER)
            {
                value = editableItem1.collectionNumber;
            }
            else
            {
                value = editableItem2.collectionNumber;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Title");
            if(editableItem1.changeType == ChangeType.TITLE)
            {
                value = editableItem1.newTitle;
            }
            else
            {
                value = editableItem2.newTitle;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("SortTitle");

            if(editableItem1.changeType == ChangeType.SORT_TITLE)
            {
                value = editableItem1.sortTitle;
            }
            else
            {
                value = editableItem2.sortTitle;
            }

            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Group");
            if(editableItem1.changeType == ChangeType.GROUP)
            {
                value = editableItem1.groupName;
            }
            else
            {
                value = editableItem2.groupName;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Rating");
            if(editableItem1.changeType == ChangeType.RATING)
            {
                value = editableItem1.ratingText();
            }
            else
            {
                value = editableItem2.ratingText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("LentTo");
            if(editableItem1.changeType == ChangeType.LENT)
            {
                value = editableItem1.lentTo;
            }
            else
            {
                value = editableItem2.lentTo;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("LentDue");

            if(editableItem1.changeType == ChangeType.LENT)
            {
                value = editableItem1.lentDueText();
            }
            else
            {
                value = editableItem2.lentDueText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("PurchasePlace");
            if((editableItem1.changeType == ChangeType.PURCHASED) || (editableItem1.changeType == ChangeType.EST_VALUE))
            {
                value = editableItem1.purchasePlace;
            }
            else
            {
                value = editableItem2.purchasePlace;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("PurchasePrice");
            if((editableItem1.changeType == ChangeType.PURCHASED) || (editableItem1.changeType == ChangeType.EST_VALUE))
            {
                value = editableItem1.purchasePrice;
            }
            else
            {
                value = editableItem2.purchasePrice;
            }

            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("PurchasedDate");
            if((editableItem1.changeType == ChangeType.PURCHASED) || (editableItem1.changeType == ChangeType.EST_VALUE))
            {
                value = editableItem1.purchaseDate;
            }
            else
            {
                value = editableItem2.purchaseDate;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("PurchaseCurrency");
            if((editableItem1.changeType == ChangeType.PURCHASED) || (editableItem1.changeType == ChangeType.EST_VALUE))
            {
                value = editableItem1.purchaseCurrency;
            }
            else
            {
                value = editableItem2.purchaseCurrency;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("ValuePerDate");
            if((editableItem1.changeType == ChangeType.EST_VALUE) || (editableItem1.changeType == ChangeType.PURCHASED))
            {
                value = editableItem1.valueDate;
            }
            else
            {
                value = editableItem2.valueDate;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("ValuePerCurrency");
            if((editableItem1.changeType == ChangeType.EST_VALUE) || (editableItem1.changeType == ChangeType.PURCHASED))
            {
                value = editableItem1.valueCurrency;
            }
            else
            {
                value = editableItem2.valueCurrency;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("ValuePerAmount");
            if((editableItem1.changeType == ChangeType.EST_VALUE) || (editableItem1.changeType == ChangeType.PURCHASED))
            {
                value = editableItem1.valuePrice;
            }
            else
            {
                value = editableItem2.valuePrice;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Condition");
            if((editableItem1.changeType == ChangeType.CONDITION) || (editableItem1.changeType == ChangeType.EST_VALUE) || (editableItem1.changeType == ChangeType.PURCHASED))
            {
                value = editableItem1.condition;
            }
            else
            {
                value = editableItem2.condition;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Notes");
            if(editableItem1.changeType == ChangeType.NOTES)
            {
                value = editableItem1.notes;
            }
            else
            {
                value = editableItem2.notes;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Location");
            if(editableItem1.changeType == ChangeType.LOCATION)
            {
                value = editableItem1.location;
            }
            else
            {
                value = editableItem2.location;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("InvisibleToFriends");

            if(editableItem1.changeType == ChangeType.INVISIBLE_TO_FRIENDS)
            {
                value = editableItem1.invisibleText();
            }
            else
            {
                value = editableItem2.invisibleText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Tags");
            if(editableItem1.changeType == ChangeType.TAGS)
            {
                value = editableItem1.tags;
            }
            else
            {
                value = editableItem2.tags;
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("ExcludeOnline");
            if(editableItem1.changeType == ChangeType.EXCLUDE_ONLINE_COLLECTION)
            {
                value = editableItem1.excludeOnlineText();
            }
            else
            {
                value = editableItem2.excludeOnlineText();
            }
            child.setTextContent(value);
            root.appendChild(child);

            child = doc.createElement("Path");
            child.setTextContent("");
            root.appendChild(child);

            child = doc.createElement("ExcludeMobileSoftware");
            child.setTextContent("False");
            root.appendChild(child);

            child = doc.createElement("DiscLocations");
            child.setTextContent("");
            root.appendChild(child);

            child = doc.createElement("Online");
            child.setTextContent(editableItem2.onlineText());
            root.appendChild(child);

            xml = AppUtils.documentToString(doc);
        }
        catch(Exception ignore){}

        return xml;
    }

    /**
     * Yes hands the item details and the callback to UpdateProfileClickListener. No does nothing,
     * so the follow-up step, the report dialog or the contribute screen, does not run.
     */
    private void showUpdateRequiredDialog(MovieDatabase.UpdateStatus status, MovieDatabase.ItemKind itemType, String itemId, String coverChanged, String languageCode, String country, AppUtils.Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.profile_update_required)
                .setMessage(R.string.ask_update_title)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new UpdateProfileClickListener(this, itemType, itemId, languageCode, country, callback))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * Loads the stored item for discs, movies and series through DataLoader and copies its
     * personal fields into editableItem. Missing or non-positive values become empty strings or 0.
     * Episodes and undefined kinds load nothing and leave editableItem as it was.
     */
    private void buildItemFromSource(String itemId, MovieDatabase.ItemKind itemType2, EditableItem editableItem) {
        MediaItem item = null;
        switch (itemType2) {
            case DISC:
                DiscItem discItem = new DiscItem(itemId);
                item = discItem;
                DataLoader.loadDisc(discItem);
                break;
            case MOVIE:
                MovieItem movieItem = new MovieItem(itemId);
                item = movieItem;
                DataLoader.loadMovie(movieItem);
                break;
            case TV_SERIES:
                SeriesItem seriesItem = new SeriesItem(itemId);
                item = seriesItem;
                DataLoader.loadSeries(seriesItem);
                break;
            default:
                 break;
        }

        if (item == null) return;
        // A collection number of 0 or less becomes empty; for example, 0 gives "" and 12 gives
        // "12".
        editableItem.collectionNumber = (item.getCollectionNumber() > 0)?String.valueOf(item.getCollectionNumber()):"";
        editableItem.groupName = TextUtils.isEmpty(item.getGroupName())?"":item.getGroupName();
        editableItem.rating = item.getRatingValue();

        if (item instanceof DiscItem) {
            DiscItem discItem = (DiscItem) item;
            editableItem.newTitle = TextUtils.isEmpty(discItem.getPersonalTitle())?"":discItem.getPersonalTitle();
            editableItem.sortTitle = TextUtils.isEmpty(discItem.getPersonalSortTitle())?"":discItem.getPersonalSortTitle();
            editableItem.lentTo = TextUtils.isEmpty(discItem.getLentTo())?"":discItem.getLentTo();
            // Discs keep only a positive due time; movies below turn a negative due time into 0
            // and keep everything else.
            editableItem.lentDue = (discItem.getLentDue() > 0L)?discItem.getLentDue():0L;
            editableItem.purchaseCurrency = TextUtils.isEmpty(discItem.getPurchaseCurrency())?"":discItem.getPurchaseCurrency();
            // Positive timestamps are formatted as text by AppUtils.formatTimestamp, and 0 or less
            // gives an empty string.
            editableItem.purchaseDate = (discItem.getPurchaseDate() > 0L)?AppUtils.formatTimestamp(discItem.getPurchaseDate()):"";
            editableItem.purchasePlace = TextUtils.isEmpty(discItem.getPurchasePlace())?"":discItem.getPurchasePlace();
            editableItem.purchasePrice = (discItem.getPurchasePrice() > 0.0)?String.valueOf(discItem.getPurchasePrice()):"";
            editableItem.valueCurrency = TextUtils.isEmpty(discItem.getValueCurrency())?"":discItem.getValueCurrency();
            editableItem.valueDate = (discItem.getValueDate() > 0L)?AppUtils.formatTimestamp(discItem.getValueDate()):"";
            editableItem.valuePrice = (discItem.getValuePrice() > 0.0)?String.valueOf(discItem.getValuePrice()):"";
            editableItem.condition = TextUtils.isEmpty(discItem.getCondition())?"":discItem.getCondition();
            editableItem.notes = TextUtils.isEmpty(discItem.getNotes())?"":discItem.getNotes();
            editableItem.location = TextUtils.isEmpty(discItem.getLocation())?"":discItem.getLocation();
            editableItem.invisibleToFriends = discItem.isInvisibleToFriends();
            editableItem.tags = TextUtils.isEmpty(discItem.getTagsText())?"":discItem.getTagsText();
            editableItem.excludeOnline = discItem.isExcludedFromOnline();
            editableItem.online = discItem.isSeen();
            editableItem.description = TextUtils.isEmpty(discItem.getDescription())?"":discItem.getDescription();
            editableItem.year = (discItem.hasValidYear())?String.valueOf(discItem.getProductionYear()):"";
            editableItem.currentTitle = TextUtils.isEmpty(discItem.getBarcode())?"":discItem.getBarcode();
            editableItem.discType = discItem.getMediaStatus();
            editableItem.airDate = "";
            editableItem.categoryList = new ArrayList<>();
            editableItem.categoryList.addAll(discItem.getCategories());
        } else if (item instanceof MovieItem) {
            MovieItem movieItem = (MovieItem) item;
            editableItem.newTitle = TextUtils.isEmpty(movieItem.getPersonalTitle())?"":movieItem.getPersonalTitle();
            editableItem.sortTitle = TextUtils.isEmpty(movieItem.getPersonalSortTitle())?"":movieItem.getPersonalSortTitle();
            editableItem.lentTo = TextUtils.isEmpty(movieItem.getLentTo())?"":movieItem.getLentTo();
            editableItem.lentDue = (movieItem.getLentDue() < 0L)?0L:movieItem.getLentDue();
            editableItem.purchaseCurrency = TextUtils.isEmpty(movieItem.getPurchaseCurrency())?"":movieItem.getPurchaseCurrency();
            editableItem.purchaseDate = (movieItem.getPurchaseDate() > 0L)?AppUtils.formatTimestamp(movieItem.getPurchaseDate()):"";
            editableItem.purchasePlace = TextUtils.isEmpty(movieItem.getPurchasePlace())?"":movieItem.getPurchasePlace();
            editableItem.purchasePrice = (movieItem.getPurchasePrice() > 0.0)?String.valueOf(movieItem.getPurchasePrice()):"";
            editableItem.valueCurrency = TextUtils.isEmpty(movieItem.getValueCurrency())?"":movieItem.getValueCurrency();
            editableItem.valueDate = (movieItem.getValueDate() > 0L)?AppUtils.formatTimestamp(movieItem.getValueDate()):"";
            editableItem.valuePrice = (movieItem.getValuePrice() > 0.0)?String.valueOf(movieItem.getValuePrice()):"";
            editableItem.condition = TextUtils.isEmpty(movieItem.getCondition())?"":movieItem.getCondition();
            editableItem.notes = TextUtils.isEmpty(movieItem.getNotes())?"":movieItem.getNotes();
            editableItem.location = TextUtils.isEmpty(movieItem.getLocation())?"":movieItem.getLocation();
            editableItem.invisibleToFriends = movieItem.isInvisibleToFriends();
            editableItem.tags = TextUtils.isEmpty(movieItem.getTags())?"":movieItem.getTags();
            editableItem.movieType = TextUtils.isEmpty(movieItem.type)?"":movieItem.type;
            editableItem.excludeOnline = movieItem.isExcludedFromOnline();
            editableItem.online = movieItem.isSeen();
            editableItem.description = TextUtils.isEmpty(movieItem.getDescription())?"":movieItem.getDescription();
            editableItem.year = (movieItem.getProductionYear() > 0)?String.valueOf(movieItem.getProductionYear()):"";
            editableItem.currentTitle = TextUtils.isEmpty(movieItem.getOriginalTitle())?"":movieItem.getOriginalTitle();
            editableItem.airDate = "";
            editableItem.categoryList = new ArrayList<>();
            editableItem.categoryList.addAll(movieItem.getCategories());
        } else if (item instanceof SeriesItem) {
            // Series copy only notes, tags, titles, flags, type and categories. The collection
            // number, group and rating were set above for every kind.
            SeriesItem seriesItem = (SeriesItem) item;
             editableItem.notes = TextUtils.isEmpty(seriesItem.notes)?"":seriesItem.notes;
             editableItem.tags = TextUtils.isEmpty(seriesItem.personalTags)?"":seriesItem.personalTags;
             editableItem.newTitle = TextUtils.isEmpty(seriesItem.personalTitle)?"":seriesItem.personalTitle;
             editableItem.sortTitle = TextUtils.isEmpty(seriesItem.personalSortTitle)?"":seriesItem.personalSortTitle;
             editableItem.excludeOnline = seriesItem.excludedFromOnline;
             editableItem.invisibleToFriends = seriesItem.invisibleToFriends;
             editableItem.movieType = TextUtils.isEmpty(seriesItem.personalType)?"":seriesItem.personalType;
             editableItem.categoryList = new ArrayList<>();
             editableItem.categoryList.addAll(seriesItem.getTags());
        }
    }

    /**
     * Sends the collection number of the item to the server.
     *
     * @return the error text, empty when the change was accepted
     */
    private String sendCollectionNumber(EditableItem editableItem) {
        // An episode or undefined kind keeps the title command but gets no id parameter; only the
        // three listed kinds add one.
        ResponseParser.Command command = ResponseParser.Command.CommandChangeTitleCollectionNumber;
        HashMap<String, String> params = new HashMap<>();
        MovieDatabase.ItemKind itemType = editableItem.itemType;
        if (itemType == MovieDatabase.ItemKind.DISC) {
            command = ResponseParser.Command.CommandChangeTitleCollectionNumber;
            params.put("titleid", editableItem.itemId);
        } else if (itemType == MovieDatabase.ItemKind.MOVIE) {
            command = ResponseParser.Command.CommandChangeMovieCollectionNumber;
            params.put("movieid", editableItem.itemId);
        } else if (itemType == MovieDatabase.ItemKind.TV_SERIES) {
            command = ResponseParser.Command.CommandChangeTVSeriesCollectionNumber;
            params.put("seriesid", editableItem.itemId);
        }
        params.put("collectionnumber", editableItem.collectionNumber);
        ResponseParser parser = new ResponseParser(this);
        StringBuffer result = new StringBuffer();
        // Blocking call, so it runs on the bulk edit worker thread.
        parser.requestDocument(command, params, result);
        return result.toString();
    }

    /**
     * Confirms a removal; for bulk deletes the prompt includes the size of the selection. When an
     * item to delete has downloads, a question about them comes first. Both paths end in
     * startSync, so the server deletion happens in applyChanges after the refresh. No closes the
     * dialog without notifying the listeners.
     */
    private void showDeleteConfirmation() {
        if (selectedItems != null) { // for selected items
            AlertDialog ad = new AlertDialog.Builder(activity).create();
            ad.setTitle(R.string.delete_title);
            ad.setMessage(String.format(activity.getString(R.string.delete_multiple_promt), selectedItems.size()));
            ad.setCancelable(false);
            ad.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // One downloaded item is enough to ask about the downloads of the whole
                    // selection.
                    boolean hasDownload = false;
                    for (EditableItem anItem : selectedItems) {
                        if (DownloadManager.getInstance().isDownloaded(activity,
                                anItem.itemId,
                                anItem.collectionNumber)) {
                            hasDownload = true;
                            break;
                        }
                    }
                    if (hasDownload) {
                        confirmDeleteDownload();
                    } else {
                        startSync();
                    }
                    dialog.dismiss();
                }
            });
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
        } else { // for single item
            AlertDialog ad = new AlertDialog.Builder(activity).create();
            ad.setTitle(R.string.delete_title);
            ad.setMessage(activity.getString(R.string.delete_promt));
            ad.setCancelable(false);
            ad.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The collection number is part of the download lookup, together with the item
                    // id.
                    if (DownloadManager.getInstance().isDownloaded(activity, currentItem.itemId, currentItem.collectionNumber)) {
                        showDeleteDownloadConfirmation(currentItem.itemId, currentItem.collectionNumber);
                    } else {
                        startSync();
                    }
                    dialog.dismiss();
                }
            });
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
        }
    }
}
