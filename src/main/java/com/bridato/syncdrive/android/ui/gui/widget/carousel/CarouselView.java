/*
 * Carousel frame that hosts an auto-scrolling pager and, when the item count is above
 * loopThreshold, fakes endless looping over 2n+2 pages for n items. selectPage maps an item index
 * into that range, and each time scrolling goes idle, setPageInternal jumps without animation from
 * near either end to the matching page of the other copy. When the user releases a swipe,
 * resumePending is set; it stops auto-scroll on the next page selection and keeps it off when the
 * window becomes visible, until clearResumePending runs.
 */
package com.bridato.syncdrive.android.ui.gui.widget.carousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.AutoScrollViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard.CarouselCardView;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class CarouselView extends FrameLayout implements ViewPager.OnPageChangeListener {

    protected static final String TAG = CarouselView.class.getSimpleName();

    /**
     * Looping is on only when the item count is above this value; the value is static, so it is
     * shared by every instance and also read by the pager adapter.
     */
    public static int loopThreshold = 2;

    protected AutoScrollViewPager viewPager;

    @Inject
    protected Log mLog;

    @Inject
    protected ApiConfigManager apiConfigManager;

    protected CarouselViewPagerAdapter pagerAdapter = new CarouselViewPagerAdapter();

    protected int scrollState;

    /**
     * While true, a page selection stops auto-scroll and becoming visible does not reschedule it.
     */
    protected boolean resumePending;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ((Injector) context.getApplicationContext()).inject(this);
        setClipChildren(false);
        viewPager = new AutoScrollViewPager(context);
        viewPager.setOffscreenPageLimit(14);
        viewPager.addOnPageChangeListener(this);

        TypedArray def = context.obtainStyledAttributes(attrs, R.styleable.A);
        // One dimension sets both the pager's width and height; when the attribute is absent, -1
        // is MATCH_PARENT, so the pager fills the frame.
        final int paddingInPixels = def.getDimensionPixelSize(R.styleable.A_C, -1);
        final int marginInPixels = def.getDimensionPixelSize(R.styleable.A_B, 0);

        def.recycle();

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(paddingInPixels, paddingInPixels);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addView(viewPager, params);
        viewPager.setPageMargin(marginInPixels);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With pages present, a touch anywhere in the frame is shifted by the pager's left edge
        // into pager coordinates and dispatched to it, so swipes beside a narrower pager still
        // page it.
        if (pagerAdapter.getCarouselAdapter() != null && pagerAdapter.getCount() > 0) {
            ev.offsetLocation(-viewPager.getLeft(), 0);
            return viewPager.dispatchTouchEvent(ev);
        }
        return viewPager.onTouchEvent(ev);
    }

    public final void selectPage(int position, boolean smooth) {
        // Without looping, pages match items one to one. With looping, item i goes to page i+1,
        // item 0 to page 1 and the last item to page 2n; for n=5, item 4 goes to page 10, which
        // setPageInternal then moves to 5.
        if (loopThreshold >= pagerAdapter.getCarouselAdapter().getCount()) {
            viewPager.setCurrentItem(position, smooth);
        } else {
            if (position == 0) {
                position = 1;
            } else if (position == pagerAdapter.getCarouselAdapter().getCount() - 1) {
                position = pagerAdapter.getCount() - 2;
            } else {
                position = position + 1;
            }
            setPageInternal(position, smooth);
        }
    }

    // Moves the pager into the middle copy of the looped pages when it gets near either end.
    private void setPageInternal(int position, boolean smooth) {
        // With n=5 (pages 0..11), the normal rule sends page 1 to 6 and page 10 to 5, while early
        // wrap sends page 2 to 7 and page 9 to 4. Each target shows the same item, since the real
        // index is (p+n-1)%n.
        if (apiConfigManager.isCarouselEarlyWrapEnabled()) {
            if (position - 1 <= 1) {
                position = position + pagerAdapter.getCarouselAdapter().getCount();
            } else if (position + 1 >= pagerAdapter.getCount() - 2) {
                position = position - pagerAdapter.getCarouselAdapter().getCount();
            }
        } else {
            if (position <= 1) {
                position = position + pagerAdapter.getCarouselAdapter().getCount();
            } else if (position >= pagerAdapter.getCount() - 2) {
                position = position - pagerAdapter.getCarouselAdapter().getCount();
            }
        }
        if (viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position, smooth);
        }
    }

    public final void setCarouselAdapter(final CarouselAdapter carouselAdapter) {
        // The pager adapter switches its data observer first; the pager gets the adapter only when
        // there is one and is cleared otherwise.
        pagerAdapter.setCarouselAdapter(carouselAdapter);
        if (carouselAdapter != null) {
            viewPager.setAdapter(pagerAdapter);
        } else {
            viewPager.setAdapter(null);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        if (ViewPager.SCROLL_STATE_DRAGGING == scrollState && ViewPager.SCROLL_STATE_SETTLING == state) {
            resumePending = true;
        }
        scrollState = state;
        // When scrolling stops, a looped pager jumps without animation from an edge page to the
        // same item in the other copy.
        if (state == ViewPager.SCROLL_STATE_IDLE && loopThreshold < pagerAdapter.getCarouselAdapter().getCount()) {
            setPageInternal(viewPager.getCurrentItem(), false);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // Publishes the real item index, not the looped page index.
        CarouselCardView.forcedPosition = pagerAdapter.toRealPosition(position);
        if (resumePending) {
            viewPager.stopAutoScroll();
        }
    }

    public final void clearResumePending(boolean resumePending) {
        this.resumePending = false;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Auto-scroll resumes only if no swipe was released since clearResumePending; any other
        // visibility stops it.
        if (visibility == VISIBLE && !resumePending) {
            viewPager.scheduleNextScroll();
            mLog.verboseFormat(TAG, "Carousel View is visible !");
        } else {
            viewPager.stopAutoScroll();
            mLog.verboseFormat(TAG, "Carousel View is not visible !");
        }
    }

    public final void restartAutoScroll() {
        viewPager.startAutoScroll();
        viewPager.setInterval(apiConfigManager.getCarouselAutoScrollInterval());
        viewPager.scheduleNextScroll();
    }

}
