/*
 * Drives the player activity under Robolectric with a launch intent carrying a two-photo story,
 * then checks what the shared view state shows. Each test writes real JPEG files into its own
 * temporary folder, builds the launch, and starts Home through start(), which advances the main
 * looper so delayed UI steps run before the assertions. Storage permissions are granted per test,
 * and leaving them out makes the activity finish with a cancelled result. tearDown undoes
 * presentation and invocation state, which is read through static calls and would otherwise carry
 * into the next test.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.activity.gallery.RealTimesSurfaceView;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's side of the SDK's play job, behind the licence check (StoryPlayerHomeTest): Home,
 * started with the launch StoryPlayer builds for an accepted key, opens the gallery on the story's
 * player page, whose share button turns a signed-out user down; without the storage permission it
 * reports the refusal to the caller and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryPlayerPageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start(); stays null if a test fails before starting, which tearDown checks.
     */
    private ActivityController<Home> home;

    @After
    public void tearDown() {
        // The presentation is ended first and the looper drained so anything it posts runs before
        // the activity goes; without this the next test could find this gallery still active.
        GalleryViewController.endPresentation();
        shadowOf(Looper.getMainLooper()).idle();
        if (home != null) {
            home.pause().stop().destroy();
        }
        PlayerInvocationManager.reset();
    }

    /** two photos of the device, as a caller's story */
    static Story story(TemporaryFolder tmp) throws Exception {
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (int i = 0; i < 2; i++) {
            File file = tmp.newFile("p" + i + ".jpg");
            // A 32 by 24 bitmap compressed as JPEG at quality 90 gives a real, decodable file for
            // the player to load.
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            MediaItem item = new MediaItem(MediaType.PHOTO, "photo" + i);
            item.setAssetUri(Uri.fromFile(file));
            // Creation times start at a fixed epoch-millisecond value and step by 60000 ms, so the
            // second photo is one minute after the first.
            item.setCreationDate(new java.util.Date(1715000000000L + i * 60000L));
            items.add(item);
        }
        // theStoryOpensOnItsPlayerPage expects this title back as the group title.
        return new Story(StoryType.AD_HOC, items, "Saturday");
    }

    /** the launch StoryPlayer.playStory builds once the key is accepted */
    static Intent launch(Story story) {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Home.class);
        launch.setAction(Intent.ACTION_PICK);
        launch.setData(Uri.parse("realtimes://play/from_sdk"));
        // A null story leaves the Story extra out, so a launch without a story can still be built.
        if (story != null) {
            launch.putExtra("Story", story.toProxy());
        }
        launch.putExtra("API_KEY", "accepted-by-the-sdk");
        launch.putExtra("SDK_VERSION", VersionInfo.SDK_VERSION);
        launch.putExtra("SDK_STANDALONE", true);
        launch.putExtra("optionsBundle", new Bundle());
        return launch;
    }

    private void start(Intent launch) {
        // the player checks the free space of the data partition before it opens anything
        android.os.Environment.getDataDirectory().mkdirs();
        // setup() runs create, start and resume, so the gallery begins presenting inside this
        // call.
        home = Robolectric.buildActivity(Home.class, launch).setup();
        // the gallery shows its modal 50 ms after the presentation starts
        for (int i = 0; i < 10; i++) {
            // Ten steps of 100 ms move the main looper's clock one second, far past the 50 ms
            // delay, running each task that comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void theStoryOpensOnItsPlayerPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Story story = story(tmp);
        start(launch(story));

        assertFalse(home.get().isFinishing());
        assertTrue(GalleryViewController.isPresentationActive());
        ViewController top = ViewController.getActiveDialog();
        assertTrue(top instanceof GalleryViewController);

        // the player page: the story's surface inside the gallery's pager
        assertTrue(top.getView().findViewById(R.id.pager).findViewById(R.id.player_surface) instanceof RealTimesSurfaceView);
        // The presentation holds one entity, the story as a group, whose two items are the photos
        // from story().
        MediaPresentationInfo shown = ((GalleryViewController) top).pageControllerGetPresentationInfo();
        assertEquals(1, shown.getMediaEntities().size());
        RealTimesGroup group = (RealTimesGroup) shown.getInitalItem();
        assertEquals(2, group.getItems().size());
        assertEquals("Saturday", group.getTitle());
    }

    @Test
    public void sharingTheStorySignedOutIsTurnedDown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        start(launch(story(tmp)));
        ViewController gallery = ViewController.getActiveDialog();
        assertTrue(gallery instanceof GalleryViewController);

        // the page's "share it" button, with no cloud user signed in
        gallery.getView().findViewById(R.id.pager).findViewById(R.id.share_it_button).performClick();
        // Runs the click's posted work so the alert becomes the active dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ViewController alert = ViewController.getActiveDialog();
        assertTrue(alert instanceof AlertDialogController);
        TextView message = (TextView) alert.getView().findViewById(R.id.message);
        assertEquals(home.get().getString(R.string.sharing_disabled_not_signed_in), message.getText().toString());
        // The alert sits over the gallery while the presentation behind it stays active.
        assertTrue(GalleryViewController.isPresentationActive());
    }

    @Test
    public void withoutStorageThePlayIsRefusedToTheCaller() throws Exception {
        start(launch(story(tmp)));

        Activity activity = home.get();
        // With no permission granted the activity finishes at once with RESULT_CANCELED;
        // getIntExtra's default of 0 would show if the resultCode extra were missing.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result);
        assertEquals(9, result.getIntExtra("resultCode", 0));
    }
}
