/*
 * Each test builds a fresh OfflineModeManager from real utility objects over Robolectric's
 * ConnectivityManager, with an in-test IntentActivityManager in place of the app's own. That
 * manager's auth answer is the mutable field stage, and every auth start it receives is counted.
 * network() swaps the active NetworkInfo. A connectivity broadcast followed by idling the main
 * looper delivers the change to the manager. The listener writes each callback into heard as a
 * string, so the tests can check both the order and the number of notifications while they flip
 * stage between steps.
 */
package com.bridato.syncdrive.android.model.gui.nativeintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Build;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.java.lang.ThreadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline mode as the transport drives it: the network lost, the app offline, the connectivity
 * broadcast of its return starting the authentication the blocked stage needs, and the first online
 * check after it telling the listeners once.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeManagerTest {

    private Context context;
    private ConnectivityManager connectivity;
    /**
     * null means no auth answer yet, which makes isAuthComplete false; the tests set it before
     * each step they check.
     */
    private AuthResponseStage stage;
    /**
     * Counts both doAuthIfNeeded and beginAuthentication, so either way of starting authentication
     * shows up in the assertions.
     */
    private int authStarts;
    private final List<String> heard = new ArrayList<>();

    /**
     * Every auth query is derived from stage: complete for any non-null answer and passed only for
     * ALL_PASS. Offline mode is always reported as available.
     */
    private final IntentActivityManager flow = new IntentActivityManager() {
        @Override
        public AuthResponseStage getAuthResponseStage() {
            return stage;
        }

        @Override
        public boolean isAuthComplete() {
            return stage != null;
        }

        @Override
        public boolean isAuthPassed() {
            return stage == AuthResponseStage.ALL_PASS;
        }

        @Override
        public boolean isOfflineModeAvailable() {
            return true;
        }

        @Override
        public void doAuthIfNeeded() {
            authStarts++;
        }

        @Override
        public void closeApp() {
        }

        @Override
        public void reset() {
        }

        // the rest of the flow: not used by the offline mode manager
        @Override public void setAuthListener(IntentActivityAuthListener listener) { }
        // Writes the same field the getters read, so a stage set by the manager is what it reads
        // back next.
        @Override public void setAuthResponseStage(AuthResponseStage value) { stage = value; }
        @Override public void beginAuthentication(android.content.Intent intent) { authStarts++; }
        @Override public void cancelAuth() { }
        @Override public boolean isAuthInProgress() { return false; }
        @Override public void onReadOnlyRequested() { }
        @Override public boolean isConfigUpdated() { return false; }
        @Override public boolean isInitialSyncSucceeded() { return false; }
        @Override public boolean handleIntent(android.content.Intent intent) { return false; }
        @Override public boolean isKnownAction(String action) { return false; }
        @Override public String getContactsActionName() { return "CONTACTS"; }
        @Override public String getPicturesActionName() { return "PICTURES"; }
        @Override public String getGalleryActionName() { return "GALLERY"; }
        @Override public String getMusicActionName() { return "MUSIC"; }
        @Override public String getPlayNowActionName() { return "PLAYNOW"; }
        @Override public String getVideosActionName() { return "VIDEOS"; }
        @Override public String getDocumentsActionName() { return "DOCUMENTS"; }
        @Override public String getFilesActionName() { return "FILES"; }
        @Override public String getSettingsActionName() { return "SETTINGS"; }
        @Override public String getAboutActionName() { return "ABOUT"; }
        @Override public String getAnonymousActionName() { return "ANONYMOUS"; }
        @Override public String getMainActionName() { return "MAIN"; }
        @Override public String getLastActionName() { return "LAST"; }
        @Override public String getShareActionName() { return "SHARE"; }
    };

    /**
     * A null exception is recorded as "error:lost" and any other as its message. This lets the
     * last step tell a lost network from a failed request.
     */
    private final OfflineModeManager.OnAppNetworkChangedListener listener =
            new OfflineModeManager.OnAppNetworkChangedListener() {
                @Override
                public void notifyNetworkError(Exception t) {
                    heard.add("error:" + (t == null ? "lost" : t.getMessage()));
                }

                @Override
                public void notifyNetworkConnected(AuthResponseStage s) {
                    heard.add("connected:" + s);
                }

                @Override
                public void notifyAppOnline() {
                    heard.add("online");
                }
            };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // network() shadows this same ConnectivityManager instance, and the same instance is
        // passed to WifiStatusProvider, so the manager sees every change.
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void network(boolean up) {
        // Availability is always true; only the detailed state and the connected flag follow up.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up));
    }

    private OfflineModeManager manager() {
        Log log = new LogImpl(new ThreadUtils(), context);
        PreferenceManager preferences = new PreferenceManager(log, new PackageNameHelper(context), context);
        WifiStatusProvider wifi = new WifiStatusProvider(null, connectivity, null, log,
                context.getContentResolver(), new Build());
        // The supplier returns the same flow object on every call, so the manager always sees the
        // test's current stage.
        return new OfflineModeManager(context, () -> flow, wifi, new AuthenticationStorage(preferences, log), log,
                preferences, new LooperUtils(), new HandlerFactory());
    }

    @Test
    public void networkLostThenBackStartsAuthenticationAndGoesOnline() {
        // The network is up before construction, so the manager starts out online.
        network(true);
        OfflineModeManager manager = manager();
        manager.addListener(listener);
        manager.addListener(listener); // the same listener is kept once

        network(false);
        stage = AuthResponseStage.ALL_PASS;
        // Losing the network with ALL_PASS still makes the manager report offline and not online.
        assertFalse(manager.updateNetworkState(false));
        assertTrue(manager.isAppInOfflineMode());
        assertFalse(manager.isAppInOnlineMode());

        // The network comes back while the last answer blocked everything.
        stage = AuthResponseStage.ALL_BLOCKED;
        // Setting the network alone is not enough: the broadcast and the looper idle are what run
        // the manager's receiver.
        network(true);
        context.sendBroadcast(ConnectivityStateTest.connectivityChange(context));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one auth start, and the first notification carries the blocked stage that was
        // current when the network returned.
        assertEquals(1, authStarts);
        assertEquals("connected:ALL_BLOCKED", heard.get(0));

        // The authentication passes: the first online check tells the listeners, the next does not.
        stage = AuthResponseStage.ALL_PASS;
        assertTrue(manager.isAppInOnlineMode());
        assertTrue(manager.isAppInOnlineMode());
        assertEquals(2, heard.size());
        assertEquals("connected:null", heard.get(1));
        assertFalse(manager.isAppInOfflineMode());
        assertEquals(1, authStarts);

        // Losing it again is heard as a lost network, not as a failed request.
        network(false);
        context.sendBroadcast(ConnectivityStateTest.connectivityChange(context));
        shadowOf(Looper.getMainLooper()).idle();
        // The third entry comes from a null exception, which means the loss was reported through
        // the connectivity path.
        assertEquals("error:lost", heard.get(2));
        assertTrue(manager.isAppInOfflineMode());
    }

    /**
     * No network is set before construction. Only stage changes between checks, so each assertion
     * isolates one stage's effect on login and waiting.
     */
    @Test
    public void aSignedOutUserWithABlockedAnswerIsAskedToLogInOnlyWithoutNetwork() {
        network(false);
        stage = AuthResponseStage.ALL_BLOCKED;
        OfflineModeManager manager = manager();
        assertTrue(manager.isLoginRequired());
        assertTrue(manager.needsToWaitForAuth());
        // Offline mode only, with an answer that allows it: no waiting.
        stage = AuthResponseStage.OFFLINE_MODE_ONLY;
        assertFalse(manager.needsToWaitForAuth());
        stage = AuthResponseStage.ALL_PASS;
        assertFalse(manager.isLoginRequired());
    }
}
