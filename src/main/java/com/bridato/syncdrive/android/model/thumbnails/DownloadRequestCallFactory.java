/*
 * Builds DownloadRequestCall instances: each create call pulls a value from every Provider for the
 * injected services and passes the per-request arguments through unchanged, with maxThreashold
 * becoming the call's maxConcurrent. DownloadRequestCall.startTasks uses this factory to submit
 * follow-up calls that share the same counter, set, lists, cache and executor.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Provider;

public final class DownloadRequestCallFactory {

	private final Provider<PlaylistManager> playlistManagerProvider;
	private final Provider<RemoteDescriptionFactory> remoteDescriptionFactoryProvider;
	private final Provider<NetworkImageResourceLoaderFactory> imageLoaderFactoryProvider;
	private final Provider<ThumbnailRetryHash> retryHashProvider;
	private final Provider<ThumbnailUtil> thumbnailUtilProvider;
	private final Provider<ApiConfigManager> apiConfigManagerProvider;
	private final Provider<ThumbnailCacheManager.Downloaders> downloadersProvider;
	/**
	 * Held as a Provider so the factory can hand itself to the calls it builds; it is resolved
	 * only when create runs, not at construction.
	 */
	private final Provider<DownloadRequestCallFactory> callFactoryProvider;
	private final Provider<Log> logProvider;

	@Inject
	public DownloadRequestCallFactory(
			final Provider<PlaylistManager> playlistManagerProvider,
			final Provider<RemoteDescriptionFactory> remoteDescriptionFactoryProvider,
			final Provider<NetworkImageResourceLoaderFactory> imageLoaderFactoryProvider,
			final Provider<ThumbnailRetryHash> retryHashProvider,
			final Provider<ThumbnailUtil> thumbnailUtilProvider,
			final Provider<ApiConfigManager> apiConfigManagerProvider,
			final Provider<ThumbnailCacheManager.Downloaders> downloadersProvider,
			final Provider<DownloadRequestCallFactory> callFactoryProvider,
			final Provider<Log> logProvider) {
		this.playlistManagerProvider = playlistManagerProvider;
		this.remoteDescriptionFactoryProvider = remoteDescriptionFactoryProvider;
		this.imageLoaderFactoryProvider = imageLoaderFactoryProvider;
		this.retryHashProvider = retryHashProvider;
		this.thumbnailUtilProvider = thumbnailUtilProvider;
		this.apiConfigManagerProvider = apiConfigManagerProvider;
		this.downloadersProvider = downloadersProvider;
		this.callFactoryProvider = callFactoryProvider;
		this.logProvider = logProvider;
	}

	public final DownloadRequestCall create(
			final ThumbnailDownloadManager.ThumbnailDownloadParams params,
			final AtomicInteger runningCount,
			final Set<ThumbnailDownloadManager.ThumbnailDownloadParams> runningParams,
			final int maxThreashold,
			final ThumbnailDownloadManager.Velocity velocity,
			final ArrayList<ThumbnailDownloadManager.TaskAndParamWrapper> runningTasks,
			final ArrayList<ThumbnailDownloadManager.ThumbnailDownloadParams> pendingParams,
			final BitmapCache bitmapCache,
			final ExecutorService executor,
			final BitmapRecyclar bitmapRecyclar) {
		// Providers are queried on every create, so whether calls share service instances depends
		// on each binding's scope.
		return new DownloadRequestCall(
				playlistManagerProvider.get(),
				remoteDescriptionFactoryProvider.get(),
				imageLoaderFactoryProvider.get(),
				retryHashProvider.get(),
				thumbnailUtilProvider.get(),
				apiConfigManagerProvider.get(),
				downloadersProvider.get(),
				callFactoryProvider.get(),
				logProvider.get(),
				params,
				runningCount,
				runningParams,
				maxThreashold,
				velocity,
				runningTasks,
				pendingParams,
				bitmapCache,
				executor,
				bitmapRecyclar);
	}
}
