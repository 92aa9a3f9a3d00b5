/*
 * Turns each incoming Firebase message that carries a notification payload into a local system
 * notification with its title, its body and the app icon. Every message posts under the same fixed
 * id, so a newer one replaces the previous notification instead of stacking.
 */
package dk.alvelor.mymovies2forandroidlib.fcm;

import android.app.Notification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.alvelor.mymoviesforandroidfree.R;

import org.jetbrains.annotations.Nullable;

public final class PushNotificationsService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@Nullable RemoteMessage remoteMessage) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            // A data-only message has no notification part, so getNotification() returns null
            // here; that exception, like one from a null message, is caught and only printed.
            builder.setContentText(remoteMessage.getNotification().getBody());
            builder.setContentTitle((CharSequence) remoteMessage.getNotification().getTitle());
            builder.setSmallIcon(R.drawable.icon);
            Notification notification = builder.build();

            NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
            nm.notify(1100220033, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
