package com.elsadex.libs.spa;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Button handler that only dismisses the dialog and reports no status code.
 */
class DismissDialogCallback4 implements MaterialDialog.SingleButtonCallback {
    final FujifilmSPASDKActivity activity;

    DismissDialogCallback4(FujifilmSPASDKActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
    }
}
