/*
 * Describes one image, a local file or a remote URL, together with its upload bookkeeping and the
 * fields that Gson writes as JSON. The path constructor reads the size, mime type and EXIF
 * rotation from the file, while the URL constructor derives the mime type from the URL. equals and
 * hashCode rely mainly on uniqueIdentifier, and getIsValid computes its checks once and caches the
 * result. getUrl and getThumbnailUrl choose between the stored URL, thumbnail and path depending
 * on whether an authorization header is set.
 */
package com.elsadex.libs.spa;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.elsadex.libs.spa.models.FFImageType;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

public class FFImage implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * One Options object is shared by every path-constructor call and changed on each call; its
     * out fields hold the last decoded file.
     */
    private final static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Mime types are looked up once at class load and compared against mimeType in getIsValid.
     */
    private final static String mimeTypeJpeg = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg");
    private final static String mimeTypeJpg = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
    private final static String mimeTypePng = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");
    /**
     * Written to JSON under the key "url"; deserialize = false means Gson never fills it from
     * JSON.
     */
    @SerializedName("url")
    @Expose(serialize = true, deserialize = false)
    private String mSPAUrl;

    public String getThumbnail() {
        return thumbnail;
    }

    public String getmSPAUrl() {
        return mSPAUrl;
    }

    @Expose(serialize = true, deserialize = false)
    private String thumbnail;
    @Expose(serialize = false, deserialize = false)
    private String authorizationHeader;
    @Expose(serialize = false, deserialize = false)
    public long id;

    public int getIndex() {
        return index;
    }

    /**
     * Written to JSON under the key "imageId".
     */
    @SerializedName("imageId")
    @Expose(serialize = true, deserialize = false)
    int index;

    @Expose(serialize = true, deserialize = false)
    public Integer orderBy;

    /**
     * Written to JSON under the key "active" and enabled by default.
     */
    @SerializedName("active")
    @Expose(serialize = true, deserialize = false)
    public Boolean isEnabled = true;
    @Expose(serialize = true, deserialize = false)
    private Boolean isInCloud = false;

    public void setmSPAUrl(String u) {
        mSPAUrl = u;
    }

    @Expose(serialize = false, deserialize = false)
    public String path;
    @Expose(serialize = false, deserialize = false)
    public URL url;

    @Expose(serialize = true, deserialize = false)
    private String uniqueIdentifier;
    @Expose(serialize = true, deserialize = false)
    private Boolean isCustomIdentifier;
    @Expose(serialize = true, deserialize = false)
    private FFImageType imageType;

    @Expose(serialize = false, deserialize = false)
    protected String mimeType;
    @Expose(serialize = true, deserialize = false)
    long imageHeight;
    @Expose(serialize = true, deserialize = false)
    long imageWidth;
    @Expose(serialize = false, deserialize = false)
    int uploadTryCount;
    @Expose(serialize = true, deserialize = false)
    int orientation;

    @Expose(serialize = false, deserialize = false)
    public FFImageUploadStatus imageUploadStatus;
    @Expose(serialize = false, deserialize = false)
    public int imageUploadStatusCode;

    /**
     * Null until getIsValid first runs; nothing here resets it, so later changes to path, url or
     * mime type do not change the cached answer.
     */
    @Expose(serialize = false, deserialize = false)
    private Boolean isValid;


    public FFImage() {

    }


    public FFImage(URL url) {
        this.url = url;

        isCustomIdentifier = false;
        imageType = FFImageType.URL;
        imageUploadStatus = FFImageUploadStatus.NOT_STARTED;
        // With a null url, uniqueIdentifier, mimeType and mSPAUrl stay null, and thumbnail is then
        // null as well.
        if (url != null) {
            uniqueIdentifier = url.toString();
            mimeType = SPAHelper.getMimeType(Uri.parse(url.toString()));
            mSPAUrl = url.toString();
        }
        thumbnail = mSPAUrl;
        orientation = 0;
        uploadTryCount = 0;
    }

    public void setAuthorizationHeader(String header) {
        authorizationHeader = header;
        // Clearing mSPAUrl makes getUrl fall back to getThumbnailUrl until setmSPAUrl is called
        // again.
        mSPAUrl = null;
    }


    public FFImage(String path) {
        this.path = path;
        uniqueIdentifier = path;
        isCustomIdentifier = false;
        imageType = FFImageType.LOCAL;
        imageUploadStatus = FFImageUploadStatus.NOT_STARTED;
        // only read the image bounds and mime type, not the pixels
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, decodeOptions);
        imageHeight = decodeOptions.outHeight;
        imageWidth = decodeOptions.outWidth;
        mimeType = decodeOptions.outMimeType;

        mSPAUrl = "";
        thumbnail = "";
        uploadTryCount = 0;

        // The rotation is stored as SPAHelper returns it, whereas setOrientation passes its
        // argument through orientationToDegrees.
        int o = SPAHelper.getExifRotation(path);
        orientation = o;
        Log.d("fujifilm.spa.sdk", String.format("Image dimensions: %d x %d ", imageWidth, imageHeight));
    }

    public String getAuthorizationHeader() {
        return authorizationHeader;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String u) {
        uniqueIdentifier = u;
        // Any explicit identifier marks the image as custom; the constructors set the flag to
        // false.
        isCustomIdentifier = true;
    }

    void setIsCustomIdentifier(Boolean bool) {
        isCustomIdentifier = bool;
    }

    public Boolean getIsCustomIdentifier() {
        return this.isCustomIdentifier;
    }

    public void setImageWidth(long imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(long imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        if (thumbnailUrl != null) {
            thumbnail = thumbnailUrl;
        } else {
            // Null is stored as "" so the thumbnail is never null after this call.
            thumbnail = "";
        }
    }


    public long getImageWidth() {
        return this.imageWidth;
    }

    public long getImageHeight() {
        return this.imageHeight;
    }

    public String getUrl() {
        // With a header set, mSPAUrl wins and then the thumbnail URL; without one, url must be
        // non-null.
        if (authorizationHeader != null) {
            if (mSPAUrl != null) {
                return mSPAUrl;
            }
            return this.getThumbnailUrl();
        } else {
            return url.toString();
        }
    }

    public String getThumbnailUrl() {
        // Local images use their file path, and remote ones without a header fall back to url when
        // thumbnail is null or the very "" instance the constructors and setThumbnailUrl assign.
        if (imageType == FFImageType.LOCAL) {
            return path;
        } else if(authorizationHeader == null && ((this.thumbnail == null) || (this.thumbnail == ""))) {
            return url.toString();
        }
        return this.thumbnail;
    }

    public void setUrl(URL url) {
        this.url = url;
    }


    public void setOrientation(int orientation) {
        // The value stored is whatever orientationToDegrees returns for the given code.
        this.orientation = SPAHelper.orientationToDegrees(orientation);
    }


    public FFImage(int id, String uniqueIdentifier) {
        // Delegates to the path constructor, so the identifier is treated as a file path and
        // decoded as one before id is set and the custom flag cleared again.
        this(uniqueIdentifier);
        this.id = id;
        this.uniqueIdentifier = uniqueIdentifier;
        this.isCustomIdentifier = false;
    }

    @Override
    public boolean equals(Object o) {
        // Object.equals here is reference identity.
        if (super.equals(o)) {
            return true;
        } else if (o == null || !(o instanceof FFImage)) {
            return false;
        } else if (this.imageType != ((FFImage) o).imageType) {
            return false;
        } else if (this.uniqueIdentifier == null || this.uniqueIdentifier.length() <= 0) {
            // With no identifier of its own, it compares paths, treating null as equal to null, or
            // the url strings, which needs both urls set.
            return this.imageType == FFImageType.LOCAL ? (this.path == null ? ((FFImage) o).path == null : this.path.equals(((FFImage) o).path)) : this.url.toString().equals(((FFImage) o).url.toString());
        } else {
            // Both identifiers must be non-empty and equal, so two URL images with identifier "a"
            // match whatever their urls are.
            return ((FFImage) o).uniqueIdentifier != null && ((FFImage) o).uniqueIdentifier.length() > 0 && this.uniqueIdentifier.equals(((FFImage) o).uniqueIdentifier);
        }
    }


    @Override
    public int hashCode() {
        // Uses the same key order as equals, identifier first and then path or url, so equal
        // images hash alike.
        if (uniqueIdentifier != null && uniqueIdentifier.length() > 0) {
            return uniqueIdentifier.hashCode();
        }
        return this.imageType == FFImageType.LOCAL ? path.hashCode() : url.hashCode();
    }

    /**
     * Image precheck; the result is computed once and cached.
     *
     * @return whether the image can be used
     */
    public Boolean getIsValid() {
        // The checks run only on the first call; every call still logs the result.
        if (isValid == null) {
            if (this.imageType == FFImageType.URL) {
                // A URL image passes if its mime type is JPEG or PNG and the url string is a valid
                // URL.
                if ((this.mimeType != null)
                        && ((this.mimeType.equals(mimeTypeJpeg)
                        || this.mimeType.equals(mimeTypeJpg)
                        || this.mimeType.equals(mimeTypePng)))
                        && URLUtil.isValidUrl(String.valueOf(this.url))) {
                    isValid = true;
                } else if (authorizationHeader != null && this.url != null) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            } else {
                File file = new File(this.path);
                // A local file must exist, be recognized as an image, be JPEG or PNG, and be
                // non-empty and under 20971520 bytes (20 × 1024 × 1024).
                if ((this.mimeType != null)
                        && file.exists()
                        && SPAHelper.isImageFile(this.path)
                        && (this.mimeType.equals(mimeTypeJpeg)
                        || this.mimeType.equals(mimeTypeJpg)
                        || this.mimeType.equals(mimeTypePng))
                        && file.length() > 0
                        && file.length() < 20971520) {
                    Log.d("fujifilm.spa.sdk", "Size: " + SPAHelper.formatFileSize(file.length()));
                    isValid = true;
                } else {
                    isValid = false;
                }
            }
        }
        Log.d("fujifilm.spa.sdk", "FFImage is Valid: " + Boolean.toString(isValid));
        return isValid;
    }

    /**
     * Image type if the image is a local image or an URL.
     */
    public FFImageType getImageType() {
        return imageType;
    }

    public int getOrientation() {
        return this.orientation;
    }

}
