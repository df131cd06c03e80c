/*
 * Gates ViewPager swiping and touch interception on one flag, which starts false, so paging stays
 * off until setPagingEnabled(true) is called.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomPager extends ViewPager {

    private boolean mIsEnabled;

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPager(Context context) {
        this(context, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mIsEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, this returns false without calling ViewPager, so the pager never takes
        // touches from its children and never swipes.
        return mIsEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }
}
