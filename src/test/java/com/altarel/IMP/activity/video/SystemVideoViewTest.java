/*
 * Tests what a system video view leaves behind when stopped or destroyed mid-operation. Each test
 * builds the view inside a fixed-size frame on a Robolectric activity. The first test checks that
 * the music stream volume comes back after a seek is interrupted by stopPlayback. The second test
 * checks that a resize animation still queued after onDestroy does not throw.
 */
package com.altarel.IMP.activity.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;

import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The player's own view: what stopping and closing it leaves behind.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemVideoViewTest {

    private Activity activity;
    private SystemVideoView videoView;

    @Before
    public void setUp() {
        // Acquired before the view is built and balanced by the release in tearDown, so each test
        // starts and ends with matching calls.
        NotificationCenter.acquire();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        videoView = new SystemVideoView(activity);
        // 1280x720 matches the surface and stream sizes the tests set, so the view and its content
        // agree in size.
        frame.addView(videoView, new FrameLayout.LayoutParams(1280, 720));
        activity.setContentView(frame);
    }

    @After
    public void tearDown() {
        NotificationCenter.release();
    }

    @Test
    public void stoppingDuringAStreamSeekGivesBackTheVolume() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // 9 is the volume the final assertion expects to be restored; flag 0 shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        MediaPlayer player = new MediaPlayer();
        // the engine has the stream's size when it is prepared
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 720);
        videoView.useHLSPlaybackMode();
        // HLS mode is set before onPrepared, so the view is already in stream mode when the seek
        // below runs.
        videoView.onPrepared(player);

        // the seek mutes the stream until it completes; the user leaves before it does
        videoView.seekTo(30000);
        videoView.stopPlayback();

        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void closingThePlayerWhileItResizesDoesNotCrash() throws Throwable {
        VideoViewZoomController zoom = videoView.getVideoViewZoomController();
        zoom.setSurfaceSize(1280, 720);
        zoom.setVideoSize(640, 480);

        // full screen animates the resize; the player is closed right away
        zoom.useFullScreen(true);
        videoView.onDestroy();

        // Idling one second lets the queued full-screen animation run after onDestroy. There is no
        // assertion, so the test passes as long as nothing throws here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
