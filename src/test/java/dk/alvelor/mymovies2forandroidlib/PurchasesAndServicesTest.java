/*
 * Tests the free edition's limits and the ways a purchase lifts them, plus push notifications,
 * crash reporting and the shake gesture, with MainActivity under Robolectric against the web
 * service that AppLauncher prepares from a seed with twelve extra titles. Before each test,
 * PurchaseManager's singleton is cleared by reflection and StandInStore is reset, a Google-type
 * store account is added to the AccountManager and demo credentials are stored, all before any
 * activity starts. startMainScreen keeps the controller, so stopService can wait for a running
 * sync and destroy the activity before the database is closed and the service stopped. The default
 * uncaught exception handler is restored after every test, so crash handling installed in one test
 * does not remain in the next.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.android.billingclient.api.StandInStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.billing.PurchaseManager;
import app.movies.model.FileInfo;
import dk.alvelor.mymovies2forandroidlib.fcm.PushNotificationsService;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.details.DuneRemoteController;
import dk.alvelor.mymovies2forandroidlib.gui.details.DeviceRemoteController;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static dk.alvelor.mymovies2forandroidlib.AppLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Edition limits and the upgrade purchase (billing stand-in answers unpaid unless the
 * test sets a purchase), push notifications, crash reports and shake, against the stand-in web
 * service as AppLauncher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesAndServicesTest {
    /**
     * The store account added to the AccountManager; two tests have the server register a verified
     * purchase under this name.
     */
    private static final String STORE_ACCOUNT = "buyer@gmail.com";
    /** Stands for the platform's own default handler, which Android always has and the JVM lacks. */
    private static final Thread.UncaughtExceptionHandler PLATFORM_HANDLER = (thread, exception) -> { };
    private WebServiceStub service;
    /**
     * Set by startMainScreen or shakeReachesTheListener and null in tests that build no activity,
     * which stopService checks before tearing down.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void installPlatformHandler() {
        // Gives the JVM a default handler before the first test, as a device process always has
        // one.
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM_HANDLER);
    }

    @Before
    public void startService() throws Exception {
        // Cleared first so a purchase state left by an earlier test cannot reach this one.
        forgetPurchaseManager();
        StandInStore.reset();
        // Twelve extra titles on top of the seed's own two make the 14 that the edition-limit test
        // counts.
        service = AppLauncher.prepareApp(seedWithTitles(12));
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(STORE_ACCOUNT, "com.google"));
        AppSettings.getInstance().saveCredentials("demo", "demo123");
    }

    @After
    public void stopService() throws Exception {
        if (controller != null) {
            // A sync may still be running in the background; the activity is destroyed and the
            // database closed only after it has finished.
            waitFor(() -> !MovieDatabase.getInstance().isSyncing());
            controller.pause().stop().destroy();
        }
        forgetPurchaseManager();
        // Closed only after the activity is destroyed and before the service stops.
        MovieDatabase.getInstance().close();
        service.stop();
        // The next test's app installs its own CrashHandler, as a new process would.
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM_HANDLER);
    }

    /** PurchaseManager is a process-wide singleton: each test starts as a fresh install. */
    private static void forgetPurchaseManager() throws Exception {
        // Reads the private static field named instance; a rename in PurchaseManager makes this
        // throw NoSuchFieldException.
        java.lang.reflect.Field instance = PurchaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting it to null makes the next getInstance build a new PurchaseManager.
        instance.set(null, null);
    }

    @Test
    public void freshFreeInstallIsLimited() throws Exception {
        // Only the upgrade product is offered and nothing is marked bought, so the store answers
        // unpaid.
        StandInStore.offer("dk.alvelor.mymoviesoneupgrade", "$4.99");
        MainActivity activity = startMainScreen();
        // True here for an unpaid install; the purchase tests below expect false once a purchase
        // is known, so true means the limits apply.
        assertTrue(PurchaseManager.getInstance().isAccessAllowed(activity));

        // The edition limit: of the account's 14 titles the sync keeps MyMoviesApp.editionLimit.
        MovieDatabase.getInstance().startSync(activity);
        waitFor(() -> !MovieDatabase.getInstance().isSyncing());
        assertEquals(MyMoviesApp.editionLimit, MovieDatabase.getInstance().countItems(false));

        // The remotes' quota: after MyMoviesApp.defaultCount commands the Dune remote stops.
        FileInfo dune = new FileInfo();
        dune.setAddress("127.0.0.1");
        DuneRemoteController remote = new DuneRemoteController(activity, dune);
        // A one-element array lets the anonymous listener count timeouts, since it cannot assign
        // to a captured local int.
        int[] timeouts = {0};
        remote.setListener(new DeviceRemoteController.RemoteListener() {
            public void onStateChanged(DeviceRemoteController r, DeviceRemoteController.ConnectionState o, DeviceRemoteController.ConnectionState n, String m) {}
            public void onCustomButtons(DeviceRemoteController r, java.util.ArrayList<java.util.HashMap<String, String>> results) {}
            public void onConnectionTimeout() { timeouts[0]++; }
        });
        // Exactly defaultCount commands are sent, and exactly one onConnectionTimeout is expected
        // from them.
        for (int i = 0; i < MyMoviesApp.defaultCount; i++) {
            remote.onCommand(activity, "E11EBF00");
        }
        assertEquals(1, timeouts[0]);

        // The upgrade entry opens the billing flow, which reports unpaid.
        activity.getDrawer().findViewById(R.id.drawer_item_upgrade_to_pro).performClick();
        // dialogMessage waits past the wait dialog for the billing flow's result.
        assertEquals(activity.getString(R.string.dialog_purchase_failed), dialogMessage());
        // Still true after the failed purchase, so the limits stay.
        assertTrue(PurchaseManager.getInstance().isAccessAllowed(activity));
    }

    @Test
    public void purchaseIsRegisteredWithTheServerAndLiftsTheLimits() throws Exception {
        StandInStore.offer("dk.alvelor.unlimited", "$9.99");
        // The store reports the unlimited product as bought for this app's package.
        StandInStore.setPurchased(RuntimeEnvironment.getApplication().getPackageName(), "dk.alvelor.unlimited");
        service.registerVerifiedPurchase(STORE_ACCOUNT);

        MainActivity activity = startMainScreen();
        // The app registers the purchase with the server in the background, so the test polls the
        // demo account's products.
        waitFor(() -> service.getAccount("demo").purchasedProducts.contains("dk.alvelor.unlimited"));
        assertFalse(PurchaseManager.getInstance().isAccessAllowed(activity));
        // productVersion is expected to change to the unlimited product version once the purchase
        // is known.
        assertEquals("AndroidUnlimited2", MyMoviesApp.productVersion);
    }

    @Test
    public void purchaseTheServerKnowsForTheStoreAccountLiftsTheLimits() throws Exception {
        // No store purchase exists in this test; only the server knows of one for the store
        // account, and the app must pick it up after starting.
        service.registerVerifiedPurchase(STORE_ACCOUNT);
        MainActivity activity = startMainScreen();
        waitFor(() -> "AndroidUnlimited2".equals(MyMoviesApp.productVersion));
        assertFalse(PurchaseManager.getInstance().isAccessAllowed(activity));
    }

    @Test
    public void couponCodeFromTheSettings() throws Exception {
        // The server accepts SPRING25 as a coupon worth 25.
        service.addCoupon("SPRING25", "25");
        MainActivity activity = startMainScreen();
        // the sync brings the account's grace period (none), after which a coupon can apply
        MovieDatabase.getInstance().startSync(activity);
        waitFor(() -> !MovieDatabase.getInstance().isSyncing());
        // useCoupon looks up the settings fragment by tag, so the settings screen must be shown
        // first.
        activity.findViewById(R.id.drawer_item_settings).performClick();
        ShadowLooper.idleMainLooper();

        // An unknown code first, then a valid one, in the same settings screen; each dialogMessage
        // waits for a dialog newer than the latest at its call.
        useCoupon(activity, "NOSUCHCODE");
        assertEquals("The coupon code is not valid.", dialogMessage());
        useCoupon(activity, "SPRING25");
        // The confirmation string takes the percentage with a percent sign added, so "25" becomes
        // "25%".
        assertEquals(String.format(activity.getString(R.string.dialog_coupon_confirmed), "25%"), dialogMessage());
    }

    /** Settings -> "Use a coupon code", the code typed into the dialog and confirmed. */
    private static void useCoupon(MainActivity activity, String code) {
        Preference useCoupon = ((PreferenceFragment) activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.SETTINGS.fragmentTag())).findPreference("UseCoupon");
        // Calls the preference's click listener directly; the code dialog it opens is then the
        // newest alert dialog.
        useCoupon.getOnPreferenceClickListener().onPreferenceClick(useCoupon);
        android.app.AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        // Types into the first EditText found in the dialog's view tree.
        editText(input.getWindow().getDecorView()).setText(code);
        // Confirming starts the check in the background; callers read its result through
        // dialogMessage.
        input.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pushMessageShowsANotification() {
        // The action and extra keys are the ones a Firebase Cloud Messaging notification message
        // uses for its title and body.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.title", "New release")
                .putExtra("gcm.notification.body", "The Long Voyage is out on 4K");
        // create and then startCommand with flags 0 and start id 1 deliver the push Intent to the
        // service.
        Robolectric.buildService(PushNotificationsService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted; get(0) throws if none was posted.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New release", shadowOf(shown).getContentTitle().toString());
        assertEquals("The Long Voyage is out on 4K", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void crashIsStoredAndReportedOnTheNextStart() throws Exception {
        // The exception is left uncaught so the default handler in place at that moment handles
        // it; join waits for that before the file is checked.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom in the first run"); });
        crashing.start();
        crashing.join();
        // The crash must be on disk as crash1.stacktrace in the database folder before the app
        // starts.
        assertTrue(new File(AppSettings.getInstance().getDatabaseFolderPath(), "crash1.stacktrace").exists());

        MainActivity activity = startMainScreen();
        // The start must show the crash prompt; accepting it leads to the comment dialog.
        shownDialog(activity.getString(R.string.crash_detected_prompt)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog comment = shownDialog(activity.getString(R.string.report_crash_promt));
        editText(comment.getWindow().getDecorView()).setText("It closed while syncing");
        comment.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The report reaches the service in the background, so the test polls its events.
        waitFor(() -> crashReport() != null);
        String[] report = crashReport();
        // In a ReportCrash event, index 2 holds the user's comment and index 1 the key of the
        // uploaded stack trace.
        assertEquals("It closed while syncing", report[2]);
        assertTrue(new String(service.getUpload(report[1]), "UTF-8").contains("boom in the first run"));
    }

    @Test
    public void shakeReachesTheListener() throws Exception {
        // Built in steps rather than with setup, so the accelerometer is added to the sensor
        // manager after create and before the activity starts and resumes.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        controller.start().postCreate(null).resume().visible();
        // The sync fills the collection so the shake has titles to pick from.
        MovieDatabase.getInstance().startSync(activity);
        waitFor(() -> !MovieDatabase.getInstance().isSyncing());

        // Shaken until the collection screen opens a random title.
        waitFor(() -> {
            // Each poll sends three x-axis readings rising from about gravity at rest to 40 and 60
            // m/s², repeated until the details screen appears.
            for (float x : new float[]{9.8f, 40f, 60f}) {
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, 0, 0}).build());
            }
            return activity.getFragmentManager().findFragmentByTag(Screens.ScreenType.COLLECTION_ITEM_DETAILS.fragmentTag()) != null;
        });
    }

    private String[] crashReport() {
        // Returns the first event of kind "ReportCrash", or null while none has arrived, which
        // waitFor polls on.
        for (String[] event : service.getEvents()) {
            if ("ReportCrash".equals(event[0])) return event;
        }
        return null;
    }

    private static android.app.AlertDialog shownDialog(String message) {
        // Searches all shown dialogs rather than only the latest and matches on the exact message
        // text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()))) {
                return (android.app.AlertDialog) dialog;
            }
        }
        // Fails the test when no showing alert dialog has that message.
        throw new AssertionError("no dialog: " + message);
    }

    private static EditText editText(android.view.View view) {
        // Depth-first search that returns the first EditText in view order, or null when the tree
        // holds none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private MainActivity startMainScreen() {
        // setup takes the activity through create, start, postCreate, resume and visible; the
        // controller is kept for stopService.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The stand-in's seed with {@code extra} more titles in the demo account. */
    private static File seedWithTitles(int extra) throws Exception {
        // Parses the default seed and takes its first User and first Title as templates.
        Document seed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(WebServiceStub.DEFAULT_SEED));
        Element user = (Element) seed.getElementsByTagName("User").item(0);
        Element title = (Element) seed.getElementsByTagName("Title").item(0);
        for (int i = 1; i <= extra; i++) {
            String id = String.valueOf(2000 + i);
            // A deep copy of the first title gets a new ID both as an attribute and as a child
            // element; with 12 extra titles the IDs run from 2001 to 2012.
            Element copy = (Element) title.cloneNode(true);
            copy.setAttribute("ID", id);
            copy.getElementsByTagName("ID").item(0).setTextContent(id);
            copy.getElementsByTagName("LocalTitle").item(0).setTextContent("Voyage " + i);
            // The copies are appended to the root, after the original titles.
            seed.getDocumentElement().appendChild(copy);
            // A shallow clone keeps the first Owns element's attributes without children;
            // CollectionNumber is 2 + i, so the new titles are numbered 3 to 14 after the seed's
            // two.
            Element owns = (Element) user.getElementsByTagName("Owns").item(0).cloneNode(false);
            owns.setAttribute("TitleId", id);
            owns.setAttribute("CollectionNumber", String.valueOf(2 + i));
            user.appendChild(owns);
        }
        File file = File.createTempFile("seed", ".xml");
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        // A transformer with no stylesheet writes the changed DOM to the file unchanged.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(seed), new StreamResult(file));
        return file;
    }

    /** Waits for the background work and returns the message of the dialog it opened after the wait dialog. */
    private static String dialogMessage() throws Exception {
        // The latest dialog before waiting counts as the wait dialog; the result is the first
        // later dialog that is showing and is not a ProgressDialog.
        Dialog wait = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wait && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

}
