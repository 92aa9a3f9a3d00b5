/*
 * Exercises the screens for adding and describing titles through the main activity set up by
 * MainScreenFixture. The tests search and add through the queue, create a title by hand, report a
 * missing disc with cover and scan images, contribute a field, choose posters and backdrops, and
 * check form screens for labels and leftover layout texts. Each test logs in as the demo account
 * or a freshly created one, syncs from the drawer, opens screens with open and drives them by
 * clicks, dialog buttons and activity results. It then waits until the server or the local
 * database shows the change. The helpers find views by type or text, pick gallery images and type
 * into menu action views.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import app.movies.model.MovieItem;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.PersonalizationSettingsFragment;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymoviesforandroidfree.R;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static dk.alvelor.mymovies2forandroidlib.AppLauncher.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding titles (online search and the adding queue, creating a title by hand) through
 * the app's screens against the stand-in web service.
 */
@RunWith(RobolectricTestRunner.class)
public class AddingTitlesTest extends MainScreenFixture {

    @Before
    public void startApp() {
        startMainScreen();
    }

    @After
    public void waitForQueue() throws Exception {
        // The app's managers are singletons: let a sync or queued title in flight finish first.
        waitFor(() -> idle() && !AddToQueueManager.getInstance().isRunning());
    }

    @Test
    public void searchByTitleAndAddTwoResultsThroughTheQueue() throws Exception {
        // A new account owns nothing, so the sync below should leave the local collection empty.
        logInAsNewUser("bob");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        // A count of 0 could be read before the sync has run; idle() makes sure it has finished.
        waitFor(() -> MovieDatabase.getInstance().countItems(false) == 0 && idle());
        // commit writes at once, so the personalization prompt is off before adding a title could
        // open it.
        AppSettings.getInstance().getAppPreferences().edit()
                .putInt("PromptForPersonalizationType", PersonalizationSettingsFragment.PromptType.DISABLED.getValue()).commit();
        Fragment add = open(Screens.ScreenType.ADD_TITLE);
        // A one-letter query that the catalogue answers with four results.
        search("o");
        ListView results = (ListView) add.getView().findViewById(android.R.id.list);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 4);
        for (int i = 0; i < 2; i++) {
            // getView builds a fresh row for position i and its add button is clicked; idling
            // after each click lets the queue take the title before the next one.
            results.getAdapter().getView(i, null, results).findViewById(R.id.add_item_button).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The server collection must hold both titles first, then the local database after the
        // resulting sync.
        waitFor(() -> service.getAccount("bob").collection.size() == 2);
        waitFor(() -> MovieDatabase.getInstance().countItems(false) == 2 && idle());
        assertEquals("The Long Voyage", MovieDatabase.getInstance().getDiscTitle("1001"));
    }

    @Test
    public void emptySearchFieldSendsNoSearch() throws Exception {
        Fragment add = open(Screens.ScreenType.ADD_TITLE);
        // An empty query; search returns the button so that its visibility can be checked.
        Button searchButton = search("");
        // Both the search button and the result list stay hidden, so no result was ever shown.
        assertEquals(View.GONE, searchButton.getVisibility());
        assertEquals(View.GONE, add.getView().findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void createATitleByHand() throws Exception {
        // Stores the demo account's credentials so the app talks to the server as that account
        // without the login screens.
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        waitFor(() -> MovieDatabase.getInstance().countItems(false) > 0 && idle());
        // The count before creating, so the new title is the key at index owned afterwards.
        int owned = service.getAccount("demo").collection.size();
        Fragment create = open(Screens.ScreenType.CREATE_TITLE);
        type(create, R.id.et_col_num, "7");
        type(create, R.id.et_title, "Home Movies 2025"); // no barcode: the form allows none
        // Presses the action bar's done item through the activity's menu, as a tap on it would.
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        waitFor(() -> service.getAccount("demo").collection.size() == owned + 1);
        // the message names the created title as the title, not as a place to find it
        waitFor(() -> "The title Home Movies 2025 was created successfully."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        String id = service.getAccount("demo").collection.keySet().toArray(new String[0])[owned];
        assertEquals("Home Movies 2025", MovieDatabase.getInstance().getDiscTitle(id));
        // the fields left alone send nothing, not the texts the form shows in them
        for (String field : new String[]{"AspectRatio", "VideoStandard", "ReleaseDate", "Description", "ExtraFeatures"}) {
            assertEquals(field, "", service.getTitleData(id, field));
        }
    }

    @Test
    public void barcodeWithAWrongCheckDigitIsRefused() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Fragment create = open(Screens.ScreenType.CREATE_TITLE);
        type(create, R.id.et_col_num, "7");
        type(create, R.id.et_title, "Home Movies 2025");
        // The check digit is wrong: weighting the first twelve digits 1,3,1,3 gives 53, so the
        // check digit must be (10 - 3) % 10 = 7 (5051892000017), not 8.
        type(create, R.id.et_barcode, "5051892000018");
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        ShadowLooper.idleMainLooper();
        // The refusal shows the input_barcode message.
        assertEquals(activity.getString(R.string.input_barcode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The account's count is unchanged at 2, so nothing was created on the server.
        assertEquals(2, service.getAccount("demo").collection.size());
    }

    @Test
    public void reportAMissingDiscTitleWithTwoImages() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        // Granted before the screen opens, since picking images reads the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Bundle scanned = new Bundle();
        // The screen's arguments as after a scan: the barcode and its country.
        scanned.putString("BARCODE", "5051892000093");
        scanned.putString("COUNTRY_INNER_NAME", "Denmark");
        Fragment report = open(Screens.ScreenType.REPORT_MISSING_DISC_TITLE, scanned);
        type(report, R.id.title, "Night Harbour");
        report.getView().findViewById(R.id.type_container).performClick();
        // Chooses the first entry of the type dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The cover slots ask for a source first, hence true; the scan slots later open the
        // gallery directly.
        pickImage(report, R.id.cover_container, true);
        pickImage(report, R.id.cover_back_container, true);
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        // Confirming this dialog leads on to the screen for two more images, found below by its
        // PICK_TWO_IMAGES tag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Fragment scans = activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.PICK_TWO_IMAGES.fragmentTag());
        pickImage(scans, R.id.first_image_container, false);
        pickImage(scans, R.id.second_image_container, false);
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        waitFor(() -> service.getAccount("demo").submissions.size() == 1);
        String[] submission = service.getAccount("demo").submissions.get(0);
        assertEquals("ReportMissingDiscTitle", submission[0]);
        // Both image files must be named by 36-character ids of hex digits and dashes, the length
        // of a UUID's text form, and the title must be carried too.
        assertTrue(submission[1], submission[1].matches(".*backcoverimagefile=[-0-9a-f]{36}, .*frontcoverimagefile=[-0-9a-f]{36}, .*title=Night Harbour.*"));
    }

    @Test
    public void reportAMissingDiscTitleWithoutABackCover() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Bundle scanned = new Bundle();
        scanned.putString("BARCODE", "5051892000093");
        scanned.putString("COUNTRY_INNER_NAME", "Denmark");
        Fragment report = open(Screens.ScreenType.REPORT_MISSING_DISC_TITLE, scanned);
        type(report, R.id.title, "Night Harbour");
        report.getView().findViewById(R.id.type_container).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickImage(report, R.id.cover_container, true);
        // The back cover is optional: one is picked, then removed again
        pickImage(report, R.id.cover_back_container, true);
        // A click on a filled slot removes its image instead of asking for a new one.
        report.getView().findViewById(R.id.cover_back_container).performClick();
        menu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        // The negative button skips the extra images here, so the report is sent with the cover
        // alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> service.getAccount("demo").submissions.size() == 1);
        String[] submission = service.getAccount("demo").submissions.get(0);
        // These parameters are named backcoverfile and frontcoverfile, unlike the imagefile names
        // in the report that has scans, and the back one is empty.
        assertTrue(submission[1], submission[1].matches(".*backcoverfile=, .*frontcoverfile=[-0-9a-f]{36}, .*title=Night Harbour.*"));
    }

    @Test
    public void contributeDataToATitle() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        waitFor(() -> MovieDatabase.getInstance().countItems(false) > 0 && idle());
        Bundle title = new Bundle();
        title.putString("DISC_ITEM_ID", "1002");
        ListView fields = (ListView) open(Screens.ScreenType.CONTRIBUTE, title).getView().findViewById(android.R.id.list);
        // Walks every row and clicks only the one for the missing DIGITAL_COPY field.
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            Object field = fields.getAdapter().getItem(i);
            if (field instanceof DataLoader.MissingField && ((DataLoader.MissingField) field).type == DataLoader.InfoField.DIGITAL_COPY) {
                fields.getAdapter().getView(i, null, fields).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        // That click opened the parameter screen, found here by its fragment tag.
        Fragment contribute = activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.CONTRIBUTE_PARAMETER.fragmentTag());
        type(contribute, R.id.primary_value, "UltraViolet");
        contribute.getView().findViewById(R.id.confirm_layout).performClick();
        // Confirming opens a second dialog whose view is a text field for a note; it is filled and
        // confirmed next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Read from the back cover");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The value reaches the server as the DigitalCopies field of title 1002.
        waitFor(() -> "UltraViolet".equals(service.getTitleData("1002", "DigitalCopies")));
    }

    @Test
    public void formAndListScreensShowNoPlaceholderTexts() throws Exception {
        logInAsNewUser("bruno");
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        waitFor(() -> MovieDatabase.getInstance().countItems(false) > 0 && idle());
        // the texts the screens' layouts held in place of their views' own
        List<String> placeholders = Arrays.asList("Choose movie type value", "Choose serie type value", "Country", "Extra", "Title", "Year", "Save", "Contribute description");
        ListView results = (ListView) open(Screens.ScreenType.ADD_TITLE).getView().findViewById(android.R.id.list);
        search("o");
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 4);
        // disjoint requires that none of the placeholder strings is shown; the text list serves as
        // the failure message.
        assertTrue(texts().toString(), texts().contains("The Long Voyage") && Collections.disjoint(texts(), placeholders));
        Bundle title = new Bundle();
        title.putString("DISC_ITEM_ID", "1002");
        open(Screens.ScreenType.CONTRIBUTE, title);
        assertTrue(texts().toString(), texts().contains(activity.getString(R.string.pleaseselectdatatoadd)) && Collections.disjoint(texts(), placeholders));
        // Create title (Edit title shows the same form): each field stands in a row with its label
        Fragment create = open(Screens.ScreenType.CREATE_TITLE);
        // Pairs of field view id and label string id; each field's parent row must show its label.
        int[][] fields = {{R.id.et_title, R.string.title}, {R.id.et_originalTitle, R.string.details_original_title},
                {R.id.et_sortTitle, R.string.sort_title}, {R.id.et_col_num, R.string.collection_number}, {R.id.tv_group, R.string.details_group},
                {R.id.tv_type, R.string.menu_DiskType}, {R.id.tv_country, R.string.details_country}, {R.id.et_barcode, R.string.details_barcode},
                {R.id.et_disc, R.string.details_discs}, {R.id.et_productionYear, R.string.production_year},
                {R.id.tv_releaseDate, R.string.details_release_date}, {R.id.et_runningTime, R.string.details_running_time},
                {R.id.tv_aspectRatio, R.string.details_aspect_ratio}, {R.id.tv_videoStd, R.string.details_video_standard},
                {R.id.tv_parentalRaiting, R.string.details_parental_rating}, {R.id.et_IMDB, R.string.details_IMDB},
                {R.id.tv_description, R.string.details_description}, {R.id.tv_extraFeatures, R.string.details_extra_features}};
        for (int[] field : fields) {
            assertLabelled(create, field[0], field[1]);
        }
        // No shown text or hint in the form reads as its own view id.
        assertEquals(Collections.emptyList(), idTexts(create.getView()));
        Bundle loan = new Bundle();
        loan.putString("MyMoviesFragmentHelper_tag", "");
        Fragment lend = open(Screens.ScreenType.MOVIE_DETAILS_LOAN_TO, loan);
        assertLabelled(lend, R.id.person, R.string.lent_to);
        assertLabelled(lend, R.id.tv_lent_due, R.string.lent_due);
        // no app here to pick a contact from: no contacts button that does nothing
        assertFalse(lend.getView().findViewById(R.id.loan_to_contacts_button).isShown());
        assertEquals(Collections.emptyList(), idTexts(lend.getView()));
        // The adding queue is opened from the drawer and read through current.
        activity.findViewById(R.id.drawer_item_title_add_queue).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.emptyList(), idTexts(current(Screens.ScreenType.ADDING_QUEUE).getView()));
        Fragment friends = open(Screens.ScreenType.SEARCH_FRIENDS);
        // The friends search box sits inside the menu item's action view, not in the fragment's
        // layout.
        EditText searchBox = (EditText) find(menu().findItem(R.id.action_bar_view_for_add_friends_fragment).getActionView(), EditText.class, null);
        searchBox.setText("brun");
        // Fires the keyboard's search action instead of clicking a button.
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView users = (ListView) friends.getView().findViewById(R.id.search_friends_list);
        // One result row: the account created at the start of this test matches the query.
        waitFor(() -> users.getChildCount() == 1);
        assertTrue(AppLauncher.visibleTexts(friends.getView()).contains("bruno"));
        assertEquals(Collections.emptyList(), idTexts(friends.getView()));
        // the password fields start empty
        assertEquals(Collections.emptyList(), AppLauncher.visibleTexts(open(Screens.ScreenType.CREATE_PASSWORD).getView()));
    }

    /** The field's row holds the label that says what it holds. */
    private void assertLabelled(Fragment screen, int field, int label) {
        // Searches only the field's parent, so the label must sit in the same row; the failure
        // message names the label.
        assertNotNull(activity.getString(label), AppLauncher.find((View) screen.getView().findViewById(field).getParent(), activity.getString(label)));
    }

    /**
     * The shown texts and hints that read as their view's id ("Tv aspect Ratio" for tv_aspectRatio); a
     * button's word may name its action as its id does (Clear queue).
     */
    private List<String> idTexts(View view) {
        List<String> found = new ArrayList<>();
        // Only shown text views with an id count; buttons are skipped because their words may
        // match their ids.
        if (view.isShown() && view instanceof TextView && !(view instanceof Button) && view.getId() != View.NO_ID) {
            // tv_aspectRatio becomes tv_aspect Ratio after the case split, then tv aspect Ratio,
            // which matches the text Tv aspect Ratio when case is ignored.
            String id = activity.getResources().getResourceEntryName(view.getId()).replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ');
            for (CharSequence text : new CharSequence[]{((TextView) view).getText(), ((TextView) view).getHint()}) {
                if (text != null && id.equalsIgnoreCase(text.toString())) {
                    found.add(text.toString());
                }
            }
        }
        // Every child is searched whether or not the parent counted; hidden children drop out by
        // their own isShown.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(idTexts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void pickAnotherPosterForATitle() throws Exception {
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        Bundle movie = new Bundle();
        movie.putString("MOVIE_ITEM_ID", "1001");
        movie.putString("MOVIE_ITEM_LANGUAGE_CODE", "en");
        HorizontalListView posters = (HorizontalListView) open(Screens.ScreenType.SELECT_POSTER, movie).getView().findViewById(R.id.posters_list);
        // The movie with its language code is expected to offer three posters.
        waitFor(() -> posters.getAdapter() != null && posters.getAdapter().getCount() == 3);
        // Builds the row at position 1 once; its click and its hint are checked on this same view.
        View second = posters.getAdapter().getView(1, null, posters);
        // the second poster is the English one (the seed's LanguageCode "en")
        assertEquals("English", ((TextView) second.findViewById(R.id.language_value)).getText().toString());
        second.findViewById(R.id.thumb).performClick();
        // The choice is saved on the server under 1001/Poster as image 1001-2.
        waitFor(() -> "1001-2".equals(service.getAccount("demo").selectedImages.get("1001/Poster")));
        // Afterwards the row's hint offers to deselect the poster.
        waitFor(() -> activity.getString(R.string.poster_deselect_hint).equals(((TextView) second.findViewById(R.id.hint)).getText().toString()));
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    public void findAMovieAddItAndChooseItsPosterAndBackdrop() throws Exception {
        logInAsNewUser("mia");
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        waitFor(() -> MovieDatabase.getInstance().countItems(false) == 0 && idle());
        AppSettings.getInstance().getAppPreferences().edit()
                .putInt("PromptForPersonalizationType", PersonalizationSettingsFragment.PromptType.DISABLED.getValue()).commit();
        Fragment add = open(Screens.ScreenType.ADD_TITLE);
        // Finds the Movie label and clicks its nearest clickable ancestor, switching the search to
        // movies.
        clickable(AppLauncher.find(add.getView(), activity.getString(R.string.Movie))).performClick();
        search("crossing");
        ListView results = (ListView) add.getView().findViewById(android.R.id.list);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.getAdapter().getView(0, null, results).findViewById(R.id.add_item_button).performClick();
        // Movies are kept in ownedMovies on the server, not in collection.
        waitFor(() -> service.getAccount("mia").ownedMovies.containsKey("4001"));
        waitFor(() -> MovieDatabase.getInstance().isMovie("4001") && !AddToQueueManager.getInstance().isRunning());
        // its details, from the local database, with the personal data of a collection's movie
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        waitFor(() -> texts().contains("Fjord Pictures") && texts().contains("Personal data"));
        // Show more reveals the row for Location.
        tap("Show more");
        tap("Location");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class, null)).setText("Attic shelf");
        // The dialog's text field is found by type and filled; the change must reach both the
        // server's personal data and the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Attic shelf".equals(service.getAccount("mia").ownedMovies.get("4001").personal.get("Location")) && texts().contains("Attic shelf"));
        // its poster and backdrop, each the second of the movie's
        for (String type : new String[]{"Poster", "Backdrop"}) {
            // Each image kind opens its selection screen from the details, picks the second image
            // and goes back.
            tap(activity.getString(type.equals("Poster") ? R.string.select_poster : R.string.select_backdrop));
            HorizontalListView images = (HorizontalListView) current().getView().findViewById(R.id.posters_list);
            waitFor(() -> images.getAdapter() != null && images.getAdapter().getCount() == 2);
            images.getAdapter().getView(1, null, images).findViewById(R.id.thumb).performClick();
            // Backdrop ids carry a b before the number, so the expected ids are 4001-2 and
            // 4001-b2.
            waitFor(() -> (type.equals("Poster") ? "4001-2" : "4001-b2").equals(service.getAccount("mia").selectedImages.get("4001/" + type)));
            // Going back returns to the details, so the next kind's button can be tapped.
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        // the next sync keeps the changed personal data
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        waitFor(() -> idle());
        // Reads the movie back from the local database after that sync.
        MovieItem movie = new MovieItem("4001");
        DataLoader.loadMovie(movie);
        assertEquals("Attic shelf", movie.getLocation());
    }

    /** Taps the row that shows the text (a click on its view, else on the list's item). */
    private void tap(String text) {
        tap(AppLauncher.find(activity.getWindow().getDecorView(), text));
    }

    @Override
    protected List<String> texts() {
        // Runs posted work first so the texts are current; this applies to every texts() call in
        // this class, including those inside waitFor.
        ShadowLooper.idleMainLooper();
        return super.texts();
    }

    /** The view, or the nearest parent of it, that takes a click. */
    private static View clickable(View view) {
        // Walks up parent links until a view with a click listener is found, checking the starting
        // view first.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Picks a new image from the gallery for the slot (after choosing the photo library, where the screen asks). */
    private void pickImage(Fragment fragment, int slot, boolean askedForSource) throws Exception {
        fragment.getView().findViewById(slot).performClick();
        if (askedForSource) {
            // The negative button is the photo library choice in the source dialog.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        ContentValues inGallery = new ContentValues();
        // nanoTime keeps each picked file's name distinct within a test.
        inGallery.put(MediaStore.Images.Media.DISPLAY_NAME, "picked" + System.nanoTime() + ".jpg");
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inGallery);
        try (OutputStream out = activity.getContentResolver().openOutputStream(picked)) {
            // A blank 300 by 420 JPEG, so the new gallery entry holds an image that can be
            // decoded.
            ImageIO.write(new BufferedImage(300, 420, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // Answers the gallery request the screen started with RESULT_OK and the new image's uri,
        // as a picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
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
        // sendCommand reports a failure by appending to error, which must stay empty.
        new ServerResponseHandler().sendCommand(ServerResponseHandler.ServerCommand.CommandCreateUser, parameters, error);
        assertEquals("", error.toString());
        // Then stores the credentials so later requests go out as the new account.
        AppSettings.getInstance().saveCredentials(userName, "pw");
    }

    /** Types into the add screen's search bar (the menu's action view) and presses its search button. */
    private Button search(String text) {
        // The search bar is the menu item's action view, not part of the fragment's layout.
        View bar = menu().findItem(R.id.action_bar_view_for_add_title_fragment).getActionView();
        ((EditText) find(bar, EditText.class, null)).setText(text);
        // The button is matched by its Search text, so another button in the bar is not picked.
        Button button = (Button) find(bar, Button.class, activity.getString(R.string.menu_Search));
        button.performClick();
        ShadowLooper.idleMainLooper();
        return button;
    }

    /** The first view of the type (with the text, if one is given) in the tree. */
    private static View find(View view, Class<?> type, String text) {
        // A text may only be given for TextView types, because of the cast. The search is
        // depth-first, so the first match in child order wins.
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



}
