package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.utils.LogoutUtil;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * A signed-in user is signed out by the remote reset: the LOGOUT broadcast the app sends itself
 * when the cloud blocks the account (TokenResultHandler through LogoutUtil) reaches the
 * LogoutReceiver SyncDrive registered (the host installed the package signed, as the receiver
 * checks), with the home screen open; its logout wipes the data in WipeService; the session's
 * tokens are gone, the app is no longer provisioned and its next start from the launcher is on the
 * terms screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignOutTest {

    /** The home screen the user signed in to. */
    private Activity home;

    /**
     * Signed in from the launcher (the system runs the initial vault sync the sign-in waits for);
     * the host installed the package signed, so the app's own broadcasts carry its certificate.
     */
    private Application signedIn(CloudSignIn session) throws Exception {
        home = session.signIn();
        Application app = session.app();
        for (int i = 0; i < 100 && AppGraph.get(IntentActivityManager.class).isAuthInProgress(); i++) {
            SyncHost.runStartedServices(app);
            settle(1);
        }
        return app;
    }

    private static void settle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The next start from the launcher: the splash with the terms and Continue. */
    private static void nextStartShowsTheTerms(Application app) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, NabSplashLogoActivity.class.getName());
        NabSplashLogoActivity splash = Robolectric.buildActivity(NabSplashLogoActivity.class, launcher).setup().get();
        for (int i = 0; i < 60 && find(splash.getWindow().getDecorView(), "Continue") == null; i++) {
            settle(1);
        }
        assertNotNull(find(splash.getWindow().getDecorView(), "By continuing you agree to the Terms and Conditions."));
        assertNotNull(find(splash.getWindow().getDecorView(), "Continue"));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theRemoteResetSignsTheUserOut() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Application app = signedIn(session);
            settle(5);
            // the cloud blocked the account: the app broadcasts its LOGOUT (TokenResultHandler's)
            // with the home screen open; the system runs the WipeService the logout starts, whose
            // wipe and the contacts service's reset that it asks for run on their own threads
            AppGraph.get(LogoutUtil.class).doLogout("standalone_logout", false);
            NabUtil nab = AppGraph.get(NabUtil.class);
            for (int i = 0; i < 150 && nab.isStateProvisioned(); i++) {
                settle(1);
                SyncHost.runStartedServices(app);
            }
            // the app's exit broadcast closed the home screen, which the system stops and destroys
            assertTrue(home.isFinishing());
            Instrumentation system = InstrumentationRegistry.getInstrumentation();
            system.callActivityOnPause(home);
            system.callActivityOnStop(home);
            system.callActivityOnDestroy(home);
            assertFalse(nab.isStateProvisioned());
            // the session's tokens are gone and the user is not logged in
            assertNull(app.getSharedPreferences("system_session", 0).getString("dvToken", null));
            assertNull(app.getSharedPreferences("system_session", 0).getString("nabToken", null));
            assertFalse(AppGraph.get(PreferenceManager.class).isUserLoggedIn());
            nextStartShowsTheTerms(app);
        }
    }
}
