/*
 * Opens whatever item the user picked in a paged list by dispatching on the item's description
 * type. Group items such as song groups, video collections, albums and timelines are stored in the
 * group item manager under a built key, and a grid or songs screen is started with that key.
 * Folders and repositories open a file browser, songs go to the music service, and pictures or
 * movies open the gallery viewer. Pictures first pass through a cache validator whose listener
 * opens the viewer with or without a local path, and movies outside the listed gallery query types
 * are preloaded through the thumbnail cache manager, whose listener plays a local file or falls
 * back to a remote URL. The setters hold state that later visits read, so they must be called
 * before the visit that needs them, and every launch copies the paging activity's picker flag
 * onward and picks its request code from it.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.FileProviderHandler;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.GalleryViewActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.widget.ToastFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

/**
 * Implementation of DescriptionVisitor that opens the visited items
 */
@AutoFactory
public class DescriptionFilesVisitor implements Constants, DescriptionVisitor {
    /**
     * Tag passed to every log call in this class, including the ones made from the two listener
     * fields.
     */
    private final static String TAG = "description.visitor.DescriptionFilesVisitor";

    private final Log log;

    /**
     * Taken from the paging activity once, in the constructor. It is the context for intents,
     * string lookups, package queries and service starts. Launches that wait for a result go
     * through pagingActivity.getActivity() instead, which returned this same object at
     * construction time.
     */
    protected Activity activity;

    /**
     * Read for its list type when it is a SlidesViewAdapter, and for the page tokens at an item's
     * content number that go into gallery bundles.
     */
    private PagingAdapter<? extends AbstractDescriptionItem> pagingAdapter;

    private GroupDescriptionItemManager groupDescriptionItemManager;

    private final IntentBuilder intentBuilder;

    /**
     * Holds the validator of the picture visit in progress. Both callbacks of
     * cacheValidatorListener set it back to null, so it is non-null only while a validation has
     * been started and no result has arrived yet.
     */
    private LocalCacheValidator cacheValidator;

    /**
     * Supplies the cache manager that preloads movies and receives the IGNORE request after a
     * remote playback attempt. reset sets it to null.
     */
    private Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;

    /**
     * View type given at construction. It is passed to the songs intent and put as the "type"
     * extra only for gallery album grids.
     */
    private final int viewType;

    private final LocalCacheValidatorFactory cacheValidatorFactory;

    /**
     * Group that the visited items belong to, set from outside. When it is set, its built key is
     * passed to the gallery viewer and the music service; group visits do not read it and register
     * their own item instead.
     */
    private GroupDescriptionItem groupDescriptionItem;

    /**
     * Key put into gallery bundles in place of the built group item key for the story and
     * flashback adapter types, under the conditions in visitMovieItem and startPictureViewer.
     */
    private String groupKey;

    /**
     * Chooses the music service action in visitSongItem: false adds the song to the play-now
     * queue, true plays only this song.
     */
    private boolean playThisSongOnly;

    /**
     * Copied into every gallery bundle as "total count"; it stays 0 until setTotalCount is called.
     */
    private int totalCount;

    /**
     * Time zone for timeline search queries. It is null until setTimeLineTimeZone is called and is
     * passed as is to dateHelper and to the grid intent.
     */
    private String timeLineTimeZone;

    private final ApiConfigManager apiConfigManager;

    private final Converter converter;

    private final ToastFactory toastFactory;

    private final BaseActivityUtils activityUtils;

    private final DateHelper dateHelper;

    private final Resources resources;

    private final PagingActivity pagingActivity;

    private final Appenrich appenrich;

    private final PlayableUrlHelper playableUrlHelper;

    /**
     * Turns a local file path into the content URI that is handed to the external video player.
     */
    private FileProviderHandler fileProviderHandler;

    public DescriptionFilesVisitor(@Provided Log log,
                                   @Provided GroupDescriptionItemManager groupDescriptionItemManager,
                                   @Provided Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
                                   @Provided LocalCacheValidatorFactory cacheValidatorFactory,
                                   @Provided ApiConfigManager apiConfigManager,
                                   @Provided Converter converter,
                                   @Provided Resources resources,
                                   @Provided ToastFactory toastFactory,
                                   @Provided BaseActivityUtils activityUtils,
                                   @Provided DateHelper dateHelper,
                                   @Provided Appenrich appenrich,
                                   @Provided PlayableUrlHelper playableUrlHelper,
                                   @Provided FileProviderHandler fileProviderHandler,
                                   PagingActivity pagingActivity,
                                   final int viewType,
                                   PagingAdapter<? extends AbstractDescriptionItem> pagingAdapter,
                                   IntentBuilder intentBuilder) {
        this.log = log;
        this.groupDescriptionItemManager = groupDescriptionItemManager;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.cacheValidatorFactory = cacheValidatorFactory;
        this.apiConfigManager = apiConfigManager;
        this.converter = converter;
        this.toastFactory = toastFactory;
        this.activityUtils = activityUtils;
        this.dateHelper = dateHelper;
        this.resources = resources;
        this.appenrich = appenrich;
        this.playableUrlHelper = playableUrlHelper;
        this.pagingActivity = pagingActivity;
        // The activity is captured here once; what pagingActivity returns later is only seen by
        // the launches that call getActivity() again.
        this.activity = pagingActivity.getActivity();
        this.viewType = viewType;
        this.pagingAdapter = pagingAdapter;
        this.intentBuilder = intentBuilder;
        this.fileProviderHandler = fileProviderHandler;
    }

    /**
     * Drops the thumbnail cache provider and the group item manager. Group visits and movie
     * preloads dereference them, so reset has to come after the last such visit and after any
     * pending movie preload has called back.
     */
    @Override
    public void reset() {
        thumbnailCacheManagerProvider = null;
        groupDescriptionItemManager = null;
    }

    /**
     * Plain description items are only logged; nothing is opened and no screen starts.
     */
    @Override
    public void visitDescriptionItem(final DescriptionItem descriptionItem, final ViewHolder viewHolder) {
        log.verboseFormat(TAG, "visit(DescriptionItem)");
    }

    /**
     * Documents are not opened here. The warning screen from intentBuilder is started without
     * waiting for a result and without the picker flag.
     */
    @Override
    public void visitDocumentItem(final DocumentDescriptionItem descriptionItem, final ViewHolder viewHolder) {
        log.verboseFormat(TAG, "visit(DocumentDescriptionItem)");
        Intent intent = intentBuilder.createWarningIntent(activity);
        activity.startActivity(intent);
    }

    /**
     * Items of an unsupported type get the same warning screen as documents, also without waiting
     * for a result.
     */
    @Override
    public void visitNotSupportedItem(final NotSupportedDescriptionItem descriptionItem, final ViewHolder viewHolder) {
        log.verboseFormat(TAG, "visit(NotSupportedDescriptionItem)");
        Intent intent = intentBuilder.createWarningIntent(activity);
        activity.startActivity(intent);
    }

    @Override
    public void visitPictureItem(final PictureDescriptionItem descriptionItem, final ViewHolder viewHolder) {
        log.verboseFormat(TAG, "visit(PictureDescriptionItem)");
        // A new validator is created on each visit with this class's cacheValidatorListener and
        // position -1, and the view holder goes along as its extra. The listener opens the gallery
        // viewer on either outcome, passing the local file path only when the cache is valid.
        cacheValidator = cacheValidatorFactory.create(cacheValidatorListener, -1);
        cacheValidator.setExtra(viewHolder);
        cacheValidator.validate(descriptionItem);
        // The VIEW_PICTURE tracking event is sent once validate returns, whether or not the viewer
        // has opened yet.
        appenrich.trackEvent("VIEW_PICTURE");
    }

    @Override
    public void visitMovieItem(final MovieDescriptionItem descriptionItem, final ViewHolder viewHolder) {
        // Known paging queries open the gallery viewer, any other loads the movie to play it
        String listType = pagingAdapter instanceof SlidesViewAdapter ?
                ((SlidesViewAdapter) pagingAdapter).getListType() : null;
        // The query DTO for the slides list type, or for a null list type when the adapter is of
        // another kind, decides below which way the movie goes.
        final QueryDto queryDto = pagingActivity.getQueryDto(listType);
        // A movie goes to the gallery viewer only when the query type equals one of these strings.
        // A null query or any other type takes the else branch, which preloads the movie and hands
        // it to an external player.
        boolean isFilePlayable = queryDto != null &&
                ("SHRE_WITH_ME".equals(queryDto.getTypeOfItem()) ||
                         "SHARE_BY_ME".equals(queryDto.getTypeOfItem()) ||
                         "VIDEO_SHARE_BY_ME".equals(queryDto.getTypeOfItem()) ||
                         "VIDEO_SHRE_WITH_ME".equals(queryDto.getTypeOfItem()) ||
                         "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(queryDto.getTypeOfItem()) ||
                         "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(
                                 queryDto.getTypeOfItem()) ||
                         "MOVIE".equals(queryDto.getTypeOfItem()) ||
                         "MOVIES_WITH_SPECIFIC_TIMELINE".equals(queryDto.getTypeOfItem()) ||
                         "MOVIES_WITH_SPECIFIC_COLLECTION".equals(queryDto.getTypeOfItem()) ||
                         "VIDEO_FAVORITES".equals(queryDto.getTypeOfItem()) || "GALLERY".equals(
                        queryDto.getTypeOfItem()) || "GALLERY_WITH_SPECIFIC_TIMELINE".equals(
                        queryDto.getTypeOfItem()) || "GALLERY_WITH_SPECIFIC_ALBUM".equals(
                        queryDto.getTypeOfItem()) || "GALLERY_FAVORITES".equals(queryDto.getTypeOfItem()) ||
                         "TYPE_STORY_WITH_SPECIFIC_SCENES".equals(queryDto.getTypeOfItem()) ||
                         "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(queryDto.getTypeOfItem()) ||
                         "GALLERY_FLASHBACKS".equals(queryDto.getTypeOfItem()) || "ALL".equals(
                        queryDto.getTypeOfItem()));

        if (isFilePlayable) {
            // Built key of the current group, or null when no group has been set with
            // setGroupDescriptionItem.
            String groupDescriptionItemKey = null;
            if (groupDescriptionItem != null) {
                groupDescriptionItemKey = GroupDescriptionItemManager.buildKey(groupDescriptionItem);
            }
            Bundle bundle = BundleFactory.createBundle();
            bundle.putString("content_type", pagingActivity.getContentType());
            bundle.putString("collection_name", pagingActivity.getCollectionName());
            bundle.putString("path", descriptionItem.getIdPathFile());
            bundle.putInt("position", descriptionItem.getContentNumber());
            // Movies go in with width and height 0, while pictures in startPictureViewer pass
            // their real dimensions and orientation.
            bundle.putInt("Width", 0);
            bundle.putInt("Height", 0);
            bundle.putString("item_type", "MOVIE");
            bundle.putString("title", descriptionItem.getTitle());
            bundle.putString("name", descriptionItem.getFileName());
            bundle.putLong("size", descriptionItem.getContentType().getSize());
            bundle.putString("mime_type", descriptionItem.getContentType().getType());
            bundle.putString("parentView", descriptionItem.getParentView());
            bundle.putString("thumbnail_path",
                    descriptionItem.getThumbNailFolderPath() + descriptionItem.getThumbNailFileName());
            // Sort field and direction are added only when the item carries sort info; otherwise
            // both keys are absent from the bundle.
            if (descriptionItem.getSortInfo() != null) {
                bundle.putString("field", descriptionItem.getSortInfo().getField());
                bundle.putString("direction", descriptionItem.getSortInfo().getSortType());
            }
            bundle.putInt("total count", totalCount);
            bundle.putString("content_token", descriptionItem.getContentToken());
            bundle.putString("itemUid", descriptionItem.getItemUid());
            bundle.putBoolean("content_permission", false);
            bundle.putBoolean("permission_detail", descriptionItem.getPending());
            bundle.putBoolean("recently uploaded", false);
            bundle.putString("adapter_type", descriptionItem.getAdapterType());
            bundle.putString("share_uid", descriptionItem.getShareUid());
            bundle.putBoolean("is_public_share", descriptionItem.isPublicShare());
            bundle.putString("server", descriptionItem.getServer());
            // The stored group key depends on the adapter type. Story scenes and saved stories
            // always take the groupKey field, even when it is null; flashbacks take it only when
            // it is set; every other type takes the built group item key if one exists. For
            // example, flashbacks with groupKey null fall into the first branch and store the
            // built key, or nothing when no group is set.
            if (!"TYPE_STORY_WITH_SPECIFIC_SCENES".equals(descriptionItem.getAdapterType())
                    && !"TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(descriptionItem.getAdapterType())
                    && (!"GALLERY_FLASHBACKS".equals(descriptionItem.getAdapterType()) || groupKey == null)) {
                if (groupDescriptionItemKey != null) {
                    bundle.putString("group_description_item_key", groupDescriptionItemKey);
                }
            } else {
                bundle.putString("group_description_item_key", groupKey);
            }
            bundle.putBoolean("is_favorite", descriptionItem.isFavorite());
            // The viewer gets a container that holds only this movie. The raw List and
            // DescriptionContainer types let the item go in without a generic type argument.
            List list = new ArrayList<>();
            list.add(descriptionItem);
            DescriptionContainer container = new DescriptionContainer<>();
            container.setResultList(list);
            bundle.putSerializable("description_container", container);
            // The query DTO is looked up with the same list type as at the top of this method, so
            // the viewer receives the query whose type chose this branch.
            if (pagingAdapter instanceof SlidesViewAdapter) {
                bundle.putSerializable("query_dto_key",
                        pagingActivity.getQueryDto(((SlidesViewAdapter) pagingAdapter).getListType()));
            } else {
                bundle.putSerializable("query_dto_key", pagingActivity.getQueryDto(null));
            }
            // Page tokens for the item's content number come from the paging adapter and travel as
            // a string array.
            bundle.putStringArray("paging_links", pagingAdapter.getPageTokens(descriptionItem.getContentNumber()));
            Intent intent = IntentFactory.createIntentForClass(pagingActivity.getActivity(), GalleryViewActivity.class);
            intent.putExtras(bundle);
            // The picker flag is copied from the paging activity's extras into the intent and also
            // chooses the request code.
            boolean isPicker = applyPickerExtra(intent);

            pagingActivity.getActivity().startActivityForResult(intent, getActivityResultCode(isPicker));
        } else {
            // Load the movie through the cache manager, the listener then plays it
            ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest(
                    descriptionItem.getItemUid(),
                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.VIDEO,
                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET, null,
                    loadResponseListener);
            // The item becomes the request tag. onLoadUrl and onLoadError check this tag to
            // recognise a movie preload and to get the item back.
            request.setTag(descriptionItem);
            // The provider is read here, so reset must not run before a movie visit that takes
            // this branch.
            thumbnailCacheManagerProvider.get().preload(request);
        }
    }

    @Override
    public void visitSongItem(final SongDescriptionItem descriptionItem, final ViewHolder viewHolder, boolean isMultiDownload) {

        try {
            // A null item is ignored and no intent is sent.
            if (descriptionItem != null) {
                // When a group is set, its built key goes into the bundle; without a group that
                // extra is absent and only the adapter type is sent.
                String groupDescriptionItemKey = null;
                if (groupDescriptionItem != null) {
                    groupDescriptionItemKey = GroupDescriptionItemManager.buildKey(groupDescriptionItem);
                }
                Bundle bundle = BundleFactory.createBundle();
                bundle.putString("adapter_type", descriptionItem.getAdapterType());
                if (groupDescriptionItemKey != null) {
                    bundle.putString("group_description_item_key", groupDescriptionItemKey);
                }
                Intent playSongIntent;
                // The action is chosen by playThisSongOnly, which keeps its last value across
                // visits until the setter changes it.
                if (!playThisSongOnly) {
                    playSongIntent = IntentFactory.createIntentWithAction(
                            "com.bridato.syncdrive.android.ui.musicplayer.action.ADD_TO_PLAY_NOW_QUEUE");
                } else {
                    playSongIntent = IntentFactory.createIntentWithAction(
                            "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_THIS_SONG_ONLY");
                }
                // The explicit class makes the intent go to MusicService while it keeps the chosen
                // action.
                playSongIntent.setClass(activity, MusicService.class);
                playSongIntent.putExtras(bundle);
                playSongIntent.putExtra("songDescriptionItem", descriptionItem);
                playSongIntent.putExtra("song_title", descriptionItem.getTitle());
                // The share uid and public share flag are sent only for shared songs, that is,
                // when the share uid is neither null nor empty.
                if (!com.minonia.mockable.android.text.TextUtils.isEmpty(descriptionItem.getShareUid())) {
                    playSongIntent.putExtra("share_uid", descriptionItem.getShareUid());
                    playSongIntent.putExtra("is_public_share", descriptionItem.isPublicShare());
                }
                activity.startService(playSongIntent);
            }
        } catch (ActivityNotFoundException e) {
            // On ActivityNotFoundException the same short toast as a missing video player is shown
            // and the message is logged; the exception does not leave this method.
            toastFactory.makeText(activity.getString(R.string.fo), Toast.LENGTH_SHORT)
                    .show();
            log.info(TAG, "ActivityNotFoundException: %s", e.getMessage());
        }
    }

    @Override
    public void visitSongGroupsItem(SongGroupsDescriptionItem mapItem, ViewHolder holder,
                                    boolean isMultiDownload) {
        log.verboseFormat(TAG, "visit(SongGroupsDescriptionItem)");
        // Save the group description item
        String groupKey = GroupDescriptionItemManager.buildKey(mapItem);
        // The local groupKey shadows the field of the same name, which keeps its value. The item
        // is stored in the manager under the same key that createSongsIntent receives.
        groupDescriptionItemManager.addItem(groupKey, mapItem);
        Intent intent = intentBuilder.createSongsIntent(mapItem, activity, viewType, groupKey);
        boolean isPicker = applyPickerExtra(intent);

        // The request code is the picker code when the picker flag is set and 2 otherwise, as
        // chosen by getActivityResultCode.
        pagingActivity.getActivity().startActivityForResult(intent, getActivityResultCode(isPicker));
    }

    @Override
    public void visitVideoCollectionsItem(final VideoCollectionsDescriptionItem descriptionItem,
                                          final ViewHolder viewHolder) {
        log.verboseFormat(TAG, "visit(VideoCollectionsDescriptionItem)");

        String key = GroupDescriptionItemManager.buildKey(descriptionItem);
        // The collection is stored in the manager before the grid starts; the intent carries only
        // its key, names and group UID.
        groupDescriptionItemManager.addItem(key, descriptionItem);
        // Prepare intent and launch it, waiting for the result
        IntentBuilder intentBuilder = this.intentBuilder;
        final Intent intent = IntentFactory.createIntentForClass(activity, GridActivity.class);
        intent.putExtra("group_description_item_key", key);
        intent.putExtra("name", descriptionItem.getCollectionName());

        // Selected video playlists open with the playlist-selected adapter type and menu v; every
        // other collection opens as a movie collection with menu O.
        boolean isVideoPlayList = "VIDEO_PLAYLIST_SELECTED".equals(descriptionItem.getAdapterType());
        String adapterType = isVideoPlayList ? "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED" :
                "MOVIES_WITH_SPECIFIC_COLLECTION";

        intent.putExtra("adapter_type", adapterType);
        // collection_name carries the group UID, while name and playlist_name carry the display
        // name.
        intent.putExtra("collection_name", descriptionItem.getGroupUID());
        intent.putExtra("playlist_name", descriptionItem.getCollectionName());
        intent.putExtra("is_action_bar_without_spinner", true);
        intent.putExtra("options_menu_res_id", isVideoPlayList ?
                R.menu.v : R.menu.O);

        boolean isPicker = applyPickerExtra(intent);

        pagingActivity.getActivity().startActivityForResult(intent, getActivityResultCode(isPicker));
    }

    @Override
    public void visitGalleryAlbumsItem(final GalleryAlbumsDescriptionItem galleryAlbumsDescriptionItem,
                                       final ViewHolder viewHolder) {
        log.verboseFormat(TAG, "visit(GalleryAlbumsDescriptionItem)");
        String groupKey = GroupDescriptionItemManager.buildKey(galleryAlbumsDescriptionItem);
        // The album is stored in the manager under the key that is put into the intent below.
        groupDescriptionItemManager.addItem(groupKey, galleryAlbumsDescriptionItem);
        IntentBuilder intentBuilder = this.intentBuilder;
        final Activity activity = this.activity;
        final int viewType = this.viewType;

        // putStringArrayListExtra takes an ArrayList, so the album's repository paths are copied
        // into a new one.
        ArrayList<String> opyAlbumList = new ArrayList<>();
        opyAlbumList.addAll(galleryAlbumsDescriptionItem.getReposPath());

        final Intent intent = IntentFactory.createIntentForClass(activity, GridActivity.class);

        intent.putExtra("group_description_item_key", groupKey);
        intent.putExtra("adapter_type", "GALLERY_WITH_SPECIFIC_ALBUM");
        // The view type from the constructor goes only into this intent, under "type".
        intent.putExtra("type", viewType);
        intent.putExtra("name", galleryAlbumsDescriptionItem.getCollectionName());
        intent.putExtra("collection_name", galleryAlbumsDescriptionItem.getGroupUID());
        intent.putExtra("playlist_name", galleryAlbumsDescriptionItem.getCollectionName());
        intent.putStringArrayListExtra("playlist_resopath", opyAlbumList);
        intent.putExtra("is_action_bar_without_spinner", true);
        // The adapter view mode is given as a byte so that it lands in the extras as a byte value.
        intent.putExtra("adapter_view_mode", (byte) 1);
        intent.putExtra("options_menu_res_id", R.menu.O);

        boolean isPicker = applyPickerExtra(intent);

        pagingActivity.getActivity().startActivityForResult(intent, getActivityResultCode(isPicker));
    }

    @Override
    public void visitTimeLineItem(TimeLineDescriptionItem mapItem, ViewHolder holder) {
        String groupKeyTimeLine = GroupDescriptionItemManager.buildKey(mapItem);
        // The timeline item is registered under its built key, which is passed to the grid intent.
        groupDescriptionItemManager.addItem(groupKeyTimeLine, mapItem);
        // The display name is formatted by the item itself, using the logger, converter, config
        // manager and resources held here.
        String exifName = mapItem.getFormattedCollectionName(log, converter, apiConfigManager, resources);
        ArrayList<String> folderPathInfo = new ArrayList<>();

        TimeLineDescriptionItem.TimelineType timeLineType = mapItem.getType();
        folderPathInfo.add(mapItem.getCollectionName());
        // The search query is built from a one-element list holding the timeline's collection
        // name, plus the time zone from setTimeLineTimeZone and the item's timeline type.
        String searchQuery = dateHelper.buildSearchQuery(folderPathInfo, timeLineTimeZone, timeLineType);
        Intent intent = intentBuilder
                .createGridIntent(activity, mapItem, exifName, searchQuery, groupKeyTimeLine, timeLineTimeZone);
        boolean isPicker = applyPickerExtra(intent);

        pagingActivity.getActivity().startActivityForResult(intent, getActivityResultCode(isPicker));
    }

    @Override
    public void visitPictureAlbumsItem(final PictureAlbumsDescriptionItem descriptionItem,
            final ViewHolder viewHolder) {
        log.verboseFormat(TAG, "visit(PictureAlbumsDescriptionItem)");

        String key = GroupDescriptionItemManager.buildKey(descriptionItem);
        // The album is stored in the manager before the grid starts, under the key put into the
        // intent.
        groupDescriptionItemManager.addItem(key, descriptionItem);
        // Prepare intent and launch it, waiting for the result
        IntentBuilder intentBuilder = this.intentBuilder;
        final Intent intent = IntentFactory.createIntentForClass(activity, GridActivity.class);
        intent.putExtra("group_description_item_key", key);

        // Selected picture albums open with the album-selected adapter type and menu s; every
        // other album opens with menu O.
        boolean isPictureAlbum = "PICTURE_ALBUMS_SELECTED".equals(descriptionItem.getAdapterType());
        String adapterType = isPictureAlbum ? "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED" :
                "PICTURES_WITH_SPECIFIC_ALBUM";

        intent.putExtra("adapter_type", adapterType);
        intent.putExtra("name", descriptionItem.getCollectionName());
        // collection_name carries the group UID, while name and playlist_name carry the display
        // name.
        intent.putExtra("collection_name", descriptionItem.getGroupUID());
        intent.putExtra("playlist_name", descriptionItem.getCollectionName());
        intent.putExtra("is_action_bar_without_spinner", true);
        intent.putExtra("options_menu_res_id", isPictureAlbum ?
                R.menu.s : R.menu.O);

        boolean isPicker = applyPickerExtra(intent);

        pagingActivity.getActivity().startActivityForResult(intent, getActivityResultCode(isPicker));
    }

    @Override
    public void visitRepositoryItem(final RepositoryDescriptionItem repositoryDescriptionItem,
                                    final ViewHolder viewHolder) {
        // Repositories open at their root: adapter type ALL with path "/" and the repository name
        // as both the title and the repository.
        Bundle bundle = new Bundle();
        bundle.putString("adapter_type", "ALL");
        bundle.putString("myfiles_path", "/");
        bundle.putString("name", repositoryDescriptionItem.getRepoName());
        bundle.putInt("options_menu_res_id", R.menu.z);
        bundle.putString("repository", repositoryDescriptionItem.getRepoName());
        // The picker flag is put into the bundle, so it reaches either the replaced fragment or
        // the started activity.
        boolean isPicker = applyPickerExtra(bundle);
        // Inside a launcher activity the bundle replaces the current fragment and no activity is
        // started, so the request code only matters in the else branch.
        if (activity instanceof AbstractLauncherActivity) {
            ((AbstractLauncherActivity) activity).replaceFragment(bundle);
        } else {
            // Grid or list is chosen by activityUtils.useGridView; the activity always waits for a
            // result, with the code from getActivityResultCode.
            Intent i = new Intent(activity, activityUtils.useGridView() ? GridActivity.class : ListActivity.class);
            i.putExtras(bundle);
            pagingActivity.getActivity().startActivityForResult(i, getActivityResultCode(isPicker));
        }
    }

    @Override
    public void visitFolderItem(final FolderDescriptionItem folderDescriptionItem,
                                final ViewHolder viewHolder) {
        log.verboseFormat(TAG, "visit(FolderDescriptionItem)");

        // The query DTO is fetched with a null list type here, unlike in visitMovieItem, and its
        // type chooses one of three ways to open the folder.
        QueryDto queryDto = pagingActivity.getQueryDto(null);

        // Folders inside a shared listing open ShareActivity with the share details. It starts as
        // a new task without waiting for a result, and without the picker flag.
        if ((queryDto != null) && ("FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(queryDto.getTypeOfItem()) ||
                "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(queryDto.getTypeOfItem()))) {

            IntentBuilder intentBuilder = this.intentBuilder;
            final Intent intent = IntentFactory
                    .createIntentForClass(activity, ShareActivity.class);

            intent.putExtra("share_uid", folderDescriptionItem.getShareUid());
            intent.putExtra("is_public_share", folderDescriptionItem.isPublicShare());
            intent.putExtra("adapter_view_mode", (byte) 0);
            intent.putExtra("adapter_type", queryDto.getTypeOfItem());
            intent.putExtra("server", folderDescriptionItem.getServer());
            intent.putExtra("share_media_server", folderDescriptionItem.getShareMediaServer());
            intent.putExtra("share_sub_folder_link", folderDescriptionItem.getSubFolderLink());

            // The name joins the parent path and file name with a single slash and drops a leading
            // slash. With file "a", parents "/docs/", "/docs", "docs/" and "docs" all give
            // "docs/a"; a null parent path leaves the name unset.
            if (folderDescriptionItem.getParentFolderPath() != null) {

                if (folderDescriptionItem.getParentFolderPath().startsWith("/")) {
                    if (folderDescriptionItem.getParentFolderPath().endsWith("/")) {
                        intent.putExtra("name",
                                folderDescriptionItem.getParentFolderPath().substring(1) + folderDescriptionItem.getFileName());
                    } else {
                        intent.putExtra("name",
                                folderDescriptionItem.getParentFolderPath()
                                        .substring(1) + "/" + folderDescriptionItem.getFileName());
                    }
                } else {
                    if (folderDescriptionItem.getParentFolderPath().endsWith("/")) {
                        intent.putExtra("name",
                                folderDescriptionItem.getParentFolderPath() + folderDescriptionItem.getFileName());
                    } else {
                        intent.putExtra("name",
                                folderDescriptionItem.getParentFolderPath() + "/" + folderDescriptionItem.getFileName());
                    }

                }
            }
            intent.putExtra("show_header_view", false);
            intent.putExtra("options_menu_res_id", R.menu.r);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else if (queryDto != null && ("FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(queryDto.getTypeOfItem()) ||
                "FOLDERS_SELECTED".equals(queryDto.getTypeOfItem()))) {
            // Builds the child path with a trailing separator: parent "/docs" and title "x" give
            // "/docs/x/". The parent path must not be null here, since endsWith is called on it.
            String myFilesPath = folderDescriptionItem.getParentPath();
            if (!myFilesPath.endsWith(File.separator)) {
                myFilesPath += File.separator;
            }
            myFilesPath = myFilesPath + (folderDescriptionItem.getTitle()) + File.separator;

            IntentBuilder intentBuilder = this.intentBuilder;
            final Activity activity = this.activity;
            // Opens ListActivity directly, sorted on versionCreated in descending order. No result
            // is awaited and the picker flag is not applied in this branch.
            Bundle bundle = BundleFactory.createBundle();
            bundle.putString("adapter_type", "FILE_WITH_SPECIFIC_FOLDER_SELECTED");
            bundle.putInt("options_menu_res_id", R.menu.q);
            bundle.putString("myfiles_path", myFilesPath);
            bundle.putString("item_type", "FILE_WITH_SPECIFIC_FOLDER_SELECTED");
            bundle.putString("repository", folderDescriptionItem.getRepoName());
            bundle.putString("field", "versionCreated");
            bundle.putString("direction", "desc");
            bundle.putBoolean("show_header_view", false);
            bundle.putString("collection_name", folderDescriptionItem.getTitle());
            bundle.putBoolean("non_handset_root_folder", folderDescriptionItem.notHandsetRootFolder());
            Intent i = IntentFactory.createIntentForClass(activity, ListActivity.class);
            i.putExtras(bundle);
            this.activity.startActivity(i);
        } else {

            // Any other query type, including a null query, browses through getFolderPath and the
            // general file adapter.
            String myFilesPath = getFolderPath(folderDescriptionItem);

            Bundle bundle = new Bundle();
            bundle.putString("adapter_type", "ALL");
            bundle.putInt("options_menu_res_id", R.menu.z);
            bundle.putString("name", folderDescriptionItem.getTitle());
            // The mode decides where the path goes: 1 browses into the folder, 2 goes up one level
            // as computed by getFolderPath, and any other mode leaves myfiles_path unset.
            switch (folderDescriptionItem.getMode()) {
                case 1:
                    bundle.putString("myfiles_path", myFilesPath);
                    break;
                case 2:
                    // When mode 2 reaches the root and the folder's title equals the mu string,
                    // the REPOSITORY adapter with menu ai is used and that string becomes the
                    // name; any other title keeps ALL with path "/".
                    if (File.separator.equals(myFilesPath)) {
                        // on repository level the REPOSITORY adapter type is used
                        if (folderDescriptionItem.getTitle().equals(activity.getString(R.string.mu))) {
                            bundle.putString("adapter_type", "REPOSITORY");
                            bundle.putInt("options_menu_res_id", R.menu.ai);
                            bundle.putString("name",
                                             activity.getString(R.string.mu));
                        } else {
                            // otherwise we leave ALL, and set our path
                            bundle.putString("myfiles_path", myFilesPath);
                        }
                    } else {
                        bundle.putString("myfiles_path", myFilesPath);
                    }
                    break;
                default:
                    break;
            }
            bundle.putString("item_type", "ALL");
            bundle.putString("repository", folderDescriptionItem.getRepoName());
            bundle.putString("field", "versionCreated");
            bundle.putString("direction", "desc");
            bundle.putString("collection_name", folderDescriptionItem.getTitle());
            bundle.putBoolean("non_handset_root_folder", folderDescriptionItem.notHandsetRootFolder());

            boolean isPicker = applyPickerExtra(bundle);

            // As in visitRepositoryItem, a launcher activity replaces its fragment with the bundle
            // instead of starting an activity.
            if (activity instanceof AbstractLauncherActivity) {
                ((AbstractLauncherActivity) activity).replaceFragment(bundle);
            } else {
                Intent i;
                Class<?> derivedClass = activityUtils.useGridView() ?
                        GridActivity.class : ListActivity.class;
                i = new Intent(activity, derivedClass);
                i.putExtras(bundle);
                // A picker launch waits for a result with the same code
                // getActivityResultCode(true) returns, but a normal browse starts the activity
                // without waiting, unlike visitRepositoryItem.
                if (isPicker) {
                    pagingActivity.getActivity().startActivityForResult(i, 49379);
                } else {
                    activity.startActivity(i);
                }
            }
        }

    }

    /**
     * Computes the browse path for the folder's mode. The parent path first gets a trailing
     * separator. Mode 1 appends the title and a separator, so "/a" and "b" give "/a/b/". In mode 2
     * a parent "/a/b" becomes "/a/b/", loses its trailing slash, and is cut at the last slash to
     * "/a", while "/a" ends up empty and becomes "/". A root parent in mode 2, and any other mode,
     * return the parent path with its separator. On Android File.separator is "/", so the literals
     * and the separator agree.
     */
    @NonNull
    private static String getFolderPath(FolderDescriptionItem folderDescriptionItem) {
        String myFilesPath = folderDescriptionItem.getParentPath();

        if (!myFilesPath.endsWith(File.separator)) {
            myFilesPath += File.separator;
        }
        if (1 == folderDescriptionItem.getMode()) {
            myFilesPath = myFilesPath + (folderDescriptionItem.getTitle()) + File.separator;

        } else if ((2 == folderDescriptionItem.getMode()) &&
                !(File.separator.equals(myFilesPath))) {
            // the path needs to be tokenized as we might be more than one level deep
            while (myFilesPath.endsWith("/")) {
                // Every trailing slash is removed, so "/a//" is treated like "/a".
                myFilesPath = myFilesPath.substring(0, myFilesPath.length() - 1);
            }
            // A path with no slash at all, such as "a", stays whole, because the cut only happens
            // when a slash is found.
            int index = myFilesPath.lastIndexOf('/');
            if (-1 != index) {
                myFilesPath = myFilesPath.substring(0, index);
            }
            // An empty result means the parent sat directly under the root, so the root path is
            // returned.
            if (myFilesPath.isEmpty()) {
                myFilesPath = "/";
            }
        }
        return myFilesPath;
    }

    /**
     * Selection mode is ignored; visits open items the same way whether or not selection mode is
     * on.
     */
    @Override
    public void setSelectionMode(boolean selectionMode) {
        // NO-OP
    }

    /**
     * Read when building gallery bundles and song intents. It is not cleared after use, so it
     * applies to every later visit until it is replaced.
     */
    public void setGroupDescriptionItem(GroupDescriptionItem groupDescriptionItem) {
        this.groupDescriptionItem = groupDescriptionItem;
    }

    /**
     * Read only for the story and flashback adapter types in gallery bundles.
     */
    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    /**
     * Read on each song visit and kept until it is set again.
     */
    public void setPlayThisSongOnly(boolean playThisSongOnly) {
        this.playThisSongOnly = playThisSongOnly;
    }

    /**
     * Copied into each gallery bundle as "total count".
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Read by visitTimeLineItem for the search query and the grid intent.
     */
    public void setTimeLineTimeZone(String timeLineTimeZone) {
        this.timeLineTimeZone = timeLineTimeZone;
    }

    /**
     * Opens the gallery viewer on the given picture, with its local file path when known
     */
    private void startPictureViewer(PictureDescriptionItem descriptionItem, String localPath) {
        // Builds the same gallery bundle as visitMovieItem, but with the picture's real width,
        // height and orientation, the PICTURE item type and an optional local path.
        String groupDescriptionItemKey = null;
        if (groupDescriptionItem != null) {
            groupDescriptionItemKey = GroupDescriptionItemManager.buildKey(groupDescriptionItem);
        }
        Bundle bundle = BundleFactory.createBundle();
        bundle.putString("content_type", pagingActivity.getContentType());
        bundle.putString("collection_name", pagingActivity.getCollectionName());
        // When the cache was invalid the localPath key is left out rather than stored as null.
        if (localPath != null) {
            bundle.putString("localPath", localPath);
        }
        bundle.putString("path", descriptionItem.getIdPathFile());
        bundle.putInt("position", descriptionItem.getContentNumber());
        bundle.putInt("Width", descriptionItem.getWidth());
        bundle.putInt("Height", descriptionItem.getHeight());
        bundle.putString("orientation", descriptionItem.getOrientation());
        bundle.putString("item_type", "PICTURE");
        bundle.putString("title", descriptionItem.getTitle());
        bundle.putString("name", descriptionItem.getFileName());
        bundle.putLong("size", descriptionItem.getContentType().getSize());
        bundle.putString("mime_type", descriptionItem.getContentType().getType());
        bundle.putString("thumbnail_path",
                descriptionItem.getThumbNailFolderPath() + descriptionItem.getThumbNailFileName());
        if (descriptionItem.getSortInfo() != null) {
            bundle.putString("field", descriptionItem.getSortInfo().getField());
            bundle.putString("direction", descriptionItem.getSortInfo().getSortType());
        }
        bundle.putInt("total count", totalCount);
        bundle.putString("content_token", descriptionItem.getContentToken());
        bundle.putString("itemUid", descriptionItem.getItemUid());
        bundle.putString("parentView", descriptionItem.getParentView());
        bundle.putBoolean("content_permission", false);
        bundle.putBoolean("permission_detail", descriptionItem.getPending());
        bundle.putBoolean("recently uploaded", false);
        bundle.putString("adapter_type", descriptionItem.getAdapterType());
        bundle.putString("share_uid", descriptionItem.getShareUid());
        bundle.putBoolean("is_public_share", descriptionItem.isPublicShare());
        bundle.putString("server", descriptionItem.getServer());
        // Because && binds tighter than ||, the else branch runs only when groupKey is set and the
        // adapter type is story scenes or flashbacks. For example, scenes with groupKey "k" store
        // "k", while scenes with a null groupKey store the built group item key. Saved stories
        // follow the first branch here, unlike in visitMovieItem.
        if (!"TYPE_STORY_WITH_SPECIFIC_SCENES".equals(descriptionItem.getAdapterType())
                && !"GALLERY_FLASHBACKS".equals(descriptionItem.getAdapterType()) || groupKey == null) {
            if (groupDescriptionItemKey != null) {
                bundle.putString("group_description_item_key", groupDescriptionItemKey);
            }
        } else {
            bundle.putString("group_description_item_key", groupKey);
        }
        bundle.putBoolean("is_favorite", descriptionItem.isFavorite());
        List list = new ArrayList<>();
        list.add(descriptionItem);
        DescriptionContainer container = new DescriptionContainer<>();
        container.setResultList(list);
        bundle.putSerializable("description_container", container);
        // The query DTO is chosen the same way as for movies, by the slides adapter's list type
        // when there is one.
        if (pagingAdapter instanceof SlidesViewAdapter) {
            bundle.putSerializable("query_dto_key",
                    pagingActivity.getQueryDto(((SlidesViewAdapter) pagingAdapter).getListType()));
        } else {
            bundle.putSerializable("query_dto_key", pagingActivity.getQueryDto(null));
        }
        bundle.putStringArray("paging_links", pagingAdapter.getPageTokens(descriptionItem.getContentNumber()));
        Intent intent = IntentFactory.createIntentForClass(pagingActivity.getActivity(), GalleryViewActivity.class);
        intent.putExtras(bundle);
        boolean isPicker = applyPickerExtra(intent);
        // The picker flag chooses between the picker code and 2 as the request code.
        pagingActivity.getActivity().startActivityForResult(intent, getActivityResultCode(isPicker));
    }

    /**
     * Cache validator listener that opens the gallery viewer, with the local file path when the cache is valid
     */
    private LocalCacheValidator.LocalCacheValidatorListener cacheValidatorListener = new LocalCacheValidator.LocalCacheValidatorListener() {
        @Override
        public void onValidated(int position, DescriptionItem ditem, Object extra) {
            // The cast holds because only visitPictureItem starts validations with this listener.
            // The local path is read from the validated item.
            startPictureViewer((PictureDescriptionItem) ditem, ditem.getLocalFilePath());

            // The reference is dropped once a result arrives, so the field is null again until the
            // next picture visit.
            cacheValidator = null;
        }

        @Override
        public void onInvalid(int position, DescriptionItem descriptionItem, Object extra) {
            // An invalid cache still opens the viewer, only without a local path.
            startPictureViewer((PictureDescriptionItem) descriptionItem, null);

            cacheValidator = null;
        }

    };

    /**
     * Movie preload validator listener : intercepts the load URL (cache hit) or load error (cache miss)
     * and starts the native player accordingly
     */
    private ThumbnailCacheManager.OnLoadResponseListener loadResponseListener =
            new ThumbnailCacheManager.OnLoadResponseListener() {
                @Override
                public Drawable transformDrawable(final Drawable drawable,
                                                  final ThumbnailCacheManager.LoadRequest request) {
                    // Drawables pass through unchanged; movie preloads use only the URL and error
                    // callbacks.
                    return drawable;
                }

                // Drawable loads need no action here; playback starts from onLoadUrl or
                // onLoadError.
                @Override
                public void onLoaded(final ThumbnailCacheManager.LoadRequest request,
                                     final Drawable drawable) {
                }

                @Override
                public void onLoadUrl(ThumbnailCacheManager.LoadRequest request, String url) {
                    // Found a local URL for the file to be played !
                    if (url != null && request.getTag() instanceof MovieDescriptionItem) {
                        MovieDescriptionItem videoItem = (MovieDescriptionItem) request.getTag();

                        // Native playback of local content
                        if (new File(url).exists()) {
                            // The content URI, together with FLAG_GRANT_READ_URI_PERMISSION below,
                            // lets the external player read the local file.
                            Uri contentUri = fileProviderHandler.getUri(url);
                            String title = videoItem.getTitle();

                            PackageManager packageManager = activity.getPackageManager();
                            Intent myIntent = new Intent(Intent.ACTION_VIEW);

                            // The MIME type comes from the config manager, not from the item's own
                            // content type.
                            myIntent.setDataAndType(contentUri, apiConfigManager.getConfigStringS2());
                            myIntent.putExtra(Intent.EXTRA_TITLE, title);
                            myIntent.putExtra("title", title);
                            myIntent.putExtra("treat-up-as-back", true);

                            // we search for any existing application which could handle the returned file(uri)
                            try {
                                // The handler check avoids starting an intent that no installed
                                // app declares; the catch below covers a start that fails anyway.
                                // Both failures show the same short toast.
                                if (!packageManager.queryIntentActivities(myIntent, 0).isEmpty()) {
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                                              | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // The music service is sent the PAUSE action before the video
                                    // player starts, and the VIDEO_PLAYBACK event is tracked after
                                    // it starts.
                                    Intent pausePlayerIntent = new Intent(
                                            "com.bridato.syncdrive.android.ui.musicplayer.action.PAUSE")
                                            .setClass(activity, MusicService.class);
                                    activity.startService(pausePlayerIntent);
                                    activity.startActivity(myIntent);
                                    // Appenrich
                                    appenrich.trackEvent("VIDEO_PLAYBACK");
                                } else {
                                    toastFactory.makeText(activity
                                                                  .getString(
                                                                          R.string.fo),
                                                          Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } catch (ActivityNotFoundException e) {
                                log.info(TAG, "ActivityNotFoundException: %s", e.getMessage());
                                toastFactory.makeText(activity
                                                              .getString(
                                                                      R.string.fo),
                                                      Toast.LENGTH_SHORT)
                                        .show();
                            }
                            // The content URI is logged after either outcome of the launch.
                            log.verboseFormat(TAG, "onLoadResponse, native, %s",
                                              String.valueOf(contentUri));
                        } else {
                            // Try to use the remote server URL for playback of non-local content
                            playRemoteMovie(videoItem);
                        }
                    } else {
                        // A null URL, or a tag that is not a movie, is only logged and nothing is
                        // played.
                        log.error(TAG, "onLoadResponse, r.key:%s, value: %s", request.getKey(), url);
                    }
                }

                @Override
                public void onLoadError(final ThumbnailCacheManager.LoadRequest r, Throwable error) {
                    // Only movie value requests fall back to the remote URL; errors from any other
                    // request are only logged.
                    if (r instanceof ThumbnailCacheManagerImpl.ValueLoadRequest
                            && r.getTag() instanceof MovieDescriptionItem) {
                        // This is a movie preload
                        MovieDescriptionItem videoItem = (MovieDescriptionItem) r.getTag();
                        // Try to use the remote server URL
                        playRemoteMovie(videoItem);
                    } else {
                        log.verboseFormat(TAG, "onLoadError, r.key: %s, r.tag: %s", r.getKey(), r.getTag());
                    }
                }

                private void playRemoteMovie(MovieDescriptionItem descriptionItem) {
                    String url;
                    // Items without a share uid use the default alternate URL for their content
                    // token; shared items build it from the share's media server.
                    if (TextUtils.isEmpty(descriptionItem.getShareUid())) {
                        url = playableUrlHelper.buildAlternateUrl(descriptionItem.getContentToken());
                    } else {
                        url = playableUrlHelper
                                .buildAlternateUrlFromBase(descriptionItem.getContentToken(),
                                                           descriptionItem
                                                                   .getShareMediaServer());
                    }
                    // A null URL skips playback without a toast, but the IGNORE request below is
                    // still sent.
                    if (url != null) {
                        String title = descriptionItem.getTitle();
                        // The title falls back to the file name. A title without a dot gets the
                        // item's extension, so "holiday" with extension "mp4" becomes
                        // "holiday.mp4", appended as "&title=/" plus the encoded title.
                        if (TextUtils.isEmpty(title)) {
                            title = descriptionItem.getFileName();
                        }
                        if (!TextUtils.isEmpty(title)) {
                            title = title.contains(".") ? title :
                                    title + "." + descriptionItem.getExtension();
                            url += "&title=/" + converter.encodeUrlSimple(title);
                        }

                        // Playback by intent
                        Uri u = Uri.parse(url);
                        PackageManager packageManager = activity.getPackageManager();
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        // The same config MIME type and title extras are used as for local
                        // playback.
                        myIntent.setDataAndType(u, apiConfigManager.getConfigStringS2());
                        myIntent.putExtra(Intent.EXTRA_TITLE, title);
                        myIntent.putExtra("title", title);
                        myIntent.putExtra("treat-up-as-back", true);

                        // we search for any existing application which could handle the returned file
                        // (uri)
                        try {
                            if (!packageManager.queryIntentActivities(myIntent, 0).isEmpty()) {
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                                          | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Intent pausePlayerIntent = new Intent(
                                        "com.bridato.syncdrive.android.ui.musicplayer.action.PAUSE")
                                        .setClass(activity, MusicService.class);
                                // Music is paused before the video player starts, as in the local
                                // branch.
                                activity.startService(pausePlayerIntent);
                                activity.startActivity(myIntent);
                                // Appenrich
                                appenrich.trackEvent("VIDEO_PLAYBACK");
                            } else {
                                toastFactory
                                        .makeText(activity
                                                          .getString(R.string.fo),
                                                  Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (ActivityNotFoundException e) {
                            log.info(TAG, "ActivityNotFoundException: %s", e.getMessage());
                            toastFactory
                                    .makeText(activity
                                                      .getString(R.string.fo),
                                              Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    // Finally send an IGNORE request for the movie
                    ThumbnailCacheManagerImpl.ValueLoadRequest overlayRequest =
                            new ThumbnailCacheManagerImpl.ValueLoadRequest((descriptionItem).getItemUid(),
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.VIDEO,
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.IGNORE,
                                    null, this);
                    // An IGNORE request for the movie is sent after every remote attempt,
                    // including when no URL was built, with this same listener as its callback.
                    thumbnailCacheManagerProvider.get().preload(overlayRequest);
                }
            };

    /**
     * Sets the picker flag on the intent when the paging activity was started as a picker, and
     * returns the flag so the caller can pick the request code.
     */
    private boolean applyPickerExtra(Intent i) {
        boolean isPicker = isPickerRequested();
        if (isPicker) {
            i.putExtra("is_picker_for_get_content", true);
        }
        return isPicker;
    }

    /**
     * Same as the Intent overload, for launches that pass a bundle to a fragment or activity.
     */
    private boolean applyPickerExtra(Bundle bundle) {
        boolean isPicker = isPickerRequested();
        if (isPicker) {
            bundle.putBoolean("is_picker_for_get_content", true);
        }
        return isPicker;
    }

    /**
     * Null extras, or extras without the key, mean the screen was not opened as a picker.
     */
    private boolean isPickerRequested() {
        Bundle extras = pagingActivity.getExtras();
        return extras != null && extras.getBoolean("is_picker_for_get_content", false);
    }

    /**
     * Only the picker flag decides the code; every launch that calls this waits for a result on
     * the paging activity's activity.
     */
    private static int getActivityResultCode(boolean isPicker) {
        return isPicker ? 49379 : 2;
    }
}
