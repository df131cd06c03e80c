/*
 * Drops one message from the server. createOperation wraps the single id in a one-element array
 * for the Purge service and passes the raw response on through the factory's MMRESTCallback. As
 * with the single-message fetch, context, id, factory and callback are read only when run() calls
 * createOperation.
 */
package com.bridato.lcc.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.mm.user.useruid.messages.Purge;
import com.bridato.rest.RESTOperation;

class PurgeMessagesOperation extends MMOperationFactory.MMLCCOperation {
  Object context;
  String id;
  MMOperationFactory factory;

  protected PurgeMessagesOperation(MMOperationFactory factory) {
    factory.super((LCCCallback) null);
  }

  @Override
  public final RESTOperation createOperation() throws Throwable {
    Purge service = new Purge(this.factory.dispatcher, this.factory.httpUtils, this.factory.getDefaultServer(), null,
        null, this.factory.userUid);

    return service.purge(false, this.context, this.factory.new MMRESTCallback(this.callback), this.factory.authToken,
        new String[] {this.id}, MMOperationFactory.getMediaType());
  }
}
