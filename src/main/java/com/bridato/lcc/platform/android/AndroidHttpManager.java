/*
 * Sends the platform's HTTP requests on Android through one shared AndroidHttpClient and one
 * shared HttpContext. The constructor configures the client from configuration properties:
 * circular redirects, logging, an optional cookie store, an optional proxy and auto-redirect. Each
 * verb override forwards to the inherited sendRequest with the method name and either a stream, a
 * byte body or neither. createOperation builds an HttpOperation whose run sends one request and
 * reports to the callback, and whose cancel aborts that request while it is in flight. Since the
 * cookie store sits in the shared context, cookies carry over between all operations of this
 * manager.
 */
package com.bridato.lcc.platform.android;

import android.content.Context;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.common.HttpManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestExpectContinue;

public class AndroidHttpManager extends HttpManagerImpl {

    private final AndroidHttpClient client;

    private final HttpContext httpContext = new BasicHttpContext();

    public AndroidHttpManager(Context context, Configuration configuration, Platform platformFactory) {
        // config and log, used on the next line, are fields inherited from HttpManagerImpl.
        super(platformFactory, configuration);
        this.client = new AndroidHttpClient(context, config, log);
        // Lets a redirect chain revisit a URL already seen instead of failing.
        client.getParams().setParameter("http.protocol.allow-circular-redirects", true);
        client.addLoggingInterceptors();

        // Cookies stay enabled unless disableCookies is exactly "true"; this check is
        // case-sensitive, unlike the other flags. Either a content-provider store or a file-backed
        // local store is placed in the shared context, so every request reads and updates it.
        if (!"true".equals(configuration.getProperty("disableCookies"))) {
            CookieStore cookieStore;
            if ("true".equalsIgnoreCase(configuration.getProperty("useCookieContentProvider")))
                cookieStore = new AndroidRemoteCookieStore(context, log);
            else {
                try {
                    cookieStore = new AndroidLocalCookieStore(context);
                } catch (IOException e) {
                    // A failure while creating the local store ends construction of the manager
                    // with an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
            httpContext.setAttribute("http.cookie-store", cookieStore);
        }

        // A missing or empty proxyPort defaults to 80, and a non-numeric value throws
        // NumberFormatException out of the constructor. The proxy becomes the default route for
        // every request of this client.
        if ("true".equalsIgnoreCase(configuration.getProperty("useProxy"))) {
            String host = configuration.getProperty("proxyHost");
            String portVal = configuration.getProperty("proxyPort");
            int port;
            if (portVal == null || "".equals(portVal))
                port = 80;
            else
                port = Integer.valueOf(portVal);
            client.getParams().setParameter("http.route.default-proxy", new HttpHost(host, port));
        }

        // Redirects stay on unless useAutoRedirect is "false" in any case.
        if ("false".equalsIgnoreCase(configuration.getProperty("useAutoRedirect")))
            HttpClientParams.setRedirecting(client.getParams(), false);
    }

    /**
     * The returned operation does nothing until run is called, and run blocks until the response
     * has been handled.
     */
    @Override
    protected final HttpOperation createOperation(final String method, final String requestUrlAndroid, final KeyValuePair[] headersAndroid, final InputStream payload,
            final byte[] messageBody, final HttpCallback callback) {
        return new HttpOperation() {

            // Holds the in-flight request so cancel can abort it; it is null before run builds the
            // request and after the response arrives.
            HttpRequestBase request = null;

            @Override
            public void run() {
                AndroidHttpResponse httpResponse = null;
                HttpResponse response = null;

                try {
                    // Method names match in any case. Any other verb throws, and the catch below
                    // turns that into callback.onError. DELETE uses an entity-enclosing subclass
                    // so it can carry a body.
                    if ("POST".equalsIgnoreCase(method)) {
                        this.request = new HttpPost(requestUrlAndroid);
                    } else if ("PUT".equalsIgnoreCase(method)) {
                        this.request = new HttpPut(requestUrlAndroid);
                    } else if ("GET".equalsIgnoreCase(method)) {
                        this.request = new HttpGet(requestUrlAndroid);
                    } else if ("HEAD".equalsIgnoreCase(method)) {
                        this.request = new HttpHead(requestUrlAndroid);
                    } else if ("DELETE".equalsIgnoreCase(method)) {
                        this.request = new HttpDeleteWithBody(requestUrlAndroid);
                    } else
                        throw new IllegalArgumentException("Unsupported method: " + method);

                    // A Content-Length header is not forwarded. Its value becomes the stream
                    // length of the entity instead, where -1 means unknown. A later duplicate
                    // overwrites an earlier one, and a non-numeric value ends in onError.
                    int length = -1;
                    for (int i = 0; i < headersAndroid.length; i++) {
                        if ("Content-Length".equalsIgnoreCase(headersAndroid[i].getKey()))
                            length = Integer.parseInt(headersAndroid[i].getValue());
                        else
                            this.request.addHeader(headersAndroid[i].getKey(), headersAndroid[i].getValue());
                    }

                    if ("true".equalsIgnoreCase(config.getProperty("useGZIP"))) {
                        this.request.addHeader("Accept-Encoding", "x-gzip");
                    }

                    // Only POST, PUT and DELETE requests take a body. The stream wins when both a
                    // stream and a byte array are given, and with neither no entity is set.
                    if (request instanceof HttpEntityEnclosingRequestBase) {
                        if (payload != null)
                            ((HttpEntityEnclosingRequestBase) request).setEntity(new InputStreamEntity(payload, length));
                        else if (messageBody != null)
                            ((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(messageBody));

                        // Removing the interceptor from the shared client stops Expect:
                        // 100-continue for this request and for every later request of the client,
                        // GETs included.
                        client.removeRequestInterceptorByClass(RequestExpectContinue.class);
                    }

                    request.setURI(URI.create(requestUrlAndroid));

                    HttpHost targetHost = null;
                    int port = request.getURI().getPort();
                    if (-1 == port) {
                        if ("http".equalsIgnoreCase(request.getURI().getScheme()))
                            targetHost = new HttpHost(request.getURI().getHost());
                        else if ("https".equalsIgnoreCase(request.getURI().getScheme()))
                            targetHost = new HttpHost(request.getURI().getHost(), 443, "https");
                        else
                            throw new Exception("Invalid scheme");
                    } else
                        targetHost = new HttpHost(request.getURI().getHost(), port, request.getURI().getScheme());

                    // Sends with the shared context, so cookies from its store are attached to the
                    // request and received cookies are saved.
                    response = client.execute(targetHost, request, httpContext);

                    // Cleared under the same lock that cancel takes, so a cancel arriving after
                    // the response no longer aborts the request.
                    synchronized (this) {
                        this.request = null;
                    }

                    httpResponse = new AndroidHttpResponse(response);
                    // The callback must read the response inside onResponse, because the finally
                    // block drains and releases it as soon as onResponse returns. An exception
                    // thrown by onResponse is caught and passed to onError as well.
                    callback.onResponse(httpResponse);
                } catch (Throwable t) {
                    callback.onError(t);
                } finally {
                    // Also cleared here for the failure paths, which skip the synchronized clear
                    // above.
                    this.request = null;

                    if (response != null) {
                        // Draining the remaining content lets the connection manager reuse the
                        // connection. Errors while draining are ignored.
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            try {
                                entity.consumeContent();
                            } catch (IOException e) {
                            }
                        }
                    }
                    if (httpResponse != null) {
                        httpResponse.release();
                    }
                }
            }

            // Safe to call from another thread: aborting makes execute fail, and run then reports
            // the failure through onError. Before the request exists, or after the response has
            // arrived, cancel has no effect.
            @Override
            public final void cancel() {
                synchronized (this) {
                    if (request != null) {
                        request.abort();
                    }
                }
            }
        };
    }

    /**
     * A DELETE request that, unlike HttpDelete, can carry an entity; getMethod supplies the verb
     * that goes on the request line.
     */
    private class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

        public HttpDeleteWithBody(final String url) {
            super();
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return "DELETE";
        }
    }

    /**
     * Stream form: the payload and its length go to sendRequest with a null byte body.
     */
    @Override
    public final HttpOperation post(boolean oauth, InputStream payload, int payloadLength, String requestUrl, KeyValuePair[] oauthParameters,
            String oauthUrl, KeyValuePair[] headers, String contentType, String acceptType, Object timeout, HttpCallback callback) {
        return sendRequest(oauth, "POST", null, payload, payloadLength, requestUrl, oauthParameters, oauthUrl, headers, contentType, acceptType, timeout, callback);
    }

    @Override
    public final HttpOperation post(boolean oauth, byte[] messageBody, String requestUrl, KeyValuePair[] oauthParameters, String oauthUrl, KeyValuePair[] headers,
            String contentType, String acceptType, Object timeout, HttpCallback callback) {
        return sendRequest(oauth, "POST", messageBody, null, 0, requestUrl, oauthParameters, oauthUrl, headers, contentType, acceptType, timeout, callback);
    }

    /**
     * In the key-value forms, the pairs go in the oauthParameters position, while requestUrl is
     * null and no body is passed.
     */
    @Override
    public final HttpOperation post(boolean oauth, KeyValuePair[] keyValuePairs, String oauthUrl, KeyValuePair[] headers, String contentType, String acceptType,
            Object timeout, HttpCallback callback) {
        return sendRequest(oauth, "POST", null, null, 0, null, keyValuePairs, oauthUrl, headers, contentType, acceptType, timeout, callback);
    }

    @Override
    public final HttpOperation put(boolean oauth, InputStream payload, int payloadLength, String requestUrl, KeyValuePair[] oauthParameters, String oauthUrl,
            KeyValuePair[] headers, String contentType, String acceptType, Object timeout, HttpCallback callback) {
        return sendRequest(oauth, "PUT", null, payload, payloadLength, requestUrl, oauthParameters, oauthUrl, headers, contentType, acceptType, timeout, callback);
    }

    @Override
    public final HttpOperation put(boolean oauth, byte[] messageBody, String requestUrl, KeyValuePair[] oauthParameters, String oauthUrl, KeyValuePair[] headers,
            String contentType, String acceptType, Object timeout, HttpCallback callback) {
        return sendRequest(oauth, "PUT", messageBody, null, 0, requestUrl, oauthParameters, oauthUrl, headers, contentType, acceptType, timeout, callback);
    }

    @Override
    public final HttpOperation put(boolean oauth, KeyValuePair[] keyValuePairs, String oauthUrl, KeyValuePair[] headers, String contentType, String acceptType,
            Object timeout, HttpCallback callback) {
        return sendRequest(oauth, "PUT", null, null, 0, null, keyValuePairs, oauthUrl, headers, contentType, acceptType, timeout, callback);
    }

    /**
     * GET, HEAD and DELETE exist here only in the key-value form, so none of them sends a body
     * from this class.
     */
    @Override
    public final HttpOperation get(boolean oauth, KeyValuePair[] keyValuePairs, String oauthUrl, KeyValuePair[] headers, String contentType, String acceptType,
            Object timeout, HttpCallback callback) {
        return sendRequest(oauth, "GET", null, null, 0, null, keyValuePairs, oauthUrl, headers, contentType, acceptType, timeout, callback);
    }

    @Override
    public final HttpOperation head(boolean oauth, KeyValuePair[] keyValuePairs, String oauthUrl, KeyValuePair[] headers, String contentType, String acceptType,
            Object timeout, HttpCallback callback) {
        return sendRequest(oauth, "HEAD", null, null, 0, null, keyValuePairs, oauthUrl, headers, contentType, acceptType, timeout, callback);
    }

    @Override
    public final HttpOperation delete(boolean oauth, KeyValuePair[] keyValuePairs, String oauthUrl, KeyValuePair[] headers, String contentType, String acceptType,
            Object timeout, HttpCallback callback) {
        return sendRequest(oauth, "DELETE", null, null, 0, null, keyValuePairs, oauthUrl, headers, contentType, acceptType, timeout, callback);
    }
}
