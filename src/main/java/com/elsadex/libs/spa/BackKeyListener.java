/*
 * Handles the Back key for a dialog of the SPA activity: it either opens the activity's cancel
 * dialog or steps the activity's web view back one page.
 */
package com.elsadex.libs.spa;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final FujifilmSPASDKActivity activity;

    BackKeyListener(FujifilmSPASDKActivity fujifilmSPASDKActivity) {
        super();
        this.activity = fujifilmSPASDKActivity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Showing the cancel dialog leaves handled false, so the key event is still
                // reported as not consumed.
                if (activity.canShowCancelDialog) {
                    activity.userCancelled = true;
                    activity.cancelDialog.show();
                } else if ((!activity.backDisabled || !activity.getSupportActionBar().getTitle().equals("Checkout")) && !activity.backDisabled && activity.webView.canGoBack()) {
                    activity.webView.goBack();
                    handled = true;
                }
            // The back case falls through to here, so every key returns handled, which is true
            // only after a web-view goBack.
            default:
                return handled;
        }
    }


}
