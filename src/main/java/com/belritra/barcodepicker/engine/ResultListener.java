/*
 * Receives a frame source, its camera parameters and the scan session in one call; PickerView
 * gives its listener to the engine on start.
 */
package com.belritra.barcodepicker.engine;

import com.belritra.barcodepicker.ScanSession;

import app.camera.frame.CameraParameters;
import app.camera.frame.FrameSource;

public interface ResultListener {
    void onResult(FrameSource frameSource, CameraParameters parameters, ScanSession session);
}
