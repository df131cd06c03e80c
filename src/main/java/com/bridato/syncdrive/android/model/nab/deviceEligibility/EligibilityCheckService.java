/*
 * Runs the account eligibility check for the VzSelect program and drives the screens,
 * notifications, alarms and remote account updates that follow from it. doWakefulWork routes each
 * intent action to a handler. The central path is checkForUserEligibility: it calls the remote
 * check only while the stored record has tier "1", merges the remote tier, user id and eligibility
 * time into that record, and then notifies, launches a screen, resumes provisioning or reschedules
 * an alarm. Every handler shares one AccountEligibility record kept in the JSON store under
 * "account_eligibility", which it reads fresh and writes back after each change. Outcomes reach
 * the UI through local broadcasts (done-loading, done-checking, done-update-account,
 * finish-activity) rather than through return values.
 */
package com.bridato.syncdrive.android.model.nab.deviceEligibility;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.wsgModel.AccountEligibility;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelperFactory;
import com.bridato.syncdrive.android.model.nab.SyncManagerService;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.LargeStringTransaction;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The expiry, reboot and upgrade handlers call doWakefulWork directly with an intent they build,
 * so the follow-up check runs inline within the same call rather than as a separately started
 * request.
 */
public class EligibilityCheckService extends WakeFulIntentService {

    private static String TAG = EligibilityCheckService.class.getSimpleName();

    /**
     * 1000*60*60*6 = 21,600,000 ms; the product is computed in int and fits well below
     * Integer.MAX_VALUE before it widens to long. It is added to the current time to form the next
     * call time, which is stored as a formatted string in the record's user id.
     */
    private static final long NEXT_CALL_TIME_DELAY = 1000 * 60 * 60 * 6; // 6 hours
    /**
     * 600,000 ms is added to the current time to give a freshly initialized record its eligibility
     * time; handleExpiry treats the record as still valid until the clock passes that time.
     */
    private static final long DEFAULT_LOCAL_EXPIRATION = 1000 * 60 * 10; // 10 minutes

    /**
     * Actions for local broadcasts; they are sent through LocalBroadcastManager, so only receivers
     * registered with it in this process get them.
     */
    public static final String INTENT_ACTION_FINISH_ACTIVITY = "com.eligibility.finishActivity.ACTION";
    public static final String INTENT_ACTION_DONE_LOADING = "com.eligibility.doneLoading.ACTION";
    public static final String INTENT_ACTION_DONE_UPDATE_ACCOUNT = "com.eligibility.doneUpdateAccountNab.ACTION";
    public static final String INTENT_ACTION_DONE_CHECKING = "com.eligibility.doneChecking.ACTION";
    /**
     * Intent actions that doWakefulWork switches on; any other action falls through the switch and
     * does nothing.
     */
    public static final String ACTION_INITIALIZE = "initialize";
    public static final String ACTION_REGISTER_GCM = "register_gcm";
    public static final String ACTION_CHECK_ELIGIBILITY = "check_eligibility";
    public static final String ACTION_CHECK_EXPIRED = "check_expired";
    public static final String ACTION_DEVICE_UPGRADED = "device_upgraded";
    public static final String ACTION_DEVICE_REBOOTED = "device_rebooted";
    public static final String ACTION_USER_DISMISSED = "user_dismissed";

    /**
     * This is not matched as an intent action: handleAction compares the action-to-do extra
     * against it to route a user decision.
     */
    public static final String ACTION_USER_DECISION = "user_decision";

    /**
     * Has the same text as ACTION_USER_DECISION. It carries an int decision code in service
     * intents but a boolean flag in the loading-screen intent built by displayLoading.
     */
    public static final String BUNDLE_KEY_USER_DECISION = "user_decision";
    public static final String BUNDLE_KEY_UPDATE_ACCOUNT_STATUS = "update_account_status";
    public static final String BUNDLE_KEY_NAB_EXCEPTION = "nab_exception";
    public static final String BUNDLE_KEY_PREVIOUS_ACTION = "previous_action";
    /**
     * Int extra on done-checking broadcasts: 3 for remote tier 3 or 9 in the new-user flow, the
     * remote tier on the completed-loading path, or 48 when the remote check throws.
     */
    public static final String BUNDLE_KEY_SERVER_ELIGIBILITY_CODE = "eligibility_code";
    public static final String BUNDLE_KEY_ACTION_TO_DO = "action_to_do";
    public static final String BUNDLE_KEY_SIGN_UP_OBJECT = "bundle_key_sign_up_object";
    public static final String BUNDLE_KEY_FROM_HHUX ="bundle_key_from_hhux" ;
    public static final String BUNDLE_KEY_VZ_SELECTS_NEW_USER_FLOW = "vz_selects_new_user";
    /**
     * Used both as the notification id and as the argument to createSimpleNotification. It is
     * shown when the hux_prefs flag provision_from_hybrid_hux is set but NabUtil reports the state
     * as not provisioned.
     */
    public static final int NOTIFICATION_FOR_VZ_SELECT_HUX = 46508;

    /**
     * Boolean extra added to the error dialog intent only when displayError gets true, which
     * happens only on the decision-9 path when contacts-only is not enabled.
     */
    public static final String NO_CONTENT_EXTRA = "no_content";


    /**
     * Holds the records shared by all handlers: "account_eligibility", "sign_up_object_13_5", and
     * the last NabException under "nab_exception".
     */
    @Inject
    protected JsonStore jsonStore;
    @Inject
    protected GcmController gcmController;
    @Inject
    protected Log mLog;
    @Inject
    protected NotificationCreator mNotificationCreator;

    @Inject
	protected NabUtil mNabUtil;

    @Inject
    NotificationManager mNotificationManager;

	@Inject
	SyncManagerClientHelperFactory mSyncManagerClientHelperFactory;

	@Inject
	NotificationUtils mNotificationUtils;

	@Inject
	IntentFactory mIntentFactory;

	/**
	 * Receives the record's country code and device id as the full and summary text before the
	 * program screen opens.
	 */
	@Inject
	protected LargeStringTransaction mLargeStringTransaction;

    @Inject
    protected TextUtils mTextUtils;

    /**
     * Used only to set "first_wifi_sync" when the remote tier is not 2, 3 or 9.
     */
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    /**
     * Notification id that displayNotificationToUser posts when a tier 3 or 9 result is reported
     * on the old flow without an action.
     */
    public static final int NOTIFICATION_FOR_VZ_SELECT = 42732;

    public EligibilityCheckService() {
        super("EligibilityCheckService");
    }

    /**
     * Reads the extras once here. Missing extras fall back to null, to 5 for the decision and to
     * false for the new-user flow flag, so an intent built without a decision code behaves as
     * decision 5.
     */
    @Override
    public void doWakefulWork(Intent intent) {
        // Read before the switch, so the expiry, dismiss and reboot handlers get the record as it
        // was stored at entry; checkForUserEligibility reads its own copy again.
        final AccountEligibility accountEligibility = jsonStore.getObject("account_eligibility", AccountEligibility.class);
        String intentAction = intent.getAction();
        final String actionToDo = intent.getStringExtra(BUNDLE_KEY_ACTION_TO_DO);
        final int userDecision = intent.getIntExtra(BUNDLE_KEY_USER_DECISION, 5);
        final String previouAction = intent.getStringExtra(BUNDLE_KEY_PREVIOUS_ACTION);
        final boolean VzSelectNewUserFlowEnabled = intent.getBooleanExtra(BUNDLE_KEY_VZ_SELECTS_NEW_USER_FLOW, false);


        switch (intentAction) {
            case ACTION_INITIALIZE:
                initializeAccountEligibility();
                return;
            case ACTION_REGISTER_GCM:
            	gcmController.registerVzSelectsPush();
            	return;
            case ACTION_CHECK_ELIGIBILITY:
            	checkForUserEligibility(actionToDo, userDecision, previouAction , VzSelectNewUserFlowEnabled);
            	return;
            case ACTION_CHECK_EXPIRED:
            	handleExpiry(intent, accountEligibility, actionToDo, userDecision);
            	return;
            case ACTION_USER_DISMISSED:
                handleUserHasDismissed(accountEligibility);
                return;
            case ACTION_DEVICE_UPGRADED:
            // Both actions share one handler, which passes the action name on as the previous
            // action so that the re-check never shows the error dialog.
            case ACTION_DEVICE_REBOOTED:
                handleDeviceRebootOrUpgraded(accountEligibility, intentAction);
                return;
        }
    }

    /**
     * Acts only on a stored record marked eligible; any other state leaves everything as it is.
     * Setting the tier back to "1" makes the following check query the remote service again,
     * because only tier "1" triggers that call.
     */
    private void handleDeviceRebootOrUpgraded(AccountEligibility account, String intentAction){
        if (null != jsonStore && null != account && account.getEligible()) {
            account.setTier("1");
            jsonStore.putObject("account_eligibility", account);
            // Built with no action-to-do and decision -1, so neither extra is set; the inline
            // check therefore sees a null action, decision 5 and the new-user flag false.
            doWakefulWork(createEligibilityCheckServiceIntent(null, intentAction, -1));
        }

    }

    /**
     * Expects the record read in doWakefulWork to be present. It sets the tier back to "1" and
     * marks the record not eligible, saves it, then passes false as the set-alarm argument to the
     * inherited scheduler.
     */
    private void handleUserHasDismissed(final AccountEligibility account) {
        account.setTier("1");
        account.setEligible(false);
        jsonStore.putObject("account_eligibility", account);
        scheduleAlarms(false, jsonStore);

    }

    private void handleExpiry(final Intent intent, final AccountEligibility accountEligibility,
                              final String actionToDo, final int userDecision) {
        // Cancels the notification whose id came in the "notifid" extra before anything else,
        // whether or not the record is still valid.
        cancelNotification(intent);
        // Uses the stored result as it is while the eligibility time is still ahead or the tier is
        // not "1"; only an expired tier-1 record forces a fresh check. Example: a record
        // initialized at T stays valid until T + 600,000, so during those ten minutes handleAction
        // runs directly. The tier must parse as an int.
        if (System.currentTimeMillis() < accountEligibility.getEligibilityTime() || !(1 == Integer.parseInt(accountEligibility.getTier()))) {
            handleAction(accountEligibility, actionToDo, userDecision);
            return;
        }
        // Opens the loading screen without the user-decision flag, then runs the check inline. The
        // previous action is null, so the error dialog can still show when actionToDo is
        // non-empty.
        displayLoading(false);
        final Intent retryForFresh = createEligibilityCheckServiceIntent(actionToDo, null, userDecision);
        doWakefulWork(retryForFresh);
    }

    /**
     * Routes on actionToDo. The program activity's simple name opens that screen. "user_decision"
     * sends the decision to the account and finishes on codes 4, 5 and 8. Any other value sends
     * decision 0 and opens the splash screen with the stored sign-up object. Classes are looked up
     * by name through getClass; if a lookup fails, the method logs and returns. actionToDo must be
     * non-null.
     */
    private void handleAction(final AccountEligibility accountEligibility, final String actionToDo, final int userDecision) {
        Class<?> actionToDoClass;
        try {
            actionToDoClass = getClass("com.bridato.syncdrive.android.ui.nab.SelectsProgramActivity");
        } catch (ClassNotFoundException e1) {
            mLog.verboseWithThrowable(TAG, "Unable to find UI to display VZSelect program", e1);
            return;
        }
        // Compares against getSimpleName, so the extra must hold the bare name
        // "SelectsProgramActivity", not the qualified one.
        if (actionToDo.equals(actionToDoClass.getSimpleName())) {
            sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_LOADING));
            mLargeStringTransaction.setTocTextFull(accountEligibility.getCountryCode());
            mLargeStringTransaction.setTocTextSummary(accountEligibility.getDeviceId());
            createVZSelectProgramActivityIntentAndLaunch(actionToDoClass);
        } else if (actionToDo.equals(ACTION_USER_DECISION)) {
            updateAccountWithDecision(userDecision);
            processDecisionCode(userDecision);
        } else {
            Class<?> loggingClass;
            try {
                loggingClass = getClass("com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity");
            } catch (ClassNotFoundException e1) {
                mLog.verboseWithThrowable(TAG, "Unable to find UI to display VZSelect program", e1);
                return;
            }
            // Decision 0 skips the loading screen in updateAccountWithDecision and matches none of
            // its 8, 9 or 10 branches. Only the remote update and the final done-loading broadcast
            // happen.
            updateAccountWithDecision(0);
            final Intent signUpIntent = IntentFactory.createIntentForClass(this, loggingClass);
            signUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The stored sign-up object travels as a Parcelable extra, together with the from-hhux
            // flag set to true.
            final SignUpObject signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
            signUpIntent.putExtra(BUNDLE_KEY_SIGN_UP_OBJECT, (Parcelable) signUpObject);
            signUpIntent.putExtra(BUNDLE_KEY_FROM_HHUX, true);
            startActivity(signUpIntent);
        }
    }

    /**
     * Protected so that a subclass can replace the reflective lookup; it throws
     * ClassNotFoundException when no class has that name.
     */
    protected Class<?> getClass(final String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

	/**
	 * Only codes 4, 5 and 8 cancel alarms and close the activity; other codes, such as 9 and 10,
	 * leave both as they are.
	 */
	protected void processDecisionCode(final int userDecision) {
		switch (userDecision) {
		       case 4:
		       case 5:
		       case 8:
		           cancelAlarmAndFinishActivity(userDecision);
		           break;
		   }
	}

    /**
     * The broadcast carries the code under "param_decision_code"; cancelAlarmsAndSendBroadcast
     * cancels the alarms before it sends the broadcast.
     */
    protected void cancelAlarmAndFinishActivity(final int resultcode) {
        Intent intent = new Intent(INTENT_ACTION_FINISH_ACTIVITY);
        intent.putExtra("param_decision_code", resultcode);
        cancelAlarmsAndSendBroadcast(intent);
    }

    void cancelAlarmsAndSendBroadcast(final Intent intent) {
        cancelAlarms(this);
        sendLocalBroadcast(intent);
    }

    /**
     * Always targets ACTION_CHECK_ELIGIBILITY, whatever action the caller is handling. Null or
     * empty strings and a decision of -1 are left out, so the receiving doWakefulWork sees null
     * and 5 for them. Example: (null, "device_rebooted", -1) gives an intent whose only extra is
     * previous_action.
     */
    protected Intent createEligibilityCheckServiceIntent(final String actionToDo, final String previousAction, final int userDecision) {
        final Intent retry = IntentFactory.createIntentForClass(this, EligibilityCheckService.class);
        retry.setAction(ACTION_CHECK_ELIGIBILITY);
        if (!TextUtils.isEmpty(previousAction)) {
        retry.putExtra(BUNDLE_KEY_PREVIOUS_ACTION, previousAction);
        }
        if(!TextUtils.isEmpty(actionToDo)) {
            retry.putExtra(BUNDLE_KEY_ACTION_TO_DO, actionToDo);
        }
        if (-1 != userDecision) {
            retry.putExtra(BUNDLE_KEY_USER_DECISION, userDecision);
        }
        return retry;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. SINGLE_TOP
     * reuses the instance if it is already on top.
     */
    private void createVZSelectProgramActivityIntentAndLaunch(final Class<?> actionToDo) {
        final Intent intent = IntentFactory.createIntentForClass(this, actionToDo);
        intent.putExtra("is_this_notification_fromGCM", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        /*Add a flag to indicate that view is open from the notification*/
        intent.putExtra("analytics_from_notification", true);
        startActivity(intent);
    }

    /**
     * The extra defaults to 0 and only positive ids are cancelled, so an intent without "notifid"
     * cancels nothing.
     */
    protected void cancelNotification(final Intent intent) {
        final int notifid = intent.getIntExtra("notifid", 0);
        if (notifid > 0) {
            mNotificationManager.cancel(notifid);
        }
    }

    /**
     * Runs only when the new-user flow flag or the old-flow setting is on; otherwise it cancels
     * the alarms. With no stored record, or a record without a tier, it initializes one, registers
     * push and calls itself once more; the second pass finds tier "1". The remote call is made
     * only for stored tier "1".
     */
    protected void checkForUserEligibility(final String actionToDo,
                                           final int decision, final String previousAction, final boolean VzSelectNewUserFlowEnabled) {

        if (!(VzSelectNewUserFlowEnabled || mNabUtil.isVzselectsOldFlowEnabled() )) {
            cancelAlarms(this);
            return;
        }
        // The error dialog is wanted only when a caller asked for an action. A check started after
        // a reboot or upgrade never shows it. Example: actionToDo "user_decision" with previous
        // action "device_upgraded" gives false.
        boolean needsAUXDialog = !TextUtils.isEmpty(actionToDo);
        if (!TextUtils.isEmpty(previousAction)
                && ( previousAction.equals(ACTION_DEVICE_REBOOTED) ||previousAction.equals(ACTION_DEVICE_UPGRADED))){
            needsAUXDialog = false;
        }
        final AccountEligibility accountEligibility = jsonStore.getObject("account_eligibility", AccountEligibility.class);
        if (null == accountEligibility || null == accountEligibility.getTier()) {
            initializeAccountEligibility();
            gcmController.registerVzSelectsPush();
            this.checkForUserEligibility(actionToDo, decision, previousAction, VzSelectNewUserFlowEnabled);
            return;
        }
        // The tier is stored as a string and parsed here. Any other stored tier, for example "8"
        // after a decision, skips the remote call and goes to the end.
        if ((1 == Integer.parseInt(accountEligibility.getTier()))) {

            // On a NabException this returns null after broadcasting code 48, and the method falls
            // through to the final error dialog and reschedule.
            final OperationResult result = checkForEligibility();
            if (result != null) {
                final Map<String, Object> extras = result.getExtras();
                if (extras != null && extras.containsKey("results_0")) {

                    final AccountEligibility remoteAccountEligibility = (AccountEligibility) extras.get("results_0");
                    mLog.verboseFormat(TAG, "getContactsOnlyEnabled :: " + remoteAccountEligibility.getOptedIn() + " getF1Username :: " + remoteAccountEligibility.getRegion());

                    // Contacts-only is set only when the remote region is non-empty and opted-in
                    // is true; it is never cleared here.
                    if (!TextUtils.isEmpty(remoteAccountEligibility.getRegion()) && remoteAccountEligibility.getOptedIn()) {
                        mNabUtil.setContactOnlyEnabledVZSelects();
                    }

                    // An empty remote tier is handled like a failed check: the error dialog if one
                    // is wanted, and an alarm six hours from now.
                    if (TextUtils.isEmpty(remoteAccountEligibility.getTier())) {
                        if (needsAUXDialog) {
                            displayError(false);
                        }
                        this.scheduleAlarmForFuture(accountEligibility, true);
                        return;
                    }

                    // The hux_prefs flag defaults to false. It later decides both whether the HUX
                    // notification is shown and whether loading completes with provisioning.
                    final SharedPreferences provisionedPreferences = this.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
                    boolean isProvisionAlreadyDone = provisionedPreferences.getBoolean("provision_from_hybrid_hux", false);
                    // The remote user id, eligibility time and tier overwrite the local ones and
                    // are saved before branching, so every branch below starts from the merged
                    // record.
                    final int remoteEligibilityValue = Integer.parseInt(remoteAccountEligibility.getTier());
                    accountEligibility.setUserId(remoteAccountEligibility.getUserId());
                    accountEligibility.setEligibilityTime(remoteAccountEligibility.getEligibilityTime());
                    accountEligibility.setTier(remoteAccountEligibility.getTier());
                    jsonStore.putObject("account_eligibility", accountEligibility);
                    // Tiers 3 and 9 share a path. In the new-user flow it reports 3 for both. On
                    // the old flow without an action it shows the HUX notification or the program
                    // notification. On the old flow with an action it runs handleAction.
                    if (3 == remoteEligibilityValue || 9 == remoteEligibilityValue) {

                        if (VzSelectNewUserFlowEnabled) {
                            sendLocalBroadcast(IntentFactory.createIntentWithAction(
                                    INTENT_ACTION_DONE_CHECKING).putExtra(BUNDLE_KEY_SERVER_ELIGIBILITY_CODE, 3));
                            return;
                        } else if (TextUtils.isEmpty(actionToDo)) {
                            // Sets the tier back to "1" and marks the record eligible, so the next
                            // check queries the remote service again.
                            if ( isProvisionAlreadyDone && !mNabUtil.isStateProvisioned()) {
                                accountEligibility.setTier("1");
                                accountEligibility.setEligible(true);
                                jsonStore.putObject("account_eligibility", accountEligibility);
                                displayNotification(NOTIFICATION_FOR_VZ_SELECT_HUX);
                                return;
                            }
                            else {
                                displayNotificationToUser(accountEligibility, remoteAccountEligibility);
                                return;
                            }
                        }
                        else{
                            handleAction(accountEligibility, actionToDo, decision);
                            return;
                        }
                    }

                    else if(2 != remoteEligibilityValue){
                        // Any tier other than 2, 3 or 9 only sets this preference; the record
                        // keeps the remote tier.
                        mPreferencesEndPoint.setBoolean("first_wifi_sync", true);
                    }

                    else {

                        // For tier 2, the new-user flow sets the stored tier back to "1" so later
                        // checks call the remote service again. The old flow reschedules only when
                        // NabUtil reports a provisioned state.
                        if (VzSelectNewUserFlowEnabled ) {
                            accountEligibility.setTier("1");
                        }

                        else if (mNabUtil.isStateProvisioned()) {
                            // Reads the remote user id as a next call time in the local format. If
                            // it parses and lies ahead, it is kept for the alarm; otherwise
                            // scheduleAlarmForFuture replaces it with now plus six hours.
                            final boolean isTimeInPast = isNextCallTimeInThePast(remoteAccountEligibility,
                                    new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz"));
                            this.scheduleAlarmForFuture(accountEligibility,isTimeInPast);
                        }
                    }
                    // Saved again because the tier-2 branch may have changed the record after the
                    // earlier write.
                    jsonStore.putObject("account_eligibility", accountEligibility);
                    // Completes loading when provisioning came through hybrid hux, or in the
                    // new-user flow before provisioning. On the old flow with no action it resumes
                    // provisioning, and with an action it reports update success. The new-user
                    // flow reports done-checking with the remote tier.
                    if (isProvisionAlreadyDone || (VzSelectNewUserFlowEnabled && !mNabUtil.isStateProvisioned())) {
                        sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_LOADING));

                        if (!VzSelectNewUserFlowEnabled) {
                            if (TextUtils.isEmpty(actionToDo)) {
                                continueBackgroundProvisioning();
                                return;
                            }
                            sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_UPDATE_ACCOUNT)
                                    .putExtra(BUNDLE_KEY_UPDATE_ACCOUNT_STATUS, true));
                            return;
                        } else {
                            sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_CHECKING)
                                    .putExtra(BUNDLE_KEY_SERVER_ELIGIBILITY_CODE, remoteEligibilityValue));
                            return;
                        }
                    }
                    // Otherwise, old-flow calls that asked for an action get the error dialog, and
                    // background checks end with no UI.
                    if (!VzSelectNewUserFlowEnabled && !TextUtils.isEmpty(actionToDo)) {
                        displayError(false);
                    }
                    return;
                }
            }
        }
        // Reached when the stored tier is not "1" or the remote check gave nothing usable.
        if (needsAUXDialog) {
            displayError(false);
        }
        // Always reschedules here with a fresh next call time.
        this.scheduleAlarmForFuture(accountEligibility, true);
    }

    /**
     * Uses an explicit component, so the provisioning action is delivered to SyncManagerService in
     * this package.
     */
    protected void continueBackgroundProvisioning() {
        final Intent service = IntentFactory.createIntentWithAction("com.minonia.hh.DO_PROVISION");
        (service).setComponent(new ComponentName(this.getPackageName(),
                SyncManagerService.class.getName()));
        startService(service);
    }

    protected void sendLocalBroadcast(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Defaults to true: a null user id, a parse failure or a time before now all return true, and
     * only a parsed time at or after now returns false. The user id here holds a formatted date
     * string.
     */
    protected boolean isNextCallTimeInThePast(final AccountEligibility remoteAccountEligibility, final SimpleDateFormat format){
        boolean isInThePast = true;
        try {
            if (null != remoteAccountEligibility.getUserId()) {
                final Date nextCallTime = format.parse(remoteAccountEligibility.getUserId());
                final Date now = new Date(System.currentTimeMillis());
                if(nextCallTime.before(now)){
                    mLog.info(TAG, "nextCallTime is in the past ");
                }
                else{
                    isInThePast = false;
                    mLog.info(TAG, "schedule for nextCallTime / NOW=" + format.format(now)
                            + " NEXT=" + format.format(nextCallTime));
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isInThePast;
    }

    /**
     * Copies the user id, eligibility time, country code and device id from the remote record,
     * sets tier "1" and eligible, and saves before notifying. The country code and device id saved
     * here are what handleAction later feeds to the TOC text.
     */
    private void displayNotificationToUser(final AccountEligibility accountEligibility, final AccountEligibility remoteAccountEligibility) {
        accountEligibility.setTier("1");
        accountEligibility.setUserId(remoteAccountEligibility.getUserId());
        accountEligibility.setEligibilityTime(remoteAccountEligibility.getEligibilityTime());
        accountEligibility.setEligible(true);
        accountEligibility.setCountryCode(remoteAccountEligibility.getCountryCode());
        accountEligibility.setDeviceId(remoteAccountEligibility.getDeviceId());
        mLargeStringTransaction.setTocTextFull(accountEligibility.getCountryCode());
        mLargeStringTransaction.setTocTextSummary(accountEligibility.getDeviceId());
        jsonStore.putObject("account_eligibility", accountEligibility);
        displayNotification(NOTIFICATION_FOR_VZ_SELECT);
    }

    /**
     * The same id is passed to both the creator and notifyWithId; cancelNotification removes it
     * when an intent carries it as "notifid".
     */
    protected void displayNotification(final int notificationId) {
        final Notification notification = mNotificationCreator.createSimpleNotification(notificationId);
        mNotificationUtils.notifyWithId(notificationId, notification);
    }

    /**
     * With true, the user id is replaced by now plus six hours in "yyyy MM dd, HH:mm:ss zzz"; with
     * false, the existing user id is kept. The record is written before the same store is handed
     * to scheduleAlarms.
     */
    protected void scheduleAlarmForFuture(final AccountEligibility accountEligibility, final boolean needsToHavetime) {
        if (needsToHavetime) {
            accountEligibility.setUserId(this.getNextCallTime(new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz")));
        }
        jsonStore.putObject("account_eligibility", accountEligibility);
        scheduleAlarms(true, jsonStore);

    }

    /**
     * Delegates to the inherited four-argument scheduleAlarms, with a new AlarmListener on each
     * call.
     */
    protected void scheduleAlarms(final boolean setAlarm, final JsonStore jsonStore) {
        scheduleAlarms(new com.bridato.syncdrive.android.model.nab.deviceEligibility.AlarmListener(), this, setAlarm, jsonStore);
    }

    /**
     * Sends done-loading before launching the error dialog; the no-content extra is added only
     * when the argument is true.
     */
    protected void displayError(final boolean isAlreadyProvisioned) {
        Class<?> error = null;
        try {
            error = getClass("com.bridato.syncdrive.android.ui.nab.SelectsErrorDialog");

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_LOADING));
        Intent errorIntent = IntentFactory.createIntentForClass(this, error);
        if (isAlreadyProvisioned) {
            errorIntent.putExtra(NO_CONTENT_EXTRA, true);
        }
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(errorIntent);
    }

    /**
     * Launches the loading screen; the boolean user_decision extra is set only for calls made
     * while sending a decision.
     */
    void displayLoading(final boolean doingUserDecision) {
        Class<?> loading = null;
        try {
            loading = Class.forName("com.bridato.syncdrive.android.ui.nab.SelectsLoading");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent loadingIntent = new Intent(EligibilityCheckService.this, loading);
        if(doingUserDecision){
            loadingIntent.putExtra(BUNDLE_KEY_USER_DECISION, true);
        }
        loadingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loadingIntent);
    }

    /**
     * On a NabException it stores the exception under "nab_exception", broadcasts done-checking
     * with 48 and returns null. Null is the only failure signal the caller sees.
     */
    protected OperationResult checkForEligibility() {
        OperationResult result = null;
        try {
            result = mSyncManagerClientHelperFactory.create(this).getSyncManager().checkDeviceEligibility(getParameters());
        } catch (NabException e) {
            jsonStore.putObject(BUNDLE_KEY_NAB_EXCEPTION, e);
            sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_CHECKING)
                    .putExtra(BUNDLE_KEY_SERVER_ELIGIBILITY_CODE, 48));
        }
        return result;
    }

    /**
     * Creates a record only when none is stored or its tier is null; an existing record is left as
     * it is. Example: at time T it stores tier "1", eligibility time T + 600,000, user id
     * formatted from T + 21,600,000, and eligible false.
     */
    void initializeAccountEligibility() {
        final AccountEligibility accountEligibility = jsonStore.getObject("account_eligibility", AccountEligibility.class);
        if (null == accountEligibility || null == accountEligibility.getTier()) {
            final AccountEligibility newAccountEligibility = new AccountEligibility();
            newAccountEligibility.setTier("1");
            newAccountEligibility.setEligibilityTime(System.currentTimeMillis() + DEFAULT_LOCAL_EXPIRATION);
            newAccountEligibility.setUserId(this.getNextCallTime(new SimpleDateFormat("yyyy MM dd, HH:mm:ss zzz")));
            newAccountEligibility.setEligible(false);
            jsonStore.putObject("account_eligibility", newAccountEligibility);
        }
    }

    /**
     * Formats the current time plus six hours; "zzz" appends the time-zone name.
     */
    private String getNextCallTime(SimpleDateFormat sdf) {
        return sdf.format(new Date(System.currentTimeMillis() + NEXT_CALL_TIME_DELAY));
    }

    /**
     * The provisioned MDN, when non-empty, is sent both as newMdn and as accountName; vzwselects
     * is always true.
     */
    protected Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        String mdn = mNabUtil.getProvisionedMdnFromPreferences();
        if (!TextUtils.isEmpty(mdn)) {
            parameters.put("newMdn", mdn);
            parameters.put("accountName", mdn);
        }
        parameters.put("vzwselects", true);
        return parameters;
    }

    /**
     * Sends the decision code to the remote account; a non-zero code first opens the loading
     * screen. On a NabException it stores the exception and broadcasts update failure, then goes
     * on with a null result. Codes 8, 9 and 10 have follow-ups, and every code ends with a
     * done-loading broadcast.
     */
    protected void updateAccountWithDecision(final int decisionCode) {
        if (0 != decisionCode) {
            displayLoading(true);
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("vzwselects", true);
        parameters.put("param_decision_code", decisionCode);
        OperationResult result = null;
        try {
            result = mSyncManagerClientHelperFactory.create(this).getSyncManager().updateAccount(parameters, null);
        } catch (NabException e) {
            mLog.warn(TAG, "updateAccountWithDecision failed");
            jsonStore.putObject(BUNDLE_KEY_NAB_EXCEPTION, e);
            sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_UPDATE_ACCOUNT)
                    .putExtra(BUNDLE_KEY_UPDATE_ACCOUNT_STATUS, false));
        }
        // Code 8 counts as success only with "results_0". The stored tier then becomes "8", so
        // later checks skip the remote call. After an exception the result is null, so the error
        // dialog also appears.
        if (8 == decisionCode) {

            if (result != null && result.getExtras() != null && result.getExtras().containsKey("results_0")) {
                AccountEligibility account = jsonStore.getObject("account_eligibility",
                        AccountEligibility.class);
                if (account != null) {
                    account.setTier(String.valueOf(decisionCode));
                    jsonStore.putObject("account_eligibility", account);
                }
                sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_UPDATE_ACCOUNT)
                        .putExtra(BUNDLE_KEY_UPDATE_ACCOUNT_STATUS, true)
                        .putExtra(BUNDLE_KEY_PREVIOUS_ACTION, decisionCode));
            } else {
                displayError(false);
            }
        }
        else if(9 == decisionCode) {
            // Code 9 ignores the remote result and depends only on the contactsOnlyEnabled
            // preference.
            if (!checkForContactsOnlyEnabled()) {
                final SharedPreferences provisionedPreferences = this.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
                // Writes bundle_key_from_hhux false into hux_prefs before showing the error dialog
                // with the no-content extra.
                provisionedPreferences.edit().putBoolean(BUNDLE_KEY_FROM_HHUX, false).apply();
                displayError(true);
            } else {
                mNabUtil.setAsGovtAccForVzSelects();
                updateSignUpObject("SNCR3");
                sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_UPDATE_ACCOUNT)
                        .putExtra(BUNDLE_KEY_UPDATE_ACCOUNT_STATUS, true)
                        .putExtra(BUNDLE_KEY_PREVIOUS_ACTION, decisionCode));
            }
        }

          else if (10 == decisionCode) {
            // Code 10 reverses code 9: it clears the government-account mark and restores the
            // earlier feature code.
            mNabUtil.removeAsGovtAccForVzSelects();
            final SharedPreferences provisionedPreferences = this.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
            // Reapplies the feature code that updateSignUpObject last replaced, else the one it
            // last saved.
            String featureCode = provisionedPreferences.getString("PREVIOUS_FEATURE_CODE",
                    provisionedPreferences.getString("FEATURE_CODE", null));

            if (featureCode != null) {
                updateSignUpObject(featureCode);
                // Example: the sign-up code is "A". Decision 9 stores FEATURE_CODE "SNCR3" and
                // PREVIOUS "A". Decision 10 reapplies "A", and updateSignUpObject, seeing "SNCR3"
                // differ, writes PREVIOUS "SNCR3". This removal, run after that call, drops it, so
                // a later decision 10 falls back to FEATURE_CODE "A".
                provisionedPreferences.edit().remove("PREVIOUS_FEATURE_CODE").apply();
            }

            sendLocalBroadcast(IntentFactory.createIntentWithAction(INTENT_ACTION_DONE_UPDATE_ACCOUNT)
                    .putExtra(BUNDLE_KEY_UPDATE_ACCOUNT_STATUS, true)
                    .putExtra(BUNDLE_KEY_PREVIOUS_ACTION, decisionCode));
        }

        // Sent on every path, including after error dialogs and failure broadcasts.
        sendLocalBroadcast(IntentFactory.createIntentWithAction( INTENT_ACTION_DONE_LOADING));
    }

	/**
	 * Returns false when the key is absent.
	 */
	protected boolean checkForContactsOnlyEnabled() {
		return mNabUtil.getNabPreferences().getBoolean("contactsOnlyEnabled", false);
	}

    protected void updateSignUpObject(String featureCode) {
        final SharedPreferences provisionedPreferences = this.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
        // FEATURE_CODE is written first, whatever the stored object holds.
        provisionedPreferences.edit().putString("FEATURE_CODE", featureCode).apply();
        final SignUpObject signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
        // A sign-up object must already be stored under "sign_up_object_13_5". The feature code is
        // also saved in hux_prefs, and the one it replaces is kept there for the tier 10 path.
        if (signUpObject.featureCode != null && !signUpObject.featureCode.equals(featureCode)) {
            // Only a non-null code that differs is saved as the previous one; reapplying the same
            // code, for example "SNCR3" over "SNCR3", leaves PREVIOUS_FEATURE_CODE as it was.
            provisionedPreferences.edit().putString("PREVIOUS_FEATURE_CODE", signUpObject.featureCode).apply();
        }
        signUpObject.featureCode = featureCode;
        jsonStore.putObject("sign_up_object_13_5", signUpObject);
    }
}
