/*
 * Implemented by BarcodePicker, which forwards each session to its OnScanListener.
 */
package com.belritra.barcodepicker;

/**
 * Told by the engine when a frame has recognized codes pending; called on the engine thread.
 */
public interface BarcodePickerListener {
    void onPendingResults(ScanSession session);
}
