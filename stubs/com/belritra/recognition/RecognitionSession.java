// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The codes one scanner recognized since its session started: those new in the last frame, and
 * all of them. A code seen again in the same session is not new.
 */
public class RecognitionSession {

    private final Set<Barcode> recognized = new LinkedHashSet<Barcode>();
    private final List<Barcode> newlyRecognized = new ArrayList<Barcode>();

    /**
     * A fresh list on each call, so callers may add to it.
     */
    public synchronized List<Barcode> getNewlyRecognizedCodes() {
        return new ArrayList<Barcode>(this.newlyRecognized);
    }

    public synchronized List<Barcode> getRecognizedCodes() {
        return new ArrayList<Barcode>(this.recognized);
    }

    /**
     * Forgets every code, so each is new again when next seen.
     */
    public synchronized void restart() {
        this.recognized.clear();
        this.newlyRecognized.clear();
    }

    /**
     * Takes the codes found in one frame, at most max of them new.
     */
    synchronized void update(List<Barcode> frameCodes, int max) {
        this.newlyRecognized.clear();
        for (Barcode code : frameCodes) {
            if (this.newlyRecognized.size() >= Math.max(1, max)) {
                break;
            }
            if (this.recognized.add(code)) {
                this.newlyRecognized.add(code);
            }
        }
    }
}
