/*
 * Runs the restore scan and reports its results. In SCAN_ALL mode, startScan launches a message
 * count, optional time-range stats, an optional oldest-message lookup and a media scan. The media
 * scan waits for onSyncSucceed unless a vault sync has completed or is running. Each callback
 * stores its result, sets its done flag and calls checkScanComplete, which notifies the
 * RestoreScanListener once all four flags are set. In SCAN_MEDIA mode only a gated media scan
 * runs, and finding any media posts a notification and restarts the back-off. All flags and
 * results are shared instance state, so a new startScan replaces the previous scan's.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Notification;

import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.AllMediaScanTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.AllMediaScanTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MediaRestoreScanState;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageStatsTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageStatsTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.OldestMessageGetTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.OldestMessageGetTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreScanListener;
import com.bridato.syncdrive.android.ui.restore.RestoreTimeRange;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RestoreScannerManager implements VaultSyncManager.OnVaultSyncListener {
    /**
     * Preference key holding the epoch-millisecond time at which the last media-only notification
     * was posted. startScan reads it to enforce the back-off, and checkScanComplete writes it.
     */
    public static String backOffPrefKey = "preferencesBackOff";
    private final VaultSyncManager vaultSyncManager;
    private OldestMessageGetTaskFactory oldestMessageTaskFactory;
    private OldestMessageGetTask oldestMessageTask;
    /**
     * Set by cancelScans and cleared by startScan. It stops tasks that have not yet been executed
     * and suppresses checkScanComplete in onSyncFailed; the task callbacks themselves do not
     * consult it.
     */
    private boolean cancelled;
    private AllMediaScanTaskFactory mediaScanTaskFactory;
    private MessageCountTaskFactory messageCountTaskFactory;
    private MessageStatsTaskFactory messageStatsTaskFactory;
    private PreferencesEndPoint preferencesEndPoint;
    private AllMediaScanTask mediaScanTask;
    private MessageStatsTask messageStatsTask;
    private MessageCountTask messageCountTask;
    /**
     * Receives the SCAN_ALL result only. In SCAN_MEDIA mode the outcome is a notification, and
     * this listener is never called.
     */
    private RestoreScanListener scanListener;
    MODE_SCAN scanMode;
    /**
     * These four done flags are reset by startScan. Each is set once its task reports, fails or is
     * skipped, and SCAN_ALL needs all four before it reports.
     */
    boolean messageCountDone;
    boolean statsReceived;
    boolean oldestMessageDone;
    private boolean mediaScanDone;
    private NotificationUtils notificationUtils;
    private NotificationCreator notificationCreator;
    private ApiConfigManager apiConfigManager;
    final Log log;
    /**
     * On error this becomes a MessagesCounts with every count at zero, whereas messagesStats and
     * oldestMessage become null when their tasks fail.
     */
    MessagesCounts messagesCounts;
    MessagesStats messagesStats;
    /**
     * On a media scan error this becomes a new, empty MediaRestoreScanState instead of null.
     */
    private MediaRestoreScanState mediaScanState;
    Message oldestMessage;
    /**
     * SCAN_ALL gathers message data and media for the listener; SCAN_MEDIA checks only media, to
     * decide on a notification.
     */
    public enum MODE_SCAN {SCAN_ALL, SCAN_MEDIA}

    @Inject
    public RestoreScannerManager(AllMediaScanTaskFactory mediaScanTaskFactory,
                                 MessageCountTaskFactory messageCountTaskFactory,
                                 MessageStatsTaskFactory messageStatsTaskFactory,
                                 OldestMessageGetTaskFactory oldestMessageTaskFactory,
                                 PreferencesEndPoint preferencesEndPoint,
                                 NotificationUtils notificationUtils,
                                 NotificationCreator notificationCreator,
                                 ApiConfigManager apiConfigManager,
                                 Log log, final VaultSyncManager vaultSyncManager) {
        this.mediaScanTaskFactory = mediaScanTaskFactory;
        this.messageCountTaskFactory = messageCountTaskFactory;
        this.messageStatsTaskFactory = messageStatsTaskFactory;
        this.preferencesEndPoint = preferencesEndPoint;
        this.notificationUtils = notificationUtils;
        this.notificationCreator = notificationCreator;
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.vaultSyncManager = vaultSyncManager;
        this.oldestMessageTaskFactory = oldestMessageTaskFactory;
    }

    /**
     * Flags must be cleared before any task starts, because the skipped-step branches below call
     * checkScanComplete immediately and would otherwise see the previous scan's flags.
     */
    public final void startScan(RestoreScanListener scanListener, final MODE_SCAN mode) {
        cancelled = false;
        mediaScanDone = false;
        messageCountDone = false;
        statsReceived = false;
        oldestMessageDone = false;
        this.scanListener = scanListener;
        this.scanMode = mode;

        // Scan for calls, sms, mms and media (SCAN_ALL only)
        if (MODE_SCAN.SCAN_ALL == scanMode) {
            messageCountTask = messageCountTaskFactory.create(new AbstractGuiCallback<MessagesCounts>() {
                @Override
                public void onResult(MessagesCounts result) {
                    messagesCounts = result;
                    messageCountDone = true;
                    log.verboseFormat("RestoreScannerManager",
                                      "Mode: %s. Results Scan Calls/Messages: %d calls, %d sms, %d mms",
                                      scanMode.name(), messagesCounts.getCall(), messagesCounts.getSms(),
                                      messagesCounts.getMms());
                    checkScanComplete();
                }

                // A failed count is replaced by zero counts rather than leaving the flag unset, so
                // a failure still lets the scan complete.
                @Override
                public boolean onError(Exception e) {
                    log.verboseFormat("RestoreScannerManager", "mMessageCountTask error");
                    MessagesCounts result = new MessagesCounts();
                    result.setCall(0);
                    result.setMms(0);
                    result.setSms(0);
                    result.setTotal(0);
                    messagesCounts = result;
                    messageCountDone = true;
                    checkScanComplete();
                    return false;
                }
            });
            // A factory may return null, so each task runs only if it was created and the scan has
            // not been cancelled in the meantime.
            if (messageCountTask != null && !cancelled) {
                log.verboseFormat("RestoreScannerManager", "messages scan execute");
                messageCountTask.execute();
            }

            // Stats are fetched only when the time-range restore feature is on, using the day
            // counts that RestoreTimeRange supplies.
            if (apiConfigManager.isRestoreTimeRangeEnabled()) {
                String[] dateArray = RestoreTimeRange.getDayCounts();
                messageStatsTask = messageStatsTaskFactory.create(dateArray, new AbstractGuiCallback<MessagesStats>() {
                    @Override
                    public void onResult(MessagesStats result) {
                        messagesStats = result;
                        statsReceived = true;
                        log.verboseFormat("RestoreScannerManager",
                                          "Mode: %s. Results Scan Calls/Messages stats",
                                          scanMode.name());
                        checkScanComplete();
                    }

                    @Override
                    public boolean onError(Exception e) {
                        log.verboseFormat("RestoreScannerManager", "mMessageStatsTask error");
                        // The listener receives null stats when this task fails.
                        messagesStats = null;
                        statsReceived = true;
                        checkScanComplete();
                        return false;
                    }
                });
                if (messageStatsTask != null && !cancelled) {
                    log.verboseFormat("RestoreScannerManager", "messages stats scan execute");
                    messageStatsTask.execute();
                }
            } else {
                // With the feature off, stats count as received at once. The following check
                // completes the scan only if every other flag is already set.
                statsReceived = true;
                checkScanComplete();
            }

            // The oldest-message lookup runs only when the restoreNoMMCounters feature flag is on;
            // otherwise its flag is set straight away.
            if(apiConfigManager.isFeatureFlagOn("restoreNoMMCounters")) {
                oldestMessageTask = oldestMessageTaskFactory.create(new AbstractGuiCallback<Message>() {
                    @Override
                    public void onResult(Message result) {
                        oldestMessage = result;
                        oldestMessageDone = true;
                        checkScanComplete();
                    }

                    @Override
                    public boolean onError(Exception e) {
                        log.verboseFormat("RestoreScannerManager", "mMessageStatsTask error");
                        oldestMessage = null;
                        oldestMessageDone = true;
                        checkScanComplete();
                        return false;
                    }
                });
                if (oldestMessageTask != null && !cancelled) {
                    log.verboseFormat("RestoreScannerManager", "oldest message search execute");
                    oldestMessageTask.execute();
                }
            }
            else {
                oldestMessageDone = true;
                checkScanComplete();
            }

            // scan media now once synced or while a sync is running; otherwise listen for the sync result, starting a sync
            if (vaultSyncManager.isSyncCompleted() || vaultSyncManager.isSyncInProgress()) {
                log.verboseFormat("RestoreScannerManager", "don't request sync");
                scanMedia();
            } else {
                log.verboseFormat("RestoreScannerManager", "do request sync");
                // The manager registers itself so that onSyncSucceed or onSyncFailed can continue
                // the scan, and both of those callbacks unregister it again.
                vaultSyncManager.addListener(this);
                if (!vaultSyncManager.isSyncCompleted()) {
                    vaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.NORMAL);
                    vaultSyncManager.scheduleSync((ListQueryDto) null);
                }
            }
        } else {
            // media only: scan when the checks pass and the one-day back-off has expired
            boolean attemptedFromSettings =
                    preferencesEndPoint.getBoolean("restore_notif_chk_attempted");
            boolean resourceFlagOn = apiConfigManager.isResourceFlagF();
            // For example, a stored time T allows a scan only once now exceeds T + 86,400,000 ms.
            // The default 0 means no notification has been posted yet, so the back-off is already
            // over.
            boolean backOffExpired =
                    preferencesEndPoint.getLong(backOffPrefKey, 0L) +
                            86400000L < System.currentTimeMillis();
            // If any check fails, nothing is scanned and no notification is posted.
            if (attemptedFromSettings && resourceFlagOn && backOffExpired) {
                if (preferencesEndPoint.getBoolean("restore_notif_chk_attempted")) {
                    scanMedia();
                }
            }
        }
    }

    /**
     * Starts the media scan and is called either directly from startScan or later from
     * onSyncSucceed. A failed scan still sets mediaScanDone, so completion is not blocked.
     */
    private void scanMedia() {
        mediaScanTask = mediaScanTaskFactory.create(new AbstractGuiCallback<MediaRestoreScanState>() {
            @Override
            public void onResult(MediaRestoreScanState result) {
                mediaScanState = result;
                mediaScanDone = true;
                log.verboseFormat("RestoreScannerManager",
                                  "Mode: %s. Results Scan Media: %d photos, %d videos, %d documents, %d music",
                                  scanMode.name(),
                                  result.getPhotos().size(), result.getVideos().size(),
                                  result.getDocuments().size(), result.getSongs().size());
                checkScanComplete();
            }

            @Override
            public boolean onError(Exception e) {
                log.verboseFormat("RestoreScannerManager", "mAllMediaScanTask error");
                mediaScanState = new MediaRestoreScanState();
                mediaScanDone = true;
                checkScanComplete();
                return false;
            }
        });
        if (mediaScanTask != null && !cancelled) {
            log.verboseFormat("RestoreScannerManager", "scanMedia execute");
            mediaScanTask.execute();
        }
    }

    /**
     * Called after every result, failure or skipped step, and it acts only when the flags for the
     * current mode are all set. For example, with stats and the oldest-message lookup both
     * disabled, startScan sets those flags synchronously, and the listener fires when the count
     * and media results have both arrived, whichever comes last.
     */
    final void checkScanComplete() {
        // say we're done if in full scan mode, when counts, stats, oldest message and media are scanned
        // or in media scan mode, if media scan is done
        boolean isReady = (MODE_SCAN.SCAN_ALL == scanMode
                           ? (messageCountDone && statsReceived && oldestMessageDone && mediaScanDone)
                           : mediaScanDone);

        if (isReady) {
            if (MODE_SCAN.SCAN_ALL == scanMode) {
                scanListener.onRestoreScanUpdate(mediaScanState, messagesCounts, messagesStats, oldestMessage);
            } else {
                // Only a scan that found at least one item posts the notification. Stamping the
                // back-off key here is what holds off the next media-only scan for a day.
                if (mediaScanState != null && mediaScanState.getTotalCount() > 0) {
                    // post a notification
                    preferencesEndPoint.setLong(backOffPrefKey, System.currentTimeMillis());
                    Notification notification =
                            notificationCreator.createSimpleNotification(20750);
                    notificationUtils.notifyWithId(20750, notification);
                }
            }
        }
    }

    /**
     * Cancels whichever of the four tasks have been created. Because the fields keep tasks from an
     * earlier scan, those tasks are cancelled too.
     */
    public final void cancelScans() {
        log.verboseFormat("RestoreScannerManager", "scanner manager cancel");
        cancelled = true;
        if (messageCountTask != null) {
            messageCountTask.cancel(true);
        }
        if (mediaScanTask != null) {
            mediaScanTask.cancel(true);
        }
        if (messageStatsTask != null) {
            messageStatsTask.cancel(true);
        }
        if (oldestMessageTask != null) {
            oldestMessageTask.cancel(true);
        }
    }

    @Override
    public void onSyncSucceed(long totalSize, long numberOfFiles, boolean isPartial) {
        log.verboseFormat("RestoreScannerManager", "onSyncSucced");
        scanMedia();
        vaultSyncManager.removeListener(this);
    }

    @Override
    public void onSyncFailed() {
        log.verboseFormat("RestoreScannerManager", "onSyncFailed");
        mediaScanDone = true;
        vaultSyncManager.removeListener(this);
        // after cancelScans the listener is not told
        if (!cancelled) {
            checkScanComplete();
        }
    }
}
