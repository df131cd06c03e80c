/*
 * Loads the story item descriptions for a filter uid from a story store in the background and
 * delivers them in one container to a list callback. queryStoryItems builds a StoryItemQueryTask
 * and executes it. The task's doInBackground calls loadStoryItems with the query captured in its
 * constructor, and onPostExecute passes the result, which may be null, to onResult. There is no
 * queue, cancellation check or error callback.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class StoryItemQueryController {

    private final LooperUtils looperUtils;
    private Log log;
    private final StoryStore storyStore;

    @Inject
    public StoryItemQueryController(Log log, StoryStore storyStore, LooperUtils looperUtils) {
        this.log = log;
        this.storyStore = storyStore;
        this.looperUtils = looperUtils;
    }

    public final void queryStoryItems(ListQueryDto dto, ListGuiCallback<DescriptionContainer<StoryItemDescription>> callback) {
        new StoryItemQueryTask(log, looperUtils, dto, callback).execute();
    }

    protected class StoryItemQueryTask extends AsyncTask {

        /**
         * The query is captured at construction, because execute() is called with no arguments and
         * doInBackground ignores arg0.
         */
        ListQueryDto query;
        ListGuiCallback<DescriptionContainer<StoryItemDescription>> callback;

        @Override
        protected Object doInBackground(Object[] arg0) {
            return loadStoryItems(query);
        }

        @Override
        protected void onPostExecute(Object result) {
            @SuppressWarnings("unchecked")
            final DescriptionContainer<StoryItemDescription> descriptionContainer = (DescriptionContainer<StoryItemDescription>) result;
                // A null container, produced when the store returns null, is still delivered
                // through onResult.
                callback.onResult(descriptionContainer);
        }

        public StoryItemQueryTask(Log log,
                                  LooperUtils looperUtils,
                                  ListQueryDto query,
                                  ListGuiCallback<DescriptionContainer<StoryItemDescription>> callback) {
            super(log, looperUtils);
            this.query = query;
            this.callback = callback;
        }

    }

    protected final DescriptionContainer<StoryItemDescription> loadStoryItems(ListQueryDto queryDto) {
        // The query's filter uid is the key used to look up story items in the store.
        String queryUid = queryDto.getFilterUid();
        List<StoryItemDescription> resultList = Collections.synchronizedList(new ArrayList<>());

        List<StoryItemDescription> descItemList = storyStore.getStoryItemDescriptions(queryUid);
        DescriptionContainer<StoryItemDescription> container = null;
        if (descItemList != null) {
            resultList.addAll(descItemList);
            container = new DescriptionContainer<>();
            int startVal = queryDto.getStartItem();
            // The total is the 1-based index of the last item. For example, start 1 with 8 items
            // gives 8, and an empty list at start 1 gives 0.
            container.setTotalCount(startVal + resultList.size() - 1);
            // The whole list is returned, not sliced to the query's start and end items.
            container.setResultList(resultList);
            container.setStartItem(queryDto.getStartItem());
            container.setEndItem(queryDto.getEndItem());
            container.setFinalContainer(true);
            container.setFirstContainer(false);
        }
        return container;
    }
}
