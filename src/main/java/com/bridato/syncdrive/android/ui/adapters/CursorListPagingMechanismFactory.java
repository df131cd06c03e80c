package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

/**
 * Makes the paging mechanism a CursorDescriptionItemAdapter pages its items with (the share and
 * story factories narrow it to their item type).
 */
public interface CursorListPagingMechanismFactory<T extends AbstractCursorDescriptionItem> {

    CursorListPagingMechanism<T> createPagingMechanism(PagingActivity paging, PagingAdapter<T> adapter,
            ListQueryDto queryDto, boolean isLoadingPossible, boolean isSimpleQuery);
}
