/*
 * Contract for listing shares: its one query method delivers the result through a callback as a
 * container of T, rather than returning it, with T bound to cursor-based description items.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

/**
 * Lists shares from the share cache; T is cursor-based.
 */
public interface ShareDataEndPoint<T extends AbstractCursorDescriptionItem> extends EndPoint<T> {

    void getDescriptions(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
}
