/*
 * Wraps a native focus state machine and turns each of its focus events into a FocusRequest for
 * the camera. Callers may move the focus point or ask for manual focus at a point. Each
 * updateFocus call polls the native machine, copies the event's region, range and trigger, frees
 * the event, and maps these onto a focus mode and a lock flag. A manual focus request lasts for
 * one update only.
 */
package com.belritra.barcodepicker.engine;

import android.annotation.SuppressLint;
import android.graphics.PointF;

import app.camera.FocusRequest;
import app.camera.FocusRequest.FocusArea;
import app.camera.FocusRequest.FocusMode;

import com.belritra.recognition.Native;
import com.belritra.recognition.NativeObject;

class FocusStateMachine extends NativeObject {

    private PointF focusPoint;
    private boolean manualFocusPending = false;

    public FocusStateMachine(NativeFocusOptions options) {
        super(Native.sc_focus_state_machine_new(options.getHandle()));
        // Starts at (0.5, 0.5); updateFocus builds its fallback area around this point.
        this.focusPoint = new PointF(0.5f, 0.5f);
    }

    @Override
    protected void release(long impl_handle) {
        Native.sc_focus_state_machine_release(impl_handle);
    }

    public void setFocusPoint(float x, float y) {
        this.focusPoint.set(x, y);
    }

    public FocusRequest updateFocus(boolean safe) {
        long focus_event = Native.sc_focus_state_machine_update(this.handle);
        FocusArea region = NativeFocusEvents.focusRegionOf(focus_event);
        int trigger = Native.ScFocusEvent_trigger_get(focus_event);
        int type = Native.ScFocusEvent_range_get(focus_event);
        // The event is freed as soon as its fields are read, which is safe because region holds
        // copied floats and not native pointers.
        Native.delete_ScFocusEvent(focus_event);

        // Unless manual focus is pending, the native region is replaced by a 0.25 by 0.25 square
        // around the focus point. For example, point (0.5, 0.5) gives a left-top of (0.375,
        // 0.375). So a null region, and with it IGNORE, can only come from a manual update.
        if (!this.manualFocusPending) {
            region = new FocusArea(this.focusPoint.x - 0.125f, this.focusPoint.y - 0.125f, 0.25f, 0.25f);
        }

        FocusRequest request = buildFocusResult(region, type, trigger, safe);
        request.manual = this.manualFocusPending;

        // Cleared after one use, so manual focus affects only the next request.
        this.manualFocusPending = false;
        return request;
    }

    @SuppressLint({"InlinedApi"})
    private FocusRequest buildFocusResult(FocusArea region, int type, int trigger, boolean safe) {
        FocusRequest controller = new FocusRequest();
        if (region == null) {
            controller.focusMode = FocusMode.IGNORE;
            return controller;
        }

        controller.focusRegion = region;
        // MACRO is chosen only when the caller passes safe; a near range without safe falls
        // through to AUTO.
        if (safe && type == NativeFocusOptions.RANGE_NEAR) {
            controller.focusMode = FocusMode.MACRO;
        } else if (type == NativeFocusOptions.RANGE_FAR) {
            controller.focusMode = FocusMode.INFINITY;
        } else {
            controller.focusMode = FocusMode.AUTO;
        }

        // The trigger overrides the mode picked from the range. NONE forces IGNORE, CONTINUOUS
        // forces CONTINUOUS, and AT_POINT keeps the mode and locks. Any other trigger leaves
        // autoLock untouched.
        if (trigger == NativeFocusEvents.TRIGGER_NONE) {
            controller.autoLock = false;
            controller.focusMode = FocusMode.IGNORE;
        } else if (trigger == NativeFocusEvents.TRIGGER_AT_POINT) {
            controller.autoLock = true;
        } else if (trigger == NativeFocusEvents.TRIGGER_CONTINUOUS) {
            controller.autoLock = false;
            controller.focusMode = FocusMode.CONTINUOUS;
        }

        return controller;
    }

    /**
     * The flag is set before forwarding, so the next updateFocus keeps the native machine's region
     * instead of the focus-point square.
     */
    public void manualFocusAt(float x, float y) {
        this.manualFocusPending = true;
        Native.sc_focus_state_machine_manual_focus_at_xy(this.handle, x, y);
    }

    public void setFocusRange(int min, int max) {
        Native.sc_focus_state_machine_set_focus_range(this.handle, min, max);
    }
}
