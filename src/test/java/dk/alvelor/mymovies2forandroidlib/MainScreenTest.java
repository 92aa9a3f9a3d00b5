/*
 * Drives the app's main screen end to end under Robolectric. Each test starts it through the
 * fixture's startSynced, which logs in against the fixture's web service and syncs, then acts as
 * the user would through the drawer, menus, dialogs and the search view. It checks the current
 * screen type and the texts on screen. Clicks post work to the main looper, so every helper idles
 * that looper after each step; this makes the resulting fragment, popup or dialog exist before the
 * next lookup. Results that come from background work are checked with waitFor, and the service's
 * accounts can be edited before startSynced to seed what the sync brings in.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, its drawer and browsing the collection, from the app's start against
 * the stand-in web service (seed account demo / demo123).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MainScreenTest extends MainScreenFixture {

    /** Logged in as demo, the main screen starts, the user accepts the sync prompt and the collection loads. */
    private void startSynced() throws Exception {
        startSynced("demo", "demo123");
    }

    /**
     * Opens the action bar's overflow, which shows a popup window rather than a menu, then clicks
     * the item with the given id in the latest popup's content view. The first idle lets the popup
     * be created; the second lets the item's click run.
     */
    private void overflow(int item) {
        shadowOf(activity).clickMenuItem(R.id.menu_overflow);
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks the row at position which in the latest dialog's list, passing the same number as
     * position and id. In the sort-direction dialog, 1 is the second entry, the one that flips the
     * order in viewModeAndSortOrderSwitch.
     */
    private void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Expands the action bar's search view and sets its query without submitting it, so any
     * narrowing comes from the query-text change alone. The view is returned so callers can
     * inspect its input field.
     */
    private SearchView search(String text) {
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_bar_btn_search).getActionView();
        searchView.setIconified(false);
        searchView.setQuery(text, false);
        return searchView;
    }

    /** Clicks the row that shows the text, as a tap on it. */
    private void tap(String text) {
        tap(find(activity.getWindow().getDecorView(), text));
    }

    /**
     * Rebuilds the options menu and idles first, so the done item belongs to the screen now shown;
     * then it fires that item and idles again so the screen's done handling runs.
     */
    private void done() {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainScreenOpensOnTheSyncedCollection() throws Exception {
        startSynced();
        assertEquals(Screens.ScreenType.COLLECTION_VIEW, MainBaseActivity.getCurrentScreen());
        assertTrue(texts().containsAll(Arrays.asList("The Long Voyage", "Quiet Orchard")));
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        // Remote control is switched on before the start so the Remote entry is reachable. The two
        // arrays are read pair by pair, each drawer item with the screen type it must open; the
        // last pair, the profile button, ends on a page showing the demo account's name.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("key_remote_enable", true).commit();
        startSynced();
        int[] items = {R.id.drawer_item_persons, R.id.drawer_item_releases, R.id.drawer_item_friends, R.id.drawer_item_remote,
                R.id.drawer_item_settings, R.id.drawer_item_collection, R.id.edit_profile_button};
        Screens.ScreenType[] screens = {Screens.ScreenType.PERSONS, Screens.ScreenType.RELEASES, Screens.ScreenType.FRIENDS, Screens.ScreenType.REMOTE,
                Screens.ScreenType.SETTINGS, Screens.ScreenType.COLLECTION_VIEW, Screens.ScreenType.PROFILE};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(screens[i], MainBaseActivity.getCurrentScreen());
            // Checking that the current fragment is visible, and not only the screen type, proves
            // the screen was actually brought up.
            assertTrue(current().isVisible());
        }
        assertTrue(texts().contains("Demo User"));
    }

    @Test
    public void viewModeAndSortOrderSwitch() throws Exception {
        startSynced();
        // Owned only appears in the other view mode, so its absence proves the start view and its
        // presence after the switch proves the change.
        assertFalse(texts().contains("Owned"));
        overflow(R.id.menu_item_change_view);
        assertTrue(texts().contains("Owned"));
        // In the default order The Long Voyage comes first. After the second sort direction is
        // chosen the order must flip, and waitFor allows for the list being rebuilt after the
        // dialog closes.
        assertTrue(texts().indexOf("The Long Voyage") < texts().indexOf("Quiet Orchard"));
        overflow(R.id.menu_item_sort_direction);
        choose(1);
        waitFor(() -> texts().contains("The Long Voyage") && texts().indexOf("Quiet Orchard") < texts().indexOf("The Long Voyage"));
    }

    @Test
    public void searchNarrowsTheCollection() throws Exception {
        startSynced();
        SearchView searchView = search("Voyage");
        // Only the matching title may remain; waitFor is used because the list may be refreshed
        // after setQuery returns.
        waitFor(() -> texts().contains("The Long Voyage") && !texts().contains("Quiet Orchard"));
        // the field asks the keyboard for plain text
        EditText field = searchView.findViewById(searchView.getResources().getIdentifier("android:id/search_src_text", null, null));
        // The field's id is looked up by name in the platform's resources. Masking with
        // TYPE_MASK_CLASS compares only the input class, so variation or flag bits the app adds do
        // not fail the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyCollection() throws Exception {
        startSynced();
        search("Nothing like this");
        // With no match both titles disappear, while the app stays on the collection view.
        waitFor(() -> !texts().contains("Quiet Orchard") && !texts().contains("The Long Voyage"));
        assertEquals(Screens.ScreenType.COLLECTION_VIEW, MainBaseActivity.getCurrentScreen());
        // Any dialog raised by the empty result would be the latest one and showing, so a latest
        // dialog that is not showing proves none was raised.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void filterNarrowsTheCollection() throws Exception {
        startSynced();
        overflow(R.id.menu_item_filters);
        // The steps are Quick filter, then the Genre list, then the Adventure entry. The first
        // done closes the genre choice back to the filter screen, where Adventure is listed as the
        // chosen value; the second done applies the filter and returns to the collection.
        tap("Quick filter");
        tap("Genre");
        tap("Adventure");
        done();
        assertTrue(texts().contains("Adventure"));
        done();
        waitFor(() -> MainBaseActivity.getCurrentScreen() == Screens.ScreenType.COLLECTION_VIEW
                && texts().contains("The Long Voyage") && !texts().contains("Quiet Orchard"));
    }

    @Test
    public void titleShowsItsDetailsAndBackReturns() throws Exception {
        startSynced();
        openFromCollection("Quiet Orchard");
        // The wait is on a cast name rather than on the screen type, because the cast is loaded
        // into the page after it opens.
        waitFor(() -> texts().contains("Maria Holm"));
        assertEquals(Screens.ScreenType.COLLECTION_ITEM_DETAILS, MainBaseActivity.getCurrentScreen());
        // the page is longer than the screen: the user scrolls down to the cast
        View row = find(activity.getWindow().getDecorView(), "Maria Holm");
        // Climbs from the text view to the row that is a direct child of the list, so the scroll
        // amount is a whole row's height and not just the text's.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ((ListView) row.getParent()).scrollListBy(row.getHeight());
        ShadowLooper.idleMainLooper();
        assertTrue(texts().containsAll(Arrays.asList("Quiet Orchard", "Jonas Wilde", "As Clara", "Two sisters return to the family farm for one last harvest.")));
        // back comes from the fixture and must land on the collection with both titles listed
        // again.
        back();
        waitFor(() -> texts().containsAll(Arrays.asList("The Long Voyage", "Quiet Orchard")));
        assertEquals(Screens.ScreenType.COLLECTION_VIEW, MainBaseActivity.getCurrentScreen());
    }

    @Test
    public void seriesShowsItsSeasonsAndTheirEpisodes() throws Exception {
        // The tvfan account owns the series; its details line counts 2 seasons and 3 episodes, and
        // tapping it opens the episode list.
        startSynced("tvfan", "tvfan123");
        openFromCollection("Harbour Lights");
        waitFor(() -> texts().contains("2 of 2 Seasons, 3 of 3 Episodes"));
        tap(find(activity.getWindow().getDecorView(), "2 of 2 Seasons, 3 of 3 Episodes"));
        assertEquals(Screens.ScreenType.MOVIE_DETAILS_EPISODES_LIST, MainBaseActivity.getCurrentScreen());
        List<String> texts = texts();
        // Each season heading must come before its own episodes and after the previous season's:
        // Season 1, 1. The Keeper, 2. Low Tide, Season 2, 1. First Frost. The first term also
        // fails when Season 1 is absent, since indexOf then returns -1.
        assertTrue(texts.indexOf("Season 1") >= 0 && texts.indexOf("Season 1") < texts.indexOf("1. The Keeper") && texts.indexOf("1. The Keeper") < texts.indexOf("2. Low Tide")
                && texts.indexOf("2. Low Tide") < texts.indexOf("Season 2") && texts.indexOf("Season 2") < texts.indexOf("1. First Frost"));
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void texturedWallHasItsShelfBackgroundInLandscape() throws Exception {
        // a phone turned sideways shows the wall, not the title flow, once the user turns that off
        AppSettings.getInstance().getPreferences().edit().putString("WallStyle", "Wooden").putBoolean("TitleFlowOnTurnSetting", false).commit();
        // The preferences are written before startSynced, so the wall is built with them from the
        // first layout. The landscape qualifiers on this method replace the class's portrait ones.
        startSynced();
        // A non-null background on the list shows the wall style was applied.
        assertNotNull(current().getView().findViewById(android.R.id.list).getBackground());
    }

    @Test
    public void wallShowsEveryTitleOfAFullRow() throws Exception {
        // four titles with collection numbers 1 to 4 sort into one section ("1 to 9"), one full wall row
        WebServiceStub.Account demo = service.getAccount("demo");
        // Each new entry copies all personal fields and the changed value of title 1002, then sets
        // its collection number to 3 + i: 3 for 1003 and 4 for 1005.
        String[] ids = {"1003", "1005"};
        for (int i = 0; i < ids.length; i++) {
            WebServiceStub.Owned owned = new WebServiceStub.Owned();
            owned.titleId = ids[i];
            owned.personal.putAll(demo.collection.get("1002").personal);
            owned.personal.put("CollectionNumber", String.valueOf(3 + i));
            owned.changed = demo.collection.get("1002").changed;
            demo.collection.put(ids[i], owned);
        }
        // Sorting by collection number is stored before the start, so the collection shown after
        // the sync is already in that order.
        AppSettings.getInstance().getAppPreferences().edit().putInt("sort_item_position", MovieDatabase.SortOption.COLLECTION_NUM.id).commit();
        startSynced();
        // All four titles must be present at the same time; a row that drops any one of them fails
        // the wait.
        waitFor(() -> texts().containsAll(Arrays.asList("The Long Voyage", "Quiet Orchard", "Signal Lost", "Night Mail")));
    }
}
