package com.elsadex.libs.spa;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Button handler that reports USER_CANCELED to the activity through
 * FujifilmSPASDKActivity.handleStatusCode.
 */
class UserCanceledCallback2 implements MaterialDialog.SingleButtonCallback {
    final FujifilmSPASDKActivity activity;

    UserCanceledCallback2(FujifilmSPASDKActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        FujifilmSPASDKActivity.handleStatusCode(this.activity, FFSDKStatusCode.USER_CANCELED);
    }
}
