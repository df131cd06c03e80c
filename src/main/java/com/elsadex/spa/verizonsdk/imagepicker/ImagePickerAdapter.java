/*
 * Shows cloud thumbnails as square grid cells and keeps the checked positions in a
 * SparseBooleanArray shared with its caller. Binding picks an http or local file URI and marks
 * checked cells as activated with a visible tick. It can also recolor the selection drawables, and
 * it starts an image load whose listener sets the cell's tag once the image is shown.
 * toggleSelection changes the checked array within the options' limit and rebinds the cell, while
 * addThumbnails appends pages at the end.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsadex.spa.verizonsdk.R;
import com.elsadex.spa.verizonsdk.models.ThumbnailContent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

class ImagePickerAdapter extends RecyclerView.Adapter {
    /**
     * Both values are read once, when the class is first initialized. ImagePicker must therefore
     * be built first, and a later build with other options does not change them.
     */
    private static final int imageCheckColor = ImagePicker.options.getImageCheckColor();
    private static final int maxSelectionCount = ImagePicker.options.getMaxSelectionCount();
    private Context context;
    private ArrayList<ThumbnailContent> items;
    private ImageSize imageSize;
    private SparseBooleanArray checkedItems;
    private int itemSize;
    private AlertDialog limitDialog;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder imageViewHolder = (ViewHolder) viewHolder;
        ThumbnailContent content = this.items.get(position);

        String thumbnail = content.getThumbnail();
        String localFile = String.format("file://%s", thumbnail);


        String url = null;
        if (thumbnail.startsWith("http")) {
            url = thumbnail;
        } else {
            url = localFile;
        }

        boolean checked = this.checkedItems.get(position, false);
        imageViewHolder.itemView.setActivated(checked);
        View selection_tick, selection_background;
        selection_tick = imageViewHolder.itemView.findViewById(R.id.d);
        selection_background = imageViewHolder.itemView.findViewById(R.id.a);
        // Only a nonzero color is applied, and only to checked cells; otherwise the drawables
        // keep their own colors.
        if (imageCheckColor != 0 && checked) {
            int strokeWidth = (int) (this.context.getResources().getDimension(R.dimen.picker_check_stroke));

            // The backgrounds must be StateListDrawables whose first child is a GradientDrawable
            // for the frame and a ColorDrawable for the tick; any other drawables make these casts
            // fail.
            StateListDrawable listDrawable = (StateListDrawable) selection_background.getBackground();
            DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) listDrawable.getConstantState();
            Drawable[] drawableItems = dcs.getChildren();
            GradientDrawable gradientDrawableItem = (GradientDrawable) drawableItems[0];
            gradientDrawableItem.setStroke(strokeWidth, imageCheckColor);

            StateListDrawable tickListDrawable = (StateListDrawable) selection_tick.getBackground();
            DrawableContainer.DrawableContainerState tickDcs = (DrawableContainer.DrawableContainerState) tickListDrawable.getConstantState();
            Drawable[] tickItems = tickDcs.getChildren();
            ColorDrawable colorDrawable = (ColorDrawable) tickItems[0];
            colorDrawable.setColor(imageCheckColor);
        }

        if (checked) {
            selection_tick.setVisibility(View.VISIBLE);
        } else {
            selection_tick.setVisibility(View.GONE);
        }

        // Each bind makes a fresh listener with retry count 0 for this position and content.
        ImageViewAware imageAware = new ImageViewAware(imageViewHolder.imageView, false);
        CustomImageLoadingListener loadingListener = new CustomImageLoadingListener(imageViewHolder, position, content, imageSize);
        CustomImageLoadingProgressListener progressListener = new CustomImageLoadingProgressListener();

        ImageLoader.getInstance().displayImage(url, imageAware, null, imageSize, loadingListener, progressListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.picker_cell, viewGroup, false);

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Cells are square, with itemSize pixels on each side.
        lp.width = this.itemSize;
        lp.height = this.itemSize;
        view.setLayoutParams(lp);

        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    public ImagePickerAdapter(Context aContext, int anItemSize, int anImageSize,
                              SparseBooleanArray aCheckedItems) {
        this.items = new ArrayList<ThumbnailContent>();
        this.itemSize = anItemSize;
        this.imageSize = new ImageSize(anImageSize, anImageSize);
        this.checkedItems = aCheckedItems;
        this.context = aContext;

        // The dialog is built once with the limit in its message, and toggleSelection shows it
        // each time the limit is hit.
        limitDialog = new AlertDialog.Builder(this.context).setMessage(this.context.getString(R.string.picker_limit_message, maxSelectionCount))
                .setPositiveButton(R.string.picker_ok, null)
                .create();
    }

    public final void toggleSelection(int checkPosition) {
        boolean value = this.checkedItems.get(checkPosition, false);
        if (value) {
            this.checkedItems.delete(checkPosition);
        } else {
            // A value of -1 means no limit. With a limit of 100 and 100 cells checked, checking
            // another cell only shows the dialog, while unchecking is always allowed.
            if (maxSelectionCount != -1 && this.checkedItems.size() >= maxSelectionCount) {
                limitDialog.show();
            } else {
                this.checkedItems.put(checkPosition, true);
            }
        }

        // The cell is rebound in every case, so the tick and activated state follow the array.
        this.notifyItemChanged(checkPosition);
    }

    public final void addThumbnails(ArrayList<ThumbnailContent> thumbnails) {
        // The insert range starts at the count before appending, so with 20 items and a page of
        // 20, positions 20 to 39 are announced.
        int insertStart = this.getItemCount();
        items.addAll(thumbnails);
        Log.d("ImagePicker", String.format("Total images loaded %d", items.size()));
        notifyItemRangeInserted(insertStart, thumbnails.size());
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public final int getCheckedCount() {
        return this.checkedItems.size();
    }

    /**
     * Returns the adapter's own array, not a copy.
     */
    public final SparseBooleanArray getCheckedItems() {
        return this.checkedItems;
    }

    public final void releaseItems() {
        items.clear();
        // With items null, getItemCount reports 0.
        items = null;
    }

}
