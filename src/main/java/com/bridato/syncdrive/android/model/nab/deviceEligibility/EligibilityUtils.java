/*
 * Decides whether the old eligibility flow applies and sends eligibility work to
 * EligibilityCheckService as intents tagged with an action string and extras. The tier stored in
 * JsonStore under "account_eligibility" is the shared state: updateEligibilityStatus writes it,
 * and shouldCheckEligibilityOldFlow reads it. Every intent builder hands its intent to the
 * injected service's sendWakefulWork, which carries out the work.
 */
package com.bridato.syncdrive.android.model.nab.deviceEligibility;

import android.content.Context;
import android.content.Intent;

import com.torsavio.android.wsgModel.AccountEligibility;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EligibilityUtils {

    protected final JsonStore jsonStore;

    protected final TextUtils textUtils;

    protected final ApiConfigManager apiConfigManager;

    protected final IntentFactory intentFactory;

    protected final EligibilityCheckService eligibilityCheckService;

    protected final NabUtil nabUtil;

    @Inject
    public EligibilityUtils(
                            JsonStore jsonStoreValue,
                            TextUtils textUtilsValue,
                            ApiConfigManager apiConfigManagerValue,
                            IntentFactory intentFactoryValue,
                            EligibilityCheckService eligibilityCheckServiceValue,
                            NabUtil nabUtilValue) {
        jsonStore = jsonStoreValue;
        textUtils = textUtilsValue;
        apiConfigManager = apiConfigManagerValue;
        intentFactory = intentFactoryValue;
        eligibilityCheckService = eligibilityCheckServiceValue;
        nabUtil = nabUtilValue;
    }

    /**
     * Returns false when the old flow is disabled or the auth type is CID. Otherwise it returns
     * true unless a stored record has a non-empty tier outside 1 and 2. For example, tier "2"
     * gives true, "3" gives false, and a missing record or empty tier gives true.
     */
    public boolean shouldCheckEligibilityOldFlow() {
        // Eligible by default when the flow is enabled and no stored tier says otherwise
        boolean isVzsEligble = true;
        if (nabUtil.isVzselectsOldFlowEnabled()
                && !apiConfigManager.isCidAuthType()) {
            AccountEligibility accountEligibility = jsonStore.getObject("account_eligibility",
                    AccountEligibility.class);

            if (accountEligibility != null && !TextUtils.isEmpty(accountEligibility.getTier())) {
                // The tier must be a decimal integer string; otherwise parseInt throws
                // NumberFormatException to the caller.
                int tierId = Integer.parseInt(accountEligibility.getTier());
                isVzsEligble = ((1 == tierId)
                        || (2 == tierId));

            }
        } else {
            isVzsEligble = false;
        }
       return isVzsEligble;
    }

    /**
     * Overwrites the stored tier with the given number, kept as a string, and writes the record
     * back. When no record is stored, nothing is created and the call does nothing.
     */
    public void updateEligibilityStatus(int whichAccount) {
        AccountEligibility accountEligibility = jsonStore.getObject("account_eligibility",
                AccountEligibility.class);
        if (accountEligibility != null) {
            accountEligibility.setTier(String.valueOf(whichAccount));
            jsonStore.putObject("account_eligibility", accountEligibility);
        }
    }

    /**
     * Only the action string differs from initializeVZSelects; the service decides what
     * "register_gcm" does.
     */
    public void registerGCM(Context context) {
         Intent intent = IntentFactory.createIntentForClass(context, EligibilityCheckService.class);
        intent.setAction("register_gcm");
        sendWakefulWork(context, intent);
    }

    public void initializeVZSelects(Context context) {
        Intent intent = IntentFactory.createIntentForClass(context, EligibilityCheckService.class);
        intent.setAction("initialize");
        sendWakefulWork(context, intent);
    }

    /**
     * A userDecision of -1 means there is no decision, so the "action_to_do" and "user_decision"
     * extras are left out. reg true marks a new user; false adds no extra at all rather than a
     * false flag.
     */
    public void checkEligibility(Context context, boolean reg, int userDecision) {
        Intent intent = IntentFactory.createIntentForClass(context, EligibilityCheckService.class);

        intent.setAction("check_eligibility");

        if (reg) {
            intent.putExtra("vz_selects_new_user", true);
        }

        if (-1 != userDecision) {
            intent.putExtra("action_to_do", "user_decision");
            intent.putExtra("user_decision", userDecision);
        }
        sendWakefulWork(context, intent);
    }

    /**
     * Every intent built in this class reaches the service through this call or a direct call to
     * the same service method.
     */
    public void sendWakefulWork(Context context, Intent intent) {
        eligibilityCheckService.sendWakefulWork(context, intent);
    }

    public void cancelVZSelectHuxNotification() {
        // The intent carries only the notification id for the service to cancel; it names no
        // target class.
        Intent i = IntentFactory.createIntent();
        i.putExtra("notifid", 46508);
        eligibilityCheckService.cancelNotification(i);
    }

    /**
     * Resets the stored tier to 1 before dispatching, so shouldCheckEligibilityOldFlow reports
     * eligible while the service runs the check with no user decision.
     */
    public void checkEligibilityForNotification(Context context) {
        updateEligibilityStatus(1);
        checkEligibility(context, false, -1);
    }

    /**
     * Unlike checkEligibility, this always sends the decision and new-user extras, even when the
     * decision is -1 or the flag is false. updateFlags resets the tier to 1 before the intent is
     * sent.
     */
    public void checkExpiredAndUpdateAccount(Context context, final int userDecision, final boolean isVzSelectsNewUser, final boolean updateFlags) {
            final Intent intent = IntentFactory.createIntentForClass(context, EligibilityCheckService.class);
            if (updateFlags) {
                updateEligibilityStatus(1);
            }
            intent.setAction("check_expired");
            intent.putExtra("action_to_do", "user_decision");
            intent.putExtra("user_decision", userDecision);
            intent.putExtra("vz_selects_new_user", isVzSelectsNewUser);
            eligibilityCheckService.sendWakefulWork(context, intent);
    }

}
