/*
 * Reacts to removable-storage broadcasts: eject or unmount cancels transfers, warns the user and
 * announces the card as removed, media-scanner completion re-evaluates the card and announces it
 * as inserted, and a mount broadcast restores the mounted flag. Two static flags, shared by every
 * receiver instance in the process, carry state between broadcasts: sdCardMounted tracks whether
 * the card counts as present, and ejectAllowed lets a single removal broadcast run the removal
 * path until the scanner finishes. Only the removal path runs under a static lock. A helper builds
 * the notifications for an interrupted download, backup or upload and clears the matching
 * in-progress markers.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.sdcardclient.CloseAllStreams;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilder;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;

/**
 * Serves here only as the enclosing class of the receiver.
 */
public class DownloadTask implements Constants {

    public DownloadTask() {
    }

    /**
     * Its dependencies are filled in by the inject adapter, which assigns these package-private
     * fields directly; the receiver reads them on each broadcast.
     */
    public static class SdcardBroadcastReceiver extends InjectedBroadcastReceiver {

        @Inject
        Log mLog;

        @Inject
        SyncUtils mSyncUtils;

        @Inject
        DataStorage mDataStorage;

        @Inject
        Storage mStorage;

        @Inject
        PreferencesEndPoint mPreferencesEndPoint;

        @Inject
        ApiConfigManager mApiConfigManager;

        @Inject
        CloseAllStreams mCloseAllStreams;

        @Inject
        DownloadQueue mDownloadQueue;

        @Inject
        UploadQueue mUploadQueue;

        @Inject
        ToastFactory mToastFactory;

        @Inject
        WarningFactory mWarningFactory;

        @Inject
        NotificationUtils mNotificationUtils;

        @Inject
        NotificationFactory mNotificationFactory;

        // Cleared on the first eject/unmount, set again once the media scanner finishes
        private static boolean ejectAllowed = true;

        /**
         * Set false by any confirmed eject or unmount, recomputed from a read-write check when the
         * scanner finishes, and set true by a mount broadcast that finds external storage mounted;
         * a true value makes mount broadcasts skip their early-return path.
         */
        private static boolean sdCardMounted = true;

        /**
         * Static, so the lock serializes removal handling across all receiver instances, not just
         * within one.
         */
        private static final Object syncLock = new Object();

        @Override
        public void onReceive(Context context, Intent intent) {
            // The superclass handling runs first, before any injected field below is read.
            super.onReceive(context, intent);
            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "> onReceive");
            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", intent.getAction());
            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", intent.getDataString());


            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "onReceive tuturek mDataStorage.isAppAlive?: %b", mDataStorage.appAlive );

            // The scanner-finished and mount branches further down sit outside this block, so only
            // eject and unmount processing are serialized.
            synchronized (syncLock) {
                if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()) || Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                    // A removal broadcast is ignored when a read-only check still finds the card,
                    // leaving both static flags untouched.
                    if(mDataStorage.isSdcardConnected(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)) {
                        mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "tuturek SD card is in fact mounted - returning.");
                        return;
                    }
                    // The card is marked absent even when the repeat guard below returns early, so
                    // a later mount broadcast still treats it as missing.
                    sdCardMounted = false;
                    // Example: an eject and an unmount arrive for one removal; the first clears
                    // ejectAllowed and runs the whole path, the second stops here, and no further
                    // removal runs until MEDIA_SCANNER_FINISHED sets the flag back.
                    if (!ejectAllowed) {
                        mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "tuturek Entry not allowed, returning");
                        return;
                    }
                    ejectAllowed = false;
                    mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "media out");
                    // The cancel-upload broadcast, flagged with SD_CARD_REMOVED, goes out only
                    // while the app is marked alive.
                    if (mDataStorage.appAlive) {
                        mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "onReceive app is alive - sending CANCEL_UPLOAD_ACTION intent");
                        Intent cancelIntent = new Intent("com.bridato.syncdrive.intent.action.CANCEL_UPLOAD");
                        cancelIntent.putExtra("SD_CARD_REMOVED", true);
                        context.sendBroadcast(cancelIntent);
                    }
                    // These three values are read once and reused both for the toast choice and
                    // for the notification decision further down.
                    boolean isDownloadInProgress = mPreferencesEndPoint.getBoolean("is_download_in_progress_key");
                    boolean isUploadInProgress = mPreferencesEndPoint.getBoolean("is_upload_in_progress_key");
                    boolean isBackupInProgress = mSyncUtils.isBackupRunning();
                    mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "isDownInProgress: %b, isUpInProgress: %b, isBackupInProgress: %b ",
                            isDownloadInProgress, isUploadInProgress, isBackupInProgress);
                    // A toast is shown only while a logout is pending, and the first matching case
                    // wins. The app-dead cases come first: with the app dead and both upload and
                    // download flags set, only the upload toast appears. With the app alive, an
                    // upload from the removed storage beats a locked external storage.
                    if (mApiConfigManager.isLogoutPending()) {
                        final boolean isUploadingFromExternal = mUploadQueue.isCurrentItemOnRemovedStorage();
                        mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "is uploading from ext? %b", isUploadingFromExternal);
                        if (!mDataStorage.appAlive && isUploadInProgress) {
                            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "SD card removed unexpectedly and app died. Upload cancelled.");
                            mToastFactory.makeTextFromResource(R.string.qa, Toast.LENGTH_LONG).show();
                        } else if (!mDataStorage.appAlive && isDownloadInProgress) {
                            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "SD card removed unexpectedly and app died. Download cancelled.");
                            mToastFactory.makeTextFromResource(R.string.pZ, Toast.LENGTH_LONG).show();
                        } else if (!mDataStorage.appAlive && isBackupInProgress) {
                            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "SD card removed unexpectedly and app died. Backup cancelled.");
                            mToastFactory.makeTextFromResource(R.string.pY, Toast.LENGTH_LONG).show();
                        } else if (isUploadingFromExternal) {
                            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "SD card removed unexpectedly. Upload cancelled.");
                            mToastFactory.makeTextFromResource(R.string.qa, Toast.LENGTH_LONG).show();
                        } else if (mDataStorage.isExternalStorageLocked()) {
                            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "SD card removed unexpectedly. Download cancelled.");
                            mToastFactory.makeTextFromResource(R.string.pZ, Toast.LENGTH_LONG).show();
                        } else{
                            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "SD card removed unexpectedly.");
                            mToastFactory.makeTextFromResource(R.string.pX, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Exactly one of three paths runs: alive with locked external storage closes
                    // streams and cancels downloads, a dead app gets a notification, and alive
                    // without a lock notifies only under the conditions below.
                    if (mDataStorage.appAlive && mDataStorage.isExternalStorageLocked()) {
                        mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "onReceive isExternalStorageLocked true");
                        mCloseAllStreams.closeAllStreams();
                        mDownloadQueue.cancelAll();
                        // When phone storage reports mounted, the warning screen is skipped; the
                        // streams and downloads above are stopped either way.
                        boolean isEmulated = "mounted".equals(mStorage.getPhoneStorageState(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS));
                        boolean startWarningActivity = !isEmulated;
                        if (startWarningActivity) {
                            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "onReceive will start WarningActivity");
                            Bundle bundle = new Bundle();
                            bundle.putInt("TITLE", R.string.ri);
                            bundle.putInt("HEAD", R.string.rZ);
                            bundle.putInt("BODY", R.string.rY);
                            bundle.putBoolean("BACK_TO_MAIN", true);
                            Intent intent2 = new Intent(context, WarningActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            intent2.putExtras(bundle);
                            // NEW_TASK is needed because the activity is started from a receiver
                            // context rather than from an activity.
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent2);
                        }
                    } else if (!mDataStorage.appAlive) {
                        mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "onReceive tuturek app is dead - notification action");
                        // appAlive is set true before notifying, so later broadcasts in this
                        // process take the alive branches.
                        mDataStorage.appAlive = true;
                        showSdCardRemovedNotification(context, mPreferencesEndPoint);
                    }
                    else if(mDataStorage.appAlive && !mDataStorage.isExternalStorageLocked()){
                        // A running download always notifies; an upload or backup notifies only
                        // when phone storage is unavailable for reading or its state is not
                        // mounted. Example: upload running, phone storage readable and mounted, so
                        // display stays false and no notification is posted.
                        boolean display = false;
                        if (isDownloadInProgress)
                            display = true;
                        else if (isUploadInProgress || isBackupInProgress) {
                            boolean isSDCardOnlyDevice = !mStorage.isAvailable(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
                            if (isSDCardOnlyDevice)
                                display = true;
                            else{
                                boolean isOnlyExternalPlusInternal = "mounted".equals(mStorage.getPhoneStorageState(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS));
                                if(!isOnlyExternalPlusInternal)
                                    display = true;
                            }
                        }
                        if (display) {
                            // notification built from the in-progress preferences
                            showSdCardRemovedNotification(context, mPreferencesEndPoint);
                        }
                    }
                    mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "onReceive after isExternalStorageLocked");
                    // Removal is announced with the insert extra false after whichever branch ran,
                    // including a pending logout that only toasted.
                    final Intent sdCardChangedIntent = new Intent("com.bridato.syncdrive.android.ui.SD_CARD_CHANGED");
                    sdCardChangedIntent.putExtra("com.bridato.syncdrive.android.ui.SD_CARD_INSERT_EXTRA", false);
                    context.sendBroadcast(sdCardChangedIntent);
                }
            }
            // Checked by plain if rather than else, so each action still reaches its own branch
            // after the removal block has been skipped.
            if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
                mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "MEDIA_SCANNER_FINISHED");
                // Recomputed with a read-write check, unlike the read-only check that guards
                // removal.
                sdCardMounted = mDataStorage.isSdcardConnected(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                ejectAllowed = true;
                boolean isExternalStorageMounted = "mounted".equals(mStorage.getExternalStorageState(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS));
                if (isExternalStorageMounted) {
                    boolean isEmulated = "mounted".equals(mStorage.getPhoneStorageState(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS));
                    boolean startDownload = !isEmulated;
                    if (startDownload) {
                        // External storage is locked only when it is mounted and phone storage is
                        // not; otherwise the lock state is left as it was.
                        mDataStorage.setExternalStorageLocked(true);
                    }
                }
                final Intent sdCardChangedIntent = new Intent("com.bridato.syncdrive.android.ui.SD_CARD_CHANGED");
                // Insertion is announced on every scanner completion, even when the card check
                // above found no card.
                sdCardChangedIntent.putExtra("com.bridato.syncdrive.android.ui.SD_CARD_INSERT_EXTRA", true);
                context.sendBroadcast(sdCardChangedIntent);
            }
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                // Only a card previously marked absent can take this early path; if sdCardMounted
                // is already true, the broadcast falls through to the recheck below.
                if (!sdCardMounted) {
                    String state = mStorage.getExternalStorageState(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS);
                    if ("mounted".equals(state)) {
                        sdCardMounted = true;
                        if (mApiConfigManager.isLogoutPending()) {
                            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "*** SD card has been mounted.");
                            mToastFactory.makeText(context.getString(R.string.pW), Toast.LENGTH_LONG).show();
                        }
                        mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "< onReceive");
                        // Returns early, so it logs the exit itself and skips the recheck below.
                        return;
                    }
                }
                // Example: card absent and storage state not mounted, so the early path is skipped
                // and this line keeps sdCardMounted false.
                if (!"mounted".equals(mStorage.getExternalStorageState(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS))) {
                    sdCardMounted = false;
                }
            }
            mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "< onReceive");
        }

        /**
         * Uses one builder and one pending intent for every notification it posts, overwriting the
         * title and text before each post. A download posts with id 2; a backup and an upload
         * share id 3, but the upload branch is skipped while a backup runs, so id 3 is posted at
         * most once per call. Each branch clears its marker or ends the backup, so a repeat call
         * finds nothing left to report.
         */
        private void showSdCardRemovedNotification(Context context, PreferencesEndPoint preferencesEndPoint) {
            NotificationBuilder notification = mNotificationFactory.createNotificationWithText(context, R.drawable.cx, context.getString(R.string.ri));
            Intent warningIntent = mWarningFactory.getWarningIntent(context, "err_card_not_inserted");
            warningIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            Bundle bundle = warningIntent.getExtras();
            // DO_EXIT is added to the extras the warning factory put on the intent, and the
            // modified bundle is written back because getExtras returns a copy.
            bundle.putBoolean("DO_EXIT", true);
            warningIntent.putExtras(bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT means a later call updates the extras of the
            // existing pending intent instead of creating another one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, warningIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            boolean isDownloadInProgress = preferencesEndPoint.getBoolean("is_download_in_progress_key");
            boolean isUploadInProgress = preferencesEndPoint.getBoolean("is_upload_in_progress_key");
            boolean isBackupInProgress = mSyncUtils.isBackupRunning();
            if (isDownloadInProgress) {
                String fileName = preferencesEndPoint.getString("download_in_progress_name_key");
                mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "isDownloadInProgress tuturek true, filename: %s", fileName);
                notification.setContentTitle(context.getString(R.string.fB)).
                        setContentText(fileName).
                        setContentIntent(pendingIntent);
                preferencesEndPoint.setBoolean("is_download_in_progress_key", false);
                mNotificationUtils.notifyWithId(2, notification.build());
            }
            if (isBackupInProgress) {
                // The backup notification takes its file name from the upload key, since there is
                // no separate backup name key.
                String fileName = preferencesEndPoint.getString("upload_in_progress_name_key");
                mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "isBackupInProgress tuturek true, filename: %s", fileName);
                notification.setContentTitle(context.getString(R.string.bc)).
                        setContentText(fileName).
                        setContentIntent(pendingIntent);
                mSyncUtils.markBackupFinished();
                mNotificationUtils.notifyWithId(3, notification.build());
            }
            if (isUploadInProgress && !isBackupInProgress) {
                String fileName = preferencesEndPoint.getString("upload_in_progress_name_key");
                mLog.verboseFormat("datalayer.gui.endpoints.tasks.DownloadTask.SDCardBroadcastReceiver", "isUploadInProgress tuturek true, filename: %s", fileName);
                notification.setContentTitle(context.getString(R.string.fB)).
                        setContentText(fileName).
                        setContentIntent(pendingIntent);
                preferencesEndPoint.setBoolean("is_upload_in_progress_key", false);
                mNotificationUtils.notifyWithId(3, notification.build());
            }
        }
    }
}
