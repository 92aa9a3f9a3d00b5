/*
 * Tuner that writes two vendor keys into the parameters, clamps exposure to its floor, and picks
 * the highest fps range whose maximum is at most 30000, keeping that range's minimum.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;

/**
 * Camera settings that switch on "phase-af" and "dynamic-range-control".
 */
public class PhaseAfCameraProfile extends CameraParameterTuner {


    /**
     * Flash on, continuous picture kept, macro filtered out, exposure floor 0.
     */
    PhaseAfCameraProfile( final Context context ) {

        super( context, false, false, true, 0f );
    }


    @Override
    public void applyFocusSettings(
        final Camera.Parameters cameraParameter, final float exposureCompensation ) {

        cameraParameter.flatten();
        cameraParameter.set( "phase-af", "on" );
        cameraParameter.set( "dynamic-range-control", "on" );

        CameraParameterTuner.setExposureCompensation( cameraParameter, Math.max( this.getMinExposure(), exposureCompensation ) );
        CameraParameterTuner.applyFpsRange( cameraParameter, 30000, false );
    }


}
