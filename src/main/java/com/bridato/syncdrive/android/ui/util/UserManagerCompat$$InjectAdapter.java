/*
 * Dagger 1 binding that builds UserManagerCompat from a Context, a Build and a Process wrapper
 * from the com.minonia package. attach looks up the three bindings, getDependencies lists them,
 * and get constructs the object. get relies on attach having run first.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;

import com.minonia.mockable.android.os.Build;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.bridato.syncdrive.android.ui.util.UserManagerCompat
 */
public final class UserManagerCompat$$InjectAdapter extends Binding implements Provider {
    private Binding<Context> contextBinding;
    private Binding<Build> buildBinding;
    private Binding<com.minonia.mockable.android.os.Process> processBinding;

    public UserManagerCompat$$InjectAdapter() {
        // true marks the binding as a singleton, matching @Singleton on the class.
        super("com.bridato.syncdrive.android.ui.util.UserManagerCompat", "members/com.bridato.syncdrive.android.ui.util.UserManagerCompat", true, UserManagerCompat.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", UserManagerCompat.class, getClass().getClassLoader());
        buildBinding = (Binding<Build>) linker.requestBinding("com.minonia.mockable.android.os.Build", UserManagerCompat.class, getClass().getClassLoader());
        // Written fully qualified because the simple name Process would otherwise resolve to
        // java.lang.Process.
        processBinding = (Binding<com.minonia.mockable.android.os.Process>) linker.requestBinding("com.minonia.mockable.android.os.Process", UserManagerCompat.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        getBindings.add(contextBinding);
        getBindings.add(buildBinding);
        getBindings.add(processBinding);
    }

    @Override
    public final Object get() {
        // Arguments follow the constructor's order: Context, Build, Process.
        UserManagerCompat result = new UserManagerCompat(contextBinding.get(), buildBinding.get(), processBinding.get());
        return result;
    }

}
