/*
 * Creates ShareDescriptionItemAdapter instances by pairing injected dependencies with per-list
 * arguments from the caller. The constructor only stores eleven Providers, and nothing is resolved
 * until createAdapter runs. At that point eight of them are asked for an instance and three are
 * forwarded as Providers, because the adapter's constructor takes them in that form. The Providers
 * themselves come from ShareDescriptionItemAdapterFactory$$InjectAdapter.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class ShareDescriptionItemAdapterFactory {

	/**
	 * All fields are Providers, so building the factory builds none of the dependencies. Each
	 * createAdapter call asks them again, and whether that yields a fresh or a shared object
	 * depends on how each type is bound.
	 */
	private final Provider<Context> context;

	private final Provider<Log> log;
	
	private final Provider<BaseActivityUtils> baseActivityUtils;

	private final Provider<ApiConfigManager> apiConfigManager;

	private final Provider<DeviceProperties> deviceProperties;

	private final Provider<ShareListPagingMechanismFactory> shareListPagingMechanismFactory;

	private final Provider<ThumbnailCacheManager> thumbnailCacheManager;

	private final Provider<ShareVisitor> shareVisitor;

	private final Provider<StoryVisitor> storyVisitor;

	private final Provider<ResourcesHelper> resourcesHelper;

	private final Provider<QueryLogicHelper> queryLogicHelper;

	@Inject
	public ShareDescriptionItemAdapterFactory(final Provider<Context> context,
											  final Provider<Log> log,
											  final Provider<BaseActivityUtils> baseActivityUtils,
											  final Provider<ApiConfigManager> apiConfigManager,
											  final Provider<DeviceProperties> deviceProperties,
											  final Provider<ShareListPagingMechanismFactory> shareListPagingMechanismFactory,
											  final Provider<ThumbnailCacheManager> thumbnailCacheManager,
											  final Provider<ShareVisitor> shareVisitor,
											  final Provider<StoryVisitor> storyVisitor,
											  final Provider<ResourcesHelper> resourcesHelper,
											  final Provider<QueryLogicHelper> queryLogicHelper) {
		this.context = context;
		this.log = log;
		this.baseActivityUtils = baseActivityUtils;
		this.apiConfigManager = apiConfigManager;
		this.deviceProperties = deviceProperties;
		this.shareListPagingMechanismFactory = shareListPagingMechanismFactory;
		this.thumbnailCacheManager = thumbnailCacheManager;
		this.shareVisitor = shareVisitor;
		this.storyVisitor = storyVisitor;
		this.resourcesHelper = resourcesHelper;
		this.queryLogicHelper = queryLogicHelper;
	}

	public final ShareDescriptionItemAdapter createAdapter(final PagingActivity pagingActivity,
														   final RecyclerView recyclerView,
														   final ListQueryDto queryDto,
														   final boolean selectable,
														   final int version,
														   final RecyclerView.RecycledViewPool recycledViewPool) {
		// The thumbnail cache and the two visitor providers are passed without get() because the
		// adapter constructor takes Providers for them. The other eight injected values are
		// resolved here, in the adapter's own parameter order.
		return new ShareDescriptionItemAdapter(context.get(),
				log.get(),
				baseActivityUtils.get(),
				apiConfigManager.get(),
				deviceProperties.get(),
				shareListPagingMechanismFactory.get(),
				thumbnailCacheManager,
				shareVisitor,
				storyVisitor,
				resourcesHelper.get(),
				queryLogicHelper.get(),
				pagingActivity,
				recyclerView,
				queryDto,
				selectable,
				version,
				recycledViewPool);
	}
}
