/*
 * Provides fixed string settings for the DV client library through the Configuration interface.
 * The constructor fills a map once, and getStringValue serves keys from that map, derives
 * "defaultServer" from ApiConfigManager on every call, and logs any other key as missing and
 * returns null.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DvConfiguration implements Configuration {

    private final Log mLog;
    private final ApiConfigManager mApiConfigManager;
    private final HashMap<String, String> mSettings = new HashMap<>();

    @Inject
    public DvConfiguration(ApiConfigManager apiConfigManager, Log log, Client client) {
        mApiConfigManager = apiConfigManager;
        mLog = log;

        mSettings.put("useProxy", "false");
        mSettings.put("acceptAnySslCert", "false");
        // The user agent is the client's session id, read once at construction.
        mSettings.put("userAgent", client.getSessionId());
        mSettings.put("sendAuthorizationHeader", "true");
        mSettings.put("authorizationHttpHeaderName", "Authorization");
        // Stored verbatim; the {token} placeholder is left in the string as is.
        mSettings.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        mSettings.put("useCookieContentProvider", "false");
        mSettings.put("useGZIP", "false");
        mSettings.put("disableCookies", "true");

        // The level is stored as the decimal string of the android.util.Log constant, VERBOSE when
        // app logging is on and INFO otherwise.
        if (mLog.isEnabled()) {
            mSettings.put("logLevel", Integer.toString(android.util.Log.VERBOSE));
        } else {
            mSettings.put("logLevel", Integer.toString(android.util.Log.INFO));
        }
    }

    @Override
    public final String getStringValue(String key) {
        String value = null;
        // Map keys win, so "defaultServer" is derived only because the constructor never puts it
        // in the map.
        if (mSettings.containsKey(key)) {
            value = mSettings.get(key);
        } else if (key.equals("defaultServer")) {
            String host = mApiConfigManager.getServerHost();
            // Drops the last character of the configured host, so the host must not be empty or
            // substring throws.
            value = host.substring(0, host.length() - 1);
        } else {
            mLog.warn("MmConfiguration", "Missing DV config - getStringValue(%s)", key);
        }
        
        return value;
    }

}
