/*
 * Declares a list-only endpoint whose items are bounded by AbstractCursorDescriptionItem. That
 * type must be a subtype of AbstractDescriptionItem for EndPoint's bound to hold, and results
 * arrive through the list callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface StoryDataEndPoint<T extends AbstractCursorDescriptionItem> extends
        EndPoint<T> {

    void getDescriptions(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
}
