/*
 * Dagger binding that builds LocalContentsTaskFactory by constructor injection. attach looks up
 * one Provider binding per constructor argument by its key string, and getDependencies reports
 * them all as get-bindings. get() then passes each resolved Provider to the constructor, so attach
 * must run before get.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocalContentsTaskFactory$$InjectAdapter extends Binding<LocalContentsTaskFactory>
    implements Provider<LocalContentsTaskFactory> {
  private Binding<Provider<Log>> logProvider;
  private Binding<Provider<LooperUtils>> looperUtilsProvider;
  private Binding<Provider<LocalDescriptionChecker>> localDescriptionCheckerProviderProvider;
  private Binding<Provider<JsonStore>> jsonStoreProvider;
  private Binding<Provider<Context>> contextProvider;

  public LocalContentsTaskFactory$$InjectAdapter() {
    // The arguments are the provide key, the members key, singleton=false and the requiring class,
    // so each get() builds a new factory.
    super("com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory", "members/com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory", false, LocalContentsTaskFactory.class);
  }

  @Override
  public final void attach(Linker linker) {
    // Each key names Provider<T> rather than T, so the factory receives providers and resolves the
    // real objects only when create is called.
    logProvider = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", LocalContentsTaskFactory.class, getClass().getClassLoader());
    looperUtilsProvider = (Binding<Provider<LooperUtils>>) linker.requestBinding("javax.inject.Provider<com.minonia.mockable.android.os.LooperUtils>", LocalContentsTaskFactory.class, getClass().getClassLoader());
    localDescriptionCheckerProviderProvider = (Binding<Provider<LocalDescriptionChecker>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker>", LocalContentsTaskFactory.class, getClass().getClassLoader());
    jsonStoreProvider = (Binding<Provider<JsonStore>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.nab.utils.JsonStore>", LocalContentsTaskFactory.class, getClass().getClassLoader());
    contextProvider = (Binding<Provider<Context>>) linker.requestBinding("javax.inject.Provider<android.content.Context>", LocalContentsTaskFactory.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into getBindings because all are constructor arguments;
    // injectMembersBindings stays empty since the factory has no injected fields.
    getBindings.add(logProvider);
    getBindings.add(looperUtilsProvider);
    getBindings.add(localDescriptionCheckerProviderProvider);
    getBindings.add(jsonStoreProvider);
    getBindings.add(contextProvider);
  }

  @Override
  public final LocalContentsTaskFactory get() {
    return new LocalContentsTaskFactory(logProvider.get(), looperUtilsProvider.get(), localDescriptionCheckerProviderProvider.get(), jsonStoreProvider.get(), contextProvider.get());
  }

}
