package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

/**
 * Makes the paging mechanism of the resources of one share (ShareResourceListPagingMechanismFactoryImpl,
 * as the module provides it).
 */
public interface ShareResourceListPagingMechanismFactory {

    CursorListPagingMechanism<ShareResourceDescriptionItem> createPagingMechanism(PagingActivity activity,
            PagingAdapter<ShareResourceDescriptionItem> adapter, ListQueryDto queryDto, boolean autoLoadMoreItems,
            boolean isVisible);
}
