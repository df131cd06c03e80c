package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.nab.utils.LogoutUtil;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.torsavio.android.sync.utils.ContentProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;

/**
 * A signed-in user is signed out by the remote reset: the LOGOUT broadcast the app sends itself
 * when the cloud blocks the account (TokenResultHandler through LogoutUtil) reaches the
 * LogoutReceiver SyncDrive registered, whose logout wipes the data in WipeService; the app is no
 * longer provisioned and its next start from the launcher is on the terms screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignOutTest {

    /**
     * Signed in through the app's own sign-in from its graph (UserEndPoint against the cloud
     * stand-in), provisioned, with its account and the permissions allowed.
     */
    private Application signedIn(CloudSignIn session) throws Exception {
        Application app = session.app();
        // the installed package is signed: the app's own broadcasts carry its certificate
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02, 0x03})};
        session.cloud.addAccount("lcid-7", Host.MDN, "refresh-7");
        SncConfiguration configuration = AppGraph.get(SncConfiguration.class);
        configuration.setDefaultConfigUrl(session.cloud.configUrl());
        configuration.setLocationUri(session.cloud.configUrl());
        AuthenticationStorage authentication = AppGraph.get(AuthenticationStorage.class);
        authentication.setDvUserUid("lcid-7");
        authentication.setContextToken("refresh-7");
        final Object[] answer = {null};
        AppGraph.get(UserEndPoint.class).authenticate(new SimpleGuiCallback<Object>() {
            @Override
            public void onResult(Object value) {
                answer[0] = value;
            }

            @Override
            public boolean onError(Exception e) {
                answer[0] = e;
                return true;
            }
        }, true);
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(String.valueOf(answer[0]), answer[0] == null || answer[0] instanceof Exception);
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 1);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG);
        AppGraph.get(NabUiUtils.class).addAccount();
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
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Application app = signedIn(session);
            settle(5);
            shadowOf(app).clearStartedServices();
            // the cloud blocked the account: the app broadcasts its LOGOUT (TokenResultHandler's)
            AppGraph.get(LogoutUtil.class).doLogout("standalone_logout", false);
            Intent wipe = null;
            for (int i = 0; i < 50 && wipe == null; i++) {
                settle(1);
                wipe = shadowOf(app).getNextStartedService();
            }
            assertEquals(WipeService.class.getName(), wipe.getComponent().getClassName());
            WipeService service = Robolectric.buildService(WipeService.class, wipe).create().startCommand(0, 1).get();
            for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
                settle(1);
            }
            nextStartShowsTheTerms(app);
            assertFalse(AppGraph.get(NabUtil.class).isStateProvisioned());
        }
    }
}
