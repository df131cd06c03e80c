/*
 * Dagger 1 binding that builds DetailTitleHelper: attach asks the Linker for the Context binding,
 * getDependencies reports it so the graph links it first, and get passes the resolved Context to
 * the constructor. The true flag given to the super constructor marks the binding as a singleton,
 * in line with the class's @Singleton.
 */
package com.bridato.syncdrive.android.ui.gui;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DetailTitleHelper$$InjectAdapter extends Binding<DetailTitleHelper> implements Provider<DetailTitleHelper> {
    private Binding<Context> contextBinding;

    public DetailTitleHelper$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.DetailTitleHelper", "members/com.bridato.syncdrive.android.ui.gui.DetailTitleHelper", true, DetailTitleHelper.class);
    }

    public void attach(Linker linker) {
        this.contextBinding = (Binding) linker.requestBinding("android.content.Context", DetailTitleHelper.class, getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> set) {
        getBindings.add(this.contextBinding);
    }

    public DetailTitleHelper get() {
        return new DetailTitleHelper(this.contextBinding.get());
    }
}
