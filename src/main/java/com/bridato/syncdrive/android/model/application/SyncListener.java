/*
 * Callback contract for sync and message backup. Implementations are told about progress, counts,
 * backup state changes, errors and full storage. They also receive condition updates such as Wi-Fi
 * only, charging, roaming and sync enabled. They are asked which FileAction to take depending on
 * Wi-Fi availability and on whether the sync is automatic.
 */
package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;

import java.util.List;

public interface SyncListener {

    void onMessagesReceived(List<MessageType> messages);

    void onMessagesSent(List<MessageType> messages);

    void onMessagesBackupStarted(List<MessageType> messages);

    void onMessagesBackupFinished(List<MessageType> messages);

    void onCountUpdated(int dataCount);

    void onProgressChanged(int processed);

    void setWifiOnly(boolean value);

    void setCharging(boolean charge);

    void setRoaming(boolean value);

    void setSyncEnabled(boolean value);

    void onBackupStateChanged(SyncUtils.BACKUP_STATE curState,
                              SyncUtils.BACKUP_INFO info, boolean confimStatePresent);

    void onSyncStarted();

    void onSyncFinished();

    void onSyncCancelled();

    void onAutoSyncChanged();

    void onSyncPaused();

    void onUploadProgress(int dataProgress);

    void onAccountChanged();

    void onErrorCode(int errorCode);

    void onStorageFull();

    FileAction getFileActionForBackup(boolean haveWifi, boolean isAutoSync);

    FileAction getFileAction(boolean haveWifi);
}
