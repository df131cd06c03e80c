/*
 * Creates, renames, repaths and reads playlists over HTTP against URLs built from ApiConfigManager
 * parts and the user id from AuthenticationManager. The three write methods build a
 * playlistDefinition XML document, set it as the request token, send it by POST with the
 * short-lived token in a header, and accept only 200, or 201 for creation. getPlaylist sends a GET
 * either to the user's own playlist or, for a shared item, to the share server using a token from
 * ShareStateManager, then parses the reply into a PlaylistNode and stamps every element. Each
 * method makes at most two passes: a 401 or 403 cancels authentication, or forces a new share
 * token, and retries, while any other unexpected status throws ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl;

import android.support.annotation.NonNull;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlPlaylistParserFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class PlaylistManagerImpl implements PlaylistManager {
    /**
     * The tag comes from the interface, so log lines read PlaylistManager and not the
     * implementation name.
     */
    private final static String TAG = PlaylistManager.class.getSimpleName();

    private final Transport transport;

    private final ApiConfigManager apiConfigManager;

    private final AuthenticationManager authenticationManager;

    private final XmlPlaylistParserFactory xmlPlaylistParserFactory;

    private final Log log;

    private final Converter converter;

    private final ShareStateManager shareStateManager;

    private final ShareUnsyncHandler shareUnsyncHandler;

    @Inject
    public PlaylistManagerImpl(ApiConfigManager apiConfigManager,
            AuthenticationManager authenticationManager, Log log, Converter converter,
            XmlPlaylistParserFactory xmlPlaylistParserFactory, ShareStateManager shareStateManager,
            ShareUnsyncHandler shareUnsyncHandler, Transport transport) {
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.log = log;
        this.converter = converter;
        this.xmlPlaylistParserFactory = xmlPlaylistParserFactory;
        this.shareStateManager = shareStateManager;
        this.shareUnsyncHandler = shareUnsyncHandler;
        this.transport = transport;
    }

    /**
     * Whitespace-only text such as " " counts as non-empty.
     */
    private static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * An array holding only null entries counts as non-empty.
     */
    private static boolean isArrayEmpty(String[] arr) {
        return arr == null || arr.length == 0;
    }

    /**
     * Sends only name and type with no repositoryPath elements.
     */
    @Override
    public final void updatePlaylist(String name, String playlistId, String type)
            throws ModelException {
        int maxAuthRetries = 2;

        authenticationManager.getAuthTokenIfNeeded();

        // URL, headers and body are rebuilt on each pass, so the user id and short-lived token are
        // read fresh after cancelAuthentication.
        for (int i = 0; i < maxAuthRetries; i++) {
            String urlStr = buildPlaylistUrl(playlistId);

            HttpRequestData httpRequestData = new HttpRequestData(converter, urlStr);
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(),
                    apiConfigManager.getContentTypeV110());
            httpRequestData.addElement(apiConfigManager.getNwbHeader(),
                    authenticationManager.getShortLivedToken());

            httpRequestData.addElement(apiConfigManager.getContentTypeHeader(),
                    "application/vnd.acme.dv-1.0+xml");

            StringBuilder tokenSb = new StringBuilder();
            tokenSb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            tokenSb.append("<playlistDefinition")
                    .append(" xmlns=\"")
                    .append("http://playlist.dv.example/ns/1.0").append("\" xmlns:a=\"")
                    .append("http://alternate.example/ns/1.0")
                    .append("\">");
            // A null name is written as the text "null", because StringBuilder appends a null
            // String that way; any other name is escaped first.
            tokenSb.append("<name>")
                    .append(name == null ? null : Converter.escapeHtml(name)).append("</")
                    .append("name")
                    .append(">");
            // The type is inserted without escaping, so it must already be valid XML text.
            tokenSb.append("<type>").append(type)
                    .append("</").append("type")
                    .append(">");

            tokenSb.append("</")
                    .append("playlistDefinition")
                    .append(">");

            // The finished XML document becomes the request token that post sends.
            httpRequestData.setToken(tokenSb.toString());

            HttpResponseData httpResponseData = null;
            try {
                httpResponseData = transport.post(httpRequestData);
                // A rejection on the first pass retries; on the second pass it throws
                // ModelException with the 401 or 403 code, so this method never ends quietly after
                // two rejections.
                if (403 == httpResponseData.getStatusCode()
                        || 401 == httpResponseData.getStatusCode()) {
                    authenticationManager.cancelAuthentication();
                    if (i == maxAuthRetries - 1) {
                        throw new ModelException(httpResponseData.getStatusCode());
                    }
                    continue;
                }

                final int responseCode = httpResponseData.getStatusCode();
                // Only 200 counts as success; for example, a 204 reply throws ModelException(204).
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    // good to go
                } else {
                    throw new ModelException(responseCode);
                }
            } catch (IOException ex) {
                throw new ModelException("err_io", ex.getMessage());
            }
            break;
        }
    }

    @Override
    public final void updatePlaylistPaths(String name, String playlistId, String type,
            String[] paths) throws ModelException {
        int maxAuthRetries = 2;
        // A null or empty paths array is rejected before any token request or network call.
        if (isArrayEmpty(paths)) {
            log.verboseFormat(TAG, "[create] repopaths is empty");
            throw new ModelException("err_illegalargument");
        }

        authenticationManager.getAuthTokenIfNeeded();

        for (int i = 0; i < maxAuthRetries; i++) {
            String urlStr = buildPlaylistUrl(playlistId);

            HttpRequestData httpRequestData = new HttpRequestData(converter, urlStr);
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(),
                    apiConfigManager.getContentTypeV110());
            httpRequestData.addElement(apiConfigManager.getNwbHeader(),
                    authenticationManager.getShortLivedToken());

            httpRequestData.addElement(apiConfigManager.getContentTypeHeader(),
                    "application/vnd.acme.dv-1.0+xml");

            StringBuilder tokenSb = new StringBuilder();
            tokenSb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            tokenSb.append("<playlistDefinition")
                    .append(" xmlns=\"")
                    .append("http://playlist.dv.example/ns/1.0")
                    .append("\" xmlns:a=\"")
                    .append("http://alternate.example/ns/1.0")
                    .append("\">");
            // Unlike updatePlaylist, the name goes to escapeHtml with no null check.
            tokenSb.append("<name>")
                    .append(Converter.escapeHtml(name))
                    .append("</").append("name")
                    .append(">");
            tokenSb.append("<type>").append(type)
                    .append("</").append("type")
                    .append(">");

            // Paths follow name and type, giving the element order name, type, repositoryPath
            // entries.
            appendRepositoryPaths(paths, tokenSb);
            tokenSb.append("</")
                    .append("playlistDefinition")
                    .append(">");

            httpRequestData.setToken(tokenSb.toString());

            HttpResponseData httpResponseData = null;
            try {
                httpResponseData = transport.post(httpRequestData);
                if (403 == httpResponseData.getStatusCode()
                        || 401 == httpResponseData.getStatusCode()) {
                    authenticationManager.cancelAuthentication();
                    if (i == maxAuthRetries - 1) {
                        throw new ModelException(httpResponseData.getStatusCode());
                    }
                    continue;
                }
                final int responseCode = httpResponseData.getStatusCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    // good to go
                } else {
                    throw new ModelException(responseCode);
                }
            } catch (IOException ex) {
                throw new ModelException("err_io", ex.getMessage());
            }
            break;
        }
    }

    @Override
    public final PlaylistNode getPlaylist(PlaylistDefinitionParameters playlistDefinitionParameters,
            boolean showPlaylistDeletedItems) throws ModelException {
        int maxAuthRetries = 2;
        String shareURL;
        String shareToken = null;

        PlaylistNode playlistNode = null;

        // Shared items use a share token fetched without forcing a refresh; the user's own
        // playlists use the normal login token.
        if (playlistDefinitionParameters.isShareItem()) {
            log.verboseFormat(TAG, "get, shareUid: %s", playlistDefinitionParameters.getShareUid());
            shareToken = shareStateManager.getAuthToken(playlistDefinitionParameters.getShareUid(), false);
        } else {
            authenticationManager.getAuthTokenIfNeeded();
        }

        for (int authCount = 0; authCount < maxAuthRetries; authCount++) {
            HttpRequestData httpRequestData;
            if (playlistDefinitionParameters.isShareItem()) {
                // The share URL is the share's server plus the playlist path prefix plus "list",
                // with no separator added between them.
                shareURL = String.format("%s%slist", playlistDefinitionParameters.getServer(),
                        apiConfigManager.getPlaylistPathPrefix());
                httpRequestData = new HttpRequestData(converter, shareURL);
                // Any "/" still present after RFC 3986 encoding becomes %2F, so the whole share
                // location travels as a single query value.
                httpRequestData.addParam("uri",
                        Converter.encodeRfc3986(playlistDefinitionParameters.getShareLocation())
                                .replaceAll("/", "%2F"));
            } else {
                // Own playlists are addressed by their specific UID with "/list" appended to it.
                String specificUidPlaylistUrl = apiConfigManager.getConfigStringO()
                        + apiConfigManager.getUserPathPrefix()
                        + authenticationManager.getDvUserId()
                        + apiConfigManager.getPlaylistPathPrefix()
                        + playlistDefinitionParameters.getSpecificPlaylistUID() + "/list";

                httpRequestData = new HttpRequestData(converter, specificUidPlaylistUrl);
            }

            if (playlistDefinitionParameters.isShareItem()) {
                // shareToken is read on every pass, so a token refreshed after a 401 or 403 is the
                // one the retry sends.
                httpRequestData.setPayload(shareToken);
            }

            httpRequestData.addElement(apiConfigManager.getAcceptHeader(),
                    apiConfigManager.getContentTypeV110());

            // Count and start are sent only when they are above zero; zero or a negative value
            // leaves the parameter out.
            if (playlistDefinitionParameters.getCount() > 0) {
                httpRequestData.addIntParam(apiConfigManager.getCountParam(),
                        playlistDefinitionParameters.getCount());
            }
            if (playlistDefinitionParameters.getStart() > 0) {
                httpRequestData.addIntParam(apiConfigManager.getStartParam(),
                        playlistDefinitionParameters.getStart());
            }
            SortInfoDto sort = playlistDefinitionParameters.getSort();
            if (sort != null && sort.getField() != null) {
                String sortField = sort.getField();
                // Fewer than one comma position means no comma at all, or a comma at index 0; this
                // takes the single form, so field "name" with type "asc" sends "name+asc".
                if (sortField.indexOf(",") < 1) {
                    httpRequestData.addParam(apiConfigManager.getSortParam(), sort.getField()
                            + "+" + sort.getSortType());
                } else {
                    // Fields and types are paired by index; a field without a type is sent alone.
                    // For example, "name,date" with "asc,desc" gives "name+asc,date+desc".
                    String sortFields[] = sortField.split(",");
                    String sortTypes[] = sort.getSortType().split(",");
                    StringBuilder sortFieldsWithSortType = new StringBuilder();
                    for (int i = 0; i < sortFields.length; i++) {
                        sortFieldsWithSortType.append(sortFields[i]);
                        if (i < sortTypes.length) {
                            sortFieldsWithSortType.append("+");
                            sortFieldsWithSortType.append(sortTypes[i]);
                        }
                        sortFieldsWithSortType.append(",");
                    }
                    String sortString = sortFieldsWithSortType.toString();
                    // Removes the comma the loop leaves after the last pair.
                    sortString = sortString.substring(0, sortString.lastIndexOf(","));
                    httpRequestData.addParam(apiConfigManager.getSortParam(), sortString);
                }
            }
            // Checked before each request, so a cancelled call stops without reaching the network.
            if (playlistDefinitionParameters.getCallback() != null
                    && playlistDefinitionParameters.getCallback().isCancelled()) {
                log.verboseFormat(TAG, "[get] callback has been cancelled so break operation");
                throw new ModelException("err_callback_cancelled");
            }

            try {
                HttpResponseData httpResponseData = null;
                httpResponseData = transport.get(httpRequestData);
                if (403 == httpResponseData.getStatusCode()
                        || 401 == httpResponseData.getStatusCode()) {
                    // A rejected share request forces a new share token; a rejected own request
                    // cancels authentication. If both passes are rejected, the loop ends and null
                    // is returned.
                    if (playlistDefinitionParameters.isShareItem()) {
                        shareToken = shareStateManager.getAuthToken(
                                playlistDefinitionParameters.getShareUid(), true);
                    } else {
                        authenticationManager.cancelAuthentication();
                    }
                    continue;
                }
                // For a shared item, a 404 passes the response headers and status text to the
                // unsync handler, then falls through to the ModelException(404) below.
                if (404 == httpResponseData.getStatusCode()
                        && playlistDefinitionParameters.isShareItem()) {
                    shareUnsyncHandler.handleShareUnsyncIfRequired(
                            playlistDefinitionParameters.getShareUid(), httpResponseData.getElements(),
                            httpResponseData.getStatusText());
                }

                // Checked again after the response, so a call cancelled during the request is not
                // parsed.
                if (playlistDefinitionParameters.getCallback() != null
                        && playlistDefinitionParameters.getCallback().isCancelled()) {
                    log.verboseFormat(TAG, "callback has been cancelled so break operation");
                    throw new ModelException("err_callback_cancelled");
                }
                final int responseCode = httpResponseData.getStatusCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    playlistNode = xmlPlaylistParserFactory.create(httpResponseData.getContent(),
                            playlistDefinitionParameters.getShareUid(), playlistDefinitionParameters.getServer(),
                            playlistDefinitionParameters.getMediaServer(), playlistDefinitionParameters.getDvServer())
                            .parsePlaylist();
                    // Stamps every parsed element with this playlist's UID as its revision and
                    // with the caller's deleted flag.
                    applyToElements(playlistNode, playlistDefinitionParameters.getSpecificPlaylistUID(), showPlaylistDeletedItems);
                } else {
                    throw new ModelException(responseCode);
                }
            } catch (IOException ex) {
                throw new ModelException("err_io", ex.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            }
            break;
        }
        // Null only when both passes were rejected with 401 or 403.
        return playlistNode;
    }

    @Override
    public final PlaylistDefinition createPlaylist(String name, String type, String[] paths,
            boolean isCreatePlaylistLite) throws ModelException {

        int maxAuthRetries = 2;

        PlaylistDefinition playlistDefinition = null;

        // && binds tighter than ||, so paths matter only when not lite: lite with null paths
        // passes, while non-lite with an empty array fails.
        if (isNullOrEmpty(name) || isNullOrEmpty(type)
                || !isCreatePlaylistLite && isArrayEmpty(paths)) {

            log.verboseFormat(TAG, "[create] name or type is empty: name[%s], type[%s]",
                    name, type);
            throw new ModelException("err_illegalargument");
        }

        authenticationManager.getAuthTokenIfNeeded();

        for (int i = 0; i < maxAuthRetries; i++) {
            // The collection URL has no playlist id, because the new playlist is posted to the
            // user's playlist path.
            String specificUidPlaylistUrl = apiConfigManager.getConfigStringO()
                    + apiConfigManager.getUserPathPrefix()
                    + authenticationManager.getDvUserId()
                    + apiConfigManager.getPlaylistPathPrefix();

            // drop a trailing slash
            if ('/' == specificUidPlaylistUrl.charAt(specificUidPlaylistUrl.length() - 1)) {
                specificUidPlaylistUrl = specificUidPlaylistUrl.substring(0,
                        specificUidPlaylistUrl.length() - 1);
            }

            HttpRequestData httpRequestData = new HttpRequestData(converter,
                    specificUidPlaylistUrl);
            httpRequestData.addElement(apiConfigManager.getAcceptHeader(),
                    apiConfigManager.getContentTypeV110());
            httpRequestData.addElement(apiConfigManager.getNwbHeader(),
                    authenticationManager.getShortLivedToken());

            httpRequestData.addElement(apiConfigManager.getContentTypeHeader(),
                    "application/vnd.acme.dv-1.0+xml");

            StringBuilder tokenSb = new StringBuilder();
            tokenSb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            tokenSb.append("<playlistDefinition")
                    .append(" xmlns=\"")
                    .append("http://playlist.dv.example/ns/1.0")
                    .append("\" xmlns:a=\"")
                    .append("http://alternate.example/ns/1.0")
                    .append("\">");
            tokenSb.append("<name>").append(Converter.escapeHtml(name))
                    .append("</")
                    .append("name").append(">");
            tokenSb.append("<type>").append(type).append("</")
                    .append("type").append(">");

            // For a lite playlist with null paths, no repositoryPath element is written.
            appendRepositoryPaths(paths, tokenSb);
            tokenSb.append("</")
                    .append("playlistDefinition")
                    .append(">");

            httpRequestData.setToken(tokenSb.toString());

            HttpResponseData httpResponseData = null;
            try {

                httpResponseData = transport.post(httpRequestData);
                if (403 == httpResponseData.getStatusCode()
                        || 401 == httpResponseData.getStatusCode()) {
                    authenticationManager.cancelAuthentication();
                    // A second rejection throws with its status code, so the method never returns
                    // null after two rejections.
                    if (i == maxAuthRetries - 1) {
                        throw new ModelException(httpResponseData.getStatusCode());
                    }
                    continue;
                }

                final int responseCode = httpResponseData.getStatusCode();
                // Creation must answer 201; even a 200 reply throws ModelException(200).
                if (201 == responseCode) {
                    // Only the first parsed definition is kept; an empty list makes get(0) throw
                    // IndexOutOfBoundsException, which is not wrapped in ModelException.
                    playlistDefinition = xmlPlaylistParserFactory
                            .create(httpResponseData.getContent(), null, null, null, null)
                            .parsePlaylistDefinitions().getDefinitions().get(0);
                } else {
                    throw new ModelException(responseCode);
                }

            } catch (IOException e) {
                throw new ModelException("err_io", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            }

            break;

        }

        // Reached only after a 201 reply has been parsed, since every other outcome either throws
        // or retries.
        return playlistDefinition;
    }

    /**
     * A null node is skipped; otherwise every element gets the same revision and deleted flag,
     * whatever its prior state.
     */
    private static void applyToElements(PlaylistNode playlistNode, String playlistUid, boolean showDeletedItems) {
        if (playlistNode != null) {
            for (PlaylistElement element : playlistNode.getElements()) {
                element.setRevision(playlistUid);
                element.setDeleted(showDeletedItems);
            }
        }
    }

    /**
     * Writes one repositoryPath element per entry, in array order, escaping each entry; an empty
     * array adds nothing.
     */
    private void appendRepositoryPaths(String[] paths, StringBuilder tokenSb) {
        // a lite playlist may be created without paths
        if (paths == null) {
            return;
        }
        for (String repoPath : paths) {
            tokenSb.append("<repositoryPath>")
                    .append(Converter.escapeHtml(repoPath))
                    .append("</")
                    .append("repositoryPath").append(">");
        }
    }

    /**
     * Ensures exactly one slash between prefix and id: a prefix ending "/playlists" and id "42"
     * give "/playlists/42", and a prefix that already ends in "/" gets nothing added.
     */
    @NonNull
    private String buildPlaylistUrl(String id) {
        String url = apiConfigManager.getConfigStringO()
                + apiConfigManager.getUserPathPrefix()
                + authenticationManager.getDvUserId()
                + apiConfigManager.getPlaylistPathPrefix();

        if ('/' != url.charAt(url.length() - 1)) {
            url = url + "/";
        }

        // The id is appended without encoding, and a null id becomes the text "null".
        return url + id;
    }
}
