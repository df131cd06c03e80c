/*
 * Runs the home screen: it builds the layout, the slides fragment and the waiting-for-Wi-Fi
 * fragment, shows one-time first-use dialogs, creates the sync service handler and sets up the
 * Appenrich and crash-report configuration. onCreate does all of this unless the activity is
 * exiting, and it sets mUIInitialised only after the progress bar exists; setUpViews, onResume,
 * onNewIntent and refreshViews then refresh the slides through updateHomeScreen. The first-use
 * dialogs each lead, through their buttons or cancellation, to startHuxProvisioning. A failed sync
 * call with error code 37, or hideProgress, opens WifiLogin with request code 37, and
 * onActivityResult repeats the service call when that screen returns RESULT_OK.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.appenrich.config.ConfigManager;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.appenrich.RatingManager;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.SlidesHomeScreenCardFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.WaitingForWifiFragment;
import com.bridato.syncdrive.android.ui.gui.listeners.BackUpStatusMenuIconListner;
import com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard.CarouselCardView;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.ACRAUtils;
import com.bridato.syncdrive.android.ui.util.BaInstalledHelper;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.os.BundleFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

import javax.inject.Inject;

public class MainMenuActivity extends MainActivity implements Constants, PagingActivity, BackUpStatusMenuIconListner, SyncAllNowMenuHelper.ShowDialog {

    /**
     * Set in onCreate, either created fresh or looked up after recreation; it stays null when the
     * layout has no container, which is why every use checks for null.
     */
    protected SlidesHomeScreenCardFragment homeScreenFragment;

    @Inject
    SyncUtils mSyncUtils;
    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    @Inject
    StorageMeterTaskFactory mStorageMeterTaskFactory;
    @Inject
    LogOutTaskFactory mLogOutTaskFactory;
    @Inject
    BaInstalledHelper mBaInstalledHelper;
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
    @Inject
    Appenrich mAppenrich;
    @Inject
    ConfigManager configManager;
    @Inject
    RatingManager mRatingManager;
    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;
    @Inject
    AuthenticationManager mAuthenticationManager;
    @Inject
    NabUiUtils mNabUiUtils;
    @Inject
    ActivityLauncher mActivityLauncher;
    @Inject
    BundleFactory mBundleFactory;
    @Inject
    ACRAUtils mAcraUtils;
    @Inject
    PrintServiceUtil printServiceUtil;

    /**
     * Assigned in onCreate and used without null checks by updateHomeScreen and setUpViews, so
     * those paths must run only after onCreate has set the layout.
     */
    protected ProgressBar progressBar;
    /**
     * Only meaningful during onCreate; it is cleared at the end of that method.
     */
    private Bundle savedInstanceState;

    protected boolean dialogDismissed;

    protected NabSyncServiceHandler syncServiceHandler;
    private int serviceCallId;

    /**
     * Set at the start of setupAppenrich so that setUpViews, which may be called repeatedly, runs
     * the setup only once.
     */
    protected volatile boolean appenrichStarted;

    /**
     * Kept for the activity's lifetime; the callback itself refers back to the activity only
     * through a weak reference.
     */
    private NabCallback nabCallback;

    /**
     * Static nested class holding the activity weakly, so a pending sync callback does not keep a
     * finished activity in memory.
     */
    static class MyNabCallback implements NabCallback {
        private final WeakReference<MainMenuActivity> activityRef;

        MyNabCallback(MainMenuActivity activity) {
            this.activityRef = new WeakReference<MainMenuActivity>(activity);
        }

        @Override
        public void onNabCallSuccess(int serviceCallId, Map<String, Object> result) {
            // Don't need to do anything on success
        }

        @Override
        public void onNabCallFail(NabException exception) {
            // If the activity has already been collected, the failure is ignored.
            final MainMenuActivity activity = activityRef.get();
            if (null != activity) {
                // Any failure dismisses the progress dialog. Only error code 37 also posts the
                // dismissal to the UI thread and opens WifiLogin, passing the activity's
                // serviceCallId under "service_call" so onActivityResult can repeat the call.
                activity.showProgress();
                final Activity uiActivity = activity.getActivity();
                if ((null != uiActivity) && (exception.getErrorCode() == 37)) {
                    uiActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showProgress();
                        }
                    });
                    // Launch the Wi-Fi login screen to retry the service call
                    Intent i = new Intent(uiActivity, WifiLogin.class);
                    i.putExtra("service_call", activity.serviceCallId);
                    // The result comes back through onActivityResult with request code 37.
                    activity.startActivityForResult(i, 37);
                }
            }
        }

    }

    public final String getAnalyticsScreenName() {
        return null;
    }

    @Override
    protected void setUpViews(AuthResponseStage authStage, boolean startedOffline) {
        // Two cases. If the UI exists and authentication fully passed, a fragment that has not
        // finished initialising gets initServerRequests; otherwise the slides are refreshed, and
        // the progress bar is hidden either way. If the app started offline, the same
        // initialisation check applies, but a refresh happens only once, guarded by
        // mOfflineModeRefreshed.
        if (mUIInitialised && AuthResponseStage.ALL_PASS == authStage) {
            if (!appenrichStarted) {
                setupAppenrich();
            }
            // A null fragment still leads to updateHomeScreen, which then only hides the progress
            // bar.
            if (homeScreenFragment == null || homeScreenFragment.isInitFinished()) {
                updateHomeScreen(true);
            } else {
                homeScreenFragment.initServerRequests();
            }
            progressBar.setVisibility(View.GONE);
        } else if (startedOffline) {
            if (!appenrichStarted) {
                setupAppenrich();
            }
            if (homeScreenFragment != null && !homeScreenFragment.isInitFinished()) {
                homeScreenFragment.initServerRequests();
            } else {
                if (!mOfflineModeRefreshed) {
                    // The flag is set before refreshing, so repeated offline callbacks refresh the
                    // home screen just once.
                    mOfflineModeRefreshed = true;
                    updateHomeScreen(true);
                }
            }
        }
    }

    private void setupAppenrich() {
        // The flag is set before the enablement check, so when Appenrich is disabled setUpViews
        // still does not retry the setup.
        appenrichStarted = true;
        boolean appenrichEnabled = mApiConfigManager.isAppenrichEnabled();
        mLog.debug("MainMenuActivity", "Appenrich enabled : %b ", appenrichEnabled);
        if (appenrichEnabled) {
            String token = mAuthenticationManager.getShortLivedToken();
            String dvUserID = mAuthenticationManager.getDvUserId();
            mAppenrich.updateSessionId(token);
            mAppenrich.setClientId(dvUserID);

            String sessionId = mApiConfigManager.getAppenrichSessionId();
            // A session id from the API config replaces the one just derived from the token only
            // when it is non-null and non-empty.
            if (!((sessionId == null) || (sessionId.isEmpty()))) {
                mAppenrich.setSessionId(sessionId);
            }

            mAppenrich.setDeviceInfoEnabled(mApiConfigManager.isAppenrichDeviceInfoEnabled());

            configManager.setConfig(mApiConfigManager.getRatingConfiguration());

            // The threshold is inserted into a rule string; for example, a threshold of 5 gives
            // "total[ALL] >= 5".
            mAppenrich.setRatingLogic("total[ALL] >= " + mApiConfigManager.getRatingThreshold());

            mAppenrich.deleteTaskQueueFile(getApplicationContext());
            mAcraUtils.setReportUrl(mApiConfigManager.getAcraConfiguration());
            // A new short-lived token is fetched here rather than reusing the one read earlier in
            // this method.
            mAcraUtils.setCredentials(mAuthenticationManager.getShortLivedToken(), mAuthenticationManager.getDvUserId());
        }
    }

    @Override
    public final void showProgress() {
        // Despite its name, this dismisses mProgressDialog through the dialog factory.
        mDialogFactory.dismissDialog(this, mProgressDialog);
    }

    public final void finishActivity() {
        finish();
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug("MainMenuActivity", "onCreate start");
        // Activity is exiting, not showing ui
        if (!getExited()) {

            // An upgrade within the same level switches off the What's New screen before the check
            // below reads that setting.
            if (mPreferencesEndPoint.getBoolean("app_upgraded_from_same_level")) {
                mLog.debug("MainMenuActivity", "onCreate : App upgraded from same Major.Minor version level, setting DisplayWhatsNew to false.");
                mPreferenceManager.setDisplayWhatsNew(false);
            }

            // What's New opens only when onboarding is not suppressed and the preference still
            // asks for it.
            if (!mBaseActivityUtils.isOnboardingSuppressed() && mPreferenceManager.isDisplayWhatsNew()) {
                startActivity(new Intent(this, WhatsNewActivity.class));
            }

            this.savedInstanceState = savedInstanceState;
            // This preference stays true while the activity is alive and is set back to false in
            // onDestroy.
            mPreferencesEndPoint.setBoolean("applicationCrashed", true);
            // Set the content view
            mLog.debug("MainMenuActivity", "creating Main Menu Activity");
            // Registration here is paired with unregisterPreferenceListeners in onDestroy.
            mSyncAllNowMenuHelper.setDialog(this);
            mSyncAllNowMenuHelper.registerPreferenceListeners();
            setContentView(R.layout.aC);

            progressBar = (ProgressBar) findViewById(R.id.gB);
            progressBar.setVisibility(View.VISIBLE);
            // Set the title
            setActionBarTitle(R.string.mA);

            // Set only after progressBar is assigned, so the updateHomeScreen call in onResume
            // never sees a null bar.
            mUIInitialised = true;

            mSyncConfigurationPrefHelper.resetTimer();
            // Get the fragment container
            View fragmentContainer = findViewById(R.id.dI);

            if (fragmentContainer != null) {
                // Instantiate the fragment from the activity
                if (this.savedInstanceState == null) {
                    Bundle args = BundleFactory.createBundle();
                    args.putBoolean("waiting_for_auth", mWaitForAuth);
                    homeScreenFragment = new SlidesHomeScreenCardFragment();
                    homeScreenFragment.setArguments(args);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.dI, homeScreenFragment).commit();

                } else {
                    homeScreenFragment = (SlidesHomeScreenCardFragment) getSupportFragmentManager().findFragmentById(R.id.dI);
                    mLog.debug("MainMenuActivity", "fragment: %s", homeScreenFragment);
                }
            }

            // The storage meter task runs only when authentication is not pending and the app is
            // not offline.
            if (!mWaitForAuth && !mOfflineModeManager.isOfflineState()) {
                mLog.debug("MainMenuActivity", "try to call StorageMeterTask!");
                mStorageMeterTaskFactory.create(null).execute();
            }

            // Restores a pending wait for Wi-Fi using the stored flags, which default to 0 if none
            // were saved.
            if (mPreferencesEndPoint.getBoolean("waiting_for_wifi")) {
                int syncTactics = mPreferencesEndPoint.getInt("waiting_for_wifi_flags", 0);
                mSyncUtils.startWaitingForWifi(syncTactics);
            }

            // First use of the home screen. With no line-of-business indicator, only the
            // backup-installed dialog is shown. Otherwise the product name switches to the
            // business string when the indicator is "business" (case ignored). A VZT login from
            // tools then gets dialog type 2 with two buttons, and any other login gets type 1 with
            // a single button.
            if (mNabUiUtils.isHomeScrFirstUse()) {
                String lobIndicator = mNabUiUtils.getLobIndicator();
                String productName = getString(R.string.lF);
                CustomAlertDialog dialog = null;
                if (lobIndicator != null) {
                    if (lobIndicator.equalsIgnoreCase("business")) {
                        productName = getString(R.string.ce);
                    }
                    if (mNabUtil.isVZTLoginFromTools()) {
                        dialog = createAlertDialog(getString(R.string.cg), getString(R.string.ch, productName, productName), 2, productName);
                        // The plain message passed above is replaced with the HTML-formatted
                        // version of the same string.
                        dialog.setMessage(Html.fromHtml(getString(R.string.ch, productName, productName)));
                        dialog.show();
                    } else {
                        dialog = createAlertDialog(getString(R.string.cf), getString(R.string.ci, productName), 1, productName);
                        dialog.show();
                    }
                } else {
                    showBackupInstalledDialog();
                }
                // These run right after show() returns, without waiting for the user to answer the
                // dialogs.
                mNabUiUtils.removeVZTCredentialsFromPrefs();
                mNabUiUtils.getNabPreferences().edit().putBoolean("home_screen_ever_shown", true).apply();
                // A pending first contact sync is replaced by the "FULL_SYNC" preference set to
                // true.
                if (mSyncUtils.isFirstContactSyncNeeded()) {
                    mNabUiUtils.getNabPreferences().edit().remove("is_contact_first_sync").apply();
                    mNabUiUtils.getNabPreferences().edit().putBoolean("FULL_SYNC", true).apply();
                }
            }

            this.savedInstanceState = null;

            nabCallback = new MyNabCallback(this);

            // The handler is used later by onKeyDown and onActivityResult, which assume onCreate
            // reached this point.
            syncServiceHandler = mNabSyncServiceHandlerFactory.create(nabCallback);
            // Get the fragment container
            View waitingForWifiFragmentContainer = findViewById(R.id.kI);

            if (waitingForWifiFragmentContainer != null) {
                // Instantiate the waiting for wifi fragment from the activity
                WaitingForWifiFragment waitingForWifiFragment = new WaitingForWifiFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.kI, waitingForWifiFragment).commit();
            }

            enableNavigationDrawer(R.string.hc);

            // While authentication is pending, a progress dialog is shown and Appenrich setup is
            // left to setUpViews; otherwise setup runs immediately.
            if (mWaitForAuth) {
                displayProgressDialog();
            }

            if (!mWaitForAuth) {
                setupAppenrich();
            }
        }
    }

    public final void resetProgressFlag() {
        dialogDismissed = false;
    }

    @Override
    public void onDestroy() {
        // Sends the stop-if-paused action to MusicService as the home screen goes away.
        startService(new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.STOP_IF_PAUSED").setClass(getApplicationContext(), MusicService.class));
        mPreferencesEndPoint.setBoolean("applicationCrashed", false);
        mSyncAllNowMenuHelper.unregisterPreferenceListeners();
        // Resets a static position shared by all carousel cards, so a later home screen does not
        // reuse it.
        CarouselCardView.forcedPosition = -1;
        mLog.debug("MainMenuActivity", "onDestroy.called");
        super.onDestroy();
    }

    public final void onAuthStateChanged(boolean offlineRecommended) {
    }

    public final String getScreenTitle() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only once onCreate has set up the views (it returns early while the app exits).
        if (mUIInitialised) {
            updateHomeScreen(true);
        }

        // The location reminder bar is added only while the "smartAlbums" feature flag is on.
        if (mApiConfigManager.isFeatureFlagOn("smartAlbums")) {
            addLocationReminderBar();
        }

        analyticsSessionStart();

        // The rating flow is checked only when What's New is no longer pending, or when the tablet
        // UI is shown.
        if (!mPreferenceManager.isDisplayWhatsNew() || showTabletUI()) {
            mLog.debug("MainMenuActivity", "MainMenuActivity().onResume: checking Appenrich condition");
            mRatingManager.showRatingFlowIfConditionsMet(this);
            analytics.trackException("Home Screen");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Ends the analytics session started in onResume.
        analyticsSessionStop();
    }

    /**
     * Refreshes the home screen slides, if the fragment exists, and hides the progress bar.
     */
    private void updateHomeScreen(boolean canShowEmptyState) {
        if (homeScreenFragment != null) {
            homeScreenFragment.refreshHomeSlides(canShowEmptyState);
        }
        // progressBar must already be set, which holds once onCreate has run past setContentView.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        updateHomeScreen(true);

        if (intent.getBooleanExtra("launch_backup_settings", false)) {
            Intent backupSettingsIntent = new Intent(this, NabSettingsActivity.class);
            startActivity(backupSettingsIntent);
            // The extra is reset on the intent after launching settings, so reading the same
            // intent again does not reopen the settings screen.
            intent.putExtra("launch_backup_settings", false);
        }

        if (intent.getBooleanExtra("logout.app.requested", false)) {
            Context applicationContext = getApplicationContext();
            mLogOutTaskFactory.create(applicationContext, false, null).execute();

        }

        // Either notification id is logged as an analytics event. For example, a percentage extra
        // of 85 becomes the attribute "85", and a missing extra becomes "0".
        if (42479 == intent.getIntExtra("storageNotifId", 0) || 42735 == intent.getIntExtra("storageNotifId", 0)) {
            long storageConsumedPercentage = intent.getLongExtra("percentage", 0);
            Map<String, String> attributes = new ArrayMap<String, String>();
            attributes.put("Percent Storage Consumed", String.valueOf(storageConsumedPercentage));
            attributes.put("Button Pressed", "N/A");
            analytics.trackEventWithParams("Storage Limit Notification Presented", attributes);
        }
    }

    @Override
    public final QueryDto getQueryDto(String folderContentUri) {
        return null;
    }

    final void startHuxProvisioning() {
        // Provisioning runs only when some sync is enabled and the "provision_hybrid_hux" flag in
        // "hux_prefs" is still false. The config then decides between an immediate backup request
        // with flag value 8 and a backup that starts after a content check.
        if (mSyncConfigurationPrefHelper.isAnySyncEnabled() && !getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).getBoolean("provision_hybrid_hux", false)) {
            if (!mApiConfigManager.isHuxContentCheckEnabled()) {
                mSyncUtils.requestBackupWithFlags(getApplicationContext(), 8);
            } else {
                mSyncUtils.startBackupAfterContentCheck();
            }
        }
    }

    public final boolean isDrawerEnabled() {
        return true;
    }

    /**
     * neutral selects the layout. With 2, the details are rebuilt with a positive and a negative
     * button, and the negative button opens the backup-installed dialog. With any other value
     * there is a single button. The positive button opens the backup-installed dialog only when
     * neutral is 1; otherwise it starts provisioning and the merge-accounts login.
     */
    private CustomAlertDialog createAlertDialog(String title, String message, final int neutral, final String productName) {
        DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.INFORMATION, title, message, getString(R.string.jY), null);

        if (2 == neutral) {
            details = new DialogDetails(this, DialogDetails.MessageType.INFORMATION, title, message, getString(R.string.rc), null, getString(R.string.qy, productName), null);
            details.setNegativeListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showBackupInstalledDialog();
                    dialog.dismiss();
                }
            });
        }

        details.setPositiveListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (1 == neutral) {
                    showBackupInstalledDialog();
                } else {
                    startHuxProvisioning();
                    mActivityLauncher.launchMergeAccountsLoginActivity(getActivity());
                }
                dialog.dismiss();
            }

        });

        CustomAlertDialog alertDialog = DialogFactory.createAlertDialog(details);
        // Not cancelable, so the user has to pick a button to move on.
        alertDialog.setCancelable(false);
        alertDialog.setOwnerActivity(this);
        return alertDialog;
    }

    private void showBackupInstalledDialog() {
        // The dialog appears only when the helper reports the app as installed and onboarding is
        // not suppressed; otherwise provisioning starts straight away. Inside the dialog, the
        // positive button, cancellation, and the info dialog's button or cancellation each call
        // startHuxProvisioning. The neutral button only opens the info dialog.
        if (mBaInstalledHelper.isInstalled() && !mBaseActivityUtils.isOnboardingSuppressed()) {
            final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startHuxProvisioning();
                }
            };
            DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CustomAlertDialog infoDialog = DialogFactory.createAlertDialog(new DialogDetails(MainMenuActivity.this, DialogDetails.MessageType.INFORMATION, getString(R.string.iL), getString(R.string.iN), getString(R.string.jY), positiveListener, null, null));
                    infoDialog.setOwnerActivity(MainMenuActivity.this);
                    infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            startHuxProvisioning();
                        }
                    });
                    infoDialog.show();
                }
            };
            CustomAlertDialog dialog = DialogFactory.createAlertDialog(new DialogDetails(this, DialogDetails.MessageType.INFORMATION, getString(R.string.iP), getString(R.string.iK), getString(R.string.iM), positiveListener, getString(R.string.iO), neutralListener));
            // Touching outside does not close the dialog, but it can still be cancelled, which the
            // cancel listener below turns into provisioning.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOwnerActivity(this);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    startHuxProvisioning();
                }
            });
            dialog.show();
        } else {
            startHuxProvisioning();
        }
    }

    @Override
    public String getActionTag() {
        return mIntentActivityManager.getMainActionName();
    }

    @Override
    public final void hideProgress() {
        // Dismisses the progress dialog on the UI thread, then opens WifiLogin with request code
        // 37 so the sync call can be repeated from onActivityResult.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showProgress();
            }
        });
        // Launch the login screen where the user can enable the Wi-Fi
        Intent i = new Intent(this, WifiLogin.class);
        i.putExtra("service_call", serviceCallId);
        startActivityForResult(i, 37);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The progress dialog is dismissed for every result before the request code is checked.
        showProgress();
        // Request code 24405 passes the returned data to the fragment only when both are non-null.
        // Request code 37 with RESULT_OK repeats the service call whose id comes back in
        // "service_call", defaulting to 0.
        if (24405 == requestCode) {
            if ((homeScreenFragment != null) && (data != null)) {
                homeScreenFragment.handleNewSharesIntent(data);
            }
        } else if (37 == requestCode && RESULT_OK == resultCode) {
            int serviceCallId = data.getIntExtra("service_call", 0);
            syncServiceHandler.makeServiceCall(serviceCallId, null);
        }
    }

    @Override
    protected void refreshViews() {
        // Unlike the other refresh paths, this one passes false for canShowEmptyState.
        updateHomeScreen(false);
    }

    @Override
    protected boolean isInterestedInShareInfoUpdates() {
        return true;
    }

    @Override
    protected boolean onShareInfoUpdated(Bundle data) {

        // For example, a count of 3 switches the fragment to new-shares sort mode, 0 refreshes the
        // new shares, and a negative value such as the default -1 changes nothing. The method
        // returns false in every case.
        if (homeScreenFragment != null && null != data && data.containsKey("new_shares_count")) {
            int newSharesCount = data.getInt("new_shares_count", -1);
            mLog.debug("MainMenuActivity", "onShareInfoUpdated(%d)", newSharesCount);
            if (newSharesCount > 0) {
                homeScreenFragment.setNewSharesSortMode(newSharesCount);
            } else if (newSharesCount == 0) {
                homeScreenFragment.refreshNewShares();
            }
        }

        return false;
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On Back, the services are unbound only when the handler reports no ongoing tasks; the
        // key is then always passed on to the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            mLog.debug("MainMenuActivity", "onKeyDown checking for ongoing tasks before stopping services");
            if (!syncServiceHandler.checkForOnGoingTasks()) {
                mLog.debug("MainMenuActivity", "onKeyDown unbinding services");
                syncServiceHandler.unBindService();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean shouldDismissProgressDialog() {
        return false;
    }

    @Override
    public final void onBackUpStatusIconClick() {
        showDrawerMenuForStatusIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates this screen's menu without calling the superclass, and returns true so the menu
        // is shown.
        getSupportMenuInflater().inflate(R.menu.U, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            // Search is routed to onSearchRequested, which does nothing here; the item still
            // counts as handled because retValue stays true.
            case R.id.ht:
                onSearchRequested();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }
}
