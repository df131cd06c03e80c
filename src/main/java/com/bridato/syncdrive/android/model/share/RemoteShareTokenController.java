/*
 * Fetches share-scoped auth tokens from the CS backend for the signed-in user. Each public method
 * builds an LCC operation from the injected CSOperationFactory, together with a fresh
 * CsOperationResult that collects the response or error, and hands both to doRequest. doRequest
 * sets the user id and a short-lived user token on the factory, runs the operation, and then
 * either returns or throws a ModelException mapped from the error. After a return, the caller
 * reads the ShareAuth payload and returns its share token.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.cs.model.Errors;
import com.bridato.lcc.cs.model.ShareAuth;
import com.bridato.rest.RESTException;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.cs.CsOperationResult;
import com.bridato.syncdrive.android.model.cs.ShareErrorCode;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared, and every call sets the user id and token on the same injected factory
 * before running its operation.
 */
@Singleton
public class RemoteShareTokenController {
    private final Log log;
    private final AuthenticationManager authenticationManager;
    private final HttpRequestHelper httpRequestHelper;
    private final CSOperationFactory csOperationFactory;

    @Inject
    public RemoteShareTokenController(Log log, AuthenticationManager authenticationManager,
            HttpRequestHelper httpRequestHelper, CSOperationFactory csOperationFactory) {
        this.log = log;
        this.authenticationManager = authenticationManager;
        this.httpRequestHelper = httpRequestHelper;
        this.csOperationFactory = csOperationFactory;
    }

    /**
     * Gets shared access auth token.
     *
     * @param uid the uid of the share
     * @return the share token, or null if the response has none
     */
    public final String getAuthTokenOfShare(String uid, String guid, String manageUuid, String email)
            throws ModelException {
        this.log.verboseFormat("RemoteShareTokenController", "> getAuthTokenOfShare()");
        // cResult is filled only when doRequest runs op, so it must not be read before that call.
        CsOperationResult cResult = new CsOperationResult();
        LCCOperation op = csOperationFactory.authenticate(uid, null, null, null, null, cResult);
        // doRequest either returns true or throws, so the logged flag is always true when this
        // line is reached.
        boolean shouldContinue = doRequest(csOperationFactory, cResult, op);

        this.log.verboseFormat("RemoteShareTokenController", "< getAuthTokenOfShare() isSuccess: %b ",
                shouldContinue);

        String token = null;
        // The cast assumes the response data is a ShareAuth and would throw ClassCastException
        // otherwise.
        if (cResult.getResponse() != null) {
            ShareAuth shareAuth = (ShareAuth) cResult.getResponse().getData();
            token = shareAuth.getShareToken();
        }
        return token;
    }

    /**
     * Refreshes the share token for the share passed in shareUid.
     *
     * @param shareUid the uid of the shares for which we need to refresh the token.
     * @return the refreshed share token, or null if the response has none
     */
    public final String refreshShareTokenOfShare(String shareUid) throws ModelException {
        this.log.verboseFormat("RemoteShareTokenController", "> refreshShareTokenOfShare()");
        CsOperationResult cResult = new CsOperationResult();
        // Follows the same flow as getAuthTokenOfShare, but with a refresh operation built for the
        // given share uid.
        LCCOperation op = csOperationFactory.refreshAuth(shareUid, null, cResult);
        boolean shouldContinue = doRequest(csOperationFactory, cResult, op);

        this.log.verboseFormat("RemoteShareTokenController", "< refreshShareTokenOfShare() isSuccess: %b ",
                shouldContinue);

        String token = null;
        if (cResult.getResponse() != null) {
            ShareAuth shareAuth = (ShareAuth) cResult.getResponse().getData();
            token = shareAuth.getShareToken();
        }
        return token;
    }

    /**
     * Never returns false: a response gives true, and every other outcome ends in a thrown
     * ModelException.
     */
    private boolean doRequest(CSOperationFactory factory, CsOperationResult cResult, LCCOperation op)
            throws ModelException {
        ModelException e;
        factory.setUserUid(this.authenticationManager.getDvUserId());
        // Called before getShortLivedToken so that any token renewal happens before the token is
        // read and sent.
        this.authenticationManager.getAuthTokenIfNeeded();
        String token = this.authenticationManager.getShortLivedToken();
        factory.setToken(token);
        op.run();
        if (cResult.hasResponse()) {
            return true;
        }
        Throwable throwable = cResult.getError();
        // A result with no response and no error is reported as a generic I/O failure.
        if (throwable == null) {
            throw new ModelException("err_io");
        } else if (throwable instanceof LCCException) {
            LCCException exception = (LCCException) throwable;
            // The helper gets the failing token along with the error, but the thrown
            // ModelException carries only the LCC status code.
            if (this.httpRequestHelper != null) {
                this.httpRequestHelper.checkLccError(exception, token, true);
            }
            throw new ModelException(exception.getStatusCode());
        } else if (throwable instanceof RESTException) {
            // Every server error is appended to the log text, but the last one sets the code and
            // message: errors (404, "a") followed by (500, "b") yield errorCode 500 and message
            // "b". Without an Errors payload, the code stays -1 and the message stays empty.
            String error = "";
            String errorMessage = "";
            int errorCode = -1;
            RESTException exception2 = (RESTException) throwable;
            LCCObject obj = exception2.getObject();
            if (obj instanceof Errors) {
                for (com.bridato.lcc.cs.model.Error err : (java.util.List<com.bridato.lcc.cs.model.Error>) ((Errors) obj).getErrors()) {
                    error = error + String.format("\nError code: %d, Error message: %s", new Object[]{Integer.valueOf(err.getCode()), err.getMessage()});
                    errorCode = err.getCode();
                    errorMessage = err.getMessage();
                }
            }
            exception2.printStackTrace();
            this.log.warn("RemoteShareTokenController", "< doRequest(): RESTException: %d %s\n%s", new Object[]{Integer.valueOf(exception2.getStatusCode()), exception2.getMessage(), error});
            // A not-found code maps to the fixed key err_share_not_found; any other code is passed
            // on as its decimal string, so 500 becomes "500".
            if (ShareErrorCode.isResourceNotFoundError(errorCode)) {
                e = new ModelException("err_share_not_found", errorMessage, exception2);
            } else {
                e = new ModelException(String.valueOf(errorCode), errorMessage, exception2);
            }
            throw e;
        } else if (throwable instanceof Exception) {
            Exception exception3 = (Exception) throwable;
            this.log.warn("RemoteShareTokenController", "< doRequest(): Exception: %s", exception3.getMessage());
            exception3.printStackTrace();
            throw new ModelException("err_io", exception3.getMessage(), exception3);
        } else {
            throw new ModelException("err_io");
        }
    }

}
