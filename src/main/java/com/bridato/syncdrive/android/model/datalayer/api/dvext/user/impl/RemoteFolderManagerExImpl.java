/*
 * Fetches one page of a remote folder listing over HTTP and turns the XML reply into a FolderNode.
 * getFolderNode builds the request from configuration, the user id and the query, sends it through
 * Transport, and parses a 200 reply with a parser from XmlFolderParserFactory. A 401 or 403 reply
 * leads to a second pass only while the authentication manager still returns a token. Any other
 * status, and any I/O or XML error, becomes a ModelException. The caller's callback is checked for
 * cancellation both before sending and before parsing.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParser;
import com.bridato.syncdrive.android.model.transport.xml.XmlFolderParserFactory;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.xmlpull.v1.XmlPullParserException;

public class RemoteFolderManagerExImpl implements RemoteFolderManagerEx {

    /**
     * The tag takes the interface's simple name, not this class's.
     */
    private static final String logTag = RemoteFolderManagerEx.class.getSimpleName();

    private final ApiConfigManager apiConfigManager;

    private final AuthenticationManager authenticationManager;

    private final Log log;

    private final Transport transport;

    /**
     * A Provider, so a RepositoryManager is fetched only when the query names no repository; the
     * "non-sync" qualifier selects which binding is injected.
     */
    private final Provider<RepositoryManager> repositoryManagerProvider;

    private final HttpRequestDataFactory requestDataFactory;

    private final XmlFolderParserFactory xmlFolderParserFactory;

    private final StreamUtil streamUtil;

    @Inject
    public RemoteFolderManagerExImpl(ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager,
                                     @Named("non-sync") Provider<RepositoryManager> repositoryManagerProvider, Log log,
                                     HttpRequestDataFactory requestDataFactory,
                                     XmlFolderParserFactory xmlFolderParserFactory, Transport transport, StreamUtil streamUtil) {
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.repositoryManagerProvider = repositoryManagerProvider;
        this.log = log;
        this.requestDataFactory = requestDataFactory;
        this.xmlFolderParserFactory = xmlFolderParserFactory;
        this.transport = transport;
        this.streamUtil = streamUtil;
    }

    /**
     * Returns the parsed FolderNode with its count set, or throws ModelException for cancellation,
     * login failure, a non-200 status, or an I/O or XML error; at most two requests are sent.
     */
    @Override
    public final FolderNode getFolderNode(ItemRepositoryQuery query, FolderDetailQueryParameters queryParams)
            throws ModelException {
        HttpRequestData data = null;
        // The token is requested once, before the loop; the loop itself only checks getAuthToken
        // after an auth failure.
        authenticationManager.getAuthTokenIfNeeded();

        // second attempt only after an auth failure with a renewed token
        for (int tryCount = 0; tryCount < 2; tryCount++) {
            // Stays null if cancellation is thrown before transport.get returns, and that null is
            // what the finally block passes to closeData.
            HttpResponseData httpResponseData = null;
            final StringBuilder sb = new StringBuilder();
            // The URL is rebuilt on each pass, so a user id that changed between attempts is used
            // on the retry.
            sb.append(apiConfigManager.getConfigStringO());
            sb.append(apiConfigManager.getUserPathPrefix());
            sb.append(authenticationManager.getDvUserId());
            sb.append(apiConfigManager.getFolderPathSuffix());
            final String relativeUrl = sb.toString();
            // A fresh request object on each pass, so the headers and params below go onto an
            // empty request every time.
            data = requestDataFactory.create(relativeUrl);
            // add headers
            data.addElement(apiConfigManager.getAcceptHeader(), apiConfigManager.getContentTypeV110());
            if (queryParams.getHeaderXTrans() != null && !queryParams.getHeaderXTrans().isEmpty()) {
                data.addElement("X-Vault-Response-Transformation", queryParams.getHeaderXTrans());
            }
            // add params
            if (query.getRepository() == null || query.getRepository().isEmpty()) {
                final ArrayList<RepositoryItem> repositories = repositoryManagerProvider.get().getRepositories();
                if (repositories != null) {
                    for (RepositoryItem repo : repositories) {
                        final String path = repo.getName() + "%3A/";
                        data.addParam(apiConfigManager.getRepositoryPathParam(), path);
                    }
                } else {
                    throw new ModelException(404);
                }
            } else {
                String path = query.getRepository();
                path += "%3A/";
                data.addParam(apiConfigManager.getRepositoryPathParam(), path);
            }
            if (queryParams.getVersionUid() != null && !queryParams.getVersionUid().isEmpty()) {
                data.addParam(apiConfigManager.getVersionUidParam(), queryParams.getVersionUid());
            }
            data.addBooleanParam(apiConfigManager.getShowDeletedParam(), queryParams.isShowDeleted());
            // getField must be non-null here. A field with no comma, or with a comma at index 0,
            // takes the single form, so "name" with "asc" gives "name+asc".
            if (queryParams.getSort() != null) {
                String sortField = queryParams.getSort().getField();
                if (sortField.indexOf(",") < 1) {
                    data.addParam(apiConfigManager.getSortParam(),
                            queryParams.getSort().getField() + "+" + queryParams.getSort()
                                    .getSortType());
                } else {
                    // Fields and types are paired by position, and a field with no matching type
                    // gets no suffix: fields "name,size" with type "asc" build "name+asc,size,"
                    // and the trailing comma is cut to give "name+asc,size". The sort type must be
                    // non-null on this branch.
                    String sortFields[] = sortField.split(",");
                    String sortType[] = queryParams.getSort().getSortType().split(",");
                    StringBuilder sbuilder = new StringBuilder();
                    int index = 0;
                    for (String key : sortFields) {
                        sbuilder.append(key);
                        if (index < sortType.length) {
                            sbuilder.append("+").append(sortType[index]);
                        }
                        sbuilder.append(",");
                        index += 1;
                    }
                    String sortParam = sbuilder.toString();
                    sortField = sortParam.substring(0, sortParam.lastIndexOf(","));
                    data.addParam(apiConfigManager.getSortParam(), sortField);
                }
            }
            // The page value from the query is sent as the start parameter.
            data.addIntParam(apiConfigManager.getStartParam(), queryParams.getPage());
            data.addIntParam(apiConfigManager.getCountParam(), queryParams.getCount());

            try {
                // Checked inside the try, so the finally block still runs with a null response.
                if (queryParams.getCallback() != null) {
                    if (queryParams.getCallback().isCancelled()) {
                        log.verboseFormat(logTag, "[get] callback has been cancelled so break the process");
                        throw new ModelException("err_callback_cancelled");
                    }
                }
                httpResponseData = transport.get(data);
                // 401 and 403 are both treated as an auth failure.
                final boolean forbidden = 403 == httpResponseData.getStatusCode() ||
                        401 == httpResponseData.getStatusCode();
                if (forbidden) {
                    if (authenticationManager.getAuthToken() != null) {
                        // continue still runs the finally block, so this response is closed before
                        // the retry; if the second pass also fails this way, the loop ends and the
                        // throw after it runs.
                        continue;
                    } else {
                        log.verboseFormat(logTag, "interactive auth shown: throw exception");
                        throw new ModelException("err_cannot_login");
                    }
                }
                final int statusCode = httpResponseData.getStatusCode();
                if (HttpURLConnection.HTTP_OK == statusCode) {
                    // A second check, so a cancellation that arrives during the request skips
                    // parsing.
                    if (queryParams.getCallback() != null) {
                        if (queryParams.getCallback().isCancelled()) {
                            log.verboseFormat(logTag, "[get] callback has been cancelled so break the process");
                            throw new ModelException("err_callback_cancelled");
                        }
                    }
                    // The content is parsed here, before the finally block closes the response.
                    final XmlFolderParser parser = xmlFolderParserFactory.create(httpResponseData.getContent());
                    final FolderNode response = parser.parseFolder();
                    // The total count comes from a static accessor on XmlFolderParser, not from
                    // the parser instance, and is read right after parseFolder.
                    response.setCount(XmlFolderParser.getTotalCount());
                    return response;
                } else {
                    // Any other status, for example 404 or 500, is passed on as the ModelException
                    // code.
                    throw new ModelException(statusCode);
                }
            } catch (IOException e) {
                // I/O and XML failures are wrapped in ModelException with fixed error keys and the
                // original message.
                throw new ModelException("err_io", e.getMessage());
            } catch (XmlPullParserException e) {
                throw new ModelException("err_xml", e.getMessage());
            } finally {
                StreamUtil.closeData(httpResponseData);
            }
        }
        // Reached only when both passes got 401 or 403 while a token was present.
        throw new ModelException("err_cannot_login");
    }
}
