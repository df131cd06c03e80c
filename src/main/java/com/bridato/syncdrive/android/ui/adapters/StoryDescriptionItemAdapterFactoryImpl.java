/*
 * Builds the cursor-backed adapters that show story items in a RecyclerView. Ten collaborators
 * arrive once through the injected constructor and are kept in final fields. Each createAdapter
 * call combines them with the caller's paging activity, RecyclerView, query, card orientation and
 * view pool to make a new CursorDescriptionItemAdapter typed to StoryDescriptionItem. The story
 * paging mechanism factory ties each adapter to story-specific paging.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * One shared instance. Because its fields never change after construction, the adapters it builds
 * share only the injected collaborators.
 */
@Singleton
public class StoryDescriptionItemAdapterFactoryImpl
		implements StoryDescriptionItemAdapterFactory {
	private final Context context;
	private final Log log;
	private final ApiConfigManager apiConfigManager;
	private final DeviceProperties deviceProperties;
	private final StoryListPagingMechanismFactory storyListPagingMechanismFactory;
	private final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
	private final Provider<StoryVisitor> storyVisitorProvider;
	private final ResourcesHelper resourcesHelper;
	private final BaseActivityUtils baseActivityUtils;
	private final QueryLogicHelper queryLogicHelper;

	/**
	 * The parameter order must match what the injection adapter passes in get.
	 */
	@Inject
	public StoryDescriptionItemAdapterFactoryImpl(Context context,
												  Log log, ApiConfigManager apiConfigManager,
												  DeviceProperties deviceProperties,
												  StoryListPagingMechanismFactory storyListPagingMechanismFactory,
												  Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
												  Provider<StoryVisitor> storyVisitorProvider,
												  ResourcesHelper resourcesHelper,
												  BaseActivityUtils baseActivityUtils,
												  QueryLogicHelper queryLogicHelper)
	{
		this.context = context;
		this.log = log;
		this.apiConfigManager = apiConfigManager;
		this.deviceProperties = deviceProperties;
		this.storyListPagingMechanismFactory = storyListPagingMechanismFactory;
		this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
		this.storyVisitorProvider = storyVisitorProvider;
		this.resourcesHelper = resourcesHelper;
		this.baseActivityUtils = baseActivityUtils;
		this.queryLogicHelper = queryLogicHelper;
	}

	/**
	 * Declared final so subclasses keep this construction. Each call returns a new adapter.
	 */
	@Override
	public final CursorDescriptionItemAdapter<StoryDescriptionItem> createAdapter(PagingActivity paging,
				RecyclerView recycler, ListQueryDto listQueryDto, boolean disableSort,
				int cardOrientation, RecyclerView.RecycledViewPool viewPool) {
		// Arguments are positional and must follow CursorDescriptionItemAdapter's constructor.
		// Injected collaborators and per-call values are interleaved as that constructor expects,
		// with the card orientation and shared view pool placed last.
		return new CursorDescriptionItemAdapter<>(context, log,
				baseActivityUtils, apiConfigManager, deviceProperties,
				storyListPagingMechanismFactory, thumbnailCacheManagerProvider, null,
				storyVisitorProvider, resourcesHelper, paging, recycler, listQueryDto,
				queryLogicHelper, true, cardOrientation, viewPool);
	}
}
