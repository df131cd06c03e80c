package com.bridato.syncdrive.android.ui.nab.model;

/**
 * What the home screen shows of the contacts backup: when the last sync succeeded, its status,
 * and how many contacts are backed up and pending.
 */
public class ContactStats {

    private String lastSyncSuccessTime;
    private String lastSyncStatus;
    private int pendingCount;
    private int totalCount;

    public String getLastSyncSuccessTime() {
        return lastSyncSuccessTime;
    }

    public void setLastSyncSuccessTime(String lastSyncSuccessTime) {
        this.lastSyncSuccessTime = lastSyncSuccessTime;
    }

    public String getLastSyncStatus() {
        return lastSyncStatus;
    }

    public void setLastSyncStatus(String lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
