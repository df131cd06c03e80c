package com.bridato.lcc.cs;

import com.bridato.lcc.cs.shares.shareuid.Accept;
import com.bridato.rest.RESTOperation;

  /**
   * Accepts shareUid. factory, callback and shareUid must be assigned before run(), because
   * createOperation reads them only when it builds the request.
   */
  class AcceptShareOperation extends CSOperationFactory.CSLCCOperation {
    String shareUid;
    Object payload;
    CSOperationFactory factory;
    
    protected AcceptShareOperation(CSOperationFactory outer) {
      outer.super(null);
    }
    
    @Override
    public final RESTOperation createOperation() throws Throwable {
      Accept    operation =
                new Accept(
                    factory.dispatcher, 
                    factory.httpUtils, 
                    factory.configuration.getValue("defaultServer"),
                    null, null,
                    shareUid);
      // Only the token and content type follow the callback, because the share is named through
      // the constructor.
      return operation.accept(
        false,
        payload,
        factory.new CSRESTCallback(callback),
        factory.token,
            CSOperationFactory.getContentType());
    }
  }
