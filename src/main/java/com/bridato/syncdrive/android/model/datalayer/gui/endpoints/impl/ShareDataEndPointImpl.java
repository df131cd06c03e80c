/*
 * Answers share list queries by handing each query and its callback straight to the injected
 * ShareQueryController, with no queueing or sort defaulting.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.ShareDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.workers.ShareQueryController;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareDataEndPointImpl
        implements ShareDataEndPoint<ShareDescriptionItem> {

    /**
     * Package-visible and not final, but assigned only by the injected constructor.
     */
    ShareQueryController shareQueryController;

    @Inject
    public ShareDataEndPointImpl(ShareQueryController shareQueryController) {
        this.shareQueryController = shareQueryController;
    }

//region ShareDataEndPoint calls
    @Override
    public final void getDescriptions(ListQueryDto query,
                                ListGuiCallback<DescriptionContainer<ShareDescriptionItem>> guiCallback) {
        // The caller's callback goes to the controller untouched; the empty cancel() below does
        // not stop a query already passed on.
        shareQueryController.queryShares(query, guiCallback);
    }
//endregion

    @Override
    public final void cancel() {

    }
}
