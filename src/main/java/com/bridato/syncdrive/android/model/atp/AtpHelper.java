/*
 * Logs a user in by one of three routes and keeps the local configuration in step with the result.
 * authWithRefreshToken asks the ATP service for a new token. authWithNab waits for a sync manager
 * to leave tokens in shared preferences. authSilently takes tokens handed in directly. Before the
 * stored user id is overwritten, maintainConfigAndCache compares the stored id and location URI
 * with the new ones to decide whether caches are cleared and configuration reloaded. Failures
 * surface as the AtpExceptions types, ModelException or NabException.
 */
package com.bridato.syncdrive.android.model.atp;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.lcc.atp.model.AccessToken;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.IAuthInterface;
import com.bridato.syncdrive.android.model.nab.SyncManager;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelperFactory;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class AtpHelper implements Constants {

    private static final String TAG = "AtpHelper";

    private final ApiConfigManager apiConfigManager;
    private final ApiConfigUpdater configUpdater;
    private final Log log;
    private final ListCacheManager listCacheManager;
    private final FileCacheManager fileCacheManager;
    private final ATPOperationFactory operationFactory;
    private final LcidChangeListener lcidChangeListener;
    private final AuthenticationStorage authStorage;
    private final NabUtil nabUtil;
    private final TextUtils textUtils;
    private final SyncManagerClientHelperFactory helperFactory;
    private final Provider<UploadQueue> uploadQueueProvider;
    private final Provider<DownloadQueue> downloadQueueProvider;
    private final PreferenceManager preferenceManager;

    @Inject
    public AtpHelper(ApiConfigManager apiConfigManager, ApiConfigUpdater configUpdater, Log log,
            ListCacheManager listCacheManager, FileCacheManager fileCacheManager, ATPOperationFactory operationFactory,
            LcidChangeListener lcidChangeListener, AuthenticationStorage authStorage,
            NabUtil nabUtil, TextUtils textUtils,
            SyncManagerClientHelperFactory helperFactory, Provider<UploadQueue> uploadQueueProvider,
            Provider<DownloadQueue> downloadQueueProvider, PreferenceManager preferenceManager)
    {
        this.apiConfigManager = apiConfigManager;
        this.configUpdater = configUpdater;
        this.log = log;
        this.listCacheManager = listCacheManager;
        this.fileCacheManager = fileCacheManager;
        this.operationFactory = operationFactory;
        this.lcidChangeListener = lcidChangeListener;
        this.authStorage = authStorage;
        this.nabUtil = nabUtil;
        this.textUtils = textUtils;
        this.helperFactory = helperFactory;
        this.uploadQueueProvider = uploadQueueProvider;
        this.downloadQueueProvider = downloadQueueProvider;
        this.preferenceManager = preferenceManager;
    }

    /**
     * Returns a non-null token only when the response carries both an lcid and an access token;
     * every other path throws. An unauthorized, tariff-redirect or read-only reply throws its own
     * type. Any other failure, including a response without auth data, ends in
     * AtpLoginFailedException. A success with no known location URI throws ModelException.
     */
    public final SnsAuthToken authWithRefreshToken(String refreshToken) throws AtpExceptions.AtpLoginFailedException,
            AtpExceptions.AtpLoginUnauthorizedException, AtpExceptions.AtpLoginRedirectToTariffsException,
            AtpExceptions.AtpAccountReadOnlyTerminated, ModelException {

        SnsAuthToken authTokenToReturn = null;
        log.verboseFormat(TAG, "doAuth with refreshToken");

        String currentLcid = authStorage.getDvUserUid();
        LoginResult loginResult = new LoginResult();
        // The callback is read straight after run() returns on this thread, so the operation must
        // have reported to LoginResult by then.
        operationFactory.requestToken(currentLcid, null, "refresh_token", null, null, refreshToken,
                null, null, apiConfigManager.getFeatureString(), null, null, loginResult).run();
        if (loginResult.isResponseReceived())
        {
            log.verboseFormat(TAG, "doAuth: seems to be success");
            AccessToken auth = (AccessToken) loginResult.getResponse().getData();
            if (auth != null)
            {
                log.verboseFormat(TAG, "doAuth: auth object found");
                String lcid = auth.getLcid();
                String shortToken = auth.getAccessToken();
                String shortTokenLifeTime = auth.getTokenLifetime();
                String locationUri = auth.getLocationUri();
                if (!TextUtils.isEmpty(lcid) && !TextUtils.isEmpty(shortToken))
                {
                    log.verboseFormat(TAG, "doAuth: lcid and access token found");
                    String oldSncLocationUri = apiConfigManager.getSncLocationUri();
                    String sncLocationUri = null;
                    // The new URI is taken whenever either URI is non-empty, and stays null only
                    // when both are empty. For example, old "a" with new "" gives "", which is
                    // then not stored.
                    if (!TextUtils.isEmpty(oldSncLocationUri) || !TextUtils.isEmpty(locationUri))
                    {
                        sncLocationUri = locationUri;
                    }
                    if (!TextUtils.isEmpty(sncLocationUri))
                    {
                        apiConfigManager.setCarrierConfigValue(sncLocationUri);
                        log.verboseFormat(TAG, "handleSuccess: sncLocationUri set to %s", sncLocationUri);
                    }
                    else
                    {
                        log.verboseFormat(TAG, "handleSuccess: sncLocationUri is null after auth!");
                    }
                    // Must run before setDvUserUid below, because it reads the stored user id as
                    // the old one to detect an account switch.
                    maintainConfigAndCache(auth.getLcid(), oldSncLocationUri, sncLocationUri);
                    authStorage.setShortLivedToken(shortToken);
                    authStorage.setTokenLifetime(shortTokenLifeTime);
                    String id = auth.getLcid();
                    // Nothing is copied into this object; a non-null result is the success signal.
                    authTokenToReturn = new SnsAuthToken();
                    authStorage.setDvUserUid(id);
                    String refreshTokenResponse = auth.getRefreshToken();
                    if (!TextUtils.isEmpty(refreshTokenResponse))
                    {
                        log.verboseFormat(TAG, "handleSuccess: refresh token found");
                        authStorage.setContextToken(refreshTokenResponse);
                    }
                    else
                    {
                        log.verboseFormat(TAG, "handleSuccess: refresh token not found");
                    }
                    // Without any sncLocationUri no configuration can be loaded, so the flow stops here.
                    if (TextUtils.isEmpty(apiConfigManager.getSncLocationUri()))
                    {
                        log.verboseFormat(
                                TAG,
                                "handleSuccess: there is no sncLocationUri set at all, the flow can not continue");
                        throw new ModelException("err_url", "sncLocationUri is empty in AtpHelper.handleSuccess");
                    }
                }
                else
                {
                    log.verboseFormat(TAG, "doAuth: failure, lcid or access token is empty");
                }
            }
            else
            {
                log.verboseFormat(TAG, "doAuth: failure, auth is null");
            }
        }
        else
        {
            Throwable loginError = loginResult.getError();
            log.verboseWithThrowable(TAG, "doAuth: failure exception", loginError);
            if (loginResult.isUnauthorized())
            {
                throw new AtpExceptions.AtpLoginUnauthorizedException();
            }
            else if (loginError instanceof AtpExceptions.AtpLoginRedirectToTariffsException)
            {
                throw (AtpExceptions.AtpLoginRedirectToTariffsException) loginError;
            }
            else if (loginError instanceof AtpExceptions.AtpAccountReadOnlyTerminated)
            {
                throw (AtpExceptions.AtpAccountReadOnlyTerminated) loginError;
            }
        }
        // A null token here means a failed response whose error matched none of the cases above,
        // or a response lacking auth data, lcid or access token.
        if (authTokenToReturn == null)
        {
            throw new AtpExceptions.AtpLoginFailedException();
        }
        return authTokenToReturn;
    }

    /**
     * Decides from the old and new values what to reset. Old lcid "u1" and new "u2" is an account
     * change: the listener is told and the configuration reloaded, with no cache clearing here.
     * The same account moving from URI "a" to "b" clears the local version, the list cache and the
     * file cache, then reloads. An empty old URI is a first login and also reloads. Equal URIs for
     * the same account do nothing.
     */
    private void maintainConfigAndCache(String lcid, String oldSncLocationUri, String sncLocationUri)
            throws ModelException {
        boolean accChange = false;
        String oldLcid = authStorage.getDvUserUid();
        // An empty old or new lcid never counts as a change, so a first login does not fire the
        // listener.
        if (!TextUtils.isEmpty(oldLcid) && !TextUtils.isEmpty(lcid) && !lcid.equals(oldLcid))
        {
            accChange = true;
        }
        if (accChange)
        {
            log.verboseFormat(TAG, "LCID change detected");
            lcidChangeListener.onLcidChanged();
        }
        log.verboseFormat(TAG, "maintainConfigAndCache , prevSnc : " + oldSncLocationUri
                + ", currentSNC : " + sncLocationUri);

        boolean configChanged = false;
        if (!TextUtils.isEmpty(sncLocationUri) && !TextUtils.isEmpty(oldSncLocationUri)
                && (!sncLocationUri.equals(oldSncLocationUri) && !accChange))
        {
            log.verboseFormat(TAG, "maintainConfigAndCache , clearConfigSensitiveCache");
            configChanged = true;
            preferenceManager.setLocalVersion(0);
            // A list-cache failure is dropped so that the file cache is still cleared.
            try {
                listCacheManager.clearCache();
            } catch (ModelException e) {
            }
            fileCacheManager.clearCache();
        }
        // This test also covers the first login: with no old URI the clearing branch above cannot
        // match, so only this test triggers the reload.
        if (configChanged || accChange || TextUtils.isEmpty(oldSncLocationUri))
        {
            // Without a new sncLocationUri the configuration can not be loaded.
            if (TextUtils.isEmpty(sncLocationUri))
            {
                log.verboseFormat(
                        TAG,
                        "maintainConfigAndCache: The new sncLocationUri is null and it has never been set before, can not download local config, the flow can not continue");
                throw new ModelException("err_url", "sncLocationUri is empty in AtpHelper.maintainConfigAndCache");
            }
            // Stored on a change and on a first login alike.
            apiConfigManager.setCarrierConfigValue(sncLocationUri);
            // A failure here propagates out after the URI has already been stored.
            downloadConfig();
        }
    }

    // Checks that an operator is set and that the global config can be fetched.
    private void downloadConfig() throws ModelException {
        log.verboseFormat(TAG, "downloadConfig()");
        if (apiConfigManager.getFeatureString() == null)
        {
            throw new ModelException("err_illegalargument", "OpCo is null in AtpHelper.downloadConfig");
        }
        if ("default".equals(apiConfigManager.getFeatureString()))
        {
            throw new ModelException("err_illegalargument", "Default OpCo is set in AtpHelper.downloadConfig");
        }
        // The fetched details are not kept; only whether they are null matters here.
        if (configUpdater.getCarrierDetails() == null)
        {
            throw new ModelException("err_illegalargument",
                    "Could not download global config in AtpHelper.downloadConfig");
        }
    }

    /**
     * Records the outcome of one token request for authWithRefreshToken to inspect afterwards. Use
     * one instance per request, because error and unauthorized are never cleared.
     */
    class LoginResult implements LCCCallback {

        private boolean responseReceived;
        private LCCResponse response;
        private boolean unauthorized;
        private Throwable error;

        @Override
        public final void onError(Throwable throwable) {
            // The raw throwable is kept unless it is an LCCException with status 206, which is
            // replaced below. A null throwable leaves error null and unauthorized false.
            error = throwable;
            if (this.error != null && this.error instanceof LCCException) {
                LCCException lccException = (LCCException) this.error;
                int statusCode = lccException.getStatusCode();
                log.verboseFormat(TAG, "LoginResult, statusCode=%d", statusCode);
                // Any 4xx status, not only 401, counts as unauthorized, and error keeps the
                // original exception.
                if (400 <= statusCode && 500 > statusCode) {
                    this.unauthorized = true;
                }
                else if (206 == statusCode)
                {
                    AtpExceptions.AtpLoginRedirectToTariffsException ex =
                            new AtpExceptions.AtpLoginRedirectToTariffsException();
                    // Only the first header whose key equals "Location" exactly, case included, is
                    // used. Null header arrays and entries are skipped, and with no match the
                    // location stays empty.
                    KeyValuePair[] headers = lccException.getHeaders();
                    if (headers != null)
                    {
                        for (KeyValuePair h : headers) {
                            if (h != null)
                            {
                                if ("Location".equals(h.getKey()))
                                {
                                    ex.setLocation(h.getValue());
                                    break;
                                }
                            }
                        }
                    }
                    this.error = ex;
                }
            }
        }

        @Override
        public final void onResponse(LCCResponse response) {
            this.response = response;
            // A null response means nothing was received, so the caller takes the failure branch
            // with whatever error was recorded.
            if (response != null) {
                this.responseReceived = true;
            } else {
                this.responseReceived = false;
            }
        }

        public final boolean isResponseReceived() {
            return this.responseReceived;
        }

        public final LCCResponse getResponse() {
            return this.response;
        }

        public final boolean isUnauthorized() {
            return this.unauthorized;
        }

        public final Throwable getError() {
            return this.error;
        }
    }

    /**
     * Runs NAB login only when authStorage does not report a logged-in user. Returns a token on
     * success. Returns null when already logged in, when the login UI is showing, or when the wait
     * ends without a result. Throws NabException for a deactivated account and
     * AtpLoginFailedException for other failures.
     */
    public final SnsAuthToken authWithNab(Context context) throws AtpExceptions.AtpLoginFailedException,
            AtpExceptions.AtpLoginUnauthorizedException, AtpExceptions.AtpLoginRedirectToTariffsException,
            AtpExceptions.AtpAccountReadOnlyTerminated, ModelException, NabException {
        boolean reportFailure = true;
        SnsAuthToken requestedAuthToken = null;
        log.verboseFormat(TAG, "NabAtpHelper fallback => NAB auth");
        if (!authStorage.isLoggedIn())
        {
            SyncManagerClientHelper helper = helperFactory.create(context);
            AuthResult result = new AuthResult();
            NabException nabException = null;
            try {
                SyncManager syncManager = helper.getSyncManager();
                if (syncManager != null)
                {
                    // Read before getAppTokens so that it holds the value from before this login,
                    // which maintainConfigAndCache needs as the old URI.
                    SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                    String oldLocationUri = prefs.getString("location.uri", null);
                    log.verboseFormat(TAG, "NabAtpHelper: before sync block");
                    // The monitor is taken before getAppTokens, so a callback on another thread
                    // blocks at notifyAll in setResult until wait() releases the lock. Without
                    // this, the wake-up could be lost between the isCompleted check and the wait.
                    synchronized (result) {
                        try {
                            log.verboseFormat(TAG, "NabAtpHelper: calling getTokens");
                            // A callback run on this same thread re-enters the lock and marks
                            // completion before the check, so no wait happens.
                            syncManager.getAppTokens(null, result, -1);
                            if (!result.isCompleted())
                            {
                                log.verboseFormat(TAG, "NabAtpHelper: before waiting");
                                // Waits at most 300000 ms. Completion is checked again after the
                                // block because the wait can also end by timeout or interruption.
                                result.wait(300000);
                                log.verboseFormat(TAG, "NabAtpHelper: after waiting");
                            }
                        } catch (InterruptedException e) {
                            log.verboseFormat(TAG, "NAB operation interrupted");
                            e.printStackTrace();
                        } catch (NabException e) {
                            e.printStackTrace();
                            if (!result.isCompleted()) {
                                // This NabException is caught by the outer catch below, which
                                // unbinds the helper; with no token, the method then throws
                                // AtpLoginFailedException instead.
                                throw new NabException(e.getErrorCode());
                            }
                        }
                    }
                    log.verboseFormat(TAG, "NabAtpHelper: after sync block");

                    // Once a sync manager was obtained, it is unbound either here or in the outer
                    // catch.
                    helper.unbindSyncManager();
                    if (!result.isCompleted())
                    {
                        log.verboseFormat(
                                TAG,
                                "NAB operation did not complete in time. Login UI might be showing or the thread got interrupted on purpose.");
                        // This leads to a null return instead of AtpLoginFailedException.
                        reportFailure = false;
                    }
                    else
                    {
                        if (result.isSuccess())
                        {
                            String lcid = prefs.getString("lcid", null);
                            // The two tokens are decoded through NabUtil, while the lcid and the
                            // URI are read as plain strings.
                            String shortLivedToken =
                                    nabUtil.getDecryptedValue(prefs.getString("sl_token", null));
                            String refreshToken =
                                    nabUtil.getDecryptedValue(prefs.getString("refresh_token", null));
                            String sncLocationUri =
                                    prefs.getString("location.uri", null);
                            if (!TextUtils.isEmpty(lcid) && !TextUtils.isEmpty(shortLivedToken))
                            {
                                // Passing true makes completeAuth reconcile the configuration
                                // against the URI read before the NAB call.
                                requestedAuthToken =
                                        completeAuth(lcid, shortLivedToken, refreshToken, sncLocationUri,
                                                oldLocationUri, true);
                            }
                            else
                            {
                                log.verboseFormat(TAG, "LCID or SL Token is null or empty in shared preferences");
                            }
                        }
                        else if (result.isDvDeactivatedError())
                        {
                            log.verboseFormat(TAG, "DV account deactivated error");
                            // The marker token and the logged-in flag are written before the
                            // exception is built.
                            authStorage.setShortLivedToken("sltdvdeactivated");
                            // Set DV account state to disabled
                            authStorage.setLoggedIn(true);
                            nabException = new NabException(result.mErrorCode);
                        }
                        else
                        {
                            if (result.isUiShowing())
                            {
                                log.verboseFormat(TAG, "NAB UI is showing, not reporting failure.");
                                reportFailure = false;
                                // Stop running transfers while the NAB UI is showing
                                if (uploadQueueProvider.get().isUploading())
                                {
                                    uploadQueueProvider.get().cancelAll();
                                }
                                if (downloadQueueProvider.get().isActive())
                                {
                                    downloadQueueProvider.get().cancelAll();
                                }
                            }
                        }
                    }
                }
            } catch (NabException e) {
                e.printStackTrace();
                helper.unbindSyncManager();
            }

            // This is thrown outside the try block, so unlike the NabException above it reaches
            // the caller.
            if (nabException != null)
            {
                throw nabException;
            }

        }
        else
        // the DV account is deactivated
        {
            reportFailure = false;
            log.verboseFormat(TAG,
                    "DV account is already deactivated, not reporting failure, just sending back null");
        }
        // For example, failure code 5 leaves the token null and reportFailure true, so
        // AtpLoginFailedException is thrown. Code 37 clears reportFailure, and null is returned.
        if (requestedAuthToken == null && reportFailure)
        {
            log.verboseFormat(TAG, "Reporting failure");
            throw new AtpExceptions.AtpLoginFailedException();
        }
        return requestedAuthToken;
    }

    /**
     * Stores tokens that were already obtained as the logged-in user. With the flag true, it first
     * reconciles the configuration, which may throw ModelException before anything is stored; with
     * false, that step is skipped.
     */
    public final SnsAuthToken completeAuth(String lcid, String shortLivedToken, String refreshToken,
            String sncLocationUri, String oldLocationUri, boolean isSNCLocationUriREquired) throws ModelException {
        if (isSNCLocationUriREquired)
        {
            maintainConfigAndCache(lcid, oldLocationUri, sncLocationUri);
        }
        authStorage.setShortLivedToken(shortLivedToken);
        // Fixed token lifetime value
        authStorage.setTokenLifetime("1209599");

        SnsAuthToken requestedAuthToken = new SnsAuthToken();
        // This keeps the same order as authWithRefreshToken: the id is written only after
        // maintainConfigAndCache has read the old one.
        authStorage.setDvUserUid(lcid);
        // The user is signed in: the upload and pick screens read it.
        authStorage.setUserLoginStatus(true);
        if (!TextUtils.isEmpty(refreshToken))
        {
            log.verboseFormat(TAG, "doAuth: refresh token found");
            authStorage.setContextToken(refreshToken);
        }
        else
        {
            log.verboseFormat(TAG, "doAuth: refresh token not found");
        }
        return requestedAuthToken;
    }

    /**
     * Receives the NAB outcome through IAuthInterface and wakes the thread waiting in authWithNab.
     * Completed stays false until success or failure is called, and the error code is 0 after
     * success.
     */
    public static class AuthResult implements IAuthInterface {
        private boolean mCompleted;
        private boolean mSuccess;
        private int mErrorCode = 0;

        public AuthResult() {
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public boolean isCompleted() {
            return mCompleted;
        }

        @Override
        public void success() {
            setResult(true, 0);
        }

        @Override
        public void failure(int errorCode) {
            setResult(false, errorCode);
        }

        /**
         * The flags are written before notifyAll, so a woken waiter sees completion. The lock is
         * taken only for notifyAll, which Java requires.
         */
        private void setResult(boolean success, int errorCode) {
            mCompleted = true;
            mSuccess = success;
            mErrorCode = errorCode;
            synchronized (this) {
                this.notifyAll();
            }
        }

        // Error 37 means the NAB login UI is showing
        public boolean isUiShowing() {
            return 37 == mErrorCode;
        }

        /**
         * Either code marks a deactivated account, and authWithNab then throws NabException with
         * that code.
         */
        public boolean isDvDeactivatedError() {
            return (4546 == mErrorCode ||
                    4547 == mErrorCode);
        }

    }

    // Stores the given tokens without checking the location URI; returns null on failure.
    public final SnsAuthToken authSilently(String lcid, String shortLivedToken, String refreshToken) {
        SnsAuthToken requestedAuthToken = null;
        try {
            // False skips maintainConfigAndCache, so no lcid or URI is compared and caches and
            // configuration stay as they are; a ModelException is printed and turned into null.
            requestedAuthToken = completeAuth(lcid, shortLivedToken, refreshToken, null, null, false);
        } catch (ModelException e) {
            e.printStackTrace();
        }
        return requestedAuthToken;
    }
}
