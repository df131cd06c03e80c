/*
 * Represents one message exchanged as JSON, with an event name and optional parts: a media
 * description, request parameters, an error, a media event, free text, several integer settings, a
 * type, a slide list and a repeat flag. Gson maps each field to the key in its annotation, and
 * writeToParcel together with the Parcel constructor copies the same fields in one fixed order
 * between Android components. Getters for the media description and request parameters create an
 * empty object on first use, so callers can fill nested values through them.
 */
package com.pelvatix.smartview.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.smartview.event.Error;
import com.pelvatix.smartview.event.MediaEvent;

import java.util.ArrayList;

public class Message implements Parcelable {

    @SerializedName("event")
    private String mEvent;
    @SerializedName("media")
    private MediaDescription mMediaDescription;
    @SerializedName("parameters")
    private RequestParameters mRequestParameters;
    @SerializedName("error")
    private Error mError;
    @SerializedName("media_event")
    private MediaEvent mMediaEvent;
    @SerializedName("message")
    private String mMessage;
    @SerializedName("value")
    private Integer mValue;
    @SerializedName("animation_duration")
    private Integer mAnimationDuration;
    @SerializedName("slide_duration")
    private Integer mSlideDuration;
    @SerializedName("type")
    private String mType;
    @SerializedName("slides")
    private ArrayList<MediaDescription> mSlides;
    /**
     * Primitive, so it reads false when the key is absent from the JSON or was never set.
     */
    @SerializedName("is_repeated")
    private boolean mIsRepeated;

    public Message() {}

    public Message setEvent(String event) {
        mEvent = event;
        return this;
    }

    public String getEvent() {
        return mEvent;
    }

    public Message setMediaDescription(MediaDescription description) {
        mMediaDescription = description;
        return this;
    }

    /**
     * Never returns null: the first call stores a new empty description in this message, so
     * writing through the result, as in getMediaDescription().setUrl(url), changes what is
     * serialized and parceled, and even a read-only call leaves an empty description attached.
     */
    public MediaDescription getMediaDescription() {
        if (mMediaDescription == null) {
            mMediaDescription = new MediaDescription();
        }
        return mMediaDescription;
    }

    public Message setRequestParameters(RequestParameters requestParameters) {
        mRequestParameters = requestParameters;
        return this;
    }

    /**
     * Same lazy creation as getMediaDescription: the result is never null and stays attached to
     * this message.
     */
    public RequestParameters getRequestParameters() {
        if (mRequestParameters == null) {
            mRequestParameters = new RequestParameters();
        }
        return mRequestParameters;
    }

    public Error getError() {
        return mError;
    }

    public Message setError(Error error) {
        mError = error;
        return this;
    }

    public MediaEvent getMediaEvent() {
        return mMediaEvent;
    }

    public Message setMediaEvent(MediaEvent mediaEvent) {
        mMediaEvent = mediaEvent;
        return this;
    }

    public String getMessage() {
        return mMessage;
    }

    public Message setMessage(String mMessage) {
        this.mMessage = mMessage;
        return this;
    }

    public Integer getValue() {
        return mValue;
    }

    public Message setValue(Integer mValue) {
        this.mValue = mValue;
        return this;
    }

    public Integer getAnimationDuration() {
        return mAnimationDuration;
    }

    public Message setAnimationDuration(Integer mAnimationDuration) {
        this.mAnimationDuration = mAnimationDuration;
        return this;
    }

    public Integer getSlideDuration() {
        return mSlideDuration;
    }

    public Message setSlideDuration(Integer mSlideDuration) {
        this.mSlideDuration = mSlideDuration;
        return this;
    }

    public String getType() {
        return mType;
    }

    public Message setType(String mType) {
        this.mType = mType;
        return this;
    }

    /**
     * Unlike the two lazy getters, this can return null when no slides were set.
     */
    public ArrayList<MediaDescription> getSlides() {
        return mSlides;
    }

    public Message setSlides(ArrayList<MediaDescription> mSlides) {
        this.mSlides = mSlides;
        return this;
    }

    public boolean isRepeated() {
        return mIsRepeated;
    }

    public Message setRepeated(boolean repeated) {
        mIsRepeated = repeated;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mEvent);
        dest.writeParcelable(this.mMediaDescription, flags);
        dest.writeParcelable(this.mRequestParameters, flags);
        dest.writeParcelable(this.mError, flags);
        dest.writeParcelable(this.mMediaEvent, flags);
        dest.writeString(this.mMessage);
        dest.writeValue(this.mValue);
        dest.writeValue(this.mAnimationDuration);
        dest.writeValue(this.mSlideDuration);
        dest.writeString(this.mType);
        dest.writeList(this.mSlides);
        dest.writeInt(mIsRepeated ? 1 : 0);
    }

    protected Message(Parcel in) {
        this.mEvent = in.readString();
        this.mMediaDescription = in.readParcelable(MediaDescription.class.getClassLoader());
        this.mRequestParameters = in.readParcelable(RequestParameters.class.getClassLoader());
        this.mError = in.readParcelable(Error.class.getClassLoader());
        this.mMediaEvent = in.readParcelable(MediaEvent.class.getClassLoader());
        this.mMessage = in.readString();
        this.mValue = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mAnimationDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mSlideDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mType = in.readString();
        this.mSlides = new ArrayList<>();
        // Reads the list back with the MediaDescription class loader so its elements can be
        // recreated as MediaDescription objects.
        this.mSlides = in.readArrayList(MediaDescription.class.getClassLoader());
        // Any stored value other than 1 reads as false.
        mIsRepeated = in.readInt() == 1;
    }

    /**
     * Used by Android to rebuild a Message, including its nested parcelables, from a Parcel.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
