/*
 * Tags where a cast button is placed: the three gallery constants return true from both
 * predicates, and MEDIA_BROWSER returns false from both.
 */
package com.altarel.IMP.ui.chromecast;

public enum CCButtonOrigin
{
    GALLERY_VIDEO, GALLERY_PHOTO, MEDIA_BROWSER, GALLERY_REALTIMES;
    public final boolean isGalleryOrigin()
    {
        return (this == GALLERY_PHOTO || this == GALLERY_VIDEO ||  this == GALLERY_REALTIMES);
    }

    public final boolean isGalleryKind()
    {
        return (this == GALLERY_PHOTO || this == GALLERY_VIDEO ||  this == GALLERY_REALTIMES);
    }
}
