package com.bridato.lcc.cs;

import com.bridato.lcc.cs.shares.shareuid.Visibility;
import com.bridato.rest.RESTOperation;

/**
 * Changes a share's visibility. factory, shareUid and callback must be set before run(), since
 * createOperation uses them only then.
 */
class UpdateVisibilityOperation extends CSOperationFactory.CSLCCOperation {
  String shareUid;
  String visibility;
  Object payload;
  CSOperationFactory factory;
  
  protected UpdateVisibilityOperation(CSOperationFactory outer) {
    outer.super(null);
  }
  
  @Override
  public final RESTOperation createOperation() throws Throwable {
    Visibility operation = 
      new Visibility(
      factory.dispatcher, 
      factory.httpUtils,
      factory.configuration.getValue("defaultServer"),
      null, 
      null, 
      shareUid);
    // visibility is a plain string passed unchanged.
    return operation.updateVisibility(
      false, 
      payload, 
      factory.new CSRESTCallback(callback), 
      factory.token, 
      visibility, 
      CSOperationFactory.getContentType());
  }
}
