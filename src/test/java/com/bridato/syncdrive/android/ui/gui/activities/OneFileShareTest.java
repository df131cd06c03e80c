package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import start.CloudSignIn;
import start.Host;

/**
 * A share of one photo, made with the viewer's Share link by a user signed in from the launcher: tapped in the
 * drawer's Shared, Shared by Me, it opens in the viewer on that photo.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OneFileShareTest {

    /** The screen the activity started last, built and loaded. */
    static <A extends Activity> A opened(Activity from, Class<A> type) throws Exception {
        Intent[] open = new Intent[1];
        CloudMusicTest.waitFor(() -> (open[0] = shadowOf(from.getApplication()).getNextStartedActivity()) != null
                && type.getName().equals(open[0].getComponent().getClassName()));
        A screen = Robolectric.buildActivity(type, open[0]).setup().get();
        CloudFilesTest.settle();
        return screen;
    }

    /** The drawer's Shared, its Shared by Me tab holding one share, whose row is tapped. */
    static GridListViewPager onlyShareTapped(Activity home) throws Exception {
        GridListViewPager shared = (GridListViewPager) CloudFilesTest.fromDrawer(home, R.string.hg);
        ((android.support.v4.view.ViewPager) shared.findViewById(R.id.fN)).setCurrentItem(1);
        CloudFilesTest.settle();
        Fragment byMe = shared.pagerAdapter.getCurrentFragment();
        RecyclerView rows = CloudListsTest.pageList(shared);
        assertEquals(1, rows.getAdapter().getItemCount());
        shadowOf(home.getApplication()).clearNextStartedActivities();
        ((CursorDataViewFragment<?>) byMe).onItemClick(rows, CloudListsTest.cellAt(rows, 0), 0, 0);
        return shared;
    }

    /** The viewer shows beach.jpg: the file it read from the share's link, drawn. */
    private static void showsBeach(GalleryViewActivity viewer) throws Exception {
        assertEquals("beach.jpg", viewer.getIntent().getStringExtra("name"));
        ImageView image = viewer.findViewById(R.id.dB);
        Object[] loading = ReflectionHelpers.getField(viewer, "processingData");
        CloudMusicTest.waitFor(() -> image.getDrawable() != null && ReflectionHelpers.getField(loading[0], "localPath") != null);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        File read = new File((String) ReflectionHelpers.getField(loading[0], "localPath"));
        assertEquals("beach.jpg bytes", new String(Files.readAllBytes(read.toPath()), StandardCharsets.UTF_8));
    }

    /** The drawer's Photos & Videos, the one month's grid opened, once it lists its photos. */
    static GridActivity monthOf(Activity home, int photos) throws Exception {
        Activity gallery = CloudFilesTest.fromDrawer(home, R.string.hb);
        RecyclerView months = CloudFilesTest.rowsOf(gallery);
        GridActivity grid = Robolectric.buildActivity(GridActivity.class,
                CloudFilesTest.monthOpened(gallery, months, months.getChildAt(1))).setup().get();
        RecyclerView list = grid.findViewById(R.id.gW);
        CloudMusicTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == photos);
        return grid;
    }

    /** The grid's photo opened in the viewer, and its Share link: the user's first share. */
    static void sharedFromViewer(GridActivity grid, int position) throws Exception {
        RecyclerView list = grid.findViewById(R.id.gW);
        CloudFilesTest.dataOf(grid).onItemClick(list, CloudListsTest.cellAt(list, position), position, 0);
        GalleryViewActivity viewer = opened(grid, GalleryViewActivity.class);
        shadowOf(viewer).clickMenuItem(R.id.bw);
        linkAllowed(true);
    }

    /** After a Share link: the copyright warning's OK (the user's first share only), the location warning's Allow. */
    static void linkAllowed(boolean first) throws Exception {
        CloudFilesTest.settle();
        if (first) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CloudFilesTest.settle();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.kW).performClick();
        CloudFilesTest.settle();
    }

    @Test
    public void aOnePhotoShareTappedInSharedByMeOpensThePhoto() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg");
            sharedFromViewer(monthOf(home, 1), 0);
            String shares = CloudMusicTest.call(session, "GET", session.cloud.baseUrl() + "/cs/shares?direction=outbound", null, null);
            assertTrue(shares, shares.contains("count=\"1\"") && shares.contains("<name>beach.jpg</name>"));

            // the drawer's Shared, its Shared by Me tab: the share's row tapped opens the viewer on the photo
            showsBeach(opened(onlyShareTapped(home), GalleryViewActivity.class));
        }
    }
}
