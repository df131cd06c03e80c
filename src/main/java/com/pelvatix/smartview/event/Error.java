/*
 * Error value with a numeric code and a description, read from JSON through Gson names and passed
 * between Android components as a Parcelable. Named constants cover the library's own failures and
 * those reported by the TV app, and equality by code lets any received error be matched to them.
 */
package com.pelvatix.smartview.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Error implements Parcelable {

    /**
     * Codes 1001 to 1009 describe connection, launch, link, id and slideshow failures.
     */
    public static final Error connectionError = new Error(1001, "Connection error");
    public static final Error messageError = new Error(1002, "Message can't be sent or message channel is not created");
    public static final Error playServicesOutdated = new Error(1003, "Google Play Services is out of date");
    public static final Error launchFailed = new Error(1004, "App can't be launched");
    public static final Error contentLinkError = new Error(1005, "Error content link");
    public static final Error invalidTvId = new Error(1006, "Incorrect TV identifier");
    public static final Error alreadyConnected = new Error(1007, "TV is already connected");
    public static final Error volumeControlFailed = new Error(1008, "Control volume is failed");
    public static final Error slideshowNotRunning = new Error(1009, "Slide show hasn't been initialized or has already been stopped");

    /**
     * Codes 100 to 104 cover loading, aborting, downloading, decoding and casting content.
     */
    public static final Error resourceLoadFailed = new Error(100, "Failed to load resource");
    public static final Error fetchAborted = new Error(101, "Fetching process aborted by user");
    public static final Error downloadFailed = new Error(102, "Error occurred when downloading");
    public static final Error decodeFailed = new Error(103, "Error occurred when decoding");
    public static final Error castFailed = new Error(104, "There was an issue casting your content. Please try again");

    /**
     * Codes 200 to 204 repeat 100 to 104 for the soundtrack, with "Soundtrack:" descriptions.
     */
    public static final Error soundtrackLoadFailed = new Error(200, "Soundtrack: Failed to load resource");
    public static final Error soundtrackAborted = new Error(201, "Soundtrack: Fetching process aborted by user");
    public static final Error soundtrackDownloadFailed = new Error(202, "Soundtrack: Error occurred when downloading");
    public static final Error soundtrackDecodeFailed = new Error(203, "Soundtrack: Error occurred when decoding");
    public static final Error soundtrackCastFailed = new Error(204, "Soundtrack: There was an issue casting your content. Please try again");

    @SerializedName("code")
    private long code;

    @SerializedName("description")
    private String description;

    /**
     * Used by Gson and by callers that build an error through setCode and setDescription.
     */
    public Error() {
    }

    /**
     * Private, so only the constants above are built with a code and description in one step.
     */
    private Error(long code, String message) {
        this.code = code;
        this.description = message;
    }

    public final String getDescription() {
        return description;
    }

    public final Error setDescription(String description) {
        this.description = description;
        return this;
    }

    public final long getCode() {
        return code;
    }

    public final Error setCode(long code) {
        this.code = code;
        return this;
    }

    @Override
    public boolean equals(Object object) {
        // Only the code counts: new Error().setCode(1001).setDescription("x") equals
        // connectionError.
        return object instanceof Error && ((Error) object).code == code;
    }

    @Override
    public int hashCode() {
        // XORs the high 32 bits into the low ones; a code below 2^32 such as 1001 hashes to 1001.
        return (int) (code ^ (code >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The code is written before the description, and the Parcel constructor must read them in
        // that order.
        dest.writeLong(this.code);
        dest.writeString(this.description);
    }

    protected Error(Parcel in) {
        this.code = in.readLong();
        this.description = in.readString();
    }

    public static final Creator<Error> CREATOR = new Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel source) {return new Error(source);}

        @Override
        public Error[] newArray(int size) {return new Error[size];}
    };
}
