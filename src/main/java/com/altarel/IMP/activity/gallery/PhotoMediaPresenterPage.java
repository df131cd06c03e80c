/*
 * Shows one photo as a gallery page and loads it in two stages: a 512 x 512 artwork image first,
 * then the full photo once the page is primary. mLoadedState records the stage reached (none,
 * artwork, photo). loadArtworkImage, onPresenterPrimaryFocusReceived and imageRequestDidComplete
 * move it forward, and unloading drops it back to none. The full photo comes from resolving the
 * item's photo asset on an AsyncTask; that callback then starts an image request sized from
 * PHOTO_TARGET_RESOLUTION, stepping to the smaller size after an OutOfMemoryError. Callbacks post
 * their work to the UI thread before touching views or state. A saved edit inserts the new item
 * after this one and restarts the presentation.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.editing.MediaEditor;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.ui.view.MediaPresenterPageFooterInfo;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.List;

public final class PhotoMediaPresenterPage extends MediaPresenterPage implements View.OnClickListener, ImageRequestListener, MediaItem.ResolveCallback
{
    private static final String MARK = "Photo";

    /**
     * Edge lengths in pixels for the full photo, tried in order.
     * mCurrentPhotoTargetResolutionIndex starts at 0 (2048) and moves to 1 (1024) after an
     * OutOfMemoryError.
     */
    private static final int[] PHOTO_TARGET_RESOLUTION = new int[] { 2048, 1024 };
    
    /**
     * Load stages kept in mLoadedState. The value rises as loading advances and returns to
     * LOADED_NONE whenever the image is unloaded.
     */
    private static final int LOADED_NONE = 0;
    private static final int LOADED_ARTWORK = 1;
    private static final int LOADED_PHOTO = 2;

    private MediaPresenterPageFooterInfo mPresenterFooterInfo;
    private PhotoView mPhotoView;
    /**
     * The in-flight ImageManager request, or null. It is cleared on completion or cancel and is
     * compared in imageRequestDidComplete to ignore superseded results.
     */
    private ImageRequest mImageRequest;
    private int mLoadedState = LOADED_NONE;
    private int mCurrentPhotoTargetResolutionIndex;
    /**
     * Limits view tracking to once per binding; doBindPageToMediaEntity resets it.
     */
    private boolean mDidReportViewingActivity;
    /**
     * Set by loadPhotoImage and set back to null in onPostExecute.
     */
    private AsyncTask<Void, Void, Void> mUrlResolverAsyncTask;

    public PhotoMediaPresenterPage(Activity activity)
    {
        super(activity);
    }

    @Override
    protected final boolean isPageContentCastable()
    {
        return true;
    }

    @Override
    protected final boolean isEditable()
    {
        return getBoundMediaItem().isPhoto();
    }

    @Override
    protected final void onEdit()
    {
        // Only an edit that was saved and reported no error inserts the new item.
        MediaEditor.PhotoEditListener listener = new MediaEditor.PhotoEditListener() {
            @Override
            public void onPhotoEdited(boolean saved, MediaItem originalItem, MediaItem newlyCreatedItem, Exception error)
            {
                if ((error == null) && saved) {
                    handlePhotoWasEdited(newlyCreatedItem);
                }
            }
        };

        Image image = mPhotoView.getImage();
        MediaItem item = getBoundMediaItem();
        // Hands the currently displayed image to the editor when one exists; otherwise it calls
        // the overload that takes just the item.
        if (image != null) {
            MediaEditor.getInstance().edit(item, image, true, listener);
        } else {
            MediaEditor.getInstance().edit(item, true, listener);
        }
    }

    @SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
    @Override
    protected final View createPageLayout(LayoutInflater inflater)
    {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.photo_presenter_page_layout, null, false);

        mPhotoView = (PhotoView)view.findViewById(R.id.image);
        // Tapping the photo toggles the overlay through onClick.
        mPhotoView.setOnClickListener(this);

        return view;
    }

    @SuppressLint("InflateParams")
    @Override
    protected final View createFooterOverlayLayout(LayoutInflater inflater)
    {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.photo_presenter_footer_layout, null, false);
        // Kept for binding and title refreshes. It is null until this method runs, which is why
        // the other methods check it first.
        mPresenterFooterInfo = (MediaPresenterPageFooterInfo)view.findViewById(R.id.presenter_footer_info);

        return view;
    }

    @Override
    public final void doDestroy()
    {
        cancelImageLoading();
        unloadImage();
    }

    @Override
    protected final void doBindPageToMediaEntity(MediaEntity mediaEntity)
    {
        // Only MediaItem entities are accepted; any other entity throws.
        if (!(mediaEntity instanceof MediaItem)) {
            throw new IllegalArgumentException("doBindPageToMediaEntity: invalid item! " + mediaEntity);
        }
        
        // Reset for each binding so the next primary focus tracks a view of the newly bound item.
        mDidReportViewingActivity = false;
        MediaItem item = (MediaItem)mediaEntity;
        log("doBindPageToMediaItem " + item.getGlobalPersistentID());

        if (mPresenterFooterInfo != null) {
            mPresenterFooterInfo.bind(mediaEntity, getSocialContext());
        }
    }

    @Override
    protected final void startMediaUrlResolving(MediaEntity mediaEntity, boolean force)
    {
        // Only checks the type. The photo URL is resolved later by loadPhotoImage, once the page
        // has focus.
        if (!(mediaEntity instanceof MediaItem)) {
            throw new IllegalArgumentException("startMediaUrlResolving: invalid item! " + mediaEntity);
        }
    }

    @Override
    protected final ActionSet createAllowedActionSet(int actionMask)
    {
        return super.createAllowedActionSet(actionMask);
    }
    
    @Override
    public final void startResolvingArtwork(MediaPresenterAdapter mediaPresenterAdapter)
    {
        // Artwork is reported as resolved right after the load starts, even though an uncached
        // image is still arriving asynchronously.
        loadArtworkImage();
        mediaPresenterAdapter.mediaPresenterPageDidResolveArtwork(this);
    }
    
    @Override
    public final void cancelResolvingArtwork()
    {
        cancelImageLoading();
    }

    @Override
    protected final void doResetPage()
    {
        // Unbinds the footer, drops any request and image, and restores the largest target size so
        // the next bound item starts from artwork at 2048.
        if (mPresenterFooterInfo != null) {
            mPresenterFooterInfo.bind(null, null);
        }

        cancelImageLoading();
        unloadImage();

        mCurrentPhotoTargetResolutionIndex = 0;
    }

    @Override
    protected final void onMediaTitleDidChange(String title)
    {
        if (mPresenterFooterInfo != null) {
            mPresenterFooterInfo.refreshTitle();
        }
    }

    @Override
    protected final void onPageScrollingStarted()
    {
        if (mPhotoView != null) {
            mPhotoView.zoomToFit(true);
        }
    }

    @Override
    protected final void onPresenterPrimaryFocusReceived(int direction)
    {
        log("onPrimaryFocusReceived()");

        if (!mDidReportViewingActivity) {
            mDidReportViewingActivity = true;
            EventTracker.getInstance().trackView(getBoundMediaEntity());
        }
        markMediaEntityAsWatched();

        // Advances one stage. With no image it loads the artwork, whose completion then loads the
        // photo if the page is primary. With artwork shown it loads the full photo. With the photo
        // loaded nothing happens.
        switch (mLoadedState) {
        case LOADED_NONE:
            loadArtworkImage();
            break;
        case LOADED_ARTWORK:
            loadPhotoImage();
            break;
        case LOADED_PHOTO:
            break;
        }
    }   

    @Override
    protected final void onPresenterPrimaryFocusLost()
    {
        log("onPrimaryFocusLost()");

        if (mPhotoView != null) {
            mPhotoView.zoomToFit(false);
        }
        
        // Drops the full photo and reloads only the artwork at index 0, so the next focus repeats
        // the artwork-to-photo sequence.
        cancelImageLoading();
        unloadImage();

        mCurrentPhotoTargetResolutionIndex = 0;
        loadArtworkImage();
    }
    
    @Override
    protected final boolean canScrollHorizontally(MotionEvent e1, float distanceX, float distanceY)
    {
        // Reports false until createPageLayout has created the photo view.
        return (mPhotoView != null) && mPhotoView.canScrollHorizontally(e1, distanceX, distanceY);
    }
    
    @Override
    protected final boolean canScrollVertically(MotionEvent e1, float distanceX, float distanceY)
    {
        return (mPhotoView != null) && mPhotoView.canScrollVertically(e1, distanceX, distanceY);
    }
    
    @Override
    protected final boolean isScrollableHorizontally()
    {
        return (mPhotoView != null) && mPhotoView.isScrollableHorizontally();
    }
    
    @Override
    protected final boolean isScrollableVertically()
    {
        return (mPhotoView != null) && mPhotoView.isScrollableVertically();
    }
    
    @Override
    public final void onClick(View v)
    {
        toggleOverlay();
    }

    @Override
    protected final CCButtonOrigin getChromecastButtonOrigin()
    {
        return CCButtonOrigin.GALLERY_PHOTO;
    }

    @Override
    public final int viewCountIncrease(String viewType)
    {
        // Only the "Photo_Count" view type adds to the count, by one.
        return "Photo_Count".equals(viewType) ? 1 : 0;
    }

    private void loadArtworkImage()
    {
        ImageManager imageManager = ImageManager.getInstance();
        URL url = getBoundMediaItem().getArtworkUrl();
        log("loadArtworkImage(512 x 512)");

        // A cached artwork image is shown at once and marks the artwork stage without any request.
        // On a cache miss, the code falls through to an async load.
        if (url != null) {
            Image image = imageManager.getImage(url, 512, 512, 3);
            if (image != null) {
                mPhotoView.setImage(image);
                mLoadedState = LOADED_ARTWORK;
                return;
            }
        } else {
            // no artwork to show first: the photo itself is next
            mLoadedState = LOADED_ARTWORK;
            // The state is already LOADED_ARTWORK, so a primary page goes straight to the photo.
            // Other pages wait: their next focus sees LOADED_ARTWORK and calls loadPhotoImage.
            if (isPrimaryPage()) {
                loadPhotoImage();
            }
            return;
        }

        ImageOptions options = new ImageOptions();
        options.setQuality(5);
        options.setPriority(0);
        options.setScale(0);

        // The result arrives in imageRequestDidComplete while mLoadedState is still LOADED_NONE,
        // which is how that handler tells an artwork result from a photo result.
        mImageRequest = imageManager.loadAsync(url, 512, 512, 1, options, this);
    }

    private void loadPhotoImage()
    {
        final MediaItem resolvingMediaItem = getBoundMediaItem();
        // The size is fixed when the task is created; for example, after one OutOfMemoryError,
        // index 1 gives 1024 x 1024.
        final int targetSize = PHOTO_TARGET_RESOLUTION[mCurrentPhotoTargetResolutionIndex];
        log("loadPhotoImage(" + targetSize + " x " + targetSize + ")");

        mUrlResolverAsyncTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... dummy) {
                try {
                    // The result is delivered to mediaItemDidResolvePlayableAsset. An exception
                    // thrown here is only logged and leaves mLoadedState unchanged.
                    resolvingMediaItem.resolvePhotoAsset(-1, false, targetSize, targetSize, PhotoMediaPresenterPage.this);
                } catch (Exception e) {
                    log("Failed to resolve photo asset");
                }
                return null;
            }
            protected void onPostExecute(Void result) {
               mUrlResolverAsyncTask = null;
            }
        };
        
        mUrlResolverAsyncTask.execute();
    }

    private void unloadImage()
    {
        if (mPhotoView != null) {
            mPhotoView.setImage(null);
        }
        log("unloadImage()");
        // Back to LOADED_NONE, so the next completion or focus starts again from the artwork
        // stage.
        mLoadedState = LOADED_NONE;
    }

    private void cancelImageLoading()
    {
        if (mImageRequest != null) {
            mImageRequest.cancel();
            mImageRequest = null;
        }
    }

    /**
     * @see MediaItem.ResolveCallback#mediaItemDidResolvePlayableAsset(MediaItem, MediaItem.ResolvedAsset, Exception)
     */
    @Override
    public final void mediaItemDidResolvePlayableAsset(final MediaItem mediaEntity, final MediaItem.ResolvedAsset resolvedAsset, final Exception error)
    {
        log("mediaItemDidResolvePlayableAsset " + mediaEntity.getGlobalPersistentID());

        // resolvePhotoAsset is called from doInBackground, so the work is posted to the UI thread
        // before it touches the view or mImageRequest.
        runOnUiThread(new Runnable() {
            public void run() {
                if (error != null) {
                    log("error resolving: " + String.valueOf(error));
                } else if (isPageBoundToMediaEntity(mediaEntity)) {
                    // The index is read again here on the UI thread rather than taken from the
                    // value loadPhotoImage used.
                    int targetSize = PHOTO_TARGET_RESOLUTION[mCurrentPhotoTargetResolutionIndex];

                    URL url = resolvedAsset.getUrl();
                    ImageOptions options = new ImageOptions();
                    options.setQuality(4);
                    // Unlike the artwork request, the full photo skips both caches and uses
                    // priority 1 instead of 0.
                    options.setCacheInMemory(false);
                    options.setCacheOnDisk(false);
                    options.setPriority(1);
                    options.setScale(0);
            
                    mImageRequest = ImageManager.getInstance().loadAsync(url, targetSize, targetSize, 1, options, PhotoMediaPresenterPage.this);
                }
            }
        });
    }

    @Override
    public final void imageRequestDidComplete(final ImageRequest request, final Image image, final Throwable error)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                // A cancelled request that is no longer the current one has been superseded.
                if (request.isCanceled() && (request != mImageRequest)) {
                    return;
                }
                // A cancelled request that is still the current one counts as a failure, the same
                // as an error.
                boolean receivedImageNotAvailable = (error != null) || request.isCanceled();
                if (receivedImageNotAvailable) {
                    log("receivedImageError(" + String.valueOf(error) + ")");
                } else {
                    log("receivedImage(state: " + mLoadedState + ", image: " + String.valueOf(image) + ")");
                }
    
                mImageRequest = null;
    
                // The stage at completion shows which request finished: LOADED_NONE means the
                // artwork request, and LOADED_ARTWORK means the photo request.
                switch (mLoadedState) {
                case LOADED_NONE:
                    {
                        // The artwork stage is marked even after a failure so the photo can still
                        // load. A cancelled request does not chain; a later focus calls
                        // loadPhotoImage instead.
                        mLoadedState = LOADED_ARTWORK;
                        if (!receivedImageNotAvailable) {
                            mPhotoView.setImage(image);
                        }
                        if (isPrimaryPage() && !request.isCanceled()) {
                            loadPhotoImage();
                        }
                    }
                    break;
    
                case LOADED_ARTWORK:
                    if (error instanceof OutOfMemoryError) {
                        // retry with the next smaller target resolution, if any
                        if (mCurrentPhotoTargetResolutionIndex < PHOTO_TARGET_RESOLUTION.length - 1) {
                            // For example, 2048 fails and the index moves to 1, retrying at 1024.
                            // If 1024 also fails, the index equals length - 1, the state becomes
                            // LOADED_PHOTO, and the artwork stays shown.
                            mCurrentPhotoTargetResolutionIndex += 1;
                            loadPhotoImage();
                            break;
                        }
                        mLoadedState = LOADED_PHOTO;
                    } else {
                        mLoadedState = LOADED_PHOTO;
                        if (!receivedImageNotAvailable) {
                            Image currentImage = mPhotoView.getImage();
                            // The new image replaces the current one only if it has more pixels.
                            // An artwork decoded at 512 x 512 (262,144) gives way to a 1024 x 1024
                            // photo (1,048,576), but a smaller decode keeps the artwork.
                            int currentImageSize = (currentImage == null) ? 0 : currentImage.getWidth() * currentImage.getHeight();
                            int imageSize = image.getWidth() * image.getHeight();
                            if (imageSize > currentImageSize) {
                                mPhotoView.setImage(image);
                            }
                        }
                    }
                    break;
                }
            }
        });
    }

    private void log(String message)
    {
        // The page position in each message separates the log lines of pages that load at the same
        // time.
        TagLogger.debug("RP-Gallery", MARK + "(" + getPagePosition() + ")  " + message);
    }

    protected final void handlePhotoWasEdited(MediaItem newlyEditedItem)
    {
        MediaPresentationInfo oldPresentationInfo = mPageController.pageControllerGetPresentationInfo();
        // A copy is made so the old presentation info's list is not changed. The edited item is
        // inserted right after this page's position.
        List<MediaEntity> mediaEntities = new ArrayList<>(oldPresentationInfo.getMediaEntities());
        mediaEntities.add(mPagePosition + 1, newlyEditedItem);

        // Builds new presentation info from the extended list and the edited item, then restarts
        // the presentation with it in this activity.
        MediaPresentationInfo presentationInfo = MediaPresentationInfo.getPresentationInfoForEntities(newlyEditedItem, mediaEntities);
        mPageController.pageControllerRestartPresentation(presentationInfo, mActivity);
    }
}
