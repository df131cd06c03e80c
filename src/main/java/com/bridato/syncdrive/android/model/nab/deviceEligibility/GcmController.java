/*
 * Gets a GCM push token on a background thread and caches it in preferences together with the app
 * version code it was issued under. For the selects path, it also sends the token to the backend.
 * Control runs from registerVzSelectsPush or registerPush to checkPlayServices and the cached-id
 * check, then to GetTokenThread on a single-thread executor. GetTokenThread calls back into
 * onTokenReceived. The isSelects flag is set before the fetch and cleared after the selects
 * handling, and it decides whether a received token is stored and reported.
 */
package com.bridato.syncdrive.android.model.nab.deviceEligibility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.gcm.GcmTokenCallback;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GcmController implements GcmTokenCallback {

    private final Log log;

    private static final String TAG = GcmController.class.getSimpleName();

    private static final String LOG_TAG = GcmController.class.getSimpleName();
    private static final String GCM_SENDER_ID = "gcm_sender_id";
    private static final String SYSTEM_INFO_FILE_NAME = "system.properties";
    /**
     * Set by registerVzSelectsPush and read in onTokenReceived on the executor thread; while
     * false, received tokens are neither stored nor sent to the backend.
     */
    private boolean isSelects;

    /**
     * A single worker thread runs token fetches one at a time, in the order they were requested.
     */
    protected ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final NabSyncServiceHandlerFactory nabSyncServiceHandlerFactory;
    private final Analytics analytics;

    private final PreferencesEndPoint preferencesEndPoint;
    private final Context context;

    private final ApiConfigManager apiConfigManager;
    protected final NabUtil nabUtil;

    @Inject
    public GcmController(Context context,Log logValue, PreferencesEndPoint pep,
                         NabSyncServiceHandlerFactory nabSyncServiceHandlerValue,
                         Analytics analyticsValue,
                         ApiConfigManager apiConfig,
                         NabUtil nabUtilValue) {
        nabSyncServiceHandlerFactory = nabSyncServiceHandlerValue;
        preferencesEndPoint = pep;
        this.context = context;
        this.analytics = analyticsValue;
        log = logValue;
        apiConfigManager = apiConfig;
        nabUtil = nabUtilValue;
    }

    /**
     * Starts registration only when the old flow is enabled and neither CID auth nor resource flag
     * J is active. It sets isSelects first, so the token that comes back goes through
     * handleVzSelectsRegistration.
     */
    public void registerVzSelectsPush() {
        if(nabUtil.isVzselectsOldFlowEnabled()){
            if(!apiConfigManager.isCidAuthType() && !apiConfigManager.isResourceFlagJ()){
                isSelects = true;
                registerPush();
            }
        }
    }

    /**
     * A background fetch starts only when Play services are available and no cached id is valid
     * for the current app version; otherwise nothing is fetched.
     */
    public void registerPush() {
        if (checkPlayServices()) {
            String regid = getRegistrationId(context);
            if (regid.isEmpty()) {
                registerinBackGround();
            } else {
                log.debug(LOG_TAG, "Already Registered");
            }
        }
    }

    /**
     * Any result other than SUCCESS returns false. The "not supported" message is logged only when
     * the user cannot resolve the error.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (!googleAPI.isUserResolvableError(result)) {
                log.debug(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Kept as an instance method so the availability check can be replaced without calling the
     * static singleton.
     */
    public GoogleApiAvailability getInstance() {
        return GoogleApiAvailability.getInstance();
    }

    private String getRegistrationId(Context context) {
        String registrationId = preferencesEndPoint.getString("gcm_registration_id", "");
        if (registrationId.isEmpty()) {
            log.debug(LOG_TAG, "Registration not found.");
            return "";
        }
        // MIN_VALUE is the default when no version is stored. It never equals
        // the 0 returned on lookup failure, so a missing version always counts as changed.
        int registeredVersion = preferencesEndPoint.getInt("property_app_version", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            log.debug(LOG_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Returns 0 when the package lookup fails, so the caller still gets a number to compare.
     */
    private int getAppVersion(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersion = packageInfo.versionCode;
            return currentVersion;
        } catch (PackageManager.NameNotFoundException e) {
            log.verboseWithThrowable(LOG_TAG, "could not get app version", e);
        }
        return 0;
    }

    private void registerinBackGround() {
        // The controller itself is passed as the callback, so onTokenReceived runs on the executor
        // thread.
        executorService.execute(new GetTokenThread(this,context,log));
    }

    /**
     * Stores the id with the current version code, so getRegistrationId keeps returning it until
     * the app version changes.
     */
    private void storeRegistrationId(String registrationId) {
        preferencesEndPoint.setString("gcm_registration_id", registrationId);
        preferencesEndPoint.setInt("property_app_version", getAppVersion(context));
    }

    private void sendRegistrationIdToBackEnd(String registrationId) {
        Map<String, Object> map = new HashMap<>();
        map.put("gcm_registration_id", registrationId);
        nabSyncServiceHandlerFactory.create().makeServiceCall(10, map);
    }

    /**
     * With CID auth the backend call is skipped, but the id is still cached. Clearing isSelects
     * keeps later tokens from repeating this step.
     */
    private void handleVzSelectsRegistration(String registrationId) {
        if (!apiConfigManager.isCidAuthType()) {
            sendRegistrationIdToBackEnd(registrationId);
        }
        storeRegistrationId(registrationId);
        isSelects = false;
    }


    @Override
    public void onTokenReceived(String token) {
        if (isSelects) {
            handleVzSelectsRegistration(token);
        }
        // Every received token is passed to analytics, whether or not the selects path is active.
        analytics.trackScreen(token);
    }


    /**
     * Holds the context weakly, so a queued task does not keep the context alive.
     */
    public static class GetTokenThread implements Runnable {

        WeakReference<Context> context;
        GcmTokenCallback callback;
        Log log;

        public GetTokenThread(GcmTokenCallback callback, Context context, Log log) {
            this.context = new WeakReference<>(context);
            this.callback = callback;
            this.log = log;
        }

        @NonNull
        private String getSenderIdList(Context context) {
            String senderId = getVZSelectsSenderId(context);
            String selectsSenderId = context.getString(R.string.gcm_sender_id);
            if (senderId != null) {
                selectsSenderId = senderId + "," + selectsSenderId;
            }
            return selectsSenderId;
        }

        /**
         * Reads "gcm_sender_id" from the "system.properties" asset. It returns null when the key
         * is absent or when opening or parsing fails; such failures are logged, not thrown.
         */
        public static String getVZSelectsSenderId(Context context) {
            String senderId = null;
            Properties properties = new Properties();
            AssetManager assetManager = context.getResources().getAssets();
            try {
                InputStream in = assetManager.open(SYSTEM_INFO_FILE_NAME);
                try {
                    properties.load(in);
                    senderId = properties.getProperty(GCM_SENDER_ID);
                } finally {
                    // Closing in finally releases the asset stream even when loading fails.
                    in.close();
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "run: ", e);
            }
            return senderId;
        }

        @Override
        public void run() {
            if (context != null) {
                InstanceID instanceId = getInstanceId();
                String senderId = getSenderIdList(context.get());
                String token;
                try {
                    // On IOException the callback is never called, so nothing is cached, and a
                    // later registerPush finds no id and fetches again.
                    token = instanceId.getToken(senderId, "GCM", null);
                    callback.onTokenReceived(token);
                } catch (IOException e) {
                    log.verboseWithThrowable(TAG, "run: ", e);
                }
            }
        }

        /**
         * Kept as an instance method so subclasses can supply a different InstanceID source.
         */
        protected InstanceID getInstanceId(){
            return InstanceID.getInstance(context.get());
        }

    }

}
