package com.bridato.syncdrive.android.model.util.sync;

/**
 * One backup run as SyncUtils hands it on: a parcelable session (ParcelableBackupSession) or one
 * kept in the process (LocalBackupSession).
 */
public interface BackupSession {
}
