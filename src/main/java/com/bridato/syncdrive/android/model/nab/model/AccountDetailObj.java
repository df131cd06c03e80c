/*
 * Holds seven string fields describing an account and moves them across Android Parcels. The
 * Parcel constructor reads the fields in exactly the order that writeToParcel writes them, so
 * adding, removing or reordering a field means changing both places together. CREATOR is what the
 * platform calls to rebuild an instance from a Parcel.
 */
package com.bridato.syncdrive.android.model.nab.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountDetailObj implements Parcelable {
    /**
     * Usage of model
     */
    public String dvUsage;

    /**
     * Creation Time
     */
    public String dvCreationTime;

    /**
     * Last Usage Time
     */
    public String dvLastAccessedTime;

    /**
     * Authentication Token type
     */
    public String authType;

    /**
     * Total Model Size
     */
    public String dvTotalSize;

    /**
     * User Id
     */
    public String userId;

    /**
     * Line Of Business
     */
    public String lobIndicator;

    public AccountDetailObj(String dvUsage, String dvCreationTime, String dvLastAccessedTime,
                            String authType, String dvTotalSize,
                            String userId, String lobIndicator) {
        this.dvUsage = dvUsage;
        this.dvCreationTime = dvCreationTime;
        this.dvLastAccessedTime = dvLastAccessedTime;
        this.authType = authType;
        this.dvTotalSize = dvTotalSize;
        this.userId = userId;
        this.lobIndicator = lobIndicator;
    }

    /**
     * Values are read by position, so if this order drifts from writeToParcel, each field silently
     * receives its neighbour's value.
     */
    public AccountDetailObj(Parcel in) {
        this.dvUsage = in.readString();
        this.dvCreationTime = in.readString();
        this.dvLastAccessedTime = in.readString();
        this.authType = in.readString();
        this.dvTotalSize = in.readString();
        this.userId = in.readString();
        this.lobIndicator = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Parcel writes null strings as null and reads them back as null, so unset fields survive
        // the round trip.
        dest.writeString(this.dvUsage);
        dest.writeString(this.dvCreationTime);
        dest.writeString(this.dvLastAccessedTime);
        dest.writeString(this.authType);
        dest.writeString(this.dvTotalSize);
        dest.writeString(this.userId);
        dest.writeString(this.lobIndicator);
    };

    /**
     * Because the Creator type is raw, createFromParcel returns Object and callers must cast the
     * result.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new AccountDetailObj(source);
        }
        @Override
        public Object[] newArray(int size) {
            return new AccountDetailObj[size];
        }
    };

}
