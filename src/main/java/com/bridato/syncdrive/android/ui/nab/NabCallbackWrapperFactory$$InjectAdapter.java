/*
 * Dagger binding that builds NabCallbackWrapperFactory through its constructor. attach looks up
 * the two Provider bindings by key, getDependencies reports them as needs of get, and get hands
 * the resolved providers to the constructor. attach has to run before get, because both fields
 * stay null until then.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.os.Handler;

import com.minonia.mockable.android.os.LooperUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NabCallbackWrapperFactory$$InjectAdapter extends Binding<NabCallbackWrapperFactory> implements Provider<NabCallbackWrapperFactory> {
  private Binding<Provider<Handler>> handlerProvider;
  private Binding<Provider<LooperUtils>> looperUtilsProvider;

  public NabCallbackWrapperFactory$$InjectAdapter() {
    // Registers an unscoped binding (false) under both the provide key and the members/ key, with
    // the factory class as the one requiring it.
    super("com.bridato.syncdrive.android.ui.nab.NabCallbackWrapperFactory", "members/com.bridato.syncdrive.android.ui.nab.NabCallbackWrapperFactory", false, NabCallbackWrapperFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    handlerProvider = (Binding<Provider<Handler>>) linker.requestBinding("javax.inject.Provider<android.os.Handler>", NabCallbackWrapperFactory.class, getClass().getClassLoader());
    looperUtilsProvider = (Binding<Provider<LooperUtils>>) linker.requestBinding("javax.inject.Provider<com.minonia.mockable.android.os.LooperUtils>", NabCallbackWrapperFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(handlerProvider);
    getBindings.add(looperUtilsProvider);
  }

  @Override
  public NabCallbackWrapperFactory get() {
    // Providers are passed rather than instances, so the factory can draw a Handler and a
    // LooperUtils each time its create method runs.
    return new NabCallbackWrapperFactory(handlerProvider.get(), looperUtilsProvider.get());
  }
}
