/*
 * Declares the string keys used to look up connection URLs, the network timeout, the retry count
 * and delay, and device model, software, tablet and platform details in system information; it
 * adds only constants to SystemInfo.
 */
package com.torsavio.android.sync.glue.systeminfo;

import com.torsavio.dsp.service.systeminfo.SystemInfo;

/**
 * System information interface for providing the SyncSdk information.
 */
public interface SyncplatformSystemInfo extends SystemInfo {

    /**
     * Each constant is the lookup key itself, not the setting's value.
     */
    String SM_CONNECTION_URL = "sm_connection_url";

    String WSG_CONNECTION_URL = "wsg_connection_url";

    String CONNECTION_NETWORK_TIMEOUT = "network_timeout";

    String NETWORK_RETRIES_COUNT = "network_retries_count";

    String NETWORK_RETRY_DELAY = "network_retry_delay";

    String SYNCPLATFORM_DEVICE_BASE_MODEL = "syncplatform_device_base_model";

    String SYNCPLATFORM_DEVICE_MODEL = "syncplatform_device_model";

    String SYNCPLATFORM_DEVICE_SOFTWARE_VERSION = "syncplatform_device_software_version";

    String SYNCPLATFORM_DEVICE_SOFTWARE_TYPE = "device_software_type";

    String DEVICE_TABLET_TYPE = "device_tablet_type";
    
    String DEVICE_PLATFORM = "platform";
}
