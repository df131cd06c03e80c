/*
 * Collects, when constructed, the values that getLibraryItemId returns for each CloudDevice that
 * DeviceManager lists under flag mask 392, and turns them into JSON. The device whose identifier
 * is RPCLOUD adds one entry per library id plus one under "me"; each other cloud device adds one
 * entry under its own identifier. The maps are a snapshot, so fresh values need a new instance.
 */
package com.altarel.IMP.chromecast.playlist;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudTokens
{
    private Map<String, String> cloudTokens;
    private Map<String, String> deviceTokens;

    public CloudTokens()
    {
        cloudTokens = new HashMap<String, String>();
        deviceTokens = new HashMap<String, String>();

        collectTokens();
    }

    private void collectTokens()
    {
        for (Device device : DeviceManager.getInstance().getDevicesWithFlags(392))
        {
            if (device instanceof CloudDevice)
            {
                CloudDevice cloudDevice = (CloudDevice) device;
                if ("RPCLOUD".equals(device.getIdentifier()))
                {
                    addCloudTokens(cloudDevice);
                }
                else
                {
                    // A later device with the same identifier overwrites the earlier entry.
                    deviceTokens.put(cloudDevice.getIdentifier(), cloudDevice.getLibraryItemId(null));                    
                }
            }
        }
    }

    private void addCloudTokens(CloudDevice cloudDevice)
    {
        for (String libraryId : cloudDevice.getLibraryIds())
        {
            cloudTokens.put(libraryId, cloudDevice.getLibraryItemId(libraryId));
        }

        // Put last, so it replaces the value of a library whose id is "me".
        cloudTokens.put("me", cloudDevice.getLibraryItemId(null));
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // The RPCLOUD entries are nested under one key, while the other devices' entries sit
        // beside it at the top level.
        json.put("RPCLOUD", new JSONObject(cloudTokens));

        for (String key : deviceTokens.keySet())
        {
            json.put(key, deviceTokens.get(key));
        }

        return json;
    }
}
