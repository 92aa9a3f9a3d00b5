package app.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * Variant for devices that take sharpness as the string "0" and not as an integer.
 */
public class StringSharpnessTuner extends CameraParameterTuner{

    public StringSharpnessTuner(Context context) {
        super(context, false, false, true, 0f, true);
    }

    @Override
    public void applyFocusSettings(Camera.Parameters params, float exposureCompensation) {
        // Set the sharpness to zero
        params.set("sharpness", "0");
        // Exposure compensation is clamped up to the minimum before it is applied, then the preview is set to 30
        // fps.
        setExposureCompensation(params, Math.max(getMinExposure(), exposureCompensation));
        applyFpsRange(params, 30000, false);

    }
}
