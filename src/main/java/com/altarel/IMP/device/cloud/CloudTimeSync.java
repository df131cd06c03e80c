/*
 * Sends a HEAD request to the configured server's "/ping" path through the base client's
 * executeHead; syncTime builds a client from computer name, guid and port and fires this request.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.util.TagLogger;

import org.apache.http.client.methods.HttpHead;

public class CloudTimeSync extends HttpClientBase
{
    public CloudTimeSync(String computerName, String guid, int port)
    {
        super(computerName, guid, port);
    }

    public static boolean syncTime(String computerName, String guid, int port)
    {
        CloudTimeSync timeSync = new CloudTimeSync(computerName, guid, port);
        timeSync.initHeaders();
        return true;
    }

    private void initHeaders()
    {
        String url = config.getFullUrl() + "/ping";
        TagLogger.debug("RP-CloudDevice", "try to sync time : " + url);
        HttpHead headRequest = new HttpHead(url);
        executeHead(headRequest);
    }
}
