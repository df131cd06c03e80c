/*
 * Loads smart album items for a query in the background and delivers them in a single container to
 * a list callback. queryStories creates a SavedStoryQueryTask and executes it. The task's
 * doInBackground calls loadStories with the query captured in its constructor, and onPostExecute
 * passes the result, which may be null, straight to the callback's onResult. No request queue,
 * cancellation check or error path is involved.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SavedStoryQueryController  {

    private final LooperUtils looperUtils;
    private Log log;
    private StoryToDescriptionItemConverter converter;

    @Inject
    public SavedStoryQueryController(Log log, StoryToDescriptionItemConverter converter, LooperUtils looperUtils) {
        this.log = log;
        this.converter = converter;
        this.looperUtils = looperUtils;
    }

    protected class SavedStoryQueryTask extends AsyncTask {

        /**
         * The query is captured at construction, because execute() is called with no arguments and
         * doInBackground ignores arg0.
         */
        ListQueryDto query;
        ListGuiCallback<DescriptionContainer<AbstractDescriptionItem>> callback;

        @Override
        protected Object doInBackground(Object[] arg0) {
            return loadStories(query);
        }

        @Override
        protected void onPostExecute(Object result) {
            @SuppressWarnings("unchecked")
            final DescriptionContainer<AbstractDescriptionItem> descriptionContainer = (DescriptionContainer<AbstractDescriptionItem>) result;
            // A null container, produced when the converter returns null, is still delivered
            // through onResult, as there is no onError branch.
            callback.onResult(descriptionContainer);
        }

        public SavedStoryQueryTask(Log log,
                                   LooperUtils looperUtils,
                                   ListQueryDto query,
                                   ListGuiCallback<DescriptionContainer<AbstractDescriptionItem>> callback) {
            super(log, looperUtils);
            this.query = query;
            this.callback = callback;
        }

    }

    public final void queryStories(ListQueryDto dto, ListGuiCallback<DescriptionContainer<AbstractDescriptionItem>> callback) {
        new SavedStoryQueryTask(log, looperUtils, dto, callback).execute();
    }

    protected final DescriptionContainer<AbstractDescriptionItem> loadStories(ListQueryDto queryDto) {
        // The smart album identifier from the query selects which items the converter returns.
        String queryUid = queryDto.getSmartAlbumIdentifier();
        List<AbstractDescriptionItem> resultList = Collections.synchronizedList(new ArrayList<>());

        List<AbstractDescriptionItem> descItemList = converter.getSmartAlbumItems(queryUid);
        DescriptionContainer<AbstractDescriptionItem> container = null;
        if (descItemList != null) {
            resultList.addAll(descItemList);
            container = new DescriptionContainer<>();
            int startVal = queryDto.getStartItem();
            // The total is the 1-based index of the last item returned. For example, start 1 with
            // 5 items gives 5, and start 11 with 5 items gives 15.
            container.setTotalCount(startVal + resultList.size() - 1);
            // The whole converted list is returned. It is not trimmed to the query's start and end
            // items.
            container.setResultList(resultList);
            container.setStartItem(queryDto.getStartItem());
            container.setEndItem(queryDto.getEndItem());
            container.setFinalContainer(true);
            container.setFirstContainer(false);
        }
        return container;
    }
}
