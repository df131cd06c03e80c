/*
 * Asks the cloud server, through signed GET requests, for a playable URL of a media item and turns
 * the reply into a JSONObject or a typed exception. fetchFileUrl runs each attempt: buildFileUrl
 * picks the API version and query from the request type and calls resolveMaxBitrate, which caps
 * the bitrate by casting state, build and network type, then stores the cap in maxBitrate for
 * initHeaders to return. The URL's path and query go into the inherited headerValues before
 * signRequest, and the response status then decides between returning the body, shifting once
 * between HLS and MP4, or throwing. readRetryAfter and isRateLimited override base-class hooks:
 * one stores retryAfterMillis, the other treats only a 503 as rate limiting.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.server.ServerObject;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.AppEnvironment;
import com.altarel.util.Connectivity;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;
import com.altarel.util.UrlDecoder;
import com.altarel.util.UrlEncoder;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests playable file URLs from the cloud server.
 */
public final class HttpClientURLFinder extends HttpClientBase
{
    private static final String TAG = "RP-CloudDevice";

    /**
     * A 404 or 503 body counts as a not-ready error only when hasErrorFields finds every one of
     * these five keys.
     */
    private static final String[] ERROR_FIELD_NAMES =
        {"type", "code", "field", "subcode", "message"};

    /**
     * Cap set by the most recent buildFileUrl call; -1, or any value not above 0, means no cap,
     * and then no max_bitrate parameter is added.
     */
    private int maxBitrate = -1;

    /**
     * Thrown when request cannot proceed because HLS is not currently ready for
     * the requested item. Check retry time to see when retry should be next
     * attempted. Value of 0 indicates unknown.
     */
    public static class HlsNotReadyException extends Exception
    {
        private static final long serialVersionUID = -8168796657513843249L;
        /**
         * fetchFileUrl passes retryAfterMillis here, so the value is in milliseconds, with 0
         * meaning unknown.
         */
        private long mRetryTime;

        public HlsNotReadyException()
        {
            // Special value: 0 indicates retry time is not provided.
            this(0);
        }

        public HlsNotReadyException(long retryTime)
        {
            super();
            mRetryTime = retryTime;
        }

        public long getRetryTime()
        {
            return mRetryTime;
        }
    }

    /**
     * Thrown when the server indicates that no profiles matched.
     */
    public static class NoMatchingProfileException extends Exception
    {
        private static final long serialVersionUID = -8199706437690305719L;
        /**
         * When fetchFileUrl throws this, the status is 406 or 400.
         */
        private int mStatusCode;

        public NoMatchingProfileException(int statusCode)
        {
            super();
            mStatusCode = statusCode;
        }

        public int getStatusCode()
        {
            return mStatusCode;
        }
    }

    public HttpClientURLFinder(ServerObject deviceObject)
    {
        super(deviceObject);
    }

    /**
     * Returns the cap stored by the most recent buildFileUrl, or -1 if none has run yet.
     */
    public final int initHeaders()
    {
        return maxBitrate;
    }

    /**
     * Example: CLOUD_MP4 on 4G with a starting value of -1 gives the cap 1400 and the URL server +
     * "/v1/media_info/<encoded
     * pid>/url?delivery_type=download&max_bitrate=1400&profile=mp4_h264_aac"; with casting enabled
     * and a device active, "&target=chromecast" is appended.
     */
    public final  String buildFileUrl(String pid, RequestType reqType, int cloudId)
    {
        // Only CLOUD_HLS_PD uses /v3; every other type, including those that fall to the default
        // case, uses /v1.
        String urlVer = reqType == RequestType.CLOUD_HLS_PD ? "/v3" : "/v1";
        // Written on every call, so each new URL replaces the cap that initHeaders reports.
        maxBitrate = resolveMaxBitrate(reqType, cloudId);
        // request which url to play
        String httpRequest = getServerAddress() + urlVer + "/" + "media_info" + "/" + UrlEncoder.encode(pid)
                + "/" + "url";

        switch (reqType)
        {
        case CLOUD_HLS:
            httpRequest += "?delivery_type=" + "hls";
            if (maxBitrate > 0)
            {
                httpRequest += "&max_bitrate=" + maxBitrate;
            }
            break;
        case CLOUD_HLS_PD:
            httpRequest += "?delivery_type=" + "hls_pd";
            if (maxBitrate > 0)
            {
                httpRequest += "&max_bitrate=" + maxBitrate;
            }
            break;
        case CLOUD_MP4:
            httpRequest += "?delivery_type=" + "download";
            if (maxBitrate > 0)
            {
                httpRequest += "&max_bitrate=" + maxBitrate;
            }
            httpRequest += "&profile=" + "mp4_h264_aac";
            break;
        case PC_HLS:
            httpRequest += "?delivery_type=" + "hls";
            if (maxBitrate > 0)
            {
                httpRequest += "&max_bitrate=" + maxBitrate;
            }
            httpRequest += "&profile=" + "mp4_h264_aac";
            break;
        case DOWNLOAD:
        case PROGRESSIVE_DOWNLOAD:
            httpRequest += "?delivery_type=" + "download";
            if (maxBitrate > 0)
            {
                httpRequest += "&max_bitrate=" + maxBitrate;
            }
            break;
        case DOWNLOAD_CLOUD_MP4:
            httpRequest += "?delivery_type=" + "download";
            if (maxBitrate > 0)
            {
                httpRequest += "&max_bitrate=" + maxBitrate;
            }
            httpRequest += "&profile=" + "mp4_h264_aac";
            break;
        default:
            break;
        }

        if (ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().hasActiveDevice())
        {
            // Types that reach the default case add no query, so the separator may have to be '?'
            // instead of '&'.
            httpRequest += httpRequest.contains("?") ? "&" : "?";
            httpRequest += "target=" + "chromecast";
        }
        return httpRequest;
    }

    /**
     * Returns -1 to ask for the native bitrate while a cast session is active; otherwise it starts
     * from the passed value and caps it by request type and network family. A starting value not
     * above 0 counts as uncapped, so the cap itself is used. Example: CLOUD_HLS on 4G with 3000
     * gives min(3000, 2300) = 2300, and with -1 gives 2300.
     */
    private int resolveMaxBitrate(RequestType reqType, int maxBitrate)
    {

        if (ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().isSessionActive())
        {
            // When casting, request the full native bitrate.
            return -1;
        }
        else
        {
            // Cap the bitrate depending on the network type.
            com.altarel.util.Connectivity.NetworkTypeFamily networkTypeFamily = Connectivity
                    .getNetworkTypeFamily(AppContext.getInstance().getActivity());

            // Each inner switch below switches on this enum, and a switch on a null enum throws
            // NullPointerException.
            if (networkTypeFamily == null)
            {
                networkTypeFamily = Connectivity.NetworkTypeFamily.Type_Unknown;
            }

            // Request types not listed, such as CLOUD_HLS_PD and PC_HLS, keep the starting value,
            // as do network families an inner switch does not list, e.g. CLOUD_HLS on Wi-Fi.
            switch (reqType)
            {

            // When isNkBuild is true, these three types get exactly 900 even if the starting value
            // was lower; otherwise the starting value is kept.
            case DOWNLOAD:
            case PROGRESSIVE_DOWNLOAD:
            case DOWNLOAD_CLOUD_MP4:
                // NK builds cap downloads at 900 kbps
                maxBitrate = AppEnvironment.isNkBuild() ? 900 : maxBitrate;
                break;

            case CLOUD_HLS:

                switch (networkTypeFamily)
                {
                case Type_4G:
                    maxBitrate = maxBitrate > 0 ? Math.min(maxBitrate, 2300) : 2300;
                    break;
                }

                break;

            case CLOUD_MP4:

                switch (networkTypeFamily)
                {
                case Type_WiFi:
                    maxBitrate = maxBitrate > 0 ? Math.min(maxBitrate, 3300) : 3300;
                    break;

                case Type_4G:
                    maxBitrate = maxBitrate > 0 ? Math.min(maxBitrate, 1400) : 1400;
                    break;
                }

                break;
            }
        }

        return maxBitrate;
    }

    /**
     * Fetch the file URL from server. When shifting is allowed, a not ready
     * HLS request is retried once as MP4, and a failed MP4 request once as HLS.
     */
    public final JSONObject fetchFileUrl(CloudRequest request, HttpContext context, String serverType, boolean allowShiftToMp4)
            throws HlsNotReadyException, NoMatchingProfileException, HttpException, JSONException
    {
        String httpRequest;
        JSONObject jsonObj;
        String response;
        HttpGet get;
        int statusCode;
        // Each pass sends one request; every shift clears allowShiftToMp4, so the loop sends at
        // most two requests.
        while (true)
        {

            String pid = request.item.getPersistentID();
            String accessId = request.item.getDevice().getDisplayId();

            // request which url to play
            retryAfterMillis = 0;

            httpRequest = buildFileUrl(pid, request.requestType, request.type);

            TagLogger.verbose(TAG, "getFileUrlFromServer: httpRequest = " + httpRequest);

            get = new HttpGet(httpRequest);

            URL reqUrl = new URL(httpRequest);
            // headerValues must be filled before signRequest: slot 0 gets the method, slot 2 the
            // decoded path and slot 3 the raw query of the URL just built.
            headerValues[0] = "GET";
            headerValues[2] = UrlDecoder.decode(reqUrl.getPath());
            headerValues[3] = reqUrl.getQuery();

            TagLogger.verbose(TAG, "getFileUrlFromServer: headerValues[LINE_PATH]:" + headerValues[2]);
            TagLogger.verbose(TAG, "getFileUrlFromServer: headerValues[LINE_QUERY]:" + headerValues[3]);

            signRequest(headerValues, get, serverType, accessId);

            response = executeForBody(get, context, serverType, true);
            statusCode = getStatusCode();

            TagLogger.debug(TAG, "getFileUrlFromServer: response status: " + statusCode);

            // Checked before the shift branches, so a CLOUD_MP4 answered with 406 or 400 never
            // falls back to HLS, including the retry made after an HLS shift.
            if (request.requestType == RequestType.CLOUD_MP4 && (statusCode == HttpStatus.SC_NOT_ACCEPTABLE || statusCode == HttpStatus.SC_BAD_REQUEST))
            {
                throw new NoMatchingProfileException(statusCode);
            }

            if (allowShiftToMp4 && request.requestType == RequestType.CLOUD_HLS &&
                    (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE || statusCode == HttpStatus.SC_NOT_FOUND))
            {
                // HLS not ready: retry once as MP4.
                TagLogger.warn(TAG, "HLS not ready: " + statusCode + ". Retrying with PD.");
                allowShiftToMp4 = false;
                // Changes the caller's request object, so after a shift the caller sees the type
                // that was actually fetched.
                request.requestType = RequestType.CLOUD_MP4;
                continue;
            }
            // A CLOUD_MP4 request reaches this branch only when the caller passed it with
            // allowShiftToMp4 set; the MP4 retry from the branch above has the flag already
            // cleared.
            if (allowShiftToMp4 && request.requestType == RequestType.CLOUD_MP4
                    && (statusCode == HttpStatus.SC_NOT_FOUND || statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE || statusCode == HttpStatus.SC_PRECONDITION_FAILED
                            || statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR || statusCode == HttpStatus.SC_NOT_IMPLEMENTED))
            {
                if (ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().hasActiveDevice())
                {
                    // While casting, raise an error instead of falling back to HLS.
                    TagLogger
                            .warn(TAG, "PD not ready: " + statusCode + ". Raising error because we are Chromecasting.");
                    // Thrown with the retry time 0, which means unknown.
                    throw new HlsNotReadyException();
                }
                // PD failed: retry once as HLS.
                TagLogger.warn(TAG, "PD not ready: " + statusCode + ". Retrying with HLS.");
                allowShiftToMp4 = false;
                request.requestType = RequestType.CLOUD_HLS;
                continue;
            }
            break; // No retry: validate the response.
        }

        // A 404/503 with an error body means the item is not ready yet.
        if (statusCode == HttpStatus.SC_NOT_FOUND || statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE)
        {
            // Reached by a 404 or 503 that was not shifted, such as a second attempt or a call
            // with shifting off. Example: a 503 body holding type, code, field, subcode and
            // message throws HlsNotReadyException with the stored Retry-After delay, while a 503
            // with any other body throws HttpException.
            if (hasErrorFields(response))
            {
                throw new HlsNotReadyException(retryAfterMillis);
            }
            else
            {
               throw new HttpException("getFileUrlFromServer failed with HTTP status: " + statusCode);
            }
        }

        // A 412 is not thrown: it records an error built by CloudErrorMessages, and the body is
        // still parsed and returned below.
        if (statusCode == 412)
        {
            // Set the last error
            Exception error = CloudErrorMessages.buildSimpleException(statusCode, null, serverType);
            setLastError(error);
        }
        else if (statusCode != HttpStatus.SC_OK)
        {
            throw new HttpException("getFileUrlFromServer failed with HTTP status: " + statusCode);
        }

        TagLogger.verbose(TAG, "getFileUrlFromServer: response: " + response);

        // A body that is not a JSON object makes this constructor throw JSONException to the
        // caller.
        jsonObj = new JSONObject(response);
        return jsonObj;
    }

    /**
     * Stores the Retry-After value from the response headers, if present.
     */
    @Override
    protected final void readRetryAfter(Header[] responseHeaders)
    {
        // A null header array leaves retryAfterMillis unchanged.
        if (responseHeaders != null)
        {
            for (Header header : responseHeaders)
            {
                // Names are compared case-sensitively, so only the exact spelling "Retry-After"
                // matches, and the first match wins.
                if ("Retry-After".equals(header.getName()))
                {
                    retryAfterMillis = parseRetryAfterMillis(header.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Converts a Retry-After value, given in seconds or as an HTTP date, to a delay in
     * milliseconds. An unreadable value gives 0.
     */
    private static long parseRetryAfterMillis(String value)
    {
        if (value == null)
        {
            return 0;
        }
        // Trimmed so spaces around the header value do not reach the parser.
        String trimmed = value.trim();
        try
        {
            // Multiplying by 1000L keeps the product in long arithmetic; a result of 120 seconds
            // becomes 120000 milliseconds.
            return retryAfterSeconds(trimmed) * 1000L;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * True only for 503; a 404 or any other status does not count as rate limiting.
     */
    @Override
    protected final boolean isRateLimited()
    {
        return HttpStatus.SC_SERVICE_UNAVAILABLE == getStatusCode();
    }

    /**
     * True only when the value parses as a JSON object containing all five ERROR_FIELD_NAMES keys,
     * whatever their values. Example: {"type":1,"code":2} lacks field, subcode and message, so the
     * result is false.
     */
    private boolean hasErrorFields(String value)
    {
        boolean ret = false;

        // Any exception, such as one from a null or non-JSON body, is swallowed, so the result
        // stays false.
        try
        {
            JSONObject json = new JSONObject(value);

            for (String fieldName : ERROR_FIELD_NAMES)
            {
                if (!json.has(fieldName))
                {
                    return false;
                }
            }

            ret = true;
        }
        catch (Exception e)
        {
        }

        return ret;
    }
}
