/*
 * Makes a photo grid cell draggable. On touch down it arms a drag and posts a delayed check, which
 * starts a plain-text drag carrying the cell's tag unless the finger has lifted or the gesture was
 * cancelled close to where it began. The touch fields are shared between onTouch calls and that
 * delayed Runnable.
 */
package com.elsadex.libs.spa.models;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.libs.spa.R;

public class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {


    public ImageView imageView;

    private boolean dragPending;
    private float currentY;
    private float downY;

    private int dragThreshold;
    private int longPressDelay = 100;

    public ViewHolder(View v) {
        super(v);

        imageView = (ImageView) v.findViewById(R.id.image_view);

        v.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {

        // Cells whose image tag prints as "-1", such as the add-more cell, get false, leaving
        // their touches unconsumed.
        if(!imageView.getTag().toString().equals("-1")) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downY = event.getY();
                currentY = downY;
                // One eighth of the cell height; a 160 px cell gives a 20 px threshold.
                dragThreshold = view.getHeight() / 8;
                dragPending = true;
                // Fires longPressDelay (100 ms) later on this thread's Looper; the drag only
                // starts if dragPending is still true then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dragPending) {

                            ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());
                            ClipData dragData = new ClipData((CharSequence) view.getTag(), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
                            view.startDrag(dragData, myShadow, view, 0);
                        }
                    }
                }, longPressDelay);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                dragPending = false;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancel clears the pending drag only when vertical travel since ACTION_DOWN is
                // under the threshold. currentY holds the last ACTION_MOVE position, or the
                // ACTION_DOWN position if no move has arrived.
                if (Math.abs(currentY - downY) < dragThreshold) {
                    dragPending = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                currentY = event.getY();
            }
            // Consuming ACTION_DOWN keeps the later MOVE, UP and CANCEL events of the gesture
            // coming here.
            return true;
        } else {
            return false;
        }
    }
}
