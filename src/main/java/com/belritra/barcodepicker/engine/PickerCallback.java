/*
 * Callbacks through which the engine reports camera, error, frame-size, result and torch events;
 * PickerView's CameraCallback implements them.
 */
package com.belritra.barcodepicker.engine;

import com.belritra.barcodepicker.ScanSession;
import com.belritra.recognition.RecognitionException;

public interface PickerCallback {

    public void onCameraAccessDenied();

    public void onErrorOccurred(RecognitionException error);

    public void onFrameSizeChanged();

    public void onResultsAvailable(ScanSession session);

    public void onTorchModeChanged(int mode);
}
