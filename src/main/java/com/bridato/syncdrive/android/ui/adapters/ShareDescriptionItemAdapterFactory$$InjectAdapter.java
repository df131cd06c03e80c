/*
 * Lets the Dagger 1 linker build ShareDescriptionItemAdapterFactory. The linker first calls
 * attach, which looks up a binding for each of the eleven Provider-wrapped dependencies. Then
 * getDependencies reports those bindings so the graph can be validated and linked. Only after that
 * may get be called; it unwraps each binding into a Provider and passes them all to the factory's
 * @Inject constructor. The factory has no member-injected fields, so nothing is added to the
 * members set.
 */
package com.bridato.syncdrive.android.ui.adapters;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ShareDescriptionItemAdapterFactory$$InjectAdapter extends Binding<ShareDescriptionItemAdapterFactory> implements Provider<ShareDescriptionItemAdapterFactory> {
  /**
   * Each field holds the linker's binding for a Provider of a dependency, not for the dependency
   * itself, so get() hands the factory lazy providers rather than built objects. Every field stays
   * null until attach runs.
   */
  private Binding<javax.inject.Provider<android.content.Context>> context;
  private Binding<javax.inject.Provider<com.minonia.android.util.Log>> log;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils>> baseActivityUtils;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>> apiConfigManager;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.DeviceProperties>> deviceProperties;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactory>> shareListPagingMechanismFactory;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>> thumbnailCacheManager;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.ShareVisitor>> shareVisitor;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.StoryVisitor>> storyVisitor;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.ui.util.ResourcesHelper>> resourcesHelper;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper>> queryLogicHelper;

  /**
   * Registers the factory's class name as the provide key and the "members/"-prefixed name as the
   * members key. The false flag marks the binding as not a singleton, so each get() builds a new
   * factory. The class literal records which class required the binding.
   */
  public ShareDescriptionItemAdapterFactory$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory", "members/com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory", false, com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class);
  }

  /**
   * Must run before getDependencies and get, since both dereference the fields assigned here.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified, generic-parameterised type string. It must match exactly
    // the key the dependency is registered under, or the linker cannot resolve it. This adapter's
    // class loader is used for the lookup.
    context = (Binding<javax.inject.Provider<android.content.Context>>) linker.requestBinding("javax.inject.Provider<android.content.Context>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    log = (Binding<javax.inject.Provider<com.minonia.android.util.Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    baseActivityUtils = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    apiConfigManager = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    deviceProperties = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.DeviceProperties>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.DeviceProperties>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    shareListPagingMechanismFactory = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactory>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    thumbnailCacheManager = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    shareVisitor = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.ShareVisitor>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.ShareVisitor>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    storyVisitor = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.StoryVisitor>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.StoryVisitor>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    resourcesHelper = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.ui.util.ResourcesHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.ResourcesHelper>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
    queryLogicHelper = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper>", com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory.class, getClass().getClassLoader());
  }

  /**
   * Reports all eleven bindings as get-bindings so the linker validates and links them before
   * get() runs. Every binding that get() dereferences has to be listed here.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(log);
    getBindings.add(baseActivityUtils);
    getBindings.add(apiConfigManager);
    getBindings.add(deviceProperties);
    getBindings.add(shareListPagingMechanismFactory);
    getBindings.add(thumbnailCacheManager);
    getBindings.add(shareVisitor);
    getBindings.add(storyVisitor);
    getBindings.add(resourcesHelper);
    getBindings.add(queryLogicHelper);
  }

  @Override
  public ShareDescriptionItemAdapterFactory get() {
    // Arguments follow the factory constructor order exactly. Each is a distinct Provider type, so
    // a swapped pair fails to compile rather than being misrouted.
    return new ShareDescriptionItemAdapterFactory(context.get(), log.get(), baseActivityUtils.get(), apiConfigManager.get(), deviceProperties.get(), shareListPagingMechanismFactory.get(), thumbnailCacheManager.get(), shareVisitor.get(), storyVisitor.get(), resourcesHelper.get(), queryLogicHelper.get());
  }

}
