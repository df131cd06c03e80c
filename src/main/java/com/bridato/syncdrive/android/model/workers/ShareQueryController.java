/*
 * Fetches the shares that match a query's share definition and delivers one page slice of them to
 * a list callback through the inherited requests queue. queryShares enqueues a ModelRequest only
 * while the app is online, and it always returns null. The queue later calls createTask to build a
 * ShareQueryTask. That task loads the shares in the background, cuts out the slice between the
 * query's start and end items, and in onPostExecute routes the result or the exception to the
 * callback. A share-not-found error is swallowed without any callback, and finishRequest runs on
 * every path.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class ShareQueryController
        extends AbstractQueryController<ShareDescriptionItem> {

    private final ShareManager shareManager;

    private final OfflineModeManager offlineModeManager;

    private final LooperUtils looperUtils;

    @Inject
    public ShareQueryController(Context context,
                                QueryMapper queryMapper,
                                ApiConfigManager apiConfigManager,
                                AuthenticationManager authenticationManager,
                                Log log,
                                LooperUtils looperUtils,
                                PageCountHelper pageCountHelper,
                                ShareManager shareManager,
                                OfflineModeManager offlineModeManager) {
        super(queryMapper, apiConfigManager, log, pageCountHelper);
        this.shareManager = shareManager;
        this.offlineModeManager = offlineModeManager;
        this.looperUtils = looperUtils;
    }

    @Override
    protected final void initialize() {
        // Uses the same "ShareQuery" log tag as the share resources controller.
        requestsQueue.setLogTag("ShareQuery");
    }

    protected class ShareQueryTask
            extends AbstractQueryController<ShareDescriptionItem>.AbstractQueryTask<Object, Void, DescriptionContainer<ShareDescriptionItem>> {

        ListGuiCallback<DescriptionContainer<ShareDescriptionItem>> callback;

        /**
         * This is set by runQuery only when loadShares throws, and it decides which branch
         * onPostExecute takes.
         */
        ModelException exception;

        /**
         * Holds the full list returned by the last loadShares call, before it is sliced.
         */
        List<ShareDescriptionItem> resultItems;

        public ShareQueryTask(Log log,
                              LooperUtils looperUtils,
                              RequestsQueue.ModelRequest<DescriptionContainer<ShareDescriptionItem>, ListQueryDto> modelRequest) {
            super(log, looperUtils);
            this.mModelRequest = modelRequest;
            this.callback = (ListGuiCallback<DescriptionContainer<ShareDescriptionItem>>) modelRequest.getCallback();
        }

        @Override
        final RequestsQueue.ModelRequest<DescriptionContainer<ShareDescriptionItem>, ListQueryDto> getModelRequest() {
            return mModelRequest;
        }

        @Override
        protected DescriptionContainer<ShareDescriptionItem> doInBackground(Object... arg0) {
            return runQuery(arg0);
        }

        @Override
        protected void onPostExecute(DescriptionContainer<ShareDescriptionItem> result) {
            @SuppressWarnings("unchecked")
            final DescriptionContainer<ShareDescriptionItem> descriptionContainer = result;
            try {
                // onResult fires when a container exists, and also when there is no container and
                // no exception, such as when loadShares returned null. In that case the callback
                // gets null, and cancellation is not checked on this branch.
                if (descriptionContainer != null
                        || exception == null) {
                    callback.onResult(descriptionContainer);
                } else if (!callback.isCancelled()) {
                    // For the share-not-found error code, only a log entry is written, so neither
                    // onResult nor onError is called.
                    if ("err_share_not_found".equals(exception.getCode())) {
                        mLog.verboseFormat("ShareQueryController",
                                "share not found error, ignore");
                    } else {
                        callback.onError(exception);
                    }
                } else {
                    mLog.verboseFormat("ShareQueryController", "Drop the callback silently.");
                }
            } finally {
                // This runs in finally, so the queue is released even if a callback throws.
                finishRequest();
            }
        }

        private DescriptionContainer<ShareDescriptionItem> runQuery(Object[] arg0) {
            List<ShareDescriptionItem> resultList = Collections.synchronizedList(new ArrayList<>());
            DescriptionContainer<ShareDescriptionItem> container;

            // The queued argument must be a ShareQueryDto, a narrower type than the ListQueryDto
            // the request declares. Otherwise the cast throws.
            ShareQueryDto queryDto = (ShareQueryDto) arg0[0];
            try {

                resultItems = shareManager.loadShares(queryDto.getShareDefinitionParameters());

                if (resultItems == null) {
                    mLog.error("ShareQueryController", "tempList is null");
                    return null;
                }
                resultList.addAll(resultItems);
                container = new DescriptionContainer<>();
                // This is a provisional total, the 1-based index of the last loaded share. It is
                // overwritten with 0 below if the slice is empty.
                container.setTotalCount(queryDto.getStartItem() + resultItems.size() - 1);
                // Turns the 1-based start item into a 0-based offset within the loaded list by
                // subtracting the page start computed by the inherited calculatePageStart. For
                // example, if that returns 0, start item 1 gives offset 0 and end item 20 gives
                // end 20.
                int start = queryDto.getStartItem() - calculatePageStart(queryDto.getStartItem(),
                        queryDto) - 1;
                int end = queryDto.getEndItem() - calculatePageStart(queryDto.getStartItem(),
                        queryDto);
                // Clamps end to the list size. For example, end item 20 with only 12 shares gives
                // end 12.
                if (end >= resultList.size()) {
                    end = resultList.size();
                }
                // Pulls start down to end when the query starts past the loaded items, so subList
                // gets an empty range rather than an inverted one.
                if (start > end) {
                    start = end;
                }
                // subList returns a view backed by the synchronized list, not a copy.
                container.setResultList(resultList.subList(start, end));
                container.setStartItem(queryDto.getStartItem());
                container.setEndItem(queryDto.getEndItem());
                container.setFinalContainer(true);
                container.setFirstContainer(false);
                // An empty slice resets the total to 0.
                if (end <= start) {
                    container.setTotalCount(0);
                }

            } catch (ModelException e) {
                exception = e;
                mLog.verboseFormat("ShareQueryController", "exception: %s", e);
                container = null;
            }

            return container;
        }

    }

    /**
     * Asynchronous entry point. It always returns null, and results arrive later through
     * guiCallback. In offline mode nothing is enqueued and the callback is never invoked.
     */
    public final DescriptionContainer<ShareDescriptionItem> queryShares(ListQueryDto dto,
            ListGuiCallback<DescriptionContainer<ShareDescriptionItem>> guiCallback) {

        DescriptionContainer<ShareDescriptionItem> container = null;
        // if the request is online, query the server
        if (offlineModeManager.isAppInOnlineMode()) {
            // A value of -1 from the dto means no limit was given, and 4 concurrent queries are
            // used instead.
            int maxAllowedConcurrentQueries = -1 == dto.getMaxAllowedConcurrentQueries() ? 4 : dto
                    .getMaxAllowedConcurrentQueries();
            boolean cancelRequests = dto.getAllowedCancelQuery();
            // TIMESTAMP priority is passed to the queue's ModelRequest for every request from this
            // method.
            RequestsQueue.RequestPriorityType priority = RequestsQueue.RequestPriorityType.TIMESTAMP;
            RequestsQueue.ModelRequest<DescriptionContainer<ShareDescriptionItem>, ListQueryDto>
                    modelRequest = new RequestsQueue.ModelRequest<>(guiCallback,
                    dto, maxAllowedConcurrentQueries, cancelRequests, priority);
            requestsQueue.addRequest(modelRequest);
        } else {
            log.verboseFormat("ShareQueryController", "not online mode, ignore server query");
        }
        // you will be notified when the result will be available
        return container;
    }


    @Override
    protected final AbstractQueryController<ShareDescriptionItem>.AbstractQueryTask<Object, Void, DescriptionContainer<ShareDescriptionItem>>
    createTask
            (RequestsQueue.ModelRequest<DescriptionContainer<ShareDescriptionItem>,
                    ListQueryDto> modelRequest) {
        return new ShareQueryTask(log, looperUtils, modelRequest);
    }
}
