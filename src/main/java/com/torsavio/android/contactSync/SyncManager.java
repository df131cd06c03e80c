/*
 * Runs contact synchronization over SyncML when a request event arrives, and stops a running sync
 * when a cancel event arrives. A request stores its id, checks whether the device may sync yet,
 * and then calls executeSync. executeSync builds a SyncSettings object from event attributes and
 * session preferences, runs ClientCoreImpl, and retries once with reset contact snapshots when the
 * result code is 11. It then turns the SDK result code into a response event attached as the
 * parent of the request. The request id, the sync fields and the interrupter are shared between
 * calls, and buildSyncState and buildResultParams read whatever executeSync last stored in them.
 */
package com.torsavio.android.contactSync;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.torsavio.android.alarm.AlarmEvent;
import com.torsavio.android.alarm.AlarmManager;
import com.torsavio.android.dsp.SimpleDb.DocumentStore;
import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.glue.dao.accounts.SupportedAccountsService;
import com.torsavio.android.utils.Utils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.core.ClientCore;
import com.torsavio.syncml.sdk.core.ClientCoreImpl;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.core.SyncResult;
import com.torsavio.syncml.sdk.core.SyncSettings;
import com.torsavio.syncml.sdk.http.HttpException;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Event handler for contact sync: requestEventName starts a sync, cancelEventName interrupts it,
 * and responseEventName names the replies it builds.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class SyncManager extends AbstractHandler {

    /**
     * Name of the event that starts a sync; the event may carry an "id" attribute that is echoed
     * back in the response.
     */
    public static final String requestEventName = SyncManager.class.getName() + "/req";

    /**
     * Name of the event that interrupts the sync currently running, through the interrupter.
     */
    public static final String cancelEventName = SyncManager.class.getName() + "/cancel";

    /**
     * Name given to every response event that sendResponse builds and attaches as the parent of a
     * request.
     */
    public static final String responseEventName = SyncManager.class.getName() + "/resp";

    /**
     * Id echoed back as "id" in every response; set once per request event, before executeSync
     * runs.
     */
    private Object requestId;

    /**
     * Initiator id read from the session for the current attempt and reported back by
     * buildSyncState.
     */
    private int syncInitiatorId;

    private int conflictResolution;

    private int dataClasses;

    private int lastSyncError;

    private int syncMode;

    /**
     * Sync box URL from the last SyncResult; buildResultParams adds it only when it is non-null.
     */
    private String syncBoxUrl;
    /**
     * Retry-After delay in seconds from a result code 19 failure; buildResultParams reports it
     * once and then resets it to 0.
     */
    private int retryAfterTime;

    /**
     * Hands the response event name to the base handler.
     */
    public SyncManager() {
        super(responseEventName);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        // Hashtable rejects null values, so a fresh Object replaces a missing id; otherwise
        // putting "id" into the response params would throw.
        if (requestEventName.equals(event.getName())) {
            requestId = event.getAttribute("id");
            if (requestId == null) {
                requestId = new Object();
            }
        }

        if (requestEventName.equals(event.getName())) {
            // When no GED account name is stored yet, a determineGED action is posted, and the
            // sync below only runs if the name has been set by the time it is read again.
            boolean deviceGed = sessionManager.getBoolean("is_Device_GED", false);
            if (sessionManager.getString("ged_Account_Name", null) == null) {
                Event syncEvent = new Event("sp/action/determineGED", null, null, null);
                bundleContext.postEvent(syncEvent);
            }
            // a GED device only syncs once its GED account is known
            boolean contactSyncEnabled = !deviceGed || sessionManager.getString("ged_Account_Name", null) != null;
            // If sync is not enabled here, the request gets no response from this handler at all.
            if (contactSyncEnabled) {
                executeSync(event);
            }
        } else if (cancelEventName.equals(event.getName()) && interrupter != null) {
            interrupter.interrupt();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void executeSync(Event event) throws Exception {
        String accountName = (String) event.getAttributes().get("accountName");
        log.verboseFormat("Sync.SyncManager", "SyncManager|SYNC: executeSync");
        try {
            // Any failure here, such as a threshold attribute that is not an Integer (the int cast
            // then throws ClassCastException), is printed and ignored so that the sync still runs.
            if (event.getAttributes().containsKey("clientContactsDedupe")) {
                String device_data = String.valueOf(event.getAttribute("clientContactsDedupe"));
                SharedPreferenceDocumentStore store = openStore("DocumentStore");
                store.putString("clientContactsDedupe", device_data);
                if (event.getAttributes().containsKey("contactsDeleteNotificationThreshold")) {
                    int threshold = (int)event.getAttribute("contactsDeleteNotificationThreshold");
                    store.putLong("contactsDeleteNotificationThreshold", threshold);
                 }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sync is treated as enabled unless the session explicitly stores false.
        if (getSession().getBoolean("isSyncEnabled", true)) {
            SharedPreferenceDocumentStore accountSharedPerferenceDocumentStore =
                    openStore("Account_props");
            long devicePairingTime = accountSharedPerferenceDocumentStore.getLong("hhux_first_sync_time", 0);
            // While a first-sync pairing time is stored, supported accounts are rebuilt on every
            // sync. With the default delay of 1 hour the window is 3,600,000 ms; once that has
            // passed since pairing the key is removed, and later syncs skip this block.
            if (0 < devicePairingTime) {
                SupportedAccountsService supportedAccountService = (SupportedAccountsService) bundleContext
						.getService(SupportedAccountsService.class.getName());
                long contactSourceCreationDelayHours = 1;
                contactSourceCreationDelayHours = accountSharedPerferenceDocumentStore.getLong("googleSourceDelayIntervalHours", contactSourceCreationDelayHours);
                long contactSourceCreationDelayIntervalMillis = contactSourceCreationDelayHours * 3600L * 1000L;
                boolean contactSourceCreationDelayExpired = (System.currentTimeMillis() - devicePairingTime) > contactSourceCreationDelayIntervalMillis ;
                if(contactSourceCreationDelayExpired) {
                    accountSharedPerferenceDocumentStore.remove("hhux_first_sync_time");
                }
                supportedAccountService.buildSupportedAccounts();
            }
            // networkChanged is false only on the first pass, so endpoints are refreshed only
            // before a retry. localRetry limits the snapshot-reset retry to one.
            boolean networkChanged = false;
            boolean resyncing = false;
            int localRetry = 0;
            SyncResult result = null;
            do {
                if (networkChanged) {
                    // update the endpoints if the previous attempt failed
                    Hashtable<String, Object> params = event.getAttributes();
                    Event updateEndpointEvent = new Event("sp/action/wsg/updateEndpoints", null, params, null);
                    bundleContext.postEvent(updateEndpointEvent);
                    androidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit().remove("logout");
                }

                // Settings are rebuilt from scratch on each pass, so a retry reads the session
                // values again.
                SyncSettings settings = new SyncSettings();

                // The account name attribute serves as the sync user name.
                String syncUri = (String) event.getAttributes().get("accountName");
                boolean tabletDevice = getSession().getBoolean("device_tablet_type", false);
                // Tablets use a separate endpoint query; both URLs start from sm_connection_url,
                // taken from the event first and the session second.
                if  (tabletDevice) {
                    settings.setServerUrl(getStringParam(event, "sm_connection_url") + "/syncml?e=cloud.tablet&ft=1&d=sncr.token");
                } else {
                    settings.setServerUrl(getStringParam(event, "sm_connection_url") + "/syncml?e=cloud&ft=1&d=sncr.token");
                }
                settings.setUserName(syncUri);
                String token = readStringFromSessionPrefs("nabToken");
                settings.setToken(token);
                settings.setPhoneNumber(getSession().getString("phoneNumber", ""));

                // sync modes: 200 fast sync, 201 full sync
                if (event.getAttributes().containsKey("FULL_SYNC")) {
                    syncMode =
                            ((Boolean) event.getAttributes().get("FULL_SYNC")).booleanValue() ? 201
                                    : 200;
                    getSession().putInt("smSyncMode", syncMode);
                } else if (hasRemovedAccounts()) {
                    log.verboseFormat("Sync.SyncManager", "SyncManager|Full Sync as one or more Accounts Removed.");
                    syncMode = 201;
                } else {
                    syncMode = getSession().getInt("smSyncMode", 201);
                }
                if (201 == syncMode) {
                    settings.setFullSync(true);
                }

                log.verboseFormat("Sync.SyncManager", "SyncManager|SYNC: MODE::" + dumpSyncMode(syncMode));

                // Device info is sent on every full sync or when forced; the force flag is
                // cleared, so it acts for one sync only.
                if (getSession().getBoolean("smForceSendDevinfo", false) || (201 == syncMode)) {
                    getSession().remove("smForceSendDevinfo");
                    settings.forceSendDevInfo();
                }
                
                // Each network setting is applied only when its key exists in the session;
                // otherwise the SDK keeps its own value.
                if (getSession().contains("network_retries_count_int")) {
                    int localretries = getSession().getInt("network_retries_count_int", 0);
                    settings.setNetworkRetries(localretries);
                }
                
                if (getSession().contains("network_retry_delay_int")) {
                    int delaytime = getSession().getInt("network_retry_delay_int", 0);
                    settings.setNetworkRetryDelay(delaytime);
                }
                
                if (getSession().contains("network_timeout_int")) {
                    int timeout = getSession().getInt("network_timeout_int", 0);
                    settings.setNetworkTimeout(timeout);
                }
                
                syncInitiatorId =
                        getSession().getInt("smSyncInitiatorID", SyncSettings.InfoSIRP.DEFAULT_INITIATOR.intValue());
                settings.setInfoSirp(new SyncSettings.InfoSIRP(syncInitiatorId));

                conflictResolution = getSession().getInt("smConflictRes", 1);
                settings.setConflictResolution(conflictResolution);

                lastSyncError = getSession().getInt("smLastSyncError", 0);
                dataClasses = getSession().getInt("smDataClasses", 1);
                boolean needXMLEncoding = getSession().getBoolean("smEncodingXML", false);
                boolean needFilter = getSession().getBoolean("smFilteringOn", false);
                // String.valueOf turns a missing attribute into "null", so only a value whose
                // string form is exactly "true" turns on crash-report collection.
                boolean erpLoggingEnabled = "true".equals(String.valueOf(event.getAttribute("erpLoggingEnabled")));
                String crashStack = null;
                String crashContactId = null;
                if (erpLoggingEnabled) {
                    SharedPreferences sharedPref =
                            androidContext.getSharedPreferences("exception_prefs", Context.MODE_PRIVATE);
                    crashStack = sharedPref.getString("contacts_sync_strace", null);
                    crashContactId = sharedPref.getString("exception_contact_uid", null);
                }
                // An error report is added when the last sync failed or a crash trace is stored.
                // For example, lastSyncError 4 gives erpCode 407 while the string code sent is
                // "4", and lastSyncError 0 with a crash trace falls to the default, 403.
                if (lastSyncError != 0 || !TextUtils.isEmpty(crashStack)) {
                    // maps the last sync error to the error report code sent to the server
                    int erpCode;
                    switch (lastSyncError) {
                        case 1:
                            erpCode = 401;
                            break;
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                        case 10:
                        case 11:
                        case 12:
                        case 17:
                        case 18:
                            erpCode = 407;
                            break;
                        case 3:
                            erpCode = 404;
                            break;
                        case 102:
                            erpCode = 402;
                            break;
                        default:
                            erpCode = 403;
                            break;
                    }
                    String erpCodeStr = Integer.toString(lastSyncError);
                    settings.setInfoErp(new SyncSettings.InfoERP(erpCode, erpCodeStr, crashStack, crashContactId));
                }
                // Bit 1 of smDataClasses turns on contacts, whose target mode is the chosen sync
                // mode; filtering swaps the code type from "CONTACTS" to "CON".
                if ((dataClasses & 1) != 0) {
                    int targetClass = 0;
                    targetClass = syncMode;
                    String codeType = "CONTACTS";
                    if(needFilter) {
                        codeType = "CON";
                    }                 
                    settings.addDataclass(new SyncSettings.SyncDataclass(targetClass, "contacts", codeType));
                }
                settings.setProtocolVersion(2);
                // smEncodingXML chooses plain XML; the default is WBXML.
                if (needXMLEncoding) {
                    settings.setContentType("application/vnd.syncml+xml");
                } else {
                    settings.setContentType("application/vnd.syncml+wbxml");
                }
                settings.setSessionTimeout(180);
                // prepare is called only after every setting has been applied, just before the
                // client is built.
                settings.prepare();

                Configuration configuration = (Configuration) bundleContext.getService(Configuration.class.getName());
                ClientCore client = new ClientCoreImpl(configuration, settings, log, isDeviceTabletType(), androidContext);

                // The listener attribute may be absent; the interrupter then still checks for
                // cancellation and simply forwards nothing.
                ProgressListener progressListener = (ProgressListener) event.getAttribute("syncProgressListener");
                interrupter = new ProgressListnerInterrupter(progressListener);

                client.setProgressListener(interrupter);
                if (lastSyncError == 0) {
                    lastSyncError = 102;
                }
                result = client.sync(accountName);
                
                // result 11: the contact snapshots are reset and the sync is retried once
                resyncing = 11 == result.getResultCode() && localRetry < 1;
                if (11 == result.getResultCode()) {
                    this.log.verboseFormat("Sync.SyncManager", "calling reset...");
                    DocumentStore documentStore = (DocumentStore) this.bundleContext.getService(DocumentStore.class.getName());
                    Utils.resetContactSnapshots(this.androidContext, this.log, documentStore);
                }
                
                // From here on, any further pass first posts an endpoint update with the request's
                // attributes.
                networkChanged = true;
                localRetry++;
            } while (resyncing);
            lastSyncError = result.getResultCode();
            syncBoxUrl = result.getSyncBoxUrl();
            log.verboseFormat("Sync.SyncManager", "SyncManager|SYNC: execute result code %d", result.getResultCode());
            // Each SDK result code is mapped to a response. Code 0 answers with response code 0,
            // code 1 with response code 2, and every failure with response code 3 plus an error
            // code and a SyncPlatformServiceException.
            switch (result.getResultCode()) {
                case 0: {
                    log.verboseFormat("Sync.SyncManager", "SyncManager|SYNC: sync success");
                    // After success the mode reported through buildSyncState becomes fast sync
                    // (200).
                    syncMode = 200;
                    Hashtable<String, Object> resultParams = buildSyncState();
                    sendResponse(event, 0, resultParams);
                    // Stored crash details are cleared only when the result reports no errors, so
                    // they are sent again in the next error report.
                    if(!result.hasErrors()) {
                        SharedPreferences sharedPref =
                                androidContext.getSharedPreferences("exception_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.remove("contacts_sync_strace");
                        editor.remove("exception_contact_uid");
                        editor.apply();
                    }
                    return;
                }

                case 1: {
                    log.verboseFormat("Sync.SyncManager", "SyncManager|SYNC: sync cancelled");
                    Hashtable<String, Object> resultParams = buildSyncState();
                    sendResponse(event, 2, resultParams);
                    return;
                }

                // These three codes share error code 25. They build their params directly, so the
                // sync box URL and the retry-after value are not included.
                case 2:
                case 11:
                case 17: {
                    String errorMessage = result.getException().getMessage();
                    errorMessage = (errorMessage == null) ? "no error message" : errorMessage;
                    SyncPlatformServiceException exception = new SyncPlatformServiceException(25, errorMessage);
                    Hashtable<String, Object> resultParams = new Hashtable<String, Object>();
                    resultParams.put("id", requestId);
                    resultParams.put("resultCode", 25);
                    resultParams.put("accountName", accountName);
                    resultParams.put("exception", exception);
                    sendResponse(event, 3, resultParams);
                    return;
                }
                // The SDK's exception detail and the original F1Exception are kept inside the
                // error 5 exception.
                case 3: {
                    F1Exception reason = result.getException();
                    String errorMessage = reason.getMessage();
                    int errorCode = reason.getExceptionDetail();
                    sendResponse(event, 3, buildResultParams(5,
                            new SyncPlatformServiceException(5, errorMessage, errorCode, reason)));

                    return;
                }
                // Result codes map to error codes 5 to 7, 7 to 10, 8 and 16 to 8, 12 to 13 and 18
                // to 31; 433 and 434 pass through unchanged.
                case 5: {
                    int errorCode = 7;
                    String errorMessage = result.getException().getMessage();
                    setFailEventResult(event, errorCode, errorMessage);
                    return;
                }
                case 7: {
                    int errorCode = 10;
                    String errorMessage = result.getException().getMessage();
                    setFailEventResult(event, errorCode, errorMessage);
                    return;
                }
                case 8:
                case 16: {
                    int errorCode = 8;
                    String errorMessage = result.getException().getMessage();
                    setFailEventResult(event, errorCode, errorMessage);
                    return;
                }
                case 12: {
                    int errorCode = 13;
                    String errorMessage = result.getException().getMessage();
                    setFailEventResult(event, errorCode, errorMessage);
                    return;
                }
                case 18: {
                    int errorCode = 31;
                    String errorMessage = result.getException().getMessage();
                    setFailEventResult(event, errorCode, errorMessage);
                    return;
                }
                // The Retry-After header is read as a Long number of seconds. For 120 seconds the
                // retry time is now plus 120,000 ms, and nextSyncIntervalTime is moved only when
                // that time is later than the stored value, never earlier.
                case 19: {
                    if (null != result && null != result.getException()) {
                        HttpException httpException = (HttpException)result.getException();
                        Object objRetryAfter = httpException.getHeader("Retry-After");
                        if (null != objRetryAfter) {
                            Long retryTimeSecond = (Long)objRetryAfter;
                            retryAfterTime = retryTimeSecond.intValue();
                            Date previousNextSyncTime;
                            long inMillis = retryTimeSecond * 1000;
                            long retryTimeinMillis = System.currentTimeMillis() + inMillis;
                            log.verboseFormat("Sync.SyncManager", "setRetryAfterValue in milliseconds is : " + retryTimeinMillis);
                            accountSharedPerferenceDocumentStore = openStore("Account_props");
                            long nextSyncIntervalTimeinMillis = accountSharedPerferenceDocumentStore.getLong("nextSyncIntervalTime", 0);
                            log.verboseFormat("Sync.SyncManager", "current Next sync interval time is : " + nextSyncIntervalTimeinMillis);
                            if (retryTimeinMillis > nextSyncIntervalTimeinMillis) {
                                accountSharedPerferenceDocumentStore.putLong("nextSyncIntervalTime", retryTimeinMillis);
                                previousNextSyncTime = new Date();
                                previousNextSyncTime.setTime(retryTimeinMillis);
                                log.verboseFormat("Sync.SyncManager", "retryAfter time is more than current NextSyncTime, so nextSyncTime updated with retryTime : " + previousNextSyncTime);
                            }
                            else {
                                log.verboseFormat("Sync.SyncManager", "current NextSyncTime is more than retryTime, so nextSyncTime remains same : " + nextSyncIntervalTimeinMillis);
                            }
                        }
                    }
                    int errorCode = 29;
                    String errorMessage = result.getException().getMessage();
                    setFailEventResult(event, errorCode, errorMessage);
                    return;
                }
                case 433: {
                    int errorCode = 433;
                    String errorMessage = result.getException().getMessage();
                    setFailEventResult(event, errorCode, errorMessage);
                    return;
                }
                case 434: {
                    int errorCode = 434;
                    String errorMessage = result.getException().getMessage();
                    setFailEventResult(event, errorCode, errorMessage);
                    return;
                }

                // Unlisted codes report error 11, using the exception message or, without an
                // exception, a message naming the result code.
                default: {
                    String errorMessage;
                    if (result.getException() != null) {
                        errorMessage = result.getException().getMessage();
                    } else {
                        errorMessage = "Sync process failed, error code: " + result.getResultCode();
                    }
                    setFailEventResult(event, 11, errorMessage);
                    return;
                }
            }
        } else {
            // Sync is disabled, set an alarm to retry after 10 min
            boolean reportError = true;
            // A FORCEFULL_SYNC value of true suppresses the retry alarm; the failure response
            // below is still sent.
            if (event.getAttributes().containsKey("FORCEFULL_SYNC")) {
                reportError = !((Boolean) event.getAttributes().get("FORCEFULL_SYNC")).booleanValue();
            }

            if (reportError) {
                int seconds = 600 * 1000; // 10 mins in milli seconds
                long registeredTime = System.currentTimeMillis() + seconds;
                AlarmEvent alarmEvent = new AlarmEvent(registeredTime, 0, accountName);
                AlarmManager alarmManager = (AlarmManager) bundleContext.getService(AlarmManager.class.getName());
                // An alarm for this account and event is removed before the new one is added, and
                // its trigger time and the NeedRetry flag are stored in the session.
                if (alarmManager != null && alarmEvent != null) {
                    getSession().putBoolean("NeedRetry", true);
                    alarmManager.removeAlarm(accountName, alarmEvent);
                    getSession().putLong("RetryHandler" + "/registeredAlarmTime", alarmEvent.getAlarmDate().getTime());
                    alarmManager.addAlarm(accountName, alarmEvent);
                }

            }

            // The empty message becomes "no error message" in setFailEventResult.
            setFailEventResult(event, 32, "");
            // getParent returns the response that setFailEventResult just attached, so
            // failure.retry is set on that response; the order of these two lines matters.
            event.getParent().getAttributes().put("failure.retry", Boolean.TRUE);
        }
    }

    /**
     * Wraps the caller's progress listener so that cancellation takes effect at the SDK's next
     * progress callback: each callback checks the flag first and throws
     * OperationCancelledException before forwarding.
     */
    protected static class ProgressListnerInterrupter implements ProgressListener {
        /**
         * Volatile so that an interrupt() made on another thread is seen by the sync thread's next
         * check.
         */
        private volatile boolean interrupted;

        /**
         * May be null, in which case callbacks only check for cancellation.
         */
        private ProgressListener delegate;

        public ProgressListnerInterrupter(ProgressListener delegate) {
            this.delegate = delegate;
        }

        /**
         * One-way: the flag is never cleared, and each sync attempt uses a new instance.
         */
        public final void interrupt() {
            interrupted = true;
        }

        private void checkInterrupted() throws OperationCancelledException {
            if (interrupted) {
                throw new OperationCancelledException();
            }
        }

        @Override
        public final void onFinished() throws OperationCancelledException {
            checkInterrupted();
            if (delegate != null) {
                delegate.onFinished();
            }
        }

        @Override
        public final void onItemProgress(String xmlDataClassName, int progressValue,
                                         int bytesDone, int bytesTotal, int modCount, int syncDirection)
                throws OperationCancelledException {
            checkInterrupted();
            if (delegate != null) {
                delegate.onItemProgress(xmlDataClassName, progressValue, bytesDone, bytesTotal, modCount,
                        syncDirection);
            }
        }

        @Override
        public final void onItemStarted(String xmlDataClassName, String progressEvent, int syncDirection)
                throws OperationCancelledException {
            checkInterrupted();
            if (delegate != null) {
                delegate.onItemStarted(xmlDataClassName, progressEvent, syncDirection);
            }
        }

        @Override
        public final void onItemFinished(String xmlDataClassName, String progressEvent, int syncDirection)
                throws OperationCancelledException {
            checkInterrupted();
            if (delegate != null) {
                delegate.onItemFinished(xmlDataClassName, progressEvent, syncDirection);
            }
        }

        @Override
        public final void onProgress(int percent) throws OperationCancelledException {
            checkInterrupted();
            if (delegate != null) {
                delegate.onProgress(percent);
            }
        }
    }

    protected ProgressListnerInterrupter interrupter;

    /**
     * Used only for logging; unknown values are shown with their number, so 999 gives "UNKNOWN :
     * 999".
     */
    private static String dumpSyncMode(int syncMode) {
        String rv = "";
        switch (syncMode) {
            case 200: {
                rv = "FASTSYNC";
                break;
            }
            case 201: {
                rv = "FULLSYNC";
                break;
            }
            case 202: {
                rv = "ONEWAY_FROM_CLIENT";
                break;
            }
            case 203: {
                rv = "REFRESH_FROM_CLIENT";
                break;
            }
            case 204: {
                rv = "ONEWAY_FROM_SERVER";
                break;
            }
            case 205: {
                rv = "REFRESH_FROM_SERVER";
                break;
            }
            case 224: {
                rv = "SUSPEND";
                break;
            }
            case 225: {
                rv = "RESUME";
                break;
            }
            case 260: {
                rv = "REMOTE_SEARCH";
                break;
            }

            default:
                rv = "UNKNOWN : " + syncMode;
        }
        return rv;
    }

    private SharedPreferenceDocumentStore openStore(String dbName) {
        return SharedPreferenceDocumentStore.create2(androidContext, dbName);
    }

    /**
     * A null or blank message is replaced before it is logged and sent, and the failure always
     * uses response code 3.
     */
    private void setFailEventResult(Event event, int errorCode, String errorMessage) {
        if (errorMessage == null || errorMessage.trim().isEmpty()) {
            errorMessage = "no error message";
        }

        log.warn("Sync.SyncManager", "SyncManager|SYNC: setFailEventResult errorMessage= %s, ErrorCodes code:%d",
                errorMessage, errorCode);
        sendResponse(
                event,
                3,
                buildResultParams(errorCode, new SyncPlatformServiceException(errorCode, errorMessage)));
    }

    /**
     * The event attribute takes priority over the session value; the result is null when neither
     * is set.
     */
    private String getStringParam(Event event, String key) {
        String param = (String) event.getAttribute(key);
        if (param == null) {
            param = getSession().getString(key, null);
        }
        return param;
    }
    
    /**
     * Rebuilds the supported accounts and compares the stored comma-separated list with the
     * current one. It returns true when any stored account is missing now, so stored "a,b" against
     * current "a" is true. It returns false when the service is absent or either list is blank.
     */
    private boolean hasRemovedAccounts() {
        SupportedAccountsService supportedAccountService = (SupportedAccountsService)bundleContext.getService(SupportedAccountsService.class.getName());
        if (supportedAccountService != null) {
            supportedAccountService.buildSupportedAccounts();
            String supportedAccountsSharedPrefStr = supportedAccountService.getSupportedAccountsAsString();
            String supportedAccountSharedPrefStr =
                    Treasure.open(androidContext, "Account_props").getString(
                            "supportedAccounts", "");
            if( !supportedAccountSharedPrefStr.trim().isEmpty() && !supportedAccountsSharedPrefStr.trim().isEmpty()){
            List<String> supportedAccountList =
            		Arrays.asList(supportedAccountSharedPrefStr.split(","));
            List<String> expectedAccountlist =
            		Arrays.asList(supportedAccountsSharedPrefStr.split(","));
            for (String account : supportedAccountList) {
                if( !expectedAccountlist.contains(account) ){
                    return true;
                }
            }  
            }
        }      
        return false;
    }

    /**
     * The response is not posted here; it is attached as the request's parent and carries the
     * request's payload.
     */
    private static void sendResponse(Event reqEvent, int resultCode, Hashtable<String, Object> params) {
        Event resultParent = new Event(responseEventName, null, params, resultCode, reqEvent.getPayload());
        reqEvent.setParent(resultParent);
    }

    /**
     * Reports the settings used by the latest attempt so that the caller can keep them for the
     * next sync.
     */
    private Hashtable<String, Object> buildSyncState() {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("id", requestId);
        params.put("smSyncInitiatorID", syncInitiatorId);
        params.put("smConflictRes", conflictResolution);
        params.put("smDataClasses", dataClasses);
        params.put("smLastSyncError", lastSyncError);
        params.put("smSyncMode", syncMode);
        params.put("smSyncBoxUrl", syncBoxUrl);
        return params;
    }

    /**
     * The sync box URL is added only when it is set, because Hashtable rejects null values. A
     * pending retry-after value is reported once and then cleared, so it does not leak into a
     * later response.
     */
    private Hashtable<String, Object> buildResultParams(int errorCode, Exception mapiException) {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("id", requestId);
        params.put("resultCode", errorCode);
        if (syncBoxUrl != null) {
            params.put("smSyncBoxUrl", syncBoxUrl);
        }
        params.put("exception", mapiException);
        
        if (retryAfterTime > 0)
        {
            params.put("RETRY_AFTER_TIME", retryAfterTime);
            retryAfterTime = 0;
        }
        
        return params;
    }

}
