/*
 * Logs each request passing through the OkHttp chain under the "Nab-Server" tag, forwards it
 * unchanged, then logs the response URL, elapsed time and headers before returning the response as
 * is.
 */
package com.torsavio.syncml.sdk.OkTransport;

import com.minonia.android.util.Log;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;


public class LoggingInterceptor implements Interceptor {
    private final boolean verbose;
    private final Log log;

    public LoggingInterceptor(final Log logger, final boolean verbose) {
        log = logger;
        this.verbose = verbose;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request request = chain.request();
        final long t1 = System.nanoTime();
        // Only verbose mode adds the request headers to the sending message.
        if (verbose) {
            final String message = String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers());
            log.verboseFormat("Nab-Server", message);
        } else {
            final String message = String.format(Locale.ENGLISH, "Sending request %s on %s%n",
                    request.url(), chain.connection());
            log.verboseFormat("Nab-Server", message);
        }

        final Response response = chain.proceed(request);
        final long t2 = System.nanoTime();
        // Nanoseconds divide by 1e6 to give milliseconds, so a 2,500,000 ns gap prints as 2.5ms.
        final String message = String.format(Locale.ENGLISH, "Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6d, response.headers());
        log.verboseFormat("Nab-Server", message);

        return response;
    }
}
