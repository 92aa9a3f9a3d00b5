/*
 * Settings given to PickerView's constructor: scan settings, an optional overlay used instead of
 * the default view, and an optional camera listener that ResultForwarder wraps.
 */
package com.belritra.barcodepicker.engine;

import com.belritra.barcodepicker.ScanSettings;

import app.camera.CameraEventListener;

public final class PickerConfig {

    PickerOverlay overlay = null;

    CameraEventListener resultListener = null;

    ScanSettings picker = ScanSettings.createDefault();

    public static PickerConfig create() {
        return new PickerConfig();
    }

    public void setPicker(ScanSettings picker) {
        this.picker = picker;
    }

    public ScanSettings getPicker() {
        return this.picker;
    }
}
