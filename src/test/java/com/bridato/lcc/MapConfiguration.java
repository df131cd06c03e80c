/*
 * Serves configuration lookups from a HashMap that the constructor fills with fixed defaults for
 * server, auth header, JSON and logging; put() overrides or adds a key, and getStringValue returns
 * null for a key never set.
 */
package com.bridato.lcc;

import com.bridato.lcc.platform.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's settings for a test, as the app's configurations give them.
 */
public class MapConfiguration implements Configuration {
    private final Map<String, String> values = new HashMap<>();

    public MapConfiguration(String defaultServer, boolean sendAuthorizationHeader) {
        // Tests pass the server's base URL, with a service path appended where the library needs
        // one.
        values.put("defaultServer", defaultServer);
        values.put("useProxy", "false");
        values.put("sendAuthorizationHeader", String.valueOf(sendAuthorizationHeader));
        values.put("authorizationHttpHeaderName", "Authorization");
        values.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        values.put("disableCookies", "true");
        values.put("useJSON", "true");
        values.put("applicationIdentifier", "lcc-test");
        values.put("service", "cloud");
        values.put("logLevel", "4");
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getStringValue(String key) {
        return values.get(key);
    }
}
