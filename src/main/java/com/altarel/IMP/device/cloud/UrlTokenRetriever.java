/*
 * Fetches and caches per-sender URL tokens from the account's /users/me/access_token endpoint,
 * paging through the list ten entries at a time. getTokenForSender is the entry point: it
 * refreshes the cache when the account-level token expiry is near or the sender is unknown, and it
 * falls back to the account-level url_token for a null or default sender. A refresh clears the map
 * and counters, then requests pages while the parsed "total" exceeds the running sum of "count"
 * values; parseResponse updates those fields and the account token as each page arrives. Refreshes
 * are throttled to one per 30 seconds of elapsed realtime.
 */
package com.altarel.IMP.device.cloud;

import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the sender-token cache plus the paging counters shared between one refresh pass and the
 * responses it parses.
 */
public class UrlTokenRetriever extends HttpClientBase
{   
    
    /**
     * Account-level token taken from "url_token"; returned as the default token.
     */
    private String urlToken;
    /**
     * "total" from the latest parsed page; paging stops once totalListed reaches it.
     */
    private int total = 0;
    /**
     * Running sum of "count" across pages of the current refresh; it is also the start offset of
     * the next page.
     */
    private int totalListed = 0;
    /**
     * -1 after reset, otherwise the parsed "url_token_expiry"; compared against server time in
     * getTokenForSender.
     */
    private long urlTokenExpiry;
    private String deviceId;
    
    /**
     * Zero means no refresh has run yet, so the first refresh is never throttled.
     */
    private long lastRefreshTime = 0;

    /**
     * Maps media_owner_id to that sender's url_token.
     */
    private HashMap<String, String> tokensBySender;

    public UrlTokenRetriever( String cloudLibraryUIDType, String cloudLibraryId, int flags, String deviceId)
    {
        super(cloudLibraryUIDType, cloudLibraryId, flags);
        // reset runs before the map exists, so only the expiry and token are cleared here.
        reset();
        tokensBySender = new HashMap<String, String>();
        this.deviceId = deviceId;
    }

    private void reset()
    {
        if (tokensBySender != null)
            tokensBySender.clear();
        urlTokenExpiry = -1;
        urlToken = null;
    }
 
    // Requests one page of sender tokens; retries while the server answers 429 with a short delay
    private int requestTokenPage(int start, int count)
    {
        // The loop repeats only after a 429 has been waited out; every other outcome returns the
        // status.
        while (true)
        {
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append("/users");
            pathBuilder.append("/me");
            pathBuilder.append("/access_token");

            String queryString = "?count=" + count;       
            queryString += "&start=" + start; 
            
            // Example: start 10 and count 10 produce account id +
            // "/users/me/access_token?count=10&start=10".
            String mRequestGETString = this.getAccountId() + pathBuilder + queryString;
            // Slot 1 of headerValues is not written here, so whatever it already holds is signed
            // as is.
            headerValues[0] = "GET";
            headerValues[2] = this.config.getPath() + pathBuilder.toString();
            TagLogger.debug("RP-URLTokenRetriever", "sendURLTokenRequest: headerValues[LINE_PATH] " + headerValues[2]);
            // The query is signed without its leading "?", for example "count=10&start=10".
            headerValues[3] = queryString.substring(1);
            TagLogger.debug("RP-URLTokenRetriever", "sendURLTokenRequest: headerValues[LINE_QUERY] " + headerValues[3]);
            TagLogger.debug("RP-URLTokenRetriever", "sendURLTokenRequest: " + mRequestGETString);
            
            HttpGet getRequest = new HttpGet(mRequestGETString);
            getRequest.setHeader("Accept", "application/json");
            getRequest.setHeader("Content-Type", "application/json");
            // Signing must happen after the header slots are filled and before the request is
            // executed.
            signRequest(headerValues, getRequest, getRpcToken(), this.deviceId);
            
            String parsedResponse = executeForBody(getRequest, null, getRpcToken(), true);
            
            int status = getStatusCode();
           
            if(status == HttpURLConnection.HTTP_OK ){
                // Only a 200 response updates the counters, account token and sender map.
                handleResponse(parsedResponse);
            }
            else if(status == 429 /*too many requests*/ )
            {
                
                long this_delay;
                
                // A missing retry delay, or one above 4, is not waited out; the 429 is returned to
                // the caller instead.
                if(retryAfterMillis > 4 || retryAfterMillis == 0)
                {
                    return status;
                }
                
                this_delay = retryAfterMillis;
                
                // The value is multiplied by 1000 before sleeping, so a retry value of 3 waits
                // 3000 ms and then rebuilds and resends the same page request.
                this_delay = this_delay*1000;
                
                try
                {
                    Thread.sleep(this_delay);
                }
                catch(InterruptedException e)
                {
                    // Restores the interrupt flag so the caller can still see the interruption,
                    // then returns the 429.
                    Thread.currentThread().interrupt();
                    return status;
                }
                
                continue;
            }
            else
            {
                TagLogger.warn("RP-URLTokenRetriever", "sendURLTokenRequest BADDDD status : " + status + " parsedResponse : " + parsedResponse);
            }
  
            // Non-200 bodies are logged and not parsed, so the paging fields keep their previous
            // values.
            return status;
        }
    }	
    
    private void handleResponse(String parsedResponse)
    {
        TagLogger.debug("RP-URLTokenRetriever", "sendURLTokenRequest parsedResponse : " + (parsedResponse != null ? parsedResponse.length() + " chars" : null));
        
        JSONArray resultsArray = parseResponse(parsedResponse);
        storeSenderTokens(resultsArray);
    }
    
    /**
     * Accepts either an object carrying paging fields and an optional "shares" array, or a bare
     * array; any parse error is logged and the method returns what it had set so far, which is
     * null if "shares" was not reached.
     */
    private JSONArray parseResponse(String parsedResponse)
    {
        TagLogger.debug("RP-URLTokenRetriever", "parsejsonUpperLayer ++");
        JSONArray resultsArray = null;
        JSONObject entireReplyObject = null;

        try
        {
            // JSON object with an optional shares array
            if (parsedResponse != null && parsedResponse.startsWith("{"))
            {		
                
                entireReplyObject = new JSONObject(parsedResponse);
                
                if (entireReplyObject.has("total"))
                {
                    total = entireReplyObject.getInt("total");
                    TagLogger.debug("RP-URLTokenRetriever", "RP-ANDROID: parsejsonUpperLayer iTotal : " + total);
                }
                
                if (entireReplyObject.has("start"))
                {
                    int iTemp = entireReplyObject.getInt("start");
                    TagLogger.debug("RP-URLTokenRetriever", "RP-ANDROID: parsejsonUpperLayer iStart : " + iTemp);
                }
                
                if (entireReplyObject.has("count"))
                {
                    int iCount = entireReplyObject.getInt("count");
                    TagLogger.debug("RP-URLTokenRetriever", "RP-ANDROID: parsejsonUpperLayer iCount : " + iCount);  
                    
                    // This sum drives paging in refreshAllTokens; a page without "count" leaves it
                    // unchanged, which ends the paging loop.
                    totalListed += iCount;
                   
                    TagLogger.debug("RP-URLTokenRetriever", "RP-ANDROID: parsejsonUpperLayer mTotalListedForReconciliation : " + totalListed);  
                }
                
                if (entireReplyObject.has("url_token_expiry"))
                {
                    // The expiry arrives as a string; a non-numeric value throws and is caught
                    // below, leaving the earlier expiry in place.
                    urlTokenExpiry = Long.valueOf(entireReplyObject.getString("url_token_expiry"));
                    TagLogger.debug("RP-URLTokenRetriever", "RP-ANDROID: parsejsonUpperLayer mURLTokenExpiry : " + urlTokenExpiry);  
                }
                
                if (entireReplyObject.has("url_token"))
                {
                    urlToken = entireReplyObject.getString("url_token");
                    TagLogger.debug("RP-URLTokenRetriever", "RP-ANDROID: parsejsonUpperLayer mURLToken : " + (urlToken != null ? "<redacted>" : null));  
                }
                
                if (entireReplyObject.has("shares"))
                {   
                    resultsArray = entireReplyObject.getJSONArray("shares");
                    TagLogger.debug("RP-URLTokenRetriever", "RP-ANDROID: parsejsonUpperLayer results : " + resultsArray.length());
                }
                
            }
          
            // bare JSON array
            if (parsedResponse != null && parsedResponse.startsWith("[{"))
            {
                // A bare array carries no paging fields, so total and totalListed stay at the
                // values set by refreshAllTokens.
                resultsArray = new JSONArray(parsedResponse);
            }
        }
        catch (Exception e)
        {
            TagLogger.error("RP-URLTokenRetriever", "parsejsonUpperLayer JSON exception: " + e.getMessage());            		
        }
        
        TagLogger.debug("RP-URLTokenRetriever", "parsejsonUpperLayer --");
        return resultsArray;
    }
    
    /**
     * Example with total 25: the first page adds count 10, giving start 10 and a gap of 15; a
     * request for 10 brings the sum to 20; a request for 5 brings it to 25; the gap is then 0 and
     * the loop ends.
     */
    private void refreshAllTokens()
    {
        
        if (tokensBySender != null)
        {
            long now = SystemClock.elapsedRealtime();
            
            if( lastRefreshTime == 0 || ( lastRefreshTime+30000 <= now ) )
            {
                total = 0;
                totalListed = 0;
                // The map is cleared before the first request, so a failed refresh leaves no
                // sender tokens until the next successful one.
                tokensBySender.clear();
                
                int count = 10;
                int start = 0;
               
                int status = requestTokenPage(start, count);
                
                if( status == HttpURLConnection.HTTP_OK )
                {
                    int iDiff = total - totalListed;
                    start = totalListed;
                    
                    TagLogger.debug("RP-URLTokenRetriever", "getAllSendersTokenList values 0 DeviceID : " + this.deviceId + " TotalListedForReconciliation = " + totalListed + " iDiff = " + iDiff);
                    
                    // stops at the first page that fails or adds no count
                    while( iDiff > 0 )
                    {
                        int requestNum;
                        
                        if(iDiff <= 10)
                        {
                            requestNum = iDiff;
                        }
                        else
                        {
                            requestNum = 10;
                        } 
                        
                        status = requestTokenPage(start, requestNum);
                        
                        // Requiring totalListed to grow guards against a page that reports no
                        // count, which would otherwise request the same offset forever.
                        if (status==HttpURLConnection.HTTP_OK && totalListed > start )
                        {
                            iDiff = total - totalListed;
                            start = totalListed;
                            
                            TagLogger.debug("RP-URLTokenRetriever", "getAllSendersTokenList DeviceID : " + this.deviceId + " TotalListedForReconciliation = " + totalListed + " iDiff = " + iDiff);
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                
                // Set even when requests failed, so any refresh within the next 30000 ms does
                // nothing.
                lastRefreshTime = SystemClock.elapsedRealtime();
            }
        }
        
    }
    
    /**
     * Adds one map entry per valid array element, with later duplicates of a sender name replacing
     * earlier ones; malformed elements are logged and skipped, and the returned count is not used
     * by handleResponse.
     */
    private int storeSenderTokens(JSONArray sendersJsonArray)
    {
       
        int senderCount=0;
        
        if (sendersJsonArray != null)
        {
            int n = sendersJsonArray.length();
            for (int i = 0; i < n; ++i)
            {            
                try
                {                  
                    JSONObject sender = sendersJsonArray.getJSONObject(i);
                    String senderName = CloudMediaParser.optNonEmptyString(sender, "media_owner_id");
                    
                    String senderToken = CloudMediaParser.optNonEmptyString(sender, "url_token");
                    
                    tokensBySender.put(senderName, senderToken);
                    
                    senderCount++;
                }
                catch (Exception e)
                {
                    TagLogger.warn("RP-URLTokenRetriever", "invalid senders structure : " + e.getMessage());
                }                
            }
        }
        
        return senderCount;
    }
    
    
    public Set<String> initHeaders()
    {
        // Returns the HashMap's key-set view rather than a copy, so it reflects later refreshes
        // and clears.
        return tokensBySender.keySet();
    }
     
    
    
    /**
     * Example: right after reset the expiry is -1, which is non-zero and below server time +
     * 30000, so every call tries a refresh, limited by the 30 s throttle; a second refresh in the
     * same call is normally throttled.
     */
    public String getTokenForSender(String senderName)
    {
        TagLogger.info("RP-URLTokenRetriever", "getTokenForSender ++ senderName : " + senderName);
        String tokenForSender = null;
        
        if (tokensBySender != null)
        {
            TagLogger.info("RP-URLTokenRetriever", "getTokenForSender mURLTokenExpiry : " + urlTokenExpiry);
            TagLogger.info("RP-URLTokenRetriever", "getTokenForSender getCurrentCloudTime() : " + getServerTime());
            
            if ( urlTokenExpiry != 0 && urlTokenExpiry < getServerTime()+30*1000 )
            {
                refreshAllTokens();
            }
            
            if (senderName != null && !tokensBySender.containsKey(senderName))
            {
                refreshAllTokens();
            }
            
            if (senderName != null)
                tokenForSender = tokensBySender.get(senderName);
        }
        
        // A null sender always gets the account-level token, without consulting the map.
        if( senderName == null )
        {
            tokenForSender = getDefaultToken();
        }
        else if (tokenForSender == null && senderName != null && senderName.equals(getDefaultSenderName()))
        {
            tokenForSender = getDefaultToken();
        }
        
        TagLogger.info("RP-URLTokenRetriever", "getTokenForSender -- senderName : " + senderName + " tokenForSender : " + (tokenForSender != null ? "<redacted>" : null));        
        return tokenForSender;
    }
    
    /**
     * Returns the user ID of the first device found with flags 8 when its type is 8 and the ID is
     * non-null; otherwise it returns the empty string.
     */
    public static String getDefaultSenderName()
    {
        String senderID = "";
        Device cloudDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        
        if(cloudDevice.getType() == 8)
        {
            if(cloudDevice.getUser().getUserId() != null)
            {
                senderID = cloudDevice.getUser().getUserId();
            }         
        }
        
        return senderID;
    }
    
    public void resetHeaders() throws IOException
    {
        // refreshAllTokens may send no request inside its 30000 ms window. The status checked
        // below is whatever getStatusCode reports at that point.
        refreshAllTokens();
        
        // The status may come from an earlier request if the refresh was throttled, and from the
        // last page request when paging ran.
        int status = getStatusCode();
        
        if (status != HttpURLConnection.HTTP_OK )
        {
            // Any non-200 status, including a 429 that was not waited out, is reported as a plain
            // IOException with no message.
            throw new IOException();
        }
    }
       
    /**
     * May be null before any response with "url_token" has been parsed, or after reset.
     */
    private String getDefaultToken()
    {
        return urlToken;
    }	
}
