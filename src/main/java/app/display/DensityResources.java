/*
 * Looks up a resource id by name, first trying a density-specific variant such as name_hdpi and
 * then falling back to the plain name. The suffix comes from the display density, and that density
 * is read only when the context is an Activity.
 */
package app.display;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Uses resource checking to determine the correct resource to load, including density variations.
 */
public class DensityResources {
    public static int getResourceId(Context context, String resourceName, String type) {
        // getIdentifier returns 0 when no resource matches, so an unmatched suffixed name falls
        // through to the plain lookup. For example, "logo" on a low-density Activity tries
        // "logo_ldpi" first.
        int resourceId = context.getResources().getIdentifier(
                resourceName + getDensitySuffix(context), type, context.getPackageName());
        if (resourceId > 0) {
            return resourceId;
        }
        return context.getResources().getIdentifier(resourceName, type,
                context.getPackageName());
    }
    
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    private static String getDensitySuffix(Context context) {
        String densitySuffix = "";
        DisplayMetrics metrics = new DisplayMetrics();
        // Any other density, and any context that is not an Activity, leaves the suffix empty.
        if (context instanceof Activity) {
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int density = metrics.densityDpi;
            if (density == DisplayMetrics.DENSITY_LOW) {
                densitySuffix = "_ldpi";
            } else if (density == DisplayMetrics.DENSITY_MEDIUM || density == DisplayMetrics
                    .DENSITY_MEDIUM) {
                densitySuffix = "_mdpi";
            } else if (density == DisplayMetrics.DENSITY_HIGH || density == DisplayMetrics
                    .DENSITY_TV) {
                densitySuffix = "_hdpi";
            }
        }
        return densitySuffix;
    }
}
