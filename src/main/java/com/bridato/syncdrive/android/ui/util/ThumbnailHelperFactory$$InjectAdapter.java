/*
 * Dagger 1 binding that builds ThumbnailHelperFactory. attach requests three bindings whose keys
 * wrap Log, ThumbnailCacheManager and ThumbnailCachingConfig in javax.inject.Provider, so the
 * factory receives providers it can call later instead of ready instances. getDependencies reports
 * them, and get passes the provider from each in constructor order. attach must run before get.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.bridato.syncdrive.android.ui.util.ThumbnailHelperFactory
 */
public final class ThumbnailHelperFactory$$InjectAdapter extends Binding implements Provider {
    private Binding<Provider<Log>> logProviderBinding;
    private Binding<Provider<ThumbnailCacheManager>> thumbnailCacheManagerProviderBinding;
    private Binding<Provider<ThumbnailCachingConfig>> thumbnailCachingConfigProviderBinding;

    public ThumbnailHelperFactory$$InjectAdapter() {
        // false leaves the binding unscoped, so each get call returns a new factory.
        super("com.bridato.syncdrive.android.ui.util.ThumbnailHelperFactory", "members/com.bridato.syncdrive.android.ui.util.ThumbnailHelperFactory", false, ThumbnailHelperFactory.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // The key includes the Provider wrapper and its type argument; it must match exactly for
        // the linker to resolve it.
        logProviderBinding = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>", ThumbnailHelperFactory.class, getClass().getClassLoader());
        thumbnailCacheManagerProviderBinding = (Binding<Provider<ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", ThumbnailHelperFactory.class, getClass().getClassLoader());
        thumbnailCachingConfigProviderBinding = (Binding<Provider<ThumbnailCachingConfig>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig>", ThumbnailHelperFactory.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        getBindings.add(logProviderBinding);
        getBindings.add(thumbnailCacheManagerProviderBinding);
        getBindings.add(thumbnailCachingConfigProviderBinding);
    }

    @Override
    public final Object get() {
        // get on these bindings yields Provider objects, not Log or cache values, so no thumbnail
        // service is created at this point.
        ThumbnailHelperFactory result = new ThumbnailHelperFactory(logProviderBinding.get(), thumbnailCacheManagerProviderBinding.get(), thumbnailCachingConfigProviderBinding.get());
        return result;
    }

}
