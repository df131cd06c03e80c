/*
 * Handles "sp/action/reset". With a "resettoken" attribute it removes only the stored tokens.
 * Otherwise it wipes the session, the contacts and settings databases, the shared preferences and
 * the Treasure stores, then reloads the session. If that reload does not succeed, it fails with
 * code 11. Other event names do nothing here, although AbstractHandler still renames the parent to
 * the complete topic.
 */
package com.torsavio.android.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

public class ConfigHandler extends AbstractHandler {

    private static final String logTag = ConfigHandler.class.getSimpleName();

    /**
     * Constructor.
     */
    public ConfigHandler() {
        super("sp/action/configHandler/complete");
    }

    @Override
    public void handleEventInternal(Event event, ServiceReference reference) throws Exception {
        // Reset backup data.
        if ("sp/action/reset".equals(event.getName())) {
            // Only the key's presence is checked; its value is ignored.
            if ((event.getAttributes()).containsKey("resettoken")) {
                log.verboseFormat(logTag, "resetToken deleting account name ");
                Context context = (Context) bundleContext.getService(Context.class.getName());
                // These three keys are the ones that readStringFromSessionPrefs decrypts.
                removeFromSessionPreferences("nabToken");
                removeFromSessionPreferences("dvToken");
                removeFromSessionPreferences("refreshToken");
                SharedPreferences settings = context.getSharedPreferences
                        ("ch_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The "ch_prefs" token entries are overwritten with empty strings rather than
                // removed.
                editor.putString("sl_token", "");
                editor.putString("refresh_token", "");
                editor.apply();
            } else {
                String userName = null;
                // The user name chooses which databases get reset. It must be read before clear()
                // at the next step, since clear() erases the stored phone number and the tablet
                // flag.
                if (!getSession().getBoolean("device_tablet_type", false)) {
                    userName = "Backup Assistant";
                } else {
                    userName = getSession().getString("phoneNumber", "");
                }
                getSession().clear();

                DatabaseFactory databaseFactory = (DatabaseFactory) bundleContext.getService(DatabaseFactory.class
                        .getName());
                // A missing database is skipped; a found one is reset, then closed.
                Database contactsDatabase = databaseFactory.getDatabase("contacts", userName);
                if (contactsDatabase != null) {
                    contactsDatabase.reset();
                    contactsDatabase.close();
                }

                // The settings database is looked up by the string form of the settings content
                // URI.
                Database settingsDatabase = databaseFactory.getDatabase(
                        String.valueOf(Settings.SettingsTable.CONTENT_URI), userName);
                if (settingsDatabase != null) {
                    settingsDatabase.reset();
                    settingsDatabase.close();
                }

                // The session is cleared a second time, after the database resets.
                getSession().clear();
                log.verboseFormat(logTag, "<<<remove VOBS prefs with AuthType also");

                androidContext = (Context) bundleContext.getService(Context.class.getName());
                // Only these four keys are removed from "ch_prefs"; other entries are kept.
                SharedPreferences.Editor mPrefsEditor = androidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
                mPrefsEditor.remove("client_status_code");
                mPrefsEditor.remove("linkaccountsuccess");
                mPrefsEditor.remove("authtype");
                mPrefsEditor.remove("lobIndicator");

                mPrefsEditor.apply();

                // The "Account_props" and "DocumentStore" stores are emptied.
                Treasure.open(androidContext, "Account_props").clear();
                Treasure.open(androidContext, "DocumentStore").clear();
                // load the session
                Event sessionEvent = new Event("sp/action/sessionManagement/load", null, event.getAttributes(), event
                        .getPayload());
                // The outcome is read from sessionEvent's parent right after sending, as
                // EventExecutor also does.
                bundleContext.sendEvent(sessionEvent);

                // A missing parent, or any priority other than 0, counts as failure. The exception
                // makes AbstractHandler.handleEvent record resultCode 11 on this event's parent.
                if (sessionEvent.getParent() == null || sessionEvent.getParent().getPriority() != 0) {
                    throw new SyncPlatformServiceException(11,
                            "ConfigHandler: SESSION_EVENT_LOAD failed!");
                }
            }
        }
    }
}
