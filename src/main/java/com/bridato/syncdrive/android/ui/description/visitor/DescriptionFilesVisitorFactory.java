/*
 * Creates DescriptionFilesVisitor objects for a paging screen. Providers for thirteen shared
 * collaborators are injected once and stored unresolved. Each createVisitor call takes one
 * instance from most of those providers and combines them with the per-call activity, group id,
 * adapter and intent builder. The thumbnail cache manager is the one exception: its provider is
 * forwarded unresolved, leaving it to the visitor to fetch an instance when it needs one.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.FileProviderHandler;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;
import javax.inject.Provider;

public class DescriptionFilesVisitorFactory {
	
	/**
	 * Providers are kept instead of instances, so nothing is resolved when the factory is built,
	 * and each visitor gets whatever its provider returns at creation time.
	 */
	private final Provider<Log> logProvider;
	private final Provider<GroupDescriptionItemManager> groupDescriptionItemManagerProvider;
	private final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
	private final Provider<LocalCacheValidatorFactory> localCacheValidatorFactoryProvider;
	private final Provider<ApiConfigManager> apiConfigManagerProvider;
	private final Provider<Converter> converterProvider;
	private final Provider<Resources> resourcesProvider;
	private final Provider<ToastFactory> toastFactoryProvider;
	private final Provider<BaseActivityUtils> baseActivityUtilsProvider;
	private final Provider<DateHelper> dateHelperProvider;
	private final Provider<Appenrich> appenrichProvider;
	private final Provider<PlayableUrlHelper> playableUrlHelperProvider;
	private final Provider<FileProviderHandler> fileProviderHandlerProvider;
	
	/**
	 * Only stores the providers and calls none of them, so building the factory has no side
	 * effects and cannot fail on a collaborator's setup.
	 */
	@Inject
    public DescriptionFilesVisitorFactory(Provider<Log> logProvider, Provider<GroupDescriptionItemManager> groupDescriptionItemManagerProvider,
            Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider, Provider<LocalCacheValidatorFactory> localCacheValidatorFactoryProvider,
            Provider<ApiConfigManager> apiConfigManagerProvider, Provider<Converter> converterProvider, Provider<Resources> resourcesProvider,
            Provider<ToastFactory> toastFactoryProvider, Provider<BaseActivityUtils> baseActivityUtilsProvider, Provider<DateHelper> dateHelperProvider,
            Provider<Appenrich> appenrichProvider, Provider<PlayableUrlHelper> playableUrlHelperProvider, Provider<FileProviderHandler> fileProviderHandlerProvider) {
		
		this.logProvider = logProvider;
		this.groupDescriptionItemManagerProvider = groupDescriptionItemManagerProvider;
		this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
		this.localCacheValidatorFactoryProvider = localCacheValidatorFactoryProvider;
		this.apiConfigManagerProvider = apiConfigManagerProvider;
		this.converterProvider = converterProvider;
		this.resourcesProvider = resourcesProvider;
		this.toastFactoryProvider = toastFactoryProvider;
		this.baseActivityUtilsProvider = baseActivityUtilsProvider;
		this.dateHelperProvider = dateHelperProvider;
		this.appenrichProvider = appenrichProvider;
		this.playableUrlHelperProvider = playableUrlHelperProvider;
		this.fileProviderHandlerProvider = fileProviderHandlerProvider;
	}
	
	/**
	 * Builds a new visitor on every call, with nothing cached between calls; two calls with the
	 * same group id still produce separate visitors. Declared final, so subclasses cannot change
	 * how visitors are assembled.
	 */
	public final DescriptionFilesVisitor createVisitor(PagingActivity pagingActivity,
            int groupId, PagingAdapter<? extends AbstractDescriptionItem> adapter, IntentBuilder builder) {
    	
    	// Arguments follow the visitor constructor's order, with the shared collaborators first
    	// and the per-call arguments last. The third argument is the thumbnail cache manager
    	// provider itself rather than its get result, so no ThumbnailCacheManager is created here.
    	return new DescriptionFilesVisitor(logProvider.get(), 
    			groupDescriptionItemManagerProvider.get(), 
    			thumbnailCacheManagerProvider, 
    			localCacheValidatorFactoryProvider.get(), 
    			apiConfigManagerProvider.get(), 
    			converterProvider.get(), 
    			resourcesProvider.get(), 
    			toastFactoryProvider.get(), 
    			baseActivityUtilsProvider.get(), 
    			dateHelperProvider.get(), 
    			appenrichProvider.get(), 
    			playableUrlHelperProvider.get(), 
    			fileProviderHandlerProvider.get(), 
    			pagingActivity, 
    			groupId, 
    			adapter, 
    			builder);
    }
	
}
