package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

/**
 * Makes the adapter of a share's slides (ShareSlidesViewAdapterFactoryImpl, as the module provides
 * it).
 */
public interface ShareSlidesViewAdapterFactory {

    ShareSlidesViewAdapter createAdapter(PagingActivity pagingActivity, ResourceSummaryGroup[] groups,
            ShareVisitor visitor, String title);
}
