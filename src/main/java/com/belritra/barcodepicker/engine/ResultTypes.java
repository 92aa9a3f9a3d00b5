package com.belritra.barcodepicker.engine;

import app.camera.frame.CameraParameters;
import app.camera.frame.FrameSource;

/**
 * Helper types for passing results: a frame paired with its parameters, and an empty marker
 * interface, the callback an OCR processor is made with.
 */
public interface ResultTypes {
    static final class Pair {
        public FrameSource first;
        public CameraParameters second;
    }

    interface Marker {
    }
}
