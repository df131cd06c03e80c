/*
 * Supplies string settings to the LCC platform library through its Configuration interface. Fixed
 * values go into a map once, at construction. Three keys, defaultServer, service and
 * applicationIdentifier, are not in the map and are read from ApiConfigManager on every call, so
 * they follow later changes there. Any other key yields null and an error line on standard error.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AtpConfiguration implements Configuration {

    private final HashMap<String, String> values = new HashMap<String, String>();
    protected final ApiConfigManager configManager;

    @Inject
    public AtpConfiguration(ApiConfigManager configManager, Log log, Client client)
    {
        this.configManager = configManager;
        values.put("useJSON", "true");
        values.put("useProxy", "false");
        values.put("acceptAnySslCert", "false");
        values.put("userAgent", client.getSessionId());
        values.put("sendAuthorizationHeader", "false");
        values.put("useCookieContentProvider", "false");
        values.put("useGZIP", "false");
        values.put("disableCookies", "true");
        // Logging on maps to level 2 and off maps to level 4; both are stored as strings because
        // the interface only returns strings.
        if (log.isEnabled())
        {
            values.put("logLevel", Integer.toString(2));
        }
        else
        {
            values.put("logLevel", Integer.toString(4));
        }
    }

    @Override
    public final String getStringValue(String key)
    {
        String value = null;
        // Map entries take precedence, so if one of the live keys below were put in the
        // constructor, its lookup would never run.
        if (values.containsKey(key))
        {
            value = values.get(key);
        }
        // If value is not in Map, we override the following keys, otherwise return an error log below
        else if (key.equals("defaultServer"))
        {
            // Drop the last character of the server address
            String tmpV = configManager.getAtpAddress(false);
            // The address must be non-empty: an empty one makes the end index -1 and substring
            // throws. For example, "abc/" becomes "abc".
            final int originalStringLength = tmpV.length();
            tmpV = tmpV.substring(0, originalStringLength - 1);
            value = tmpV;
        }
        else if (key.equals("service"))
        {
            value = configManager.getCurrentCarrierValue();
        }
        else if (key.equals("applicationIdentifier"))
        {
            value = configManager.getStoredUserValue();
        }
        else
        {
            System.err.println("Missing ATP config - getStringValue(" + key + ")");
        }
        return value;
    }

}
