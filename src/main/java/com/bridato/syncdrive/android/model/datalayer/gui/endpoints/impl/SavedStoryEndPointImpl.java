/*
 * Answers saved-story list queries by handing each query and its callback straight to the injected
 * SavedStoryQueryController; there is no queueing or sort defaulting here.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.workers.SavedStoryQueryController;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SavedStoryEndPointImpl implements SavedStoryEndPoint<AbstractDescriptionItem> {

    /**
     * Package-visible and not final, but assigned only by the injected constructor.
     */
    SavedStoryQueryController savedStoryQueryController;

    @Inject
    public SavedStoryEndPointImpl(SavedStoryQueryController savedStoryQueryController) {
        this.savedStoryQueryController = savedStoryQueryController;
    }

//region SavedStoryEndPointImpl endpoint calls
    @Override
    public final void getDescriptions(ListQueryDto query,
                                ListGuiCallback<DescriptionContainer<AbstractDescriptionItem>> guiCallback) {
        // The controller receives the caller's callback directly, and the empty cancel() below
        // does not stop a query already passed on.
        savedStoryQueryController.queryStories(query, guiCallback);
    }
//endregion

    @Override
    public final void cancel() {

    }
}
