package com.bridato.syncdrive.android.model.application;

/**
 * Told of an error the user should see, by its error code (for example "err_backup_aborted").
 */
public interface ErrorListener {

    void onError(String errorCode);
}
