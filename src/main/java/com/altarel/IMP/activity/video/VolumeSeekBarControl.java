/*
 * Shows a 0–100 volume slider and keeps it in step with the music stream volume. Volume is read
 * and written through the system AudioManager, or through a VolumeController once
 * setAudioManagerOverride drops the AudioManager. Every conversion between slider progress and
 * volume uses mVolumeSeekBar's fixed 0–100 range and mMaxStreamVolume, which is cached from
 * whichever source is active. User drags are pushed to the volume source and forwarded to an
 * optional outside listener, and volumeUp/volumeDown step the slider by 15 points. A
 * notification-center observer moves the slider when a Chromecast volume change arrives, and the
 * nested VolumeSeekBar turns taps away from the knob into the same 15-point steps.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;

/**
 * Seekbar-based volume-bar control for video playing.
 */

public class VolumeSeekBarControl extends RelativeLayout implements NotificationObserver {
    // range of the volume seek bar
    private static final int        MAX_PROGRESS                  = 100;
    //When user's hit out of seekbar's boundaries, volume level increased or decreased by the given percentage.
    private static final int        PROGRESS_INCREASE_LEVEL       = 15;
    /**
     * Created in initialize, so it stays null only in the layout editor; setVolume checks for
     * null, but the other methods assume it exists.
     */
    private SeekBar                 mVolumeSeekBar                = null;
    /**
     * Maximum volume of the active source, cached because volumeToProgress and progressToVolume
     * scale by it; it must be non-zero before either one runs.
     */
    private int                     mMaxStreamVolume;
    /**
     * Null while a VolumeController override is in place; getVolume, getMaxVolume and setVolumeInt
     * use the controller exactly when this is null.
     */
    private AudioManager            mAudioManager;
    /**
     * Outside listener: it gets every start/stop tracking callback, but onProgressChanged only for
     * user changes made while a volume source exists.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
    /**
     * Only consulted while mAudioManager is null, so at least one of the two must be set before
     * volume is read or written.
     */
    VolumeController                mVolumeController;
    /**
     * Root of the inflated layout; showing and hiding the control toggles this view rather than
     * the RelativeLayout itself.
     */
    private View                    mMainView;

    /**
     * Volume source used in place of the AudioManager; the control treats getVolume and setVolume
     * values as lying on 0..getMaxVolume().
     */
    public interface VolumeController {
        void setVolume(int volume);
        int getVolume();
        int getMaxVolume();
    }

    public VolumeSeekBarControl(Context context) {
        super(context);
        initialize(context);
    }

    public VolumeSeekBarControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Skipped in the layout editor. Otherwise the order matters: the views must be found and the
     * AudioManager fetched before initSeekBar reads the maximum and current volume into the
     * slider.
     */
    private void initialize(Context context) {
        if (!isInEditMode()) {
            LayoutInflater inflater = LayoutInflater.from(context);

            inflater.inflate(R.layout.player_volumebar_layout,this);
            mMainView = findViewById(R.id.mainView);
            // The control starts hidden; setVisibility(VISIBLE) later shows it and refreshes the
            // slider.
            mMainView.setVisibility(RelativeLayout.GONE);

            mVolumeSeekBar = (SeekBar)findViewById(R.id.volumeSeekBar);
            // Field initializers run before the constructor body, so mVolumeSeekBarListener is
            // already assigned when initialize attaches it here.
            mVolumeSeekBar.setOnSeekBarChangeListener(mVolumeSeekBarListener);
            mVolumeSeekBar.setVisibility(RelativeLayout.VISIBLE);

            mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            initSeekBar();
            // Subscribes so that Chromecast volume changes can move the slider;
            // onVisibilityChanged later adds or removes this registration.
            NotificationCenter.getInstance().addObserver(this, "chrome_volume_changed");
        }
    }

    /**
     * Applies the visibility to mMainView only, so the outer layout keeps its own visibility, and
     * isShowing reads the inner view.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == RelativeLayout.VISIBLE) {
            // refresh the seek bar from the current volume when shown
            initSeekBar();
        }
        mMainView.setVisibility(visibility);
    }

    /**
     * Set a volume controller so volume can be set in the absence of an AudioManager
     * @param volumeController the controller to use instead of the AudioManager
     */
    public void setAudioManagerOverride(VolumeController volumeController) {
        // If the volume controller wasn't set or is new
        if (mVolumeController == null || mVolumeController != volumeController) {
            mVolumeController = volumeController;
        }

        // With the AudioManager gone, every read and write goes to the controller, so the cached
        // scale is taken from it.
        mAudioManager = null;
        mMaxStreamVolume = getMaxVolume();
    }

    /**
     * Clears the volume controller override and falls back to the system AudioManager
     */
    public void resetAudioManagerOverride() {
        // mMaxStreamVolume is not refreshed here, so it keeps the controller's maximum until
        // initSeekBar runs again, for example when setVisibility(VISIBLE) is called.
        mVolumeController = null;
        if (mAudioManager == null) {
            // Uses the application context because the constructor's context is not kept.
            mAudioManager = (AudioManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    public boolean isShowing() {
        return mMainView.getVisibility() == RelativeLayout.VISIBLE;
    }


    public void volumeUp() {
        volumeChangeByLevel(1);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;
    }

    /**
     * Converts the current volume to progress, moves it 15 points in the given direction, lets the
     * SeekBar clamp it to 0..100, then converts the clamped progress back. Example with a maximum
     * of 15: volume 7 gives 700/15 = 46, stepping up gives 61, and 61*15/100 = 9, so the volume
     * goes from 7 to 9.
     */
    private void volumeChangeByLevel(int direction) {
        int currentSliderProgress = getVolume();
        int sliderProgress = volumeToProgress(currentSliderProgress);
        int progress = sliderProgress + (direction * PROGRESS_INCREASE_LEVEL);
        // A programmatic setProgress reports fromUser false, so the listener does not set the
        // volume here; the volume is written once, on the next line.
        mVolumeSeekBar.setProgress(progress);
        // Reading getProgress picks up the clamped value, so stepping down from progress 10 lands
        // on 0 rather than -5.
        setVolumeInt(progressToVolume(mVolumeSeekBar.getProgress()));
    }

    public void volumeDown() {
        volumeChangeByLevel(-1);
    }

    /**
     * Re-reads the maximum first because volumeToProgress divides by it. This runs at creation and
     * each time the control is made visible, so the slider catches up with volume changes made
     * elsewhere while it was hidden.
     */
    private void initSeekBar() {
        mMaxStreamVolume = getMaxVolume();
        mVolumeSeekBar.setMax(MAX_PROGRESS);

        int volume = getVolume();
        mVolumeSeekBar.setProgress(volumeToProgress(volume));
    }

    /**
     * Integer division truncates: with a maximum of 15, volume 1 becomes 100/15 = 6.
     */
    private int volumeToProgress(int volume) {
        int progress = (volume * MAX_PROGRESS) / mMaxStreamVolume;
        return progress;
    }

    /**
     * Also truncates, so a round trip can lose a step: progress 6 with a maximum of 15 gives
     * 90/100 = 0.
     */
    private int progressToVolume(int progress) {
        int volume = (progress * mMaxStreamVolume) / MAX_PROGRESS;
        return volume;
    }

    private void setVolumeInt(int volume) {
        if (mAudioManager != null) {
            // Flags 0 means the system volume panel is not shown for this change.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } else {
            mVolumeController.setVolume(volume);
        }
    }

    /**
     * Set the volume level
     *
     * @param volume The new volume
     */
    public void setVolume(int volume) {
        // The slider moves only when it exists, while the volume itself is written regardless.
        if (mVolumeSeekBar != null) {
            mVolumeSeekBar.setProgress(volumeToProgress(volume));
        }

        setVolumeInt(volume);
    }

    /**
     * Sets the volume as a percentage of the maximum volume
     *
     * @param percentage Volume as a percentage
     */
    public void setVolumeAsPercentage(float percentage) {
        // The percentage is a fraction of 1, not 0..100: 0.5 with a maximum of 15 gives (int) 7.5
        // = 7.
        this.setVolume((int) (this.getMaxVolume() * percentage));
    }

    /**
     * Get the volume
     *
     * @return The current volume
     */
    public int getVolume() {
        return mAudioManager != null ? mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : mVolumeController.getVolume();
    }

    /**
     * Get the maximum volume
     *
     * @return The max volume
     */
    public int getMaxVolume() {
        return mAudioManager != null ? mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : mVolumeController.getMaxVolume();
    }

    /**
     * Gets the volume as a percentage of the maximum volume as a floating point value between 0 and 1.
     *
     * @return Volume as a fraction between 0 and 1
     */
    public float getVolumeAsPercentage() {
        // Float division, so 7 out of 15 gives about 0.467 instead of integer 0.
        return (float) (this.getVolume()) / (float) (this.getMaxVolume());
    }

    // SeekBar.OnSeekBarChangeListener for mVolumeSeekBar
    private SeekBar.OnSeekBarChangeListener mVolumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            TagLogger.debug("RP-VideoPlayer", "volume bar start tracking touch.");
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Ignores programmatic changes, which report fromUser false, and changes arriving
            // while no volume source exists; only the accepted changes are forwarded to the
            // outside listener.
            if (fromUser && mVolumeSeekBar != null && (mVolumeController != null || mAudioManager != null)) {
                setVolumeInt(progressToVolume(progress));

                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            TagLogger.debug("RP-VideoPlayer", "volume bar stop tracking touch.");
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
            }
        }

    };

    @Override
    public void handleNotification(String id, Object arg1, Object arg2) {
        boolean update = "chrome_volume_changed".equals(id);
        // Moves only the slider, not the local volume, and only while Chromecast is enabled in
        // configuration and a session is active. arg1 must be an Integer on the same scale as
        // mMaxStreamVolume, because it goes through volumeToProgress.
        if(update && ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().isSessionActive()) {
            Integer volume = (Integer)arg1;
            mVolumeSeekBar.setProgress(volumeToProgress(volume));
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Registration follows visibility: VISIBLE adds it, INVISIBLE removes it, and GONE leaves
        // it as it was.
        if (!isInEditMode()) {
            if (visibility == View.VISIBLE) {
                NotificationCenter.getInstance().addObserver(this, "chrome_volume_changed");
            } else if (visibility == View.INVISIBLE) {
                NotificationCenter.getInstance().removeObserver(this, "chrome_volume_changed");
            }
        }
    }

    /**
     * SeekBar whose knob can be dragged only when a touch lands within a widened hotspot around
     * it; a touch elsewhere steps progress by PROGRESS_INCREASE_LEVEL toward the side that was
     * touched.
     */
    public static class VolumeSeekBar extends SeekBar {
        private static final int KNOB_HIT                         = 0;
        private static final int KNOB_MISSED_BY_FAR_LOW           = 1;
        private static final int KNOB_MISSED_BY_FAR_HIGH          = 2;
        /**
         * Decided on ACTION_DOWN and kept for the rest of the gesture.
         */
        private boolean                  mIsKnobHit               = false;
        private Drawable                 mSeekBarKnob;
        private static final int         KNOB_HOTSPOT_ADDITIONAL_SIZE = 10;
        /**
         * Pixels added on each side of the knob bounds, converted from 10 dp.
         */
        private int mKnobHotspotHitSize;

        /**
         * Kept here because SeekBar has no getter for its listener, and the step path in
         * onTouchEvent needs to report its change directly.
         */
        private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

        public VolumeSeekBar(Context context) {
            super(context);
            initialize(context);
        }

        public VolumeSeekBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize(context);
        }

        public VolumeSeekBar(Context context, AttributeSet attrs, int styleId) {
            super(context, attrs, styleId);
            initialize(context);
        }

        @Override
        public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
            super.setOnSeekBarChangeListener(l);
            mOnSeekBarChangeListener = l;
        }

        private void initialize(Context context) {
            // keep the current thumb offset across the thumb change
            int currentThumbOffset = this.getThumbOffset();
            mSeekBarKnob = getContext().getResources().getDrawable(R.drawable.player_volumebar_knob);
            this.setThumb(mSeekBarKnob);  // the thumb is the 'seekbar-knob'

            this.setThumbOffset(currentThumbOffset);
            TagLogger.debug("RP-VideoPlayer", "volume seek bar re-sets thumbOffset back to: " + this.getThumbOffset() + " pix.");

            //we first caculate pixel size needed for seekbar knob hotspot
            final float scale = context.getResources().getDisplayMetrics().density;
            // Rounds to the nearest pixel: at density 2.0, 10*2.0+0.5 = 20.5 truncates to 20 px.
            mKnobHotspotHitSize = (int) (KNOB_HOTSPOT_ADDITIONAL_SIZE * scale + 0.5f);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean retValue = false;
            int hitItem;

            // getAction is compared without masking, so secondary-pointer actions fall into the
            // default branch.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hitItem = getHitValue(event);
                mIsKnobHit = isKnobHit(hitItem);
                if (mIsKnobHit) {
                    // A knob hit gets normal SeekBar dragging, including the start/stop tracking
                    // callbacks.
                    retValue = super.onTouchEvent(event);
                } else {
                    //simulate keyboard stroke (volume resolution is about +/- 15%)
                    //where user would click in order to increase/decrease volume.
                    int sliderProgress = this.getProgress();
                    int progress = 0;
                    if(hitItem == KNOB_MISSED_BY_FAR_LOW) {
                        progress = sliderProgress - PROGRESS_INCREASE_LEVEL;
                    } else {
                        progress = sliderProgress + PROGRESS_INCREASE_LEVEL;
                    }
                    // SeekBar clamps the value to 0..max, and re-reading it gives the clamped
                    // value. For example, 95 + 15 becomes 100, and the listener then receives 100
                    // flagged as a user change.
                    this.setProgress(progress);
                    progress = this.getProgress();
                    // Consumed without calling super, so a step fires no start/stop tracking
                    // callbacks.
                    retValue = true;
                    //notify the parent about progress change
                    if(mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener.onProgressChanged(this, progress, true);
                    }
                }
                break;
            default:
                // Moves and the final up of a gesture that began off the knob are swallowed, so
                // the slider does not jump to follow the finger.
                if (mIsKnobHit) {
                    retValue = super.onTouchEvent(event);
                } else {
                    retValue = true;
                }
                break;
            }
            return retValue;
        }

        private boolean isKnobHit(int hitItem) {
            boolean isKnobHit = hitItem == KNOB_HIT ? true : false ;
            return isKnobHit;
        }

        //Function check if event's done on seekbar's knob boundaries.
        private int getHitValue(MotionEvent event) {
            // Only the first pointer's x is checked; y is logged but plays no part in the
            // decision.
            int eventX = (int)event.getX(0);
            TagLogger.verbose("RP-VideoPlayer", "event cords: " + eventX + "," + event.getY(0));

            //check if event is done on the knob.
            Rect rect = mSeekBarKnob.getBounds();
            TagLogger.verbose("RP-VideoPlayer", "knob rect(x): " + rect.left + "-" + rect.right);

            //the hotspot extends the knob bounds on both sides
            int leftKnobIndent = rect.left - mKnobHotspotHitSize;
            int rightKnobIndent = rect.right + mKnobHotspotHitSize;

            TagLogger.verbose("RP-VideoPlayer", "hotspot knob rect(x): " + leftKnobIndent + "-" + rightKnobIndent);

            int hitValue = KNOB_HIT;
            if(eventX >= leftKnobIndent && eventX <= rightKnobIndent) {
                //knob is hit
                hitValue = KNOB_HIT;
                TagLogger.verbose("RP-VideoPlayer", "knob hit.");
            } else {
                if(eventX < leftKnobIndent) {
                    //volume low
                    TagLogger.verbose("RP-VideoPlayer", "knob missed (event lower than knob).");
                    hitValue = KNOB_MISSED_BY_FAR_LOW;
                } else {
                    //volume high
                    TagLogger.verbose("RP-VideoPlayer", "knob missed (event higher than knob).");
                    hitValue = KNOB_MISSED_BY_FAR_HIGH;
                }
            }
            return hitValue;
        }
    }

}
