/*
 * Dagger 1 binding that builds SyncAllNowMenuHelper through its constructor. The linker first
 * calls attach, which looks up one binding for each constructor parameter by its fully qualified
 * type key. getDependencies then reports those seven bindings so the graph can be checked and
 * linked. get finally takes a value from each binding and passes the values in parameter order.
 * attach must have run before get, because every binding field stays null until then.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper
 */
public final class SyncAllNowMenuHelper$$InjectAdapter extends Binding implements Provider {
    /**
     * One binding for each constructor parameter, filled by attach. The field order is the same as
     * the argument order used in get.
     */
    private Binding<SyncState> syncStateBinding;
    private Binding<SyncUtils> syncUtilsBinding;
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<PreferenceManager> preferenceManagerBinding;
    private Binding<NabUtil> nabUtilBinding;
    private Binding<Appenrich> appenrichBinding;

    public SyncAllNowMenuHelper$$InjectAdapter() {
        // The first key is used for constructor injection and the second for members injection.
        // false leaves the binding unscoped, so each get call builds a new helper. The class
        // argument names the type that requires this binding.
        super("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", "members/com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", false, SyncAllNowMenuHelper.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // Each key string must equal the key under which some module or adapter provides that
        // type, or linking reports a missing binding. The helper class is passed as the requester,
        // and this adapter's class loader is used to find the other adapters.
        syncStateBinding = (Binding<SyncState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncState", SyncAllNowMenuHelper.class, getClass().getClassLoader());
        syncUtilsBinding = (Binding<SyncUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils", SyncAllNowMenuHelper.class, getClass().getClassLoader());
        preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", SyncAllNowMenuHelper.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncAllNowMenuHelper.class, getClass().getClassLoader());
        preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", SyncAllNowMenuHelper.class, getClass().getClassLoader());
        nabUtilBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", SyncAllNowMenuHelper.class, getClass().getClassLoader());
        appenrichBinding = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", SyncAllNowMenuHelper.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        // Only constructor dependencies are reported, all as get bindings; nothing is added to the
        // members-injection set.
        getBindings.add(syncStateBinding);
        getBindings.add(syncUtilsBinding);
        getBindings.add(preferencesEndPointBinding);
        getBindings.add(apiConfigManagerBinding);
        getBindings.add(preferenceManagerBinding);
        getBindings.add(nabUtilBinding);
        getBindings.add(appenrichBinding);
    }

    @Override
    public final Object get() {
        // Arguments follow the constructor's parameter order: SyncState, SyncUtils,
        // PreferencesEndPoint, ApiConfigManager, PreferenceManager, NabUtil, Appenrich.
        SyncAllNowMenuHelper result = new SyncAllNowMenuHelper(syncStateBinding.get(), syncUtilsBinding.get(), preferencesEndPointBinding.get(), apiConfigManagerBinding.get(), preferenceManagerBinding.get(), nabUtilBinding.get(), appenrichBinding.get());
        return result;
    }

}
