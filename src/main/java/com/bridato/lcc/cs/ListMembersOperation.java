package com.bridato.lcc.cs;

import com.bridato.lcc.cs.shares.shareuid.Members;
import com.bridato.rest.RESTOperation;

  /**
   * Lists members of shareUid one page at a time. factory and the other fields must be assigned
   * before run(), because createOperation reads them only then.
   */
  class ListMembersOperation extends CSOperationFactory.CSLCCOperation {
    String shareUid;
    String offset;
    Object payload;
    String limit;
    CSOperationFactory factory;
    
    protected ListMembersOperation (CSOperationFactory outer) {
      outer.super(null);
    }
    
    @Override
    public final RESTOperation createOperation() throws Throwable {
      Members operation =
        new Members(factory.dispatcher,
        factory.httpUtils,
        factory.configuration.getValue("defaultServer"),
        null,
        null,
        shareUid);
      // offset and limit are already strings and go as given, so null leaves either one unset.
      return operation.listMembers(
        false,
        payload,
        factory.new CSRESTCallback(callback),
        factory.token,
        offset,
        limit,
        null,
        CSOperationFactory.getContentType());
    }
  }
