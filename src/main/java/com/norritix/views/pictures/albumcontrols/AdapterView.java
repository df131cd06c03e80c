/*
 * Extends the platform AdapterView only to declare its own click and long-click listener
 * interfaces, whose callbacks receive this subclass as parent; the constructor passes the context
 * and XML attributes to the platform view.
 */
package com.norritix.views.pictures.albumcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

/**
 * The album rows' adapter view: the listener types an album adapter implements.
 */
public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> {

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
	}

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
