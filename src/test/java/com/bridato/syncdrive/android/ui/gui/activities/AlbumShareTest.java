package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Window;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import start.CloudSignIn;
import start.Host;

/**
 * An album's Share link (issue 50 item 2), for a user signed in from the launcher: the album Summer of two photos
 * opened from the gallery's Albums tab offers Share link in its menu; the share it makes is the album (a playlist
 * in the share service), Shared by Me lists it, and tapped it opens with the album's two photos.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlbumShareTest {

    @Test
    public void anAlbumsShareLinkMakesAShareThatOpensWithItsPhotos() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg", "dunes.jpg");
            CloudMusicTest.groupMade(session, "Summer", "image-video", "/Pictures/beach.jpg", "/Pictures/dunes.jpg");
            // the drawer's Photos & Videos, its Albums tab, Summer opened
            Activity gallery = CloudFilesTest.fromDrawer(home, R.string.hb);
            ViewPager tabs = gallery.findViewById(R.id.fN);
            tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
            CloudFilesTest.settle();
            RecyclerView albums = CloudListsTest.pageList(gallery);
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
            assertTrue(shares, shares.contains("count=\"1\"") && shares.contains("<name>Summer</name><type>playlist</type>")
                    && shares.contains("<location>dv-playlist://Summer</location>"));

            // the drawer's Shared, its Shared by Me tab: the share listed, tapped, opens with the album's photos
            ShareActivity opened = OneFileShareTest.opened(OneFileShareTest.onlyShareTapped(home), ShareActivity.class);
            DataViewFragment photos = CloudFilesTest.dataOf(opened);
            CloudMusicTest.waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < photos.getAdapter().getItemCount(); i++) {
                names.add(((DescriptionItem) photos.getAdapter().getItem(i)).getFileName());
            }
            assertEquals("[beach.jpg, dunes.jpg]", names.toString());
        }
    }
}
