/*
 * Drives a Camera2 capture session behind the shared camera-controller API. The constructor builds
 * a Camera2Session around an inner callback and binds the flash and zoom adjusters to it.
 * openDevice passes the size selector and preview texture before an asynchronous open, and session
 * events come back through Camera2Callback. Focus requests are posted to the session thread and
 * compared with the last applied FocusRequest, so only a changed AF mode or region restarts the
 * repeating request. Capability queries read the session's CameraCharacteristics, and the latest
 * TotalCaptureResult is kept to report flash state.
 */
package app.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;

import com.belritra.recognition.Native;
import com.belritra.recognition.ImageDescription;
import com.belritra.barcodepicker.engine.FixedFocusMachine;

import app.camera.CameraController;
import app.camera.FocusRequest;
import app.camera.PreviewCamera;
import app.camera.frame.CameraParameters;
import app.camera.frame.ImageFrame;
import app.camera.size.SizeSelector;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class Camera2Camera extends app.camera.CameraController {

    /**
     * Built from the selected preview size in onPreviewSizeSelected; it stays null until a size
     * has been chosen.
     */
    private ImageDescription imageDescription;

    /**
     * Holds the last applied focus settings, starting from the fixed-focus preset. applySettings
     * compares each new request with it so that unchanged values are not written again.
     */
    private FocusRequest currentSettings = FixedFocusMachine.fixedFocusSettings();

    /**
     * Holds the newest capture result from onFrame. getFlashMode reads FLASH_STATE from it and
     * reports OFF while it is null.
     */
    private TotalCaptureResult lastCaptureResult = null;

    private FlashController flashController = new FlashController();

    private ZoomController zoomController = new ZoomController();

    /**
     * Field initializers run before the constructor body, so this callback already exists when it
     * is passed to the Camera2Session.
     */
    final Camera2Callback callback = new Camera2Callback();

    /**
     * Internal camera session.
     */

    private Camera2Session camera2Session;

    final class Camera2Callback implements CameraCallback {

        @Override
        public void onSessionReady() {
            // Applies a fresh default FocusRequest against the fixed-focus preset, so every field
            // that differs is written and the repeating request is restarted.
            applySettings(new FocusRequest());
        }

        @Override
        public void onStatusChanged(int status, String message) {
            notifyListeners(status, message);
        }

        @Override
        public void onPreviewSizeSelected(SizeSelector.Size2 size) {
            Camera2Camera.this.previewWidth = size.width;
            Camera2Camera.this.previewHeight = size.height;

            // The preview size is stored both as plain width and height and as the recognition
            // image description. Listeners are then notified with status 0 and an empty message.
            Camera2Camera.this.imageDescription = CaptureResultConverter.toRecognitionParams(size);
            Camera2Camera.this.notifyListeners(0, "");
        }

        @Override
        public void onProgress(CaptureRequest result) { }

        @Override
        public void onFrame(Image image, TotalCaptureResult captureResult) {
            // Stored before dispatch so that getFlashMode reflects this frame. The frame is
            // wrapped in an ImageFrame, whose close closes the Image.
            Camera2Camera.this.lastCaptureResult = captureResult;
            CameraParameters focusInfo = CaptureResultConverter.buildFocusInfo(image, camera2Session, captureResult);
            Camera2Camera.this.observer.onFrame(new ImageFrame(image), focusInfo);
        }

        @Override
        public void onError(int status, String message) {
            Camera2Camera.this.notifyListeners(status, message);
        }
    }

    public Camera2Camera() {
        Log.w("BelritraSDK", "-------------------------- Camera is instantiated using Camera2 API.");
        // The session receives the callback here, and the flash and zoom adjusters are bound to
        // this same session instance.
        camera2Session = new Camera2Session(callback);

        flashController.setCamera(camera2Session);
        zoomController.setCamera(camera2Session);
    }

    @Override
    public void openDevice(final Context context) throws Exception {
        // The size selector and the texture are handed over before the asynchronous open starts.
        // Without a preview no texture is set here, and attachPreview can supply one later.
        camera2Session.setSizeSelector(sizeSelector);
        if(preview != null) {
            camera2Session.setPreviewTexture((TextureView)preview.getView());
        }
        camera2Session.openCameraAsync(facing, context);
    }

    @Override
    public float getZoomFactor() {
        return zoomController.zoomFactor;
    }

    @Override
    public int getSupportedFocusModes() {
        int[] availableModes;
        try {
            // Any NullPointerException from this lookup yields 0, meaning no focus modes are
            // reported.
            availableModes = camera2Session.getCharacteristics().get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        } catch(NullPointerException e) {
            return 0;
        }

        int result = 0;

        // Each available AF mode is mapped to a native flag and OR-ed in. For example, the modes
        // AUTO and CONTINUOUS_PICTURE give MANUAL | AUTO, while unmapped modes add nothing.
        for(int mode:availableModes) {
            result |= toNativeFocusMode(mode);
        }

        return result;
    }

    @Override
    public FlashMode getFlashMode() {
        if(lastCaptureResult != null) {
            Integer flashState = lastCaptureResult.get(CaptureResult.FLASH_STATE);
            if(flashState == Integer.valueOf(CaptureResult.FLASH_STATE_FIRED)) {
                return FlashMode.ON;
            } else {
                return FlashMode.OFF;
            }
        }
        return FlashMode.OFF;
    }

    @Override
    public boolean isMacroFocusSupported() {
        // Characteristics are read only while the camera runs; otherwise macro focus is reported
        // as unsupported.
        if(camera2Session != null && camera2Session.isCameraRunning()) {
            int[] availableModes = camera2Session.getCharacteristics().get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            for(int mode:availableModes) {
                if(mode == CameraMetadata.CONTROL_AF_MODE_MACRO) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasFlash() {
        if(camera2Session != null && camera2Session.isCameraRunning()) {
            // The Boolean characteristic is unboxed here. When the camera is not running the
            // method returns false.
            return camera2Session.getCharacteristics().get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }

        return false;
    }

    @Override
    public boolean isFrontFacing() {
        return camera2Session.isFrontFacing();
    }

    @Override
    public boolean isCameraOpen() {
        return camera2Session.isSessionOpen();
    }

    private void updateRotation(Context context) {
        if(camera2Session == null) { return; }

        int rotation = getDisplayRotation(context);

        camera2Session.updateTransform(rotation);
    }

    @Override
    public void configure(final Context context) {
        // Rotation is recomputed on the session's thread, so the transform update is ordered with
        // the other work posted there.
        camera2Session.post(new Runnable() {
            @Override
            public void run() {
                updateRotation(context);
            }
        });
    }

    /**
     * Both continuous AF modes count as native auto, OFF counts as fixed and AUTO counts as
     * manual. MACRO and any other mode give 0.
     */
    private static int toNativeFocusMode(int mode) {
        switch(mode) {
            case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
            case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                return Native.SC_CAMERA_FOCUS_MODE_AUTO_get();
            case CameraMetadata.CONTROL_AF_MODE_OFF:
                return Native.SC_CAMERA_FOCUS_MODE_FIXED_get();
            case CameraMetadata.CONTROL_AF_MODE_AUTO:
                return Native.SC_CAMERA_FOCUS_MODE_MANUAL_get();
            default:
                return 0;
        }
    }

    /**
     * Disconnect from camera.
     */
    @Override
    public void releaseCamera(boolean clearPreviewReference) {
        camera2Session.closeCameraAsync();
    }

    /**
     * Runs on the session thread. It writes only what differs from currentSettings, then restarts
     * the repeating request if anything was written.
     */
    private void applySettings(FocusRequest request) {
        boolean modifiedSettings = false;
        if (request.focusMode != currentSettings.focusMode) {
            int mode = toAfMode(request.focusMode);
            camera2Session.setRequestValue(CaptureRequest.CONTROL_AF_MODE, mode);
            if(request.focusMode == FocusRequest.FocusMode.INFINITY) {
                // LENS_FOCUS_DISTANCE is in diopters, so 1e-4 sets a focus distance of about 10
                // km, effectively infinity, while AF is off.
                camera2Session.setRequestValue(CaptureRequest.LENS_FOCUS_DISTANCE, 1e-4f);
            }
            modifiedSettings = true;
        }
        // The region counts as changed when one request has a region and the other does not, or
        // when both have regions that are not equal. Two requests without regions count as equal.
        if (request.hasFocusRegion() != currentSettings.hasFocusRegion() || (request.hasFocusRegion() && !request.focusRegion.equals(currentSettings.focusRegion))) {
            applyFocusArea(request);
            modifiedSettings = true;
        }

        if(modifiedSettings) {
            camera2Session.resumeRepeatingRequest();
        }

        // The autofocus trigger fires for every autoLock request, even when no setting changed.
        if (request.autoLock) {
            camera2Session.triggerAutoFocus();
        }

        // Stored even when nothing changed, so the next comparison is made against this request.
        currentSettings = request;
    }

    @Override
    protected void applyFocusRequest(final FocusRequest request) {
        // Posted so that settings are changed on the session thread rather than on the caller's
        // thread.
        camera2Session.post(new Runnable() {
            @Override
            public void run() {
                applySettings(request);
            }
        });
    }

    private void applyFocusArea(FocusRequest request) {
        // If the camera reports no AF regions, the request is left untouched.
        if (camera2Session.getCharacteristics().get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) <= 0) {
            Log.d("BelritraSDK", "Camera does not support focus on area.");
            return;
        }

        if(!request.hasFocusRegion()) {
            Log.d("BelritraSDK", "Resetting focus area.");
            camera2Session.setRequestValue(CaptureRequest.CONTROL_AF_REGIONS, null);
            return;
        }

        Log.d("BelritraSDK", "Setting auto focus region: " + request.focusRegion.toString());

        // The focus region is treated as fractions of the sensor pixel array. For example, a
        // 4000x3000 array with left 0.25, top 0.5, width 0.5 and height 0.25 gives a rectangle at
        // x 1000, y 1500, size 2000x750, weight 1.
        Size size = camera2Session.getCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

        float left = size.getWidth() * request.focusRegion.getLeft();
        float top = size.getHeight() * request.focusRegion.getTop();
        float right = size.getWidth() * (request.focusRegion.getLeft() + request.focusRegion.getWidth());
        float bottom = size.getHeight() * (request.focusRegion.getTop() + request.focusRegion.getHeight());

        MeteringRectangle meteringRectangle = new MeteringRectangle((int) left, (int) top, (int) (right - left), (int) (bottom - top), 1);

        camera2Session.setRequestValue(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{meteringRectangle});
    }

    @Override
    public void closeCamera() {
        camera2Session.closeCameraAsync();
    }

    @Override
    public void registerPreviewBuffers() {
    }

    @Override
    public void setFlashMode(FlashMode flashMode) {
        flashController.setFlashOn(flashMode == FlashMode.ON);
    }

    @Override
    public boolean attachPreview(PreviewCamera preview) {
        this.preview = preview;
        // Replaces the held preview and passes its view to the session, cast to TextureView.
        camera2Session.setPreviewTexture((TextureView) preview.getView());
        return true;
    }

    /**
     * INFINITY and OFF both turn AF off, and applySettings also sets a fixed lens distance for
     * INFINITY. A mode outside the switch throws.
     */
    private int toAfMode(FocusRequest.FocusMode mode) {
        switch (mode) {
            case INFINITY:
            case OFF:
                return CameraMetadata.CONTROL_AF_MODE_OFF;
            case AUTO:
                return CameraMetadata.CONTROL_AF_MODE_AUTO;
            case MACRO:
                return CameraMetadata.CONTROL_AF_MODE_MACRO;
            case CONTINUOUS:
                return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            default:
                throw new RuntimeException("Invalid focus mode.");
        }
    }

    @Override
    public void setZoomFactor(float factor) {
        // Only a factor set here is visible through getZoomFactor; setZoomLevel leaves zoomFactor
        // unchanged.
        zoomController.setZoomFactor(factor);
    }

    @Override
    public void setZoomLevel(int level) {
        zoomController.setZoomLevel(level);
    }

    @Override
    public int getSensorOrientation() {
        return camera2Session.getSensorOrientation();
    }
}
