/*
 * Gives ViewPager pages a slight shrink-and-shift effect as they move off centre. Pages between -1
 * and 1 are scaled to between 0.998 and 1 and shifted horizontally; pages further away on either
 * side are left unchanged.
 */
package com.altarel.IMP.activity.gallery;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer
{
    private static final float MIN_SCALE = 0.998f;

    @Override
    public void transformPage(View view, float position)
    {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1)
        {
            // This page is way off-screen to the left.
        }
        else if (position <= 1)
        {
            // Scale is clamped to at least 0.998, e.g. position 0 gives 1, position 0.001 gives
            // 0.999, and position 0.5 gives 0.998.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
            float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;

            // The shift is toward the centre, e.g. for a 1000×2000 page at 0.998 scale, a
            // horizontal margin of 1 minus half the vertical margin of 2 gives 0.
            if (position < 0)
                view.setTranslationX(horizontalMargin - verticalMargin / 2);
            else
                view.setTranslationX(-horizontalMargin + verticalMargin / 2);

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }
}
