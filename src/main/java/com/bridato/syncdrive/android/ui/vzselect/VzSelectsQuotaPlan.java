package com.bridato.syncdrive.android.ui.vzselect;

/**
 * One storage plan offered by VzSelectsPlanActivity: its quota with the price ("1 TB - $9.99/mo"),
 * the plan's size letter of the cloud map and the feature code (the SKU) that signing up sends.
 */
public class VzSelectsQuotaPlan {

    private final String quota;
    private final String cloudMapFeatureCode;
    private final String featureCode;

    public VzSelectsQuotaPlan(String quota, String cloudMapFeatureCode, String featureCode) {
        this.quota = quota;
        this.cloudMapFeatureCode = cloudMapFeatureCode;
        this.featureCode = featureCode;
    }

    /** The quota and its price, as the row shows it. */
    public String getPrice() {
        return quota;
    }

    /** The plan's size letter of the cloud map. */
    public String getName() {
        return cloudMapFeatureCode;
    }

    /** The feature code the sign-up sends for this plan. */
    public String getSku() {
        return featureCode;
    }
}
