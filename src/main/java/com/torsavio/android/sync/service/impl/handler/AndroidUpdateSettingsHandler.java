/*
 * Keeps three settings (the sync URL, the WSG URL and the log flag) in step between the session
 * store and a settings content provider. On init, it writes session values to the provider if any
 * of the three rows is missing. On a table-settings change, it reads modified rows back into the
 * session. On a URL change, it writes the event's values to the provider and then reads them back.
 * Whenever modified rows were found, it clears their dirty flag and posts a
 * sessionManagement/store event carrying the original payload.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.sync.utils.SyncServiceConstants;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class AndroidUpdateSettingsHandler extends AbstractHandler implements SyncServiceConstants {
    private static final String LOG_TAG = AndroidUpdateSettingsHandler.class.getSimpleName();

    public AndroidUpdateSettingsHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceRef) throws Exception {
        String accountName = (String)event.getAttribute("accountName");
        // An init event arriving when all three settings exist matches none of the branches and is
        // ignored, because the later checks test other event names.
        if (("sp/action/init".equals(event.getName())) && (!isURLSettingsExist())) {
            writeContentResolverUrls();
        }
        else if ("sp/action/applyTableSettingsChanges".equals(event.getName())) {
            readContentResolverUrls(accountName, event);
        }
        else if ("sp/action/applyUrlChanges".equals(event.getName())) {
            updateContentResolverUrls(event);
            // Passing null here keeps accountName out of the posted store event.
            readContentResolverUrls(null, event);
        }
    }

    private boolean isURLSettingsExist() {
        ContentResolver resolver = ((Context)this.bundleContext.getService(Context.class.getName())).getContentResolver();

        // All three rows must be present; a single missing row makes init rewrite every value the
        // session holds.
        return (Settings.SettingsTable.getStringSetting(resolver, "wsg.url") != null) && (Settings.SettingsTable.getStringSetting(resolver, "sync.url") != null) && (Settings.SettingsTable.getStringSetting(resolver, "sync.log.enabled") != null);
    }

    private void readContentResolverUrls(String accountName, Event event) {
        boolean isUpdated = false;
        ContentResolver resolver = ((Context)this.bundleContext.getService(Context.class.getName())).getContentResolver();

        Cursor settingsCursor = Settings.SettingsTable.getModifiedSettingsCursor(resolver);
        String propertyValue;
        if (settingsCursor != null) {
            while (settingsCursor.moveToNext()) {
                // Column positions are looked up by name on every row.
                String propertyId = settingsCursor.getString(settingsCursor.getColumnIndex("name"));
                propertyValue = settingsCursor.getString(settingsCursor.getColumnIndex("value"));
                if (propertyValue != null) {
                    // Row names map to session keys: sync.url to sm_connection_url, wsg.url to
                    // wsg_connection_url, and sync.log.enabled to log_enabled, stored as the raw
                    // string.
                    if ("sync.url".equals(propertyId)) {
                        this.log.verboseFormat(LOG_TAG, "AndroidUpdateSettingsHandler|VAR: SM_CONNECTION_URL propertyValue is %s", new Object[] { propertyValue });
                        getSession().putString("sm_connection_url", propertyValue);
                        isUpdated = true;
                    }
                    else if ("wsg.url".equals(propertyId)) {
                        this.log.verboseFormat(LOG_TAG, "AndroidUpdateSettingsHandler|VAR: WSG_CONNECTION_URL propertyValue is %s", new Object[] { propertyValue });
                        getSession().putString("wsg_connection_url", propertyValue);
                        isUpdated = true;
                    }
                    else if ("sync.log.enabled".equals(propertyId)) {
                        this.log.verboseFormat(LOG_TAG, "AndroidUpdateSettingsHandler|VAR: DEBUG_ENABLED propertyValue is %s", new Object[] { propertyValue });
                        getSession().putString("log_enabled", propertyValue);
                    }
                }
                // Any modified row marks the settings as updated
                isUpdated = true;
            }
            settingsCursor.close();
        }

        // Runs only when at least one modified row was read. With no such rows, the flag is not
        // reset and no store event is posted.
        if (isUpdated) {
            Settings.SettingsTable.resetModifiedSettingsDirtyFlag(resolver);

            Hashtable<String, Object> attributes = new Hashtable<>();

            if (accountName != null) {
                attributes.put("accountName", accountName);
            }
            // Only the presence of updateURL is checked; any non-null value is passed on as true.
            if (event.getAttribute("updateURL") != null) {
                attributes.put("updateURL", Boolean.valueOf(true));
            }
            // The new event keeps the incoming event's payload but carries no source.
            this.bundleContext.postEvent(new Event("sp/action/sessionManagement/store", null, attributes, event.getPayload()));
        }
    }

    private void writeContentResolverUrls() {
        ContentResolver resolver = ((Context)this.bundleContext.getService(Context.class.getName())).getContentResolver();

        if (getSession().contains("sm_connection_url")) {
            ContentProviderUtils.createOrUpdateSetting(resolver, "sync.url", getSession().getString("sm_connection_url", null));
        }
        // The log flag is written only when it is true, as the string "true"; a false or absent
        // flag leaves the provider row unwritten.
        if (getSession().getBoolean("log_enabled", false)) {
            ContentProviderUtils.createOrUpdateSetting(resolver, "sync.log.enabled", String.valueOf(getSession().getBoolean("log_enabled", false)));
        }
        if (getSession().contains("wsg_connection_url")) {
            ContentProviderUtils.createOrUpdateSetting(resolver, "wsg.url", getSession().getString("wsg_connection_url", null));
        }
    }

    private void updateContentResolverUrls(Event event) {
        ContentResolver resolver = ((Context)this.bundleContext.getService(Context.class.getName())).getContentResolver();

        // Each attribute is written only when present, with the event's value passed straight to
        // the provider; absent keys leave their rows untouched.
        if (event.getAttribute("sm_connection_url") != null) {
            ContentProviderUtils.createOrUpdateSetting(resolver, "sync.url", event.getAttribute("sm_connection_url"));
        }
        if (event.getAttribute("log_enabled") != null) {
            ContentProviderUtils.createOrUpdateSetting(resolver, "sync.log.enabled", event.getAttribute("log_enabled"));
        }
        if (event.getAttribute("wsg_connection_url") != null)
            ContentProviderUtils.createOrUpdateSetting(resolver, "wsg.url", event.getAttribute("wsg_connection_url"));
    }
}
