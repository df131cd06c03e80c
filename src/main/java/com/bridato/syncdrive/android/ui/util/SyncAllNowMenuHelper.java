/*
 * Drives the sync-all menu action and reports whether a backup is running. syncAllNow either
 * resets the server error flag, clears the in-progress marker and requests a backup, or goes
 * through startSync, which sets back_user in NabUtil's preferences and stops the current backup. A
 * dialog click also leads to startSync. isBackupRunning combines three stored status values with
 * SyncState's pending flag. The helper listens on two preference stores between
 * registerPreferenceListeners and unregisterPreferenceListeners, and onNabCallFail needs a
 * ShowDialog set through setDialog first.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import java.util.Map;

import javax.inject.Inject;

public class SyncAllNowMenuHelper implements DialogInterface.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, Constants, NabResultHandler {

    private final SyncState syncState;
    private final SyncUtils syncUtils;
    private final PreferencesEndPoint preferencesEndPoint;
    final PreferenceManager preferenceManager;
    private final NabUtil nabUtil;
    /**
     * Null until setDialog is called; onNabCallFail dereferences it without a check.
     */
    private ShowDialog dialog;
    private Appenrich appenrich;


    /**
     * onNabCallFail calls showProgress and then hideProgress on whatever implementation was passed
     * to setDialog.
     */
    public interface ShowDialog {
        void showProgress();

        void hideProgress();
    }

    @Inject
    public SyncAllNowMenuHelper (SyncState syncState, SyncUtils syncUtils,
                                 PreferencesEndPoint preferencesEndPoint,
                                 ApiConfigManager apiConfigManager, PreferenceManager preferenceManager, NabUtil nabUtil, Appenrich appenrich) {
        this.syncState = syncState;
        this.syncUtils = syncUtils;
        this.preferencesEndPoint = preferencesEndPoint;
        this.preferenceManager = preferenceManager;
        this.nabUtil = nabUtil;
        this.appenrich = appenrich;


    }

    public final void setDialog(ShowDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Registers this same instance on both stores. Android keeps such listeners only weakly, so
     * the caller must hold a reference to the helper while it is registered. Pair each call with
     * unregisterPreferenceListeners.
     */
    public final void registerPreferenceListeners() {
        preferencesEndPoint.getPreferences().registerOnSharedPreferenceChangeListener(this);
        preferenceManager.getChPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public final void unregisterPreferenceListeners() {
        preferencesEndPoint.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        preferenceManager.getChPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public final void syncAllNow(Context context, boolean warningDialog) {
        if (warningDialog) {
            // With the warning flag set, the stored server error flag is reset and the in-progress
            // marker is cleared before the backup request with flag 1 is issued. The tracking
            // event is sent only after the request.
            preferencesEndPoint.setBoolean("server 500 error", false);
            syncUtils.clearBackupInProgress();
            syncUtils.requestBackupWithFlags(context, 1);
            appenrich.trackEvent("MANUAL_SYNC_INITIATED");
        } else {
            startSync();
        }
    }

    private void startSync() {
        // apply writes the value into memory at once and to disk in the background, so
        // stopBackupNow runs without waiting for the disk write.
        SharedPreferences.Editor editor = nabUtil.getNabPreferences().edit();
        editor.putBoolean("back_user", true);
        editor.apply();
        syncUtils.stopBackupNow();
    }

    /**
     * Change callbacks from both registered stores arrive here and are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
    }

    public final boolean isBackupRunning() {
        // Missing keys read as 0, so only a stored value of exactly 1 counts. The checks stop at
        // the first match: for example, backup_status 0 and mm_backup_status 1 give true without
        // reading contacts_backup_status or SyncState.
        return (1 == preferencesEndPoint.getPreferences().getInt("backup_status", 0))
                || (1 == preferencesEndPoint.getPreferences().getInt("mm_backup_status", 0))
                || (1 == preferenceManager.getInt("contacts_backup_status", 0))
                || syncState.getPending();
    }

    @Override
    public void onNabCallSuccess(int tag, Map<String, Object> params) {

    }

    @Override
    public void onNabCallFail(NabException exception) {
        dialog.showProgress();
        if (37 == exception.getErrorCode()) {
            dialog.hideProgress();
        } else {
            dialog.hideProgress();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Every button, whatever its index i, starts the same sync path.
        startSync();
    }

}
