/*
 * Fetches account properties from the server on a throttled schedule and stores the results where
 * other handlers read them. handleEventInternal compares the current time with one of two
 * next-call timestamps, chosen by whether the event's "type" attribute is "config", and calls
 * fetchAccountProperties only once that time has passed. A fetch stores the properties object,
 * derives a dedupe flag and a picture-sync flag from its config, attaches the object to the parent
 * event, and may set a default client status code. scheduleNextPropertyCall then writes the next
 * allowed time for the matching type.
 */
package com.torsavio.android.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.android.wsgModel.accountProperties.Config;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Date;

public class GetAccountPropertiesHandler extends AbstractWsgHandler {

	private static final String TAG = "GetAccountPropertiesHandler";

	public GetAccountPropertiesHandler() {
		super(null);
	}

	/**
	 * Runs the server call with request code 21 through eventRunner. A null result means the call
	 * failed, and then only scheduling happens.
	 */
	private void fetchAccountProperties(SharedPreferenceDocumentStore docStore, Event event){
		log.debug(TAG, "property: Making WSG call for Account Properties Handler");

		AccountProperties accountProperties = (AccountProperties) eventRunner.execute(event,
				21);

		if(accountProperties != null){
			log.debug(TAG, "Updating AccountProperties into Treasure Store");
			Treasure.open(androidContext, "Account_props").putObject("account_properties",
					accountProperties);

			Config config = accountProperties.getConfig();
			if(config != null){
				log.debug(TAG, "Updating Settings Table with Napster Share");
				// Writes "true" or "false" for the dedupe flag that DeviceContactsCleanupHandler
				// reads under the same key from a store opened as "Account_props".
				docStore.putString("deviceContactsDedupeAllowed", config.getVerbose()? "true" : "false");
			}
			// Makes the fetched properties available to later handlers of the parent event under
			// "account_properties".
			event.getParent().getAttributes().put("account_properties", accountProperties);
			
			log.d(TAG, "property: calling setupAlertMergeStatus: ");

			// Store the picture sync disable flag from the server config.
			if (accountProperties.getConfig() != null) {
				Config config1 = accountProperties.getConfig();
				androidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("contact.picture.disable", config1.getEnabled()).apply();
			}
			
			// The properties are read back from the store just written, so the alert check sees
			// what was persisted.
			AccountProperties ap = Treasure.open(androidContext, "Account_props")
					.getObject("account_properties", AccountProperties.class);
			// A missing stored object or alert gives -1. Only in that case, and only when
			// client_status_code is still 0 or unset, the code becomes 103; any existing code is
			// left alone.
			int alertGUId = ( ap == null||  ap.getAlert()==null)?-1:ap.getAlert().getGuid(); 
			if ( -1 == alertGUId ){
				SharedPreferences chPres = androidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
			    int clientStatusCode = chPres.getInt("client_status_code", 0);
			    log.d(TAG, "Inside  setupAlertMergeStatus clientStatusCode : " + clientStatusCode);
			    if(clientStatusCode == 0)
			    {
                        chPres.edit().putInt("client_status_code", 103).apply();
			    }
			}
			scheduleNextPropertyCall(docStore, true,isTypeConfig(event));
		}else {
			scheduleNextPropertyCall(docStore, false,isTypeConfig(event));
		}		
	}
	
	/**
	 * Config-type calls get a next time whether the fetch succeeded or not. Other calls get one
	 * only on success, so a failed non-config fetch leaves nextPropertyTimeFromAll unchanged and
	 * the next event tries again.
	 */
	private void scheduleNextPropertyCall(SharedPreferenceDocumentStore docStore
			, boolean successfulPropertyCall, boolean isFromConfig){

		if(isFromConfig){
			AccountProperties accountProperties = Treasure.open(androidContext, "Account_props")
			.getObject("account_properties", AccountProperties.class);
			String nabPropertyInterval = null;
			if(accountProperties != null && accountProperties.getConfig() != null)
				nabPropertyInterval = accountProperties.getConfig().getLocale();
			/*Default Intervals*/
			long timeToSchedulePropertyCallIn = 43200000L;

			if(nabPropertyInterval != null && !nabPropertyInterval.isEmpty()){
				log.debug(TAG, "property: Server value " +
						"nabPropertyInterval="
						+ nabPropertyInterval + "Hours");
				// The config's locale string is read as a number of hours. Example: "6" gives
				// 6*60*60*1000 = 21600000 ms; a missing or empty value keeps the 12-hour default
				// of 43200000 ms.
				long configIntervalMilliSeconds =  Integer.parseInt(nabPropertyInterval) *60*60*1000L;
				timeToSchedulePropertyCallIn = configIntervalMilliSeconds; 
			}else {
				log.debug(TAG, "property: " +
						"Default 12 Hours value set for next property call");
			}

			// Stored as an absolute epoch time in milliseconds, which handleEventInternal compares
			// with currentTimeMillis.
			timeToSchedulePropertyCallIn = timeToSchedulePropertyCallIn
					+ System.currentTimeMillis();
			Date timeToCallAccountProperty = new Date();
			timeToCallAccountProperty.setTime(timeToSchedulePropertyCallIn);

			docStore.putLong("nextPropertyTimeFromConfig"
					, timeToSchedulePropertyCallIn);
			log.debug(TAG, "property: Next Account Property call from SDK where" +
					" type is config at timeToCallAccountProperty="
					+ timeToCallAccountProperty);
		} else if(successfulPropertyCall){
			log.debug(TAG, "property: " +
					"Default 30 minutes value set for next property call");
			/*Default Interval for account property call is type ALL: 30 minutes*/
			long timeToSchedulePropertyCallIn = 1800000L;

			// After a successful non-config call, the next one waits 30 minutes (1800000 ms).
			timeToSchedulePropertyCallIn = timeToSchedulePropertyCallIn
					+ System.currentTimeMillis();
			Date timeToCallAccountProperty = new Date();
			timeToCallAccountProperty.setTime(timeToSchedulePropertyCallIn);

			docStore.putLong("nextPropertyTimeFromAll"
					, timeToSchedulePropertyCallIn);
			log.debug(TAG, "property: Next Account Property call from SDK where" +
					" type is all at timeToCallAccountProperty="
					+ timeToCallAccountProperty);
		}
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref)
			throws Exception {	
		SharedPreferenceDocumentStore docStore= SharedPreferenceDocumentStore.create2(
				androidContext, "Account_props");

		// The 0 defaults let the first event of each type fetch at once.
		Long nextTimeToFetchPropertyFromConfig = docStore.getLong(
				"nextPropertyTimeFromConfig", 0);

		Long nextTimeToFetchPropertyFromAll = docStore.getLong(
				"nextPropertyTimeFromAll", 0);

		long currentTimestamp = System.currentTimeMillis();
		// Each type checks only its own timestamp, so a recent config fetch does not delay a
		// non-config fetch, and the reverse holds too.
		if ((isTypeConfig(event)) && (currentTimestamp > nextTimeToFetchPropertyFromConfig)) {
			
			fetchAccountProperties(docStore,event);
			
		}else if (!isTypeConfig(event)
				&& ( currentTimestamp > nextTimeToFetchPropertyFromAll)) {
			
			fetchAccountProperties(docStore,event);

		}	else {
			log.debug(TAG, "property: Please wait, to launch (or) schedule sync for account property call, " +
					"if isTypeConfig="
					+ isTypeConfig(event));
		}
	}

	private static boolean isTypeConfig(Event event) {

		// True only when the event has attributes and its "type" attribute equals "config".
		boolean isTypeConfig = false;

		if(event.getAttributes() != null){
			String type = (String) event.getAttribute("type");

			if ((type != null)
					&& (type.equals("config"))) {
				isTypeConfig = true;
			}
		}

		return isTypeConfig;
	}

}
