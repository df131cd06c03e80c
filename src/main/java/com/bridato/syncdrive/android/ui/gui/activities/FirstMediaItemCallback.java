package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.MediaDescriptionItem;
import com.minonia.android.util.Log;

/**
 * Takes only the first media item of a list result and shows it in the activity.
 */
class FirstMediaItemCallback extends AbstractListGuiCallback {
    final GalleryViewActivity activity;

    FirstMediaItemCallback(GalleryViewActivity activity, Log log) {
        super(log);
        this.activity = activity;
    }

    @Override
    public final void onResult(Object result) {
        // The cast fails with ClassCastException unless result is a DescriptionContainer whose
        // first element is a MediaDescriptionItem.
        DescriptionContainer items = (DescriptionContainer) result;
        // A null or empty result shows nothing.
        if (items != null && !items.getResultList().isEmpty()) {
            this.activity.setImageHelper((MediaDescriptionItem) items.getResultList().get(0));
        }
    }

    @Override
    public final void onError(Exception ex) {
        this.activity.mLog.verboseFormat("Error", ex.getMessage());
        this.activity.runOnUiThread(this.activity.hideProgressRunnable);
        super.onError(ex);
    }
}
