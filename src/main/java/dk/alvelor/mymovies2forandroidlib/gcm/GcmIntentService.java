/*
 * Handles incoming cloud messages on IntentService's worker thread. For a non-empty intent whose
 * message type is "gcm", it posts a notification showing the "message" extra and logs the extras.
 * Tapping the notification opens the splash screen. Each call ends by handing the intent to
 * GcmBroadcastReceiver.completeWakefulIntent, whether or not a notification was shown.
 */
package dk.alvelor.mymovies2forandroidlib.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dk.alvelor.mymovies2forandroidlib.gui.SplashScreenActivity;
import dk.alvelor.mymoviesforandroidfree.R;

public class GcmIntentService extends IntentService {
    /**
     * Every message uses the same id, so a new notification replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(this);
        String messageType = googleCloudMessaging.getMessageType(intent);
        if (!extras.isEmpty()) {
            if ("gcm".equals(messageType)) {
                String message = extras.getString("message");
                showNotification(message);
                Log.i("My Movies GCM", "Received: " + extras.toString());
            }
        }
        // Reached on every path through the method, including empty or non-"gcm" messages.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String message) {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashScreenActivity.class), 0);
        // BigTextStyle shows the whole message when the notification is expanded; the content text
        // is the collapsed single line.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_gcm).setContentTitle("My Movies Notification").setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message).setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
