/*
 * Shows a modal dialog for picking a start and stop inside a video segment's source clip,
 * previewed by a MediaPlayer that draws onto a TextureView. setSegment must be called before the
 * texture surface appears; onSurfaceTextureAvailable then prepares the player, loads the segment's
 * range into the TimeRangeSelectorView through updateTrimmerUi, and leaves the player paused at
 * the range start. Taps toggle preview playback from the range start, a 60 ms handler poll moves
 * the time mark and pauses at the range stop, and dragging a handle seeks to the edge that moved.
 * Closing with the done button writes the chosen range back into the segment that getSegment
 * returns. The selector works in microseconds, while the player and segment use milliseconds.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.application.GalleryScanController;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.view.MediaTimeView;
import com.altarel.IMP.ui.view.TimeRangeSelectorView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.HashMap;

public final class SceneTrimmerViewController extends ViewController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener, View.OnClickListener, TimeRangeSelectorView.Delegate
{
    /**
     * The controller's own VideoSegment, built from the one passed to setSegment;
     * applyTrimToSegment edits this instance, which getSegment returns.
     */
    private VideoSegment segment;
    private FixedAspectRatioLayout aspectRatioLayout;
    private ImageView thumbnailView;
    private TextureView videoView;
    private ImageView playIconOverlay;
    private MediaTimeView durationText;

    private String videoPath;
    private MediaPlayer mediaPlayer;
    private Surface playerSurface;
    /**
     * Becomes true only after MediaPlayer.prepare succeeds, and is reset when a new surface
     * replaces the player; taps, seeks during a drag and setSegment's UI refresh all check it.
     */
    private boolean prepared;
    private TimeRangeSelectorView timeRangeSelector;

    public final VideoSegment getSegment()
    {
        return segment;
    }

    public final void setSegment(VideoSegment segment)
    {
        // The copy must exist before the next line, which reads the asset path for the player's
        // data source; without a segment, onSurfaceTextureAvailable would fail on
        // segment.getMediaItem().
        this.segment = new VideoSegment(segment);
        videoPath = this.segment.getMediaItem().getAssetUrl().getPath();

        // Before the player is prepared there is no duration to show, so the range is loaded later
        // from onSurfaceTextureAvailable instead.
        if (prepared)
        {
            updateTrimmerUi();
        }
    }

    @Override
    public final int getModalTheme()
    {
        // Tablets and TVs get the fullscreen dialog theme; other devices get the phone dialog
        // theme.
        return (isTablet() || isTv()) ? R.style.Theme_RPC_Dark_Dialog_Fullscreen :
                R.style.Theme_RPC_Dark_Dialog_Phone;
    }

    private void updateTrimmerUi()
    {
        long duration;
        long selectedStart;
        long selectedStop;

        if (segment != null)
        {
            // Player milliseconds are converted to the selector's microseconds. For example, a
            // 10,000 ms clip becomes 10,000,000.
            duration = mediaPlayer.getDuration() * 1000L;
            long sourceStart = segment.getSourceStartTime() * 1000L;
            long sourceStop = segment.getSourceDuration() * 1000L + sourceStart;

            // Taking the min and then the max keeps the stop at or after the start, even if the
            // segment's duration is negative.
            selectedStart = Math.min(sourceStart, sourceStop);

            selectedStop = Math.max(sourceStop, selectedStart);

            // Extend the highlighted region if it's close to touching either
            // edge of the video range.
            final long TRIM_MARGIN = 100000;

            // With TRIM_MARGIN at 100,000 µs (100 ms), a start of 50 ms (50,000 µs) snaps to 0. In
            // the same 10,000,000 µs clip, a stop at 9,950,000 is only 50,000 from the end, so it
            // is set to the full duration.
            if (selectedStart < TRIM_MARGIN || selectedStart < 0)
            {
                selectedStart = 0;
            }

            if (Math.abs(duration - selectedStop) < TRIM_MARGIN ||
                    selectedStop > duration)
            {
                selectedStop = duration;
            }
        }
        else
        {
            // With no segment, the selector and duration label all show an empty zero-length
            // range.
            selectedStop = selectedStart = duration = 0;
        }

        timeRangeSelector.setMaximumDuration(duration);
        timeRangeSelector.setTimeRangeStart(selectedStart);
        timeRangeSelector.setTimeRangeStop(selectedStop);

        durationText.setVisibility(View.VISIBLE);
        durationText.setMaxTime(duration);
        // The label shows the length of the selected range, not the clip's full length.
        durationText.setCurrentTime(Math.max(selectedStop - selectedStart, 0));
    }

    /**
     * Converts the selector's microseconds back to milliseconds with integer division. For
     * example, a start of 1,300,000 and a stop of 4,800,000 give a source start of 1300 and a
     * duration of 3500. Both the source duration and the playback duration get that value.
     */
    private void applyTrimToSegment()
    {
        if (segment != null)
        {
            long selectedStart = timeRangeSelector.getTimeRangeStart();
            long selectedStop = timeRangeSelector.getTimeRangeStop();

            segment.setSourceStartTime(selectedStart / 1000);

            long updatedDuration = (selectedStop - selectedStart) / 1000;

            segment.setSourceDuration(updatedDuration);
            segment.setDuration(updatedDuration);
        }
    }

    /*=============================== ViewController overrides ==================================*/

    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                             Bundle savedInstanceState)
    {
        // Inflates the trimmer layout, connects the back and done buttons to onClick, and routes
        // taps on the thumbnail and video views through one gesture detector; the texture listener
        // starts player setup once the surface exists.
        View view = inflater.inflate(R.layout.scene_trimmer_dialog, container, false);

        view.findViewById(R.id.back_button).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.ss_set_scene_start_end_time);

        Button rightButton = (Button) view.findViewById(R.id.right_button);
        rightButton.setText(R.string.done);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        aspectRatioLayout = (FixedAspectRatioLayout) view.findViewById(R.id.fixed_aspect_ratio_container);

        thumbnailView = (ImageView) view.findViewById(R.id.image_view);
        thumbnailView.setOnTouchListener(touchListener);

        videoView = (TextureView) view.findViewById(R.id.video_view);
        videoView.setSurfaceTextureListener(this);
        videoView.setOnTouchListener(touchListener);

        playIconOverlay = (ImageView) view.findViewById(R.id.play_icon_overlay);

        durationText = (MediaTimeView) view.findViewById(R.id.scene_duration_text);

        // The gesture detector must exist before any touch reaches touchListener, which calls it
        // without a null check.
        gestureDetector = new GestureDetector(getActivity(), tapListener);

        timeRangeSelector = (TimeRangeSelectorView) view.findViewById(R.id.time_range_selector_view);
        timeRangeSelector.setDelegate(this);

        return view;
    }

    protected final void viewWillAppear()
    {
        super.viewWillAppear();

        // This enter/suspend pair is undone in willDismiss by the matching resume/exit calls.
        GalleryScanController.getInstance().onEnterGallery();
        NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
    }

    protected final void willDismiss(int dismissCode)
    {
        // Polling stops before the player is released, so the progress runnable cannot query a
        // released player.
        stopProgressUpdates();

        // 1: dismissed with the done button
        if (dismissCode == 1)
        {
            applyTrimToSegment();
        }

        NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
        GalleryScanController.getInstance().onExitGallery();

        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }

            // After release the field still holds the player; onSurfaceTextureAvailable releases
            // and replaces a held player before building a new one.
            mediaPlayer.release();
        }
    }

    /*============================== View.OnClickListener methods ===============================*/

    public final void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.back_button)
        {
            // Dismiss code 0 (back) closes without writing the trim; code 1 (done) makes
            // willDismiss apply it.
            dismiss(0);
        }
        else if (id == R.id.right_button)
        {
            dismiss(1);
        }
    }

    // Video playback

    private long snapToGrid(long time)
    {
        // The grid is 100,000 µs (100 ms). Seeks during a drag and thumbnail requests both use it,
        // so nearby times map to the same frame time.
        final long RESOLUTION = 100000;
        // Rounds to the nearest grid point. For example, 1,250,000 becomes
        // 1,300,000.
        final long snapped = Math.round((double) time / RESOLUTION) * RESOLUTION;

        return snapped;
    }

    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // A new surface gets a new player, so the old player is released first and prepared is
        // cleared until the new player is ready.
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }

        if (playerSurface != null)
        {
            playerSurface.release();
        }

        Surface surf = new Surface(surface);
        playerSurface = surf;

        // The layout's aspect ratio is first set from the media item's stored size;
        // onVideoSizeChanged corrects it once the decoder reports a size.
        updateAspectRatio(segment.getMediaItem().getVideoWidth(),
                segment.getMediaItem().getVideoHeight());

        try
        {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setSurface(surf);
            // Prepares synchronously on the calling thread. If any setup step throws, prepared
            // stays false and taps do nothing.
            mediaPlayer.prepare();

            prepared = true;

            updateTrimmerUi();
            startMutedPlayback();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Returning true tells the TextureView that it may release the SurfaceTexture itself.
        return true;
    }

    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight)
    {
        updateAspectRatio(videoWidth, videoHeight);
    }

    private void updateAspectRatio(int videoWidth, int videoHeight)
    {
        // Height over width. For example, 1920x1080 gives 0.5625, raised to 0.75 for the filmstrip
        // cells, while 1080x1920 keeps 1.78. A width of 0 falls back to 1.0.
        final float REFERENCE_ASPECT_RATIO = 0.75f;

        float aspectRatio = (videoWidth > 0) ? (float)videoHeight / videoWidth : 1.0f;

        // Use the natural aspect ratio for the video elements.  The cells of the
        // time range selector are kept no wider than 4:3.
        aspectRatioLayout.setAspectRatioWidth(videoWidth);
        aspectRatioLayout.setAspectRatioHeight(videoHeight);

        timeRangeSelector.setCellAspectRatio(Math.max(aspectRatio, REFERENCE_ASPECT_RATIO));
    }

    public final void onCompletion(MediaPlayer mediaPlayer)
    {
        pausePlayback(true);
    }

    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        TagLogger.error("RP-Application", "trimmer.onError(" + what + ", " + extra + ")");

        // Returning false lets MediaPlayer go on to call onCompletion, which pauses and restores
        // the overlay.
        return false;
    }

    /**
     * Called once after prepare. It starts the player muted and seeks to the range start so that a
     * frame is rendered there, and the seek listener then pauses and turns the sound back on. The
     * result is a still first frame without audible playback.
     */
    private void startMutedPlayback()
    {
        int startPosition = (int) (timeRangeSelector.getTimeRangeStart() / 1000);

        mediaPlayer.setVolume(0, 0);
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            public void onSeekComplete(MediaPlayer mediaPlayer)
            {
                // Leave playback paused once the seek is done and restore the volume.
                SceneTrimmerViewController.this.mediaPlayer.pause();
                // The listener removes itself, so later seeks from range dragging do not pause or
                // change the volume again.
                SceneTrimmerViewController.this.mediaPlayer.setOnSeekCompleteListener(null);

                SceneTrimmerViewController.this.mediaPlayer.setVolume(1, 1);
            }
        });

        mediaPlayer.start();
        // Seek to the range start, but to at least 60 milliseconds.
        mediaPlayer.seekTo(Math.max(startPosition, 60));
    }

    /**
     * Created fresh by startProgressUpdates and nulled by stopProgressUpdates, so a non-null
     * handler means polling is active.
     */
    private Handler handler;

    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Converts the player's milliseconds to microseconds so the position can be compared
            // with the selector's stop.
            long currentPosition = mediaPlayer.getCurrentPosition() * 1000L;
            long stopTime = timeRangeSelector.getTimeRangeStop();

            if (currentPosition >= stopTime)
            {
                // Reached stop; pause and show handles.
                pausePlayback(true);
            }
            else
            {
                timeRangeSelector.setCurrentTimeMark(currentPosition);

                // The runnable reschedules itself every 60 ms until the stop is reached or
                // stopProgressUpdates clears the handler's queue.
                handler.postDelayed(progressUpdater, 60);
            }
        }
    };

    private void startProgressUpdates()
    {
        handler = new Handler();

        timeRangeSelector.setCurrentTimeMark(mediaPlayer.getCurrentPosition() * 1000L);
        handler.postDelayed(progressUpdater, 60);
    }

    private void stopProgressUpdates()
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // A time mark of -1 clears the playback mark in the selector.
        timeRangeSelector.setCurrentTimeMark(-1);
    }

    private GestureDetector gestureDetector;

    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Every event is consumed so the detector sees whole touch sequences; only a confirmed
            // single tap acts.
            gestureDetector.onTouchEvent(motionEvent);

            return true;
        }
    };

    private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener()
    {
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            togglePlayback();
            return true;
        }
    };

    private void togglePlayback()
    {
        // Taps before the player is prepared, or after setup failed, are ignored.
        if (!prepared)
        {
            return;
        }

        if (isMediaPlaying())
        {
            pausePlayback(true);
        }
        else
        {
            startPreviewPlayback(true);
        }
    }

    private void startPreviewPlayback(boolean showHandles)
    {
        // Seek to the start of the selected range.  When the seek completes, hide the thumbnail,
        // show the video view and start playback.
        int startPosition = (int) (timeRangeSelector.getTimeRangeStart() / 1000);

        // The thumbnail-to-video swap and the start happen only after the seek lands, so playback
        // begins at the range start rather than at the old position.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            public void onSeekComplete(MediaPlayer mediaPlayer)
            {
                SceneTrimmerViewController.this.mediaPlayer.setOnSeekCompleteListener(null);

                // The seek callback may arrive off the UI thread, so the view changes and the
                // start are posted to the thumbnail's view thread.
                thumbnailView.post(new Runnable()
                {
                    public void run()
                    {
                        thumbnailView.setVisibility(View.INVISIBLE);
                        videoView.setVisibility(View.VISIBLE);
                        SceneTrimmerViewController.this.mediaPlayer.start();

                        playIconOverlay.setVisibility(View.GONE);
                        durationText.setVisibility(View.GONE);
                        startProgressUpdates();
                    }
                });
            }
        });
        // Seek to the range start, but to at least 60 milliseconds.
        mediaPlayer.seekTo(Math.max(startPosition, 60));

        // Hide handles
        if (showHandles)
        {
            timeRangeSelector.hideHandles();
        }
    }

    private void pausePlayback(boolean showHandles)
    {
        try
        {
            // Pause errors from a player in a state that rejects pause are ignored, so the
            // overlay, label and polling are still reset.
            mediaPlayer.pause();
        }
        catch (IllegalStateException e)
        {
        }

        playIconOverlay.setVisibility(View.VISIBLE);
        durationText.setVisibility(View.VISIBLE);

        stopProgressUpdates();

        if (showHandles)
        {
            timeRangeSelector.showHandles();
        }
    }

    private boolean isMediaPlaying()
    {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /*=========================== TimeRangeSelectorView.Delegate methods ========================*/

    private boolean wasPlayingBeforeDrag;
    /**
     * The range as last reported during the current drag, used by onRangeChanged to tell which
     * edge moved; these are separate from updateTrimmerUi's locals of the same names.
     */
    private long selectedStart, selectedStop;

    @Override
    public final void onRangeChangeStarted(TimeRangeSelectorView view)
    {
        // A drag pauses playback without re-showing handles, and onRangeChangeEnded resumes it
        // only if it was playing here.
        wasPlayingBeforeDrag = isMediaPlaying();

        if (wasPlayingBeforeDrag)
        {
            pausePlayback(false);
        }

        selectedStart = view.getTimeRangeStart();
        selectedStop = view.getTimeRangeStop();

        playIconOverlay.setVisibility(View.GONE);
    }

    @Override
    public final void onRangeChanged(TimeRangeSelectorView timeRangeSelector, long selectedStart,
                              long selectedStop)
    {
        boolean startChanged = this.selectedStart != selectedStart;
        boolean stopChanged = this.selectedStop != selectedStop;

        // The preview follows the start whenever the start changed, and otherwise the stop. For
        // example, a start moving from 1,000,000 to 1,240,000 snaps to 1,200,000 and seeks to 1200
        // ms.
        final long currentPosition = (startChanged && !stopChanged || startChanged) ?
                selectedStart : selectedStop;

        this.selectedStart = selectedStart;
        this.selectedStop = selectedStop;
        durationText.setCurrentTime(Math.max(selectedStop - selectedStart, 0));

        int seekPosition = (int) (snapToGrid(currentPosition) / 1000);

        if (prepared)
        {
            mediaPlayer.seekTo(seekPosition);
        }
    }

    @Override
    public final void onRangeChangeEnded(TimeRangeSelectorView view)
    {
        playIconOverlay.setVisibility(View.VISIBLE);

        // The flag is cleared before restarting, so a later drag that begins while paused does not
        // resume playback.
        if (wasPlayingBeforeDrag)
        {
            wasPlayingBeforeDrag = false;
            startPreviewPlayback(false);
        }
    }

    @Override
    public final void onTapped(TimeRangeSelectorView view)
    {
        togglePlayback();
    }

    private HashMap<Object, ImageRequest> pendingRequests;
    private ImageOptions imageRequestOptions;

    {
        // Shared options for every filmstrip frame request: scale 2, priority 0, and no disk
        // caching.
        imageRequestOptions = new ImageOptions();
        imageRequestOptions.setScale(2);
        imageRequestOptions.setPriority(0);
        imageRequestOptions.setCacheOnDisk(false);

        pendingRequests = new HashMap<Object, ImageRequest>();
    }

    /**
     * Loads one filmstrip thumbnail for the selector. Zoomed-in views, or clips shorter than
     * 10,000,000 µs, request level 3 from createTthUrl, and others request level 2. The result is
     * delivered on the UI thread, where the request is removed from the pending map and the bitmap
     * (null if loading failed) is handed to onFrameLoaded under the same key.
     */
    @Override
    public final void requestFrame(TimeRangeSelectorView view, final Object key, long time, int width, int height)
    {
        time = snapToGrid(time);

        ImageManager imageManager = ImageManager.getInstance();

        int quark = (view.getZoomFactor() > 1 || view.getMaximumDuration() < 10000000) ? 3 : 2;
        URL thumbnailUrl = imageManager.createTthUrl(videoPath, time, quark);

        final Activity activity = getActivity();

        ImageRequest request = imageManager.loadAsync(thumbnailUrl, width, height,
                2, imageRequestOptions, new ImageRequestListener()
                {
                    @Override
                    public void imageRequestDidComplete(ImageRequest request, final Image image,
                                                        final Throwable throwable)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Bitmap bitmap = (image != null) ? image.getBitmap() : null;
                                pendingRequests.remove(key);
                                timeRangeSelector.onFrameLoaded(key, bitmap);
                            }
                        });
                    }
                });

        // The request is stored under the selector's key so releaseFrame can find it; a repeated
        // key replaces the earlier entry.
        pendingRequests.put(key, request);
    }

    @Override
    public final void releaseFrame(TimeRangeSelectorView view, Object key)
    {
        // Only requests still pending are passed to ImageManager.submit; keys that already
        // completed or were never requested do nothing.
        ImageRequest request = pendingRequests.remove(key);

        if (request != null)
        {
            ImageManager.getInstance().submit(request);
        }
    }
}
