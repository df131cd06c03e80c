/*
 * Backs the list cell that asks for more photos: it shows a fixed add image, tags its ImageView
 * with -1 so ViewHolder's touch handler leaves it alone, and forwards any tap on the cell to
 * AddMorePhotosListener.onAddMorePhotos.
 */
package com.elsadex.libs.spa.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.libs.spa.R;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;

public class AddMorePhotosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private AddMorePhotosListener listener;

    public ImageView imageView;

    public AddMorePhotosViewHolder(View v, AddMorePhotosListener listener) {
        super(v);

        imageView = (ImageView) v.findViewById(R.id.image_view);
        imageView.setImageResource(R.drawable.add_more_image);

        this.listener = listener;

        imageView.setImageResource(R.drawable.add_more_image);

        // The Integer -1 prints as "-1", the value ViewHolder.onTouch compares against.
        imageView.setTag(-1);

        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        listener.onAddMorePhotos();
    }
}
