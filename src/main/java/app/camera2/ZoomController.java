/*
 * Turns a requested zoom into a centred SCALER_CROP_REGION on the sensor active array.
 * setZoomFactor and setZoomLevel record the request and which kind applies, then schedule an
 * adjustment through the ParameterAdjuster base. isCameraReady here also requires the session's
 * characteristics to be present.
 */
package app.camera2;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ZoomController extends ParameterAdjuster {
    int zoomLevel;
    boolean useZoomLevel;
    float zoomFactor;

    void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
        this.useZoomLevel = false;
        scheduleRetry();
    }

    @Override
    protected void adjust(Camera2Session camera) {
        final float maxZoom;

        CameraCharacteristics characteristics = getCamera().getCharacteristics();
        maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        // A level is in percent, so 150 gives 1.5x. A factor maps 0 to 1 linearly onto 1 to
        // maxZoom, so 0.5 with a maximum of 4 gives 2.5. Both results are capped at maxZoom.
        final float zoom = Math.min(maxZoom, (useZoomLevel?zoomLevel / 100f : 1 + (maxZoom - 1) * zoomFactor));

        Rect activeSensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        int cropWidth = activeSensorRect.width();
        int cropHeight = activeSensorRect.height();

        int x = activeSensorRect.left;
        int y = activeSensorRect.top;

        // For example, zoom 2 on a 4000x3000 array at origin 0 gives a 2000x1500 crop at offset
        // 1000, 750. A zoom of 1 or below keeps the full array.
        if (zoom > 1.0f) {
            cropWidth = (int) (activeSensorRect.width() / zoom);
            cropHeight = (int) (activeSensorRect.height() / zoom);

            x = (activeSensorRect.width() - cropWidth) / 2;
            y = (activeSensorRect.height() - cropHeight) / 2;
        }

        final Rect cropRegion = new Rect(x, y, x + cropWidth, y + cropHeight);

        // Nothing is written when the crop equals the full array, so zoom 1 leaves the current
        // crop region in place.
        if(!activeSensorRect.equals(cropRegion)) {
            camera.configure(new Camera2Session.RequestConfigurer() {
                @Override
                public void configure(CaptureRequest.Builder builder) {
                    builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                }
            });
        }
    }

    void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        this.useZoomLevel = true;
        scheduleRetry();
    }

    @Override
    protected boolean isCameraReady(Camera2Session camera) {
        return super.isCameraReady(camera) && getCamera().getCharacteristics() != null;
    }
}
