/*
 * Lists and deletes a user's playlist definitions over HTTP, building each URL from
 * ApiConfigManager parts and the current user id from AuthenticationManager. Both methods first
 * ask AuthenticationManager for a token, then run at most two passes: a 401 or 403 reply closes
 * the response, cancels authentication and tries again, and any other non-200 status ends in
 * ModelException. A 200 listing reply is parsed from XML into PlaylistDefinitions through
 * XmlPlaylistParserFactory, while a delete needs only the status. Every response is closed in a
 * finally block, and I/O and XML parse errors are rethrown as ModelException with the keys err_io
 * and err_xml.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitions;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlPlaylistParserFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class PlaylistDefinitionManagerImpl implements PlaylistDefinitionManager {

    private final Transport transport;

    private final ApiConfigManager apiConfigManager;

    private final AuthenticationManager authenticationManager;

    private final HttpRequestDataFactory requestDataFactory;

    private final XmlPlaylistParserFactory parserFactory;

    private final StreamUtil streamUtil;

    /**
     * Every collaborator comes in through injection and is stored unchanged; none is checked for
     * null here.
     */
    @Inject
    public PlaylistDefinitionManagerImpl(ApiConfigManager apiConfigManager,
            AuthenticationManager authManager, HttpRequestDataFactory requestDataFactory, XmlPlaylistParserFactory parserFactory,
            StreamUtil streamUtil, Transport transport) {
        this.apiConfigManager = apiConfigManager;
        authenticationManager = authManager;
        this.requestDataFactory = requestDataFactory;
        this.parserFactory = parserFactory;
        this.transport = transport;
        this.streamUtil = streamUtil;
    }

    @Override
    public final PlaylistDefinitions fetchPlaylistDefinitions(PlaylistDefinitionParameters playlistDefinitionParameters)
            throws ModelException {
        PlaylistDefinitions playlistDefinitions = null;
        // Two passes: the first request, plus one retry after a 401 or 403 has cancelled
        // authentication.
        int maxAuthRetries = 2;

        authenticationManager.getAuthTokenIfNeeded();

        for (int i = 0; i < maxAuthRetries; i++) {
            // The URL is rebuilt on each pass, so getDvUserId is read again after
            // cancelAuthentication.
            String urlStr = apiConfigManager.getConfigStringO()
                    + apiConfigManager.getUserPathPrefix()
                    + authenticationManager.getDvUserId()
                    + apiConfigManager.getPlaylistPathSuffix();

            HttpRequestData httpRequestData = requestDataFactory.create(urlStr);
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(),
                    apiConfigManager.getContentTypeV110());

            httpRequestData.addParam(apiConfigManager.getTypeParam(),
                    playlistDefinitionParameters.getType());
            // For "image-video" in any case, the type parameter gets two more values, "image" and
            // "video", after the original one, so the request carries three type values.
            if (playlistDefinitionParameters.getType()
                    .equalsIgnoreCase("image-video")) {
                httpRequestData
                        .addParam(apiConfigManager.getTypeParam(), "image");
                httpRequestData
                        .addParam(apiConfigManager.getTypeParam(), "video");
            }
            httpRequestData
                    .addIntParam(apiConfigManager.getStartParam(),
                            playlistDefinitionParameters.getStart());
            httpRequestData
                    .addIntParam(apiConfigManager.getCountParam(),
                            playlistDefinitionParameters.getCount());
            httpRequestData.addBooleanParam(apiConfigManager.getHideExpiredParam(),
                    playlistDefinitionParameters.isHideexpired());

            HttpResponseData httpResponseData = null;
            try {
                httpResponseData = transport.get(httpRequestData);
                // A second 401 or 403 ends the loop with playlistDefinitions still null, so the
                // caller gets null and not an exception.
                if (403 == httpResponseData.getStatusCode()
                        || 401 == httpResponseData.getStatusCode()) {
                    StreamUtil.closeData(httpResponseData);
                    authenticationManager.cancelAuthentication();
                    continue;
                }
                final int responseCode = httpResponseData.getStatusCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    // No share uid or server values are passed, so the parser gets null for all
                    // four.
                    playlistDefinitions = parserFactory
                            .create(httpResponseData.getContent(), null, null, null, null)
                            .parsePlaylistDefinitions();
                } else {
                    throw new ModelException(responseCode);
                }
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                // Runs on continue, break and throw alike. When get threw, httpResponseData is
                // still null here.
                StreamUtil.closeData(httpResponseData);
            }
            // Reached only after a 200 has been parsed, because every other status either throws
            // or continues.
            break;
        }

        // Null only when both passes were rejected with 401 or 403.
        return playlistDefinitions;
    }

    @Override
    public final void deletePlaylist(PlaylistDefinitionParameters playlistDefinitionParameters) throws ModelException {
        int maxAuthRetries = 2;

        authenticationManager.getAuthTokenIfNeeded();

        // If both passes get 401 or 403, the loop ends and the method returns normally with
        // nothing deleted.
        for (int i = 0; i < maxAuthRetries; i++) {
            // The playlist UID is appended as given, directly after the items path, with no
            // separator added.
            String urlStr = apiConfigManager.getConfigStringO()
                    + apiConfigManager.getUserPathPrefix()
                    + authenticationManager.getDvUserId()
                    + apiConfigManager.getPlaylistItemsPath()
                    + playlistDefinitionParameters.getSpecificPlaylistUID();

            HttpRequestData httpRequestData = requestDataFactory.create(urlStr);
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(),
                    apiConfigManager.getContentTypeV110());
            httpRequestData.setStatusCode(200);

            HttpResponseData httpResponseData = null;
            try {
                httpResponseData = transport.delete(httpRequestData);
                if (403 == httpResponseData.getStatusCode()
                        || 401 == httpResponseData.getStatusCode()) {
                    StreamUtil.closeData(httpResponseData);
                    authenticationManager.cancelAuthentication();
                    continue;
                }
                final int responseCode = httpResponseData.getStatusCode();
                // Returning from inside try still runs the finally block, so the response is
                // closed.
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    return;
                } else {
                    // Unlike the listing call, the exception carries the err_httpcode key and an
                    // empty message, not the status code.
                    throw new ModelException("err_httpcode", "");
                }
            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } finally {
                StreamUtil.closeData(httpResponseData);
            }
        }
    }
}
