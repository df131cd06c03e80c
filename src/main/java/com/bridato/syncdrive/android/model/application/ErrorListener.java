package com.bridato.syncdrive.android.model.application;

/**
 * Told of an error by its key (such as "err_backup_aborted"); the application is one.
 */
public interface ErrorListener {

    void onError(String errorKey);
}
