/*
 * Configures an Apache DefaultHttpClient for Android. The constructor fixes the User-Agent string
 * from configuration and installs a retry handler. The overridden factory methods build the
 * protocol parameters and a connection manager for http and https. The base client calls these
 * factory methods when the parameters and manager are first needed, which is after the constructor
 * has set userAgent. addLoggingInterceptors optionally writes request and response heads to the
 * platform log, with credential and cookie headers masked.
 */
package com.bridato.lcc.platform.android;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class AndroidHttpClient extends DefaultHttpClient {

    final Context context;

    private Configuration configuration;

    private Log log;

    /**
     * Fixed once in the constructor and copied into the protocol parameters by createHttpParams.
     */
    private String userAgent;

    public AndroidHttpClient(Context context, Configuration configuration, Log log) {
        this.context = context;

        this.configuration = configuration;
        this.log = log;

        // An explicit userAgent property is used as is. Only when it is absent is a string built
        // from the optional prefix, the fixed client token, a space and the device build
        // fingerprint. For example, prefix "X-" gives "X-LCAS/2.4.44 " followed by the
        // fingerprint. No separator is placed between the prefix and the token.
        String ua = this.configuration.getProperty("userAgent");
        if (ua == null) {
            StringBuilder buf = new StringBuilder();
            String prefix = this.configuration.getProperty("userAgentPrefix");
            if (prefix != null && prefix.length() > 0) {
                buf.append(prefix);
            }
            buf.append("LCAS/2.4.44");

            buf.append(" ").append(Build.FINGERPRINT);
            ua = buf.toString();
        }
        this.userAgent = ua;
        this.log.log("AndroidHttpClient", "UserAgent: " + this.userAgent);
        // Retries a failed request at most once, and the true flag allows it even when the request
        // was already fully sent. A POST can therefore reach the server twice.
        DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(1, true);
        setHttpRequestRetryHandler(retryHandler);
    }

    /**
     * Each call adds another pair of interceptors, so calling it twice would log every head twice;
     * AndroidHttpManager calls it once, right after construction.
     */
    public final void addLoggingInterceptors() {
        // Appended at the current end of the request chain, so the logged headers include those
        // set by the interceptors before it, such as cookies and User-Agent.
        getHttpProcessor().addInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                // The text is built only when level 2 is loggable, which keeps the string work off
                // normal requests.
                if (log.isLoggable(2)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(request.getRequestLine().toString()).append("\r\n");
                    Header[] allHeaders = request.getAllHeaders();
                    for (Header header : allHeaders) {
                        // keep credentials out of the log
                        if ("Authorization".equalsIgnoreCase(header.getName())
                                || "Cookie".equalsIgnoreCase(header.getName())) {
                            sb.append(header.getName()).append(": ***").append("\r\n");
                        } else {
                            sb.append(header.toString()).append("\r\n");
                        }
                    }

                    log.log("AndroidHttpClient", sb.toString());
                }
            }
        }, getHttpProcessor().getRequestInterceptorCount());

        // Inserted at index 0 so it runs before the other response interceptors and logs the
        // status line and headers as they arrived.
        getHttpProcessor().addInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {

                if (log.isLoggable(2)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(response.getStatusLine().toString()).append("\r\n");
                    Header[] allHeaders = response.getAllHeaders();
                    for (Header header : allHeaders) {
                        // keep session cookies out of the log
                        if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                            sb.append(header.getName()).append(": ***").append("\r\n");
                        } else {
                            sb.append(header.toString()).append("\r\n");
                        }
                    }

                    log.log("AndroidHttpClient", sb.toString());
                }

            }
        }, 0);
    }

    /**
     * Port 80 uses plain sockets and port 443 uses Android's SSL factory with a 30 000 ms
     * handshake timeout and no session cache. The thread-safe manager lets several operations use
     * this one client at the same time.
     */
    @Override
    public ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        SSLSocketFactory sslFactory = SSLCertificateSocketFactory.getHttpSocketFactory(30 * 1000, null);
        registry.register(new Scheme("https", sslFactory, 443));
        return new ThreadSafeClientConnManager(getParams(), registry);
    }

    /**
     * Sets HTTP/1.1, ISO-8859-1 as the default content charset and Expect: 100-continue. Connect
     * and read timeouts are each 60 000 ms, and socket buffers are 8192 bytes. For requests with a
     * body, the manager later removes the expect-continue interceptor from the client.
     */
    @Override
    public HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return params;
    }
}
