/*
 * Mutable carrier for one SMS result, holding the recipient, the message uid and the outcome,
 * filled by the receivers and posted as notification payload.
 */
package com.altarel.IMP.sms;

public class SmsResultHolder {
    private String message;
    private int messageUid;
    private SmsResultBroadcastReceiver.SendingResult sendingResult;
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setMessageUid(int uid) {
        this.messageUid = uid;
    }
    
    public void setResult(SmsResultBroadcastReceiver.SendingResult sendingResult) {
        this.sendingResult = sendingResult;
    }
}
