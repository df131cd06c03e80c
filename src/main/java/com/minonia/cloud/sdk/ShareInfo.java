/*
 * Parcelable pair of a token and a URL, the value type stored in a Share. The parcel constructor
 * reads the token and then the URL, the order writeToParcel writes them.
 */
package com.minonia.cloud.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareInfo implements Parcelable {
    public static final Creator CREATOR = new Creator();
    private String token;
    private String url;

    /**
     * Protected, so outside code builds instances with the two-argument constructor, while CREATOR
     * reaches this one from inside the class.
     */
    protected ShareInfo(Parcel in) {
        token = in.readString();
        url = in.readString();
    }

    public ShareInfo(String token, String url) {
        this.token = token;
        this.url = url;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the parcel constructor; swapping the two would exchange
        // token and URL.
        dest.writeString(this.token);
        dest.writeString(this.url);
    }

    static class Creator implements Parcelable.Creator {
        @Override
        public Object createFromParcel(Parcel source) {
            return new ShareInfo(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new ShareInfo[size];
        }
    }
}
