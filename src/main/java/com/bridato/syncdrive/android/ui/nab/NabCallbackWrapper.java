/*
 * Wraps a NabCallback so that both success and failure events reach it on the thread of a given
 * Handler. When the caller is already on that thread, the wrapped callback runs at once and
 * synchronously. Otherwise the call is posted, so it runs later, in order behind messages already
 * queued on that looper.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.os.Handler;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.Map;

import javax.inject.Inject;

@AutoFactory
public class NabCallbackWrapper implements NabCallback {

    private final Handler handler;
    private final LooperUtils looperUtils;
    private final NabCallback callback;

    @Inject
    public NabCallbackWrapper(@Provided Handler handler,
            @Provided LooperUtils looperUtils, NabCallback callback) {
        this.handler = handler;
        this.callback = callback;
        this.looperUtils = looperUtils;
    }

    @Override
    public void onNabCallSuccess(final int responseCode, final Map<String, Object> data) {
        // The handler's looper is compared with the current thread's looper, read through the
        // static LooperUtils.getMyLooper. A thread with no looper never matches, so its calls are
        // always posted.
        if (!handler.getLooper().equals(LooperUtils.getMyLooper())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The same map reference is delivered, so changes the caller makes before the
                    // post runs are seen by the wrapped callback.
                    callback.onNabCallSuccess(responseCode, data);
                }
            });
        } else {
            callback.onNabCallSuccess(responseCode, data);
        }
    }

    @Override
    public void onNabCallFail(final NabException exception) {
        // Same thread test as onNabCallSuccess; the exception is handed over unchanged, directly
        // or through a post.
        if (!handler.getLooper().equals(LooperUtils.getMyLooper())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNabCallFail(exception);
                }
            });
        } else {
            callback.onNabCallFail(exception);
        }
    }
}
