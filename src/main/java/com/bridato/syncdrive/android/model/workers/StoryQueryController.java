/*
 * Loads story description items from the story store on a background task and hands them to a list
 * callback. startQuery cancels any still-running task before starting a new one, so normally only
 * the latest query delivers. The task's background step calls fetchStoryItems, and its completion
 * step forwards only non-null results. The converter's smart album id is shared state: when it is
 * set, one query reads that album and then clears it.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.datalayer.api.stories.StoryDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.StoryQueryDto;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class StoryQueryController {

    /**
     * Most recent task started by startQuery; every call replaces it, after checking whether it is
     * still running so it can be cancelled first.
     */
    StoryQueryTask queryTask;

    private final Log log;
    private final StoryStore storyStore;
    private final LooperUtils looperUtils;
    private final StoryToDescriptionItemConverter converter;
    private final TextUtils textUtils;

    @Inject
    public StoryQueryController(Log log, StoryStore storyStore, LooperUtils looperUtils,
            StoryToDescriptionItemConverter converter,TextUtils textUtils) {
        this.log = log;
        this.storyStore = storyStore;
        this.looperUtils = looperUtils;
        this.converter = converter;
        this.textUtils = textUtils;
    }

    /**
     * Returns null when the query is not a StoryQueryDto or the store returns no list; the task
     * then delivers nothing to the callback.
     */
    protected final DescriptionContainer<StoryDescriptionItem> fetchStoryItems(ListQueryDto queryDto) {

        DescriptionContainer<StoryDescriptionItem> storyDescriptionItems = null;
        List<StoryDescriptionItem> storyTypeDescriptionItems;
        List<StoryDescriptionItem> resultItemList = Collections.synchronizedList(new ArrayList<StoryDescriptionItem>());
        StoryDefinitionParameters storyDefinitionParameters;
        if(queryDto instanceof StoryQueryDto){
            storyDefinitionParameters = ((StoryQueryDto) queryDto).getStoryeDefinitionParameters();
            String id = converter.getSmartAlbumId();
            // With no smart album id pending, stories are paged by count and start item; otherwise
            // the items for that id are read at the converter's index.
            if (TextUtils.isEmpty(id)) {
                storyDefinitionParameters.getPrevUid();
                Integer count = storyDefinitionParameters.getCount();
                storyDefinitionParameters.isMovingTowardsTop();
                storyTypeDescriptionItems = storyStore
                        .getStoryDescriptionsByType(count, queryDto.getStartItem());
            } else {
                int index =  converter.getIndex();
                storyTypeDescriptionItems = storyStore.getStoryDescriptionsForType(id,index);
                // Clearing the id makes the album selection one-shot, so the next fetch falls back
                // to the paged branch.
                converter.setSmartAlbumId(null);
            }
            if (storyTypeDescriptionItems != null) {
                resultItemList.addAll(storyTypeDescriptionItems);
                storyDescriptionItems = new DescriptionContainer<>();
                // Counts are derived from the start item: with start item 1 and 10 returned items,
                // the total count is 10 and the end item is 11.
                storyDescriptionItems.setTotalCount(queryDto.getStartItem() + storyTypeDescriptionItems.size() - 1);
                storyDescriptionItems.setResultList(resultItemList);
                storyDescriptionItems.setStartItem(queryDto.getStartItem());
                storyDescriptionItems.setEndItem(queryDto.getStartItem() + storyTypeDescriptionItems.size());
                storyDescriptionItems.setFinalContainer(true);
                storyDescriptionItems.setFirstContainer(false);
            }

        }
        return storyDescriptionItems;
    }

    public final void startQuery(ListQueryDto queryDto, ListGuiCallback<DescriptionContainer<StoryDescriptionItem>> listGuiCallback) {
        if (queryTask != null) {
            AsyncTask.Status status = queryTask.getStatus();
            // Only a running task is cancelled; a finished or pending one is simply dropped when
            // the field is overwritten.
            if (AsyncTask.Status.RUNNING == status) {
                queryTask.cancel(true);
            }
        }
        queryTask = new StoryQueryTask(log, looperUtils, queryDto, listGuiCallback);
        queryTask.execute();
    }

    protected class StoryQueryTask
            extends AsyncTask<Object, Void, DescriptionContainer<StoryDescriptionItem>> {

        ListQueryDto queryDto;
        ListGuiCallback<DescriptionContainer<StoryDescriptionItem>> callback;

        public StoryQueryTask(Log log, LooperUtils looperUtils, ListQueryDto queryDto,
                ListGuiCallback<DescriptionContainer<StoryDescriptionItem>> callback) {
            super(log, looperUtils);
            this.queryDto = queryDto;
            this.callback = callback;
        }

        @Override
        protected DescriptionContainer<StoryDescriptionItem> doInBackground(Object... params) {
            return fetchStoryItems(queryDto);
        }

        @Override
        protected void onPostExecute(DescriptionContainer<StoryDescriptionItem> result) {
            // A null result, from an unsupported query or an empty store reply, is dropped
            // silently, and no error reaches the callback.
            if (result != null) {
                callback.onResult(result);
            }
        }

    }
}
