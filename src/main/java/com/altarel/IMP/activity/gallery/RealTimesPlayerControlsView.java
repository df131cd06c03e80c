/*
 * Implements a player control overlay that swaps between a playback frame (play/pause, seek bar,
 * position and duration text, volume) and a recording frame (recording button, progress bar, its
 * own time text), plus a row of configuration buttons that can open an animated configuration
 * frame. Clicks and seek-bar drags are routed through private handlers to one
 * PlayerControlsHandler, which supplies position and duration and carries out every action. The
 * host pushes state in through setPlaybackState and onPlaybackProgressUpdate, and mPlayBackState
 * then gates progress updates, the seek bar's enabled state and the play/pause swap. Visibility of
 * the whole overlay is requested from a ControlsVisibilityController each time the user interacts.
 * The playback and recording widgets share the same setters, and mIsRecordingMode picks which set
 * they write to.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.activity.video.VolumeSeekBarControl;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.ui.view.RealTimesRecordingButton;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

public class RealTimesPlayerControlsView extends RelativeLayout {
    /**
     * Length in milliseconds of both the open and the close scale animation of the configuration
     * frame.
     */
    private static final long CONFIG_ANIM_DURATION = 250;
    private static final long CONFIG_HIDE_LONG_DELAY = 100;
    private static final long CONFIG_HIDE_SHORT_DELAY = 20;
    /**
     * Public alias of -1, the same value as NO_OVERLAY_TIMEOUT; every internal show() call passes
     * -1 as its timeout.
     */
    public static final int CURRENT_OVERLAY_TIMEOUT = -1;
    /**
     * Exposed only through getDefaultOverlayTimeout; no code here passes it to the visibility
     * controller.
     */
    private static final int DEFAULT_OVERLAY_TIMEOUT = 6000;
    private static final int DEFAULT_VOLUME_TIMEOUT = 4000;
    /**
     * Both the seek bar and the recording progress bar use this as their max, so their progress
     * values are percentages of the duration.
     */
    private static final int MAX_PROGRESS = 100;
    private static final int NO_OVERLAY_TIMEOUT = -1;
    private static final int NO_VOLUME_TIMEOUT = -1;
    /**
     * Gates keyVolumeUp and keyVolumeDown; set only through setCanDisplayVolumeBar and false until
     * then.
     */
    private boolean mCanDisplayVolumeBar;
    private CoachMarkPopover mCoachMarkPopover;
    private View mConfigButton;
    private View mConfigButtonsFrame;
    private ViewGroup mConfigFrameHolder;
    private ViewGroup mConfigurationFrame;
    private TextView mDurationTextView;
    private View mFilterContentButton;
    private View mFilterMusicButton;
    /**
     * True from the moment showConfigurationFrame starts opening until hideConfigurationFrame
     * starts closing, so it changes before the animations run, not after.
     */
    private boolean mIsConfigurationFrameOpen;
    /**
     * Set by setControlsEnabled(false); while true, updateUI leaves the seek bar alone, so a later
     * state change cannot re-enable it.
     */
    private boolean mIsExplicitlyDisabled;
    private boolean mIsRecordingMode;
    /**
     * True while the user drags the seek bar; onPlaybackProgressUpdate ignores player ticks
     * meanwhile so the thumb is not pulled back under the finger.
     */
    private boolean mIsTrackingTouch;
    /**
     * Selection whose configuration content was last requested; a repeat click on the same
     * selection closes the frame instead of reopening it, and hideConfigurationFrame resets it to
     * null.
     */
    private ConfigurationSelection mLastConfig;
    private View mPauseButton;
    private View mPlayButton;
    private View mPlaybackFrame;
    private PlayerControlsHandler mPlayerControlsHandler;
    private TextView mPositionTextView;
    private RealTimesRecordingButton mRecordingButton;
    private TextView mRecordingDurationTextView;
    private View mRecordingFrame;
    private TextView mRecordingPositionTextView;
    private ProgressBar mRecordingProgressBar;
    private View mRemixButton;
    private SeekBar mSeekBar;
    private View mTitleButton;
    private ControlsVisibilityController mVisibilityController;
    /**
     * Created lazily by startVolumeFadeOutTimer on the thread that first calls it, and reused
     * after that.
     */
    private Handler mVolumeDisplayHandler;
    private VolumeSeekBarControl mVolumeSeekBar;
    /**
     * Latch set when a recording click is forwarded to the handler; further recording clicks are
     * ignored until setPlaybackState reports the resulting state and clears it.
     */
    private boolean mIsRecordingStateBeingChanged = false;
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Both branches end in handleButtonClick with the clicked view's id; when the config
            // reports the view enabled, the call is wrapped in a Runnable handed to runDirectly,
            // so when it runs is up to that config object.
            if (ConfigManager2.getConfig().isViewEnabled(view)) {
                ConfigManager2.getConfig().runDirectly(new Runnable() {
                    @Override
                    public void run() {
                        RealTimesPlayerControlsView.this.handleButtonClick(view.getId());
                    }
                });
            } else {
                RealTimesPlayerControlsView.this.handleButtonClick(view.getId());
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Last target computed during a drag; it is what onStopTrackingTouch hands to postprocess.
        private int mNewCurrentTime;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic progress changes from updateProgress have fromUser false, so they never
            // trigger a seek.
            if (fromUser && RealTimesPlayerControlsView.this.mSeekBar != null && RealTimesPlayerControlsView.this.mIsEnabled) {
                // Maps percent progress back to a position: with a duration of 90000 and progress
                // 40 of max 100, the target is 90000 * 40 / 100 = 36000. With no handler,
                // getDuration gives 0 and the target is 0.
                this.mNewCurrentTime = ((int) RealTimesPlayerControlsView.this.getDuration()) * progress / seekBar.getMax();
                RealTimesPlayerControlsView.this.handleDoPerfomSeek(this.mNewCurrentTime);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Same -1 timeout that show() uses; the volume bar is hidden so it does not overlap
            // while seeking.
            RealTimesPlayerControlsView.this.show(-1);
            RealTimesPlayerControlsView.this.setVolumeControlVisibility(false);
            RealTimesPlayerControlsView.this.mIsTrackingTouch = true;
            if (RealTimesPlayerControlsView.this.mIsEnabled) {
                // Seeded with the current position so a touch that ends without moving still
                // reports a sensible target to postprocess.
                this.mNewCurrentTime = (int) RealTimesPlayerControlsView.this.getCurrentPosition();
                RealTimesPlayerControlsView.this.handleDoSeekPreprocess();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            RealTimesPlayerControlsView.this.show();
            RealTimesPlayerControlsView.this.mIsTrackingTouch = false;
            if (RealTimesPlayerControlsView.this.mIsEnabled) {
                // Call order for one drag is preprocess on touch down, perform-seek on each user
                // move, postprocess on release with the last target.
                RealTimesPlayerControlsView.this.handleDoSeekPostprocess(this.mNewCurrentTime);
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener mVolumeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for any progress change, including those made by volumeUp and volumeDown, so
            // key presses also keep the overlay shown and restart the fade timer.
            if (RealTimesPlayerControlsView.this.mIsEnabled) {
                RealTimesPlayerControlsView.this.show();
                RealTimesPlayerControlsView.this.startVolumeFadeOutTimer(RealTimesPlayerControlsView.DEFAULT_VOLUME_TIMEOUT);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private boolean mIsEnabled = true;
    /**
     * Starts as STOPPED, in which canUpdateProgress is false, so no progress or position text is
     * drawn until the host reports another state.
     */
    private PlaybackState mPlayBackState = PlaybackState.STOPPED;

    /**
     * Of its methods, this view only calls playerControlsRequestShow, passing -1 each time.
     */
    public interface ControlsVisibilityController {
        boolean playerControlsIsOverlayShown();

        void playerControlsRequestHide();

        void playerControlsRequestShow(int overlayTimeout);
    }

    public interface ConfigurationFrameController {
    }

    public enum ConfigurationSelection {
        CONFIG_THEME,
        CONFIG_FILTER_MUSIC
    }

    /**
     * Receives every user action from this view and supplies position and duration; each call site
     * here checks for null, so while none is set the buttons do nothing and position and duration
     * read as 0.
     */
    public interface PlayerControlsHandler {
        long getCurrentPosition();

        long getDuration();

        /**
         * Should fill the given holder with content for the selection; returning true opens the
         * configuration frame, false leaves it shut and clears the button selection.
         */
        boolean onConfigButtonClick(ConfigurationSelection configurationSelection, ViewGroup viewGroup);

        void onConfigurationFrameWillClose();

        void onConfigurationFrameWillOpen();

        void onDoPerfomSeek(int currentProgress);

        void onDoSeekPostprocess(int currentProgress);

        void onDoSeekPreprocess();

        void onFilterContentButtonClick();

        /**
         * The boolean results of this and onPlayButtonClick are not read by this view.
         */
        boolean onPauseButtonClick();

        boolean onPlayButtonClick();

        void onRecordingPauseButtonClick();

        void onRecordingStartButtonClick();

        void onRemixButtonClick();

        void onTitleButtonClick();
    }

    /**
     * PREPARED, PLAYING and PAUSED let progress be drawn; only PLAYING and PAUSED enable the seek
     * bar, and only PLAYING shows the pause button.
     */
    public enum PlaybackState {
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        STOPPED
    }

    /**
     * All three constructors funnel into initialize, so the layout is inflated and wired whichever
     * one the inflater uses.
     */
    public RealTimesPlayerControlsView(Context context) {
        super(context);
        initialize(context);
    }

    public RealTimesPlayerControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RealTimesPlayerControlsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void handleVolumeButton() {
    }

    private void handleButtonClick(int id) {
        // Buttons that do not manage the configuration frame themselves close it afterwards
        boolean closeConfigFrame = true;
        // The recording button, both configuration-frame buttons and unknown ids leave the
        // configuration frame's state untouched; every other listed button closes it.
        if (id == R.id.recording_button) {
            handleRecordingButton();
            closeConfigFrame = false;
        } else if (id == R.id.play_button) {
            handlePlayButton();
        } else if (id == R.id.pause_button) {
            handlePauseButton();
        } else if (id == R.id.rt_remix_button) {
            handleRemixButton();
        } else if (id == R.id.rt_title_button) {
            handleTitleButton();
        } else if (id == R.id.rt_content_button) {
            handleFilterContentButton();
        } else if (id == R.id.rt_config_button) {
            handleConfigButton(ConfigurationSelection.CONFIG_THEME);
            closeConfigFrame = false;
        } else if (id == R.id.rt_music_button) {
            handleConfigButton(ConfigurationSelection.CONFIG_FILTER_MUSIC);
            closeConfigFrame = false;
        } else if (id == R.id.volume_button) {
            // Brings up the system volume panel rather than this view's own volume bar.
            showNativeVolumeControl();
            handleVolumeButton();
        } else {
            closeConfigFrame = false;
        }
        if (closeConfigFrame) {
            hideConfigurationFrame(false);
        }
    }

    public void setPlayerControlsHandler(PlayerControlsHandler handler) {
        this.mPlayerControlsHandler = handler;
    }

    /**
     * Drops references to the host handler, visibility controller, listeners and volume handler;
     * handler-dependent methods then fall back to their null paths, with getDuration returning 0
     * and the handle methods doing nothing.
     */
    public void doCleanup() {
        this.mButtonClickListener = null;
        this.mPlayerControlsHandler = null;
        this.mSeekBarChangeListener = null;
        this.mVisibilityController = null;
        this.mVolumeDisplayHandler = null;
        this.mVolumeSeekBarListener = null;
    }

    /**
     * Entry point for periodic player ticks; skipped while a seek drag is in progress so the
     * user's thumb position wins.
     */
    public void onPlaybackProgressUpdate(long position, long duration) {
        if (!this.mIsTrackingTouch) {
            updateProgress(position, duration);
        }
    }

    public void setRemixButtonEnabled(boolean enabled) {
        View view = this.mRemixButton;
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * The button is enabled only when both the caller asks for it and the config allows content
     * filtering; the other config-gated setters below follow the same rule.
     */
    public void setFilterContentButtonEnabled(boolean enabled) {
        View view = this.mFilterContentButton;
        if (view != null) {
            view.setEnabled(enabled && ConfigManager2.getConfig().isFilterContentAllowed());
        }
    }

    public void setFilterMusicButtonEnabled(boolean enabled) {
        View view = this.mFilterMusicButton;
        if (view != null) {
            view.setEnabled(enabled && ConfigManager2.getConfig().isFilterMusicAllowed());
        }
    }

    public void setConfigButtonEnabled(boolean enabled) {
        View view = this.mConfigButton;
        if (view != null) {
            view.setEnabled(enabled && ConfigManager2.getConfig().isConfigAllowed());
        }
    }

    /**
     * Sets the seek bar directly; updateUI also calls this, but only when mIsExplicitlyDisabled is
     * false.
     */
    public void setSeekBarEnabled(boolean enabled) {
        SeekBar seekBar = this.mSeekBar;
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
    }

    public void setTitleButtonEnabled(boolean enabled) {
        View view = this.mTitleButton;
        if (view != null) {
            view.setEnabled(enabled && ConfigManager2.getConfig().isTitleAllowed());
        }
    }

    public void setVisibilityController(ControlsVisibilityController visibilityController) {
        this.mVisibilityController = visibilityController;
    }

    /**
     * May be called as often as the player changes state; besides recording the state, it is what
     * releases the recording-button latch.
     */
    public void setPlaybackState(PlaybackState state) {
        this.mPlayBackState = state;
        this.mIsRecordingStateBeingChanged = false;
        // The widget updates are posted to the view's message queue, and the Runnable reads
        // mPlayBackState when it runs, so if the state changes again first, the newest value is
        // drawn.
        post(new Runnable() {
            @Override
            public void run() {
                // In recording mode this starts or stops the recording button's animation instead
                // of swapping play and pause.
                RealTimesPlayerControlsView.this.setPauseButtonsVisibility(RealTimesPlayerControlsView.this.mPlayBackState == PlaybackState.PLAYING);
                RealTimesPlayerControlsView.this.updateUI();
                // STOPPED and COMPLETED keep the last drawn times; any other state refreshes
                // duration, position and progress from the handler.
                if (RealTimesPlayerControlsView.this.mPlayBackState != PlaybackState.STOPPED && RealTimesPlayerControlsView.this.mPlayBackState != PlaybackState.COMPLETED) {
                    RealTimesPlayerControlsView realTimesPlayerControlsView = RealTimesPlayerControlsView.this;
                    realTimesPlayerControlsView.setDurationText(IMPUtil.formatDuration(realTimesPlayerControlsView.getDuration()));
                    RealTimesPlayerControlsView realTimesPlayerControlsView2 = RealTimesPlayerControlsView.this;
                    realTimesPlayerControlsView2.setPositionText(IMPUtil.formatDuration(realTimesPlayerControlsView2.getCurrentPosition()));
                    RealTimesPlayerControlsView.this.updateProgress();
                }
            }
        });
    }

    /**
     * ADJUST_SAME with FLAG_SHOW_UI brings up the system volume panel without changing the level.
     */
    protected void showNativeVolumeControl() {
        ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Writes to the recording time view in recording mode and to the playback one otherwise; a
     * missing view is skipped silently.
     */
    protected void setPositionText(String text) {
        if (this.mIsRecordingMode) {
            TextView textView = this.mRecordingPositionTextView;
            if (textView != null) {
                textView.setText(text);
                return;
            }
            return;
        }
        TextView textView2 = this.mPositionTextView;
        if (textView2 != null) {
            textView2.setText(text);
        }
    }

    private void setDurationText(String text) {
        if (this.mIsRecordingMode) {
            TextView textView = this.mRecordingDurationTextView;
            if (textView != null) {
                textView.setText(text);
                return;
            }
            return;
        }
        TextView textView2 = this.mDurationTextView;
        if (textView2 != null) {
            textView2.setText(text);
        }
    }

    public PlaybackState getPlaybackState() {
        return this.mPlayBackState;
    }

    public void setVolumeControlVisibility(boolean visible) {
    }

    /**
     * No-op unless the volume bar exists and setCanDisplayVolumeBar(true) was called; stepping the
     * bar also triggers its listener, which restarts the fade timer.
     */
    public void keyVolumeUp() {
        if (this.mVolumeSeekBar != null && this.mCanDisplayVolumeBar) {
            setVolumeControlVisibility(true);
            this.mVolumeSeekBar.volumeUp();
        }
    }

    public void keyVolumeDown() {
        if (this.mVolumeSeekBar != null && this.mCanDisplayVolumeBar) {
            setVolumeControlVisibility(true);
            this.mVolumeSeekBar.volumeDown();
        }
    }

    public boolean isConfigurationFrameOpen() {
        return this.mIsConfigurationFrameOpen;
    }

    /**
     * Clears mLastConfig and re-requests the overlay even when the frame is already closed, so the
     * next configuration click always opens rather than toggles.
     */
    public void hideConfigurationFrame(boolean andControlsOverlay) {
        this.mLastConfig = null;
        show();
        if (this.mIsConfigurationFrameOpen) {
            this.mIsConfigurationFrameOpen = false;
            // Pivot at the bottom edge makes the scale-down collapse toward the controls below it.
            this.mConfigurationFrame.setPivotY(this.mConfigurationFrame.getBottom());
            this.mConfigButton.setSelected(false);
            this.mFilterMusicButton.setSelected(false);
            // The collapse starts after CONFIG_HIDE_LONG_DELAY when the caller also hides the
            // overlay and after CONFIG_HIDE_SHORT_DELAY otherwise.
            this.mConfigurationFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimator anim = RealTimesPlayerControlsView.this.mConfigurationFrame.animate();
                    anim.setDuration(RealTimesPlayerControlsView.CONFIG_ANIM_DURATION);
                    anim.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // INVISIBLE rather than GONE keeps the frame's layout space, so hiding
                            // it does not shift the other controls.
                            RealTimesPlayerControlsView.this.mConfigurationFrame.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    // Scaling to 0 with the bottom pivot shrinks the frame downward; visibility
                    // changes only once the animation ends.
                    anim.scaleY(0.0f);
                }
            }, andControlsOverlay ? CONFIG_HIDE_LONG_DELAY : CONFIG_HIDE_SHORT_DELAY);
            // Notified right away, before the delayed collapse has started.
            PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
            if (playerControlsHandler != null) {
                playerControlsHandler.onConfigurationFrameWillClose();
            }
        }
    }

    /**
     * Goes through the same toggle logic as a button press, so asking for the selection that is
     * already open closes the frame.
     */
    public void showConfigurationFrame(ConfigurationSelection selection) {
        handleConfigButton(selection);
    }

    /**
     * Does nothing more than re-request the overlay if the frame is already open; switching
     * selection while open just relies on the handler having refilled the holder.
     */
    public void showConfigurationFrame() {
        show(-1);
        if (!this.mIsConfigurationFrameOpen) {
            this.mIsConfigurationFrameOpen = true;
            // Bottom pivot makes the frame grow upward from the controls.
            this.mConfigurationFrame.setPivotY(this.mConfigurationFrame.getBottom());
            // Starts the grow animation 50 ms later; the handler is told the frame will open
            // before that.
            this.mConfigurationFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimator anim = RealTimesPlayerControlsView.this.mConfigurationFrame.animate();
                    anim.setDuration(RealTimesPlayerControlsView.CONFIG_ANIM_DURATION);
                    anim.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Made visible at animation start so the frame appears while scaling
                            // up from 0.
                            RealTimesPlayerControlsView.this.mConfigurationFrame.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }
                    });
                    anim.scaleY(1.0f);
                }
            }, 50L);
            PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
            if (playerControlsHandler != null) {
                playerControlsHandler.onConfigurationFrameWillOpen();
            }
        }
    }

    public void setCanDisplayVolumeBar(boolean canDisplay) {
        this.mCanDisplayVolumeBar = canDisplay;
    }

    /**
     * Skipped in the layout editor, where the config and layout lookups are not wanted; all widget
     * fields stay null there.
     */
    private void initialize(Context context) {
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated into this view itself, so the layout's children become children of this
            // RelativeLayout.
            View contentView = inflater.inflate(R.layout.realtimes_player_controls_layout, this);
            this.mConfigButtonsFrame = contentView.findViewById(R.id.config_buttons_frame);
            // The config button row and the configuration frame are both governed by the same
            // config flag.
            if (!ConfigManager2.getConfig().isConfigButtonsVisible()) {
                this.mConfigButtonsFrame.setVisibility(View.GONE);
            }
            this.mPlaybackFrame = contentView.findViewById(R.id.player_controls_frame);
            this.mPlayButton = contentView.findViewById(R.id.play_button);
            // Initial state shows pause and hides play; setPlaybackState corrects this once a
            // state is reported.
            this.mPlayButton.setVisibility(View.INVISIBLE);
            this.mPlayButton.setOnClickListener(this.mButtonClickListener);
            this.mPauseButton = contentView.findViewById(R.id.pause_button);
            this.mPauseButton.setVisibility(View.VISIBLE);
            this.mPauseButton.setOnClickListener(this.mButtonClickListener);
            this.mSeekBar = (SeekBar) contentView.findViewById(R.id.media_seek_bar);
            this.mSeekBar.setOnSeekBarChangeListener(this.mSeekBarChangeListener);
            // setThumb recalculates the thumb offset from the new drawable, so the original offset
            // is read first and put back afterwards.
            int thumbOffset = this.mSeekBar.getThumbOffset();
            // Progress is kept in percent.
            this.mSeekBar.setMax(MAX_PROGRESS);
            this.mSeekBar.setThumb(context.getResources().getDrawable(R.drawable.seek_thumb));
            this.mSeekBar.setThumbOffset(thumbOffset);
            this.mPositionTextView = (TextView) contentView.findViewById(R.id.media_position_text_view);
            this.mDurationTextView = (TextView) contentView.findViewById(R.id.media_duration_text_view);
            contentView.findViewById(R.id.volume_button).setOnClickListener(this.mButtonClickListener);
            this.mVolumeSeekBar = (VolumeSeekBarControl) contentView.findViewById(R.id.volume_control_bar);
            this.mVolumeSeekBar.setOnSeekBarChangeListener(this.mVolumeSeekBarListener);
            this.mRecordingFrame = contentView.findViewById(R.id.recording_controls_frame);
            // The recording frame starts hidden, matching mIsRecordingMode's default of false, so
            // the view begins in playback mode.
            this.mRecordingFrame.setVisibility(View.GONE);
            this.mRecordingButton = (RealTimesRecordingButton) contentView.findViewById(R.id.recording_button);
            this.mRecordingButton.setOnClickListener(this.mButtonClickListener);
            this.mRecordingProgressBar = (ProgressBar) contentView.findViewById(R.id.recording_progress_bar);
            this.mRecordingProgressBar.setProgress(0);
            this.mRecordingProgressBar.setMax(MAX_PROGRESS);
            this.mRecordingPositionTextView = (TextView) contentView.findViewById(R.id.recording_position_text_view);
            this.mRecordingDurationTextView = (TextView) contentView.findViewById(R.id.recording_duration_text_view);
            this.mRemixButton = contentView.findViewById(R.id.rt_remix_button);
            this.mRemixButton.setOnClickListener(this.mButtonClickListener);
            this.mTitleButton = contentView.findViewById(R.id.rt_title_button);
            this.mTitleButton.setOnClickListener(this.mButtonClickListener);
            this.mConfigButton = contentView.findViewById(R.id.rt_config_button);
            this.mConfigButton.setOnClickListener(this.mButtonClickListener);
            this.mFilterContentButton = contentView.findViewById(R.id.rt_content_button);
            this.mFilterContentButton.setOnClickListener(this.mButtonClickListener);
            this.mFilterMusicButton = contentView.findViewById(R.id.rt_music_button);
            this.mFilterMusicButton.setOnClickListener(this.mButtonClickListener);
            this.mConfigurationFrame = (ViewGroup) contentView.findViewById(R.id.configuration_frame);
            this.mConfigFrameHolder = (ViewGroup) contentView.findViewById(R.id.configuration_frame_holder);
            // When config buttons are hidden, the configuration frame keeps its layout-defined
            // visibility and gets no click-swallowing listener.
            if (ConfigManager2.getConfig().isConfigButtonsVisible()) {
                this.mConfigurationFrame.setVisibility(View.INVISIBLE);
                // Swallow clicks so they do not fall through the configuration frame
                this.mConfigurationFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            // Each button gets the result of its own createGalleryButtonBackground call rather
            // than one shared result.
            this.mRemixButton.setBackgroundDrawable(PlaceholderImages.createGalleryButtonBackground());
            this.mConfigButton.setBackgroundDrawable(PlaceholderImages.createGalleryButtonBackground());
            this.mFilterContentButton.setBackgroundDrawable(PlaceholderImages.createGalleryButtonBackground());
            this.mFilterMusicButton.setBackgroundDrawable(PlaceholderImages.createGalleryButtonBackground());
            this.mTitleButton.setBackgroundDrawable(PlaceholderImages.createGalleryButtonBackground());
        }
    }

    /**
     * Every interaction path uses this, so each one asks the visibility controller with -1.
     */
    private void show() {
        show(-1);
    }

    private void show(int timeout) {
        ControlsVisibilityController controlsVisibilityController = this.mVisibilityController;
        if (controlsVisibilityController != null) {
            controlsVisibilityController.playerControlsRequestShow(timeout);
        }
    }

    /**
     * Falls back to position 0 when no handler is set; the duration will then also be 0.
     */
    private void updateProgress() {
        updateProgress(this.mPlayerControlsHandler != null ? this.mPlayerControlsHandler.getCurrentPosition() : 0L);
    }

    /**
     * Checks canUpdateProgress here and again in the three-argument overload.
     */
    private void updateProgress(long position) {
        if (canUpdateProgress()) {
            updateProgress(position, getDuration());
        }
    }

    public static int getDefaultOverlayTimeout() {
        return DEFAULT_OVERLAY_TIMEOUT;
    }

    public static int getCurrentOverlayTimeout() {
        return CURRENT_OVERLAY_TIMEOUT;
    }

    /**
     * Returns 0 when no handler is set; the seek math and updateProgress then give 0 or leave the
     * bar unchanged.
     */
    private long getDuration() {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            return playerControlsHandler.getDuration();
        }
        return 0L;
    }

    private long getCurrentPosition() {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            return playerControlsHandler.getCurrentPosition();
        }
        return 0L;
    }

    /**
     * False only for STOPPED and COMPLETED, so PREPARED, PLAYING and PAUSED all allow progress and
     * position updates.
     */
    private boolean canUpdateProgress() {
        return (this.mPlayBackState == PlaybackState.STOPPED || this.mPlayBackState == PlaybackState.COMPLETED) ? false : true;
    }

    /**
     * In recording mode only the recording button reacts: playing starts its recording animation
     * and turns amplitude updates back on, anything else stops it.
     */
    private void setPauseButtonsVisibility(boolean playing) {
        int i = 0;
        if (this.mIsRecordingMode) {
            if (playing) {
                this.mRecordingButton.startRecording();
                this.mRecordingButton.setIsReceivingAmplitudeUpdates(true);
                return;
            }
            this.mRecordingButton.stopRecording();
            return;
        }
        View view = this.mPauseButton;
        if (!playing) {
            // 4 is View.INVISIBLE and 0 is View.VISIBLE, so exactly one of play and pause is
            // visible while both keep their layout space.
            i = 4;
        }
        view.setVisibility(i);
        this.mPlayButton.setVisibility(playing ? 4 : 0);
    }

    /**
     * Enables the seek bar only in PLAYING or PAUSED, unless the host explicitly disabled the
     * controls.
     */
    private void updateUI() {
        if (!this.mIsExplicitlyDisabled) {
            setSeekBarEnabled(this.mPlayBackState == PlaybackState.PLAYING || this.mPlayBackState == PlaybackState.PAUSED);
        }
    }

    private void startVolumeFadeOutTimer(int timeout) {
        Handler handler = this.mVolumeDisplayHandler;
        if (handler != null) {
            // Any pending fade is cancelled first, so each call restarts the countdown from zero.
            handler.removeCallbacksAndMessages(null);
        } else {
            this.mVolumeDisplayHandler = new Handler();
        }
        // NO_VOLUME_TIMEOUT cancels the fade without scheduling a new one. Any other value
        // schedules it after DEFAULT_VOLUME_TIMEOUT.
        if (timeout != NO_VOLUME_TIMEOUT) {
            this.mVolumeDisplayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RealTimesPlayerControlsView.this.setVolumeControlVisibility(false);
                }
            }, DEFAULT_VOLUME_TIMEOUT);
        }
    }

    private void handleFilterContentButton() {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            playerControlsHandler.onFilterContentButtonClick();
        }
    }

    /**
     * Toggle: clicking the selection already recorded in mLastConfig closes the frame using the
     * long hide delay.
     */
    private void handleConfigButton(ConfigurationSelection configSelection) {
        if (this.mLastConfig == configSelection) {
            hideConfigurationFrame(true);
            return;
        }
        // Stored before the handler is consulted, so it stays set even if the handler declines or
        // is absent; a repeat click of that button then goes to hideConfigurationFrame, which
        // clears it.
        this.mLastConfig = configSelection;
        if (this.mPlayerControlsHandler != null) {
            View configButton = this.mConfigButton;
            boolean musicSelected = false;
            configButton.setSelected(configSelection == ConfigurationSelection.CONFIG_THEME);
            View filterMusicButton = this.mFilterMusicButton;
            if (configSelection == ConfigurationSelection.CONFIG_FILTER_MUSIC) {
                musicSelected = true;
            }
            filterMusicButton.setSelected(musicSelected);
            // The handler fills mConfigFrameHolder for the selection; only if it returns true does
            // the frame open.
            if (this.mPlayerControlsHandler.onConfigButtonClick(configSelection, this.mConfigFrameHolder)) {
                showConfigurationFrame();
            } else {
                // Selection highlights are undone when the handler declines.
                this.mConfigButton.setSelected(false);
                this.mFilterMusicButton.setSelected(false);
            }
        }
    }

    private void handleRemixButton() {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            playerControlsHandler.onRemixButtonClick();
        }
    }

    private void handleTitleButton() {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            playerControlsHandler.onTitleButtonClick();
        }
    }

    private void handlePauseButton() {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            playerControlsHandler.onPauseButtonClick();
        }
    }

    private void handlePlayButton() {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            playerControlsHandler.onPlayButtonClick();
        }
    }

    /**
     * Amplitude updates stop first on every click, whether or not the click reaches the handler;
     * setPauseButtonsVisibility turns them back on when PLAYING is reported.
     */
    private void handleRecordingButton() {
        this.mRecordingButton.setIsReceivingAmplitudeUpdates(false);
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        // The latch is set only when a handler is present, so clicks made without a handler do not
        // block later ones.
        if (playerControlsHandler != null && !this.mIsRecordingStateBeingChanged) {
            this.mIsRecordingStateBeingChanged = true;
            // The action depends on the last reported state: PLAYING pauses recording, any other
            // state starts it.
            if (this.mPlayBackState == PlaybackState.PLAYING) {
                playerControlsHandler.onRecordingPauseButtonClick();
            } else {
                playerControlsHandler.onRecordingStartButtonClick();
            }
        }
    }

    private void handleDoPerfomSeek(int newCurrentTime) {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            playerControlsHandler.onDoPerfomSeek(newCurrentTime);
        }
    }

    private void handleDoSeekPostprocess(int newCurrentTime) {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            playerControlsHandler.onDoSeekPostprocess(newCurrentTime);
        }
    }

    private void handleDoSeekPreprocess() {
        PlayerControlsHandler playerControlsHandler = this.mPlayerControlsHandler;
        if (playerControlsHandler != null) {
            playerControlsHandler.onDoSeekPreprocess();
        }
    }

    /**
     * Percent example: position 45000 of duration 180000 gives 100 * 45000 / 180000 = 25. A zero
     * duration gives 0 on the recording bar but leaves the seek bar unchanged; the position text
     * is written either way.
     */
    private void updateProgress(long position, long duration) {
        if (canUpdateProgress()) {
            if (this.mIsRecordingMode) {
                long percent = duration > 0 ? (100 * position) / duration : 0;
                this.mRecordingProgressBar.setProgress((int) percent);
            } else {
                SeekBar seekBar = this.mSeekBar;
                if (seekBar != null && duration > 0) {
                    seekBar.setProgress((int) ((position * 100) / duration));
                }
            }
            setPositionText(IMPUtil.formatDuration(position));
        }
    }

    /**
     * Play and pause are toggled together, keyed on the play button being present.
     */
    private void setPlaybackEnabled(boolean enabled) {
        View view = this.mPlayButton;
        if (view != null) {
            view.setEnabled(enabled);
            this.mPauseButton.setEnabled(enabled);
        }
    }

    /**
     * The explicit-disable flag is set first so later updateUI calls respect it; config-gated
     * buttons can stay disabled even when enable is true.
     */
    public void setControlsEnabled(boolean enable) {
        this.mIsExplicitlyDisabled = !enable;
        setTitleButtonEnabled(enable);
        setConfigButtonEnabled(enable);
        setRemixButtonEnabled(enable);
        setFilterContentButtonEnabled(enable);
        setFilterMusicButtonEnabled(enable);
        setPlaybackEnabled(enable);
        setSeekBarEnabled(enable);
    }

    /**
     * Switches the shared setters to the recording widgets and hides the config row and the
     * playback frame.
     */
    public void enterRecordingMode() {
        this.mIsRecordingMode = true;
        this.mConfigButtonsFrame.setVisibility(View.GONE);
        this.mRecordingFrame.setVisibility(View.VISIBLE);
        this.mPlaybackFrame.setVisibility(View.GONE);
    }

    /**
     * The config row comes back only if the config allows it, matching initialize.
     */
    public void enterPlaybackMode() {
        this.mIsRecordingMode = false;
        this.mPlaybackFrame.setVisibility(View.VISIBLE);
        this.mRecordingFrame.setVisibility(View.GONE);
        if (ConfigManager2.getConfig().isConfigButtonsVisible()) {
            this.mConfigButtonsFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the frame for the current mode is changed; the other keeps whatever visibility the mode
     * switch gave it.
     */
    public void setControlsHolderVisibility(int visibility) {
        if (this.mIsRecordingMode) {
            this.mRecordingFrame.setVisibility(visibility);
        } else {
            this.mPlaybackFrame.setVisibility(visibility);
        }
    }

    public int getControlsHolderVisibility() {
        if (this.mIsRecordingMode) {
            return this.mRecordingFrame.getVisibility();
        }
        return this.mPlaybackFrame.getVisibility();
    }

    /**
     * Unlike setControlsEnabled, leaves play/pause, the seek bar and mIsExplicitlyDisabled
     * untouched.
     */
    public void setConfigControlsEnabled(boolean enable) {
        setTitleButtonEnabled(enable);
        setRemixButtonEnabled(enable);
        setFilterContentButtonEnabled(enable);
        setFilterMusicButtonEnabled(enable);
        setConfigButtonEnabled(enable);
    }

    /**
     * Amplitude values are forwarded only in recording mode; in playback mode they are dropped.
     */
    public void animateRecordingButton(int amplitude) {
        if (this.mIsRecordingMode && this.mRecordingButton != null) {
            this.mRecordingButton.setMaxAmplitude(amplitude);
        }
    }

    /**
     * The popover is created once and reused until dismissCoachMarkPopup drops it.
     */
    public void showCoachMarkPopup(CoachMarkPopover.CompletionHandler handler) {
        if (this.mCoachMarkPopover == null) {
            this.mCoachMarkPopover = new CoachMarkPopover();
        }
        // Anchored to the config button row, with title, body and dismiss text from string
        // resources.
        this.mCoachMarkPopover.show(this.mConfigButtonsFrame, handler, getResources().getString(R.string.realtimes_coach_mark_popup_title), getResources().getString(R.string.realtimes_coach_mark_popup_body_text), getResources().getString(R.string.realtimes_coach_mark_popup_dismiss_button_text));
    }

    /**
     * The reference is cleared after dismissing, so the next showCoachMarkPopup builds a fresh
     * popover.
     */
    public void dismissCoachMarkPopup(boolean animated) {
        CoachMarkPopover coachMarkPopover = this.mCoachMarkPopover;
        if (coachMarkPopover != null) {
            coachMarkPopover.dismiss();
        }
        this.mCoachMarkPopover = null;
    }

    /**
     * False when no popover exists, which includes any time after dismissCoachMarkPopup.
     */
    public boolean isShowingCoachmarkPopup() {
        return this.mCoachMarkPopover != null && this.mCoachMarkPopover.isShowing();
    }
}
