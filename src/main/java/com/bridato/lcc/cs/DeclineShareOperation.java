package com.bridato.lcc.cs;

import com.bridato.lcc.cs.shares.shareuid.Decline;
import com.bridato.rest.RESTOperation;

  /**
   * Declines shareUid. factory, callback and shareUid must be assigned before run(), because
   * createOperation reads them only when it builds the request.
   */
  class DeclineShareOperation extends CSOperationFactory.CSLCCOperation {
    String shareUid;
    Object payload;
    CSOperationFactory factory;
    
    protected DeclineShareOperation(CSOperationFactory outer) {
      outer.super(null);
    }
    
    @Override
    public final RESTOperation createOperation() throws Throwable {
      Decline    operation =
                new Decline(
                    factory.dispatcher, 
                    factory.httpUtils, 
                    factory.configuration.getValue("defaultServer"),
                    null, null,
                    shareUid);
      // Only the token and content type follow the callback, because the share is named through
      // the constructor.
      return operation.decline(
        false,
        payload,
        factory.new CSRESTCallback(callback),
        factory.token,
            CSOperationFactory.getContentType());
    }
  }
