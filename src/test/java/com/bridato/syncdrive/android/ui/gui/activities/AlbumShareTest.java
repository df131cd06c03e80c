package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import start.CloudSignIn;
import start.Host;

/**
 * An album's Share link, for a user signed in from the launcher: two photos taken and sent with
 * Back Up Now, the album Lake made of them on the gallery's Albums tab and opened offers Share link in its menu;
 * the share it makes is the album (a playlist in the share service), Shared by Me lists it under its name with a
 * photo of it as the cover (images drawn for real), and tapped it opens with the album's two photos.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumShareTest {

    @Test
    public void anAlbumsShareLinkMakesAShareThatOpensWithItsPhotos() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            String lcid = BackUpNowTest.twoPhotosTaken(app);
            Host.network(app, Host.Network.WIFI);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));
            String listing = BackUpNowTest.backUpNow(home, session, lcid, 40);
            assertTrue(listing, listing.contains("IMG_1.jpg") && listing.contains("IMG_2.jpg"));
            BackUpNowTest.vaultSyncDelivered(app);
            // the drawer's Photos & Videos, its Albums tab: the album Lake made of the two, then opened
            Activity gallery = CloudFilesTest.fromDrawer(home, R.string.hb);
            FirstGroupTest.madeThrough(gallery, FirstGroupTest.emptyViewOfLastTab(gallery, R.id.fN, new Fragment[1]), "Lake");
            RecyclerView albums = CloudListsTest.pageList(gallery);
            CloudMusicTest.waitFor(() -> albums.getAdapter().getItemCount() == 1);
            GridActivity album = Robolectric.buildActivity(GridActivity.class,
                    CloudFilesTest.monthOpened(gallery, albums, CloudListsTest.cellAt(albums, 0))).setup().get();
            CloudFilesTest.settle();

            // its menu, as the system makes it: Share link shows; tapped, the location warning's Allow
            MenuBuilder menu = new MenuBuilder(album);
            album.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            album.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            MenuItem link = menu.findItem(R.id.bw);
            assertTrue(link != null && link.isVisible());
            album.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, link);
            CloudFilesTest.settle();
            ShadowDialog.getLatestDialog().findViewById(R.id.kW).performClick();
            CloudFilesTest.settle();
            String shares = CloudMusicTest.call(session, "GET", session.cloud.baseUrl() + "/cs/shares?direction=outbound", null, null);
            assertTrue(shares, shares.contains("count=\"1\"") && shares.contains("<name>Lake</name><type>playlist</type>")
                    && shares.contains("<location>dv-playlist://Lake</location>"));

            // the drawer's Shared, its Shared by Me tab: the share listed under its name with a photo of it as the
            // cover; tapped, it opens with the album's photos
            GridListViewPager shared = OneFileShareTest.onlyShareTapped(home);
            View row = CloudListsTest.cellAt(CloudListsTest.pageList(shared), 0);
            assertEquals("|Lake|", row.findViewById(R.id.hY).isShown() ? CloudFilesTest.shown(row.findViewById(R.id.hY)) : "");
            ImageView cover = row.findViewById(R.id.ii);
            CloudMusicTest.waitFor(() -> redOrBlue(cover));
            assertTrue(cover.getDrawable() + " " + cover.getWidth(), redOrBlue(cover));
            ShareActivity opened = OneFileShareTest.opened(shared, ShareActivity.class);
            DataViewFragment photos = CloudFilesTest.dataOf(opened);
            CloudMusicTest.waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < photos.getAdapter().getItemCount(); i++) {
                names.add(((DescriptionItem) photos.getAdapter().getItem(i)).getFileName());
            }
            assertEquals("[IMG_1.jpg, IMG_2.jpg]", new TreeSet<>(names).toString());
        }
    }

    /** Whether the view draws one of the two photos (red and blue) in its middle, not an icon. */
    private static boolean redOrBlue(ImageView view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int pixel = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        return Color.green(pixel) < 0x40 && Math.abs(Color.red(pixel) - Color.blue(pixel)) > 0xA0;
    }
}
