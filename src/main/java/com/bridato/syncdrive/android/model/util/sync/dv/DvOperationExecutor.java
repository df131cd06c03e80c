/*
 * Runs a DV library operation synchronously with credential refresh and retries. For each attempt
 * it loads the current user id and short-lived token into the shared DVOperationFactory, runs the
 * operation, then reads the outcome from the VaultLCCCallback fields. A response is returned at
 * once. Errors on 5xx, 408 and 400 with first error code 2950, and non-LCC errors other than
 * InterruptedException, are retried after a delay that doubles each time. Other LCC errors, and
 * the error on the last attempt, are rethrown. Interruption, or an attempt that sets neither
 * field, ends in IllegalStateException.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DvOperationExecutor {

    private final ApiConfigManager apiConfigManager;
    private final Log log;
    private final AuthenticationManager authenticationManager;
    private final HttpRequestHelper httpRequestHelper;
    private final DVOperationFactory operationFactory;
    private final com.minonia.mockable.java.lang.ThreadUtils threadUtils;
    private final AuthenticationStorage authenticationStorage;
    private final TextUtils textUtils;

    @Inject
    public DvOperationExecutor(ApiConfigManager apiConfigManager, Log log,
            AuthenticationManager authenticationManager, HttpRequestHelper httpRequestHelper,
            DVOperationFactory operationFactory,
            com.minonia.mockable.java.lang.ThreadUtils threadUtils,
            AuthenticationStorage authenticationStorage, TextUtils textUtils) {
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.authenticationManager = authenticationManager;
        this.httpRequestHelper = httpRequestHelper;
        this.operationFactory = operationFactory;
        this.threadUtils = threadUtils;
        this.authenticationStorage = authenticationStorage;
        this.textUtils = textUtils;
    }

    /**
     * Lets the credential step throw any Throwable, which execute passes straight to its caller.
     */
    private interface CredentialsUpdater {
        void update() throws Throwable;
    }

    private CredentialsUpdater credentialsUpdater = new CredentialsUpdater() {
        @Override
        public final void update() throws Throwable {
            // Fails the whole execute before any request when no DV user id is stored.
            if (TextUtils.isEmpty(authenticationManager.getDvUserId())) {
                throw new IllegalStateException("User not logged in");
            }
            operationFactory.setClientId(authenticationManager.getDvUserId());
            operationFactory.setAuthToken(authenticationManager.getShortLivedToken());
        }
    };

    public final LCCResponse execute(VaultLCCCallback callback, LCCOperation operation)
            throws Throwable {
        // Base delay in milliseconds, doubled after every retry. It is used only when no
        // Retry-After value applies.
        int retryDelaysMs = apiConfigManager.getRetryAfterMs();
        log.info("DvOperationExecutor", "retryAfter = %d", retryDelaysMs);

        final int maxAttempts = apiConfigManager.getMaxAttempts();
        log.info("DvOperationExecutor", "maxAttempts = %d", maxAttempts);
        // If maxAttempts is 0 or less the loop never runs and the method throws
        // IllegalStateException.
        for (int attempt = 0; attempt < maxAttempts; ++attempt) {
            log.info("DvOperationExecutor", "Attempt #%d...", attempt + 1);

            if (credentialsUpdater != null) {
                // Credentials are reloaded before every attempt, so a token refreshed after a 401
                // or 403 is picked up by the next attempt.
                credentialsUpdater.update();
            }
            // Captured after the credential update and before the run, so it is the token this
            // attempt sent, and it is passed to checkLccError with the error.
            final String oldToken = authenticationManager.getShortLivedToken();

            operation.run();

            // execute reads the callback right after run() returns, so it only sees results the
            // operation delivered before returning.
            if (callback.response == null) {
                if (callback.throwable != null) {
                    int retryDelaySeconds = 0;

                    if (callback.throwable instanceof LCCException) {
                        LCCException lccException = (LCCException) callback.throwable;
                        log.info("DvOperationExecutor", "Status code = %d",
                                lccException.getStatusCode());

                        if (httpRequestHelper != null) {
                            httpRequestHelper.checkLccError(lccException, oldToken, true);
                        }

                        // On 401 or 403 a new auth token is requested only when storage says the
                        // user is not logged in. The attempt then falls through to a retry with
                        // the default delay. The second branch retries 5xx (status / 100 == 5),
                        // 408, and 400 only when the body parsed into Errors whose first entry is
                        // an Error with code 2950.
                        if (401 == lccException.getStatusCode()
                                || 403 == lccException.getStatusCode()) {
                            if (!authenticationStorage.isLoggedIn()) {
                                authenticationManager.getAuthToken();
                            }
                        } else if ((5 == lccException.getStatusCode() / 100)
                                || (408 == lccException.getStatusCode())
                                || ((400 == lccException.getStatusCode())
                                && (lccException.getObject() != null)
                                && (lccException.getObject() instanceof Errors)
                                && (((Errors) lccException.getObject()).getErrorList() != null)
                                && !((Errors) lccException.getObject()).getErrorList().isEmpty()
                                && (((Errors) lccException.getObject()).getErrorList().get(0)
                                instanceof com.bridato.lcc.dv.model.Error)
                                && (((com.bridato.lcc.dv.model.Error) ((Errors)
                                lccException.getObject()).getErrorList().get(0)).getCode() != null)
                                && (2950 == ((com.bridato.lcc.dv.model.Error) ((Errors)
                                lccException.getObject()).getErrorList().get(0)).getCode()))) {
                            // Honor the server's Retry-After header if present
                            for (KeyValuePair item : lccException.getHeaders()) {
                                // The header name is matched case-insensitively. If several match,
                                // the last parsable value wins.
                                if ("Retry-After".equalsIgnoreCase(item.getKey())) {
                                    log.info("DvOperationExecutor", "Retry-After = %s", item.getValue());
                                    try {
                                        // A value that is not an integer leaves retryDelaySeconds
                                        // at 0, which selects the default millisecond delay below.
                                        retryDelaySeconds = Integer.parseInt(item.getValue());
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                        } else {
                            log.warn("DvOperationExecutor", "Not retrying request "
                                    + "(Not a 5xx or 408 or 400/2950 response)");
                            // Client errors other than these are not retried.
                            throw callback.throwable;
                        }
                    } else {
                        log.verboseWithThrowable("DvOperationExecutor",
                                "Got a non LCC exception", callback.throwable);
                        // Other non-LCC errors, such as I/O failures, go on to the retry logic. An
                        // interrupt instead stops retrying and ends in the IllegalStateException
                        // below.
                        if (callback.throwable instanceof InterruptedException) {
                            log.warn("DvOperationExecutor", "InterruptedException received, stopping");
                            break;
                        }
                    }

                    // No sleep after the last attempt; its error is rethrown instead.
                    if (attempt != maxAttempts - 1) {
                        try {
                            if (retryDelaySeconds != 0) {
                                log.info("DvOperationExecutor", "Retrying in %d seconds...", retryDelaySeconds);

                                // A Retry-After of 3 sleeps 3000 ms.
                                com.minonia.mockable.java.lang.ThreadUtils.sleep(retryDelaySeconds * 1000);
                            } else {
                                log.info("DvOperationExecutor", "Retrying in %d milliseconds...", retryDelaysMs);

                                com.minonia.mockable.java.lang.ThreadUtils.sleep(retryDelaysMs);
                            }
                        } catch (InterruptedException e) {
                            log.warn("DvOperationExecutor", "InterruptedException received, stopping");
                            break;
                        }
                        // The default delay doubles even when Retry-After was used. With
                        // getRetryAfterMs 500 and no header, the waits are 500, 1000, 2000 ms.
                        retryDelaysMs *= 2;
                    } else {
                        log.warn("DvOperationExecutor", "Not retrying request (Reached max number of attempts)");
                        throw callback.throwable;
                    }
                } else {
                    // Neither a response nor an error was delivered, so retrying is abandoned.
                    break;
                }
            } else {
                return callback.response;
            }
        }

        // Reached only by breaking out of the loop or by running zero attempts.
        throw new IllegalStateException();
    }

    /**
     * Holds the outcome of one operation in public fields for execute to inspect. Each callback
     * only overwrites its own field.
     */
    public static class VaultLCCCallback implements LCCCallback {
        public LCCResponse response;
        public Throwable throwable;

        @Override
        public void onResponse(LCCResponse response) {
            this.response = response;
        }

        @Override
        public void onError(Throwable t) {
            this.throwable = t;
        }
    }
}
