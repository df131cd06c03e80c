/*
 * Downloads images for Picasso through an OkHttp client qualified as "picasso". load turns the Uri
 * into the app's request data and adds an Accept header for any image type. It then builds and
 * runs a blocking GET and hands the body stream back, wrapped in a GZIP stream when the response
 * declares gzip. shutdown closes the client's response cache when one is configured.
 */
package com.bridato.syncdrive.android.ui.description.visitor.util;

import android.net.Uri;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.OkHttp.RequestBuilder;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.squareup.picasso.Downloader;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.util.zip.GZIPStreamFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@Singleton
public class PicassoDownloader implements Downloader {
    private static final String TAG = PicassoDownloader.class.getSimpleName();
    private final Log log;
    private final HttpRequestDataFactory requestDataFactory;
    private final ApiConfigManager apiConfigManager;
    private final OkHttpClient okHttpClient;
    private final RequestBuilder requestBuilder;
    private final GZIPStreamFactory gzipStreamFactory;

    @Inject
    public PicassoDownloader(Log log, HttpRequestDataFactory requestDataFactory, ApiConfigManager apiConfigManager,
                             RequestBuilder requestBuilder, @Named("picasso") OkHttpClient okHttpClient,
                             GZIPStreamFactory gzipStreamFactory) {
        this.log = log;
        this.requestDataFactory = requestDataFactory;
        this.apiConfigManager = apiConfigManager;
        this.okHttpClient = okHttpClient;
        this.requestBuilder = requestBuilder;
        this.gzipStreamFactory = gzipStreamFactory;
    }

    @Override
    public final Response load(Uri uri, int networkPolicy) throws IOException {
        // execute blocks the calling thread. A non-2xx status or a ModelException while preparing
        // the request makes load return null instead of throwing. An IOException from the call
        // itself propagates to the caller.
        InputStream inputStream = null;
        String imageUrl = uri.toString();
        log.verboseFormat(TAG, "The Image Url is", imageUrl);
        Response response = null;

        try {
            HttpRequestData httpRequestData = requestDataFactory.create(imageUrl);
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(), "image/*");
            Request request = requestBuilder.buildGetRequest(httpRequestData);
            okhttp3.Response okResponse = okHttpClient.newCall(request).execute();
            if (okResponse.isSuccessful()) {
                inputStream = okResponse.body().byteStream();
                String acceptedEncoding = okResponse.header("Content-Encoding");
                // unwrap gzip-encoded bodies
                boolean validEncoding = !TextUtils.isEmpty(acceptedEncoding)
                        && "gzip".equalsIgnoreCase(acceptedEncoding);
                // Only a header equal to gzip in any letter case triggers unwrapping; for example
                // GZIP is unwrapped, while deflate or a missing header leaves the raw stream.
                if (validEncoding) {
                    inputStream = gzipStreamFactory.createGZIPInputStream(inputStream);
                }
                if (inputStream != null) {
                    // false is the loaded-from-cache flag and -1 marks the content length as
                    // unknown; the open stream is handed over to Picasso to read and close.
                    response = new Response(inputStream, false, -1L);
                }
                if (response != null) {
                    return response;
                }
            } else {
                // On a failed response the body is closed here because no stream is handed on that
                // would close it later.
                okResponse.body().close();
            }
        } catch (ModelException e) {
            log.verboseWithThrowable(TAG, "Exception during ImageDownload", e);
        }
        return null;
    }

    /**
     * Picasso is done with the downloader: the client's response cache, if it has one, is closed.
     */
    @Override
    public final void shutdown() {
        // cache() returns null when the client was built without a cache, so in that case there is
        // nothing to close; a failed close is only logged and never thrown to Picasso.
        okhttp3.Cache cache = okHttpClient.cache();
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException e) {
                log.verboseWithThrowable(TAG, "closing the image cache failed", e);
            }
        }
    }
}
