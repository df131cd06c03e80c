package com.elsadex.libs.spa.listeners;

import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.libs.spa.R;

/**
 * Sample drag handler that looks at mime type during a drag event
 * and then provides callbacks which allow client code to read
 * the basics about the target location and the source image
 *
 * @see com.elsadex.libs.spa.adapters.ImageTrayAdapter
 *
 */
public class DragEventListener implements View.OnDragListener {
    private ImageTrayDragListener dragListener;
    // View that is being dragged
    View draggedView;

    public DragEventListener(ImageTrayDragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        final int action = event.getAction();

        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The local state is captured only for plain-text drags, and only when a clip
                // description is present.
                draggedView = null;
                final ClipDescription clipDescription = event.getClipDescription();
                if (clipDescription != null &&
                    clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    draggedView = (View) event.getLocalState();
                }
                break;
            case DragEvent.ACTION_DROP:
                if (draggedView == null) {
                    break;
                }
                // Views without tray_image, or with no tag yet, produce no callback.
                final ImageView imageView = (ImageView) draggedView.findViewById(R.id.tray_image);
                if (imageView != null && imageView.getTag() != null) {
                    // Extract the index that we set in the tag when the image finished loading
                    int dragIndex = -1;
                    try {
                        // A tag of -1 parses fine, so an image that never loaded still reaches the
                        // callback with -1.
                        dragIndex = Integer.parseInt(imageView.getTag().toString());
                    }
                    catch (NumberFormatException e) {
                        // don't cause loading image to break program logic, just default to an invalid index.
                    }

                    // The event contains the drop x and y coordinates
                    float x = event.getX();
                    float y = event.getY();
                    dragListener.onImageDropped(x, y, dragIndex);
                }
                break;
            default:
                break;
        }

        // Returning true for every action, ACTION_DRAG_STARTED included, keeps this view receiving
        // the rest of the drag's events.
        return true;
    }
}
