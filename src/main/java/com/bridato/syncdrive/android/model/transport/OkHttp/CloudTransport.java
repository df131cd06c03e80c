/*
 * Sends HTTP requests through OkHttp and turns the responses into HttpResponseData. For get, post
 * and delete, RequestBuilder builds the OkHttp request and executeWithRetry runs it through
 * executeOnce, retrying on IOException. toResponseData then copies the status, headers and body
 * stream. A null result from the retry loop becomes a ModelException with CONNECTIVITY_ERROR_CODE.
 * execute and executeChunked make a single attempt with the authentication check and return the
 * raw Response. Every attempt reports the network state to OfflineModeManager, and a final failure
 * with no internet goes to setNetworkError instead of throwing.
 */
package com.bridato.syncdrive.android.model.transport.OkHttp;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds only injected collaborators and constants, with no per-call state between requests.
 */
@Singleton
public class CloudTransport implements Transport {

    private static final String TAG = CloudTransport.class.getSimpleName();

    private final WifiStatusProvider wifiStatusProvider;

    private final Log log;

    private final RequestBuilder requestBuilder;

    private final ThreadUtils threadUtils;

    private final HttpRequestHelper requestHelper;

    private final OfflineModeManager offlineModeManager;

    /**
     * Bounds two loops: the IOException retries in executeWithRetry and the OutOfMemoryError
     * retries in executeOnce.
     */
    private static final int RETRY_ATTEMPTS = 3;

    private final OkHttpClient client;

    private final Converter converter;

    /**
     * Used only by executeChunked; every other call goes through client.
     */
    private final OkHttpClient chunkClient;

    @Inject
    public CloudTransport(RequestBuilder request, OfflineModeManager offlineModeManager, Log log, Converter converter,
            WifiStatusProvider wifiStatusProvider, ThreadUtils threadUtils, HttpRequestHelper requestHelper,
            @Named("Cloud") OkHttpClient client,
            @Named("chunkUploads") OkHttpClient chunkClient) {
        this.requestBuilder = request;
        this.offlineModeManager = offlineModeManager;
        this.log = log;
        this.converter = converter;
        this.wifiStatusProvider = wifiStatusProvider;
        this.threadUtils = threadUtils;
        this.client = client;
        this.chunkClient = chunkClient;
        this.requestHelper = requestHelper;
    }

    @Override
    public final HttpResponseData get(HttpRequestData request2) throws ModelException, IOException {

        // Only get rejects a missing URL before any network work; post and delete hand the URL
        // straight to RequestBuilder.
        if (request2.getUrl() == null || request2.getUrl().isEmpty()) {
            // if no url, exit here
            throw new ModelException(FILE_NOT_FOUND_ERROR_CODE);
        }
        log.verboseFormat(TAG, "> Http Request GET()");

        // hasPayload() doubles as the flag that skips the authentication check, so share-link
        // requests are never passed to checkAuthentication.
        Response response = executeWithRetry(requestBuilder.buildGetRequest(request2), request2.hasPayload());

        // Null means executeWithRetry stopped without throwing. That happens when the last attempt
        // failed with no internet, when a retry wait was interrupted, or when executeOnce ran out
        // of memory on every pass.
        if (response == null) {
            throw new ModelException(CONNECTIVITY_ERROR_CODE);
        }
        return toResponseData(response);

    }

    @Override
    public final HttpResponseData delete(HttpRequestData request2) throws ModelException {
        log.verboseFormat(TAG, "Http Delete");
        Response response = executeWithRetry(requestBuilder.buildDeleteRequest(request2), request2.hasPayload());
        if (response == null) {
            throw new ModelException(CONNECTIVITY_ERROR_CODE);
        }
        return toResponseData(response);
    }

    @Override
    public final HttpResponseData post(HttpRequestData request2) throws ModelException {
        log.verboseFormat(TAG, "> Http Post ");
        Response response = executeWithRetry(requestBuilder.buildPostRequest(request2), request2.hasPayload());
        if (response == null) {
            throw new ModelException(CONNECTIVITY_ERROR_CODE);
        }
        return toResponseData(response);

    }

    /**
     * Makes one attempt with the authentication check always on; an IOException reaches the caller
     * with no retry.
     */
    @Override
    public final Response execute(Request request2) throws ModelException, IOException {
        return executeOnce(request2, true, false);
    }

    @Override
    public final Response executeChunked(Request request2) throws ModelException, IOException {
        return executeOnce(request2, true, true);
    }

    @Override
    public final OkHttpClient getClient() {
        return client;
    }

    /**
     *
     * @param request2 the request
     * @param checkAuth when true, the response is not passed to the authentication check
     * @return response
     * @throws ModelException if all attempts failed while the network is available
     */
    private Response executeWithRetry(Request request2, boolean checkAuth) throws ModelException {
        Response response = null;
        int attempts = RETRY_ATTEMPTS;
        int attempt = 0;

        int sleepTime = 1000;
        boolean firstAttempt = true;
        // Trace with RETRY_ATTEMPTS of 3 and steady failures: attempt 1 fails and attempt 2 starts
        // at once. Attempt 2 fails, waits 1000 ms, and sleepTime becomes 2000. Attempt 3 fails as
        // the last one, so the loop either throws or returns null.
        while (attempt < attempts) {
            log.info(TAG, "Attempt #%d...", attempt + 1);

            try {
                response = executeOnce(request2, !checkAuth, false);

                // if we get there, no exception on the network operation, do nothing
                break;
            } catch (IOException e) {
                log.error(TAG, "%s caught: %s", e.getClass().getSimpleName(), e.getMessage());

                // On the last attempt, a connected device gets a ModelException built from the
                // IOException. Otherwise the error is recorded and null is returned.
                if (attempt >= attempts - 1) {
                    boolean reachedConnectivity = wifiStatusProvider.isInternetConnected();
                    if (reachedConnectivity) {
                        log.warn(TAG, "no more retries, and has network, throw exception");
                        throw new ModelException(e.toString(), e.getMessage());
                    } else {
                        log.verboseFormat(TAG, "no network, set app in offline mode!");
                        offlineModeManager.setNetworkError(e);
                        response = null;
                    }
                    break;
                }

                // The first failure is retried immediately, with no wait.
                if (firstAttempt) {
                    firstAttempt = false;
                } else {

                    try {
                        // When the app is offline and there is no internet, the wait is a fixed
                        // 2000 ms. Setting attempts to attempt + 2 then allows exactly one more
                        // attempt after this one.
                        boolean connectivityLost = offlineModeManager.isAppInOfflineMode() && !wifiStatusProvider.isInternetConnected();
                        if (connectivityLost) {
                            sleepTime = 2000;
                            waitBeforeRetry(2000, e);
                            attempts = attempt + 2;
                        } else {
                            waitBeforeRetry(sleepTime, e);
                            // The backoff doubles only on the path where connectivity was not
                            // lost.
                            sleepTime *= 2;
                        }
                    } catch (InterruptedException ee) {
                        // The interrupt flag is restored so callers can see it, and no further
                        // attempt is made.
                        threadUtils.currentThread().interrupt();
                        log.error(TAG, "Thread.sleep(...) interrupted, abort");
                        break;
                    }
                }
            }
            attempt++;
        }

        return response;
    }

    /**
     * An InterruptedException from the sleep propagates to executeWithRetry, which stops retrying.
     */
    private void waitBeforeRetry(int sleepTime, IOException cause) throws InterruptedException {
        if (!(cause instanceof InterruptedIOException)) { // an InterruptedIOException (e.g. a socket timeout) is retried without waiting
            log.info(TAG, "Waiting for %d ms...", sleepTime);
            threadUtils.sleep(sleepTime);
        }
    }

    /**
     * @param request the request
     * @param checkAuth to check if the request was successful or not
     * @return response
     * @throws IOException if an error occured during the network operation
     */
    private Response executeOnce(Request request, boolean checkAuth, boolean chunked) throws IOException {
        // An IOException is rethrown on its first occurrence, so network retries belong to
        // executeWithRetry alone. After three OutOfMemoryErrors in a row, the method returns null
        // without throwing.
        int attempt = 0;
        // code of the while loop is to catch OutOfMemoryError
        //     it will retry 3 times to get the connection and response
        while (attempt < RETRY_ATTEMPTS) {
            Response response = null;
            try {
                if (chunked) {
                    response = chunkClient.newCall(request).execute();
                } else {
                    response = client.newCall(request).execute();
                }
                // False for share-link calls coming through executeWithRetry; execute and
                // executeChunked always pass true.
                if (checkAuth) {
                    requestHelper.checkAuthentication(request, response);
                }
                // if we get there, the network operation was probably successful, update network status
                offlineModeManager.updateNetworkState(true);

                return response;
            } catch (IOException e) {
                // The network is marked down on every failed attempt, before the exception leaves
                // this method.
                if (!offlineModeManager.updateNetworkState(false)) {
                    log.verboseFormat(TAG, "network is not available");
                }
                throw e;
            } catch (OutOfMemoryError e) {
                log.warn(TAG, "Out Of Memory Exception stacktrace");
                e.printStackTrace();
                // SystemClock.sleep ignores interrupts, so this 9000 ms pause always runs in full
                // before the same request is sent again.
                System.gc();
                SystemClock.sleep(9000);
            }
            attempt++;
        }
        return null;
    }

    @NonNull
    private HttpResponseData toResponseData(Response response) {
        HttpResponseData responseData = new HttpResponseData(converter);
        int responseCode = response.code();
        responseData.setStatusCode(responseCode);
        responseData.setStatusText(response.message());

        Headers headers = response.headers();
        // Keys are lowercased and the map compares them case-insensitively, so repeated names
        // merge in arrival order. For example, "Set-Cookie: a" then "set-cookie: b" gives
        // "set-cookie" → [a, b].
        Map<String, List<String>> headersList = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0, size = headers.size(); i < size; i++) {
            String name = headers.name(i).toLowerCase(Locale.US);
            List<String> values = headersList.get(name);
            if (values == null) {
                values = new ArrayList<>(2);
                headersList.put(name, values);
            }
            values.add(headers.value(i));
            // The response's header elements, as a request's are its headers.
            responseData.addElement(headers.name(i), headers.value(i));
        }
        responseData.setHeaders(headersList);

        try {
            // The stream is handed to responseData still open; StreamUtil.closeData is the helper
            // that closes it.
            InputStream input = response.body().byteStream();
            String contentEncoding = response.header("Content-Encoding");
            boolean hasContentEncoding = contentEncoding != null && contentEncoding.length() != 0;
            boolean isGzipEncoding = "gzip".equalsIgnoreCase(contentEncoding);
            // GZIPInputStream reads the gzip header when it is constructed, so a body that is not
            // valid gzip fails here and goes to the catch. Any other Content-Encoding is passed on
            // as received, with no decoding.
            if (hasContentEncoding && isGzipEncoding) {
                InputStream inStream = new GZIPInputStream(input);
                responseData.setContent(inStream);
            } else {
                responseData.setContent(input);
            }
        } catch (IOException e) {
            // the content stays unset when the gzip stream can't be opened
            response.body().close();
        }
        log.verboseFormat(TAG, "< get(): reponseCode= %d", responseCode);
        return responseData;
    }

}
