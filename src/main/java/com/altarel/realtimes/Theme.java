/*
 * Holds a story's presentation settings, such as audio, transitions, filter, target duration and
 * preroll background. These move to and from the player as a ThemeProxy. Building from a proxy and
 * Java deserialization both go through copyFromProxy. toProxy and serialization both write a
 * ThemeProxy, so the serialized stream holds only the proxy object. mIsInitialized is set only
 * when copyFromProxy receives a non-null proxy; until then toProxy returns null.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.AudioAssetTypeProxy;
import com.altarel.realtimes.sdksupport.RealTimesFilterProxy;
import com.altarel.realtimes.sdksupport.RealTimesTransitionProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class Theme implements Serializable {
	
    /**
     * The stream carries this class's identity, so changing the value makes earlier serialized
     * Theme data fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1;

    private AudioAssetTypeProxy mAudioAssetType;
    private String mAudioGpid;
    private String mVoiceNarrationGpid;
    private String mAudioFromVideoGpid;
    private RealTimesTransitionProxy mRealTransitionType;
    private List<String> mOneTimePurchasedFeaturedAudioGPIDs;

    private String mPresentationTitle;
    private String mPresentationDescription;

    private long mTargetDuration;

    private RealTimesTransitionProxy mTransitionType;
    private RealTimesFilterProxy mFilterType;
    private long mRandomSeed;

    private boolean mIsTrackChangedOnRemix;
    private boolean mIsSceneOrderShuffledOnRemix;
    /**
     * Stays false for a theme built with the bare constructor, or from a null proxy, which makes
     * toProxy return null.
     */
    private boolean mIsInitialized = false;
    private boolean mHasWatermark;

    private int mAudioStartTime;

    private String mPrerollBackgroundItemGPID;
    private long mPrerollBackgroundItemStartTime;
    private int mPrerollBackgroundColor;

    Theme() {
    }

    static Theme fromProxy(ThemeProxy proxy) {
        Theme theme = new Theme();
        copyFromProxy(theme, proxy);
        return theme;
    }

    ThemeProxy toProxy() {
        // The argument order must match the ThemeProxy constructor exactly, because several
        // neighbouring parameters share a type, such as the String GPIDs and the long values.
        return mIsInitialized ? new ThemeProxy(mPresentationTitle, mPresentationDescription,
                mAudioAssetType, mAudioGpid, mVoiceNarrationGpid, mAudioFromVideoGpid,
                mOneTimePurchasedFeaturedAudioGPIDs, mTargetDuration, mTransitionType, mFilterType, mRandomSeed,
                mIsTrackChangedOnRemix, mIsSceneOrderShuffledOnRemix, mHasWatermark, mRealTransitionType, mAudioStartTime,
                mPrerollBackgroundItemGPID, mPrerollBackgroundItemStartTime, mPrerollBackgroundColor) : null;
    }

    /**
     * Reads back the single object that writeObject wrote; a null proxy leaves every field at its
     * default and the theme uninitialized.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        copyFromProxy(this, (ThemeProxy)ois.readObject());
    }

    /**
     * Writes a null proxy for an uninitialized theme, which then deserializes as uninitialized
     * again.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(toProxy());
    }

    /**
     * Does nothing when either argument is null, so mIsInitialized keeps its current value in that
     * case.
     */
    private static void copyFromProxy(Theme theme, ThemeProxy proxy) {
        if (theme != null && proxy != null) {
            theme.mPresentationTitle = proxy.getPresentationTitle();
            theme.mPresentationDescription = proxy.getPresentationDescription();
            theme.mAudioAssetType = proxy.getAudioAssetType();
            theme.mAudioGpid = proxy.getAudioGpid();

            theme.mVoiceNarrationGpid = proxy.getVoiceNarrationGpid();
            theme.mAudioFromVideoGpid = proxy.getAudioFromVideoGpid();
            theme.mOneTimePurchasedFeaturedAudioGPIDs = proxy.getOneTimePurchasedFeaturedAudioGpids();

            theme.mTargetDuration = proxy.getTargetDuration();
            theme.mTransitionType = proxy.getTransitionType();
            theme.mFilterType = proxy.getFilterType();
            theme.mRandomSeed = proxy.getRandomSeed();
            theme.mIsTrackChangedOnRemix = proxy.isTrackChangedOnRemix();
            theme.mIsSceneOrderShuffledOnRemix = proxy.isSceneOrderShuffledOnRemix();
            theme.mHasWatermark = proxy.hasWatermark();
            theme.mRealTransitionType = proxy.getRealTransitionType();
            theme.mAudioStartTime = proxy.getAudioStartTime();
            theme.mIsInitialized = true;
            theme.mPrerollBackgroundItemGPID = proxy.getPrerollBackgroundItemGpid();
            theme.mPrerollBackgroundItemStartTime = proxy.getPrerollBackgroundItemStartTime();
            theme.mPrerollBackgroundColor = proxy.getPrerollBackgroundColor();
        }
    }
	
}
