/*
 * Answers come from the Java runtime, so the core count the VM reports decides the high-end test.
 */
package com.belritra.barcodepicker;

/**
 * Facts about the device the scanner runs on.
 */
public final class BelritraSdk {

    private BelritraSdk() {
    }

    /**
     * At least four processor cores count as high end; other devices scan in low power mode.
     */
    public static boolean isHighEndDevice() {
        return Runtime.getRuntime().availableProcessors() >= 4;
    }
}
