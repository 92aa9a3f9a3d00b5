// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

import com.google.zxing.BarcodeFormat;

/**
 * A code found in a frame: its data, symbology and outline. Equal when symbology and data match.
 */
public class Barcode {
    public static final int SYMBOLOGY_UNKNOWN = 0;
    public static final int SYMBOLOGY_EAN13 = 1;
    public static final int SYMBOLOGY_EAN8 = 1 << 1;
    public static final int SYMBOLOGY_UPC12 = 1 << 2;
    public static final int SYMBOLOGY_UPCE = 1 << 3;
    public static final int SYMBOLOGY_CODE128 = 1 << 4;
    public static final int SYMBOLOGY_CODE39 = 1 << 5;
    public static final int SYMBOLOGY_CODE93 = 1 << 6;
    public static final int SYMBOLOGY_ITF = 1 << 7;
    public static final int SYMBOLOGY_QR = 1 << 8;
    public static final int SYMBOLOGY_DATA_MATRIX = 1 << 9;
    public static final int SYMBOLOGY_PDF417 = 1 << 10;
    public static final int SYMBOLOGY_MSI = 1 << 11;
    public static final int SYMBOLOGY_GS1_DATABAR = 1 << 12;
    public static final int SYMBOLOGY_GS1_DATABAR_EXPANDED = 1 << 13;
    public static final int SYMBOLOGY_CODABAR = 1 << 14;
    public static final int SYMBOLOGY_AZTEC = 1 << 15;
    public static final int SYMBOLOGY_TWO_DIGIT_ADD_ON = 1 << 16;
    public static final int SYMBOLOGY_FIVE_DIGIT_ADD_ON = 1 << 17;
    public static final int SYMBOLOGY_CODE11 = 1 << 18;
    public static final int SYMBOLOGY_MAXICODE = 1 << 19;
    public static final int SYMBOLOGY_GS1_DATABAR_LIMITED = 1 << 20;
    public static final int SYMBOLOGY_CODE25 = 1 << 21;
    public static final int SYMBOLOGY_MICRO_PDF417 = 1 << 22;
    public static final int SYMBOLOGY_RM4SCC = 1 << 23;
    public static final int SYMBOLOGY_KIX = 1 << 24;

    private final int symbology;
    private final String data;
    private final boolean gs1;
    private final boolean recognized;
    private final Quadrilateral location;

    public Barcode(int symbology, String data, boolean gs1, boolean recognized, Quadrilateral location) {
        this.symbology = symbology;
        this.data = data;
        this.gs1 = gs1;
        this.recognized = recognized;
        this.location = location;
    }

    public String getData() {
        return this.data;
    }

    public int getSymbology() {
        return this.symbology;
    }

    /**
     * True for the GS1 variant of a symbology (GS1-128, GS1 QR, GS1 DataMatrix).
     */
    public boolean getSymbologyVariant() {
        return this.gs1;
    }

    public boolean isRecognized() {
        return this.recognized;
    }

    public Quadrilateral getLocation() {
        return this.location;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Barcode)) {
            return false;
        }
        Barcode code = (Barcode) other;
        return code.symbology == this.symbology && code.data.equals(this.data);
    }

    @Override
    public int hashCode() {
        return 31 * this.symbology + this.data.hashCode();
    }

    @Override
    public String toString() {
        return this.data;
    }

    /**
     * The ZXing format that reads a symbology, or null when ZXing reads none.
     */
    static BarcodeFormat toFormat(int symbology) {
        switch (symbology) {
            case SYMBOLOGY_EAN13: return BarcodeFormat.EAN_13;
            case SYMBOLOGY_EAN8: return BarcodeFormat.EAN_8;
            case SYMBOLOGY_UPC12: return BarcodeFormat.UPC_A;
            case SYMBOLOGY_UPCE: return BarcodeFormat.UPC_E;
            case SYMBOLOGY_CODE128: return BarcodeFormat.CODE_128;
            case SYMBOLOGY_CODE39: return BarcodeFormat.CODE_39;
            case SYMBOLOGY_CODE93: return BarcodeFormat.CODE_93;
            case SYMBOLOGY_ITF: return BarcodeFormat.ITF;
            case SYMBOLOGY_QR: return BarcodeFormat.QR_CODE;
            case SYMBOLOGY_DATA_MATRIX: return BarcodeFormat.DATA_MATRIX;
            case SYMBOLOGY_PDF417: return BarcodeFormat.PDF_417;
            case SYMBOLOGY_GS1_DATABAR: return BarcodeFormat.RSS_14;
            case SYMBOLOGY_GS1_DATABAR_EXPANDED: return BarcodeFormat.RSS_EXPANDED;
            case SYMBOLOGY_CODABAR: return BarcodeFormat.CODABAR;
            case SYMBOLOGY_AZTEC: return BarcodeFormat.AZTEC;
            case SYMBOLOGY_MAXICODE: return BarcodeFormat.MAXICODE;
            default: return null;
        }
    }

    /**
     * The symbology a ZXing format reports.
     */
    static int fromFormat(BarcodeFormat format) {
        switch (format) {
            case EAN_13: return SYMBOLOGY_EAN13;
            case EAN_8: return SYMBOLOGY_EAN8;
            case UPC_A: return SYMBOLOGY_UPC12;
            case UPC_E: return SYMBOLOGY_UPCE;
            case CODE_128: return SYMBOLOGY_CODE128;
            case CODE_39: return SYMBOLOGY_CODE39;
            case CODE_93: return SYMBOLOGY_CODE93;
            case ITF: return SYMBOLOGY_ITF;
            case QR_CODE: return SYMBOLOGY_QR;
            case DATA_MATRIX: return SYMBOLOGY_DATA_MATRIX;
            case PDF_417: return SYMBOLOGY_PDF417;
            case RSS_14: return SYMBOLOGY_GS1_DATABAR;
            case RSS_EXPANDED: return SYMBOLOGY_GS1_DATABAR_EXPANDED;
            case CODABAR: return SYMBOLOGY_CODABAR;
            case AZTEC: return SYMBOLOGY_AZTEC;
            case MAXICODE: return SYMBOLOGY_MAXICODE;
            default: return SYMBOLOGY_UNKNOWN;
        }
    }
}
