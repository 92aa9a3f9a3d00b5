/*
 * Registered through BarcodePicker.setOnScanListener, which holds only one listener at a time.
 */
package com.belritra.barcodepicker;

/**
 * Told of each scan; called on the engine thread.
 */
public interface OnScanListener {
    void didScan(ScanSession session);
}
