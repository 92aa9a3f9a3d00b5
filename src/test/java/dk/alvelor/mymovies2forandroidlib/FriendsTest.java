/*
 * Drives friend search, friend requests, blocking, server messages, profile editing, friends'
 * collections and logout through the main activity's own screens, then checks the result in the
 * service's account records or in the app's settings. Each test logs in by saving credentials in
 * AppSettings. It then opens a screen directly or through the drawer and overflow menus, and uses
 * waitFor to poll until the background network work has landed before it asserts. The request,
 * createAccount and befriend helpers set up server state without the UI. They act as whichever
 * user's credentials were saved last, so saveCredentials has to come before them, as befriend
 * shows.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.gui.SplashScreenActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MessageManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Friends, profile and messages through the app's screens against the stand-in web
 * service (stubs/webservice).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends MainScreenFixture {

    @Before
    public void startApp() {
        // Every test starts from a freshly launched main screen, so nothing opened by one test is
        // on screen in the next.
        startMainScreen();
    }

    @Test
    public void searchAUserSendARequestWhichTheOtherApproves() throws Exception {
        // Bob is made through the create-user command with password pw1, the same value password()
        // returns for him, so a search for "bob" has exactly one hit.
        createAccount("bob");
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment search = open(Screens.ScreenType.SEARCH_FRIENDS);
        searchFor("bob");
        ListView list = (ListView) search.getView().findViewById(R.id.search_friends_list);
        // The adapter stays null until the first results arrive, so the null check must come
        // before the count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // row() builds a new row view from the adapter rather than taking one laid out in the
        // list, and the button's click runs whatever listener the adapter set on it.
        row(list, 0).findViewById(R.id.add_friend_button).performClick();
        waitFor(() -> service.getAccount("bob").friendRequests.size() == 1);

        // From here on the app acts as bob, whose Friends screen lists demo's pending request as
        // its single row.
        AppSettings.getInstance().saveCredentials("bob", "pw1");
        Fragment friends = open(Screens.ScreenType.FRIENDS);
        ListView friendList = (ListView) friends.getView().findViewById(R.id.friends_list);
        waitFor(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 1);
        friendList.performItemClick(row(friendList, 0), 0, 0);
        // The positive button of the dialog opened by tapping the request is the approve choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Approval is checked from both sides: the test waits for demo's record, then reads bob's
        // record directly.
        waitFor(() -> service.getAccount("demo").friends.containsValue("bob"));
        assertTrue(service.getAccount("bob").friends.containsValue("demo"));
    }

    @Test
    public void anEmptySearchFieldStartsNoSearch() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment search = open(Screens.ScreenType.SEARCH_FRIENDS);
        // Keeping the latest dialog's reference means that if the same reference comes back
        // afterwards, no new dialog, such as a progress dialog, was opened.
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        searchFor("");
        // Runs anything the editor action posted to the main thread before the asserts look at the
        // screen.
        ShadowLooper.idleMainLooper();
        assertTrue("no progress dialog", ShadowAlertDialog.getLatestAlertDialog() == before);
        // A null adapter shows that no result set was ever attached.
        assertNull(((ListView) search.getView().findViewById(R.id.search_friends_list)).getAdapter());
    }

    @Test
    public void aSearchWithNoHitShowsTheNoResultsPrompt() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        // Reaches the search screen the way a user does, through the drawer's Friends item and
        // then the Search overflow entry, not through open().
        activity.findViewById(R.id.drawer_item_friends).performClick();
        ShadowLooper.idleMainLooper();
        overflow(R.string.menu_Search);
        View screen = current(Screens.ScreenType.SEARCH_FRIENDS).getView();
        searchFor("zorro-nobody");
        // The prompt view only becomes shown once a search has come back with no results.
        waitFor(() -> screen.findViewById(R.id.search_friends_list_prompt).isShown());
        assertEquals(0, ((ListView) screen.findViewById(R.id.search_friends_list)).getChildCount());
    }

    @Test
    public void blockAFriendRequestAndUnblockItFromTheBlackList() throws Exception {
        // Bob's request to demo is sent directly through request() as bob, so it already exists
        // when demo opens the Friends screen.
        createAccount("bob");
        AppSettings.getInstance().saveCredentials("bob", "pw1");
        request(ResponseParser.Command.CommandAddFriend, "usernameoremail", "demo");
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity.findViewById(R.id.drawer_item_friends).performClick();
        ShadowLooper.idleMainLooper();
        ListView friendList = (ListView) current(Screens.ScreenType.FRIENDS).getView().findViewById(R.id.friends_list);
        waitFor(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 1);
        friendList.performItemClick(row(friendList, 0), 0, 0);
        // On a pending request, the negative button blocks it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Only one request exists, so iterator().next() is that request; the test waits for its
        // stored array to hold "True" at index 1.
        waitFor(() -> "True".equals(service.getAccount("demo").friendRequests.values().iterator().next()[1]));
        // Once blocked, the request drops out of the Friends list.
        waitFor(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 0);

        // the Friends screen's overflow -> Black list; the blocked row shows its Approve control
        overflow(R.string.black_list);
        View blockedList = current(Screens.ScreenType.FRIENDS_BLACK_LIST).getView().findViewById(R.id.blocked_and_ignored_friends_list);
        // Waits until the Approve text is rendered in the black list. The next line clicks that
        // text's parent, the view that receives the click.
        waitFor(() -> AppLauncher.find(blockedList, activity.getString(R.string.approve)) != null);
        ((View) AppLauncher.find(blockedList, activity.getString(R.string.approve)).getParent()).performClick();
        waitFor(() -> service.getAccount("demo").friends.containsValue("bob"));
    }

    @Test
    public void friendsOpenedAgainFromTheDrawerAfterTheCollectionShowsWithItsOverflow() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity.findViewById(R.id.drawer_item_friends).performClick();
        ShadowLooper.idleMainLooper();
        overflow(R.string.menu_Search);
        // Two back steps leave the search screen and then the Friends screen before the collection
        // is opened from the drawer.
        back();
        back();
        activity.findViewById(R.id.drawer_item_collection).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.drawer_item_friends).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(Screens.ScreenType.FRIENDS).isVisible());
        Menu menu = menu();
        // Black list has to be the last overflow entry, so the Friends screen shown again must
        // have rebuilt its own menu.
        assertEquals(activity.getString(R.string.black_list), menu.getItem(menu.size() - 1).getTitle().toString());
    }

    @Test
    public void aServerMessageIsShownOnce() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        // Queues one server message for demo, which refreshMessages should fetch and show as a
        // dialog.
        service.postMessage("demo", "The service will be down on Sunday.");
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        MessageManager.getInstance().refreshMessages();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The service will be down on Sunday.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button acknowledges the message; the service then removes it from demo's
        // account, which the next line waits for.
        shown.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> service.getAccount("demo").messages.isEmpty());
        MessageManager.getInstance().refreshMessages();
        // A second refresh has nothing to wait for if it works, so a fixed pause and an idle
        // looper give it time before the test checks that no new dialog appeared.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == shown);
    }

    @Test
    public void editTheProfileAndUploadAnAvatar() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment edit = openEditProfile();
        type(edit, R.id.full_name, "Demo Person");
        takeAvatarPhoto(edit);
        submit();
        // A successful save closes the editor, so isAdded() turning false is part of the success
        // condition along with the stored name and avatar.
        waitFor(() -> "Demo Person".equals(service.getAccount("demo").name) && service.getAccount("demo").avatar != null && !edit.isAdded());
        ImageView avatar = (ImageView) open(Screens.ScreenType.PROFILE).getView().findViewById(R.id.avatar);
        // The profile screen loads the avatar the service now holds; the drawable is only set once
        // that load has finished.
        waitFor(() -> avatar.getDrawable() != null);
    }

    @Test
    public void aProfileChangeTheServiceRefusesShowsItsErrorAndTheFormStays() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment edit = openEditProfile();
        // The password was changed on another device, so the service refuses this phone's request.
        service.getAccount("demo").password = "changed";
        type(edit, R.id.full_name, "Demo Person");
        submit();
        // Waits for either outcome, the form closing or the service's error text in the latest
        // dialog, so a wrong outcome ends the wait at once; the assert below then requires that
        // the form stayed open.
        waitFor(() -> !edit.isAdded() || "Wrong user name or password.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(edit.isAdded());
    }

    @Test
    public void aChangedPasswordIsUsedForTheNextRequests() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment edit = openEditProfile();
        type(edit, R.id.password, "demo123");
        type(edit, R.id.new_password, "new1");
        type(edit, R.id.confirm_password, "new1");
        submit();
        waitFor(() -> "new1".equals(service.getAccount("demo").password) && !edit.isAdded());
        // The app must store the new password under "password" in its preferences, because later
        // requests log in with the stored credentials.
        assertEquals("new1", AppSettings.getInstance().getAppPreferences().getString("password", ""));
    }

    @Test
    public void aPasswordConfirmationThatDiffersIsCaught() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment edit = openEditProfile();
        type(edit, R.id.password, "demo123");
        type(edit, R.id.new_password, "new1");
        type(edit, R.id.confirm_password, "new2");
        submit();
        // The mismatch is caught before anything is sent, so there is no event to wait for; idling
        // and a short sleep give a request time to reach the service if one were sent.
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        // The account still has its old password, and the form below is still open.
        assertEquals("demo123", service.getAccount("demo").password);
        assertTrue(edit.isAdded());
    }

    @Test
    public void browseAFriendsCollectionAndOpenOneOfTheirTitles() throws Exception {
        // After befriend, tvfan and demo are friends and demo is the logged-in user.
        befriend("tvfan", "demo");
        Fragment friends = open(Screens.ScreenType.FRIENDS);
        ListView friendList = (ListView) friends.getView().findViewById(R.id.friends_list);
        waitFor(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 1);
        friendList.performItemClick(row(friendList, 0), 0, 0);
        ShadowLooper.idleMainLooper();
        // The friend's collection screen is looked up by its fragment tag.
        Fragment collection = activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.FRIEND_COLLECTION.fragmentTag());
        ListView titles = (ListView) collection.getView().findViewById(R.id.collection_list);
        // The first load starts when the list-type strip has stood still for its 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> titles.getAdapter() != null && titles.getAdapter().getCount() == 1);
        // The title text can be filled in after the row count is already right, so it is polled
        // separately.
        waitFor(() -> "Signal Lost".equals(((TextView) row(titles, 0).findViewById(R.id.full_cover_title)).getText().toString()));
        // Tapping the cover's container opens that title's details, whose visible texts must
        // include the edition name.
        row(titles, 0).findViewById(R.id.thumb_container).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> AppLauncher.visibleTexts(activity.getWindow().getDecorView()).contains("4K Edition"));
    }

    @Test
    public void aFriendsCollectionShowsOverTheOwnCollectionsWall() throws Exception {
        befriend("tvfan", "demo");
        MovieDatabase.getInstance().startSync(activity);
        // the own collection lies under the friends screens, in its default wall view
        waitFor(() -> rows() > 0 && !MovieDatabase.getInstance().isSyncing());
        Fragment friends = open(Screens.ScreenType.FRIENDS);
        ListView friendList = (ListView) friends.getView().findViewById(R.id.friends_list);
        waitFor(() -> friendList.getAdapter() != null && friendList.getAdapter().getCount() == 1);
        friendList.performItemClick(row(friendList, 0), 0, 0);
        ShadowLooper.idleMainLooper();
        ListView titles = (ListView) current(Screens.ScreenType.FRIEND_COLLECTION).getView().findViewById(R.id.collection_list);
        // Same 300 ms pause as in the previous test before the friend's list loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> titles.getAdapter() != null && titles.getAdapter().getCount() == 1);
    }

    @Test
    public void seeWhichFriendsOwnATitle() throws Exception {
        befriend("tvfan", "demo");
        // The arguments name item 1003 as a disc held on the server; the data source and item kind
        // go in as enum ordinals, so reordering those enums changes what the screen receives.
        Bundle args = new Bundle();
        args.putString("item_id", "1003");
        args.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.SERVER.ordinal());
        args.putInt("COLLECTION_ITEM_TYPE", MovieDatabase.ItemKind.DISC.ordinal());
        args.putString("ITEM_COUNTRY_INNER_NAME", "United States");
        activity.showScreen(Screens.ScreenType.COLLECTION_ITEM_DETAILS, args);
        // The in-friends item only appears once the details screen has built its menu, so every
        // poll rebuilds the menu and idles the looper before looking for it.
        waitFor(() -> {
            activity.invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
            return shadowOf(activity).getOptionsMenu().findItem(R.id.action_bar_btn_in_friends_collection) != null;
        });
        MenuItem inFriends = shadowOf(activity).getOptionsMenu().findItem(R.id.action_bar_btn_in_friends_collection);
        // The item can appear before it is enabled; invoking it earlier would not open the owners
        // screen.
        waitFor(inFriends::isEnabled);
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_in_friends_collection, 0);
        ShadowLooper.idleMainLooper();
        Fragment owners = activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.IN_FRIENDS_COLLECTIONS.fragmentTag());
        ListView list = (ListView) owners.getView().findViewById(R.id.item_statuses_list);
        assertEquals(1, list.getAdapter().getCount());
        // Exactly one owner is listed, and tvfan shows by display name.
        assertEquals("TV Fan", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void logOutFromTheSettings() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Preference logout = ((PreferenceFragment) open(Screens.ScreenType.SETTINGS)).findPreference("LogoutSetting");
        // Preference rows are not views that can be clicked here, so the preference's click
        // listener is called directly.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Logging out clears the stored user name, starts the splash screen and finishes the main
        // activity.
        assertEquals("", AppSettings.getInstance().getAppPreferences().getString("username", ""));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The editor as the own profile screen's action opens it, with the name it loaded. */
    private Fragment openEditProfile() {
        // An empty avatar URL and a loaded name are what the editor receives from the profile
        // screen, so the form starts as a user would see it.
        Bundle args = new Bundle();
        args.putString("AVATAR_IMAGE_URL", "");
        args.putString("FULL_NAME", "Demo User");
        activity.showScreen(Screens.ScreenType.EDIT_PROFILE, args);
        ShadowLooper.idleMainLooper();
        Fragment edit = activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.EDIT_PROFILE.fragmentTag());
        // The editor's view must exist before any type() call can find its fields.
        assertNotNull(edit.getView());
        return edit;
    }

    /** Change avatar -> Camera; the camera writes its photo where the app asked and returns. */
    private void takeAvatarPhoto(Fragment edit) throws Exception {
        // The camera permission and camera feature both have to be present for the change-avatar
        // flow to offer the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // As on a device, the app's external files (Android/data/<package>) lie in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(activity.getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        edit.getView().findViewById(R.id.change_avatar_button).performClick();
        // The positive button of the avatar source dialog is the Camera choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The camera intent carries the output Uri in EXTRA_OUTPUT. The photo is written under the
        // app's camera path with that Uri's last path segment as its name, which is where the app
        // looks for it.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(AppSettings.getInstance().getCameraPath(), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 64×64 JPEG at quality 90, so the file holds actual image data.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for that same intent, as the camera app returning after taking the
        // photo.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Picks the entry with this title from the shown screen's overflow. */
    private void overflow(int title) {
        // Every entry whose title matches is invoked; if no title matches, nothing happens and no
        // error is raised.
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares with the item's CharSequence title whatever its concrete type
            // is.
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private void submit() {
        // Rebuilding the menu and idling makes sure the editor's save item exists. Its action view
        // is clicked because that custom view is what receives the click.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item).getActionView().performClick();
    }

    /** {@code from} asks {@code to} through the app's request, and {@code to} approves it; {@code to} stays logged in. */
    private void befriend(String from, String to) {
        // The request is sent as from, using the password password() gives for that user.
        AppSettings.getInstance().saveCredentials(from, password(from));
        request(ResponseParser.Command.CommandAddFriend, "usernameoremail", to);
        AppSettings.getInstance().saveCredentials(to, password(to));
        // As to, the first pending request key in to's account is approved; if there is no pending
        // request, iterator().next() throws.
        request(ResponseParser.Command.CommandApproveFriend, "key", service.getAccount(to).friendRequests.keySet().iterator().next());
    }

    /** The seed accounts' passwords; accounts the tests make use pw1. */
    private static String password(String userName) {
        // For example "tvfan" gives "tvfan123", while "bob" falls through to "pw1", the password
        // createAccount sets.
        return userName.equals("demo") ? "demo123" : userName.equals("tvfan") ? "tvfan123" : "pw1";
    }

    /**
     * Sends a single-parameter command as the currently saved user; if the error buffer is not
     * empty afterwards, the test fails with that text.
     */
    private static void request(ResponseParser.Command command, String name, String value) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(name, value);
        StringBuffer error = new StringBuffer();
        new ResponseParser().requestDocument(command, parameters, error);
        assertEquals("", error.toString());
    }

    /**
     * The new account gets password pw1, its user name as display name and userName@localhost as
     * e-mail; for "bob" that is bob@localhost.
     */
    private void createAccount(String userName) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("UserName", userName);
        parameters.put("Password", "pw1");
        parameters.put("Name", userName);
        parameters.put("Email", userName + "@localhost");
        StringBuffer error = new StringBuffer();
        new ServerResponseHandler().sendCommand(ServerResponseHandler.ServerCommand.CommandCreateUser, parameters, error);
        assertEquals("", error.toString());
    }

    /** Types into the search box of the action bar and presses the keyboard's search key. */
    private void searchFor(String text) {
        // The search box is an action view in the options menu, so the menu is rebuilt and idled
        // first.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        View actionView = shadowOf(activity).getOptionsMenu().findItem(R.id.action_bar_view_for_add_friends_fragment).getActionView();
        EditText box = find(actionView, EditText.class);
        box.setText(text);
        // IME_ACTION_SEARCH passed to onEditorAction acts like pressing the keyboard's search key,
        // so the screen's editor listener decides whether to search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order. It
     * returns the first match and null when nothing matches; the unchecked cast is guarded by
     * isInstance.
     */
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

    /**
     * Passing a null convertView makes the adapter build a new row on every call, so the row is
     * never one of the ListView's laid-out children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }


}
