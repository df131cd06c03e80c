package com.bridato.lcc.cs;

import com.bridato.rest.RESTOperation;

  /**
   * Sends a plain GET to url through the factory's dispatcher. factory, url and callback must be
   * set before run().
   */
  class GetUrlOperation extends CSOperationFactory.CSLCCOperation {
    String url;
    Object payload;
    CSOperationFactory factory;
    
    protected GetUrlOperation (CSOperationFactory outer) {
      outer.super(null);
    }
    
    @Override
    public final RESTOperation createOperation() throws Throwable {
      // The token comes from getToken() at run time, so a later setToken affects requests not yet
      // run.
      return factory.dispatcher.get(
        false, 
        null, 
        url,
        null,
        CSOperationFactory.getContentType(),
        factory.getToken(),
        payload,
        factory.new CSRESTCallback(callback));
    }
  }
