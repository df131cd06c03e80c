/*
 * Caches server message counts and fetches them again at most once a minute, unless something
 * suggests they changed: a backup status of 1 in preferences, or a change in the stored last-sync
 * times for messages or call logs. Sync times are read from SharedPreferences through
 * readSyncValue. It copes with values stored under another type by running a migration and, if
 * that fails, removing the key.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.content.SharedPreferences;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.minonia.android.util.Log;

import javax.inject.Singleton;

@Singleton
public class MMCountHandler {
    private final Log log;
    private final ServerMessageStore messageStore;
    private final SharedPreferences preferences;
    private final PreferencesEndPoint preferencesEndPoint;
    private MessagesCounts cachedCounts;
    private long lastCountTime = 0L;
    private long lastMessageSyncTime;
    private long lastCallLogsSyncTime;
    private MmSyncValueMigrationListener migrationListener;

    public MMCountHandler(MmSyncValueMigrationListener mmSyncValueMigrationListener, Log log, ServerMessageStore messageStore,
            SharedPreferences preferences, PreferencesEndPoint preferencesEndPoint) {
        this.log = log;
        this.messageStore = messageStore;
        this.preferences = preferences;
        this.migrationListener = mmSyncValueMigrationListener;
        this.preferencesEndPoint = preferencesEndPoint;
        lastMessageSyncTime = readSyncValue("message_last_sync_key");
        lastCallLogsSyncTime = readSyncValue("call_logs_last_sync_key");
    }

    /**
     * Returns -1 when the key is absent or unreadable. A ClassCastException means the value has
     * another type: the migration listener runs and the read is tried once more, and if that fails
     * too the key is removed.
     */
    private long readSyncValue(String key) {
        long time = -1;
        try {
            time = preferences.getLong(key, -1L);
        } catch (ClassCastException e) {
            migrationListener.onMigrationComplete();
            try {
                time = preferences.getLong(key, -1L);
            } catch (Exception ex) {
                log.warn("MMCountHandler", "value is not convertible");
                preferencesEndPoint.remove(key);
            }
        }
        return time;
    }

    public final MessagesCounts getMessagesCounts() throws MessageException {
        long mmTime = readSyncValue("message_last_sync_key");
        long callLogsTime = readSyncValue("call_logs_last_sync_key");
        int mmBackupStatus = preferences.getInt("mm_backup_status", -1);
        //Update at most every minute:
        if ((60000L > Math.abs(System.currentTimeMillis() - lastCountTime))
                && 1 != mmBackupStatus
                && mmTime == lastMessageSyncTime
                && callLogsTime == lastCallLogsSyncTime
                && cachedCounts != null) {
            log.verboseFormat("MMCountHandler", "not updated, return last, mmBackupStatus: %d,"
                    + " mmTime: %d, callLogsTime: %d", mmBackupStatus, mmTime, callLogsTime);
            return cachedCounts;
        }
        // An exception from the store propagates and leaves the previous cache and timestamps as
        // they were.
        cachedCounts = messageStore.getMessagesCounts();
        lastMessageSyncTime = mmTime;
        lastCallLogsSyncTime = callLogsTime;
        lastCountTime = System.currentTimeMillis();
        log.verboseFormat("MMCountHandler", "updated value,  mmBackupStatus: %d, mmTime: %d,"
                + " callLogsTime: %d", mmBackupStatus, mmTime, callLogsTime);
        return cachedCounts;
    }

}
