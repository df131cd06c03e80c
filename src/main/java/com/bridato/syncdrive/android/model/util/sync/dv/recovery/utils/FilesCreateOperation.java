/*
 * Uploads a batch of file records through an LCC upload operation and retries it according to the
 * recovery settings from ApiConfigManager. createFiles builds one operation bound to the caller's
 * VaultLCCCallback. executeWithRetry runs it repeatedly and reads the outcome from the callback's
 * response and throwable fields after each run. Server errors, timeouts, conflicts and one
 * specific 400 error are retried after a delay that doubles each time or follows a Retry-After
 * header, while other LCC errors are rethrown at once.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.sync.dv.DvOperationExecutor;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.java.lang.ThreadUtils;

import javax.inject.Inject;

public class FilesCreateOperation {
    public final String logTag = "Recovery" + FilesCreateOperation.class.getSimpleName();

    private final DVOperationFactory dvOperationFactory;
    private final Log log;
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationManager authenticationManager;
    private final HttpRequestHelper httpRequestHelper;
    private final AuthenticationStorage authenticationStorage;
    private final ThreadUtils threadUtils;
    private final TextUtils textUtils;

    @Inject
    FilesCreateOperation(Log log, DVOperationFactory dvOperationFactory, ApiConfigManager apiConfigManager,
                         AuthenticationManager authenticationManager, HttpRequestHelper httpRequestHelper,
                         AuthenticationStorage authenticationStorage, ThreadUtils threadUtils, TextUtils textUtils) {
        this.dvOperationFactory = dvOperationFactory;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.httpRequestHelper = httpRequestHelper;
        this.authenticationStorage = authenticationStorage;
        this.threadUtils = threadUtils;
        this.textUtils = textUtils;
    }

    /**
     * The same operation object is rerun on every attempt; any error from executeWithRetry
     * propagates to the caller, and a successful response's content is only logged.
     */
    public final void createFiles(Files files, DvOperationExecutor.VaultLCCCallback callback, String actionContext) throws Throwable {

        LCCResponse response = executeWithRetry(callback, dvOperationFactory.uploadFiles(actionContext, files, null, Boolean.toString(false),
                null, null, callback));
        if (response != null) {
            log.verboseFormat(logTag, "LCCResponse: " + response.getContent());
        }
    }

    /**
     * Returns the first non-null callback.response. Example with a delay of 500 and 3 attempts: a
     * 503 without Retry-After sleeps 500 ms, the next failure sleeps 1000 ms, and the third
     * failure rethrows callback.throwable. With maxAttempts of zero, a run that reports neither
     * response nor throwable, or an interruption, the loop ends and IllegalStateException is
     * thrown.
     */
    private LCCResponse executeWithRetry(DvOperationExecutor.VaultLCCCallback callback, LCCOperation operation)
            throws Throwable {
        int retryAfter = apiConfigManager.getRecoveryRetryDelay();
        log.info(logTag, "retryAfter = %d", retryAfter);
        int maxAttempts = apiConfigManager.getRecoveryMaxAttempts();
        log.info(logTag, "maxAttempts = %d", maxAttempts);
        for (int attemptNumber = 0; attemptNumber < maxAttempts; attemptNumber++) {
            log.info(logTag, "Attempt #%d...", attemptNumber + 1);

            if (TextUtils.isEmpty(authenticationManager.getDvUserId())) {
                throw new IllegalStateException("User not logged in");
            }

            // Credentials are re-read on each attempt, so the next attempt uses whatever the
            // authentication manager holds after the previous failure.
            dvOperationFactory.setClientId(authenticationManager.getDvUserId());
            dvOperationFactory.setAuthToken(authenticationManager.getShortLivedToken());
            String shortLivedToken = authenticationManager.getShortLivedToken();

            operation.run();

            if (callback.response!= null) {
                return callback.response;
            }

            int retryDelay = 0;

            // Neither a response nor an error: nothing to retry, so the loop ends and
            // IllegalStateException follows.
            if (callback.throwable == null) {
                break;
            } else if (callback.throwable instanceof LCCException) {
                LCCException exception = (LCCException) callback.throwable;

                log.info(logTag, "Status code = %d", exception.getStatusCode());

                if (httpRequestHelper != null){
                    httpRequestHelper.checkLccError(exception, shortLivedToken, true);
                }

                // Auth failures are retried, and a new token is requested first only when storage
                // no longer reports a logged-in user.
                if (401 == exception.getStatusCode() || 403 == exception.getStatusCode()) {

                    if (!authenticationStorage.isLoggedIn()) {
                        authenticationManager.getAuthToken();
                    }

                } else if (5 == exception.getStatusCode() / 100 || 408 == exception.getStatusCode() || 409 == exception.getStatusCode()
                        || 400 == exception.getStatusCode() && exception.getObject() != null
                        && exception.getObject() instanceof Errors
                        && ((Errors) exception.getObject()).getErrors() != null
                        && !((Errors) exception.getObject()).getErrors().isEmpty()
                        && ((Errors) exception.getObject()).getErrors().get(0) instanceof com.bridato.lcc.dv.model.Error
                        && ((com.bridato.lcc.dv.model.Error) ((Errors) exception.getObject()).getErrors().get(0)).getCode() != null
                        && 2950 == ((com.bridato.lcc.dv.model.Error) ((Errors) exception.getObject()).getErrors().get(0)).getCode().intValue()) {
                    // Reached for any 5xx, 408, 409, or a 400 whose first Errors entry has code
                    // 2950. A Retry-After header overrides the default delay for this attempt
                    // only, in seconds, and an unparseable value leaves retryDelay at 0, so the
                    // doubled default is used.
                    for (KeyValuePair responseHeader : exception.getHeaders()) {
                        if ("Retry-After".equalsIgnoreCase(responseHeader.getKey())) {
                            final String retryAfterInHeader = responseHeader.getValue();
                            log.info(logTag, "Retry-After = %s", retryAfterInHeader);
                            try {
                                retryDelay = Integer.parseInt(retryAfterInHeader);
                            } catch (NumberFormatException e) {
                                // Do nothing (will use default retry delay retryAfter)
                            }
                        }
                    }
                } else {
                    log.warn(logTag, "Not retrying request (Not a 5xx or 408 or 400/2950 response)");
                    // Any other LCC status, such as 404, fails immediately without a retry.
                    throw callback.throwable;
                }
            } else {
                // Non-LCC errors are retried like transient ones, except InterruptedException,
                // which ends the loop.
                log.verboseWithThrowable(logTag, "Got a non LCC exception", callback.throwable);

                if (callback.throwable instanceof InterruptedException) {
                    log.warn(logTag, "InterruptedException received, stopping");
                    break;
                }
            }


            // On the last attempt the stored error is rethrown instead of sleeping.
            if (attemptNumber == maxAttempts - 1) {
                log.warn(logTag, "Not retrying request (Reached max number of attempts)");
                throw callback.throwable;
            } else {
                try {
                    if (retryDelay != 0) {
                        log.info(logTag, "Retrying in %d seconds...", retryDelay);
                        threadUtils.sleep(retryDelay * 1000);
                    } else {
                        log.info(logTag, "Retrying in %d milliseconds...", retryAfter);
                        threadUtils.sleep(retryAfter);
                    }
                    // The default delay doubles after every retry, even one whose wait came from
                    // Retry-After, e.g. 500, 1000, 2000 ms.
                    retryAfter *= 2;
                } catch (InterruptedException e) {
                    log.warn(logTag, "InterruptedException received, stopping");
                    break;
                }
            }

        }
        throw new IllegalStateException();
    }

}
