/*
 * Keeps an in-memory snapshot of the sync settings rows from the Settings content provider and
 * drives the recurring backup timer from it. start loads the snapshot, aligns the timer, then
 * registers a content observer and an ApiConfigManager listener; stop unregisters both. Each
 * observer or config event leads to refreshSettingsAndTimer. reloadSettings compares the new
 * snapshot with the cached one, reacts to sync being switched on or off and to the Wi-Fi-only
 * flag, and passes the changed keys to the listeners.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.util.TimerManager;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SyncConfigurationPrefHelper {

    /**
     * A key counts as on only when its value is "1"; handleSettingsChanged, isAnySyncEnabled and
     * disableAllSync scan this whole set.
     */
    public static final String[] ALL_SYNC_SETTINGS = {
            "contacts.sync",
            "photos.sync",
            "videos.sync",
            "music.sync",
            "document.sync",
            "messages.sync",
            "calllogs.sync"
    };

    /**
     * The same keys without contacts.sync, used by disableNonContactSync.
     */
    public static final String[] NON_CONTACT_SYNC_SETTINGS = {
            "photos.sync",
            "videos.sync",
            "music.sync",
            "document.sync",
            "messages.sync",
            "calllogs.sync"
    };

    public static final String[] MEDIA_SYNC_SETTINGS = {
            "photos.sync",
            "videos.sync",
            "music.sync",
            "document.sync"
    };

    /**
     * Field-injected, so it is set only after the injector runs; resetTimer reads it.
     */
    @Inject
    protected PreferencesEndPointImpl preferencesEndPoint;

    private final Context context;
    private final ApiConfigManager apiConfigManager;

    private final Log log;
    private final String logTag = "SyncConfigurationPreferences";

    private final SyncUtils syncUtils;
    private final TimerManager timerManager;

    /**
     * Maps name to value from the last non-empty query. It stays null until the first such query,
     * and every read method treats null as no value.
     */
    private HashMap<String, String> cachedSettings;

    @Inject
    public SyncConfigurationPrefHelper(final Context context, final ApiConfigManager apiConfigManager, final Log log, SyncUtils syncUtils, TimerManager timerManager) {
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        this.syncUtils = syncUtils;
        this.timerManager = timerManager;
    }

    /**
     * Column order matters: reloadSettings reads index 0 as the name and index 1 as the value.
     */
    private static final String[] SETTINGS_COLUMNS = new String[] {
            "name",
            "value"
    };

    /**
     * Cancels a running timer only if the new config no longer matches it, then calls
     * refreshSettingsAndTimer, which starts a timer when none is set and any sync is on.
     */
    private final ApiConfigManager.ApiConfigManagerChangeListener configChangeListener = new ApiConfigManager.ApiConfigManagerChangeListener() {
        @Override
        public void onConfigChanged(ConfigChangedType configChangedType) {
            // configuration changed, check if timer needs to be cancelled
            log.verboseFormat(logTag, "onConfigChanged");

            if(timerManager.isTimerSet()) {
                int timerConfig = apiConfigManager.getSyncTimerConfig();
                int timerIntervalSecs = getSyncIntervalSeconds();
                if(!isTimerSettingsMatching(timerConfig, timerIntervalSecs)) {
                    // timer settings no longer match the new values - cancel. Timer will be restarted by refreshSettingsAndTimer
                    log.verboseFormat(logTag, "onConfigChanged: Timer is set, but needs to be restarted due to configuration changes to %d,%d", timerConfig, timerIntervalSecs);
                    timerManager.cancelTimer();
                } else {
                    log.verboseFormat(logTag, "onConfigChanged: Timer is set and does not need to be restarted. Configuration still set to %d,%d", timerConfig, timerIntervalSecs);
                }
            }

            // if timer is not set, it will be started
            refreshSettingsAndTimer();
        }
    };

    // ----- Listener management

    public interface SyncConfigurationListener {
        /**
         * Notifies about sync configuration changes.
         *
         * @param changedKeys the list of setting keys that were changed
         */
        boolean onSyncSettingsChanged(final List<String> changedKeys);
    };

    /**
     * Guarded by its own lock in add, remove and the notify loop. Callbacks run while the lock is
     * held and the list is iterated directly, so a listener must not add or remove listeners from
     * inside onSyncSettingsChanged.
     */
    private final ArrayList<SyncConfigurationListener> listeners = new ArrayList<>();

    public final void addListener(SyncConfigurationListener listener){
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(SyncConfigurationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // -----

    public final void refreshSettingsAndTimer() {
        restartTimer(false);
    }

    /**
     * Handles the -86400 interval when the last scheduled success time reads 0, the default
     * passed. The timer is cancelled first so that restartTimer cannot keep it just because its
     * settings match. A new timer then starts if any sync is on.
     */
    public final void resetTimer() {
        if(-86400 == getSyncIntervalSeconds()) {
            long lastBackupTime = preferencesEndPoint.getLong("last_schedule_sync_sucess_time", 0L);
            if(0 == lastBackupTime) {
                // no scheduled backup has succeeded yet
                timerManager.cancelTimer();
            }
        }

        restartTimer(false);
    }

    /**
     * Keeps a running timer whose config, interval and bounds all still match, and returns;
     * otherwise it cancels the timer. A new timer starts only when a sync setting is on. With
     * everything off, a mismatched timer ends up cancelled, while a matching one keeps running.
     */
    public final void restartTimer(boolean forceSkipWifi) {
        log.verboseFormat(logTag, "restartTimer start");

        if(timerManager.isTimerSet()) {
            log.debug(logTag, "timer already running");
            if(isTimerSettingsMatching(apiConfigManager.getSyncTimerConfig(), getSyncIntervalSeconds())) {
                log.debug(logTag, "timer already running with same setting");
                return;
            } else {
                log.debug(logTag, "timer already running with different settings - cancelling.");
                timerManager.cancelTimer();
            }
        }

        if (isAnySyncEnabled()) {
            log.verboseFormat(logTag, "restartTimer before start timer.");
            startTimer(forceSkipWifi);
        }
    }

    /**
     * The bounds are always read fresh from ApiConfigManager, so a change in the bounds alone also
     * counts as a mismatch.
     */
    final boolean isTimerSettingsMatching(int timerConfig, int timerIntervalSecs) {
        // true if the running timer was set with these settings
        final int currentConfig = timerConfig;
        final int currentLowerBound = apiConfigManager.getSyncTimerLowerBound();
        final int currentUpperBound = apiConfigManager.getSyncTimerUpperBound();
        return timerManager.isTimerSetWithConfig(currentConfig, timerIntervalSecs, currentLowerBound, currentUpperBound);
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so onChange
     * runs on that thread and that thread must have a Looper.
     */
    private final ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Reloads first so that the timer check below sees the new interval and enabled flags.
            reloadSettings();
            refreshSettingsAndTimer();
        }
    };

    /**
     * The first snapshot loaded here raises no change callbacks, because reloadSettings reports
     * changes only against an earlier cache.
     */
    public final void start() {
        reloadSettings();
        refreshSettingsAndTimer();

        // start observing db
        context.getContentResolver().registerContentObserver(Settings.SettingsTable.CONTENT_URI, true, this.settingsObserver);

        // start listening for config
        apiConfigManager.addChangeListener(configChangeListener);
    }

    public final void stop() {
        // stop observing db
        context.getContentResolver().unregisterContentObserver(this.settingsObserver);

        // stop listening for config changes
        apiConfigManager.removeChangeListener(configChangeListener);
    }

    /**
     * A key counts as changed when its value differs from the cache, including keys new to this
     * snapshot; keys missing from the new snapshot are not reported. Example: cache
     * {photos.sync=0} and rows photos.sync=1, is.wifi.on=1 give the changed list [photos.sync,
     * is.wifi.on].
     */
    protected final void reloadSettings() {
        HashMap<String, String> newSettings = null;
        HashMap<String, String> oldSettings = cachedSettings;
        ArrayList<String> settingsChanged = null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Settings.SettingsTable.CONTENT_URI,
                    SETTINGS_COLUMNS,
                    null,
                    null,
                    "name");

            // A null cursor or any exception leaves newSettings null, so the old cache stays in
            // place.
            if (cursor != null) {

                final HashMap<String, String> settings = new HashMap<String, String>();
                final ArrayList<String> changed = new ArrayList<String>();

                try {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(0);
                        String value = cursor.getString(1);
                        if(name != null) {
                            settings.put(name, value);
                            if(oldSettings != null && !TextUtils.equals(value, oldSettings.get(name))) {
                                changed.add(name);
                            }
                        }
                    }

                    newSettings = settings;
                    settingsChanged = changed;
                } finally {
                    // Closed in finally so that a failure while reading rows still releases the
                    // cursor before the outer catch.
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // An empty result is ignored as well, so a query returning no rows never clears the cache
        // or triggers the disable path.
        if(newSettings != null && !newSettings.isEmpty()) {
            cachedSettings = newSettings;
            // No callbacks on the first load, when oldSettings is null, or when nothing changed.
            if(oldSettings != null && !settingsChanged.isEmpty()) {
                handleSettingsChanged(oldSettings, newSettings, settingsChanged);

                // callback
                synchronized (listeners) {
                    if(!listeners.isEmpty()) {
                        for(SyncConfigurationListener listener : listeners) {
                            listener.onSyncSettingsChanged(settingsChanged);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works on the OR of all sync keys in each snapshot, so the timer changes only when sync moves
     * between none on and at least one on. Example: old photos.sync=1 and new photos.sync=0,
     * videos.sync=1 leave both sides true, so nothing happens here.
     */
    private void handleSettingsChanged(HashMap<String, String> oldSettings, HashMap<String, String> newSettings, ArrayList<String> changedKeys) {
        log.verboseFormat(logTag, "onSettingsChanged");

        // debug output
        log.verboseFormat(logTag, "dumpChangedSettings:");
        for(String key : changedKeys) {
            final String newValue = newSettings.get(key);
            log.verboseFormat(logTag, " - %s => %s", key, TextUtils.isEmpty(newValue) ? "empty" : newValue);
        }

        // check if recurring sync was enabled/disabled.
        boolean oldEnabled = false;
        boolean newEnabled = false;
        for(String settingsKey : ALL_SYNC_SETTINGS) {
            final String oldValue = oldSettings.get(settingsKey);
            final String newValue = newSettings.get(settingsKey);
            final boolean oldSettingEnable = "1".equals(oldValue);
            final boolean newSettingEnabled = "1".equals(newValue);
            oldEnabled |= oldSettingEnable;
            newEnabled |= newSettingEnabled;
        }

        if(oldEnabled != newEnabled) {
            if (newEnabled) {
                log.verboseFormat(logTag, "Enabling recurring backup");
                // cachedSettings was replaced before this method ran, so the interval comes from
                // the new snapshot.
                startTimer(false);
            } else {
                log.verboseFormat(logTag, "Disabling recurring backup");
                // Cancels the timer and also clears its saved config, so no part of the old timer
                // remains.
                timerManager.cancelTimer();
                timerManager.clearSavedConfig();

                // make sure not waiting for WiFi
                syncUtils.cancelWaitingForWifi();
            }
        }

        // check if WiFi-only backup was turned off while waiting for WiFi
        if(changedKeys.contains("is.wifi.on")) {
            // Fires only when sync is still on, is.wifi.on is now anything other than "1", and a
            // backup is already waiting for Wi-Fi. The stored waiting flags are reused for the
            // request.
            if(newEnabled && !"1".equals(newSettings.get("is.wifi.on")) && syncUtils.isWaitingForWifi()) {
                // immediate sync
                log.verboseFormat(logTag, "Backup allowed on any network; Waiting for WiFi; Start backup #WFW");
                syncUtils.requestBackupWithFlags(context, syncUtils.getWaitingForWifiFlags());
            }
        }
    }

    private void startTimer(boolean forceSkipWifi) {
        // Passes the same four values that isTimerSettingsMatching later compares.
        timerManager.startTimer(apiConfigManager.getSyncTimerConfig(), getSyncIntervalSeconds(), apiConfigManager.getSyncTimerLowerBound(), apiConfigManager.getSyncTimerUpperBound(), forceSkipWifi);
    }

    /**
     * Only 3600, 86400 and -86400 pass; any other value falls back to 3600. Example: a missing or
     * unparseable setting gives -1 from getIntSetting, which becomes 3600.
     */
    public final int getSyncIntervalSeconds() {
        int interval = getIntSetting("sync.interval.seconds");
        boolean invalid;
        switch (interval) {
        case 3600:
        case 86400:
        case -86400:
            invalid = false;
            break;
        default:
            invalid = true;
        }

        if (invalid) {
            interval = 3600;
        }
        return interval;
    }

    // ----- Generic pref reading methods

    private int getIntSetting(String name) {
        // -1 stands for a null cache, an empty value or a value that fails to parse, so callers
        // cannot tell these cases apart.
        int intValue = -1;
        if(cachedSettings != null) {
            final String value = cachedSettings.get(name);
            if(!TextUtils.isEmpty(value)) {
                try {
                    intValue = Integer.parseInt(value);
                } catch(NumberFormatException exception) {
                    exception.printStackTrace();
                }
            }
        }

        return intValue;
    }

    public final boolean isSettingEnabled(String name) {
        // Only the exact string "1" counts as enabled; a null cache, a missing key or "0" all give
        // false.
        return cachedSettings != null ? "1".equals(cachedSettings.get(name)) : false;
    }

    public final void setSettingEnabled(String name, boolean enabled) {
        saveSetting(name, enabled ? "1" : "0");
    }

    public final String getSetting(String name) {
        return cachedSettings != null ? cachedSettings.get(name) : null;
    }

    /**
     * Writes through the content provider and does not touch cachedSettings, so readers see the
     * new value only after the next reloadSettings. Failures are logged and swallowed.
     */
    public final void saveSetting(String name, String value) {
        try {
            ContentResolver resolver = context.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);

            Settings.SettingsTable.updateSettingByName(resolver, name, values);
        } catch (Exception e) {
            log.verboseFormat(logTag, "Could not save setting %s => %s", name, value);
            e.printStackTrace();
        }
    }

    // ----- Convenience methods

    public final boolean isAnySyncEnabled() {
        boolean enabled = false;
        for(String name : ALL_SYNC_SETTINGS) {
            if(isSettingEnabled(name)) {
                enabled = true;
                break;
            }
        }

        return enabled;
    }

    public final boolean isAnyMediaSyncEnabled() {
        boolean enabled = false;
        for(String name : MEDIA_SYNC_SETTINGS) {
            if(isSettingEnabled(name)) {
                enabled = true;
                break;
            }
        }

        return enabled;
    }

    public final void disableAllSync(boolean deleteConfig) {
        for(String name : ALL_SYNC_SETTINGS) {
            // Writes only keys that are enabled in the current cache; keys already off or never
            // loaded get no write.
            if(isSettingEnabled(name)) {
                setSettingEnabled(name, false);
            }
        }
    }

    public final void disableNonContactSync(boolean deleteConfig) {
        for(String key : NON_CONTACT_SYNC_SETTINGS) {
            // Writes "0" for every key, whether or not it was on.
            setSettingEnabled(key, false);
        }
    }
}
