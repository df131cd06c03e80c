/*
 * Holds one storage plan offered to the user: id, display title, price and billing frequency
 * strings, a size in bytes, and flags marking the current plan and the chosen one. getQuotaString
 * formats the size for display. The Parcel constructor and writeToParcel carry a plan between
 * Android components in a fixed field order.
 */
package com.bridato.syncdrive.android.ui.nab.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridato.syncdrive.android.model.util.UnitValuePair;

public class DataPlan implements Parcelable {

    public boolean current;

    public long size;

    public String id;

    public String title;

    public String price;

    public String frequency;

    public boolean selected;

    public DataPlan(String id, String title, String price, long size,
            boolean selected, boolean current, String frequency) {
        super();
        this.id = id;
        this.title = title;
        this.price = price;
        this.size = size;
        this.selected = selected;
        this.current = current;
        this.frequency = frequency;
    }

    /**
     * Converts the byte count into a unit/value pair with rounding turned on and returns its text
     * form. UnitValuePair decides which unit is chosen and how the value is rounded.
     */
    public String getQuotaString() {
        UnitValuePair pair = UnitValuePair
                .fromBytes(Math.round((double) this.size));
        pair.setRounded(true);
        return pair.toString();
    }

    /**
     * Reads id, title, price, size, selected, current and frequency in the same order
     * writeToParcel writes them. Booleans are ints, where non-zero means true.
     */
    public DataPlan(final Parcel in) {
        super();
        this.id = in.readString();
        this.title = in.readString();
        this.price = in.readString();
        this.size = in.readLong();
        this.selected = in.readInt() != 0;
        this.current = in.readInt() != 0;
        this.frequency = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.price);
        dest.writeLong(this.size);
        dest.writeInt(this.selected ? 1 : 0);
        dest.writeInt(this.current ? 1 : 0);
        dest.writeString(this.frequency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public DataPlan createFromParcel(final Parcel in) {
            return new DataPlan(in);
        }

        @Override
        public DataPlan[] newArray(final int size) {
            return new DataPlan[size];
        }
    };

}
