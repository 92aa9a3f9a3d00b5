/*
 * Keeps the wanted torch state and applies it through the ParameterAdjuster scheduling. setFlashOn
 * stores the flag and schedules an adjustment, and adjust then sets FLASH_MODE to TORCH or OFF on
 * the session's request builder.
 */
package app.camera2;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FlashController extends ParameterAdjuster {
    boolean flashOn = false;

    void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
        // The flag is written before scheduling, so the adjustment reads the new value.
        scheduleRetry();
    }

    @Override
    protected void adjust(Camera2Session camera) {
        camera.configure(new Camera2Session.RequestConfigurer() {
            @Override
            public void configure(CaptureRequest.Builder builder) {
                if(flashOn) {
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
            }
        });
    }

}
