/*
 * Parcelable holder of two strings that travel across processes as a pair. Both fields are written
 * and read in the same order, primary then secondary, and CREATOR rebuilds instances from a
 * parcel.
 */
package com.minonia.cloud.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class Customer implements Parcelable {
    /**
     * The Parcel machinery finds this static field by name when it unparcels the type.
     */
    public static final Creator CREATOR = new Creator();
    private String primaryValue;
    private String secondaryValue;

    public Customer() {

    }

    /**
     * Must read in the order writeToParcel writes; swapping the two reads would exchange the
     * values.
     */
    public Customer(Parcel parcel) {
        this.primaryValue = parcel.readString();
        this.secondaryValue = parcel.readString();
    }

    public final void setSecondaryValue(String secondaryValue) {
        this.secondaryValue = secondaryValue;
    }

    public final void setPrimaryValue(String value) {
        this.primaryValue = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.primaryValue);
        dest.writeString(this.secondaryValue);
    }

    static class Creator implements Parcelable.Creator {
        @Override
        public Object createFromParcel(Parcel source) {
            return new Customer(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Customer[size];
        }
    }
}
