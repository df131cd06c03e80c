/*
 * Dagger 1 binding that builds ErrorDisplayerFactory through its constructor. attach asks the
 * linker for six bindings, each keyed as a javax.inject.Provider of one dependency.
 * getDependencies lists these bindings as get-time dependencies, and get passes the resulting
 * Provider objects to the constructor. Because the factory receives providers rather than
 * instances, the dependencies are resolved each time it creates a displayer, not when the factory
 * itself is built.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ErrorDisplayerFactory$$InjectAdapter extends Binding<ErrorDisplayerFactory> implements Provider<ErrorDisplayerFactory> {
  private Binding<Provider<DialogFactory>> dialogFactoryProvider;
  private Binding<Provider<Analytics>> clientAnalyticsProvider;
  private Binding<Provider<Log>> logProvider;
  private Binding<Provider<AlertDialogBuilderFactory>> alertDialogBuilderFactoryProvider;
  private Binding<Provider<ApiConfigManager>> apiConfigManagerProvider;
  private Binding<Provider<NabUtil>> nabUtilProvider;

  public ErrorDisplayerFactory$$InjectAdapter() {
    // Not a singleton binding, so each get builds a new factory; this class implements only
    // Provider, so it does no members injection.
    super("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", "members/com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", false, ErrorDisplayerFactory.class);
  }

  @Override
  public void attach(final Linker linker) {
    // Each key wraps the type in javax.inject.Provider<...>, so the linker supplies a binding
    // whose get returns a Provider rather than the object itself.
    dialogFactoryProvider = (Binding<Provider<DialogFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory>", ErrorDisplayerFactory.class, getClass().getClassLoader());
    clientAnalyticsProvider = (Binding<Provider<Analytics>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.analytics.Analytics>", ErrorDisplayerFactory.class, getClass().getClassLoader());
    logProvider = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", ErrorDisplayerFactory.class, getClass().getClassLoader());
    alertDialogBuilderFactoryProvider = (Binding<Provider<AlertDialogBuilderFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory>", ErrorDisplayerFactory.class, getClass().getClassLoader());
    apiConfigManagerProvider = (Binding<Provider<ApiConfigManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>", ErrorDisplayerFactory.class, getClass().getClassLoader());
    nabUtilProvider = (Binding<Provider<NabUtil>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.nab.utils.NabUtil>", ErrorDisplayerFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    // All six go into the get set because get needs them to call the constructor.
    getBindings.add(dialogFactoryProvider);
    getBindings.add(clientAnalyticsProvider);
    getBindings.add(logProvider);
    getBindings.add(alertDialogBuilderFactoryProvider);
    getBindings.add(apiConfigManagerProvider);
    getBindings.add(nabUtilProvider);
  }

  @Override
  public ErrorDisplayerFactory get() {
    // The argument order must match the ErrorDisplayerFactory constructor: dialog factory,
    // analytics, log, alert builder factory, config manager, then util.
    return new ErrorDisplayerFactory(dialogFactoryProvider.get(), clientAnalyticsProvider.get(), logProvider.get(), alertDialogBuilderFactoryProvider.get(), apiConfigManagerProvider.get(), nabUtilProvider.get());
  }
}
