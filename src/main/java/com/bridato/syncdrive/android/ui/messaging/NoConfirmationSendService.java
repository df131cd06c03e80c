/*
 * Handles respond-via-message requests in the background by sending the intent's text as an SMS to
 * the recipients named in its data URI, with no UI. Each request is checked for action, extras,
 * recipients and text in turn, and is dropped with a debug log at the first check that fails.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Service that sends messages without confirmation
 */
public class NoConfirmationSendService extends IntentService {

    public NoConfirmationSendService() {
        super(NoConfirmationSendService.class.getName());

        // Redeliver the intent if the process is killed before it has been handled.
        setIntentRedelivery(true);
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("NoConfirmationSendService", "NoConfirmationSendService onHandleIntent");

        String action = intent.getAction();
        if (!"android.intent.action.RESPOND_VIA_MESSAGE".equals(action)) {
            Log.d("NoConfirmationSendService", "NoConfirmationSendService onHandleIntent wrong action: " + action);
            return;
        }

        // Get message and destination from the intent
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d("NoConfirmationSendService", "Called to send SMS but no extras");
            return;
        }

        String message = extras.getString(Intent.EXTRA_TEXT);
        Uri uri = intent.getData();
        // Recipients are the scheme-specific part of the data URI, cut at any '?' query; for
        // example, a;b?body=hi leaves a;b.
        String recipients = uri.getSchemeSpecificPart();
        int separatorPos = recipients.indexOf('?');
        if (-1 != separatorPos) {
            recipients = recipients.substring(0, separatorPos);
        }

        if (TextUtils.isEmpty(recipients)) {
            Log.d("NoConfirmationSendService", "Recipient(s) cannot be empty");
            return;
        }
        if (TextUtils.isEmpty(message)) {
            Log.d("NoConfirmationSendService", "Message cannot be empty");
            return;
        }

        // Multiple recipients are separated by semicolons, giving one destination per entry.
        String[] dests = TextUtils.split(recipients, ";");

        SmsMessageSender smsMessageSender = new SmsMessageSender(this, dests, message, 0L);
        try {
            // Send failures are logged and not rethrown, so onHandleIntent still returns normally.
            smsMessageSender.sendMessage(0L);
        } catch (Exception e) {
            Log.e("NoConfirmationSendService", "Failed to send SMS message, threadId=" + 0L, e);
        }
    }

}
