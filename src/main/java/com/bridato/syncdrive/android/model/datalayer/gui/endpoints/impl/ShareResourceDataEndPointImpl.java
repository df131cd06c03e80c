/*
 * Answers shared-resource list queries by handing each query and its callback straight to the
 * injected ShareResourcesQueryController; this class adds no queueing, sorting or cancellation of
 * its own.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.ShareResourceDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.workers.ShareResourcesQueryController;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareResourceDataEndPointImpl
        implements ShareResourceDataEndPoint<ShareResourceDescriptionItem> {

    /**
     * Package-visible and not final, but assigned only by the injected constructor.
     */
    ShareResourcesQueryController shareResourcesQueryController;

    @Inject
    public ShareResourceDataEndPointImpl(ShareResourcesQueryController shareResourcesQueryController) {
        this.shareResourcesQueryController = shareResourcesQueryController;
    }

//region ShareResourceDataEndPoint calls
    @Override
    public final void getDescriptions(ListQueryDto query,
                                ListGuiCallback<DescriptionContainer<ShareResourceDescriptionItem>> guiCallback) {
        // The query and callback are passed through as received; the empty cancel() below does not
        // stop a query already handed to the controller.
        shareResourcesQueryController.queryShareResources(query, guiCallback);
    }
//endregion

    @Override
    public final void cancel() {

    }
}
