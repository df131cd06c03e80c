/*
 * Turns taps on a RecyclerView's rows into item-click callbacks. A GestureDetector looks at each
 * touch event before the RecyclerView handles it. When the detector reports a completed single tap
 * over a child view, the listener gets that view and its adapter position.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class RecyclerItemOnClickListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener listener;
    private GestureDetector gestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public RecyclerItemOnClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report true for the lifting
                // finger of a tap. The other gesture methods keep their default false, so drags
                // and flings still reach the RecyclerView for scrolling.
                return true;
            }

        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        boolean determineResult = false;

        // The touched child is looked up before the detector runs, so the detector sees every
        // event even when it lands between items. A tap is only reported when it is over a child
        // and a listener is set.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a view that is
            // not bound to an adapter item, so the listener must handle -1.
            listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
            determineResult = true;
        }

        return determineResult;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
