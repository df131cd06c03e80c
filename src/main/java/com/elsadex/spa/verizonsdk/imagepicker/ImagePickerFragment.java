/*
 * Runs the cloud image picker screen. It sets up the image loader and the grid, loads a cursor of
 * image rows through loader 17, and reads the cursor one page at a time. Each page is built into
 * contentMap and every token in it is sent to the cloud service. onThumbnailReceived counts the
 * answers and posts the page to the adapter once all have arrived. submitSelection reuses the same
 * map and counter for the checked rows and hands the result to the hosting activity instead. The
 * submitting flag tells which path the answers belong to, and the methods sharing the map and
 * counter are synchronized.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsadex.spa.verizonsdk.R;
import com.elsadex.spa.verizonsdk.VerizonCloudImagePickerActivity;
import com.elsadex.spa.verizonsdk.models.ThumbnailContent;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.minonia.cloud.sdk.CloudCommunicationService;
import com.minonia.cloud.sdk.CloudInterfaceCallbackv2;
import com.minonia.cloud.sdk.MediaProviderInformation;
import com.minonia.cloud.sdk.Share;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class ImagePickerFragment extends Fragment implements LoaderManager.LoaderCallbacks, CloudInterfaceCallbackv2 {
    private static final String[] IMAGE_EXTENSIONS = {"jpeg", "jpg", "png"};
    /**
     * Read once, when the class is first initialized, so ImagePicker must be built before this
     * class is used; rows sort descending by the column named by getDisplayName().
     */
    private static final String sortOrder = ImagePicker.providerInfo.getDisplayName() + " desc";
    ImagePickerAdapter adapter;
    boolean submitting;
    private PickerOptions options;
    private ArrayList<String> selectedTokens;
    private MediaProviderInformation providerInfo = ImagePicker.providerInfo;
    private CloudCommunicationService communicationService = ImagePicker.communicationService;
    private RecyclerView recyclerView;
    private Cursor cursor;
    private SparseBooleanArray checkedItems;
    private ActionBar actionBar;
    /**
     * Column indexes are set when the cursor arrives and are shared by every instance.
     */
    private static int tokenColumnIndex;
    private static int checksumColumnIndex;
    private static int widthColumnIndex;
    private static int heightColumnIndex;
    private static int orientationColumnIndex;
    /**
     * Rows read per page, equal to the scroll listener's threshold, which is 20 with 4 spans.
     */
    private static int pageSize;
    private static String selection;
    private int loadedCount = 0;
    private LinkedHashMap<String, ThumbnailContent> contentMap;
    private EndlessRecyclerViewScrollListener endlessScrollListener;
    private RecyclerView.OnItemTouchListener touchListener;
    private RecyclerViewPauseOnScrollListener pauseScrollListener;

    @Override
    public void onLoadFinished(Loader cLoader, Object data) {
        Cursor aCursor = (Cursor) data;

        switch (cLoader.getId()) {
            case 17:
                this.cursor = aCursor;
                Log.d("ImagePicker", String.format("Cursor has %d entries", this.cursor.getCount()));
                // getColumnIndex gives -1 for a name the cursor lacks. The first page is read from
                // row 0 only after all five indexes are set.
                tokenColumnIndex = this.cursor.getColumnIndex(providerInfo.getPreviewUrl());
                checksumColumnIndex = this.cursor.getColumnIndex(providerInfo.getThumbnailUrl());
                widthColumnIndex = this.cursor.getColumnIndex(providerInfo.getContentType());
                heightColumnIndex = this.cursor.getColumnIndex(providerInfo.getMimeType());
                orientationColumnIndex = this.cursor.getColumnIndex(providerInfo.getDescription());

                loadContentFromCursor(0);
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + cLoader.getId());
        }

    }

    public final synchronized void submitSelection() {
        submitting = true;
        // A new map drops the last page, so onThumbnailReceived ignores any answers still pending
        // for it.
        contentMap = new LinkedHashMap<String, ThumbnailContent>();
        loadedCount = 0;

        this.checkedItems = adapter.getCheckedItems();

        if (adapter.getCheckedCount() > 0) {
            for (int i = 0; i < this.checkedItems.size(); i++) {
                // Checked keys are adapter positions and are used here as cursor row numbers.
                this.cursor.moveToPosition(this.checkedItems.keyAt(i));
                String token = this.cursor.getString(tokenColumnIndex);
                String checksum = this.cursor.getString(checksumColumnIndex);
                int width = this.cursor.getInt(widthColumnIndex);
                int height = this.cursor.getInt(heightColumnIndex);
                int orientation = this.cursor.getInt(orientationColumnIndex);

                ThumbnailContent content = new ThumbnailContent(token, checksum, width, height, orientation);
                contentMap.put(token, content);
            }

            // Here false is passed where page loads pass true, and onThumbnailReceived returns the
            // answers to the activity once all have arrived.
            requestThumbnails(false);
        } else {
            ((VerizonCloudImagePickerActivity) ImagePickerFragment.this.getActivity()).returnResult(new ArrayList<ThumbnailContent>(contentMap.values()), checkedItems);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.options = ImagePicker.options;
        this.checkedItems = ImagePicker.checkedItems;
        this.selectedTokens = ImagePicker.selectedTokens;

        this.recyclerView = (RecyclerView) inflater.inflate(R.layout.picker_grid, container, false);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        this.submitting = false;

        Context context = getContext();

        // ImageLoader.init does nothing when a configuration is already set, so the old loader is
        // destroyed first and the new configuration takes effect.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }

        File cacheDir = StorageUtils.getOwnCacheDirectory(getContext(), "cloud-thumbnail-cache");
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(ImagePicker.options.getImageLoadingPlaceHolderResId())
                .showImageOnFail(ImagePicker.options.getImageOnFailResId())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(5)
                .defaultDisplayImageOptions(displayImageOptions)
                .threadPriority(3)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCacheExtraOptions(360, 360)
                .build();

        ImageLoader.getInstance().init(config);

        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), options.getSpanCount());
        recyclerView.setLayoutManager(layoutManager);

        touchListener = new RecyclerItemOnClickListener(getContext(), new RecyclerItemOnClickListener.OnItemClickListener() {
            @Override
            public final void onItemClick(View aView, int position) {
                View countLabel = aView.findViewById(R.id.thumbnail_image);
                // The tag is -1 until the image has loaded and stays -1 for inactive content, so
                // clicks on such cells, and any click while submitting, are ignored.
                int imagePosition = (int) countLabel.getTag();
                if (imagePosition != -1 && !submitting) {
                    adapter.toggleSelection(position);
                    updateSelectionCount(adapter.getCheckedCount());
                }
            }
        });
        recyclerView.addOnItemTouchListener(touchListener);

        DisplayMetrics display = getResources().getDisplayMetrics();
        // Example: a 1080-pixel-wide screen with 4 spans gives 270-pixel cells, and with
        // scaledDensity 3 the images load at 90 pixels.
        int size = getResources().getDisplayMetrics().widthPixels / options.getSpanCount();
        int pixel = (int) (size / display.scaledDensity);

        adapter = new ImagePickerAdapter(getContext(), size, pixel, this.checkedItems);

        pauseScrollListener = new RecyclerViewPauseOnScrollListener(ImageLoader.getInstance(), true, false);
        recyclerView.addOnScrollListener(pauseScrollListener);

        endlessScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public final void onLoadMore(int page, int totalItemsLoadedCount) {
                Log.d("ImagePicker", String.format("onLoadMore(page= %d, totalItemsLoadedCount = %d)", page, totalItemsLoadedCount));
                // The loaded item count is the next cursor row, so after 20 items the next page
                // starts at row 20.
                loadContentFromCursor(totalItemsLoadedCount);
            }
        };
        pageSize = endlessScrollListener.getVisibleThreshold();
        recyclerView.addOnScrollListener(endlessScrollListener);

        ItemOffsetDecoration offsetDecoration = new ItemOffsetDecoration(getContext(), R.dimen.picker_item_offset);
        recyclerView.addItemDecoration(offsetDecoration);
        recyclerView.setAdapter(adapter);

        updateSelectionCount(adapter.getCheckedCount());

        // The cursor arrives later in onLoadFinished. Registering the callback lets
        // onThumbnailReceived receive answers for the requested tokens.
        getLoaderManager().initLoader(17, null, this);

        communicationService.addCallback(this);

        return this.recyclerView;
    }

    @Override
    public void onDestroy() {
        recyclerView.removeOnItemTouchListener(touchListener);
        recyclerView.removeOnScrollListener(endlessScrollListener);
        recyclerView.removeOnScrollListener(pauseScrollListener);

        communicationService.removeCallback(this);

        if (cursor != null) {
            cursor.close();
        }

        // Stops pending image tasks before the adapter is released.
        ImageLoader.getInstance().stop();

        adapter.releaseItems();
        // A null adapter makes any page posted after this point do nothing.
        adapter = null;

        providerInfo = null;
        communicationService = null;

        submitting = false;
        super.onDestroy();
    }

    public final synchronized void loadContentFromCursor(int index) {
        // Starting a new map and count means only answers for this page's tokens are counted.
        contentMap = new LinkedHashMap<>();
        loadedCount = 0;

        if (cursor.moveToPosition(index)) {
            int count = 0;
            do {
                String token = cursor.getString(tokenColumnIndex);
                // A repeated token is logged and its later row replaces the earlier entry, so the
                // page has fewer entries than rows read.
                if (contentMap.containsKey(token))
                    Log.e("ImagePicker", String.format("Duplicate content token found: %s", token));
                String checksumWithoutNamespace = cursor.getString(checksumColumnIndex);
                int width = cursor.getInt(widthColumnIndex);
                int height = cursor.getInt(heightColumnIndex);
                int orientation = cursor.getInt(orientationColumnIndex);

                // Rows with a size of zero or less are logged but still added.
                if (width <= 0 || height <= 0) {
                    Log.e("ImagePicker", String.format("Invalid image width/height found. W: %d, H: %d", width, height));
                }

                ThumbnailContent content = new ThumbnailContent(token, checksumWithoutNamespace, width, height, orientation);
                // Tokens selected earlier are marked inactive, so their cells never become
                // selectable.
                if (selectedTokens.contains(token))
                    content.setActive(false);
                contentMap.put(token, content);

                count++;
            } while (cursor.moveToNext() && count < pageSize);
        }

        // Nothing is requested for an empty page or during submission, which builds its own map.
        if (!contentMap.isEmpty() && !submitting)
            requestThumbnails(true);
    }

    private void requestThumbnails(boolean thumbnail) {
        Set<String> keySet = contentMap.keySet();
        String[] tokens = keySet.toArray(new String[keySet.size()]);
        // One request is sent per map entry, in the order the rows were read.
        for (int i = 0; i < tokens.length; i++) {
            ThumbnailContent content = contentMap.get(tokens[i]);
            communicationService.getThumbnail(content.getContentToken(), content.getChecksum(), thumbnail);
        }
    }

    public final void updateSelectionCount(int count) {
        if (options.shouldShowImageSelectionCount()) {
            // Locale.US keeps the number's formatting the same whatever the device locale.
            actionBar.setSubtitle(String.format(Locale.US, "Selected %d photos", count));
        }

        // Any exception from the cast or the call, such as a host of another type or no activity,
        // is caught and ignored.
        try {
            VerizonCloudImagePickerActivity element = ((VerizonCloudImagePickerActivity) getActivity());
            element.updateDoneButton(count);
        } catch (Exception e) {

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 17:
                // Matches rows whose getUploadUrl() column, lowercased, equals one of the three
                // extensions bound to the ? marks, and whose width and height columns are above
                // zero.
                selection = "( ( lower(" + providerInfo.getUploadUrl() + ") =? " +
                        " OR lower(" + providerInfo.getUploadUrl() + ") =? " +
                        " OR lower(" + providerInfo.getUploadUrl() + ") =? ) " +
                        "AND " + providerInfo.getContentType() + " > 0 " +
                        "AND " + providerInfo.getMimeType() + " > 0)";
                return new CursorLoader(getContext(), Uri.parse(providerInfo.getProviderId()), null,
                        selection, IMAGE_EXTENSIONS, sortOrder);
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoaderReset(Loader cLoader) {
        switch (cLoader.getId()) {
            case 17:
                Log.e("ImagePicker", "Cloud thumbnail cursor was reset");
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader id: " + cLoader.getId());
        }
    }

    // Receives the thumbnail location for a requested content token
    @Override
    public final synchronized void onThumbnailReceived(String contentToken, final String path) {
        // Answers for tokens outside the current map, such as those for a page already replaced,
        // are dropped here.
        if (contentMap == null || !contentMap.containsKey(contentToken)) return;

        ThumbnailContent content = contentMap.get(contentToken);
        content.setThumbnailUrl(path);

        loadedCount++;
        // A page is posted when every entry of its map has answered, also a page smaller than
        // pageSize (near the end of the cursor, or with repeated tokens).
        if (!submitting && loadedCount == contentMap.size()) {
            final ArrayList<ThumbnailContent> page = new ArrayList<ThumbnailContent>(contentMap.values());
            // Posting to the decor view's handler runs addThumbnails on the UI thread, where the
            // RecyclerView is changed.
            getActivity().getWindow().getDecorView().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The page is copied when posted; nothing is added once the adapter is
                    // released.
                    if (adapter != null)
                        adapter.addThumbnails(page);
                }
            });
            loadedCount = 0;
        } else if (submitting && contentMap.size() == loadedCount) {
            ((VerizonCloudImagePickerActivity) ImagePickerFragment.this.getActivity()).returnResult(new ArrayList<ThumbnailContent>(contentMap.values()), checkedItems);
            loadedCount = 0;
        }
    }

    @Override
    public final void onShare(Share share) {

    }

    @Override
    public final void onMediaProviderInformation(MediaProviderInformation aMediaProviderInformation) {

    }

    @Override
    public final void onConnected() {
    }

    @Override
    public final void onDisconnected() {
    }
}
