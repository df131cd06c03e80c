/*
 * Sizes itself around its first child and lays that child out inside its padding. Width comes from
 * an exact spec, or else from measuring the child against the available width. The child is then
 * measured again at a fixed width so its height reflects that width, and the height spec clamps
 * the result.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.View;

public class ContentSizedContainer extends ContainerView {

   //==============================================================================================
   // Constructors / Initializers
   //==============================================================================================

   // Constructors

   public ContentSizedContainer(Context context) {
      super(context);
   }




   //==============================================================================================
   // Public Overrides
   //==============================================================================================

   // ---- START ViewGroup
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = 0;
      int height = 0;
      int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
      int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

      // onMeasure needs a child at index 0; only onLayout checks the child count.
      View view = getChildAt(0);

      if (widthSpecMode == MeasureSpec.EXACTLY) {
         width = MeasureSpec.getSize(widthMeasureSpec);
      } else {
         // First pass, only for non-exact widths: an AT_MOST width has the padding taken off,
         // clamped at 0, and any other mode lets the child pick its width freely.
         view.measure((widthSpecMode == MeasureSpec.AT_MOST) ? MeasureSpec.makeMeasureSpec(Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0), MeasureSpec.AT_MOST) : unspecified, unspecified);

         width = Math.max(0, view.getMeasuredWidth());
      }

      // An exact width already includes padding, so the child gets the inner width; otherwise
      // width is the child's own width, which excludes padding.
      int childWidth = (widthSpecMode == MeasureSpec.EXACTLY) ? Math.max(width - getPaddingLeft() - getPaddingRight(), 0) : width;
      // Second pass fixes the child's width so its measured height matches the width it will be
      // laid out at.
      view.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), unspecified);

      height = view.getMeasuredHeight();

      int paddedWidth = width;
      paddedWidth += getPaddingLeft();                                          // left container padding
      paddedWidth += getPaddingRight();                                         // right container padding
      // Padding is added only for non-exact widths: AT_MOST 300, padding 10 on each side and a
      // child wanting 150 give 170.
      width = (widthSpecMode == MeasureSpec.EXACTLY) ? width : paddedWidth;

      height += getPaddingTop();                                                // top container padding
      height += getPaddingBottom();                                             // bottom container padding
      // Child height 400 plus padding 20 under AT_MOST 300 gives 300; UNSPECIFIED keeps 420.
      height = (heightSpecMode == MeasureSpec.EXACTLY) ? heightSpecSize : (heightSpecMode == MeasureSpec.AT_MOST) ? Math.min(height, heightSpecSize) : height;

      setMeasuredDimension(width, height);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // The child gets the measured size minus padding, so a clamped height gives it less room
      // than it measured.
      int width = Math.max(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), 0);
      int height = Math.max(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), 0);

      int left = getPaddingLeft();
      int top = getPaddingTop();

      if (getChildCount() != 0) {
         View view = getChildAt(0);

         view.layout(left, top, left + width, top + height);
      }
   }
   // ---- END ViewGroup

}
