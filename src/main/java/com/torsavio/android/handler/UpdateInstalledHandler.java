/*
 * Runs post-install update work on each handled event. It first makes sure the mapping processor
 * is initialised. If the google_contacts_pref XML file is missing, it caches the Google account
 * names. When device_software_version differs from ProvisionHandler/version in the session, it
 * moves any stored anchor and sends an endpoint update. On success it reloads the session, may
 * force a full sync and records the version. Because the version is stored only on success, a
 * failed update is tried again on the next event.
 */
package com.torsavio.android.handler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.GlobalPrefs;
import com.torsavio.android.dsp.SimpleDb.DocumentStore;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Handler that updates endpoints, anchors and sync state after the installed
 * software version changes.
 *
 */
@SuppressLint("MissingPermission") public class UpdateInstalledHandler extends AbstractWsgHandler
{
    static final String TAG = UpdateInstalledHandler.class.getSimpleName();

    /**
     * accountNames and accountSyncFlags are filled only by cacheGoogleAccountNames.
     */
    List<String> accountNames;
    Map<String, Boolean> accountSyncFlags;
    private String sharedPrefsDir = "/shared_prefs/"; //$NON-NLS-1$

    public UpdateInstalledHandler()
    {
        super("sp/action/updateOperation/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference service) throws Exception {

        log.info(TAG, "handleEventInternal event topic is %s", event.getName());
        MappingProcessor mappingProcessor = (MappingProcessor) bundleContext
                .getService(MappingProcessor.class.getName());
        // An init failure is printed and handling continues without it.
        if (!mappingProcessor.isMappingProcessorInitialized()) {
            try {
                mappingProcessor.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String versionNumber = bundleContext.getProperty("device_software_version");
        // The preference file's presence marks that account names were cached, so they are written
        // only when the file is absent.
        String contactsPrefFileName = getPrefsFilePath("google_contacts_pref");
        File contactsPrefFile = new File(contactsPrefFileName);
        if (!contactsPrefFile.exists()) {
            cacheGoogleAccountNames();
        }
        // A session with no stored version reads as null, which never equals the current version,
        // so a first run always updates.
        if (!versionNumber.equals(getSession().getString("ProvisionHandler/version", null))) { //$NON-NLS-1$

            // move a stored anchor into the document store
            DocumentStore ht = Treasure.open(androidContext, "ANCHOR");
            // Both anchor stores hold the anchor as a string, defaulting to "0". A value that is
            // not a number throws NumberFormatException.
            int anchor = Integer.valueOf(ht.getString("anchor", "0"));

            // A positive anchor is copied only when DocumentStore has none of its own, so an
            // existing anchor there wins. The ANCHOR store is cleared either way.
            if (anchor > 0) {
                DocumentStore mHashTable = Treasure.open(androidContext, "DocumentStore");
                if (Integer.valueOf(mHashTable.getString("anchor", "0")) == 0) {
                    mHashTable.putString("anchor", String.valueOf(anchor));
                }
                ht.clear();
            }

            Event internalEvent = new Event("sp/action/wsg/updateEndpoints", null,
                    event.getAttributes(), event.getPayload());
            bundleContext.sendEvent(internalEvent);

            // sendEvent leaves the result as the parent of the sent event, and priority 0 is taken
            // as success.
            if (internalEvent.getParent().getPriority() == 0) {
                Event prefsEvent = new Event("sp/action/sessionManagement/load",
                        null,
                        event.getAttributes(),
                        event.getPayload());
                // Reloading the session runs the load handling, such as SessionHandler's, before
                // the mapping version is read.
                bundleContext.sendEvent(prefsEvent);

                int mappingversion = getSession().getInt("dbmapping-version", 0);
                String preferencename = "ch_prefs";

                SharedPreferences preferences = androidContext.getSharedPreferences(preferencename,
                        Context.MODE_PRIVATE);
                int cachedMappingVersion = preferences.getInt("cached-dbmapping-version", 0);

                // A full sync is forced when the session flag asks for it or the mapping version
                // has grown. For example, session version 3 against cached version 2 forces one.
                // Caching 3 afterwards stops it repeating.
                if (getSession().getBoolean("FORCE_FULL_SYNC_NEEDED", false) || mappingversion > cachedMappingVersion) {
                    if (GlobalPrefs.isTablet(bundleContext)) {
                        // The snapshot files are deleted on a background thread that is not waited
                        // for, so handling can return before they are gone.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                log.info(TAG, "clearWsgSnapshot");
                                String[] fileNames = new String[] { "WSG_RC_SNAPSHOT",
                                        "RC_CRC_SNAPSHOT", "RC_PHOTO_SNAPSHOT",
                                        "GROUPID_NAME_SNAPSHOT",
                                        "GRPNAME_GRPTYPE_SNAPSHOT" };

                                for (int i = 0; i < fileNames.length; i++) {
                                    String prefsFileName = getPrefsFilePath(fileNames[i]);
                                    File file = new File(prefsFileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                        }).start();
                    }
                    // The session's sync mode is set to 201 and device info is marked to be sent
                    // on the next sync.
                    getSession().putInt("smSyncMode", 201);
                    getSession().putBoolean("smForceSendDevinfo", true);
                    preferences.edit().putInt("cached-dbmapping-version", mappingversion)
                            .apply();
                }
                // The version is recorded only on this success path, so the block is skipped until
                // the software version changes again.
                getSession().putString("ProvisionHandler/version", versionNumber); //$NON-NLS-1$
            } else if (internalEvent.getParent().getAttributes() != null
                    && internalEvent.getParent().getAttribute("resultCode") != null) {
                // A failed update carrying a resultCode becomes an exception with that code. A
                // failure without one throws nothing and leaves the version unrecorded.
                log.info(TAG, "ACTION_WSG_UPDATE_ENDPOINTS failed with an error code : "
                        + internalEvent
                                .getParent().getAttribute("resultCode"));
                throw new SyncPlatformServiceException(
                        (Integer) internalEvent.getParent().getAttribute(
                                "resultCode"));

            }

        }
    }
    
    final String getPrefsFilePath(String fileName) {
        // Builds the path to a shared-preferences XML file beside the files directory. For
        // example, files dir "/data/data/app/files" and name "x" give
        // "/data/data/app/shared_prefs/x.xml".
        return androidContext.getFilesDir().getParent() + sharedPrefsDir + fileName + ".xml";
    }

    private void cacheGoogleAccountNames() {
        // The editor comes from the Context registered in bundleContext, and the accounts from
        // androidContext.
        SharedPreferences.Editor mContactsPrefEditor = ((Context)bundleContext
                .getService(Context.class.getName()))
                        .getSharedPreferences("google_contacts_pref", Context.MODE_PRIVATE).edit();

        List<String> names = new ArrayList<>();
        AccountManager am = AccountManager.get(androidContext);
        Account[] accounts = am.getAccountsByType("com.google"); //$NON-NLS-1$
        for (Account account : accounts) {
            names.add(account.name);
        }

        accountNames = names;

        // Duplicate account names collapse into one map key, so each name is written once.
        accountSyncFlags = new HashMap<>();
        for (String name : accountNames) {
            accountSyncFlags.put(name, true);
        }

        for (String name : accountSyncFlags.keySet()) {
            // The map holds true for each name, while each preference entry is written as false.
            mContactsPrefEditor.putBoolean(name, false);
        }
        mContactsPrefEditor.apply();
    }
}
