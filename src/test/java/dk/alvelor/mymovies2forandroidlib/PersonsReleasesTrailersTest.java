/*
 * Drives MainActivity under Robolectric through the persons list, this week's releases and the
 * trailers screen. It runs against a web service started from a rewritten seed file and a trailer
 * feed served on a free local port. Setup rewrites one release date to today, points the app at
 * the feed through a system property, turns off the welcome screen and stores demo credentials,
 * all before the activity is built. Each test opens a screen with open or shown, polls with
 * waitFor until the asynchronously loaded list or text appears, then finds and clicks rows through
 * rowWithText and click.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import devices.TrailerFeedStandIn;
import dk.alvelor.mymovies2forandroidlib.chromecast.LocalPlayerActivity;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Persons, new releases and trailers from the main screen, against the stand-in web
 * service (stubs/webservice) and the stand-in trailer feed (stubs/devices/TrailerFeedStandIn).
 */
@RunWith(RobolectricTestRunner.class)
public class PersonsReleasesTrailersTest {
    /**
     * Created fresh in startServersAndApp for every test and stopped in stopServers.
     */
    private WebServiceStub service;
    private TrailerFeedStandIn feed;
    /**
     * Built, set up and idled once per test; every helper below acts on this instance.
     */
    private MainActivity activity;

    @Before
    public void startServersAndApp() throws Exception {
        // The catalogue's "Signal Lost" is released today, so it is a release of this week.
        File seed = File.createTempFile("seed", ".xml");
        // Formats as two-digit month, two-digit day and four-digit year in the US locale, the same
        // shape as the date text the seed carries.
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
        // Copies the default seed to a temporary file with the fixed date text replaced by today
        // at midnight; reading and writing as UTF-8 keeps non-ASCII text intact.
        Files.write(seed.toPath(), new String(Files.readAllBytes(new File(WebServiceStub.DEFAULT_SEED).toPath()), StandardCharsets.UTF_8)
                .replace("02/12/2019 12:00:00 AM", today + " 12:00:00 AM").getBytes(StandardCharsets.UTF_8));
        service = AppLauncher.startWebService(seed);
        // Port 0 lets the feed bind any free port; the trailers test reads it back through getPort
        // to build the URLs it expects.
        feed = TrailerFeedStandIn.start(0, new File(TrailerFeedStandIn.DEFAULT_FEED));
        // Set before the activity is built so the app can find the feed's URL; stopServers clears
        // it again after each test.
        System.setProperty(TrailerFeedStandIn.SYSTEM_PROPERTY, feed.getFeedUrl());
        // commit writes synchronously, so the flag is stored before the activity below starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE)
                .edit().putBoolean("ShowWelcome", false).commit();
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-thread work queued during setup so each test begins on a settled screen.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServers() {
        // Runs after every test, passed or failed, so ports and the system property are released
        // for the next one.
        feed.stop();
        service.stop();
        System.clearProperty(TrailerFeedStandIn.SYSTEM_PROPERTY);
    }

    @Test
    public void listPersonsAndOpenOneWithTheirTitles() throws Exception {
        // The persons screen lists the synced catalogue, so the sync is started and awaited before
        // the screen opens.
        MovieDatabase.getInstance().startSync(activity);
        waitFor(() -> !MovieDatabase.getInstance().isSyncing());
        ListFragment persons = (ListFragment) open(Screens.ScreenType.PERSONS);
        // The adapter is filled asynchronously; a null adapter and an empty one both mean not
        // loaded yet.
        waitFor(() -> persons.getListAdapter() != null && persons.getListAdapter().getCount() > 0);
        int row = rowWithText(persons.getListView(), "Anna Berg");
        click(persons.getListView(), row);
        Fragment details = shown(Screens.ScreenType.PERSON_DETAILS);
        // The biography text fills in after the screen appears, so empty means still loading.
        waitFor(() -> text(details, R.id.person_biography).length() > 0);
        // A credit is expected in the biography as the title, the year in brackets, "as" and the
        // role.
        assertTrue(text(details, R.id.person_biography).contains("The Long Voyage (2009) as Captain Hale"));
        // The details fragment is itself a ListFragment whose rows list the person's titles.
        ListView titles = ((ListFragment) details).getListView();
        assertTrue(rowWithText(titles, "The Long Voyage") >= 0);
    }

    @Test
    public void aPersonTheCatalogueLacksShowsNotFound() throws Exception {
        // No sync runs in this test, so the catalogue holds no person by this name.
        Bundle arguments = new Bundle();
        arguments.putString("name", "Nobody Known");
        activity.showScreen(Screens.ScreenType.PERSON_DETAILS, arguments);
        Fragment details = shown(Screens.ScreenType.PERSON_DETAILS);
        waitFor(() -> text(details, R.id.person_biography).length() > 0);
        // Exact equality: the not-found string must be the whole biography text.
        assertEquals(activity.getString(R.string.person_not_found), text(details, R.id.person_biography));
    }

    @Test
    public void listThisWeeksReleasesAndOpenOne() throws Exception {
        ListFragment releases = (ListFragment) open(Screens.ScreenType.RELEASES);
        waitFor(() -> releases.getListAdapter() != null && releases.getListAdapter().getCount() > 0);
        // Only the seed title whose date was moved to today is expected, so the list has exactly
        // one row.
        assertEquals(1, releases.getListAdapter().getCount());
        // The free edition, unpaid, shows its limit notice (PurchaseManager.isAccessAllowed).
        assertEquals(View.VISIBLE, releases.getView().findViewById(R.id.limit_notification).getVisibility());
        click(releases.getListView(), rowWithText(releases.getListView(), "Signal Lost"));
        Fragment details = shown(Screens.ScreenType.COLLECTION_ITEM_DETAILS);
        waitFor(() -> AppLauncher.visibleTexts(details.getView()).contains("Signal Lost"));
    }

    @Test
    public void listTrailersAndPlayOneInTheLocalPlayer() throws Exception {
        ListFragment trailers = (ListFragment) open(Screens.ScreenType.TRAILERS);
        waitFor(() -> trailers.getListAdapter() != null && trailers.getListAdapter().getCount() > 0);
        click(trailers.getListView(), rowWithText(trailers.getListView(), "Harbour Lights"));
        Fragment details = shown(Screens.ScreenType.COLLECTION_ITEM_DETAILS);
        // the feed's title, description and cast on the trailer's details page
        waitFor(() -> AppLauncher.visibleTexts(details.getView()).containsAll(java.util.Arrays.asList("Harbour Lights",
                "A lighthouse keeper finds a logbook that should not exist.", "Anna Berg, Paul Quist")));
        // The click's effects run on the main looper, so it is idled before the started activity
        // is read.
        details.getView().findViewById(R.id.play_button).performClick();
        ShadowLooper.idleMainLooper();
        // Reads the Intent the play click asked to start; its component and extras are checked
        // below.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The feed serves clips and images from the loopback address on the port it bound, so
        // expected URLs are built from getPort rather than a fixed number.
        String base = "http://127.0.0.1:" + feed.getPort() + "/";
        assertEquals(base + "clips/harbour_lights_trailer.mp4", player.getStringExtra("video"));
        assertEquals(base + "images/harbour_lights_poster_large.png", player.getStringExtra("cover"));
        // Starts the local player with that Intent; setup must complete without throwing.
        Robolectric.buildActivity(LocalPlayerActivity.class, player).setup();
    }

    /**
     * Shows the screen with no arguments and returns its fragment once the transaction has run.
     */
    private Fragment open(Screens.ScreenType screen) {
        activity.showScreen(screen, null);
        return shown(screen);
    }

    /**
     * Fragment transactions commit through the main looper, so it is idled before the lookup; the
     * result is null when no fragment carries the screen's tag.
     */
    private Fragment shown(Screens.ScreenType screen) {
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentByTag(screen.fragmentTag());
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Lays the list out and returns the position of the row showing the text. */
    private static int rowWithText(ListView list, String text) {
        // A ListView creates row views only after measure and layout; an exact 1000 by 4000 pixel
        // area holds every row of these short lists, and rows past that height would not be
        // searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppLauncher.visibleTexts(list.getChildAt(i)).contains(text)) {
                // Child indexes count from the first visible row, so it is added to give the
                // adapter position; for an unscrolled list that offset is 0.
                return list.getFirstVisiblePosition() + i;
            }
        }
        // -1 when no child shows the text; click turns that into a "no such row" failure.
        return -1;
    }

    private static void click(ListView list, int position) {
        assertTrue("no such row", position >= 0);
        // Goes through the list's item click handling with the row's view, position and id; the
        // child index is the position minus the first visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, each pass sleeping 50 ms of real time for background threads and
        // then advancing the paused main looper by 50 ms so posted callbacks run: about 10 seconds
        // in all.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One last check after the loop, so a condition that turned true on the final pass still
        // passes.
        assertTrue("timed out", condition.call());
    }
}
