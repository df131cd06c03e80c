/*
 * Supplies NetworkSwitchingDialogs to the Dagger injector as both a Binding and a javax.inject
 * Provider. attach looks up one binding for each constructor dependency, and getDependencies
 * reports those four to the graph. get builds the instance from their current values, so attach
 * must run before get.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NetworkSwitchingDialogs$$InjectAdapter extends Binding<NetworkSwitchingDialogs> implements Provider<NetworkSwitchingDialogs> {
    private Binding<Log> logBinding;
    private Binding<LooperUtils> looperUtilsBinding;
    private Binding<ConnectivityState> connectivityStateBinding;
    private Binding<ToastFactory> toastFactoryBinding;

    public NetworkSwitchingDialogs$$InjectAdapter() {
        // The provision key and the members key both name the class, and true marks the binding as
        // a singleton, matching the class's @Singleton.
        super("com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs", "members/com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs", true, NetworkSwitchingDialogs.class);
    }

    @Override
    public final void attach(Linker linker) {
        // Each dependency is requested by its fully qualified type name, with
        // NetworkSwitchingDialogs as the requester and this adapter's class loader used for the
        // lookup.
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log",
                NetworkSwitchingDialogs.class, getClass().getClassLoader());
        looperUtilsBinding = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils",
                NetworkSwitchingDialogs.class, getClass().getClassLoader());
        connectivityStateBinding = (Binding<ConnectivityState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState",
                NetworkSwitchingDialogs.class, getClass().getClassLoader());
        toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory",
                NetworkSwitchingDialogs.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are constructor arguments, so they go into getBindings and nothing is added to
        // injectMembersBindings.
        getBindings.add(logBinding);
        getBindings.add(looperUtilsBinding);
        getBindings.add(connectivityStateBinding);
        getBindings.add(toastFactoryBinding);
    }

    @Override
    public final NetworkSwitchingDialogs get() {
        return new NetworkSwitchingDialogs(logBinding.get(),
                                           looperUtilsBinding.get(),
                                           connectivityStateBinding.get(),
                                           toastFactoryBinding.get());
    }

}
