package com.elsadex.libs.spa;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Button handler that reports FATAL_ERROR to the activity through
 * FujifilmSPASDKActivity.handleStatusCode.
 */
class FatalErrorCallback2 implements MaterialDialog.SingleButtonCallback {
    final FujifilmSPASDKActivity activity;

    FatalErrorCallback2(FujifilmSPASDKActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        FujifilmSPASDKActivity.handleStatusCode(this.activity, FFSDKStatusCode.FATAL_ERROR);
    }
}
