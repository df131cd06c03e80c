/*
 * Turns error codes and a few fixed situations into dialogs on one host Activity, and records most
 * of them as analytics events. showErrorDialog(NabException) maps each code to a title and message
 * resource, then hands them to one of several constructErrorMessage variants. Those variants
 * differ in whether the code is appended, whether analytics is tracked, whether the dialog can be
 * cancelled, and what the positive button does. One code builds a custom-layout dialog whose
 * buttons dismiss the dialog stored in spgErrorDialog and may start a phone call after a runtime
 * permission check. Every dialog is bound to the activity given at construction, and most show()
 * calls catch BadTokenException and log it.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager.BadTokenException;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.customViews.FontButtonView;
import com.bridato.syncdrive.android.ui.customViews.FontTextView;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

@AutoFactory
public class ErrorDisplayer {

    private final DialogFactory mDialogFactory;

    /**
     * Host for every dialog, string lookup, layout inflation, finish() call and permission
     * request. Only the NabException overload of showErrorDialog checks it for null or finishing
     * before use.
     */
    Activity activity;

    /**
     * Set only by the eight-argument constructor and read only by code 4602, as a format argument;
     * it stays null with the seven-argument constructor.
     */
    private String currentPlan;

    /**
     * Receives (title, message) pairs from three of the four constructErrorMessage overloads; the
     * boolean overload and the other dialog methods track nothing.
     */
    final Analytics clientAnalytics;

    private final Log log;

    AlertDialogBuilderFactory alertDialogBuilderFactory;

    ApiConfigManager apiConfigManager;

    NabUtil nabUtil;

    Builder errorDailogBuilder;

    /**
     * Button listeners read this field when clicked, not when attached, so they dismiss whichever
     * SPG dialog was created last.
     */
    AlertDialog spgErrorDialog;

    /**
     * Stores the collaborators and prepares the reusable builder used by showErrorDialog(String).
     */
    public ErrorDisplayer(@Provided DialogFactory dialogFactory,
                          @Provided Analytics clientAnalytics,
                          @Provided Log log,
                          Activity activity,
                          @Provided AlertDialogBuilderFactory alertDialogBuilderFactory,
                          @Provided ApiConfigManager apiConfigManager,
                          @Provided NabUtil nabUtil) {
        mDialogFactory = dialogFactory;
        this.activity = activity;
        this.clientAnalytics = clientAnalytics;
        this.log = log;
        this.alertDialogBuilderFactory = alertDialogBuilderFactory;
        this.apiConfigManager = apiConfigManager;
        this.nabUtil = nabUtil;

        // The builder is created once and reused by every call to showErrorDialog(String). Each
        // show() builds a new dialog, with non-cancelable and the key listener
        // applied every time. Message and button are overwritten per call.
        errorDailogBuilder = new AlertDialog.Builder(activity);
        errorDailogBuilder.setCancelable(false);
        errorDailogBuilder.setOnKeyListener(new DialogsKeyListener());
    }

    /**
     * Delegates all shared setup to the seven-argument constructor, then records the plan name
     * used only by code 4602.
     */
    public ErrorDisplayer(@Provided DialogFactory dialogFactory,
                          @Provided Analytics clientAnalytics,
                          @Provided Log log,
                          @Provided NabUtil nabUtil,
                          Activity activity,
                          String currentPlan, @Provided AlertDialogBuilderFactory alertDialogBuilderFactory, @Provided ApiConfigManager apiConfigManager) {
        this(dialogFactory, clientAnalytics, log, activity, alertDialogBuilderFactory, apiConfigManager, nabUtil);
        this.currentPlan=currentPlan;
    }

    /**
     * Each call replaces the message and positive listener on the shared builder, and show() then
     * creates a fresh dialog whose button only dismisses it. No title is ever set on this builder,
     * and there is no null or finishing check on the activity here.
     */
    public void showErrorDialog(String message){

        errorDailogBuilder.setMessage(message);
        errorDailogBuilder.setPositiveButton(R.string.jY, new OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        errorDailogBuilder.show();

    }

    /**
     * Maps error.getErrorCode() to a title and message resource. Cases that break all reach the
     * shared tail, which appends " (code:N)", tracks analytics and sets no positive listener.
     * Cases that return use another variant for their own button behaviour or layout. Any code
     * without a case uses the default pair. Example: code 8 takes the jf title and
     * error_server_busy message, shown as "<message> (code:8)".
     */
    public void showErrorDialog(NabException error) {

        // Checked before any resource lookup, so nothing is shown or tracked for a missing or
        // finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Every case assigns both before they are used, except 4600, which passes its strings
        // straight to the SPG dialog and returns.
        String title = null;
        String message = null;
        switch (error.getErrorCode()) {

        case 1:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.w);
            break;

        case 2:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.E);
            break;

        case 3:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.u);
            break;

        case 4:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.O);
            // Makes the same call the shared tail would make, so the early return changes nothing
            // but skips the break.
            constructErrorMessage(title, message, MessageType.WARNING, error.getErrorCode());
            return;

        case 5:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.error_server_unreachable);
            // The button finishes the host activity. This variant also makes the dialog
            // non-cancelable, so Back and outside touches cannot close it without that finish.
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            };
            constructErrorMessage(title, message, MessageType.WARNING, error.getErrorCode(), listener);
            return;

        case 6:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.error_sign_in_not_verified);
            break;

        case 7:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.h);
            break;

        case 8:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.error_server_busy);
            break;

        case 9:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.error_security_check_failed);
            break;

        case 10:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.j);
            break;

        case 11:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.N);
            break;

        // Codes 13 and 14 share one title and message pair; the other stacked labels in this
        // switch work the same way.
        case 13:
        case 14:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.P);
            break;

        case 15:
            title = activity.getString(R.string.iy);
            message = activity.getString(R.string.z);
            break;

        case 16:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.a);
            break;

        case 19:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.R);
            break;

        case 20:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.m);
            break;

        case 21:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.b);
            break;

        case 22:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.error_service_connection_failed);
            break;

        case 23:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.error_operation_not_allowed);
            break;

        case 24:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.C);
            break;

        case 25:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.L);
            break;

        case 29:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.error_server_unavailable);
            break;

        case 31:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.error_server_refused);
            break;

        case 30:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.i);
            break;

        // These seven codes, 401 and 403 among them, all get the jf title and the same account
        // message.
        case 10007:
        case 27:
        case 401:
        case 403:
        case 4086:
        case 4177:
        case 4178:
            title = activity.getString(R.string.jf);
            // R.string.s is the permission request's title in the one resource table (model's R)
            message = activity.getString(R.string.error_account_not_accepted);
            break;
            
         case 32:
				title = activity.getString(R.string.jh);
	            message = activity.getString(R.string.K);
	            break;

        case 33:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.n);
            // This three-argument variant shows no code suffix, tracks analytics, and the button
            // finishes the activity; the dialog stays cancelable.
            constructErrorMessage(title, message, MessageType.WARNING);
            return;
            
        case 36:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.T);
            break;

        case 38:
            title = activity.getString(R.string.rU);
            message = activity.getString(R.string.fp);
            // Same finishing variant as code 33, with the rU title.
            constructErrorMessage(title, message, MessageType.WARNING);
            return;

        case 40:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.I);
            break;

        case 41:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.J);
            break;

        case 42:
            title = activity.getString(R.string.V);
            message = activity.getString(R.string.U);
            break;

        case 46:
            message = activity.getString(R.string.N);
			// The message starts as the generic N text. When the error carries text, it becomes
			// R.string.aS formatted with ce if that text equals "business" ignoring case,
			// otherwise lF. Examples: "Business" gives ce, "home" gives lF, and null keeps N
			// unformatted.
			if (error.getErrorMessage() != null) {
				if (error.getErrorMessage().equalsIgnoreCase("business")) {
					message = activity.getString(R.string.aS,
							activity.getResources().getString(R.string.ce));
				} else {
					message = activity.getString(R.string.aS,
							activity.getResources().getString(R.string.lF));
				}
			}
            title = activity.getString(R.string.aJ);
            constructErrorMessage(title, message, MessageType.WARNING);
            return;

        case 47:
            title = activity.getString(R.string.fd);
            message = activity.getString(R.string.iA);
            // Passing true makes the button call onBackPressed instead of finish(). This variant
            // is non-cancelable and tracks no analytics; codes 52, 49, 50 and 51 use it too.
            constructErrorMessage(title, message, MessageType.ERROR, true);
            return;
            
        case 52:
            title = activity.getString(R.string.rU);
            message = activity.getString(R.string.ia);
            constructErrorMessage(title, message, MessageType.ERROR, true);
            return;
            
        case 49:
        case 50:
            title = activity.getString(R.string.fd);
            message = activity.getString(R.string.mn);
            constructErrorMessage(title, message, MessageType.ERROR, true);
            return;

        case 51:
            title = activity.getString(R.string.fd);
            message = activity.getString(R.string.hP);
            constructErrorMessage(title, message, MessageType.ERROR, true);
            return;
            
        case 53:
            title = activity.getString(R.string.fd);
            message = activity.getString(R.string.mo);
            // Only code 53 reaches this variant, which sends the user to the store and closes the
            // activity.
            constructErrorMessageForSamlSSl(title, message, MessageType.ERROR);
            return;

        case 500:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.N);
            break;

        case 350:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.x);
            break;

        case 351:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.y);
            break;

        case 352:
        case 353:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.S);
            break;

        case 404:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.c);
            break;

        case 416:
            title = activity.getString(R.string.oY);
            message = activity.getString(R.string.oX);
            break;

        case 417:
            title = activity.getString(R.string.pi);
            message = activity.getString(R.string.ph);
            break;

        case  3004:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.v);
            break;

        case 3006:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.f);
            break;

        case 3001:
        case 3002:
        case 3003:
            title = activity.getString(R.string.jf);
            String messageFromServer = activity.getString(R.string.v);
            // Text from the error replaces the default v message whenever it is non-null; codes
            // 3001 to 3003 share this.
            if (error.getErrorMessage() != null) {
				messageFromServer = error.getErrorMessage();
			}
            message = messageFromServer;
            break;

        case 4010:
        case 4052:
        case 4053:
        case 4061:
        case 4065:
        case 4090:
        case 4092:
        case 4096:
        case 4098:
        case 4105:
        case 4135:
        case 4148:
        case 4154:
        case 4158:
        case 4168:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.q);
            break;

        case 422:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.W);
            break;

        case 425:
            title = activity.getString(R.string.oW);
            message = activity.getString(R.string.oV);
            break;

        case 433:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.A);
            break;

        case 434:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.B);
            break;

        case 4509:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.t);
            break;

        case 4542:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.e);
            break;

        case 4543:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.o);
            break;

        case 4544:
        case 4545:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.d);
            break;

        case 4546:
            title = activity.getString(R.string.aa);
            message = activity.getString(R.string.ab);
            constructErrorMessage(title, message, MessageType.WARNING);
            return;

        case 4547:
        case 10050:
            title = activity.getString(R.string.ae);
            message = activity.getString(R.string.ad);
            // Passing false makes the button call finish() instead of back-pressing; codes 4547
            // and 10050 share this.
            constructErrorMessage(title, message, MessageType.WARNING, false);
            return;
            
        case 4549:
        case 4550:
            title = activity.getString(R.string.qg);
            message = activity.getString(R.string.eO);
            break;

        case 4551:
        case 10051:
            title = activity.getString(R.string.iT);
            message = activity.getString(R.string.ac);
            constructErrorMessage(title, message, MessageType.WARNING);
            return;
        case 4600:
            // The flag picks both the message and the relaunch button label (pd with jY, or pb
            // with jH). When it is true, setViews also hides the call button.
            boolean isBilingAccessible = apiConfigManager.isResourceFlagJ();
            if (isBilingAccessible) {
                constructErrorMessageForSPGUnrecoverable(activity.getString(R.string.pe), activity.getString(R.string.pd),
                activity.getString(R.string.jY), isBilingAccessible);
            } else {
                constructErrorMessageForSPGUnrecoverable(activity.getString(R.string.pe), activity.getString(R.string.pb),
                        activity.getString(R.string.jH), isBilingAccessible);
            }
            return;

        case 4601:
            title = activity.getString(R.string.pg);
            message = activity.getString(R.string.pf);
            break;

        case 4602:
            title = activity.getString(R.string.pa);
            // The plan passed to the eight-argument constructor fills the format argument of oZ.
            message = activity.getString(R.string.oZ, currentPlan);
            break;

        case 10001:
        case 10026:
            title = activity.getString(R.string.mm);
            message = activity.getString(R.string.ml);

            break;

        case 10009:
            title = activity.getString(R.string.mg);
            message = activity.getString(R.string.mf);
            break;

        case 10025:
            title = activity.getString(R.string.mk);
            message = activity.getString(R.string.mj);
            break;

        case 10024:
            title = activity.getString(R.string.mi);
            message = activity.getString(R.string.mh);
            break;

        case 4005:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.nH);
            break;

        case 4019:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.k);
            break;

        case 4001:
        case 4002:
        case 4003:
        case 4004:
            title = activity.getString(R.string.jf);
            message = activity.getString(R.string.l);
            break;

        case 7800:
        case 7801:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.ia);
            break;

        case 7802:
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.ib);
            break;

        // fall back to default error message
        default:
            // Unlisted codes such as 12 land here and are still shown with their number, for
            // example "<N text> (code:12)".
            title = activity.getString(R.string.jh);
            message = activity.getString(R.string.N);
            break;
        }

        // Shared tail for every case that breaks: a WARNING dialog with the code appended and an
        // analytics event.
        constructErrorMessage(title, message, MessageType.WARNING, error.getErrorCode());
    }


    /**
     * Non-cancelable, no code suffix and no analytics. The positive button passes R.string.tA to
     * nabUtil.launchPlaystore, then ends the activity with a canceled result.
     */
    private void constructErrorMessageForSamlSSl(String title, String message, MessageType type) {
        DialogDetails dialogDetails = new DialogDetails(activity, type, title, message, activity.getString(R.string.jY), null, null, null);
        dialogDetails.setPositiveListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nabUtil.launchPlaystore(activity.getString(R.string.tA), activity);
                Intent intent = new Intent();
                // setResult must come before finish() to be delivered, so the caller sees
                // RESULT_CANCELED with back_key_action set to 1.
                intent.putExtra("back_key_action", 1);
                activity.setResult(Activity.RESULT_CANCELED, intent);
                activity.finish();
            }
        });
        CustomAlertDialog customAlertDialog = DialogFactory.createAlertDialog(dialogDetails);
        customAlertDialog.setOwnerActivity(activity);
        customAlertDialog.setCancelable(false);
        customAlertDialog.setCanceledOnTouchOutside(false);
        try {
            customAlertDialog.show();
        } catch (BadTokenException e) {
            log.verboseWithThrowable(ErrorDisplayer.class.getName(), "Activity is not there ", e);
        } 

    }

    /**
     * Sets no positive listener and leaves cancelability at the dialog's default. Analytics gets
     * the message without the suffix; example: "Server busy" with code 8 is tracked as "Server
     * busy" but shown as "Server busy (code:8)".
     */
    private void constructErrorMessage(String title, String message, MessageType type, int errorCode) {
        clientAnalytics.trackEvent(title, message);
        DialogDetails dialogDetails = new DialogDetails(activity, type, title, message + " (code:" + errorCode + ")",
                activity.getString(R.string.jY), null, null, null);
        CustomAlertDialog customAlertDialog = DialogFactory.createAlertDialog(dialogDetails);
        customAlertDialog.setOwnerActivity(activity);
        try {
            customAlertDialog.show();
        } catch (BadTokenException e) {
            log.verboseWithThrowable(ErrorDisplayer.class.getName(), "Activity is not there ", e);
        }
    }
    

    /**
     * Same text and tracking as the four-argument form, but runs the caller's listener on the
     * positive button and blocks cancel and outside-touch dismissal. Code 5 uses it to finish the
     * activity.
     */
    protected void constructErrorMessage(String title, String message, MessageType type, int errorCode,
            OnClickListener listener) {
        clientAnalytics.trackEvent(title, message);
        DialogDetails dialogDetails = new DialogDetails(activity, type, title, message + " (code:" + errorCode + ")",
                activity.getString(R.string.jY), null, null, null);
        dialogDetails.setPositiveListener(listener);
        CustomAlertDialog customAlertDialog = DialogFactory.createAlertDialog(dialogDetails);
		customAlertDialog.setOwnerActivity(activity);
		customAlertDialog.setCancelable(false);
		customAlertDialog.setCanceledOnTouchOutside(false);
        try {
            customAlertDialog.show();
        } catch (BadTokenException e) {
            log.verboseWithThrowable(ErrorDisplayer.class.getName(), "Activity is not there ", e);
        }
    }

    /**
     * No code in the text; analytics is tracked and the positive button finishes the host
     * activity.
     */
    protected void constructErrorMessage(String title, String message, MessageType type) {
        clientAnalytics.trackEvent(title, message);
        DialogDetails dialogDetails = new DialogDetails(activity, type, title, message,
                activity.getString(R.string.jY), null, null, null);
        dialogDetails.setPositiveListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        CustomAlertDialog customAlertDialog = DialogFactory.createAlertDialog(dialogDetails);
        customAlertDialog.setOwnerActivity(activity);
        try {
            customAlertDialog.show();
        } catch (BadTokenException e) {
            log.verboseWithThrowable(ErrorDisplayer.class.getName(), "Activity is not there ", e);
        }
    }

    /**
     * Shows the custom dialog for an unrecoverable SPG error.
     *
     * @param title
     * @param message
     * @param mBtntxt
     */
    private void constructErrorMessageForSPGUnrecoverable(String title, String message, String mBtntxt, boolean isBilingAccessible) {
        // Built from style R.style.g and layout ck instead of DialogFactory. setViews attaches the
        // button listeners before spgErrorDialog is assigned, which works because the listeners
        // read the field only when clicked, after show().
        Builder builder = AlertDialogBuilderFactory.createDialogBuilder(activity, R.style.g);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.ck, null);
        builder.setView(dialogView);
        setViews(title, message, mBtntxt, isBilingAccessible, dialogView);
        spgErrorDialog = builder.create();
        spgErrorDialog.show();
    }

    /**
     * The casts require layout ck to define cm and cq as FontTextView, and aE and fF as
     * FontButtonView. The call button always shows pc, and the relaunch button shows mBtntxt.
     */
    private void setViews(String title, String message, String mBtntxt, boolean isBilingAccessible, View dialogView) {
        FontTextView titleTextView = (FontTextView) dialogView.findViewById(R.id.cm);
        titleTextView.setText(title);

        FontTextView messageTextView = (FontTextView) dialogView.findViewById(R.id.cq);
        messageTextView.setText(message);

        FontButtonView callButton = (FontButtonView) dialogView.findViewById(R.id.aE);
        callButton.setText(activity.getString(R.string.pc));

        FontButtonView relaunchButton = (FontButtonView) dialogView.findViewById(R.id.fF);
        relaunchButton.setText(mBtntxt);

        // With the flag true, only the relaunch button stays visible.
        if (isBilingAccessible){
            // hiding call up button
            callButton.setVisibility(View.GONE);
        }
        // Listeners go on both buttons even when the call button is hidden.
        handleButtonClicks(callButton, relaunchButton);
    }
    
    /**
     * Both buttons dismiss the stored dialog first; only the call button goes on to the phone
     * path.
     */
    private void handleButtonClicks(FontButtonView callButton, FontButtonView relaunchButton) {
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spgErrorDialog.dismiss();
                handlePermisssionForCallPhone();

            }
        });

        relaunchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spgErrorDialog.dismiss();
            }
        });
    }

    /**
     * Builds an ACTION_CALL intent for a fixed tel: URI and leaves permission handling to
     * askForPermission.
     */
    protected void handlePermisssionForCallPhone() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:5555550100"));
        askForPermission(intent, Manifest.permission.CALL_PHONE);
    }

    /**
     * When the permission is missing, requests it with request code 10 and returns without
     * starting the intent. The intent is not kept, so any follow-up after the grant belongs to the
     * activity's onRequestPermissionsResult for code 10.
     */
    protected void askForPermission(Intent intent, String permission) {
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            int callPhonePermissionRequestCode = 10;
            ActivityCompat.requestPermissions(activity, new String[]{permission} , callPhonePermissionRequestCode );

        } else {
            // ActivityNotFoundException means no app handles ACTION_CALL; it is logged and the
            // call is dropped.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                log.verboseWithThrowable(ErrorDisplayer.class.getName(), "Activity is not there ", e);
            }
        }
    }

    /**
     * The caller's listener goes into DialogDetails as the positive listener. This is an ERROR
     * dialog with the fd title and ek message and no analytics.
     */
    public void showSncConfigDownloadFailureDialog(OnClickListener listener) {
        CustomAlertDialog customAlertDialog = DialogFactory.createAlertDialog(
                new DialogDetails(activity, DialogDetails.MessageType.ERROR,
                        activity.getString(R.string.fd),
                        activity.getString(R.string.ek),
                        activity.getString(R.string.jY),
                        listener, null, null));
		customAlertDialog.setOwnerActivity(activity);
		try {
			customAlertDialog.show();
		} catch (BadTokenException e) {
            log.verboseWithThrowable(ErrorDisplayer.class.getName(), "Activity is not there ", e);
		}
    }

    /**
     * Same shape as the config-download dialog, with qQ and qP texts and the caller's listener on
     * the positive button.
     */
    public void showSelectErrorDialog(OnClickListener listener) {
        CustomAlertDialog customAlertDialog = DialogFactory.createAlertDialog(
                new DialogDetails(activity, DialogDetails.MessageType.ERROR,
                        activity.getString(R.string.qQ),
                        activity.getString(R.string.qP),
                        activity.getString(R.string.jY),
                        listener, null, null));
		customAlertDialog.setOwnerActivity(activity);
		try {
			customAlertDialog.show();
		} catch (BadTokenException e) {
            log.verboseWithThrowable(ErrorDisplayer.class.getName(), "Activity is not there ", e);
		}
    }

	/**
	 * Public, so callers can pick back-press or finish themselves. Unlike the other overloads it
	 * tracks no analytics, and it blocks cancel and outside-touch dismissal.
	 */
	public void constructErrorMessage(String title, String message, MessageType type, final boolean useBackPressed) {
		DialogDetails dialogDetails = new DialogDetails(activity, type, title, message,
				activity.getString(R.string.jY), null, null, null);
		dialogDetails.setPositiveListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (useBackPressed) {
                    activity.onBackPressed();
                } else {
                    activity.finish();
                }
            }
        });
		CustomAlertDialog customAlertDialog = DialogFactory.createAlertDialog(dialogDetails);
		customAlertDialog.setOwnerActivity(activity);
		customAlertDialog.setCancelable(false);
		customAlertDialog.setCanceledOnTouchOutside(false);
		try {
			customAlertDialog.show();
		} catch (BadTokenException e) {
            log.verboseWithThrowable(ErrorDisplayer.class.getName(), "Activity is not there ", e);
		}

	}

    /**
     * Same shape as the other listener-taking dialogs, but INFORMATION type, with qX and qW texts.
     */
    public void showSelectNoContentBackupDialog(OnClickListener listener) {
        CustomAlertDialog customAlertDialog = DialogFactory.createAlertDialog(
                new DialogDetails(activity, DialogDetails.MessageType.INFORMATION,
                        activity.getString(R.string.qX),
                        activity.getString(R.string.qW),
                        activity.getString(R.string.jY),
                        listener, null, null));
        customAlertDialog.setOwnerActivity(activity);
        try {
            customAlertDialog.show();
        } catch (BadTokenException e) {
            log.verboseWithThrowable(ErrorDisplayer.class.getName(), "Activity is not there ", e);
        }
    }
}
