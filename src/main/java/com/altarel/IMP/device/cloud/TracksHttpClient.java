/*
 * Sends a GET for a range of tracks under the account and returns the response entity for the
 * caller to read. fetchTracks fills the shared signing header array with method, path and query.
 * It signs the request with an RPC token only outside the default environment, and marks the
 * request as current while it executes. It then records the HTTP status or, on failure, status 4
 * and the exception as last error.
 */
package com.altarel.IMP.device.cloud;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import com.altarel.util.TagLogger;

public class TracksHttpClient extends HttpClientBase
{
    public TracksHttpClient(String urlString, String authTokenString, int deviceFlags)
    {
        super(urlString, authTokenString, deviceFlags);
    }

	public HttpEntity fetchTracks(int start, int count, String deviceID)
	{
		HttpEntity res = null;
		TagLogger.debug("RP-RTACloud", "formHttpRequestForFAT ++ httpRequest for: " + getAccountId());

		// Example: start 20 and count 50 give "?count=50&start=20"; a negative start omits start,
		// giving "?count=50".
		String queryString = "?count=" + count;
		if (start >= 0)
		{
			queryString += "&start=" + start;
		}

		headerValues[0] = "GET";
		headerValues[2] = config.getPath() + "/tracks";
		// The signed query line drops the leading "?", e.g. "count=50&start=20".
		headerValues[3] = queryString.substring(1);

		TagLogger.debug("RP-RTACloud", "formHttpRequestForFAT: headerValues[LINE_QUERY]" + headerValues[3]);

		StringBuilder sb = new StringBuilder();
		sb.append(getAccountId()).append("/tracks").append(queryString);

		HttpGet httpRequest = new HttpGet(sb.toString());

		TagLogger.debug("RP-RTACloud", "formHttpRequestForFAT httpRequest : " + sb);

		String rpctoken = CloudEnvironment.getCurrent().equals(CloudEnvironment.defaultEnvironment) ? null : getRpcToken();
		signRequest(headerValues, httpRequest, rpctoken, deviceID);

		// reset status code, in case the request does not change it.
		setStatusCode(-1);

		HttpEntity entity = null;
		try
		{
			setCurrentRequest(httpRequest);
			HttpResponse response = executeRequest(httpRequest, null);
			setCurrentRequest(null);

			// null response may happen if the request was canceled
			if (response == null)
			{
				// Returns null without touching the status, which stays -1.
				return res;
			}
			
			// guard against no entity
			entity = response.getEntity();
			// A response with no entity also returns null and leaves the status at -1.
			if (entity != null)
			{
				StatusLine sl = response.getStatusLine();
				if (sl != null)
				{
					int statusCode = sl.getStatusCode();
					setStatusCode(statusCode);
					
					TagLogger.debug("RP-CloudLibRefresh", "formHttpRequestForFAT statusString: " + statusCode);
				}
				// The caller now owns the entity and must consume it; clearing the local keeps the
				// catch block from draining returned content.
				res = entity;
				entity = null;	// pass on as result
			}
		}
		catch (Exception ex)
		{
			TagLogger.warn("RP-CloudLibRefresh", "formHttpRequestForFAT: Exception " + ex.getMessage());
			
			try
			{
				if (entity != null)
				{
					entity.consumeContent();
				}
			}
			catch (Exception ex0)
			{
				TagLogger.debug("RP-CloudLibRefresh", "formHttpRequestForFAT: Exception : could not consume content : " + ex0.getMessage());
			}
			
			// An error recorded during execution is kept; only if none exists does this exception
			// become the last error, with status 4.
			if (getLastError() == null)
			{
				setStatusCode(4);
				setLastError(ex);
			}
			return res;
		}
		finally
		{
			setCurrentRequest(null);	    // no longer necessary
		}

		TagLogger.debug("RP-RTACloud", "formHttpRequestForFAT -- ");
		return res;
	}

}
