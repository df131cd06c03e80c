/*
 * Loads the resources inside one share, page by page using the server's next and previous cursors,
 * and delivers page slices to list callbacks through the inherited requests queue.
 * queryShareResources enqueues a request only in online mode and always returns null. The queue
 * builds a ShareResourcesQueryTask through createTask. The task fetches one page when the query is
 * at the first item or carries a cursor, slices it, attaches the returned links, and routes the
 * result or error to the callback. fetchAllResources instead follows next cursors synchronously
 * until none remain and returns everything it gathered.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class ShareResourcesQueryController
        extends AbstractQueryController<ShareResourceDescriptionItem> {

    private final ShareManager shareManager;

    private final OfflineModeManager offlineModeManager;

    private final CsDtoBuilder dtoBuilder;
    private final LooperUtils looperUtils;

    @Inject
    public ShareResourcesQueryController(Context context,
                                         QueryMapper queryMapper,
                                         ApiConfigManager apiConfigManager,
                                         AuthenticationManager authenticationManager,
                                         Log log,
                                         LooperUtils looperUtils,
                                         PageCountHelper pageCountHelper,
                                         ShareManager shareManager,
                                         OfflineModeManager offlineModeManager,
                                         CsDtoBuilder dtoBuilder) {
        super(queryMapper, apiConfigManager, log, pageCountHelper);
        this.shareManager = shareManager;
        this.offlineModeManager = offlineModeManager;
        this.dtoBuilder = dtoBuilder;
        this.looperUtils = looperUtils;
    }

    /**
     * The result is delivered through guiCallback; the returned container is always null. Offline,
     * no request is queued and the callback never fires.
     */
    public final DescriptionContainer<DescriptionItem> queryShareResources(ListQueryDto dto,
            ListGuiCallback<DescriptionContainer<ShareResourceDescriptionItem>> guiCallback) {

        DescriptionContainer<DescriptionItem> container = null;
        // if the request is online, query the server
        if (offlineModeManager.isAppInOnlineMode()) {
            // A value of -1 from the dto means no limit was given, and 4 concurrent queries are
            // used instead.
            int maxAllowedConcurrentQueries = -1 == dto.getMaxAllowedConcurrentQueries() ? 4 : dto
                    .getMaxAllowedConcurrentQueries();
            boolean cancelRequests = dto.getAllowedCancelQuery();
            RequestsQueue.RequestPriorityType priority = RequestsQueue.RequestPriorityType.TIMESTAMP;
            RequestsQueue.ModelRequest
                    <DescriptionContainer<ShareResourceDescriptionItem>, ListQueryDto> modelRequest
                    = new RequestsQueue.ModelRequest<>(guiCallback, dto, maxAllowedConcurrentQueries,
                    cancelRequests, priority);
            requestsQueue.addRequest(modelRequest);
        } else {
            // Although this is the resources controller, the log tag used here is
            // "ShareQueryController".
            log.verboseFormat("ShareQueryController", "not online mode, ignore server query");
        }
        // you will be notified when the result will be available
        return container;
    }

    @Override
    protected final void initialize() {
        requestsQueue.setLogTag("ShareQuery");
    }

    @Override
    protected final AbstractQueryController<ShareResourceDescriptionItem>.AbstractQueryTask<Object,
            Void, DescriptionContainer<ShareResourceDescriptionItem>>
    createTask(RequestsQueue.ModelRequest<DescriptionContainer<ShareResourceDescriptionItem>,
            ListQueryDto> modelRequest) {
        return new ShareResourcesQueryTask(log, looperUtils, modelRequest);
    }

    /**
     * Runs synchronously on the caller's thread. Each ModelException propagates, and the items
     * collected from earlier pages are discarded with it.
     */
    public final List<ShareResourceDescriptionItem> fetchAllResources(String shareUid, String
            sortBy, String sortOrder, int pageSize, boolean isOwner) throws ModelException {
        List<ShareResourceDescriptionItem> result = new ArrayList<>();
        // Both slots start as null, so the first request is sent with a null cursor.
        String[] links = new String[2];

        // follows the next-page cursor until the server returns none
        while (true) {
            List<ShareResourceDescriptionItem> tempList = new ArrayList<>();

            // The manager fills tempList and returns the link pair, with slot 0 holding the next
            // cursor that is fed into the following call. Each call requests pages of 40.
            links = shareManager.getResourcesOfShare(shareUid, links[0], sortBy, sortOrder, 40, tempList, isOwner);

            result.addAll(tempList);
            // The loop ends when the manager returns no links or an empty next cursor. For
            // example, with three pages it runs three times and returns all their items combined.
            if (links == null || TextUtils.isEmpty(links[0])) {
                break;
            }
        }
        return result;
    }

    protected class ShareResourcesQueryTask
            extends AbstractQueryController<ShareResourceDescriptionItem>.AbstractQueryTask<Object,
            Void, DescriptionContainer<ShareResourceDescriptionItem>> {

        ListGuiCallback<DescriptionContainer<ShareResourceDescriptionItem>> callback;

        /**
         * This is set only when getResourcesOfShare throws, and onPostExecute reads it on the
         * null-container path.
         */
        ModelException exception;

        /**
         * This list is filled in place by getResourcesOfShare, so runQuery clears it before each
         * fetch.
         */
        List<ShareResourceDescriptionItem> resultItems = new ArrayList<>();

        public ShareResourcesQueryTask(Log log,
                                       LooperUtils looperUtils,
                                       RequestsQueue.ModelRequest<DescriptionContainer<ShareResourceDescriptionItem>, ListQueryDto> modelRequest) {
            super(log, looperUtils);
            this.mModelRequest = modelRequest;
            this.callback = (ListGuiCallback<DescriptionContainer<ShareResourceDescriptionItem>>) modelRequest.getCallback();
        }

        @Override
        final RequestsQueue.ModelRequest<DescriptionContainer<ShareResourceDescriptionItem>, ListQueryDto> getModelRequest() {
            return mModelRequest;
        }

        @Override
        protected DescriptionContainer<ShareResourceDescriptionItem> doInBackground(Object... arg0) {
            return runQuery(arg0);
        }

        @Override
        protected void onPostExecute(DescriptionContainer<ShareResourceDescriptionItem> result) {
            @SuppressWarnings("unchecked")
            final DescriptionContainer<ShareResourceDescriptionItem> descriptionContainer = result;
            try {
                // runQuery returns null only after a ModelException. Every other path builds a
                // container, even an empty one.
                if (descriptionContainer == null) {
                    if (!callback.isCancelled()) {
                        // The share-not-found code is logged and dropped, with no callback at all.
                        if (exception != null && "err_share_not_found".equals(exception.getCode())) {
                            mLog.verboseFormat("ShareQueryController", "share not found, ignored");
                        } else {
                            callback.onError(exception);
                        }
                    } else {
                        mLog.verboseFormat("ShareQueryController", "Drop the callback silently.");
                    }
                } else {
                    callback.onResult(descriptionContainer);
                }
            } finally {
                // This runs in finally, so the queue is released even if a callback throws.
                finishRequest();
            }
        }

        private DescriptionContainer<ShareResourceDescriptionItem> runQuery(Object[] arg0) {
            // Clears leftover items, because the manager appends into this list rather than
            // returning a new one.
            resultItems.clear();
            List<ShareResourceDescriptionItem> resultList = Collections.synchronizedList(new ArrayList<>());
            DescriptionContainer<ShareResourceDescriptionItem> container;

            // The queued argument must be a ShareResourcesQueryDto, or the cast throws.
            ShareResourcesQueryDto queryDto = (ShareResourcesQueryDto) arg0[0];
            try {
                String links[] = null;
                // The first page, start 1, needs no cursor, but later pages are fetched only with
                // a non-empty cursor. For example, start 41 with an empty cursor skips the call,
                // leaving resultItems empty, so the container ends up with total 0.
                if (1 == queryDto.getStartItem() || (1 < queryDto.getStartItem() && !TextUtils.isEmpty(queryDto.getCursor()))) {
                    links = shareManager.getResourcesOfShare(
                            queryDto.getShareUid(), queryDto.getCursor(),
                            CsDtoBuilder.getSortBy(queryDto), CsDtoBuilder.getSortOrder(queryDto),
                            queryDto.getPageSize(), resultItems, queryDto.isOwner());
                } else {
                    mLog.verboseFormat("ShareQueryController", "reach the end of resources");
                }

                resultList.addAll(resultItems);
                container = new DescriptionContainer<>();
                // This is a provisional total, the 1-based index of the last fetched resource. It
                // is replaced with 0 below if the slice is empty.
                container.setTotalCount(queryDto.getStartItem() + resultItems.size() - 1);
                // Maps the query's 1-based start and end items to offsets within the fetched page,
                // relative to the page start from the inherited calculatePageStart. Both are then
                // clamped to a valid subList range.
                int start = queryDto.getStartItem() - calculatePageStart(queryDto.getStartItem(),
                        queryDto) - 1;
                int end = queryDto.getEndItem() - calculatePageStart(queryDto.getStartItem(),
                        queryDto);
                if (end >= resultList.size()) {
                    end = resultList.size();
                }
                if (start > end) {
                    start = end;
                }
                container.setResultList(resultList.subList(start, end));
                container.setStartItem(queryDto.getStartItem());
                container.setEndItem(queryDto.getEndItem());
                container.setFinalContainer(true);
                container.setFirstContainer(false);
                // links stays null when no fetch happened, and then the container's next and
                // previous links are left unset.
                if (links != null) {
                    container.setNextLink(links[0]);
                    container.setPrevLink(links[1]);
                }
                // An empty slice resets the total to 0.
                if (end <= start) {
                    container.setTotalCount(0);
                }

            } catch (ModelException e) {
                exception = e;
                e.printStackTrace();
                container = null;
            }

            return container;
        }

    }
}
