/*
 * Supplies DescriptionFilesVisitorFactory instances to a Dagger object graph. The linker first
 * calls attach, which looks up thirteen bindings by string key, each for a Provider of one
 * collaborator. getDependencies then reports those bindings so the graph can check and link them.
 * Finally, get builds a factory from the providers those bindings return. Calls must follow that
 * order, because the binding fields stay null until attach has run and get would then fail with a
 * NullPointerException.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.FileProviderHandler;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Extends Binding so the linker can manage it, and implements Provider so the same object can be
 * handed out wherever a Provider of the factory is asked for.
 */
public final class DescriptionFilesVisitorFactory$$InjectAdapter extends Binding<DescriptionFilesVisitorFactory> implements Provider<DescriptionFilesVisitorFactory> {
  /**
   * Each of these fields holds the binding for a Provider of one collaborator, not the
   * collaborator itself, so the factory can fetch fresh instances later; all stay null until
   * attach assigns them.
   */
  private Binding<Provider<Log>> logBinding;
  private Binding<Provider<GroupDescriptionItemManager>> groupDescriptionItemManagerBinding;
  private Binding<Provider<ThumbnailCacheManager>> thumbnailCacheManagerBinding;
  private Binding<Provider<LocalCacheValidatorFactory>> localCacheValidatorFactoryBinding;
  private Binding<Provider<ApiConfigManager>> apiConfigManagerBinding;
  private Binding<Provider<Converter>> converterBinding;
  private Binding<Provider<Resources>> resourcesBinding;
  private Binding<Provider<ToastFactory>> toastFactoryBinding;
  private Binding<Provider<BaseActivityUtils>> baseActivityUtilsBinding;
  private Binding<Provider<DateHelper>> dateHelperBinding;
  private Binding<Provider<Appenrich>> appenrichBinding;
  private Binding<Provider<PlayableUrlHelper>> playableUrlHelperBinding;
  private Binding<Provider<FileProviderHandler>> fileProviderHandlerBinding;

  /**
   * Passes the provision key, the members-injection key, false for the singleton flag, and the
   * class that needs the binding; with the flag false, each get call builds a new factory rather
   * than reusing one.
   */
  public DescriptionFilesVisitorFactory$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory", "members/com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory", false, DescriptionFilesVisitorFactory.class);
  }

  /**
   * Resolves every dependency through the linker; the unchecked casts are needed because
   * requestBinding returns a raw binding whose type is known only from the key string.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the textual form of the requested type, so it must match the registered key
    // exactly; a misspelled key compiles but fails only when the graph is linked.
    logBinding = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    groupDescriptionItemManagerBinding = (Binding<Provider<GroupDescriptionItemManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    thumbnailCacheManagerBinding = (Binding<Provider<ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    localCacheValidatorFactoryBinding = (Binding<Provider<LocalCacheValidatorFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<Provider<ApiConfigManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    converterBinding = (Binding<Provider<Converter>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.Converter>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    resourcesBinding = (Binding<Provider<Resources>>) linker.requestBinding("javax.inject.Provider<android.content.res.Resources>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    toastFactoryBinding = (Binding<Provider<ToastFactory>>) linker.requestBinding("javax.inject.Provider<com.minonia.mockable.android.widget.ToastFactory>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    baseActivityUtilsBinding = (Binding<Provider<BaseActivityUtils>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    dateHelperBinding = (Binding<Provider<DateHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.timeline.DateHelper>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    appenrichBinding = (Binding<Provider<Appenrich>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.appenrich.Appenrich>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    playableUrlHelperBinding = (Binding<Provider<PlayableUrlHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.PlayableUrlHelper>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
    fileProviderHandlerBinding = (Binding<Provider<FileProviderHandler>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.FileProviderHandler>", DescriptionFilesVisitorFactory.class, getClass().getClassLoader());
  }

  /**
   * Adds all thirteen bindings to getBindings, because each is needed to construct the factory;
   * injectMembersBindings stays empty since the factory has no injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every field set in attach must be added here too, or the graph cannot validate that
    // dependency before get uses it.
    getBindings.add(logBinding);
    getBindings.add(groupDescriptionItemManagerBinding);
    getBindings.add(thumbnailCacheManagerBinding);
    getBindings.add(localCacheValidatorFactoryBinding);
    getBindings.add(apiConfigManagerBinding);
    getBindings.add(converterBinding);
    getBindings.add(resourcesBinding);
    getBindings.add(toastFactoryBinding);
    getBindings.add(baseActivityUtilsBinding);
    getBindings.add(dateHelperBinding);
    getBindings.add(appenrichBinding);
    getBindings.add(playableUrlHelperBinding);
    getBindings.add(fileProviderHandlerBinding);
  }

  /**
   * Calls get on each binding, which yields a Provider rather than a resolved instance, and passes
   * them in the factory constructor's parameter order.
   */
  @Override
  public DescriptionFilesVisitorFactory get() {
    // Any new constructor parameter needs a matching field, a requestBinding call in attach and an
    // add in getDependencies, or the new argument will be null or unlinked.
    return new DescriptionFilesVisitorFactory(logBinding.get(), groupDescriptionItemManagerBinding.get(), thumbnailCacheManagerBinding.get(), localCacheValidatorFactoryBinding.get(), apiConfigManagerBinding.get(), converterBinding.get(), resourcesBinding.get(), toastFactoryBinding.get(), baseActivityUtilsBinding.get(), dateHelperBinding.get(), appenrichBinding.get(), playableUrlHelperBinding.get(), fileProviderHandlerBinding.get());
  }

}
