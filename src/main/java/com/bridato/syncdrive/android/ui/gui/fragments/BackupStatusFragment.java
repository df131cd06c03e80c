/*
 * Shows backup status on screen: a status line with an icon, the last sync time, a connectivity or
 * next-sync line, a sync-all-now button, and an icon placed as the first options-menu item.
 * updateBackupStatus turns three stored status ints into a code kept in globalBackupStatus.
 * refreshStatusTexts fills the time and connectivity texts and sets hasSyncSucceeded.
 * updatePendingStatusLine runs both helpers first and then overrides the status line for the
 * current code. Preference changes, settings and contacts content changes, a local
 * "settings_changed" broadcast and the looper thread's sync-check callbacks all feed these
 * methods; they are registered in onCreateView and released in onDestroyView, and callbacks are
 * posted to the UI thread and re-check that an activity is still attached.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.model.analytics.AnalyticsBackup;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PendingCheckingTask;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.nab.utils.NabConstants;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.listeners.BackUpStatusMenuIconListner;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.content.LocalBroadcastManagerFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.Date;

import javax.inject.Inject;

/**
 * Listens for preference changes, clicks on the status icon, and sync-check start and end from
 * MessageLooperThread.
 */
public class BackupStatusFragment extends AbstractBaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
        NabConstants, MessageLooperThread.SyncCheckingListener {
    /**
     * Sentinel meaning no last sync date. refreshStatusTexts compares against it with equals, so
     * any other Date at epoch 0 would also read as empty.
     */
    private static final Date EMPTY_DATE = new Date(0);

    @Inject
    SyncUtils syncUtils;

    @Inject
    PreferenceManager preferenceManager;

    @Inject
    Log mLog;

    @Inject
    PreferencesEndPoint mPep;

    @Inject
    Converter mConverter;

    @Inject
    AnalyticsBackup analyticsBackup;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    WifiStatusProvider wifiStatusProvider;

    @Inject
    IntentFactory mIntentFactory;

    @Inject
    LooperUtils mLooperUtils;

    @Inject
    LocalMediaScanner mLocalMediaScanner;

    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    @Inject
    LocalBroadcastManagerFactory localBroadcastManager;

    @Inject
    MessageLooperThread messageLooperThread;

    @Inject
    LocalDescriptionChecker mLocalDescriptionChecker;

    @Inject
    NabUtil mNabUtil;

    @Inject
    Appenrich mAppenrich;

    @Inject
    ConnectivityState connectivityState;

    @Inject
    DialogFactory mDialogFactory;

    /**
     * Cached initial sync time. It stays null until a non-zero initial_sync_key value is found.
     */
    Date initialSyncDate;

    /**
     * Date shown in lastSyncText. It is never null and starts at EMPTY_DATE.
     */
    private Date lastSyncDate = EMPTY_DATE;

    /**
     * The Handler is created when the fragment is constructed, on that thread's Looper, so
     * construction needs a thread with a Looper. The refresh itself is still posted to the UI
     * thread.
     */
    ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshStatusTexts();
                    }
                });
            }
        }
    };

    /**
     * Last pending-check result. onClick uses it to decide whether a tap on code 2 still starts a
     * sync.
     */
    boolean hasPendingItems;

    ContentResolver contentResolver;

    ContentObserver contactsStatsObserver;

    TextView lastSyncText;

    TextView connectivityText;

    /**
     * True when a positive success time is stored, as of the last refreshStatusTexts call.
     */
    boolean hasSyncSucceeded;

    /**
     * Set only by setSyncInProgress from the looper-thread callbacks; while backing up it selects
     * hn over hj.
     */
    boolean syncInProgress;

    @Inject
    PreferencesEndPointImpl preferencesEndPoint;

    protected TextView statusText;

    LinearLayout syncAllNowLayout;

    protected TextView syncAllNowText;

    /**
     * Starts true and is overwritten with the stored back_user flag (false when absent) by
     * updateBackupStatus and by matching preference changes.
     */
    boolean backUser = true;

    /**
     * Set by updateBackupStatus and read by refreshStatusTexts when it formats lastSyncDate.
     */
    private boolean useShortTimeFormat;

    private BackUpStatusMenuIconListner menuIconListener;

    @Inject
    Analytics mClientAnalytics;

    @Override
    public void onAttach(Activity activity) {
        // Injection happens here, before onCreate and onCreateView use the injected fields. The
        // application object must implement Injector or the cast fails.
        super.onAttach(activity);
        ((Injector) activity.getApplication()).inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu and the icon callback are used only when the host activity implements
        // the listener; otherwise menuIconListener stays null and onClick skips it.
        if (this.getActivity() instanceof BackUpStatusMenuIconListner) {
            setHasOptionsMenu(true);
            menuIconListener = (BackUpStatusMenuIconListner) getActivity();
        }
    }

    private ImageView backupIconView;

    // 1: backing up, 2: backup error, 3: last sync succeeded, -1: none of these
    int globalBackupStatus;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Finds the views, wires listeners and registers every observer. onDestroyView releases
        // each of them, so any registration added here needs a matching removal there.
        View v = inflater.inflate(R.layout.q, container, false);
        contentResolver = getActivity().getContentResolver();
        lastSyncText = (TextView) v.findViewById(R.id.eE);
        connectivityText = (TextView) v.findViewById(R.id.fC);
        // The status icon is built in code, not inflated. onPrepareOptionsMenu puts it into the
        // menu, and the status methods set its image and description.
        backupIconView = new ImageView(getActivity());
        statusText = (TextView) v.findViewById(R.id.H);
        syncAllNowLayout = (LinearLayout) v.findViewById(R.id.E);
        syncAllNowText = (TextView) v.findViewById(R.id.F);
        // While a backup runs, a tap asks for confirmation first and a confirmed restart calls
        // syncAllNow with false. A tap while idle calls it with true.
        syncAllNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSyncAllNowMenuHelper.isBackupRunning()) {
                    DialogDetails details = new DialogDetails(getActivity(),
                            DialogDetails
                                    .MessageType.INFORMATION,
                            getResources().getString(R.string.cl),
                            getResources().getString(R.string.cm),
                            getResources().getString(R.string.ca),
                            null,
                            getResources().getString(R.string.jv),
                            null);
                    details.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    details.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            mSyncAllNowMenuHelper.syncAllNow(getActivity(), false);
                            dialogInterface.dismiss();
                        }
                    });

                    CustomAlertDialog dialog = DialogFactory.createAlertDialog(details);
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    dialog.setCancelable(false);
                    dialog.setOwnerActivity(getActivity());
                    dialog.show();
                    return;
                } else {

                    mSyncAllNowMenuHelper.syncAllNow(getActivity(), true);
                }
            }
        });
        backupIconView.setOnClickListener(this);
        messageLooperThread.addListener(this);
        // The fragment listens on both preference stores, so keys from either one reach
        // onSharedPreferenceChanged.
        preferencesEndPoint.getPreferences().registerOnSharedPreferenceChangeListener(this);
        preferenceManager.getChPreferences().registerOnSharedPreferenceChangeListener(this);
        // Needs contentResolver, which was assigned earlier in this method.
        registerSettingsObserver(true);

        // The contacts statistics observer is created only when the stored stats flag is 1.
        // Otherwise it stays null and onDestroyView skips it.
        if (mNabUtil.getContactsSyncStatsFromDatabase() == 1) {
            contactsStatsObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    // Guards against a change delivered after the fragment left its activity,
                    // since the update touches views and resources.
                    if (getActivity() != null && isAdded() && !isDetached()) {
                        globalBackupStatus = updateBackupStatus();
                        updatePendingStatusLine(globalBackupStatus, true);
                    }
                }
            };
            Dataclasses.DataclassStatistics.scheduleRefresh(getActivity().getContentResolver(), contactsStatsObserver);
        }
        // The receiver is a field so the same instance can be unregistered in onDestroyView.
        LocalBroadcastManagerFactory.getLocalBroadcastManager(getActivity()).
                registerReceiver(settingsChangedReceiver,
                (new IntentFilter("settings_changed")));
        return v;
    }

    @SuppressWarnings("deprecation")
    final void updateSyncAllNowButton() {
        // This local shadows the syncInProgress field, so the button follows the helper's running
        // state and not the looper thread's check flag.
        boolean syncInProgress = mSyncAllNowMenuHelper.isBackupRunning();

        syncAllNowLayout.setSelected(syncInProgress);
        // While a backup runs, the layout is selected and loses its left icon; the text and colour
        // switch between the cl/S pair and the cb/ac pair.
        syncAllNowText.setCompoundDrawablesWithIntrinsicBounds(
                syncInProgress ? null : getScaledDrawable(R.drawable.cw),
                null, null, null);
        syncAllNowText.setText(
                syncInProgress ? getResources().getString(R.string.cl) :
                        getResources().getString(R.string.cb));
        syncAllNowText.setTextColor(
                syncInProgress ? getResources().getColor(R.color.S) :
                        getResources().getColor(R.color.ac));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSyncAllNowButton();
        refreshStatusTexts();
        globalBackupStatus = updateBackupStatus();
        updatePendingStatusLine(globalBackupStatus, syncInProgress);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Requires the menu to have at least one item. It is called only when setHasOptionsMenu
        // was set in onCreate.
        menu.getItem(0).setActionView(backupIconView);
        super.onPrepareOptionsMenu(menu);
    }

    private void setStatusIcon(int drawableId) {
        if (backupIconView != null) {
            backupIconView.setImageResource(drawableId);
        }
    }

    final void setStatusDescription(int stringId) {
        // The same description goes to the icon and to statusText, but both updates are skipped
        // while the icon view is null.
        if (backupIconView != null) {
            backupIconView.setContentDescription(getResources().getString(stringId));
            statusText.setContentDescription(getResources().getString(stringId));
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        // The update is posted to the UI thread, and getActivity is checked again inside because
        // the fragment can detach before the runnable runs.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        switch (key) {
                        case "backup_status":
                        case "mm_backup_status":
                        case "contacts_backup_status":
                        case "update_check_status":
                        case "data_change_type_upload_timestamp":
                        case "last_schedule_sync_start_time":
                        case "last_schedule_sync_sucess_time":
                        case "last_schedule_sync_failure_time":
                        case "back_user":
                        case "waiting_for_wifi":
                            mLog.verboseFormat("BackupStatusFragment",
                                    "onSharedPreferenceChanged key value :" + key);
                            // backUser is refreshed before the code is recomputed;
                            // updateBackupStatus reads it again itself.
                            backUser = preferenceManager.getChPreferences()
                                    .getBoolean("back_user", false);
                            globalBackupStatus = updateBackupStatus();
                            // Passes false, so a code of 1 ends with text hj whatever the
                            // syncInProgress field holds.
                            updatePendingStatusLine(globalBackupStatus, false);
                            if ("mm_backup_status".equals(key)) {
                                updateSyncAllNowButton();
                                refreshStatusTexts();
                            }
                            break;
                        // A new initial sync date only redraws the button and texts; the status
                        // code is not recomputed.
                        case "initial_sync_key":
                            updateSyncAllNowButton();
                            refreshStatusTexts();
                            break;

                        default:

                            break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // getActivity is still non-null here, which the content resolver and broadcast manager
        // calls below need.
        messageLooperThread.removeListener(this);
        preferencesEndPoint.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        preferenceManager.getChPreferences().unregisterOnSharedPreferenceChangeListener(this);
        registerSettingsObserver(false);
        if (contactsStatsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactsStatsObserver);
            contactsStatsObserver = null;
        }
        LocalBroadcastManagerFactory.getLocalBroadcastManager(getActivity())
                .unregisterReceiver(settingsChangedReceiver);
        super.onDestroyView();
    }

    /**
     * Picks the status by precedence: complete (each part's last backup 2, successful, as
     * SyncPreferences writes it), then backing up, then an earlier success, then none. It
     * returns the code kept in globalBackupStatus. A missing preference counts as -1.
     */
    final int updateBackupStatus() {
        int ret;
        // A missing back_user key reads as false, and the value read here drives the code-3 texts.
        backUser = preferenceManager.getChPreferences().getBoolean("back_user", false);
        int mediaBackupStatus = preferencesEndPoint.getPreferences()
                .getInt("backup_status", -1);
        int mmBackupStatus = preferencesEndPoint.getPreferences()
                .getInt("mm_backup_status", -1);
        // The contacts status is read through preferenceManager directly, not through either
        // preferences object used for the other two.
        int contactsBackupStatus =
                preferenceManager
                        .getInt("contacts_backup_status", -1);

        mLog.verboseFormat("BackupStatusFragment",
                "updateBackStatus, mediaBackupStatus: %d, mmBackupStatus: %d, contactsBackupStatus: %d",
                mediaBackupStatus,
                mmBackupStatus,
                contactsBackupStatus);

        // Reset up front; only the code-3 branch for a non-back user sets it true.
        useShortTimeFormat = false;

        // A bitwise OR with -1 is always -1, so the first test holds only when none of the three
        // values is -1 and their OR is 2. For non-negative values this means each is 0 or 2, with
        // at least one 2; for example 2, 0, 2 gives 2. The other tests accept -1 in fixed
        // combinations: only contacts 2, only media 2, media and mm 2 without contacts, or media
        // and contacts 2 without mm. Media 2, mm -1, contacts 0 matches none of them.
        final boolean isBackUpError =
                2 == (mediaBackupStatus | mmBackupStatus | contactsBackupStatus)
                        || (2 == contactsBackupStatus
                        && -1 == mmBackupStatus && -1 == mediaBackupStatus) ||
                        (2 == mediaBackupStatus && -1 == mmBackupStatus
                                && -1 == contactsBackupStatus) ||
                        (2 == mmBackupStatus && 2 == mediaBackupStatus && -1 == contactsBackupStatus)
                       ||
                        (2 == contactsBackupStatus && 2 == mediaBackupStatus
                                && -1 == mmBackupStatus);
        // A 1 in any part makes the OR odd, and every other test needs only 2 or -1, so any 1
        // lands here. For example, media 1, mm 2, contacts 2 ORs to 3 and gives code 1.
        final boolean isBackUp = (1 == mediaBackupStatus || 1 == mmBackupStatus
                || 1 == contactsBackupStatus);
        if (isBackUpError) {
            final int stringId = R.string.hr;
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                    getScaledDrawable(R.drawable.i), null, null, null);
            statusText.setText(stringId);
            setStatusDescription(stringId);
            setStatusIcon(R.drawable.i);

            ret = 2;

        } else if (isBackUp) {
            final int stringId = syncInProgress ? R.string.hn : R.string.hj;
            statusText.setText(stringId);
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                    getScaledDrawable(R.drawable.cN), null, null, null);
            setStatusDescription(stringId);
            setStatusIcon(R.drawable.cN);
            ret = 1;
        } else if (hasSyncSucceeded) {
            int stringId;
            int imageRes;
            // A non-back user gets text ht with icon H and the short time format; a back user gets
            // hp with icon dM.
            if (!backUser) {
                stringId = R.string.ht;
                imageRes = R.drawable.H;
                // updatePendingStatusLine calls refreshStatusTexts after this method returns, so
                // the new format is applied there.
                useShortTimeFormat = true;
                this.statusText.setText(R.string.ht);
                setStatusDescription(stringId);
                setStatusIcon(imageRes);
                this.statusText.setCompoundDrawablesWithIntrinsicBounds(
                        getScaledDrawable(R.drawable.H), null, null, null);
            } else {
                useShortTimeFormat = false;

                stringId = R.string.hp;
                imageRes = R.drawable.dM;
                this.statusText.setText(stringId);
                this.statusText.setCompoundDrawablesWithIntrinsicBounds(
                        getScaledDrawable(R.drawable.dM), null, null, null);
                setStatusDescription(stringId);
                setStatusIcon(imageRes);
            }

            ret = 3;
        } else {
            // Code -1: nothing is backing up, the code-2 pattern did not match, and no success is
            // recorded.
            useShortTimeFormat = false;
            int stringId;
            stringId = R.string.hv;
            statusText.setText(stringId);
            setStatusDescription(stringId);
            setStatusIcon(R.drawable.dM);
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                    getScaledDrawable(R.drawable.dM), null, null, null);
            ret = -1;
        }

        return ret;
    }

    /**
     * Fills lastSyncText and connectivityText, and sets hasSyncSucceeded and lastSyncDate, which
     * updateBackupStatus and the pending callback read later. Some branches also write statusText.
     * It does nothing without an activity, for example when the settings observer fires after
     * detach.
     */
    final void refreshStatusTexts() {
        if (getActivity() == null) {
            return;
        }

        // A stored 0 leaves the cache null, so the load is retried on the next call; once a date
        // is cached, later changes to the key are not reloaded.
        if (initialSyncDate == null) {
            long initialSyncDateLong = mPep.getLong("initial_sync_key", 0L);
            if (0 != initialSyncDateLong) {
                initialSyncDate = new Date(initialSyncDateLong);
            }
        }

        // lastSyncDate is raised to the initial sync date whenever it is older, including when it
        // still holds the EMPTY_DATE start value.
        if (initialSyncDate != null && lastSyncDate.before(initialSyncDate)) {
            lastSyncDate = initialSyncDate;
        }

        // A positive success time replaces lastSyncDate. With 0 the flag clears, but lastSyncDate
        // keeps any earlier value.
        long lastSyncSuccessTime = preferencesEndPoint.
                getLong("last_schedule_sync_sucess_time", 0);
        if (0 < lastSyncSuccessTime) {
            lastSyncDate = new Date(lastSyncSuccessTime);
            hasSyncSucceeded = true;
        } else {
            hasSyncSucceeded = false;
        }

        if (hasSyncSucceeded) {
            lastSyncText.setVisibility(View.VISIBLE);
        } else {
            lastSyncText.setVisibility(View.GONE);
        }
        // connectivityText is shown only while some sync is enabled, though its text is still set
        // below.
        if (this.mSyncConfigurationPrefHelper.isAnySyncEnabled()) {
            connectivityText.setVisibility(View.VISIBLE);
        } else {
            connectivityText.setVisibility(View.GONE);
        }
        // The branches are tried in order and the first match sets connectivityText. The order is:
        // setting is.wifi.on equal to 1 while the active network type is not 1; then a negative
        // network type; then a running backup, which also sets statusText; then the stored server
        // error flag; otherwise the next sync time.
        if ((1 == Settings.SettingsTable.getIntSetting(getActivity()
                .getContentResolver(), "is.wifi.on")) &&
                (1 != connectivityState.getActiveNetworkType())) {
            connectivityText.setText(getResources().getString(R.string.jm));
        } else if (connectivityState.getActiveNetworkType() < 0) {
            connectivityText.setText(getString(R.string.jl));
        } else if (mSyncAllNowMenuHelper.isBackupRunning()) {
            statusText.setText(R.string.hj);
            connectivityText.setText(getResources().getString(R.string.jn));
        } else if (preferencesEndPoint.getBoolean("server 500 error")) {
            connectivityText.setText(getResources().getString(R.string.no));

        } else {
            long nextSyncTime = preferencesEndPoint.
                    getLong("last_schedule_sync_start_time", 0);
            if (0 == nextSyncTime) {
                // No next sync time stored yet: store one interval after the last success (or now)
                long lastSuccessTime = preferencesEndPoint.getLong("last_schedule_sync_sucess_time", 0);
                mLog.verboseFormat("BackupStatusFragment",
                        "BackupTime : updateNextSyncTime : initialTime :  %d", lastSuccessTime);
                // Example: a last success at 1,000,000 ms and a 3600 s interval store 1,000,000 +
                // 3,600,000 = 4,600,000. With no success stored, the base is the current time. The
                // 1000L literal keeps the product in long arithmetic, and the stored value is
                // reused on later calls because it is no longer 0.
                long scheduledTime = (0 == lastSuccessTime ? System.currentTimeMillis() : lastSuccessTime)
                        + mSyncConfigurationPrefHelper.getSyncIntervalSeconds() * 1000L;
                preferencesEndPoint.setLong("last_schedule_sync_start_time", scheduledTime);
                nextSyncTime = scheduledTime;
            }
            connectivityText.setText(getResources().getString(R.string.jo,
                    mConverter.formatRelativeTime(new Date(nextSyncTime))));
        }

        // A real date is formatted with the useShortTimeFormat flag from the last
        // updateBackupStatus call. Without one, the status line shows backing up or hv instead.
        if (!lastSyncDate.equals(EMPTY_DATE)) {
            lastSyncText.setText(
                    mConverter.formatDateForList(lastSyncDate, useShortTimeFormat));
        } else if (mSyncAllNowMenuHelper.isBackupRunning()) {
            int stringId = R.string.hj;
            statusText.setText(R.string.hj);
            setStatusDescription(stringId);
            setStatusIcon(R.drawable.cN);
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                    getScaledDrawable(R.drawable.cN), null, null, null);
        } else if (!hasSyncSucceeded) {
            int stringId = R.string.hv;
            statusText.setText(stringId);
            setStatusDescription(stringId);
            setStatusIcon(R.drawable.dM);
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                    getScaledDrawable(R.drawable.dM), null, null, null);
        }
    }

    /**
     * Registers settingsObserver on the settings table URI, including descendant URIs, or
     * unregisters it.
     */
    private void registerSettingsObserver(boolean register) {
        if (register) {
            contentResolver.registerContentObserver(Settings.SettingsTable.CONTENT_URI, true,
                    settingsObserver);
        } else {
            contentResolver.unregisterContentObserver(settingsObserver);
        }
    }

    /**
     * Runs updateSyncAllNowButton and refreshStatusTexts first because refreshStatusTexts can
     * rewrite statusText; the code-specific text set below must come after it to win. Code 1 uses
     * the syncInProgress argument, not the field, to choose between hn and hj. Code 3 with
     * backUser set, and code -1, change nothing here and keep what the earlier methods left.
     */
    @SuppressWarnings("deprecation")
    final void updatePendingStatusLine(int globalBackupStatus, boolean syncInProgress) {
        mLog.verboseFormat("BackupStatusFragment",
                "updatePendingStatusLine.called, globalBackupStatus: %d", globalBackupStatus);
        int stringId;
        updateSyncAllNowButton();
        refreshStatusTexts();
        if (1 == globalBackupStatus) {
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                    getScaledDrawable(R.drawable.cN), null, null, null);
            stringId = syncInProgress ? R.string.hn : R.string.hj;

            statusText.setText(stringId);
            setStatusDescription(stringId);
            setStatusIcon(R.drawable.cN);
        } else if (2 == globalBackupStatus || ((3 == globalBackupStatus) && (!backUser))) {
            if ((3 == globalBackupStatus) && (!backUser)) {
                if (hasSyncSucceeded) {
                    stringId = R.string.ht;
                    setStatusDescription(stringId);
                    // Uses icon G, while updateBackupStatus uses H for the same code and text. In
                    // the callers shown, this method runs after updateBackupStatus, so G replaces
                    // H whenever hasSyncSucceeded still holds.
                    setStatusIcon(R.drawable.G);
                    statusText.setCompoundDrawablesWithIntrinsicBounds(
                            getScaledDrawable(R.drawable.G), null, null, null);
                    statusText.setText(stringId);
                }
            } else {
                stringId = R.string.hr;
                statusText.setText(stringId);
                setStatusDescription(stringId);
                setStatusIcon(R.drawable.i);
                statusText.setCompoundDrawablesWithIntrinsicBounds(
                        getScaledDrawable(R.drawable.i), null, null, null);
                // lastSyncText is forced visible even if refreshStatusTexts has just hidden it
                // because no success time is stored.
                lastSyncText.setVisibility(View.VISIBLE);

                // Only the complete case starts a pending check. Its result may later replace the
                // complete text with a pending or "none" text.
                new PendingCheckingTask(mLog, mLooperUtils,  mSyncConfigurationPrefHelper,
                        mLocalMediaScanner, mLocalDescriptionChecker,
                        new PendingCheckAbstractListGuiCallback()).execute();
            }
        }
    }

    /**
     * Receives the PendingCheckingTask result as a Boolean, and posting through statusText.post
     * runs the update on the UI thread whichever thread delivers it. hasPendingItems is always
     * stored. The status line changes only when no backup is running and items are pending: hv
     * without a recorded success, hp with one.
     */
    class PendingCheckAbstractListGuiCallback extends AbstractListGuiCallback {
        PendingCheckAbstractListGuiCallback () {
            super(BackupStatusFragment.this.mLog);
        }

        @Override
        public final void onResult(final Object response) {
            final Boolean pending = (Boolean) response;
            if (statusText != null) {
                statusText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            mLog.verboseFormat("BackupStatusFragment",
                                    "updatePendingStatusLine, response: %b", pending);
                            hasPendingItems = pending;
                            if (!mSyncAllNowMenuHelper.isBackupRunning() && pending) {
                                if (!hasSyncSucceeded) {
                                    int noBackupPendingString = R.string.hv;
                                    statusText.setText(noBackupPendingString);
                                    setStatusDescription(noBackupPendingString);
                                    setStatusIcon(R.drawable.dM);
                                    statusText.setCompoundDrawablesWithIntrinsicBounds(
                                            getScaledDrawable(R.drawable.dM), null, null, null);
                                } else {
                                    int backupPendingString = R.string.hp;
                                    statusText.setText(backupPendingString);
                                    setStatusDescription(backupPendingString);
                                    setStatusIcon(R.drawable.dM);
                                    statusText.setCompoundDrawablesWithIntrinsicBounds(
                                            getScaledDrawable(R.drawable.dM), null, null, null);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        // Handles taps on backupIconView. The activity callback and the analytics report run on
        // every tap, before the sync decision. For example, code 2 with hasPendingItems false
        // starts nothing, while code 3 starts a sync unless one is already running.
        if (menuIconListener != null) {
            menuIconListener.onBackUpStatusIconClick();
        }
        analyticsBackup.reportHomeScreenIconClick(globalBackupStatus, hasPendingItems, backUser);
        if ((2 != globalBackupStatus || hasPendingItems) &&
                !mSyncAllNowMenuHelper.isBackupRunning()) {
            // Trigger sync all now unless the backup is complete with nothing pending
            mSyncAllNowMenuHelper.syncAllNow(getActivity(), true);
        }
    }

    /**
     * Reacts to local "settings_changed" broadcasts by redrawing with the stored code and flag; it
     * does not recompute the code from preferences.
     */
    private BroadcastReceiver settingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePendingStatusLine(globalBackupStatus, syncInProgress);
        }
    };

    /**
     * The state change and redraw are posted to the UI thread and skipped if the fragment has lost
     * its activity in the meantime.
     */
    private void setSyncInProgress(final boolean inProgress) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        syncInProgress = inProgress;
                        updatePendingStatusLine(globalBackupStatus, inProgress);
                        // While a check runs, the button is disabled, not clickable and drawn at
                        // 70% opacity; it returns to full opacity when the check ends.
                        syncAllNowLayout.setClickable(!inProgress);
                        syncAllNowLayout.setEnabled(!inProgress);
                        if (!inProgress) {
                            syncAllNowLayout.setAlpha(1.0f);
                        } else {
                            syncAllNowLayout.setAlpha(0.7f);
                        }
                    }
                }
            });
        }
    }

    /**
     * MessageLooperThread calls these between addListener in onCreateView and removeListener in
     * onDestroyView.
     */
    @Override
    public final void onSyncCheckStart() {
        setSyncInProgress(true);
    }

    @Override
    public final void onSyncCheckEnd() {
        setSyncInProgress(false);
    }

    /**
     * @param drawableId The drawable resource id.
     * @return A drawable with the bounds scaled to 50%.
     */
    @SuppressWarnings("deprecation")
    protected final Drawable getScaledDrawable(final int drawableId) {
        Drawable drawable = getResources().getDrawable(drawableId);
        if (drawable == null) {
            return null;
        }

        // The casts truncate: a 48x48 drawable gets 24x24 bounds, and a 25x25 one gets 12x12.
        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.5),
                (int) (drawable.getIntrinsicHeight() * 0.5));

        return drawable;
    }
}
