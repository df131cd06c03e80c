package com.altarel.realtimes;
import com.altarel.IMP.activity.gallery.GalleryViewController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.Home;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchPresentationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<HomeSpy> home;
    public static class HomeSpy extends Home { @Override public void onCreate(Bundle b) { setTheme(com.altarel.RealTimesSDK.R.style.Theme_RPC_Dark_NoActionBar); super.onCreate(b); } @Override public void finish() { new Throwable("FINISH").printStackTrace(System.out); super.finish(); } }

    @After
    public void tearDown() {
        if (home != null) {
            home.pause().stop().destroy();
        }
        PlayerInvocationManager.reset();
    }

    private Story story() throws Exception {
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (int i = 0; i < 2; i++) {
            File file = tmp.newFile("p" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            MediaItem item = new MediaItem(MediaType.PHOTO, "photo" + i);
            item.setAssetUri(Uri.fromFile(file));
            item.setCreationDate(new java.util.Date(1715000000000L + i * 60000L));
            items.add(item);
        }
        return new Story(StoryType.AD_HOC, items, "Saturday");
    }

    @Test
    public void homeShowsTheStory() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Home.class);
        launch.setAction(Intent.ACTION_PICK);
        launch.setData(Uri.parse("realtimes://play/from_sdk"));
        launch.putExtra("Story", story().toProxy());
        launch.putExtra("API_KEY", "accepted-by-the-sdk");
        launch.putExtra("SDK_VERSION", com.altarel.realtimes.VersionInfo.SDK_VERSION);
        launch.putExtra("SDK_STANDALONE", true);
        launch.putExtra("optionsBundle", new Bundle());

        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new FileOutputStream("/tmp/scratch-log.txt"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        android.os.Environment.getDataDirectory().mkdirs();
        launch.setClass(RuntimeEnvironment.getApplication(), HomeSpy.class);
        home = Robolectric.buildActivity(HomeSpy.class, launch).setup();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("FINISHING " + home.get().isFinishing() + " presentation " + GalleryViewController.isPresentationActive());
        System.out.println("RESULT " + shadowOf(home.get()).getResultCode());
        System.out.println("DIALOGS " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        com.altarel.IMP.ui.viewcontroller.ViewController top = com.altarel.IMP.ui.viewcontroller.ViewController.getActiveDialog(); System.out.println("TOP " + top + " view=" + (top != null ? top.getView() : null));
        System.out.println("FRAGS " + home.get().getSupportFragmentManager().getFragments());
        for (android.support.v4.app.Fragment f : home.get().getSupportFragmentManager().getFragments()) { System.out.println("FRAG " + f + " view=" + f.getView() + " dlg=" + ((f instanceof android.support.v4.app.DialogFragment) ? ((android.support.v4.app.DialogFragment) f).getDialog() : null)); }
    }
}
