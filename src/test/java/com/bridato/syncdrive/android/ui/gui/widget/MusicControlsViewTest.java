package com.bridato.syncdrive.android.ui.gui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.bridato.syncdrive.android.ui.musicplayer.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The player's controls on the app's MusicService: repeat turns the service's loop on and off and
 * the control shows it; a shared song leaves only play and pause to the user; without a service the
 * controls do nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicControlsViewTest {

    @Test
    public void repeatActsOnTheServiceAndSharedSongsKeepOnlyPlay() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MusicControlsView controls = new MusicControlsView(screen);
        View shuffle = controls.getChildAt(0);
        View play = controls.getChildAt(2);
        View next = controls.getChildAt(3);
        View repeat = controls.getChildAt(4);

        repeat.performClick(); // no service yet: nothing happens
        assertFalse(repeat.isSelected());

        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        controls.setMusicService(service);
        repeat.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isLoopEnabled());
        assertTrue(repeat.isSelected());
        assertEquals(1f, repeat.getAlpha(), 0f);
        repeat.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isLoopEnabled());
        assertFalse(repeat.isSelected());

        controls.setButtonsEnabled(false, false, false, false, true);
        assertFalse(shuffle.isEnabled());
        assertFalse(next.isEnabled());
        assertTrue(play.isEnabled());
        controls.setMusicService(null);
    }
}
