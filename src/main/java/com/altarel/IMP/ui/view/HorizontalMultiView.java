/*
 * A horizontal scroll view that holds one LinearLayout, created by each constructor. Its add,
 * remove, count and lookup calls act on that inner layout rather than on the scroll view itself.
 * setCenter scrolls so that a given child sits in the middle.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalMultiView extends HorizontalScrollView {
	private LinearLayout content;
	private float targetChildWidth;
	
	public HorizontalMultiView(Context context) 
	{
		super(context);
		initContent(context);
	}

	public HorizontalMultiView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initContent(context);
	}
	
	public HorizontalMultiView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initContent(context);
	}
	
	public void setTargetChildWidth(float targetChildWidth)
	{
		this.targetChildWidth = targetChildWidth;
	}
	
	public void addChild(View view)
	{
		content.addView(view);
	}
	
	public void addChildAt(View view, int position)
	{
		content.addView(view, position);
	}
	
	public int getChildrenCount()
	{
		return content.getChildCount();
	}
	
	public View getChildView(int index)
	{
		return content.getChildAt(index);
	}
	
	public void removeChild(View view)
	{
		content.removeView(view);
	}
	
	public void removeChildAt(int position)
	{
		content.removeViewAt(position);		
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (targetChildWidth != 0 && w != oldw) {
			Runnable r = new Runnable() {

				@Override
				public void run() {
				}
			};
			
			post(r);
		}
	}
	
	public void setCenter(View view)
	{
		// Views that are not inside the inner layout are ignored. Example: a 1000 px wide view
		// with a child at left 1200 and width 200 scrolls to 1300 - 500 = 800.
		if (((LinearLayout)getChildAt(0)).indexOfChild(view) != -1) {
			int scrollviewCenter = getWidth() / 2;
			scrollTo(view.getLeft() + (view.getWidth() / 2) - scrollviewCenter, 0);
		}
	}
	
	private void initContent(Context context)
	{
		content = new LinearLayout(context);
		
		addView(content);
	}
}
