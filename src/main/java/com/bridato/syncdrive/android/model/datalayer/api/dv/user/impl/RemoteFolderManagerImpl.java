/*
 * Performs folder-delete and folder-detail calls against the remote API, each in a loop of up to
 * three attempts that rebuilds the request on every attempt. Both calls ensure a token first and
 * retry only after auth errors; getFolder also retries after early SSL failures. Any other non-200
 * status ends the call with a ModelException that carries the code. Folder details also honour
 * cancellation through the parameters' callback, use share-specific tokens and unsync for shared
 * items, and parse the XML body with one of two parsers. Every response is closed in a finally
 * block whatever the outcome.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder.RemoteFolderRequestBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderListParser;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderListParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParser;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParserFactory;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.net.ssl.SSLException;

import org.xmlpull.v1.XmlPullParserException;

public class RemoteFolderManagerImpl implements RemoteFolderManager {

    /**
     * Tag passed as the first argument to every log call in this class.
     */
    private static final String MY_MODULE = "datalayer.api.dv.user.impl.RemoteFolderManagerImpl";

    /**
     * Attempt limit for both loops; the SSL handling in getFolder uses the literal 2 instead of
     * this constant, which matches only while this stays 3.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Model error codes for an IO failure, an XML parse failure and a cancelled callback, used
     * where no HTTP status applies.
     */
    private static final String MODEL_CODE_IO = "err_io";

    private static final String MODEL_CODE_XML = "err_xml";

    private static final String MODEL_CODE_CANCELLED = "err_callback_cancelled";

    private final ApiConfigManager apiConfigManager;

    private final AuthenticationManager authenticationManager;

    private final Log log;

    private final XmlFolderParserFactory xmlFolderParserFactory;

    private final XmlFolderListParserFactory xmlFolderListParserFactory;

    private final ShareStateManager shareStateManager;

    private final ShareUnsyncHandler shareUnsyncHandler;

    private final RemoteFolderRequestBuilder requestBuilder;

    private final  Transport transport;

    private final  StreamUtil streamUtil;

    @Inject
    public RemoteFolderManagerImpl(ApiConfigManager pApiConfigManager,
            AuthenticationManager pAuthenticationManager, Log pLog,
            XmlFolderParserFactory pXmlFolderParserFactory,
            XmlFolderListParserFactory pXmlFolderListParserFactory,
            ShareStateManager pShareStateManager, ShareUnsyncHandler pShareUnsyncHandler,
            RemoteFolderRequestBuilder pRequestBuilder, Transport pTransport, StreamUtil pStreamUtil) {
        apiConfigManager = pApiConfigManager;
        authenticationManager = pAuthenticationManager;
        log = pLog;
        xmlFolderParserFactory = pXmlFolderParserFactory;
        xmlFolderListParserFactory = pXmlFolderListParserFactory;
        shareStateManager = pShareStateManager;
        shareUnsyncHandler = pShareUnsyncHandler;

        requestBuilder = pRequestBuilder;
        transport = pTransport;
        streamUtil = pStreamUtil;
    }

    /**
     * Returns normally only after a 200; any other status, including a third auth failure in a
     * row, throws. For example, 401, 403 and 401 on attempts 0 to 2 give two token refreshes and
     * then ModelException(401).
     */
    @Override
    public final void deleteFolder(final ItemRepositoryQuery pRepository,
            final DeleteQueryParameters pParams) throws ModelException {
        log.verboseFormat(MY_MODULE, "> delete()");
        HttpResponseData httpData = null;
        // Called once before the loop; inside the loop a new token is fetched only after an auth
        // error.
        authenticationManager.getAuthTokenIfNeeded();

        for (int i = 0; MAX_ATTEMPTS > i; i++) {
            // Read again on each attempt, after any token refresh made by the previous attempt, so
            // the rebuilt request uses the current value.
            String userId = authenticationManager.getDvUserId();
            final HttpRequestData requestData =
                    requestBuilder.createDeleteRequest(pRepository, apiConfigManager, pParams, userId);
            try {
                httpData = transport.delete(requestData);
                // On 401 or 403 the response is released, a new token is forced, and the next
                // attempt starts; on the last attempt the call ends with that code.
                if (_isAuthError(httpData)) {
                    streamUtil.closeData(httpData);
                    if (MAX_ATTEMPTS - 1 <= i) {
                        throw new ModelException(httpData.getStatusCode());
                    }
                    authenticationManager.getAuthToken();
                    continue;
                }
                if (HttpURLConnection.HTTP_OK != httpData.getStatusCode()) {
                    log.warn(MY_MODULE,
                            "< delete(): httpData.getResponseCode() != ApiConfigManager.HTTP_CODE_OK, %d",
                            httpData.getStatusCode());
                    throw new ModelException(httpData.getStatusCode());
                }
                break;
            } catch (IOException e) {
                // Transport IO failures are not retried: the first one ends the call with err_io
                // and the exception message.
                log.warn(MY_MODULE, "< delete(): IOException: %s", e.getMessage());
                throw new ModelException(MODEL_CODE_IO, e.getMessage());
            } finally {
                // Runs on every exit from the try, including continue and throw, so a response
                // already closed before continue is passed to closeData a second time.
                streamUtil.closeData(httpData);
            }
        }
        log.verboseFormat(MY_MODULE, "< delete()");
    }

    /**
     * Treats only 401 and 403 as auth errors; the caller must pass a non-null response.
     */
    private static boolean _isAuthError(final HttpResponseData pHttpData) {
        return (403 == pHttpData.getStatusCode()) ||
                (401 == pHttpData.getStatusCode());
    }


    /**
     * Returns the FolderNode parsed from a 200 body, with its count set from the parser's total
     * count; each attempt rebuilds the request from a fresh share token and user id.
     */
    @Override
    public final FolderNode getFolder(final ItemRepositoryQuery pRepository,
            final FolderDetailQueryParameters pParams) throws ModelException {
        FolderNode theRet = null;
        authenticationManager.getAuthTokenIfNeeded();

        for (int i = 0; MAX_ATTEMPTS > i; i++) {
            // For diagnostics only; pRepository may be null here, but pParams is dereferenced
            // without a check below and must not be null.
            log.verboseFormat(MY_MODULE,
                    "dvAddr: %s, uriUser: %s, userUid: %s, uriRepo: %s, repo: %s",
                    apiConfigManager.getServerHost(),
                    apiConfigManager.getUserPathPrefix(),
                    authenticationManager.getDvUserId(),
                    apiConfigManager.getRepositoryBasePath(),
                    null == pRepository ? null : pRepository.getRepository());


            // Fetched with false on each attempt; after an auth error on a share item, the branch
            // below calls the same method with true, and the next attempt builds its request from
            // a new lookup.
            String shareRef = shareStateManager.getAuthToken(pParams.getShareUid(), false);
            String userId = authenticationManager.getDvUserId();
            HttpRequestData requestData = requestBuilder.createFolderDetailRequest(pRepository,
                    apiConfigManager, pParams, shareRef, userId);
            HttpResponseData httpData = null;
            try {
                // Checked before sending, so a cancelled operation makes no request, and checked
                // again after the status check, so a cancel during the transfer skips parsing.
                if (pParams.getCallback() != null && pParams.getCallback().isCancelled()) {
                    log.verboseFormat(MY_MODULE,
                            "[get] callback has been cancelled so break operation");
                    throw new ModelException(MODEL_CODE_CANCELLED);
                }
                httpData = transport.get(requestData);

                // Unlike deleteFolder, there is no throw on the last attempt here: a third auth
                // error also continues, and the loop ends with theRet still null.
                if (_isAuthError(httpData)) {
                    streamUtil.closeData(httpData);
                    // Share items retry with a refreshed share token and other items with a
                    // refreshed user token; only one of the two is renewed per auth error.
                    if (pParams.isShareItem()) {
                        shareStateManager.getAuthToken(pParams.getShareUid(), true);
                    } else {
                        authenticationManager.getAuthToken();
                    }
                    continue;
                }

                // A shared item that is no longer found gets scheduled for unsync
                if (404 == httpData.getStatusCode() && pParams
                        .isShareItem()) {
                    // When the server marks the share gone (its error code header or "Not Found"),
                    // the unsync is scheduled and err_share_not_found is thrown; otherwise the 404
                    // reaches the status check below and throws with that code.
                    shareUnsyncHandler.handleShareUnsyncIfRequired(pParams.getShareUid(),
                            httpData.getElements(),
                            httpData.getStatusText());
                }

                // Any remaining non-200 status ends the call with that code; retries happen only
                // for auth errors and early SSL failures.
                final int httpCode = httpData.getStatusCode();
                if (HttpURLConnection.HTTP_OK != httpCode) {
                    streamUtil.closeData(httpData);
                    throw new ModelException(httpCode);
                }
                if (pParams.getCallback() != null && pParams.getCallback().isCancelled()) {
                    log.verboseFormat(MY_MODULE,
                            "[get] callback has been cancelled so break operation");
                    throw new ModelException(MODEL_CODE_CANCELLED);
                }

                // Share items come back as a folder list, parsed with the server and media server
                // from the parameters; other items are parsed as a single folder. Both parse
                // straight from the response content, which is read here before finally closes it.
                if (pParams.isShareItem()) {
                    XmlFolderListParser parser = xmlFolderListParserFactory
                            .createParser(httpData.getContent(), pParams.getServer(),
                                    pParams.getMediaServer());
                    theRet = parser.parseFolderList();
                    theRet.setCount(parser.getTotalCount());
                } else {
                    XmlFolderParser parser = xmlFolderParserFactory.create(httpData.getContent());
                    theRet = parser.parseFolder();
                    theRet.setCount(parser.getTotalCount());
                }
                break;
            } catch (SSLException e) {
                // Retried until the last attempt
                e.printStackTrace();
                // With MAX_ATTEMPTS at 3, an SSL failure on attempt 0 or 1 falls through to the
                // next attempt, and one on attempt 2 throws err_io with the SSL message.
                if(2 <= i){
                    throw new ModelException(MODEL_CODE_IO, e.getMessage());
                }
            } catch (IOException e) {
                // Any other IO failure ends the call without a retry; SSLException is a subtype of
                // IOException and so is caught by the clause above first.
                e.printStackTrace();
                throw new ModelException(MODEL_CODE_IO, e.getMessage());
            } catch (XmlPullParserException e) {
                // Malformed XML in a 200 body is not retried; it ends the call with err_xml.
                throw new ModelException(MODEL_CODE_XML, e.getMessage());
            } finally {
                streamUtil.closeData(httpData);
            }
        }
        return theRet;
    }
}
