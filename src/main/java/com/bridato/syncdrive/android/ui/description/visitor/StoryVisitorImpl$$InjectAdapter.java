/*
 * Supplies StoryVisitorImpl instances to a Dagger object graph by resolving each of its fourteen
 * constructor dependencies through the linker. The linker first calls attach, which looks up a
 * binding for every dependency by its key string. getDependencies then reports those bindings as
 * needed for construction. Each call to get reads the current value from every binding and passes
 * them to the constructor in its parameter order. The binding fields are set only in attach, so
 * get depends on linking having run first.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.flashbacks.HeroImageDownloaderUtil;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.flashbacks.util.FlashBackUtil;
import com.bridato.syncdrive.android.model.stories.utils.StoryDateUtil;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.util.HeroImageLoader;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Serves both as the graph's binding for StoryVisitorImpl and as a plain Provider of it.
 */
public final class StoryVisitorImpl$$InjectAdapter extends Binding<StoryVisitorImpl>
    implements javax.inject.Provider<StoryVisitorImpl> {
  /**
   * Each field holds the linked binding for one constructor parameter and stays null until attach
   * runs.
   */
  private Binding<Context> contextBinding;
  private Binding<Log> logBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<ThumbnailCachingConfig> thumbnailCachingConfigBinding;
  private Binding<javax.inject.Provider<ThumbnailCacheManager>> thumbnailCacheManagerProviderBinding;
  private Binding<ResourcesHelper> resourcesHelperBinding;
  private Binding<ThumbnailShadowsUtils> thumbnailShadowsUtilsBinding;
  private Binding<StoryVistorUtil> storyVistorUtilBinding;
  private Binding<TextUtils> textUtilsBinding;
  private Binding<StoryDateUtil> storyDateUtilBinding;
  private Binding<FlashBacksStore> flashBacksStoreBinding;
  private Binding<FlashBackUtil> flashBackUtilBinding;
  private Binding<HeroImageLoader> heroImageLoaderBinding;
  private Binding<HeroImageDownloaderUtil> heroImageDownloaderUtilBinding;

  /**
   * The false flag marks the binding as not a singleton, which matches get building a new instance
   * on every call.
   */
  public StoryVisitorImpl$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.description.visitor.StoryVisitorImpl", "members/com.bridato.syncdrive.android.ui.description.visitor.StoryVisitorImpl", false, StoryVisitorImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key string must match the key under which some module provides that type, or linking
    // cannot resolve it; StoryVisitorImpl is passed as the class that needs the binding, and the
    // cast is unchecked.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StoryVisitorImpl.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", StoryVisitorImpl.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", StoryVisitorImpl.class, getClass().getClassLoader());
    thumbnailCachingConfigBinding = (Binding<ThumbnailCachingConfig>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig", StoryVisitorImpl.class, getClass().getClassLoader());
    // This key asks for a Provider of the cache manager rather than an instance, so the visitor
    // can fetch the manager again at each use.
    thumbnailCacheManagerProviderBinding = (Binding<javax.inject.Provider<ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", StoryVisitorImpl.class, getClass().getClassLoader());
    resourcesHelperBinding = (Binding<ResourcesHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ResourcesHelper", StoryVisitorImpl.class, getClass().getClassLoader());
    thumbnailShadowsUtilsBinding = (Binding<ThumbnailShadowsUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils", StoryVisitorImpl.class, getClass().getClassLoader());
    storyVistorUtilBinding = (Binding<StoryVistorUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", StoryVisitorImpl.class, getClass().getClassLoader());
    textUtilsBinding = (Binding<TextUtils>) linker.requestBinding("com.minonia.mockable.android.text.TextUtils", StoryVisitorImpl.class, getClass().getClassLoader());
    storyDateUtilBinding = (Binding<StoryDateUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.StoryDateUtil", StoryVisitorImpl.class, getClass().getClassLoader());
    flashBacksStoreBinding = (Binding<FlashBacksStore>) linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore", StoryVisitorImpl.class, getClass().getClassLoader());
    flashBackUtilBinding = (Binding<FlashBackUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.util.FlashBackUtil", StoryVisitorImpl.class, getClass().getClassLoader());
    heroImageLoaderBinding = (Binding<HeroImageLoader>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.HeroImageLoader", StoryVisitorImpl.class, getClass().getClassLoader());
    heroImageDownloaderUtilBinding = (Binding<HeroImageDownloaderUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.HeroImageDownloaderUtil", StoryVisitorImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into getBindings because all are constructor arguments;
    // injectMembersBindings is left untouched since no fields are injected.
    getBindings.add(contextBinding);
    getBindings.add(logBinding);
    getBindings.add(apiConfigManagerBinding);
    getBindings.add(thumbnailCachingConfigBinding);
    getBindings.add(thumbnailCacheManagerProviderBinding);
    getBindings.add(resourcesHelperBinding);
    getBindings.add(thumbnailShadowsUtilsBinding);
    getBindings.add(storyVistorUtilBinding);
    getBindings.add(textUtilsBinding);
    getBindings.add(storyDateUtilBinding);
    getBindings.add(flashBacksStoreBinding);
    getBindings.add(flashBackUtilBinding);
    getBindings.add(heroImageLoaderBinding);
    getBindings.add(heroImageDownloaderUtilBinding);
  }

  @Override
  public StoryVisitorImpl get() {
    // The argument order must match the constructor exactly; a new dependency needs a field, a
    // request in attach, an entry in getDependencies and an argument here.
    return new StoryVisitorImpl(contextBinding.get(), logBinding.get(), apiConfigManagerBinding.get(), thumbnailCachingConfigBinding.get(), thumbnailCacheManagerProviderBinding.get(), resourcesHelperBinding.get(), thumbnailShadowsUtilsBinding.get(), storyVistorUtilBinding.get(), textUtilsBinding.get(), storyDateUtilBinding.get(), flashBacksStoreBinding.get(), flashBackUtilBinding.get(), heroImageLoaderBinding.get(), heroImageDownloaderUtilBinding.get());
  }
}
