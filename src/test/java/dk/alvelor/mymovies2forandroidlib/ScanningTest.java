/*
 * Robolectric tests for the barcode scan screen. OpenedCamera shadows Camera1: it records each
 * camera the app opens and can make one parameter read fail. Each test signs in as demo and builds
 * the main screen. It answers the sync prompt, taps the batch scan button and polls until a camera
 * is open. It then feeds a drawn EAN-13 frame to the preview callback, forces a failed preview
 * start, or toggles the torch. The static fields of OpenedCamera are shared by the app and the
 * test, and openScanScreen clears opened before each run.
 */
package dk.alvelor.mymovies2forandroidlib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.barcodepicker.viewfinder.controls.TorchButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymoviesforandroidfree.R;
import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen, opened from the collection screen's scan button as demo (signed in)
 * on a device whose back camera is Robolectric's Camera1. Decoding behind the licence check is in
 * com.belritra.recognition.ScanDecodeTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanningTest.OpenedCamera.class)
public class ScanningTest {

    /**
     * Created before each test and stopped after it, so every test starts from a fresh service
     * with demo signed in.
     */
    private WebServiceStub service;

    /** Camera1 as Robolectric supplies it, remembering the camera the app opened. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static, because the app calls the static open methods and the test reads the result
         * afterwards; null means no camera has been opened since openScanScreen cleared it.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            // Delegates to Robolectric's own shadow, so the camera behaves as usual; the
            // assignment both records the camera and returns it.
            return opened = ShadowCamera.open(id);
        }

        /**
         * The no-argument overload is recorded as well, so the camera is caught whichever open
         * call the app makes.
         */
        @Implementation
        protected static Camera open() {
            return opened = ShadowCamera.open();
        }

        /** Set, the app's next read of an opened camera's parameters fails, as when its service fails. */
        static boolean failNextParameters;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Fires only once a camera has been opened, and only once: the flag is cleared before
            // the throw, so the app's retry reads parameters normally.
            if (failNextParameters && opened != null) {
                failNextParameters = false;
                throw new RuntimeException("getParameters failed");
            }
            // Without the flag, this is Robolectric's usual parameters object.
            return super.getParameters();
        }

        /** The camera's flash offers a torch. */
        static void withTorch() {
            // Shadow.extract reaches the ShadowParameters behind the parameters object, which lets
            // the test set the supported flash modes; opened must already be set, so this is only
            // called after openScanScreen.
            ShadowCamera.ShadowParameters parameters = Shadow.extract(opened.getParameters());
            // Lists both off and torch, so a check for torch support on these parameters succeeds.
            parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        }
    }

    @Before
    public void startService() throws Exception {
        // Each test begins with the service up and the app's credentials saved.
        service = startSignedIn();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** The web-service stand-in, and the app signed in as demo (whose collection starts empty). */
    public static WebServiceStub startSignedIn() throws Exception {
        WebServiceStub service = AppLauncher.prepareApp();
        // Clearing the server copy makes demo's collection empty, whatever the prepared service
        // seeded.
        service.getAccount("demo").collection.clear();
        // With credentials saved, the app starts signed in and does not show a log-in screen.
        AppSettings.getInstance().saveCredentials("demo", "demo123");
        return service;
    }

    /** An NV21 frame holding the EAN-13 code, drawn by ZXing's writer. */
    public static byte[] frame(String code, int width, int height) throws Exception {
        // The bars are requested at width − 40 by height / 2, which leaves a 20-pixel margin at
        // each side. For a 640×480 preview, the request is 600×240.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, width - 40, height / 2);
        // NV21 is a full-size luma plane followed by an interleaved VU plane of half that size, so
        // it needs 1.5 bytes per pixel: 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // A value of 128 in the chroma bytes means no colour, so the frame is grey.
        Arrays.fill(nv21, (byte) 128);
        // The luma plane becomes a light background (220), and the dark bars are drawn on top of
        // it.
        Arrays.fill(nv21, 0, width * height, (byte) 220);
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, y)) nv21[(y + height / 4) * width + x + 20] = 16;
        return nv21;
    }

    /**
     * About two seconds in total: each sleep gives background threads time to post their results,
     * and each idle runs what they posted on the main looper.
     */
    public static void settle() throws Exception {
        for (int i = 0; i < 20; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
    }

    /** Answers yes to a shown question (the sync prompt). */
    static void answerYes() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Does nothing unless the latest dialog is a showing AlertDialog with a positive button,
        // so the polling loop can call it whether or not a prompt is up.
        if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null)
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The main screen, and on it the collection's scan button, with the camera permission given. */
    public static MainBaseActivity openScanScreen() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as a back camera, so the app finds a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        // With the permission already granted, the app asks for no runtime permission before
        // opening the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Cleared so that the loop below sees only the camera opened in this run.
        OpenedCamera.opened = null;
        // setup() takes the activity through create, start and resume.
        MainBaseActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        answerYes();
        settle();
        // The batch scanner button on the collection screen opens the scan screen.
        main.findViewById(R.id.fab_batch_scanner).performClick();
        // Polls for up to about ten seconds (100 × 100 ms) until a camera is opened, answering any
        // prompt that appears meanwhile. It returns after that limit even if no camera was opened.
        for (int i = 0; i < 100 && OpenedCamera.opened == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            answerYes();
        }
        return main;
    }

    /**
     * Depth-first and in order: returns the first view of the type, or null if the tree has none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void scanScreenShowsTheRefusedKey() throws Exception {
        MainBaseActivity main = openScanScreen();
        // The frame is drawn at the preview size the camera reports, so its byte length matches
        // what the app expects for a frame.
        Camera.Size size = OpenedCamera.opened.getParameters().getPreviewSize();
        // Delivers the frame to the preview callback that the app registered on the opened camera.
        shadowOf(OpenedCamera.opened).invokePreviewCallback(frame("5051892000017", size.width, size.height));
        settle();
        // The licence error text shows that the frame reached the licence check and was refused
        // there.
        assertTrue(AppLauncher.visibleTexts(main.getWindow().getDecorView())
                .contains("Error 2: The license key could not be verified."));
    }

    @Test
    public void aFailedPreviewStartReleasesTheCameraAndTheRetryOpensItAgain() throws Exception {
        // Set before the screen opens, so the first parameter read after the camera opens throws.
        OpenedCamera.failNextParameters = true;
        openScanScreen();
        // The camera that failed. The loop waits up to about five seconds for the app to open a
        // different Camera object.
        Camera first = OpenedCamera.opened;
        for (int i = 0; i < 50 && OpenedCamera.opened == first; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The failed camera was released, and the one opened on retry is still held.
        assertTrue(shadowOf(first).isReleased());
        assertTrue(!shadowOf(OpenedCamera.opened).isReleased());
    }

    @Test
    public void torchReachesTheCameraParameters() throws Exception {
        // The package manager reports a camera flash.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainBaseActivity main = openScanScreen();
        // Called once the camera is open, because it edits the opened camera's parameters.
        OpenedCamera.withTorch();
        View torch = find(main.getWindow().getDecorView(), TorchButton.class);
        // The first click should switch the torch on, and the second should switch it back off.
        torch.performClick();
        settle();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, OpenedCamera.opened.getParameters().getFlashMode());
        torch.performClick();
        settle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, OpenedCamera.opened.getParameters().getFlashMode());
    }
}
