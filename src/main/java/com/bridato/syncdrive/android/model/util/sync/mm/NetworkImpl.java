package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.syncdrive.android.model.util.WifiStatusProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The message backup may go out over Wi-Fi; a call allowed to use mobile data skips this check.
 */
@Singleton
public class NetworkImpl implements Network {

    private final WifiStatusProvider wifiStatusProvider;

    @Inject
    public NetworkImpl(WifiStatusProvider wifiStatusProvider) {
        this.wifiStatusProvider = wifiStatusProvider;
    }

    @Override
    public final boolean isNetworkAllowed() {
        return wifiStatusProvider.isWifiConnected();
    }
}
