package com.bridato.com.android.mms.transaction;

import android.os.Bundle;

/**
 * A transaction request as TransactionService gets it in its intent's extras: its type
 * (0 notification, 1 retrieve, 2 send, 3 read report) and the uri of the message it is about.
 */
public class TransactionBundle {

    public static final String TRANSACTION_TYPE = "type";
    public static final String URI = "uri";

    private final Bundle bundle;

    public TransactionBundle(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public int getTransactionType() {
        return bundle.getInt(TRANSACTION_TYPE, -1);
    }

    public String getUri() {
        return bundle.getString(URI);
    }
}
