/*
 * Stateless static helpers with a private constructor, so the class is never instantiated. The
 * date methods convert between the web service's text, the millisecond strings the database stores
 * and localized display text, with parseDateMillis and serverFormat as the shared core. Each call
 * builds its own SimpleDateFormat, so no formatter state is shared between threads. The bitmap
 * pair reads an image's bounds before decoding it at the computed sample size, and the XOR pair
 * must use the same key in both directions.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Small helpers shared by the app: the web service's date text, bitmaps, screen facts and the
 * encoding of values the app keeps in its own preferences.
 */
public final class AppUtils {

    /** The web service writes dates as "03/15/2020 02:00:00 PM". */
    public static final String SERVER_DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";

    public interface Callback {
        void onComplete();
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    private AppUtils() {
    }

    /**
     * Locale.ENGLISH keeps the AM/PM text readable whatever the device language. Lenient parsing
     * rolls out-of-range fields over instead of failing, so month 13 of 2020 becomes January 2021.
     */
    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.ENGLISH);
        format.setLenient(true);
        return format;
    }

    /**
     * Parses a date of the web service, or a number of milliseconds as stored in the database.
     * Returns -1 when the text is empty or does not parse.
     */
    public static long parseDateMillis(String value) {
        // Null and "" give the same -1 as text that fails to parse, so callers cannot tell these
        // cases apart.
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        String text = value.trim();
        // Digits alone are taken as stored milliseconds and returned unchanged, so "1584280800000"
        // round-trips. This is tried before any date pattern.
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
        }
        // parse reads from the start and ignores any text left after the pattern. A date with no
        // time, such as "3/15/2020", fails here and falls through to the day-only pattern, which
        // reads it as local midnight.
        try {
            return serverFormat().parse(text).getTime();
        } catch (Exception e) {
            try {
                return new SimpleDateFormat("M/d/yyyy", Locale.ENGLISH).parse(text).getTime();
            } catch (Exception e2) {
                return -1;
            }
        }
    }

    /**
     * Writes milliseconds as a date in the web service's format, in the local time zone.
     */
    public static String parseDateMillis(long millis) {
        // Gives the same text as formatTimestamp. For example, 0 in a UTC time zone becomes
        // "01/01/1970 12:00:00 AM", because hh shows hour 0 as 12.
        return serverFormat().format(new Date(millis));
    }

    /**
     * Turns a date of the web service into its milliseconds as text, the form the database
     * stores. Null when the text is empty or does not parse.
     */
    public static String parseToMillisString(String value) {
        // Because parseDateMillis comes first, text that is already milliseconds passes through
        // unchanged. The -1 failure value becomes null.
        long millis = parseDateMillis(value);
        if (millis == -1) {
            return null;
        }
        return String.valueOf(millis);
    }

    /** The inverse of parseToMillisString for editing: milliseconds back to the service's date text. */
    public static String formatTimestamp(long millis) {
        // For a well-formed service date and an unchanged time zone, formatting the parsed
        // milliseconds gives back the original text, since both directions use serverFormat.
        return serverFormat().format(new Date(millis));
    }

    /** The current time as milliseconds text, the form sync timestamps are stored in. */
    public static String currentTimestamp() {
        // This is wall-clock time, so it moves if the device clock is changed.
        return String.valueOf(System.currentTimeMillis());
    }

    /** A date for display in the user's locale; "" for a missing date (0 or less). */
    public static String formatDate(long millis) {
        // Treating zero and negatives as missing also covers the -1 that parseDateMillis returns
        // for bad text.
        if (millis <= 0) {
            return "";
        }
        // Uses the default locale rather than a context's, and builds a new formatter on each
        // call.
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date(millis));
    }

    /** A section label for a date: the day in the user's short date format. */
    public static String formatDateLabel(Context context, long millis) {
        // Unlike formatDate, this has no missing-date check, so 0 prints the epoch day.
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }

    /** A section label of month and year, for example "March 2020". */
    public static String formatMonthYear(Context context, long millis) {
        // MMMM writes the full month name in the context's configured locale.
        return new SimpleDateFormat("MMMM yyyy", context.getResources().getConfiguration().locale).format(new Date(millis));
    }

    /** Shows an ISO date ("2020-03-15") in the user's date format; other text is returned as it is. */
    public static String formatIsoDate(String isoDate) {
        if (TextUtils.isEmpty(isoDate)) {
            return "";
        }
        try {
            // Parsing is lenient by default, so "2020-13-01" becomes a January 2021 date instead
            // of failing, and text after the date is ignored.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate);
            return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(date);
        } catch (Exception e) {
            // On any parse failure the input is shown exactly as given.
            return isoDate;
        }
    }

    public static boolean isFourDigitYear(String value) {
        // matches needs the whole string to fit, so " 2020" fails while "0000" passes.
        return value != null && value.matches("\\d{4}");
    }

    public static String documentToString(Document document) {
        try {
            // A fresh identity transformer copies the DOM to text unchanged. The declaration is
            // left out, so the result starts at the root element.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // A configuration or transform failure gives null rather than an exception.
            return null;
        }
    }

    /** The largest power of two that keeps the decoded image at least the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // outHeight and outWidth must already hold the image size from a bounds-only decode, as
        // loadScaledBitmap does. For a 2000x1500 image and a 500x500 request, the halves are
        // 1000x750: at size 1 both reach 500, so the size doubles to 2; at size 2, 375 falls
        // short, so the result is 2 and the image decodes at 1000x750.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the requested size keeps a sample size of 1 and is never
        // enlarged.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** Decodes an image file at a sample size fit for the requested size; null if it can't be read. */
    public static Bitmap loadScaledBitmap(String path, int reqWidth, int reqHeight) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills in only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // The flag must be cleared here; while it is set, decodeFile returns no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Encodes a value the app keeps in its own preferences: the text's bytes are XORed with the
     * key's and written as Base64.
     */
    public static String encryptXorBase64(String text, String key) {
        // Null gives null here, while the decrypt method turns empty input into "", so the two
        // directions differ on missing values.
        if (text == null) {
            return null;
        }
        // Using UTF-8 on both sides lets non-ASCII text round-trip exactly.
        byte[] data = xor(text.getBytes(StandardCharsets.UTF_8), key);
        // NO_WRAP writes one line with no newlines, so the result fits a single preference value.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Reads back what encryptXorBase64 wrote; "" when the text is empty or not Base64. */
    public static String decryptXorBase64(String text, String key) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            // XOR undoes itself, so the same xor call with the same key restores the bytes. A
            // different key gives no error, only different text.
            byte[] data = xor(Base64.decode(text, Base64.NO_WRAP), key);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static byte[] xor(byte[] data, String key) {
        // The key must be non-null and non-empty. With zero key bytes, the modulo below throws
        // ArithmeticException for any non-empty data.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats over the data: with a 3-byte key, data bytes 0, 3 and 6 all use key
            // byte 0.
            out[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return out;
    }

    /** The first key whose value equals the given one, or null. */
    public static <K, V> K findKeyByValue(Map<K, V> map, V value) {
        // This is a linear scan. When several keys share the value, which one comes back depends
        // on the map's iteration order.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // A null value matches an entry whose value is null. A null return can mean either no
            // match or a null key.
            if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** Grid columns for the screen width: one per 160 dp, at least two. */
    public static int getGridColumnCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density give dp, with the fraction dropped. At 1080 px and density 3.0
        // that is 360 dp, giving 2 columns; at 1600 px and density 2.0 it is 800 dp, giving 5.
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        // The minimum of two covers screens narrower than 320 dp.
        return Math.max(2, widthDp / 160);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as offline instead of causing an error.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only the default network is checked. Being connected does not prove that any given
        // server answers.
        return info != null && info.isConnected();
    }

    /** Removes accents ("Amélie" becomes "Amelie"); null stays null. */
    public static String stripAccents(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits accented letters into a base letter plus combining marks, which the pattern
        // deletes. Letters with no decomposition, such as "ø", stay as they are.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /** A title as used for grouping: accents removed and trimmed; "" for null. */
    public static String normalizeTitle(String title) {
        if (title == null) {
            return "";
        }
        // Only the outer whitespace is trimmed and case is kept, so "Amélie " and "amelie" still
        // group apart.
        return stripAccents(title).trim();
    }

    /** Whether the two views' rectangles on screen intersect. */
    public static boolean viewsOverlap(View first, View second) {
        // One array serves both views, so the first rectangle must be built before the second call
        // overwrites it.
        int[] location = new int[2];
        first.getLocationOnScreen(location);
        // Screen coordinates let views in different parents be compared. Rect.intersects is false
        // for rectangles that only touch at an edge.
        Rect firstRect = new Rect(location[0], location[1], location[0] + first.getWidth(), location[1] + first.getHeight());
        second.getLocationOnScreen(location);
        Rect secondRect = new Rect(location[0], location[1], location[0] + second.getWidth(), location[1] + second.getHeight());
        return Rect.intersects(firstRect, secondRect);
    }
}
