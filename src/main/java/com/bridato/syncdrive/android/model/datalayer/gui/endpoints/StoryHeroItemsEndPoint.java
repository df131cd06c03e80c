/*
 * Has the same shape as StoryDataEndPoint: one paged list lookup over
 * AbstractCursorDescriptionItem subtypes, plus EndPoint's cancel. Neither interface extends the
 * other, so code typed to one cannot accept the other.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface StoryHeroItemsEndPoint<T extends AbstractCursorDescriptionItem> extends EndPoint<T> {
    void getDescriptions(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
}
