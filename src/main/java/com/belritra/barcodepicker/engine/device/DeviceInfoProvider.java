/*
 * Picks, among all enabled providers, the cached location with the newest timestamp. Nothing here
 * asks for a fresh reading, so the result may be old.
 */
package com.belritra.barcodepicker.engine.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads device facts for the engine: the last known location.
 */
public class DeviceInfoProvider {

    private static DeviceInfoProvider instance = null;

    /**
     * synchronized so threads racing on the first call share one instance.
     */
    public static synchronized DeviceInfoProvider getInstance() {
        if (instance == null) {
            instance = new DeviceInfoProvider();
        }
        return instance;
    }

    /**
     * The newest last known location of any provider, or null without location permission or
     * without a fix.
     */
    public Location getLocation(Context context) {
        // Either coarse or fine permission is enough; only when both are missing does it stop
        // before reaching LocationManager.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Providers with no cached location give null and are skipped; on equal times the
                // earlier provider is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
