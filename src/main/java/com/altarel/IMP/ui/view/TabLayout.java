/*
 * Horizontally scrolling tab strip. Tabs are inflated from a template layout into an inner
 * horizontal LinearLayout, where they share the width equally, and a bar drawn under the selected
 * tab marks it. Selection is a tab index plus an offset from 0 to 1 that slides the bar toward the
 * next tab. updateSelection changes the selected flags of the old and new tab and notifies the
 * delegate, and clicks select a tab only when a delegate is set. The selected index survives
 * instance-state saving through SavedState.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealTimesSDK.R;

public class TabLayout extends HorizontalScrollView implements View.OnClickListener {

   //==============================================================================================
   // Interfaces
   //==============================================================================================

   // Delegate

   public interface OnTabSelectedListener {

      void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View selectedTab);

   }




   //==============================================================================================
   // Properties
   //==============================================================================================

   // Values

   private int selectedTabIndex = -1;
   private int indicatorHeight;
   private int indicatorColor;
   private int tabTemplateResourceId;

   /**
    * Fraction of the way from the selected tab to the next one, used only to place the indicator.
    */
   private float selectionOffset = 0.0f;


   // Objects

   private LinearLayout tabContainer;
   private Paint indicatorPaint;

   private OnTabSelectedListener delegate;




   //==============================================================================================
   // Constructors / Initializers
   //==============================================================================================

   // Constructors

   public TabLayout(Context context) {
      this(context, null);
   }

   public TabLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);

      // Stretches the tab container to the scroll view's width, so the weighted tabs fill it when
      // they fit.
      this.setFillViewport(true);
      // Needed for onDraw to run, since a ViewGroup skips its own drawing by default.
      this.setWillNotDraw(false);

      this.tabContainer = new LinearLayout(context);

      this.tabContainer.setOrientation(LinearLayout.HORIZONTAL);
      this.tabContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

      this.addView(tabContainer);

      // Default of 2 dp converted to pixels, for example 6 at a density of 3; an attribute can
      // override it.
      this.indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

      if (attrs != null) {
         TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabLayout);

         try {
            indicatorHeight = a.getDimensionPixelSize(R.styleable.TabLayout_indicatorHeight, indicatorHeight);
            // Without attributes, indicatorColor stays 0, the value of Color.TRANSPARENT, and
            // tabTemplateResourceId stays 0.
            indicatorColor = a.getColor(R.styleable.TabLayout_indicatorColor, Color.RED);
            tabTemplateResourceId = a.getResourceId(R.styleable.TabLayout_tabTemplate, 0);
         } finally {
            a.recycle();
         }
      }

      this.indicatorPaint = new Paint();
      this.indicatorPaint.setAntiAlias(true);
      this.indicatorPaint.setStyle(Paint.Style.FILL);
   }




   //==============================================================================================
   // Setters / Getters
   //==============================================================================================

   // Layout

   public int getTabTemplateResourceId() {
      return tabTemplateResourceId;
   }

   public void setTabTemplateResourceId(int value) {
      tabTemplateResourceId = value;
   }


   // Delegate

   public OnTabSelectedListener getDelegate() {
      return delegate;
   }

   public void setDelegate(OnTabSelectedListener value) {
      delegate = value;
   }




   //==============================================================================================
   // Public
   //==============================================================================================

   // Adding Tabs

   public View addTab() {
      if (tabTemplateResourceId == 0) {
         // A template is required, and 0 means none was set.
         throw new IllegalArgumentException();
      }

      LayoutInflater inflater = LayoutInflater.from(getContext());
      // Passing this as the parent gives the template's root its layout params without attaching
      // it.
      View view = inflater.inflate(tabTemplateResourceId, this, false);

      view.setOnClickListener(this);

      // Width 0 with weight 1 gives each tab an equal share of the container.
      this.tabContainer.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

      return view;
   }

   public View addTabWithText(int stringId, Object tag) {
      View view = addTab();

      // Text is set only when the template's root is a TextView; the tag is always set.
      if (view instanceof TextView) {
         ((TextView)view).setText(stringId);
      }

      view.setTag(tag);

      return view;
   }


   // Managing Tabs

   public int getTabsCount() {
      return this.tabContainer.getChildCount();
   }

   public int getSelectedTabIndex() {
      return selectedTabIndex;
   }

   public View getSelectedTab() {
      // An index of -1 passes this check, and getChildAt returns null for it.
      if (selectedTabIndex < this.tabContainer.getChildCount()) {
         return this.tabContainer.getChildAt(selectedTabIndex);
      }

      return null;
   }

   public void selectTab(int index) {
      // Resets the offset, so the bar jumps fully onto the tab.
      updateSelection(index, 0);
   }

   public void updateSelection(int index, float offset) {
      boolean needsInvalidate = false;

      // A change of offset alone redraws without notifying the delegate.
      if (this.selectionOffset != offset) {
         this.selectionOffset = offset;

         needsInvalidate = true;
      }

      if (this.selectedTabIndex != index) {
         // The old tab is deselected before the index changes, then the new one is selected. The
         // delegate receives the new tab, which is null if the index is out of range.
         View selectedTab = getSelectedTab();

         if (selectedTab != null) {
            selectedTab.setSelected(false);
         }

         this.selectedTabIndex = index;

         selectedTab = getSelectedTab();

         if (selectedTab != null) {
            selectedTab.setSelected(true);
         }

         needsInvalidate = true;

         if (delegate != null) {
            delegate.tabLayoutSelectedTabDidChange(this, selectedTab);
         }
      }

      if (needsInvalidate) {
         invalidate();
      }
   }

   public void selectTabForView(View view) {
      int index = this.tabContainer.indexOfChild(view);

      // Views that are not tabs of this layout are ignored.
      if (index != -1) {
         selectTab(index);
      }
   }

   // ---- START View
   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      int tabsCount = this.tabContainer.getChildCount();

      if (tabsCount != 0) {
         int height = getHeight();

         this.indicatorPaint.setColor(this.indicatorColor);

         View currentTab = this.tabContainer.getChildAt(this.selectedTabIndex);

         float left = (float)currentTab.getLeft();
         float right = (float)currentTab.getRight();

         // The last tab has no next tab, so the offset is ignored there.
         if ((this.selectionOffset > 0.0f) && (this.selectedTabIndex < (tabsCount - 1))) {
            View nextTab = this.tabContainer.getChildAt(this.selectedTabIndex + 1);

            float nextLeft = (float)nextTab.getLeft();
            float nextRight = (float)nextTab.getRight();

            // Linear blend toward the next tab: a current tab from 0 to 100, a next tab from 100
            // to 200 and offset 0.25 give a bar from 25 to 125.
            left = (nextLeft * this.selectionOffset) + ((1.0f - this.selectionOffset) * left);
            right = (nextRight * this.selectionOffset) + ((1.0f - this.selectionOffset) * right);
         }

         // The bar sits on the bottom edge and is indicatorHeight pixels tall.
         canvas.drawRect(left, height - this.indicatorHeight, right, height, this.indicatorPaint);
      }
   }

   // ---- END View




   //==============================================================================================
   // Public Overrides
   //==============================================================================================

   // ---- START BaseSavedState
   static class SavedState extends BaseSavedState {
      /**
       * Parcelable needs this static creator to rebuild the state.
       */
      public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
         public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
         }

         public SavedState[] newArray(int size) {
            return new SavedState[size];
         }
      };


      // Values

      int selectedIndex;


      public SavedState(Parcelable superState) {
         super(superState);
      }

      private SavedState(Parcel in) {
         super(in);

         // Read after the superclass state, matching the write order in writeToParcel.
         selectedIndex = in.readInt();
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         super.writeToParcel(dest, flags);

         dest.writeInt(selectedIndex);
      }
   }
   // ---- END BaseSavedState


   // ---- START View
   @Override
   public void onRestoreInstanceState(Parcelable state) {
      // The cast expects the state produced by onSaveInstanceState.
      SavedState savedState = (SavedState)state;

      super.onRestoreInstanceState(savedState.getSuperState());

      // Only the field is restored: no tab's selected flag changes, and the delegate is not
      // called.
      this.selectedTabIndex = savedState.selectedIndex;

      requestLayout();
   }
   // ---- END View


   // ---- START View
   @Override
   public Parcelable onSaveInstanceState() {
      Parcelable superState = super.onSaveInstanceState();
      SavedState ss = new SavedState(superState);

      ss.selectedIndex = this.selectedTabIndex;

      return ss;
   }
   // ---- END View


   // ---- START OnClickListener
   @Override
   public void onClick(View v) {
      // Without a delegate, clicks do not change the selection.
      if (delegate != null) {
         selectTabForView(v);
      }
   }
   // ---- END OnClickListener

}
