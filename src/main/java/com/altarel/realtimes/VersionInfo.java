package com.altarel.realtimes;

/**
 * Provides information about the version of the current RealTimes SDK.
 */

public class VersionInfo {
    /**
     * Never instantiated; the class only holds constants.
     */
    private VersionInfo() {
    };
    

    /**
     * Current version of RealTimes SDK (major and minor versions).
     */
    public static final String SDK_VERSION = "1.37";
}
