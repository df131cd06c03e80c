/*
 * Serves as the shared base for the account sign-up and provisioning screens. onCreate injects the
 * fields below and builds a NabCallback; subclasses then drive a flow that checks eligibility,
 * launches the matching sign-up or main screen, and creates the account through a service call
 * with action 3. Eligibility results and account updates arrive as local broadcasts, and service
 * results come back through baseNabCallBack. A settings ContentObserver follows provisioning state
 * while the Hux preference is set. signUpObject is the flow's shared state and is persisted in
 * jsonStore under "sign_up_object_13_5" so that broadcast handlers can reload it.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsgModel.AccountEligibility;
import com.bridato.syncdrive.android.model.analytics.AnalyticsProfileExtras;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabConstants;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.nab.utils.SncConfigTask;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.TermsAndConditionsHeaderFragment;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.printshop.PrintShopIconUtils;
import com.bridato.syncdrive.android.ui.util.MenuInflaterWrapper;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.analytics.AnalyticsConstants;
import com.minonia.android.di.Injector;
import com.minonia.android.tos.TermsOfServicesManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.Build;
import com.minonia.mockable.android.os.LooperUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public abstract class NabBaseActivity extends AppCompatActivity implements NabConstants, AnalyticsConstants {
    public boolean hasUserDecided = false;

    private String LOG_TAG = "NabBaseActivity";

    /**
     * The injected fields are not private because the inject adapter in this package assigns them
     * directly. They stay null until onCreate's inject call, and stay null for good when the
     * application is not an Injector.
     */
    @Inject
    protected Build build;

    @Inject
    protected DialogFactory mDialogFactory;

    @Inject
    protected ActivityRuntimeState mActivityRuntimeState;

    @Inject
    protected ApiConfigManager mApiConfigManager;

    @Inject
    NotificationManager notificationManager;

    @Inject
    AuthenticationStorage authenticationStorage;

    @Inject
    protected JsonStore jsonStore;

    @Inject
    protected NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    public NabUtil mNabUtil;

    @Inject
    public NabUiUtils mNabUiUtils;

    @Inject
    public Log mLog;

    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    protected BaseActivityUtils mBaseActivityUtils;

    @Inject
    protected ActivityLauncher mActivityLauncher;

    @Inject
    protected ErrorDisplayerFactory mErrorDisplayerFactory;

    @Inject
    protected TermsOfServicesManager termsOfServicesManager;

    @Inject
    protected Analytics analytics;

    @Inject
    SyncConfigurationPrefHelper syncConfigurationPrefHelper;

    @Inject
    EligibilityUtils eligibilityUtils;

    @Inject
    AtpHelper atpHelper;

    @Inject
    LooperUtils looperUtils;

    @Inject
    IntentFactory mIntentFactory;

    @Inject
    protected NotificationCreator mNotificationCreator;

    @Inject
    AnalyticsProfileExtras analyticsProfileExtras;

    /**
     * Replaced by each showProgressDialog call, so dismissProgressDialog always acts on the most
     * recently shown dialog.
     */
    protected ProgressDialog progressDialog;

    protected NabSyncServiceHandler syncServiceHandler;

    /**
     * Set only by subclasses and may be null, which is why every use below checks it first.
     */
    protected ProgressBar progressFirst;

    protected BroadcastReceiver updateAccountBroadcastReceiver;

    protected NabCallback baseNabCallBack;

    /**
     * Read by isNewUser, callCreateAccount, updateSettingsTable and the 4600 failure path, all of
     * which dereference it. It must therefore be set before any of them runs.
     */
    protected SignUpObject signUpObject;

    /**
     * Each flag makes its launch happen at most once; this class only ever sets them to true.
     */
    protected boolean isSignUpPromotionAlreadyLaunched;

    protected boolean isSignUpDataClassAlreadyLaunched;

    /**
     * On a true "update_account_status", runs the onNabAccountSuccess hook and then reloads
     * signUpObject from jsonStore, because the persisted copy is the one the update flow worked
     * with. Eligibility status is updated with the previous action before the sign-up flow
     * continues. On failure, result 3 is set only for a positive action other than 8. For example,
     * a missing "previous_action" gives -1 and leaves the result untouched; the stored exception
     * is shown either way.
     */
    protected final BroadcastReceiver getUpdateAccountBroadcastReceiver(final Activity activity) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean dvAccountStatus = intent.getBooleanExtra("update_account_status", false);
                final int prevAction = intent.getIntExtra("previous_action", -1);
                if (dvAccountStatus) {
                    onNabAccountSuccess();
                    signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
                    eligibilityUtils.updateEligibilityStatus(prevAction);
                    postEligibilityLaunchSignUpFlow(signUpObject);
                } else {
                    if ((prevAction > 0) && (prevAction != 8)) {
                        activity.setResult(3);
                    }
                    handleException();
                }
            }
        };
    }

    /**
     * Empty hook for subclasses; it runs before signUpObject is reloaded, so signUpObject here
     * still holds the pre-update object.
     */
    protected void onNabAccountSuccess() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate because Android accepts window features only before
        // content is added.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        superCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0f);
        }
        // Injection comes after super.onCreate and before the callbacks are built. When the
        // application is not an Injector, the error screen opens and this activity finishes with
        // its fields left null.
        if (isInjector()) {
            ((Injector) getApplication()).inject(this);
            prepareNabCallBacks();
        } else {
            startActivity(new Intent(this, InvalidAppStateErrorActivity.class));
            finish();
        }
    }

    /**
     * Package-private wrappers like this one and superCreate isolate framework calls behind
     * overridable methods.
     */
    boolean isInjector() {
        return getApplication() instanceof Injector;
    }

    void superCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Routes both outcomes of a service call to the overridable handle methods; callCreateAccount
     * hands this instance to each new NabSyncServiceHandler.
     */
    protected void prepareNabCallBacks() {
        baseNabCallBack = new NabCallback() {
            @Override
            public void onNabCallSuccess(int action, Map<String, Object> retData) {
                handleOnNabCallSuccess(action, retData);
            }

            @Override
            public void onNabCallFail(NabException exception) {
                handleOnNabCallFail(exception);
            }
        };
    }

    /**
     * Handles only action 3, the action callCreateAccount sends. For status code 4548 or 4552,
     * non-contact sync is disabled and the user is marked logged in. That logged-in flag then
     * makes continueProvisioning skip the SncConfigTask, and makes storeSignupObjectAndFinish show
     * the deactivation dialog unless it was already shown.
     */
    protected void handleOnNabCallSuccess(int action, Map<String, Object> retData) {
        switch (action) {
            case 3:
                int dvStatusCode = mNabUiUtils.getDvAccountStatusCode(this);
                analyticsProfileExtras.reportProfileAttributes();

                if (4548 == (dvStatusCode)
                        || 4552 == (dvStatusCode)) {
                    syncConfigurationPrefHelper.disableNonContactSync(true);
                    authenticationStorage.setLoggedIn(true);
                }
                PrintShopIconUtils.enableIcon(getPackageManager(), getPackageName());
                eligibilityUtils.initializeVZSelects(getApplicationContext());
                eligibilityUtils.registerGCM(getApplicationContext());
                mNabUiUtils.addAccount();
                continueProvisioning(isIniatedFromHux);
                break;
            default:
                break;
        }
    }

    protected void handleOnNabCallFail(final NabException exception) {
        // For error 4600, the dialog also gets the existing feature's quota as a rounded size
        // string; any other code gets a plain error displayer. Both branches dismiss the progress
        // dialog and show the error on the UI thread.
        if (4600 == exception.getErrorCode()) {
            UnitValuePair bytesInUnits = getUnitPairValue(signUpObject.getExistingFeature());
            bytesInUnits.setRounded(true);
            String accountInfo = bytesInUnits.toString();
            errorDisplayer = mErrorDisplayerFactory.create(this, accountInfo);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    errorDisplayer.showErrorDialog(exception);
                }
            });
        } else {
            errorDisplayer = mErrorDisplayerFactory.create(this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    errorDisplayer.showErrorDialog(exception);
                }
            });
        }
    }

    /**
     * Converts quota by multiplying by 1024 twice and rounding to whole bytes. For example, quota
     * 2.5 gives 2621440 bytes, which UnitValuePair then expresses in a larger unit.
     */
    protected UnitValuePair getUnitPairValue(Feature feature) {
        return UnitValuePair.fromBytes(Math.round(feature.quota * 1024.0 * 1024.0));
    }

    /**
     * When the user is not logged in, fetches configuration asynchronously and continues in
     * handleSncConfigDownloadResult. Otherwise it stores the object and finishes immediately.
     */
    protected void continueProvisioning(final boolean isIniatedFromHux) {
        if (!authenticationStorage.isLoggedIn()) {
            new SncConfigTask(mLog, looperUtils, atpHelper, this, new SncConfigDownloadCallBack() {
                @Override
                public void sncConfigDownloadSuccess(Exception exception) {
                    handleSncConfigDownloadResult(exception, isIniatedFromHux);
                }
            }, mNabUtil).execute();
        } else {
            storeSignupObjectAndFinish(isIniatedFromHux);
        }
    }

    /**
     * A null exception means the download succeeded, even though the callback is named for success
     * in both cases.
     */
    protected void handleSncConfigDownloadResult(Exception exception, boolean isIniatedFromHux) {
        if (exception == null) {
            storeSignupObjectAndFinish(isIniatedFromHux);
        } else {
            dismissProgressDialog();
            mErrorDisplayerFactory.create(this).showSncConfigDownloadFailureDialog(null);
        }
    }

    /**
     * Skips the write when email is null; otherwise it writes the "email.address" settings row
     * through updateSettings.
     */
    protected void updateSettingsTable() {
        if (signUpObject.email != null) {
            ContentValues values = new ContentValues();
            values.put("name", "email.address");
            values.put("value", signUpObject.email);
            updateSettings(values);
        }
    }

    protected void updateSettings(ContentValues values) {
        Settings.SettingsTable.updateSettingByName(getContentResolver(), "email.address", values);
    }

    /**
     * The settings row is written only for Hux-initiated flows, but signUpObject is always
     * persisted. When the user is not logged in, or the dialog was already shown, notification
     * 46508 is cancelled and the activity finishes with RESULT_OK. Otherwise the deactivation
     * dialog is shown, and its click finishes the activity.
     */
    protected void storeSignupObjectAndFinish(boolean isIniatedFromHux) {
        if (isIniatedFromHux) {
            updateSettingsTable();
        }
        updateComplexPref();

        final boolean isDvAccountDefault = !authenticationStorage.isLoggedIn() || mNabUiUtils.getDvDisableDiaglogShown(this);
        if (isDvAccountDefault) {
            notificationManager.cancel(46508);
            finishActivity();
        } else {
            displayAccountDeactivationDialog();
        }
    }

    protected void displayAccountDeactivationDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivity();
            }
        };
        mNabUiUtils.showNewDvAccountDisableDialog(this, onClickListener);
    }

    protected void finishActivity() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Uses the same key the update-account receiver reads, so that receiver sees the latest
     * object.
     */
    protected void updateComplexPref() {
        jsonStore.putObject("sign_up_object_13_5", signUpObject);
    }

    /**
     * Both flags keep their false default unless getVZSelectHuxDetails finds intent extras.
     */
    protected boolean isFromHuxNotification;
    protected boolean isIniatedFromHux;

    public void getActivityExtras() {
        // to be implemented in child class
    }

    /**
     * Expects a NabException stored under "nab_exception"; handleNabException reads its error code
     * straight away.
     */
    protected void handleException() {
        handleNabException(jsonStore.getObject("nab_exception", NabException.class));
    }

    public abstract void initView();

    /**
     * super.onResume runs first. The content observer is registered only when
     * "provision_hybrid_hux" is set; the terms-of-service listener is added only when the user is
     * not logged out. onPause undoes both registrations.
     */
    @Override
    protected void onResume() {
        superOnResumeNabBaseActivity();
        analytics.trackReferrer(getIntent());
        SharedPreferences preferences = getSharedPreferences("hux_prefs", AppCompatActivity.MODE_PRIVATE);
        boolean provisionFromHux = preferences.getBoolean("provision_hybrid_hux", false);
        if (provisionFromHux) {
            stateContentObserver = new StateContentObserver(new Handler(), this);
            getContentResolver().registerContentObserver(Settings.SettingsTable.CONTENT_URI, true, stateContentObserver);
        }
        mLog.verboseFormat("OnResume", "onResume:");
        mActivityRuntimeState.setConnectivityWarningsAllowed(this, getAllowConnectivityWarnings());
        if (!mApiConfigManager.isLoggedOut()) {
            addTermsAndConditionsUpdateBar();
            termsOfServicesManager.addTermsOfServicesUpdateListener(tosUpdateListener);
        }
    }

    protected void superOnResumeNabBaseActivity() {
        super.onResume();
    }

    /**
     * Persists the object before checking. A true result continues the flow at once; a false
     * result means the continuation arrives later through mEligibilityReceiver.
     */
    protected void checkUserEligibilityNewFlow(SignUpObject signUpObject) {
        this.signUpObject = signUpObject;
        updateComplexPref();
        boolean isFursuitEnabled = checkUserEligibility(true, -1);
        if (isFursuitEnabled) {
            postEligibilityLaunchSignUpFlow(this.signUpObject);
        }
    }

    /**
     * Returns true, skipping the check, when the "vzSelectsNewUser" flag is off, the authorization
     * type is VZT, or the state is already provisioned. Otherwise the receiver is registered
     * before the check starts so its result broadcast is not missed. Any stored eligibility gets
     * tier "1", and false is returned.
     */
    protected boolean checkUserEligibility(boolean leaveTheRightEligibilityPageOpen, int tier) {
        boolean isEligibilityChekingDisable = !mApiConfigManager.isFeatureFlagOn("vzSelectsNewUser")
                || mNabUtil.isAuthorizationTypeVZT() || mNabUtil.isStateProvisioned();
        if (isEligibilityChekingDisable) {
            return true;
        } else {
            registerLocalBroadcastReceiver();
            AccountEligibility accountEligibility = jsonStore.getObject("account_eligibility",
                    AccountEligibility.class);
            if (accountEligibility != null) {
                accountEligibility.setTier("1");
                jsonStore.putObject("account_eligibility", accountEligibility);
            }
            eligibilityUtils.checkEligibility(this, leaveTheRightEligibilityPageOpen, tier);
            return false;
        }
    }

    void registerLocalBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mEligibilityReceiver, new IntentFilter(
                "com.eligibility.doneChecking.ACTION"));
    }

    /**
     * Unregisters itself first so that a single result is handled. Code 48 shows the stored
     * exception, and 3 or 9 opens the terms screen. Any other value continues sign-up, including
     * the default 2 used when the extra is missing.
     */
    private final BroadcastReceiver mEligibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int code = intent.getIntExtra("eligibility_code", 2);
            unRegisterEligibilityReceiver();
            if (progressFirst != null) {
                progressFirst.setVisibility(View.INVISIBLE);
            }
            dismissProgressDialog();
            if (48 == code) {
                handleException();
            } else if (3 == code || 9 == code) {
                mActivityLauncher.launchVzSelectsTOSActivity(NabBaseActivity.this, signUpObject);
            } else {
                postEligibilityLaunchSignUpFlow(signUpObject);
            }
        }
    };

    /**
     * LocalBroadcastManager ignores a receiver that is not registered, so onDestroy can call this
     * unconditionally.
     */
    public void unRegisterEligibilityReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEligibilityReceiver);
    }

    @Override
    protected void onDestroy() {
        unRegisterEligibilityReceiver();
        super.onDestroy();
    }

    /**
     * Register a new Broadcast listener when an account info has been updated.
     */
    void registerLocalUpdateAccountBroadcastReceiver(Activity activity) {
        updateAccountBroadcastReceiver = getUpdateAccountBroadcastReceiver(activity);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateAccountBroadcastReceiver,
                new IntentFilter("com.eligibility.doneUpdateAccountNab.ACTION"));
    }

    /**
     * UnRegister the Broadcast listener when update account data.
     */
    public void unRegisterLocalUpdateAccountReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateAccountBroadcastReceiver);
    }

    protected ApiConfigManager getApiConfigManager() {
        return mApiConfigManager;
    }

    /**
     * Hux flows persist the passed object and create the account without an email. Other flows run
     * only once the sign-up data screen has not been launched: provisioned users go to the main
     * screen, and everyone else goes to provisionUser.
     */
    public void postEligibilityLaunchSignUpFlow(SignUpObject signUpObj) {
        if (progressFirst != null) {
            progressFirst.setVisibility(View.INVISIBLE);
        }
        dismissProgressDialog();
        if (isIniatedFromHux) {
            signUpObject = signUpObj;
            updateComplexPref();
            callCreateAccount(null);
        } else if (!isSignUpDataClassAlreadyLaunched) {
            if (mNabUtil.isStateProvisioned()) {
                mActivityLauncher.launchMainActivity(this, getIntent());
            } else {
                provisionUser();
            }
        }
    }

    void provisionUser() {
        if (isNewUser() && !mNabUtil.isPrepaidAccount()) {
            launchSignUpFlowPromotionalAcitivity();
        } else {
            launchSignUpFlowForOldUser();
        }
    }

    void launchSignUpFlowPromotionalAcitivity() {
        if (!isSignUpPromotionAlreadyLaunched) {
            mActivityLauncher.launchPromotionalActivity(this, signUpObject);
            isSignUpPromotionAlreadyLaunched = true;
        }
    }

    void launchSignUpFlowForOldUser() {
        if (!isSignUpDataClassAlreadyLaunched) {
            mActivityLauncher.launchNewSignUpFlow(this, signUpObject);
            isSignUpDataClassAlreadyLaunched = true;
        }
    }

    /**
     * True only when lcid is null or empty and needProvision is set. For example, lcid "" with
     * needProvision true counts as new, while any non-empty lcid does not.
     */
    boolean isNewUser() {
        return TextUtils.isEmpty(signUpObject.lcid) && signUpObject.needProvision;
    }

    /**
     * Always sends featureCode. A non-null email is also tracked, stored on signUpObject and sent.
     * The progress text depends on needProvision. Action 3 is what routes the result to the
     * action-3 branch of handleOnNabCallSuccess.
     */
    protected void callCreateAccount(String email) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("featureCode", signUpObject.featureCode);
        if (email != null) {
            analytics.trackException("Provisioning Account Dialog");
            signUpObject.email = email;
            args.put("email", signUpObject.email);
        }
        if (signUpObject.needProvision) {
            showProgressDialog(getString(R.string.creating_account));
        } else {
            showProgressDialog(getString(R.string.create_account_new));
        }
        syncServiceHandler = mNabSyncServiceHandlerFactory.create(baseNabCallBack);
        syncServiceHandler.makeServiceCall(3, args);
    }

    /**
     * After a crash, clears the crash flag and all notifications, then finishes and restarts the
     * app through its launcher intent.
     */
    public void checkIfAppForceCloseOrCrashed() {
        ApplicationState state = mApiConfigManager.getApplicationState();
        if (ApplicationState.CRASHED == state) {
            mPreferencesEndPoint.setBoolean("applicationCrashed", false);
            mNotificationCreator.cancelAll();
            finish();
            Intent launchIntent = getPackageManager()
                    .getLaunchIntentForPackage(getApplicationContext().getPackageName());
            launchIntent.addCategory("android.intent.category.LAUNCHER");
            startActivity(launchIntent);
        }
    }

    /**
     * Reads "provision_from_hybrid_hux", a different key from the "provision_hybrid_hux" that
     * onResume checks. The preference is read only when the intent has extras.
     */
    protected void getVZSelectHuxDetails() {
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            isFromHuxNotification = bundle.getBoolean("bundle_key_from_hhux", false);
            SharedPreferences preferences = getSharedPreferences("hux_prefs", AppCompatActivity.MODE_PRIVATE);
            isIniatedFromHux = preferences.getBoolean("provision_from_hybrid_hux", false);
        }
    }

    @Override
    protected void onPause() {
        superNabbaseOnPause();
        mActivityRuntimeState.setConnectivityWarningsAllowed(this, false);
        if (stateContentObserver != null) {
            getContentResolver().unregisterContentObserver(stateContentObserver);
        }
        termsOfServicesManager.removeTermsOfServicesUpdateListener(tosUpdateListener);
    }

    /**
     * Every setContentView variant runs initializeActivity after the content is set so initView
     * can find views. Because getVZSelectHuxDetails runs after initView, the Hux flags are not yet
     * set while initView runs.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initializeActivity();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initializeActivity();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initializeActivity();
    }

    private void initializeActivity() {
        getActivityExtras();
        initView();
        getVZSelectHuxDetails();
    }

    /**
     * Creates a new non-cancelable spinner each time and does not dismiss one already shown;
     * StateContentObserver dismisses before calling this. On SDK 19 the window background is made
     * transparent.
     */
    public void showProgressDialog(String message) {
        progressDialog = getProgressDialog();
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOwnerActivity(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        if (isDeviceKitakVesion()) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mDialogFactory.showDialog(this, progressDialog);
    }

    public void dismissProgressDialog() {
        // The null check covers the case where injection never happened.
        if (mDialogFactory != null) {
            mDialogFactory.dismissDialog(this, progressDialog);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        superOnActivityResult(requestCode, resultCode, data);
        // Any child result of RESULT_OK, whatever the request code, is passed up and ends this
        // activity.
        if (Activity.RESULT_OK == resultCode) {
            this.setResult(Activity.RESULT_OK);
            finish();
        }
    }

    protected void superOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    protected void setResultData(int result, int value) {
        Intent intent = new Intent();
        intent.putExtra("back_key_action", value);
        setResult(result, intent);
    }

    /**
     * Hook for subclasses; onResume passes its value on, and onPause always turns warnings off.
     */
    protected boolean getAllowConnectivityWarnings() {
        return true;
    }

    /**
     * Set by handleOnNabCallFail and read later by its UI-thread runnable.
     */
    private ErrorDisplayer errorDisplayer;

    protected void addAccountIfNotPresent() {
        mNabUiUtils.addAccount();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final boolean supportRequestWindowFeature(int featureId) {
        boolean result = true;
        // On old platforms the action bar is hidden instead of requesting no title
        if (Window.FEATURE_NO_TITLE == featureId && Build.getSdkInt() <= 14) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            result = superSupportRequestWindowFeature(featureId);
        }
        return result;
    }

    protected boolean superSupportRequestWindowFeature(int featureId) {
        return super.supportRequestWindowFeature(featureId);
    }

    public MenuInflater getSupportMenuInflater() {
        MenuInflater mi = new MenuInflaterWrapper(getApplicationContext(), getMenuInflater());
        return mi;
    }

    protected void constructDialogForNetwork(String title, String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        // Skipped while finishing; the OK button finishes the activity.
        if (!isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    protected void addTermsAndConditionsUpdateBar() {
        // Requires a live activity, a header container in the current layout and a pending terms
        // update. commitAllowingStateLoss lets the listener add the bar even after the state is
        // saved, where commit would throw.
        if (!(isDestroyed() || isFinishing()) && findViewById(R.id.terms_and_conditions_header_container) != null
                && termsOfServicesManager.hasTOSUpdate()) {
            TermsAndConditionsHeaderFragment fragment = TermsAndConditionsHeaderFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.terms_and_conditions_header_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Kept as one instance so that onPause removes the same listener that onResume added.
     */
    private TermsOfServicesManager.TermsOfServicesUpdateListener tosUpdateListener =
            new TermsOfServicesManager.TermsOfServicesUpdateListener() {
        @Override
        public final void onTermsOfServicesUpdate() {
            addTermsAndConditionsUpdateBar();
        }
    };

    protected void handleNabException(NabException exception) {
        if (progressFirst != null) {
            progressFirst.setVisibility(View.GONE);
        }
        // Codes 37 and 33 open the Wi-Fi login screen; every other code gets an error dialog.
        if (37 == exception.getErrorCode() || 33 == exception
                .getErrorCode()) {
            mActivityLauncher.launchWifiLogin(this);
        } else {
            handleAnyNabExceptionAndDisplayErrorMessage(exception);
        }
    }

    protected void handleAnyNabExceptionAndDisplayErrorMessage(final NabException exception) {
        final ErrorDisplayer errorDisplayer = mErrorDisplayerFactory.create(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorDisplayer.showErrorDialog(exception);
            }
        });
    }

    /**
     * True only for SDK 19, not for later versions.
     */
    public boolean isDeviceKitakVesion() {
        return 19 == Build.getSdkInt();
    }

    public ProgressDialog getProgressDialog() {
        return new ProgressDialog(this, R.style.ProgressDialogTheme);
    }

    public void analyticsSessionStart() {
        mLog.verboseFormat(LOG_TAG, "analyticsSessionStart(), class name: %s", getClass().getName());
        analytics.trackIntent(getIntent());
    }

    public void analyticsSessionStop() {
        mLog.verboseFormat(LOG_TAG, "analyticsSessionStop(), class name: %s", getClass().getName());
        analytics.endSession();
    }

    /**
     * Tracks the new intent; getIntent() still returns the original, since setIntent is not
     * called.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        analytics.trackActivityIntent(this, intent);
        analytics.trackReferrer(intent);
    }

    private StateContentObserver stateContentObserver;

    /**
     * Holds the activity only weakly so the registered observer does not keep a finished activity
     * in memory. Its onChange runs on the handler created in onResume.
     */
    static class StateContentObserver extends ContentObserver {
        private final Handler handler;
        private final WeakReference<NabBaseActivity> activityRef;

        StateContentObserver(Handler handler, NabBaseActivity activity) {
            super(handler);
            this.handler = handler;
            this.activityRef = new WeakReference<NabBaseActivity>(activity);
        }

        /**
         * While neither provisioned nor in error, a progress dialog is shown only when
         * provisioning is in progress; each such change replaces the previous dialog. Once provisioned,
         * the dialog is dismissed and the main screen opened. On error, the dialog is dismissed
         * and "app.state" is reset to 0.
         */
        @Override
        public void onChange(boolean selfChange) {
            final NabBaseActivity activity = activityRef.get();
            if (activity != null) {
                // Read once here so the posted runnable acts on the state seen at change time.
                final boolean isProvisioned = activity.mNabUtil.isStateProvisioned();
                if (!isProvisioned && !activity.mNabUtil.isStateProvisioningError()) {
                    if (activity.mNabUtil.isStateProvisioningInProgress()) {
                        activity.dismissProgressDialog();
                        activity.showProgressDialog(activity.getString(R.string.please_wait));
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null) {
                                activity.dismissProgressDialog();
                                if (isProvisioned) {

                                    activity.mActivityLauncher.launchMainActivity(activity, activity.getIntent());

                                } else {
                                    // Reset the app state after a provisioning error
                                    ContentProviderUtils.createOrUpdateSetting(activity.getContentResolver(), "app.state", 0);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    void superNabbaseOnPause() {
        super.onPause();
    }
}
