package com.bridato.lcc.cs;

import com.bridato.lcc.cs.invite.invitekey.Share;
import com.bridato.rest.RESTOperation;

/**
 * Gets the share an invite key points to. factory, callback and inviteKey must be set before
 * run(), since they are read only then.
 */
class GetInviteShareOperation extends CSOperationFactory.CSLCCOperation {
  String inviteKey;
  Object payload;
  CSOperationFactory factory;
  
  protected GetInviteShareOperation(CSOperationFactory outer) {
    outer.super(null);
  }
  
  @Override
  public final RESTOperation createOperation() throws Throwable {
    Share operation =
        new Share(
            factory.dispatcher, 
            factory.httpUtils, 
            factory.configuration.getValue("defaultServer"),
            null, null,
            inviteKey);
    // payload and the current token are forwarded with the request.
    return operation.getShare(
      false,
      payload,
      factory.new CSRESTCallback(callback),
      factory.token,
      null,
      CSOperationFactory.getContentType());
  }
}
