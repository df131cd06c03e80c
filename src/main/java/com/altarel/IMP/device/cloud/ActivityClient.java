/*
 * Reports one user activity to the cloud as a signed JSON POST. A 204 reply means success, and any
 * other status throws DeviceException. reportActivity builds the path, fills the inherited
 * headerValues slots, signs the request with the RPC token and sends it through the base class's
 * execute.
 */
package com.altarel.IMP.device.cloud;

import android.util.Log;

import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.server.ServerObject;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityClient extends HttpClientBase
{

    /**
     * Constructor.
     * 
     * @param server A server object with configuration information
     */
    public ActivityClient(ServerObject server)
    {
        super(server);
    }
    
    public void reportActivity(String activityType, boolean isLocal, String partnerContext, String extraInfo) throws JSONException, DeviceException, IOException
    {
        // With a config path of "/api", the signed path is "/api/users/me/activity", and the
        // request URL is the base URL followed by that path.
        StringBuilder urlPartBuilder = new StringBuilder(config.getPath());
        
        urlPartBuilder.append("/users");
        
        urlPartBuilder.append("/me");
        
        urlPartBuilder.append("/activity");
        
        String fullUrl = config.getBaseUrl() + urlPartBuilder.toString();
            
        HttpPost httpPost = new HttpPost(fullUrl);

        // Setup the send content
        JSONObject jsonBody = new JSONObject();
        
        jsonBody.put("activity_type", activityType);
        
        jsonBody.put("local", isLocal);
        
        // An empty optional field is left out of the body, so the server sees no key rather than
        // an empty string.
        if(IMPUtil.isNonEmpty(partnerContext))
        {
            jsonBody.put("partner_context", partnerContext);
        }
        
        if(IMPUtil.isNonEmpty(extraInfo))
        {
            jsonBody.put("extra_info", extraInfo);
        }

        StringEntity entity = new StringEntity(jsonBody.toString(), HTTP.UTF_8);

        httpPost.setEntity(entity);
        
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json; charset=utf-8");
        
        // Slot 0 holds the method and slot 2 the path without the base URL. Slot 3 is empty
        // because this POST has no query string. signRequest reads these slots, so they must be
        // set before it runs.
        headerValues[0] = "POST";
        headerValues[2] = urlPartBuilder.toString();
        headerValues[3] = "";
        

        signRequest(headerValues, httpPost, getRpcToken(), null);

        HttpResponse response = super.execute(httpPost);
        
        int iStatusCode = response.getStatusLine().getStatusCode();

        // The debug line is built only when debug logging is on for this tag, which skips the
        // string building otherwise.
        if(TagLogger.isLoggable("RP-CloudDevice", Log.DEBUG))
        {
            TagLogger.debug("RP-CloudDevice", "reportActivity(" + activityType + ", " + isLocal + ") -> (" + fullUrl + ") -> ("
                    + response.getStatusLine() + ") " + jsonBody);
        }

        // A 200 reply with a body still fails here; only 204 passes.
        if (iStatusCode != HttpStatus.SC_NO_CONTENT)
        {
            throw new DeviceException(7040300, "", "");
        }
    }
    
}
