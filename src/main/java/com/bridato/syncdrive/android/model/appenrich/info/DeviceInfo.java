package com.bridato.syncdrive.android.model.appenrich.info;

import com.bridato.syncdrive.android.model.appenrich.config.ConfigManager;
import com.bridato.syncdrive.android.model.appenrich.http.AppenrichHttpClient;
import com.minonia.android.util.Log;

import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Sends the device's information to the app-enrichment service once, when the user allows it;
 * turning it off is sent too, and allows a later send again.
 */
@Singleton
public class DeviceInfo {

    /** The extra under which VaultSyncManager hands the sync account to SyncAdapterIntentService. */
    public static final String ACCOUNT = "account";

    private final ConfigManager configManager;
    private final Provider<AppenrichHttpClient> httpClientProvider;
    private final ThreadFactory threadFactory;
    private final Log log;

    @Inject
    public DeviceInfo(ConfigManager configManager, Provider<AppenrichHttpClient> httpClientProvider,
            ThreadFactory threadFactory, Log log) {
        this.configManager = configManager;
        this.httpClientProvider = httpClientProvider;
        this.threadFactory = threadFactory;
        this.log = log;
    }

    public final void uploadDeviceInfo(final boolean enabled) {
        if (enabled && configManager.isDeviceInfoSent()) {
            return;
        }
        threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (httpClientProvider.get().sendDeviceInfo(enabled)) {
                        configManager.setDeviceInfoSent(enabled);
                    }
                } catch (Exception e) {
                    log.verboseWithThrowable("DeviceInfo", "device info not sent", e);
                }
            }
        }).start();
    }
}
