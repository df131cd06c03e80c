/*
 * Declares the sync manager entry points. Each do-style call takes an untyped parameter map and
 * returns an IOperation handle, while one method returns a plain count. processEvent delivers a
 * named event and returns nothing. The receivers here call only processEvent, with
 * "sp/broadcast/alarm" or "sp/broadcast/sms".
 */
package com.torsavio.android.sync.rpc;

import java.util.Map;

public interface ISyncManager {
    IOperation doProvision(final Map parameters);

    IOperation doUpdateAccount(final Map parameters);

    IOperation doLinkAccounts(final Map parameters);

    /**
     * Synchronization is the only operation that also takes a progress listener.
     */
    IOperation doSynchronize(final Map parameters, final ISyncProgressListener listener);

    IOperation doResetApp(final Map parameters);

    IOperation doGetAccountSummary(final Map parameters);

    IOperation doGetAccountProperties(final Map parameters);

    IOperation doModifyEndpoints(final Map parameters);

    IOperation registerDeviceForGcm(final Map parameters);

    IOperation deviceEligibilityCheck(final Map parameters);

    int getContactsNotBackedUpCount();

    IOperation doApplySettings(final Map parameters);

    IOperation doGetLastSyncStatus(Map parameters);

    IOperation doGetTokens(final Map parameters);

    IOperation doGroupsAddContact(final Map parameters);

    IOperation doGroupsDeleteContact(final Map parameters);

    IOperation doGroupsAdd(final Map parameters);

    IOperation doGroupsDelete(final Map parameters);

    IOperation doGetGroups(final Map parameters);

    IOperation doGetAccountInfo(final Map parameters);

    IOperation sendUserEvent(final Map parameters);

    IOperation doGetCloudContacts(final Map params);

    IOperation doGetSharedContact(final Map params);

    IOperation doDownloadShareContacts(final Map params);
    
    IOperation doModifyCloudContact(Map params);

    /**
     * The receivers shown pass either an accountName entry or smsPayload and smsOriginator
     * entries, all with String values.
     */
    void processEvent(String eventName, Map<String, Object> params);
}
