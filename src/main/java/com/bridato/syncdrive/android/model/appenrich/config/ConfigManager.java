/*
 * Applies changes to the config held by the cached store. Each setter reads the current Config,
 * changes one entry, stamps lastUpdateTime with the current time and writes the whole Config back
 * through setConfig. setRatingScreenState, setDeviceInfoSent and setReAuthRequired skip the write
 * when the stored value already matches; markRated writes on every call.
 */
package com.bridato.syncdrive.android.model.appenrich.config;

import com.bridato.syncdrive.android.model.appenrich.GlobalInfo;
import com.bridato.syncdrive.android.model.appenrich.utils.DateUtils;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads and updates the rating-oriented global config
 *
 */
@Singleton
public class ConfigManager {
    private final GlobalInfo globalInfo;

    private final ConfigStore configStore;


    @Inject
    public ConfigManager(GlobalInfo globalInfo, CachedConfigStoreImpl configStore) {
        this.globalInfo = globalInfo;
        this.configStore = configStore;
    }

    /**
     * Sets the rated flag, records the current app version when rated and the timestamp, then
     * writes it back.
     */
    public final void markRated(boolean hasRated) {
        // The Config returned here can be the store's cached object. The setters below change it
        // in place, and setConfig then clears that cache.
        Config config = getConfig();
        config.setHasRated(hasRated);
        // Only a true flag records the version; clearing the flag leaves any earlier stored
        // version in place.
        if (hasRated) {
            config.setAppVersionWhenLastRated(globalInfo.getVersionName());
        }
        setConfig(config.setLastUpdateTime(DateUtils.currentTime()));
    }

    public final void setRatingScreenState(Config.RatingScreenState value) {
        Config config = getConfig();
        // Comparing first avoids rewriting the store and moving lastUpdateTime when nothing
        // changes.
        if (config.getRatingScreenState() != value) {
            setConfig(config
                    .setRatingScreenState(value)
                    .setLastUpdateTime(DateUtils.currentTime()));
        }
    }


    public final void setDeviceInfoSent(boolean value) {
        Config config = getConfig();
        if (config.hasDeviceInfoSent() != value) {
            setConfig(config
                    .setDeviceInfoSent(value)
                    .setLastUpdateTime(DateUtils.currentTime()));
        }
    }

    public final boolean isDeviceInfoSent() {
        return getConfig().hasDeviceInfoSent();
    }

    public final void setReAuthRequired(boolean value) {
        Config config = getConfig();
        if (config.isReAuthRequired() != value) {
            setConfig(config
                    .setReAuthRequired(value)
                    .setLastUpdateTime(DateUtils.currentTime()));
        }
    }


    public final void setConfig(Config config) {
        configStore.setConfig(config);
    }

    public final Config getConfig() {
        return configStore.getConfig();
    }

    public final void setConfig(Map<String, String> config) {
        configStore.setConfig(config);
    }
}
