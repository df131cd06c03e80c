/*
 * Lays out its first child at the largest size that fits the available space while keeping the
 * width-to-height ratio set in XML or through the setters, and centres it. onMeasure derives the
 * box from the measure specs and measures the child to exactly that size. onLayout places the
 * child in the middle of this view. Children after the first are neither measured nor laid out.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealTimesSDK.R;

public class FixedAspectRatioLayout extends ViewGroup
{
	private int aspectRatioWidth;
	private int aspectRatioHeight;
	
	
	public FixedAspectRatioLayout(Context context)
	{
		this(context, null);
	}
	
	
	public FixedAspectRatioLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	
	public FixedAspectRatioLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Both terms default to 1 (square) and are clamped to at least 1 here and in the setters,
		// so the divisions in onMeasure never divide by zero.
		this.aspectRatioWidth = 1;
		this.aspectRatioHeight = 1;
		
		if (attrs != null) { // save the ratio requested in the xml
			
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioLayout);
			try {
				
				this.aspectRatioWidth = Math.max(a.getDimensionPixelSize(R.styleable.FixedAspectRatioLayout_aspectRatioWidth,  this.aspectRatioWidth), 1);
				this.aspectRatioHeight = Math.max(a.getDimensionPixelSize(R.styleable.FixedAspectRatioLayout_aspectRatioHeight,  this.aspectRatioHeight), 1);
			} finally {
				a.recycle();
			}
		}
	}
	
	public int getAspectRatioWidth()
	{
		return this.aspectRatioWidth;
	}
	
	
	public void setAspectRatioWidth(int aspectRatioWidth)
	{
		if (aspectRatioWidth != this.aspectRatioWidth) {
			this.aspectRatioWidth = Math.max(aspectRatioWidth, 1);
			requestLayout();
		}
	}
	
	public int getAspectRatioHeight()
	{
		return this.aspectRatioHeight;
	}
	
	
	public void setAspectRatioHeight(int aspectRatioHeight)
	{
		if (aspectRatioHeight != this.aspectRatioHeight) {
			this.aspectRatioHeight = Math.max(aspectRatioHeight, 1);
			requestLayout();
		}
	}
	
	@Override
	public boolean shouldDelayChildPressedState()
	{
		return false;
	}


	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event)
	{
		super.onInitializeAccessibilityEvent(event);
		
		event.setClassName(FixedAspectRatioLayout.class.getName());
	}


	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
	{
		super.onInitializeAccessibilityNodeInfo(info);
		
		info.setClassName(FixedAspectRatioLayout.class.getName());
	}


	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Example with ratio 16:9 and 1080x500 available: desiredHeight is 1080 * 0.5625 = 607,
		// which exceeds 500, so width becomes 500 * 1.777 = 888 and height 500. An available
		// height of 0 skips the fit check, and the height follows the width.
		int desiredHeight = (int)(availableWidth * (((float)this.aspectRatioHeight) / this.aspectRatioWidth));
		
		int width;
		int height;
		
		if (desiredHeight > availableHeight && availableHeight > 0) {
			
			width= (int)(availableHeight * (((float)this.aspectRatioWidth) / this.aspectRatioHeight));
			height = availableHeight;
		} else {
			width = availableWidth;
			height = desiredHeight;
		}
		
		int measuredWidth = 0;
		int measuredHeight = 0;
		int combinedMeasuredState = 0;
		
		if (getChildCount() > 0) {
			
			View child = getChildAt(0);
			measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			
			combinedMeasuredState = child.getMeasuredState();
			measuredWidth = child.getMeasuredWidth();
			measuredHeight = child.getMeasuredHeight();
		}
		
		// The child's size and state go through resolveSizeAndState, so the spec's mode still
		// bounds the result. With no child, the measured size is resolved from 0.
		setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, combinedMeasuredState),
								resolveSizeAndState(measuredHeight, heightMeasureSpec, combinedMeasuredState << View.MEASURED_HEIGHT_STATE_SHIFT));
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (getChildCount() > 0) {
			
			View child = getChildAt(0);
			
			int parentWidth = getWidth();
			int parentHeight = getHeight();
			
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			
			// Centres the child: in a 1080 px wide parent, an 888 px wide child gets left 96. A
			// child larger than the parent gets a negative offset.
			int left = (parentWidth - width) / 2;
			int top = (parentHeight - height) / 2;
			
			child.layout(left, top, left + width, top + height);
		}
	}
}
