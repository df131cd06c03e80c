package com.bridato.syncdrive.android.ui.application;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import com.bridato.lcc.platform.Platform;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStoreImpl;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.JsonStoreImpl;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.bridato.syncdrive.android.model.stories.StoryMediaItemProvider;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStoreImpl;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferencesImpl;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.description.visitor.StoryVisitorImpl;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaItemProvider;
import com.altarel.realtimes.StoryBuilder;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.support.v4.app.ActivityCompat;
import com.minonia.mockable.android.support.v4.content.ContextCompat;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Properties;
import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1 adapter for SyncDriveModule. Each nested class wraps one provider method of the module
 * as a Binding. The Linker calls attach() to resolve what the method needs, getDependencies() to
 * check the graph, and get() to produce a value. Key strings, singleton flags and argument order
 * here must stay in step with the module's method signatures, or linking fails or the wrong value
 * is injected.
 */
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter<SyncDriveModule> {
  private static final Class<?>[] NO_CLASSES = new Class[0];

  public static final class ProvidesBackupAccountProvidesAdapter extends ProvidesBinding<Account> implements Provider<Account> {
    private final SyncDriveModule module;
    private Binding<NabUiUtils> nabUiUtils;

    public ProvidesBackupAccountProvidesAdapter(SyncDriveModule module) {
      // Constructor arguments are the binding key, the singleton flag, the declaring module and
      // the provider method name; the last two only serve error reporting. The key carries the
      // Named qualifier as "@javax.inject.Named(value=...)/type". Injection sites must use exactly
      // the same qualifier, or they resolve to a different key.
      super("@javax.inject.Named(value=backup-account)/android.accounts.Account", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesBackupAccount");
      this.module = module;
      // Marks the binding as not coming from a library module. Dagger's full-graph check can then
      // report it if nothing uses it.
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Resolves the dependency by key. SyncDriveModule is passed as the requirer so that a
      // missing binding is blamed on this module in the error. The class loader is used to load
      // the key's type.
      nabUiUtils = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lists every binding that get() will call. A dependency left out here escapes Dagger's
      // graph validation, so missing or cyclic bindings would only show up at runtime.
      getBindings.add(nabUiUtils);
    }

    @Override
    public Account get() {
      // Only valid after attach(); before that nabUiUtils is null. The singleton flag is false, so
      // every request calls providesBackupAccount again and NabUiUtils is read each time.
      return module.providesBackupAccount(nabUiUtils.get());
    }
  }

  /**
   * Both this binding and the api-level one are Integer. Only their Named values,
   * "targetSdkVersion" and "api-level", tell them apart.
   */
  public static final class ProvidesTargetSdkVersionProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final SyncDriveModule module;
    private Binding<Context> context;

    public ProvidesTargetSdkVersionProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=targetSdkVersion)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesTargetSdkVersion");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public Integer get() {
      return module.providesTargetSdkVersion(context.get());
    }
  }

  /**
   * No dependencies, so attach() and getDependencies() keep the base versions and get() calls the
   * module method directly.
   */
  public static final class ProvidesApiLevelProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final SyncDriveModule module;

    public ProvidesApiLevelProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=api-level)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesApiLevel");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Integer get() {
      return module.providesApiLevel();
    }
  }

  public static final class ProvidesPermissionManagerProvidesAdapter extends ProvidesBinding<PermissionManager> implements Provider<PermissionManager> {
    private final SyncDriveModule module;
    private Binding<SyncConfigurationPrefHelper> syncConfigurationPrefHelper;
    private Binding<PermissionRequestFactory> permissionRequestFactory;
    private Binding<ContextCompat> contextCompat;
    private Binding<ActivityCompat> activityCompat;
    private Binding<HandlerFactory> handlerFactory;
    private Binding<Context> context;

    public ProvidesPermissionManagerProvidesAdapter(SyncDriveModule module) {
      // Singleton flag is true: the module method runs at most once per object graph and later
      // requests get the cached PermissionManager.
      super("com.bridato.syncdrive.android.model.permission.PermissionManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPermissionManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      syncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", SyncDriveModule.class, getClass().getClassLoader());
      permissionRequestFactory = (Binding<PermissionRequestFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", SyncDriveModule.class, getClass().getClassLoader());
      contextCompat = (Binding<ContextCompat>) linker.requestBinding("com.minonia.mockable.android.support.v4.content.ContextCompat", SyncDriveModule.class, getClass().getClassLoader());
      activityCompat = (Binding<ActivityCompat>) linker.requestBinding("com.minonia.mockable.android.support.v4.app.ActivityCompat", SyncDriveModule.class, getClass().getClassLoader());
      handlerFactory = (Binding<HandlerFactory>) linker.requestBinding("com.minonia.mockable.android.os.HandlerFactory", SyncDriveModule.class, getClass().getClassLoader());
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(syncConfigurationPrefHelper);
      getBindings.add(permissionRequestFactory);
      getBindings.add(contextCompat);
      getBindings.add(activityCompat);
      getBindings.add(handlerFactory);
      getBindings.add(context);
    }

    @Override
    public PermissionManager get() {
      // Six arguments in the order of providesPermissionManager's parameters. Each get() here runs
      // only once, because the binding is a singleton.
      return module.providesPermissionManager(syncConfigurationPrefHelper.get(), permissionRequestFactory.get(), contextCompat.get(), activityCompat.get(), handlerFactory.get(), context.get());
    }
  }

  public static final class ProvidesPermissionRequestFactoryProvidesAdapter extends ProvidesBinding<PermissionRequestFactory> implements Provider<PermissionRequestFactory> {
    private final SyncDriveModule module;
    private Binding<Resources> resources;

    public ProvidesPermissionRequestFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPermissionRequestFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(resources);
    }

    @Override
    public PermissionRequestFactory get() {
      return module.providesPermissionRequestFactory(resources.get());
    }
  }

  /**
   * Binds the FlashBacksStore interface to FlashBacksStoreImpl through the module method. The flag
   * is false, so the method is called again on every request.
   */
  public static final class ProvideFlashBackStoreProvidesAdapter extends ProvidesBinding<FlashBacksStore> implements Provider<FlashBacksStore> {
    private final SyncDriveModule module;
    private Binding<FlashBacksStoreImpl> flashBacksStore;

    public ProvideFlashBackStoreProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFlashBackStore");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the implementation under its own class key. FlashBacksStoreImpl must be
      // injectable or provided elsewhere, or linking fails. The same holds for every other "Impl"
      // key requested below.
      flashBacksStore = (Binding<FlashBacksStoreImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStoreImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(flashBacksStore);
    }

    @Override
    public FlashBacksStore get() {
      return module.provideFlashBackStore(flashBacksStore.get());
    }
  }

  public static final class ProvideStoryVisitorProvidesAdapter extends ProvidesBinding<StoryVisitor> implements Provider<StoryVisitor> {
    private final SyncDriveModule module;
    private Binding<StoryVisitorImpl> storyVisitor;

    public ProvideStoryVisitorProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.visitor.StoryVisitor", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryVisitor");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyVisitor = (Binding<StoryVisitorImpl>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.StoryVisitorImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyVisitor);
    }

    @Override
    public StoryVisitor get() {
      return module.provideStoryVisitor(storyVisitor.get());
    }
  }

  public static final class ProvideStoryListPagingMechanismFactoryProvidesAdapter extends ProvidesBinding<StoryListPagingMechanismFactory> implements Provider<StoryListPagingMechanismFactory> {
    private final SyncDriveModule module;
    private Binding<StoryListPagingMechanismFactoryImpl> storyListPagingMechanismFactory;

    public ProvideStoryListPagingMechanismFactoryProvidesAdapter(SyncDriveModule module) {
      // Singleton: one StoryListPagingMechanismFactory per graph, so the Impl binding is read only
      // the first time.
      super("com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryListPagingMechanismFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyListPagingMechanismFactory = (Binding<StoryListPagingMechanismFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyListPagingMechanismFactory);
    }

    @Override
    public StoryListPagingMechanismFactory get() {
      return module.provideStoryListPagingMechanismFactory(storyListPagingMechanismFactory.get());
    }
  }

  public static final class ProvideStoryDescriptionItemAdapterFactoryProvidesAdapter extends ProvidesBinding<StoryDescriptionItemAdapterFactory> implements Provider<StoryDescriptionItemAdapterFactory> {
    private final SyncDriveModule module;
    private Binding<StoryDescriptionItemAdapterFactoryImpl> storyDescriptionItemAdapterFactory;

    public ProvideStoryDescriptionItemAdapterFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryDescriptionItemAdapterFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyDescriptionItemAdapterFactory = (Binding<StoryDescriptionItemAdapterFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyDescriptionItemAdapterFactory);
    }

    @Override
    public StoryDescriptionItemAdapterFactory get() {
      return module.provideStoryDescriptionItemAdapterFactory(storyDescriptionItemAdapterFactory.get());
    }
  }

  /**
   * Adapts the app's StoryMediaItemProvider to the MediaItemProvider type taken from
   * com.altarel.realtimes. The binding is not a singleton.
   */
  public static final class ProvideMediaItemProviderProvidesAdapter extends ProvidesBinding<MediaItemProvider> implements Provider<MediaItemProvider> {
    private final SyncDriveModule module;
    private Binding<StoryMediaItemProvider> storyMediaItemProvider;

    public ProvideMediaItemProviderProvidesAdapter(SyncDriveModule module) {
      super("com.altarel.realtimes.MediaItemProvider", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMediaItemProvider");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyMediaItemProvider = (Binding<StoryMediaItemProvider>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.StoryMediaItemProvider", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyMediaItemProvider);
    }

    @Override
    public MediaItemProvider get() {
      return module.provideMediaItemProvider(storyMediaItemProvider.get());
    }
  }

  /**
   * Not a singleton: every Curator request calls provideStoryCurator again with the current
   * Context.
   */
  public static final class ProvideStoryCuratorProvidesAdapter extends ProvidesBinding<Curator> implements Provider<Curator> {
    private final SyncDriveModule module;
    private Binding<Context> context;

    public ProvideStoryCuratorProvidesAdapter(SyncDriveModule module) {
      super("com.altarel.realtimes.Curator", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryCurator");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public Curator get() {
      return module.provideStoryCurator(context.get());
    }
  }

  public static final class ProvideStoryPreferencesProvidesAdapter extends ProvidesBinding<StoryPreferences> implements Provider<StoryPreferences> {
    private final SyncDriveModule module;
    private Binding<StoryPreferencesImpl> storyPreferences;

    public ProvideStoryPreferencesProvidesAdapter(SyncDriveModule module) {
      // Singleton: all injection sites share the StoryPreferences returned by the first call.
      super("com.bridato.syncdrive.android.model.stories.utils.StoryPreferences", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryPreferences");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyPreferences = (Binding<StoryPreferencesImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.StoryPreferencesImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyPreferences);
    }

    @Override
    public StoryPreferences get() {
      return module.provideStoryPreferences(storyPreferences.get());
    }
  }

  public static final class ProvideStoryStoreProvidesAdapter extends ProvidesBinding<StoryStore> implements Provider<StoryStore> {
    private final SyncDriveModule module;
    private Binding<StoryStoreImpl> storyStore;

    public ProvideStoryStoreProvidesAdapter(SyncDriveModule module) {
      // Singleton: all injection sites share one StoryStore per graph.
      super("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryStore");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyStore = (Binding<StoryStoreImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStoreImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyStore);
    }

    @Override
    public StoryStore get() {
      return module.provideStoryStore(storyStore.get());
    }
  }

  /**
   * Not a singleton: provideStoryBuilder runs for each injection of StoryBuilder.
   */
  public static final class ProvideStoryBuilderProvidesAdapter extends ProvidesBinding<StoryBuilder> implements Provider<StoryBuilder> {
    private final SyncDriveModule module;
    private Binding<Context> context;

    public ProvideStoryBuilderProvidesAdapter(SyncDriveModule module) {
      super("com.altarel.realtimes.StoryBuilder", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryBuilder");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public StoryBuilder get() {
      return module.provideStoryBuilder(context.get());
    }
  }

  public static final class ProvideFontUtilProvidesAdapter extends ProvidesBinding<FontUtil> implements Provider<FontUtil> {
    private final SyncDriveModule module;
    private Binding<AssetManager> assetManager;

    public ProvideFontUtilProvidesAdapter(SyncDriveModule module) {
      // Singleton: provideFontUtil receives the AssetManager only once.
      super("com.bridato.syncdrive.android.ui.util.FontUtil", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFontUtil");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      assetManager = (Binding<AssetManager>) linker.requestBinding("android.content.res.AssetManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(assetManager);
    }

    @Override
    public FontUtil get() {
      return module.provideFontUtil(assetManager.get());
    }
  }

  public static final class ProvidePropertiesProvidesAdapter extends ProvidesBinding<Properties> implements Provider<Properties> {
    private final SyncDriveModule module;

    public ProvidePropertiesProvidesAdapter(SyncDriveModule module) {
      // Not a singleton: provideProperties is called for each injection. Whether callers share one
      // Properties object depends on that method.
      super("java.util.Properties", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideProperties");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Properties get() {
      return module.provideProperties();
    }
  }

  public static final class ProvideWindowManagerProvidesAdapter extends ProvidesBinding<WindowManager> implements Provider<WindowManager> {
    private final SyncDriveModule module;

    public ProvideWindowManagerProvidesAdapter(SyncDriveModule module) {
      // Singleton: the WindowManager from provideWindowManager is cached for the graph.
      super("android.view.WindowManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideWindowManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public WindowManager get() {
      return module.provideWindowManager();
    }
  }

  public static final class ProvideJsonStoreProvidesAdapter extends ProvidesBinding<JsonStore> implements Provider<JsonStore> {
    private final SyncDriveModule module;
    private Binding<JsonStoreImpl> jsonStore;

    public ProvideJsonStoreProvidesAdapter(SyncDriveModule module) {
      // Singleton: JsonStore is built once from the JsonStoreImpl binding.
      super("com.bridato.syncdrive.android.model.nab.utils.JsonStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideJsonStore");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      jsonStore = (Binding<JsonStoreImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStoreImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(jsonStore);
    }

    @Override
    public JsonStore get() {
      return module.provideJsonStore(jsonStore.get());
    }
  }

  public static final class ProvideHandlerProvidesAdapter extends ProvidesBinding<Handler> implements Provider<Handler> {
    private final SyncDriveModule module;

    public ProvideHandlerProvidesAdapter(SyncDriveModule module) {
      // Not a singleton: provideHandler runs on each injection of Handler.
      super("android.os.Handler", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHandler");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Handler get() {
      return module.provideHandler();
    }
  }

  public static final class ProvideCallsContentUriProvidesAdapter extends ProvidesBinding<Uri> implements Provider<Uri> {
    private final SyncDriveModule module;

    public ProvideCallsContentUriProvidesAdapter(SyncDriveModule module) {
      // Uri qualified as "calls" and cached as a singleton. An unqualified Uri injection does not
      // match this key.
      super("@javax.inject.Named(value=calls)/android.net.Uri", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallsContentUri");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Uri get() {
      return module.provideCallsContentUri();
    }
  }

  public static final class ProvideBundleProvidesAdapter extends ProvidesBinding<Bundle> implements Provider<Bundle> {
    private final SyncDriveModule module;

    public ProvideBundleProvidesAdapter(SyncDriveModule module) {
      // Not a singleton: each injection of Bundle gets the result of its own provideBundle call.
      super("android.os.Bundle", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideBundle");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Bundle get() {
      return module.provideBundle();
    }
  }

  public static final class ProvideContentValuesProvidesAdapter extends ProvidesBinding<ContentValues> implements Provider<ContentValues> {
    private final SyncDriveModule module;

    public ProvideContentValuesProvidesAdapter(SyncDriveModule module) {
      // Not a singleton: each injection of ContentValues gets the result of its own
      // provideContentValues call.
      super("android.content.ContentValues", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideContentValues");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ContentValues get() {
      return module.provideContentValues();
    }
  }

  /**
   * Provides the Platform qualified as "cs" by wrapping the Platform qualified as "csAndroid".
   * Because the two Named values differ, this binding does not depend on itself. Giving both the
   * same name would make the key its own dependency and create a cycle.
   */
  public static final class ProvideCsPlatformProvidesAdapter extends ProvidesBinding<Platform> implements Provider<Platform> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<Log> log;
    private Binding<Client> client;

    public ProvideCsPlatformProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=cs)/com.bridato.lcc.platform.Platform", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCsPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Asks for the "csAndroid" key, not "cs". Changing this string to the provided key turns the
      // binding into a self-dependency.
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(value=csAndroid)/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      client = (Binding<Client>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(log);
      getBindings.add(client);
    }

    @Override
    public Platform get() {
      // Arguments are passed positionally: platform, log, client. Their order must match
      // provideCsPlatform's parameter list, since the types alone would not catch a swap between
      // two bindings of the same type.
      return module.provideCsPlatform(platform.get(), log.get(), client.get());
    }
  }
}
