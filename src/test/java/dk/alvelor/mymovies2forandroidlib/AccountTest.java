/*
 * Runs the account screens in order, the way the system would. Each next call takes the intent the
 * previous activity started, checks its target class and builds that activity from it. One test
 * registers, pages through the welcome guide to the collection, logs out through settings and logs
 * in again, first with a wrong password. Another follows the Facebook button's sign-in activity
 * and feeds its result back to the login screen. @After waits for the database, then tears down
 * every main screen that was built.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import dk.alvelor.mymovies2forandroidlib.gui.LoginActivity;
import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.RegisterActivity;
import dk.alvelor.mymovies2forandroidlib.gui.SplashScreenActivity;
import dk.alvelor.mymovies2forandroidlib.gui.WelcomeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TabletCollectionFragment;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From a fresh install a user registers, goes through the guide to the collection, logs
 * out and logs in again (a wrong password first), against the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private WebServiceStub service;
    /**
     * Every MainActivity built by next, kept so that close() can pause, stop and destroy it.
     */
    private final List<ActivityController<MainActivity>> mainScreens = new ArrayList<>();

    @Before
    public void freshInstall() throws Exception {
        service = AppLauncher.startWebService();
        AppLauncher.signApp();
    }

    @Test
    public void registerThenLogOutAndLogInAgain() throws Exception {
        // setup runs the splash screen through its start-up lifecycle; on a fresh install it
        // starts the login screen.
        LoginActivity login = next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
        login.findViewById(R.id.create_account).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.username, "carol");
        type(register, R.id.password, "carol123");
        type(register, R.id.confirm_password, "carol123");
        type(register, R.id.full_name, "Carol");
        type(register, R.id.email, "carol@localhost");
        type(register, R.id.confirm_email, "carol@localhost");
        // Registration is sent from the menu's done item, not from a button.
        shadowOf(register).clickMenuItem(R.id.done);

        WelcomeActivity welcome = next(register, WelcomeActivity.class);
        // The account now exists on the service with the entered full name, and the app already
        // stores its username.
        assertEquals("Carol", service.getAccount("carol").name);
        assertEquals("carol", AppSettings.getInstance().getAppPreferences().getString("username", ""));
        ((ViewPager) welcome.findViewById(R.id.pager)).setCurrentItem(4, false);
        ShadowLooper.idleMainLooper();
        welcome.findViewById(R.id.get_started).performClick();
        MainActivity main = next(welcome, MainActivity.class);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TabletCollectionFragment);

        main.findViewById(R.id.drawer_item_settings).performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentByTag(Screens.ScreenType.SETTINGS.fragmentTag());
        Preference logout = settings.findPreference("LogoutSetting");
        // Calls the setting's click listener directly, as a tap would; the confirmation dialog's
        // positive button then logs out.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Logging out goes back through the splash screen to the login screen.
        login = next(next(main, SplashScreenActivity.class), LoginActivity.class);

        type(login, R.id.username, "carol");
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.log_in).performClick();
        // The login runs asynchronously, so the test waits until the error dialog is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong user name or password.", shadowOf(error).getMessage().toString());
        error.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // A failed login leaves no stored username.
        assertEquals("", AppSettings.getInstance().getAppPreferences().getString("username", ""));

        type(login, R.id.password, "carol123");
        login.findViewById(R.id.log_in).performClick();
        // A successful login also passes through the splash screen, which opens the main screen on
        // the collection view.
        main = next(next(login, SplashScreenActivity.class), MainActivity.class);
        assertEquals("carol", AppSettings.getInstance().getAppPreferences().getString("username", ""));
        assertEquals(Screens.ScreenType.COLLECTION_VIEW, MainBaseActivity.getCurrentScreen());
    }

    @Test
    public void logInWithFacebook() throws Exception {
        LoginActivity login = next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
        login.findViewById(R.id.facebook_log_in).performClick();
        // The sign-in is started for a result and also lands on the plain started queue; the next
        // line removes it there, so next later finds the welcome screen's intent.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        // Builds whichever activity the intent names, then delivers the result it set back to the
        // login screen as onActivityResult.
        Activity facebook = Robolectric.buildActivity(Class.forName(signIn.getComponent().getClassName()).asSubclass(Activity.class), signIn).setup().get();
        shadowOf(login).receiveResult(signIn, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        next(login, WelcomeActivity.class);
        // signed in as the account the service made for the Facebook user
        assertNotNull(service.getAccount(AppSettings.getInstance().getAppPreferences().getString("username", "")));
    }

    /** The screen the app opened from this one, started as the system starts it. */
    private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Some starts happen asynchronously, so it waits until one is queued; taking the intent
        // off the queue lets the following call see the next start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the app went to a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Only main screens are kept for teardown.
        if (type == MainActivity.class) {
            mainScreens.add((ActivityController<MainActivity>) controller);
        }
        // Runs posted work so the returned activity has finished starting up.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Sets the text on the view directly, without key events or an input method.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @After
    public void close() throws Exception {
        // Waits for database work before destroying screens and closing the database, so no
        // running task is cut off.
        waitFor(() -> !MovieDatabase.getInstance().isBusy());
        for (ActivityController<MainActivity> controller : mainScreens) {
            controller.pause().stop().destroy();
        }
        MovieDatabase.getInstance().close();
        service.stop();
    }
}
