package app.camera;

import android.content.Context;
import android.hardware.Camera;

public class ParameterTuner extends CameraParameterTuner {

    public ParameterTuner(Context context, boolean flashDisabled, boolean autoFocusOnly, boolean macroFocusDisabled, float minExposureCompensation, boolean focusAreasAllowed) {
        super(context, flashDisabled, autoFocusOnly, macroFocusDisabled, minExposureCompensation, focusAreasAllowed);
    }

    @Override
    public void applyFocusSettings(Camera.Parameters params, float exposureCompensation) {
        // The requested exposure compensation can only raise the tuner's minimum exposure. The fps value is in 1/1000
        // units, so 30000 means 30 fps.
        float clampedExposure = Math.max(getMinExposure(), exposureCompensation);
        CameraParameterTuner.setExposureCompensation(params, clampedExposure);
        CameraParameterTuner.applyFpsRange(params, 30000, false);
    }
}
