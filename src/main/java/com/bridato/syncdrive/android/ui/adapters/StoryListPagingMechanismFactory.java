/*
 * Narrows the cursor paging factory contract to story items.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface StoryListPagingMechanismFactory
		extends CursorListPagingMechanismFactory<StoryDescriptionItem> {
	/**
	 * Restates the inherited method with StoryDescriptionItem fixed, so callers get a story-typed
	 * paging mechanism for the given adapter, query and loading flags.
	 */
	@Override
	 CursorListPagingMechanism<StoryDescriptionItem> createPagingMechanism(PagingActivity paging, PagingAdapter<StoryDescriptionItem> adapter, ListQueryDto queryDto, boolean isLoadingPossible, boolean isSimpleQuery);
}
