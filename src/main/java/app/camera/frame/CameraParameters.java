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
     * Null until a distance is set.
     */
    Float focusDistance = null;

    public CameraParameters() {
        // This local is discarded; the constructor sets no state.
        FocusState focusState = FocusState.INACTIVE;
    }

    /**
     * Setters without a body discard their argument.
     */
    public void setFocusState(FocusState focusState) {
    }

    public void setFocusDistance(Float focusDistance) {
        this.focusDistance = focusDistance;
    }

    public Float getFocusDistance() {
        return this.focusDistance;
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
