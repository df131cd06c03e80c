/*
 * Dagger binding that builds a ContentScannerFactory. attach asks the linker for a binding for
 * each constructor parameter, keyed by its type string. getDependencies reports those seven
 * bindings so the graph can check and link them. get then builds the factory from their values.
 * attach must run before get, because get reads the fields that attach fills.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentScannerFactory$$InjectAdapter extends Binding<ContentScannerFactory> implements Provider<ContentScannerFactory> {
    private Binding<Provider<Log>> logProviderBinding;
    private Binding<Provider<Security>> securityProviderBinding;
    private Binding<Provider<VaultDatabase>> vaultDatabaseProviderBinding;
    private Binding<LocalDescriptionHelper> descriptionHelperBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<Context> contextBinding;
    private Binding<DataStorage> dataStorageBinding;


    public ContentScannerFactory$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, a singleton flag set to
        // true to match @Singleton on the factory, and the class that requires the binding.
        super("com.bridato.syncdrive.android.ui.printshop.ContentScannerFactory", "members/com.bridato.syncdrive.android.ui.printshop.ContentScannerFactory", true, ContentScannerFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key string must equal the injected type exactly. The first three keys request
        // Provider types, so the factory receives providers instead of instances.
        logProviderBinding = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", ContentScannerFactory.class, getClass().getClassLoader());
        securityProviderBinding = (Binding<Provider<Security>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.Security>", ContentScannerFactory.class, getClass().getClassLoader());
        vaultDatabaseProviderBinding = (Binding<Provider<VaultDatabase>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase>", ContentScannerFactory.class, getClass().getClassLoader());
        descriptionHelperBinding = (Binding<LocalDescriptionHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper", ContentScannerFactory.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", ContentScannerFactory.class, getClass().getClassLoader());
        contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ContentScannerFactory.class, getClass().getClassLoader());
        dataStorageBinding = (Binding<DataStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.DataStorage", ContentScannerFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven bindings go into the get set, and none into the members-injection set, because
        // the factory is built only through its constructor.
        getBindings.add(logProviderBinding);
        getBindings.add(securityProviderBinding);
        getBindings.add(vaultDatabaseProviderBinding);
        getBindings.add(descriptionHelperBinding);
        getBindings.add(apiConfigManagerBinding);
        getBindings.add(contextBinding);
        getBindings.add(dataStorageBinding);
    }

    @Override
    public ContentScannerFactory get() {
        // The argument order must match the ContentScannerFactory constructor, where
        // descriptionHelper, apiConfigManager and context come after the three providers.
        return new ContentScannerFactory(logProviderBinding.get(), securityProviderBinding.get(), vaultDatabaseProviderBinding.get(), descriptionHelperBinding.get(), apiConfigManagerBinding.get(), contextBinding.get(), dataStorageBinding.get());
    }

}
