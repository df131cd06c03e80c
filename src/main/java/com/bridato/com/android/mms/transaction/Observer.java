package com.bridato.com.android.mms.transaction;

/**
 * Told when an Observable (a transaction) it is attached to changes its state.
 */
public interface Observer {

    void onTransactionUpdated(Observable observable);
}
