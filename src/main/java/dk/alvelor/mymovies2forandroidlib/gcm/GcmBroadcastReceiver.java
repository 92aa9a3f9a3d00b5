/*
 * Hands each incoming GCM intent to GcmIntentService in this app's package and keeps the device
 * awake while the service works. startWakefulService tags the forwarded intent with a fresh
 * positive id and starts the service. Only when the service starts does it take a 60-second
 * partial wake lock and store it under that id in a static map. The service later passes the same
 * intent to completeWakefulIntent, which reads the id back, releases that lock and drops it from
 * the map. The map and the id counter are shared by both static methods and are touched only under
 * the map's monitor.
 */
package dk.alvelor.mymovies2forandroidlib.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM messages and hands each to GcmIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Extra that carries the lock id; ids are never 0, so an intent without it (read as 0) is
     * recognised as not started here.
     */
    private static final String EXTRA_WAKE_LOCK_ID = "dk.alvelor.mymovies2forandroidlib.gcm.wakelockid";
    /**
     * Maps each issued id to its wake lock; entries are removed only in completeWakefulIntent.
     */
    private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<>();
    /**
     * Next id to issue, kept in the range 1 to Integer.MAX_VALUE.
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copies the GCM intent, keeping its action and extras, and points it at GcmIntentService
        // in this app's package.
        Intent service = new Intent(intent).setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
        startWakefulService(context, service);
        // Result codes apply only to ordered broadcasts; RESULT_OK tells the sender the message
        // was taken.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }

    private static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (activeWakeLocks) {
            int id = nextId;
            nextId++;
            // After Integer.MAX_VALUE the increment overflows to a negative value, so the counter
            // restarts at 1 and never yields 0 or a negative id.
            if (nextId <= 0) {
                nextId = 1;
            }
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            // startService returns null when no service was found; then no lock is taken and the
            // id simply goes unused.
            ComponentName component = context.startService(intent);
            if (component == null) {
                return null;
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mymovies:gcm:" + component.flattenToShortString());
            // Not reference counted, so the single release in completeWakefulIntent frees it no
            // matter how the lock was acquired.
            wakeLock.setReferenceCounted(false);
            // The 60 000 ms timeout lets the lock lapse by itself if the service never reports
            // completion.
            wakeLock.acquire(60 * 1000);
            activeWakeLocks.put(id, wakeLock);
            return component;
        }
    }

    /**
     * Releases the wake lock taken when the intent was handed to the service; false when the intent
     * came some other way or its lock is already gone.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        // Intents that never passed through startWakefulService lack the extra and read as 0.
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (activeWakeLocks) {
            PowerManager.WakeLock wakeLock = activeWakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                activeWakeLocks.remove(id);
                return true;
            }
            return false;
        }
    }
}
