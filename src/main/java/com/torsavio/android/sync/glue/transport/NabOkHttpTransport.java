/*
 * Carries gateway and SyncML requests over one OkHttpClient built in start, which also fetches the
 * logger and the response parser from the bundle context, so every request method depends on start
 * having run. doGET and doPOST return the open OkHttp Response on success, and syncPost returns
 * only the body stream for status 200 or 201. Failures become TransportException with an integer
 * code. findErrorCode resolves it first from the X-F1-Auth-Status header, then from a code the
 * ResponseParser reports for the body, then from the HTTP status. syncPost is synchronized, so
 * sync posts on one instance run one at a time; the gateway methods are not.
 */
package com.torsavio.android.sync.glue.transport;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.wsg.ResponseParser;
import com.torsavio.android.wsg.WsgConstants;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.OkTransport.LoggingInterceptor;
import com.torsavio.syncml.sdk.OkTransport.NabTransport;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.NabRequest;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.minonia.android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NabOkHttpTransport implements WsgConstants, BundleActivator, NabTransport {

    public static final String LOG_TAG = NabOkHttpTransport.class.getSimpleName();

    /**
     * When this header is present, its value is parsed as an int and takes priority over every
     * other error source.
     */
    static final String KEY_AUTH_STATUS = "X-F1-Auth-Status";

    private ResponseParser responseParser;

    private OkHttpClient okHttpClient;

    private Log log;

    private final NabOkHttpRequestBuilder requestBuilder = new NabOkHttpRequestBuilder();

    @Override
    public void start(final BundleContext context) throws Exception {

        log = (Log) context.getService(Log.class.getName());
        log.verboseFormat(LOG_TAG, "NabOkHttpTransport okHttpClient instance is created");
        responseParser = (ResponseParser) context.getService(ResponseParser.class.getName());
        final boolean isAppInDebugMode = isAppInDebugMode(context);

        // Reads time out after 130 seconds, while connect and write timeouts keep OkHttp's
        // defaults. The pool keeps at most 2 idle connections for 5 minutes. The Stetho
        // interceptor is added whatever the debug flag says.
        okHttpClient = new OkHttpClient()
                .newBuilder()
                .readTimeout(130L, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor(log, isAppInDebugMode)).addNetworkInterceptor(new StethoInterceptor())
                .connectionPool(new ConnectionPool(2, 5L, TimeUnit.MINUTES)).build();
    }

    public void stop(final BundleContext context) throws Exception {
    }

    @Override
    public Response doGET(final NabRequest anRequest) throws TransportException {

        // Declared outside the try so the catch can tell whether a response arrived. If execute
        // throws, it stays null and the 0 passed below becomes the code.
        Response okResult = null;
        final Request okRequest = requestBuilder.buildRequestForWsg(anRequest);

        try {

            okResult = okHttpClient.newCall(okRequest).execute();

            validateResponse(okResult);
            return okResult;

        } catch (final IOException e) {
            // For example, a failure before any response gives 0; a response with no auth header
            // gives 1; a header value of "401" gives 401.
            final int errorCode = retriveErrorCode(okResult, 0);
            throw new TransportException(e.getClass().getName(), e, errorCode);
        }
    }

    /**
     * When okResponse.isSuccessful() is false, the response becomes a TransportException carrying the code
     * from findErrorCode; working that code out may consume the body.
     */
    private void validateResponse(final Response okResponse) throws IOException,
            TransportException {
        // findErrorCode may read the body, so it must run before close; the status message is
        // still available after closing.
        if (!okResponse.isSuccessful()) {
            final int retrivedErrorCode = findErrorCode(okResponse);
            okResponse.close();
            throw new TransportException(
                    "HTTP response code is not OK (" + retrivedErrorCode
                            + " ) >> Message : " + okResponse.message(), new IOException(),
                    retrivedErrorCode);
        }
    }

    /**
     * The passed errorCode is used only when no response exists. A non-numeric header value makes
     * parseInt throw NumberFormatException.
     */
    int retriveErrorCode(final Response okResultForError, final int errorCode) {
        int returnErrorCode = errorCode;
        if (null != okResultForError) {
            if (null != okResultForError.header(KEY_AUTH_STATUS)) {

                returnErrorCode = Integer.parseInt(okResultForError.header(KEY_AUTH_STATUS));

            } else {
                returnErrorCode = 1;
            }
        }
        return returnErrorCode;
    }

    @Override
    public Response doPOST(final NabRequest anRequest) throws TransportException {

        // Unlike doGET, an IOException here always carries code 1, whether or not a response
        // arrived.
        final Request okRequest = requestBuilder.buildRequestForWsg(anRequest);

        try {

            // On success the Response is returned open, so the caller must close it to free the
            // connection.
            final Response okResult = okHttpClient.newCall(okRequest).execute();
            validateResponse(okResult);
            return okResult;

        } catch (final IOException e) {
            throw new TransportException(e.getClass().getName(), e,
                    1);
        }
    }

    @Override
    public synchronized InputStream syncPost(final NabRequest request,
            final ByteArrayOutputStream aBos) throws TransportException {
        final Request okRequest = requestBuilder.buildRequestForSync(request, aBos);
        Response okResult = null;

        try {

            okResult = okHttpClient.newCall(okRequest).execute();
            final int code = okResult.code();
            // Only 200 and 201 count as success, so other 2xx codes such as 204 take the error
            // path.
            if (200 == code || 201 == code) {

                // The stream stays tied to the open response; the caller must close it to release
                // the connection.
                return okResult.body().byteStream();

            } else {
                // Read before close, because parsing the code may consume the body.
                final int retrivedErrorCode = findErrorCode(okResult);
                okResult.close();

                // A 503 with a Retry-After header throws HttpException here, before the generic
                // TransportException is built.
                checkStatusCode(okResult);
                throw new TransportException(
                        "HTTP response code is not OK (" + retrivedErrorCode
                                + ") >> Message : "
                                + okResult.message(),
                        new IOException(),
                        retrivedErrorCode);
            }

        } catch (final IOException e) {
            // Reached when execute fails or when reading the body inside findErrorCode fails.
            handleIOException(okResult, e);
        }
        // handleIOException always throws
        return null;
    }

    void handleIOException(final Response okResultForError, final IOException e)
            throws TransportException {

        // This defaults to 1 when there is no response or no auth header.
        int errorCode = 1;
        if (null != okResultForError
                && null != okResultForError.header(KEY_AUTH_STATUS)) {

            errorCode = Integer
                    .parseInt(okResultForError.header(KEY_AUTH_STATUS));

        }

        ExceptionLogger.logException(e, log);
        throw new TransportException("HTTP response code is not OK (" + errorCode
                + ")", e, errorCode);
    }

    void checkStatusCode(final Response anResponse) throws TransportException {
        final int statusCode = anResponse.code();

        // The header must hold a plain number; a value that Long.parseLong cannot read throws
        // NumberFormatException. For example, "120" puts 120L under "retry-after" in the map the
        // HttpException carries.
        if (503 == statusCode && null != anResponse.header("Retry-After")) {
            final String retryValue = anResponse.header("Retry-After");
            final Hashtable<String, Object> retryParam = new Hashtable<String, Object>();

            log.verboseFormat(LOG_TAG,
                    "statusCode 503 retryValue is  :" + Long.parseLong(retryValue));
            // Locale.US keeps the lowercased key the same on every device locale.
            retryParam.put("Retry-After".toLowerCase(Locale.US), Long.parseLong(retryValue));

            throw new HttpException(statusCode, retryParam);
        } else {
            log.verboseFormat(LOG_TAG, "Either RetryHeader is not Present or wrong Status Code");

        }

    }

    /**
     * body().string() consumes the body, so this can run only once per response. The final return
     * is reached only when the body is null.
     */
    int findErrorCode(final Response anResponse) throws IOException {

        if (null != anResponse.header(KEY_AUTH_STATUS)) {

            return Integer.parseInt(anResponse.header(KEY_AUTH_STATUS));

        } else if (null != anResponse.body()) {

            return parseErrorCode(anResponse.body().string(),
                    anResponse.code());

        }

        return anResponse.code();
    }

    /**
     * Starts from the HTTP status. The parse matters only for the exception it throws: if it
     * returns normally, the status code is kept.
     */
    int parseErrorCode(final String anReponse, final int errorCode) {
        int error = errorCode;
        try {
            responseParser.parseResponse(anReponse, 17);

        } catch (final SyncPlatformServiceException e1) {
            if (0 != e1.getErrorCode()) {
                error = e1.getErrorCode();
                // For 4602, a message such as "409:conflict" replaces the code with 409. A "422"
                // prefix, or a message without ':', keeps 4602.
                if (4602 == error) {
                    final String errorText = e1.getMessage();
                    if (null != errorText && errorText.contains(":")) {
                        final String[] failedMsg = errorText.split(":");
                        if (!"422".equals(failedMsg[0])) {
                            // A non-numeric prefix throws NumberFormatException out of this
                            // method, because the sibling catch below does not cover code inside
                            // this catch block.
                            error = Integer.parseInt(failedMsg[0]);
                        }
                    }
                }
            }
        } catch (final Exception e) {

            // Any other parse failure is logged, and the HTTP status is returned.
            log.verboseWithThrowable(LOG_TAG, "Exception while parsing the ErrorCode", e);
        }
        return error;
    }

    /**
     * Needs an Android Context registered in the bundle context. It reads in_debug_mode from the
     * private GeneralPref preferences and returns false when the key is absent.
     */
    private boolean isAppInDebugMode(final BundleContext context) {
        final android.content.Context appContext = (android.content.Context) context
                .getService(android.content.Context.class.getName());
        final SharedPreferences prefs = appContext
                .getSharedPreferences("GeneralPref",
                        Context.MODE_PRIVATE);
        final boolean isAppInDebugMode = prefs.getBoolean("in_debug_mode", false);
        return isAppInDebugMode;
    }

}
