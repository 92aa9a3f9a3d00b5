/*
 * Tuner that clamps the requested exposure compensation to the tuner's floor, then picks a preview
 * fps range from the camera's list. It skips any range whose minimum is 16000 or more. Both steps
 * run inside applyFocusSettings on the parameters passed in.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

public class FallbackCameraProfile extends CameraParameterTuner {

    /**
     * Takes the one-argument superclass path, so flash stays enabled and the exposure floor is 0.
     */
    public FallbackCameraProfile( final Context context ) {

        super( context );
    }


    protected static void applyFpsRangeLimited(
        final Camera.Parameters imageParameter, final int maxFps, final boolean onlyHighestFps ) {

        final List<int[]> supportedPreviewFpsRanges = imageParameter.getSupportedPreviewFpsRange();

        if( supportedPreviewFpsRanges.size() == 0 ) {
            return;
        }

        int[] fpsRange = null;

        for( final int[] minMaxFps : supportedPreviewFpsRanges ) {

            // Example with limit 30000: of [15000,30000] and [30000,30000], only the first passes
            // this filter, so it is chosen even though the second has the higher minimum.
            if( minMaxFps[1] <= maxFps && minMaxFps[0] < 16000 ) {

                if( fpsRange == null ) {
                    fpsRange = minMaxFps;

                    continue;
                }

                if( minMaxFps[1] > fpsRange[1] ) {

                    fpsRange = minMaxFps;
                } //use max

                else if( minMaxFps[1] == fpsRange[1] && minMaxFps[0] > fpsRange[0] ) {

                    fpsRange = minMaxFps;
                } //use max
            }
        }

        if( fpsRange != null ) {

            imageParameter.setPreviewFpsRange( fpsRange[0], fpsRange[1] );
        }
    }


    @Override
    public void applyFocusSettings( final Camera.Parameters imageParameter, final float exposureCompensation ) {

        // With the default floor of 0, a request of -2 becomes 0 before setExposureCompensation
        // applies the camera's own min/max clamp.
        CameraParameterTuner.setExposureCompensation( imageParameter, Math.max( this.getMinExposure(), exposureCompensation ) );

        FallbackCameraProfile.applyFpsRangeLimited( imageParameter, 30000, false );
    }
}
