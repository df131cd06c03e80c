/*
 * Base class for tasks that each send one request and turn the outcome into a response event. The
 * constructor reads the account name and tablet MDN from params and the connection URL from the
 * session. It then prepares a request builder already loaded with the server URL and device
 * headers, including a Base64 authorization. execute gets the request from the subclass's
 * buildRequest, sends it through the manager, parses the reply and stores the result under
 * "results_0". Failures become resultCode, exception and incorrectOperationIndex attributes.
 * executeSaml parses a SAML document taken from params instead of calling the network. Both
 * methods clear manager in finally, so a task instance can run only once.
 */
package com.torsavio.android.wsgTasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.DeviceProperties;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.utils.Encryption;
import com.minonia.android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.util.encoders.Base64;

public abstract class WsgAbstractTask implements Params {

	/**
	 * Read from the "accountName" param. It goes into the authorization, and subclasses use it in
	 * their URLs.
	 */
	protected String accountName;

	private String tabletMdn;

	/**
	 * Assigned only inside buildAuthorization, which the constructor calls. execute and
	 * executeSaml rely on that having happened.
	 */
	private SharedPreferences preferences;

	/**
	 * Subclasses continue from this shared builder, which already holds the server URL and device
	 * headers.
	 */
	protected WsgRequest.Builder requestBuilder;

	private static final String logTag = WsgAbstractTask.class.getSimpleName();

	protected Log log;

	protected WsgManager manager;

	/**
	 * May be null; getParam guards against that, but resolveMdn and resolveAccountName do not.
	 */
	Hashtable<String, Object> params;

	protected WsgService service;

	private BundleContext context;

	protected String connectionUrl;

	protected DeviceProperties deviceProperties;

	public WsgAbstractTask(final WsgService service, final WsgManager manager,
			final Hashtable<String, Object> params) {
		// The order matters: context must be set before log is looked up, log and deviceProperties
		// must exist before buildAuthorization uses them, and buildAuthorization is what sets
		// preferences.
		this.service = service;
		this.manager = manager;
		this.params = params;
		context = service.getBundleContext();
		accountName = (String) getParam("accountName");
		tabletMdn = (String) getParam("tabletDeviceMdn");
		log = (Log) context.getService(Log.class.getName());

		connectionUrl = this.service.getSessionManager().getString(
				"wsg_connection_url", null);
		final Encryption encryption = (Encryption) context.getService(Encryption.class
				.getName());
		deviceProperties = new DeviceProperties(this.service
				.getSessionManager(), accountName, encryption);
		requestBuilder = new WsgRequest.Builder();
		// The device's stored token and auth type are used here. Subclasses can call
		// buildAuthorization again with other credentials.
		final String authorization = buildAuthorization(accountName,
				deviceProperties.getNabToken(), deviceProperties.getAuthType());

		requestBuilder.setServerUrl(connectionUrl);
		requestBuilder.addDeviceHeaders(deviceProperties, authorization);
	}

	public final Event execute(final ProgressListener progressListener,
			final int type) {
		// On success the priority stays 0. failEvent raises it to 3, and a cancellation sets it to
		// 2.
		final Hashtable<String, Object> product = new Hashtable<String, Object>();
		final Event responseEvent = new Event(WsgService.RESPONSE_TOPIC, null, product,
				0, progressListener);
		try {
			final WsgRequest request = buildRequest();
			// The IllegalStateException thrown here is caught by the final catch, giving result
			// code 11.
			if (request == null) {
				throw new IllegalStateException(
						"Request cannot be null. Please check your task");
			}
			String response;

			response = manager.executeRequest(progressListener, request);

			// "in_debug_mode" defaults to true when the preference is unset. The response is
			// skipped from the log only when debug mode is off and type is 1.
			if (preferences.getBoolean(
					"in_debug_mode", true)
					|| 1 != type) {
				log.verbose(logTag, response);
			}

			// When parsing returns null, "results_0" is left out and the event still counts as a
			// success.
			final Object results = parseResponse(response, type);
			if (results != null) {
				product.put("results_0",
						results);
			}
		} catch (SyncPlatformServiceException e) {
			// Set a result for each operation that has not yet had a result set
			if (!product.containsKey("incorrectOperationIndex")) {
				// The result code comes straight from the exception's own error code.
				failEvent(responseEvent, 0, e.getErrorCode(), e);
			}
		} catch (HttpException e) {

			// HTTP status codes map to result codes as follows: 403 becomes 31, 503 becomes 29,
			// 401 becomes 6, and any other status becomes 11.
			if (403 == e.getStatusCode()) {
				failEvent(responseEvent, 0, 31, e);
			} else if (503 == e.getStatusCode()) {
				// The header is looked up as "retry-after". Its value is copied to
				// RETRY_AFTER_TIME only when it is present.
				final Object cdata = e.getHeader("Retry-After"
						.toLowerCase(Locale.US));
				failEvent(responseEvent, 0, 29, e);
				if (null != cdata) {
					responseEvent.getAttributes().put("RETRY_AFTER_TIME", cdata);
				}
			} else if (401 == e.getStatusCode()) {
				failEvent(responseEvent, 0,
						6, e);

			} else {
				failEvent(responseEvent, 0, 11, e);
			}
		} catch (TransportException e) {
			// Details 0 and 1 become code 5, with the account name added. Detail 401 becomes 6
			// without the account. Any other detail is passed through as the result code itself,
			// so detail 500 gives resultCode 500.
			if (1 == e.getExceptionDetail() || 0 == e.getExceptionDetail()) {
				failEventWithAccount(responseEvent, 0,
						5, e, accountName);
			} else if (401 == e.getExceptionDetail()) {
				failEvent(responseEvent, 0,
						6, e);
			} else {
				// All remaining transport exceptions for http error codes
				failEventWithAccount(responseEvent, 0,
						e.getExceptionDetail(), e, accountName);
			}
		} catch (OperationCancelledException e) {
			// Cancellation is not recorded as a failure: no failure attributes are added, and the
			// priority becomes 2.
			responseEvent.setPriority(2);
		} catch (Exception e) {
			failEvent(responseEvent, 0, 11, e);
		} finally {
			// parseResponse also needs manager, so it must run inside the try block. A second
			// execute on the same task hits a NullPointerException, which ends up as code 11.
			manager = null;
		}

		return responseEvent;
	}

	/**
	 * There is no network step, so only SyncPlatformServiceException keeps its own code and every
	 * other failure becomes 11. Here the debug logging ignores type.
	 */
	public final Event executeSaml(final ProgressListener progressListener,
			final int type) {
		final Hashtable<String, Object> product = new Hashtable<String, Object>();
		final Event responseEvent = new Event(WsgService.RESPONSE_TOPIC, null, product,
				0, progressListener);
		try {
			// Read from the same table whose "saml_document" key WsgService removes after this
			// call returns.
			final String response = (String) getParam("saml_document");
			if (response == null) {
				throw new IllegalStateException(
						"SAML response cannot be null. Please check your task");
			}
			if (preferences.getBoolean(
					"in_debug_mode", true)) {
				log.verbose(logTag, response);
			}
			final Object results = parseResponse(response, type);
			if (results != null) {
				product.put("results_0",
						results);
			}
		} catch (SyncPlatformServiceException e) {
			// Set a result for each operation that has not yet had a result set
			if (!product.containsKey("incorrectOperationIndex")) {
				failEvent(responseEvent, 0, e.getErrorCode(), e);
			}
		} catch (Exception e) {
			failEvent(responseEvent, 0, 11, e);
		} finally {
			manager = null;
		}

		return responseEvent;
	}

	public abstract WsgRequest buildRequest();

	/**
	 * Delegates to the object returned by the manager's pauseBriefly, so it works only while
	 * manager is still non-null.
	 */
	private Object parseResponse(final String response, final int operation)
			throws Exception {
		return manager.pauseBriefly().parse(response, operation);
	}

	/**
	 * All callers here pass index 0. The values overwrite any earlier failure attributes on the
	 * event.
	 */
	private static void failEvent(final Event responseEvent, final int index,
			final int resultCode, final Exception e) {
		responseEvent.setPriority(3);
		responseEvent.getAttributes().put("incorrectOperationIndex", index);
		responseEvent.getAttributes().put("exception", e);
		responseEvent.getAttributes().put("resultCode", resultCode);

	}

	/**
	 * Same as failEvent, but also records accountName, which may be null.
	 */
	private static void failEventWithAccount(final Event responseEvent,
			final int index, final int resultCode, final Exception e,
			final String accountName) {
		responseEvent.setPriority(3);
		responseEvent.getAttributes().put("incorrectOperationIndex", index);
		responseEvent.getAttributes().put("exception", e);
		responseEvent.getAttributes().put("accountName", accountName);
		responseEvent.getAttributes().put("resultCode", resultCode);
	}

	/**
	 * Builds "type|user:token", or "user:token" when tokenType is null or empty, then
	 * Base64-encodes it. For example, type "MDN", user "u" and token "t" give "MDN|u:t" before
	 * encoding. A null user or token appears as the text "null". As a side effect this method
	 * loads the preferences.
	 */
	protected String buildAuthorization(final String userName,
			final String tokenName, final String tokenType) {
		final String authString = userName + ":" + tokenName;
		String authorization = null;
		final Context appContext = (Context) context
				.getService(Context.class.getName());
		preferences = appContext.getSharedPreferences(
				"GeneralPref",
				Context.MODE_PRIVATE);
		if (preferences.getBoolean(
				"in_debug_mode", true)) {
			log.verboseFormat(logTag,
					"getAuthorizationCode authType..." + tokenType);
		}
		String authType = tokenType;
		if (authType != null && !authType.isEmpty()) {
			authType = authType + "|";
			authorization = authType + authString;
		} else {
			authorization = authString;
		}

		log.verboseFormat(logTag,
				"getAuthorizationCode encode..." + log.getTag(authorization));
		// getBytes uses the platform's default charset.
		final byte[] encodedBytes = Base64.encode(authorization.getBytes());
		return new String(encodedBytes);
	}

	final Object getParam(final String name) {
		// Returns null both for a missing key and for a null table. A Hashtable cannot hold null
		// values, so null always means the key is absent.
		return params != null && params.containsKey(name) ? params.get(name)
				: null;
	}

	static String formatGmtDate() {
		// A new formatter is created on each call. Because the zone is set to GMT, zzz prints GMT
		// regardless of the device's zone.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(new Date());
	}

	final String getAccountMdn() {
		String mdn;

		// The tablet flag chooses between the tabletDeviceMdn param and the context's "device_mdn"
		// property.
		final boolean isTablet = service.getSessionManager().getBoolean(
				"device_tablet_type", false);
		final String serviceMdn = context.getProperty("device_mdn");
		if (isTablet) {
			mdn = tabletMdn;
		} else {
			mdn = serviceMdn;
		}

		// A missing MDN is only logged; null or "" is still returned to the caller.
		if (mdn == null || mdn.isEmpty()) {
			log.debug(logTag, "Cloud MDN is null");
		}
		return mdn;
	}

	final String resolveMdn(final String serviceMDN) {
		final String devicePhoneNumber = deviceProperties.getPhoneNumber();
		String result = null;
		// Without a given MDN, fall back to the device phone number
		if (serviceMDN == null || serviceMDN.isEmpty()) {
			if (devicePhoneNumber != null) {
				result = devicePhoneNumber + "1";
			}
		} else {
			result = serviceMDN;
		}
		return result;
	}

	final String resolveAccountName() {
		String accountName = deviceProperties.getAccountName();
		if (accountName == null) {
			// When the device has no account name, params must be non-null here, because it is
			// read without a guard.
			if (params.containsKey("ged_Account_Name")) {
				accountName = (String) params.get("ged_Account_Name");
			} else {
				accountName = null;
			}
		}
		return accountName;
	}
}
