package app.camera;

import android.hardware.Camera;
import android.view.View;

import camera.callback.PreviewFrameCallback;

import java.io.IOException;

/**
 * A preview surface that exposes its View and starts a Camera1 preview on it.
 */
public interface PreviewCamera extends PreviewFrameCallback {



    /**
     * Receives size and open events from the preview, each passed with the preview itself.
     */
    interface PreviewStateListener {

        void onPreviewSizeChanged(PreviewCamera camera, int width, int height);
        void onPreviewSizeSet(PreviewCamera camera, int width, int height);
        void onCameraOpened(PreviewCamera camera);
    }

    View getView();

    void startPreview(Camera camera) throws IOException;

    /**
     * The engine hands each processed frame to the preview; the camera draws the preview itself,
     * so the frame needs nothing more here.
     */
    @Override
    default void onPreviewFrame(byte[] data, int width, int height) {
    }
}
