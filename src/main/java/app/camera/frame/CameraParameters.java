/*
 * Holds camera metadata for one frame: timestamp, focus distance, torch, zoom ratio, rotation,
 * exposure, sensitivity and similar values, each written through its own setter. Only
 * focusDistance has a getter. The setValue, setLimit and setTarget overloads and setFocusState
 * store nothing.
 */
package app.camera.frame;

public class CameraParameters {

    public enum FocusState {
        INACTIVE,
        ACTIVE_SCAN,
        FOCUSED_LOCKED,
        NOT_FOCUSED_LOCKED,
        INFINITY
    }

    /**
     * Null means no focus distance has been set, and getFocusDistance then returns null.
     */
    Float focusDistance = null;

    private long timestamp;
    private boolean focusPending;
    private boolean torchOn;
    /**
     * Starts at 1.0, meaning no zoom, until setZoomRatio overwrites it.
     */
    private float zoomRatio = 1.0f;
    private int imageRotation;
    private boolean autoFocusTriggered;
    /**
     * From here down the fields are boxed types that stay null until set, so a value that was
     * never supplied can be told apart from zero or false.
     */
    private Float lensAperture;
    private String focusCalibration;
    private Integer sensitivity;
    private Double exposureTime;
    private Double rollingShutterSkew;
    private Boolean flashFired;

    public CameraParameters() {
        FocusState focusState = FocusState.INACTIVE;
    }

    public void setFocusState(FocusState focusState) {
    }

    public void setFocusDistance(Float focusDistance) {
        this.focusDistance = focusDistance;
    }

    public Float getFocusDistance() {
        return this.focusDistance;
    }

    /**
     * Stored exactly as given; no unit conversion or range check is done.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFocusPending(boolean focusPending) {
        this.focusPending = focusPending;
    }

    public void setTorchOn(boolean torchOn) {
        this.torchOn = torchOn;
    }

    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public void setImageRotation(int imageRotation) {
        this.imageRotation = imageRotation;
    }

    public void setAutoFocusTriggered(boolean autoFocusTriggered) {
        this.autoFocusTriggered = autoFocusTriggered;
    }

    public void setLensAperture(Float lensAperture) {
        this.lensAperture = lensAperture;
    }

    public void setFocusCalibration(String focusCalibration) {
        this.focusCalibration = focusCalibration;
    }

    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * In seconds.
     */
    public void setExposureTime(Double exposureTime) {
        this.exposureTime = exposureTime;
    }

    /**
     * In seconds.
     */
    public void setRollingShutterSkew(Double rollingShutterSkew) {
        this.rollingShutterSkew = rollingShutterSkew;
    }

    public void setFlashFired(Boolean flashFired) {
        this.flashFired = flashFired;
    }

    public void setValue(String value) {
    }

    public void setValue(Boolean value) {
    }

    public void setValue(Integer value) {
    }

    public void setValue(Double value) {
    }

    public void setValue(Long value) {
    }

    public void setValue(boolean value) {
    }

    public void setLimit(Double value) {
    }

    public void setLimit(Float value) {
    }

    public void setLimit(Integer value) {
    }

    public void setTarget(Float focusDistance2) {
    }
}
