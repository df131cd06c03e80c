package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The scroller GalleryViewController puts into its ViewPager, so that page changes follow the
 * given interpolator (linear easing) instead of ViewPager's own.
 */
public class ViewPagerScroller extends Scroller {

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
}
