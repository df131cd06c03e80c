/*
 * Serves local item lists through a request queue and saves item lists to app-private files.
 * getPlayNowItems wraps the query in a LocalModelRequestParam tagged PLAY_NOW_ITEMS and enqueues
 * it. This object is handed to the queue as its OnTaskListener. When onTaskExecute is invoked with
 * a queued request, it marks the request READY and passes the query and callback to a handler made
 * by the injected factory. writeListToFile works separately: it serializes a list with Java object
 * serialization and, for the file named lastupload, records the item count in preferences. Most
 * other lookup and lifecycle methods throw UnsupportedOperationException.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import android.content.Context;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.BackgroundLocalTaskHandlerFactory;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue.ModelRequest;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue.OnTaskListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue.RequestState;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.util.Log;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalDataEndPointImpl
        implements LocalDataEndPoint,
        OnTaskListener<DescriptionContainer<DescriptionItem>, 
            LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> {

    private final Log log;
    private final BackgroundLocalTaskHandlerFactory taskHandlerFactory;
    private final PreferenceManager mPrefMgr;

    /**
     * Package-private rather than private. It holds PLAY_NOW_ITEMS requests, and each handler
     * created in onTaskExecute receives it as well.
     */
    final RequestsQueue<DescriptionContainer<DescriptionItem>, LocalModelRequestParam<QueryDto>> requestQueue;

    /**
     * Tags each queued request with the work onTaskExecute should run; PLAY_NOW_ITEMS is its only
     * constant.
     */
    private enum LocalModelRequestType {
        PLAY_NOW_ITEMS(0);

        LocalModelRequestType(int value) {
        }
    }

    /**
     * Queue parameter that pairs a request kind with its query. Both fields are package-visible
     * and set in the constructor, and onTaskExecute reads both.
     */
    public static class LocalModelRequestParam<P> {
        LocalModelRequestType type;
        P payload;

        public LocalModelRequestParam (P obj, LocalModelRequestType requestType) {
            this.type = requestType;
            this.payload = obj;
        }

        /**
         * Two params are equal when their types match and this payload is non-null and equals the
         * other's payload. For example, two PLAY_NOW_ITEMS params wrapping equal ListQueryDto
         * objects are equal. A param whose payload is null equals nothing, not even itself, and an
         * argument that is not a param gives false.
         */
        @Override
        public boolean equals(Object param) {
            boolean result = false;
            if ((param instanceof LocalModelRequestParam) && (payload!= null)) {
                result= (type == ((LocalModelRequestParam)param).type 
                        && payload.equals(((LocalModelRequestParam)param).payload));
            }
            return result;
        }
    }

    /**
     * The injected constructor builds the queue with this object as its listener, so the queue
     * exists before getPlayNowItems can be called.
     */
    @Inject
    public LocalDataEndPointImpl(Log log, BackgroundLocalTaskHandlerFactory taskHandlerFactory,
            PreferenceManager preferenceManager) {
        this.log = log;
        this.taskHandlerFactory = taskHandlerFactory;
        this.mPrefMgr=preferenceManager;
        // The final argument registers this endpoint as the OnTaskListener; the other arguments
        // are queue settings.
        this.requestQueue = new RequestsQueue<DescriptionContainer<DescriptionItem>,
                LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>>(this.log, 5, 30, false, true, this);
    }

    /**
     * Cancelling has no effect here, and nothing is removed from requestQueue.
     */
    @Override
    public final void cancel() {
        // nothing to do
    }

    /**
     * Returns -1 whatever the state, since this class keeps no count of external work.
     */
    @Override
    public final int getExternalRunningCount() {
        return -1;
    }

    /**
     * Synchronized on this instance, so two writes never interleave. The whole list is written as
     * one serialized object, replacing the file's previous contents because MODE_PRIVATE does not
     * append. Failures are logged, not thrown, so the method returns normally either way. Reading
     * the file back takes an ObjectInputStream and a cast to List.
     */
    @Override
    public final synchronized void writeListToFile(Context context, List<DescriptionItem> items, String fileName) {
        ObjectOutputStream output = null;
        FileOutputStream fout = null;
        try {
            // Opens the file under fileName in the app's private storage. fileName must be a plain
            // name, because openFileOutput rejects path separators.
            fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            output = new ObjectOutputStream(fout);
            // The list and every item must be Serializable; otherwise NotSerializableException is
            // thrown and handled by the generic catch below.
            output.writeObject(items);
                // The preference count is updated only after writeObject returns, and only for the
                // exact name lastupload. For example, writing three items to lastupload stores 3,
                // while writing them under any other name leaves the count unchanged.
                if ("lastupload".equals(fileName)) {
                    mPrefMgr.setLastUploadedFileCount(items.size());
                }
        } catch (OutOfMemoryError oom) {
            log.warn("datalayer.gui.endpoints.impl.LocalDataEndPointImpl", oom.toString());
            oom.printStackTrace();

        } catch (Exception ex) {
            log.verboseWithThrowable("datalayer.gui.endpoints.impl.LocalDataEndPointImpl",
                    "exc: %s", ex);
            ex.printStackTrace();

        } finally {
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(fout);
        }
    }

    /**
     * Does not run the query itself. It only enqueues a request with TIMESTAMP priority and
     * returns, and the callback travels with the request to the handler built in onTaskExecute.
     */
    @Override
    public final void getPlayNowItems(ListQueryDto query,
            ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        requestQueue.addRequest(new ModelRequest<DescriptionContainer<DescriptionItem>,
                LocalModelRequestParam<QueryDto>>(callback, new LocalModelRequestParam<QueryDto>(query,
                LocalModelRequestType.PLAY_NOW_ITEMS), RequestsQueue.RequestPriorityType.TIMESTAMP));
    }

    @Override
    public final void getOfflineItems(ListQueryDto query, ListGuiCallback callback) {
    }

    /**
     * Runs one dequeued request. The request is marked READY before dispatch, and a null parameter
     * is only logged, with nothing passed to its callback.
     */
    @Override
    public final void onTaskExecute(
            ModelRequest<DescriptionContainer<DescriptionItem>,
            LocalModelRequestParam<QueryDto>> modelRequest) {
        LocalModelRequestParam<QueryDto> param = modelRequest.getParams();
        modelRequest.setRequestState(RequestState.READY);

        if (param != null) {
            if (LocalModelRequestType.PLAY_NOW_ITEMS == param.type) {
                // The payload cast to ListQueryDto holds because, within this class, only
                // getPlayNowItems creates PLAY_NOW_ITEMS params, and it wraps a ListQueryDto. The
                // handler receives the queue and the request along with the query and callback.
                taskHandlerFactory.create(requestQueue, modelRequest).executeListQuery(
                        (ListQueryDto) param.payload,
                        (ListGuiCallback) modelRequest
                        .getCallback());
            }
        } else {
            log.verboseFormat("datalayer.gui.endpoints.impl.LocalDataEndPointImpl",
                    "param is null");

        }
    }

    /**
     * Returns false without touching the request.
     */
    @Override
    public final boolean cancelTask(
            ModelRequest<DescriptionContainer<DescriptionItem>, LocalModelRequestParam<QueryDto>> modelRequest) {

        // nothing to do
        return false;
    }

    /**
     * Nothing is released or recorded when a request finishes.
     */
    @Override
    public final void onTaskFinished(
            ModelRequest<DescriptionContainer<DescriptionItem>, LocalModelRequestParam<QueryDto>> modelRequest) {

        // nothing to do

    }

    /**
     * This method and every lookup below it through getChildItems throw
     * UnsupportedOperationException at once, so callers must not route these lookups to this
     * endpoint.
     */
    @Override
    public final void getRecentItems(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getFavoriteItems(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getSharedItems(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getDeletedItems(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getAlbumItems(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getPeopleItems(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getPlacesItems(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getEventItems(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getTrips(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getCategories(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getTags(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getDocuments(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getPhotos(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getVideos(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getAudio(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getContacts(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getCalendars(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getNotes(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getSpaces(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getTrash(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getShares(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getLinks(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getDevices(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getBackups(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getHistory(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getSearchResults(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getSuggestions(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getRecommendations(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getChildItems(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    /**
     * release, cancelAll and reset throw as well, so owners must not drive this endpoint through
     * those calls; among the lifecycle methods, only cancel returns normally.
     */
    @Override
    public final void release() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void cancelAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void reset() {
        throw new UnsupportedOperationException();
    }

    /**
     * The generic paged lookup and the three item-level queries below also throw, so
     * getPlayNowItems is the only list path in this class that yields results.
     */
    @Override
    public final void getDescriptions(ListQueryDto query, ListGuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getItemPath(ItemQueryDto params, GuiCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getItemsBundle(ArrayList<ItemQueryDto> params, GuiCallback<Bundle> callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void getDetailedInformation(ItemQueryDto query, GuiCallback callback) {
        throw new UnsupportedOperationException();
    }
}
