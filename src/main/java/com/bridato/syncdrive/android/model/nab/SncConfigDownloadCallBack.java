package com.bridato.syncdrive.android.model.nab;

/**
 * Told when the snc configuration download has ended: with null when it succeeded, else with
 * what went wrong.
 */
public interface SncConfigDownloadCallBack {

    void sncConfigDownloadSuccess(Exception exception);
}
