/*
 * Provides a TextureView-backed camera preview target that reports texture availability, resizing
 * and destruction to a PreviewStateListener. startPreview reads the view's SurfaceTexture, which
 * is null until the availability callback has fired. It then routes camera output into that
 * texture and starts the preview.
 */
package app.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;

/**
 * TextureView exists only from API level 14, and this annotation records that for lint.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TextureCameraPreview implements PreviewCamera {
    PreviewStateListener listener;
    TextureView textureView;

    public TextureCameraPreview(Context context, PreviewStateListener listener) {
        textureView = new TextureView(context);
        // textureCallback is a field initializer, so it is assigned before this constructor body
        // runs.
        textureView.setSurfaceTextureListener(textureCallback);
        this.listener = listener;
    }

    TextureView.SurfaceTextureListener textureCallback = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            listener.onPreviewSizeChanged(TextureCameraPreview.this, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            listener.onPreviewSizeSet(TextureCameraPreview.this, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            listener.onCameraOpened(TextureCameraPreview.this);
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    @Override
    public void startPreview(Camera camera) throws IOException {
        camera.setPreviewTexture(textureView.getSurfaceTexture());
        camera.startPreview();
    }

    @Override
    public View getView() {
        return textureView;
    }

}
