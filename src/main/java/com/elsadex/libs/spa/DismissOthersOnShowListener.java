/*
 * When the dialog it listens to is shown, calls the activity's static dismissOtherDialogs with the
 * activity and its errorDialog, read at show time.
 */
package com.elsadex.libs.spa;

import android.content.DialogInterface;

class DismissOthersOnShowListener implements DialogInterface.OnShowListener {
    final FujifilmSPASDKActivity activity;

    DismissOthersOnShowListener(FujifilmSPASDKActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        FujifilmSPASDKActivity.dismissOtherDialogs(this.activity, this.activity.errorDialog);
    }
}
