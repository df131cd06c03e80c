/*
 * Tracks a single SAML page load. The client writes the load status and any error code into it. It
 * also posts a delayed check that reports error 49 to the listener if the page has not finished
 * when the timeout elapses.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import android.os.Handler;

class SamlErrorHandler {

    private SamlWebViewStatusListener listener;
    private Handler handler;
    private long timeout;
    private final Runnable timeoutTask;

    protected int errorCode;
    // Page load state: 1 = started, 2 = url loading overridden, 3 = finished
    int status;

    SamlErrorHandler(long pTimeout, SamlWebViewStatusListener pListener) {
        timeout = pTimeout;
        listener = pListener;
        handler = new Handler();
        timeoutTask = createTimeoutTask();
    }

    final void scheduleErrorCheck() {
        // The delay is in milliseconds; each call posts another copy, and cancelTimeout removes
        // all pending copies at once.
        handler.postDelayed(timeoutTask, timeout);
    }

    private Runnable createTimeoutTask() {
        return new Runnable() {
            @Override
            public void run() {
                // Report a timeout if the page has not finished loading in time
                if (!isPageFinished()) {
                    listener.onSamlError(49);
                }
            }
        };
    }

    final void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    final void setErrorCode(int pErrorCode) {
        errorCode = pErrorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * Zero means no error, and nothing here resets a code once it is set.
     */
    final boolean hasNoError() {
        return errorCode == 0;
    }

    final boolean isPageFinished() {
        return 3 == status;
    }

}
