package com.bridato.lcc.cs;

import com.bridato.lcc.cs.invite.invitekey.pin.Send;
import com.bridato.rest.RESTOperation;

/**
 * Sends a PIN for inviteKey. factory, callback and inviteKey must be assigned before run(),
 * because createOperation reads them only at that point.
 */
class SendPinOperation extends CSOperationFactory.CSLCCOperation {
  String inviteKey;
  Object payload;
  CSOperationFactory factory;
  
  protected SendPinOperation(CSOperationFactory outer) {
    outer.super(null);
  }
  
  @Override
  public final RESTOperation createOperation() throws Throwable {
    // inviteKey goes to the Send constructor, not to send().
    Send operation =
        new Send(
            factory.dispatcher, 
            factory.httpUtils, 
            factory.configuration.getValue("defaultServer"),
            null, null,
            inviteKey);
    return operation.send(
      false,
      payload,
      factory.new CSRESTCallback(callback),
      factory.token,
      null,
      CSOperationFactory.getContentType());
  }
}
