/*
 * Owns a native focus options object and sets its fields through the native setters.
 * FocusStateMachine's constructor passes its handle to the native machine.
 */
package com.belritra.barcodepicker.engine;

import com.belritra.recognition.Native;
import com.belritra.recognition.NativeObject;

class NativeFocusOptions extends NativeObject {

    /**
     * Read from the native library at class load; FocusStateMachine compares event ranges against
     * RANGE_NEAR and RANGE_FAR.
     */
    public static final int RANGE_FAR = Native.SC_FOCUS_RANGE_FAR_get();
    public static final int RANGE_FULL = Native.SC_FOCUS_RANGE_FULL_get();
    public static final int RANGE_NEAR = Native.SC_FOCUS_RANGE_NEAR_get();

    NativeFocusOptions() {
        super(Native.new_ScFocusOptions());
    }

    @Override
    protected void release(long impl_handle) {
        Native.delete_ScFocusOptions(impl_handle);
    }

    /**
     * Boolean setters pass true as 1 and false as 0, since the native setters take ints.
     */
    void setFocusAtPoint(boolean b) {
        Native.ScFocusOptions_focus_at_point_set(this.handle, b ? 1 : 0);
    }

    void setRequiresInitialManualFocus(boolean b) {
        Native.ScFocusOptions_requires_initial_manual_focus_set(this.handle, b ? 1 : 0);
    }

    public void setAutoFocusTriggerInterval(float interval) {
        Native.ScFocusOptions_auto_focus_trigger_interval_set(this.handle, interval);
    }

    void setSupportedFocusModes(int modes) {
        Native.ScFocusOptions_supported_focus_modes_set(this.handle, modes);
    }
}
