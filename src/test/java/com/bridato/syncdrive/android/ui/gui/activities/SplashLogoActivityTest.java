/*
 * Checks the splash screen's timed hand-off; Robolectric creates the manifest's application class
 * before any activity is built. startSplash first asserts that this application is SyncDrive and
 * then builds the splash. Each test advances the main looper's clock so that the splash's delayed
 * step can fire. With a network, the next activity is the connecting screen with the package's
 * main action. With no active network, it is the warning screen with DO_EXIT set, and the splash
 * finishes itself.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The cloud app's start: SyncDrive (the manifest's Application) builds its graph, the splash
 * screen shows for two seconds and hands over to the connecting screen with the app's main action;
 * without any network it shows the exit warning instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashLogoActivityTest {

    private SplashLogoActivity startSplash() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SyncDrive);
        return Robolectric.buildActivity(SplashLogoActivity.class).setup().get();
    }

    @Test
    public void afterTwoSecondsTheConnectingScreenTakesTheMainAction() {
        SplashLogoActivity splash = startSplash();
        // At 1500 ms the two-second delay has not yet passed, so nothing may have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Another 600 ms brings the total to 2100 ms, past the delay, so the hand-off must have
        // fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashConnectingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(splash.getPackageName() + ".ACTION_MAIN", next.getAction());
    }

    @Test
    public void withoutNetworkTheSplashWarnsAndCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how this test gives the splash no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashLogoActivity splash = startSplash();
        // 2100 ms are run in one step, which is past the same two-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("DO_EXIT", false));
        // Besides starting the warning, the splash must finish itself.
        assertTrue(splash.isFinishing());
    }
}
