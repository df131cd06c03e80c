/*
 * Dagger binding that builds an AddCollectionToPlayNowTaskFactory. attach resolves five Provider
 * bindings by their full generic key strings, getDependencies reports them so they can be checked
 * and linked, and get hands the resolved Providers to the constructor in its parameter order.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AddCollectionToPlayNowTaskFactory$$InjectAdapter extends Binding implements Provider {
    private Binding<javax.inject.Provider<com.minonia.android.util.Log>> logProvider;
    private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.util.PlayNowHandler>> playNowHandlerProvider;
    private Binding<Provider<DynamicListsPagingMechanismFactory>> pagingMechanismFactoryProvider;
    private Binding<Provider<ToastFactory>> toastFactoryProvider;
    private Binding<Provider<AddCollectionToPlayNowState>> stateProvider;

    public AddCollectionToPlayNowTaskFactory$$InjectAdapter() {
        // The false flag means this binding keeps no single instance, and get builds a new factory
        // on each call; tasks still share the singleton state through its provider.
        super("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory", "members/com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory", false, AddCollectionToPlayNowTaskFactory.class);
    }

    @Override
    public final void attach(Linker linker) {
        // Each key must match exactly the string registered for that Provider type. Asking for
        // Provider<T> yields a Provider rather than an instance, so T itself is only obtained when
        // the factory calls it.
        logProvider = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", AddCollectionToPlayNowTaskFactory.class, getClass().getClassLoader());
        playNowHandlerProvider = (Binding<Provider<PlayNowHandler>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.PlayNowHandler>", AddCollectionToPlayNowTaskFactory.class, getClass().getClassLoader());
        pagingMechanismFactoryProvider = (Binding<Provider<DynamicListsPagingMechanismFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory>", AddCollectionToPlayNowTaskFactory.class, getClass().getClassLoader());
        toastFactoryProvider = (Binding<Provider<ToastFactory>>) linker.requestBinding("javax.inject.Provider<com.minonia.mockable.android.widget.ToastFactory>", AddCollectionToPlayNowTaskFactory.class, getClass().getClassLoader());
        stateProvider = (Binding<Provider<AddCollectionToPlayNowState>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowState>", AddCollectionToPlayNowTaskFactory.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        getBindings.add(logProvider);
        getBindings.add(playNowHandlerProvider);
        getBindings.add(pagingMechanismFactoryProvider);
        getBindings.add(toastFactoryProvider);
        getBindings.add(stateProvider);
    }

    @Override
    public final Object get() {
        // Argument order must match the constructor: log, play-now handler, paging factory, toast
        // factory, state. Each get here returns the Provider itself, not the object it provides.
        return new AddCollectionToPlayNowTaskFactory(logProvider.get(), playNowHandlerProvider.get(), pagingMechanismFactoryProvider.get(), toastFactoryProvider.get(), stateProvider.get());
    }
}
