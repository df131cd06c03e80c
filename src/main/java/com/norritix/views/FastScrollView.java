/*
 * Wraps a ListView child and lets a touch that starts in a 32dp strip along the right edge take
 * over scrolling. The down event is intercepted only when the list's adapter, unwrapped from a
 * HeaderViewListAdapter, supplies a non-empty section array. While the finger drags, its vertical
 * position picks a section proportionally and the list jumps to that section's position. The
 * listener hears when dragging starts and ends.
 */
package com.norritix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

/**
 * Holds a list; dragging along its right edge jumps the list to the section under the finger
 * (the sections come from the list's adapter).
 */
public class FastScrollView extends FrameLayout {

	/**
	 * updateSections recognises only adapters that implement this subinterface; implementing
	 * android.widget.SectionIndexer directly is not enough.
	 */
	public interface SectionIndexer extends android.widget.SectionIndexer {
	}

	public interface FastScrollListener {
		void onFastScrollStarted();

		void onFastScrollFinished();
	}

	private static final int THUMB_WIDTH_DP = 32;

	private FastScrollListener mListener;
	private Object[] mSections;
	private SectionIndexer mIndexer;
	private boolean mDragging;

	public FastScrollView(Context context) {
		super(context);
	}

	public FastScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFastScrollListener(FastScrollListener listener) {
		mListener = listener;
	}

	/**
	 * Returns the first direct child that is a ListView, or null. With null, the sections stay
	 * cleared and edge dragging stays off.
	 */
	private ListView getList() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ListView)
				return (ListView) child;
		}
		return null;
	}

	/**
	 * Reads the sections again from the list's adapter.
	 */
	public void updateSections() {
		// Clearing first means that a missing list or an adapter that does not index leaves both
		// fields null, which turns edge dragging off.
		mIndexer = null;
		mSections = null;
		ListView list = getList();
		if (list == null)
			return;
		Adapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (adapter instanceof SectionIndexer) {
			mIndexer = (SectionIndexer) adapter;
			mSections = mIndexer.getSections();
		}
	}

	private boolean onEdge(float x) {
		// The strip width in pixels is 32dp times the density. At density 2.0 on a 720px-wide
		// view, that means x >= 656.
		return x >= getWidth() - THUMB_WIDTH_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Sections are read again on every edge press, so adapter changes since the last touch are
		// seen. Returning true sends the rest of this gesture to onTouchEvent instead of the list.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && onEdge(ev.getX())) {
			updateSections();
			if (mSections != null && mSections.length > 0)
				return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!onEdge(ev.getX()) || mSections == null || mSections.length == 0)
				return false;
			// mDragging gates the move and up handling, so only a gesture that began on the edge
			// scrolls or reports finishing.
			mDragging = true;
			if (mListener != null)
				mListener.onFastScrollStarted();
			scrollTo(ev.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDragging)
				scrollTo(ev.getY());
			return mDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				if (mListener != null)
					mListener.onFastScrollFinished();
				return true;
			}
			return false;
		}
		return super.onTouchEvent(ev);
	}

	private void scrollTo(float y) {
		ListView list = getList();
		if (list == null || mIndexer == null || mSections == null || mSections.length == 0)
			return;
		float fraction = Math.max(0, Math.min(1, y / Math.max(1, getHeight())));
		// Maps y to a section. With 26 sections on a 520px view, y=260 gives fraction 0.5 and
		// section 13. A y at the very bottom gives 26, which is clamped to 25.
		int section = Math.min(mSections.length - 1, (int) (fraction * mSections.length));
		list.setSelection(mIndexer.getPositionForSection(section));
	}
}
