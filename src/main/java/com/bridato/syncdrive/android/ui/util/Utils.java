package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.cipher.DataEncryption;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Utils {

    private static final String COPYRIGHT_WARNING_SHOWN_MDNS = "copyright_warning_shown_mdns";

    PreferenceManager preferenceManager;

    DataEncryption dataEncryption;

    ApiConfigManager apiConfigManager;

    @Inject
    public Utils(PreferenceManager preferenceManager, DataEncryption dataEncryption, ApiConfigManager apiConfigManager) {
        this.preferenceManager = preferenceManager;
        this.dataEncryption = dataEncryption;
        this.apiConfigManager = apiConfigManager;
    }

    public final void putEncryptedValue(String key, String value) {
        preferenceManager.putString(key, dataEncryption.encrypt(value));
    }

    /**
     * Returns a new map on each call; a missing key or a null decryption gives an empty map.
     */
    public final Map<String, String> getEncryptedValues(String key) {
        String value = preferenceManager.getString(key, null);

        HashMap<String, String> returnValue;
        if (value != null) {
            String decryptedValue = dataEncryption.decrypt(value);

            returnValue = new HashMap<String, String>();
            // The first and last characters are dropped, then the text is split on commas and each
            // piece on '='. For example, {a=1, b=2} yields a to 1 and b to 2 after trimming, while
            // {} yields one empty piece that is skipped. The text must have at least two
            // characters or substring throws, and pieces without '=' are ignored.
            if (decryptedValue != null) {
                // stored in the form {key1=value1, key2=value2}
                String[] keyValuePair = decryptedValue.substring(1,
                        decryptedValue.length() - 1).split(
                        ",");
                for (String oneMap : keyValuePair) {
                    String[] entry = oneMap.split("=");
                    if (entry.length > 1) {
                        returnValue.put(entry[0].trim(), entry[1].trim());
                    }
                }
            }
        } else {
            returnValue = new HashMap<String, String>();
        }

        return returnValue;
    }

    /**
     * The MDNs the copyright warning of a share was shown for, kept encrypted as the keys of a
     * stored map (see putEncryptedValue).
     */
    public final Set<String> getListOfWarningShownMdn() {
        return new HashSet<String>(getEncryptedValues(COPYRIGHT_WARNING_SHOWN_MDNS).keySet());
    }

    public final void addCopyrightWarningMdnSet(String mdn) {
        final Map<String, String> shown = getEncryptedValues(COPYRIGHT_WARNING_SHOWN_MDNS);
        // Adding an MDN that is already present only rewrites its value, so the set is unchanged.
        // The map's toString gives the {k=v, ...} form that getEncryptedValues parses.
        shown.put(mdn, "1");
        putEncryptedValue(COPYRIGHT_WARNING_SHOWN_MDNS, shown.toString());
    }
}
