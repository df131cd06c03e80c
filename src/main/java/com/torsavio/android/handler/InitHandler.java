/*
 * Runs a one-time upgrade migration on the init event and then asks session management to load.
 * When the session flag "upgrade_needed" is set, it imports legacy serialized session files into
 * the current session. If a file ends early, it rebuilds basic device parameters instead. It then
 * encrypts stored tokens in the "ch_prefs" preferences, clears the flag and requests a full sync.
 * Every init event is followed by a "sp/action/sessionManagement/load" event carrying the same
 * payload.
 */
package com.torsavio.android.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class InitHandler extends AbstractHandler {

    public InitHandler() {
        super("sp/action/init/complete");
    }

    @Override
    public void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {
        String nabUsername;

        // Only events named "sp/action/init" are acted on here.
        if ("sp/action/init".equals(event.getName())) {
            if (getSession().getBoolean("upgrade_needed", false)) {
                try {
                    // Legacy per-user session files are named "Session_" plus the phone number
                    // stored in "ch_prefs".
                    nabUsername = androidContext.getSharedPreferences(
                            "ch_prefs", Context.MODE_PRIVATE).getString("phoneNumber", null);
                    File userSession = androidContext.getFileStreamPath("Session_" + nabUsername);
                    File session = androidContext.getFileStreamPath("session");
                    // Each legacy file is deleted only after it was read without an exception, so
                    // a file that fails to read is left in place.
                    if (session.exists()) {
                        restoreSession();
                        session.delete();
                    }

                    if (userSession.exists()) {
                        restoreUserSession(nabUsername);
                        userSession.delete();
                    }
                    // A number with a leading 1 is also tried without it, so files for both
                    // "15551234567" and "5551234567" are imported.
                    if (nabUsername != null && nabUsername.startsWith("1")) {
                        nabUsername = nabUsername.substring(1);
                        userSession = androidContext.getFileStreamPath("Session_" + nabUsername);
                        if (userSession.exists()) {
                            restoreUserSession(nabUsername);
                            userSession.delete();
                        }
                    }
                } catch (Exception e) {
                    // EOFException means a session file ended before all its entries were read.
                    // Entries already read stay in the session, and the device parameters below
                    // are filled from bundle properties. Any other exception is only printed.
                    if(e instanceof EOFException){
                    /* Reading the old session ended early.
                     * So, set the basic WSG parameters from the available native device properties
                         */

                        String platform = getDeviceProperty("platform");
                        getSession().putString("platform", platform);

                        String deviceName = getDeviceProperty("syncplatform_device_model");
                        String temp = buildDeviceIdentifier(deviceName, platform);
                        getSession().putString("syncplatform_device_model", temp);

                        // Example: manufacturer "M" and model "X" on a tablet give the device name
                        // "M tablet.X".
                        StringBuilder device_name=new StringBuilder(42);
                        device_name.append(bundleContext.getProperty("device_manufacturer")).append(' ');
                        if(getSession().getBoolean("device_tablet_type", false))
                            device_name.append("tablet.");
                        device_name.append(bundleContext.getProperty("device_model"));
                        getSession().putString("device_name", device_name.toString());

                        String deviceVersion = bundleContext.getProperty("device_software_version");
                        // Example: software type "T" and version "2" give "T 2".
                        temp = bundleContext.getProperty("device_software_type") + " " + deviceVersion;
                        getSession().putString("syncplatform_device_software_version", temp);

                        getSession().putInt("smSupportedDataClasses", 1);
                        temp = bundleContext.getProperty("syncplatform_device_base_model");
                        // The base model is written only when the bundle property is blank; a
                        // value already present is not copied into the session.
                        if (temp == null || temp.trim().isEmpty()) {
                            temp = buildDeviceIdentifier(deviceName, platform);
                            getSession().putString("syncplatform_device_base_model", temp);
                        }
                        buildDeviceEndPointId();

                        String platFromVersion = getDeviceProperty("platfrom_version");
                        getSession().putString("platfrom_version", platFromVersion);

                        int appState = Settings.SettingsTable.getIntSetting(
                                androidContext.getContentResolver(),
                                "app.state");
                        // An app.state setting of 1 marks the phone as provisioned; other values
                        // leave phProvisionState unset.
                        boolean phoneState = (appState == 1);

                        if (phoneState) {
                            getSession().putBoolean("phProvisionState", true);
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
                /* Encrypt the stored tokens in place. */
                SharedPreferences oldPrefs = androidContext.getSharedPreferences(
                        "ch_prefs", Context.MODE_PRIVATE);

                // The three tokens are read as stored, passed through the same encryption object
                // used for session tokens, and written back under the same keys; the stored login
                // password is removed.
                String dvToken = oldPrefs.getString("nab_token",  null);
                String slToken = oldPrefs.getString("sl_token", null);
                String refreshToken = oldPrefs.getString("refresh_token", null);

                SharedPreferences.Editor prefEditor = oldPrefs.edit();
                prefEditor.putString("nab_token", encryption.encrypt(dvToken));
                prefEditor.putString("sl_token", encryption.encrypt(slToken));
                prefEditor.putString("refresh_token", encryption.encrypt(refreshToken));
                prefEditor.remove("loginPassword");
                prefEditor.apply();

                // Removing the flag stops this migration on later init events; the forced full
                // sync follows the upgrade.
                getSession().remove("upgrade_needed");
                getSession().putBoolean("FORCE_FULL_SYNC_NEEDED", true);

                boolean debugMode = androidContext.getSharedPreferences("GeneralPref",
                        Context.MODE_PRIVATE).getBoolean("in_debug_mode", false);

                // Debug mode also switches the session to XML encoding.
                if(debugMode) {
                    getSession().putBoolean("smEncodingXML", true);
                }
            }

            // Posted for every init event after any migration, carrying the original payload.
            Event e = new Event("sp/action/sessionManagement/load", null, null,
                    event.getPayload());
            bundleContext.postEvent(e);
        }
    }

    /**
     * Builds an identifier only when the model is null or blank, e.g. platform "p", manufacturer
     * "M", model "X" on a tablet gives "torsavio.p.tablet.M X". Otherwise it returns null.
     */
    private String buildDeviceIdentifier(String deviceModel, String platform) {
        String temp = null;
        if (deviceModel == null || deviceModel.trim().isEmpty()) {
            StringBuilder device_identifier=new StringBuilder(42);
            device_identifier.append("torsavio.").append(platform).append('.');
            if(getSession().getBoolean("device_tablet_type", false))
                device_identifier.append("tablet.");
            device_identifier.append(bundleContext.getProperty("device_manufacturer")).append(' ').append(bundleContext.getProperty("device_model"));
            temp = device_identifier.toString();
        }
        return temp;
    }

    private String getDeviceProperty(String deviceProperty) {
        return bundleContext.getProperty(deviceProperty);
    }

    /**
     * Reads "Session_" plus username in the format handled by readSessionEntry: an int entry
     * count, then for each entry a UTF key followed by its typed value. Both streams are closed
     * even when reading fails.
     */
    private void restoreUserSession(String username) throws IOException {
        FileInputStream in = androidContext.openFileInput("Session_" + username);
        DataInputStream din = new DataInputStream(in);
        try {
            int size = din.readInt();
            for (int i = 0; i < size; i++) {
                String key = din.readUTF();
                readSessionEntry(din, key);
            }
        } finally {
            din.close();
            in.close();
        }
    }

    /**
     * Uses the same format as restoreUserSession, read from the file "session".
     */
    private void restoreSession() throws IOException {
        FileInputStream in = androidContext.openFileInput("session");
        DataInputStream din = new DataInputStream(in);
        try {
            int size = din.readInt();
            for (int i = 0; i < size; i++) {
                String key = din.readUTF();
                readSessionEntry(din, key);
            }
        } finally {
            din.close();
            in.close();
        }
    }

    /**
     * Reads one value by its int type tag and stores it in the session under key. Tag 0 is a UTF
     * string; 1 is an int length followed by that many bytes, decoded with the platform charset; 2
     * is a boolean; 3 is an int; 4 is a long. Any other tag throws IOException, which stops
     * reading the rest of the file.
     */
    private void readSessionEntry(DataInputStream din, String key)
            throws IOException {
        final int type = din.readInt();
        switch (type) {
            case 0:
                // String values under these three token keys (case ignored) are encrypted before
                // storage; other strings are stored as read.
                if (key.equalsIgnoreCase("nabToken") || key.equalsIgnoreCase("dvToken")
                        || key.equalsIgnoreCase("refreshToken")) {
                    getSession().putString(key, encryption.encrypt(din.readUTF()));
                } else {
                    getSession().putString(key, din.readUTF());
                }
                break;
            case 1:
                int len = din.readInt();
                byte[] b = new byte[len];
                din.readFully(b);
                getSession().putString(key, new String(b));
                break;
            case 2:
                getSession().putBoolean(key, din.readBoolean());
                break;
            case 3:
                getSession().putInt(key, din.readInt());
                break;
            case 4:
                getSession().putLong(key, din.readLong());
                break;
            default:
                throw new IOException("Read of non-supported type: " + type);
        }
    }
}
