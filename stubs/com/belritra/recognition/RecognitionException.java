// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

/**
 * An engine error with its code; thrown by RecognitionContext.processFrame.
 */
public class RecognitionException extends RuntimeException {

    /** The licence key is missing. */
    public static final int ERROR_LICENSE_KEY_MISSING = 1;
    /** The licence key could not be verified. */
    public static final int ERROR_LICENSE_KEY_INVALID = 2;
    /** The frame description does not fit the frame data. */
    public static final int ERROR_INVALID_FRAME = 3;

    private final int errorCode;

    public RecognitionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
