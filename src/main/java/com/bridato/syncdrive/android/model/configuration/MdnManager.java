/*
 * Reads the line-1 phone number once, at construction, through TelephonyManager, keeps it in
 * phoneNumber and logs the result.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.telephony.TelephonyManager;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MdnManager {

    private final Log log;

    private final TelephonyManager telephonyManager;

    /**
     * Stays empty when there is no TelephonyManager, the number is null, or the lookup throws.
     */
    private String phoneNumber = "";

    @Inject
    public MdnManager(Log log, TelephonyManager telephonyManager) {
        this.log = log;
        this.telephonyManager = telephonyManager;

        try {
            if (this.telephonyManager != null) {
                String currentNumber = this.telephonyManager.getLine1Number();
                if (currentNumber != null) {
                    // An 11-character number loses its first character, leaving 10; any other
                    // length is kept unchanged.
                    phoneNumber = 11 == currentNumber.length() ? currentNumber.substring(1) :
                            currentNumber;
                }
            }
            this.log.verboseFormat("MdnChangeChecker", "fetchPhoneNumber(): %s", phoneNumber);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }
}
