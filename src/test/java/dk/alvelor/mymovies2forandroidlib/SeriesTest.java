/*
 * A Robolectric walk of a TV series through the app, on a tall 400dp-wide screen, using the
 * MainScreenFixture helpers for navigation, taps and waiting. The first test searches the add
 * screen for the series and reads its details. It adds the series, rates it, marks an episode
 * watched and rates it, then deletes the series. After each step it checks the tvfan account on
 * the service and MovieDatabase. The second test checks that a series type picked before adding is
 * stored on the service, in the database and in the details' Type dialog. Both tests turn the
 * personalization prompt setting to DISABLED before syncing.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonalizationSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import webservice.WebServiceStub;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.find;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A TV series from the add screen's series search to the collection and out again,
 * through its details and its and an episode's personal data, against the stand-in web service
 * (seed account tvfan, seed series Northern Line in no collection).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SeriesTest extends MainScreenFixture {

    @Test
    public void findAddRateWatchAndRemoveASeries() throws Exception {
        // Written before startSynced so the setting is already in place when the app starts.
        AppSettings.getInstance().getAppPreferences().edit()
                .putInt("PromptForPersonalizationType", PersonalizationSettingsFragment.PromptType.DISABLED.getValue()).commit();
        startSynced("tvfan", "tvfan123");
        // Kept so the test can check what the service stored after each step.
        WebServiceStub.Account account = service.getAccount("tvfan");
        Fragment add = open(Screens.ScreenType.ADD_TITLE);
        // Switches the add screen's search to TV series.
        tap(find(add.getView(), activity.getString(R.string.TVSerie)));
        // The search bar is the action view of a menu item, so its field and button are found
        // inside that view.
        View bar = menu().findItem(R.id.action_bar_view_for_add_title_fragment).getActionView();
        ((EditText) viewOf(bar, EditText.class, null)).setText("north");
        // The search button is matched by type and by its localised label.
        tap(viewOf(bar, Button.class, activity.getString(R.string.menu_Search)));
        ListView results = (ListView) add.getView().findViewById(android.R.id.list);
        // waitFor polls until the condition holds; the search must return exactly one row.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        // its details, as the service has them, before it is added
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // While the series is not yet owned, the counts are 0 of 1 seasons and 0 of 2 episodes.
        waitFor(() -> texts().contains("As Ranger Ane") && texts().contains("0 of 1 Seasons, 0 of 2 Episodes"));
        // Back to the result list to use the row's add button.
        back();
        // getView(0, null, …) builds a fresh row view; its add button starts adding result 0.
        results.getAdapter().getView(0, null, results).findViewById(R.id.add_item_button).performClick();
        // Adding is done when the database knows series 2002, the add queue has stopped and the
        // database is idle.
        waitFor(() -> MovieDatabase.getInstance().isSerie("2002") && !AddToQueueManager.getInstance().isRunning() && !MovieDatabase.getInstance().isBusy());
        // The add also reached the service.
        assertTrue(account.ownedSeries.containsKey("2002"));

        // The drawer entry switches to the collection.
        activity.findViewById(R.id.drawer_item_collection).performClick();
        openFromCollection("Northern Line");
        // Once owned, the summary reads 1 of 1 seasons and 2 of 2 episodes.
        waitFor(() -> texts().contains("1 of 1 Seasons, 2 of 2 Episodes"));
        // rate opens the rating dialog from the value view, sets the stars and saves.
        rate(current().getView().findViewById(R.id.rating_container), 4f);
        // The rating is stored on a doubled scale: 4 stars are saved as "8".
        assertEquals("8", account.ownedSeries.get("2002").personal.get("Rating"));

        // Tapping the seasons and episodes summary opens the episode list.
        tap(find(activity.getWindow().getDecorView(), "1 of 1 Seasons, 2 of 2 Episodes"));
        View episode = find(current().getView(), "1. Whiteout");
        // Walks up from the episode's title until an ancestor holds a watched button, which is
        // that episode's row.
        while (episode.findViewById(R.id.watched_status_button) == null) {
            episode = (View) episode.getParent();
        }
        // Marking the episode watched records one watched event for episode 3101 on the service.
        save(episode.findViewById(R.id.watched_status_button));
        assertEquals(1, account.ownedEpisodes.get("3101").watchedEvents.size());
        tap(find(current().getView(), "1. Whiteout"));
        // "Tap to add" is shown for a value that is not set yet.
        waitFor(() -> texts().contains("Season 1, Episode 1") && texts().contains("Tap to add"));
        // texts() lists the visible texts in order, so the entry after the "Watched" label is its
        // value.
        assertEquals("Yes", texts().get(texts().indexOf("Watched") + 1));
        // the episode's own page: the series pages under it (the collection's details pager) show their personal data too
        Fragment episodePage = activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.COLLECTION_ITEM_DETAILS.fragmentTag() + "_3101");
        // Searching only this fragment's view makes sure the tap reaches the episode's rating and
        // not a series page in the pager.
        rate(find(episodePage.getView(), "Tap to add"), 3f);
        // Again on the doubled scale: 3 stars become "6".
        assertEquals("6", account.ownedEpisodes.get("3101").personal.get("Rating"));
        // The placeholder disappears once the rating is shown.
        waitFor(() -> !texts().contains("Tap to add"));

        // Two steps back lead to the series' details, whose overflow menu has delete.
        back();
        back();
        menu().performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        // The delete entry sits in the overflow popup, and the dialog that follows is confirmed.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_item_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The series is gone from both the service and the local database.
        waitFor(() -> !account.ownedSeries.containsKey("2002") && !MovieDatabase.getInstance().isSerie("2002") && !MovieDatabase.getInstance().isBusy());
    }

    @Test
    public void theSeriesTypePickedOnTheAddScreenReachesTheServiceAndTheDatabase() throws Exception {
        // This test needs the same setting as the one above.
        AppSettings.getInstance().getAppPreferences().edit()
                .putInt("PromptForPersonalizationType", PersonalizationSettingsFragment.PromptType.DISABLED.getValue()).commit();
        startSynced("tvfan", "tvfan123");
        Fragment add = open(Screens.ScreenType.ADD_TITLE);
        tap(find(add.getView(), activity.getString(R.string.TVSerie)));
        // Opens the series type chooser, whose list is shown in a popup window.
        tap(add.getView().findViewById(R.id.choose_serie_type));
        ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.serie_types_list);
        // Clicks the adapter row labelled "TV recording".
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            TextView type = (TextView) types.getAdapter().getView(i, null, types);
            if (type.getText().toString().equals("TV recording")) {
                type.performClick();
            }
        }
        // The same search as in the test above, made after the type was picked.
        View bar = menu().findItem(R.id.action_bar_view_for_add_title_fragment).getActionView();
        ((EditText) viewOf(bar, EditText.class, null)).setText("north");
        tap(viewOf(bar, Button.class, activity.getString(R.string.menu_Search)));
        ListView results = (ListView) add.getView().findViewById(android.R.id.list);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.getAdapter().getView(0, null, results).findViewById(R.id.add_item_button).performClick();
        waitFor(() -> MovieDatabase.getInstance().isSerie("2002") && !AddToQueueManager.getInstance().isRunning() && !MovieDatabase.getInstance().isBusy());
        // The picked type is stored on the service as the series' personal "Type" field.
        assertEquals("TV recording", service.getAccount("tvfan").ownedSeries.get("2002").personal.get("Type"));
        // Try-with-resources closes the cursor even if an assertion fails.
        try (Cursor series = MovieDatabase.getInstance().querySerieItem("2002")) {
            assertTrue(series.moveToFirst());
            // The database keeps the type in the "_type" column.
            assertEquals("TV recording", series.getString(series.getColumnIndexOrThrow("_type")));
        }
        // the details' Type dialog starts from that type, so Done without a pick keeps it
        activity.findViewById(R.id.drawer_item_collection).performClick();
        openFromCollection("Northern Line");
        // "Show more" expands the details to reveal the Type field.
        waitFor(() -> texts().contains("Show more"));
        tap(find(activity.getWindow().getDecorView(), "Show more"));
        waitFor(() -> texts().contains("TV recording"));
        tap(find(activity.getWindow().getDecorView(), "TV recording"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's field is filled with the stored type, so pressing Done without picking
        // keeps "TV recording".
        assertEquals("TV recording", ((EditText) dialog.findViewById(R.id.custom_condition)).getText().toString());
    }

    /** Taps the view that shows a value and sets the stars of the rating dialog it opens. */
    private void rate(View value, float stars) throws Exception {
        tap(value);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) viewOf(dialog.getWindow().getDecorView(), RatingBar.class, null)).setRating(stars);
        // save presses the positive button, which stores the rating.
        save(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The first view of the type (with the text, if one is given) in the tree. */
    private static View viewOf(View view, Class<?> type, String text) {
        // With a text given, the view must also show exactly that text. The cast assumes that the
        // type passed with a text is a TextView or a subclass.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        // The instanceof test in the loop condition stops the walk at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewOf(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
