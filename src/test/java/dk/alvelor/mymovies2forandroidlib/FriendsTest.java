package dk.alvelor.mymovies2forandroidlib;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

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

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MessageManager;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 10: friends, profile and messages through the app's screens against the stand-in web
 * service (stubs/webservice).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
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
    public void stopAppAndService() {
        controller.pause().stop().destroy();
        service.stop();
    }

    @Test
    public void searchAUserSendARequestWhichTheOtherApproves() throws Exception {
        createAccount("bob");
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment search = open(Screens.ScreenType.SEARCH_FRIENDS);
        searchFor("bob");
        ListView list = (ListView) search.getView().findViewById(R.id.search_friends_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.add_friend_button).performClick();
        waitFor(() -> service.getAccount("bob").friendRequests.size() == 1);

        AppSettings.getInstance().saveCredentials("bob", "pw1");
        Fragment friends = open(Screens.ScreenType.FRIENDS);
        ListView friendList = (ListView) friends.getView().findViewById(R.id.friends_list);
        waitFor(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 1);
        friendList.performItemClick(row(friendList, 0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> service.getAccount("demo").friends.containsValue("bob"));
        assertTrue(service.getAccount("bob").friends.containsValue("demo"));
    }

    @Test
    public void anEmptySearchFieldStartsNoSearch() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment search = open(Screens.ScreenType.SEARCH_FRIENDS);
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        searchFor("");
        ShadowLooper.idleMainLooper();
        assertTrue("no progress dialog", ShadowAlertDialog.getLatestAlertDialog() == before);
        assertNull(((ListView) search.getView().findViewById(R.id.search_friends_list)).getAdapter());
    }

    @Test
    public void blockAFriendRequestAndUnblockIt() throws Exception {
        createAccount("bob");
        AppSettings.getInstance().saveCredentials("bob", "pw1");
        request(ResponseParser.Command.CommandAddFriend, "usernameoremail", "demo");
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment friends = open(Screens.ScreenType.FRIENDS);
        ListView friendList = (ListView) friends.getView().findViewById(R.id.friends_list);
        waitFor(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 1);
        friendList.performItemClick(row(friendList, 0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "True".equals(service.getAccount("demo").friendRequests.values().iterator().next()[1]));
        waitFor(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 0);

        Fragment blocked = open(Screens.ScreenType.FRIENDS_BLACK_LIST);
        ListView blockedList = (ListView) blocked.getView().findViewById(R.id.blocked_and_ignored_friends_list);
        waitFor(() -> blockedList.getAdapter() != null && blockedList.getAdapter().getCount() == 1);
        row(blockedList, 0).findViewById(R.id.friend_unblock_button).performClick();
        waitFor(() -> service.getAccount("demo").friends.containsValue("bob"));
    }

    @Test
    public void aServerMessageIsShownOnce() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        service.postMessage("demo", "The service will be down on Sunday.");
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        MessageManager.getInstance().refreshMessages();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The service will be down on Sunday.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shown.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> service.getAccount("demo").messages.isEmpty());
        MessageManager.getInstance().refreshMessages();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == shown);
    }

    @Test
    public void editTheProfile() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment edit = openEditProfile();
        type(edit, R.id.full_name, "Demo Person");
        submit();
        waitFor(() -> "Demo Person".equals(service.getAccount("demo").name));
    }

    @Test
    public void aPasswordConfirmationThatDiffersIsCaught() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment edit = openEditProfile();
        type(edit, R.id.password, "demo123");
        type(edit, R.id.new_password, "new1");
        type(edit, R.id.confirm_password, "new2");
        submit();
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertEquals("demo123", service.getAccount("demo").password);
        assertTrue(edit.isAdded());
    }

    /** The editor as the own profile screen's action opens it, with the name it loaded. */
    private Fragment openEditProfile() {
        Bundle args = new Bundle();
        args.putString("AVATAR_IMAGE_URL", "");
        args.putString("FULL_NAME", "Demo User");
        activity.showScreen(Screens.ScreenType.EDIT_PROFILE, args);
        ShadowLooper.idleMainLooper();
        Fragment edit = activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.EDIT_PROFILE.fragmentTag());
        assertNotNull(edit.getView());
        return edit;
    }

    private static void type(Fragment fragment, int id, String text) {
        ((android.widget.TextView) fragment.getView().findViewById(id)).setText(text);
    }

    private void submit() {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item).getActionView().performClick();
    }

    /** {@code from} asks {@code to} through the app's request, and {@code to} approves it; {@code to} stays logged in. */
    private void befriend(String from, String to) {
        AppSettings.getInstance().saveCredentials(from, from.equals("demo") ? "demo123" : "pw1");
        request(ResponseParser.Command.CommandAddFriend, "usernameoremail", to);
        AppSettings.getInstance().saveCredentials(to, to.equals("demo") ? "demo123" : "pw1");
        request(ResponseParser.Command.CommandApproveFriend, "key", service.getAccount(to).friendRequests.keySet().iterator().next());
    }

    private static void request(ResponseParser.Command command, String name, String value) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(name, value);
        StringBuffer error = new StringBuffer();
        new ResponseParser().requestDocument(command, parameters, error);
        assertEquals("", error.toString());
    }

    private void createAccount(String userName) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("UserName", userName);
        parameters.put("Password", "pw1");
        parameters.put("Name", userName);
        parameters.put("Email", userName + "@localhost");
        StringBuffer error = new StringBuffer();
        new ServerResponseHandler().appendRequest(ServerResponseHandler.ServerCommand.CommandCreateUser, parameters, error);
        assertEquals("", error.toString());
    }

    /** Types into the search box of the action bar and presses the keyboard's search key. */
    private void searchFor(String text) {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        View actionView = shadowOf(activity).getOptionsMenu().findItem(R.id.action_bar_view_for_add_friends_fragment).getActionView();
        EditText box = find(actionView, EditText.class);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private Fragment open(Screens.ScreenType screen) {
        activity.showScreen(screen, null);
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(screen.fragmentTag());
        assertNotNull(fragment.getView());
        return fragment;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.call());
    }
}
