/*
 * Tests the carousel's timing against the main looper's clock rather than real time. The pass
 * helper advances that clock by a number of milliseconds, so scroll callbacks fire exactly when
 * due. Pages is a minimal adapter of labelled text views. The tests show that scheduleNextScroll
 * moves nothing until startAutoScroll is called, and that each interval then moves one page. They
 * also show that the last page wraps to the first, that stopAutoScroll halts all moves, and that a
 * one-page adapter never moves.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** A carousel moves on one page per interval once started, and stands still when stopped. */
@RunWith(RobolectricTestRunner.class)
public class AutoScrollViewPagerTest {

    /**
     * Adapter with a fixed page count; each page's view is also its key object, which is why
     * isViewFromObject compares by identity.
     */
    private static final class Pages extends PagerAdapter {
        private final int count;

        Pages(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(container.getContext());
            page.setText("page " + position);
            container.addView(page);
            return page;
        }

        /**
         * The object handed back is the view instantiateItem added, so removing it detaches
         * exactly that page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Runs every main-looper task that falls due within the given span, so timed scroll callbacks
     * fire without the test sleeping.
     */
    private static void pass(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pagesAdvanceEachIntervalUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollViewPager pager = new AutoScrollViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(new Pages(3));
        pager.setInterval(2000);

        // nothing moves before the carousel is started
        pager.scheduleNextScroll();
        pass(5000);
        assertEquals(0, pager.getCurrentItem());

        pager.startAutoScroll();
        // With an interval of 2000 the first move falls 2000 ms after scheduling: at 1000 ms the
        // page is still 0, at 2000 it is 1, and 2000 more bring 2.
        pager.scheduleNextScroll();
        pass(1000);
        assertEquals(0, pager.getCurrentItem());
        pass(1000);
        assertEquals(1, pager.getCurrentItem());
        pass(2000);
        assertEquals(2, pager.getCurrentItem());

        pager.stopAutoScroll();
        // The jump back to page 0 is made without animation; the 6000 ms that follow span three
        // intervals, and no move comes since auto scroll is off.
        pager.setCurrentItem(0, false);
        pass(6000);
        assertEquals(0, pager.getCurrentItem());

        // a single page stays put
        AutoScrollViewPager single = new AutoScrollViewPager(activity);
        single.setAdapter(new Pages(1));
        single.setInterval(500);
        // Even when started and scheduled, 2000 ms spans four intervals of 500, and the only page
        // stays at 0.
        single.startAutoScroll();
        single.scheduleNextScroll();
        pass(2000);
        assertEquals(0, single.getCurrentItem());
    }

    @Test
    public void afterTheLastPageTheCarouselStartsOverAtTheFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollViewPager pager = new AutoScrollViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(new Pages(3));
        pager.setInterval(2000);

        // Three pages at 2000 ms each: the moves go 0 to 1, then 1 to 2, then from 2 back to 0
        // rather than stopping, and the cycle carries on to 1.
        pager.startAutoScroll();
        pager.scheduleNextScroll();
        pass(2000);
        assertEquals(1, pager.getCurrentItem());
        pass(2000);
        assertEquals(2, pager.getCurrentItem());
        pass(2000);
        assertEquals(0, pager.getCurrentItem());
        pass(2000);
        assertEquals(1, pager.getCurrentItem());
    }
}
