/*
 * Checks which screen the splash activity hands off to once credentials are saved. On a first
 * start it starts the welcome guide and finishes itself, and the guide then shows its greeting;
 * once the "ShowWelcome" preference is false it goes straight to the main screen. Each test builds
 * the splash with Robolectric and reads the intent it started from its shadow, instead of letting
 * the next activity launch on its own.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.SplashScreenActivity;
import dk.alvelor.mymovies2forandroidlib.gui.WelcomeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loggedInFirstStartShowsTheWelcomeGuide() {
        // The credentials are saved before the splash is built, so the start runs in a logged-in
        // state.
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the splash closed itself after handing off.
        assertTrue(splash.isFinishing());

        // The welcome activity is built from the captured intent, so it gets whatever extras the
        // splash put there.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertTrue(AppLauncher.visibleTexts(welcome.getWindow().getDecorView()).contains("Welcome to My Movies"));
    }

    @Test
    public void laterStartOpensTheMainScreen() {
        // commit writes the flag synchronously, so it is stored before the splash is built on the
        // next lines.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE)
                .edit().putBoolean("ShowWelcome", false).commit();
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
