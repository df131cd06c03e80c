/*
 * Abstract splash screen that decides, each time it resumes, where app start-up goes next. The
 * possible destinations are a permission screen, a reset dialog for a stored status code, a stop
 * on a number change or account suspension, the home screen after a network check, or the
 * subclass's sign-up flow. A subclass calls initialize first. That creates the service handler and
 * the ConfigHandler, which receives the result of the config download as a Message and calls back
 * into the activity. The preference key "resetPendingWithStatusCode" links the checks in onResume
 * to the reset dialog and continueResetApp.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabHelper;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nab.util.NetworkCheck;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;

public abstract class NabBaseSplashActivity extends NabBaseActivity {
    /**
     * Set to true when the window attaches and to false when it detaches. ConfigHandler reads it
     * to decide whether a failure dialog can still be shown.
     */
    protected boolean isAttachedToWindows;

    /**
     * Null until initialize runs; resetApp and initializeSetUp call through it, so they depend on
     * initialize having run first.
     */
    protected NabSyncServiceHandler serviceHandler;

    /**
     * Created in initialize and handed to the config download task; that task's results come back
     * as messages 0 (success) and 1 (failure).
     */
    protected ConfigHandler mHandler;

    /**
     * Snapshot taken in initialize; the later checks call mNabUtil.isStateProvisioned() again
     * rather than reading this field.
     */
    protected boolean isStateProvisioned;

    @Inject
    ErrorDisplayerFactory mErrorDisplayerFactory;

    @Inject
    LocalContentsTaskFactory mLocalContentsTaskFactory;

    @Inject
    LogOutTaskFactory mLogOutTaskFactory;

    @Inject
    LocalMediaScanner mLocalMediaScanner;

    @Inject
    DownloadConfigTaskFactory mDownloadConfigTaskFactory;

    @Inject
    WifiStatusProvider mWifiStatusProvider;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    AccountManager mAccountManager;
    
    @Inject
    NetworkCheck mNetworkCheck;
    
    @Inject
    PermissionManager mPermissionManager;

    @Inject
    ThreadFactory mThreadFactory;
    
    @Inject
    NabHelper nabHelper;

    protected boolean confListenerAlreadyTriggered;

    /**
     * Subclasses call this once with the callback that receives service results; the service
     * handler and message handler must exist before any service call or config download.
     */
    protected void initialize(NabCallback nabCallback) {
        serviceHandler = mNabSyncServiceHandlerFactory.create(nabCallback);
        mHandler = new ConfigHandler(NabBaseSplashActivity.this);
        isStateProvisioned = mNabUtil.isStateProvisioned();

        // && binds tighter than ||, so this reads (A && B) || !isVZTLoginFromTools, with A true on
        // mobile and A = !checkPermissionsForTablet under flag J. Example on mobile: mandatory
        // check true and tools login true gives true && true, so setup runs. Mandatory check false
        // with tools login true gives false || false, so processGetStarted(true) runs.
        if (((mApiConfigManager.isResourceFlagJ()) ? !(mNabUtil.checkPermissionsForTablet())
                : true)
                && (mNabUtil.checkMandatorySelfPermissionsForMobile())
                || !(mNabUtil.isVZTLoginFromTools())) {
            initializeSetUp(isStateProvisioned);
        } else {
            processGetStarted(true);
        }
    }

    /**
     * Empty hook that subclasses can override; it is reached from initialize when the condition
     * above is false.
     */
    protected void processGetStarted(boolean checkIdMac) {

    }

    /**
     * Runs on every resume and again after the permission screen returns OK. Without permissions,
     * a provisioned device on Marshmallow or later is sent to the permission screen. Otherwise the
     * pending reset is handled first, then the number-change and suspension checks, and only then
     * the home screen or sign-up.
     */
    protected void checkAndLaunchMainActivity() {

        boolean subsequentLaunch = mNabUtil.isStateProvisioned();
        mLog.debug(getLocalClassName(),"subsequentLaunch FLAG : " + subsequentLaunch);
        boolean isPermissionAllowed;
        if (mApiConfigManager.isResourceFlagJ()) {
            isPermissionAllowed = mNabUtil.checkPermissionsForTablet();
        } else {
            // The mobile check counts as allowed when it returns false, the opposite sense of the
            // tablet check.
            isPermissionAllowed = !mNabUtil.checkMandatorySelfPermissionsForMobile();
        }
        if (!isPermissionAllowed) {

            // onActivityResult treats request code 4 as the permission screen's answer and reruns
            // this method on RESULT_OK.
            if (subsequentLaunch && (ApiConfigManager.isMarshmallowOrLater())) {
                mActivityLauncher.launchPermissionActivity(this, 4, 2, true);
            } else {
                initRunTimeState();
            }
        } else {

            if (isResetPending()) {
                // The default of 0 only applies if the key vanished between isResetPending and
                // this read; 0 takes the dialog branch.
                int status = mNabUiUtils.getNabPreferences().getInt(
                        "resetPendingWithStatusCode", 0);
                mLog.debug(NabBaseSplashActivity.this.getLocalClassName(),
                        "RESET_PENDING_WITH_STATUS_CODE: " + status);
                // Status 4546 resets at once. Any other value, 4548 included, first shows the
                // dialog, whose positive button calls resetApp.
                if (4546 != status) {
                    showDvStatusDialog();
                } else {
                    resetApp();
                }
            } else {

                // Each check that returns true stops the chain here, so the home screen or sign-up
                // is reached only when the number is unchanged and no suspension error was shown.
                if (!mNabUtil.checkMDNChange(true)) {
                    if (!mNabUtil.displayAccountSuspendedError()) {
                        if (isMainActivityToLaunch()) {
                            checkIfAccountExistsAndAddAccount();
                        } else {
                            runThroughTheSignUpFlow();
                        }
                    }
                }
            }
            // Runs after every branch above, whether a dialog was shown, a reset started or a
            // launch was requested.
            initRunTimeState();
        }
    }

    /**
     * Prepares the application, starts the local media scan, then starts the config download. Its
     * result returns through mHandler to ConfigHandler.
     */
    private void downloadConfigAccountSummary() {
        ((SyncDrive)getApplication()).prepareForStart();
        mLocalMediaScanner.startScan();

        mDownloadConfigTaskFactory.create(mHandler).execute();
    }

    /**
     * Gives onResume direct access to the base class onResume, so the base work finishes before
     * the launch decision is made.
     */
    void superNabBaseSplashOnResume() {
        super.onResume();
    }

    @Override
    protected void onResume() {
        this.superNabBaseSplashOnResume();
        this.checkAndLaunchMainActivity();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindows = false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA window surface once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
        isAttachedToWindows = true;
    }

    @Override
    public void initView() {

    }

    /**
     * Default runtime setup, the same application preparation that downloadConfigAccountSummary
     * performs before its download.
     */
    protected void initRunTimeState() {
        ((SyncDrive)getApplication()).prepareForStart();
    }

    protected void checkIfAccountExistsAndAddAccount() {
        // With no account of this type (after a logout), one is added first; then the start goes
        // on to the network check and the home screen. (addAccountIfNotPresent closes its screen
        // with a result for the screen that started it: the launcher's splash has none, and it
        // came to rest there.)
        Account account[] = mAccountManager.getAccountsByType(getString(R.string.jc));
        if (account.length == 0) {
            mNabUiUtils.addAccount();
        }
        launchHomeScreenWithNetworkCheck();
    }

    /**
     * Makes the progress bar visible if the layout has one. It stays up until ConfigHandler or the
     * exception handler hides it. The reset then clears the logged-out flag, starts the local
     * contents task and issues service call 9 through serviceHandler.
     */
    protected void resetApp() {
        progressFirst = (ProgressBar)findViewById(R.id.gz);
        if (progressFirst != null) {
            progressFirst.setVisibility(View.VISIBLE);
        }

        mNabUtil.setLoggedOutFalse();

        mLocalContentsTaskFactory.create(null).execute();

        serviceHandler.makeServiceCall(9, null);
    }

    protected void runLogoutTask() {
        // A receiver built with a null handler and the default empty onReceiveResult, so whatever
        // result the logout task sends back is dropped.
        ResultReceiver resultReceiver = new ResultReceiver(null);

        final Context applicationContext = getApplicationContext();
        mLogOutTaskFactory.create(applicationContext, true, resultReceiver, false).execute();
    }

    /**
     * Title and message both come from the same stored status, so they always describe the same
     * case.
     */
    protected void showDvStatusDialog() {

        int status = mNabUiUtils.getNabPreferences().getInt(
                "resetPendingWithStatusCode", 0);
        String message = getDvStatusDialogMessage(status);
        String title = constructDialogTitle(status);
        displayAlertDialog(title, message);
    }

    /**
     * Logs out, then removes the reset key so isResetPending is false on the next resume. It marks
     * the user as logged out and fetches account properties when the device is not provisioned. It
     * ends in either the Wi-Fi login screen or the config download.
     */
    protected void continueResetApp() {
        runLogoutTask();
        mNabUiUtils.getNabPreferences().edit()
                .remove("resetPendingWithStatusCode").apply();
        authenticationStorage.setUserLoginStatus(false);
        if (!mNabUtil.isStateProvisioned()) {
            nabHelper.getAccountProperties(mNabSyncServiceHandlerFactory);
        }

        if (mBaseActivityUtils.isWifiLoginRequired()) {
            mActivityLauncher.launchWifiLogin(this);
        } else {
            authenticationStorage.setUserLoginStatus(false);
            downloadConfigAccountSummary();
        }
    }

    protected void displayAlertDialog(String dialogTitle, String message) {
        // The first button (R.string.pk) starts resetApp; the second (R.string.fv) finishes the
        // activity.
        mNabUiUtils.showAlertDialog(this, DialogDetails.MessageType.INFORMATION, dialogTitle, message,
                getString(R.string.pk), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                NabBaseSplashActivity.this.resetApp();
            }
        }, getString(R.string.fv), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NabBaseSplashActivity.this.finish();
            }
        });
    }

    /**
     * 4548 maps to R.string.iD and 4546 to R.string.iB. Any other value, 0 included, maps to
     * R.string.hL.
     */
    protected String constructDialogTitle(int status) {

        String message;

        if (4548 == status) {
            message = getString(R.string.iD);
        } else if (4546 == status) {
            message = getString(R.string.iB);
        } else {
            message = getString(R.string.hL);
        }

        return message;
    }

    /**
     * Only 4548 and 4546 can carry a date, and only when "datetoreactivatedv" is stored. Example:
     * 4548 with a date gives iG, a newline, iH, a space, the formatted date and ".". Every other
     * status gets iJ alone.
     */
    String getDvStatusDialogMessage(int status) {

        String message;
        String dateStr = mNabUiUtils.getNabPreferences().getString(
                "datetoreactivatedv", null);

        if (4548 == status) {
            message = getString(R.string.iG);

            if (dateStr != null) {
                message = message
                        + "\n"
                        + getString(R.string.iH)
                        + " "
                        + NabUiUtils.getDvAccountDeletePendingMonthAndDate(
                                   getApplicationContext(), dateStr) + ".";
            }

        } else if (4546 == status) {
            message = getString(R.string.iJ);

            if (dateStr != null) {
                message = message
                        + "\n"
                        + getString(R.string.iH)
                        + " "
                        + NabUiUtils.getDvAccountDeletePendingMonthAndDate(
                                   getApplicationContext(), dateStr) + ".";
            }

        } else {
            message = getString(R.string.iJ);
        }

        return message;
    }

    /**
     * True only on a provisioned device. Under flag J the user must also not have been logged out;
     * otherwise the not-first-run preference must be set. That preference is read before the
     * provisioned check, so it is always read.
     */
    protected boolean isMainActivityToLaunch() {
        boolean isCloundAccountFirstRun;
        if (mApiConfigManager.isResourceFlagJ()) {
            mLog.debug(getLocalClassName(), "isMainActivityToLaunch ");
            isCloundAccountFirstRun = mNabUtil.isStateProvisioned() && (!(mNabUiUtils.hasTheUserBeenLoggedOut()));
        } else {
            isCloundAccountFirstRun = nabHelper.getPreferenceNotFirstRun(this);
            mLog.debug(getLocalClassName(),"isCloundAccountFirstRun " + isCloundAccountFirstRun);
            isCloundAccountFirstRun = mNabUtil.isStateProvisioned()
                    && (isCloundAccountFirstRun);
        }
        return isCloundAccountFirstRun;
    }

   

    /**
     * Holds the activity through a WeakReference, so a pending message does not keep the activity
     * alive. Messages that arrive after the activity has been collected are dropped. It runs on
     * the looper of the thread that called initialize.
     */
    protected static class ConfigHandler extends Handler {

        private final WeakReference<NabBaseSplashActivity> mActivity;

        ConfigHandler(NabBaseSplashActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NabBaseSplashActivity activity = this.mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // Download failed: the progress bar is hidden, and the dialog appears only
                    // while the window is attached. Otherwise the failure passes without a
                    // message.
                    case 1:
                        if (activity.progressFirst != null) {
                            activity.progressFirst.setVisibility(View.GONE);
                        }
                        if (activity.isAttachedToWindows) {
                            ErrorDisplayer errorDisplayer = activity.mErrorDisplayerFactory.create(activity);
                            errorDisplayer.showSncConfigDownloadFailureDialog(null);
                        }
                        break;

                    // Download succeeded; any value of msg.what other than 0 or 1 is ignored.
                    case 0:

                        // not provisioned yet, so start fetching the local contents
                        if (!(activity.mNabUtil.isStateProvisioned())) {
                            activity.mLocalContentsTaskFactory.create(null).execute();
                        }

                        activity.onConfigDownloadSuccess();
                        break;

                }

            }

        }
    }

    /**
     * Tests only that the key exists, so a stored value of 0 still counts as pending.
     */
    protected boolean isResetPending() {
        return mNabUiUtils.getNabPreferences()
                .contains("resetPendingWithStatusCode");
    }

    /**
     * A provisioned device skips service call 1 and makes no call at all.
     */
    protected void initializeSetUp(boolean isStateProvisioned) {
        if (!isStateProvisioned) {
            serviceHandler.makeServiceCall(1, null);
        }
    }

    /**
     * May be called off the UI thread. Only the ErrorDisplayer is created on the calling thread;
     * hiding the progress bar and showing the dialog are posted to the UI thread.
     */
    @Override
    protected void handleAnyNabExceptionAndDisplayErrorMessage(final NabException exception) {
        final ErrorDisplayer errorDisplayer = mErrorDisplayerFactory.create(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (NabBaseSplashActivity.this.progressFirst != null) {
                    NabBaseSplashActivity.this.progressFirst.setVisibility(View.GONE);
                }
                errorDisplayer.showErrorDialog(exception);
            }
        });

    }

    /**
     * Runs from ConfigHandler after each successful download; an override that skips the super
     * call also skips settingUpVobsFeature.
     */
    protected void onConfigDownloadSuccess() {
        mNabUtil.settingUpVobsFeature();
    }

   
    /**
     * Called from checkAndLaunchMainActivity when isMainActivityToLaunch returns false.
     */
    protected abstract void runThroughTheSignUpFlow();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        mLog.debug(getLocalClassName(),"resultCode: %d",resultCode);
        // Request 4 with RESULT_OK reruns the start-up checks and returns. Any other result
        // finishes the activity and then falls through, where RESULT_CANCELED calls finish again.
        if (4 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                mLog.debug(getLocalClassName(),"Mandatory granted so launching normal flow");
                checkAndLaunchMainActivity();
                return;
            } else {
                finish();
            }
        }

        // For other requests, OK launches the home screen without a network check, and canceled
        // finishes. Any other result code leaves the activity open.
        if (Activity.RESULT_OK == resultCode) {
            launchHomeScreenWithoutNetworkCheck();
            finish();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }
    
    protected void launchHomeScreenWithoutNetworkCheck() {
        launchMainActivity();
    }
    
    /**
     * The reachability check runs on a thread from the injected factory, off the UI thread. Its
     * boolean is then handed to runOnUiThread, which either shows the network dialog or launches
     * the home screen.
     */
    protected void launchHomeScreenWithNetworkCheck() {
        Thread checkNetworkThread = mThreadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                final boolean isNetworkUnreachable = mNetworkCheck.isNetworkNotReachable();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isNetworkUnreachable) {
                            constructDialogForNetwork(
                                    getString(R.string.ir),
                                    getString(R.string.is));
                        } else {
                            launchMainActivity();
                        }
                    }
                });
            }
        });
        checkNetworkThread.start();
    }
    
    private void launchMainActivity() {
        // The same animation is used for both enter and exit. The activity's own intent is passed
        // on, and a logged-in user gets the standalone main activity instead of the regular one.
        overridePendingTransition(R.anim.c, R.anim.c);
        if (authenticationStorage.isLoggedIn()) {
            mActivityLauncher.launchStandAloneMainActivity(NabBaseSplashActivity.this, getIntent());
        } else {
            mActivityLauncher.launchMainActivity(NabBaseSplashActivity.this, getIntent());
        }
    }
}
