/*
 * Recomputes a barcode's last digit from the others with mod-10 weighting; the trimmed length and
 * all-digit content are checked first.
 */
package app.util;

/**
 * Checks the check digit of an EAN-8, UPC-A (12 digits), EAN-13 or GTIN-14 barcode.
 */
public final class BarcodeChecksum {

    private BarcodeChecksum() {
    }

    public static boolean isValidBarcode(String barcode) {
        if (barcode == null) {
            return false;
        }
        String code = barcode.trim();
        int length = code.length();
        if ((length != 8 && length != 12 && length != 13 && length != 14) || !code.matches("\\d+")) {
            return false;
        }
        // From the right, leaving out the check digit, digits are weighted 3, 1, 3, ...
        int sum = 0;
        for (int i = length - 2, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (code.charAt(i) - '0') * weight;
        }
        // E.g. 96385074: weighted sum 86, so check = (10 - 6) % 10 = 4, the last digit; the outer
        // % 10 maps a sum ending in 0 to 0, not 10.
        int check = (10 - (sum % 10)) % 10;
        return check == code.charAt(length - 1) - '0';
    }
}
