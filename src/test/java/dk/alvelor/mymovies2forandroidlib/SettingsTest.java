/*
 * Drives the settings screens end to end. The Before method starts the main screen and opens
 * Settings from the drawer. Each test then clicks preferences by key, answers list and input
 * dialogs, and checks stored preferences, the current screen type, the web service's account state
 * or what the app started. The passcode and Twitter log-in screens are separate activities, so
 * tests build them with Robolectric from the intent the app started and hand their results back by
 * hand. Tests that need the collection call syncDemo first, and background work is awaited with
 * waitFor.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonalizationSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymovies2forandroidlib.twitter.TwitterLoginActivity;
import dk.alvelor.mymovies2forandroidlib.twitter.TwitterService;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens, parental controls and passcode, page customisation and help,
 * from the app's start against the stand-in web service (seed account demo / demo123).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsTest extends MainScreenFixture {

    @Before
    public void startApp() {
        startMainScreen();
        // Every test starts on the settings screen, so click can look up its keys in the current
        // preference fragment.
        activity.findViewById(R.id.drawer_item_settings).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Screens.ScreenType.SETTINGS, MainBaseActivity.getCurrentScreen());
    }

    @Test
    public void coverSizeChangeIsStoredAndFollowedByTheCollection() throws Exception {
        syncDemo();
        // CoverSize opens its own screen; choosing Medium returns to Settings and stores the
        // size's id under the preference key 1.
        click("CoverSize");
        assertEquals(Screens.ScreenType.COVER_SIZE_SETTINGS, MainBaseActivity.getCurrentScreen());
        tap("Medium");
        assertEquals(Screens.ScreenType.SETTINGS, MainBaseActivity.getCurrentScreen());
        assertEquals(MovieDatabase.CoverSize.MEDIUM.getId(), AppSettings.getInstance().getAppPreferences().getInt("1", 0));
        assertEquals(activity.getString(R.string.cover_size_settings_medium), ((PreferenceFragment) current()).findPreference("CoverSize").getSummary().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog raised by the change fetches the covers again. Title 1001's medium
        // file is named with 1, and the file named with 0 must be gone afterwards.
        File medium = new File(AppSettings.getInstance().getCoversPath(), "1001_1_front.jpg");
        waitFor(() -> medium.exists() && !MovieDatabase.getInstance().isSyncing());
        // The fetched file must be 400 pixels wide.
        assertEquals(400, ImageIO.read(medium).getWidth());
        assertFalse(new File(AppSettings.getInstance().getCoversPath(), "1001_0_front.jpg").exists());
    }


    @Test
    public void listCustomizationIsFollowedByTheCollection() throws Exception {
        syncDemo();
        click("InterfaceCustomizationSetting");
        click("ListCustomizationSetting");
        assertEquals(Screens.ScreenType.LIST_CUSTOMIZATION_SETTINGS, MainBaseActivity.getCurrentScreen());
        click("UpperRow1");
        // The dialog row is the index of Running Time among the preference's entry values, so the
        // test does not depend on the order of the list.
        int which = Arrays.asList(((ListPreference) ((PreferenceFragment) current()).findPreference("UpperRow1")).getEntryValues()).indexOf("Running Time");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
        assertEquals("Running Time", AppSettings.getInstance().getPreferences().getString("UpperRow1", ""));
        activity.findViewById(R.id.drawer_item_collection).performClick();
        waitFor(() -> find(current().getView(), "The Long Voyage") != null);
        shadowOf(activity).clickMenuItem(R.id.menu_overflow);
        ShadowLooper.idleMainLooper();
        // The running time is looked for only after the view mode is switched.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_item_change_view).performClick();
        // The running time, then the separator before the group in the same row
        waitFor(() -> find(current().getView(), "1:58 ") != null);
        // The text's parent is the row; its title view must read The Long Voyage, so the running
        // time of 1:58 belongs to that title.
        View row = (View) find(current().getView(), "1:58 ").getParent();
        assertEquals("The Long Voyage", ((TextView) row.findViewById(com.facebook.R.id.title)).getText().toString());
    }

    @Test
    public void parentalControlsGuardTheSettingsWithThePasscode() throws Exception {
        click("ParentalControlsSetting");
        assertEquals(Screens.ScreenType.PARENTAL_CONTROL_SETTINGS, MainBaseActivity.getCurrentScreen());
        // Turning parental controls on starts the passcode screen in create mode; the same four
        // digits typed twice create the code.
        tap("Parental controls");
        PasscodeActivity create = passcodeScreen("create_passcode");
        typePasscode(create, "1234");
        typePasscode(create, "1234");
        returnResult(create);
        back();
        assertEquals(Screens.ScreenType.SETTINGS, MainBaseActivity.getCurrentScreen());
        click("ParentalControlsSetting");
        // With a passcode set, the click stays on Settings and starts the check screen instead of
        // opening the controls.
        assertEquals(Screens.ScreenType.SETTINGS, MainBaseActivity.getCurrentScreen());
        PasscodeActivity check = passcodeScreen("check_passcode");
        // A wrong code keeps the screen open and shows its error view; the right code finishes it,
        // and the returned result opens the controls.
        typePasscode(check, "9999");
        assertFalse(check.isFinishing());
        assertEquals(View.VISIBLE, check.findViewById(R.id.error).getVisibility());
        typePasscode(check, "1234");
        returnResult(check);
        assertEquals(Screens.ScreenType.PARENTAL_CONTROL_SETTINGS, MainBaseActivity.getCurrentScreen());
    }

    @Test
    public void theChosenRatingIsShownAndTheNextHidden() throws Exception {
        // demo also owns the seed's series, rated TV-Y7 (2); its titles are PG (2) and PG-13 (3)
        service.getAccount("demo").ownedSeries.putAll(service.getAccount("tvfan").ownedSeries);
        syncDemo();
        click("ParentalControlsSetting");
        tap("Parental controls");
        PasscodeActivity create = passcodeScreen("create_passcode");
        typePasscode(create, "1234");
        typePasscode(create, "1234");
        returnResult(create);
        // Allowing PG for titles and TV-Y7 for series shows Quiet Orchard and the series and hides
        // The Long Voyage, the PG-13 title.
        choose(R.string.key_allowed_rating_for_titles, "PG");
        choose(R.string.key_allowed_rating_for_series, "TV-Y7");
        assertEquals(Arrays.asList(true, false, true), shownInCollection("Quiet Orchard", "The Long Voyage", "Harbour Lights"));

        // Getting back into the controls needs the passcode again.
        activity.findViewById(R.id.drawer_item_settings).performClick();
        ShadowLooper.idleMainLooper();
        click("ParentalControlsSetting");
        PasscodeActivity check = passcodeScreen("check_passcode");
        typePasscode(check, "1234");
        returnResult(check);
        // Lowering the series limit to TV-Y hides the series as well, while the title limit stays
        // as it was.
        choose(R.string.key_allowed_rating_for_series, "TV-Y");
        assertEquals(Arrays.asList(true, false, false), shownInCollection("Quiet Orchard", "The Long Voyage", "Harbour Lights"));
    }

    @Test
    public void shareATitleOnFacebookAndTwitter() throws Exception {
        syncDemo();
        signInToTwitter();
        activity.findViewById(R.id.drawer_item_collection).performClick();
        openFromCollection("The Long Voyage");
        // Counts taken before sharing, so the entries these shares add are read at exactly those
        // indices.
        int shares = ShareDialog.getSharedContent().size();
        int posts = TwitterService.getPosts().size();

        shareFromOverflow(R.id.menu_item_share_facebook, R.string.post_created_facebook);
        ShareLinkContent shared = ShareDialog.getSharedContent().get(shares);
        // The shared title must start with the name and an opening parenthesis and contain the
        // year 2009; the description and image link are checked by their start and end.
        assertTrue(shared.getContentTitle().startsWith("The Long Voyage (") && shared.getContentTitle().contains("2009"));
        assertTrue(shared.getContentDescription().startsWith("A cargo ship"));
        assertTrue(shared.getImageUrl().toString().endsWith("1001_front_bigthumb.jpg"));

        // Each recorded post is an array with the text first and the image link second.
        shareFromOverflow(R.id.menu_item_share_twitter, R.string.post_created_twitter);
        String[] post = TwitterService.getPosts().get(posts);
        assertEquals("recommends The Long Voyage from his movie collection", post[0]);
        assertTrue(post[1].endsWith("1001_front_medium.jpg"));
    }

    @Test
    public void addingATitlePostsItsNameOnTwitter() throws Exception {
        syncDemo();
        signInToTwitter();
        click("AddTitleSocialSetting");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // Ask every time, Never, Twitter
        ShadowLooper.idleMainLooper();
        // Switching off the personalization prompt lets the add finish without another dialog.
        AppSettings.getInstance().getAppPreferences().edit()
                .putInt("PromptForPersonalizationType", PersonalizationSettingsFragment.PromptType.DISABLED.getValue()).commit();
        int posts = TwitterService.getPosts().size();
        // The add-title screen's search field sits in an action view of the menu. Signal is typed
        // there, and the search button is found by its text.
        android.app.Fragment add = open(Screens.ScreenType.ADD_TITLE);
        View bar = menu().findItem(R.id.action_bar_view_for_add_title_fragment).getActionView();
        editText(bar).setText("Signal");
        find(bar, activity.getString(R.string.menu_Search)).performClick();
        ListView results = (ListView) add.getView().findViewById(android.R.id.list);
        // The search must return exactly one result. Its add button is clicked in a row view built
        // from the adapter.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.getAdapter().getView(0, null, results).findViewById(R.id.add_item_button).performClick();
        waitFor(() -> TwitterService.getPosts().size() > posts);
        assertEquals("added Signal Lost to his movie collection", TwitterService.getPosts().get(posts)[0]);
    }

    @Test
    public void backOnTheTwitterLogInLeavesTwitterOff() throws Exception {
        click("SocialNetworksSetting");
        click("TwitterSetting");
        // Turning Twitter on starts the log-in activity; its intent is taken so the test can build
        // that activity itself.
        Intent logIn = shadowOf(activity).getNextStartedActivity();
        // The user goes back while the sign-in is still under way; the settings screen returns.
        synchronized (TwitterService.class) {
            // The test holds the lock on TwitterService.class, so code synchronized on that class
            // cannot run until the log-in screen is built and back is pressed. The controller is
            // paused around this because the settings screen is behind the log-in screen.
            controller.pause();
            Robolectric.buildActivity(TwitterLoginActivity.class, logIn).setup().get().onBackPressed();
            controller.resume();
        }
        AtomicBoolean signInEnded = new AtomicBoolean();
        // AsyncTask's serial executor runs tasks one at a time in order, so once this marker task
        // runs, every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> signInEnded.set(true));
        waitFor(signInEnded::get);
        // Read with true as the default, so a missing value fails too; no further screen may have
        // been started.
        assertFalse(AppSettings.getInstance().getPreferences().getBoolean("TwitterSetting", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Social networks -> Twitter on; the log-in screen signs in and closes. */
    private void signInToTwitter() throws Exception {
        click("SocialNetworksSetting");
        click("TwitterSetting");
        // Builds the log-in activity from the intent the app started and waits until it finishes
        // on its own.
        TwitterLoginActivity twitter = Robolectric.buildActivity(TwitterLoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(twitter::isFinishing);
    }

    /** The details screen's overflow -> the share entry; the app ends on its "posted" message. */
    private void shareFromOverflow(int item, int posted) throws Exception {
        // Rebuilds the menu and opens the overflow popup, then clicks the share item in it. The
        // wait ends on that network's success message, and the dialog is then closed.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(posted).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the label in the list preference's dialog. */
    private void choose(int key, String label) throws Exception {
        click(activity.getString(key));
        // The dialog row is the index of the label among the preference's entry values. The key is
        // a string resource, so the same id names the clicked preference and the one looked up.
        int which = Arrays.asList(((ListPreference) ((PreferenceFragment) current()).findPreference(activity.getString(key))).getEntryValues()).indexOf(label);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the collection and tells for each title whether it is shown. */
    private List<Boolean> shownInCollection(String... titles) throws Exception {
        activity.findViewById(R.id.drawer_item_collection).performClick();
        // Waits for rows and for the database to be idle, so a title counted as hidden is hidden
        // for good rather than not yet loaded.
        waitFor(() -> rows() > 0 && !MovieDatabase.getInstance().isBusy());
        List<Boolean> shown = new ArrayList<>();
        for (String title : titles) {
            shown.add(find(current().getView(), title) != null);
        }
        return shown;
    }

    @Test
    public void clearTheCollection() throws Exception {
        syncDemo();
        click("ClearCollectionSetting");
        assertEquals(Screens.ScreenType.CLEAR_COLLECTION_SETTINGS, MainBaseActivity.getCurrentScreen());
        click("ClearCollectionConfirmSetting");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming clears the collection and returns to the collection view.
        waitFor(() -> MainBaseActivity.getCurrentScreen() == Screens.ScreenType.COLLECTION_VIEW);
        // The server's copy is emptied as well as the local one.
        assertTrue(service.getAccount("demo").collection.isEmpty());
        waitFor(() -> MovieDatabase.getInstance().countItems(false) == 0 && !MovieDatabase.getInstance().isSyncing());
    }

    @Test
    public void eMailCollectionAttachesTheExportedList() throws Exception {
        syncDemo();
        click("EMailCollectionSetting");
        // The started activity is a chooser that wraps the send intent in its EXTRA_INTENT extra.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.SEND_MULTIPLE", send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two files are attached; the first must contain the title's name.
        assertEquals(2, files.size());
        try (InputStream csv = activity.getContentResolver().openInputStream(files.get(0))) {
            assertTrue(new String(csv.readAllBytes(), "UTF-8").contains("The Long Voyage"));
        }
    }

    @Test
    public void copyAnotherAccountsCollection() throws Exception {
        // a new account, synced: its collection is empty here and on the server
        HashMap<String, String> account = new HashMap<>();
        account.put("UserName", "carol");
        account.put("Password", "carol123");
        account.put("Name", "Carol");
        account.put("Email", "carol@localhost");
        // sendCommand reports failures into the buffer, so an empty buffer means the account was
        // created.
        StringBuffer error = new StringBuffer();
        new ServerResponseHandler().sendCommand(ServerResponseHandler.ServerCommand.CommandCreateUser, account, error);
        assertEquals("", error.toString());
        AppSettings.getInstance().saveCredentials("carol", "carol123");
        click("SyncSetting");
        // Waits until the empty sync is over and the settings screen has enabled its preferences
        // again.
        waitFor(() -> MovieDatabase.getInstance().countItems(false) == 0 && !MovieDatabase.getInstance().isSyncing()
                && ((PreferenceFragment) current()).findPreference("CoverSize").isEnabled());
        click("CopyCollectionSetting");
        // the app syncs first and opens the copy screen when that sync ends
        waitFor(() -> MainBaseActivity.getCurrentScreen() == Screens.ScreenType.COPY_COLLECTION);
        // The copy screen asks to log in to the account being copied from, and demo's credentials
        // are typed into the log-in screen.
        current(Screens.ScreenType.COPY_COLLECTION).getView().findViewById(R.id.log_in).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Fragment login = current(Screens.ScreenType.LOGIN);
        AppLauncher.type(login, R.id.username, "demo");
        AppLauncher.type(login, R.id.password, "demo123");
        login.getView().findViewById(R.id.log_in).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.dialog_collection_copied_successfully).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // Title 1001 is now in carol's server collection. Closing the dialog syncs it down, ending
        // with its name stored locally.
        assertTrue(service.getAccount("carol").collection.containsKey("1001"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "The Long Voyage".equals(MovieDatabase.getInstance().getDiscTitle("1001")) && !MovieDatabase.getInstance().isSyncing());
    }

    @Test
    public void newsletterSettingsRoundTripThroughTheServer() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        // The flag is read before the change, so the test passes whichever value the account
        // starts with.
        boolean before = service.getAccount("demo").newsletter;
        click("NewsletterSetting");
        assertEquals(Screens.ScreenType.NEWS_SELLER_SETTINGS, MainBaseActivity.getCurrentScreen());
        waitFor(() -> ((PreferenceFragment) current()).findPreference("NewsletterSetting") != null);
        // The tap toggles the newsletter choice and done sends it; the wait ends when the server's
        // flag has flipped.
        tap("Newsletter");
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        waitFor(() -> service.getAccount("demo").newsletter != before);
    }

    @Test
    public void helpOpensTheSupportPages() throws Exception {
        activity.findViewById(R.id.drawer_item_help).performClick();
        ShadowLooper.idleMainLooper();
        // Help opens a dialog whose support topics entry shows the support pages on the SHOW_URL
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.support_topics).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Screens.ScreenType.SHOW_URL, MainBaseActivity.getCurrentScreen());
        assertTrue(current().isVisible());
    }

    @Test
    public void emptyCouponCodeIsRefused() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        click("UseCoupon");
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting an empty code closes the dialog without opening another one and stores nothing
        // under CUCVS.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(input.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == input);
        assertEquals("", AppSettings.getInstance().getAppPreferences().getString("CUCVS", ""));
    }

    @Test
    public void defaultLocationForNewMovies() throws Exception {
        click("PromptForPersonalization");
        click("MoviePersonalDataDefaultValuesSetting");
        assertEquals(Screens.ScreenType.MOVIE_PERSONAL_DATA_DEFAULT_VALUES_SETTING, MainBaseActivity.getCurrentScreen());
        click("MovieLocationDefaultValue");
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text goes into the first edit field found in the dialog's view tree.
        editText(input.getWindow().getDecorView()).setText("Shelf A");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Shelf A", AppSettings.getInstance().getPreferences().getString("MovieLocationDefaultValue", ""));
        // The summary must show the stored value.
        assertTrue(((PreferenceFragment) current()).findPreference("MovieLocationDefaultValue").getSummary().toString().contains("Shelf A"));
    }

    @Test
    public void aSavedYesIsCheckedWhenTheDefaultIsOpenedAgain() throws Exception {
        click("PromptForPersonalization");
        click("MoviePersonalDataDefaultValuesSetting");
        click("MovieInvisibleToFriendsDefaultValue");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Row 0 stores 1. Reopening the dialog must show row 0 checked, so the stored value maps
        // back to its row.
        assertEquals("1", AppSettings.getInstance().getPreferences().getString("MovieInvisibleToFriendsDefaultValue", ""));
        click("MovieInvisibleToFriendsDefaultValue");
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void theSeriesCollectionNumberDefaultCanBeSetToNotSpecified() throws Exception {
        click("PromptForPersonalization");
        click("TVSeriesPersonalDataDefaultValuesSetting");
        click("TvSeriesCollectionNumberDefaultValue");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // Row 1 stores NotSpecified; the NextNumber fallback makes a missing value fail the check,
        // and the summary must show the not-specified text.
        assertEquals("NotSpecified", AppSettings.getInstance().getPreferences().getString("TvSeriesCollectionNumberDefaultValue", "NextNumber"));
        assertEquals(activity.getString(R.string.not_specified), ((PreferenceFragment) current()).findPreference("TvSeriesCollectionNumberDefaultValue").getSummary());
    }

    private static EditText editText(View view) {
        // Depth-first search for the first EditText under the view, the view itself included; null
        // if there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void onlineCollectionSettingsRoundTripThroughTheServer() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        click("OnlineCollectionSetting");
        assertEquals(Screens.ScreenType.ONLINE_COLLECTION_SETTINGS, MainBaseActivity.getCurrentScreen());
        // The preferences are waited for because they appear only after the screen has loaded.
        waitFor(() -> ((PreferenceFragment) current()).findPreference("OnlineCollectionShowCategoriesSetting") != null);
        tap("Show categories");
        tap("Online collection");
        click("SortDirectionSetting");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        // Done sends the settings. The server keeps them as one string, which must carry the
        // categories shown and the descending order picked as row 1.
        waitFor(() -> service.getAccount("demo").collectionSettings != null);
        assertTrue(service.getAccount("demo").collectionSettings.contains("ShowCategories=\"True\""));
        assertTrue(service.getAccount("demo").collectionSettings.contains("SortOrder=\"DESC\""));
    }

    @Test
    public void eachLanguageIsListedByNameAndStoredByItsCode() throws Exception {
        click("LanguageSetting");
        List<CharSequence> names = Arrays.asList(((ListPreference) ((PreferenceFragment) current()).findPreference("LanguageSetting")).getEntries());
        // Hebrew and Indonesian each have an old and a new code: both are listed, told apart by the code
        int which = names.indexOf("Hebrew (iw)");
        // The list is printed in the failure message to show which names exist. The iw entry is
        // then chosen, stored as its code and shown by its name in the summary.
        assertTrue(names.toString(), names.contains("Hebrew (he)"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
        assertEquals("iw", AppSettings.getInstance().getAppPreferences().getString("language", ""));
        assertEquals("Hebrew (iw)", ((PreferenceFragment) current()).findPreference("LanguageSetting").getSummary().toString());
    }

    /** Logged in as demo, a tap on "Synchronize now" brings the collection in. */
    private void syncDemo() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        click("SyncSetting");
        // the settings are enabled again once the screen has seen the sync end
        waitFor(() -> "The Long Voyage".equals(MovieDatabase.getInstance().getDiscTitle("1001")) && !MovieDatabase.getInstance().isSyncing()
                && ((PreferenceFragment) current()).findPreference("CoverSize").isEnabled());
    }

    /** The passcode screen the app started, as the system starts it. */
    private PasscodeActivity passcodeScreen(String action) {
        // Peeks, without taking, the intent started for a result, checks its action and builds the
        // passcode activity from it. returnResult later takes the same intent.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(action, intent.getAction());
        return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
    }

    private static void typePasscode(PasscodeActivity passcode, String digits) {
        ((EditText) passcode.findViewById(R.id.passcode)).setText(digits);
        // The screen reacts to the text set here with no submit press, and the tests rely on this;
        // idling lets its handling run.
        ShadowLooper.idleMainLooper();
    }

    /** Hands the finished passcode screen's result back to the screen that asked for it. */
    private void returnResult(PasscodeActivity passcode) {
        assertTrue(passcode.isFinishing());
        // Takes the pending start-for-result intent so receiveResult can match it to its request
        // and deliver the passcode screen's result code and data. It must follow passcodeScreen,
        // which only peeked at this intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(intent, shadowOf(passcode).getResultCode(), shadowOf(passcode).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** A tap on the preference row, as the list does it. */
    private void click(String key) throws Exception {
        PreferenceFragment fragment = (PreferenceFragment) current();
        Preference preference = fragment.findPreference(key);
        // Preference.performClick(PreferenceScreen) is not public, so it is reached by reflection.
        // It runs the preference's own click handling with the fragment's screen, as a tap on the
        // row would.
        Method performClick = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
        performClick.setAccessible(true);
        performClick.invoke(preference, fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row that shows the text, as a tap on it. */
    private void tap(String text) {
        View view = find(current().getView(), text);
        // Climbs from the text view to the first ancestor with a click listener, which is the row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

}
