/*
 * Carries the state of a sign-up or plan-change flow, passed between components as a Parcel. That
 * state is the account's current feature code, the offered features and the user's selections.
 * Quota lookups first sort the feature list in place by ascending quota and record this in a flag.
 * That flag is not parcelled, so a rebuilt instance sorts again on its first lookup. The static
 * parser turns an account summary response map into an instance. On the way it writes the account
 * type and the chosen feature code to the "ch_prefs" preferences, and the email to the settings
 * provider.
 */
package com.bridato.syncdrive.android.model.nab.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SignUpObject implements Parcelable {

    public boolean needProvision;
    public String featureCode;
    public String lcid;
    public List<Feature> features;
    public String syncType;
    public String email;
    public boolean allowFeatureChange = true;

    public String deactivateCloudType;
    public long sizeSelected;

    public boolean hasCalls;
    public boolean hasMessages;
    public boolean hasContacts;
    public boolean isTermsAccepted;

    /**
     * Set by getSortedFeatures and not cleared anywhere here. getNextAvailableFeature relies on it
     * to skip re-sorting, so it assumes features has not been replaced or reordered since.
     */
    private boolean sorted;

    public SignUpObject(String lcid, boolean needProvision, String existingFeatureCode,
                        List<Feature> features, boolean isTermsAccepted) {
        super();
        this.needProvision = needProvision;
        this.featureCode = existingFeatureCode;
        this.features = features;
        this.lcid = lcid;
        this.isTermsAccepted = isTermsAccepted;
    }

    /**
     * Field order must match writeToParcel exactly. Features are rebuilt through Feature.CREATOR
     * into a fresh list, and sorted starts false again.
     */
    public SignUpObject(Parcel in) {
        this.needProvision = (1 == in.readInt());
        this.featureCode = in.readString();
        this.lcid = in.readString();
        this.features = new ArrayList<>();
        in.readTypedList(features, Feature.CREATOR);
        this.syncType = in.readString();
        this.email = in.readString();
        this.allowFeatureChange = (1 == in.readInt());

        this.deactivateCloudType = in.readString();
        this.sizeSelected = in.readLong();
        this.hasCalls = (1 == in.readInt());
        this.hasMessages = (1 == in.readInt());
        this.hasContacts = (1 == in.readInt());
        this.isTermsAccepted = (1 == in.readInt());
    }

    /**
     * Starts with an empty feature list so that lookups never iterate over null;
     * allowFeatureChange keeps its default of true.
     */
    public SignUpObject() {
        features = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(needProvision ? 1 : 0);
        dest.writeString(this.featureCode);
        dest.writeString(this.lcid);
        dest.writeTypedList(features);
        dest.writeString(this.syncType);
        dest.writeString(this.email);

        dest.writeInt(this.allowFeatureChange ? 1 : 0);

        dest.writeString(this.deactivateCloudType);
        dest.writeLong(this.sizeSelected);
        dest.writeInt(this.hasCalls ? 1 : 0);
        dest.writeInt(this.hasMessages ? 1 : 0);
        dest.writeInt(this.hasContacts ? 1 : 0);

        dest.writeInt(this.isTermsAccepted ? 1 : 0);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new SignUpObject(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new SignUpObject[size];
        }
    };


    /**
     * Returns the smallest-quota feature whose quota is at least size, or null when none is large
     * enough. With quotas 5, 10 and 50 and size 8, the loop skips 5 and returns the 10 feature;
     * size 60 returns null.
     */
    public Feature getNextAvailableFeature(long size) {
        if (!sorted) {
            getSortedFeatures();
        }
        Feature nextAvailableFeature = null;
        for (Feature f : features) {
            if (f.quota >= size) { //Assume list is sorted low-high
                nextAvailableFeature = f;
                break;
            }
        }
        return nextAvailableFeature;
    }

    /**
     * First looks for the feature whose code equals featureCode. If nothing matches, it falls back
     * to the first feature flagged as default, and it returns null when there is neither.
     */
    public Feature getExistingFeature() {
        Feature existingFeature = null;

        for (Feature f : features) {
            if (f.featureCode.equals(this.featureCode)) {
                existingFeature = f;
                break;
            }
        }

        if (existingFeature == null) { //Feature isn't in the list for some reason (it should be, though)
            for (Feature f : features) {
                if (f.isDefault) {
                    existingFeature = f;
                    break;
                }
            }
        }

        return existingFeature;
    }

    /**
     * Sorts the shared list in place, so anyone holding the features reference sees the new order.
     * Collections.sort is stable, so features with equal quotas keep their relative order.
     */
    public List<Feature> getSortedFeatures() {
        Collections.sort(features, new Comparator<Feature>() {
            @Override
            public int compare(Feature f1, Feature f2) {
                return f1.quota < f2.quota ? -1 : (f1.quota == f2.quota ? 0 : 1);
            }
        });
        sorted = true;
        return features;
    }

    /**
     * True only when the current feature's quota equals the largest quota offered; with quotas 5,
     * 10 and 50 and an existing feature of 50, it returns true. Quotas are compared rather than
     * features, so a different feature that shares the top quota also counts.
     */
    public boolean doWeHaveTheHighestAvailableQuota() {
        if (features.isEmpty()) {
            return false;
        }

        // Sorting here guarantees that the last element holds the largest quota.
        int listSize = getSortedFeatures().size();
        Feature lastFeature = features.get((listSize - 1));
        Feature existingFeature = getExistingFeature();
        if (existingFeature == null) {
            return false;
        }

        return (lastFeature.quota == existingFeature.quota);

    }

    /**
     * Values are cast to String or Hashtable, so a key that is present with a different type
     * throws ClassCastException.
     */
    public static SignUpObject parseSignUpGetAccountSummaryResponse(Context context,
                                                                    Map<String, Object> responseProperties) {
        final SharedPreferences preferences = context
                .getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        // Stays null when the response has no available_feature_codes; an empty list is then
        // passed on as the feature list.
        List<Feature> featureList = null;

        if (responseProperties.containsKey("available_feature_codes")) {
            featureList = AccountSummaryUtils.toFeatureList((Hashtable) responseProperties.get(
                    "available_feature_codes"));
        }

        String existingFeatureCode = null;
        if (responseProperties.containsKey("existing_feature_code")) {
            existingFeatureCode =
                    (String) responseProperties.get("existing_feature_code");
        } else {
            // Without an explicit code, the default feature's code is preferred, then one chosen
            // by pickFeatureCode; featureList may still be null at this point.
            existingFeatureCode = AccountSummaryUtils.findDefaultFeatureCode(featureList);
            if (existingFeatureCode == null) {
                existingFeatureCode = AccountSummaryUtils.pickFeatureCode(featureList, null);
            }
        }
        if (responseProperties.containsKey("account-type")) {
            editor.putString("account-type",
                    (String) responseProperties.get("account-type")).apply();

        }
        // Written even when existingFeatureCode is null; SharedPreferences treats putString with
        // null as removing the key.
        editor.putString("existing_feature_code", existingFeatureCode).apply();

        if (responseProperties.containsKey("email")) {
            final ContentValues values = new ContentValues();
            values.put("name", "email.address");
            values.put("value", (String) responseProperties.get("email"));
            Settings.SettingsTable.updateSettingByName(context.getContentResolver(),
                    "email.address", values);
        }

        // Reads the same "ch_prefs" file as above; lcid is null if nothing was stored under it.
        final SharedPreferences prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        final String lcid = prefs.getString("lcid", null);
        final boolean hasEmail = AccountSummaryUtils.hasUserEvent(responseProperties);

        // A needProvision value that is absent, or anything other than "true" ignoring case,
        // parses to false.
        return new SignUpObject(lcid,
                Boolean.parseBoolean((String) responseProperties.get("needProvision")),
                existingFeatureCode, featureList != null ? featureList : new ArrayList<Feature>(), hasEmail);
    }
}
