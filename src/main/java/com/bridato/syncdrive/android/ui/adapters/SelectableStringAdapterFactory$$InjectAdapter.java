/*
 * Dagger binding that supplies SelectableStringAdapterFactory instances. attach asks the linker
 * for Provider bindings of Context, Log, ApiConfigManager and FontUtil, and getDependencies
 * reports those four to the graph. get builds a new factory from the providers those bindings
 * yield. attach has to run before get, because the binding fields are null until then.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SelectableStringAdapterFactory$$InjectAdapter extends Binding<SelectableStringAdapterFactory> implements Provider<SelectableStringAdapterFactory> {
  private Binding<Provider<Context>> context;
  private Binding<Provider<Log>> log;
  private Binding<Provider<ApiConfigManager>> gui;
  private Binding<Provider<FontUtil>> fontUtil;

  public SelectableStringAdapterFactory$$InjectAdapter() {
    // Registers the factory under its type key and members key; the false flag marks it as not
    // singleton, and get builds a new instance on every call.
    super("com.bridato.syncdrive.android.ui.adapters.SelectableStringAdapterFactory", "members/com.bridato.syncdrive.android.ui.adapters.SelectableStringAdapterFactory", false, SelectableStringAdapterFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is requested as a Provider, so the factory receives providers rather than
    // instances and resolves them on each createAdapter call.
    context = (Binding<Provider<Context>>) linker.requestBinding("javax.inject.Provider<android.content.Context>", SelectableStringAdapterFactory.class, getClass().getClassLoader());
    log = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", SelectableStringAdapterFactory.class, getClass().getClassLoader());
    gui = (Binding<Provider<ApiConfigManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>", SelectableStringAdapterFactory.class, getClass().getClassLoader());
    fontUtil = (Binding<Provider<FontUtil>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.FontUtil>", SelectableStringAdapterFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(log);
    getBindings.add(gui);
    getBindings.add(fontUtil);
  }

  @Override
  public SelectableStringAdapterFactory get() {
    return new SelectableStringAdapterFactory(context.get(), log.get(), gui.get(), fontUtil.get());
  }

}
