package com.bridato.syncdrive.android.ui.cast.interfaces;

import android.app.Activity;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.List;

/**
 * The slide casting data load listener delegate used to notify that the slide casting loading process is done as well
 * as when a dialog shall show that slide casting data is been loaded.
 */
public interface SlideCastingDataLoadListener {
    /**
     * Called when the data are loaded. Use this method to know when the slide casting preparation is done and to
     * create and show the cast UI.
     *
     * @param items                   List of {@link DescriptionItem}s which are prepared for slide casting.
     * @param currentSelectedActivity Currently selected activity.
     */
    void slideCastingDataItemsLoaded(final List<DescriptionItem> items, final Activity currentSelectedActivity);

    /**
     * Use this method to implement the code which creates a dialog and shows it to the user.
     */
    void createDialogWhileSlideDataIsPrepared();
}
