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
 * opens on the cloud's pictures, and what the user picks there goes back to the asking app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GetContentTest {

    @Test
    public void anotherAppGetsThePicturePicked() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Intent ask = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            ResolveInfo found = home.getPackageManager().resolveActivity(ask.setPackage(home.getPackageName()), 0);
            assertEquals(GetContentActivity.class.getName(), found.activityInfo.name);

            GetContentActivity picker = Robolectric.buildActivity(GetContentActivity.class,
                    ask.setClassName(home, found.activityInfo.name)).setup().get();
            ShadowActivity.IntentForResult grid = null;
            for (int i = 0; i < 400 && grid == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                grid = shadowOf(picker).getNextStartedActivityForResult();
                Thread.sleep(25);
            }
            assertNotNull(grid);
            assertEquals(GridListViewPager.class.getName(), grid.intent.getComponent().getClassName());
            assertEquals("PICTURE", grid.intent.getStringExtra("adapter_type"));
            assertTrue(grid.intent.getBooleanExtra("is_picker_for_get_content", false));

            Intent picked = new Intent().setData(Uri.parse("content://picked/1"));
            shadowOf(picker).receiveResult(grid.intent, Activity.RESULT_OK, picked);
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            assertEquals(Uri.parse("content://picked/1"), shadowOf(picker).getResultIntent().getData());
        }
    }
}
