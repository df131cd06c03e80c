/*
 * Keeps string configuration entries in the private preferences file "prefConfigStore". setConfig
 * writes the given entries over the stored ones, and getConfig reads every stored string entry
 * back into a new Config. Both setConfig overloads end in the same map-based write. apply() makes
 * the new values visible to later reads at once while writing them to disk in the background.
 */
package com.bridato.syncdrive.android.model.appenrich.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.minonia.android.util.Log;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shared Preference based Config store (as SharedPreferencesBasedParamsStoreImpl keeps the params).
 */
@Singleton
public class SharedPreferencesBasedConfigStoreImpl implements ConfigStore {
    private final Context context;
    private final Log log;

    @Inject
    public SharedPreferencesBasedConfigStoreImpl(Context context, Log log) {
        // Holding the application context rather than the caller's keeps this singleton from
        // pinning an activity.
        this.context = context.getApplicationContext();
        this.log = log;
    }

    @Override
    public final void setConfig(Config config) {
        // The cast treats a Config as a string map, so both overloads share one write path.
        setConfig((Map<String, String>) config);
    }

    /**
     * Only the given entries are written; stored keys absent from the map are left as they are.
     */
    @Override
    public final void setConfig(Map<String, String> config) {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (Map.Entry<String, String> entry : config.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    @Override
    public final Config getConfig() {
        Config config = new Config(log);
        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            // Entries of any other type in the same file are skipped.
            if (entry.getValue() instanceof String) {
                config.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return config;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("prefConfigStore", Context.MODE_PRIVATE);
    }
}
