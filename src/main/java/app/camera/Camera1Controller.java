/*
 * Drives a device camera through the legacy android.hardware.Camera API and turns each preview
 * frame into a ByteFrame for the observer. openDevice picks a camera id from the settings, opens
 * it and calls startPreview. That applies the tuner settings, configures sizes, focus modes, flash
 * and zoom, attaches the preview surface, registers reusable NV21 callback buffers and starts the
 * stream. Focus requests go through applyFocusRequest, which sets a mode or an area and may start
 * one single-shot autofocus. The focusState, focusPending and focusStartTime fields it sets are
 * read and advanced by the preview callback on every frame. releaseCamera stops the stream but
 * keeps the device, and closeCamera releases it and resets the selection.
 */
package app.camera;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.camera.frame.ByteFrame;
import app.camera.frame.CameraParameters;
import app.camera.size.SizeSelector;

import com.belritra.recognition.ImageDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The fields settings, preview, observer, facing, nextFacing, sizeSelector, paused, focusRequest
 * and the preview dimensions are not declared here, so they come from CameraController and are
 * shared with it.
 */
public class Camera1Controller extends CameraController {
    @Override
    public void setFlashMode(FlashMode flashMode) {
        flashState = flashMode;
    }

    /**
     * Null while no device is open. Almost every method tests this first and returns early, so
     * calls made before openDevice or after closeCamera do nothing.
     */
    private Camera camera = null;
    /**
     * Index passed to Camera.getCameraInfo. The value -1 means none is selected, and isFrontFacing
     * and getSensorOrientation then fall back to false and 90.
     */
    private int cameraId = -1;


    // flag is true if the currently selected camera has a macro mode
    protected boolean macroSupported = false;

    // Camera preview buffers.
    private ArrayList<byte[]> buffers = new ArrayList<byte[]>();
    /**
     * Set to 1 or 2 by getBufferCount on each openDevice. needsBufferRealloc compares the list
     * size against it.
     */
    private int bufferCount;

    // Supported focus modes, as native focus mode flags.
    private int focusModeFlags = 0;

    // Current flash mode.
    private String flashMode = "off";
    /**
     * flashMode holds the device flash string chosen by the settings and drives hasFlash, while
     * flashState is the logical state requested through setFlashMode and settled by
     * configureFlash.
     */
    private FlashMode flashState = FlashMode.OFF;

    // Zoom state.
    private int maxZoomIndex = 0;
    /**
     * zoomIndex and zoomFactor exclude each other, because each setter zeroes the other one.
     * configureZoom uses this to know which request to restore on the next start.
     */
    private int zoomIndex = 0;
    private float zoomFactor = 0.0f;

    // focus related
    // focusReady is true if a single-shot focus mode is selected, in which case
    // focusReady indicates that we are currently not waiting for a focus callback.
    private boolean focusReady = true;

    // focusPending is set when we start a new focus request and is cleared with
    // the next preview frame. This flag is used only to indicate to the
    // frameworks our best guess of the state of focus.
    private boolean focusPending = false;

    // focusStartTime is used when switching from auto focus to infinity; it
    // records when the switch happened, and the lens is assumed to have
    // stopped moving one second later.
    private long focusStartTime = -1;

    // focusState which we can push out to parent frameworks
    private CameraParameters.FocusState focusState = CameraParameters.FocusState.INACTIVE;

    // Last time focus was requested.
    private long lastFocusTime = 0l;

    /**
     * Rebuilt by configureImageDescription each time sizes are configured. Every ByteFrame and
     * every observer call shares these same objects.
     */
    private ImageDescription imageDescription;
    private CameraParameters frameParameters;

    /**
     * focusReady is set back through a Handler message with what 0, so the autofocus callback only
     * flips the flag on the handler's looper.
     */
    private static class FocusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be the controller, as startAutoFocus sends it, and any what other than
            // 0 is ignored.
            Camera1Controller camera = (Camera1Controller) msg.obj;
            if (msg.what == 0) {
                camera.focusReady = true;
            }

        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the controller.
     */
    private FocusHandler focusHandler = new FocusHandler();

    /**
     * Magnification relative to 1x, for example 1.5 for a ratio entry of 150. configureZoom and
     * applyZoomIndex set it, and every frame reports it.
     */
    private float zoomRatio = 1.0f;

    /**
     * Runs once per preview frame, on the thread that opened the camera if it has a looper,
     * otherwise on the main thread.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        /**
         * Push additional things to the scan engine, just things about
         * focus, zoom, etc, which are necessary to properly manage the
         * frame in order to get the best result out of the recognizer
         */
        private void pushFrameState() {
            // The state is captured before focusPending is cleared below, so the first frame after
            // a focus request still reports it as pending.
            frameParameters.setTimestamp(System.nanoTime());
            frameParameters.setFocusState(focusState);
            frameParameters.setFocusPending(focusPending);
            frameParameters.setTorchOn(flashState == FlashMode.ON);
            frameParameters.setZoomRatio(zoomRatio);
        }

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            pushFrameState();

            // Once the switch to infinity focus has settled, report it.
            focusPending = false;
            // A negative focusStartTime means no infinity switch is settling. After 1000 ms the
            // lens is taken as still and the state becomes INFINITY.
            if (focusStartTime >= 0)
                if (System.currentTimeMillis() - focusStartTime >= 1000) {
                    focusStartTime = -1;
                    focusState = CameraParameters.FocusState.INFINITY;
                }

            // Each frame wraps the same imageDescription and frameParameters, which stay the same until the
            // next configureSizes call.
            ByteFrame frame = new ByteFrame(data, imageDescription, Camera1Controller.this);
            // The callback never gives data back to the camera itself. With
            // setPreviewCallbackWithBuffer a buffer stays out of the queue until addCallbackBuffer
            // is called again, for example through addPreviewBuffer.
            observer.onFrame(frame, frameParameters);
        }

    };

    /**
     * Implement at least single-shot autofocus.
     */
    private void startAutoFocus() {
        // Only one single-shot autofocus may be in flight. Until its callback arrives, later calls
        // return at once.
        if (!focusReady)
            return;

        try {
            // Cleared before autoFocus. If that call throws, focusReady stays false until
            // readFocusModes runs or setAutoFocusArea finds the last request older than 10 s.
            focusReady = false;
            lastFocusTime = System.currentTimeMillis();
            focusState = CameraParameters.FocusState.ACTIVE_SCAN;

            // focusState is written directly in this callback, but focusReady is restored only
            // through focusHandler, so a new focus can start only once that message is handled.
            camera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    focusState = success ?
                            CameraParameters.FocusState.FOCUSED_LOCKED :
                            CameraParameters.FocusState.NOT_FOCUSED_LOCKED;
                    Message msg = focusHandler.obtainMessage(0, Camera1Controller.this);
                    focusHandler.sendMessage(msg);
                }

            });
            // Set only once autoFocus has returned without throwing.
            focusPending = true;

        } catch (Exception e) {
            // The failure is only logged, and focusState stays ACTIVE_SCAN.
            Log.e("BelritraSDK", "setupAutoFocusOnArea: auto focus failed");
        }
    }

    @Override
    public boolean isMacroFocusSupported() {
        return macroSupported;
    }

    @Override
    public boolean hasFlash() {
        // Only the exact string "off" counts as no flash.
        return !flashMode.equals("off");
    }

    @Override
    public boolean isFrontFacing() {
        boolean frontFacing = false;

        // This guard keeps getCameraInfo from being called with -1 or with an index past the
        // device count.
        if ((cameraId >= 0) && (cameraId < Camera.getNumberOfCameras())) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            frontFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        return frontFacing;
    }

    @Override
    public boolean isCameraOpen() {
        return (camera != null);
    }

    @Override
    public void registerPreviewBuffers() {
        if (camera == null)
            return;

        // Reregister the preview callback and all callback buffers.
        camera.setPreviewCallbackWithBuffer(null);
        camera.setPreviewCallbackWithBuffer(previewCallback);
        // Every buffer is queued again, so after this call all of them are free to receive frames.
        for (byte[] buffer : buffers)
            camera.addCallbackBuffer(buffer);
    }

    /**
     * Buffers must fit one NV21 frame. At 12 bits per pixel, 640x480 needs 640*480*12/8 = 460800
     * bytes.
     */
    private void configurePreview(Camera.Parameters parameters) {
        // Read the size of the preview surface.
        Camera.Size previewSize = parameters.getPreviewSize();
        // These are the same parameters on which configureSizes called setPreviewSize, so this
        // repeats the dimensions it chose.
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;

        // Setup the image size and callback buffers.
        int bpp = ImageFormat.getBitsPerPixel(ImageFormat.NV21);

        // change if data format changes!!!
        int bufferSize = previewSize.width * previewSize.height * bpp / 8;

        // Buffers are kept when both their count and their size still match, so a repeated start
        // allocates nothing new.
        if (needsBufferRealloc(bufferSize)) {
            // The old buffers are dropped as a whole and bufferCount new ones of the exact size
            // are allocated. Two 640x480 buffers, for example, take 921600 bytes.
            buffers.clear();
            for (int i = 0; i < bufferCount; i++) {
                byte[] buffer = new byte[bufferSize];
                buffers.add(buffer);
            }
        }

        // Register the callback buffers.
        registerPreviewBuffers();
    }

    /**
     * A non-negative id opens that camera. Otherwise cameraId ends up as the highest back-facing
     * index, or stays -1 if there is none.
     */
    private void openCamera(int id) {
        // With an explicit id, cameraId always matches the opened device.
        if (id >= 0) {
            cameraId = id;
            // Camera.open(id) throws when the camera cannot be opened. openDevice does not catch
            // that, so the exception leaves openDevice with camera still null.
            camera = Camera.open(id);
        } else {
            // Remember the last back facing camera and open the default camera.
            int numCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();

            // The loop keeps overwriting, so the last back-facing index wins. For example, back
            // cameras at 0 and 2 leave cameraId at 2.
            for (int i = 0; i < numCameras; ++i) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    cameraId = i;
            }

            // Camera.open() opens the first back-facing camera and returns null if the device has
            // none.
            camera = Camera.open();
        }
    }

    /**
     * Two buffers are used only on API 14 or later, on a non-armeabi ABI, with a memory class of
     * at least 64 MB. Otherwise one.
     */
    private int getBufferCount(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return 1;

        // Use a single buffer on armeabi devices.
        if (Build.CPU_ABI.equals("armeabi"))
            return 1;

        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass reports the per-app heap limit in megabytes.
        int heapSize = manager.getMemoryClass();
        return heapSize >= 64 ? 2 : 1;
    }

    /**
     * Returns false when getParameters or the surface attach fails, and openDevice then turns that
     * into an exception and closes the camera. The focus fields are already reset at that point.
     */
    private boolean startPreview(Context context) {
        if (camera == null)
            return false;

        // Focus reporting starts from scratch on every preview start.
        focusState = CameraParameters.FocusState.INACTIVE;
        focusPending = false;
        focusStartTime = -1;

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            Log.e("BelritraSDK", "Failed to get camera parameters");
            e.printStackTrace();
            return false;
        }

        // Apply the tuner settings and the requested exposure target bias.
        settings.applyFocusSettings(parameters, defaultExposureCompensation);
        if (exposureTargetBias != null) {
            CameraParameterTuner.setExposureCompensation(parameters, exposureTargetBias);
        }

        // Then configure sizes, focus, flash and zoom.
        camera.setParameters(parameters);
        // configureSizes, configureFlash and configureZoom each commit through setParameters on
        // this same object, so later steps resend earlier changes. configureSizes must come first
        // because it creates imageDescription and frameParameters, which the preview callback
        // uses.
        configureSizes(parameters, context);
        readFocusModes(parameters);
        // Needs the camera field set, since it may call camera.setParameters.
        configureFlash(parameters);
        configureZoom(parameters);

        // The surface is attached before configurePreview registers the buffers and before
        // camera.startPreview is called.
        try {
            if (preview != null)
                preview.startPreview(camera);
        } catch (IOException exception) {
            Log.e("BelritraSDK", "SbCamera.setPreviewSurface() failed");
            exception.printStackTrace();
            return false;
        } catch (RuntimeException exception) {
            Log.e("BelritraSDK", "SbCamera.setPreviewSurface() failed");
            exception.printStackTrace();
            return false;
        }

        // Configure the device and the preview.
        configure(context);
        // Runs after configureSizes has set the preview size, so the buffers match the size the
        // frames will have.
        configurePreview(parameters);

        // Start the preview unless the settings require a surface that is not attached yet.
        if (!settings.requiresSurface() || preview != null)
            camera.startPreview();

        // Event 0 is sent only after a successful start, and event 1 on release.
        notifyListeners(0, "");

        return true;
    }

    /**
     * Opens the camera and starts the preview if no camera is open yet.
     */
    @Override
    public void openDevice(Context context) throws Exception {
        // Does nothing while a camera is open. Otherwise it tries the front camera if requested
        // and configured, then the configured back camera, then the configured front camera, then
        // the default.
        if (camera == null) {

            // Computed before the camera opens so that configurePreview allocates the right number
            // of buffers.
            bufferCount = getBufferCount(context);

            if ((facing == CameraFacing.FRONT) && (settings.getFrontCameraId() >= 0)) {
                openCamera(settings.getFrontCameraId());
                // nextFacing is set to the facing of the id that was tried. For openCamera(-1) it
                // is BACK even if no back camera was found.
                nextFacing = CameraFacing.FRONT;
            } else if (settings.getBackCameraId() >= 0) {
                openCamera(settings.getBackCameraId());
                nextFacing = CameraFacing.BACK;
            } else if (settings.getFrontCameraId() >= 0) {
                openCamera(settings.getFrontCameraId());
                nextFacing = CameraFacing.FRONT;
            } else {
                openCamera(-1);
                nextFacing = CameraFacing.BACK;
            }

            // Camera.open() returns null when no back-facing camera exists, and that case becomes
            // an exception here.
            if (camera == null) {
                throw new Exception("The camera could not be opened.");
            }

            try {
                if (!startPreview(context)) {
                    throw new Exception("The camera preview could not be started..");
                }
            } catch (Exception e) {
                // closeCamera releases the device on any start failure, so a later openDevice can
                // try again. It sends event 1, and then the original exception is rethrown.
                closeCamera();
                throw e;
            }
        }
    }

    /**
     * Returns the current flash mode.
     * <p/>
     * Returns:
     * The flash mode.
     */
    @Override
    public FlashMode getFlashMode() {
        return flashState;
    }


    /**
     * All steps required to pause this scan session.
     */
    @Override
    protected void releaseCamera(boolean clearPreviewReference) {
        // The device is not released and camera stays non-null, so openDevice does nothing until
        // closeCamera runs.
        if (camera == null)
            return;

        // The callback is removed before stopPreview so no frame arrives while the preview stops.
        camera.setPreviewCallbackWithBuffer(null);
        try {
            // cancelAutoFocus can throw. The failure is logged and the preview is still stopped.
            camera.cancelAutoFocus();
        } catch (Exception e) {
            Log.i("BelritraSDK", "cancelAutoFocus failed");
        }

        camera.stopPreview();

        // With false the preview stays attached and is reused by the next start.
        if (clearPreviewReference)
            this.preview = null;
    }

    /**
     * Releases the camera.
     */
    @Override
    public void closeCamera() {
        if (camera == null)
            return;

        // Unregister the preview callback before releasing the camera.
        camera.setPreviewCallbackWithBuffer(null);

        // After release the camera object must not be used, so the field is nulled and cameraId
        // reset.
        camera.release();
        // Clearing the field is also what lets a later openDevice open a camera again.
        camera = null;
        cameraId = -1;
        notifyListeners(1, "");
    }

    /**
     * Reset focus areas.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void resetFocusAreas(Camera.Parameters parameters) {
        // Do nothing on devices before API 14.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;

        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        // The rectangle covers the central 600x600 of the -1000..1000 sensor space, with the
        // maximum weight 1000.
        Camera.Area area = new Camera.Area(new Rect(-300, -300, 300, 300), 1000);
        focusAreas.add(area);

        // Null focus areas let the driver choose its own.
        parameters.setFocusAreas(null);
        // Focus areas are cleared regardless of getMaxNumFocusAreas, while metering areas are
        // written only when the device supports at least one.
        if (parameters.getMaxNumMeteringAreas() > 0)
			/* Only set metering areas where they are supported */
            parameters.setMeteringAreas(focusAreas);
    }

    private void readFocusModes(Camera.Parameters parameters) {
        // FocusModeSelector receives the device's supported modes together with the settings.
        // Macro support is then read from the list it returns, not from the raw device list.
        List<String> modes = FocusModeSelector.filterFocusModes(parameters.getSupportedFocusModes(), settings);

        focusModeFlags = FocusModeSelector.toFocusFlags(modes);
        macroSupported = modes.contains(Camera.Parameters.FOCUS_MODE_MACRO);

        // Choosing new modes counts as a fresh focus request and allows the next single-shot
        // focus.
        lastFocusTime = System.currentTimeMillis();
        focusReady = true;
    }

    private void configureZoom(Camera.Parameters parameters) {
        if (parameters.isZoomSupported()) {
            // The highest valid index into getZoomRatios. For example, 31 ratio entries give 30.
            maxZoomIndex = getMaxZoomIndex(parameters);
            int zoom = zoomIndex;

            // A positive zoomFactor wins over zoomIndex. For example, 0.5 with maxZoomIndex 30
            // gives index 15.
            if (zoomFactor > 0.0f)
                zoom = (int) (zoomFactor * maxZoomIndex);

            // Caps factors above 1.0. For example, 1.2 with maximum 30 gives 36, which is clamped
            // to 30. A negative zoomIndex stays below 1 and is skipped by the test below.
            zoom = Math.min(maxZoomIndex, zoom);
            zoomRatio = 1.0f;

            // At index 0 the parameters are not committed again here and the ratio stays 1.0. A
            // ratio entry of 150 gives 1.5.
            if (zoom > 0) {
                parameters.setZoom(zoom);
                // Zoom ratios are given in 1/100 units.
                zoomRatio = ((Integer) parameters.getZoomRatios().get(zoom)).intValue() / 100f;
                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Values derive from the selected size. For 640x480: width 640, height 480, 307200 and 460800.
     */
    private void configureImageDescription(SizeSelector.Size2 size) {
        imageDescription = new ImageDescription();
        imageDescription.setLayout(ImageDescription.LAYOUT_YUV);
        imageDescription.setWidth(size.width);
        imageDescription.setHeight(size.height);
        imageDescription.setFirstPlaneRowBytes(size.width);
        imageDescription.setFirstPlaneOffset(0);
        imageDescription.setSecondPlaneRowBytes(size.width);
        // The interleaved chroma plane starts right after width*height luma bytes and uses the
        // same row stride as luma.
        imageDescription.setSecondPlaneOffset(size.width * size.height);
        // Half as many chroma bytes as luma bytes, which matches the 12 bits per pixel used to
        // size the buffers.
        imageDescription.setMemorySize(size.width * size.height * 3 / 2);

        // A new CameraParameters object is made on every size change, and every later frame shares
        // it.
        frameParameters = new CameraParameters();
    }

    /**
     * Device configurations made after the device has been started.
     */
    @Override
    public void configure(Context context) {
        if (camera == null)
            return;

        // Apply the display orientation; failures are only logged.
        try {
            // getImageRotation comes from the base class. Its value goes straight to
            // setDisplayOrientation, which accepts 0, 90, 180 or 270 and throws on other values.
            int orientation = getImageRotation(context);

            camera.setDisplayOrientation(orientation);
        } catch (RuntimeException e) {
            Log.w("BelritraSDK", "Failed to set display orientation");
        }
    }


    /**
     * Returns the zoom factor last requested, relative to the maximum zoom level.
     */
    @Override
    public float getZoomFactor() {
        return zoomFactor;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private String toFocusModeName(FocusRequest.FocusMode mode) {
        switch (mode) {
            // OFF falls through to auto, because there is no separate mode name for off.
            case OFF:
            case AUTO:
                return Camera.Parameters.FOCUS_MODE_AUTO;
            case CONTINUOUS:
                // Continuous-picture mode exists from API 14, so older devices get
                // continuous-video instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                else
                    return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            case INFINITY:
                return Camera.Parameters.FOCUS_MODE_INFINITY;
            case MACRO:
                return Camera.Parameters.FOCUS_MODE_MACRO;
            default:
                // Reached only by an enum constant that is not listed above.
                throw new RuntimeException("Should not happen");
        }
    }

    private void applyZoomIndex(int zoom) {
        if (camera == null)
            return;

        // Clamped to 0..maxZoomIndex, which is 0 until configureZoom has run, so earlier requests
        // end at index 0.
        zoom = Math.max(0, Math.min(zoom, maxZoomIndex));

        try {
            Camera.Parameters camParams = camera.getParameters();
            if (camParams.isZoomSupported()) {
                camParams.setZoom(zoom);
                // The ratio is updated before setParameters, so it changes even if that call
                // fails.
                zoomRatio = ((Integer) camParams.getZoomRatios().get(zoom)).intValue() / 100f;
                try {
                    camera.setParameters(camParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any failure here, including getParameters, is only logged, and zoomIndex and
            // zoomFactor keep the requested values.
            Log.e("BelritraSDK", "failed to change zoom.");
        }
    }

    /**
     * Sets the camera to the requested focus settings.
     */
    @Override
    protected void applyFocusRequest(FocusRequest request) {
        // With a region the area path is taken, which cancels autofocus only when it finds a
        // request older than 10 s. Without a region, setFocusMode always cancels first.
        if (request.hasFocusRegion()) {
            setAutoFocusArea(request.focusMode, request.focusRegion);
        } else {
            setFocusMode(request.focusMode);
        }

        // paused comes from the base class, and while it is set no single-shot focus starts.
        if (request.autoLock && !paused) {
            startAutoFocus();
        }
        // For INFINITY, focusState reads ACTIVE_SCAN until the preview callback sees 1000 ms pass
        // and switches it to INFINITY. Any other mode cancels a pending switch.
        if (request.focusMode == FocusRequest.FocusMode.INFINITY) {
            focusStartTime = System.currentTimeMillis();
            focusState = CameraParameters.FocusState.ACTIVE_SCAN;
        } else {
            focusStartTime = -1;
        }
    }

    private void configureFlash(Camera.Parameters parameters) {
        // The settings pick the device flash string for these parameters. The value drives both
        // hasFlash and the mode that is set when the flash is on.
        flashMode = settings.getFlashMode(parameters);

        // Flash parameters are touched only when the device offers a mode other than "off".
        // SWITCHING_ON settles to ON here.
        if (hasFlash()) {
            if (flashState == FlashMode.ON || flashState == FlashMode.SWITCHING_ON) {
                flashState = FlashMode.ON;
                parameters.setFlashMode(flashMode);
            } else {
                flashState = FlashMode.OFF;
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
        }
    }

    private Camera.Size findPictureSize(Camera.Parameters parameters,
                                        int width, int height) {
        // Find the picture size closest to the preview size.
        Camera.Size bestPictureSize = null;
        float previewAspectRatio = (float) width / (float) height;
        int minHeightDiff = Integer.MAX_VALUE;

        // A size must match the aspect ratio within 0.001, and among those the one with the
        // closest width wins. Returns null if none matches.
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            // heightDiff holds the width difference. For a 640x480 preview, 800x600 ranks at 160
            // and 1280x960 at 640, so 800x600 wins.
            int heightDiff = Math.abs(width - size.width);
            float pictureAspectRatio = (float) size.width / (float) size.height;
            // The strict less-than keeps the first of two equally close sizes.
            if ((Math.abs(pictureAspectRatio - previewAspectRatio) < 0.001)
                    && (heightDiff < minHeightDiff)) {
                bestPictureSize = size;
                minHeightDiff = heightDiff;
            }
        }

        return bestPictureSize;
    }

    private void configureSizes(Camera.Parameters parameters, Context context) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        List<app.camera.size.SizeSelector.Size2> res = new LinkedList<SizeSelector.Size2>();
        for (Camera.Size s : sizes) {
            res.add(new SizeSelector.Size2(s.width, s.height));
        }

        // sizeSelector comes from the base class and receives every supported preview size in
        // device order.
        SizeSelector.Size2 selectedSize = sizeSelector.select(context, res);

        // Fixed preview size for listed devices.
        if (CameraParameterTuner.isLegacyGalaxy(android.os.Build.MODEL) || android.os.Build.MODEL.equals("VM670"))
            selectedSize = new SizeSelector.Size2(640, 480);

        configureImageDescription(selectedSize);

        parameters.setPreviewSize(selectedSize.width, selectedSize.height);


        // Set the closest picture size supported by the device.
        Camera.Size pictureSize = findPictureSize(parameters,
                selectedSize.width, selectedSize.height);
        // Without a matching aspect ratio, the picture size is left as the device already had it.
        if (pictureSize != null)
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

        // Written here and again by configurePreview from the same parameters.
        previewWidth = selectedSize.width;
        previewHeight = selectedSize.height;
        camera.setParameters(parameters);
    }


    @Override
    public int getSensorOrientation() {
        // 90 is returned when no valid camera is selected. Configured desired values override the
        // sensor's own orientation.
        if ((cameraId < 0) || (cameraId >= Camera.getNumberOfCameras()))
            return 90;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        boolean isFront = isFrontFacing();
        if (isFront && fixedFrontOrientation != -1)
            return fixedFrontOrientation;
        if (!isFront && fixedBackOrientation != -1)
            return fixedBackOrientation;

        int sensorOrientation = cameraInfo.orientation;
        return sensorOrientation;
    }

    private boolean needsBufferRealloc(int bufferSize) {
        // A count mismatch, for example after getBufferCount changes from 1 to 2, forces a full
        // reallocation. An empty list with bufferCount 0 needs none.
        if (buffers.size() != bufferCount) {
            return true;
        }

        for (byte[] buffer : buffers) {
            if (buffer.length != bufferSize) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getSupportedFocusModes() {
        return focusModeFlags;
    }

    private int getMaxZoomIndex(Camera.Parameters parameters) {
        return parameters.getZoomRatios().size() - 1;
    }

    @Override
    public boolean attachPreview(PreviewCamera preview) {
        // The reference is stored even if attaching fails, so a later startPreview tries this
        // preview again.
        this.preview = preview;

        // If the camera is already open, attach the preview to it right away.
        if (camera != null) {
            try {
                if (this.preview != null)
                    this.preview.startPreview(camera);
            } catch (IOException exception) {
                Log.e("BelritraSDK", "SbCamera.setPreviewSurface() failed");
                exception.printStackTrace();
                return false;
            } catch (RuntimeException exception) {
                Log.e("BelritraSDK", "SbCamera.setPreviewSurface() failed");
                exception.printStackTrace();

                return false;
            }

            // A stored focusRequest is applied once the surface is attached to an open camera and
            // then cleared, so it is not applied twice.
            if (this.focusRequest != null) {
                applyFocusRequest(this.focusRequest);
                this.focusRequest = null;
            }
        }

        return true;
    }

    public void addPreviewBuffer(byte[] buffer) {
        // With no camera open, the buffer is simply not queued.
        if (this.camera != null)
            camera.addCallbackBuffer(buffer);
    }

    /**
     * Attempts to set up focus such that interesting information
     * is concentrated near the given tap.  There may be a delay
     * before this actually happens.
     */
    private void setAutoFocusArea(FocusRequest.FocusMode focusMode, FocusRequest.FocusArea area) {
        if (camera == null)
            return;

        // lastFocusTime is set by startAutoFocus and readFocusModes, so the 10 s window counts
        // from the latest focus or mode change.
        long now = System.currentTimeMillis();
        // A single-shot focus still pending after 10 s is cancelled, so a tap cannot stay blocked
        // forever.
        boolean shouldClean = now - lastFocusTime > 10000;

        if (shouldClean) {
            if (!focusReady) {
                camera.cancelAutoFocus();
                focusReady = true;
            }
        }

        // Taps arriving while an autofocus is in flight are ignored.
        if (!focusReady)
            return;

        // Map the area to the camera's -1000..1000 coordinate system.
        Rect rect = new Rect(
                (int) (area.getLeft() * 2000) - 1000,
                (int) (area.getTop() * 2000) - 1000,
                (int) ((area.getLeft() + area.getWidth()) * 2000) - 1000,
                (int) ((area.getTop() + area.getHeight()) * 2000) - 1000
        );

        // Area values are fractions of the frame. For example, left 0.25, top 0.25, width 0.5 and
        // height 0.5 map to Rect(-500, -500, 500, 500) above.
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BelritraSDK", "setupAutoFocusOnArea: get parameters failed");
            return;
        }

        // The mode is set even when no areas are set, for example below API 14 or when the
        // settings disallow them.
        parameters.setFocusMode(toFocusModeName(focusMode));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            // Weight 1 is the minimum. It does not matter with a single area.
            Camera.Area area1 = new Camera.Area(rect, 1);
            focusAreas.add(area1);
            // The tuner's last flag (off for J5, Nexus 4 and Note 5) allows focus and metering areas.
            if (parameters.getMaxNumFocusAreas() > 0 && settings.areFocusAreasAllowed())
                parameters.setFocusAreas(focusAreas);

            if (parameters.getMaxNumMeteringAreas() > 0 && settings.areFocusAreasAllowed())
                parameters.setMeteringAreas(focusAreas);
        }
        try {
            // Focus itself is not started here. applyFocusRequest calls startAutoFocus afterwards
            // when autoLock is set.
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BelritraSDK", "setupAutoFocusOnArea: set parameters failed");
        }

    }

    /**
     * Sets the focus mode and resets the focus areas.
     */
    public void setFocusMode(FocusRequest.FocusMode focusMode) {
        if (camera == null)
            return;

        // Cancel a pending autofocus.
        try {
            camera.cancelAutoFocus();
        } catch (Exception e) {
            // A failure to cancel is printed, and the mode change continues.
            e.printStackTrace();
        }

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BelritraSDK", "setupAutoFocusGeneral: get parameters failed");
            return;
        }

        parameters.setFocusMode(toFocusModeName(focusMode));

        // Reset focus area settings.
        resetFocusAreas(parameters);

        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BelritraSDK", "setupAutoFocusGeneral: set parameters failed");
        }
    }

    @Override
    public void setZoomLevel(int level) {
        // Selects an absolute index and clears zoomFactor, so configureZoom keeps the index on the
        // next start.
        zoomIndex = level;
        zoomFactor = 0;
        // With no camera open only the fields change, and configureZoom applies zoomIndex on the
        // next start.
        applyZoomIndex(level);
    }

    @Override
    public void setZoomFactor(float factor) {
        // The factor is kept for later starts and takes precedence over any index there.
        this.zoomFactor = factor;
        this.zoomIndex = 0;
        // Uses maxZoomIndex from the last configureZoom. For example, 0.5 with maximum 30 gives
        // index 15, while before any start the maximum is 0, so only index 0 can result.
        applyZoomIndex((int) (factor * maxZoomIndex));
    }
}
