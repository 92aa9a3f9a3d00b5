/*
 * Camera1 tuner that raises the requested exposure compensation to the tuner's minimum, then picks
 * a preview fps range ending at 30 fps, preferring the range 7 to 30 fps.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;

public class FpsRangeTuner extends CameraParameterTuner{

    FpsRangeTuner(Context c) {
        super(c, false, true, false, -1f);
    }

    @Override
    public void applyFocusSettings(Camera.Parameters params, float exposureCompensation) {
        setExposureCompensation(params, Math.max(getMinExposure(), exposureCompensation));

        // Camera preview fps ranges are in thousandths of a frame per second, so 7000..30000 means
        // 7 to 30 fps; an exact match is applied at once.
        for(int[] range : params.getSupportedPreviewFpsRange()){
            if(range[0] == 7000 && range[1] == 30000){
                params.setPreviewFpsRange(7000, 30000);
                return;
            }
        }
        // Otherwise pick the range with the lowest minimum that tops out at 30 fps
        int[] best = null;
        int bestMinFps = 30000;
        for(int[] range : params.getSupportedPreviewFpsRange()){
            // The strict < against a starting value of 30000 means a 30000..30000 range is never
            // chosen here. For example, ranges 15000..30000 and 10000..30000 give 10000..30000. If
            // nothing matches, applyFpsRange decides.
            if(range[0] < bestMinFps && range[1] == 30000) {
                bestMinFps = range[0];
                best = range;
            }
        }
        if(best != null){
            params.setPreviewFpsRange(best[0], best[1]);
        } else {
            applyFpsRange(params,30000, false);
        }

    }
}
