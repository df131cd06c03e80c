/*
 * Sends the text through SmsManager without leaving the app, one message per recipient. Each
 * message gets a fresh uid from a process-wide counter and two one-shot PendingIntents, for the
 * sent and delivered results, which carry the recipient and uid back to the receivers built on
 * SmsResultBroadcastReceiver. The constructor throws below API level DONUT.
 */
package com.altarel.IMP.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.AppContext;

public class SmsManagerSender extends SmsSender {

    /**
     * send() takes the delivered action from this per-instance filter, while the sent action comes
     * from a fresh sendIntentFilter() on each use.
     */
    public IntentFilter deliveredFilter;

    private static int lastMessageUid;
    
    public SmsManagerSender(MediaEntity media) {
        super(media);
        deliveredFilter = deliveredFilterFactory();
        checkSdkVersion();
    }
    
    public static IntentFilter sendIntentFilter() {
        return new IntentFilter("smsmanagersender.sms.send.intent");
    }
    
    public static IntentFilter deliveredFilterFactory() {
        return new IntentFilter("smsmanagersender.sms.delivered.intent");
    }
    
    @Override
    public void send() {
        // Does nothing when there is no text or SEND_SMS is missing. Each recipient gets a
        // separate message; its send and delivery results come back as broadcasts of
        // sendIntentFilter() and deliveredFilterFactory(), carrying the recipient and a uid.
        if (messageText != null && !messageText.isEmpty() && !AppContext.getInstance().isPermissionMissing(android.Manifest.permission.SEND_SMS)) {
            final SmsManager smsManager = SmsManager.getDefault();
            
            // An empty recipient list sends nothing.
            for (final String recipient : recipients) {
                final int uid = nextMessageUid();
                smsManager.sendTextMessage(recipient, null, messageText,
                        resultIntent(sendIntentFilter().getAction(0), recipient, uid),
                        resultIntent(deliveredFilter.getAction(0), recipient, uid));
            }
        }
    }

    /**
     * Synchronized because the counter is static and shared by all senders; after
     * Integer.MAX_VALUE it wraps to 1, so 0 and negatives are never handed out.
     */
    private static synchronized int nextMessageUid() {
        // 0 means "no uid" to the receivers.
        lastMessageUid = lastMessageUid == Integer.MAX_VALUE ? 1 : lastMessageUid + 1;
        return lastMessageUid;
    }

    private PendingIntent resultIntent(String action, String recipient, int uid) {
        final Context appContext = AppContext.getInstance().getApplicationContext();
        final Intent intent = new Intent(action);
        // Restricting the intent to this package keeps the broadcast inside the app.
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("smsmanagersender.sms.intent.recipient.key", recipient);
        intent.putExtra("smsmanagersender.sms.intent.messageuid.key", uid);
        // The uid doubles as request code, so each message gets its own PendingIntent;
        // PendingIntent matching ignores extras, so a shared code would return an earlier intent
        // with the old recipient and uid.
        return PendingIntent.getBroadcast(appContext, uid, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    private void checkSdkVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
            throw new UnsupportedOperationException("Not supported with this Android version. " +
                    "Android API >= 4 is required");
        }
    }
}
