/*
 * Builds DescriptionItemAdapter instances for paged lists, combining app-wide dependencies held as
 * Providers with per-list arguments from the caller. Dagger supplies the thirteen Providers
 * through the constructor. Each createAdapter call then resolves ten of them into objects. It
 * passes the thumbnail cache manager and both visitor Providers through unresolved, so the adapter
 * decides when to obtain those. Because resolution happens per call, whether two adapters share an
 * instance depends on how each type is bound in the graph.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class DescriptionItemAdapterFactory {

    /**
     * Providers are stored rather than instances, so no dependency is resolved until an adapter is
     * requested.
     */
    private final Provider<Context> context;
    private final Provider<Log> log;
    private final Provider<ApiConfigManager> apiConfigManager;
    private final Provider<DeviceProperties> deviceProperties;
    private final Provider<DynamicListsPagingMechanismFactory> dynamicListsPagingMechanismFactory;
    private final Provider<RamDescriptionContainerHandler> ramDescriptionContainerHandler;
    private final Provider<ThumbnailCacheManager> thumbnailCacheManager;
    private final Provider<DescriptionVisitor> descriptionVisitor;
    private final Provider<DescriptionGridVisitor> descriptionGridVisitor;
    private final Provider<ResourcesHelper> resourcesHelper;
    private final Provider<BaseActivityUtils> baseActivityUtils;
    private final Provider<DescriptionItemHelper> descriptionItemHelper;
    private final Provider<FontUtil> fontUtil;

    /**
     * The generated inject adapter calls this with arguments in exactly this order. The
     * configManager parameter is stored in the apiConfigManager field.
     */
    @Inject
    public DescriptionItemAdapterFactory(Provider<Context> context,
                                         Provider<Log> log,
                                         Provider<ApiConfigManager> configManager,
                                         Provider<DeviceProperties> deviceProperties,
                                         Provider<DynamicListsPagingMechanismFactory> dynamicListsPagingMechanismFactory,
                                         Provider<RamDescriptionContainerHandler> ramDescriptionContainerHandler,
                                         Provider<ThumbnailCacheManager> thumbnailCacheManager,
                                         Provider<DescriptionVisitor> descriptionVisitor,
                                         Provider<DescriptionGridVisitor> descriptionGridVisitor,
                                         Provider<ResourcesHelper> resourcesHelper,
                                         Provider<BaseActivityUtils> baseActivityUtils,
                                         Provider<DescriptionItemHelper> descriptionItemHelper,
                                         Provider<FontUtil> fontUtil) {
        this.context = context;
        this.log = log;
        apiConfigManager = configManager;
        this.deviceProperties = deviceProperties;
        this.dynamicListsPagingMechanismFactory = dynamicListsPagingMechanismFactory;
        this.ramDescriptionContainerHandler = ramDescriptionContainerHandler;
        this.thumbnailCacheManager = thumbnailCacheManager;
        this.descriptionVisitor = descriptionVisitor;
        this.descriptionGridVisitor = descriptionGridVisitor;
        this.resourcesHelper = resourcesHelper;
        this.baseActivityUtils = baseActivityUtils;
        this.descriptionItemHelper = descriptionItemHelper;
        this.fontUtil = fontUtil;
    }

    /**
     * Every call resolves the stored Providers again, so adapters built at different times get
     * whatever the graph returns at that moment. The six caller arguments follow the injected
     * values unchanged: the activity, the RecyclerView, the list query, the checkEnabled flag, the
     * item layout code and the grid flag.
     */
    public final DescriptionItemAdapter createAdapter(PagingActivity pagingActivity,
                                                RecyclerView recyclerView,
                                                ListQueryDto queryDto,
                                                boolean checkEnabled,
                                                int codeRecyclerViewItemLayout,
                                                boolean isGridItem) {
        // dynamicListsPagingMechanismFactory.get() gives the adapter a factory, not a paging
        // mechanism, so the adapter builds its own mechanism from it. The thumbnail cache manager
        // and the two visitors go in as Providers, unlike the other injected values.
        return new DescriptionItemAdapter(context.get(),
                log.get(),
                apiConfigManager.get(),
                deviceProperties.get(),
                dynamicListsPagingMechanismFactory.get(),
                ramDescriptionContainerHandler.get(),
                thumbnailCacheManager,
                descriptionVisitor,
                descriptionGridVisitor,
                resourcesHelper.get(),
                baseActivityUtils.get(),
                descriptionItemHelper.get(),
                fontUtil.get(),
                pagingActivity,
                recyclerView,
                queryDto,
                checkEnabled,
                codeRecyclerViewItemLayout,
                isGridItem);
    }
}
