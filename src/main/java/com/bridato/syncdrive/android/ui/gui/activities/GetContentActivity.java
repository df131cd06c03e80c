/*
 * Serves as a content-picking entry point that returns a chosen item to the caller. On first
 * creation it makes service call 26 with a callback, and that callback can lead to
 * continueStartupCheck. continueStartupCheck either relaunches the app to provision it or opens a
 * picker chosen from the intent's MIME type. Provisioning state is shared through the
 * "prov_started" intent extra, which lets a second failed check throw instead of relaunching
 * again. A main-looper handler polls once per second while a refresh is pending; the polling stops
 * in onPause and resumes in onResume through the provisioningCheckScheduled flag. Request codes 2
 * and 49379 route the relaunch result and the picker result back into onActivityResult.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.minonia.android.tos.TermsOfServicesManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class GetContentActivity extends RootActivity implements Constants {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a provisioning poll is armed. onResume reads it to re-post the check that onPause
     * removed.
     */
    private boolean provisioningCheckScheduled;

    @Inject
    protected ActivityLauncher mActivityLauncher;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    NabUtil mNabUtil;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    TermsOfServicesManager termsOfServicesManager;

    @Inject
    Appenrich appenrich;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service call runs only on a fresh creation, not on recreation from saved state, and
        // only when checkMDNChange(true) returns false.
        if (savedInstanceState == null && !mNabUtil.checkMDNChange(true)) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("appInForeground", true);
            // The "type"="config" parameter is added only when the state is not yet provisioned;
            // otherwise the call carries only "appInForeground".
            if (!mNabUtil.isStateProvisioned()) {
                parameters.put("type", "config");
            }
            NabCallback nabCallback = new NabCallback() {

                @Override
                public void onNabCallSuccess(int responseCode, Map<String, Object> map) {
                    // On success the startup check continues only when the update-check value is
                    // not 1 and the terms of service are accepted. In every other case the
                    // activity is left as it is, with no picker and no finish.
                    if (1 != mNabUtil.getUpdateCheckValueFromTreasure()) {
                        if(termsOfServicesManager.isTOSAccepted()){
                            appenrich.trackEvent("CLOUD_APP_INTERACTIONS");
                            continueStartupCheck();
                        }
                    }
                }

                @Override
                public void onNabCallFail(NabException nabException) {
                    // Failure always continues the startup check, regardless of the cause.
                    continueStartupCheck();
                }

            };
            mNabSyncServiceHandlerFactory.create(nabCallback)
                    .makeServiceCall(26, parameters);
        }
    }

    @Override
    protected boolean checkIfAppForceCloseOrCrashed() {
        return false;
    }

    protected final void continueStartupCheck() {
        // Without an intent there is nothing to pick for, so the activity finishes.
        Intent intent = getIntent();
        if (intent != null) {
            // Read before the provisioning check, so the catch branch decides from the refresh
            // state as it was on entry, before relaunchApp changes the login status.
            boolean refreshPending = mAuthenticationStorage.isRefreshPending();
            try {
                if (!this.doProvisioningIfNecessary(intent)) {
                    // Reached only when doProvisioningIfNecessary returns false, meaning the app
                    // is already provisioned.
                    mLog.d("GetContentActivity", "startPicker: %s", getIntent());

                    String mimeType = getIntent().getType();
                    mLog.d("GetContentActivity", "startPicker: mimeType=%s", mimeType);

                    this.startPicker(GetContentActivity.getAdapterTypeForMimeType(mimeType, null));
                }
            } catch (ProvisioningNotFinishedException ex) {
                // A pending refresh means provisioning may still finish, so the activity shows a
                // waiting layout and polls. Without a pending refresh it gives up and finishes.
                if (refreshPending) {
                    mLog.d("GetContentActivity", "Provisioning not finished yet, let us check later");
                    setContentView(R.layout.ar);
                    scheduleProvisioningCheck();
                } else {
                    mLog.d("GetContentActivity", "Provisioning aborted, exiting picker");
                    ex.printStackTrace();
                    finish();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Stops polling while paused. onResume posts the check again if it was scheduled.
        handler.removeCallbacks(provisioningCheckRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (provisioningCheckScheduled) {
            scheduleProvisioningCheck();
        }
    }

    /**
     * Removing any queued copy before posting keeps at most one check in the queue, even when
     * onResume and the runnable both reschedule. The check fires after 1000 ms.
     */
    private void scheduleProvisioningCheck() {
        provisioningCheckScheduled = true;
        handler.removeCallbacks(provisioningCheckRunnable);
        handler.postDelayed(provisioningCheckRunnable, 1000);
    }

    private Runnable provisioningCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the check runs, and it is set again only if the check
            // reschedules itself.
            provisioningCheckScheduled = false;
            if (mAuthenticationStorage.isRefreshPending()) {
                mLog.d("GetContentActivity", "Provisioning still not finished, let us check later...");
                scheduleProvisioningCheck();
            } else {
                mLog.d("GetContentActivity", "Provisioning finished, let's check the result...");
                // Unlike continueStartupCheck, a ProvisioningNotFinishedException here always
                // finishes the activity, because the refresh is already known to be over.
                try {
                    Intent intent = getIntent();
                    if (!GetContentActivity.this.doProvisioningIfNecessary(intent)) {
                        mLog.d("GetContentActivity", "startPicker: %s", getIntent());

                        String mimeType = getIntent().getType();
                        mLog.d("GetContentActivity", "startPicker: mimeType=%s", mimeType);

                        GetContentActivity.this.startPicker(GetContentActivity.getAdapterTypeForMimeType(mimeType, null));
                    }
                } catch (ProvisioningNotFinishedException e) {
                    mLog.d("GetContentActivity", "Provisioning aborted, exiting picker");
                    e.printStackTrace();
                    finish();
                }
            }
        }
    };

    /**
     * Provisioning is needed when the user is not logged in, when the location URI is empty, or
     * when both config versions are 0. For example, global 0 and local 3 does not count as
     * missing. On the first need, the method marks the intent, relaunches the app and returns
     * true. On a later need with the mark already set, it throws. When provisioning is not needed,
     * it returns false.
     */
    protected final boolean doProvisioningIfNecessary(Intent intent) throws ProvisioningNotFinishedException {
        mLog.d("GetContentActivity", "doProvisioningIfNecessary: %s", intent);

        boolean doIt = false;
        if (mPreferenceManager.isUserLoggedIn()) {
            boolean emptyLocationUri = TextUtils.isEmpty(mApiConfigManager.getSncLocationUri());
            boolean missingConfigVersion = (mPreferenceManager.getGlobalVersion() == 0 && mPreferenceManager.getLocalVersion()  == 0);
            if (emptyLocationUri || missingConfigVersion) {
                mLog.d("GetContentActivity", "doProvisioningIfNecessary: calling relaunchApp because (emptyLocationUri:%b || missingConfigVersion:%b) == true", emptyLocationUri, missingConfigVersion);
                doIt = true;
            }
        } else {
            mLog.d("GetContentActivity", "doProvisioningIfNecessary: calling relaunchApp because loginStatus==false");
            doIt = true;
        }

        if (doIt) {
            if (intent.getBooleanExtra("prov_started", false)) {
                throw new ProvisioningNotFinishedException("Provisioning aborted or not completed yet");
            } else {
                intent.putExtra("prov_started", true);
                // Stores the marked intent as the activity's intent, so the next check through
                // getIntent sees prov_started and throws instead of relaunching again.
                setIntent(intent);
                this.relaunchApp();
            }
        } else {
            mLog.d("GetContentActivity", "doProvisioningIfNecessary: Already provisioned");
        }
        return doIt;
    }

    @Override
    void relaunchApp() {
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
        intent.putExtra("is_get_content_intent", true);
        // The launch intent is started for result with code 2, so onActivityResult resumes the
        // startup check when the app returns. The login status is cleared after the launch.
        intent.setFlags(0);
        startActivityForResult(intent, 2);
        mAuthenticationStorage.setUserLoginStatus(false);
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationSate) {
        // Accepts every application state, and it also sets mResetAppStateToRunning on each call.
        mResetAppStateToRunning = true;
        // we start with no dependency on application state.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mLog.d("GetContentActivity", "onNewIntent");
        super.onNewIntent(intent);
    }

    /**
     * Checked exception raised when provisioning is needed again after it has already been started
     * once for this intent.
     */
    public static class ProvisioningNotFinishedException extends Exception {
        private static final long serialVersionUID = -6603746374353345140L;

        public ProvisioningNotFinishedException(String string) {
            super(string);
        }
    }

    // map supported mime-types to our internal adapter-types
    static String getAdapterTypeForMimeType(String mimeType, String type) {
        String result = null;

        if (mimeType != null) {
            String[] mainMimeType = mimeType.split("/");
            switch (mainMimeType[0]) {
                case "image":
                    result = "PICTURE";
                    break;
                case "audio":
                    result = "SONG";
                    break;
                case "video":
                    result = "MOVIE";
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    protected final void startPicker(String adapterType) {
        mLog.d("GetContentActivity", "startPicker() adapterType: %s", adapterType);
        Intent intent;
        final Bundle bundle = new Bundle();
        bundle.putBoolean("is_picker_for_get_content", true);
        // With no known type, the picker opens on pictures with the drawer menu shown. An explicit
        // PICTURE type disables the drawer instead. For example, null yields show_drawer_menu,
        // adapter_type PICTURE and filter_by 1.
        if (adapterType == null) {
            bundle.putBoolean("show_drawer_menu", true);
            adapterType = "PICTURE";
        } else if ("PICTURE".equals(adapterType)) {
            bundle.putBoolean("disable_drawer_menu", true);
        }
        // SONG opens MusicViewPager with only the get-content flag set. Every other type opens
        // GridListViewPager with adapter_type and filter_by set: 1 for PICTURE, 2 for MOVIE and 0
        // for anything else.
        if ("SONG".equals(adapterType)) {
            intent = new Intent(this, MusicViewPager.class);
        } else {
            bundle.putString("adapter_type", adapterType);
            int filterBy = 0;
            if (adapterType.equals("PICTURE")) {
                filterBy = 1;
            } else if (adapterType.equals("MOVIE")) {
                filterBy = 2;
            }
            bundle.putInt("filter_by", filterBy);
            intent = new Intent(this, GridListViewPager.class);
        }

        intent.putExtras(bundle);
        // Request code 49379 ties the picker's answer to the first branch of onActivityResult.
        startActivityForResult(intent, 49379);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (49379 == requestCode) {
            // Only an OK result that carries data is forwarded to the caller; any other outcome
            // finishes without setting a result.
            if (Activity.RESULT_OK == resultCode && data != null) {
                mLog.d("GetContentActivity", "Got result from picker: %s", data);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                // cancelled
                mLog.d("GetContentActivity", "Picker canceled");
                finish();
            }
        } else if (2 == requestCode) {
            mLog.d("GetContentActivity", "Provisioning done, continue post startup check");
            // The relaunch has returned, so the startup check runs again. If provisioning is still
            // needed, prov_started makes doProvisioningIfNecessary throw rather than relaunch.
            setContentView(R.layout.ar);
            this.continueStartupCheck();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
