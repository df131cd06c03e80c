/*
 * Lets Dagger build CastObjectFactory instances: attach resolves the Context binding,
 * getDependencies reports it as a constructor dependency, and get creates a new factory from that
 * context on every call, since the binding is not a singleton.
 */
package com.bridato.syncdrive.android.ui.cast.object;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Cast Object Factory Dagger injector class.
 */
public final class CastObjectFactory$$InjectAdapter extends Binding<CastObjectFactory> implements
        Provider<CastObjectFactory> {

    private Binding<Context> context;

    public CastObjectFactory$$InjectAdapter() {
        // Unlike the member-only adapters, this one passes a provide key, which is what allows it
        // to be asked for a CastObjectFactory.
        super("com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory", "members/com" +
                        ".bridato.syncdrive.android.ui.cast.object.CastObjectFactory", NOT_SINGLETON,
                CastObjectFactory.class);
    }

    /**
     * used internally to link bindings/provides together
     */
    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", CastObjectFactory.class,
                getClass().getClassLoader());
    }

    /**
     * Used internally retrieve dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
    }

    @Override
    public CastObjectFactory get() {
        return new CastObjectFactory(context.get());
    }

}
