/*
 * Shows a header above a song list with album art, a title and an item count, and starts a
 * play-now task for its query when the art is tapped. onCreate builds the query from the arguments
 * AlbumArtDataViewFragment supplies, and onCreateView binds the views and repeats the title, count
 * and art updates. Art comes from the given path (a local file or an http URL) or, when that is
 * empty, from the first adapter item that has an art path. A remote path goes through a
 * LocalCacheValidator: onValidated shows the cached file, while onInvalid queues an
 * AdHocDownloader download whose callback shows the downloaded file. setImageFromPath decodes each
 * image on the calling thread and posts only the drawable to the UI thread.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTask;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import java.io.File;

import javax.inject.Inject;

public class AlbumArtHeaderFragment extends AbstractBaseFragment
        implements View.OnClickListener, Constants, LocalCacheValidator.LocalCacheValidatorListener {
    @Inject
    AddCollectionToPlayNowTaskFactory mAddCollectionToPlayNowTaskFactory;
    @Inject
    AdHocDownloader mAdHocDownloader;
    @Inject
    BundleHelper mBundleHelper;
    @Inject
    LocalCacheValidatorFactory mLocalCacheValidatorFactory;
    @Inject
    PictureHelper mPictureHelper;
    @Inject
    ThumbnailRetryHash mThumbnailRetryHash;
    /**
     * Supplies the fallback art and the selected count; onDestroy unregisters the observer from it
     * before clearing it.
     */
    private AbstractDescriptionItemAdapter<DescriptionItem,?> mAdapter;
    private AdHocDownloader.AdHocDownloaderCallback<Path> mAdvancedCallback;
    private RecyclerView.AdapterDataObserver mAdapterObserver;
    protected LocalCacheValidator mCacheValidator;
    protected String mCollectionType;
    private AddCollectionToPlayNowTask mPlayNowTask;
    protected ListQueryDto mQueryDto;
    private String mAlbumArtPath;
    private ImageView mAlbumArtView;
    private TextView mCount;
    private int mNumberOfElements;
    private String mPlaylistName;
    /**
     * Set once a cache check or file load has started for an item, so later adapter changes do not
     * start another item-based lookup.
     */
    private boolean mThumbnailAlreadyRequested;
    private TextView mTitle;

    public AlbumArtHeaderFragment() {
        this.mAlbumArtPath = "";
        this.mCollectionType = "";
        // On every adapter data change, retries the item-based art lookup and shows the adapter's
        // selected count.
        this.mAdapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                AlbumArtHeaderFragment.this.loadAlbumArtFromItems();
                AlbumArtHeaderFragment.this.updateCount(AlbumArtHeaderFragment.this.mAdapter.getSelectedCount());
            }
        };
        // Shared by every download request. On success the bundle's "localPath" entry holds the
        // downloaded file, which is decoded and shown. On failure it only logs and returns false.
        this.mAdvancedCallback = new AdHocDownloader.AdHocDownloaderCallback<Path>() {
            @Override
            public final void onDownloaded(Path entry,Bundle bundle) {
                mLog.debug("AlbumArtHeaderFragment", "onSuccess.called");
                setImageFromPath(mAlbumArtView, bundle.getString("localPath"));
                
            }

            @Override
            public final boolean onFailed(Bundle bundle) {
                mLog.debug("AlbumArtHeaderFragment", "onError.called");
                return false;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles and names are sorted ascending. The adapter_type argument below replaces the
        // "SONG" type, even when that argument is absent.
        this.mQueryDto = new ListQueryDto();
        this.mQueryDto.setTypeOfItem("SONG");
        SortInfoDto sortInfo = new SortInfoDto();
        sortInfo.setField("title,name");
        sortInfo.setSortType("asc,asc");
        this.mQueryDto.setSorting(sortInfo);
        Bundle args = getArguments();
        // getArguments() must be non-null here. A missing number_of_elements reads as 0, following
        // Bundle.getInt.
        this.mNumberOfElements = args.getInt("number_of_elements");
        this.mAlbumArtPath = args.getString("album_art_path");
        this.mQueryDto.setTypeOfItem(args.getString("adapter_type"));
        this.mQueryDto.setCollectionName(args.getString("collection_name"));
        this.mQueryDto.setArtistName(args.getString("artist_name"));
        this.mPlaylistName = args.getString("playlist_name");
        // onCreate runs before onCreateView, so the view fields are normally still null; the title
        // and count updates are skipped by their null checks. loadAlbumArt may still start a
        // remote lookup, and its result is shown once the view exists.
        updateCount(this.mNumberOfElements);
        loadAlbumArt();
        updateTitle();

        // Placeholder art is used only when the image view is already bound. With an activity
        // attached, it is decoded and scaled to the dimen size and set only if decoding succeeds.
        // Without an activity, the resource is set directly.
        if (this.mAlbumArtView != null) {
            this.mAlbumArtView.setOnClickListener(this);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                int defaultSize = getResources().getDimensionPixelSize(R.dimen.b);
                Bitmap bitmapTmp = this.mPictureHelper.createPictureFromResource(activity, R.drawable.cb, defaultSize,
                        defaultSize);
                if (bitmapTmp != null) {
                    bitmapTmp = Bitmap.createScaledBitmap(bitmapTmp, defaultSize, defaultSize, true);
                    this.mAlbumArtView.setImageDrawable(new BitmapDrawable(getResources(), bitmapTmp));
                    return;
                }
                return;
            }
            this.mAlbumArtView.setImageResource(R.drawable.cb);
        }
    }

    @Override
    public void onDestroy() {
        // The observer is removed before the adapter reference is dropped, and any pending
        // play-now task is cancelled.
        if (!(this.mAdapter == null || this.mAdapterObserver == null)) {
            this.mAdapter.unregisterAdapterDataObserver(this.mAdapterObserver);
        }
        this.mAdapter = null;
        cancelPlayNowTask();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tapping the album art starts the play-now task in onClick.
        View v = inflater.inflate(R.layout.i, null);
        this.mAlbumArtView = (ImageView) v.findViewById(R.id.dY);
        this.mAlbumArtView.setOnClickListener(this);
        this.mTitle = (TextView) v.findViewById(R.id.jI);
        updateTitle();
        this.mCount = (TextView) v.findViewById(R.id.cj);
        updateCount(this.mNumberOfElements);
        loadAlbumArt();
        return v;
    }

    private void updateTitle() {
        if (this.mTitle != null) {
            // Playlist queries show the playlist name. All others show the collection name, which
            // is the genre name for genre lists.
            if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(this.mQueryDto.getTypeOfItem())) {
                this.mTitle.setText(this.mPlaylistName);
            } else {
                this.mTitle.setText(this.mQueryDto.getCollectionName());
            }
        }
    }

    private void loadAlbumArt() {
        // A null or empty path falls back to the adapter items. Paths beginning with "http" are
        // fetched remotely, and all other paths are treated as local files.
        if (TextUtils.isEmpty(this.mAlbumArtPath)) {
            loadAlbumArtFromItems();
            return;
        }
        
        if (this.mAlbumArtPath.startsWith("http")) {
            // A temporary item carries the URL. Its file name and content token are the URL's
            // hashCode string, so equal URLs always give the same name.
            SongDescriptionItem tmpItem = new SongDescriptionItem();
            tmpItem.setFileName(String.valueOf(this.mAlbumArtPath.hashCode()));
            tmpItem.setContentToken(tmpItem.getFileName());
            tmpItem.setAlbumArtPath(this.mAlbumArtPath);
            downloadAlbumArt(tmpItem, this.mAlbumArtPath);
        } else {
            setImageFromPath(this.mAlbumArtView, this.mAlbumArtPath);
        }
    }

    @SuppressLint({"StringFormatMatches"})
    private void updateCount(int elements) {
        if (this.mCount != null) {
            // Picks one of two format strings by collection type and fills it with the count as
            // text; for example, 12 is inserted as "12".
            if ("ALBUM_WITH_SPECIFIC_ARTIST".equals(this.mCollectionType)) {
                this.mCount.setText(String.format(getString(R.string.jF), new Object[]{String.valueOf(elements)}));
            } else {
                this.mCount.setText(String.format(getString(R.string.jG), new Object[]{String.valueOf(elements)}));
            }
        }
    }

    private void loadAlbumArtFromItems() {
        String albumArtPath = null;
        DescriptionItem albumArtItem = null;
        FragmentActivity activity = getActivity();
        // Returns early with no adapter, with no attached activity, or after a request has already
        // started.
        if (this.mAdapter == null || activity == null || this.mThumbnailAlreadyRequested) {
            mLog.debug("AlbumArtHeaderFragment", "mThumbnailAlreadyRequested: %b, mListAdapter: %s",
                    Boolean.valueOf(this.mThumbnailAlreadyRequested), this.mAdapter);
            return;
        }
        int i = 0;
        // Scans the items in order and stops at the first one that yields a non-empty path; items
        // that are neither song nor song-group items are skipped. Example: for [folder, song
        // without art, song with art], the third item and its path are used.
        while (i < this.mAdapter.getItemCount() && TextUtils.isEmpty(albumArtPath)) {
            DescriptionItem item = this.mAdapter.getCachedItem(i);
            if (item instanceof SongDescriptionItem) {
                albumArtPath = ((SongDescriptionItem) item).getAlbumArtPath(this.mApiConfigManager);
                albumArtItem = item;
            } else if (item instanceof SongGroupsDescriptionItem) {
                albumArtPath = ((SongGroupsDescriptionItem) item).getAlbumArtPath(this.mApiConfigManager, true);
                albumArtItem = item;
            }
            i++;
        }
        if (TextUtils.isEmpty(albumArtPath)) {
            mLog.debug("AlbumArtHeaderFragment", "albumArtPath is null");
            return;
        }
        downloadAlbumArt(albumArtItem, albumArtPath);
    }

    private void downloadAlbumArt(DescriptionItem item, String albumArtPath) {
        if (item != null) {
            // Cancels any download for the same bundle and callback before starting a new lookup.
            Bundle b = BundleHelper.createAlbumArtBundle(item, albumArtPath);
            if (this.mAdHocDownloader != null) {
                this.mAdHocDownloader.cancelDownload(b, this.mAdvancedCallback);
            }

            // Remote URLs go through the cache validator with view id -1 and the URL as its extra;
            // onInvalid later reads the tag as that URL.
            boolean isRemote = albumArtPath.startsWith("http:") || albumArtPath.startsWith("https:");
            if (isRemote) {
                this.mCacheValidator = this.mLocalCacheValidatorFactory.create(this, -1);
                this.mCacheValidator.setExtra(albumArtPath);
                this.mCacheValidator.validateType(item, ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE);
                mLog.debug("AlbumArtHeaderFragment", "doDownloadAlbumArt, after validate call");
            } else {
                try {
                    // A local file is shown only if it exists; any exception while checking is
                    // logged.
                    if (new File(albumArtPath).exists()) {
                        setImageFromPath(this.mAlbumArtView, albumArtPath);
                    }
                } catch (Exception e) {
                    mLog.error("AlbumArtHeaderFragment", "ERROR file not found: %s", albumArtPath);
                }
            }
            // The flag is set for local paths too, even when the file is missing, so the
            // item-based lookup does not retry.
            this.mThumbnailAlreadyRequested = true;
        }
    }

    private void setImageFromPath(ImageView iconImage, String path) {
        try {
            Activity activity = getActivity();
            // Does nothing when the view is unbound, the fragment is detached or the path is
            // empty. Errors are caught and logged rather than thrown.
            if (iconImage != null && activity != null && !TextUtils.isEmpty(path)) {
                int defaultSize = getResources().getDimensionPixelSize(R.dimen.b);
                // The decode asks for a defaultSize square, and the result is then scaled with
                // filtering to exactly defaultSize by defaultSize.
                Bitmap bitmapTmp = this.mPictureHelper.createPicture(path, defaultSize, defaultSize, true);
                if (bitmapTmp != null) {
                    bitmapTmp = Bitmap.createScaledBitmap(bitmapTmp, defaultSize, defaultSize, true);
                    final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapTmp);
                    final ImageView imageView = iconImage;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(drawable);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLog.debug("AlbumArtHeaderFragment", "Error setImageToIcon: %s", path);
        }
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        // Works only inside a PagingActivity. Any running task is cancelled first so only one
        // runs, and the new task plays the current query.
        if (activity instanceof PagingActivity) {
            cancelPlayNowTask();
            AddCollectionToPlayNowTask task = this.mAddCollectionToPlayNowTaskFactory
                    .createTask((PagingActivity) activity, this.mQueryDto, false);
            this.mPlayNowTask = task;
            this.mPlayNowTask.start();
        }
    }

    private void cancelPlayNowTask() {
        if (this.mPlayNowTask != null) {
            this.mPlayNowTask.cancel();
            this.mPlayNowTask = null;
        }
    }

    @Override
    public final void onValidated(int viewId, DescriptionItem descriptionItem, Object tag) {
        mLog.debug("AlbumArtHeaderFragment", "onContainsLocalCache.called");
        // The cache already holds the image, so the item's local file is shown and the validator
        // reference is dropped.
        setImageFromPath(this.mAlbumArtView, descriptionItem.getLocalFilePath());
        this.mCacheValidator = null;
    }

    @Override
    public final void onInvalid(int viewId, DescriptionItem descriptionItem, Object tag) {
        mLog.debug("AlbumArtHeaderFragment", "onNoLocalCache, tag: %s", tag);
        // A URL already recorded in ThumbnailRetryHash for 400 is not downloaded again. Any other
        // URL is queued with the shared callback, which shows the result.
        boolean thumbnailExists = this.mThumbnailRetryHash.containsUrl((String) tag, 400);
        if (thumbnailExists) {
            mLog.debug("AlbumArtHeaderFragment", "bad url already, %s", tag);
        } else {
            Bundle b = BundleHelper.createAlbumArtBundle(descriptionItem, (String) tag);
            this.mAdHocDownloader.enqueueDownload(b, this.mAdvancedCallback);
        }
        this.mCacheValidator = null;
    }
}
