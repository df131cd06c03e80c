/*
 * Two Robolectric tests exercise local media through the app's dependency graph. The first sets
 * the configured thumbnail size to 160×120 and writes two single-colour JPEGs of different shapes
 * into the app's external DCIM folder. It then expects the thumbnail factory to return a bitmap of
 * exactly that size for each, and null for a file that was never written. The second fills the
 * media store with two songs, a playlist holding one and a genre holding the other. It then
 * queries the description factory by the playlist's id and expects only the playlist's song back.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppGraph;
import start.Host;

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
        // The size is set on the shared configuration before the factory is fetched. 1600×1200 has
        // the same 4:3 shape as 160×120 and divides by exactly 10, while 900×1600 is portrait, so
        // the second picture checks that the output size does not follow the source's proportions.
        apiConfigManager.setThumbnailWidth(160);
        apiConfigManager.setThumbnailHeight(120);
        LocalThumbnailsFactory factory = AppGraph.get(LocalThumbnailsFactory.class);

        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM");
        File landscape = picture(new File(dir, "beach.jpg"), 1600, 1200, Color.BLUE);
        File portrait = picture(new File(dir, "tower.jpg"), 900, 1600, Color.RED);

        for (File picture : new File[] {landscape, portrait}) {
            // Every call passes the same arguments and a fresh 16 KiB buffer, so only the picture
            // differs between the two passes.
            Bitmap thumbnail = factory.getThumbnail(Uri.fromFile(picture), -1, true, "0", new byte[16 * 1024]);
            // The file name is the assertion message, so a failure shows which picture gave no
            // thumbnail.
            assertNotNull(picture.getName(), thumbnail);
            assertEquals(160, thumbnail.getWidth());
            assertEquals(120, thumbnail.getHeight());
        }

        // deleted.jpg is never written, so this call checks that a missing file yields null rather
        // than an exception.
        assertNull(factory.getThumbnail(Uri.fromFile(new File(dir, "deleted.jpg")), -1, true, "0",
                new byte[16 * 1024]));
    }

    @Test
    public void aPlaylistOfThePhoneListsItsOwnSongs() throws Exception {
        Host.mediaStore();
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        Uri songs = Uri.parse("content://media/internal/audio/media");
        long walk = song(media, songs, "Evening Walk");
        long rain = song(media, songs, "Rain Dance");
        ContentValues named = new ContentValues();
        named.put("name", "Favourites");
        Uri playlist = media.insert(Uri.parse("content://media/internal/audio/playlists"), named);
        ContentValues member = new ContentValues();
        member.put("audio_id", walk);
        member.put("play_order", 1);
        media.insert(Uri.withAppendedPath(playlist, "members"), member);
        // a genre of the phone under the same id, holding the other song
        ContentValues genre = new ContentValues();
        genre.put("name", "Latin");
        Uri latin = media.insert(Uri.parse("content://media/internal/audio/genres"), genre);
        ContentValues genreMember = new ContentValues();
        genreMember.put("audio_id", rain);
        media.insert(Uri.withAppendedPath(latin, "members"), genreMember);

        ListQueryDto query = new ListQueryDto("SONG_WITH_SPECIFIC_PLAYLIST");
        query.setCollectionName(playlist.getLastPathSegment());
        List<String> titles = new ArrayList<>();
        try (Cursor c = AppGraph.get(LocalDescriptionFactory.class)
                .queryCursor(RuntimeEnvironment.getApplication(), query)) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndex("title")));
            }
        }
        // An exact one-element list rules out both an extra genre song and duplicate rows.
        assertEquals(Arrays.asList("Evening Walk"), titles);
    }

    /**
     * Inserts one music row with a title, a path built from that title and is_music set to 1. It
     * returns the row id parsed from the URI that the insert hands back.
     */
    private static long song(ContentResolver media, Uri songs, String title) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("_data", "/system/media/audio/" + title + ".mp3");
        v.put("is_music", 1);
        return ContentUris.parseId(media.insert(songs, v));
    }

    /**
     * Creates the parent folders, fills the whole width×height canvas with one colour and writes
     * it as JPEG through ImageIO. It returns the same File so callers can build and use it in one
     * expression.
     */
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
