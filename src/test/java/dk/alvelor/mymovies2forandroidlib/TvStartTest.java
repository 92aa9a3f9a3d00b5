/*
 * Runs the TV start under TV screen qualifiers with the seed account demo logged in. Every test
 * starts the web service stub and saves the credentials first. One test follows the full path from
 * the TV splash through the welcome pager to the main screen. The other skips the welcome and
 * waits for the synced titles. Teardown closes the main activity only when a test built it, then
 * closes the database and stops the service.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.androidtv.MainAndroidTvActivity;
import dk.alvelor.mymovies2forandroidlib.gui.androidtv.SplashScreenAndroidTvActivity;
import dk.alvelor.mymovies2forandroidlib.gui.androidtv.WelcomeAndroidTvActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TabletCollectionFragment;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.acceptSync;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.visibleTexts;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV start on a TV's screen (large, landscape), logged in with the seed account demo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land-television")
public class TvStartTest {
    /**
     * The stub started for this test, stopped in close.
     */
    private WebServiceStub service;
    /**
     * Null unless a test built the main screen, which tells close whether there is an activity to
     * tear down.
     */
    private ActivityController<MainAndroidTvActivity> main;

    @Before
    public void logIn() throws Exception {
        service = AppLauncher.startWebService();
        // Prepares the app through AppLauncher before the credentials are saved.
        AppLauncher.signApp();
        AppSettings.getInstance().saveCredentials("demo", "demo123");
    }

    @Test
    public void tvStartShowsTheTvWelcomeThenTheTvMainScreenInLandscape() {
        Activity splash = Robolectric.buildActivity(SplashScreenAndroidTvActivity.class).setup().get();
        // The TV splash requests landscape itself; the landscape qualifier alone does not prove
        // that.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeAndroidTvActivity.class.getName(), next.getComponent().getClassName());

        FragmentActivity welcome = Robolectric.buildActivity(WelcomeAndroidTvActivity.class, next).setup().get();
        ViewPager pager = welcome.findViewById(R.id.pager);
        // The pager jumps to index 4 without animation, and idling the looper lets the page settle
        // before get_started is clicked.
        pager.setCurrentItem(4, false);
        ShadowLooper.idleMainLooper();
        welcome.findViewById(R.id.get_started).performClick();
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainAndroidTvActivity.class.getName(), next.getComponent().getClassName());

        main = Robolectric.buildActivity(MainAndroidTvActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        // The collection is looked up through the framework fragment manager, because it is held
        // in fragment_container.
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TabletCollectionFragment);
    }

    @Test
    public void tvStartShowsTheSyncedTitles() throws Exception {
        // Without this flag the splash would start the welcome guide, and its intent could not
        // build the main screen.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE)
                .edit().putBoolean("ShowWelcome", false).commit();
        Activity splash = Robolectric.buildActivity(SplashScreenAndroidTvActivity.class).setup().get();
        // The main screen is built straight from the splash's intent.
        main = Robolectric.buildActivity(MainAndroidTvActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        acceptSync();
        // Both seed titles of demo must be visible before the test passes.
        waitFor(() -> visibleTexts(main.get().getWindow().getDecorView()).containsAll(Arrays.asList("The Long Voyage", "Quiet Orchard")));
    }

    @After
    public void close() throws Exception {
        if (main != null) {
            // The test waits until the database is no longer busy, so the activity is not
            // destroyed while database work runs.
            waitFor(() -> !MovieDatabase.getInstance().isBusy());
            main.pause().stop().destroy();
        }
        // The database and the service are closed in every test, so the next test starts from a
        // fresh database and a fresh stub.
        MovieDatabase.getInstance().close();
        service.stop();
    }
}
