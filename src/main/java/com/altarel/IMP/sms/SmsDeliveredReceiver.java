/*
 * Turns a delivery-report broadcast into a SendingResult and posts it as the message_delivered
 * notification with Home.class, together with the recipient read from the intent.
 */
package com.altarel.IMP.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.altarel.IMP.ui.application.Home;
import com.altarel.util.NotificationCenter;

/**
 * Receives the delivery report of a sent SMS and posts the result.
 */
public class SmsDeliveredReceiver extends SmsResultBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a non-empty recipient extra replaces the holder's message; this receiver does not
        // read the message uid.
        if (intent != null) {
            final String recipient = getRecipient(intent);
            
            if (recipient != null && !recipient.isEmpty()) {
                setMessage(recipient);
            }
        }
        
        // Determine result and post it to Home
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                setResult(SendingResult.SMS_DELIVERED_OK);
                NotificationCenter.getInstance().postNotification("activity.sms_api.message_delivered", getResultHolder(), Home.class);
                break;
                
            case Activity.RESULT_CANCELED:
                setResult(SendingResult.SMS_DELIVERY_CANCELLED);
                NotificationCenter.getInstance().postNotification("activity.sms_api.message_delivered", getResultHolder(), Home.class);
                break;
                
            // Any code other than RESULT_OK and RESULT_CANCELED, SmsManager error codes included,
            // is reported as a generic failure.
            default:
                setResult(SendingResult.SMS_ERROR_GENERIC_FAILURE);
                NotificationCenter.getInstance().postNotification("activity.sms_api.message_delivered", getResultHolder(), Home.class);
                break;
        }
    }
}
