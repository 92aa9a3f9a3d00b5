/*
 * Reads dates in the pattern AppUtils.SERVER_DATE_FORMAT, in the device's default zone unless a
 * zone is given; -1 doubles as the failure value, and isAfterMinDate screens it out.
 */
package app.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the web service's date text ("03/15/2020 02:00:00 PM") to milliseconds. A single
 * instance, reached as DateParser.INSTANCE. -1 stands for a date that is missing or does not parse.
 */
public final class DateParser {

    public static final DateParser INSTANCE = new DateParser();

    /** 01/01/1900 00:00:00 UTC; the service sends dates at or before it for "no date". */
    private static final long MIN_DATE = -2208988800000L;

    private DateParser() {
    }

    public final long parseDate(String text) {
        return parseDate(text, TimeZone.getDefault());
    }

    public final long parseDate(String text, TimeZone timeZone) {
        if (TextUtils.isEmpty(text)) {
            return -1L;
        }
        try {
            // A new format per call, since SimpleDateFormat is not thread-safe; the English locale
            // lets AM and PM parse under any device language.
            SimpleDateFormat format = new SimpleDateFormat(AppUtils.SERVER_DATE_FORMAT, Locale.ENGLISH);
            format.setTimeZone(timeZone);
            return format.parse(text.trim()).getTime();
        } catch (Exception e) {
            return -1L;
        }
    }

    public final boolean isAfterMinDate(long millis) {
        // -1 is tested on its own because it lies above MIN_DATE.
        return millis != -1L && millis > MIN_DATE;
    }
}
