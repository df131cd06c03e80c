/*
 * Media playback event sent by the TV, read from JSON through Gson and passed between Android
 * components as a Parcelable. The named constants carry only an event name; received events add a
 * numeric parameter and a uri, and equality by name alone lets them be matched to the constants.
 */
package com.pelvatix.smartview.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MediaEvent implements Parcelable {

    /**
     * Each constant sets only the name, so its parameter is 0 and its uri is null.
     */
    public static final MediaEvent abortEvent = new MediaEvent("abort");
    public static final MediaEvent canPlayEvent = new MediaEvent("canplay");
    public static final MediaEvent canPlayThroughEvent = new MediaEvent("canplaythrough");
    public static final MediaEvent endedEvent = new MediaEvent("ended");
    public static final MediaEvent errorEvent = new MediaEvent("error");
    public static final MediaEvent loadStartEvent = new MediaEvent("loadstart");
    public static final MediaEvent loadCompleteEvent = new MediaEvent("loadcomplete");
    public static final MediaEvent pauseEvent = new MediaEvent("pause");
    public static final MediaEvent resumeEvent = new MediaEvent("resume");
    public static final MediaEvent mediaStoppedEvent = new MediaEvent("mediastopped");
    public static final MediaEvent playEvent = new MediaEvent("play");
    public static final MediaEvent playingEvent = new MediaEvent("playing");
    public static final MediaEvent progressEvent = new MediaEvent("progress");
    public static final MediaEvent stalledEvent = new MediaEvent("stalled");
    public static final MediaEvent timeUpdateEvent = new MediaEvent("timeupdate");
    public static final MediaEvent currentVolumeEvent = new MediaEvent("currentvolume");
    public static final MediaEvent volumeChangeEvent = new MediaEvent("volumechange");
    public static final MediaEvent slideshowStartedEvent = new MediaEvent("slideshowstarted");
    public static final MediaEvent slideshowStoppedEvent = new MediaEvent("slideshowstopped");

    @SerializedName("event")
    private String eventName;

    /**
     * Gson reads the value under "parameter" or any of the four alternate keys but writes it only
     * as "parameter".
     */
    @SerializedName(value = "parameter", alternate = {"duration", "playbackRate", "currentTime", "volume"})
    private double parameter;

    @SerializedName("uri")
    private String uri;

    /**
     * Used by Gson when parsing events.
     */
    public MediaEvent() {
    }

    private MediaEvent(String eventName) {
        this.eventName = eventName;
    }

    public final String getEventName() {
        return eventName;
    }

    public final String getUri() {
        return uri;
    }

    /**
     * Returns this, so the uri can be set as part of the call that passes the event on.
     */
    public final MediaEvent setUri(String uri) {
        this.uri = uri;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as name, parameter, uri, the same order the Parcel constructor reads
        // them.
        dest.writeString(this.eventName);
        dest.writeDouble(this.parameter);
        dest.writeString(this.uri);
    }

    protected MediaEvent(Parcel in) {
        this.eventName = in.readString();
        this.parameter = in.readDouble();
        this.uri = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaEvent that = (MediaEvent) o;

        // Parameter and uri are ignored, so a received "playing" event with any values equals
        // playingEvent.
        return eventName != null ? eventName.equals(that.eventName) : that.eventName == null;
    }

    @Override
    public int hashCode() {
        return eventName != null ? eventName.hashCode() : 0;
    }

    /**
     * TizenController sends the chosen constant's name() as the slideshow animation type.
     */
    public enum AnimationType {
        FADE, ZOOM_CENTER, ZOOM_CORNER, ROTATION, MOSAIC
    }

    public static final Creator<MediaEvent> CREATOR = new Creator<MediaEvent>() {
        @Override
        public MediaEvent createFromParcel(Parcel source) {return new MediaEvent(source);}

        @Override
        public MediaEvent[] newArray(int size) {return new MediaEvent[size];}
    };
}
