package com.altarel.IMP.sms;

import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.AppContext;

/**
 * Sends directly through SmsManager, which needs the SEND_SMS permission.
 */
public class SmsManagerSender extends SmsSender {

    public IntentFilter deliveredFilter;
    
    public SmsManagerSender(MediaEntity media) {
        super(media);
        deliveredFilter = deliveredFilterFactory();
        // Throws UnsupportedOperationException below API 4, so construction fails there.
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
        // separate message, with no sent or delivery PendingIntents passed.
        if (messageText != null && !messageText.isEmpty() && !AppContext.getInstance().isPermissionMissing(android.Manifest.permission.SEND_SMS)) {
            final SmsManager smsManager = SmsManager.getDefault();
            
            for (final String recipient : recipients) {
                smsManager.sendTextMessage(recipient, null, messageText, null, null);
            }
        }
    }
    
    private void checkSdkVersion() {
        if (Build.VERSION.SDK_INT < 4) {
            throw new UnsupportedOperationException("Not supported with this Android version. " +
                    "Android API >= 4 is required");
        }
    }
}
