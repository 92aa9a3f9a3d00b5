/*
 * Exercises remote control of media players end to end. Each test starts the main screen and adds
 * a player on the remote settings screen by typing into the add screen's preferences and pressing
 * done. Once that player reports connected and enabled, the test opens the drawer's Remote screen,
 * sends touches and checks what the device stub received. The stubs listen on loopback ports; the
 * host's ports are fixed, so it is started with retries. Stubs held in fields are stopped by the
 * After method, and local ones in a finally block.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.movies.model.FileInfo;
import app.movies.model.MediaSource;
import devices.DuneStandIn;
import devices.KodiStandIn;
import devices.MyMoviesHostStandIn;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.details.DeviceRemoteController.ConnectionState;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote control of media players from the app's start, against the loopback stand-ins
 * of the devices (stubs/devices): the Windows Media Center host, a Dune player and a Kodi player,
 * each added on the remote settings screen with the address the user types.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends MainScreenFixture {
    /**
     * Created by startHost and stopped in stopDevices; it stays null in tests that do not use the
     * host.
     */
    private MyMoviesHostStandIn host;
    /**
     * Set only by addDunePlayerAndSendAnIrCode, so stopDevices can free its port.
     */
    private DuneStandIn dune;

    @Before
    public void startApp() {
        startMainScreen();
    }

    @After
    public void stopDevices() {
        // The null checks let the same After method run after tests that started neither device.
        if (host != null) {
            host.stop();
        }
        if (dune != null) {
            dune.stop();
        }
    }

    @Test
    public void addWmcPlayerAndSendKeysAndACustomButton() throws Exception {
        startHost();
        // The address typed is loopback, where startHost has the host listening.
        addWmcPlayer("127.0.0.1");
        View remote = openConnectedRemote();

        // Remote buttons are found by their tag. The check waits for the host to record the key
        // because a press is only sent when the hold timer fires.
        press(remote.findViewWithTag("Home"));
        waitFor(() -> host.getReceived().contains("sendkey key=Home"));
        View pad = remote.findViewById(R.id.remote_directions_button);
        // A tap near the top centre of the direction pad, at half its width and a tenth of its
        // height, is read as Up.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 10f);
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 10f);
        waitFor(() -> host.getReceived().contains("sendkey key=Up"));

        // Custom buttons appear on the remote later than the fixed keys, so the test waits for the
        // tagged button before pressing it.
        waitFor(() -> remote.findViewWithTag("customButton2") != null);
        press(remote.findViewWithTag("customButton2"));
        waitFor(() -> host.getReceived().contains("sendcustombutton button=2"));
    }

    @Test
    public void addDunePlayerAndSendAnIrCode() throws Exception {
        // The stub is started on its default port because the add screen here is given only a name
        // and an address.
        dune = DuneStandIn.start(DuneStandIn.DEFAULT_PORT);
        // Row 1 in the add dialog opens the ADD_DUNE_PLAYER_SETTINGS screen.
        Fragment add = openAddScreen(1, ScreenType.ADD_DUNE_PLAYER_SETTINGS);
        type(add, "DunePlayerServerName", "Living room");
        type(add, "DunePlayerServerIp", "127.0.0.1");
        clickAdd();
        waitFor(() -> ServerTracker.getInstance().getDunePlayers().size() == 1);
        View remote = openConnectedRemote();

        View pad = remote.findViewById(R.id.remote_directions_button);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 10f);
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 10f);
        // This is the same top-centre tap as for the host; the check is on the exact IR code
        // string the DuneStandIn recorded.
        waitFor(() -> dune.getIrCodes().contains("EA15BF00"));
    }

    @Test
    public void addKodiPlayerAndPlayATitlesFileOnIt() throws Exception {
        // Port 0 lets the system pick a free port, which is then typed into the add screen. The
        // stub is a local, so the finally block stops it.
        KodiStandIn kodi = KodiStandIn.start(0, null, null);
        try {
            Fragment add = openAddScreen(2, ScreenType.ADD_XBMC_PLAYER_SETTINGS);
            type(add, "XbmcPlayerServerIp", "127.0.0.1");
            type(add, "XbmcPlayerServerPort", String.valueOf(kodi.getPort()));
            clickAdd();
            waitFor(() -> ServerTracker.getInstance().getXbmcPlayers().size() == 1);
            // The player's name as the tracker stored it; it is the label looked for in the play
            // dialog later.
            String player = ServerTracker.getInstance().getXbmcPlayers().get(0).getName();

            // Logging in and syncing brings in the collection so a title with a play button can be
            // opened. Title 1001 being stored and the sync being over means the data is ready.
            AppSettings.getInstance().saveCredentials("demo", "demo123");
            activity.findViewById(R.id.drawer_item_synchronized).performClick();
            waitFor(() -> MovieDatabase.getInstance().getDiscTitle("1001") != null && !MovieDatabase.getInstance().isSyncing());
            activity.findViewById(R.id.drawer_item_collection).performClick();
            openFromCollection("The Long Voyage");
            waitFor(() -> shown(activity.getWindow().getDecorView(), R.id.play_button) != null);
            shown(activity.getWindow().getDecorView(), R.id.play_button).performClick();
            ShadowLooper.idleMainLooper();

            // The player's name is a text inside a dialog row; climbing parents until a view has a
            // click listener reaches the clickable row.
            View option = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), player);
            while (!option.hasOnClickListeners()) {
                option = (View) option.getParent();
            }
            option.performClick();
            // The check is on the exact file path the stub was asked to play.
            waitFor(() -> kodi.getPlayed().contains("smb://nas/movies/The Long Voyage.mkv"));
        } finally {
            kodi.stop();
        }
    }

    @Test
    public void kodiRemoteSendsTheDirectionPadAndReportsAPlayerThatStopsAnswering() throws Exception {
        KodiStandIn kodi = KodiStandIn.start(0, null, null);
        try {
            Fragment add = openAddScreen(2, ScreenType.ADD_XBMC_PLAYER_SETTINGS);
            type(add, "XbmcPlayerServerName", "Kodi");
            type(add, "XbmcPlayerServerIp", "127.0.0.1");
            type(add, "XbmcPlayerServerPort", String.valueOf(kodi.getPort()));
            clickAdd();
            waitFor(() -> ServerTracker.getInstance().getXbmcPlayers().size() == 1);
            View remote = openConnectedRemote();

            View pad = remote.findViewById(R.id.remote_directions_button);
            touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 10f);
            touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 10f);
            // Each key is waited for before the next touch, so the recorded list follows the order
            // of the touches. The first is Up from the top centre; the second is Left from the
            // middle of the left edge, at a tenth of the width.
            waitFor(() -> kodi.getKeys().size() == 1);
            touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 10f, pad.getHeight() / 2f);
            touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 10f, pad.getHeight() / 2f);
            waitFor(() -> kodi.getKeys().size() == 2);
            assertEquals(Arrays.asList("Input.Up", "Input.Left"), kodi.getKeys());
            // While connected, the overflow's status line reads the connected_to string followed
            // by the name typed above.
            assertEquals(activity.getString(R.string.connected_to) + " Kodi", statusText());

            // Stopping the stub mid-test makes the player stop answering; the status line must
            // switch to the not-connected text and the direction pad must be disabled.
            kodi.stop();
            waitFor(() -> (activity.getString(R.string.not_connected_controlling) + " Kodi").equals(statusText()));
            assertFalse(remote.findViewById(R.id.remote_directions_button).isEnabled());
        } finally {
            kodi.stop();
        }
    }

    @Test
    public void aPlayerWhosePingReplyIsNotPongLeavesTheDefaultPlayerAsItWas() throws Exception {
        // Set by the handler after it has answered, so the wait cannot pass before the app has
        // actually contacted this server.
        AtomicBoolean answered = new AtomicBoolean();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every /jsonrpc request with a JSON-RPC 2.0 result of OK, a reply the app must
        // not accept from a player.
        other.createContext("/jsonrpc", exchange -> {
            byte[] reply = "{\"id\":1,\"jsonrpc\":\"2.0\",\"result\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
            answered.set(true);
        });
        other.start();
        try {
            // Read before the add, so the later comparison can check by identity that the default
            // player was not replaced.
            FileInfo before = ServerTracker.defaultPlayer;
            Fragment add = openAddScreen(2, ScreenType.ADD_XBMC_PLAYER_SETTINGS);
            type(add, "XbmcPlayerServerIp", "127.0.0.1");
            type(add, "XbmcPlayerServerPort", String.valueOf(other.getAddress().getPort()));
            clickAdd();
            waitFor(() -> answered.get() && ServerTracker.defaultPlayer == before);
            // The player is not kept in the tracker either.
            assertTrue(ServerTracker.getInstance().getXbmcPlayers().isEmpty());
        } finally {
            other.stop(0);
        }
    }

    /** The connection line of the remote's overflow menu. */
    private String statusText() {
        // Rebuilds the menu for the current screen, opens the overflow and reads the status view
        // from whichever window holds it, since the overflow is a popup outside the activity's
        // view tree.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        ShadowLooper.idleMainLooper();
        return ((TextView) findInWindows(R.id.menu_item_connection_status_text)).getText().toString();
    }

    @Test
    public void mouseAndKeyboardScreenMovesClicksAndTypes() throws Exception {
        startHost();
        addWmcPlayer("127.0.0.1");
        openConnectedRemote();
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        ShadowLooper.idleMainLooper();
        // Kept so the test can check afterwards that opening the keyboard screen hid the remote's
        // fragment.
        Fragment remoteFragment = current(ScreenType.REMOTE);
        View keyboardItem = findInWindows(R.id.menu_item_show_keyboard);
        assertNotNull(keyboardItem);
        keyboardItem.performClick();
        ShadowLooper.idleMainLooper();
        View pad = current(ScreenType.REMOTE_MOUSE_AND_KEYBOARD).getView();
        assertFalse(remoteFragment.isVisible());

        View touchPad = pad.findViewById(R.id.flTouchPad);
        // A drag of 10 pixels right and none down on the touch pad. The host is expected to
        // receive a move with x=18 and y=0, in either parameter order.
        touch(touchPad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(touchPad, MotionEvent.ACTION_MOVE, 20, 10);
        touch(touchPad, MotionEvent.ACTION_UP, 20, 10);
        View leftButton = pad.findViewById(R.id.flLeftButton);
        // The left button sends a click; only its button and up=true parts are checked, whatever
        // other parameters come with it.
        touch(leftButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(leftButton, MotionEvent.ACTION_UP, 1, 1);
        ((EditText) pad.findViewById(R.id.edit)).getText().append("x");

        waitFor(() -> host.getReceived().contains("MouseMove x=18 y=0") || host.getReceived().contains("MouseMove y=0 x=18"));
        waitFor(() -> host.getReceived().stream().anyMatch(s -> s.startsWith("MouseClick") && s.contains("button=left") && s.contains("up=true")));
        // Appending x to the edit field is sent to the host as a typed key.
        waitFor(() -> host.getReceived().contains("typekey key=x"));

        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        // The keyboard screen's settings action opens its own preference screen, recognised by its
        // TapToClick preference.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_settings, 0);
        ShadowLooper.idleMainLooper();
        assertNotNull(((PreferenceFragment) current(ScreenType.REMOTE_MOUSE_AND_KEYBOARD_SETTINGS)).findPreference("TapToClick"));
    }

    @Test
    public void freeEditionStopsTheRemoteAfterItsCommandQuota() throws Exception {
        startHost();
        addWmcPlayer("127.0.0.1");
        View remote = openConnectedRemote();
        // Home is pressed one time more than MyMoviesApp.defaultCount. With a quota of, say, 10,
        // that is 11 presses, of which exactly 10 must reach the host while the limit message is
        // shown in a progress dialog.
        for (int i = 0; i <= MyMoviesApp.defaultCount; i++) {
            press(remote.findViewWithTag("Home"));
        }
        waitFor(() -> homeKeys() == MyMoviesApp.defaultCount && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.remote_limit).equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // The pause and idle give any late send time to arrive, so the equality below proves the
        // extra press was dropped and not just delayed.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(MyMoviesApp.defaultCount, homeKeys());
    }

    private long homeKeys() {
        // Counts only exact Home key lines, so other commands the host records do not add to the
        // total.
        return host.getReceived().stream().filter(s -> s.equals("sendkey key=Home")).count();
    }

    @Test
    public void playerAddressThatDoesNotAnswerShowsTheConnectionError() throws Exception {
        Fragment add = openAddScreen(0, ScreenType.ADD_WMC_PLAYER_SETTINGS);
        type(add, "WmcPlayerServerName", "Study");
        type(add, "WmcPlayerServerIp", "127.0.0.2");
        // Remembers the alert dialog that is latest before the click, so only a new dialog with
        // the failure message satisfies the wait.
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        clickAdd();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(R.string.error_connection_wmc_failed_prompt).equals(message()));
        // A failed connection leaves no server added.
        assertTrue(ServerTracker.getInstance().getManualServers().isEmpty());
    }

    @Test
    public void emptyPlayerAddressIsRefused() throws Exception {
        Fragment add = openAddScreen(1, ScreenType.ADD_DUNE_PLAYER_SETTINGS);
        type(add, "DunePlayerServerName", "Living room");
        clickAdd();
        // With no address typed, the refusal message is shown as soon as done is handled, with no
        // wait, and the add screen stays in place.
        assertEquals(activity.getString(R.string.not_valid_ip), message());
        assertTrue(add.isAdded());
    }

    /** The host's ports are fixed by the app; waits while another test run holds them. */
    private void startHost() throws Exception {
        // Loops until host is set. A BindException means another run holds the ports, so the loop
        // sleeps 500 ms and retries. It throws once i passes 120, which is after 122 attempts and
        // about a minute of waiting. Any other exception ends the loop at once.
        for (int i = 0; host == null; i++) {
            try {
                host = MyMoviesHostStandIn.start(new File(MyMoviesHostStandIn.DEFAULT_SEED), MyMoviesHostStandIn.DEFAULT_PORTS);
            } catch (BindException e) {
                if (i > 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    // ---- the user's steps

    private void addWmcPlayer(String ip) throws Exception {
        Fragment add = openAddScreen(0, ScreenType.ADD_WMC_PLAYER_SETTINGS);
        type(add, "WmcPlayerServerName", "Living room PC");
        type(add, "WmcPlayerServerIp", ip);
        clickAdd();
        // The tracker lists this kind of player among its manual servers; a count of exactly one
        // means the add succeeded and nothing else was listed.
        waitFor(() -> ServerTracker.getInstance().getManualServers().size() == 1);
    }

    /** Remote settings (which turns remote control on), Add player, the chosen kind of player. */
    private Fragment openAddScreen(int kind, ScreenType screen) {
        // The settings screen is shown directly through the activity rather than through the
        // drawer.
        activity.showScreen(ScreenType.REMOTE_SETTINGS, null);
        ShadowLooper.idleMainLooper();
        PreferenceFragment settings = (PreferenceFragment) current(ScreenType.REMOTE_SETTINGS);
        ((CheckBoxPreference) settings.findPreference("key_remote_enable")).setChecked(true);
        // The idle lets the checkbox change take effect before the add entry is used.
        ShadowLooper.idleMainLooper();
        Preference add = settings.findPreference("key_add_player");
        // The preference's click listener is called directly and opens the dialog of player kinds.
        // kind is the row picked there: the tests use 0, 1 and 2 with the ADD_WMC, ADD_DUNE and
        // ADD_XBMC settings screens.
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
        ShadowLooper.idleMainLooper();
        return current(screen);
    }

    /** The drawer's Remote item; the single player is connected and its remote enabled. */
    private View openConnectedRemote() throws Exception {
        View item = activity.findViewById(R.id.drawer_item_remote);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        ShadowLooper.idleMainLooper();
        // Takes the first player, which is the intended one because every caller has added exactly
        // one player before.
        MediaSource player = ServerTracker.getInstance().getAllPlayers().get(0);
        waitFor(() -> ServerTracker.getInstance().getPlayerView(player).getState() == ConnectionState.CONNECTED_AND_ENABLED);
        return current(ScreenType.REMOTE).getView();
    }

    private void clickAdd() {
        // Rebuilds the options menu so the done item that fires is the one of the add screen now
        // shown.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the preference's text directly, as accepting its edit dialog would.
     */
    private static void type(Fragment fragment, String key, String text) {
        ((EditTextPreference) ((PreferenceFragment) fragment).findPreference(key)).setText(text);
    }

    /** A tap on a remote button: it is sent when the hold timer fires. */
    private static void press(View button) {
        assertNotNull(button);
        // Down and up at (1, 1), inside the button, with no move between them.
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    private static void touch(View view, int action, float x, float y) {
        // Both event times are the current uptime, so the down and up of a tap follow each other
        // at once. The event is recycled after dispatch because obtain takes it from a pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A view in any window shown, e.g. the remote's overflow menu (a popup window). */
    private static View findInWindows(int id) {
        // Walks each window root the window manager knows, in the order of its names, and returns
        // the first view with the id, or null if no window has one.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View found = windows.getRootView(name).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View shown(View root, int id) {
        // Depth-first search for the first view with the id that is actually shown. Same-id views
        // inside hidden screens are skipped, and null is returned if none is shown.
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String message() {
        // The text of the latest alert dialog's message, as the user sees it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

}
