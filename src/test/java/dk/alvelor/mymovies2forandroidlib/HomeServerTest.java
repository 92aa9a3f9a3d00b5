/*
 * Exercises the home server tools the app reaches from its drawer's Server item: connecting, disc
 * copier, monitoring, converter, item properties, downloads with pause and resume, and streaming.
 * The other side is a MyMoviesHostStandIn listening on ports 51414 and 51415. Setup marks the
 * active network as connected Wi-Fi before the main screen starts. Tests that need the host call
 * startHost, then either save the address through the connect dialog or write it straight into
 * preferences with setHost, and open each tool through openFromServerScreen. The host field is
 * shared between a test and the @After method, which stops it so the ports are free again.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.BindException;

import devices.MyMoviesHostStandIn;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DownloadManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home server's tools from the app's start (drawer Server), against the loopback
 * stand-in of the host (stubs/devices/MyMoviesHostStandIn), whose address the user sets.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeServerTest extends MainScreenFixture {
    private MyMoviesHostStandIn host;

    @Before
    public void startApp() {
        // The phone is on the home Wi-Fi (the app asks for Wi-Fi before it calls the home server).
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected, of type Wi-Fi with subtype 0, available.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startMainScreen();
    }

    @After
    public void stopHost() {
        // Tests that never call startHost leave the field null.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void connectToTheHomeServerAndListItsTitles() throws Exception {
        startHost();
        AlertDialog connect = openConnectDialog();
        ((EditText) connect.findViewById(R.id.local)).setText("127.0.0.1");
        ((EditText) connect.findViewById(R.id.web)).setText("127.0.0.1");
        // On success the dialog closes and the local address is saved under whs_local_host.
        connect.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !connect.isShowing());
        assertEquals("127.0.0.1", AppSettings.getInstance().getAppPreferences().getString("whs_local_host", ""));

        // The disc copier lists the host's two titles, each shown as name followed by its ID in
        // parentheses.
        ListView list = openFromServerScreen("ServerMovieDiscCopier", ScreenType.MOVIE_DISC_COPIER);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("The Long Voyage (LONG_VOYAGE)", rowText(list, 0, R.id.title));
        assertEquals("Quiet Orchard (QUIET_ORCHARD)", rowText(list, 1, R.id.title));
    }

    @Test
    public void downloadATitlesFileShowsProgressThenDoneInTheDownloadsList() throws Exception {
        ListView list = startDownload();
        assertEquals("Quiet Orchard", rowText(list, 0, R.id.title));
        // The summary changes to the tap-to-play text once the download is complete.
        waitFor(() -> activity.getString(R.string.tap_to_play).equals(rowText(list, 0, R.id.summary)));
        // The finished file is named 1002(1).mp4 and must hold the full 131072 bytes.
        assertEquals(131072, new File(AppSettings.getInstance().getMoviesPath(), "1002(1).mp4").length());
    }

    @Test
    public void aFinishedDownloadPlaysOnTapAndItsLongPressDetailsShowTheTitle() throws Exception {
        ListView list = startDownload();
        waitFor(() -> activity.getString(R.string.tap_to_play).equals(rowText(list, 0, R.id.summary)));
        // Tapping a finished row starts a video/mp4 view intent for the downloaded file.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/mp4", play.getType());
        assertEquals("1002(1).mp4", play.getData().getLastPathSegment());

        // The long press goes to a laid-out child of the list. Entry 1, the second one in the
        // dialog it opens, leads to the title's details.
        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(ScreenType.COLLECTION_ITEM_DETAILS, MainBaseActivity.getCurrentScreen());
        waitFor(() -> AppLauncher.find(current().getView(), "Quiet Orchard") != null);
    }

    @Test
    public void aTitleIsStreamedOverTheMobileNetwork() throws Exception {
        // The title is opened while still on Wi-Fi; the switch to LTE happens only after that.
        startHost();
        setHost();
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        waitFor(() -> !MovieDatabase.getInstance().isSyncing());
        openFromCollection("Quiet Orchard");
        // The phone leaves the Wi-Fi for LTE; streaming, unlike a download, may use it.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        View play = current().getView().findViewById(R.id.play_button);
        waitFor(play::isShown);
        play.performClick();
        ShadowLooper.idleMainLooper();
        // Starting from the view with the play-directly text, the loop climbs parents until it
        // reaches the view that has the click listener.
        View option = AppLauncher.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.play_directly));
        while (!option.hasOnClickListeners()) {
            option = (View) option.getParent();
        }
        option.performClick();
        // The host keeps every command it received; the play-options request must report
        // connection=wwan.
        waitFor(() -> host.getReceived().stream().anyMatch(s -> s.startsWith("GetTitlePlayOptions") && s.contains("connection=wwan")));
    }

    @Test
    public void pausedDownloadGoesOnWhereItStopped() throws Exception {
        ListView list = startDownload();
        // Tapping a row whose download is in progress pauses it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> activity.getString(R.string.paused).equals(rowText(list, 0, R.id.summary)));
        File part = new File(AppSettings.getInstance().getMoviesPath(), "1002(1).tmpp");
        // While paused, the partial .tmpp file holds some bytes but fewer than the full 131072.
        assertTrue(part.length() > 0 && part.length() < 131072);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> activity.getString(R.string.tap_to_play).equals(rowText(list, 0, R.id.summary)));
        // The rest came from where the part ended (Range): the file is the host's file.
        byte[] file = java.nio.file.Files.readAllBytes(new File(AppSettings.getInstance().getMoviesPath(), "1002(1).mp4").toPath());
        assertEquals(131072, file.length);
        for (int i = 0; i < file.length; i++) {
            // Each byte is compared with the value the same formula gives at its index, so any
            // byte repeated or skipped where the download resumed fails here.
            assertEquals((byte) (i * 31 + "1002/1".hashCode()), file[i]);
        }
    }

    @Test
    public void homeServerThatDoesNotAnswerShowsTheConnectionError() throws Exception {
        // No host is started in this test, so the connection attempt fails.
        AlertDialog connect = openConnectDialog();
        ((EditText) connect.findViewById(R.id.local)).setText("127.0.0.2");
        ((EditText) connect.findViewById(R.id.web)).setText("127.0.0.2");
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        connect.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits for a new dialog, not the one shown before, that is showing and has the second
        // connection-failure prompt as its message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(R.string.error_connection_whs_failed_prompt_2).equals(message()));
        // A failed connection stores no address.
        assertEquals("", AppSettings.getInstance().getAppPreferences().getString("whs_local_host", ""));
    }

    @Test
    public void discCopyStartedOnTheHostShowsInTheListWithItsProgress() throws Exception {
        startHost();
        setHost();
        ListView list = openFromServerScreen("ServerMovieDiscCopier", ScreenType.MOVIE_DISC_COPIER);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The host begins a third disc copy while the list is open; the activity is then paused
        // and resumed before the test waits for the new row.
        host.copyDisc("NORTHERN_LIGHTS", "Northern Lights", "Blu-ray");
        controller.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 3 && rowText(list, 2, R.id.status).startsWith(activity.getString(R.string.copying)));
        assertEquals("Northern Lights (NORTHERN_LIGHTS)", rowText(list, 2, R.id.title));
        String first = rowText(list, 2, R.id.status);
        // The copying row is polled on its own until the copy is done.
        waitFor(() -> !first.equals(rowText(list, 2, R.id.status)), 240);
    }

    @Test
    public void monitoringAndConverterListsShowTheHostsEntries() throws Exception {
        startHost();
        setHost();
        ListView monitoring = openFromServerScreen("ServerMonitoring", ScreenType.MONITORING);
        waitFor(() -> monitoring.getAdapter().getCount() == 1);
        assertEquals("The Long Voyage", rowText(monitoring, 0, R.id.title));
        // The monitoring row's identification column shows the disc-id label.
        assertEquals(activity.getString(R.string.disc_id), rowText(monitoring, 0, R.id.identification));

        // Returns to the Server screen so the converter can be opened from it.
        back();
        ListView converter = openFromServerScreen("ServerVideoConverter", ScreenType.VIDEO_CONVERTER);
        waitFor(() -> converter.getAdapter().getCount() == 1);
        assertEquals("The Long Voyage", rowText(converter, 0, R.id.title));
        assertEquals(activity.getString(R.string.done), rowText(converter, 0, R.id.status));
    }

    @Test
    public void itemPropertiesShowTheHostsDetailsAndThumbnail() throws Exception {
        startHost();
        setHost();
        ListView list = openFromServerScreen("ServerMovieDiscCopier", ScreenType.MOVIE_DISC_COPIER);
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        View properties = current(ScreenType.SERVER_ITEM_PROPERTIES).getView();
        ViewGroup table = properties.findViewById(R.id.tl_details);
        waitFor(() -> table.getChildCount() > 0);
        // The table holds label and value pairs, so child 1 of each row is the value: row 0 is the
        // title, and row 3 is the host's code for that title.
        assertEquals("The Long Voyage", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("5701234000017", ((TextView) ((ViewGroup) table.getChildAt(3)).getChildAt(1)).getText().toString());
        // The thumbnail becomes visible only once it has loaded from the host.
        waitFor(() -> properties.findViewById(R.id.whs_properties_thumb).getVisibility() == View.VISIBLE);
    }

    // ---- the user's steps

    /**
     * Synced collection, a tap on "Quiet Orchard", the page's overflow, Download: the host names one
     * play option, whose file comes over a slow link. Then Server, Downloads, until the title's row
     * shows progress.
     */
    private ListView startDownload() throws Exception {
        startHost();
        // At 32 KiB per second the 131072-byte file takes about 4 seconds, long enough to see
        // progress and to pause partway through.
        host.setFileBytesPerSecond(32 * 1024);
        setHost();
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        waitFor(() -> !MovieDatabase.getInstance().isSyncing());
        openFromCollection("Quiet Orchard");
        // The overflow opens as a popup window, not an options menu, so the Download entry is
        // clicked in that window's content.
        waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_bar_btn_overflow_menu) != null);
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_item_download).performClick();
        waitFor(() -> DownloadManager.getInstance().getItemCount() == 1);
        ListView list = openFromServerScreen("ServerDownloads", ScreenType.DOWNLOADS);
        // 131072 bytes is 0.125 MB, which the row shows as 0,1MB; the wait ends once the progress
        // text shows a size of that form.
        waitFor(() -> list.getAdapter().getCount() == 1 && rowText(list, 0, R.id.summary).contains("MB/0,1MB"));
        return list;
    }

    /** Settings, "Connect to My Movies server". */
    private AlertDialog openConnectDialog() {
        activity.showScreen(ScreenType.SETTINGS, null);
        ShadowLooper.idleMainLooper();
        Preference whs = ((PreferenceFragment) current(ScreenType.SETTINGS)).findPreference("WHSSetting");
        // Preference rows are not clicked as views here, so the listener is called directly; the
        // dialog it opens is then the latest alert dialog.
        whs.getOnPreferenceClickListener().onPreferenceClick(whs);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The addresses as the connect dialog stores them. */
    private void setHost() {
        // commit() writes synchronously, so the addresses can be read as soon as it returns.
        // refreshDrawer then lets the drawer show the Server item.
        AppSettings.getInstance().getAppPreferences().edit().putString("whs_local_host", "127.0.0.1")
                .putString("whs_host", "127.0.0.1").commit();
        activity.refreshDrawer();
        ShadowLooper.idleMainLooper();
    }

    /** The drawer's Server item, then one of its entries; returns that screen's list. */
    private ListView openFromServerScreen(String key, ScreenType screen) throws Exception {
        View item = activity.findViewById(R.id.drawer_item_server);
        // The Server item has to be visible, so a test that skipped setting the host fails here
        // rather than on a later click.
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        ShadowLooper.idleMainLooper();
        Preference entry = ((PreferenceFragment) current(ScreenType.SERVER)).findPreference(key);
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        ShadowLooper.idleMainLooper();
        // Each tool screen keeps its entries in the list with id android.R.id.list.
        ListView list = current(screen).getView().findViewById(android.R.id.list);
        assertNotNull(list);
        return list;
    }

    /** The host's ports the app calls; waits while another test run holds them. */
    private void startHost() throws Exception {
        // A BindException means another run still holds the ports. The loop retries every 500 ms
        // and rethrows once i passes 120, after 121 sleeps or about 60.5 seconds.
        for (int i = 0; host == null; i++) {
            try {
                host = MyMoviesHostStandIn.start(new File(MyMoviesHostStandIn.DEFAULT_SEED), 51414, 51415);
            } catch (BindException e) {
                if (i > 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a new row from the adapter each time, so the text reflects the adapter's current
        // data even before the list lays out again.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String message() {
        // Message text of the most recent alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

}
