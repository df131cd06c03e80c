/*
 * Describes a backup session by an int type that survives parcelling, and reacts when the media
 * and contacts parts of a backup finish. Both finish hooks lead into checkManualSyncCompleted.
 * That method reads the stored file, media and contacts backup statuses and tracks
 * MANUAL_SYNC_COMPLETED only when none of them holds 1. The check is skipped while the injected
 * syncUtils is null. Subclasses override the two hooks and extend writeFieldsToParcel, writing
 * their fields after the type.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridato.syncdrive.android.model.application.InjectedParcelable;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class ParcelableBackupSession extends InjectedParcelable implements BackupSession {

    public static final Parcelable.Creator<ParcelableBackupSession> CREATOR =
    		new InjectedParcelable.InjectorCreator<ParcelableBackupSession>(ParcelableBackupSession.class);

    private final int type;

    @Inject
    Log log;    
    @Inject
    SyncUtils syncUtils;

    public ParcelableBackupSession(int type) {
    	this.type = type;
    }

    /**
     * Reads back the single int written by writeFieldsToParcel; subclasses read their own fields
     * after this call, in the same order they were written.
     */
    public ParcelableBackupSession(Parcel in) {
        this(in.readInt());
    }
    
    @Override
    public void writeFieldsToParcel(Parcel out, int flags) {
        out.writeInt(type);
    }

    public void onMediaBackupFinished() {
        checkManualSyncCompleted(syncUtils, log);
    }

    public void onContactsBackupFinished() {
        checkManualSyncCompleted(syncUtils, log);
    }

    /**
     * Runs the media hook and then the contacts hook; in this class each one runs the manual-sync
     * check.
     */
    public final void onBackupFinished() {
        onMediaBackupFinished();
        onContactsBackupFinished();

    }

    public final int getType() {
        return type;
    }

	protected final void checkManualSyncCompleted(SyncUtils syncUtils, Log log) {
        // only session types 1 and 3 report a completed manual sync
        if (syncUtils != null && ((type == 1) || (type == 3))) {
        	boolean allDataClassManualBackupCompleted = false;

        	int previousFileBackupStatus = syncUtils.preferencesEndPoint.getPreferences().getInt("backup_status", -1);
        	int previousMediaBackupStatus = syncUtils.preferencesEndPoint.getPreferences().getInt("mm_backup_status", -1);
        	// Stays -1 when contacts sync is off, so the contacts status can never hold back the
        	// event.
        	int previousContactsBackupStatus = -1;
        	if (syncUtils.isContactsSyncEnabled()) {
        		previousContactsBackupStatus = syncUtils.preferenceManager.getInt("contacts_backup_status", -1);
        	}

        	// status 1 means a backup is still running
        	if ((1 == previousFileBackupStatus)
					|| (1 == previousMediaBackupStatus)
					|| (1 == previousContactsBackupStatus)) {
				allDataClassManualBackupCompleted = true;
			}
            if(!allDataClassManualBackupCompleted){
                syncUtils.appenrich.trackEvent("MANUAL_SYNC_COMPLETED");
                log.debug("ParcelableBackupSession", "allDataClassManualBackupCompleted : " +
                        "emitAppEvent (APP_EVENT_MANUAL_SYNC_COMPLETED)");
            }
		}
    }
}
