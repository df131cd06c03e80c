/*
 * Decides when to ask the Android sync framework for a vault sync, and keeps the local sync state
 * in step with the sync broadcasts. Local timestamp preferences and list queries come in through
 * onSharedPreferenceChanged and scheduleSync. These pick a RequestSyncType and a delay, then post
 * the single shared SyncRunnable on the main-looper handler, and the runnable filters out noise
 * before calling requestSync. onReceive updates the volatile state that scheduleSync and
 * isLocalDataInSync read, passes results to weakly held listeners, and starts story and flashback
 * regeneration. requestSync and cancelSync do nothing until setAccount has supplied an account.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.info.DeviceInfo;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.content.IntentFilterFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Triggers vault syncs through the sync adapter, tracks their results from broadcast intents
 * and notifies the registered listeners.
 *
 * Requests arriving within a short period of time are throttled into a single trigger.
 */
@Singleton
public class VaultSyncManager extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener,
        Constants {

    private static final String TAG = "VaultSyncManager";

    /**
     * Preference keys whose stored values are local change timestamps; the largest of them becomes
     * latestLocalChanged, and a write to any of them clears dirtyLocalDb.
     */
    private static final String[] SYNC_TIMESTAMP_KEYS = new String[] {
            "data_change_type_all_timestamp",
            "data_change_type_delete_timestamp",
            "data_change_type_favorite_timestamp",
            "data_change_type_upload_timestamp",
    };

    /**
     * Loaded from PreferenceManager at construction; initialSyncFinished is persisted as it turns
     * true, while partiallySyncStarted is cleared only in memory on success.
     */
    private volatile boolean initialSyncFinished;
    private volatile boolean partiallySyncStarted;
    private volatile Account account;
    private final Log log;
    private final Context context;
    private final String authority;
    /**
     * Set by markLocalDbDirty and cleared by any write to a sync timestamp key; while it is set,
     * isLocalDataInSync returns false.
     */
    private volatile boolean dirtyLocalDb;
    /**
     * Starts true, so isLocalDataInSync can report in sync before any result broadcast arrives.
     */
    private volatile boolean lastSyncSuccess = true;
    /**
     * Turns true on the first success or failure broadcast and stays true until resetSyncState;
     * until then scheduleSync drops requests that come within the base interval of the last issue.
     */
    private volatile boolean syncCompleted;
    private volatile boolean syncInProgress;
    /**
     * Epoch milliseconds read from the success broadcast; compared with latestLocalChanged and
     * used to space NORMAL triggers.
     */
    private volatile long lastSyncFinishedTime;
    /**
     * Newest local change timestamp seen; it is only ever raised, by loadLocalTimestamps and
     * onSharedPreferenceChanged.
     */
    private volatile long latestLocalChanged;
    /**
     * One runnable is reused for every trigger, and each scheduleSync or requestSync removes its
     * pending post first, so at most one trigger waits on the handler.
     */
    private SyncRunnable syncRunnable;
    /**
     * Number of consecutive successful syncs that brought no changes; a sync with changes, a
     * failure, or an hour past accumulationStartTime resets it to zero, and it drives the growing
     * delays in scheduleSync.
     */
    private final AtomicInteger accumulationCount = new AtomicInteger(0);
    /**
     * Time the current run of empty syncs began, or 0 when no run is being counted.
     */
    private volatile long accumulationStartTime;
    private final PreferencesEndPoint preferencesEndPoint;
    private final PreferenceManager preferenceManager;

    /**
     * Weak references keep this singleton from holding listeners alive; cleared references stay in
     * the list and are skipped when notifying, and every access locks on the list itself.
     */
    final List<WeakReference<OnVaultSyncListener>> listeners = new ArrayList<WeakReference<OnVaultSyncListener>>();
    private IntentsBuilder intentsBuilder;
    Handler handler;

    /**
     * latestIssued is the time of the last requestSync that had an account, and 0 means none has
     * been issued yet.
     */
    private long lastSyncRequestedTime, latestIssued;
    /**
     * Counts from the last success broadcast; a lastSyncedCount of 0 sends scheduleSync into the
     * accumulation branch.
     */
    private long lastSyncedCount, deletedCount;
    private int triggerCount;
    /**
     * Stamped whenever SyncRunnable runs a DATA_CHANGED or PULL_TO_REFRESH trigger; it spaces out
     * pull-to-refresh delays.
     */
    private long lastPullToRefreshTime;

    private ThreadFactory threadFactory;
    private final IntentFactory intentFactory;
    /**
     * Set when a sync brought changes before the home screen was ever shown, so the first success
     * after it is shown regenerates stories even with no new changes.
     */
    private boolean storyRegenPending;
    private ApiConfigManager apiConfigManager;
    NabUtil nabUtil;

    @Inject
    public VaultSyncManager(Log log, Context context, PreferencesEndPoint preferencesEndPoint,
            PreferenceManager preferenceManager, IntentFilterFactory intentFilterFactory, LooperUtils looperUtils,
            IntentFactory intentFactory, ThreadFactory threadFactory, IntentsBuilder intentsBuilder,
            ApiConfigManager apiConfigManager, NabUtil nabUtil) {
        this.log = log;
        this.context = context;
        // Content authority under which syncs are requested, cancelled and checked for activity.
        this.authority = this.context.getPackageName() + ".vault.sync";

        IntentFilter intentFilter = intentFilterFactory.createIntentFilterWithAction("com.bridato.syncdrive.intent.action.VAULT_SYNC_STARTED");
        intentFilter.addAction("com.bridato.syncdrive.intent.action.VAULT_SYNC_FAILED");
        intentFilter.addAction("com.bridato.syncdrive.intent.action.VAULT_SYNC_PARTIALLY_SUCCEED");
        intentFilter.addAction("com.bridato.syncdrive.intent.action.VAULT_SYNC_SUCCEED");
        // Receives the four vault sync actions; broadcasts to a receiver registered this way are
        // delivered on the main thread.
        this.context.registerReceiver(this, intentFilter);

        this.preferencesEndPoint = preferencesEndPoint;
        this.preferenceManager = preferenceManager;
        // Reading the persisted flags means a sync recorded earlier is not treated again as the
        // first one.
        this.initialSyncFinished = this.preferenceManager.isInitialSyncFinished();
        this.partiallySyncStarted = this.preferenceManager.isPartiallySyncStarted();
        this.handler = new Handler(LooperUtils.getMainLooper());

        // Register for Pref Change
        this.preferencesEndPoint.getPreferences().registerOnSharedPreferenceChangeListener(this);

        // Seeds latestLocalChanged from the stored timestamps, so the first isLocalDataInSync also
        // weighs changes made before construction.
        loadLocalTimestamps();

        syncRunnable = new SyncRunnable();
        this.intentFactory = intentFactory;
        this.threadFactory = threadFactory;
        this.intentsBuilder = intentsBuilder;
        this.apiConfigManager = apiConfigManager;
        this.nabUtil = nabUtil;
    }

    public final void setAccount(Account account) {
        log.verboseFormat(TAG, "setAccount: %s", account);
        this.account = account;
    }

    /**
     * The listener is added on a new thread, so it joins the list some time after this returns; a
     * listener already present, compared by identity, is not added twice.
     */
    public final void addListener(final OnVaultSyncListener listener) {
        threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (WeakReference<OnVaultSyncListener> ref : listeners) {
                        if (listener == ref.get()) {
                            return;
                        }
                    }

                    listeners.add(new WeakReference<OnVaultSyncListener>(listener));
                }
            }
        }).start();
    }

    /**
     * Removes the first reference to this listener, compared by identity, on a new thread as well;
     * a listener not in the list is ignored.
     */
    public final void removeListener(final OnVaultSyncListener listener) {
        threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listener == listeners.get(i).get()) {
                            listeners.remove(i);
                            break;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Keeps the state read by scheduleSync and isLocalDataInSync in step with the vault sync broadcasts.
     */
    @Override
    public void onReceive(Context c, Intent i) {
        if ("com.bridato.syncdrive.intent.action.VAULT_SYNC_STARTED".equals(i.getAction())) {
            syncInProgress = true;
        } else if ("com.bridato.syncdrive.intent.action.VAULT_SYNC_SUCCEED".equals(i.getAction())) {
            // firstSync forces shouldRefreshUi to true for the first success ever recorded.
            boolean firstSync = false;
            if (!initialSyncFinished) {
                firstSync = true;
                preferenceManager.setInitialSyncFinished(true);
                initialSyncFinished = true;
            }

            syncCompleted = true;
            lastSyncSuccess = true;
            syncInProgress = false;
            partiallySyncStarted = false;
            // Each success joins the empty-sync run, and the first one stamps the run start; the
            // block below undoes this if the sync brought changes. Example: three empty successes
            // leave a count of 3 and the start time of the first.
            if (1 == accumulationCount.incrementAndGet()) {
                accumulationStartTime = System.currentTimeMillis();
            }

            // Extras missing from the broadcast read as 0.
            lastSyncFinishedTime = i.getLongExtra("vault_sync_finished_timestamp", 0);
            lastSyncRequestedTime = i.getLongExtra("vault_sync_requested_timestamp", 0);
            lastSyncedCount = i.getLongExtra("vault_sync_total_updated_count", 0);
            deletedCount = i.getLongExtra("vault_sync_deleted_count", 0);

            if (0 < lastSyncedCount) {
                accumulationCount.set(0);
                accumulationStartTime = 0;
            }

            log.verboseFormat(TAG, "succeed, took %dms, syncedCount: %d, startOfAcc: %dms, accSyncs: %d",
                    lastSyncFinishedTime - lastSyncRequestedTime, lastSyncedCount, accumulationStartTime, accumulationCount.get());

            synchronized (listeners) {
                for (WeakReference<OnVaultSyncListener> ref : listeners) {
                    if (null != ref.get()) {
                        // shouldRefreshUi is true on the first sync or when the request asked for
                        // it, which requestSync does for every type but DATA_CHANGED.
                        ref.get().onSyncSucceed(lastSyncedCount, deletedCount,
                                firstSync || i.getBooleanExtra("vault_sync_to_refresh_ui", false));
                    }
                }
            }

            // Story and flashback work only starts once the home screen has been shown; before
            // that, a sync with changes only sets storyRegenPending.
            if (nabUtil.getNabPreferences().getBoolean("home_screen_ever_shown", false)) {
                if (0 < lastSyncedCount || storyRegenPending) {
                    log.verboseFormat(TAG, "Regenerating stories since Sync has changed");
                    if (apiConfigManager.isFeatureFlagOn("smartAlbums")) {
                        try {
                            Intent service = intentsBuilder.createStoryServiceIntent();
                            context.startService(service);
                        } catch (Exception e) {
                            log.verboseFormat(TAG, "Exception at startService(StoryGenerationService.class)");
                        }
                    }
                    // Cleared whether or not the story service was started.
                    storyRegenPending = false;
                }
                // Regenerate flashbacks when they were never generated or files were deleted.
                SharedPreferences pref = nabUtil.getNabPreferences();
                // Flashbacks count as not created while neither trigger flag has been written.
                boolean flashbacksNotCreated = !pref.getBoolean("FLASHBACK_TRIGGRED_ON_UPGRADE", false)
                        && !pref.getBoolean("FLASHBACK_TRIGGRED_ABSTRACTLAUNCHER", false);
                if (flashbacksNotCreated || 0 < deletedCount) {
                    log.verboseFormat(TAG, "Regenerating FB since Sync has changed");
                    if (apiConfigManager.isFlashBackEnabled()) {
                        Intent flashbacks = intentsBuilder.createFlashBacksServiceIntent();
                        try {
                            context.startService(flashbacks);
                        } catch (Exception e) {
                            log.verboseFormat(TAG, "Exception at startService(FlashBacksGenerationService.class)");
                        }
                        // Written only when flashbacks are enabled, even if startService threw, so
                        // later syncs regenerate them only on deletions.
                        nabUtil.getNabPreferences().edit().putBoolean("FLASHBACK_TRIGGRED_ABSTRACTLAUNCHER", true).apply();
                    }
                }
            } else {
                if (0 < lastSyncedCount) {
                    // regenerate stories once the home screen has been shown
                    storyRegenPending = true;
                }
            }

        } else if ("com.bridato.syncdrive.intent.action.VAULT_SYNC_PARTIALLY_SUCCEED".equals(i.getAction())) {
            // A partial result leaves syncInProgress, syncCompleted and the accumulation state
            // alone; it only reports progress, and an empty one is logged but not reported.
            long partialyCount = i.getLongExtra("vault_sync_total_updated_count", 0);
            deletedCount = i.getLongExtra("vault_sync_deleted_count", 0);

            log.verboseFormat(TAG, "partially succeed, partiallyCount: %d", partialyCount);

            if (partialyCount > 0) {
                if (!partiallySyncStarted) {
                    preferenceManager.setPartiallySyncStarted(true);
                    partiallySyncStarted = true;
                }

                synchronized (listeners) {
                    for (WeakReference<OnVaultSyncListener> ref : listeners) {
                        if (null != ref.get()) {
                            // Partial updates always ask listeners to refresh the UI.
                            ref.get().onSyncSucceed(partialyCount, deletedCount, true);
                        }
                    }
                }
            }

        } else if ("com.bridato.syncdrive.intent.action.VAULT_SYNC_FAILED".equals(i.getAction())) {
            // lastSyncSuccess false makes isLocalDataInSync return false, so the next scheduleSync tries
            // DATA_CHANGED when a local change is newer than the last issue.
            syncCompleted = true;
            lastSyncSuccess = false;
            syncInProgress = false;

            // A failure ends the empty-sync run, so the next accumulation-branch schedule starts
            // over at ACCUMULATION_INIT.
            accumulationCount.set(0);
            accumulationStartTime = 0;

            long timeTaken = i.getLongExtra("vault_sync_finished_timestamp", 0) - i.getLongExtra("vault_sync_requested_timestamp", 0);

            log.verboseFormat(TAG, "failed, took %dms", timeTaken);
            synchronized (listeners) {
                for (WeakReference<OnVaultSyncListener> ref : listeners) {
                    if (null != ref.get()) {
                        ref.get().onSyncFailed();
                    }
                }
            }

        } else {
            // should not happen
            log.error(TAG, "not supported action: %s", i.getAction());
        }
    }

    /**
     *
     * @param dto query of the shown list, or null; a first page query that allows sync counts as pull to refresh
     */
    public final void scheduleSync(ListQueryDto dto) {
        // Picks one trigger in priority order (DATA_CHANGED, then PULL_TO_REFRESH, then
        // accumulation or NORMAL) and posts syncRunnable with a delay; SyncRunnable later decides
        // whether requestSync is really called.
        long now = System.currentTimeMillis();
        // The base spacing doubles while a sync runs: 5000ms in progress, 2500ms otherwise.
        long triggerBaseInterval = syncInProgress ? 5000 : 2500;

        // Until the first result broadcast, a request within the base interval of the last issue
        // is dropped; while latestIssued is still 0 this check never drops anything.
        if (!syncCompleted && now - latestIssued < triggerBaseInterval) {
            log.verboseFormat(TAG, "session initial sync is not complete, just ignore!");
            return;
        }

        // Clears any trigger still waiting, so only the one chosen below is pending.
        handler.removeCallbacks(syncRunnable);

        boolean scheduled = false;
        // local changes come first, then other triggers.
        if (!isLocalDataInSync()) {
            // Taken when isLocalDataInSync is false. Issues only if nothing was issued yet or a local
            // change is newer than the last issue, so one change leads to at most one DATA_CHANGED
            // run.
            if (0 == latestIssued || latestIssued < latestLocalChanged) {
                syncRunnable.requestType = RequestSyncType.DATA_CHANGED;
                handler.postDelayed(syncRunnable, 0);
                scheduled = true;
            } else {
                log.verboseFormat(TAG, "latestIssued: %dms, localChanged: %dms", latestIssued, latestLocalChanged);
            }
        }

        // pull to refresh: first page of a query that allows sync
        if (!scheduled && null != dto && 1 >= dto.getStartItem() && dto.isSyncAllowed()) {
            syncRunnable.requestType = RequestSyncType.PULL_TO_REFRESH;
            // Fires at once if the last pull-to-refresh trigger ran more than twice the base
            // interval ago (over 5000ms when idle); otherwise it waits one base interval, and
            // repeated pulls just replace the pending post.
            if (now - lastPullToRefreshTime > 2 * triggerBaseInterval) {
                handler.postDelayed(syncRunnable, 0);
            } else {
                handler.postDelayed(syncRunnable, triggerBaseInterval);
            }
            scheduled = true;
        }

        if (!scheduled) {
            // The last success brought no changes, so the delay backs off with the number of empty
            // syncs in a row.
            if (0 == lastSyncedCount) {
                long interval = 0;
                boolean syncAccumulationReset = false;
                // An hour after the run began, the counters reset and the trigger goes out at once
                // as ACCUMULATION_RESET.
                if (0 != accumulationStartTime && 3600000L <= (now - accumulationStartTime)) {
                    // after the accumulation time period, reset the state
                    accumulationStartTime = 0;
                    accumulationCount.set(0);

                    syncAccumulationReset = true;
                    syncRunnable.requestType = RequestSyncType.ACCUMULATION_RESET;
                }
                if (0 == accumulationCount.get()) {
                    // A fresh run waits one base interval, or nothing right after a reset.
                    interval = syncAccumulationReset ? 0 : triggerBaseInterval;

                    if (!syncAccumulationReset) {
                        syncRunnable.requestType = RequestSyncType.ACCUMULATION_INIT;
                    }
                } else if (3 >= accumulationCount.get()) {
                    // grows with the cube of the accumulation count, at least 90s
                    interval = Math.max(3 * 30000L, triggerBaseInterval * accumulationCount.get() * accumulationCount.get()
                            * accumulationCount.get());
                    // Example with a 2500ms base: a count of 2 gives 20000ms, raised to 90000ms,
                    // and a count of 3 gives 67500ms, also raised to 90000ms.
                    syncRunnable.requestType = RequestSyncType.ACCUMULATION_PROJECTION;
                } else {
                    // grows with the fourth power of the accumulation count, at most one hour
                    interval = Math.min(triggerBaseInterval * accumulationCount.get() * accumulationCount.get() *
                            accumulationCount.get() * accumulationCount.get(), 60 * 60 * 1000L);
                    // Example with a 2500ms base: a count of 4 gives 640000ms, 6 gives 3240000ms,
                    // and 7 would give 6002500ms, so it is capped at 3600000ms.
                    syncRunnable.requestType = RequestSyncType.ACCUMULATION_PROJECTION;
                }

                // never wait past the next accumulation reset;
                // 3600000L - (now - accumulationStartTime) indicate how many milliseconds left till next reset.
                long diff = Math.abs(3600000L - (now - accumulationStartTime));
                long delay = Math.min(interval, diff);
                handler.postDelayed(syncRunnable, delay);
            } else {
                // The last success brought changes: fire at once if it finished over 60000ms ago
                // and the last issue is at least 30000ms old.
                syncRunnable.requestType = RequestSyncType.NORMAL;
                if (60000 < (now - lastSyncFinishedTime) && 30000 <= (now - latestIssued)) {
                    handler.postDelayed(syncRunnable, 0);
                } else {
                    // retry in 30s
                    handler.postDelayed(syncRunnable, 30000);
                }
            }
        }
    }

    /**
     * True only when the db is not dirty, the last result was a success, and either no result has
     * arrived since reset or the newest local change predates the last finish. Example: a change
     * at 1000 with a finish at 2000 gives true, and a change at 3000 gives false.
     */
    public final boolean isLocalDataInSync() {
        boolean yearnedForSync = !dirtyLocalDb && lastSyncSuccess;
        if (yearnedForSync) {
            return !syncCompleted || (latestLocalChanged < lastSyncFinishedTime);
        }

        log.verboseFormat(TAG, "dirtyLocalDb: %b, lastSyncSuccess: %b", dirtyLocalDb, lastSyncSuccess);
        return false;
    }

    /**
     * Keeps isLocalDataInSync false until a sync timestamp preference is written.
     */
    public final void markLocalDbDirty() {
        this.dirtyLocalDb = true;
    }

    public final boolean isSyncCompleted() {
        return syncCompleted;
    }

    /**
     * Sends no request id.
     */
    public final boolean requestSync(RequestSyncType requestType) {
        return requestSync(requestType, null);
    }

    /**
     *
     * @param requestType type of the request; initial syncs are run by the SyncAdapterIntentService
     * @param id request id passed along with the sync extras
     * @return true if a sync was requested, false if there's no account
     */
    public final boolean requestSync(RequestSyncType requestType, String id) {
        boolean requested = false;
        if (null != account) {
            // A direct request replaces any trigger waiting on the handler.
            handler.removeCallbacks(syncRunnable);

            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            // The id is meant to come back on result broadcasts, where VaultSyncRequest compares
            // it with its own.
            bundle.putString("vault_sunc_request_id", id);
            triggerCount++;

            long now = System.currentTimeMillis();
            log.verboseFormat(TAG, "trigger a sync, interval: %dms, nowIssued: %dms, total triggered: %d",
                    now - latestIssued, now, triggerCount);

            // Recorded for INITIAL too, so the scheduleSync gate and the SyncRunnable noise checks
            // measure from here.
            latestIssued = now;
            bundle.putLong("vault_sync_requested_timestamp", latestIssued);
            // DATA_CHANGED results ask listeners to refresh the UI only when it is the first sync.
            bundle.putBoolean("vault_sync_to_refresh_ui", RequestSyncType.DATA_CHANGED != requestType);

            if (RequestSyncType.INITIAL == requestType && ContentResolver.isSyncActive(account, authority)) {
                // cancel any active sync before the initial one
                ContentResolver.cancelSync(account, authority);
            }

            // INITIAL runs through SyncAdapterIntentService with only the account extra; the
            // bundle with its id and timestamp is not passed on this path.
            if (RequestSyncType.INITIAL == requestType) {
                try {
                    final Intent djitIntent = IntentFactory.createIntentForClass(context, SyncAdapterIntentService.class);
                    djitIntent.putExtra(DeviceInfo.ACCOUNT, account);
                    context.startService(djitIntent);
                } catch (Exception e) {
                    log.verboseFormat(TAG, "Exception at startService(SyncAdapterIntentService.class)");
                }
            } else {
                ContentResolver.requestSync(account, authority, bundle);
            }

            // Reported as requested even if starting the service threw.
            requested = true;
        }
        return requested;
    }

    /**
     * Removes the pending trigger and cancels any framework sync; clearAccount also drops the
     * account, so requests return false until setAccount is called again, and the method returns
     * false when there is no account.
     */
    public final boolean cancelSync(boolean clearAccount) {
        boolean canceled = false;
        if (null != account) {
            handler.removeCallbacks(syncRunnable);
            ContentResolver.cancelSync(account, authority);

            log.verboseFormat(TAG, "cancelSync: %s, wipeAccount: %b", account, clearAccount);
            if (clearAccount) {
                account = null;
            }
            canceled = true;
        }
        return canceled;
    }

    /**
     * Afterwards isLocalDataInSync returns false, scheduleSync gates early requests again until a
     * result arrives, and the next success counts as the first sync.
     */
    public final void resetSyncState() {
        initialSyncFinished = false;
        syncCompleted = false;
        lastSyncSuccess = false;
    }

    private void loadLocalTimestamps() {
        for (String t : SYNC_TIMESTAMP_KEYS) {
            long latestTime = preferencesEndPoint.getLong(t, 0L);
            if (latestTime > latestLocalChanged) {
                latestLocalChanged = latestTime;
            }
        }
    }

    /**
     * Callbacks are made from onReceive while the listener list is locked.
     */
    public interface OnVaultSyncListener {
        void onSyncSucceed(long newChanges, long deletedChanges, boolean shouldRefreshUi);
        void onSyncFailed();
    }

    public final boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Runs on the handler's thread with the requestType left by the last scheduleSync, then resets
     * it to UNKNOWN. Only DATA_CHANGED and PULL_TO_REFRESH can reach requestSync; accumulation and
     * NORMAL triggers are only weighed as noise and remembered as the previous type.
     */
    class SyncRunnable implements Runnable {
        volatile RequestSyncType requestType = RequestSyncType.UNKNOWN;
        private RequestSyncType previousRequestType = RequestSyncType.UNKNOWN;

        @Override
        public void run() {
            boolean brandNewReq = RequestSyncType.DATA_CHANGED == requestType ||
                    RequestSyncType.PULL_TO_REFRESH == requestType;
            boolean reqWithInterestTypeIssued = RequestSyncType.DATA_CHANGED == previousRequestType ||
                    RequestSyncType.PULL_TO_REFRESH == previousRequestType;

            final long interval = System.currentTimeMillis() - latestIssued;
            if (brandNewReq) {
                // Stamped before the noise check, so even a dropped trigger pushes back the next
                // immediate pull-to-refresh.
                lastPullToRefreshTime = System.currentTimeMillis();
            }
            // requests following the last issued sync too closely are noise
            boolean noise = brandNewReq ? reqWithInterestTypeIssued && 1250 >= interval :
                    (reqWithInterestTypeIssued ? 60000 >= interval : 30000 >= interval);
            // Example: a PULL_TO_REFRESH 1000ms after a DATA_CHANGED issue is noise and one 2000ms
            // after is not; after a NORMAL trigger, any non-interest trigger within 30000ms of the
            // last issue is noise.
            if (!noise) {
                if (brandNewReq) {
                    log.verboseFormat(TAG, "SyncRunnable.run, RST: %s, lastSyncedCount: %d", requestType, lastSyncedCount);
                    requestSync(requestType);
                }
            } else {
                log.verboseFormat(TAG, "noise, ignore, interval: %dms, cRST: %s, pRST: %s", interval, requestType, previousRequestType);
            }
            // Remembered even when dropped, so its window applies to the next run.
            previousRequestType = requestType;
            requestType = RequestSyncType.UNKNOWN;
        }
    }

    public enum RequestSyncType {
        ACCUMULATION_RESET,
        ACCUMULATION_PROJECTION,
        ACCUMULATION_INIT,
        PULL_TO_REFRESH,
        DATA_CHANGED,
        NORMAL,
        INITIAL,
        UNKNOWN
    }

    public final Account getAccount() {
        return account;
    }

    /**
     * check what's been changed and trigger sync accordingly
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        boolean requireSync = false;
        for (String s : SYNC_TIMESTAMP_KEYS) {
            if (s.equals(key)) {
                requireSync = true;
            }
        }

        // Keys other than the four timestamp keys are ignored.
        if (requireSync) {
            long changedT = preferencesEndPoint.getLong(key, 0L);

            log.verboseFormat(TAG, "key: %s, changedT: %dms, latestLocal: %dms", key, changedT, latestLocalChanged);
            // An older or equal timestamp does not schedule a sync.
            if (changedT > latestLocalChanged) {
                latestLocalChanged = changedT;
                scheduleSync(null);
            }

            // Any timestamp write, newer or not, clears the dirty flag.
            dirtyLocalDb = false;
        }
    }

}
