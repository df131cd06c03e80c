/*
 * Obtains authentication tokens for a "sp/action/getTokens" event, saves them, and on a
 * "sp/action/reset" event may delete the SSO token held by an on-device login-client content
 * provider. handleEventInternal picks one of three paths: resend the stored NAB token, run the
 * SAML flow, or follow getConnectionType. On connection type 2 it first fetches a provider token
 * and rewrites the request around it; type 1 fails with error 37 unless the flow is SAML, and type
 * 0 fails with error 5. getTokens runs the event through eventRunner, validates the Tokens result,
 * writes it to "ch_prefs" and the session, and copies values back into the event;
 * doActionBasedOnError turns type-2 failures into one more type-2 attempt, a type-1 fallback or a
 * new exception. The per-event fields vlcToken, retry, isRequestFromHH and isSamlLogin are shared
 * state across these calls, and waitObj is the monitor for both the network wait and the token
 * poll.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.handler.AbstractWsgHandler;
import com.torsavio.android.sync.utils.SyncServiceConstants;
import com.torsavio.android.wsgModel.Tokens;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.OperationCancelledException;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * Passes null to its base and uses the inherited bundleContext, eventRunner, encryption, log and
 * getSession() throughout.
 */
public class TokenHandler extends AbstractWsgHandler implements
        SyncServiceConstants {
    private static final String LOG_TAG = TokenHandler.class.getSimpleName();

    /**
     * Wakes one thread blocked on waitObj when a connectivity broadcast arrives and a network is
     * active; broadcasts received while still offline are ignored, so the waiter keeps waiting
     * until its timeout.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (isNetworkAvailable()) {
                synchronized (waitObj) {
                    waitObj.notify();
                }
            }
        }
    }

    /**
     * Tried in this order by queryVlcToken, which stops at the first URI that returns a cursor;
     * deleteVlcToken and the content observers act on both.
     */
    private static final Uri[] VLC_SILENT_CONTENT_URIS = new Uri[] {
            Uri.parse("content://com.pelvatix.loginclient/token/silent"),
            Uri.parse("content://com.pelvatix.services.loginclient/token/silent") };

    /**
     * Looked up again on every event before any other step, because the prefs, connectivity and
     * content-resolver helpers all depend on it.
     */
    private Context androidContext;
    /**
     * Either the Base64 form of the provider's token column or the emulated token unchanged; null
     * or empty makes updatePropsForSSO fall back to connection type 1.
     */
    private String vlcToken;
    /**
     * Set from the HHUX attribute and lengthens waits: getConnectionType blocks for a network only
     * when it is true, and getVlcToken polls 90 rounds instead of 12.
     */
    private boolean isRequestFromHH;
    /**
     * Makes connection type 1 a valid path and turns on the checks in validateUser; it is assigned
     * only in the non-NAB branch.
     */
    private boolean isSamlLogin;
    /**
     * Reset to 0 per getTokens event; retrySSO lets type 2 be repeated once, after which it falls
     * back to type 1.
     */
    private int retry;

    /**
     * Shared monitor for waitForNetwork and the getVlcToken poll; NetworkChangeReceiver notifies
     * on it.
     */
    private final Object waitObj = new Object();
    /**
     * Set by VLCTokenContentObserver.onChange and cleared by getVlcToken; being static it is
     * shared by every instance.
     */
    private static boolean isVlcTokenAvailable = false;
    /**
     * Observers currently registered on VLC_SILENT_CONTENT_URIS, or null when none are registered.
     */
    private ContentObserver[] vlcContentObservers = null;

    public TokenHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event,
            ServiceReference eventDescriptor) throws SyncPlatformServiceException, OperationCancelledException {
        androidContext = (Context) bundleContext.getService(Context.class.getName());

        if ("sp/action/getTokens".equals(event.getName())) {
            // Throws 29 while a stored Retry-After time is still in the future, so no request is
            // sent before that time.
            checkForRetryAfterAndRemove();

            // Each new getTokens event gets a fresh type-2 retry allowance.
            retry = 0;
            Hashtable<String, Object> attrs = event.getAttributes();
            isRequestFromHH = isRequestFromHybridHux(attrs);
            log.verboseFormat(LOG_TAG,
                    "RequestFromHybridHux: " + isRequestFromHH);
            // Request the tokens using the stored NAB token
            if (attrs.containsKey("use_nab_token")) {
                log.verboseFormat(LOG_TAG,
                        "make get tokens based on NAB token");
                // The NAB path skips all connection checks: the attributes are rewritten to send
                // the stored NAB token with the "sncr.token" header and the stored auth type, and
                // a failure here is not passed to doActionBasedOnError.
                attrs.put("AUTH_DOMAIN_HEADER",
                        "sncr.token");
                attrs.put("TOKEN",
                        readStringFromSessionPrefs("nabToken"));
                attrs.put("authType",
                        readStringFromSessionPrefs("authType"));
                getTokens(event);
            } else {
                isSamlLogin = isSamlFlow(attrs);
                log.verboseFormat(LOG_TAG, "isSAMLAuthentication: "
                        + isSamlLogin);
                // SAML forces type 1, so getConnectionType and its possible network wait are
                // skipped even when type 2 would be available.
                doActionBasedOnConnectionType(event, isSamlLogin ? 1
                        : getConnectionType());
            }
        } else {
            // Event names other than getTokens and reset have no effect here.
            if(shouldTokenBeDeleted(event)) {
                deleteVlcToken();
            }
        }
    }

    /**
     * Deletion happens only on reset for a non-tablet session whose connection type is 2, that is,
     * with an active network and device_sso_client equal to "true".
     */
    private boolean shouldTokenBeDeleted(Event event){
        return "sp/action/reset".equals(event.getName())
                    && !getSession().getBoolean(
                            "device_tablet_type", false)
                            && 2 == getConnectionType();
    }

    /**
     * Retry-After holds an absolute epoch-millisecond time written by setRetryTimeIfEligible.
     * Example: stored 1,000,000 and now 999,000 throws 29; now 1,001,000 removes the key and lets
     * the request go on.
     */
    private void checkForRetryAfterAndRemove() throws SyncPlatformServiceException {
        SharedPreferences pref = androidContext.getSharedPreferences(
                "ch_prefs", Context.MODE_PRIVATE);
        log.verboseFormat(LOG_TAG, "RETRY_AFTER Flag: " + pref.getLong(
                "Retry-After", 0));
        if (pref.contains("Retry-After")) {
            if (System.currentTimeMillis() > pref.getLong(
                    "Retry-After", 0)) {
                pref.edit().remove("Retry-After").apply();
            } else {
                throw new SyncPlatformServiceException(
                        29);
            }
        }
    }

    /**
     * True only when HHUX is present and equals 1; the value is expected to be an Integer.
     */
    private boolean isRequestFromHybridHux(Hashtable<String, Object> attrs) {
        return null != attrs && attrs.containsKey("HHUX")
                && 1 == (Integer) attrs
                        .get("HHUX");
    }

    /**
     * Type 1 without SAML throws 37, and type 0 throws 5. Type 2 fetches the SSO token and
     * rewrites the attributes. SAML type 1 and any other value go straight to getTokens.
     */
    private void doActionBasedOnConnectionType(Event event,
            int connectionType) throws SyncPlatformServiceException, OperationCancelledException {
        switch (connectionType) {
        case 1:
            if (!isSamlLogin) {
                log.verboseFormat(LOG_TAG,
                        "ConnectionType: 1=CONNECTION_WIFI");
                // The caller receives the event at priority 3 together with error 37.
                event.setPriority(3);
                throw new SyncPlatformServiceException(
                        37);
            }
            break;
        case 2:
            log.verboseFormat(LOG_TAG,
                    "ConnectionType: 2=CONNECTION_LTE");
            // retriveSSOToken tolerates a missing token, so updatePropsForSSO decides what
            // follows: rewrite the request, or fall back to type 1.
            retriveSSOToken();
            updatePropsForSSO(event, event.getAttributes());
            break;
        case 0:
            log.verboseFormat(LOG_TAG,
                    "ConnectionType: 0=NO_NETWORK");
            throw new SyncPlatformServiceException(
                    5);

        }
        // Only type-2 failures are remapped; for any other type the exception is logged and
        // propagates with its original code.
        try {
            getTokens(event);
        } catch (SyncPlatformServiceException e) {
            if (2 != connectionType) {
                log.verboseFormat(LOG_TAG,
                        "Exception Code is : %d", e.getErrorCode());
                throw e;
            }
            // doActionBasedOnError may call back into this method with type 1 or 2; the retry
            // field limits how often type 2 can be re-entered.
            doActionBasedOnError(e.getErrorCode(), event);
        }
    }

    /**
     * With a token, the request authenticates as device_mdn using the SSO token under the
     * "vzw.devices.sso.domain" header. Without one, any leftover TOKEN attribute is removed and
     * type 1 is run, which throws 37 unless the flow is SAML.
     */
    private void updatePropsForSSO(Event event,
            Hashtable<String, Object> attrs) throws SyncPlatformServiceException, OperationCancelledException {
        if (vlcToken != null && !vlcToken.isEmpty()) {
            if (null != attrs) {
                attrs.put("userName", bundleContext
                        .getProperty("device_mdn"));
                attrs.put("TOKEN", vlcToken);
                attrs.put("AUTH_DOMAIN_HEADER",
                        "vzw.devices.sso.domain");
            }
        } else {
            if (null != attrs && attrs.containsKey("TOKEN")) {
                attrs.remove("TOKEN");
            }
            doActionBasedOnConnectionType(event, 1);
        }
    }

    /**
     * Codes 35 (no provider found or answering) and 34 (no token obtained) are swallowed, leaving
     * vlcToken as the query left it. Other SyncPlatformServiceException codes propagate, and any
     * other exception is only logged.
     */
    private void retriveSSOToken() throws SyncPlatformServiceException {
        try {
            validateAndQueryVlcToken();
            log.verboseFormat(LOG_TAG, "VerizonLoginClientToken available: %s",
                    vlcToken != null);
        } catch (SyncPlatformServiceException e) {
            if (35 != e
                    .getErrorCode()
                    && 34 != e
                            .getErrorCode()) {
                throw e;
            }
        } catch (Exception e) {
            log.warn(LOG_TAG,
                    "Exception:"+e.getMessage());
        }
    }

    /**
     * Maps server errors from a type-2 attempt. Example: 10019 deletes the SSO token and repeats
     * type 2 once, while 10018 first waits 60 s and then repeats without deleting. 10021 and 10023
     * repeat at once. 10020 becomes 40, 10022 becomes 41, and 10050 is rethrown unchanged; any
     * other code falls back to type 1.
     */
    private void doActionBasedOnError(int errorCode, Event event)
            throws SyncPlatformServiceException, OperationCancelledException {
        log.verboseFormat(LOG_TAG, "TokenError: %d", errorCode);
        switch (errorCode) {
        case 10019:
            retrySSO(true, event);
            break;
        case 10018:
            // The 60-second pause happens only before the first repeat; later calls go to type 1
            // without waiting.
            if (retry <= 0) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    log.warn(LOG_TAG,
                            "InterruptedException:"+e.getMessage());
                }
            }
            retrySSO(false, event);
            break;
        case 10021:
        case 10023:
            retrySSO(false, event);
            break;
        case 10020:
            throw new SyncPlatformServiceException(
                    40);
        case 10022:
            throw new SyncPlatformServiceException(
                    41);
        case 10050:
            throw new SyncPlatformServiceException(errorCode);
        default:
            doActionBasedOnConnectionType(event, 1);
            break;
        }
    }

    /**
     * retry is incremented before the recursive call, so a second failure inside it takes the
     * type-1 branch. Example: the first 10019 moves retry from 0 to 1, deletes the token and
     * reruns type 2; a second 10019 finds retry at 1 and runs type 1.
     */
    private void retrySSO(boolean isExpired, Event event)
            throws SyncPlatformServiceException, OperationCancelledException {
        if (retry <= 0) {
            retry++;
            if (isExpired) {
                deleteVlcToken();
            }
            doActionBasedOnConnectionType(event, 2);
        } else {
            doActionBasedOnConnectionType(event, 1);
        }
    }

    /**
     * A null result means the call failed: setRetryTimeIfEligible throws the parent's resultCode
     * if one is set, and otherwise this returns with nothing changed. On success both validations
     * run before persistTokens, so a rejected result stores nothing.
     */
    private void getTokens(Event event)
            throws SyncPlatformServiceException {

        Tokens wsgResult = (Tokens) eventRunner.execute(
                event,
                1);
        if (wsgResult == null) {
            setRetryTimeIfEligible(event);

        } else {
            validateIfCloudAccountExists(event, wsgResult);
            validateUser(event, wsgResult);

            // The accountName attribute is read here as the fallback login name before it is
            // overwritten with the auth token just below.
            persistTokens(wsgResult,
                    (String) event.getAttribute("accountName"),
                    event);

            event.putAttribute("accountName",
                    wsgResult.getAuthToken());
            setEventPropsWithTokens(event, wsgResult);
            // The event takes its parent's priority, undoing any priority set along the way.
            event.setPriority(event.getParent().getPriority());
            event.setParent(event.getParent());
        }
    }

    private void setEventPropsWithTokens(Event event, Tokens wsgResult)
            throws SyncPlatformServiceException {

        // Status codes 4548, 4546 and 4552 are recorded in prefs and on the parent event instead
        // of attaching the tokens. 4552 becomes an exception only when
        // govt_account_feature_enabled is stored as false. persistTokens has already run by this
        // point.
        if (isDVAccountBlocked(wsgResult)) {
            if (!androidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE)
                    .getBoolean("govt_account_feature_enabled",
                            true) && 4552 == wsgResult.getTokenStatus().getStatusCode()) {
                throw new SyncPlatformServiceException(wsgResult.getTokenStatus().getStatusCode(), wsgResult.getTokenStatus().getStatusMessage());
            }
            updateSharedPrefWithDVAccountCode(wsgResult);
            event.getParent().getAttributes().put("dvAccountStatusCode", wsgResult.getTokenStatus().getStatusCode());
        } else {
            // Only results that are not blocked are attached to the event as tokenResultObj.
            event.getAttributes().put(
                    "tokenResultObj",
                    wsgResult);
        }
    }

    /**
     * Checks run only in the SAML flow. An MDN-typed result is rejected with 51 when the request
     * came through vzt_wifi_login. On a non-tablet session an MDN-typed result also needs
     * device_mdn set (else 33) and equal to the auth token (else 47 with the id token).
     */
    private void validateUser(Event event, Tokens wsgResult)
            throws SyncPlatformServiceException {
        if (isSamlLogin) {
            if (event.getAttributes().containsKey(
                    "vzt_wifi_login")
                    && wsgResult
                            .getIdToken()
                            .equalsIgnoreCase("MDN")) {
                throw new SyncPlatformServiceException(
                        51);
            }

            // Runs before persistTokens, so loginUsername reaches the session map through
            // getAccessToken.
            wsgResult.setAccessToken((String) event.getAttribute("loginUsername"));
            if (wsgResult.getIdToken().equalsIgnoreCase(
                    "MDN")
                    && !getSession().getBoolean(
                            "device_tablet_type", false)) {
                String MDN = bundleContext
                        .getProperty("device_mdn");
                if (MDN == null) {
                    throw new SyncPlatformServiceException(
                            33);
                } else if (!MDN.equals(wsgResult.getAuthToken())) {
                    throw new SyncPlatformServiceException(
                            47,
                            wsgResult.getIdToken());
                }
            }
        }
    }

    private void validateIfCloudAccountExists(Event event,
            Tokens wsgResult) throws SyncPlatformServiceException {
        log.verboseFormat(LOG_TAG,
                "wsgResult.getLobIndicator(): "
                        + wsgResult.getUserToken());

        // A vzt_wifi_login request that returns a CID-typed result with no device token fails with
        // 46, carrying the user token.
        if (event.getAttributes().containsKey("vzt_wifi_login")
                && wsgResult.getIdToken().equalsIgnoreCase(
                        "CID")
                && null == wsgResult.getDeviceToken()) {
            throw new SyncPlatformServiceException(
                    46,
                    wsgResult.getUserToken());
        }
    }

    /**
     * A resultCode on the parent marks a server failure. Any RETRY_AFTER_TIME is turned into an
     * absolute time and stored before that code is thrown; without a resultCode the method returns
     * normally.
     */
    private void setRetryTimeIfEligible(Event event)
            throws SyncPlatformServiceException {
        if (null != event.getParent().getAttributes()
                && event.getParent().getAttributes()
                        .containsKey("resultCode")) {
            if (event.getParent().getAttributes()
                    .containsKey("RETRY_AFTER_TIME")) {
                Object time = event.getParent().getAttributes()
                        .get("RETRY_AFTER_TIME");

                SharedPreferences sharedPrefs = androidContext
                        .getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong("Retry-After",
                        getRetryAfterTime(time));
                editor.apply();
            }
            log.verboseFormat(LOG_TAG, "ResultCode: "
                    + event.getParent().getAttribute("resultCode"));
            throw new SyncPlatformServiceException(
                    (Integer) event.getParent().getAttribute("resultCode"));
        }
    }

    private void updateSharedPrefWithDVAccountCode(Tokens token) {
        SharedPreferences sharedPrefs = androidContext.getSharedPreferences(
                "ch_prefs", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
        // Saved next to the flag on the parent event so the blocked status is still available
        // after this event ends.
        editor.putInt("dvAccountStatusCode",
                token.getTokenStatus().getStatusCode());
        editor.apply();
    }

    /**
     * Only these three status codes count as blocked; every other code lets the tokens be
     * attached.
     */
    private boolean isDVAccountBlocked(Tokens token) {
        return 4548 == token.getTokenStatus().getStatusCode()
                || 4546 == token.getTokenStatus().getStatusCode()
                || 4552 == token.getTokenStatus().getStatusCode();
    }

    /**
     * A Date is taken as an absolute time, and a String as seconds from now. Example: "120" at now
     * = 1,000,000 ms gives 1,120,000. A null or non-numeric string gives 0, which
     * checkForRetryAfterAndRemove treats as already passed and removes.
     */
    private long getRetryAfterTime(Object afterTime) {
        long retryAfterTime = 0;
        if (afterTime instanceof Date) {
            Date date = (Date) afterTime;
            retryAfterTime = date.getTime();
        } else {
            String delayStr = (String) afterTime;

            if (null != delayStr) {
               try {
                    long currTime = System.currentTimeMillis();
                    int delay = Integer.parseInt(delayStr);

                    retryAfterTime = currTime + (delay * 1000);

                } catch (NumberFormatException e) {
                   log.warn(LOG_TAG,
                           "NumberFormatException:"+e.getMessage());
                }
            }
        }
        return retryAfterTime;
    }

    /**
     * Writes one batch to "ch_prefs" and mirrors part of it into the session map, encrypting the
     * token values in both. authtype defaults to MDN when no id token is present, and lobIndicator
     * is removed when absent. The session putAll runs even when tokens is null, with an empty map.
     */
    private void persistTokens(Tokens tokens, String phoneNumber, Event event) {
        log.verboseFormat(LOG_TAG, "persistTokens() Called");
        Map<String, String> map = new HashMap<String, String>();
        if (null != tokens) {

            SharedPreferences sharedPrefs = androidContext
                    .getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The previous login name is copied from the stored phoneNumber value before this
            // batch is applied.
            editor.putString("previous_login_name",
                    sharedPrefs.getString(
                            "phoneNumber", null));
            // An auth token longer than one character replaces the accountName fallback; a
            // one-character token keeps accountName.
            if (1 < tokens.getAuthToken().length()) {
                phoneNumber = tokens.getAuthToken();
            }
            // When the event carries newMdn, neither phoneNumber in the session nor user_name in
            // prefs is written.
            if (!event.getAttributes().containsKey("newMdn")) {
                map.put("phoneNumber", phoneNumber);
                editor.putString("user_name",
                        phoneNumber);
            }
            if (tokens.getSessionToken() != null) {
                editor.putString(
                        "nab_token",
                        encryption.encrypt(tokens.getSessionToken()));
                map.put("nabToken",
                        encryption.encrypt(tokens.getSessionToken()));
            }
            if (tokens.getSamlToken() != null) {
                editor.putString("sl_token",
                        encryption.encrypt(tokens.getSamlToken()));
                map.put("dvToken",
                        encryption.encrypt(tokens.getSamlToken()));
            }
            if (tokens.getNabToken() != null) {
                editor.putString(
                        "refresh_token",
                        encryption.encrypt(tokens.getNabToken()));
                map.put("refreshToken",
                        encryption.encrypt(tokens.getNabToken()));
            }
            if (tokens.getIdToken() != null) {
                log.verboseFormat(LOG_TAG,
                        "persistTokens::AuthType: " + tokens.getIdToken());
                editor.putString("authtype",
                        tokens.getIdToken());
                map.put("authType",
                        tokens.getIdToken());
            } else {
                log.verboseFormat(LOG_TAG,
                        "Consider MDN as the default auth type");
                editor.putString("authtype",
                        "MDN");
                map.put("authType", "MDN");
            }
            if (tokens.getDeviceToken() != null) {
                editor.putString("lcid",
                        tokens.getDeviceToken());
            }
            if (null != tokens.getRefreshToken()) {
                // The current location.uri is kept as prev_location.uri before the refresh token
                // replaces it.
                editor.putString("prev_location.uri", sharedPrefs.getString("location.uri", null));
                editor.putString("location.uri", tokens.getRefreshToken());
            }

            if (null != tokens.getUserToken()) {
                editor.putString("lobIndicator", tokens.getUserToken());
                log.verboseFormat(LOG_TAG,
                        "persistTokens()::tokens.getLobIndicator():" + tokens.getUserToken());
                 map.put("lobIndicator", tokens.getUserToken());
            } else {
                log.verboseFormat(LOG_TAG,
                        "persistTokens() is going to remove key(tokens.getLobIndicator() as its not received ");
                editor.remove("lobIndicator");
            }

            // apply() makes the values visible in memory at once and writes them to disk in the
            // background.
            editor.apply();
        }

        if(null != tokens && null != tokens.getAccessToken()) {
            map.put("loginUsername", tokens.getAccessToken());
        }
        // Session values are replaced only for the keys collected above; other session keys are
        // left as they were.
        getSession().putAll(map);
    }

    /**
     * Any active network counts; its type and connection state are not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) androidContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    // 0: no network, 1: Wi-Fi login, 2: LTE (SSO client available)
    private int getConnectionType() {
        // Only HH requests wait for a network; other requests return 0 at once when offline.
        // Example: online with device_sso_client "true" gives 2, and online with any other value
        // gives 1.
        boolean isNetworkAvailable = isNetworkAvailable();
        if (isRequestFromHH && !isNetworkAvailable) {
            waitForNetwork();

            isNetworkAvailable = isNetworkAvailable();
        }
        return isNetworkAvailable ? bundleContext.getProperty(
                "device_sso_client").equals("true") ? 2
                : 1
                : 0;
    }

    /**
     * Blocks the calling thread for up to 150 s. The receiver is registered only for this wait and
     * is always unregistered in finally; an interrupt ends the wait early and is only logged.
     */
    private void waitForNetwork() {
        log.verboseFormat(LOG_TAG, "waitForNetwork() Called");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        BroadcastReceiver networkChangeReceiver = new NetworkChangeReceiver();
        androidContext.registerReceiver(
                networkChangeReceiver, intentFilter);
        try {
            synchronized (waitObj) {
                // A timeout and a notify look the same here, which is why getConnectionType checks
                // the network again afterwards.
                waitObj.wait(150000L);
            }
        } catch (InterruptedException e) {
            log.warn(LOG_TAG,
                    "InterruptedException:"+e.getMessage());
        } finally {
           log.verboseFormat(LOG_TAG,
                    "waitForNetwork(): unregister networkChangeReceiver");
            androidContext.unregisterReceiver(networkChangeReceiver);
        }
    }

    private void checkIfValidAuthType()
            throws SyncPlatformServiceException {
        String authType = readStringFromSessionPrefs("authType");

        // A stored CID auth type rules out the SSO path entirely, failing with 37 before the
        // provider is touched.
        if (authType.equalsIgnoreCase("CID")) {
            throw new SyncPlatformServiceException(
                    37);
        }
    }

    /**
     * Tablets never use the provider. Each provider authority must resolve to one of a fixed set
     * of package names, and the second authority is tried only when the first gives no match.
     */
    private boolean isVlcServiceAvailable() {
        boolean isAvailable = false;
        if (isDeviceTabletType()) {
            log.verboseFormat(
                    LOG_TAG,
                    "VerizonClientLoginService support is not available for Tablet");
        } else {
            PackageManager pkgMgr = androidContext.getPackageManager();
            String vlcPackageName = null;
            if (pkgMgr != null) {
                ProviderInfo provInfo = pkgMgr.resolveContentProvider(
                        "com.pelvatix.loginclient", 0);
                if (provInfo != null) {
                    vlcPackageName = provInfo.packageName;
                    if (vlcPackageName
                            .equals("com.motricity.verizon.ssodownloadable")
                            || vlcPackageName
                                    .equals("com.motricity.verizon.ssoengine")) {
                        isAvailable = true;
                        log.verboseFormat(
                                LOG_TAG,
                                "VerizonClientLoginService(%s) found",
                                vlcPackageName);
                    }
                }

                if (!isAvailable) {
                    provInfo = pkgMgr
                            .resolveContentProvider(
                                    "com.pelvatix.services.loginclient",
                                    0);
                    if (provInfo != null) {
                        vlcPackageName = provInfo.packageName;
                        if (vlcPackageName
                                .equals("com.pelvatix.mips.services")) {
                            isAvailable = true;
                            log.verboseFormat(
                                    LOG_TAG,
                                    "VerizonClientLoginService(%s) found",
                                    vlcPackageName);
                        }
                    }
                }
            }

            if (!isAvailable) {
                log.verboseFormat(LOG_TAG,
                        "VerizonClientLoginService Not Found");
            }
        }
        return isAvailable;
    }

    /**
     * Order matters: the auth-type check runs first, then an emulated token bypasses the provider.
     * After that a missing provider throws 35, and a query that still yields no token throws 34.
     */
    public void validateAndQueryVlcToken()
            throws SyncPlatformServiceException {
        checkIfValidAuthType();
        if (!checkAndFetchIfTokenEmulated()) {
            if (!isVlcServiceAvailable()) {
                throw new SyncPlatformServiceException(
                        35);
            } else {
                getVlcToken();
                if (vlcToken == null) {
                    throw new SyncPlatformServiceException(
                            34);
                }
            }
        }
    }

    private void establishVlcToken() {
        // sends a intent to vlc service to establish SSO token
        Intent establishTokenActionIntent = new Intent(
                "com.motricity.verizon.ssoengine.Establish_Token");
        // Asks the login client to create a token; the query that follows may find it at once, or
        // the observers report it later.
        androidContext.sendBroadcast(establishTokenActionIntent);
    }

    /**
     * Returns true with vlcToken set to the Base64 of the token column. Returns false when the
     * cursor is empty or the token is null. Throws 35 when neither URI yields a cursor and 34 on
     * any other exception; the cursor is closed in finally on every path.
     */
    private boolean queryVlcToken() throws SyncPlatformServiceException {
        Cursor vlcCursor = null;
        Uri requestedContentUri = null;
        // Cleared first so an earlier token never survives a failed query.
        vlcToken = null;
        try {
            for (Uri uri : VLC_SILENT_CONTENT_URIS) {
                vlcCursor = androidContext.getContentResolver().query(uri,
                        null, null, null, null);
                if (vlcCursor != null) {
                    requestedContentUri = uri;
                    log.verboseFormat(LOG_TAG,
                            "Requested VLC ContentUri: %s",
                            requestedContentUri.toString());
                    break;
                }
            }

            if (vlcCursor != null && vlcCursor.moveToFirst()) {
                vlcToken = vlcCursor.getString(vlcCursor
                        .getColumnIndex("token"));
                if (vlcToken != null) {
                    // Encodes the token's bytes in the platform default charset.
                    vlcToken = new String(
                            Base64.encode(vlcToken.getBytes()));
                    return true;
                }
            } else if(vlcCursor == null) {
                throw new SyncPlatformServiceException(35);
            }
        } catch (SyncPlatformServiceException e) {
            // Rethrown as-is so that 35 is not turned into 34 by the general catch below.
            throw e;
        } catch (Exception e) {
            log.warn(LOG_TAG,
                    "Exception:"+e.getMessage());
            throw new SyncPlatformServiceException(
                    34);
        } finally {
            if (vlcCursor != null) {
                vlcCursor.close();
            }
        }
        return false;
    }

    /**
     * Triggers the token, queries once, then polls: each round waits up to 5 s on waitObj and
     * queries again only if an observer flagged a change. Example: 12 rounds is about 60 s, and 90
     * HH rounds about 450 s. Running out leaves vlcToken null, and the observers are removed in
     * finally either way.
     */
    public void getVlcToken() throws SyncPlatformServiceException {
        int retryCount = 0;
        establishVlcToken();
        try {
            if (!queryVlcToken()) {
                registerVlcContentObservers();
                int waitRetryCount = isRequestFromHH ? 90
                        : 12;
                while (retryCount < waitRetryCount) {
                    // Wait up to 5 seconds for the observer to signal a new token
                    try {
                        synchronized (waitObj) {
                            waitObj.wait(5000);
                        }
                    } catch (InterruptedException e) {
                        log.warn(LOG_TAG, "InterruptedException:"+e.getMessage());
                    }
                    if (isVlcTokenAvailable) {
                        // The flag is cleared before querying, so a later provider change can
                        // raise it again.
                        isVlcTokenAvailable = false;
                        if (queryVlcToken()) {
                            return;
                        }
                    }
                    retryCount++;
                    log.verboseFormat(LOG_TAG,
                            "TokenContentObserver WaitRetryCount: "
                                    + retryCount);
                }
            }
        } finally {
            unregisterVlcContentObservers();
        }
    }

    /**
     * Skipped when a non-blank emulated token is configured, leaving the provider untouched.
     * Otherwise each URI is deleted separately, and an unknown URI or a permission failure is
     * logged and ignored.
     */
    private void deleteVlcToken() {
        log.verboseFormat(LOG_TAG, "Invalidating SSO Token");
        String emulatedToken = getEmulatedToken();
        if ((null == emulatedToken)
                || (emulatedToken.trim().length() == 0)) {
            for (Uri uri : VLC_SILENT_CONTENT_URIS) {
                try {
                    androidContext.getContentResolver().delete(uri, null, null);
                } catch (IllegalArgumentException illegalArgEx) {
                    log.warn(LOG_TAG, "IllegalArgumentException due to unknown URI - expected if "
                            + "one of engines is not installed. ignore");
                } catch (SecurityException secExcep) {
                    log.warn(LOG_TAG,
                            "Exception when deleting token - App not signed or in system space");
                }
            }
        }
    }

    /**
     * Any non-null f1.emulate.sso_token is used as vlcToken without Base64 encoding, and the
     * provider is skipped.
     */
    private boolean checkAndFetchIfTokenEmulated() {
        String emulatedToken = getEmulatedToken();
        if (null != emulatedToken) {
            vlcToken = emulatedToken;
            return true;
        }
        return false;
    }

    private String getEmulatedToken() {
        return bundleContext
                .getProperty("f1.emulate.sso_token");
    }

    /**
     * Only raises the shared static flag; creating an observer clears it, so changes from before
     * registration are forgotten.
     */
    class VLCTokenContentObserver extends ContentObserver {
        public VLCTokenContentObserver(Handler handler) {
            super(null);
            isVlcTokenAvailable = false;
        }

        @Override
        public void onChange(boolean selfChange) {
            log.verboseFormat(
                    LOG_TAG,
                    "VLCTokenContentObserver onChange() called");
            isVlcTokenAvailable = true;
        }
    }

    private void registerVlcContentObservers() {
        // Earlier observers are removed first so none stays registered twice; one observer is
        // added per URI, without watching descendant URIs.
        unregisterVlcContentObservers();
        ContentObserver[] contentObservers = new ContentObserver[VLC_SILENT_CONTENT_URIS.length];
        for (int i = 0; i < contentObservers.length; i++) {
            contentObservers[i] = new VLCTokenContentObserver(null);
            androidContext.getContentResolver().registerContentObserver(
                    VLC_SILENT_CONTENT_URIS[i], false, contentObservers[i]);
        }
        log.verboseFormat(LOG_TAG,
                "VLCTokenContentObserver Registered");
        vlcContentObservers = contentObservers;
    }

    private void unregisterVlcContentObservers() {
        // Does nothing when no observers are registered, so it can run both before registering and
        // in getVlcToken's finally.
        if (vlcContentObservers != null) {
            for (ContentObserver obsrv : vlcContentObservers) {
                if (obsrv != null) {
                    try {
                        androidContext.getContentResolver()
                                .unregisterContentObserver(obsrv);
                    } catch (IllegalStateException illegalArgEx) {
                        log.warn(LOG_TAG,
                                "IllegalArgumentException due to not previously registered. Ignore");
                    }
                }
            }
            log.verboseFormat(LOG_TAG,
                    "VLCTokenContentObserver UnRegistered");
            vlcContentObservers = null;
        }
    }

    private boolean isSamlFlow(Hashtable<String, Object> attrs) {
        // Only the presence of saml_document matters; its value is not examined.
        return attrs.containsKey("saml_document");
    }
}
