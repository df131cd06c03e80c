/* Stand-in for Google Play services Cast (not served by any registry): talks to the stand-in Cast TVs of standin.tv.StandInTv. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that is ready; its callback is called on the main thread. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    private ResultCallback<? super R> callback;

    /** A null callback cancels the one set before, if it was not called yet. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ResultCallback<? super R> current = PendingResult.this.callback;
                if (current != null) {
                    PendingResult.this.callback = null;
                    current.onResult(result);
                }
            }
        });
    }
}
