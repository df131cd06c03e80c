package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A new user signed in from the launcher, three photos of one colour each in the cloud: the Albums tab's cells show
 * a photo of their own album as the cover, for an album made through the screens and another device's (images
 * decoded and drawn for real, so a cover's colour tells its photo).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumCoversTest {

    static final List<String> PHOTOS = Arrays.asList("beach.jpg", "dunes.jpg", "attic.jpg");

    final CloudFilesTest files = new CloudFilesTest();

    @Before
    public void setUp() throws Exception {
        files.setUp();
    }

    @After
    public void tearDown() {
        files.tearDown();
    }

    /** The photo's bytes: a 4×4 bitmap file, red, green or blue (its bytes all below 0x80, so they travel as text). */
    static String photo(String name) {
        int channel = PHOTOS.indexOf(name);
        byte[] file = new byte[54 + 48];
        byte[] header = {'B', 'M', (byte) file.length, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0,
                1, 0, 24, 0, 0, 0, 0, 0, 48, 0, 0, 0};
        System.arraycopy(header, 0, file, 0, header.length);
        for (int pixel = 0; pixel < 16; pixel++) {
            file[54 + pixel * 3 + 2 - channel] = 0x7F; // blue, green, red
        }
        return new String(file, StandardCharsets.ISO_8859_1);
    }

    /** The photo whose colour the drawn pixel has. */
    static String photoOf(int pixel) {
        int[] channels = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
        int most = 0;
        for (int c = 1; c < 3; c++) {
            most = channels[c] > channels[most] ? c : most;
        }
        return channels[most] > 0x40 ? PHOTOS.get(most) : Integer.toHexString(pixel);
    }

    @Test
    public void eachAlbumCellShowsAPhotoOfItsOwnAsTheCover() throws Exception {
        CloudMusicTest.synced(files.session, "/Pictures", "image/jpeg", AlbumCoversTest::photo, PHOTOS.toArray(new String[0]));
        Activity gallery = CloudFilesTest.fromDrawer(files.home, R.string.hb);
        FirstGroupTest.madeThrough(gallery, FirstGroupTest.emptyViewOfLastTab(gallery, R.id.fN, new Fragment[1]), "Summer");
        String summer = "";
        for (int i = 0; i < 10 && !summer.contains("<name>Summer</name>"); i++) {
            CloudFilesTest.settle();
            summer = CloudMusicTest.dv(files.session, "GET", "playlist?type=image-video", null);
        }
        // another device's album of the photo Summer does not hold
        String left = null;
        for (String name : PHOTOS) {
            left = summer.contains("/Pictures/" + name + "<") ? left : name;
        }
        CloudMusicTest.groupMade(files.session, "Winter", "image-video", "/Pictures/" + left);
        RecyclerView albums = CloudListsTest.pageList(FirstGroupTest.albumsAgain(files, gallery));
        Map<String, String> covers = new TreeMap<>();
        for (int i = 0; i < albums.getAdapter().getItemCount(); i++) {
            ImageView cover = CloudListsTest.cellAt(albums, i).findViewById(R.id.dY);
            for (int wait = 0; wait < 60 && !(cover.getDrawable() instanceof BitmapDrawable); wait++) {
                if (wait % 15 == 0) {
                    // the cell drawn again, as a scroll back to it does; its cover comes after
                    albums.getAdapter().notifyItemChanged(i);
                }
                cover = CloudListsTest.cellAt(albums, i).findViewById(R.id.dY);
                DrawerLogOutTest.settle(1);
            }
            assertTrue(cover.getContentDescription() + " " + cover.getDrawable(), cover.getDrawable() instanceof BitmapDrawable);
            Bitmap drawn = ((BitmapDrawable) cover.getDrawable()).getBitmap();
            covers.put(cover.getContentDescription().toString(), photoOf(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2)));
        }
        assertEquals("[Album Summer : Count 2, Album Winter : Count 1]", covers.keySet().toString());
        assertEquals(left, covers.get("Album Winter : Count 1"));
        assertTrue(covers + " " + summer, summer.contains("/Pictures/" + covers.get("Album Summer : Count 2") + "<"));
    }
}
