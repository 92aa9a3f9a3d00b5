package app.camera;

import android.content.Context;
import android.hardware.Camera;

public class ParameterTuner extends CameraParameterTuner {

    public ParameterTuner(Context context, boolean shouldLockFocus, boolean shouldUseViewfinderSettings, boolean shouldUseZoom, float zoomFactor, boolean rectangularArea) {
        super(context, shouldLockFocus, shouldUseViewfinderSettings, shouldUseZoom, zoomFactor, rectangularArea);
    }

    @Override
    public void applyFocusSettings(Camera.Parameters params, float runtimeZoom) {
        // The runtime zoom can only raise the tuner's minimum zoom. The fps value is in 1/1000
        // units, so 30000 means 30 fps.
        float minZoom = Math.max(getMinExposure(), runtimeZoom);
        CameraParameterTuner.setExposureCompensation(params, minZoom);
        CameraParameterTuner.applyFpsRange(params, 30000, false);
    }
}
