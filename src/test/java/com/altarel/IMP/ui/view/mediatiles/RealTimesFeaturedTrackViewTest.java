/*
 * Places a RealTimesFeaturedTrackView in a ContentSizedContainer in a Robolectric activity and
 * binds one track to it three times, with different selection and audio states. After each bind it
 * reads the add button's visibility and position. bind sets every flag in one update and then
 * idles the looper, and tap idles again after the release, so each assertion sees the posted work
 * done. Handler calls are logged as "title part" and compared through the list's toString.
 */
package com.altarel.IMP.ui.view.mediatiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.view.ContentSizedContainer;
import com.altarel.IMP.ui.view.mediatiles.RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A featured track row as the track picker builds it: a tap on the track reaches the handler as
 * the preview part (3); once the track is selected and preparing, the add button slides in and a
 * tap on it reaches the handler as part 0; deselected, the button slides out again.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimesFeaturedTrackViewTest {

    private final List<String> events = new ArrayList<String>();

    /**
     * Down and up share one point and one downTime, with the up 50 ms later, a short press rather
     * than a long one.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
        // a button's click is posted
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after endUpdate lets layout and any animation start posted by the update run before
     * the caller inspects the view.
     */
    private static void bind(RealTimesFeaturedTrackView view, MediaItem item, RealTimesFeaturedTrackViewAudioState state, boolean selected) {
        view.beginUpdate();
        view.setAudioState(state);
        view.setMediaEntity(item);
        view.setEnabled(true);
        view.setTouchable(true);
        view.setSelectable(true);
        view.setSelected(selected);
        view.endUpdate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapPreviewsTheTrackAndTheAddButtonPicksIt() {
        AppContext.getInstance().setApplication(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MediaItem track = new MediaItem();
        track.setTitle("Breakfast");
        track.setArtist("Ukulele Band");
        track.setMediaType(0x2);

        RealTimesFeaturedTrackView view = new RealTimesFeaturedTrackView(activity);
        view.setClickable(true);
        view.setOnClickHandler(new MediaTileView.MediaTileClickHandler() {
            @Override
            public void onClick(View v, int button) {
                events.add(((MediaTileView) v).getMediaEntity().getTitle() + " " + button);
            }
        });
        ContentSizedContainer row = new ContentSizedContainer(activity);
        row.addView(view);
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(row, new FrameLayout.LayoutParams(480, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(screen);
        // The track starts unselected, so the add button should be hidden.
        bind(view, track, RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED, false);

        Button add = null;
        // The add button is found as a Button among the view's direct children; the loop keeps the
        // last one.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof Button) {
                add = (Button) view.getChildAt(i);
            }
        }
        assertEquals(View.GONE, add.getVisibility());

        // a tap on the track: its preview
        tap(view, 100, view.getHeight() / 2f);
        // x = 100 at half height lies left of where the button will sit, and the handler receives
        // part 3.
        assertEquals("[Breakfast 3]", events.toString());

        // the picker selects it and prepares the preview: the add button slides in from the right
        bind(view, track, RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING, true);
        // 500 ms of looper time is allowed for the slide-in to finish before the end position is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, add.getVisibility());
        // At the end of the slide the offset equals the button's measured width and the button
        // sits flush right: for example, a 100 px button in a 480 px view would start at 380.
        assertEquals(add.getMeasuredWidth(), view.getButtonAddOffset());
        assertEquals(view.getWidth() - add.getMeasuredWidth(), add.getLeft());

        // A tap at the button's centre, at half height, is reported as part 0.
        tap(view, add.getLeft() + add.getWidth() / 2f, view.getHeight() / 2f);
        assertEquals("[Breakfast 3, Breakfast 0]", events.toString());

        // deselected, the button slides out and goes
        bind(view, track, RealTimesFeaturedTrackViewAudioState.AUDIO_DESELECTING, false);
        // Another 500 ms covers the slide-out, after which the button is GONE and the offset is
        // back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(0, view.getButtonAddOffset());
    }
}
