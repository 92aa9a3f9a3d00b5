/*
 * One static field shared by the whole process; it is null until setAppKey runs, and the last call
 * wins.
 */
package com.belritra.barcodepicker;

/**
 * Holds the app key the scanner is created with; the recognition engine checks it.
 */
public final class BelritraLicense {

    private static String appKey = null;

    private BelritraLicense() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }
}
