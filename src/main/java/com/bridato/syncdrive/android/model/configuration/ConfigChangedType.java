package com.bridato.syncdrive.android.model.configuration;

/**
 * Which configuration files a reload replaced, as told to the configuration change listeners.
 */
public enum ConfigChangedType {
    CARRIER,
    CLIENT,
    CARRIER_AND_CLIENT,
    NATIVE
}
