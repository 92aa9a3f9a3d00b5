/*
 * Builds Android color filters from brightness, contrast, saturation and hue settings. Each apply
 * method clamps its input and returns unchanged when the clamped value is 0. Otherwise it
 * post-concatenates a matrix onto the given ColorMatrix, so its effect runs after whatever that
 * matrix already does. createFilter chains the apply methods in a fixed order and wraps the
 * result.
 */
package app.image.filter;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilters {
    /**
     * applyContrast reads this table at the clamped positive contrast value, so it needs 101
     * entries, for indices 0 through 100.
     */
    private static double[] curveTable = { // A table for nonlinear curve for color contrast algorithm..
            0.0, 0.01, 0.02, 0.04, 0.05, 0.06, 0.07, 0.08, 0.1, 0.11,
            0.12, 0.14, 0.15, 0.16, 0.17, 0.18, 0.2, 0.21, 0.22, 0.24,
            0.25, 0.27, 0.28, 0.3, 0.32, 0.34, 0.36, 0.38, 0.4, 0.42,
            0.44, 0.46, 0.48, 0.5, 0.53, 0.56, 0.59, 0.62, 0.65, 0.68,
            0.71, 0.74, 0.77, 0.8, 0.83, 0.86, 0.89, 0.92, 0.95, 0.98,
            1.0, 1.06, 1.12, 1.18, 1.24, 1.3, 1.36, 1.42, 1.48, 1.54,
            1.60, 1.66, 1.72, 1.78, 1.84, 1.90, 1.96, 2.0, 2.12, 2.25,
            2.37, 2.50, 2.62, 2.75, 2.87, 3.0, 3.2, 3.4, 3.6, 3.8,
            4.0, 4.3, 4.7, 4.9, 5.0, 5.5, 6.0, 6.5, 6.8, 7.0,
            7.3, 7.5, 7.8, 8.0, 8.4, 8.7, 9.0, 9.4, 9.6, 9.8,
            10.0
    };


    public static void applyBrightness(ColorMatrix src, float brightness) {
        float value = brightness;
        // The value is clamped to ±100 and added to R, G and B as an offset on the 0–255 scale, so
        // 150 becomes 100.
        value = clamp(value, 100);

        if (value == 0) {
            return;
        }
        float[] m = new float[]{
                1, 0, 0, 0, value,
                0, 1, 0, 0, value,
                0, 0, 1, 0, value,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };

        src.postConcat(new ColorMatrix(m));
    }

    public static void applyHue(ColorMatrix src, float hueValue) {
        float value = hueValue;
        // Degrees are clamped to ±180 and converted to radians, so 90 becomes about 1.571.
        value = clamp(value, 180) / 180f * (float) Math.PI;

        if (value == 0) {
            return;
        }
        ColorMatrix cm = new ColorMatrix();
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        float[] mat1 = new float[]
                {
                        lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * 0.143f, lumG + cosVal * (1 - lumG) + sinVal * 0.140f, lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * lumG, lumB + cosVal * (1 - lumB) + sinVal * lumB, 0, 0,
                        0f, 0f, 0f, 1f, 0f,
                        0f, 0f, 0f, 0f, 1f};
        cm.set(mat1);
        src.postConcat(cm);
    }

    public static void applySaturation(ColorMatrix src, float saturationValue) {
        float value = saturationValue;
        value = clamp(value, 100);

        if (value == 0) {
            return;
        }

        ColorMatrix cm = new ColorMatrix();
        // Positive values raise the gain three times faster than negative ones lower it. 20 gives
        // 1.6, while -100 gives 0, which makes every row identical and the output gray.
        float x = 1 + ((value > 0) ? 3 * value / 100 : value / 100);
        float lumR = 0.3086f;
        float lumG = 0.6094f;
        float lumB = 0.082f;
        float[] mat1 = new float[]{
                lumR * (1 - x) + x, lumG * (1 - x), lumB * (1 - x), 0, 0,
                lumR * (1 - x), lumG * (1 - x) + x, lumB * (1 - x), 0, 0,
                lumR * (1 - x), lumG * (1 - x), lumB * (1 - x) + x, 0, 0,
                0, 0, 0, 1f, 0,
                0, 0, 0, 0, 1f};
        cm.set(mat1);
        src.postConcat(cm);
    }


    public static void applyContrast(ColorMatrix src, int colorValue) {
        int value = colorValue;
        value = (int) clamp(value, 100);

        if (value == 0) {
            return;
        }

        float localHue = 0;

        // Negative contrast maps linearly: -50 gives 63.5, so channels are multiplied by 0.5.
        // Positive contrast reads the table value t and gives a multiplier of 1 + t.
        if (value < 0) {
            localHue = (float) value / 100 * 127 + 127;
        } else {
            float mod = value % 1;
            if (mod == 0) {
                localHue = (float) curveTable[value];
            } else //Take an average.
            {
                localHue = (float) curveTable[(int) value] * (1 - mod) +
                        (float) curveTable[(int) (value + 1)] * (mod);
            }
            localHue = localHue * 127 + 127;
        }
        // Each channel is multiplied by localHue/127 and offset by 0.5 × (127 − localHue); at -50
        // that offset is 31.75.
        float[] mat1 = new float[]{
                localHue / 127, 0, 0, 0, 0.5f * (127 - localHue),
                0, localHue / 127, 0, 0, 0.5f * (127 - localHue),
                0, 0, localHue / 127, 0, 0.5f * (127 - localHue),
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1};

        ColorMatrix cm = new ColorMatrix();
        cm.set(mat1);
        src.postConcat(cm);
    }

    /**
     * Limits input to the range from -factor to factor; factor is expected to be positive.
     */
    protected static float clamp(float input, float factor) {
        return Math.min(factor, Math.max((float) -factor, input));
    }

    public static ColorFilter createFilter(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();

        // Order matters because matrix products do not commute: hue runs first, then contrast,
        // then brightness, and saturation last.
        applyHue(cm, hue);
        applyContrast(cm, contrast);
        applyBrightness(cm, (float) brightness);
        applySaturation(cm, (float) saturation);

        return (ColorFilter) new ColorMatrixColorFilter(cm);
    }
}
