/*
 * Handles the sent-result broadcast for one SMS in two independent steps. When the intent carries
 * a message uid, the outcome goes to SmsMessagingResultHandler as sent or failed for that uid and
 * recipient. Then, uid or not, the result code is mapped to a SendingResult and posted as the
 * message_sent notification with Home.class.
 */
package com.altarel.IMP.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.altarel.IMP.ui.action.share.publicshare.SmsMessagingResultHandler;
import com.altarel.IMP.ui.application.Home;
import com.altarel.util.NotificationCenter;

/**
 * Receives the send result of an SMS and posts it.
 */
public class SmsSentReceiver extends SmsResultBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once up front because both steps below branch on it.
        final int resultCode = getResultCode();
        
        if (intent != null) {
            final String recipient = getRecipient(intent);
            
            if (recipient != null && !recipient.isEmpty()) {
                setMessage(recipient);
            }
            
            final int messageUid = getMessageUid(intent);
            
            // A uid of 0 marks a missing uid, and such broadcasts skip the handler and only post
            // the notification.
            if (messageUid != 0) {
                setMessageUid(messageUid);
                
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // recipient may be null here when the intent had no recipient extra.
                        SmsMessagingResultHandler.getInstance().onMessageSent(messageUid, recipient);
                        break;
                    // Every code other than RESULT_OK, listed or not, counts as a failure for the
                    // handler.
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        SmsMessagingResultHandler.getInstance().onMessageFailed(messageUid, recipient);
                        break;
                    default:
                        SmsMessagingResultHandler.getInstance().onMessageFailed(messageUid, recipient);
                        break;
                }
            }
        }

        
        // Determine result and post it to Home
        switch (resultCode) {
            case Activity.RESULT_OK:
                setResult(SendingResult.SMS_SENT_OK);
                NotificationCenter.getInstance().postNotification("activity.sms_api.message_sent", getResultHolder(), Home.class);
                break;
                
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                setResult(SendingResult.SMS_ERROR_GENERIC_FAILURE);
                NotificationCenter.getInstance().postNotification("activity.sms_api.message_sent", getResultHolder(), Home.class);
                break;
                
            // Unlike the handler step, each SmsManager error keeps its own SendingResult;
            // RESULT_ERROR_NO_SERVICE maps to MS_ERROR_NO_SERVICE.
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                setResult(SendingResult.MS_ERROR_NO_SERVICE);
                NotificationCenter.getInstance().postNotification("activity.sms_api.message_sent", getResultHolder(), Home.class);
                break;
                
            case SmsManager.RESULT_ERROR_NULL_PDU:
                setResult(SendingResult.SMS_ERROR_NULL_PDU);
                NotificationCenter.getInstance().postNotification("activity.sms_api.message_sent", getResultHolder(), Home.class);
                break;
                
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                setResult(SendingResult.SMS_ERROR_RADIO_OFF);
                NotificationCenter.getInstance().postNotification("activity.sms_api.message_sent", getResultHolder(), Home.class);
                break;
                
            // Unknown codes fall back to SMS_ERROR_GENERIC_FAILURE.
            default:
                setResult(SendingResult.SMS_ERROR_GENERIC_FAILURE);
                NotificationCenter.getInstance().postNotification("activity.sms_api.message_sent", getResultHolder(), Home.class);
                break;
        }
    }
}
