/*
 * Extends the support drawer layout so that each child added other than child 0 gets a touch
 * listener that consumes every touch. Touches on a drawer therefore end there instead of returning
 * to the layout. An IllegalArgumentException thrown while the layout handles its own touch is
 * swallowed rather than propagated.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class CustomDrawerLayout extends DrawerLayout {

	public CustomDrawerLayout(final Context context) {
		this(context, null);
	}

	public CustomDrawerLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomDrawerLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(final View p, final View child) {
				// The check limits the work to children of this layout. Child 0 is taken as the
				// main content and keeps its own touch handling.
				if (CustomDrawerLayout.this == p) {
					if (child != CustomDrawerLayout.this.getChildAt(0)) {
						child.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(final View v, final MotionEvent e) {
								// Consume every touch on the drawer views.
								return true;
							}
						});
					}
				}
			}

			@Override
			public void onChildViewRemoved(final View p, final View child) {
				if (CustomDrawerLayout.this == p) {
					if (child != CustomDrawerLayout.this.getChildAt(0)) {
						child.setOnTouchListener(null);
					}
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent motionEvent) {
		boolean isConsumed = false;
		try {
			isConsumed = super.onTouchEvent(motionEvent);
		} catch (IllegalArgumentException e) {
			// The event is treated as not consumed.
		}
		return isConsumed;
	}

}
