/*
 * RecyclerView with an optional IndexScroller layered over the list. The scroller gets the first
 * chance at each touch, is drawn after the list, is resized with it and is told when scrolling
 * goes idle; a fling makes it show. The @Inject fields are filled during construction from the
 * application context, which must implement Injector. Until initIndexScroller is called,
 * indexScroller is null and every hook skips it.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh.indexable;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.view.GestureDetectorFactory;

import javax.inject.Inject;

public class RecycleIndelibleListView extends RecyclerView {

	public IndexScroller indexScroller;

    @Inject
    GestureDetectorFactory mGestureDetectorFactory;
    @Inject
    IndexScrollerFactory mIndexScrollerFactory;
    @Inject
    Log mLog;

	public static class MyListScrollListener extends RecyclerView.OnScrollListener {

		RecycleIndelibleListView listView;

		MyListScrollListener(RecycleIndelibleListView listView) {
			this.listView = listView;
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
			super.onScrollStateChanged(recyclerView, scrollState);

			switch (scrollState) {
				// Only the idle state is acted on; dragging and settling are ignored.
				case RecyclerView.SCROLL_STATE_IDLE:
					if (listView.indexScroller != null) {
						listView.indexScroller.onScrollIdle();
					}
					break;
			}
		}
	}

	protected GestureDetector gestureDetector;

	public static class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		protected RecycleIndelibleListView listView;

		public MySimpleOnGestureListener(RecycleIndelibleListView listView) {
			this.listView = listView;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

			if (listView.indexScroller != null) {
				listView.indexScroller.show();
			}
			return super.onFling(event1, event2, velocityX, velocityY);
		}
	}

	boolean touchSuppressed;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean intercepted = false;
		// When the index scroller consumes the event, neither the gesture detector nor
		// RecyclerView sees it, and the event is reported as handled.
		if (indexScroller == null || !indexScroller.handleTouchEvent(ev)) {

			if (gestureDetector == null) {
				// Created lazily on the first touch that reaches the list, so its listener can
				// report flings back to this view.
				gestureDetector = GestureDetectorFactory.createGestureDetector(getContext(),
						new MySimpleOnGestureListener(this));
			}
			gestureDetector.onTouchEvent(ev);

			// With touchSuppressed set, the gesture detector still sees the event but
			// RecyclerView's own handling does not, and the event is still reported as consumed.
			if (!touchSuppressed) {
				intercepted = super.onTouchEvent(ev);
			} else {
				intercepted = true;
			}
		} else {
			intercepted = true;
		}
		return intercepted;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean intercepted = false;
		// Returning true here when the scroller handles the event sends the rest of the gesture to
		// onTouchEvent instead of the children.
		if (indexScroller != null && indexScroller.handleTouchEvent(ev)) {
			intercepted = true;
		}
		if (!intercepted) {
			intercepted = super.onInterceptTouchEvent(ev);
		}
		return intercepted;
	}

	public RecycleIndelibleListView(Context context) {
		this(context, null);
	}

	public RecycleIndelibleListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecycleIndelibleListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        ((Injector) context.getApplicationContext()).inject(this);
	}

	public final void initIndexScroller(boolean fastScrollEnabled) {

		// The null check makes repeated calls keep the first scroller and its scroll listener.
		if (indexScroller == null) {
			indexScroller = IndexScrollerFactory.createIndexScroller(getContext(), this);
			setOnScrollListener(new MyListScrollListener(this));
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Drawing after super puts the index on top of the list items.
		if (indexScroller != null && canvas != null) {
			indexScroller.drawIndex(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (indexScroller != null) {
			indexScroller.updateSize(w, h);
		}
	}

    @Override
    public void stopScroll() {
        // A NullPointerException from RecyclerView.stopScroll is swallowed and logged at debug
        // level instead of propagating.
        try {
            super.stopScroll();
        } catch (NullPointerException npe) {
            mLog.d("RecyclerView", "NPE caught in stopScroll");
        }
    }
}
