package dk.alvelor.mymovies2forandroidlib;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TabletCollectionFragment;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.acceptSync;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests that drive MainActivity against the web-service stand-in: the stand-in starts before
 * each test, and after it the main screen is closed and the stand-in stopped.
 */
public abstract class MainScreenFixture {
    /**
     * Set before each test. Subclasses edit its accounts before the app starts to shape what a
     * sync returns.
     */
    protected WebServiceStub service;
    /**
     * Stays null until startMainScreen; teardown uses that to tell whether there is an activity to
     * close.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startService() throws Exception {
        service = AppLauncher.prepareApp();
    }

    /** The main screen, as the launcher starts it. */
    protected void startMainScreen() {
        // setup takes the activity through create, start and resume and makes it visible; the idle
        // then runs work the screens posted while starting.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /** Logged in, the main screen starts, the user accepts the sync prompt and the collection loads. */
    protected void startSynced(String userName, String password) throws Exception {
        // The credentials are stored before the activity starts, so the app opens logged in and
        // asks to sync.
        AppSettings.getInstance().saveCredentials(userName, password);
        startMainScreen();
        acceptSync();
        // The sync runs in the background, so the first rows mark the collection as loaded.
        waitFor(() -> rows() > 0);
    }

    /** The fragment of the screen on top. */
    protected Fragment current() {
        // Returns null when no fragment with the current screen's tag is attached.
        return activity.getFragmentManager().findFragmentByTag(MainBaseActivity.getCurrentScreen().fragmentTag());
    }

    /** The fragment of this screen, which must be there. */
    protected Fragment current(ScreenType screen) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(screen.fragmentTag());
        // The screen's name is the failure message, so a missing fragment says which screen it
        // was.
        assertNotNull(screen.name(), fragment);
        return fragment;
    }

    /** The rows of the collection list, when the collection is on top. */
    protected int rows() {
        Fragment fragment = current();
        // Returns zero when another screen is on top or the adapter is not set yet, so callers can
        // poll it safely.
        return fragment instanceof TabletCollectionFragment && ((TabletCollectionFragment) fragment).getListView().getAdapter() != null
                ? ((TabletCollectionFragment) fragment).getListView().getAdapter().getCount() : 0;
    }

    /** Shows the screen as the app's navigation does and returns its fragment, laid out. */
    protected Fragment open(ScreenType screen, Bundle... arguments) {
        // Only the first Bundle is used; with none, the screen gets null arguments.
        activity.showScreen(screen, arguments.length > 0 ? arguments[0] : null);
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(screen.fragmentTag());
        assertNotNull(fragment.getView());
        return fragment;
    }

    /** The texts shown on the screen. */
    protected List<String> texts() {
        return AppLauncher.visibleTexts(activity.getWindow().getDecorView());
    }

    /** The options menu as the shown screen prepares it. */
    protected Menu menu() {
        // Invalidating first makes the activity prepare the menu for the screen now shown, rather
        // than return one built for an earlier screen.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getOptionsMenu();
    }

    /**
     * Opens the details of a title the shown screen lists, as a tap on its cover, and waits until
     * the page has bound its header: the page's rows show before that.
     */
    protected void openFromCollection(String title) throws Exception {
        // Waits for a cover item, not just for the text, because the title may first show where
        // there is no cover.
        waitFor(() -> collectionItem(title) != null);
        collectionItem(title).findViewById(R.id.thumb_container).performClick();
        // The screen switches before the page binds its header, so the wait also needs a non-empty
        // header title.
        waitFor(() -> MainBaseActivity.getCurrentScreen() == ScreenType.COLLECTION_ITEM_DETAILS && !headerTitle().isEmpty());
    }

    /** The collection's cover item that shows the title, or null while the title shows elsewhere or not at all. */
    private View collectionItem(String title) {
        View item = AppLauncher.find(activity.getWindow().getDecorView(), title);
        // Climbs from the view showing the text until one contains thumb_container; a parent that
        // is not a View ends the climb with null.
        while (item != null && item.findViewById(R.id.thumb_container) == null) {
            item = item.getParent() instanceof View ? (View) item.getParent() : null;
        }
        return item;
    }

    /**
     * Confirms an edit with the button, as a tap on it, and waits until the app has finished the
     * save that starts: the reply is in the database and the app has told its screens, the work
     * that rebuilds the details page from the database has ended, and no wait dialog is left.
     */
    protected void save(View confirm) throws Exception {
        boolean[] saved = {false};
        // The manager's change callback sets the flag; a one-element array lets the lambda write
        // to it.
        PersonalDataManager.DataChangeListener listener = change -> saved[0] = true;
        // Added before the click so a change reported at once is not missed.
        PersonalDataManager.getInstance().addListener(listener);
        try {
            confirm.performClick();
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // The pool must also be idle with an empty queue. A task still queued could start
            // rebuilding the page after the wait had already passed.
            waitFor(() -> saved[0] && background.getActiveCount() == 0 && background.getQueue().isEmpty()
                    && ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        } finally {
            // Removed in finally because the manager is a singleton and a leftover listener would
            // outlive the test.
            PersonalDataManager.getInstance().removeListener(listener);
        }
    }

    /** The name in the header of the details page on top; empty until the page has bound it. */
    protected String headerTitle() {
        View page = current() == null ? null : current().getView();
        TextView title = page == null ? null : (TextView) page.findViewById(R.id.title);
        return title == null ? "" : title.getText().toString();
    }

    /**
     * Taps the view: the nearest of it and its parents that takes a tap, else the list row it is
     * in. A row the list does not enable (such as a header added as not selectable) takes no tap.
     */
    protected void tap(View view) {
        // Stops at the first view with a click listener, or at the first whose parent is a list;
        // in that case the view is the list's row.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            // The check refuses a row the list does not enable, so the test only clicks what a
            // user could click.
            assertTrue("row " + position + " takes no tap", list.getAdapter().isEnabled(position));
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        ShadowLooper.idleMainLooper();
    }

    /** The Back key, pressed and released. */
    protected void back() {
        // Both events are sent because the activity handles Back when the key is released.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopAppAndService() throws Exception {
        // The app's managers are singletons: a screen left open would keep listening, and a
        // database left open would carry this test's collection into the next.
        if (controller != null) {
            // Destroying while the database is still working would leave that work running into
            // the next test.
            waitFor(() -> !MovieDatabase.getInstance().isBusy());
            // Going through pause, stop and destroy in the platform's order lets the screens take
            // down what they set up.
            controller.pause().stop().destroy();
        }
        // Closed even when no activity was started, since a test may have opened the database
        // without one.
        MovieDatabase.getInstance().close();
        // Stopped last, once nothing in the app can still call it.
        service.stop();
    }
}
