/*
 * Sets two values in the config of session.wsg, then starts GetContentActivity with an image
 * GET_CONTENT request, which leads the signed-in app to open its update screen. The test polls the
 * application's started activities for the "<package>.updateScreen" action and builds
 * AppUpdateActivity from that intent. It then clicks the button and checks that a VIEW intent for
 * the configured URL was started and that the screen is finishing.
 */
package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.GetContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.CloudSignIn;
import start.Host;

/**
 * The account server of a signed-in user asks for a mandatory update, with the page to get it
 * from: the next time another app asks the cloud app for a picture, the update screen opens, and
 * Update opens that page in the browser and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppUpdateActivityTest {

    @Test
    public void updateOpensTheAccountsUpgradePage() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            // Both values are set before the picture request, so whatever it triggers sees the
            // mandatory flag and the page URL.
            session.wsg.setConfig("mandatory", "1");
            session.wsg.setConfig("url", "https://upgrade.example/cloud");

            Intent ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            Robolectric.buildActivity(GetContentActivity.class, ask.setClass(home, GetContentActivity.class)).setup();
            String updateScreen = home.getPackageName() + ".updateScreen";
            Intent opened = null;
            // Up to 400 rounds of 25 ms (about 10 s). getNextStartedActivity removes each intent
            // it returns, so activities started before the update screen are passed over.
            for (int i = 0; i < 400 && (opened == null || !updateScreen.equals(opened.getAction())); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                opened = shadowOf(home.getApplication()).getNextStartedActivity();
                Thread.sleep(25);
            }
            assertNotNull(opened);
            assertEquals(updateScreen, opened.getAction());

            AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, opened).setup().get();
            update.findViewById(R.id.kc).performClick();
            Intent browser = shadowOf(update).getNextStartedActivity();
            // Skips any other started activities until the VIEW intent, leaving null if there is
            // none so the assert below fails.
            while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction())) {
                browser = shadowOf(update).getNextStartedActivity();
            }
            assertNotNull(browser);
            assertEquals("https://upgrade.example/cloud", browser.getDataString());
            assertTrue(update.isFinishing());
        }
    }
}
