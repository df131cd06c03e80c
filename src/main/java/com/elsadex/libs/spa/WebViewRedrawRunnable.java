/*
 * Keeps invalidating the activity's web view, forcing a redraw about once per second.
 */
package com.elsadex.libs.spa;

class WebViewRedrawRunnable implements Runnable {
    final FujifilmSPASDKActivity.SPAWebViewClient client;

    WebViewRedrawRunnable(FujifilmSPASDKActivity.SPAWebViewClient client) {
        super();
        this.client = client;
    }

    @Override
    public void run() {
        this.client.activity.webView.invalidate();
        // Rescheduling stops once the activity is finishing, which ends the loop.
        if (!this.client.activity.isFinishing())
            this.client.activity.webView.postDelayed(this, 1000L);
    }
}
