/*
 * Builds thumbnail and preview links for a content token, as paths prefixed with the API version
 * from ApiConfigManager. For a thumbnail, the flag selects the configured maximum size; otherwise
 * a recipe from the config is used when one exists, else the constructor width and height.
 * Previews depend on the media type. The hash is computed once, in a static shared StringBuilder
 * under a static lock, and cached. Equality compares the same fields and requires the same runtime
 * class.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.util.Recipe;

import java.io.Serializable;

/**
 * Computes the final link of the thumbnail asset.
 * 
 */
public class ThumbnailLinkBuilder implements ThumbnailLink, Serializable {

    private static final long serialVersionUID = 1L;

    public enum MediaType{
        VIDEO,
        AUDIO,
        PHOTO
    };
    
    /**
     * Guards sharedBuilder. getContents() writes into that builder and is called only while this
     * lock is held, inside hashCode().
     */
    private static final Object lock = new Object();

    /**
     * This instance is global per DVM (and protected under synchronization). It can be reused between two
     * different instances of the builder on a DVM. For that, it is reset to 128 after each use.
     */
    private static StringBuilder sharedBuilder = new StringBuilder(128);
    
    /**
     * Recipe to extract thumbnail.
     */
    protected Recipe mThumbnailRecipe;

    /**
     * Thumbnail width.
     */
    protected final int mWidth;

    /**
     * Thumbnail height.
     */
    protected final int mHeight;

    /**
     * The media type.
     */
    protected final MediaType mMediaType ;

    /**
     * Unique identifier that can be used to build other link. Required.
     */
    protected final String mContentToken;

    /**
     * Cache for hashCode.
     */
    protected volatile int mHashCode;

    public ThumbnailLinkBuilder(String contentToken, int width, int height, MediaType mediaType) {
        // -1 marks the hash as not yet computed. A real hash equal to -1 is therefore recomputed
        // on every call.
        mHashCode = -1;
        mContentToken = contentToken;
        mWidth = width;
        mHeight = height;
        mMediaType = mediaType;
    }

    @Override
    public Link getThumbnailLink(ApiConfigManager configManager, boolean fixedTodmMax) {
        // With the flag set, the constructor size is ignored. For example, API prefix "V", token
        // "T" and max size 512 give "Vthumbnail/T?<widthParam>=512&<heightParam>=512". A null
        // config returns null in either branch.
        if (fixedTodmMax) {
            if (configManager != null) {
                String path = configManager.getApiVersion() + "thumbnail/" + mContentToken + "?" + configManager
                        .getThumbnailWidthParam() + "=" + configManager.getThumbnailMaxSize() + "&" + configManager.getThumbnailHeightParam()
                        + "=" + configManager.getThumbnailMaxSize();

                return new Link(path, "content.alternate", "image/jpeg",
                        String.valueOf(configManager.getThumbnailMaxSize()), String.valueOf(configManager
                        .getThumbnailMaxSize()));
            }

        } else if (configManager != null) {
            // When a recipe exists, the link uses the recipe's name, mime type, width and height
            // instead of the constructor values.
            Recipe recipe = loadThumbnailRecipe(configManager);
            if (null != recipe) {
                String path = configManager.getApiVersion() + "alternate/" + mContentToken + "/" + recipe.getName();

                return new Link(path, "content.alternate", recipe.getMimeType(), String.valueOf(recipe
                        .getWidth()), String.valueOf(recipe.getHeight()));
            } else {
                String path = configManager.getApiVersion() + buildThumbnailPath(configManager, mWidth, mHeight);
                return new Link(path, "content.alternate", "image/jpeg", String
                        .valueOf(mWidth), String.valueOf(mHeight));
            }
        }
        return null;
    }
    
    private Recipe loadThumbnailRecipe(ApiConfigManager configManager) {
        // A non-null recipe is cached and never refreshed. A null result is requested again on the
        // next call.
        if(mThumbnailRecipe == null) {
            mThumbnailRecipe = configManager.getRecipe();
        }
        return mThumbnailRecipe;
    }

    public Link getPreviewLink(ApiConfigManager configManager, int dmMaxWidth, int dmMaxHeight) {
        if (configManager != null) {
            // Video and audio get an alternate path with a suffix taken from the config. A photo
            // gets a thumbnail path at the dimensions passed in. A null or unknown media type
            // returns null.
            if (MediaType.VIDEO == mMediaType) {
                String path = configManager.getApiVersion() + "alternate/" + mContentToken + "/" + configManager.getRemoteBaseUrl();
                return new Link(path, "content.alternate", "video/mp4");
            }else if (MediaType.PHOTO == mMediaType) {
                String path = configManager.getApiVersion() + buildThumbnailPath(configManager, dmMaxWidth, dmMaxHeight);
                return new Link(path, "content.alternate", "image/jpeg");
            }else if (MediaType.AUDIO == mMediaType) {
                String path = configManager.getApiVersion() + "alternate/" + mContentToken + "/" + configManager.getRemoteBaseUrlSecondary();
                return new Link(path, "content.alternate", "audio/mpeg");
            }
        }
        
        return null;
    }
    
    private String buildThumbnailPath(ApiConfigManager configManager, int width, int height) {
        return "thumbnail/" + mContentToken + "?" +
                    configManager.getThumbnailWidthParam() + "=" + width + "&" +
                    configManager.getThumbnailHeightParam()+ "=" + height;
    }

    /**
     * The recipe's width is returned when one is available, so this matches the link from
     * getThumbnailLink when the flag is false. getHeight follows the same rule.
     */
    int getWidth(ApiConfigManager configManager) {
        if (configManager != null) {
            Recipe recipe = loadThumbnailRecipe(configManager);
            if (null != recipe) {
                return recipe.getWidth();
            }
        }
        return mWidth;
    }

    int getHeight(ApiConfigManager configManager) {
        if (configManager != null) {
            Recipe recipe = loadThumbnailRecipe(configManager);
            if (null != recipe) {
                return recipe.getHeight();
            }
        }
        return mHeight;
    }

    @Override
    public boolean isValid() {
        // Only the content token is checked; zero width or height still counts as valid.
        return !TextUtils.isEmpty(mContentToken);
    }
    
    /**
     * A trivial hash code implementation that take into account majority of
     * important fields of this object.
     */
    @Override
    public int hashCode() {
        // The check happens outside the lock, so two threads may both compute the hash. They
        // produce the same value, and volatile publishes it. The loop is the usual 31-based
        // polynomial over the characters; for example, contents "a" give 97.
        if (-1 == mHashCode) {
            synchronized (lock) {
                int hash = 0;
                CharSequence s = getContents();
                for (int i = 0, max = s.length(); i < max; i++) {
                    hash = 31 * hash + s.charAt(i);
                }
                mHashCode = hash;
                
                // Resets the shared builder after use: length 128 followed by trimToSize keeps the
                // capacity near 128. The next getContents() clears the length back to 0.
                sharedBuilder.setLength(128);
                sharedBuilder.trimToSize();
            }
        }
        return mHashCode;
    }

    /**
     * Helper that prepares the current instance for hash code calculation.
     * 
     * @return The current String representation of this object.
     */
    protected StringBuilder getContents() {
        // The builder is cleared before writing, so the result holds only this instance's fields.
        // Subclasses append their own fields to the returned builder.
        sharedBuilder.setLength(0);
        sharedBuilder.append(mContentToken).append('@').append(mWidth).append('@').append(mHeight)
                .append('@').append(mMediaType);
        return sharedBuilder;
    }

    @Override
    public boolean equals(Object obj) {
        // Requiring the same runtime class means a base builder never equals a subclass builder,
        // even when these four fields match.
        boolean equals = obj != null && obj.getClass() == getClass();
        if (equals) {
            ThumbnailLinkBuilder link = (ThumbnailLinkBuilder) obj;
            equals = TextUtils.equals(mContentToken, link.mContentToken) && mWidth == link.mWidth &&
                    mHeight == link.mHeight && mMediaType == link.mMediaType;
        }

        return equals;
    }

}
