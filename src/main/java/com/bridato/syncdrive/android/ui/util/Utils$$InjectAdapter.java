/*
 * Dagger 1 binding that builds the singleton Utils from a PreferenceManager, a DataEncryption and
 * an ApiConfigManager. attach resolves each by its fully qualified type key, getDependencies
 * reports the three for graph validation, and get constructs Utils from their values. The binding
 * fields are null until attach runs.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.cipher.DataEncryption;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.bridato.syncdrive.android.ui.util.Utils
 */
public final class Utils$$InjectAdapter extends Binding implements Provider {
    private Binding<PreferenceManager> preferenceManagerBinding;
    private Binding<DataEncryption> dataEncryptionBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public Utils$$InjectAdapter() {
        // true marks a singleton binding, in line with @Singleton on Utils, so one instance is
        // shared.
        super("com.bridato.syncdrive.android.ui.util.Utils", "members/com.bridato.syncdrive.android.ui.util.Utils", true, Utils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // Key strings must match the providing bindings exactly; a misspelled key leaves the
        // dependency unresolved when the graph is linked.
        preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", Utils.class, getClass().getClassLoader());
        dataEncryptionBinding = (Binding<DataEncryption>) linker.requestBinding("com.bridato.syncdrive.android.model.util.cipher.DataEncryption", Utils.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", Utils.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        getBindings.add(preferenceManagerBinding);
        getBindings.add(dataEncryptionBinding);
        getBindings.add(apiConfigManagerBinding);
    }

    @Override
    public final Object get() {
        // Arguments follow the constructor order: PreferenceManager, DataEncryption,
        // ApiConfigManager.
        Utils result = new Utils(preferenceManagerBinding.get(), dataEncryptionBinding.get(), apiConfigManagerBinding.get());
        return result;
    }

}
