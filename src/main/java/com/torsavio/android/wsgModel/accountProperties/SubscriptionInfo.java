package com.torsavio.android.wsgModel.accountProperties;

/**
 * The account's subscription as its properties carry it: whether the device's eligibility must be
 * checked after the first backup (SyncUtils reads it).
 */
public class SubscriptionInfo {

    private boolean eligibilityCheckRequired;

    public final boolean isEligibilityCheckRequired() {
        return eligibilityCheckRequired;
    }
}
