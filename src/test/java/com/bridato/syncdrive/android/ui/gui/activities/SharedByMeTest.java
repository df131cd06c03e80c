package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import start.CloudSignIn;
import start.Host;

/**
 * Shares made through the screens by a user signed in from the launcher, the carrier's resourceFlagD on (the
 * selection's Share link): in the drawer's Shared, Shared by Me, a tap on a row's picture or its menu opens the
 * share's options, whose Delete link removes it; a share of three photos opens with their own thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SharedByMeTest {

    /** Signed in with resourceFlagD on (the debug properties file's setting), three photos synced: the home screen. */
    private static Activity threePhotos(CloudSignIn session) throws Exception {
        File settings = new File(Environment.getExternalStorageDirectory(), "syncdrive.debug.properties");
        try (Writer writer = new FileWriter(settings, true)) {
            writer.write("resourceFlagD=true\n");
        }
        Activity home = session.signIn();
        CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg", "dunes.jpg", "attic.jpg");
        return home;
    }

    /** The grid's three photos held down and tapped into the selection, then its Share link ({@code first}: the user's first share). */
    private static void threeShared(GridActivity grid, boolean first) throws Exception {
        RecyclerView list = grid.findViewById(R.id.gW);
        DataViewFragment data = CloudFilesTest.dataOf(grid);
        data.onItemLongClick(list, CloudListsTest.cellAt(list, 0), 0, 0);
        data.onItemClick(list, CloudListsTest.cellAt(list, 1), 1, 1);
        data.onItemClick(list, CloudListsTest.cellAt(list, 2), 2, 2);
        ActionMode mode = ReflectionHelpers.getField(data, "actionMode");
        MenuItem link = mode.getMenu().findItem(R.id.bw);
        assertTrue(link.isVisible());
        ((ActionMode.Callback) ReflectionHelpers.getField(data, "modeCallback")).onActionItemClicked(mode, link);
        OneFileShareTest.linkAllowed(first);
    }

    /** The drawer's Shared, its Shared by Me tab's rows. */
    private static RecyclerView sharedByMe(Activity home) throws Exception {
        GridListViewPager shared = (GridListViewPager) CloudFilesTest.fromDrawer(home, R.string.hg);
        ((ViewPager) shared.findViewById(R.id.fN)).setCurrentItem(1);
        CloudFilesTest.settle();
        return CloudListsTest.pageList(shared);
    }

    /** A finger's tap on the middle of the view, on the row it is in. */
    private static void tapped(View row, View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        for (View v = view; v != row; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The row of the share whose footer says {@code words} (none for a single photo). */
    private static View rowOf(RecyclerView rows, String words) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = CloudListsTest.cellAt(rows, i);
            String footer = row.findViewById(R.id.hY).isShown() ? CloudFilesTest.shown(row.findViewById(R.id.hY)) : "";
            if (footer.equals(words)) {
                return row;
            }
        }
        throw new AssertionError("no share row " + words);
    }

    /** The options the tap opened: Delete link and the warning's accept; the cloud then holds {@code left} shares. */
    private static void deleted(CloudSignIn session, RecyclerView rows, int left) throws Exception {
        CloudFilesTest.settle();
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        ((ListView) options.findViewById(R.id.eK)).performItemClick(null, 1, 1);
        options.findViewById(R.id.co).performClick();
        CloudFilesTest.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.cp).performClick();
        String shares = "";
        for (int i = 0; i < 10 && !shares.contains("count=\"" + left + "\""); i++) {
            CloudFilesTest.settle();
            shares = CloudMusicTest.call(session, "GET", session.cloud.baseUrl() + "/cs/shares?direction=outbound", null, null);
        }
        assertTrue(shares, shares.contains("count=\"" + left + "\""));
        CloudMusicTest.waitFor(() -> rows.getAdapter().getItemCount() == left);
        assertEquals(left, rows.getAdapter().getItemCount());
        CloudListsTest.laidOut(rows);
        CloudFilesTest.settle();
    }

    @Test
    public void aSharesRowPictureOrMenuOpensItsOptionsWhoseDeleteRemovesIt() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = threePhotos(session);
            GridActivity grid = OneFileShareTest.monthOf(home, 3);
            // a one-photo share from the viewer's Share link, a three-photo share from the selection
            OneFileShareTest.sharedFromViewer(grid, 0);
            threeShared(grid, false);
            RecyclerView rows = sharedByMe(home);
            assertEquals(2, rows.getAdapter().getItemCount());

            // the one-photo share's picture tapped, then the three-photo share's menu: each opens the options
            ImageView picture = rowOf(rows, "").findViewById(R.id.ii);
            assertTrue(picture.isShown() && picture.getWidth() > 0 && picture.getHeight() > 0);
            tapped(rowOf(rows, ""), picture);
            deleted(session, rows, 1);
            View menu = rowOf(rows, "|3 photos|").findViewById(R.id.ih);
            assertTrue(menu.isShown() && menu.getWidth() > 0 && menu.getHeight() > 0);
            tapped(rowOf(rows, "|3 photos|"), menu);
            deleted(session, rows, 0);
        }
    }

    @Test
    public void aShareOfThreePhotosOpensWithTheirOwnThumbnails() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = threePhotos(session);
            threeShared(OneFileShareTest.monthOf(home, 3), true);
            RecyclerView rows = sharedByMe(home);
            GridListViewPager shared = (GridListViewPager) rows.getContext();
            ((CursorDataViewFragment<?>) shared.pagerAdapter.getCurrentFragment()).onItemClick(rows, CloudListsTest.cellAt(rows, 0), 0, 0);
            ShareActivity share = OneFileShareTest.opened(shared, ShareActivity.class);
            RecyclerView files = share.findViewById(R.id.gW);
            CloudMusicTest.waitFor(() -> files.getAdapter() != null && files.getAdapter().getItemCount() == 3);
            CloudFilesTest.settle();
            // each file's thumbnail drawn, not the photo placeholder
            Bitmap placeholder = ((BitmapDrawable) share.getResources().getDrawable(R.drawable.dq)).getBitmap();
            for (int i = 0; i < 3; i++) {
                ImageView thumbnail = CloudListsTest.cellAt(files, i).findViewById(R.id.dY);
                assertFalse(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().sameAs(placeholder));
            }
        }
    }
}
