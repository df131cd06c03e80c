/*
 * Runs Curator.curateItems over photos and videos written to Robolectric's shared storage, then
 * checks the listener's call sequence and the curation info left on each MediaItem. photo() saves
 * solid-colour bitmaps, and TestMp4.write makes videos with one key frame per second whose sizes
 * mark the busy parts. Listener turns each callback into a string, so one assertion can compare a
 * whole run. The cases are a mixed list, a video with no file, a 64-bit media header and an empty
 * list.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CuratorTest {

    /** Records the listener calls in order. */
    static class Listener implements Curator.OnCurationListener {
        /**
         * Progress is stored through String.valueOf, so 0 appears as "0.0" and a quarter as
         * "0.25".
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onCurationStarted(Curator curator) {
            calls.add("started");
        }

        @Override
        public void onCurationProgress(Curator curator, double curationPercentage) {
            calls.add(String.valueOf(curationPercentage));
        }

        @Override
        public void onCurationCompleted(Curator curator) {
            calls.add("completed");
        }
    }

    /** a folder of the shared storage, made when missing */
    private static File storageFolder(String name) {
        // mkdirs returns false when the folder already exists, and the isDirectory check lets
        // later tests reuse it.
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        assertTrue(folder.mkdirs() || folder.isDirectory());
        return folder;
    }

    private static MediaItem photo(File dir, String name, int color) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG for names ending in .png, JPEG otherwise; the quality of 90 affects only JPEG.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaItem item = new MediaItem(MediaType.PHOTO, name);
        item.setAssetUri(Uri.fromFile(file));
        item.setCreationDate(new Date(1700000000000L));
        return item;
    }

    @Test
    public void scoresPhotosAndTheScenesOfAVideo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File camera = storageFolder("DCIM");
        File downloads = storageFolder("Download");

        MediaItem cameraPhoto = photo(camera, "IMG_0001.jpg", Color.RED);
        MediaItem downloadedPhoto = photo(downloads, "IMG_0002.jpg", Color.GRAY);
        MediaItem screenshot = photo(camera, "Screenshot_0003.png", Color.WHITE);

        // 30 one-second key frames, large ones (busy shots) at 6-8 s and 18-20 s
        int[] sizes = new int[30];
        // Every key frame gets size 1000 except the six raised just below.
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = 1000;
        }
        sizes[6] = 9000; sizes[7] = 8000; sizes[8] = 7000;
        sizes[18] = 6000; sizes[19] = 5500; sizes[20] = 5000;
        File mp4 = new File(camera, "VID_0004.mp4");
        Date created = new Date(1700000100000L);
        // Thirty entries at one per second make 30 s, matching the 30000 ms duration set below.
        TestMp4.write(mp4, sizes, created);
        MediaItem video = new MediaItem(MediaType.VIDEO, "VID_0004.mp4");
        video.setAssetUri(Uri.fromFile(mp4));
        video.setCreationDate(created);
        video.setDuration(30000);

        List<MediaItem> items = new ArrayList<MediaItem>();
        Collections.addAll(items, cameraPhoto, downloadedPhoto, screenshot, video);
        Listener listener = new Listener();
        new Curator(context).curateItems(items, null, listener);

        // One progress call comes before each of the four items: 0/4, 1/4, 2/4, 3/4.
        assertEquals("[started, 0.0, 0.25, 0.5, 0.75, completed]", listener.calls.toString());
        for (MediaItem item : items) {
            assertTrue(item.getIdentifier(), item.isAnalysed());
        }
        // only a photo of the camera folder that is no screenshot counts as personal
        assertFalse(cameraPhoto.getCurationInfo().isNonPersonal());
        assertTrue(downloadedPhoto.getCurationInfo().isNonPersonal());
        assertTrue(screenshot.getCurationInfo().isNonPersonal());

        VideoSegmentScore[] scenes = video.getCurationInfo().getSceneScores();
        // The run at 6 s opens with 9000, larger than the 6000 that opens the run at 18 s, so it
        // is expected to rank first.
        assertEquals(2, scenes.length);
        // best scene first: the one starting at the largest key frame
        assertEquals(6000, scenes[0].getStartTime());
        assertEquals(18000, scenes[1].getStartTime());
        assertEquals(5000, scenes[0].getDuration());
        assertTrue(scenes[0].getScore() > scenes[1].getScore());
        assertEquals(scenes[0].getScore(), video.getCurationInfo().getScore(), 0.0001);
    }

    @Test
    public void aVideoWithoutAFileIsSkippedAndTheRestIsCurated() throws Exception {
        File camera = storageFolder("DCIM");
        // No asset URI is set, so this item points at no file.
        MediaItem video = new MediaItem(MediaType.VIDEO, "VID_0005.mp4");
        video.setCreationDate(new Date(1700000200000L));
        MediaItem photo = photo(camera, "IMG_0006.jpg", Color.RED);

        List<MediaItem> items = new ArrayList<MediaItem>();
        Collections.addAll(items, video, photo);
        Listener listener = new Listener();
        new Curator(RuntimeEnvironment.getApplication()).curateItems(items, null, listener);

        // Progress still counts the skipped video, giving 0/2 and then 1/2.
        assertEquals("[started, 0.0, 0.5, completed]", listener.calls.toString());
        assertFalse(video.isAnalysed());
        assertTrue(photo.isAnalysed());
    }

    @Test
    public void aVideoWhoseHeaderHoldsLongTimesIsCutIntoItsScene() throws Exception {
        File camera = storageFolder("DCIM");
        // 20 one-second key frames, large ones at 6-8 s; the media header in its 64-bit version
        int[] sizes = new int[20];
        Arrays.fill(sizes, 1000);
        sizes[6] = 9000; sizes[7] = 8000; sizes[8] = 7000;
        File mp4 = new File(camera, "VID_0007.mp4");
        Date created = new Date(1700000300000L);
        TestMp4.write(mp4, sizes, created, 1);
        MediaItem video = new MediaItem(MediaType.VIDEO, "VID_0007.mp4");
        video.setAssetUri(Uri.fromFile(mp4));
        video.setCreationDate(created);
        video.setDuration(20000);

        // The listener is null here, and curateItems is expected to accept that.
        new Curator(RuntimeEnvironment.getApplication()).curateItems(Collections.singletonList(video), null, null);

        VideoSegmentScore[] scenes = video.getCurationInfo().getSceneScores();
        assertEquals(1, scenes.length);
        assertEquals(6000, scenes[0].getStartTime());
    }

    @Test
    public void anEmptyListIsOnlyStartedAndCompleted() {
        Listener listener = new Listener();
        new Curator(RuntimeEnvironment.getApplication()).curateItems(new ArrayList<MediaItem>(), null, listener);
        // With no items, nothing comes between started and completed.
        assertEquals("[started, completed]", listener.calls.toString());
    }
}
