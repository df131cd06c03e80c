/*
 * Declares a content service with a lifecycle (initialize, shutdown, cancelAll) and two calls: a
 * query that yields a ContentQueryResponse, and a create call that takes an OkHttp-based request
 * and can throw IOException as well as ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequestOkHttp;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentRequest;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentResponse;

import java.io.IOException;

public interface ContentManager {
    void initialize();

    void shutdown();

    void cancelAll();

    ContentQueryResponse queryContent(final ContentRequest pRequest) throws ModelException;

    ContentResponse createContent(final ContentCreateRequestOkHttp pRequest) throws ModelException, IOException;
}
