/*
 * Dagger 1 binding for ResourcesHelper. attach resolves the android Resources binding by key,
 * getDependencies lists it for the graph, and get wraps its value in a new ResourcesHelper.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.res.Resources;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ResourcesHelper$$InjectAdapter extends Binding<ResourcesHelper> implements Provider<ResourcesHelper> {
    private Binding<Resources> resources;

    public ResourcesHelper$$InjectAdapter() {
        // True flags the binding as singleton, in line with @Singleton on ResourcesHelper.
        super("com.bridato.syncdrive.android.ui.util.ResourcesHelper", "members/com.bridato.syncdrive.android.ui.util.ResourcesHelper", true, ResourcesHelper.class);
    }

    @Override
    public void attach(Linker linker) {
        this.resources = (Binding) linker.requestBinding("android.content.res.Resources", ResourcesHelper.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(this.resources);
    }

    @Override
    public ResourcesHelper get() {
        // Requires attach to have run first; until then resources is null.
        return new ResourcesHelper(this.resources.get());
    }
}
