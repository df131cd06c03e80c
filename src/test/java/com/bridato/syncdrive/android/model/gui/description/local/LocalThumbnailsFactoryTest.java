package com.bridato.syncdrive.android.model.gui.description.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.net.Uri;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppGraph;

/**
 * The thumbnails of the device's own pictures, as the gallery asks for them: a picture is
 * decoded from its file, scaled down and drawn at the thumbnail size the application set,
 * whatever its shape; a picture that is gone gives no thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalThumbnailsFactoryTest {

    @Test
    public void picturesOfTheDeviceBecomeThumbnailsOfTheSetSize() throws Exception {
        ApiConfigManager apiConfigManager = AppGraph.get(ApiConfigManager.class);
        apiConfigManager.setThumbnailWidth(160);
        apiConfigManager.setThumbnailHeight(120);
        LocalThumbnailsFactory factory = AppGraph.get(LocalThumbnailsFactory.class);

        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM");
        File landscape = picture(new File(dir, "beach.jpg"), 1600, 1200, Color.BLUE);
        File portrait = picture(new File(dir, "tower.jpg"), 900, 1600, Color.RED);

        for (File picture : new File[] {landscape, portrait}) {
            Bitmap thumbnail = factory.getThumbnail(Uri.fromFile(picture), -1, true, "0", new byte[16 * 1024]);
            assertNotNull(picture.getName(), thumbnail);
            assertEquals(160, thumbnail.getWidth());
            assertEquals(120, thumbnail.getHeight());
        }

        assertNull(factory.getThumbnail(Uri.fromFile(new File(dir, "deleted.jpg")), -1, true, "0",
                new byte[16 * 1024]));
    }

    private static File picture(File file, int width, int height, Color color) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
