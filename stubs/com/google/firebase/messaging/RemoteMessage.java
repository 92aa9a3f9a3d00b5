// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served by Maven
// Central): only the members the app calls. No push service is reachable here; a message reaches the
// service as the real SDK hands it over, as an intent com.google.android.c2dm.intent.RECEIVE whose
// extras are the message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    /** The message's data: every extra that is not one of the service's own keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification part (keys gcm.notification.*), or null when the message has none. */
    public Notification getNotification() {
        if (notification == null && (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body"))) {
            notification = new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
        }
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
