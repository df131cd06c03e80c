/*
 * Hands a sync session its settings storage, device information, transport, database factory and
 * protocol codec factory, each through its own getter.
 */
package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.OkTransport.NabTransport;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;

public interface Configuration {
    SettingsStorage getSettings();
    DeviceInformation getDeviceInfo();
    NabTransport getTransport();
    DatabaseFactory getDatabaseFactory();
    ProtocolCodecFactory getProtocolCodecFactory();
}
