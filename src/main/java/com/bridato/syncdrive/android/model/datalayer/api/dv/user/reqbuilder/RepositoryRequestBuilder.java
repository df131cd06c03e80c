/*
 * Builds repository-level requests. Both methods use the same base URL and v1.1 Accept header, and
 * createRepositoryRequest also adds a name parameter holding the preferred server URL from the
 * config.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;

import javax.inject.Inject;

public class RepositoryRequestBuilder {

    private final HttpRequestDataFactory requestDataFactory;

    @Inject
    public RepositoryRequestBuilder(HttpRequestDataFactory requestDataFactory) {
        this.requestDataFactory = requestDataFactory;
    }

    public final HttpRequestData createRepositoryRequest(ApiConfigManager apiConfigManager, String userUniqueId) {
        String urlFinal = buildBaseUrl(apiConfigManager, userUniqueId);
        HttpRequestData reqData = requestDataFactory.create(urlFinal);
        String acceptheader = apiConfigManager.getAcceptHeader();
        reqData.addElement(acceptheader, apiConfigManager.getContentTypeV111());
        reqData.addParam(apiConfigManager.getNameParam(), apiConfigManager.getPreferredServerUrl());
        return reqData;
    }

    public final HttpRequestData createBasicRequest(ApiConfigManager apiConfigManager, String userUniqueId) {
        String urlFinal = buildBaseUrl(apiConfigManager, userUniqueId);
        HttpRequestData reqData = requestDataFactory.create(urlFinal);
        String acceptheader = apiConfigManager.getAcceptHeader();
        reqData.addElement(acceptheader, apiConfigManager.getContentTypeV111());
        return reqData;
    }

    // repository base path without its trailing separator
    private static String buildBaseUrl(ApiConfigManager apiConfigManager, String userUniqueId) {
        // Drops the final character of the repository base path, so "/repository/" becomes
        // "/repository". An empty base path makes substring throw StringIndexOutOfBoundsException.
        return apiConfigManager.getServerHost() + apiConfigManager.getUserPathPrefix() + userUniqueId +
                apiConfigManager.getRepositoryBasePath().substring(0, apiConfigManager.getRepositoryBasePath().length() - 1);
    }

}
