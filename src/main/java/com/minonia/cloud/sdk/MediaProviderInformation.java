/*
 * Parcelable record of fourteen string fields describing a media provider, passed from the cloud
 * service to onMediaProviderInformation. The parcel constructor and writeToParcel handle the
 * fields in exactly the same order, because strings in a Parcel carry no names. Every field has a
 * setter, and eight of them also have getters.
 */
package com.minonia.cloud.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaProviderInformation implements Parcelable {
    /**
     * The Parcel machinery looks up this static field by name when it unparcels this type; it is
     * not generic, so createFromParcel returns Object.
     */
    public static final Creator CREATOR = new Creator();
    private String providerId;
    private String providerName;
    private String serviceUrl;
    private String uploadUrl;
    private String thumbnailUrl;
    private String previewUrl;
    private String iconUrl;
    private String contentType;
    private String mimeType;
    private String displayName;
    private String providerKey;
    private String folderId;
    private String fileId;
    private String description;

    /**
     * Used to build an instance field by field through the setters before it is parcelled.
     */
    public MediaProviderInformation() {

    }

    /**
     * Each readString consumes the next string that writeToParcel wrote. Adding a field means
     * inserting it at the same position in both methods, because a mismatch silently shifts values
     * into the wrong fields.
     */
    public MediaProviderInformation(Parcel source) {
        providerId = source.readString();
        providerName = source.readString();
        serviceUrl = source.readString();
        uploadUrl = source.readString();
        thumbnailUrl = source.readString();
        previewUrl = source.readString();
        iconUrl = source.readString();
        contentType = source.readString();
        mimeType = source.readString();
        displayName = source.readString();
        providerKey = source.readString();
        folderId = source.readString();
        fileId = source.readString();
        description = source.readString();
    }

    public final String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public final void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public final String getPreviewUrl() {
        return this.previewUrl;
    }

    public final void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public final String getUploadUrl() {
        return this.uploadUrl;
    }

    public final void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public final String getProviderId() {
        return this.providerId;
    }

    public final void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public final void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public final void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields are written as null strings and read back as null.
        dest.writeString(this.providerId);
        dest.writeString(this.providerName);
        dest.writeString(this.serviceUrl);
        dest.writeString(this.uploadUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.previewUrl);
        dest.writeString(this.iconUrl);
        dest.writeString(this.contentType);
        dest.writeString(this.mimeType);
        dest.writeString(this.displayName);
        dest.writeString(this.providerKey);
        dest.writeString(this.folderId);
        dest.writeString(this.fileId);
        dest.writeString(this.description);
    }

    /**
     * newArray lets the Parcel machinery build typed arrays when arrays of this class are
     * parcelled.
     */
    static class Creator implements Parcelable.Creator {
        @Override
        public Object createFromParcel(Parcel source) {
            return new MediaProviderInformation(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new MediaProviderInformation[size];
        }
    }
}
