/*
 * Converts dp to pixels and derives rotation and orientation values from the default display's
 * rotation and the current configuration. getOrientation turns the configured orientation into the
 * orientation the unrotated device has. getRotationDegrees combines that with the display rotation
 * into a degree value, which isPortrait then tests.
 */
package app.display;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Some utilities for screen Orientation
 */
public class ScreenUtils {
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.5 gives
        // 15.5, so 15 px, and 3 dp gives 5.0, so 5 px.
        return (int) (((float)dp * displayMetrics.density) + 0.5f);
    }
    @SuppressWarnings("DuplicatedCode")
    public static int getRotationDegrees(Context context) {
        // 90 is returned for a null context or for a rotation outside the four Surface constants.
        int degrees = 90;
        if (null != context) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int orientation = getOrientation(context);
            switch (display.getRotation()) {
                // Example: on a device that is portrait at rotation 0, ROTATION_0 gives 90 and
                // ROTATION_90 gives 0. On one that is landscape there, ROTATION_0 gives 0 and
                // ROTATION_90 gives 270.
                case Surface.ROTATION_0:
                    degrees = ((orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 90);
                    break;
                case Surface.ROTATION_90:
                    degrees = ((orientation == Configuration.ORIENTATION_LANDSCAPE) ? 270 : 0);
                    break;
                case Surface.ROTATION_180:
                    degrees = ((orientation == Configuration.ORIENTATION_LANDSCAPE) ? 180 : 270);
                    break;
                case Surface.ROTATION_270:
                    degrees = ((orientation == Configuration.ORIENTATION_LANDSCAPE) ? 90 : 180);
                    break;
            }

        }
        return degrees;
    }
    
    public static Point getScreenSize(Context context) {
        // The context must not be null, since it is used without a check.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return new Point(display.getWidth(), display.getHeight());
    }
    
    public static boolean isPortrait(Context context) {
        boolean isPortrait = true;
        if (null != context) {
            int degrees = getRotationDegrees(context);
            // Only 90 and 270 from getRotationDegrees count as portrait; a null context also counts
            // as portrait.
            isPortrait = (degrees == 90 || degrees == 270);
        }
        return isPortrait;
    }
    
    @SuppressWarnings("DuplicatedCode")
    public static int getOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Configuration config = context.getResources().getConfiguration();
        final int orientation = windowManager.getDefaultDisplay().getRotation();
        switch (orientation) {

            // At a quarter turn the configured orientation is swapped, so the result describes the
            // unrotated device.
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    return Configuration.ORIENTATION_LANDSCAPE;
                } else {
                    return Configuration.ORIENTATION_PORTRAIT;
                }

            case Surface.ROTATION_180:
            case Surface.ROTATION_0:
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return Configuration.ORIENTATION_LANDSCAPE;
                } else {
                    return Configuration.ORIENTATION_PORTRAIT;
                }
        }

        // Reached only for a rotation value outside the four handled constants.
        return Configuration.ORIENTATION_PORTRAIT;
    }

}
