/*
 * Walks the app's whole way in by dispatched touch events on a 360 by 740 dp phone with native
 * graphics: splash, login, welcome pager, main activity, sync dialog, drawer, overflow sort and a
 * cover that opens the details page. Robolectric does not start the next activity itself, so
 * follow builds it from the intent the previous one recorded. touch checks that the target is
 * shown, sized and inside its window, taps its centre, then draws frames on a 16 ms clock until
 * the expected effect holds. Once the main activity exists it is stored in the fixture's
 * controller and activity fields, so texts, rows and current work on it.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.SplashScreenActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way in from the app's start on a phone of 360 by 740 dp, by touch: each control on the way
 * must be shown, larger than 0 px, inside its window, and take the touch at its centre (a view that
 * covers it would take the touch instead, and the next step would not come).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensTest extends MainScreenFixture {

    /** A finger's tap at the centre of the view, given to the window that shows it. */
    private static void touch(View view) throws Exception {
        // With a condition that is always true, only the minimum 60 frames run, about one second
        // at 16 ms a frame.
        touch(view, () -> true);
    }

    /**
     * The tap, then frames drawn (as the screen draws them, which moves the page turns and drawer
     * slides the tap starts) for a second and on until what the tap brings about holds.
     */
    private static void touch(View view, Callable<Boolean> done) throws Exception {
        // Dispatching to the root view uses the same coordinate space as getLocationInWindow, so
        // the computed centre hits the view if nothing covers it.
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A view with an id is named by its resource entry name in failure messages; one without
        // an id falls back to toString.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name + " is off the screen", at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
        // The tap lands on the centre. For example, a 200 by 48 px view at (20, 100) is tapped at
        // (120, 124).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // DOWN and UP share the down time, and UP comes 50 ms later, which makes a short tap and
        // not a long press.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A single bitmap the size of the window is reused as the canvas for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Short-circuiting means done is first called at frame 60. Frame 600, about 9.6 seconds of
        // clock time, fails the test.
        for (int frame = 0; frame < 60 || !done.call(); frame++) {
            assertTrue("the tap on " + name + " brought nothing about", frame < 600);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /** The activity the given one has started. */
    private static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity consumes the recorded intent. setup runs create, start and resume
        // on the activity the intent names.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** The drawer's toggle: the toolbar's navigation button. */
    private View drawerToggle() {
        // Takes the toolbar's first ImageButton child as the navigation button.
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer toggle");
    }

    @Test
    public void theWayInFromTheStartTakesEachTouch() throws Exception {
        // Setting ShowWelcome makes the welcome pager the activity that follows login.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE)
                .edit().putBoolean("ShowWelcome", true).commit();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity login = follow(splash);
        // The field is touched to show that it takes the touch; the text is then set directly,
        // because a tap types nothing.
        touch(login.findViewById(R.id.username));
        ((TextView) login.findViewById(R.id.username)).setText("demo");
        touch(login.findViewById(R.id.password));
        ((TextView) login.findViewById(R.id.password)).setText("demo123");
        touch(login.findViewById(R.id.log_in));
        // peekNextStartedActivity leaves the intent in place, so follow can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Activity welcome = follow(login);
        ViewGroup dots = (ViewGroup) ((ViewGroup) welcome.findViewById(R.id.page_indicator)).getChildAt(0);
        ViewGroup pager = welcome.findViewById(R.id.pager);
        // Taps the last dot and waits until the pager rests on the last page. With 4 dots and a
        // pager w px wide, that means scrollX = 3w.
        touch(dots.getChildAt(dots.getChildCount() - 1), () -> pager.getScrollX() == (dots.getChildCount() - 1) * pager.getWidth());
        touch(welcome.findViewById(R.id.get_started));

        // Replaces the fixture's controller and activity, so the fixture's helpers read this
        // activity from here on.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        activity = controller.get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        touch(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits until syncing has stopped and rows() reports at least one row.
        waitFor(() -> !MovieDatabase.getInstance().isSyncing() && rows() > 0);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer slides in over several frames, so the tap's frames run on until the drawer
        // reports open.
        touch(drawerToggle(), () -> drawer.isDrawerOpen(GravityCompat.START));
        touch(activity.findViewById(R.id.drawer_item_persons));
        assertEquals(ScreenType.PERSONS, MainBaseActivity.getCurrentScreen());
        touch(drawerToggle(), () -> drawer.isDrawerOpen(GravityCompat.START));
        touch(activity.findViewById(R.id.drawer_item_collection));
        assertEquals(ScreenType.COLLECTION_VIEW, MainBaseActivity.getCurrentScreen());

        touch(activity.findViewById(R.id.menu_overflow));
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        touch(menu.findViewById(R.id.menu_item_sort_direction));
        AlertDialog sortDirection = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(sortDirection.isShowing());
        // Taps the second row, the reversed direction; choosing it must dismiss the dialog.
        touch(sortDirection.getListView().getChildAt(1));
        assertFalse(sortDirection.isShowing());
        waitFor(() -> texts().contains("The Long Voyage") && texts().indexOf("Quiet Orchard") < texts().indexOf("The Long Voyage"));

        View cover = AppLauncher.find(activity.getWindow().getDecorView(), "Quiet Orchard");
        // Climbs from the title text up to the ancestor that holds the cover's thumb_container,
        // which is the view tapped.
        while (cover.findViewById(R.id.thumb_container) == null) {
            cover = (View) cover.getParent();
        }
        touch(cover.findViewById(R.id.thumb_container));
        waitFor(() -> MainBaseActivity.getCurrentScreen() == ScreenType.COLLECTION_ITEM_DETAILS && !headerTitle().isEmpty());
        View title = current().getView().findViewById(R.id.title);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        // The title's top in window coordinates must not be above the toolbar's bottom edge.
        assertTrue("the title lies under the toolbar", at[1] >= activity.findViewById(R.id.toolbar).getBottom());
    }
}
