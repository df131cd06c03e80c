package com.bridato.syncdrive.android.ui.gui.widget.promocard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import cloud.CloudServer;
import standin.adserver.AdServer;

/**
 * The promo banner of the backup screens (BackupActionActivity, as a home card opens it for its
 * type): off while the app's configuration holds no promo card, the check box screen then; once the
 * configuration downloaded from the cloud holds one, the photos and the music screens each ask the
 * ad server (the stand-in, named by the app's setting) for their placement's ad and show it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupActionPromoTest {

    private CloudServer cloud;
    private AdServer adServer;

    @After
    public void tearDown() {
        adServer.stop();
        cloud.stop();
    }

    private static BackupActionActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupActionActivity.class).putExtra("adapter_type", type);
        return Robolectric.buildActivity(BackupActionActivity.class, intent).setup().get();
    }

    private static PromoCardContainer shownAd(BackupActionActivity screen) throws InterruptedException {
        PromoCardContainer card = (PromoCardContainer) screen.findViewById(R.id.gI);
        for (int i = 0; i < 250 && card.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return card;
    }

    @Test
    public void eachBackupScreenShowsItsAdOnceTheConfigurationHasAPromoCard() throws Exception {
        cloud = CloudServer.start();
        adServer = new AdServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        adServer.serve("ContactsOnlyPhotos", png.toByteArray(), "http://127.0.0.1/photos");
        adServer.serve("ContactsOnlyMusic", png.toByteArray(), "http://127.0.0.1/music");
        // the app's setting names the ad server: here, the stand-in
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString(GarvevoAdConfiguration.AD_SERVER_KEY, adServer.getUrl());

        // no promo card in the configuration yet: the check box screen, no ad asked for
        BackupActionActivity before = open("GALLERY");
        assertEquals(View.GONE, before.findViewById(R.id.gI).getVisibility());
        assertEquals(0, adServer.getRequests().size());

        PromoCardDismissIntervalTest.downloadConfiguration((PromoCardContainer) before.findViewById(R.id.gI), cloud);
        PromoCardContainer photos = shownAd(open("GALLERY"));
        PromoCardContainer music = shownAd(open("SONG"));
        assertEquals(2, adServer.getRequests().size());
        assertTrue(adServer.getRequests().get(0).startsWith("alias=ContactsOnlyPhotos&"));
        assertTrue(adServer.getRequests().get(1).startsWith("alias=ContactsOnlyMusic&"));
        for (PromoCardContainer card : new PromoCardContainer[] { photos, music }) {
            assertEquals(View.VISIBLE, card.getVisibility());
            assertEquals(1, card.getChildCount());
            assertEquals(View.VISIBLE, card.findViewById(R.id.e).getVisibility());
        }
    }
}
