/*
 * Serves the GUI's remote requests along two paths. The get... list methods end in
 * getDescriptions, most after defaulting the sort. getDescriptions wraps the query and callback in
 * a ModelRequest and adds it to a RequestsQueue. The queue calls back into this object through the
 * OnTaskListener methods, which pass each released request to one shared CachedDescriptionTask,
 * itself wired to report back to the queue. Detail lookups, deletes, the remote space check and
 * playlist deletion bypass the queue and run as separately created async tasks.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.CachedDescriptionTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.DeleteAsyncTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.DeletePlaylistTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.DownloadPermissionTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One injected instance owns the single queue and cached task, so every caller shares them,
 * including the queue-wide concurrency limit that each getDescriptions call resets.
 */
@Singleton
public class RemoteDataEndPointImpl implements RemoteDataEndPoint,
        RequestsQueue.OnTaskListener<DescriptionContainer<DescriptionItem>, ListQueryDto> {

    private static final String TAG = "RemoteDataEndPointImpl";

    /**
     * Used directly by the detail and delete tasks and also handed to the cached description task
     * that serves queued list requests.
     */
    private final FileController fileController;

    private final Log log;

    /**
     * Passed with the log to every AsyncTask and DeleteAsyncTask created here.
     */
    private final LooperUtils looperUtils;

    /**
     * Builds a new task on each checkAvailableSpaceRemotely call.
     */
    private final DownloadPermissionTaskFactory downloadPermissionTaskFactory;

    /**
     * Builds a new task on each deletePlaylist call.
     */
    private final DeletePlaylistTaskFactory deletePlaylistTaskFactory;

    /**
     * Orders and throttles list requests; the rest of the class uses it only through addRequest
     * and setMaxConcurrentTasks after construction.
     */
    private RequestsQueue<DescriptionContainer<DescriptionItem>, ListQueryDto> requestsQueue;

    /**
     * Executes the requests the queue releases; cancel() clears it, and its active count is
     * reported back to the queue.
     */
    private CachedDescriptionTask cachedDescriptionTask;

    @Inject
    public RemoteDataEndPointImpl(FileController ctrl, Log logger, LooperUtils utils,
            VaultSyncManager vaultSyncManager, DeletePlaylistTaskFactory factory,
            DownloadPermissionTaskFactory permissionTaskFactory, SelectionHandler selectionHandler) {
        fileController = ctrl;
        log = logger;
        deletePlaylistTaskFactory = factory;
        downloadPermissionTaskFactory = permissionTaskFactory;
        // This object is passed as the queue's listener, so the queue drives onTaskExecute,
        // cancelTask, onTaskFinished and getExternalRunningCount at the end of the class.
        requestsQueue = new RequestsQueue<>(log, 4, 16, false, true, this);
        // These limits are set only here; later calls change only the maximum concurrent tasks.
        requestsQueue.setMaxExtTaskAllowance(6);
        requestsQueue.setRunningTimeout(5000);
        requestsQueue.setLogTag("Remote");
        cachedDescriptionTask = new CachedDescriptionTask(ctrl, vaultSyncManager, selectionHandler,
                log, true);
        // Registers the queue as the cached task's done-listener, closing the loop: the queue
        // releases a request, onTaskExecute enqueues it on this task, and the task reports
        // finished requests back to the queue.
        cachedDescriptionTask.setRequestDoneListener(requestsQueue);
        looperUtils = utils;
    }

    /**
     * Clears only the cached description task; requests still waiting in the queue and detail,
     * delete or factory tasks already started are not touched by this method.
     */
    @Override
    public final void cancel() {
        if (cachedDescriptionTask != null) {
            cachedDescriptionTask.clear();
        }
    }

    //Region RemoteDataEndPoint
    @Override
    public final void onStart() {
        // Nothing to do
    }

    /**
     * Lifecycle hooks with no effect; nothing is released, so the queue and cached task stay set
     * up between stop and start.
     */
    @Override
    public final void onStop() {
        // Nothing to do
    }

    @Override
    public final void onDestroy() {
        // Nothing to do
    }

    /**
     * Shared end point of the get... list methods; it reads the concurrency hint and cancel
     * permission from the query and queues one request per call.
     */
    @Override
    public final void getDescriptions(final ListQueryDto query,
                    ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getDescriptions()");
        // A value of -1 means the query gave no limit and falls back to 4; any other value is used
        // as is. For example, -1 yields 4 and 2 yields 2.
        int maxConcurrentTask = (-1 == query.getMaxAllowedConcurrentQueries())
                ? 4 : query.getMaxAllowedConcurrentQueries();
        // Set on the shared queue before the request is added, so the most recent caller's value
        // governs the whole queue, not just this request.
        requestsQueue.setMaxConcurrentTasks(maxConcurrentTask);
        // The request carries the same limit and the query's cancel permission, and is ordered by
        // timestamp.
        requestsQueue.addRequest(new RequestsQueue.ModelRequest(callback,
                query,
                maxConcurrentTask,
                query.getAllowedCancelQuery(),
                RequestsQueue.RequestPriorityType.TIMESTAMP));
    }

    /**
     * Unlike the other list methods it skips ensureSorting, so a null sorting reaches the queue
     * unchanged.
     */
    @Override
    public final void getDefaultList(ListQueryDto query,
                               ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        getDescriptions(query, callback);
    }

    @Override
    public final void getAllArtists(final ListQueryDto query,
                              final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                      callback) {
        log.verboseFormat(TAG, "getAllArtists()");
        // ensureSorting changes the caller's query object, so the default sort stays on it after
        // the call returns.
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getAllAlbums(final ListQueryDto query,
                             ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getAllAlbums()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getAllCollections(final ListQueryDto query,
                                  ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getAllCollections()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getAllPictureAlbums(final ListQueryDto query,
                                    ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getAllPictureAlbums()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getGalleryAlbums(final ListQueryDto query,
                                 ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getGalleryAlbums()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getAllGenres(final ListQueryDto query,
                             final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                     callback) {
        log.verboseFormat(TAG, "getAllGenres()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getPicturesTimeline(final ListQueryDto query,
                                    final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                            callback) {
        log.verboseFormat(TAG, "getPicturesTimeline()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getGalleryTimeline(final ListQueryDto query,
                    final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getGalleryTimeline()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getVideosTimeline(final ListQueryDto query,
                                  final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                    callback) {
        log.verboseFormat(TAG, "getVideosTimeline()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getAllPlaylists(final ListQueryDto query,
                                ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getAllPlaylists()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getSongsFromAlbum(final ListQueryDto query,
                                  final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                            callback) {
        log.verboseFormat(TAG, "getSongsFromAlbum()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getSongsFromGenre(final ListQueryDto query,
                                  final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                            callback) {
        log.verboseFormat(TAG, "getSongsFromGenre()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getSongsFromArtist(final ListQueryDto query,
                                   final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                            callback) {
        log.verboseFormat(TAG, "getSongsFromArtist()");
        ensureSorting(query);
        getDescriptions(query,callback);
    }

    /**
     * Same path as the logged list methods: default the sort, then queue, with no log line.
     */
    @Override
    public final void getDefaultSortedList(final ListQueryDto query,
                    final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getMyGallery(final ListQueryDto query,
                                    final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                            callback) {
        log.verboseFormat(TAG, "getMyGallery()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getMyGalleryFavorites(final ListQueryDto query,
                                             final ListGuiCallback
                                             <DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getMyGalleryFavorites()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getSortedList(final ListQueryDto query,
                              final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                      callback) {
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    /**
     * Apart from the method name nothing separates the unlogged variants from getSortedList:
     * sorting is defaulted and the request goes through the same queue.
     */
    @Override
    public final void getUnloggedSortedList(final ListQueryDto query,
                                      final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                              callback) {
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getUnloggedList(final ListQueryDto query,
                                final ListGuiCallback<DescriptionContainer<DescriptionItem>>
                                        callback) {
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getSortedCollection(final ListQueryDto query,
                            final ListGuiCallback<DescriptionContainer
                                    <DescriptionItem>>
                                    callback) {
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getGalleryList(final ListQueryDto query,
                                    final ListGuiCallback<DescriptionContainer
                                            <DescriptionItem>>
                                            callback) {
        ensureSorting(query);
        getDescriptions(query, callback);
    }


    @Override
    public final void getMyMovie(final ListQueryDto query,
                             final ListGuiCallback
                             <DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getMyMovie()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getMyMovieFavorites(final ListQueryDto query,
                                   final ListGuiCallback
                                   <DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getMyMovieFavorites()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getMySongs(final ListQueryDto query,
                           final ListGuiCallback
                           <DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getMySongs()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getMySongFavorites(final ListQueryDto query,
                                        final ListGuiCallback
                                        <DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getMySongFavorites()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getMyPicture(final ListQueryDto query,
                           final ListGuiCallback
                                   <DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getMyPicture()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getMyPictureFavorites(final ListQueryDto query,
                                   final ListGuiCallback
                                   <DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getMyPictureFavorites()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    @Override
    public final void getMyPictureFromPlaylist(final ListQueryDto query,
                                 final ListGuiCallback
                                         <DescriptionContainer<DescriptionItem>> callback) {
        log.verboseFormat(TAG, "getMyPictureFromPlaylist()");
        ensureSorting(query);
        getDescriptions(query, callback);
    }

    /**
     * Runs outside the list queue in a one-off AsyncTask, so the queue's concurrency limit does
     * not apply and cancel() does not stop it.
     */
    @Override
    public final void getDetailedInformation(final ItemQueryDto query,
                                       GuiCallback<DetailDescriptionItem> callback) {
        log.verboseFormat(TAG, "getDetailedInformation()");
        final GuiCallback<DetailDescriptionItem> finalCallback = callback;
        new AsyncTask<Void, Void, DetailDescriptionItem>(log, looperUtils) {
            // Written in the background step when getItemDetail throws, then read in onPostExecute
            // to choose which error to report.
            private ModelException exception;
            @Override
            protected DetailDescriptionItem doInBackground(Void... params) {
                return loadDetail();
            }

            @Override
            protected void onPostExecute(DetailDescriptionItem detailDescriptionItem) {
                // Three outcomes: a non-null result goes to onResult; a null result with a caught
                // exception passes that exception to onError; a null result with no exception,
                // meaning getItemDetail returned null, produces a fresh generic ModelException so
                // the callback still gets an answer.
                if (detailDescriptionItem != null) {
                    finalCallback.onResult(detailDescriptionItem);
                } else {
                    if (exception != null) {
                        finalCallback.onError(exception);
                    } else {
                        finalCallback.onError(new ModelException("", ""));
                    }
                }
            }

            private DetailDescriptionItem loadDetail() {
                DetailDescriptionItem result = null;
                // The callback is given this running task before the lookup starts.
                finalCallback.setTask(this);
                try {
                    result = fileController.getItemDetail(query);
                } catch (ModelException e) {
                    // Caught so the failure surfaces through onPostExecute instead of escaping the
                    // background step; result stays null in this case.
                    exception = e;
                }
                return result;
            }
        }.execute();
    }

    /**
     * The three delete overloads build the same DeleteAsyncTask from the same collaborators and
     * differ only in the query's shape: one item, a search query, or a list of items.
     */
    @Override
    public final void delete(final ItemQueryDto query, GuiCallback<Path> callback) {
        log.verboseFormat(TAG, "delete()");
        new DeleteAsyncTask(log, looperUtils, fileController, query, callback).execute();
    }

    @Override
    public final void delete(final QueryDto query, GuiCallback<Path> callback) {
        log.verboseFormat(TAG, "delete(search query)");
        new DeleteAsyncTask(log, looperUtils, fileController, query, callback).execute();
    }

    /**
     * The multi-item variant reports through a Bundle callback instead of a Path.
     */
    @Override
    public final void delete(final ArrayList<ItemQueryDto> query, GuiCallback<Bundle> callback) {
        log.verboseFormat(TAG, "delete(multi-file)");
        new DeleteAsyncTask(log, looperUtils, fileController, query, callback).execute();
    }

    /**
     * A fresh task is created and executed on each call, and the answer reaches guiCallback as a
     * Boolean.
     */
    @Override
    public final void checkAvailableSpaceRemotely(long itemSize,
                            GuiCallback<Boolean> guiCallback, boolean isManuallySyncing,
                            Long vaultQuota) {
        log.verboseFormat(TAG, "checkAvailableSpaceRemotely()");
        // The first argument is null. itemSize, the callback, the manual-sync flag and vaultQuota
        // come from the caller.
        downloadPermissionTaskFactory.create(null, itemSize, guiCallback, isManuallySyncing,
                vaultQuota).execute();
    }

    @Override
    public final void deletePlaylist(ArrayList<PlaylistDefinitionParameters> playlistIdList,
            GuiCallback<Boolean> guiCallback) {
        log.verboseFormat(TAG, "deletePlaylist()");
        // The list is handed to the factory as is; the outcome arrives on guiCallback.
        deletePlaylistTaskFactory.create(playlistIdList, guiCallback).execute();
    }

    //End Region RemoteDataEndPoint

    //region Implement OnTaskListener
    @Override
    public final void onTaskExecute(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>
                    modelRequest) {
        // The request is marked READY before the cached task receives it, so its state already
        // shows it as released when the task picks it up.
        modelRequest.setRequestState(RequestsQueue.RequestState.READY);
        cachedDescriptionTask.enqueue(modelRequest);
        log.verboseFormat(TAG, "onTaskExecute, modelRequest: %s", modelRequest);
    }

    @Override
    public final boolean cancelTask(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>
                    modelRequest) {
        // The queue gets the cached task's answer unchanged, so whether a cancellation succeeds is
        // decided entirely by that task.
        boolean canceled = cachedDescriptionTask.cancelRequest(modelRequest);
        log.verboseFormat(TAG, "onTaskCanceled, canceled: %b", canceled);
        return canceled;
    }

    @Override
    public final void onTaskFinished(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>,
            ListQueryDto> modelRequest) {
        // Only logs the remaining active count; no per-request cleanup happens in this class.
        log.verboseFormat(TAG, "remaining running task: %d", cachedDescriptionTask.getActiveCount());
    }

    @Override
    public final int getExternalRunningCount() {
        // Exposes the cached task's active count to the queue through OnTaskListener.
        return cachedDescriptionTask.getActiveCount();
    }

    // endregion

    private static void ensureSorting(final ListQueryDto query ) {
        // Defaults only a missing sort; an existing SortInfoDto is kept as is.
        if (null == query.getSorting()) {
            query.setSorting(new SortInfoDto());
        }
    }

    @Override
    public final void getUnsupported(ListQueryDto query,
                               ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        // Always throws, whatever query and callback are given.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void queueDescriptions(
            ListQueryDto query,
            ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        // Unlike getDescriptions, it leaves the queue's concurrency limit as it is and uses the
        // shorter ModelRequest constructor, so the query's concurrency hint and cancel permission
        // are not passed, and sorting is not defaulted.
        requestsQueue.addRequest(new RequestsQueue.ModelRequest(callback, query,
                RequestsQueue.RequestPriorityType.TIMESTAMP));
    }
}
