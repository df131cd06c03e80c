/*
 * Builds DescriptionGridVisitor instances for the Dagger 1 object graph. attach() must run first:
 * it looks up one binding per constructor argument, plus the member-injection binding of
 * CachableDescriptionVisitor, and stores them in the fields. get() reads each constructor binding
 * in parameter order, calls the constructor, and passes the new object to injectMembers(), which
 * hands it to the superclass binding. getDependencies() reports the same bindings so the graph can
 * check and link them before use.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.HeroImageLoader;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger inject adapter for {@link DescriptionGridVisitor}.
 */
public final class DescriptionGridVisitor$$InjectAdapter extends Binding<DescriptionGridVisitor> implements MembersInjector<DescriptionGridVisitor>, Provider<DescriptionGridVisitor> {
  /**
   * Every binding field stays null until attach() fills it, so calling get() or injectMembers()
   * before attach() fails with a NullPointerException on the first use.
   */
  private Binding<Context> contextBinding;
  private Binding<Log> logBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  /**
   * Bound under the key Provider<ThumbnailCacheManager> rather than ThumbnailCacheManager, so the
   * visitor receives the provider itself and can obtain the manager later instead of at
   * construction.
   */
  private Binding<Provider<ThumbnailCacheManager>> thumbnailCacheManagerProviderBinding;
  private Binding<ThumbnailCachingConfig> thumbnailCachingConfigBinding;
  private Binding<ResourcesHelper> resourcesHelperBinding;
  private Binding<BaseActivityUtils> baseActivityUtilsBinding;
  private Binding<Converter> converterBinding;
  private Binding<Resources> resourcesBinding;
  private Binding<TextUtils> textUtilsBinding;
  private Binding<ThumbnailShadowsUtils> thumbnailShadowsUtilsBinding;
  private Binding<HeroImageLoader> heroImageLoaderBinding;
  /**
   * Member-injection binding of the superclass; it is only used through injectMembers and is never
   * asked to provide an instance.
   */
  private Binding<CachableDescriptionVisitor> baseClassBinding;

  public DescriptionGridVisitor$$InjectAdapter() {
    // The first key is used to provide new instances and the members/ key to inject an existing
    // one; false marks the binding as not a singleton, and get() does build a new visitor on every
    // call.
    super("com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor", "members/com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor", false, DescriptionGridVisitor.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names; DescriptionGridVisitor.class is recorded as the
    // requester, and this adapter's class loader is used to resolve each key.
    contextBinding = (Binding<Context>)linker.requestBinding("android.content.Context", DescriptionGridVisitor.class, getClass().getClassLoader());
    logBinding = (Binding<Log>)linker.requestBinding("com.minonia.android.util.Log", DescriptionGridVisitor.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", DescriptionGridVisitor.class, getClass().getClassLoader());
    thumbnailCacheManagerProviderBinding = (Binding<Provider<ThumbnailCacheManager>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", DescriptionGridVisitor.class, getClass().getClassLoader());
    thumbnailCachingConfigBinding = (Binding<ThumbnailCachingConfig>)linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig", DescriptionGridVisitor.class, getClass().getClassLoader());
    resourcesHelperBinding = (Binding<ResourcesHelper>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.ResourcesHelper", DescriptionGridVisitor.class, getClass().getClassLoader());
    baseActivityUtilsBinding = (Binding<BaseActivityUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", DescriptionGridVisitor.class, getClass().getClassLoader());
    converterBinding = (Binding<Converter>)linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", DescriptionGridVisitor.class, getClass().getClassLoader());
    resourcesBinding = (Binding<Resources>)linker.requestBinding("android.content.res.Resources", DescriptionGridVisitor.class, getClass().getClassLoader());
    textUtilsBinding = (Binding<TextUtils>)linker.requestBinding("com.minonia.mockable.android.text.TextUtils", DescriptionGridVisitor.class, getClass().getClassLoader());
    thumbnailShadowsUtilsBinding = (Binding<ThumbnailShadowsUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils", DescriptionGridVisitor.class, getClass().getClassLoader());
    heroImageLoaderBinding = (Binding<HeroImageLoader>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.HeroImageLoader", DescriptionGridVisitor.class, getClass().getClassLoader());
    // The members/ key asks for the superclass's injector rather than a provider; the first extra
    // flag, false, does not require CachableDescriptionVisitor to declare injectable members.
    baseClassBinding = (Binding<CachableDescriptionVisitor>)linker.requestBinding("members/com.bridato.syncdrive.android.ui.description.visitor.CachableDescriptionVisitor", DescriptionGridVisitor.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to retrieve bindings for a given injectable type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings because get() needs them to create an instance;
    // the superclass binding goes into injectMembersBindings because it only fills an object that
    // already exists.
    getBindings.add(contextBinding);
    getBindings.add(logBinding);
    getBindings.add(apiConfigManagerBinding);
    getBindings.add(thumbnailCacheManagerProviderBinding);
    getBindings.add(thumbnailCachingConfigBinding);
    getBindings.add(resourcesHelperBinding);
    getBindings.add(baseActivityUtilsBinding);
    getBindings.add(converterBinding);
    getBindings.add(resourcesBinding);
    getBindings.add(textUtilsBinding);
    getBindings.add(thumbnailShadowsUtilsBinding);
    getBindings.add(heroImageLoaderBinding);
    injectMembersBindings.add(baseClassBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<DescriptionGridVisitor>}.
   */
  @Override
  public DescriptionGridVisitor get() {
    // Argument order must match the DescriptionGridVisitor constructor parameter by parameter; the
    // thumbnail cache binding yields a Provider, which is passed on without calling it.
    DescriptionGridVisitor result = new DescriptionGridVisitor(contextBinding.get(), logBinding.get(), apiConfigManagerBinding.get(), thumbnailCacheManagerProviderBinding.get(), thumbnailCachingConfigBinding.get(), resourcesHelperBinding.get(), baseActivityUtilsBinding.get(), converterBinding.get(), resourcesBinding.get(), textUtilsBinding.get(), thumbnailShadowsUtilsBinding.get(), heroImageLoaderBinding.get());
    // Member injection runs only after the constructor returns, so fields the superclass receives
    // by injection are not yet set while the constructor runs.
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members of the given instance through the base class binding,
   * satisfying the contract for {@code MembersInjector<DescriptionGridVisitor>}.
   */
  @Override
  public void injectMembers(DescriptionGridVisitor object) {
    // DescriptionGridVisitor declares no injected fields of its own, so delegating to the
    // superclass binding covers all member injection.
    baseClassBinding.injectMembers(object);
  }

}
