/*
 * Runnable that applies a camera adjustment once its bound session counts as ready, and otherwise
 * reposts itself to that session; setCamera must be called before it runs, and subclasses supply
 * adjust.
 */
package app.camera2;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class ParameterAdjuster implements Runnable {
    private Camera2Session camera;

    protected Camera2Session getCamera() {
        return camera;
    }

    public final void setCamera(Camera2Session camera) {
        this.camera = camera;
    }

    @Override
    public final void run() {
        // Ready here means the session reports it is not running; until then each run posts the
        // adjuster again.
        if (!isCameraReady(camera)) {
            camera.post(this);
        } else {
            adjust(camera);
        }
    }

    protected void scheduleRetry() {
        if (camera == null) {
            Log.e("BelritraSDK", "Camera not registered on parameter adjuster:\n" + Thread.currentThread().getStackTrace());
            return;
        }
        camera.post(new Runnable() {
            @Override
            public void run() {
                // Here this is the anonymous runnable, so any queued copies of it are dropped
                // before the adjuster itself is posted.
                camera.getCameraHandler().removeCallbacks(this);
                camera.post(ParameterAdjuster.this);
            }
        });
    }

    protected boolean isCameraReady(Camera2Session c) {
        return !c.isCameraRunning();
    }

    protected abstract void adjust(Camera2Session camera);
}
