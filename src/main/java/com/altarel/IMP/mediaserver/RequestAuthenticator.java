/*
 * Decides whether an incoming media server request is authenticated, using one of two signed
 * schemes. Requests carrying ts and tk query parameters are checked by re-signing the URL with the
 * remote IP, device id and a secret and comparing tokens; otherwise an Authorization header is
 * checked against a hash of a date header, the ServerID, the request URI, the session token and a
 * salt. Results travel back as AuthResult pairs of a flag and an optional reason message, and the
 * class also classifies paths for the handler's gate.
 */
package com.altarel.IMP.mediaserver;

import com.altarel.IMP.device.cloud.CloudDeviceClient;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.device.cloud.StringDecryptor;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.util.TagLogger;
import com.altarel.util.UrlDecoder;
import com.altarel.util.URL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class RequestAuthenticator {

    /**
     * True only for /ping and /status, the health-check paths the handler lets through without
     * authentication once its earlier checks pass.
     */
    public boolean requiresAuth(HttpServletRequest request) {
        return !isNotHealthCheck(request);
    }

    /**
     * Exact path matches only, with no prefix matching.
     */
    public boolean isUnauthenticatedPath(HttpServletRequest request) {
        String path = request.getPathInfo();
        return "/subtitles".equals(path) || "/speedtest".equals(path) || "/image".equals(path) || "/download".equals(path);
    }

    /**
     * Any exception during checking, such as an unparsable date, falls through to a plain failed
     * result with no message.
     */
    public AuthResult authenticate(HttpServletRequest httpRequest) {
        try {
            String authToken = httpRequest.getHeader("Authorization");
            String secureTimestamp = httpRequest.getParameter("ts");
            String secureToken = httpRequest.getParameter("tk");

            // The query token scheme takes precedence: when both ts and tk are present, the
            // Authorization header is ignored.
            if (secureToken != null && secureTimestamp != null) {
                return validateToken(httpRequest, secureTimestamp, secureToken);

            } else {
                // The header scheme is tried only while a current user label is set.
                if (authToken != null && DeviceHelper.getCurrentUserLabel() != null) {
                    String serverId = httpRequest.getHeader("ServerID");
                    String dateHeader;

                    // The date used in the hash comes from X-RPC-DATE, then X-RPC-HEADER, then the
                    // standard Date header.
                    if (httpRequest.getHeader("X-RPC-DATE") != null) {
                        dateHeader = httpRequest.getHeader("X-RPC-DATE");
                    } else if (httpRequest.getHeader("X-RPC-HEADER") != null) {
                        dateHeader = httpRequest.getHeader("X-RPC-HEADER");
                    } else {
                        dateHeader = httpRequest.getHeader("Date");
                    }

                    String deviceId = DeviceInfo2.getDeviceId();

                    if (serverId != null && deviceId != null && dateHeader != null && deviceId.equals(serverId)) {
                        // Example: a date 4 minutes behind now differs by 240000 ms and passes; 6
                        // minutes gives 360000 ms, past the 300000 ms limit.
                        Date sentDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(dateHeader);
                        Date now = new java.util.Date();

                        // if the timestamp is more than 5 minutes off, reject the request
                        if (Math.abs(now.getTime() - sentDate.getTime()) > 300000L) {
                            return new AuthResult(false, "Authentication refused because timestamp is expired");
                        }

                        // A token beginning with RPDToken selects the prefixed form, so the
                        // computed value is compared with that prefix included.
                        String myToken = computeToken(httpRequest, dateHeader, serverId, authToken.startsWith("RPDToken"));

                        if (myToken != null && authToken.equals(myToken)) {
                            return new AuthResult(true, null);
                        }
                    } else if (!deviceId.equals(serverId)) {
                        return new AuthResult(false, "Authentication refused because device ids don't match");
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Reached for missing credentials, a missing user label, a wrong token, or any exception.
        return new AuthResult(false, null);
    }

    /**
     * ts is epoch milliseconds and must lie within 86,400,000 ms of now in either direction; the
     * request URL is then rebuilt with its query string and re-signed with this device's id and
     * the sender's IP, and the resulting tk must equal the supplied one exactly. A non-numeric ts
     * throws, which authenticate turns into a failure.
     */
    private AuthResult validateToken(HttpServletRequest httpRequest, String secureTimestamp, String secureToken)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {

        AuthResult result;
        // if the timestamp is expired, reject the request
        if (Math.abs(Long.parseLong(secureTimestamp) - System.currentTimeMillis()) > 86400000L) { // 24 hours
            result = new AuthResult(false, "Authentication refused because timestamp is expired");
        } else {
            //validate encrypted token
            String ip = httpRequest.getRemoteAddr();
            TagLogger.info("RP-ChromeCast", "Request from chromecast ip (getRemoteAddress): " + ip);

            if (!isIpAddress(ip)) {
                TagLogger.info("RP-ChromeCast", ip);
            }

            URL tokenUrl = new URL(httpRequest.getRequestURL().append("?").append(httpRequest.getQueryString()).toString());
            TagLogger.info("RP-ChromeCast", "isSecureToken url: " + tokenUrl);
            tokenUrl.getQueryParams().remove("tk");


            tokenUrl = signUrl(tokenUrl, DeviceInfo2.getDeviceId(), ip, Long.parseLong(secureTimestamp));

            String token = tokenUrl.getQueryParams().get("tk");
            if (token.equals(secureToken)) {
                result = new AuthResult(true, null);
            } else {
                result = new AuthResult(false, null);
            }
        }

        return result;
    }

    private boolean isIpAddress(String ipAddress) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            return false;
        } else {
            java.util.regex.Matcher m1 = java.util.regex.Pattern.compile("([0-9]{1,3}\\.){3}[0-9]{1,3}").matcher(ipAddress);
            return m1.matches();
        }
    }

    /**
     * Uses the cloud session token when a cloud user is logged in, else the device id.
     */
    private static String getSigningSecret() {

        return DeviceHelper.isCloudUserLoggedIn() ? CloudDeviceClient.getSessionToken() : DeviceInfo2.getDeviceId();
    }

    /**
     * Builds the canonical string path?key=value&... from query keys sorted alphabetically,
     * leaving out tk and ts and URL-encoding values, then hashes ip + timestamp + deviceId + that
     * string + secret + salt through sha1Base64 and appends ts and tk to the URL. Example: path
     * /api with b=2 and a=1 canonicalises to /api?a=1&b=2. Returns null if the new URL cannot be
     * built.
     */
    private static URL signUrl(URL url, String deviceId, String ip, long timestamp) {


        ArrayList<String> queryParamKeys = new ArrayList<>(url.getQueryParams().keySet());
        Collections.sort(queryParamKeys);

        StringBuilder pathWithSortedQueryBuilder = new StringBuilder(url.getPath());
        pathWithSortedQueryBuilder.append("?");
        boolean isFirst = true;
        for (String key : queryParamKeys) {
            if (key.equals("tk") || key.equals("ts")) {
                continue;
            }
            if (isFirst) {
                pathWithSortedQueryBuilder.append(key).append("=").append(URLEncoder.encode(url.getQueryParam(key)));
                isFirst = false;
            } else {
                pathWithSortedQueryBuilder.append("&").append(key).append("=").append(URLEncoder.encode(url.getQueryParam(key)));
            }
        }
        String signingSecret = getSigningSecret();
        String salt = StringDecryptor.decode();
        String signingKey = ip + timestamp + deviceId + pathWithSortedQueryBuilder + signingSecret + salt;
        URL signedUrl = null;
        try {
            String secureToken = "&ts=" + timestamp + "&tk=" + HttpClientBase.sha1Base64(signingKey);

            signedUrl = new URL(url.getSpec() + secureToken);

        } catch (Exception e) {
            TagLogger.error("RP-ChromeCast", "Failed to create secureToken");
        }

        return signedUrl;
    }

    private boolean isNotHealthCheck(HttpServletRequest httpRequest) {
        String url = httpRequest.getPathInfo();
        return !("/ping".equals(url) || "/status".equals(url));
    }

    /**
     * Hashes date header + ServerID + decoded request URI (with ?query appended when one is
     * present) + session token + salt; for the v4 form the hash is prefixed with "RPDToken "
     * including the space.
     */
    private String computeToken(HttpServletRequest httpRequest, String dateHeader, String serverId, boolean isV4token) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        String uri = UrlDecoder.decode(httpRequest.getRequestURI());
        String queryString = httpRequest.getQueryString();

        if (queryString != null && !queryString.isEmpty()) {
            uri += "?" + queryString;
        }

        String myToken = dateHeader + serverId + uri + CloudDeviceClient.getSessionToken() + StringDecryptor.decode();
        if (isV4token) {
            myToken = "RPDToken " + HttpClientBase.sha1Base64(myToken);
        } else {
            myToken = HttpClientBase.sha1Base64(myToken);
        }

        return myToken;
    }

    /**
     * Has no setters; the message, when set, is what the handler writes as the 401 cause.
     */
    public class AuthResult {

        private boolean authenticated = false;

        private String message = null;

        public AuthResult(boolean authenticated, String message) {
            this.authenticated = authenticated;
            this.message = message;
        }

        public boolean isAuthenticated() {
            return authenticated;
        }

        public String getMessage() {
            return message;
        }
    }
}
