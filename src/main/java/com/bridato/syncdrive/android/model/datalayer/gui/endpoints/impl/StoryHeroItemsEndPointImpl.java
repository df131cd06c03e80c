/*
 * Answers story item list queries by handing each query and its callback straight to the injected
 * StoryItemQueryController, with no queueing or sort defaulting in between.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.StoryHeroItemsEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.workers.StoryItemQueryController;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryHeroItemsEndPointImpl implements StoryHeroItemsEndPoint<StoryItemDescription> {

    /**
     * Package-visible and not final, but assigned only by the injected constructor.
     */
    StoryItemQueryController storyItemQueryController;

    @Inject
    public StoryHeroItemsEndPointImpl(StoryItemQueryController storyItemQueryController) {
        this.storyItemQueryController = storyItemQueryController;
    }

//region StoryHeroItemsEndPoint calls
    @Override
    public final void getDescriptions(ListQueryDto query,
                                ListGuiCallback<DescriptionContainer<StoryItemDescription>> guiCallback) {
        // The caller's callback goes to the controller as is; the empty cancel() below does not
        // stop a query already passed on.
        storyItemQueryController.queryStoryItems(query, guiCallback);
    }
//endregion

    @Override
    public final void cancel() {

    }
}
