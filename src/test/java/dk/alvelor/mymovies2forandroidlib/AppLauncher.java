/*
 * Drives the app end to end inside Robolectric. start() brings up the local web service and
 * trailer feed, signs the package, then walks from the splash screen through each activity the
 * previous one started, printing and capturing every screen through show(). The public static
 * helpers are shared with the tests, which call prepareApp before building any activity so the
 * app's settings already point at the local service. Nothing runs on the main looper until it is
 * idled explicitly, so waitFor and logIn poll it with 50 ms sleeps, giving work that finishes
 * elsewhere time to post its results.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import devices.TrailerFeedStandIn;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerConfig;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.LoginActivity;
import dk.alvelor.mymovies2forandroidlib.gui.SplashScreenActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches SplashScreenActivity under Robolectric, follows each
 * activity it starts, prints every screen reached (activity, fragments, visible texts) and saves a
 * PNG of it under target/screens. The stand-in web service (stubs/webservice) and trailer feed
 * (stubs/devices) run on loopback and the app's settings point at them. A fresh install stops on the
 * log-in screen; -Dlauncher.user=... -Dlauncher.password=... log in there, and
 * -Dlauncher.welcomeDone=true starts as after the welcome guide. Not part
 * of the test run (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        WebServiceStub service = startWebService();
        TrailerFeedStandIn feed = TrailerFeedStandIn.start(0, new File(TrailerFeedStandIn.DEFAULT_FEED));
        // The feed was started on port 0, so its real URL is read back from it and placed in the
        // property before the splash activity is built.
        System.setProperty(TrailerFeedStandIn.SYSTEM_PROPERTY, feed.getFeedUrl());
        signApp();
        System.out.println("== web-service stand-in: " + service.getBaseUrl() + ", trailer feed stand-in: " + feed.getFeedUrl());
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. commit()
        // writes synchronously, so the splash screen reads the flag when it is created.
        if (Boolean.getBoolean("launcher.welcomeDone")) {
            RuntimeEnvironment.getApplication().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE)
                    .edit().putBoolean("ShowWelcome", false).commit();
        }
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(activity);
        // At most eight hops are followed, so activities that keep starting one another cannot
        // loop forever; the walk ends early once an activity starts nothing.
        for (int step = 0; step < 8; step++) {
            // The password defaults to empty. The activity that log-in opens stays queued and is
            // taken by the getNextStartedActivity call just below.
            if (activity instanceof LoginActivity && System.getProperty("launcher.user") != null) {
                logIn(activity, System.getProperty("launcher.user"), System.getProperty("launcher.password", ""));
            }
            // getNextStartedActivity removes the intent from the queue, and the loop then moves on
            // to the new activity, so only the first activity each screen starts is followed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // Only explicit intents can be followed, because getComponent() must name a class;
            // asSubclass throws if that class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the intent gives the new activity its extras. setup() drives it through
            // create, start and resume.
            activity = Robolectric.buildActivity(type, next).setup().get();
            // Runs the work posted during setup before the screen is captured.
            ShadowLooper.idleMainLooper();
            show(activity);
        }
        service.stop();
        feed.stop();
    }

    /**
     * Types the user name and password into the log-in screen, taps Log in and waits for the
     * screen it opens (or, on an error, shows the message).
     */
    private static void logIn(Activity login, String user, String password) throws Exception {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // Polls up to 200 times at 50 ms, about 10 s. peekNextStartedActivity leaves the intent
        // queued, so start() still finds it afterwards.
        login.findViewById(R.id.log_in).performClick();
        for (int i = 0; i < 200 && shadowOf(login).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Printed even if nothing was started, so an error message on the log-in screen shows up
        // in the output.
        show(login);
    }

    /**
     * Starts the web-service stand-in on a free loopback port and points ServerConfig at it.
     */
    public static WebServiceStub startWebService() throws Exception {
        return startWebService(new File(WebServiceStub.DEFAULT_SEED));
    }

    public static WebServiceStub startWebService(File seed) throws Exception {
        WebServiceStub service = WebServiceStub.start(0, seed);
        // ServerConfig is initialized only after the property holds the service's actual URL.
        System.setProperty(ServerConfig.SYSTEM_PROPERTY, service.getBaseUrl());
        ServerConfig.initialize(RuntimeEnvironment.getApplication());
        return service;
    }

    /**
     * An installed app is signed, and the sync reads the signature; Robolectric's package has none.
     */
    public static void signApp() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // getInternalMutablePackageInfo hands back the package manager's own record, so later
        // package lookups for this app report the signature set here.
        info.signatures = new Signature[]{new Signature("3082")};
    }

    /**
     * The state the tests start the app from: the web-service stand-in running, the app signed and
     * the welcome guide done.
     */
    public static WebServiceStub prepareApp() throws Exception {
        return prepareApp(new File(WebServiceStub.DEFAULT_SEED));
    }

    public static WebServiceStub prepareApp(File seed) throws Exception {
        WebServiceStub service = startWebService(seed);
        signApp();
        // The same flag start() sets for launcher.welcomeDone, so tests begin past the welcome
        // guide.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE)
                .edit().putBoolean("ShowWelcome", false).commit();
        return service;
    }

    /**
     * Runs the main looper until the condition holds, for about 20 s, then once more for what the
     * change that made it hold has posted.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 400);
    }

    /**
     * The condition is tested right after idling, so a result posted by background work is seen on
     * the same try. The extra idle after success runs what that change posted, and the thread
     * sleeps only after a miss. With tries at 0, fail() throws at once.
     */
    public static void waitFor(Callable<Boolean> condition, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                ShadowLooper.idleMainLooper();
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * The user accepts the prompt to synchronise the collection, and the sync runs to its end. The
     * prompt is the dialog that shows its Yes button: the wait dialog while the app checks the
     * collection is an AlertDialog too, with its buttons hidden.
     */
    public static void acceptSync() throws Exception {
        // The latest dialog is read afresh on each try because the prompt can replace the wait
        // dialog between polls.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handlers start the sync first; otherwise isSyncing could still
        // be false from before the click and end the wait at once.
        ShadowLooper.idleMainLooper();
        waitFor(() -> !MovieDatabase.getInstance().isSyncing());
    }

    /**
     * The shown TextView with exactly this text, or null.
     */
    public static View find(View view, String text) {
        // contentEquals compares the characters, so styled text matches too. The search is
        // depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // For a view that is not a ViewGroup the loop runs zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The fragment must already have its view, and id must name a TextView in it.
     */
    public static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    /**
     * Prints the screen and writes target/screens/<activity>.png.
     */
    public static void show(Activity activity) throws Exception {
        // Idling first lets pending layout and posted work settle before the screen is read.
        ShadowLooper.idleMainLooper();
        System.out.println("== screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        // Framework fragments are listed first. The support fragments of a FragmentActivity
        // follow, marked when hidden.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            System.out.println("   fragment: " + fragment.getClass().getName());
        }
        if (activity instanceof FragmentActivity) {
            for (androidx.fragment.app.Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("   fragment: " + fragment.getClass().getName() + (fragment.isVisible() ? "" : " (hidden)"));
            }
        }
        View root = activity.getWindow().getDecorView();
        for (String text : visibleTexts(root)) {
            System.out.println("   text: " + text);
        }
        // A window that has not been laid out has zero size, and createBitmap rejects a zero width
        // or height, so no PNG is written then.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            // The window's drawing time is the clock a view's running animation is drawn at (a
            // fade-in at its first frame otherwise); no frame is drawn here to set it.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named by the activity's simple class name, so reaching the same activity again
            // overwrites its earlier PNG.
            File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   png: " + file.getPath());
        }
    }

    /**
     * The texts of the TextViews that are shown and at least partly on the screen.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // getGlobalVisibleRect is false when the view is fully clipped or off the window.
        // Returning here prunes its whole subtree as well.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        // Empty texts are skipped. Texts come in pre-order, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
