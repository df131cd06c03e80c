/*
 * Holds an event name, a numeric id, an index and a text message, mapped by Gson to the JSON keys
 * event, id, chunk_index and message, and passed between Android components as a Parcelable; each
 * setter returns the instance for chaining.
 */
package com.pelvatix.smartview.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChunkPartMessage implements Parcelable {

    @SerializedName("event")
    private String mEvent;
    @SerializedName("id")
    private long mId;
    @SerializedName("chunk_index")
    private int mIndex;
    @SerializedName("message")
    private String mMessage;

    public ChunkPartMessage() {}

    public String getEvent() {
        return mEvent;
    }

    public ChunkPartMessage setEvent(String event) {
        mEvent = event;
        return this;
    }

    public long getId() {
        return mId;
    }

    public ChunkPartMessage setId(long id) {
        mId = id;
        return this;
    }

    public int getIndex() {
        return mIndex;
    }

    public ChunkPartMessage setIndex(int index) {
        mIndex = index;
        return this;
    }

    public String getMessage() {
        return mMessage;
    }

    public ChunkPartMessage setMessage(String message) {
        mMessage = message;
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
        dest.writeInt(this.mIndex);
        dest.writeString(this.mMessage);
    }

    protected ChunkPartMessage(Parcel in) {
        this.mEvent = in.readString();
        this.mId = in.readLong();
        this.mIndex = in.readInt();
        this.mMessage = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel and to
     * allocate typed arrays of them.
     */
    public static final Parcelable.Creator<ChunkPartMessage> CREATOR = new Parcelable.Creator<ChunkPartMessage>() {
        @Override
        public ChunkPartMessage createFromParcel(Parcel source) {
            return new ChunkPartMessage(source);
        }

        @Override
        public ChunkPartMessage[] newArray(int size) {
            return new ChunkPartMessage[size];
        }
    };
}
