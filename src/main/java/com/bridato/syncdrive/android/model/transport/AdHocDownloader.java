/*
 * Accepts download requests as Android Bundles, queues them in a RequestsQueue and runs each one
 * as an AdHocDownloadTask on a daemon thread pool. The queue calls onTaskExecute to start a
 * request, cancelTask to stop one and onTaskFinished when one is done. Every started request is
 * kept in requestParamsList with its Future and task, so cancel and pause calls can reach it.
 * Tasks read package-level state directly: activeRequests to run equal requests one at a time,
 * localPathCache to reuse finished files, requestDoneListener to report back, and buildItemQuery
 * to turn a Bundle into a query. Pause and resume arrive through the PauseableTransport superclass
 * and go to running pausable tasks.
 */
package com.bridato.syncdrive.android.model.transport;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.Pauseable;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class AdHocDownloader extends PauseableTransport implements Constants,
        RequestsQueue.OnTaskListener<Path, AdHocDownloader.AdHocDownloadBundle>,
        PauseableTransport.Callback {

    final Log log2;

    final TypeRecognizationUtils typeRecognizer;
    final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    private final WindowManager windowManager;

    /**
     * Started requests with their Future and task. Every access synchronizes on the list itself.
     * Entries leave on cancel, on onTaskFinished, or when onTaskExecute prunes finished futures.
     */
    private final ArrayList<RequestParams> requestParamsList;
    /**
     * Requests currently downloading; tasks also use this set as the monitor for waiting on equal
     * requests.
     */
    final Set<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> activeRequests =
            new HashSet<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>>();
    final Provider<FileDownloadController> fileDownloadControllerProvider;
    final FileContentMapper fileContentMapper;
    /**
     * Set to the queue in the constructor; tasks report finished and canceled requests through it.
     */
    OnRequestDoneListener<Path, AdHocDownloadBundle> requestDoneListener;
    /**
     * Cached pool: each submitted task runs on an idle thread or a new one made by
     * DownloadThreadFactory.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new DownloadThreadFactory());
    /**
     * Receives the outcome of the SAVE requests sent to the thumbnail cache after a download; it
     * only logs, and transformDrawable returns the drawable unchanged.
     */
    ThumbnailCacheManager.OnLoadResponseListener loadResponseListener =
            new ThumbnailCacheManager.OnLoadResponseListener() {

                @Override public final void onLoaded(ThumbnailCacheManager.LoadRequest r,
                        Drawable image) {

                }

                @Override public final void onLoadUrl(ThumbnailCacheManager.LoadRequest r,
                        String url) {

                    log2.verboseFormat("AdHocDownloader", "value operation successful, " +
                                    "r.key: %s, value: %s",
                            r.getKey(), url);
                }

                @Override public final void onLoadError(ThumbnailCacheManager.LoadRequest r,
                        Throwable t) {

                    log2.verboseFormat("AdHocDownloader", "operation failed r.key: " +
                                    "%s, r: %s",
                            r.getKey(), r);
                }

                @Override public final Drawable transformDrawable(Drawable d,
                        ThumbnailCacheManager.LoadRequest r) {
                    return d;
                }
            };
    private RequestsQueue<Path, AdHocDownloadBundle> requestsQueue;
    /**
     * Maps a download's keyHash to its local file path. removeEldestEntry caps it at 60 entries,
     * so the put that makes a 61st entry drops the entry inserted first.
     */
    LinkedHashMap<String, String> localPathCache =
            new LinkedHashMap<String, String>() {
                private static final long serialVersionUID = 1501794689411046597L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return 60 < size();
                }
            };

    /**
     * Task contract: a Callable that other threads can also cancel, pause and resume.
     */
    interface AdHocDownloadCallable<T> extends Callable<T> {

        void cancel();

        void pause();

        void resume();
    }

    @Inject
    public AdHocDownloader(TypeRecognizationUtils typeRecognizer,
            Provider<FileDownloadController> fileDownloadControllerProvider,
            Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
            FileContentMapper fileContentMapper, ConnectivityState connectivityState,
            TelephonyState telephonyState, BatteryState batteryState, Log log2,
            WindowManager windowManager) {
        super(log2, connectivityState, telephonyState, batteryState);
        this.log2 = log2;
        this.typeRecognizer = typeRecognizer;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.fileDownloadControllerProvider = fileDownloadControllerProvider;
        this.fileContentMapper = fileContentMapper;
        this.windowManager = windowManager;
        requestParamsList = new ArrayList<RequestParams>();

        boolean fifo = true;
        // The queue calls back into this object through setTaskListener and the last constructor
        // argument. The queue is also the done listener, so task completion returns to it.
        requestsQueue =
                new RequestsQueue<Path, AdHocDownloadBundle>(this.log2, 6, 10, fifo, true, this);
        requestsQueue.setLogTag("AdHocDownloader");
        requestsQueue.setRunningTimeout(2 * 60 * 1000);
        requestsQueue.setTaskListener(this);
        requestDoneListener = requestsQueue;
        setAllowedNetworks(-1, 0);
        listenServices();
        // The inherited callback field points here, so pause-state changes reach onStateChanged.
        callback = this;
    }

    /**
     * Each request gets TIMESTAMP priority; its download starts when the queue calls
     * onTaskExecute.
     */
    public final void enqueueDownload(Bundle b, AdHocDownloaderCallback<Path> callback) {
        RequestsQueue.ModelRequest<Path, AdHocDownloadBundle> request =
                new RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>(callback,
                        new AdHocDownloadBundle(b), RequestsQueue.RequestPriorityType.TIMESTAMP);
        requestsQueue.addRequest(request);
    }

    /**
     * Synchronized on this downloader. item_type, path, name, size and content_token are copied
     * straight from the Bundle, and the share fields are set for every item type.
     */
    synchronized ItemQueryDto buildItemQuery(Bundle b) {
        ItemQueryDto i = new ItemQueryDto();
        String type = b.getString("item_type");
        i.setTypeOfItem(type);
        String path = b.getString("path");
        i.setMimeType("");
        i.setPath(new Path(path));
        i.setFileName(b.getString("name"));
        i.setSize(b.getLong("size"));
        final String contentToken = b.getString("content_token");
        i.setContentToken(contentToken);
        // Pictures get a file name built from a hash of the content token plus the original
        // extension, or jpg when the name has none. Example: IMG_1.png becomes the hash followed
        // by .png; a name without an extension becomes the hash followed by .jpg. Expected image
        // size defaults to the default display's width and height.
        if (i.getTypeOfItem().contains("PICTURE")) {
            final String retrievedExtension = Path.retrieveExtension(b.getString("name"));
            final String extension =
                    TextUtils.isEmpty(retrievedExtension) ? "jpg" : retrievedExtension;
            i.setFileName(fileContentMapper.getHash(contentToken) + "." + extension);
            boolean downloadOriginal =
                    b.getBoolean("download_original", false);
            i.setOriginalLink(downloadOriginal);
            i.setOnlyPreview(true);

            Display display = windowManager.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            int expectedImageWidth =
                    b.getInt("expected_image_width", width);
            int expectedImageHeight =
                    b.getInt("expected_image_height", height);
            i.setScreenWidth(expectedImageWidth);
            i.setScreenHeight(expectedImageHeight);
        }
        i.setPlaylistItemShareByMe(
                b.getBoolean("is_playlist_item_share_by_me"));
        i.setShareUid(b.getString("share_uid"));
        i.setServer(b.getString("share_media_server"));
        return i;
    }

    /**
     * Cancels the first listed request that is equal and whose Future.cancel(true) succeeds; a
     * finished or already cancelled future returns false and is passed over. cancel(true)
     * interrupts the task's thread, which ends a task still waiting for an equal request.
     */
    private boolean cancelRequest(RequestsQueue.ModelRequest<Path, AdHocDownloadBundle> request) {
        log2.verboseFormat("AdHocDownloader", "cancelRequest.called");
        synchronized (requestParamsList) {
            for (int i = 0; i < requestParamsList.size(); i++) {
                RequestParams params = requestParamsList.get(i);
                if (params.request.equals(request) && params.future.cancel(true)) {
                    log2.verboseFormat("AdHocDownloader", "task: %s get canceled",
                            params.future);
                    requestParamsList.remove(i);

                    if (requestDoneListener != null) {
                        request.setRequestState(RequestsQueue.RequestState.CANCELED);
                        requestDoneListener.onRequestCanceled(request);
                    }
                    // indicate that the request has been cancelled
                    if (params.request.getParams().getBundle() != null) {
                        params.request.getParams().getBundle()
                                .putBoolean("bundle_request_cancelled", true);
                    }
                    // The task's cancel sets its cancelled flag and drops its controller, so its
                    // loops stop retrying and report no failure.
                    if (params.callable != null) {
                        params.callable.cancel();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The new request exists only to be matched by equality. The cancelled flag is written into
     * the stored request's bundle, which the running task reads.
     */
    public final boolean cancelDownload(Bundle b, AdHocDownloaderCallback<Path> callback) {
        RequestsQueue.ModelRequest<Path, AdHocDownloadBundle> request =
                new RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>(callback,
                        new AdHocDownloadBundle(b), RequestsQueue.RequestPriorityType.TIMESTAMP);
        return cancelRequest(request);
    }

    @Override
    public final void onTaskExecute(RequestsQueue.ModelRequest<Path, AdHocDownloadBundle> request) {
        // The state is set to READY even when the executor is shut down and nothing is submitted.
        request.setRequestState(RequestsQueue.RequestState.READY);
        log2.verboseFormat("AdHocDownloader", "onTaskExecute.called");
        if (!executor.isShutdown()) {
            synchronized (requestParamsList) {
                // Submit and record happen under the list lock, so a cancel cannot slip in between
                // them; each started request gets its own task and controller.
                AdHocDownloadTask task = new AdHocDownloadTask(this, request);
                Future<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> future =
                        executor.submit(task);
                RequestParams params = new RequestParams(request, future, task);
                requestParamsList.add(params);
            }
        } else {
            log2.verboseFormat("AdHocDownloader", "mExecutor is shutdown!");
        }

        // remove finished or cancelled tasks
        synchronized (requestParamsList) {
            // Pruning walks by index, and --i after a removal keeps the next entry from being
            // skipped. Example: removing index 2 shifts the old index 3 down to 2, and --i makes
            // the loop visit 2 again.
            for (int i = 0; i < requestParamsList.size(); i++) {
                RequestParams params = requestParamsList.get(i);
                if (params != null) {
                    Future<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> f = params.future;
                    if (f != null && (f.isDone() || f.isCancelled())) {
                        requestParamsList.remove(i);
                        --i;
                    }
                }
            }
        }
    }

    @Override
    public final boolean cancelTask(RequestsQueue.ModelRequest<Path, AdHocDownloadBundle> request) {
        return cancelRequest(request);
    }

    @Override
    public final void onTaskFinished(RequestsQueue.ModelRequest<Path, AdHocDownloadBundle> request) {
        // Removes only the first entry equal to the finished request.
        synchronized (requestParamsList) {
            for (int i = 0; i < requestParamsList.size(); i++) {
                if (requestParamsList.get(i).request.equals(request)) {
                    requestParamsList.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public final int getExternalRunningCount() {
        return -1;
    }

    /** Downloads enqueued and not yet finished or cancelled. */
    public final int getPendingDownloadCount() { synchronized (requestParamsList) { return requestParamsList.size(); } }

    @Override
    public final void cancelAll2() {
        // Applies the cancelRequest steps to every entry whose future can still be cancelled.
        // Entries whose future is already done stay listed until pruned or finished.
        log2.verboseFormat("AdHocDownloader", "cancel.called");
        synchronized (requestParamsList) {
            for (int i = 0; i < requestParamsList.size(); i++) {
                RequestParams params = requestParamsList.get(i);
                RequestsQueue.ModelRequest<Path, AdHocDownloadBundle> request = params.request;
                if (params.future.cancel(true)) {
                    log2.verboseFormat("AdHocDownloader", "task: %s get canceled",
                            params.future);
                    requestParamsList.remove(i);
                    --i;
                    if (requestDoneListener != null) {
                        request.setRequestState(RequestsQueue.RequestState.CANCELED);
                        requestDoneListener.onRequestCanceled(request);
                    }
                    // indicate that the request has been cancelled
                    if (params.request.getParams().getBundle() != null) {
                        params.request.getParams().getBundle()
                                .putBoolean("bundle_request_cancelled", true);
                    }
                    if (params.callable != null) {
                        params.callable.cancel();
                    }
                }
            }
        }
    }

    @Override
    public final boolean requiresNetwork() {
        return true;
    }

    @Override
    public final boolean isNetworkPermitted() {
        return false;
    }

    @Override
    public final void onBatteryLow() {
    }

    @Override
    public final void onRoaming() {
    }

    @Override
    public final void onBatteryOk() {
    }

    @Override
    public final void onNotRoaming() {
    }

    @Override
    public final boolean requestPause(int pauseReason) {
        // The superclass decides. Only when it accepts the pause are running pausable tasks told
        // to pause; non-pausable tasks keep running.
        log2.verboseFormat("AdHocDownloader", "pause(0x%x)", pauseReason);
        boolean pause = super.requestPause(pauseReason);
        if (pause) {
            synchronized (requestParamsList) {
                for (int i = 0; i < requestParamsList.size(); i++) {
                    RequestParams params = requestParamsList.get(i);
                    if (params != null) {
                        Future<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> f =
                                params.future;
                        if (f != null && !f.isDone() && !f.isCancelled()) {
                            if (isPausable(params) && params.callable != null) {
                                params.callable.pause();
                            }
                        }
                    }
                }
            }
        }
        return pause;
    }

    @Override
    public final boolean requestResume(int pauseReason) {
        // Mirrors requestPause: running pausable tasks get resume only when the superclass
        // accepts.
        log2.verboseFormat("AdHocDownloader", "resume(0x%x)", pauseReason);
        boolean resume = super.requestResume(pauseReason);
        if (resume) {
            synchronized (requestParamsList) {
                for (int i = 0; i < requestParamsList.size(); i++) {
                    RequestParams params = requestParamsList.get(i);
                    if (params != null) {
                        Future<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> f =
                                params.future;
                        if (f != null && !f.isDone() && !f.isCancelled()) {
                            if (isPausable(params) && params.callable != null) {
                                params.callable.resume();
                            }
                        }
                    }
                }
            }
        }
        return resume;
    }

    private static boolean isPausable(RequestParams params) {
        // An absent is_pausable means false, the same default the task uses to choose its download
        // loop.
        return params.request.getParams().bundle.getBoolean("is_pausable", false);
    }

    @Override
    public final void onStateChanged(int pauseReason, boolean isPause) {
        // Forwards the change only to callbacks of running pausable tasks. The cast holds for
        // requests made by enqueueDownload, which accepts only AdHocDownloaderCallback.
        log2.verboseFormat("AdHocDownloader", "onPauseReasonChange(0x%x, isResume==%b)",
                pauseReason, isPause);
        synchronized (requestParamsList) {
            for (int i = 0; i < requestParamsList.size(); i++) {
                RequestParams params = requestParamsList.get(i);
                if (params != null) {
                    Future<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> f = params.future;
                    if (f != null && !f.isDone() && !f.isCancelled()) {
                        if (isPausable(params) && params.callable != null) {
                            AdHocDownloaderCallback<Path> cb =
                                    (AdHocDownloaderCallback<Path>) params.request.getCallback();
                            cb.onStateChanged(pauseReason, isPause);
                        }
                    }
                }
            }
        }
    }

    /**
     * Threads are daemons, so they do not keep the process alive. They are all named AHT and set
     * to priority 2, below Thread.NORM_PRIORITY.
     */
    private static class DownloadThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            String threadTag = "AHT";
            Thread adhocThread = new Thread(runnable);
            adhocThread.setDaemon(true);
            adhocThread.setName(threadTag);
            adhocThread.setPriority(2);
            return adhocThread;
        }
    }

    /**
     * Equality rests only on the path key: two wrappers are equal when both bundles contain path
     * and the strings match, and unequal when either bundle lacks it.
     */
    public static class AdHocDownloadBundle {
        Bundle bundle;

        public AdHocDownloadBundle(Bundle b) {
            bundle = b;
        }

        public final Bundle getBundle() {
            return bundle;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof AdHocDownloadBundle) {
                if (((AdHocDownloadBundle) o).bundle.containsKey("path") &&
                        bundle.containsKey("path")) {
                    return TextUtils.equals(((AdHocDownloadBundle) o).bundle.getString("path"),
                            bundle.getString("path"));
                }
            }
            return false;
        }
    }

    /**
     * Links a started request to its Future and its task; equality follows the request alone.
     */
    private static class RequestParams {
        RequestsQueue.ModelRequest<Path, AdHocDownloadBundle> request;
        Future<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> future;
        AdHocDownloadCallable<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> callable;

        public RequestParams(RequestsQueue.ModelRequest<Path, AdHocDownloadBundle> request,
                Future<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> future,
                AdHocDownloadCallable<RequestsQueue.ModelRequest<Path, AdHocDownloadBundle>> callable) {
            this.request = request;
            this.future = future;
            this.callable = callable;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof RequestParams) {
                return request.equals(((RequestParams) o).request);
            }
            return false;
        }
    }

    /**
     * Subclasses supply onDownloaded and onFailed. The inherited FileTask callbacks are final
     * no-ops, so isCancelled and onError always return false.
     */
    public static abstract class AdHocDownloaderCallback<T>
            implements FileTask.Callback<T>, Pauseable.Callback {

        public abstract void onDownloaded(T path, Bundle b);

        public abstract boolean onFailed(Bundle b);

        /**
         * Called by the downloader's onStateChanged for running pausable requests; does nothing
         * unless overridden.
         */
        @Override
        public void onStateChanged(int pauseReason, boolean isPause) {
        }

        // obsolete
        @Override
        @Deprecated
        public final void onResult(T result) {
        }

        @Override
        @Deprecated
        public final boolean onError(Exception ex) {
            return false;
        }

        @Override
        @Deprecated
        public final void setTask(AsyncTask task) {
        }

        @Override
        @Deprecated
        public final void cancel() {
        }

        @Override
        @Deprecated
        public final boolean isCancelled() {
            return false;
        }

        @Override
        @Deprecated
        public final void onRetry(int sec) {
        }

        @Override
        @Deprecated
        public final void onHttpRequestAbort() {
        }

        @Override
        @Deprecated
        public final void onChunk(TransportCallback.ChunkRef chunkRef) {
        }

        /**
         * Status updates are ignored unless a subclass overrides this.
         */
        @Override public void onStatus(RemoteFileManager.Status status) {
        }
    }
}
