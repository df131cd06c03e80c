package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.SceneProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Defines a scene: a part of a {@link MediaItem} given by start time and duration.
 */
public class Scene implements Serializable {
    /**
     * Indicates value of the {@link #getStartTime()} and {@link #getDuration()} that
     * represents undefined value.
     */
    public static final long UNDEFINED_TIME = -1;

    private static final long serialVersionUID = 1L;

    private MediaItem mMediaItem;
    private long mStartTime;
    private long mDuration;
    private boolean mIsSelected;

    /**
     * Constructs the scene with the media item, start time and duration.
     *
     * @throws IllegalArgumentException if start time or duration is negative
     */
    public Scene(MediaItem mediaItem, long startTime, long duration) {
        // Negative values are rejected here, so UNDEFINED_TIME can only arrive through
        // setStartTimeAndDuration or a proxy.
        if (startTime < 0 || duration < 0) {
            throw new IllegalArgumentException("StartTime and Duration have to be non-negative");
        }
        mMediaItem = mediaItem;
        mStartTime = startTime;
        mDuration = duration;
    }

    /**
     * Gets the source {@link MediaItem} of the scene
     *
     * @return the source {@link MediaItem} of the scene
     */
    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    /**
     * Gets the scene start time.
     * @return The scene start time in milliseconds or {@link #UNDEFINED_TIME}
     *         if the field was not set.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Gets the scene duration.
     * @return The scene duration in milliseconds or {@link #UNDEFINED_TIME}
     *         if the field was not set.
     */
    public long getDuration() {
        return mDuration;
    }

    void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    /**
     * Takes any values, including UNDEFINED_TIME, with no checks.
     */
    void setStartTimeAndDuration(long startTime, long duration) {
        mStartTime = startTime;
        mDuration = duration;
    }

    boolean isSelected() {
        return mIsSelected;
    }

    // Converting

    static Scene fromProxy(SceneProxy proxy) {
        Scene scene = new Scene();
        Scene.copyFromProxy(scene, proxy);
        return scene;
    }

    SceneProxy toProxy() {
        // Dereferences the media item, so a scene built with a null item throws
        // NullPointerException when serialized.
        return new SceneProxy(mMediaItem.toProxy(), mStartTime, mDuration, mIsSelected);
    }

    @Override
    public String toString() {
        String mediaItem = "Scene(" + mMediaItem + ") = {\n";
        String selected = "   isSelected = " + mIsSelected + ";\n";
        String time = "   start = " + "\"" + Long.toString(mStartTime) + "\"ms;\n";
        String duration = "   duration = " + Long.toString(mDuration) + "ms;\n";

        return mediaItem + selected + time + duration + "}";
    }

    private Scene() {
        // for use in the custom serialization methods and fromProxy
    }

    /**
     * Reads back exactly the single SceneProxy that writeObject writes.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        copyFromProxy(this, (SceneProxy) stream.readObject());
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(toProxy());
    }

    private static void copyFromProxy(Scene scene, SceneProxy proxy) {
        // The deserialized scene holds a new MediaItem instance, equal to the original by
        // identifier.
        scene.mMediaItem = MediaItem.fromProxy(proxy.getMediaItem());
        scene.mStartTime = proxy.getStartTime();
        scene.mDuration = proxy.getDuration();
        scene.mIsSelected = proxy.isSelected();
    }
}
