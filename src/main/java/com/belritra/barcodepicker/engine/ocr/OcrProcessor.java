/*
 * Stores the result collector and marker callback it is built with, plus a point of interest and a
 * pattern set through setters. initialize always throws UnsupportedOperationException, and
 * processFrame only closes the frame, so no text result is produced here.
 */
package com.belritra.barcodepicker.engine.ocr;

import android.content.Context;
import android.graphics.PointF;

import com.belritra.barcodepicker.engine.ResultTypes;
import com.belritra.barcodepicker.engine.ScanResultCollector;

/**
 * Text recognition for OCR mode. No text recognition engine is part of this library, so
 * initialize fails and frames handed over in OCR mode are returned to the camera unread.
 */
public class OcrProcessor {

    private final ScanResultCollector collector;
    private final ResultTypes.Marker callback;
    private final PointF pointOfInterest = new PointF(0.5f, 0.5f);
    private String regularExpression = null;

    public OcrProcessor(ScanResultCollector collector, ResultTypes.Marker callback) {
        this.collector = collector;
        this.callback = callback;
    }

    public void initialize(Context context) {
        throw new UnsupportedOperationException("No text recognition engine is available.");
    }

    public void setPointOfInterest(float x, float y) {
        // Updates the one PointF in place rather than replacing it.
        this.pointOfInterest.set(x, y);
    }

    public void setRegularExpression(String regularExpression) {
        this.regularExpression = regularExpression;
    }

    /**
     * The frame is closed, so its buffer goes back to the camera.
     */
    public void processFrame(ResultTypes.Pair frame, int rotation) {
        // Callers must not touch frame.first after this call.
        frame.first.close();
    }
}
