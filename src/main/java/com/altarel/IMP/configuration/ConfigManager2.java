/*
 * Holds the process-wide AppConfig in a lazily created singleton. Creating the instance loads the
 * PublicSDK partner configuration. setPartner, setConfig and onUserChanged replace it later, and
 * reset drops the instance so the next access builds a fresh one that starts again from PublicSDK.
 * The static accessors synchronize on the class, so reads and replacements of the config don't
 * interleave.
 */
package com.altarel.IMP.configuration;

import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.User;
import com.altarel.util.IMPUtil;

public class ConfigManager2 {
    private AppConfig config;

    private static ConfigManager2 instance;

    public static synchronized ConfigManager2 getInstance() {
        if (instance == null) {
            instance = new ConfigManager2();
        }
        return instance;
    }

    public static synchronized void reset() {
        if (instance != null) {
            instance.clearConfig();
        }
        
        instance = null;
    }
    
    private void clearConfig() {
        config = null;
    }

    private ConfigManager2() {
        loadConfig();
    }

    private synchronized void loadConfig() {
        this.config = configForPartner(IMPUtil.ParentPartnerId
                .fromNameIgnoreCase("PublicSDK"));
    }

    public static synchronized AppConfig getConfig() {
        return getInstance().config;
    }

    public static synchronized void setPartner(
            IMPUtil.ParentPartnerId partnerId) {
        setConfig(configForPartner(partnerId));
    }

    /**
     * A null partner gives DefaultConfig and skips markSdkCaller. Any other partner first records
     * the API key from PlayerInvocationManager and then picks a class: for example, Verizon and
     * verizon_standalone both give VerizonStandaloneConfiguration, and unlisted partners fall back
     * to DefaultConfig. Each call builds a new object.
     */
    public static AppConfig configForPartner(
            IMPUtil.ParentPartnerId partnerId) {
        AppConfig config = new DefaultConfig();
        
        if (partnerId != null) {
            AppConfig.markSdkCaller(PlayerInvocationManager.getInstance().getApiKey());
            
            switch (partnerId) {
                case verizon_standalone:
                case Verizon:
                    config = new VerizonStandaloneConfiguration();
                    break;
                case Vodafone_standalone:
                    config = new VodafoneStandaloneConfiguration();
                    break;
                case SKT_standalone:
                    config = new PartnerStandaloneConfig();
                    break;
                case PublicSDK:
                    config = new PublicSdkConfig();
                    break;
                default:
                    config = new DefaultConfig();
                    break;
            }
        }

        return config;
    }

    public static synchronized void setConfig(AppConfig config) {
        getInstance().config = config;
    }

    public static synchronized void onUserChanged(User user) {
        // If the user's parent partner is known, apply its configuration,
        // unless the current configuration is a ConfigMarker.
        IMPUtil.ParentPartnerId id = partnerForUser(user);
        if (id != null) // Can we determine the user's parent partner?
        {
            // The user's partner options are first copied into the current config in place. Then,
            // unless the config is a ConfigMarker, it is replaced outright by a fresh partner
            // config, so only a ConfigMarker keeps its own object.
            AppConfig config = getConfig();
            if (config instanceof BaseConfig) {
                ((BaseConfig) config)
                        .copyOptionsFrom(configForPartner(id));
            }

            if (!(config instanceof ConfigMarker)) {
                setPartner(id); // Apply it
            }
        }
    }

    private static IMPUtil.ParentPartnerId partnerForUser(
            User user) {
        // A null user gives null, and onUserChanged then leaves the config unchanged.
        return user != null ? IMPUtil.ParentPartnerId.fromNameIgnoreCase(user.getPartnerId()) : null;
    }

    public static synchronized void reload() {
        getInstance().loadConfig();
    }
}
