/*
 * Declares the operations that the handler and the account authenticator run against the sync back
 * end. Most take a string-keyed parameter map and return an OperationResult whose code and extras
 * the handler inspects, and most can throw NabException. The shown callers pass null for every
 * SyncManagerImpl callbacks argument.
 */
package com.bridato.syncdrive.android.model.nab;

import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.util.Map;

public interface SyncManager {
    /**
     * resetApp gives no result, so callers learn of failure only through a NabException.
     */
    void resetApp(Map<String, Object> nabParams, SyncManagerImpl callBacks) throws NabException;

    /**
     * createAccount and updateAccount are reached through actions 3 and 4 of the handler.
     */
    OperationResult createAccount(Map<String, Object> nabParams, SyncManagerImpl callBacks) throws NabException;

    OperationResult registerDeviceForGcm(Map<String, Object> nabParams) throws NabException;

    OperationResult doGetLastSyncStatus(Map<String, Object> nabParams, SyncManagerImpl callBacks) throws NabException;

    OperationResult getCloudContacts(Map<String, Object> nabParams) throws NabException;

    OperationResult updateAccount(Map<String, Object> nabParams, SyncManagerImpl callBacks) throws NabException;

    /**
     * The handler reads this in checkForOnGoingTasks and treats a failed manager lookup as
     * ongoing.
     */
    boolean isTaskOngoing();

    boolean isSyncServiceProvisioned();

    void setmRetryContactSyncIfInitialSyncFromHHFailed(boolean mRetryContactSyncIfInitialSyncFromHH);

    OperationResult doGetAccountInfo(Map<String, Object> mNabParam) throws NabException;

    /**
     * The handler passes an IAuthInterface taken from the params map and a timeout of -1.
     */
    OperationResult getAppTokens(Map<String, Object> mNabParams, IAuthInterface mAuthCallback, int operationTimeout)
            throws NabException;

    OperationResult sendTOSAcceptanceUserEvent(Map<String, Object> nabParams) throws NabException;

    OperationResult getAccountSummary(Map<String, Object> mNabParam, SyncManagerImpl callBacks)
            throws NabException;

    void applySettings(Map<String, Object> mNabParam, SyncManagerImpl callBacks) throws NabException;

    /**
     * The handler's action 7 passes null for both the progress listener and the callbacks.
     */
    OperationResult initiateSyncNow(Map<String, Object> nabParams, ISyncProgressListener mStatusCallback,
                                    SyncManagerImpl callBacks) throws NabException;

    OperationResult doGroupsAdd(Map<String, Object> nabParams) throws NabException;

    OperationResult doGroupsAddContact(Map<String, Object> nabParams) throws NabException;

    OperationResult doGroupsDeleteContact(Map<String, Object> nabParams) throws NabException;

    OperationResult doGroupsDelete(Map<String, Object> nabParams) throws NabException;

    OperationResult doModifyCloudContact(Map<String, Object> nabParams) throws NabException;

    OperationResult doGetGroups(Map<String, Object> nabParams) throws NabException;

    void cancelOngoingSyncOp() throws NabException;

    /**
     * Declares no checked exception; the handler returns 0 when it cannot reach the manager.
     */
    int getContactNotBackedUpCount();

    OperationResult doDownloadShareContacts(Map<String, Object> nabParams) throws NabException;

    OperationResult doGetSharedContact(Map<String, Object> nabParams) throws NabException;

    OperationResult checkDeviceEligibility(Map<String, Object> nabParams) throws NabException;

    OperationResult doLinkAccounts(Map<String, Object> nabParams) throws NabException;

    OperationResult doModifyEndpoints(Map<String, Object> nabParams) throws NabException;

    OperationResult doGetAccountProperties(Map<String, Object> nabParams) throws NabException;
}
