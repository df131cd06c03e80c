/*
 * Supplies string settings to the LCC platform through its Configuration interface. Fixed values
 * are filled in once at construction. "defaultServer" is computed from ApiConfigManager on every
 * request. Any other unknown key is logged as a warning and returns null.
 */
package com.bridato.syncdrive.android.model.cs;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CsConfiguration implements Configuration {

    /**
     * The settings field initializer runs before this body even though it is declared below, so
     * the puts here find a ready map.
     */
    @Inject
    public CsConfiguration(ApiConfigManager apiConfigManager, Log log, Client client) {
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        settings.put("useProxy", "false");
        settings.put("acceptAnySslCert", "false");
        // The session id is read once here, so a later change in the client is not reflected in
        // userAgent.
        settings.put("userAgent", client.getSessionId());
        settings.put("sendAuthorizationHeader", "true");
        settings.put("authorizationHttpHeaderName", "Authorization");
        // The "{token}" text is stored literally; no substitution happens in this class.
        settings.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        settings.put("useCookieContentProvider", "false");
        settings.put("useGZIP", "false");
        settings.put("disableCookies", "true");
        // Logging state is sampled only at construction, so toggling it later does not change
        // logLevel.
        if (this.log.isEnabled()) {
            settings.put("logLevel", Integer.toString(2));
        } else {
            settings.put("logLevel", Integer.toString(4));
        }
    }

    private HashMap<String, String> settings = new HashMap<>();

    private final ApiConfigManager apiConfigManager;

    private final Log log;

    @Override
    public final String getStringValue(String key) {
        String result = null;
        // Keys in the map take precedence, so "defaultServer" is computed only because it is never
        // put in the map.
        if (settings.containsKey(key)) {
            result = settings.get(key);
        } else if (key.equals("defaultServer")) {
            result = apiConfigManager.getConfigStringI();
            // Drops the final character of the configured string, e.g. "abc/" becomes "abc".
            result = result.substring(0, result.length() - 1);
        } else {
            this.log.warn("CsConfiguration", "Missing CS config - getStringValue(%s)", key);
        }
        return result;
    }

}
