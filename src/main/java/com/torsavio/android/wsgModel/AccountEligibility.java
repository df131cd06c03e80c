/*
 * Mutable holder for one account's eligibility details. Every field keeps its Java default (false,
 * 0 or null) until it is set. setTier is the only setter that changes its input: it replaces a
 * null or empty tier with "1", so getTier returns null only when setTier has never been called.
 */
package com.torsavio.android.wsgModel;

import android.text.TextUtils;

public class AccountEligibility {

    private boolean eligible;

    private String tier;

    private long eligibilityTime;

    private String userId;

    private String deviceId;

    private String countryCode;

    private String region;

    private boolean optedIn;

    public final boolean getEligible() {
        return eligible;
    }

    public final void setEligible(final boolean val) {
        eligible = val;
    }

    public final String getTier() {
        return tier;
    }

    public final void setTier(final String newTier) {
        // TextUtils.isEmpty is true for both null and "". For example, setTier(null) and
        // setTier("") both make getTier() return "1", while setTier("2") keeps "2".
        if (TextUtils.isEmpty(newTier)) {
            tier = "1";
        } else {
            tier = newTier;
        }
    }

    public final long getEligibilityTime() {
        return eligibilityTime;
    }

    public final void setEligibilityTime(final long time) {
        eligibilityTime = time;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(final String id) {
        userId = id;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(final String id) {
        deviceId = id;
    }

    public final String getCountryCode() {
        return countryCode;
    }

    public final void setCountryCode(final String code) {
        countryCode = code;
    }

    public final String getRegion() {
        return region;
    }

    public final void setRegion(final String regionCode) {
        region = regionCode;
    }

    public final boolean getOptedIn() {
        return optedIn;
    }

    public final void setOptedIn(final boolean opted) {
        optedIn = opted;
    }
}
