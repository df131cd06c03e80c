package com.elsadex.libs.spa.listeners;

/**
 * Callback listener interface to a library client to get updated
 * after an image drag operation finishes
 *
 * @see com.elsadex.libs.spa.adapters.ImageTrayAdapter
 */
public interface ImageTrayDragListener {

    /**
     * Called by the sample drag handler when a drag operation finished
     * providing information about where the drop occurred and what image
     * is being dragged
     * @param x x-coordinate of where drop occurred
     * @param y y-coordinate of where drop occurred
     * @param draggedImageIndex index of dragged image
     *
     * @see DragEventListener#onDrag(android.view.View, android.view.DragEvent)
     */
    void onImageDropped(float x, float y, int draggedImageIndex);
}
