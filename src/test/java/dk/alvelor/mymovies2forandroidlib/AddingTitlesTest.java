package dk.alvelor.mymovies2forandroidlib;

import android.app.Fragment;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.Callable;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonalizationSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: adding titles (online search and the adding queue, creating a title by hand) through
 * the app's screens against the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class AddingTitlesTest {
    private WebServiceStub service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServiceAndApp() throws Exception {
        service = AppLauncher.startWebService();
        AppLauncher.signApp();
        RuntimeEnvironment.getApplication().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE)
                .edit().putBoolean("ShowWelcome", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopAppAndService() throws Exception {
        // The app's managers are singletons: let a sync or queued title in flight finish first.
        waitFor(() -> idle() && !AddToQueueManager.getInstance().isRunning());
        controller.pause().stop().destroy();
        service.stop();
    }

    @Test
    public void searchByTitleAndAddTwoResultsThroughTheQueue() throws Exception {
        logInAsNewUser("bob");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        waitFor(() -> MovieDatabase.getInstance().countItems(false) == 0 && idle());
        AppSettings.getInstance().getAppPreferences().edit()
                .putInt("PromptForPersonalizationType", PersonalizationSettingsFragment.PromptType.DISABLED.getValue()).commit();
        Fragment add = open(Screens.ScreenType.ADD_TITLE);
        search("o");
        ListView results = (ListView) add.getView().findViewById(android.R.id.list);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
        for (int i = 0; i < 2; i++) {
            results.getAdapter().getView(i, null, results).findViewById(R.id.add_item_button).performClick();
            ShadowLooper.idleMainLooper();
        }
        waitFor(() -> service.getAccount("bob").collection.size() == 2);
        waitFor(() -> MovieDatabase.getInstance().countItems(false) == 2 && idle());
        assertEquals("The Long Voyage", MovieDatabase.getInstance().getDiscTitle("1001"));
    }

    @Test
    public void emptySearchFieldSendsNoSearch() throws Exception {
        Fragment add = open(Screens.ScreenType.ADD_TITLE);
        Button searchButton = search("");
        assertEquals(View.GONE, searchButton.getVisibility());
        assertEquals(View.GONE, add.getView().findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void createATitleByHand() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        waitFor(() -> MovieDatabase.getInstance().countItems(false) > 0 && idle());
        int owned = service.getAccount("demo").collection.size();
        Fragment create = open(Screens.ScreenType.CREATE_TITLE);
        type(create, R.id.et_col_num, "7");
        type(create, R.id.et_title, "Home Movies 2025");
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        waitFor(() -> service.getAccount("demo").collection.size() == owned + 1);
        waitFor(() -> String.format(activity.getString(R.string.title_was_created_successfully), "Home Movies 2025")
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void barcodeWithAWrongCheckDigitIsRefused() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment create = open(Screens.ScreenType.CREATE_TITLE);
        type(create, R.id.et_col_num, "7");
        type(create, R.id.et_title, "Home Movies 2025");
        type(create, R.id.et_barcode, "5051892000018");
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.input_barcode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, service.getAccount("demo").collection.size());
    }

    /** No sync running or finishing (a refresh is refused until the last one has finished). */
    private static boolean idle() {
        return !MovieDatabase.getInstance().isSyncing() && !MovieDatabase.getInstance().isReady();
    }

    /** A fresh account (CreateUser), so that the catalogue's titles are not yet owned. */
    private void logInAsNewUser(String userName) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("UserName", userName);
        parameters.put("Password", "pw");
        parameters.put("Name", userName);
        parameters.put("Email", userName + "@localhost");
        StringBuffer error = new StringBuffer();
        new ServerResponseHandler().appendRequest(ServerResponseHandler.ServerCommand.CommandCreateUser, parameters, error);
        assertEquals("", error.toString());
        AppSettings.getInstance().saveCredentials(userName, "pw");
    }

    /** Types into the add screen's search bar (the menu's action view) and presses its search button. */
    private Button search(String text) {
        View bar = menu().findItem(R.id.action_bar_view_for_add_title_fragment).getActionView();
        ((EditText) find(bar, EditText.class, null)).setText(text);
        Button button = (Button) find(bar, Button.class, activity.getString(R.string.menu_Search));
        button.performClick();
        ShadowLooper.idleMainLooper();
        return button;
    }

    /** The first view of the type (with the text, if one is given) in the tree. */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Menu menu() {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getOptionsMenu();
    }

    private Fragment open(Screens.ScreenType screen) {
        activity.showScreen(screen, null);
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(screen.fragmentTag());
        assertNotNull(fragment.getView());
        return fragment;
    }

    private static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.call());
    }
}
