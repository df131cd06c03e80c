/*
 * Runs numbered sync-manager operations in a task and reports each outcome to one of two
 * listeners, a NabCallback or a NabResultHandler, chosen by isTypeNewCallback. makeServiceCall
 * starts a task whose doInBackground maps the action number to a SyncManager call, creating the
 * client helper on first use. A thrown NabException is reported as a failure right there and marks
 * the task failed. onPostExecute then turns the OperationResult into a success or a failure, with
 * actions 1, 9 and 12 handled specially. The direct queries and unBindService share the same
 * lazily created helper.
 */
package com.bridato.syncdrive.android.model.nab;

import android.annotation.SuppressLint;
import android.content.Context;

import com.torsavio.android.sync.rpc.OperationResult;
import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.utils.NabContactsUtil;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.HashMap;
import java.util.Map;

@AutoFactory
@SuppressLint("UseSparseArrays")
public class NabSyncServiceHandler {

    private static final String TAG = NabSyncServiceHandler.class.getSimpleName();

    private final Context context;
    private final LooperUtils looperUtils;

    /**
     * Created lazily by initSyncManagerClientHelperInstance from the factory and the stored
     * context, then reused by every later call on this handler.
     */
    SyncManagerClientHelper syncManagerClientHelper;


    private final Log log;
    private final NabResultHandler resultHandler;
    private final SyncManagerClientHelperFactory syncManagerClientHelperFactory;
    /**
     * mcallback and isTypeNewCallback are set only by the callback constructors; the
     * result-handler constructor leaves mcallback null and the flag false.
     */
    private NabCallback mcallback;
    private boolean isTypeNewCallback;
    private NabContactsUtil nabContactsUtil;

    /**
     * Only this constructor stores a NabResultHandler and a NabContactsUtil; every other
     * constructor delegates here with both null.
     */
    public NabSyncServiceHandler(@Provided Context context,
                                 @Provided Log log,
                                 @Provided LooperUtils looperUtils,
                                 @Provided SyncManagerClientHelperFactory syncManagerClientHelperFactory,
                                 @Provided NabContactsUtil mNabContactsUtil,
                                 NabResultHandler nabResultHandler) {
        this.context = context;
        this.log = log;
        resultHandler = nabResultHandler;
        nabContactsUtil = mNabContactsUtil;
        this.looperUtils = looperUtils;
        this.syncManagerClientHelperFactory = syncManagerClientHelperFactory;
    }

    public NabSyncServiceHandler(@Provided Context context, @Provided Log log,
                                 @Provided LooperUtils looperUtils, @Provided SyncManagerClientHelperFactory factory,
                                 NabCallback callback, boolean isTypeNewCallback) {
        // Resolves to the result-handler constructor because a boolean cannot be null.
        this(context, log, looperUtils, factory, null, null);
        mcallback = callback;
        this.isTypeNewCallback = isTypeNewCallback;
    }

    public NabSyncServiceHandler(@Provided Context context, @Provided Log log,
                                 @Provided LooperUtils looperUtils, @Provided SyncManagerClientHelperFactory factory,
                                 NabCallback mcallbacks) {
        this(context, log, looperUtils, factory, mcallbacks, true);
    }

    public NabSyncServiceHandler(@Provided Log log, @Provided LooperUtils looperUtils,
                                 @Provided SyncManagerClientHelperFactory factory) {
        // No context is given, so the helper is later built from a null context.
        this(null, log, looperUtils, factory, null, null);
    }

    /**
     * Each call starts a new task. A null params becomes an empty HashMap, while a non-null map is
     * used as is, so action 12 clears and refills the caller's own map.
     */
    public void makeServiceCall(int nabAction, Map<String, Object> params) {
        new wsgServiceAsyncTask(log, looperUtils, nabAction, params).execute();
    }

    /**
     * Prefers the NabCallback whenever one is set, whatever isTypeNewCallback says; otherwise the
     * result handler gets the success.
     */
    public void setCallBack(int nabAction, Map<String, Object> params) {
        if (mcallback != null) {
            mcallback.onNabCallSuccess(nabAction, params);
        } else {
            resultHandler.onNabCallSuccess(nabAction, params);
        }
    }

    public void unBindService() {
        // Creates the helper first if none exists, so calling this before any other use creates a
        // helper only to unbind it.
        initSyncManagerClientHelperInstance();
        if (syncManagerClientHelper != null) {
            syncManagerClientHelper.unbindSyncManager();
        }
    }

    void initSyncManagerClientHelperInstance() {
        if (syncManagerClientHelper == null) {
            syncManagerClientHelper = syncManagerClientHelperFactory.create(context);
        }
    }

    public boolean checkForOnGoingTasks() {
        initSyncManagerClientHelperInstance();
        try {
            if (syncManagerClientHelper != null) {
                return syncManagerClientHelper.getSyncManager().isTaskOngoing();
            }
        } catch (NabException e) {
            e.printStackTrace();
        }
        // True is returned when the helper is missing or the query throws, so an unknown state
        // reads as a task in progress.
        return true;
    }

    public int getContactsNotBackedUpCount() {
        initSyncManagerClientHelperInstance();
        try {
            if (syncManagerClientHelper != null) {
                return syncManagerClientHelper.getSyncManager().getContactNotBackedUpCount();
            }
        } catch (NabException e) {
            e.printStackTrace();
        }
        // Zero is returned when the helper is missing or the query throws.
        return 0;
    }

    /**
     * Each instance carries one action and its params; doInBackground and onPostExecute
     * communicate through the params map and the failed flag.
     */
    public class wsgServiceAsyncTask extends AsyncTask<String, Void, OperationResult> {

        private int nabAction;
        private Map<String, Object> params;
        /**
         * Set when doInBackground catches a NabException; onPostExecute reads it to avoid
         * reporting a second failure and, for action 9, to withhold success.
         */
        private boolean failed;

        public wsgServiceAsyncTask(Log log, LooperUtils looperUtils, int nabaction, Map<String, Object> p) {
            super(log, looperUtils);
            this.nabAction = nabaction;
            this.params = p;
            if (this.params == null) {
                this.params = new HashMap<>();
            }
        }

        @Override
        protected OperationResult doInBackground(String... param) {
            OperationResult operationResult = null;
            // Helper creation happens here, when the task's work runs, not when the task is
            // constructed.
            initSyncManagerClientHelperInstance();
            try {
                // Actions missing from this switch, for example 1, 5 or 8, do nothing here and
                // leave the result null.
                switch (nabAction) {
                    case 2:
                        // Actions 2, 3 and 4 pass a null callbacks argument; action 7 also passes
                        // a null progress listener.
                        operationResult = syncManagerClientHelper.getSyncManager().getAccountSummary(params, null);
                        break;
                    case 3:
                        operationResult = syncManagerClientHelper.getSyncManager().createAccount(params, null);
                        break;
                    case 4:
                        operationResult = syncManagerClientHelper.getSyncManager().updateAccount(params, null);
                        break;
                    case 6:
                        // Action 6 expects an IAuthInterface under the 'Handler' key; the timeout
                        // argument is fixed at -1.
                        IAuthInterface mCallback = (IAuthInterface) params.get("Handler");
                        operationResult = syncManagerClientHelper.getSyncManager().getAppTokens(params, mCallback,
                                -1);
                        break;
                    case 7:
                        operationResult = syncManagerClientHelper.getSyncManager().initiateSyncNow(params, null, null);
                        break;
                    case 9:
                        // resetApp returns nothing, so action 9 always ends with a null result and
                        // is judged only by the failed flag.
                        syncManagerClientHelper.getSyncManager().resetApp(params, null);
                        break;
                    case 10:
                        operationResult = syncManagerClientHelper.getSyncManager().registerDeviceForGcm(params);
                        break;
                    case 12:
                        // Action 12 never touches the sync manager: it replaces all params with
                        // one entry, 'noOfContacts', holding the local contact count, and leaves
                        // the result null.
                        int contactCount = nabContactsUtil.getContactCount();
                        params.clear();
                        params.put("noOfContacts", contactCount);
                        break;
                    case 13:
                        operationResult = syncManagerClientHelper.getSyncManager().getCloudContacts(params);
                        break;
                    case 14:
                        operationResult = syncManagerClientHelper.getSyncManager().doGroupsAdd(params);
                        break;
                    case 15:
                        operationResult = syncManagerClientHelper.getSyncManager().doGroupsAddContact(params);
                        break;
                    case 16:
                        operationResult = syncManagerClientHelper.getSyncManager().doGroupsDeleteContact(params);
                        break;
                    case 17:
                        operationResult = syncManagerClientHelper.getSyncManager().doGroupsDelete(params);
                        break;
                    case 18:
                        operationResult = syncManagerClientHelper.getSyncManager().doModifyCloudContact(params);
                        break;
                    case 19:
                        operationResult = syncManagerClientHelper.getSyncManager().doGetGroups(params);
                        break;
                    case 20:
                        operationResult = syncManagerClientHelper.getSyncManager().doDownloadShareContacts(params);
                        break;
                    case 21:
                        operationResult = syncManagerClientHelper.getSyncManager().doGetSharedContact(params);
                        break;
                    case 22:
                        operationResult =
                                syncManagerClientHelper.getSyncManager().sendTOSAcceptanceUserEvent(params);
                        break;
                    case 23:
                        operationResult =
                                syncManagerClientHelper.getSyncManager().checkDeviceEligibility(params);
                        break;
                    case 24:
                        operationResult = syncManagerClientHelper.getSyncManager().doGetAccountInfo(params);
                        break;
                    case 25:
                        operationResult = syncManagerClientHelper.getSyncManager().doLinkAccounts(params);
                        break;
                    case 26:
                        operationResult = syncManagerClientHelper.getSyncManager().doGetAccountProperties(params);
                        break;
                    case 27:
                        operationResult = syncManagerClientHelper.getSyncManager().doModifyEndpoints(params);
                        break;
                }

            } catch (NabException e) {
                // The failure is reported from here, inside doInBackground. Which listener gets it
                // depends on isTypeNewCallback, and a null listener means the failure goes
                // unreported.
                log.verboseFormat(TAG, e.toString());
                failed = true;
                if (isTypeNewCallback) {
                    if (mcallback != null) {
                        mcallback.onNabCallFail(e);
                    }
                } else {
                    if (resultHandler != null) {
                        resultHandler.onNabCallFail(e);
                    }
                }
            }

            // Null after a failure, for actions 9 and 12, and for action numbers not in the
            // switch.
            return operationResult;

        }

        @Override
        protected void onPostExecute(OperationResult result) {
            try {
                switch (nabAction) {
                    // Actions 1 and 12 report success whatever the result, even after a failure
                    // was reported; 9 reports success unless a failure was reported; 1 sends null params.
                    case 1:
                        setCallBack(nabAction, null);
                        break;
                    case 12:
                        // Delivers the params filled in doInBackground, so the listener reads
                        // 'noOfContacts' from them.
                        setCallBack(nabAction, params);
                        break;
                    case 9:
                        if (!failed) {
                            setCallBack(nabAction, params);
                        }
                        break;
                    default:
                        // Both listener kinds follow the same branching. Example: action 2
                        // returning code 0 passes its extras to onNabCallSuccess(2, extras), and
                        // code 5 gives onNabCallFail(new NabException(5)). A null result with
                        // failed false gives a 'No result' failure, and with failed true nothing
                        // more is sent.
                        if (isTypeNewCallback) {
                            if (mcallback != null && result != null) {
                                log.verboseFormat(TAG, "Operation Result Code %d",
                                        result.getCode());
                                log.verboseFormat(TAG, "OperationResult : %s",
                                        result.getExtras());
                                // Only code 0 counts as success; a nonzero code is a failure,
                                // and so is a null result unless a failure was already reported.
                                if (result.getCode() == 0) {
                                    mcallback
                                            .onNabCallSuccess(nabAction, result.getExtras());
                                } else {
                                    mcallback.onNabCallFail(new NabException(result.getCode()));
                                }
                            } else if (mcallback != null && !failed) {
                                mcallback.onNabCallFail(new NabException("No result"));
                            }
                        } else {
                            // In this branch a NabCallback is never consulted, even if one was
                            // given.
                            if (resultHandler != null && result != null) {
                                log.verboseFormat(TAG, "Operation Result Code %d",
                                        result.getCode());
                                log.verboseFormat(TAG, "OperationResult : %s",
                                        result.getExtras());
                                if (result.getCode() == 0) {
                                    resultHandler.onNabCallSuccess(nabAction, result.getExtras());
                                } else {
                                    resultHandler.onNabCallFail(new NabException(result.getCode()));
                                }
                            } else if (resultHandler != null && !failed) {
                                resultHandler.onNabCallFail(new NabException("No result"));
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                // Any exception thrown by a listener or by the result accessors is logged and not
                // rethrown.
                log.error(TAG, e.toString());
            }
        }

    }

}
