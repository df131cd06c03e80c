package com.bridato.syncdrive.android.ui.nab.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.torsavio.android.wsgModel.AccountEligibility;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bridato.syncdrive.android.model.application.InjectedIntentService;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.minonia.android.util.Log;

import javax.inject.Inject;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver. Every path must call
 * completeWakefulIntent so the receiver's wake lock is released.
 */
public class GcmIntentService extends InjectedIntentService {

    private static final String TAG = GcmIntentService.class.getSimpleName();

    @Inject
    Log mLog;

    @Inject
    JsonStore jsonStore;

    @Inject
    EligibilityUtils eligibilityUtils;

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only MESSAGE_TYPE_MESSAGE gets past the filter below. The send-error and deleted checks
        // are already covered by the final test.
        String messageType = gcm.getMessageType(intent);
        /*
         * Filter messages based on message type: ignore any message type
         * other than gcm.
         */
        if (extras.isEmpty() || "send_error".equals(messageType) // have
																	// errors
																	// been
																	// sent?
                || GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType) // message
                                                                              // deleted
                || !GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }
		String feature = extras.getString("feature");
		// Only the "vzwselects" feature with eligible parsing as true (case-insensitive "true")
		// starts a re-check. A missing or other value parses as false.
		if (feature != null && "vzwselects".equals(feature)) {
			if (Boolean.parseBoolean(extras.getString("eligible"))) {
				wakeServiceForDeviceEligibilityCheck();
			}
		}
        
        mLog.d(TAG, "Received: " + extras);

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

	private void wakeServiceForDeviceEligibilityCheck() {
        // update tier flag before re-checking eligibility
        AccountEligibility accoutEligibility = jsonStore
                .getObject("account_eligibility",
                        AccountEligibility.class);
        // The tier is saved to the store before checkEligibility runs; a first push, before
        // any record is stored, creates none (as EligibilityUtils.updateEligibilityStatus).
        if (accoutEligibility != null) {
            accoutEligibility.setTier("1");
            jsonStore.putObject("account_eligibility",
                    accoutEligibility);
        }
        
        eligibilityUtils.checkEligibility(getApplicationContext(), false, -1);
	}
}
