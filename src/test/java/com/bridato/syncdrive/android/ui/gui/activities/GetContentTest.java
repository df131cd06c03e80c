/*
 * Tests a GET_CONTENT request for images against a signed-in session on a mobile network with one
 * synced picture. The request is first resolved within the app's own package, and then each screen
 * in the chain is built by hand from the intent the previous one started: GetContentActivity, then
 * GridListViewPager, then GridActivity. Results flow back in the reverse order through
 * receiveResult. The test ends by reading the returned content URI through the app's resolver and
 * checking the picture's content.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;
import com.elsadex.spa.verizonsdk.imagepicker.AddMorePhotosTest;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import start.CloudSignIn;
import start.Host;

/**
 * Another app asks a signed-in user for a picture (GET_CONTENT image/*): the cloud app's picker
 * opens on the cloud's pictures; the picture picked in its month goes back to the asking app as a content URI
 * that app reads the picture through.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GetContentTest {

    @Test
    public void anotherAppGetsThePicturePicked() throws Exception {
        // The try-with-resources closes the session even when an assertion fails.
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg");
            Intent ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            // setPackage limits resolution to this app, so a handler from another package cannot
            // answer the request.
            ResolveInfo found = home.getPackageManager().resolveActivity(ask.setPackage(home.getPackageName()), 0);
            assertEquals(GetContentActivity.class.getName(), found.activityInfo.name);

            GetContentActivity picker = Robolectric.buildActivity(GetContentActivity.class,
                    ask.setClassName(home, found.activityInfo.name)).setup().get();
            ShadowActivity.IntentForResult grid = null;
            // The picker starts the gallery asynchronously. Up to 400 rounds idle the main looper
            // and sleep 25 ms each, about ten seconds of sleep in all. If no request ever appears,
            // grid stays null and assertNotNull fails.
            for (int i = 0; i < 400 && grid == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                grid = shadowOf(picker).getNextStartedActivityForResult();
                Thread.sleep(25);
            }
            assertNotNull(grid);
            assertEquals(GridListViewPager.class.getName(), grid.intent.getComponent().getClassName());
            assertEquals("PICTURE", grid.intent.getStringExtra("adapter_type"));
            assertTrue(grid.intent.getBooleanExtra("is_picker_for_get_content", false));

            // the picker's gallery: the month of the picture ("Unknown date") tapped, then the picture
            GridListViewPager gallery = Robolectric.buildActivity(GridListViewPager.class, grid.intent).setup().get();
            RecyclerView months = CloudFilesTest.rowsOf(gallery);
            View month = months.getChildAt(1);
            AddMorePhotosTest.tap(months, month);
            ShadowActivity.IntentForResult photos = null;
            // Opening the month is also asynchronous. Up to 100 settle steps wait for its request.
            for (int i = 0; i < 100 && photos == null; i++) {
                DrawerLogOutTest.settle(1);
                photos = shadowOf(gallery).getNextStartedActivityForResult();
            }
            GridActivity monthGrid = Robolectric.buildActivity(GridActivity.class, photos.intent).setup().get();
            CloudFilesTest.settle();
            RecyclerView cells = monthGrid.findViewById(R.id.gW);
            // Until the RecyclerView is measured and laid out it has no child views, so
            // getChildAt(0) would return null. A 480 by 800 size gives it room to create its
            // cells.
            cells.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            cells.layout(0, 0, 480, 800);
            AddMorePhotosTest.tap(cells, cells.getChildAt(0));
            // the picture is fetched from the cloud, and each screen hands the result back
            for (int i = 0; i < 300 && !monthGrid.isFinishing(); i++) {
                DrawerLogOutTest.settle(1);
            }
            // The grid's result must reach the gallery before the gallery's result is passed on.
            // In the other order the picker would receive the gallery's result before the gallery
            // had one.
            shadowOf(gallery).receiveResult(photos.intent, shadowOf(monthGrid).getResultCode(), shadowOf(monthGrid).getResultIntent());
            shadowOf(picker).receiveResult(grid.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            // the asking app reads the picture through the content URI it got
            Uri picked = shadowOf(picker).getResultIntent().getData();
            // The picker returns a content URI, not a file path, so the asking app has to read
            // through a provider.
            assertEquals("content", picked.getScheme());
            // read granted by the result's flag, which the provider's manifest entry allows
            assertTrue((shadowOf(picker).getResultIntent().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The provider is found by the URI's authority, and its manifest flag must allow
            // per-URI grants for the read flag to take effect.
            assertTrue(home.getPackageManager().resolveContentProvider(picked.getAuthority(), 0).grantUriPermissions);
            try (InputStream in = home.getContentResolver().openInputStream(picked)) {
                // The bytes read must decode to the synced fixture's text, which shows the URI
                // serves that cloud file.
                assertEquals("beach.jpg bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
