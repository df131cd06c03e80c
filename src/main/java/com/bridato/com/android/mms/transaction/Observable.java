/*
 * Keeps a set of observers and calls each one's onTransactionUpdated when notifyObservers runs.
 */
package com.bridato.com.android.mms.transaction;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something whose state Observers follow: each attached one is told on notifyObservers.
 */
public abstract class Observable {

    /**
     * Copy-on-write lets observers attach or detach during a notification; the loop sees the list
     * as it was when it began.
     */
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();

    public abstract TransactionState getState();

    public void attach(Observer observer) {
        observers.addIfAbsent(observer);
    }

    public void detach(Observer observer) {
        observers.remove(observer);
    }

    public void notifyObservers() {
        for (Observer observer : observers) {
            observer.onTransactionUpdated(this);
        }
    }
}
