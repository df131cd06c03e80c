/*
 * Builds a vertical list of rows, each an optional bullet image followed by text parsed as HTML.
 * setBulletResources resolves string resource ids and hands the strings to setBullets. setBullets
 * clears any previous rows and adds one horizontal row per string, with the sizes looked up from
 * the given resource ids.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BulletsView extends LinearLayout
{  
	public BulletsView(Context context)
	{
		super(context);
	}

	public BulletsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BulletsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setBulletResources(int bulletResId, int[] stringResIds, int textSizeResId, int colorResId, int paddingResId)
	{
		String[] strings = new String[stringResIds.length];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = getResources().getString(stringResIds[i]);
		}
		
		setBullets(bulletResId, strings, textSizeResId, colorResId, paddingResId);
	}
	
	public void setBullets(int bulletResId, String[] strings, int textSizeResId, int colorResId, int paddingResId)
	{
		removeAllViews();	
		
		setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams wrapWrapLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		wrapWrapLayoutParams.gravity = Gravity.CENTER;
		LayoutParams matchWrapLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		Context context = getContext();
		Bitmap bulletImage = null;
		// A bullet id of 0 means no bullet image and no left text padding. The decoded bitmap is
		// shared by every row.
		if (bulletResId != 0) {
			bulletImage = BitmapFactory.decodeResource(getResources(), bulletResId);
		}
		
		int numPoints = strings.length;
		for (int i = 0; i < numPoints; i++) {
			LinearLayout point = new LinearLayout(context);
			point.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams pointLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Each row except the last gets the paddingResId size as its bottom margin, so spacing
			// sits only between rows.
			if (i < (numPoints - 1)) {
				pointLayoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(paddingResId));
			}
			point.setLayoutParams(pointLayoutParams);
			if (bulletImage != null) {
				android.widget.ImageView img = new android.widget.ImageView(context);
				img.setImageBitmap(bulletImage);
				img.setLayoutParams(wrapWrapLayoutParams);
				point.addView(img);
			}
			
			TextView textView = new TextView(context);
			textView.setLayoutParams(matchWrapLayoutParams);
			
			// The text size is read in pixels from the dimension resource and applied with
			// COMPLEX_UNIT_PX, so it is not scaled a second time.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(textSizeResId));
			textView.setTextColor(colorResId);
			if (bulletImage != null) {
				textView.setPadding(dpToPx(10), 0, 0, 0);
			}
			textView.setText(Html.fromHtml(strings[i]));
			point.addView(textView);
			
			addView(point);
		}
	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, so 28 px.
	 */
	private int dpToPx(int dp)
	{
		float density = getResources().getDisplayMetrics().density;
		return (int)((float) dp * density + 0.5f);
	}
}
