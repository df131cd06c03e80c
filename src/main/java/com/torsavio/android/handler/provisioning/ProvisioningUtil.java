package com.torsavio.android.handler.provisioning;

import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

/**
 * This class has utility methods.
 */
public final class ProvisioningUtil {
    /**
     * Holds static helpers only and cannot be instantiated.
     */
    private ProvisioningUtil() {
	}

    /**
     * This method builds the provisioning params
     * @param event
     * @return paramsHash
     */
    public static Hashtable<String, Object> buildProvisionParams(Event event) {
	// Hashtable rejects null values, so "email" or "featureCode" must not map to null here. A null
	// attribute table yields an empty map.
	Hashtable<String, Object> paramsHash = new Hashtable<String, Object>();

	if (event.getAttributes() != null) {
	    if (event.getAttributes().containsKey("email")) {
		paramsHash.put("email", event.getAttribute("email"));
	    }
	    if (event.getAttributes().containsKey("featureCode")) {
		paramsHash.put("featureCode", event.getAttribute("featureCode"));
	    }
	}
	return paramsHash;
    }

    /**
     * This method builds the email params
     * @param event
     * @return paramsHash
     */
    public static Hashtable<String, Object> buildEmailParams(Event event) {

	// Used for the specific-account update, which sends only the email.
	Hashtable<String, Object> paramsHash = new Hashtable<String, Object>();

	if (event.getAttributes() != null) {
	   if (event.getAttributes().containsKey("email")) {
		paramsHash.put("email", event.getAttribute("email"));
	    }
	}
	return paramsHash;

    }
}
