// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served by Maven
// Central): only the members the app calls. No push service is reachable here; a message reaches the
// service as the real SDK hands it over, as an intent com.google.android.c2dm.intent.RECEIVE whose
// extras are the message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_RECEIVE.equals(intent.getAction())) {
                // This runs on the main thread, while the SDK calls onMessageReceived on a
                // background thread.
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
