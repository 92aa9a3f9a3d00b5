/*
 * Blurs a mutable ARGB_8888 copy rather than the source by running a sliding-window box blur three
 * times. Each pass is horizontal into a scratch array, then vertical back. All four channels,
 * alpha included, are averaged independently.
 */
package app.util;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with three passes of a box blur (close to a Gaussian blur) of the given radius.
 */
public final class BitmapBlur {

    private BitmapBlur() {
    }

    public static Bitmap blurBitmap(Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The passes ping-pong between pixels and buffer, so after each vertical half the result
        // is back in pixels, ready for setPixels.
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * in and out must be different arrays: the window still reads input pixels after their output
     * slots are written.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            // Primes the window with the positions 0..radius that exist in the line; count tracks
            // them, so edges average fewer pixels instead of padding.
            int a = 0, r = 0, g = 0, b = 0, count = 0;
            for (int i = -radius; i <= radius; i++) {
                if (i >= 0 && i < length) {
                    int p = in[index(line, i, width, horizontal)];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                // Slides the window: position i-radius leaves and i+radius+1 enters, so each
                // output costs the same at any radius. Radius 2 at i = 0 averages 0..2 (count 3),
                // and the slide leaves 0..3 for i = 1.
                int leaving = i - radius;
                if (leaving >= 0) {
                    int p = in[index(line, leaving, width, horizontal)];
                    a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                    count--;
                }
                int entering = i + radius + 1;
                if (entering < length) {
                    int p = in[index(line, entering, width, horizontal)];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
