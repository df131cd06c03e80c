package com.torsavio.syncml.sdk.configurator;

/**
 * The device as the sync engine describes it to the server (DevInf, SIRP).
 */
public interface DeviceInformation {

    String getDeviceId();

    String getDeviceType();

    String getHardwareVersion();

    String getManufacturer();

    int getMaxMsgSize();

    void setMaxMsgSize(int maxMsgSize);

    String getPlatformVersion();

    String getAndroidDeviceModel();

    String getModel();

    String getSoftwareVersion();

    boolean isUTCSupported();

    String getUUID();

    String getMergedOrGEDInfo();
}
