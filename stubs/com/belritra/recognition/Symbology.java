// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

/**
 * Symbology groups that ScanSettings sections address.
 */
public final class Symbology {
    /** The symbologies whose decoding mode (SymbologyFlag) can be set. */
    public static final int FLAG_CONFIGURABLE = 0;
    /** The one-dimensional codes. */
    public static final int PRIMARY_GROUP = 1;
    /** The two-dimensional codes. */
    public static final int SECONDARY_GROUP = 2;

    private Symbology() {
    }

    /**
     * The symbologies of a group.
     */
    public static int[] membersOf(int group) {
        switch (group) {
            case PRIMARY_GROUP:
                return new int[]{Barcode.SYMBOLOGY_EAN13, Barcode.SYMBOLOGY_EAN8, Barcode.SYMBOLOGY_UPC12,
                        Barcode.SYMBOLOGY_UPCE, Barcode.SYMBOLOGY_CODE39, Barcode.SYMBOLOGY_CODE93,
                        Barcode.SYMBOLOGY_CODE128, Barcode.SYMBOLOGY_ITF, Barcode.SYMBOLOGY_CODABAR,
                        Barcode.SYMBOLOGY_GS1_DATABAR, Barcode.SYMBOLOGY_GS1_DATABAR_EXPANDED};
            case SECONDARY_GROUP:
                return new int[]{Barcode.SYMBOLOGY_QR, Barcode.SYMBOLOGY_DATA_MATRIX, Barcode.SYMBOLOGY_PDF417,
                        Barcode.SYMBOLOGY_AZTEC, Barcode.SYMBOLOGY_MAXICODE};
            case FLAG_CONFIGURABLE:
                return new int[]{Barcode.SYMBOLOGY_CODE39, Barcode.SYMBOLOGY_ITF, Barcode.SYMBOLOGY_CODABAR};
            default:
                return new int[0];
        }
    }
}
