/*
 * Decides what follows a token request. Code 0 runs the success path, which tests the extras in a
 * fixed order: DV block status, then reactivation, then a sign-in lcid change. If none of these
 * applies, it fetches the account summary for AccountSummaryResultHandler. Code 3 fails the
 * callback with 37 and reacts to a few error codes in the result's data with suspension dialogs or
 * the Wi-Fi activity. The returned result is null when one of these cases consumed it, so the
 * caller sees the token only on the summary path, after an unhandled failure, or for any other
 * code. The NAB preferences and the "ch_prefs" file hold the flags these paths read and write.
 */
package com.bridato.syncdrive.android.model.nab.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torsavio.android.sync.rpc.OperationResult;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.IAuthInterface;
import com.bridato.syncdrive.android.model.nab.SyncManager;
import com.bridato.syncdrive.android.model.nab.utils.LogoutUtil;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.minonia.android.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * One injected instance serves every token result; per-call data comes in as arguments.
 */
@Singleton
public class TokenResultHandler implements Constants {
    @Inject
    Log log;

    String TAG = TokenResultHandler.class.getName();
    private Context context;
    private AuthenticationStorage authenticationStorage;
    private SyncListener syncListener;
    private LcidChangeListener lcidChangeListener;
    private LogoutUtil logoutUtil;

    @Inject
    NabUtil nabUtil;

    @Inject
    SyncUtils syncUtils;

    @Inject
    AccountSummaryResultHandler accountSummaryResultHandler;

    @Inject
    Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;

    @Inject
    public TokenResultHandler(Context context, AuthenticationStorage authenticationStorage,
            SyncListener syncListener, LcidChangeListener lcidChangeListener, LogoutUtil logoutUtil) {
        this.context = context;
        this.authenticationStorage = authenticationStorage;
        this.syncListener = syncListener;
        this.lcidChangeListener = lcidChangeListener;
        this.logoutUtil = logoutUtil;
    }

    /**
     * fromScreen only matters on the failure path, where screen 11 marks a contacts backup error.
     */
    public OperationResult handleTokenResponse(SyncManager syncManager,
                                               OperationResult token,
                                               IAuthInterface responseCallback, Map<String, Object> inputData, int fromScreen) throws NabException {
        // Codes other than 0 and 3 pass through unchanged and leave the callback untouched.
        if (token.getCode() == 0) {
            token = handleTokenResultSucceeded(syncManager, token, responseCallback, inputData);
        } else if (3 == token.getCode()) {
            token = handleResultFailed(token, responseCallback, fromScreen);
        }

        return token;
    }

    private OperationResult handleTokenResultSucceeded(SyncManager syncManager,
                                                       OperationResult tokenResult, IAuthInterface responseCallback,
                                                       Map<String, Object> inputData) throws NabException {
        boolean isCallFromSam = isCallFromSAM(inputData);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> extras = (HashMap<String, Object>) tokenResult.getExtras();
        // With non-null extras and a logged-in user one of the first two branches always fires,
        // since one tests for the dvAccountStatusCode key and the other for its absence. The lcid
        // and summary branches are reached only when extras are null or no one is logged in.
        if (checkDvAccountBlockStatus(extras)) {
            tokenResult = null;
            handleDvBlockCase(responseCallback, isCallFromSam, extras);
        } else if (checkDvAccountReactivateStatus(extras)) {
            tokenResult = null;
            handleDvAccountReactivate(responseCallback, isCallFromSam);
        } else if (handleVztLogin(inputData)) {
            // doLCIDChange always returns null, so this branch also hides the token from the
            // caller.
            tokenResult = doLCIDChange();
        } else {
            sendTokenResultAccountSummaryHandler(syncManager, responseCallback, isCallFromSam, inputData);
        }

        return tokenResult;
    }

    private void sendTokenResultAccountSummaryHandler(SyncManager syncManager,
            IAuthInterface responseCallback, boolean isCallFromSam, Map<String, Object> inputData)
            throws NabException {
        // A non-zero account summary code is dropped without calling the callback. The summary of a
        // user not yet provisioned fetches the tokens again, with the sign-in's own input (its SAML
        // document on Wi-Fi).
        OperationResult asResult = syncManager.getAccountSummary(inputData, null);
        if (asResult.getCode() == 0) {
            accountSummaryResultHandler.handleAccountSummaryResponse(responseCallback, asResult,
                    isCallFromSam);
        }
    }

    private OperationResult handleResultFailed(OperationResult tokenResult,
            IAuthInterface responseCallback, int fromScreen) {
        setResponseCallback(responseCallback, 37);
        // The callback was already failed with 37 above, whichever error code this is, so the data
        // code only decides the return value and the side effects.
        OperationResult result = handleErrorCodes(tokenResult, fromScreen) ? null : tokenResult;

        return result;
    }

    private void setResponseCallback(IAuthInterface responseCallback, int error) {
        if (responseCallback != null) {
            responseCallback.failure(error);
        }
    }

    private boolean handleErrorCodes(OperationResult tokenResult, int from_screen) {
        int errorCode = 0;
        // Data that is not an Integer leaves errorCode at 0, which falls to the default case and
        // returns the token unhandled.
        if (tokenResult.getData() instanceof Integer)
            errorCode = (Integer)tokenResult.getData();
        boolean handled = true;
        switch (errorCode) {
            // For example data 10050 marks the account suspended in the NAB preferences and shows
            // the dialog with reset code 4; 4551 or 10051 show it with 2 and leave the preference
            // alone.
            case 4547:
            case 10050:
                setAccountSuspendPrefs();
                // Show suspended dialog.
                handleSuspendedCase(errorCode, 4);
                break;

            case 4551:
            case 10051:
                // Show suspended dialog.
                handleSuspendedCase(errorCode, 2);
                break;
            // Code 37 opens the Wi-Fi activity; only a request from screen 11 also records a
            // contacts backup error.
            case 37:
                // Launch wifi Activity.
                nabUtil.launchWifiActivity(context);
                checkOperationTypeSyncNow(from_screen);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void checkOperationTypeSyncNow(int from_screen) {
        if (11 == from_screen) {
            syncUtils.markContactBackupError("contacts_backup_status", 3);
            syncListener.onCountUpdated(433);
        }
    }

    private void setAccountSuspendPrefs() {
        boolean accountSuspended = nabUtil.getNabPreferences().getBoolean(
                "NAB_RESET_ACCOUNT_SUSPENDED", false);
        // Writes only when the flag is not already true; apply saves asynchronously.
        if (!accountSuspended) {
            nabUtil.getNabPreferences().edit().putBoolean("NAB_RESET_ACCOUNT_SUSPENDED", true)
                    .apply();
        }
    }

    boolean checkDvAccountReactivateStatus(HashMap<String, Object> extras) {
        // Reactivation means logged in with extras that lack the status key, the exact complement
        // of checkDvAccountBlockStatus for non-null extras.
        return ((authenticationStorage.isLoggedIn()) && (extras != null) && (!extras
                .containsKey("dvAccountStatusCode")));
    }

    private boolean checkDvAccountBlockStatus(HashMap<String, Object> extras) {
        return (extras != null && extras.containsKey("dvAccountStatusCode"));
    }

    private boolean isCallFromSAM(Map<String, Object> inputData) {
        return (inputData != null && inputData.containsKey("PARAM_GET_TOKEN_FROM_WIFI_SCREEN"));
    }

    /**
     * True only when inputData maps vzt_wifi_login to the Integer 1, the authorization type is
     * VZT, and a stored lcid exists that differs from getDvUserUid(). For example, stored "a" and
     * current "b" gives true; no stored lcid gives false.
     */
    private boolean handleVztLogin(Map<String, Object> inputData) {
        boolean isMovingToAtpFromOldAccount = false;
        if (inputData != null) {
            boolean isCallFromSignIn = false;
            Object callFromSign = inputData.get("vzt_wifi_login");
            if (callFromSign != null && (callFromSign instanceof Integer)) {
                int callFromSignIn = (Integer) callFromSign;
                isCallFromSignIn = (1 == callFromSignIn);
            }

            if (isCallFromSignIn && nabUtil.isAuthorizationTypeVZT()) {
                String lastLcid = nabUtil.getNabPreferences().getString("lcid", null);
                if ((lastLcid != null) && (!lastLcid.equals(authenticationStorage.getDvUserUid()))) {
                    isMovingToAtpFromOldAccount = true;
                }
            }
        }

        return isMovingToAtpFromOldAccount;
    }

    /**
     * Notifies the user that the account has been suspended: shows the error dialog when the app
     * is in the foreground, otherwise passes the code on to the sync listener.
     */
    protected void handleSuspendedCase(int exceptionCode, int is_reset_account) {
        if (syncUtils.isAppInForeground()) {
            Intent dialogIntent = new Intent(
                    "com.bridato.syncdrive.intent.action.ERROR_DIALOG_ACTIVITY");
            dialogIntent.setPackage(context.getPackageName());
            // setFlags replaces every flag, so it must run before addFlags; in the other order
            // CLEAR_TOP would be lost.
            setIntentFlags(dialogIntent);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dialogIntent.putExtra("errorCode", exceptionCode);
            dialogIntent.putExtra("nab_reset_code", is_reset_account);
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which
            // setIntentFlags supplies.
            context.startActivity(dialogIntent);
        } else {
            // In the background the error code goes to the listener as a progress value instead of
            // a dialog.
            syncListener.onProgressChanged(exceptionCode);
        }
    }

    private void setIntentFlags(Intent dialogIntent) {
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    private void handleDvAccountReactivate(IAuthInterface responseCallback, boolean isCallFromSam) {
        log.verboseFormat(TAG,
                        "Media is reactivate/unblocked, logout is called and launching home screen");
        // Unlike the block case, this logout is not guarded by the ch_prefs flags and runs on
        // every call.
        setResponseCallback(responseCallback, 37);
        logoutUtil.doLogout("app_logout_and_relogin", isCallFromSam);
    }

    protected OperationResult doLCIDChange() {
        SharedPreferences.Editor nabPreferencesEditor = nabUtil.getNabPreferences().edit();
        // apply updates the in-memory preferences at once, so a listener reading the NAB
        // preferences sees the flag set.
        nabPreferencesEditor.putBoolean("vzt_sign_in_from_tools", true);
        nabPreferencesEditor.apply();
        log.verboseFormat(TAG, "VZT Login ::  lcid change detected.");
        lcidChangeListener.onLcidChanged();
        return null;
    }

    void handleDvBlockCase(IAuthInterface responseCallback, boolean isCallFromSam,
                           HashMap<String, Object> extras) {
        // The value must be an Integer: any other type throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        int statusCode = (Integer) extras.get("dvAccountStatusCode");

        // Other status codes do nothing here, yet the caller still returns null, so the token is
        // dropped with no callback.
        if ((4548 == statusCode)
                || (4546 == statusCode)) {

            SharedPreferences nabPreferences = nabUtil.getNabPreferences();
            // Each value goes through its own editor and apply; the date is stored only when the
            // extras carry it.
            nabPreferences.edit().putInt("dvAccountStatusCode", statusCode).apply();

            if (extras.containsKey("datetoreactivatedv")) {
                nabPreferences.edit()
                        .putString("datetoreactivatedv",
                                (String) extras.get("datetoreactivatedv")).apply();
            }

            // Both status codes fail the callback with 4546.
            setResponseCallback(responseCallback, 4546);
            log.verboseFormat(TAG,
                            "Media is deactivated/blocked, logout is called and launching standalone home screen, hasTheUserBeenLoggedOut: %b, getLogoutOnDVBlock: %b",
                            hasTheUserBeenLoggedOut(), getLogoutOnDVBlock());
            // Logout runs only when neither the logout nor the logout_on_DV_block flag is set in
            // ch_prefs.
            if (!hasTheUserBeenLoggedOut() && !getLogoutOnDVBlock()) {
                logoutUtil.updateContactsDataClassPref();
                logoutUtil.setLogoutOnDVBlockPref();
                logoutUtil.doLogout("standalone_logout", isCallFromSam);
            }
        }
    }

    /**
     * Reads the logout flag from the private ch_prefs file, false when never set.
     */
    public boolean hasTheUserBeenLoggedOut() {
        SharedPreferences preferences = context.getSharedPreferences(
                "ch_prefs", Context.MODE_PRIVATE);
        return preferences.getBoolean("logout", false);
    }

    /**
     * Same file as hasTheUserBeenLoggedOut, with the logout_on_DV_block key.
     */
    boolean getLogoutOnDVBlock() {
        SharedPreferences preferences = context.getSharedPreferences(
                "ch_prefs", Context.MODE_PRIVATE);
        return preferences.getBoolean("logout_on_DV_block", false);
    }

}
