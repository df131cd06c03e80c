/*
 * Holds two string-to-string maps, headers and body, that Gson maps to JSON keys and that are
 * parceled as Serializable HashMaps; both getters create an empty map on first access so callers
 * can put entries directly.
 */
package com.pelvatix.smartview.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class RequestParameters implements Parcelable {

    @SerializedName("headers")
    private HashMap<String, String> mHeaders;
    @SerializedName("body")
    private HashMap<String, String> mBody;

    public RequestParameters() {}

    /**
     * Never returns null; the created map is stored, so entries added to the result become part of
     * this object.
     */
    public HashMap<String, String> getHeaders() {
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
        return mHeaders;
    }

    public RequestParameters setHeaders(HashMap<String, String> headers) {
        mHeaders = headers;
        return this;
    }

    public HashMap<String, String> getBody() {
        if (mBody == null) {
            mBody = new HashMap<>();
        }
        return mBody;
    }

    public RequestParameters setBody(HashMap<String, String> body) {
        mBody = body;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // HashMap is Serializable, so each map goes through Java serialization; the constructor
        // reads them back in the same headers-then-body order and casts each to HashMap.
        dest.writeSerializable(this.mHeaders);
        dest.writeSerializable(this.mBody);
    }

    protected RequestParameters(Parcel in) {
        this.mHeaders = (HashMap<String, String>) in.readSerializable();
        this.mBody = (HashMap<String, String>) in.readSerializable();
    }

    public static final Parcelable.Creator<RequestParameters> CREATOR = new Parcelable.Creator<RequestParameters>() {
        @Override
        public RequestParameters createFromParcel(Parcel source) {
            return new RequestParameters(source);
        }

        @Override
        public RequestParameters[] newArray(int size) {
            return new RequestParameters[size];
        }
    };
}
