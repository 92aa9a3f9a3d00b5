package dk.alvelor.mymovies2forandroidlib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TabletCollectionFragment;
import webservice.WebServiceStub;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.acceptSync;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests that drive MainActivity against the web-service stand-in: the stand-in starts before
 * each test, and after it the main screen is closed and the stand-in stopped.
 */
public abstract class MainScreenFixture {
    protected WebServiceStub service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startService() throws Exception {
        service = AppLauncher.prepareApp();
    }

    /** The main screen, as the launcher starts it. */
    protected void startMainScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /** Logged in, the main screen starts, the user accepts the sync prompt and the collection loads. */
    protected void startSynced(String userName, String password) throws Exception {
        AppSettings.getInstance().saveCredentials(userName, password);
        startMainScreen();
        acceptSync();
        waitFor(() -> rows() > 0);
    }

    /** The fragment of the screen on top. */
    protected Fragment current() {
        return activity.getFragmentManager().findFragmentByTag(MainBaseActivity.getCurrentScreen().fragmentTag());
    }

    /** The fragment of this screen, which must be there. */
    protected Fragment current(ScreenType screen) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(screen.fragmentTag());
        assertNotNull(screen.name(), fragment);
        return fragment;
    }

    /** The rows of the collection list, when the collection is on top. */
    protected int rows() {
        Fragment fragment = current();
        return fragment instanceof TabletCollectionFragment && ((TabletCollectionFragment) fragment).getListView().getAdapter() != null
                ? ((TabletCollectionFragment) fragment).getListView().getAdapter().getCount() : 0;
    }

    /** Shows the screen as the app's navigation does and returns its fragment, laid out. */
    protected Fragment open(ScreenType screen, Bundle... arguments) {
        activity.showScreen(screen, arguments.length > 0 ? arguments[0] : null);
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(screen.fragmentTag());
        assertNotNull(fragment.getView());
        return fragment;
    }

    /** The options menu as the shown screen prepares it. */
    protected Menu menu() {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getOptionsMenu();
    }

    /** The Back key, pressed and released. */
    protected void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopAppAndService() throws Exception {
        // The app's managers are singletons: a screen left open would keep listening, and a
        // database left open would carry this test's collection into the next.
        if (controller != null) {
            waitFor(() -> !MovieDatabase.getInstance().isBusy());
            controller.pause().stop().destroy();
        }
        MovieDatabase.getInstance().close();
        service.stop();
    }
}
