/*
 * Wraps a SurfaceView as a camera preview target and passes its surface lifecycle callbacks to a
 * PreviewStateListener, naming itself as the source. The constructor registers the callback.
 * startPreview then binds a camera's output to the view's holder.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class SurfaceCameraPreview implements PreviewCamera {
    PreviewStateListener listener;
    SurfaceView surfaceView;


    public SurfaceCameraPreview(Context context, PreviewStateListener listener) {
        this.surfaceView = new SurfaceView(context);

        this.listener = listener;
        // Push-buffer type is required for camera preview on old Android releases and is ignored
        // on newer ones.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().addCallback(this.surfaceCallback);
    }

    /**
     * Field initializers run before the constructor body, so this is already assigned when the
     * constructor registers it.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {
            listener.onPreviewSizeSet(SurfaceCameraPreview.this, width, height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The creation callback carries no size, so the view's current dimensions are reported
            // instead.
            listener.onPreviewSizeChanged(SurfaceCameraPreview.this, surfaceView.getWidth(), surfaceView.getHeight());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            listener.onCameraOpened(SurfaceCameraPreview.this);
        }
    };

    @Override
    public void startPreview(Camera camera) throws IOException {
        camera.setPreviewDisplay(surfaceView.getHolder());
    }

    @Override
    public View getView() {
        return surfaceView;
    }

}
