/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. setRecyclerView
 * registers an item touch listener that feeds each intercepted event to a GestureDetector. The
 * detector's tap and long-press callbacks find the child under the touch and pass its adapter
 * position and item id to whichever listener is set. The helper tags the RecyclerView with itself
 * under R.id.gX, so at most one helper drives a given view. Detaching clears the tag, the touch
 * listener and the detector together.
 */
package com.bridato.syncdrive.android.ui.gui;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;

public class RecyclerViewClickHelper {

    private RecyclerView recyclerView;

    private OnItemLongClickListener itemLongClickListener;

    private OnItemClickListener itemClickListener;

    private GestureDetector gestureDetector;

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Checking gestureDetector also proves recyclerView is set, because setRecyclerView
            // assigns both or clears both at the same time.
            if (itemClickListener != null && gestureDetector != null) {
                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null) {
                    int position = recyclerView.getChildPosition(view);
                    // A child without an adapter position reports NO_POSITION (-1); such touches
                    // are dropped instead of being reported with a bogus position.
                    if (RecyclerView.NO_POSITION != position) {
                        long itemId = recyclerView.getChildItemId(view);
                        itemClickListener.onItemClick(recyclerView,
                                view,
                                position,
                                itemId);
                    }
                }
            }
            // Returns the superclass result (false for SimpleOnGestureListener), so the tap is
            // reported without claiming the event.
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (itemLongClickListener != null && gestureDetector != null) {
                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null) {
                    int position = recyclerView.getChildPosition(view);
                    if (RecyclerView.NO_POSITION != position) {
                        long itemId = recyclerView.getChildItemId(view);
                        itemLongClickListener.onItemLongClick(recyclerView,
                                view,
                                position,
                                itemId);
                    }
                }
            }
        }
    };

    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Every event goes to the detector, but false is returned, so the RecyclerView never
            // routes the gesture to onTouchEvent and scrolling and child views still receive the
            // touches; that is why onTouchEvent is empty.
            gestureDetector.onTouchEvent(e);
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean shouldDisallow) {
        }
    };

    public final RecyclerViewClickHelper.OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    public final void setOnItemClickListener(
            final RecyclerViewClickHelper.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public final void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Passing the current view again does nothing. Otherwise the old view is unhooked first. For a
     * new non-null view, the method detaches any other helper found in the view's R.id.gX tag,
     * builds a detector on the view's context, registers the touch listener and tags the view with
     * this helper. Passing null only detaches.
     */
    public final void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != recyclerView) {
            if (this.recyclerView != null) {
                this.recyclerView.setTag(R.id.gX, null);
                this.recyclerView.removeOnItemTouchListener(touchListener);
                gestureDetector = null;
            }
            this.recyclerView = recyclerView;
            if (this.recyclerView != null) {
                RecyclerViewClickHelper otherHelper = RecyclerViewClickHelper.class
                        .cast(recyclerView.getTag(R.id.gX));
                // The other helper is detached before the tag is overwritten; its own
                // setRecyclerView(null) clears the tag and removes its touch listener from this
                // same view, so two helpers never both report clicks.
                if (otherHelper != null && otherHelper != RecyclerViewClickHelper.this) {
                    otherHelper.setRecyclerView(null);
                }
                gestureDetector = new GestureDetector(this.recyclerView.getContext(),
                        gestureListener);
                recyclerView.addOnItemTouchListener(touchListener);
                this.recyclerView.setTag(R.id.gX, this);
            }
        }
    }

    public interface OnItemClickListener {

        public void onItemClick(RecyclerView recyclerView, View view, int position, long id);
    }

    public interface OnItemLongClickListener {

        public void onItemLongClick(RecyclerView recyclerView, View view, int position, long id);
    }
}
