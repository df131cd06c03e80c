/*
 * Declares how SlidesViewAdapter instances are built from the activity, the listener, the
 * RecyclerView, the query and a cache flag. The dependencies are supplied by whatever implements
 * the factory.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface SlidesViewAdapterFactory {

    <T extends AbstractDescriptionItem>SlidesViewAdapter<T> create(PagingActivity activity, SlidesViewAdapter.SlidesViewAdapterListener<T> listener, RecyclerView recyclerView,
                                        ListQueryDto query, boolean useCache);

}
