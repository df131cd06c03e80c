/*
 * Pauses and resumes an ImageLoader as a RecyclerView's scroll state changes, so thumbnail loading
 * can be held back while the list moves. Idle always resumes, while dragging and settling pause
 * only when their own flag is set. After the state is handled, scroll events are passed on to a
 * second scroll listener whenever that field is non-null.
 */
package com.elsadex.libs.spa.listeners;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An implementation of {@link RecyclerView.OnScrollListener} for {@link com.nostra13.universalimageloader.core.ImageLoader}
 * management during list or image tray scrolling.
 */
public class NewPauseOnScrollListener extends RecyclerView.OnScrollListener {
    private ImageLoader imageLoader; // UIL dependency
    private final boolean pauseOnDrag;
    private final boolean pauseOnSettle;
    private final RecyclerView.OnScrollListener scrollListener; // client provided listener

    // Constructor when no frills needed
    public NewPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnDrag, boolean pauseOnSettle) {
        this(imageLoader, pauseOnDrag, pauseOnSettle, null);
    }

    /**
     * Private constructor used by the public one, which passes null for the extra listener.
     */
    private NewPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnDrag, boolean pauseOnSettle, RecyclerView.OnScrollListener scrollListener) {
        this.imageLoader = imageLoader;
        this.pauseOnDrag = pauseOnDrag;
        this.pauseOnSettle = pauseOnSettle;
        this.scrollListener = null;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            // Resuming on every return to idle, whatever the flags, means a pause from either
            // moving state is undone once scrolling stops.
            case RecyclerView.SCROLL_STATE_IDLE:
                imageLoader.resume();
                break;
            // Example: with pauseOnDrag false and pauseOnSettle true, a finger drag keeps loading
            // but the fling that follows pauses it until idle.
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnDrag) {
                    imageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnSettle) {
                    imageLoader.pause();
                }
                break;
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (scrollListener != null) {
            scrollListener.onScrolled(recyclerView, dx, dy);
        }
    }
}
