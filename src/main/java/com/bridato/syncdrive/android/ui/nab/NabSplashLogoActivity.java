/*
 * Drives the app's first screen. onCreate registers for push and builds a weak-reference NAB
 * callback, then shows a non-owner message, the phone splash and get-started flow, or the flow
 * chosen when mApiConfigManager.isResourceFlagJ() is true (stored as isTablet). On phones, after
 * SPLASH_TIME it either opens the permission screen or makes service call 1; the callback answers
 * call 1 by checking the network and revealing the Get started button, whose click starts the
 * config download. onConfigDownloadSuccess then makes service call 2 with the account name, and
 * that response drives the eligibility check, while sign-up (request 2) and permission (request 5)
 * results come back through onActivityResult. The progress flag and getStartedButton carry view
 * state across layout reloads, and onDestroy unbinds the service and removes the config listener
 * and the provisioning observer.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.GcmController;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.minonia.mockable.android.os.HandlerFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Activity which handles the splash and get started screens
 * 
 */
public class NabSplashLogoActivity extends NabBaseSplashActivity implements ApiConfigManager.ApiConfigManagerChangeListener {

    /**
     * Delay in milliseconds between posting the splash timer and running
     * launchSignUpOrPermissionsEvent, so one second.
     */
    protected static final long SPLASH_TIME = 1000;

    /**
     * Built once in initialSetupOnLaunch by wrapping a SplashLogoNabCallback; it is passed to
     * initialize and called directly for the no-internet failure in processGetStarted.
     */
    protected NabCallback nabCallback;

    /**
     * Set in onCreate from mApiConfigManager.isResourceFlagJ() only when the user is allowed, so
     * otherwise it keeps its default false; most branches below split on it.
     */
    protected boolean isTablet;

    /**
     * Tracks whether the second progress bar is showing; setProgressSecond writes it and
     * onConfigurationChanged reads it to restore the bar and the disabled buttons after the layout
     * is reloaded.
     */
    private boolean progress;

    /**
     * Non-null only while registered by handleHuxProvisioninInProgress; onDestroy unregisters it
     * and clears it.
     */
    private ContentObserver huxProvisionObserver;

    /**
     * Looked up from R.id.dL in initilizeCloudScreen and setButtonStates and null until then,
     * which is why launchSignUpFlow, handlePrevBackKeyAction and enableGetStartedButton check it
     * for null.
     */
    protected Button getStartedButton;

    @Inject
    protected CustomTypefaceSpan mCustomTypefaceSpan;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    NabCallbackWrapperFactory baseNabCallbackFactory;

    @Inject
    HandlerFactory mHandlerFactory;

    @Inject
    GcmController gcmController;

    private static final String TAG = NabSplashLogoActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Nothing below runs unless isInjector() returns true after the parent's onCreate.
        superOnCreate(savedInstanceState);
        if (isInjector()) {
            initialSetupOnLaunch();
            // A user who fails isPhoneUserAllowed only sees the non-owner message, no flow starts,
            // and isTablet stays false.
            if (!mNabUiUtils.isPhoneUserAllowed()) {
                nabHelper.showNonOwnerMessage(this);
            } else {
                isTablet = mApiConfigManager.isResourceFlagJ();
                /* Mobile flow and HUX flow */
                if (!isTablet) {
                    setupMobileAndHuxFlow();
                } else {
                    launchTabletScreen();
                }
            }
        }
    }

    protected void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics sessions start here and stop in onPause only when analytics.isReady() returns
        // true.
        if (analytics.isReady()) {
            this.analyticsSessionStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (analytics.isReady()) {
            this.analyticsSessionStop();
        }
    }

    protected void initialSetupOnLaunch() {
        // Order matters: nabCallback must exist before either launch path passes it to initialize.
        gcmController.registerPush();
        mApiConfigManager.markCleanLaunch();
        instantiateNabCallBacks();
        this.hideActionBar();
        nabHelper.toggleFullScreenVisibility(false, this);
    }

    void setupMobileAndHuxFlow() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // isIntentFromHux also stores the extra's SignUpObject in signUpObject, which the launcher
        // call on the next line reads, so the check must come first.
        if (isIntentFromHux()) {
            mActivityLauncher.launchVzSelectsTOSActivity(this, signUpObject);
        } else {
            launchPhoneAndInitialize();
            SharedPreferences preferences = getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
            // The screen waits on the settings provider only when this stored flag is true and
            // provisioning is still in progress; with the flag false no observer is registered.
            boolean fromHBHUX = preferences.getBoolean("bundle_key_from_hhux", false);
            if (mNabUtil.isStateProvisioningInProgress() && fromHBHUX) {
                handleHuxProvisioninInProgress();
            }
        }
    }

    protected boolean isIntentFromHux() {
        if (getIntent() != null) {
            // The assignment inside the condition overwrites signUpObject whenever extras exist,
            // setting it to null if the extra is absent.
            if (getIntent().getExtras() != null && (signUpObject = getIntent().getExtras().getParcelable("bundle_key_sign_up_object")) != null) {
                return true;
            }
        }
        return false;
    }

    protected void instantiateNabCallBacks() {
        nabCallback = baseNabCallbackFactory.create(new SplashLogoNabCallback(this));
    }

    protected void handleHuxProvisioninInProgress() {
        // If no sign-up object is stored, no observer is registered and no progress dialog is
        // shown.
        final SignUpObject signUpObject = jsonStore.getObject("sign_up_object_13_5",  SignUpObject.class);
        int messageId = R.string.jg;
        if (signUpObject != null) {
            huxProvisionObserver = getContentObserver();
            // The observer watches the settings content URI and everything under it, and stays
            // registered until onDestroy.
            getContentResolver().registerContentObserver(Settings.SettingsTable.CONTENT_URI, true, huxProvisionObserver);

            // The message is R.string.jg by default and R.string.ji when the stored object still
            // needs provisioning.
            if (signUpObject.needProvision) {
                messageId = R.string.ji;
            }
            // To Show the Progress Circle
            showProgressDialog(getString(messageId));
        }
    }

    protected ContentObserver getContentObserver() {
        // The handler runs on the main looper, so onChange can touch dialogs; once provisioned, it
        // passes request code 2 with RESULT_OK to onActivityResult, which takes the same
        // handleExitSignUpFlow path as a finished sign-up.
        return new ContentObserver(HandlerFactory.createHandler(this.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {

                if (mNabUtil.isStateProvisioned()) {
                    dismissProgressDialog();
                    onActivityResult(2, Activity.RESULT_OK, null);
                }
            }
        };
    }

    protected void launchPhoneAndInitialize() {
        nabHelper.toggleFullScreenVisibility(false, this);
        setContentView(R.layout.as);
        // Passing true shows the splash view and hides the get-started scroll view before
        // initialize starts setup with the callback.
        showAppVersionSplashOrGetStartedScreen(true);
        this.initialize(nabCallback);
    }

    private void launchTabletScreen() {
        // When checkMandatorySelfPermissionsForTablet returns true, the permission screen opens
        // with request code 5 and handleManDatoryPerMissionResult later sets the layout and
        // initializes; otherwise both happen here.
        if (mNabUtil.checkMandatorySelfPermissionsForTablet()) {
            mActivityLauncher.launchPermissionActivity(NabSplashLogoActivity.this, 5, 1, true);
        } else {
            setContentView(R.layout.cl);
            this.initialize(nabCallback);
        }
    }

    protected void launchNewSignUpFlow() {
        // Reached from onConfigChanged on the UI thread; it hides the first progress bar before
        // provisioning.
        setProgresbarFirstsVisibility(View.INVISIBLE);
        this.provisionUser();

    }

    /**
     * This method is for initial setup when app is opened. On phones it
     * starts the splash screen timer unless sign up is required or the user
     * is already provisioned; on tablets it starts the get started call.
     * 
     * @param isSignUpRequired
     *            This flag is to indicate if sign up is required for user.
     */
    @Override
    protected void initializeSetUp(final boolean isSignUpRequired) {
        // Phone path: a stored nab_deactivated_reset_app flag takes priority and only shows the
        // deactivation error; otherwise the timer starts only when sign-up is not required and
        // isAlreadyProvisionedByHH returns false. The tablet path makes service call 1 directly,
        // without the timer.
        if (!isTablet) {
            if (mNabUiUtils.getNabPreferences()
                    .getBoolean("nab_deactivated_reset_app", false)) {
                nabHelper.displayErrorForNABDeactivate(this);
            } else if (!isSignUpRequired && !nabHelper.isAlreadyProvisionedByHH(isStateProvisioned)) {
                startSplashScreenTimer();
                nabHelper.setupTermsAndConditions(R.id.ju, this);
            }

        } else if (!isSignUpRequired) {
            serviceHandler.makeServiceCall(1, null);

        }
    }

    @Override
    protected void runThroughTheSignUpFlow() {
        // On phones nothing happens unless the state is already provisioned; tablets always remove
        // the cloud account and open the Wi-Fi login.
        if (!isTablet) {
            if (mNabUtil.isStateProvisioned()) {
                launchHomeScreenWithNetworkCheck();
            }
        } else {
            nabHelper.removeCloudAccount();
            mActivityLauncher.launchWifiLogin(this);
        }
    }
    
    @Override
    protected void launchHomeScreenWithNetworkCheck() {
        // Full-screen mode is turned off before the parent launches the home screen.
        nabHelper.toggleFullScreenVisibility(false, this);
        super.launchHomeScreenWithNetworkCheck();
    }

    /**
     * This method is for initializing the second part of the splash screen
     * which includes the Get started Button
     */
    protected void initilizeCloudScreen() {
        getStartedButton = (Button) findViewById(R.id.dL);
        // Called again after each layout reload because setContentView replaces the button, which
        // must then be shown and wired again.
        getStartedButton.setVisibility(View.VISIBLE);
        setClickListener();
    }

    /**
     * This method is for setting Click Button Action listener
     */
    protected void setClickListener() {
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onStartButtonClick();

            }
        });
    }

    protected void onStartButtonClick() {
        nabHelper.savePreferencesNotFirstRun(this);
        // Both launched flags are reset so the sign-up data and promotion screens can open again,
        // and the button is disabled until setProgressSecond(false) or a back-key action enables
        // it.
        isSignUpDataClassAlreadyLaunched = false;
        isSignUpPromotionAlreadyLaunched = false;
        getStartedButton.setEnabled(false);
        //handle account removal if it is android N device
        if (!mNabUtil.isStateProvisioned()) {
            nabHelper.removeAccountIfItsAndroidN();
            nabHelper.getAccountProperties(mNabSyncServiceHandlerFactory);
        }
        SharedPreferences preferences = getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
        // Authentication preferences are wiped unless provision_from_hybrid_hux is set; this key
        // differs from bundle_key_from_hhux, which setupMobileAndHuxFlow reads.
        boolean fromHBHUX = preferences.getBoolean("provision_from_hybrid_hux", false);
        if(!fromHBHUX) {
            mNabUtil.wipePreferenceFile(authenticationStorage);
        }
        eligibilityUtils.initializeVZSelects(getApplicationContext());
        // Passing false makes processGetStarted show the second progress bar rather than the
        // first.
        processGetStarted(false);
    }

    /**
     * This method will start a runnable which, after the splash time, will
     * either launch SignUp or Permission activity
     */
    public void startSplashScreenTimer() {
        Runnable timerThread = new Runnable() {
            @Override
            public void run() {
                launchSignUpOrPermissionsEvent();
            }
        };
        // The screen is tracked as soon as the timer is posted, not when it fires a second later.
        HandlerFactory.createHandlerDefault().postDelayed(timerThread, SPLASH_TIME);
        analytics.trackScreen("Splash Screen");
    }

    protected void launchSignUpOrPermissionsEvent() {
        // Request code 5 sends the permission result to handleManDatoryPerMissionResult, which on
        // phones resumes through launchSignUpFlow.
        if (mNabUtil.checkMandatorySelfPermissionsForMobile()) {
            mActivityLauncher.launchPermissionActivity(NabSplashLogoActivity.this, 5, 1, true);
        } else {
            launchSignUpFlow();
        }
    }

    protected void launchSignUpFlow() {
        // Shows the first progress bar, disables the button if it exists, records that the app has
        // run, and then makes service call 1, whose success SplashLogoNabCallback routes to
        // setIntialSetup.
        setProgresbarFirstsVisibility(View.VISIBLE);
        if (getStartedButton != null) {
            getStartedButton.setEnabled(false);
        }
        nabHelper.savePreferencesNotFirstRun(this);
        serviceHandler.makeServiceCall(1, null);
    }

    /**
     * This method is to show or hide get started button while we launch service
     * call for checking eligibilty/provisioning
     * 
     * @param isToShow
     *            true to show the splash screen, false to show the get started layout
     */
    protected void showAppVersionSplashOrGetStartedScreen(final boolean isToShow) {
        ScrollView getStartedLayout = (ScrollView) findViewById(R.id.hp);
        RelativeLayout splashScreen = (RelativeLayout) findViewById(R.id.d);

        // If either view is missing from the current layout, neither visibility changes.
        if (getStartedLayout != null && splashScreen != null) {
            if (isToShow) {
                getStartedLayout.setVisibility(View.GONE);
                splashScreen.setVisibility(View.VISIBLE);

            } else {
                getStartedLayout.setVisibility(View.VISIBLE);
                splashScreen.setVisibility(View.GONE);

            }
        }

    }

    /**
     * This method will check for network connectivity and depending upon that
     * it will display a pop up for network check. It does not do anything with
     * TOS. If network issue fixed it goes to the respective flow.
     */
    public void checkForNetworkStatusAndDisplayDialog() {
        // The reachability check runs on a thread from mThreadFactory, and its result goes back to
        // the UI thread because both outcomes change views.
        mThreadFactory.newThread(new Runnable() {

            @Override
            public void run() {
                final boolean error = mNetworkCheck.isNetworkNotReachable();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error) {
                            constructDialogForNetwork(getString(R.string.ir), getString(R.string.is));
                        } else {
                            initiateChoiceScreen();
                        }
                    }
                });
            }
        }).start();
    }

    public void initiateChoiceScreen() {
        // Switches from the splash to the choice screen; setting UNSPECIFIED and then SENSOR lifts
        // the portrait lock set in setupMobileAndHuxFlow.
        setProgresbarFirstsVisibility(View.INVISIBLE);
        nabHelper.toggleFullScreenVisibility(true, this);
        showAppVersionSplashOrGetStartedScreen(false);
        analytics.trackScreen("Run Once Screen");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        initilizeCloudScreen();
        
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 2 is the sign-up result, which the provisioning observer also produces, and
        // request 5 is the permission screen; any other code goes to the parent.
        switch (requestCode) {
        case 2:
            handleExitSignUpFlow(resultCode, data);
            break;
        case 5:
            handleManDatoryPerMissionResult();
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    void handleManDatoryPerMissionResult() {
        mLog.d(TAG, "Mandatory granted so launching normal flow", new Object[0]);
        // Tablets now get the layout and the initialize call that launchTabletScreen skipped;
        // phones continue with service call 1.
        if (isTablet) {
            setContentView(R.layout.cl);
            NabSplashLogoActivity.this.initialize(nabCallback);
        } else {
            launchSignUpFlow();
        }
    }

    void handleExitSignUpFlow(final int resultCode, final Intent data) {
        mLog.d(TAG, "Exit signup flow", new Object[0]);
        
        // On success the saved sign-up object is read, the layout switches with the first progress
        // bar shown, terms are forced if not yet accepted, and the home screen launches; a caller
        // that set is_get_content_intent receives RESULT_OK and this activity finishes.
        if ((Activity.RESULT_OK == resultCode)) {
            SignUpObject signUpObject = jsonStore.getObject("sign_up_object_13_5",  SignUpObject.class);
            /* Client has done with the log in. App switches to LS view */
            setContentView(R.layout.cl);
            analytics.trackScreen("Splash Screen");
            findViewById(R.id.gz).setVisibility(View.VISIBLE);
            if (!signUpObject.isTermsAccepted) {
                termsOfServicesManager.mandatoryAcceptTOS();
            }
            launchHomeScreenWithoutNetworkCheck();
            boolean isThirdParty = getIntent().getBooleanExtra("is_get_content_intent", false);
            if (isThirdParty) {
                setResult(Activity.RESULT_OK);
                finish();
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled result on phones restores the screen from the back-key action, while
            // tablets close; result codes other than OK and CANCELED do nothing.
            if (!isTablet) {
                handlePrevBackKeyAction(data);
            } else {
                mLog.d(TAG, "RESULT_CANCELED", new Object[0]);
                finish();
            }
        }
    }

    protected void handlePrevBackKeyAction(final Intent data) {
        setProgressSecond(false);
        // With no data the action is 0, which finishes the activity; action 2 shows the
        // get-started layout again, and action 1 also hides the first progress bar and enables the
        // button.
        int backKeyAction = (data != null) ? data.getIntExtra("back_key_action", 0)
                : 0;
        mLog.d(TAG, "backKeyAction: %d", backKeyAction);
        if (2 == backKeyAction) {
        	showAppVersionSplashOrGetStartedScreen(false);
        	nabHelper.toggleFullScreenVisibility(true, this);
        } else if (1 == backKeyAction) {
            setProgresbarFirstsVisibility(View.INVISIBLE);
            showAppVersionSplashOrGetStartedScreen(false);
            nabHelper.toggleFullScreenVisibility(true, this);
            if (getStartedButton != null) {
                getStartedButton.setEnabled(true);
            }

        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        onSuperDestroy();
        // The service is unbound only when checkForOnGoingTasks returns false.
        if (serviceHandler != null && !serviceHandler.checkForOnGoingTasks()) {
            serviceHandler.unBindService();
        }
        if (mApiConfigManager != null) {
            mApiConfigManager.removeChangeListener(this);
        }
        if (huxProvisionObserver != null) {
            getContentResolver().unregisterContentObserver(huxProvisionObserver);
            huxProvisionObserver = null;
        }
    }

    protected void onSuperDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        onSuperBackPressed();
        // Every back press also calls broadcastApplicationExit after the parent's handling.
        SyncDrive.broadcastApplicationExit(this);
    }

    protected void onSuperBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigChanged(ConfigChangedType configChangedType) {
        // Only phones react, and only once: to a CLIENT or CARRIER_AND_CLIENT change when neither
        // confListenerAlreadyTriggered nor isIniatedFromHux is set. The flag is set before posting
        // so that later changes are ignored, and launchNewSignUpFlow is posted to the UI thread
        // because it touches views.
        if (!isTablet && isClientAndConfigNotTriggered(configChangedType)) {
            this.confListenerAlreadyTriggered = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    launchNewSignUpFlow();
                }
            });
        }
    }

    boolean isClientAndConfigNotTriggered(ConfigChangedType configChangedType) {
        return isClientOrCarrierAndClient(configChangedType) && isConfigNotTriggeredAlreadyAndIsNotIntiateFromHux();
    }

    boolean isClientOrCarrierAndClient(ConfigChangedType configChangedType) {
        return ConfigChangedType.CLIENT == configChangedType
                || ConfigChangedType.CARRIER_AND_CLIENT == configChangedType;
    }

    boolean isConfigNotTriggeredAlreadyAndIsNotIntiateFromHux() {
        return !confListenerAlreadyTriggered && !isIniatedFromHux;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Phones reload the layout and rebuild it from fields: the progress flag restores the
        // second bar and the disabled buttons, then the terms and the button are wired again;
        // tablets keep their views.
        if (!isTablet) {
            setContentView(R.layout.as);
            setProgressSecond(progress);
            setButtonStates(progress);
            nabHelper.setupTermsAndConditions(R.id.ju, this);
            initilizeCloudScreen();
            nabHelper.toggleFullScreenVisibility(true, this);
        }
        superOnConfigChange(newConfig);
    }

    protected void setButtonStates(final boolean progress) {
        // With progress false nothing changes here; with true, both the button and the terms view
        // are looked up in the new layout and disabled.
        if (progress) {
            getStartedButton = (Button) findViewById(R.id.dL);
            TextView terms = (TextView) findViewById(R.id.ju);
            getStartedButton.setEnabled(false);
            terms.setEnabled(false);
        }
        
    }

	public void superOnConfigChange(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	protected void setProgresbarFirstsVisibility(final int visibility) {
		// Posting to the UI thread lets callbacks on any thread use this; the bar is looked up
		// each time because layouts are swapped, and a missing bar is ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressFirst = (ProgressBar) findViewById(R.id.gz);
				if (progressFirst != null) {
					progressFirst.setVisibility(visibility);
				}
			}
		});

	}

    @Override
    protected void processGetStarted(final boolean isHUXFlow) {
        // Without internet the failure goes straight to the callback as NabException code 5, which
        // onNabCallFail shows as the network dialog unless isResourceFlagJ() is true; otherwise
        // the HUX flow uses the first bar and the button flow the second before the config
        // download starts.
        if (mWifiStatusProvider.isInternetConnected()) {
            if (isHUXFlow) {
                setProgresbarFirstsVisibility(View.VISIBLE);
            } else {
                setProgressSecond(true);
            }
            mDownloadConfigTaskFactory.create(mHandler).execute();
		} else {
			nabCallback.onNabCallFail(new NabException(5));
		}
    }

	void setProgressSecond(final boolean visible) {
        ProgressBar progressSecond = (ProgressBar) findViewById(R.id.gA);
        // progress changes only when the bar exists in the current layout; hiding the bar also
        // enables the button.
        if (progressSecond != null) {
			if (visible) {
				progressSecond.setVisibility(View.VISIBLE);
				progress = true;
			} else {
				progressSecond.setVisibility(View.INVISIBLE);
				progress = false;
				enableGetStartedButton(this);
			}
		}
    }

    void enableGetStartedButton(final NabSplashLogoActivity launchActivity) {
        // Acts on the given activity's button, which is still null until initilizeCloudScreen or
        // setButtonStates has looked it up.
        if (launchActivity.getStartedButton != null) {
            launchActivity.getStartedButton.setEnabled(true);
		}

    }

    @Override
    protected void onConfigDownloadSuccess() {

        if (!isTablet) {
            mNabUtil.settingUpVobsFeature();
            mNabUtil.setGovtAccFeatureFlag();
            Map<String, Object> deviceMap = new HashMap<String, Object>();
            String mdn = null;
            // The account name is the device MDN unless VZT authorization is used and the state is
            // not provisioned; in that case, for example, getProvisionedMdnFromPreferences
            // supplies it.
            if (!(mNabUtil.isAuthorizationTypeVZT() && !isStateProvisioned)) {
                mdn = mNabUtil.getDeviceMdn();
            } else {
                mdn = mNabUtil.getProvisionedMdnFromPreferences();
            }
            SharedPreferences nabPreference = mNabUiUtils.getNabPreferences();
            // A VZT login from tools overrides both with the saved user_name and also adds login
            // name and auth type entries; a null name is left out before service call 2.
            if (mNabUtil.isVZTLoginFromTools()) {
                mdn = nabPreference.getString("user_name", null);
                deviceMap.put("loginUsername", mdn);
                deviceMap.put("AUTHENTICATION_TYPE", nabPreference.getString("authtype", null));
            }
            if (mdn != null) {
                deviceMap.put("accountName", mdn);
                
            } 
            serviceHandler.makeServiceCall(2,
                    deviceMap);
        }

    }

    /**
     * This method will set the initial setups of app depending upon the feature
     * whether service call is required or not
     */
    void setIntialSetup() {
        // When isResourceFlagJ() is false the network check and the choice screen come first; when
        // it is true the config download starts at once.
        if (!mApiConfigManager.isResourceFlagJ()) {
            checkForNetworkStatusAndDisplayDialog();
        } else {
            mDownloadConfigTaskFactory.create(mHandler).execute();
        }
    }

    private void handlePostAccountSummary(final Map<String, Object> responseObjects,
            final NabSplashLogoActivity launchActivity) {
        // The parsed object replaces the shared signUpObject; a null result shows the R.string.hN
        // error instead of checking eligibility.
        signUpObject = mNabUtil.getSignupObjectOnPostAccountSummary(responseObjects);
        setProgresbarFirstsVisibility(View.INVISIBLE);
        if (signUpObject != null) {
            mNabUtil.checkAndUpdateDVAccountStatus(responseObjects, syncConfigurationPrefHelper,
                    authenticationStorage);
            if (!TextUtils.isEmpty(signUpObject.lcid)) {
                // Runs the sync config task before eligibility only for a non-empty lcid, an
                // object that needs no provisioning, and isConfigFlagG() false.
                if (!signUpObject.needProvision && !launchActivity.mApiConfigManager.isConfigFlagG()) {
                    nabHelper.executeSyncConfigTask(this);
                }
            }
            launchActivity.checkUserEligibilityNewFlow(signUpObject);
        } else {
            launchActivity.mErrorDisplayerFactory
                    .create(launchActivity).showErrorDialog(getString(R.string.hN));
        }
    }

    static class SplashLogoNabCallback implements NabCallback {

        /**
         * The weak reference lets the activity be collected while calls are pending; each callback
         * checks it first and does nothing once it is gone.
         */
        private final WeakReference<NabSplashLogoActivity> activityRef;

        SplashLogoNabCallback(final NabSplashLogoActivity activity){
            this.activityRef = new WeakReference<NabSplashLogoActivity>(activity);
        }

        @Override
        public void onNabCallSuccess(final int callingAction,
                final Map<String, Object> responseObjects) {
            final NabSplashLogoActivity launchActivity = activityRef.get();
            if(null != launchActivity) {
                launchActivity.mLog.d(TAG, "onNabCallSuccess, action: %s", callingAction);
                // Action 1 leads to setIntialSetup, 2 to handlePostAccountSummary, 6 to service
                // call 2 with no device map, and 9 continues the app reset; other actions are
                // ignored.
                switch (callingAction) {
                    case 1:
                        launchActivity.setIntialSetup();
                        break;
                    case 2:
                        launchActivity.handlePostAccountSummary(responseObjects, launchActivity);
                        break;
                    case 6:
                        launchActivity.serviceHandler.makeServiceCall(2,
                                null);
                        break;
                    case 9:
                        launchActivity.continueResetApp();
                        break;
                    default:break;
                }
            }
        }

        @Override
        public void onNabCallFail(final NabException nabException) {
            final NabSplashLogoActivity launchActivity = activityRef.get();
            if(null != launchActivity) {
                launchActivity.mLog.d(TAG, "Error Code %d", nabException.getErrorCode());
                // Nothing is shown when isResourceFlagJ() is true or the code is 10005. Code 5
                // shows the network dialog, 37 and 33 open the Wi-Fi login, and 0 launches the
                // main activity with the current intent. Any other code, such as 12, shows its
                // error and hides the second progress bar, which enables the button again.
                if (!launchActivity.mApiConfigManager.isResourceFlagJ()
                        && 10005 != nabException.getErrorCode()) {
                    if (5 == nabException.getErrorCode()) {
                        launchActivity.constructDialogForNetwork(
                                launchActivity.getString(R.string.ir),
                                launchActivity.getString(R.string.is));
                    } else if (37 != nabException.getErrorCode()
                            && 33 != nabException.getErrorCode()) {
                        if (nabException.getErrorCode() == 0) {
                            launchActivity.mLog.d(TAG, "Error 0 caught and displaying home screen");
                            launchActivity.mActivityLauncher.launchMainActivity(launchActivity, launchActivity.getIntent());
                        } else {
                            launchActivity.handleAnyNabExceptionAndDisplayErrorMessage(nabException);
                            launchActivity.setProgressSecond(false);
                        }
                    } else {
                        launchActivity.mActivityLauncher.launchWifiLogin(launchActivity);
                    }
                }
            }
        }
}


}
