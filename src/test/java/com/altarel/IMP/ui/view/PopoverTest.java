package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
