/*
 * Builds thumbnail and preview links under a share's base href, where the parent class uses the
 * API version prefix from ApiConfigManager. It reuses the parent's content token, width, height
 * and media type. The href is added to validity, equality and the parent's hash contents, so
 * builders with different hrefs never match. A null ApiConfigManager makes both link methods
 * return null.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;

public class ShareThumbnailLinkBuilder extends ThumbnailLinkBuilder {

    private static final long serialVersionUID = 1L;

    /**
     * Base portion of the thumbnail url. Required.
     */
    protected final String mHref;

    public ShareThumbnailLinkBuilder(String href, String contentToken, int width, int height,
            MediaType mediaType) {
        super(contentToken, width, height, mediaType);
        // The href is kept as given; isValid() rejects an empty one.
        mHref = href;
    }

    /**
     * Compute the link to the thumbnail, based on the share href. The size of the thumbnail is the one
     * given at construction.
     * 
     * @param configManager The manager providing the size parameter names.
     * @return The link to the thumbnail, or null without a manager.
     */
    @Override
    public Link getThumbnailLink(ApiConfigManager configManager, boolean notNeedingFullURL) {
        if (configManager != null) {
            // Recipes and the boolean flag are ignored; the constructor size is always used. For
            // example, href "H", token "T" and size 100x80 give
            // "H/thumbnail/T?<widthParam>=100&<heightParam>=80".
            String path = this.mHref + "/thumbnail/" + mContentToken + "?" +
                    configManager.getThumbnailWidthParam() + "=" + mWidth + "&" +
                    configManager.getThumbnailHeightParam() + "=" + mHeight;
            return new Link(path, "content.alternate", "image/jpeg",
                    String.valueOf(mWidth), String.valueOf(mHeight));
        }

        return null;
    }

    @Override
    int getWidth(ApiConfigManager configManager) {
        // Returns the constructor width without consulting a recipe, matching the size used in
        // getThumbnailLink. getHeight behaves the same way.
        return mWidth;
    }

    @Override
    int getHeight(ApiConfigManager configManager) {
        return mHeight;
    }

    @Override
    public Link getPreviewLink(ApiConfigManager configManager, int deviceWidth, int deviceHeight) {
        if (configManager != null) {
            // Video and audio get an /alternate/ path with a suffix taken from the config. A photo
            // gets a thumbnail path at the given device size. A null or other media type falls
            // through to null.
            if (MediaType.VIDEO == mMediaType) {
                String path = mHref + "/alternate/" + mContentToken + "/"
                        + configManager.getRemoteBaseUrl();
                return new Link(path, "content.alternate", "video/mp4");
            } else if (MediaType.PHOTO == mMediaType) {
                String path = mHref + "/thumbnail/" + mContentToken + "?"
                        + configManager.getThumbnailWidthParam() + "=" + deviceWidth + "&"
                        + configManager.getThumbnailHeightParam() + "=" + deviceHeight;
                return new Link(path, "content.alternate", "image/jpeg");
            } else if (MediaType.AUDIO == mMediaType) {
                String path = mHref + "/alternate/" + mContentToken + "/"
                        + configManager.getRemoteBaseUrlSecondary();
                return new Link(path, "content.alternate", "audio/mpeg");
            }
        }
        return null;
    }

    @Override
    public boolean isValid() {
        // Both the content token and the href must be non-empty.
        return super.isValid() && !TextUtils.isEmpty(mHref);
    }

    @Override
    protected StringBuilder getContents() {
        // This runs inside the parent's synchronized hashCode on the shared builder, so the href
        // becomes part of the hash.
        return super.getContents().append(mHref);
    }

    @Override
    public boolean equals(Object obj) {
        // A share builder and a plain builder are never equal. The href is compared null-safely
        // first, then the parent checks that the runtime class and the remaining fields match.
        return obj instanceof ShareThumbnailLinkBuilder
                && TextUtils.equals(((ShareThumbnailLinkBuilder) obj).mHref, mHref) &&
                super.equals(obj);
    }
}
