package com.elsadex.libs.spa.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.R;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.models.AddMorePhotosViewHolder;
import com.elsadex.libs.spa.models.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

/**
 * RecyclerView adapter showing image thumbnails, optionally preceded by an
 * "Add More Images" item.
 */
public class ImageTrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<FFImage> images;
    private int itemWidth;
    private boolean showAddMore;
    private AddMorePhotosListener addMoreListener;
    private ImageSize thumbnailSize;
    /**
     * Shared by every adapter instance, so all trays load with the same options.
     */
    private static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.image_placeholder)
            .imageScaleType(ImageScaleType.EXACTLY)
            .showImageOnFail(R.drawable.image_fallback)
            .cacheInMemory(true)
            .considerExifParams(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();

    /**
     * Constructor
     * @param images array of images to display
     * @param width maximum width for an image
     * @param showAddMore True if we should show the "Add More Images" add button requiring a special view type
     * @param addMoreListener listener for the "Add More Images" button click event (so you get notified when user clicks the button)
     */
    public ImageTrayAdapter(List<FFImage> images, int width, boolean showAddMore, AddMorePhotosListener addMoreListener) {
        this.images = images;
        this.itemWidth = width;
        // Integer halving, e.g. a width of 301 gives a 150 x 150 decode size.
        this.thumbnailSize = new ImageSize((itemWidth / 2), (itemWidth / 2)); // need thumbnail
        this.showAddMore = showAddMore;
        this.addMoreListener = addMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        //add the "add photos" view type if needed
        if (showAddMore && position == 0) {
            // View type 0 is the add button. onCreateViewHolder relies on this value to pick the
            // holder.
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_tray_item, parent, false);

        // set maximum width of item view to maximum width of each image canvas
        ViewGroup.LayoutParams viewParams = itemLayoutView.getLayoutParams();
        // Both view types get the same layout and width. Only the holder class differs.
        viewParams.width = itemWidth;
        itemLayoutView.setLayoutParams(viewParams);

        return viewType == 0 ? new AddMorePhotosViewHolder(itemLayoutView, addMoreListener) : new ViewHolder(itemLayoutView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof AddMorePhotosViewHolder) {
            return; //nothing to do
        }

        ViewHolder holder = (ViewHolder) viewHolder;

        //magic adjusted position for when we toggle showing the "add button"
        position = position - (showAddMore ? 1 : 0);
        // After the shift, position is a list index in 0..images.size()-1, because getItemCount
        // adds exactly one for the button.
        FFImage image = images.get(position);
        String imagePath = image.getThumbnailUrl();
        // if the image path doesn't start with "http", treat it as a local file
        String uri = imagePath.startsWith("http") ? imagePath : String.format("file://%s", imagePath);
        ImageViewAware imageAware = new ImageViewAware(holder.imageView, false);
        // Each bind creates a fresh listener with retries reset to 0, so a recycled holder starts
        // over.
        CustomImageLoadingListener listener = new CustomImageLoadingListener(holder, image,
                imageAware, displayOptions, thumbnailSize);
        CustomImageLoadingProgressListener progressListener = new CustomImageLoadingProgressListener();
        ImageLoader.getInstance().displayImage(uri, imageAware, displayOptions, thumbnailSize, listener, progressListener);

    }

    /**
     * @return a count of the images plus our special add button
     */
    @Override
    public int getItemCount() {
        int count = images.size();
        // e.g. 5 images with the add button shown gives 6 items.
        count += (showAddMore ? 1 : 0);
        return count;
    }

    /**
     * Call this when there is a new image tray to use
     */
    public final void setImages(List<FFImage> images) {
        // The list is held by reference, so later changes to it also need a notify call before
        // they show.
        this.images = images;
        // Redraws every row, since the new list may differ in size and order.
        notifyDataSetChanged();
    }
}
