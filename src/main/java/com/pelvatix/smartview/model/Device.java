/*
 * Describes a target device by type, name, id and model, with chained setters, and flattens it
 * into a Parcel so it can move between Android components; unlike the other models in this package
 * it carries no Gson key annotations.
 */
package com.pelvatix.smartview.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Device implements Parcelable {

    /**
     * Device kinds; they travel through a Parcel as ordinals, so reordering or inserting constants
     * changes what previously written values mean.
     */
    public enum Type {
        TIZEN, CAST
    }

    private Type mType;
    private String mName;
    private String mId;
    private String mModel;

    public Type getType() {
        return mType;
    }

    public Device setType(final Type type) {
        mType = type;
        return this;
    }

    public String getName() {
        return mName;
    }

    public Device setName(final String name) {
        mName = name;
        return this;
    }

    public String getId() {
        return mId;
    }

    public String getModel() {
        return mModel;
    }

    public Device setId(final String id) {
        mId = id;
        return this;
    }

    public Device setModel(final String model) {
        mModel = model;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null type is written as -1, otherwise its ordinal, so CAST is written as 1 and read
        // back as Type.values()[1].
        dest.writeInt(this.mType == null ? -1 : this.mType.ordinal());
        dest.writeString(this.mName);
        dest.writeString(this.mId);
        dest.writeString(this.mModel);
    }

    public Device() {
    }

    protected Device(Parcel in) {
        int tmpMType = in.readInt();
        // Reverses the -1 convention used when writing; the remaining strings follow in the same
        // order as written.
        this.mType = tmpMType == -1 ? null : Type.values()[tmpMType];
        this.mName = in.readString();
        this.mId = in.readString();
        this.mModel = in.readString();
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
