/*
 * Declares how story lists get their cursor-backed adapter.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface StoryDescriptionItemAdapterFactory
		extends CursorDescriptionItemAdapterFactory<StoryDescriptionItem> {

	/**
	 * Also takes a card orientation and a RecycledViewPool; sharing one pool lets several
	 * RecyclerViews reuse each other's item views.
	 */
	CursorDescriptionItemAdapter<StoryDescriptionItem> createAdapter(PagingActivity paging,
																	 RecyclerView recycler, ListQueryDto listQueryDto,
																	 boolean disableSort, int cardOrientation, RecyclerView.RecycledViewPool viewPool);

}
