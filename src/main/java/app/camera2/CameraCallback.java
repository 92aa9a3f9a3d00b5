package app.camera2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import app.camera.size.SizeSelector;

/**
 * Methods are called on the camera handler thread.
 */
public interface CameraCallback {
    /**
     * A camera frame and its matching capture result are available.
     *
     * @param image   the image from the camera
     * @param result  the capture result with the same sensor timestamp as the image
     */
    void onFrame(Image image, TotalCaptureResult result);

    /**
     * Every error raised by the camera controller uses type 2.
     */
    void onError(int type, String description);

    /**
     * A capture has made partial progress.
     */
    void onProgress(CaptureRequest request);

    /**
     * The preview size has been set.
     */
    void onPreviewSizeSelected(SizeSelector.Size2 size);

    /**
     * The capture session has been configured.
     */
    void onSessionReady();

    /**
     * Callback for camera status changes.
     *
     * @param code status code
     */
    void onStatusChanged(int code, String description);
}
