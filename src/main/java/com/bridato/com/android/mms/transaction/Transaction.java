package com.bridato.com.android.mms.transaction;

import android.content.Context;

/**
 * One MMS exchange with the MMS centre, run by TransactionService under its start id; its
 * observers hear when it is done.
 */
public abstract class Transaction extends Observable {

    protected final Context context;
    private final int serviceId;
    protected final TransactionState state = new TransactionState();

    protected Transaction(Context context, int serviceId) {
        this.context = context;
        this.serviceId = serviceId;
    }

    public int getServiceId() {
        return serviceId;
    }

    @Override
    public TransactionState getState() {
        return state;
    }

    /** Starts the exchange; it ends by notifying the observers. */
    public abstract void process();

    /** The key that makes two transactions the same work (the message's uri). */
    protected abstract String getKey();

    public boolean isEquivalent(Transaction transaction) {
        return getClass().equals(transaction.getClass()) && getKey().equals(transaction.getKey());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": serviceId=" + serviceId + " " + getKey();
    }
}
