package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.SeekBar;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The story player's controls as the player page drives them: while the page has turned the
 * controls off (a composition change, a player error), a playback state that arrives does not turn
 * the seek bar back on; once the page turns them on again, the seek bar follows the state.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimesPlayerControlsViewTest {

    @After
    public void tearDown() {
        NotificationCenter.release();
    }

    @Test
    public void theSeekBarStaysOffWhileTheControlsAreDisabled() {
        AppContext.getInstance().setApplication(RuntimeEnvironment.getApplication());
        // as Home starts the player: the volume bar of the controls observes the volume
        NotificationCenter.acquire();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RealTimesPlayerControlsView controls = new RealTimesPlayerControlsView(activity);
        activity.setContentView(controls);
        SeekBar seekBar = (SeekBar) controls.findViewById(R.id.media_seek_bar);

        controls.setControlsEnabled(false);
        controls.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(seekBar.isEnabled());

        controls.setControlsEnabled(true);
        assertTrue(seekBar.isEnabled());
        controls.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(seekBar.isEnabled());
    }
}
