/*
 * Plain bundle of engine setup values that PickerView's constructor fills and passes to
 * configureAsync; the context is held weakly.
 */
package com.belritra.barcodepicker.engine;

import android.content.Context;

import com.belritra.barcodepicker.ScanSettings;

import app.camera.CameraParameterTuner;

import java.io.File;
import java.lang.ref.WeakReference;

public class ViewParams {
    public String appKey;
    public ScanSettings picker = null;
    public File storageDir;
    public WeakReference<Context> contextRef = null;
    public CameraParameterTuner cameraSettings;
    public boolean lowPowerMode;
}
