/*
 * Builds an engine config from the given settings and creates the PickerView with this object as
 * its listener. Each pending-results callback is forwarded to whatever OnScanListener is set.
 * Scanning control calls pass straight through to the view.
 */
package com.belritra.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

import com.belritra.barcodepicker.engine.PickerConfig;
import com.belritra.barcodepicker.engine.PickerView;

import app.scan.api.picker.OverlayController;

/**
 * The scanner view: camera preview with its overlay, over the shared engine. Codes the engine
 * recognizes are handed to the OnScanListener, on the engine thread.
 */
public class BarcodePicker extends RelativeLayout implements BarcodePickerListener {

    private final PickerView pickerView;
    private OnScanListener scanListener = null;

    public BarcodePicker(Context context, ScanSettings settings) {
        super(context);
        PickerConfig config = PickerConfig.create();
        config.setPicker(settings);
        this.pickerView = new PickerView(context, config, this);
        this.pickerView.setListener(this);
    }

    public void setOnScanListener(OnScanListener listener) {
        // Null stops delivery; results still arrive from the engine but are dropped.
        this.scanListener = listener;
    }

    @Override
    public void onPendingResults(ScanSession session) {
        // Reads the field once, so a listener replaced or cleared on another thread cannot turn
        // null between the check and the call.
        OnScanListener listener = this.scanListener;
        if (listener != null) {
            listener.didScan(session);
        }
    }

    public void startScanning() {
        this.pickerView.startScanning(false, null);
    }

    public void stopScanning() {
        this.pickerView.stopScanning(null);
    }

    public void pauseScanning() {
        this.pickerView.pauseScanning(null);
    }

    public void resumeScanning() {
        this.pickerView.resumeScanning(null);
    }

    /**
     * The overlay's controls: torch button, beep, vibration, scan mode.
     */
    public OverlayController getOverlayView() {
        // The cast throws ClassCastException if the view's scan view is not an OverlayController.
        return (OverlayController) this.pickerView.getScanView();
    }
}
