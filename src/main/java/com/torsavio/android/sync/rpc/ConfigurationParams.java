/*
 * Holds string keys for the parameter maps passed to sync operations. PARAM_ACCOUNT_NAME equals
 * the "accountName" key that the alarm receiver puts in its event map.
 */
package com.torsavio.android.sync.rpc;

/**
 * Defines configuration parameter names.
 */
public interface ConfigurationParams {
    public static final String PARAM_FULL_SYNC = "FULL_SYNC";

    public static final String PARAM_OPERATION_TRIGGER = "OP_TRIGGER";

    public static final String PARAM_PROVIDER_URI = "PROVIDER_URI";

    public static final String DEVICE_TABLET_TYPE = "device_tablet_type";
    
    public static final String PARAM_ACCOUNT_NAME = "accountName";

    public static final String PARAM_FORCED_SYNC = "FORCEFULL_SYNC";
}
