package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * A user signed in from the launcher opens the drawer on the home screen, taps Log out and Yes: the
 * home screen closes, the sign-in tokens are cleared, the cloud account is removed and the app's
 * local data and the session's tokens are wiped (LogOutTask in the drawer's activity,
 * resetApplicationData). The contacts service stays provisioned, so the launcher shows no terms and
 * leads back to the home screen through a new sign-in (on mobile data, the carrier's SSO token).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DrawerLogOutTest {

    public static void settle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** The user scrolls the drawer to the row of the item and taps it. */
    public static void tap(RecyclerView list, int itemId, String words) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemId(i) == itemId) {
                list.scrollToPosition(i);
            }
        }
        settle(3);
        View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            row = find(list.getChildAt(i), words) == null ? null : list.getChildAt(i);
        }
        assertNotNull("no drawer row " + words, row);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void logOutFromTheDrawerSignsTheUserOut() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            // the system runs the initial vault sync the sign-in's auth waits for; the drawer then
            // offers its items
            IntentActivityManager auth = AppGraph.get(IntentActivityManager.class);
            for (int i = 0; i < 100 && auth.isAuthInProgress(); i++) {
                SyncHost.runStartedServices(app);
                settle(1);
            }
            AccountManager accounts = AccountManager.get(app);
            String accountType = app.getString(R.string.account_type);
            SharedPreferences tokens = app.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
            SharedPreferences local = AppGraph.get(PreferencesEndPoint.class).getPreferences();
            assertEquals(1, accounts.getAccountsByType(accountType).length);
            assertNotNull(tokens.getString("sl_token", null));
            local.edit().putString("last_screen", "home").apply();
            AuthenticationStorage signedIn = AppGraph.get(AuthenticationStorage.class);
            String oldNabToken = session.wsg.nabToken(Host.MDN);
            String oldAccessToken = signedIn.getShortLivedToken();

            // the drawer, opened from the home button, its Log out, confirmed with Yes
            shadowOf(home).clickMenuItem(android.R.id.home);
            settle(5);
            NavigationDrawerFragment drawer = DataViewFragmentTest.fragmentIn((FragmentActivity) home,
                    NavigationDrawerFragment.class);
            tap(drawer.recyclerView, R.string.hd, app.getString(R.string.hd));
            settle(2);
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertNotNull(find(confirm.getWindow().getDecorView(), app.getString(R.string.id)));
            find(confirm.getWindow().getDecorView(), app.getString(R.string.tY)).performClick();
            // the logout closes the home screen, which the system then stops and destroys
            assertTrue(home.isFinishing());
            Instrumentation system = InstrumentationRegistry.getInstrumentation();
            system.callActivityOnPause(home);
            system.callActivityOnStop(home);
            system.callActivityOnDestroy(home);
            settle(30);

            assertNull(tokens.getString("sl_token", null));
            assertNull(tokens.getString("refresh_token", null));
            assertTrue(tokens.getBoolean("logout", false));
            assertEquals(0, accounts.getAccountsByType(accountType).length);
            assertFalse(AppGraph.get(PreferenceManager.class).isUserLoggedIn());
            assertEquals("", signedIn.getShortLivedToken());
            assertEquals("", signedIn.getContextToken());
            assertNull(local.getString("last_screen", null));

            // the next starts from the launcher: the contacts service was not reset, so the app is
            // still provisioned and the splash shows no terms; it puts the cloud account back, and
            // the start after it signs in again through SplashConnecting to the home screen
            Activity splash = session.launch(5, NabSplashLogoActivity.class.getName());
            View terms = find(splash.getWindow().getDecorView(), "Continue");
            assertTrue(terms == null || !terms.isShown());
            assertEquals(1, accounts.getAccountsByType(accountType).length);
            assertEquals(CloudSignIn.HOME, session.launch(60).getClass().getName());
            // on mobile data it signs in anew with the carrier's SSO token: new tokens, not the old
            assertNotEquals(oldNabToken, session.wsg.nabToken(Host.MDN));
            assertFalse(signedIn.getShortLivedToken().isEmpty());
            assertNotEquals(oldAccessToken, signedIn.getShortLivedToken());
        }
    }
}
