/*
 * Fetches a media item's partial URL from the cloud with a signed GET and returns it as a URL
 * object. A bad status, an unreadable body, a reply without a "url" key and a failed URL
 * construction all end the same way. The cause goes to setLastError and the method returns null
 * instead of throwing. Callers must check for null and then read the last error.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.server.ServerObject;
import com.altarel.util.URL;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MediaUrlClient extends HttpClientBase
{

    /**
     * Constructor.
     * 
     * @param server A server object with configuration information.
     */
    public MediaUrlClient(ServerObject server)
    {
        super(server);
    }

    public URL getPartialPdUrl(String id)
    {
        URL returnValue = null;
        String szBaseURL = config.getBaseUrl();
        final StringBuilder commandBuffer = new StringBuilder();
        commandBuffer.append(config.getPath());
        commandBuffer.append("/media_info");
        // For id "42" and a config path of "/v2", the command is
        // "/v2/media_info/42/partial_pd_url". The same command is used for both the URL and the
        // signed path.
        commandBuffer.append("/").append(id);
        commandBuffer.append("/partial_pd_url");
        String command = commandBuffer.toString();
        String fullUrl = szBaseURL + command;
        HttpGet httpGet = new HttpGet(fullUrl);
        
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Content-Type", "application/json; charset=utf-8");

        // Slots hold the method, the second host, the path without the base URL and the current
        // environment's cloud id. signRequest reads them, so all must be filled before that call.
        headerValues[0] = "GET";
        headerValues[1] = config.getHost2();
        headerValues[2] = command;
        headerValues[5] = CloudEnvironment.getCurrent().getCloudId();

        signRequest(headerValues, httpGet, getRpcToken(), null);

        HttpResponse response = executeRequest(httpGet, null);
        int iStatusCode = response.getStatusLine().getStatusCode();
        if(iStatusCode != HttpStatus.SC_OK)
        {
            setLastError(new Exception("Failed to obtain url, status code: " + iStatusCode +
                    " with message: " + response.getStatusLine().getReasonPhrase()));
            
        }
        else
        {
            HttpEntity entity = response.getEntity();
            String strJson;
            try
            {
                // If reading fails, the method returns null at once. The finally block still runs
                // first and consumes the entity.
                strJson = EntityUtils.toString(entity, HTTP.UTF_8);
            }
            catch(Exception ex)
            {
                setLastError(ex);
                return returnValue;
            }
            finally
            {
                if(entity != null)
                {
                    try
                    {
                        // consumeContent releases the response stream. An error here is recorded,
                        // but the body already read is still parsed below.
                        entity.consumeContent();
                    }
                    catch(IOException ex)
                    {
                        setLastError(ex);
                    }
                }
            }
            try
            {
                JSONObject json = new JSONObject(strJson);
                if(json.has("url"))
                {
                    String szUrl = json.getString("url");
                    returnValue = new URL(szUrl);   
                }
                else
                {
                    setLastError(new Exception("No url in return json!")); 
                }
                
            }
            catch(Exception ex)
            {
                setLastError(ex);
            }
        }
        return returnValue;
    }

}
