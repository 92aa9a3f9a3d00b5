/*
 * Control surface of a picker: start, stop, pause and resume scanning, each with a Runnable
 * callback, swap the listener, and reach the scan view.
 */
package com.belritra.barcodepicker.engine;

import com.belritra.barcodepicker.BarcodePickerListener;
import com.belritra.barcodepicker.ScanView;

public interface PickerControl {

    void pauseScanning(Runnable callback);

    void resumeScanning(Runnable callback);

    void setListener(BarcodePickerListener listener);

    void startScanning(boolean wait, Runnable callback);

    void stopScanning(Runnable callback);

    ScanView getScanView();
}
