package com.torsavio.android.handler;

import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.UUID;

/**
 *
 * An event handler that copies system information properties into the session
 * when the session is loaded or stored.
 *
 * @see AbstractHandler
 */
public class SessionHandler extends AbstractHandler {

    private static final String TAG = SessionHandler.class.getSimpleName();

    public SessionHandler() {
        super("sp/action/sessionManagement/resp");
    }

    /**
     * <p>
     * Handler method to write system property values to a <code>SessionManager</code> object:
     * network timeout, retry count and retry delay, phone number, connection URLs, logging flag,
     * platform and device information.
     * </p>
     */
    @Override
    public void handleEventInternal(Event event, ServiceReference service) throws Exception {
        // when the session is loaded or stored

        if ("sp/action/sessionManagement/load".equals(event.getName()) || "sp/action/sessionManagement/store".equals(event.getName())) {
            // The same copy runs on both load and store, so configuration values overwrite session
            // values each time.
            SessionManager session = getSession();

            // restore modified properties
            copyIntProperty(session, "network_timeout_int", "network_timeout");
            // Each of these throws code 11 on a missing or non-numeric property, which skips every
            // later step.
            copyIntProperty(session, "network_retries_count_int", "network_retries_count");
            copyIntProperty(session, "network_retry_delay_int", "network_retry_delay");

            // restore non-standard properties, setting defaults
            if (!session.contains("phoneNumber"))
                copyStringProperty(session, "phoneNumber", "device_mdn");

            // Read before the removal (the session is the first system info), so that only a
            // missing configuration property leaves no URL in the session.
            String smConnectionUrl = bundleContext.getProperty("sm_connection_url");
            session.remove("sm_connection_url");
            if (smConnectionUrl != null) {
                session.putString("sm_connection_url", smConnectionUrl);
            }

            // Set only once. An existing session value is kept, and a missing or non-"true"
            // property (case ignored) gives false.
            if (!session.contains("log_enabled")) {
                String logEnabled = bundleContext.getProperty("log_enabled");
                session.putBoolean("log_enabled", ((logEnabled != null) && ("true".equalsIgnoreCase(logEnabled))));
            }

            // The address the settings applied is kept; the property fills a session without one.
            if (session.getString("wsg_connection_url", null) == null) {
                copyStringProperty(session, "wsg_connection_url", "wsg_connection_url");
            }

            // persist WSG platform type
            copyStringProperty(session, "platform", "platform");

            // Retrieve current device capabilities
            String deviceModel = bundleContext.getProperty("syncplatform_device_model");
            String platformVersion = bundleContext.getProperty("device_software_version");

            // Fallback built from configuration. For example, platform "android", manufacturer
            // "Acme" and model "X1" give "torsavio.android.Acme X1". Missing parts appear as
            // "null".
            if (deviceModel == null || deviceModel.trim().isEmpty()) {
                deviceModel = "torsavio." + bundleContext.getProperty("platform") + "."
                + bundleContext.getProperty("device_manufacturer") + " " + bundleContext.getProperty("device_model");
            }
            
            log.debug(TAG, "%s is %s", "syncplatform_device_model", deviceModel);
            session.putString("syncplatform_device_model", deviceModel);

            log.debug(TAG, "%s is %s", "syncplatform_device_model", deviceModel);
            session.putString("device_name", bundleContext.getProperty("device_manufacturer") + " " + bundleContext.getProperty("device_model"));

            String platformBaseModel = bundleContext.getProperty("syncplatform_device_base_model");
            if(platformBaseModel == null || platformBaseModel.trim().isEmpty()) {
                // Falls back to the model stored just above, so this must stay after that
                // putString.
                platformBaseModel = session.getString("syncplatform_device_model", null);
            }
            session.putString(
                    "syncplatform_device_base_model",
                    platformBaseModel);
            
            log.debug(TAG, "%s is %s", "syncplatform_device_base_model", platformBaseModel);
           
            String uuid =  UUID.randomUUID().toString();
            log.debug(TAG, "%s is %s", "UUID", uuid);
            if (!session.contains("UUID"))
                session.putString("UUID", uuid);

            String manufacturerModel = bundleContext.getProperty("device_manufacturer") + "_"
                    + bundleContext.getProperty("device_model");
            // For example, "Acme" and "X1" give "Acme_X1".
            session.putString("device_manufacturer_model", manufacturerModel);
            
            log.debug(TAG, "%s is %s", "device_manufacturer_model", manufacturerModel);

            // For example, type "Android" and version "9" give "Android 9".
            String deviceSoftwareVersion =  bundleContext.getProperty("device_software_type") + " "
                    + platformVersion;
            
            log.debug(TAG, "%s is %s", "syncplatform_device_software_version", deviceSoftwareVersion);
            session.putString("syncplatform_device_software_version",
                    deviceSoftwareVersion);
            
            copyStringProperty(session,"platfrom_version", "platfrom_version");

        }
    }

    /**
     * Integer.valueOf also throws NumberFormatException on a null value, so a missing property
     * fails with code 11 too.
     */
    private void copyIntProperty(SessionManager session, String propertyName, String configPropertyName)
            throws SyncPlatformServiceException {
        String sValue = bundleContext.getProperty(configPropertyName);
        try {
            session.putInt(propertyName, Integer.valueOf(sValue).intValue());
        } catch (NumberFormatException ex) {
            throw new SyncPlatformServiceException(11,
                    "Incorrect system info property " + configPropertyName + ": " + sValue + ". Integer value expected.");
        }
    }

    /**
     * A missing configuration property leaves any existing session value untouched.
     */
    private void copyStringProperty(SessionManager session, String propertyName, String configPropertyName) {
        String sValue = bundleContext.getProperty(configPropertyName);
        if (sValue != null) {
            session.putString(propertyName, sValue);
        }
    }

}
