/*
 * Turns a camera2 frame and its capture result into a CameraParameters snapshot of focus,
 * exposure, flash and zoom values, and builds the ImageDescription layout for frames of a chosen
 * preview size. buildFocusInfo reads the result, the request that produced it and the session's
 * camera characteristics, and hands autofocus state mapping to toFocusState. All methods are
 * static and keep no state.
 */
package app.camera2;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Build;

import app.camera.frame.CameraParameters;
import app.camera.size.SizeSelector;

import com.belritra.recognition.ImageDescription;

/**
 * Helper class copying information from {@link CaptureRequest}s and {@link CaptureResult}s.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CaptureResultConverter {
    /**
     * Exposure time, rolling shutter skew and flash stay null when the result lacks them; aperture
     * and focus distance pass through as the result returns them.
     */
    static CameraParameters buildFocusInfo(Image frame, Camera2Session controller,
                                           TotalCaptureResult result) {
        CameraParameters parameters = new CameraParameters();
        parameters.setFocusState(toFocusState(result));
        int afTrigger = result.getRequest().get(CaptureRequest.CONTROL_AF_TRIGGER);
        parameters.setAutoFocusTriggered(afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START);
        parameters.setLensAperture(result.get(CaptureResult.LENS_APERTURE));
        parameters.setFocusDistance(result.get(CaptureResult.LENS_FOCUS_DISTANCE));
        // The calibration label is attached only when a focus distance was reported; the
        // uncalibrated label gives the lens's minimum focus distance as the nearest end of the
        // range.
        if (parameters.getFocusDistance() != null) {
            int calibration = controller.getCharacteristics().get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
            if (calibration == CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED) {
                parameters.setFocusCalibration("CALIBRATED: diopters (1/meter)");
            } else if (calibration == CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE) {
                parameters.setFocusCalibration("APPROXIMATE: diopters (1/meter)");
            } else {
                parameters.setFocusCalibration("UNCALIBRATED: 0.0 (farthest) - " + controller.getCharacteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) + " (nearest)");
            }
        }
        // Takes the image's timestamp, which the frame callback pairs with a result of the same
        // sensor timestamp.
        parameters.setTimestamp(frame.getTimestamp());
        parameters.setSensitivity(result.get(CaptureResult.SENSOR_SENSITIVITY));
        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        // Nanoseconds to seconds: 33,333,333 ns becomes about 0.0333 s; the skew below is
        // converted the same way.
        parameters.setExposureTime(exposureTime == null ? null : exposureTime * 1e-9);
        Long skew = result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW);
        parameters.setRollingShutterSkew(skew == null ? null : skew * 1e-9);
        Integer flashState = result.get(CaptureResult.FLASH_STATE);
        parameters.setFlashFired(flashState == null ? null : flashState == CaptureResult.FLASH_STATE_FIRED);
        // Zoom is active array width over crop region width, e.g. 4000 / 2000 gives 2.0.
        parameters.setZoomRatio((float) controller.getCharacteristics().get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width() / result.get(TotalCaptureResult.SCALER_CROP_REGION).width());
        return parameters;
    }

    /**
     * Autofocus states not listed in the switch fall back to INACTIVE.
     */
    private static CameraParameters.FocusState toFocusState(TotalCaptureResult result) {
        int afState = result.get(CaptureResult.CONTROL_AF_STATE);
        switch (afState) {
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                return CameraParameters.FocusState.ACTIVE_SCAN;
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                return CameraParameters.FocusState.FOCUSED_LOCKED;
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                return CameraParameters.FocusState.NOT_FOCUSED_LOCKED;
            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                int afMode = result.getRequest().get(CaptureRequest.CONTROL_AF_MODE);
                // Stays INACTIVE unless AF mode is off and the requested focus distance is exactly
                // 0.0001f; then the reported lens distance decides, e.g. 0.005 gives INFINITY and
                // 0.5 gives ACTIVE_SCAN.
                if (afMode != CaptureRequest.CONTROL_AF_MODE_OFF
                        || result.getRequest().get(CaptureRequest.LENS_FOCUS_DISTANCE) != 0.0001f) {
                    return CameraParameters.FocusState.INACTIVE;
                }
                return result.get(CaptureResult.LENS_FOCUS_DISTANCE) < 0.01 ? CameraParameters.FocusState.INFINITY : CameraParameters.FocusState.ACTIVE_SCAN;

        }
        return CameraParameters.FocusState.INACTIVE;
    }

    /**
     * Two planes packed back to back without row padding: for 640x480 the second plane starts at
     * 307200 and the total is 614400 bytes, twice the first plane.
     */
    static ImageDescription toRecognitionParams(SizeSelector.Size2 size) {
        ImageDescription params = new ImageDescription();
        params.setWidth(size.width);
        params.setHeight(size.height);
        params.setLayout(ImageDescription.LAYOUT_YUV);
        params.setFirstPlaneRowBytes(size.width);
        params.setFirstPlaneOffset(0);
        params.setSecondPlaneRowBytes(size.width);
        params.setSecondPlaneOffset(size.width * size.height);
        params.setMemorySize(2 * size.width * size.height);
        return params;
    }
}
