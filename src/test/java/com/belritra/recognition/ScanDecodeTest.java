/*
 * Drives the scan screen from a decoded frame to the queue. decode builds one frame for an EAN-13
 * code with ScanningTest.frame, runs it through BarcodeScanner.process and gathers the codes in a
 * collector. scan hands that collector to every BarcodeScannerFragment in the activity. Each test
 * first signs in and opens the scan screen, then checks the catalogue lookup, batch mode, a
 * repeated code or an unknown code. addToQueue confirms through the group dialog and reads back
 * what was queued or already sent to the server.
 */
package com.belritra.recognition;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.TextView;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.engine.ScanResultCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.alvelor.mymovies2forandroidlib.AppLauncher;
import dk.alvelor.mymovies2forandroidlib.ScanningTest;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.BarcodeScannerFragment;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Behind the licence check: the engine's context refuses every key, so a camera frame is
 * given to a scanner's own decoding step (BarcodeScanner.process), set up as the engine sets it up,
 * and the codes go to the scan screen through its didScan, signed in as demo with an empty collection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanningTest.OpenedCamera.class)
public class ScanDecodeTest {

    private WebServiceStub service;
    private MainBaseActivity main;

    @Before
    public void openScanScreen() throws Exception {
        service = ScanningTest.startSignedIn();
        main = ScanningTest.openScanScreen();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** The codes one 640x480 camera frame holding this EAN-13 decodes to. */
    static ScanResultCollector decode(String code) throws Exception {
        // Context and settings are built just for this frame, with EAN-13 and UPC-12 switched on
        // so the thirteen-digit codes used here can be read.
        RecognitionContext context = RecognitionContext.create(RuntimeEnvironment.getApplication(), "key", null);
        ScanSettings settings = ScanSettings.createDefault();
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_EAN13, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_UPC12, true);
        BarcodeScanner scanner = BarcodeScanner.create(context, settings.getNativeSettings());
        // The collector is attached to the session before process runs, so it receives the codes
        // found in this frame.
        ScanResultCollector collector = new ScanResultCollector(scanner.getSession());
        ImageDescription image = new ImageDescription();
        image.setLayout(ImageDescription.LAYOUT_YUV);
        image.setWidth(640);
        image.setHeight(480);
        // A row stride equal to the width, 640 bytes for 640 pixels, means one byte per pixel and
        // no padding in the first YUV plane.
        image.setFirstPlaneRowBytes(640);
        // Results reach the collector rather than a return value, which is why the collector is
        // returned.
        scanner.process(image, ScanningTest.frame(code, 640, 480));
        return collector;
    }

    private void scan(String code) throws Exception {
        // Every matching fragment gets the same results; with none present nothing is scanned and
        // the later assertions fail.
        for (Fragment fragment : main.getFragmentManager().getFragments())
            if (fragment instanceof BarcodeScannerFragment) ((BarcodeScannerFragment) fragment).didScan(decode(code));
        settle();
    }

    /**
     * Used after every scan, click and dialog choice in this class before the screen is read.
     */
    private static void settle() throws Exception {
        ScanningTest.settle();
        ScanningTest.settle();
    }

    /**
     * Adds the checked results to the queue, choosing the group Owned: the titles still queued and
     * those the queue has already added to demo's collection on the server.
     */
    private List<String> addToQueue() throws Exception {
        main.findViewById(R.id.add).performClick();
        settle();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the item by its label rather than by a fixed position; indexOf gives -1 when no
        // Owned item is shown.
        shadowOf(groups).clickOnItem(Arrays.asList(shadowOf(groups).getItems()).indexOf("Owned"));
        settle();
        // Server collection first, then the local queue, so an id is found whether or not the
        // queue has uploaded it yet.
        List<String> queued = new ArrayList<>(service.getAccount("demo").collection.keySet());
        for (AddToQueueManager.QueueItem item : AddToQueueManager.getInstance().loadAllItems()) queued.add(item.id);
        return queued;
    }

    @Test
    public void scannedTitleIsFoundAndQueued() throws Exception {
        // Checks the decode step on its own first: the first result's data is the code itself.
        assertEquals("5051892000031", decode("5051892000031").getResults().get(0).getData());
        scan("5051892000031");
        assertTrue(AppLauncher.visibleTexts(main.getWindow().getDecorView()).contains("Signal Lost"));
        assertTrue(addToQueue().contains("1003"));
    }

    @Test
    public void batchOfTwoCodes() throws Exception {
        // scan_mode switches to batch scanning, where codes gather until done is clicked.
        main.findViewById(R.id.scan_mode).performClick();
        scan("5051892000017");
        scan("5051892000024");
        main.findViewById(R.id.done).performClick();
        settle();
        List<String> texts = AppLauncher.visibleTexts(main.getWindow().getDecorView());
        // The text list is the failure message, showing what the screen held.
        assertTrue(texts.toString(), texts.contains("The Long Voyage") && texts.contains("Quiet Orchard"));
        assertTrue(addToQueue().containsAll(Arrays.asList("1001", "1002")));
    }

    @Test
    public void codeScannedTwiceInABatchIsRefused() throws Exception {
        main.findViewById(R.id.scan_mode).performClick();
        scan("5051892000017");
        scan("5051892000017");
        // The done label counts one item, so the repeated code was not added.
        assertEquals(main.getString(R.string.you_have_already_scanned_this_item), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.done) + " (1)", ((TextView) main.findViewById(R.id.done)).getText().toString());
    }

    @Test
    public void codeTheCatalogueLacksIsReported() throws Exception {
        // A code with no title in the catalogue leads to a dialog offering to report it.
        scan("4006381333931");
        assertEquals(main.getString(R.string.title_not_found_for_barcode_prompt_report),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
