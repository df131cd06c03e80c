/*
 * Obtains authentication tokens for the ATP service by choosing between a cached short-lived
 * token, a refresh-token login and an interactive NAB login, and reports each outcome to an
 * AuthenticationListener. All token state lives in AuthenticationStorage; getAuthToken reads it
 * and clears the short-lived token before any new login. A static lock lets only one thread run
 * that flow at a time. getAuthTokenIfNeeded runs the flow only when a stored value is missing,
 * while cancelAuthentication sets a volatile flag that the flow checks between steps to stop
 * early. When a login fails and retries are allowed, a retry activity may be started instead of
 * falling back.
 */
package com.bridato.syncdrive.android.model.auth.atp;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.atp.AtpExceptions;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ATPAuthenticationManagerImpl implements Constants, AuthenticationManager {

    private static final String TAG = "ATPAuthenticationManagerImpl";

    private final Context context;
    private final Log log;
    private final AtpHelper atpHelper;

    private final TextUtils textUtils;
    private final ApiConfigManager apiConfigManager;
    /**
     * Static, so every instance shares this lock; getAuthTokenIfNeeded calls getAuthToken while
     * holding it, which works because Java monitors are reentrant.
     */
    final static private Object syncLock = new Object();
    /**
     * Set by cancelAuthentication from any thread and reset at the start of each getAuthToken;
     * volatile so a thread running inside the lock sees the change.
     */
    private volatile boolean interrupted;

    private final AuthenticationStorage authenticationStorage;
    private final AuthenticationListener authenticationListener;
    private final com.minonia.mockable.java.lang.ThreadUtils threadUtils;

    @Inject
    public ATPAuthenticationManagerImpl(AtpHelper atpHelper, ApiConfigManager apiConfigManager, Context context,
                                        Log log, AuthenticationListener authenticationListener,
                                        com.bridato.syncdrive.android.model.util.AuthenticationStorage authenticationStorage,
                                        TextUtils textUtils, com.minonia.mockable.java.lang.ThreadUtils threadUtils) {
        this.atpHelper = atpHelper;
        this.apiConfigManager = apiConfigManager;
        this.context = context;
        this.log = log;
        this.authenticationListener = authenticationListener;
        this.authenticationStorage = authenticationStorage;
        this.textUtils = textUtils;
        this.threadUtils = threadUtils;
    }

    @Override
    public final SnsAuthToken getAuthToken() throws ModelException {
        return getAuthToken(false, true);
    }

    @Override
    public final SnsAuthToken getAuthToken(boolean forceRefresh, boolean allowRetry) throws ModelException {
        log.verboseFormat(TAG, "> getAuthenticationToken");
        // Reset here, so a cancel issued before this call has no effect on it; only a cancel that
        // arrives during the flow does.
        interrupted = false;
        SnsAuthToken authToken = null;
        // When logged out the method returns null at once, without taking the lock or notifying
        // the listener.
        if (canPerformAuth()) {
            synchronized (syncLock) {
                boolean isDVAccountDeactivated = authenticationStorage.isAccountDeactivated();
                final String shortLivedToken = authenticationStorage.getShortLivedToken();
                final boolean hasDvUserId = !TextUtils.isEmpty(authenticationStorage.getDvUserUid());
                final boolean hasRefreshToken = !TextUtils.isEmpty(authenticationStorage.getContextToken());
                final boolean hasShortLivedToken = !TextUtils.isEmpty(shortLivedToken);
                // Expiry is checked only when a short-lived token exists; an empty token counts as
                // absent, not as expired.
                final boolean SLTExpired = hasShortLivedToken && authenticationStorage.isAccessTokenExpired(shortLivedToken);
                final boolean hasLocationUri = !TextUtils.isEmpty(apiConfigManager.getConfigStringAn());
                // Without this value neither the cached path nor the refresh-token attempts can be
                // used, which leaves only the interactive login.
                if (!hasLocationUri) {
                    log.verboseFormat(TAG, "locationUri is not set yet. Refresh auth will not be attempted as it must " +
                            "be done against the local ATP instance (unknown).");
                }

                log.verboseFormat(TAG, "Tokens: hasDvUserId=%b hasRefreshToken=%b, " +
                        "hasShortLivedToken=%b; SLTExpired=%b, hasLocationUri=%b", hasDvUserId, hasRefreshToken,
                        hasShortLivedToken, SLTExpired, hasLocationUri);
                // A deactivated account skips every login and ends with a null result, which is
                // then reported as a failure.
                if (isDVAccountDeactivated) {
                    log.verboseFormat(TAG, "DV Account is deactivated, returning null #authflow");
                } else if ((!forceRefresh && hasLocationUri && hasDvUserId && hasShortLivedToken &&
                        !SLTExpired)) {
                    // Reached only when no refresh is forced and the location value, the user id
                    // and an unexpired short-lived token are all present; the result is a newly
                    // constructed SnsAuthToken, or null if an interruption is seen here.
                    boolean interrupted = isInterrupted() | false;
                    log.verboseFormat(TAG, "isInterrupted=%b before returning cached tokens",
                            interrupted);
                    if (!interrupted) {
                        log.verboseFormat(TAG, "Returning cached tokens #authflow");
                        authToken = new SnsAuthToken();
                    }
                } else {
                    log.verboseFormat(TAG, "Performing auth (can not use cached tokens) #authflow");
                    apiConfigManager.tryStartService();
                    // Clearing the stored short-lived token first means that, if every login below
                    // fails, getAuthTokenIfNeeded will later see it as missing.
                    authenticationStorage.setShortLivedToken("");
                    boolean interrupted = isInterrupted() | false;
                    log.verboseFormat(TAG, "isInterrupted=%b before possibly(!) attempting auth with the " +
                            "refreshToken", interrupted);
                    boolean hasCustomAuthFallback = false;
                    if (hasLocationUri && hasRefreshToken && !interrupted) {
                        // Allows up to two refresh-token attempts; success and three of the four
                        // caught failures end the loop at once, and only AtpLoginFailedException
                        // can lead to a second try.
                        for (int i = 0; 2 > i; i++) {
                            log.verboseFormat(TAG, "refreshToken auth attempt %d of %d", i + 1,
                                    2);
                            try {
                                authToken = atpHelper.authWithRefreshToken(authenticationStorage
                                        .getContextToken());
                                break;

                            } catch (AtpExceptions.AtpLoginRedirectToTariffsException e) {
                                // A tariffs redirect or a read-only terminated account ends the
                                // attempts without a token and without clearing stored data; the
                                // interactive login below may still run.
                                e.printStackTrace();
                                break;

                            } catch (AtpExceptions.AtpAccountReadOnlyTerminated e) {
                                e.printStackTrace();
                                break;

                            } catch (AtpExceptions.AtpLoginUnauthorizedException e) {
                                e.printStackTrace();
                                log.verboseFormat(TAG, "AtpLoginUnauthorizedException " +
                                        "received, clearing invalid refreshToken, e: %s", e);
                                // The rejected refresh token is erased so later runs skip this
                                // loop; authToken stays null, so the interactive login below still
                                // runs unless the flow was interrupted.
                                authenticationStorage.setContextToken("");
                                break;

                            } catch (AtpExceptions.AtpLoginFailedException e) {
                                e.printStackTrace();
                                log.verboseFormat(TAG, "Something went wrong, let us see if we can " +
                                        "retry, e: %s", e);

                                // Adds any interruption seen since the last check; once set, the
                                // local flag also blocks the interactive login below.
                                interrupted |= isInterrupted();
                                log.verboseFormat(TAG, "isInterrupted=%b after a failed auth attempt with " +
                                                "the refreshToken, allowedRetry: %b",
                                        interrupted, allowRetry);
                                if (interrupted) {
                                    break;
                                }
                                // Only after the second failure: for example, with allowRetry true
                                // and isLogoutPending() true the retry activity is started and
                                // hasCustomAuthFallback is set, so no interactive login follows
                                // and the call returns null.
                                if (1 == i) {
                                    boolean retry = allowRetry && apiConfigManager.isLogoutPending();
                                    if (retry) {
                                        log.verboseFormat(TAG, "The last attempt has failed to log in " +
                                                "with the refreshToken. Displaying the retry dialog...");
                                        hasCustomAuthFallback = true;
                                        showRetryDialog(0);
                                    } else {
                                        log.verboseFormat(TAG, "retry is not allowed, just ignore");
                                    }
                                }
                            }
                        }
                    }

                    if (!hasCustomAuthFallback) {
                        boolean interrupted2 = interrupted | isInterrupted();
                        log.verboseFormat(TAG, "isInterrupted=%b before possibly(!) attempting interactive auth",
                                interrupted2);
                        // The interactive login runs only when no token has been obtained so far,
                        // e.g. when there was no refresh token or location value, or both refresh
                        // attempts failed without a retry dialog.
                        if (null == authToken && !interrupted2) {
                            boolean failure = false;
                            try {
                                authToken = atpHelper.authWithNab(context);
                            } catch (AtpExceptions.AtpLoginFailedException | AtpExceptions.AtpLoginUnauthorizedException
                                    | AtpExceptions.AtpLoginRedirectToTariffsException
                                    | NabException | AtpExceptions.AtpAccountReadOnlyTerminated e) {
                                e.printStackTrace();
                                failure = true;
                            }

                            // Any of the failures listed above leaves authToken null; the retry
                            // activity is started only when retries are allowed, nothing has
                            // interrupted the flow and isLogoutPending() is true.
                            if (failure) {
                                interrupted2 |= isInterrupted();
                                if ((allowRetry && !interrupted2 && apiConfigManager.isLogoutPending())) {
                                    showRetryDialog(0);
                                } else {
                                    log.verboseFormat(TAG, "retry is not allowed, ignore 2, interrupted: " +
                                            "%b, appForeground: %b", interrupted2, apiConfigManager.isLogoutPending());
                                }
                            }

                            if (null == authToken) {
                                log.verboseFormat(TAG, "hasCustomAuthFallback==true, result is null " +
                                        "after calling fallback");
                            }
                        }
                    }
                }
                // Exactly one listener call is made for each run that passes canPerformAuth;
                // deactivated, interrupted and retry-dialog runs all count as failures.
                if (authToken == null) {
                    authenticationListener.onAuthenticationFailed();
                } else {
                    authenticationListener.onAuthenticationSucceeded();
                }
            }
        }

        return authToken;
    }

    private boolean isInterrupted() {
        // True if ThreadUtils.interrupted() reports an interrupt or if cancelAuthentication has
        // set the field since this run began.
        return com.minonia.mockable.java.lang.ThreadUtils.interrupted() || interrupted;
    }

    private boolean canPerformAuth() {
        boolean canPerform = !apiConfigManager.isLoggedOut();
        log.verboseFormat(TAG, "canPerformAuth: %b", canPerform);
        return canPerform;
    }

    private void showRetryDialog(int retryErrorCode) {
        log.verboseFormat(TAG, "showRetryDialog");
        if (canPerformAuth()) {
            // The intent is limited to this app's package, and canPerformAuth is checked again so
            // nothing is shown once logged out; FLAG_ACTIVITY_NEW_TASK lets the start succeed from
            // a non-Activity context.
            Intent intent = new Intent("com.bridato.syncdrive.intent.action.AUTH_RETRY");
            intent.setPackage(context.getPackageName());
            intent.putExtra("errorCode", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }

    @Override
    public final boolean getAuthTokenIfNeeded() throws ModelException {
        boolean result = false;

        log.verboseFormat(TAG, "> getAuthTokenIfNeeded()");

        synchronized (syncLock) {
            // Null and empty values both count as missing for the user id, the context (refresh)
            // token and the short-lived token.
            boolean isUserUidNull = authenticationStorage.getDvUserUid() == null ||
                    authenticationStorage.getDvUserUid().isEmpty();
            boolean isContextTokenNull = authenticationStorage.getContextToken() == null ||
                    authenticationStorage.getContextToken().isEmpty();
            boolean isSltNull = authenticationStorage.getShortLivedToken() == null ||
                    authenticationStorage.getShortLivedToken().isEmpty();

            if (isSltNull || isUserUidNull || isContextTokenNull) {
                log.verboseFormat(TAG, "isSltNull = %b, isUserUidNull = %b," + " isLltNull = " +
                        "%b", isSltNull, isUserUidNull, isContextTokenNull);
                // The returned token is discarded; the result only tells whether a run was
                // started, so true does not mean authentication succeeded.
                getAuthToken(false, true);
                result = true;
            }

            log.verboseFormat(TAG, "< getAuthTokenIfNeeded(): %b", result);
        }

        return result;
    }

    @Override
    public final String getShortLivedToken() {
        return authenticationStorage.getShortLivedToken();
    }

    @Override
    public final String getNwbToken() {
        // Wraps the stored short-lived token in a header value: an empty token gives NWB token=""
        // authVersion="1.0", and a null one gives token="null", because String.format prints null
        // that way.
        return String.format("NWB token=\"%s\" authVersion=\"1.0\"", authenticationStorage
                .getShortLivedToken());
    }

    @Override
    public final String getDvUserId() {
        return authenticationStorage.getDvUserUid();
    }

    @Override
    public final void cancelAuthentication() {
        log.verboseFormat(TAG, "cancel.called");
        // Does not take the lock, so it can reach a run that currently holds it; the flag is only
        // read at the flow's checkpoints, not while a login call is in progress.
        interrupted = true;
    }
}
