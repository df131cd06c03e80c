/*
 * Helpers that close the stream of an OkHttp response, of a response body, or of an
 * HttpResponseData, each doing nothing when given null. The methods are static, so the injected
 * instance carries no state.
 */
package com.bridato.syncdrive.android.model.transport.OkHttp;

import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.IOUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class StreamUtil {

    @Inject
    public StreamUtil() {

    }

    public static void closeResponse(Response response) {
        if (response != null) {
            ResponseBody body = response.body();
            if (body != null && body.byteStream() != null) {
                IOUtils.closeQuietly(body.byteStream());
            }
        }
    }

    public static void closeBody(ResponseBody body) {
        if (body != null && body.byteStream() != null) {
            IOUtils.closeQuietly(body.byteStream());
        }
    }

    /**
     * Closes the content stream that CloudTransport.toResponseData leaves open.
     */
    public static void closeData(HttpResponseData data) {
        if (data != null) {
            IOUtils.closeQuietly(data.getContent());
        }
    }

}
