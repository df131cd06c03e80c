/*
 * Exercises the ActivityStateHandler taken from AppGraph, the instance the app itself uses, so
 * clearStates runs first to start from nothing. A stored state may appear only later, so
 * awaitState polls getLatestState until a state with the wanted action name shows up. clearStates,
 * by contrast, is checked at once, with no waiting.
 */
package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A screen's last state is kept across restarts: the newest one replaces the one before, and clearing forgets it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStateHandlerTest {

    /**
     * Tries up to 100 times, idling the main looper and sleeping 50 ms between tries, about five
     * seconds in all. On timeout it returns whatever state is latest, so the caller's assertions
     * report the mismatch.
     */
    private static ActivityState awaitState(ActivityStateHandler handler, String actionName) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ActivityState state = handler.getLatestState();
            if (state != null && actionName.equals(state.getActionName())) {
                return state;
            }
            Thread.sleep(50);
        }
        return handler.getLatestState();
    }

    @Test
    public void latestStateIsKeptAndRestored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityStateHandler handler = AppGraph.get(ActivityStateHandler.class);
        handler.clearStates();
        assertNull(handler.getLatestState());

        Bundle album = new Bundle();
        album.putString("title", "Summer");
        album.putInt("count", 12);
        Bundle sort = new Bundle();
        sort.putBoolean("ascending", true);
        // A nested bundle checks that inner values also survive the round trip.
        album.putBundle("sort", sort);
        handler.storeState("OPEN_ALBUM", album);
        ActivityState state = awaitState(handler, "OPEN_ALBUM");
        assertNotNull(state);
        Bundle restored = state.getBundle();
        assertEquals("Summer", restored.getString("title"));
        assertEquals(12, restored.getInt("count"));
        assertEquals(true, restored.getBundle("sort").getBoolean("ascending"));

        // no action name: nothing is stored, the last state stands
        handler.storeState("", new Bundle());
        Bundle music = new Bundle();
        music.putString("artist", "Nina");
        handler.storeState("OPEN_ARTIST", music);
        // Waiting by name skips the OPEN_ALBUM state, which stays latest until this store lands.
        state = awaitState(handler, "OPEN_ARTIST");
        assertEquals("OPEN_ARTIST", state.getActionName());
        assertEquals("Nina", state.getBundle().getString("artist"));
        // The album's title is gone: the new state replaces the old bundle rather than merging
        // into it.
        assertNull(state.getBundle().getString("title"));

        handler.clearStates();
        assertNull(handler.getLatestState());
    }
}
