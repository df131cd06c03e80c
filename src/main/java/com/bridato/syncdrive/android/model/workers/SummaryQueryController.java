/*
 * Runs summary searches through the sync search manager and turns each summary result into a
 * timeline or song-group description item, sliced to the requested page. Requests come from the
 * inherited request queue, which gets a SummaryQueryTask for each request from createTask. The
 * task's background step calls fetchSummary, which builds the container through
 * SummaryQueryWrapper, and its completion step reports the result or the error and then finishes
 * the request. getSummaryDescriptionItems runs the same wrapper synchronously on the caller's
 * thread. Between the background and completion steps, the task keeps any ModelException in a
 * field.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.RangeInfoDto;
import android.content.Context;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.SummaryResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Queries summary results and converts them into description items.
 */
public class SummaryQueryController extends AbstractQueryController<DescriptionItem> {

    private final RemoteDescriptionFactory descriptionFactory;

    private final LooperUtils looperUtils;

    /**
     * A provider, so each container build takes a search manager from it at call time rather than
     * holding one instance.
     */
    private final Provider<SearchManager> searchManagerProvider;


    @Inject
    public SummaryQueryController(Context context, QueryMapper queryMapper,
                                  ListCacheManager listCacheManager, ApiConfigManager aApiConfigManager,
                                  AuthenticationManager authenticationManager, Log log, LooperUtils looperUtils, @Named("sync") Provider<SearchManager> searchManagerProvider,
                                  RemoteDescriptionFactory descriptionFactory, PageCountHelper pageCountHelper) {
        super(queryMapper, aApiConfigManager, log, pageCountHelper);
        this.looperUtils = looperUtils;
        this.searchManagerProvider = searchManagerProvider;
        this.descriptionFactory = descriptionFactory;
    }

    /**
     * Synchronous variant: any ModelException is logged and turned into a null return instead of
     * reaching the caller.
     */
    public final DescriptionContainer<DescriptionItem> getSummaryDescriptionItems(ListQueryDto listQueryDto) {
        DescriptionContainer<DescriptionItem> summaryDescriptionItems;
        try {
            summaryDescriptionItems = new SummaryQueryWrapper().buildContainer(listQueryDto);
        } catch (ModelException e) {
            log.verboseWithThrowable("SummaryQueryController", "getSummaryDescriptionItems, sync enabled, exc: %s", e);
            summaryDescriptionItems = null;
        }
        return summaryDescriptionItems;
    }

    @Override
    protected final void initialize() {
        // Tags the inherited request queue's log output so its entries can be told apart from
        // those of other controllers.
        requestsQueue.setLogTag("SummaryQuery");
    }

    @Override
    protected final AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> createTask(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest) {

        // One task per queued request; the task reports through that request's callback and
        // finishes the request afterwards.
        return new SummaryQueryTask(log, modelRequest);
    }

    protected class SummaryQueryTask extends AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> {

        ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;

        /**
         * Set by fetchSummary on the background thread and read by onPostExecute, which passes it
         * to onError when no result came back.
         */
        ModelException exception;

        public SummaryQueryTask(Log log,
                                RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>
                                        modelRequest) {
            super(log, SummaryQueryController.this.looperUtils);
            this.mModelRequest = modelRequest;
            // Unchecked raw cast: the request's callback is assumed to be a ListGuiCallback for
            // this container type, and a mismatch only surfaces when the callback is used.
            callback = (ListGuiCallback) modelRequest.getCallback();
        }

        @Override
        final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> getModelRequest() {
            return this.mModelRequest;
        }

        @Override
        protected DescriptionContainer<DescriptionItem> doInBackground(Object... params) {
            return fetchSummary(params);
        }

        @Override
        protected void onPostExecute(DescriptionContainer<DescriptionItem> result) {
            try {
                // A null result means either a ModelException or a cancellation; a cancelled
                // callback gets neither onResult nor onError.
                if (result == null) {
                    if (!callback.isCancelled()) {
                        callback.onError(exception);
                    } else {
                        mLog.verboseFormat("SummaryQueryController", "Drop the callback silently.");
                    }
                } else {
                    callback.onResult(result);
                }
            } finally {
                // Placed in finally so that finishRequest runs whether the callback returns
                // normally or throws.
                finishRequest();
            }
        }

        private DescriptionContainer<DescriptionItem> fetchSummary(Object... params) {
            DescriptionContainer<DescriptionItem> summaryDescriptionItem = null;
            try {
                summaryDescriptionItem = new SummaryQueryWrapper().buildContainer(params);
                // A result built after the callback was cancelled is discarded here, and
                // onPostExecute then treats the null as a silent drop.
                if (callback.isCancelled()) {
                    summaryDescriptionItem = null;
                }
            } catch (ModelException e) {
                mLog.warnWithThrowable("SummaryQueryController", "ModelException: %s", e);
                exception = e;
            }

            return summaryDescriptionItem;
        }
    }

    private class SummaryQueryWrapper {

        /**
         * params[0] must be the ListQueryDto, and any further arguments are ignored. The search
         * returns a whole page of results, of which only the requested item range is kept.
         */
        protected final DescriptionContainer<DescriptionItem> buildContainer(Object... params) throws ModelException {
            DescriptionContainer<DescriptionItem> result = new DescriptionContainer<>();
            List<DescriptionItem> playListDescriptionItems = Collections.synchronizedList(new ArrayList<DescriptionItem>());

            ListQueryDto listQueryDto = (ListQueryDto) params[0];

            SearchQueryParameters queryParameters = queryMapper.toSearchQueryParameters(listQueryDto);

            DescriptionContainer<DescriptionItem> albumListDescriptionItem = new DescriptionContainer<>();
            SummaryResultHolder summaryResultHolder = searchManagerProvider.get().getSummaryResult(null, queryParameters);
            // A range in the query parameters selects timeline items, whose type is chosen from
            // the query string; without a range, song-group items are built instead.
            List<DescriptionItem> summaryDescriptionItems = toDescriptionItems(summaryResultHolder.getSummaryResults(), queryParameters.getRange() != null ? true : false, getTLItemType(queryParameters.getRange(), queryParameters.getQuery()), listQueryDto);
            albumListDescriptionItem.setResultList(summaryDescriptionItems);
            albumListDescriptionItem.setTotalCount(summaryResultHolder.getCount());
            log.verboseFormat("SummaryQueryController", "[getPlaylistDescriptionsItems] start = %d, totalcount = %d, size = %d", queryParameters.getStart(), albumListDescriptionItem.getTotalCount(),
                    albumListDescriptionItem.getResultList() != null ? albumListDescriptionItem.getResultList().size() : 0);

            albumListDescriptionItem.setStartItem(listQueryDto.getStartItem());
            albumListDescriptionItem.setEndItem(listQueryDto.getEndItem());

            playListDescriptionItems.addAll(albumListDescriptionItem.getResultList());
            // The total count comes from the count in the search response, not from the number of
            // items returned.
            result.setTotalCount(albumListDescriptionItem.getTotalCount());

            // Positions are one-based and relative to the page start. With a page start of 0,
            // start item 1 and end item 25, the slice is [0, 25); if only 20 items came back,
            // toIndex is clamped to 20.
            int fromIndex = listQueryDto.getStartItem() - calculatePageStart(listQueryDto.getStartItem(), listQueryDto) - 1;
            int toIndex = listQueryDto.getEndItem() - calculatePageStart(listQueryDto.getStartItem(), listQueryDto);
            if (toIndex >= playListDescriptionItems.size()) {
                toIndex = playListDescriptionItems.size();
            }
            // Clamping fromIndex to toIndex keeps subList from throwing when the requested range
            // begins past the returned items; the slice is then empty.
            if (fromIndex > toIndex) {
                fromIndex = toIndex;
            }
            result.setResultList(playListDescriptionItems.subList(fromIndex, toIndex));
            result.setStartItem(listQueryDto.getStartItem());
            result.setEndItem(listQueryDto.getEndItem());
            result.setFinalContainer(true);
            result.setFirstContainer(false);
            // An empty slice reports a total count of 0, overriding the count taken from the
            // search response above.
            if (toIndex <= fromIndex) {
                result.setTotalCount(0);
            }
            // The uid is the query object's hash, which ties the container to the query that
            // produced it.
            result.setUid(listQueryDto.hashCode());
            return result;
        }

        /**
         * Converts the results in order, one item each; a null list yields an empty list rather
         * than null.
         */
        private List<DescriptionItem> toDescriptionItems(List<SummaryResult> summaryResultList, boolean isTLItem, TimeLineDescriptionItem.TimelineType itemType, QueryDto queryDto) {
            List<DescriptionItem> descriptionItems = new ArrayList<>();
            if (summaryResultList != null) {
                for (SummaryResult summaryResult : summaryResultList) {
                    DescriptionItem descriptionItem;
                    if (isTLItem) {
                        descriptionItem = descriptionFactory.createTimeLineItem(summaryResult, itemType);
                    } else {
                        descriptionItem = descriptionFactory.createSongGroupsItem(summaryResult, queryDto);
                    }
                    descriptionItems.add(descriptionItem);
                }
            }
            return descriptionItems;
        }

        /**
         * Only the three recognised content-type query strings map to a timeline type; any other
         * query, or a missing range, gives null.
         */
        TimeLineDescriptionItem.TimelineType getTLItemType(RangeInfoDto range, String query) {
            TimeLineDescriptionItem.TimelineType itemType = null;
            if (range != null) {
                switch (query) {
                    case "contentType:image/*":
                        itemType = TimeLineDescriptionItem.TimelineType.PHOTOS;
                        break;
                    case "(contentType:image/* OR contentType:video/*)":
                        itemType = TimeLineDescriptionItem.TimelineType.GALLERY;
                        break;
                    case "contentType:video/*":
                        itemType = TimeLineDescriptionItem.TimelineType.VIDEOS;
                        break;
                    default:
                        break;
                }
            }
            return itemType;
        }
    }
}
