package com.bridato.syncdrive.android.ui.application;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Platform;
import com.bridato.syncdrive.android.model.atp.AtpConfiguration;
import com.bridato.syncdrive.android.model.auth.atp.ATPAuthenticationManagerImpl;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DevicePropertiesImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.UsageManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.UserEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.manager.FileCacheManagerImpl;
import com.bridato.syncdrive.android.model.manager.ListCacheManagerImpl;
import com.bridato.syncdrive.android.model.mappers.QueryMapperImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManagerImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.NetworkImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStoreImpl;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ThreadFactory;

import javax.inject.Provider;

/**
 * Generated module adapter for SyncDriveModule. Its provider adapters create bindings
 * for the module's provide methods.
 */
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter {

  /**
   * Binds UsageManager. Every adapter in this class follows the same steps: register its key in
   * the constructor, resolve dependencies in attach, report them in getDependencies, and call the
   * module method in get.
   */
  public static final class ProvideUsageManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<UsageManagerImpl> usageManager;

    public ProvideUsageManagerProvidesAdapter(SyncDriveModule module) {
      // Publishes the implementation under the interface key UsageManager. The true flag marks it
      // singleton, so the graph caches the first result of provideUsageManager.
      super("com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideUsageManager");
      this.module = module;
      // A non-library binding is expected to be used somewhere; full-graph analysis reports it if
      // nothing depends on it.
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // The key names the concrete class, so the linker must be able to build UsageManagerImpl on
      // its own. The cast is unchecked and only holds because the key string and the type
      // parameter name the same class.
      usageManager = (Binding<UsageManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.UsageManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      // Every binding requested in attach must also be added here. Otherwise graph validation
      // never sees the edge, and missing or circular dependencies go unreported.
      getBindings.add(usageManager);
    }

    @Override
    public final Object get() {
      // Calling get() before the linker has run attach leaves usageManager null and throws
      // NullPointerException.
      return module.provideUsageManager(usageManager.get());
    }
  }

  public static final class ProvideLocalDataEndPointProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<LocalDataEndPointImpl> localDataEndPoint;

    public ProvideLocalDataEndPointProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLocalDataEndPoint");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      localDataEndPoint = (Binding<LocalDataEndPointImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(localDataEndPoint);
    }

    @Override
    public final Object get() {
      return module.provideLocalDataEndPoint(localDataEndPoint.get());
    }
  }

  public static final class ProvideUserEndPointProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<UserEndPointImpl> userEndPoint;

    public ProvideUserEndPointProvidesAdapter(SyncDriveModule module) {
      // The false flag makes this binding unscoped. Every get() calls provideUserEndPoint again
      // instead of reusing a cached result, unlike the singleton bindings around it.
      super("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideUserEndPoint");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      userEndPoint = (Binding<UserEndPointImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.UserEndPointImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(userEndPoint);
    }

    @Override
    public final Object get() {
      return module.provideUserEndPoint(userEndPoint.get());
    }
  }

  public static final class ProvidePreferencesEndPointProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<PreferencesEndPointImpl> preferencesEndPoint;

    public ProvidePreferencesEndPointProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePreferencesEndPoint");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      preferencesEndPoint = (Binding<PreferencesEndPointImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(preferencesEndPoint);
    }

    @Override
    public final Object get() {
      return module.providePreferencesEndPoint(preferencesEndPoint.get());
    }
  }

  public static final class ProvideLocalFileManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<LocalFileManagerImpl> localFileManager;

    public ProvideLocalFileManagerProvidesAdapter(SyncDriveModule module) {
      // Unscoped like the user end point: each injection triggers a new provideLocalFileManager
      // call.
      super("com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLocalFileManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      localFileManager = (Binding<LocalFileManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(localFileManager);
    }

    @Override
    public final Object get() {
      return module.provideLocalFileManager(localFileManager.get());
    }
  }

  public static final class ProvideNetworkProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<NetworkImpl> network;

    public ProvideNetworkProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.sync.mm.Network", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNetwork");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      network = (Binding<NetworkImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.NetworkImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(network);
    }

    @Override
    public final Object get() {
      return module.provideNetwork(network.get());
    }
  }

  public static final class ProvideServerMessageStoreProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<ServerMessageStoreImpl> serverMessageStore;

    public ProvideServerMessageStoreProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideServerMessageStore");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      serverMessageStore = (Binding<ServerMessageStoreImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStoreImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(serverMessageStore);
    }

    @Override
    public final Object get() {
      return module.provideServerMessageStore(serverMessageStore.get());
    }
  }

  public static final class ProvideListCacheManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<ListCacheManagerImpl> listCacheManager;

    public ProvideListCacheManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.manager.ListCacheManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideListCacheManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      listCacheManager = (Binding<ListCacheManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.manager.ListCacheManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(listCacheManager);
    }

    @Override
    public final Object get() {
      return module.provideListCacheManager(listCacheManager.get());
    }
  }

  public static final class ProvideFileCacheManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    /**
     * Two dependencies, so both must be requested in attach and both reported in getDependencies.
     */
    private Binding<ThreadFactory> threadFactory;
    private Binding<FileCacheManagerImpl> fileCacheManager;

    public ProvideFileCacheManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.manager.FileCacheManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileCacheManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // The ThreadFactory is requested by its bare JDK type with no qualifier, so the graph needs
      // exactly one unqualified ThreadFactory binding.
      threadFactory = (Binding<ThreadFactory>) linker.requestBinding("java.util.concurrent.ThreadFactory", SyncDriveModule.class, getClass().getClassLoader());
      fileCacheManager = (Binding<FileCacheManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.manager.FileCacheManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(threadFactory);
      getBindings.add(fileCacheManager);
    }

    @Override
    public final Object get() {
      // Arguments must follow the parameter order of provideFileCacheManager.
      return module.provideFileCacheManager(threadFactory.get(), fileCacheManager.get());
    }
  }

  public static final class ProvideQueryMapperProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<QueryMapperImpl> queryMapper;

    public ProvideQueryMapperProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.mappers.QueryMapper", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideQueryMapper");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      queryMapper = (Binding<QueryMapperImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.mappers.QueryMapperImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(queryMapper);
    }

    @Override
    public final Object get() {
      return module.provideQueryMapper(queryMapper.get());
    }
  }

  public static final class ProvideFileControllerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<FileControllerImpl> fileController;

    public ProvideFileControllerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.workers.FileController", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileController");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      fileController = (Binding<FileControllerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.workers.FileControllerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(fileController);
    }

    @Override
    public final Object get() {
      return module.provideFileController(fileController.get());
    }
  }

  public static final class ProvideDevicePropertiesProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<DevicePropertiesImpl> deviceProperties;

    public ProvideDevicePropertiesProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.configuration.DeviceProperties", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDeviceProperties");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      deviceProperties = (Binding<DevicePropertiesImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DevicePropertiesImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(deviceProperties);
    }

    @Override
    public final Object get() {
      return module.provideDeviceProperties(deviceProperties.get());
    }
  }

  /**
   * Binds the AuthenticationManager interface to the ATP implementation. Switching implementations
   * means changing the requested key, the field's type parameter and the cast together.
   */
  public static final class ProvideAuthenticationManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<ATPAuthenticationManagerImpl> authenticationManager;

    public ProvideAuthenticationManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.auth.AuthenticationManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAuthenticationManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      authenticationManager = (Binding<ATPAuthenticationManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.auth.atp.ATPAuthenticationManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(authenticationManager);
    }

    @Override
    public final Object get() {
      return module.provideAuthenticationManager(authenticationManager.get());
    }
  }

  public static final class ProvideMessageManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<MessageManagerImpl> messageManager;

    public ProvideMessageManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.sync.mm.MessageManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMessageManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      messageManager = (Binding<MessageManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MessageManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(messageManager);
    }

    @Override
    public final Object get() {
      return module.provideMessageManager(messageManager.get());
    }
  }

  /**
   * Has no dependencies, so attach and getDependencies keep their inherited behavior.
   */
  public static final class ProvideApplicationLabelProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    public ProvideApplicationLabelProvidesAdapter(SyncDriveModule module) {
      // The Named qualifier keeps this String apart from applicationDebugFile and any other String
      // binding; injection points must use the same qualifier value.
      super("@javax.inject.Named(value=applicationLabel)/java.lang.String", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideApplicationLabel");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Object get() {
      return module.provideApplicationLabel();
    }
  }

  public static final class ProvideApplicationDebugFileProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    public ProvideApplicationDebugFileProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=applicationDebugFile)/java.lang.String", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideApplicationDebugFile");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Object get() {
      return module.provideApplicationDebugFile();
    }
  }

  /**
   * Builds the atp platform from three dependencies, resolved in attach and passed in the order
   * provideAtpPlatform declares them.
   */
  public static final class ProvideAtpPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<Log> log;
    private Binding<Client> client;

    public ProvideAtpPlatformProvidesAdapter(SyncDriveModule module) {
      // Registered under the "atp" name but built from the "atpAndroid" platform, so the two
      // qualifiers must stay distinct; giving both the same key would make this binding depend on
      // itself.
      super("@javax.inject.Named(value=atp)/com.bridato.lcc.platform.Platform", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAtpPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // One link in a chain: atp Platform needs atpAndroid Platform, which needs the atp
      // Configuration, which needs AtpConfiguration. Each requested key must match a provider key
      // character for character, including the "@javax.inject.Named(value=...)/" prefix.
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(value=atpAndroid)/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      // Log and Client are requested without qualifiers, the same keys the mm platform adapter
      // uses, so both platforms share those bindings.
      client = (Binding<Client>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(log);
      getBindings.add(client);
    }

    @Override
    public final Object get() {
      return module.provideAtpPlatform(platform.get(), log.get(), client.get());
    }
  }

  public static final class ProvideAtpAndroidPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<Configuration> configuration;

    public ProvideAtpAndroidPlatformProvidesAdapter(SyncDriveModule module) {
      // This key is the one the atp platform adapter requests. Renaming the qualifier here without
      // changing that request leaves the dependency unresolved when the graph is linked.
      super("@javax.inject.Named(value=atpAndroid)/com.bridato.lcc.platform.Platform", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAtpAndroidPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // Only a Configuration qualified with "atp" satisfies this key; an unqualified Configuration
      // binding would not.
      configuration = (Binding<Configuration>) linker.requestBinding("@javax.inject.Named(value=atp)/com.bridato.lcc.platform.Configuration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(configuration);
    }

    @Override
    public final Object get() {
      return module.provideAtpAndroidPlatform(configuration.get());
    }
  }

  /**
   * Bottom of the atp chain: it adapts AtpConfiguration to the atp-qualified Configuration key
   * that the atpAndroid platform consumes.
   */
  public static final class ProvideAtpConfigurationProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<AtpConfiguration> atpConfiguration;

    public ProvideAtpConfigurationProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=atp)/com.bridato.lcc.platform.Configuration", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAtpConfiguration");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      atpConfiguration = (Binding<AtpConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.atp.AtpConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(atpConfiguration);
    }

    @Override
    public final Object get() {
      return module.provideAtpConfiguration(atpConfiguration.get());
    }
  }

  /**
   * Mirrors the atp platform adapter. Only the qualifiers differ, mm and mmAndroid, which keeps
   * the two Platform instances apart in the graph.
   */
  public static final class ProvideMmPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<Log> log;
    private Binding<Client> client;

    public ProvideMmPlatformProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=mm)/com.bridato.lcc.platform.Platform", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // Same shape as the atp platform: the "mm" platform wraps an "mmAndroid" platform. No
      // adapter in this class provides that key, so another module in the graph has to bind it.
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(value=mmAndroid)/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      client = (Binding<Client>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(log);
      getBindings.add(client);
    }

    @Override
    public final Object get() {
      return module.provideMmPlatform(platform.get(), log.get(), client.get());
    }
  }

  public static final class ProvideCalendarProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    public ProvideCalendarProvidesAdapter(SyncDriveModule module) {
      // Unscoped, so every injection point gets the result of a separate provideCalendar call
      // rather than one cached Calendar shared across the graph.
      super("java.util.Calendar", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCalendar");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Object get() {
      return module.provideCalendar();
    }
  }
}
