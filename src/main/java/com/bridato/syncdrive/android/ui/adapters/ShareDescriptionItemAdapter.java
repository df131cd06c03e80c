/*
 * Defines the share-list flavour of the cursor-backed description item adapter. It adds no
 * behaviour of its own: it fixes the item type to ShareDescriptionItem and forwards every
 * collaborator to CursorDescriptionItemAdapter. Under @AutoFactory, the @Provided parameters are
 * filled from injection and the remaining six are supplied on each call.
 * ShareDescriptionItemAdapterFactory keeps the same split: it resolves its injected providers at
 * each createAdapter call and passes the caller's values through unchanged.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.minonia.android.util.Log;

import javax.inject.Provider;

/**
 * Adapter class for rendering share list items.
 */
@AutoFactory
public class ShareDescriptionItemAdapter extends CursorDescriptionItemAdapter<ShareDescriptionItem> {
    /**
     * Takes the injected collaborators first and the per-list values last: activity, recycler
     * view, query, selectability, version and shared view pool. The thumbnail cache and the two
     * visitors arrive as Providers rather than instances, so the superclass receives them
     * unresolved.
     */
    public ShareDescriptionItemAdapter(@Provided final Context context,
                                @Provided final Log log,
                                @Provided final BaseActivityUtils baseActivityUtils,
                                @Provided final ApiConfigManager apiConfigManager,
                                @Provided final DeviceProperties deviceProperties,
                                @Provided final ShareListPagingMechanismFactory pagingCtor,
                                @Provided final Provider<ThumbnailCacheManager> thumbnailCacheManager,
                                @Provided final Provider<ShareVisitor> shareVisitorProvider,
                                @Provided final Provider<StoryVisitor> storyVisitorProvider,
                                @Provided final ResourcesHelper resourcesHelper,
                                @Provided final QueryLogicHelper queryLogicHelper,
                                final PagingActivity pagingActivity,
                                final RecyclerView recyclerView,
                                final ListQueryDto queryDto,
                                final boolean selectable,
                                final int version,
                                final RecyclerView.RecycledViewPool recycledViewPool) {
        // The superclass expects a different parameter order from this constructor:
        // queryLogicHelper goes after queryDto, not before pagingActivity. Any change to the
        // parameters above must keep this call in the superclass's order.
        super(context,
                log,
                baseActivityUtils,
                apiConfigManager,
                deviceProperties,
                pagingCtor,
                thumbnailCacheManager,
                shareVisitorProvider,
                storyVisitorProvider,
                resourcesHelper,
                pagingActivity,
                recyclerView,
                queryDto,
                queryLogicHelper,
                selectable,
                version,
                recycledViewPool);
    }
}
