/*
 * Creates CursorListPagingMechanism objects for lists of ShareResourceDescriptionItem. The
 * injector builds one instance that holds shared services and endpoint providers. Each
 * createPagingMechanism call combines these with the caller's activity, adapter, query and
 * auto-load flag into a new mechanism. As a result, mechanisms share their collaborators but not
 * their per-list inputs.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * There is one instance per object graph, so every mechanism it creates receives the same log,
 * factories, helpers and runtime state objects.
 */
@Singleton
public class ShareResourceListPagingMechanismFactoryImpl implements ShareResourceListPagingMechanismFactory {
	
	private final Log log;
	
	/**
	 * Endpoints are held as providers and passed on unresolved, which leaves
	 * CursorListPagingMechanism to decide when and how often endpoint objects are obtained.
	 */
	private final Provider<ShareDataEndPointImpl> shareDataEndPointProvider;
	
	private final Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider;

	private final Provider<StoryDataEndPointImpl> storyDataEndPointProvider;
	
	private final Provider<StoryHeroItemsEndPointImpl> storyHeroItemsEndPointProvider;
	

	private final OfflineModeManager offlineModeManager;
	
	private final PageCountHelper pageCountHelper;
	
	private final DialogFactory dialogFactory;
	
	private final ToastFactory toastFactory;
	
	private final WarningFactory warningFactory;
	
	private final BaseActivityUtils activityUtils;
	
	private final ActivityRuntimeState runtimeState;
	
	private final QueryLogicHelper queryLogicHelper;
	
	/**
	 * Stores every argument unchanged and does nothing else. The injector supplies each value, and
	 * none is checked for null here.
	 */
	@Inject
	public ShareResourceListPagingMechanismFactoryImpl(Log log,
			Provider<ShareDataEndPointImpl> shareDataEndPointProvider,
			Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider,
			Provider<StoryDataEndPointImpl> storyDataEndPointProvider,
			Provider<StoryHeroItemsEndPointImpl> storyHeroItemsEndPointProvider,
			OfflineModeManager offlineModeManager,
			PageCountHelper pageCountHelper,
			DialogFactory dialogFactory,
			ToastFactory toastFactory,
			WarningFactory warningFactory,
			BaseActivityUtils activityUtils,
			ActivityRuntimeState runtimeState,
			QueryLogicHelper queryLogicHelper) {
		this.log = log;
		this.offlineModeManager = offlineModeManager;
		this.pageCountHelper = pageCountHelper;
		this.dialogFactory = dialogFactory;
		this.toastFactory = toastFactory;
		this.warningFactory = warningFactory;
		this.activityUtils = activityUtils;
		this.runtimeState = runtimeState;
		this.shareDataEndPointProvider = shareDataEndPointProvider;
		this.shareResourceDataEndPointProvider = shareResourceDataEndPointProvider;
		this.storyDataEndPointProvider = storyDataEndPointProvider;
		this.storyHeroItemsEndPointProvider = storyHeroItemsEndPointProvider;
		this.queryLogicHelper = queryLogicHelper;
	}

	/**
	 * Every call returns a new mechanism. The four endpoint providers are followed by a null
	 * argument, and the final argument is always false, so callers cannot set either of these
	 * through this factory.
	 */
	@Override
	public final CursorListPagingMechanism<ShareResourceDescriptionItem> createPagingMechanism(
	        PagingActivity activity, PagingAdapter<ShareResourceDescriptionItem> adapter, ListQueryDto queryDto,
	        boolean autoLoadMoreItems, boolean isVisible) {
	    // Argument order follows CursorListPagingMechanism's constructor, not this class's fields.
	    // For example, toastFactory and warningFactory come before offlineModeManager and
	    // dialogFactory, and pageCountHelper sits between autoLoadMoreItems and queryLogicHelper.
	    return new CursorListPagingMechanism<ShareResourceDescriptionItem>(log, shareDataEndPointProvider, shareResourceDataEndPointProvider, storyDataEndPointProvider, storyHeroItemsEndPointProvider, null, toastFactory, warningFactory, activityUtils, 
	            runtimeState, offlineModeManager, dialogFactory, activity, adapter, queryDto, autoLoadMoreItems, pageCountHelper, queryLogicHelper, false);
	}
}
