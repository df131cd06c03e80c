/*
 * Dagger binding that supplies RetrieveDetailsActionFactory instances to the object graph. The
 * linker first calls attach, which requests one binding per factory constructor parameter. Each
 * binding is keyed as a javax.inject.Provider of the dependency type, so the factory receives
 * providers rather than instances. getDependencies reports those eight bindings to the graph. get
 * then reads a Provider from each binding and passes them to the factory constructor, so attach
 * must run before get, because the binding fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Extends Binding for the linker and implements Provider so the graph can hand it out wherever a
 * Provider of the factory is needed.
 */
public final class RetrieveDetailsActionFactory$$InjectAdapter extends Binding<RetrieveDetailsActionFactory> implements Provider<RetrieveDetailsActionFactory> {
  /**
   * Each field holds a binding whose value is itself a Provider; none of the underlying
   * dependencies is created by resolving these bindings.
   */
  private Binding<Provider<Log>> logProvider;
  private Binding<Provider<TypeRecognized>> typeRecognizedProvider;
  private Binding<Provider<ApiConfigManager>> apiConfigManagerProvider;
  private Binding<Provider<RemoteDataEndPoint>> remoteEndPointProvider;
  private Binding<Provider<DialogFactory>> dialogFactoryProvider;
  private Binding<Provider<Converter>> converterProvider;
  private Binding<Provider<CsDaoOperation>> daoOperationProvider;
  private Binding<Provider<Analytics>> analyticsProvider;

  public RetrieveDetailsActionFactory$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key. false marks the
    // binding as not a singleton, so each get builds a new factory, and the factory class is
    // recorded as the class that requires these bindings.
    super("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory", "members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory", false, com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every request names the factory class as requirer and loads through this adapter's class
    // loader.
    logProvider = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory.class, getClass().getClassLoader());
    typeRecognizedProvider = (Binding<Provider<TypeRecognized>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.description.TypeRecognized>", com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory.class, getClass().getClassLoader());
    apiConfigManagerProvider = (Binding<Provider<ApiConfigManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>", com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory.class, getClass().getClassLoader());
    remoteEndPointProvider = (Binding<Provider<RemoteDataEndPoint>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint>", com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory.class, getClass().getClassLoader());
    dialogFactoryProvider = (Binding<Provider<DialogFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory>", com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory.class, getClass().getClassLoader());
    converterProvider = (Binding<Provider<Converter>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.Converter>", com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory.class, getClass().getClassLoader());
    daoOperationProvider = (Binding<Provider<CsDaoOperation>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation>", com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory.class, getClass().getClassLoader());
    analyticsProvider = (Binding<Provider<Analytics>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.analytics.Analytics>", com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into getBindings; nothing is added to injectMembersBindings, as the
    // factory has no injected fields or methods.
    getBindings.add(logProvider);
    getBindings.add(typeRecognizedProvider);
    getBindings.add(apiConfigManagerProvider);
    getBindings.add(remoteEndPointProvider);
    getBindings.add(dialogFactoryProvider);
    getBindings.add(converterProvider);
    getBindings.add(daoOperationProvider);
    getBindings.add(analyticsProvider);
  }

  @Override
  public RetrieveDetailsActionFactory get() {
    // Argument order must match the factory constructor: Log, TypeRecognized, ApiConfigManager,
    // RemoteDataEndPoint, DialogFactory, Converter, CsDaoOperation, Analytics. Each call builds a
    // new factory around the providers taken from the graph.
    return new RetrieveDetailsActionFactory(logProvider.get(), typeRecognizedProvider.get(), apiConfigManagerProvider.get(), remoteEndPointProvider.get(), dialogFactoryProvider.get(), converterProvider.get(), daoOperationProvider.get(), analyticsProvider.get());
  }

}
