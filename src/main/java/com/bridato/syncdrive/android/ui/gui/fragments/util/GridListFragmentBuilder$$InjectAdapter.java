/*
 * Dagger 1 binding that builds GridListFragmentBuilder by constructor injection. attach looks up
 * the four constructor arguments, and getDependencies reports them as get dependencies. get passes
 * their values to the constructor in parameter order. It implements no members injector, because
 * the class takes everything through its constructor.
 */
package com.bridato.syncdrive.android.ui.gui.fragments.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class GridListFragmentBuilder$$InjectAdapter extends Binding<GridListFragmentBuilder> implements Provider<GridListFragmentBuilder> {
    private Binding<Context> contextBinding;
    private Binding<PreferencesEndPoint> preferencesBinding;
    private Binding<BundleFactory> bundleFactoryBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public GridListFragmentBuilder$$InjectAdapter() {
        // true marks the binding as a singleton, matching the @Singleton on the class, so one
        // shared instance is kept rather than a new one per request.
        super("com.bridato.syncdrive.android.ui.gui.fragments.util.GridListFragmentBuilder", "members/com.bridato.syncdrive.android.ui.gui.fragments.util.GridListFragmentBuilder", true, GridListFragmentBuilder.class);
    }

    @Override
    public void attach(Linker linker) {
        contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", GridListFragmentBuilder.class, getClass().getClassLoader());
        preferencesBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", GridListFragmentBuilder.class, getClass().getClassLoader());
        bundleFactoryBinding = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", GridListFragmentBuilder.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", GridListFragmentBuilder.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are get dependencies, not members dependencies, because they are constructor
        // arguments.
        getBindings.add(contextBinding);
        getBindings.add(preferencesBinding);
        getBindings.add(bundleFactoryBinding);
        getBindings.add(apiConfigManagerBinding);
    }

    @Override
    public GridListFragmentBuilder get() {
        // The argument order must match the constructor: context, preferences, bundle factory,
        // then config manager.
        return new GridListFragmentBuilder(contextBinding.get(), preferencesBinding.get(), bundleFactoryBinding.get(), apiConfigManagerBinding.get());
    }

}
