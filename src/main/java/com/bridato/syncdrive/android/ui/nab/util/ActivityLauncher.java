package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsLoginActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SplashLogoActivity;
import com.bridato.syncdrive.android.ui.gui.activities.StandAloneMainMenuActivity;
import com.bridato.syncdrive.android.ui.nab.QuotaManagement;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowEmailActivity;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowPromotionActivity;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses;
import com.bridato.syncdrive.android.ui.nab.TabletSignUpFlowDataClasses;
import com.bridato.syncdrive.android.ui.nab.TermsOfService;
import com.bridato.syncdrive.android.ui.nab.VzSelectsTosScreenActivity;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;
import com.minonia.android.util.Log;

import javax.inject.Inject;

/**
 * Starts the contacts backup (NAB) screens and the cloud app's main screen with the extras each
 * of them reads. The sign-up flow's screens answer with request code 2, which the splash screen
 * and NabBaseActivity handle.
 */
public class ActivityLauncher {

    static final int REQUEST_SIGN_UP = 2;

    private final Log log;
    private final BaseActivityUtils baseActivityUtils;

    @Inject
    public ActivityLauncher(Log log, BaseActivityUtils baseActivityUtils) {
        this.log = log;
        this.baseActivityUtils = baseActivityUtils;
    }

    /**
     * The cloud app's entry screen, with the action, data and extras the app was started with
     * (the section to open, a get-content request). The calling splash screen closes.
     */
    public void launchMainActivity(Activity activity, Intent launchIntent) {
        startEntry(activity, new Intent(activity, SplashLogoActivity.class), launchIntent);
    }

    public void launchStandAloneMainActivity(Activity activity, Intent launchIntent) {
        startEntry(activity, new Intent(activity, StandAloneMainMenuActivity.class), launchIntent);
    }

    private void startEntry(Activity activity, Intent intent, Intent launchIntent) {
        if (launchIntent != null) {
            intent.setAction(launchIntent.getAction());
            intent.setData(launchIntent.getData());
            if (launchIntent.getExtras() != null) {
                intent.putExtras(launchIntent.getExtras());
            }
        }
        log.verboseFormat("ActivityLauncher", "launch %s", intent);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Sign-in over wifi as a step of the sign-up: without a result handler WifiLogin fetches the
     * account summary with the SAML document and runs the sign-up, answering request code 2.
     */
    public void launchWifiLogin(Activity activity) {
        final Intent intent = new Intent(activity, WifiLogin.class);
        activity.startActivityForResult(intent, REQUEST_SIGN_UP);
    }

    /**
     * Sign-in over wifi for the given VZT login kind (0: sign-up, 1: settings).
     */
    public void launchVZTWifiLogin(Activity activity, int vztWifiLogin) {
        final Intent intent = new Intent(activity, WifiLogin.class);
        intent.putExtra("use_def_res_handler", true);
        intent.putExtra("vzt_wifi_login", vztWifiLogin);
        activity.startActivity(intent);
    }

    public void launchTermsOfService(Context context) {
        final Intent intent = new Intent(context, TermsOfService.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The terms changed and must be accepted again.
     */
    public void launchTermsOfServiceUpdate(Activity activity) {
        final Intent intent = new Intent(activity, TermsOfService.class);
        intent.putExtra("terms_of_service_update", true);
        activity.startActivity(intent);
    }

    public void launchQuotaManagementActivity(Activity activity, boolean upgradeFromNotification) {
        final Intent intent = new Intent(activity, QuotaManagement.class);
        intent.putExtra("upgradefromnotification", upgradeFromNotification);
        activity.startActivity(intent);
    }

    /**
     * The screen that asks for the permissions the app cannot run without; whichScreen 1 is the
     * tablet's, 2 the phone's. A mandatory request answers with requestCode.
     */
    public void launchPermissionActivity(Activity activity, int requestCode, int whichScreen, boolean mandatory) {
        final Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra("WHICH_SCREEN", whichScreen);
        if (mandatory) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public void launchPromotionalActivity(Activity activity, SignUpObject signUpObject) {
        startSignUpStep(activity, new Intent(activity, SignUpFlowPromotionActivity.class), signUpObject);
    }

    /**
     * The data classes step of the sign-up flow, the tablet's on a tablet.
     */
    public void launchNewSignUpFlow(Activity activity, SignUpObject signUpObject) {
        if (baseActivityUtils.isTablet()) {
            launchTabletSignupDataClasses(activity, signUpObject);
        } else {
            startSignUpStep(activity, new Intent(activity, SignUpFlowStepDataClasses.class), signUpObject);
        }
    }

    public void launchTabletSignupDataClasses(Activity activity, SignUpObject signUpObject) {
        startSignUpStep(activity, new Intent(activity, TabletSignUpFlowDataClasses.class), signUpObject);
    }

    public void launchNewSignUpFlowEmailActivity(Activity activity, SignUpObject signUpObject) {
        startSignUpStep(activity, new Intent(activity, SignUpFlowEmailActivity.class), signUpObject);
    }

    private void startSignUpStep(Activity activity, Intent intent, SignUpObject signUpObject) {
        intent.putExtra("sign_up_object_13_5", signUpObject);
        activity.startActivityForResult(intent, REQUEST_SIGN_UP);
    }

    public void launchVzSelectsTOSActivity(Activity activity, SignUpObject signUpObject) {
        final Intent intent = new Intent(activity, VzSelectsTosScreenActivity.class);
        intent.putExtra("bundle_key_sign_up_object", signUpObject);
        activity.startActivityForResult(intent, REQUEST_SIGN_UP);
    }

    public void launchMergeAccountsLoginActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MergeAccountsLoginActivity.class));
    }

    /**
     * The contacts backup was turned off on the server: the error screen alone stays (reset code
     * 0, account deactivated).
     */
    public void launchErrorForNABDeactivate(Activity activity) {
        startErrorDialog(activity, 0);
    }

    /**
     * This device user may not use the app (not the phone's owner): the error screen with its
     * general text.
     */
    public void launchShowWarningMessage(Activity activity) {
        startErrorDialog(activity, -1);
    }

    private void startErrorDialog(Activity activity, int resetCode) {
        final Intent intent = new Intent(activity, ErrorDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("nab_reset_code", resetCode);
        activity.startActivity(intent);
    }

    public void launchDeviceLocationSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
