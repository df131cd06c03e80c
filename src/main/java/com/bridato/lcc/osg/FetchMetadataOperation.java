/*
 * Fetches an object's metadata as an OSG operation. createOperation builds a Metadata request for
 * uid on the default server, using the factory's current user and device values and the object
 * content type. OSGRESTCallback parses the JSON body into an OSG model object.
 */
package com.bridato.lcc.osg;

import com.bridato.lcc.osg.user.useruid.objects.ct.contenttoken.Metadata;
import com.bridato.rest.RESTOperation;

class FetchMetadataOperation extends OSGOperationFactory.OSGLCCOperation {
    Object requestArgs;
    String uid;
    OSGOperationFactory factory;

    FetchMetadataOperation(OSGOperationFactory factory) {
        factory.super();
        this.factory = factory;
    }

    @Override
    protected final RESTOperation createOperation() throws Throwable {
        return new Metadata(
            factory.dispatcher,
            factory.httpUtils,
            factory.getDefaultServer(),
            null,
            null,
            uid,
            factory.deviceUid).fetchMetadata(false, requestArgs, factory.new OSGRESTCallback(callback), factory.userUid, null, OSGOperationFactory.getObjectContentType());
    }
}
