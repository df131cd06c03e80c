/* Stand-in for Google Play services GCM (play-services-gcm is not served by the registry): tells a push intent's kind. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * The kind of a push the device's push service delivered: its "message_type" extra, a plain
 * message ("gcm") when it has none.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** null for an intent that is no push (not the RECEIVE action). */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
