package com.garvevo.mobilesdk.publisher.threading;

import android.util.Log;

/**
 * Work for a background thread whose failure must not bring the app down: it is logged.
 */
public abstract class SafeRunnable implements Runnable {

    public abstract void performRequest();

    @Override
    public final void run() {
        try {
            performRequest();
        } catch (RuntimeException e) {
            Log.e("SafeRunnable", "Background work failed", e);
        }
    }
}
