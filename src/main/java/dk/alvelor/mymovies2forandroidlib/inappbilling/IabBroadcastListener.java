/*
 * A callback that carries no data about the broadcast it signals.
 */
package dk.alvelor.mymovies2forandroidlib.inappbilling;

/**
 * Told by IabBroadcastReceiver when an In-App Billing broadcast arrives.
 */
public interface IabBroadcastListener {
    void receivedBroadcast();
}
