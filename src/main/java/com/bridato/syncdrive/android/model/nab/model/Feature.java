/*
 * Describes one selectable feature with a quota and a charge, can be passed through Parcels, and
 * is ordered by quota. The Parcel constructor and writeToParcel share one field order: name, code,
 * quota, charge, frequency, default flag. That order must stay in step between them. The boolean
 * travels as an int, 1 for true and 0 for false.
 */
package com.bridato.syncdrive.android.model.nab.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Feature implements Parcelable, Comparable<Feature> {
    public String name;
    public String featureCode;
    public String charge;
    public String chargeFrequency;
    public boolean isDefault;
    public long quota;

    public Feature(String featureName, String code, long quota, String charge,
            String chargeFrequency, boolean isDefault) {
        this.name = featureName;
        this.featureCode = code;
        this.quota = quota;
        this.charge = charge;
        this.chargeFrequency = chargeFrequency;
        this.isDefault = isDefault;
    }

    public Feature(Parcel in) {
        this.name = in.readString();
        this.featureCode = in.readString();
        this.quota = in.readLong();
        this.charge = in.readString();
        this.chargeFrequency = in.readString();
        this.isDefault = (1 == in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(this.name);
        dest.writeString(this.featureCode);
        dest.writeLong(this.quota);
        dest.writeString(this.charge);
        dest.writeString(this.chargeFrequency);
        dest.writeInt(isDefault ? 1 : 0);
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new Feature(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Feature[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(Feature another) {
        // Sorts ascending by quota, so quota 5 against 10 gives a negative result. Long.compare
        // avoids the overflow that subtracting two longs could cause.
        return Long.compare(this.quota, another.quota);
    }

    public double getChargeDouble() {
        // Throws NumberFormatException when charge is not numeric and NullPointerException when it
        // is null; "4.99" yields 4.99.
        return Double.parseDouble(charge);
    }

}
