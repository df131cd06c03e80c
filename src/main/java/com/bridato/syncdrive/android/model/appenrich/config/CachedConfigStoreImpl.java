/*
 * Caches the Config read from the SharedPreferences-based store. The first getConfig call loads it
 * from the delegate, and later calls return that same object until either setConfig overload
 * writes through and clears the cache.
 */
package com.bridato.syncdrive.android.model.appenrich.config;

import java.util.Map;

import javax.inject.Inject;

public class CachedConfigStoreImpl implements ConfigStore {

    private ConfigStore delegate;

    private Config cachedConfig;

    @Inject
    public CachedConfigStoreImpl(SharedPreferencesBasedConfigStoreImpl configStore) {
        this.delegate = configStore;
    }

    @Override
    public final void setConfig(Config config) {
        delegate.setConfig(config);
        cachedConfig = null;
    }

    @Override
    public final void setConfig(Map<String, String> params) {
        delegate.setConfig(params);
        cachedConfig = null;
    }

    @Override
    public final Config getConfig() {
        // If the delegate returns null, nothing is cached, so the next call asks the delegate
        // again.
        return cachedConfig != null ? cachedConfig : (cachedConfig = delegate.getConfig());
    }
}
