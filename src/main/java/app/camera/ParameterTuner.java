package app.camera;

import android.content.Context;
import android.hardware.Camera;

public class ParameterTuner extends CameraParameterTuner {

    public ParameterTuner(Context context, boolean flashDisabled, boolean autoFocusOnly, boolean macroFocusDisabled, float minExposureCompensation, boolean smoothZoom) {
        super(context, flashDisabled, autoFocusOnly, macroFocusDisabled, minExposureCompensation, smoothZoom);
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
