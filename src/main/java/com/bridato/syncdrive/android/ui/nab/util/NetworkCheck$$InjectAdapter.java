package com.bridato.syncdrive.android.ui.nab.util;

import android.net.ConnectivityManager;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Build;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation which allows the {@code NetworkCheck} class to
 * be instantiated and injected with the {@code @Inject} annotation.
 */
public final class NetworkCheck$$InjectAdapter extends Binding<NetworkCheck> implements Provider<NetworkCheck> {

    private Binding<Log> log;
    private Binding<Build> build;
    private Binding<ConnectivityManager> connectivityManager;

    /**
     * Constructs a new instance of this class.
     */
    public NetworkCheck$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key and the singleton flag.
        // False means each get() builds a new NetworkCheck.
        super("com.bridato.syncdrive.android.ui.nab.util.NetworkCheck", "members/com.bridato.syncdrive.android.ui.nab.util.NetworkCheck", false, NetworkCheck.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void attach(Linker linker) {
        // Keys are fully qualified class names, so moving or renaming a dependency type breaks the
        // lookup.
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", NetworkCheck.class, getClass().getClassLoader());
        connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkCheck.class, getClass().getClassLoader());
        build = (Binding<Build>) linker.requestBinding("com.minonia.mockable.android.os.Build", NetworkCheck.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void getDependencies(Set<Binding<?>> required, Set<Binding<?>> injectedMembers) {
        required.add(log);
        required.add(connectivityManager);
        required.add(build);
    }

    /**
     * Obtain an instance of {@link NetworkCheck} injected with the declared dependencies. @returns an instance of {@link NetworkCheck} with its injected dependencies.
     */
    @Override
    public final NetworkCheck get() {
        // Argument order must match the constructor: log, connectivity manager, build.
        return new NetworkCheck(log.get(), connectivityManager.get(), build.get());
    }

}
