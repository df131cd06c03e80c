/*
 * Reads and writes backup status values and reports finished backups to AnalyticsBackup. File and
 * media statuses live in PreferencesEndPoint under backup_status and mm_backup_status. Contacts
 * status goes through a PreferenceManager that the caller passes in, which lets the contacts start
 * and reset methods be static. ParcelableBackupSession reads these same keys when deciding whether
 * a manual sync has completed. The class also stores whether a backup waits for Wi-Fi and the
 * flags to use once it can run.
 */
package com.bridato.syncdrive.android.model.util.sync;

import com.bridato.syncdrive.android.model.analytics.AnalyticsBackup;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

// status values: 1 running, 2 successful, 3 failed, -1 reset
@Singleton
public class SyncPreferences {
    private PreferencesEndPoint preferencesEndPoint;
    private AnalyticsBackup analyticsBackup;

    @Inject
    public SyncPreferences(PreferencesEndPoint preferencesEndPoint, AnalyticsBackup analyticsBackup) {
        this.preferencesEndPoint = preferencesEndPoint;
        this.analyticsBackup = analyticsBackup;
    }

    /**
     * True only while backup_status holds the running value 1, not after success.
     */
    public final boolean isBackupEnabled() {
        return 1 == preferencesEndPoint.getInt("backup_status");
    }

    public final void markBackupStarted() {
        preferencesEndPoint.setInt("backup_status", 1);
    }

    public final void markUpdateCheckStarted() {
        preferencesEndPoint.setInt("update_check_status", 1);
    }

    public final void markUpdateCheckFailed() {
        preferencesEndPoint.setInt("update_check_status", 3);
    }

    public static void markContactsBackupStarted(PreferenceManager preferenceManager) {
        preferenceManager.putInt("contacts_backup_status", 1);
    }

    public final void markContactsBackupFailed(PreferenceManager preferenceManager) {
        // Each outcome reports a label and a second argument that differs per backup kind: 0 for
        // backup_status, 1 for media, 2 for contacts.
        analyticsBackup.sendBackupComplete("Failed", 2);
        preferenceManager.putInt("contacts_backup_status", 3);
    }

    public final void markBackupSuccessful() {
        preferencesEndPoint.setInt("backup_status", 2);
        analyticsBackup.sendBackupComplete("Successful", 0);
    }

    public final void markBackupFailed() {
        analyticsBackup.sendBackupComplete("Failed", 0);
        preferencesEndPoint.setInt("backup_status", 3);
    }

    public final void markMediaBackupStarted() {
        preferencesEndPoint.setInt("mm_backup_status", 1);
    }

    public final boolean isMediaBackupRunning() {
        return 1 == preferencesEndPoint.getInt("mm_backup_status");
    }

    public final void markMediaBackupSuccessful() {
        analyticsBackup.sendBackupComplete("Successful", 1);
        preferencesEndPoint.setInt("mm_backup_status", 2);
    }

    public final void markMediaBackupFailed() {
        analyticsBackup.sendBackupComplete("Failed", 1);
        preferencesEndPoint.setInt("mm_backup_status", 3);
    }

    /**
     * Leaves contacts_backup_status alone; resetContactsBackupStatus covers it.
     */
    public final void resetBackupStatus() {
        preferencesEndPoint.setInt("mm_backup_status", -1);
        preferencesEndPoint.setInt("backup_status", -1);
    }

    public static void resetContactsBackupStatus(PreferenceManager preferenceManager) {
        preferenceManager.putInt("contacts_backup_status", -1);
    }

    public final boolean isWaitingForWifi() {
        return preferencesEndPoint.getBoolean("waiting_for_wifi");
    }

    /**
     * Does not touch the stored flags, which setWaitingForWifiFlags writes separately.
     */
    public final void setWaitingForWifi(boolean waitingForWifi) {
        preferencesEndPoint.setBoolean("waiting_for_wifi", waitingForWifi);
    }

    /**
     * Retrieves the Waiting For WiFi flags
     */
    public final int getWaitingForWifiFlags() {
        // Returns 0 when no flags were stored.
        return preferencesEndPoint.getInt("waiting_for_wifi_flags", 0);
    }

    /**
     * Sets the Waiting For WiFi flags
     */
    public final void setWaitingForWifiFlags(final int flags) {
        preferencesEndPoint.setInt("waiting_for_wifi_flags", flags);
    }

}
