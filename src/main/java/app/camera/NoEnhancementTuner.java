package app.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * Tuner that sets sharpness and contrast to zero and disables "mce", then applies the clamped exposure
 * and a 30 fps preview.
 */
public class NoEnhancementTuner extends CameraParameterTuner{

    public NoEnhancementTuner(Context context) {
        super(context, false, true, false, -1f);
    }

    @Override
    public void applyFocusSettings(Camera.Parameters params, float exposureCompensation) {
        // Set the sharpness to zero
        params.set("sharpness", 0);
        params.set("mce", "disable");
        params.set("contrast", 0);
        // Requested exposure compensation is raised to at least getMinExposure(), so a smaller value never
        // reaches setExposureCompensation.
        setExposureCompensation(params, Math.max(getMinExposure(), exposureCompensation));


        // Camera1 fps values are in thousandths, so 30000 means 30 fps.
        applyFpsRange(params, 30000, false);
    }
}
