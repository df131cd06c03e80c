/*
 * Adapts a MediaPresentationInfo playlist to a ViewPager and also listens to that pager's page
 * changes. Pages are MediaPresenterPage objects of three kinds (photo, video, RealTimes), each
 * kind with an active map keyed by position and a deque of recycled pages; instantiateItem takes
 * from the deque or creates a page, and destroyItem returns it. Artwork loading runs one page at a
 * time: pages queue up, and mediaPresenterPageDidResolveArtwork clears the running page and starts
 * the next. Scroll callbacks move the current position and notify an optional listener, with a
 * selection made during a drag held until the pager is idle. doCleanUp tears everything down and
 * clears the playlist shared with the info.
 */
package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.TagLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MediaPresenterAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    public enum ScrollingDirection {
        RIGHT,
        LEFT,
    }
    interface OnMediaPresenterChangeListener {
        void onPrimaryPageSet(int primaryPageIndex, int oldPrimaryPageIndex);
        void onPageScrollingStarted(int primaryPageIndex);
        void onPageScrollingCompleted(int primaryPageIndex);
        /**
         * primaryPageIndex is the current page, adjacentPageIndex the neighbour being scrolled
         * toward, and direction is derived from whether the scroll offset rose or fell.
         */
        void onPageScrolled(int primaryPageIndex, int adjacentPageIndex, ScrollingDirection direction);
    }

    private static final String LOGGING_MARK = "MediaPresenterAdapter ";
    private final static float POSITION_OFFSET_THRESHOLD = 0.0000001f;
    /**
     * The three type indexes below key both SparseArrays and the cases in newMediaPresenter, so
     * this count must cover all of them.
     */
    private final static int MEDIA_PRESENTER_TYPES_COUNT = 3;
    private final static int MEDIA_PRESENTER_TYPE_PHOTO_INDEX = 0;
    private final static int MEDIA_PRESENTER_TYPE_VIDEO_INDEX = 1;
    private final static int MEDIA_PRESENTER_TYPE_REALTIMES_INDEX = 2;

    /**
     * -2 means no current page yet; getPresenterAtPosition returns null for it.
     */
    private int mCurrentPosition = -2;
    /**
     * Set on the first instantiateItem call, so only that call can request auto-start.
     */
    private boolean mWasInitalItemPresented;

    private List<MediaEntity> mMediaPlaylist;
    /**
     * Per type index, pages removed from the pager and waiting to be reused.
     */
    private SparseArray<ArrayDeque<MediaPresenterPage>>  mRecyclablePresenters;
    /**
     * Per type index, pages currently in the pager, keyed by playlist position.
     */
    private SparseArray<SparseArray<MediaPresenterPage>> mActivePresenters;

    private Activity mActivity;
    private int mPageScrollState;
    /**
     * -2 means no selection is waiting for the scroll to go idle.
     */
    private int mSavedOnPageSelectedPosition = -2;
    private OnMediaPresenterChangeListener mOnMediaPresenterChangeListener;
    /**
     * Offset from the previous onPageScrolled call, compared with the next one to pick a
     * direction.
     */
    private float mScrollingPositionOffset;
    private boolean mIsTrackingScrollingDirection;
    private boolean mIsScrolling;
    private MediaPresentationInfo mMediaPresentationInfo;

    /**
     * Pages waiting for artwork, served in order from the front; mCurrentlyArtworkResolvingPage is
     * the one in progress, or null.
     */
    private ArrayList<MediaPresenterPage> mArtworkResolutionQueue;
    private MediaPresenterPage mCurrentlyArtworkResolvingPage;


    public MediaPresenterAdapter(MediaPresentationInfo initalInfo, Activity activity) {
        super();

        mActivity = activity;
        mMediaPresentationInfo = initalInfo;
        // The adapter shares the info's list rather than copying it, so clearing it here also
        // empties the info.
        mMediaPlaylist = mMediaPresentationInfo.getMediaEntities();

        // Initializes media presenter containers.
        mRecyclablePresenters = new SparseArray<ArrayDeque<MediaPresenterPage>>();
        mActivePresenters = new SparseArray<SparseArray<MediaPresenterPage>>();

        // One deque and one map for each type index 0 to 2, so lookups by type index never find an
        // empty slot.
        for(int i = 0; i < MEDIA_PRESENTER_TYPES_COUNT; ++i) {
            mRecyclablePresenters.put(i, new ArrayDeque<MediaPresenterPage>());
            mActivePresenters.put(i, new SparseArray<MediaPresenterPage>());
        }

        mArtworkResolutionQueue = new ArrayList<MediaPresenterPage>();
    }

    public void setOnMediaPresenterChangeListener(OnMediaPresenterChangeListener listener) {
        mOnMediaPresenterChangeListener = listener;
    }

    public OnMediaPresenterChangeListener getOnMediaPresenterChangeListener() {
        return mOnMediaPresenterChangeListener;
    }

    /**
     * Call only when the adapter is finished: afterwards the playlist is empty and the per-type
     * containers are removed.
     */
    public void doCleanUp() {
        // Stops pending artwork resolution tasks.
        for(MediaPresenterPage page : mArtworkResolutionQueue) {
            // Errors from one page are swallowed so the remaining queued pages are still
            // cancelled.
            try {
                page.cancelResolvingArtwork();
            } catch(Exception e) {
                // pass
            }
        }

        mArtworkResolutionQueue.clear();

        // Empties playlist.
        mMediaPlaylist.clear();

        // Destroys all media presenters.
        for(int i = 0; i < MEDIA_PRESENTER_TYPES_COUNT; ++i) {
            // Destroys recyclable presenters.
            ArrayDeque<MediaPresenterPage> dq = mRecyclablePresenters.get(i);
            // The iterator's remove is used so pages can be dropped while the deque is being
            // walked.
            Iterator<MediaPresenterPage> dqIter = dq.iterator();

            while(dqIter.hasNext()) {
                MediaPresenterPage page = dqIter.next();
                page.destroy();
                dqIter.remove();
            }

            // Destroys active presenters.
            SparseArray<MediaPresenterPage> activePresenters = mActivePresenters.get(i);

            // SparseArray is walked by index through keyAt, since it has no iterator.
            for (int j = 0; j < activePresenters.size(); j++) {
                MediaPresenterPage page = activePresenters.get(activePresenters.keyAt(j));
                page.destroy();
            }

            activePresenters.clear();
        }

        mActivePresenters.clear();
        mRecyclablePresenters.clear();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Ignores null observers.
        if(observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public int getCount() {
        return mMediaPlaylist.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // updateCurrentPosition ignores repeats and positions with no active presenter.
        updateCurrentPosition(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        MediaPresenterPage mediaPresenter = (MediaPresenterPage) object;
        // instantiateItem returns the page itself, so a view belongs to it when it is that page's
        // root view.
        return mediaPresenter.getRootView() == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MediaPresenterPage mediaPresenter = requestMediaPresenterForPosition(position);
        boolean initMediaStartMode = false;

        // The flag is set whatever the position, so auto-start applies only if the first page
        // created is the initial index: with initial index 2, creating position 2 first
        // auto-starts it, but creating position 1 first means no page auto-starts.
        if(!mWasInitalItemPresented) {
            mWasInitalItemPresented = true;

            if(position == mMediaPresentationInfo.getInitalIndex() &&
            mMediaPresentationInfo.getIsAutoStartMode()) {
                initMediaStartMode = true;
            }
        }

        // The page is bound before its view is queued for artwork and added to the container.
        mediaPresenter.bindPageToMediaEntity(mMediaPlaylist.get(position),
                                             mMediaPresentationInfo.getSocialContext(),
                                             mMediaPresentationInfo.getGroupContext(),
                                             initMediaStartMode,
                                             position);

        // Queue artwork resolution.
        addMediaPresenterPageForArtworkResolution(mediaPresenter);
        container.addView(mediaPresenter.getRootView());
        return mediaPresenter;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page is moved to the recycle deque first, then taken out of artwork resolution and
        // reset before its view is removed.
        MediaPresenterPage mediaPresenter = recycleMediaPresenterAtPosition(position);

        // Remove for any pending artwork resolution tasks.
        removeMediaPresenterPageFromArtworkResolution(mediaPresenter);

        // Clean up.
        mediaPresenter.resetPage();

        // Remove its view from paging container.
        container.removeView(mediaPresenter.getRootView());
    }

    /**
     * Resolution is started only when the queue was empty and no page is in progress; otherwise
     * the new page waits its turn.
     */
    private void addMediaPresenterPageForArtworkResolution(MediaPresenterPage page) {
        boolean isArtworkResolutionQueueEmpty = mArtworkResolutionQueue.isEmpty();

        // Add to the resolution queue.
        mArtworkResolutionQueue.add(page);

        if(isArtworkResolutionQueueEmpty && mCurrentlyArtworkResolvingPage == null) {
            resolveNextMediaPresenterPageArtwork();
        }
    }

    private void removeMediaPresenterPageFromArtworkResolution(MediaPresenterPage page) {
        int idx = mArtworkResolutionQueue.indexOf(page);

        // Acts only on a page that is queued or in progress; other pages are left alone.
        if(idx != -1 || page == mCurrentlyArtworkResolvingPage) {
            if(idx != -1) {
                mArtworkResolutionQueue.remove(idx);
            }

            // The finally block advances the queue for the in-progress page even if cancelling
            // throws.
            try {
                page.cancelResolvingArtwork();
            } finally {
                if(page == mCurrentlyArtworkResolvingPage) {
                    // Moves on to the next queued page.
                    mediaPresenterPageDidResolveArtwork(page);
                }
            }
        }
    }

    /**
     * A page whose startResolvingArtwork throws is skipped and the next one is tried; the loop
     * stops at the first page that starts.
     */
    private void resolveNextMediaPresenterPageArtwork() {
        // Take the next page from the queue.
        while(!mArtworkResolutionQueue.isEmpty()) {
            mCurrentlyArtworkResolvingPage = mArtworkResolutionQueue.remove(0);

            try {
                mCurrentlyArtworkResolvingPage.startResolvingArtwork(this);
                break;
            } catch(Exception e) {
                // NOP
            }
        }
    }

    // Called when artwork for page was completely loaded or canceled.
    public void mediaPresenterPageDidResolveArtwork(MediaPresenterPage page) {
        mCurrentlyArtworkResolvingPage = null;
        resolveNextMediaPresenterPageArtwork();
    }

    public MediaPresenterPage getCurrentPresenter() {
        return getPresenterAtPosition(mCurrentPosition);
    }

    public MediaPresenterPage getPresenterAtPosition(int position) {
        MediaPresenterPage page = null;

        // Positions outside 0 to size-1, including the -2 sentinel, give null; otherwise the
        // entity's type picks which active map to search.
        if(position >= 0 && position <= mMediaPlaylist.size() - 1) {
            int typeIndex = getPresenterTypeIndexForMediaEntity(mMediaPlaylist.get(position));
            page = mActivePresenters.get(typeIndex).get(position);
        }

        return page;
    }

    private void updateCurrentPosition(int position) {
        // The listener gets the new and old positions, the old one being -2 on the first call,
        // before the field changes.
        if(mCurrentPosition != position && getPresenterAtPosition(position) != null) {
            TagLogger.debug("RP-Gallery", LOGGING_MARK + "updateCurrentPosition: " + position);

            if(mOnMediaPresenterChangeListener != null) {
                mOnMediaPresenterChangeListener.onPrimaryPageSet(position, mCurrentPosition);
            }

            mCurrentPosition = position;
        }
    }

    private MediaPresenterPage recycleMediaPresenterAtPosition(int position) {
        // The type index is recomputed from the entity at this position, matching the one used
        // when the page was requested because the playlist is not reordered in between.
        int typeIndex = getPresenterTypeIndexForMediaEntity(mMediaPlaylist.get(position));
        MediaPresenterPage page = mActivePresenters.get(typeIndex).get(position);

        TagLogger.debug("RP-Gallery", LOGGING_MARK + "recycleMediaPresenterAtPosition: "
                + " pos: " + position
                + " ti: " + typeIndex
                + " mp: " + page);

        // Pages go onto the tail and requestMediaPresenterForPosition takes from the tail, so the
        // most recently recycled page is reused first.
        mRecyclablePresenters.get(typeIndex).add(page);
        mActivePresenters.get(typeIndex).remove(position);

        return page;
    }

    private MediaPresenterPage requestMediaPresenterForPosition(int position) {
        MediaEntity mediaEntity = mMediaPlaylist.get(position);
        int typeIndex = getPresenterTypeIndexForMediaEntity(mediaEntity);
        ArrayDeque<MediaPresenterPage> recyclePresenterQueue = mRecyclablePresenters.get(typeIndex);
        MediaPresenterPage presenter = recyclePresenterQueue.size() != 0 ? recyclePresenterQueue.removeLast() : null;

        if(presenter == null) {
            presenter = newMediaPresenter(mediaEntity);
            // instantiate runs only for a new page; reused pages were already set up.
            presenter.instantiate();

            TagLogger.debug("RP-Gallery", LOGGING_MARK + "requestMediaPresenterForPosition (NEW): "
                    + " pos: " + position
                    + " ti: " + typeIndex
                    + " mp: " + presenter);
        } else {
            TagLogger.debug("RP-Gallery", LOGGING_MARK + "requestMediaPresenterForPosition (REUSING): "
                    + " pos: " + position
                    + " ti: " + typeIndex
                    + " mp: " + presenter);
        }

        mActivePresenters.get(typeIndex).put(position, presenter);
        return presenter;
    }

    private MediaPresenterPage newMediaPresenter(MediaEntity entity) {
        MediaPresenterPage mediaPresenter = null;

        // getPresenterTypeIndexForMediaEntity throws for unknown types, so one of the three cases
        // always matches.
        switch(getPresenterTypeIndexForMediaEntity(entity)) {
            case MEDIA_PRESENTER_TYPE_PHOTO_INDEX:
                mediaPresenter = new PhotoMediaPresenterPage(mActivity);
                break;

            case MEDIA_PRESENTER_TYPE_VIDEO_INDEX:
                mediaPresenter = new VideoMediaPresenterPage(mActivity);
                break;

            case MEDIA_PRESENTER_TYPE_REALTIMES_INDEX:
                mediaPresenter = new RealTimesPresenterPage(mActivity);
                break;
        }

        return mediaPresenter;
    }

    /**
     * Video is tested before photo, so an entity reporting both is shown as video. The checks
     * mirror isSupportedMediaType, which MediaPresentationInfo.isValidInfo uses to screen
     * playlists in advance.
     */
    private int getPresenterTypeIndexForMediaEntity(MediaEntity mediaEntity) {
        if(mediaEntity.isVideo()) {
            return MEDIA_PRESENTER_TYPE_VIDEO_INDEX;
        } else if(mediaEntity.isPhoto()) {
            return MEDIA_PRESENTER_TYPE_PHOTO_INDEX;
        } else if(mediaEntity.isRealTimesGroup()) {
            return MEDIA_PRESENTER_TYPE_REALTIMES_INDEX;
        } else {
            throw new IllegalArgumentException(
                    "getPresenterTypeIndexForMediaType: unknown type: " + mediaEntity);
        }
    }

    // region OnPageChangeListener Public Methods

    @Override
    public void onPageScrollStateChanged(int state) {
        // Repeated states are ignored; the settling state needs no action here beyond being
        // stored.
        if(mPageScrollState != state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // The held selection is applied before onPageScrollingCompleted, so the
                    // listener gets the new position.
                    if (mSavedOnPageSelectedPosition != -2) {
                        int position = mSavedOnPageSelectedPosition;
                        mSavedOnPageSelectedPosition = -2;
                        updateCurrentPosition(position);
                    }

                    if (mOnMediaPresenterChangeListener != null) {
                        mOnMediaPresenterChangeListener.onPageScrollingCompleted(mCurrentPosition);
                    }

                    mIsScrolling = false;
                    mIsTrackingScrollingDirection = false;
                    break;

                case ViewPager.SCROLL_STATE_DRAGGING:
                    if (mOnMediaPresenterChangeListener != null) {
                        mOnMediaPresenterChangeListener.onPageScrollingStarted(mCurrentPosition);
                    }

                    mIsScrolling = true;
                    break;
            }

            mPageScrollState = state;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The first call after a drag starts only arms tracking and records the offset; directions
        // are reported from the second call on. Offsets 0.2 then 0.35 rise, giving LEFT. With
        // current page 4, position 4 gives adjacent 5 and position 3 gives adjacent 3.
        if(mIsScrolling && mOnMediaPresenterChangeListener != null) {
            if (!mIsTrackingScrollingDirection) {
                mIsTrackingScrollingDirection = true;
            } else if (positionOffset > POSITION_OFFSET_THRESHOLD) {
                ScrollingDirection direction = null;
                int adjacentPageIndex = position == mCurrentPosition ? mCurrentPosition + 1 : mCurrentPosition - 1;

                if (positionOffset > mScrollingPositionOffset) {
                    direction = ScrollingDirection.LEFT;
                } else {
                    direction = ScrollingDirection.RIGHT;
                }

                mOnMediaPresenterChangeListener.onPageScrolled(mCurrentPosition,
                                                               adjacentPageIndex,
                                                               direction);
            }

            // Stored even when under the threshold, so the next comparison uses the latest offset.
            mScrollingPositionOffset = positionOffset;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // mIsScrolling is set only by a drag, so selections from settling without a drag apply at
        // once, while drag selections wait for the idle state.
        if(mIsScrolling) {
            // Save for when scrolling complete.
            mSavedOnPageSelectedPosition = position;
        } else {
            mSavedOnPageSelectedPosition = -2;
            updateCurrentPosition(position);
        }
    }

    // endregion

    public static boolean isSupportedMediaType(MediaEntity entity) {
        // Same checks as getPresenterTypeIndexForMediaEntity; an entity passing here never makes
        // that method throw.
        return entity.isVideo() || entity.isPhoto() || entity.isRealTimesGroup();
    }
}
