package com.bridato.lcc.cs;

import com.bridato.rest.RESTOperation;

/**
 * Lists shares for one tenant, organisation and admin. All fields, factory included, must be
 * assigned before run(), because they are read only in createOperation.
 */
class GetAdminSharesOperation extends CSOperationFactory.CSLCCOperation {
  String tenantId;
  String orgId;
  String adminUid;
  Object payload;
  String startDate;
  String endDate;
  String status;
  String type;
  String cursor;
  String limit;
  String sortBy;
  String sortOrder;
  CSOperationFactory factory;
  
  protected GetAdminSharesOperation (CSOperationFactory outer) {
    outer.super(null);
  }
  
  @Override
  public final RESTOperation createOperation() throws Throwable {
      // tenantId, orgId and adminUid fill the constructor. The eight filter and paging strings
      // follow by position, so a swap among them would not fail to compile.
      return new com.bridato.lcc.cs.enterprise.tenant.tenantid
          .org.orgid.admin.adminuid.Shares(
        factory.dispatcher,
        factory.httpUtils,
        factory.configuration.getValue("defaultServer"),
        null,
        null,
        tenantId,
        orgId,
        adminUid)
      .getShares(
        false,
        payload,
        factory.new CSRESTCallback(callback),
        factory.token,
        startDate,
        endDate,
        status,
        type,
        cursor,
        limit,
        sortBy,
        sortOrder,
        null,
        CSOperationFactory.getContentType());
  }
}
