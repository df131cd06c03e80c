/*
 * Runs a single file download as a UI file action. execute reads the item from a Bundle, checks
 * that storage is present, that there is free space and that the size is allowed, then builds an
 * ItemQueryDto and queues one task on the shared DownloadQueue. An anonymous
 * AbstractDownloadCallback receives the queue's result, skip, error, progress and finish events.
 * It forwards them to a ProgressHandler created per execute, to the status activity helper, to the
 * tracked DescriptionItem and to thumbnail caching. Callers register FileActionListeners in a
 * static list keyed by server path: success and cancellation notify and remove every matching
 * entry, while progress only notifies them. The callback reads arguments, serverPath,
 * progressHandler and mainHandler, which only execute sets, and it is handed to the queue only
 * inside execute, after they are assigned.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractDownloadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.handlers.ProgressHandler;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.PauseableTransport;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.NotificationHandlerFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.inject.Provider;

@AutoFactory
public class DownloadFileAction implements Constants, FileAction, PauseableTransport.Callback {
    final Log log;

    private final WindowManager windowManager;

    private final Converter converter;

    private final TypeRecognizationUtils typeRecognizer;

    private final DownloadDescriptionItemHolder descriptionItemHolder;

    protected final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;

    private final ApiConfigManager apiConfigManager;

    private final DownloadQueue downloadQueue;

    private final DataStorage dataStorage;

    private final FileDownloadController fileDownloadController;

    /**
     * Shared by every instance. Each entry pairs a server path with a FileActionListener. Entries
     * are added in execute and matched by equality with serverPath. Confirm and cancel
     * notifications remove the matches, and progress notifications leave them in place. Loops over
     * the list lock on the list itself.
     */
    static final ArrayList<Listener> listeners = new ArrayList<Listener>();

    /**
     * number of download instances
     */
    private static int idCounter = 1;

    /**
     * local id of the instance
     */
    private final int instanceId;

    /**
     * whether the original size has already been stored in the arguments
     */
    private static boolean originalSizeStored;

    private final NetworkSwitchingDialogs networkSwitchingDialogs;

    private final ToastFactory toastFactory;

    final DownloadStatusActivityUtils statusActivityUtils;

    private final NotificationHandlerFactory notificationHandlerFactory;

    private final Context context;

    /**
     * Byte size fixed at creation and passed to the queued task. It is separate from the "size"
     * value that execute reads from the Bundle for its checks.
     */
    private final long size;

    private final AnalyticsRestore analyticsRestore;

    /**
     * Created once in the constructor and handed to every task this instance queues. Its
     * isCancelled state is what the progress methods check before updating the UI.
     */
    private final AbstractDownloadCallback<Path> downloadCallback;

    /**
     * Set by execute and null before it. isFirstInBatch and isSmallBatch treat null as false, and
     * success writes localPath into this same Bundle.
     */
    protected Bundle arguments;

    private ItemQueryDto itemQuery;

    /**
     * String form of the item's Path. It is the key used to pick this action's entries out of the
     * static listener list.
     */
    String serverPath;

    private boolean isRetry;

    /**
     * First result of the description container passed in the Bundle, or null when no container is
     * given. Most callback branches skip item updates when it is null.
     */
    private DescriptionItem descriptionItem;

    /**
     * Recreated for the main looper on each execute. Toasts, error display and deferred listener
     * cancellation are posted through it.
     */
    private Handler mainHandler;

    /**
     * Passed with each SAVE thumbnail request. It only logs success or failure and returns
     * drawables unchanged.
     */
    private ThumbnailCacheManager.OnLoadResponseListener thumbnailLoadListener =
            new ThumbnailCacheManager.OnLoadResponseListener() {
                @Override
                public void onLoadUrl(ThumbnailCacheManager.LoadRequest r, String filePath) {
                    log.verboseFormat("DownloadFileAction", "value operation successful, r.key: %s, value: %s ",
                            r.getKey(), filePath);

                }

                @Override
                public void onLoaded(ThumbnailCacheManager.LoadRequest r, Drawable value) {
                }

                @Override
                public void onLoadError(ThumbnailCacheManager.LoadRequest r, Throwable e) {
                    log.verboseFormat("DownloadFileAction", "operation failed r.key: %s, r: %s", r.getKey(), r);
                }

                @Override
                public Drawable transformDrawable(Drawable mBitmap, ThumbnailCacheManager.LoadRequest r) {
                    return mBitmap;
                }
            };

    private String downloadTitle;

    /**
     * Last progress text shown. onStateChanged falls back to it when a pause reason has no
     * description.
     */
    private String currentStatusText;

    /**
     * Created per execute by the notification handler factory with this action as its argument.
     * Callback methods call it directly; only cancel checks it for null.
     */
    private ProgressHandler progressHandler;

    private Appenrich appenrich;


    /**
     * Stores the injected collaborators, builds the download callback and takes an instance id
     * from the shared counter. Nothing is queued until execute runs.
     */
    public DownloadFileAction(@Provided Log log, @Provided Converter converter,
            @Provided TypeRecognizationUtils typeRecognizer,
            @Provided DownloadDescriptionItemHolder descriptionItemHolder, @Provided ApiConfigManager apiConfigManager,
            @Provided DownloadQueue downloadQueue,
            @Provided DataStorage dataStorage, @Provided FileDownloadController fileDownloadController,
            @Provided Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
            @Provided NetworkSwitchingDialogs ndBuilder,
            @Provided ToastFactory toastFactory, @Provided NotificationHandlerFactory notificationHandlerFactory,
            @Provided DownloadStatusActivityUtils statusActivityUtils, @Provided Context context,
            @Provided AnalyticsRestore analyticsRestore,
            @Provided WindowManager windowManager,
            @Provided Appenrich appenrich, long size) {
        this.log = log;
        log.verboseFormat("DownloadFileAction", "DownloadFileAction[0x%h]", this);
        this.converter = converter;
        this.typeRecognizer = typeRecognizer;
        this.descriptionItemHolder = descriptionItemHolder;
        this.apiConfigManager = apiConfigManager;
        this.downloadQueue = downloadQueue;
        this.dataStorage = dataStorage;
        this.fileDownloadController = fileDownloadController;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        networkSwitchingDialogs = ndBuilder;
        this.toastFactory = toastFactory;
        this.notificationHandlerFactory = notificationHandlerFactory;
        this.statusActivityUtils = statusActivityUtils;
        this.context = context;
        // The callback reads the action's fields when it runs, so it always sees the values set by
        // the latest execute.
        downloadCallback = new AbstractDownloadCallback<Path>(log) {

            // Starts at 0, so the first shouldUpdateProgress check passes on elapsed time alone.
            // It is stamped with the current time each time an update is allowed.
            private long lastUpdateMillis;
            // In-flight progress is capped at this value so the bar never reads 100 while bytes
            // are still arriving. Only onFinished pushes 100 to the status activity.
            private final int maxProgress = 99;

            // -1 is below any percentage computed from non-negative byte counts, so the first
            // report always counts as a change and is forced through.
            private int lastProgress = -1;

            // Success path. It records the local path in the Bundle under localPath before
            // listeners are confirmed, so a listener reading getArguments during onActionConfirmed
            // already finds it. It then marks the item downloaded, requests a thumbnail save from
            // the local path and releases the storage lock.
            @Override
            public void onResult(Path path) {
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "> onSuccess()");
                arguments.putString("localPath", path.getPath());
                signalActionPerformed();
                if (descriptionItem != null) {
                    descriptionItem.setDownloaded();
                }
                cacheThumbnail(path.getPath());
                cleanUp();
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "< onSuccess()");
            }

            // Handles every failure and returns false in every case. It decides whether to cancel,
            // updates the item and holder, and shows at most one error through the progress
            // handler. It then cancels and removes matching listeners, releases the storage lock
            // and sets the holder's failed flag.
            @Override
            public boolean onError(Exception e) {
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "> onError(%s)", e);
                // Both running out of space and the generic download failure cancel the whole
                // callback. super.cancel is used so the overridden cancel does not also run its
                // cleanup and listener signalling, which this method does itself below.
                boolean isFileSystemFull = e instanceof ModelException
                        && "err_no_space_on_device".equals(((ModelException) e).getCode());
                boolean isGenericFailure = (e instanceof ModelException
                        && "err_file_could_not_be_downloaded".equals(((ModelException) e).getCode()));
                boolean shouldCancelDownloadQueue = isGenericFailure || isFileSystemFull;
                if (shouldCancelDownloadQueue) {
                    super.cancel();
                }
                // With a tracked item, a cancelling code cancels it in the holder and re-enables
                // restore, which makes onFinished skip its completion display. Any other error
                // only marks that item failed.
                if (descriptionItem != null) {
                    if (shouldCancelDownloadQueue) {
                        descriptionItemHolder.setRestoreEnabled(true);
                        descriptionItemHolder.cancelItem(descriptionItem);
                    } else {
                        descriptionItem.setFailed();
                    }
                }

                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "onError after2");
                // A non-ModelException gives a null code, which matches none of the string checks
                // below. For example, an IOException falls through to the generic
                // err_file_could_not_be_downloaded message.
                String errorCode = e instanceof ModelException ? ((ModelException) e).getCode() : null;
                // Error UI appears only when the holder tracks exactly one item or the disk is
                // full. In larger batches other errors show nothing here, and the failed item is
                // instead counted in onFinished's totals.
                if ((1 == descriptionItemHolder.getItems().size()) || isFileSystemFull) {
                    log.verboseFormat("DownloadFileAction", "triggerDownloadFailActivity(): e.code = %s",
                            errorCode);
                    // Any status activity still running is finished before the error is shown
                    // through the progress handler.
                    if (statusActivityUtils.hasActivity()) {
                        statusActivityUtils.finishIfActivityRunning();
                    }
                    if ("err_file_not_supported_by_android".equals(errorCode)) {
                        progressHandler.showError("err_file_not_supported_by_android");
                    } else if ("err_no_space_on_device".equals(errorCode)) {
                        progressHandler.showError("err_no_space_on_device");
                    } else {
                        // A "404" code and err_filenotfound map to the same message. This case and
                        // the transcoded case below also send an EmptyAction cancel through
                        // notifyEmptyAction.
                        boolean isFileNotFound =
                                e instanceof ModelException ? "404".equals(((ModelException) e).getCode())
                                        || "err_filenotfound".equals(((ModelException) e).getCode()) : false;
                        if (isFileNotFound) {
                            progressHandler.showError("err_filenotfound");
                            notifyEmptyAction();
                        } else {
                            boolean isTranscoded =
                                    e instanceof ModelException ? "err_file_not_found_transcoded".equals(
                                            ((ModelException) e).getCode()) : false;
                            if (isTranscoded) {
                                log.verboseFormat("DownloadFileAction", "isFileNotFoundTranscoded true");
                                progressHandler.showError("err_file_not_found_transcoded");
                                notifyEmptyAction();
                            } else if (!"err_sdcard_unmounted".equals(errorCode)
                                    && !"err_share_not_found".equals(errorCode)) {
                                progressHandler.showError("err_file_could_not_be_downloaded");
                            }
                        }
                    }
                }

                log.verboseFormat("DownloadFileAction", "> signalActionError()");
                // Cancels and removes every listener registered for this serverPath. After a
                // removal i is decremented so the element shifted into slot i is still visited.
                // For example, with entries A and B both for path p, A is removed at i=0, B moves
                // to index 0 and is checked next. The inner synchronized block re-enters the
                // monitor this thread already holds.
                synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    Listener l = listeners.get(i);
                    if (l != null && (l.path != null && l.path.equals(serverPath))) {
                        l.listener.onActionCancelled(DownloadFileAction.this);
                        synchronized (listeners) {
                            if (!listeners.remove(l)) {
                                log.verboseFormat("DownloadFileAction", "can't remove listener: %s", l);
                            } else {
                                // one listener has been already removed
                                i--;
                            }
                        }
                    }
                }
                }
                log.verboseFormat("DownloadFileAction", "< signalActionError()");

                // setFailed(true) makes a later single-file onFinished mark the item FAILED
                // instead of completing it. execute resets the flag to false.
                cleanUp();
                descriptionItemHolder.setFailed(true);
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "< onError()");

                return false;
            }

            // Called when an item is skipped, which is logged as a duplicate. It marks the item
            // SKIPPED, which onFinished counts as complete. For a single-file small batch it also
            // requests a queue pause with reason 8, the same value onStateChanged tests for and
            // showPausedToast passes to requestResume. A non-null token is used as the thumbnail
            // source.
            @Override
            public void onMessage(String contentToken) {
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "onDuplicate()");
                if (descriptionItem != null) {
                    descriptionItem.setState(DescriptionItem.DescriptionItemState.SKIPPED);
                    if (downloadQueue.isSingleFile() && isSmallBatch()) {
                        downloadQueue.requestPause(8);
                    }
                }
                if (contentToken != null) {
                    cacheThumbnail(contentToken);
                }
            }

            // Logged as the not-duplicate path. For a single-file small batch, the start toast
            // appears here, once the item is known not to be a duplicate, instead of in execute.
            @Override
            public void onReset() {
                super.onReset();
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "onNotDuplicate()");
                if (downloadQueue.isSingleFile() && isSmallBatch()) {
                    if (isFirstInBatch()) {
                        showStartToast();
                    }
                }
            }

            // Requests saving a thumbnail for the item uid from the given path or token. The uid
            // comes from the tracked item, or else from the itemUid argument. Nothing is requested
            // when the uid is missing, the token is null or no extension can be read, and the
            // value type is chosen from the extension.
            private void cacheThumbnail(String contentToken) {
                String preCalcUid = null;
                if (descriptionItem != null) {
                    preCalcUid = descriptionItem.getItemUid();
                } else {
                    preCalcUid = arguments.getString("itemUid");
                }

                if (preCalcUid != null) {
                    if (contentToken != null) {
                        String extension = Path.retrieveExtension(contentToken);
                        if (extension != null) {
                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType type =
                                    typeRecognizer.getValueType(extension);
                            ThumbnailCacheManagerImpl.ValueLoadRequest request =
                                    new ThumbnailCacheManagerImpl.ValueLoadRequest(preCalcUid, type,
                                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE,
                                            contentToken, thumbnailLoadListener);
                            // The manager is fetched from the provider on each call rather than
                            // kept in a field.
                            ThumbnailCacheManager manager = thumbnailCacheManagerProvider.get();
                            manager.preload(request);
                        }
                    }
                } else {
                    log.error("gui.dialogs.fileactions.DownloadFileAction.callback", "onSuccess, contentToken is null");
                }
            }

            // Synchronized and guarded by isCancelled, so only the first call does the work. It
            // stops the progress handler and releases storage. It then cancels the item in the
            // holder with restore re-enabled, or, without an item, cancels the queued task by its
            // path argument. Finally it cancels and removes matching listeners.
            @Override
            public synchronized void cancel() {
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "> cancel()");
                if (!isCancelled()) {
                    super.cancel();
                    if (progressHandler != null) {
                        progressHandler.cancel();
                    }
                    cleanUp();
                    if (descriptionItem != null) {
                        descriptionItemHolder.setRestoreEnabled(true);
                        descriptionItemHolder.cancelItem(descriptionItem);
                    } else if (arguments != null) {
                        String path = arguments.getString("path");
                        if (path != null) {
                            downloadQueue.cancelTask(path);
                        }
                    }

                    log.verboseFormat("DownloadFileAction", "> signalActionError()");
                    // Same cancel-and-remove loop as in onError, with the same index adjustment
                    // after each removal.
                    synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        Listener l = listeners.get(i);
                        if (l != null && (l.path != null && l.path.equals(serverPath))) {
                            l.listener.onActionCancelled(DownloadFileAction.this);
                            synchronized (listeners) {
                                if (!listeners.remove(l)) {
                                    log.verboseFormat("DownloadFileAction", "can't remove listener: %s", l);
                                } else {
                                    // one listener has been already removed
                                    i--;
                                }
                            }
                        }
                    }
                    }
                    log.verboseFormat("DownloadFileAction", "< signalActionError()");

                    log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "< cancel()");
                }
            }

            // Receives the batch totals. It counts completed items, reports restore analytics, and
            // shows the single-file completion or the batch summary. It pushes 100 to the status
            // activity and posts a toast once the queue is empty, then hides the cancel button and
            // tells the holder the download ended.
            @SuppressLint("StringFormatMatches")
            @Override
            public void onFinished(boolean singleFile, long size, int fileCount) {
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback",
                        "onFinished[0x%h](singleFile=%b, size=%d, fileCount=%d)", this, false, size, fileCount);

                int downloadCount = fileCount;

                // Starts from fileCount and subtracts one for each holder item that is neither
                // DOWNLOADED nor SKIPPED. For example, fileCount 5 with holder items DOWNLOADED,
                // SKIPPED, FAILED, DOWNLOADED, FAILED gives completeCount 3.
                int completeCount = downloadCount;
                // check if anything failed (then we need to update failed items total as well)
                Iterator<DescriptionItem> iterator = descriptionItemHolder.getItems().iterator();
                while (iterator.hasNext()) {
                    DescriptionItem item = iterator.next();
                    DescriptionItem.DescriptionItemState state = item.getState();
                    if (!(DescriptionItem.DescriptionItemState.DOWNLOADED == state
                            || DescriptionItem.DescriptionItemState.SKIPPED == state)) {
                        completeCount--;
                    }
                }
                String total = String.valueOf(downloadCount);
                // The format receives completeCount, the total as a string and the byte size
                // formatted by the converter. Which resource is used depends on whether the holder
                // is in downloading mode.
                String download = context
                        .getResources()
                        .getString(
                                descriptionItemHolder.getDownloading() ? R.string.fW
                                        : R.string.fP);
                final String text =
                        String.format(download, completeCount, total,
                                converter.toByteUnitValue(size));
                // Analytics are sent only in downloading mode and when at least one file was
                // counted. For example, 5 files with 3 complete give Status Failed, Failed Files 2
                // and Total Files 5. The RESTORE event is tracked only when every counted file
                // completed.
                if (descriptionItemHolder.getDownloading()) {
                    if (downloadCount > 0) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        if (completeCount != downloadCount) {
                            map.put("Status", "Failed");
                            map.put("Failed Files", String.valueOf(downloadCount - completeCount));
                        } else {
                            map.put("Failed Files", "0");
                            map.put("Status", "Succeeded");
                            appenrich.trackEvent("RESTORE");
                        }
                        map.put("Total Files", String.valueOf(downloadCount));
                        analyticsRestore.completeRestore(map);
                    }
                }
                // For a single file, completion goes to the progress handler with an empty Path
                // only when no cancel re-enabled restore and no error set the failed flag;
                // otherwise the tracked item is marked FAILED. Batches show the summary text
                // unless restore was re-enabled.
                if (1 == downloadCount) {
                    Path fileDownloadPath = new Path("");
                    if (!descriptionItemHolder.getRestoreEnabled() && !descriptionItemHolder.getFailed()) {
                        progressHandler.complete(fileDownloadPath);
                    } else {
                        if (descriptionItem != null) {
                            descriptionItem.setState(DescriptionItem.DescriptionItemState.FAILED);
                        }
                    }
                } else {
                    if (!descriptionItemHolder.getRestoreEnabled()) {
                        progressHandler.showResult(text);
                    }
                }

                // The final 100 and the end toast are skipped after a cancel. The toast is posted
                // only when the queue holds nothing more. isDownloading is read into a final local
                // first, so the posted runnable uses the value as of this call.
                if (!isCancelled() && !descriptionItemHolder.getRestoreEnabled()) {
                    log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback",
                            "onFinished: not cancelled - update progress");
                    statusActivityUtils.updateProgress(100, text, "");
                    if (downloadQueue.isQueueEmpty()) {
                        final boolean isDownloading = descriptionItemHolder.getDownloading();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message =
                                        context.getString(isDownloading ? R.string.me
                                                : R.string.eM, context.getString(R.string.aI));
                                toastFactory.makeText(message, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }

                // These two steps run on every finish, whether cancelled or not.
                statusActivityUtils.changeCancelButtonVisibility(false);
                descriptionItemHolder.onDownloadFinished();
            }

            // Releases the download storage lock. onResult, onError and the first cancel each call
            // it.
            private void cleanUp() {
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "cleanUp[0x%h]", this);
                dataStorage.unlockDownloadStorage();
            }

            // Progress for one transfer, taken from a status object. Reports where both counts are
            // zero are ignored, and a non-positive total becomes an err_io error. Otherwise the
            // percentage is throttled, capped and forwarded. For example, 512 of 2048 bytes gives
            // 25, and 2048 of 2048 gives 100, which is capped to 99.
            @Override
            public void onStatus(RemoteFileManager.Status status) {
                long currently = status.getBytesTransferred();
                long avaliable = status.getTotalBytes();
                log.info("gui.dialogs.fileactions.DownloadFileAction.callback", "onProgressChange(currently=%d, avaliable=%d)",
                        currently, avaliable);
                if (0L == currently && 0L == avaliable) {
                    // ignore empty progress reports
                    return;
                }

                // Checked after the both-zero case, so a zero total with some bytes transferred,
                // or a negative total, goes to onError with err_io. That code takes the
                // non-cancelling error path.
                if (0L >= avaliable) {
                    onError(new ModelException("err_io"));

                    return;
                }

                // Multiplying by 100 as a long before dividing keeps whole percentages: 1 of 3
                // bytes gives 33 rather than 0.
                int progress = (int) (100L * currently / avaliable);
                // A changed percentage passes at once, while an unchanged one passes at most once
                // per second.
                if (!shouldUpdateProgress(progress != lastProgress)) {
                    return;
                }

                if (maxProgress < progress) {
                    progress = maxProgress;
                }

                // Nothing is shown after a cancel, but lastProgress is still updated below.
                if (!DownloadFileAction.this.downloadCallback.isCancelled()) {
                    progressHandler.setProgress(progress);

                    log.verboseFormat("DownloadFileAction", "signalActionProgress()");
                    // Progress notifies matching listeners through onDismissed and keeps them
                    // registered.
                    synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        Listener l = listeners.get(i);
                        if (l != null && (l.path != null && l.path.equals(serverPath))) {
                            l.listener.onDismissed();
                        }
                    }
                    }
                    if (0L < currently) {
                        String remainingTimeText = statusActivityUtils.getDownloadRemainingTime();
                        statusActivityUtils.updateProgress(currently, avaliable, remainingTimeText);
                    }
                }
                lastProgress = progress;

            }

            // Receives per-file and overall byte counts, the current file index, shown as
            // currentlyFileCount + 1, and the file total. It applies the same empty and
            // invalid-total checks as onStatus. After the throttle, the item gets the per-file
            // percentage. The status activity and progress handler get per-file values for one
            // file, and overall values with a numbered text otherwise.
            @Override
            public void onProgressChange(long currentlySingle, long avaliableSingle, long currentlyOverall,
                    long avaliableOverall,
                    int currentlyFileCount,
                    int avaliableFileCount) {
                if (0L == currentlySingle && 0L == avaliableSingle) {
                    // ignore empty progress reports
                    return;
                }

                if (0L >= avaliableSingle) {
                    onError(new ModelException("err_io"));

                    return;
                }

                final int progress = (int) (100L * currentlySingle / avaliableSingle);
                if (!shouldUpdateProgress(progress != lastProgress)) {
                    // setDownloadLimit(0) is called both on this throttled return and at the
                    // normal end of the method.
                    fileDownloadController.setDownloadLimit(0);
                    return;
                }

                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback",
                        "onProgressChange(): shouldUpdate==true, beg");

                if (descriptionItem != null) {
                    descriptionItem.setProgress(progress);
                }
                Resources resources = context.getResources();
                long currently;
                long avaliable;

                // For example, with avaliableFileCount 3, currentlyFileCount 1 and 300 of 1200
                // bytes overall, the text gets 2, 3 and the two formatted byte values, and the
                // overall percentage is 25.
                if (1 == avaliableFileCount) {
                    currently = currentlySingle;
                    avaliable = avaliableSingle;
                } else {
                    currently = currentlyOverall;
                    avaliable = avaliableOverall;
                }
                String remainingTimeText = statusActivityUtils.getDownloadRemainingTime();

                if (0L < currentlySingle) {
                    // only update progress if progress was really made
                    if (1 == avaliableFileCount) {
                        // When avaliableFileCount is 0, neither branch updates the status
                        // activity.
                        statusActivityUtils.updateProgress(currently, avaliable, remainingTimeText);
                    } else if (1 < avaliableFileCount) {
                        int progressOverall = (int) (100L * currentlyOverall / avaliableOverall);
                        String downloadProgressText =
                                resources.getString(descriptionItemHolder.getDownloading() ? R.string.fV
                                        : R.string.fO);
                        final String text =
                                String.format(downloadProgressText,
                                        String.valueOf(currentlyFileCount + 1),
                                        String.valueOf(avaliableFileCount),
                                        converter.toByteUnitValue(currently).toString(),
                                        converter.toByteUnitValue(avaliable));
                        statusActivityUtils.updateProgress(progressOverall, text, remainingTimeText);
                    }
                }
                // The handler and listeners are updated only while not cancelled and while the
                // queue reports pause reason 0. During a pause currentStatusText is not
                // overwritten, so onStateChanged's fallback keeps the last running text.
                if (!DownloadFileAction.this.downloadCallback.isCancelled()
                        && downloadQueue.getPauseReason() == 0) {
                    int progressToShow;
                    if (1 == avaliableFileCount) { // only one file
                        progressToShow = progress;
                        // onStateChanged shows this text when a pause reason has no description.
                        currentStatusText = downloadTitle;
                        statusActivityUtils.updateProgress(currently, avaliable, remainingTimeText);
                    } else {
                        progressToShow = (int) (100L * currentlyOverall / avaliableOverall);
                        String downloadProgressText =
                                resources.getString(descriptionItemHolder.getDownloading() ? R.string.fV
                                        : R.string.fO);
                        currentStatusText = String.format(downloadProgressText, String.valueOf(currentlyFileCount + 1),
                                String.valueOf(avaliableFileCount), converter.toByteUnitValue(currently)
                                        .toString(),
                                converter.toByteUnitValue(avaliable));
                        statusActivityUtils.updateProgress(progressToShow, currentStatusText, remainingTimeText);
                    }
                    progressHandler.updateProgress(progressToShow, currentStatusText, remainingTimeText);

                    log.verboseFormat("DownloadFileAction", "signalActionProgress()");
                    synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        Listener l = listeners.get(i);
                        if (l != null && (l.path != null && l.path.equals(serverPath))) {
                            l.listener.onDismissed();
                        }
                    }
                    }
                }

                lastProgress = progress;
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback",
                        "onProgressChange(): shouldUpdate==true, end");
                fileDownloadController.setDownloadLimit(0);
            }

            // Returns true and stamps the time when forced, or when at least 1000 ms have passed
            // since the last allowed update. For example, after an update at t=0, an unchanged
            // percentage at t=400 is refused and one at t=1000 is accepted.
            private boolean shouldUpdateProgress(boolean forceUpdate) {
                long currenTime = System.currentTimeMillis();
                long millis = currenTime - lastUpdateMillis;
                if (forceUpdate || 1000L <= millis) {
                    lastUpdateMillis = currenTime;
                    log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback",
                            "shouldUpdateProgress: Progress needs to be updated: forceUpdate=%b", forceUpdate);
                    return true;
                }
                return false;
            }

            @Override
            public void onChunk(TransportCallback.ChunkRef chunkRef) {
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "onChunkStep()");
            }

            @Override
            public void onHttpRequestAbort() {
                log.verboseFormat("gui.dialogs.fileactions.DownloadFileAction.callback", "onHttpRequestAbort()");
            }

        };
        this.size = size;
        instanceId = nextInstanceId();
        this.analyticsRestore = analyticsRestore;
        this.windowManager = windowManager;
        this.appenrich = appenrich;
    }

    /**
     * Synchronized on the class so concurrent constructions get distinct ids. The counter starts
     * at 1 and is post-incremented, so ids run 1, 2, 3 in creation order.
     */
    private static synchronized int nextInstanceId() {
        return idCounter++;
    }

    @Override
    public final boolean execute(final Bundle arguments, final FileActionListener actionListener) {
        boolean returnValue = true;

        log.verboseFormat("DownloadFileAction", "> perform[0x%h]", this);
        this.arguments = arguments;
        mainHandler = new Handler(Looper.getMainLooper());

        // -- general settings
        descriptionItemHolder.setFailed(false);
        // Only the first result of the container is used; a null container leaves the item null.
        DescriptionContainer container = (DescriptionContainer) arguments.getSerializable
                ("description_container");
        descriptionItem = null;
        if (container != null) {
            descriptionItem = (DescriptionItem) container.getResultList().get(0);
        }
        isRetry = arguments.getBoolean("retry_file", false);

        // The flag is static, so only the first execute in the process, across all instances,
        // copies "size" into orginal_size. Later Bundles do not get that key from here.
        if (!originalSizeStored) {
            originalSizeStored = true;
            this.arguments.putLong("orginal_size", arguments.getLong("size"));
        }

        // A null listener is only logged and never registered, so no notifications reach that
        // caller.
        if (null == actionListener) {
            log.error("DownloadFileAction", "\tactionListener == null");
        } else {
            log.verboseFormat("DownloadFileAction", "\tactionListener == [0x%h]", actionListener);
        }
        progressHandler =
                notificationHandlerFactory.create(this);
        // Only the first item of a batch with an empty queue resets the status activity to 0 with
        // empty texts, posted to the main thread.
        boolean firstInBatch = isFirstInBatch();
        if (firstInBatch && downloadQueue.isQueueEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statusActivityUtils.updateProgress(0, "", "");
                }
            });
        }

        // -- prepare query data
        itemQuery = new ItemQueryDto();
        itemQuery.setTypeOfItem(arguments.getString("item_type"));
        itemQuery.setOnlyPreview(false);
        String path = arguments.getString("path");
        // The mime type is always sent as an empty string.
        String mimeType = "";
        itemQuery.setMimeType(mimeType);
        itemQuery.setPath(new Path(path));
        itemQuery.setFileName(arguments.getString("name"));
        itemQuery.setSize(arguments.getLong("size"));
        itemQuery.setContentToken(arguments.getString("content_token"));

        // Type matching uses substring contains: any type containing SONG gets the transcoded
        // path, and any containing PICTURE gets a screen size.
        if (itemQuery.getTypeOfItem().contains("SONG")) {
            itemQuery.setTranscodedPath(arguments.getString("path_transcoded"));
        }

        if (itemQuery.getTypeOfItem().contains("PICTURE")) {
            final Display display = windowManager.getDefaultDisplay();
            // The expected image size comes from the arguments and defaults to the default
            // display's width and height.
            itemQuery.setScreenWidth(arguments.getInt("expected_image_width", display.getWidth()));
            itemQuery.setScreenHeight(arguments.getInt("expected_image_height", display.getHeight()));
        }

        if (itemQuery.getTypeOfItem().contains("ALBUMS")) {
            itemQuery.setOnlyPreview(false);
        }
        itemQuery.setShareUid(arguments.getString("share_uid"));
        itemQuery.setServer(arguments.getString("server"));
        serverPath = itemQuery.getPath().toString();
        log.verboseFormat("DownloadFileAction", "mServerPath = %s", serverPath);

        /* add listener to list of listeners to call them back */
        if (null != actionListener) {
            synchronized (listeners) {
                listeners.add(new Listener(serverPath, actionListener));
            }
        }
        // -- start download now
        if (firstInBatch && !dataStorage.isDownloadStorageconnected()) {
            log.verboseFormat("DownloadFileAction", "isDownloadsStorageConnected(): false");
            // showErrorMessage disables cancel now and posts the error display. The listener
            // cancel is posted afterwards, so both run on the main thread in that order.
            showErrorMessage("err_card_not_inserted");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    log.verboseFormat("DownloadFileAction", "> signalActionError()");
                    synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        Listener l = listeners.get(i);
                        if (l != null && (l.path != null && l.path.equals(serverPath))) {
                            l.listener.onActionCancelled(DownloadFileAction.this);
                            synchronized (listeners) {
                                if (!listeners.remove(l)) {
                                    log.verboseFormat("DownloadFileAction", "can't remove listener: %s",
                                            l);
                                } else {
                                    // one listener has been already removed
                                    i--;
                                }
                            }
                        }
                    }
                    }
                    log.verboseFormat("DownloadFileAction", "< signalActionError()");

                }
            });
            returnValue = false;
        } else {
            boolean isEnoughFreeSpaceAvailable = true;
            boolean checkSpace = arguments.getBoolean("checkSpace", true);
            boolean wifiOnly = arguments.getBoolean("wifiOnly", false);
            log.verboseFormat("DownloadFileAction", "> checkPreconditions(%b, %b)", checkSpace,
                    wifiOnly);
            // Free space is checked only for the first item, using overall_size when present and
            // size otherwise, plus the holder's pending size. A length of 0 or less skips the
            // check. For example, overall_size 500000 with 200000 pending asks the controller
            // about 700000 bytes.
            if ((firstInBatch) && checkSpace) {
                long contentLength;
                if (arguments.containsKey("overall_size")) {
                    contentLength = arguments.getLong("overall_size");
                } else {
                    contentLength = arguments.getLong("size");
                }

                if (0L < contentLength) {
                    // The controller's isDownloadCanceled result is used as the free-space answer,
                    // and false fails with err_no_space_on_device.
                    isEnoughFreeSpaceAvailable =
                            fileDownloadController.isDownloadCanceled(contentLength
                                    + descriptionItemHolder.getPendingSize());
                }
            }
            log.verboseFormat("DownloadFileAction", "isAvailable = %b, isFirstInBatch = %b",
                    isEnoughFreeSpaceAvailable, firstInBatch);
            if (!isEnoughFreeSpaceAvailable) {
                final String errorMessage = "err_no_space_on_device";
                showErrorMessage(errorMessage);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        log.verboseFormat("DownloadFileAction", "> signalActionError()");
                        synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            Listener l = listeners.get(i);
                            if (l != null && (l.path != null && l.path.equals(serverPath))) {
                                l.listener.onActionCancelled(DownloadFileAction.this);
                                synchronized (listeners) {
                                    if (!listeners.remove(l)) {
                                        log.verboseFormat("DownloadFileAction",
                                                "can't remove listener: %s", l);
                                    } else {
                                        // one listener has been already
                                        // removed
                                        i--;
                                    }
                                }
                            }
                        }
                        }
                        log.verboseFormat("DownloadFileAction", "< signalActionError()");

                    }
                });
                returnValue = false;
            } else {
                FileDetailQueryParameters branchQueryParams = new FileDetailQueryParameters();
                List branches = new ArrayList<>();
                branches.add(new Path("path=%2F"
                        + converter.encodeUrlSimple(arguments
                                .getString("name"))));
                branchQueryParams.setListOfBranches(branches);
                // This local size from the Bundle shadows the size field, which is what the queued
                // task receives. isFileDownloaded returning false fails with err_file_too_large,
                // and unlike the other two checks this one runs for every item.
                long size = arguments.getLong("size");
                boolean isMaxFileSizeAvailable = fileDownloadController.isFileDownloaded(size);
                if (!isMaxFileSizeAvailable) {
                    final String errorMessage = "err_file_too_large";
                    showErrorMessage(errorMessage);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            log.verboseFormat("DownloadFileAction", "> signalActionError()");
                            synchronized (listeners) {
                            for (int i = 0; i < listeners.size(); i++) {
                                Listener l = listeners.get(i);
                                if (l != null && (l.path != null && l.path.equals(serverPath))) {
                                    l.listener.onActionCancelled(DownloadFileAction.this);
                                    synchronized (listeners) {
                                        if (!listeners.remove(l)) {
                                            log.verboseFormat("DownloadFileAction",
                                                    "can't remove listener: %s", l);
                                        } else {
                                            // one listener has been already
                                            // removed
                                            i--;
                                        }
                                    }
                                }
                            }
                            }
                            log.verboseFormat("DownloadFileAction", "< signalActionError()");

                        }
                    });
                    returnValue = false;
                } else {
                    log.verboseFormat("DownloadFileAction", "> startProperDownload(%b)", wifiOnly);
                    // The title gets an extension appended based on the item type when it has
                    // none, and also becomes the initial status text.
                    downloadTitle = apiConfigManager.appendExtensionIfMissing(
                            arguments.getString("title"),
                            arguments.getString("item_type"));
                    currentStatusText = downloadTitle;

                    // Only the first item passes its title to the handler; later items start it
                    // with null.
                    progressHandler.start(firstInBatch ? downloadTitle : null,
                            descriptionItemHolder.getDownloading());

                    // setting raw callback, based on download listener
                    downloadQueue.setCallback(this);

                    // On retry the item is marked pending but not added to the holder again. The
                    // same flag marks the task as a duplicate below.
                    if (descriptionItem != null) {
                        descriptionItem.setPending();
                        if (!isRetry) {
                            descriptionItemHolder.addItem(descriptionItem);
                        }
                    }

                    // The task carries the constructor's size, the built query, this instance's
                    // callback and the tracked item, which may be null.
                    DownloadQueue.DownloadQueuedTask task =
                            new DownloadQueue.DownloadQueuedTask(this.size, itemQuery,
                                    downloadCallback, descriptionItem);
                    task.setDuplicate(isRetry);
                    // Restore is disabled just before queueing. Cancel and the cancelling error
                    // codes turn it back on, and onFinished reads it.
                    descriptionItemHolder.setRestoreEnabled(false);
                    downloadQueue.putDownloadTaskInQueue(task, wifiOnly);
                    log.verboseFormat("DownloadFileAction", "< startProperDownload()");
                }
            }

            if (firstInBatch && returnValue) {
                // The start toast appears here unless the batch is both small and single-file, the
                // exact case onReset handles, so at most one of the two places shows it.
                if (!isSmallBatch() || !downloadQueue.isSingleFile()) {
                    showStartToast();
                }
            }

            log.verboseFormat("DownloadFileAction", "< checkPreconditions()");
            if (returnValue) {
                log.verboseFormat("DownloadFileAction", "< perform()");
            }
        }
        return returnValue;
    }

    /**
     * False before execute; a missing is_first key also reads as false.
     */
    private boolean isFirstInBatch() {
        return ((arguments != null) && (arguments.getBoolean("is_first")));
    }

    /**
     * True for a batch_item_count of 0 or 1, including when the key is missing; false from 2
     * upward and false before execute.
     */
    private boolean isSmallBatch() {
        return (arguments != null) && ((2 > (arguments.getInt("batch_item_count", 0))));
    }

    private void showStartToast() {
        // only for the first item of a batch that is not a restore
        if (isFirstInBatch()) {
            if (!descriptionItemHolder.getDownloading()) {
                // The message is formatted now, and only the toast display is posted through
                // mainHandler.
                final String message =
                        String.format(context.getString(R.string.kH),
                                context.getString(R.string.aI));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toastFactory.makeText(message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Disables cancel immediately and posts the error display to the main thread; an err_conn
     * message is never shown.
     */
    private void showErrorMessage(final String errorMessage) {
        progressHandler.setCancelEnabled(false);
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (!"err_conn".equals(errorMessage)) {
                    progressHandler.showError(errorMessage);
                }
            }
        });
    }

    /**
     * Called from the runnable that onStateChanged posts. It shows a toast built from one of two
     * format strings chosen by downloading mode, then asks the queue to resume with reason 8, the
     * same value onMessage pauses with.
     */
    public final void showPausedToast() {
        String pauseText =
                String.format(context.getString(descriptionItemHolder.getDownloading() ? R.string.kI
                        : R.string.kH), context.getString(R.string.aI));
        toastFactory.makeText(pauseText, Toast.LENGTH_SHORT).show();
        downloadQueue.requestResume(8);
    }

    @Override
    public final Bundle getArguments() {
        return arguments;
    }

    @Override
    public final int getType() {
        return 2;
    }

    /**
     * Confirms and removes each listener registered for this serverPath. It uses the same index
     * adjustment as the cancel loops, so adjacent matches are all reached.
     */
    private void signalActionPerformed() {
        log.verboseFormat("DownloadFileAction", "signalActionPerformed()");
        synchronized (listeners) {
        for (int i = 0; i < listeners.size(); i++) {
            Listener l = listeners.get(i);
            if (l != null && (l.path != null && l.path.equals(serverPath))) {
                l.listener.onActionConfirmed(this);
                synchronized (listeners) {
                    if (!listeners.remove(l)) {
                        log.verboseFormat("DownloadFileAction", "can't remove listener: %s", l);
                    } else {
                        // one listener has been already removed
                        i--;
                    }
                }
            }
        }
        }
    }

    /**
     * Sends a cancel carrying an EmptyAction built from the current arguments. With no registered
     * listeners, it goes to the context when the context is a FileActionListener. Otherwise every
     * listener in the shared list receives it, whatever its path, and none are removed.
     */
    private void notifyEmptyAction() {
        if (listeners.isEmpty()) {
            if (context instanceof FileActionListener) {
                ((FileActionListener) context).onActionCancelled(new EmptyAction(arguments, 5));
            }
        } else {
            synchronized (listeners) {
            for (Listener l : listeners) {
                l.listener.onActionCancelled(new EmptyAction(arguments, 5));
            }
            }
        }
    }

    /**
     * Pair of server path and callback. equals is not overridden, so ArrayList.remove finds an
     * entry by identity, which is why the loops pass the exact element they read.
     */
    private static class Listener {
        public final String path;
        public final FileActionListener listener;

        Listener(String p, FileActionListener l) {
            path = p;
            listener = l;
        }
    }

    public final int getInstanceId() {
        return instanceId;
    }

    /**
     * Ignored unless the queue is active. Bit 8 of reason switches the handler to its paused
     * state, and showPausedToast resumes it on the main thread once the pause is set. When no
     * description exists for reason, the current status text is shown instead.
     */
    @Override
    public final void onStateChanged(int reason, boolean showRemainingTime) {
        if (downloadQueue.isActive()) {
            if ((reason & 8) != 0) {
                progressHandler.showPaused();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPausedToast();
                    }
                });
            }
            String reasonText = statusActivityUtils.getPauseReasonDescription(reason, false);
            if (reasonText == null) {
                reasonText = currentStatusText;
            }
            progressHandler.setPauseReason(reasonText);
            statusActivityUtils.updateProgressText(reasonText);
            // INVISIBLE hides the remaining time but keeps its layout space.
            statusActivityUtils.setRemainingTimeVisibility(showRemainingTime
                    ? View.VISIBLE : View.INVISIBLE);
        } else {
            log.verboseFormat("DownloadFileAction", "onPauseReasonChange(%d): Not downloading; Ignored",
                    reason);
        }
    }

    @Override
    public final boolean isNetworkPermitted() {
        boolean result =
                networkSwitchingDialogs
                        .show(NetworkSwitchingDialogs.WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION,
                                downloadQueue);
        log.verboseFormat("DownloadFileAction", "onSwitchingToGreyNetwork(): %b ", result);
        return result;
    }
}
