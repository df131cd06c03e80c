package com.altarel.realtimes;

import android.net.Uri;

import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.LocationProxy;
import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * Identity rests on the identifier alone. Java serialization writes a MediaItemProxy in place of
 * these fields.
 */
public class MediaItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private MediaType mMediaType;
    private String mIdentifier;
    private Uri mAssetUri;
    private Uri mThumbnailUri;
    private Date mCreationDate;
    private String mTitle;
    private Location mLocation;
    private CurationInfo mCurationInfo;
    private long mDuration;

    /**
     * Creates a MediaItem with the specified media type and identifier
     *
     * @param type The media type (photo or video)
     * @param identifier The unique identifier
     * @throws IllegalArgumentException if identifier is null or empty
     */
    public MediaItem(MediaType type, String identifier) {
        // equals and hashCode depend on the identifier, so it must be non-empty here. The type is
        // not checked.
        if (identifier == null || identifier.length() == 0) {
            throw new IllegalArgumentException("Identifier can not be null or empty");
        }
        mMediaType = type;
        mIdentifier = identifier;
    }

    /**
     * Returns the media type of the MediaItem
     */
    public MediaType getMediaType() {
        return mMediaType;
    }

    /**
     * Returns the MediaItem identifier
     *
     * @return The identifier
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Gets the object URI
     *
     * @return media object's URI
     */
    public Uri getAssetUri() {
        return mAssetUri;
    }

    /**
     * Configures the object URI
     *
     * @param uri URI of object
     */
    public void setAssetUri(Uri uri) {
        mAssetUri = uri;
    }

    /**
     * Gets the object thumbnail URI
     *
     * @return media object's thumbnail URI
     */
    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    /**
     * Configures the object thumbnail URI
     *
     * @param thumbnailUri URI of the thumbnail
     */
    public void setThumbnailUri(Uri thumbnailUri) {
        mThumbnailUri = thumbnailUri;
    }

    /**
     * Gets the date the media was created
     *
     * @return creation date
     */
    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * Configures the creation date of the media
     *
     * @param creationDate
     */
    public void setCreationDate(Date creationDate) {
        mCreationDate = creationDate;
    }

    /**
     * Returns media's title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets media's title
     *
     * @param title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Returns media's location
     *
     * @return The {@link Location}
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Sets the media's location
     *
     * @param location
     */
    public void setLocation(Location location) {
        mLocation = location;
    }

    /**
     * {@link CurationInfo} related to the media
     *
     * @return The media's curation info
     */
    public CurationInfo getCurationInfo() {
        return mCurationInfo;
    }

    /**
     * Sets the media's curation info
     *
     * @param curationInfo
     */
    public void setCurationInfo(CurationInfo curationInfo) {
        mCurationInfo = curationInfo;
    }

    /**
     * Determines whether the media has been analysed, i.e. has curation info
     *
     * @return The analysed state of the media
     */
    public boolean isAnalysed() {
        return mCurationInfo != null;
    }

    /**
     * Gets the duration
     *
     * @return duration in milliseconds; 0 for non-video media
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Configures media duration
     *
     * @param duration duration in milliseconds; 0 for non-video media
     * @throws IllegalArgumentException if duration is negative
     * @throws IllegalArgumentException if media type is PHOTO and duration is not 0
     */
    public void setDuration(long duration) {
        // 0 is allowed for every type. Any other value must be positive and is only accepted for
        // VIDEO.
        if (duration < 0) {
            throw new IllegalArgumentException("Duration has to be positive");
        }
        if (mMediaType == MediaType.PHOTO && duration != 0) {
            throw new IllegalArgumentException("Duration of PHOTO MediaItems is always 0");
        }
        mDuration = duration;
    }

    /**
     * Overrides Object's equals method.
     */
    @Override
    public boolean equals(final Object obj) {
        // Only identifiers are compared. Title, dates, location and curation info are ignored.
        return (obj instanceof MediaItem) ? ((MediaItem) obj).getIdentifier()
                .equals(mIdentifier) : false;
    }

    /**
     * Returns the hash code value for this object
     *
     * @return
     */
    @Override
    public int hashCode() {
        // Matches equals by hashing only the identifier.
        return mIdentifier.hashCode();
    }

    @Override
    public String toString() {
        String id = "MediaItem(" + mIdentifier + ") = {\n";
        String type = "   type = " + mMediaType + ";\n";
        String title = "   title = " + "\"" + mTitle + "\";\n";
        String assetUri = "   assetUri = " + "\"" + mAssetUri + "\";\n";
        String thumbnailUri = "   thumbnailUri = " + "\"" + mThumbnailUri + "\";\n";
        String creationDate = "   creationDate = " + mCreationDate + ";\n";
        String duration = "   duration = " + Long.toString(mDuration) + "ms;\n";

        return id + type + title + assetUri + thumbnailUri + creationDate + duration + "}";
    }

    /**
     * Returns false when no location is set.
     */
    boolean hasGeoLocation() {
        Location loc = getLocation();
        return (loc != null ? loc.hasGeoLocation() : false);
    }

    String getPlaceName() {
        Location loc = getLocation();
        return (loc != null ? loc.getPlacename() : null);
    }

    // Converting

    static MediaItem fromProxy(MediaItemProxy proxy) {
        // Goes through the private constructor, so the identifier check is skipped and the values
        // come straight from the proxy. proxy must be non-null.
        MediaItem mediaItem = new MediaItem();
        copyFromProxy(mediaItem, proxy);
        return mediaItem;
    }

    MediaItemProxy toProxy() {
        // Nested values are converted to their proxy forms, and null stays null.
        LocationProxy locationProxy = mLocation == null ? null : mLocation.toProxy();
        CurationInfoProxy curationInfoProxy =
                mCurationInfo == null ? null : mCurationInfo.toProxy();

        return new MediaItemProxy(mIdentifier, mTitle, mAssetUri, mThumbnailUri, mCreationDate,
                locationProxy, mMediaType.toProxy(), curationInfoProxy, mDuration);
    }

    MediaItem(MediaItem mediaItem) {
        mIdentifier = mediaItem.getIdentifier();
        mMediaType = mediaItem.getMediaType();
        mTitle = mediaItem.getTitle();
        mAssetUri = mediaItem.getAssetUri();
        // The date is copied into a new Date, so the source's creation date must be non-null.
        // Location and curation info are shared with the source, not copied.
        mCreationDate = new Date(mediaItem.getCreationDate().getTime());
        mCurationInfo = mediaItem.getCurationInfo();
        mDuration = mediaItem.getDuration();
        mLocation = mediaItem.getLocation();
        mThumbnailUri = mediaItem.getThumbnailUri();
    }

    private MediaItem() {
        // for use in the custom serialization methods and fromProxy
    }

    /**
     * Reads back exactly the single MediaItemProxy object that writeObject writes. The two methods
     * must stay in step.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        copyFromProxy(this, (MediaItemProxy) stream.readObject());
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(toProxy());
    }

    private static void copyFromProxy(MediaItem mediaItem, MediaItemProxy proxy) {
        mediaItem.mIdentifier = proxy.getIdentifier();
        // The proxy holds a MediaTypeProxy. getValue yields the enum constant.
        mediaItem.mMediaType = proxy.getMediaType().getValue();
        mediaItem.mTitle = proxy.getTitle();
        mediaItem.mAssetUri = proxy.getAssetUri();
        mediaItem.mCreationDate = proxy.getCreationDate();
        mediaItem.mCurationInfo = CurationInfo.fromProxy(proxy.getCurationInfo());
        mediaItem.mDuration = proxy.getDuration();
        mediaItem.mLocation = Location.fromProxy(proxy.getLocation());
        mediaItem.mThumbnailUri = proxy.getThumbnailUri();
    }

    // Comparator

    static final Comparator<MediaItem> creationDateComparator = new Comparator<MediaItem>() {
        // Orders by creation date, earliest first.
        @Override
        public int compare(MediaItem mediaItem1, MediaItem mediaItem2) {
            Date date1 = mediaItem1.getCreationDate();
            Date date2 = mediaItem2.getCreationDate();
            if (date1 == null || date2 == null) {
                return date1 == null ? (date2 == null ? 0 : -1) : 1;
            }
            return date1.compareTo(date2);
        }
    };
}
