/*
 * Looks up a place name for a media item's GPS position and writes it back onto the item.
 * loadPlaces sends a signed GET with the latitude and longitude as the query. It repeats the
 * request while handlePlacesResponse reports a 429 that carried a Retry-After value. The handler
 * stores that wait in retryAfterSeconds, and the loop reads the field right after the call. Errors
 * are logged and passed to setLastError rather than thrown.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.TagLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesClient extends HttpClientBase {

    /**
     * Set by handlePlacesResponse on each 429. It is -1 when the reply has no Retry-After header,
     * otherwise the wait parsed from it.
     */
    private long retryAfterSeconds;

    public PlacesClient(String host, String basePath, int port, String url2) {
        super(host, basePath, port);
    }
    public void loadPlaces(MediaItem item, String url2) {


        try {
            headerValues[0] = "GET";
            // headerValues[3] holds the query both for signing and for the URL built below, so the
            // signed query and the sent query match.
            headerValues[2] = "/v1/system/places";
            // Builds the query. For example, lat 47.5 and long -122.3 give
            // "lat=47.5&loc_src=gps&long=-122.3".
            headerValues[3] = "lat";
            headerValues[3] += "=";
            headerValues[3] += item.getLatitude();
            headerValues[3] += "&";
            headerValues[3] += "loc_src";
            headerValues[3] += "=";
            headerValues[3] += "gps";
            headerValues[3] += "&";
            headerValues[3] += "long";
            headerValues[3] += "=";
            headerValues[3] += item.getLongitude();


            // The URL base comes from the current CloudEnvironment's users URL, not from this
            // client's config.
            String fullUrl = CloudEnvironment.getCurrent().getUsersUrl() + headerValues[2] + "?" + headerValues[3];
            TagLogger.debug("RP-CloudDevice", "getplaces url : " + fullUrl);
            final String HTTP_GET_COMMAND = fullUrl;

            boolean bNeedRetry;
            do {
                HttpGet httpGet = new HttpGet(HTTP_GET_COMMAND);
                httpGet.setHeader("Accept", "application/json");
                httpGet.setHeader("Content-Type", "application/json; charset=utf-8");
                // A new HttpGet is built and signed on each attempt because signRequest is given
                // that request object.
                signRequest(headerValues, httpGet, getRpcToken(), "RPCLOUD");
                // send the GET request through the common HTTP client
                org.apache.http.HttpResponse httpResponse = super.execute(httpGet);
                // Only a 429 with a Retry-After header loops. Every other status ends the loop after one attempt.
                bNeedRetry = handlePlacesResponse(httpResponse, item) == 429 && retryAfterSeconds >= 0;
                if (bNeedRetry) {
                    // Retry-After: 5 gives 5000 ms. A 429 without the header ends the loop.
                    long ms = retryAfterSeconds * 1000;
                    try {
                        Thread.sleep(ms);
                    }
                    // in case we're interrupted, just continue. no need for fancy sync here...
                    catch (InterruptedException e) { }
                }
            }
            while (bNeedRetry);

        } catch (Exception ex) {
            // This also receives a Retry-After value that is neither a number nor an HTTP date, because the response handler
            // does not catch NumberFormatException.
            TagLogger.error("RP-CloudDevice", "getplaces Exception " + ex.getMessage());
            setLastError(ex);
        }
    }
    /**
     * Returns the HTTP status so loadPlaces can decide whether to retry. For every reply except a
     * 429 with Retry-After, it tries to fill the item from the JSON body.
     */
    private int handlePlacesResponse(org.apache.http.HttpResponse httpResponse, MediaItem item) {


        org.apache.http.HttpEntity entity = null;
        int iStatusCode = 0;
        try {

            iStatusCode = httpResponse.getStatusLine().getStatusCode();
            TagLogger.debug("RP-CloudDevice", "getplaces response 1 code : " + httpResponse.getStatusLine().toString());


            if (iStatusCode == HttpStatus.SC_OK) {
                setStatusCode(HttpStatus.SC_OK);
            }
            // too many requests
            else if (iStatusCode == 429) {
                retryAfterSeconds = -1;

                Header retryHeader = httpResponse.getFirstHeader("Retry-After");
                if (retryHeader != null) {
                    entity = httpResponse.getEntity();
                    String retryValue = retryHeader.getValue().trim();
                    retryAfterSeconds = retryAfterSeconds(retryValue);
                    // Returns before the body is read; the finally block consumes it and the caller sleeps and retries.
                    return iStatusCode;
                }
            }
            else {
                // A failed status is recorded, yet the body is still parsed below. A reply that is
                // not the expected JSON leads to a second setLastError call with the parse
                // failure.
                setStatusCode(iStatusCode);
                setLastError(new Exception("location getting failed with code: " + iStatusCode));
            }

            entity = httpResponse.getEntity();
            String strLocationAnswer = EntityUtils.toString(entity, "UTF-8");
            TagLogger.debug("RP-CloudDevice", "getplaces strLocationAnswer : " + strLocationAnswer);

            JSONObject objData = new JSONObject(strLocationAnswer);
            TagLogger.debug("RP-CloudDevice", "getplaces objData : " + objData.toString(10));

            // "place" is required. getString throws JSONException when it is missing, and the
            // handler below records that before any field of the item is set.
            item.setLocationName(objData.getString("place"));

            JSONObject objDataFull = null;
            if (objData.has("place_data")) {
                objDataFull = objData.getJSONObject("place_data");
            }

            if (objDataFull != null) {
                // City, region and country are optional. optString with a null fallback stores
                // null for a missing key rather than an empty string.
                item.setLocationCity(objDataFull.optString("city", null));
                item.setLocationRegion(objDataFull.optString("region", null));
                item.setLocationCountry(objDataFull.optString("country", null));

                if (item.getLocationCity() == null && item.getLocationRegion() == null && item.getLocationCountry() == null) {
                    TagLogger.warn("RP-CloudDevice", "HttpClientPlaces getplaces EMPTY data for  : " + item);
                }
            } else {
                TagLogger.warn("RP-CloudDevice", "HttpClientPlaces getplaces emty  for  : " + item);
            }

        } catch (org.apache.http.ParseException ex) {
            setLastError(ex);
            TagLogger.error("RP-CloudDevice", "Parsing failed", ex);
        } catch (IOException ex) {
            setLastError(ex);
            TagLogger.error("RP-CloudDevice", "Parsing failed", ex);
        } catch (JSONException ex) {
            setLastError(ex);
            TagLogger.error("RP-CloudDevice", "Parsing failed", ex);
        } finally {
            // The entity is consumed on every path that fetched it, including the early 429
            // return.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (Exception es) {
                    // Just in case..
                }
            }
        }
        return iStatusCode;
    }
}
