/*
 * ViewPager that advances pages on a timer using handler messages with what 0. Nothing runs until
 * startAutoScroll sets started and scheduleNextScroll queues the first message. Each handled
 * message moves one page forward, jumps back to the first page after the last, and queues the next
 * message after interval. stopAutoScroll removes queued messages but leaves started set, so
 * scheduleNextScroll can resume. The handler holds the pager only weakly.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class AutoScrollViewPager extends ViewPager {

    /**
     * While set, touches are consumed without paging and are never intercepted from children.
     */
    private boolean swipeDisabled;

    /**
     * Delay between page moves in milliseconds.
     */
    protected long interval = 1000L;

    private boolean started;

    protected Handler handler;

    public AutoScrollViewPager(Context context) {
        this(context, null);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new ViewPagerHandler(this);
    }

    public final boolean getSwipeDisabled() {
        return swipeDisabled;
    }

    public final void setSwipeDisabled(boolean swipeDisabled) {
        this.swipeDisabled = swipeDisabled;
    }
    public final void setInterval(long time) {
        interval = time;
    }

    public final void scheduleNextScroll() {
        // The int cast wraps an interval larger than Integer.MAX_VALUE before it is widened back
        // to long.
        scheduleScroll((int) interval);
    }

    public final void stopAutoScroll() {
        handler.removeMessages(0);
    }

    /**
     * Removing pending messages first keeps at most one queued, so repeated calls restart the
     * delay instead of stacking extra moves.
     */
    private void scheduleScroll(long interval) {
        if (started) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, interval);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // With no adapter or no pages, touches are not handled. With swipe disabled, it returns
        // true without calling the base handling, so the touch is consumed and the page stays.
        return getAdapter() != null && getAdapter().getCount() != 0 && (swipeDisabled || super
            .onTouchEvent(motionEvent));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return getAdapter() != null && getAdapter().getCount() != 0 && !swipeDisabled && super
            .onInterceptTouchEvent(motionEvent);
    }

    public final void startAutoScroll() {
        started = true;
    }

    /**
     * Static with a weak reference, so queued delayed messages do not keep a detached pager alive.
     */
    public static class ViewPagerHandler extends Handler {
        WeakReference<AutoScrollViewPager> pagerRef;

        public ViewPagerHandler(AutoScrollViewPager pager) {
            pagerRef = new WeakReference<AutoScrollViewPager>(pager);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 0) {
                AutoScrollViewPager autoScrollViewPager = pagerRef.get();
                if (autoScrollViewPager != null) {
                    PagerAdapter pagerAdapter = autoScrollViewPager.getAdapter();
                    if (pagerAdapter != null) {
                        int currentItem = autoScrollViewPager.getCurrentItem();
                        int pageCount = pagerAdapter.getCount();
                        // With three pages on page 2, the next index 3 wraps to 0, set without
                        // animation. With one page or none, nothing moves, but the timer
                        // continues.
                        if (1 < pageCount) {
                            currentItem++;
                            if (currentItem >= pageCount) {
                                currentItem = 0;
                                autoScrollViewPager.setCurrentItem(currentItem, false);
                            } else {
                                autoScrollViewPager.setCurrentItem(currentItem, true);
                            }
                        }
                    }
                    // Re-queues after every handled message, even without an adapter;
                    // scheduleScroll sends only while started is set.
                    autoScrollViewPager.scheduleScroll(autoScrollViewPager.interval);
                }
            }
        }
    }

}
