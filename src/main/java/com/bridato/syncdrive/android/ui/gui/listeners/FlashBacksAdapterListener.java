/*
 * Paging and click callbacks: an implementer answers hasMoreItems, loads more on
 * onLoadMoreRequested, and receives each click's position, view and both description objects.
 */
package com.bridato.syncdrive.android.ui.gui.listeners;

import android.view.View;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;

public interface FlashBacksAdapterListener {
    void onLoadMoreRequested();
    void onFlashBackItemClick(final int position, final View view, final DescriptionItem pDesItem,StoryItemDescription storyItemDescription);
    boolean hasMoreItems();
}
