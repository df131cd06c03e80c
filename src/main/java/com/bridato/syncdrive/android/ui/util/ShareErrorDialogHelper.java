/*
 * Shows two share-related dialogs on a given Activity. showWarningDialogAndFinish builds a warning
 * alert from string resources through DialogFactory and can finish the activity when the positive
 * button is pressed. showCopyrightWarning shows a non-cancelable notice at most once per stored
 * key. It hands control back through the callback, either when the user confirms or at once if the
 * notice was shown before. The injected fields are set after construction, so both methods need an
 * instance whose members have been injected.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareErrorDialogHelper {

    @Inject
    PreferencesEndPoint preferencesEndPoint;

    @Inject
    PreferenceManager preferenceManager;

    @Inject
    Utils utils;

    @Inject
    ApiConfigManager apiConfigManager;

    @Inject
    NabUtil nabUtil;

    private final DialogFactory dialogFactory;

    @Inject
    public ShareErrorDialogHelper(final DialogFactory dialogFactory) {
        this.dialogFactory = dialogFactory;
    }

    public final void showWarningDialogAndFinish(final Activity activity,
                                            final boolean finishActivity,
                                            final DialogInterface.OnDismissListener listener) {

        // The activity is finished only from the positive button and only when finishActivity is
        // true. Other ways of closing the dialog just run the supplied dismiss listener.
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                if (finishActivity && (activity != null)) {
                    activity.finish();
                }
            }
        };
        CustomAlertDialog alertDialog = DialogFactory.createAlertDialog(new DialogDetails(activity,
                DialogDetails.MessageType.WARNING, activity.getString(R.string.nS),
                activity.getString(R.string.oa), activity.getString(R.string.jY), positiveListener, null, null));
        alertDialog.setOnDismissListener(listener);
        alertDialog.setOwnerActivity(activity);
        // The dialog is created with the static factory method but shown through the injected
        // instance, after the dismiss listener and owner activity are set.
        dialogFactory.showDialog(activity, alertDialog);
    }

    public final void showCopyrightWarning(final Activity activity, final WarningDialogCallback callback) {
        String versionWithCountry;

        boolean dialogAlreadyShown;
        // With the flag on, the record is a set of MDNs kept by utils; otherwise it is a single
        // boolean preference. In both branches the shown mark is written before the dialog
        // appears, so leaving while it is open still counts as shown.
        if (apiConfigManager.isResourceFlagJ()) {
            // the warning is remembered per provisioned MDN
            final Set<String> mdnSet = utils.getListOfWarningShownMdn();
            versionWithCountry = nabUtil.getProvisionedMdnFromPreferences();
            // A null MDN never matches, so it counts as not yet shown. For example, with the set
            // {A}, MDN A skips the dialog, while MDN B shows it and adds B.
            dialogAlreadyShown = ((versionWithCountry != null) && mdnSet.contains(versionWithCountry));
            if (!dialogAlreadyShown) {
                utils.addCopyrightWarningMdnSet(versionWithCountry);
            }
        } else {
            // check whether copyright warning has already been shown.
            dialogAlreadyShown = preferenceManager.getBoolean("is_copyright_share_warning_shown", false);
            if (!dialogAlreadyShown) {
                preferenceManager.putBoolean("is_copyright_share_warning_shown", true);
            }
        }
        if (!dialogAlreadyShown) {
            // Create a listener
            final DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onConfirmed();
                }

            };

            // Create an alert dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.b);
            builder.setTitle(activity.getString(R.string.rs));
            builder.setMessage(activity.getString(R.string.rr));
            builder.setPositiveButton(activity.getString(R.string.jY), alertListener);
            // Back presses and outside taps don't close it, which leaves the positive button and
            // its onConfirmed call as the way out.
            builder.setCancelable(false);
            builder.show();
            return;
        }
        // Reached only when the notice was shown before, so the callback runs at once without a
        // dialog.
        callback.onConfirmed();
    }
}
