/*
 * Builds the navigation drawer as a ScrollView holding one inflated layout. It sends taps on its
 * rows to a DrawerListener and listens for callbacks from the movie database, the sync process and
 * the add-to-queue queue. From those callbacks it keeps the title and person counters, the
 * progress bar, the progress label and the sync row up to date. Callbacks that may arrive off the
 * UI thread go through postToUi, which runs them on the attached Activity and drops them while no
 * live Activity is set. Callers are expected to call setListener before the first tap, setActivity
 * before updates can show, and refresh to re-read settings and database state.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import app.billing.PurchaseManager;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.DownloadManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

/**
 * The navigation drawer.
 */
public class Drawer extends ScrollView implements View.OnClickListener, MovieDatabase.CursorKeyListener, MovieDatabase.CursorListener, MovieDatabase.CountListener, MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener, MovieDatabase.SyncListener, AddToQueueManager.QueueListener {

    /**
     * Names the rows that setItemSelected can mark. The help, upgrade and already-purchased rows
     * have no constant and change only through setAllItemsSelected. The edit profile button is
     * reached by neither method.
     */
    public enum DrawerItem {
        ADDING_QUEUE_ITEM,
        COLLECTION_ITEM,
        PERSONS_ITEM,
        RELEASES_ITEM,
        TRAILERS_ITEM,
        FRIENDS_ITEM,
        REMOTE_ITEM,
        SERVER_ITEM,
        SETTINGS_ITEM,
        SYNCHRONIZED_ITEM
    }

    /**
     * Set by setActivity and cleared by clearActivity. While it is null, postToUi drops every
     * queued update, so no callback changes the views.
     */
    private Activity activity = null;

    private ImageView avatarView = null;
    /**
     * Becomes true on the first setAvatar call that finds the avatar view, and nothing here resets
     * it.
     */
    private boolean avatarSet = false;

    private LinearLayout addQueueItem = null;
    private LinearLayout collectionItem = null;
    private LinearLayout personsItem = null;
    private LinearLayout releasesItem = null;
    private LinearLayout trailersItem = null;
    private LinearLayout friendsItem = null;
    private LinearLayout remoteItem = null;
    private LinearLayout serverItem = null;
    private LinearLayout settingsItem = null;
    private LinearLayout upgradeItem = null;
    private LinearLayout alreadyPurchasedItem = null;
    private TextView upgradeText = null;
    private LinearLayout helpItem = null;
    private LinearLayout synchronizedItem = null;

    private TextView titlesCounter = null;
    private TextView personsCounter = null;

    /**
     * Its visibility also serves as the busy flag. updateSyncView sets it, onClick reads it to
     * choose between stopping and starting a sync, and onProgress with info reads it to switch
     * into the busy state.
     */
    private ProgressBar progressBar = null;
    private ImageView synchronizedIcon = null;
    private TextView progressLabel = null;
    private TextView synchronizedDateTime = null;
    private TableRow synchronizedDateTimeRow = null;

    /**
     * Used without a null check in onClick, so it must be set before any row can be tapped.
     */
    private DrawerListener listener = null;

    /**
     * Every constructor builds the contents at once, so all view fields are filled before any
     * setter or callback can run.
     */
    public Drawer(Context context) {
        super(context);

        initViews(context);
    }

    public Drawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public Drawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    public void setListener(DrawerListener listener) {
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    private void initViews(Context context) {
        // Inflating with a null root ignores the layout's own root layout parameters, and addView
        // below then applies ScrollView defaults. A ScrollView takes a single direct child, and
        // this view is that child.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.drawer, null);
        avatarView = view.findViewById(R.id.avatar);
        addQueueItem = view.findViewById(R.id.drawer_item_title_add_queue);
        collectionItem = view.findViewById(R.id.drawer_item_collection);
        personsItem = view.findViewById(R.id.drawer_item_persons);
        releasesItem = view.findViewById(R.id.drawer_item_releases);
        trailersItem = view.findViewById(R.id.drawer_item_trailers);
        friendsItem = view.findViewById(R.id.drawer_item_friends);
        remoteItem = view.findViewById(R.id.drawer_item_remote);
        serverItem = view.findViewById(R.id.drawer_item_server);
        settingsItem = view.findViewById(R.id.drawer_item_settings);
        helpItem = view.findViewById(R.id.drawer_item_help);
        upgradeItem = view.findViewById(R.id.drawer_item_upgrade_to_pro);
        alreadyPurchasedItem = view.findViewById(R.id.drawer_item_already_purchased);
        upgradeText = view.findViewById(R.id.drawer_item_upgrade_to_pro_text);
        titlesCounter = view.findViewById(R.id.drawer_item_collection_counter);
        personsCounter = view.findViewById(R.id.drawer_item_persons_counter);
        synchronizedItem = view.findViewById(R.id.drawer_item_synchronized);
        progressLabel = view.findViewById(R.id.drawer_item_progressbar_label);
        synchronizedIcon = view.findViewById(R.id.drawer_item_synchronized_icon);
        progressBar = view.findViewById(R.id.drawer_item_progressbar);
        synchronizedDateTime = view.findViewById(R.id.drawer_item_synchronized_datetime);
        synchronizedDateTimeRow = view.findViewById(R.id.drawer_item_synchronized_datetime_row);
        RelativeLayout editProfileButton = view.findViewById(R.id.edit_profile_button);

        // Both counters read zero until a cursor or count callback posts a real value.
        titlesCounter.setText("0");
        personsCounter.setText("0");

        // All rows and the edit profile button share onClick, which tells them apart by view id.
        addQueueItem.setOnClickListener(this);
        collectionItem.setOnClickListener(this);
        personsItem.setOnClickListener(this);
        releasesItem.setOnClickListener(this);
        trailersItem.setOnClickListener(this);
        friendsItem.setOnClickListener(this);
        remoteItem.setOnClickListener(this);
        serverItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        upgradeItem.setOnClickListener(this);
        alreadyPurchasedItem.setOnClickListener(this);
        synchronizedItem.setOnClickListener(this);
        editProfileButton.setOnClickListener(this);

        addView(view);

        // At construction the upgrade rows are decided with the constructor's context. refresh
        // decides them again later with the attached Activity.
        updateCounters();
        updateUpgradeVisibility(context);
    }

    /**
     * Shows the add-queue row only while the queue manager still holds items to add.
     */
    private void updateAddQueueVisibility() {
        if (AddToQueueManager.getInstance().hasItemsToAdd()) {
            addQueueItem.setVisibility(VISIBLE);
        }
        else {
            addQueueItem.setVisibility(GONE);
        }
    }

    private void updateServerVisibility() {
        // Both hosts come from the private preferences file named after the app. The empty default
        // makes a missing key count as unset.
        String host = getContext().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).getString("whs_host", "");
        String local_host = getContext().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).getString("whs_local_host", "");

        // The server row shows if either host is set, or if the download manager reports completed
        // files for the attached Activity. It hides only when all three are absent.
        if ( ! TextUtils.isEmpty(host) || ! TextUtils.isEmpty(local_host) || DownloadManager.getInstance().hasCompletedFiles(activity)) {
            serverItem.setVisibility(VISIBLE);
        }
        else {
            serverItem.setVisibility(GONE);
        }
    }

    /**
     * The counters use INVISIBLE rather than GONE, so hiding a number keeps its space and the row
     * does not reflow. By default the titles counter shows and the persons counter is hidden.
     */
    private void updateCounters() {
        boolean show_count = AppSettings.getInstance().getPreferences().getBoolean("ShowTitlesCountSetting", true);

        if (show_count) {
            titlesCounter.setVisibility(VISIBLE);
        }
        else {
            titlesCounter.setVisibility(INVISIBLE);
        }

        show_count = AppSettings.getInstance().getPreferences().getBoolean("ShowPersonsCountSetting", false);

        if (show_count) {
            personsCounter.setVisibility(VISIBLE);
        }
        else {
            personsCounter.setVisibility(INVISIBLE);
        }
    }

    private void updateRemoteVisibility() {
        // Reads the remote switch from the default shared preferences, which is a different file
        // from the app-named one used for hosts and the sync timestamp.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean key_remote_enable = sharedPreferences.getBoolean("key_remote_enable", false);

        if (key_remote_enable) {
            remoteItem.setVisibility(VISIBLE);
        }
        else {
            remoteItem.setVisibility(GONE);
        }
    }

    /**
     * Passes the current avatar view to CoverBitmaps.recycleViewBitmap before the new bitmap
     * replaces its image. It then records that an avatar has been set.
     */
    public void setAvatar(Bitmap bitmap) {
        CoverBitmaps.recycleViewBitmap(avatarView);

        if (avatarView == null) {
            return;
        }

        avatarSet = true;
        avatarView.setImageBitmap(bitmap);
    }

    public boolean isAvatarSet() {
        return avatarSet;
    }

    /**
     * After this call every callback update is dropped until setActivity is called again.
     */
    public void clearActivity() {
        activity = null;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;

        // The trailers row is hidden when the purchase manager allows access for this Activity.
        // Nothing in this class shows it again.
        if (PurchaseManager.getInstance().isAccessAllowed(this.activity)) {
            trailersItem.setVisibility(GONE);
        }
    }

    /**
     * Idle notices from the queue need no drawer change.
     */
    @Override
    public void onIdle() {
    }

    /**
     * Queued, failed and hasItems callbacks all re-check whether the add-queue row should still
     * show.
     */
    @Override
    public void onItemsQueued(ArrayList<AddToQueueManager.QueueItem> items) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                updateAddQueueVisibility();
            }
        });
    }

    @Override
    public void onItemsFailed(ArrayList<AddToQueueManager.QueueItem> items, String message) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                updateAddQueueVisibility();
            }
        });
    }

    /**
     * A queue status change also puts the sync row back to its idle look, showing the timestamp or
     * the sync-required label.
     */
    @Override
    public void onStatus(AddToQueueManager.QueueStatus status, String message1, String message2) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                updateAddQueueVisibility();
                updateSyncView(false);
            }
        });
    }

    /**
     * Reports progress while actors load. For example, total 40 and progress 10 sets the bar to 10
     * of 40. The label becomes the loading-actors text, two spaces, then the number_of_number
     * format filled with 10 and 40.
     */
    @Override
    public void onProgress(final int total, final int progress) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(total);
                progressBar.setProgress(progress);

                String text = getContext().getString(R.string.loading_actors);

                // With total zero the count part is skipped, so the label is the loading text
                // alone.
                if (total > 0) {
                    String progress_format = getContext().getString(R.string.number_of_number);
                    String progress_string = String.format(progress_format, progress, total);

                    text = text + "  " + progress_string;
                }

                progressLabel.setText(text);
            }
        });
    }

    @Override
    public void onSyncStarted() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                int resId = R.string.synchronizing;

                // The profiles-upgrade flag in app preferences swaps the synchronizing label for
                // the updating one. refresh and onPosterProgress make the same choice.
                if (AppSettings.getInstance().getAppPreferences().getBoolean("NeedDBProfilesUpgrade", false)) {
                    resId = R.string.updating;
                }

                String text = getContext().getString(resId);

                progressLabel.setText(text);
                progressBar.setProgress(0);
                // Switches to the busy look: bar shown, stop icon, timestamp row hidden. A later
                // tap on the sync row then stops the sync.
                updateSyncView(true);
            }
        });
    }

    @Override
    public void onSyncFinished() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                updateSyncView(false);
            }
        });
    }

    /**
     * Only re-checks the add-queue row; is_syncing does not affect the view.
     */
    @Override
    public void onHasItems(boolean is_syncing) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                updateAddQueueVisibility();
            }
        });
    }

    @Override
    public void onLoadStarted() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText(getContext().getString(R.string.loading_actors));
                progressBar.setProgress(0);
                updateSyncView(true);
            }
        });
    }

    @Override
    public void onSyncFailed(String error) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                updateSyncView(false);
            }
        });
    }

    /**
     * A null cursor counts as zero persons. The count is read on the calling thread and copied
     * into a final local so the posted runnable can use it.
     */
    @Override
    public void onCursor(Cursor cursor) {
        int count = 0;

        if (cursor != null) {
            count = cursor.getCount();
        }

        final int personCount = count;

        postToUi(new Runnable() {
            @Override
            public void run() {
                if (personsCounter == null) {
                    return;
                }

                personsCounter.setText(String.valueOf(personCount));
            }
        });
    }

    @Override
    public void onCountUpdated(final int count) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (personsCounter == null) {
                    return;
                }

                personsCounter.setText(String.valueOf(count));
            }
        });
    }

    @Override
    public void onSearchError(String error) {
        boolean show_count = AppSettings.getInstance().getPreferences().getBoolean("ShowTitlesCountSetting", true);

        if ( ! show_count) {
            return;
        }

        postToUi(new Runnable() {
            @Override
            public void run() {
                if (titlesCounter != null) {
                    titlesCounter.setText("-");
                }
            }
        });
    }

    /**
     * Minus one marks a count that could not be read, and it is shown as a dash. A readable cursor
     * with 42 rows shows "42". Unlike onCursor, a null cursor here shows a dash, not zero.
     */
    @Override
    public void onSearchResult(Cursor cursor, String key_value) {
        boolean show_count = AppSettings.getInstance().getPreferences().getBoolean("ShowTitlesCountSetting", true);

        if ( ! show_count) {
            return;
        }

        int count = -1;
        // A closed cursor, or any exception from getCount, leaves the count at minus one.
        if (cursor != null && ! cursor.isClosed()) {
            try {
                count = cursor.getCount();
            }
            catch (Exception ignored) {
            }
        }

        final int rowCount = count;

        postToUi(new Runnable() {
            @Override
            public void run() {
                if (titlesCounter != null) {
                    if (rowCount == -1) {
                        titlesCounter.setText("-");
                    }
                    else {
                        titlesCounter.setText(String.valueOf(rowCount));
                    }
                }
            }
        });
    }

    @Override
    public void onItemCount(int count) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText(getContext().getString(R.string.adding_titles));
                progressBar.setProgress(0);
                updateSyncView(true);
                updateAddQueueVisibility();
            }
        });
    }

    /**
     * Re-reads all settings-driven rows, then chooses the sync display from the database state. A
     * database that reports ready shows the checking state with an empty bar; a syncing one shows
     * the synchronizing or updating label; otherwise the idle view is shown.
     */
    public void refresh() {
        updateCounters();
        updateServerVisibility();
        updateAddQueueVisibility();
        updateRemoteVisibility();
        updateUpgradeVisibility(activity);

        // isReady is tested before isSyncing, so if both are true the checking label wins.
        if (MovieDatabase.getInstance().isReady()) {
            progressLabel.setText(getContext().getString(R.string.checking_sync_state));
            progressBar.setMax(1);
            progressBar.setProgress(0);
            updateSyncView(true);
        }
        else if (MovieDatabase.getInstance().isSyncing()) {
            int resId = R.string.synchronizing;

            if (AppSettings.getInstance().getAppPreferences().getBoolean("NeedDBProfilesUpgrade", false)) {
                resId = R.string.updating;
            }

            String text = getContext().getString(resId);

            progressLabel.setText(text);
            progressBar.setProgress(0);
            updateSyncView(true);
        }
        else {
            updateSyncView(false);
        }
    }

    /**
     * There are three outcomes. An Amazon build hides both purchase rows, a user who is not free
     * hides both, and only a free user sees the upgrade and already-purchased rows.
     */
    private void updateUpgradeVisibility(Context context) {
        if (PurchaseManager.isAmazonBuild(context)) {
            upgradeItem.setVisibility(GONE);
            alreadyPurchasedItem.setVisibility(GONE);
            return;
        }

        if ( ! PurchaseManager.getInstance().isFreeUser(context)) {
            upgradeItem.setVisibility(GONE);
            alreadyPurchasedItem.setVisibility(GONE);
            return;
        }

        upgradeItem.setVisibility(VISIBLE);
        alreadyPurchasedItem.setVisibility(VISIBLE);

        // A non-empty stored price, for example "4.99", is put into the buy_unlimited format
        // string. With no stored price the fixed no-price text is used instead.
        String price_string = PurchaseManager.getInstance().getStoredPrice(context);

        if ( ! TextUtils.isEmpty(price_string)) {
            String price_format = context.getString(R.string.buy_unlimited);
            String price_out = String.format(price_format, price_string);
            upgradeText.setText(price_out);
        }
        else {
            upgradeText.setText(R.string.buy_unlimited_no_price);
        }
    }

    /**
     * Switches the sync row between the busy and idle looks. In the idle look the label and the
     * timestamp row both come from the stored synchronized timestamp.
     */
    private void updateSyncView(boolean is_busy) {
        if (is_busy) {
            progressBar.setVisibility(VISIBLE);
            synchronizedIcon.setImageDrawable(ThemeAttributes.getThemeDrawable(getContext(), R.attr.ic_stop_sync_drawable));
            synchronizedDateTimeRow.setVisibility(GONE);
        }
        else {
            progressBar.setVisibility(GONE);
            synchronizedIcon.setImageDrawable(ThemeAttributes.getThemeDrawable(getContext(), R.attr.ic_synchronized_drawable));

            // The timestamp is shown exactly as stored. An empty value means no finished sync is
            // recorded.
            String date = getContext().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).getString("synchronized_timestamp", "");
            synchronizedDateTime.setText(date);
            synchronizedDateTimeRow.setVisibility(TextUtils.isEmpty(date) ? GONE : VISIBLE);

            // With no timestamp the label asks for a scan or sync. With one, it shows the
            // synchronized text next to the date row.
            int resId = TextUtils.isEmpty(date) ? R.string.scan_sync_req_title : R.string.synchronized_;
            String text = getContext().getString(resId);
            progressLabel.setText(text);
        }
    }

    /**
     * Clears the current highlight, highlights the tapped row where it has one, and then calls the
     * matching listener method.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Help, upgrade and already-purchased open something without changing which section is
        // highlighted, so they leave the selection as it is.
        if (id != R.id.drawer_item_help && id != R.id.drawer_item_upgrade_to_pro && id != R.id.drawer_item_already_purchased) {
            setAllItemsSelected(false);
        }

        if (id == R.id.drawer_item_collection) {
            collectionItem.setSelected(true);
            listener.openCollection();
        }
        else if (id == R.id.drawer_item_title_add_queue) {
            addQueueItem.setSelected(true);
            listener.openAddQueue();
        }
        else if (id == R.id.drawer_item_persons) {
            personsItem.setSelected(true);
            listener.openPersons();
        }
        else if (id == R.id.drawer_item_releases) {
            releasesItem.setSelected(true);
            listener.openReleases();
        }
        else if (id == R.id.drawer_item_trailers) {
            // Trailers clears the other highlights but highlights nothing itself.
            listener.openTrailers();
        }
        else if (id == R.id.drawer_item_friends) {
            friendsItem.setSelected(true);
            listener.openFriends();
        }
        else if (id == R.id.edit_profile_button) {
            // Edit profile also clears all highlights and selects nothing.
            listener.editProfile();
        }
        else if (id == R.id.drawer_item_remote) {
            remoteItem.setSelected(true);
            listener.openRemote();
        }
        else if (id == R.id.drawer_item_server) {
            serverItem.setSelected(true);
            listener.openServer();
        }
        else if (id == R.id.drawer_item_settings) {
            settingsItem.setSelected(true);
            listener.openSettings();
        }
        else if (id == R.id.drawer_item_help) {
            listener.openHelp();
        }
        else if (id == R.id.drawer_item_upgrade_to_pro) {
            listener.upgradeToPro();
        }
        else if (id == R.id.drawer_item_already_purchased) {
            listener.showAlreadyPurchased();
        }
        else if (id == R.id.drawer_item_synchronized) {
            // The bar's visibility stands in for the busy state. A visible bar means a sync or
            // load is running, so the tap asks to stop it; otherwise the tap starts one.
            if (progressBar.getVisibility() == View.VISIBLE) {
                listener.stopSync();
            }
            else {
                listener.startSync();
            }
        }
    }

    /**
     * The synchronized row is not included, so its selected state survives this call.
     */
    public void setAllItemsSelected(boolean selected) {
        addQueueItem.setSelected(selected);
        collectionItem.setSelected(selected);
        personsItem.setSelected(selected);
        releasesItem.setSelected(selected);
        trailersItem.setSelected(selected);
        friendsItem.setSelected(selected);
        remoteItem.setSelected(selected);
        serverItem.setSelected(selected);
        settingsItem.setSelected(selected);
        helpItem.setSelected(selected);
        upgradeItem.setSelected(selected);
        alreadyPurchasedItem.setSelected(selected);
    }

    public void setItemSelected(DrawerItem drawer_item, boolean selected) {
        // Covers all ten DrawerItem constants, one row each.
        switch (drawer_item) {
            case COLLECTION_ITEM:
                collectionItem.setSelected(selected);
                break;
            case ADDING_QUEUE_ITEM:
                addQueueItem.setSelected(selected);
                break;
            case PERSONS_ITEM:
                personsItem.setSelected(selected);
                break;
            case RELEASES_ITEM:
                releasesItem.setSelected(selected);
                break;
            case REMOTE_ITEM:
                remoteItem.setSelected(selected);
                break;
            case SERVER_ITEM:
                serverItem.setSelected(selected);
                break;
            case SETTINGS_ITEM:
                settingsItem.setSelected(selected);
                break;
            case SYNCHRONIZED_ITEM:
                synchronizedItem.setSelected(selected);
                break;
            case TRAILERS_ITEM:
                trailersItem.setSelected(selected);
                break;
            case FRIENDS_ITEM:
                friendsItem.setSelected(selected);
                break;
        }
    }

    /**
     * Search failures and starts leave the counters unchanged; only results and errors update
     * them.
     */
    @Override
    public void onSearchFailed(String message) {
    }

    @Override
    public void onSearchStarted(String filter) {
    }

    /**
     * Completion and load errors both return the sync row to its idle look.
     */
    @Override
    public void onComplete() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                updateSyncView(false);
            }
        });
    }

    @Override
    public void onLoadError(String error) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                updateSyncView(false);
            }
        });
    }

    /**
     * Reports title-adding progress. If the bar was hidden, the drawer first enters the busy
     * state, so the first report is enough to show progress. For example, total 5 and progress 2
     * gives the adding-titles label followed by the two-of-five count.
     */
    @Override
    public void onProgress(final int total, final int progress, String info) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (progressBar.getVisibility() == GONE) {
                    updateSyncView(true);
                }

                progressBar.setMax(total);
                progressBar.setProgress(progress);

                String text = getContext().getString(R.string.adding_titles);

                if (total > 0) {
                    String progress_format = getContext().getString(R.string.number_of_number);
                    String progress_string = String.format(progress_format, progress, total);

                    text = text + "  " + progress_string;
                }

                progressLabel.setText(text);

                // Each step can use up queued items, so the add-queue row is checked again.
                updateAddQueueVisibility();
            }
        });
    }

    @Override
    public void onFinished(boolean cancelled) {
        // A cancelled run changes nothing, and the view keeps whatever state it had.
        if (cancelled) {
            return;
        }

        postToUi(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText(getContext().getString(R.string.checking_sync_state));
                // Max 1 with progress 0 shows an empty bar, because this phase reports no real
                // progress until onProgress supplies total and progress.
                progressBar.setMax(1);
                progressBar.setProgress(0);
                updateSyncView(true);
            }
        });
    }

    @Override
    public void onProgress(final int total, final int progress, boolean cancelled) {
        if (cancelled) {
            return;
        }

        postToUi(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(total);
                progressBar.setProgress(progress);
                progressLabel.setText(getContext().getString(R.string.checking_sync_state));
            }
        });
    }

    @Override
    public void onSyncCheckFailed(String message, final boolean error, boolean suppress_error_email) {
        // When the error email is suppressed the failure is ignored, and the view is not reset to
        // idle.
        if (suppress_error_email) {
            return;
        }

        postToUi(new Runnable() {
            @Override
            public void run() {
                updateSyncView(false);
            }
        });
    }

    @Override
    public void onFlags(MovieDatabase.ImportFlags flags) {
        // Flags marked as an add-item import are ignored. Any other import returns the row to idle
        // and re-checks the purchase rows, because the import may have changed the user's status.
        if (flags.addItem) {
            return;
        }

        postToUi(new Runnable() {
            @Override
            public void run() {
                updateSyncView(false);
                updateUpgradeVisibility(activity);
            }
        });
    }

    @Override
    public void onPosterProgress(final int total, final int progress) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(total);
                progressBar.setProgress(progress);

                int resId = R.string.synchronizing;
                if (AppSettings.getInstance().getAppPreferences().getBoolean("NeedDBProfilesUpgrade", false)) {
                    resId = R.string.updating;
                }

                String text = getContext().getString(resId);

                if (total > 0) {
                    String progress_format = getContext().getString(R.string.number_of_number);
                    String progress_string = String.format(progress_format, progress, total);

                    text = text + "  " + progress_string;
                }

                progressLabel.setText(text);
            }
        });
    }

    @Override
    public void onProgress(final int count) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                updateSyncView(false);
            }
        });
    }

    /**
     * Implemented by the host to act on drawer taps. Each method matches one row or button handled
     * in onClick.
     */
    public interface DrawerListener {
        void openCollection();
        void openAddQueue();
        void openPersons();
        void openReleases();
        void openTrailers();
        void openFriends();
        void editProfile();
        void openRemote();
        void openServer();
        void openSettings();
        void openHelp();
        void startSync();
        void stopSync();
        void upgradeToPro();
        void showAlreadyPurchased();
    }

    /**
     * Runs the update on the attached Activity's UI thread. It drops the update silently when no
     * Activity is attached or the Activity is finishing.
     */
    private void postToUi(Runnable runnable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // isDestroyed exists only from API level 17, so older devices rely on the isFinishing
        // check alone.
        if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(runnable);
    }
}
