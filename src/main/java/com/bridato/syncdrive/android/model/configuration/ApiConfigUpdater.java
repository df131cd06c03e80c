/*
 * Fetches a versioned configuration through SncConfiguration and compares its version with the one
 * stored in PreferenceManager to decide whether to apply it. Applying stores the downloaded
 * carrier list, fetches the handset config or applies defaults, records the new version, and
 * restarts the battery listener. On every path that does not throw, the configuration is then
 * reloaded and one carrier is picked to return. Two pieces of shared state carry between calls:
 * the stored version decides whether later checked calls apply anything, and the selected carrier
 * index in SncConfiguration decides which entry comes back.
 */
package com.bridato.syncdrive.android.model.configuration;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SncConfig;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Downloads the SNC configuration and applies it: carrier list, handset config and the stored
 * config version. The downloadConfig and getCarrierDetails methods are synchronized on this
 * instance. reloadConfig is not.
 */
@Singleton
public class ApiConfigUpdater {
    private final ApiConfigManager apiConfigManager;
    private final Log log;
    private final SncConfiguration sncConfiguration;
    private final DataStorage dataStorage;
    private final Converter converter;
    private final BatteryState batteryState;
    private final PreferenceManager preferenceManager;
    private final TextUtils textUtils;
    /**
     * Set true once a non-empty handset config name has been passed to downloadClientConfigFile,
     * and never set back to false in this class.
     */
    private boolean handsetConfigDownloaded;
    /**
     * Plain flag that stays true only while reloadConfig's own load call runs.
     */
    private boolean reloading;

    @Inject
    public ApiConfigUpdater(ApiConfigManager apiConfigManager, Log log,
            SncConfiguration sncConfiguration,
            DataStorage dataStorage,
            Converter converter,
            BatteryState batteryState,
            PreferenceManager preferenceManager,
            TextUtils textUtils) {
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.sncConfiguration = sncConfiguration;
        this.dataStorage = dataStorage;
        this.converter = converter;
        this.batteryState = batteryState;
        this.preferenceManager = preferenceManager;
        this.textUtils = textUtils;
    }

    /**
     * Skips loading while SncConfiguration reports an update or a reload is already under way, and
     * returns false in that case. Otherwise it returns whatever load() returns. The dirty flag is
     * cleared both before and after, so it ends false whatever load did.
     */
    public final boolean reloadConfig() {
        sncConfiguration.setDirty(false);
        boolean download = false;
        if (!sncConfiguration.isUpdating()) {
            if (!reloading) {
                reloading = true;
                log.verboseFormat("ApiConfigUpdater", "> reloading Config");
                download = sncConfiguration.load();
                reloading = false;
            }
        }
        sncConfiguration.setDirty(false);
        return download;
    }

    public final synchronized CarrierDetails downloadConfig(boolean checkVersion) throws ModelException {
        log.verboseFormat("ApiConfigUpdater", "downloadConfig(checkVersion=%b)", checkVersion);
        // After the negation on the next line, globalConfig is true when the config string is
        // empty. That selects the "default" opCo and the global version key instead of the feature
        // string and the local key.
        boolean globalConfig = !TextUtils.isEmpty(apiConfigManager.getConfigStringAn());
        globalConfig = !globalConfig;
        // Without checkVersion this stays 0, so the server is asked as if nothing were stored, and
        // the download flag below is forced true.
        int currentVersion = 0;
        String opCo = globalConfig ? "default" : apiConfigManager.getFeatureString();
        if (checkVersion) {
            if (globalConfig) {
                currentVersion = preferenceManager.getGlobalVersion();
            } else {
                currentVersion = preferenceManager.getLocalVersion();
            }
        }
        log.verboseFormat("ApiConfigUpdater", "downloadConfig: checkVersion=%b, opCo==%s, currentVersion==%d",
                checkVersion, opCo, Integer.valueOf(currentVersion));
        SncConfig csncConfig = sncConfiguration.downloadSncConfig(opCo, currentVersion);
        // A null result is retried once with the same arguments; a second null throws
        // ModelException.
        if (csncConfig == null) {
            log.verboseFormat("ApiConfigUpdater", "[downloadConfig] try one more time after reset of UA");
            csncConfig = sncConfiguration.downloadSncConfig(opCo, currentVersion);
        }
        log.verboseFormat("ApiConfigUpdater",
                "downloadConfig: checkVersion=%b, opCo==%s, currentVersion==%d, sncConfig==%s", checkVersion, opCo,
                Integer.valueOf(currentVersion), csncConfig);
        if (csncConfig == null) {
            log.verboseFormat("ApiConfigUpdater",
                    "downloadConfig(checkVersion=%b): SNC config is null", checkVersion);
            throw new ModelException("err_illegalargument", "[downloadConfig] SNC config is null");
        }
        int newVersion = Converter.parseIntValue(csncConfig.getVersion());
        // Example: with a stored version of 4 and checkVersion true, a server version of 5 gives
        // true. A server version of 4 gives false, and then nothing is applied, though load() and
        // the carrier pick still run.
        boolean download = newVersion > currentVersion || !checkVersion;
        log.verboseFormat("ApiConfigUpdater", "downloadConfig: newVersion=%d, download==%b", Integer.valueOf(newVersion), download);

        // Stays null unless a carrier list is downloaded here; a null is later replaced by the
        // selected entry of the stored list.
        CarrierDetails carrierDetails = null;
        if (download) {
            log.verboseFormat("ApiConfigUpdater",
                    "+downloadUpdatedFiles(checkVersion==%b, globl==%b, currentVersion==%d, sncConfig==%s, newVersion==%d)",
                    checkVersion, globalConfig, currentVersion, csncConfig, newVersion);

            // A response without carriers skips the carrier file and keeps whatever carrier list
            // SncConfiguration already holds.
            if (null != csncConfig.getCarriers()) {
                log.verboseFormat("ApiConfigUpdater",
                        "downloadConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : download attempt",
                        checkVersion, currentVersion, newVersion);
                // request carrier specific configurations
                Config carrierConfigsHolder = sncConfiguration.downloadCarrierFile(csncConfig.getCarriers(),
                        dataStorage.getCarrierConfigPath());
                // A null holder, a null list or an empty list all throw before any version is
                // recorded, so the stored version stays old and the next checked call compares
                // against it again.
                if (carrierConfigsHolder == null
                 || carrierConfigsHolder.getCarrierDetails() == null
                 || carrierConfigsHolder.getCarrierDetails().isEmpty()) {
                    log.verboseFormat("ApiConfigUpdater",
                            "downloadConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : download failed",
                            checkVersion, currentVersion, newVersion);
                    throw new ModelException("err_illegalargument", "[downloadConfig] No carrier found in response");
                }
                sncConfiguration.setCarrierDetailsList(carrierConfigsHolder.getCarrierDetails());
                // Index -1 means no carrier is selected yet, so the first downloaded entry is
                // returned; otherwise the choice is left to apiConfigManager.
                if (-1 == sncConfiguration.getSelectedCarrierIndex()) {
                    carrierDetails = carrierConfigsHolder.getCarrierDetails().get(0);
                } else {
                    carrierDetails = apiConfigManager.getCarrierDetails();
                }
                log.verboseFormat("ApiConfigUpdater",
                        "downloadConfig(checkVersion=%b): currentVersion=%d, newVersion=%d : downloaded successfully",
                        checkVersion, currentVersion, newVersion);
            }


            log.verboseFormat("ApiConfigUpdater", "+downloadClientConfigurationIfNecessary(csncConfig==%s)", csncConfig);
            // A null handset config leaves client configuration untouched, while an empty one
            // applies defaults instead of downloading a file.
            if (null != csncConfig.getHandsetConfig()) {
                log.verboseFormat("ApiConfigUpdater", "+downloadClientConfigurationIfNecessary, handsetConfig==%s",
                        csncConfig.getHandsetConfig());

                if (!TextUtils.isEmpty(csncConfig.getHandsetConfig())) {
                    handsetConfigDownloaded = true;
                    sncConfiguration.downloadClientConfigFile(csncConfig.getHandsetConfig(),
                            dataStorage.getClientConfigPath());
                } else {
                    apiConfigManager.applyDefaults();
                }
                log.verboseFormat("ApiConfigUpdater", "-downloadClientConfigurationIfNecessary, handsetConfig==%s",
                        csncConfig.getHandsetConfig());
            }
            log.verboseFormat("ApiConfigUpdater", "-downloadClientConfigurationIfNecessary(csncConfig==%s)", csncConfig);

            // The new version goes under the same global or local key it was read from, so the
            // next checked call compares against it.
            if (globalConfig) {
                preferenceManager.setGlobalVersion(newVersion);
            } else {
                preferenceManager.setLocalVersion(newVersion);
            }
            batteryState.stopListening();
            batteryState.startListening();
            preferenceManager.checkVersionChange();
            log.verboseFormat("ApiConfigUpdater",
                    "-downloadUpdatedFiles(checkVersion==%b, globl==%b, currentVersion==%d, sncConfig==%s, newVersion==%d)",
                    checkVersion, globalConfig, currentVersion, csncConfig, newVersion);
        }

        // Runs whether or not anything was applied, before the fallback carrier is read from the
        // stored list.
        sncConfiguration.load();

        if (carrierDetails == null) {
            carrierDetails = getDefaultCarrierDetails();
        }

        return carrierDetails;
    }


    /**
     * Returns the stored list's entry at the selected index. If that lookup throws, as get(-1) or
     * an index past the end of a shorter list does, it returns the first entry instead. A null or
     * empty list gives null. Example: three carriers with index 5 make get(5) throw, so carrier 0
     * is returned.
     */
    private CarrierDetails getDefaultCarrierDetails() {
        List<CarrierDetails> carrierList = sncConfiguration.getCarrierDetailsList();
        log.verboseFormat("ApiConfigUpdater", "getCarrierOrDefaultConfig: carrierList is not " +
                        "null=%b,  carrierList.size=%d, carrierIndex=%d",
                carrierList != null,
                carrierList != null ? carrierList.size() : 0, sncConfiguration.getSelectedCarrierIndex());
        if (carrierList != null && !carrierList.isEmpty()) {
            try {
                return carrierList.get(sncConfiguration.getSelectedCarrierIndex());
            } catch (Exception e) {
                e.printStackTrace();
                log.verboseFormat("ApiConfigUpdater", "getCarrierOrDefaultConfig: Returning first item,  carrierList.size=%d, carrierIndex=%d",
                        carrierList.size(), sncConfiguration.getSelectedCarrierIndex());
                return carrierList.get(0);
            }
        } else {
            return null;
        }
    }

    /**
     * Behaves as an unchecked download, so the config is fetched and applied whatever version is
     * stored. The monitor on this instance is taken twice here, which Java allows because monitors
     * are reentrant.
     */
    public final synchronized CarrierDetails getCarrierDetails() throws ModelException {
        return downloadConfig(false);
    }

    /**
     * Once true, stays true for the lifetime of this instance.
     */
    public final boolean isHandsetConfigDownloaded() {
        return handsetConfigDownloaded;
    }
}
