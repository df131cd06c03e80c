/*
 * Holds the client-side description of one stored file: its identifiers, names, paths, sizes,
 * dates, permissions, thumbnail and preview data, and an upload or download state with progress.
 * Several values come either from a stored string or from an optional builder object. When a
 * builder is set, getIdPathFile, getUri, getDownloadUrl, getThumbnailUrl and getPreviewUrl ask the
 * builder and ignore the stored string. The formatted creation date, formatted size and thumbnail
 * dimensions are computed lazily and cached in fields, so the setters that feed them reset or
 * overwrite those caches. Rendering goes through acceptVisitor, which the subclasses here override
 * to call the visitor method for their kind.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

import java.util.Date;

public class DescriptionItem extends AbstractDescriptionItem {
    /**
     * Transfer lifecycle of the item. UNDEFINED is the initial value of mState, setFailed,
     * setPending, setDownloaded and setUploaded move to their matching values, and SKIPPED is
     * reached only through setState.
     */
    public enum DescriptionItemState {
        UNDEFINED,
        UPLOADED,
        DOWNLOADED,
        SKIPPED,
        FAILED,
        PENDING;
    }

    private static final long serialVersionUID = 1L;
    public boolean initialPlayback = true;
    /**
     * -1 until setId assigns an id.
     */
    protected long mId = -1l;
    /**
     * Group uid starts as an empty string rather than null; GalleryAlbumsDescriptionItem compares
     * it directly in equals.
     */
    protected String mGroupUid = "";
    private String mTranscodedPath = "";
    private String mAdapterType;
    private String mChecksum;
    /**
     * Raw byte size, -1 while unset; separate from getFileSize, which reads the content type
     * instead.
     */
    private long mSize = -1l;
    private boolean isFavItem;
    private boolean mIsManualUpload;
    /**
     * Cached text form of mSize; null means getFormattedSize must rebuild it, and setSize sets it
     * back to null.
     */
    private String mFormattedSize;
    /**
     * -1 marks a thumbnail dimension as not yet known, so getThumbnailWidth and getThumbnailHeight
     * derive it from the link builder and cache the result.
     */
    private int mThumbnailWidth = -1;
    private int mThumbnailHeight = -1;
    private String mLocalFilePath;
    private String mThumbNailFileName;
    private String mThumbNailFolderPath;
    protected String mFileName;
    private ContentPermission mContentPermission;
    private String mFormattedCreationDate;
    /**
     * Creation time of this object in epoch milliseconds, returned by getItemCreatedTimeStamp.
     */
    private long mTimeStamp = System.currentTimeMillis();
    /**
     * Starts as an empty content type so getMimeType and getFileSize have an object to read before
     * setContentType is called.
     */
    protected ContentType mContentType = new ContentType("", 0l);
    protected String mParentFolderPath;
    /**
     * Fallback id path, used only when no IdUrlBuilder is set; the resulting id path is the key
     * for equals and hashCode.
     */
    protected String mIdPathFile = "";
    private UriBuilder mUriBuilder;
    private IdUrlBuilder mIdUrlBuilder;
    protected String mUri = "";
    protected String mResourceUid = "";
    private DownloadUrlBuilder mDownloadUrlBuilder;
    private String mDownloadUrl;
    protected String mExtension = "";
    protected String mAuthor = "";
    protected String mFileType;
    protected String mRepoName;
    protected DescriptionItemState mState = DescriptionItemState.UNDEFINED;
    protected int mProgress;
    private SortInfoDto mSortInfoDto;
    private boolean mFavorite;
    private String mShareUid;
    private Date mUploadDate;
    private Date mCaptureDate;
    private String mStoryIdentifier;
    private String mUsergeneratedStoryTitle;
    private String mServer;
    private String parentView;
    private boolean mIsPublicShare;
    private String mShareMediaServer;
    private String mDvServer;
    protected int exifOrientation;
    private String mCollectionName;
    protected ThumbnailLinkBuilder mThumbnailLinkBuilder;
    private String mThumbnailUrl;
    private boolean mBackedUp = false;
    private String mCiComplete;
    private boolean mLinkFound;
    private String mPreviewUrl;

    /**
     * The default constructor for the class. It initializes all its members.
     */
    public DescriptionItem() {
        // Strings that later feed concatenation or emptiness checks start empty rather than null,
        // and a fresh permission object is created so the permission getters can read it at once.
        mContentToken = "";
    	mFileType = "";
        mThumbNailFileName = "";
        mThumbNailFolderPath = "";
        mRepoName = "";
        mContentPermission = new ContentPermission();
        mBackedUp = false;
        mSize = -1l;
        mFormattedCreationDate = "";
    }

    /**
     * Simple getter for the attribute adapterType which is used to distinguish
     * various filters (i.e. Device browser, backup, restore).
     *
     * @return mAdapterType
     */
    public String getAdapterType() {
        return mAdapterType;
    }

    /**
     * Simple setter for the attribute adapterType which is used to distinguish
     * various filters (i.e. Device browser, backup, restore).
     *
     * @param adapterType
     *            the filter type the description item belongs to.
     */
    public void setAdapterType(String adapterType) {
        this.mAdapterType = adapterType;
    }

    /**
     * Simple getter for the attribute {@link #mChecksum}.
     *
     * @return current {@link #mChecksum}
     */
    public String getChecksum() {
        return mChecksum;
    }

    /**
     * Sets a new value for the attribute {@link #mChecksum}.
     *
     * @param checksum
     *            new {@link #mChecksum}
     */
    public void setChecksum(String checksum) {
        mChecksum = checksum;
    }

    /**
     * Simple getter for the attribute {@link #mState}
     *
     * @return current {@link #mState}
     */
    public DescriptionItemState getState() {
        return mState;
    }

    /**
     * Changes only the state and leaves progress as it was, unlike the four state-specific setters
     * below.
     */
    public void setState(DescriptionItemState state) {
        mState = state;
    }

    public boolean isManualUpload() {
        return mIsManualUpload;
    }

    public void setManualUpload(boolean manualUpload) {
        mIsManualUpload = manualUpload;
    }

    /**
     * The method sets the state of and item to {@link DescriptionItemState#FAILED}
     */
    public synchronized void setFailed() {
        // Failed and pending both restart progress at 0. The four state setters are synchronized
        // so that state and progress change together under the item's lock.
        mState = DescriptionItemState.FAILED;
        mProgress = 0;
    }

    /**
     * The method sets the state of and item to
     * {@link DescriptionItemState#PENDING}
     */
    public synchronized void setPending() {
        mState = DescriptionItemState.PENDING;
        mProgress = 0;
    }

    /**
     * The method sets the state of and item to
     * {@link DescriptionItemState#DOWNLOADED}
     */
    public synchronized void setDownloaded() {
        // Completed transfers report full progress, 100.
        mState = DescriptionItemState.DOWNLOADED;
        mProgress = 100;
    }

    /**
     * The method sets the state of and item to
     * {@link DescriptionItemState#UPLOADED}
     */
    public synchronized void setUploaded() {
        mState = DescriptionItemState.UPLOADED;
        mProgress = 100;
    }

    /**
     * Simple getter for the attribute {@link #mId}.
     *
     * @return current {@link #mId}.
     */
    public long getId() {
        return mId;
    }

    /**
     * Sets a new value for the attribute {@link #mId}.
     *
     * @param id
     *            new {@link #mId}.
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * Returns the size held by the content type.
     *
     * @return current file size expressed in byte.
     */
    public long getFileSize() {
        // Reads the size carried by the content type, which can differ from the mSize value held
        // by setSize.
        return mContentType.getSize();
    }

    /**
     * Simple setter for the fav item boolean value.
     *
     * @param value
     */
    public void setFavItem(boolean value) {
        this.isFavItem = value;
    }

    /**
     * Simple getter for fav item value.
     */
    public boolean isfavItemType() {
        return isFavItem;
    }

    public String getGroupUID() {
        return mGroupUid;
    }

    public void setGroupUID(String groupUid) {
        mGroupUid = groupUid;
    }

    /**
     * Base items report an empty parent path; FolderDescriptionItem overrides this with its own
     * stored path.
     */
    public String getParentPath() {
        return "";
    }

    public String getThumbNailFileName() {
        return mThumbNailFileName;
    }

    public void setThumbNailFileName(String thumbNailName) {
        // A null name is ignored, so the field keeps its previous value and never becomes null
        // through this setter.
        if (thumbNailName != null) {
            mThumbNailFileName = thumbNailName;
        }
    }

    public String getThumbNailFolderPath() {
        return mThumbNailFolderPath;
    }

    public void setThumbNailFolderPath(String thumbNailPath) {
        if (thumbNailPath != null) {
            mThumbNailFolderPath = thumbNailPath;
        }
    }

    public void setDownloadUrl(String url) {
        mDownloadUrl = url;
    }

    public void setDownloadUrlBuilder(DownloadUrlBuilder downloadUrlBuilder) {
        mDownloadUrlBuilder = downloadUrlBuilder;
    }

    public String getDownloadUrl(ApiConfigManager configManager) {
        // A set builder wins over the stored URL, and it assembles the URL from the configuration
        // on every call.
        return mDownloadUrlBuilder != null ? mDownloadUrlBuilder.getDownloadUrl(configManager) : mDownloadUrl;
    }

    public String getDisplayedTitle() {
        // Fixed placeholder title; the subclasses here override it with a real title.
        return "Loading...";
    }

    @Override
    public boolean equals(Object arg0) {
        // Equality rests only on the id path from getIdPathFile. If either side's id path is null
        // or empty, the items are treated as different.
        if (arg0 instanceof DescriptionItem) {
            DescriptionItem descrItem = (DescriptionItem) arg0;
            if (TextUtils.isEmpty(getIdPathFile()) ||
                    TextUtils.isEmpty(descrItem.getIdPathFile())) {
                return false;
            } else {
                return getIdPathFile().equals(descrItem.getIdPathFile());
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        final String idPathFile = getIdPathFile();
        // Hashes the same id path that equals uses; only a null id path falls back to the
        // superclass hash.
        return idPathFile != null ? idPathFile.hashCode() : super.hashCode();
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public String getIdPathFile() {
        // When set, the IdUrlBuilder supplies the id path and the stored mIdPathFile is ignored.
        return mIdUrlBuilder != null ? mIdUrlBuilder.getIdPathFile() : mIdPathFile;
    }

    public void setIdPathFile(String idPathFile) {
        mIdPathFile = idPathFile;
    }

    public void setUri(String link) {
        mUri = link;
    }

    public void setUriBuilder(UriBuilder uriBuilder) {
        mUriBuilder = uriBuilder;
    }

    public String getUri(Converter converter) {
        // Same pattern as the id path: a UriBuilder takes precedence over the stored link string.
        return mUriBuilder != null ? mUriBuilder.getUri(converter) : mUri;
    }

    public String getResourceUid() {
        return mResourceUid;
    }

    public void setResourceUid(String uid) {
        mResourceUid = uid;
    }

    public void setIdUrlBuilder(IdUrlBuilder idUrlBuilder) {
        mIdUrlBuilder = idUrlBuilder;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public void setContentType(ContentType contentType) {
        mContentType = contentType;
    }

    public String getMimeType() {
        return mContentType.getType();
    }

    public String getFileType() {
        return mFileType;
    }

    public synchronized void acceptVisitor(DescriptionVisitor visitor, ViewHolder rowHolder) {
        // Double dispatch: the visitor's item-specific method receives this item and the row
        // holder. Subclasses replace this call with their own visit method.
        visitor.visitDescriptionItem(this, rowHolder);
    }

    public void acceptVisitor(DescriptionVisitor visitor, ViewHolder rowHolder, boolean isRootFolder) {
        // The root-folder flag is dropped and the two-argument form is called, so subclass
        // overrides of that form also apply here.
        acceptVisitor(visitor, rowHolder);
    }

    /**
     * @return the collectionName
     */
    public String getCollectionName() {
        return this.mCollectionName;
    }

    public void setCollectionName(String collectionName) {
        this.mCollectionName = collectionName;
    }

    /**
     * Base items report no elements, and the setter below does nothing;
     * GalleryAlbumsDescriptionItem overrides both.
     */
    public int getNumberOfElements() {
        return 0;
    }

    public void setNumberOfElements(int numberOfElements) {
    }

    /**
     * @return the {@link #mCaptureDate}
     */
    public Date getCaptureDate() {
        return mCaptureDate;
    }

    /**
     * The method sets the capture date of the item
     *
     * @param captureDate
     */
    public void setCaptureDate(Date captureDate) {
        mCaptureDate = captureDate;
    }

    /**
     * @return the uploadDate
     */
    public Date getUploadDate() {
        return mUploadDate;
    }

    /**
     * The method sets the upload date of the item
     *
     * @param uploadDate
     */
    public void setUploadDate(Date uploadDate) {
        mUploadDate = uploadDate;
    }

    public String getFormattedCreationDate(Converter converter) {
        // Formats the date once and caches it; an empty result is recomputed on the next call.
        if(TextUtils.isEmpty(mFormattedCreationDate)){
            mFormattedCreationDate = converter.formatDateTime(mCreationDate);
        }
        return mFormattedCreationDate;
    }

    public String getRepoName() {
        return mRepoName;
    }

    public void setRepoName(String repoName) {
        if(repoName != null) {
          // Accepts either a plain repository name or a path containing "/repository/". For the
          // path form, the segment after the 12-character marker, up to the next slash or the end,
          // is kept. Example: "/users/u1/repository/photos/items" gives index 9, the segment
          // starts at 21 and ends at the slash at 27, so mRepoName becomes "photos". A marker at
          // position 0 is not parsed and the whole string is stored. A null argument leaves the
          // name unchanged.
          int index = repoName.indexOf("/repository/");
          if(index > 0) {
            int secondSlashIndex = repoName.indexOf('/', index + 12);
            if (secondSlashIndex < 0) {
              secondSlashIndex = repoName.length();
            }
            mRepoName = repoName.substring(index + 12, secondSlashIndex);
          } else {
            mRepoName = repoName;
          }
        }
    }

    public ContentPermission getContentPermission() {
        return mContentPermission;
    }

    public void setContentPermission(ContentPermission contentPermission) {
        mContentPermission = contentPermission;
    }

    public boolean getVirus(){
        // These four flags all delegate to the permission object set by the constructor or by
        // setContentPermission.
        return mContentPermission.isVirus();
    }

    public boolean getShareForbidden(){
        return mContentPermission.isShareForbidden();
    }

    public boolean getBlockPending(){
        return mContentPermission.isBlockPending();
    }

    public boolean getPending(){
        return mContentPermission.isPending();
    }

    public String getTranscodedPath() {
        return mTranscodedPath;
    }

    public void setTranscodedPath(String transcodedPath) {
        this.mTranscodedPath = transcodedPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String filename) {
        mFileName = filename;
    }

    public boolean isBackedUp() {
        return mBackedUp;
    }

    public void setBackup(boolean value) {
        mBackedUp = value;
    }

    public String getLocalFilePath() {
        return mLocalFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        mLocalFilePath = localFilePath;
    }

    public String getCiComplete() {
        return mCiComplete;
    }

    public void setCiComplete(String hash) {
        mCiComplete = hash;
    }

    public boolean getLinkFound() {
        return mLinkFound;
    }

    public void setLinkFound(boolean value) {
        mLinkFound = value;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
        // Clears the cached text so getFormattedSize rebuilds it from the new size.
        mFormattedSize = null;
    }

    public String getFormattedSize(Converter converter) {
        if (mFormattedSize == null) {
            // Built from mSize once and reused until setSize changes the size.
            mFormattedSize = Converter.toByteUnitValue(mSize).toString();
        }
        return mFormattedSize;
    }

    public ThumbnailLinkBuilder getThumbnailLinkBuilder() {
        return mThumbnailLinkBuilder;
    }

    public void setThumbnailLinkBuilder(ThumbnailLinkBuilder thumbnailLinkBuilder) {
        mThumbnailLinkBuilder = thumbnailLinkBuilder;
    }

    public boolean isThumbnailUrlSet() {
        // True only for a stored URL from setThumbnailUrl or setThumbnailProperties; a builder
        // alone does not count.
        return !TextUtils.isEmpty(this.mThumbnailUrl);
    }

    public String getThumbnailUrl(ApiConfigManager configManager) {
        // A builder takes precedence and is asked for the thumbnail link with the second argument
        // false. Without a builder, the stored URL is returned, and it may be null.
        return mThumbnailLinkBuilder != null ? mThumbnailLinkBuilder.getThumbnailLink(configManager, false).getPath()
                : mThumbnailUrl;
    }

    public int getThumbnailWidth(ApiConfigManager configManager) {
        // Derived only while the cached value is -1 and a builder exists. A non-positive width is
        // replaced by the height: builder width 0 and height 240 give 240, which is then cached.
        if (-1 == mThumbnailWidth && mThumbnailLinkBuilder != null) {
            mThumbnailWidth = mThumbnailLinkBuilder.getWidth(configManager) > 0 ? mThumbnailLinkBuilder.getWidth(configManager) : mThumbnailLinkBuilder.getHeight(configManager);
        }
        return mThumbnailWidth;
    }

    public int getThumbnailHeight(ApiConfigManager configManager) {
        // Mirrors the width rule: a non-positive height falls back to the width.
        if (-1 == mThumbnailHeight && mThumbnailLinkBuilder != null) {
            mThumbnailHeight = mThumbnailLinkBuilder.getHeight(configManager) > 0 ? mThumbnailLinkBuilder.getHeight(configManager) : mThumbnailLinkBuilder.getWidth(configManager);
        }
        return mThumbnailHeight;
    }

    public void setThumbnailUrl(String url, int width, int height) {
        // Stores the values as given, without the width and height fallbacks used by the other
        // thumbnail setters.
        mThumbnailUrl = url;
        mThumbnailWidth = width;
        mThumbnailHeight = height;
    }

    public void setThumbnailProperties(Link link) {
        if (link != null) {
            // Each non-positive dimension is replaced by the other, so width 0 and height 300
            // become 300 by 300.
            mThumbnailUrl = link.getPath();
            mThumbnailWidth = link.getIntWidth() > 0 ? link.getIntWidth() : link.getIntHeight();
            mThumbnailHeight = link.getIntHeight() > 0 ? link.getIntHeight() : link.getIntWidth();
        }
        else {
            // A null link clears the URL and marks both sizes unknown with -1, so the getters can
            // derive them from a builder again.
            mThumbnailUrl = null;
            mThumbnailWidth = -1;
            mThumbnailHeight = -1;
        }
    }
    
    public String getPreviewUrl(ApiConfigManager configManager, int width, int height) {
        // A builder builds the preview link for the requested size. Without a builder, the stored
        // preview URL is returned and the requested width and height do not affect the result.
        return mThumbnailLinkBuilder != null ? mThumbnailLinkBuilder.getPreviewLink(configManager, width, height).getPath()
                : mPreviewUrl;
    }

    public void setPreviewProperties(Link link) {
        // A null link leaves the previous preview URL in place.
        if (link != null) {
            mPreviewUrl = link.getPath();
        }
    }

    public long getItemCreatedTimeStamp() {
        return mTimeStamp;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public String getSingleDescriptionItemRepoPath(){
        String repoPath = "";

        // Builds "repo:parent/name". The root "/" is special-cased so no second slash appears;
        // other parents pass through getParentFolderPath, so a null or blank parent also gives
        // "repo:/name". Example: repo "photos", parent "/a/b" and name "x.jpg" give
        // "photos:/a/b/x.jpg".
        if("/".equals(mParentFolderPath)){
            repoPath = mRepoName + ":" + "/" + mFileName;
        }else{
            repoPath = mRepoName + ":" + getParentFolderPath() + "/" + mFileName;
        }

        return repoPath;
    }

    public String getParentFolderPath() {
        // Null, empty and whitespace-only paths all come back as an empty string.
        return (!TextUtils.isEmpty(mParentFolderPath) &&
                !mParentFolderPath.trim().isEmpty()) ? mParentFolderPath : "";
    }

    public void setParentFolderPath(String relativePath) {
        mParentFolderPath = relativePath;
    }

    public SortInfoDto getSortInfo() {
        return mSortInfoDto;
    }

    public void setSortInfo(SortInfoDto sortInfoDto) {
        mSortInfoDto = sortInfoDto;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }

    @Override
    public Date getLastModifiedDate() {
        // Base items carry no modification date.
        return null;
    }

    public String getShareUid() {
        return mShareUid;
    }

    public void setShareUid(String shareUid) {
        mShareUid = shareUid;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }

    /**
     * Ignored at this level.
     */
    public void setContentAccessible(boolean contentAccessible) {
    }

    public String getParentView() {
        return parentView;
    }

    public void setParentView(final String aParentView) {
        parentView = aParentView;
    }

    public String getStoryIdentifier() {
        return mStoryIdentifier;
    }

    public void setStoryIdentifier(String storyIdentifier) {
        mStoryIdentifier = storyIdentifier;
    }

    public String getUsergeneratedStoryTitle() {
        return mUsergeneratedStoryTitle;
    }

    public void setUsergeneratedStoryTitle(String usergeneratedStoryTitle) {
        mUsergeneratedStoryTitle = usergeneratedStoryTitle;
    }

    public boolean isPublicShare() {
        return mIsPublicShare;
    }

    public void setPublicShare(boolean isPublicShare) {
        mIsPublicShare = isPublicShare;
    }

    public String getShareMediaServer() {
        return mShareMediaServer;
    }

    public void setShareMediaServer(String shareMediaServer) {
        mShareMediaServer = shareMediaServer;
    }

    public String getDvServer() {
        return mDvServer;
    }

    public void setDvServer(String dvServer) {
        mDvServer = dvServer;
    }

    public int getExifOrientation() {
        return exifOrientation;
    }

    public void setExifOrientation(int exifOrientation) {
        this.exifOrientation = exifOrientation;
    }

    @Override
    public String getItemUid() {
        // Chooses the uid in this order: a non-empty checksum always wins; the uri counts only for
        // shared items, those with a non-empty mShareUid; otherwise the resource uid is used, or
        // the content token when the resource uid is empty. Example: shareUid "s1", empty checksum
        // and uri "u" return "u"; the same item without a shareUid returns the resource uid or the
        // token.
        if (TextUtils.isEmpty(mShareUid) && !TextUtils.isEmpty(mChecksum)) {
            return mChecksum;
        }else if(!TextUtils.isEmpty(mShareUid)) {
            if (!TextUtils.isEmpty(mChecksum)) {
                return mChecksum;
            } else if (!TextUtils.isEmpty(mUri)) {
                return mUri;
            }
        }
        return !TextUtils.isEmpty(mResourceUid) ? mResourceUid : mContentToken;
    }
}
