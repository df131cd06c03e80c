/*
 * Builds and shows the app's dialogs. These are alert dialogs filled from a DialogDetails or from
 * plain strings and resource ids, spinner progress dialogs, a bare transparent progress dialog
 * when no message is given, and support-library dialog fragments. showDialog and dismissDialog
 * post their work to the activity's UI thread and act only while the dialog's owner activity
 * exists and is not finishing. As an injected singleton it also holds one pending delayed dismiss.
 * setDelayedDismiss records a dialog, a weakly held activity and an optional toast message; a
 * later clearDelayedDialog dismisses that dialog, may show the toast, and wipes the record.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cast.dialog.OneTimeCastUserInfoDialogFragment;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DialogFactory {

    /**
     * Receives verbose traces from the show, dismiss and delayed-clear paths.
     */
    private final Log mLog;

    /**
     * Makes the optional toast shown by clearDelayedDialog.
     */
    private final ToastFactory mToastFactory;

    /**
     * There is one pending record for the whole app because this class is a singleton, so a second
     * setDelayedDismiss overwrites the first without dismissing it.
     */
    private Dialog mDelayedDismissDialog;

    /**
     * Held weakly so the pending record does not keep an activity alive. If that activity has been
     * collected, clearDelayedDialog skips the dismiss and the toast and only logs.
     */
    private WeakReference<Activity> mDelayedDismissActivityRef;

    private String mDelayedToastMsg;

    /**
     * -1 means no resource message. clearDelayedDialog uses the id only when it is positive and
     * the string message is empty.
     */
    private int mDelayedToastMsgResId = -1;

    @Inject
    public DialogFactory(Log log, ToastFactory toastFactory) {
        this.mLog = log;
        this.mToastFactory = toastFactory;
    }

    /**
     * Create the default message alert dialog
     * @return CustomAlertDialog
     */
    public static CustomAlertDialog createAlertDialog(DialogDetails details) {
        // Every field of details is copied, including null texts and listeners for buttons the
        // caller did not configure; how a null text is rendered is up to CustomAlertDialog.
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(details.getActivity());
        // getTitle throws for a SUCCESS details object with no explicit title, so the build fails
        // here before anything is returned.
        customAlertDialog.setTitle(details.getTitle());
        customAlertDialog.setMessage(details.getMessage());
        customAlertDialog.setIcon(details.getIcon());
        customAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, details.getPositiveText(), details.getPositiveListener());
        customAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, details.getNegativeText(), details.getNegativeListener());
        customAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, details.getNeutralText(), details.getNeutralListener());
        customAlertDialog.setCheckBoxText(details.getCheckboxText());
        customAlertDialog.setCheckBoxListener(details.getCheckedChangeListener());
        return customAlertDialog;
    }

    public static CustomAlertDialog createSimpleAlertDialog(Context context, String title,
                                                        String message, String okButtonText, android.content.DialogInterface.OnClickListener listener) {
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
        customAlertDialog.setTitle(title);
        customAlertDialog.setMessage(message);
        customAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, okButtonText, listener);
        return customAlertDialog;
    }

    /**
     * The title is only set if titleResId is not -1; the button gets no listener.
     */
    public static CustomAlertDialog createResAlertDialog(Context context, int titleResId, int messageResId,
                                                         int okButtonTextResId, android.content.DialogInterface.OnClickListener listener) {
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
        // -1 is the no-title sentinel; any other value goes to getString and must be a valid
        // string resource id.
        if (-1 != titleResId) {
            customAlertDialog.setTitle(context.getString(titleResId));
        }
        customAlertDialog.setMessage(context.getString(messageResId));
        customAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(okButtonTextResId), (android.content.DialogInterface.OnClickListener)null);
        return customAlertDialog;
    }

    public final Dialog createProgressDialog(Activity activity, boolean indeterminate, String msg,
                                                   android.content.DialogInterface.OnCancelListener cancelListener) {
        // Same as the format variant with the progress-number format left at ProgressDialog's
        // default.
        return createProgressDialogWithFormat(activity, indeterminate, msg, cancelListener, false);
    }

    public final Dialog createProgressDialogWithFormat(final Activity activity, final boolean indeterminate,
                                                  final String msg, android.content.DialogInterface.OnCancelListener cancelListener, boolean allowProgressFormat) {
        final Dialog dlg;
        // TextUtils.isEmpty treats null and "" alike. Either one yields the message-less
        // transparent dialog, and indeterminate and allowProgressFormat are then ignored.
        if (!TextUtils.isEmpty(msg)) {
            ProgressDialog dialog = new ProgressDialog(activity, R.style.i);
            // Touches outside do not cancel; the back key still can, and doing so fires
            // cancelListener.
            dialog.setCanceledOnTouchOutside(false);
            // showDialog and dismissDialog check the owner activity before acting, so without it
            // those calls would only log.
            dialog.setOwnerActivity(activity);
            dialog.setMessage(msg);
            dialog.setIndeterminate(indeterminate);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setOnCancelListener(cancelListener);
            if (allowProgressFormat) {
                // Passing null makes ProgressDialog draw no progress-number text.
                dialog.setProgressNumberFormat(null);
            }

            dlg = dialog;
        } else {
            dlg = createTransparentProgressDialog(activity, cancelListener);

        }
        return dlg;
    }


    /**
     * Gives the same result as createProgressDialog: a spinner dialog for a non-empty message and
     * the transparent dialog otherwise, with no number-format change.
     */
    public final Dialog createPlainProgressDialog(Activity activity, boolean indeterminate,
                           String msg, android.content.DialogInterface.OnCancelListener cancelListener) {

        final Dialog dlg;
        if (!TextUtils.isEmpty(msg)) {
            ProgressDialog dialog = new ProgressDialog(activity, R.style.i);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOwnerActivity(activity);
            dialog.setMessage(msg);
            dialog.setIndeterminate(indeterminate);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setOnCancelListener(cancelListener);
            dlg = dialog;
        } else {
            dlg = createTransparentProgressDialog(activity, cancelListener);
        }
        return dlg;
    }

    /**
     * Static, so callers need no factory instance. The dialog is configured but not shown, and its
     * owner activity is set so showDialog and dismissDialog will act on it.
     */
    public static TransparentProgressDialog createTransparentProgressDialog(Activity activity,
                                                                            android.content.DialogInterface.OnCancelListener cancelListener) {
        final TransparentProgressDialog dlg;
        TransparentProgressDialog dialog = new TransparentProgressDialog(activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOwnerActivity(activity);
        dialog.setOnCancelListener(cancelListener);
        dlg = dialog;
        return dlg;
    }

    /**
     * Only records the request; nothing is dismissed until clearDelayedDialog. A msgId of -1 or 0
     * means no resource toast.
     */
    public final void setDelayedDismiss(Activity activity, Dialog dialog, String msg, int msgId) {
        mDelayedDismissDialog = dialog;
        mDelayedDismissActivityRef = new WeakReference<Activity>(activity);
        mDelayedToastMsg = msg;
        mDelayedToastMsgResId = msgId;
    }

    public final void clearDelayedDialog(boolean showToast) {
        mLog.verboseFormat("DialogFactory", "clearDelayedDialog.called");
        // Three things must hold: a recorded dialog, a recorded reference, and an activity still
        // reachable through it.
        if (mDelayedDismissDialog != null && mDelayedDismissActivityRef != null &&
                mDelayedDismissActivityRef.get() != null) {
            // Off the UI thread the dismiss is only queued here, so the toast below can appear
            // before the dialog has gone.
            dismissDialog(mDelayedDismissActivityRef.get(), mDelayedDismissDialog);
            if (showToast) {
                // The string message wins over the resource id. For example, msg null with msgId
                // 12 shows resource 12, while msg "Done" with msgId 12 shows "Done".
                if (!TextUtils.isEmpty(mDelayedToastMsg)) {
                    mToastFactory.makeText(mDelayedToastMsg, Toast.LENGTH_LONG).show();
                } else if (mDelayedToastMsgResId > 0) {
                    mToastFactory.makeTextFromResource(mDelayedToastMsgResId, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            mLog.verboseFormat("DialogFactory", "clearDelayedDialog, mDelayedDismissDialog: %s, mDelayedDismissActivityRef: %s", mDelayedDismissDialog, mDelayedDismissActivityRef);
        }
        // The record is wiped on every path, so an immediate second call finds nothing to dismiss
        // and only logs.
        mDelayedDismissDialog = null;
        mDelayedDismissActivityRef = null;
        mDelayedToastMsg = null;
        mDelayedToastMsgResId = -1;
    }

    public final void dismissDialog(final Activity activity, final Dialog dialog) {
        // A null activity or dialog makes this a silent no-op.
        if (activity != null && dialog != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog's own owner activity is checked, not the activity passed in, so a
                    // dialog without an owner is not dismissed here. Exceptions from dismiss are
                    // logged and swallowed.
                    if (dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()) {
                        if (dialog.isShowing()) {
                            try {
                                dialog.dismiss();
                            } catch(Exception exc) {
                                mLog.verboseFormat("DialogFactory", "dismissDialog, exc: %s", exc);
                            }
                        }
                    } else {
                        mLog.verboseFormat("DialogFactory", "dismissDialog ignored");
                    }
                }
            });
        }
    }

    public final void showDialog(final Activity activity, final Dialog dialog) {
        if (activity != null && dialog != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // As in dismissDialog, the owner must exist and not be finishing. A dialog
                    // that is already showing is left alone, so repeated calls show it once.
                    if (dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()) {
                        if (!dialog.isShowing()) {
                            try {
                                dialog.show();
                            } catch (Exception exc) {
                                mLog.verboseFormat("DialogFactory", "showDialog, exc: %s", exc);
                            }
                        }
                    } else {
                        mLog.verboseFormat("DialogFactory", "showDialog ignored");
                    }
                }
            });
        }

    }

    public static void showFragment(FragmentActivity activity, DialogFragment dialogFragment) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // STYLE_NO_TITLE with theme 0 drops the title area but keeps the default theme; it has to
        // be set before show.
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Both branches add the fragment under the tag "cast_dialog" through a fresh transaction
        // that show commits.
        if (dialogFragment instanceof OneTimeCastUserInfoDialogFragment) {
            OneTimeCastUserInfoDialogFragment castUserInfoFragment = (OneTimeCastUserInfoDialogFragment)dialogFragment;
            castUserInfoFragment.show(ft, "cast_dialog");
        }
        else {
            dialogFragment.show(ft, "cast_dialog");
        }
    }

    /**
     * Unlike createAlertDialog, this uses only the title, message and positive button, and
     * builder.show creates and displays the dialog at once.
     */
    public final AlertDialog showAlertDialog(DialogDetails details) {
        AlertDialog alert = null;
        AlertDialog.Builder builder= new AlertDialog.Builder(details.getActivity(), R.style.b);

        builder.setTitle(details.getTitle());
        builder.setMessage(details.getMessage());
        builder.setPositiveButton(details.getPositiveText(), details.getPositiveListener());
        // Neither the back key nor an outside touch dismisses it, so the positive button is the
        // user's way out.
        builder.setCancelable(false);

        alert = builder.show();

        return alert;
    }

    /**
     * Plain Dialog with a themed window background and a fixed layout, used for progress when
     * there is no message.
     */
    public static class TransparentProgressDialog extends Dialog {

        /**
         * The window background and content view are set here, so the dialog is ready to show as
         * soon as it is built.
         */
        public TransparentProgressDialog(Context context) {
            super(context, R.style.c);
            getWindow().setBackgroundDrawableResource(R.color.ad);
            setContentView(R.layout.cD);
        }
    }

}
