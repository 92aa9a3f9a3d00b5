/*
 * Tests the data layer against a local web service. Each test starts a fresh WebServiceStub on its
 * own port, points ServerConfig at it and closes the shared MovieDatabase singleton, so every test
 * decides when the database opens. Most tests first call syncDemoCollection, which opens the
 * database, stores the demo credentials, runs a sync and joins its thread. They then check
 * queries, search, sorting, filters, group counts, export and schema upgrade. Sorting is changed
 * through AppSettings preferences and filtering through FilterManager's current filter.
 * queryAllDiscItems picks both up on its next call, so no reopen is needed between changes.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.movies.model.DiscItem;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerConfig;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The data layer's jobs through MovieDatabase and FilterManager as the app calls them,
 * with the collection synced from the stand-in web service (seed account demo owns 1001 and 1002).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Started per test and stopped in tearDown; tests change its in-memory accounts to mimic
     * server-side edits.
     */
    private WebServiceStub service;
    private Context context;
    /**
     * The process-wide singleton, so its open or closed state carries across calls within a test.
     */
    private MovieDatabase db;

    @Before
    public void setUp() throws Exception {
        service = WebServiceStub.start(0, new File(WebServiceStub.DEFAULT_SEED));
        System.setProperty(ServerConfig.SYSTEM_PROPERTY, service.getBaseUrl());
        context = RuntimeEnvironment.getApplication();
        ServerConfig.initialize(context);
        db = MovieDatabase.getInstance();
        // firstStartCopiesTheBundledDatabase depends on the database starting closed.
        db.close();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private File databaseFile() {
        // Where openDatabase keeps the file. The upgrade test edits it directly while the
        // singleton is closed.
        return new File(AppSettings.getInstance().getDatabasePath(), "movies.sqlite");
    }

    /** Syncs the demo account's collection the way the sync button does and waits for the sync thread to end. */
    private void syncDemoCollection() throws Exception {
        // Opens only when closed, so a second sync in the same test reuses the open database.
        if (!db.isOpen()) {
            db.openDatabase(context);
        }
        // Credentials are saved before startSync, which runs for the demo account from the seed.
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        db.startSync(context);
        // The sync runs on threads named with the MyMoviesDbManager prefix. Each is joined for up
        // to 30 s before the state is checked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("MyMoviesDbManager")) {
                thread.join(30000);
            }
        }
        // Delivers what the sync posted to the main thread, so isSyncing reflects its end.
        ShadowLooper.idleMainLooper();
        assertFalse(db.isSyncing());
    }

    /**
     * Reads from the cursor's current position to the end and closes it, so callers must not use
     * the cursor afterwards. The cursor must have a "title" column.
     */
    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        return titles;
    }

    @Test
    public void firstStartCopiesTheBundledDatabase() {
        assertFalse(databaseFile().exists());
        db.openDatabase(context);
        assertTrue(db.isOpen());
        assertTrue(databaseFile().exists());
        assertTrue(db.getDiscTypes(context, false).contains("4K Ultra HD"));
        // The bundled database ships with disc types but no items.
        assertEquals(0, titles(db.queryAllDiscItems()).size());
    }

    @Test
    public void syncStoresTheCollectionsTitles() throws Exception {
        syncDemoCollection();
        // With the default sort, "The Long Voyage" comes before "Quiet Orchard".
        assertEquals(Arrays.asList("The Long Voyage", "Quiet Orchard"), titles(db.queryAllDiscItems()));

        // loadDisc fills a DiscItem that holds only its id, here "1001", from the synced data.
        DiscItem disc = new DiscItem("1001");
        DataLoader.loadDisc(disc);
        assertEquals("The Long Voyage", disc.getTitle());
        assertEquals("5051892000017", disc.getEan());
        assertEquals(2, disc.getGenres().size());
        assertEquals(3, disc.getPersons().size());
    }

    /** Runs the collection search as the search box does and returns the titles it reports. */
    private List<String> search(String text) throws Exception {
        // A one-element array lets the anonymous listener hand back the cursor.
        final Cursor[] found = new Cursor[1];
        // Any of the three outcomes counts the latch down. After a failure or error found[0] stays
        // null, and titles() then throws, failing the test.
        final CountDownLatch done = new CountDownLatch(1);
        MovieDatabase.CursorKeyListener listener = new MovieDatabase.CursorKeyListener() {
            public void onSearchFailed(String message) { done.countDown(); }
            public void onSearchError(String errorKey) { done.countDown(); }
            public void onSearchResult(Cursor cursor, String key) { found[0] = cursor; done.countDown(); }
            public void onSearchStarted(String filter) { }
        };
        db.addListener(listener);
        db.search(text);
        // Bounds the wait at 10 s; if no callback arrives, the assertion fails.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Removed so later searches on the singleton do not reach a finished listener.
        db.removeListener(listener);
        return titles(found[0]);
    }

    @Test
    public void searchFindsTitlesByPartOfTheirName() throws Exception {
        syncDemoCollection();
        // Lower-case "orchard" finds "Quiet Orchard", so matching ignores case and takes part of
        // the title.
        assertEquals(Arrays.asList("Quiet Orchard"), search("orchard"));
        assertEquals(2, search("").size());
    }

    @Test
    public void sortByProductionYearPutsTheNewestFirst() throws Exception {
        syncDemoCollection();
        assertEquals(Arrays.asList("The Long Voyage", "Quiet Orchard"), titles(db.queryAllDiscItems()));
        // The next query reads these keys. Going by the export, "Quiet Orchard" is from 2014 and
        // "The Long Voyage" from 2009, so newest first puts 2014 ahead.
        AppSettings.getInstance().getAppPreferences().edit()
                .putInt("sort_item_position", MovieDatabase.SortOption.PRODUCTION_YEAR.id)
                .putInt("sort_direction_option", MovieDatabase.SortOption.PRODUCTION_YEAR.sortOrder.id).commit();
        assertEquals(Arrays.asList("Quiet Orchard", "The Long Voyage"), titles(db.queryAllDiscItems()));
    }

    @Test
    public void genreFilterKeepsOnlyMatchingTitles() throws Exception {
        syncDemoCollection();
        FilterManager filters = FilterManager.getInstance();
        // FilterManager needs an attached activity; a bare Activity is enough.
        filters.attach(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        FilterManager.Filter filter = new FilterManager.Filter(FilterManager.FilterMode.FILTER);
        filter.name = "Adventures";
        filter.genres.values.add("Adventure");
        filters.addFilter(filter);
        filters.setCurrentFilter(filter);
        try {
            assertEquals(Arrays.asList("The Long Voyage"), titles(db.queryAllDiscItems()));
        } finally {
            // Reset in finally because FilterManager is a singleton, and a filter left set would
            // narrow later tests' queries.
            filters.resetCurrentFilter();
        }
    }

    @Test
    public void countsItemsPerGroup() throws Exception {
        syncDemoCollection();
        // Both seeded titles count as owned for keeps, and none as wished; each call counts again.
        assertEquals(Integer.valueOf(2), db.countItemsByGroup().get(MovieDatabase.MovieGroup.OWNED_FOR_KEEPS));
        assertEquals(Integer.valueOf(0), db.countItemsByGroup().get(MovieDatabase.MovieGroup.WISHED));
    }

    @Test
    public void exportWritesTheListAsTextAndCsv() throws Exception {
        syncDemoCollection();
        // Writes both the text and the CSV list into the temp path.
        db.exportMovieList();
        String text = new String(Files.readAllBytes(new File(AppSettings.getInstance().getTempPath(), "My Movies.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("The Long Voyage - Blu-ray, 2009"));
        String csv = new String(Files.readAllBytes(new File(AppSettings.getInstance().getTempPath(), "My Movies.csv").toPath()), StandardCharsets.UTF_8);
        // Text fields are quoted and numbers bare, in the order: row number, kind, title, EAN,
        // type, year, IMDb id, running time, director.
        assertTrue(csv, csv.contains("2,\"Disc Title\",\"Quiet Orchard\",5051892000024,\"DVD\",2014,tt0000002,95,\"Jonas Wilde\""));
    }

    // ----- faults in the rules the jobs rest on

    @Test
    public void anOldDatabaseIsUpgradedInPlaceKeepingItsTitles() throws Exception {
        syncDemoCollection();
        db.close();
        // Opened directly while the singleton is closed, so the app's upgrade logic is bypassed
        // while the older schema is built.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(databaseFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping these columns and digital_copies, and deleting one disc type, turns the file
        // into an older schema. openDatabase must then add them back without losing rows.
        for (String column : new String[] {"_xbmc_paths", "is_local", "local_id"}) {
            old.execSQL("ALTER TABLE disc_items DROP COLUMN " + column);
        }
        for (String column : new String[] {"country_data_changed_neutral", "_notes", "_tags", "_title", "_sort_title", "_exclude_online_collection", "_invisible_to_friends", "_type"}) {
            old.execSQL("ALTER TABLE serie_items DROP COLUMN " + column);
        }
        old.execSQL("DROP TABLE digital_copies");
        old.execSQL("DELETE FROM disc_item_types WHERE name = '4K Ultra HD'");
        old.close();

        db.openDatabase(context);
        assertEquals(Arrays.asList("The Long Voyage", "Quiet Orchard"), titles(db.queryAllDiscItems()));
        assertTrue(db.getDigitalCopies(context).containsValue("UltraViolet"));
        assertTrue(db.getDiscTypes(context, false).contains("4K Ultra HD"));
        assertEquals("", AppSettings.getInstance().getAppPreferences().getString("synchronized_date", null));
        assertTrue(AppSettings.getInstance().getAppPreferences().getBoolean("NeedDBProfilesUpgrade", false));
    }

    @Test
    public void sortByDirectorKeepsEveryTitle() throws Exception {
        syncDemoCollection();
        // Sorts by director in descending order; both titles must remain, with "Quiet Orchard"
        // first.
        AppSettings.getInstance().getAppPreferences().edit()
                .putInt("sort_item_position", MovieDatabase.SortOption.DIRECTOR.id)
                .putInt("sort_direction_option", MovieDatabase.SortDirection.DESCENDING.id).commit();
        assertEquals(Arrays.asList("Quiet Orchard", "The Long Voyage"), titles(db.queryAllDiscItems()));
    }

    @Test
    public void parentalRatingAndGenreFiltersCombine() throws Exception {
        syncDemoCollection();
        FilterManager filters = FilterManager.getInstance();
        filters.attach(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        FilterManager.Filter filter = new FilterManager.Filter(FilterManager.FilterMode.FILTER);
        // Rating 2 alone leaves only "Quiet Orchard".
        filter.movieParentalRatings.values.add(2);
        filters.setCurrentFilter(filter);
        try {
            assertEquals(Arrays.asList("Quiet Orchard"), titles(db.queryAllDiscItems()));
            // The filter is changed after setCurrentFilter and the next query sees the change.
            // Ratings 2 or 3 match both titles, and Adventure then keeps only "The Long Voyage",
            // so values within a field are alternatives while the fields combine.
            filter.movieParentalRatings.values.add(3);
            filter.genres.values.add("Adventure");
            assertEquals(Arrays.asList("The Long Voyage"), titles(db.queryAllDiscItems()));
        } finally {
            filters.resetCurrentFilter();
        }
    }

    @Test
    public void theNextSyncRemovesTitlesTakenOffTheServer() throws Exception {
        syncDemoCollection();
        // Removes "1002" from the service's account between syncs; the second sync reuses the open
        // database.
        service.getAccount("demo").collection.remove("1002");
        syncDemoCollection();
        assertEquals(Arrays.asList("The Long Voyage"), titles(db.queryAllDiscItems()));
    }

    @Test
    public void theNextSyncTakesPersonalDataChangedOnTheServer() throws Exception {
        syncDemoCollection();
        WebServiceStub.Owned owned = service.getAccount("demo").collection.get("1001");
        owned.personal.put("Rating", "5");
        owned.personal.put("Location", "Attic");
        // Moving changed forward by 60000 makes the server copy newer than the synced one, so the
        // sync takes its rating and location.
        owned.changed += 60000;
        syncDemoCollection();
        Cursor cursor = db.queryAllDiscItems();
        // Under the default sort the first row is "The Long Voyage", the title whose data was
        // changed.
        assertTrue(cursor.moveToFirst());
        assertEquals("The Long Voyage", cursor.getString(cursor.getColumnIndex("title")));
        assertEquals(5, cursor.getInt(cursor.getColumnIndex("rating")));
        assertEquals("Attic", cursor.getString(cursor.getColumnIndex("_location")));
        cursor.close();
    }
}
