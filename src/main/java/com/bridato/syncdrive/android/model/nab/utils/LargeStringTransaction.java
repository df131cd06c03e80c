/*
 * Holds two strings in static fields, so every instance reads and writes the same values. Access
 * goes through synchronized getters and setters, and a value stays until it is overwritten,
 * possibly with null.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LargeStringTransaction {

    private static String tocTextSummary;
    private static String tocTextFull;

    @Inject
    public LargeStringTransaction() {
    }

    public synchronized String getTocTextSummary() {
        return tocTextSummary;
    }

    public synchronized void setTocTextSummary(String tocTextSummary) {
        LargeStringTransaction.tocTextSummary = tocTextSummary;
    }

    public synchronized String getTocTextFull() {
        return tocTextFull;
    }

    public synchronized void setTocTextFull(String tocTextFull) {
        LargeStringTransaction.tocTextFull = tocTextFull;
    }
}
