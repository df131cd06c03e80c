/*
 * Pauses and resumes a Universal Image Loader ImageLoader as a RecyclerView's scroll state
 * changes. Two flags choose whether dragging, settling after a fling, or both should stop image
 * loading. Returning to idle always resumes loading.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

class RecyclerViewPauseOnScrollListener extends RecyclerView.OnScrollListener {

    private final ImageLoader imageLoader;
    private final boolean pauseOnDrag;
    private final boolean pauseOnFling;
    private final RecyclerView.OnScrollListener externalListener;

    public RecyclerViewPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnDrag, boolean pauseOnFling) {
        this(imageLoader, pauseOnDrag, pauseOnFling, null);
    }

    private RecyclerViewPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnDrag, boolean pauseOnFling, RecyclerView.OnScrollListener customListener) {
        this.imageLoader = imageLoader;
        this.pauseOnDrag = pauseOnDrag;
        this.pauseOnFling = pauseOnFling;
        externalListener = null;
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState) {
        switch (scrollState) {
            // Idle resumes loading whatever the flags are set to. For example, with pauseOnDrag
            // true and pauseOnFling false, a drag pauses the loader and the following settle
            // leaves it paused. Loading only resumes when scrolling stops completely.
            case RecyclerView.SCROLL_STATE_IDLE:
                imageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnDrag) {
                    imageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnFling) {
                    imageLoader.pause();
                }
                break;
        }
        // A delegate is called after the pause or resume decision has been made. It therefore sees
        // the loader already paused or resumed for this state.
        if (null != externalListener) {
            externalListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (null != externalListener) {
            externalListener.onScrolled(view, dx, dy);
        }
    }
}
