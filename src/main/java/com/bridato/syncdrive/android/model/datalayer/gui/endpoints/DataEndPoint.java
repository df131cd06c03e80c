/*
 * Declares the two read operations that data endpoints share over items of type T. One is a paged
 * list lookup answered through a list callback as a container of T. The other is a single-item
 * detail lookup answered through a plain callback. Both return void, so results arrive only
 * through the callbacks.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface DataEndPoint<T extends AbstractDescriptionItem> extends EndPoint<T> {

    /**
     * A page of items for the query; the result goes to the callback.
     */
    void getDescriptions(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);

    /**
     * The details of one item.
     */
    void getDetailedInformation(ItemQueryDto query, GuiCallback<DetailDescriptionItem> callback);
}
