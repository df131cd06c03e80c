/*
 * Reports the outcome of a single repository recovery run.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils;

public interface RecoveryCallback {

    void onSuccess();
    void onError(Throwable throwable);
}
