/*
 * Builds CustomTypefaceSpan through its injectable constructor. attach resolves the Context
 * binding, getDependencies reports it as a construction dependency, and get passes its value into
 * the constructor.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CustomTypefaceSpan$$InjectAdapter extends Binding implements Provider {

    private Binding<Context> contextBinding;

    @Override
    public final Object get() {
        CustomTypefaceSpan result = new CustomTypefaceSpan(contextBinding.get());
        return result;
    }

    public CustomTypefaceSpan$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation on
        // the class.
        super("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan",
                "members/com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan", true,
                CustomTypefaceSpan.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker linker) {
        // The Context binding is looked up by its class name as the key.
        contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context",
                CustomTypefaceSpan.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        // Reported under getBindings, not injectMembersBindings, because the Context value is
        // needed to construct the span and no fields are injected.
        getBindings.add(contextBinding);
    }

}
