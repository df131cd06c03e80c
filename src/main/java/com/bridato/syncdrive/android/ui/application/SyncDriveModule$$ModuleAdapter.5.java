package com.bridato.syncdrive.android.ui.application;

import android.content.UriMatcher;

import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.mm.MMOperationFactory;
import com.bridato.lcc.osg.OSGOperationFactory;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Platform;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.analytics.AnalyticsImpl;
import com.bridato.syncdrive.android.model.analytics.AnalyticsInvocationHandler;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactoryImpl;
import com.bridato.syncdrive.android.model.mm.MmConfiguration;
import com.bridato.syncdrive.android.model.osg.OsgConfiguration;
import com.bridato.syncdrive.android.model.thumbnails.DownloadersImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloader;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloaders;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactory;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactoryImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.DvConfiguration;
import com.bridato.syncdrive.android.ui.IntentStringsImpl;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.inject.Provider;

// Dagger adapter that exposes the module's provider methods as bindings.
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter<SyncDriveModule> {

  /**
   * Binds the unqualified Analytics key. The qualified "analytics-iml" key below is a separate
   * binding, and one does not satisfy a request for the other.
   */
  public static final class ProvidesAnalyticsProvidesAdapter extends ProvidesBinding<Analytics> implements Provider<Analytics> {
    private final SyncDriveModule module;
    private Binding<AnalyticsInvocationHandler> analyticsInvocationHandler;

    public ProvidesAnalyticsProvidesAdapter(SyncDriveModule module) {
      // The key string must match the consumer's key character for character. The true flag makes
      // this a singleton binding, so providesAnalytics runs once per graph and every injection
      // point shares that Analytics.
      super("com.minonia.android.analytics.Analytics", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesAnalytics");
      this.module = module;
      // Not a library binding, so full-graph validation can report it if nothing in the graph
      // consumes it.
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Requesting the dependency's binding here, rather than in get(), lets the Linker resolve it
      // and fail during linking if it is absent. Until attach runs, the field is null and get()
      // would throw.
      analyticsInvocationHandler = (Binding<AnalyticsInvocationHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsInvocationHandler", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public Analytics get() {
      // Each call pulls the handler from its binding, so the handler's own scope decides whether a
      // fresh handler is built. The singleton flag above keeps this call to once.
      return module.providesAnalytics(analyticsInvocationHandler.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Every binding fetched in attach has to be listed here. Graph validation and cycle
      // detection see only what this method reports.
      getBindings.add(analyticsInvocationHandler);
    }
  }

  /**
   * A provider method with no parameters needs no attach or getDependencies. The inherited
   * defaults link nothing.
   */
  public static final class ProvideAnalyticsConfigProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
    private final SyncDriveModule module;

    public ProvideAnalyticsConfigProvidesAdapter(SyncDriveModule module) {
      // The Named qualifier is part of the key. An injection point must use exactly
      // @Named("analytics_config") on a String, or it resolves to a different binding. The false
      // flag means provideAnalyticsConfig runs on every injection.
      super("@javax.inject.Named(value=analytics_config)/java.lang.String", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAnalyticsConfig");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public String get() {
      return module.provideAnalyticsConfig();
    }
  }

  public static final class ProvideAnalyticsImplementationProvidesAdapter extends ProvidesBinding<Analytics> implements Provider<Analytics> {
    private final SyncDriveModule module;
    private Binding<AnalyticsImpl> analyticsImpl;

    public ProvideAnalyticsImplementationProvidesAdapter(SyncDriveModule module) {
      // The qualifier value "analytics-iml" is matched literally. It binds Analytics under a key
      // distinct from the unqualified one above.
      super("@javax.inject.Named(value=analytics-iml)/com.minonia.android.analytics.Analytics", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAnalyticsImplementation");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      analyticsImpl = (Binding<AnalyticsImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public Analytics get() {
      return module.provideAnalyticsImplementation(analyticsImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(analyticsImpl);
    }
  }

  public static final class ProvideAnalyticsHandlerProvidesAdapter extends ProvidesBinding<ExecutorService> implements Provider<ExecutorService> {
    private final SyncDriveModule module;

    public ProvideAnalyticsHandlerProvidesAdapter(SyncDriveModule module) {
      // Singleton, so every consumer of the "analytics_executor" qualifier shares one
      // ExecutorService instead of starting a new pool per injection.
      super("@javax.inject.Named(value=analytics_executor)/java.util.concurrent.ExecutorService", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAnalyticsHandler");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ExecutorService get() {
      return module.provideAnalyticsHandler();
    }
  }

  public static final class ProvideThumbnailCacheManagerProvidesAdapter extends ProvidesBinding<ThumbnailCacheManager> implements Provider<ThumbnailCacheManager> {
    private final SyncDriveModule module;
    private Binding<Downloaders> downloaders;
    private Binding<Provider<Downloader>> downloaderProvider;
    private Binding<Provider<ThumbnailCacheManagerImpl>> cacheManagerImplProvider;

    public ProvideThumbnailCacheManagerProvidesAdapter(SyncDriveModule module) {
      // The false flag means each injection gets a new ThumbnailCacheManager from
      // provideThumbnailCacheManager. Consumers do not share cache state through this binding.
      super("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideThumbnailCacheManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      downloaders = (Binding<Downloaders>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloaders", SyncDriveModule.class, getClass().getClassLoader());
      // A Provider<T> key gives the module method a factory it can call repeatedly for new
      // Downloader instances. It does not resolve one Downloader at link time.
      downloaderProvider = (Binding<Provider<Downloader>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloader>", SyncDriveModule.class, getClass().getClassLoader());
      // As with the downloader provider, this defers creating ThumbnailCacheManagerImpl until the
      // module method asks for it.
      cacheManagerImplProvider = (Binding<Provider<ThumbnailCacheManagerImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public ThumbnailCacheManager get() {
      // The arguments are passed in the provider method's parameter order: downloaders, downloader
      // provider, impl provider. Reordering either side breaks the call.
      return module.provideThumbnailCacheManager(downloaders.get(), downloaderProvider.get(), cacheManagerImplProvider.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // All three bindings from attach are reported, including the two Provider-wrapped ones.
      getBindings.add(downloaders);
      getBindings.add(downloaderProvider);
      getBindings.add(cacheManagerImplProvider);
    }
  }

  public static final class ProvideIntentStringsProvidesAdapter extends ProvidesBinding<IntentStrings> implements Provider<IntentStrings> {
    private final SyncDriveModule module;
    private Binding<IntentStringsImpl> intentStringsImpl;

    public ProvideIntentStringsProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.IntentStrings", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideIntentStrings");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      intentStringsImpl = (Binding<IntentStringsImpl>) linker.requestBinding("com.bridato.syncdrive.android.ui.IntentStringsImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public IntentStrings get() {
      return module.provideIntentStrings(intentStringsImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(intentStringsImpl);
    }
  }

  public static final class ProvideDownloadersProvidesAdapter extends ProvidesBinding<Downloaders> implements Provider<Downloaders> {
    private final SyncDriveModule module;
    private Binding<DownloadersImpl> downloadersImpl;

    public ProvideDownloadersProvidesAdapter(SyncDriveModule module) {
      // The '$' in the key is the binary name of the nested Downloaders type. It has to match the
      // key requested by the thumbnail cache manager adapter above.
      super("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloaders", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDownloaders");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      downloadersImpl = (Binding<DownloadersImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.DownloadersImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public Downloaders get() {
      return module.provideDownloaders(downloadersImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(downloadersImpl);
    }
  }

  public static final class ProvidesApiKeyProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
    private final SyncDriveModule module;
    private Binding<ApiConfigManager> apiConfigManager;

    public ProvidesApiKeyProvidesAdapter(SyncDriveModule module) {
      // The "appenrichApiKey" String is recomputed from ApiConfigManager on every injection
      // because the binding is not a singleton.
      super("@javax.inject.Named(value=appenrichApiKey)/java.lang.String", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesApiKey");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public String get() {
      return module.providesApiKey(apiConfigManager.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(apiConfigManager);
    }
  }

  public static final class ProvideMessageLooperThreadProvidesAdapter extends ProvidesBinding<MessageLooperThread> implements Provider<MessageLooperThread> {
    private final SyncDriveModule module;
    private Binding<Log> log;

    public ProvideMessageLooperThreadProvidesAdapter(SyncDriveModule module) {
      // A singleton, so the whole graph shares one MessageLooperThread.
      super("com.bridato.syncdrive.android.model.util.MessageLooperThread", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMessageLooperThread");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public MessageLooperThread get() {
      return module.provideMessageLooperThread(log.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(log);
    }
  }

  public static final class ProvideUriMatcherProvidesAdapter extends ProvidesBinding<UriMatcher> implements Provider<UriMatcher> {
    private final SyncDriveModule module;

    public ProvideUriMatcherProvidesAdapter(SyncDriveModule module) {
      // Not a singleton: each consumer receives its own UriMatcher from provideUriMatcher.
      super("android.content.UriMatcher", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideUriMatcher");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public UriMatcher get() {
      return module.provideUriMatcher();
    }
  }

  public static final class ProvideLocalDescriptionFactoryProvidesAdapter extends ProvidesBinding<LocalDescriptionFactory> implements Provider<LocalDescriptionFactory> {
    private final SyncDriveModule module;
    private Binding<LocalDescriptionFactoryImpl> localDescriptionFactoryImpl;

    public ProvideLocalDescriptionFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLocalDescriptionFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      localDescriptionFactoryImpl = (Binding<LocalDescriptionFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public LocalDescriptionFactory get() {
      return module.provideLocalDescriptionFactory(localDescriptionFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(localDescriptionFactoryImpl);
    }
  }

  public static final class ProvideObjectInputStreamFactoryProvidesAdapter extends ProvidesBinding<ObjectInputStreamFactory> implements Provider<ObjectInputStreamFactory> {
    private final SyncDriveModule module;
    private Binding<ObjectInputStreamFactoryImpl> objectInputStreamFactoryImpl;

    public ProvideObjectInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideObjectInputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      objectInputStreamFactoryImpl = (Binding<ObjectInputStreamFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ObjectInputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public ObjectInputStreamFactory get() {
      return module.provideObjectInputStreamFactory(objectInputStreamFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(objectInputStreamFactoryImpl);
    }
  }

  public static final class ProvideObjectOutputStreamFactoryProvidesAdapter extends ProvidesBinding<ObjectOutputStreamFactory> implements Provider<ObjectOutputStreamFactory> {
    private final SyncDriveModule module;
    private Binding<ObjectOutputStreamFactoryImpl> objectOutputStreamFactoryImpl;

    public ProvideObjectOutputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideObjectOutputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      objectOutputStreamFactoryImpl = (Binding<ObjectOutputStreamFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public ObjectOutputStreamFactory get() {
      return module.provideObjectOutputStreamFactory(objectOutputStreamFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(objectOutputStreamFactoryImpl);
    }
  }

  /**
   * The ATP, MM, OSG and DV operation factories each take a Platform qualified with their own
   * name. Their Platform instances are separate bindings and cannot be swapped by type alone.
   */
  public static final class ProvideAtpOperationFactoryProvidesAdapter extends ProvidesBinding<ATPOperationFactory> implements Provider<ATPOperationFactory> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<Configuration> configuration;

    public ProvideAtpOperationFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.lcc.atp.ATPOperationFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAtpOperationFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Both Platform and Configuration use the "atp" qualifier here. The other operation
      // factories take an unqualified, service-specific configuration type instead.
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(value=atp)/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      configuration = (Binding<Configuration>) linker.requestBinding("@javax.inject.Named(value=atp)/com.bridato.lcc.platform.Configuration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public ATPOperationFactory get() {
      // The Platform comes first and the Configuration second, matching
      // provideAtpOperationFactory's parameters.
      return module.provideAtpOperationFactory(platform.get(), configuration.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(configuration);
    }
  }

  public static final class ProvideThreadFactoryProvidesAdapter extends ProvidesBinding<ThreadFactory> implements Provider<ThreadFactory> {
    private final SyncDriveModule module;

    public ProvideThreadFactoryProvidesAdapter(SyncDriveModule module) {
      // An unqualified ThreadFactory singleton. Any injection of ThreadFactory without a qualifier
      // resolves here.
      super("java.util.concurrent.ThreadFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideThreadFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ThreadFactory get() {
      return module.provideThreadFactory();
    }
  }

  public static final class ProvideMMmOperationFactoryProvidesAdapter extends ProvidesBinding<MMOperationFactory> implements Provider<MMOperationFactory> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<MmConfiguration> mmConfiguration;

    public ProvideMMmOperationFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.lcc.mm.MMOperationFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMMmOperationFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // The "mm" qualifier selects the MM Platform. MmConfiguration is requested by type alone.
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(value=mm)/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      mmConfiguration = (Binding<MmConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.mm.MmConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public MMOperationFactory get() {
      return module.provideMMmOperationFactory(platform.get(), mmConfiguration.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(mmConfiguration);
    }
  }

  public static final class ProvideOsgOperationFactoryProvidesAdapter extends ProvidesBinding<OSGOperationFactory> implements Provider<OSGOperationFactory> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<OsgConfiguration> osgConfiguration;

    public ProvideOsgOperationFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.lcc.osg.OSGOperationFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideOsgOperationFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // The "osg" qualifier selects the OSG Platform. OsgConfiguration is requested by type alone.
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(value=osg)/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      osgConfiguration = (Binding<OsgConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.osg.OsgConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public OSGOperationFactory get() {
      return module.provideOsgOperationFactory(platform.get(), osgConfiguration.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(osgConfiguration);
    }
  }

  public static final class ProvideDvOperationFactoryProvidesAdapter extends ProvidesBinding<DVOperationFactory> implements Provider<DVOperationFactory> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<DvConfiguration> dvConfiguration;

    public ProvideDvOperationFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.lcc.dv.DVOperationFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDvOperationFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // The "dv" qualifier selects the DV Platform. DvConfiguration is requested by type alone.
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(value=dv)/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      dvConfiguration = (Binding<DvConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.DvConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public DVOperationFactory get() {
      return module.provideDvOperationFactory(platform.get(), dvConfiguration.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(dvConfiguration);
    }
  }

  /**
   * The file and stream factory adapters from here on each bind an interface to the Impl resolved
   * in attach. Each is a singleton, so the graph holds one factory of each kind.
   */
  public static final class ProvideCustomFileInputStreamFactoryProvidesAdapter extends ProvidesBinding<CustomFileInputStreamFactory> implements Provider<CustomFileInputStreamFactory> {
    private final SyncDriveModule module;
    private Binding<CustomFileInputStreamFactoryImpl> customFileInputStreamFactoryImpl;

    public ProvideCustomFileInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCustomFileInputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      customFileInputStreamFactoryImpl = (Binding<CustomFileInputStreamFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public CustomFileInputStreamFactory get() {
      return module.provideCustomFileInputStreamFactory(customFileInputStreamFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(customFileInputStreamFactoryImpl);
    }
  }

  public static final class ProvideRandomAccessFileFactoryProvidesAdapter extends ProvidesBinding<RandomAccessFileFactory> implements Provider<RandomAccessFileFactory> {
    private final SyncDriveModule module;
    private Binding<RandomAccessFileFactoryImpl> randomAccessFileFactoryImpl;

    public ProvideRandomAccessFileFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.RandomAccessFileFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRandomAccessFileFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      randomAccessFileFactoryImpl = (Binding<RandomAccessFileFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.RandomAccessFileFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public RandomAccessFileFactory get() {
      return module.provideRandomAccessFileFactory(randomAccessFileFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(randomAccessFileFactoryImpl);
    }
  }

  public static final class ProvideFileOutputStreamFactoryProvidesAdapter extends ProvidesBinding<FileOutputStreamFactory> implements Provider<FileOutputStreamFactory> {
    private final SyncDriveModule module;
    private Binding<FileOutputStreamFactoryImpl> fileOutputStreamFactoryImpl;

    public ProvideFileOutputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.FileOutputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileOutputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      fileOutputStreamFactoryImpl = (Binding<FileOutputStreamFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.FileOutputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public FileOutputStreamFactory get() {
      return module.provideFileOutputStreamFactory(fileOutputStreamFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(fileOutputStreamFactoryImpl);
    }
  }
}
