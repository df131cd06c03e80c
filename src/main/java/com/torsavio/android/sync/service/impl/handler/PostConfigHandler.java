/*
 * On the reset event, wipes the app's local state unless the event has a reset token. The wipe
 * covers the settings and dataclass provider tables, the last-sync-dates preferences, two
 * SettingsStorage stores, every internal file and the preferences service. The order matters in
 * one place: app.state is written after the settings table is emptied, so it is the only setting
 * the reset leaves behind.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.dsp.service.prefs.AndroidPreferencesService;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;

/**
 * Handle sp/action/reset. Unless the event carries a reset token, this clears the stored settings, dataclass data,
 * files and preferences.
 */
public class PostConfigHandler extends AbstractHandler {

    private static final String LOG_TAG = PostConfigHandler.class.getSimpleName();

    public PostConfigHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {

        // The event name is checked here, so every other event passes through without effect.
        if ("sp/action/reset".equals(event.getName())) {

            log.print(LOG_TAG, "PostConfigHandler: reset", new Object[0]);
            // When a reset token is present, nothing is cleared and only the log line is written.
            if (!event.getAttributes().containsKey("resettoken")) {

                Context context = (Context) bundleContext.getService(Context.class.getName());

                final ContentResolver resolver = context.getContentResolver();
                // A null selection deletes every row of the settings table.
                resolver.delete(Settings.SettingsTable.CONTENT_URI, null, null);

                // Dataclass tables and last sync dates
                resolver.delete(Dataclasses.Dataclass.CONTENT_URI, null, null);
                resolver.delete(Dataclasses.DataclassSettings.CONTENT_URI, null, null);
                resolver.delete(Dataclasses.DataclassStatistics.CONTENT_URI, null, null);
                // apply() only empties the in-memory preferences at once; the write to disk
                // happens in the background.
                context.getSharedPreferences("last_sync_dates", Context.MODE_PRIVATE).edit()
                        .clear().apply();

                // The settings table is already empty here, so readSettingByName finds no row. A
                // fresh app.state row with value "0" and dirty "1" is inserted and remains after
                // the reset.
                ContentProviderUtils.createOrUpdateSetting(resolver, "app.state", 0);

                SettingsStorage settingsStorage = (SettingsStorage) bundleContext.getService(SettingsStorage.class.getName());
                clearSettings(settingsStorage);

                // fileList names the files in the app's internal files directory; each one is
                // deleted by name, and a null list skips the loop.
                String[] files = ((Context) bundleContext.getService(Context.class.getName())).fileList();
                if (files != null) {
                    for (String filename : files) {
                        ((Context) bundleContext.getService(Context.class.getName())).deleteFile(filename);
                    }
                }

                // The service registered under the PreferencesService name must be an
                // AndroidPreferencesService, or this cast throws before clear() is reached.
                AndroidPreferencesService preferencesService = (AndroidPreferencesService) bundleContext.getService(PreferencesService.class.getName());
                preferencesService.clear();
            }
        }
    }

    /**
     * Each store is opened, cleared, saved and closed in that order. A SettingsStorageException on
     * the first store skips the second; it is only printed, so the caller goes on to delete files
     * and preferences.
     */
    private void clearSettings(SettingsStorage settingsStorage) {
        try {
            settingsStorage.open("AMALARMHT");
            settingsStorage.clear();
            settingsStorage.save();
            settingsStorage.close();

            settingsStorage.open("AMTIMESTAMP");
            settingsStorage.clear();
            settingsStorage.save();
            settingsStorage.close();

        } catch (SettingsStorageException e) {
            e.printStackTrace();
        }
    }
}
