/*
 * Drives a setup flow that provisions the account from a setup wizard. It broadcasts a localized
 * UI description read from an asset JSON file, stores the selections the wizard sends back in the
 * settings content provider, and then provisions in the background. Provisioning fetches account
 * properties, fetches an account summary when no feature code is saved or a retry is pending, and
 * creates the account with that code. The steps share state through the private "hux_prefs"
 * preferences (feature code, error state, retry count, flags) and a sign-up object kept in the
 * JSON store. On success it authenticates and starts an initial vault sync, listening for its end
 * to trigger a restore notification and a backup; on failure an error-state counter steps through
 * retry and notification.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.HuxRetryHelper;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SyncManager;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.GcmController;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.minonia.android.tos.TermsOfServicesManager;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Injected as one shared instance; it adds itself as a vault sync listener only after a successful
 * authentication and removes itself in either sync callback.
 */
@Singleton
public class HuxServiceHelper implements HuxConstants, Constants, VaultSyncManager.OnVaultSyncListener {
    private final Context context;
    private final Log log;
    private final NabUtil nabUtil;
    private final SyncConfigurationPrefHelper syncConfigurationPrefHelper;
    private final AuthenticationStorage authenticationStorage;
    private final AtpHelper atpHelper;
    private final NotificationCreator notificationCreator;
    private final SyncListener synclistener;
    private final UserEndPoint mUserEndPoint;
    private final RestoreNotificationTaskFactory restoreNotificationTaskFactory;
    private final SyncUtils syncUtils;
    private final PreferencesEndPoint preferenceEndPoint;
    private final PreferenceManager preferenceManager;
    private final JsonStore jsonStore;
    private final NotificationUtils notificationUtils;
    private final VaultSyncManager vaultSyncManager;
    private final AccountManager accountManager;
    private final HuxRetryHelper huxRetryHelper;
    private final TermsOfServicesManager termsOfServiceManager;
    private final GcmController gcmController;
    private final ApiConfigManager apiConfigManager;


    private final String LOG_TAG = HuxServiceHelper.class.getSimpleName();

    /**
     * Only stores the injected collaborators; nothing runs until a public method is called.
     */
    @Inject
    public HuxServiceHelper(Context context, ApiConfigManager apiConfigManager, Log log, NabUtil nabUtil,
            SyncConfigurationPrefHelper syncConfigurationPrefHelper, AuthenticationStorage authenticationStorage,
            AtpHelper atpHelper, NotificationCreator notificationCreator, SyncListener synclistener,
            UserEndPoint userEndPoint, RestoreNotificationTaskFactory restoreNotificationTaskFactory,
            SyncUtils syncUtils, PreferencesEndPoint preferenceEndPoint, PreferenceManager preferenceManager,
            JsonStore jsonStore, NotificationUtils notificationUtils, HuxRetryHelper huxRetryHelper,
            VaultSyncManager vaultSyncManager, AccountManager accountManager, TermsOfServicesManager tosManager,
            GcmController gcmController) {
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.nabUtil = nabUtil;
        this.syncConfigurationPrefHelper = syncConfigurationPrefHelper;
        this.authenticationStorage = authenticationStorage;
        this.atpHelper = atpHelper;
        this.notificationCreator = notificationCreator;
        this.synclistener = synclistener;
        this.mUserEndPoint = userEndPoint;
        this.restoreNotificationTaskFactory = restoreNotificationTaskFactory;
        this.syncUtils = syncUtils;
        this.preferenceEndPoint = preferenceEndPoint;
        this.preferenceManager = preferenceManager;
        this.jsonStore = jsonStore;
        this.notificationUtils = notificationUtils;
        this.vaultSyncManager = vaultSyncManager;
        this.accountManager = accountManager;
        this.huxRetryHelper = huxRetryHelper;
        this.termsOfServiceManager = tosManager;
        this.gcmController = gcmController;
    }

    /**
     * The language code picks an asset file name, and that file's text is sent as a string extra
     * on the broadcast; when the asset cannot be read the extra is null.
     */
    public void processGetUIIntentForHux() {
        String languageCode = getLanguageCodeFromConfiguration();
        String fileName = getFileNameBasedOnLanguageType(languageCode);
        String jsonOutput = convertJsonToString(fileName);

        Intent demoDevice = new Intent("com.brinotix.mediamanager.ReceiverUIRequest.ACTION_SEND_UI");
        demoDevice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        demoDevice.putExtra("com.brinotix.mediamanager.ReceiverUIRequest.EXTRA_UI",
            jsonOutput);
        context.sendBroadcast(demoDevice);
    }

    /**
     * Returns null after logging when opening or reading throws; the stream is closed in the
     * finally block on both paths.
     */
    protected String convertJsonToString(String fileName) {
        String json = null;
        InputStream is = null;

        try {
            log.verboseFormat(LOG_TAG, "ReadingUI JsonFileName: %s", fileName);
            is = context.getAssets().open(fileName);

            // The buffer is sized from available() and filled by one read() call, and new String
            // decodes it with the platform default charset.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            json = new String(buffer);

        } catch (IOException ex) {
            log.verboseWithThrowable(LOG_TAG, "ReadingUI Exception: %s", ex);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return json;
    }

    /**
     * Builds the asset name step by step, e.g. language "es", provisioned, prepaid gives
     * "es_hux_provisionned_pp.json", while "en", not provisioned, not prepaid and the flag off
     * gives "en_hux_userflow_no_google_contact.json"; a null language yields "hux_error.json".
     */
    String getFileNameBasedOnLanguageType(String language) {
        String fileName = "hux_error";
        if (language != null) {
            String defaultName =
                    nabUtil.isGoogleContactEnabled()? "hux_userflow" : "hux_userflow_no_google_contact";
            // The provisioned name replaces either user-flow name, so the contact flag only
            // matters before provisioning.
            if (nabUtil.isStateProvisioned()) {
                defaultName = "hux_provisionned";
            }
            // new Locale("es").getLanguage() is "es", so any Spanish locale gets the "es_" prefix
            // and every other language falls back to "en_".
            fileName = new Locale("es").getLanguage().equals(language) ? "es_" + defaultName : "en_" + defaultName;
            if (nabUtil.isPrepaidAccount()) {
                fileName = fileName + "_pp";
            }
        }
        return fileName + ".json";
    }

    /**
     * Returns the bare language code, e.g. "en" for an en_US configuration; null only when the
     * configuration carries no locale.
     */
    String getLanguageCodeFromConfiguration() {
        Locale defaultLocale = context.getResources().getConfiguration().locale;
        return defaultLocale != null ? defaultLocale.getLanguage() : null;
    }

    /**
     * Only a non-null result with code 0 and non-empty extras is processed; other results are
     * logged or ignored without error, while any exception, including one thrown while processing
     * the extras, is rethrown wrapped in NabException.
     */
    public void getAccountSummary(final SyncManager syncManager) throws NabException {
        log.info(LOG_TAG, "DoGetAccountSummaryCall");
        try {
            final Map<String, Object> parameters = new HashMap<>();
            // HHUX=1 is also sent by getAccountProperties and createAccountWsgCall, marking every
            // server call this class makes.
            parameters.put("HHUX", 1);
            OperationResult result = syncManager.getAccountSummary(parameters, null);

            if (result != null) {
                log.info(LOG_TAG, "GetAccountSummaryCallResult: %s", result.getCode());
                if (result.getCode() == 0) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> accountSummaryExtras = (HashMap<String, Object>)result.getExtras();
                    if (accountSummaryExtras != null && !accountSummaryExtras.isEmpty()) {
                        handlePostAccountSummary(accountSummaryExtras);
                     }
                }
            }
        } catch (Exception e) {
            log.verboseWithThrowable(LOG_TAG, "GetAccountSummary Exception: %s", e);
            throw new NabException(e);
        }
    }

    /**
     * The "available_feature_codes" entry must be a Hashtable of String to Vector<String>; any
     * other type throws ClassCastException, which getAccountSummary wraps in NabException.
     */
    private void handlePostAccountSummary(HashMap<String, Object> accountSummaryExtras) {
        List<Feature> featureList =
                AccountSummaryUtils.toFeatureList((Hashtable<String, Vector<String>>)accountSummaryExtras
                        .get("available_feature_codes"));
        String defaultFeatureCode = getFeatureCode(accountSummaryExtras, featureList);

        // The email row is written before the preferences, and only when the summary carries an
        // "email" key.
        if (accountSummaryExtras.containsKey("email")) {
            updateSettingsTableWithEmailAddress(accountSummaryExtras);
        }
        updateSharedPreferences(accountSummaryExtras, featureList, defaultFeatureCode);
    }

    /**
     * Precedence is the server's existing feature code, then the default found in the feature
     * list, then pickFeatureCode with a null second argument; the result is whatever
     * AccountSummaryUtils returns and can be null.
     */
    private String getFeatureCode(HashMap<String, Object> accountSummaryExtras, List<Feature> featureList) {
        String defaultFeatureCode;
        if (accountSummaryExtras.containsKey("existing_feature_code")) {
            defaultFeatureCode = AccountSummaryUtils.getExistingFeatureCode(accountSummaryExtras);
        } else {
            defaultFeatureCode = AccountSummaryUtils.findDefaultFeatureCode(featureList);
            if (defaultFeatureCode == null) {
                defaultFeatureCode = AccountSummaryUtils.pickFeatureCode(featureList, null);
            }
        }
        return defaultFeatureCode;
    }

    /**
     * Reads "lcid" from "ch_prefs"; the second constructor argument is true when that id is null
     * or empty.
     */
    SignUpObject getNewSignupObj(List<Feature> featureList, String defaultFeatureCode, boolean isTermsAccepted) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);

        String sourceID = sharedPreferences.getString("lcid", null);
        return new SignUpObject(
                sourceID, TextUtils.isEmpty(sourceID), defaultFeatureCode, featureList, isTermsAccepted);
    }

    /**
     * FEATURE_CODE is written here and later read by getFeatureCodeFromPreferences inside
     * createAccountWsgCall; apply() updates the in-memory preferences at once, so that read sees
     * the new value.
     */
    void updateSharedPreferences(HashMap<String, Object> operationResultExtras, List<Feature> featureList,
                                        String defaultFeatureCode) {
        getHuxPreferences().edit().putString("FEATURE_CODE", defaultFeatureCode).apply();
        log.verboseFormat(LOG_TAG, "Set DefaultFeatureCode: %s", defaultFeatureCode);

        // The terms flag comes from hasUserEvent on the summary extras, and
        // afterHybridHuxProvisioning reads it back to decide whether terms acceptance must be
        // requested.
        SignUpObject signUpObject = getNewSignupObj(
                featureList, defaultFeatureCode, AccountSummaryUtils.hasUserEvent(operationResultExtras));

        // allow_feature_change overrides the object's field only when the key is present; the
        // value must be a Boolean or the cast throws.
        if (operationResultExtras.containsKey("allow_feature_change")) {
            signUpObject.allowFeatureChange =
                    (Boolean)operationResultExtras.get("allow_feature_change");
        }
        // Stored under the same key that afterHybridHuxProvisioning reads.
        jsonStore.putObject("sign_up_object_13_5", signUpObject);
    }

    /**
     * Runs before the wizard selections are parsed, so the interval row is set even when the
     * selection JSON later fails.
     */
    void updateSettingsIntervalWithDefault() {
        ContentValues values = new ContentValues();
        values.put("name", "sync.interval.seconds");
        int syncInterval = getSyncInterval();
        updateSyncIntervalInSettingsTable(values, syncInterval);
    }

    /**
     * A missing row is created through createOrUpdateSetting, which ignores values; an existing
     * row is updated with values, where "value" is added to the name the caller already put in,
     * and the updated row count is logged.
     */
    void updateSyncIntervalInSettingsTable(ContentValues values, int syncInterval) {
        ContentResolver resolver = context.getContentResolver();
        if (Settings.SettingsTable.getIntSetting(resolver, "sync.interval.seconds") == null) {
            ContentProviderUtils.createOrUpdateSetting(resolver, "sync.interval.seconds", syncInterval);
        } else {
            values.put("value", syncInterval);
            int value = Settings.SettingsTable.updateSettingByName(resolver, "sync.interval.seconds", values);
            log.info(LOG_TAG, "UpdateSyncIntervalInSettingsTable Result: %d-(%s)", value, values);
        }
    }

    /**
     * Maps the configured backup time to seconds: "day" gives 86400, "night" gives -86400,
     * "hourly" gives 3600 and any other string gives -1; a null setting makes the string switch
     * throw NullPointerException.
     */
    int getSyncInterval() {
        int returnValue = -1;
        String wbhSetting = apiConfigManager.getWhenToBackup();
        switch (wbhSetting) {
        case "day":
            returnValue = 24*60*60;
            break;
        case "night":
            // Night uses the same magnitude as day, with the sign as the only difference.
            returnValue = -24*60*60;
            break;
        case "hourly":
            returnValue = 60*60;
            break;
        default:
            break;
        }
        return returnValue;
    }

    /**
     * Any count above zero counts as a pending retry; an absent key reads as 0.
     */
    boolean isRetryProvisionInProgress() {
        return getHuxPreferences().getInt("reprovision_retry_count", 0) > 0;
    }

    /**
     * An empty stored code is turned into null, so callers need only a null check.
     */
    String getFeatureCodeFromPreferences() {
        String featureCode =  getHuxPreferences().getString("FEATURE_CODE", null);
        if ((featureCode == null) || (featureCode.isEmpty())) {
            featureCode = null;
        }
        return featureCode;
    }

    /**
     * The failure handler runs first with 0 so a recorded error state can advance; a new attempt
     * starts only while the error state is 0 or absent and the account is not yet provisioned, so
     * states 1 to 3 block it.
     */
    public void doProvision(final SyncManager syncManager) {
        log.info(LOG_TAG, "doProvision() method called");

        handleHuxProvisionFailureIfNeeded(0);
        if (0 == getHuxPreferences().getInt("hybrid_hux_provisioning_error", 0)) {
            if (!nabUtil.isStateProvisioned()) {
                log.info(LOG_TAG, "WSG doProvision flow is initiated");
                executeDoProvisionTask(syncManager);
            }
        }
    }

    JSONObject extractJsonObj(Intent intent) throws JSONException {
        String jsonString = intent.getStringExtra("SEND_SELECTIONS");
        return new JSONObject(jsonString);
    }

    /**
     * Returns true only when a non-empty JSON object arrived and every key was written; the
     * provision_from_hybrid_hux flag set here is required by the failure handler before it
     * schedules a retry.
     */
    public boolean storeUserSelectionFromSetupWizard(Intent intent) {
        updateSettingsIntervalWithDefault();
        JSONObject json;
        try {
            json = extractJsonObj(intent);
            if(json.length() > 0) {
                parseJsonInputAndUpdateSettings(json);
                getHuxPreferences().edit().putBoolean("provision_from_hybrid_hux", true).apply();
                log.verboseFormat(LOG_TAG, "HYBRIDHUX_PROVISION_INITIATED Flag set as True");
                return true;
            }
        } catch (JSONException ex) {
            log.verboseWithThrowable(LOG_TAG, "storeUserSelectionFromSetupWizard() Exception: %s", ex);
        }
        return false;
    }

    /**
     * The operation result is not checked; only a thrown NabException stops provisioning.
     */
    void getAccountProperties(SyncManager syncManager) throws NabException {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("appInForeground", false);
        parameters.put("HHUX", 1);
        parameters.put("type", "config");
        syncManager.doGetAccountProperties(parameters);
    }

    /**
     * Returns null without a server call when no feature code is saved; otherwise the account
     * status code in "ch_prefs" (default 0) decides the path before createAccount.
     */
    OperationResult createAccountWsgCall(SyncManager syncManager) throws NabException {
        log.info(LOG_TAG, "Do createAccount");
        final String currentFeatureCode = getFeatureCodeFromPreferences();
        OperationResult payload = null;
        if (currentFeatureCode != null) {
            final Map<String, Object> params = new HashMap<>();

            // BA_INSTALLED is only ever sent as true; when the check fails the key is left out.
            if (nabUtil.checkPackagesIfBaClientInstalled()) {
                params.put("BA_INSTALLED", true);
            }
            params.put("featureCode", currentFeatureCode);
            params.put("HHUX", 1);
            int statusCode = context.getSharedPreferences(
                    "ch_prefs", Context.MODE_PRIVATE).getInt("dvAccountStatusCode", 0);
            // Status codes 4548, 4546 and 4552 disable non-contact sync and mark the user logged
            // in, then still create the account.
            if (4548 == statusCode ||
                    4546 == statusCode
                    || 4552 == statusCode) {
                syncConfigurationPrefHelper.disableNonContactSync(true);
                authenticationStorage.setLoggedIn(true);
            } else if (4547 == statusCode) {
                nabUtil.getNabPreferences().edit().putBoolean("NAB_RESET_ACCOUNT_SUSPENDED", true).apply();
                return payload;
            }

            payload = syncManager.createAccount(params, null);
        }
        return payload;
    }

    /**
     * Provisioning runs on a background thread and onPostExecute handles the result on the main
     * thread; a null payload from a missing feature code, the suspended status or any exception,
     * or a nonzero code, counts as failure.
     */
    void executeDoProvisionTask(final SyncManager syncManager) {
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return provision();
            }

            private OperationResult provision() {
                OperationResult payload = null;
                try {
                    getAccountProperties(syncManager);

                    // The summary call comes first because it saves the FEATURE_CODE that
                    // createAccountWsgCall needs, and during a retry it refreshes that code.
                    if ((getFeatureCodeFromPreferences() == null) || isRetryProvisionInProgress()) {
                        log.verboseFormat(LOG_TAG, "MissingFeatureCode/ReProvision: GetAccSummary first, then Provision");
                        getAccountSummary(syncManager);
                    }
                    payload = createAccountWsgCall(syncManager);
                } catch (Exception e) {
                    log.verboseWithThrowable(LOG_TAG, "Hux Provision Exception: %s", e);
                }
                return payload;
            }

            @Override
            protected void onPostExecute(Object emplPayload) {
                OperationResult payload = (OperationResult)emplPayload;
                if (payload != null && payload.getCode() == 0) {
                    final String lc = nabUtil.getNabPreferences().getString("lcid", null);
                    final String slToken = nabUtil.getDecryptedValue(
                            nabUtil.getNabPreferences().getString("sl_token", null));
                    final String refreshToken = nabUtil.getDecryptedValue(
                            nabUtil.getNabPreferences().getString("refresh_token", null));
                    // Authentication needs a non-empty lcid and session token; the refresh token
                    // may be empty and is passed on as decrypted.
                    boolean isAuthenticated = !TextUtils.isEmpty(lc) && !TextUtils.isEmpty(slToken);

                    boolean hasUri = !TextUtils.isEmpty(nabUtil.getNabPreferences().getString("location.uri", null));

                    // The config version reset and push registration happen on every successful
                    // payload, even when the authentication check then fails.
                    resetConfigVersion();
                    gcmController.registerVzSelectsPush();

                    if (isAuthenticated) {
                        atpHelper.authSilently(lc, slToken, refreshToken);
                    }

                    // Post-provisioning steps and the success flags need both authentication and a
                    // stored location URI.
                    if (isAuthenticated && hasUri) {
                        afterHybridHuxProvisioning(syncManager);
                        // not_first_run is written through a new PreferencesEndPointImpl built
                        // from the application context and the application info name, not through
                        // the injected preferenceEndPoint.
                        new PreferencesEndPointImpl(context.getApplicationContext(),
                            context.getApplicationInfo().name)
                            .setBoolean("not_first_run",  true);
                        getHuxPreferences().edit().putBoolean("provision_hybrid_hux", true).apply();
                    } else {
                        log.verboseFormat(LOG_TAG, "Invalid authentication state after provisioning, skipping initial backup");
                    }

                    log.info(LOG_TAG, "HuxProvision Successfully done!!!");
                } else {
                    handleHuxProvisionFailureIfNeeded(1);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Resets only one of the two versions to 0: the local one when the config string exists,
     * otherwise the global one.
     */
    void resetConfigVersion() {
        if (hasSncLocationUri()) {
            preferenceManager.setLocalVersion(0);
        } else {
            preferenceManager.setGlobalVersion(0);
        }
    }

    boolean hasSncLocationUri() {
        return !TextUtils.isEmpty(apiConfigManager.getConfigStringAn());
    }

    /**
     * Every call in this class passes the provisioning error-state key.
     */
    void updateHybridHuxPreferences(String errorState, int value) {
        getHuxPreferences().edit().putInt(errorState, value).apply();
    }

    /**
     * All flow state keys live in this private preference file.
     */
    SharedPreferences getHuxPreferences() {
        return context.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Each key becomes the name of a settings row; values become 1 or 0, e.g.
     * {"is.wifi.on":"1","contacts":"true"} writes is.wifi.on=0 and contacts=1.
     */
    void parseJsonInputAndUpdateSettings(JSONObject jsonObjectInput) throws JSONException {
        Iterator<String> keys = jsonObjectInput.keys();
        int valueAsInt = 0;
        int value;
        ContentResolver resolver = context.getContentResolver();
        while(keys.hasNext()) {
            String nameKey = keys.next();
            // getString converts non-string JSON values to text, so a JSON boolean true becomes
            // "true" and parses as 1.
            String valueStr = jsonObjectInput.getString(nameKey);

            ContentValues values = new ContentValues();
            values.put("name", nameKey);
            // The wifi setting is stored inverted
            if (nameKey.equals("is.wifi.on")) {
                // A non-numeric wifi value throws NumberFormatException, which is not caught by
                // storeUserSelectionFromSetupWizard's JSONException handler.
                valueAsInt = Integer.parseInt(valueStr);
                value = valueAsInt == 0 ? 1 : 0;
            } else {
                // parseBoolean gives 1 only for "true" in any letter case; every other string
                // gives 0.
                value = Boolean.parseBoolean(valueStr) ? 1 : 0;
            }
            values.put("value", value);
            updateSettingsTable(resolver, nameKey, values);
        }

        // Written only after every key was processed without an exception.
        ContentProviderUtils.createOrUpdateSetting(resolver, "app.state", 2);
    }

    /**
     * Only updates existing rows by name; the row count returned is not used.
     */
    void updateSettingsTable(ContentResolver resolver, String nameKey, ContentValues values) {
        Settings.SettingsTable.updateSettingByName(resolver, nameKey, values);
    }


    /**
     * The "email" extra must be a String or the cast throws.
     */
    private void updateSettingsTableWithEmailAddress(HashMap<String, Object> operationResultExtras) {
        ContentValues values = new ContentValues();
        values.put("name", "email.address");
        values.put("value", (String)operationResultExtras.get("email"));
        updateSettingsTable(context.getContentResolver(), "email.address", values);
    }

    /**
     * The error state in hux_prefs moves 0 or absent, then 1 (failure recorded), 2 (retry
     * scheduled), 3 (failure notified); the method is synchronized because both doProvision and
     * the task's onPostExecute call it.
     */
    public synchronized void handleHuxProvisionFailureIfNeeded(int success) {
        // A failure writes 1 only when the key was never written, so a later failure does not move
        // state 2 or 3 back to 1.
        if (success != 0 && !getHuxPreferences().contains("hybrid_hux_provisioning_error")) {
            updateHybridHuxPreferences("hybrid_hux_provisioning_error", 1);
        }

        // State 1 advances only when the setup came from the wizard; otherwise it stays 1 and
        // doProvision will not start another attempt.
        if (1 == getHuxPreferences().getInt("hybrid_hux_provisioning_error", 0)
                && getHuxPreferences().getBoolean("provision_from_hybrid_hux", false)) {
            int retryCount = getHuxPreferences().getInt("reprovision_retry_count", 0);
            huxRetryHelper.retry(retryCount);
            updateHybridHuxPreferences("hybrid_hux_provisioning_error", 2);
        }
        // The checks run in sequence within one call, e.g. a first wizard failure goes absent to
        // 1, calls retry(0), moves to 2, and with no retry count, END_SETUP set and no login it
        // notifies and ends at 3.
        if (!isRetryProvisionInProgress()
                && 2 == getHuxPreferences().getInt("hybrid_hux_provisioning_error", 0)
                && getHuxPreferences().getBoolean("com.brinotix.mediamanager.END_SETUP", false)) {
            // Logged-in users get the stored account status code (default -1) through the upload
            // progress callback instead of a notification.
            if (authenticationStorage.isLoggedIn()) {
                int statusCode = nabUtil.getNabPreferences()
                        .getInt("dvAccountStatusCode", -1);
                synclistener.onUploadProgress(statusCode);
            } else {
                notificationUtils.notifyWithId(17325,
                        notificationCreator.createSimpleNotification(17325));
                updateHybridHuxPreferences("hybrid_hux_provisioning_error", 3);
            }
        }
    }

    /**
     * Reads the sign-up object saved by updateSharedPreferences; terms acceptance is requested
     * before the restore check and user authentication.
     */
    void afterHybridHuxProvisioning(final SyncManager syncManager) {
        SignUpObject signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
        if (!signUpObject.isTermsAccepted) {
            log.verboseFormat(LOG_TAG, "TOS Update Wsg Call");
            termsOfServiceManager.mandatoryAcceptTOS();
        }
        checkForContactsRestore(syncManager);
        userEndPointAuthentication();
    }

    /**
     * On success it marks the auth status, refreshes sync settings and timers, attaches the
     * account when one is available, and registers this object before requesting the INITIAL sync
     * so the sync callbacks reach it; errors are only logged.
     */
    void userEndPointAuthentication() {
        log.verboseFormat(LOG_TAG, "UserEndPointImpl.authUserToLifeServer() called");
        mUserEndPoint.authenticate(new AbstractGuiCallback() {
            @Override
            public void onResult(Object result) {
                log.verboseFormat(LOG_TAG, "UserEndPointImpl.authUserToLifeServer:onSuccess");
                preferenceManager.setAuthStatus(true);

                preferenceEndPoint.setBoolean("authenticated_once", true);

                syncConfigurationPrefHelper.refreshSettingsAndTimer();

                Account account = getAccount();
                if (account != null) {
                    vaultSyncManager.setAccount(account);
                }
                vaultSyncManager.addListener(HuxServiceHelper.this);
                vaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.INITIAL);
            }

            @Override
            public boolean onError(Exception e) {
                log.verboseFormat(LOG_TAG, "UserEndPointImpl.authUserToLifeServer:onError");
                return true;
            }
        }, false);
    }

    // Returns the first account of the app's type, creating one if none exists
    Account getAccount() {
        Account account = null;
        if (PackageManager.PERMISSION_GRANTED
                == ActivityCompat
                .checkSelfPermission(context, android.Manifest.permission.GET_ACCOUNTS)) {
            Account accounts[] = accountManager.getAccountsByType("com.brinotix.mediamanager.account");
            if (accounts.length == 0) {
                Account newAccount  = new Account("Cloud", "com.brinotix.mediamanager.account");
                accountManager.addAccountExplicitly(newAccount, null, null);
                // Re-queries after adding so the returned account comes from the account manager's
                // list.
                accounts = accountManager.getAccountsByType("com.brinotix.mediamanager.account");
            }
            if (accounts.length > 0) {
                account = accounts[0];
                ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            }
        }
        return account;
    }

    /**
     * Every path ends in startInitialBackupIfNecessary; with the flag set the restore task runs
     * first with the alternate notification, and the backup is requested after both its success
     * and its error.
     */
    void handleRestoreNotification() {
        // We only want to run the code if the resource flag is enabled
        if (apiConfigManager.isResourceFlagF()) {
            RestoreNotificationTask task = restoreNotificationTaskFactory.create(new AbstractGuiCallback() {
                @Override
                public void onResult(Object result) {
                    log.verboseFormat(LOG_TAG, "RestoreNotificationTask:onSuccess");
                    startInitialBackupIfNecessary();
                }

                @Override
                public boolean onError(Exception e) {
                    log.verboseFormat(LOG_TAG, "RestoreNotificationTask:onError");
                    startInitialBackupIfNecessary();
                    return true;
                }
            });
            task.setAlternateNotification(true);
            task.execute();
        } else {
            startInitialBackupIfNecessary();
        }
    }

    /**
     * With a local contact stats value of 0, the last sync status is fetched in the background and
     * notification 17900 is shown when it reports restored contacts; any other value sets the
     * manager's retry flag instead.
     */
    void checkForContactsRestore(final SyncManager manager) {
         if (nabUtil.getContactsSyncStatsFromDatabase() == 0) {
            AsyncTask asyncTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return fetchRestoredContactsCount();
                }

                private Integer fetchRestoredContactsCount() {
                    Integer restoredContactsCount = 0;
                    try {
                        OperationResult result = manager.doGetLastSyncStatus(null, null);
                        if (result != null && result.getCode() == 0) {
                            // A missing "contacts" extra casts to null, and onPostExecute then
                            // shows nothing.
                            restoredContactsCount = (Integer) result.getExtras().get("contacts");
                        }
                    } catch (NabException e) {
                        log.verboseWithThrowable(LOG_TAG, "checkForContactsRestore() Exception: %s", e);
                    }
                    return restoredContactsCount;
                }

                @Override
                protected void onPostExecute(Object contactCount) {
                    if (contactCount != null) {
                        if ((Integer) contactCount > 0) {
                            notificationUtils.notifyWithId(17900,
                                    notificationCreator.createSimpleNotification(17900));
                        }
                    }
                }
            };
            asyncTask.execute();
        } else {
            manager.setmRetryContactSyncIfInitialSyncFromHHFailed(true);
        }
    }

    /**
     * Without any enabled sync, neither the first sync time nor the backup request is written.
     */
    void startInitialBackupIfNecessary() {
        log.verboseFormat(LOG_TAG, "startInitialBackupIfNecessary() called");
        if (syncConfigurationPrefHelper.isAnySyncEnabled()) {
            setHHuxFirstSyncTime();
            syncUtils.requestBackupWithFlags(context,  40);
        }
    }

    /**
     * Saves the current time and the configured source delay hours in the "Account_props" store.
     */
    void setHHuxFirstSyncTime() {
        SharedPreferenceDocumentStore store = getSharedPrefenceDocumentStore();
        store.putLong("hhux_first_sync_time", System.currentTimeMillis());
        store.putLong("googleSourceDelayIntervalHours", apiConfigManager.getGoogleSourceDelayHours());
    }

    SharedPreferenceDocumentStore getSharedPrefenceDocumentStore() {
        return SharedPreferenceDocumentStore.create2(context, "Account_props");
    }

    /**
     * Both sync outcomes run the same restore handling, and the listener is removed so later syncs
     * do not repeat it.
     */
    @Override
    public void onSyncSucceed(long bytesSent, long filesSent, boolean mLastSyncStatus) {
        log.verboseFormat(LOG_TAG, "onSyncSucceed called");
        handleRestoreNotification();
        vaultSyncManager.removeListener(this);
    }

    /**
     * Same handling as onSyncSucceed, so a failed initial sync still leads to the restore check
     * and the backup request.
     */
    @Override
    public void onSyncFailed() {
        log.verboseFormat(LOG_TAG, "onSyncFailed called");
        handleRestoreNotification();
        vaultSyncManager.removeListener(this);
    }
}
