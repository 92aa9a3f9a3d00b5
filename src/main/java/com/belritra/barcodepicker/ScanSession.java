package com.belritra.barcodepicker;

import com.belritra.recognition.Barcode;

import java.util.List;

/**
 * The codes of one scan, as handed to OnScanListener.didScan.
 */
public interface ScanSession {

    /**
     * The codes newly recognized in the last frame.
     */
    List<Barcode> getResults();
}
