/*
 * Wraps a JSON reply from the server. Empty, null or unparsable text leaves json null, and every
 * query then answers false or -1.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse
{
    public ServerResponse(String response)
    {
        if (IMPUtil.isNonEmpty(response))
        {
            try
            {
                json = new JSONObject(response);
            }
            catch (JSONException ex)
            {
                TagLogger.error("RP-Transfer", "bad response from server");
            }
        }
    }

    public boolean isValid()
    {
        return json != null;
    }

    public long getOffset()
    {
        // Gives -1 when the key is missing or not a number, through optLong's default.
        return json != null ? json.optLong("offset", -1) : -1;
    }

    public boolean hasOffset()
    {
        return json != null ? json.has("offset") : false;
    }

    public boolean isSizeError()
    {
        if (json != null)
        {
            try
            {
                // getString throws when subcode is missing, and that is caught below to return
                // false.
                String code = json.getString("subcode");
                return code.equals("too_small") || code.equals("too_short") || code.equals("too_large");
            }
            catch (JSONException ignore){}
        }

        return false;
    }

    public boolean isUnsupportedMedia()
    {
        if (json != null)
        {
            try
            {
                String field = json.getString("field");
                // Counts only when field is media_type and subcode is unsupported; a missing key
                // gives false.
                if (field.equals("media_type"))
                {
                    String code = json.getString("subcode");
                    return code.equals("unsupported");
                }
            }
            catch (JSONException ignore) {}
        }

        return false;
    }

    private JSONObject json = null;
}
