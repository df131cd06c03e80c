/*
 * Feeds StoryBuilder lists of MediaItems through a CollectionMediaItemProvider and collects what
 * it hands a Consumer: the number of start and completion calls, and the stories in creation
 * order. Each test sets the provider and consumer, and sometimes the minimum size, before calling
 * createStories. One test uses real JPEGs from two separate days plus a lone photo. Another uses
 * located items with preset curation scores to check a trip's hero selection, and the last uses an
 * empty list.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Collects what the builder hands its consumer. */
    static class Consumer implements StoryConsumer {
        /**
         * Calls are counted rather than flagged, so a repeated start or completion would show up
         * as 2.
         */
        int started;
        int completed;
        final List<Story> stories = new ArrayList<Story>();

        @Override
        public void onStoryCreationStarted(StoryBuilder builder) {
            started++;
        }

        @Override
        public void onStoryCreated(StoryBuilder builder, Story story) {
            stories.add(story);
        }

        @Override
        public void onStoryCreationCompleted(StoryBuilder builder) {
            completed++;
        }
    }

    /**
     * A 64 × 48 solid-colour JPEG in the temporary folder, dated by the given Calendar.
     */
    private MediaItem photo(String name, int color, Calendar when) throws Exception {
        File file = tmp.newFile(name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaItem item = new MediaItem(MediaType.PHOTO, name);
        item.setAssetUri(Uri.fromFile(file));
        item.setCreationDate(when.getTime());
        return item;
    }

    private Calendar at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() removes the current time's minutes, seconds and milliseconds, so equal arguments
        // give equal dates in the default time zone.
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, 0);
        return c;
    }

    @Test
    public void groupsPhotosOfTwoOutingsIntoTwoStories() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<MediaItem> items = new ArrayList<MediaItem>();
        // four photos on the 3rd of May, four on the 10th, and a lone one on the 20th
        for (int i = 0; i < 4; i++) {
            // Adding i to the packed RED value raises its lowest byte by i, so the four pictures
            // differ slightly; they are taken at 10 to 13 o'clock.
            items.add(photo("a" + i, Color.RED + i, at(3, 10 + i)));
        }
        for (int i = 0; i < 4; i++) {
            items.add(photo("b" + i, Color.BLUE + i, at(10, 9 + i)));
        }
        // A single photo is below the minimum of three, so the 20th is expected to yield no story.
        items.add(photo("c0", Color.GREEN, at(20, 12)));

        StoryBuilder builder = new StoryBuilder(context);
        builder.setMinMediaItemsPerStory(3);
        builder.setMediaItemProvider(new CollectionMediaItemProvider(items));
        Consumer consumer = new Consumer();
        builder.setStoryConsumer(consumer);
        builder.createStories();

        assertEquals(1, consumer.started);
        assertEquals(1, consumer.completed);
        assertEquals(2, consumer.stories.size());
        Story first = consumer.stories.get(0);
        Story second = consumer.stories.get(1);
        assertEquals(4, first.getMediaItems().size());
        assertEquals(items.get(0), first.getMediaItems().get(0));
        assertEquals(4, second.getMediaItems().size());
        assertEquals(items.get(4), second.getMediaItems().get(0));
        assertEquals(at(3, 10).getTime(), first.getStartDate());
        // The second outing's last photo is at 9 + 3 = 12 o'clock.
        assertEquals(at(10, 12).getTime(), second.getEndDate());
        assertTrue(first.getIdentifier(), first.getIdentifier().startsWith("rltms://event/"));
        assertTrue(first.getTitle() != null && !first.getTitle().isEmpty());
    }

    private MediaItem placed(String id, Calendar when, double lon, double lat, float score) {
        MediaItem item = new MediaItem(MediaType.PHOTO, id);
        item.setAssetUri(Uri.parse("file:///sdcard/DCIM/Camera/" + id + ".jpg"));
        item.setCreationDate(when.getTime());
        item.setLocation(new Location(lon, lat));
        // an all-zero perceptual hash matches none, so no two photos count as duplicates
        item.setCurationInfo(new CurationInfo(new Signature(new byte[8]), score, 0f, 0f, "1c", false));
        return item;
    }

    @Test
    public void aTripAwayFromHomeKeepsItsFiftyBestPhotosAsHeroes() {
        List<MediaItem> items = new ArrayList<MediaItem>();
        List<String> lowest = new ArrayList<String>();
        // 60 photos over three days at one place, then 70 over a week where most photos are taken (home)
        for (int n = 0; n < 60; n++) {
            // 101 is prime and 7919 is not a multiple of it, so n + 1 from 1 to 60 gives 60
            // different residues between 1 and 100; for n = 0, 7919 mod 101 = 41, a score of 0.41.
            float score = ((n + 1) * 7919 % 101) / 100f;
            // This spans days 1 to 3 with twenty photos a day, two on each hour from 2 to 11; for
            // example, n = 25 falls on day 2 at 2 + 5 / 2 = 4 o'clock.
            items.add(placed("trip" + n, at(1 + n / 20, 2 + (n % 20) / 2), 0.0, 0.0, score));
            // Scores of 0.15 or less are the ones expected to be left out of the heroes.
            if (score <= 0.15f) {
                lowest.add("trip" + n);
            }
        }
        for (int n = 0; n < 70; n++) {
            // This spans seven days, 10 to 16, with ten photos a day from 8 to 17 o'clock, all at
            // one other place and with the same score.
            items.add(placed("home" + n, at(10 + n / 10, 8 + n % 10), 10.0, 10.0, 0.5f));
        }

        StoryBuilder builder = new StoryBuilder(RuntimeEnvironment.getApplication());
        builder.setMinMediaItemsPerStory(3);
        builder.setMediaItemProvider(new CollectionMediaItemProvider(items));
        Consumer consumer = new Consumer();
        builder.setStoryConsumer(consumer);
        builder.createStories();

        Story trip = consumer.stories.get(0);
        assertEquals(StoryType.TRIP_EVENT, trip.getStoryType());
        assertEquals(60, trip.getMediaItems().size());
        assertTrue(trip.getIdentifier(), trip.getIdentifier().startsWith("rltms://trip/"));

        List<MediaItem> heroes = trip.getHeroItems();
        // 60 photos minus the 10 lowest leaves 50, so the heroes must be exactly the rest; the
        // loop also checks they come in date order, with ties allowed.
        assertEquals(50, heroes.size());
        assertEquals(10, lowest.size());
        for (int i = 0; i < heroes.size(); i++) {
            assertFalse(heroes.get(i).getIdentifier(), lowest.contains(heroes.get(i).getIdentifier()));
            if (i > 0) {
                assertFalse(heroes.get(i).getCreationDate().before(heroes.get(i - 1).getCreationDate()));
            }
        }
    }

    @Test
    public void anEmptyMediaListMakesNoStory() {
        StoryBuilder builder = new StoryBuilder(RuntimeEnvironment.getApplication());
        builder.setMediaItemProvider(new CollectionMediaItemProvider(new ArrayList<MediaItem>()));
        Consumer consumer = new Consumer();
        builder.setStoryConsumer(consumer);
        builder.createStories();

        assertEquals(1, consumer.started);
        assertEquals(1, consumer.completed);
        assertEquals(0, consumer.stories.size());
    }
}
