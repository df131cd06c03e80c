/*
 * Lets the user pick a start point in an audio track on a scrolling waveform, listen from that
 * point, and then save or cancel. When the view appears, an AudioSampleReader decodes sample data
 * on another thread; its callbacks move to the UI thread, fill the sample fields, and the
 * WaveformView reads them back through the DataSource methods. The first data chunk sets the
 * duration and creates the AudioPlayer. Drag callbacks from the waveform update the target
 * position, and a seek happens only when the drag ends. While audio plays, a ProgressHandler polls
 * the player position every 200 ms.
 */
package com.altarel.IMP.activity.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.realtimes.AudioSampleReader;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.engine.AudioPlayer;
import com.altarel.IMP.realtimes.engine.CompletionListener;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.ui.application.ToastNotifier;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

public final class WaveformViewController extends ViewController implements View.OnClickListener,
                                                                            WaveformView.DataSource,
                                                                            WaveformView.WaveformOnPositionChangeListener,
                                                                            AudioSampleReader.AudioSampleCallback,
                                                                            CompletionListener,
                                                                            PreparedListener,
                                                                            InfoListener
{
    // time in microseconds
    private final static long AUDIO_SEGMENT_LENGTH_US = 300L * 1000000L;
    /**
     * Passed to the sample reader with the other reader settings; it is not used anywhere else
     * here.
     */
    private static final long SAMPLE_SKIP_OFFSET_US = 500L * 1000L;
    /**
     * Delay in milliseconds between progress polls, used with sendMessageDelayed.
     */
    private final static long PROGRESS_CHECK_INTERVAL = 200L;
    /**
     * Shortest selection, 3 seconds, given to the waveform each time its start position is set up.
     */
    private static final long MIN_SELECTABLE_RANGE_US = 3000000L;
    private static final int PROGRESS_MAX = 100;

    private static final int SHOW_PROGRESS_MSG = 1;

    /**
     * True while the user drags the waveform; it stops progress polling and played-position
     * updates so they don't fight the drag.
     */
    private boolean mIsPositionChangeInProgress;

    private ImageButton mCancelButton;
    private Button mDoneButton;
    private ImageButton mResetPositionButton;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private FadingProgressBar mProgressBar;
    private WaveformView mWavefromView;

    private AudioTrack mAudioTrack;

    private AudioPlayer mAudioPlayer;


    private long mDurationUS;
    private float[] mSamples;
    private AudioSampleReader.AudioSampleInfo mData;
    /**
     * Highest time in microseconds that the loaded samples cover; hasAvailableDataForTime checks
     * against it.
     */
    private long mSampleBufferRangeUS;
    /**
     * Microseconds per sample; it stays 0 until the first chunk arrives, and indexOfSampleAtTime
     * then returns -1.
     */
    private long mPerSampleRangeUS;
    private AudioSampleReader mAudioSampleReader;
    private long mStartPositionUS;
    private boolean mIsPlayerPrepared;
    /**
     * Pending seek applied in onPrepared; 0 means no seek, so a start at 0 ms never seeks.
     */
    private int mOnPreparedSeekPositionMS;
    /**
     * Set by the first data chunk; until then the player does not exist and the waveform is not
     * restored after rotation.
     */
    private boolean mIsPositionInitializationDone;
    /**
     * Currently selected start in milliseconds, kept by drags, reset and setAudioStartPosition;
     * getStartTime returns it to the caller.
     */
    private int mTargetSeekPositionMS;
    private int mDurationMS;
    private String mTrackName;
    private TextView mTrackNameView;
    private ProgressHandler mProgressHandler;

    @Override
    public final int getModalTheme()
    {
        return R.style.Theme_RPC_Dark_Dialog_Phone;
    }

    @Override
    protected final View onCreateContentView(final LayoutInflater layoutInflater,
                                             final ViewGroup container,
                                             final Bundle savedInstanceState)
    {
        final View contentView = layoutInflater.inflate(R.layout.waveform_view_dialog, container, false);

        TextView title = (TextView) contentView.findViewById(R.id.title);
        title.setText(R.string.audio_selection_title);

        mCancelButton = (ImageButton) contentView.findViewById(R.id.back_button);
        mCancelButton.setOnClickListener(this);

        mDoneButton = (Button) contentView.findViewById(R.id.right_button);
        mDoneButton.setText(R.string.save);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(this);

        mResetPositionButton = (ImageButton)contentView.findViewById(R.id.reset_audio_position_button);
        mResetPositionButton.setOnClickListener(this);

        mPlayButton = (ImageButton)contentView.findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);

        mPauseButton = (ImageButton)contentView.findViewById(R.id.pause_button);
        mPauseButton.setVisibility(View.GONE);
        mPauseButton.setOnClickListener(this);

        mProgressBar = (FadingProgressBar) contentView.findViewById(R.id.progress_bar);

        mWavefromView = (WaveformView) contentView.findViewById(R.id.waveform_view);
        mWavefromView.setOnPositionChangeListener(this);
        mWavefromView.setDataSource(this);


        mTrackNameView = (TextView) contentView.findViewById(R.id.track_name);
        mTrackNameView.setText(mTrackName);

        // The handler is created on the UI thread, so its messages and the progress updates run
        // there.
        mProgressHandler = new ProgressHandler(this);

        return contentView;
    }

    @Override
    public final void onDestroyView()
    {
        // Pending progress messages are removed first, because the handler holds the controller
        // and would otherwise call into a released player.
        if (mProgressHandler != null)
        {
            mProgressHandler.removeCallbacksAndMessages(null);
            mProgressHandler = null;
        }

        if (mAudioSampleReader != null)
        {
            mAudioSampleReader.cancel();
            mAudioSampleReader = null;
        }

        releasePlayer();
        cleanupUIReferences();

        mCancelButton = null;
        mDoneButton = null;
        mResetPositionButton = null;
        mPlayButton = null;
        mPauseButton = null;
        mProgressBar = null;
        mWavefromView = null;
        mTrackNameView = null;

        super.onDestroyView();
    }

    private void initializePlayer()
    {
        releasePlayer();

        // Play and pause stay disabled until onPrepared sets this flag again.
        mIsPlayerPrepared = false;
        mAudioPlayer = new AudioPlayer(mAudioTrack, getActivity(), AudioPlayer.AudioPlayerType.SimpleAudioPlayer, 0f);

        mAudioPlayer.setPreparedListener(this);
        mAudioPlayer.setCompletionListener(this);
        mAudioPlayer.setSeekCompleteListener(this);

        mAudioPlayer.prepare();
    }

    private void releasePlayer()
    {
        try
        {
            if (mAudioPlayer != null)
            {
                // Listeners are detached before stop and release, so those calls cannot reach this
                // controller; any exception during teardown is ignored.
                mAudioPlayer.setPreparedListener(null);
                mAudioPlayer.setCompletionListener(null);
                mAudioPlayer.setSeekCompleteListener(null);

                mAudioPlayer.stop();
                mAudioPlayer.releaseAll();
                mAudioPlayer = null;
            }
        }
        catch (Exception ignore){}
    }

    private void cleanupUIReferences()
    {
        if (mWavefromView != null)
            mWavefromView.setDataSource(null);

        if (mCancelButton != null)
            mCancelButton.setOnClickListener(null);

        if (mDoneButton != null)
            mDoneButton.setOnClickListener(null);

        if (mPauseButton != null)
            mPauseButton.setOnClickListener(null);

        if (mPlayButton != null)
            mPlayButton.setOnClickListener(null);

        if (mResetPositionButton != null)
            mResetPositionButton.setOnClickListener(null);
    }

    private void restoreWaveformViewState()
    {
        mWavefromView.reload();

        // The selection is kept in milliseconds but the waveform takes microseconds, e.g. 12345 ms
        // becomes 12,345,000 µs.
        mWavefromView.setStartPosition(mTargetSeekPositionMS * 1000L);
        mWavefromView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);

        if (mAudioPlayer != null)
        {
            // Only done when a player exists, so the played marker and the play or pause button
            // match the player's real state after the rebuild.
            mWavefromView.setPlayedPosition(getCurrentPosition());
            updatePlayPauseButtonState(mAudioPlayer.isPlaying());
        }
    }

    @Override
    public final void onClick(final View view)
    {
        // Play and pause share one handler, which toggles according to whether the player is
        // playing.
        if (mPlayButton == view || mPauseButton == view)
            handlePlayPauseButton();
        else if (mResetPositionButton == view)
            handleResetPositionButton();
        else if (mCancelButton == view)
            dismiss(0);
        else if (mDoneButton == view)
            dismiss(1);
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Listeners on the old views are detached before the views are removed and replaced.
        cleanupUIReferences();

        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final ViewGroup parent = (ViewGroup) getView();
        parent.removeAllViews();
        parent.addView(initUI(layoutInflater, parent, null));

        if (mWavefromView != null)
        {
            // Restoring waits 100 ms after the new views are added, and only happens once sample
            // data has been loaded.
            mWavefromView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mIsPositionInitializationDone)
                        restoreWaveformViewState();
                }
            }, 100);
        }
    }

    public final void setTrackName(final String trackName)
    {
        // A null name is stored as an empty string, so the text view is never given null.
        mTrackName = (trackName == null) ? "" : trackName;
        if (mTrackNameView != null)
            mTrackNameView.setText(mTrackName);
    }

    public final int getStartTime()
    {
        return mTargetSeekPositionMS;
    }

    public final void setAudioTrack(final AudioTrack audioTrack)
    {
        mAudioTrack = audioTrack;
    }

    public final void setAudioStartPosition(final long startPositionUS)
    {
        mStartPositionUS = startPositionUS;
        // Microseconds are truncated to milliseconds, e.g. 12,345,678 µs becomes 12345 ms; the
        // same value becomes the pending seek for the first prepare.
        mTargetSeekPositionMS = (int) (mStartPositionUS / 1000L);
        mOnPreparedSeekPositionMS = mTargetSeekPositionMS;
    }

    @Override
    protected final void viewWillAppear()
    {
        super.viewWillAppear();

        // The null check inside means only one reader is created even if the view appears again.
        initSampleReader();
    }

    @Override
    public final void onPause()
    {
        if (mAudioPlayer != null)
            requestPause();

        super.onPause();
    }

    private void initSampleReader()
    {
        if (mAudioSampleReader == null)
        {
            showProgressBar();

            // The reader is limited to 300 s past the chosen start, e.g. a start at 10 s gives a
            // limit of 310,000,000 µs.
            mAudioSampleReader = new AudioSampleReader(mAudioTrack,
                    this,
                    SAMPLE_SKIP_OFFSET_US,
                    AUDIO_SEGMENT_LENGTH_US + mStartPositionUS);

            mAudioSampleReader.start();
        }
    }

    private void stopTrackingPlaybackProgress()
    {
        // Polling stops because the handler finds the player paused or a drag in progress and does
        // not schedule itself again.
        mProgressHandler.sendEmptyMessage(SHOW_PROGRESS_MSG);
    }

    private void startTrackingPlaybackProgress()
    {
        // Sends one message now; the handler then schedules itself every 200 ms while
        // canUpdateProgress stays true.
        mProgressHandler.sendEmptyMessage(SHOW_PROGRESS_MSG);
    }

    private void updateProgress()
    {
        if (mAudioPlayer != null && mWavefromView != null && !mIsPositionChangeInProgress)
            mWavefromView.setPlayedPosition(getCurrentPosition());
    }

    private long getCurrentPosition()
    {
        // Player milliseconds become microseconds placed at the middle of that millisecond, e.g.
        // 1234 ms gives 1,234,500 µs.
        return mAudioPlayer == null ? 0 : mAudioPlayer.getCurrentPosition() * 1000L + 500;
    }

    private boolean canUpdateProgress()
    {
        return mAudioPlayer != null &&
               mAudioPlayer.isPlaying() &&
               !mIsPositionChangeInProgress;
    }

    private void hideProgressBar()
    {
        if (mProgressBar != null)
            mProgressBar.hide();
    }

    private void showProgressBar()
    {
        if (mProgressBar != null)
            mProgressBar.show();
    }

    private void handleResetPositionButton()
    {
        // Nothing happens until the player is prepared, because the seek needs a ready player.
        if (mIsPlayerPrepared)
        {
            // restore waveform view to its initial state
            mTargetSeekPositionMS = (int) (mStartPositionUS / 1000L);
            mWavefromView.setStartPosition(mStartPositionUS);
            mWavefromView.reload();

            mAudioPlayer.seekTo(mTargetSeekPositionMS);
        }
    }

    private void handlePlayPauseButton()
    {
        // Playback is refused when the selected start is at or past the end, e.g. a 60000 ms track
        // with the start at 60000 ms.
        if (mIsPlayerPrepared && mTargetSeekPositionMS < mDurationMS)
        {
            if (mAudioPlayer.isPlaying())
                requestPause();
            else
                requestPlay();
        }
    }

    private void requestPause()
    {
        // Checking isPlaying makes repeated pauses harmless and avoids duplicate polling messages.
        if (mAudioPlayer.isPlaying())
        {
            mAudioPlayer.pause();
            stopTrackingPlaybackProgress();
            updatePlayPauseButtonState(false);
        }
    }

    private void requestPlay()
    {
        if (!mAudioPlayer.isPlaying())
        {
            mAudioPlayer.start();
            startTrackingPlaybackProgress();
            updatePlayPauseButtonState(true);
        }
    }

    private void updatePlayPauseButtonState(final boolean isPlaying)
    {
        // Exactly one of the two buttons is visible at a time.
        mPauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        mPlayButton.setVisibility(!isPlaying ? View.VISIBLE: View.GONE);
    }

    private void showFirstUsageHintIfNeeded()
    {
        if (IMPUtil.shouldShowAudioSelectionHint())
        {
            // The flag is cleared before the toast is shown, so the hint appears at most once.
            IMPUtil.setShowAudioSelectionHint(false);
            ToastNotifier.getInstance().showResourceToast(R.string.select_audio_hint);
        }
    }

    @Override
    public final void onPrepared(final MediaProducerWrapper mediaProducer, final boolean wasPlaying)
    {
        mIsPlayerPrepared = true;

        // Applies a start position that was chosen before the player was ready.
        if (mOnPreparedSeekPositionMS != 0)
            mAudioPlayer.seekTo(mOnPreparedSeekPositionMS);
    }

    @Override
    public final void onCompletion(final MediaProducerWrapper mediaProducer)
    {
        // After playback ends, a fresh player is built, and the pending seek is set to the current
        // selection so the next play starts there.
        initializePlayer();

        mOnPreparedSeekPositionMS = mTargetSeekPositionMS;
        updatePlayPauseButtonState(false);
    }

    @Override
    public final void onSeekComplete(final MediaProducerWrapper mediaProducer)
    {
        // Clearing the pending seek stops a later prepare from jumping back to an old position.
        mOnPreparedSeekPositionMS = 0;
        mWavefromView.setPlayedPosition(getCurrentPosition());
    }

    @Override
    public final void onProgressChanged(final float progress)
    {
        runOnUiThread(new Runnable()
        {
             @Override
             public void run()
             {
                 if (mProgressBar != null)
                     mProgressBar.setText(((int) (progress*PROGRESS_MAX)) + "%");
             }
        });
    }

    @Override
    public final void onDataReady(final AudioSampleReader.AudioSampleInfo info)
    {
        // Reader callbacks arrive off the UI thread, so all view and field updates are posted to
        // it.
        runOnUiThread(new Runnable()
        {
             @Override
             public void run()
             {
                 hideProgressBar();

                 // Only the first chunk sets the duration, the waveform range and the player;
                 // every chunk replaces the sample buffer.
                 if (!mIsPositionInitializationDone)
                 {
                     mIsPositionInitializationDone = true;

                     mDurationUS = info.getStartTime();
                     mDurationMS = (int) (mDurationUS / 1000L);

                     mWavefromView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);
                     mWavefromView.setStartPosition(mStartPositionUS);

                     // initialize player for selected/current position
                     initializePlayer();

                     // show hint
                     showFirstUsageHintIfNeeded();
                 }

                 mData = info;
                 mSampleBufferRangeUS = mData.getEndTime();
                 mSamples = mData.getSamples();
                 mPerSampleRangeUS = mData.getDuration();

                 mWavefromView.reload();
             }
        });
    }

    @Override
    public final void onError(final Exception e)
    {
        runOnUiThread(new Runnable()
        {
              @Override
              public void run()
              {
                  hideProgressBar();
              }
        });
    }

    @Override
    public final void onPositionChangeWillBegin()
    {
        // Stops polling so played-position updates do not move the marker during the drag.
        mIsPositionChangeInProgress = true;
        stopTrackingPlaybackProgress();
    }

    @Override
    public final void onPositionChangeDidEnd()
    {
        mIsPositionChangeInProgress = false;

        if (mAudioPlayer != null)
        {
            // The seek happens once with the final dragged position, instead of on every move
            // event.
            mAudioPlayer.seekTo(mTargetSeekPositionMS);
            startTrackingPlaybackProgress();
        }
    }

    @Override
    public final void onPositionChange(long newPositionUS)
    {
        // Drag positions come in microseconds and are truncated to milliseconds, e.g. 4,999,999 µs
        // gives 4999 ms.
        mTargetSeekPositionMS = (int) (newPositionUS / 1000L);
    }

    @Override
    public final long getFileDuration()
    {
        return mDurationUS;
    }

    @Override
    public final long getPerSampleRange()
    {
        return mPerSampleRangeUS;
    }

    @Override
    public final long getSampleBufferRange()
    {
        return mSampleBufferRangeUS;
    }

    @Override
    public final boolean hasAvailableDataForTime(final long timeUS)
    {
        // Both ends count as covered, so a time equal to the loaded range is reported as
        // available.
        return timeUS >= 0 && timeUS <= mSampleBufferRangeUS;
    }

    @Override
    public final float getSampleAtIndex(final int index)
    {
        // An index outside the buffer returns -1 instead of a sample.
        return ((index >= mSamples.length) || (index < 0)) ? -1 : mSamples[index];
    }

    @Override
    public final int indexOfSampleAtTime(final long timeUS)
    {
        // Maps a time to a buffer index by integer division, e.g. 1,234,567 µs at 10,000 µs per
        // sample gives 123.
        return (mPerSampleRangeUS == 0) ? -1 : (int)(timeUS / mPerSampleRangeUS);
    }

    @Override
    public final void requestNextChunk()
    {
        if (mAudioSampleReader != null)
        {
            showProgressBar();
            // The waveform asks for more data as it scrolls; this calls start again on the same
            // reader and shows the progress bar while it loads.
            mAudioSampleReader.start();
        }
    }

    private static final class ProgressHandler extends Handler
    {
        private final WaveformViewController mController;

        public ProgressHandler(final WaveformViewController controller)
        {
            mController = controller;
        }

        @Override
        public final void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                case SHOW_PROGRESS_MSG:
                    // The loop ends by itself: when playback pauses or a drag starts, no next
                    // message is scheduled.
                    if (mController.canUpdateProgress())
                    {
                        mController.updateProgress();
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS_MSG), PROGRESS_CHECK_INTERVAL);
                    }
                    break;
            }
        }
    }
}
