/*
 * Base class for launcher-style activities that block the UI until authentication settles and then
 * build their views. onCreate reads the "waiting_for_auth" extra, registers this activity with the
 * vault sync, auth and offline-mode managers, and may show a cancelable progress dialog. Auth
 * callbacks fill a single shared UILoadRunnable and post it to the UI thread, where it dismisses
 * the dialog and calls the abstract setUpViews. Network notifications that arrive while the
 * activity is stopped are stored in mUiUpdateType and replayed in onResume. Sync results refresh
 * the views and may start the image rescan, and activity results drive sub-picker forwarding and
 * the slideshow control dialog.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityAuthListener;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.util.NoDimensionImageScanner;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.bridato.syncdrive.android.ui.cast.SlideShowDataContainer;
import com.bridato.syncdrive.android.ui.cast.dialog.SlideshowControlDialog;
import com.bridato.syncdrive.android.ui.cast.interfaces.SlideCastingDataLoadListener;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.OnAppModeChangedListener;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.widget.ToastFactory;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;

public abstract class AbstractLauncherActivity extends BaseActivity
        implements DialogInterface.OnDismissListener, IntentActivityAuthListener, OfflineModeManager.OnAppNetworkChangedListener, VaultSyncManager.OnVaultSyncListener, SlideCastingDataLoadListener {

    private static final String LOG_TAG = "AbstractLauncherActivity";

    @Inject
    PreferenceManager mPreferenceManager;

    protected boolean mWaitForAuth;

    @Inject
    protected DialogFactory mDialogFactory;

    @Inject
    protected ToastFactory mToastFactory;

    public Dialog mProgressDialog;

    @Inject
    protected IntentActivityManager mIntentActivityManager;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    @SuppressWarnings("UnusedDeclaration")//NOSONAR
    VaultSyncManager mVaultSyncManager;

    @Inject
    NoDimensionImageScanner noDimensionImageScanner;

    /**
     * Set false in onStop and true in onResume. While it is false, network notifications are
     * deferred and sync refreshes are dropped.
     */
    boolean mActivityForeground = true;

    /**
     * Holds the one pending UI update kept while the activity is in the background. The latest
     * notification overwrites it, so a notifyNetworkError after an ALL entry downgrades it to
     * OPTION_MENU.
     */
    UiUpdateType mUiUpdateType = UiUpdateType.NONE;

    private Runnable mOptionMenuInvalidateRunnable = new MyRunnable(this);

    /**
     * One instance is reused by every auth and online callback. Each caller overwrites its fields
     * before posting it, so if a second post happens before the first one runs, both runs read the
     * latest values.
     */
    private UILoadRunnable mUILoadingRunnable = new UILoadRunnable();

    protected boolean mOfflineModeRefreshed;

    @SuppressWarnings("UnusedDeclaration")
    @Inject
    ThreadFactory threadFactory;

    @Inject
    IntentsBuilder intentsBuilder;

    @Inject
    SlideShowDataContainer dataContainer;

    @Inject
    IntentBuilder intentBuilder;

    @Inject
    CastController castController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra defaults to false when absent. It is narrowed further below once the
        // offline-mode manager has been consulted.
        mWaitForAuth = getIntent().getBooleanExtra("waiting_for_auth", false);
        superOnCreateLauncher(savedInstanceState);
        // When the base class reports the activity has exited, no listeners are registered and no
        // dialog is shown.
        if (!getExited()) {
            mVaultSyncManager.addListener(this);

            mLog.verboseFormat(LOG_TAG, "%s, mWaitForAuth: %b", getClass().getName(), mWaitForAuth);
            // The non-short-circuit & keeps the flag true only if both sides are true. For
            // example, an extra of true with needsToWaitForAuth() false gives false, so no
            // progress dialog appears.
            mWaitForAuth = mWaitForAuth & mOfflineModeManager.needsToWaitForAuth();
            mNeedsWaitForConfig = mNeedsWaitForConfig & mOfflineModeManager.needsToWaitForAuth();
            mIntentActivityManager.setAuthListener(this);
            if (mWaitForAuth) {
                // The ternary is a negation: if initial sync has not finished, the dialog shows
                // the default resource string, otherwise it gets a null message.
                createProgressDialogIfNeeded(mPreferenceManager.isInitialSyncFinished() ? false : true);
            }
            mOfflineModeManager.addListener(this);
        }
    }

    void superOnCreateLauncher(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void createProgressDialogIfNeeded(boolean showDefault) {
        createProgressDialogIfNeeded(showDefault, null);
    }

    /**
     * Repeated calls keep the first dialog, because a new one is created only while
     * mProgressDialog is null.
     */
    void createProgressDialogIfNeeded(boolean showDefault, String msg) {
        if (mProgressDialog == null) {
            createProgressDialog(showDefault, msg);
        }
    }

    /**
     * Unlike createProgressDialogIfNeeded, this always replaces mProgressDialog. Any earlier
     * dialog reference is lost, so dismissProgressDialog can no longer reach it.
     */
    public void createProgressDialog(boolean showDefault, String msg) {
        mProgressDialog = mDialogFactory.createProgressDialog(this, true,
                showDefault ? getString(R.string.hM) : msg,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the dialog aborts the pending authentication and closes the
                        // activity. Nothing happens if the manager was never injected.
                        if (mIntentActivityManager != null) {
                            mIntentActivityManager.cancelAuth();
                            finish();
                        }
                    }
                });
    }

    protected void displayProgressDialog() {
        mDialogFactory.showDialog(this, mProgressDialog);
    }

    protected void dismissProgressDialog() {
        mDialogFactory.dismissDialog(this, mProgressDialog);
    }

    @Override
    public void closeApp() {
        finish();
    }

    @Override
    public void onAuthFailed(final Constants.AuthResponseStage stage, boolean configLoaded) {
        mLog.verboseFormat(LOG_TAG, "onAuthFailed. called, authResponseStage: %s", stage);
        // The shared runnable is posted only for an offline-only failure while still waiting. Its
        // dismissProgressDialog flag is not set here, so it keeps the value from the last caller,
        // which is true by default.
        if (mWaitForAuth && Constants.AuthResponseStage.OFFLINE_MODE_ONLY == stage) {
            mUILoadingRunnable.stage = Constants.AuthResponseStage.OFFLINE_MODE_ONLY;
            mUILoadingRunnable.configLoaded = configLoaded;
            runOnUiThread(mUILoadingRunnable);
        }
        // Independent of the stage, the wait ends here and the dialog is dismissed on the UI
        // thread. A toast is added only for ALL_BLOCKED.
        mWaitForAuth = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (Constants.AuthResponseStage.ALL_BLOCKED == stage) {
                    mToastFactory.makeText(getString(R.string.jX), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        doAuthOnResume();

        mActivityForeground = true;

        // Replays the deferred update. OPTION_MENU only refreshes the menu, while ALL also reruns
        // the online UI setup. For example, notifyNetworkConnected(ALL_PASS) received while
        // stopped leads to both steps here.
        if (UiUpdateType.OPTION_MENU == mUiUpdateType) {
            runOnUiThread(mOptionMenuInvalidateRunnable);
        } else {
            if (UiUpdateType.ALL == mUiUpdateType) {
                runOnUiThread(mOptionMenuInvalidateRunnable);
                postAppOnlineInUiThread();
            }
        }
        // Cleared after replay so the same update is not applied again on the next resume.
        mUiUpdateType = UiUpdateType.NONE;
        super.onResume();
    }

    protected void doAuthOnResume() {
        // Logs in again only when no attempt runs and the session is not logged in.
        if (!mIntentActivityManager.isAuthInProgress() && !mAuthenticationStorage.isLoggedIn()) {
            mLog.verboseFormat(LOG_TAG, "onResume, try to login");
            mIntentActivityManager.doAuthIfNeeded();
        }
    }

    @Override
    protected void onStop() {
        mActivityForeground = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOfflineModeManager != null) {
            mOfflineModeManager.removeListener(this);
        }

        // Both removals mirror the registrations in onCreate. The offline manager is null-checked,
        // but the vault sync manager is assumed injected.
        mVaultSyncManager.removeListener(this);
    }

    @Override
    public void onAuthSucceed() {
        mLog.verboseFormat(LOG_TAG, "onAuthSucceed.called");

        // Listeners are told about the full-access mode before the shared runnable is posted with
        // ALL_PASS.
        for (OnAppModeChangedListener mOnAppModeChangedListener : mOnAppModeChangedListeners) {
            mOnAppModeChangedListener.onAppModeChanged(Constants.AuthResponseStage.ALL_PASS, true);
        }
        postAppOnlineInUiThread();
    }

    @Override
    public void onAuthReadOnly(boolean configLoaded) {
        mLog.verboseFormat(LOG_TAG, "onAuthReadOnly.called, configLoaded: %b", configLoaded);
        for (OnAppModeChangedListener mOnAppModeChangedListener : mOnAppModeChangedListeners) {
            mOnAppModeChangedListener.onAppModeChanged(Constants.AuthResponseStage.OFFLINE_MODE_ONLY, configLoaded);
        }
        mUILoadingRunnable.stage = Constants.AuthResponseStage.OFFLINE_MODE_ONLY;
        mUILoadingRunnable.configLoaded = configLoaded;
        // Subclasses can override shouldDismissProgressDialog to keep the dialog up in the
        // read-only case. The runnable still calls setUpViews either way.
        mUILoadingRunnable.dismissProgressDialog = shouldDismissProgressDialog();
        runOnUiThread(mUILoadingRunnable);
    }

    protected boolean shouldDismissProgressDialog() {
        return true;
    }

    protected void postAppOnlineInUiThread() {
        prepPostAppOnlineInUiThread(mUILoadingRunnable);
        runOnUiThread(mUILoadingRunnable);
    }

    /**
     * Hook that subclasses can override to change what the shared runnable carries before
     * postAppOnlineInUiThread posts it. By default it marks full access with the configuration
     * loaded and asks for the dialog to be dismissed.
     */
    protected void prepPostAppOnlineInUiThread(UILoadRunnable uiLoadingRunnable) {
        uiLoadingRunnable.stage = Constants.AuthResponseStage.ALL_PASS;
        uiLoadingRunnable.configLoaded = true;
        uiLoadingRunnable.dismissProgressDialog = true;
    }

    protected abstract void setUpViews(Constants.AuthResponseStage authResponseStage, boolean isMetaDataUpdated);

    @Override
    public void notifyNetworkError(Exception er) {
        if (mActivityForeground) {
            runOnUiThread(mOptionMenuInvalidateRunnable);
        } else {
            mLog.verboseFormat(LOG_TAG, "notifyNetworkError, %s, to update later", getClass().getName());
            mUiUpdateType = UiUpdateType.OPTION_MENU;
        }
    }

    @Override
    public void notifyNetworkConnected(Constants.AuthResponseStage authResponseStage) {
        if (mActivityForeground) {
            runOnUiThread(mOptionMenuInvalidateRunnable);
            // Only ALL_PASS triggers the full view setup. Any other stage just refreshes the
            // option menu.
            if (Constants.AuthResponseStage.ALL_PASS == authResponseStage) {
                postAppOnlineInUiThread();
            }
        } else {
            mLog.verboseFormat(LOG_TAG, "notifyNetworkConnected, %s, to update later", getClass().getName());

            if (Constants.AuthResponseStage.ALL_PASS == authResponseStage) {
                mUiUpdateType = UiUpdateType.ALL;
            } else {
                mUiUpdateType = UiUpdateType.OPTION_MENU;
            }

        }
    }

    public void onShareLocationDialogDismissed(int which) {
    }

    @Override
    public void notifyAppOnline() {
        if (mActivityForeground) {
            runOnUiThread(mOptionMenuInvalidateRunnable);
        } else {
            mLog.verboseFormat(LOG_TAG, "notifyAppOnline, %s, to update later", getClass().getName());
            mUiUpdateType = UiUpdateType.OPTION_MENU;
        }
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState appState) {
        // Only RUNNING and EXITING count as valid for this activity. Every other application state
        // is rejected through the base class check.
        return ApplicationState.RUNNING == appState ||
                ApplicationState.EXITING == appState;
    }

    public void replaceFragment(Bundle savedInstanceState) {
    }

    boolean isShowSearchMenuItem() {
        return getResources().getBoolean(R.bool.j);
    }

    abstract protected void refreshViews();

    @Override
    public void onSyncSucceed(long syncedCount, long deletedCount, boolean toRefreshUi) {
        mLog.verboseFormat(LOG_TAG, "onSyncSucceed[0x%h], syncedCount: %d, deletedCount: %d, toRefreshUi: %b",
                this, syncedCount, deletedCount, toRefreshUi);
        // Views refresh only when the caller asks for it and at least one item synced. For
        // example, syncedCount 0 with deletedCount 5 refreshes nothing. The scanner check and the
        // navigation count run in every case.
        if (toRefreshUi && syncedCount > 0) {
            doRefresh();
        }
        startNoDimensionImageScanner();
        refreshNavigationAdapterCount();
    }

    private void doRefresh() {
        // A refresh requested while the activity is in the background is dropped, not recorded in
        // mUiUpdateType.
        if (this.mActivityForeground) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                }
            });
        }
    }

    public void startNoDimensionImageScanner() {
        // Reads the stored "app_first_launch" flag. The rescan below runs only while this flag is
        // true.
        final boolean isAppJustUpdated = mPreferencesEndPoint.getBoolean("app_first_launch");
        mLog.verboseFormat(LOG_TAG, "onSyncSucceed is app upgraded : " + isAppJustUpdated);

        // Reprocessing only runs when the image enrichment feature is enabled
        if (!mApiConfigManager.isFeatureFlagOn("imageEnrichment")) {
            mLog.verboseFormat(LOG_TAG, "noDimensionImageScanner feature is disabled !");
        } else if (!noDimensionImageScanner.isReprocessing() && isAppJustUpdated) {
            // The flag is cleared on the worker thread before reprocessing starts, so later syncs
            // see false and skip the rescan.
            threadFactory.newThread(new Runnable() {
                @Override
                public void run() {
                    mPreferencesEndPoint.setBoolean("app_first_launch", false);
                    noDimensionImageScanner.reprocessNoDimensionImages();
                }
            }).start();
        } else {
            mLog.verboseFormat(LOG_TAG, "noDimensionImageScanner skipped as already running or app is not first Launch");
        }
    }

    @Override
    public void onSyncFailed() {
        mLog.verboseFormat(LOG_TAG, "onSyncFailed.called");
        // show network error alert
        triggerNetworkErrorWarningActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 49379, an OK result with data is passed on as this activity's own
        // result and the activity finishes. Any other result for that code is dropped and never
        // reaches super.
        if (49379 == requestCode) {
            if (Activity.RESULT_OK == resultCode && null != data) {
                mLog.verboseFormat(LOG_TAG, "Got result from a sub-picker: %s", data);

                // Forward the result of the sub-picker
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else if (Activity.RESULT_OK == resultCode && 112 == requestCode) {
            SlideshowControlDialog slideshowControlDialog = createSlideshowControlDialog();
            slideshowControlDialog.setOnDismissListener(this);
            slideshowControlDialog.show();
            castController.setSlideshowControlDialog(slideshowControlDialog);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected SlideshowControlDialog createSlideshowControlDialog() {
        return new SlideshowControlDialog(this);
    }

    @Override
    public void slideCastingDataItemsLoaded(List<DescriptionItem> slideDataItems, Activity activity) {
        // When the activity is finishing, the loaded items are ignored and the slideshow screen is
        // not opened.
        if (!isFinishing()) {
            dataContainer.loadItems(slideDataItems);
            dismissProgressDialog();
            final Intent i = IntentFactory.createIntentForClass(this, CreateSlideshowActivity.class);
            castController.setActivity(activity);
            startActivityForResult(i, 112);
        }
    }

    @Override
    public void createDialogWhileSlideDataIsPrepared() {
        // This always creates a new dialog, replacing mProgressDialog, and shows it. The dialog is
        // dismissed once the items arrive in slideCastingDataItemsLoaded.
        createProgressDialog(false, "Preparing slideshow content...");
        displayProgressDialog();
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        // Called when the slideshow control dialog registered in onActivityResult is dismissed, so
        // the action mode ends together with it.
        destroyActionMode();
    }

    /**
     * The kinds of deferred UI update: OPTION_MENU refreshes only the menu, ALL also reruns the
     * online setup, and NONE means nothing is pending.
     */
    enum UiUpdateType {
        OPTION_MENU,
        ALL,
        NONE
    }

    /**
     * This class is static and holds only a weak reference, so a queued menu refresh does not keep
     * a destroyed activity in memory. If the activity has already been collected, the run does
     * nothing.
     */
    private static class MyRunnable implements Runnable {
        private final WeakReference<AbstractLauncherActivity> activity;

        MyRunnable(AbstractLauncherActivity locatedActivity) {
            this.activity = new WeakReference<>(locatedActivity);
        }

        @Override
        public void run() {
            AbstractLauncherActivity launcherActivity = activity.get();
            if (launcherActivity != null) {
                launcherActivity.supportInvalidateOptionsMenu();
            }
        }
    }

    class UILoadRunnable implements Runnable {
        Constants.AuthResponseStage stage;
        boolean configLoaded;
        boolean dismissProgressDialog = true;

        @Override
        public void run() {
            // An offline-only stage without loaded configuration leaves both the dialog and
            // mWaitForAuth as they are, keeping the UI blocked. setUpViews still runs in every
            // case with the same stage and flag.
            if (Constants.AuthResponseStage.OFFLINE_MODE_ONLY == stage &&
                    !configLoaded) {
                mLog.verboseFormat(LOG_TAG, "config not loaded, still block!");
            } else {
                if (dismissProgressDialog) {
                    mLog.verboseFormat(LOG_TAG, "DISMISSING DIALOG");
                    dismissProgressDialog();
                }
                mWaitForAuth = false;
            }
            setUpViews(stage, configLoaded);
        }
    }

}
