/*
 * Supplies StoryDescriptionItemAdapterFactoryImpl to Dagger's object graph. attach must run first,
 * resolving one binding by string key for each of the ten constructor parameters. getDependencies
 * reports the same bindings so the graph can link them before use. get reads a value from each
 * binding and calls the constructor in parameter order. Until attach runs the fields are null and
 * get would throw.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StoryDescriptionItemAdapterFactoryImpl$$InjectAdapter extends Binding<StoryDescriptionItemAdapterFactoryImpl> implements Provider<StoryDescriptionItemAdapterFactoryImpl> {
  /**
   * Each field is filled once by attach, and the declared order mirrors the constructor parameters
   * that get passes them to.
   */
  private Binding<Context> contextBinding;
  private Binding<Log> logBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<DeviceProperties> devicePropertiesBinding;
  private Binding<StoryListPagingMechanismFactory> storyListPagingMechanismFactoryBinding;
  /**
   * These two keys request Provider bindings, so the factory receives providers for the thumbnail
   * cache manager and the story visitor rather than single instances.
   */
  private Binding<Provider<ThumbnailCacheManager>> thumbnailCacheManagerProviderBinding;
  private Binding<Provider<StoryVisitor>> storyVisitorProviderBinding;
  private Binding<ResourcesHelper> resourcesHelperBinding;
  private Binding<BaseActivityUtils> baseActivityUtilsBinding;
  private Binding<QueryLogicHelper> queryLogicHelperBinding;

  public StoryDescriptionItemAdapterFactoryImpl$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactoryImpl", "members/com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactoryImpl", true, StoryDescriptionItemAdapterFactoryImpl.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request names the exact key the dependency is bound under, with the full generic form
    // for the Provider keys. The requesting class and this class's loader go with it so the linker
    // can load the type and report which class needed a missing binding.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
    devicePropertiesBinding = (Binding<DeviceProperties>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DeviceProperties", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
    storyListPagingMechanismFactoryBinding = (Binding<StoryListPagingMechanismFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
    thumbnailCacheManagerProviderBinding = (Binding<Provider<ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
    storyVisitorProviderBinding = (Binding<Provider<StoryVisitor>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.StoryVisitor>", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
    resourcesHelperBinding = (Binding<ResourcesHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ResourcesHelper", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
    baseActivityUtilsBinding = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
    queryLogicHelperBinding = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", StoryDescriptionItemAdapterFactoryImpl.class, getClass().getClassLoader());
  }

  /**
   * Reports all ten bindings as construction dependencies. None are members-injection
   * dependencies, since the factory takes everything through its constructor.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(contextBinding);
    getBindings.add(logBinding);
    getBindings.add(apiConfigManagerBinding);
    getBindings.add(devicePropertiesBinding);
    getBindings.add(storyListPagingMechanismFactoryBinding);
    getBindings.add(thumbnailCacheManagerProviderBinding);
    getBindings.add(storyVisitorProviderBinding);
    getBindings.add(resourcesHelperBinding);
    getBindings.add(baseActivityUtilsBinding);
    getBindings.add(queryLogicHelperBinding);
  }

  /**
   * Creates a fresh factory from the current binding values. The singleton flag lets the graph
   * cache the first one.
   */
  @Override
  public StoryDescriptionItemAdapterFactoryImpl get() {
    return new StoryDescriptionItemAdapterFactoryImpl(contextBinding.get(), logBinding.get(), apiConfigManagerBinding.get(), devicePropertiesBinding.get(), storyListPagingMechanismFactoryBinding.get(), thumbnailCacheManagerProviderBinding.get(), storyVisitorProviderBinding.get(), resourcesHelperBinding.get(), baseActivityUtilsBinding.get(), queryLogicHelperBinding.get());
  }

}
