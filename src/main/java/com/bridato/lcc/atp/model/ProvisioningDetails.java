/*
 * Reads the lcid of a newly provisioned account from a JSON reply.
 */
package com.bridato.lcc.atp.model;

import org.json.JSONObject;

/**
 * The account a provisioning request made (lcid).
 */
public class ProvisioningDetails extends ATPObject {
    private final String lcid;

    public ProvisioningDetails(JSONObject json) {
        typeName = "provisioningDetails";
        // The null default makes a missing "lcid" give null instead of an empty string.
        lcid = json.optString("lcid", null);
    }

    public final String getLcid() {
        return lcid;
    }
}
