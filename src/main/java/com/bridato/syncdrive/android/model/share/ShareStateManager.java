/*
 * Persists share state as JSON under the share_info preference and keeps the last written bundle
 * in memory, while token calls pass through to ShareTokenManager. saveShareInfo flattens a Bundle
 * into a two-row array, with keys in row 0 and values in row 1, and readShareInfo rebuilds a
 * Bundle from that array; both hold the same lock, which getLock also returns.
 * ShareStateUpdateService, started by startShareStateUpdate, fetches the unviewed count, saves it,
 * sets cachedBundle, and broadcasts when the value changed or nothing was known before.
 */
package com.bridato.syncdrive.android.model.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.InjectedIntentService;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.minonia.android.util.Log;

import java.lang.reflect.Array;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * <p>
 * Keeps the share info (such as the new shares count) in shared preferences and
 * hands share token requests to the {@link ShareTokenManager}.
 * </p>
 */
@Singleton
public class ShareStateManager {

    private final Log log;
    private final Context context;
    private final PreferencesEndPoint preferences;
    private final Gson gson = new Gson();
    private final ApiConfigManager apiConfigManager;
    private final ShareTokenManager shareTokenManager;

    /**
     * Guards every read and write of share_info here; getLock returns it so that other code can
     * join the same critical section.
     */
    private volatile Object lock = new Object();
    /**
     * Written by the nested update service after each save; it is volatile so that readers on
     * other threads see the latest reference. It is null until the service has run in this
     * process.
     */
    private volatile Bundle cachedBundle;

    @Inject
    public ShareStateManager(final Log log, final Context context, final PreferencesEndPoint preferences, final ApiConfigManager apiConfigManager,
            final ShareTokenManager shareTokenManager) {
        this.log = log;
        this.context = context;
        this.preferences = preferences;
        this.apiConfigManager = apiConfigManager;
	    this.shareTokenManager = shareTokenManager;
    }

    /**
     * Gets the shared access token.
     *
     * @return AccessToken
     */
    public final String getAuthToken(String uid, boolean forceRefresh) throws ModelException {
        // An item of the user's own (no share uid) has no share token.
        return uid == null ? null : this.shareTokenManager.getToken(uid, forceRefresh);
    }

    /**
     * Starts the service that updates the new shares count, if enabled in the configuration.
     */
    public final void startShareStateUpdate() {
        // Does nothing unless the config flag is on; when it is, each call starts the service
        // again with a new update request.
        if (this.apiConfigManager.isResourceFlagC()) {
            Intent updateIntent = new Intent(context, ShareStateUpdateService.class);
            this.context.startService(updateIntent);
        }
    }

    /**
     * Reads share info from shared preferences.
     * @return bundle, or null if nothing is stored or the stored data cannot be parsed.
     */
    public final Bundle readShareInfo() {
        Bundle bundle = null;
        synchronized (this.lock) {
            String json = this.preferences.getPreferences().getString("share_info", null);
            if (json != null) {
                try {
                    // Gson maps untyped JSON numbers to Double, so a stored count of 3 comes back
                    // as 3.0, takes the Double branch below and ends up as int 3.
                    Object[][] arr = this.gson.fromJson(json, Object[][].class);
                    // A stored "null", which is written when an empty bundle is saved, parses to
                    // null and makes this method return null.
                    if (arr != null) {
                        Bundle result = new Bundle();
                        int numItems = arr[0].length;
                        for (int i = 0; i < numItems; i++) {
                            Object k = arr[0][i];
                            Object v = arr[1][i];
                            if (k instanceof String) {
                                if(v instanceof String) {
                                    result.putString((String) k, (String) v);
                                } else if (v instanceof Integer) {
                                    result.putInt((String) k, (Integer) v);
                                } else if (v instanceof Double) {
                                    // Every numeric type is narrowed to int, so 2.7 becomes 2;
                                    // values of other types, such as booleans, are logged and
                                    // dropped.
                                    result.putInt((String) k, ((Double) v).intValue());
                                } else if (v instanceof Long) {
                                    result.putInt((String) k, ((Long) v).intValue());
                                } else if (v instanceof Float) {
                                    result.putInt((String) k, ((Float) v).intValue());
                                } else if (v instanceof Short) {
                                    result.putInt((String) k, ((Short) v).intValue());
                                } else if (v instanceof Byte) {
                                    result.putInt((String) k, ((Byte) v).intValue());
                                } else if (v != null) {
                                    this.log.verboseFormat("ShareStateManager", "arrayToBundle: Unsupported value: %s", v);
                                } else {
                                    this.log.verboseFormat("ShareStateManager", "arrayToBundle: ignoring null value for key %s", k);
                                }
                            } else if (k != null) {
                                this.log.verboseFormat("ShareStateManager", "arrayToBundle: Unsupported key: %s", k);
                            } else {
                                this.log.verboseFormat("ShareStateManager", "arrayToBundle: ignoring null key at index %d", i);
                            }

                        }
                        this.log.verboseFormat("ShareStateManager", "arrayToBundle returns: %s", result.toString());
                        bundle = result;
                    }
                } catch (JsonSyntaxException e){
                    e.printStackTrace();
                }
            }
        }
        return bundle;
    }

    /**
     * Returns share info cached bundle.
     * @return bundle.
     */
    public final Bundle getCachedBundle(){
        return this.cachedBundle;
    }

    /**
     * Saves share info to shared preferences.
     *
     * @param bundle the share info to store
     */
    public final void saveShareInfo(Bundle bundle) {
        synchronized (this.lock) {
            SharedPreferences.Editor edit = this.preferences.getPreferences().edit();
            this.log.verboseFormat("ShareStateManager", "bundleToArray(%s)", bundle.toString());
            Object[][] arr = null;
            // Each value is written at the same index as its key, so row 1 lines up with row 0 in
            // the bundle's own iteration order.
            Set<String> keys = bundle.keySet();
            int numItems = keys.size();
            // An empty bundle leaves arr null, and Gson then writes the string "null".
            if (numItems > 0) {
                arr = (Object[][]) Array.newInstance(Object.class, 2, numItems);
                int i = 0;
                for (String k: keys) {
                    arr[0][i] = k;
                    arr[1][i] = bundle.get(k);
                    i++;
                }
                this.log.verboseFormat("ShareStateManager", "bundleToArray(%s) processed %d key-value pairs", bundle, numItems);
            }
            edit.putString("share_info", this.gson.toJson(arr));
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            edit.apply();
        }
    }

    public final Object getLock(){
        return this.lock;
    }

    /**
     * Only the token manager's cache is cleared; the stored share info is left untouched.
     */
    public final void clearShareTokens() {
        this.shareTokenManager.clearCache();
    }

    /**
     * Handles each start intent with one onHandleIntent run; its fields are filled by injection.
     */
    public static class ShareStateUpdateService extends InjectedIntentService {

        @Inject
        Log mLog;

        @Inject
        ShareStateManager mShareStateManager;

        @Inject
        PackageNameHelper mPackageNameHelper;

        @Inject
        Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;

        @Inject
        ShareManager mShareManager;

        public ShareStateUpdateService() {
            super("ShareStateManager.ShareStateUpdateService");
            // With redelivery on, an intent whose run was cut short because the process was killed
            // is delivered again.
            setIntentRedelivery(true);
        }

        @Override
        protected void onHandleIntent(Intent workIntent) {
            this.mLog.verboseFormat("ShareStateManager.ShareStateUpdateService", "startUpdateThread.run: begin");
            int count = getNewSharesCount();
            if (count >= 0) {
                Bundle bundle = this.mShareStateManager.readShareInfo();
                boolean sendUpdate = false;
                // A broadcast goes out on the first run in this process (no cachedBundle), when
                // nothing is stored, or when the stored count differs. For example, stored 2 and
                // fetched 3 sends one, while stored 3 and fetched 3 with a cache does not, though
                // the count is still saved.
                if (this.mShareStateManager.cachedBundle == null || bundle == null) {
                    sendUpdate = true;
                } else if (bundle.getInt("new_shares_count", -1) != count) {
                    sendUpdate = true;
                }
                this.mLog.verboseFormat("ShareStateManager.ShareStateUpdateService", "sendBroadcast: %b", sendUpdate);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("new_shares_count", count);
                this.mShareStateManager.saveShareInfo(bundle);
                // cachedBundle is this same object, so it also receives the cert bytes added
                // below, which the saved preferences do not contain.
                this.mShareStateManager.cachedBundle = bundle;
                if (sendUpdate) {
                    this.mLog.verboseFormat("ShareStateManager.ShareStateUpdateService", "sendUpdateBroadcast");
                    byte[] certBytes = this.mPackageSignatureHelperProvider.get().getCertificateBytes();
                    // The action is the package name plus ".SHARE_INFO_UPDATED", and the extras
                    // are the share info plus the certificate bytes.
                    Intent intent = new Intent(String.format("%s.%s", new Object[]{this.mPackageNameHelper.getPackageName(), "SHARE_INFO_UPDATED"}));
                    bundle.putByteArray("cert_bytes", certBytes);
                    intent.putExtras(bundle);
                    // Sent as an ordered broadcast with no receiver permission required.
                    sendOrderedBroadcast(intent, null);
                    return;
                }
                return;
            }
            // A negative count means the fetch failed, so nothing is read, saved, cached or
            // broadcast.
            this.mLog.verboseFormat("ShareStateManager.ShareStateUpdateService", "startUpdateThread: Count<0, not sending broadcast");
        }

        /**
         * Returns the newShares count by using the
         * {@link com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager}.
         *
         * @return the count, or -1 if it could not be fetched
         */
        private int getNewSharesCount() {
            // Stays -1 when getShareCount throws, and onHandleIntent reads -1 as a failed fetch.
            int pendingShareCount = -1;
            try {
                // Passes the filter string "unviewed" to getShareCount.
                pendingShareCount = this.mShareManager.getShareCount("unviewed");
            } catch (ModelException e) {
                e.printStackTrace();
            }
            this.mLog.verboseFormat("ShareStateManager.ShareStateUpdateService",
                    "getNewSharesCountFromServer: %d", pendingShareCount);
            return pendingShareCount;
        }
    }
}
