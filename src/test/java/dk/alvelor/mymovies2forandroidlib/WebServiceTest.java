/*
 * Drives the account screens and sync against the web service stub and checks what reached it. The
 * fixture starts the main screen before each test. Screens are opened by their Screens.ScreenType,
 * fields are filled with type, and results are read from the stub's records (accounts, sent mails,
 * uploads), from the local database or from the saved preferences. Requests run in the background
 * behind a wait dialog, so dialogMessage waits for a newer dialog than the one open at the call.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.LoginFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account, log in, lost account and sync through the app's screens against the
 * stand-in web service (stubs/webservice), started as the start command starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends MainScreenFixture {

    @Before
    public void startApp() {
        // Each test begins on the main screen.
        startMainScreen();
    }

    @Test
    public void logInWithUserNameAndPassword() throws Exception {
        Fragment login = open(Screens.ScreenType.LOGIN);
        type(login, R.id.username, "demo");
        type(login, R.id.password, "demo123");
        login.getView().findViewById(R.id.log_in).performClick();
        // A successful log in removes the login screen.
        waitFor(() -> !login.isAdded());
        // The fragment's arguments are checked to still hold the typed user name after the screen
        // has closed.
        assertEquals("demo", ((LoginFragment) login).createArguments().getString("username"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        Fragment login = open(Screens.ScreenType.LOGIN);
        type(login, R.id.username, "demo");
        type(login, R.id.password, "wrong");
        login.getView().findViewById(R.id.log_in).performClick();
        // The refusal text shown is the server's own message.
        assertEquals("Wrong user name or password.", dialogMessage());
        // The login screen stays open after the refusal.
        assertTrue(login.isAdded());
    }

    @Test
    public void recoverAnAccount() throws Exception {
        Fragment login = open(Screens.ScreenType.LOGIN);
        login.getView().findViewById(R.id.lost_account).performClick();
        // Idling lets the fragment transaction commit, so findFragmentByTag finds the lost-account
        // screen.
        ShadowLooper.idleMainLooper();
        Fragment lost = activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.LOST_ACCOUNT.fragmentTag());
        type(lost, R.id.email, "demo@localhost");
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        assertEquals(activity.getString(R.string.sent_password_success), dialogMessage());
        // The first element of the first mail the stub recorded must be the address typed in the
        // form.
        assertEquals("demo@localhost", service.getSentMails().get(0)[0]);
    }

    @Test
    public void createAnAccount() throws Exception {
        Fragment form = openCreateAccountForm();
        fillRegisterForm(form, "alice");
        submit();
        assertEquals(activity.getString(R.string.dialog_messages_congratulate_with_user_creation), dialogMessage());
        // The congratulation dialog is confirmed, and idling the looper lets its handler run
        // before the account and the saved user name are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("alice@localhost", service.getAccount("alice").email);
        assertEquals("alice", AppSettings.getInstance().getAppPreferences().getString("username", ""));
    }

    @Test
    public void emptyUserNameIsCaughtByTheForm() throws Exception {
        Fragment form = openCreateAccountForm();
        fillRegisterForm(form, "");
        // A dialog may already exist from earlier steps, so it is kept to prove by identity that
        // submit opened a new one.
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        submit();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(activity.getString(R.string.fill_all_fields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The request never reached the server, since no account alice exists, though the full
        // name and e-mail were filled in.
        assertNull(service.getAccount("alice"));
    }

    @Test
    public void syncTheCollectionIntoTheLocalDatabase() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        // The database is read only once it holds both seed titles of demo and sync has finished.
        waitFor(() -> MovieDatabase.getInstance().countItems(false) == 2 && !MovieDatabase.getInstance().isSyncing());
        assertEquals("The Long Voyage", MovieDatabase.getInstance().getDiscTitle("1001"));
    }

    @Test
    public void uploadedXmlKeepsItsAccentedLetters() throws Exception {
        // é is written as a Unicode escape so the test string does not depend on how the source
        // file is encoded.
        String xml = "<?xml version='1.0' encoding='UTF-8' ?><Title><LocalTitle>Am\u00e9lie</LocalTitle></Title>";
        // uploadFileContent must return an empty string here.
        assertEquals("", ServerApi.uploadFileContent("title-upload", xml));
        // The stored bytes decoded as UTF-8 must equal the sent text, so the accented letter
        // survived the upload.
        assertEquals(xml, new String(service.getUpload("title-upload"), "UTF-8"));
    }

    /**
     * The profile screen of a temporary account opens the create-account form. The temporary
     * account is made as the first start makes one (CreateUser, the parameters RegisterActivity
     * sends): that screen is not in the build.
     */
    private Fragment openCreateAccountForm() throws Exception {
        // Each parameter key is sent as it stands with the create-user command.
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("UserName", "tmp-4711");
        parameters.put("Password", "t4711");
        parameters.put("Name", "");
        parameters.put("Email", "tmp-4711@localhost");
        // sendCommand puts its error text into this buffer, so an empty buffer means the account
        // was created.
        StringBuffer error = new StringBuffer();
        new ServerResponseHandler().sendCommand(ServerResponseHandler.ServerCommand.CommandCreateUser, parameters, error);
        assertEquals("", error.toString());
        // Logging in as the new account puts the profile screen in the temporary-account state.
        AppSettings.getInstance().saveCredentials("tmp-4711", "t4711");
        Bundle arguments = new Bundle();
        // With this flag the profile screen opens the edit-profile form straight away, which the
        // test then finds by its tag.
        arguments.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true);
        activity.showScreen(Screens.ScreenType.PROFILE, arguments);
        ShadowLooper.idleMainLooper();
        Fragment form = activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.EDIT_PROFILE.fragmentTag());
        // The register part of the form must be visible for the register fields to be typed into.
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.temp_user_register).getVisibility());
        return form;
    }

    private static void fillRegisterForm(Fragment form, String userName) {
        // The passwords and e-mails are typed twice and match, so the tests that use this form
        // differ only in the user name.
        type(form, R.id.register_username, userName);
        type(form, R.id.register_password, "pw1");
        type(form, R.id.register_confirm_password, "pw1");
        type(form, R.id.register_full_name, "Alice");
        type(form, R.id.register_email, "alice@localhost");
        type(form, R.id.register_confirm_email, "alice@localhost");
    }

    private void submit() {
        // Submitting clicks the menu item's action view rather than calling
        // performIdentifierAction.
        menu().findItem(R.id.menu_item).getActionView().performClick();
    }



    /** Waits for the background request and returns the message of the dialog it opened after the wait dialog. */
    private String dialogMessage() throws Exception {
        // The dialog open at this point, normally the wait dialog, is kept so that only a newer
        // dialog counts as the answer.
        Dialog wait = ShadowAlertDialog.getLatestAlertDialog();
        // Being newer is not enough, so the wait also requires the dialog to be showing before its
        // message is read.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wait && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

}
