// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm, not served by Maven
// Central): only the members the app calls. A message reaches the app as the real service hands it
// over, as an intent com.google.android.c2dm.intent.RECEIVE whose extras are the message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_SEND_EVENT = "send_event";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** The type of a received message: its message_type extra, "gcm" for a plain message, null for other intents. */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
