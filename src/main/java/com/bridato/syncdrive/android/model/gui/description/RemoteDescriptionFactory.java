/*
 * Turns remote file nodes, playlist elements, summary results, playlist definitions and shared
 * resources into the GUI's DescriptionItem subtypes: songs, pictures, movies, documents, folders,
 * groups and detail views. Each public create method picks the subtype and then calls shared fill
 * helpers in a fixed order. First fillFileNodeFields or fillPlaylistElementFields set ids, URIs
 * and links; then the metadata and title helpers run; then link selection picks the transcoded,
 * thumbnail, preview and album-art links. Thumbnail, preview and album-art sizes are copied from
 * ApiConfigManager into fields at construction, reloaded by onConfigChanged, and read by the link
 * choosers. Group items are offered to GroupDescriptionItemManager, and playlist elements trigger
 * a RemoteFileManager lookup for their favorite flag.
 */
package com.bridato.syncdrive.android.model.gui.description;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.SummaryResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DownloadUrlBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.IdUrlBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SharePlaylistDownloadUrlBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.UriBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DocumentDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.FolderDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.MovieDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.NotSupportedDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.PictureDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.SongDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.FilenameUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultCache;
import com.minonia.android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * A singleton that also listens to ApiConfigManager. Its size fields are mutable and are replaced
 * when onConfigChanged reloads them, so items built before and after a config change can carry
 * different thumbnail and preview sizes.
 */
@Singleton
public class RemoteDescriptionFactory implements ApiConfigManager.ApiConfigManagerChangeListener {

    /**
     * Placeholder title for a song whose node has no title; the song's author then becomes the
     * file name.
     */
    private static final String NO_DATA = "-";

    /**
     * Content type stored by fillNodeMetadata when the node has no Mime-Type, so after that call
     * getContentType().getType() is not null.
     */
    private static final String DEFAULT_MIME_TYPE = "Mime-Type";

    private static final String TAG = "RemoteDescriptionFactory";

    private final ApiConfigManager apiConfigManager;
    private final Log log;
    private final Converter converter;

    /**
     * Thumbnail height for ThumbnailLinkBuilder and getThumbnailLink; loaded from
     * getCarrierSubIndex(), while thumbnailWidth comes from getCarrierIndex().
     */
    private int thumbnailHeight;

    private int thumbnailWidth;

    /**
     * Preview bounds used by getPreviewLink: a picture below both bounds uses its content link,
     * and otherwise they are the target size for preview fitting.
     */
    private int previewWidth;

    private int previewHeight;

    private final LocalDescriptionHelper localDescriptionHelper;

    private final TypeRecognized typeRecognized;

    private final AuthenticationManager authenticationManager;

    /**
     * Square target passed as both width and height when choosing album art for songs and song
     * groups.
     */
    private int albumArtSize;

    /**
     * Kept as a string because hasValidMovieLink compares it with Link.getWidth() by exact string
     * equality.
     */
    private String videoWidth;

    /**
     * Bit mask of applied config changes: 1 marks a NATIVE change, 2 a CARRIER_AND_CLIENT or
     * CLIENT change. Once both bits are set, onConfigChanged ignores every further change.
     */
    private int configUpdatedType;
    /**
     * Receives group items through registerGroupItem, which only updates keys this manager already
     * holds.
     */
    private final GroupDescriptionItemManager groupItemManager;

    /**
     * Used only by fillPlaylistElementFields, to look up the favorite flag of the node behind a
     * playlist element.
     */
    private final RemoteFileManager remoteFileManager;

    /**
     * Supplies permissions for playlist-backed groups and story identifiers for playlist movies.
     */
    private final VaultCache vaultCache;

    /**
     * Registers itself as a config listener and then loads the size parameters, so the size fields
     * hold config values by the time the constructor returns.
     */
    @Inject
    public RemoteDescriptionFactory(GroupDescriptionItemManager groupItemManager,
                                        ApiConfigManager apiConfigManager, Log log, Converter converter,
                                        LocalDescriptionHelper localDescriptionHelper, AuthenticationManager authenticationManager,
                                        TypeRecognized typeRecognized, VaultCache vaultCache,
                                        @Named("sync") RemoteFileManager remoteFileManager) {
        super();
        this.groupItemManager = groupItemManager;
        this.apiConfigManager = apiConfigManager;
        this.apiConfigManager.addChangeListener(this);
        this.log = log;
        this.converter = converter;
        this.localDescriptionHelper = localDescriptionHelper;
        this.authenticationManager = authenticationManager;
        this.typeRecognized = typeRecognized;
        this.vaultCache = vaultCache;
        this.remoteFileManager = remoteFileManager;
        loadConfigParams();
    }

    /**
     * Copies sizes from ApiConfigManager into fields; called by the constructor and by
     * onConfigChanged. Later reads use these copies, except createShareThumbnailBuilder, which
     * asks ApiConfigManager for the album-art size directly.
     */
    private void loadConfigParams(){
        videoWidth = apiConfigManager.getVideoWidth();
        albumArtSize = apiConfigManager.getAlbumArtSize();
        thumbnailWidth = apiConfigManager.getCarrierIndex();
        thumbnailHeight = apiConfigManager.getCarrierSubIndex();
        previewWidth = apiConfigManager.getPreviewWidth();
        previewHeight = apiConfigManager.getPreviewHeight();
    }

    /**
     * @param descriptionItem
     *            The {@link DescriptionItem} to fill
     * @param fileNode
     *            The origin of data filtered with tags.
     */
    private void fillFileNodeFields(final DescriptionItem descriptionItem,
                                    final FileNode fileNode, boolean isImageItem) {

        // Returns without changes for a null item or node.
        if(descriptionItem == null || fileNode == null) {
            return;
        }

        // For a node that is not deleted, the id path is getRevision() itself. For a deleted node
        // an IdUrlBuilder is built from the server config, the user id, and the repository, folder
        // and file name.
        if(negate(fileNode.isDeleted())) {
            descriptionItem.setIdPathFile(fileNode.getRevision());
        } else {
            String repositoryName = fileNode.getRepository();
            String folderName = fileNode.getPath().getPath();
            String fileName = fileNode.getFileName();
            IdUrlBuilder idUrlBuilder = new IdUrlBuilder(
                    apiConfigManager.getServerHost(),
                    apiConfigManager.getUserPathPrefix(),
                    apiConfigManager.getRepositoryBasePath(),
                    apiConfigManager.getFilePathSuffix(),
                    authenticationManager.getDvUserId(),
                    repositoryName,
                    folderName,
                    fileName);
            descriptionItem.setIdUrlBuilder(idUrlBuilder );
        }

        // The URI follows the same split: a node that is not deleted uses getLastEditor(). A
        // deleted node gets a UriBuilder typed FOLDER for FolderNode instances and FILE otherwise.
        if(negate(fileNode.isDeleted())){
            descriptionItem.setUri(fileNode.getLastEditor());
        } else {
            UriBuilder urlBuilder = new UriBuilder(
                    authenticationManager.getDvUserId(),
                    fileNode.getRepository(),
                    fileNode.getPath().getPath(),
                    fileNode.getFileName(),
                    fileNode instanceof FolderNode? UriBuilder.UriType.FOLDER : UriBuilder.UriType.FILE);
        descriptionItem.setUriBuilder(urlBuilder);
        }

        // The content type starts with a null type and the node's size. fillNodeMetadata sets the
        // type later, so an item that skips that call keeps a null type.
        descriptionItem.setContentType(new ContentType(null, fileNode.getSize()));
        descriptionItem.setExtension(fileNode.getExtension());
        descriptionItem.setContentToken(fileNode.getContentToken());
        descriptionItem.setFileName(fileNode.getFileName());
        descriptionItem.setSize(fileNode.getSize());
        descriptionItem.setChecksum(fileNode.getChecksum());
        descriptionItem.setContentAccessible(fileNode.isVisible());
        // Prefers the modified date and falls back to the created date.
        descriptionItem.setCreationDate(fileNode.getModifiedDate() == null ? fileNode.getCreatedDate() : fileNode.getModifiedDate());
        descriptionItem.setServer(fileNode.getParentUrl());
        descriptionItem.setShareMediaServer(fileNode.getRootPath());
        // Runs only when the node has a title: the title becomes the story identifier and the
        // checksum is stored as the title. fillNodeMetadata, when it runs afterwards, replaces
        // that title with the node's own title.
        if (fileNode.getTitle() != null) {
            descriptionItem.setStoryIdentifier(fileNode.getTitle());
            descriptionItem.setTitle(fileNode.getChecksum());
        }

        descriptionItem.setCaptureDate(fileNode.getModifiedDate());
        descriptionItem.setUploadDate(fileNode.getCreatedDate());

        // A null path leaves the parent folder path unset here.
        if (fileNode.getPath() != null) {
            descriptionItem.setParentFolderPath(fileNode.getPath().getPath());
        }

        // Link handling for nodes that are not deleted. The first link's path becomes the repo
        // name. A content.alternate link whose path contains alternateUid becomes the transcoded
        // path, and a content link becomes the download URL; when several links match, the last
        // one wins.
        if (negate(fileNode.isDeleted())) {
            if (fileNode.getLinks() != null && !fileNode.getLinks().isEmpty()) {
                descriptionItem.setRepoName(fileNode.getLinks().get(0).getPath());
            }
            for(Link link : fileNode.getLinks()) {
                if ( link.getRel().equalsIgnoreCase("content.alternate")
                        && (link.getPath() != null ) && link.getPath().contains("alternateUid") ) {
                    descriptionItem.setTranscodedPath(link.getPath());
                }
                else if ( link.getRel().equalsIgnoreCase("content") ) {
                    descriptionItem.setDownloadUrl(link.getPath());
                    // isImageItem tells whether the caller already has the picture's dimensions;
                    // when it is false, the content link's width and height are tried instead.
                    if(!isImageItem && descriptionItem instanceof PictureDescriptionItem) {
                        PictureDescriptionItem pic = (PictureDescriptionItem)descriptionItem;
                        if(!setPictureDimensionsFromStrings(pic, link.getWidth(), link.getHeight())) {
                            log.error(TAG, "can't set pictureDescriptionItem dimension");
                        }
                    }
                }
            }
        }
        else {
            // Deleted nodes take the repository name from the node and get a DownloadUrlBuilder
            // instead of link-derived URLs.
            descriptionItem.setRepoName(fileNode.getRepository());
            DownloadUrlBuilder downloadUrlBuilder = new DownloadUrlBuilder(
                    authenticationManager.getDvUserId(),
                    fileNode.getRepository(),
                    fileNode.getPath().getPath(),
                    fileNode.getFileName());
            descriptionItem.setDownloadUrlBuilder(downloadUrlBuilder);
        }
    }

    /**
     * Playlist counterpart of fillFileNodeFields. Without a location, ids come from the element's
     * tag or ticket; with one, builders are made from label as repository, remark as folder and
     * title as file name. It ends with a favorite lookup through RemoteFileManager, one query per
     * element.
     */
    private void fillPlaylistElementFields(final DescriptionItem descriptionItem,
                                           final PlaylistElement playlistElement, boolean isImageItem) throws ModelException {
        // Without a location the id is the tag, or "uri=" plus the ticket when the tag is null or
        // empty: ticket abc with no tag gives uri=abc.
        if (negate(playlistElement.hasLocation())) {
           descriptionItem.setIdPathFile(TextUtils.isEmpty(playlistElement.getTag()) ? ("uri=" + playlistElement.getTicket()) : playlistElement.getTag());
        } else {
           String repositoryName = playlistElement.getLabel();
           String folderName = playlistElement.getRemark();
           String fileName = playlistElement.getTitle();
           IdUrlBuilder idUrlBuilder = new IdUrlBuilder(
                    apiConfigManager.getServerHost(),
                    apiConfigManager.getUserPathPrefix(),
                    apiConfigManager.getRepositoryBasePath(),
                    apiConfigManager.getFilePathSuffix(),
                    authenticationManager.getDvUserId(),
                    repositoryName,
                    folderName,
                    fileName);
            descriptionItem.setIdUrlBuilder(idUrlBuilder);
        }

		// The URI uses the same split: the ticket itself, or a PLAYLIST_ITEM UriBuilder built from
		// revision and title.
		if (negate(playlistElement.hasLocation())) {
			descriptionItem.setUri(playlistElement.getTicket());
		} else {
			UriBuilder uriBuilder = new UriBuilder(playlistElement.getRevision(), playlistElement.getTitle(),
					UriBuilder.UriType.PLAYLIST_ITEM);
			descriptionItem.setUriBuilder(uriBuilder);
		}


        descriptionItem.setContentType(new ContentType(playlistElement.getSummary(), playlistElement.getLength()));
        descriptionItem.setExtension(playlistElement.getContentType());
        descriptionItem.setSize(playlistElement.getLength());
        descriptionItem.setContentToken(playlistElement.getChecksum());
        descriptionItem.setRepoName(playlistElement.getLabel());
        descriptionItem.setFileName(playlistElement.getTitle());
        descriptionItem.setCiComplete(playlistElement.getOwner());
        descriptionItem.setGroupUID(playlistElement.getRevision());
        descriptionItem.setParentFolderPath(playlistElement.getRemark());
        descriptionItem.setShareUid(playlistElement.getLocation());
        descriptionItem.setShareMediaServer(playlistElement.getAlias());
        descriptionItem.setServer(playlistElement.getPreview());
        descriptionItem.setDvServer(playlistElement.getToken());
        descriptionItem.setChecksum(playlistElement.getHash());
        // negate(false) is true, so this link branch runs. A content link replaces the id path set
        // above and also becomes the download URL; a link with any other rel becomes the
        // transcoded path, the last one winning.
        if(negate(false)) {
            for(Link link : playlistElement.getLinks()) {
                if ( link.getRel().equalsIgnoreCase("content") ) {
                    descriptionItem.setIdPathFile(link.getPath());
                    descriptionItem.setDownloadUrl(link.getPath());
                    if(!isImageItem && descriptionItem instanceof PictureDescriptionItem) {
                        PictureDescriptionItem pic = (PictureDescriptionItem)descriptionItem;
                        if(!setPictureDimensionsFromStrings(pic, link.getWidth(), link.getHeight())) {
                            log.error(TAG, "can't set pictureDescriptionItem dimension");
                        }
                    }
                } else {
                    descriptionItem.setTranscodedPath(link.getPath());
                }
            }
        } else {
            descriptionItem.setRepoName(playlistElement.getLabel());
            if (playlistElement.hasLocation()) {
                SharePlaylistDownloadUrlBuilder shareDownloadUrlBuilder = new SharePlaylistDownloadUrlBuilder(
                    playlistElement.getPreview(),
                    Converter.encodeRfc3986(playlistElement.getTicket()).replaceAll("/", "%2F"));
                descriptionItem.setDownloadUrlBuilder(shareDownloadUrlBuilder);
            } else {
                DownloadUrlBuilder downloadUrlBuilder = new DownloadUrlBuilder(
                        authenticationManager.getDvUserId(),
                        playlistElement.getLabel(),
                        playlistElement.getRemark(),
                        playlistElement.getTitle());
                descriptionItem.setDownloadUrlBuilder(downloadUrlBuilder);
            }
        }
        // Looks up the element's own node to copy its favorite flag. The path is the remark and
        // the title joined by one slash: remark /Music with title a.mp3 gives /Music/a.mp3, and so
        // does remark /Music/. A null remark skips the query, and a null result leaves the flag
        // unset.
        ItemRepositoryQuery items = new ItemRepositoryQuery();
        items.setRepository(playlistElement.getLabel());
        FileDetailQueryParameters detailQueryParameters = new FileDetailQueryParameters();
        String fileNode = playlistElement.getRemark();
        if (playlistElement.getRemark() != null) {
            if (!playlistElement.getRemark().endsWith("/")) {
                fileNode += "/";
            }

            fileNode += playlistElement.getTitle();
            detailQueryParameters.getListOfBranches().add(new Path(fileNode));
            FileNode item = remoteFileManager.queryFileNode(items,detailQueryParameters);
            if (item != null) {
            	descriptionItem.setFavorite(item.isFavorite());
            }
        }

    }

    /**
     * Wraps a base DescriptionItem filled by fillFileNodeFields; the detail create methods then
     * read and change it through getItem().
     */
    private void fillDetailFromNode(final DetailDescriptionItem item, final FileNode fileNode, boolean isImageItem) {
        DescriptionItem descriptionItem = new DescriptionItem();
        fillFileNodeFields(descriptionItem, fileNode, true);
        item.setItem(descriptionItem);
    }

    /**
     * Must run after fillFileNodeFields, which creates the ContentType whose type is set here.
     * Author and title come from the node's Artist and Title, the type from its Mime-Type with DEFAULT_MIME_TYPE when null,
     * and the EXIF orientation from getVersion(). The creation date is reset to the created date.
     * fileNode must be non-null.
     */
    private void fillNodeMetadata(final DescriptionItem item, FileNode fileNode) {
        item.setAuthor(fileNode.getArtist());
        item.setTitle(fileNode.getTitle());
        String owner = fileNode.getMimeType();
        if(owner == null) {
            owner = DEFAULT_MIME_TYPE;
        }
        item.setContentPermission(createContentPermission(fileNode));
        item.getContentType().setType(owner);
        item.setCreationDate(fileNode.getCreatedDate());
        item.setFavorite(fileNode.isFavorite());
        item.setExifOrientation(fileNode.getVersion());
    }

    /**
     * Playlist counterpart of fillNodeMetadata. The author comes from getCreated(), the title from
     * getModified(), and the permission from description and mode; the content type and creation
     * date stay as fillPlaylistElementFields set them.
     */
    private static void fillPlaylistMetadata(final DescriptionItem item, PlaylistElement playlistElement) {
        item.setAuthor(playlistElement.getCreated());
        item.setTitle(playlistElement.getModified());
        ContentPermission contentPermission = new ContentPermission();
        contentPermission.setPermission(playlistElement.getDescription());
        contentPermission.setDetail(playlistElement.getMode());
        item.setContentPermission(contentPermission);
    }

    /**
     * A null node yields an empty ContentPermission rather than null.
     */
    private static ContentPermission createContentPermission(FileNode fileNode) {
        ContentPermission contentPermission = new ContentPermission();
        if (fileNode != null) {
            contentPermission.setPermission(fileNode.getDescription());
            contentPermission.setDetail(fileNode.getLabel());
        }
        return contentPermission;
    }

    private static ContentPermission createContentPermission(String permission, String detail) {
        ContentPermission contentPermission = new ContentPermission();
        contentPermission.setPermission(permission);
        contentPermission.setDetail(detail);
        return contentPermission;
    }

    /**
     * Builds a song with isImageItem true, which keeps the node's title instead of replacing it
     * with the file name.
     */
    public final SongDescriptionItem createSongItem(final FileNode fileNode) {
        return buildSongItem(fileNode, true);
    }

    /**
     * Builds a timeline group from a summary: its name and count, a permission from token and
     * cursor, a creation date parsed from the name, and a thumbnail taken from either the
     * summary's link or its marker.
     */
    public final DescriptionItem createTimeLineItem(SummaryResult summaryResult,
            TimeLineDescriptionItem.TimelineType timelineType) {
        final TimeLineDescriptionItem timeLineItem = new TimeLineDescriptionItem();
        timeLineItem.setCollectionName(summaryResult.getName());
        timeLineItem.setNumberOfElements(summaryResult.getCount());

        timeLineItem.setContentPermission(createContentPermission(summaryResult.getToken(), summaryResult.getCursor()));

        if (timelineType != null) {
            timeLineItem.setType(timelineType);
        }	
        // A name that does not parse leaves the creation date unset, and the exception is dropped.
        try {
             timeLineItem.setCreationDate(converter.parseDate(summaryResult.getName()));
        } catch(ParseException pe) {}
        // The summary's link is used only where no sample token (the cache's marker) came with it.
        if (null == summaryResult.getMarker()) {
	        final Link linkDto = summaryResult.getLink();
	        // With neither a marker nor a link, the item is returned before registerGroupItem, so
	        // the group manager does not see it.
	        if (linkDto == null) {
	            return timeLineItem;
	        }
            String path = linkDto.getPath();
            // Takes everything after alternateUid=, a 13-character prefix: a path ending in
            // alternateUid=42 gives 42 and the token T42. If that text is absent, indexOf returns
            // -1 and the substring starts at index 12.
            String alternateUid = path.substring(path.indexOf("alternateUid=") + 13);
	        timeLineItem.setContentToken("T" + alternateUid);
	        timeLineItem.setThumbnailProperties(linkDto);
        } else {
        	// With a marker, the item counts as having a link and gets a PHOTO thumbnail builder
        	// from the marker at thumbnail size.
        	timeLineItem.setLinkFound(true);
        	timeLineItem.setContentToken("T" + summaryResult.getMarker());
            timeLineItem.setThumbnailLinkBuilder(new ThumbnailLinkBuilder(
                    summaryResult.getMarker(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.PHOTO));
        }
        registerGroupItem(timeLineItem);

        return timeLineItem;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link SongDescriptionItem}.
     */
    private SongDescriptionItem buildSongItem(FileNode fileNode, boolean isImageItem) {
        SongDescriptionItem songDescriptionItem = new SongDescriptionItem();


        // Must come before fillNodeMetadata, which sets the type on the ContentType created here.
        fillFileNodeFields(songDescriptionItem, fileNode, true);
        fillNodeMetadata(songDescriptionItem, fileNode);
        // With no title, the title becomes NO_DATA and the author the file name, so a node a.mp3
        // without a Title shows "-" with author a.mp3.
        if (songDescriptionItem.getTitle() == null || songDescriptionItem.getTitle().isEmpty()) {
            songDescriptionItem.setTitle(NO_DATA);
            songDescriptionItem.setAuthor(fileNode.getFileName());
        }
        songDescriptionItem.setLenghtTime(fileNode.getDuration());
        songDescriptionItem.setCollectionName(fileNode.getAlbum());
        songDescriptionItem.setTrack(fileNode.getTrack());
        // When isImageItem is false, the file name replaces any title, including NO_DATA.
        if (!isImageItem) {
            songDescriptionItem.setTitle(fileNode.getFileName());
        }
        if (negate(false)) {
            // The transcoded path is the first audio/mpeg link. Album art is the closest fit to
            // albumArtSize by albumArtSize among content.alternate image links with a path, and of
            // those getBestFittedLinkPath can choose only image/jpeg ones.
            List<Link> links = fileNode.getLinks();
            for(Link link : links) {
                if ( link.getContentType() != null && link.getContentType().equalsIgnoreCase("audio/mpeg")) {
                    songDescriptionItem.setTranscodedPath(link.getPath());
                    break;
                }
            }

            List<Link> albumLinks = new ArrayList<Link>();
            for (Link link : links) {
                if (link.getRel().equalsIgnoreCase("content.alternate") && (link.getPath() != null) && TypeRecognized.isImageMimeType(link.getContentType())) {
                    albumLinks.add(link);
                }
            }


            songDescriptionItem.setAlbumArtPath(getBestFittedLinkPath(albumLinks, albumArtSize, albumArtSize));
            // linkFound means an audio/mpeg link with a non-empty path exists. The preview is the
            // first such link, because getPreviewLink's audio branch does no size fitting.
            songDescriptionItem.setLinkFound(hasValidSongLink(fileNode.getLinks()));
            songDescriptionItem.setThumbnailProperties(getThumbnailLink(fileNode.getLinks(),false));
            songDescriptionItem.setPreviewProperties(getPreviewLink(fileNode.getLinks(),"audio/mpeg",-1,-1));


        } else {
            songDescriptionItem.setLinkFound(true);
            ThumbnailLinkBuilder thumbnailLinkBuilder = fileNode.isDeleted()
                    ? new ShareThumbnailLinkBuilder(
                    fileNode.getRootPath(), fileNode.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.AUDIO)
                    : new ThumbnailLinkBuilder(
                    fileNode.getContentToken(), thumbnailWidth, thumbnailHeight, ThumbnailLinkBuilder.MediaType.AUDIO);
            songDescriptionItem.setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }

        return songDescriptionItem;
    }

    /**
     * Returns the path of the best image/jpeg fit, or null when no link qualifies.
     */
    private String getBestFittedLinkPath( List<Link> links,int width, int height) {
        Link link = getBestFittedLink(links,width, height,"image/jpeg");
        return ( null == link ) ? null : link.getPath();
    }


    /**
     * Picks the link of the given content type closest to the requested size. Links with neither
     * side positive are skipped, and a missing side copies the other. An exact match returns at
     * once. fich records whether the current best is narrower than requested: while it is false a
     * narrower candidate is refused by isBetterFit, and while it is true every candidate is
     * compared.
     */
    private Link getBestFittedLink( List<Link> links, int reqWidth, int reqHeight, String contentType ) {
        int w2, h2;
        int wc = Integer.MAX_VALUE;
        int hc = Integer.MAX_VALUE;
        Link minLink = null;
        boolean fich = false;
        float wc_f = Float.MAX_VALUE;

        for (int i = 0 ; i < links.size() ; ++i) {
            Link link = links.get(i);
            w2 = link.getIntWidth();
            h2 = link.getIntHeight();

            // contentType must be non-null because equalsIgnoreCase is called on it; a link with a
            // null type simply does not match.
            if ((w2 > 0 || h2 > 0) && contentType.equalsIgnoreCase(link.getContentType())) {
                if (w2 <= 0) {
                    w2 = h2;
                } else if (h2 <= 0) {
                    h2 = w2;
                }

                // Absolute distance per axis. The gate below needs both distances to shrink,
                // unless the best so far is narrower than requested.
                int w = reqWidth > w2 ? (reqWidth - w2) : (w2 - reqWidth);
                int h = reqHeight > h2 ? (reqHeight - h2) : (h2 - reqHeight);

                if (w == 0 && h == 0) {
                    minLink = link;
                    break;
                }

                // Example for a 100 by 100 request: a 200x200 link is taken first with error 1.0.
                // A 120x120 link then has error 0.2 and ratio 1.2 and replaces it. A 90x90 link is
                // refused, because the best so far is not narrower and the candidate is.
                if ((w < wc && h < hc) || fich) {
                    // wr_f is the width ratio to the request and currentWc_f the relative width
                    // error. Both divide by reqWidth, so once a link passes the gate, width alone
                    // decides.
                    float wr_f = (float) w2 / reqWidth;
                    float currentWc_f = Math.abs((float) (w2 - reqWidth) / reqWidth);

                    // the first candidate is always taken, later ones only within a sane ratio
                    if (Integer.MAX_VALUE == wc
                            || ((0.15f <= wr_f) && (3.0f >= wr_f)
                                && isBetterFit(currentWc_f, wc_f, fich, w2 < reqWidth))) {
                        fich = (w2 < reqWidth);
                        minLink = link;
                        wc_f = currentWc_f;
                        wc = w;
                        hc = h;
                    }
                }
            }
        }
        log.verboseFormat(TAG, "getBestFittedLink-->: e{w: %d, h: %d} minLink: %s", reqWidth, reqHeight, minLink);
        return minLink;
    }

    /**
     * Decides whether a candidate with relative error currentWc_f beats the best so far (wc_f).
     * fich says the best is narrower than wanted, fich2 that the candidate is. A narrower best off
     * by more than 25% loses to a wider candidate with error up to 2.0, or to a closer narrower
     * one. A narrower best within 25% loses to ties and closer candidates. A best that is not
     * narrower loses only to a closer candidate that is also not narrower.
     */
    private static boolean isBetterFit(final float currentWc_f,
                                       final float wc_f,
                                       final boolean fich,
                                       final boolean fich2 ) {
        boolean retValue;
        if (fich) {
            // Example: a best 50 wide for a 100 request has error 0.5 and is narrower, so a
            // 250-wide candidate with error 1.5 is accepted because 1.5 is at most 2.0.
            if (0.25f < wc_f) {
                if (!fich2) {
                    retValue = (2.0f >= currentWc_f);
                } else {
                    retValue = (currentWc_f < wc_f);
                }
            } else {
                retValue = (currentWc_f == wc_f) || (currentWc_f < wc_f);
            }
        } else {
            retValue = (!fich2) && (currentWc_f < wc_f);
        }
        return retValue;
    }

    /**
     * Playlist counterpart of buildSongItem, with the title falling back to the element title. The
     * duration comes from the Duration attribute, so getAttributes() must be non-null.
     */
    public final SongDescriptionItem createSongItemFromPlaylist(final PlaylistElement playlistElement)
           throws ModelException {
        SongDescriptionItem songDescriptionItem = new SongDescriptionItem();
        fillPlaylistElementFields(songDescriptionItem, playlistElement, true);
        fillPlaylistMetadata(songDescriptionItem, playlistElement);
        fillTitleFromElement(songDescriptionItem, playlistElement);
        songDescriptionItem.setLenghtTime(playlistElement.getAttributes().get("Duration"));
        if (negate(false)) {
            List<Link> links = playlistElement.getLinks();
            for(Link link : links) {
                if ( link.getContentType() != null && link.getContentType().equalsIgnoreCase("audio/mpeg")) {
                    songDescriptionItem.setTranscodedPath(link.getPath());
                    break;
                }
            }
            songDescriptionItem.setLinkFound(hasValidSongLink(playlistElement.getLinks()));
            songDescriptionItem.setThumbnailProperties(getThumbnailLink(playlistElement.getLinks(),false));
            songDescriptionItem.setPreviewProperties(getPreviewLink(playlistElement.getLinks(),"audio/mpeg",-1,-1));

            List<Link> albumLinks = new ArrayList<Link>();
            for (Link link : playlistElement.getLinks()) {
                if (link.getRel().equalsIgnoreCase("content.alternate") && (link.getPath() != null) && TypeRecognized.isImageMimeType(link.getContentType())) {
                    albumLinks.add(link);
                }
            }
            songDescriptionItem.setAlbumArtPath(getBestFittedLinkPath(albumLinks, albumArtSize, albumArtSize));

        } else {
            songDescriptionItem.setLinkFound(true);
            ThumbnailLinkBuilder thumbnailLinkBuilder = playlistElement.hasLocation()
                    ? new ShareThumbnailLinkBuilder(
                    playlistElement.getAlias(), playlistElement.getChecksum(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.AUDIO)
                    : new ThumbnailLinkBuilder(
                    playlistElement.getChecksum(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.AUDIO);
            songDescriptionItem.setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }

        return songDescriptionItem;
    }

    /**
     * Builds a minimal song from a path with an empty author; no links, sizes or builders are set.
     */
    public static DescriptionItem createSongItemFromPath(final Path path, String repository, final String description) {
        SongDescriptionItem songDescriptionItem = new SongDescriptionItem();
        songDescriptionItem.setIdPathFile(path.getPath());
        songDescriptionItem.setAuthor("");
        songDescriptionItem.setRepoName(repository);
        songDescriptionItem.setTitle(description);
        return songDescriptionItem;
    }

    /**
     * Song group typed by the query's typeOfItem, with album art chosen from the summary's links
     * at albumArtSize, then offered to the group manager.
     */
    public final DescriptionItem createSongGroupsItem(final SummaryResult summaryresult, final QueryDto queryDto) {
        SongGroupsDescriptionItem item = new SongGroupsDescriptionItem(queryDto.getTypeOfItem());
        item.setCollectionName(summaryresult.getName());
        item.setNumberOfElements(summaryresult.getCount());
        item.setContentPermission(createContentPermission(summaryresult.getToken(), summaryresult.getCursor()));
        if (negate(false)) {
            item.setAlbumArtPath(this.getBestFittedLinkPath(summaryresult.getLinks(), this.albumArtSize, this.albumArtSize));
        } else {
            final ThumbnailLinkBuilder thumbnailLinkBuilder = new ThumbnailLinkBuilder(
                    summaryresult.getMarker(), this.thumbnailWidth, this.thumbnailHeight, ThumbnailLinkBuilder.MediaType.PHOTO);
            item.setLinkFound(true);
            item.setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }
        registerGroupItem(item);
        return item;
    }

	/**
	 * Playlist-backed groups share one mapping: the id becomes the collection name, and the name
	 * becomes both the group UID and the PLAYLIST URI. The values become the repository path and
	 * also serve as the key for the permission looked up in vaultCache.
	 */
	public final DescriptionItem createPlaylistGroupItem(PlaylistDefinition playlistDefinition) {
		SongGroupsDescriptionItem songGroupsDescriptionItem = new SongGroupsDescriptionItem("PLAYLISTS");
    	songGroupsDescriptionItem.setCollectionName(playlistDefinition.getId());
		songGroupsDescriptionItem.setNumberOfElements(playlistDefinition.getCount());
        songGroupsDescriptionItem.setGroupUID(playlistDefinition.getName());
		songGroupsDescriptionItem.setCreationDate(playlistDefinition.getDate());
		songGroupsDescriptionItem.setReposPath(playlistDefinition.getValues());
		songGroupsDescriptionItem.setContentPermission(vaultCache.queryPermission(playlistDefinition.getValues()));

        UriBuilder uriBuilder = new UriBuilder(
                playlistDefinition.getName(),
                UriBuilder.UriType.PLAYLIST);
        songGroupsDescriptionItem.setUriBuilder(uriBuilder);
		registerGroupItem(songGroupsDescriptionItem);
		return songGroupsDescriptionItem;
	}

    /**
     * Same mapping as createPlaylistGroupItem, producing a video collection.
     */
    public final DescriptionItem createVideoCollectionItem(PlaylistDefinition playlistDefinition) {
        VideoCollectionsDescriptionItem videoCollectionDescriptionItem = new VideoCollectionsDescriptionItem();
        videoCollectionDescriptionItem.setCollectionName(playlistDefinition.getId());
        videoCollectionDescriptionItem.setNumberOfElements(playlistDefinition.getCount());
        videoCollectionDescriptionItem.setGroupUID(playlistDefinition.getName());
        videoCollectionDescriptionItem.setCreationDate(playlistDefinition.getDate());
        videoCollectionDescriptionItem.setReposPath(playlistDefinition.getValues());
        videoCollectionDescriptionItem.setContentPermission(vaultCache.queryPermission(playlistDefinition.getValues()));


        UriBuilder uriBuilder = new UriBuilder(
                playlistDefinition.getName(),
                UriBuilder.UriType.PLAYLIST);
        videoCollectionDescriptionItem.setUriBuilder(uriBuilder);
        registerGroupItem(videoCollectionDescriptionItem);
        return videoCollectionDescriptionItem;
    }

    /**
     * Same mapping as createPlaylistGroupItem, producing a picture album.
     */
    public final DescriptionItem createPictureAlbumItem(PlaylistDefinition playlistDefinition) {
        PictureAlbumsDescriptionItem pictureAlbumsDescriptionItem = new PictureAlbumsDescriptionItem();
        pictureAlbumsDescriptionItem.setCollectionName(playlistDefinition.getId());
        pictureAlbumsDescriptionItem.setNumberOfElements(playlistDefinition.getCount());
        pictureAlbumsDescriptionItem.setGroupUID(playlistDefinition.getName());
        pictureAlbumsDescriptionItem.setCreationDate(playlistDefinition.getDate());
        pictureAlbumsDescriptionItem.setReposPath(playlistDefinition.getValues());
        pictureAlbumsDescriptionItem.setContentPermission(vaultCache.queryPermission(playlistDefinition.getValues()));

        UriBuilder uriBuilder = new UriBuilder(
                playlistDefinition.getName(),
                UriBuilder.UriType.PLAYLIST);
        pictureAlbumsDescriptionItem.setUriBuilder(uriBuilder);
        registerGroupItem(pictureAlbumsDescriptionItem);
        return pictureAlbumsDescriptionItem;
    }

    /**
     * Same mapping as createPlaylistGroupItem, producing a gallery album.
     */
    public final DescriptionItem createGalleryAlbumItem(PlaylistDefinition playlistDefinition) {
        GalleryAlbumsDescriptionItem galleryAlbumsDescriptionItem = new GalleryAlbumsDescriptionItem();
        galleryAlbumsDescriptionItem.setCollectionName(playlistDefinition.getId());
        galleryAlbumsDescriptionItem.setNumberOfElements(playlistDefinition.getCount());
        galleryAlbumsDescriptionItem.setGroupUID(playlistDefinition.getName());
        galleryAlbumsDescriptionItem.setCreationDate(playlistDefinition.getDate());
        galleryAlbumsDescriptionItem.setReposPath(playlistDefinition.getValues());
        galleryAlbumsDescriptionItem.setContentPermission(vaultCache.queryPermission(playlistDefinition.getValues()));

        UriBuilder uriBuilder = new UriBuilder(
                playlistDefinition.getName(),
                UriBuilder.UriType.PLAYLIST);
        galleryAlbumsDescriptionItem.setUriBuilder(uriBuilder);
        registerGroupItem(galleryAlbumsDescriptionItem);
        return galleryAlbumsDescriptionItem;
    }

    /**
     * Builds a movie with isImageItem true, so the node's title is kept rather than replaced by
     * the file name.
     */
    public final DescriptionItem createMovieItem(final FileNode fileNode) {
        return buildMovieItem(fileNode,true);
    }

    private boolean setMovieDimensions(MovieDescriptionItem item, FileNode node) {
        // Width is parsed from getWidth() and height from getHeight(). Returns true only
        // when both parse, and a width parsed without a height stays on the item.
        boolean ret = false;
        if(node.getWidth() != null) {
            try {
                int val = Integer.parseInt(node.getWidth());
                item.setWidth(val);
                ret = true;
            } catch (Exception e) {
                log.verboseFormat(TAG, "1, invalid width field, width: %s", node.getWidth());
            }
        }

        if(node.getHeight() != null) {
            try {
                int val = Integer.parseInt(node.getHeight());
                item.setHeight(val);
                return ret;
            } catch (Exception e) {
                log.verboseFormat(TAG, "1, invalid width field, height: %s", node.getHeight());
            }
        }

        return false;
    }

    /**
     * @param fileNode
     *            The data source to fill {@link MovieDescriptionItem}'s
     *            fields.
     * @return a {@link MovieDescriptionItem}.
     */
    private DescriptionItem buildMovieItem(final FileNode fileNode, boolean isImageItem) {

        final MovieDescriptionItem movieDescriptionItem = new MovieDescriptionItem();

        // Width and height come from the node's Width and Height strings; a value that cannot be
        // parsed leaves that side unset.
        setMovieDimensions(movieDescriptionItem, fileNode);
        fillFileNodeFields(movieDescriptionItem, fileNode, true);
        fillNodeMetadata(movieDescriptionItem, fileNode);

        // Falls back to the file name when the metadata left the title null or empty.
        fillTitleFromNode(movieDescriptionItem,fileNode);

        // With isImageItem false, the file name replaces the title only when there is no story
        // identifier, and fillFileNodeFields sets one only for nodes that have a title.
        if (!isImageItem && (movieDescriptionItem.getStoryIdentifier() == null)) {
            movieDescriptionItem.setTitle(fileNode.getFileName());
        }

        // Thumbnail cache file name: a hash h gives h.dat.
        if (fileNode.getHash() != null) {
            movieDescriptionItem.setThumbNailFileName(fileNode.getHash() + ".dat");
        }

        if (negate(false)) {
            // The first video/3gpp link is the transcoded path. linkFound needs a video/mp4 link
            // whose width equals videoWidth. The preview is fitted among video/mp4 links, because
            // the -1 sizes and the video type skip getPreviewLink's small-picture branch.
            List<Link> links = fileNode.getLinks();
            for(Link link : links) {
                if ( link.getContentType() != null && link.getContentType().equalsIgnoreCase("video/3gpp")) {
                    movieDescriptionItem.setTranscodedPath(link.getPath());
                    break;
                }
            }
            movieDescriptionItem.setLinkFound(hasValidMovieLink(fileNode.getLinks()));
            movieDescriptionItem.setThumbnailProperties(getThumbnailLink(fileNode.getLinks(),true));
            movieDescriptionItem.setPreviewProperties(getPreviewLink(fileNode.getLinks(),"video/mp4",-1,-1));

        } else {
            movieDescriptionItem.setLinkFound(movieDescriptionItem.getSize() / 1024L < apiConfigManager.getMaxVideoSizeKb());
            ThumbnailLinkBuilder thumbnailLinkBuilder = fileNode.isDeleted()
                    ? new ShareThumbnailLinkBuilder(
                    fileNode.getRootPath(), fileNode.getContentToken(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.VIDEO)
                    : new ThumbnailLinkBuilder(
                    fileNode.getContentToken(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.VIDEO);
            movieDescriptionItem.setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }

        return movieDescriptionItem;
    }

    /**
     * Playlist counterpart of buildMovieItem. After the link rules, vaultCache may supply a story
     * identifier from label, remark and title, and a selected element is flagged as its album's
     * hero video.
     */
    public final DescriptionItem createMovieItemFromPlaylist(final PlaylistElement playlistElement)
             throws ModelException{
        final MovieDescriptionItem movieDescriptionItem = new MovieDescriptionItem();
        fillPlaylistElementFields(movieDescriptionItem, playlistElement, true);
        fillPlaylistMetadata(movieDescriptionItem, playlistElement);
        fillTitleFromElement(movieDescriptionItem, playlistElement);

        if (playlistElement.getHash() != null) {
            movieDescriptionItem.setThumbNailFileName(playlistElement.getHash() + ".dat");
        }

        if (negate(false)) {
            List<Link> links = playlistElement.getLinks();
            for(Link link : links) {
                if ( link.getContentType() != null && link.getContentType().equalsIgnoreCase("video/3gpp")) {
                    movieDescriptionItem.setTranscodedPath(link.getPath());
                    break;
                }
            }

            movieDescriptionItem.setLinkFound(hasValidMovieLink(playlistElement.getLinks()));
            movieDescriptionItem.setThumbnailProperties(getThumbnailLink(playlistElement.getLinks(),true));
            movieDescriptionItem.setPreviewProperties(getPreviewLink(playlistElement.getLinks(),"video/mp4",-1,-1));
        } else {
            movieDescriptionItem.setLinkFound(movieDescriptionItem.getSize() / 1024L < apiConfigManager.getMaxVideoSizeKb());
            ThumbnailLinkBuilder thumbnailLinkBuilder = playlistElement.hasLocation()
                    ? new ShareThumbnailLinkBuilder(
                    playlistElement.getAlias(), playlistElement.getChecksum(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.VIDEO)
                    : new ThumbnailLinkBuilder(
                    playlistElement.getChecksum(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.VIDEO);
            movieDescriptionItem.setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }
        String saidVideo = vaultCache.getSaid(playlistElement.getLabel(),
                playlistElement.getRemark(), playlistElement.getTitle());
        if (saidVideo != null) {
            movieDescriptionItem.setStoryIdentifier(saidVideo);
        }

        if (playlistElement.isSelected()) {
            movieDescriptionItem.setIsAlbumHeroVideo(true);
        }

        return movieDescriptionItem;
    }

    /**
     * Builds a minimal movie from a path with an empty author; no links or builders are set.
     */
    public static DescriptionItem createMovieItemFromPath(final Path path, String repository, final String title) {
        final MovieDescriptionItem movieDescriptionItem = new MovieDescriptionItem();
        movieDescriptionItem.setIdPathFile(path.getPath());
        movieDescriptionItem.setAuthor("");
        movieDescriptionItem.setRepoName(repository);
        movieDescriptionItem.setTitle(title);
        return movieDescriptionItem;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link PictureDescriptionItem}.
     */
    public final DescriptionItem createPictureItem(final FileNode fileNode) {
        return buildPictureItem(fileNode, true);
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link PictureDescriptionItem}.
     */
    private DescriptionItem buildPictureItem(final FileNode fileNode, boolean isImageItem) {
        final PictureDescriptionItem pictureDescriptionItem = new PictureDescriptionItem();
        // True only when both width and height parse from the node; false lets fillFileNodeFields
        // try the content link's size. Example: a width "640" with a null height sets width
        // 640 but returns false, so a content link of 800x600 then sets both.
        boolean imgDimension = setPictureDimensions(pictureDescriptionItem, fileNode);

        fillFileNodeFields(pictureDescriptionItem, fileNode, imgDimension);
        fillNodeMetadata(pictureDescriptionItem, fileNode);

        fillTitleFromNode(pictureDescriptionItem,fileNode);

        // This is the caller's flag, not the dimension result: false replaces the title with the
        // file name.
        if (!isImageItem) {
        	pictureDescriptionItem.setTitle(fileNode.getFileName());
        }

        if (fileNode.getHash() != null) {
            pictureDescriptionItem.setThumbNailFileName(fileNode.getHash() + ".dat");
        }
        if (negate(false)) {
            // Preview choice depends on the dimensions set above: below both previewWidth and
            // previewHeight the content link is used, otherwise the best image/jpeg fit.
            pictureDescriptionItem.setLinkFound(hasValidPictureLink(fileNode.getLinks()));
            pictureDescriptionItem.setThumbnailProperties(getThumbnailLink(fileNode.getLinks(), true));
            pictureDescriptionItem.setPreviewProperties(getPreviewLink(fileNode.getLinks(), "image/jpeg", pictureDescriptionItem.getWidth(), pictureDescriptionItem.getHeight()));
        } else {
            pictureDescriptionItem.setLinkFound(true);
            ThumbnailLinkBuilder thumbnailLinkBuilder = fileNode.isDeleted()
                    ? new ShareThumbnailLinkBuilder(
                    fileNode.getRootPath(), fileNode.getContentToken(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.PHOTO)
                    : new ThumbnailLinkBuilder(
                    fileNode.getContentToken(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.PHOTO);
            pictureDescriptionItem.setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }
        // EXIF orientation to rotation in degrees
        String degree = "0";
        // Orientation values other than 3, 6 and 8, including 1 and the mirrored ones, leave 0
        // degrees.
        switch (pictureDescriptionItem.getExifOrientation()) {
            case 3:
                degree = "180";
                break;
            case 6:
                degree = "90";
                break;
            case 8:
                degree = "270";
                break;
        }
        pictureDescriptionItem.setOrientation(degree);
        return pictureDescriptionItem;
    }

    /**
     * Map version of setPictureDimensions using the Width and Height keys, true only when both
     * parse. A key present with a null value makes parseInt throw, and that is caught and logged.
     */
    private boolean setPictureDimensionsFromMap(PictureDescriptionItem item, Map<String, String> map) {
        boolean ret = false;
        if(map.containsKey("Width")) {
            try {
                int val = Integer.parseInt( map.get("Width"));
                item.setWidth(val);
                ret = true;
            } catch (Exception e) {
                log.verboseFormat(TAG, "0, invalid width field, width: %s", map.get("Width"));
            }

        }

        if(map.containsKey("Height")) {
            try {
                int val = Integer.parseInt( map.get("Height"));
                item.setHeight(val);
                return ret;
            } catch (Exception e) {
                log.verboseFormat(TAG, "0, invalid width field, height: %s", map.get("Height"));
            }
        }

        return false;
    }

    /**
     * Returns true only when both Width and Height parse. The width stays on the item even when
     * the height then fails, and a height parsed after a failed width still returns false.
     */
    private boolean setPictureDimensions(PictureDescriptionItem item, FileNode node) {
        boolean ret = false;
        if(node.getWidth() != null) {
            try {
                int val = Integer.parseInt(node.getWidth());
                item.setWidth(val);
                ret = true;
            } catch (Exception e) {
                log.verboseFormat(TAG, "1, invalid width field, width: %s", node.getWidth());
            }
        }

        if(node.getHeight() != null) {
            try {
                int val = Integer.parseInt(node.getHeight());
                item.setHeight(val);
                return ret;
            } catch (Exception e) {
                log.verboseFormat(TAG, "1, invalid width field, height: %s", node.getHeight());
            }
        }

        return false;
    }

    /**
     * String version for link sizes: a null or non-numeric value is caught, and true means both
     * parsed. Example: 640 and null set the width to 640 and return false.
     */
    private boolean setPictureDimensionsFromStrings(PictureDescriptionItem item, String _width, String _height) {
        boolean ret = false;
        try {
            int val = Integer.parseInt(_width);
            item.setWidth( val);
            ret = true;
        } catch (Exception e) {
            log.verboseFormat(TAG, "invalid width field, width: %s", _width);
        }

        try {
            int val = Integer.parseInt(_height);
            item.setHeight(val);
        } catch (Exception e) {
            log.verboseFormat(TAG, "invalid width field, height: %s", _height);
            ret = false;
        }
        return ret;
    }

    public final DescriptionItem createPictureItemFromPlaylist(final PlaylistElement playlistElement)
            throws ModelException {
        final PictureDescriptionItem pictureDescriptionItem = new PictureDescriptionItem();
        // Dimensions come from the Width and Height attributes; the content link's size is used
        // only when they do not both parse.
        boolean imgDimension = setPictureDimensionsFromMap(pictureDescriptionItem, playlistElement.getAttributes());

        fillPlaylistElementFields(pictureDescriptionItem, playlistElement, imgDimension);
        fillPlaylistMetadata(pictureDescriptionItem, playlistElement);
        fillTitleFromElement(pictureDescriptionItem, playlistElement);

        if (playlistElement.getHash() != null) {
            pictureDescriptionItem.setThumbNailFileName(playlistElement.getHash() + ".dat");
        }
        if (negate(false)) {
            pictureDescriptionItem.setLinkFound(hasValidPictureLink(playlistElement.getLinks()));
            pictureDescriptionItem.setThumbnailProperties(getThumbnailLink(playlistElement.getLinks(),true));
            pictureDescriptionItem.setPreviewProperties(getPreviewLink(
                    playlistElement.getLinks(),
                    "image/jpeg",
                    pictureDescriptionItem.getWidth(),
                    pictureDescriptionItem.getHeight()));
        } else {
            pictureDescriptionItem.setLinkFound(true);
            ThumbnailLinkBuilder thumbnailLinkBuilder = playlistElement.hasLocation()
                    ? new ShareThumbnailLinkBuilder(
                    playlistElement.getAlias(), playlistElement.getChecksum(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.PHOTO)
                    : new ThumbnailLinkBuilder(
                    playlistElement.getChecksum(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.PHOTO);
            pictureDescriptionItem.setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }

        // A marked element is flagged as its album's hero image.
        if (playlistElement.isMarked()) {
            pictureDescriptionItem.setIsAlbumHeroImage(true);
        }

        return pictureDescriptionItem;
    }

    /**
     * Builds a minimal picture from a path with an empty author; no links or builders are set.
     */
    public static DescriptionItem createPictureItemFromPath(final Path path, String repository, final String description) {
        final PictureDescriptionItem pictureDescriptionItem = new PictureDescriptionItem();
        pictureDescriptionItem.setIdPathFile(path.getPath());
        pictureDescriptionItem.setAuthor("");
        pictureDescriptionItem.setRepoName(repository);
        pictureDescriptionItem.setTitle(description);
        return pictureDescriptionItem;
    }

    /**
     * Fills a null or empty title with the node's file name; run it after the metadata helpers,
     * which may leave the title null.
     */
    private static void fillTitleFromNode(final DescriptionItem descriptionItem, final FileNode fileNode) {
        if ((descriptionItem.getTitle() == null) || descriptionItem.getTitle().isEmpty()) {
            descriptionItem.setTitle(fileNode.getFileName());
        }
    }

    /**
     * Same fallback for playlist elements, using the element's title.
     */
    private static void fillTitleFromElement(final DescriptionItem descriptionItem, final PlaylistElement playlistElement) {
        if ((descriptionItem.getTitle() == null) || descriptionItem.getTitle().isEmpty()) {
            descriptionItem.setTitle(playlistElement.getTitle());
        }
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link DocumentDescriptionItem} or
     *         {@link NotSupportedDescriptionItem}.
     */
    public final DescriptionItem createDocumentOrUnsupportedItem(final FileNode fileNode) {
        // A null or application/octet-stream type gives a NotSupportedDescriptionItem and any
        // other type a DocumentDescriptionItem; both are filled the same way.
        String mimeType = getMimeType(fileNode);
        if ((mimeType == null) || "application/octet-stream".equals(mimeType)) {
            log.verboseFormat("NotSupportedDescriptionItem", fileNode.getFileName());
            NotSupportedDescriptionItem notSupportedDescriptionItem = new NotSupportedDescriptionItem();
            // This early title is overwritten by fillNodeMetadata, and the null check below
            // restores the file name; an empty node title is kept as it is.
            notSupportedDescriptionItem.setTitle(fileNode.getFileName());
            fillFileNodeFields(notSupportedDescriptionItem, fileNode, true);
            fillNodeMetadata(notSupportedDescriptionItem, fileNode);
            if (notSupportedDescriptionItem.getTitle() == null) {
                notSupportedDescriptionItem.setTitle(fileNode.getFileName());
            }
            return notSupportedDescriptionItem;
        } else {
            final DocumentDescriptionItem documentDescriptionItem = new DocumentDescriptionItem();
            documentDescriptionItem.setTitle(fileNode.getFileName());
            fillFileNodeFields(documentDescriptionItem, fileNode, true);
            fillNodeMetadata(documentDescriptionItem, fileNode);
            if (documentDescriptionItem.getTitle() == null) {
                documentDescriptionItem.setTitle(fileNode.getFileName());
            }
            return documentDescriptionItem;
        }
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link FolderDescriptionItem}.
     */
    public final DescriptionItem createFolderItem(final FolderNode fileNode) {
        FolderDescriptionItem folderDescriptionItem = new FolderDescriptionItem(1);

        fillFileNodeFields(folderDescriptionItem, fileNode, true);
        fillNodeMetadata(folderDescriptionItem, fileNode);
        fillTitleFromNode(folderDescriptionItem,fileNode);

        if (folderDescriptionItem.getTitle() == null) {
            folderDescriptionItem.setTitle(fileNode.getFileName());
        }

        // A null path gives an empty parent path, so a folder's parent path is never null.
        if (fileNode.getPath() != null) {
            folderDescriptionItem.setParentPath(fileNode.getPath().getPath());
        } else {
            folderDescriptionItem.setParentPath("");
        }

        // The first link with rel folder.list gives the sub-folder link; without one it stays
        // unset.
        if (fileNode.getLinks() != null && !fileNode.getLinks().isEmpty()) {
            for (Link l : fileNode.getLinks()) {
                if ("folder.list".equals(l.getRel())) {
                    folderDescriptionItem.setSubFolderLink(l.getPath());
                    break;
                }
            }
        }
        return folderDescriptionItem;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link PictureDetailDescriptionItem} with filed filled with
     *         values filtered by tags.
     */
    public final PictureDetailDescriptionItem createPictureDetailItem(final FileNode fileNode) {
        final PictureDetailDescriptionItem detailDescriptionItem = new PictureDetailDescriptionItem();
        fillDetailFromNode(detailDescriptionItem, fileNode, true);
        detailDescriptionItem.setUid(fileNode.getFileName());
        detailDescriptionItem.setDate(fileNode.getCreatedDate());
        detailDescriptionItem.setCaption(fileNode.getContentToken());
        detailDescriptionItem.setModifiedDate(fileNode.getTrashedDate());
        // The node's Width and Height strings are joined by combineArtistAndTitle into the
        // location, only when both are present.
        String artistName = fileNode.getWidth();
        String song = fileNode.getHeight();
        if (artistName != null && song != null) {
            detailDescriptionItem.setLocation(LocalDescriptionHelper.combineArtistAndTitle(artistName, song));
        }

        // linkFound needs a non-empty image/jpeg link, and the thumbnail is the best jpeg fit to
        // thumbnail size, with no link dump when none is found.
        if (negate(false)) {
            detailDescriptionItem.getItem().setLinkFound(hasValidPictureLink(fileNode.getLinks()));
            detailDescriptionItem.getItem().setThumbnailProperties(getThumbnailLink(fileNode.getLinks(), false));
        } else {
            detailDescriptionItem.getItem().setLinkFound(true);

            ThumbnailLinkBuilder thumbnailLinkBuilder = new ThumbnailLinkBuilder(
                    fileNode.getContentToken(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.PHOTO);
            detailDescriptionItem.getItem().setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }
        return detailDescriptionItem;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link MovieDetailDescriptionItem} with filed filled with
     *         values filtered by tags.
     */
    public final MovieDetailDescriptionItem createMovieDetailItem(final FileNode fileNode) {
        final MovieDetailDescriptionItem detailDescriptionItem = new MovieDetailDescriptionItem();
        fillDetailFromNode(detailDescriptionItem, fileNode, true);
        detailDescriptionItem.setUid(fileNode.getFileName());
        detailDescriptionItem.setDate(fileNode.getCreatedDate());
        // The director is taken from getDuration(), and the summary from Width and Height joined
        // as in the picture detail.
        detailDescriptionItem.setDirector(fileNode.getDuration());
        if (detailDescriptionItem.getModifiedDate() == null) {
            detailDescriptionItem.setModifiedDate(fileNode.getTrashedDate());
        }
        String artistName = fileNode.getWidth();
        String song = fileNode.getHeight();
        if (artistName != null && song != null) {
            detailDescriptionItem.setSummary(LocalDescriptionHelper.combineArtistAndTitle(artistName, song));
        }
        detailDescriptionItem.setPermission(createContentPermission(fileNode));
        if (negate(false)) {
            // linkFound requires a video/mp4 link whose width string equals videoWidth and whose
            // path is non-empty.
            detailDescriptionItem.getItem().setLinkFound(hasValidMovieLink(fileNode.getLinks()));
            detailDescriptionItem.getItem().setThumbnailProperties(getThumbnailLink(fileNode.getLinks(), false));
        } else {
            detailDescriptionItem.getItem().setLinkFound(fileNode.getSize() / 1024L < apiConfigManager.getMaxVideoSizeKb());
            ThumbnailLinkBuilder thumbnailLinkBuilder = new ThumbnailLinkBuilder(
                    fileNode.getContentToken(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.VIDEO);
            detailDescriptionItem.getItem().setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }
        return detailDescriptionItem;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link SongDetailDescriptionItem} with filed filled with
     *         values filtered by tags.
     */
    public final SongDetailDescriptionItem createSongDetailItem(final FileNode fileNode) {
        final SongDetailDescriptionItem detailDescriptionItem = new SongDetailDescriptionItem();
        fillDetailFromNode(detailDescriptionItem, fileNode, true);
        detailDescriptionItem.setUid(fileNode.getFileName());
        // Each field is read from the node getter named here: for example the release year comes
        // from getChecksum() and the artist from getDuration().
        detailDescriptionItem.setGenre(fileNode.getGenre());
        detailDescriptionItem.setComposer(fileNode.getArtist());
        detailDescriptionItem.setAlbum(fileNode.getAlbum());
        detailDescriptionItem.setReleaseYear(fileNode.getChecksum());
        detailDescriptionItem.setTrackName(fileNode.getTrack());
        detailDescriptionItem.setArtist(fileNode.getDuration());
        detailDescriptionItem.setPermission(createContentPermission(fileNode));
        if (negate(false)) {
            detailDescriptionItem.getItem().setLinkFound(hasValidSongLink(fileNode.getLinks()));
            detailDescriptionItem.getItem().setThumbnailProperties(getThumbnailLink(fileNode.getLinks(), false));
        } else {
            detailDescriptionItem.getItem().setLinkFound(true);
            ThumbnailLinkBuilder thumbnailLinkBuilder = new ThumbnailLinkBuilder(
                    fileNode.getContentToken(), thumbnailWidth, thumbnailHeight,
                    ThumbnailLinkBuilder.MediaType.AUDIO);
            detailDescriptionItem.getItem().setThumbnailLinkBuilder(thumbnailLinkBuilder);
        }
        return detailDescriptionItem;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link DocumentDetailDescriptionItem} with filed filled with
     *         values filtered by tags.
     */
    public final DocumentDetailDescriptionItem createDocumentDetailItem(final FileNode fileNode) {
        final DocumentDetailDescriptionItem documentDetailDescriptionItem = new DocumentDetailDescriptionItem();
        // Only the base item, uid and date are set; no link checks are made.
        fillDetailFromNode(documentDetailDescriptionItem, fileNode, true);
        documentDetailDescriptionItem.setUid(fileNode.getFileName());
        documentDetailDescriptionItem.setDate(fileNode.getCreatedDate());
        return documentDetailDescriptionItem;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link FolderDetailDescriptionItem} with filed filled with
     *         values filtered by tags.
     */
    public final FolderDetailDescriptionItem createFolderDetailItem(final FolderNode fileNode) {
        final FolderDetailDescriptionItem detailDescriptionItem = new FolderDetailDescriptionItem();
        fillDetailFromNode(detailDescriptionItem, fileNode, true);
        detailDescriptionItem.setUid(fileNode.getFileName());
        detailDescriptionItem.setDate(fileNode.getCreatedDate());
        // Adds the folder node's count to the base item, uid and date.
        detailDescriptionItem.setCount(fileNode.getCount());
        return detailDescriptionItem;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a {@link NotSupportedDetailDescriptionItem} with filed filled
     *         with values filtered by tags.
     */
    public final NotSupportedDetailDescriptionItem createNotSupportedDetailItem(final FileNode fileNode) {
        NotSupportedDetailDescriptionItem notSupportedDetailDescriptionItem = new NotSupportedDetailDescriptionItem();
        fillDetailFromNode(notSupportedDetailDescriptionItem,
                fileNode, true);
        // Like the document detail: base item, uid and date only.
        notSupportedDetailDescriptionItem.setUid(fileNode.getFileName());
        notSupportedDetailDescriptionItem.setDate(fileNode.getCreatedDate());
        return notSupportedDetailDescriptionItem;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return The mime-type of the node, or null.
     */

    public static String getMimeType(FileNode fileNode) {
        // The type is the node's Mime-Type, as in fillNodeMetadata; a null node gives null.
        String mineType = null;
        if (fileNode != null) {
            mineType = fileNode.getMimeType();
        }
        return mineType;
    }

    /**
     * @param fileNode
     *            The origin of data filtered with tags.
     * @return a specific sub-class of {@link DescriptionItem} depending on
     *         filetype.
     */
    public final DescriptionItem createDescriptionItem(final FileNode fileNode, boolean isImageItem) {
        DescriptionItem item;

        String mimeType = getMimeType(fileNode);
        // Only logs an unknown type; the dispatch below still runs. fileNode must be non-null,
        // because its name and extension are read.
        if ((mimeType == null) || "application/octet-stream".equals(mimeType)) {
            log.verboseFormat(TAG,
                    "0, fileNode.name: %s", fileNode.getFileName());

        }
        // Audio is tested first, by extension as well as mime type, so a node with a song
        // extension becomes a song whatever its mime type. Documents go through
        // createDocumentOrUnsupportedItem, which checks octet-stream again. Anything else becomes
        // an unsupported item filled like a document.
        if (TypeRecognized.isAudioMimeType(mimeType) || typeRecognized.isSongExtension(fileNode.getExtension())) {
            item = buildSongItem(fileNode, isImageItem);
        } else if (TypeRecognized.isImageMimeType(mimeType) ) {
            item = buildPictureItem(fileNode, isImageItem);
        } else if (TypeRecognized.isVideoMimeType(mimeType)) {
            item = buildMovieItem(fileNode, isImageItem);
        } else if (typeRecognized.isDocumentMimeType(mimeType)) {
            item = createDocumentOrUnsupportedItem(fileNode);
        } else {
            NotSupportedDescriptionItem fItem = new NotSupportedDescriptionItem();
            fillFileNodeFields(fItem, fileNode, true);
            fillNodeMetadata(fItem, fileNode);
            fillTitleFromNode(fItem, fileNode);
            log.verboseFormat(TAG, "1, fileNode.name: %s", fileNode.getFileName());
            item = fItem;
        }

        return item;
    }

    /**
     * @param sharedfolderFileNodeItem
     * @param shareResourceItem
     * @return The DescriptionItem object corresponding to share resource
     */
    public final DescriptionItem createShareDescriptionItem(
            final ShareDescriptionItem sharedfolderFileNodeItem,
            final ShareResourceDescriptionItem shareResourceItem,
            final CsDtoBuilder dtoBuilder) throws ModelException {
        DescriptionItem item = null;
        // Both share inputs are required; a null one throws ModelException instead of returning
        // null.
        if (sharedfolderFileNodeItem == null || shareResourceItem == null) {
            throw new ModelException("err_illegalargument", "can't create descriptionItem, ShareDescriptionItem or ShareResourceDescriptionItem is null");
        }
        // Public only when the visibility equals public exactly; the comparison is case-sensitive.
        boolean isPublicShare = "public".equals(sharedfolderFileNodeItem.getVisibility());

        // The share's content token is passed on as the resource item's share UID.
        item = createShareResourceItem(sharedfolderFileNodeItem.getContentToken(), isPublicShare, shareResourceItem, dtoBuilder);

        return item;
    }

    /**
     * @param shareUid
     * @param resourceItem
     * @return The DescriptionItem object corresponding to share resource
     */
    public final DescriptionItem createShareResourceItem(
            final String shareUid,
            final boolean isPublicShare,
            final ShareResourceDescriptionItem resourceItem,
            final CsDtoBuilder dtoBuilder) throws ModelException {
        String shareResourceName = resourceItem.getName();

        DescriptionItem item = null;
        // The first matching type test decides the subtype: picture, picture album, video
        // collection, song playlist, folder, document, song, movie, and otherwise a plain
        // DescriptionItem. Grouped types also take location and name, and songs and movies get an
        // album-art-sized thumbnail builder.
        if (CsDtoBuilder.isPicture(resourceItem)) {
            PictureDescriptionItem pictureItem = new PictureDescriptionItem();
            item = pictureItem;
            pictureItem.setShareMediaServer(getThumbnailHref(resourceItem));
        } else if (CsDtoBuilder.isPictureAlbum(resourceItem)) {
            PictureAlbumsDescriptionItem picturesItem = new PictureAlbumsDescriptionItem();
            item = picturesItem;
            picturesItem.setShareMediaServer(getThumbnailHref(resourceItem));
            picturesItem.setShareLocation(resourceItem.getLocation());
            picturesItem.setCollectionName(resourceItem.getName());
        } else if (CsDtoBuilder.isVideoCollection(resourceItem)) {
            VideoCollectionsDescriptionItem videosItem = new VideoCollectionsDescriptionItem();
            item = videosItem;
            videosItem.setShareMediaServer(getThumbnailHref(resourceItem));
            videosItem.setShareLocation(resourceItem.getLocation());
            videosItem.setCollectionName(resourceItem.getName());
        } else if (CsDtoBuilder.isSongPlaylist(resourceItem)) {
            SongGroupsDescriptionItem songsItem = new SongGroupsDescriptionItem("PLAYLISTS");
            item = songsItem;
            songsItem.setShareMediaServer(getThumbnailHref(resourceItem));
            songsItem.setShareLocation(resourceItem.getLocation());
            songsItem.setCollectionName(resourceItem.getName());
        } else if (CsDtoBuilder.isFolder(resourceItem)) {
            item = new FolderDescriptionItem(1);
        } else if (CsDtoBuilder.isDocument(resourceItem)) {
            item = new DocumentDescriptionItem();
        }else if(CsDtoBuilder.isSong(resourceItem)) {
            SongDescriptionItem songItem = new SongDescriptionItem();
            item = songItem;
            songItem.setThumbnailLinkBuilder(createShareThumbnailBuilder(resourceItem, true));
            songItem.setShareMediaAddr(getThumbnailHref(resourceItem));
        } else if(CsDtoBuilder.isMovie(resourceItem)) {
            MovieDescriptionItem movieItem = new MovieDescriptionItem();
            item = movieItem;
            movieItem.setThumbnailLinkBuilder(createShareThumbnailBuilder(resourceItem, false));
            movieItem.setShareMediaServer(getThumbnailHref(resourceItem));
        } else {
            item = new DescriptionItem();
        }

        // Playlist resources use the href of the dvext link as server, all others the dv link. No
        // matching link leaves the server null, which the consistency check rejects.
        item.setServer(getShareResourceHref(resourceItem, "playlist".equals(resourceItem.getType())));
        item.setShareUid(shareUid);
        item.setResourceUid(resourceItem.getUid());

        boolean isPlaylist = "playlist".equals(resourceItem.getType());

        // Download URL: <server>/<playlist|file>/content?uri=<location>
        String pOrF = isPlaylist ? "playlist" : "file";
        // For server S, a playlist and location L this gives S/playlist/content?uri=L. A null
        // server is formatted as the text null, so the URL is never empty and the server check
        // below is what catches that case.
        String resourceDownLoadUrl = String.format("%s/%s/content?uri=%s",
                getShareResourceHref(resourceItem, isPlaylist), pOrF, resourceItem.getLocation());
        log.verboseFormat(TAG, "getShareResourceDownloadUrl(%s, %b): %s", shareResourceName, isPlaylist, resourceDownLoadUrl);
        item.setDownloadUrl(resourceDownLoadUrl);
        item.setIdPathFile(resourceDownLoadUrl);

        item.setContentToken(resourceItem.getContentToken());
        // The creation date falls back to the last-modified date, and the same date also serves as
        // the upload date.
        Date itemDate = resourceItem.getCreationDate() == null
                ? resourceItem.getLastModifiedDate()
                : resourceItem.getCreationDate();
        item.setCreationDate(itemDate);
        item.setUploadDate(itemDate);
        item.setPublicShare(isPublicShare);

        String fileName = shareResourceName;
        String extension = resourceItem.getExtension();
        // The extension comes from the resource, or from the name through FilenameUtils when the
        // resource has none, and is then lower-cased.
        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(fileName)) {
            extension = FilenameUtils.getExtension(fileName);
        }
        extension = (!TextUtils.isEmpty(extension)) ? extension.toLowerCase() : extension;
        item.setExtension(extension);
        item.setContentType(new ContentType(resourceItem.getMimeType(), resourceItem.getSize()));
        item.setSize(resourceItem.getSize());
        item.setFileName(fileName);
        // An empty title falls back to the resource name.
        item.setTitle(TextUtils.isEmpty(resourceItem.getTitle())
            ? resourceItem.getName()
            : resourceItem.getTitle());
        item.setContentPermission(new ContentPermission());
        item.setLinkFound(true);

        // Groups need a share UID, download URL, file name and server. Other types also need a
        // content token (folders excepted), a mime type and a size of at least 1, so an empty
        // document fails. A failure throws ModelException naming GroupDescriptionItem or
        // DescriptionItem.
        if ((CsDtoBuilder.isPictureAlbum(resourceItem)
                || CsDtoBuilder.isVideoCollection(resourceItem)
                || CsDtoBuilder.isSongPlaylist(resourceItem))
            ? TextUtils.isEmpty(item.getShareUid())
                || TextUtils.isEmpty(resourceDownLoadUrl)
                || TextUtils.isEmpty(item.getFileName())
                || TextUtils.isEmpty(item.getServer())
            : TextUtils.isEmpty(item.getShareUid())
                || TextUtils.isEmpty(resourceDownLoadUrl)
                || (TextUtils.isEmpty(item.getContentToken()) && !CsDtoBuilder.isFolder(resourceItem))
                || TextUtils.isEmpty(item.getFileName())
                || TextUtils.isEmpty(item.getContentType().getType()) || 1l > item.getContentType().getSize()
                || TextUtils.isEmpty(item.getServer())) {
            throw new ModelException("err_illegalargument", "Could not create a consistent "
                + ((CsDtoBuilder.isPictureAlbum(resourceItem)
                        || CsDtoBuilder.isVideoCollection(resourceItem)
                        || CsDtoBuilder.isSongPlaylist(resourceItem))
                    ? "GroupDescriptionItem"
                    : "DescriptionItem")
                + ". May be due to an incomplete resource (ShareDescriptionItem).");
        }

        return item;
    }


    /**
     * Returns the inverse; negate(false) is true, so guards written that way take their first
     * branch.
     */
    private static boolean negate(final boolean flag) {
        return !flag;
    }

    /**
     * Folder shell for a shared resource: server from the dv link, plus the location and thumbnail
     * href. No name, token or size is set.
     */
    public final FolderDescriptionItem createShareFolderItem(
            final String shareUid,
            final ShareResourceDescriptionItem resourceItem) {
        final FolderDescriptionItem item = new FolderDescriptionItem(1);
        item.setShareUid(shareUid);
        item.setServer(getShareResourceHref(resourceItem, false));
        item.setShareLocation(resourceItem.getLocation());
        item.setShareMediaServer(getThumbnailHref(resourceItem));
        item.setLinkFound(true);
        return item;
    }

    /**
     * Returns null for any type other than picture album, video collection and song playlist. All
     * three take the server from the dvext link and dvServer from the first dv link, or null.
     */
    public final GroupDescriptionItem createShareGroupItem(
            final String shareUid,
            final ShareResourceDescriptionItem resourceItem,
            final CsDtoBuilder dtoBuilder) {
        final GroupDescriptionItem item;
        if (CsDtoBuilder.isPictureAlbum(resourceItem)) {
            item = new PictureAlbumsDescriptionItem();
        } else if (CsDtoBuilder.isVideoCollection(resourceItem)) {
            item = new VideoCollectionsDescriptionItem();
        } else if (CsDtoBuilder.isSongPlaylist(resourceItem)) {
            item = new SongGroupsDescriptionItem("PLAYLISTS");
        } else {
            return null;
        }

        item.setShareUid(shareUid);
        item.setServer(getShareResourceHref(resourceItem, true));
        item.setShareLocation(resourceItem.getLocation());
        item.setShareMediaServer(getThumbnailHref(resourceItem));

        String dvServer = null;
        List<com.bridato.syncdrive.android.model.cs.dto.Link> links = resourceItem.getLinks();
        if (links != null && !links.isEmpty()) {
            String s = "dv";
            for (com.bridato.syncdrive.android.model.cs.dto.Link link : links) {
                if (s.equals(link.getRel())) {
                    dvServer = link.getHref();
                    break;
                }
            }
        }
        log.verboseFormat(TAG, "getDvServerLinkHref(%s): %s", resourceItem.getName(), dvServer);
        item.setDvServer(dvServer);

        item.setLinkFound(true);
        return item;
    }

    /**
     * Returns the href of the first link whose rel is exactly thumbnail, or null when there are no
     * links or none match.
     */
    private static String getThumbnailHref(ShareResourceDescriptionItem resourceItem) {
        String thumbnailHref = null;
        List<com.bridato.syncdrive.android.model.cs.dto.Link> links = resourceItem.getLinks();
        if (links != null && !links.isEmpty()) {
            String s = "thumbnail";
            for (com.bridato.syncdrive.android.model.cs.dto.Link link : links) {
                if (s.equals(link.getRel())) {
                    thumbnailHref = link.getHref();
                    break;
                }
            }
        }
        return thumbnailHref;
    }

    /**
     * Returns the first href whose rel is dvext for playlists or dv otherwise, matched exactly and
     * case-sensitively; null when none matches.
     */
    public final String getShareResourceHref(final ShareResourceDescriptionItem resourceItem,
                                             final boolean isPlaylist) {
        String shareResourceServer = null;
        List<com.bridato.syncdrive.android.model.cs.dto.Link> links = resourceItem.getLinks();
        if ((links != null) && !links.isEmpty()) {
            String relToFind = isPlaylist ? "dvext" : "dv";
            for (com.bridato.syncdrive.android.model.cs.dto.Link link : links) {
                if (relToFind.equals(link.getRel())) {
                    shareResourceServer = link.getHref();
                    break;
                }
            }
            log.verboseFormat(TAG, "getShareResourceLinkHref(%s, %b): %s", resourceItem.getName(), isPlaylist, shareResourceServer);
        }
        return shareResourceServer;
    }

    /**
     * Reads the album-art size from ApiConfigManager on each call rather than from the cached
     * field, and uses it for both sides; resources that are not audio get the PHOTO type.
     */
    private ThumbnailLinkBuilder createShareThumbnailBuilder(ShareResourceDescriptionItem resourceItem, boolean isAudio) {
        String thumbnailHref = null;
        List<com.bridato.syncdrive.android.model.cs.dto.Link> links = resourceItem.getLinks();
        if ((links != null) && !links.isEmpty()) {
            String relToFind = "thumbnail";
            for (com.bridato.syncdrive.android.model.cs.dto.Link link : links) {
                if (relToFind.equals(link.getRel())) {
                    thumbnailHref = link.getHref();
                    break;
                }
            }
        }
        return new ShareThumbnailLinkBuilder(thumbnailHref, resourceItem.getContentToken(),
                apiConfigManager.getAlbumArtSize(), apiConfigManager.getAlbumArtSize(),
                isAudio ? ThumbnailLinkBuilder.MediaType.AUDIO : ThumbnailLinkBuilder.MediaType.PHOTO);
    }

    /**
     * True at the first audio/mpeg link with a non-empty path; the type match ignores case, and an
     * empty list gives false.
     */
    private boolean hasValidSongLink(List<Link> links) {
        log.verboseFormat(TAG, "findValidSongLink", new Object[]{});
        boolean retValue = false;
        for ( Link link : links ) {
            if ( link.getContentType() != null && link.getContentType().equalsIgnoreCase("audio/mpeg")) {
                if ( !TextUtils.isEmpty(link.getPath()) ) {
                    retValue = true;
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Same test with image/jpeg; size plays no part.
     */
    private boolean hasValidPictureLink(List<Link> links) {
        log.verboseFormat(TAG, "findValidPictureLink", new Object[]{});
        boolean retValue = false;
        for ( Link link : links ) {
            if ( link.getContentType() != null && link.getContentType().equalsIgnoreCase("image/jpeg")) {
                if ( !TextUtils.isEmpty(link.getPath()) ) {
                    retValue = true;
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Needs a video/mp4 link whose width string equals videoWidth exactly, so 640 matches 640 but
     * not 0640, and whose path is non-empty.
     */
    private boolean hasValidMovieLink(List<Link> links) {
        log.verboseFormat(TAG, "findValidMovieLink", new Object[]{});
        boolean retValue = false;
        for ( Link link : links ) {
            log.verboseFormat(TAG, "- %s", link);
            if ( link.getContentType() != null && link.getContentType().equalsIgnoreCase("video/mp4")) {
                if (videoWidth.equals(link.getWidth())) {
                    if ( !TextUtils.isEmpty(link.getPath()) ) {
                        retValue = true;
                        break;
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Best image/jpeg fit to thumbnail size; with infoLog set, a failed search logs every link.
     */
    private Link getThumbnailLink(List<Link> links, boolean infoLog) {
        Link link = getBestFittedLink(links, thumbnailWidth, thumbnailHeight, "image/jpeg");
        if ((null == link) && infoLog) {
            log.warn(TAG,"the provided links are not valid for thumbnails, dumping: ");
            for (Link item : links) {
                log.error(TAG, "%s" ,item);
            }

            log.warn(TAG, "end of dumping");
        }
        return link;
    }

    /**
     * Chooses a preview link. For audio/mpeg it returns the first audio link with a path, with no
     * size fitting. A small picture, below both preview sides, returns its content link.
     * Otherwise, if every link of the type is square with positive sides, the best fit to the
     * preview size is used; if not, non-square links are compared by one axis through isBetterFit,
     * with getBestFittedLink as the fallback.
     */
    private Link getPreviewLink(List<Link> links, final String contentType, final int w, final int h) {
        Link retLink = null;
        if("audio/mpeg".equals(contentType)){
            for ( Link link : links ) {
                if ( link.getContentType() != null && link.getContentType().equalsIgnoreCase("audio/mpeg")
                        && !TextUtils.isEmpty(link.getPath()) ) {
                    retLink = link;
                    break;
                }
            }
            return retLink;
        }
        if (contentType.equalsIgnoreCase("image/jpeg")
                && (w < this.previewWidth)
                && (h < this.previewHeight)) {
            // small pictures use the original content link; without one, fall through to the best fit
            for (Link link : links) {
                if ("content".equalsIgnoreCase(link.getRel())) {
                    log.verboseFormat(TAG, "findPreviewLink, link: %s", link);
                    return link;
                }
            }
        }
        final int sideWidth = previewWidth;
        final int sideHeight = previewHeight;
        Link minLink = null;

        if (!links.isEmpty()) {
            // Set when any link of the type lacks a side or is not square; it decides between
            // square-only fitting and the one-axis scan below.
            boolean hasOtherContentType = false;

            for (Link pLink : links) {
                int w2 = pLink.getIntWidth();
                int h2 = pLink.getIntHeight();
                if (contentType.equalsIgnoreCase(pLink.getContentType())) {
                    if ((w2 <= 0) || (h2 <= 0)) {
                        hasOtherContentType = true;
                        break;
                    } else if (h2 > 0 && w2 > 0) {
                        if (w2 != h2) {
                            hasOtherContentType = true;
                            break;
                        }
                    }
                }
            }
            if (!hasOtherContentType) {
                log.verboseFormat(TAG, "getBestPreviewLink--> same dimension");
                retLink = getBestFittedLink(links, sideWidth, sideHeight, contentType);
                return retLink;
            } else {
                log.verboseFormat(TAG, "getBestPreviewLink--> different dimension");
            }

            // Starts as if the best so far were narrower with infinite error, so the first
            // candidate is accepted if it is narrower, or within an error of 2.0 if it is not.
            boolean fich = true;
            float wc_f = Float.MAX_VALUE;
            for (int i = 0; i < links.size(); ++i) {
                Link pLink = links.get(i);
                int w2 = pLink.getIntWidth();
                int h2 = pLink.getIntHeight();
                // Square links and links without a size are skipped here, so only the fallback can
                // choose them.
                if ((w2 <= 0 && h2 <= 0) || w2 == h2) {
                    continue;
                }
                if (contentType.equalsIgnoreCase(pLink.getContentType())) {
                    // Width is compared when present, height otherwise. Example with preview width
                    // 400: a 300-wide link (error 0.25, narrower) is taken first. An 800-wide link
                    // (error 1.0) is then refused, since 0.25 is not above 0.25. A 420-wide link
                    // (error 0.05) replaces the 300-wide one.
                    if (w2 > 0) {
                        float currentWc_f = Math.abs((float) (w2 - sideWidth) / sideWidth);
                        if (isBetterFit(currentWc_f, wc_f, fich, w2 < sideWidth)) {
                            fich = w2 < sideWidth;
                            wc_f = currentWc_f;
                        } else {
                            continue;
                        }
                    } else {
                        if (h2 > 0) {
                            float currentWc_f = Math.abs((float) (h2 - sideHeight) / sideHeight);
                            if (isBetterFit(currentWc_f, wc_f, fich, h2 < sideHeight)) {
                                fich = (h2 < sideHeight);
                                wc_f = currentWc_f;
                            } else {
                                continue;
                            }
                        }
                    }
                    minLink = pLink;
                }
            }
        }
        // When the scan finds no candidate, the general best fit is used, which returns null for
        // an empty list.
        if (minLink == null) {
            log.error(TAG,"getBestPreviewLink-->:, can't find minLink");
            retLink = getBestFittedLink(links, sideWidth, sideHeight, contentType);
        } else {
            log.verboseFormat(TAG,"getBestPreviewLink-->: {w, h} : {%d, %d}, mLink: %s", sideWidth, sideHeight, minLink );
            retLink = minLink;
        }
        return retLink;
    }

    /**
     * Only updates keys the manager already holds; a group whose key is null or unknown is not
     * added.
     */
    private void registerGroupItem(GroupDescriptionItem groupItem){
        String key = GroupDescriptionItemManager.buildKey(groupItem);
        if ((key != null) && groupItemManager.containsItem(key)) {
            groupItemManager.addItem(key, groupItem);
        }
    }

    /**
     * Synchronized, so concurrent notifications update the fields and mask one at a time. Example:
     * NATIVE reloads and sets the mask to 1, a later CLIENT reloads and sets it to 3, and every
     * call after that returns early. Other change types neither reload nor change the mask.
     */
    @Override
    public synchronized void onConfigChanged(ConfigChangedType changeType) {
        log.verboseFormat(TAG,"onConfigChanged.called, %s", changeType);
        if(3 == (configUpdatedType & 3)){
            log.verboseFormat(TAG, "onConfigChanged, do nothing, configUpdatedType: %d", configUpdatedType);
            return;
        }
        boolean isNative = ConfigChangedType.NATIVE == changeType;
        if(isNative ||
                ConfigChangedType.CARRIER_AND_CLIENT == changeType ||
                ConfigChangedType.CLIENT == changeType){
            loadConfigParams();
            log.verboseFormat(TAG, "onConfigChanged, %s, configUpdatedType: %d, update params", changeType, configUpdatedType);
            if(isNative) {
                configUpdatedType |= 1;
            } else {
                configUpdatedType |= 2;
            }
        }
    }

}
