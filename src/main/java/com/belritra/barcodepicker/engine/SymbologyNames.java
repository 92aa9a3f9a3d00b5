/*
 * Maps recognition symbology constants to fixed upper-case names. It tests them one after another,
 * returns at the first match, and gives UNKNOWN for anything else. The gs1 flag changes the name
 * only for Code 128, QR and Data Matrix; every other symbology ignores it.
 */
package com.belritra.barcodepicker.engine;

import com.belritra.recognition.Barcode;

import lib.scan.core.api.SymbologyMapper;

public class SymbologyNames implements SymbologyMapper {
    /**
     * Each test is an equality check that returns at once, so if two constants shared a value,
     * both would get whichever name comes first in this order.
     */
    public static String symbologyName(int symbology, boolean gs1) {
        if (symbology == Barcode.SYMBOLOGY_EAN13) {
            return "EAN13";
        }

        if (symbology == Barcode.SYMBOLOGY_EAN8) {
            return "EAN8";
        }

        if (symbology == Barcode.SYMBOLOGY_UPC12) {
            return "UPC12";
        }

        if (symbology == Barcode.SYMBOLOGY_UPCE) {
            return "UPCE";
        }

        if (symbology == Barcode.SYMBOLOGY_CODE11) {
            return "CODE11";
        }

        if (symbology == Barcode.SYMBOLOGY_CODE128) {
            // For example, CODE128 with gs1 true gives "GS1-128", and with gs1 false gives
            // "CODE128".
            return gs1 ? "GS1-128" : "CODE128";
        }

        if (symbology == Barcode.SYMBOLOGY_CODE25) {
            return "CODE25";
        }

        if (symbology == Barcode.SYMBOLOGY_CODE39) {
            return "CODE39";
        }

        if (symbology == Barcode.SYMBOLOGY_CODE93) {
            return "CODE93";
        }

        if (symbology == Barcode.SYMBOLOGY_ITF) {
            return "ITF";
        }

        if (symbology == Barcode.SYMBOLOGY_QR) {
            // The GS1 variants of QR and Data Matrix get a GS1- prefix before the plain name.
            return gs1 ? "GS1-QR" : "QR";
        }

        if (symbology == Barcode.SYMBOLOGY_DATA_MATRIX) {
            return gs1 ? "GS1-DATAMATRIX" : "DATAMATRIX";
        }

        if (symbology == Barcode.SYMBOLOGY_MSI) {
            return "MSI";
        }

        if (symbology == Barcode.SYMBOLOGY_PDF417) {
            return "PDF417";
        }

        if (symbology == Barcode.SYMBOLOGY_MICRO_PDF417) {
            return "MICROPDF417";
        }

        // The three DataBar names carry the GS1 prefix whatever gs1 says.
        if (symbology == Barcode.SYMBOLOGY_GS1_DATABAR) {
            return "GS1-DATABAR";
        }

        if (symbology == Barcode.SYMBOLOGY_GS1_DATABAR_EXPANDED) {
            return "GS1-DATABAR-EXPANDED";
        }

        if (symbology == Barcode.SYMBOLOGY_GS1_DATABAR_LIMITED) {
            return "GS1-DATABAR-LIMITED";
        }

        if (symbology == Barcode.SYMBOLOGY_CODABAR) {
            return "CODABAR";
        }

        if (symbology == Barcode.SYMBOLOGY_AZTEC) {
            return "AZTEC";
        }

        if (symbology == Barcode.SYMBOLOGY_MAXICODE) {
            return "MAXICODE";
        }

        // Add-on symbols get their own names and are not folded into EAN or UPC.
        if (symbology == Barcode.SYMBOLOGY_TWO_DIGIT_ADD_ON) {
            return "TWO-DIGIT-ADD-ON";
        }

        if (symbology == Barcode.SYMBOLOGY_FIVE_DIGIT_ADD_ON) {
            return "FIVE-DIGIT-ADD-ON";
        }

        if (symbology == Barcode.SYMBOLOGY_KIX) {
            return "KIX";
        }

        if (symbology == Barcode.SYMBOLOGY_RM4SCC) {
            return "RM4SCC";
        }

        // Any value not listed here, including out-of-range ints, falls through to UNKNOWN instead
        // of throwing.
        return "UNKNOWN";
    }
}
