/*
 * Checks that a logout broadcast delivered straight to LogoutReceiver leads to a WipeService start
 * only when its cert_bytes extra matches the package's signature. setUp installs that signature in
 * Robolectric's package manager, drains the services the app's start queued, and makes paused
 * AsyncTasks run inline. logout then sends the broadcast and polls the started-service queue. The
 * foreign certificate is tried first, and that call drains the queue, so a WipeService found
 * afterwards is not left over from it.
 */
package com.bridato.syncdrive.android.ui.receiver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.bridato.syncdrive.android.ui.util.WipeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * The "<package>.LOGOUT" broadcast: carrying this app's signing certificate it logs the user out
 * (the data reset goes to WipeService); with another certificate it is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutReceiverTest {

    /**
     * Bytes that become the package's one signature in setUp; the accepted case passes this same
     * array as cert_bytes.
     */
    private static final byte[] CERTIFICATE = {0x30, 0x01, 0x02, 0x03};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Replaces the signatures Robolectric reports for this package, so the receiver compares
        // the extra against these bytes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(CERTIFICATE)};
        // the services the app's own start asks for
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared only after idling, so services started by the app's own start-up aren't taken
        // for the logout's.
        shadowOf(app).clearStartedServices();
        // the logout's background work runs at once, not behind the start's network tasks
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Returns the first started-service intent aimed at WipeService, or null. It runs up to ten
     * rounds, each advancing the main looper 50 ms (500 ms in all) and draining the whole queue,
     * so work the receiver posts with a delay still has time to start the service; non-matching
     * intents are consumed and dropped.
     */
    private Intent logout(byte[] certificate) {
        Intent intent = new Intent(app.getPackageName() + ".LOGOUT");
        intent.putExtra("cert_bytes", certificate);
        new LogoutReceiver().onReceive(app, intent);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                    started = shadowOf(app).getNextStartedService()) {
                if (WipeService.class.getName().equals(started.getComponent().getClassName())) {
                    return started;
                }
            }
        }
        return null;
    }

    @Test
    public void aSignedLogoutWipesTheDataAndAForeignOneIsIgnored() {
        // A two-byte certificate unlike the signature: after all ten rounds no WipeService start
        // has appeared.
        assertNull(logout(new byte[] {0x30, 0x09}));

        Intent wipe = logout(CERTIFICATE);
        assertNotNull(wipe);
        // The wipe request must also ask for the hash table to be cleared.
        assertTrue(wipe.getBooleanExtra("clear_hash_table", false));
    }
}
