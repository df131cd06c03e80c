/*
 * Runs one ShareRequestParams through ShareManager and reports to a ShareResultHandler.
 * onPreExecute signals the start, and doInBackground casts the arguments and calls executeRequest,
 * which dispatches on requestType to the matching ShareManager call. onPostExecute then passes the
 * result to handleResult. The handler learns of success only through handleResult and of a
 * ModelException from inside executeRequest; a request that fails without an exception gets no
 * callback after the start.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

public class ShareRequestTask extends AsyncTask
        implements Constants {
    private final SelectionHandler selectionHandler;
    private final ShareManager shareManager;
    private final ShareResultHandler resultHandler;

    public ShareRequestTask(Log log, LooperUtils looperUtils, SelectionHandler selectionHandler, ShareManager shareManager,
            ShareResultHandler resultHandler) {
        super(log, looperUtils);
        this.selectionHandler = selectionHandler;
        this.shareManager = shareManager;
        this.resultHandler = resultHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The handler hears of the start before any background work begins.
        resultHandler.onShareRequestStarted();
    }

    /**
     * Only params[0] is used, and null or empty args give a result with null params and success
     * false. Request types without a branch here, such as GET_SHARES, also return success false.
     */
    private ShareRequestResult executeRequest(ShareRequestParams... params) {
        ShareRequestResult result = new ShareRequestResult();
        ShareRequestParams p = null;
        if ((params != null) && (params.length > 0)) {
            p = params[0];
            result.params = p;
        }
        if (p != null) {
            try {
                if (ShareRequestParams.RequestType.CREATE_SHARE == p.requestType) {
                    // The selection is read at execution time and replaces any items that were
                    // given to the factory.
                    if (p.useSelection)
                        p.items = selectionHandler.getItems();
                    result.success = shareManager.createShare(p.message, p.objects, p.items);
                } else if (ShareRequestParams.RequestType.DELETE_SHARE == p.requestType) {
                    result.success = shareManager.deleteShare(p.uid);
                } else if (ShareRequestParams.RequestType.LEAVE_SHARE == p.requestType) {
                    result.success = shareManager.leaveShare(p.uid);
                } else if (ShareRequestParams.RequestType.ADD_RESOURCES == p.requestType) {
                    if (p.useSelection)
                        p.items = selectionHandler.getItems();
                    result.success = shareManager.addResourcesToShare(p.uid, p.items);
                } else if (ShareRequestParams.RequestType.REMOVE_RESOURCES == p.requestType) {
                    result.success = shareManager.removeResourcesFromShare(p.uid, p.resourceUids);
                } else if (ShareRequestParams.RequestType.GET_SHARE == p.requestType) {
                    result.share = shareManager.getShare(p.uid);
                    // GET_SHARE counts as a success only when a share comes back, so a null share
                    // leaves success false.
                    if (result.share != null) {
                        result.success = true;
                    }
                }
                else if (ShareRequestParams.RequestType.ADD_MEMBERS == p.requestType) {
                    result.success = shareManager.addMembersToShare(p.uid, p.objects);
                }
                else if (ShareRequestParams.RequestType.VIEW_SHARE == p.requestType) {
                    result.success = shareManager.setShareViewed(p.uid, p.viewed);
                }
                else if (ShareRequestParams.RequestType.REMOVE_MEMBERS == p.requestType) {
                    result.success = shareManager.removeMembersFromShare(p.uid, p.memberUids);
                }
                else if (ShareRequestParams.RequestType.RESEND_NOTIFICATION == p.requestType) {
                    result.success = shareManager.sendNotification(p.uid, p.memberUids, p.message);
                }
                else if (ShareRequestParams.RequestType.CREATE_PUBLIC_SHARE == p.requestType) {
                    if (p.useSelection)
                        p.items = selectionHandler.getItems();
                    // As with GET_SHARE, a null public share leaves success false.
                    result.share = shareManager.createPublicShare(p.items);
                    if (result.share != null) {
                        result.success = true;
                    }
                }
            } catch (ModelException e) {
                // The error is reported here and success stays false, so handleResult does not
                // also send a success callback.
                resultHandler.onShareRequestError(e);
            }
        }
        return result;
    }

    protected void handleResult(ShareRequestResult result) {
        super.onPostExecute(result);
        // Only successes are forwarded; a failure was either reported as an error in
        // executeRequest or not reported at all.
        if (result.success) {
            resultHandler.onShareRequestSuccess(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] args) {
        // Copies the raw Object[] into a ShareRequestParams[]; an element of any other type throws
        // ArrayStoreException.
        return executeRequest(java.util.Arrays.copyOf(args, args.length, ShareRequestParams[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((ShareRequestResult) result);
    }
}
