/*
 * Checks both halves of the SDK's play job under Robolectric. A StoryPlayer built with hostKey()
 * must throw RealTimesException from playStory and start no activity. Separately, the package
 * manager must resolve the SDK's play deep link to Home alone. story() writes two small JPEGs into
 * a temporary folder and wraps them as the story to play, and PlayerInvocationManager.reset runs
 * after each test.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.ui.application.Home;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's play job: a host app hands a story to StoryPlayer, which starts the player's Home.
 * The licence check stays in force: the host's key is refused, so playStory starts nothing.
 * Behind the check, the launch StoryPlayer builds for an accepted key (realtimes://play/from_sdk)
 * is Home's by the manifest; Home's handling of it is StoryPresentationTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryPlayerHomeTest {

    /**
     * JUnit deletes this folder after each test, so photo files written by story() do not carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        PlayerInvocationManager.reset();
    }

    /** a host key: a 128-byte signature followed by its payload, as the SDK's caller holds one */
    private static String hostKey() {
        // The blob is 128 signature bytes, each set to 7, followed by the payload text, so the
        // payload starts at byte 128.
        byte[] signature = new byte[128];
        Arrays.fill(signature, (byte) 7);
        byte[] payload = "{id:host-app,v:1,e:123199}".getBytes();
        byte[] certificate = new byte[signature.length + payload.length];
        System.arraycopy(signature, 0, certificate, 0, signature.length);
        System.arraycopy(payload, 0, certificate, signature.length, payload.length);
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the key string.
        return Base64.encodeToString(certificate, Base64.NO_WRAP);
    }

    private Story story() throws Exception {
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (int i = 0; i < 2; i++) {
            File file = tmp.newFile("p" + i + ".jpg");
            // A 32x24 bitmap compressed as JPEG at quality 90 gives each item a real image file
            // behind its URI.
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            MediaItem item = new MediaItem(MediaType.PHOTO, "photo" + i);
            item.setAssetUri(Uri.fromFile(file));
            // The dates are one minute apart: photo0 at 1715000000000 ms and photo1 at
            // 1715000060000 ms.
            item.setCreationDate(new java.util.Date(1715000000000L + i * 60000L));
            items.add(item);
        }
        return new Story(StoryType.AD_HOC, items, "Saturday");
    }

    @Test
    public void theHostsKeyIsRefusedAndNothingIsStarted() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StoryPlayer player = new StoryPlayer(host, hostKey(), new StoryPlayer.PlaybackCompletionHandler() {
            @Override
            public void onPlaybackCompleted(Story story, boolean modified, StoryPlayerResponse response, Exception error) {
                fail("no playback may complete");
            }
        });

        Map<String, Object> options = new HashMap<String, Object>();
        try {
            // The exception must come from playStory itself, and its message must mention the API
            // key.
            player.playStory(story(), options, 7);
            fail("a refused key must not play");
        } catch (RealTimesException expected) {
            assertTrue(expected.getMessage().contains("API key"));
        }
        // A null next started activity shows that the refusal came before any Intent was sent.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void theManifestHandsTheSdkLaunchToHome() {
        Intent launch = new Intent(Intent.ACTION_PICK, Uri.parse("realtimes://play/from_sdk"));
        // setPackage limits resolution to this app's own activities, so a single match means Home
        // is the only activity here claiming the URI.
        launch.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        assertEquals(1, targets.size());
        assertEquals(Home.class.getName(), targets.get(0).activityInfo.name);

        // another deep link of the player's scheme is not Home's
        Intent other = new Intent(Intent.ACTION_PICK, Uri.parse("realtimes://open/default"));
        other.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The same scheme with a different host and path resolves to nothing, so matching depends
        // on more than the scheme.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(other, 0).isEmpty());
    }
}
