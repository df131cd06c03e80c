/*
 * Connects the system account framework to an authenticator with two working callbacks: one starts
 * the add-account screen, and the other resets the app's sync state when one of its accounts is
 * removed. onCreate builds a sync-manager client helper, which the authenticator uses and
 * onDestroy unbinds. One authenticator is built lazily under a class lock on the first
 * authenticator bind. It is cleared when the service is destroyed, so a bind after a new onCreate
 * builds a fresh one tied to the new instance.
 */
package com.bridato.syncdrive.android.model.nab;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class AccountAuthenticatorService extends InjectedService {

    private static final String TAG = "AccountAuthenticatorService";
    
    /**
     * Created in onCreate and unbound in onDestroy; the inner authenticator reaches it through its
     * enclosing service instance.
     */
    private SyncManagerClientHelper srvcMgrClntHlpr;

    /**
     * Static, so one authenticator is shared until the service instance that created it is
     * destroyed; it keeps the context of that instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static AccountAuthenticatorImpl theAccountAuthenticator;

    @Inject
    SyncManagerClientHelperFactory syncManagerClientHelperFactory;

    @Inject
    PackageNameHelper mPackageNameHelper;

    @Inject
    Log mLog;

    @Inject
    AccountManager mAccountManager;

    @Inject
    Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gets a null binder.
        IBinder ret = null;
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            ret = getAuthenticator().getIBinder();
        }
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        srvcMgrClntHlpr = syncManagerClientHelperFactory.create(this);
    }

    @Override
    public void onDestroy() {
        try {
            // Any Throwable from unbinding is swallowed, so the static authenticator is still
            // cleared and super.onDestroy still runs.
            srvcMgrClntHlpr.unbindSyncManager();
        } catch (Throwable th) {
            // failures while unbinding are ignored
        }
        synchronized (AccountAuthenticatorService.class) {
            theAccountAuthenticator = null;
        }
        super.onDestroy();
    }

    /**
     * The check and the creation happen inside one class lock, so concurrent binds cannot build
     * two authenticators.
     */
    private AccountAuthenticatorImpl getAuthenticator() {
        synchronized (AccountAuthenticatorService.class) {
            if (theAccountAuthenticator == null) {
                theAccountAuthenticator = new AccountAuthenticatorImpl(this);
            }
            return theAccountAuthenticator;
        }
    }

    /**
     * Non-static inner class: besides the stored context, it uses the injected fields and the
     * helper of the service instance that created it.
     */
    private class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
        private Context context;

        public AccountAuthenticatorImpl(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) throws NetworkErrorException {

            Bundle result = new Bundle();

            // The add-account flow is handed back as an intent for the action '<package
            // name>.launch'; the response goes into it so the started screen can report the
            // outcome to the account manager.
            Intent intent = new Intent(mPackageNameHelper.getPackageName() + ".launch");
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            // Like the other unsupported operations below, this only logs and returns null.
            mLog.debug(TAG, "confirmCredentials");
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            mLog.debug(TAG, "editProperties");
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) throws NetworkErrorException {
            mLog.debug(TAG, "getAuthToken");
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            mLog.debug(TAG, "getAuthTokenLabel");
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                throws NetworkErrorException {
            mLog.debug(TAG, "hasFeatures: %s", new ObjectArray<String>(features));
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            mLog.debug(TAG, "updateCredentials");
            return null;
        }

        @NonNull
        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account)
                throws NetworkErrorException {
            // Starts from the superclass verdict and returns it unchanged; the cleanup below runs
            // only when removal is allowed and never blocks it.
            Bundle bundle = super.getAccountRemovalAllowed(response, account);
            if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                boolean isMine = false;
                // A null account, or one that equals none of the registered accounts of its type,
                // skips all cleanup.
                if (account != null) {
                    Account[] mAccounts = mAccountManager.getAccountsByType(account.type);
                    for (int i = 0; mAccounts != null && i < mAccounts.length; i++) {
                        isMine = account.equals(mAccounts[i]);
                        if (isMine) {
                            break;
                        }
                    }
                }
                if (isMine) {
                    SharedPreferences prefs = context.getSharedPreferences("ch_prefs", MODE_PRIVATE);
                    android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
                    // A true 'logout' flag in ch_prefs skips the whole cleanup, including the
                    // clearing of ch_prefs.
                    if (!prefs.getBoolean("logout", false)) {
                        try {
                            // The reset, the preference clearing and the LOGOUT broadcast happen
                            // only while RESET_APP is false or absent.
                            if (!prefs.getBoolean("RESET_APP", false)) {
                                prefsEditor.remove("RESET_APP").apply();
                                SyncManager svrMngr = srvcMgrClntHlpr.getSyncManager();
                                svrMngr.resetApp(null, null);
                                // Clears the preference store named after the application info
                                // name.
                                new PreferencesEndPointImpl(getApplicationContext(),
                                        getApplication().getApplicationInfo().name).clear();
                                byte[] certBytes = mPackageSignatureHelperProvider.get().getCertificateBytes();
                                // The broadcast action is '<package name>.LOGOUT', and it carries
                                // this package's certificate bytes under 'cert_bytes'.
                                Intent logoutBCIntent = new Intent(mPackageNameHelper.getPackageName() + ".LOGOUT");
                                logoutBCIntent.putExtra("cert_bytes", certBytes);
                                sendBroadcast(logoutBCIntent);
                            }
                        } catch (NabException e) {
                            // A NabException from getting the sync manager or resetting it skips
                            // the remaining reset steps but still lets ch_prefs be cleared below.
                            e.printStackTrace();
                        }
                        // The clear runs on the same editor used for the RESET_APP removal, so
                        // every ch_prefs entry is dropped.
                        prefsEditor.clear();
                        prefsEditor.apply();
                    }
                }
            }
            return bundle;
        }
    }
}
