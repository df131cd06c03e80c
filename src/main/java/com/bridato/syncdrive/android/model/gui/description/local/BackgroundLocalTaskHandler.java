/*
 * Runs a paged play-now lookup in a one-shot task, sending the page or an error to a
 * ListGuiCallback. It also marks the listener's ModelRequest FINISHED or CANCELED and notifies the
 * listener. Listener and request are fixed per handler, while each executeListQuery call builds
 * and starts a new task with its own error slot.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Loads a page of play-now items in a background task and reports the result
 * to the given callback and request listener.
 */
@AutoFactory
public class BackgroundLocalTaskHandler {

    private final Log log;
    /**
     * Kept as a Provider so the PlayNowHandler is resolved inside each background fetch, not at
     * construction.
     */
    private final Provider<PlayNowHandler> playNowHandlerProvider;
    private final LooperUtils looperUtils;

    /**
     * May be null; then neither finishing nor cancelling touches modelRequest's state or notifies
     * anyone.
     */
    private OnRequestDoneListener<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>>
            requestDoneListener;
    private RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>>
            modelRequest;

    @Inject
    public BackgroundLocalTaskHandler(@Provided Log log,
            @Provided LooperUtils looperUtils,
            @Provided Provider<PlayNowHandler> playNowHandlerProvider,
            final OnRequestDoneListener<DescriptionContainer<DescriptionItem>,
                    LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>>
                    requestDoneListener,
            final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>,
                    LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> modelRequest) {
        this.requestDoneListener = requestDoneListener;
        this.modelRequest = modelRequest;
        this.log = log;
        this.playNowHandlerProvider = playNowHandlerProvider;
        this.looperUtils = looperUtils;
    }

    /**
     * Each call creates and starts a fresh task, so concurrent calls never share lastError;
     * results reach the caller only through callback.
     */
    public final void executeListQuery(final ListQueryDto query,
            final ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        AsyncTask<ListQueryDto, Void, DescriptionContainer<DescriptionItem>> asyncTask =
                new AsyncTask<ListQueryDto, Void, DescriptionContainer<
                        DescriptionItem>>(log, looperUtils) {

                    // Set in doInBackground and read in onPostExecute to tell a failed fetch from
                    // one that returned null.
                    private Exception lastError;

                    @Override
                    protected DescriptionContainer<DescriptionItem> doInBackground(
                            final ListQueryDto... queries) {
                        DescriptionContainer<DescriptionItem> itemContainer = null;
                        // Any exception, including one from a null query or an empty array, is
                        // stored instead of thrown, so failures are reported from onPostExecute.
                        try {
                            itemContainer = this.fetchContainer(queries);
                        } catch (Exception e) {
                            lastError = e;
                        }

                        return itemContainer;
                    }

                    @Override
                    protected void onPostExecute(DescriptionContainer<DescriptionItem> result) {
                        if (result != null) {
                            callback.onResult(result);
                        } else if (lastError != null) {
                            callback.onError(lastError);
                        } else {
                            callback.onError(new ModelException("", ""));
                        }
                        // Follows whichever branch ran above, so the request is marked FINISHED
                        // and reported as a success even after onError; a cancelled task skips it.
                        if (!isCancelled() && requestDoneListener != null) {
                            modelRequest.setRequestState(RequestsQueue.RequestState.FINISHED);
                            requestDoneListener.onRequestSuccess(modelRequest);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        callback.setTask(this);
                        super.onPreExecute();
                    }

                    @Override
                    protected void onCancelled() {
                        // Mirrors the finish path with CANCELED and onRequestCanceled; the base
                        // onCancelled runs last either way.
                        if (requestDoneListener != null) {
                            modelRequest.setRequestState(RequestsQueue.RequestState.CANCELED);
                            requestDoneListener.onRequestCanceled(modelRequest);
                        }
                        super.onCancelled();
                    }

                    // Turns start and end indexes into an offset and a count: start 10, end 19
                    // gives getPlayNowPage(10, 10). Only the first query is read.
                    private DescriptionContainer<DescriptionItem> fetchContainer(
                            final ListQueryDto... listQueries) {
                        // page size is inclusive of both start and end item
                        return playNowHandlerProvider.get().
                                getPlayNowPage(listQueries[0].getStartItem(),
                                        listQueries[0].getEndItem() - listQueries[0].getStartItem()
                                                + 1);
                    }
                };
        // The single query becomes queries[0] in doInBackground.
        asyncTask.execute(query);
    }
}
