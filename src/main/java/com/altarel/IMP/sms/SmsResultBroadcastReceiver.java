/*
 * Base for the sent and delivered receivers: each receiver object owns one SmsResultHolder that
 * subclasses fill and post. It also reads the recipient and uid extras that SmsManagerSender puts
 * on its result intents.
 */
package com.altarel.IMP.sms;

import android.content.BroadcastReceiver;
import android.content.Intent;

public abstract class SmsResultBroadcastReceiver extends BroadcastReceiver  {
    
    /**
     * Created once per receiver object; a field not set by a broadcast keeps any value from an
     * earlier one.
     */
    private SmsResultHolder resultHolder;
    
    public SmsResultBroadcastReceiver() {
        resultHolder = new SmsResultHolder();
    }
    
    protected void setMessage(String message) {
        this.resultHolder.setMessage(message);
    }
    
    protected void setMessageUid(int uid) {
        this.resultHolder.setMessageUid(uid);
    }
    
    protected void setResult(SendingResult sendingResult) {
        this.resultHolder.setResult(sendingResult);
    }
    
    protected static String getRecipient(Intent intent) {
        if (intent.hasExtra("smsmanagersender.sms.intent.recipient.key")) {
            return intent.getStringExtra("smsmanagersender.sms.intent.recipient.key");
        }
        
        return null;
    }
    
    /**
     * Returns 0 when the extra is missing, and callers treat 0 as no uid.
     */
    protected static int getMessageUid(Intent intent) {
        if (intent.hasExtra("smsmanagersender.sms.intent.messageuid.key")) {
            return intent.getIntExtra("smsmanagersender.sms.intent.messageuid.key", 0);
        }
        
        return 0;
    }
    
    protected SmsResultHolder getResultHolder() {
        return resultHolder;
    }

    public enum SendingResult {
        SMS_SENT_OK,
        SMS_DELIVERED_OK,
        SMS_DELIVERY_CANCELLED, 
        SMS_ERROR_GENERIC_FAILURE,
        MS_ERROR_NO_SERVICE,
        SMS_ERROR_NULL_PDU,
        SMS_ERROR_RADIO_OFF
    }
    
}
