/*
 * A horizontal pager with a next link, a dismiss link and a dot indicator, which reports dismiss,
 * done and page-selection events to a SwiperActionsListener. The constructor injects
 * SpanTokensHelper before inflating the layout, because initView already uses that helper to
 * underline both links. setAdapter must be called next to bind the pager and the indicator. From
 * then on, onPageSelected switches the next link between advancing one page and signalling done,
 * depending on whether the last page is showing.
 */
package com.bridato.syncdrive.android.ui.nab.customViews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

public class SwiperControl extends LinearLayout implements ViewPager.OnPageChangeListener {

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    private ViewPager pager;

    private TextView next;

    private TextView dismiss;

    private Context ctx;

    private SwiperActionsListener swiperActionsListener;

    /**
     * Kept as a field so onPageSelected can switch the next link back from its done behaviour to
     * advancing one page.
     */
    View.OnClickListener nextOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setNextPage(pager.getCurrentItem());
        }
    };

    public void setSwiperActionsListener(SwiperActionsListener swiperActionsListener) {
        this.swiperActionsListener = swiperActionsListener;
    }

    public SwiperControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The application context must implement Injector; otherwise this cast throws
        // ClassCastException when the view is inflated.
        Injector injector = (Injector) context.getApplicationContext();
        injector.inject(this);
        this.ctx = context;
        initView();
    }

    private synchronized void initView() {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ct, this, true);
        pager = (ViewPager) findViewById(R.id.jb);
        pager.setClickable(false);

        next = (TextView) findViewById(R.id.fy);
        next.setOnClickListener(nextOnClickListener);
        mSpanTokensHelper.setUnderlinedText(next, next.getText(), false);

        dismiss = (TextView) findViewById(R.id.cB);
        mSpanTokensHelper.setUnderlinedText(dismiss, dismiss.getText(), false);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swiperActionsListener != null) {
                    swiperActionsListener.onDismiss();
                }
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        this.pager.setAdapter(adapter);
        CirclePager pagerIndicator;
        pagerIndicator = (CirclePageIndicator) findViewById(R.id.ee);
        pagerIndicator.setViewPager(pager);
        pagerIndicator.setOnPageChangeListener(this);

        // With fewer than two pages there is nothing to indicate, so the dots are hidden; a
        // zero-page adapter also takes this branch.
        if (2 > adapter.getCount()) {
            ((CirclePageIndicator) pagerIndicator).setVisibility(GONE);
        }

        // 'Skip' to 'done' at the end
        if (1 == adapter.getCount()) {
            // With one page, that page is already the current one, so the last-page layout that
            // onPageSelected would apply is set here directly.
            dismiss.setVisibility(View.INVISIBLE);
            mSpanTokensHelper.setUnderlinedText(next, getResources().getString(R.string.tC), false);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (swiperActionsListener != null) {
                        swiperActionsListener.onDone();
                    }
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int page) {
        if (this.swiperActionsListener != null) {
            this.swiperActionsListener.onPageSelected(page);
        }

        // Example with 4 pages: selecting index 3 turns next into done and hides dismiss, while
        // selecting 0 to 2 restores dismiss and the advancing listener, so swiping back from the
        // end undoes the change.
        if (pager.getAdapter().getCount() - 1 == page) {
            dismiss.setVisibility(View.INVISIBLE);
            mSpanTokensHelper.setUnderlinedText(next, getResources().getString(R.string.tC), false);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (swiperActionsListener != null) {
                        swiperActionsListener.onDone();
                    }
                }
            });
        } else {
            dismiss.setVisibility(View.VISIBLE);
            mSpanTokensHelper.setUnderlinedText(next, getResources().getString(R.string.tD), false);
            next.setOnClickListener(nextOnClickListener);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    private void setNextPage(int page) {
        // Advances only when a later page exists: with 4 pages, page 2 moves to 3 and page 3 stays
        // where it is.
        if (pager.getAdapter().getCount() - 1 > page) {
            pager.setCurrentItem(page + 1);
        }
    }
}
