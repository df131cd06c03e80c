package com.altarel.IMP.realtimes.engine;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The featured tracks screen plays a preview only on a stopped player, so a preview that cannot
 * be opened must leave the player stopped for the next track.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturedTracksPreviewAudioPlayerTest {

    @Test
    public void aPreviewThatCannotBeOpenedEndsStopped() {
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "no-such-preview.m4a");
        FeaturedTracksPreviewAudioPlayer player = new FeaturedTracksPreviewAudioPlayer(new Handler(Looper.getMainLooper()));

        player.play(missing.getAbsolutePath());

        assertTrue(player.waitUntilStopped(5000L));
        assertTrue(player.isStopped());
    }
}
