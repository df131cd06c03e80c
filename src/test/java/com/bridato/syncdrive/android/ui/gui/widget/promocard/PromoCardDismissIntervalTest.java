package com.bridato.syncdrive.android.ui.gui.widget.promocard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.minonia.mockable.android.text.TextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.inject.Provider;

import cloud.CloudServer;
import standin.adserver.AdServer;

/**
 * The home screen's promo card with the configuration downloaded from the cloud (its dismiss
 * interval, two days): the card shows its ad with a close button; once closed it stays hidden
 * when the screen comes back, also a day later, and shows again once the two days are over.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCardDismissIntervalTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private CloudServer cloud;
    private AdServer adServer;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.setPromoCardValue("dismissInterval", "2");
        adServer = new AdServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        adServer.serve("Android_Rectangle", png.toByteArray(), "http://127.0.0.1/offer");
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName())
                .applicationInfo.metaData.putString(GarvevoAdConfiguration.AD_SERVER_KEY, adServer.getUrl());
    }

    @After
    public void tearDown() {
        adServer.stop();
        cloud.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T> T appSingleton(String field) {
        return ((Provider<T>) ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), field)).get();
    }

    /** The configuration download as the sign-in runs it, on the app's own configuration objects. */
    static void downloadConfiguration(PromoCardContainer card, CloudServer cloud) throws Exception {
        SyncDrive app = (SyncDrive) RuntimeEnvironment.getApplication();
        SncConfiguration sncConfiguration = PromoCardDismissIntervalTest.appSingleton("mSncConfigurationProvider");
        sncConfiguration.setDefaultConfigUrl(cloud.configUrl());
        new ApiConfigUpdater(card.apiConfigManager, card.log, sncConfiguration,
                PromoCardDismissIntervalTest.<DataStorage>appSingleton("mDataStorageProvider"), new Converter(app, card.log),
                new BatteryState(app, card.log, card.apiConfigManager, Looper.getMainLooper()),
                card.preferenceManager, new TextUtils()).downloadConfig(false);
    }

    /** The home screen comes (back) up: it sets the card up and loads it if due; waits for the ad. */
    private void showHome(PromoCardContainer card, int adRequests) throws InterruptedException {
        card.setupAd(false, "Android_Rectangle", true);
        card.setCallback(new PromoCardCallbackImpl(card, null));
        boolean due = adServer.getRequests().size() < adRequests;
        card.loadAdIfDue();
        for (int i = 0; i < (due ? 250 : 10) && (adServer.getRequests().size() < adRequests
                || due && (card.getChildCount() == 0 || card.getVisibility() != View.VISIBLE)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(adRequests, adServer.getRequests().size());
    }

    private void dismissedEarlier(PromoCardContainer card, long millis) {
        long dismissed = card.preferenceManager.getLong("promo_card_dismissed_time", 0);
        card.preferenceManager.putLong("promo_card_dismissed_time", dismissed - millis);
    }

    @Test
    public void aClosedCardStaysHiddenForTheDismissIntervalOfTheCloudConfiguration() throws Exception {
        PromoCardContainer card = (PromoCardContainer) LayoutInflater.from(screen).inflate(R.layout.bc, null);
        screen.setContentView(new FrameLayout(screen));
        ((FrameLayout) screen.findViewById(android.R.id.content)).addView(card);
        downloadConfiguration(card, cloud);
        assertEquals("2", card.apiConfigManager.getPromoCardValue("dismissInterval"));

        showHome(card, 1);
        assertEquals(View.VISIBLE, card.getVisibility());
        View close = card.findViewById(R.id.cC);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(View.GONE, card.getVisibility());

        // back on the home screen, and again a day later: still within the interval, no ad asked for
        showHome(card, 1);
        assertEquals(View.GONE, card.getVisibility());
        dismissedEarlier(card, DAY);
        showHome(card, 1);
        assertEquals(View.GONE, card.getVisibility());

        // two days after the dismissal the card is due again
        dismissedEarlier(card, DAY + 60_000);
        showHome(card, 2);
        assertEquals(View.VISIBLE, card.getVisibility());
    }
}
