package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.movies.model.DiscItem;
import app.movies.model.FileInfo;
import app.movies.model.LabelEntry;
import app.movies.model.MediaItem;
import app.movies.model.MediaSource;
import app.movies.model.MovieItem;
import app.movies.model.SeriesItem;
import app.movies.model.Trailer;
import app.movies.model.TvEpisode;
import app.movies.model.ViewState;
import app.util.AppUtils;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.clientserver.RequestQueue;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.WmcClient;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.FullCoverPagerActivity;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.PlayYoutubeTrailerActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.DownloadManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.CoverSize;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DataSource;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DisplayOptions;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImageSize;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImageType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImportFlags;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Language;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.TrailerStatus;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.database.SocialShare;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.details.ItemDetailsLoader;
import dk.alvelor.mymovies2forandroidlib.gui.lists.ItemDetailsAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.DropDownMenu;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpException;
import org.xbmc.android.remote.business.ControlManager;
import org.xbmc.android.remote.business.ManagerFactory;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

/**
 * One instance listens to the database, the add queue, the WMC client, the personal data manager
 * and the details adapter of every page it builds. Its item, sync, queue and playback events
 * therefore all meet here, and each handler first has to work out whether the event concerns the
 * page that is currently visible.
 */
public class CollectionItemDetailsFragment
        extends BaseFragment
        implements AddToQueueManager.QueueListener,
        MovieDatabase.SyncListener,
        ShakeDetector.OnShakeListener,
        WmcClient.WmcListener,
        MovieDatabase.MovieDatabaseListener,
        PersonalDataManager.RefreshListener,
        PersonalDataManager.DataChangeListener,
        ItemDetailsAdapter.ItemDetailsListener
{
    /**
     * Told when the visible item changes, and asked to reopen the item when refresh runs in split
     * screen mode; it stays null when setContentListener was never called, and every use checks
     * for that.
     */
    private ContentListener contentListener = null;

    /**
     * When true, updateMenu adds no add-to-collection button for items that were not read from the
     * local database.
     */
    private boolean hideAddButton = false;
    /**
     * Taken from the arguments; when that value is empty, the user name stored in the app
     * preferences is used instead.
     */
    private String userName = "";
    /**
     * Gates both shake-to-random and the jump to the item returned by the cover viewer, so neither
     * moves the pager unless the opener allowed it.
     */
    private boolean allowShaking = false;
    /**
     * Holds one page per item id; onDestroy detaches its adapter and sets it to null, which is why
     * the callbacks test it before use.
     */
    private ViewPager contentPager = null;
    private ItemPagerAdapter pagerAdapter = null;

    /**
     * Negative header offset in pixels at which a page's list switches to its scrolled background.
     * It starts at -1 and onActivityCreated replaces it with the negated top padding dimension, so
     * a padding of 240 px gives -240, and the switch happens once the header's top has moved to
     * -240 or above.
     */
    private int contentTopPadding = -1;

    // overflow menu items
    private DropDownMenu overflowMenu = null;
    /**
     * The overflow entries are kept as fields so updateOverflowMenuVisibility can show, hide and
     * relabel them for the current item each time the popup opens.
     */
    private TextView editMenuItem = null;
    private TextView convertMenuItem = null;
    private TextView downloadMenuItem = null;
    private TextView loanToMenuItem = null;
    private TextView deleteMenuItem = null;

    private TextView shareFacebookMenuItem = null;
    private TextView shareTwitterMenuItem = null;

    /**
     * Created on first use in showPlayDialog and then reused; only its content view is replaced on
     * later calls.
     */
    private Dialog playDialog = null;

    /**
     * The remote players picked in the play dialog. They are kept because the answers to their
     * requests arrive in later callbacks, which still need the player's name and address to open
     * the remote screen.
     */
    private LabelEntry selectedWmcPlayer = null;
    private FileInfo selectedDunePlayer = null;
    private FileInfo selectedXbmcPlayer = null;

    /**
     * Disc option number chosen from the WMC play options; playOnWmc sends it with the next
     * request and then clears it, so it applies to one request only.
     */
    private String pendingDiscId = null;
    /**
     * Option numbers kept in the same order as the names shown by onResults, so the index the user
     * taps selects the matching number.
     */
    private ArrayList<String> playOptionNumbers = null;

    /**
     * Created lazily by getRemoteClient; its listener sends status replies to selectPlaybackItem
     * and every other reply to startRemotePlayback.
     */
    private RequestQueue remoteClient = null;

    /**
     * Used by the XBMC controller to post its callbacks onto the main thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Set by the add-to-collection action, so that the next sync progress callback leaves this
     * screen instead of rebinding the page.
     */
    private boolean addToCollectionRequested = false;

    private SocialShare socialShare = null;

    private Menu optionsMenu = null;

    private MenuItem inFriendsMenuItem = null;

    /**
     * Parent series id of an episode, sent along when the episode is queued for the collection.
     */
    private String parentSeriesId = "";

    /**
     * Set by refresh so that onSyncStarted shows no wait dialog while this screen is being left.
     */
    private boolean fragmentOpened = false;

    /**
     * Set by playStream and read by StreamUrlCallback, which plays the returned stream only while
     * it is false.
     */
    private boolean playTitleMode = false;
    /**
     * True for streaming and false for downloading. It changes the network check, adds connection
     * and screen size parameters to the options request, and decides whether PlayOptionsCallback
     * streams or enqueues a download.
     */
    private boolean playMode = false;

    /**
     * Filled by loadFriendStatuses and passed to the friends screen; an empty reply leaves the
     * previous list in place.
     */
    private ArrayList<HashMap<String, String>> friendStatuses = null;

    /**
     * Work that runs after the database refresh started by a language or country change. onFlags
     * runs it only when the collection did not change, and both onFlags and onSyncCheckFailed
     * clear it.
     */
    private ItemDetailsLoader.Callback pendingAction = null;

    /**
     * Set when a backdrop was picked, so that createArguments tells the previous screen to reload
     * its backdrop.
     */
    private boolean reloadBackdrop = false;

    /**
     * Box set children taken from the arguments and attached to the queue item when the title is
     * added to the collection.
     */
    private ArrayList<HashMap<String, String>> boxSetChildren = null;

    /**
     * Set when personal data of an episode changes, so that createArguments tells the previous
     * screen to update its watched state.
     */
    private boolean updateEpisodesWatched = false;

    /**
     * Gives the share helper the data of whichever item is current when a share runs, not the item
     * shown when the helper was created.
     */
    private ItemInfoProvider itemDataProvider = null;

    @Override
    public void showError(int requestCode) {
        if(getActivity() == null)
            return;

        // The passcode screen is started with the caller's own request code, so its answer comes
        // back to onActivityResult under that code.
        final Intent intent = new Intent(getActivity(), PasscodeActivity.class);
        intent.setAction("check_passcode");
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void refresh() {
        if(getActivity() == null)
            return;

        // In split screen mode the listener reopens the item and nothing more happens here.
        if (getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false)) {
            if (contentListener != null)
                contentListener.reopenItem();
            return;
        }

        MovieDatabase.getInstance().startSync(getActivity());

        // Set before leaving, so that the sync start just requested shows no wait dialog over the
        // previous screen.
        fragmentOpened = true;

        MainBaseActivity activity = (MainBaseActivity) getActivity();
        activity.handleFragmentBack(this);
    }

    @Override
    public void itemChanged(MediaItem item) {
        // For series and movies the inner country name is the country selected on the item; for
        // other kinds it stays the item's own country name. Both names go to the update check.
        String countryInnerName = item.getCountryName();
        if(item.getCategoryType() == ItemKind.TV_SERIES)
            countryInnerName = ((SeriesItem)item).getSelectedCountry();
        else if(item.getCategoryType() == ItemKind.MOVIE)
            countryInnerName = ((MovieItem)item).getSelectedCountry();

        PersonalDataManager.getInstance().checkItemUpdates(
                getActivity(),
                item.getCategoryType(),
                item.getBaseName(),
                item.getLanguageCode(getActivity()),
                item.getCountryName(),
                countryInnerName
        );
    }

    @Override
    public void showCountrySelection(MediaItem item) {
        // Same country choice as itemChanged, but here it opens the contribute flow for the item.
        String countryInnerName = item.getCountryName();
        if(item.getCategoryType() == ItemKind.TV_SERIES)
            countryInnerName = ((SeriesItem)item).getSelectedCountry();
        else if(item.getCategoryType() == ItemKind.MOVIE)
            countryInnerName = ((MovieItem)item).getSelectedCountry();

        PersonalDataManager.getInstance().startContribute(
                getActivity(),
                item.getCategoryType(),
                item.getBaseName(),
                item.getLanguageCode(getActivity()),
                item.getCountryName(),
                countryInnerName
        );
    }

    @Override
    public void onError(final String message1, final String message2) {
        if(getActivity() == null)
            return;

        ((MainBaseActivity)getActivity()).hideProgressDialog();

        new ErrorDialog(getActivity(), message1);
    }

    @Override
    public void coverLongClicked(MediaItem item) {
        // Trailers have no stored covers, so a long press on one does nothing.
        if(item.getCategoryType() == ItemKind.TRAILER)
            return;

        String imagePath;
        // Cover files are stored as coversPath/<id>_<size>_<type>.jpg. Full size is tried first,
        // then medium, and only when neither file exists is the user asked which size to download.
        imagePath = AppSettings.getInstance().getCoversPath() + File.separator + item.getBaseName() + "_" + ImageSize.FULL_SIZE.value + "_" + ImageType.BACK_COVER.value + ".jpg";
        if(new File(imagePath).exists())
        {
            openCoverViewer(item, ImageType.BACK_COVER, ImageSize.FULL_SIZE);
            return;
        }
        imagePath = AppSettings.getInstance().getCoversPath() + File.separator + item.getBaseName() + "_" + ImageSize.MEDIUM.value + "_" + ImageType.BACK_COVER.value + ".jpg";
        if(new File(imagePath).exists())
        {
            openCoverViewer(item, ImageType.BACK_COVER, ImageSize.MEDIUM);
            return;
        }

        askCoverSize(item, ImageType.BACK_COVER);
    }

    @Override
    public void itemLongClicked(MediaItem item) {
        if(item.getCategoryType() == ItemKind.TRAILER)
            return;

        // Discs, and any kind not listed below such as episodes, use the front cover; movies and
        // series use the poster. The lookup then follows the same full-size, medium, ask order as
        // coverLongClicked.
        ImageType imageType = ImageType.FRONT_COVER;
        if(item.getCategoryType() == ItemKind.DISC)
            imageType = ImageType.FRONT_COVER;
        else if(item.getCategoryType() == ItemKind.MOVIE)
            imageType = ImageType.POSTER;
        else if(item.getCategoryType() == ItemKind.TV_SERIES)
            imageType = ImageType.POSTER;

        String imagePath;
        imagePath = AppSettings.getInstance().getCoversPath() + File.separator + item.getBaseName() + "_" + ImageSize.FULL_SIZE.value + "_" + imageType.value + ".jpg";
        if(new File(imagePath).exists())
        {
            openCoverViewer(item, imageType, ImageSize.FULL_SIZE);
            return;
        }
        imagePath = AppSettings.getInstance().getCoversPath() + File.separator + item.getBaseName() + "_" + ImageSize.MEDIUM.value + "_" + imageType.value + ".jpg";
        if(new File(imagePath).exists())
        {
            openCoverViewer(item, imageType, ImageSize.MEDIUM);
            return;
        }

        askCoverSize(item, imageType);
    }

    @Override
    public void onChange(PersonalDataManager.PersonalDataChange status) {
        // Ignored until a page is current, because the change applies to the visible page's field
        // editor.
        if (getActivity() == null || pagerAdapter == null || pagerAdapter.getCurrentItem() == null)
            return;

        // Episode changes are also reported back to the previous screen through createArguments.
        if (pagerAdapter.getCurrentItem().getCategoryType() == ItemKind.TV_SERIES_EPISODE)
            updateEpisodesWatched = true;

        pagerAdapter.applyPageState(status.action);
    }

    @Override
    public void openNextEpisode(TvEpisode episode) {
        if(getActivity() == null)
            return;

        if(contentPager == null)
            return;

        if(pagerAdapter == null)
            return;

        // getNextIndex returns -1 when the episode is the last id, and then the pager stays where
        // it is.
        int index = pagerAdapter.getNextIndex(episode.getBaseName());
        if(index == -1)
            return;

        contentPager.setCurrentItem(index);
    }

    @Override
    public void openPreviousEpisode(TvEpisode episode) {
        if(getActivity() == null)
            return;

        if(contentPager == null)
            return;

        if(pagerAdapter == null)
            return;

        // getPreviousIndex returns -1 when the episode is the first id.
        int index = pagerAdapter.getPreviousIndex(episode.getBaseName());
        if(index == -1)
            return;

        contentPager.setCurrentItem(index);
    }

    @Override
    public boolean hasPreviousEpisode(TvEpisode episode) {
        // Needs pagerAdapter to be set; returns true unless the episode is the first id in the
        // list.
        int index = pagerAdapter.getPreviousIndex(episode.getBaseName());
        return index != -1;
    }

    @Override
    public void onSyncFinished() {
        if(getActivity() == null)
            return;

        // Sync callbacks may come from another thread, so the UI work is posted to the UI thread,
        // and getActivity() is checked again when it runs because the fragment may have been
        // detached in between.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                if(!getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
                    ((MainBaseActivity)getActivity()).hideProgressDialog();
            }
        });
    }

    @Override
    public void onSyncStarted() {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                // A wait dialog appears only in full screen mode and only when refresh is not
                // already leaving this screen.
                if (!getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false) && !fragmentOpened)
                    ((MainBaseActivity)getActivity()).showWaitDialog();
            }
        });
    }

    @Override
    public void onProgress(final int progress) {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                if(pagerAdapter == null)
                    return;

                if(getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
                    return;

                ((MainBaseActivity)getActivity()).hideProgressDialog();

                // After an add-to-collection the screen is left for the previous one; otherwise
                // the current page is rebound so that it shows the newly synced data.
                if(addToCollectionRequested)
                    ((MainBaseActivity)getActivity()).handleFragmentBack(CollectionItemDetailsFragment.this);
                else
                    pagerAdapter.rebindCurrentItem();
            }
        });
    }

    @Override
    public void onProgress(final int current, final int total, final String id) {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                if(pagerAdapter == null)
                    return;

                // For an episode the page is reloaded on every progress call, and the menu is
                // rebuilt with createMenuItems once the episode is in the collection.
                if(pagerAdapter.getCurrentItem() instanceof TvEpisode)
                {
                    pagerAdapter.reloadCurrentItem();
                    TvEpisode episode = (TvEpisode)pagerAdapter.getCurrentItem();
                    if(episode.isInCollection())
                    {
                        ((MainBaseActivity)getActivity()).hideProgressDialog();
                        createMenuItems(optionsMenu, (TvEpisode)pagerAdapter.getCurrentItem());
                    }
                    return;
                }

                if(pagerAdapter.getCurrentItem() == null)
                    return;

                // For other kinds only progress for the current item's id matters; then the page
                // is rebound and the menu updated.
                if(!pagerAdapter.getCurrentItem().getBaseName().equals(id))
                    return;

                ((MainBaseActivity)getActivity()).hideProgressDialog();

                pagerAdapter.rebindCurrentItem();
                updateMenu(pagerAdapter.getCurrentItem(), optionsMenu);
            }
        });
    }

    @Override
    public void onStatus(AddToQueueManager.QueueStatus status, String titleName, final String titleId) {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                if(pagerAdapter == null)
                    return;

                if(optionsMenu == null)
                    return;

                if(pagerAdapter.getCurrentItem() == null)
                    return;

                // Queue status for an episode reloads the page and menu whatever the title id.
                if(pagerAdapter.getCurrentItem() instanceof TvEpisode)
                {
                    ((MainBaseActivity)getActivity()).hideProgressDialog();
                    pagerAdapter.reloadCurrentItem();
                    updateMenu(pagerAdapter.getCurrentItem(), optionsMenu);
                    return;
                }

                // Other items react only to their own id and, once the database knows the title,
                // rebind from the database so the page and menu show the collection copy.
                if(!pagerAdapter.getCurrentItem().getBaseName().equals(titleId))
                    return;

                ((MainBaseActivity)getActivity()).hideProgressDialog();

                if(!MovieDatabase.getInstance().isKnown(titleId))
                    return;

                pagerAdapter.applyDataLocation(DataSource.DB);
                updateMenu(pagerAdapter.getCurrentItem(), optionsMenu);
            }
        });
    }

    @Override
    public void onSyncCheckFailed(String message, boolean error, boolean progress) {
        // Cleared even when the fragment is gone, because the refresh this action waited for will
        // not report flags.
        pendingAction = null;
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                if(!getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
                    ((MainBaseActivity)getActivity()).hideProgressDialog();
            }
        });
    }

    @Override
    public void onFlags(final ImportFlags flags) {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                if(!getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
                    ((MainBaseActivity)getActivity()).hideProgressDialog();

                // The pending language or country change runs only when the refresh did not change
                // the collection, and it is dropped either way afterwards.
                if(!flags.collectionChanged && pendingAction != null)
                    pendingAction.run();

                pendingAction = null;
            }
        });
    }

    @Override
    public void onShake() {
        if(getActivity() == null)
            return;

        if(getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
            return;

        if(!allowShaking)
            return;

        if(contentPager == null || pagerAdapter == null)
            return;

        // Random.nextInt throws for a bound of zero, so an empty id list must not reach
        // getRandomIndex.
        if(pagerAdapter.getSize() <= 0)
            return;

        int randomIndex = pagerAdapter.getRandomIndex();
        contentPager.setCurrentItem(randomIndex);
    }

    private void readArguments() {
        // Must run before setupContentPager and the menus, which read the flags set here.
        allowShaking = getArguments().getBoolean("allow_shaking", false);
        hideAddButton = getArguments().getBoolean("HIDE_TOOLBAR_BUTTON_ADD", false);
        userName = getArguments().getString("USER_NAME", "");

        if(TextUtils.isEmpty(userName))
            userName = AppSettings.getInstance().getAppPreferences().getString("username", "");

        episodeDiscConnected = getArguments().getBoolean("episode_is_disc_connected", false);
        parentSeriesId = getArguments().getString("episode_parent_tv_series_item_id", "");
    }

    /**
     * Created on first use by getControlManager and cleared in onDestroy.
     */
    private ControlManager controlManager;

    private ControlManager getControlManager() {
        if (this.controlManager == null) {
            // The controller reaches the UI thread through uiHandler. A 401 HttpException opens a
            // credentials dialog, any other error shows a connection error, and in both cases the
            // progress dialog is hidden afterwards.
            this.controlManager = ManagerFactory.getControlManager((INotifiableController) new INotifiableController(){

                @Override
                public void runOnUI(Runnable runnable) {
                    uiHandler.post(runnable);
                }

                @Override
                public void onMessage(String string) {
                }

                @Override
                public void onError(Exception e) {
                    if (e instanceof HttpException && "401".equals(e.getMessage())) {
                        // ask for the XBMC credentials and connect again
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View view = View.inflate(getActivity(), R.layout.xbmc_credentials, null);
                        final EditText usernameField = (EditText) view.findViewById(R.id.username);
                        final EditText passwordField = (EditText) view.findViewById(R.id.password);
                        builder.setTitle(R.string.xbmc);
                        builder.setView(view);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The entered credentials are put on the default player. They are
                                // stored in the app preferences, keyed by the player's address,
                                // only when that player is not among the known XBMC players, and
                                // then the connection is tried again.
                                ServerTracker.defaultPlayer.setUsername(usernameField.getText().toString());
                                ServerTracker.defaultPlayer.setPassword(passwordField.getText().toString());
                                boolean found = ServerTracker.getInstance().getXbmcPlayers().contains(ServerTracker.defaultPlayer);
                                if (!found) {
                                    final SharedPreferences.Editor editor = getActivity().getSharedPreferences(MyMoviesApp.appName, 0).edit();
                                    editor.putString(getString(R.string.key_xbmc_username) + ServerTracker.defaultPlayer.getAddress(), usernameField.getText().toString());
                                    editor.putString(getString(R.string.key_xbmc_password) + ServerTracker.defaultPlayer.getAddress(), passwordField.getText().toString());
                                    editor.commit();
                                }
                                connectToPlayer(ServerTracker.defaultPlayer);
                            }
                        });
                        builder.create().show();
                    } else {
                        new ErrorDialog(getActivity(), getString(R.string.error_connection_xbmc_failed_prompt));
                    }

                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                }
            });
        }
        return this.controlManager;
    }

    @Override
    public ScreenType getSettingType() {
        return ScreenType.COLLECTION_ITEM_DETAILS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The argument flags are read before the pager is built because the pages read them. The
        // overflow popup is created here, but its entries are set for the current item only when
        // it opens.
        View contentView = inflater.inflate(R.layout.collection_item_details_fragment, container, false);

        setHasOptionsMenu(true);

        readArguments();

        setupContentPager(contentView);

        createOverflowMenu();

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The header offset is chosen here because the orientation check and the resources need
        // the activity; split screen in landscape uses its own dimension.
        if(getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false) && AppUtils.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE)
        {
            contentTopPadding = -1 * (int) getResources().getDimension(R.dimen.split_screen_item_details_content_top_padding);
        }
        else
        {
            contentTopPadding = -1 * (int) getResources().getDimension(R.dimen.item_details_content_top_padding);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The listeners registered here are removed again in onDestroy.
        MovieDatabase.getInstance().addListener(this);
        AddToQueueManager.getInstance().addListener(this);

        itemDataProvider = new ItemInfoProvider();
        // The share helper reads item data through itemDataProvider, so it sees the page that is
        // current when a share runs.
        socialShare = new SocialShare(getActivity(), itemDataProvider);
    }

    @Override
    public boolean hasNextEpisode(TvEpisode episode) {
        // Needs pagerAdapter to be set; returns true unless the episode is the last id in the
        // list.
        int index = pagerAdapter.getNextIndex(episode.getBaseName());
        return index != -1;
    }

    private void handleMovieDetailsResult() {
        if(getActivity() == null)
            return;

        // Any of the five personal data screens may have left a result. It goes to the personal
        // data manager, and the current page is reloaded to show it.
        if(
                ((MainBaseActivity)getActivity()).matchesPendingArguments(ScreenType.MOVIE_DETAILS_WATCHED) ||
                        ((MainBaseActivity)getActivity()).matchesPendingArguments(ScreenType.MOVIE_DETAILS_LOAN_TO) ||
                        ((MainBaseActivity)getActivity()).matchesPendingArguments(ScreenType.MOVIE_DETAILS_PURCHASED) ||
                        ((MainBaseActivity)getActivity()).matchesPendingArguments(ScreenType.MOVIE_DETAILS_CATEGORIES) ||
                        ((MainBaseActivity)getActivity()).matchesPendingArguments(ScreenType.MOVIE_DETAILS_EDITTEXT)
                )
        {
            final Bundle pendingRequestData = ((MainBaseActivity)getActivity()).consumePendingArguments();
            PersonalDataManager.getInstance().onFragmentResult(
                    getActivity(),
                    pendingRequestData
            );

            pagerAdapter.reloadCurrentItem();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the shake listener is removed only when the shake setting is on, which
        // is when it was added.
        if (getActivity() != null && AppSettings.getInstance().getPreferences().getBoolean("ShakeToRandomSetting", true)) {
            MainBaseActivity mainActivity = (MainBaseActivity) getActivity();
            mainActivity.removeShakeListener(this);
        }

        // Pairs with the addListener call in onResume.
        PersonalDataManager.getInstance().removeListener(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each handler consumes the pending arguments only when they carry its own screen type, so
        // a result meant for a later handler is still there when that handler runs.
        handleSelectBackdropResultPlaceholder();
        handleSelectBackdropResult();
        handleSelectPosterResult();
        handleReloadBackdrop();

        handleContributeResult();
        handleEditTitleResult();

        handleMovieDetailsResult();
        handleEpisodesListResult();
        handlePersonalDataUpdate();

        // The shake listener is added only while the fragment is visible and the shake setting is
        // on; onPause removes it under the same setting.
        if (getActivity() != null && isVisible() && AppSettings.getInstance().getPreferences().getBoolean("ShakeToRandomSetting", true)) {
            MainBaseActivity mainActivity = (MainBaseActivity) getActivity();
            mainActivity.addShakeListener(this);
        }

        PersonalDataManager.getInstance().setRefreshListener((PersonalDataManager.RefreshListener) this);
        PersonalDataManager.getInstance().addListener((PersonalDataManager.DataChangeListener) this);
    }

    private void handleEpisodesListResult()
    {
        if(getActivity() == null)
            return;

        MainBaseActivity mainActivity = (MainBaseActivity)getActivity();
        // After returning from an episode or season list, the page's adapter is refreshed without
        // rebuilding the page.
        if(!mainActivity.matchesPendingArguments(ScreenType.MOVIE_DETAILS_EPISODES_LIST) && !mainActivity.matchesPendingArguments(ScreenType.MOVIE_DETAILS_SEASONS_LIST))
            return;

        mainActivity.consumePendingArguments();
        if(pagerAdapter != null)
            pagerAdapter.refreshCurrentItem();
    }

    private void handleEditTitleResult()
    {
        if(getActivity() == null)
            return;

        MainBaseActivity mainActivity = (MainBaseActivity)getActivity();
        if(!mainActivity.matchesPendingArguments(ScreenType.EDIT_TITLE))
            return;

        // The arguments are consumed even when the edit flag is missing, so they are not handled a
        // second time.
        Bundle pendingRequestData = ((MainBaseActivity)getActivity()).consumePendingArguments();
        if(!pendingRequestData.containsKey("title_was_edited"))
            return;

        // the edited title is read again from the database: header and rows are built anew
        pagerAdapter.rebindCurrentItem();
    }

    private void handleContributeResult()
    {
        if(getActivity() == null)
            return;

        MainBaseActivity mainActivity = (MainBaseActivity)getActivity();
        if(!mainActivity.matchesPendingArguments(ScreenType.CONTRIBUTE))
            return;

        // Consumed before the flag is checked, so a contribute result without UpdateItem is
        // dropped as well.
        Bundle pendingRequestData = ((MainBaseActivity)getActivity()).consumePendingArguments();
        if(!pendingRequestData.containsKey("UpdateItem"))
            return;

        // need to reload current collection item
        pagerAdapter.rebindCurrentItem();
    }

    private void handleSelectBackdropResult()
    {
        if(getActivity() == null)
            return;

        MainBaseActivity mainActivity = (MainBaseActivity)getActivity();
        if(!mainActivity.matchesPendingArguments(ScreenType.SELECT_BACKDROP))
            return;

        mainActivity.consumePendingArguments();
        if(pagerAdapter != null)
            pagerAdapter.rebindCurrentItem();
        // Also marks that the previous screen must reload its backdrop once this one is left.
        reloadBackdrop = true;
    }

    private void handleSelectPosterResult()
    {
        if(getActivity() == null)
            return;

        MainBaseActivity mainActivity = (MainBaseActivity)getActivity();
        if(!mainActivity.matchesPendingArguments(ScreenType.SELECT_POSTER))
            return;

        // A new poster only needs the current page rebound.
        mainActivity.consumePendingArguments();
        if(pagerAdapter != null)
            pagerAdapter.rebindCurrentItem();
    }

    private void handleReloadBackdrop() {
        if (getActivity() == null)
            return;

        MainBaseActivity mainActivity = (MainBaseActivity) getActivity();
        if (!mainActivity.matchesPendingArguments(ScreenType.COLLECTION_ITEM_DETAILS))
            return;

        // Reacts only to arguments addressed to this screen type that carry the ReloadBackdrop
        // flag.
        Bundle pendingRequestData = mainActivity.consumePendingArguments();
        if (!pendingRequestData.containsKey("ReloadBackdrop"))
            return;

        if (pagerAdapter != null)
            pagerAdapter.rebindCurrentItem();
    }

    private void handlePersonalDataUpdate()
    {
        if(getActivity() == null)
            return;

        MainBaseActivity mainActivity = (MainBaseActivity)getActivity();
        if(!mainActivity.matchesPendingArguments(ScreenType.PERSONAL_DATA))
            return;

        Bundle pendingRequestData = ((MainBaseActivity)getActivity()).consumePendingArguments();

        // Personal data results go to the add queue manager and do not touch the page.
        AddToQueueManager.getInstance().applyPersonalData(pendingRequestData);
    }

    @Override
    public void onDestroy() {

        MovieDatabase.getInstance().removeListener(this);
        AddToQueueManager.getInstance().removeListener(this);

        // UI
        overflowMenu = null;
        editMenuItem = null;
        convertMenuItem = null;
        downloadMenuItem = null;
        loanToMenuItem = null;
        shareFacebookMenuItem = null;
        shareTwitterMenuItem = null;
        deleteMenuItem = null;

        playDialog = null;

        selectedWmcPlayer = null;
        selectedDunePlayer = null;
        selectedXbmcPlayer = null;

        playOptionNumbers = null;
        remoteClient = null;
        uiHandler = null;
        socialShare = null;
        itemDataProvider = null;

        optionsMenu = null;

        controlManager = null;

        if(pagerAdapter != null)
        {
            // The id list is emptied and the adapter notified before it is detached, so that the
            // pager drops its pages and their cover loads are released through destroyItem.
            pagerAdapter.clearItems();
            pagerAdapter.notifyDataSetChanged();
            pagerAdapter = null;
        }
        if(contentPager != null)
        {
            contentPager.setAdapter(null);
            contentPager = null;
        }

        // Remove the trailer image, if it wasn't removed already
        File trailerCover = new File(AppSettings.getInstance().getTempPath() + File.separator + "trailer.jpg");
        if (trailerCover.exists())
            trailerCover.delete();

        super.onDestroy();
    }

    @Override
    public Bundle createArguments() {

        Bundle params = null;
        // reloadBackdrop takes priority when both flags are set; null means there is nothing to
        // report back.
        if (reloadBackdrop) {
            params = new Bundle();
            params.putBoolean("ReloadBackdrop", true);
        } else if (updateEpisodesWatched) {
            params = new Bundle();
            params.putBoolean("UpdateEpisodesWatchedStatus", true);
        }

        return params;
    }

    /**
     * Set for an episode opened from a disc; it shows the overflow menu instead of the add button
     * and hides delete.
     */
    private boolean episodeDiscConnected = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.add_to_collection) {
            // Set before the null check below, so an early return still leaves the flag set.
            this.addToCollectionRequested = true;
            ArrayList<AddToQueueManager.QueueItem> items = new ArrayList<AddToQueueManager.QueueItem>();

            if(pagerAdapter == null || pagerAdapter.getCurrentItem() == null)
                return true;

            AddToQueueManager.QueueItem item = new AddToQueueManager.QueueItem();

            item.id = pagerAdapter.getCurrentItem().getBaseName();
            item.imdbId = pagerAdapter.getCurrentItem().getImdbId();
            item.type = pagerAdapter.getCurrentItem().getCategoryType();
            item.country = pagerAdapter.getCurrentItem().getCountryName();
            item.languageCode = pagerAdapter.getCurrentItem().getLanguageCode(getActivity());
            // movieType comes from MovieItem.type or SeriesItem.personalType; other kinds leave
            // the field at its default.
            if(pagerAdapter.getCurrentItem().getCategoryType() == ItemKind.MOVIE)
                item.movieType = ((MovieItem)pagerAdapter.getCurrentItem()).type;
            else if(pagerAdapter.getCurrentItem().getCategoryType() == ItemKind.TV_SERIES)
                item.movieType = ((SeriesItem)pagerAdapter.getCurrentItem()).personalType;

            item.children = this.boxSetChildren;
            item.serieId = "";
            item.originalTitle = "";
            item.title = "";
            item.isBoxSet = false;
            item.year = "";
            item.localizedCountry = "";
            item.discType = "";
            item.thumbImageUrl = "";
            item.bigThumbImageUrl = "";

            items.add(item);

            // The menu item is disabled at once so the same title cannot be queued twice; the
            // screen is left in onProgress once the sync runs.
            AddToQueueManager.getInstance().queueItems(this.getActivity(), items);
            menuItem.setIcon(R.drawable.add_to_collection_disabled);
            menuItem.setEnabled(false);
            return true;
        }
        return false;
    }

    public void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Code 11 is the cover viewer started by openCoverViewer, and its result only scrolls the
        // pager.
        if (requestCode == 11) {
            scrollToReturnedItem(resultIntent);
            return;
        }
        // Code 10 reloads the current page and then, like every other code except 11, is passed on
        // to the personal data manager and the share helper.
        if (requestCode == 10)
        {
            pagerAdapter.reloadCurrentItem();
        }

        PersonalDataManager.getInstance().handleActivityResult(this.getActivity(), requestCode, resultCode, resultIntent);
        if(socialShare != null)
            socialShare.onActivityResult(requestCode, resultCode, resultIntent);
    }

    private void scrollToReturnedItem(Intent resultIntent) {
        if (getActivity() == null || resultIntent == null)
            return;

        // The jump is allowed only when shaking is allowed by the arguments.
        if (!allowShaking)
            return;

        if (contentPager == null || pagerAdapter == null)
            return;

        if (pagerAdapter.getSize() <= 0)
            return;

        String returnedItemId = resultIntent.getStringExtra("OUT_ITEM_ID");
        // An id that is not in the list makes indexOf return 0, so the pager goes to the first
        // page.
        int index = pagerAdapter.indexOf(returnedItemId);
        contentPager.setCurrentItem(index);
    }

    private void playTrailer() {

        // Movies play their YouTube trailer when an id exists; discs play an MP4 trailer after
        // their covers load, or a YouTube trailer; trailers play their first clip. Other kinds do
        // nothing.
        switch (pagerAdapter.getCurrentItem().getCategoryType()) {
            case MOVIE:
                MovieItem movieItem = (MovieItem)pagerAdapter.getCurrentItem();
                if (!TextUtils.isEmpty(movieItem.getYoutubeTrailerId())) {
                    Intent intent = new Intent(getActivity(), PlayYoutubeTrailerActivity.class);
                    intent.putExtra("YoutubeVideoId", movieItem.getYoutubeTrailerId());
                    getActivity().startActivity(intent);
                }
                break;

            case DISC:
                DiscItem discItem = (DiscItem)pagerAdapter.getCurrentItem();
                if (discItem.getTrailerStatus() == TrailerStatus.EXISTS_MP4_TRAILER) {
                    loadDiscCoversAndPlay(discItem.getTrailerUrlText());
                }
                else if (discItem.getTrailerStatus() == TrailerStatus.EXISTS_YOUTUBE_TRAILER) {
                    Intent intent = new Intent(getActivity(), PlayYoutubeTrailerActivity.class);
                    intent.putExtra("YoutubeVideoId", discItem.getTrailerUrlText());
                    getActivity().startActivity(intent);
                }
                break;

            case TRAILER:
                Trailer trailer = (Trailer)pagerAdapter.getCurrentItem();

                if (trailer.clipUrls.size() > 0) {
                    String trailerUrl = trailer.clipUrls.get(0);
                    if (!TextUtils.isEmpty(trailerUrl)) {
                        // The cover passed to the player is bigThumb when set, otherwise medium,
                        // otherwise none.
                        if (!TextUtils.isEmpty(trailer.getMediaInfo().bigThumb))
                            playOnDuneBridgeOrHost(trailerUrl, trailer.getMediaInfo().bigThumb);
                        else if (!TextUtils.isEmpty(trailer.getMediaInfo().medium))
                            playOnDuneBridgeOrHost(trailerUrl, trailer.getMediaInfo().medium);
                        else
                            playOnDuneBridgeOrHost(trailerUrl, null);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void loadDiscCoversAndPlay(final String playOptionUrl) {
        // The title id is read on the UI thread before the task starts, because the current page
        // may change while the request runs.
        final String titleId = pagerAdapter.getCurrentItem().getBaseName();

        // Load covers, then try to play
        new AsyncTask<Void, Void, ParsedCommandRequest>() {
            @Override
            protected ParsedCommandRequest doInBackground(final Void[] params) {

                ParsedCommandRequest request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadDiscTitleCovers);

                request.addParameter("titleid", titleId);
                request.execute();

                return request;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(final ParsedCommandRequest request) {
                super.onPostExecute(request);

                if (getActivity() == null)
                    return;

                ((MainBaseActivity)getActivity()).hideProgressDialog();

                if (request.isSuccessful() && request.getResult() != null) {

                    // Play media file
                    String mediumFile = "";
                    // The cover comes from "Medium", else from "MediumFile", else stays empty; the
                    // media URL is played whatever cover was found.
                    if (request.getResult().containsKey("Medium"))
                        mediumFile = (String) request.getResult().get("Medium");
                    else if (request.getResult().containsKey("MediumFile"))
                        mediumFile = (String) request.getResult().get("MediumFile");

                    playOnDuneBridgeOrHost(playOptionUrl, mediumFile);

                } else {
                    // Without server error text a generic connection error is shown.
                    if (TextUtils.isEmpty(request.getErrorText()))
                        new ErrorDialog(getActivity(), getString(R.string.error_connection_failed_prompt));
                    else
                        new ErrorDialog(getActivity(), request.getErrorText());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void startRemotePlayback() {
        if(getActivity() != null)
            ((MainBaseActivity)getActivity()).hideProgressDialog();

        Bundle arguments = new Bundle();
        arguments.putBoolean("has_player_to_select", true);
        // Opens the remote screen with the chosen Dune player preselected by type, name and
        // address; port 0 is passed for Dune.
        arguments.putInt("player_to_select_type", MediaSource.SourceType.DUNE.ordinal());
        arguments.putString("player_to_select_name", selectedDunePlayer.getName());
        arguments.putString("player_to_select_ip", selectedDunePlayer.getAddress());
        arguments.putInt("player_to_select_port", 0);

        ((MainBaseActivity) getActivity()).showScreen(ScreenType.REMOTE, arguments);
    }

    /**
     * Only items with a collection number are looked up, as <number>.mp4 in the
     * downloads dir.
     */
    private boolean hasLocalMp4() {
        if (pagerAdapter.getCurrentItem() == null)
            return false;

        if (pagerAdapter.getCurrentItem().getCollectionNumber() > 0) {
            // Collection number 42 gives moviesPath/42.mp4.
            File mp4File = new File(AppSettings.getInstance().getMoviesPath() + File.separator + String.valueOf(pagerAdapter.getCurrentItem().getCollectionNumber()) + ".mp4");

            if (mp4File.exists()) {
                return true;
            }
        }

        return false;
    }

    private void downloadItem() {
        if (pagerAdapter.getCurrentItem() == null)
            return;

        // Items without a positive collection number cannot be downloaded and are ignored.
        if (pagerAdapter.getCurrentItem().getCollectionNumber() > 0) {

            String hostAddress = AppSettings.getInstance().getAppPreferences().getString("whs_host", "");
            String hostLocalAddress = AppSettings.getInstance().getAppPreferences().getString("whs_local_host", "");

            // A local MP4 plays at once; with no host address configured, the downloaded files are
            // played; otherwise the play options are requested for a download.
            if (hasLocalMp4()) {
                String localFile = AppSettings.getInstance().getMoviesPath() + File.separator + String.valueOf(pagerAdapter.getCurrentItem().getCollectionNumber()) + ".mp4";
                loadDiscCoversAndPlay(localFile);
            }
            else if (TextUtils.isEmpty(hostAddress) && TextUtils.isEmpty(hostLocalAddress))
                playDownloadedFiles();
            else {
                // a download, not a stream
                playMode = false;
                requestPlayOptionsOnWifi();
            }
        }
    }

    private void convertTitle() {
        // Starts without overwriting; ConvertTitleCallback may ask to overwrite and then calls
        // this again with true.
        addTitleToConverter(false);
    }

    private void deleteItem() {
        boolean itemIsDisc = pagerAdapter.getCurrentItem() instanceof DiscItem;
        boolean itemIsMovie = pagerAdapter.getCurrentItem() instanceof MovieItem;
        boolean itemIsSeries = pagerAdapter.getCurrentItem() instanceof SeriesItem;
        boolean itemIsEpisode = pagerAdapter.getCurrentItem() instanceof TvEpisode;

        // Only discs, movies, series and episodes can be deleted.
        if (!itemIsDisc && !itemIsMovie && !itemIsSeries && !itemIsEpisode)
            return;

        ItemKind itemType = ItemKind.UNDEFINED;
        ArrayList<String> itemBarcodes = new ArrayList<>();
        String itemId;
        String itemCollectionId;

        if (itemIsDisc) {
            itemType = ItemKind.DISC;
            DiscItem discItem = (DiscItem)pagerAdapter.getCurrentItem();
            // A disc also sends the ids of its sub items in the barcode list.
            for (DiscItem discData : discItem.getSubItems())
                itemBarcodes.add(discData.getBaseName());
            itemId = pagerAdapter.getCurrentItem().getBaseName();
            itemCollectionId = String.valueOf(pagerAdapter.getCurrentItem().getCollectionNumber());
        }
        else if (itemIsMovie) {
            itemType = ItemKind.MOVIE;
            itemId = pagerAdapter.getCurrentItem().getBaseName();
            itemCollectionId = String.valueOf(pagerAdapter.getCurrentItem().getCollectionNumber());
        }
        else if (itemIsSeries) {
            itemType = ItemKind.TV_SERIES;
            itemId = pagerAdapter.getCurrentItem().getBaseName();
            itemCollectionId = String.valueOf(pagerAdapter.getCurrentItem().getCollectionNumber());
        }
        else if (itemIsEpisode) {
            itemType = ItemKind.TV_SERIES_EPISODE;
            itemId = pagerAdapter.getCurrentItem().getBaseName();
            itemCollectionId = String.valueOf(pagerAdapter.getCurrentItem().getCollectionNumber());
        }
        else {
            itemId = "";
            itemCollectionId = "";
        }

        // Remove collection item or disk title
        PersonalDataManager.getInstance().startDelete(this.getActivity(), itemType, itemId, itemCollectionId, itemBarcodes);
    }

    private void editTitle() {
        // Only discs can be edited; the edit screen gets every field it shows through the
        // arguments.
        if ((!(pagerAdapter.getCurrentItem() instanceof DiscItem)))
            return;

        DiscItem discItem = (DiscItem)pagerAdapter.getCurrentItem();

        // The cover paths may be empty strings when no cover file exists.
        String frontCoverPath = findFrontCoverPath(discItem.getBaseName());
        String backCoverPath = findBackCoverPath(discItem.getBaseName());

        Bundle arguments = new Bundle();
        arguments.putString("item_id", pagerAdapter.getCurrentItem().getBaseName());
        arguments.putInt("collection_number", discItem.getCollectionNumber());
        arguments.putString("group", discItem.getGroupName());
        arguments.putString("title", discItem.getTitle());
        arguments.putString("original_title", discItem.getOriginalTitle());
        arguments.putString("sort_title", discItem.getSortTitle());
        arguments.putString("barcode", discItem.getEan());
        arguments.putString("country", discItem.getCountryName());
        arguments.putLong("running_time", discItem.getRunningTime());
        arguments.putInt("production_year", discItem.getProductionYear());
        arguments.putLong("release_date", discItem.getReleaseDate());
        arguments.putString("aspect_ratio", discItem.getAspectRatio());
        arguments.putString("video_standard", discItem.getVideoStandard());
        arguments.putInt("parental_rating", discItem.getParentalRating());
        // The disc count sent to the editor is the number of credit groups.
        arguments.putInt("discs", discItem.getCreditGroups().size());
        arguments.putString("imdb_id", discItem.getImdbId());
        arguments.putString("description", discItem.getDescription());
        arguments.putString("extra_features", discItem.getExtraFeatures());
        arguments.putString("front_cover_path", frontCoverPath);
        arguments.putString("back_cover_path", backCoverPath);

        ((MainBaseActivity) getActivity()).showScreen(ScreenType.EDIT_TITLE, arguments);
    }

    private String findFrontCoverPath(final String itemId) {
        String frontFileName = "";

        int i;
        // Sizes 2, 1 and 0 are tried in that order, and the first existing front cover is used.
        for (i = 2; i >= 0; i--) {
            frontFileName = AppSettings.getInstance().getCoversPath() + File.separator + itemId + "_" + i + "_front.jpg";
            if (new File(frontFileName).exists() )
                break;
        }
        // The loop ends with i at -1 when no front cover exists, and the result is then empty.
        if (i < 0)
            frontFileName = "";

        String backFileName = AppSettings.getInstance().getCoversPath() + File.separator + itemId + "_" + i + "_back.jpg";
        if (!new File(backFileName).exists() )
            backFileName = "";

        return frontFileName;
    }

    private String findBackCoverPath(final String itemId) {
        String backFileName = "";

        int i;
        // Finds the largest size index at which a front cover exists, so the back cover is taken
        // at that same size.
        for (i = 2; i >= 0; i--) {
            String fileName = AppSettings.getInstance().getCoversPath() + File.separator + itemId + "_" + i + "_front.jpg";
            if (new File(fileName).exists() )
                break;
        }
        backFileName = AppSettings.getInstance().getCoversPath() + File.separator + itemId + "_" + i + "_back.jpg";
        // An empty string is returned when the back cover file does not exist.
        if (!new File(backFileName).exists() )
            backFileName = "";

        return backFileName;
    }

    private void shareOnFacebook() {
        // Needs a current item, since the share type is taken from its kind.
        socialShare.shareOnFacebook(pagerAdapter.getCurrentItem().getCategoryType());
    }

    private void shareOnTwitter() {
        socialShare.shareOnTwitter(pagerAdapter.getCurrentItem().getCategoryType());
    }

    /**
     * Every getter reads the current page's item, so a share describes whatever page is visible
     * when it runs, and the getters need that item to be non-null.
     */
    private class ItemInfoProvider implements SocialShare.MediaInfo {

        @Override
        public String getTitle() {
            return pagerAdapter.getCurrentItem().getTitle();
        }

        @Override
        public String getDescription() {
            return pagerAdapter.getCurrentItem().getDescription();
        }

        @Override
        public String getYear() {
            // -1 marks "no year" and becomes an empty string; series never report a year.
            int productionYear = -1;
            if(pagerAdapter.getCurrentItem() instanceof DiscItem)
                productionYear = ((DiscItem) pagerAdapter.getCurrentItem()).getProductionYear();
            else if(pagerAdapter.getCurrentItem() instanceof MovieItem)
                productionYear = ((MovieItem) pagerAdapter.getCurrentItem()).getProductionYear();
            else if(pagerAdapter.getCurrentItem() instanceof SeriesItem)
                productionYear = -1;

            return productionYear == -1 ? "" : String.valueOf(productionYear);
        }

        @Override
        public String getLanguageCode() {
            String juryItemType = "";
            if(pagerAdapter.getCurrentItem() instanceof DiscItem)
                juryItemType = "";
            else if(pagerAdapter.getCurrentItem() instanceof MovieItem)
                juryItemType = "";
            else if(pagerAdapter.getCurrentItem() instanceof SeriesItem)
                juryItemType = "";

            return juryItemType;
        }

        @Override
        public String getAirDate() {
            String releaseDate = "";
            if(pagerAdapter.getCurrentItem() instanceof SeriesItem)
            {
                SeriesItem seriesItem = (SeriesItem)pagerAdapter.getCurrentItem();
                // firstAired is formatted as an English date such as "January 15, 2010"; a value
                // of zero or less gives an empty string.
                if(seriesItem.getFirstAired() > 0)
                    releaseDate = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(seriesItem.getFirstAired());
            }

            return releaseDate;
        }

        @Override
        public String getSeriesLanguageCode() {
            String tmdbId = "";
            if(pagerAdapter.getCurrentItem() instanceof DiscItem)
                tmdbId = "";
            else if(pagerAdapter.getCurrentItem() instanceof MovieItem)
                tmdbId = "";
            else if(pagerAdapter.getCurrentItem() instanceof SeriesItem)
                tmdbId = "";

            return tmdbId;
        }

        @Override
        public String getItemId() {
            return pagerAdapter.getCurrentItem().getBaseName();
        }

        @Override
        public String getType() {
            String itemType = "";

            return itemType;
        }
    }

    @Override
    public void onResults(ArrayList<HashMap<String, String>> resultPlayOptions) {
        if(getActivity() == null)
            return;

        ((MainBaseActivity)getActivity()).hideProgressDialog();

        // A list of options means the title needs a choice: names are shown, and the chosen number
        // is sent through a second playOnWmc call.
        if(resultPlayOptions != null)
        {
            ArrayList<String> optionNames = new ArrayList<String>();
            playOptionNumbers = new ArrayList<String>();

            for(HashMap<String, String> item : resultPlayOptions)
            {
                optionNames.add(item.get("Name"));
                playOptionNumbers.add(item.get("Number"));
            }

            String[] array = new String[optionNames.size()];
            // toArray returns Object[], so the names are copied into a String array for the
            // dialog.
            System.arraycopy(optionNames.toArray(), 0, array, 0, array.length);

            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.play).
                    setItems(array, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored before the call so that playOnWmc sends the disc command with
                            // this number.
                            pendingDiscId = playOptionNumbers.get(which);
                            playOptionNumbers = null;
                            playOnWmc(selectedWmcPlayer);

                            dialog.cancel();
                        }
                    }).
                    create().show();
        }
        else
        {
            // A null result means playback started; when the setting asks for it, the screen is
            // left and the remote screen opens with this WMC player preselected.
            boolean autoLaunchRemoteControl = AppSettings.getInstance().getPreferences().getBoolean("RemoteOnPlaybackSetting", false);
            if(autoLaunchRemoteControl)
            {
                ((MainBaseActivity)getActivity()).handleFragmentBack(this);

                Bundle arguments = new Bundle();
                arguments.putBoolean("has_player_to_select", true);
                arguments.putInt("player_to_select_type", MediaSource.SourceType.WMC.ordinal());
                arguments.putString("player_to_select_name", selectedWmcPlayer.getName());
                arguments.putString("player_to_select_ip", selectedWmcPlayer.getAddress());
                arguments.putInt("player_to_select_port", selectedWmcPlayer.getPort());
                ((MainBaseActivity) this.getActivity()).showScreen(ScreenType.REMOTE, arguments);
            }
        }
    }

    private void playOnWmc(LabelEntry playerItem) {
        ((MainBaseActivity)getActivity()).showWaitDialog();

        HashMap<String, String> params = new HashMap<String, String>();

        // Replies come back to this fragment through onResults.
        WmcClient client = new WmcClient(getActivity().getApplicationContext(), this);

        String ip = playerItem.getAddress();
        String port = String.valueOf(playerItem.getPort());

        params.put("ip", ip);
        params.put("port", port);
        params.put("webserviceid", pagerAdapter.getCurrentItem().getBaseName());

        // A pending disc number sends the disc command and is used only once; otherwise the
        // command depends on the item kind.
        if(pendingDiscId != null)
        {
            params.put("command", "playmymoviesdisc");
            params.put("discid", pendingDiscId);

            pendingDiscId = null;
        }
        else if(pagerAdapter.getCurrentItem().getCategoryType() == ItemKind.MOVIE)
            params.put("command", "playmymoviesmovie");
        else if(pagerAdapter.getCurrentItem().getCategoryType() == ItemKind.TV_SERIES_EPISODE)
            params.put("command", "playmymoviesepisode");
        else
            params.put("command", "playmymoviestitle");

        client.requestAsync(params);
    }

    private void onPlayOptionClicked(Object closure) {
        // The closure is the tag set on the tapped play option: a LabelEntry for WMC, or a
        // FileInfo for Dune or XBMC players.
        if(closure instanceof LabelEntry)
        {
            // play on wmc
            selectedWmcPlayer = (LabelEntry)closure;

            playOnWmc(selectedWmcPlayer);
        }
        else if(closure instanceof FileInfo)
        {
            String collectionName;
            // Dune paths are kept per collection: movie items for movies, disc items for every
            // other kind.
            if(pagerAdapter.getCurrentItem().getCategoryType() == ItemKind.MOVIE)
                collectionName = "movie_items";
            else
                collectionName = "disc_items";

            FileInfo fileInfoClosure = (FileInfo)closure;
            if(fileInfoClosure.getSourceType() == MediaSource.SourceType.DUNE)
            {
                selectedDunePlayer = fileInfoClosure;
                if(selectedDunePlayer.isBridge())
                {
                    // The title must have a Dune path stored before the player is contacted;
                    // otherwise the user is told how to set one.
                    if(MovieDatabase.getInstance().getDunePaths(collectionName, pagerAdapter.getCurrentItem().getBaseName()).size() == 0)
                    {
                        new ErrorDialog(
                                getActivity(),
                                getString(R.string.playback_path_promt),
                                getString(R.string.playback_path_title)
                        );
                    }
                    else
                        requestDunePlayerStatus(selectedDunePlayer);
                }
                else
                {
                    if(MovieDatabase.getInstance().getDunePaths(collectionName, pagerAdapter.getCurrentItem().getBaseName()).size() == 0)
                    {
                        new ErrorDialog(
                                getActivity(),
                                getString(R.string.playback_path_promt),
                                getString(R.string.playback_path_title)
                        );
                    }
                    else
                        requestDunePlayerStatus(selectedDunePlayer);
                }
            }
            else if(fileInfoClosure.getSourceType() == MediaSource.SourceType.XBMC)
            {
                selectedXbmcPlayer = fileInfoClosure;

                // XBMC needs at least one stored path for the disc before it is connected to.
                if(MovieDatabase.getInstance().getDiscXbmcPaths(pagerAdapter.getCurrentItem().getBaseName()).size() == 0)
                {
                    new ErrorDialog(
                            getActivity(),
                            getString(R.string.playback_path_promt),
                            getString(R.string.playback_path_title)
                    );
                }
                else
                    connectToPlayer(selectedXbmcPlayer);
            }
        }
    }

    private void connectToPlayer(FileInfo playerItem) {
        ((MainBaseActivity)getActivity()).showWaitDialog();

        // Becomes the default player, which the credential retry in getControlManager also uses.
        ServerTracker.defaultPlayer = playerItem;
        ClientFactory.resetClient(playerItem);
        getControlManager().ping(new DataResponse<String>() {

            @Override
            public void run() {
                // Only a "pong" reply continues to the playback options; any other reply just
                // hides the progress dialog.
                if ("pong".equals(value))
                    selectPlaybackOption();
                else
                    ((MainBaseActivity)getActivity()).hideProgressDialog();
            }
        }, getActivity());
    }

    private void playOnXbmc(HashMap<String, String> item) {
        String type = item.get("type");
        String path = item.get("path");

        // An option without a type cannot be played, and the flow stops quietly.
        if(type == null || type.equalsIgnoreCase(""))
        {
            ((MainBaseActivity) this.getActivity()).hideProgressDialog();
            return;
        }

        // Folders and files are played through the controller; on success the remote screen can
        // open with the XBMC player preselected.
        if(type.equalsIgnoreCase("Folder") || type.equalsIgnoreCase("File"))
        {
            getControlManager().playFile(new DataResponse<Boolean>() {
                @Override
                public void run() {
                    ((MainBaseActivity) getActivity()).hideProgressDialog();

                    if (value) {
                        boolean autoLaunchRemoteControl = AppSettings.getInstance().getPreferences().getBoolean("RemoteOnPlaybackSetting", false);
                        if (autoLaunchRemoteControl) {
                            ((MainBaseActivity) getActivity()).handleFragmentBack(CollectionItemDetailsFragment.this);

                            Bundle arguments = new Bundle();
                            arguments.putBoolean("has_player_to_select", true);
                            arguments.putInt("player_to_select_type", MediaSource.SourceType.XBMC.ordinal());
                            arguments.putString("player_to_select_name", selectedXbmcPlayer.getName());
                            arguments.putString("player_to_select_ip", selectedXbmcPlayer.getAddress());
                            arguments.putInt("player_to_select_port", 0);

                            ((MainBaseActivity) getActivity()).showScreen(ScreenType.REMOTE, arguments);
                        }
                    }
                }
            }, path, 1, getActivity().getApplicationContext());
        }
        else if(type.equalsIgnoreCase("Offline"))
        {
            new ErrorDialog(
                    getActivity(),
                    getString(R.string.dune_play_offline_promt),
                    ""
            );

            ((MainBaseActivity)getActivity()).hideProgressDialog();
        }
        else if(type.equalsIgnoreCase("RS232Changer") ||
                type.equalsIgnoreCase("FireWireChanger") ||
                type.equalsIgnoreCase("FolderContent")
                )
        {
            new ErrorDialog(
                    getActivity(),
                    getString(R.string.xbmc_play_unsupported_promt),
                    getString(R.string.xbmc_play_unsupported_title)
            );

            ((MainBaseActivity)getActivity()).hideProgressDialog();
        }
        else
        {
            ((MainBaseActivity)getActivity()).hideProgressDialog();
        }
    }

    private void requestDunePlayerStatus(final FileInfo item) {
        ((MainBaseActivity)getActivity()).showWaitDialog();

        // The queue talks to the player's address; a bridge is asked through a bridge command
        // naming the device, and a direct player gets a plain status command.
        getRemoteClient().setHost(item.getAddress());

        HashMap<String, String> args = null;
        if(item.isBridge())
        {
            args = new HashMap<String, String>(3);
            args.put("command", "sendremotebridgedevicecommand");
            args.put("commandstring", "cmd=status");
            args.put("device", item.getName());
        }
        else
        {
            args = new HashMap<String, String>(1);
            args.put("cmd", "status");
        }

        getRemoteClient().enqueue(args);
    }

    private RequestQueue getRemoteClient()
    {
        if(remoteClient == null)
        {
            remoteClient = new RequestQueue(getActivity(), new RequestQueue.ResponseListener() {
                @Override
                public void onError(RequestQueue.QueuedRequest running, String error) {
                    if(getActivity() != null)
                        ((MainBaseActivity)getActivity()).hideProgressDialog();

                    if(error != null)
                        new ErrorDialog(getActivity(), error);
                }

                @Override
                public void onResponse(RequestQueue.QueuedRequest running) {

                    // The status reply continues to choosing a path; every other successful reply
                    // means a launch command went through.
                    if("status".equals(running.command))
                        selectPlaybackItem();
                    else
                        startRemotePlayback();
                }
            });
        }

        return remoteClient;
    }

    private void selectPlaybackItem() {
        String collectionName;
        // Reads the same collection as onPlayOptionClicked, which checked that at least one path
        // exists before any request was sent.
        if(pagerAdapter.getCurrentItem().getCategoryType() == ItemKind.MOVIE)
            collectionName = "movie_items";
        else
            collectionName = "disc_items";
        final ArrayList<HashMap<String, String>> options = MovieDatabase.getInstance().getDunePaths(collectionName, pagerAdapter.getCurrentItem().getBaseName());

        // With more than one path the user picks one; with exactly one it plays at once.
        if(options.size() > 1) {
            if(getActivity() != null)
                ((MainBaseActivity)getActivity()).hideProgressDialog();

            ArrayList<String> optionNames = new ArrayList<String>();
            for(HashMap<String, String> item : options)
                optionNames.add(item.get("name"));

            String[] array = new String[optionNames.size()];
            System.arraycopy(optionNames.toArray(), 0, array, 0, array.length);

            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.select_play_option).
                    setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // true tells playOnDunePlayer to show the wait dialog again, because
                            // it was hidden for the choice.
                            playOnDunePlayer(selectedDunePlayer, options.get(which), true);

                            dialog.cancel();
                        }
                    }).
                    create().show();
        }
        else
            playOnDunePlayer(selectedDunePlayer, options.get(0), false);
    }

    private void selectPlaybackOption() {
        // onPlayOptionClicked checked that this list is not empty, so get(0) has an entry.
        final ArrayList<HashMap<String, String>> playOptions = MovieDatabase.getInstance().getDiscXbmcPaths(pagerAdapter.getCurrentItem().getBaseName());

        if(playOptions.size() > 1)
        {
            ((MainBaseActivity)getActivity()).hideProgressDialog();

            ArrayList<String> optionNames = new ArrayList<String>();

            for(HashMap<String, String> item : playOptions)
                optionNames.add(item.get("name"));

            String[] array = new String[optionNames.size()];
            System.arraycopy(optionNames.toArray(), 0, array, 0, array.length);

            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.select_play_option).
                    setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainBaseActivity)getActivity()).showWaitDialog();
                            playOnXbmc(playOptions.get(which));

                            dialog.cancel();
                        }
                    }).
                    create().show();
        }
        else
        {
            playOnXbmc(playOptions.get(0));
        }
    }

    private void playOnDunePlayer(FileInfo item, HashMap<String, String> playOption, boolean playOptionSelected) {
        String playOptionType = playOption.get("type");

        if(playOptionType == null || playOptionType.equalsIgnoreCase(""))
        {
            if(getActivity() != null)
                ((MainBaseActivity)getActivity()).hideProgressDialog();

            return;
        }

        String dunePlayMethod = null;
        // dvd, bluray and file options are launched by media URL; every other type ends in a
        // message.
        if(playOptionType.equalsIgnoreCase("dvd") ||
           playOptionType.equalsIgnoreCase("bluray") ||
           playOptionType.equalsIgnoreCase("file")
           )
            dunePlayMethod = "launch_media_url";

        if(dunePlayMethod != null)
        {
            if(playOptionSelected && getActivity() != null)
                ((MainBaseActivity)getActivity()).showWaitDialog();

            HashMap<String, String> args = null;
            if(item.isBridge())
            {
                args = new HashMap<String, String>(5);
                args.put("command", "sendremotebridgedevicecommand");
                args.put("commandstring", "cmd=" + dunePlayMethod + "&media_url=" + playOption.get("path"));
                args.put("device", item.getName());
                args.put("titleid", pagerAdapter.getCurrentItem().getBaseName());
                args.put("playoption", playOption.get("name"));
            }
            else
            {
                args = new HashMap<String, String>(2);
                args.put("cmd", dunePlayMethod);
                args.put("media_url", playOption.get("path"));
            }

            getRemoteClient().enqueue(args);
        }
        else
        {
            if(getActivity() != null)
                ((MainBaseActivity)getActivity()).hideProgressDialog();

            // Each type that cannot be launched shows its own message; an unlisted type only hides
            // the progress dialog.
            if(playOptionType.equalsIgnoreCase("hddvd"))
            {
                new ErrorDialog(
                        getActivity(),
                        getString(R.string.dune_play_hddvd_promt),
                        ""
                );
            }
            else if(playOptionType.equalsIgnoreCase("offline"))
            {
                new ErrorDialog(
                        getActivity(),
                        getString(R.string.dune_play_offline_promt),
                        ""
                );
            }
            else if(playOptionType.equalsIgnoreCase("unknown"))
            {
                new ErrorDialog(
                        getActivity(),
                        getString(R.string.dune_play_unknown_promt),
                        getString(R.string.dune_play_unknown_title)
                );
            }
            else if(playOptionType.equalsIgnoreCase("unsupported"))
            {
                new ErrorDialog(
                        getActivity(),
                        getString(R.string.dune_play_unsupported_promt),
                        getString(R.string.dune_play_unsupported_title)
                );
            }
        }
    }

    @Override
    public void itemSelected(MediaItem item) {
        if(pagerAdapter == null)
            return;

        // Pages that are not visible also report selection, and those reports must not change the
        // menu.
        if(!item.equals(pagerAdapter.getCurrentItem()))
            return;

        updateMenu(item, optionsMenu);

        if(contentListener != null)
            contentListener.onCurrentItemUpdated(item);
    }

    @Override
    public void itemUpdated(MediaItem item) {
        itemSelected(item);
    }

    @Override
    public void openUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getActivity().startActivity(intent);
    }

    @Override
    public void discSelected(final DiscItem item) {
        // Loads every episode of the disc's series, keeps those on this disc and opens them as a
        // list without buttons.
        new AsyncTask<Void, Void, ParsedCommandRequest>() {
            @Override
            protected ParsedCommandRequest doInBackground(final Void[] params) {

                ParsedCommandRequest request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.GetUserTVSeriesEpisodesWithTitles);

                request.addParameter("seriesid", item.getSeriesId());

                request.execute();

                if (!request.isSuccessful()) {
                }

                return request;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity)getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(final ParsedCommandRequest request) {
                super.onPostExecute(request);

                if (getActivity() == null)
                    return;

                ((MainBaseActivity)getActivity()).hideProgressDialog();

                if (request.isSuccessful()) {

                    ParsedCommandRequest.ListParser listParser = (ParsedCommandRequest.ListParser)request.getParser();
                    ArrayList<TvEpisode> episodes = listParser.parseList(request.getResponse());

                    ArrayList<TvEpisode> seasonEpisodes = filterEpisodesByDisc(item, episodes);

                    Bundle arguments = new Bundle();
                    arguments.putString("serie_item_id", item.getSeriesId());
                    arguments.putSerializable("EPISODES", seasonEpisodes);
                    arguments.putBoolean("hide_show_all_button", true);
                    arguments.putBoolean("HIDE_BUTTONS_IN_LIST_ITEMS", true);

                    ((MainBaseActivity) getActivity()).showScreen(ScreenType.MOVIE_DETAILS_EPISODES_LIST, arguments);
                } else {
                    if (TextUtils.isEmpty(request.getErrorText()))
                        new ErrorDialog(getActivity(), getString(R.string.error_connection_failed_prompt));
                    else
                        new ErrorDialog(getActivity(), request.getErrorText());
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private ArrayList<TvEpisode> filterEpisodesByDisc(final DiscItem discItem, final ArrayList<TvEpisode> episodes) {
        // An episode is kept when it matches a Bounds entry of any credit group, with its season
        // number compared to the entry's end and its episode number to its start; each episode is
        // added at most once.
        ArrayList<TvEpisode> results = new ArrayList<>();

        for (TvEpisode episode : episodes) {
            for (Map.Entry<Integer, ViewState> viewState : discItem.getCreditGroups().entrySet()) {
                boolean found = false;

                for (ViewState.Bounds bounds : viewState.getValue().getItems()) {
                    if (episode.seasonNumber == bounds.getEnd() && episode.episodeNumber == bounds.getStart()) {
                        results.add(episode);
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }
        }

        return results;
    }

    @Override
    public void seriesLanguageSelected(final SeriesItem seriesItem, final Language language) {
        // The change waits for the database refresh below and runs from onFlags.
        pendingAction = new ItemDetailsLoader.Callback() {
            @Override
            public void run() {
                changeTvSeriesLanguage(seriesItem, language);
            }
        };

        if(getActivity() != null)
        {
            // The refresh checks for updates with covers shown, ratings hidden and full rather
            // than compact data.
            DisplayOptions downloadOptions = new DisplayOptions();

            downloadOptions.showCovers = true;
            downloadOptions.showRatings = false;
            downloadOptions.checkForUpdates = true;
            downloadOptions.compact = false;

            MovieDatabase.getInstance().refresh(this.getActivity(), downloadOptions);
        }
    }

    @Override
    public void seriesCountrySelected(final SeriesItem seriesItem, final Country country) {
        // Same deferral as seriesLanguageSelected, for the series country.
        pendingAction = new ItemDetailsLoader.Callback() {
            @Override
            public void run() {
                changeTvSeriesCountry(seriesItem, country);
            }
        };

        if(getActivity() != null)
        {
            DisplayOptions downloadOptions = new DisplayOptions();

            downloadOptions.showCovers = true;
            downloadOptions.showRatings = false;
            downloadOptions.checkForUpdates = true;
            downloadOptions.compact = false;

            MovieDatabase.getInstance().refresh(this.getActivity(), downloadOptions);
        }
    }

    @Override
    public void movieLanguageSelected(final MovieItem movie, final Language language) {
        // Same deferral, for the movie language.
        pendingAction = new ItemDetailsLoader.Callback() {
            @Override
            public void run() {
                changeMovieLanguage(movie, language);
            }
        };

        if(getActivity() != null)
        {
            DisplayOptions downloadOptions = new DisplayOptions();

            downloadOptions.showCovers = true;
            downloadOptions.showRatings = false;
            downloadOptions.checkForUpdates = true;
            downloadOptions.compact = false;

            MovieDatabase.getInstance().refresh(getActivity(), downloadOptions);
        }
    }

    @Override
    public void movieCountrySelected(final MovieItem movie, final Country country) {
        // Same deferral, for the movie country.
        pendingAction = new ItemDetailsLoader.Callback() {
            @Override
            public void run() {
                changeMovieCountry(movie, country);
            }
        };

        if(getActivity() != null)
        {
            DisplayOptions downloadOptions = new DisplayOptions();

            downloadOptions.showCovers = true;
            downloadOptions.showRatings = false;
            downloadOptions.checkForUpdates = true;
            downloadOptions.compact = false;

            MovieDatabase.getInstance().refresh(getActivity(), downloadOptions);
        }
    }

    private void changeMovieCountry(final MediaItem item, final Country country) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            // The request writes its error text into this buffer, and an empty buffer after the
            // request means success.
            private final StringBuffer error = new StringBuffer();

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> args = new HashMap<>();
                args.put("movieid", item.getBaseName());
                args.put("country", country.name);
                return parser.requestMap(ResponseParser.Command.CommandChangeMovieCountry, args, error);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                super.onPostExecute(result);
                if (getActivity() == null)
                    return;

                ((MainBaseActivity) getActivity()).hideProgressDialog();
                if (!TextUtils.isEmpty(error.toString())) {
                    new ErrorDialog(getActivity(), error.toString());
                    return;
                }
                // A successful change starts a sync so that the page shows the changed data.
                MovieDatabase.getInstance().startSync(getActivity());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void changeMovieLanguage(final MediaItem item, final Language language) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            // As in changeMovieCountry, a non-empty buffer after the request means it failed.
            private final StringBuffer error = new StringBuffer();

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> args = new HashMap<>();
                args.put("movieid", item.getBaseName());
                args.put("languagecode", language.code);
                return parser.requestMap(ResponseParser.Command.CommandChangeMovieLanguage, args, error);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                super.onPostExecute(result);
                if (getActivity() == null)
                    return;

                ((MainBaseActivity) getActivity()).hideProgressDialog();
                if (!TextUtils.isEmpty(error.toString())) {
                    new ErrorDialog(getActivity(), error.toString());
                    return;
                }
                MovieDatabase.getInstance().startSync(getActivity());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void changeTvSeriesCountry(final SeriesItem seriesItem, final Country country) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            // Same pattern for the series country.
            private final StringBuffer error = new StringBuffer();

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> args = new HashMap<>();
                args.put("seriesid", seriesItem.getBaseName());
                args.put("country", country.name);
                return parser.requestMap(ResponseParser.Command.CommandChangeTVSeriesCountry, args, error);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                super.onPostExecute(result);
                if (getActivity() == null)
                    return;

                ((MainBaseActivity) getActivity()).hideProgressDialog();
                if (!TextUtils.isEmpty(error.toString())) {
                    new ErrorDialog(getActivity(), error.toString());
                    return;
                }
                MovieDatabase.getInstance().startSync(getActivity());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void changeTvSeriesLanguage(final SeriesItem seriesItem, final Language language) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            // Same pattern for the series language.
            private final StringBuffer error = new StringBuffer();

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> args = new HashMap<>();
                args.put("seriesid", seriesItem.getBaseName());
                args.put("languagecode", language.code);
                return parser.requestMap(ResponseParser.Command.CommandChangeTVSeriesLanguage, args, error);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                super.onPostExecute(result);
                if (getActivity() == null)
                    return;

                ((MainBaseActivity) getActivity()).hideProgressDialog();
                if (!TextUtils.isEmpty(error.toString())) {
                    new ErrorDialog(getActivity(), error.toString());
                    return;
                }
                MovieDatabase.getInstance().startSync(getActivity());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onFinished(boolean error) {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                // Shows a wait dialog in full screen mode while the work that just finished is
                // followed by a sync.
                if(!getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
                    ((MainBaseActivity)getActivity()).showWaitDialog();
            }
        });
    }

    @Override
    public void onSyncFailed(String error) {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                if(!getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
                    ((MainBaseActivity)getActivity()).hideProgressDialog();
            }
        });
    }

    @Override
    public void playRequested(MediaItem item) {
        SharedPreferences preferences = AppSettings.getInstance().getPreferences();
        boolean hasDownloads = false;
        boolean remoteEnabled = preferences.getBoolean("key_remote_enable", false);
        // A host counts as available when either the remote or the local host address is set.
        boolean hostAvailable = !(TextUtils.isEmpty(AppSettings.getInstance().getAppPreferences().getString("whs_host", ""))
                && TextUtils.isEmpty(AppSettings.getInstance().getAppPreferences().getString("whs_local_host", "")));
        if (item.getFiles().size() > 0 || item.getLocalFiles().size() > 0)
            hasDownloads = true;

        // A trailer with a single clip plays at once; with more clips the dialog lists them.
        if (pagerAdapter.getCurrentItem().getCategoryType() == ItemKind.TRAILER) {
            if (((Trailer) pagerAdapter.getCurrentItem()).clipCount == 1)
                playTrailer();
            else
                showPlayDialog();
        } else if (!remoteEnabled && !hostAvailable && !hasDownloads) {
            playTrailer();
        } else {
            showPlayDialog();
        }
    }

    @Override
    public void refreshRequested() {
        // Reloads every page that is currently instantiated, not only the visible one.
        if (pagerAdapter != null)
            pagerAdapter.reloadAllPages();
    }

    @Override
    public void itemDeleted(MediaItem item) {
        // Deleting a disc offers to contribute it as a global item.
        if (item.getCategoryType() == ItemKind.DISC)
            confirmMakeGlobal((DiscItem) item);
    }

    private void confirmMakeGlobal(final DiscItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.make_personal_item_global);
        builder.setMessage(String.format(getString(R.string.dialog_message_confirm_contribute_personal_item), item.getTitle()));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming leads to the question of whether to add a message.
                askContributeUserMessage(item);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void askContributeUserMessage(final DiscItem item) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contribute_covers_dialog_user_message_title)
                .setMessage(R.string.contribute_covers_dialog_user_message_message)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.yes), new ContributeMessageClickListener(item))
                .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Declining the message still contributes the disc, with an empty message.
                        contributeDiscTitle(item, "");
                    }
                }).create().show();
    }

    /**
     * Asks for the message text, then contributes the disc with it.
     */
    private class ContributeMessageClickListener implements DialogInterface.OnClickListener {
        private final DiscItem item;

        ContributeMessageClickListener(DiscItem item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // let the user type a message to send along with the contribution
            final EditText messageInput = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.contribute_covers_dialog_user_message_title)
                    .setView(messageInput)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inputDialog, int button) {
                            contributeDiscTitle(item, messageInput.getText().toString());
                        }
                    }).create().show();
        }
    }

    void contributeDiscTitle(final DiscItem item, final String userMessage) {
        new AsyncTask<Void, Void, ParsedCommandRequest>() {
            private boolean uploadFailed = false;

            @Override
            protected ParsedCommandRequest doInBackground(Void... params) {
                // The disc is written as XML and uploaded under a random file name; a non-empty
                // return value from the upload counts as failure and skips the contribute request.
                String xmlContent = DataLoader.buildDiscXml(item);
                String fileName = UUID.randomUUID().toString();
                if (!TextUtils.isEmpty(ServerApi.uploadFileContent(fileName, xmlContent))) {
                    uploadFailed = true;
                    return null;
                }

                ParsedCommandRequest request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.ContributeDiscTitleData);
                // The contribute request refers to the uploaded file by the same name.
                request.addParameter("xmlfile", fileName);
                request.addParameter("titleid", item.getBaseName());
                request.addParameter("barcode", item.getEan());
                request.addParameter("country", item.getCountryName());
                request.addParameter("usermessage", userMessage);
                request.execute();

                if (!request.isSuccessful()) {
                }

                return request;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(ParsedCommandRequest request) {
                super.onPostExecute(request);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                    // A successful request ends silently and a failed one shows the server's text;
                    // an upload failure or missing request shows a connection error.
                    if (!uploadFailed && request != null) {
                        if (!request.isSuccessful())
                            new ErrorDialog(getActivity(), request.getErrorText());
                        return;
                    }
                    new ErrorDialog(getActivity(), getActivity().getString(R.string.error_connection_failed_prompt));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void askCoverSize(final MediaItem item, final ImageType imageType) {
        // The full screen button downloads the medium image and the zoomable button downloads the
        // full size image.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cover_type_title)
                .setMessage(R.string.cover_type_prompt)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.full_screen), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        downloadCoverAndOpen(item, imageType, ImageSize.MEDIUM);
                    }
                })
                .setNegativeButton(getString(R.string.zoomable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        downloadCoverAndOpen(item, imageType, ImageSize.FULL_SIZE);
                    }
                }).create().show();
    }

    private void downloadCoverAndOpen(final MediaItem item, final ImageType imageType, final ImageSize imageSize) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                StringBuffer error = new StringBuffer();
                // Image URLs are loaded onto the item first, and an error stops the download.
                DataLoader.loadItemImages(item, error);
                if (error.length() > 0)
                    return error.toString();

                boolean downloaded = false;
                // An item without a URL for this type and size, or a failed download, reports a
                // connection error; an empty string means success.
                if (item.hasAttribute(imageType, imageSize)) {
                    String imagePath = AppSettings.getInstance().getCoversPath() + File.separator + item.getBaseName() + "_" + imageSize.value + "_" + imageType.value + ".jpg";
                    downloaded = CoverBitmaps.downloadFile(item.getAttribute(imageType, imageSize), imagePath);
                }
                if (!downloaded)
                    return ServerRequest.connectionFailedMessage;

                return "";
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                    if (!TextUtils.isEmpty(error))
                        new ErrorDialog(getActivity(), error);
                    else
                        openCoverViewer(item, imageType, imageSize);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void openCoverViewer(final MediaItem item, final ImageType imageType, final ImageSize imageSize) {
        // Only items from the database or from a parameters map may swipe through the whole
        // collection, and the arguments can turn swiping off.
        boolean notLocalItem = item.getType() != DataSource.DB && item.getType() != DataSource.PARAMETERS_MAP;
        boolean swipeThroughCollection = !notLocalItem && getArguments().getBoolean("ALLOW_SWIPE_COVERS", true);

        if (swipeThroughCollection) {
            new AsyncTask<Void, Void, ArrayList<String>>() {
                @Override
                protected ArrayList<String> doInBackground(Void... params) {
                    ArrayList<String> itemIds = new ArrayList<>();
                    Cursor cursor = MovieDatabase.getInstance().queryAllDiscItems();
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            int idColumn = cursor.getColumnIndex("_id");
                            int isLocalColumn = cursor.getColumnIndex("is_local");
                            int localIdColumn = cursor.getColumnIndex("local_id");
                            // Personal items are listed under their local id instead of their row
                            // id.
                            if ("1".equals(cursor.getString(isLocalColumn)))
                                idColumn = localIdColumn;
                            itemIds.add(cursor.getString(idColumn));
                        }
                        cursor.close();
                    }
                    return itemIds;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    ((MainBaseActivity) getActivity()).showWaitDialog();
                }

                @Override
                protected void onPostExecute(ArrayList<String> itemIds) {
                    super.onPostExecute(itemIds);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((MainBaseActivity) getActivity()).hideProgressDialog();
                        Intent intent = new Intent(getActivity(), FullCoverPagerActivity.class);
                        intent.putExtra("INITIAL_ITEM_ID", item.getBaseName());
                        intent.putExtra("INITIAL_ITEM_GRAPHICS_TYPE", imageType);
                        intent.putExtra("INITIAL_ITEM_GRAPHICS_SIZE", imageSize);
                        intent.putExtra("ITEM_LIST", itemIds);
                        // Started with code 11, so the cover viewer's result scrolls the pager to
                        // the item it ended on.
                        startActivityForResult(intent, 11);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            // Without swiping the viewer gets a list holding only this item, plus its collection
            // type.
            ArrayList<String> itemIds = new ArrayList<>();
            itemIds.add(item.getBaseName());
            Intent intent = new Intent(getActivity(), FullCoverPagerActivity.class);
            intent.putExtra("INITIAL_ITEM_ID", item.getBaseName());
            intent.putExtra("INITIAL_ITEM_COLLECTION_TYPE", item.getCategoryType());
            intent.putExtra("INITIAL_ITEM_GRAPHICS_TYPE", imageType);
            intent.putExtra("INITIAL_ITEM_GRAPHICS_SIZE", imageSize);
            intent.putExtra("ITEM_LIST", itemIds);
            startActivityForResult(intent, 11);
        }
    }

    private void showPlayDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.play_dialog, null);
        RelativeLayout onDeviceSeparator = (RelativeLayout) view.findViewById(R.id.on_this_device_separator);
        RelativeLayout remoteSeparator = (RelativeLayout) view.findViewById(R.id.remote_separator);
        RelativeLayout onDeviceContent = (RelativeLayout) view.findViewById(R.id.on_this_device_content);
        LinearLayout remoteContent = (LinearLayout) view.findViewById(R.id.remote_content);
        RelativeLayout chromecastSeparator = (RelativeLayout) view.findViewById(R.id.chromecast_separator);
        RelativeLayout chromecastContent = (RelativeLayout) view.findViewById(R.id.chromecast_content);

        View.OnClickListener optionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option is recognised by its label text; labels that match no fixed option
                // fall through to the view's tag, a clip URL for trailers or a player otherwise.
                String text = ((TextView) v.findViewById(com.facebook.R.id.text)).getText().toString();
                if (text.equals(getString(R.string.play_downloaded))) {
                    // The first local file plays when one exists; otherwise the downloaded files
                    // are offered.
                    boolean hasLocalFile = pagerAdapter.getCurrentItem().getLocalFiles().size() > 0;
                    String localFile = hasLocalFile ? (String) pagerAdapter.getCurrentItem().getLocalFiles().get(0) : "";
                    if (hasLocalFile)
                        loadDiscCoversAndPlay(localFile);
                    else
                        playDownloadedFiles();
                } else if (text.equals(getString(R.string.play_directly))) {
                    playStream(false);
                } else if (text.equals(getString(R.string.play_title))) {
                    playStream(true);
                } else if (text.equals(getString(R.string.play_trailer))) {
                    // The trailer label also exists in the second row, where it does nothing.
                    if (((View) v.getParent()).getId() != R.id.chromecast_content)
                        playTrailer();
                } else if (text.equals(getString(R.string.menu_Add))) {
                    ((MainBaseActivity) getActivity()).navigateTo(ScreenType.REMOTE_SETTINGS);
                } else if (pagerAdapter.getCurrentItem() instanceof Trailer) {
                    MediaItem trailer = pagerAdapter.getCurrentItem();
                    if (!TextUtils.isEmpty(trailer.getMediaInfo().bigThumb))
                        playOnDuneBridgeOrHost((String) v.getTag(), trailer.getMediaInfo().bigThumb);
                    else if (!TextUtils.isEmpty(trailer.getMediaInfo().medium))
                        playOnDuneBridgeOrHost((String) v.getTag(), trailer.getMediaInfo().medium);
                    else
                        playOnDuneBridgeOrHost((String) v.getTag(), null);
                } else {
                    onPlayOptionClicked(v.getTag());
                }
                playDialog.dismiss();
            }
        };

        List<MediaItem.PlayOption> playOptions = pagerAdapter.getCurrentItem().getPlayOptions();
        if (playOptions.contains(MediaItem.PlayOption.DOWNLOADED))
            addToRow(createPlayOption(R.drawable.play_logo, R.string.play_downloaded, optionListener), onDeviceContent);
        if (playOptions.contains(MediaItem.PlayOption.DIRECT))
            addToRow(createPlayOption(R.drawable.play_logo, R.string.play_directly, optionListener), onDeviceContent);
        if (playOptions.contains(MediaItem.PlayOption.TRAILER))
            addToRow(createPlayOption(R.drawable.play_trailer_logo, R.string.play_trailer, optionListener), onDeviceContent);
        if (playOptions.contains(MediaItem.PlayOption.TRAILER_CLIPS)) {
            Trailer trailer = (Trailer) pagerAdapter.getCurrentItem();
            // At most the first three trailer clips are offered, each tagged with its URL.
            for (int i = 0; i < trailer.clipUrls.size() && i < 3; i++)
                addToRow(createPlayOption(R.drawable.play_trailer_logo, trailer.clipNames.get(i), trailer.clipUrls.get(i), optionListener), onDeviceContent);
        }

        // A section separator is shown only when its section got at least one option.
        onDeviceSeparator.setVisibility(onDeviceContent.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        chromecastSeparator.setVisibility(chromecastContent.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        // The remote rows are built by createRemotePlayerRows, and its last row is added here.
        if (playOptions.contains(MediaItem.PlayOption.ADD_REMOTE_PLAYER))
            remoteContent.addView(createRemotePlayerRows(remoteContent, optionListener));
        remoteSeparator.setVisibility(remoteContent.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        // The window features must be requested before content is set, which is why they are
        // applied only when the dialog is first created.
        if (playDialog == null) {
            playDialog = new Dialog(getActivity());
            Window window = playDialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        view.setBackgroundResource(R.drawable.lightbox_bg);
        playDialog.setContentView(view);
        if (!playDialog.isShowing())
            playDialog.show();
    }

    private boolean playDownloadedFiles() {
        int fileCount = pagerAdapter.getCurrentItem().getFiles().size();
        // With several downloaded files the user picks by option number; for example "abc(2).mp4"
        // is listed as "2", the text between the last parentheses, matching how
        // PlayOptionsCallback names downloads.
        if (fileCount > 1) {
            String[] optionNames = new String[pagerAdapter.getCurrentItem().getFiles().size()];
            for (int i = 0; i < pagerAdapter.getCurrentItem().getFiles().size(); i++) {
                String fileName = (String) pagerAdapter.getCurrentItem().getFiles().get(i);
                // the play option name is kept between the last parentheses of the file name
                optionNames[i] = fileName.substring(fileName.lastIndexOf('(') + 1, fileName.lastIndexOf(')'));
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.play_downloaded)
                    .setItems(optionNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadDiscCoversAndPlay(AppSettings.getInstance().getMoviesPath() + File.separator
                                    + (String) pagerAdapter.getCurrentItem().getFiles().get(which));
                            dialog.cancel();
                        }
                    }).create().show();
            return true;
        }
        // A single file plays at once; false means there was nothing to play.
        if (pagerAdapter.getCurrentItem().getFiles().size() == 1) {
            loadDiscCoversAndPlay(AppSettings.getInstance().getMoviesPath() + File.separator
                    + (String) pagerAdapter.getCurrentItem().getFiles().get(0));
            return true;
        }
        return false;
    }

    private void requestPlayOptionsOnWifi() {
        ((MainBaseActivity) getActivity()).showWaitDialog();
        // The network check depends on playMode, so streaming and downloading can need different
        // connections; failure shows the Wi-Fi message and stops.
        if (!ServerApi.isNetworkAvailable(getActivity(), playMode)) {
            new ErrorDialog(getActivity(), getString(R.string.download_require_wifi));
            ((MainBaseActivity) getActivity()).hideProgressDialog();
            return;
        }
        requestPlayOptions();
    }

    private void requestPlayOptions() {
        ServerClient client = new ServerClient(getActivity(), new PlayOptionsCallback());
        HashMap<String, String> params = new HashMap<>();
        params.put("titleid", pagerAdapter.getCurrentItem().getBaseName());
        params.put("devicetype", ServerClient.getDeviceSizeClass());
        // Streaming also sends the connection type and the screen's short and long sides.
        if (playMode) {
            params.put("connection", ServerClient.getNetworkType(getActivity()));
            params.put("w", "" + MyMoviesApp.screenShortSide);
            params.put("h", "" + MyMoviesApp.screenLongSide);
        }
        client.startRequest(ServerClient.Command.CommandGetTitlePlayOptions, params);
    }

    private void playStream(boolean playTitle) {
        // playStream sets the mode flags before the request, and PlayOptionsCallback reads them
        // when the answer arrives.
        playTitleMode = playTitle;
        playMode = true;
        requestPlayOptionsOnWifi();
    }

    private View createPlayOption(int iconRes, int textRes, View.OnClickListener listener) {
        // Fixed options get no tag, so the dialog listener recognises them by their label.
        return createPlayOption(iconRes, getString(textRes), null, listener);
    }

    private View createPlayOption(int iconRes, String text, Object tag, View.OnClickListener listener) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.play_logo_item, null);
        ImageView iconView = (ImageView) view.findViewById(com.facebook.R.id.icon);
        TextView textView = (TextView) view.findViewById(com.facebook.R.id.text);
        iconView.setImageResource(iconRes);
        textView.setText(text);
        view.setOnClickListener(listener);
        // The tag travels with the view, so the click listener can tell which clip or player was
        // tapped.
        view.setTag(tag);
        return view;
    }

    // Places up to three options in a row: left, center and right
    private void addToRow(View view, RelativeLayout row) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A fourth child would get no position rule; addToRows opens a new row before that
        // happens.
        int childCount = row.getChildCount();
        if (childCount == 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        else if (childCount == 1)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        else if (childCount == 2)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        view.setLayoutParams(params);
        row.addView(view);
    }

    private RelativeLayout createRemotePlayerRows(LinearLayout container, View.OnClickListener listener) {
        RelativeLayout row = null;
        // Manual WMC servers, Dune players, XBMC players and bridge players are added first, then
        // discovered WMC servers that do not repeat a manual server's address and port, then
        // discovered XBMC players.
        for (LabelEntry player : ServerTracker.getInstance().getManualServers())
            row = addToRows(createPlayOption(R.drawable.play_wmc_logo, player.getName(), player, listener), row, container);
        for (FileInfo player : ServerTracker.getInstance().getDunePlayers())
            row = addToRows(createPlayOption(R.drawable.play_dune_logo, player.getName(), player, listener), row, container);
        for (FileInfo player : ServerTracker.getInstance().getXbmcPlayers())
            row = addToRows(createPlayOption(R.drawable.play_xbmc_logo, player.getName(), player, listener), row, container);
        for (FileInfo player : ServerTracker.getInstance().getDuneBridgePlayers())
            row = addToRows(createPlayOption(R.drawable.play_bridge_logo, player.getName(), player, listener), row, container);
        for (LabelEntry discovered : ServerTracker.getInstance().getDiscoveredWmcServers()) {
            boolean alreadyAdded = false;
            for (LabelEntry player : ServerTracker.getInstance().getManualServers()) {
                if (player.getAddress().equals(discovered.getAddress()) && player.getPort() == discovered.getPort()) {
                    alreadyAdded = true;
                    break;
                }
            }
            if (!alreadyAdded)
                row = addToRows(createPlayOption(R.drawable.play_wmc_logo, discovered.getName(), discovered, listener), row, container);
        }
        for (FileInfo player : ServerTracker.getInstance().getDiscoveredXbmcPlayers())
            row = addToRows(createPlayOption(R.drawable.play_xbmc_logo, player.getName(), player, listener), row, container);

        // The add option always comes last; the row holding it is returned for the caller to add,
        // since only full rows are added to the container here.
        return addToRows(createPlayOption(R.drawable.play_add_logo, R.string.menu_Add, listener), row, container);
    }

    private RelativeLayout addToRows(View view, RelativeLayout row, LinearLayout container) {
        if (row == null)
            row = new RelativeLayout(getActivity());
        // A row that already holds three options is added to the container and a new one started;
        // for five options the first row gets three and the returned row gets two.
        if (row.getChildCount() > 2) {
            container.addView(row);
            row = new RelativeLayout(getActivity());
        }
        addToRow(view, row);
        return row;
    }

    @SuppressWarnings("unchecked")
    private void setupContentPager(View contentView) {
        String itemId = getArguments().getString("item_id", "");
        ArrayList<String> itemIds;
        if (getArguments().containsKey("ITEM_IDS_COLLECTION")) {
            // The id list is cloned because the adapter empties it in onDestroy, and the argument
            // list must stay untouched.
            itemIds = (ArrayList<String>) ((ArrayList<String>) getArguments().getSerializable("ITEM_IDS_COLLECTION")).clone();
        } else {
            itemIds = new ArrayList<>(1);
            itemIds.add(itemId);
        }

        contentPager = (ViewPager) contentView.findViewById(R.id.item_details_content_swiper);
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page change records the new index and rebuilds the menu for that page's
                // item.
                if (pagerAdapter != null) {
                    pagerAdapter.setCurrentIndex(position);
                    updateMenu(pagerAdapter.getCurrentItem(), optionsMenu);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        pagerAdapter = new ItemPagerAdapter(itemIds);
        contentPager.setAdapter(pagerAdapter);
        // When the opened id is missing from the list, indexOf gives -1, setCurrentIndex catches
        // the failed lookup and keeps -1, and getCurrentItem then returns null.
        contentPager.setCurrentItem(itemIds.indexOf(itemId));
        pagerAdapter.setCurrentIndex(itemIds.indexOf(itemId));
        pagerAdapter.notifyDataSetChanged();

        if (getArguments().containsKey("BOX_SET_CHILDREN"))
            boxSetChildren = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("BOX_SET_CHILDREN");

        // The opened item id is also stored as a preference; setCurrentIndex updates it on every
        // page change.
        AppSettings.getInstance().putPreference("CurrentOpenedItemId", itemId);
        setupContentView(contentView);
    }

    private void createOverflowMenu()
    {
        overflowMenu = new DropDownMenu(this.getActivity());
        View itemView = overflowMenu.inflateContent(R.layout.drop_down_menu_item_details_overflow, null);
        // Without inflated content the entries stay null and no listeners are set.
        if(itemView == null)
            return;

        editMenuItem = (TextView)itemView.findViewById(R.id.menu_item_edit);
        convertMenuItem = (TextView)itemView.findViewById(R.id.menu_item_convert);
        downloadMenuItem = (TextView)itemView.findViewById(R.id.menu_item_download);
        loanToMenuItem = (TextView)itemView.findViewById(R.id.menu_item_loan_to);
        shareFacebookMenuItem = (TextView)itemView.findViewById(R.id.menu_item_share_facebook);
        shareTwitterMenuItem = (TextView)itemView.findViewById(R.id.menu_item_share_twitter);
        deleteMenuItem = (TextView)itemView.findViewById(R.id.menu_item_delete);

        View.OnClickListener menuItemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each action runs for the current page's item and then closes the popup.
                int id = v.getId();
                if (id == R.id.menu_item_edit) {
                    editTitle();
                } else if (id == R.id.menu_item_convert) {
                    convertTitle();
                } else if (id == R.id.menu_item_download) {
                    downloadItem();
                } else if (id == R.id.menu_item_loan_to) {
                    openLoanDialog();
                } else if (id == R.id.menu_item_share_facebook) {
                    shareOnFacebook();
                } else if (id == R.id.menu_item_share_twitter) {
                    shareOnTwitter();
                } else if (id == R.id.menu_item_delete) {
                    deleteItem();
                }

                overflowMenu.dismiss();
            }
        };

        editMenuItem.setOnClickListener(menuItemListener);
        convertMenuItem.setOnClickListener(menuItemListener);
        downloadMenuItem.setOnClickListener(menuItemListener);
        loanToMenuItem.setOnClickListener(menuItemListener);
        shareFacebookMenuItem.setOnClickListener(menuItemListener);
        shareTwitterMenuItem.setOnClickListener(menuItemListener);
        deleteMenuItem.setOnClickListener(menuItemListener);
    }

    private void updateOverflowMenuVisibility()
    {
        String hostAddress = AppSettings.getInstance().getAppPreferences().getString("whs_host", "");
        String hostLocalAddress = AppSettings.getInstance().getAppPreferences().getString("whs_local_host", "");

        // Convert and download need a configured host and a disc.
        boolean hostAvailable = TextUtils.isEmpty(hostAddress) && TextUtils.isEmpty(hostLocalAddress) ? false : true;
        boolean itemIsDisc = pagerAdapter.getCurrentItem() instanceof DiscItem;
        boolean itemIsMovie = pagerAdapter.getCurrentItem() instanceof MovieItem;

        boolean isEditable = false;
        if (itemIsDisc)
            isEditable = ((DiscItem)pagerAdapter.getCurrentItem()).isSpecialDisc();
        if (isEditable)
            editMenuItem.setVisibility(View.VISIBLE);
        else
            editMenuItem.setVisibility(View.GONE);

        if (hostAvailable && itemIsDisc) {
            convertMenuItem.setVisibility(View.VISIBLE);
            downloadMenuItem.setVisibility(View.VISIBLE);
        } else {
            convertMenuItem.setVisibility(View.GONE);
            downloadMenuItem.setVisibility(View.GONE);
        }

        if (itemIsDisc || itemIsMovie) {
            loanToMenuItem.setVisibility(View.VISIBLE);
            boolean isLoaned = false;
            if (itemIsDisc) {
                // A non-empty borrower name switches the entry to "returned".
                isLoaned = !TextUtils.isEmpty(((DiscItem)pagerAdapter.getCurrentItem()).getLentTo());
            }
            else if (itemIsMovie)
                isLoaned = !TextUtils.isEmpty(((MovieItem)pagerAdapter.getCurrentItem()).getLentTo());
            if (isLoaned)
                loanToMenuItem.setText(R.string.lent_returned);
            else
                loanToMenuItem.setText(R.string.loan_to);
        }
        else {
            loanToMenuItem.setVisibility(View.GONE);
        }

        shareFacebookMenuItem.setVisibility(View.VISIBLE);
        shareTwitterMenuItem.setVisibility(View.VISIBLE);

        boolean allowedDelete = true;
        if (pagerAdapter.getCurrentItem() instanceof SeriesItem) {
            // Series may be deleted only when the arguments allow opening connected data.
            allowedDelete = getArguments().getBoolean("ALLOW_OPEN_CONNECTED_DATA", true);
        }
        // Deleting is offered only for database items that are not episodes opened from a disc.
        boolean isDeletable = pagerAdapter.getCurrentItem().getType() == DataSource.DB && !episodeDiscConnected && allowedDelete;
        if (isDeletable)
            deleteMenuItem.setVisibility(View.VISIBLE);
        else
            deleteMenuItem.setVisibility(View.GONE);

        // The popup width fits the label with the most characters, measured in pixels with the
        // menu's padding.
        int needOverflowWidth = measureTextWidth(getLongestMenuLabel());

        overflowMenu.setPopupWidth(needOverflowWidth);
        overflowMenu.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private String getLongestMenuLabel()
    {
        String[] labels = new String[]
                {
                        getString(R.string.convert),
                        getString(R.string.download),
                        getString(R.string.loan_to),
                        getString(R.string.share_facebook),
                        getString(R.string.share_twitter),
                        getString(R.string.delete),
                };

        String maxLabel = "";
        for(String label : labels)
        {
            // Labels are compared by character count, and the first of equal-length labels is
            // kept.
            if(label.length() > maxLabel.length())
                maxLabel = label;
        }

        return maxLabel;
    }

    private int measureTextWidth(String text) {
        LayoutInflater inflater0 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView textItem = (TextView) inflater0.inflate(R.layout.drop_down_menu_text_item, null, false);

        textItem.setText(text);
        // measure(0, 0) asks for the text's natural size, and twice the left padding is added for
        // both sides.
        textItem.measure(0, 0);
        int width = ((int) (textItem.getMeasuredWidth() + getResources().getDimension(R.dimen.drop_down_menu_item_left_padding) * 2f));

        return width;
    }

    private void handleSelectBackdropResultPlaceholder()
    {
    }

    private void setupContentView(View contentView)
    {
    }

    /**
     * Plays on this device: the local player gets the video and the cover to show before it
     * starts. Remote players are reached through onPlayOptionClicked.
     */
    private void playOnDuneBridgeOrHost(String mediaUrl, String coverUrl)
    {
        // The local player gets the video URL and the cover to show before playback.
        Intent intent = new Intent(getActivity(), dk.alvelor.mymovies2forandroidlib.chromecast.LocalPlayerActivity.class);
        intent.putExtra("video", mediaUrl);
        intent.putExtra("cover", coverUrl);
        startActivity(intent);
    }

    private class ConvertTitleCallback implements ServerClient.ResponseCallback, ServerClient.TitleAddCallback {

        @Override
        public void onResult(String response) {
            if(getActivity() == null)
                return;

            ((MainBaseActivity)getActivity()).hideProgressDialog();
            // A plain response is shown to the user as is.
            new ErrorDialog(getActivity(), response);
        }

        @Override
        public void onResult(boolean overwritePrompt, String message, String title) {
            if(getActivity() == null)
                return;

            ((MainBaseActivity)getActivity()).hideProgressDialog();

            // When the server asks about overwriting, confirming sends the title again with
            // replace set; declining just closes the dialog.
            if(overwritePrompt)
            {
                new AlertDialog.Builder(getActivity()).
                        setMessage(message).
                        setCancelable(false).
                        setPositiveButton(getString(R.string.overwrite), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                addTitleToConverter(true);
                            }
                        }).
                        setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }

        @Override
        public void onResponse(ServerClient.Command reqCommand, ArrayList<HashMap<String, String>> data, ServerClient.ConnectionState state, String error) {

        }
    }

    private class StreamUrlCallback implements ServerClient.ResponseCallback {

        @Override
        public void onResult(String response) {
            ((MainBaseActivity)getActivity()).hideProgressDialog();
            // Errors reach the user as a dialog.
            new ErrorDialog(getActivity(), response);
        }

        @Override
        public void onResponse(ServerClient.Command reqCommand, ArrayList<HashMap<String, String>> data, ServerClient.ConnectionState state, String error) {
            if (data == null)
                return;

            // Only the first row's URL is used, and it plays only when title mode is off.
            String streamUrl = data.get(0).get("URL");
            ((MainBaseActivity)getActivity()).hideProgressDialog();
            if (!playTitleMode)
                loadDiscCoversAndPlay(streamUrl);
        }
    }

    private class PlayOptionsCallback implements ServerClient.ResponseCallback {

        private void startPlayOption(String optionNumber) {
            // Streaming asks for a URL for the option; downloading hands the title and option to
            // the download manager.
            if (playMode) {
                ((MainBaseActivity)getActivity()).showWaitDialog();
                requestStreamUrl(optionNumber);
            } else {
                DownloadManager.getInstance().enqueue(getActivity(), pagerAdapter.getCurrentItem().getBaseName(), optionNumber);
            }
        }

        private void requestStreamUrl(String optionNumber) {
            // The stream request repeats the title, device class, connection and screen size,
            // adding the chosen option.
            ServerClient client = new ServerClient(getActivity(), new StreamUrlCallback());
            HashMap<String, String> params = new HashMap<>();
            params.put("titleid", pagerAdapter.getCurrentItem().getBaseName());
            params.put("devicetype", ServerClient.getDeviceSizeClass());
            params.put("playoption", optionNumber);
            params.put("connection", ServerClient.getNetworkType(getActivity()));
            params.put("w", "" + MyMoviesApp.screenShortSide);
            params.put("h", "" + MyMoviesApp.screenLongSide);
            client.startRequest(ServerClient.Command.CommandGetStreamOptionUrl, params);
        }

        @Override
        public void onResult(String response) {
            if(getActivity() == null)
                return;

            ((MainBaseActivity)getActivity()).hideProgressDialog();
            new ErrorDialog(getActivity(), response);
        }

        @Override
        public void onResponse(ServerClient.Command reqCommand, ArrayList<HashMap<String, String>> data, ServerClient.ConnectionState state, String error) {
            if(getActivity() == null)
                return;

            ((MainBaseActivity)getActivity()).hideProgressDialog();

            if (data == null)
                return;

            int size = data.size();
            if (size < 1)
                return;

            // With one option: a single downloaded file plays when streaming or is reported as
            // already downloaded; otherwise the option starts directly.
            if (size == 1) {
                if (pagerAdapter.getCurrentItem().getFiles().size() == 1) {
                    if (playMode) {
                        loadDiscCoversAndPlay(AppSettings.getInstance().getMoviesPath() + File.separator
                                + (String) pagerAdapter.getCurrentItem().getFiles().get(0));
                    } else {
                        new ErrorDialog(getActivity(), getString(R.string.already_downloaded), getString(R.string.downloads));
                    }
                } else {
                    startPlayOption(data.get(0).get("Number"));
                }
                return;
            }

            // Names and numbers are built in the same order, so the tapped index maps to its
            // number.
            ArrayList<String> optionNames = new ArrayList<>();
            final ArrayList<String> optionNumbers = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                HashMap<String, String> option = data.get(i);
                optionNames.add(option.get("Name"));
                optionNumbers.add(option.get("Number"));
            }

            String[] array = new String[optionNames.size()];
            System.arraycopy(optionNames.toArray(), 0, array, 0, array.length);

            new AlertDialog.Builder(getActivity())
                    .setTitle(playMode ? R.string.play_directly : R.string.download)
                    .setItems(array, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String optionNumber = optionNumbers.get(which);
                            // Download files are named <id>(<option>).mp4 when complete and .tmp
                            // or .tmpp while in progress.
                            String mp4Name = pagerAdapter.getCurrentItem().getBaseName() + "(" + optionNumber + ").mp4";
                            String tmpName = pagerAdapter.getCurrentItem().getBaseName() + "(" + optionNumber + ").tmp";
                            String partialName = pagerAdapter.getCurrentItem().getBaseName() + "(" + optionNumber + ").tmpp";

                            // A finished download plays or is reported; with no file the option
                            // starts; a file still in progress starts a stream but blocks a second
                            // download.
                            if (pagerAdapter.getCurrentItem().getFiles().contains(mp4Name)) {
                                if (playMode)
                                    loadDiscCoversAndPlay(AppSettings.getInstance().getMoviesPath() + File.separator + mp4Name);
                                else
                                    new ErrorDialog(getActivity(), getString(R.string.already_downloaded), getString(R.string.downloads));
                            } else if (!pagerAdapter.getCurrentItem().getFiles().contains(tmpName)
                                    && !pagerAdapter.getCurrentItem().getFiles().contains(partialName)) {
                                startPlayOption(optionNumber);
                            } else if (playMode) {
                                startPlayOption(optionNumber);
                            } else {
                                new ErrorDialog(getActivity(), getString(R.string.already_downloaded), getString(R.string.downloads));
                            }
                            dialog.cancel();
                        }
                    }).create().show();
        }
    }

    private void addTitleToConverter(boolean replaceIfExists) {
        ((MainBaseActivity)getActivity()).showWaitDialog();

        ConvertTitleCallback callback = new ConvertTitleCallback();

        ServerClient client = new ServerClient(getActivity(), callback);

        // Both the response and the add result come back to the same callback.
        client.requestTitleAdd(pagerAdapter.getCurrentItem().getBaseName(), ServerClient.Command.CommandAddTitleToConverter, replaceIfExists, callback);
    }

    private void openLoanDialog() {
        boolean itemIsDisc = pagerAdapter.getCurrentItem() instanceof DiscItem;
        boolean itemIsMovie = pagerAdapter.getCurrentItem() instanceof MovieItem;

        // Only discs and movies can be lent.
        if (!itemIsDisc && !itemIsMovie)
            return;

        String brName = "";
        ItemKind brItemType = ItemKind.UNDEFINED;

        if (itemIsDisc) {
            brItemType = ItemKind.DISC;
            brName = ((DiscItem)pagerAdapter.getCurrentItem()).getLentTo();
        } else if (itemIsMovie) {
            brItemType = ItemKind.MOVIE;
            brName = ((MovieItem)pagerAdapter.getCurrentItem()).getLentTo();
        }

        // The current borrower name is passed so the dialog can show or clear it.
        PersonalDataManager.getInstance().startEditLent(this.getActivity(), brItemType, pagerAdapter.getCurrentItem().getBaseName(), brName);
    }

    private class OverflowClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The entries are set for the current item before the popup is shown.
            updateOverflowMenuVisibility();
            overflowMenu.show();
            return true;
        }
    }

    private class AddToCollectionClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ((MainBaseActivity)getActivity()).showWaitDialog();

            ArrayList<AddToQueueManager.QueueItem> list = new ArrayList<>();
            AddToQueueManager.QueueItem queueItem = new AddToQueueManager.QueueItem();

            queueItem.id = pagerAdapter.getCurrentItem().getBaseName();
            queueItem.imdbId = "";
            // This listener is added only for episodes, so the queue item is always typed as an
            // episode, with its country defaulting to "Neutral".
            queueItem.type = ItemKind.TV_SERIES_EPISODE;
            queueItem.country = getArguments().getString("ITEM_COUNTRY_INNER_NAME", "Neutral");
            queueItem.languageCode = getArguments().getString("ITEM_LANGUAGE_CODE", "");
            queueItem.movieType = "";
            queueItem.children = null;
            queueItem.serieId = parentSeriesId;
            queueItem.originalTitle = "";
            queueItem.title = "";
            queueItem.isBoxSet = false;
            queueItem.year = "";
            queueItem.localizedCountry = "";
            queueItem.discType = "";
            queueItem.thumbImageUrl = "";
            queueItem.bigThumbImageUrl = "";

            list.add(queueItem);

            // No menu change happens here; the queue callbacks reload the page and rebuild the
            // menu.
            AddToQueueManager.getInstance().queueItems(getActivity(), list);
            return true;
        }
    }

    private class InFriendsClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            Bundle arguments = new Bundle();
            // Passes the statuses loaded by loadFriendStatuses to the friends screen.
            arguments.putSerializable("STATUSES", friendStatuses);

            ((MainBaseActivity)getActivity()).showScreen(ScreenType.IN_FRIENDS_COLLECTIONS, arguments);

            return true;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
            return;

        // The menu is rebuilt from scratch for the current item each time it is prepared; split
        // screen mode leaves it untouched.
        menu.clear();

        this.optionsMenu = menu;

        if(pagerAdapter != null)
            updateMenu(pagerAdapter.getCurrentItem(), optionsMenu);
    }

    private void createMenuItems(Menu rootMenu, TvEpisode tvEpisodeItem)
    {
        if(getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
            return;

        rootMenu.clear();

        if(getArguments().getBoolean("CLEAR_MENU", false))
            return;

        // Episodes in the collection or opened from a disc get the overflow menu; others get an
        // add button.
        if(tvEpisodeItem.isInCollection() || episodeDiscConnected)
        {
            MenuItem menuItem = rootMenu.add(0, R.id.action_bar_btn_overflow_menu, 0, R.string.menu);
            menuItem.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_overflow_menu_details_drawable));
            menuItem.setOnMenuItemClickListener(new OverflowClickListener())
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
        {
            MenuItem menuItem = rootMenu.add(0, R.id.add_to_collection, 0, R.string.add_button);
            menuItem.setIcon(ThemeAttributes.getThemeDrawable(this.getActivity().getApplicationContext(), R.attr.add_to_collection_enabled_drawable));
            menuItem.setOnMenuItemClickListener(new AddToCollectionClickListener())
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    private void updateMenu(MediaItem detailsItem, Menu rootMenu) {
        if(getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false))
            return;

        // Menu changes are ignored while another screen is current, since the activity's menu
        // belongs to that screen.
        if(((MainBaseActivity)getActivity()).getCurrentScreenType() != getSettingType())
            return;

        if(detailsItem == null || rootMenu == null)
            return;

        rootMenu.clear();

        if(!getArguments().getBoolean("CLEAR_MENU", false)) {
            if(detailsItem.getCategoryType() == ItemKind.TV_SERIES_EPISODE)
            {
                createMenuItems(optionsMenu, (TvEpisode)detailsItem);
            }
            else if(detailsItem.getCategoryType() != ItemKind.TRAILER)
            {
                // The friends button starts disabled and loadFriendStatuses enables it once
                // statuses arrive.
                inFriendsMenuItem = rootMenu.add(0, R.id.action_bar_btn_in_friends_collection, 0, getString(R.string.in_friends_collections));
                inFriendsMenuItem.setIcon(ThemeAttributes.getThemeDrawable(this.getActivity(), R.attr.ic_in_friends_collections_inactive_drawable));
                inFriendsMenuItem.setOnMenuItemClickListener(new InFriendsClickListener());
                inFriendsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                inFriendsMenuItem.setEnabled(false);

                // Database items get the overflow menu; other items get an add button unless
                // hidden.
                if (detailsItem.getType() == DataSource.DB) {
                    MenuItem menuItem = rootMenu.add(0, R.id.action_bar_btn_overflow_menu, 0, getString(R.string.menu));
                    menuItem.setIcon(ThemeAttributes.getThemeDrawable(this.getActivity(), R.attr.ic_overflow_menu_details_drawable));
                    menuItem.setOnMenuItemClickListener(new OverflowClickListener())
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else if (!hideAddButton){
                    boolean inCollection = MovieDatabase.getInstance().isKnown(detailsItem.getBaseName());
                    boolean isQueued = AddToQueueManager.getInstance().isItemQueued(detailsItem.getBaseName());
                    // An IMDb id already in the database marks a related box set, shown as an
                    // orange add button.
                    boolean hasBoxSet = !TextUtils.isEmpty(detailsItem.getImdbId()) && MovieDatabase.getInstance().existsByImdbId(detailsItem.getImdbId());

                    // Known or already queued titles get a disabled add button.
                    if (inCollection || isQueued)
                    {
                        MenuItem menuItem = rootMenu.add(0, R.id.add_to_collection, 0, R.string.add_button);
                        menuItem.setIcon(R.drawable.add_to_collection_disabled);
                        menuItem.setEnabled(false);
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    else if (hasBoxSet)
                    {
                        MenuItem menuItem = rootMenu.add(0, R.id.add_to_collection, 0, R.string.add_button);
                        menuItem.setIcon(R.drawable.add_to_collection_orange);
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    else {
                        MenuItem menuItem = rootMenu.add(0, R.id.add_to_collection, 0, R.string.add_button);
                        menuItem.setIcon(ThemeAttributes.getThemeDrawable(this.getActivity().getApplicationContext(), R.attr.add_to_collection_enabled_drawable));
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
            }

            // Runs for every kind except when the menu was cleared; series, trailers and episodes
            // end with no statuses.
            loadFriendStatuses();
        }
    }

    private void loadFriendStatuses() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void[] params) {
                Activity activity = getActivity();
                // Series are skipped, and nothing is loaded without a current item.
                if (activity == null || pagerAdapter.getCurrentItem() == null || pagerAdapter.getCurrentItem() instanceof SeriesItem)
                    return false;

                StringBuffer error = new StringBuffer();
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> args = new HashMap<>();
                HashMap<String, ArrayList<HashMap<String, String>>> response = null;

                if (pagerAdapter.getCurrentItem() instanceof DiscItem) {
                    args.put("titleid", pagerAdapter.getCurrentItem().getBaseName());
                    response = parser.requestLists(ResponseParser.Command.CommandGetTitleStatusOfFriends, args, error);
                }
                else if (pagerAdapter.getCurrentItem() instanceof MovieItem) {
                    args.put("movieid", pagerAdapter.getCurrentItem().getBaseName());
                    response = parser.requestLists(ResponseParser.Command.CommandGetMovieStatusOfFriends, args, error);
                }

                if (!TextUtils.isEmpty(error.toString()))
                    return false;

                // The statuses are stored only when the reply has at least one entry.
                if (response != null && response.containsKey("statuses") && response.get("statuses").size() > 0) {
                    friendStatuses = response.get("statuses");
                    return true;
                }

                return false;
            }

            @Override
            protected void onPreExecute() {
                if (inFriendsMenuItem != null) {
                    inFriendsMenuItem.setEnabled(false);
                    inFriendsMenuItem.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_in_friends_collections_inactive_drawable));
                }
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (getActivity() == null)
                    return;

                // Only a non-empty result enables the friends button and gives it the active icon.
                if (status == true) {
                    if (inFriendsMenuItem != null) {
                        inFriendsMenuItem.setEnabled(true);
                        inFriendsMenuItem.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_in_friends_collections_active_drawable));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Ties one item to its inflated view and list; the list's adapter is swapped whenever the page
     * is rebound.
     */
    public class ItemDetailsPage {
        private MediaItem item = null;
        private View root = null;
        private View header = null;
        private ListView listView = null;
        private boolean initialBackground = true;

        public ItemDetailsPage(MediaItem titem, View root) {
            item = titem;
            this.root = root;

            listView = (ListView)root.findViewById(R.id.item_details_list_view);

            // Split screen in landscape starts the list with its own background.
            if (getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false) && AppUtils.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
                listView.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.split_screen_item_details_container_list_initial_drawable));
            }
        }

        private ItemDetailsAdapter getDetailsAdapter() {
            // addHeaderView wraps the adapter in a HeaderViewListAdapter, so the details adapter
            // has to be unwrapped.
            if(listView.getAdapter() instanceof HeaderViewListAdapter)
                return (ItemDetailsAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
            else
                return (ItemDetailsAdapter)listView.getAdapter();
        }

        public void reloadItem() {
            ItemDetailsAdapter adapter = getDetailsAdapter();
            adapter.reloadData();
        }

        public void releaseItem() {
            // Adapter data loader cancel
            ItemDetailsAdapter adapter = getDetailsAdapter();
            // A page may be destroyed before its adapter exists, so null is allowed here.
            if (adapter != null)
                adapter.releaseCovers();
        }

        public void refreshAdapter() {
            getDetailsAdapter().notifyChanged();
        }

        public void applyPageState(PersonalDataManager.ChangeType pageState) {
            getDetailsAdapter().showFieldEditor(pageState);
        }


        public void bindAdapter(LayoutInflater inflater, DataSource dataLocation) {
            ItemDetailsAdapter oldAdapter = getDetailsAdapter();
            // The old header is removed first, so a rebind does not stack headers.
            if(header != null)
                listView.removeHeaderView(header);

            header = createHeaderView(inflater, item.getCategoryType());
            // The Integer tag marks the header view, so the scroll listener can tell when the
            // header is the first visible child.
            header.setTag(new Integer(1));
            listView.addHeaderView(header, null, false);

            @SuppressWarnings("unchecked")
            HashMap<String, String> dataMap = getArguments().containsKey("ITEM_DATA_MAP")? (HashMap<String, String>)getArguments().getSerializable("ITEM_DATA_MAP") : null;
            ItemDetailsAdapter adapter = new ItemDetailsAdapter(
                    CollectionItemDetailsFragment.this.getActivity(),
                    item,
                    dataLocation,
                    dataMap,
                    getArguments().getBoolean("ALLOW_OPEN_ACTOR_DETAILS", true),
                    getArguments().getString("ITEM_COUNTRY_INNER_NAME", ""),
                    getArguments().getString("ITEM_LANGUAGE_CODE", ""),
                    header,
                    root,
                    getArguments().getString("episode_parent_tv_series_item_id", ""));
            adapter.setListener(CollectionItemDetailsFragment.this);
            listView.setAdapter(adapter);

            // The initial offset of -1 also passes this test, so the listener is attached on every
            // rebind.
            if (contentTopPadding < 0) {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if (view.getChildAt(0) != null && view.getChildAt(0).getTag() != null && view.getChildAt(0).getTag() instanceof Integer) {
                            // Once the header's top reaches the negative offset the scrolled
                            // background is set, and scrolling back restores the initial one;
                            // initialBackground keeps each switch to one call.
                            if (contentTopPadding >= view.getChildAt(0).getTop()) {
                                if (initialBackground) {
                                    // setBackground can replace the padding with the drawable's
                                    // own, so the padding is saved and restored.
                                    int paddingLeft = listView.getPaddingLeft();
                                    int paddingTop = listView.getPaddingTop();
                                    int paddingRight = listView.getPaddingRight();
                                    int paddingBottom = listView.getPaddingBottom();

                                    if (item.getCategoryType() == ItemKind.TV_SERIES_EPISODE)
                                        listView.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.episode_item_details_container_list_scrolled_drawable));
                                    else
                                        listView.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.item_details_container_list_scrolled_drawable));

                                    listView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                                    initialBackground = false;
                                }
                            } else {
                                if (!initialBackground) {
                                    int paddingLeft = listView.getPaddingLeft();
                                    int paddingTop = listView.getPaddingTop();
                                    int paddingRight = listView.getPaddingRight();
                                    int paddingBottom = listView.getPaddingBottom();

                                    if (item.getCategoryType() == ItemKind.TV_SERIES_EPISODE)
                                        listView.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.episode_item_details_container_list_initial_drawable));
                                    else if (getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false) && AppUtils.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE)
                                        listView.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.split_screen_item_details_container_list_initial_drawable));
                                    else
                                        listView.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.item_details_container_list_initial_drawable));

                                    listView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                                    initialBackground = true;
                                }
                            }
                        }
                    }
                });
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each row carries its DetailRow as the tag; rows without a click listener
                    // ignore taps.
                    ItemDetailsLoader.DetailRow data = (ItemDetailsLoader.DetailRow) view.getTag();
                    if (data != null && data.clickListener != null)
                        data.clickListener.onClick(view);
                }
            });


            // The old adapter's covers are released only after the new adapter is in place.
            if (oldAdapter != null) {
                oldAdapter.releaseCovers();
            }
        }

        private View createHeaderView(LayoutInflater inflater, ItemKind itemType) {
            View headerView = null;
            // Trailers, discs, movies and series share one header; split screen in landscape
            // resizes its play area.
            switch (itemType) {
                case TRAILER:
                case DISC:
                case MOVIE:
                case TV_SERIES: {
                    headerView = inflater.inflate(R.layout.collection_item_details_header, null, false);
                    if (getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false) && AppUtils.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
                        View clickArea = headerView.findViewById(R.id.play_button_clicker);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) clickArea.getLayoutParams();
                        params.height = (int) getResources().getDimension(R.dimen.split_screen_item_details_content_top_padding);
                        clickArea.setLayoutParams(params);
                    }
                }
                break;

                case TV_SERIES_EPISODE: {
                    headerView = inflater.inflate(R.layout.details_header_view_tv_series_episode, null, false);
                }
                break;

                default:
                    break;
            }

            return  headerView;
        }
    }

    private class ItemPagerAdapter extends PagerAdapter {
        /**
         * pages is keyed by item id and holds only the pages the pager has instantiated.
         */
        private final ArrayList<String> itemIds;
        private final LayoutInflater inflater;
        private final HashMap<String, ItemDetailsPage> pages;
        private final DataSource dataLocation;
        private final ItemKind collectionItemType;

        private MediaItem createItem(String itemId, ItemKind itemType) {

            MediaItem mediaItem;

            // UNDEFINED means the kind is looked up per id in the database.
            if(itemType == ItemKind.UNDEFINED)
            {
                itemType = MovieDatabase.getInstance().getMediaType(itemId);
            }

            switch (itemType) {
                case MOVIE: {
                    mediaItem = new MovieItem(itemId);
                }
                break;

                case DISC: {
                    mediaItem = new DiscItem(itemId);
                }
                break;

                case TRAILER: {
                    // A trailer is created without the id; the page tag and the pages key come
                    // from the id list entry instead.
                    mediaItem = new Trailer();
                }
                break;

                case TV_SERIES: {
                    mediaItem = new SeriesItem(itemId);
                }
                break;

                case TV_SERIES_EPISODE: {
                    mediaItem = new TvEpisode(itemId);
                }
                break;

                // Unknown kinds are shown as discs.
                default: {
                    mediaItem = new DiscItem(itemId);
                }
            }

            return mediaItem;
        }

        public ItemPagerAdapter(ArrayList<String> itemIds) {
            this.itemIds = itemIds;
            this.pages = new HashMap<>();
            this.inflater = LayoutInflater.from(getActivity());

            // The location and kind are stored as ordinals; a missing argument reads 0 and selects
            // the first value.
            this.dataLocation = DataSource.values()[getArguments().getInt("ITEM_DATA_LOCATION")];
            this.collectionItemType = ItemKind.values()[getArguments().getInt("COLLECTION_ITEM_TYPE")];
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page's root view, so identity is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View titemView = null;

            // Every page uses the kind from the arguments, not one per id.
            MediaItem mediaItem = createItem(itemIds.get(position), this.collectionItemType);

            // create appropriate container for title - depending on titem type
            switch(mediaItem.getCategoryType()) {
                case TV_SERIES_EPISODE: {
                    titemView = inflater.inflate(R.layout.episode_item_details_container, container, false);
                }
                break;

                default: {
                    titemView = inflater.inflate(R.layout.collection_item_details_container, container, false);
                    if (getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false) && AppUtils.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
                        RelativeLayout backdropPlaceholder = (RelativeLayout)titemView.findViewById(R.id.backdrop_placeholder_progress_container);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)backdropPlaceholder.getLayoutParams();
                        params.height = (int) getResources().getDimension(R.dimen.split_screen_item_details_content_top_padding);
                        backdropPlaceholder.setLayoutParams(params);

                        ImageView playButton = (ImageView)titemView.findViewById(R.id.play_button);
                        RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams)playButton.getLayoutParams();
                        playParams.topMargin = (int) getResources().getDimension(R.dimen.split_screen_play_button_top_margin);
                        playButton.setLayoutParams(playParams);
                    }
                }
                break;
            }

            ItemDetailsPage itemDetailsPage = new ItemDetailsPage(mediaItem, titemView);

            itemDetailsPage.bindAdapter(inflater, dataLocation);

            // The id tag lets destroyItem find the page in the map.
            titemView.setTag(itemIds.get(position));
            pages.put(itemIds.get(position), itemDetailsPage);
            container.addView(titemView);

            return titemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            View view = (View)object;
            String tag = (String)view.getTag();

            if(pages.containsKey(tag))
            {
                // The page's covers are released before it leaves the map.
                pages.get(tag).releaseItem();
                pages.remove(tag);
            }

            container.removeView(view);
        }

        // Index of the item that follows the given one, -1 when it is the last one
        public int getNextIndex(String episodeId) {
            // Walks back from the end; index keeps the last id seen after the target. For ids [a,
            // b, c], "a" gives 1, "c" gives -1, and an absent id gives 0.
            int i = itemIds.size() - 1;
            int index = -1;

            while (i >= 0 && !itemIds.get(i).equals(episodeId)) {
                index = i;
                i--;
            }

            return index;
        }

        // Index of the item that precedes the given one, -1 when it is the first one
        public int getPreviousIndex(String episodeId) {
            // Walks forward; index keeps the last id seen before the target. For ids [a, b, c],
            // "c" gives 1, "a" gives -1, and an absent id gives 2.
            int index = -1;

            for (int i = 0; i < itemIds.size() && !itemIds.get(i).equals(episodeId); i++) {
                index = i;
            }

            return index;
        }

        @Override
        public int getCount() {
            return itemIds.size();
        }

        /**
         * Set through setCurrentIndex; -1 until the pager reports a position.
         */
        private int currentIndex = -1;



        public MediaItem getCurrentItem() {
            // Null when the index is out of range or its page is not yet instantiated.
            if(currentIndex < 0 || currentIndex >= itemIds.size())
                return null;

            String currentItemId = itemIds.get(currentIndex);
            if(pages.containsKey(currentItemId))
                return pages.get(currentItemId).item;

            return null;
        }

        public int getSize() {
            return itemIds == null ? 0 : itemIds.size();
        }

        public int getRandomIndex() {
            Random rand = new Random();

            int randomIndex = rand.nextInt(itemIds.size());
            return randomIndex;
        }

        public int indexOf(String itemId) {
            // An unknown id gives 0, the first page.
            if(itemIds.contains(itemId))
                return itemIds.indexOf(itemId);

            return 0;
        }

        public void reloadAllPages() {
            for(Map.Entry<String, ItemDetailsPage> page : pages.entrySet())
                page.getValue().reloadItem();
        }

        public void reloadCurrentItem() {
            if(currentIndex < 0 || currentIndex >= itemIds.size())
                return;

            String currentItemId = itemIds.get(currentIndex);
            if(pages.containsKey(currentItemId))
                pages.get(currentItemId).reloadItem();
        }

        public void refreshCurrentItem() {
            if(currentIndex < 0 || currentIndex >= itemIds.size())
                return;

            String currentItemId = itemIds.get(currentIndex);
            if(pages.containsKey(currentItemId))
                pages.get(currentItemId).refreshAdapter();
        }

        public void clearItems() {
            // Emptied in onDestroy so the pager drops its pages once notified.
            itemIds.clear();
        }

        public void rebindCurrentItem() {
            if(currentIndex < 0 || currentIndex >= itemIds.size())
                return;

            String currentItemId = itemIds.get(currentIndex);
            if(pages.containsKey(currentItemId))
            {
                // The page is rebound from where its item was last loaded.
                DataSource dataSource = pages.get(currentItemId).item.getType();
                applyDataLocation(dataSource);
            }
        }

        public void setCurrentIndex(int position) {
            try
            {
                // A negative position makes get throw; the catch lets currentIndex still be set,
                // and getCurrentItem then returns null.
                if(position < itemIds.size())
                {
                    String itemId = itemIds.get(position);
                    AppSettings.getInstance().putPreference("CurrentOpenedItemId", itemId);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            currentIndex = position;
        }

        public void applyPageState(PersonalDataManager.ChangeType pageState) {
            if(currentIndex < 0 || currentIndex >= itemIds.size())
                return;

            String currentItemId = itemIds.get(currentIndex);
            if(pages.containsKey(currentItemId))
                pages.get(currentItemId).applyPageState(pageState);
        }

        public void applyDataLocation(DataSource dataLocation) {
            if(currentIndex < 0 || currentIndex >= itemIds.size())
                return;

            String currentItemId = itemIds.get(currentIndex);
            // Rebinding builds a new header and adapter for the current page from the given
            // location.
            if(pages.containsKey(currentItemId))
                pages.get(currentItemId).bindAdapter(inflater, dataLocation);
        }
    }

    /**
     * Lets the owner follow the visible item and reopen it in split screen mode.
     */
    public interface ContentListener {
        void onCurrentItemUpdated(final MediaItem item);

        void reopenItem();
    }

    @Override
    public void onPosterProgress(int current, int total) {

    }

    @Override
    public void onProgress(int current, int total, boolean done) {

    }

    @Override
    public void onItemsFailed(ArrayList<AddToQueueManager.QueueItem> items, String message) {

    }

    @Override
    public void onItemCount(int step) {

    }

    @Override
    public void onItemsQueued(ArrayList<AddToQueueManager.QueueItem> items) {

    }

    @Override
    public void onHasItems(boolean state) {

    }

    @Override
    public void onIdle() {

    }

    @Override
    public boolean isVisibleInDrawer() {
        return true;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }
}
