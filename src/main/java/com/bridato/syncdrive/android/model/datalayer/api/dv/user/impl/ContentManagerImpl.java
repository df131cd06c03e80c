/*
 * Performs two content operations against the storage server and guards both with a cancel flag.
 * queryContent sends a GET for the file at a path in the current user's area and turns the
 * server's file list into a ContentQueryResponse. createContent sends an upload request, built by
 * RequestBuilder, in chunked mode and parses the reply into a ContentResponse. initialize clears
 * the flag and shutdown or cancelAll set it; it is tested only when a call starts, so a request
 * already sent runs to its end. createContent lets IOExceptions through unwrapped, while
 * queryContent wraps them in ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequestOkHttp;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.transport.OkHttp.RequestBuilder;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlContentParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.minonia.android.util.Log;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The storage server's content calls: a chunk uploaded as content (answering its content token)
 * and the query whether the account already holds the file at a path.
 */
public class ContentManagerImpl implements ContentManager {
    private static final String TAG = "ContentManagerImpl";

    private final Log log;
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationManager authenticationManager;
    private final Transport transport;
    private final RequestBuilder requestBuilder;
    private final HttpRequestDataFactory requestDataFactory;
    private final XmlContentParserFactory contentParserFactory;
    private final XmlFileParserFactory fileParserFactory;
    private final TransportCallback callback;
    /**
     * Volatile so that a cancelAll from another thread is seen by the next checkCancelled without
     * locking.
     */
    private volatile boolean cancelled;

    public ContentManagerImpl(Log log, ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager,
            Transport transport, RequestBuilder requestBuilder, HttpRequestDataFactory requestDataFactory,
            XmlContentParserFactory contentParserFactory, XmlFileParserFactory fileParserFactory,
            TransportCallback callback) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.transport = transport;
        this.requestBuilder = requestBuilder;
        this.requestDataFactory = requestDataFactory;
        this.contentParserFactory = contentParserFactory;
        this.fileParserFactory = fileParserFactory;
        this.callback = callback;
    }

    @Override
    public void initialize() {
        // Must run before the manager is reused after shutdown or cancelAll, otherwise every later
        // call fails in checkCancelled.
        cancelled = false;
    }

    @Override
    public void shutdown() {
        cancelled = true;
    }

    @Override
    public void cancelAll() {
        cancelled = true;
    }

    /** The file at the request's path (its token) in the account: ACCOUNT with its name, or NONE. */
    @Override
    public ContentQueryResponse queryContent(ContentRequest request) throws ModelException {
        checkCancelled();
        // The URL is plain concatenation of host, user path prefix, the signed-in user's id and
        // file path suffix; no separators are added, so any slashes must come from the configured
        // pieces.
        HttpRequestData data = requestDataFactory.create(apiConfigManager.getServerHost()
                + apiConfigManager.getUserPathPrefix() + authenticationManager.getDvUserId()
                + apiConfigManager.getFilePathSuffix());
        data.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getContentTypeV111());
        data.addParam(apiConfigManager.getPathParam(), request.getToken());
        ContentQueryResponse result = new ContentQueryResponse();
        // The name is copied before the request, so every returned result carries it, including
        // the not-found one.
        result.setName(request.getName());
        try {
            HttpResponseData response = transport.get(data);
            // Not found is an answer, not an error: the result goes back with only the name set.
            if (404 == response.getStatusCode()) {
                return result;
            }
            // Any other status that is not exactly 200, including other 2xx codes, becomes a
            // ModelException carrying that status.
            if (HttpURLConnection.HTTP_OK != response.getStatusCode()) {
                throw new ModelException(response.getStatusCode());
            }
            List<FileNode> files = fileParserFactory.createFromStream(response.getContent()).parseFiles();
            // Only the first parsed node counts; an empty list leaves the result as on 404, with
            // no location or token set.
            if (!files.isEmpty()) {
                result.setLocation(ContentQueryResponse.Location.ACCOUNT);
                result.setContentToken(files.get(0).getContentToken());
            }
            return result;
        } catch (IOException e) {
            throw new ModelException(ModelException.ERR_IO, e.getMessage(), e);
        } catch (XmlPullParserException e) {
            throw new ModelException(ModelException.ERR_PARS_XML, e.getMessage(), e);
        }
    }

    @Override
    public ContentResponse createContent(ContentCreateRequestOkHttp request) throws ModelException, IOException {
        checkCancelled();
        Request httpRequest = requestBuilder.buildUploadRequest(request, authenticationManager, apiConfigManager);
        // This runs outside the try, so a failure here propagates as an IOException and there is
        // no response to close.
        Response response = transport.executeChunked(httpRequest);
        try {
            // isSuccessful accepts any 2xx code, unlike queryContent, which requires exactly 200.
            if (!response.isSuccessful()) {
                log.warn(TAG, "createContent: %d", response.code());
                throw new ModelException(response.code());
            }
            return contentParserFactory.create(response.body().byteStream()).parseContent();
        } catch (XmlPullParserException e) {
            throw new ModelException(ModelException.ERR_PARS_XML, e.getMessage(), e);
        } finally {
            // The finally block closes the response whether parsing succeeds, parsing fails, or
            // the status check throws.
            response.close();
        }
    }

    /**
     * Called first in both requests; when the flag is set, it throws the cancellation error before
     * any network call is made.
     */
    private void checkCancelled() throws ModelException {
        if (cancelled) {
            throw new ModelException("err_callback_cancelled");
        }
    }
}
