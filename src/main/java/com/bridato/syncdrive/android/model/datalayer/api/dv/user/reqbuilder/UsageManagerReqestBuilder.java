/*
 * Builds the storage-usage request for a user from the config's host, prefix, user id and usage
 * suffix, with the v1.1 Accept header. Unlike the other builders here, the ApiConfigManager is
 * injected once rather than passed on each call.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;

import javax.inject.Inject;

public class UsageManagerReqestBuilder {

    private final ApiConfigManager apiConfigManager;

    private final HttpRequestDataFactory requestDataFactory;

    @Inject
    public UsageManagerReqestBuilder(ApiConfigManager apiConfigManager, HttpRequestDataFactory requestDataFactory) {
        this.apiConfigManager = apiConfigManager;
        this.requestDataFactory = requestDataFactory;
    }

    public final HttpRequestData createUsageRequest(String userUniqueId, Long availableBytesForUpload) {
        StringBuilder urlString = new StringBuilder();
        urlString.append(apiConfigManager.getServerHost());
        urlString.append(apiConfigManager.getUserPathPrefix());
        urlString.append(userUniqueId);
        urlString.append(apiConfigManager.getUsagePathSuffix());
        HttpRequestData httpData = requestDataFactory.create(urlString.toString());
        String acceptheader = apiConfigManager.getAcceptHeader();
        httpData.addElement(acceptheader, apiConfigManager.getContentTypeV111());
        // A null value leaves the pending-upload header out. Otherwise it is sent in decimal, so
        // 2048 becomes "2048".
        if (availableBytesForUpload != null) {
            httpData.addElement("x-pending-upload-bytes", String.valueOf(availableBytesForUpload));
        }
        return httpData;
    }
}
