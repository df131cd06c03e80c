/*
 * Declares a story endpoint that offers only the paged list lookup over items bounded by
 * AbstractDescriptionItem, plus the cancel inherited from EndPoint, with no detail lookup.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface SavedStoryEndPoint<T extends AbstractDescriptionItem> extends EndPoint<T> {

    void getDescriptions(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
}
