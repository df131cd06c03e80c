/*
 * Shows one picture or video at a time, full screen, in a two-slot view flipper, lets the user
 * swipe through a list of items, and offers an options menu of actions on the shown item. The list
 * comes from a paging mechanism built from the intent's query (share resource, story or dynamic
 * list), or else from a description container passed in the intent. position indexes that list,
 * and flipperIndex picks which slot (spinner, zoomable image, video overlay) is being filled.
 * setImageHelper and setContentToFlipperView look for a local copy in the file cache manager and
 * localImageCache, then either submit it to the image preview loader or ask the thumbnail cache
 * for a value, showing a cached thumbnail meanwhile and falling back to an ad-hoc download.
 * Callbacks from the thumbnail cache, the downloader, the preview loader and paging record paths
 * in localImageCache and processingData, and redraw the flipper on the UI thread when the result
 * still matches the shown item.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.DataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.gui.activities.ImagePreviewLoader;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MediaDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractListPagingMechanism;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.cast.CastManager;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.gui.widget.CustomViewFlipper;
import com.bridato.syncdrive.android.ui.gui.widget.ZoomableImageView;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceInfo;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.WarningDialogCallback;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Generic over the paging item type T, which can be a DescriptionItem, a
 * ShareResourceDescriptionItem or a StoryItemDescription; resolveDescriptionItem turns any of
 * these into a DescriptionItem before it is shown. The activity is its own PagingAdapter,
 * preview-loader listener, cache-validator listener and flipper view listener, so every
 * asynchronous result arrives through methods of this class.
 */
public class GalleryViewActivity<T extends AbstractDescriptionItem>
        extends AbstractFileActivity
        implements PagingAdapter<T>,
        ImagePreviewLoader.PreviewLoaderListener, LocalCacheValidator.LocalCacheValidatorListener, PagingActivity,
        CustomViewFlipper.ViewListener {

    private static final String TAG = "gui.activities.GalleryViewActivity";

    /**
     * The listener and touch handler are set in onCreate; showNext and showPrevious move it while
     * flipperIndex alternates between 0 and 1 in step.
     */
    private CustomViewFlipper flipper;

    /**
     * The uid of the item shown, from the "itemUid" extra and then from each item moved to.
     */
    private String mItemUid;

    /**
     * Set when an action asks for the list to be reloaded once its dialog is gone.
     */
    private boolean refreshNeeded;

    /**
     * Created in onCreate with -1 as its second argument; onValidated and onInvalid hand it to
     * filesView to open the current item.
     */
    private DescriptionFilesVisitor filesVisitor;

	private Files filesView;

	/**
	 * Looked up again on every onPrepareOptionsMenu and null until the menu is first prepared,
	 * which is why refreshFavoriteMenuTitle and onActionConfirmed test it for null.
	 */
	private MenuItem favoriteMenuItem;

    /**
     * Queues the bundles that downloadItem builds, with downloaderCallback receiving the outcome.
     */
    @Inject
    AdHocDownloader mAdHocDownloader;

	@Inject
	UpdatePlaylistsAlbumsActionFactory mUpdatePlaylistsAlbumsFactory;

    @Inject
    NewAlbumHelperFactory mNewAlbumHelperFactory;

    @Inject
    StoryToDescriptionItemConverter mConverter;

	/**
	 * get() is called for each thumbnail drawable, value preload and ignore request.
	 */
	@Inject
	Provider<ThumbnailCacheManager> mThumbnailCacheManagerProvider;
    /** Index of the currently displayed flipper view. */
    private int flipperIndex;
    /** Progress bars of the flipper views. */
    final ProgressBar[] progressBars = new ProgressBar[2];
    /**
     * Indexed by flipperIndex like progressBars and imageViews; its length of 2 is what the modulo
     * in showNextItem and showPreviousItem wraps over.
     */
    private final ZoomableImageView[] zoomableViews = new ZoomableImageView[2];
    /**
     * Each overlay is made visible only for MovieDescriptionItem, and a click on it runs
     * onPlayClick.
     */
    private final ImageView[] imageViews = new ImageView[2]; // overlay for movies.

    /** Bitmap to be displayed if the version of this image to be displayed is not local yet. */
    private Bitmap defaultBitmap;

	/**
	 * Comes from the intent; when non-empty, the value-error path fetches a missing item through
	 * the playlist call instead of the generic descriptions call, and downloadItem forwards it.
	 */
	private String collectionName;

	/**
	 * Non-empty on share screens; downloadItem then adds the share extras, and the
	 * share-and-remove menu action passes it on.
	 */
	private String shareUid;

	/**
	 * For public shares onPrepareOptionsMenu hides the default items, and resolveDescriptionItem
	 * passes this flag when building share resource items.
	 */
	private boolean isPublicShare;

	@Inject
	Provider<RemoteDataEndPoint> mRemoteDataEndPointProvider;

    @Inject
    DynamicListsPagingMechanismFactory mDynamicListsPagingMechanismFactory;

    @Inject
    ShareResourceListPagingMechanismFactory mShareResourceListPagingMechanismFactory;
	
	/**
	 * Connected in onCreate and disconnected in onDestroy; setImageHelper passes every shown media
	 * item to cast, and onKeyDown lets it take keys while a movie is cast.
	 */
	@Inject
	CastManager castManager;

    /**
     * Sort field and direction from the intent; they are only forwarded into download bundles and
     * into the one-item fallback query built in the value-error path.
     */
    private String sortField;
    private String sortDirection;
    protected String queryType;
    private QueryDto queryDto;
    /**
     * Size extras from the intent; setContentToFlipperView uses them when the shown item is not a
     * MediaDescriptionItem.
     */
    private int width;
    private int height;
    /**
     * Read twice in onCreate, the second read defaulting to 0; showNextItem uses it as the end
     * bound while the paging mechanism still reports no items.
     */
    private int totalCount;
    private String searchString;
    private boolean recentlyUploaded;
	protected String parentView;

    @Inject
    QueryLogicHelper mFragmentQueryLogicHelper;

    /** Paging mechanism */
    protected AbstractListPagingMechanism<T> pagingMechanism;

    @Inject
    QueryLogicHelper mQueryLogicHelper;

    @Inject
    ThumbnailCachingConfig mThumbnailCachingConfig;

    /**
     * Square edge in pixels for thumbnail requests, read once in onCreate from the caching config.
     */
    private int thumbnailSize;

    @Inject
    StoryListPagingMechanismFactory mStoryListPagingMechanismFactory;

    /** Number of page loads still awaited by this Activity. */
    private int pendingDataChanges;
    /**
     * True only until the first setContentToFlipperView after a recreate: that call keeps the
     * restored fileId instead of the item's own local path and then clears the flag.
     */
    private boolean restoringState;
	String contentType;
	/**
	 * Item type extra; "MOVIE" in any case hides one print entry in onPrepareOptionsMenu.
	 */
	String itemType;
    /**
     * Path of the last local file sent to the preview loader; saved in onSaveInstanceState and
     * cleared when a value lookup fails.
     */
    private String savedLocalPath;
    /** Current position in the paging mechanism. */
    protected int position;
    /** Item resolved when the activity was created. */
    protected DescriptionItem currentItem;

    /**
     * Uid of the last item that the value-error path sent to downloadItem; a second error for the
     * same uid does not download again. Cleared when that download fails and in setUpViews.
     */
    private String lastRequestedUid;
    @Inject
    DeleteFileActionFactory mDeleteFileActionFactory;
    @Inject
    FavoriteFileActionFactory mFavoriteFileActionFactory;

    /**
     * Maps item uid to local file path. Written by onCreate, setImageHelper, the downloader
     * callback and onLoadUrl; read by setImageHelper, setContentToFlipperView and
     * getCurrentMediaItem; entries are removed when their file is gone or cannot be decoded. Being
     * a Hashtable, each single get, put or remove is synchronized.
     */
    public Hashtable<String, String> localImageCache = new Hashtable<String, String>();
	@Inject
	LocalFileManager mLocalFileManager;

	@Inject
	FileCacheManager mFileCacheManager;

	@Inject
	FileContentMapper mFileContentMapper;
	
    /**
     * Filled by readScreenMetrics in onCreate and on each configuration change; bounds preview
     * requests and the expected size of downloads.
     */
    private int screenHeight;
    private int screenWidth;
    private float screenDensity;
    /**
     * Set in onPause and cleared in onResume; onConfigurationChanged closes the options menu only
     * while this is false.
     */
    private boolean paused;
    /**
     * Last path the preview loader decoded; only compared to log a repeat of the same image.
     */
    private String lastImagePath;

    /**
     * Remote endpoint used in the value-error path to fetch a single item when a failed request
     * carried no media item.
     */
    protected DataEndPoint<DescriptionItem> dataEndPoint;
    protected GestureDetector gestureDetector;

	@Inject
	ShareOptionsHelper mShareOptionsHelper;
    
    /**
     * Created the first time setContentToFlipperView checks a paged item's permissions, and
     * released in onDestroy.
     */
    protected PermissionController permissionController;

	@Inject
	RemoteDescriptionFactory mRemoteDescriptionFactory;

	@Inject
	CsDtoBuilder mCsDtoBuilder;

	@Inject
	TextUtils mTextUtils;

	@Inject
	ImagePreviewLoader mImagePreviewLoader;

	@Inject
	PictureHelper mPictureHelper;

	@Inject
	LocalCacheValidatorFactory mLocalCacheValidatorFactory;

    @Inject
    IntentBuilder mIntentBuilder;

    @Inject
    DescriptionFilesVisitorFactory mDescriptionFilesVisitorFactory;

    @Inject
    DownloadHelper mDownloadHelper;

    @Inject
    RamDescriptionContainerHandler mRamDescriptionContainerHandler;

    @Inject
    UpdateItemInfoActionFactory mUpdateItemInfoActionFactory;

    @Inject
    RetrieveDetailsActionFactory mRetrieveDetailsActionFactory;

    @Inject
    FilesFactory mFilesFactory;

    @Inject
    FragmentMenuHelper mFragmentMenuHelper;

    @Inject
    PrintServiceUtil printServiceUtil;

    @Inject
    WindowManager mWindowManager;

    /**
     * Set in onPlayClick and cleared by whichever of onValidated or onInvalid answers.
     */
    private LocalCacheValidator cacheValidator;

    /**
     * Reads every intent extra, binds the two slots of views, chooses between showing one item
     * directly or building a paging mechanism, and starts the first image load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d(TAG, "onCreate()");

        // When the base class reports an exit, creation stops before the layout is set; onDestroy
        // checks the same flag and skips its cleanup.
        if(getExited()){
        	return;
        }
        
        /*** view elements ***/

        setContentView(R.layout.aq);

        Intent intent =  getIntent();
        // The extras bundle is used without a null check throughout, so the activity has to be
        // started with extras.
        Bundle bundle = intent.getExtras();
        shareUid = bundle.getString("share_uid");
        queryDto = (QueryDto) getIntent().getExtras().getSerializable("query_dto_key");
        if(queryDto!=null)
        {
            queryType = queryDto.getTypeOfItem();
        }

        filesView = mFilesFactory.create(this);

        filesVisitor = mDescriptionFilesVisitorFactory.createVisitor(this, -1, this, mIntentBuilder);

        // Stores -1 as the last-visited time; the timeout check in onResume only fires for values
        // above -1.
        mPep.setLong("detail_screen_last_visited_time", -1L);
        readScreenMetrics();
        thumbnailSize = mThumbnailCachingConfig.getThumbnailSize(getApplicationContext(), R.dimen.i);
        // restoringState makes the first setContentToFlipperView keep the restored path instead of
        // the item's own.
        restoringState = savedInstanceState != null;
        
        gestureDetector = new GestureDetector(getApplicationContext(),
            new SwipeAndSingleTapGestureDetector(), new Handler(), true);

        contentType = intent.getExtras().getString("content_type");
        parentView = intent.getExtras().getString("parentView");
        fileId = intent.getExtras().getString("localPath");
        String initialLocalPath = fileId;
        // On recreate the saved path and position override the intent's values, while
        // initialLocalPath still holds the intent's path for the file check further down.
        if (restoringState) {
            fileId = savedInstanceState.getString("saved_local_path");
        }
        fileName = intent.getExtras().getString("path");
        parentId = intent.getExtras().getString("path");
        position = intent.getExtras().getInt("position");
        if (restoringState) {
            position = savedInstanceState.getInt("saved_state_position");
        }
        width = intent.getExtras().getInt("Width");
        height = intent.getExtras().getInt("Height");
        sortField = intent.getExtras().getString("field");
        sortDirection = intent.getExtras().getString("direction");
        totalCount = intent.getExtras().getInt("total count");
		
		folderPath = intent.getExtras().getString("title");
		
		// The inherited lastActionTime field takes the size extra here; getCurrentMediaItem later
		// overwrites it with the shown item's file size.
		lastActionTime = intent.getExtras().getLong("orginal_size", 0L);
		
		recentlyUploaded = intent.getExtras().getBoolean("recently uploaded");
		
		searchString = intent.getExtras().getString("search string");

		collectionName = intent.getExtras().getString("collection_name");

		mContentToken = intent.getExtras().getString("content_token");

		mItemUid = intent.getExtras().getString("itemUid");

		isPublicShare = bundle.getBoolean("is_public_share");

		// When present, its first two elements are handed to refreshList to reload the page of the
		// current position for share resource paging.
		String[] paging_links = intent.getExtras().getStringArray("paging_links");

		isFavorite = intent.getExtras().getBoolean("is_favorite");
		
		totalCount = intent.getExtras().getInt("total count", 0);
		
		itemType = intent.getExtras().getString("item_type");

        // The flipper forwards every touch to OnTouchEventListenerImpl, which feeds the gesture
        // detector and the zoomable view.
        flipper = (CustomViewFlipper) findViewById(R.id.ky);
        flipper.setViewListener(this);
        flipper.setOnTouchEventListener(new OnTouchEventListenerImpl());

        // Slot 0 and slot 1 each get a spinner, a zoomable image and an overlay; every array
        // indexed by flipperIndex depends on these two entries.
        progressBars[0] = (ProgressBar) findViewById(R.id.dD);
        progressBars[1] = (ProgressBar) findViewById(R.id.dE);
        zoomableViews[0] = (ZoomableImageView) findViewById(R.id.dB);
        zoomableViews[1] = (ZoomableImageView) findViewById(R.id.dC);
        imageViews[0] = (ImageView) findViewById(R.id.gi);
        imageViews[1] = (ImageView) findViewById(R.id.gj);
        View.OnClickListener imageOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick();
            }
        };
        // Both overlays call onPlayClick, which acts on the current item rather than on the slot
        // that was tapped.
        imageViews[0].setOnClickListener(imageOnClickListener);
        imageViews[1].setOnClickListener(imageOnClickListener);

        // Lets setUpViews redisplay the item once authentication passes; before this point
        // setUpViews does nothing.
        mUIInitialised = true;
        
        // Decoded previews come back to this activity through onLoadSuccess, onLoadError and
        // onException.
        mImagePreviewLoader.setListener(this);
        mImagePreviewLoader.setMaxConcurrent(2); // double-buffering FVs

        // This callback serves the single-item fetch made when a value lookup fails with no item:
        // the first entry of the result list is shown through setImageHelper, so the result must
        // hold at least one entry.
        dataEndPoint = mRemoteDataEndPointProvider.get();
        AbstractListGuiCallback<DescriptionContainer<DescriptionItem>> callback =
                new AbstractListGuiCallback<DescriptionContainer<DescriptionItem>>(mLog) {
            @Override
            public void onResult(DescriptionContainer<DescriptionItem> results) {
                DescriptionItem item = results.getResultList().get(0);
                setImageHelper(item);
            }

            public void onGenericProgress(String label, String message) {
            }
        };
        callback.setContext(getApplicationContext());
        // Kept in a field because the thumbnail listener passes it to the data endpoint.
        listCallback = callback;

        DescriptionItem item;
        // && binds tighter than ||, so this reads (not a ListQueryDto and not a share resource
        // query) or type "ALL"; that branch shows one item without a paging mechanism, leaving
        // pagingMechanism null for getCurrentItem and the swipe methods.
        if (!(queryDto instanceof ListQueryDto) && !QueryLogicHelper.isShareResourceQuery(queryType)
                || "ALL".equals(queryType)) {
            item = getCurrentItem();
            if(item != null) {
                setImageHelper(item);
            }else{
            	mLog.d(TAG, "queryDto: %s, item is null", queryDto);
            }
        }else{
            // Share resource queries, apart from the two album-share types, use the share resource
            // paging mechanism; the album shares, stories and every other list query fall to the
            // else branch.
            if (!"PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(queryType)
                    && !"PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(queryType)
                    && QueryLogicHelper.isShareResourceQuery(queryType)) {
                pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) mShareResourceListPagingMechanismFactory.createPagingMechanism(this,
                        (PagingAdapter<ShareResourceDescriptionItem>) (PagingAdapter) this, (ListQueryDto) queryDto, false, false);
                // With paging links only the page holding position is reloaded from those links;
                // without them the whole list is invalidated and reloaded.
                if (paging_links != null) {
                    // Refresh the paging mechanism for the current page of items
                    pagingMechanism.refreshList(pagingMechanism.getPageStart(position), paging_links[0],
                            paging_links[1]);
                } else {
                    pagingMechanism.invalidateAndRefresh();
                }
                // Each page load requested here adds one to pendingDataChanges; onPageLoaded
                // consumes one per final page and acts only while the count is above zero.
                pendingDataChanges++;
            } else {
                if("TYPE_STORY_WITH_SPECIFIC_SCENES".equals(queryType)){
                    // Story scenes are filtered by the inherited groupDescriptionKey and loaded by
                    // the story paging mechanism.
                    ListQueryDto lDto = new ListQueryDto(queryDto);
                    lDto.setFilterUid(groupDescriptionKey);
                    pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) mStoryListPagingMechanismFactory.createPagingMechanism(this,
                            (PagingAdapter<StoryDescriptionItem>) (PagingAdapter) this, lDto, true, false);
                }else{
                    ((ListQueryDto) queryDto).setSyncAllowed(false);
                    pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) mDynamicListsPagingMechanismFactory.createPagingMechanism(
                            this, (PagingAdapter<DescriptionItem>) (PagingAdapter) this, ((ListQueryDto) queryDto), false, false);
                }
                // Loads the page holding position, then the neighbouring page when position sits
                // on a page edge, so a swipe across the boundary finds its item. Example: if
                // position is the first item of its page (LEFT_EDGE), the page of position - 1 is
                // requested as well.
                pagingMechanism.refreshFrom(pagingMechanism.getPageStart(position));
                pendingDataChanges++;
                AbstractListPagingMechanism.PositionType positionType =
                        pagingMechanism.getPositionType(position);
                if (AbstractListPagingMechanism.PositionType.LEFT_EDGE == positionType) {
                	// The previous page is requested only for a non-negative position.
                	if(position >= 0) {
                		pagingMechanism.refreshFrom(pagingMechanism.getPageStart(position - 1));
                	}
                    pendingDataChanges++;
                } else if (AbstractListPagingMechanism.PositionType.RIGHT_EDGE == positionType) {
                    pagingMechanism.refreshFrom(pagingMechanism.getPageStart(position + 1));
                    pendingDataChanges++;
                }
            }
        
        	// Until pages arrive, the first MediaDescriptionItem of the intent's container is
        	// shown, or nothing when there is none.
        	item = findFirstMediaItem();
            // Without an existing local file from the intent, flashbacks go through
            // setImageHelper, and other items show only a cached thumbnail in slot 0, plus the
            // play overlay for videos; the full image follows once onPageLoaded runs.
            // loadThumbnail does nothing for a null item.
            if (TextUtils.isEmpty(initialLocalPath) || !new File(initialLocalPath).exists()) {
                if ("GALLERY_FLASHBACKS".equals(queryType)) {
                    setImageHelper(item);

                } else {
                    loadThumbnail((MediaDescriptionItem) item, width, height, zoomableViews[0], progressBars[0]);
                    if (item instanceof MovieDescriptionItem) {
                        imageViews[flipperIndex].setVisibility(View.VISIBLE);

                        // story items get their own overlay
                        if (item.getStoryIdentifier() != null) {
                            imageViews[flipperIndex].setImageResource(R.drawable.bI);
                        } else {
                            imageViews[flipperIndex].setImageResource(R.drawable.bH);
                        }
                    }
                }
            } else {
                // An existing local file from the intent is recorded under the item's uid, so
                // setImageHelper finds it without a value lookup.
                if (item != null) {
                    localImageCache.put(item.getItemUid(), initialLocalPath);
                }
                setImageHelper(item);
            }
        }
        // Appends an extension to the title for the item's media type when it lacks one, e.g. an
        // "image/jpeg" item is passed with media type "PICTURE".
        if(item!=null && item.getContentType()!=null) {
            folderPath = ApiConfigManager.appendExtensionIfMissing(folderPath, mimeTypeToMediaType(item.getContentType().getType()));
        }

        // Reads the inherited fields into locals and writes them back: fileName, lastActionTime
        // and folderPath end unchanged, the content token is reset to the intent's, replacing any
        // token setImageHelper set above, and dialogsEnabled comes from the "permission_detail"
        // extra.
        final String fileName = super.fileName;
        final String contentToken = intent.getExtras().getString("content_token");
        final Long lastActionTime = super.lastActionTime;
        final String folderPath = super.folderPath;
        final boolean dialogsEnabled = intent.getExtras().getBoolean("permission_detail");
        
        super.fileName = fileName;
        super.lastActionTime = lastActionTime;
        super.folderPath = folderPath;
        super.mContentToken = contentToken;
        super.dialogsEnabled = dialogsEnabled;
        
        mLog.d("gui.activities.AbstractFileActivity", "mServerPath=%s", super.fileName);
        
		// Up navigation is shown and the title hidden on the action bar, which is then hidden
		// until a tap or the menu key shows it.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setLogo(R.drawable.F);
			actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		}
		
		// Kept as the fallback of getCurrentItem while position still equals the intent's
		// position.
		currentItem = item;

        hideActionBar();
        
        if(castManager != null){
        	castManager.connect();
        }
	}

    /**
     * Maps a MIME type prefix to the media type names used with appendExtensionIfMissing and the
     * bundle helper: "image/png" gives "PICTURE", "video/mp4" gives "MOVIE", and null, empty or
     * any other type gives an empty string.
     */
    private String mimeTypeToMediaType(String mimeType) {
        String mediaType = null;
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.startsWith("image/")) {
                mediaType = "PICTURE";
            } else if (mimeType.startsWith("video/")) {
                mediaType = "MOVIE";
            }
        }
        return mediaType == null ? "" : mediaType;
    }

    /**
     * Only pictures carry dimensions; the 0 returned for other items makes setContentToFlipperView
     * read the size from the file and downloadItem fall back to the screen size.
     */
    protected static int getPictureHeight(DescriptionItem item) {
        if (item instanceof PictureDescriptionItem) {
            return ((PictureDescriptionItem) item).getHeight();
        }
        return 0;
    }

    protected static int getPictureWidth(DescriptionItem item) {
        if (item instanceof PictureDescriptionItem) {
            return ((PictureDescriptionItem) item).getWidth();
        }
        return 0;
    }

    /**
     * Gets {@link android.view.Display} object with {@link WindowManager} and
     * reads screen height, screen width, screen density.
     */
    private void readScreenMetrics() {
        Display d = mWindowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.density;
    }

    @Override
	public final String getContentType() {
		return contentType;
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.I, menu);
        MenuItem menuItem = menu.findItem(R.id.gt);
        if (menuItem != null) {
            View actionView =  MenuItemCompat.getActionView(menuItem);
            if (actionView != null) {
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        printCurrentItem();
                    }
                });
            }
        }
        return true;
    }

    /**
     * Sends a one-item list to the print shop under the current query type; whatever
     * getCurrentItem returns, null included, is added as is.
     */
    protected final void printCurrentItem() {
        PrintServiceInfo printServiceInfo;
        List<DescriptionItem> selectedItems = new ArrayList<DescriptionItem>();
        DescriptionItem descriptionItem = getCurrentItem();
        selectedItems.add(descriptionItem);
        printServiceInfo = new PrintServiceInfo.Builder().setActivity(this).setQueryDto(new ListQueryDto(queryType))
				.setItems(selectedItems).setScreenName("Photo Video Detail").build();
        printServiceUtil.launchPrintShop(printServiceInfo);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Add to the album menu item only for The Album screen
		if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(queryType) || "GALLERY_WITH_SPECIFIC_ALBUM".equals(queryType)) {
            MenuItem mi = menu.findItem(R.id.bI);
            if (mi != null) {
                mi.setVisible(true);
            }
        }
		if ("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(queryType)) {
            MenuItem mi = menu.findItem(R.id.ch);
            if (mi != null) {
                mi.setVisible(false);
            }
        }

        // The favourite item is remembered for later title changes; the title refresh is posted
        // through uiHandler with no delay.
        favoriteMenuItem = menu.findItem(R.id.bA);
        isGalleryQuery();
        refreshFavoriteMenuTitle(0);

        mFragmentMenuHelper.updateItemVisibility(menu, R.id.bM);

        //we are removing the menu for selection-done
        if ("PICTURE_SELECTED".equals(queryType) || "GALLERY_SELECTED".equals(queryType) ||
                "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(queryType)) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.bM);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.bw);
        }

        // Share-by-me queries hide everything except Details and, for non-album shares, the
        // R.id.ch item with a different title and icon; share-with-me queries keep only Details
        // and Download to Device.
        if (!"SHARE_BY_ME".equals(queryType)
                && !QueryLogicHelper.isShareByMeResourceQuery(queryType)
                && !"FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(queryType)
                && !"PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(queryType)) {
            if ("SHRE_WITH_ME".equals(queryType) || "SHARE_UNVIEWED".equals(queryType)
                    || QueryLogicHelper.isShareWithMeResourceQuery(queryType)
                    || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(queryType)
                    || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(queryType)) {
                FragmentMenuHelper.hideAllMenuItems(menu);
                mFragmentMenuHelper.showMenuItem(menu, R.id.bB); //Details
                mFragmentMenuHelper.showMenuItem(menu, R.id.hl); //Download to Device
            }
        } else {
            FragmentMenuHelper.hideAllMenuItems(menu);
            mFragmentMenuHelper.showMenuItem(menu, R.id.bB); //Details
            if (!"PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(queryType)) {
                mFragmentMenuHelper.showMenuItem(menu, R.id.ch);
                MenuItem menuItem = menu.findItem(R.id.ch);
                if(menuItem != null) {
                    menuItem.setTitle(R.string.op);
                    menuItem.setIcon(R.drawable.cK);
                }
            }
        }

        // Public shares hide the default items after the query rules above have run.
        if (isPublicShare) {
        	FragmentMenuHelper.hideDefaultMenuItems(menu);
        }
        if ("MOVIE".equalsIgnoreCase(itemType)){
            mFragmentMenuHelper.hideMenuItem(menu,R.id.gt);
		}
		
		// Both print entries are hidden when the print service is off, whatever the item type rule
		// above did.
		if(!mApiConfigManager.isFujiPrintServiceEnabled()){
            mFragmentMenuHelper.hideMenuItem(menu, R.id.gt);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.gu);
		}
        if ("TYPE_STORY_WITH_SPECIFIC_SCENES".equals(queryType)
                || "GALLERY_FLASHBACKS".equals(queryType)) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.ch);
        }
        return super.onPrepareOptionsMenu(menu);
	}

    /**
     * True when QueryLogicHelper treats queryType as a gallery type or it is exactly "GALLERY".
     */
    private boolean isGalleryQuery() {
        return QueryLogicHelper.isGalleryType(queryType) || "GALLERY".equals(queryType);
    }

    /**
     * Posts the title change to uiHandler after delay milliseconds; swipe and page-load paths pass
     * 300. A favourite gets R.string.qh, anything else R.string.fw and the item is made visible.
     */
    private void refreshFavoriteMenuTitle(int delay) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (favoriteMenuItem != null) {
                    if (isFavorite) {
                        favoriteMenuItem.setTitle(R.string.qh);
                    } else {
                        favoriteMenuItem.setTitle(R.string.fw);
                        if (!favoriteMenuItem.isVisible()) {
                            favoriteMenuItem.setVisible(true);
                        }
                    }
                }
            }
        }, delay);
    }


    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

		if (item.getItemId() == R.id.bB) {
			final MediaDescriptionItem mediaDetails = getCurrentMediaItem();

			if (mediaDetails != null) {
				// The spinner of the current slot is hidden before the details action starts.
				progressBars[flipperIndex].setVisibility(View.INVISIBLE);
				final Bundle bundle = BundleHelper.createPathBundle(mediaDetails, false, mediaDetails.getFileType());
				mCurrentAction = mRetrieveDetailsActionFactory.create(this);
				mCurrentAction.execute(bundle, this);
			}
            handled = true;
		} else if (item.getItemId() == R.id.hl) {
			MediaDescriptionItem mediaDetails = getCurrentMediaItem();
			if (mediaDetails != null) {
				mLog.d(TAG, "handleDownloadToDeviceMenuItem()");
                // The download event records "Video" for movies and "Photo" for every other media
                // item, always with a count of 1.
                ArrayMap<String, String> attributeMap = new ArrayMap<String, String>();
                if (mediaDetails instanceof MovieDescriptionItem) {
                    attributeMap.put("Media Type", "Video");
                } else {
                    attributeMap.put("Media Type", "Photo");
				}
                attributeMap.put("Count", "1");
                analytics.trackEventWithParams("Media Download", attributeMap);
				mDownloadHelper.downloadItem(mediaDetails, false, false);
			}
            handled = true;
        } else if (item.getItemId() == R.id.ch) {
            MediaDescriptionItem mediaDetails = getCurrentMediaItem();
            if (mediaDetails != null) {
                DescriptionItem desc = null;
                // Removal depends on the query: share-by-me removes the current item from
                // shareUid, other share resources pass the raw paging item at position, and every
                // other query runs a delete action on the current item.
                if("SHARE_BY_ME".equals(queryType)){
                    desc = getCurrentItem();
                    if(desc!=null) {
                        ArrayList<DescriptionItem> selectedItems = new ArrayList<DescriptionItem>();
                        selectedItems.add(desc);
                        mShareOptionsHelper.shareAndRemove(this, null, shareUid, selectedItems, position);
                    }else{
                        mLog.d(TAG, "handleDeletePictureMenuItem, item is null");
                    }
                }else if(QueryLogicHelper.isShareResourceQuery(queryType)){
                    // The unresolved paging item is cast and passed here, not the DescriptionItem
                    // built from it.
                    ShareResourceDescriptionItem srdi = (ShareResourceDescriptionItem)pagingMechanism.getItem(position);
                    if(srdi!=null){
                        ArrayList selectedItems = new ArrayList();
                        selectedItems.add(srdi);
                        mShareOptionsHelper.shareAndRemove(this, null, shareUid, selectedItems, position);
                    }else{
                        mLog.d(TAG, "handleDeletePictureMenuItem, srdi is null");
                    }
                }else {
                    desc = getCurrentItem();
                    if(desc!=null) {
                        Bundle bundle = mBundleHelperProvider.get().createItemBundle(desc, mimeTypeToMediaType(desc.getMimeType()), totalCount, true);
                        mCurrentAction = mDeleteFileActionFactory.create(this);
                        mCurrentAction.execute(bundle, this);
                    }else{
                        mLog.d(TAG, "handleDeletePictureMenuItem, desc is null");
                    }
                }
                // The result is set to OK with the launching intent whichever removal branch ran.
                setResult(RESULT_OK, getIntent());
            }
            handled = true;
        } else if (item.getItemId() == R.id.bI) {
            final MediaDescriptionItem mediaDetails = getCurrentMediaItem();
            if (mediaDetails != null) {
                DescriptionItem desc = getCurrentItem();
                if(desc!=null) {
                    // With a group key, the group item is reloaded from its manager before the
                    // album update; without one, the inherited groupDescriptionItem is used as it
                    // stands.
                    if(groupDescriptionKey!=null) {
                        groupDescriptionItem = mGroupDescriptionItemManager.getItem(groupDescriptionKey);
                    }
                    final Bundle bundle = buildDeleteBundle(desc, position, totalCount);
                    mCurrentAction = mUpdatePlaylistsAlbumsFactory.create(this, groupDescriptionItem, true);
                    mCurrentAction.execute(bundle, this);
                }
                setResult(RESULT_OK, getIntent());
            }
			handled = true;
        } else if (handled = (item.getItemId() == R.id.i)) {
            final String title = item.getTitle().toString();
			final MediaDescriptionItem mediaDetails = getCurrentMediaItem();
            if (mediaDetails != null) {
                getIntent().putExtra("add_to_item", mediaDetails);
                PickerGridActivity.startGalleryAlbumPicker(this, title);
            }
        } else  if (handled = item.getItemId() == R.id.bA) {
            // Unfavourites a favourite and favourites anything else; isFavorite itself changes
            // only when onActionConfirmed sees the FavoriteFileAction.
            if(isFavorite){
                MediaDescriptionItem mediaDetails = getCurrentMediaItem();
                if(mediaDetails != null){
                    handleFavoritePictureMenuItem(false);
                    setResult(RESULT_OK, getIntent());
                }
            }else{
                MediaDescriptionItem mediaDetails = getCurrentMediaItem();
                if(mediaDetails!=null) {
                    handleFavoritePictureMenuItem(true);
                    setResult(RESULT_OK, getIntent());
                }
            }
        } else  if (handled = item.getItemId() == R.id.bM) {
            shareErrorDialogHelper.showCopyrightWarning(this, new WarningDialogCallback() {
                @Override
                public void onConfirmed() {
                    shareCurrentItem();
                    }
                });
        } else  if (handled = item.getItemId() == R.id.bw) {
            shareErrorDialogHelper.showCopyrightWarning(this, new WarningDialogCallback() {
                @Override
                public void onConfirmed() {
                    shareCurrentItemAsAlbum();
                }
            });
        } else if (handled = item.getItemId() == R.id.gt || item.getItemId() == R.id.gu) {
                PrintServiceInfo printServiceInfo;
                List<DescriptionItem> selectedItems = new ArrayList<DescriptionItem>();
                DescriptionItem descriptionItem = getCurrentItem();
                selectedItems.add(descriptionItem);
                printServiceInfo = new PrintServiceInfo.Builder().setActivity(this).setQueryDto(new ListQueryDto(queryType))
                .setItems(selectedItems).setScreenName("Photo Video Detail").build();
                printServiceUtil.launchPrintShop(printServiceInfo);
        }else{
			handled = super.onOptionsItemSelected(item);
		}

        return handled;
	}

    protected final void hideActionBar() {
        if (isActionBarShowing()) {
            getSupportActionBar().hide();
        }
    }

    protected final void showActionBar() {
        if (hasActionBar()) {
            getSupportActionBar().show();
        }
    }

    protected final boolean isActionBarShowing() {
        return hasActionBar() && getSupportActionBar().isShowing();
    }

    /**
     * Decodes the default bitmap once and keeps it; every path that draws it calls this first, so
     * it is not null when drawn.
     */
    private void ensureDefaultBitmap() {
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bL);
        }
    }

    /**
     * Scans the intent's "description_container" in order and returns its first
     * MediaDescriptionItem; null when the extra is missing, is not a DescriptionContainer, or
     * holds no media item.
     */
    private DescriptionItem findFirstMediaItem() {
        Intent intent =  getIntent();
        if (intent.getExtras().containsKey("description_container")
                && intent.getExtras().getSerializable("description_container")
                instanceof DescriptionContainer) {
            DescriptionContainer items = (DescriptionContainer) intent.getExtras()
                    .getSerializable("description_container");
            for (int i = 0; i < items.getResultList().size(); i++) {
                DescriptionItem _desc = (DescriptionItem) items.getResultList().get(i);
                if(_desc instanceof MediaDescriptionItem){
                    return _desc;
                }
            }
        }
        return null;
    }

    /**
     * paused keeps onConfigurationChanged from closing the options menu while the activity is in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
        paused = true;
    }

   @Override
	public void onResume() {
	   long lastVisited = mPreferencesEndPoint.getLong("detail_screen_last_visited_time", -1L);
	   long currentTime = System.currentTimeMillis();
	   long variance = mApiConfigManager.getDetailScreenTimeout();
	   if (-1L < lastVisited && (currentTime - lastVisited >= variance)) {
		   resumed = false;
           Intent restartIntent = IntentFactory.createIntentWithAction(mIntentActivityManager.getMainActionName());
           mIntentActivityManager.handleIntent(restartIntent);
		   finish();
	   } else {
		   resumed = true;
		   mPep.setLong("detail_screen_last_visited_time", currentTime);
	   }
	   overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onResume();

        paused = false;
        // Screen tracking and the media-open event are sent only when the timeout did not trigger.
        if (resumed) {
            analyticsSessionStart();
            analytics.trackScreen("Gallery Detail");

            // add media-open analytics event
            sendMediaOpenAnalytics();
        }
    }

    @Override
    protected void onStop() {
        mPep.setLong("detail_screen_last_visited_time", System.currentTimeMillis());
        super.onStop();
    }

    /**
     * Media type is "Video" for movies and "Photo" otherwise, taken from the paging item at
     * position or else currentItem; the page name comes from parentView or queryType. The event is
     * sent only when both are known. Example: a picture under "MONTH_TIMELINE_GALLERY" sends Photo
     * and Photos And Videos Timeline; an unlisted query type sends nothing.
     */
    private void sendMediaOpenAnalytics() {
        String mediaType = null;
        if (pagingMechanism != null && pagingMechanism.getItem(position) != null) {
            DescriptionItem item = resolveDescriptionItem(pagingMechanism.getItem(position));
            if (item instanceof MovieDescriptionItem) {
                mediaType = "Video";
            } else {
                mediaType = "Photo";
            }
        } else if (currentItem != null) {
            if (currentItem instanceof MovieDescriptionItem) {
                mediaType = "Video";
            } else {
                mediaType = "Photo";
            }
        }
        String page = null;
        // Any non-null parentView counts as the home screen and takes precedence over the query
        // type.
        if (parentView != null) {
            page = "Home Screen";
        } else if (queryType != null) {
            switch (queryType) {
                case "ALL":
                    page = "All Files";
                    break;
                case "GALLERY":
                    page = "Photos And Videos All";
                    break;
                case "GALLERY_FLASHBACKS":
                    page = "Photos And Videos Flashbacks";
                    break;
                case "GALLERY_FAVORITES":
                    page = "Photos And Videos Favorites";
                    break;
                case "TYPE_STORY_WITH_SPECIFIC_SCENES":
                    page = "Photos And Videos Stories";
                    break;
                case "GALLERY_WITH_SPECIFIC_ALBUM":
                    page = "Photos And Videos Albums";
                    break;
                case "MONTH_TIMELINE_GALLERY":
                case "GALLERY_WITH_SPECIFIC_TIMELINE":
                    page = "Photos And Videos Timeline";
                    break;
                default:
                    break;
            }
        }
        if (mediaType != null && page != null) {
            final Map<String, String> attributeMap = new ArrayMap<String, String>();
            attributeMap.put("Media Type", mediaType);
            attributeMap.put("Page", page);
            analytics.trackEventWithParams("Media Open", attributeMap);
        }
    }

    /**
     * Flashbacks ignore the argument and look up the story item at position through the converter.
     * Share resource items are built with shareUid and isPublicShare, and a ModelException yields
     * null. Story items are converted by media id and tagged with queryType as adapter type. Any
     * other type, null included, gives null.
     */
    private DescriptionItem resolveDescriptionItem(T item) {
        DescriptionItem desc = null;
        if ("GALLERY_FLASHBACKS".equals(queryType)) {
            final StoryItemDescription storyItemDescription = mConverter.getStoryItems().get(position);
            desc = mConverter.getDescriptionItemByMediaId(storyItemDescription.getMediaId());
        } else if (item instanceof DescriptionItem) {
            desc = (DescriptionItem) item;
        } else if (item instanceof ShareResourceDescriptionItem) {
            try {
                desc = mRemoteDescriptionFactory.createShareResourceItem(shareUid, isPublicShare,
                        (ShareResourceDescriptionItem) item, mCsDtoBuilder);
            } catch (ModelException e) {
                return desc;
            }
        } else if (item instanceof StoryItemDescription) {
            desc = mConverter.getDescriptionItemByMediaId(
                    ((StoryItemDescription) item).getMediaId());
            if (desc != null) {
                desc.setAdapterType(queryType);
            }
        }
        return desc;
    }

    /**
     * Resolves the item at position from paging, or else takes the intent's first media item. If
     * that gives nothing while position still equals the intent's position (-1 when absent),
     * currentItem is returned; after any swipe that fallback no longer applies.
     */
    private DescriptionItem getCurrentItem() {
        DescriptionItem desc = null;
		if (pagingMechanism != null) {
			desc  = resolveDescriptionItem(pagingMechanism.getItem(position));
        } else {
            desc = findFirstMediaItem();
        }
        if (desc == null && position == getIntent().getIntExtra("position", -1)) {
            desc = currentItem;
        }
        return desc;
    }

    /**
     * Besides returning the shown media item, copies its name, size, id path, pending flag, MIME
     * type, token and local path into the inherited fields, so those fields describe the item the
     * menu acts on.
     */
    private MediaDescriptionItem getCurrentMediaItem() {
        MediaDescriptionItem out = null;

        DescriptionItem item = getCurrentItem();
        if (item instanceof MediaDescriptionItem) {
            out = (MediaDescriptionItem) item;
            folderPath = out.getFileName();
            lastActionTime = out.getFileSize();
            fileName = out.getIdPathFile();
            dialogsEnabled = out.getPending();
            contentUrl = out.getMimeType();
            mContentToken = out.getContentToken();
            fileId = out.getLocalFilePath();
            // An item with no local path uses the path recorded in localImageCache under its uid,
            // which may also be null.
            if (fileId == null && fileName != null) {
                fileId = localImageCache.get(out.getItemUid());
            }
        } else {
        	mLog.d(TAG, "getMediaDetails(): returning null");
        }
        return out;
    }

    /**
     * Runs the favourite action on the current item with a dismiss bundle; value says whether to
     * mark or unmark it.
     */
    private void handleFavoritePictureMenuItem(boolean value) {
        DescriptionItem desc = getCurrentItem();
        if(desc!=null) {
            List<DescriptionItem> selectedItems = new ArrayList<DescriptionItem>();
            selectedItems.add(desc);
            mCurrentAction = mFavoriteFileActionFactory.create(this, selectedItems, value);
            mCurrentAction.execute(mBundleHelperProvider.get().createDismissBundle(true), this);
        }else{
            mLog.d(TAG, "handleFavoritePictureMenuItem, desc is null");
        }
    }
	
    void superOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        superOnConfigurationChanged(newConfig);

        clearFlipperImage();
        readScreenMetrics();
        castManager.clearViews();
        setImageHelper(getCurrentItem());

        supportInvalidateOptionsMenu();

        // The options menu is closed only when the window has no focus, the activity is running
        // and no delete dialog is showing.
        boolean showingDialog = false;
        if (mCurrentAction instanceof DeleteFileAction) {
        	showingDialog = ((DeleteFileAction) mCurrentAction).isDialogShowing();
        }
        if (!hasWindowFocus() && !paused && !showingDialog) {
        	closeOptionsMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("saved_state_position", position);
        outState.putString("saved_local_path", savedLocalPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if(castManager != null){
        	castManager.disconnect();
        }
        
        if(getExited()){
        	return;
        }
        
        mDialogFactory.clearDelayedDialog(false);

        localImageCache.clear();

        if (permissionController != null) {
        	permissionController.clearContext();
        	permissionController = null;
        }

        if (pagingMechanism != null){
        	pagingMechanism.onResume();
        }
        pagingMechanism = null;
        // The preview loader is released and the field nulled; setImageToImageView checks for null
        // before submitting.
        if (mImagePreviewLoader != null){
            mImagePreviewLoader.release();
            mImagePreviewLoader = null;
        }
		castManager.disconnect();// to disconnect the device
    }
    
    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event ) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (favoriteChanged) {
                setResult(11);
            }else{
                setResult(1);
            }

        }
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            if (!isActionBarShowing()) {
                showActionBar();
            }
        }
        
		// While a video is cast, the cast manager may take keys such as volume before default
		// handling.
		if (castManager.isConnected() && castManager.isMovie() && castManager.supportsFeature(keyCode)) {
			return true;
		}
        
        return super.onKeyDown(keyCode, event);
    }

    /** Updates and shows the next Flipper View. */
    protected final void showNextItem() {

        // Flashback queries step through the converter's story items and all others through the
        // paging mechanism; both keep position inside the list by undoing the step at the end.
        DescriptionItem desc = null;
        if ("GALLERY_FLASHBACKS".equals(queryType)) {
            final List<StoryItemDescription> descriptions = mConverter.getStoryItems();
            if (descriptions == null) {
                return;
            }
            position++;
            int count = descriptions.size();
            // Example: with 5 story items at position 4, position becomes 5, 5 > 4 holds, and it
            // is put back to 4 with nothing shown.
            if (position > count - 1) {
                position--;
                return;
            }
            // Math.abs keeps the index in 0..1; from slot 1 the next slot is (1 + 1) % 2 = 0.
            flipperIndex = Math.abs((flipperIndex + 1) % zoomableViews.length);
            StoryItemDescription storyItemDescription = descriptions.get(position);
            desc = mConverter.getDescriptionItemByMediaId(storyItemDescription.getMediaId());
            if (desc != null) {
                isFavorite = desc.isFavorite();
                isGalleryQuery();
                refreshFavoriteMenuTitle(300);
            }
        } else {
            if (pagingMechanism == null) {
                return;
            }
            position++;
            // A count of 0 means no page has reported a total yet, so the intent's total bounds
            // the swipe. --count turns it into the last valid index: with 20 items, position 20
            // fails and is reset to 19.
            int count = pagingMechanism.getTotalItems();
            if (count == 0) {
                count = totalCount;
            }
            if (pagingMechanism != null && position > --count) {
                position--;
                return;
            }
            pagingMechanism.setSelectable(false);
            // While pages remain, reaching the last item of a page fetches the next item ahead
            // when peekItem does not have it yet; with no pages left, reaching the very last item
            // refreshes from a start computed around position - 1.
            if (pagingMechanism.hasMorePages()) {
                if (position < pagingMechanism.getTotalItems() - 1
                        && AbstractListPagingMechanism.PositionType.RIGHT_EDGE ==
                        pagingMechanism.getPositionType(position)) {
                    if (pagingMechanism.peekItem(position + 1) == null) {
                        mLog.d(TAG, "pre-loading next: mPosition: %d", position);
                        pagingMechanism.getItem(position + 1);
                    }
                }
            } else {
                if (position == pagingMechanism.getTotalItems() - 1) {
					pagingMechanism.refreshFrom(
							pagingMechanism.computeStartPosition(position - 1, 1));
                }
            }


            flipperIndex = Math.abs((flipperIndex + 1) % zoomableViews.length);
            desc = getCurrentItem();
            if (desc != null) {
                isFavorite = desc.isFavorite();
                isGalleryQuery();
                refreshFavoriteMenuTitle(300);
            }
        }
        // Update the content/model
        setImageHelper(desc);
        // Forward moves use R.anim.e and R.anim.f, while showPreviousWithAnimation uses R.anim.g
        // and R.anim.h.
        flipper.setInAnimation(getApplicationContext(), R.anim.e);
        flipper.setOutAnimation(getApplicationContext(), R.anim.f);
        flipper.showNext();

        // add media-open analytics event
        sendMediaOpenAnalytics();
    }

    /** Updates and shows the previous Flipper View. */
    protected final void showPreviousItem() {
        // Mirror of showNextItem that stops at position 0 and moves the flipper backwards.
        DescriptionItem desc = null;
        if ("GALLERY_FLASHBACKS".equals(queryType)) {
            final List<StoryItemDescription> descriptions = mConverter.getStoryItems();
            if (position <= 0) {
                return;
            }
            position--;
            StoryItemDescription storyItemDescription = descriptions.get(position);
            // From slot 0, (0 - 1) % 2 is -1 in Java and Math.abs turns it into 1; from slot 1 it
            // gives 0.
            flipperIndex = Math.abs((flipperIndex - 1) % zoomableViews.length);
            desc = mConverter.getDescriptionItemByMediaId(storyItemDescription.getMediaId());
            if (desc != null) {
                isFavorite = desc.isFavorite();
                isGalleryQuery();
                refreshFavoriteMenuTitle(300);
            }
            showPreviousWithAnimation(desc);
        } else {
            if (pagingMechanism == null) {
                return;
            }
            position--;
            // pagingMechanism is non-null here, so only position < 0 decides; at the first item
            // the step is undone.
            if (pagingMechanism != null && position < 0) {
                position++;
                return;
            }
            pagingMechanism.setSelectable(true);
            if (pagingMechanism.hasMorePages()) {
                // At the first item of a page, the previous item is fetched ahead when peekItem
                // does not have it yet.
                if (position > 0 && AbstractListPagingMechanism.PositionType.LEFT_EDGE ==
                        pagingMechanism.getPositionType(position)) {
                    if (pagingMechanism.peekItem(position - 1) == null) {
                        mLog.d(TAG, "pre-loading previous: mPosition: %d", position);
                        pagingMechanism.getItem(position - 1);
                    }
                }
            }
            flipperIndex = Math.abs((flipperIndex - 1) % zoomableViews.length);
            desc = getCurrentItem();
            if (desc != null) {
                isFavorite = desc.isFavorite();
                isGalleryQuery();
                refreshFavoriteMenuTitle(300);
            }
            showPreviousWithAnimation(desc);
        }
    }

    private void showPreviousWithAnimation(DescriptionItem item) {
        // Update the content
        setImageHelper(item);
        flipper.setInAnimation(getApplicationContext(), R.anim.g);
        flipper.setOutAnimation(getApplicationContext(), R.anim.h);
        flipper.showPrevious();
        sendMediaOpenAnalytics();
    }

    /**
     * Like getCurrentItem, but uses peekItem, the call showNextItem uses to test whether an item
     * is already present without fetching it. Without paging it indexes the intent's container
     * directly: a negative position gives the first entry, a position at or past the end gives
     * null, and entries need not be media items.
     */
    private DescriptionItem getCurrentItemFromContainer() {
        DescriptionItem desc = null;
        if (pagingMechanism != null) {
            desc = resolveDescriptionItem(pagingMechanism.peekItem(position));
        } else {
            DescriptionContainer items = (DescriptionContainer) getIntent().getExtras()
                    .getSerializable("description_container");
            if (items == null || items.getResultList() == null) {
                return null;
            }
            if (position >= items.getResultList().size()) {
                return null;
            }
            if (position < 0) {
                return (DescriptionItem) items.getResultList().get(0);
            } else {
                desc = (DescriptionItem) items.getResultList().get(position);
            }
        }
        return desc;
    }

    /** Shows the spinner by the current Flipper View. */
    protected final void showCurrentProgressBar() {
        progressBars[flipperIndex].setVisibility(View.VISIBLE);
    }

    /** Loads the image of the current item into the current Flipper View. */
    final void setContentToFlipperView() {
        mLog.d(TAG, "setContentToFlipperView.called");
        final ProgressBar progressBar = progressBars[flipperIndex];
        final ZoomableImageView imageView = zoomableViews[flipperIndex];
        View overlay = imageViews[flipperIndex];
        // Each call starts with the overlay hidden and shows it again below only for movies.
        if (overlay != null) {
            overlay.setClickable(true);
            overlay.setVisibility(View.GONE);
        }

		DescriptionItem item = null;
		boolean permissionBlock = false;

      if (pagingMechanism != null) {
          item = resolveDescriptionItem(pagingMechanism.getItem(position));
          PermissionController.PermissionType perm = null;
          final int actionId = R.id.bC;
          // Movies at or over the large-file threshold skip the permission controller and count as
          // permitted. Example: with a 500000 KB threshold, a 600000 KB movie is permitted without
          // a check.
          if (item instanceof MovieDescriptionItem && (item.getSize() / 1024L) >= mApiConfigManager.getLargeFileThresholdKb()
                  && actionId == R.id.bC) {
            perm = PermissionController.PermissionType.PERMITTED;
          } else {
        	// Initialize permission controller
              if (permissionController == null) {
                  permissionController = new PermissionController(this, mLog);
              }
        	// Check permissions
              perm = permissionController.getItemPermissions(item);
          }
            // Process
          if (PermissionController.PermissionType.NOT_PERMITTED == perm) {
              permissionBlock = true;
          } else if (PermissionController.PermissionType.NOT_TRANSCODED == perm) {
              permissionBlock = true;
              UpdateItemInfoAction infoFileAction = mUpdateItemInfoActionFactory.create(this, item, actionId);
              final boolean isFolder = item instanceof FolderDescriptionItem;
              Bundle bundle = BundleHelper.createPathBundle(item, isFolder, item.getFileType());
              infoFileAction.execute(bundle, this);
          }
          if (permissionBlock) {
              ensureDefaultBitmap();
              setBitmapToImageView(imageView, defaultBitmap, false, true, false, -1);
              progressBar.setVisibility(View.VISIBLE);
              // We don't want to attempt to download
              return;
          }
        }

        // When paging has nothing yet and position is still the intent's, the intent's first media
        // item is used instead.
        if (item == null && position == getIntent().getIntExtra("position", -1)){
            item = findFirstMediaItem();
        }

		if (item instanceof MovieDescriptionItem) {
			overlay.setVisibility(View.VISIBLE);
			// story items get their own overlay
			if (item.getStoryIdentifier() != null) {
				imageViews[flipperIndex].setImageResource(R.drawable.bI);
			} else {
				imageViews[flipperIndex].setImageResource(R.drawable.bH);
			}
		}
      // Load primary item
        String itemUid = mItemUid;
        // Starts from the activity's uid, path, size and position, which are replaced by the
        // item's own values for media items.
        String path = fileId;
        int w = width;
        int h = height;
        int pos = position;

        if (item instanceof MediaDescriptionItem) {
            itemUid = mItemUid = item.getItemUid();
            mContentToken = item.getContentToken();
            // During a restore, fileId holds the path saved in onSaveInstanceState and is kept
            // over the item's own path.
            if (!restoringState) {
                path = item.getLocalFilePath();
            }
            w = getPictureWidth(item);
            h = getPictureHeight(item);
            pos = item.getContentNumber();
        }
        // restoringState applies only to the first call after recreation.
        restoringState = false;
        mLog.d(TAG, "localFullImageFilePath: %s", path);

        // check if the path is valid
        if (path != null) {
            // A path whose file no longer exists is dropped, from the item too, so the cache
            // lookup below runs.
            if (!mLocalFileManager.fileExists(path)) {
                path = null;
                if (item != null) {
                    item.setLocalFilePath(null);
                }
            }

        }

        boolean valueIgnored = false;
        // A cached path whose file is gone is removed and the thumbnail cache is sent an IGNORE
        // request for it; valueIgnored then stops a fresh value request below during this call.
        if (itemUid != null && path == null) {
            if (localImageCache.containsKey(itemUid)) {
                path = localImageCache.get(itemUid);
                if (!mLocalFileManager.fileExists(path)) {
                    localImageCache.remove(itemUid);
                    ignoreImageValue(itemUid, new ImageRequestTag(item, pos), path);
                    path = null;
                    valueIgnored = true;
                }
            }
        }
        
        if (path != null) {
            // Local path is set. Load the image
            savedLocalPath = path;
            // Rotation and the true size are read from the file; the item's stored size is kept
            // unless it is zero or negative.
            int cameraRotation = getImageOrientationInDegrees(path);
            int[] imageSizeOptions = mPictureHelper.getImageSize(path, null);
			if (w <= 0 || h <= 0) {
                w = imageSizeOptions[0];
                h = imageSizeOptions[1];
            }

            // For unrotated files, a stored size whose aspect ratio disagrees with the file's is
            // treated as transposed. Example: file 4000x3000 with stored w=3000, h=4000 gives
            // 4000/3000 - 3000/4000 = 1.333 - 0.75 = 0.583 > 0.05, so w and h swap to 4000x3000.
            if (cameraRotation == 0) {
                double differ = Math.abs((double) imageSizeOptions[0] / w - (double) imageSizeOptions[1] / h);
                if (0.05 < differ) {
                    mLog.d(TAG, "to swap height & width, differ: %s", differ);
                    int t = w;
                    w = h;
                    h = t;
                }else{
                    mLog.d(TAG, "no swap, differ: %s", differ);
                }
            }
            // Sizes are scaled by screen density before submission; a successful submission
            // returns, so no thumbnail is drawn over the loading image.
            boolean ok = setImageToImageView(imageView, path, null, (int) (screenDensity * w), (int) (screenDensity * h), cameraRotation, true, true);
            if (ok) {
                if (TextUtils.equals(lastImagePath, path)) {
                    mLog.d(TAG, "same image as last one: %s", lastImagePath);
                }
                return;
            }
        } else {
            // Request image async
        	if(!valueIgnored && (item instanceof MediaDescriptionItem)){
				// The tag carries the item and position, so the response and error callbacks can
				// tell whether they still match the shown item.
				loadImageValue(item.getItemUid(), new ImageRequestTag(item, pos), item instanceof MovieDescriptionItem);
        	}
            progressBar.setVisibility(View.VISIBLE);
        }

        // Reached when no file was submitted: the cached thumbnail fills the view until the full
        // image arrives.
        if (item instanceof MediaDescriptionItem) {
            loadThumbnail((MediaDescriptionItem) item, w, h, imageView, progressBar);
        } else {
            mLog.e(TAG, "descriptionItem is null");
        }
    }

	/**
	 * Maps the three pure EXIF rotations to 90, 180 and 270 degrees; mirrored orientations, a
	 * missing tag or an unreadable file give 0, with exceptions only logged.
	 */
	private int getImageOrientationInDegrees(String path) {
	    int cameraRotation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int cameraOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if (ExifInterface.ORIENTATION_ROTATE_90 == cameraOrientation) {
                cameraRotation = 90;
            } else if (ExifInterface.ORIENTATION_ROTATE_180 == cameraOrientation) {
                cameraRotation = 180;
            } else if (ExifInterface.ORIENTATION_ROTATE_270 == cameraOrientation) {
                cameraRotation = 270;
            }
        } catch (Exception e) {
            mLog.warn(TAG, "getImageOrientationInDegrees: %s", e);
        }
        return cameraRotation;
    }


    /** Loads the cached thumbnail of the item into the given view. */
    private boolean loadThumbnail(MediaDescriptionItem item, int w, int h, ZoomableImageView imageView, ProgressBar progressBar) {
        boolean hit = false;
            BitmapDrawable bmpDrawable = null;
            if (item != null && !TextUtils.isEmpty(item.getItemUid())) {
                // The request asks for the item's thumbnail by uid at the square thumbnailSize,
                // with the item's own thumbnail size as target; the drawable returned is cast to
                // BitmapDrawable and drawn when it holds a bitmap.
                ThumbnailCacheManagerImpl.CloudLoadRequest request = ThumbnailCacheManagerImpl.CloudLoadRequest.obtain();
                request.initialize(item.getItemUid(), item.getThumbnailUrl(mApiConfigManager), null, thumbnailSize, thumbnailSize, thumbnailListener, "media_downloader");
                request.setTargetSize(item.getThumbnailWidth(mApiConfigManager), item.getThumbnailHeight(mApiConfigManager));
                request.setCircleCrop(true);
                request.setValueType(ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.from(item));
                request.setSource(item.getItemUid());
                bmpDrawable = (BitmapDrawable) mThumbnailCacheManagerProvider.get().getDrawable(request);
            }
            
            if (bmpDrawable != null && bmpDrawable.getBitmap() != null) {
            	// The spinner is made visible alongside the thumbnail; hit reports that a
            	// thumbnail bitmap was found.
            	if (setImageWithoutPath(imageView, bmpDrawable.getBitmap(), w, h, false)){
                    progressBar.setVisibility(View.VISIBLE);
                }
                hit = true;
            }
        return hit;
    }

		/**
		 * Asks the thumbnail cache for the stored value of an item's image, as IMAGE_FOR_VIDEO for
		 * videos; onLoadUrl treats the answer as a local path, and onLoadError receives failures
		 * with the tag attached. A null uid sends nothing.
		 */
		private void loadImageValue(String itemUid, Object tag, boolean isVideo) {
        if (itemUid != null) {
            ThumbnailCacheManagerImpl.ValueLoadRequest  request =
					new ThumbnailCacheManagerImpl.ValueLoadRequest (
                            itemUid,
							isVideo ? ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE_FOR_VIDEO :
									ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE,
                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET,
                            null,
                            thumbnailListener);
            request.setTag(tag);
            mLog.d(TAG, "loadValue, key: %s", request.getKey());
            mThumbnailCacheManagerProvider.get().preload(request);
        }
    }

    /**
     * First looks for a local copy in the file cache manager under the hashed uid plus extension,
     * then in localImageCache, and calls setContentToFlipperView when one is found. Otherwise it
     * shows the video overlay when needed, requests the value and marks the slot in
     * processingData. A null item resets the uid and token and shows the default bitmap.
     */
    final void setImageHelper(DescriptionItem item) {
        mLog.d(TAG, "setImageHelper.called");
        isPictureItem = item instanceof PictureDescriptionItem;
        if (item != null) {
        	// Example: a file named "beach" with content type "image/jpeg" is passed with
        	// "PICTURE" so an extension can be appended; when no extension results, "tmp" is used
        	// and the cache name is the uid's hash followed by ".tmp".
        	String extAppended = item.getContentType() != null ? item.getContentType().getType() : null;
            extAppended = ApiConfigManager.appendExtensionIfMissing(item.getFileName(), mimeTypeToMediaType(extAppended));
            String extension = Path.retrieveExtension(extAppended);
            if (TextUtils.isEmpty(extension)) {
                extension = "tmp";
            }
            String cachedName = mFileContentMapper.getHash(item.getItemUid()) + "." + extension;
            FileCacheInfo cacheInfo = mFileCacheManager.getCacheInfo(cachedName);
            if (cacheInfo != null) {
                mLog.d(TAG, "setImageHelper, found in cacheManager, native path: %s",  cacheInfo.getCacheFileName());
                item.setLocalFilePath(cacheInfo.getCacheFileName());
                localImageCache.put(item.getItemUid(), cacheInfo.getCacheFileName());
                fileId = item.getLocalFilePath();
                setContentToFlipperView();
            } else {
                String path = localImageCache.get(item.getItemUid());
                if (path != null) {
                    mLog.d(TAG, "setImageHelper, found in mLocalImageCache, native path: %s", path);
                    item.setLocalFilePath(path);
					fileId = item.getLocalFilePath();
                    setContentToFlipperView();
                } else {
                    if (item instanceof MovieDescriptionItem) {
                        imageViews[flipperIndex].setVisibility(View.VISIBLE);
                        // story items get their own overlay
                        if (item.getStoryIdentifier() != null) {
                            imageViews[flipperIndex].setImageResource(R.drawable.bI);
                        } else {
                            imageViews[flipperIndex].setImageResource(R.drawable.bH);
                        }
                    } else {
                        imageViews[flipperIndex].setVisibility(View.GONE);
                    }
					loadImageValue(item.getItemUid(), new ImageRequestTag(item, position), item instanceof MovieDescriptionItem);

					// Records the uid with no path yet; onLoadUrl and the downloader fill in
					// localPath, after which thumbnails for this uid are no longer drawn.
					processingData[flipperIndex] = new ProcessingImageData(item.getItemUid(), null);
                    progressBars[flipperIndex].setVisibility(View.VISIBLE);
                }
            }
            // The downloader callback compares finished downloads against displayedItemUid before
            // redrawing.
            displayedItemUid = item.getItemUid();

            // getCurrentMediaItem also refreshes the inherited file fields; the media item it
            // returns, which may be null, goes to the cast manager in both branches.
            MediaDescriptionItem currentMediaItem = getCurrentMediaItem();
            if(currentMediaItem instanceof MovieDescriptionItem){
        		castManager.cast(currentMediaItem);
        	}
            else{
                castManager.cast(currentMediaItem);
        	}

        }else{
            mLog.d(TAG, "setImageHelper, item is null, mPosition: %d", position);
            // Setting one pending change lets the next final page in onPageLoaded try the display
            // again.
            pendingDataChanges = 1;
            mContentToken = null;
            mItemUid = null;
            runOnUiThread(setDefaultThumbnailRunnable);
        }
    }
    
		/**
		 * Sends an IGNORE request for a cached value whose file vanished or failed to decode; a
		 * null key sends nothing.
		 */
		private void ignoreImageValue(String key, Object tag, String value) {
        if (key != null) {
            mLog.d(TAG, "ignoreValue, key: %s", key);
            ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest(
                    key,
                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE,
                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.IGNORE,
                    value,
                    thumbnailListener);
            request.setTag(tag);
            mThumbnailCacheManagerProvider.get().preload(request);
        }
    }

    /**
     * Posts the bitmap to the view on the UI thread and returns true at once, before it is
     * applied. The spinner of the given index is hidden and the view shown only when
     * hideProgressBar is set and the index is 0 or 1; callers pass -1 to leave both as they are.
     * The parameter hides the field of the same name.
     */
    private boolean setBitmapToImageView(final ZoomableImageView imageView, final Bitmap bmp, final boolean enableZoom, final boolean fitToView, final boolean hideProgressBar, final int flipperIndex) {
        boolean ok = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLog.d(TAG, "setBitmapToImageView/setImageBitmap on UI Thread (imageView=%s, bitmap=%s, enableZoom=%b, hideProgressBar=%b, flipperIndex=%d)", imageView, bmp, enableZoom, hideProgressBar, flipperIndex);
                if (imageView != null) {

                    imageView.applyBitmap(bmp, enableZoom, fitToView);
                    if (hideProgressBar && flipperIndex >= 0 && 1 >= flipperIndex) {
                        progressBars[flipperIndex].setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        ok = true;
        return ok;
    }

    /**
     * w, h and zoom are not used: the empty path sends the bitmap straight to the view with zoom
     * and scaling off, or the default bitmap when it is null.
     */
    protected final boolean setImageWithoutPath(ZoomableImageView imageView, Bitmap bmp, int w, int h, boolean zoom) {
        return setImageToImageView(imageView, "", bmp, w, h, 0, false, false);
    }

    /**
     * A path to an existing file goes to the preview loader with the current flipperIndex, and the
     * result comes back in onLoadSuccess, onLoadError or onException. With no file, a given bitmap
     * is set directly, and a null one is replaced by the default bitmap with false returned.
     */
    private boolean setImageToImageView(ZoomableImageView imageView, String path, Bitmap bmp, int w, int h, final int cameraRotation, boolean enableZoom, boolean noScaling) {
        mLog.d(TAG, "setImageToImageView(imageView=%s, filePath=%s, bitmap=%s, sourceWidth=%d, sourceHeight=%d, orientation=%d, enableZoom=%b, noScaling=%b)", imageView, path, bmp, w, h, cameraRotation, enableZoom, noScaling);
        boolean ok = true;

        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            if (mImagePreviewLoader != null) {
                ImagePreviewLoader.ImagePreviewRequest imageRequest = new ImagePreviewLoader.ImagePreviewRequest(flipperIndex, path, bmp, w, h, screenWidth, screenHeight, cameraRotation, enableZoom, noScaling);
                mImagePreviewLoader.submitRequest(imageRequest);
                mLog.d(TAG, "pending requests: %d", mImagePreviewLoader.getPendingCount());
            } else {
                mLog.d(TAG, "mImagePreviewLoader is null");
                // Without a loader nothing is decoded, so the spinner is hidden and true is still
                // returned.
                progressBars[flipperIndex].setVisibility(View.GONE);
            }
        } else {
            if (bmp == null) {
                ensureDefaultBitmap();
                setBitmapToImageView(imageView, defaultBitmap, false, true, false, -1);
                ok = false;
            } else {
                ok = setBitmapToImageView(imageView, bmp, enableZoom, noScaling, false, -1);
            }
        }
        
        return ok;
    }
    
    /**
     * Builds the bundle for an ad-hoc download of the item and queues it with downloaderCallback.
     * Pictures up to 800 * 1024 = 819200 bytes fetch the original; larger pictures and all videos
     * fetch a screen-sized preview.
     */
    private void downloadItem(MediaDescriptionItem item) {
        Bundle downloadBundle = new Bundle();
        final String imagePath;
        final int[] widthAndHeight;
        if ((item instanceof PictureDescriptionItem)
                && (800 * 1024) >= item.getFileSize()) {
            String path = item.getDownloadUrl(mApiConfigManager);
            // Fetch original image.
            imagePath = path;
            downloadBundle.putBoolean("download_original", true);
        } else {
            imagePath = item.getPreviewUrl(mApiConfigManager, screenWidth, screenHeight);
        }

        mLog.d(TAG, "Download, path: %s", imagePath);
        downloadBundle.putString("path", imagePath);
        mLog.d(TAG, "pictureDesItem.getContentNumber() : %s", item.getContentNumber());
        downloadBundle.putInt("position", item.getContentNumber());
        // Correct the image size if necessary - original image size may be
        // much larger than the screen
        int realWidth = getPictureWidth(item);
        int realHeight = getPictureHeight(item);
        float widthRatio = (float) realWidth / screenWidth;
        float heightRatio = (float) realHeight / screenHeight;
        int[] expectedSize = null;
        if (realWidth > 0 && realHeight > 0) {
            if ((1.0f < widthRatio) || (1.0f < heightRatio)) {
                if (widthRatio > heightRatio) {
                    if (realWidth > screenWidth) {
                        expectedSize = new int[2];
                        expectedSize[0] = screenWidth;
                        expectedSize[1] = (int) ((realHeight / (float) realWidth) * expectedSize[0]);
                    }
                } else {
                    if (realHeight > screenHeight) {
                        expectedSize = new int[2];
                        expectedSize[1] = screenHeight;
                        expectedSize[0] = (int) ((realWidth / (float) realHeight) * expectedSize[1]);
                    }
                }
            } else {
                // both parameters are small enough, take the original
                expectedSize = new int[]{realWidth, realHeight};
            }
        } else {
            mLog.e(TAG, "no realWidth & height provided");
        }
        if (expectedSize == null) {
            mLog.e(TAG, "expected width not set, try the screen size");
            expectedSize = new int[]{screenWidth, screenHeight};
        }
        mLog.d(TAG, "exp{w, h}: {%d, %d}, real {w, h}: {%d, %d}", expectedSize[0], expectedSize[1], realWidth, realHeight);
        widthAndHeight = expectedSize;
        downloadBundle.putInt("expected_image_width", widthAndHeight[0]);
        downloadBundle.putInt("expected_image_height", widthAndHeight[1]);
        downloadBundle.putString("field", sortField);
        downloadBundle.putString("direction", sortDirection);
        downloadBundle.putInt("total count", totalCount);
        downloadBundle.putString("title", item.getTitle());
        //Picture is not in JPEG format , so do not concat extension
		if (item instanceof PictureDescriptionItem) {
			downloadBundle.putString("name", item.getFileName());
		}else{
			downloadBundle.putString("name", item.getFileName() + ".jpg");
		}
        downloadBundle.putLong("size", item.getContentType().getSize());
		downloadBundle.putBoolean("recently uploaded", recentlyUploaded);
        downloadBundle.putString("item_type", "PICTURE");
        if (item instanceof PictureDescriptionItem) {
            downloadBundle.putString("orientation", ((PictureDescriptionItem) item).getOrientation());
        }

        downloadBundle.putString("search string", searchString);
		downloadBundle.putString("collection_name", collectionName);
        downloadBundle.putString("content_type", contentType);
        downloadBundle.putString("content_token", item.getContentToken());
        downloadBundle.putString("itemUid", item.getItemUid());
        downloadBundle.putString("mime_type", item.getContentType().getType());
		// Share downloads also carry the share media server and share uid, and flag album shares
		// made by the user.
		if (!TextUtils.isEmpty(shareUid)) {
            downloadBundle.putString("share_media_server", item.getShareMediaServer());
			downloadBundle.putString("share_uid", shareUid);
			downloadBundle.putBoolean("is_playlist_item_share_by_me",
					"PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(queryType));
		}
        mAdHocDownloader.enqueueDownload(downloadBundle, downloaderCallback);
    }
    
    @Override
    protected final void onLinkedItemUpdated(final int actionId, final DescriptionItem descriptionItem) {
        if (actionId != R.id.bC && actionId != R.id.bz) {
        	mLog.e(TAG, "unsupported update action, contextItemId: %d", actionId);
        } else if (descriptionItem instanceof MediaDescriptionItem) {
            downloadItem((MediaDescriptionItem) descriptionItem);
        }
    }

    @Override
    protected final void onItemUpdateFinished() {
        runOnUiThread(hideProgressRunnable);
    }

    /**
     * An action's result is still being applied: its progress dialog waits for the refresh that
     * onPageLoaded ends.
     */
    final boolean isActionPending() {
        return refreshNeeded;
    }

    /**
     * Refreshes the inherited fields through getCurrentMediaItem, then shares the peeked item
     * unless an action is still pending. The alternate share path is used only when default
     * sharing is off and alternate sharing is on.
     */
    final void shareCurrentItem() {
        if (getCurrentMediaItem() != null && !isActionPending()) {
            DescriptionItem item = getCurrentItemFromContainer();
            if (item != null) {
                if (!mApiConfigManager.isDefaultShareEnabled() && mApiConfigManager.isAlternateShareEnabled()) {
                    mShareOptionsHelper.shareItemWithFlags(this, item, new ListQueryDto(queryType), false, true);
                } else {
                    mShareOptionsHelper.shareItem(this, item, new ListQueryDto(queryType));
                }
            }
        }
    }

    /**
     * Shares the one item as an album under a "PICTURE" query, with the same pending-action guard
     * as shareCurrentItem.
     */
    final void shareCurrentItemAsAlbum() {
        if (getCurrentMediaItem() != null && !isActionPending()) {
            DescriptionItem item = getCurrentItemFromContainer();
            if (item != null) {
                List<DescriptionItem> selectedItems = new ArrayList<DescriptionItem>();
                selectedItems.add(item);
                mShareOptionsHelper.shareItems(this, selectedItems, new ListQueryDto("PICTURE"), true, false);
            }
        }
    }
    
    /** Hides the spinner by the current Flipper View. */
    public Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            progressBars[flipperIndex].setVisibility(View.GONE);
        }
    };
    
    /**
     * Per-slot record of the uid being loaded and, once known, its local path; a non-empty
     * localPath makes thumbnailListener.onLoaded skip a late thumbnail. The constructor always
     * starts localPath as null.
     */
    private static class ProcessingImageData {
        String itemUid;
        String localPath;

        public ProcessingImageData(String itemUid, String localPath) {
            this.itemUid = itemUid;
            this.localPath = null;
        }
    }

    /**
     * Attached to value requests so the error and response callbacks know which item and position
     * they were made for.
     */
    static class ImageRequestTag {
        DescriptionItem item;
        int position;

        public ImageRequestTag(DescriptionItem item, int position) {
            this.item = item;
            this.position = position;
        }
    }
    
    /** Items whose images are being requested, one per flipper view. */
    private volatile ProcessingImageData[] processingData = new ProcessingImageData[2];
    /**
     * Bound to the looper of the thread that built the activity; refreshFavoriteMenuTitle posts
     * its menu updates through it.
     */
    private Handler uiHandler = new Handler();
	/**
	 * Favourite state of the shown item, refreshed on every swipe and page load and flipped in
	 * onActionConfirmed.
	 */
	boolean isFavorite;
    /**
     * Set once a favourite action is confirmed; onKeyDown turns it into result 11 when back is
     * pressed.
     */
    boolean favoriteChanged;

    private boolean resumed = true;
    /**
     * While false, touches the gesture detector did not consume are not passed to the zoomable
     * view.
     */
    private boolean isPictureItem = true;
    private String displayedItemUid;
    private AbstractListGuiCallback<DescriptionContainer<DescriptionItem>> listCallback;

    /**
     * Receives the outcome of every downloadItem call.
     */
    private class PictureAdHocDownloaderCallback extends AdHocDownloader.AdHocDownloaderCallback {
        @Override
        public final void onDownloaded(final Object value, final Bundle bundle) {
            String localPath = bundle.getString("localPath");
            String itemUid = bundle.getString("itemUid");
            mLog.d(TAG, "itemUid: %s, localPath: %s", itemUid, localPath);
            localImageCache.put(itemUid, localPath);
            if (!TextUtils.isEmpty(displayedItemUid) && TextUtils.equals(itemUid, displayedItemUid)) {
            	runOnUiThread(refreshFlipperRunnable);
                if(processingData[0] != null && TextUtils.equals(processingData[0].itemUid, itemUid)) {
                    processingData[0].localPath = localPath;
                }

                if(processingData[1] != null && TextUtils.equals(processingData[1].itemUid, itemUid)) {
                    processingData[1].localPath = localPath;
                }

            } else {
            	mLog.d(TAG, "onSuccess, ignore, itemUid {disp: %s, dl: %s}", displayedItemUid, itemUid);
            }
        }

        @Override
        public final boolean onFailed(Bundle bundle) {
            if (bundle != null) {
                String path = bundle.getString("path");
                String itemUid = bundle.getString("itemUid");
                if (TextUtils.equals(lastRequestedUid, itemUid)) {
	            	lastRequestedUid = null;
	            }
				DescriptionItem descriptionItem = getCurrentItemFromContainer();
                if (descriptionItem instanceof MediaDescriptionItem) {
                    String imagePath = ((MediaDescriptionItem) descriptionItem).getPreviewUrl(mApiConfigManager, screenWidth, screenHeight);
                    // Original-size downloads use the download URL rather than the preview URL, so
                    // their failures never match here.
                    if (imagePath != null && TextUtils.equals(imagePath, path)) {
                        runOnUiThread(hideProgressRunnable);
                        runOnUiThread(setDefaultThumbnailRunnable);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Re-runs setContentToFlipperView on the UI thread once a path for the shown item becomes
     * known.
     */
    private Runnable refreshFlipperRunnable = new Runnable() {
        @Override
        public void run() {
            setContentToFlipperView();
        }
    };

    /**
     * Shared listener for thumbnail and value requests; view changes here go through runOnUiThread
     * or setBitmapToImageView, which posts to the UI thread.
     */
    private ThumbnailCacheManager.OnLoadResponseListener thumbnailListener
            = new ThumbnailCacheManager.OnLoadResponseListener() {
        @Override
        public final void onLoaded(
                final ThumbnailCacheManager.LoadRequest request,
                final Drawable drawable) {
            if (drawable != null && ((BitmapDrawable) drawable).getBitmap() != null) {
                boolean imageInvalid = false;
                String receivedKey = request.getKey();
                if (processingData[0] != null && TextUtils.equals(processingData[0].itemUid, receivedKey)) {
                	imageInvalid = TextUtils.isEmpty(processingData[0].localPath);
                } else if (processingData[1] != null && TextUtils.equals(processingData[1].itemUid, receivedKey)) {
                	imageInvalid = TextUtils.isEmpty(processingData[1].localPath);
                } else {
                	imageInvalid = true;
                }
                if (!imageInvalid) {
                    mLog.d(TAG, "original picture gets loaded before thumbnail, ignore!");
                	return;
                }
                DescriptionItem descriptionItem = getCurrentItemFromContainer();
                if (descriptionItem instanceof PictureDescriptionItem
                        && TextUtils.equals(descriptionItem.getItemUid(), request.getKey())) {
                    final ZoomableImageView imageView = zoomableViews[flipperIndex];
                    final ProgressBar progressBar = progressBars[flipperIndex];

                    final boolean ok =
                            setImageWithoutPath(
                                    imageView,
                                    ((BitmapDrawable) drawable).getBitmap(),
                                    GalleryViewActivity.getPictureWidth(descriptionItem), GalleryViewActivity.getPictureHeight(descriptionItem),
											false);
						if (ok) {
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                }
            }
        }

        @Override
        public final void onLoadError(final ThumbnailCacheManager.LoadRequest request, final Throwable throwable) {
            // Online, a known media item is downloaded unless its uid was the last one tried, and
            // an unknown item is fetched again as a one-item query; offline shows the network
            // warning. Either way the cached thumbnail is drawn meanwhile, and errors without an
            // ImageRequestTag show the default bitmap.
            if (request instanceof ThumbnailCacheManagerImpl.ValueLoadRequest) {
                mLog.d(TAG, "can't find value for itemUid: %s", ((ThumbnailCacheManagerImpl.ValueLoadRequest) request).getValueKey());
                Object tag = request.getTag();
                                
                if (tag instanceof ImageRequestTag) {
                    ImageRequestTag imageRequestTag = (ImageRequestTag) tag;
                    
                    if (!mOfflineModeManager.isOfflineState()) {
                        DescriptionItem item = imageRequestTag.item;
                        int pos = imageRequestTag.position;
                        savedLocalPath = null;
                        if ((item == null) || !(item instanceof MediaDescriptionItem)) {
                            mLog.e(TAG, "requestImage, descriptionItem is null");
                            ListQueryDto listQueryDto;
                            if (searchString != null) {
                                listQueryDto = new SearchQueryDto(
                                        new ListQueryDto(),
                                        searchString,
                                        fileId,
                                        "");
                            } else {
                                listQueryDto = new ListQueryDto();
                            }
                            listQueryDto.setCollectionName(collectionName);
                            // Start and end both point at pos + 1, so a failure at position 4 asks
                            // for item 5 alone.
                            listQueryDto.setStartItem(pos + 1);
                            listQueryDto.setEndItem(pos + 1);
                            listQueryDto.setTypeOfItem("PICTURE_ITEM");
                            SortInfoDto sortInfoDto = new SortInfoDto();
                            sortInfoDto.setField(sortField);
                            sortInfoDto.setSortType(sortDirection);
                            listQueryDto.setSorting(sortInfoDto);
                            // A non-empty collection name switches to the playlist fetch, with its
                            // own type of item replacing the one set above.
                            if (collectionName != null && !collectionName.isEmpty()) {
                                listQueryDto.setTypeOfItem("PICTURE_ITEM_FROM_PLAYLIST");
                                ((RemoteDataEndPoint) dataEndPoint).getMyPictureFromPlaylist(listQueryDto, listCallback);
                            } else {
                                listQueryDto.setTypeOfItem("PICTURE_ITEM");
                                dataEndPoint.getDescriptions(listQueryDto, listCallback);
                            }
                        } else {
                            MediaDescriptionItem descriptionItem = (MediaDescriptionItem) item;
                            final String itemUid = descriptionItem.getItemUid();
                            mLog.d(TAG, "requestImage, itemUid: %s", itemUid);
                            // Download - files are not local and non-local one are displayed
                            if (!TextUtils.equals(itemUid, lastRequestedUid)) {
                            	downloadItem(descriptionItem);
                            } else {
                            	mLog.e(TAG, "requestImage, already tried to download, itemUid: %s", itemUid);
                            }
                            lastRequestedUid = itemUid;
                        }
                    } else {
                        triggerNetworkErrorWarningActivity();
                    }

                    runOnUiThread(setDefaultContentRunnable);
				} else {
					runOnUiThread(setDefaultThumbnailRunnable);
				}
            }
        }

        @Override
        public final Drawable transformDrawable(Drawable drawable, ThumbnailCacheManager.LoadRequest request) {
            return drawable;
        }

        @Override
        public final void onLoadUrl(ThumbnailCacheManager.LoadRequest request, final String value) {
        	if (value != null) {
                mLog.d(TAG, "onLoadResponse, key: %s, value: %s",
                        String.valueOf(request.getKey()), value);
                ThumbnailCacheManagerImpl.ValueLoadRequest valueReq
                        = (ThumbnailCacheManagerImpl.ValueLoadRequest) request;
                final String itemUid = valueReq.getValueKey();

                if((new File(value)).exists()) {
                    if (processingData[0] != null && TextUtils.equals(processingData[0].itemUid, itemUid)) {
                        processingData[0].localPath = value;
                    }
                    if (processingData[1] != null && TextUtils.equals(processingData[1].itemUid, itemUid)) {
                        processingData[1].localPath = value;
                    }
                }else{
                    mLog.d(TAG, "onLoadResponse, key: %s, value: %s is not valid path");
                }

                // Stored even when the file is missing; setContentToFlipperView then finds it
                // gone, removes it and sends an IGNORE request.
                localImageCache.put(itemUid, value);

                // Invoke on the UI-thread if the FVs are ready
                boolean gotIt = false;
                Object tag = valueReq.getTag();
                if (tag instanceof ImageRequestTag) {
                    ImageRequestTag imageRequestTag = (ImageRequestTag) tag;
                    if (imageRequestTag.position == position) {
                        runOnUiThread(refreshFlipperRunnable);
                        gotIt = true;
                    }
                }
                if (!gotIt) {
                    DescriptionItem item = getCurrentItemFromContainer();
                    if (item != null) {
                        if (TextUtils.equals(item.getItemUid(), itemUid)) {
                            runOnUiThread(refreshFlipperRunnable);
                        } else {
                            mLog.d(TAG, "item changed, key: %s, current: %s", itemUid, item.getItemUid());
                        }
                    }
                }
        	} else {
                mLog.e(TAG, "something went wrong!");
            }
        }
    };

    /**
     * Flings change items only at zoom scale 1.0, so a drag on a zoomed picture does not change
     * the item.
     */
    private class SwipeAndSingleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mLog.d(TAG, "SwipeGestureDetector.onFling(%s, %s, %f, %f)", e1, e2, velocityX, velocityY);
            boolean result = false;
            if (e1 != null && e2 != null && 1.0f == zoomableViews[flipperIndex].getCurrentScale()) {
                // A swipe needs at most 250 px vertical travel, over 120 px horizontal travel and
                // over 200 horizontal speed. Example: start x=600, end x=400, velocityX=-900 gives
                // diffX=200 and shows the next item; ending at x=800 shows the previous one.
                float diffY = e1.getY() - e2.getY();
                if (250.0f >= Math.abs(diffY)) {
                    float diffX = e1.getX() - e2.getX();
                    if (120.0f < diffX
                            && 200.0f < Math.abs(velocityX)) {
                        // right to left swipe
                        hideActionBar();
                        clearFlipperImage();
                        showNextItem();
                        result = true;
                    } else if (120.0f < -diffX
                            && 200.0f < Math.abs(velocityX)) {
                        // left to right swipe
                        hideActionBar();
                        clearFlipperImage();
                        showPreviousItem();
                        result = true;
                    }
                }
                // When unzoomed but not a valid swipe, the default handler decides; a zoomed view
                // returns false.
                if (!result) {
                    result = super.onFling(e1, e2, velocityX, velocityY);
                }
            }

            return result;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            try {
        		if (isActionBarShowing()) {
                    hideActionBar();
                } else {
                    showActionBar();
                }
        	} catch ( Exception e1 ) {
        		mLog.d(TAG, "Error: onSingleTapConfirmed() %s ", e1);
        	}
            return onSingleTapUp(e);
        }
    }

    /**
     * Every touch goes to the flipper and the gesture detector, and the event's edge flags are put
     * back after detection. Touches the detector did not consume reach the zoomable view only for
     * pictures. Always returns true.
     */
    private class OnTouchEventListenerImpl implements CustomViewFlipper.OnTouchEventListener {
        @Override
        public final boolean onTouch(MotionEvent event) {
            flipper.handleTouchEvent(event);
            final int edgeFlags = event.getEdgeFlags();
            final boolean ret = GalleryViewActivity.this.gestureDetector.onTouchEvent(event);
            event.setEdgeFlags(edgeFlags);
            if (isPictureItem && !ret) {
                GalleryViewActivity.this.zoomableViews[flipperIndex].handleTouchEvent(event);
            }
            return true;
        }
    }

    /**
     * Empties the slot other than flipperIndex (1 gives 0, anything else 1), the one the next
     * swipe fills.
     */
    private void clearFlipperImage() {
        int flipperIndex = 1 == this.flipperIndex ? 0 : 1;
        setBitmapToImageView(zoomableViews[flipperIndex], null, false, true, false, -1);
    }

    @Override
    public void onPageLoaded(boolean start, int loadedPage, final DescriptionContainer<T> container,
            boolean fromDbCache)  {

        if (refreshNeeded) {
            mDialogFactory.clearDelayedDialog(true);
            refreshNeeded = false;
        }
        if (pendingDataChanges > 0 &&
            (!container.isFromRamCache() && (container.isFinalContainer() || mOfflineModeManager.isOfflineState()))) {
            pendingDataChanges--;
            mLog.d(TAG, "dataSetChanged.called, mContentToken: %s", mContentToken);
            // With all pages known, a second page is refreshed: the page of position - 1 on a
            // LEFT_EDGE, and the page of position + 1 in every other case.
            if (!pagingMechanism.hasMorePages()) {
                AbstractListPagingMechanism.PositionType positionType = pagingMechanism.getPositionType(position);
                if (AbstractListPagingMechanism.PositionType.LEFT_EDGE == positionType) {
                    pagingMechanism.setSelectable(true);
                    pagingMechanism.refreshFrom(pagingMechanism.getPageStart(position - 1));
                } else {
                    pagingMechanism.setSelectable(false);
                    pagingMechanism.refreshFrom(pagingMechanism.getPageStart(position + 1));
                }
            }
            // With a content token, the loaded items are searched for the one whose id path equals
            // the parentId extra, and position jumps to it. Example: opened at intent position 3,
            // a match at index 5 moves position to 5.
            if (mContentToken != null) {
                DescriptionItem item = null;
                for (int i = 0; i < pagingMechanism.getTotalItems(); i++) {
                    final DescriptionItem _item = resolveDescriptionItem(pagingMechanism.peekItem(i));
                    if (_item instanceof MediaDescriptionItem) {
                        if (TextUtils.equals(((MediaDescriptionItem) _item).getIdPathFile(),parentId)) {
                            mLog.d(TAG, "{oP, cP} : {%d, %d}", position, i);
                            position = i;
                            item = _item;
                            break;
                        }
                    }
                }
                if (item != null) {
                    setImageHelper(item);

                    pendingDataChanges = 0; // ### stop the loop
                } else {
                    // A share-with-me item that is no longer found stores a timestamp and, in the
                    // foreground, shows a warning that finishes the activity.
                    if (QueryDto.isShareWithMeRelatedQuery(queryType)) {
                        mPep.setLong("data_change_type_share_timestamp", System.currentTimeMillis());
                        if (isInForeground()) {
                            shareErrorDialogHelper.showWarningDialogAndFinish(this, true, null);
                        }
                    } else {
                        mLog.e(TAG, "can't find item for mContentToken: %s, mDataSetChangedCount: %d", mContentToken, pendingDataChanges);
                    }
                }
            } else {
                DescriptionItem item = resolveDescriptionItem(pagingMechanism.peekItem(position));

                if (item instanceof MediaDescriptionItem) {
                    setImageHelper(item);
                } else {
                    mLog.d(TAG, "item in position: %d is null", position);
                }
            }
            DescriptionItem item = getCurrentItem();
            if (item != null) {
                isFavorite = item.isFavorite();
                isGalleryQuery();
                refreshFavoriteMenuTitle(300);
            }
        }
    }

    /**
     * Data-change and load-error notifications from paging are not acted on here.
     */
    @Override
    public void onDataChanged() {
    }

    @Override
    public void onLoadError(final Exception exception, final boolean fromDbCache) {
    }

    public void onIgnoredEvent() {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void onIgnoredRefresh() {
    }

    public String getNoValue() {
        return null;
    }

    @Override
    public QueryDto getQueryDto(String token) {
        return null;
    }

    public void onDataContentChanged(boolean dataChanged) {
        mLog.d(TAG, "### onDataContentChanged");
    }

    @Override
    public boolean onActionConfirmed(FileAction action) {
        boolean handled = false;
        if (action.getArguments() != null) {
            refreshNeeded = action.getArguments().getBoolean("delayed_dismiss_dialog");
        }
        if (action instanceof UpdatePlaylistsAlbumsAction
                && !((UpdatePlaylistsAlbumsAction) action).isFromGroup()) {
            mPep.setLong("data_change_type_album_timestamp", System.currentTimeMillis());
            handled = true;
        } else {
            if (action instanceof FavoriteFileAction) {
                mVaultSyncManager.requestSync(com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager.RequestSyncType.DATA_CHANGED);
                mPep.setLong("data_change_type_favorite_timestamp", System.currentTimeMillis());
                if (pagingMechanism != null) {
                    pagingMechanism.refreshFrom(pagingMechanism.getPageStart(position));
                }
                if (refreshNeeded) {
                    mDialogFactory.clearDelayedDialog(true);
                    refreshNeeded = false;
                }
                if (favoriteMenuItem != null) {
                    if (!isFavorite) {
                        favoriteMenuItem.setTitle(R.string.fw);
                        isFavorite = true;
                    } else {
                        favoriteMenuItem.setTitle(R.string.qh);
                        isFavorite = false;
                    }
                }
                // Invalidating the menu re-runs onPrepareOptionsMenu, which schedules
                // refreshFavoriteMenuTitle for the new isFavorite.
                supportInvalidateOptionsMenu();
                favoriteChanged = true;
            }
            handled = super.onActionConfirmed(action);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (4 == requestCode
                && Activity.RESULT_OK == resultCode) {
            mNewAlbumHelperFactory.create(this).createPlaylistFromIntent(data, "image", this);
        } else if (5 == requestCode) {
            // Add this item to the newly created album
            if (Activity.RESULT_OK == resultCode) {
                DescriptionItem item = getCurrentMediaItem();
                if(item == null) {
                    mLog.d(TAG, "### onActivityResult: Description item taken from intent");
                    item = (DescriptionItem)getIntent().getSerializableExtra("add_to_item");
                }
                if(item != null) {
                    GroupDescriptionItem newItem = null;
                    // Types other than the three listed leave newItem null, and no album action is
                    // shown.
                    switch (data.getStringExtra("item_type")) {
                        case "image":
                            newItem = new PictureAlbumsDescriptionItem();
                            break;
                        case "video":
                            newItem = new VideoCollectionsDescriptionItem();
                            break;
                        case "image-video":
                            newItem = new GalleryAlbumsDescriptionItem();
                            break;
                        default:
                            break;
                    }
                    if(newItem != null) {
                        if(data.hasExtra("repos_path")) {
                            newItem.setReposPath(data.getStringArrayListExtra("repos_path"));
                        }
                        newItem.setCollectionName(data.getStringExtra("collection_name"));
                        if(data.hasExtra("group_number")){
                            newItem.setGroupUID(data.getStringExtra("group_number"));
                        }
                    }
                    if(newItem != null) {
                        // The count passed is the paging total when paging exists, else the
                        // intent's total.
                        mNewAlbumHelperFactory.create(this).showAlbumActionForItem(queryType, item, newItem, pagingMechanism != null ? pagingMechanism.getTotalItems() : totalCount, this);
                    }

                } else {
                    mLog.d(TAG, "### onActivityResult: No description item");
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isPagingEnabled() {
        return true;
    }

    @Override
    public void onLoadError(final ImagePreviewLoader.ImagePreviewRequest imageRequest) {
        final String path = imageRequest.getPath();
        mLog.d(TAG, "file: %s, is not a valid image file", path);
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        showCurrentProgressBar();

                    }
                });

        // from cached itemUid & value pair
        String itemUid = null;
        if (localImageCache != null) {
            Enumeration<String> itemUids = localImageCache.keys();
            while (itemUids.hasMoreElements()) {
                String nextItemUid = itemUids.nextElement();
                String cachedValue = localImageCache.get(nextItemUid);
                if (cachedValue != null && TextUtils.equals(path, cachedValue)) {
                    itemUid = nextItemUid;
                    break;
                }
            }
        }

        if (itemUid != null) {

            localImageCache.remove(itemUid);

            // remove from File cached manager as well
            FileCacheInfo cacheInfo = new FileCacheInfo();
            cacheInfo.setCacheFileName(mTextUtils, path);
            String folderName = cacheInfo.getFolderName();
            if (folderName != null) {
                // The file cache entry is named by its folder and the rest of the path after that
                // folder.
                cacheInfo.setFileName(path.substring(folderName.length()));
                // Remove file from Cache Manager
                mFileCacheManager.remove(cacheInfo);
            } else {
                mLog.d(TAG, "filePath invalid: %s", path);
            }

            // recover data
            MediaDescriptionItem descItem = null;
            // The item for the uid is searched among the loaded paging items, or taken as the
            // intent's first media item without paging; no match skips the ignore request.
            if (pagingMechanism != null) {
                for (int i = 0; i < pagingMechanism.getTotalItems(); i++) {
                    DescriptionItem desc = resolveDescriptionItem(pagingMechanism.peekItem(i));
                    if (desc instanceof MediaDescriptionItem
                            && TextUtils.equals(desc.getItemUid(), itemUid)) {
                        descItem = (MediaDescriptionItem) desc;
                        break;
                    }
                }
            } else {
                descItem = (MediaDescriptionItem) findFirstMediaItem();
            }
            if (descItem != null) {

                ignoreImageValue(itemUid, new ImageRequestTag(descItem, descItem.getContentNumber()), path);
            } else {
                mLog.d(TAG, "could not find descriptionItem for itemUid: %s", itemUid);
            }
        } else {
            mLog.d(TAG, "can't find the itemUid for path: %s", path);
        }
    }

    @Override
    public void onException(ImagePreviewLoader.ImagePreviewRequest imageRequest, final Throwable exception) {
        mLog.d(TAG, "onException.called");
        if (exception instanceof OutOfMemoryError && mRamDescriptionContainerHandler != null) {
            mRamDescriptionContainerHandler.clearAll();
        }
        ensureDefaultBitmap();

        int flipperIndex = imageRequest.getFvIndex();
        if (0 <= flipperIndex && 1 >= flipperIndex) {
            setBitmapToImageView(zoomableViews[flipperIndex], defaultBitmap, false, true, !TextUtils.isEmpty(imageRequest.getPath()), flipperIndex);
        } else {
            mLog.e(TAG, "onException, flipperIndex = %d", flipperIndex);
        }
    }

    /**
     * Shows the cached thumbnail of the current item, taken from paging or else peeked, after a
     * failed value lookup.
     */
    private Runnable setDefaultContentRunnable = new Runnable() {

        @Override
        public void run() {
            mLog.d(TAG, "setDefaultContentToFlipperView.called");
            final ProgressBar progressBar = progressBars[flipperIndex];
            final ZoomableImageView imageView = zoomableViews[flipperIndex];
            DescriptionItem item = null;
			if (pagingMechanism != null) {
				item = resolveDescriptionItem(pagingMechanism.getItem(position));
            }
			if (item == null) {
				item = getCurrentItemFromContainer();
			}
            if(item instanceof MediaDescriptionItem) {
                loadThumbnail((MediaDescriptionItem)item, getPictureWidth(item), getPictureHeight(item), imageView, progressBar);
            }else{
                mLog.e(TAG, "descriptionItem is null or wrong type");
            }

        }
    };

    /**
     * Puts the default bitmap in the current slot with its spinner visible.
     */
    private Runnable setDefaultThumbnailRunnable = new Runnable() {

        @Override
        public void run() {
            mLog.e(TAG, "setDefaultThumbnailToFlipperView.called");
            final ProgressBar progressBar = progressBars[flipperIndex];
            final ZoomableImageView imageView = zoomableViews[flipperIndex];
            ensureDefaultBitmap();
            setBitmapToImageView(imageView, defaultBitmap, false, true, false, -1);
            progressBar.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onLoadSuccess(ImagePreviewLoader.ImagePreviewRequest imageRequest) {
        mLog.d(TAG, "onSuccess.called");

        int flipperIndex = imageRequest.getFvIndex();
        if (0 <= flipperIndex && 1 >= flipperIndex) {
            lastImagePath = TextUtils.isEmpty(imageRequest.getPath()) ? lastImagePath : imageRequest.getPath();
            setBitmapToImageView(zoomableViews[flipperIndex], imageRequest.getBitmap(), imageRequest.isFlagG(), imageRequest.isFlagF(), !TextUtils.isEmpty(imageRequest.getPath()), flipperIndex);
        } else {
            mLog.e(TAG, "onSuccess, flipperIndex = %d", flipperIndex);
        }
    }

    @Override
    public void onLoadCanceled(final ImagePreviewLoader.ImagePreviewRequest imageRequest) {
        mLog.d(TAG, "%s canceled", imageRequest);
    }

    @Override
    public final boolean isAtStart() {
        return  position != 0;
    }

    @Override
    public final boolean isAtEnd() {
        return pagingMechanism != null && position < pagingMechanism.getTotalItems() - 1;
    }

    @Override
    protected void setUpViews(final Constants.AuthResponseStage authResponseStage, final boolean noConnectivity) {
        if (mUIInitialised && Constants.AuthResponseStage.ALL_PASS == authResponseStage) {
            lastRequestedUid = null;
            DescriptionItem item = getCurrentItem();
            if (item != null) {
                setImageHelper(item);
            } else {
                if (pagingMechanism != null) {
                    int start = pagingMechanism.getPageStart(position);
                    if (pagingMechanism.getTotalItems() == 0 && start > 0) {
                        mLog.d(TAG, "try to refresh, nothing loaded before");
                        pagingMechanism.refreshFrom(start);
                    } else {
                        mLog.d(TAG, "wait for loading meta-data");
                    }
                } else {
                	mLog.e(TAG, "mPagingMechanism is not set, do nothing");
                }
            }
        }
    }

    @Override
    public void notifyAppOnline() {
        super.notifyAppOnline();
        postAppOnlineInUiThread();
    }

    @Override
    protected void refreshViews() {
    }

    @Override
    public final String[] getPageTokens(int positionIndex) {
        return null;
    }

    @Override
    public final int indexOfItem(T item) {
       return -1;
    }

 	/**
 	 * With a cast connection, the current slot's overlay and spinner are handed to the cast
 	 * manager and the item is selected there. Otherwise the item is validated against the local
 	 * cache with action id R.id.bC, and the answer comes back through onValidated or onInvalid.
 	 */
 	public final void onPlayClick() {
 		final DescriptionItem item = getCurrentItem();
 		if (item != null) {
 			if (castManager.isConnected()) {
				castManager.setViews(imageViews[flipperIndex],
						progressBars[flipperIndex]);
				castManager.selectItem(getCurrentMediaItem());
			}else{
 			cacheValidator = mLocalCacheValidatorFactory.create(this, R.id.bC);
 			cacheValidator.validate(item);
			
			final ArrayMap<String, String> attributeMap = new ArrayMap<String, String>();
			attributeMap.put("Media Type", "Video");
			analytics.trackEventWithParams("Media Play", attributeMap);
			}
 		} else {
 			mLog.e(TAG, "onPlayClick() : description item for position not available");
 		}
 	}

	@Override
 	public final void onValidated(int validatedActionId, DescriptionItem item, Object tag) {
		filesView.openItemWithVisitor(getCurrentItem(), filesVisitor);
 		cacheValidator = null;
 	}

	@Override
 	public final void onInvalid(int actionId, DescriptionItem item, Object tag) {
 		if (item != null) {
			if ((item.getSize() / 1024L) >= mApiConfigManager.getLargeFileThresholdKb()) {
 				mBaseActivityUtils.showLargeFileDialog(item);
 			} else {
                filesView.openItemWithVisitor(getCurrentItem(), filesVisitor);
            }
 		}
 		cacheValidator = null;
 	}


    /**
     * One callback instance serves every downloadItem call.
     */
    private PictureAdHocDownloaderCallback downloaderCallback = new PictureAdHocDownloaderCallback();
}
