package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altarel.RealTimesSDK.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A popover given new content under a new tag before it is shown: the content is only stored,
 * for the show that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class PopoverTest {

    @Test
    public void contentWithANewTagIsStoredWhileHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Popover popover = new Popover(activity);
        View content = new View(activity);
        content.setTag("title");
        popover.setContent(content, "title");
        assertSame(content, popover.getContentView());
        assertFalse(popover.isShowing());
    }

    /** A popover with an arrow shown left of its anchor, as the cast menus show theirs below: the arrow is turned to point right, at the anchor. */
    @Test
    public void aBubbleLeftOfItsAnchorPointsItsArrowAtIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        View anchor = new View(activity);
        screen.addView(anchor, new FrameLayout.LayoutParams(40, 40, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        activity.setContentView(screen);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        Popover popover = new Popover(activity);
        popover.setArrowResource(R.drawable.popover_up_arrow_white);
        View content = new View(activity);
        content.setLayoutParams(new ViewGroup.LayoutParams(60, 60));
        popover.setContentView(content);
        popover.showWithDirections(anchor, 0, 0, 0, Gravity.CENTER_VERTICAL);

        final List<Float> turns = new ArrayList<Float>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void rotate(float degrees) {
                turns.add(degrees);
                super.rotate(degrees);
            }
        };
        Popover.getAttachedContainers().iterator().next().draw(canvas);
        popover.dismiss();

        assertEquals("[90.0]", turns.toString());
    }
}
