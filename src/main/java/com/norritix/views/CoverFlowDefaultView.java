package com.norritix.views;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

public abstract class CoverFlowDefaultView extends DefaultView {
	public CoverFlowDefaultView(View view, RelativeLayout parent) {
		super(view, parent);
	}
	

	/**
	 * Adapter for the cover flow itself, separate from getAdapter.
	 */
	public abstract BaseAdapter getCoverFlowAdapter();
}
