package com.bridato.lcc.cs;

import com.bridato.lcc.cs.auth.Resource;
import com.bridato.rest.RESTOperation;

/**
 * Fields are assigned after construction. factory, callback and resourceUid must be set before
 * run(), because createOperation reads them only then.
 */
class GetResourceOperation extends CSOperationFactory.CSLCCOperation {
  Object payload;
  String resourceUid;
  CSOperationFactory factory;
  
  protected GetResourceOperation(CSOperationFactory outer) {
    outer.super(null);
  }
  
  @Override
  public final RESTOperation createOperation() throws Throwable {
    Resource operation = 
      new Resource(
      factory.dispatcher, 
      factory.httpUtils, 
      factory.configuration.getValue("defaultServer"), 
      null, 
      null);
    // payload is forwarded here as given.
    return operation.getResource(
      false, 
      payload, 
      factory.new CSRESTCallback(callback), 
      factory.token, 
      resourceUid, 
      CSOperationFactory.getContentType());
  }
}
