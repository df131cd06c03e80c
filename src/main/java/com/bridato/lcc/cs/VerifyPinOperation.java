package com.bridato.lcc.cs;

import com.bridato.lcc.cs.invite.invitekey.pin.Verify;
import com.bridato.rest.RESTOperation;

/**
 * Checks a PIN for inviteKey. factory, pin and inviteKey must be set before run(), because they
 * are read only inside createOperation.
 */
class VerifyPinOperation extends CSOperationFactory.CSLCCOperation {
  String inviteKey;
  Object payload;
  String pin;
  CSOperationFactory factory;
  
  protected VerifyPinOperation(CSOperationFactory outer) {
    outer.super(null);
  }
  
  @Override
  public final RESTOperation createOperation() throws Throwable {
    // inviteKey is a constructor argument, while pin is passed to verify().
    Verify operation =
        new Verify(
            factory.dispatcher, 
            factory.httpUtils, 
            factory.configuration.getValue("defaultServer"),
            null, null,
            inviteKey);
    return operation.verify(
      false,
      payload,
      factory.new CSRESTCallback(callback),
      factory.token,
      pin,
      CSOperationFactory.getContentType());
  }
}
