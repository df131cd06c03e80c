/*
 * Fetches a thumbnail over HTTP as an InputStream for the thumbnail cache and records failures in
 * the shared retry table as it goes. A request carries an image Accept header and, for writable
 * share items, a share auth token; a 401 or 403 triggers one retry after the token is fetched
 * again. Failure codes are recorded in ThumbnailRetryHash, which DownloadRequestCall checks before
 * downloading, and any answer other than 200 becomes a ModelException. On success the caller owns
 * the returned stream and must close it to release the response.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.support.annotation.NonNull;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DownloaderImpl implements ThumbnailCacheManager.Downloader {

    private static final String TAG = "DownloaderImpl";

    private final Transport transport;
    private final AuthenticationManager authenticationManager;
    private final Log log;
    private final ApiConfigManager apiConfigManager;
    private final HttpRequestDataFactory httpRequestDataFactory;
    private final ThumbnailRetryHash retryHash;
    private final ShareStateManager shareStateManager;
    private final OfflineModeManager offlineModeManager;
    private final StreamUtil streamUtil;

    @Inject
    public DownloaderImpl(Log log,
                          final ApiConfigManager apiConfigManager,
                          final AuthenticationManager authenticationManager,
                          final OfflineModeManager offlineModeManager,
                          final HttpRequestDataFactory httpRequestDataFactory,
                          final ThumbnailRetryHash retryHash,
                          final ShareStateManager shareStateManager,
                          final Transport transport,
                          final StreamUtil streamUtil) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.offlineModeManager = offlineModeManager;
        this.httpRequestDataFactory = httpRequestDataFactory;
        this.retryHash = retryHash;
        this.shareStateManager = shareStateManager;
        this.transport = transport;
        this.streamUtil = streamUtil;
    }

    @Override
    public final InputStream download(String url, String key, Object tag)
            throws ModelException {
        // Offline mode fails before any request is built.
        if (offlineModeManager.isAppInOfflineMode()) {
            throw new ModelException("offline mode!");
        }
        HttpResponseData responseData = null;
        try {

            final HttpRequestData get = httpRequestDataFactory.create(url);

            get.addElement(apiConfigManager.getAcceptHeader(), "image/*");

            // Only a share tag that is not read-only gets the token up front.
            boolean shareStateValid = false;
            if (tag instanceof ThumbnailCacheManager.ShareCollectionItemRequestTag) {
                shareStateValid = !((ThumbnailCacheManager.ShareCollectionItemRequestTag) tag).readOnly;
            }

            if (shareStateValid) {
                log.verboseFormat(TAG,
                        "get, shareUid: %s",
                        ((ThumbnailCacheManager.ShareCollectionItemRequestTag) tag).itemId);
                get.setPayload(shareStateManager.getAuthToken(
                        ((ThumbnailCacheManager.ShareCollectionItemRequestTag) tag).itemId, false));
            }

            responseData = transport.get(get);

            // Unauthorized or forbidden: the first response is closed and a token is fetched
            // again, forcing a new share token for any share tag, read-only or not. The request is
            // then sent once more, and the retry's status is only checked for 200 below, never
            // recorded.
            if (403 == responseData.getStatusCode()
                    || 401 == responseData.getStatusCode()) {
                streamUtil.closeData(responseData);
                if (tag instanceof ThumbnailCacheManager.ShareCollectionItemRequestTag) {
                    get.setPayload(shareStateManager.getAuthToken(
                            ((ThumbnailCacheManager.ShareCollectionItemRequestTag) tag).itemId, true));
                } else {
                    authenticationManager.getAuthToken();
                }
                responseData = transport.get(get);
            } else if (400 == responseData.getStatusCode()) {
                // A 400 is recorded once per key with false; DownloadRequestCall then treats the
                // key as permanently failed.
                if (!retryHash.containsUrl(key, 400)) {
                    retryHash.insertUrlErrCode(key, responseData.getStatusCode(), false);
                }
            } else if (404 == responseData.getStatusCode()
                    || ((500 <= responseData.getStatusCode()) && (599 >= responseData.getStatusCode()))) {
                // A 404 and any status from 500 to 599 are recorded with true; other codes such as
                // 204 or 302 are not recorded but still fail below.
                retryHash.insertUrlErrCode(key, responseData.getStatusCode(), true);
            }

            // Anything other than 200 closes the response and throws with the status and the key.
            if (HttpURLConnection.HTTP_OK != responseData.getStatusCode()) {
                streamUtil.closeData(responseData);
                throw new ModelException(responseData.getStatusCode(), key);
            }

            final InputStream content = responseData.getContent();
            final HttpResponseData response = responseData;

            // Wraps the body so that closing the stream releases the whole response; read(byte[],
            // int, int) and skip use the InputStream defaults built on read().
            final InputStream inputStream = new InputStream() {

                @Override
                public int read() throws IOException {
                    return content.read();
                }

                @Override
                public int read(@NonNull final byte[] buffer) throws IOException {
                    return content.read(buffer);
                }

                @Override
                public void close() {
                    streamUtil.closeData(response);
                }
            };

            return inputStream;

        } catch (final IOException e) {
            // I/O failures release whatever response was obtained, null if none yet, and surface
            // as ModelException.
            streamUtil.closeData(responseData);
            throw new ModelException(e);
        }
    }
}
