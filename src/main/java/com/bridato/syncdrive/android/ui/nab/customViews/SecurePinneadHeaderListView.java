/*
 * Wraps a pinned-header list so that any Exception thrown by the superclass while drawing children
 * or handling a touch is caught rather than propagated. When a listener is set, each caught
 * failure is logged at verbose level and the listener is asked to restart its loader. With no
 * listener, the failure is dropped silently.
 */
package com.bridato.syncdrive.android.ui.nab.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.bridato.syncdrive.android.ui.nab.adapters.CloudContactsAdapter;
import com.bridato.syncdrive.android.ui.pulltoRefresh.pinnedheader.PinnedHeaderListView;

/**
 * Pinned header list view that catches exceptions thrown while drawing or handling touch events
 * and asks the listener to restart its loader instead of crashing.
 */
public class SecurePinneadHeaderListView extends PinnedHeaderListView {

    /**
     * Receives restartLoader() after a caught failure; while it is null, failures are swallowed
     * with no log and no callback.
     */
    private CloudContactsAdapter.CloudContactsListener mListener;

    public SecurePinneadHeaderListView(Context context) {
        super(context);
    }

    public SecurePinneadHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecurePinneadHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (final Exception e) {
            if (mListener != null) {
                Log.v(SecurePinneadHeaderListView.class.getSimpleName(), "dispatchDraw Crash caught restart loader");
                mListener.restartLoader();
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Starts as false so that a touch whose handling threw is reported as not consumed.
        boolean result = false;
        try {
            result = super.onTouchEvent(ev);
        } catch (final Exception e) {
            if (mListener != null) {
                Log.v(SecurePinneadHeaderListView.class.getSimpleName(), "onTouchEvent Crash caught restart loader");
                mListener.restartLoader();
            }
        }
        return result;
    }
}
