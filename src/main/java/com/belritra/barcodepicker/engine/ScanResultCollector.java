/*
 * Adapts a recognition session into the scan session handed to overlays, adding frame size,
 * orientation, active and finished flags, and one optional pending code. getResults returns the
 * session's newly recognized codes plus that pending code. resetStates and takeUnreadSymbologies
 * form a pair: the first marks every current result as unread in a map, and the second returns the
 * entries still marked false and then empties the map.
 */
package com.belritra.barcodepicker.engine;

import com.belritra.barcodepicker.ScanSession;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.RecognitionSession;

import lib.scan.core.api.SessionControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanResultCollector implements ScanSession, SessionControl {

    private int width;
    private int height;
    private boolean active = false;
    private boolean finished = false;
    /**
     * Defaults to 90 until setOrientation is called.
     */
    private int orientation = 90;
    private Barcode pendingSymbology = null;

    RecognitionSession recognizer;
    private HashMap<Barcode, Boolean> symbologyStates;

    public ScanResultCollector(RecognitionSession recognizer) {
        this.recognizer = recognizer;
        this.symbologyStates = new HashMap();
        // A new collector clears its flags and restarts the recognizer it was given.
        reset();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public List<Barcode> getResults() {
        // The session's list is cast to ArrayList, and the pending code is appended to that same
        // list object, not to a copy.
        List<Barcode> batch = (ArrayList<Barcode>) this.recognizer.getNewlyRecognizedCodes();
        if (this.pendingSymbology != null) {
            batch.add(this.pendingSymbology);
        }

        return batch;
    }

    public void setFocusInterval(float interval) {
    }

    public void restartRecognizer() {
        this.recognizer.restart();
    }

    public void clearPending() {
        this.pendingSymbology = null;
    }

    public List<Barcode> takeUnreadSymbologies() {
        List<Barcode> unreadSymbologies = new ArrayList();
        for (Map.Entry<Barcode, Boolean> entry : this.symbologyStates.entrySet()) {
            if (!((Boolean) entry.getValue()).booleanValue()) {
                unreadSymbologies.add(entry.getKey());
            }
        }

        // Clearing the map means each marked code is returned at most once per resetStates call.
        this.symbologyStates.clear();
        return unreadSymbologies;
    }

    public List<Barcode> getRecognizedSymbologies() {
        return this.recognizer.getRecognizedCodes();
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getOrientation() {
        return this.orientation;
    }

    /**
     * True when the session has new codes or a pending code is set.
     */
    public boolean hasPending() {
        return !this.recognizer.getNewlyRecognizedCodes().isEmpty() || this.pendingSymbology != null;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Goes through getResults, so a pending code is marked as well.
     */
    public void resetStates() {
        for (Barcode s : getResults()) {
            this.symbologyStates.put(s, Boolean.valueOf(false));
        }
    }

    public void reset() {
        clearFlags();
        restartRecognizer();
    }

    public void clearFlags() {
        this.finished = false;
        this.active = false;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void finish() {
        // Only sets the flag; clearFlags or reset clears it again.
        this.finished = true;
    }
}
