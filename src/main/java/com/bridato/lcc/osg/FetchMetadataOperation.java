package com.bridato.lcc.osg;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.osg.user.useruid.objects.ct.contenttoken.Metadata;
import com.bridato.rest.RESTOperation;

/**
 * The factory sets these fields before run(). A new Metadata request is built on each run with the
 * current userUid and deviceUid.
 */
class FetchMetadataOperation extends OSGOperationFactory.OSGLCCOperation {
    LCCCallback callback;
    Object requestArgs;
    String uid;
    OSGOperationFactory factory_;

    FetchMetadataOperation(OSGOperationFactory factory) {
        // The qualified super call binds the inner OSGLCCOperation to this factory instance.
        factory.super();
        factory_ = factory;
    }

    @Override
    protected final RESTOperation createOperation() throws Throwable {
        return new Metadata(
            factory_.dispatcher,
            factory_.httpUtils,
            factory_.getDefaultServer(),
            null,
            null,
            uid,
            factory_.deviceUid).fetchMetadata(false, requestArgs, factory_.new OSGRESTCallback(callback), factory_.userUid, null, OSGOperationFactory.getObjectContentType());
    }
}
