/*
 * Fixes the cursor paging factory's item type to shares, so callers get a mechanism typed for
 * ShareDescriptionItem without casts.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

/**
 * Makes the paging mechanism of a list of shares (ShareListPagingMechanismFactoryImpl, as the
 * module provides it).
 */
public interface ShareListPagingMechanismFactory
        extends CursorListPagingMechanismFactory<ShareDescriptionItem> {

    /**
     * Overriding only narrows the type. The last two flags take the base method's loading and
     * simple-query positions under other names, and callers fill them by position.
     */
    @Override
    CursorListPagingMechanism<ShareDescriptionItem> createPagingMechanism(PagingActivity activity,
            PagingAdapter<ShareDescriptionItem> adapter, ListQueryDto queryDto, boolean isMultiSelectable,
            boolean ignoredFlag);
}
