/*
 * Camera1 tuner whose fps range and exposure compensation depend on Build.MODEL, and which always
 * supplies a DefaultSizeSelector.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import app.camera.size.DefaultSizeSelector;
import app.camera.size.SizeSelector;

public class GlassTuner extends CameraParameterTuner{

    public GlassTuner(Context c) {
        super(c);
    }

    @Override
    public void applyFocusSettings(Camera.Parameters params, float exposureCompensation) {
        // Only this exact model gets a fixed 30..30 fps range; every other model goes through
        // applyFpsRange.
        if("glass1".equals(Build.MODEL)) {
            params.setPreviewFpsRange(30000, 30000);
        } else {
            applyFpsRange(params, 30000, false);
        }

        // On this model the exposure compensation is always -1.5, whatever was requested.
        if ("Glass 2 (OEM)".equals(Build.MODEL)) {
            setExposureCompensation(params, -1.5f);
        } else {
            setExposureCompensation(params, Math.max(getMinExposure(), exposureCompensation));
        }
    }

    @Override
    public SizeSelector createSizeSelector(){
        return new DefaultSizeSelector();
    }
}
