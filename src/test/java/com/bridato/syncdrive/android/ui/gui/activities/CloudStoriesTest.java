package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragmentTest;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;
import com.bridato.syncdrive.android.ui.gui.fragments.NavigationDrawerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;

/**
 * Six photos of one day put in the cloud by another device, with the image quality its analysis
 * gives: the vault sync after the home screen starts the story generation, which writes a story;
 * tapped, the story opens with its scenes and saved stories.
 * Photos of this week one and two years ago: the vault sync starts the flashback generation, which
 * writes a flashback for each year.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudStoriesTest {

    @Test
    public void syncedPhotosMakeAStory() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            // the carrier's "smartAlbums" switch, a setting in the debug properties read at the start
            Activity home = signIn(session, "smartAlbums=true");
            String[] dates = new String[6];
            for (int i = 0; i < 6; i++) {
                dates[i] = "2026-06-01 1" + i + ":00:00";
            }
            syncPhotos(session, dates);

            // the sync's end started the story generation, which the host runs
            StoryStore stories = AppGraph.get(StoryStore.class);
            CloudMusicTest.waitSynced(home.getApplication(), () -> {
                try {
                    return !stories.getStoryIds().isEmpty();
                } catch (Exception notYet) {
                    return false;
                }
            });
            assertEquals(1, AppGraph.get(StoryStore.class).getStoryIds().size());

            // the drawer's Photos & Videos, its Stories tab: the row of the story
            shadowOf(home).clickMenuItem(android.R.id.home);
            DrawerLogOutTest.settle(5);
            NavigationDrawerFragment drawer = DataViewFragmentTest.fragmentIn((FragmentActivity) home,
                    NavigationDrawerFragment.class);
            DrawerLogOutTest.tap(ReflectionHelpers.getField(drawer, "recyclerView"), R.string.hb, home.getString(R.string.hb));
            DrawerLogOutTest.settle(2);
            Intent opened = shadowOf(home).getNextStartedActivity();
            while (opened.getComponent() == null
                    || !GridListViewPager.class.getName().equals(opened.getComponent().getClassName())) {
                opened = shadowOf(home).getNextStartedActivity();
            }
            GridListViewPager photos = Robolectric.buildActivity(GridListViewPager.class, opened).setup().get();
            TabLayout tabs = photos.findViewById(R.id.ee);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if ("Stories".contentEquals(((TextView) tabs.getTabAt(i).getCustomView()
                        .findViewById(android.R.id.title)).getText())) {
                    tabs.getTabAt(i).select();
                }
            }
            // the story of the day, under its date
            View row = null;
            for (int i = 0; i < 100 && row == null; i++) {
                DrawerLogOutTest.settle(1);
                row = find(photos.getWindow().getDecorView(), "June 1, 2026");
            }
            assertNotNull(row);

            // tapped: the story opens with its scenes and its saved stories (none yet)
            while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
                row = (View) row.getParent();
            }
            float x = row.getLeft() + row.getWidth() / 2f;
            float y = row.getTop() + row.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            DrawerLogOutTest.settle(2);
            Intent story = shadowOf(photos).getNextStartedActivity();
            assertEquals(GridActivity.class.getName(), story.getComponent().getClassName());
            GridActivity screen = Robolectric.buildActivity(GridActivity.class, story).setup().get();
            DrawerLogOutTest.settle(2);
            assertEquals(2, ((ViewPager) screen.findViewById(R.id.fN)).getAdapter().getCount());
            View storyTabs = screen.findViewById(R.id.ee);
            assertNotNull(find(storyTabs, "6 " + screen.getString(R.string.ms)));
            assertNotNull(find(storyTabs, screen.getString(R.string.mq)));
        }
    }

    @Test
    public void syncedPhotosOfThisWeekInPastYearsMakeFlashbacks() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = signIn(session, "flashBack=true");
            // today at noon one and two years ago, and a photo of today, which no flashback takes
            String[] dates = new String[3];
            for (int yearsAgo = 0; yearsAgo < 3; yearsAgo++) {
                Calendar day = Calendar.getInstance(Locale.US);
                day.add(Calendar.YEAR, -yearsAgo);
                day.set(Calendar.HOUR_OF_DAY, 12);
                dates[yearsAgo] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(day.getTime());
            }
            syncPhotos(session, dates);

            // the sync's end started the flashbacks' generation, which the host runs
            FlashBacksStore flashbacks = AppGraph.get(FlashBacksStore.class);
            CloudMusicTest.waitSynced(home.getApplication(), () -> flashbacks.getFlashbacks() != null
                    && flashbacks.getFlashbacks().size() >= 2);
            List<String> titles = new ArrayList<>();
            for (StoryDescriptionItem flashback : flashbacks.getFlashbacks()) {
                titles.add(flashback.getStoryTitle());
            }
            assertEquals(Arrays.asList("One year ago", "Two years ago"), titles);
        }
    }

    /** The shown text view that holds the words, or null. */
    private static View find(View view, String words) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(words)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), words);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user signs in with the setting in the debug properties, read at the start. */
    private static Activity signIn(CloudSignIn session, String setting) throws Exception {
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(),
                "syncdrive.debug.properties"), true)) {
            writer.write(setting + "\n");
        }
        return session.signIn();
    }

    /** Photos taken on the dates put in the cloud by another device, then the vault sync. */
    private static void syncPhotos(CloudSignIn session, String[] dates) throws Exception {
        CloudMusicTest.dv(session, "POST", "repository?name=SyncDrive", null);
        // each picture's signature, as the uploading device's image analysis gives it
        String[] signatures = {"pU3KGCUwux0=", "bRMs3tYjey4=", "2R4_ch_LGXE=", "F0SU1kk8nVw=", "NGC-MSAeaf4=", "2qDu6LmZf1w="};
        StringBuilder files = new StringBuilder("<files xmlns=\"http://dv.bridato.com/ns/1.0\">");
        for (int i = 0; i < dates.length; i++) {
            Matcher token = Pattern.compile("<contentToken>([^<]+)<")
                    .matcher(CloudMusicTest.dv(session, "POST", "content", "photo " + i));
            assertTrue(token.find());
            files.append("<file><name>photo").append(i).append(".jpg</name><parentPath>/Pictures</parentPath>")
                    .append("<contentToken>").append(token.group(1)).append("</contentToken>")
                    .append("<clientAttribute name=\"Real-Network-Image-Quality\">{\"nds\":\"").append(signatures[i])
                    .append("\",\"iqs\":0.").append(5 + i)
                    .append(",\"fds\":0,\"ss\":0.7,\"ver\":\"1\",\"npf\":false}</clientAttribute>")
                    .append("<clientAttribute name=\"Mime-Type\">image/jpeg</clientAttribute>")
                    .append("<clientAttribute name=\"Timeline-Date\">").append(dates[i]).append("</clientAttribute></file>");
        }
        CloudMusicTest.dv(session, "POST", "repository/SyncDrive/file", files.append("</files>").toString());
        CloudMusicTest.cameBack(session.app(), listed -> listed.size() == dates.length);
    }
}
