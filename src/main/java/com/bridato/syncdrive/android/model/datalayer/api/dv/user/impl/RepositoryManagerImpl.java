/*
 * Manages the user's repositories on the remote API: it lists them, creates one, and makes sure
 * one named after the preferred server URL exists. Both network calls ensure a token first and
 * make at most two attempts, retrying once with a new token after a 401. Each response is closed
 * in a finally block. ensureRepository chains the two calls, listing first and creating only when
 * no name matches.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder.RepositoryRequestBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlRepoParserFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParserException;

public class RepositoryManagerImpl implements RepositoryManager {

    /**
     * Model error codes for IO and XML failures, used instead of an HTTP status.
     */
    private static final String MODEL_CODE_IO = "err_io";

    private static final String MODEL_CODE_XML = "err_xml";

    private final AuthenticationManager authenticationManager;

    private final XmlRepoParserFactory xmlRepoParserFactory;

    private final ApiConfigManager apiConfigManager;

    private final RepositoryRequestBuilder requestBuilder;

    private final Transport transport;

    private final StreamUtil streamUtil;

    @Inject
    public RepositoryManagerImpl(AuthenticationManager pAuthenticationManager,
            XmlRepoParserFactory pXmlRepoParserFactory,
            RepositoryRequestBuilder pRequestBuilder,
            ApiConfigManager pApiConfigManager, Transport pTransport, StreamUtil pStreamUtil) {
        authenticationManager = pAuthenticationManager;
        xmlRepoParserFactory = pXmlRepoParserFactory;
        apiConfigManager = pApiConfigManager;

        requestBuilder = pRequestBuilder;
        transport = pTransport;
        streamUtil = pStreamUtil;
    }

    /**
     * Succeeds only on 201 and then returns a new, empty RepositoryItem instead of one parsed from
     * the response. Any status other than 201 or 401 throws with that code, 403 included, and two
     * 401s in a row end the loop with null returned.
     */
    @Override
    public final RepositoryItem createRepository(final ItemRepositoryQuery pRepository)
            throws ModelException {
        RepositoryItem theRet = null;
        HttpResponseData httpData = null;
        authenticationManager.getAuthTokenIfNeeded();
        // Two attempts only: the first 401 triggers a token refresh and a retry, and a second 401
        // falls out of the loop.
        for (int i = 0; 2 > i; i++) {
            String userId = authenticationManager.getDvUserId();
            HttpRequestData requestData = requestBuilder.createRepositoryRequest(apiConfigManager, userId);
            try {
                httpData = transport.post(requestData);

                if (201 == httpData.getStatusCode()) {
                    theRet = new RepositoryItem();
                    break;
                } else if (401 == httpData.getStatusCode()) {
                    streamUtil.closeData(httpData);
                    authenticationManager.getAuthToken();
                    continue;
                }
                throw new ModelException(httpData.getStatusCode());
            } catch (IOException e) {
                // IO failures are wrapped with err_io, keep the original exception as the cause,
                // and are not retried.
                throw new ModelException(MODEL_CODE_IO, e.getMessage(), e);
            } finally {
                streamUtil.closeData(httpData);
            }
        }
        return theRet;
    }

    /**
     * Returns the parsed list on 200 and null otherwise: a status other than 200 or 401 breaks out
     * without throwing, and two 401s use up the loop.
     */
    @Override
    public final ArrayList<RepositoryItem> getRepositories() throws ModelException {
        ArrayList<RepositoryItem> theRet = null;
        HttpResponseData httpData = null;
        authenticationManager.getAuthTokenIfNeeded();
        for (int i = 0; 2 > i; i++) {
            String userId = authenticationManager.getDvUserId();
            HttpRequestData requestData = requestBuilder.createBasicRequest(apiConfigManager, userId);
            try {
                httpData = transport.get(requestData);

                if (HttpURLConnection.HTTP_OK == httpData.getStatusCode()) {
                    theRet = xmlRepoParserFactory.create(httpData.getContent()).parseRepositories();
                    break;
                } else if (401 == httpData.getStatusCode()) {
                    streamUtil.closeData(httpData);
                    authenticationManager.getAuthToken();
                    continue;
                }
                break;
            } catch (NullPointerException | IOException e) {
                // A NullPointerException thrown anywhere in the try is reported under the IO code,
                // together with real IO failures.
                throw new ModelException(MODEL_CODE_IO, e.getMessage(), e);
            } catch (XmlPullParserException e) {
                throw new ModelException(MODEL_CODE_XML, e.getMessage(), e);
            } finally {
                streamUtil.closeData(httpData);
            }
        }
        return theRet;
    }

    /**
     * Compares each repository name with the preferred server URL ignoring case, so a name Alpha
     * matches ALPHA. A null list from getRepositories counts as no match and leads straight to
     * createRepository. That call's result is ignored, so a null from it goes unnoticed, while its
     * exceptions propagate.
     */
    @Override
    public final void ensureRepository() throws ModelException {
        boolean repositoryIsReady = false;

        final ArrayList<RepositoryItem> repos = getRepositories();
        if (null != repos) {
            for (RepositoryItem repo : repos) {
                if (repo.getName().equalsIgnoreCase(apiConfigManager.getPreferredServerUrl())) {
                    repositoryIsReady = true;
                    break;
                }
            }
        }

        if (!repositoryIsReady) {
            final ItemRepositoryQuery repositoryQuery = new ItemRepositoryQuery();
            repositoryQuery.setRepository(apiConfigManager.getPreferredServerUrl());
            createRepository(repositoryQuery);
        }
    }
}
