package app.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * Tuner that sets sharpness and contrast to zero and disables "mce", then applies the clamped zoom
 * and a 30 fps preview.
 */
public class NoEnhancementTuner extends CameraParameterTuner{

    public NoEnhancementTuner(Context context) {
        super(context, false, true, false, -1f);
    }

    @Override
    public void applyFocusSettings(Camera.Parameters params, float zoom) {
        // Set the sharpness to zero
        params.set("sharpness", 0);
        params.set("mce", "disable");
        params.set("contrast", 0);
        // Requested zoom is raised to at least getMinExposure(), so a smaller value never reaches
        // applyZoom.
        setExposureCompensation(params, Math.max(getMinExposure(), zoom));


        // Camera1 fps values are in thousandths, so 30000 means 30 fps.
        applyFpsRange(params, 30000, false);
    }
}
