/*
 * Routes this app's package-prefixed intent actions to the screens that show them, and runs the
 * user sign-in flow that those screens wait on. beginAuthentication stores the incoming intent and
 * builds a callback for the user endpoint. It authenticates at once when Wi-Fi or mobile data is
 * up; otherwise it waits for a connectivity broadcast plus a 200 ms retry. It then routes the
 * intent unless the action is anonymous. On success the callback requests an initial vault sync,
 * blocks on syncLock until onSyncSucceed or onSyncFailed wakes it, then sets the response stage
 * and notifies a weakly held listener. On failure it falls back to offline mode when cached config
 * files for this app version exist, and releaseResources closes each round.
 */
package com.bridato.syncdrive.android.ui.nativeintegration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityAuthListener;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.dv.LocalFileCacheInitializer;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AboutActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.ArtistViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SongsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.printshop.PrintShopIconUtils;
import com.bridato.syncdrive.android.ui.util.ActivityState;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.io.FileFactory;

import java.io.File;
import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * A single instance is shared by every caller, so the flags and stage below describe one global
 * sign-in round. The volatile fields are read without taking the monitor, for example by
 * isAuthInProgress and the connectivity receiver.
 */
@Singleton
public class IntentActivityManagerImpl implements Constants, ApiConfigManager.ApiConfigManagerChangeListener, IntentActivityManager, VaultSyncManager.OnVaultSyncListener
{
    private static final String TAG = "IntentActivityManagerImpl";

    /**
     * Rebuilt on every beginAuthentication call and passed to userEndPoint.authenticate by
     * authenticateUser. It stays null until beginAuthentication has run once.
     */
    private GuiCallback<SnsAuthToken> authCallback;

    /**
     * Registered for connectivity changes only when beginAuthentication finds neither Wi-Fi nor
     * mobile data. telephonyReceiverRegistered records this so authenticateUser unregisters the
     * receiver only once.
     */
    private final BroadcastReceiver telephonyReceiver = new TelephonyStateListener();

    /**
     * Monitor shared by the wait in the success callback and the notifyAll in both sync listener
     * methods. syncNotified is read and written only while this lock is held.
     */
    final Object syncLock = new Object();

    /**
     * Set under syncLock once onSyncSucceed or onSyncFailed has run for the current request.
     */
    private boolean syncNotified;

    /**
     * Held weakly so this singleton does not keep the listening screen alive. getAuthListener
     * returns null once the screen has been collected, and every caller checks for that.
     */
    private WeakReference<IntentActivityAuthListener> authListener;

    /**
     * Stops userEndPoint.authenticate from being called twice in one round. authenticateUser sets
     * it and releaseResources clears it.
     */
    private boolean authRequestPosted;

    /**
     * Posted on the main-thread handler 200 ms after the connectivity receiver is registered, so
     * authentication is tried again even if no broadcast arrives.
     */
    private final Runnable authRunnable = new Runnable() {

        @Override
        public void run() {
            authenticateUser();
        }
    };

    private boolean telephonyReceiverRegistered;

    private AuthDialogEventReceiver authDialogReceiver;

    // to keep track of connection type on authentication
    volatile int connectedNetworkType = -1;

    /**
     * beginAuthentication sets this and only releaseResources clears it. authenticateUser,
     * cancelAuth, doAuthIfNeeded and the connectivity receiver all branch on it.
     */
    private volatile boolean authInProgress;
    /**
     * Null until the first beginAuthentication sets ALL_BLOCKED. It moves to OFFLINE_MODE_ONLY
     * when cached config allows offline use, and to ALL_PASS after a successful sign-in whose sync
     * has finished or partly started. reset puts it back to null.
     */
    volatile Constants.AuthResponseStage authResponseStage;

    /**
     * Set to true only by onError when it receives a null exception. doAuthIfNeeded clears it
     * before starting a new round.
     */
    volatile boolean authComplete;

    /**
     * Set by onReadOnlyRequested and by client config changes, and passed to the listener in
     * onAuthFailed. Nothing in this class clears it.
     */
    boolean configUpdated;

    final Context context;

    /***
     * This flag indicates that authentication was started for the anonymous
     * action.
     */
    volatile boolean anonymousAction;

    /**
     * Set once the authentication call has succeeded.
     */
    volatile boolean initialSyncPassed;

    /**
     * The intent that started the current round. It is dropped by releaseResources unless keepRef
     * is true.
     */
    private Intent authIntent;

    private final UserEndPoint userEndPoint;

    private final ApiConfigManager apiConfigManager;

    /**
     * Created on the main looper in the constructor, so the delayed retries below run on the UI
     * thread.
     */
    private final Handler handler;

    final Log log;

    final WifiStatusProvider wifiStatusProvider;

    final PreferenceManager preferenceManager;

    private final DataStorage dataStorage;

    private final FileFactory fileFactory;

    final OfflineModeManager offlineModeManager;

    final Resources resources;

    private final Provider<ActivityStateHandler> activityStateHandlerProvider;

    final StorageMeterTaskFactory storageMeterTaskFactory;

    private final BaseActivityUtils baseActivityUtils;

    final WarningFactory warningFactory;

    private final PackageNameHelper packageNameHelper;

    final VaultSyncManager vaultSyncManager;

    final NabUiUtils nabUiUtils;

    final ActivityRuntimeState activityRuntimeState;

    final LocalFileCacheInitializer localFileCacheInitializer;

    private final TelephonyManager telephonyManager;

    final AccountManager accountManager;

    private final Provider<PlayNowHandler> playNowHandlerProvider;

    /**
     * Decides whether a failed sign-in gets an error screen and returns true when one was started.
     * A ModelException with code err_no_space_on_device opens the warning factory's screen.
     * Connection codes return false with no screen, and so does any other code when connectivity
     * warnings are not allowed. Every remaining exception opens WarningActivity with a title and
     * text chosen from the exception. A null context returns false.
     */
    private boolean handleGuiException(Exception exception) {
        String errorCode = null;
        boolean reported = false;
        if (context != null) {
            log.verboseFormat(TAG, "handleGuiException.called, after, e: %s", exception);
            Intent intent = null;
            Bundle extras = new Bundle();
            // Every warning intent built here carries this flag, including the no-space one, which
            // adds the bundle before starting.
            extras.putBoolean("do_intent_activity_manager_exit", true);
            if (exception instanceof ModelException) {
                errorCode = ((ModelException) exception).getCode();

                if ("err_no_space_on_device".equals(errorCode)) {
                    intent = warningFactory.getWarningIntent(context, "err_no_space_on_device");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(extras);
                    context.startActivity(intent);
                    return true;
                } else if (errorCode != null
                        && ("err_conn".equals(errorCode) || errorCode.contains("Network unreachable") || errorCode
                                .contains("java.net.UnknownHostException"))) {
                    log.verboseFormat(TAG, "entering offline mode, errorCode: %s", errorCode);
                    return false;
                } else if (!activityRuntimeState.isConnectivityWarningAllowed()) {
                    return false;
                }
                String strException = ((ModelException) exception).getMessage();
                // Any non-empty message selects the generic error texts. Only a null or empty
                // message reaches the code checks below: 401 gets the unauthorized texts, and
                // other codes get the error head plus the generic text as the full body.
                if (strException != null && (strException == null || !strException.isEmpty())) {
                    extras.putInt("TITLE", R.string.error_title);
                    extras.putBoolean("SEND_TO_LOCALYTICS", true);
                    extras.putInt("HEAD", R.string.error_generic_head);
                } else if ("401".equals(((ModelException) exception).getCode())) {
                    extras.putInt("TITLE", R.string.error_unauthorized_title);
                    extras.putInt("HEAD", R.string.error_unauthorized_title);
                    extras.putInt("BODY", R.string.error_unauthorized_body);
                    extras.putBoolean("SEND_TO_LOCALYTICS", true);
                } else {
                    extras.putInt("TITLE", R.string.error_title);
                    extras.putInt("HEAD", R.string.error_head);
                    extras.putBoolean("SEND_TO_LOCALYTICS", true);
                    extras.putString("BODY_FULL", resources.getString(R.string.error_generic_head));
                }
            }
            // Reached by every ModelException not handled above and by every other exception type.
            // Exceptions that are not ModelException carry only the exit flag in their extras.
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            reported = true;
        } else {
            log.verboseFormat(TAG, "mContext is null");
        }
        return reported;
    }

    /**
     * Only stores the dependencies. No receiver, listener or handler callback is registered until
     * beginAuthentication runs.
     */
    @Inject
    public IntentActivityManagerImpl(Context context, UserEndPoint userEndPoint,
            ApiConfigManager apiConfigManager, Log log, WifiStatusProvider wifiStatusProvider,
            PreferenceManager preferenceManager, DataStorage dataStorage, FileFactory fileFactory,
            OfflineModeManager offlineModeManager, Resources resources,
            Provider<ActivityStateHandler> activityStateHandlerProvider,
            StorageMeterTaskFactory storageMeterTaskFactory,
            BaseActivityUtils baseActivityUtils, WarningFactory warningFactory,
            PackageNameHelper packageNameHelper, VaultSyncManager vaultSyncManager, NabUiUtils nabUiUtils,
            ActivityRuntimeState activityRuntimeState,
            LocalFileCacheInitializer localFileCacheInitializer, TelephonyManager telephonyManager,
            AccountManager accountManager, Provider<PlayNowHandler> playNowHandlerProvider) {
        this.context = context;
        this.userEndPoint = userEndPoint;
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.wifiStatusProvider = wifiStatusProvider;
        this.preferenceManager = preferenceManager;
        this.dataStorage = dataStorage;
        this.fileFactory = fileFactory;
        this.offlineModeManager = offlineModeManager;
        this.resources = resources;
        this.activityStateHandlerProvider = activityStateHandlerProvider;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.baseActivityUtils = baseActivityUtils;
        this.warningFactory = warningFactory;
        this.packageNameHelper = packageNameHelper;
        this.vaultSyncManager = vaultSyncManager;
        this.nabUiUtils = nabUiUtils;
        this.activityRuntimeState = activityRuntimeState;
        this.localFileCacheInitializer = localFileCacheInitializer;
        this.handler = new Handler(Looper.getMainLooper());
        this.telephonyManager = telephonyManager;
        this.accountManager = accountManager;
        this.playNowHandlerProvider = playNowHandlerProvider;
    }

    /**
     * Every action name is the package name plus a fixed suffix, so these strings match only
     * intents built for this package. For a package a.b this returns a.b.ACTION_CONTACTS.
     */
    @Override
    public final String getContactsActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_CONTACTS";
    }

    @Override
    public final String getPicturesActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_PICTURES";
    }

    @Override
    public final String getGalleryActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_GALLERY";
    }

    @Override
    public final String getMusicActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_MUSIC";
    }

    @Override
    public final String getPlayNowActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_PLAY_NOW";
    }

    @Override
    public final String getVideosActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_VIDEOS";
    }

    @Override
    public final String getDocumentsActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_DOCUMENTS";
    }

    @Override
    public final String getFilesActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_FILES";
    }

    /**
     * When BaseActivityUtils reports an override, the settings_action string resource replaces the
     * package-based name, and both routeIntent and isKnownAction then match that string instead.
     */
    @Override
    public final String getSettingsActionName() {
        return ((baseActivityUtils.isSettingsActionOverridden()) ? context
                .getString(R.string.settings_action) : packageNameHelper.getPackageName()
                + ".ACTION_SETTINGS");
    }

    @Override
    public final String getAboutActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_ABOUT";
    }

    @Override
    public final String getAnonymousActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_ANONYMOUS";
    }

    @Override
    public final String getMainActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_MAIN";
    }

    @Override
    public final String getLastActionName() {
        return packageNameHelper.getPackageName() + ".LAST_ACTION";
    }

    @Override
    public final String getShareActionName() {
        return packageNameHelper.getPackageName() + ".ACTION_SHARE";
    }

    /**
     * Starts routing with an empty bundle, which routeIntent fills with the extras for the chosen
     * screen.
     */
    @Override
    public final boolean handleIntent(Intent intent) {
        return routeIntent(intent, new Bundle());
    }

    /**
     * Maps an action to the screen that shows it, starts that screen and returns true. It returns
     * false for a null, empty or unknown action. The loop runs more than once only for
     * LAST_ACTION, which takes the action and bundle of the latest saved activity state and goes
     * round again. Because a saved action equal to LAST_ACTION is sent to the main menu instead,
     * the loop cannot repeat forever on that action.
     */
    private boolean routeIntent(Intent intent, Bundle extras) {
        Intent selectedIntent = null;
        while (true) {
            String action = intent.getAction();
            selectedIntent = null;
            if (TextUtils.isEmpty(action)) {
                return false;
            }
            if (getPicturesActionName().equals(action)) {
                extras.putString("adapter_type", "PICTURE");
                selectedIntent = new Intent(context, GridListViewPager.class);
                selectedIntent.putExtras(extras);
            } else if (getGalleryActionName().equals(action)) {
                extras.putString("adapter_type", "GALLERY");
                selectedIntent = new Intent(context, GridListViewPager.class);
                selectedIntent.putExtras(extras);
            } else {
                // The three category actions all open GridActivity, and the extras passed in
                // decide what it lists.
                if (((packageNameHelper.getPackageName() + ".ACTION_PICTURES_CATEGORY").equals(action))
                        || ((packageNameHelper.getPackageName() + ".ACTION_GALLERY_CATEGORY")
                                .equals(action))
                        || ((packageNameHelper.getPackageName() + ".ACTION_VIDEOS_CATEGORY")
                                .equals(action))) {
                    selectedIntent = new Intent(context, GridActivity.class);
                    selectedIntent.putExtras(extras);
                } else if (getMusicActionName().equals(action)) {
                    selectedIntent = new Intent(context, MusicViewPager.class);
                    // When the bundle marks a content picker, music opens the main menu instead,
                    // without the routed extras. The incoming intent's own extras are still copied
                    // onto it below.
                    if (extras != null) {
                        if(!extras.getBoolean("is_picker_for_get_content",false)) {
                            selectedIntent.putExtras(extras);
                        } else {
                            selectedIntent = new Intent(context, MainMenuActivity.class);
                        }
                    }
                } else if ((packageNameHelper.getPackageName() + ".ACTION_MUSIC_CATEGORY")
                        .equals(action)) {
                    selectedIntent = new Intent(context, SongsActivity.class);
                    selectedIntent.putExtras(extras);
                } else if ((packageNameHelper.getPackageName() + ".ACTION_MUSIC_ARTIST")
                        .equals(action)) {
                    selectedIntent = new Intent(context, ArtistViewPager.class);
                    selectedIntent.putExtras(extras);
                } else if (getPlayNowActionName().equals(action)) {
                    // PlayNowActivity is chosen only when the provider was injected and
                    // PlayNowHandler's static isEmpty reports false. Otherwise the music screen
                    // opens.
                    if (playNowHandlerProvider != null && !PlayNowHandler.isEmpty()) {
                        selectedIntent = new Intent(context, PlayNowActivity.class);
                    } else {
                        selectedIntent = new Intent(context, MusicViewPager.class);
                    }
                } else if (getVideosActionName().equals(action)) {
                    extras.putString("adapter_type", "MOVIE");
                    selectedIntent = new Intent(context, GridListViewPager.class);
                    selectedIntent.putExtras(extras);
                } else if (getDocumentsActionName().equals(action)) {
                    extras.putString("adapter_type", "DOCUMENT");
                    // Documents are sorted by versionCreated in descending order. The screen name
                    // falls back to the resource only when the caller did not supply one.
                    extras.putString("field", "versionCreated");
                    extras.putString("direction", "desc");
                    if (!extras.containsKey("name")) {
                        extras.putString("name", context.getString(R.string.documents_name));
                    }
                    extras.putInt("options_menu_res_id", R.menu.documents_options_menu);
                    selectedIntent = new Intent(context, GridListViewPager.class);
                    selectedIntent.putExtras(extras);
                } else if (getFilesActionName().equals(action)) {
                    // putDefaultExtra keeps any adapter type or name the caller already set. The
                    // branches above overwrite adapter_type instead.
                    putDefaultExtra(extras, "adapter_type", "REPOSITORY");
                    putDefaultExtra(extras, "name", context.getString(R.string.files_name));
                    selectedIntent = new Intent(context, ListActivity.class);
                    selectedIntent.putExtras(extras);
                } else if (getContactsActionName().equals(action)) {
                    extras.putString("adapter_type", "CONTACTS");
                    selectedIntent = new Intent(context, CloudContactsViewPager.class);
                    selectedIntent.putExtras(extras);
                } else if (getSettingsActionName().equals(action)) {
                    selectedIntent = new Intent(context, NabSettingsActivity.class);
                    selectedIntent.putExtras(extras);
                } else if (getAboutActionName().equals(action)) {
                    selectedIntent = new Intent(context, AboutActivity.class);
                    selectedIntent.putExtras(extras);
                } else if (getMainActionName().equals(action)) {
                    selectedIntent = new Intent(context, MainMenuActivity.class);
                } else if (getLastActionName().equals(action)) {
                    // The saved bundle replaces the routed extras, and the action is changed on
                    // the caller's intent object, so that object keeps the new action after
                    // routing.
                    ActivityState latestState = activityStateHandlerProvider.get().getLatestState();
                    if(latestState != null && !getLastActionName().equals(latestState.getActionName())) {
                        intent.setAction(latestState.getActionName());
                        extras = latestState.getBundle();
                        continue;
                    } else {
                        selectedIntent = new Intent(context, MainMenuActivity.class);
                    }
                } else if (getShareActionName().equals(action)) {
                    // Unlike the other branches, this one puts the extras on the incoming intent.
                    // They reach the new screen through the copy of the incoming intent's extras
                    // below.
                    selectedIntent = new Intent(context, GridListViewPager.class);
                    extras.putString("adapter_type", "SHARE");
                    intent.putExtras(extras);
                }
            }
            break;
        }
        // The incoming intent's extras are copied last, so any key they carry overrides the same
        // key set by a branch above. NEW_TASK combined with CLEAR_TASK leaves the chosen screen as
        // the only activity in its task.
        if (selectedIntent != null) {
            context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
            if (intent.getExtras() != null) {
                selectedIntent.putExtras(intent.getExtras());
            }
            selectedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(selectedIntent);
            return true;
        }
        log.verboseFormat(TAG, "not handled, action: %s", new Object[] {intent.getAction()});
        return false;
    }

    /**
     * Adds the specified key and value in the provided bundle if and only if the
     * specified key is not already present.
     */
    private static void putDefaultExtra(Bundle extras, String name, String value) {
        if (!extras.containsKey(name)) {
            extras.putString(name, value);
        }
    }

    /**
     * Returns false for every action while offline. The accepted set is narrower than
     * routeIntent's: documents, play-now, about, the category actions and the artist action are
     * not listed. ANONYMOUS is accepted here even though beginAuthentication, not routeIntent,
     * handles it.
     */
    @Override
    public final boolean isKnownAction(String action) {
        return !offlineModeManager.isOfflineState() && (getContactsActionName().equals(action)
                || getPicturesActionName().equals(action)
                || getGalleryActionName().equals(action) || getVideosActionName().equals(action)
                || getFilesActionName().equals(action) || getMusicActionName().equals(action)
                || getSettingsActionName().equals(action)
                || getAnonymousActionName().equals(action) || getMainActionName().equals(action)
                || getLastActionName().equals(action) || getShareActionName().equals(action));
    }

    /**
     * Synchronized on the manager, so it cannot interleave with beginAuthentication or
     * releaseResources. It calls userEndPoint.authenticate only when authInProgress is set and
     * nothing has been posted this round, and before that it unregisters the connectivity receiver
     * if one was registered. It can be reached directly, from the 200 ms runnable, from the
     * connectivity receiver and from the auth dialog receiver; authRequestPosted turns every call
     * after the first into a no-op until releaseResources. With authInProgress clear it only logs.
     */
    private synchronized void authenticateUser() {

        log.verboseFormat(TAG, "authenticateUser start");

        if(authRequestPosted) {
            log.verboseFormat(TAG, "authentication request already posted, just return");
        } else if(authInProgress) {
            if (telephonyReceiverRegistered) {
                try {
                    if (context != null) {
                        context.unregisterReceiver(telephonyReceiver);
                    }
                } catch (Exception e) {
                    // Unregistering a receiver that is no longer registered throws. The failure is
                    // printed and the flag is cleared anyway, so the next call does not try again.
                    e.printStackTrace();
                }
                telephonyReceiverRegistered = false;
            }
            authRequestPosted = true;
            userEndPoint.authenticate(authCallback, false);
        } else {
            log.verboseFormat(TAG, "authenticateUser, auth still in progressing");
        }
    }

    /**
     * Starts one sign-in round for the given intent and then routes that intent. All setup runs
     * under the manager's monitor, and authenticateUser, which is also synchronized, can be called
     * from inside it because the lock is reentrant.
     */
    @Override
    public final void beginAuthentication(Intent intent) {
            boolean isAuthenticationTokenValid = false;

        synchronized (this) {
            preferenceManager.checkVersionChange();

            // Must be set before the authenticateUser call below, or that call would only log.
            authInProgress = true;

            // Lets onConfigChanged react to client config updates while the round runs and after
            // it ends.
            apiConfigManager.addChangeListener(this);

            if (authResponseStage == null) {
                authResponseStage = Constants.AuthResponseStage.ALL_BLOCKED;
            }

            synchronized (this) {
                // The receiver's constructor registers it for auth-dialog resume broadcasts, and
                // releaseResources unregisters it and clears this field.
                authDialogReceiver = new AuthDialogEventReceiver();
            }

            this.authIntent = intent;

            log.verboseFormat(TAG, "initCallback()");

            // onResult runs when authentication succeeds and onError when it fails. Every onResult
            // path ends in releaseResources, and onError always calls it in its finally block.
            authCallback = new AbstractGuiCallback() {

                @Override
                public final void onResult(Object result) {
                    log.verboseFormat(TAG, "onSuccess()");
                    // The sign-in reached the contacts server too: the backup alarm waits for it.
                    preferenceManager.setAuthStatus(true);
                    boolean interruptedInAppInitSync = false;

                    initialSyncPassed = true;

                    log.verboseFormat(TAG, "sync enabled");

                    // make sure that a cloud account is present
                    if (!nabUiUtils.cloudAccountExists()) {
                        nabUiUtils.addAccount();
                    }
                    // syncNotified is cleared before the listener is added and the sync is
                    // requested. That way a notify left from an earlier request is not counted,
                    // and a notify for this request cannot arrive before the flag is reset.
                    synchronized (syncLock) {
                        syncNotified = false;
                    }
                    vaultSyncManager.addListener(IntentActivityManagerImpl.this);
                    Account account = accountManager
                            .getAccountsByType(resources.getString(R.string.account_type))[0];
                    vaultSyncManager.setAccount(account);
                    vaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.INITIAL);

                    boolean appInitialSyncSuccess = preferenceManager.isInitialSyncFinished();

                    // Waits only when neither the stored flag nor the sync manager reports a
                    // finished sync. The loop checks both conditions again after every wake, so a
                    // spurious wakeup does not end the wait. An interrupt ends the wait and skips
                    // the migrate step.
                    if (!appInitialSyncSuccess && !vaultSyncManager.isSyncCompleted()) {
                        synchronized (syncLock) {
                            log.verboseFormat(TAG, "wait for app initial sync completed");
                            try {
                                while (!syncNotified && !vaultSyncManager.isSyncCompleted()) {
                                    syncLock.wait();
                                }
                            } catch (InterruptedException e) {
                                log.verboseFormat(TAG, "getInterrupted");
                                interruptedInAppInitSync = true;
                            }
                        }
                        if (!interruptedInAppInitSync) {
                            log.verboseFormat(TAG, "get notified, continue");
                        }
                        vaultSyncManager.removeListener(IntentActivityManagerImpl.this);
                    } else {
                        log.verboseFormat(TAG,
                                "sessioninitialSyncCompleted: %b, appInitialSyncSuccess: %b",
                                vaultSyncManager.isSyncCompleted(), appInitialSyncSuccess);
                    }

                    // The local file cache is migrated only when the wait was not interrupted.
                    if (!interruptedInAppInitSync) {
                        localFileCacheInitializer.migrate();
                    }

                    // Success requires the stored initial sync to be finished or a partial sync to
                    // have started. If the first branch fails, isInitialSyncFinished was just read
                    // as false, so unless the stored flag changes between the two reads, an
                    // uninterrupted round goes to onError as err_generic and the last branch is
                    // reached only after an interrupt.
                    if (preferenceManager.isInitialSyncFinished()
                            || preferenceManager.isPartiallySyncStarted()) {
                        authResponseStage = Constants.AuthResponseStage.ALL_PASS;
                        connectedNetworkType = wifiStatusProvider.getActiveNetworkType();
                        log.verboseFormat(TAG,
                                "onSuccess, AuthResponseStage: %s, mConnectedNetworkType: %d",
                                authResponseStage, connectedNetworkType);
                        try {
                            IntentActivityAuthListener listener = getAuthListener();
                            if (listener != null) {
                                // The storage meter task and onAuthSucceed run only when a
                                // listener can still be reached. setAppOnline and releaseResources
                                // run either way.
                                storageMeterTaskFactory.create(null).execute();
                                listener.onAuthSucceed();
                            }
                            offlineModeManager.setAppOnline();
                        } finally {
                            // Running in finally means the round is released and authInProgress
                            // cleared even when the listener or the offline manager throws.
                            releaseResources(false);
                        }
                    }
                    else if (!interruptedInAppInitSync
                            && (!anonymousAction || !preferenceManager.isInitialSyncFinished())) {
                        log.verboseFormat(TAG, "sync enabled, initial sync failed, report as generic error");
                        ModelException exception = new ModelException("err_generic");
                        onError(exception);
                    } else {
                        log.verboseFormat(TAG,
                                "anonymous action! or interrupted: %b, no pop up",
                                interruptedInAppInitSync);

                        if (isOfflineModeAvailable()) {
                            authResponseStage = Constants.AuthResponseStage.OFFLINE_MODE_ONLY;
                        } else {
                            log.error(TAG, "config file might not be valid!");
                        }
                        connectedNetworkType = wifiStatusProvider.getActiveNetworkType();
                        releaseResources(false);
                    }
                }

                // Moves to offline mode when cached config allows it, tells the listener the stage
                // and whether config changed, and lets handleGuiException decide whether to show a
                // screen. A null exception marks the flow complete instead. The return value,
                // whether a screen was shown, is also passed as keepRef, so authIntent survives
                // only while an error screen is up.
                @Override
                public final boolean onError(Exception exception) {
                    boolean consumed = false;
                    log.verboseFormat(TAG, "onError()");

                    if (isOfflineModeAvailable()) {
                        authResponseStage = Constants.AuthResponseStage.OFFLINE_MODE_ONLY;
                    } else {
                        log.error(TAG, "config file might not be valid!");
                    }

                    connectedNetworkType = wifiStatusProvider.getActiveNetworkType();

                    try {
                        if (exception != null) {
                            IntentActivityAuthListener listener = getAuthListener();
                            if (listener != null) {
                                listener.onAuthFailed(authResponseStage, configUpdated);
                            } else {
                                log.verboseFormat(TAG, "mAuthListener is null");
                            }
                            consumed = handleGuiException(exception);
                        } else {
                            authComplete = true;
                        }
                        offlineModeManager.setNetworkError(exception);
                    } finally {
                        releaseResources(consumed);
                    }
                    return consumed;
                }

            };

            log.verboseFormat(TAG, "authenticateUser.called");

            /*
             * fall back to offline mode whenever the cached config allows it
             */
            if (AuthResponseStage.ALL_PASS != authResponseStage) {
                // A stage already at ALL_PASS from an earlier round is kept. Any other stage,
                // including the new ALL_BLOCKED, is raised to OFFLINE_MODE_ONLY before the network
                // is tried when cached config allows it.
                if (isOfflineModeAvailable()) {
                    authResponseStage = Constants.AuthResponseStage.OFFLINE_MODE_ONLY;
                }
            }

            // The extra lets a caller skip a fresh sign-in only when the stage is already
            // ALL_PASS. For example, with the extra true and the stage at OFFLINE_MODE_ONLY,
            // waitingForAuth is still true.
            isAuthenticationTokenValid = intent.getBooleanExtra("no_auth_if_succeed_earlier", false);
            boolean waitingForAuth = !isAuthenticationTokenValid || AuthResponseStage.ALL_PASS != authResponseStage;


            if( waitingForAuth ) {
                // With no Wi-Fi and no mobile data the call is deferred. The receiver retries on a
                // connectivity change and the runnable retries once after 200 ms, and
                // authRequestPosted stops both from calling the endpoint.
                if (wifiStatusProvider.isWifiConnected()
                        || (TelephonyManager.DATA_CONNECTED == telephonyManager.getDataState())) {
                    authenticateUser();
                } else {
                    context.registerReceiver(telephonyReceiver, new IntentFilter(
                            "android.net.conn.CONNECTIVITY_CHANGE"));
                    telephonyReceiverRegistered = true;
                    handler.postDelayed(authRunnable, 200);
                }
            } else {
                log.verboseFormat(TAG, "no need for auth, mAuthResponseStage: %s, flag noAuthIfSucceed: %b", authResponseStage, intent.getBooleanExtra("no_auth_if_succeed_earlier", false));
            }

            // Set to RUNNING even when no sign-in is needed. cancelAuth switches it to EXITING.
            apiConfigManager.setApplicationState(ApplicationState.RUNNING);

            // An anonymous intent only starts the sign-in and opens no screen. Any other intent is
            // routed at once, carrying waiting_for_auth, so its screen can open before the result
            // arrives.
            if (getAnonymousActionName().equals(authIntent.getAction())) {
                anonymousAction = true;
                log.verboseFormat(TAG, "anonymous action, don't need launch activity");
            } else {
                anonymousAction = false;
                authIntent.putExtra("waiting_for_auth", waitingForAuth);
                handleIntent(authIntent);
            }
        }
    }

    @Override
    public final AuthResponseStage getAuthResponseStage() {
        return authResponseStage;
    }

    @Override
    public final void setAuthResponseStage(AuthResponseStage value) {
        authResponseStage = value;
    }

    /**
     * Ends a sign-in round. It unregisters the auth dialog receiver if there is one and clears the
     * posted, in-progress and anonymous flags, so the next beginAuthentication or authenticateUser
     * starts fresh. keepRef true keeps authIntent, which onError requests when it showed an error
     * screen.
     */
    private void releaseResources(boolean keepRef) {
        synchronized (this) {
            log.verboseFormat(TAG, "releaseResources, keepRef: %b", keepRef);

            synchronized (this) {
                if (authDialogReceiver != null) {
                    AuthDialogEventReceiver receiver = authDialogReceiver;
                    context.unregisterReceiver(receiver);
                    authDialogReceiver = null;
                }
            }

            if (!keepRef) {
                authIntent = null;
            }

            authRequestPosted = false;
            authInProgress = false;
            anonymousAction = false;
        }
    }

    final IntentActivityAuthListener getAuthListener() {
        return (authListener != null) ? authListener.get() : null;
    }

    /**
     * A null value is ignored and the previous listener is kept. Only reset clears it.
     */
    @Override
    public final void setAuthListener(IntentActivityAuthListener value) {
        log.verboseFormat(TAG, "setIntentActivityAuthListener: %s", value);
        if (value != null) {
            authListener = new WeakReference<IntentActivityAuthListener>(value);
        }
    }

    /**
     * Cancels a running request and marks the app EXITING. releaseResources runs in finally
     * whether or not a request was running.
     */
    @Override
    public final void cancelAuth() {
        log.verboseFormat(TAG, "onCancelAuth.called");
        try {
            if (authInProgress) {
                apiConfigManager.setApplicationState(ApplicationState.EXITING);
                if (userEndPoint != null) {
                    userEndPoint.cancelAuthentication();
                } else {
                    log.verboseFormat(TAG, "mUserEndPoint is null");
                }
            } else {
                log.verboseFormat(TAG, "no auth yet!");
            }

        } finally {
            releaseResources(false);
        }
    }

    @Override
    public final boolean isAuthInProgress() {
        return authInProgress;
    }

    /**
     * The listener closes the app; the round is released whether or not a listener was reachable.
     */
    @Override
    public final void closeApp() {
        IntentActivityAuthListener listener = getAuthListener();
        if (listener != null) {
            listener.closeApp();
        } else {
            log.error(TAG, "closeApp, mAuthListener is null");
        }
        releaseResources(false);
    }

    /**
     * Returns false only when no listener can be reached, which tells the callers to post one
     * delayed retry.
     */
    private boolean handleOnAuthReadOnly() {
        boolean handled = true;
        IntentActivityAuthListener listener = getAuthListener();
        log.verboseFormat(TAG, "handleOnAuthReadOnly, mAuthListener: %s", listener);
        if (listener != null) {
            listener.onAuthReadOnly(true);
        } else {
            // callback to listener may have not been ready, post a message
            // again.
            handled = false;
        }
        return handled;
    }

    /**
     * Marks config as updated every time, but notifies the listener only while the app is in
     * offline mode. If no listener can be reached yet, one retry runs a second later on the main
     * thread, and the result of that retry is not checked.
     */
    @Override
    public final void onReadOnlyRequested() {
        configUpdated = true;
        if (offlineModeManager.isAppInOfflineMode() && !handleOnAuthReadOnly()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleOnAuthReadOnly();
                }
            }, 1000);
        }
    }

    /**
     * Keeps the print-shop launcher icon in step with the config flag, changing the component
     * state only when the two differ. For client config changes it also marks configUpdated and,
     * while the stage is OFFLINE_MODE_ONLY, tells the listener the app is read-only, using the
     * same one-second retry.
     */
    @Override
    public void onConfigChanged(ConfigChangedType type) {
        boolean enabledInManifest = PrintShopIconUtils.isIconEnabled(context.getPackageManager(),
                context.getPackageName());
        boolean featureEnabled = apiConfigManager.isFujiPrintServiceEnabled();
        if(enabledInManifest != featureEnabled)
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (featureEnabled)
            {
                PrintShopIconUtils.enableIcon(packageManager, packageName);
            }
            else
            {
                PrintShopIconUtils.disableIcon(packageManager, packageName);
            }
        }

        if (ConfigChangedType.CLIENT == type || ConfigChangedType.CARRIER_AND_CLIENT == type) {
            configUpdated = true;
            if ((AuthResponseStage.OFFLINE_MODE_ONLY == authResponseStage) && !handleOnAuthReadOnly()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleOnAuthReadOnly();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Starts an anonymous round only when none is running. The anonymous action makes
     * beginAuthentication authenticate without routing to any screen.
     */
    @Override
    public final void doAuthIfNeeded() {
        if (!authInProgress) {
            log.verboseFormat(TAG, "doAuthIfNeeded, try to auth user");
            authComplete = false;
            beginAuthentication(new Intent(getAnonymousActionName()));
        }
    }

    @Override
    public final boolean isConfigUpdated() {
        return configUpdated;
    }

    /**
     * Offline mode needs the client config to have been saved by this exact app version and the
     * carrier, client and snc config files to all exist. For example, a saved version of 41
     * against a current version of 42 gives cmp -1 and returns false without checking any file.
     */
    public final boolean isOfflineModeAvailable() {
        boolean result = false;
        File carrierConfigFile;
        File clientConfigFile;
        File sncConfigFile;
        int savedConfigAppVersion = preferenceManager.getClientConfigAppVersion();
        int currentAppVersion = packageNameHelper.getVersionCode();
        int cmp = savedConfigAppVersion - currentAppVersion;
        if (cmp != 0) {
            log.verboseFormat(TAG, "not equal, savedConfigAppVersion: %d, currentAppVersion: %d",
                    savedConfigAppVersion, currentAppVersion);
        } else {
            carrierConfigFile = FileFactory.createFile(dataStorage.getCarrierConfigPath());
            if (!carrierConfigFile.exists()) {
                log.verboseFormat(TAG, "no carriers");
            } else {
                clientConfigFile = FileFactory.createFile(dataStorage.getClientConfigPath());
                if (!clientConfigFile.exists()) {
                    log.verboseFormat(TAG, "no client config");
                } else {
                    sncConfigFile = FileFactory.createFile(dataStorage.getSncConfigPath());
                    if (!sncConfigFile.exists()) {
                        log.verboseFormat(TAG, "no snc config");
                    } else {
                        log.verboseFormat(TAG, "all good, offline mode!");
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return <code>true</code> if the authentication flow was flagged as complete
     */
    @Override
    public final boolean isAuthComplete() {
        return authComplete;
    }

    /**
     * Returns the manager to its state before any sign-in: the stored sync flags are cleared, the
     * round is released, the network type goes back to -1, and the stage and listener become null.
     * The next beginAuthentication therefore starts from ALL_BLOCKED. initialSyncPassed is not
     * cleared here.
     */
    @Override
    public final void reset() {
        offlineModeManager.markLoggedOut();
        preferenceManager.setInitialSyncFinished(false);
        preferenceManager.setPartiallySyncStarted(false);
        releaseResources(false);
        connectedNetworkType = -1;
        authResponseStage = null;
        authListener = null;
    }

    /**
     * Wakes the success callback waiting on syncLock. The flag is set before notifyAll so the
     * waiter's loop sees it and stops waiting.
     */
    @Override
    public void onSyncSucceed(long initialSyncReason, long initialSyncAction, boolean isError) {
        log.verboseFormat(TAG, "onSyncSucceed.called");
        synchronized (syncLock) {
            syncNotified = true;
            syncLock.notifyAll();
        }
    }

    /**
     * A failed sync wakes the waiter in the same way. Afterwards the callback decides between
     * success and failure from the stored sync flags, not from which of these two methods ran.
     */
    @Override
    public void onSyncFailed() {
        log.verboseFormat(TAG, "sync failed!, notify");
        synchronized (syncLock) {
            syncNotified = true;
            syncLock.notifyAll();
        }
    }

    /**
     * True after any successful authentication response, even if the stage never reached ALL_PASS.
     * It is also true whenever the stage is ALL_PASS, including when that was set through
     * setAuthResponseStage.
     */
    @Override
    public final boolean isAuthPassed() {
        return initialSyncPassed || AuthResponseStage.ALL_PASS == authResponseStage;
    }

    @Override
    public final boolean isInitialSyncSucceeded() {
        return preferenceManager.isInitialSyncFinished();
    }

    /**
     * Retries authentication when the auth dialog reports that it has resumed. The constructor
     * registers the receiver, so creating one is enough to start receiving.
     */
    private class AuthDialogEventReceiver extends BroadcastReceiver {
        public AuthDialogEventReceiver() {
            IntentFilter filter = new IntentFilter(
                    "com.bridato.syncdrive.android.ui.atp.AUTH_DIALOG_RESUMED");

            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean retry = true;
            boolean inRegistrationProcess = false;
            boolean forceClose = false;

            if (intent != null) {
                inRegistrationProcess = intent.getBooleanExtra("app_in_registration_process",
                        false);
                forceClose = intent.getBooleanExtra("activity_force_closed", false);
                log.verboseFormat(TAG, "appInReg: %b, appForceClosed: %b",
                        inRegistrationProcess, forceClose);
            }

            // A broadcast with neither flag, or a null intent, retries only when the feature
            // string is set and not "default". No retry happens during registration, and a
            // force-close outside registration keeps retry true.
            if (intent == null || !(inRegistrationProcess || forceClose)) {
                log.verboseFormat(TAG, "resume, AuthDialogEventReceiver.onReceive: Finishing the retry dialog.");
                String featureString = apiConfigManager.getFeatureString();
                if (TextUtils.isEmpty(featureString)
                        || "default".equals(featureString)) {
                    retry = false;
                }
            } else if (inRegistrationProcess) {
                // no retry while the registration is running
                retry = false;
            }
            if (retry) {
                authenticateUser();
            }
        }
    }

    /**
     * Handles the connectivity broadcasts registered by beginAuthentication. It ignores them once
     * the round has been released, and otherwise calls authenticateUser as soon as the device
     * reports an internet connection.
     */
    class TelephonyStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.verboseFormat(TAG, "onReceive.called");
            if (!authInProgress) {
                log.verboseFormat(TAG, "onReceive, auth is not under processing, may get canceled or finished already.");
                return;
            }
            if (wifiStatusProvider.isInternetConnected()) {
                log.verboseFormat(TAG, " data connection established, do auth");
                authenticateUser();
            } else {
                log.verboseFormat(TAG, "no data connection");
            }
        }
    }
}
