package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import javax.inject.Inject;

/**
 * The music player's row of controls (the player screen and the recently played list show it):
 * shuffle, previous, play or pause, next and repeat, each handed to the MusicService it is given.
 * It hears the service's state to show play or pause and whether shuffle and repeat are on (a
 * control that is on shows fully, one that is off dimmed). The view can only be built with a
 * context whose application context implements Injector.
 */
public class MusicControlsView extends LinearLayout implements View.OnClickListener, MusicPlayerListener {

    private static final String TAG = "MusicControlsView";

    private static final float OFF_ALPHA = 0.4f;

    @Inject
    Log log;

    private final ImageButton shuffleButton;

    private final ImageButton previousButton;

    private final ImageButton playButton;

    private final ImageButton nextButton;

    private final ImageButton loopButton;

    private MusicService musicService;

    private final Runnable updateAction = new Runnable() {
        @Override
        public void run() {
            updateButtons();
        }
    };

    public MusicControlsView(Context context) {
        this(context, null);
    }

    public MusicControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((Injector) context.getApplicationContext()).inject(this);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        shuffleButton = addButton(context, android.R.drawable.ic_menu_sort_by_size);
        previousButton = addButton(context, android.R.drawable.ic_media_previous);
        playButton = addButton(context, android.R.drawable.ic_media_play);
        nextButton = addButton(context, android.R.drawable.ic_media_next);
        loopButton = addButton(context, android.R.drawable.ic_menu_rotate);
        updateButtons();
    }

    private ImageButton addButton(Context context, int iconResId) {
        final ImageButton button = new ImageButton(context);
        button.setImageResource(iconResId);
        button.setOnClickListener(this);
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /**
     * Every control enabled, showing the service's state (the list screens call this once).
     */
    public final void initControls() {
        setButtonsEnabled(true, true, true, true, true);
        updateButtons();
    }

    /**
     * Whether the controls show at all (a screen that shows only the song hides them).
     */
    public final void setShowControls(boolean showControls) {
        setVisibility(showControls ? VISIBLE : GONE);
    }

    /**
     * Shuffle, previous, next and repeat go with the song (a shared song plays alone); play and
     * pause always stays.
     */
    public final void setButtonsEnabled(boolean shuffle, boolean previous, boolean next, boolean loop,
            boolean play) {
        shuffleButton.setEnabled(shuffle);
        previousButton.setEnabled(previous);
        nextButton.setEnabled(next);
        loopButton.setEnabled(loop);
        playButton.setEnabled(play);
    }

    /**
     * The service the controls act on, null when it is unbound; the view hears its state while
     * set.
     */
    public final void setMusicService(MusicService service) {
        if (musicService != null && musicService != service) {
            musicService.removeListener(this);
        }
        musicService = service;
        if (musicService != null) {
            musicService.addListener(this);
        }
        updateButtons();
    }

    /**
     * Play or pause as the service plays; shuffle and repeat as they are set. Without a service the
     * controls show stopped.
     */
    public final void updateButtons() {
        final MusicService service = musicService;
        final boolean playing = service != null
                && (State.Playing == service.getPlayState() || State.Preparing == service.getPlayState());
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        final boolean shuffle = service != null && service.isShuffleEnabled();
        final boolean loop = service != null && service.isLoopEnabled();
        shuffleButton.setSelected(shuffle);
        shuffleButton.setAlpha(shuffle ? 1f : OFF_ALPHA);
        loopButton.setSelected(loop);
        loopButton.setAlpha(loop ? 1f : OFF_ALPHA);
    }

    @Override
    public void onClick(View view) {
        final MusicService service = musicService;
        if (service == null) {
            log.verboseFormat(TAG, "onClick without a music service");
            return;
        }
        if (view == playButton) {
            service.togglePlayback(false);
        } else if (view == previousButton) {
            service.rewind(false);
        } else if (view == nextButton) {
            service.skipToNext(null, false);
        } else if (view == shuffleButton) {
            service.toggleShuffle();
        } else if (view == loopButton) {
            service.toggleLoop();
        }
        updateButtons();
    }

    @Override
    public void onPlayerStateChanged(State playerState) {
        post(updateAction);
    }

    @Override
    public void onSongChanged(PlayNowDescriptionItem descriptionItem) {
        post(updateAction);
    }

    @Override
    public void onProgressUpdate(PlayNowDescriptionItem descriptionItem, int totalDurationMSec,
            int currentPositionMSec) {
        // The progress shows in the screen's seek bar, not here.
    }
}
