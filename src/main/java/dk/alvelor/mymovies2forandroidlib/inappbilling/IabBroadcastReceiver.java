/*
 * Passes each received broadcast on to its listener's receivedBroadcast, ignoring the intent's
 * contents; with no listener set, it does nothing.
 */
package dk.alvelor.mymovies2forandroidlib.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for the events about In-App Billing calls
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    private IabBroadcastListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
