/*
 * Drives the details screen of one synced title through its edit flows and checks each change
 * where it lands, usually in the service's copy of the title read through served. Every test
 * starts logged in and synced, opens Quiet Orchard, then reaches a row with tap, which first
 * scrolls the details list through reveal so the row exists as a view. Dialog edits are found
 * through ShadowDialog.getLatestDialog, so a step must open its dialog just before it is read.
 * Rows behind Show more need that tap first, while the Watched row is reached without it.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import app.movies.model.DiscItem;
import app.movies.model.Edition;
import app.util.AppUtils;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DisplayOptions;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.acceptSync;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing a title and its personal data from the title's details screen, from the app's start
 * against the stand-in web service (seed account demo / demo123).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class EditingTest extends MainScreenFixture {

    /** Logged in as demo, the main screen starts, the user accepts the sync prompt and the collection loads. */
    private void startSynced() throws Exception {
        // the seed's titles carry personal data: the details screen shows it for such titles only
        service.getAccount("demo").collection.get("1002").personal.put("Personal", "True");
        // The personal flag is set on the service's record before login, so the first sync already
        // brings the personal rows down.
        startSynced("demo", "demo123");
    }




    /** Opens the details of the title, as a tap on its cover. */
    private void openDetails(String title) throws Exception {
        // The wait ends only once the details list has built its Personal data row, so later taps
        // do not race the screen's loading.
        openFromCollection(title);
        waitFor(() -> texts().contains("Personal data"));
    }

    /** Scrolls the details list until the row that shows the text is on screen. */
    private void reveal(String text) {
        // Only the first shown ListView under the window is scrolled. If the details screen ever
        // held two, rows of the second would never be revealed.
        ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class);
        // The text is looked for before each scroll step, so a row already on screen causes no
        // scrolling at all. If the text never appears, the loop ends after the last position and
        // returns quietly, and the caller then gets null from the lookup.
        for (int i = 0; i < list.getCount() && AppLauncher.find(activity.getWindow().getDecorView(), text) == null; i++) {
            list.setSelection(i);
            // setSelection only requests a layout, so the main looper must run before the next
            // lookup can see the new rows.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Depth-first search that returns the first view of the type that is also shown, so hidden
     * views in a dialog or a closed screen are skipped. It returns null when nothing matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row that shows the text, as a tap on it. */
    private void tap(String text) {
        // Scrolling comes first because a ListView has views only for its visible rows, and a text
        // off screen cannot be found or clicked.
        reveal(text);
        tap(AppLauncher.find(activity.getWindow().getDecorView(), text));
    }



    /** Taps the entry that shows the text in the choice dialog on top. */
    private void pick(String entry) {
        // Always the most recently created dialog, so the caller must have just opened the choice
        // list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // There is no break, so every entry whose text equals the string is clicked. The match is
        // exact and case sensitive.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (entry.equals(dialog.getListView().getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        // Runs the click's queued work, such as closing the dialog and updating the row, before
        // the next step reads the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The stand-in's copy of the personal data of Quiet Orchard. */
    private String served(String field) {
        // Returns null for a field the service never stored. Once a stored loan has been cleared,
        // the value is the empty string rather than null.
        return service.getAccount("demo").collection.get("1002").personal.get(field);
    }

    @Test
    public void lendATitleAndReturnIt() throws Exception {
        // Starting synced, opening the details and expanding Show more is the order every
        // personal-data row needs here.
        startSynced();
        openDetails("Quiet Orchard");
        tap("Show more");
        tap("Lent");
        // Tapping Lent with no loan open leads to a separate screen, not a dialog.
        assertEquals(Screens.ScreenType.MOVIE_DETAILS_LOAN_TO, MainBaseActivity.getCurrentScreen());
        ((EditText) activity.findViewById(R.id.person)).setText("Anna");
        save(activity.findViewById(R.id.loan_to_ok_button));
        // The loan screen's OK must upload before save returns, so the service already holds the
        // borrower here.
        assertEquals("Anna", served("LentTo"));
        // startsWith lets the row carry a due date after the name.
        waitFor(() -> texts().stream().anyMatch(text -> text.startsWith("Lent to Anna")));
        // On a title already lent, the same row opens a confirm dialog instead of the loan screen.
        // Its positive button returns the title.
        tap("Lent");
        save(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // A returned loan leaves an empty LentTo, not a missing one, so this checks for "" and not
        // null.
        assertEquals("", served("LentTo"));
    }

    @Test
    public void lentRowNamesTheBorrowerAndTheDueDate() throws Exception {
        startSynced();
        openDetails("Quiet Orchard");
        tap("Show more");
        tap("Lent");
        ((EditText) activity.findViewById(R.id.person)).setText("Anna");
        save(activity.findViewById(R.id.loan_to_ok_button));
        // the loan screen's due date: two weeks from today
        Calendar due = Calendar.getInstance();
        // Calendar.add carries over month and year ends. For example, 25 March plus 14 gives 8
        // April.
        due.add(Calendar.DAY_OF_MONTH, 14);
        // Built with the app's own formatter, so the expected text matches the row in any locale
        // the formatter follows.
        String row = "Lent to Anna, due " + AppUtils.formatDate(due.getTimeInMillis());
        // The row may sit below the visible part of the list, so each poll scrolls for it again
        // before reading the texts.
        waitFor(() -> {
            reveal(row);
            return texts().contains(row);
        });
    }

    @Test
    public void changeRatingAndLocation() throws Exception {
        startSynced();
        openDetails("Quiet Orchard");
        tap("Show more");
        tap("Rating");
        // The rating dialog is the latest one as soon as the row's tap returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) find(dialog.getWindow().getDecorView(), RatingBar.class)).setRating(4f);
        save(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Four stars in the bar are expected to reach the service as "8", so the stored value is
        // on a different scale from the bar's.
        assertEquals("8", served("Rating"));
        tap("Location");
        // A new dialog, so the variable is read again rather than reusing the rating dialog, which
        // is now closed.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Bedroom shelf");
        save(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Bedroom shelf", served("Location"));
        // Besides the service, the details list must show the new location once it refreshes.
        waitFor(() -> texts().contains("Bedroom shelf"));
    }

    @Test
    public void setCategories() throws Exception {
        startSynced();
        openDetails("Quiet Orchard");
        tap("Show more");
        tap("Categories");
        // Categories open their own screen, where a typed name is added with the add button before
        // OK saves the whole set.
        assertEquals(Screens.ScreenType.MOVIE_DETAILS_CATEGORIES, MainBaseActivity.getCurrentScreen());
        ((EditText) activity.findViewById(R.id.new_category)).setText("Favourites");
        activity.findViewById(R.id.add_category_button).performClick();
        save(activity.findViewById(R.id.categories_ok_button));
        // contains allows other categories to be stored with it. The failure message shows the
        // whole stored string.
        assertTrue(served("Categories"), served("Categories").contains("Favourites"));
        waitFor(() -> texts().contains("Favourites"));
    }

    @Test
    public void setPurchaseDetails() throws Exception {
        startSynced();
        openDetails("Quiet Orchard");
        tap("Show more");
        tap("Purchased");
        assertEquals(Screens.ScreenType.MOVIE_DETAILS_PURCHASED, MainBaseActivity.getCurrentScreen());
        // The date row opens a DatePickerDialog, and its positive button sets the screen's date
        // field.
        activity.findViewById(R.id.purchase_date_row).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March. That is why the stored date is
        // expected to start with 3/15/2024.
        picker.updateDate(2024, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date button's listener posts its update to the main looper, so the looper runs
        // before the next field is filled.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.purchase_price)).setText("12.50");
        ((EditText) activity.findViewById(R.id.purchase_place)).setText("Corner Shop");
        activity.findViewById(R.id.purchase_curr_row).performClick();
        // Currency and condition are picked from list dialogs by their shown text.
        pick("EUR");
        activity.findViewById(R.id.value_condition_row).performClick();
        pick("Like new");
        save(activity.findViewById(R.id.purchase_details_ok_button));
        assertEquals("Corner Shop", served("PurchasePlace"));
        // startsWith leaves room for a time part after the date, and the message shows the stored
        // value on failure.
        assertTrue(served("Purchased"), served("Purchased").startsWith("3/15/2024"));
        // The price is compared as a number, so "12.5" and "12.50" both pass.
        assertEquals(12.5, Double.parseDouble(served("PurchasePrice")), 0.001);
        assertEquals("EUR", served("PurchaseCurrency"));
        assertEquals("Like new", served("Condition"));
    }

    @Test
    public void emptyLendToNameIsRefused() throws Exception {
        startSynced();
        openDetails("Quiet Orchard");
        tap("Show more");
        tap("Lent");
        // Clicked directly, without save, because nothing is expected to reach the service.
        activity.findViewById(R.id.loan_to_ok_button).performClick();
        ShadowLooper.idleMainLooper();
        // With no name typed, the screen stays on the loan form and a dialog is left showing,
        // which the next line checks.
        assertEquals(Screens.ScreenType.MOVIE_DETAILS_LOAN_TO, MainBaseActivity.getCurrentScreen());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", served("LentTo"));
    }

    @Test
    public void editATitlesNameAndProductionYear() throws Exception {
        startSynced();
        openDetails("Quiet Orchard");
        // The edit action sits in the overflow menu, which opens as a popup window; its edit item
        // is clicked inside that popup.
        menu().performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_item_edit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Screens.ScreenType.EDIT_TITLE, MainBaseActivity.getCurrentScreen());
        ((EditText) activity.findViewById(R.id.et_title)).setText("Quiet Orchard Revisited");
        ((EditText) activity.findViewById(R.id.et_productionYear)).setText("1999");
        // Done saves the edit form.
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        // the title is uploaded, dropped from the local database and read back from the service
        waitFor(() -> "Quiet Orchard Revisited".equals(MovieDatabase.getInstance().getDiscTitle("1002")) && !MovieDatabase.getInstance().isBusy());
        // A fresh item loaded from the local database proves the year came back through the
        // service, not just the title.
        DiscItem item = new DiscItem("1002");
        DataLoader.loadDisc(item);
        assertEquals(1999, item.getProductionYear());
    }

    @Test
    public void editingATitleKeepsItsReleaseDateAndParentalRating() throws Exception {
        startSynced();
        openDetails("Quiet Orchard");
        menu().performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_item_edit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Screens.ScreenType.EDIT_TITLE, MainBaseActivity.getCurrentScreen());
        ((EditText) activity.findViewById(R.id.et_title)).setText("Quiet Orchard Revisited");
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        // Waiting for the database to go idle as well makes sure the read-back has finished before
        // the service's title data is checked.
        waitFor(() -> "Quiet Orchard Revisited".equals(MovieDatabase.getInstance().getDiscTitle("1002")) && !MovieDatabase.getInstance().isBusy());
        // the seed's 09/01/2014 and rating 2 (PG) go back unchanged, not today and the next rating
        assertTrue(service.getTitleData("1002", "ReleaseDate"), service.getTitleData("1002", "ReleaseDate").startsWith("9/1/2014"));
        // The service's Value field is expected to hold "2" again after the edit.
        assertEquals("2", service.getTitleData("1002", "Value"));
    }

    @Test
    public void addTwoWatchedEventsAndRemoveOne() throws Exception {
        // Written before startup so the extended watched screens are in effect once the details
        // screen opens.
        AppSettings.getInstance().getPreferences().edit().putBoolean("ExtendedWatchedSetting", true).commit();
        startSynced();
        openDetails("Quiet Orchard");
        tap("Watched");
        assertEquals(Screens.ScreenType.MOVIE_DETAILS_WATCHED, MainBaseActivity.getCurrentScreen());
        // The watched list's own row is tapped first, which leads on to the Add event button.
        tap("Watched by me, Today");
        tap("Add event");
        assertEquals(Screens.ScreenType.ADD_WATCHED_EVENT, MainBaseActivity.getCurrentScreen());
        ((EditText) current().getView().findViewById(R.id.name)).setText("Anna");
        // The first OK closes the add-event screen and returns to the watched list, which has the
        // same button id. The second OK, through save, uploads the list.
        current().getView().findViewById(R.id.list_view_layout_ok_button).performClick();
        ShadowLooper.idleMainLooper();
        save(current().getView().findViewById(R.id.list_view_layout_ok_button));
        // After the upload, the service holds two watched events for the title.
        assertEquals(2, service.getAccount("demo").collection.get("1002").watchedEvents.size());
        tap("Watched");
        ListView events = (ListView) current().getView().findViewById(R.id.list_view_layout);
        // A long click on the first event opens a dialog, and its first entry is chosen. Saving
        // afterwards leaves the service with one event.
        events.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        save(current().getView().findViewById(R.id.list_view_layout_ok_button));
        assertEquals(1, service.getAccount("demo").collection.get("1002").watchedEvents.size());
        // a change from another device: the next sync reads the title's personal data back from the service
        service.getAccount("demo").synchronizedDate += 1000;
        DisplayOptions options = new DisplayOptions();
        options.checkForUpdates = true;
        // checkForUpdates asks the refresh to compare with the service. acceptSync then answers
        // the sync prompt that follows.
        MovieDatabase.getInstance().refresh(activity, options);
        acceptSync();
        DiscItem item = new DiscItem("1002");
        DataLoader.loadDisc(item);
        // Events are looked up by the title's server id in the disc_item_id column, so the item
        // must be loaded first to know that id.
        List<Edition> left = MovieDatabase.getInstance().getWatchedEvents(String.valueOf(item.getServerId()), "disc_item_id");
        assertEquals(1, left.size());
        // The one remaining event locally must carry the same second field as the service's
        // remaining event.
        assertEquals(service.getAccount("demo").collection.get("1002").watchedEvents.get(0)[1], left.get(0).title);
    }

    @Test
    public void addMissingDataOpensTheContributeScreen() throws Exception {
        startSynced();
        // This title is opened without openDetails, because its screen does not show the Personal
        // data row that openDetails waits for.
        openFromCollection("The Long Voyage");
        waitFor(() -> texts().contains("Keep case"));
        tap("Add missing data");
        // the title's dates are checked first (the app asks without the account), then its missing fields are offered
        waitFor(() -> MainBaseActivity.getCurrentScreen() == Screens.ScreenType.CONTRIBUTE && texts().contains("Digital copy"));
    }

    @Test
    public void aWatchedDateInTheFutureCannotBePicked() throws Exception {
        AppSettings.getInstance().getPreferences().edit().putBoolean("ExtendedWatchedSetting", true).commit();
        startSynced();
        openDetails("Quiet Orchard");
        tap("Watched");
        tap("Add event");
        // Opens the date picker of the add-event screen, which is read straight from the latest
        // dialog.
        current().getView().findViewById(R.id.date).performClick();
        // the date picker offers no day after the present moment
        assertTrue(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate() <= System.currentTimeMillis());
    }
}
