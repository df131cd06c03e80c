/*
 * Declares the callbacks for a paged list adapter: finding an item's index, supplying page tokens
 * for a direction, taking a loaded page or a load error, and being told that its data changed.
 */
package com.bridato.syncdrive.android.model.adapters.paging;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;

public interface PagingAdapter<T extends AbstractDescriptionItem> {
    public int indexOfItem(T item);
    public String[] getPageTokens(int pageDirection);
    public void onPageLoaded(boolean resetAdapter, int pageDirection, DescriptionContainer<T> loadedDataContainer,
            boolean isLastPage);
    public void onDataChanged();
    public void onLoadError(Exception error, boolean endOfList);
}
