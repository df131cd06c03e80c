/*
 * Mutable record of one file or folder item: its identity, location, dates, flags, links, and
 * media and sharing attributes, filled through setters and read through getters. Nearly every
 * accessor is a plain field read or write. getExtension is the exception: it derives the extension
 * from the file name on first use and caches it. A subclass can reach the protected fields and
 * override the non-final accessors for links, file name and path, while the rest are final. No
 * value is checked or copied on the way in or out, so Dates and the links list are shared with the
 * caller.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import com.bridato.syncdrive.android.model.util.ObjectArray;

import java.util.Date;
import java.util.List;

public class FileNode {
    /**
     * Protected, so subclasses and same-package code can set it directly without going through the
     * setter.
     */
    protected String contentToken;
    private String checksum;
    protected Date createdDate;
    private String creator;
    private String description;
    /**
     * Null means not yet derived. getExtension fills it in from fileName and keeps the result.
     */
    protected String extension;
    protected String fileName;
    private boolean favorite;
    private String hash;
    /**
     * Null until setLinks is called. The list held is the caller's own object, not a copy.
     */
    protected List<Link> links;
    private String owner;
    protected Path path;
    private String repository;
    private String serverId;
    protected String parentId;
    private String nodeId;
    /**
     * A plain long with no unit conversion here. It defaults to 0.
     */
    protected long size;
    private String title;
    private String previewUrl;
    private String shareUrl;
    private String thumbnailUrl;
    private String mimeType;
    protected Date modifiedDate;
    private Date trashedDate;
    private boolean deleted;
    private String revision;
    private String label;
    /**
     * The only field with a non-default starting value: a node is visible unless setVisible(false)
     * is called.
     */
    private boolean visible = true;
    private String lastEditor;
    private int version;
    private String rootPath;
    private String parentUrl;
    private String album;
    private String artist;
    private String duration;
    private String genre;
    private String width;
    private String height;
    private String track;
    /**
     * Separate from createdDate and modifiedDate. Setting any one of these dates never touches the
     * others.
     */
    private Date timelineDate;
    /**
     * Distinct from createdDate. Each has its own getter and setter, and there is no link between
     * them.
     */
    private Date creationDate;
    private String contentPermissions;
    private String contentPermissionsDetail;
    private boolean remote;
    private String baseUrl;
    private String folderPath;
    private String fileLink;
    private String uri;
    /**
     * A boxed Boolean, so besides true and false it can also be null when the value was never set.
     */
    private Boolean contentAccessible;
    private String said;
    /**
     * An int that defaults to 0, so an unset orientation reads the same as 0 degrees.
     */
    private int orientation;

    /**
     * Non-final, unlike most accessors here, so a subclass may change how links, the file name and
     * the path are read or stored.
     */
    public List<Link> getLinks() {
        return this.links;
    }

    public void setLinks(List<Link> links2) {
        this.links = links2;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Does not reset extension. Once getExtension has cached a value, renaming the node keeps the
     * old extension until setExtension is called.
     */
    public void setFileName(String fileName2) {
        this.fileName = fileName2;
    }

    public Path getPath() {
        return this.path;
    }

    /**
     * Stores the Path object itself, so later changes made through Path.setPath are seen by this
     * node.
     */
    public void setPath(Path path2) {
        this.path = path2;
    }

    public final long getSize() {
        return this.size;
    }

    public final void setSize(long size2) {
        this.size = size2;
    }

    public final String getParentId() {
        return this.parentId;
    }

    public final void setParentId(String parentId2) {
        this.parentId = parentId2;
    }

    public final String getContentToken() {
        return this.contentToken;
    }

    public final void setContentToken(String contentToken2) {
        this.contentToken = contentToken2;
    }

    /**
     * Derived lazily. While extension is null, it takes the text after the last character 46 in
     * fileName and caches it, so the work runs at most once per null value.
     */
    public final String getExtension() {
        if (this.extension == null) {
            // fileName must be non-null at this point, or this call throws NullPointerException.
            int index = this.fileName.lastIndexOf(46);
            // Set to the empty string before the search, so a name without that character caches
            // "" and is not scanned again.
            this.extension = "";
            // Uses index > 0 rather than >= 0, so a name whose last match sits at index 0 keeps
            // "". For a match at index i, the extension is everything from i + 1 to the end of the
            // name.
            if (index > 0) {
                this.extension = this.fileName.substring(index + 1);
            }
        }
        return this.extension;
    }

    /**
     * Overrides the cached value. Passing null makes the next getExtension call derive it again
     * from fileName.
     */
    public final void setExtension(String extension2) {
        this.extension = extension2;
    }

    public final String getRevision() {
        return this.revision;
    }

    public final void setRevision(String revision2) {
        this.revision = revision2;
    }

    public final String getHash() {
        return this.hash;
    }

    /**
     * Returns the stored Date itself, so changes the caller makes to it change this node too. The
     * other Date getters behave the same way.
     */
    public final Date getCreatedDate() {
        return this.createdDate;
    }

    public final void setCreatedDate(Date createdDate2) {
        this.createdDate = createdDate2;
    }

    public final Date getModifiedDate() {
        return this.modifiedDate;
    }

    public final void setModifiedDate(Date modifiedDate2) {
        this.modifiedDate = modifiedDate2;
    }

    public final String getRepository() {
        return this.repository;
    }

    public final void setRepository(String repository2) {
        this.repository = repository2;
    }

    public final String getOwner() {
        return this.owner;
    }

    public final void setOwner(String owner2) {
        this.owner = owner2;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final void setServerId(String serverId2) {
        this.serverId = serverId2;
    }

    public final String getCreator() {
        return this.creator;
    }

    public final void setCreator(String creator2) {
        this.creator = creator2;
    }

    /**
     * nodeId, serverId and parentId are independent strings; nothing in this class derives one
     * from another.
     */
    public final String getNodeId() {
        return this.nodeId;
    }

    public final void setNodeId(String nodeId2) {
        this.nodeId = nodeId2;
    }

    public final String getPreviewUrl() {
        return this.previewUrl;
    }

    public final void setPreviewUrl(String previewUrl2) {
        this.previewUrl = previewUrl2;
    }

    public final String getShareUrl() {
        return this.shareUrl;
    }

    public final void setShareUrl(String shareUrl2) {
        this.shareUrl = shareUrl2;
    }

    public final String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public final void setThumbnailUrl(String thumbnailUrl2) {
        this.thumbnailUrl = thumbnailUrl2;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final void setMimeType(String mimeType2) {
        this.mimeType = mimeType2;
    }

    public final String getChecksum() {
        return this.checksum;
    }

    public final void setChecksum(String checksum2) {
        this.checksum = checksum2;
    }

    /**
     * Stays null until set, and is shared with the caller like the other Dates.
     */
    public final Date getTrashedDate() {
        return this.trashedDate;
    }

    public final void setTrashedDate(Date trashedDate2) {
        this.trashedDate = trashedDate2;
    }

    public final boolean isFavorite() {
        return this.favorite;
    }

    public final void setFavorite(boolean favorite2) {
        this.favorite = favorite2;
    }

    /**
     * A plain flag. Nothing here ties it to trashedDate, so either can be set without the other.
     */
    public final boolean isDeleted() {
        return this.deleted;
    }

    public final void setDeleted(boolean deleted2) {
        this.deleted = deleted2;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description2) {
        this.description = description2;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label2) {
        this.label = label2;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible2) {
        this.visible = visible2;
    }

    public final String getLastEditor() {
        return this.lastEditor;
    }

    public final void setLastEditor(String lastEditor2) {
        this.lastEditor = lastEditor2;
    }

    public final String getRootPath() {
        return this.rootPath;
    }

    public final void setRootPath(String rootPath2) {
        this.rootPath = rootPath2;
    }

    public final String getParentUrl() {
        return this.parentUrl;
    }

    public final void setParentUrl(String parentUrl2) {
        this.parentUrl = parentUrl2;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title2) {
        this.title = title2;
    }

    /**
     * Defaults to 0 when never set.
     */
    public final int getVersion() {
        return this.version;
    }

    public final void setVersion(int version2) {
        this.version = version2;
    }

    /**
     * Album system attribute.
     */
    public final String getAlbum() {
        return album;
    }

    public final void setAlbum(String album2) {
        this.album = album2;
    }

    /**
     * Artist system attribute.
     */
    public final String getArtist() {
        return artist;
    }

    public final void setArtist(String artist2) {
        this.artist = artist2;
    }

    /**
     * Duration system attribute, as sent.
     */
    public final String getDuration() {
        return duration;
    }

    public final void setDuration(String duration2) {
        this.duration = duration2;
    }

    /**
     * Genre system attribute.
     */
    public final String getGenre() {
        return genre;
    }

    public final void setGenre(String genre2) {
        this.genre = genre2;
    }

    /**
     * Width system attribute, as sent.
     */
    public final String getWidth() {
        return width;
    }

    public final void setWidth(String width2) {
        this.width = width2;
    }

    /**
     * Height system attribute, as sent.
     */
    public final String getHeight() {
        return height;
    }

    public final void setHeight(String height2) {
        this.height = height2;
    }

    /**
     * Track system attribute.
     */
    public final String getTrack() {
        return track;
    }

    public final void setTrack(String track2) {
        this.track = track2;
    }

    /**
     * Timeline-Date system attribute: the date the item is shown under.
     */
    public final Date getTimelineDate() {
        return timelineDate;
    }

    public final void setTimelineDate(Date timelineDate2) {
        this.timelineDate = timelineDate2;
    }

    /**
     * Creation date kept by the local cache.
     */
    public final Date getCreationDate() {
        return creationDate;
    }

    public final void setCreationDate(Date creationDate2) {
        this.creationDate = creationDate2;
    }

    /**
     * Content permissions of a shared item.
     */
    public final String getContentPermissions() {
        return contentPermissions;
    }

    public final void setContentPermissions(String contentPermissions2) {
        this.contentPermissions = contentPermissions2;
    }

    /**
     * Details of the content permissions.
     */
    public final String getContentPermissionsDetail() {
        return contentPermissionsDetail;
    }

    public final void setContentPermissionsDetail(String contentPermissionsDetail2) {
        this.contentPermissionsDetail = contentPermissionsDetail2;
    }

    /**
     * True for an item read from another user's share.
     */
    public final boolean isRemote() {
        return remote;
    }

    public final void setRemote(boolean remote2) {
        this.remote = remote2;
    }

    /**
     * Server of a shared item.
     */
    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setBaseUrl(String baseUrl2) {
        this.baseUrl = baseUrl2;
    }

    /**
     * Folder of a shared item.
     */
    public final String getFolderPath() {
        return folderPath;
    }

    public final void setFolderPath(String folderPath2) {
        this.folderPath = folderPath2;
    }

    /**
     * Link to a shared file's content.
     */
    public final String getFileLink() {
        return fileLink;
    }

    public final void setFileLink(String fileLink2) {
        this.fileLink = fileLink2;
    }

    /**
     * Uri of a shared item.
     */
    public final String getUri() {
        return uri;
    }

    public final void setUri(String uri2) {
        this.uri = uri2;
    }

    /**
     * Whether a shared item's content may be read.
     */
    public final Boolean getContentAccessible() {
        // Returns null, not false, when never set. Unboxing the result into a boolean throws
        // NullPointerException in that case.
        return contentAccessible;
    }

    public final void setContentAccessible(Boolean contentAccessible2) {
        this.contentAccessible = contentAccessible2;
    }

    /**
     * Media id the client sent as an attribute.
     */
    public final String getSaid() {
        return said;
    }

    public final void setSaid(String said2) {
        this.said = said2;
    }

    /**
     * Orientation in degrees.
     */
    public final int getOrientation() {
        return orientation;
    }

    public final void setOrientation(int orientation2) {
        this.orientation = orientation2;
    }

    @Override
    public String toString() {
        // Prints only the repository, the content token and the links. The first two print as
        // "null" when unset, and the links list is passed through ObjectArray.
        return String.format("mRepository=%s, mContentToken=%s, links=%s", new Object[]{this.repository, this.contentToken, new ObjectArray(this.links)});
    }
}
