/*
 * Checks incoming SMS data for a message body carrying one of several known markers. A body
 * containing the PIN marker is rebroadcast under a custom action, with the body in the
 * "parameters" extra. Any other matching body aborts the ordered broadcast. It then goes to the
 * sync manager as an SMS event, but only if contacts sync is enabled and the cloud app is
 * provisioned. Intents with no matching body are only logged.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsg.Params;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import java.util.HashMap;

import javax.inject.Inject;

/**
 * Filters incoming SMS for //F1 or SAS messages, processes SAS SMS and
 * broadcasts the custom intent for PIN SMS.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver implements Params {

	private static final String LOG_TAG = SmsBroadcastReceiver.class
			.getSimpleName();

	private static final String SMS_TEMPLATE_PREFIX    = "//F1";
	private static final String SMS_TYPE_SAS = "TYPE=SAS";
	private static final String SMS_TYPE_PIN = "CL=PIN";
	
	private static final String CUSTOM_INTENT = "sncr.intent.action.DIRECTED_SMS_RECEIVED";
	private static final String MSG_PARAMETERS = "parameters";
	private static final String SMS_TEMPLATE_PREFIX2 = "CL=";
	private static final String SMS_PREFIX_VZWCH = "//VZWCH-ADS";

	@Inject
	ISyncManager syncManager;
	@Inject
	Log log;

	@Override
	public void onReceive(Context context, Intent intent) {
		((Injector) context.getApplicationContext()).inject(this);
		
		String sasSms = getSasSms(intent.getExtras());
		if (sasSms != null) {
			log.info(LOG_TAG, "SmsBroadcastReceiver , SSO sms received");
		}
		if (sasSms != null) {
			// The PIN check runs on the whole body, so "CL=PIN" anywhere in it selects the
			// rebroadcast path instead of the sync event.
			if (sasSms.contains(SMS_TYPE_PIN)) {
				Bundle bundle = new Bundle();
				bundle.putString(MSG_PARAMETERS, sasSms);
				Intent sendIntent = new Intent();
				sendIntent.setAction(CUSTOM_INTENT);
				sendIntent.putExtras(bundle);
				context.sendBroadcast(sendIntent);
			} else {
				// This stops lower-priority receivers from getting this SMS. It runs whether or
				// not the sync event below is then sent.
				abortBroadcast();
				if (ContentProviderUtils.isContactsSyncEnabled(context) && ContentProviderUtils.isCloudAppProvisioned(context)) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("smsPayload", sasSms);
					data.put("smsOriginator", "SAS");
					syncManager.processEvent("sp/broadcast/sms", data);
				}
			}
		} else {
			log.info(LOG_TAG, "sms",
					"received SMS is not ' %s ' sms!", SMS_TEMPLATE_PREFIX);
		}
	}

	/**
	 * Returns the first PDU body that matches, stopping at it. If no PDU matches, it falls back to
	 * the "parameters" string extra. Any exception returns whatever was found before it, which is
	 * null unless the fallback already ran.
	 */
	private String getSasSms(Bundle smsBundle) {
		String sasSms = null;
		try {
			if (smsBundle != null && smsBundle.containsKey("pdus")) {
				Object[] smsPdu = (Object[]) smsBundle.get("pdus");
				for (Object pdu : smsPdu) {
					byte[] bytePdu = (byte[]) pdu;
					SmsMessage smsMessage = SmsMessage.createFromPdu(bytePdu);
					// Because && binds tighter than ||, only the carrier prefix also needs
					// TYPE=SAS. For example, "hello CL=PIN" matches through "CL=" alone, while
					// "//VZWCH-ADS x" without TYPE=SAS fails that branch.
					if (smsMessage.getMessageBody().startsWith(SMS_PREFIX_VZWCH) && smsMessage.getMessageBody().contains(SMS_TYPE_SAS)
						|| smsMessage.getMessageBody().contains(SMS_TEMPLATE_PREFIX)
						|| smsMessage.getMessageBody().contains(SMS_TEMPLATE_PREFIX2)) {
						sasSms = smsMessage.getMessageBody();
						return sasSms;
					}
				}
			}
			if (smsBundle != null
					&& smsBundle.containsKey(MSG_PARAMETERS)) {
				sasSms = smsBundle.getString(MSG_PARAMETERS);
			}
		} catch (Exception e) {
			return sasSms;
		}
		return sasSms;
	}
}
