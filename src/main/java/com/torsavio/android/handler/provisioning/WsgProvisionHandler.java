/*
 * Drives WSG provisioning: it fetches tokens and the account summary, creates or updates the
 * account, and registers this device's sync endpoint. The incoming action name picks the entry
 * path. Each path runs numbered tasks through the event runner or posts sub-events, then reads the
 * outcome from the parent event, where priority 0 means success and a resultCode attribute carries
 * the failure. Results are written both to the session and to the parent's attributes.
 * Token-expiry codes trigger a token refresh and a retry of the failed endpoint step; for the
 * endpoint lookup, a ThreadLocal limits this to one retry per thread.
 */
package com.torsavio.android.handler.provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.handler.AbstractWsgHandler;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.wsgModel.AccountSummary;
import com.torsavio.android.wsgModel.Endpoints;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

/*
#########################################################################
# Handler <WsgProvisionHandler>
# 
# This class WsgProvisionHandler provides the implementation for
# handling WSG Provisioning. Handling Get account summary, create account,
# create endpoints, update account are implemented in this class.
#
#########################################################################
*/
public class WsgProvisionHandler extends AbstractWsgHandler {
	private static final String LOG_TAG = WsgProvisionHandler.class
			.getSimpleName();
	// Set while an endpoint sync is being repeated after a token refresh on this thread.
	private static final ThreadLocal<Boolean> ENDPOINT_TOKEN_RETRY = new ThreadLocal<Boolean>();

    public WsgProvisionHandler() {
	super("sp/action/wsgProvHandler/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref)
	    throws Exception {
	log.debug(LOG_TAG, "The Event topic is %s", event.getName());

	// The needProvision session string picks the flow: "true" creates a new account, and anything
	// else updates the existing one. The restore path also registers endpoints if the update left
	// the app unprovisioned.
	if ("sp/action/wsgProvision".equals(event.getName())) {
	    if (!isTheAppStateProvisioned()) {
		if (isTheAppStateProvisioned()) {
		    throw new SyncPlatformServiceException(1, "Invalid service state: PROVISIONED");
		}
		// Here the account name always comes from the session phone number, replacing any value
		// the caller put on the event.
		event.putAttribute("accountName", this.getSession()
			.getString("phoneNumber", null));
		if (event.getAttributes() != null
			&& event.getAttribute("accountName") != null) {
		    if (readStringFromSessionPrefs("needProvision").equalsIgnoreCase("true")) {
			log.debug(LOG_TAG, "The flag need_provision is true so creating New Account--New User Flow");
			createNewAccount(event);
		    } else {
			log.debug(LOG_TAG, "The flag nee_provision is false so Updating the existing account - Restore Flow ");
			updateAccount(event);
			if (!isTheAppStateProvisioned()) {
			    syncEndpoints(event, getCloudType());
			}
		    }
		}
	    }

	} else if ("sp/action/accountSummary".equals(event.getName())) {

	    // Posting determineGED first refreshes the is_Device_GED session flag before the summary
	    // is read.
	    Event deviceDetectionEvent = new Event(
		    "sp/action/determineGED", null, null, null);
	    bundleContext.postEvent(deviceDetectionEvent);

	    String nabToken = readStringFromSessionPrefs("nabToken");
	    String dvToken = readStringFromSessionPrefs("dvToken");
	    String refreshToken = readStringFromSessionPrefs("refreshToken");

	    log.debug(
		    LOG_TAG,
		    "The NabToken is %s, The Refresh Token is %s , The DV token is  %s",
		    log.mask(nabToken), log.mask(refreshToken), log.mask(dvToken));

		// The summary is fetched directly only when the app is provisioned or signed in from
		// tools, and no new MDN is being set. The stored tokens must also pass
		// checkForNullandLength, or dvDeactivated must be present. Otherwise tokens are fetched
		// first.
		if ((isTheAppStateProvisioned()
				|| sessionManager.getBoolean("vzt_sign_in_from_tools", false))
				&& !event.getAttributes().containsKey("newMdn")
				&& (checkForNullandLength(nabToken, dvToken, refreshToken) || event
				.getAttributes().containsKey("dvDeactivated"))) {
			applyAccountSummary(event);
		} else {
	    fetchTokensAndSummary(event);
	}

	} else if ("sp/action/wsg/updateAccount".equals(event.getName())) {
	    updateAccount(event);
	} else if ("sp/action/wsg/updateEndpoints".equals(event.getName())) {
	    syncEndpoints(event, getCloudType());
	}
    }

	/**
	 * True when the parent carries resultCode 10006, 434 or 433, the codes handled as token
	 * expiry. A missing parent or result code gives false.
	 */
	private static boolean isTokenExpiryError(Event event) {
		return event.getParent() != null
				&& event.getParent().getAttribute("resultCode") != null
				&& (10006 == (Integer) event
						.getParent().getAttribute("resultCode")
						|| 434 == (Integer) event
								.getParent().getAttribute("resultCode") || 433 == (Integer) event
								.getParent().getAttribute("resultCode"));
	}

    /**
     * Posts getTokens with the caller's attributes and payload and reads the outcome as soon as
     * postEvent returns. On success it either applies the summary or, if the caller's parent
     * already holds a token-expiry code, skips the summary. In that case it returns a result with
     * code 0, which callers use as the signal to retry; any other success returns null. On failure
     * it throws the token result code.
     */
    private OperationResult fetchTokensAndSummary(Event event)
	    throws SyncPlatformServiceException {
	OperationResult operationResult = null;
	Event registerEvent = new Event("sp/action/getTokens", null,
		event.getAttributes(), event.getPayload());
	log.debug(LOG_TAG, "Action sp/action/getTokens is triggered");
	bundleContext.postEvent(registerEvent);

	if (isTheEventSuccessFull(registerEvent)) {
	    if (event.getAttribute("accountName") == null) {
		event.putAttribute("accountName", this.getSession()
			.getString("phoneNumber",
				null));
	    }
	    if (isTokenExpiryError(event)) {
		operationResult = new OperationResult();
		operationResult.setCode(0);
		log.debug(LOG_TAG, "GET/PUT endpoints failed with the token expiry error so not calling getAccountSummary");
	    } else {
			applyAccountSummary(event);
			// The DV account status code from the token step is forwarded to the caller's parent
			// so it is not lost with the sub-event.
			if (registerEvent.getParent().getAttribute("dvAccountStatusCode") != null) {
				event.getParent()
						.getAttributes()
						.put("dvAccountStatusCode",
								registerEvent.getParent().getAttribute("dvAccountStatusCode"));
			}
		}
	} else {
	    Hashtable<String, Object> eventParentAttributes = registerEvent
		    .getParent().getAttributes();
	    // With no parent attributes, a failed token fetch returns null instead of throwing.
	    if (eventParentAttributes != null) {
		int resultCode = (Integer) eventParentAttributes.get("resultCode");

		// For code 46 the exception message, when present, is passed on as the LOB message;
		// otherwise the plain code is thrown below.
		if (46 == resultCode) {
		    Exception e = (Exception) eventParentAttributes.get("exception");
		    if (e != null && e.getMessage() != null) {
			String lobMessage = e.getMessage();
			log.debug(LOG_TAG,
				"Get AccountSummary Error and the  Code is 46 lobIndicator "
					+ lobMessage);
			throw new SyncPlatformServiceException(
				46, lobMessage);
		    }
		}
		log.debug(LOG_TAG, "Get AccountSummary Error and the  Code is "
			+ resultCode);
		throw new SyncPlatformServiceException(resultCode);

	    }
	}

	return operationResult;
    }

    /**
     * Runs the summary task, then reads its AccountSummary from the parent's results_0 attribute.
     * Selected fields are copied to session keys and parent attributes under the names the rest of
     * the flow reads. Null fields are skipped, so earlier values stay in place.
     */
    private void applyAccountSummary(Event event)
		throws SyncPlatformServiceException {
	event.putAttribute("accountName", resolveAccountName(event));

	this.eventRunner.runTask(event, 2);

	if (event.getParent().getPriority() == 0) {
	    AccountSummary accountSummary = (AccountSummary) event
		    .getParent().getAttribute("results_0");
	    if (accountSummary != null) {

			if (accountSummary.getEmail() != null) {
				this.getSession().put("userName",
					accountSummary.getEmail());
			}
			if (accountSummary.getDisplayName() != null) {
				this.getSession().put("lcid",
					accountSummary.getDisplayName());
			}
		if (accountSummary.getAccountId() != null) {
		    // The account id is stored under needProvision, which createNewAccount's polling loop
		    // compares with "true" and "false".
		    this.getSession().put("needProvision",
			    accountSummary.getAccountId());
			event.getParent()
					.getAttributes()
					.put("needProvision",
							accountSummary.getAccountId());
		}
		// allow_feature_change is written only for an inactive account: as the string "false" in
		// the session and as a Boolean on the parent.
		if (!accountSummary.isActive()) {
		    this.getSession().put("allow_feature_change",
			    String.valueOf(accountSummary.isActive()));

			event.getParent()
					.getAttributes()
					.put("allow_feature_change",
							accountSummary.isActive());
		}

		if (accountSummary.getServerUrl() != null) {
		    this.getSession().put("deactivateCloudType",
			    accountSummary.getServerUrl());

			event.getParent()
					.getAttributes()
					.put("deactivateCloudType",
							accountSummary.getServerUrl());
		}

		if (accountSummary.getExtraData() != null) {
		    event.getParent()
			    .getAttributes()
			    .put("available_feature_codes",
				    accountSummary.getExtraData());
		}
		if (accountSummary.getPlanName() != null) {
		    event.getParent()
			    .getAttributes()
			    .put("existing_feature_code",
				    accountSummary.getPlanName());
		}
		if (accountSummary.getPhone() != null) {
		    event.getParent().getAttributes()
			    .put("email", accountSummary.getPhone());
		}
		if (accountSummary.getTimeZone() != null) {
		    event.getParent()
			    .getAttributes()
			    .put("datetoreactivatedv",
				    accountSummary.getTimeZone());
		}
		if (accountSummary.getLocale() != null) {
		    event.getParent()
			    .getAttributes()
			    .put("daystoreactivatedv",
				    accountSummary.getLocale());
		}
		if (accountSummary.getUserEvents() != null) {
		    event.getParent()
			    .getAttributes()
			    .put("user_events",
				    accountSummary.getUserEvents());
		}
		if (accountSummary.getRemarks() != null) {
		    event.getParent()
			    .getAttributes()
			    .put("account-type",
				   accountSummary.getRemarks());
		}

	    }
	    // results_0 is removed so a later summary run cannot pick up a stale object.
	    event.getParent().getAttributes()
		    .remove("results_0");

	} else {
	    // On failure the event gets priority 3. If the parent has no resultCode, the method
	    // returns without throwing.
	    event.setPriority(3);
	    int resultCode = 0;
	    if (event.getParent().getAttributes() != null
		    && event.getParent().getAttribute("resultCode") != null) {
		resultCode = (Integer) event.getParent().getAttribute(
			"resultCode");

		throw new SyncPlatformServiceException(resultCode);
	    }
	}

	}

	/**
	 * Sends the create-account task, then polls the summary while provisioning is pending.
	 * Endpoints are registered only once needProvision reads "false".
	 */
	private void createNewAccount(Event event)
			throws SyncPlatformServiceException {

		final int retryWaitTime = 30000;
		final int cfgItemMaxCount = 3;
		int count = 1;
		boolean errorCode = false;
		putAccountRequest(event, false);
		this.eventRunner.runTask(event, 3);

		// A failed create with 430 or 431 is saved in ch_prefs as 4548 or 4552, so that
		// updateAccount later sends only the email. Polling still goes ahead after this failure.
		if (3 == event.getParent().getPriority()
				&& event.getParent().getAttributes() != null
				&& event.getParent().getAttribute(
						"resultCode") != null) {
			int resultCode = (Integer) event.getParent().getAttribute(
					"resultCode");

			SharedPreferences cpPrefs = androidContext.getSharedPreferences(
					"ch_prefs",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = cpPrefs.edit();

			if (430 == resultCode) {
				editor.putInt("dvAccountStatusCode",
						4548);
			} else if (431 == resultCode) {
				editor.putInt("dvAccountStatusCode",
						4552);
			}
			editor.apply();
			errorCode = true;
		}

		if (event.getParent().getPriority() == 0
				|| errorCode) {
			// poll the account summary while provisioning is still pending
			do {
				
				// Waits grow with count: 30, 60 and 90 seconds. count starts at 1 and the loop
				// condition pre-increments it, so the summary is polled at most three times, about
				// 180 seconds in all. The loop stops early once needProvision is no longer "true".
				try {
					Thread.sleep(count * retryWaitTime);
				} catch (Exception e) {
					e.printStackTrace();
				}

				applyAccountSummary(event);

			} while ((cfgItemMaxCount >= ++count)
					&& event.getParent().getAttributes() != null
					&& event.getParent().getAttributes()
							.containsKey("needProvision")
					&& ((String) event.getParent().getAttributes()
							.get("needProvision"))
							.equalsIgnoreCase("true"));

			// After polling, any value other than "false", including a missing one, fails with
			// code 38 and priority 3.
			if (event.getParent().getAttributes() == null
					|| !"false".equalsIgnoreCase((String) event.getParent().getAttributes()
					.get("needProvision"))) {
				event.setPriority(3);
				throw new SyncPlatformServiceException(38,"No response, please try later.");
			} else {
				syncEndpoints(event, getCloudType());
			}

		}
	}

    /**
     * Accounts marked 4548 or 4552 in ch_prefs by createNewAccount send only the email in
     * modify_hashtable. All others send email and feature code when the event has them.
     */
    private void updateAccount(Event event) throws SyncPlatformServiceException {
	boolean isSpecificAccount;

	// Check for specific account condition
	SharedPreferences cpPrefs = androidContext.getSharedPreferences("ch_prefs",
			Context.MODE_PRIVATE);
		int statusCode = cpPrefs.getInt("dvAccountStatusCode",
			0);
		log.debug(LOG_TAG, "checkIfSpecificAccount statusCode = " + statusCode);
		if ((4548 == statusCode)
				|| (4552 == statusCode)) {
	    isSpecificAccount = true;
	} else {
	    isSpecificAccount = false;
	}

		log.debug(LOG_TAG, "updateAccount checkIfSpecificAccount = "
				+ isSpecificAccount);
	putAccountRequest(event, isSpecificAccount);
	this.eventRunner.runTask(event, 4);

	// After a successful update, endpoints are synced unless vzwselects is set or the app is
	// already provisioned.
	if (!event.getAttributes().containsKey("vzwselects")
		&& event.getParent().getPriority() == 0
		&& !this.isTheAppStateProvisioned()) {
	    syncEndpoints(event, getCloudType());

	}

    }

    /**
     * Stores the modify_hashtable parameters for the account task, built from whichever of email
     * and featureCode the event carries.
     */
    private void putAccountRequest(Event event, boolean isSpecificAccount) {

	event.putAttribute("accountName", resolveAccountName(event));
	log.debug(LOG_TAG, " createAccountRequest isSpecificAccount = "
		+ isSpecificAccount);
	event.putAttribute("modify_hashtable", isSpecificAccount ? ProvisioningUtil
		.buildEmailParams(event) : ProvisioningUtil
		.buildProvisionParams(event));
    }

    /**
     * When the event has no accountName key, the bundle's phoneNumber property is used instead.
     */
    private String resolveAccountName(Event event) {
	return event.getAttributes() != null
		&& event.getAttributes().containsKey("accountName") ? (String) event
		.getAttribute("accountName") : bundleContext
		.getProperty("phoneNumber");
    }

    /**
     * gets the device end point and registers the endpoint exposed by client.
     * 
     * @param event
     * @throws com.torsavio.android.exceptions.SyncPlatformServiceException
     */
    private void syncEndpoints(Event event, String cloudtype)
	    throws SyncPlatformServiceException {
		// The stored device id is kept only if it starts with cloud-24- or cloud-28-. Otherwise a
		// new id is built; an empty stored id, for example, leads to buildDeviceEndPointId.
		String deviceEndPointId = sessionManager.getString("device_id", null);
	if ((deviceEndPointId == null)
		|| (deviceEndPointId.isEmpty())
		|| (!deviceEndPointId.startsWith("cloud-24-") && !deviceEndPointId
			.startsWith("cloud-28-"))) {

	    // rebuild the endpoint id when it has no cloud prefix
		deviceEndPointId = buildDeviceEndPointId();

	}
		log.debug(LOG_TAG, "DeviceEndPointId = " + deviceEndPointId);

		boolean isMatchingEndPointId = false;
		log.debug(LOG_TAG,
			"Either Adding or Modifying End Points and for Device ID is %s ",
				deviceEndPointId);
	// With null event attributes nothing is sent and the method returns silently.
	if (event.getAttributes() != null) {
		Endpoints endpoints = (Endpoints) this.eventRunner
			    .runTask(event,
					    5);

		if (isTheSubEventSuccessFull(event)) {
		    if (endpoints != null) {
			if (endpoints.getSyncEndpoints() == null
				|| endpoints.getSyncEndpoints().isEmpty()) {
			    this.sendEndpointRequest(
					    event,
					    "sp/action/wsg/addEndpoints");

			} else { // check endpoint ID is present in the list
			    // Modify is chosen only when the endpoint map holds this cloud type mapped to
			    // exactly this device id. For example, with cloud type "cloud", map {"cloud":
			    // "cloud-24-x"} and device id "cloud-24-x", the endpoint is modified. A different
			    // id, or only a "cloud.tablet" entry, leads to add.
			    if (endpoints.getSyncEndpoints().containsKey(cloudtype)
				    && endpoints.getSyncEndpoints().get(cloudtype)
					    .equals(deviceEndPointId)) {
				isMatchingEndPointId = true;
			    }
			    if (isMatchingEndPointId) {
				this.sendEndpointRequest(
						event,
						"sp/action/wsg/modifyEndpoints");
			    } else {
				this.sendEndpointRequest(
						event,
						"sp/action/wsg/addEndpoints");

			    }
			}
		    }	    
			} else if (isTokenExpiryError(event)) {
				log.debug(LOG_TAG, "WSG_TASK_GET_ENDPOINTS failed with the token expiry error so calling tokens");

		// fetchTokensAndSummary returns code 0 here because the parent still holds the expiry
		// code. The ThreadLocal lets this thread retry once, and the finally block clears it so
		// that later calls can retry again.
		OperationResult operationRes = fetchTokensAndSummary(event);
		if (operationRes != null && operationRes.getCode() == 0
				&& ENDPOINT_TOKEN_RETRY.get() == null) {
			log.debug(LOG_TAG, "GET tokens success so calling WSG_TASK_GET_ENDPOINTS");
		    ENDPOINT_TOKEN_RETRY.set(Boolean.TRUE);
		    try {
			syncEndpoints(event, cloudtype);
		    } finally {
			ENDPOINT_TOKEN_RETRY.remove();
		    }
		} else {
		    // Reached when this thread has already retried or the token step returned no result;
		    // the expiry code left on the parent is thrown.
		    event.setPriority(3);

		    int resultCode = (Integer) event.getParent().getAttribute(
			    "resultCode");
			throw new SyncPlatformServiceException(resultCode);
		}

			} else if (event.getParent().getAttributes() != null
					&& event.getParent().getAttributes()
							.containsKey("resultCode")) {
				final int resultCode = (Integer) event.getParent()
						.getAttribute("resultCode");
				boolean deviceNotFound = false;

				// A 404 on the endpoint lookup means the server does not know the device, so it is
				// added instead of failing.
				if (404 == resultCode) {
					deviceNotFound = true;
				}

				if (deviceNotFound) { // Device not found on the endpoint server,
										// so add it
					this.sendEndpointRequest(
							event,
							"sp/action/wsg/addEndpoints");
				} else {
					event.setPriority(3);
					throw new SyncPlatformServiceException(resultCode);
				}

			} else { // Other error cases

				event.setPriority(3);
				if (event.getParent().getAttributes() != null
						&& event.getParent().getAttribute("resultCode") != null) {
					int resultCode = (Integer) event.getParent().getAttribute(
							"resultCode");
					throw new SyncPlatformServiceException(resultCode);
				}

			}
	}
    }

	/**
	 * Posts the add or modify action with the caller's attributes and payload. On success it
	 * records the software version and provisioning state in the session and posts a session store
	 * event. A modify that fails with a token-expiry code refreshes tokens and resends. Other
	 * failures copy the sub-event's parent onto the event and throw its resultCode.
	 */
	private void sendEndpointRequest(Event event, String modifyEndpoints) throws SyncPlatformServiceException {
		Event sendEndpoint = new Event(modifyEndpoints, null,
				event.getAttributes(), event.getPayload());

		bundleContext.postEvent(sendEndpoint);

		if (sendEndpoint.getParent().getPriority() == 0) {
			String proHandlerVersion = bundleContext
					.getProperty("device_software_version");
			this.getSession().put("ProvisionHandler/version",
					proHandlerVersion);
			this.getSession().put("phProvisionState", true);
			this.getSession().put("smSupportedDataClasses", 1);
			bundleContext
					.postEvent(new Event(
							"sp/action/sessionManagement/store", null, null,
							event.getPayload()));

		} else if (modifyEndpoints.equals("sp/action/wsg/modifyEndpoints")
				&& isTokenExpiryError(sendEndpoint)) {
			log.debug(LOG_TAG, "ACTION_WSG_MODIFY_ENDPOINTS failed with the token expiry error so calling tokens");
			OperationResult operationRes = fetchTokensAndSummary(sendEndpoint);
			if (operationRes != null && operationRes.getCode() == 0) {
				log.debug(LOG_TAG, "GET tokens success so calling ACTION_WSG_MODIFY_ENDPOINTS");
				sendEndpointRequest(event, modifyEndpoints);
			} else {
				event.setPriority(3);
				event.setParent(sendEndpoint.getParent());
				throw new SyncPlatformServiceException(
						(Integer) event.getParent()
								.getAttribute("resultCode"));
			}

		} else {
			event.setPriority(3);
			event.setParent(sendEndpoint.getParent());
			if (event.getParent().getAttributes() != null
					&& event.getParent().getAttribute("resultCode") != null) {
				int resultCode = (Integer) event.getParent().getAttribute(
						"resultCode");
				throw new SyncPlatformServiceException(resultCode);
			}
		}
	}

    /**
     * Gives the key looked up in the endpoint map: "cloud.tablet" on tablets, "cloud" otherwise.
     */
    private String getCloudType() {
	return isDeviceTabletType() ? "cloud.tablet"
		: "cloud";
    }
}
