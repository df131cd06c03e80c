/*
 * Answers story list queries by starting a query on the injected StoryQueryController with the
 * caller's query and callback, adding no queueing or sorting.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.StoryDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.workers.StoryQueryController;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryDataEndPointImpl implements StoryDataEndPoint<StoryDescriptionItem> {

    /**
     * Package-visible and not final, but assigned only by the injected constructor.
     */
    StoryQueryController storyQueryController;

    @Inject
    public StoryDataEndPointImpl(StoryQueryController storyQueryController) {
        this.storyQueryController = storyQueryController;
    }

//region StoryDataEndPoint calls
    @Override
    public final void getDescriptions(ListQueryDto query, ListGuiCallback<DescriptionContainer<StoryDescriptionItem>> guiCallback) {
        // Each call starts a query directly, and the empty cancel() below does not stop one
        // already started.
        storyQueryController.startQuery(query, guiCallback);
    }
//endregion

    @Override
    public final void cancel() {

    }
}
