/*
 * Computes the TextureView matrix that centres the preview buffer in the view, rotates it for
 * display and sensor orientation, and scales it to cover the view. The matrix is applied on the UI
 * thread through view.post.
 */
package app.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.TextureView;

import app.camera.CameraController;
import app.display.ScreenUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PreviewTransformer {
    public static void applyPreviewTransform(final TextureView view, int rotation, Context context, Camera2Session camera) {
        // The preview size is read transposed and swapped back when the screen is not portrait.
        // For example, a 1920x1080 preview gives w 1080 and h 1920 in portrait.
        int w = camera.getPreviewSize().height;
        int h = camera.getPreviewSize().width;

        if(ScreenUtils.getOrientation(context) != Configuration.ORIENTATION_PORTRAIT) {
            int tmp = w;
            w = h;
            h = tmp;
        }

        RectF bufferRect = new RectF(0, 0, w, h);
        RectF viewRect = new RectF(0, 0, view.getWidth(), view.getHeight());

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

        int sensorOrientation = -camera.getSensorOrientation();
        // Sensor orientation enters with the opposite sign for front-facing cameras. For example,
        // display rotation 90 with a back camera at 90 gives normalizeAngle(90 - 90) = 0, and with
        // a front camera it gives 180.
        rotation = CameraController.normalizeAngle(rotation + (camera.isFrontFacing() ? -sensorOrientation : sensorOrientation));
        matrix.postRotate(rotation, centerX, centerY);

        // At multiples of 180 the sides swap again, so the scale compares the rotated buffer with
        // the view. The larger ratio makes the preview fill the view and crops whatever overflows.
        if(rotation  % 180 == 0) {
            int tmp = w;
            w = h;
            h = tmp;
        }

        float scale = Math.max(
                (float) view.getHeight() / w,
                (float) view.getWidth() / h);
        matrix.postScale(scale, scale, centerX, centerY);

        view.post(new Runnable() {
            @Override
            public void run() {
                view.setTransform(matrix);
            }
        });
    }


}
