/*
 * Decides when to ask the user for an app rating and runs the dialog flow that follows.
 * showRatingFlowIfConditionsMet evaluates a configurable expression over the current params and,
 * if it passes and the stored screen state allows, shows the initial prompt. That prompt leads to
 * the store, the feedback dialog or a final refusal. Every dialog goes through showDialog, which
 * sets inRatingFlow, and each handled exit clears it again, so the flag blocks a second prompt
 * while one is open. Outcomes are saved through configManager as a screen state and a rated mark.
 */
package com.bridato.syncdrive.android.ui.appenrich;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.appenrich.GlobalInfo;
import com.bridato.syncdrive.android.model.appenrich.config.Config;
import com.bridato.syncdrive.android.model.appenrich.config.ConfigManager;
import com.udojava.evalex.Expression;
import com.bridato.syncdrive.android.model.appenrich.param.ParamsManager;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.appenrich.provider.GooglePlayStoreRatingProvider;
import com.bridato.syncdrive.android.ui.appenrich.view.FeedbackDialog;
import com.bridato.syncdrive.android.ui.appenrich.view.InitialPromptDialog;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RatingManager {
    private final GlobalInfo globalInfo;
    private final ConfigManager configManager;
    private final ParamsManager paramsManager;
    private final Appenrich appenrich;
    private final Log log;
    private final Analytics analytics;
    private final PackageNameHelper packageNameHelper;

    /**
     * True while a rating dialog is showing: showDialog sets it and the dismiss and cancel
     * handlers clear it.
     */
    private boolean inRatingFlow;

    @Inject
    public RatingManager(GlobalInfo globalInfo, ConfigManager configManager, ParamsManager paramsManager, Appenrich appenrich, Log log, Analytics analytics, PackageNameHelper packageNameHelper) {
        this.globalInfo = globalInfo;
        this.configManager = configManager;
        this.paramsManager = paramsManager;
        this.appenrich = appenrich;
        this.log = log;
        this.analytics = analytics;
        this.packageNameHelper = packageNameHelper;
    }

    /**
     * Returns true only when the user has not rated, a rating logic expression exists, and it
     * evaluates to a non-zero number. Any exception during evaluation yields false.
     */
    private boolean conditionsMet() {
        try {
            boolean hasRated = configManager.getConfig().hasRated();
            log.verboseFormat("AppEnrich.RatingManager", "doConditionsMeet: hasRated = " + hasRated);

            if (hasRated) {
                log.debug("AppEnrich.RatingManager", "### ==>> User has already rated!");
                return false;
            }

            String logic = configManager.getConfig().getRatingLogic();
            log.debug("AppEnrich.RatingManager", "Rating logic evaluation: expression = " + logic);

            if (logic == null) {
                log.warn("AppEnrich.RatingManager", "### ==>> No Rating Logic Defined **** ");
                return false;
            }

            Expression expression;
            boolean result;

            // The params are named like total[ALL] and sum[EVENT]: brackets are part of a name.
            expression = new Expression(logic).setVariableCharacters("_[]");
            // Each param becomes a variable of the same name. For example, the logic total[ALL] >
            // 5 with total[ALL] = 7 evaluates to 1, which counts as true.
            for (Map.Entry<String, String> entry : paramsManager.getParams().entrySet()) {
                expression.setVariable(entry.getKey(), entry.getValue());

                log.verboseFormat("AppEnrich.RatingManager", "Param: " + entry.getKey() + " = " + entry.getValue());
            }
            log.verboseFormat("AppEnrich.RatingManager", "RPN: " + expression.toRPN());


            // compareTo ignores scale, so a result such as 0.00 counts as zero, which equals would
            // not.
            result = expression.eval().compareTo(new BigDecimal(0)) != 0;
            log.debug("AppEnrich.RatingManager", "Rating logic evaluation: result = " + result);

            // The flag is set to the result of each successful evaluation, whether true or false.
            configManager.getConfig().setDontIncrementEventScores(result);

            return result;
        } catch (Exception e) {
            log.verboseWithThrowable("AppEnrich.RatingManager", "Error in evaluating rating logic.", e);
            return false;
        }
    }

    /**
     * Returns a new provider on each call. The prompt handlers call it once to open the store and
     * again for the fallback message.
     */
    public static RatingProvider getRatingProvider() {
        return new GooglePlayStoreRatingProvider();
    }

    public final void showInitialPrompt(final Activity activity) {
        final Dialog initialPromptDialog;

        initialPromptDialog = new InitialPromptDialog(activity, log, analytics);
        // Cancelling only clears inRatingFlow and leaves the screen state and rated mark
        // unchanged.
        initialPromptDialog.setCancelable(true);
        initialPromptDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                inRatingFlow = false;
            }
        });

        ((InitialPromptDialog) initialPromptDialog).setListener(new InitialPromptDialog.OnChoiceMadeListener() {
            @Override
            public void onRateFiveStars() {
                setRatingScreenState(Config.RatingScreenState.RATED);
                initialPromptDialog.dismiss();
                inRatingFlow = false;

                try {
                    // The map carries the package name under the key package. The anonymous
                    // HashMap subclass declares serialVersionUID because HashMap is Serializable.
                    getRatingProvider().openRatingStore(activity, new HashMap<String, String>() {
                        private static final long serialVersionUID = -694675257796646910L;

                        {
                            put("package", globalInfo.getPackageName());
                        }
                    });

                    // Reached only if openRatingStore returns normally, so markRated is skipped
                    // when either exception below is thrown, even though the screen state is
                    // already RATED.
                    configManager.markRated(true);

                } catch (IllegalArgumentException eUri) {

                    // An IllegalArgumentException from the provider shows the provider's own
                    // fallback text, while a missing activity shows a string resource instead.
                    String errorOpeningAppMessage = getRatingProvider().getFallbackMessage(activity);

                    showErrorDialog(errorOpeningAppMessage);

                } catch (ActivityNotFoundException eActivity) {

                    String errorOpeningAppMessage = activity.getString(R.string.aF);

                    showErrorDialog(errorOpeningAppMessage);
                }
            }

            @Override
            public void onRemindLater() {
                log.verboseFormat("AppEnrich.RatingManager", "onFeedback - User selected send feedback");

                setRatingScreenState(Config.RatingScreenState.NONE);
                initialPromptDialog.dismiss();
                // inRatingFlow is cleared before showFeedbackDialog, whose showDialog sets it back
                // to true. Clearing it afterwards would leave the feedback dialog unguarded.
                inRatingFlow = false;

                showFeedbackDialog(activity);
            }

            @Override
            public void onNoThanks() {
                log.verboseFormat("AppEnrich.RatingManager", "onNo - User selected not to rate - never ask again");

                setRatingScreenState(Config.RatingScreenState.CANCEL);
                // Declining stores both the CANCEL state and the rated mark, and CANCEL is not a
                // state the switch in showRatingFlowIfConditionsMet acts on.
                configManager.markRated(true);
                initialPromptDialog.dismiss();
                inRatingFlow = false;
            }

            private void showErrorDialog(String errorOpeningAppMessage) {
                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle(activity.getString(R.string.aE));
                dialog.setMessage(errorOpeningAppMessage);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.aD), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        inRatingFlow = false;
                    }
                });

                // showDialog sets inRatingFlow again after the prompt handler cleared it, so the
                // flow stays blocked until this button is pressed.
                showDialog(dialog);
            }
        });

        showDialog(initialPromptDialog);
    }

    public final void showFeedbackDialog(final Activity activity) {
        final Dialog feedbackDialog;

        feedbackDialog = new FeedbackDialog(activity, log);

        ((FeedbackDialog) feedbackDialog).setListener(new FeedbackDialog.OnChoiceMadeListener() {
            @Override
            public void onFeedbackSent(String message) {
                log.verboseFormat("AppEnrich.RatingManager", "FeedbackDialog: onSend: message = " + message);

                setRatingScreenState(Config.RatingScreenState.NONE);
                feedbackDialog.dismiss();
                inRatingFlow = false;

                // Blank or null messages are not uploaded, yet the user is still marked rated
                // below.
                if (message != null && !message.trim().isEmpty()) {
                    StringBuilder buff = new StringBuilder();
                    buff.append("|");
                    buff.append(packageNameHelper.getPackageName());
                    buff.append("| ");
                    // For package com.example and message Nice, the upload text is |com.example|
                    // Nice.
                    buff.append(message);

                    appenrich.uploadRatingFeedback(buff.toString());
                }

                configManager.markRated(true);
            }

            @Override
            public void onCancel() {
                setRatingScreenState(Config.RatingScreenState.NONE);

                log.verboseFormat("AppEnrich.RatingManager", "FeedbackDialog: onCancel");

                feedbackDialog.dismiss();
                inRatingFlow = false;
                // Cancelling feedback returns to the initial prompt rather than ending the flow.
                showInitialPrompt(activity);
            }
        });

        // setCancelable(false) stops back-press dismissal, leaving the dialog's own choices to
        // close it.
        feedbackDialog.setCancelable(false);
        showDialog(feedbackDialog);
    }

    private Config.RatingScreenState getRatingScreenState() {
        return configManager.getConfig().getRatingScreenState();
    }

    public final void setRatingScreenState(Config.RatingScreenState state) {
        configManager.setRatingScreenState(state);
    }

    private void showDialog(Dialog dialog) {
        dialog.show();
        // Every dialog in the flow is shown through here, which keeps inRatingFlow in step with
        // the open dialogs.
        inRatingFlow = true;
    }

    /**
     * Checks whether the rating conditions are met and, if so, shows the initial prompt
     * unless the user is already in the rating flow.
     */
    public final void showRatingFlowIfConditionsMet(Activity activity) {
        Config.RatingScreenState ratingScreenState;

        // conditionsMet runs before the inRatingFlow check, so it writes the event score flag even
        // when a prompt is already open.
        final boolean conditionsMeet = conditionsMet();
        log.verboseFormat("AppEnrich.RatingManager", "showRatingFlowIfConditionsAreMet: " +
                "conditionsMeet: " + conditionsMeet);

        if (conditionsMeet) {
            ratingScreenState = getRatingScreenState();
            log.verboseFormat("AppEnrich.RatingManager", "RatingManager: show: ratingScreenState = " +
                    ratingScreenState);

            if (inRatingFlow) {
                log.verboseFormat("AppEnrich.RatingManager", "RatingManager: show: userInFlow true, " +
                        "User is already in flow!");
                return;
            }


            // Only NONE and NOW_OR_LATER open the prompt; RATED, CANCEL and any other state do
            // nothing.
            switch (getRatingScreenState()) {
                case NONE:
                case NOW_OR_LATER:
                    showInitialPrompt(activity);
                    break;
                default:
                    break;
            }
        }
    }
}
