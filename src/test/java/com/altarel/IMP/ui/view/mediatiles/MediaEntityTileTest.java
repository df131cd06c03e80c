/*
 * Brings up the shared singletons the tiles need, builds two MediaEntityTiles in a ContainerView
 * inside a Robolectric activity, then taps and presses them with synthetic events. Each handler
 * call is logged as a string. setUp acquires the four services and loads the tiles' static
 * resources before any tile exists, and tearDown releases the services in reverse order. The log
 * is checked only at the end, so its length and order show both which gestures produced exactly
 * one call and which produced none.
 */
package com.altarel.IMP.ui.view.mediatiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.view.ContainerView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of grid tiles as the media content screen builds it (a ContainerView of MediaEntityTiles
 * bound to the library's items): a tap, a tap on the select corner in selection mode and a long
 * press reach the tile's handlers with the part touched; a disabled tile takes no tap.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaEntityTileTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list; entries
     * read "tap" or "long", then the title and the part number.
     */
    private final List<String> events = new ArrayList<String>();
    private MediaEntityTile photoTile;
    private MediaEntityTile videoTile;
    private MediaItem photo;
    private MediaItem video;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().setApplication(app);
        // as Home starts the player: the devices the items are looked up on, the tiles' icons
        NotificationCenter.acquire();
        NetworkMonitor2.acquire(app);
        DeviceManager.init(app);
        TransferManager.open(app);
        // Loaded once, statically, before the tiles below are constructed.
        MediaEntityTile.loadResources(app.getResources(), app.getResources().getDisplayMetrics());

        // The two media type values are expected to give the tiles different ids, checked against
        // R.id.photo_tile and R.id.video_tile.
        photo = item("Beach", 0x10000);
        video = item("Party", 0x8000);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerView row = new ContainerView(activity);
        // In a row 410 px wide with 10 px spacing, the test expects two cells of (410 − 10) / 2 =
        // 200 px, the second starting at 200 + 10 = 210, and 200 px tall from the 1.0 ratio.
        row.setColumnSpacing(10);
        row.setCellAspectRatio(1.0f);
        photoTile = tile(activity, photo);
        videoTile = tile(activity, video);
        row.addView(photoTile);
        row.addView(videoTile);

        FrameLayout screen = new FrameLayout(activity);
        screen.addView(row, new FrameLayout.LayoutParams(410, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        TransferManager.release();
        DeviceManager.release();
        NetworkMonitor2.release();
        NotificationCenter.release();
    }

    private static MediaItem item(String title, int mediaType) {
        MediaItem item = new MediaItem();
        item.setTitle(title);
        item.setMediaType(mediaType);
        return item;
    }

    private MediaEntityTile tile(Context context, MediaItem item) {
        MediaEntityTile tile = new MediaEntityTile(context, 0);
        // Each handler casts the view back to MediaTileView to log its item's title along with the
        // part number it was given.
        tile.setOnClickHandler(new MediaTileView.MediaTileClickHandler() {
            @Override
            public void onClick(View view, int button) {
                events.add("tap " + ((MediaTileView) view).getMediaEntity().getTitle() + " " + button);
            }
        });
        tile.setOnLongPressHandler(new MediaTileView.MediaTileLongPressHandler() {
            @Override
            public void onLongPress(View view, int button) {
                events.add("long " + ((MediaTileView) view).getMediaEntity().getTitle() + " " + button);
            }
        });
        // Enabled and touchable are both set here; the test later clears enabled to show that a
        // tap is then ignored.
        tile.beginUpdate();
        tile.setMediaEntity(item);
        tile.setEnabled(true);
        tile.setTouchable(true);
        tile.endUpdate();
        return tile;
    }

    /**
     * Down and up both take the current uptime, and the Robolectric clock stays still unless the
     * looper is idled for a time, so a tap lasts 0 ms, well short of the long-press timeout.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void tapsAndLongPressesReachTheHandlersWithThePartTouched() {
        // bound and laid out side by side as square cells
        assertEquals(R.id.photo_tile, photoTile.getId());
        assertEquals(R.id.video_tile, videoTile.getId());
        assertEquals(200, videoTile.getWidth());
        assertEquals(200, videoTile.getHeight());
        assertEquals(210, videoTile.getLeft());
        assertSame(video, videoTile.getMediaEntity());

        tap(videoTile, 100, 100);
        tap(photoTile, 50, 150);

        // selection mode: the top right corner selects
        photoTile.setSelectable(true);
        // (198, 2) lies 2 px inside the top right corner of the 200 px tile and is expected as
        // part 1, while (20, 180), near the bottom left, is still part 0.
        tap(photoTile, 198, 2);
        tap(photoTile, 20, 180);

        // a press held past the long-press time is a long press, and its release no tap
        touch(videoTile, MotionEvent.ACTION_DOWN, 100, 100);
        // Moving the clock past the long-press timeout while the finger is still down lets the
        // delayed long-press check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(videoTile, MotionEvent.ACTION_UP, 100, 100);

        // a disabled tile takes no tap
        videoTile.setEnabled(false);
        tap(videoTile, 100, 100);

        // The five entries are two plain taps, the corner tap, one more plain tap and the long
        // press; the long press's release and the disabled tap add nothing.
        assertEquals(5, events.size());
        assertEquals("tap Party 0", events.get(0));
        assertEquals("tap Beach 0", events.get(1));
        assertEquals("tap Beach 1", events.get(2));
        assertEquals("tap Beach 0", events.get(3));
        assertEquals("long Party 0", events.get(4));
    }
}
