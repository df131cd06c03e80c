/*
 * Dagger 1 binding that builds ThumbnailShadowsUtils from a Log, a Context and a ResourcesHelper.
 * attach resolves the three bindings by type key, getDependencies reports them for graph checking,
 * and get passes their values to the constructor. attach must come first, since the binding fields
 * are null until it runs.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;

import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils
 */
public final class ThumbnailShadowsUtils$$InjectAdapter extends Binding implements Provider {
    private Binding<Log> logBinding;
    private Binding<Context> contextBinding;
    private Binding<ResourcesHelper> resourcesHelperBinding;

    public ThumbnailShadowsUtils$$InjectAdapter() {
        // true marks the binding as a singleton, matching the class's @Singleton, so the graph
        // keeps one instance.
        super("com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils", "members/com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils", true, ThumbnailShadowsUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", ThumbnailShadowsUtils.class, getClass().getClassLoader());
        contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ThumbnailShadowsUtils.class, getClass().getClassLoader());
        resourcesHelperBinding = (Binding<ResourcesHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ResourcesHelper", ThumbnailShadowsUtils.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        getBindings.add(logBinding);
        getBindings.add(contextBinding);
        getBindings.add(resourcesHelperBinding);
    }

    @Override
    public final Object get() {
        // Argument order follows the constructor: Log, Context, ResourcesHelper.
        ThumbnailShadowsUtils result = new ThumbnailShadowsUtils(logBinding.get(), contextBinding.get(), resourcesHelperBinding.get());
        return result;
    }

}
