/*
 * Answers configuration lookups from a map of fixed settings filled once in the constructor. Two
 * keys not in the map, "defaultServer" and "bufferSize", are computed from ApiConfigManager on
 * every call. Any other key logs a warning and yields null. The log level stored depends on
 * whether logging was enabled when the object was built.
 */
package com.bridato.syncdrive.android.model.osg;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Supplies a fixed set of MM configuration settings through the Configuration interface.
 */
@Singleton
public class OsgConfiguration implements Configuration {

    private final HashMap<String, String> settings;

    private final ApiConfigManager apiConfigManager;

    private final Log log;

    @Inject
    public OsgConfiguration(ApiConfigManager apiConfigManager,
        Log log, final Client client) {

        super();
        this.settings = new HashMap<String, String>();
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        settings.put("useProxy", "false");
        settings.put("acceptAnySslCert", "false");
        // The user agent is the client's session id as it was at construction, so a later session
        // change is not seen here.
        settings.put("userAgent", client.getSessionId());
        settings.put("sendAuthorizationHeader", "true");
        settings.put("authorizationHttpHeaderName", "Authorization");
        settings.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        settings.put("useCookieContentProvider", "false");
        settings.put("useGZIP", "false");
        settings.put("disableCookies", "true");
        // Picked once: level 2 when logging is enabled, otherwise 4.
        if (this.log.isEnabled()) {
            settings.put("logLevel", Integer.toString(2));
        } else {
            settings.put("logLevel", Integer.toString(4));
        }
    }

    @Override
    public final String getStringValue(String key) {
		String value = null;
        // The map is checked first, so putting "defaultServer" or "bufferSize" into it would hide
        // the computed values below.
        if(settings.containsKey(key)) {
            value = settings.get(key);
        } else if(key.equals("defaultServer")) {
			String defaultServer = apiConfigManager.getServerPath();
			value = defaultServer.substring(0, defaultServer.length() -1);
        } else if(key.equals("bufferSize")) {
            value = String.valueOf(apiConfigManager.getChunkUploadSize());
        } else {
            // No match: the warning names the key and the method returns null.
            log.warn("OsgConfiguration", "Missing MM config - getStringValue(" + key + ")");
		}
		return value;
	}

}
