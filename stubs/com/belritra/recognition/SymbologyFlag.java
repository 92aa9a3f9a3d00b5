// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

/**
 * Decoding modes of the configurable symbologies, as bit flags.
 */
public final class SymbologyFlag {
    public static final int DEFAULT = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 1 << 1;
    public static final int MODE_3 = 1 << 2;
    public static final int MODE_4 = 1 << 3;
    public static final int MODE_5 = 1 << 4;
    public static final int MODE_6 = 1 << 5;
    public static final int MODE_7 = 1 << 6;

    private SymbologyFlag() {
    }
}
