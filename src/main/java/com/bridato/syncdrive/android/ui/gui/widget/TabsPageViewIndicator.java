/*
 * Tab strip kept in step with a ViewPager. setupPager builds one TabHost tab per label, each using
 * the pager itself as content, and registers this view as the pager's page listener. Selecting a
 * page moves the TabHost to the same index; the TabHost's change callback then restyles the old
 * and new tabs, moves the pager and records the index in selectedTab. Page scroll callbacks are
 * passed on to pageChangeListener when one is set.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

public class TabsPageViewIndicator extends FrameLayout implements TabHost.OnTabChangeListener, PageIndicator {

    /**
     * Stays -1 until the first tab change, meaning no tab has been highlighted yet.
     */
    protected int selectedTab = -1;

    protected ViewPager.OnPageChangeListener pageChangeListener;

    protected LayoutInflater inflater;

    protected Object [] labels;

    protected ViewPager viewPager;

    protected TabHost tabHost;

    protected boolean styled;

    public TabsPageViewIndicator(final Context context, final AttributeSet attrs ) {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout must hold a TabHost with id android.R.id.tabhost, which setupPager
        // looks up.
        View layout = inflater.inflate(R.layout.cw, null);
        addView(layout);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if ( null != pageChangeListener ) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if ( null != pageChangeListener ) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // Descendant focus is blocked while the current tab switches, so no tab view takes focus
        // during a pager-driven change; the previous focusability is restored afterwards.
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);

        if ( null != pageChangeListener ) {
            pageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Call this before any page is selected, since onPageSelected and onTabChanged dereference
     * tabHost. Call setStyled first, because colours are only applied here and in onTabChanged.
     */
    public final void setupPager(final ViewPager pager, final Object[] labels ) {
        this.viewPager = pager;
        this.labels = labels;
        this.viewPager.setOnPageChangeListener(this);


        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // A TabHost found by id needs setup() before tabs can be added.
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);

        TabHost.TabContentFactory factory = new TabHost.TabContentFactory()
        {
            public View createTabContent(String tag)
            {
                return viewPager;
            }
        };

        for (int i = 0; i < this.labels.length; ++i) {
            View view = inflater.inflate(R.layout.cv, null);
            TextView text = (TextView)view.findViewById(R.id.jg);
            text.setText( this.labels[i].toString() );
            if (styled) {
                text.setTextColor( getResources().getColor(R.color.Z) );
                text.setBackgroundColor( getResources().getColor(R.color.F) );
            }
            // Each tab's tag is its index as text, and every tab shares the one pager as content
            // through the factory.
            TabHost.TabSpec spec = tabHost.newTabSpec(String.format("%s", i)).setIndicator(view).setContent(factory);
            tabHost.addTab(spec);
        }
    }

    @Override
    public void onTabChanged(String tag) {
        TabHost host = this.tabHost;
        int tab = host.getCurrentTab();
        View view;
        // The previously selected tab gets the normal typeface back and, when styled, the
        // unselected colours with its indicator hidden.
        if (-1 != selectedTab) {
            view = host.getTabWidget().getChildTabViewAt( selectedTab );
            TextView text = (TextView)view.findViewById(R.id.jg);
            View tabIndicatorLay = view.findViewById(R.id.ip);
            if (null != text) {
                text.setTypeface(Typeface.DEFAULT);
                if (styled) {
                    text.setBackgroundColor(getResources().getColor(R.color.F));
                    text.setTextColor(getResources().getColor(R.color.Z));
                    tabIndicatorLay.setVisibility(View.GONE);
                }
            }
            view.setSelected(false);
        }

        view = host.getTabWidget().getChildTabViewAt( tab );
        TextView text = (TextView)view.findViewById(R.id.jg);
        View tabIndicatorLay = view.findViewById(R.id.ip);
        if (null != text) {
            // Styled tabs mark selection with colours and the visible indicator; unstyled tabs
            // mark it with a bold typeface.
            if (styled) {
                text.setTypeface(Typeface.DEFAULT);
                text.setBackgroundColor( getResources().getColor(R.color.b) );
                text.setTextColor( getResources().getColor(R.color.ag) );
                tabIndicatorLay.setVisibility(View.VISIBLE);
            } else {
                text.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }
        view.setSelected(true);

        // Tab clicks move the pager here; when the change started from the pager, the pager is
        // already on this page.
        viewPager.setCurrentItem( tab );

        selectedTab = tab;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // The listener goes on each tab view present now instead of on this frame, so call this
        // after setupPager to cover all tabs.
        final TabWidget widget = (TabWidget)findViewById(android.R.id.tabs);

        if (null != widget) {
            for ( int i = 0, limit = widget.getTabCount(); i < limit; ++i ) {
                View view = widget.getChildAt(i);
                if (null != view) {
                    view.setOnTouchListener(listener);
                }
            }
        }
    }

    public final void setStyled(final boolean styled) {
        this.styled = styled;
    }



}
