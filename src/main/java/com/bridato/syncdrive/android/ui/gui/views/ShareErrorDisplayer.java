/*
 * Turns a ModelException into a modal warning dialog. showError matches the exception's code
 * against known codes and picks a title and message string resource for it. It then hands them to
 * showDialog, which appends the code to the message, sends an analytics event and shows a dialog
 * owned by the activity. Nothing is shown once the activity is gone or finishing.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.DialogsKeyListener;
import com.minonia.android.analytics.Analytics;

public class ShareErrorDisplayer {

    /**
     * Supplies the localized strings, the dialog context and the dialog's owner; showError checks
     * it for null before any use.
     */
    private Activity activity;

    private final DialogFactory dialogFactory;

    private final Analytics analytics;

    AlertDialog.Builder builder;

    /**
     * The builder is set up here as non-cancelable, with DialogsKeyListener as its key listener.
     */
    public ShareErrorDisplayer(Analytics analytics, DialogFactory dialogFactory, Activity activity) {
        this.dialogFactory = dialogFactory;
        this.activity = activity;
        builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogsKeyListener());
        this.analytics = analytics;
    }

    /**
     * Returns without showing anything when there is no activity or it is finishing, so no dialog
     * is attached to a window that is being torn down.
     */
    public final void showError(ModelException me) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A String switch compares with equals(), so the code must match exactly. A null code
        // would throw NullPointerException here. Every branch passes MessageType.WARNING and the
        // raw code on to showDialog.
        switch(me.getCode()) {
            case "4031001": {
                String title = activity.getString(R.string.nS);
                String message = activity.getString(R.string.nW);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }

            case "4003003": {
                String title = activity.getString(R.string.lw);
                String message = activity.getString(R.string.lx);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }

            case "4003005": {
                String title = activity.getString(R.string.lG);
                String message = activity.getString(R.string.lH);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }

            case "err_io": {
                String title = activity.getString(R.string.nS);
                String message = activity.getString(R.string.nV);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }

            case "4031004": {
                String title = activity.getString(R.string.nS);
                String message = activity.getString(R.string.nU);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }

            case "4031005":
                showDialog(activity.getString(R.string.nS), activity.getString(R.string.nZ),
                        MessageType.WARNING, me.getCode());
                break;

            case "4031003": {
                String title = activity.getString(R.string.nS);
                String message = activity.getString(R.string.nX);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }

            case "4003022": {
                String title = activity.getString(R.string.nS);
                String message = activity.getString(R.string.nR);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }

            case "4009000": {
                String title = activity.getString(R.string.nS);
                String message = activity.getString(R.string.nT);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }

            case "4031002": {
                String title = activity.getString(R.string.nS);
                String message = activity.getString(R.string.oc);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }

            // These six service codes share one message, with the same common title most branches
            // use.
            case "5031000":
            case "5031001":
            case "5031002":
            case "5031003":
            case "5039000":
            case "5039001": {
                String title = activity.getString(R.string.nS);
                String message = activity.getString(R.string.nY);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }
            // Any code not listed above, including an empty one, gets the generic message, so
            // every non-null code produces a dialog.
            default: {
                String title = activity.getString(R.string.nS);
                String message = activity.getString(R.string.ob);
                showDialog(title, message, MessageType.WARNING, me.getCode());
                break;
            }
        }
    }

    /**
     * Builds the dialog from the title, the message with the code appended, and the R.string.jY
     * label for the only button given; the other three button or listener slots are null. For
     * example, code "4003003" yields a message ending in " (code:4003003)". The analytics event
     * receives the message without that suffix.
     */
    private void showDialog(String title, String message, MessageType type, String errorCode) {
        DialogDetails details = new DialogDetails(activity, type, title, message + " (code:" + errorCode + ")", activity.getString(R.string.jY), null, null, null);
        analytics.trackEvent(title, message);
        // Creates the dialog through the static factory method, then sets the activity as its
        // owner before showing it.
        CustomAlertDialog dialog = DialogFactory.createAlertDialog(details);
        dialog.setOwnerActivity(activity);
        try {
            // The activity's window token can become invalid between the finishing check and this
            // call; show() then throws BadTokenException, which is logged, and the dialog is
            // dropped.
            dialog.show();
        } catch (WindowManager.BadTokenException bte) {
            Log.e(ShareErrorDisplayer.class.getName(), "Activity is not there ", bte);
        }
    }

}
