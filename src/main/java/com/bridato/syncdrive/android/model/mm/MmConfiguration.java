/*
 * Supplies string settings to the platform Configuration interface from a map filled once in the
 * constructor, and derives defaultServer from ApiConfigManager on each lookup.
 */
package com.bridato.syncdrive.android.model.mm;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MmConfiguration implements Configuration {

    private final HashMap<String, String> config = new HashMap<>();

    private final ApiConfigManager apiConfigManager;

    private final Log log;

    @Inject
    public MmConfiguration(ApiConfigManager apiConfigManager, Log pLogger, Client client) {
        this.apiConfigManager = apiConfigManager;
        log = pLogger;
        config.put("useProxy", "false");
        config.put("acceptAnySslCert", "false");
        // The user agent is the client's session ID, and the authorization header value keeps a
        // {token} placeholder to be filled elsewhere.
        config.put("userAgent", client.getSessionId());
        config.put("sendAuthorizationHeader", "true");
        config.put("authorizationHttpHeaderName", "Authorization");
        config.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        config.put("useCookieContentProvider", "false");
        config.put("useGZIP", "false");
        config.put("disableCookies", "true");
        // The log level is stored as a string: 2 when logging is enabled, otherwise 4.
        if (log.isEnabled()) {
            config.put("logLevel", Integer.toString(2));
        } else {
            config.put("logLevel", Integer.toString(4));
        }
    }

    @Override
    public final String getStringValue(String key) {
        String value;
        // Map entries always win over the derived value; a null key fails containsKey and then
        // throws NullPointerException at the equals check below.
        if (config.containsKey(key)) {
            value = config.get(key);
        } else {
            if (key.equals("defaultServer")) {
                // Drop the trailing character of the configured server address
                String url = apiConfigManager.getServerProtocol();
                // A protocol value of length n becomes its first n-1 characters; an empty value
                // makes substring throw StringIndexOutOfBoundsException.
                value = url.substring(0, url.length() - 1);
            } else {

                // Any other missing key is logged as a warning and returns null, which callers
                // must handle.
                log.warn("MmConfiguration", "Missing MM config - getStringValue(%s)", key);
                value = null;
            }
        }
        return value;
    }
}
