/*
 * Contract for the HTTP transport. get, post and delete take HttpRequestData and return
 * HttpResponseData, while execute and executeChunked run a prebuilt OkHttp Request and return the
 * raw Response. The string constants are error codes placed in ModelException.
 */
package com.bridato.syncdrive.android.model.transport.OkHttp;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public interface Transport {

    /**
     * In CloudTransport, thrown when get, post or delete end with no response.
     */
    String CONNECTIVITY_ERROR_CODE = "err_conn";

    /**
     * Thrown by RequestBuilder.buildGetRequest when OkHttp rejects the URL.
     */
    String URL_ERROR_CODE = "err_url";

    /**
     * Thrown by get when the URL is null or empty, before any network call.
     */
    String FILE_NOT_FOUND_ERROR_CODE = "err_filenotfound";

    HttpResponseData get(HttpRequestData request2) throws ModelException, IOException;

    Response execute(Request request2) throws ModelException, IOException;

    HttpResponseData delete(HttpRequestData request2) throws ModelException, IOException;

    Response executeChunked(Request request2) throws ModelException, IOException;

    HttpResponseData post(HttpRequestData request2) throws ModelException, IOException;

    OkHttpClient getClient();

}
