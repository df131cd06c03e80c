/*
 * Builds the runnables that SyncManagerService runs for setup provisioning, provisioning and
 * account summary, and handles device-eligibility errors. The initiate runnable either repeats an
 * eligibility check, when the intent carries the error flag, or stores the setup-wizard selection
 * and then provisions directly or, with the feature flag on, runs an eligibility check. A check
 * registers a local receiver for the done-checking action. Both that broadcast and a NabException
 * from the account summary lead to setHybridHuxEligibilityError. That method saves the error flag
 * in hux_prefs, unregisters the receiver and reports failure code 1.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.HuxServiceHelper;
import com.minonia.mockable.android.content.IntentFilterFactory;
import com.minonia.mockable.android.support.v4.content.LocalBroadcastManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SyncManagerServiceHuxHelper {

    private Context context;
    private HuxServiceHelper huxServiceHelper;
    private EligibilityUtils eligibilityUtils;
    private ApiConfigManager apiConfigManager;
    private LocalBroadcastManager localBroadcastManager;
    private IntentFilterFactory intentFilterFactory;

    @Inject
    public SyncManagerServiceHuxHelper(Context context, HuxServiceHelper huxServiceHelper,
                                       EligibilityUtils eligibilityUtils,
                                       ApiConfigManager apiConfigManager,
                                       LocalBroadcastManager localBroadcastManager,
                                       IntentFilterFactory intentFilterFactory) {
        this.context = context;
        this.huxServiceHelper = huxServiceHelper;
        this.eligibilityUtils = eligibilityUtils;
        this.apiConfigManager = apiConfigManager;
        this.localBroadcastManager = localBroadcastManager;
        this.intentFilterFactory = intentFilterFactory;
    }

    public Runnable getInitiateProvisioningRunnable(final Intent intent, final SyncManagerService service) {
        return new Runnable() {
            @Override
            public void run() {
                // The extra defaults to false, so an intent without it goes to initial
                // provisioning.
                if (intent.getBooleanExtra("hybrid_hux_provision_eligibility_error", false)) {
                    checkDeviceEligibility();
                } else {
                    huxInitialProvision(intent, service);
                }
            }
        };
    }

    public Runnable getDoProvisionRunnable(final SyncManagerService service) {
        return new Runnable() {
            @Override
            public void run() {
                huxServiceHelper.doProvision(service);
            }
        };
    }

    public Runnable getAccountSummaryRunnable(final SyncManagerService service) {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    huxServiceHelper.getAccountSummary(service);
                } catch (NabException e) {
                    // A NabException is recorded as an eligibility error rather than rethrown.
                    // Other exceptions still leave the runnable.
                    setHybridHuxEligibilityError();
                }
            }
        };
    }

    private final BroadcastReceiver eligibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast of the done-checking action is treated as an error, whatever the
            // intent holds.
            setHybridHuxEligibilityError();
        }

    };

    void setHybridHuxEligibilityError() {
        SharedPreferences.Editor editor = context.getSharedPreferences("hux_prefs",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("hybrid_hux_provision_eligibility_error", true);
        editor.apply();

        // Unregistering here means each registered receiver handles at most one broadcast.
        localBroadcastManager.unregisterReceiver(eligibilityReceiver);
        huxServiceHelper.handleHuxProvisionFailureIfNeeded(1);
    }

    void checkDeviceEligibility() {
        // The receiver is registered before the check starts, so a result broadcast sent during
        // checkEligibility is not missed.
        localBroadcastManager.registerReceiver(eligibilityReceiver, intentFilterFactory
                .createIntentFilterWithAction("com.eligibility.doneChecking.ACTION"));
        eligibilityUtils.checkEligibility(context, false, -1);
    }

    void huxInitialProvision(Intent intent, SyncManagerService service) {
        // When storing the selection returns false, nothing further happens.
        if (huxServiceHelper.storeUserSelectionFromSetupWizard(intent)) {

            // With the flag on, this path initializes selects and runs an eligibility check
            // instead of calling doProvision.
            if (apiConfigManager.isFeatureFlagOn("vzSelectsNewUser")) {
                eligibilityUtils.initializeVZSelects(context);
                checkDeviceEligibility();
            } else {
                huxServiceHelper.doProvision(service);
            }
        }
    }
}
