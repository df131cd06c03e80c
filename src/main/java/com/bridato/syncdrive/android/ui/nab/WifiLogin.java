/*
 * Runs a sign-in screen: a SAML web view yields a document, which is packed into a parameter map
 * and sent through a NabSyncServiceHandler, and every result comes back to one NabCallback that
 * branches on the action number. onCreate reads the intent extras (login mode, pending service
 * call, print deep link, response handler), then builds the callback and the service handler in
 * that order. initView loads the login page. Action 2's account summary leads either to a
 * configuration download and authentication, or to a sign-up flow. Action 6 returns RESULT_OK, or
 * prompts a reset when the stored user name changed, and a finished reset (action 9) provisions
 * again. The flow shares state across callbacks: obj, manualDeviceMdn, serviceCall,
 * responseHandler, mVZTLoginDisplayer and confListenerAlreadyTriggered.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.IAuthInterface;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory;
import com.bridato.syncdrive.android.model.nab.utils.SncConfigTask;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.MemoriesUtils;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthListener;
import com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthPresenter;
import com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthPresenterImpl;
import com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthView;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The config-change interface delivers onConfigChanged after a configuration download, and the
 * SAML interface delivers onSamlResponse and onSamlError from the login web view.
 */
public class WifiLogin extends NabBaseActivity implements ApiConfigManager.ApiConfigManagerChangeListener,
        SamlAuthListener {

    private static final String LOG_TAG = WifiLogin.class.getSimpleName();

    /**
     * The injected fields below are package-private so the inject adapter in this package can
     * assign them. They stay null until injection runs, and onCreate already relies on several of
     * them.
     */
    @Inject
    AtpHelper mAtpHelper;

    @Inject
    IntentActivityManager mIntentActivityManager;

    @Inject
    ErrorDisplayerFactory mErrorDisplayerFactory;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    AuthenticationListener mAuthenticationListener;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    Provider<LocalDescriptionChecker> mLocalDescriptionCheckerProvider;

    @Inject
    LogOutTaskFactory mLogOutTaskFactory;

    @Inject
    LocalMediaScanner mLocalMediaScanner;

    @Inject
    DialogFactory mDialogFactory;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    MemoriesUtils mMemoriesUtils;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    DownloadConfigTaskFactory mDownloadConfigTaskFactory;

    @Inject
    CustomTypefaceSpan mCustomTypefaceSpan;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    LooperUtils mLooperUtils;

    @Inject
    NotificationManager mNotificationManager;

    @Inject
    LocalContentsTaskFactory mLocalContentsTaskFactory;

    @Inject
    FontUtil mFontUtil;

    @Inject
    PrintServiceUtil printServiceUtil;

    /**
     * Set from the intent in onCreate. onNewIntent replaces each one only when the new intent
     * carries it. Action 6 success opens the print shop only when both are non-null.
     */
    protected String deepLinkPath;

    protected String deepLinkSource;

    /**
     * Comes from the "vzt_wifi_login" extra and is -1 when the extra is absent. The values 0 and 1
     * pick branches in updateParamsForVZTUser and makeAppropriateServiceCall; -1 matches neither.
     */
    protected int mVZTLoginDisplayer;

    protected SamlAuthView samlAuthView;

    protected SamlAuthPresenter samlAuthPresenter;

    private ActionBar actionBar;

    /**
     * Assigned in onCreate; getSessionManager builds its session manager from this field.
     */
    protected Context context;

    protected ErrorDisplayer errorDisplayer;

    private String token = "##";

    /**
     * Handed to configuration download tasks, which post message 1 to it when the download fails.
     */
    protected WifiLogin.ConfigHandler wHandler = new ConfigHandler(this);

    /**
     * Holds the dialog most recently shown by showAlertDialog, so that resetApp can dismiss it.
     */
    private CustomAlertDialog alertDialog;

    /**
     * The parsed account summary from action 2. It is null until the first action-2 success
     * reaches handlePostAccountSummary, and the sign-up checks read it afterwards.
     */
    private SignUpObject obj;

    private NabCallback mNabCallback;

    NabSyncServiceHandler serviceHandler;

    /**
     * Taken from the "service_call" extra and echoed back in the action-6 result. When non-empty
     * it forces action 6; handlePostReset clears it.
     */
    private String serviceCall;

    /**
     * Either deserialized from the "Handler" extra (null if absent) or built locally by
     * checkForTokensAndDoAuth. When set, the login call becomes action 6 and passes it along.
     */
    private IAuthInterface responseHandler;

    /**
     * The user name sent as both loginUsername and accountName. It is nulled on every failure, and
     * initView and handlePostReset fill it again.
     */
    private String manualDeviceMdn;

    /**
     * Ensures launchSignUpFlow runs at most once per screen instance from onConfigChanged, however
     * many change events arrive.
     */
    private boolean confListenerAlreadyTriggered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The super call goes through superonCreate so a subclass can replace that step. The base
        // class must be created before the injected fields and the config manager are used below.
        superonCreate(savedInstanceState);
        mLog.d(LOG_TAG, "On Create");
        setOrientationBasedOnDevice();
        context = this;
        // A missing extra gives -1, so neither the 0 nor the 1 branch applies later.
        mVZTLoginDisplayer = getIntent().getIntExtra("vzt_wifi_login", -1);
        errorDisplayer = mErrorDisplayerFactory.create(this);
        // The callback must exist before the factory call below, since the service handler is
        // created around mNabCallback; swapping the two lines would hand it null.
        prepareNabCallBack();
        serviceHandler = mNabSyncServiceHandlerFactory.create(mNabCallback);
        serviceCall = getIntent().getStringExtra("service_call");
        setContentView(R.layout.wifi_login);
        deepLinkPath = getIntent().getStringExtra("printsAndGiftsDeepLinkUrl");
        deepLinkSource = getIntent().getStringExtra("printsAndGiftsDeepLinkSource");
        // When false, the handler comes from the intent and may be null, which leads to action 2.
        // When true, a local handler is built that checks stored tokens.
        boolean isDefResourceHandler = getIntent().getBooleanExtra("use_def_res_handler", false);
        if (!isDefResourceHandler) {
            responseHandler = (IAuthInterface) getIntent().getSerializableExtra("Handler");
        } else {
            checkForTokensAndDoAuth();
        }
        // The flag stays true from here until onDestroy sets it back to false.
        mPreferencesEndPoint.setBoolean("applicationCrashed", true);
    }

    /**
     * A subclass can override this to replace the base-class step; the method itself only forwards
     * to super.onCreate.
     */
    void superonCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar; the custom view is
        // set only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_custom_view);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setOrientationBasedOnDevice() {
        // Locks the screen to portrait unless the configuration allows rotation, and does so
        // before the layout is set.
        if (!mApiConfigManager.isRotationEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.trackScreen("Login Screen");
        analyticsSessionStart();
    }

    @Override
    protected void onPause() {
        // The base onPause runs first; the analytics session is stopped afterwards.
        superWifiLoginOnPause();
        analyticsSessionStop();
    }

    protected void superWifiLoginOnPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        mLog.d(LOG_TAG, "On new Intent");

        // Extras are replaced only when present, so a re-delivered intent without a deep link
        // keeps the earlier target.
        String printDeepLinkPath = intent.getStringExtra("printsAndGiftsDeepLinkUrl");
        if (printDeepLinkPath != null) {
            this.deepLinkPath = printDeepLinkPath;
        }

        String printDeepLinkSource = intent.getStringExtra("printsAndGiftsDeepLinkSource");
        if (printDeepLinkSource != null) {
            this.deepLinkSource = printDeepLinkSource;
        }
    }

    private void prepareNabCallBack() {
        // One callback serves every call made through serviceHandler; the action number tells
        // which request finished.
        mNabCallback = new NabCallback() {

            @Override
            public void onNabCallSuccess(int action, final Map<String, Object> response) {
                // On the first action-2 success obj is still null here, because
                // handlePostAccountSummary assigns it later, so the progress dialog stays up at
                // this point.
                if (obj != null && obj.needProvision) {
                    dismissProgressDialog();
                }
                mLog.d(LOG_TAG, "onNabCallSuccess, action: %s", action);
                switch (action) {
                    // Account summary: when rotation is enabled and the device is not provisioned,
                    // an extra action-26 call goes out. The save time is stored, and a null or
                    // empty response shows an error in place of parsing.
                    case 2:
                        if (mApiConfigManager.isRotationEnabled() && !mNabUtil.isStateProvisioned()) {
                            getAccountProperties();
                        }
                        saveWifiCredntialsSavedTime();
                        if (response != null && !response.isEmpty()) {
                            handlePostAccountSummary(response);
                        } else {
                            errorDisplayer.constructErrorMessage(getString(R.string.nab_error_title),
                                    getString(R.string.account_summary_error), DialogDetails.MessageType.ERROR, true);
                        }
                        break;
                    // Reset finished: the logged-out flag and the token data are restored before
                    // provisioning runs again.
                    case 9:
                        mNabUtil.setLoggedOutFalse();
                        mNabUiUtils.writeBackTokenData(getSessionManager());
                        handlePostReset();
                        break;
                    case 6:
                        // When the stored user is unchanged, the result carries serviceCall back
                        // to the caller before the screen finishes. When it changed, the user is
                        // asked to reset.
                        if (!checkUserChange()) {
                            saveWifiCredntialsSavedTime();
                            Intent resultData = new Intent();
                            resultData.putExtra("service_call", serviceCall);
                            setResult(Activity.RESULT_OK, resultData);
                            if (deepLinkPath != null && deepLinkSource != null) {
                                launchPrintShop();
                            }
                            userWasLoggedOut();
                            finish();
                        } else {
                            handleMdnChange();
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onNabCallFail(final NabException ex) {
                // The dialog work is posted to the UI thread, while the preference cleanup below
                // runs at once on the calling thread. Codes 10006 and 10007 deactivate, 15 offers
                // a reset, 33 shows a network dialog, 11 is shown as error 50, and every other
                // code (47 included) gets the generic error dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // Cleared so that on a phone handlePostReset refills it from the device
                        // MDN.
                        manualDeviceMdn = null;
                        if (10006 == ex.getErrorCode() || 10007 == ex.getErrorCode()) {
                            handleNABDeactivate();
                        } else if (15 == ex.getErrorCode()) {
                            resetApplication();
                        } else if (47 == ex.getErrorCode()) {
                            errorDisplayer.showErrorDialog(ex);
                        } else if (33 == ex.getErrorCode()) {
                            constructDialogForNetwork(getString(R.string.network_error_title),
                                    getString(R.string.network_error_message));
                        } else if (ex.getErrorCode() == 11) {
                            showError(50);
                        } else {
                            errorDisplayer.showErrorDialog(ex);
                        }
                    }
                });
                SharedPreferences sharedPreferences = getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                // Only an unprovisioned tablet drops the stored "phoneNumber".
                if (isNotPhone()) {
                    sharedPreferences.edit().remove("phoneNumber").apply();
                }
                if (1 == mVZTLoginDisplayer) {
                    mNabUiUtils.setVztLoginFromTools(false);
                }
            }
        };
    }

    private boolean isNotPhone() {
        // True only on a tablet that is not provisioned; a provisioned tablet and every phone give
        // false.
        return mBaseActivityUtils.isTablet() && !mNabUtil.isStateProvisioned();
    }

    private void resetApplication() {
        // The message shows the display form of the device MDN. OK starts resetApp behind a
        // progress dialog, and cancelling finishes the screen (see showAlertDialog).
        showAlertDialog(getString(R.string.reset_app_message, mNabUtil.getDisplayMdn(mNabUtil.getDeviceMdn())), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                showProgressDialog(getString(R.string.reset_app_progress));
                resetApp();
            }
        });
    }

    /**
     * Check if user change
     */
    boolean checkUserChange() {
        // With rotation disabled this always returns false. Otherwise it returns true only when a
        // previous name is stored and differs from the current one. Example: previous "a" and
        // current null gives true; previous null gives false.
        boolean userChanged = false;
        if (mApiConfigManager.isRotationEnabled()) {
            SharedPreferences nabPreferences = mNabUiUtils.getNabPreferences();
            String previousUserName = nabPreferences.getString("previous_login_name", null);
            String currentUser = nabPreferences.getString("user_name", null);
            if (previousUserName != null && !previousUserName.equals(currentUser)) {
                userChanged = true;
            }
        }
        return userChanged;
    }

    void handleNABDeactivate() {
        mLog.info(LOG_TAG, "handleNABDeactivate()");
        // The flag persists, so later reset dialogs take the deactivated title in
        // buildDialogDetails.
        SharedPreferences.Editor editor = mNabUiUtils.getNabPreferences().edit();
        editor.putBoolean("nab_deactivated_reset_app", true);
        editor.apply();
        Intent deactivatedNABIntent = new Intent("com.bridato.syncdrive.intent.action.ERROR_DIALOG_ACTIVITY");
        // The intent is started from the application context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK also removes the activities already in that task.
        deactivatedNABIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        deactivatedNABIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        deactivatedNABIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        deactivatedNABIntent.putExtra("nab_reset_code", 0);
        getApplicationContext().startActivity(deactivatedNABIntent);
        finish();
    }

    private void handlePostAccountSummary(Map<String, Object> response) {
        obj = SignUpObject.parseSignUpGetAccountSummaryResponse(getApplicationContext(), response);
        mApiConfigManager.setConfigStringD(obj.featureCode);

        // The feature code is read straight from the response, separately from obj.featureCode,
        // and the test below uses this value.
        String featureCode = AccountSummaryUtils.getExistingFeatureCode(response);
        mNabUtil.checkAndUpdateDVAccountStatus(response, mSyncConfigurationPrefHelper,
                mAuthenticationStorage);
        // The optional keys override what the parser set, and only when they are present.
        if (response.containsKey("allow_feature_change")) {
            obj.allowFeatureChange = (Boolean) response.get("allow_feature_change");
        }
        if (response.containsKey("deactivateCloudType")) {
            obj.deactivateCloudType = (String) response.get("deactivateCloudType");
        }

        // Provisioning is needed for the vzt authorization type, but no lcid or feature code
        // exists. The stored authtype is dropped and an ineligibility message is shown. Example:
        // indicator "BUSINESS" matches case-insensitively and gets the business text; any other
        // non-null value gets the consumer text; a null indicator shows no message.
        if (obj.needProvision && mNabUtil.isAuthorizationTypeVZT()
                && (obj.lcid == null) && (featureCode == null)) {
            mNabUtil.getNabPreferences().edit().remove("authtype").apply();
            dismissProgressDialog();
            String indicator = mNabUiUtils.getLobIndicator();
            if (null != indicator) {
                String errorMessage = getString(R.string.lob_not_eligible_message, getResources().getString(R.string.lob_consumer));
                if (indicator.equalsIgnoreCase("business")) {
                    errorMessage = getString(R.string.lob_not_eligible_message, getResources().getString(R.string.lob_business));
                }
                errorDisplayer.constructErrorMessage(getString(R.string.nab_error_title), errorMessage, DialogDetails.MessageType.ERROR, true);
            }
        } else {
            if (isAuthTypeFromVZT()) {
                mLog.d(LOG_TAG, "onNabCallSuccess reset called ");
                downloadConfig();
            } else {
                launchSignUpFlow();
            }
        }
    }

    private boolean isAuthTypeFromVZT() {
        // Requires a non-empty lcid and no active login, and then either no provisioning, or mode
        // 1 with vzt authorization. Example: lcid "x", logged out, needProvision true, mode -1
        // gives false, so the sign-up flow runs.
        return !TextUtils.isEmpty(obj.lcid) && (!mAuthenticationStorage.isLoggedIn() && (!obj.needProvision
                || ((1 == mVZTLoginDisplayer) && mNabUtil.isAuthorizationTypeVZT()
                && obj.needProvision)));
    }

    protected void handlePostReset() {
        HashMap<String, Object> params = new HashMap<>();
        // Starts a configuration download reporting to wHandler and marks the session logged out
        // before provisioning again.
        mDownloadConfigTaskFactory.create(wHandler).execute();
        mAuthenticationStorage.setLoggedIn(false);
        // With serviceCall and responseHandler cleared, makeAppropriateServiceCall chooses by
        // login mode: mode 1 gives action 6 and any other mode gives action 2, unless the user is
        // flagged as logged out.
        serviceCall = null;
        responseHandler = null;
        if (!mBaseActivityUtils.isTablet() && manualDeviceMdn == null) {
            manualDeviceMdn = mNabUtil.getDeviceMdn();
        }
        mApiConfigManager.markCleanLaunch();
        // This replaces manualDeviceMdn with the stored "user_name" (null if absent), which is the
        // name provisionApp then sends.
        updateParamsForMdnChange(params);
        provisionApp();
        mToastFactory.makeTextFromResource(R.string.reset_app_done, Toast.LENGTH_SHORT).show();
    }

    private void userWasLoggedOut() {
        // The stored state is updated only when the user was flagged as logged out.
        if (mNabUiUtils.hasTheUserBeenLoggedOut()) {
            userHasBeenLoggedOut(mNabUiUtils.getNabPreferences());
            addAccountIfNotPresent();
            setContactsSyncToFullSync();
        }
    }

    private void launchPrintShop() {
        printServiceUtil.launchPrintShopFromUrl(this, deepLinkPath, deepLinkSource);
    }

    private void launchSignUpFlow() {
        // A tablet dismisses the progress dialog and checks provisioning itself; a phone passes
        // obj to the eligibility check. Both paths read obj, so it must already be parsed.
        if (mBaseActivityUtils.isTablet()) {
            dismissProgressDialog();
            upFlowIfDVExistsOrShowError();
        } else {
            checkUserEligibilityNewFlow(obj);
        }
    }

    private void checkForTokensAndDoAuth() {
        // On success the handler reads lcid and the encrypted token from "ch_prefs". When both the
        // lcid and the decrypted token are non-empty it downloads the configuration; otherwise,
        // and on any failure code, authentication is reported as failed.
        responseHandler = new IAuthInterface() {
            @Override
            public void success() {
                SharedPreferences sharedPreferences = getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                String lcid = sharedPreferences.getString("lcid", null);
                String slockEncrypted = sharedPreferences.getString("sl_token", null);
                String decryptedToken = mNabUtil.getDecryptedValue(slockEncrypted);
                if (!TextUtils.isEmpty(lcid) && !TextUtils.isEmpty(decryptedToken)) {
                    SncConfigDownloadCallBack callBack = new SncConfigDownloadCallBack() {
                        @Override
                        public void sncConfigDownloadSuccess(Exception ex) {
                            handleWifiLoginPostExecuteForSncDownload(ex);
                        }
                    };
                    new SncConfigTask(mLog, mLooperUtils, mAtpHelper, getApplicationContext(), callBack, mNabUtil).execute();
                } else {
                    mAuthenticationListener.onAuthenticationFailed();
                }
            }

            @Override
            public void failure(final int errorCode) {
                mAuthenticationListener.onAuthenticationFailed();
            }

        };
    }

    @Override
    public void initView() {
        // loadLoginPage runs last and assigns samlAuthView, which onKeyDown and onDestroy later
        // dereference.
        checkIfAppForceCloseOrCrashed();
        setupActionBar();
        initializeLoggedInMdn();
        loadLoginPage();
    }

    private void initializeLoggedInMdn() {
        // A tablet or vzt authorization uses stored values, but only when the device is
        // provisioned, and otherwise leaves the field unchanged. A phone with any other
        // authorization uses the device MDN.
        if (mBaseActivityUtils.isTablet() || mNabUtil.isAuthorizationTypeVZT()) {
            if (mNabUtil.isStateProvisioned()) {
                if (mNabUtil.isAuthorizationTypeVZT()) {
                    // Under vzt authorization the stored login name is used, or "" when none is
                    // stored.
                    manualDeviceMdn = getApplicationContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("loginUsername", "");
                } else {
                    manualDeviceMdn = mNabUtil.getProvisionedMDN();
                }
            }
        } else {
            manualDeviceMdn = mNabUtil.getDeviceMdn();
        }
    }

    private void getAccountProperties() {
        // The call uses its own handler, so the action-26 result never reaches mNabCallback.
        NabSyncServiceHandler nabSyncServiceHandler = mNabSyncServiceHandlerFactory.create(new EmptyNabResultHandler());
        HashMap<String, Object> params = new HashMap<>();
        params.put("appInForeground", true);
        params.put("type", "config");
        nabSyncServiceHandler.makeServiceCall(26, params);
    }

    private void handleMdnChange() {
        showAlertDialog(getString(R.string.mdn_change_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Token data is retrieved before resetApp, and every NAB preference is cleared
                // only after resetApp has issued action 9.
                mNabUiUtils.retrieveTokenData(getSessionManager());
                resetApp();
                mNabUiUtils.getNabPreferences().edit().clear().apply();
            }
        });
    }

    private void provisionApp() {
        HashMap<String, Object> params = new HashMap<>();
        // The vzt parameters go in first only when the "vobs" flag is on; the normal parameters
        // use different keys and cannot overwrite them.
        if (mApiConfigManager.isFeatureFlagOn("vobs")) {
            updateParamsForVZTUser(params);
        }
        updateNormalParams(params);
        makeAppropriateServiceCall(params);
    }

    protected void makeAppropriateServiceCall(HashMap<String, Object> params) {
        // Example: with no serviceCall, no logged-out flag, no handler and mode -1, the call is
        // action 2 carrying device_tablet_type. A non-empty serviceCall or a logged-out user
        // always sends action 6 with the map unchanged.
        if (TextUtils.isEmpty(serviceCall) && !mNabUiUtils.hasTheUserBeenLoggedOut()) {
            if (responseHandler != null) {
                // The handler travels with the call only when no login is active.
                if (!mAuthenticationStorage.isLoggedIn()) {
                    params.put("Handler", responseHandler);
                }
                serviceHandler.makeServiceCall(6, params);
            } else if (1 == mVZTLoginDisplayer) {
                params.put("vzt_wifi_login", mVZTLoginDisplayer);
                serviceHandler.makeServiceCall(6, params);
            } else {
                params.put("device_tablet_type", mBaseActivityUtils.isTablet());
                serviceHandler.makeServiceCall(2, params);
            }
        } else {
            serviceHandler.makeServiceCall(6, params);
        }
    }

    private void updateNormalParams(HashMap<String, Object> params) {
        // Both keys carry the same value, which may be null after a failure.
        params.put("loginUsername", manualDeviceMdn);
        params.put("accountName", manualDeviceMdn);
        params.put("PARAM_GET_TOKEN_FROM_WIFI_SCREEN", true);
        // newMdn is sent only when a change was detected on a provisioned device.
        if (mNabUtil.isMDNChangeDetected() && mNabUtil.isStateProvisioned()) {
            params.put("newMdn", mNabUtil.getDeviceMdn());
        }
    }

    void updateParamsForMdnChange(HashMap<String, Object> params) {
        SharedPreferences nabPreferences = mNabUiUtils.getNabPreferences();
        // Both values are null when the keys are missing.
        manualDeviceMdn = nabPreferences.getString("user_name", null);
        params.put("AUTHENTICATION_TYPE", nabPreferences.getString("authtype", null));
    }

    void updateParamsForVZTUser(HashMap<String, Object> params) {
        // Mode 0 also wipes the stored locations and credentials. Modes 0 and 1 always send the
        // vzt domain header. Any other mode sends a header only when provisioned, vzt or vzw
        // according to authorization type, and sends none otherwise.
        if (mVZTLoginDisplayer == 0) {
            clearExistingConfig();
            params.put("vzt_wifi_login", mVZTLoginDisplayer);
            params.put("SAM_DOMAIN_HEADER", "vzt.portal.sso");
        } else if (1 == mVZTLoginDisplayer) {
            params.put("SAM_DOMAIN_HEADER", "vzt.portal.sso");
        } else if (mNabUtil.isStateProvisioned()) {
            if (mNabUtil.isAuthorizationTypeVZT()) {
                params.put("SAM_DOMAIN_HEADER", "vzt.portal.sso");
            } else {
                params.put("SAM_DOMAIN_HEADER", "vzw.portal.sso");
            }
        }
    }

    private void userHasBeenLoggedOut(SharedPreferences preferences) {
        // A configuration download runs only while a login is still active.
        if (mAuthenticationStorage.isLoggedIn()) {
            mDownloadConfigTaskFactory.create(wHandler).execute();
        }
        String dsNameToUpdate = preferences.getString("selected_dataclasses", null);
        // Example: "a,b" updates two settings rows. A blank or whitespace-only value is skipped,
        // and "a, b" yields " b" with its leading space.
        if (dsNameToUpdate != null && !dsNameToUpdate.trim().isEmpty()) {
            String[] dataClasses = dsNameToUpdate.split(",");
            updateSettingsTableForDataClasses(dataClasses);
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Putting null removes the key, so the list is consumed once.
        editor.putString("selected_dataclasses", null);
        editor.apply();
    }

    void clearExistingConfig() {
        // Clears the location entries in the NAB preferences and also clears the stored
        // credentials.
        SharedPreferences.Editor editor = mNabUiUtils.getNabPreferences().edit();
        editor.putString("prev_location.uri", null);
        editor.putString("location.uri", null);
        editor.apply();
        mAuthenticationStorage.clearCredentials();
    }

    private void updateSettingsTableForDataClasses(String[] dataClasses) {
        for (String filterNotification : dataClasses) {
            // Each data class gets its own row update with value 1, matched by name.
            ContentValues value = new ContentValues();
            value.put("name", filterNotification);
            value.put("value", 1);
            ContentResolver cr = getApplicationContext().getContentResolver();
            Settings.SettingsTable.updateSettingByName(cr, filterNotification, value);
        }
    }

    void saveWifiCredntialsSavedTime() {
        SharedPreferences.Editor editor = mNabUiUtils.getNabPreferences().edit();
        // Stored as milliseconds since the epoch.
        editor.putLong("SAVED_TIME", System.currentTimeMillis());
        editor.apply();
    }

    private void upFlowIfDVExistsOrShowError() {
        // A tablet cannot provision here, so an account that needs provisioning gets an error;
        // otherwise obj is passed to the tablet sign-up screen.
        if (obj.needProvision) {
            dismissProgressDialog();
            errorDisplayer.constructErrorMessage(getString(R.string.nab_error_title), getString(R.string.tablet_provision_error),
                    DialogDetails.MessageType.ERROR, true);
        } else {
            mActivityLauncher.launchTabletSignupDataClasses(this, obj);
        }
    }

    void setContactsSyncToFullSync() {
        SharedPreferences.Editor editor = mNabUiUtils.getNabPreferences().edit();
        // Requests a full contacts sync and clears the logout marker in one write.
        editor.putBoolean("FULL_SYNC", true);
        editor.putBoolean("logout", false);
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the screen, so the caller receives
        // RESULT_CANCELED with back_key_action 2.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("back_key_action", 2);
        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        superWifiLoginOnDestroy();
        // Clearing the flag here pairs with setting it in onCreate.
        mPreferencesEndPoint.setBoolean("applicationCrashed", false);
        MemoriesUtils.clearTextLineCache();
        // The service is unbound only when no task is still running.
        if (serviceHandler != null && !serviceHandler.checkForOnGoingTasks()) {
            serviceHandler.unBindService();
        }
        if (mApiConfigManager != null) {
            // Removes the listener that downloadConfig and
            // handleWifiLoginPostExecuteForSncDownload register.
            mApiConfigManager.removeChangeListener(this);
        }
        // The presenter is only created when the SAML feature is enabled
        if (samlAuthPresenter != null) {
            samlAuthPresenter.detachView();
        }
        samlAuthPresenter = null;
        samlAuthView.setListener(null);
        samlAuthView = null;
    }

    public void superWifiLoginOnDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK and CANCELED forward the child's back action and finish; any other result code
        // leaves the screen open.
        if (Activity.RESULT_OK == resultCode) {
            handlePrevBackKeyAction(Activity.RESULT_OK, data);
            finish();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            handlePrevBackKeyAction(Activity.RESULT_CANCELED, data);
            finish();
        }
    }

    private void handlePrevBackKeyAction(int resultCode, Intent data) {
        int actionResult = 0;
        // A missing result intent gives back action 0.
        if (data != null) {
            actionResult = data.getIntExtra("back_key_action", 0);
        }
        setResultData(resultCode, actionResult);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The Up button goes through onBackPressed, so it returns the same cancelled result as the
        // back key.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        // Only phones inflate this screen's menu; tablets fall back to the base class.
        if (!mBaseActivityUtils.isTablet()) {
            getMenuInflater().inflate(R.menu.wifi_login_menu, menu);
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    private void downloadConfig() {
        SncConfigDownloadCallBack callBack = new SncConfigDownloadCallBack() {
            @Override
            public void sncConfigDownloadSuccess(Exception ex) {
                handleWifiLoginPostExecuteForSncDownload(ex);
            }
        };
        // The callback routes the download outcome to handleWifiLoginPostExecuteForSncDownload.
        SncConfigTask task = new SncConfigTask(mLog, mLooperUtils, mAtpHelper, this, callBack, mNabUtil);
        // A first sign-in downloads the account's configuration inside the task, before its
        // callback runs: the screen listens from the start so that it hears of it.
        mApiConfigManager.addChangeListener(this);
        task.execute();
    }

    private void handleWifiLoginPostExecuteForSncDownload(Exception ex) {
        if (ex == null) {
            // With a response handler, success is only reported to the listener. Without one, the
            // screen waits for a config change that will launch sign-up and starts authentication
            // if needed.
            if (responseHandler != null) {
                mAuthenticationListener.onAuthenticationSucceeded();
            } else {
                mApiConfigManager.addChangeListener(this);
                mIntentActivityManager.doAuthIfNeeded();
            }
        } else {
            // Any exception from the download is shown as error 5 and reported as an
            // authentication failure.
            dismissProgressDialog();
            errorDisplayer.showErrorDialog(new NabException(5));
            mAuthenticationListener.onAuthenticationFailed();
        }
    }


    /**
     * Static with a weak reference, so queued messages do not keep a destroyed screen alive; once
     * the screen is gone, messages are dropped.
     */
    protected static class ConfigHandler extends Handler {
        private final WeakReference<WifiLogin> mActivity;

        ConfigHandler(WifiLogin activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiLogin activity = mActivity.get();
            if (activity != null) {
                // Only message 1 is handled, and it shows the download-failure dialog; every other
                // value is ignored.
                switch (msg.what) {
                    case 1: {
                        activity.errorDisplayer.showSncConfigDownloadFailureDialog(null);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onConfigChanged(ConfigChangedType configChangedType) {
        // Only CLIENT and CARRIER_AND_CLIENT changes count. Sign-up is posted to the UI thread
        // because the change may arrive on another thread, and the guard lets only the first such
        // change through.
        if (ConfigChangedType.CLIENT == configChangedType || ConfigChangedType.CARRIER_AND_CLIENT == configChangedType) {
            mLog.info(LOG_TAG, "onConfigChanged= %s", configChangedType);
            if (!confListenerAlreadyTriggered) {
                confListenerAlreadyTriggered = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchSignUpFlow();
                    }
                });
            }
        }
    }

    private void resetApp() {
        // The pending reset prompt is dismissed first. Action 9 then goes out, and its success
        // reaches handlePostReset. Finally notification 3 is cancelled.
        mDialogFactory.dismissDialog(WifiLogin.this, alertDialog);

        runLogoutTask();
        mLocalContentsTaskFactory.create(null).execute();

        serviceHandler.makeServiceCall(9, null);

        mNotificationManager.cancel(3);
    }

    private void runLogoutTask() {
        // A ResultReceiver built with a null Handler runs onReceiveResult on the thread that sends
        // the result. Once logout reports back, the application is prepared again and a media scan
        // starts.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                ((SyncDrive) getApplication()).prepareForStart();
                mLocalMediaScanner.startScan();
            }
        };
        mLogOutTaskFactory.create(getApplicationContext(), true, resultReceiver, false).execute();
    }

    void showAlertDialog(String message, final DialogInterface.OnClickListener listener) {
        DialogDetails details = buildDialogDetails(message, listener);
        alertDialog = DialogFactory.createAlertDialog(details);
        // Cancelling by back or outside touch dismisses the dialog and also finishes the screen.
        alertDialog.setCancelable(true);
        alertDialog.setOwnerActivity(this);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                WifiLogin.this.finish();
            }
        });
        mDialogFactory.showDialog(WifiLogin.this, alertDialog);
    }

    DialogDetails buildDialogDetails(String message, final DialogInterface.OnClickListener listener) {
        DialogDetails details;
        // The title shows the deactivation state while the flag set by handleNABDeactivate is
        // true, and the reset title otherwise.
        if (mNabUiUtils.getNabPreferences().getBoolean("nab_deactivated_reset_app", false)) {
            details = new DialogDetails(this, DialogDetails.MessageType.WARNING,
                    getString(R.string.nab_deactivated_title), message, getString(R.string.ok), listener, null, null);
        } else {
            details = new DialogDetails(this, DialogDetails.MessageType.WARNING,
                    getString(R.string.reset_app_title), message, getString(R.string.ok), listener, null, null);
        }
        return details;
    }

    @Override
    public void onSamlResponse(String samlResponse) {
        parseAndValidateSAMLResponse(samlResponse);
    }

    @Override
    public void onSamlError(int samlError) {
        // Error 53 is replaced by the result of checkSystemWebViewUpgradeRequired; every other
        // code passes through unchanged.
        int errCode = (53 == samlError) ? mNabUtil.checkSystemWebViewUpgradeRequired() : samlError;
        showError(errCode);
    }

    public void showError(int errCode) {
        errorDisplayer.showErrorDialog(new NabException(errCode));
    }

    public void loadLoginPage() {
        samlAuthView = (SamlAuthView) findViewById(R.id.saml_auth_view);
        // With the flag off the page is hidden and error 50 is shown, the same code a failure with
        // 11 maps to.
        if (!mApiConfigManager.isFeatureFlagOn("samlFeatureEnabled")) {
            samlAuthView.setVisibility(View.GONE);
            errorDisplayer.showErrorDialog(new NabException(50));
        } else {
            samlAuthView.setListener(this);
            samlAuthPresenter = new SamlAuthPresenterImpl(getSessionManager(), samlAuthView, mLog);
            samlAuthPresenter.attachView(mNabUtil, mApiConfigManager);
        }
    }

    protected SessionManager getSessionManager() {
        // Returns a new session manager on every call; nothing is cached.
        return new SessionManagerImpl(context);
    }

    protected void updateSamlParams(HashMap<String, Object> params, String samlDocument) {
        // Unlike updateNormalParams, this sends the SAML document and no login name.
        params.put("saml_document", samlDocument);
        params.put("PARAM_GET_TOKEN_FROM_WIFI_SCREEN", true);
        params.put("device_tablet_type", mBaseActivityUtils.isTablet());
        if (mNabUtil.isMDNChangeDetected() && mNabUtil.isStateProvisioned()) {
            params.put("newMdn", mNabUtil.getDeviceMdn());
        }
    }

    void parseAndValidateSAMLResponse(String samlDocument) {
        HashMap<String, Object> params = new HashMap<>();
        // Follows the same steps as provisionApp, but with SAML parameters, so the login call is
        // chosen by the same rules.
        if (mApiConfigManager.isFeatureFlagOn("vobs")) {
            updateParamsForVZTUser(params);
        }
        updateSamlParams(params, samlDocument);
        makeAppropriateServiceCall(params);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean ret;
        // The back key first steps back through the web view's history; only when the history is
        // empty does it fall through to the base handling and onBackPressed.
        if ((KeyEvent.KEYCODE_BACK == keyCode) && samlAuthView.getWebView().canGoBack()) {
            samlAuthView.goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, keyEvent);
        }
        return ret;
    }
}
