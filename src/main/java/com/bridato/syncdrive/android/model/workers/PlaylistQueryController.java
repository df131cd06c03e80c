/*
 * Loads playlist-based listings and turns them into DescriptionItem objects for list screens:
 * either whole playlist definitions (playlists, collections, albums) or the elements inside one
 * playlist. queryAsync queues a ModelRequest on the inherited requestsQueue when the app is
 * online. createTask wraps each queued request in a PlaylistQueryTask, whose buildResult calls
 * fetchPlaylistDescriptions, cuts the fetched items down to the requested item window and hands
 * the container to the callback in onPostExecute. fetchPlaylistDescriptions picks the element API
 * or the definition API by the query's type-of-item string, then convertElements or
 * convertDefinitions maps the data to items. fetchAllPages runs the same fetch synchronously in
 * pages of 20 and joins the results, and gallery albums are reordered so a cover image comes
 * first, preferring landscape, then square, then any image.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitions;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PlaylistQueryController
        extends AbstractQueryController<DescriptionItem>
{

    /**
     * Source of one playlist's elements, used by fetchPlaylistDescriptions for the element-level
     * item types.
     */
    private final PlaylistManager playlistManager;
    /**
     * Checked by queryAsync; when the app is not in online mode no server request is queued.
     */
    private final OfflineModeManager offlineModeManager;
    /**
     * Source of playlist definition lists, used for every item type not in the element-type list
     * of fetchPlaylistDescriptions.
     */
    private final PlaylistDefinitionManager playlistDefinitionManager;
    /**
     * Handed to each PlaylistQueryTask through its superclass constructor.
     */
    private final LooperUtils looperUtils;
    private final TextUtils textUtils;

    /**
     * Builds items from definitions and playlist elements; the path-based song, movie and picture
     * builders are called statically on the class instead of through this instance.
     */
    private final RemoteDescriptionFactory remoteDescriptionFactory;

    /**
     * queryMapper, apiConfigManager, log and pageCountHelper go to the superclass, which supplies
     * the queryMapper, log, pageCountHelper and requestsQueue members this class reads.
     */
    @Inject
    public PlaylistQueryController(Context context, QueryMapper queryMapper, ListCacheManager cacheManager,
                                   ApiConfigManager apiConfigManager, AuthenticationManager authenticationManager,
                                   OfflineModeManager onlineModeManager, Log log, LooperUtils looperUtils,
                                   RemoteDescriptionFactory remoteDescriptionFactory,
                                   PlaylistDefinitionManager playlistDefinitionManager,
                                   PlaylistManager playlistManager, PageCountHelper pageCountHelper, TextUtils textUtils)
    {
        super(queryMapper, apiConfigManager, log, pageCountHelper);
        this.looperUtils = looperUtils;
        this.remoteDescriptionFactory = remoteDescriptionFactory;
        this.playlistDefinitionManager = playlistDefinitionManager;
        this.playlistManager = playlistManager;
        offlineModeManager = onlineModeManager;
        this.textUtils = textUtils;
    }

    /**
     * Stamps the item with its zero-based position in the full result set and with the query's
     * sorting, then returns the same item so it can be added in one call. Example: with startItem
     * 21 the first element of the page gets content number 20.
     */
    private static DescriptionItem applyPosition(DescriptionItem item, int pos, ListQueryDto query)
    {
        item.setContentNumber(pos);
        item.setSortInfo(query.getSorting());
        return item;
    }

    @Override
    protected final void initialize()
    {
        // Gives the inherited request queue the log tag used for its entries from this controller.
        requestsQueue.setLogTag("PlaylistQuery");
    }

    @Override
    protected final AbstractQueryController<DescriptionItem>.AbstractQueryTask<Object, Void,
            DescriptionContainer<DescriptionItem>> createTask(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest)
    {
        // Called for each queued ModelRequest; the returned task fetches and delivers that
        // request's page.
        return new PlaylistQueryTask(log, modelRequest);
    }

    /**
     * Queues the query for background loading and returns null; the page reaches the caller only
     * through callback, by way of a PlaylistQueryTask.
     */
    public final DescriptionContainer<DescriptionItem> queryAsync(ListQueryDto query,
                                                                  ListGuiCallback<DescriptionContainer<
                                                                          DescriptionItem>> callback)
    {
        PlaylistDefinitionParameters params = queryMapper.toPlaylistDefinitionParameters(query);
        if (offlineModeManager.isAppInOnlineMode())
        {
            // A value of -1 is replaced by the default of 4 concurrent queries; any other value is
            // passed through unchanged.
            int maxConcurrentQueries = -1 == query.getMaxAllowedConcurrentQueries() ? 4 :
                    query.getMaxAllowedConcurrentQueries();
            // The request carries the callback, the query, the concurrency limit, whether the
            // query may be cancelled and timestamp-based priority; the queue later turns it into a
            // task through createTask.
            requestsQueue.addRequest(
                    new RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto>(callback,
                            query, maxConcurrentQueries, query.getAllowedCancelQuery(),
                            RequestsQueue.RequestPriorityType.TIMESTAMP));
        }
        else
        {
            // Offline, nothing is queued, so this method does not trigger the callback.
            log.verboseFormat("SummaryQueryController", "not online mode, ignore server query");
        }

        // Only for the first page, startItem 1, the mapped parameters get the callback attached.
        if (1 == query.getStartItem())
        {
            DescriptionContainer<DescriptionItem> result = new DescriptionContainer<DescriptionItem>();
            result.setResultList(Collections.synchronizedList(new ArrayList<DescriptionItem>()));
            params.setCallback(callback);
        }
        return null;
    }

    /**
     * Maps playlist definitions to items by the query's type-of-item string; an unmatched type
     * yields an empty list. The list types build one item per definition, while the
     * single-playlist types read the path strings of the first definition only.
     */
    private List<DescriptionItem> convertDefinitions(QueryDto query, List<PlaylistDefinition> definitions)
    {
        List<DescriptionItem> result = new ArrayList<DescriptionItem>();
        if ("PLAYLISTS".equals(query.getTypeOfItem()))
        {
            for (PlaylistDefinition definition : definitions)
            {
                result.add(remoteDescriptionFactory.createPlaylistGroupItem(definition));
            }
        }
        else if ("COLLECTIONS".equals(query.getTypeOfItem()))
        {
            for (PlaylistDefinition definition : definitions)
            {
                // The factory result is cast to the concrete item type, so a factory result of
                // another type ends in a ClassCastException here.
                result.add((VideoCollectionsDescriptionItem) remoteDescriptionFactory.createVideoCollectionItem(
                        definition));
            }
        }
        else if ("PICTURE_ALBUMS".equals(query.getTypeOfItem()))
        {
            for (PlaylistDefinition definition : definitions)
            {
                result.add((PictureAlbumsDescriptionItem) remoteDescriptionFactory.createPictureAlbumItem(definition));
            }
        }
        else if ("GALLERY_ALBUMS".equals(query.getTypeOfItem()))
        {
            for (PlaylistDefinition definition : definitions)
            {
                result.add((GalleryAlbumsDescriptionItem) remoteDescriptionFactory.createGalleryAlbumItem(definition));
            }
        }
        else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem()))
        {
            // Only the first definition is read, so the list must hold at least one; each of its
            // values is one song path.
            List<String> songsPaths = definitions.get(0).getValues();
            for (String songPath : songsPaths)
            {
                Path path = new Path(songPath);
                String prefix = "";
                String albumTitle = "";
                // A path of the form "prefix:/rest" is split at the first ":/": for "abc:/x/y.mp3"
                // prefix becomes "abc" and albumTitle "x/y.mp3". With no ":/", or one at position
                // 0, both stay empty, while the Path is still built from the whole string.
                int index = songPath.indexOf(":/");
                if (index > 0)
                {
                    prefix  = songPath.substring(0, index);
                    albumTitle = songPath.substring(index + 2);
                }
                result.add((SongDescriptionItem) RemoteDescriptionFactory.createSongItemFromPath(path, prefix, albumTitle));
            }
        }
        else if ("MOVIES_WITH_SPECIFIC_COLLECTION".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem()))
        {
            // Same path splitting as the song branch, producing movie items from the first
            // definition's values.
            List<String> videoPaths = definitions.get(0).getValues();
            for (String videoPath : videoPaths)
            {
                Path path = new Path(videoPath);
                String prefix = "";
                String albumTitle = "";
                int index = videoPath.indexOf(":/");
                if (index > 0)
                {
                    prefix  = videoPath.substring(0, index);
                    albumTitle = videoPath.substring(index + 2);
                }
                result.add((MovieDescriptionItem) RemoteDescriptionFactory.createMovieItemFromPath(path, prefix, albumTitle));
            }
        }
        else if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(query.getTypeOfItem()))
        {
            // Same path splitting again, producing picture items from the first definition's
            // values.
            List<String> picturePaths = definitions.get(0).getValues();
            for (String picturePath : picturePaths)
            {
                Path path = new Path(picturePath);
                String prefix = "";
                String albumTitle = "";
                int index = picturePath.indexOf(":/");
                if (index > 0)
                {
                    prefix = picturePath.substring(0, index);
                    albumTitle = picturePath.substring(index + 2);
                }
                result.add((PictureDescriptionItem) RemoteDescriptionFactory.createPictureItemFromPath(path, prefix, albumTitle));
            }
        }
        else if ("GALLERY_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem()))
        {
            List<String> mediaPaths = definitions.get(0).getValues();
            for (String mediaPath : mediaPaths)
            {
                Path path = new Path(mediaPath);
                // The media kind is guessed from the file extension of the path through the
                // platform MIME type table.
                String extension = MimeTypeMap.getFileExtensionFromUrl(path.getPath());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                // An unknown extension gives no MIME type, which counts as a picture, so only a
                // known non-image type produces a movie item.
                boolean isPicture = TextUtils.isEmpty(mimeType) || mimeType.startsWith("image/");
                String prefix = "";
                String albumTitle = "";
                int index = mediaPath.indexOf(":/");
                if (index > 0)
                {
                    prefix  = mediaPath.substring(0, index);
                    albumTitle = mediaPath.substring(index + 2);
                }
                if (isPicture)
                    result.add(RemoteDescriptionFactory.createPictureItemFromPath(path, prefix, albumTitle));
                else
                    result.add(RemoteDescriptionFactory.createMovieItemFromPath(path, prefix, albumTitle));
            }
        }
        return result;
    }

    /**
     * Maps the elements of one playlist page to items, numbering them upward from startItem - 1
     * through applyPosition. The accepted types differ from convertDefinitions: the shared-by-me,
     * shared-with-me and PICTURE_ITEM_FROM_PLAYLIST variants are handled here, and an unmatched
     * type yields an empty list.
     */
    private List<DescriptionItem> convertElements(ListQueryDto query, List<PlaylistElement> elements)
            throws ModelException
    {
        List<DescriptionItem> result = new ArrayList<DescriptionItem>();
        // Positions are zero-based: startItem 1 numbers the first element 0.
        int itemPos = query.getStartItem() - 1;
        if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem()))
        {
            for (PlaylistElement element : elements)
            {
                result.add(applyPosition(remoteDescriptionFactory.createSongItemFromPlaylist(element), itemPos,
                        query));
                ++itemPos;
            }
        }
        else if ("MOVIES_WITH_SPECIFIC_COLLECTION".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem()))
        {
            for (PlaylistElement element : elements)
            {
                result.add(applyPosition(remoteDescriptionFactory.createMovieItemFromPlaylist(element), itemPos,
                        query));
                ++itemPos;
            }
        }
        else if ("PICTURES_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())
                || "PICTURE_ITEM_FROM_PLAYLIST".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(query.getTypeOfItem()))
        {
            for (PlaylistElement element : elements)
            {
                result.add(applyPosition(remoteDescriptionFactory.createPictureItemFromPlaylist(element), itemPos,
                        query));
                ++itemPos;
            }

        }
        else if ("GALLERY_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem()))
        {
            // Gallery albums mix pictures and videos, so the elements are first reordered to put a
            // cover image in front, then each is built according to its own content type.
            result = appendElements(promoteLandscapeCover(elements), result, itemPos, query);
        }
        return result;
    }

    /**
     * Appends one item per element to result, a picture when the content type is empty or starts
     * with "image/" and a movie otherwise, numbering them consecutively from itemPos. The list
     * passed in is the one returned.
     */
    private List<DescriptionItem> appendElements(List<PlaylistElement> elements,
                                                 List<DescriptionItem> result, int itemPos, ListQueryDto query)
            throws ModelException
    {
        for (PlaylistElement element : elements)
        {
            String contentType = element.getContentType();
            DescriptionItem item;
            if (TextUtils.isEmpty(contentType)
                    || contentType.startsWith("image/"))
            {
                item = remoteDescriptionFactory.createPictureItemFromPlaylist(element);
            }
            else
            {
                item = remoteDescriptionFactory.createMovieItemFromPlaylist(element);
            }
            result.add(applyPosition(item, itemPos, query));
            ++itemPos;
        }
        return result;
    }

    /**
     * Moves the first image element whose Width attribute exceeds its Height to the front and
     * marks it as the cover; the others keep their order behind it, and without such an image it
     * falls back to promoteSquareCover. Example: A (video), B (image 800x600), C becomes B
     * (marked), A, C.
     */
    private List<PlaylistElement> promoteLandscapeCover(List<PlaylistElement> cloudElements)
    {
        List<PlaylistElement> resultImages = new ArrayList<PlaylistElement>();
        for (int i = 0; i < cloudElements.size(); ++i)
        {
            String contentType = cloudElements.get(i).getContentType();
            if (TextUtils.isEmpty(contentType)
                    || contentType.startsWith("image/"))
            {
                Map<String, String> attributes = cloudElements.get(i).getAttributes();
                // Images lacking either attribute are skipped; a present but non-numeric value
                // makes Integer.parseInt throw NumberFormatException.
                if (null == attributes.get("Width") || null == attributes.get("Height"))
                    continue;

                if (Integer.parseInt(attributes.get("Width")) > Integer.parseInt(attributes.get("Height")))
                {
                    cloudElements.get(i).setMarked(true);
                    resultImages.add(0, cloudElements.get(i));
                    // The loop breaks right after the removal, so the shifted indices are never
                    // visited.
                    cloudElements.remove(i);
                    break;
                }
            }
        }
        // cloudElements has already lost the promoted element, so appending it behind the cover
        // keeps every element exactly once.
        if (resultImages.isEmpty())
            resultImages = promoteSquareCover(cloudElements);
        else
            resultImages.addAll(cloudElements);
        return resultImages;
    }

    /**
     * Same selection as promoteLandscapeCover but for an image whose Width equals its Height;
     * without one it falls back to promoteAnyImage.
     */
    private List<PlaylistElement> promoteSquareCover(List<PlaylistElement> cloudElements)
    {
        List<PlaylistElement> resultImages = new ArrayList<PlaylistElement>();
        for (int i = 0; i < cloudElements.size(); ++i)
        {
            String contentType = cloudElements.get(i).getContentType();
            if (TextUtils.isEmpty(contentType)
                    || contentType.startsWith("image/"))
            {
                Map<String, String> attributes = cloudElements.get(i).getAttributes();
                if (null == attributes.get("Width") || null == attributes.get("Height"))
                    continue;

                if (Integer.parseInt(attributes.get("Width")) == Integer.parseInt(attributes.get("Height")))
                {
                    cloudElements.get(i).setMarked(true);
                    resultImages.add(0, cloudElements.get(i));
                    cloudElements.remove(i);
                    break;
                }
            }
        }
        if (resultImages.isEmpty())
            resultImages = promoteAnyImage(cloudElements);
        else
            resultImages.addAll(cloudElements);
        return resultImages;
    }

    /**
     * Last fallback: the first element whose content type is empty or an image is marked and moved
     * to the front whatever its size.
     */
    private List<PlaylistElement> promoteAnyImage(List<PlaylistElement> cloudElements)
    {
        List<PlaylistElement> resultImages = new ArrayList<PlaylistElement>();
        for (int i = 0; i < cloudElements.size(); ++i)
        {
            String contentType = cloudElements.get(i).getContentType();
            if (TextUtils.isEmpty(contentType)
                    || contentType.startsWith("image/"))
            {
                cloudElements.get(i).setMarked(true);
                resultImages.add(0, cloudElements.get(i));
                cloudElements.remove(i);
                break;
            }
        }
        // When no element is an image nothing moves and the first element is flagged selected
        // instead, which needs a non-empty list; the input list itself is returned then.
        if (resultImages.isEmpty())
            cloudElements.get(0).setSelected(true);
        else
        {
            resultImages.addAll(cloudElements);
            // Otherwise the reordered list replaces the input reference so that it is the one
            // returned.
            cloudElements = resultImages;
        }
        return cloudElements;
    }

    /**
     * Fetches one page for the query and wraps the converted items with a total count.
     * Element-level types go to playlistManager.getPlaylist with a page number, and all other
     * types go to playlistDefinitionManager.
     */
    private DescriptionContainer<DescriptionItem> fetchPlaylistDescriptions(PlaylistDefinitionParameters params,
                                                                            ListQueryDto query)
            throws ModelException
    {
        DescriptionContainer<DescriptionItem> result = new DescriptionContainer<DescriptionItem>();
        List<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();
        if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(query.getTypeOfItem())
                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(query.getTypeOfItem())
                || "PICTURES_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())
                || "GALLERY_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())
                || "PICTURE_ITEM_FROM_PLAYLIST".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem())
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(query.getTypeOfItem())
                || "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(query.getTypeOfItem()))
        {
            int page = query.getStartItem();
            int size = pageCountHelper.pageCountFor(query);
            // Turns the one-based startItem into a one-based page number by ceiling division: with
            // size 20, startItem 1 gives page 1, 21 gives 2 and 40 gives 2. A size of 0 falls back
            // to page 1, so the division never runs with a zero divisor.
            int start = 0 == size ? 1 : (page % size == 0 ? page / size : page / size + 1);

            params.setStart(start);
            params.setType(query.getTypeOfItem());
            // Only these three types send the query's sorting to the server.
            if ("MOVIES_WITH_SPECIFIC_COLLECTION".equals(query.getTypeOfItem())
                    || "PICTURES_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())
                    || "GALLERY_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem()))
            {
                params.setSort(query.getSorting());
            }

            PlaylistNode playlist = playlistManager.getPlaylist(params, false);
            if (null != playlist)
            {
                // A positive server total is reported as the count even though only this page's
                // elements are converted; a zero total converts nothing and reports 0, as does a
                // null playlist.
                if (playlist.getTotal() > 0)
                {
                    descriptionItems.addAll(convertElements(query, playlist.getElements()));
                    result.setTotalCount(playlist.getTotal());
                }
                else
                    result.setTotalCount(descriptionItems.size());
            }
            else
                result.setTotalCount(0);
        }
        else
        {
            PlaylistDefinitions playlistDefinitions = playlistDefinitionManager.fetchPlaylistDefinitions(params);
            // With null definitions no total is set and the list stays empty; otherwise a
            // non-positive server total falls back to the number of converted items.
            if (null != playlistDefinitions)
            {
                descriptionItems.addAll(convertDefinitions(query, playlistDefinitions.getDefinitions()));
                if (playlistDefinitions.getTotal() > 0)
                    result.setTotalCount(playlistDefinitions.getTotal());
                else
                    result.setTotalCount(descriptionItems.size());
            }
        }
        result.setResultList(descriptionItems);
        // The size is read defensively, so the log line shows 0 when no result list is set.
        log.verboseFormat("SummaryQueryController",
                "[getPlaylistDescriptionsItems] start = %d, totalcount = %d, size = %d",
                params.getStart(), result.getTotalCount(),
                (result.getResultList() != null ? result.getResultList().size() : 0));
        return result;
    }

    /**
     * Synchronously collects every page of the query by calling fetchPlaylistDescriptions
     * repeatedly and joining the trimmed pages. It overwrites page size, start item and end item
     * on selectedQueryDto each pass, so the caller's object keeps the last page's window
     * afterwards; a null query returns an empty list.
     */
    public final List<DescriptionItem> fetchAllPages(ListQueryDto selectedQueryDto) throws ModelException
    {
        List<DescriptionItem> resultList = new ArrayList<DescriptionItem>();

        if(null != selectedQueryDto)
        {
            DescriptionContainer<DescriptionItem> resultPage = null;
            int pageNumber = 1;

            // Fetch all pages of results.
            do
            {
                boolean stopPaging = false;

                try
                {
                    selectedQueryDto.setPageSize(20);
                    // Page n asks for items (n-1)*20+1 through n*20+1: page 1 covers 1 to 21, page
                    // 2 covers 21 to 41.
                    selectedQueryDto.setStartItem((pageNumber - 1) * 20 + 1);
                    selectedQueryDto.setEndItem(pageNumber * 20 + 1);
                    resultPage = new DescriptionContainer<DescriptionItem>();
                    List<DescriptionItem> descriptionItemList =
                            Collections.synchronizedList(new ArrayList<DescriptionItem>());

                    PlaylistDefinitionParameters params =
                        queryMapper.toPlaylistDefinitionParameters(selectedQueryDto);

                    DescriptionContainer<DescriptionItem> playlistDescriptions =
                        fetchPlaylistDescriptions(params, selectedQueryDto);

                    playlistDescriptions.setStartItem(selectedQueryDto.getStartItem());
                    playlistDescriptions.setEndItem(selectedQueryDto.getEndItem());

                    descriptionItemList.addAll(playlistDescriptions.getResultList());
                    resultPage.setTotalCount(playlistDescriptions.getTotalCount());

                    // The offset from the superclass's calculatePageStart maps the query window
                    // onto indices of the fetched list; the end is then clamped to the list size
                    // and the start kept at or below the end before subList is taken.
                    int startItemOff = calculatePageStart(selectedQueryDto.getStartItem(), selectedQueryDto);

                    int startItem = selectedQueryDto.getStartItem() - startItemOff - 1;
                    int endItem = selectedQueryDto.getEndItem() - startItemOff;
                    if (endItem >= descriptionItemList.size())
                    {
                        endItem = descriptionItemList.size();
                    }
                    if (startItem > endItem)
                    {
                        startItem = endItem;
                    }
                    List<DescriptionItem> itemList = descriptionItemList.subList(startItem, endItem);

                    resultPage.setResultList(itemList);
                    resultPage.setStartItem(selectedQueryDto.getStartItem());
                    resultPage.setEndItem(selectedQueryDto.getEndItem());
                    // Each page of this synchronous walk is flagged as both first and final
                    // container.
                    resultPage.setFinalContainer(true);
                    resultPage.setFirstContainer(true);

                    // An empty page reports a total count of zero.
                    if (endItem <= startItem)
                    {
                        resultPage.setTotalCount(0);
                    }
                }
                catch (ModelException exc)
                {
                    exc.printStackTrace();
                    // A 400 on any page after the first is taken as the end of the result set;
                    // otherwise the exception is rethrown.
                    stopPaging = (1 < pageNumber && "400".equals(exc.getCode()));
                    if (stopPaging)
                    {
                        log.verboseFormat("SummaryQueryController", "Received 400 while paging through results. " +
                                "This is interpreted as the end of the result set.");
                    }
                    else
                    {
                        throw exc;
                    }
                    resultPage = null;
                }

                // A null page, left by a 400 on a later page, or an empty page ends the loop.
                if (null == resultPage || resultPage.getResultList().isEmpty())
                {
                    break;
                }

                resultList.addAll(resultPage.getResultList());

                // A page of fewer than 20 items is taken as the last; otherwise the next page
                // number is requested.
                if (20 > resultPage.getResultList().size())
                {
                    break;
                }

                ++pageNumber;

            } while (true);
        }
        return resultList;
    }

    /**
     * Background task created for each queued request; it runs the controller's fetch and
     * conversion code and reports to the request's callback.
     */
    protected class PlaylistQueryTask
            extends AbstractQueryController<DescriptionItem>.AbstractQueryTask<Object, Void,
                    DescriptionContainer<DescriptionItem>>
    {
        /**
         * Taken from the model request with an unchecked cast.
         */
        ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;
        /**
         * Set by buildResult when the fetch fails and read by onPostExecute to report the failure.
         */
        ModelException error;
        /**
         * Untrimmed container from fetchPlaylistDescriptions for the latest run.
         */
        DescriptionContainer<DescriptionItem> result;

        public PlaylistQueryTask(Log log,
                                 RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest)
        {
            super(log, PlaylistQueryController.this.looperUtils);
            this.mModelRequest = modelRequest;
            callback = (ListGuiCallback<DescriptionContainer<DescriptionItem>>) modelRequest.getCallback();
        }

        @Override
        final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> getModelRequest()
        {
            return mModelRequest;
        }

        @Override
        protected DescriptionContainer<DescriptionItem> doInBackground(Object... params)
        {
            // params[0] must be the ListQueryDto of the request.
            return buildResult(params);
        }

        /**
         * Fetches the page for the query in params[0] and cuts the fetched items to the query's
         * start and end window. Returns null when fetchPlaylistDescriptions throws, leaving the
         * exception in error for onPostExecute.
         */
        private DescriptionContainer<DescriptionItem> buildResult(Object... params)
        {
            DescriptionContainer<DescriptionItem> resultContainer = new DescriptionContainer<DescriptionItem>();
            List<DescriptionItem> descriptionItemList = Collections.synchronizedList(new ArrayList<DescriptionItem>());
            ListQueryDto query = (ListQueryDto) params[0];
            PlaylistDefinitionParameters playlistParameters =
                    queryMapper.toPlaylistDefinitionParameters(query);
            try
            {
                result = fetchPlaylistDescriptions(playlistParameters, query);
            }
            catch (ModelException e)
            {
                mLog.warnWithThrowable("SummaryQueryController", "ModelException: %s",
                        e);
                this.error = e;
                return null;
            }

            result.setStartItem(query.getStartItem());
            result.setEndItem(query.getEndItem());
            descriptionItemList.addAll(result.getResultList());
            resultContainer.setTotalCount(result.getTotalCount());

            // Same windowing as fetchAllPages, plus a negative start clamped to 0. Example:
            // startItem 21, endItem 41 and an offset of 20 give subList(0, 21), reduced to the
            // list size when fewer items came back.
            int startItemOff = calculatePageStart(query.getStartItem(), query);
            int startItem = query.getStartItem() - startItemOff - 1;
            int endItem = query.getEndItem() - startItemOff;
            if (endItem >= descriptionItemList.size())
            {
                endItem = descriptionItemList.size();
            }
            if (startItem < 0)
            {
                startItem = 0;
            }
            if (startItem > endItem)
            {
                startItem = endItem;
            }
            List<DescriptionItem> itemList = descriptionItemList.subList(startItem, endItem);

            resultContainer.setResultList(itemList);
            resultContainer.setStartItem(query.getStartItem());
            resultContainer.setEndItem(query.getEndItem());
            resultContainer.setFinalContainer(true);
            // Unlike fetchAllPages, the container is flagged final but not first.
            resultContainer.setFirstContainer(false);
            if (endItem <= startItem)
            {
                resultContainer.setTotalCount(0);
            }
            // The query's hash code becomes the container uid, so two queries with equal hash
            // codes yield the same uid.
            int uid = query.hashCode();

            resultContainer.setUid(uid);
            return resultContainer;
        }

        /**
         * A null result means the fetch failed: the stored error goes to onError unless the
         * callback was cancelled, in which case the result is dropped with only a log line.
         */
        @Override
        protected void onPostExecute(DescriptionContainer<DescriptionItem> result)
        {
            DescriptionContainer container = result;
            try
            {
                if (container == null)
                {
                    if (!callback.isCancelled())
                    {
                        callback.onError(error);
                    }
                    else
                    {
                        mLog.verboseFormat("SummaryQueryController",
                                "Drop the callback silently.");
                    }
                }
                else
                {
                    callback.onResult(container);
                }
            }
            finally
            {
                // finishRequest runs in the finally block, so the request is completed even when a
                // callback method throws.
                finishRequest();
            }
        }
    }

}
