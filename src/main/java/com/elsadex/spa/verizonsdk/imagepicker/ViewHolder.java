/*
 * Holds one cell of the image picker grid and keeps its thumbnail ImageView, so binding does not
 * have to search the view tree again.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.spa.verizonsdk.R;

final class ViewHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;

    public ViewHolder(View view) {
        super(view);
        imageView = (ImageView) view.findViewById(R.id.thumbnail_image);
    }
}
