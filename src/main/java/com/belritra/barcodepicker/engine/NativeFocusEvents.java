/*
 * Holds the native focus trigger constants and a helper that reads a native focus event's
 * rectangle into a Java FocusArea. Instances only ever get handle 0, so release is never meant to
 * run.
 */
package com.belritra.barcodepicker.engine;

import app.camera.FocusRequest.FocusArea;

import com.belritra.recognition.Native;
import com.belritra.recognition.NativeObject;

class NativeFocusEvents extends NativeObject {
    /**
     * The constants are read from the native library when the class loads and are compared with
     * event triggers in FocusStateMachine.
     */
    public static final int TRIGGER_AT_POINT = Native.SC_FOCUS_TRIGGER_AT_POINT_get();
    public static final int TRIGGER_CONTINUOUS = Native.SC_FOCUS_TRIGGER_CONTINUOUS_get();
    public static final int TRIGGER_NONE = Native.SC_FOCUS_TRIGGER_NONE_get();

    static FocusArea focusRegionOf(long focus_event) {
        long regionOfInterest = Native.ScFocusEvent_rect_get(focus_event);
        long position = Native.ScRectangleF_position_get(regionOfInterest);
        float x = Native.ScPointF_x_get(position);
        float y = Native.ScPointF_y_get(position);
        long size = Native.ScRectangleF_size_get(regionOfInterest);
        float width = Native.ScSizeF_width_get(size);
        float height = Native.ScSizeF_height_get(size);
        // A zero width or height means the event carries no region. Null tells FocusStateMachine
        // to ask for IGNORE.
        if (width == 0.0f || height == 0.0f) {
            return null;
        }
        return new FocusArea(x, y, width, height);
    }

    protected NativeFocusEvents() {
        super(0);
    }

    protected void release(long impl_handle) {
        throw new AbstractMethodError();
    }
}
