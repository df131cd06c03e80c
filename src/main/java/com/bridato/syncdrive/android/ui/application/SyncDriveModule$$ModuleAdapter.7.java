package com.bridato.syncdrive.android.ui.application;

import android.content.Context;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.thumbnails.DownloaderImpl;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.FilePathHashtableHandler;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFilterFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ThreadFactory;

import javax.inject.Provider;

// Dagger module adapter exposing the provider bindings of SyncDriveModule.
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter<SyncDriveModule> {

	/**
	 * Empty, so this adapter brings in no bindings from other modules.
	 */
	private static final Class<?>[] includedModules = new Class[0];
	private static final Class<?>[] includedModuleTypes = new Class[0];

	/**
	 * Adapter for provideIntentActivityManager. The second super argument is true, so the binding
	 * is a singleton. The module method runs once per graph and every injection of
	 * IntentActivityManager then shares that instance.
	 */
	public static final class ProvideIntentActivityManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager>
			implements Provider<com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl> intentActivityManagerImplBinding;

		public ProvideIntentActivityManagerProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideIntentActivityManager");
			this.module = module;
			// Not a library binding, so full-graph analysis reports it if nothing in the graph
			// uses it.
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			// attach has to run before get. Until then this field is null and get would throw a
			// NullPointerException. SyncDriveModule.class names the requester in linker error
			// messages, and the class loader is used to load the class named by the key.
			intentActivityManagerImplBinding = (Binding<com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			// The injectMembers set is left untouched because the provider method takes no
			// member-injected values, only the one provided argument.
			get.add(intentActivityManagerImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager get() {
			return module.provideIntentActivityManager(intentActivityManagerImplBinding.get());
		}
	}

	/**
	 * Adapter for the sync-qualified RemoteFolderManager. The singleton flag is false, so every
	 * get() calls the module method again and returns whatever it builds. It shares the method
	 * name provideRemoteFolderManager with the non-sync adapter. The overload is picked by the
	 * argument type, RemoteFolderManagerSyncImpl.
	 */
	public static final class ProvideRemoteFolderManagerProvidesAdapter2
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerSyncImpl> remoteFolderManagerSyncImplBinding;

		public ProvideRemoteFolderManagerProvidesAdapter2(SyncDriveModule module) {
			// The Named qualifier is part of the key. That is the only thing keeping this binding
			// apart from the non-sync RemoteFolderManager binding, which has the same type.
			super("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFolderManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteFolderManagerSyncImplBinding = (Binding<com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerSyncImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerSyncImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteFolderManagerSyncImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager get() {
			return module.provideRemoteFolderManager(remoteFolderManagerSyncImplBinding.get());
		}
	}

	/**
	 * Adapter for the non-sync RemoteFolderManager, backed by RemoteFolderManagerImpl. It is not a
	 * singleton, so each injection calls the module method again.
	 */
	public static final class ProvideRemoteFolderManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl> remoteFolderManagerImplBinding;

		public ProvideRemoteFolderManagerProvidesAdapter(SyncDriveModule module) {
			super("@javax.inject.Named(value=non-sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFolderManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteFolderManagerImplBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteFolderManagerImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager get() {
			return module.provideRemoteFolderManager(remoteFolderManagerImplBinding.get());
		}
	}

	/**
	 * Adapter for PlaylistDefinitionManager, a singleton backed by PlaylistDefinitionManagerImpl.
	 */
	public static final class ProvidePlaylistDefinitionManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistDefinitionManagerImpl> playlistDefinitionManagerImplBinding;

		public ProvidePlaylistDefinitionManagerProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePlaylistDefinitionManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			playlistDefinitionManagerImplBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistDefinitionManagerImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistDefinitionManagerImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(playlistDefinitionManagerImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager get() {
			return module.providePlaylistDefinitionManager(playlistDefinitionManagerImplBinding.get());
		}
	}

	/**
	 * Adapter for providesLocalMediaScanner, a singleton with seventeen dependencies. Adding a
	 * parameter to the module method needs a field, a requestBinding call in attach, an entry in
	 * getDependencies and an argument in get, all using the same key.
	 */
	public static final class ProvidesLocalMediaScannerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner>
			implements Provider<com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner> {
		private final SyncDriveModule module;

		private Binding<android.content.Context> contextBinding;
		private Binding<com.bridato.syncdrive.android.model.configuration.ApiConfigManager> apiConfigManagerBinding;
		private Binding<com.bridato.syncdrive.android.model.util.FilePathHashtableHandler> filePathHashtableHandlerBinding;
		private Binding<com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper> excludePathsHelperBinding;
		private Binding<com.bridato.syncdrive.android.model.thumbnails.LocalFileCache> localFileCacheBinding;
		private Binding<com.bridato.syncdrive.android.model.configuration.Storage> storageBinding;
		private Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory> localDescriptionFactoryBinding;
		private Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper> localDescriptionHelperBinding;
		private Binding<com.minonia.android.util.Log> logBinding;
		private Binding<com.bridato.syncdrive.android.model.util.TypeRecognizationUtils> typeRecognizationUtilsBinding;
		private Binding<com.bridato.syncdrive.android.model.util.PreferenceManager> preferenceManagerBinding;
		private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.transport.UploadQueue>> uploadQueueProviderBinding;
		private Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler> localDocumentsHandlerBinding;
		private Binding<com.bridato.syncdrive.android.model.permission.PermissionManager> permissionManagerBinding;
		private Binding<com.minonia.mockable.android.content.IntentFilterFactory> intentFilterFactoryBinding;
		private Binding<com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper> syncConfigurationPrefHelperBinding;
		private Binding<java.util.concurrent.ThreadFactory> threadFactoryBinding;

		public ProvidesLocalMediaScannerProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesLocalMediaScanner");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			contextBinding = (Binding<Context>) linker.requestBinding(
					"android.content.Context",
					SyncDriveModule.class, getClass().getClassLoader());
			apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.configuration.ApiConfigManager",
					SyncDriveModule.class, getClass().getClassLoader());
			filePathHashtableHandlerBinding = (Binding<FilePathHashtableHandler>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.FilePathHashtableHandler",
					SyncDriveModule.class, getClass().getClassLoader());
			excludePathsHelperBinding = (Binding<ExcludePathsHelper>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper",
					SyncDriveModule.class, getClass().getClassLoader());
			localFileCacheBinding = (Binding<LocalFileCache>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.thumbnails.LocalFileCache",
					SyncDriveModule.class, getClass().getClassLoader());
			storageBinding = (Binding<Storage>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.configuration.Storage",
					SyncDriveModule.class, getClass().getClassLoader());
			localDescriptionFactoryBinding = (Binding<LocalDescriptionFactory>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory",
					SyncDriveModule.class, getClass().getClassLoader());
			localDescriptionHelperBinding = (Binding<LocalDescriptionHelper>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper",
					SyncDriveModule.class, getClass().getClassLoader());
			logBinding = (Binding<Log>) linker.requestBinding(
					"com.minonia.android.util.Log",
					SyncDriveModule.class, getClass().getClassLoader());
			typeRecognizationUtilsBinding = (Binding<TypeRecognizationUtils>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.TypeRecognizationUtils",
					SyncDriveModule.class, getClass().getClassLoader());
			preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.PreferenceManager",
					SyncDriveModule.class, getClass().getClassLoader());
			// The key names a Provider, so the scanner receives a Provider and not an UploadQueue.
			// The queue is obtained only when that Provider's get() is called, not while the
			// scanner is being built.
			uploadQueueProviderBinding = (Binding<javax.inject.Provider<UploadQueue>>) linker.requestBinding(
					"javax.inject.Provider<com.bridato.syncdrive.android.model.transport.UploadQueue>",
					SyncDriveModule.class, getClass().getClassLoader());
			localDocumentsHandlerBinding = (Binding<LocalDocumentsHandler>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler",
					SyncDriveModule.class, getClass().getClassLoader());
			permissionManagerBinding = (Binding<PermissionManager>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.permission.PermissionManager",
					SyncDriveModule.class, getClass().getClassLoader());
			intentFilterFactoryBinding = (Binding<IntentFilterFactory>) linker.requestBinding(
					"com.minonia.mockable.android.content.IntentFilterFactory",
					SyncDriveModule.class, getClass().getClassLoader());
			syncConfigurationPrefHelperBinding = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper",
					SyncDriveModule.class, getClass().getClassLoader());
			// The two literals are joined at compile time into one key, identical to writing
			// "java.util.concurrent.ThreadFactory" in one piece.
			threadFactoryBinding = (Binding<ThreadFactory>) linker.requestBinding(
					("java.util.concurrent" + ".ThreadFactory"),
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(contextBinding);
			get.add(apiConfigManagerBinding);
			get.add(filePathHashtableHandlerBinding);
			get.add(excludePathsHelperBinding);
			get.add(localFileCacheBinding);
			get.add(storageBinding);
			get.add(localDescriptionFactoryBinding);
			get.add(localDescriptionHelperBinding);
			get.add(logBinding);
			get.add(typeRecognizationUtilsBinding);
			get.add(preferenceManagerBinding);
			get.add(uploadQueueProviderBinding);
			get.add(localDocumentsHandlerBinding);
			get.add(permissionManagerBinding);
			get.add(intentFilterFactoryBinding);
			get.add(syncConfigurationPrefHelperBinding);
			get.add(threadFactoryBinding);
		}

		@Override
		public LocalMediaScanner get() {
			// Arguments must follow the parameter order of providesLocalMediaScanner. The field
			// order and the order used in attach and getDependencies are free, but this call is
			// not.
			return module.providesLocalMediaScanner(contextBinding.get(), apiConfigManagerBinding.get(),
					filePathHashtableHandlerBinding.get(), excludePathsHelperBinding.get(),
					localFileCacheBinding.get(), storageBinding.get(), localDescriptionFactoryBinding.get(),
					localDescriptionHelperBinding.get(), logBinding.get(), typeRecognizationUtilsBinding.get(),
					preferenceManagerBinding.get(), uploadQueueProviderBinding.get(),
					localDocumentsHandlerBinding.get(), permissionManagerBinding.get(),
					intentFilterFactoryBinding.get(), syncConfigurationPrefHelperBinding.get(),
					threadFactoryBinding.get());
		}
	}

	/**
	 * Adapter for the upload listener. The LocalMediaScanner binding is a singleton, so the
	 * listener is built from the same scanner instance every other injection receives.
	 */
	public static final class ProvideMediaUploadListenerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.transport.UploadQueue.OnMediaUploadListener>
			implements Provider<com.bridato.syncdrive.android.model.transport.UploadQueue.OnMediaUploadListener> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner> localMediaScannerBinding;

		public ProvideMediaUploadListenerProvidesAdapter(SyncDriveModule module) {
			// Nested types appear in keys under their binary name, with '$' rather than the '.'
			// used in source. The ThreadFactory-free keys elsewhere follow the same rule.
			super("com.bridato.syncdrive.android.model.transport.UploadQueue$OnMediaUploadListener",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMediaUploadListener");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			localMediaScannerBinding = (Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(localMediaScannerBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.transport.UploadQueue.OnMediaUploadListener get() {
			return module.provideMediaUploadListener(localMediaScannerBinding.get());
		}
	}

	/**
	 * Adapter for RemoteDataEndPoint. It is not a singleton, so each injection calls
	 * provideRemoteDataEndPoint again with the current RemoteDataEndPointImpl binding.
	 */
	public static final class ProvideRemoteDataEndPointProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.RemoteDataEndPointImpl> remoteDataEndPointImplBinding;

		public ProvideRemoteDataEndPointProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteDataEndPoint");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteDataEndPointImplBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.RemoteDataEndPointImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.RemoteDataEndPointImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteDataEndPointImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint get() {
			return module.provideRemoteDataEndPoint(remoteDataEndPointImplBinding.get());
		}
	}

	/**
	 * Adapter for the thumbnail Downloader, a singleton backed by DownloaderImpl.
	 */
	public static final class ProvideDownloaderProvidesAdapter extends
			ProvidesBinding<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloader> implements
			Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloader> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.thumbnails.DownloaderImpl> downloaderImplBinding;

		public ProvideDownloaderProvidesAdapter(SyncDriveModule module) {
			// As with the upload listener key, the nested Downloader type is written with '$'.
			// Writing it with '.' would name a binding that does not exist.
			super(
					"com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloader",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDownloader");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			downloaderImplBinding = (Binding<DownloaderImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.thumbnails.DownloaderImpl", SyncDriveModule.class,
					getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(downloaderImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloader get() {
			return module.provideDownloader(downloaderImplBinding.get());
		}
	}

	/**
	 * Adapter for PlaylistManager, a singleton backed by PlaylistManagerImpl.
	 */
	public static final class ProvidePlaylistManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistManagerImpl> playlistManagerImplBinding;

		public ProvidePlaylistManagerProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePlaylistManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			playlistManagerImplBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistManagerImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistManagerImpl",
					SyncDriveModule.class, getClass().getClassLoader());

		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(playlistManagerImplBinding);

		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager get() {
			return module.providePlaylistManager(playlistManagerImplBinding.get());
		}

	}

	/**
	 * Adapter for the osgAndroid-qualified Platform, built from OsgConfiguration. Its key is
	 * requested by name from the osg adapter, so renaming the qualifier here breaks that lookup.
	 */
	public static final class ProvideOsgAndroidPlatformProvidesAdapter
			extends ProvidesBinding<com.bridato.lcc.platform.Platform> implements Provider<com.bridato.lcc.platform.Platform> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.osg.OsgConfiguration> osgConfigurationBinding;

		public ProvideOsgAndroidPlatformProvidesAdapter(SyncDriveModule module) {
			super("@javax.inject.Named(value=osgAndroid)/com.bridato.lcc.platform.Platform",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideOsgAndroidPlatform");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			osgConfigurationBinding = (Binding<com.bridato.syncdrive.android.model.osg.OsgConfiguration>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.osg.OsgConfiguration",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(osgConfigurationBinding);
		}

		@Override
		public com.bridato.lcc.platform.Platform get() {
			return module.provideOsgAndroidPlatform(osgConfigurationBinding.get());
		}
	}

	/**
	 * Adapter for the osg-qualified Platform. It is built from the osgAndroid-qualified Platform
	 * plus Log and Client. Both Platform bindings are singletons, so the osgAndroid instance
	 * passed in is the same one every other osgAndroid injection receives.
	 */
	public static final class ProvideOsgPlatformProvidesAdapter
			extends ProvidesBinding<com.bridato.lcc.platform.Platform> implements Provider<com.bridato.lcc.platform.Platform> {
		private final SyncDriveModule module;

		private Binding<com.bridato.lcc.platform.Platform> osgAndroidPlatformBinding;
		private Binding<com.minonia.android.util.Log> logBinding;
		private Binding<com.bridato.syncdrive.android.model.configuration.Client> clientBinding;

		public ProvideOsgPlatformProvidesAdapter(SyncDriveModule module) {
			super("@javax.inject.Named(value=osg)/com.bridato.lcc.platform.Platform",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideOsgPlatform");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			// This key must match, character for character, the key given to super in
			// ProvideOsgAndroidPlatformProvidesAdapter, Named qualifier included. The linker
			// matches bindings by string, so any difference shows up only when linking, not when
			// compiling.
			osgAndroidPlatformBinding = (Binding<com.bridato.lcc.platform.Platform>) linker.requestBinding(
					"@javax.inject.Named(value=osgAndroid)/com.bridato.lcc.platform.Platform",
					SyncDriveModule.class, getClass().getClassLoader());
			logBinding = (Binding<com.minonia.android.util.Log>) linker.requestBinding(
					"com.minonia.android.util.Log",
					SyncDriveModule.class, getClass().getClassLoader());
			clientBinding = (Binding<com.bridato.syncdrive.android.model.configuration.Client>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.configuration.Client",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(osgAndroidPlatformBinding);
			get.add(logBinding);
			get.add(clientBinding);
		}

		@Override
		public com.bridato.lcc.platform.Platform get() {
			return module.provideOsgPlatform(osgAndroidPlatformBinding.get(),
					logBinding.get(), clientBinding.get());
		}
	}

	/**
	 * Adapter for the sync-qualified RemoteFileManager, backed by RemoteFileManagerSyncImpl. It is
	 * not a singleton, so the module method runs on every get().
	 */
	public static final class ProvideRemoteFileManagerProvidesAdapter2
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.util.sync.dv.RemoteFileManagerSyncImpl> remoteFileManagerSyncImplBinding;

		public ProvideRemoteFileManagerProvidesAdapter2(SyncDriveModule module) {
			super("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFileManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteFileManagerSyncImplBinding = (Binding<com.bridato.syncdrive.android.model.util.sync.dv.RemoteFileManagerSyncImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.sync.dv.RemoteFileManagerSyncImpl",
					SyncDriveModule.class, getClass().getClassLoader());

		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteFileManagerSyncImplBinding);

		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager get() {
			return module.provideRemoteFileManager(remoteFileManagerSyncImplBinding.get());
		}
	}

	/**
	 * Adapter for the non-sync RemoteFileManager. Unlike the sync variant, it passes a
	 * RemoteFileManagerImplFactory, and that argument type selects which provideRemoteFileManager
	 * overload is called. It is not a singleton, so every get() calls that overload again with the
	 * factory.
	 */
	public static final class ProvideRemoteFileManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager> {
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImplFactory> remoteFileManagerImplFactoryBinding;

		public ProvideRemoteFileManagerProvidesAdapter(SyncDriveModule module) {
			super("@javax.inject.Named(value=non-sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFileManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteFileManagerImplFactoryBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImplFactory>) linker
					.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImplFactory",
							SyncDriveModule.class, getClass().getClassLoader());

		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteFileManagerImplFactoryBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager get() {
			return module.provideRemoteFileManager(remoteFileManagerImplFactoryBinding.get());
		}
	}

	/**
	 * Adapter for the mms-qualified MessageStateDatabaseHelper. The module method takes no
	 * arguments, so there is no attach or getDependencies override and no binding field.
	 */
	public static final class ProvideMmsMessageStateDatabaseHelperProvidesAdapter
			extends
			ProvidesBinding<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper> implements
			Provider<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper> {
		private final SyncDriveModule module;

		public ProvideMmsMessageStateDatabaseHelperProvidesAdapter(SyncDriveModule module) {
			super(
"@javax.inject.Named(value=mms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule",
					"provideMmsMessageStateDatabaseHelper");
			this.module = module;
			setLibrary(false);
		}

		/**
		 * The binding is not a singleton, so each injection of the mms helper calls
		 * provideMmsMessageStateDatabaseHelper afresh. Any sharing of instances has to happen
		 * inside that method.
		 */
		@Override
		public MessageStateDatabaseHelper get() {
			return module.provideMmsMessageStateDatabaseHelper();
		}
	}

	/**
	 * Adapter for the sms-qualified MessageStateDatabaseHelper. It has the same type as the mms
	 * binding and is kept distinct only by the Named value in its key.
	 */
	public static final class ProvideSmsMessageStateDatabaseHelperProvidesAdapter
			extends
			ProvidesBinding<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper> implements
			Provider<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper> {
		private final SyncDriveModule module;

		public ProvideSmsMessageStateDatabaseHelperProvidesAdapter(SyncDriveModule module) {
			super(
"@javax.inject.Named(value=sms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule",
					"provideSmsMessageStateDatabaseHelper");
			this.module = module;
			setLibrary(false);
		}

		/**
		 * Not a singleton, so each injection of the sms helper calls
		 * provideSmsMessageStateDatabaseHelper afresh.
		 */
		@Override
		public MessageStateDatabaseHelper get() {
			return module.provideSmsMessageStateDatabaseHelper();
		}
	}
}
