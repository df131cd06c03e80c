/*
 * Wraps the Apache HTTP client so that requests report their outcome through a numeric status code
 * and a stored last error instead of throwing, and builds the authentication headers that requests
 * carry. Every execute wrapper funnels into executeWithMode, which clears the last error, runs
 * executeRaw or executePing, and maps any exception to a status code plus a DeviceException;
 * executeForBody adds body reading, Retry-After capture and an optional clock sync on top. Headers
 * are built in an 8-slot String array; signRequest picks the HMAC-signed path when the configured
 * port is 8 and the SHA-1 token path otherwise. The authorization strings and the server clock
 * sync point are static, so all instances share them through class-synchronized methods.
 */
package com.altarel.IMP.device.cloud;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Base64;

import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceTimeKeeper;
import com.altarel.IMP.mediaserver.DeviceInfo2;
import com.altarel.IMP.server.ServerObject;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.AppEnvironment;
import com.altarel.util.IMPUtil;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpClientBase extends DefaultHttpClient {

    /**
     * Set before each request in executeForBody and cleared after it, always under requestLock.
     */
    private HttpUriRequest currentRequest;

    /**
     * Describes only the latest executeWithMode call, because that method resets it to null before
     * running; executeForBody's catch also checks for null here before recording its own error.
     */
    private Exception lastError;
    public Exception getLastError() {
        return lastError; }

    /**
     * Null when the last call succeeded.
     */
    public String getLastErrorMessage() {
        return (getLastError() != null) ? getLastError().getMessage() : null;
    }

    /**
     * Turns an exception into a status code and, for network failures, a DeviceException with
     * localized text. The IOException subclasses must be tested before the plain IOException
     * branch, or they would all collapse into 7800004. The resources are fetched before the null
     * check, so clearing the error also needs the AppContext instance.
     */
    protected void setLastError(Exception ex) {

        Resources res = AppContext.getInstance().getResources();
        if (ex == null) {
            this.lastError = null;
            return;
        }
        TagLogger.info("RP-CloudDevice", " setLastError : " +ex.getMessage());

        // A SocketTimeoutException gives status 7800001 and a message made of the no-response and
        // not-connected strings joined by a newline.
        if (ex instanceof SocketTimeoutException) {
            this.setStatusCode(7800001);
            this.lastError = new DeviceException(7800001, "",
                    res.getString(R.string.generic_error_no_response) + "\n" + res.getString(R.string.generic_not_connected_error));
        }
        else if (ex instanceof ConnectTimeoutException) {
            this.setStatusCode(7800005);
            this.lastError = new DeviceException(7800005, "",
                    res.getString(R.string.generic_error_no_response) + "\n" + res.getString(R.string.generic_not_connected_error));
        }
        else if (ex instanceof ClientProtocolException) {
            this.setStatusCode(7800002);
            this.lastError = ex;
        }
        else if (ex instanceof UnknownHostException) {
            this.setStatusCode(7800003);
            this.lastError = new DeviceException(7800003, "",
                    res.getString(R.string.generic_not_connected_error));
        }
        else if (ex instanceof IOException) {
            this.setStatusCode(7800004);
            this.lastError = new DeviceException(7800004, "",
                    res.getString(R.string.generic_no_communication_possible));
        }
        else if (ex instanceof DeviceException) {
            this.lastError = ex;
        }
        else {
            // Any other exception gets the generic status 1 and is kept unchanged.
            this.setStatusCode(1);
            this.lastError = ex;
        }
    }

    /**
     * Holds address, path and port; a port value of 8 switches header building and signing to the
     * signed variant. getFilePath, getPort and signRequest dereference it without a null check.
     */
    protected ServerObject config;

    /**
     * Static and shared by every client; read and written only through the synchronized accessors
     * below.
     */
    static String authorizationHeader;
    static String rpcAuthHeader;

    /**
     * Zeroed by executeForBody before each response is examined, so it is non-zero only right
     * after a 429 that carried Retry-After.
     */
    protected long retryAfterMillis = 0;

    /**
     * Slot 1 holds the host, 4 the formatted server date, 5 the cloud id, 6 the authorization line
     * and 7 the network line; fillServerHeaders reads 2 as the path and 3 as the query.
     * fillAuthHeaders signs the whole array joined together, so slot order and content determine
     * the signature.
     */
    protected String[] headerValues = null;

    public static synchronized String getRpcToken() {
        return rpcAuthHeader;
    }
    /**
     * Null or empty clears the token; otherwise it is prefixed, so "abc" becomes "RPCToken abc".
     */
    protected static synchronized void setRpcToken(String rpcToken) {
        if (rpcToken == null || rpcToken.isEmpty()){
            rpcAuthHeader = null;
            return;
        }
        rpcAuthHeader = "RPCToken " + rpcToken;
    }
    public static synchronized String getAuthorizationHeader() {
        return authorizationHeader;
    }
    /**
     * Unlike setRpcToken, a null or empty value leaves the previous header in place. Only EXTAUTH
     * gets its own prefix; a null type, Basic and RPC_Token all produce "Basic ".
     */
    protected static synchronized void setAuthorization(AuthorizationType type, String authHeader) {
        if (authHeader != null && !authHeader.isEmpty()) {

            if(type != null && type.equals(AuthorizationType.EXTAUTH)) {
                authorizationHeader = "EXTAUTH " + authHeader;
            } else {
                authorizationHeader = "Basic " + authHeader;
            }
        }
    }
    /**
     * Puts the token in slot 1 where the host usually goes and refreshes the date and cloud-id
     * slots, so hdr must have at least six elements.
     */
    public static synchronized void populateHeadersWithToken(String[] hdr, String token) {
        hdr[1] = token;
        hdr[4] = CloudUtils.formatHttpDate(HttpClientBase.getServerDate());
        hdr[5] = CloudEnvironment.getCurrent().getCloudId();
    }

    /**
     * This constructor always uses the basic headers, without a date slot, whatever the port; the
     * address-based constructor chooses by port through initHeaders.
     */
    public HttpClientBase (ServerObject config ) {
        super();
        // 15000 ms is used for both the connect and the socket timeout.
        applyTimeouts(15000);
        this.config = config;
        resetHeaders();
        populateBasicHeaders(headerValues);
    }
    public HttpClientBase (String serverAddress, String filePath, int port) {
        super();
        applyTimeouts(15000);
        this.config = new ServerObject(serverAddress, filePath, port);
        initHeaders();
    }

    public void onMessage (String message ) {

    }

    public synchronized String getServerAddress() {
        return (this.config != null) ? this.config.getBaseUrl() : null;
    }

    /** the server's address with the client's path: where the account's requests go */
    public synchronized String getAccountId() {
        return (this.config != null) ? this.config.getBaseUrl() + this.config.getPath() : null;
    }

    public synchronized String getFilePath() {
        return this.config.getPath();
    }

    public synchronized int getPort() {
        return this.config.getPort();
    }

    /**
     * Does nothing when there is no config; otherwise it refreshes the host slot, but a date
     * already in slot 4 is left as it was.
     */
    public synchronized void setServer(String serverAddress, String filePath, int port) {
        if (this.config != null) {
            this.config.configure(serverAddress, filePath, port);
            headerValues[1] = this.config.getHost2();
        }
    }

    /**
     * requestLock is declared further down, but field initializers run before any constructor
     * body, so it exists by the time this runs.
     */
    protected void setCurrentRequest(HttpUriRequest request){
        synchronized (this.requestLock) {
            this.currentRequest = request;
        }
    }
    /**
     * Holds either an HTTP status or one of the internal codes (-1 before a request in
     * executeForBody, 1 and 4 for generic failures, 78000xx for network failures); it is not
     * synchronized.
     */
    private int statusCode;

    public void setStatusCode(int status )
    {
        this.statusCode = status;
    }
    public int getStatusCode(){ return this.statusCode; }

    private final Object requestLock = new Object();


    /**
     * Changes the shared client parameters, so it affects every later request; stale checking
     * tests a pooled connection before reusing it.
     */
    public void applyTimeouts(int timeout){
        HttpParams params = this.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
    }

    /**
     * Port value 8 gets the date slot filled in as well; any other port gets only host and cloud
     * id.
     */
    private void initHeaders(){
        resetHeaders();
        if ( this.config.getPort() == 8 ){
            populateHeaders(headerValues);
        }else {
            populateBasicHeaders(headerValues);
        }
    }
    private void resetHeaders(){
        // A fresh array starts with all eight slots null.
        headerValues = new String[8];
    }

    /**
     * Returns the response body as UTF-8 text, or null when there was no response or no entity.
     * The status code ends as the HTTP status set by executeRaw, an error code from
     * executeWithMode, or 4 when reading failed with no earlier error.
     */
    public String executeForBody(HttpUriRequest request, HttpContext context, String logTag, boolean syncDate) {
        String result = null;
        HttpResponse response = null;
        // -1 marks that no response has been seen yet; executeRaw or the error mapping overwrites
        // it.
        this.setStatusCode(-1);
        try {
            setCurrentRequest(request);
            response = executeRequest(request, context);
            setCurrentRequest(null);

            if (response != null) {
                HttpEntity entity = response.getEntity();
                logResponse(response, request, "RP-Http");
                if (entity != null) {
                    if(response.getStatusLine().toString() != null){
                        this.setStatusCode(response.getStatusLine().getStatusCode());

                        // Cleared so that the wait from an earlier 429 is not applied to this
                        // response.
                        retryAfterMillis = 0;
                        // readRetryAfter can throw on an unreadable value; that lands in the catch
                        // below and still skips reading the body.
                        if(this.isRateLimited())  readRetryAfter(response.getAllHeaders());

                        // The clock is synced only for the signed-port configuration and only when
                        // the caller asks for it.
                        if(this.config.getPort() == 8 && syncDate){
                            syncClockFromResponse(response);
                        }
                    }
                    // Reads the whole entity; the finally block still calls consumeContent so the
                    // connection is released on the failure path too.
                    result = EntityUtils.toString(entity, "UTF-8");

                }
            }
        } catch (Exception e) {
            TagLogger.error("RP-CloudDevice", "getHttpResponse: Exception " + e.getMessage(), e);
            // executeRequest never throws, so this catch only sees failures after a response
            // arrived, such as reading the body or an unreadable Retry-After. It records the
            // generic status 4 only when no more specific error is already stored.
            if(getLastError() == null){
                setLastError(e);
                this.setStatusCode(4);
            }
        } finally {
            // Cleared again here so that an exception thrown between setting and clearing cannot
            // leave a finished request recorded.
            setCurrentRequest(null);
            // close connection
            if(response != null){
                try {
                    HttpEntity theReallyLast = response.getEntity();
                    if(theReallyLast != null){
                        // Consuming the entity hands the connection back to the connection
                        // manager; a failure here is ignored because the result is already
                        // decided.
                        theReallyLast.consumeContent();
                    }
                } catch (Exception ignored) {

                }
            }
        }
        return result;
    }

    /**
     * Logs the request line and every response header name and value at verbose level; a null
     * response does nothing and any logging failure is swallowed.
     */
    public static void logResponse(HttpResponse response, HttpUriRequest request, String tag) {

        if (response == null)
            return;

        // A null or empty tag falls back to the default HTTP tag.
        tag = IMPUtil.isNonEmpty(tag) ? tag : "RP-Http";

        try {
            TagLogger.verbose(tag, "---------------------------------------------------------------------------------");
            if(request != null)
                TagLogger.verbose(tag,"Response Headers request " + request.getRequestLine());

            for (org.apache.http.Header eachHeader : response.getAllHeaders()) {
                TagLogger.verbose(tag,"Response Headers: e.getKey() "+ eachHeader.getName());
                TagLogger.verbose(tag,"Response Headers: e.getValue() "+ eachHeader.getValue());
            }
            TagLogger.verbose(tag, "---------------------------------------------------------------------------------");
        }
        catch (Exception ex) {
            TagLogger.verbose(tag,"could not get response logs");
        }
    }

    public enum AuthorizationType{
        Basic,
        RPC_Token,
        EXTAUTH
    }
    /**
     * Reads the stored status, so it only means something after a request has set it.
     */
    protected boolean isRateLimited(){
        return (this.getStatusCode() == 429);
    }

    /**
     * Reset to 0 first so that a stale value never outlives a later response. If several
     * Retry-After headers are present, the last one wins. A number or an HTTP date parses; any
     * other form throws. The value is stored in seconds.
     */
    protected void readRetryAfter(Header[] headers){

        retryAfterMillis = 0;

        if(getStatusCode() == 429) {

            if (headers != null) {
                // The name comparison is exact and case-sensitive, so a header spelled
                // "retry-after" is not picked up.
                for (Header hdr : headers) {
                    if ("Retry-After"
                            .equals(hdr.getName())) {
                        // A value that cannot be parsed throws here and reaches the catch in
                        // executeForBody.
                        retryAfterMillis = retryAfterSeconds(hdr.getValue());
                    }
                }
            }
        }
    }

    /**
     * Mode 0 has no case of its own and takes the default branch, which calls executeRaw.
     */
    public HttpResponse executeRequest(HttpUriRequest request, HttpContext context){
        return executeWithMode(request, context, 0);

    }
    public HttpResponse executePost(HttpUriRequest request){
        // Mode 2 also ends in executeRaw; the mode only changes the call name written to the log.
        return executeWithMode(request, null, 2);
    }
    public HttpResponse executeHead(HttpUriRequest request){
        // Mode 1 runs executePing, which always returns null, so this returns null too and the
        // result is found in getStatusCode and getLastError.
        executeWithMode(request, null, 1);
        return null;
    }
    /**
     * Repeats the request while the server answers 429 with a non-zero Retry-After, sleeping for
     * the header's seconds. A 429 without the header ends the loop
     * without setting a status code. Always returns null, so callers read getStatusCode.
     * IOExceptions propagate to the caller.
     */
    public HttpResponse executePing(HttpUriRequest request) throws IOException {
        boolean retry;
        do {
            retry = false;
            {
                // Set on every pass, so each retry carries the current user agent.
                request.setHeader("User-Agent", DeviceInfo2.getUserAgent());
                HttpResponse hr = super.execute(request);
                int stcode = hr.getStatusLine().getStatusCode();
                if (stcode == 429) {
                    // A malformed Retry-After throws NumberFormatException here, which
                    // executeWithMode maps to status 1.
                    int timeToWait = parseRetryAfter(hr);
                    if (hr.getEntity() != null) {
                        // The body is consumed before sleeping, so the connection is not held
                        // during the wait.
                        hr.getEntity().consumeContent();
                    }
                    try {
                        // Retry-After "5" sleeps 5000 ms and tries again; a value of 0 sleeps
                        // nothing and ends the loop.
                        Thread.sleep(timeToWait * 1000L);
                    } catch (InterruptedException ignored) {

                    }
                    if (timeToWait != 0)
                        retry = true;
                } else {


                    // A plain substring test on the host: any request host that contains the
                    // configured cloud host counts as the cloud server and updates the shared
                    // clock.
                    if (request.getURI().getHost().contains(CloudEnvironment.getCurrent().getHost())) {
                        syncClockFromResponse(hr);
                    }

                    // A body is not expected here; if one arrives it is consumed so the connection
                    // is freed, and the event is logged.
                    if (hr.getEntity() != null) {
                        hr.getEntity().consumeContent();
                        TagLogger.debug("RP-CloudDevice", "ERROR: executePingReqCore Entity should be null for this request");
                    }
                    this.setStatusCode(stcode);
                }
            }
        } while (retry);
        return null;
    }
    /**
     * Mode 3 also ends in executeRaw; executeGetDefault is the same call without a context.
     */
    public HttpResponse executeGet(HttpUriRequest request, HttpContext context){
        return executeWithMode(request, context, 3);

    }
    public HttpResponse executeGetDefault(HttpUriRequest request) {
        return executeWithMode(request, null, 3);
    }


    /**
     * Sets the status from the status line but does no error mapping, so an IOException reaches
     * the caller and lastError stays as it was.
     */
    public HttpResponse executeRaw( HttpUriRequest request, HttpContext context ) throws IOException {

        HttpResponse httpResponse = super.execute(request, context);
        this.setStatusCode(httpResponse.getStatusLine().getStatusCode());
        return httpResponse;
    }
    /**
     * Never throws: each failure sets a status code and lastError and returns null, because
     * response is assigned only after a call completes.
     */
    public HttpResponse executeWithMode(HttpUriRequest request, HttpContext context, int mode) {
        String callName = null;
        HttpResponse response = null;
        // Starting with null lets executeForBody tell whether this call already recorded an error.
        setLastError(null);

        try {
            switch (mode) {
                // The default label comes first in the text, but switch still matches by value, so
                // only 0 and unknown modes land here.
                default: {
                    callName = "executeReq";
                    response =  executeRaw(request, context);
                }
                break;
                case 3: {
                    callName = "executeReqPost";
                    response =  executeRaw(request, context);
                }
                break;
                case 2:{
                    callName = "executeReqHead";
                    response =  executeRaw(request, context);
                }
                break;
                // The last case needs no break.
                case 1: {
                    callName = "executeReqPing";
                    response = executePing(request);
                }
            }
        } catch (SocketTimeoutException ce) {
            TagLogger.info("RP-CloudDevice", callName + " SocketTimeoutException " + ce.getMessage());
            this.setStatusCode(7800001);
            setLastError(new DeviceException(7800001, "", "SocketTimeoutException"));
            return response;
        } catch (ConnectTimeoutException ote) {
            TagLogger.info("RP-CloudDevice", callName + " ConnectTimeoutException " + ote.getMessage());
            this.setStatusCode(7800005);
            setLastError(new DeviceException(7800005, "", "ConnecttTimeoutException"));
            return response;
        } catch (ClientProtocolException cpe) {
            TagLogger.info("RP-CloudDevice", callName + " ClientProtocolException " + cpe.getMessage());
            this.setStatusCode(7800002);
            setLastError(cpe);
            return response;
        } catch (UnknownHostException uh) {
            TagLogger.info("RP-CloudDevice", callName + " UnknownHostException " + uh.getMessage());
            this.setStatusCode(7800003);
            setLastError(new DeviceException(7800003, "", "No access to server please verify your internet connection or phone network"));
            return response;
        } catch (IOException e) {
            TagLogger.info("RP-CloudDevice", callName + " IOException " + e.getMessage());
            this.setStatusCode(7800004);
            setLastError(new DeviceException(7800004, "", "Communication not possible between source and destination"));
            return response;
        } catch(Exception e){
            TagLogger.warn("RP-CloudDevice", callName + " Exception " + e.getMessage());
            this.setStatusCode(1);
            setLastError(e);
            return response;
        }
        return response;
    }

    /**
     * Only 405 becomes a DeviceException with its own code; every other status becomes a plain
     * Exception, and statusLine is used only as message text.
     */
    protected Exception buildStatusError(int statusCode, String statusLine){
        if(statusCode == 405) {
            return new DeviceException(7040500, "", "Request failed with status code " + statusLine);

        }
        return new Exception("Request failed with status code " + statusLine);
    }

    /**
     * 0 means the clock was never synced, and getServerTime then uses the device clock.
     */
    private static long lastServerDateMillis = 0;
    private static long elapsedRealtimeAtSync = 0;
    private static long wallClockAtSync = 0;

    /**
     * A response with no Date header or no value leaves the sync point unchanged. The text is
     * parsed with the legacy Date(String) constructor; a parse failure is logged and the previous
     * sync is kept.
     */
    public static synchronized void syncClockFromResponse(HttpResponse hr)
    {
        if (hr == null) {
            return;
        }
        Header dateHeader = hr.getFirstHeader("Date");
        if (dateHeader == null) {
            return;
        }
        String dateStr = dateHeader.getValue();
        if (dateStr == null) {
            return;
        }

        try {
            Date dDate = new Date(dateStr);

            // Store the server time and the elapsed real time at that moment (uptime from boot)
            lastServerDateMillis = dDate.getTime();
            // elapsedRealtime counts steadily from boot and does not jump when the wall clock is
            // changed, which is why getServerTime measures the time since the sync with it.
            elapsedRealtimeAtSync = SystemClock.elapsedRealtime();
            wallClockAtSync = System.currentTimeMillis();

        } catch (Exception e) {
            TagLogger.error("RP-CloudDevice", "Failed to parse date header: " + dateStr, e);
        }
    }

    /**
     * Does the same as syncClockFromResponse, but takes the date text directly.
     */
    public static synchronized void syncClockFromDate(String dateStr)
    {
        if (dateStr == null) {
            return;
        }

        try {
            Date dDate = new Date(dateStr);

            // Store the server time and the elapsed real time at that moment (uptime from boot)
            lastServerDateMillis = dDate.getTime();
            elapsedRealtimeAtSync = SystemClock.elapsedRealtime();
            wallClockAtSync = System.currentTimeMillis();

        } catch (Exception e) {
            TagLogger.error("RP-CloudDevice", "Failed to parse date header: " + dateStr, e);
        }
    }

    /**
     * Reads the Retry-After header of a response.
     * @param hr - incoming response
     * @return the header's value in seconds, or 0 when it is missing
     */
    public static synchronized int parseRetryAfter(HttpResponse hr) {
        // No response means no wait.
        if (hr == null) {
            return 0;
        }
        Header dateHeader = hr.getFirstHeader("Retry-After");
        if (dateHeader != null) {
            String dateStr = dateHeader.getValue();
            // A value that is neither a number nor an HTTP date throws to the caller.
            return (int) retryAfterSeconds(dateStr);
        }
        return 0;
    }

    /**
     * Seconds from a Retry-After value: a number of seconds, or an HTTP date. Any other value
     * throws NumberFormatException.
     */
    static long retryAfterSeconds(String value) {
        try {
            // A number is used as is: "120" gives 120, and a negative number passes through
            // unchanged.
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            // A new formatter is built on each call because SimpleDateFormat instances are not
            // thread-safe; the pattern expects the English day and month names of HTTP dates, in
            // GMT.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                // A date 90.5 s ahead gives 90 after integer division; a date in the past is
                // clamped to 0.
                return Math.max(0, (format.parse(value).getTime() - System.currentTimeMillis()) / 1000);
            } catch (ParseException pe) {
                // Rethrown as NumberFormatException so that callers only have to deal with one
                // exception type.
                throw new NumberFormatException("Retry-After: " + value);
            }
        }
    }

    /**
     * Fills host, date and cloud id; the date comes from the estimated server clock, not the
     * device clock.
     */
    protected synchronized void populateHeaders(String[] hdr) {

        hdr[1] = this.config.getHost2();
        hdr[4] = CloudUtils.formatHttpDate(HttpClientBase.getServerDate());
        hdr[5] = CloudEnvironment.getCurrent().getCloudId();
    }

    /**
     * Leaves the date slot alone; fillAuthHeaders sets it later when it signs.
     */
    protected synchronized void populateBasicHeaders(String[] hdr) {
        hdr[1] = this.config.getHost2();
        hdr[5] = CloudEnvironment.getCurrent().getCloudId();
    }


    /**
     * Encodes both key and data as UTF-8; any failure is logged and gives null instead of an
     * exception.
     */
    public static byte[] hmacSha256(String data, String key) {
        byte[] out;
        try {
            Key signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            out = mac.doFinal(data.getBytes("UTF-8"));
            return out;
        }
        catch (Exception ex) {
            TagLogger.error("RP-CloudDevice", "hashing error: " , ex);
        }
        return null;
    }


    /**
     * Returns 0 on success and -1 when the token path fails or is given a null request. The signed
     * path adds the network header only when IMPUtil.isAllowed is true.
     */
    public synchronized int signRequest(String[] hdr, HttpRequestBase request, String authorizationSign, String deviceId ) {
        int stat = -1;

        if (this.config.getPort() == 8) {
            stat = HttpClientBase.applySignedHeaders(hdr, request, authorizationSign , IMPUtil.isAllowed() );
        } else {
            stat = HttpClientBase.applyHeaders(hdr, request, deviceId);
        }
        return stat;
    }

    public static String getClientVersion(){
        String currentVersion = AppEnvironment.getVersionName();
        int currentDots = currentVersion.length() - currentVersion.replace(".", "").length();
        StringBuffer sb = new StringBuffer(currentVersion);

        int targetDots = 3;
        while(currentDots < targetDots ){
            sb.append(".0");
            currentDots++;
        }
        currentVersion = sb.toString();
        return CloudEnvironment.getCurrent().getCloudId() + "/" + currentVersion;
    }

    /**
     * setHeader replaces any header of the same name already on the request. The order in which
     * the map yields entries does not matter, because each name is distinct.
     */
    public static synchronized int applySignedHeaders(final String[] hdr, final HttpRequestBase request, String authorizationSign , boolean networkHeader) {
        HashMap<String,String> headers = new HashMap<>();

        int stat = fillAuthHeaders(hdr, headers, authorizationSign , networkHeader);

        Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
        Map.Entry<String, String> entry;
        while(iterator.hasNext()){
            entry = iterator.next();
            request.setHeader(entry.getKey(), entry.getValue());
        }

        return stat;
    }

    /**
     * Fills the caller's map as a side effect. fillAuthHeaders returns 0 on every path that
     * completes, so the signature header is returned whenever no exception occurs.
     */
    public static synchronized String getAuthHeaderValue(final String[] hdr, HashMap<String,String> headers, String authorizationSign ) {
        String authHeader = null;
        if(fillAuthHeaders(hdr, headers, authorizationSign , IMPUtil.isAllowed()) == 0) {
            authHeader = headers.get("X-RPC-AUTHORIZATION");
        }
        return authHeader;
    }

    /**
     * Changes slots 4, 6 and 7 of the shared array and then signs all of it. Every header sent
     * must carry exactly the value that was signed, so the Date header reuses slot 4 rather than
     * formatting the time again.
     */
    private static synchronized int fillAuthHeaders(final String[] hdr, HashMap<String,String> headers, String authorizationSign, boolean includeNetworkHeader) {
        if ( ( authorizationSign != null ) && ( authorizationSign.isEmpty() == false ) ){
            // The signed line is lowercased, but the header keeps the caller's casing.
            hdr[6] = "authorization:" + authorizationSign.toLowerCase();
            headers.put("Authorization", authorizationSign);
        }else{
            // Reset explicitly because the array is reused, so a value from an earlier request
            // cannot carry over into this signature.
            hdr[6] = "";
        }

        hdr[4] = CloudUtils.formatHttpDate(HttpClientBase.getServerDate());

        // Cleared for the same reason; the network slot stays null unless a non-empty network type
        // is added below.
        hdr[7] = null;
        if(includeNetworkHeader) {
            String networkType = NetworkMonitor2.getInstance().getNetworkType();

            if(IMPUtil.isNonEmpty(networkType)){
                String netTyVal = "X-RPC-NETWORK:" + networkType;
                hdr[7] = netTyVal.toLowerCase();
                headers.put("X-RPC-NETWORK", networkType);
            }
        }

        String signMe = CloudUtils.joinLines(hdr);
        // The signature is HMAC-SHA256 over the joined slots with the environment's signing key,
        // Base64 encoded without line breaks, and sent as cloudId:signature.
        byte[] hashMe = hmacSha256(signMe, CloudEnvironment.getCurrent().getSigningKey());
        String xhead = Base64.encodeToString(hashMe, Base64.NO_WRAP);
        headers.put("X-RPC-AUTHORIZATION", CloudEnvironment.getCurrent().getCloudId() + ":" + xhead);
        headers.put("Date", hdr[4]);
        headers.put("User-Agent", DeviceInfo2.getUserAgent());
        headers.put("X-RPC-CLIENT-VERSION", HttpClientBase.getClientVersion());


        return 0;
    }


    /**
     * A null request returns -1 even when the headers were built successfully.
     */
    public static synchronized int applyHeaders(final String[] hdr, final HttpRequestBase request, String deviceId) {
        int stat = -1;
        HashMap<String,String> headers = new HashMap<>();
        stat = fillServerHeaders(hdr, headers, deviceId);
        if ((stat == 0) && (request != null))
        {
            Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
            Map.Entry<String, String> entry;
            while(iterator.hasNext()){
                entry = iterator.next();
                request.setHeader(entry.getKey(), entry.getValue());
            }
            return 0;
        }
        return -1;
    }

    /**
     * Joins path and query as "/media" plus "id=7" giving "/media?id=7". It then hashes the time
     * text, device id, path, session token and a decoded value, concatenated with no separators,
     * so the order of the pieces is fixed.
     */
    public static synchronized int fillServerHeaders(final String[] hdr, HashMap<String,String> headers, String deviceId) {

        String fullFileS = hdr[2];
        if ((hdr[3] != null) && (!hdr[3].isEmpty())) {
            fullFileS = hdr[2] + "?" + hdr[3];
        }

        // The same formatted time goes into the hash and into the Date header, so both must match.
        String tomorrow = DeviceTimeKeeper.getInstance().formatDeviceTime(deviceId);

        String join = tomorrow + deviceId+ fullFileS  + CloudDeviceClient.getSessionToken() + StringDecryptor.decode();

        try {
            // SHA-1 digest, Base64 encoded and prefixed "RPDToken ".
            String hash = sha1Base64(join);
            hash = "RPDToken " + hash;

            headers.put("ServerID", deviceId);
            headers.put("Authorization", hash);
            headers.put("Date", tomorrow);
            headers.put("User-Agent", DeviceInfo2.getUserAgent());
            headers.put("X-RPC-CLIENT-VERSION", HttpClientBase.getClientVersion());

            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String sha1Base64(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(input.getBytes("UTF-8"));
        byte[] digest = md.digest();
        // NO_WRAP keeps the result on one line, with no trailing newline, so it can go straight
        // into a header value.
        String result = Base64.encodeToString(digest, Base64.NO_WRAP);
        return result;
    }

    /**
     * Adds the time elapsed since the sync to the server time: a sync at server time T when
     * elapsedRealtime read 100000, queried again at 130000, gives T + 30000. Before any sync it
     * returns the device's wall-clock time.
     */
    static public synchronized long getServerTime() {
        if (lastServerDateMillis != 0) {
            long adjusted = lastServerDateMillis + (SystemClock.elapsedRealtime() - elapsedRealtimeAtSync);
            return adjusted;
        }
        return new Date().getTime();
    }

    static public synchronized Date getServerDate() {
        return new Date(getServerTime());
    }


    public enum RequestType {
        PING,
        STATUS,
        MEDIA_INFO,
        NOTIFICATIONS,
        MEDIA_INFO_STATUS,
        UPDATE_METADATA,
        UPLOAD,
        UPLOAD_BY_CHUNK,
        DOWNLOAD,
        DOWNLOAD_CLOUD_MP4,
        PROGRESSIVE_DOWNLOAD,
        DOWNLOAD_PHOTO,
        CLOUD_MP4,
        CLOUD_HLS,
        CLOUD_HLS_PD,
        PC_HLS,
        CREATE_USER,
        LOGIN_USER,
        LOGIN_USER_FACEBOOK,
        LOGIN_USER_GOOGLE,
        LOGIN_USER_DROPBOX,
        LOGIN_USER_KDDI,
        LOGIN_USER_VODAFONE,
        LOGIN_USER_VIVO,
        LOGIN_USER_VERIZON,
        GET_USER_INFO,
        ADD_FOLDER,
        DELETE_ENTITY,
        TEST_FUNCTION_1,
        GET_DEVICES
    }
}
