/*
 * Holds the settings for presenting a story: title and description, audio asset type and audio
 * references, target duration, transition and filter choices, random seed, remix and watermark
 * flags, audio start time and preroll background data. Serialization is hand-written and layered
 * by version: writeObject emits 3 and calls writeV3Fields, which calls writeV2Fields, which calls
 * writeV1Fields. Each layer appends its fields after the previous one. readObject mirrors this
 * chain and reads exactly the layers that a version 1, 2 or 3 stream holds, so each layer's fields
 * sit at a fixed position after the older ones.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.io.StreamCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * The theme proxy for the RealTimes Player SDK application service.
 */
public class ThemeProxy implements Serializable {
    /**
     * Layout changes are tracked by the version int written first, not by this ID.
     */
    private static final long serialVersionUID = 1L;

    private String mPresentationTitle;
    private String mPresentationDescription;
    private AudioAssetTypeProxy mAudioAssetType;
    private String mAudioGpid;
    private String mVoiceNarrationGpid;
    private String mAudioFromVideoGpid;
    /**
     * Stored and returned as the same list object, not copied.
     */
    private List<String> mOneTimePurchasedFeaturedAudioGPIDs;
    private long mTargetDuration;
    private RealTimesTransitionProxy mTransitionType;
    private RealTimesFilterProxy mFilterType;
    private long mRandomSeed;
    private boolean mIsTrackChangedOnRemix;
    private boolean mIsSceneOrderShuffledOnRemix;
    private boolean mHasWatermark;
    private RealTimesTransitionProxy mRealTransitionType;
    /**
     * Read as 0 from version 1 streams, which lack it.
     */
    private int mAudioStartTime;

    /**
     * The three preroll fields stay null, 0 and 0 when a version 1 or 2 stream is read, since
     * nothing assigns them then.
     */
    private String mPrerollBackgroundItemGPID;
    private long mPrerollBackgroundItemStartTime;
    private int mPrerollBackgroundColor;

    /**
     * Every parameter is stored as given with no validation; preroll values are assigned first,
     * but the order of these assignments has no effect.
     */
    public ThemeProxy(String presentationTitle, String presentationDescription, AudioAssetTypeProxy audioAssetType,
                      String audioGpid, String voiceNarrationGpid, String audioFromVideoGpid, List<String> oneTimePurchasedFeaturedAudioGPIDs, long targetDuration,
                      RealTimesTransitionProxy transitionType, RealTimesFilterProxy filterType, long randomSeed,
                      boolean isTrackChangedOnRemix, boolean isSceneOrderShuffledOnRemix,
                      boolean hasWatermark, RealTimesTransitionProxy realTransitionType, int audioStartTime,
                      String prerollBackgroundItemGPID, long prerollBackgroundItemStartTime, int prerollBackgroundColor) {
        mPrerollBackgroundItemGPID = prerollBackgroundItemGPID;
        mPrerollBackgroundItemStartTime = prerollBackgroundItemStartTime;
        mPrerollBackgroundColor = prerollBackgroundColor;
        mPresentationTitle = presentationTitle;
        mPresentationDescription = presentationDescription;
        mAudioAssetType = audioAssetType;
        mAudioGpid = audioGpid;
        mVoiceNarrationGpid = voiceNarrationGpid;
        mAudioFromVideoGpid = audioFromVideoGpid;
        mOneTimePurchasedFeaturedAudioGPIDs = oneTimePurchasedFeaturedAudioGPIDs;
        mTargetDuration = targetDuration;
        mTransitionType = transitionType;
        mFilterType = filterType;
        mRandomSeed = randomSeed;
        mIsTrackChangedOnRemix = isTrackChangedOnRemix;
        mIsSceneOrderShuffledOnRemix = isSceneOrderShuffledOnRemix;
        mHasWatermark = hasWatermark;
        mRealTransitionType = realTransitionType;
        mAudioStartTime = audioStartTime;
    }

    public String getPresentationTitle() {
        return mPresentationTitle;
    }

    public String getPresentationDescription() {
        return mPresentationDescription;
    }

    public AudioAssetTypeProxy getAudioAssetType() {
        return mAudioAssetType;
    }

    public String getAudioGpid() {
        return mAudioGpid;
    }

    public String getVoiceNarrationGpid() {
        return mVoiceNarrationGpid;
    }

    public String getAudioFromVideoGpid() {
        return mAudioFromVideoGpid;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<String> getOneTimePurchasedFeaturedAudioGpids() {
        return mOneTimePurchasedFeaturedAudioGPIDs;
    }

    public long getTargetDuration() {
        return mTargetDuration;
    }

    public RealTimesTransitionProxy getTransitionType() {
        return mTransitionType;
    }

    public RealTimesFilterProxy getFilterType() {
        return mFilterType;
    }

    public long getRandomSeed() {
        return mRandomSeed;
    }

    public boolean isTrackChangedOnRemix() {
        return mIsTrackChangedOnRemix;
    }

    public boolean isSceneOrderShuffledOnRemix() {
        return mIsSceneOrderShuffledOnRemix;
    }

    public boolean hasWatermark() {
        return mHasWatermark;
    }

    public RealTimesTransitionProxy getRealTransitionType() {
        return mRealTransitionType;
    }

    public int getAudioStartTime() {
        return mAudioStartTime;
    }

    public String getPrerollBackgroundItemGpid() {
        return mPrerollBackgroundItemGPID;
    }

    public long getPrerollBackgroundItemStartTime() {
        return mPrerollBackgroundItemStartTime;
    }

    public int getPrerollBackgroundColor() {
        return mPrerollBackgroundColor;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // The version int comes first in the stream, as written by writeObject.
        int version = ois.readInt();

        // Example: a stream tagged 2 runs readV2Fields, which reads all version 1 fields and then
        // the audio start time int, and stops there, leaving the preroll fields at their defaults.
        switch (version) {
            case 1:
                // oldest supported version - no audio start time
                readV1Fields(ois);
                break;

            case 2:
                // contains audio start time, no preroll background data
                readV2Fields(ois);
                break;

            case 3:
                // adds preroll background data
                readV3Fields(ois);
                break;

            default:
                // for unknown versions we assume the most recent version
                // (currently the same as case 3 above)
                readV3Fields(ois);
                break;
        }
    }

    private void readV1Fields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Read order and types must match writeV1Fields field for field; a mismatch shifts every
        // later read.
        mPresentationTitle = StreamCodec.readNullableString(ois);
        mPresentationDescription = StreamCodec.readNullableString(ois);
        // Object fields are read with readObject as nested serialized objects, unlike the
        // primitives and StreamCodec strings around them.
        mAudioAssetType = (AudioAssetTypeProxy)ois.readObject();
        mAudioGpid = StreamCodec.readNullableString(ois);
        mVoiceNarrationGpid = StreamCodec.readNullableString(ois);
        mAudioFromVideoGpid = StreamCodec.readNullableString(ois);

        mOneTimePurchasedFeaturedAudioGPIDs = (List<String>)ois.readObject();
        mTargetDuration = ois.readLong();
        mTransitionType = (RealTimesTransitionProxy)ois.readObject();
        mFilterType = (RealTimesFilterProxy)ois.readObject();
        mRandomSeed = ois.readLong();
        mIsTrackChangedOnRemix = ois.readBoolean();
        mIsSceneOrderShuffledOnRemix = ois.readBoolean();
        mHasWatermark = ois.readBoolean();
        // Consumes the float written by writeV1Fields so the following readObject starts at the
        // right stream position.
        ois.readFloat(); // unused placeholder value
        mRealTransitionType = (RealTimesTransitionProxy)ois.readObject();

        // no audio start time
        mAudioStartTime = 0;
    }

    private void readV2Fields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Version 2 is the version 1 layout plus one trailing int.
        readV1Fields(ois);
        mAudioStartTime = ois.readInt();
    }

    private void readV3Fields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        readV2Fields(ois);
        // Preroll data follows the audio start time, matching writeV3Fields.
        mPrerollBackgroundItemGPID = StreamCodec.readNullableString(ois);
        mPrerollBackgroundItemStartTime = ois.readLong();
        mPrerollBackgroundColor = ois.readInt();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Always writes the newest layout; this number must be one that readObject maps to
        // readV3Fields.
        oos.writeInt(3);
        writeV3Fields(oos);
    }

    /**
     * Oldest layout; every newer writer calls this first, so its content and order define the
     * start of each stream.
     */
    private void writeV1Fields(ObjectOutputStream oos) throws IOException {
        StreamCodec.writeNullableString(oos, mPresentationTitle);
        StreamCodec.writeNullableString(oos, mPresentationDescription);
        // StreamCodec handles the nullable strings, while object fields go through writeObject,
        // which records null itself.
        oos.writeObject(mAudioAssetType);
        StreamCodec.writeNullableString(oos, mAudioGpid);
        StreamCodec.writeNullableString(oos, mVoiceNarrationGpid);
        StreamCodec.writeNullableString(oos, mAudioFromVideoGpid);
        oos.writeObject(mOneTimePurchasedFeaturedAudioGPIDs);
        oos.writeLong(mTargetDuration);
        oos.writeObject(mTransitionType);
        oos.writeObject(mFilterType);
        oos.writeLong(mRandomSeed);
        oos.writeBoolean(mIsTrackChangedOnRemix);
        oos.writeBoolean(mIsSceneOrderShuffledOnRemix);
        oos.writeBoolean(mHasWatermark);
        oos.writeFloat(0); // placeholder value kept in the stream layout
        oos.writeObject(mRealTransitionType);
    }

    private void writeV2Fields(ObjectOutputStream oos) throws IOException {
        writeV1Fields(oos);
        // Appended after the version 1 fields, matching readV2Fields.
        oos.writeInt(mAudioStartTime);
    }

    private void writeV3Fields(ObjectOutputStream oos) throws IOException {
        writeV2Fields(oos);
        StreamCodec.writeNullableString(oos, mPrerollBackgroundItemGPID);
        oos.writeLong(mPrerollBackgroundItemStartTime);
        oos.writeInt(mPrerollBackgroundColor);
    }
}
