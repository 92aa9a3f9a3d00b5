/*
 * Opens details pages from the collection after a synced start: a disc title with its personal
 * fields and an edit, a series with one of its episodes, and a disc connected to that series. The
 * tests rely on MainScreenFixture for the start, the navigation and the readers of the screen
 * (texts, headerTitle, menu). Each step waits on a visible text before it asserts, because loading
 * and syncing run in the background.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.find;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.acceptSync;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The details page of a disc title, of a series and its episode, and of a disc connected
 * to the series, each opened from the collection against the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleDetailsTest extends MainScreenFixture {


    /** Taps the list row of the screen on top that shows the text. */
    private void tapRow(String text) {
        // Only that screen's view is searched, so a row with the same text on a screen underneath
        // is not tapped.
        tap(find(current().getView(), text));
    }

    @Test
    public void discTitleShowsItsNameConditionAndEditedYear() throws Exception {
        // Personal fields are added to title 1002 of account demo before the start syncs, so they
        // reach the app together with the title.
        service.getAccount("demo").collection.get("1002").personal.put("Personal", "True");
        service.getAccount("demo").collection.get("1002").personal.put("Condition", "Like new");
        startSynced("demo", "demo123");
        openFromCollection("Quiet Orchard");
        // The test waits for the "Show more" row first, because the Condition row is only checked
        // after tapping it.
        waitFor(() -> texts().contains("Show more"));
        assertEquals("Quiet Orchard", headerTitle());
        tapRow("Show more");
        assertTrue(texts().containsAll(Arrays.asList("Condition", "Like new")));

        // Edit sits in the overflow popup: the action opens the popup, the edit item is clicked
        // inside it, and idling the main looper lets the edit form appear before its fields are
        // looked up.
        menu().performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_item_edit).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.et_title)).setText("Quiet Orchard Revisited");
        ((EditText) activity.findViewById(R.id.et_productionYear)).setText("1999");
        // Done saves the typed title and year.
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        // the title is uploaded, dropped from the local database and read back from the service
        waitFor(() -> "Quiet Orchard Revisited".equals(MovieDatabase.getInstance().getDiscTitle("1002")));
        // The sync that follows is accepted, and only then can the collection row show the edited
        // year as "DVD, 1999".
        acceptSync();
        waitFor(() -> texts().contains("DVD, 1999"));
    }

    @Test
    public void seriesShowsItsNameAndAnEpisodeItsDetails() throws Exception {
        // The series data belongs to the account boxfan, not demo.
        startSynced("boxfan", "boxfan123");
        openFromCollection("Harbour Lights");
        // This summary row appears once the series is loaded, and tapping it leads to the list of
        // episodes.
        waitFor(() -> texts().contains("2 of 2 Seasons, 3 of 3 Episodes"));
        assertEquals("Harbour Lights", headerTitle());
        tapRow("2 of 2 Seasons, 3 of 3 Episodes");
        // Episode rows show their number before the title.
        tapRow("2. Low Tide");
        waitFor(() -> texts().containsAll(Arrays.asList("Low Tide", "Season 1, Episode 2", "Jan 17, 2016")));
    }

    @Test
    public void connectedDiscOpensFromTheSeries() throws Exception {
        startSynced("boxfan", "boxfan123");
        openFromCollection("Harbour Lights");
        // "1 Disc title" is the series row that lists the connected discs.
        waitFor(() -> texts().contains("1 Disc title"));
        tapRow("1 Disc title");
        tapRow("Harbour Lights: Season 1");
        waitFor(() -> texts().containsAll(Arrays.asList("Harbour Lights: Season 1", "DVD, 2016", "The first season's episodes on one disc.")));
    }
}
