/*
 * Background job that decides whether a media backup should start and hands the answer to a GUI
 * callback. runMediaSync can refresh the configuration and check the initial auth, then waits on
 * the local media scanner and honours the remind-me-later window. Only after that does it ask
 * SyncServiceChecker.prepareLocalItems. The shared SyncState pending flag is set at the start and
 * cleared when the task finishes, fails early or is cancelled.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.text.TextUtils;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

@AutoFactory
public class SyncUtilsTask extends AsyncTask {

    private final AuthenticationManager authenticationManager;
    private final ApiConfigUpdater       apiConfigUpdater;
    private final ApiConfigManager       apiConfigManager;
    private final PreferencesEndPoint preferences;
    private final SyncState syncState;
    private SyncServiceChecker checker;
    private AbstractGuiCallback<Boolean> callback;
    private final boolean                initialAuth;

    public SyncUtilsTask(@Provided final Log log,
                         @Provided final SyncServiceChecker checker,
                         @Provided final PreferencesEndPoint preferences,
                         @Provided final ApiConfigUpdater apiConfigUpdater,
                         @Provided final ApiConfigManager apiConfigManager,
                         @Provided final AuthenticationManager authenticationManager,
                         @Provided final SyncState syncState,
                         @Provided final LooperUtils looperUtils,
                         final AbstractGuiCallback<Boolean> callback,
                         final boolean initialAuth) {
        super(log, looperUtils);
        this.checker = checker;
        this.preferences = preferences;
        this.apiConfigUpdater = apiConfigUpdater;
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.syncState = syncState;
        // Clears a cancel left in the shared SyncState by an earlier run as soon as the task is
        // built.
        this.syncState.setCancelled(false);
        this.callback = callback;
        this.initialAuth = initialAuth;
    }

    @Override
    protected Object doInBackground(final Object... params) {
        return runMediaSync();
    }

    /**
     * Returns true only when the remind-me-later window has passed and prepareLocalItems found
     * work; each failure path returns false.
     */
    private Boolean runMediaSync() {
        syncState.setPending(true);

        Boolean performSync;

        if (initialAuth) {
            try {
                // Read before downloadConfig, so the empty check below uses the value from before
                // the download. When it was empty, carrier details are refreshed, and both an auth
                // token and a non-empty config string are required. Otherwise the task returns
                // false.
                String configUrl = apiConfigManager.getConfigStringAn();
                apiConfigUpdater.downloadConfig(true);

                if (TextUtils.isEmpty(configUrl)) {
                    apiConfigManager.updateCarrierDetails();
                    SnsAuthToken authToken = authenticationManager.getAuthToken();
                    boolean authSucceeded = authToken != null;

                    configUrl = apiConfigManager.getConfigStringAn();
                    boolean configUriReturned = !TextUtils.isEmpty(configUrl);

                    if (!authSucceeded || !configUriReturned) {
                        throw new
                                    ModelException("err_illegalargument",
                                                   "Initial auth did not succeed or did not return a " + "location.uri");
                    }
                }
            } catch (ModelException e) {
                e.printStackTrace();
                syncState.setPending(false);
                return false;
            }
        }
        mLog.verboseFormat("SyncUtilsTask", "before wait");
        // Runs before prepareLocalItems, so any scan it waits on has finished before local media
        // is queried.
        LocalMediaScanner.waitForScan();
        mLog.verboseFormat("SyncUtilsTask", "after wait");

        // Because of Math.abs, a stored time in the future also counts by its distance from now.
        // With no stored time, the default 0 makes elapsed equal to the current epoch
        // milliseconds.
        long elapsed =
                Math.abs(System.currentTimeMillis() - preferences.getLong("remind_me_later_time_stamp",
                                                                                              0L));

        // stay silent while still within the remind-me-later period
        if (elapsed < apiConfigManager.getCarrierHoursInMillis()) {
            double pastDay = elapsed / 86400000.0;
            mLog.verboseFormat("SyncUtilsTask", "still in silent mode for remind me later, do nothing " +
                    "for media, past day: %.2fdays", pastDay);
            performSync = false;
        } else {
            try {
                performSync = checker.prepareLocalItems();
            } catch (Exception e) {
                mLog.verboseWithThrowable("SyncUtilsTask", e.getMessage(), e);
                performSync = false;
            }
        }
        return performSync;
    }

    @Override
    protected void onPostExecute(final Object result) {
        syncState.setPending(false);
        callback.onResult((Boolean) result);
    }

    @Override
    protected void onCancelled() {
        syncState.setPending(false);
        super.onCancelled();
    }
}
