/*
 * Uploads local pictures, songs, movies and documents to the user's remote storage one file at a
 * time, and reports progress, duplicates and failures to registered callbacks. Public requests
 * such as putItem, cancelItem, cancelAll, requestPause and requestResume become actions, and
 * executeAction turns them into doPutItem, doCancelItem, doCancelAll or pause and resume. The
 * first pending item goes through startUpload, a server existence check (ExistenceCallback), a
 * storage estimate (handleStorageUsage) and then startProperUpload, which hands it to an
 * UploadFileTask. The task reports back through uploadCallback, whose onResult or onError calls
 * finishCurrentItem, and that either starts the next item or calls onUploadFinished to end the
 * session. Pause bits from roaming, low battery and the mobile upload limit, lifted by override
 * flags, decide when transfers run, while UploadQueueService and a wake lock keep the process
 * alive during a session.
 */
package com.bridato.syncdrive.android.model.transport;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.analytics.AnalyticsBackup;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImplFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractUploadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FileExistenceTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FileExistenceTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.MovieDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.PictureDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.SongDetailDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.transport.queueprogress.QueueProgressStorage;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FilePathHashtableHandler;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Singleton queue that uploads DescriptionItems one at a time. The head of pendingItems is always
 * the item in progress, and it stays in the queue until finishCurrentItem polls it. Requests from
 * outside (put, cancel, pause, resume) go through performAction. There they either run at once
 * under mSynchronizationLock or wait in actionRequests until the lock holder drains them. Progress
 * of the head item is persisted in queueProgressStorage under group 1, so an interrupted upload
 * can be resumed after a restart.
 */
@Singleton
public class UploadQueue extends PauseableTransport implements Constants,
                                                               SyncConfigurationPrefHelper.SyncConfigurationListener {
    /**
     * Set when the head item really begins (duplicate check, storage check or transfer) and
     * cleared only in onUploadFinished. isUploading() logs a warning when it disagrees with
     * whether pendingItems is empty.
     */
    private final AtomicBoolean isUploadingFlag = new AtomicBoolean(false);
    /**
     * Every item put during the current session, including finished, failed and skipped ones;
     * pendingItems holds only those not yet done. doPutItem clears it when a new queue starts and
     * onUploadFinished clears it at the end, so doCancelItem ignores items from earlier sessions.
     */
    private final List<DescriptionItem> allItems = Collections.synchronizedList(new ArrayList<DescriptionItem>());
    /**
     * Unbounded, so the put in doPutItem never waits. Membership uses DescriptionItem.equals,
     * which is how doPutItem refuses an item that is already pending and how isCurrentItem matches
     * the head.
     */
    private final LinkedBlockingQueue<DescriptionItem> pendingItems = new LinkedBlockingQueue<>();
    /**
     * Sum of getFileSize() over every item queued this session and the denominator of
     * getTotalUploadProgress. Only a new queue resets it, so after onUploadFinished it still
     * describes the last session.
     */
    private long totalQueuedSize;
    /**
     * Bytes of items counted as done. finishCurrentItem adds the full size of each polled head,
     * doCancelItem adds the size of a cancelled waiting item, doCancelAll sets it to
     * totalQueuedSize, and a restored item subtracts its size again.
     */
    private long uploadedSize;
    /**
     * Size of the head item. startProperUpload sets it when it hands the item to a task, onResult
     * zeroes it, and getCurrentFileProgress returns 0 while it is 0.
     */
    private long currentFileSize;
    /**
     * Bytes of the head item already sent, taken from onStatus or from a restored upload status.
     * It is cleared at each item boundary, and startProperUpload builds a fresh status only while
     * it is 0.
     */
    private volatile long uploadedCurrentFileSize;
    /**
     * Optional UI listener from setCallbacks. PermissionCallback hands it a false storage answer
     * and login errors.
     */
    private GuiCallback<Boolean> guiCallback;
    /**
     * Number of pending items with isBackedUp(). Every put, finish and cancel keeps it in step, so
     * cancelBackupItems can tell when the whole queue is backup items.
     */
    private int backedUpItemCount;
    /**
     * Set only by markCancelAllButtonHit and read once by checkAfterCancelAllComplete, which then
     * clears it.
     */
    private boolean cancelAllButtonHit;
    /**
     * doCancelAll sets it just before uploadCallback.cancel, so that cancel also cancels
     * callbackTransfer while more than one item is pending; cancel clears it again.
     */
    private boolean cancelAllRequested;
    /**
     * While true, startUpload asks the server whether the head file already exists before
     * uploading it; a resumed item skips that check.
     */
    private boolean checkDuplicates;
    /**
     * Last value passed to onExternalStorageChange. When it is set and the head lies on external
     * storage, ExistenceCallback fails the head instead of uploading it.
     */
    private boolean externalStorageRemoved;
    /**
     * True after the queue itself registered through startWrapperService with a foreground
     * trigger, and cleared when the last service user leaves. ExistenceCallback reads it when it
     * decides whether to skip a duplicate.
     */
    private boolean foregroundMode;
    /**
     * Set from outside through setUploadStarted, and cleared by onUploadFinished and by a new
     * queue. While it is false, the cancel paths release the wake lock and the service user
     * themselves instead of leaving that to onUploadFinished.
     */
    private boolean uploadStarted;
    /**
     * Transcoded path of the last item handed to a task; checkAfterCancelAllComplete marks items
     * with this path as uploaded.
     */
    private String transcodedPath;
    /**
     * Items counted done this session, whether finished, cancelled or failed; a restored item
     * decrements it.
     */
    private int finishedItemCount;
    /**
     * Items queued this session. It and finishedItemCount go to every progress callback and to the
     * session estimate.
     */
    private int queuedItemCount;
    /**
     * Number of handleStorageUsage calls this session. At 0 the call asks the server for space,
     * and at 1 the call reloads the estimate from preferences.
     */
    private int usageCheckCount;
    /**
     * Local estimate of the account quota and usage, read from preferences and grown by each
     * started item. A value of -1 means the preference was missing, which sends the next item to
     * the server check.
     */
    private long onlineStorageTotal;
    private long onlineStorageUsed;
    /**
     * Set when the local estimate found no room, so the next handleStorageUsage call reloads the
     * preferences.
     */
    private boolean usageCheckNeeded;
    /**
     * Size of the item whose remote space check is outstanding; the next estimate adds it to
     * onlineStorageUsed before zeroing it.
     */
    private long pendingRequestSize;
    /**
     * Bytes sent without Wi-Fi this session. handleMobileUploadLimit compares it with
     * getMobileUploadLimit, and onChunk stores it inside the upload status so a resumed upload
     * keeps counting.
     */
    private long mobileUploadCounter;
    private boolean mobileOverride;
    /**
     * Read only by onSyncSettingsChanged, so a new value takes effect at the next change of the
     * is.wifi.on setting.
     */
    private boolean allowMobileUpload;
    /**
     * Status object shared with the running UploadFileTask: fresh for a new item, restored from
     * storage on resume, and serialized after every chunk.
     */
    private RemoteFileManager.Status uploadStatus;
    /**
     * Actions that could not run at once because mSynchronizationLock was busy. actionLock guards
     * every put, peek and poll, so reduceActions can merge into the head while other threads add
     * actions.
     */
    private final LinkedBlockingQueue<ActionBase> actionRequests = new LinkedBlockingQueue<ActionBase>();
    /**
     * Guards actionRequests. It is held only around single queue operations, never while an action
     * runs.
     */
    private final Object actionLock = new Object();
    /** Held while the queue changes its items or runs an action (see the class comment). */
    private final ReentrantLock mSynchronizationLock = new ReentrantLock();
    /**
     * Retries after an aborted HTTP request. It is reset whenever progress moves forward, and
     * onHttpRequestAbort gives up once it reaches 2.
     */
    private int restartCount;
    /**
     * Listener for every thumbnail cache request made here. When a clone request for a picture
     * completes, on success or on error, indexImage saves two image values under the item's id.
     */
    private ThumbnailCacheManager.OnLoadResponseListener loadResponseListener =
        new ThumbnailCacheManager.OnLoadResponseListener() {
            @Override
            public final void onLoadUrl(ThumbnailCacheManager.LoadRequest r, String value) {
                log.verboseFormat(
                    "UploadQueue", "value operation successful, r.key: %s, value: %s", r.getKey(), value);
            }

            // Acts only on a CloneLoadRequest tagged with a picture ThumbnailRequestTag. It
            // preloads two SAVE requests keyed by tag.id, one with the clone key and one with the
            // thumbnail key, and both report back to this same listener.
            private void indexImage(ThumbnailCacheManager.LoadRequest r) {
                if (r instanceof ThumbnailCacheManagerImpl.CloneLoadRequest &&
                    r.getTag() instanceof ThumbnailCacheManager.ThumbnailRequestTag) {
                    final ThumbnailCacheManager.ThumbnailRequestTag tag =
                        (ThumbnailCacheManager.ThumbnailRequestTag) r.getTag();
                    if (ThumbnailCacheManager.MediaType.PICTURE == tag.mediaType) {
                        log.verboseFormat("UploadQueue", "handleImageIndex, to index images, itemUid: %s", tag.id);
                        ThumbnailCacheManagerImpl.ValueLoadRequest request =
                            new ThumbnailCacheManagerImpl.ValueLoadRequest(tag.id,
                                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE,
                                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE,
                                        ((ThumbnailCacheManagerImpl.CloneLoadRequest)r).getCloneKey(),
                                        UploadQueue.this.loadResponseListener);

                        thumbnailCacheProvider.get().preload(request);

                        request =
                            new ThumbnailCacheManagerImpl.ValueLoadRequest(tag.id,
                                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE,
                                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE,
                                        ((ThumbnailCacheManagerImpl.CloneLoadRequest)r).getThumbnailKey(),
                                        UploadQueue.this.loadResponseListener);

                        thumbnailCacheProvider.get().preload(request);
                    }
                }
            }

            @Override
            public final void onLoaded(ThumbnailCacheManager.LoadRequest r, Drawable drawable) {
                log.verboseFormat(
                    "UploadQueue", "operation successfully r.key: %s", r.getKey());
                indexImage(r);
            }

            @Override
            public final void onLoadError(ThumbnailCacheManager.LoadRequest r, Throwable err) {
                log.verboseFormat(
                    "UploadQueue", "operation failed r.key: %s, r: %s ", r.getKey(), r);
                indexImage(r);
            }

            @Override
            public final Drawable transformDrawable(Drawable drawable, ThumbnailCacheManager.LoadRequest req) {
                // Cached drawables pass through unchanged.
                return drawable;
            }
        };
    /**
     * Receives the answer of checkAvailableSpaceRemotely from handleStorageUsage;
     * ExistenceCallback also sends errors to it.
     */
    private PermissionCallback permissionCallback;

    /**
     * Paired with releaseWakeLock, which onUploadFinished, requestPause and the cancel paths call.
     * requestResume takes the lock again only when the queue really resumed while uploading.
     */
    public final void acquireWakeLock() {
        syncUtils.acquireWakeLock(mWakeLock, "UploadQueue");
    }

    private void releaseWakeLock() {
        syncUtils.releaseWakeLock(mWakeLock, "UploadQueue");
    }

    /**
     * Registers userId as a service user, once per id, and starts UploadQueueService unless it
     * already runs in the needed mode. uploadQueueState.isQueuePaused() is true while the service
     * is between onStartCommand and onDestroy, and isManagerPaused() is true once it has called
     * startForeground. Example: the service runs in the background (true, false) and a foreground
     * trigger arrives, so the intent is sent again with foreground_required true and
     * onStartCommand promotes the service. Everything runs under uploadQueueState.lock, the lock
     * the service uses for these flags.
     */
    public final void startWrapperService(String userId, boolean isForegroundUserTrigger) {
        log.verboseFormat("UploadQueue", "startWrapperService(id=%s, isForegroundRequired=%b) #wlfs",
                userId, isForegroundUserTrigger);
        synchronized (uploadQueueState.lock) {
            if (!serviceUsers.contains(userId)) {
                log.verboseFormat("UploadQueue", "startWrapperService: new service user: %s #wlfs", userId);
                serviceUsers.add(userId);
            } else {
                log.verboseFormat("UploadQueue", "startWrapperService: existing service user: %s #wlfs", userId);
            }
            boolean isServiceRunning = uploadQueueState.isQueuePaused();
            boolean isForegroundStarted = isServiceRunning && uploadQueueState.isManagerPaused();
            if (isServiceRunning && (!isForegroundUserTrigger || isForegroundStarted)) {
                log.verboseFormat("UploadQueue", "startWrapperService: already running #wlfs");
            } else {
                log.verboseFormat("UploadQueue", "startWrapperService: starting service,"
                        + " isServiceRunning=%b, isForegroundRequired=%b, isForegroundStarted=%b #wlfs",
                        isServiceRunning, isForegroundUserTrigger, false);
                Intent i = new Intent(context, UploadQueueService.class);
                i.putExtra("foreground_required", isForegroundUserTrigger);
                // A failed start is only logged; the user stays registered and the queue goes on
                // without the service.
                try {
                    context.startService(i);
                } catch (Exception e) {//catch all exceptions if error occurred
                    log.verboseFormat("UploadQueue", "Exception at startService(UploadQueueService.class): %s", e.getMessage());
                }
            }
            // Only the queue's own registration turns foregroundMode on; other users never do.
            if (isForegroundUserTrigger
                    && UploadQueue.class.getName().equals(userId)) {
                foregroundMode = true;
            }
            dumpServiceUsers();
        }
    }

    /**
     * Removes userId and stops UploadQueueService only when no users remain, so each user that
     * called startWrapperService must call this once. An unknown id changes nothing.
     */
    public final void stopWrapperService(String userId) {
        synchronized (uploadQueueState.lock) {
            if (!serviceUsers.contains(userId)) {
                log.verboseFormat("UploadQueue", "stopWrapperService: unknown service user: %s #wlfs", userId);
            } else {
                log.verboseFormat("UploadQueue", "stopWrapperService: existing service user: %s #wlfs", userId);
                serviceUsers.remove(userId);
                if (serviceUsers.isEmpty()) {
                    log.verboseFormat("UploadQueue", "stopWrapperService: no users left, stopping service #wlfs");
                    Intent i = new Intent(context, UploadQueueService.class);
                    context.stopService(i);
                    foregroundMode = false;
                } else {
                    log.verboseFormat("UploadQueue", "stopWrapperService: can not stop, there are other users #wlfs");
                }
            }
            dumpServiceUsers();
        }
    }

    /**
     * Reads foregroundMode under the same lock that start and stop use to write it.
     */
    public final boolean isUsingWrapperServiceInForeground() {
        synchronized (uploadQueueState.lock) {
            log.verboseFormat("UploadQueue",
                    "isUsingWrapperServiceInForegroundMode returns %b #wlfs",
                            foregroundMode);
            return foregroundMode;
        }
    }

    /**
     * Callers hold uploadQueueState.lock, which also guards serviceUsers.
     */
    private void dumpServiceUsers() {
        log.verboseFormat("UploadQueue", "dumpServiceUsers #wlfs");
        for (String serviceUser : serviceUsers) {
            log.verboseFormat("UploadQueue", "- service user: %s #wlfs", serviceUser);
        }
    }

    /**
     * Kinds of deferred request handled by executeAction.
     */
    private enum ActionRequest {
        PAUSE_RESUME,
        PUT_ITEM,
        PUT_ITEM_IN_PROGRESS,
        RETRY_ITEM,
        CANCEL_ITEM,
        CANCEL_BACKUP,
        CANCEL_ALL
    }

    /**
     * The request tag tells executeAction which subclass to cast to, so each subclass constructor
     * must set it.
     */
    private static class ActionBase {
        public ActionRequest request;
    }

    /**
     * retryFile reaches doPutItem as isRestore.
     */
    private class ActionPutItem extends ActionBase {
        public DescriptionItem item;
        public boolean retryFile;

        public ActionPutItem(DescriptionItem i, boolean retry) {
            super();
            request = ActionRequest.PUT_ITEM;
            item = i;
            retryFile = retry;
        }
    }

    /**
     * Runs as doPutItem with fromCache true: the network check is skipped, and as the first
     * pending item it resumes from stored progress.
     */
    private class ActionPutItemInProgress extends ActionBase {
        public DescriptionItem item;

        public ActionPutItemInProgress(DescriptionItem item) {
            this.request = ActionRequest.PUT_ITEM_IN_PROGRESS;
            this.item = item;
        }
    }

    private class ActionRetryItem extends ActionBase {
        public DescriptionItem item;

    }

    /**
     * Runs doCancelItem; onExternalStorageChange also creates these for items on removed storage.
     */
    private class ActionCancelItem extends ActionBase {
        public DescriptionItem item;

        public ActionCancelItem(DescriptionItem i) {
            super();
            request = ActionRequest.CANCEL_ITEM;
            item = i;
        }

    }

    private class ActionCancelBackup extends ActionBase {
        public ActionCancelBackup() {
            super();
            request = ActionRequest.CANCEL_BACKUP;
        }
    }

    private class ActionCancelAll extends ActionBase {
        public ActionCancelAll() {
            super();
            request = ActionRequest.CANCEL_ALL;
        }

    }

    /**
     * Carries a pause mask and a resume mask; either may be 0. A second one queued behind it is
     * merged by reduceActions instead of being queued.
     */
    private class ActionPauseResume extends ActionBase {
        public int pauseReason;
        public int resumeReason;

        public ActionPauseResume(int pause, int resume) {
            super();
            request = ActionRequest.PAUSE_RESUME;
            pauseReason = pause;
            resumeReason = resume;
        }
    }

    /**
     * Receives the remote storage check started by handleStorageUsage.
     */
    private class PermissionCallback extends AbstractGuiCallback {
        /**
         * A true answer starts the head item the same way handleStorageUsage's local path does;
         * with an empty queue it reports an error to guiCallback or only logs. A false answer
         * reaches only guiCallback, and without one nothing happens.
         */
        @Override
        public final void onResult(Object result) {
            Boolean isAccessAllowed = (Boolean) result;
            if (guiCallback != null && !isAccessAllowed) {
                guiCallback.onResult(isAccessAllowed);
            } else {
                if (isAccessAllowed.booleanValue()) {
                    DescriptionItem firstItem = pendingItems.peek();
                    if (firstItem == null) {
                        if (guiCallback != null) {
                            guiCallback.onError(new NullPointerException("empty item"));
                        } else {
                            log.warn("UploadQueue", "item is empty");
                        }
                    } else {
                        // Marks the queue uploading and zeroes the current byte count, so
                        // startProperUpload(false) builds a fresh status and stores the item.
                        isUploadingFlag.set(true);
                        syncListener.onSyncStarted();
                        fileExistenceTask = null;
                        uploadedCurrentFileSize = 0;
                        // auto start
                        startProperUpload(false);
                    }
                }
            }
        }

        /**
         * Only a ModelException with code err_cannot_login goes to guiCallback, and only when one
         * is set. Every other error goes to uploadCallback.onError, which fails and finishes the
         * head item, and its return value is passed back.
         */
        @Override
        public final boolean onError(Exception e) {
            boolean ret = false;
            if (e instanceof ModelException
                    && "err_cannot_login".equals(((ModelException) e).getCode())
                    && guiCallback != null) {
                ret = guiCallback.onError(e);
            } else {
                ret = uploadCallback.onError(e);
            }
            return ret;
        }
    }

    private final Context context;

    private final AuthenticationManager authenticationManager;
    private final SyncListener syncListener;
    private Provider<ThumbnailCacheManager> thumbnailCacheProvider;
    private final PreferencesEndPoint preferencesEndPoint;
    private final RemoteDataEndPoint remoteDataEndPoint;
    private final ApiConfigManager apiConfigManager;
    private final SyncUtils syncUtils;
    private final Storage storage;
    private final SyncConfigurationPrefHelper syncConfigPrefHelper;
    private final DataStorage dataStorage;
    private final RemoteDescriptionFactory remoteDescriptionFactory;
    private final WifiStatusProvider wifiStatusProvider;
    private final ConnectivityState connectivityState2;
    private final RemoteFileManagerImplFactory remoteFileManagerFactory;
    private final FilePathHashtableHandler filePathHashtableHandler;
    private final ServiceUnavailableHandler serviceUnavailableHandler;
    private final StorageMeterTaskFactory storageMeterTaskFactory;
    private final UploadQueueState uploadQueueState;
    private final QueueProgressStorage queueProgressStorage;
    private final VaultSyncManager vaultSyncManager;
    private final SyncState syncState;
    private final Security security;
    private AnalyticsBackup analyticsBackup;
    private final FileExistenceTaskFactory fileExistenceTaskFactory;
    /**
     * Read once from a boolean resource. When true, a manual upload that the server already holds
     * is uploaded again with the server's token and checksum instead of being skipped.
     */
    private final boolean featureEnabled;
    /**
     * The single callback given to every UploadFileTask. It moves the queue forward and forwards
     * events to callbackTransfer.
     */
    private final AbstractUploadCallback<List<FileNode>> uploadCallback;
    private final LooperUtils looperUtils;
    /**
     * Null whenever no transfer is set up. startProperUpload builds a task only while this is
     * null, so every path that moves to a new item or retries clears it first.
     */
    private UploadFileTask uploadFileTask;
    /**
     * Server existence check for the head item; executeAction looks at its status on resume.
     */
    private FileExistenceTask fileExistenceTask;
    private PowerManager.WakeLock mWakeLock;
    private OnMediaUploadListener mediaUploadListener;
    private SessionTransferData sessionTransferData;
    /**
     * In-memory copy of the stored head item, cleared together with the stored progress;
     * getPersistedItemInProgress fills it from storage when it is null.
     */
    private DescriptionItem itemInProgress;
    /**
     * Outer listener from setCallbacks. It may be null, and every call site checks it.
     */
    private AbstractUploadCallback<List<FileNode>> callbackTransfer;

    /**
     * Ids of the parties keeping UploadQueueService alive; guarded by uploadQueueState.lock.
     */
    private ArrayList<String> serviceUsers;

    /**
     * Stores the injected collaborators, registers with SyncConfigurationPrefHelper so
     * onSyncSettingsChanged gets called, reads featureEnabled, and builds uploadCallback and the
     * partial wake lock. checkDuplicates starts true, and the service user list and transfer
     * statistics start empty.
     */
    @Inject
    public UploadQueue(Context context, Log log, final LooperUtils looperUtils, AuthenticationManager authenticationManager,
                       SyncListener syncListener, Provider<ThumbnailCacheManager> thumbnailCacheProvider,
                       PreferencesEndPoint preferencesEndPoint, RemoteDataEndPoint remoteDataEndPoint,
                       PowerManager powerManager, ApiConfigManager apiConfigManager, SyncUtils syncUtils, Storage storage,
                       SyncConfigurationPrefHelper syncConfigPrefHelper, DataStorage dataStorage,
                       RemoteDescriptionFactory remoteDescriptionFactory, WifiStatusProvider wifiStatusProvider,
                       ConnectivityState connectivityState2, TelephonyState telephonyState, BatteryState batteryState,
                       RemoteFileManagerImplFactory remoteFileManagerFactory, FilePathHashtableHandler filePathHashtableHandler,
                       ServiceUnavailableHandler serviceUnavailableHandler, StorageMeterTaskFactory storageMeterTaskFactory,
                       UploadQueueState uploadQueueState, OnMediaUploadListener mediaUploadListener, QueueProgressStorage queueProgressStorage,
                       VaultSyncManager vaultSyncManager, SyncState syncState, Security security,
                       AnalyticsBackup analyticsBackup, FileExistenceTaskFactory fileExistenceTaskFactory,
                       Resources res) {
        // PauseableTransport receives the connectivity, telephony and battery states; the roaming
        // and battery hooks below are its callbacks.
        super(log, connectivityState2, telephonyState, batteryState);
        this.serviceUsers = new ArrayList<String>();
        this.sessionTransferData = new SessionTransferData();

        this.checkDuplicates = true;
        this.permissionCallback = new PermissionCallback();

        this.context = context;
        this.authenticationManager = authenticationManager;
        this.syncListener = syncListener;
        this.thumbnailCacheProvider = thumbnailCacheProvider;
        this.preferencesEndPoint = preferencesEndPoint;
        this.remoteDataEndPoint = remoteDataEndPoint;
        this.apiConfigManager = apiConfigManager;
        this.syncUtils = syncUtils;
        this.storage = storage;
        this.syncConfigPrefHelper = syncConfigPrefHelper;
        this.dataStorage = dataStorage;
        this.remoteDescriptionFactory = remoteDescriptionFactory;
        this.wifiStatusProvider = wifiStatusProvider;
        this.connectivityState2 = connectivityState2;
        this.remoteFileManagerFactory = remoteFileManagerFactory;
        this.filePathHashtableHandler = filePathHashtableHandler;
        this.serviceUnavailableHandler = serviceUnavailableHandler;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.uploadQueueState = uploadQueueState;
        this.mediaUploadListener = mediaUploadListener;
        this.queueProgressStorage = queueProgressStorage;
        this.vaultSyncManager = vaultSyncManager;
        this.syncState = syncState;
        this.security = security;
        this.analyticsBackup = analyticsBackup;
        this.fileExistenceTaskFactory = fileExistenceTaskFactory;
        this.syncConfigPrefHelper.addListener(this);
        this.featureEnabled = res.getBoolean(R.bool.a);
        this.looperUtils = looperUtils;
        this.uploadCallback = new AbstractUploadCallback(log) {

            // Handles a finished transfer of the head item and does nothing when isUploading() is
            // false. It marks the item uploaded, finds a checksum, refreshes the thumbnail cache,
            // removes the item from the path table and copies server metadata. finishCurrentItem
            // then starts the next item or ends the session, and only after that does
            // callbackTransfer.onResult run.
            @Override
            public final void onResult(Object result) {
                List<FileNode> nodes = (List<FileNode>) result;
                log.verboseFormat("UploadQueueCallBack", "onSuccess()");

                // Cleared first so progress read during the steps below holds no partial count for
                // this item; finishCurrentItem later adds the item's full size.
                uploadedCurrentFileSize = 0;
                currentFileSize = 0;

                if (isUploading()) {
                    String checksum = null;

                    // first, finish the existing item
                    pendingItems.peek().setUploaded();

                    // The checksum comes from the server's first node when it has one, or else
                    // from hashing the local file if that file still exists. With neither, the
                    // cache is not updated.
                    log.error("UploadQueueCallBack", "onSuccess() mCallbackTransfer: %s",
                            callbackTransfer == null ? null : callbackTransfer.getClass().getName());

                    // Add to cache
                    DescriptionItem item = pendingItems.peek();
                    if (null != nodes && !nodes.isEmpty() && !TextUtils.isEmpty(nodes.get(0).getChecksum())) {
                        checksum = nodes.get(0).getChecksum();
                        item.setChecksum(checksum);
                        // createThumbnailRequestTag returns null for unsupported item types or a
                        // missing path, and in either case indexing is skipped.
                        ThumbnailCacheManager.ThumbnailRequestTag tag = (ThumbnailCacheManager.ThumbnailRequestTag) createThumbnailRequestTag(item);

                        if (null != tag && null != tag.path) {
                            // The tag id is the item uid; an empty uid falls back to the checksum,
                            // so the cache entry still gets a key.
                            if (TextUtils.isEmpty(tag.id)) {
                                tag.id = nodes.get(0).getChecksum();
                            }

                            // For pictures and videos, any load of the matching clone request is
                            // cancelled in the cache.
                            if (ThumbnailCacheManager.MediaType.PICTURE == tag.mediaType
                                    || ThumbnailCacheManager.MediaType.VIDEO == tag.mediaType) {
                                ThumbnailCacheManagerImpl.CloneLoadRequest castRequest =
                                    new ThumbnailCacheManagerImpl.CloneLoadRequest(tag.path,
                                            tag.id, tag.thumbnailUrl, loadResponseListener);
                                castRequest.setTag(tag);
                                thumbnailCacheProvider.get().cancelLoad(castRequest);
                            }

                            log.verboseFormat("UploadQueue", "handleLocalIndexCache, itemUid: %s", tag.id);

                            // Pictures get no value request here. Videos, songs and documents get
                            // a SAVE request of their own type, and IMAGE remains only for a media
                            // type outside these.
                            if (ThumbnailCacheManager.MediaType.PICTURE != tag.mediaType) {
                                ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType valueType =
                                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE;
                                if (ThumbnailCacheManager.MediaType.VIDEO == tag.mediaType) {
                                    valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.VIDEO;
                                } else if (ThumbnailCacheManager.MediaType.SONG == tag.mediaType) {
                                    valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.SONG;
                                } else if (ThumbnailCacheManager.MediaType.DOC == tag.mediaType) {
                                    valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.DOCS;
                                }

                                ThumbnailCacheManagerImpl.ValueLoadRequest valueRequest =
                                    new ThumbnailCacheManagerImpl.ValueLoadRequest(tag.id, valueType,
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE,
                                    tag.thumbnailUrl, loadResponseListener);
                                thumbnailCacheProvider.get().preload(valueRequest);
                            }
                        }
                    } else if (!TextUtils.isEmpty(item.getLocalFilePath()) && new File(item.getLocalFilePath()).exists()) {
                        // Fallback checksum from the local file, followed by the same cache steps
                        // as above.
                        checksum = security.hashFile(item.getLocalFilePath());
                        item.setChecksum(checksum);
                        ThumbnailCacheManager.ThumbnailRequestTag tag = (ThumbnailCacheManager.ThumbnailRequestTag) createThumbnailRequestTag(item);

                        if (null != tag && null != tag.path) {
                            if (TextUtils.isEmpty(tag.id)) {
                                tag.id = checksum;
                            }

                            if (ThumbnailCacheManager.MediaType.PICTURE == tag.mediaType
                                    || ThumbnailCacheManager.MediaType.VIDEO == tag.mediaType) {
                                ThumbnailCacheManagerImpl.CloneLoadRequest castRequest =
                                    new ThumbnailCacheManagerImpl.CloneLoadRequest(tag.path,
                                            tag.id, tag.thumbnailUrl, loadResponseListener);
                                castRequest.setTag(tag);
                                thumbnailCacheProvider.get().cancelLoad(castRequest);
                            }

                            log.verboseFormat("UploadQueue", "handleLocalIndexCache, itemUid: %s", tag.id);

                            if (ThumbnailCacheManager.MediaType.PICTURE != tag.mediaType) {
                                ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType valueType =
                                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE;
                                if (ThumbnailCacheManager.MediaType.VIDEO == tag.mediaType) {
                                    valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.VIDEO;
                                } else if (ThumbnailCacheManager.MediaType.SONG == tag.mediaType) {
                                    valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.SONG;
                                } else if (ThumbnailCacheManager.MediaType.DOC == tag.mediaType) {
                                    valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.DOCS;
                                }

                                ThumbnailCacheManagerImpl.ValueLoadRequest valueRequest =
                                    new ThumbnailCacheManagerImpl.ValueLoadRequest(tag.id, valueType,
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE,
                                    tag.thumbnailUrl, loadResponseListener);
                                thumbnailCacheProvider.get().preload(valueRequest);
                            }
                        }
                    } else {
                        log.error("UploadQueueCallBack", "can't find checksum won't index");
                        log.verboseFormat("UploadQueueCallBack", "response: %s", new ObjectArray(nodes));
                    }

                    // Only a non-empty server response removes the item from
                    // filePathHashtableHandler and tells mediaUploadListener; the boolean reports
                    // whether the removal happened.
                    if (nodes != null && !nodes.isEmpty()) {
                        // Now remove the record from the cache
                        boolean removeFromCurrentSyncCacheRecoveried
                                = filePathHashtableHandler.removeItem(item);

                        if (mediaUploadListener != null) {
                            mediaUploadListener.onItemUploaded(item, removeFromCurrentSyncCacheRecoveried);
                        }

                        FileNode node = nodes.get(0);

                        // Server metadata is copied onto the item according to its file type
                        // string; items of any other type are left unchanged.
                        if (node != null) {
                            if ("PICTURE".equals(item.getFileType())) {
                                PictureDetailDescriptionItem details = remoteDescriptionFactory
                                        .createPictureDetailItem(node);
                                ((PictureDescriptionItem) item).setContentToken(details.getCaption());
                                ((PictureDescriptionItem) item).setResolution(details.getLocation());
                                ((PictureDescriptionItem) item).setCreationDate(details.getDate());
                            } else if ("SONG".equals(item.getFileType())) {
                                SongDetailDescriptionItem details =
                                        remoteDescriptionFactory.createSongDetailItem(node);
                                ((SongDescriptionItem) item).setLenghtTime(details.getArtist());
                            } else if ("MOVIE".equals(item.getFileType())) {
                                MovieDetailDescriptionItem details =
                                        remoteDescriptionFactory.createMovieDetailItem(node);
                                ((MovieDescriptionItem) item).setDuration(details.getDirector());
                            }
                        }
                    } else {
                        log.error("UploadQueueCallBack", "onSuccess() - potential error, response returned empty!");
                    }
                    // Runs before callbackTransfer.onResult, so that callback sees the queue
                    // already advanced, with the next item started or the session finished.
                    finishCurrentItem();

                    if (callbackTransfer != null) {
                        callbackTransfer.onResult(nodes);
                    }
                }
            }

            // Maps transfer progress onto the head item. A negative total goes to onError as
            // err_io, and a zero total is ignored. Example: 2,500,000 of 10,000,000 bytes gives 25
            // percent. Any growth in sent bytes resets restartCount, so abort retries are counted
            // only while no progress is made.
            @Override
            public final void onStatus(RemoteFileManager.Status status) {
                long currentBytes = status.getBytesTransferred();
                long totalBytes = status.getTotalBytes();
                log.verboseFormat("UploadQueueCallBack", "> onProgressChange(currentBytes=%d, totalBytes=%d", currentBytes,
                        totalBytes);
                if (0 > totalBytes) {
                    onError(new ModelException("err_io"));
                } else if (0 < totalBytes && isUploading()) {
                    int percentage = (int) ((currentBytes * 100) / totalBytes);

                    if (uploadedCurrentFileSize < currentBytes) {
                        log.verboseFormat("UploadQueueCallBack", "mRestartCount -> 0");
                        restartCount = 0;
                    }
                    uploadedCurrentFileSize = currentBytes;

                    DescriptionItem element = pendingItems.peek();
                    if (element != null) {
                        element.setProgress(percentage);
                    } else {
                        log.warn("UploadQueueCallBack", "element = null");
                    }

                    AbstractUploadCallback<List<FileNode>> callback = callbackTransfer;
                    if (callback != null) {
                        callback.onProgressChange(currentBytes, totalBytes, getUploadedBytes(),
                                totalQueuedSize, finishedItemCount, queuedItemCount);
                    } else {
                        log.error("UploadQueueCallBack", "mCallbackTransfer = null");
                    }
                }
                log.verboseFormat("UploadQueueCallBack", "< onProgressChange()");
            }

            // With an exception, the head item, if any, is marked failed, and finishCurrentItem
            // removes it and starts the next, so one failure does not stop the queue. A null
            // exception skips both steps. The result is callbackTransfer's answer, or false when
            // none is set.
            @Override
            public final boolean onError(Exception e) {
                log.verboseFormat("UploadQueueCallBack", "onError(%s)", e);
                if (e != null) {
                    log.verboseWithThrowable("UploadQueueCallBack", "Upload fail", e);
                    if (getPendingItemCount() > 0) {
                        pendingItems.peek().setFailed();
                    }

                    finishCurrentItem();
                }
                return callbackTransfer != null && callbackTransfer.onError(e);
            }

            // Stops the running transfer and marks the head item failed, but doesn't remove it;
            // callers follow with finishCurrentItem or clear the queue. callbackTransfer is told
            // only for a cancel all or when this was the last pending item.
            @Override
            public final void cancel() {
                log.verboseFormat("UploadQueueCallBack", "> cancel()");

                if (uploadFileTask != null) {
                    uploadFileTask.cancel();
                }

                super.cancel();

                if (!pendingItems.isEmpty()) {
                    pendingItems.peek().setFailed();
                }

                if (callbackTransfer != null) {
                    // With several items left and no cancel all, callbackTransfer is not
                    // cancelled, because the queue goes on.
                    if (cancelAllRequested || 1 == getPendingItemCount()) {
                        callbackTransfer.cancel();
                        cancelAllRequested = false;
                    }
                }

                // hasBackedUpItemsPending is false whenever the queue is not uploading, so sync is
                // then disabled.
                syncListener.setSyncEnabled(hasBackedUpItemsPending());

                log.verboseFormat("UploadQueueCallBack", "< cancel()");
            }

            // After each chunk, the upload status is stored as dataType 2, id 0, and the chunk
            // reference as dataType 100 keyed by its index, all in group 1.
            // startProperUpload(true) and getPersistedItemInProgress read them back. A failure to
            // store is only logged. Actions deferred while the transfer ran are then drained.
            @Override
            public final void onChunk(TransportCallback.ChunkRef chunkRef) {
                log.verboseFormat("UploadQueueCallBack", "onChunkStep()");
                if (chunkRef != null) {
                    // The mobile counter is written into the status before serializing, so
                    // startProperUpload can restore it on resume.
                    try {
                        ((RemoteFileManagerImpl.UploadStatus) uploadStatus).setQueueMobileUploadCounter(mobileUploadCounter);
                        RemoteFileManagerImpl.UploadStatus status = (RemoteFileManagerImpl.UploadStatus) uploadStatus;
                        if (status != null) {
                            byte[] uploadStatusBytes = serialize(status);
                            byte[] chunkRefBytes = (chunkRef == null) ? null : serialize(chunkRef);
                            if (chunkRef == null) {
                                queueProgressStorage.storeProgress(1,
                                        2,
                                        0,
                                        uploadStatusBytes);
                            } else {
                                queueProgressStorage.storeProgressBatch(1,
                                        new int[] {2, 100},
                                        new int[] {0, chunkRef.getIndex()},
                                        new byte[][] {uploadStatusBytes, chunkRefBytes});
                            }
                        }
                    } catch (IOException e) {
                        log.verboseWithThrowable("UploadQueueCallBack", "onChunkStep: Could not persist status and chunkref", e);
                    }
                }
                processActionQueue();
            }

            // Runs under mSynchronizationLock, so no other action can run in between, and drains
            // deferred actions first. With a network and restartCount below 2, the task is dropped
            // and the head restarted unless the queue is paused. Otherwise the whole queue is
            // cancelled and err_conn reported. Example: three aborts without progress give
            // restartCount 1, then 2, and the third abort cancels everything.
            @Override
            public final void onHttpRequestAbort() {
                log.verboseFormat("UploadQueueCallBack", "> onHttpRequestAbort()");
                mSynchronizationLock.lock();
                try {
                    // restore cached actions, if any
                    processActionQueue();
                    log.verboseFormat("UploadQueueCallBack", "mRestartCount = %d", restartCount);
                    if ((getActiveNetworkType() >= 0) && (2 > restartCount)) {
                        // Dropping the task lets startProperUpload build a new one; it does
                        // nothing while a task exists.
                        if (uploadFileTask != null) {
                            restartCount++;
                            uploadFileTask = null;
                        }

                        // don't retry, when upload is paused or has no items
                        if (0 == pauseReason) {
                            if (!pendingItems.isEmpty()) {
                                // When bytes were already sent, uploadedCurrentFileSize is above
                                // 0, so startProperUpload keeps the current uploadStatus and the
                                // stored rows instead of starting the file over.
                                startProperUpload(false);
                            }
                        }
                    } else {
                        // no network connection / still no network connection
                        doCancelAll(false);
                        // onError reports err_conn to callbackTransfer; the queue is already
                        // empty, so no item is marked failed there.
                        uploadCallback.onError(new ModelException("err_conn"));
                    }
                } finally {
                    mSynchronizationLock.unlock();
                }
                log.verboseFormat("UploadQueueCallBack", "< onHttpRequestAbort()");
            }

            // Part sizes reported here count toward the mobile upload limit through
            // trackMobileUpload.
            @Override
            public final void onRetry(int partSizeBytes) {
                trackMobileUpload(partSizeBytes);
            }
        };
        // A partial wake lock keeps the CPU running with the screen off; syncUtils takes and
        // releases it under the tag UploadQueue.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VCUPLOADQ");
        log.verboseFormat("UploadQueue", "wakeLock created");
    }

    /**
     * Tests bit 0x80 (128) of pauseReason, the bit that onRoaming pauses and resumes.
     */
    public final synchronized boolean isRoaming() {
        return (128 == (pauseReason & 0x80));
    }

    /**
     * Logs a warning when the flag disagrees with the queue, that is uploading with nothing
     * pending or idle with items pending, but returns the flag either way.
     */
    public final synchronized boolean isUploading() {
        if (isUploadingFlag.get() == pendingItems.isEmpty()) {
            log.warn("UploadQueue", "mIsUploading=%b, mPendingItemsQueue.isEmpty()=%b", isUploadingFlag.get(),
                    pendingItems.isEmpty());
        }
        return isUploadingFlag.get();
    }

    public final int getPendingItemCount() {
        return pendingItems.size();
    }

    /**
     * Percent of the head item sent, e.g. 3,000,000 of 12,000,000 bytes gives 25. It is 0 when no
     * size is known, which avoids a division by zero.
     */
    public final synchronized int getCurrentFileProgress() {
        return (0 == currentFileSize) ? (0) : ((int) ((uploadedCurrentFileSize * 100) / currentFileSize));
    }

    /**
     * Percent of the whole session, (uploadedSize + uploadedCurrentFileSize) * 100 /
     * totalQueuedSize. Example: 40 MB done plus 10 MB of the head out of 200 MB gives 25. It reads
     * 0 before anything is queued.
     */
    public final synchronized int getTotalUploadProgress() {
        log.verboseFormat("UploadQueue", "getUploadedSizeProgress > mUploadedSize=%d, mUploadedCurrentFileSize=%d, mUploadTotalSize=%d",
                uploadedSize, uploadedCurrentFileSize, totalQueuedSize);
        return (0 != totalQueuedSize) ? ((int) (((uploadedSize + uploadedCurrentFileSize) * 100) / totalQueuedSize)) : (0);
    }

    public final long getTotalQueuedSize() {
        return totalQueuedSize;
    }

    public final synchronized long getUploadedBytes() {
        return uploadedSize + uploadedCurrentFileSize;
    }

    public final int getQueuedItemCount() {
        return queuedItemCount;
    }

    public final synchronized int getFinishedItemCount() {
        return finishedItemCount;
    }

    public final long getCurrentFileSize() {
        return currentFileSize;
    }

    /**
     * Updates the estimate from the session counters and the running task's elapsed seconds, or 0
     * when no task exists, and returns the same shared object each time.
     */
    public final SessionTransferData getSessionTransferData() {
        long realTransferSpeed = 0;
        if (uploadFileTask != null) {
            realTransferSpeed = uploadFileTask.getElapsedSeconds();
        }
        sessionTransferData.updateEstimate(log, finishedItemCount, queuedItemCount, uploadedCurrentFileSize, uploadedSize,
                totalQueuedSize, realTransferSpeed);
        return sessionTransferData;
    }

    /**
     * Counts items queued this session, not items still pending.
     */
    public final boolean hasSingleItemQueued() {
        return (1 == queuedItemCount);
    }

    public final boolean isQueueEmpty() {
        return pendingItems.isEmpty();
    }

    /**
     * Any of the three may be null; callback goes to the PauseableTransport field of that name.
     */
    public final void setCallbacks(AbstractUploadCallback<List<FileNode>> transferCallback,
            PauseableTransport.Callback callback, GuiCallback<Boolean> guiCallback) {
        this.callbackTransfer = transferCallback;

        super.callback = callback;
        this.guiCallback = guiCallback;
    }

    /**
     * Builds the cache tag by item type. Pictures need getIdPathFile(), while videos, songs and
     * documents need a local file path, which serves as both path and thumbnail source. It returns
     * null, after a log, for any other type or a missing path, and callers cast the result to
     * ThumbnailRequestTag.
     */
    private Object createThumbnailRequestTag(DescriptionItem di) {
        if (di instanceof PictureDescriptionItem) {
            if (null != di.getIdPathFile()) {
                return (new ThumbnailCacheManager.ThumbnailRequestTag(ThumbnailCacheManager.MediaType.PICTURE, di.getItemUid(),
                        di.getIdPathFile(), di.getId(), true,
                        ((PictureDescriptionItem) di).getOrientation(), di.getLocalFilePath()));
            } else {
                log.verboseFormat("UploadQueue", "idPathFile is null");
            }
        } else if (di instanceof MovieDescriptionItem) {
            if (null != di.getLocalFilePath()) {
                return (new ThumbnailCacheManager.ThumbnailRequestTag(ThumbnailCacheManager.MediaType.VIDEO, di.getItemUid(),
                        di.getLocalFilePath(), di.getLocalFilePath()));
            } else {
                log.verboseFormat("UploadQueue", "localFilePath is null");
            }
        } else if (di instanceof SongDescriptionItem) {
            if (null != di.getLocalFilePath()) {
                return (new ThumbnailCacheManager.ThumbnailRequestTag(ThumbnailCacheManager.MediaType.SONG, di.getItemUid(),
                        di.getLocalFilePath(), di.getLocalFilePath()));
            } else {
                log.verboseFormat("UploadQueue", "localFilePath is null");
            }
        } else if (di instanceof DocumentDescriptionItem) {
            if (null != di.getLocalFilePath()) {
                return (new ThumbnailCacheManager.ThumbnailRequestTag(ThumbnailCacheManager.MediaType.DOC, di.getItemUid(),
                        di.getLocalFilePath(), di.getLocalFilePath()));
            } else {
                log.verboseFormat("UploadQueue", "localFilePath is null");
            }
        } else {
            log.verboseFormat("UploadQueue", "not supported di: %s", di);
        }
        return null;
    }

    /**
     * Hands the head item to a new UploadFileTask and does nothing if a task already exists. With
     * resume, it reloads the stored status and byte count, and if none is stored it falls back to
     * a fresh start. A fresh start, taken only when no bytes were sent yet, builds a status from
     * the configured chunk sizes and thread count, wipes stored progress and stores the item. A
     * paused queue pauses the new task before the upload begins.
     */
    private void startProperUpload(boolean resume) {
        log.verboseFormat("UploadQueue", "startProperUpload()");

        DescriptionItem element = pendingItems.peek();
        if (uploadFileTask == null) {
            uploadFileTask = new UploadFileTask(remoteFileManagerFactory, log, looperUtils, apiConfigManager, this, syncState,
                    3);
            if (resume) {
                // Cleared first, so a read that finds nothing leaves null and switches to a fresh
                // start.
                uploadStatus = null;
                UploadStatusDataProcessor dp = new UploadStatusDataProcessor();
                // UploadStatusDataProcessor yields a status only when the item row, the status row
                // and at least one chunk row are all stored.
                queueProgressStorage.readProgress(1,
                        -1,
                        dp);
                uploadStatus = (RemoteFileManager.Status) dp.getResult();
                if (uploadStatus != null) {
                    uploadedCurrentFileSize = uploadStatus.getBytesTransferred();
                    // The stored counter can only raise the live one, never lower it, and the
                    // limit is checked again at once, which may pause this resumed upload.
                    if (((RemoteFileManagerImpl.UploadStatus) uploadStatus).getQueueMobileUploadCounter() > mobileUploadCounter) {
                        mobileUploadCounter = ((RemoteFileManagerImpl.UploadStatus) uploadStatus).getQueueMobileUploadCounter();
                        handleMobileUploadLimit(wifiStatusProvider.isWifiConnected());
                    }
                } else {
                    resume = false;
                }
            }
            if (!resume && 0 == uploadedCurrentFileSize) {
                uploadStatus = new RemoteFileManagerImpl.UploadStatus(apiConfigManager.getMinChunkSizeKb(),
                        apiConfigManager.getMaxChunkSizeKb(), apiConfigManager.getUploadThreadCount());
                // delete all existing progress entries before persisting the new item
                clearPersistedItem();
                // The item row (dataType 1) is written right after the wipe. A failed write is
                // only logged, and itemInProgress then stays null.
                if (element != null) {
                    if (element != null) {
                        try {
                            byte[] itemBytes = serialize((Serializable) element);
                            queueProgressStorage.storeProgress(1,
                                    1,
                                    0,
                                    itemBytes);
                            itemInProgress = element;
                        } catch (IOException e) {
                            log.verboseWithThrowable("UploadQueue", "Could not persist item in progress", e);
                        }
                    }
                }
            }
            if (element != null) {
                currentFileSize = element.getFileSize();

                uploadFileTask.setUploadedBytes(currentFileSize);
                transcodedPath = element.getTranscodedPath();
                // A task built while paused starts paused and its status is marked paused; a later
                // resume continues it.
                if (0 != pauseReason) {
                    uploadFileTask.pause();
                    RemoteFileManagerImpl.UploadStatus status = (RemoteFileManagerImpl.UploadStatus) uploadStatus;
                    status.setPaused(true);
                }
                // The content token and checksum may already have come from the server through
                // ExistenceCallback.
                uploadFileTask.upload(element.getTranscodedPath(), uploadCallback,
                        uploadStatus, element.getContentToken(), element.getChecksum());
            } else {
                // With nothing pending, the task is still started, with an empty path and no
                // status.
                currentFileSize = 0;
                uploadFileTask.upload("", uploadCallback, null, null, null);
            }
        } else {
            log.warn("UploadQueue", "\tmFileTask != null");
        }

    }

    /**
     * Decides whether the next item fits in the account before it is uploaded. On resume, the
     * estimate from preferences plus the outstanding request is trusted and the upload resumes
     * without a check. The first item of a session asks the server, and PermissionCallback starts
     * it on a yes. Later items use the local estimate. Example: quota 1000 and usage 900 plus 50
     * pending leave 50 free, so a 30 byte item starts and usage becomes 980; the next 30 byte
     * item, with 20 free, goes back to the server.
     */
    private void handleStorageUsage(long itemRequestedSize, boolean resume) {
        if (resume) {
            isUploadingFlag.set(true);
            syncListener.onSyncStarted();
            pendingRequestSize = itemRequestedSize;
            onlineStorageTotal = preferencesEndPoint.getLong("onlineStorageAll", -1L);
            onlineStorageUsed = preferencesEndPoint.getLong("onlineStorageUsed", -1L);
            onlineStorageUsed = onlineStorageUsed + pendingRequestSize;
            usageCheckCount++;
            startProperUpload(true);
            return;
        }

        if (0 == usageCheckCount) {
            log.verboseFormat("UploadQueue", "handleUsage, first check!");
            // The last argument is the bytes still to send this session; e.g. 200 MB queued with
            // 50 MB done passes 150 MB.
            remoteDataEndPoint.checkAvailableSpaceRemotely(itemRequestedSize, permissionCallback, true, Long.valueOf(totalQueuedSize
                    - uploadedSize));
            usageCheckCount++;
            pendingRequestSize = itemRequestedSize;
        } else {
            if (1 == usageCheckCount || usageCheckNeeded) {
                // Only the second call and any call after a shortfall reload quota and usage from
                // preferences, adding the request that was outstanding during the server check.
                onlineStorageTotal = preferencesEndPoint.getLong("onlineStorageAll", -1L);
                onlineStorageUsed = preferencesEndPoint.getLong("onlineStorageUsed", -1L);
                // calculate the total used size (without a new fetch from the server)
                onlineStorageUsed = onlineStorageUsed + pendingRequestSize;
            }

            pendingRequestSize = 0;
            usageCheckCount++;
            usageCheckNeeded = false;

            // Free space must strictly exceed the request, and a -1 from a missing preference
            // always sends the item to the server.
            if ((-1 != onlineStorageTotal) && (-1 != onlineStorageUsed)
                    && ((onlineStorageTotal - onlineStorageUsed) > itemRequestedSize)) {
                log.verboseFormat("UploadQueue", "handleUsage, we still have enough space, {fr: %d, rq: %d}",
                        (onlineStorageTotal - onlineStorageUsed), itemRequestedSize);
                isUploadingFlag.set(true);
                syncListener.onSyncStarted();
                fileExistenceTask = null;
                uploadedCurrentFileSize = 0;
                // The started item is added to the estimate, so the next item sees less free space
                // without asking the server.
                onlineStorageUsed = onlineStorageUsed + itemRequestedSize;
                startProperUpload(false);
            } else {
                // do call
                usageCheckNeeded = true;
                log.verboseFormat("UploadQueue", "handleUsage, not enough space, do check now");
                remoteDataEndPoint.checkAvailableSpaceRemotely(itemRequestedSize, permissionCallback, true, Long.valueOf(totalQueuedSize
                        - uploadedSize));
                pendingRequestSize = itemRequestedSize;
            }
        }
    }

    /**
     * Starts work on the head item unless the queue is paused; a resume ignores the pause. Heads
     * whose transcoded file no longer exists are dropped until one exists, and if none remain the
     * session ends. A resumed item, or any item while duplicate checks are off, goes straight to
     * handleStorageUsage. Otherwise the uploading flag is set and a FileExistenceTask asks the
     * server first, continuing in ExistenceCallback.
     */
    private void startUpload(boolean resume) {
        if (0 != pauseReason && !resume) {
            log.verboseFormat("UploadQueue", "startUpload(): paused");
        } else {
            log.verboseFormat("UploadQueue", "> startUpload()");
            DescriptionItem element = pendingItems.peek();

            if (null != element) {
                do {
                    Path path = new Path(pendingItems.peek().getTranscodedPath());
                    if (new File(path.getPath()).exists()) {
                        if (!checkDuplicates || resume) {
                            handleStorageUsage(element.getFileSize(), resume);
                        } else {
                            // now, we're going to start the upload
                            isUploadingFlag.set(true);
                            syncListener.onSyncStarted();

                            log.verboseFormat("UploadQueue", "check duplicate");
                            // check before upload
                            path = new Path(pendingItems.peek().getTranscodedPath());
                            FileDetailQueryParameters param = new FileDetailQueryParameters();
                            List<Path> listOfPaths = new ArrayList<Path>();
                            listOfPaths.add(path);
                            param.setListOfBranches(listOfPaths);
                            fileExistenceTask = fileExistenceTaskFactory.create(param, element, new ExistenceCallback(element), false);

                            fileExistenceTask.execute();
                        }
                        break;
                    } else {
                        log.warn("UploadQueue", "checkIfFileReallyExists == false !! remove from upload queue");
                        // Only the backup count is adjusted for the dropped item; it is not
                        // counted as finished.
                        if (pendingItems.poll().isBackedUp()) {
                            backedUpItemCount--;
                        }
                        element = pendingItems.peek();
                    }
                } while (null != element);

                if (null == element) {
                    onUploadFinished(false);
                    log.verboseFormat("UploadQueue", "< startUpload(): queue's emptied");
                    return;
                }
            }
            log.verboseFormat("UploadQueue", "< startUpload()");
        }
    }

    /**
     * The head item is finished through finishCurrentItem, which starts the next one. Any other
     * item is only removed, without adding its size to uploadedSize or the finished count.
     */
    public final void finishItem(DescriptionItem element) {
        log.verboseFormat("UploadQueue", "finishItem(0x%h)", element);
        if (isCurrentItem(element)) {
            finishCurrentItem();
        } else {
            // just detach the element from the queue
            if (element.isBackedUp()) {
                backedUpItemCount--;
            }

            pendingItems.remove(element);
        }
    }

    /**
     * Removes the head item as done, counting its full size in uploadedSize whether it succeeded
     * or failed, and moves on. Stored progress is wiped first, so a finished item is never offered
     * for resume. The next item goes through startUpload(false), so while paused it waits for a
     * resume, and an empty queue ends the session. On an empty queue only the wipe and the session
     * end run.
     */
    public final void finishCurrentItem() {
        DescriptionItem element = null;
        log.verboseFormat("UploadQueue", "> finishCurrentItem(), queueSize=%d", pendingItems.size());
        clearPersistedItem();
        if (!pendingItems.isEmpty()) {
            element = pendingItems.poll();
            if (element.isBackedUp()) {
                backedUpItemCount--;
            }

            log.verboseFormat("UploadQueue", "item size=%d", element.getFileSize());
            // Example: 40 MB done and a 10 MB head give 50 MB, and uploadedCurrentFileSize is
            // zeroed so the item is not counted twice in getUploadedBytes.
            uploadedSize = (uploadedSize + element.getFileSize());
            finishedItemCount++;
            uploadedCurrentFileSize = 0;
        }
        if (!isQueueEmpty()) {
            // The finished task's timing and bytes go into the session statistics before the task
            // is dropped.
            if (uploadFileTask != null) {
                sessionTransferData.addRealTransferTime(uploadFileTask.getElapsedSeconds());
                sessionTransferData.addIdleTime(uploadFileTask.getPausedSeconds());
                sessionTransferData.addRealUploadedSize(uploadFileTask.getUploadedBytes());
            }
            // startProperUpload builds a task only when none exists, so the old one must be
            // dropped first.
            uploadFileTask = null;
            startUpload(false);
        } else {
            onUploadFinished(false);
        }
        log.verboseFormat("UploadQueue", "< finishCurrentItem(), queue size=%d", pendingItems.size());
    }

    /**
     * Ends a session after the last item, after a cancel all, or when every pending file was
     * missing. It resets the storage estimate and the uploading flag, wipes stored progress,
     * releases the wake lock and the queue's own service user, and updates backup state: finished
     * normally, or resumed after a cancel all. queuedItemCount, finishedItemCount and
     * totalQueuedSize stay as they are until doPutItem starts the next session, so progress still
     * reads the final state.
     */
    private void onUploadFinished(boolean wasCancelAll) {
        log.verboseFormat("UploadQueue", "onUploadFinished()");

        usageCheckCount = 0;
        onlineStorageTotal = 0;
        onlineStorageUsed = 0;
        usageCheckNeeded = false;
        pendingRequestSize = 0;
        isUploadingFlag.set(false);
        sessionTransferData.stop();

        clearPersistedItem();

        releaseWakeLock();
        stopWrapperService(UploadQueue.class.getName());

        if (!wasCancelAll) {
            syncUtils.markBackupFinished();
        } else {
            syncUtils.resumeBackupState();
        }

        // callbackTransfer.onFinished runs while allItems is still filled; allItems is cleared at
        // the very end.
        if (null != callbackTransfer) {
            int queued = queuedItemCount;
            callbackTransfer.onFinished();
        }

        if (preferencesEndPoint != null) {
            preferencesEndPoint.setBoolean("is_upload_in_progress_key", false);
            log.verboseFormat("UploadQueue", "tuturek onUploadFinished false");
        }

        // Only a session that queued something marks the local database dirty and stamps the sync
        // and upload times.
        if (0 < queuedItemCount) {
            vaultSyncManager.markLocalDbDirty();
            if (preferencesEndPoint != null) {
                preferencesEndPoint.setLong("last_schedule_sync_sucess_time", System.currentTimeMillis());
                preferencesEndPoint.setLong("data_change_type_upload_timestamp",
                                            System.currentTimeMillis());
            }
        }

        // Undoes the listenServices call made when doPutItem started the session.
        forgetServices();

        fileExistenceTask = null;
        if (uploadFileTask != null) {
            sessionTransferData.addRealTransferTime(uploadFileTask.getElapsedSeconds());
            sessionTransferData.addIdleTime(uploadFileTask.getPausedSeconds());
            sessionTransferData.addRealUploadedSize(uploadFileTask.getUploadedBytes());
        }
        uploadFileTask = null;
        uploadStarted = false;
        // Overrides and the mobile counter last for one session; the next session starts with
        // none.
        overrideFlags = 0;
        resetMobileUploadCounter();
        serviceUnavailableHandler.cancelUnpauseAlarm(context);
        // Clean the thumbnail cache.
        thumbnailCacheProvider.get().clearCache();

        // request the storage meter to update the storage in settings
        if (!TextUtils.isEmpty(authenticationManager.getDvUserId())) {
            // The storage meter is refreshed only while a user id is signed in.
            storageMeterTaskFactory.create(null).execute();
        }

        allItems.clear();
    }

    /**
     * Ignored while logged out; otherwise queued as a PUT_ITEM action with isRestore false.
     */
    public final void putItem(DescriptionItem di) {
        if (!apiConfigManager.isLoggedOut()) {
            requestPutItem(di, false);
        }
    }

    /**
     * Shared by putItem and restores; the logged-out check is repeated here for callers that
     * bypass putItem.
     */
    private void requestPutItem(DescriptionItem item, boolean isRestore) {
        if (!apiConfigManager.isLoggedOut()) {
            log.verboseFormat("UploadQueue", "putItem()");
            performAction(new ActionPutItem(item, isRestore));
        }
    }

    /**
     * For an item whose upload was interrupted: it bypasses the network check and, as the first
     * pending item, resumes from stored progress.
     */
    public final void putItemInProgress(DescriptionItem item) {
        if (!apiConfigManager.isLoggedOut()) {
            log.verboseFormat("UploadQueue", "putItem()");
            performAction(new ActionPutItemInProgress(item));
        }
    }

    /**
     * Adds an item to the pending queue, starting a new session when the queue is empty and this
     * is not a restore. A restore takes back the item's earlier finished count instead of adding
     * to the queued totals. Example: restoring a 5 MB item with 3 items finished and 20 MB done
     * gives 2 and 15 MB. Only the first pending item starts an upload.
     */
    private void doPutItem(DescriptionItem di, boolean isRestore, boolean fromCache) {
        log.verboseFormat("UploadQueue", "> doPutItem(retryFile=%b, queueSize=%d",
                                        isRestore, pendingItems.size());

        // Items already pending are refused with a log, so putting the same item twice queues it
        // once.
        if (pendingItems.contains(di)) {
            log.warn("UploadQueue", "< doPutItem(): File already in pending queue, won't be added !!!");
            return;
        }

        if (di.isBackedUp() && !fromCache) {
            // check the active network against the allowed and callback networks
            if (((0x1 << connectivityState2.getActiveNetworkType()) & (allowedNetworks | callbackNetworks)) == 0) {
                log.warn("UploadQueue", "< doPutItem(): tNetwork not allowed for this backup item");
                return;
            }
        }

        // Should we prepare a new upload queue?
        boolean startNewQueue = pendingItems.isEmpty() && !isRestore;

        // A new session resets every counter, the storage estimate, the overrides and the mobile
        // counter, calls listenServices, and starts session timing.
        if (startNewQueue) {
            log.verboseFormat("UploadQueue", "startNewQueue()");
            listenServices();

            // reset all data holding items here!
            allItems.clear();
            queuedItemCount = 0;
            finishedItemCount = 0;
            totalQueuedSize = 0;
            uploadedSize = 0;
            checkDuplicates = true;
            cancelAllButtonHit = false;
            transcodedPath = null;
            fileExistenceTask = null;
            restartCount = 0;

            backedUpItemCount = 0;
            usageCheckCount = 0;
            onlineStorageTotal = 0;
            onlineStorageUsed = 0;
            usageCheckNeeded = false;
            pendingRequestSize = 0;
            uploadStarted = false;
            overrideFlags = 0;

            sessionTransferData.start();

            // reset upload limit counter
            resetMobileUploadCounter();
            serviceUnavailableHandler.cancelUnpauseAlarm(context);
        }

        // The item is marked pending even when allItems already holds it, e.g. a failed item that
        // is put again.
        di.setPending();
        if (!allItems.contains(di)) {
            allItems.add(di);
        }
        try {
            pendingItems.put(di);

            if (di.isBackedUp()) {
                backedUpItemCount++;
            }
        } catch (InterruptedException e) {
            log.warn("UploadQueue", e.toString());
        }

        if (!isRestore) {
            queuedItemCount++;
            totalQueuedSize = (totalQueuedSize + di.getFileSize());
        } else {
            finishedItemCount--;
            uploadedSize = (uploadedSize - di.getFileSize());
        }

        // Only the first pending item starts the upload; later ones are picked up by
        // finishCurrentItem.
        if (1 == pendingItems.size()) {
            // fromCache selects the resume path in startUpload.
            startUpload(fromCache);
        }

        log.verboseFormat("UploadQueue", "< doPutItem(), queueSize=%d", pendingItems.size());
    }

    /**
     * Queued as CANCEL_ITEM so it runs in order with the other actions.
     */
    public final void cancelItem(DescriptionItem element) {
        log.verboseFormat("UploadQueue", "cancelItem()");
        performAction(new ActionCancelItem(element));
    }

    /**
     * Cancels one item of this session; items not in allItems are ignored. The head item is
     * stopped and finished through finishCurrentItem, which also starts the next one. Any other
     * pending item is removed and counted as finished with its full size, so total progress can
     * still reach 100%.
     */
    private void doCancelItem(DescriptionItem element) {
        log.verboseFormat("UploadQueue", "> doCancelItem(), queueSize=%d", pendingItems.size());

        if (!allItems.isEmpty()) {
            if (allItems.contains(element)) {
                // For the head, finishCurrentItem below decrements the backup count, so it is
                // skipped here to avoid counting it twice.
                if (element.isBackedUp() && !isCurrentItem(element)) {
                    backedUpItemCount--;
                }

                element.setFailed();
                if (isCurrentItem(element)) {
                    log.verboseFormat("UploadQueue", "\titem is being uploaded, cancel upload of single file");

                    // A running existence check is cancelled, so its callback finds isCancelled()
                    // and does nothing.
                    if (fileExistenceTask != null) {
                        fileExistenceTask.cancel(true);
                    }

                    // Fewer than two pending means this head is the last item, so before the
                    // transfer has started the wake lock and service user are dropped here.
                    if (2 > pendingItems.size() && !uploadStarted) {
                        releaseWakeLock();
                        stopWrapperService(UploadQueue.class.getName());
                    }

                    uploadCallback.cancel();

                    // upload is canceled only -> remove only upload pause flags
                    pauseReason = pauseReason & (~0xa);

                    // By now pauseReason has lost only bits 0x2 and 0x8; e.g. 0x8A becomes 0x80,
                    // so a remaining pause such as roaming keeps finishCurrentItem's
                    // startUpload(false) from starting the next item.
                    finishCurrentItem();
                } else {
                    uploadedSize = (uploadedSize + element.getFileSize());
                    pendingItems.remove(element);
                    finishedItemCount++;
                }

                // An emptied queue is reported as a user cancel all; otherwise callbackTransfer is
                // only told the list changed.
                if (pendingItems.isEmpty()) {
                    if (callbackTransfer != null) {
                        callbackTransfer.onCancelAll(true);
                    }
                } else {
                    if (callbackTransfer != null) {
                        callbackTransfer.onItemsChanged();
                    }
                }
            }
            log.verboseFormat("UploadQueue", "< doCancelItem(), queueSize=%d", pendingItems.size());
        }
    }

    /**
     * Queued as CANCEL_ALL, so it runs after any actions already deferred.
     */
    public final void cancelAll() {
        log.verboseFormat("UploadQueue", "cancelAll()");

        performAction(new ActionCancelAll());
    }

    @Override
    public final void cancelAll2() {
        cancelAll();
    }

    /**
     * Stops everything and ends the session. The existence check and the transfer are stopped
     * first, with cancelAllRequested set so uploadCallback.cancel also cancels callbackTransfer;
     * then every pending item is marked failed and removed. Counters are forced to completion so
     * progress reads 100 percent, all pause bits are cleared, and onUploadFinished(true) resumes
     * backup state. cancelledByUser is passed on to onCancelAll.
     */
    private void doCancelAll(boolean cancelledByUser) {
        log.verboseFormat("UploadQueue", "> doCancelAll(%b)", cancelledByUser);

        // first cancel the task and then
        // remove all elements AFTER that from the queue
        if (fileExistenceTask != null) {
            fileExistenceTask.cancel(true);
        }
        cancelAllRequested = true;
        // Once an upload has started, releasing is left to onUploadFinished below.
        if (!uploadStarted) {
            releaseWakeLock();
            stopWrapperService(UploadQueue.class.getName());
        }
        uploadCallback.cancel();
        analyticsBackup.reportCancelledBackups();

        log.verboseFormat("UploadQueue", "before remove queueSize=%d", pendingItems.size());
        while (pendingItems.size() > 0) {
            DescriptionItem currentItem = pendingItems.poll();
            currentItem.setFailed();
        }

        backedUpItemCount = 0;
        uploadedCurrentFileSize = 0;
        // Example: 200 MB queued with 50 MB done becomes 200 of 200, so getTotalUploadProgress
        // returns 100.
        uploadedSize = totalQueuedSize;
        finishedItemCount = queuedItemCount;
        // Every pause bit is cleared, not only the upload ones, so the next session starts
        // unpaused.
        pauseReason = 0;
        if (callbackTransfer != null) {
            callbackTransfer.onCancelAll(cancelledByUser);
        }
        log.verboseFormat("UploadQueue", "after remove queueSize=%d", pendingItems.size());

        onUploadFinished(true);

        log.verboseFormat("UploadQueue", "< doCancelAll()");
    }

    /**
     * Returns true only when this call moved the queue from running to paused. If the action had
     * to wait in actionRequests, pauseReason has not changed yet and the result is false. The wake
     * lock is released in every case.
     */
    @Override
    public final boolean requestPause(int pauseFlags) {
        // check if we were previously running before taking the pause action
        boolean ret = 0 == pauseReason;

        log.verboseFormat("UploadQueue", "pause()");

        performAction(new ActionPauseResume(pauseFlags, 0));

        releaseWakeLock();

        // check if we were running before and are paused now
        ret = ret && (0 != pauseReason);

        return ret;
    }

    /**
     * Returns true only when this call left the queue with no pause bits. Then, if uploading, the
     * wake lock and the queue's service user are taken again; a deferred action returns false.
     */
    @Override
    public final boolean requestResume(int resumeFlags) {
        // check if we were previously paused before taking the resume action
        boolean ret = 0 != pauseReason;

        log.verboseFormat("UploadQueue", "resume()");

        performAction(new ActionPauseResume(0, resumeFlags));

        // check if we were paused and aren't anymore
        ret = ret && (0 == pauseReason);

        if (ret && isUploading()) {
            acquireWakeLock();
            startWrapperService(UploadQueue.class.getName(), false);
        }

        return ret;
    }

    /**
     * The item in progress, or null when nothing is pending.
     */
    public final DescriptionItem getCurrentItem() {
        return pendingItems.peek();
    }

    /**
     * Compares with equals, so an equal copy of the head counts as current.
     */
    private boolean isCurrentItem(DescriptionItem item) {
        DescriptionItem currentItem = pendingItems.peek();
        return (currentItem != null) && item.equals(currentItem);
    }

    /**
     * Substring test of the head's transcoded path against the external storage path; false on an
     * empty queue.
     */
    public final boolean isCurrentItemOnRemovedStorage() {
        log.verboseFormat("UploadQueue", "checkDescIfExternalStorageRemoved()");
        if (!pendingItems.isEmpty() && pendingItems.peek().getTranscodedPath().contains(storage
                .getExternalStoragePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS))) {
            return true;
        }
        return false;
    }

    /**
     * Records the state for ExistenceCallback and, on removal, cancels each pending item whose
     * transcoded path contains the external storage path.
     */
    public final void onExternalStorageChange(boolean isExternalStorageRemoved) {
        log.verboseFormat("UploadQueue", "onExternalStorageChange(), isRemoved: %b, mCallbackTransfer==null?: %b",
                isExternalStorageRemoved, (callbackTransfer == null));
        externalStorageRemoved = isExternalStorageRemoved;
        if (isExternalStorageRemoved & !pendingItems.isEmpty()) {
            String extStoragePath = storage.getExternalStoragePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
            boolean isSDConnected = dataStorage.isSdcardConnected(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
            log.verboseFormat("UploadQueue", "extStoragePath: %s, isSDConnected: %b", extStoragePath, isSDConnected);
            // A copy is walked because each cancel may remove items from pendingItems.
            LinkedBlockingQueue<DescriptionItem> tmpPendingItemsQueue = new LinkedBlockingQueue<DescriptionItem>(pendingItems);
            for (DescriptionItem item : tmpPendingItemsQueue) {
                log.verboseFormat("UploadQueue", "for loop filename: %s", item.getTranscodedPath());
                if (extStoragePath != null && item.getTranscodedPath().contains(extStoragePath)) {
                    performAction(new ActionCancelItem(item));
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, so later puts and the clear in onUploadFinished show
     * through it.
     */
    public final List<DescriptionItem> getAllItems() {
        return this.allItems;
    }

    /**
     * Only records the click for checkAfterCancelAllComplete.
     */
    public final void markCancelAllButtonHit(boolean pause) {
        this.cancelAllButtonHit = true;
    }

    /**
     * Acts only after markCancelAllButtonHit. Items whose transcoded path equals, ignoring case,
     * the last path handed to a task are marked uploaded, and the session then ends as a cancel
     * all; with no such path none match. The flag is cleared either way.
     */
    public final void checkAfterCancelAllComplete() {
        log.info("UploadQueue", "checkAfterCancelAllButtonAndFileTaskComplete()");
        if (cancelAllButtonHit) {
            log.info("UploadQueue", "wasCancelAllButtonHit == true");
            // mark the items with the last transcoded path as uploaded
            Iterator<DescriptionItem> i = allItems.iterator();
            while (i.hasNext()) {
                final DescriptionItem item = i.next();

                if (item.getTranscodedPath().equalsIgnoreCase(transcodedPath)) {
                    log.info("UploadQueue", "found element=%s", transcodedPath);
                    item.setUploaded();
                }
            }
            onUploadFinished(true);
        }
        cancelAllButtonHit = false;
    }

    /**
     * False whenever isUploading() is false, even with backup items pending; otherwise true at the
     * first pending backup item.
     */
    public final boolean hasBackedUpItemsPending() {
        boolean ret = false;

        // do something only when uploading
        if (isUploading()) {
            Iterator<DescriptionItem> iterator = pendingItems.iterator();
            while (iterator.hasNext()) {
                DescriptionItem item = iterator.next();
                if (item.isBackedUp()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * With force, or when every pending item is a backup item, the whole queue is cancelled; an
     * empty queue also matches, since 0 equals 0. Otherwise only backup items are cancelled
     * through CANCEL_BACKUP. Backup state is resumed in both cases.
     */
    public final void cancelBackupItems(boolean force) {
        log.verboseFormat("UploadQueue", "cancelBackupItems()");

        if (force || (backedUpItemCount == pendingItems.size())) {
            // all items in the queue are backed up items,
            // call cancelAll instead of cancelBackup()
            cancelAll();
        } else {
            log.verboseFormat("UploadQueue", "cancelBackup()");
            performAction(new ActionCancelBackup());
        }

        syncUtils.resumeBackupState();
    }

    /**
     * Runs the action at once when nothing is queued and mSynchronizationLock is free. Otherwise a
     * pause/resume may merge into the queued head, or the action is queued, and the queue is
     * drained if the lock can now be taken. While another thread holds the lock, the action waits
     * for that holder's next processActionQueue call, for example from onChunk or
     * onHttpRequestAbort.
     */
    private void performAction(ActionBase action) {
        log.verboseFormat("UploadQueue", "performAction(%s)", action.request);

        try {
            // Runs directly only when nothing is queued, so a new action never overtakes older
            // deferred ones.
            if (actionRequests.isEmpty()) {
                if (mSynchronizationLock.tryLock()) {
                    executeAction(action);

                    mSynchronizationLock.unlock();

                    return;
                } else {
                    log.info("UploadQueue", "mSynchronizationLock.tryLock()[1]: false");
                }
            } else {
                log.info("UploadQueue", "mActionRequestQueue.isEmpty(): false");
            }
            // A pause or resume may merge into the queued head instead of being queued.
            if (!reduceActions(action)) {
                synchronized (actionLock) {
                    actionRequests.put(action);
                    log.verboseFormat("UploadQueue", "\tscheduled");
                }
            }

            // Whichever thread gets the lock drains the whole queue, this action included.
            if (mSynchronizationLock.tryLock()) {
                processActionQueue();
                mSynchronizationLock.unlock();
            } else {
                log.info("UploadQueue", "mSynchronizationLock.tryLock()[2]: false");
            }
        } catch (InterruptedException e) {
            log.verboseWithThrowable("UploadQueue", "\tInterruptedException: %s", e);
        } catch (IllegalMonitorStateException e) {
            log.verboseWithThrowable("UploadQueue", "\tIllegalMonitorStateException: %s", e);
        }
    }

    /**
     * Polls one action at a time under actionLock but runs it outside that lock, so actions queued
     * meanwhile are drained in the same loop. performAction and onHttpRequestAbort call it while
     * holding mSynchronizationLock.
     */
    public final void processActionQueue() {
        log.verboseFormat("UploadQueue", "> processActionQueue()");

        ActionBase action;
        do {
            synchronized (actionLock) {
                action = actionRequests.poll();
            }

            if (action == null) {
                break;
            }

            executeAction(action);
        } while (true);

        log.verboseFormat("UploadQueue", "< processActionQueue()");
    }

    /**
     * Merges a new pause/resume into the oldest queued action when that one is a pause/resume too,
     * even with other actions queued behind it. Masks are ORed, then bits present in both cancel
     * out whatever their order. Example: a queued pause 0x80 plus a new resume 0x80 leaves 0 and
     * 0, so the queued action is removed; a pause 0x100 plus a resume 0x80 keeps both. True means
     * merged, telling performAction not to queue.
     */
    private boolean reduceActions(ActionBase action) {
        boolean ret = false;
        ActionBase lastAction = null;

        synchronized (actionLock) {
            lastAction = actionRequests.peek();
        }

        if ((lastAction != null)
                && (ActionRequest.PAUSE_RESUME == action.request)
                && (ActionRequest.PAUSE_RESUME == lastAction.request)) {
            log.verboseFormat("UploadQueue", "reduceActions(): last={0x%x, 0x%x}, new={0x%x, 0x%x}",
                    ((ActionPauseResume) lastAction).pauseReason, ((ActionPauseResume) lastAction).resumeReason,
                    ((ActionPauseResume) action).pauseReason, ((ActionPauseResume) action).resumeReason);

            ((ActionPauseResume) lastAction).pauseReason = ((ActionPauseResume) lastAction).pauseReason
                    | ((ActionPauseResume) action).pauseReason;
            ((ActionPauseResume) lastAction).resumeReason = ((ActionPauseResume) lastAction).resumeReason
                    | ((ActionPauseResume) action).resumeReason;

            // remove all multiple occurrences
            int tmp = ((ActionPauseResume) lastAction).pauseReason & ((ActionPauseResume) lastAction).resumeReason;
            ((ActionPauseResume) lastAction).pauseReason = ((ActionPauseResume) lastAction).pauseReason & ~tmp;
            ((ActionPauseResume) lastAction).resumeReason = ((ActionPauseResume) lastAction).resumeReason & ~tmp;

            if ((((ActionPauseResume) lastAction).pauseReason == 0x0) && (((ActionPauseResume) lastAction).resumeReason == 0x0)) {
                log.verboseFormat("UploadQueue", "reduceActions(): true, resume annihilated by pause: 0x0");

                synchronized (actionLock) {
                    actionRequests.poll();
                }
            } else {
                log.verboseFormat("UploadQueue", "reduceActions(): true, pause = 0x%x, resume = 0x%x",
                        ((ActionPauseResume) lastAction).pauseReason, ((ActionPauseResume) lastAction).resumeReason);
            }

            ret = true;
        } else {
            log.verboseFormat("UploadQueue", "reduceActions(): false");
        }

        return ret;
    }

    /**
     * Runs one action while the caller holds mSynchronizationLock; each request tag is cast to its
     * action class.
     */
    private void executeAction(ActionBase action) {
        log.verboseFormat("UploadQueue", "executeAction(%s)", action.request);
        switch (action.request) {
        case PUT_ITEM: {
            ActionPutItem putItem = (ActionPutItem) action;
            doPutItem(putItem.item, putItem.retryFile, false);
        }
        break;
        
        case RETRY_ITEM: {
                DescriptionItem retryItem = ((ActionRetryItem) action).item;
                log.verboseFormat("UploadQueue", "doRetryItem()");
                requestPutItem(retryItem, true);
                if (callbackTransfer != null) {
                    callbackTransfer.onItemsChanged();
                }
            }
            break;

        case PAUSE_RESUME:
            // Pause bits are applied before resume bits. The running task is paused only when the
            // base class reports a change, and a task built later starts paused in
            // startProperUpload.
            if (((ActionPauseResume) action).pauseReason != 0) {
                int value = ((ActionPauseResume) action).pauseReason;
                log.verboseFormat("UploadQueue", "doPause(0x%x), mPauseReason = 0x%x -> 0x%x",
                        value, pauseReason, pauseReason | value);
                if (super.requestPause(value)) {
                    if (uploadFileTask != null && !uploadFileTask.isPaused()) {
                        uploadFileTask.pause();
                    }
                }
            }

            if (((ActionPauseResume) action).resumeReason != 0) {
                int value = ((ActionPauseResume) action).resumeReason;
                log.verboseFormat("UploadQueue", "doResume(0x%x), mPauseReason = 0x%x -> 0x%x", value,
                        pauseReason, pauseReason & ~value);
                // After a real resume, a running task continues. Without a task, a finished
                // existence check, whose callback did nothing while paused, goes straight to
                // startProperUpload; a check still running is left to call back; otherwise
                // startUpload begins the head from the start.
                if (super.requestResume(value)) {
                    if (uploadFileTask != null) {
                        if (!uploadFileTask.isPaused()) {
                            log.warn("UploadQueue", "mFileTask.isPaused(): false");
                        }
                        uploadFileTask.resume();
                    } else {
                        if (checkDuplicates && fileExistenceTask != null) {
                            if (AsyncTask.Status.FINISHED == fileExistenceTask.getStatus()) {
                                startProperUpload(false);
                            } else {
                                log.verboseFormat("UploadQueue", "waiting for mFileExistenceTask to finish");
                            }
                        } else {
                            startUpload(false);
                        }
                        
                    }
                }        
            }
            break;

        case CANCEL_ITEM:
            doCancelItem(((ActionCancelItem) action).item);
            break;

        case CANCEL_BACKUP:
            log.verboseFormat("UploadQueue", "doCancelBackup()");

            // Works on a snapshot since doCancelItem removes from pendingItems; walking from the
            // tail cancels the head item last.
            Object[] items = pendingItems.toArray();

            for (int i = items.length; i > 0;) {
                i--;

                DescriptionItem item = (DescriptionItem) items[i];
                if (item.isBackedUp()) {
                    doCancelItem(item);
                }
            }

            break;

        case CANCEL_ALL:
            doCancelAll(true);
            break;

        // Same as PUT_ITEM but with fromCache true, so startUpload resumes.
        case PUT_ITEM_IN_PROGRESS:
            ActionPutItemInProgress putItem = (ActionPutItemInProgress) action;
            doPutItem(putItem.item, false, true);
            break;
        }
    }

    /**
     * Walks allItems, so finished items of this session count too.
     */
    public final boolean hasNonBackedUpItems() {
        Iterator<DescriptionItem> iterator = allItems.iterator();
        boolean result = false;
        while (iterator.hasNext()) {
            if (!iterator.next().isBackedUp()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Also walks allItems, so a finished backup item still counts.
     */
    public final boolean hasBackedUpItems() {
        Iterator<DescriptionItem> iterator = allItems.iterator();
        boolean result = false;
        while (iterator.hasNext()) {
            if (iterator.next().isBackedUp()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Roaming pauses with bit 128 unless Wi-Fi is connected or override 0x80 is set; in those
     * cases the roaming pause is lifted.
     */
    @Override
    public final synchronized void onRoaming() {
        log.verboseFormat("UploadQueue", "onRoamingStart[0x%h]", this);

        if (!wifiStatusProvider.isWifiConnected() && (overrideFlags & 0x80) == 0) {
            requestPause(128);
        } else {
            requestResume(128);
        }
    }

    /**
     * Clearing the roaming override lets the next roaming period pause again.
     */
    @Override
    public final synchronized void onNotRoaming() {
        log.verboseFormat("UploadQueue", "onRoamingStop[0x%h]", this);

        overrideFlags = overrideFlags & ~0x80;
        requestResume(128);
    }

    /**
     * An active call changes nothing here.
     */
    @Override
    public final void onCallActive() {

    }

    /**
     * Low battery pauses with bit 256 unless override 0x100 is set, which lifts that pause
     * instead.
     */
    @Override
    public final synchronized void onBatteryLow() {
        log.verboseFormat("UploadQueue", "onBatteryLow[0x%h]", this);

        if ((overrideFlags & 0x100) == 0) {
            requestPause(256);
        } else {
            requestResume(256);
        }
    }

    /**
     * Clearing the override lets the next low battery pause again; then bit 256 is lifted.
     */
    @Override
    public final synchronized void onBatteryOk() {
        log.verboseFormat("UploadQueue", "onBatteryOk[0x%h]", this);

        // remove battery low override!
        overrideFlags = overrideFlags & ~0x100;

        requestResume(256);
    }

    /**
     * The network is needed only while a session is uploading.
     */
    @Override
    public final boolean requiresNetwork() {
        return isUploading();
    }

    public final boolean isUploadStarted() {
        return this.uploadStarted;
    }

    public final void setUploadStarted(boolean uploadStarted) {
        this.uploadStarted = uploadStarted;
    }

    /**
     * Adds user overrides and re-applies each affected pause: 0x80 roaming, 0x100 battery, 0x200
     * mobile upload limit, 0x400 cancels the unpause alarm and resumes 1024, and 0x800 resumes
     * 2048. Overrides last until onUploadFinished or a new queue clears them.
     */
    public final synchronized void verifyNetworkPermission(int override) {
        // Set override flags
        overrideFlags = overrideFlags | override;

        // With an override set, onRoaming and onBatteryLow take their resume branch. Example:
        // override 0x100 makes onBatteryLow call requestResume(256).
        if ((overrideFlags & 0x80) != 0) {
            onRoaming();
        }

        if ((overrideFlags & 0x100) != 0) {
            onBatteryLow();
        }

        if ((overrideFlags & 0x200) != 0) {
            boolean isWifiConnected = wifiStatusProvider.isWifiConnected();
            handleMobileUploadLimit(isWifiConnected);
        }

        if ((overrideFlags & 0x400) != 0) {
            this.serviceUnavailableHandler.cancelUnpauseAlarm(context);
            requestResume(1024);
        }

        if ((overrideFlags & 0x800) != 0) {
            requestResume(2048);
        }
    }

    /**
     * Called at every session start and end; a resumed upload may raise the counter again from its
     * stored status.
     */
    private synchronized void resetMobileUploadCounter() {
        mobileUploadCounter = 0;
    }

    /**
     * Counts only while uploading and off Wi-Fi. Example: a configured value of 5000 gives a limit
     * of 5,120,000 bytes, so 5,000,000 bytes sent plus a 200,000 byte part makes 5,200,000 and
     * pauses the queue.
     */
    public final synchronized void trackMobileUpload(int partSizeBytes) {
        if (isUploading()) {
            boolean isWifiConnected = wifiStatusProvider.isWifiConnected();
            if (!isWifiConnected) {
                mobileUploadCounter += partSizeBytes;
                log.verboseFormat("UploadQueue", "MobileUpload: partSizeBytes=%d, mMobileUploadCounter=%d, mobile upload limit=%d",
                        partSizeBytes, mobileUploadCounter, getMobileUploadLimit());
                if (mobileUploadCounter >= getMobileUploadLimit()) { // limit reached, pausing the upload
                    log.verboseFormat("UploadQueue", "MobileUpload: Limit Reached!");
                    handleMobileUploadLimit(false);
                }
            }
        }
    }

    /**
     * Pauses with bit 512 only when not overridden, off Wi-Fi and at or over the limit. Every
     * other case lifts that bit, so connecting to Wi-Fi lifts it while the counter keeps its
     * value.
     */
    private synchronized void handleMobileUploadLimit(boolean wifiConnected) {
        log.verboseFormat("UploadQueue", "handleMobileUploadLimit[0x%h]", this);

        boolean overridden = (overrideFlags & 0x200) != 0;
        boolean exceedsLimit = mobileUploadCounter >= getMobileUploadLimit();
        boolean pause = false;
        if (!overridden && !wifiConnected && exceedsLimit) { // limit reached, pausing the upload
            pause = true;
        }

        log.verboseFormat("UploadQueue", "MobileUpload: overridden=%b, exceedsLimit=%b, wifiConnected=%b, pause=%b",
                overridden, exceedsLimit, wifiConnected, pause);

        if (pause) {
            log.verboseFormat("UploadQueue", "MobileUpload: Pausing with MOBILE_UPLOAD_LIMIT");
            requestPause(512);
        } else {
            log.verboseFormat("UploadQueue", "MobileUpload: Resuming with MOBILE_UPLOAD_LIMIT");
            requestResume(512);
        }
    }

    /**
     * The configured value times 1024, compared in bytes with mobileUploadCounter.
     */
    private long getMobileUploadLimit() {
        return apiConfigManager.getConfigLongR() * 1024L;
    }

    /**
     * After the base class reacts to the network change, the mobile limit is checked again against
     * the new Wi-Fi state.
     */
    @Override
    protected final void updatePauseForNetwork(boolean wifiConnected) {
        super.updatePauseForNetwork(wifiConnected);
        handleMobileUploadLimit(wifiConnected);
    }

    public final void setAllowMobileUpload(boolean allowMobileUpload) {
        this.allowMobileUpload = allowMobileUpload;
    }

    /**
     * Reacts only to is.wifi.on and returns true when it was among the changes. With Wi-Fi on and
     * allowMobileUpload off it passes 2 to setAllowedNetworks, otherwise -1. Turning the setting
     * off also lifts a pause on bit 2048 (0x800).
     */
    @Override
    public final boolean onSyncSettingsChanged(List<String> changedList) {
        if (changedList != null && !changedList.isEmpty()) {
            for (String setting : changedList) {
                if ("is.wifi.on".equals(setting)) {
                    boolean wifiOn = syncConfigPrefHelper.isSettingEnabled("is.wifi.on");
                    if (wifiOn && !allowMobileUpload) {
                        setAllowedNetworks(2, 0);
                    } else {
                        setAllowedNetworks(-1, 0);
                    }
                    if (!wifiOn && (2048 == (pauseReason & 0x800))) {
                        requestResume(2048);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isMobileOverride() {
        return mobileOverride;
    }

    public final void setMobileOverride(boolean mobileOverride) {
        this.mobileOverride = mobileOverride;
    }

    /**
     * Service kept alive while the queue has registered users. It records whether it is running
     * and whether it is foreground in UploadQueueState under its lock, and startWrapperService
     * reads those flags.
     */
    public static class UploadQueueService extends InjectedService {

        @Inject
        Log mLog;

        @Inject
        SyncUtils mSyncUtils;

        @Inject
        ApiConfigManager mApiConfigManager;

        @Inject
        UploadQueue mUploadQueue;

        @Inject
        UploadQueueState mUploadQueueState;

        @Inject
        NotificationUtils mNotificationUtils;

        @Inject
        NotificationCreator mNotificationCreator;

        /**
         * Marks the service running under uploadQueueState.lock. A foreground request promotes it
         * once, with notification id 3. A null intent, which the platform sends when it recreates
         * a sticky service, drops foreground and, when the queue is idle, reloads the config and
         * requests a backup so work can start again.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            mLog.verboseFormat("UploadQueueService", "onStartCommand");
            boolean isForegroundRequired
                = intent != null && intent.getBooleanExtra("foreground_required", false);
            mLog.verboseFormat("UploadQueueService", "onStartCommand: nullIntent==%b, isForegroundRequired=%b, mIsForegroundStarted=%b",
                    intent == null,
                    isForegroundRequired,
                    mUploadQueueState.isManagerPaused());

            synchronized (mUploadQueueState.lock) {
                mUploadQueueState.setQueuePaused(true);
                if (isForegroundRequired
                        && !mUploadQueueState.isManagerPaused()) {
                    mLog.verboseFormat("UploadQueueService", "onStartCommand: Starting foreground "
                            + "because isForegroundRequired=%b, mIsForegroundStarted=%b",
                            true,
                            mUploadQueueState.isManagerPaused());
                    Notification notification = mNotificationCreator.createSimpleNotification(3);
                    NotificationUtils.makeVisible(notification);
                    startForeground(3,
                                    notification);
                    mUploadQueueState.setManagerPaused(true);
                } else if (intent == null) {
                    stopForeground(true);
                }

                if (intent == null) {
                    mLog.verboseFormat("UploadQueueService", "onStartCommand: intent==null");
                    // Only when the UploadQueue doesn't have anything to work on should this be done.
                    if (!mUploadQueue.isUploading()) {
                        boolean configReloaded = mApiConfigManager.tryStartService();
                        mLog.verboseFormat("UploadQueueService", "onStartCommand: intent==null, configReloaded=%b", configReloaded);

                        mLog.verboseFormat("UploadQueueService", "onStartCommand: intent==null, calling startBackup");
                        mSyncUtils.requestBackupWithFlags(getApplicationContext(), 16);
                    }
                }
            }
            // 1 is Service.START_STICKY: if the process is killed, the service is recreated with a
            // null intent.
            return 1;
        }

        /**
         * Clears both flags, so the next startWrapperService starts the service again.
         */
        @Override
        public void onDestroy() {
            mLog.verboseFormat("UploadQueueService", "onDestroy");
            stopForeground(true);
            synchronized (mUploadQueueState.lock) {
                mUploadQueueState.setQueuePaused(false);
                mUploadQueueState.setManagerPaused(false);
            }
            super.onDestroy();
        }

        /**
         * Not bindable; it is only started and stopped.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

    }

    /**
     * Java-serializes obj. An IOException while writing is logged and then surfaces as a new
     * IOException, so callers get either a non-null array or an exception. Both streams are closed
     * quietly.
     */
    private byte[] serialize(Serializable obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        byte[] array = null;
        try {
            try {
                oos = new ObjectOutputStream(bos);
                oos.writeObject(obj);
                array = bos.toByteArray();
            } catch (IOException e) {
                log.verboseWithThrowable("UploadQueue", "toByteArray", e);
            }
        } finally {
            IOUtils.closeQuietly(oos);
            IOUtils.closeQuietly(bos);
        }
        if (array == null) {
            throw new IOException("Could not convert object to byte[]");
        } else {
            return array;
        }
    }

    /**
     * Collects the group 1 rows for the resume in startProperUpload. end() builds a result only
     * when an item row, a status row and at least one chunk row were read. It deserializes the
     * status, puts each chunk's token into getTokens() under its index and, when getNumOfChunks()
     * is positive, marks that entry of a new chunk list with state 3. Chunk indexes must be below
     * getNumOfChunks(), since they index that list. Any conversion failure leaves the result null.
     */
    class UploadStatusDataProcessor implements QueueProgressStorage.DataProcessor {
        private RemoteFileManagerImpl.UploadStatus status;
        private byte[] itemBytes;
        private byte[] statusBytes;
        private ArrayList<byte[]> chunkRefBytes = new ArrayList<>();

        @Override
        public void begin() {}

        @Override
        public boolean processRow(int dataType, int dataId, byte[] data) {
            switch (dataType) {
                case 1:
                    itemBytes = data;
                    break;
                case 2:
                    statusBytes = data;
                    break;
                case 100:
                    chunkRefBytes.add(data);
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void end() {
            if ((itemBytes != null) && (statusBytes != null) && !chunkRefBytes.isEmpty()) {
                Object object;
                try {
                    object = deserialize(statusBytes);
                    RemoteFileManagerImpl.UploadStatus statusDeserialized = (RemoteFileManagerImpl.UploadStatus) object;
                    if ((statusDeserialized != null) && (statusDeserialized.getTokens() != null)) {
                        int chunkCount = statusDeserialized.getNumOfChunks();
                        int len = chunkCount;
                        ArrayList<RemoteFileManagerImpl.ChunkStatus> chunksStatusList =
                            (len > 0) ? RemoteFileManagerImpl.createChunkStatusList(len) : null;
                        int refCount = chunkRefBytes.size();
                        log.verboseFormat("UploadQueue", "getPersistedStatusInProgress: chunkRefCount=%d", refCount);
                        // Walks from last to first, so removing each processed entry does not
                        // shift the ones still to read.
                        for (int i = refCount - 1; i >= 0; i--) {
                            byte[] buffer = chunkRefBytes.get(i);
                            TransportCallback.ChunkRef chunkRefDeserialized = (TransportCallback.ChunkRef) deserialize(buffer);
                            len = chunkRefDeserialized.getIndex();
                            String val = chunkRefDeserialized.getToken();
                            statusDeserialized.getTokens().put(len, val);
                            chunkRefBytes.remove(i);
                            if (chunksStatusList != null) {
                                chunksStatusList.get(len).state = 3;
                            }
                            log.verboseFormat("UploadQueue", "getPersistedStatusInProgress restored chunk %d=%s", len, val);
                        }
                        if (chunksStatusList != null) {
                            statusDeserialized.setChunkStatus(chunksStatusList);
                        }
                        status = statusDeserialized;
                    } else {
                        log.verboseFormat("UploadQueue", "Could not load UploadStatus, getTokens() is null");
                    }
                } catch (IOException e) {
                    log.verboseWithThrowable("UploadQueue", "Could not convert item in progress byte[] data to object", e);
                }
            }
        }

        @Override
        public Object getResult() {
            return status;
        }
    }

    /**
     * Told after an item is uploaded or skipped as a duplicate, together with whether it was
     * removed from filePathHashtableHandler.
     */
    public interface OnMediaUploadListener {

        void onItemUploaded(final DescriptionItem itemUploaded, final boolean removedFromCurrentSyncCache);

    }

    /**
     * Java-deserializes buffer. Read failures are logged and, like a stored null, surface as an
     * IOException.
     */
    private Object deserialize(byte[] buffer) throws IOException {
        Object object = null;
        ByteArrayInputStream in = new ByteArrayInputStream(buffer);
        ObjectInputStream is = null;
        try {
            try {
                is = new ObjectInputStream(in);
                object = is.readObject();
            } catch (IOException | ClassNotFoundException e) {
                log.verboseWithThrowable("UploadQueue", "toObject", e);
            }
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(in);
        }
        if (object != null) {
            return object;
        } else {
            throw new IOException("Could not convert byte[] to object");
        }
    }

    /**
     * Deletes the stored progress rows of group 1 and forgets the cached item, so nothing is left
     * to resume.
     */
    private void clearPersistedItem() {
        queueProgressStorage.deleteProgress(1, -1, -1);
        itemInProgress = null;
    }

    /**
     * Returns the interrupted item to queue again and refuses while uploading. It uses the cached
     * item if one is set; otherwise it reads group 1 and needs an item row, a status row and a
     * chunk row. Reading stops at the first chunk row, so only item and status rows read before it
     * count. Returns null when no consistent state is stored.
     */
    public final DescriptionItem getPersistedItemInProgress() throws IllegalStateException {
        if (isUploading()) {
            throw new IllegalStateException("The upload queue is already uploading");
        }
        if (itemInProgress == null) {
            QueueProgressStorage.DataProcessor<DescriptionItem> dp = new QueueProgressStorage.DataProcessor<DescriptionItem>() {

                private boolean hasChunkMarker;
                private DescriptionItem item;
                private byte[] itemBytes;
                private byte[] statusBytes;

                @Override
                public void begin() {
                    log.verboseFormat("UploadQueue", "getPersistedItemInProgress: processor onStart");
                }

                @Override
                public boolean processRow(int dataType, int dataId, byte[] data) {
                    boolean readMore = true;
                    log.verboseFormat("UploadQueue", "getPersistedItemInProgress: onProcess(dataType=%d, dataId=%d, data)", dataType, dataId);
                    switch (dataType) {
                    case 1:
                        itemBytes = data;
                        break;

                    case 2:
                        statusBytes = data;
                        break;

                    case 100:
                        hasChunkMarker = true;
                        // we got all upload info we can get from the data, let's not read more than that
                        readMore = false;
                        break;

                    default:
                        break;
                    }
                    return readMore;
                }

                @Override
                public void end() {
                    log.verboseFormat("UploadQueue", "getPersistedItemInProgress: processor onFinish");
                    if ((itemBytes != null) && (statusBytes != null) && hasChunkMarker) {
                        try {
                            item = (DescriptionItem) deserialize(itemBytes);
                            log.verboseFormat("UploadQueue", "getPersistedItemInProgress: processor onFinish set result to %s", item);
                        } catch (IOException e) {
                            log.verboseWithThrowable("UploadQueue", "Could not convert item in progress byte[] data to object", e);
                        }
                    } else {
                        log.verboseFormat("UploadQueue", "getPersistedItemInProgress: processor onFinish did not set the result, no consistent state found");
                    }
                }

                @Override
                public DescriptionItem getResult() {
                    log.verboseFormat("UploadQueue", "getPersistedItemInProgress: processor getResult returns %s", item);
                    return item;
                }

            };
            queueProgressStorage.readProgress(1, -1, dp);
            itemInProgress = dp.getResult();
        }
        return itemInProgress;
    }

    /**
     * Continues startUpload once the server has said whether the head item already exists.
     * Nothing happens if the check was cancelled or the queue paused meanwhile. A later resume
     * sees the finished task and calls startProperUpload.
     */
    class ExistenceCallback extends AbstractGuiCallback {

        private final DescriptionItem item;

        public ExistenceCallback(DescriptionItem item) {
            super();
            this.item = item;
        }

        @Override
        public final void onResult(Object result) {
            ContentQueryResponse res = (ContentQueryResponse) result;
            log.verboseFormat("util.UploadQueue.ExistenceCallback", "> onSuccess()");
            // Time spent on the check goes into the session statistics whether or not the result
            // is used.
            if (fileExistenceTask != null) {
                sessionTransferData.addExistingCallTime(fileExistenceTask.getElapsedTime());
            }
            if (!this.isCancelled() && pauseReason == 0) {

                if (res != null && ContentQueryResponse.Location.ACCOUNT == res.getLocation()) {

                    // With the feature on, a manual upload the account already holds is uploaded
                    // again with the server's token and checksum, and the storage check is
                    // skipped.
                    if (UploadQueue.this.featureEnabled && item.isManualUpload()) {
                        item.setContentToken(res.getContentToken());
                        item.setChecksum(res.getChecksum());

                        if (null != callbackTransfer) {
                            callbackTransfer.onStartUploading();
                        }
                        startProperUpload(false);
                    } else {
                        final String token = res.getContentToken();

                        log.verboseFormat("util.UploadQueue.ExistenceCallback", "setDuplicate()");
                        final boolean foreground = UploadQueue.this.isUsingWrapperServiceInForeground();
                        // The item is skipped and finished unless it is a non-backup item, the
                        // only one queued, while the queue runs in foreground mode; then it stays
                        // at the head and onDuplicate reports it as the single item.
                        if (item.isBackedUp() || !UploadQueue.this.hasSingleItemQueued() || !foreground) {
                            item.setState(DescriptionItem.DescriptionItemState.SKIPPED);

                            boolean removed =   UploadQueue.this.filePathHashtableHandler.removeItem(item);
                            if (mediaUploadListener != null) {
                                mediaUploadListener.onItemUploaded(item, removed);
                            }
                            // The head goes through finishCurrentItem, which counts it done and
                            // starts the next item.
                            finishItem(item);
                        }

                        if (null != callbackTransfer) {
                            if (!TextUtils.isEmpty(token)) {
                                AbstractUploadCallback<List<FileNode>> callback = callbackTransfer;
                                createThumbnailRequestTag(item);
                                callback.onIndexDuplicate();
                            }
                            callbackTransfer.onDuplicate(hasSingleItemQueued(), item);
                        }
                    }

                    // The cache is refreshed in both duplicate branches, with the content token as
                    // the fallback id.
                    log.verboseFormat("util.UploadQueue.ExistenceCallback", "item already exists in server, re-caching...");
                    ThumbnailCacheManager.ThumbnailRequestTag tag = (ThumbnailCacheManager.ThumbnailRequestTag) createThumbnailRequestTag(item);

                    if (null != tag && null != tag.path) {
                        if (TextUtils.isEmpty(tag.id)) {
                            tag.id = res.getContentToken();
                        }

                        if (ThumbnailCacheManager.MediaType.PICTURE == tag.mediaType
                                || ThumbnailCacheManager.MediaType.VIDEO == tag.mediaType) {
                            ThumbnailCacheManagerImpl.CloneLoadRequest castRequest =
                                new ThumbnailCacheManagerImpl.CloneLoadRequest(tag.path, tag.id,
                                        tag.thumbnailUrl, loadResponseListener);
                            castRequest.setTag(tag);
                            thumbnailCacheProvider.get().cancelLoad(castRequest);
                        }

                        log.verboseFormat("UploadQueue", "handleLocalIndexCache, itemUid: %s", tag.id);

                        if (ThumbnailCacheManager.MediaType.PICTURE != tag.mediaType) {
                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType valueType =
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE;
                            if (ThumbnailCacheManager.MediaType.VIDEO == tag.mediaType) {
                                valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.VIDEO;
                            } else if (ThumbnailCacheManager.MediaType.SONG == tag.mediaType) {
                                valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.SONG;
                            } else if (ThumbnailCacheManager.MediaType.DOC == tag.mediaType) {
                                valueType = ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.DOCS;
                            }

                            ThumbnailCacheManagerImpl.ValueLoadRequest valueRequest =
                                new ThumbnailCacheManagerImpl.ValueLoadRequest(tag.id, valueType,
                                ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE,
                                tag.thumbnailUrl, loadResponseListener);
                            thumbnailCacheProvider.get().preload(valueRequest);
                        }
                    }
                } else if (isCurrentItemOnRemovedStorage() && externalStorageRemoved) {
                    // The file is on removed external storage: do not upload it
                    // and do not mark it as a duplicate.

                    // first check if we didn't just cancelItem() the last upload
                    if (!isUploading()) {
                        return;
                    }

                    // The head fails instead of uploading, and the error goes to callbackTransfer
                    // or, without one, to permissionCallback.
                    item.setState(DescriptionItem.DescriptionItemState.FAILED);
                    finishItem(item);

                    if (callbackTransfer != null) {
                        callbackTransfer.onError(new ModelException("err_card_not_inserted"));
                    } else if (permissionCallback != null) {
                        permissionCallback.onError(new ModelException("err_card_not_inserted"));
                    }
                } else {
                    // A SAL location only supplies token and checksum; the upload still goes
                    // through handleStorageUsage.
                    if (res != null && ContentQueryResponse.Location.SAL == res.getLocation()) {
                        item.setContentToken(res.getContentToken());
                        item.setChecksum(res.getChecksum());
                    }
                    if (null != callbackTransfer) {
                        callbackTransfer.onStartUploading();
                    }
                    handleStorageUsage(item.getFileSize(), false);
                }
                log.verboseFormat("util.UploadQueue.ExistenceCallback", "< onSuccess()");
            }
        }

        /**
         * While uploading and unpaused, the head fails and the queue moves on. Otherwise true is
         * returned, and a paused queue also drops its task and existence check, so a resume
         * restarts through startUpload(false). permissionCallback gets null while paused:
         * PermissionCallback.onError then calls uploadCallback.onError(null), which neither fails
         * nor finishes the head.
         */
        @Override
        public final boolean onError(Exception e) {
            log.verboseFormat("util.UploadQueue.ExistenceCallback", "onError(%s)", e);
            boolean ret = false;
            if (fileExistenceTask != null) {
                sessionTransferData.addExistingCallTime(fileExistenceTask.getElapsedTime());
            }
            if (isUploading() && pauseReason == 0) {
                item.setState(DescriptionItem.DescriptionItemState.FAILED);
                finishItem(item);
                if (callbackTransfer != null) {
                    callbackTransfer.onError(e);
                }
            } else {
                ret = true;
                if (permissionCallback != null) {
                    if (pauseReason != 0) {
                        if (uploadFileTask != null) {
                            uploadFileTask.cancel();
                            uploadFileTask = null;
                        }
                        if (fileExistenceTask != null) {
                            fileExistenceTask = null;
                        }
                    }

                    permissionCallback.onError(pauseReason != 0 ? null : e);
                }
            }
            return ret;
        }
    }
}
