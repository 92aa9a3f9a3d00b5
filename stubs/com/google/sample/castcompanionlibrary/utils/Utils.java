// Stand-in for the Cast Companion Library (com.google.sample.castcompanionlibrary, not served by
// any registry): only the member the app calls.
package com.google.sample.castcompanionlibrary.utils;

public final class Utils {
    private Utils() {
    }

    /** Milliseconds as "h:mm:ss", or "m:ss" under an hour. */
    public static String formatMillis(int millis) {
        String result = "";
        int hr = millis / 3600000;
        millis %= 3600000;
        int min = millis / 60000;
        millis %= 60000;
        int sec = millis / 1000;
        if (hr > 0) {
            result += hr + ":";
        }
        if (min >= 0) {
            if (min > 9 || hr == 0) {
                result += min + ":";
            } else {
                result += "0" + min + ":";
            }
        }
        if (sec > 9) {
            result += sec;
        } else {
            result += "0" + sec;
        }
        return result;
    }
}
