/*
 * Exposure tuner that raises any requested exposure compensation to at least getMinExposure and
 * then sets the preview frame-rate range.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * Tuner for devices whose exposure needs a lower floor: the given offset is the least exposure
 * compensation, and the preview runs at up to 30 fps.
 */
public class OffsetTuner extends CameraParameterTuner {

    OffsetTuner( final Context context, final float exposureOffset ) {

        super( context, false, false, false, exposureOffset );
    }


    @Override
    public void applyFocusSettings( final Camera.Parameters cameraParameter, final float exposureCompensation ) {

        // With a minimum of -1, a request of -3 becomes -1, while 0 stays 0.
        CameraParameterTuner.setExposureCompensation( cameraParameter, Math.max( this.getMinExposure(), exposureCompensation ) );
        CameraParameterTuner.applyFpsRange( cameraParameter, 30000, false );
    }
}
