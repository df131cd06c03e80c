package com.norritix.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pictures' cover flow; the centre item is the selected one.
 */
public class PicturesCoverFlow extends CoverFlow {

	public PicturesCoverFlow(Context context) {
		super(context);
	}

	public PicturesCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getCenterPosition() {
		return getSelectedItemPosition();
	}
}
