/*
 * A focus state machine that never moves the lens: each update asks for focus mode IGNORE with
 * auto-lock off.
 */
package com.belritra.barcodepicker.engine;

import app.camera.FocusRequest;
import app.camera.FocusRequest.FocusMode;

public class FixedFocusMachine extends FocusStateMachine {

    public FixedFocusMachine(NativeFocusOptions options) {
        super(options);
    }

    public static FocusRequest fixedFocusSettings() {
        new FocusRequest();
        FocusRequest controller = new FocusRequest();
        controller.autoLock = false;
        controller.focusMode = FocusMode.IGNORE;
        return controller;
    }

    @Override
    protected void release(long impl_handle) {
    }

    /**
     * Ignores safe and never polls the native machine, so focus points, manual focus and range
     * settings do not change the returned request.
     */
    @Override
    public FocusRequest updateFocus(boolean safe) {
        return fixedFocusSettings();
    }
}
