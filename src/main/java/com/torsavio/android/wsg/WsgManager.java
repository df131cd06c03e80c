package com.torsavio.android.wsg;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.OkTransport.NabTransport;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.minonia.android.util.Log;

import java.io.IOException;

import okhttp3.Response;

/**
 * Sends WSG requests through the registered transport and hands out the response parser. A
 * request that fails to reach the server (transport detail 0 or 1) is tried again, up to the
 * configured number of retries, after the configured delay.
 */
public class WsgManager implements BundleActivator {

    private static final String TAG = WsgManager.class.getSimpleName();

    private BundleContext context;

    private Log log;

    private int retries = 3;

    private int retryDelaySeconds = 5;

    private int timeoutSeconds = 110;

    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;
        log = (Log) context.getService(Log.class.getName());
    }

    public final void configureNetwork(int retries, int retryDelaySeconds, int timeoutSeconds) {
        this.retries = Math.max(0, retries);
        this.retryDelaySeconds = Math.max(0, retryDelaySeconds);
        this.timeoutSeconds = timeoutSeconds;
    }

    public final int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Sends the request (GET, or POST/PUT with its body) and returns the response body.
     *
     * @throws OperationCancelledException when the listener cancels before a try
     */
    public String executeRequest(ProgressListener progressListener, WsgRequest request)
            throws TransportException, OperationCancelledException, IOException {
        NabTransport transport = (NabTransport) context.getService(NabTransport.class.getName());
        for (int attempt = 0; ; attempt++) {
            if (progressListener != null) {
                progressListener.onProgress(0);
            }
            try {
                Response response = "GET".equals(request.getRequestType())
                        ? transport.doGET(request) : transport.doPOST(request);
                try {
                    return response.body() != null ? response.body().string() : "";
                } finally {
                    response.close();
                }
            } catch (TransportException e) {
                boolean unreachable = 0 == e.getExceptionDetail() || 1 == e.getExceptionDetail();
                if (!unreachable || attempt >= retries) {
                    throw e;
                }
                log.verboseFormat(TAG, "WSG request failed (%s), try %d of %d", e.getMessage(), attempt + 1, retries);
                try {
                    Thread.sleep(retryDelaySeconds * 1000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * The response parser for the answer just received.
     */
    public final ResponseParser pauseBriefly() {
        return (ResponseParser) context.getService(ResponseParser.class.getName());
    }
}
