/*
 * Holds an event name, a numeric id and a chunk count that Gson maps to the JSON keys event, id
 * and chunk_count, and that Android can pass between components as a Parcelable; each setter
 * returns the instance so values can be set in one chained call.
 */
package com.pelvatix.smartview.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChunkMessage implements Parcelable {

    @SerializedName("event")
    private String mEvent;
    @SerializedName("id")
    private long mId;
    @SerializedName("chunk_count")
    private int mCount;

    /**
     * Leaves the event null and both numbers zero until they are set or filled in by Gson.
     */
    public ChunkMessage() {}

    public String getEvent() {
        return mEvent;
    }

    public ChunkMessage setEvent(String event) {
        mEvent = event;
        return this;
    }

    public long getId() {
        return mId;
    }

    public ChunkMessage setId(long id) {
        mId = id;
        return this;
    }

    public int getCount() {
        return mCount;
    }

    public ChunkMessage setCount(int count) {
        mCount = count;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mEvent);
        dest.writeLong(this.mId);
        dest.writeInt(this.mCount);
    }

    protected ChunkMessage(Parcel in) {
        this.mEvent = in.readString();
        this.mId = in.readLong();
        this.mCount = in.readInt();
    }

    public static final Parcelable.Creator<ChunkMessage> CREATOR = new Parcelable.Creator<ChunkMessage>() {
        @Override
        public ChunkMessage createFromParcel(Parcel source) {
            return new ChunkMessage(source);
        }

        @Override
        public ChunkMessage[] newArray(int size) {
            return new ChunkMessage[size];
        }
    };
}
