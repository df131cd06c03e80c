/*
 * Exercises the banner view against a local AdServer that serves a PNG and a click URL for each
 * alias. banner() builds a view, places it at 1080×270 in the activity's content frame, sets the
 * alias and attaches a callback that records every event into heard; load() then waits for the
 * first event. Clicks go through shouldInterceptLandingPageOpening, which keeps internal links for
 * the app and leaves the others to the browser. The last test checks the close button provider on
 * its own.
 */
package com.garvevo.mobilesdk.publisher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonProvider;
import com.garvevo.mobilesdk.publisher.view.closebutton.UserCloseButtonProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.adserver.AdServer;

/**
 * The banner as the backup screen's promo card uses it: configured by alias, loaded, tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoBannerTest {
    private AdServer adServer;
    private Activity activity;
    /**
     * Events in call order. Tests assert on positions, so the list is cleared before a second
     * load.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The callback from each intercept call, kept so that a test can report its landing page as
     * closed.
     */
    private final List<OpenLandingPageListener.NonModalLandingPageHandlerCallback> landingCallbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        adServer = new AdServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        // Alias, image bytes and click URL. The first click URL holds an internal link after
        // "link=", and the second has none.
        adServer.serve("backup-promo", png.toByteArray(), "http://127.0.0.1/promo?link=internal://settings/backup");
        adServer.serve("photos-promo", png.toByteArray(), "http://127.0.0.1/prints");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the app's setting names the ad server: here, the stand-in
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString(GarvevoAdConfiguration.AD_SERVER_KEY, adServer.getUrl());
    }

    @After
    public void tearDown() {
        adServer.stop();
    }

    private GarvevoBannerView banner(String alias) {
        GarvevoBannerView banner = new GarvevoBannerView(activity);
        // A new content frame each time leaves only this banner under android.R.id.content.
        activity.setContentView(new FrameLayout(activity));
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(banner, new FrameLayout.LayoutParams(1080, 270));
        GarvevoAdConfiguration config = banner.getAdConfiguration();
        config.setAlias(alias);
        // The changed configuration is set back on the view.
        banner.setAdConfiguration(config);
        banner.setViewCallback(new GarvevoBannerViewCallback() {
            @Override
            public boolean shouldInterceptLandingPageOpening(String url, OpenLandingPageListener.NonModalLandingPageHandlerCallback callback) {
                heard.add("landing " + url);
                landingCallbacks.add(callback);
                return url.split("link=").length > 1 && url.split("link=")[1].startsWith("internal://");
            }

            @Override
            public void onAdSuspend() {
                heard.add("suspend");
            }

            @Override
            public void onAdResume() {
                heard.add("resume");
            }

            @Override
            public void onAdLeave() {
                heard.add("leave");
            }

            @Override
            public void onAdSuccess() {
                heard.add("success");
            }

            @Override
            public void onAdFailure() {
                heard.add("failure");
            }
        });
        return banner;
    }

    private void load(GarvevoBannerView banner) throws InterruptedException {
        banner.load();
        // Up to 200 rounds of 20 ms, about 4 s, stopping at the first event. heard must be empty
        // beforehand, or the loop returns at once.
        for (int i = 0; i < 200 && heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theBannerShowsItsAdAndTheAppOpensItsOwnLandingPages() throws Exception {
        GarvevoBannerView promo = banner("backup-promo");
        load(promo);
        assertEquals("success", heard.get(0));
        // The first request is expected to carry the alias and the size from banner().
        assertTrue(adServer.getRequests().get(0).contains("alias=backup-promo&width=1080&height=270"));
        View image = promo.getChildAt(0);
        assertEquals(View.VISIBLE, image.getVisibility());

        image.performClick();
        assertEquals("landing http://127.0.0.1/promo?link=internal://settings/backup", heard.get(1));
        assertEquals("suspend", heard.get(2));
        // The page was intercepted, so no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Reporting the page closed is expected to bring the resume event.
        landingCallbacks.get(0).onLandingPageClosed();
        assertEquals("resume", heard.get(3));

        // a landing page the app leaves to the browser
        heard.clear();
        GarvevoBannerView prints = banner("photos-promo");
        load(prints);
        prints.getChildAt(0).performClick();
        // For this ad heard holds success, then landing, then leave, because the callback returned
        // false.
        assertEquals("leave", heard.get(2));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/prints", browser.getDataString());

        prints.stop();
        // stop() hides the ad image.
        assertEquals(View.GONE, prints.getChildAt(0).getVisibility());
    }

    @Test
    public void aPlacementWithoutAnAdReportsFailure() throws Exception {
        GarvevoBannerView banner = banner("no-such-placement");
        load(banner);
        assertEquals("failure", heard.get(0));
        // A failed load leaves the image hidden.
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
    }

    @Test
    public void theCloseButtonComesFreeOfTheFrameItWasLastIn() {
        CloseButtonProvider provider = new UserCloseButtonProvider();
        Button close = provider.detachCloseButton(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(close);

        // Detaching again returns the same button and removes it from the frame it was added to.
        assertSame(close, provider.detachCloseButton(activity));
        assertNull(close.getParent());
        assertEquals(0, frame.getChildCount());
    }
}
